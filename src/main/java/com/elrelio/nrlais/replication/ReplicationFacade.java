/*
 * Moves a woreda's replication log between system levels. getReplicationData reads the log from a
 * given replication number on, in ascending order, and splits it into fixed-size batches.
 * uploadReplicationData replays an incoming batch strictly in sequence: each item's SQL is stored
 * in the log and executed, one transaction per item. It then records an entry in the actions
 * table. The level is read once from the session when the facade is built, and it decides whether
 * uploads are accepted.
 */
package com.elrelio.nrlais.replication;

import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.util.ELRELIODateUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ReplicationFacade {
    /**
     * Level names compared against the value the session reports; WORLAIS is the lowest level,
     * CENLAIS the top, and ZONELAIS and REGLAIS count as middle levels.
     */
    public static final String LEVEL_WORLAIS = "WORLAIS";
    public static final String LEVEL_ZONELAIS = "ZONELAIS";
    public static final String LEVEL_REGLAIS = "REGLAIS";
    public static final String LEVEL_CENLAIS = "CENLAIS";
    UserSession session;
    /**
     * Set only in the constructor, so the level checks below never change during this object's
     * life.
     */
    String level;

    public boolean isLowestLevel() {
        return LEVEL_WORLAIS.equals(level);
    }

    public boolean isTopLevel() {
        return LEVEL_CENLAIS.equals(level);
    }

    public boolean isMidLevel() {
        return LEVEL_ZONELAIS.equals(level) || LEVEL_REGLAIS.equals(level);
    }

    public ReplicationFacade(UserSession session) throws SQLException {

        this.session = session;
        try (Connection con = Startup.getNRLAISConnection()) {
            level = this.session.worlaisSession.getLevel(con);
        }
    }

    /**
     * Returns log rows with repno strictly greater than repNo, oldest first, in batches of setSize
     * items. For example, five rows with setSize 2 give batches of 2, 2 and 1. Only dml and repNo
     * are filled in each item. With setSize 0 or less a batch never counts as full, so all rows go
     * into one batch.
     */
    public List<ReplicationData> getReplicationData(String woredaID, int repNo, int setSize) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            List<ReplicationData> ret = new ArrayList<>();
            PreparedStatement ps = con.prepareStatement("SELECT * FROM nrlais_inventory.t_replicationlog where woredaid=? and repno>? order by repno");
            ps.setString(1, woredaID);
            ps.setInt(2, repNo);
            try (ResultSet rs = ps.executeQuery()) {
                ReplicationData current = null;
                while (rs.next()) {
                    String dml=rs.getString("dml");
                    // Reading stops at the first row whose dml is null. Later rows are left out
                    // even if they hold SQL, and the batches built so far are returned.
                    if(dml==null)
                        return ret;
                    int thisRepNo = rs.getInt("repno");
                    ReplicationData.Item item = new ReplicationData.Item();
                    item.dml=dml;
                    item.repNo=thisRepNo;
                    // Starts a new batch before the first item and whenever the current one
                    // already holds setSize items.
                    if (current == null || current.data.size() == setSize) {
                        current = new ReplicationData();
                        current.woredaID = woredaID;
                        current.data = new ArrayList<>();
                        ret.add(current);
                    }
                    current.data.add(item);
                }
            }
            return ret;
        }
    }

    /**
     * Applies the incoming items in order and returns the highest replication number now in the
     * log for that woreda. A lowest-level node refuses uploads.
     */
    public int uploadReplicationData(ReplicationData data) throws SQLException {
        if (isLowestLevel()) {
            throw new IllegalStateException("WORLAIS dooesn't accept incomming replication request");
        }
        // The class lock serializes uploads from every facade in this JVM. This keeps the read of
        // lastPoint and the inserts that follow from interleaving.
        synchronized (ReplicationFacade.class) {
            try (Connection con = Startup.getWriteConnection()) {
                int lastPoint = getReplicationNoInternal(con, data.woredaID);
                PreparedStatement insertLog = con.prepareStatement(
                        "INSERT INTO nrlais_inventory.t_replicationlog(\n" +
                                "\tworedaid, repno, objuid, objecttype, operation, dml,log_time)\n" +
                                "\tVALUES (?, ?, ?::uuid, ?, ?, ?,?);");
                for (ReplicationData.Item item : data.data) {
                    // Items already applied are skipped, so a resent batch does no harm. Each new
                    // item must follow directly. With lastPoint 7, items 6,7,8,9 apply 8 and 9 and
                    // return 9. Items 8,10 commit 8 and then throw on 10.
                    if (item.repNo <= lastPoint)
                        continue;
                    if (item.repNo != lastPoint + 1) {
                        throw new IllegalArgumentException("Replication no " + item.repNo + " not expected");
                    }
                    // Each item gets its own transaction, so its log row and its SQL are committed
                    // or undone together.
                    con.setAutoCommit(false);
                    try {
                        insertLog.setString(1, data.woredaID);
                        insertLog.setInt(2, item.repNo);
                        // Log rows for incoming items get a fresh random objuid, objecttype -1 and
                        // operation "x"; the stored payload is the dml text.
                        insertLog.setString(3, UUID.randomUUID().toString());
                        insertLog.setInt(4, -1);
                        insertLog.setString(5, "x");
                        insertLog.setString(6, item.dml);
                        insertLog.setLong(7, ELRELIODateUtils.getNow());
                        insertLog.execute();
                        con.prepareStatement(item.dml).execute();
                        // lastPoint moves only after the item succeeds, so the next item is
                        // checked against it.
                        lastPoint = item.repNo;
                        con.commit();
                    } catch (Exception ex) {
                        // Only the failing item is undone; items committed earlier stay. The
                        // exception propagates, so no action is logged.
                        con.rollback();
                        throw ex;
                    }


                }
                // Recorded even when every item was skipped as already applied.
                logReplicationAction("Incoming replication", "Woreda: " + data.woredaID);
                return lastPoint;
            }
        }
    }

    /**
     * max without GROUP BY always yields one row; for a woreda with no log rows it is NULL, which
     * getInt reads as 0.
     */
    public Integer getReplicationNoInternal(Connection con, String woredaID) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT max(repno) FROM nrlais_inventory.t_replicationlog where woredaid=?");
        ps.setString(1, woredaID);
        try (ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        }
    }

    public Integer getReplicationNo(String woredaID) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return getReplicationNoInternal(con, woredaID);
        }
    }

    /**
     * One entry per woreda present in the log, with its highest repno and latest log_time.
     */
    public List<WoredaItem> getAllWoredas() throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            List<WoredaItem> ret = new ArrayList<>();
            PreparedStatement ps = con.prepareStatement("Select woredaid,max(repno) as maxn,max(log_time) as maxt from  nrlais_inventory.t_replicationlog group by woredaid");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    WoredaItem w = new WoredaItem();
                    w.woredaID = rs.getString("woredaid");
                    w.replicationNo = rs.getInt("maxn");
                    w.lastRepTime = rs.getLong("maxt");
                    // wasNull refers to maxt, the column read last, so a missing time becomes -1.
                    if (rs.wasNull())
                        w.lastRepTime = -1;
                    ret.add(w);
                }
            }
            return ret;
        }
    }

    /**
     * Stores an action with the current time and the session's user name. It returns the table's
     * highest id after the insert, which is taken as the new row's id.
     */
    public int logReplicationAction(String op, String data) throws SQLException {
        try (Connection con = Startup.getWriteConnection()) {
        synchronized (con) {
            String sql = "INSERT INTO nrlais_inventory.t_replication_actions(operation, op_time, op_user, op_data)\n" +
                    "VALUES (?, ?, ?, ?);";
            PreparedStatement call = con.prepareCall(sql);
            call.setString(1, op);
            call.setLong(2, ELRELIODateUtils.getNow());
            call.setString(3, session.userName);
            call.setString(4, data);
            call.execute();
            PreparedStatement ps = con.prepareStatement("Select max(id) from nrlais_inventory.t_replication_actions");
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
        }
    }

    /**
     * Returns null when no action has that id.
     */
    private ReplicationAction getReplicationAction(Connection con, int id) throws SQLException {
        PreparedStatement ps = con.prepareStatement("Select * from nrlais_inventory.t_replication_actions where id=?");
        ps.setInt(1, id);
        try (ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                ReplicationAction ret = new ReplicationAction();
                ret.id = id;
                ret.data = rs.getString("op_data");
                ret.op = rs.getString("operation");
                ret.time = rs.getLong("op_time");
                ret.user = rs.getString("op_user");
                return ret;
            }
            return null;
        }
    }

    /**
     * The latest action is the one with the highest id. On an empty table max is NULL, getInt
     * gives 0, and the lookup of id 0 returns null unless such a row exists.
     */
    public ReplicationAction getLastReplicationAction() throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            PreparedStatement ps = con.prepareStatement("Select max(id) from nrlais_inventory.t_replication_actions");
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return getReplicationAction(con, rs.getInt(1));
                }
                return null;
            }
        }
    }
}
