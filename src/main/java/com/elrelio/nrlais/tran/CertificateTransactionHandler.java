package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.SimpleCorrectionData;
import com.elrelio.nrlais.repo.LRManipulator;

import java.sql.Connection;

/**
 * Certificate replacement: nothing in the holding changes, but approval records a new version of
 * it.
 */
public class CertificateTransactionHandler extends TransactionHandlerBase implements TransactionHandler {
    @Override
    public void saveTransaction(UserSession session, Connection con, LATransaction tran, boolean register) throws Exception {
        SimpleCorrectionData data = (SimpleCorrectionData) tran.data;
        saveDocuments(session, con, tran, new SourceDocument[]{data.landHoldingCertifcateDocument}, data.applicant);
        if (!register) {
            return;
        }
        LRManipulator lrm = new LRManipulator(session);
        lrm.lrStartTransaction(con, tran, data.holdingUID);
        lrm.lrTouchHolding(con, tran, data.holdingUID);
        lrm.finishTransaction(con, tran);
    }
}
