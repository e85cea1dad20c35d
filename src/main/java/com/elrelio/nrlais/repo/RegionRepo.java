/*
 * Reads one region row from nrlais_sys.t_regions by its CSA region id and maps its four language
 * name columns into a MultiLangString.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.MultiLangString;
import com.elrelio.nrlais.model.RegionInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RegionRepo extends RepoBase {
    public RegionRepo(UserSession session) {
        super(session);
    }

    /**
     * Returns null when no region has this id.
     */
    public RegionInfo get(Connection con, String regionID) throws SQLException {
        PreparedStatement ps = con.prepareStatement("Select * from nrlais_sys.t_regions where csaregionid=?");
        ps.setString(1, regionID);
        // Closes both the result set and the statement, including on the return from inside the
        // if.
        try (ps; ResultSet rs = ps.executeQuery()) {
            // Only the first matching row is read; any further rows are ignored.
            if (rs.next()) {
                RegionInfo r = new RegionInfo();
                r.regionID = rs.getString("csaregionid");
                r.name = new MultiLangString(rs.getString("regionnameeng"), rs.getString("regionnameamharic"), rs.getString("regionnameoromifya"), rs.getString("regionnametigrinya"));
                return r;
            }
        }
        return null;
    }
}
