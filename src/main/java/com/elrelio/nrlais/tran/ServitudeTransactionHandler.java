/*
 * Gives the servitude one document, the land-holding certificate, with document type 16 at the
 * same index, for RestrictionTransactionHandler to stamp before saving.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.ServitudeTransactionData;

public class ServitudeTransactionHandler extends RestrictionTransactionHandler<ServitudeTransactionData> implements TransactionHandler {
    protected SourceDocument[] sourceDocs(ServitudeTransactionData data) {
        return new SourceDocument[]{data.landHoldingCertificateDoc};
    }

    protected int[] sourceDocTypes(ServitudeTransactionData data) {
        return new int[]{16};
    }
}
