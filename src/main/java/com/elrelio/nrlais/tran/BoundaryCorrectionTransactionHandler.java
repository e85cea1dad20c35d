/*
 * Saves the boundary correction's certificate document and applicants on every save. Only on
 * registration does it lock the holding of the main parcel and of each adjacent parcel, check that
 * each parcel belongs to its stated holding, and open one CMSS task over all of them. The
 * transaction is not finished here; TransactionFacade.assignGeometry finishes it when the task's
 * geometries arrive.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.BoundaryCorrectionTransactionData;
import com.elrelio.nrlais.model.tran.SpatialOperationTransactionData;
import com.elrelio.nrlais.repo.GetLADM;
import com.elrelio.nrlais.repo.LRManipulator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Boundary correction: the parcel and its adjacent parcels are locked and a CMSS edit task made
 * for them; their new geometry comes with the task.
 */
public class BoundaryCorrectionTransactionHandler extends TransactionHandlerBase implements TransactionHandler {
    @Override
    public void saveTransaction(UserSession session, Connection con, LATransaction tran, boolean register) throws Exception {
        BoundaryCorrectionTransactionData data = (BoundaryCorrectionTransactionData) tran.data;
        saveDocuments(session, con, tran, new SourceDocument[]{data.landHoldingCertificateDoc}, data.applicants);
        // A plain save stores only the documents; the checks, locks and task belong to
        // registration.
        if (!register) {
            return;
        }
        if (data.parcel == null) {
            throw new IllegalArgumentException("No parcel given");
        }
        LRManipulator lrm = new LRManipulator(session);
        // Copying the list keeps data.adjucentParcels unchanged when the main parcel is added.
        List<SpatialOperationTransactionData.HoldingParcel> all = new ArrayList<>(data.adjucentParcels);
        // The main parcel goes first in the task's parcel list.
        all.add(0, data.parcel);
        List<String> parcels = new ArrayList<>();
        GetLADM tx = new GetLADM(session, "nrlais_transaction");
        for (SpatialOperationTransactionData.HoldingParcel hp : all) {
            // Each holding is started before its parcel is checked, and the check reads through
            // the nrlais_transaction reader.
            lrm.lrStartTransaction(con, tran, hp.holdingUID);
            assertInHolding(tx, con, hp.holdingUID, hp.parcelUID);
            parcels.add(hp.parcelUID);
        }
        // One task covers the main parcel and every adjacent parcel.
        lrm.lrCreateCMSSTask(con, tran, 2, null, parcels);
    }
}
