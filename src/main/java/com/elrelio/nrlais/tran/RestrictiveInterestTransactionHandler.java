/*
 * Gives the generic restriction handler the two documents of a restrictive interest, the agreement
 * and the holding certificate, each with its document type.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.RestrictiveInterestTransactionData;

public class RestrictiveInterestTransactionHandler extends RestrictionTransactionHandler<RestrictiveInterestTransactionData> implements TransactionHandler {
    protected SourceDocument[] sourceDocs(RestrictiveInterestTransactionData data) {
        return new SourceDocument[]{data.agreementDoc,data.landHoldingCertificateDoc};
    }
    /**
     * Read by position alongside sourceDocs: 33 goes with the agreement document and 16 with the
     * certificate, so the two arrays must keep the same order.
     */
    protected int[] sourceDocTypes(RestrictiveInterestTransactionData data) {
        return new int[] { 33, 16 };
    }
}
