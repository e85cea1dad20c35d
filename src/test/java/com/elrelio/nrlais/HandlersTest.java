/*
 * Exercises each transaction handler through the web API. Each test builds holdings with
 * WebTestBase helpers and registers transactions by numeric type. It checks that each refusal
 * leaves nothing behind, approves, and reads rights, parties, parcels and archived holdings back
 * by SQL. Helpers return short text, such as "1/2" for a share or "1,1" for archived holdings, so
 * assertions compare strings. Split, gift-with-split and boundary cases assign task geometries
 * before approval.
 */
package com.elrelio.nrlais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrelio.nrlais.model.tran.HoldingTranscationData;
import com.elrelio.nrlais.repo.GetTransaction;

import java.sql.Connection;

import org.junit.Test;

/**
 * Registers transactions of each type through the servlets, approves them and reads what they
 * leave in the inventory. Data is written as JSON with ' for ".
 */
public class HandlersTest extends WebTestBase {
    /**
     * YEAR is 365 days in milliseconds: 365 × 86,400,000 = 31,536,000,000. NOW is fixed once when
     * the class loads, so every lease and restriction date in a run shares it.
     */
    static final long NOW = System.currentTimeMillis(), YEAR = 31536000000L;

    /**
     * Registers, then approves; a null approve state means approval went through, and the uid is
     * returned for later checks.
     */
    static String approve(Client c, int type, String data) throws Exception {
        String tx = c.res(register(c, type, data));
        assertNull(state(c, tx, "approve"));
        return tx;
    }

    /**
     * Registration fails with the error and leaves no transaction, lock or working copy.
     */
    static void refused(Client c, int type, String data, String error) throws Exception {
        String e = register(c, type, data).get("error").getAsString();
        assertTrue(e, e.contains(error));
        // Adds three counts for the test's kebele: transactions not in status 3, inventory
        // holdings with a current transaction, and working-copy holdings. All must be zero, so
        // refused must be called while every earlier transaction of the kebele is in status 3.
        assertEquals("0", query("Select (Select count(*) from nrlais_inventory.t_transaction where nrlais_kebeleid=? and txstatus<>3)"
                + "+(Select count(*) from nrlais_inventory.t_holdings where nrlais_kebeleid=? and currenttxuid is not null)"
                + "+(Select count(*) from nrlais_transaction.t_holdings where nrlais_kebeleid=?)", c.kebele, c.kebele, c.kebele));
    }

    static String[] parcels(String holding) throws Exception {
        // The comma-joined uids come in seqnr order and are split back into an array.
        return query("Select string_agg(uid::text,',' order by seqnr) from nrlais_inventory.t_parcels where holdinguid=?::uuid", holding).split(",");
    }

    static String holding(String parcel) throws Exception {
        return query("Select holdinguid from nrlais_inventory.t_parcels where uid=?::uuid", parcel);
    }

    /**
     * The share of the party's right of the type on the parcel, or null.
     */
    static String right(String parcel, String party, int type) throws Exception {
        // Builds text such as "1/2" from the stored numerator and denominator.
        return query("Select sharenumerator||'/'||sharedenominator from nrlais_inventory.t_rights where parceluid=?::uuid and partyuid=?::uuid and righttype=?", parcel, party, type);
    }

    static String count(String table, String where, Object... params) throws Exception {
        // table and where are pasted into the SQL; only params are bound.
        return query("Select count(*) from " + table + " where " + where, params);
    }

    /**
     * The holdings that the transaction archived, and those of them still in the inventory.
     */
    static String archived(String tx) throws Exception {
        // The left join counts archived rows and those still matched in the inventory: "2,1" means
        // two holdings archived and one still present.
        return query("Select count(*)||','||count(i.uid) from nrlais_historic.t_holdings h left join nrlais_inventory.t_holdings i on i.uid=h.uid where archivetx=?::uuid", tx);
    }

    static String party(String uid, String name) {
        return "{'party':{'partyUID':'" + uid + "','name1':'" + name + "'}}";
    }

    static String share(String party, int n, int d) {
        // share(p, 1, 2) gives p a 1/2 share in a partition or transfer.
        return "{'partyUID':'" + party + "','share':{'numerator':" + n + ",'denominator':" + d + "}}";
    }

    /**
     * A strip of the parcel row at y 0 from x0 to x1.
     */
    static String strip(int x0, int x1) {
        // The width is x1 - x0 over a height of 100, so strip(350, 400) covers 5000, the area
        // checked later.
        return String.format("POLYGON((%d 0,%d 0,%d 100,%d 100,%d 0))", x0, x1, x1, x0, x0);
    }

    /**
     * Assigns the task's parcels (uid and WKT pairs) their geometry through POST /api/task_kebele.
     */
    static void assign(Client c, String task, String... parcelGeoms) throws Exception {
        StringBuilder a = new StringBuilder();
        // parcelGeoms is read in pairs, uid then WKT; an odd count makes parcelGeoms[i + 1] go out
        // of range.
        for (int i = 0; i < parcelGeoms.length; i += 2) {
            a.append(i == 0 ? "" : ",").append("{'parcel_uid':'").append(parcelGeoms[i]).append("','geom':'").append(parcelGeoms[i + 1]).append("'}");
        }
        // Swapping ' for " turns the body into valid JSON before it is posted.
        c.res(c.post("/api/task_kebele", ("{'task_uid':'" + task + "','assignments':[" + a + "]}").replace('\'', '"')));
    }

    static void assertNotDone(Client c, String tx) throws Exception {
        // Approving a transaction whose task still lacks geometry fails with a 'not done' error.
        assertTrue(state(c, tx, "approve").contains("not done"));
    }

    @Test
    public void inheritanceGivesEachParcelToItsHeirs() throws Exception {
        Client c = login();
        String p1 = uid(), p2 = uid(), q1 = uid(), heir = uid();
        // h is migrated with p1 and p2 and two parcel positions, g with q1 and one.
        String h = migrateHolding(c, p1, p2, 0, 0, 100, 0), g = migrateHolding(c, q1, uid(), 200, 0);
        String[] a = parcels(h);
        // The heir is a new party, q1 comes from holding g, and p2 already holds in h.
        String bens = "'beneficiaries':[" + party(heir, "Heir") + ",{'existingPartyUID':'" + q1 + "'},{'existingPartyUID':'" + p2 + "'}]";
        String parts = "'partitions':[{'parcelUID':'" + a[0] + "','shares':[" + share(heir, 1, 2) + "," + share(q1, 1, 2) + "]},{'parcelUID':'"
                + a[1] + "','shares':[" + share(p2, 1, 1) + "]}]}";
        // The three refusals are an unknown holding, no beneficiaries, and holding g, which
        // contains neither a[0] nor a[1].
        refused(c, 2, "{'holdingUID':'" + uid() + "'," + bens + "," + parts, "Holding not found");
        refused(c, 2, "{'holdingUID':'" + h + "','beneficiaries':[]," + parts, "No beneficiary given");
        refused(c, 2, "{'holdingUID':'" + g + "'," + bens + "," + parts, "is not in the holding");
        String tx = approve(c, 1, "{'holdingUID':'" + h + "'," + bens + "," + parts);
        assertEquals("1/2", right(a[0], heir, 1));
        assertEquals("1/2", right(a[0], q1, 1));
        assertEquals("1/1", right(a[1], p2, 1));
        // Three rights remain: the heir and q1 on a[0], and p2 on a[1].
        assertEquals("3", count("nrlais_inventory.t_rights", "holdinguid=?::uuid", h));
        assertEquals(h, holding(a[0]));
        // h is archived and still exists, as "1,1" shows.
        assertEquals("1,1", archived(tx));
        // the deceased, left with no right, is gone; q1 stays in the holding it holds in
        assertEquals("0", count("nrlais_inventory.t_party", "uid=?::uuid", p1));
        assertEquals(g, query("Select holdinguid from nrlais_inventory.t_party where uid=?::uuid", q1));
        try (Connection con = Startup.getNRLAISConnection()) {
            // The stored transaction, read back through GetTransaction, keeps the holding uid in
            // its data.
            assertEquals(h, ((HoldingTranscationData) new GetTransaction(null).get(con, tx, true).data).holdingUID);
        }
    }

    @Test
    public void divorceAndSplitMakeHoldingsOfThePartitions() throws Exception {
        Client c = login();
        String p1 = uid(), p2 = uid();
        String h = migrateHolding(c, p1, p2, 0, 0, 100, 0);
        String[] a = parcels(h);
        refused(c, 3, "{'holdingUID':'" + h + "'}", "No partition given");
        // Each partition gives one parcel to one party, so the two parcels end up in separate new
        // holdings.
        String tx = approve(c, 3, "{'holdingUID':'" + h + "','partitions':[{'parcelUID':'" + a[0] + "','shares':[" + share(p1, 1, 1)
                + "]},{'parcelUID':'" + a[1] + "','shares':[" + share(p2, 1, 1) + "]}]}");
        // "1,0": h is archived and no longer in the inventory, and one void_holding_id row records
        // it.
        assertEquals("1,0", archived(tx));
        assertEquals("1", count("nrlais_inventory.void_holding_id", "txuid=?::uuid", tx));
        assertNotEquals(holding(a[0]), holding(a[1]));
        assertEquals("1/1", right(a[0], p1, 1));
        assertNull(right(a[0], p2, 1));
        // the parties live on in the holdings they hold
        assertEquals(holding(a[0]), query("Select holdinguid from nrlais_inventory.t_party where uid=?::uuid", p1));

        // a holding of a parcel of r1 and r2 and one of a third party
        String r1 = uid(), r2 = uid(), k = query("Select uid from nrlais_inventory.t_holdings where sourcetxuid=?::uuid", c.res(c.post("/api/land_record",
                ("{'nrlais_kebeleid':'" + c.kebele + "','parcels':[{'adjudicationID':'" + uid() + "','geometry':'" + square(c.ox + 300, 0) + "','rights':[" + party(r1, "Ana") + "," + party(r2, "Ben")
                + "]},{'geometry':'" + square(c.ox + 400, 0) + "','rights':[" + party(uid(), "Cali") + "]}]}").replace('\'', '"'))));
        // b[0] is the parcel held by r1 and r2, posted first; b[1] is the third party's.
        String[] b = parcels(k);
        // Type 12 splits b[0] alone; the partitions carry only shares, since the parcel comes from
        // splitSingleParcel.
        tx = c.res(register(c, 12, "{'holdingUID':'" + k + "','splitSingleParcel':'" + b[0] + "','partitions':[{'shares':[" + share(r1, 1, 1)
                + "]},{'shares':[" + share(r2, 1, 1) + "]}]}"));
        assertNotDone(c, tx);
        // task_type 3 matches the task the split handler creates; its target parcels are the two
        // new parts.
        String task = query("Select uid from nrlais_transaction.cmss_task where transaction_uid=?::uuid and task_type=3", tx);
        String[] parts = query("Select string_agg(target_parcel_uid::text,',') from nrlais_transaction.cmss_split_task_parcels where task_uid=?::uuid", task).split(",");
        // Each part takes half of the 300 to 400 strip, 50 by 100, giving the 5000 checked below.
        assign(c, task, parts[0], strip(300, 350), parts[1], strip(350, 400));
        assertNull(state(c, tx, "approve"));
        assertEquals("5000", query("Select areageom from nrlais_inventory.t_parcels where uid=?::uuid", parts[1]));
        assertNotEquals(k, holding(parts[0]));
        // With b[0] deleted and left with no holding, the third party's parcel b[1] is now k's
        // first parcel.
        assertEquals(b[1], parcels(k)[0]);
        assertNull(holding(b[0]));
        // r1 and r2, who hold nothing left in k, are parties of the holdings of their parts
        assertEquals("2", count("nrlais_inventory.t_party p", "uid in (?::uuid,?::uuid) and holdinguid<>?::uuid and exists (Select 1 from "
                + "nrlais_inventory.t_rights r where r.partyuid=p.uid and r.holdinguid=p.holdinguid)", r1, r2, k));
    }

    @Test
    public void giftReallocationAndExpropriationMoveParcels() throws Exception {
        Client c = login();
        String q1 = uid(), q2 = uid();
        String h = migrateHolding(c, uid(), uid(), 0, 0, 100, 0), g = migrateHolding(c, q1, q2, 200, 0), k = migrateHolding(c, uid(), uid(), 300, 0);
        String[] a = parcels(h);
        // a[0] moves whole; a[1] has 4000 split off, so the gift waits on a CMSS task.
        String gift = "{'holdingUID':'" + h + "','transfers':[{'parcelUID':'" + a[0] + "'},{'parcelUID':'" + a[1] + "','splitParcel':true,'area':4000}],";
        refused(c, 4, gift + "'beneficiaries':[]}", "No beneficiary given");
        // 10000 to split off is refused; the later areas, 6000 + 4000, show that a[1] has no more
        // than that.
        refused(c, 4, gift.replace("4000", "10000") + "'beneficiaries':[" + party(uid(), "Grace") + "]}", "area to split off");
        String tx = c.res(register(c, 4, gift + "'beneficiaries':[" + party(uid(), "Grace") + "]}"));
        // the cut part and the rest of the split parcel wait for their geometries
        assertNotDone(c, tx);
        // The cut is the task's edit parcel other than a[1] itself.
        String cut = query("Select parcel_uid from nrlais_transaction.cmss_edit_task_parcels t join nrlais_transaction.cmss_task k on k.uid=t.task_uid "
                + "where transaction_uid=?::uuid and parcel_uid<>?::uuid", tx, a[1]);
        // a[1] keeps 100 to 160 past ox, 6000, and the cut takes 160 to 200, 4000.
        assign(c, query("Select uid from nrlais_transaction.cmss_task where transaction_uid=?::uuid", tx), a[1], strip(c.ox + 100, c.ox + 160), cut, strip(c.ox + 160, c.ox + 200));
        assertNull(state(c, tx, "approve"));
        String n = holding(a[0]);
        // The cut lands in the beneficiary's new holding together with a[0].
        assertEquals(n, holding(cut));
        assertEquals("4000", query("Select ST_Area(geometry) from nrlais_inventory.t_parcels where uid=?::uuid and areageom=4000", cut));
        assertEquals("6000", query("Select areageom from nrlais_inventory.t_parcels where uid=?::uuid", a[1]));
        assertEquals("1,1", archived(tx));

        // Type 7 moves a[1] to existing parties of g; naming only q1 is refused because the
        // beneficiaries must match g's holders.
        String move = "{'holdingUID':'" + h + "','transfers':[{'parcelUID':'" + a[1] + "'}],'beneficiaries':[{'existingPartyUID':'" + q1 + "'}";
        refused(c, 7, move + "]}", "should be the same as the existing holding's holders");
        tx = approve(c, 7, move + ",{'existingPartyUID':'" + q2 + "'}]}");
        assertEquals(g, holding(a[1]));
        assertEquals("1/1", right(a[1], q2, 1));
        // Two holdings are archived and one of them remains in the inventory.
        assertEquals("2,1", archived(tx));

        String[] b = parcels(k);
        // Type 6 takes k's parcel for the woreda administration; without transfers it is refused.
        refused(c, 6, "{'holdingUID':'" + k + "','wordaAdministrtion':[" + party(uid(), "Woreda") + "]}", "No parcel to transfer");
        tx = approve(c, 6, "{'holdingUID':'" + k + "','transfers':[{'parcelUID':'" + b[0] + "'}],'wordaAdministrtion':[" + party(uid(), "Woreda") + "]}");
        assertEquals("Woreda", query("Select name1 from nrlais_inventory.t_party p join nrlais_inventory.t_rights r on r.partyuid=p.uid where parceluid=?::uuid", b[0]));
        // "1,0": k is archived and no longer in the inventory.
        assertEquals("1,0", archived(tx));

        // manipulated by hand, a gift only locks the holdings
        tx = c.res(register(c, 4, "{'holdingUID':'" + n + "','manipulateManually':true,'beneficiaries':[{'existingPartyUID':'" + q1 + "'}]}"));
        // With manipulateManually, registration locks two holdings and leaves every working-copy
        // parcel at edit status 'i'.
        assertEquals("2", count("nrlais_inventory.t_holdings", "currenttxuid=?::uuid", tx));
        assertEquals("0", count("nrlais_transaction.t_parcels", "currenttxuid=?::uuid and editstatus<>'i'", tx));
    }

    @Test
    public void giftOfAShareOfARightLeavesTheOtherHolders() throws Exception {
        Client c = login();
        String p1 = uid(), p2 = uid(), b1 = uid(), b2 = uid();
        String h = migrateHolding(c, p1, p2, 0, 0, 100, 0);
        String[] a = parcels(h);
        String right = "Select uid from nrlais_inventory.t_rights where parceluid=?::uuid and partyuid=?::uuid";
        // The beneficiaries get 1/2 each of what is given: all of p1's right on a[1] and half of
        // p1's right on a[0].
        String gift = "{'holdingUID':'" + h + "','beneficiaries':[{'party':{'partyUID':'" + b1 + "'},'share':{'numerator':1,'denominator':2}},{'party':{'partyUID':'"
                + b2 + "'},'share':{'numerator':1,'denominator':2}}],'transfers':[{'parcelUID':'" + a[1] + "','rightUID':'" + query(right, a[1], p1)
                + "'},{'parcelUID':'" + a[0] + "','share':{'numerator':1,'denominator':2},'rightUID':'";
        // Naming p2's right on a[1] for a[0] is refused, since it belongs to another parcel.
        refused(c, 4, gift + query(right, a[1], p2) + "'}]}", "is not a right of parcel");
        approve(c, 4, gift + query(right, a[0], p1) + "'}]}");
        // half of p1's right on a[0], and all of it on a[1], shared by the beneficiaries
        assertEquals("1/2", right(a[0], p1, 1));
        // b2's share on a[0] is half of the given half: 1/2 × 1/2 = 1/4.
        assertEquals("1/4", right(a[0], b2, 1));
        assertEquals("1/1", right(a[0], p2, 1));
        assertNull(right(a[1], p1, 1));
        assertEquals("1/2", right(a[1], b1, 1));
        // The parcels stay in h, and b1 becomes a party of h.
        assertEquals(h, holding(a[1]));
        assertEquals(h, query("Select holdinguid from nrlais_inventory.t_party where uid=?::uuid", b1));
    }

    @Test
    public void exchangeSwapsParcelsAndHolders() throws Exception {
        Client c = login(true);
        String p1 = uid(), q1 = uid();
        String h = migrateHolding(c, p1, uid(), 0, 0, 100, 0), g = migrateHolding(c, q1, uid(), 200, 0);
        String a = parcels(h)[0], b = parcels(g)[0], other = migrateHolding(c, uid(), uid(), 300, 0);
        String data = "{'holdingUID':'" + h + "','otherHoldingUID':'" + g + "','transfers':[{'parcelUID':'" + a + "'},{'parcelUID':'";
        // A parcel from a third holding is refused.
        refused(c, 5, data + parcels(other)[0] + "'}]}", "is in neither holding");
        String tx = approve(c, 5, data + b + "'}]}");
        assertEquals(g, holding(a));
        assertEquals("1/1", right(a, q1, 1));
        assertNull(right(a, p1, 1));
        assertEquals("1/1", right(b, p1, 1));
        // Both holdings are archived and both remain: "2,2".
        assertEquals("2,2", archived(tx));
        // parcel codes follow their holding's
        assertTrue(query("Select upid from nrlais_inventory.t_parcels where uid=?::uuid", a).startsWith(query("Select uhid from nrlais_inventory.t_holdings where uid=?::uuid", g)));
    }

    @Test
    public void specialCaseMakesAHoldingForTheApplicants() throws Exception {
        Client c = login();
        String p = uid(), data = "{'applicants':[" + party(p, "Claimant") + "],'parcels':[";
        refused(c, 8, data + "]}", "needs applicants and parcels");
        // Two squares become the two parcels of areageom 10000 counted below.
        approve(c, 8, data + "{'landUse':1,'geometry':'" + square(0, 0) + "'},{'landUse':2,'geometry':'" + square(100, 0) + "'}]}");
        // The new holding is found through the claimant's party row.
        String h = query("Select holdinguid from nrlais_inventory.t_party where uid=?::uuid", p);
        assertEquals("2", count("nrlais_inventory.t_parcels", "holdinguid=?::uuid and areageom=10000", h));
        assertEquals("1/1", right(parcels(h)[1], p, 1));
    }

    @Test
    public void rentGivesTheTenantsALease() throws Exception {
        Client c = login();
        String p1 = uid(), tenant = uid();
        String h = migrateHolding(c, p1, uid(), 0, 0, 100, 0);
        String[] a = parcels(h);
        String data = "{'holdingUID':'" + h + "','tenants':[" + party(tenant, "Tenant") + "],'transfers':[{'parcelUID':'" + a[0] + "'},{'parcelUID':'" + a[1] + "'}],'amount':50,";
        // A lease from two years ago to one year ago is refused because it lies in the past.
        refused(c, 9, data + "'leaseFrom':" + (NOW - 2 * YEAR) + ",'leaseTo':" + (NOW - YEAR) + "}", "in the future");
        String tx = approve(c, 9, data + "'leaseFrom':" + NOW + ",'leaseTo':" + (NOW + YEAR) + "}");
        // Two rent rights, one per parcel, match the tenant, the end date NOW + YEAR and the
        // amount 50.
        assertEquals("2", count("nrlais_inventory.t_rights", "partyuid=?::uuid and righttype=2 and endleasedate=? and leaseamount=50", tenant, NOW + YEAR));
        // The owner's right on the parcel stays alongside the lease.
        assertEquals("1/1", right(a[1], p1, 1));
        assertEquals("1,1", archived(tx));
    }

    @Test
    public void servitudeAndRestrictiveInterestAddRestrictions() throws Exception {
        Client c = login();
        String p1 = uid();
        String h = migrateHolding(c, p1, uid(), 0, 0, 100, 0);
        String[] a = parcels(h);
        String data = "{'holdingUID':'" + h + "','landHoldingCertificateDoc':{'refText':'cert'},'restrictions':[{'parcelUID':'"
                + a[0] + "','partyUID':'" + p1 + "','restrictionType':1,'startDate':" + NOW + ",'endDate':";
        // An endDate equal to startDate is refused with the same message as a past date.
        refused(c, 10, data + NOW + "}]}", "in the future");
        approve(c, 10, data + (NOW + YEAR) + "}]}");
        // Type 11 adds a restriction for a new party, Bank, on a[1], with its own agreement
        // document.
        String tx = approve(c, 11, "{'holdingUID':'" + h + "','agreementDoc':{'refText':'deal'},'restrictions':[{'parcelUID':'" + a[1]
                + "','party':{'name1':'Bank'},'restrictionType':2,'startDate':" + NOW + ",'endDate':" + (NOW + YEAR) + "}]}");
        assertEquals("2", count("nrlais_inventory.t_restrictions", "holdinguid=?::uuid", h));
        assertEquals("1", count("nrlais_inventory.t_restrictions", "parceluid=?::uuid and partyuid=?::uuid and restrictiontype=1", a[0], p1));
        assertEquals("Bank", query("Select name1 from nrlais_inventory.t_party p join nrlais_inventory.t_restrictions r on r.partyuid=p.uid where parceluid=?::uuid", a[1]));
        assertEquals("1,1", archived(tx));
        // Document types 16 and 33 come from the two restriction transactions; 16 is the type the
        // servitude handler sets.
        assertEquals("16 33", query("Select string_agg(adminsourcetype::text,' ' order by adminsourcetype) from nrlais_inventory.t_adminsource a join nrlais_inventory.t_transaction t "
                + "on t.uid=a.txuid where t.nrlais_kebeleid=?", c.kebele));
    }

    @Test
    public void consolidationMovesParcelsIntoTheHolding() throws Exception {
        Client c = login();
        String p1 = uid();
        String h = migrateHolding(c, p1, uid(), 0, 0), g = migrateHolding(c, uid(), uid(), 100, 0, 200, 0);
        String[] b = parcels(g);
        // A parcel uid that does not exist is refused.
        refused(c, 13, "{'holdingUID':'" + h + "','parcels':['" + uid() + "']}", "Parcel not found");
        String tx = approve(c, 13, "{'holdingUID':'" + h + "','parcels':['" + b[0] + "','" + b[1] + "']}");
        assertEquals("3", count("nrlais_inventory.t_parcels", "holdinguid=?::uuid", h));
        assertEquals("1/1", right(b[1], p1, 1));
        // "2,1": h and g are archived and only one remains, which the parcel count above shows to
        // be h.
        assertEquals("2,1", archived(tx));
        assertEquals("0", count("nrlais_inventory.t_party", "holdinguid=?::uuid", g));
    }

    @Test
    public void boundaryCorrectionWaitsForTheNewGeometry() throws Exception {
        Client c = login();
        String h = migrateHolding(c, uid(), uid(), 0, 0), g = migrateHolding(c, uid(), uid(), 100, 0);
        String a = parcels(h)[0], b = parcels(g)[0];
        // b belongs to g, so naming it as a parcel of h is refused.
        refused(c, 14, "{'parcel':{'holdingUID':'" + h + "','parcelUID':'" + b + "'}}", "is not in the holding");
        String tx = c.res(register(c, 14, "{'parcel':{'holdingUID':'" + h + "','parcelUID':'" + a + "'},'adjucentParcels':[{'holdingUID':'" + g + "','parcelUID':'" + b + "'}]}"));
        assertNotDone(c, tx);
        // The task is found from b's edit entry; a takes 0 to 120 (12000) and b takes 120 to 200
        // (8000).
        assign(c, query("Select task_uid from nrlais_transaction.cmss_edit_task_parcels where parcel_uid=?::uuid", b), a, strip(0, 120), b, strip(120, 200));
        assertNull(state(c, tx, "approve"));
        assertEquals("8000", query("Select areageom from nrlais_inventory.t_parcels where uid=?::uuid", b));
        assertEquals("2,2", archived(tx));
    }

    @Test
    public void correctionsLockAndCertificateRecordsAVersion() throws Exception {
        Client c = login();
        String p1 = uid();
        String h = migrateHolding(c, p1, uid(), 0, 0), a = parcels(h)[0];
        refused(c, 18, "{'holdingUID':'" + uid() + "'}", "Holding not found");
        // Type 16 is answered with an error that names the type.
        assertTrue(register(c, 16, "{}").get("error").getAsString().contains("16"));
        String tx = c.res(register(c, 15, "{'holdingUID':'" + h + "'}"));
        // Type 15 only locks h: its currenttxuid is now the transaction.
        assertEquals(tx, query("Select currenttxuid from nrlais_inventory.t_holdings where uid=?::uuid", h));
        // A second transaction on the locked holding is refused.
        assertTrue(register(c, 18, "{'holdingUID':'" + h + "'}").get("error").getAsString().contains("is locked by transaction"));
        // The correction itself is a manual save_restriction operation posted against the open
        // transaction.
        c.res(c.post("/api/manual_operation?op=save_restriction&txuid=" + tx, ("{'restriction':{'holdingUID':'" + h + "','parcelUID':'" + a + "','partyUID':'"
                + p1 + "','restrictionType':3}}").replace('\'', '"')));
        assertNull(state(c, tx, "approve"));
        assertEquals("1", count("nrlais_inventory.t_restrictions", "parceluid=?::uuid and restrictiontype=3", a));
        // Type 18 is approved without archiving any holding.
        assertEquals("0,0", archived(approve(c, 18, "{'holdingUID':'" + h + "'}")));
        tx = approve(c, 17, "{'holdingUID':'" + h + "'}");
        // Type 17 archives h once and becomes its source transaction.
        assertEquals("1,1", archived(tx));
        assertEquals(tx, query("Select sourcetxuid from nrlais_inventory.t_holdings where uid=?::uuid", h));
    }
}
