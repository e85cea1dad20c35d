/*
 * Saves the land certificate documents and applicants on every save. On registration it locks the
 * target holding and reads its holders. For each listed parcel it then locks the parcel's current
 * holding, moves the parcel into the target, and gives it the target's holders. The transaction is
 * finished once after all moves.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.ConsolidationTransactionData;
import com.elrelio.nrlais.model.tran.PartyItem;
import com.elrelio.nrlais.repo.GetLADM;
import com.elrelio.nrlais.repo.LRManipulator;

import java.sql.Connection;
import java.util.List;

/**
 * Consolidation: the listed parcels of other holdings move into holdingUID and take its holders.
 */
public class ConsolidationTransactionHandler extends TransactionHandlerBase implements TransactionHandler {
    @Override
    public void saveTransaction(UserSession session, Connection con, LATransaction tran, boolean register) throws Exception {
        ConsolidationTransactionData data = (ConsolidationTransactionData) tran.data;
        saveDocuments(session, con, tran, data.landCertDocs.toArray(new SourceDocument[0]), data.applicants);
        if (!register) {
            return;
        }
        // Parcels are required only at registration, so a plain save may list none.
        if (data.parcels.isEmpty()) {
            throw new IllegalArgumentException("No parcel to consolidate");
        }
        LRManipulator lrm = new LRManipulator(session);
        lrm.lrStartTransaction(con, tran, data.holdingUID);
        // Holders are read once, right after the target is locked, and every moved parcel gets the
        // same list.
        List<PartyItem> holders = holdersOf(session, con, data.holdingUID);
        GetLADM inventory = new GetLADM(session, "nrlais_inventory");
        for (String parcelUID : data.parcels) {
            // The source holding is looked up in the inventory, not in the working copies. An
            // unknown parcel fails the whole registration.
            String from = inventory.getHoldingIDForParcel(con, parcelUID);
            if (from == null) {
                throw new IllegalArgumentException("Parcel not found:" + parcelUID);
            }
            // The source is locked before its parcel moves, once for each listed parcel.
            lrm.lrStartTransaction(con, tran, from);
            lrm.lrTransferParcel(con, tran, parcelUID, data.holdingUID);
            // Holders are set after the transfer, on the parcel now in the target holding.
            lrm.lrSetParcelHolders(con, tran, parcelUID, holderRights(holders));
        }
        lrm.finishTransaction(con, tran);
    }
}
