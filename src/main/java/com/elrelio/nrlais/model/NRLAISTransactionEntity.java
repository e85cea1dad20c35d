/*
 * Adds source and current transaction IDs to an entity; editStatus starts as "n".
 */
package com.elrelio.nrlais.model;

public class NRLAISTransactionEntity extends NRLAISEntity {

    public String sourcetxuid;
    public String currenttxuid;
    public String editStatus="n";
}
