/*
 * Base for repositories: holds the caller's UserSession and offers helpers that bind positional
 * parameters, run updates and single-column queries, and read code-list tables with an id and four
 * language name columns into IDName subclasses. Every helper takes a connection from the caller
 * and none commits it, so transaction control stays outside. prepare backs execute and
 * firstColumn, and queryString builds on firstColumn.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.IDName;
import com.elrelio.nrlais.model.MultiLangString;
import com.elrelio.nrlais.model.NRLAISEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RepoBase {
    protected UserSession session;

    public RepoBase(UserSession session) {
        this.session = session;
    }

    /**
     * The woreda the session signed in to.
     */
    protected String getWoredaID(Connection con) {
        return session.worlaisSession.getWoredaID(con);
    }

    /**
     * The result set must contain all eight location and audit columns; the two dates are read
     * with getLong, so a SQL NULL date becomes 0.
     */
    protected void populateNRLAISEntityFields(ResultSet rs, NRLAISEntity e) throws SQLException {
        e.csaregionid = rs.getString("csaregionid");
        e.nrlais_zoneid = rs.getString("nrlais_zoneid");
        e.nrlais_woredaid = rs.getString("nrlais_woredaid");
        e.nrlais_kebeleid = rs.getString("nrlais_kebeleid");
        e.syscreateby = rs.getString("syscreateby");
        e.syscreatedate = rs.getLong("syscreatedate");
        e.syslastmodby = rs.getString("syslastmodby");
        e.syslastmoddate = rs.getLong("syslastmoddate");
    }

    /**
     * Binds params in order to placeholders 1..n with setObject, letting the driver pick the SQL
     * type from each Java value; for example prepare(con, "... where a=? and b=?", 5, "x") sets 1
     * to 5 and 2 to "x". The caller must close the returned statement.
     */
    static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /**
     * Runs an update with the parameters; returns the number of rows changed.
     */
    static int execute(Connection con, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(con, sql, params)) {
            return ps.executeUpdate();
        }
    }

    /**
     * The first column of every row of the query, as strings.
     */
    static List<String> firstColumn(Connection con, String sql, Object... params) throws SQLException {
        List<String> ret = new ArrayList<>();
        // Both the statement and the result set close when the loop ends or throws.
        try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ret.add(rs.getString(1));
            }
        }
        return ret;
    }

    /**
     * The first column of the first row of the query, or null.
     */
    static String queryString(Connection con, String sql, Object... params) throws SQLException {
        List<String> ret = firstColumn(con, sql, params);
        // The whole query runs and only the first value is kept, so the SQL should order or limit
        // itself when several rows match; a NULL first cell also yields null, the same as no rows.
        return ret.isEmpty() ? null : ret.get(0);
    }

    <T extends IDName> T readIDName(ResultSet rs, Class<T> cls) throws SQLException {
        try {
            // cls needs an accessible no-argument constructor; reflection failures are rethrown as
            // IllegalArgumentException.
            T ret = cls.getDeclaredConstructor().newInstance();
            // The result set must expose columns named id, en, am, om and ti.
            ret.id = rs.getInt("id");
            ret.name = new MultiLangString(rs.getString("en"), rs.getString("am"), rs.getString("om"), rs.getString("ti"));
            return ret;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Every entry of a nrlais_sys code list (id and a name per language), ordered by id.
     */
    protected <T extends IDName> List<T> loadIDDescriptionRecord(Connection con, String table, Class<T> cls) throws SQLException {
        List<T> ret = new ArrayList<>();
        // table goes into the SQL text as is, because a table name cannot be bound as a parameter.
        PreparedStatement ps = con.prepareStatement("Select * from " + table + " order by id");
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ret.add(readIDName(rs, cls));
            }
        }
        return ret;
    }

    /**
     * The entry of the code list with this id, or null.
     */
    protected <T extends IDName> T getIDName(Connection con, String table, Class<T> cls, int id) throws SQLException {
        PreparedStatement ps = con.prepareStatement("Select * from " + table + " where id=?");
        ps.setInt(1, id);
        try (ResultSet rs = ps.executeQuery()) {
            // Only the first row with this id is read.
            return rs.next() ? readIDName(rs, cls) : null;
        }
    }
}
