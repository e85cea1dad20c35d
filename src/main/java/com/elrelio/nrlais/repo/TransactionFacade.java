/*
 * Runs the write operations of one user session, each inside one JDBC transaction opened by
 * inTransaction. saveTransaction stamps a new transaction and numbers it per kebele, then inserts
 * its t_transaction row. It next lets the handler for its type save documents and stage changes,
 * optionally marks it registered, and finally stores the whole object as JSON. dumpMigrationData
 * and assignGeometry call the connection-taking variants so that all their steps commit or roll
 * back together. saveDocument is static and works on the caller's connection.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.CMSSTask;
import com.elrelio.nrlais.model.KebeleInfo;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.DataMigrationTransactionData;
import com.elrelio.nrlais.util.GSONUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * The write side for one user session: saving and registering transactions, their documents and
 * the geometry that CMSS tasks bring. Each call runs in one database transaction.
 */
public class TransactionFacade {
    /**
     * Supplies the session id, the handlers and the repos with the current user's identity.
     */
    UserSession session;

    public TransactionFacade(UserSession session) {
        this.session = session;
    }

    /**
     * One unit of work on the open connection. Its result is handed back by inTransaction after
     * the commit.
     */
    interface Work<T> {
        T run(Connection con) throws Exception;
    }

    /**
     * Commits only when work returns normally. Any exception rolls back and is rethrown, and
     * try-with-resources closes the connection in both cases.
     */
    static <T> T inTransaction(Work<T> work) throws Exception {
        try (Connection con = Startup.getWriteConnection()) {
            // With auto-commit off, every statement run by work belongs to the same database
            // transaction.
            con.setAutoCommit(false);
            try {
                T ret = work.run(con);
                con.commit();
                return ret;
            } catch (Exception ex) {
                con.rollback();
                throw ex;
            }
        }
    }

    /**
     * Stores a new transaction and its data; with register, its handler stages its changes and
     * the transaction becomes registered. Returns its uid.
     */
    public String saveTransaction(LATransaction tran, boolean register) throws Exception {
        return inTransaction(con -> saveTransaction(con, tran, register));
    }

    /**
     * This variant joins the caller's transaction and never commits. It overwrites the uid,
     * status, time, year and session id of the object passed in.
     */
    String saveTransaction(Connection con, LATransaction tran, boolean register) throws Exception {
        tran.transactionUID = UUID.randomUUID().toString();
        tran.status = LATransaction.STATUS_SAVED;
        tran.time = System.currentTimeMillis();
        // The year comes from the server's default calendar and time zone, not from the time
        // field.
        tran.year = Calendar.getInstance().get(Calendar.YEAR);
        tran.syssessionid = session.sessionID;
        // This runs before the insert, so whatever it sets on tran is stored in the row below.
        KebeleInfo.fixNRLAISEntityFileds(new LRManipulator(session).getCodeService(con), session, tran.nrlais_kebeleid, tran, true);
        // The next number is one above the kebele's highest txseqnr, or 1 for the kebele's first
        // transaction. For example, a maximum of 41 gives 42.
        PreparedStatement ps = con.prepareStatement("Select coalesce(max(txseqnr),0)+1 from nrlais_inventory.t_transaction where nrlais_kebeleid=?");
        ps.setString(1, tran.nrlais_kebeleid);
        try (ResultSet rs = ps.executeQuery()) {
            rs.next();
            tran.seqNo = rs.getInt(1);
        }
        // tran.time is in milliseconds, so dividing by 1000.0 gives the fractional seconds that
        // to_timestamp expects.
        TransactionRepo.execute(con, "insert into nrlais_inventory.t_transaction(uid,transactiontype,txstatus,txyear,txseqnr,txdate,syssessionid,"
                + "spatialtask,notes,csaregionid,nrlais_zoneid,nrlais_woredaid,nrlais_kebeleid,syscreateby,syscreatedate,syslastmodby,syslastmoddate) "
                + "values (?::uuid,?,?,?,?,to_timestamp(?/1000.0),?,?,?,?,?,?,?,?,?,?,?)",
                tran.transactionUID, tran.transactionType, tran.status, tran.year, tran.seqNo, tran.time, tran.syssessionid,
                tran.spatialTask, tran.notes, tran.csaregionid, tran.nrlais_zoneid, tran.nrlais_woredaid, tran.nrlais_kebeleid,
                tran.syscreateby, tran.syscreatedate, tran.syslastmodby, tran.syslastmoddate);
        // The handler is picked by transactionType and runs after the insert, so the transaction
        // row already exists when it stages changes.
        GetTransaction.createTransactionHandler(tran.transactionType).saveTransaction(session, con, tran, register);
        if (register) {
            // setState writes the flow row with the current status (saved) as the old status, then
            // sets tran.status to registered.
            new TransactionRepo(session).setState(con, tran, LATransaction.STATUS_REGISTERED, null);
        }
        // The JSON is written last, so it holds the final status and seqNo of the object.
        TransactionRepo.execute(con, "insert into nrlais_inventory.t_transaction_data(tx_uid,tx_data) values (?::uuid,?::json)",
                tran.transactionUID, GSONUtil.toJson(tran));
        return tran.transactionUID;
    }

    /**
     * Saves, registers and approves a data migration transaction of the holding, so that it lands
     * in the inventory. Returns the transaction's uid.
     */
    public String dumpMigrationData(LADM.Holding holding) throws Exception {
        LATransaction tran = new LATransaction();
        tran.transactionType = 100;
        tran.nrlais_kebeleid = holding.nrlais_kebeleid;
        DataMigrationTransactionData data = new DataMigrationTransactionData();
        data.holding = holding;
        tran.data = data;
        // Save, register and approve share one transaction, so a failed approval leaves no saved
        // transaction behind.
        return inTransaction(con -> {
            String uid = saveTransaction(con, tran, true);
            // Approval goes through changeState, so the handler filter, the status check, the CMSS
            // task check and the commit to the inventory all apply.
            new TransactionRepo(session).changeState(con, uid, "approve", "Data migration");
            return uid;
        });
    }

    /**
     * Stores a document of the transaction as a t_adminsource row and its file,
     * if it brings one, in the docFolder setting; the file is then dropped from the object.
     */
    public static void saveDocument(UserSession session, Connection con, LATransaction tran, SourceDocument doc) throws Exception {
        // A null document is skipped, so callers can pass document arrays with empty slots.
        if (doc == null) {
            return;
        }
        // A fresh uid is set on every call. It is both the row key and the file name under
        // docFolder.
        doc.uid = UUID.randomUUID().toString();
        doc.txuid = tran.transactionUID;
        KebeleInfo.fixNRLAISEntityFileds(new LRManipulator(session).getCodeService(con), session, tran.nrlais_kebeleid, doc, true);
        TransactionRepo.execute(con, "insert into nrlais_inventory.t_adminsource(uid,txuid,adminsourcetype,adminsourceref,adminsourcearchivetype,"
                + "adminsourcedescription,mimetype,voidstatus,notes,csaregionid,nrlais_zoneid,nrlais_woredaid,nrlais_kebeleid,syscreateby,"
                + "syscreatedate,syslastmodby,syslastmoddate) values (?::uuid,?::uuid,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                doc.uid, doc.txuid, doc.sourceType, doc.refText, doc.archiveType, doc.description, doc.mimeType, doc.voidStatus,
                doc.notes, doc.csaregionid, doc.nrlais_zoneid, doc.nrlais_woredaid, doc.nrlais_kebeleid, doc.syscreateby,
                doc.syscreatedate, doc.syslastmodby, doc.syslastmoddate);
        if (doc.fileImage != null) {
            // The file is named by the document uid in the docFolder setting, which defaults to
            // the relative path data/docFolder.
            FileUtils.writeByteArrayToFile(new File(Startup.getAppConfig("docFolder", "data/docFolder"), doc.uid), doc.fileImage);
            // After this, later serialisation of the object carries no file bytes.
            doc.fileImage = null;
        }
    }

    /**
     * Each assignment's geometry becomes its parcel's in the transaction and is kept with the
     * task; with taskDone the task is done.
     */
    public void assignGeometry(CMSSTask.TaskGeomAssignment assignment, boolean taskDone) throws Exception {
        inTransaction(con -> {
            CMSSTask task = new GetCMSSTask(session).getTask(con, assignment.task_uid, false);
            if (task == null) {
                throw new IllegalArgumentException("Task not found:" + assignment.task_uid);
            }
            LATransaction tran = new TransactionRepo(session).loadTransaction(con, task.transactionUID);
            LRManipulator lrm = new LRManipulator(session);
            // For each pair, the parcel's working copy gets the geometry first, and then a task
            // geometry row records it.
            for (CMSSTask.TaskParcelGeom g : assignment.assignments) {
                lrm.lrSetParcelGeometry(con, tran, g.parcel_uid, g.geom);
                // The label is the parcel's upid taken from nrlais_transaction.t_parcels.
                // ST_SetSRID sets SRID 20137 on the parsed EWKT geometry, whatever SRID the text
                // gave.
                TransactionRepo.execute(con, "insert into nrlais_transaction.cmss_task_geom(task_uid,parcel_uid,label,geom) values "
                        + "(?::uuid,?::uuid,(Select upid from nrlais_transaction.t_parcels where uid=?::uuid),ST_SetSRID(ST_GeomFromEWKT(?),20137))",
                        task.taskUID, g.parcel_uid, g.parcel_uid, g.geom);
            }
            // This runs once, after every geometry of the assignment has been set.
            lrm.finishTransaction(con, tran, false);
            // Without taskDone, the task's status is left unchanged while the geometries are still
            // stored.
            if (taskDone) {
                TransactionRepo.execute(con, "update nrlais_transaction.cmss_task set status=? where uid=?::uuid", CMSSTask.STATUS_DONE, task.taskUID);
            }
            // Work must return a value, and this operation has none.
            return null;
        });
    }
}
