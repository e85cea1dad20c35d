/*
 * Renders JSP pages through a logged-in Client and checks the HTML for expected fragments. Each
 * test seeds rows with sql() or migrateHolding, requests a page, and calls has() to check the
 * fragments, with the whole page shown on failure. Failure cases are also covered, because bad,
 * missing or unauthenticated input yields a page containing "Error: ". tran() gives every inserted
 * transaction status 1 and year 2026, so listings show "seq/2026".
 */
package com.elrelio.nrlais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.junit.Test;

public class PagesTest extends WebTestBase {
    /**
     * Asserts each fragment separately so a failure names the missing text and prints the page it
     * searched.
     */
    static void has(String page, String... texts) {
        for (String t : texts) {
            assertTrue(t + " missing in:\n" + page, page.contains(t));
        }
    }

    /**
     * Inserts a transaction with the given uid, type, sequence number and kebele, fixed at status
     * 1, year 2026 and 2026-12-01 10:00.
     */
    static void tran(String uid, int type, int seqNo, String kebele) throws Exception {
        sql("insert into nrlais_inventory.t_transaction(uid,transactiontype,txstatus,txyear,txseqnr,txdate,nrlais_kebeleid,syscreatedate) "
                + "values (?::uuid,?,1,2026,?,?,?,0)", uid, type, seqNo, Timestamp.valueOf("2026-12-01 10:00:00"), kebele);
    }

    @Test
    public void loginPageAndDashboard() throws Exception {
        // Without a session, / must serve the login form with its woreda field and a link to the
        // dashboard.
        has(new Client().page("GET", "/", null), "api/login", "name=\"woreda\"", "dashboard.jsp");
        Client c = login();
        for (int i = 1; i <= 2; i++) {
            // Kebele ids are the woreda id plus "001" and "002", and names contain '<' to prove
            // the dashboard escapes them as "&lt;".
            sql("insert into nrlais_sys.t_kebeles(nrlais_kebeleid,nrlais_woredaid,kebelenameeng) values (?,?,?)", c.woreda + "00" + i, c.woreda, "Keb<" + i);
        }
        has(c.page("GET", "/dashboard.jsp", null), "tester, WORLAIS", "kebele=" + c.woreda + "001", "Keb&lt;1", "Keb&lt;2");
        // send() returns the raw response, so the 500 status of the anonymous dashboard request
        // can be checked along with its error text.
        HttpResponse<String> r = new Client().send("GET", "/dashboard.jsp", null);
        assertEquals(500, r.statusCode());
        has(r.body(), "Error: Not logged in");
    }

    @Test
    public void dataBrowserListsKebeleTransactions() throws Exception {
        Client c = login();
        String special = uid();
        // A type 8 transaction with sequence 7, expected to be linked to the special case viewer.
        tran(special, 8, 7, c.kebele);
        tran(uid(), 4, 8, c.kebele);
        String page = c.page("GET", "/data_browser.jsp?kebele=" + c.kebele, null);
        // The type 8 row shows "7/2026" with its type as a link to special_case.jsp, while the
        // type 4 row shows "8/2026", the plain type 4 and status 1.
        has(page, "<td>7/2026<td><a href=\"tran/special_case.jsp?tran_uid=" + special + "\">8</a>", "<td>8/2026<td>4<td>1");
        // Without a kebele parameter, no transaction rows appear, so no "/2026" is shown.
        assertFalse(c.page("GET", "/data_browser.jsp", null).contains("/2026"));
    }

    @Test
    public void holdingSearchShowsPickedRows() throws Exception {
        Client c = login();
        migrateHolding(c, uid(), uid(), 0, 0, 100, 0);
        // The holding's uhid is read from the table so the search result can be matched exactly.
        String uhid = query("Select uhid from nrlais_inventory.t_holdings where nrlais_kebeleid=?", c.kebele);
        // The setting is JSON passed encoded by enc(): containerEl "res" becomes the '#res'
        // selector, and the pick flags add Parcel and Party rows.
        String setting = enc("{\"containerEl\":\"res\",\"pickParcel\":true,\"pickParty\":true}");
        String page = c.page("GET", "/holding_search.jsp?kebele=" + c.kebele + "&setting=" + setting, null);
        has(page, "var container = '#res';", "<td>Holding<td>" + uhid + "<td>Abebe Kebede; Almaz Tesfaye;", "<td>Party<td>Almaz Tesfaye");
        // Splitting on the marker yields occurrences plus one parts, so two Parcel rows are
        // expected.
        assertEquals(2, page.split("<td>Parcel<td>").length - 1);
        // An empty setting gives a null container and only Holding rows.
        page = c.page("GET", "/holding_search.jsp?kebele=" + c.kebele + "&setting=", null);
        has(page, "var container = null;", "<td>Holding<td>" + uhid);
        assertFalse(page.contains("<td>Parcel"));
        // Truncated setting JSON must produce an error page instead of results.
        has(c.page("GET", "/holding_search.jsp?setting=" + enc("{\"pickParcel\":"), null), "Error: ");
    }

    @Test
    public void mapPrintShowsLegend() throws Exception {
        Client c = login();
        String page = c.page("GET", "/map_print.jsp?type=land_use_type&kebele=" + c.kebele, null);
        // The legend lists colour, code and name per land use, ending with code 15 "No Data".
        has(page, "Parcel by Landuse Type", "#00FF00\">1<td>Rain fed annual crops", ">15<td>No Data");
        // Pulls the map id out of "<p>Map <id>:", where (?s) lets .* cross newlines; the id is
        // then checked to have been stored in tmap.
        String id = page.replaceAll("(?s).*<p>Map ([-0-9a-f]+):.*", "$1");
        assertEquals("1", query("Select count(*) from nrlais_report.tmap where id=?", id));
        has(c.page("GET", "/map_print.jsp?type=household_head_type&kebele=" + c.kebele, null), "Male headed", "Joint headed");
        // Any type the page does not know is reported as "Invalid map type:" followed by the type.
        has(c.page("GET", "/map_print.jsp?type=roads&kebele=" + c.kebele, null), "Error: Invalid map type:roads");
        // Without parameters, no map is created or shown.
        assertFalse(c.page("GET", "/map_print.jsp", null).contains("<p>Map"));
    }

    @Test
    public void parcelListShowsPostedRows() throws Exception {
        Client c = login();
        // Rows are posted as the JSON request body; upid ".../1/7" is expected as the zero-padded
        // "00007" while "new2" is shown as is.
        String rows = "[{\"parcel\":{\"upid\":\"" + c.kebele + "/1/7\",\"areaGeom\":12500000,\"landUse\":1,\"mreg_acyear\":2001}},"
                + "{\"parcel\":{\"upid\":\"" + c.kebele + "/1/new2\",\"areaGeom\":400,\"landUse\":5,\"mreg_acyear\":2010}}]";
        // Areas print as doubles (12500000 as 1.25E7, 400 as 400.0), and land use 1 and 5 resolve
        // to their names.
        has(c.page("POST", "/tran/parcel_list.jsp?setting=", rows), "<td>00007<td>1.25E7<td>Rain fed annual crops<td><td>2001",
                "<td>new2<td>400.0<td>Grazing Land<td><td>2010");
        // A GET without a body lists no rows.
        assertFalse(c.page("GET", "/tran/parcel_list.jsp", null).contains("<td>"));
    }

    @Test
    public void partyListShowsPostedRowsAndChosenColumns() throws Exception {
        Client c = login();
        // About 30.5 years ago in milliseconds, so the age column shows 30 while staying half a
        // year from a birthday boundary.
        long born = System.currentTimeMillis() - (long) (30.5 * 365.25 * 86400000);
        String rows = "[{\"party\":{\"name1\":\"Abebe\",\"name2\":\"Kebede\",\"sex\":1,\"mreg_familyrole\":1,\"dateOfBirth\":" + born + "},"
                + "\"share\":{\"numerator\":1,\"denominator\":2},\"idDoc\":{\"refText\":\"ID-9\"}},"
                + "{\"party\":{\"name1\":\"Sara\",\"sex\":2,\"mreg_familyrole\":2,\"guardian\":{\"name1\":\"Almaz\"}}}]";
        // The setting turns on the guardian, share and ID columns, which appear in that order
        // after the fixed ones.
        String page = c.page("POST", "/tran/party_list.jsp?setting=" + enc("{\"share\":true,\"idDoc\":true,\"guardian\":true}"), rows);
        // Sex 1 and role 1 give Male and Husband, and the share is shown as 1/2; Sara has no birth
        // date, so her age cell is empty and her guardian is Almaz.
        has(page, "<th>Guardian<th>Share<th>ID type<th>ID", "<td>Abebe Kebede<td>Male<td>30<td><td>Husband\n<td><td>1/2<td><td>ID-9",
                "<td>Sara<td>Female<td>", "<td>Wife\n<td>Almaz<td><td><td>");
        // Without a setting, the optional columns and their values are absent.
        page = c.page("POST", "/tran/party_list.jsp", rows);
        has(page, "<td>Abebe Kebede<td>Male");
        assertFalse(page.contains("Share") || page.contains("ID-9"));
    }

    @Test
    public void specialCaseViewerShowsTransactionAndDocument() throws Exception {
        Client c = login();
        String tx = uid(), doc = uid();
        // Kebele and woreda names feed the viewer's header line.
        sql("insert into nrlais_sys.t_kebeles(nrlais_kebeleid,nrlais_woredaid,kebelenameeng) values (?,?,'Gende')", c.kebele, c.woreda);
        sql("insert into nrlais_sys.t_woredas(nrlais_woredaid,woredanameeng) values (?,'Bahir')", c.woreda);
        tran(tx, 8, 3, c.kebele);
        // Stored transaction data has two applicants, one parcel with seqNo 4 (shown as "00004")
        // and one without (shown empty), plus a claim resolution document pointing at doc.
        sql("insert into nrlais_inventory.t_transaction_data(tx_uid,tx_data) values (?::uuid,?::json)", tx, "{\"transactionType\":8,\"data\":{"
                + "\"applicants\":[{\"party\":{\"name1\":\"Abebe\"}},{\"party\":{\"name1\":\"Sara\"}}],\"parcels\":[{\"upid\":\"x/1/4\",\"seqNo\":4,"
                + "\"areaGeom\":200},{\"upid\":\"x/1/new1\",\"areaGeom\":300}],\"claimResolutionDoc\":{\"uid\":\"" + doc + "\",\"refText\":\"CR-1\"}}}");
        // The document row's mimetype is what /api/document is expected to send as Content-Type.
        sql("insert into nrlais_inventory.t_adminsource(uid,txuid,adminsourceref,mimetype) values (?::uuid,?::uuid,'CR-1','text/plain')", doc, tx);
        // The file is named by the document uid inside the configured docFolder; mkdirs makes sure
        // the folder exists.
        File f = new File(Startup.getAppConfig("docFolder", null), doc);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), "claim text");
        String page = c.page("GET", "/tran/special_case.jsp?tran_uid=" + tx, null);
        has(page, "Special case 3/2026, status 1, kebele Gende, woreda Bahir", "<td>Applicant<td>Abebe", "<td>Applicant<td>Sara",
                "<td>Parcel<td>00004<td>200.0", "<td>Parcel<td><td>300.0",
                "Claim resolution: CR-1 <a href=\"/api/document?uid=" + doc + "\" target=\"_blank\">CR-1</a>", "Land holding book:  </p>");
        HttpResponse<String> d = c.send("GET", "/api/document?uid=" + doc, null);
        assertEquals("claim text", d.body());
        assertTrue(d.headers().firstValue("Content-Type").get().startsWith("text/plain"));
        // The transaction uid has no document file, so the endpoint reports that instead of
        // content.
        has(c.page("GET", "/api/document?uid=" + tx, null), "No document file found");
        String other = uid();
        tran(other, 4, 4, c.kebele);
        // The viewer accepts only type 8, so a type 4 transaction gives an error naming its uid.
        has(c.page("GET", "/tran/special_case.jsp?tran_uid=" + other, null), "Error: No transaction of type 8 found for:" + other);
        // Removes the document file so it does not remain in docFolder after the test.
        f.delete();
    }
}
