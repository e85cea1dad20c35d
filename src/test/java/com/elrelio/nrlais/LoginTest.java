/*
 * Checks three things: transaction reads over the HTTP API are gated by the session, a login
 * request with an empty password is refused, and `Lang.tran` falls back when a key has no
 * translation. The read test inserts transaction rows straight into the inventory table for the
 * signed-in client's kebele. It then reads each row back through /api/get_tran, and also checks an
 * unknown uid and a request without a session.
 */
package com.elrelio.nrlais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrelio.nrlais.lang.Lang;
import com.google.gson.JsonObject;

import java.sql.Timestamp;

import org.junit.Test;

public class LoginTest extends WebTestBase {
    @Test
    public void signedInUserReadsTransactions() throws Exception {
        Client c = login();
        // Two distinct uids, so each row is checked against its own type and kebele.
        String[] uids = {uid(), uid()};
        for (int i = 0; i < uids.length; i++) {
            // Row i gets type 4+i, sequence i+1 and date 2026-12-0(i+1), so i=1 gives type 5,
            // sequence 2 and 2026-12-02 10:00; the date string is only valid while there are at
            // most nine uids.
            sql("insert into nrlais_inventory.t_transaction(uid,transactiontype,txstatus,txyear,txseqnr,txdate,nrlais_kebeleid,syscreatedate) "
                    + "values (?::uuid,?,1,2026,?,?,?,0)", uids[i], 4 + i, i + 1, Timestamp.valueOf("2026-12-0" + (i + 1) + " 10:00:00"), c.kebele);
        }
        for (int i = 0; i < uids.length; i++) {
            JsonObject tran = c.get("/api/get_tran?txuid=" + uids[i]).getAsJsonObject("res");
            assertEquals(uids[i], tran.get("transactionUID").getAsString());
            assertEquals(4 + i, tran.get("transactionType").getAsInt());
            assertEquals(c.kebele, tran.get("nrlais_kebeleid").getAsString());
        }
        // A uid that was never inserted must give a null res rather than an error.
        assertEquals(null, c.res(c.get("/api/get_tran?txuid=" + uid())));
        // A fresh Client has no session, so even an existing uid is refused.
        assertEquals("Not logged in", new Client().get("/api/get_tran?txuid=" + uids[0]).get("error").getAsString());
    }

    @Test
    public void loginNeedsUserAndPassword() throws Exception {
        // Username and woreda are set but the password is empty, so the error text must mention
        // "password".
        JsonObject ret = new Client().post("/api/login", "username=tester&password=&woreda=030201");
        assertTrue(ret.get("error").getAsString().contains("password"));
    }

    @Test
    public void untranslatedKeyAnswersItselfWithArguments() {
        // With no translation, the key itself comes back with {0} and {1} filled by 3 and "x";
        // without arguments the placeholder stays as written.
        assertEquals("Parcel 3 of x", Lang.tran("am-et", "Parcel {0} of {1}", 3, "x"));
        assertEquals("{0} only", Lang.tran("om-et", "{0} only"));
    }
}
