/*
 * Exercises the read methods of MainFacade and the parcel adjacency API against data seeded with
 * migrateHolding and direct SQL. It covers lookups by uid, upid, uhid and adjudication id, and the
 * history views before and after a transaction is approved. It also covers admin units and lookups
 * in several languages, paged holding and transaction searches, flow times in Ethiopian dates,
 * documents with and without file bytes, and map extents. facade(c, lang) gives a facade bound to
 * the client's session and a language, and is reused across calls within each test.
 */
package com.elrelio.nrlais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SearchApplicationPars;
import com.elrelio.nrlais.model.SearchHoldingPars;
import com.elrelio.nrlais.model.map.MapData;
import com.elrelio.nrlais.repo.MainFacade;
import com.google.gson.JsonArray;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ReadTest extends WebTestBase {
    @Test
    public void adjacentParcelsAreThoseThatTouch() throws Exception {
        Client c = login();
        String holding = migrateHolding(c, uid(), uid(), 0, 0, 100, 0, 500, 500);
        // The land use 1 parcel of the holding is expected to touch exactly one other parcel, of
        // land use 2.
        String parcel = query("Select uid from nrlais_inventory.t_parcels where holdinguid=?::uuid and landuse=1", holding);
        JsonArray adj = c.get("/api/get_adj_parcel?schema=nrlais_inventory&parcel_uid=" + parcel).getAsJsonArray("res");
        assertEquals(1, adj.size());
        assertEquals(2, adj.get(0).getAsJsonObject().get("landUse").getAsInt());
        // An unknown parcel uid gives an empty array, not an error.
        assertEquals(0, c.get("/api/get_adj_parcel?schema=nrlais_inventory&parcel_uid=" + uid()).getAsJsonArray("res").size());
        // The schema parameter is checked by name, and anything unknown is rejected with the name
        // echoed.
        assertEquals("Unknown schema:x", c.get("/api/get_adj_parcel?schema=x&parcel_uid=" + parcel).get("error").getAsString());
    }

    @Test
    public void recordsByUidUpidAndAsTransactionsSawThem() throws Exception {
        Client c = login();
        String party = uid();
        String holding = migrateHolding(c, party, uid(), 0, 0, 100, 0);
        MainFacade f = facade(c, "en-us");
        LADM ladm = f.getLADM("nrlais_inventory", holding);
        // The migrated holding has two parcels and two holders, and the second parcel's first
        // right belongs to Abebe Kebede.
        assertEquals(2, ladm.holding.parcels.size());
        assertEquals(2, ladm.holding.getHolders().size());
        assertEquals("Abebe Kebede", ladm.holding.parcels.get(1).rights.get(0).party.getFullName());
        LADM.Parcel parcel = ladm.holding.parcels.get(0);
        assertEquals(parcel.parcelUID, f.getParcelByUPID("nrlais_inventory", parcel.upid, 63).parcelUID);
        assertEquals(holding, f.getHoldingIDForParcel("nrlais_inventory", parcel.parcelUID));
        assertEquals(holding, f.getLADMByParcel("nrlais_inventory", parcel.parcelUID).holding.holdingUID);
        assertEquals(holding, f.getHoldingByUHID(ladm.holding.uhid).holdingUID);
        assertEquals(holding, f.getHoldingByAdjID(parcel.adjudicationID).holdingUID);
        assertEquals("Abebe", f.getParty("nrlais_inventory", party).name1);
        // An unknown parcel uid yields null rather than an exception.
        assertNull(f.getParcel("nrlais_inventory", uid()));
        // sourcetxuid is the migration transaction that created the holding, used below to query
        // its history.
        String migration = ladm.holding.sourcetxuid;
        // c.res extracts the uid of the newly registered transaction, which names the holding as
        // its input.
        String tx = c.res(register(c, 17, "{\"holdingUID\":\"" + holding + "\"}"));
        assertEquals(Arrays.asList(holding), f.getTransactionInputHoldings(tx));
        assertEquals(2, f.getTransactionHoldings(tx, 63).get(0).parcels.size());
        assertEquals(holding, f.getLADMByTx(tx, holding).holding.holdingUID);
        assertEquals(2, f.getPartiesByTran("nrlais_transaction", tx).size());
        // The test expects a null result from the approve step before it checks outputs and
        // history.
        assertNull(state(c, tx, "approve"));
        assertEquals(Arrays.asList(holding), f.getTransactionOutputHoldings(tx));
        // The archived copy taken by tx still points at the migration as its source transaction.
        assertEquals(migration, f.getFromHistoryByArchiveTx(tx, holding).holding.sourcetxuid);
        assertEquals(2, f.getFromHistoryByParcelArchiveTx(tx, parcel.parcelUID).holding.parcels.size());
        assertEquals(2, f.getFromHistoryBySourceTx(migration, holding).holding.parcels.size());
        assertEquals(2, f.getLADMByTx(migration, holding).holding.parcels.size());
        assertEquals(parcel.upid, f.getHistoryParcelBySourceTx(migration, parcel.parcelUID).upid);
        assertEquals(2, f.getParcelsBySourceTran(migration).size());
        // History is expected newest first: the approved transaction, then the migration, and
        // nothing else.
        List<LATransaction> history = f.getHoldingHistory(null, holding);
        assertEquals(tx, history.get(0).transactionUID);
        assertEquals(migration, history.get(1).transactionUID);
        assertEquals(2, history.size());
    }

    @Test
    public void adminUnitsAndLookupsInTheSessionLanguage() throws Exception {
        Client c = login();
        // The zone id is the first four characters of the woreda id, and the region gets a fresh
        // uid so reruns do not collide.
        String zone = c.woreda.substring(0, 4);
        String region = uid();
        sql("insert into nrlais_sys.t_regions values (?,'Amhara','አማራ','ኣምሓራ','Amaara')", region);
        // The zone may already exist from an earlier run, so a conflict is ignored.
        sql("insert into nrlais_sys.t_zones values (?,?,'Zone','ዞን',null,null) on conflict do nothing", zone, region);
        sql("insert into nrlais_sys.t_woredas values (?,?,'Woreda','ወረዳ',null,null)", c.woreda, zone);
        for (String k : new String[]{"001", "002"}) {
            sql("insert into nrlais_sys.t_kebeles values (?,?,?,?,null,null)", c.woreda + k, c.woreda, "Kebele " + k, "ቀበሌ " + k);
        }
        MainFacade am = facade(c, "am-et");
        // Only the two kebeles of this woreda are expected.
        assertEquals(2, am.getAllKebeles().size());
        assertEquals("ቀበሌ 002", am.getKebele(c.woreda + "002").name.text("am-et"));
        // The om-et column is null, so the name falls back to the English text.
        assertEquals("Kebele 002", am.getKebele(c.woreda + "002").name.text("om-et"));
        assertEquals(c.woreda, am.getAllWoredas().get(0).woredaID);
        assertEquals("ወረዳ", am.getWoreda(c.woreda).name.text("am-et"));
        assertEquals("Zone", am.getZone(zone).name.text("en-us"));
        // The region's fifth value is its om-et name.
        assertEquals("Amaara", am.getRegion(region).name.text("om-et"));
        assertNull(am.getKebele("none"));
        // The second static.sex entry is expected in Amharic.
        assertEquals("ሴት", am.getAllLookupText("static.sex").get(1).text);
        assertEquals(13, am.getAllLookupText("nrlais_sys.t_cl_landusetype").size());
        // Land use 5 is expected to answer in English even when Amharic is asked for.
        assertEquals("Grazing Land", am.getLookup("nrlais_sys.t_cl_landusetype", 5).name.text("am-et"));
        // An unknown code in a static list gives null.
        assertNull(am.getLookup("static.servitude", 1));
    }

    @Test
    public void searchesFindHoldingsAndTransactions() throws Exception {
        Client c = login();
        // Two holdings, placed apart, give two matches for the partial name below.
        migrateHolding(c, uid(), uid(), 0, 0);
        migrateHolding(c, uid(), uid(), 200, 0);
        MainFacade f = facade(c, "en-us");
        SearchHoldingPars h = new SearchHoldingPars();
        h.kebele = c.kebele;
        h.name1 = "alm";
        // "alm" matches both holdings, and a start offset of 1 leaves one.
        assertEquals(2, f.searchHolding(h, 0, 10).size());
        assertEquals(1, f.searchHolding(h, 1, 10).size());
        h.holdingSeqNo = 2;
        // The first result is expected to be holding number 2.
        assertEquals(2, f.searchHolding(h, 0, 10).get(0).holding.holdingSeqNo);
        h.name2 = "nobody";
        // Adding a name2 that matches nothing empties the result, so criteria combine rather than
        // widen.
        assertEquals(0, f.searchHolding(h, 0, 10).size());
        SearchApplicationPars t = new SearchApplicationPars();
        t.kebele = c.kebele;
        t.transactionType = 100;
        t.transactionStatus.add(3);
        t.name1 = "Abe";
        List<LATransaction> found = f.searchTransaction(t, true, 0, 10);
        assertEquals(2, found.size());
        // Results are ordered by sequence number, highest first.
        assertTrue(found.get(0).seqNo > found.get(1).seqNo);
        // Switching the wanted status to 1 matches none of the transactions.
        t.transactionStatus.set(0, 1);
        assertEquals(0, f.searchTransaction(t, false, 0, 10).size());
    }

    @Test
    public void flowIsShownInEthiopianDates() throws Exception {
        Client c = login();
        String tx = uid();
        sql("insert into nrlais_inventory.t_transaction(uid,transactiontype,txstatus,txdate) values (?::uuid,4,1,now())", tx);
        // The Gregorian date of 1 Meskerem 2016 EC; syscreatedate is stored as epoch milliseconds.
        long newYear2016 = Timestamp.valueOf("2023-09-12 12:00:00").getTime();
        sql("insert into nrlais_inventory.t_transaction_flow(uid,txuid,flowseq,oldstatus,newstatus,syscreatedate) values (?::uuid,?::uuid,1,0,1,?)",
                uid(), tx, newYear2016);
        sql("insert into nrlais_inventory.t_transaction_flow(uid,txuid,flowseq,oldstatus,newstatus,syscreatedate) values (?::uuid,?::uuid,2,1,2,?)",
                uid(), tx, Timestamp.valueOf("2024-03-10 12:00:00").getTime());
        // The flow is expected latest first, so index 0 is the 2024-03-10 change, which is
        // 01/07/2016 in the Ethiopian calendar.
        List<LATransaction.TranactionFlow> flow = facade(c, "en-us").getTransactionFlow(tx);
        assertEquals("01/07/2016 (EC)", flow.get(0).timeStr);
        assertEquals("01/01/2016 (EC)", flow.get(1).timeStr);
    }

    @Test
    public void documentComesWithItsFile() throws Exception {
        Client c = login();
        String doc = uid();
        sql("insert into nrlais_inventory.t_adminsource(uid,adminsourcetype,adminsourceref,mimetype) values (?::uuid,16,'Cert 7','text/plain')", doc);
        // The file is named by the document uid inside docFolder, with data/docFolder as the
        // fallback path.
        File f = new File(Startup.getAppConfig("docFolder", "data/docFolder"), doc);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "scan".getBytes());
        MainFacade facade = facade(c, "en-us");
        // true loads the file bytes, false leaves fileImage null, and an unknown uid gives no
        // document at all.
        assertEquals("scan", new String(facade.getDocument(doc, true).fileImage));
        assertNull(facade.getDocument(doc, false).fileImage);
        assertNull(facade.getDocument(uid(), true));
    }

    @Test
    public void mapDataWithItsExtent() throws Exception {
        Client c = login();
        String holding = migrateHolding(c, uid(), uid(), 0, 0, 100, 0);
        // The kebele boundary is a 500 m buffer around the origin x in SRID 20137, built with one
        // segment per quarter circle.
        sql("insert into nrlais_sys.t_kebeles(nrlais_kebeleid,nrlais_woredaid,geometry) values (?,?,ST_Multi(ST_Buffer(ST_SetSRID(ST_MakePoint(?,0),20137),500,1)))",
                c.kebele, c.woreda, (double) c.ox);
        MainFacade f = facade(c, "en-us");
        MapData m = f.getHoldingParcels("nrlais_inventory", holding);
        assertEquals(2, m.gj.features.size());
        // The extent width of the two-parcel holding is expected to be 200.
        assertEquals(200.0, m.width, 0.001);
        String parcel = query("Select uid from nrlais_inventory.t_parcels where holdinguid=?::uuid and landuse=2", holding);
        // The land use 2 parcel's x is expected 100 east of the origin.
        assertEquals(c.ox + 100.0, f.getSingleParcel("nrlais_inventory", parcel).x, 0.001);
        assertEquals(3, f.getSingleKebele("nrlais_inventory", c.kebele).gj.features.size());
        assertEquals(2, f.getTranscationParcels(query("Select sourcetxuid from nrlais_inventory.t_holdings where uid=?::uuid", holding)).gj.features.size());
        // The initial map width equals the kebele buffer's 1000 m span.
        assertEquals(1000.0, f.getInitialMapSetting().width, 0.001);
    }
}
