/*
 * Search criteria for applications; numeric fields default to zero, names to null, and the status
 * list to empty.
 */
package com.elrelio.nrlais.model;

import java.util.ArrayList;
import java.util.List;

public class SearchApplicationPars {
    public int applicationSeqNo=0;
    public String kebele;
    public int holdingSeqNo=0;
    public int parcelSeqNo=0;
    public int transactionType=0;
    public List<Integer> transactionStatus=new ArrayList<>();
    public String name1=null;
    public String name2=null;
    public String name3=null;
    /**
     * Each date bound has its own on or off flag; dateFrome is the start value used with
     * filterDateFrom.
     */
    public boolean filterDateFrom=false;
    public long dateFrome;
    public boolean filterDateTo=false;
}
