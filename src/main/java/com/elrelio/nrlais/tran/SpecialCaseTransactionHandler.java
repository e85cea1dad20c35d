/*
 * Registers a special case. After saving the claim and holding-book documents, it creates a new
 * holding, adds each given parcel with every applicant as a holder, then finishes the
 * LRManipulator transaction.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.SpecialCaseTransactionData;
import com.elrelio.nrlais.repo.LRManipulator;

import java.sql.Connection;

/**
 * Special case: a new holding of the applicants, in the transaction's kebele, with the given
 * parcels.
 */
public class SpecialCaseTransactionHandler extends TransactionHandlerBase implements TransactionHandler {
    @Override
    public void saveTransaction(UserSession session, Connection con, LATransaction tran, boolean register) throws Exception {
        SpecialCaseTransactionData data = (SpecialCaseTransactionData) tran.data;
        saveDocuments(session, con, tran, new SourceDocument[]{data.claimResolutionDoc, data.firtLevelLandHoldingBook}, data.applicants);
        if (!register) {
            return;
        }
        // Checked only when registering; a plain save accepts empty lists.
        if (data.applicants.isEmpty() || data.parcels.isEmpty()) {
            throw new IllegalArgumentException("A special case needs applicants and parcels");
        }
        LRManipulator lrm = new LRManipulator(session);
        // The holding is passed in empty; lrCreateNewHolding returns its uid, and each parcel
        // below is added to it.
        String holdingUID = lrm.lrCreateNewHolding(con, tran, new LADM.Holding());
        for (LADM.Parcel p : data.parcels) {
            // Any rights already on the parcel are replaced by the applicants' rights.
            p.rights = holderRights(data.applicants);
            lrm.lrAddParcel(con, tran, holdingUID, p);
        }
        lrm.finishTransaction(con, tran);
    }
}
