/*
 * Reuses GiftTransactionHandler's registration and overrides only sourceDocs, which returns the
 * land-holding certificate, the administration's decision and the claim resolution from
 * ReallocationTransactionData, in that order.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.ReallocationTransactionData;
import com.elrelio.nrlais.model.tran.TransferTransactionData;

/**
 * Reallocation moves land as a gift does, on the administration's decision.
 */
public class ReallocationTransactionHandler extends GiftTransactionHandler {
    @Override
    SourceDocument[] sourceDocs(TransferTransactionData data) {
        ReallocationTransactionData r = (ReallocationTransactionData) data;
        return new SourceDocument[]{r.landHoldingCertificateDoc, r.adminDecisionDoc, r.claimResolution};
    }
}
