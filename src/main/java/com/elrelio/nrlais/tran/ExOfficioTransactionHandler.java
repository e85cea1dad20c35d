package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.ExOfficioTransactionData;
import com.elrelio.nrlais.repo.LRManipulator;

import java.sql.Connection;

/**
 * Ex officio correction: as a simple correction, on the woreda administration's decision.
 */
public class ExOfficioTransactionHandler extends TransactionHandlerBase implements TransactionHandler {
    @Override
    public void saveTransaction(UserSession session, Connection con, LATransaction tran, boolean register) throws Exception {
        ExOfficioTransactionData data = (ExOfficioTransactionData) tran.data;
        saveDocuments(session, con, tran, new SourceDocument[]{data.woredaAdministrationDecission}, data.applicant);
        if (register) {
            new LRManipulator(session).lrStartTransaction(con, tran, data.holdingUID);
        }
    }
}
