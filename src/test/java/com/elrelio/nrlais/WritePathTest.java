/*
 * Exercises the write path end to end against the running server and its database. Each test signs
 * in a fresh client with its own woreda, writes through the land record, register, state-change or
 * manual-operation endpoints, and then checks the nrlais_inventory, nrlais_transaction and
 * nrlais_historic rows with direct SQL. Registered transactions go through accept and approve, or
 * through cancel. The assertions check what reaches the inventory and that the server refuses the
 * transaction afterwards.
 */
package com.elrelio.nrlais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;

public class WritePathTest extends WebTestBase {
    /**
     * Builds a two-parcel holding. The first parcel carries the given adjudication ID and the
     * geometry square(0, 0); the second has no geometry, only areaGeom 300. Neither party has a
     * partyUID.
     */
    static String holdingJson(Client c, String adjID) {
        return "{\"nrlais_kebeleid\":\"" + c.kebele + "\",\"parcels\":[{\"landUse\":1,\"adjudicationID\":\"" + adjID + "\",\"geometry\":\""
                + square(0, 0) + "\",\"rights\":[{\"party\":{\"name1\":\"Abebe\",\"sex\":1}}]},{\"landUse\":2,\"areaGeom\":300,"
                + "\"rights\":[{\"party\":{\"name1\":\"Almaz\",\"sex\":2}}]}]}";
    }

    @Test
    public void landRecordLandsOnceInTheInventory() throws Exception {
        Client c = login();
        String adj = uid();
        String tx = c.res(c.post("/api/land_record", holdingJson(c, adj)));
        String holding = query("Select uid from nrlais_inventory.t_holdings where sourcetxuid=?::uuid", tx);
        // A direct land record already stands at status 3, the status that approval reaches in the
        // flow check below.
        assertEquals("3", query("Select txstatus from nrlais_inventory.t_transaction where uid=?::uuid", tx));
        // The pattern is the prefix, then two-digit zone and woreda, a three-digit kebele and a
        // running number.
        assertTrue(query("Select uhid from nrlais_inventory.t_holdings where uid=?::uuid", holding).matches("አማ/\\d\\d/\\d\\d/\\d{3}/\\d+"));
        // Upids containing "new" are provisional, so both parcels must have final codes.
        assertEquals("2", query("Select count(*) from nrlais_inventory.t_parcels where holdinguid=?::uuid and upid not like '%new%'", holding));
        // 100 × 100 square gives 10000.
        assertEquals("10000", query("Select areageom from nrlais_inventory.t_parcels where adjudicationid=?", adj));
        // Sending the same adjudication ID again gives no error and no transaction uid, so the
        // holding is not recorded twice.
        assertNull(c.res(c.post("/api/land_record", holdingJson(c, adj))));
        // A body without nrlais_kebeleid fails.
        assertTrue(c.post("/api/land_record", "{\"parcels\":[{\"adjudicationID\":\"" + uid() + "\"}]}").get("error").getAsString().startsWith("Error"));
    }

    /**
     * Codes are provisional while staged and final once approved, under both code services.
     */
    @Test
    public void registerAcceptApproveGivesFinalCodes() throws Exception {
        // Runs once under the region-03 woreda ids and once under the "AM/…" ids.
        for (boolean amhara : new boolean[]{false, true}) {
            Client c = login(amhara);
            String tx = c.res(register(c, 100, "{\"holding\":" + holdingJson(c, uid()) + "}"));
            String uhid = query("Select uhid from nrlais_transaction.t_holdings where currenttxuid=?::uuid", tx);
            // Kebele "031204567" gives "አማ/12/04/567": the region digits are dropped, then zone,
            // woreda and kebele follow.
            String prefix = amhara ? c.kebele : "አማ/" + c.kebele.substring(2, 4) + "/" + c.kebele.substring(4, 6) + "/" + c.kebele.substring(6);
            assertEquals(prefix + "/new1", uhid);
            // Under "AM/…" ids the parcel code extends the holding code; otherwise it extends the
            // prefix. max(upid) picks the second parcel.
            assertEquals(amhara ? uhid + "/new2" : prefix + "/new2",
                    query("Select max(upid) from nrlais_transaction.t_parcels where currenttxuid=?::uuid", tx));
            assertNull(state(c, tx, "accept"));
            assertNull(state(c, tx, "approve"));
            String holding = query("Select uid from nrlais_inventory.t_holdings where sourcetxuid=?::uuid", tx);
            uhid = query("Select uhid from nrlais_inventory.t_holdings where uid=?::uuid", holding);
            assertEquals(prefix + "/1", uhid);
            assertEquals(amhara ? uhid + "/2" : prefix + "/2",
                    query("Select max(upid) from nrlais_inventory.t_parcels where holdinguid=?::uuid", holding));
            // The old statuses in flowseq order, followed by the last new status, show the steps
            // register, accept, approve.
            assertEquals("0,1,2,3", query("Select string_agg(oldstatus::text,',' order by flowseq)||','||max(newstatus) "
                    + "from nrlais_inventory.t_transaction_flow where txuid=?::uuid", tx));
            assertTrue(state(c, tx, "approve").contains("status 3"));
        }
    }

    @Test
    public void cancelUnlocksAndLeavesTheInventory() throws Exception {
        Client c = login();
        String holding = migrateHolding(c, uid(), uid(), 0, 0);
        // Registering type 17 locks the holding by setting its currenttxuid.
        String tx = c.res(register(c, 17, "{\"holdingUID\":\"" + holding + "\"}"));
        assertEquals(tx, query("Select currenttxuid from nrlais_inventory.t_holdings where uid=?::uuid", holding));
        assertTrue(register(c, 15, "{\"holdingUID\":\"" + holding + "\"}").get("error").getAsString().contains("locked"));
        // Only the migration and the type 17 transaction exist; the refused registration left no
        // row.
        assertEquals("2", query("Select count(*) from nrlais_inventory.t_transaction where nrlais_kebeleid=?", c.kebele));
        // Cancelling releases the party locks and deletes the staged rows, archives nothing and
        // sets status 4.
        assertNull(state(c, tx, "cancel"));
        assertNull(query("Select currenttxuid from nrlais_inventory.t_party where holdinguid=?::uuid", holding));
        assertEquals("0", query("Select count(*) from nrlais_transaction.t_holdings where currenttxuid=?::uuid", tx));
        assertEquals("0", query("Select count(*) from nrlais_historic.t_holdings where inventoryid=?::uuid", holding));
        assertEquals("4", query("Select txstatus from nrlais_inventory.t_transaction where uid=?::uuid", tx));
        assertNotNull(state(c, tx, "accept"));
    }

    @Test
    public void manualOperationsChangeARegisteredTransaction() throws Exception {
        Client c = login();
        String party = uid();
        String holding = migrateHolding(c, party, uid(), 0, 0);
        // Its square starts at x offset 200, clear of the first square's 0 to 100.
        String other = migrateHolding(c, uid(), uid(), 200, 0);
        String parcel = query("Select uid from nrlais_inventory.t_parcels where holdinguid=?::uuid", holding);
        String tx = c.res(register(c, 15, "{\"holdingUID\":\"" + holding + "\"}"));
        String op = "/api/manual_operation?txuid=" + tx + "&op=";
        assertEquals(other, c.res(c.post(op + "lock_holding", "{\"holdingUID\":\"" + other + "\"}")));
        String restriction = "{\"restriction\":{\"holdingUID\":\"" + holding + "\",\"parcelUID\":\"" + parcel + "\",\"partyUID\":\"" + party
                + "\",\"restrictionType\":4,\"endDate\":4102444800000";
        String ruid = c.res(c.post(op + "save_restriction", restriction + "}}"));
        assertNotNull(ruid);
        // Passing restrictionUID updates the same row. The later restrictionType key (11) is the
        // one that lands, as the check after approval shows.
        assertEquals(ruid, c.res(c.post(op + "save_restriction", restriction + ",\"restrictionUID\":\"" + ruid + "\",\"restrictionType\":11}}")));
        assertNull(c.res(c.post(op + "remove_holding", "{\"holdingUID\":\"" + other + "\"}")));
        assertTrue(c.post(op + "unknown", "{}").get("error").getAsString().contains("Unknown operation"));
        // Approval here succeeds without a prior accept.
        assertNull(state(c, tx, "approve"));
        assertEquals("11", query("Select restrictiontype from nrlais_inventory.t_restrictions where uid=?::uuid", ruid));
        // After approval, the removed holding has no parcels and its id is voided once. The edited
        // holding is archived once under this transaction.
        assertEquals("0", query("Select count(*) from nrlais_inventory.t_parcels where holdinguid=?::uuid", other));
        assertEquals("1", query("Select count(*) from nrlais_inventory.void_holding_id where txuid=?::uuid", tx));
        assertEquals("1", query("Select count(*) from nrlais_historic.t_holdings where inventoryid=?::uuid and archivetx=?::uuid", holding, tx));
        // An approved transaction refuses further manual operations.
        JsonObject after = c.post(op + "lock_holding", "{\"holdingUID\":\"" + holding + "\"}");
        assertTrue(after.get("error").getAsString().contains("status 3"));
    }
}
