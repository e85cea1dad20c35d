/*
 * Registers a migrated holding and its parcels in one land-record transaction. saveTransaction
 * casts the transaction data and, only when register is true, calls registerTransaction. That
 * method starts the transaction with no source holdings and fills sequence numbers from the
 * holding and parcel IDs. It then creates the holding, adds each parcel to it and finishes the
 * transaction.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.CodeService;
import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.tran.DataMigrationTransactionData;
import com.elrelio.nrlais.repo.LRManipulator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class DataMigrationTransactionHandler extends TransactionHandlerBase implements TransactionHandler {
    void registerTransaction(UserSession session, Connection con, LATransaction theTransaction,
            DataMigrationTransactionData tran) throws SQLException, Exception {
        LRManipulator lrm = new LRManipulator(session);
        CodeService cs = lrm.getCodeService(con);
        lrm.lrStartTransaction(con, theTransaction, new ArrayList<>());
        // isEmpty is true for null as well as "", so a holding without an ID gets sequence number
        // 0 and is not parsed.
        if (!StringUtils.isEmpty(tran.holding.uhid)) {
            CodeService.CodeSeqNr codeSeq = cs.parseHoldingID(tran.holding.uhid);
            tran.holding.holdingSeqNo = codeSeq.seqNr;
        } else {
            tran.holding.holdingSeqNo = 0;
        }
        // The holding is created before its parcels, because each lrAddParcel call needs the UID
        // returned here.
        String holdingUID = lrm.lrCreateNewHolding(con, theTransaction, tran.holding);
        for (LADM.Parcel p : tran.holding.parcels) {
            if (!StringUtils.isEmpty(p.upid)) {
                CodeService.CodeSeqNr codeSeq = cs.parseUPIN(p.upid);
                p.seqNo = codeSeq.seqNr;
            } else {
                p.seqNo = 0;
            }
            lrm.lrAddParcel(con, theTransaction, holdingUID, p);
        }
        lrm.finishTransaction(con, theTransaction);
    }

    public void saveTransaction(UserSession session, Connection con, LATransaction theTransaction, boolean register)
            throws Exception {
        try {

            // The cast comes before the register check, so data of another type throws
            // ClassCastException even when nothing is registered.
            DataMigrationTransactionData tran = (DataMigrationTransactionData) theTransaction.data;
            if (!register)
                return;
            registerTransaction(session, con, theTransaction, tran);

        } catch (CloneNotSupportedException | IOException ex) {
            // These two checked failures reach callers as an SQLException that keeps the original
            // as its cause.
            throw new SQLException("Can't execute transaction", ex);
        }
    }

}
