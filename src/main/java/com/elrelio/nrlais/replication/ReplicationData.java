/*
 * Carries one woreda's replication log entries, each pairing a replication number with SQL text.
 */
package com.elrelio.nrlais.replication;

import java.util.List;

public class ReplicationData {
    public String woredaID;
    public List<Item> data;

    public static class Item {
        public long time;
        public int repNo;
        public int prevSeqNo;
        public String dml;
    }
}
