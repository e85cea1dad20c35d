/*
 * Search criteria for parties by up to three names, sex, kebele, and ID number and type.
 */
package com.elrelio.nrlais.model;

public class SearchPartyPars {
    public String name1;
    public String name2;
    public String name3;
    public int sex=0;
    public String kebele=null;
    public String idNumber=null;
    public int idType=0;
}
