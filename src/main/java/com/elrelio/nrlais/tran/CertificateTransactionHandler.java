/*
 * Saves the transaction as a simple correction does. On registration it also touches the holding
 * and finishes the transaction, so approval stores a new holding version with no other change.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.tran.SimpleCorrectionData;
import com.elrelio.nrlais.repo.LRManipulator;

import java.sql.Connection;

/**
 * Certificate replacement: nothing in the holding changes, but approval records a new version of
 * it.
 */
public class CertificateTransactionHandler extends SimpleCorrectionHandler {
    @Override
    public void saveTransaction(UserSession session, Connection con, LATransaction tran, boolean register) throws Exception {
        // The parent saves documents and does its own work before the holding is touched.
        super.saveTransaction(session, con, tran, register);
        if (register) {
            LRManipulator lrm = new LRManipulator(session);
            // tran.data is read as SimpleCorrectionData, the type the parent handles.
            lrm.lrTouchHolding(con, tran, ((SimpleCorrectionData) tran.data).holdingUID);
            lrm.finishTransaction(con, tran);
        }
    }
}
