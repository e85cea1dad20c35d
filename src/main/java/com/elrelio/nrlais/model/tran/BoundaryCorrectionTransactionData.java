/*
 * Spatial operation data for a boundary correction, adding a land holding certificate document
 * that starts null.
 */
package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.SourceDocument;

public class BoundaryCorrectionTransactionData extends SpatialOperationTransactionData {
    public SourceDocument landHoldingCertificateDoc=null;
}
