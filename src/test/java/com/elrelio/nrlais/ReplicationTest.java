/*
 * Drives /api/replication_upload with in-memory zip archives of replication JSON. It checks that
 * DML statements run in repNo order across files and that each one is logged. It also checks the
 * redirect to the result page and that no database connection stays open. Further uploads show
 * rejection of a skipped replication number while systemLevel is REGLAIS, and rejection of any
 * upload once the property is cleared.
 */
package com.elrelio.nrlais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ReplicationTest extends WebTestBase {
    /**
     * Posts a zip of the given ReplicationData files as the multipart field "file".
     */
    static HttpResponse<String> upload(Client c, String... files) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            for (int i = 0; i < files.length; i++) {
                z.putNextEntry(new ZipEntry("rep" + i + ".json"));
                z.write(files[i].getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A single form part; the blank CRLF line ends its headers, and the boundary must match
        // the one in the Content-Type header.
        body.write("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"rep.zip\"\r\nContent-Type: application/zip\r\n\r\n".getBytes());
        body.write(zip.toByteArray());
        // The closing boundary ends with "--" to terminate the multipart body.
        body.write("\r\n--XyZ--\r\n".getBytes());
        // Sent through c.http so the session is kept and the 302 status is checked itself.
        return c.http.send(HttpRequest.newBuilder(URI.create(base + "/api/replication_upload")).header("Content-Type", "multipart/form-data; boundary=XyZ")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds a file with one DML entry; the statement is put between quotes unescaped, so it must
     * contain no double quote or backslash.
     */
    static String data(String woreda, int repNo, String dml) {
        return "{\"woredaID\":\"" + woreda + "\",\"data\":[{\"repNo\":" + repNo + ",\"dml\":\"" + dml + "\"}]}";
    }

    @Test
    public void uploadRunsDmlInOrderAboveWoredaLevel() throws Exception {
        Client c = login();
        String w = "R" + uid();
        // The first file carries repNo 1 and 2 and the second carries 3, so the name
        // "one-two-three" proves the statements ran in order across files.
        String first = "{\"woredaID\":\"" + w + "\",\"data\":[{\"repNo\":1,\"dml\":\"insert into nrlais_sys.t_woredas(nrlais_woredaid,woredanameeng) values ('" + w
                + "','one')\"},{\"repNo\":2,\"dml\":\"update nrlais_sys.t_woredas set woredanameeng=woredanameeng||'-two' where nrlais_woredaid='" + w + "'\"}]}";
        String second = data(w, 3, "update nrlais_sys.t_woredas set woredanameeng=woredanameeng||'-three' where nrlais_woredaid='" + w + "'");
        // Set for the uploads in the try block and cleared in finally so later tests are
        // unaffected.
        System.setProperty("systemLevel", "REGLAIS");
        // Counts client connections to the nrlais database; the count before the upload is the
        // baseline.
        String backends = "Select count(*) from pg_stat_activity where datname='nrlais' and backend_type='client backend'";
        int open = Integer.parseInt(query(backends));
        try {
            HttpResponse<String> r = upload(c, first, second);
            // Polls up to 50 times at 100 ms, about five seconds, for the connection count to fall
            // back to the baseline.
            for (int i = 0; i < 50 && Integer.parseInt(query(backends)) > open; i++) {
                Thread.sleep(100);
            }
            assertTrue("a connection stays open", Integer.parseInt(query(backends)) <= open);
            assertEquals(302, r.statusCode());
            assertTrue(r.headers().firstValue("Location").get().endsWith("/replication/replication.jsp?msg=upload_success"));
            assertEquals("one-two-three", query("Select woredanameeng from nrlais_sys.t_woredas where nrlais_woredaid=?", w));
            // One log row per applied repNo.
            assertEquals("3", query("Select count(*) from nrlais_inventory.t_replicationlog where woredaid=?", w));
            String page = c.page("GET", "/replication/replication.jsp?msg=upload_success", null);
            assertTrue(page, page.contains("<p>upload_success</p>") && page.contains("<td>" + w + "<td>3<td>"));
            assertTrue(page, page.contains("Last action: Incoming replication, Woreda: " + w + ", tester,"));
            // After 3 the next expected number is 4, so repNo 5 is rejected.
            r = upload(c, data(w, 5, "delete from nrlais_sys.t_woredas"));
            assertTrue(r.statusCode() == 500 && r.body().contains("Replication no 5 not expected"));
        } finally {
            System.clearProperty("systemLevel");
        }
        // With the property cleared, even the expected repNo 4 is refused; the unchanged max repno
        // and name show the delete did not run.
        HttpResponse<String> r = upload(c, data(w, 4, "delete from nrlais_sys.t_woredas"));
        assertTrue(r.statusCode() == 500 && r.body().contains("WORLAIS dooesn"));
        assertEquals("3", query("Select max(repno) from nrlais_inventory.t_replicationlog where woredaid=?", w));
        assertEquals("one-two-three", query("Select woredanameeng from nrlais_sys.t_woredas where nrlais_woredaid=?", w));
        // The result page requires a session.
        assertTrue(new Client().page("GET", "/replication/replication.jsp", null).contains("Error: Not logged in"));
    }
}
