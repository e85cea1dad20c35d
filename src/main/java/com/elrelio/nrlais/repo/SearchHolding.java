/*
 * Builds one holding query from whichever search criteria are filled, pages the matching holding
 * uids in uhid order, and loads each one as a full LADM object from the inventory. Each filled
 * criterion appends an " and" clause to the where clause and adds its value to params in the same
 * order as its placeholder. Because of that order, limit and offset are added last.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.SearchHoldingPars;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds holdings of the inventory by the criteria that are set: names of a party of the holding
 * (each a case-insensitive prefix), kebele, holding and parcel sequence numbers, uhid and a
 * parcel's adjudication id.
 */
public class SearchHolding extends RepoBase {
    public SearchHolding(UserSession session) {
        super(session);
    }

    /**
     * pageOffset is the number of rows skipped and pageSize the number returned. For example,
     * pageSize 20 with pageOffset 40 gives the third page of 20 holdings.
     */
    public List<LADM> searchHolding(Connection con, SearchHoldingPars pars, int pageOffset, int pageSize) throws SQLException, IOException {
        // Seeding with "true" lets every clause start with " and". With no criterion set, the
        // query matches every holding.
        StringBuilder where = new StringBuilder("true");
        List<Object> params = new ArrayList<>();
        String[] names = {pars.name1, pars.name2, pars.name3};
        // Only the index goes into the SQL text, so i=0 tests pt.name1 and i=2 tests pt.name3. The
        // name itself is always bound as a parameter.
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null && !names[i].isEmpty()) {
                where.append(" and exists (Select 1 from nrlais_inventory.t_party pt where pt.holdinguid=h.uid and pt.name" + (i + 1) + " ilike ?)");
                // The appended "%" turns ilike into a case-insensitive prefix match, so "ab"
                // matches "Abebe".
                params.add(names[i] + "%");
            }
        }
        if (pars.kebele != null && !pars.kebele.isEmpty()) {
            where.append(" and h.nrlais_kebeleid=?");
            params.add(pars.kebele);
        }
        // A sequence number of zero or below counts as not set, so neither seqnr can be searched
        // for as 0.
        if (pars.holdingSeqNo > 0) {
            where.append(" and h.seqnr=?");
            params.add(pars.holdingSeqNo);
        }
        if (pars.parcelSeqNo > 0) {
            where.append(" and exists (Select 1 from nrlais_inventory.t_parcels p where p.holdinguid=h.uid and p.seqnr=?)");
            params.add(pars.parcelSeqNo);
        }
        if (pars.uhid != null && !pars.uhid.isEmpty()) {
            where.append(" and h.uhid=?");
            params.add(pars.uhid);
        }
        if (pars.adjudicationID != null && !pars.adjudicationID.isEmpty()) {
            where.append(" and exists (Select 1 from nrlais_inventory.t_parcels p where p.holdinguid=h.uid and p.adjudicationid=?)");
            params.add(pars.adjudicationID);
        }
        // These must come after every criterion, since "limit ? offset ?" are the last
        // placeholders in the query.
        params.add(pageSize);
        params.add(pageOffset);
        List<LADM> ret = new ArrayList<>();
        GetLADM reader = new GetLADM(session, GetLADM.INVENTORY);
        for (String uid : firstColumn(con, "Select h.uid from nrlais_inventory.t_holdings h where " + where + " order by h.uhid limit ? offset ?", params.toArray())) {
            // Each uid on the page is loaded with its own reader.get call, so a page of n holdings
            // makes one search query plus n loads.
            ret.add(reader.get(con, uid, 63));
        }
        return ret;
    }
}
