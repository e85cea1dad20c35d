/*
 * Registers a split of a holding. For each partition it creates a new holding with the source's
 * kebele and holding type. It then either moves the partition's parcel there and sets its holders,
 * or, when splitSingleParcel is set, adds a new parcel copying landUse and the two mreg_ fields of
 * the split parcel. In that second mode the split parcel is deleted after the loop, and a CMSS
 * task of type 3 links it to the new parcels. All of this runs in one LRManipulator transaction on
 * the source holding.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.Partition;
import com.elrelio.nrlais.model.tran.PartyParcelShare;
import com.elrelio.nrlais.model.tran.SplitHoldingTransactionData;
import com.elrelio.nrlais.repo.GetLADM;
import com.elrelio.nrlais.repo.LRManipulator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a holding: each partition becomes a new holding of the parties of its shares, with the
 * partition's parcel. With splitSingleParcel, that parcel is split instead: each partition gets a
 * new parcel, with the geometry of geoms at its position if given, and a CMSS split task is
 * made for them.
 */
public class SplitTransactionHandler extends TransactionHandlerBase implements TransactionHandler {
    @Override
    public void saveTransaction(UserSession session, Connection con, LATransaction tran, boolean register) throws Exception {
        SplitHoldingTransactionData data = (SplitHoldingTransactionData) tran.data;
        saveDocuments(session, con, tran, new SourceDocument[]{data.landHoldingCertifcateDocument}, data.applicants);
        if (!register) {
            return;
        }
        if (data.partitions.isEmpty()) {
            throw new IllegalArgumentException("No partition given");
        }
        LRManipulator lrm = new LRManipulator(session);
        lrm.lrStartTransaction(con, tran, data.holdingUID);
        GetLADM tx = new GetLADM(session, "nrlais_transaction");
        // The source holding is read once, only to copy its kebele and holding type into each new
        // holding.
        LADM source = tx.get(con, data.holdingUID, 0);
        LADM.Parcel split = data.splitSingleParcel == null ? null : tx.getParcel(con, data.splitSingleParcel, 0);
        List<String> newParcels = new ArrayList<>();
        for (int i = 0; i < data.partitions.size(); i++) {
            Partition p = data.partitions.get(i);
            // In single-parcel mode every partition points at the same parcel, so a partition's
            // own parcelUID is ignored.
            String parcelUID = data.splitSingleParcel == null ? p.parcelUID : data.splitSingleParcel;
            assertInHolding(tx, con, data.holdingUID, parcelUID);
            LADM.Holding h = new LADM.Holding();
            h.nrlais_kebeleid = source.holding.nrlais_kebeleid;
            h.holdingType = source.holding.holdingType;
            String holdingUID = lrm.lrCreateNewHolding(con, tran, h);
            List<LADM.Right> holders = new ArrayList<>();
            for (PartyParcelShare sh : p.shares) {
                LADM.Right r = new LADM.Right();
                r.partyUID = sh.partyUID;
                // A null share leaves the Right's default share in place.
                if (sh.share != null) {
                    r.share = sh.share;
                }
                holders.add(r);
            }
            if (split == null) {
                lrm.lrTransferParcel(con, tran, parcelUID, holdingUID);
                lrm.lrSetParcelHolders(con, tran, parcelUID, holders);
            } else {
                LADM.Parcel part = new LADM.Parcel();
                part.landUse = split.landUse;
                part.mreg_actype = split.mreg_actype;
                part.mreg_acyear = split.mreg_acyear;
                // Geometries pair with partitions by index: with three partitions and two geoms,
                // the third part gets a null geometry.
                part.geometry = data.geoms != null && i < data.geoms.size() ? data.geoms.get(i) : null;
                part.rights = holders;
                newParcels.add(lrm.lrAddParcel(con, tran, holdingUID, part));
            }
        }
        // Deleting the parcel and creating the task wait until every part exists, since the task
        // takes the full list of new parcel uids.
        if (split != null) {
            lrm.lrDeleteParcel(con, tran, split.parcelUID);
            lrm.lrCreateCMSSTask(con, tran, 3, split.parcelUID, newParcels);
        }
        lrm.finishTransaction(con, tran);
    }
}
