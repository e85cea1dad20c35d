/*
 * Builds one filtered, paged query over nrlais_inventory.t_transaction and loads each matching
 * transaction through GetTransaction. Each criterion that is set appends an AND clause and pushes
 * its value to params in the same order as its placeholder; page size and offset go last to match
 * limit and offset. Unset criteria (zero, null, empty, or filterDateFrom false) add nothing.
 * Holding, parcel and name criteria use correlated EXISTS subqueries built from recordsOf.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SearchApplicationPars;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds transactions by the criteria that are set, newest first. Holding and parcel sequence
 * numbers and party names match the records the transaction holds, made or archived.
 */
public class SearchApplication extends RepoBase {
    public SearchApplication(UserSession session) {
        super(session);
    }

    /**
     * The rows of a record table that the transaction t holds, made or archived.
     */
    static String recordsOf(String table) {
        // The derived table is aliased x and refers to t.uid, so it only fits a query whose
        // transaction table is aliased t; seqnr_or_names is a placeholder word each caller
        // replaces with the real column.
        return "(Select seqnr_or_names from nrlais_transaction." + table + " where currenttxuid=t.uid"
                + " union all Select seqnr_or_names from nrlais_inventory." + table + " where currenttxuid=t.uid or sourcetxuid=t.uid"
                + " union all Select seqnr_or_names from nrlais_historic." + table + " where archivetx=t.uid or sourcetx=t.uid) x";
    }

    public List<LATransaction> searchTransaction(Connection con, SearchApplicationPars pars, boolean includeDetail, int pageOffset, int pageSize) throws IOException, SQLException {
        // Starting from true lets every filter append uniformly with " and ", and leaves all rows
        // when no filter is set.
        StringBuilder where = new StringBuilder("true");
        List<Object> params = new ArrayList<>();
        if (pars.applicationSeqNo > 0) {
            where.append(" and t.txseqnr=?");
            params.add(pars.applicationSeqNo);
        }
        if (pars.kebele != null && !pars.kebele.isEmpty()) {
            where.append(" and t.nrlais_kebeleid=?");
            params.add(pars.kebele);
        }
        if (pars.transactionType > 0) {
            where.append(" and t.transactiontype=?");
            params.add(pars.transactionType);
        }
        // transactionStatus must not be null, since isEmpty is called on it directly.
        if (!pars.transactionStatus.isEmpty()) {
            where.append(" and t.txstatus = any(?)");
            // The status list is sent as one int4 array and matched with = any(?), so any number
            // of statuses uses a single placeholder.
            params.add(con.createArrayOf("int4", pars.transactionStatus.toArray()));
        }
        if (pars.filterDateFrom) {
            where.append(" and t.txdate>=to_timestamp(?/1000.0)");
            params.add(pars.dateFrome);
        }
        if (pars.holdingSeqNo > 0) {
            where.append(" and exists (Select 1 from " + recordsOf("t_holdings").replace("seqnr_or_names", "seqnr") + " where x.seqnr=?)");
            params.add(pars.holdingSeqNo);
        }
        if (pars.parcelSeqNo > 0) {
            where.append(" and exists (Select 1 from " + recordsOf("t_parcels").replace("seqnr_or_names", "seqnr") + " where x.seqnr=?)");
            params.add(pars.parcelSeqNo);
        }
        String[] names = {pars.name1, pars.name2, pars.name3};
        // Name i maps to column name(i+1) and is a case-insensitive prefix match, e.g. name1 "abe"
        // becomes name1 ilike 'abe%'.
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null && !names[i].isEmpty()) {
                String col = "name" + (i + 1);
                where.append(" and exists (Select 1 from " + recordsOf("t_party").replace("seqnr_or_names", col) + " where x." + col + " ilike ?)");
                params.add(names[i] + "%");
            }
        }
        // These must be added after every filter value, because limit ? offset ? are the last
        // placeholders.
        params.add(pageSize);
        params.add(pageOffset);
        List<LATransaction> ret = new ArrayList<>();
        GetTransaction reader = new GetTransaction(session);
        // Only uids are fetched here; each is then loaded by GetTransaction.get, keeping the
        // newest-first order of the query.
        for (String uid : firstColumn(con, "Select t.uid from nrlais_inventory.t_transaction t where " + where
                + " order by t.txdate desc, t.txseqnr desc limit ? offset ?", params.toArray())) {
            ret.add(reader.get(con, uid, includeDetail));
        }
        return ret;
    }
}
