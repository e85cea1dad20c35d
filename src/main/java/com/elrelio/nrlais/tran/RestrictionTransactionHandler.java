/*
 * Registers restrictions on a holding for any subclass. Each named document is stamped with its
 * type and saved. When registering, each restriction is date-checked, matched to a parcel of the
 * holding and added inside one LRManipulator transaction, which is then finished.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.RestrictionTransactionData;
import com.elrelio.nrlais.repo.GetLADM;
import com.elrelio.nrlais.repo.LRManipulator;

import java.sql.Connection;

/**
 * Adds the data's restrictions to the holding. The subclass names the documents, each with its
 * document type at the same position.
 */
public abstract class RestrictionTransactionHandler<T extends RestrictionTransactionData> extends TransactionHandlerBase {
    protected abstract SourceDocument[] sourceDocs(T data);

    /**
     * The stamping loop reads this array by the indexes of sourceDocs, so it must be at least as
     * long or an ArrayIndexOutOfBoundsException follows.
     */
    protected abstract int[] sourceDocTypes(T data);

    @SuppressWarnings("unchecked")
    public void saveTransaction(UserSession session, Connection con, LATransaction tran, boolean register) throws Exception {
        T data = (T) tran.data;
        SourceDocument[] docs = sourceDocs(data);
        int[] types = sourceDocTypes(data);
        for (int i = 0; i < docs.length; i++) {
            // A null document is skipped and its type goes unused.
            if (docs[i] != null) {
                docs[i].sourceType = types[i];
            }
        }
        saveDocuments(session, con, tran, docs, data.applicants);
        if (!register) {
            return;
        }
        // An empty list is refused before any transaction starts.
        if (data.restrictions.isEmpty()) {
            throw new IllegalArgumentException("No restriction given");
        }
        LRManipulator lrm = new LRManipulator(session);
        lrm.lrStartTransaction(con, tran, data.holdingUID);
        GetLADM tx = new GetLADM(session, "nrlais_transaction");
        for (LADM.Restriction r : data.restrictions) {
            // Each restriction is checked just before it is added, after lrStartTransaction has
            // run.
            if (!validDateRange(r.startDate, r.endDate)) {
                throw new IllegalArgumentException("The restriction must end after it starts, and in the future");
            }
            assertInHolding(tx, con, data.holdingUID, r.parcelUID);
            lrm.lrAddRestriction(con, tran, data.holdingUID, r.parcelUID, r);
        }
        lrm.finishTransaction(con, tran);
    }
}
