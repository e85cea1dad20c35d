/*
 * Registers a rent. It saves the contract and certificate documents with the applicants and
 * tenants. When registering, it checks the lease dates and inputs, starts an LRManipulator
 * transaction on the holding, and adds a rent right for each tenant on each transferred parcel
 * before finishing. Each parcel is checked against the holding before its rights are added.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.ParcelTransfer;
import com.elrelio.nrlais.model.tran.RentTransactionData;
import com.elrelio.nrlais.repo.GetLADM;
import com.elrelio.nrlais.repo.LRManipulator;

import java.sql.Connection;

/**
 * Rent: the tenants get a rent right on the transfers' parcels from leaseFrom to leaseTo.
 */
public class RentTransactionHandler extends TransactionHandlerBase implements TransactionHandler {
    @Override
    public void saveTransaction(UserSession session, Connection con, LATransaction tran, boolean register) throws Exception {
        RentTransactionData data = (RentTransactionData) tran.data;
        // Documents are saved before the register flag is read, so a save without registering
        // still stores them.
        saveDocuments(session, con, tran, new SourceDocument[]{data.rentContractDoc, data.landHoldingCertificateDoc}, data.applicants, data.tenants);
        if (!register) {
            return;
        }
        // Both checks run before lrStartTransaction, so a refused rent never starts a transaction
        // on the holding.
        if (!validDateRange(data.leaseFrom, data.leaseTo)) {
            throw new IllegalArgumentException("The lease must end after it starts, and in the future");
        }
        if (data.tenants.isEmpty() || data.transfers.isEmpty()) {
            throw new IllegalArgumentException("A rent needs tenants and parcels");
        }
        LRManipulator lrm = new LRManipulator(session);
        lrm.lrStartTransaction(con, tran, data.holdingUID);
        GetLADM tx = new GetLADM(session, "nrlais_transaction");
        for (ParcelTransfer t : data.transfers) {
            assertInHolding(tx, con, data.holdingUID, t.parcelUID);
            // With one tenant and two parcels this adds two rights, each with the same lease dates
            // and amount.
            for (LADM.Right r : holderRights(data.tenants)) {
                r.rightType = LADM.Right.RIGHT_RENT;
                r.startLeaseDate = data.leaseFrom;
                r.endLeaseDate = data.leaseTo;
                r.leaseAmount = data.amount;
                lrm.lrAddRight(con, tran, t.parcelUID, r);
            }
        }
        lrm.finishTransaction(con, tran);
    }
}
