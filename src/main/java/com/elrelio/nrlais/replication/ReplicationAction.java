package com.elrelio.nrlais.replication;

/**
 * A logged replication step (row of t_replication_actions).
 */
public class ReplicationAction {
    public int id;
    public String op;
    public String data;
    public long time;
    public String user;
}
