/*
 * Search criteria for holdings by up to three names, kebele, holding or parcel sequence number,
 * UHID or adjudication ID.
 */
package com.elrelio.nrlais.model;

public class SearchHoldingPars {
    public String name1=null;
    public String name2=null;
    public String name3=null;
    public String kebele=null;
    public int holdingSeqNo=0;
    public int parcelSeqNo=0;
    public String uhid=null;
    public String adjudicationID=null;
}
