/*
 * Runs one SQL query per request and turns each row that has geometry into a GeoJSON feature,
 * tracking the bounding box of them all; the public methods differ only in the SQL they build. The
 * row columns uid, upid, gj and x0 to y1 come from the shared column strings, so every query,
 * including the kebele and parcel union, must yield them in that order.
 */
package com.elrelio.nrlais.repo;

import com.google.gson.JsonParser;
import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.map.GeoJSON;
import com.elrelio.nrlais.model.map.MapData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Map data: parcels, or a kebele's boundary, as GeoJSON (SRID 20137) with the extent they cover.
 */
public class GetMap extends RepoBase {
    public static class MapSetting {
        public int srid = 20137;
        public String woredaID;
        public double x;
        public double y;
        public double width;
        public double height;
    }

    public GetMap(UserSession session) {
        super(session);
    }

    /**
     * Ends with from so that each caller appends its table and condition; the extent columns feed
     * readMap's bounding box.
     */
    static final String GEOMETRY_COLUMNS = ",ST_AsGeoJSON(geometry) as gj,ST_XMin(geometry) as x0,ST_YMin(geometry) as y0,"
            + "ST_XMax(geometry) as x1,ST_YMax(geometry) as y1 from ";
    static final String PARCEL_COLUMNS = "Select uid::text as uid,upid" + GEOMETRY_COLUMNS;
    /**
     * A null upid keeps the kebele rows' columns aligned with the parcel rows for union all.
     */
    static final String KEBELES = "Select nrlais_kebeleid as uid,null as upid" + GEOMETRY_COLUMNS + "nrlais_sys.t_kebeles where ";

    /**
     * One feature a row (uid and upid as properties) and the extent of them all.
     */
    MapData readMap(Connection con, String description, String sql, String... params) throws SQLException {
        PreparedStatement ps = prepare(con, sql, (Object[]) params);
        MapData ret = new MapData();
        ret.description = description;
        ret.gj = new GeoJSON();
        // Start values chosen so that the first feature sets the box.
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        try (ps; ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Rows without geometry are skipped and do not widen the extent.
                if (rs.getString("gj") == null) {
                    continue;
                }
                GeoJSON.Feature f = new GeoJSON.Feature();
                f.geometry = JsonParser.parseString(rs.getString("gj"));
                f.properties.put("uid", rs.getString("uid"));
                f.properties.put("upid", rs.getString("upid"));
                ret.gj.features.add(f);
                x0 = Math.min(x0, rs.getDouble("x0"));
                y0 = Math.min(y0, rs.getDouble("y0"));
                x1 = Math.max(x1, rs.getDouble("x1"));
                y1 = Math.max(y1, rs.getDouble("y1"));
            }
        }
        // With no features, x, y, width and height keep MapData's defaults. For example, boxes
        // (0,0)-(10,5) and (8,2)-(20,9) give x 0, y 0, width 20 and height 9.
        if (!ret.gj.features.isEmpty()) {
            ret.x = x0;
            ret.y = y0;
            ret.width = x1 - x0;
            ret.height = y1 - y0;
        }
        return ret;
    }

    /**
     * The extent of the kebeles of the session's woreda.
     */
    public MapSetting getDefaultSetting(Connection con) throws SQLException {
        MapSetting ret = new MapSetting();
        // Takes the extent of all the woreda's kebele boundaries; if none has geometry, the
        // setting gets the empty-map defaults.
        ret.woredaID = getWoredaID(con);
        MapData kebeles = readMap(con, null, KEBELES + "nrlais_woredaid=?", ret.woredaID);
        ret.x = kebeles.x;
        ret.y = kebeles.y;
        ret.width = kebeles.width;
        ret.height = kebeles.height;
        return ret;
    }

    public MapData getHoldingParcels(Connection con, String schema, String holdingUID) throws SQLException {
        return readMap(con, "Holding parcels", PARCEL_COLUMNS + schema + ".t_parcels where holdinguid=?::uuid" + liveRows(schema), holdingUID);
    }

    public MapData getSingleParcel(Connection con, String schema, String parcelUID) throws SQLException {
        return readMap(con, "Parcel", PARCEL_COLUMNS + schema + ".t_parcels where uid=?::uuid" + liveRows(schema), parcelUID);
    }

    /**
     * The kebele's boundary followed by its parcels in the schema.
     */
    public MapData getKebeleGeo(Connection con, String schema, String kebeleID) throws SQLException {
        // kebeleID is bound twice, once for each half of the union all.
        return readMap(con, "Kebele", KEBELES + "nrlais_kebeleid=? union all " + PARCEL_COLUMNS + schema + ".t_parcels where nrlais_kebeleid=?" + liveRows(schema),
                kebeleID, kebeleID);
    }

    /**
     * The parcels of the transaction: its working copies while it is open, else those it made.
     */
    public MapData getTranscationParcels(Connection con, String tranUID) throws SQLException {
        MapData ret = readMap(con, "Transaction parcels", PARCEL_COLUMNS + "nrlais_transaction.t_parcels where currenttxuid=?::uuid and editstatus<>'d'", tranUID);
        // With no live working copies, the inventory parcels the transaction created are read
        // instead.
        if (ret.gj.features.isEmpty()) {
            ret = readMap(con, "Transaction parcels", PARCEL_COLUMNS + "nrlais_inventory.t_parcels where sourcetxuid=?::uuid", tranUID);
        }
        return ret;
    }

    static String liveRows(String schema) {
        // The callers paste the schema into SQL, so it is checked first; only the transaction
        // schema needs its deleted working rows hidden.
        GetLADM.checkSchema(schema);
        return GetLADM.TRANSACTION.equals(schema) ? " and editstatus<>'d'" : "";
    }
}
