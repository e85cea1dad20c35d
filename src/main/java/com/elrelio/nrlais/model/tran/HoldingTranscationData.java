/*
 * Base transaction data naming a single holding by UID, null until set.
 */
package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.LATransaction;

public class HoldingTranscationData extends LATransaction.TransactionData {
    public String holdingUID = null;
}
