/*
 * Wraps the application's repository and query classes behind one session-bound entry point. Each
 * read method opens a connection from Startup.getNRLAISConnection in try-with-resources and builds
 * a fresh helper such as GetLADM, GetTransaction, GetCMSSTask or GetMap, bound to the session and,
 * where given, a schema name. It then returns that helper's result, and the connection is closed
 * on both normal return and exception. changeTransactionState instead uses the write connection
 * and runs a locked load-then-change sequence with explicit commit or rollback. Lookup reads may
 * skip the database for tables held in LookupRepo.staticLookups, and the UHID and adjudication-ID
 * lookups reuse searchHolding with a page size of one.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.CMSSTask;
import com.elrelio.nrlais.model.CMSSTaskGeom;
import com.elrelio.nrlais.model.IDName;
import com.elrelio.nrlais.model.IDNameText;
import com.elrelio.nrlais.model.KebeleInfo;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.RegionInfo;
import com.elrelio.nrlais.model.SearchApplicationPars;
import com.elrelio.nrlais.model.SearchHoldingPars;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.WoredaInfo;
import com.elrelio.nrlais.model.ZoneInfo;
import com.elrelio.nrlais.model.map.MapData;
import com.vividsolutions.jts.io.ParseException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no connection or cache of its own, so each call costs a fresh connection and fresh helper
 * objects, and the only state carried between calls is the session.
 */
public class MainFacade {
    /**
     * Passed to every helper this class builds; it also supplies the language in getAllLookupText
     * and the system level in getSystemLevel.
     */
    UserSession session;

    public MainFacade(UserSession session) {
        this.session = session;
    }

    /**
     * Uses the fixed content depth 63, the same value getParty, getParcel and getLADMByParcel pass
     * when the caller gives none.
     */
    public LADM getLADM(String schema, String holdinguid) throws SQLException, IOException {
        return getLADM(schema, holdinguid, 63);
    }

    /**
     * The connection is closed as soon as get returns, so the returned LADM cannot rely on it
     * afterwards.
     */
    public LADM getLADM(String schema, String holdinguid, int contentDepth) throws SQLException, IOException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetLADM(session, schema).get(con, holdinguid, contentDepth);
        }
    }

    /**
     * No schema is passed; GetLADM is built with null, and the delegation is the same as in
     * getByTx further down.
     */
    public LADM getLADMByTx(String txuid, String holdinguid) throws SQLException, IOException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetLADM(session, null).getByTx(con, txuid, holdinguid);
        }
    }

    /**
     * Always loads the party with content depth 63; callers cannot choose a shallower load here.
     */
    public LADM.Party getParty(String schema, String partyUID) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetLADM(session, schema).getParty(con, partyUID, 63);
        }
    }

    /**
     * Declared to throw Exception, so callers must handle broader failures than the SQLException
     * of the single-kebele lookup.
     */
    public List<KebeleInfo> getAllKebeles() throws Exception {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new KebeleRepo(session).getAllKebeles(con);
        }
    }

    public KebeleInfo getKebele(String kebeleID) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new KebeleRepo(session).get(con, kebeleID);
        }
    }

    public List<WoredaInfo> getAllWoredas() throws Exception {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new WoredaRepo(session).getAllWoredas(con);
        }
    }

    public WoredaInfo getWoreda(String woredaID) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new WoredaRepo(session).get(con, woredaID);
        }
    }

    public ZoneInfo getZone(String zoneID) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new ZoneRepo(session).get(con, zoneID);
        }
    }

    public RegionInfo getRegion(String regionID) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new RegionRepo(session).get(con, regionID);
        }
    }

    public LATransaction getTransaction(String txuid, boolean includeDetail) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetTransaction(session).get(con, txuid, includeDetail);
        }
    }

    /**
     * The offset and page size are handed to SearchApplication unchanged; this class applies no
     * bounds of its own.
     */
    public List<LATransaction> searchTransaction(SearchApplicationPars pars, boolean includeDetail, int pageOffset, int pageSize) throws IOException, SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new SearchApplication(session).searchTransaction(con, pars, includeDetail, pageOffset, pageSize);
        }
    }

    public List<LADM> searchHolding(SearchHoldingPars pars, int pageOffset, int pageSize) throws IOException, SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new SearchHolding(session).searchHolding(con, pars, pageOffset, pageSize);
        }
    }

    /**
     * Same call as getTaskforTransaction with includeDetail fixed to true.
     */
    public List<CMSSTask> getTaskByTranID(String tranUID) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetCMSSTask(session).getTaskforTransaction(con, tranUID, true);
        }
    }

    /**
     * Takes no transaction or task filter; which tasks count as pending is decided by GetCMSSTask.
     */
    public List<CMSSTask> getPendingTasks(boolean includeDetail) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetCMSSTask(session).getPendingTasks(con, includeDetail);
        }
    }

    /**
     * Defaults the content depth to 63 and goes through the overload below, so both share one
     * connection-handling path.
     */
    public LADM.Parcel getParcel(String schema, String parcelUID) throws SQLException {
        return getParcel(schema, parcelUID, 63);
    }

    public LADM.Parcel getParcel(String schema, String parcelUID, int contentDepth) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetLADM(session, schema).getParcel(con, parcelUID, contentDepth);
        }
    }

    public CMSSTask getTask(String taskID, boolean includeDetail) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetCMSSTask(session).getTask(con, taskID, includeDetail);
        }
    }

    public List<CMSSTask> getTaskforTransaction(String txuid, boolean includeDetail) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetCMSSTask(session).getTaskforTransaction(con, txuid, includeDetail);
        }
    }

    public List<CMSSTaskGeom> getTaskGeometries(String taskuid) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetCMSSTask(session).getTaskGeometries(con, taskuid);
        }
    }

    /**
     * Tables registered in staticLookups are answered by getAll(null), without opening a
     * connection; any other table name gets a new LookupRepo and a pooled connection.
     */
    public List<IDName> getAllLookup(String tableName) throws SQLException {
        if(LookupRepo.staticLookups.containsKey(tableName)) {
            return LookupRepo.staticLookups.get(tableName).getAll(null);
        }
        try (Connection con = Startup.getNRLAISConnection()) {
            return new LookupRepo(tableName).getAll(con);
        }
    }

    /**
     * Converts each entry to its text form in the session's language, keeping the order of
     * getAllLookup; an empty lookup yields an empty list.
     */
    public List<IDNameText> getAllLookupText(String tableName) throws SQLException {
        List<IDNameText> ret = new ArrayList<>();
        for (IDName n : getAllLookup(tableName)) {
            ret.add(n.idNameText(session.lang()));
        }
        return ret;
    }

    /**
     * Follows the same static-first rule as getAllLookup, passing a null connection to the static
     * entry's get.
     */
    public IDName getLookup(String tableName, int id) throws SQLException {
        if(LookupRepo.staticLookups.containsKey(tableName)) {
            return LookupRepo.staticLookups.get(tableName).get(null, id);
        }
        try (Connection con = Startup.getNRLAISConnection()) {
            return new LookupRepo(tableName).get(con, id);
        }
    }

    /**
     * includeImage is forwarded so the caller decides whether the image content is loaded with the
     * document.
     */
    public SourceDocument getDocument(String doc_uid, boolean includeImage) throws SQLException, IOException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetTransaction(session).getDocument(con, doc_uid, includeImage);
        }
    }

    /**
     * Unlike the read methods, the write connection is neither opened in try-with-resources nor
     * closed here.
     */
    public void changeTransactionState(String txuid, String cmd, String note) throws SQLException, Exception {
        Connection con = Startup.getWriteConnection();
        TransactionRepo repo = new TransactionRepo(session);

        // Locking on the connection object means only one thread at a time runs this
        // load-and-change sequence on it.
        synchronized(con) {
            // loadTransaction runs with auto-commit on, so its statements stand apart from the
            // state change that follows.
            con.setAutoCommit(true);
            repo.loadTransaction(con, txuid);
            // From here the statements of changeState form one unit that is committed or rolled
            // back together.
            con.setAutoCommit(false);

            try {
                new TransactionRepo(session).changeState(con, txuid, cmd, note);
                con.commit();
            } catch (Exception ex) {
                // Undoes any partial change made by changeState, then rethrows the same exception
                // to the caller.
                con.rollback();
                throw ex;
            }
        }
    }

    /**
     * The method name is kept as written; it delegates to GetCMSSTask.isTransactionDone for the
     * given transaction.
     */
    public boolean isTransctionCMSSTaskDone(String transactionUID) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetCMSSTask(session).isTransactionDone(con, transactionUID);
        }
    }

    /**
     * The history lookups here and below pass no schema to GetLADM, so the txuid and holding or
     * parcel UID are the only inputs.
     */
    public LADM getFromHistoryByArchiveTx(String txuid, String holdingUID) throws SQLException, IOException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetLADM(session, null).getFromHistoryByArchiveTx(con, txuid, holdingUID);
        }
    }

    public LADM getFromHistoryByParcelArchiveTx(String txuid, String parcelUID) throws SQLException, IOException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetLADM(session, null).getFromHistoryByParcelArchiveTx(con, txuid, parcelUID);
        }
    }
    
    public LADM getFromHistoryBySourceTx(String txuid, String holdingUID) throws SQLException, IOException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetLADM(session, null).getFromHistoryBySourceTx(con, txuid, holdingUID);
        }
    }

    /**
     * Performs the same delegation as getLADMByTx; either entry point gives the same result.
     */
    public LADM getByTx(String txuid, String holdingUID) throws SQLException, IOException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetLADM(session, null).getByTx(con, txuid, holdingUID);
        }
    }

    public LADM.Parcel getHistoryParcelBySourceTx(String txuid, String parcelUID) throws SQLException, IOException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetLADM(session, null).getHistoryParcelBySourceTx(con, txuid, parcelUID);
        }
    }

    /**
     * Declared to throw Exception; the default map setting is read through a connection that
     * closes when the call returns.
     */
    public GetMap.MapSetting getInitialMapSetting() throws Exception {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetMap(session).getDefaultSetting(con);
        }
    }

    /**
     * The schema is forwarded to GetMap, which builds the MapData for the holding's parcels.
     */
    public MapData getHoldingParcels(String schema, String holdingUID) throws IOException, SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetMap(session).getHoldingParcels(con, schema, holdingUID);
        }
    }

    /**
     * ParseException is the JTS geometry-parsing exception, passed through from GetMap.
     */
    public MapData getSingleParcel(String schema, String parcelUID) throws IOException, SQLException, ParseException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetMap(session).getSingleParcel(con, schema, parcelUID);
        }
    }

    public MapData getSingleKebele(String schema, String kebeleCode) throws IOException, SQLException, ParseException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetMap(session).getKebeleGeo(con, schema, kebeleCode);
        }
    }

    /**
     * The method name is kept as written to match the GetMap method it calls.
     */
    public MapData getTranscationParcels(String tranUID) throws IOException, SQLException, ParseException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetMap(session).getTranscationParcels(con, tranUID);
        }
    }

    /**
     * Returns the transaction's flow entries exactly as GetTransaction provides them.
     */
    public List<LATransaction.TranactionFlow> getTransactionFlow(String txuid) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetTransaction(session).getTransactionFlow(con, txuid);
        }
    }

    /**
     * Input and output holdings come back as lists of strings, read through separate connections
     * by the two methods.
     */
    public List<String> getTransactionInputHoldings(String transactionUID) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetTransaction(session).getTransactionInputHoldings(con, transactionUID);
        }
    }

    public List<String> getTransactionOutputHoldings(String transactionUID) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetTransaction(session).getTransactionOutputHoldings(con, transactionUID);
        }
    }

    /**
     * Both the transaction UID and the holding UID are forwarded to
     * GetTransaction.getHoldingHistory.
     */
    public List<LATransaction> getHoldingHistory(String tranUID, String holdingUID) throws SQLException, IOException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetTransaction(session).getHoldingHistory(con, tranUID, holdingUID);
        }
    }

    /**
     * contentDepth is chosen by the caller here, unlike getLADMByParcel, which fixes it at 63.
     */
    public List<LADM.Parcel> getAdjacentParcels(String schema, String parcelUID, int contentDepth) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetLADM(session, schema).getAdjacentParcels(con, parcelUID, contentDepth);
        }
    }

    public LADM getLADMByParcel(String schema, String parcelUID) throws SQLException, IOException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetLADM(session, schema).getByParcel(con, parcelUID, 63);
        }
    }

    /**
     * The caller's schema is forwarded to GetLADM together with the transaction UID.
     */
    public List<LADM.Party> getPartiesByTran(String schema, String tranUID) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetLADM(session, schema).getPartiesByTran(con, tranUID);
        }
    }
    
    /**
     * No schema is passed, in line with the other source-transaction lookups.
     */
    public List<LADM.Parcel> getParcelsBySourceTran(String tranUID) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetLADM(session, null).getParcelsBySourceTran(con, tranUID);
        }
    }

    /**
     * Ignores any caller schema and always reads from the nrlais_transaction schema.
     */
    public List<LADM.Holding> getTransactionHoldings(String transactionUID, int contentDepth) throws SQLException, IOException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetLADM(session, "nrlais_transaction").getTransactionHoldings(con, transactionUID, contentDepth);
        }
    }

    /**
     * The schema and parcel UID are forwarded to GetLADM, which returns the holding ID as a
     * string.
     */
    public String getHoldingIDForParcel(String schema, String parcelUID) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetLADM(session, schema).getHoldingIDForParcel(con, parcelUID);
        }
    }

    /**
     * The level is read through the session's worlaisSession using a connection opened just for
     * this call.
     */
    public String getSystemLevel() throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return session.worlaisSession.getLevel(con);
        }
    }

    /**
     * A new LRManipulator and code service are built on every call, bound to this call's
     * connection.
     */
    public String getParcelNo(String upid) throws Exception {
        try (Connection con = Startup.getNRLAISConnection()) {
            LRManipulator lr = new LRManipulator(session);
            return lr.getCodeService(con).getParcelNo(upid);
        }
    }

    /**
     * Uses the same code-service path as getParcelNo to map a kebele ID to its woreda ID.
     */
    public String getWoredaIDFromKebeleID(String nrlais_kebeleid) throws SQLException, Exception {
        try (Connection con = Startup.getNRLAISConnection()) {
            LRManipulator lr = new LRManipulator(session);
            return lr.getCodeService(con).woredaIDOfKebeleID(nrlais_kebeleid);
        }
    }

    /**
     * Searches with only uhid set, offset 0 and page size 1. For example, no match returns null,
     * and if several match, only the first result's holding is returned.
     */
    public LADM.Holding getHoldingByUHID(String uhid) throws IOException, SQLException {
        SearchHoldingPars pars = new SearchHoldingPars();
        pars.uhid = uhid;
        List<LADM> r = searchHolding(pars, 0, 1);
        if(r.size() >0)
            return r.get(0).holding;
        return null;
    }

    /**
     * The UPID lookup goes through GetLADM with the caller's schema and content depth.
     */
    public LADM.Parcel getParcelByUPID(String schema, String parcelUPID, int contentDepth) throws SQLException {
        try (Connection con = Startup.getNRLAISConnection()) {
            return new GetLADM(session, schema).getParcelByUPID(con, parcelUPID, contentDepth);
        }
    }

    /**
     * Same single-result search pattern as getHoldingByUHID, filtering on adjudicationID instead:
     * an empty result gives null, otherwise the first result's holding.
     */
    public LADM.Holding getHoldingByAdjID(String adjudicationID) throws IOException, SQLException {
        SearchHoldingPars pars = new SearchHoldingPars();
        pars.adjudicationID = adjudicationID;
        List<LADM> r = searchHolding(pars, 0, 1);
        if(r.size() >0)
            return r.get(0).holding;
        return null;
    }
}
