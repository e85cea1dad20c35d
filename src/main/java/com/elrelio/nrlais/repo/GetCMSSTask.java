/*
 * Loads CMSS task records from the transaction schema into model objects. Each query first fills a
 * base CMSSTask from a cmss_task row through populateBaseFields. When detail is asked for,
 * populateTaskDetail swaps that base object for a subtype whose parcel lists come from a table
 * chosen by the task type. getTask, getTaskforTransaction and getPendingTasks all take this
 * two-step path, while the status checks read base rows only. getTaskGeometries separately reads a
 * task's geometry rows along with an area the database computes.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.CMSSCreateParcelsTask;
import com.elrelio.nrlais.model.CMSSEditParcelTask;
import com.elrelio.nrlais.model.CMSSParcelSplitTask;
import com.elrelio.nrlais.model.CMSSTask;
import com.elrelio.nrlais.model.CMSSTaskGeom;
import com.elrelio.nrlais.model.LATransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetCMSSTask extends RepoBase {
    public GetCMSSTask(UserSession session) {
        super(session);
    }

    /**
     * The caller must already have moved rs onto a row. Only the four shared columns are read
     * here, so any type-specific data has to come from populateTaskDetail.
     */
    void populateBaseFields(ResultSet rs, CMSSTask baseRet) throws SQLException {
        baseRet.taskUID = rs.getString("uid");
        baseRet.taskType = rs.getInt("task_type");
        baseRet.status = rs.getInt("status");
        baseRet.transactionUID = rs.getString("transaction_uid");
    }

    /**
     * Returns null when no row matches the uid. With includeDetail false the plain base object
     * comes back; otherwise the result is the subtype built for its task type.
     */
    public CMSSTask getTask(Connection con, String taskUID, boolean includeDetail) throws SQLException {
        CMSSTask baseRet=null;
        PreparedStatement stmt = con.prepareStatement("Select * from nrlais_transaction.cmss_task where uid=?::uuid");
        stmt.setString(1, taskUID);
        // The try block closes the statement and result set before the detail queries run, so the
        // connection never has this cursor open during them.
        try (stmt; ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                 baseRet = new CMSSTask();
                populateBaseFields(rs, baseRet);
                if(!includeDetail){
                    return baseRet;
                }
            }
            else {
                return null;
            }
        }

        // baseRet cannot be null here, because the branch with no row has already returned null.
        return populateTaskDetail(con, baseRet);
    }

    /**
     * The subtype is built from the base object, and its lists are then filled from the table for
     * its type. Each case returns, so none falls into the next. Type 1 reads new parcel uids, type
     * 2 reads the parcels being edited, and type 3 reads one source parcel plus its targets.
     */
    CMSSTask populateTaskDetail(Connection con, CMSSTask baseRet) throws SQLException {
        switch (baseRet.taskType){
            case 1: // create parcels
                CMSSCreateParcelsTask create = new CMSSCreateParcelsTask(baseRet);
                PreparedStatement stmt = con.prepareStatement("Select target_parcel_uid from nrlais_transaction.cmss_create_task_parcels where task_uid=?::uuid");
                stmt.setString(1, baseRet.taskUID);
                try(stmt; ResultSet rs = stmt.executeQuery()){
                    while (rs.next()) {
                        create.newParcelUIDs.add(rs.getString(1));
                    }
                }
                return create;

            case 2: // edit parcel
                CMSSEditParcelTask edit = new CMSSEditParcelTask(baseRet);
                PreparedStatement editStmt = con.prepareStatement("Select parcel_uid from nrlais_transaction.cmss_edit_task_parcels where task_uid=?::uuid");
                editStmt.setString(1, baseRet.taskUID);
                try(editStmt; ResultSet rs = editStmt.executeQuery()){
                    while (rs.next()) {
                        edit.parcels.add(rs.getString(1));
                    }
                }
                return edit;
            case 3: // split parcel
                CMSSParcelSplitTask split=new CMSSParcelSplitTask(baseRet);
                PreparedStatement parcelStmt = con.prepareStatement("Select parcel_uid from nrlais_transaction.cmss_split_task where task_uid=?::uuid");
                parcelStmt.setString(1, baseRet.taskUID);
                try(parcelStmt; ResultSet rs = parcelStmt.executeQuery()){
                    // A split task with no row in cmss_split_task is an error. If there are
                    // several rows, only the first parcel_uid is used.
                    if(!rs.next())
                        throw new IllegalStateException("Split parcel detail not found in database for task id:"+baseRet.taskUID);
                    split.parcelUID=rs.getString(1);
                }
                // Target parcels may have zero rows, which leaves newParcelUIDs empty without
                // raising an error.
                PreparedStatement targetStmt = con.prepareStatement("Select target_parcel_uid from nrlais_transaction.cmss_split_task_parcels where task_uid=?::uuid");
                targetStmt.setString(1, baseRet.taskUID);
                try(targetStmt; ResultSet rs = targetStmt.executeQuery()){
                    while (rs.next()) {
                        split.newParcelUIDs.add(rs.getString(1));
                    }
                }
                return split;

        }

        // Reached for any task type other than 1, 2 or 3. For example, taskType 4 throws here
        // instead of returning a base object.
        throw new IllegalStateException("Invalid task type:"+baseRet.taskType);
    }

    /**
     * Only status 2 counts as done, and a task with no row is not done. The base row is enough, so
     * the detail queries are skipped.
     */
    public boolean isTaskDone(Connection con, String taskID) throws SQLException {
        CMSSTask task=getTask(con, taskID, false);
        return task != null && task.status == CMSSTask.STATUS_DONE;
    }

    public List<CMSSTask> getTaskforTransaction(Connection con, String transactionUID, boolean includeDetail) throws SQLException {
        List<CMSSTask> ret=new ArrayList<>();
        PreparedStatement stmt = con.prepareStatement("Select * from nrlais_transaction.cmss_task where transaction_uid=?::uuid");
        stmt.setString(1, transactionUID);
        try (stmt; ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                CMSSTask baseRet = new CMSSTask();
                populateBaseFields(rs, baseRet);
                ret.add(baseRet);
            }
            // Every base row is collected before any detail query runs. Each list slot is then
            // overwritten, because populateTaskDetail returns a new subtype object rather than
            // filling the base one.
            if(includeDetail) {
                for (int i=0;i<ret.size(); i++) {
                    ret.set(i, populateTaskDetail(con, ret.get(i)));
                }
            }
        }

        return ret;
    }

    public List<CMSSTask> getPendingTasks(Connection con, boolean includeDetail) throws SQLException {
        List<CMSSTask> ret=new ArrayList<>();
        // The inner join drops tasks whose transaction_uid has no matching row in t_transaction.
        PreparedStatement stmt = con.prepareStatement("Select cmss_task.* from nrlais_transaction.cmss_task  inner join nrlais_inventory.t_transaction on t_transaction.uid=cmss_task.transaction_uid \n" +
                "where t_transaction.txstatus=?");
        // Only tasks whose transaction is accepted are returned.
        stmt.setInt(1, LATransaction.STATUS_ACCEPTED);
        try (stmt; ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                CMSSTask baseRet = new CMSSTask();
                populateBaseFields(rs, baseRet);
                ret.add(baseRet);
            }
            if(includeDetail) {
                for (int i=0;i<ret.size(); i++) {
                    ret.set(i, populateTaskDetail(con, ret.get(i)));
                }
            }
        }

        return ret;
    }

    public List<CMSSTaskGeom> getTaskGeometries(Connection con, String taskuid) throws SQLException {
        List<CMSSTaskGeom> ret=new ArrayList<>();
        // The area is computed by the database through ST_Area, in the units of the stored
        // geometry.
        PreparedStatement stmt = con.prepareStatement("Select *,ST_Area(geom) as area from nrlais_transaction.cmss_task_geom where task_uid=?::uuid");
        stmt.setString(1, taskuid);
        try (stmt; ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                CMSSTaskGeom geom=new CMSSTaskGeom();
                geom.id = rs.getInt("id");
                // The geometry is kept as the string form of whatever object the driver returns
                // for the column.
                geom.geom = rs.getObject("geom").toString();
                geom.parcelUID = rs.getString("parcel_uid");
                geom.label = rs.getString("label");
                geom.area = rs.getDouble("area");
                ret.add(geom);
            }
        }
        return ret;
    }

    /**
     * Returns false only when some task is still STATUS_PENDING. Any other status counts as
     * finished, and a transaction with no tasks is done. This is looser than isTaskDone, which
     * requires exactly STATUS_DONE.
     */
    boolean isTransactionDone(Connection con, String txuid) throws SQLException {
        for(CMSSTask task:getTaskforTransaction(con, txuid, false)){
            if(task.status==CMSSTask.STATUS_PENDING)
                return false;
        }

        return true;
    }
}
