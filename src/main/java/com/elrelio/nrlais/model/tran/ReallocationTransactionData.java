/*
 * Transfer data for a reallocation, adding an administrative decision and a claim resolution
 * document, both starting null.
 */
package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.SourceDocument;

public class ReallocationTransactionData extends TransferTransactionData {
    public SourceDocument adminDecisionDoc = null;
    public SourceDocument claimResolution = null;
}
