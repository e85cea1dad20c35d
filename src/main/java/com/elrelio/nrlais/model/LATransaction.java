/*
 * A transaction record with its type, status, numbering fields and a data object whose subclass
 * depends on transactionType.
 */
package com.elrelio.nrlais.model;

/**
 * A row of t_transaction with the data of its type.
 */
public class LATransaction extends NRLAISEntity {
    public static final int STATUS_SAVED = 0;
    public static final int STATUS_REGISTERED = 1;
    public static final int STATUS_ACCEPTED = 2;
    public static final int STATUS_APPROVED = 3;
    public static final int STATUS_CANCELLED = 4;

    /**
     * Empty base class; each transaction type's data is a subclass of it.
     */
    public static class TransactionData {
    }

    public static class TranactionFlow extends NRLAISEntity {
        public String uid;
        public String notes;
        public int oldState;
        public int newState;
        public String timeStr;
    }

    public String transactionUID;
    public String notes;
    public int transactionType;
    public int status;
    public int year;
    public int seqNo;
    public long time;
    public String syssessionid;
    public int spatialTask;
    public TransactionData data;

    /**
     * True only for STATUS_APPROVED; a registered or accepted transaction is not committed.
     */
    public boolean isCommited() {
        return status == STATUS_APPROVED;
    }
}
