/*
 * Runs CMSS task and thematic map flows end to end through the web API and the database. The
 * boundary correction test gets its task geometries before approval, the map tests check that
 * every parcel is classified, and a map is stopped while it runs. Each test logs in through
 * WebTestBase and checks API replies against rows read back by SQL.
 */
package com.elrelio.nrlais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrelio.nrlais.repo.MapGenerator;
import com.google.gson.JsonObject;

import org.junit.Test;

public class CMSSMapTest extends WebTestBase {
    @Test
    public void boundaryCorrectionTaskGetsItsGeometry() throws Exception {
        Client c = login();
        String h1 = migrateHolding(c, uid(), uid(), 0, 0);
        String h2 = migrateHolding(c, uid(), uid(), 100, 0);
        String p1 = query("Select uid from nrlais_inventory.t_parcels where holdinguid=?::uuid", h1);
        String p2 = query("Select uid from nrlais_inventory.t_parcels where holdinguid=?::uuid", h2);
        // Registers type 14 with p1 as the corrected parcel and p2 as its neighbour; res of the
        // reply is the transaction uid.
        String tx = c.res(register(c, 14, "{\"parcel\":{\"holdingUID\":\"" + h1 + "\",\"parcelUID\":\"" + p1 + "\"},"
                + "\"adjucentParcels\":[{\"holdingUID\":\"" + h2 + "\",\"parcelUID\":\"" + p2 + "\"}]}"));
        String task = query("Select uid from nrlais_transaction.cmss_task where transaction_uid=?::uuid", tx);
        assertEquals(c.kebele, c.res(c.get("/api/task_kebele?task_uid=" + task)));
        String unknown = uid();
        // An unknown task uid comes back as this error text with the uid appended.
        assertEquals("No transaction found for task:" + unknown, c.get("/api/task_kebele?task_uid=" + unknown).get("error").getAsString());
        JsonObject edit = c.get("/api/edit_task");
        // Without task_uid the parameter reads as null, as the error text shows.
        assertEquals("No edit task found for:null", edit.get("error").getAsString());
        edit = c.get("/api/edit_task?task_uid=" + task);
        assertEquals(2, edit.getAsJsonArray("parcels").size());
        assertEquals(1, edit.getAsJsonObject("task").get("status").getAsInt());
        // Approval is refused while the task has no geometry, with an error mentioning 'not done'.
        assertTrue(state(c, tx, "approve").contains("not done"));
        // The replace calls move the shared edge from ox+100 to ox+110. p1 becomes 110 wide and p2
        // runs from ox+110 to ox+200, 90 wide, which gives the 11000 and 9000 areas checked below
        // for a height of 100.
        int x = c.ox + 110;
        String assign = "{\"task_uid\":\"" + task + "\",\"assignments\":[{\"parcel_uid\":\"" + p1 + "\",\"geom\":\"" + square(c.ox, 0).replace(c.ox + 100 + " ", x + " ")
                + "\"},{\"parcel_uid\":\"" + p2 + "\",\"geom\":\"" + square(x, 0).replace(c.ox + 210 + " ", c.ox + 200 + " ") + "\"}]}";
        // Passes only when the reply's error field is JSON null.
        assertNull(c.post("/api/task_kebele", assign).get("error").isJsonNull() ? null : "failed");
        edit = c.get("/api/edit_task?task_uid=" + task);
        assertEquals(2, edit.getAsJsonObject("task").get("status").getAsInt());
        assertEquals(2, edit.getAsJsonArray("geoms").size());
        assertNull(state(c, tx, "approve"));
        assertEquals("11000", query("Select areageom from nrlais_inventory.t_parcels where uid=?::uuid", p1));
        assertEquals("9000", query("Select ST_Area(geometry) from nrlais_inventory.t_parcels where uid=?::uuid", p2));
        // A second post with no assignments is answered with an error starting 'Error'.
        assertTrue(c.post("/api/task_kebele", "{\"task_uid\":\"" + task + "\"}").get("error").getAsString().startsWith("Error"));
    }

    /**
     * Polls the map status every 100 ms, up to 600 times (about 60 seconds), and returns the
     * status once it reaches 3 or more.
     */
    JsonObject finished(Client c, String id) throws Exception {
        for (int i = 0; i < 600; i++) {
            JsonObject s = c.get("/api/tmap_status?id=" + id).getAsJsonObject("res");
            if (s.get("status").getAsInt() >= 3) {
                return s;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("map not finished");
    }

    @Test
    public void thematicMapsClassifyEveryParcel() throws Exception {
        Client c = login();
        String holding = migrateHolding(c, uid(), uid(), 0, 0, 100, 0);
        String id = c.res(c.post("/api/tmap_status", "map=land_type"));
        JsonObject done = finished(c, id);
        assertEquals("Classification done", done.get("status_message").getAsString());
        assertEquals(1.0, done.get("progress").getAsDouble(), 0);
        // The holding's two parcels get the land-type values 1 and 2, joined to the map data on
        // upid.
        assertEquals("1,2", query("Select string_agg(d.val::text,',' order by d.val) from nrlais_report.tmap_data d join nrlais_inventory.t_parcels p "
                + "on p.upid=d.upid where d.mapid=? and p.holdinguid=?::uuid", id, holding));
        assertEquals(query("Select count(*) from nrlais_inventory.t_parcels"), query("Select count(*) from nrlais_report.tmap_data where mapid=?", id));
        assertEquals("Parcel by Landuse Type", c.get("/api/tmap_status?cmd=getlegend&id=" + id).getAsJsonObject("res").get("title").getAsString());
        String first = id;
        // A map from a second login must leave the first map's rows in place, as checked below.
        id = c.res(login().post("/api/tmap_status", "map=hhead_type"));
        finished(c, id);
        assertEquals(query("Select count(*) from nrlais_inventory.t_parcels"), query("Select count(*) from nrlais_report.tmap_data where mapid=?", first));
        assertFalse(MapGenerator.getActiveMapsForUser("tester").isEmpty());
        assertEquals("3", query("Select max(d.val) from nrlais_report.tmap_data d join nrlais_inventory.t_parcels p on p.upid=d.upid "
                + "where d.mapid=? and p.holdinguid=?::uuid", id, holding));
        assertEquals("Error: roads is not a valid map type", c.post("/api/tmap_status", "map=roads").get("error").getAsString());
    }

    @Test
    public void stoppedMapEndsEarly() throws Exception {
        Client c = login();
        // Adds 3000 bare parcels to the kebele, with upids ending /stop/1 to /stop/3000, so a
        // completed run would write 3000 rows.
        sql("insert into nrlais_inventory.t_parcels(uid,upid,nrlais_kebeleid) select gen_random_uuid(),?||g,? from generate_series(1,3000) g",
                c.kebele + "/stop/", c.kebele);
        try {
            String id = c.res(c.post("/api/tmap_status", "map=land_type"));
            // A PUT on the map id asks it to stop; the reply's error must be JSON null.
            assertNull(c.json("PUT", "/api/tmap_status?id=" + id, null).get("error").isJsonNull() ? null : "failed");
            assertEquals("Classification stopped", finished(c, id).get("status_message").getAsString());
            assertTrue(Integer.parseInt(query("Select count(*) from nrlais_report.tmap_data where mapid=?", id)) < 3000);
        } finally {
            // Removes every parcel of the kebele, not only the ones added here.
            sql("delete from nrlais_inventory.t_parcels where nrlais_kebeleid=?", c.kebele);
        }
    }
}
