/*
 * Saves the certificate for a simple correction. When registering, it only starts an LRManipulator
 * transaction on the holding, so the holding stays locked for the manual operations that follow.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.HoldingTranscationData;
import com.elrelio.nrlais.model.tran.SimpleCorrectionData;
import com.elrelio.nrlais.repo.LRManipulator;

import java.sql.Connection;

/**
 * Simple correction: the holding is locked; the corrections come as manual operations.
 */
public class SimpleCorrectionHandler extends TransactionHandlerBase implements TransactionHandler {
    /**
     * Reads a single applicant, not a list, and saves the one certificate document with it.
     */
    void saveDocuments(UserSession session, Connection con, LATransaction tran) throws Exception {
        SimpleCorrectionData data = (SimpleCorrectionData) tran.data;
        saveDocuments(session, con, tran, new SourceDocument[]{data.landHoldingCertifcateDocument}, data.applicant);
    }

    @Override
    public void saveTransaction(UserSession session, Connection con, LATransaction tran, boolean register) throws Exception {
        saveDocuments(session, con, tran);
        if (register) {
            // finishTransaction is not called here, unlike the other handlers shown.
            new LRManipulator(session).lrStartTransaction(con, tran, ((HoldingTranscationData) tran.data).holdingUID);
        }
    }
}
