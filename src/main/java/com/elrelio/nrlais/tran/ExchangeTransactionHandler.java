/*
 * Saves the certificate document, applicants and beneficiaries on every save. On registration it
 * locks both holdings and, unless the exchange is manual, swaps each listed parcel to the other
 * holding with that holding's holders. The transaction is finished once after all swaps.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.ParcelTransfer;
import com.elrelio.nrlais.model.tran.PartyItem;
import com.elrelio.nrlais.model.tran.TransferTransactionData;
import com.elrelio.nrlais.repo.GetLADM;
import com.elrelio.nrlais.repo.LRManipulator;

import java.sql.Connection;
import java.util.List;

/**
 * Exchange: each transfer's parcel moves from its holding, holdingUID or otherHoldingUID, to the
 * other one and takes that holding's holders.
 */
public class ExchangeTransactionHandler extends TransactionHandlerBase implements TransactionHandler {
    @Override
    public void saveTransaction(UserSession session, Connection con, LATransaction tran, boolean register) throws Exception {
        TransferTransactionData data = (TransferTransactionData) tran.data;
        saveDocuments(session, con, tran, new SourceDocument[]{data.landHoldingCertificateDoc}, data.applicants, data.beneficiaries);
        if (!register) {
            return;
        }
        // Both the other holding and at least one transfer are checked only at registration.
        if (data.otherHoldingUID == null || data.transfers.isEmpty()) {
            throw new IllegalArgumentException("An exchange needs the other holding and the parcels to exchange");
        }
        LRManipulator lrm = new LRManipulator(session);
        // Both holdings are locked before the manual check, so manual mode still locks them but
        // stages no changes and does not finish.
        lrm.lrStartTransaction(con, tran, data.holdingUID);
        lrm.lrStartTransaction(con, tran, data.otherHoldingUID);
        if (data.manipulateManually) {
            return;
        }
        // Both holder lists are read before any parcel moves, so each side's holders are its own,
        // not those of parcels received in the exchange.
        List<PartyItem> holders = holdersOf(session, con, data.holdingUID);
        List<PartyItem> otherHolders = holdersOf(session, con, data.otherHoldingUID);
        GetLADM tx = new GetLADM(session, "nrlais_transaction");
        for (ParcelTransfer t : data.transfers) {
            // The owner is read from the working copies.
            String from = tx.getHoldingIDForParcel(con, t.parcelUID);
            // A parcel with no holding gives from null, so mine is false and the check below
            // throws.
            boolean mine = data.holdingUID.equals(from);
            if (!mine && !data.otherHoldingUID.equals(from)) {
                throw new IllegalArgumentException("Parcel " + t.parcelUID + " is in neither holding");
            }
            // For example, a parcel of holdingUID moves to otherHoldingUID and gets otherHolders;
            // a parcel of otherHoldingUID moves the other way with holders.
            lrm.lrTransferParcel(con, tran, t.parcelUID, mine ? data.otherHoldingUID : data.holdingUID);
            lrm.lrSetParcelHolders(con, tran, t.parcelUID, holderRights(mine ? otherHolders : holders));
        }
        lrm.finishTransaction(con, tran);
    }
}
