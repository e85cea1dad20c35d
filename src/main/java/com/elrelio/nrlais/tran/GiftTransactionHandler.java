/*
 * Saves the certificate document, applicants and beneficiaries on every save. On registration it
 * either locks holdings for manual editing or moves the transfers' parcels through
 * transferParcels.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.TransferTransactionData;
import com.elrelio.nrlais.repo.LRManipulator;

import java.sql.Connection;

/**
 * Gift: the transfers' parcels go to otherHoldingUID or to a holding of the beneficiaries.
 */
public class GiftTransactionHandler extends TransactionHandlerBase implements TransactionHandler {
    /**
     * The documents come from this method, so a subclass can override it to change only the
     * document set.
     */
    SourceDocument[] sourceDocs(TransferTransactionData data) {
        return new SourceDocument[]{data.landHoldingCertificateDoc};
    }

    @Override
    public void saveTransaction(UserSession session, Connection con, LATransaction tran, boolean register) throws Exception {
        TransferTransactionData data = (TransferTransactionData) tran.data;
        saveDocuments(session, con, tran, sourceDocs(data), data.applicants, data.beneficiaries);
        if (!register) {
            return;
        }
        // Manual mode locks the source holding and the beneficiaries' existing holdings, and
        // stages no transfer.
        if (data.manipulateManually) {
            new LRManipulator(session).lrStartTransaction(con, tran, data.holdingUID);
            lockExistingPartySourceHoldingForManualMainpulation(session, con, tran.transactionUID, data.beneficiaries);
            return;
        }
        // otherHoldingUID is passed as the existing target and the beneficiaries as the receiving
        // parties.
        transferParcels(session, con, tran, data.holdingUID, data.transfers, data.otherHoldingUID, data.beneficiaries);
    }
}
