package com.elrelio.nrlais;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrelio.nrlais.repo.MainFacade;
import com.elrelio.nrlais.worlais.WORLAISClient;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Random;
import java.util.UUID;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

/**
 * Starts the web application once, in Jetty with annotations and JSP, against the database of
 * db/setup.sh; each test signs in as a new user of a new woreda and makes its own rows.
 */
public abstract class WebTestBase {
    static Server server;
    static String base;
    static final Random random = new Random();

    @BeforeClass
    public static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }
        server = new Server(0);
        WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
        Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                AnnotationConfiguration.class.getName());
        ctx.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/target/classes/.*|.*apache-jsp.*\\.jar$");
        ctx.getMetaData().addWebInfJar(org.eclipse.jetty.util.resource.Resource.newResource(new File("target/classes")));
        ctx.setParentLoaderPriority(true);
        server.setHandler(ctx);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * A browser of its own: cookies, and the woreda and a kebele of it that it signed in to.
     */
    public static class Client {
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        public String woreda;
        public String kebele;
        /**
         * Where its parcels lie, away from other tests' parcels.
         */
        public final int ox = random.nextInt(1000000) * 1000;

        public HttpResponse<String> send(String method, String path, String body) throws Exception {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
            b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            if (body != null) {
                b.header("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "application/x-www-form-urlencoded");
            }
            return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        }

        public String page(String method, String path, String body) throws Exception {
            return send(method, path, body).body();
        }

        public JsonObject json(String method, String path, String body) throws Exception {
            return JsonParser.parseString(send(method, path, body).body()).getAsJsonObject();
        }

        public JsonObject get(String path) throws Exception {
            return json("GET", path, null);
        }

        public JsonObject post(String path, String body) throws Exception {
            return json("POST", path, body);
        }

        /**
         * The answer's res, as a string; fails with the answer's error if it has one.
         */
        public String res(JsonObject answer) {
            JsonElement e = answer.get("error");
            if (e != null && !e.isJsonNull()) {
                throw new AssertionError(e.getAsString());
            }
            JsonElement r = answer.get("res");
            return r == null || r.isJsonNull() ? null : r.isJsonPrimitive() ? r.getAsString() : r.toString();
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Signs in to a new woreda of region 03; woreda ids of the "AM/…" form use the other code
     * service.
     */
    public static Client login(boolean amhara) throws Exception {
        Client c = new Client();
        String zone = String.format("%02d", random.nextInt(100));
        String woreda = String.format("%02d", random.nextInt(100));
        String kebele = String.format("%03d", random.nextInt(1000));
        c.woreda = amhara ? "AM/" + zone + "/" + random.nextInt(100000) : "03" + zone + woreda;
        c.kebele = amhara ? c.woreda + "/" + kebele : c.woreda + kebele;
        c.res(c.post("/api/login", "username=tester&password=secret&lang=en-us&woreda=" + enc(c.woreda)));
        return c;
    }

    public static Client login() throws Exception {
        return login(false);
    }

    public static String uid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Runs SQL with parameters on the test database.
     */
    public static void sql(String sql, Object... params) throws Exception {
        try (Connection con = Startup.getNRLAISConnection()) {
            PreparedStatement ps = con.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    /**
     * The first column of the first row, as a string, or null.
     */
    public static String query(String sql, Object... params) throws Exception {
        try (Connection con = Startup.getNRLAISConnection()) {
            PreparedStatement ps = con.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * A square parcel of side 100 whose lower left corner is at x, y.
     */
    public static String square(int x, int y) {
        return String.format("POLYGON((%d %d,%d %d,%d %d,%d %d,%d %d))", x, y, x + 100, y, x + 100, y + 100, x, y + 100, x, y);
    }

    /**
     * Migrates a holding of the client's kebele with one parcel per square (lower left corners
     * given as x, y pairs), each held by the two given parties, and returns the holding's uid.
     */
    public static String migrateHolding(Client c, String party1, String party2, int... corners) throws Exception {
        StringBuilder parcels = new StringBuilder();
        for (int i = 0; i < corners.length; i += 2) {
            parcels.append(i == 0 ? "" : ",").append("{\"landUse\":").append(i / 2 + 1).append(",\"adjudicationID\":\"").append(uid())
                    .append("\",\"geometry\":\"").append(square(c.ox + corners[i], corners[i + 1])).append("\",\"rights\":[")
                    .append("{\"party\":{\"partyUID\":\"").append(party1).append("\",\"name1\":\"Abebe\",\"name2\":\"Kebede\",\"sex\":1}},")
                    .append("{\"party\":{\"partyUID\":\"").append(party2).append("\",\"name1\":\"Almaz\",\"name2\":\"Tesfaye\",\"sex\":2}}]}");
        }
        String tx = c.res(c.post("/api/land_record", "{\"nrlais_kebeleid\":\"" + c.kebele + "\",\"holdingType\":1,\"parcels\":[" + parcels + "]}"));
        return query("Select uid from nrlais_inventory.t_holdings where sourcetxuid=?::uuid", tx);
    }

    /**
     * Registers a transaction of the client's kebele, its data written as JSON with ' or ";
     * returns the answer.
     */
    public static JsonObject register(Client c, int type, String data) throws Exception {
        return c.post("/api/register_transaction", ("{'transactionType':" + type + ",'nrlais_kebeleid':'" + c.kebele + "','data':" + data + "}").replace('\'', '"'));
    }

    /**
     * Moves a transaction on with accept, approve or cancel; returns the error or null.
     */
    public static String state(Client c, String txuid, String cmd) throws Exception {
        JsonElement e = c.post("/api/change_tran_state", "txuid=" + txuid + "&cmd=" + cmd + "&note=test").get("error");
        return e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * The program's read facade for the client's session, in the given language.
     */
    public static MainFacade facade(Client c, String lang) throws Exception {
        WORLAISClient w = new WORLAISClient();
        w.login("tester", "secret", c.woreda);
        return new MainFacade(new UserSession(uid(), "tester", w, lang));
    }
}
