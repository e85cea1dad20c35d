/*
 * Gives each added instance an integer handle equal to its list position, and all access locks the
 * list. Entries are only appended, so the first addInstance returns 0 and that handle stays valid.
 */
package com.elrelio.nrlais.controller;

import java.util.ArrayList;
import java.util.List;

public class ControllerFactory<T>{
    
    final List<T> instances = new ArrayList<>();
    public int addInstance(T inst){
        synchronized(instances){
            instances.add(inst);
            return instances.size()-1;
        }
    }
    
    public T getInstance(int index){
        synchronized(instances){
            if(index<0 || index>=instances.size())
                throw new IllegalArgumentException("Instance "  + index + " doesn't exist");
            return instances.get(index);
        }
    }
}
