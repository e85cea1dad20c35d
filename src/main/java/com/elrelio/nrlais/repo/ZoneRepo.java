/*
 * Reads one zone row from nrlais_sys.t_zones by its id into a ZoneInfo holding its id and its
 * names in four languages.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.MultiLangString;
import com.elrelio.nrlais.model.ZoneInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ZoneRepo extends RepoBase {
    public ZoneRepo(UserSession session) {
        super(session);
    }

    /**
     * Returns null when no zone has this id.
     */
    public ZoneInfo get(Connection con, String zoneID) throws SQLException {
        PreparedStatement ps = con.prepareStatement("Select * from nrlais_sys.t_zones where nrlais_zoneid=?");
        ps.setString(1, zoneID);
        // Both the statement and the result set are closed on every path. Only the first matching
        // row is read.
        try (ps; ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                ZoneInfo z = new ZoneInfo();
                z.zoneID = rs.getString("nrlais_zoneid");
                // The names are passed in the order English, Amharic, Oromifya, Tigrinya.
                z.name = new MultiLangString(rs.getString("zonenameeng"), rs.getString("zonenameamharic"), rs.getString("zonenameoromifya"), rs.getString("zonenametigrinya"));
                return z;
            }
        }
        return null;
    }
}
