/*
 * Reads settings from JVM system properties or the nrlais.properties resource, opens PostgreSQL
 * connections with the geometry type registered, and tracks signed-in UserSessions in each HTTP
 * session's attribute and in one shared list. setSession stores a session and adds it to that
 * list; the container's sessionDestroyed callback removes it again. readTransaction binds a
 * transaction's data object to the class getDataClass picks for its transactionType, and
 * readPostedArrayObject binds each element of a posted JSON array.
 */
package com.elrelio.nrlais;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.tran.BoundaryCorrectionTransactionData;
import com.elrelio.nrlais.model.tran.ConsolidationTransactionData;
import com.elrelio.nrlais.model.tran.DataMigrationTransactionData;
import com.elrelio.nrlais.model.tran.ExOfficioTransactionData;
import com.elrelio.nrlais.model.tran.ExpropriationTransactionData;
import com.elrelio.nrlais.model.tran.InheritanceWithOutWillTransactionData;
import com.elrelio.nrlais.model.tran.InheritanceWithWillTransactionData;
import com.elrelio.nrlais.model.tran.ReallocationTransactionData;
import com.elrelio.nrlais.model.tran.RentTransactionData;
import com.elrelio.nrlais.model.tran.RestrictiveInterestTransactionData;
import com.elrelio.nrlais.model.tran.ServitudeTransactionData;
import com.elrelio.nrlais.model.tran.SimpleCorrectionData;
import com.elrelio.nrlais.model.tran.SpecialCaseTransactionData;
import com.elrelio.nrlais.model.tran.SplitHoldingTransactionData;
import com.elrelio.nrlais.model.tran.TransferTransactionData;
import com.elrelio.nrlais.util.GSONUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.postgis.PGgeometry;
import org.postgresql.PGConnection;

/**
 * Settings, database connections and the signed-in sessions of the application.
 */
@WebListener
public class Startup implements HttpSessionListener {
    /**
     * Key under which the UserSession is stored in the HttpSession; setSession writes it, and
     * getSessionByRequest and sessionDestroyed read it.
     */
    static final String SESSION_ATTRIBUTE = "nrlais.session";
    static Properties config = null;
    /**
     * Shared by all request threads; every read or change here synchronizes on the list itself.
     */
    static final List<UserSession> activeSessions = new ArrayList<>();

    /**
     * A JVM system property of the same name wins over nrlais.properties.
     */
    public static String getAppConfig(String key, String defaultValue) {
        // A system property wins even when the file has the key; e.g. starting the JVM with
        // -DdbUser=x makes getAppConfig("dbUser", "postgres") return x.
        String v = System.getProperty(key);
        if (v != null) {
            return v;
        }
        synchronized (Startup.class) {
            // The null check sits inside the lock, so only the first caller loads the file and two
            // threads can't both load it.
            if (config == null) {
                config = new Properties();
                try (InputStream in = Startup.class.getResourceAsStream("/nrlais.properties")) {
                    // Without the resource the Properties stay empty, and every key falls back to
                    // its default.
                    if (in != null) {
                        config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                } catch (IOException ex) {
                    throw new IllegalStateException("Can't read nrlais.properties", ex);
                }
            }
        }
        return config.getProperty(key, defaultValue);
    }

    /**
     * A new connection each call, which the caller closes.
     */
    public static Connection getNRLAISConnection() throws SQLException {
        try {
            // Loads the driver class explicitly; a missing driver is wrapped so callers handle
            // only SQLException.
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException ex) {
            throw new SQLException(ex);
        }
        // URL, user and password each go through getAppConfig, so a system property or the file
        // can replace the built-in default.
        Connection con = DriverManager.getConnection(getAppConfig("dbUrl", "jdbc:postgresql://127.0.0.1:55432/nrlais"),
                getAppConfig("dbUser", "postgres"), getAppConfig("dbPassword", ""));
        // Registers PGgeometry for the geometry type so geometry columns are read as PGgeometry
        // objects; unwrap throws SQLException if this is not a PostgreSQL connection.
        con.unwrap(PGConnection.class).addDataType("geometry", PGgeometry.class);
        return con;
    }

    public static Connection getWriteConnection() throws SQLException {
        return getNRLAISConnection();
    }

    public static UserSession getSessionByRequest(HttpServletRequest request) {
        HttpSession s = request.getSession(false);
        UserSession ret = s == null ? null : (UserSession) s.getAttribute(SESSION_ATTRIBUTE);
        // Ends here both without an HttpSession, since getSession(false) creates none, and with a
        // session lacking the attribute; the API servlets catch this and answer with its message.
        if (ret == null) {
            throw new IllegalStateException("Not logged in");
        }
        return ret;
    }

    public static void setSession(HttpServletRequest request, UserSession session) {
        request.getSession(true).setAttribute(SESSION_ATTRIBUTE, session);
        // Listed under the list's own lock so that getActiveSesssions and sessionDestroyed see a
        // consistent list.
        synchronized (activeSessions) {
            activeSessions.add(session);
        }
    }

    public static List<UserSession> getActiveSesssions(String userName) {
        // Returns a new list, so callers iterate it without holding the lock; one user signed in
        // from two browsers yields two entries.
        List<UserSession> ret = new ArrayList<>();
        synchronized (activeSessions) {
            for (UserSession s : activeSessions) {
                if (s.userName.equals(userName)) {
                    ret.add(s);
                }
            }
        }
        return ret;
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        // Read before the session goes away; it is null for a session that never signed in.
        Object s = se.getSession().getAttribute(SESSION_ATTRIBUTE);
        synchronized (activeSessions) {
            // UserSession doesn't override equals, so this removes the first entry that is the
            // very same object.
            activeSessions.remove(s);
        }
    }

    /**
     * The class of a transaction type's data.
     */
    public static Class<? extends LATransaction.TransactionData> getDataClass(int transactionType) {
        switch (transactionType) {
            case 1:
                return InheritanceWithWillTransactionData.class;
            case 2:
                return InheritanceWithOutWillTransactionData.class;
            case 3:
            // Some types share a class: 3 and 12, 4 and 5, 15 and 17.
            case 12:
                return SplitHoldingTransactionData.class;
            case 4:
            case 5:
                return TransferTransactionData.class;
            case 6:
                return ExpropriationTransactionData.class;
            case 7:
                return ReallocationTransactionData.class;
            case 8:
                return SpecialCaseTransactionData.class;
            case 9:
                return RentTransactionData.class;
            case 10:
                return ServitudeTransactionData.class;
            case 11:
                return RestrictiveInterestTransactionData.class;
            case 13:
                return ConsolidationTransactionData.class;
            case 14:
                return BoundaryCorrectionTransactionData.class;
            case 15:
            case 17:
                return SimpleCorrectionData.class;
            case 18:
                return ExOfficioTransactionData.class;
            case 100:
                return DataMigrationTransactionData.class;
        }
        // Any type not listed, e.g. 16, ends here, and so does readTransaction for such a type
        // with non-null data.
        throw new IllegalArgumentException("Transaction data not defined for transaction type:" + transactionType);
    }

    /**
     * Reads a transaction object; its data is read as the class of its transactionType.
     */
    public static LATransaction readTransaction(JsonReader reader) {
        // Parsed into a tree first so data can be taken out before binding; getAsJsonObject throws
        // IllegalStateException when the input is not a JSON object.
        JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
        // Removed so Gson binds the remaining members to LATransaction without binding data to the
        // bare TransactionData type.
        JsonElement data = obj.remove("data");
        LATransaction ret = GSONUtil.gson().fromJson(obj, LATransaction.class);
        // A missing or JSON-null data member leaves ret.data null.
        if (data != null && !data.isJsonNull()) {
            // Runs after the other members are bound, because transactionType must be known before
            // the data class is chosen.
            ret.data = GSONUtil.gson().fromJson(data, getDataClass(ret.transactionType));
        }
        return ret;
    }

    public static LATransaction readTransaction(String json) {
        return readTransaction(new JsonReader(new StringReader(json)));
    }

    /**
     * The POST body, a JSON array, as an array of the element type.
     */
    public static Object[] readPostedArrayObject(HttpServletRequest request, Type elementType) throws IOException {
        // The whole body is parsed as one UTF-8 JSON value; a body that isn't an array throws
        // IllegalStateException.
        JsonArray arr = JsonParser.parseReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8)).getAsJsonArray();
        // The array's runtime type is elementType[], so the caller can cast the result; e.g. a
        // 3-element body gives an array of length 3. elementType must be a non-primitive Class,
        // since a parameterized Type fails this cast.
        Object[] ret = (Object[]) Array.newInstance((Class<?>) elementType, arr.size());
        for (int i = 0; i < ret.length; i++) {
            ret[i] = GSONUtil.gson().fromJson(arr.get(i), elementType);
        }
        return ret;
    }
}
