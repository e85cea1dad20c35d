/*
 * Builds LADM object trees from the land record tables of one schema, with one SQL query per
 * level. The public getters narrow the search to a holding, parcel or party. loadHoldings,
 * loadParcels, loadRights, loadRestrictions and loadParties each read their own rows, then for
 * each bit set in contentDepth they call the next level down once per row. Every query goes
 * through query, which appends the reader's filter and binds its parameter last, so a reader made
 * by archivedBy limits every level to one archiving transaction. Several getters build fresh
 * readers for other schemas instead of using this one.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.NRLAISTransactionEntity;
import com.elrelio.nrlais.util.RationalNum;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads land records from one schema: the current record (nrlais_inventory), the working copies
 * of transactions (nrlais_transaction, without deleted rows) or, through the history readers,
 * the versions archived in nrlais_historic. contentDepth is a mask of LADM.CONTENT_* bits.
 */
public class GetLADM extends RepoBase {
    /**
     * The only schema names that checkSchema accepts.
     */
    static final String INVENTORY = "nrlais_inventory";
    static final String TRANSACTION = "nrlais_transaction";
    static final String HISTORIC = "nrlais_historic";

    String schema;
    /**
     * Condition added to every query, with its one parameter or none.
     */
    String filter = "";
    /**
     * Bound after all the where parameters, so the filter's placeholder must stay the last one in
     * the statement.
     */
    String filterParam = null;

    public GetLADM(UserSession session, String schema) {
        super(session);
        this.schema = checkSchema(schema);
        // Working rows marked d are deleted copies, so this reader hides them at every level.
        if (TRANSACTION.equals(schema)) {
            filter = " and editstatus<>'d'";
        }
    }

    /**
     * The schema name, which goes into the SQL, if it is one of the record schemas (or null).
     */
    static String checkSchema(String schema) {
        // The name is pasted into SQL text, so anything outside the three schemas is refused; null
        // passes through unchanged.
        if (schema != null && !schema.equals(INVENTORY) && !schema.equals(TRANSACTION) && !schema.equals(HISTORIC)) {
            throw new IllegalArgumentException("Unknown schema:" + schema);
        }
        return schema;
    }

    /**
     * A reader of the versions that this transaction archived.
     */
    GetLADM archivedBy(String archiveTx) {
        // The new reader keeps the session but replaces the filter, so every nested query it runs
        // also requires archivetx to match.
        GetLADM ret = new GetLADM(session, HISTORIC);
        ret.filter = " and archivetx=?::uuid";
        ret.filterParam = archiveTx;
        return ret;
    }

    ResultSet query(Connection con, String table, String where, String orderBy, String... params) throws SQLException {
        // Parcels also get their geometry as EWKT text under geom_ewkt, which loadParcels reads
        // when geometry is asked for.
        String columns = table.equals("t_parcels") ? "*,ST_AsEWKT(geometry) as geom_ewkt" : "*";
        // The filter sits between the caller's condition and the order clause, so it is and-ed
        // into the where rather than placed after the ordering.
        PreparedStatement ps = con.prepareStatement("Select " + columns + " from " + schema + "." + table + " where " + where + filter + orderBy);
        int i = 1;
        // All values are bound as strings and the SQL casts them, as in ?::uuid; for example, two
        // params and a filterParam bind at indexes 1, 2 and 3.
        for (String p : params) {
            ps.setString(i++, p);
        }
        if (filterParam != null) {
            ps.setString(i, filterParam);
        }
        // Closing the returned result set, as the callers' try blocks do, also closes the
        // statement.
        ps.closeOnCompletion();
        return ps.executeQuery();
    }

    /**
     * Reads the common entity columns plus the transaction link columns and edit status, which
     * every record type read here shares.
     */
    void readRecordFields(ResultSet rs, NRLAISTransactionEntity e) throws SQLException {
        populateNRLAISEntityFields(rs, e);
        e.sourcetxuid = rs.getString("sourcetxuid");
        e.currenttxuid = rs.getString("currenttxuid");
        e.editStatus = rs.getString("editstatus");
    }

    List<LADM.Holding> loadHoldings(Connection con, int contentDepth, String where, String... params) throws SQLException {
        List<LADM.Holding> ret = new ArrayList<>();
        // Rows come out in uhid order; an empty result gives an empty list.
        try (ResultSet rs = query(con, "t_holdings", where, " order by uhid", params)) {
            while (rs.next()) {
                LADM.Holding h = new LADM.Holding();
                readRecordFields(rs, h);
                h.holdingUID = rs.getString("uid");
                h.uhid = rs.getString("uhid");
                h.holdingSeqNo = rs.getInt("seqnr");
                h.holdingType = rs.getInt("holdingtype");
                h.notes = rs.getString("notes");
                ret.add(h);
            }
        }
        // Parcels are fetched after the holding result set is closed, with one query per holding,
        // each under the same contentDepth so the deeper bits carry down.
        if ((contentDepth & LADM.CONTENT_PARCELS) != 0) {
            for (LADM.Holding h : ret) {
                h.parcels = loadParcels(con, contentDepth, "holdinguid=?::uuid", h.holdingUID);
            }
        }
        return ret;
    }

    List<LADM.Parcel> loadParcels(Connection con, int contentDepth, String where, String... params) throws SQLException {
        List<LADM.Parcel> ret = new ArrayList<>();
        try (ResultSet rs = query(con, "t_parcels", where, " order by seqnr", params)) {
            while (rs.next()) {
                LADM.Parcel p = new LADM.Parcel();
                readRecordFields(rs, p);
                p.parcelUID = rs.getString("uid");
                p.holdingUID = rs.getString("holdinguid");
                p.upid = rs.getString("upid");
                p.seqNo = rs.getInt("seqnr");
                p.areaGeom = rs.getDouble("areageom");
                p.landUse = rs.getInt("landuse");
                p.mreg_actype = rs.getInt("mreg_actype");
                p.mreg_acyear = rs.getInt("mreg_acyear");
                p.adjudicationID = rs.getString("adjudicationid");
                // Without the geometry bit the column is still selected, but the parcel's geometry
                // field is not set.
                if ((contentDepth & LADM.CONTENT_GEOMETRY) != 0) {
                    p.geometry = rs.getString("geom_ewkt");
                }
                ret.add(p);
            }
        }
        // Rights and restrictions are loaded per parcel once the parcel cursor is closed, and each
        // bit is checked on its own.
        for (LADM.Parcel p : ret) {
            if ((contentDepth & LADM.CONTENT_RIGHTS) != 0) {
                p.rights = loadRights(con, contentDepth, p.parcelUID);
            }
            if ((contentDepth & LADM.CONTENT_RESTRICTIONS) != 0) {
                p.restrictions = loadRestrictions(con, contentDepth, p.parcelUID);
            }
        }
        return ret;
    }

    List<LADM.Right> loadRights(Connection con, int contentDepth, String parcelUID) throws SQLException {
        List<LADM.Right> ret = new ArrayList<>();
        try (ResultSet rs = query(con, "t_rights", "parceluid=?::uuid", " order by righttype,syscreatedate", parcelUID)) {
            while (rs.next()) {
                LADM.Right r = new LADM.Right();
                readRecordFields(rs, r);
                r.rightUID = rs.getString("uid");
                r.holdingUID = rs.getString("holdinguid");
                r.parcelUID = rs.getString("parceluid");
                r.partyUID = rs.getString("partyuid");
                r.rightType = rs.getInt("righttype");
                // The share is rebuilt from its two columns; getLong yields 0 for a SQL null.
                r.share = new RationalNum(rs.getLong("sharenumerator"), rs.getLong("sharedenominator"));
                r.startLeaseDate = rs.getLong("startleasedate");
                r.endLeaseDate = rs.getLong("endleasedate");
                r.leaseAmount = rs.getDouble("leaseamount");
                ret.add(r);
            }
        }
        // Each right's party is fetched with the full contentDepth, so a guardian comes too when
        // that bit is set; this runs one query per right, even when the same party repeats.
        if ((contentDepth & LADM.CONTENT_PARTIES) != 0) {
            for (LADM.Right r : ret) {
                r.party = getParty(con, r.partyUID, contentDepth);
            }
        }
        return ret;
    }

    List<LADM.Restriction> loadRestrictions(Connection con, int contentDepth, String parcelUID) throws SQLException {
        List<LADM.Restriction> ret = new ArrayList<>();
        try (ResultSet rs = query(con, "t_restrictions", "parceluid=?::uuid", " order by syscreatedate", parcelUID)) {
            while (rs.next()) {
                LADM.Restriction r = new LADM.Restriction();
                readRecordFields(rs, r);
                r.restrictionUID = rs.getString("uid");
                r.holdingUID = rs.getString("holdinguid");
                r.parcelUID = rs.getString("parceluid");
                r.partyUID = rs.getString("partyuid");
                r.restrictionType = rs.getInt("restrictiontype");
                r.startDate = rs.getLong("startdate");
                r.endDate = rs.getLong("enddate");
                r.amount = rs.getDouble("amount");
                ret.add(r);
            }
        }
        if ((contentDepth & LADM.CONTENT_PARTIES) != 0) {
            for (LADM.Restriction r : ret) {
                // A restriction may have no party; then party stays null and no lookup runs.
                r.party = r.partyUID == null ? null : getParty(con, r.partyUID, contentDepth);
            }
        }
        return ret;
    }

    List<LADM.Party> loadParties(Connection con, int contentDepth, String where, String... params) throws SQLException {
        List<LADM.Party> ret = new ArrayList<>();
        try (ResultSet rs = query(con, "t_party", where, " order by name1,name2,name3", params)) {
            while (rs.next()) {
                LADM.Party p = new LADM.Party();
                readRecordFields(rs, p);
                p.partyUID = rs.getString("uid");
                p.holdingUID = rs.getString("holdinguid");
                p.partyType = rs.getInt("partytype");
                p.name1 = rs.getString("name1");
                p.name2 = rs.getString("name2");
                p.name3 = rs.getString("name3");
                p.sex = rs.getInt("sex");
                p.dateOfBirth = rs.getLong("dateofbirth");
                p.maritalstatus = rs.getInt("maritalstatus");
                p.mreg_familyrole = rs.getInt("mreg_familyrole");
                p.guardianUID = rs.getString("guardianuid");
                ret.add(p);
            }
        }
        if ((contentDepth & LADM.CONTENT_GUARDIAN) != 0) {
            for (LADM.Party p : ret) {
                if (p.guardianUID != null) {
                    // The guardian is read with the guardian bit cleared, so only one level is
                    // followed: the guardian's own guardianUID is read but not fetched, which also
                    // stops a chain or loop of guardians.
                    p.guardian = getParty(con, p.guardianUID, contentDepth & ~LADM.CONTENT_GUARDIAN);
                }
            }
        }
        return ret;
    }

    /**
     * Returns null for an empty list; if several rows match, the first in the query's order wins.
     */
    static <T> T first(List<T> l) {
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * The holding with its content, or null.
     */
    public LADM get(Connection con, String holdingUID, int contentDepth) throws SQLException, IOException {
        // The holding's nested content follows contentDepth; with 0, only the holding row is read.
        LADM.Holding h = first(loadHoldings(con, contentDepth, "uid=?::uuid", holdingUID));
        return h == null ? null : new LADM(h);
    }

    public LADM.Party getParty(Connection con, String partyUID, int contentDepth) throws SQLException {
        return first(loadParties(con, contentDepth, "uid=?::uuid", partyUID));
    }

    public LADM.Parcel getParcel(Connection con, String parcelUID, int contentDepth) throws SQLException {
        return first(loadParcels(con, contentDepth, "uid=?::uuid", parcelUID));
    }

    public LADM.Parcel getParcelByUPID(Connection con, String upid, int contentDepth) throws SQLException {
        return first(loadParcels(con, contentDepth, "upid=?", upid));
    }

    public String getHoldingIDForParcel(Connection con, String parcelUID) throws SQLException {
        // Depth 0 reads the parcel row alone, which is enough to get its holdinguid.
        LADM.Parcel p = getParcel(con, parcelUID, 0);
        return p == null ? null : p.holdingUID;
    }

    public LADM getByParcel(Connection con, String parcelUID, int contentDepth) throws SQLException, IOException {
        String holdingUID = getHoldingIDForParcel(con, parcelUID);
        // Both lookups run through this reader, so its filter applies to the parcel and to the
        // holding.
        return holdingUID == null ? null : get(con, holdingUID, contentDepth);
    }

    public LADM getByParcelUPID(Connection con, String upid, int contentDepth) throws SQLException, IOException {
        LADM.Parcel p = getParcelByUPID(con, upid, 0);
        // upid is compared as text, not cast to uuid; the first parcel in seqnr order decides the
        // holding.
        return p == null ? null : get(con, p.holdingUID, contentDepth);
    }

    public LADM getByParty(Connection con, String partyUID, int contentDepth) throws SQLException, IOException {
        LADM.Party p = getParty(con, partyUID, 0);
        return p == null ? null : get(con, p.holdingUID, contentDepth);
    }

    /**
     * The parcels whose boundary lies within the grid tolerance of this parcel's.
     */
    public List<LADM.Parcel> getAdjacentParcels(Connection con, String parcelUID, int contentDepth) throws SQLException {
        // parcelUID is bound twice: once to exclude the parcel itself and once for the subquery
        // that supplies its geometry. The tolerance travels as a string cast to float8. The
        // subquery reads the same schema, but the filter only constrains the outer rows.
        return loadParcels(con, contentDepth, "uid<>?::uuid and ST_DWithin(geometry,(Select geometry from " + schema
                + ".t_parcels where uid=?::uuid),?::float8)", parcelUID, parcelUID, Double.toString(GetTransaction.GRID_TOL));
    }

    /**
     * The parties that the transaction holds locked or made.
     */
    public List<LADM.Party> getPartiesByTran(Connection con, String tranUID) throws SQLException {
        // A party matches if the transaction currently holds it or created it; guardians are
        // loaded one level deep.
        return loadParties(con, LADM.CONTENT_GUARDIAN, "(currenttxuid=?::uuid or sourcetxuid=?::uuid)", tranUID, tranUID);
    }

    /**
     * The parcels that the transaction made: current ones and those archived since.
     */
    public List<LADM.Parcel> getParcelsBySourceTran(Connection con, String tranUID) throws SQLException {
        // Uses fresh, unfiltered readers whatever this reader's schema is, with inventory rows
        // first and then archived ones; the historic table's column for the creating transaction
        // is sourcetx, not sourcetxuid.
        List<LADM.Parcel> ret = new GetLADM(session, INVENTORY).loadParcels(con, 63, "sourcetxuid=?::uuid", tranUID);
        ret.addAll(new GetLADM(session, HISTORIC).loadParcels(con, 63, "sourcetx=?::uuid", tranUID));
        return ret;
    }

    /**
     * The holdings in the transaction's working copies.
     */
    public List<LADM.Holding> getTransactionHoldings(Connection con, String txuid, int contentDepth) throws SQLException, IOException {
        // Runs in this reader's schema, so on the transaction reader deleted working copies are
        // left out.
        return loadHoldings(con, contentDepth, "currenttxuid=?::uuid", txuid);
    }

    /**
     * The holding as the transaction sees it: its working copy while the transaction is open,
     * else the version the transaction made, current or archived since. Null when the
     * transaction has no version of the holding.
     */
    public LADM getByTx(Connection con, String txuid, String holdingUID) throws SQLException, IOException {
        // Looks first for the working copy locked to the transaction, then for the inventory row
        // it created, then in the archive; the first hit wins.
        LADM.Holding h = first(new GetLADM(session, TRANSACTION).loadHoldings(con, 63, "uid=?::uuid and currenttxuid=?::uuid", holdingUID, txuid));
        if (h == null) {
            h = first(new GetLADM(session, INVENTORY).loadHoldings(con, 63, "uid=?::uuid and sourcetxuid=?::uuid", holdingUID, txuid));
        }
        if (h == null) {
            return getFromHistoryBySourceTx(con, txuid, holdingUID);
        }
        return new LADM(h);
    }

    /**
     * The version of the holding that the transaction replaced or deleted.
     */
    public LADM getFromHistoryByArchiveTx(Connection con, String txuid, String holdingUID) throws SQLException, IOException {
        // Loads the rows whose archivetx is txuid, with the mask 63.
        return archivedBy(txuid).get(con, holdingUID, 63);
    }

    public LADM getFromHistoryByParcelArchiveTx(Connection con, String txuid, String parcelUID) throws SQLException, IOException {
        // Finds the parcel among the rows archived by txuid, then loads its holding from the same
        // archive.
        return archivedBy(txuid).getByParcel(con, parcelUID, 63);
    }

    /**
     * The version of the holding that the transaction made and a later one archived.
     */
    public LADM getFromHistoryBySourceTx(Connection con, String txuid, String holdingUID) throws SQLException, IOException {
        // A depth-0 lookup by inventoryid and sourcetx finds the archived holding row; its
        // currenttxuid then chooses, through archivedBy, the archive from which the full version
        // is loaded by uid.
        LADM.Holding h = first(new GetLADM(session, HISTORIC).loadHoldings(con, 0, "inventoryid=?::uuid and sourcetx=?::uuid", holdingUID, txuid));
        return h == null ? null : archivedBy(h.currenttxuid).get(con, holdingUID, 63);
    }

    public LADM.Parcel getHistoryParcelBySourceTx(Connection con, String txuid, String parcelUID) throws SQLException, IOException {
        // Returns the archived parcel row matching both ids, with its content; inventoryid is
        // compared to the given parcel uid.
        return first(new GetLADM(session, HISTORIC).loadParcels(con, 63, "inventoryid=?::uuid and sourcetx=?::uuid", parcelUID, txuid));
    }
}
