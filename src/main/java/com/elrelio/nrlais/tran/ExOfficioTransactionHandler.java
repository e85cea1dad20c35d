/*
 * Handles ex officio corrections like simple corrections, but saves the woreda administration's
 * decision as the only document and data.applicant as the parties.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.ExOfficioTransactionData;

import java.sql.Connection;

/**
 * Ex officio correction: as a simple correction, on the woreda administration's decision.
 */
public class ExOfficioTransactionHandler extends SimpleCorrectionHandler {
    @Override
    void saveDocuments(UserSession session, Connection con, LATransaction tran) throws Exception {
        ExOfficioTransactionData data = (ExOfficioTransactionData) tran.data;
        saveDocuments(session, con, tran, new SourceDocument[]{data.woredaAdministrationDecission}, data.applicant);
    }
}
