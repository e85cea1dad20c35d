package com.elrelio.nrlais.replication;

/**
 * Summary of one woreda's replication progress; lastRepTime is -1 without a time.
 */
public class WoredaItem {
    public String woredaID;
    public int replicationNo;
    public long lastRepTime;
}
