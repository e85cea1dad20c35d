/*
 * Reads kebele records from nrlais_sys.t_kebeles and maps each row to a KebeleInfo holding its id
 * and a MultiLangString of its four names. getAllKebeles lists every kebele of the woreda that
 * getWoredaID returns for the connection, sorted by kebele id, while get fetches a single kebele
 * by id.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.KebeleInfo;
import com.elrelio.nrlais.model.MultiLangString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class KebeleRepo extends RepoBase {
	public KebeleRepo(UserSession session) {
		super(session);
	}

	/**
	 * A woreda with no kebele rows yields an empty list rather than null.
	 */
	public List<KebeleInfo> getAllKebeles(Connection con) throws Exception {
		String woredaID = getWoredaID(con);
		List<KebeleInfo> ret = new ArrayList<KebeleInfo>();
		PreparedStatement p = con.prepareStatement(
				"Select nrlais_kebeleid,kebelenameeng,kebelenameamharic,kebelenametigrinya,kebelenameoromifya from nrlais_sys.t_kebeles where nrlais_woredaid=? order by nrlais_kebeleid");
		p.setString(1, woredaID);
		try (p; ResultSet rs = p.executeQuery()) {
			while (rs.next()) {
				KebeleInfo k = new KebeleInfo();
				k.kebeleID = rs.getString("nrlais_kebeleid");
				// Columns are read by name, so their order in the select list need not match the
				// constructor's argument order of English, Amharic, Oromifya, then Tigrinya.
				k.name = new MultiLangString(rs.getString("kebelenameeng"), rs.getString("kebelenameamharic"),
						rs.getString("kebelenameoromifya"), rs.getString("kebelenametigrinya"));
				ret.add(k);
			}
		}
		return ret;
	}

	/**
	 * Returns null when no row matches kebeleid; a duplicate id would return only the first row.
	 */
	public KebeleInfo get(Connection con, String kebeleid) throws SQLException {
		PreparedStatement p = con.prepareStatement(
				"Select nrlais_kebeleid,kebelenameeng,kebelenameamharic,kebelenametigrinya,kebelenameoromifya from nrlais_sys.t_kebeles where nrlais_kebeleid=?");
		p.setString(1, kebeleid);
		try (p; ResultSet rs = p.executeQuery()) {
			if (rs.next()) {
				KebeleInfo k = new KebeleInfo();
				k.kebeleID = rs.getString("nrlais_kebeleid");
				k.name = new MultiLangString(rs.getString("kebelenameeng"), rs.getString("kebelenameamharic"),
						rs.getString("kebelenameoromifya"), rs.getString("kebelenametigrinya"));
				return k;
			}
		}
		return null;
	}
}
