/*
 * Reads woreda rows, with names in four languages, from nrlais_sys.t_woredas and turns each into a
 * WoredaInfo. Both methods use the caller's open connection and close only their own statement and
 * result set.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.MultiLangString;
import com.elrelio.nrlais.model.WoredaInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WoredaRepo extends RepoBase {

    public WoredaRepo(UserSession session) {
        super(session);
    }

    public List<WoredaInfo> getAllWoredas(Connection con) throws Exception {
        // Despite the method name, the query below is filtered to this id from the base class, so
        // only rows with that woreda id come back.
        String woredaID = getWoredaID(con);
        
        List<WoredaInfo> ret= new ArrayList<>();

        PreparedStatement ps = con.prepareStatement("Select nrlais_woredaid,woredanameeng,woredanameamharic,woredanametigrinya,woredanameoromifya from nrlais_sys.t_woredas where nrlais_woredaid=? order by nrlais_woredaid");
        ps.setString(1, woredaID);
        // The already-declared statement is listed as a resource, so it is closed together with
        // the result set even if the query throws.
        try (ps; ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                WoredaInfo w = new WoredaInfo();
                w.woredaID = rs.getString("nrlais_woredaid");
                // Columns are read by name because the select order differs from the
                // MultiLangString argument order, which is English, Amharic, Oromifya, Tigrinya.
                w.name = new MultiLangString(rs.getString("woredanameeng"), rs.getString("woredanameamharic"), rs.getString("woredanameoromifya"), rs.getString("woredanametigrinya"));
                ret.add(w);
            }
        }
        return ret;
    }
    
    public WoredaInfo get(Connection con, String woredaid) throws SQLException {
        
        PreparedStatement ps = con.prepareStatement("Select nrlais_woredaid,woredanameeng,woredanameamharic,woredanametigrinya,woredanameoromifya from nrlais_sys.t_woredas where nrlais_woredaid=?");
        ps.setString(1, woredaid);
        try (ps; ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                WoredaInfo w=new WoredaInfo();
                w.woredaID = rs.getString("nrlais_woredaid");
                w.name = new MultiLangString(rs.getString("woredanameeng"), rs.getString("woredanameamharic"), rs.getString("woredanameoromifya"), rs.getString("woredanametigrinya"));
                return w;
            }
        }
        // Null when no row has the given id.
        return null;
    }
    
}
