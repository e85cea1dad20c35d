/*
 * Saves the decision, compensation and certificate documents with the applicants and the woreda
 * administration parties on every save. On registration it either locks holdings for manual
 * editing or moves the transfers' parcels through transferParcels. In the automatic case the
 * woreda administration parties take the place that beneficiaries take in a gift.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.ExpropriationTransactionData;
import com.elrelio.nrlais.repo.LRManipulator;

import java.sql.Connection;

/**
 * Expropriation: the transfers' parcels go to existingHoldingUID or to a holding of the woreda
 * administration's parties.
 */
public class ExpropriationTransactionHandler extends TransactionHandlerBase implements TransactionHandler {
    @Override
    public void saveTransaction(UserSession session, Connection con, LATransaction tran, boolean register) throws Exception {
        ExpropriationTransactionData data = (ExpropriationTransactionData) tran.data;
        saveDocuments(session, con, tran, new SourceDocument[]{data.decisionOfWoredaAdministration, data.proofOfpaymentOfCompensation,
            data.landHoldingCertificate}, data.applicants, data.wordaAdministrtion);
        if (!register) {
            return;
        }
        // Manual mode locks the source holding and the woreda administration parties' existing
        // holdings through the shared helper, and moves nothing.
        if (data.manipulateManually) {
            new LRManipulator(session).lrStartTransaction(con, tran, data.holdingUID);
            lockExistingPartySourceHoldingForManualMainpulation(session, con, tran.transactionUID, data.wordaAdministrtion);
            return;
        }
        // The shared helper gets the source holding, the transfers, the optional existing target
        // and the receiving parties.
        transferParcels(session, con, tran, data.holdingUID, data.transfers, data.existingHoldingUID, data.wordaAdministrtion);
    }
}
