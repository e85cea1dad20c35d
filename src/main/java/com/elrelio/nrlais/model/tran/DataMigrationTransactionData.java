/*
 * Transaction data that carries a whole LADM holding for data migration.
 */
package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.LATransaction;

public class DataMigrationTransactionData extends LATransaction.TransactionData {
    public LADM.Holding holding;
}
