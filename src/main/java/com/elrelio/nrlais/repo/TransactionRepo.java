/*
 * Applies state commands to transactions and records each change as a row in t_transaction_flow.
 * Approval also commits the transaction's staged working copies from nrlais_transaction into
 * nrlais_inventory, assigning final codes and archiving replaced rows in nrlais_historic.
 * changeState loads the transaction, lets the handler filter the command, checks the current
 * status, does the command's data work, and ends with setState. Other classes call its static
 * execute directly.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.CodeService;
import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.UUID;

/**
 * Moves transactions through their states: 0 saved, 1 registered, 2 accepted, 3 approved and
 * committed to the inventory, 4 cancelled. Each change adds a row to t_transaction_flow.
 */
public class TransactionRepo extends RepoBase {
    public TransactionRepo(UserSession session) {
        super(session);
    }

    /**
     * It throws instead of returning null, so callers can use the result directly.
     */
    public LATransaction loadTransaction(Connection con, String txuid) throws SQLException {
        LATransaction ret = new GetTransaction(session).get(con, txuid, false);
        if (ret == null) {
            throw new IllegalArgumentException("Transaction not found:" + txuid);
        }
        return ret;
    }

    /**
     * cmd "accept" (1 to 2), "approve" (1 or 2 to 3, once the transaction's CMSS tasks are done)
     * or "cancel" (0, 1 or 2 to 4), after the handler of the transaction's type lets it through.
     */
    public void changeState(Connection con, String txuid, String cmd, String note) throws Exception {
        LATransaction tran = loadTransaction(con, txuid);
        // The handler runs before the status checks, so it can refuse a command that the status
        // alone would allow.
        GetTransaction.createTransactionHandler(tran.transactionType).filterStateChange(session, con, txuid, cmd);
        int newState;
        switch (cmd) {
            case "accept":
                assertState(tran, cmd, LATransaction.STATUS_REGISTERED);
                newState = LATransaction.STATUS_ACCEPTED;
                break;
            case "approve":
                assertState(tran, cmd, LATransaction.STATUS_REGISTERED, LATransaction.STATUS_ACCEPTED);
                // Approval stops here when isTransactionDone reports false, before commit and
                // setState run.
                if (!new GetCMSSTask(session).isTransactionDone(con, txuid)) {
                    throw new IllegalStateException("The spatial tasks of the transaction are not done");
                }
                // The commit comes before setState, so a failure while moving data throws and the
                // status never reaches approved.
                commit(con, tran);
                newState = LATransaction.STATUS_APPROVED;
                break;
            case "cancel":
                assertState(tran, cmd, LATransaction.STATUS_SAVED, LATransaction.STATUS_REGISTERED, LATransaction.STATUS_ACCEPTED);
                // Cancelling drops this transaction's working copies in every record table, then
                // clears its lock on the inventory rows, which stay as they were.
                for (String t : LRManipulator.RECORD_TABLES) {
                    execute(con, "delete from nrlais_transaction." + t + " where currenttxuid=?::uuid", txuid);
                    execute(con, "update nrlais_inventory." + t + " set currenttxuid=null where currenttxuid=?::uuid", txuid);
                }
                newState = LATransaction.STATUS_CANCELLED;
                break;
            default:
                throw new IllegalArgumentException("Unknown transaction command:" + cmd);
        }
        setState(con, tran, newState, note);
    }

    /**
     * allowed lists the statuses that may take cmd. For example, status 3 with "cancel" throws,
     * since only 0, 1 and 2 are allowed.
     */
    static void assertState(LATransaction tran, String cmd, int... allowed) {
        for (int s : allowed) {
            if (tran.status == s) {
                return;
            }
        }
        throw new IllegalStateException("A transaction in status " + tran.status + " can't take " + cmd);
    }

    /**
     * Sets the transaction's status and records the change in its flow.
     */
    void setState(Connection con, LATransaction tran, int newState, String note) throws SQLException {
        // One timestamp serves as both the create and the modify time of both rows.
        long now = System.currentTimeMillis();
        execute(con, "update nrlais_inventory.t_transaction set txstatus=?,syslastmodby=?,syslastmoddate=? where uid=?::uuid",
                newState, session.userName, now, tran.transactionUID);
        // flowseq is computed in the insert itself, one above the transaction's highest: 1 for its
        // first change, and 3 after two earlier changes.
        execute(con, "insert into nrlais_inventory.t_transaction_flow(uid,txuid,flowseq,oldstatus,newstatus,notes,csaregionid,nrlais_zoneid,"
                + "nrlais_woredaid,nrlais_kebeleid,syscreateby,syscreatedate,syslastmodby,syslastmoddate) values (?,?::uuid,"
                + "(Select coalesce(max(flowseq),0)+1 from nrlais_inventory.t_transaction_flow where txuid=?::uuid),?,?,?,?,?,?,?,?,?,?,?)",
                UUID.randomUUID(), tran.transactionUID, tran.transactionUID, tran.status, newState, note, tran.csaregionid,
                tran.nrlais_zoneid, tran.nrlais_woredaid, tran.nrlais_kebeleid, session.userName, now, session.userName, now);
        // The in-memory status changes only after both statements have succeeded.
        tran.status = newState;
    }

    /**
     * Writes the working copies into the inventory. New and provisional codes become final ones,
     * the codes of deleted holdings and parcels are voided, the versions replaced or deleted are
     * archived in nrlais_historic, and the rows are unlocked.
     */
    void commit(Connection con, LATransaction tran) throws Exception {
        String tx = tran.transactionUID;
        CodeService cs = new LRManipulator(session).getCodeService(con);
        // Passed to every createNewHoldingCode call along with the codes handed out so far in this
        // loop.
        HashSet<String> created = new HashSet<>();
        // Rows are read in seqnr order, so new codes are issued in that order.
        PreparedStatement ps = con.prepareStatement("Select uid,uhid,nrlais_kebeleid,editstatus from nrlais_transaction.t_holdings where currenttxuid=?::uuid order by seqnr");
        ps.setString(1, tx);
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String uhid = rs.getString("uhid");
                // A row with edit status "d" is deleted, so its code is voided instead of being
                // reissued.
                if (rs.getString("editstatus").equals("d")) {
                    cs.voidHid(uhid, tx);
                } else if (cs.isNewHoldingCode(uhid)) {
                    CodeService.CodeSeqNr code = cs.createNewHoldingCode(rs.getString("nrlais_kebeleid"), created);
                    created.add(code.code);
                    execute(con, "update nrlais_transaction.t_holdings set uhid=?,seqnr=? where uid=?::uuid", code.code, code.seqNr, rs.getString("uid"));
                }
            }
        }
        // A fresh set is used, so holding codes and parcel codes are tracked apart.
        created = new HashSet<>();
        // The join reads the holding's uhid, which the loop above has already made final. Holdings
        // must therefore be processed before parcels. A parcel with no holding working copy gets a
        // null uhid.
        ps = con.prepareStatement("Select p.uid,p.upid,p.nrlais_kebeleid,p.editstatus,h.uhid from nrlais_transaction.t_parcels p "
                + "left join nrlais_transaction.t_holdings h on h.uid=p.holdinguid where p.currenttxuid=?::uuid order by p.seqnr");
        ps.setString(1, tx);
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String upid = rs.getString("upid");
                if (rs.getString("editstatus").equals("d")) {
                    cs.voidUpin(upid, tx);
                } else if (cs.isNewParcelCode(upid)) {
                    CodeService.CodeSeqNr code = cs.createNewParcelCode(rs.getString("nrlais_kebeleid"), rs.getString("uhid"), created);
                    created.add(code.code);
                    execute(con, "update nrlais_transaction.t_parcels set upid=?,seqnr=? where uid=?::uuid", code.code, code.seqNr, rs.getString("uid"));
                }
            }
        }
        // Six statements per table, whose order matters: archive, delete the old rows, mark the
        // new ones, copy them, drop the working copies, unlock the rest.
        for (String t : LRManipulator.RECORD_TABLES) {
            // Selects the inventory rows whose working copies are updates ('u') or deletions
            // ('d').
            String changed = " where uid in (Select uid from nrlais_transaction." + t + " where currenttxuid=?::uuid and editstatus in ('u','d'))";
            // The archive row is the full inventory row, followed by its uid, its sourcetxuid and
            // the committing transaction's uid.
            execute(con, "insert into nrlais_historic." + t + " select i.*,i.uid,i.sourcetxuid,?::uuid from nrlais_inventory." + t + " i" + changed, tx, tx);
            execute(con, "delete from nrlais_inventory." + t + changed, tx);
            // New and updated copies are stamped with this transaction as their source and
            // unlocked. Deleted copies stay locked, so the next statement does not copy them.
            execute(con, "update nrlais_transaction." + t + " set sourcetxuid=?::uuid,currenttxuid=null,editstatus=null where currenttxuid=?::uuid and editstatus in ('u','n')", tx, tx);
            // This copies exactly the rows marked in the statement above. select * requires both
            // tables to have the same column layout.
            execute(con, "insert into nrlais_inventory." + t + " select * from nrlais_transaction." + t + " where sourcetxuid=?::uuid and currenttxuid is null", tx);
            // Removes the deleted copies that are still locked, any other locked copies, and the
            // rows just copied into the inventory.
            execute(con, "delete from nrlais_transaction." + t + " where currenttxuid=?::uuid or (sourcetxuid=?::uuid and currenttxuid is null)", tx, tx);
            // Unlocks the inventory rows that were locked but left unchanged.
            execute(con, "update nrlais_inventory." + t + " set currenttxuid=null where currenttxuid=?::uuid", tx);
        }
    }
}
