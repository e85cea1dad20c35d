/*
 * Controls background map-generation jobs held in the shared MapGenerator.worker registry, keyed
 * by job id. POST builds a parcel mapper for the requested map type, creates a generator bound to
 * the HTTP session and user, starts it, and returns its id. Clients then pass that id to GET,
 * which polls the job's status or fetches its legend, and to PUT, which stops the job. Every
 * registry lookup here holds the lock on MapGenerator.worker, and each handler reports failures in
 * its JSON envelope.
 */
package com.elrelio.nrlais.controller.routes.api;

import com.google.gson.stream.JsonWriter;
import com.elrelio.nrlais.NRLAISWorker;
import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.repo.MapGenerator;
import com.elrelio.nrlais.repo.ParcelMapper;
import com.elrelio.nrlais.repo.report.MapParcelByHK;
import com.elrelio.nrlais.repo.report.MapParcelBylanduse;
import com.elrelio.nrlais.util.GSONUtil;
import com.elrelio.nrlais.util.ELRELIOLangUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/api/tmap_status")
public class APIMapGeneratorStatus extends APIBase {

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.VoidRet ret = new GSONUtil.VoidRet();
        try {
            // The login check runs before the job is touched. Any exception it raises skips the
            // stop and ends up as the error message.
            super.assertLogedInUser(req, resp);
            String id = req.getParameter("id");
            // Holding the registry's monitor keeps the lookup and the stop call together with
            // respect to other code that locks the same object.
            synchronized (MapGenerator.worker) {
                MapGenerator mgen = MapGenerator.worker.get(id);
                mgen.stop();
            }
            ret.error = null;
        } catch (Exception ex) {
            Logger.getLogger(APIMapGeneratorStatus.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();

        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.VoidRet.class).write(writer, ret);
            writer.close();
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        NRLAISWorker.StatusInfoRet ret = new NRLAISWorker.StatusInfoRet();
        try {
            super.assertLogedInUser(req, resp);
            String cmd = req.getParameter("cmd");
            String id = req.getParameter("id");
            // The comparison ignores case, so any capitalisation of getlegend is routed to the
            // legend. processGetLegend writes the whole response itself, and the return prevents a
            // second envelope from being written to the same stream.
            if (ELRELIOLangUtils.compareCaseInsensitive(cmd, "getlegend") == 0) {
                processGetLegend(req, resp, id);
                return;
            }
            synchronized (MapGenerator.worker) {
                MapGenerator mgen = MapGenerator.worker.get(id);
                // The status arguments are fixed at 0 and -1 for this poll.
                ret.res = mgen.getStatus(0, -1);
                ret.error = null;
            }
        } catch (Exception ex) {
            Logger.getLogger(APIMapGeneratorStatus.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
            ret.res = null;

        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(NRLAISWorker.StatusInfoRet.class).write(writer, ret);
            writer.close();
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.StringRet ret = new GSONUtil.StringRet();
        try {
            String mapType = req.getParameter("map");
            // The map parameter is read before the login check. If it is absent, the switch on a
            // null String throws NullPointerException, which the catch reports.
            String userName = super.assertLogedInUser(req, resp);
            ParcelMapper mapper = null;
            switch (mapType) {
                case "hhead_type":
                    mapper = new MapParcelByHK(-1, 0.0, 0.0);
                    break;
                case "land_type":
                    mapper = new MapParcelBylanduse(Long.MIN_VALUE, Long.MAX_VALUE);
                    break;
                default:
                    throw new IllegalArgumentException(mapType + " is not a valid map type");
            }
            // The generator records the servlet session id and the name returned by the login
            // check.
            MapGenerator gen = new MapGenerator(mapper, req.getSession().getId(), userName);
            // The id is stored before generation starts. If generateMap throws, the catch resets
            // the result to null, so the client receives only the error.
            ret.res = gen.getId();
            gen.generateMap(Startup.getSessionByRequest(req), null);
        } catch (Exception ex) {
            Logger.getLogger(APIMapGeneratorStatus.class.getName()).log(Level.SEVERE, null, ex);
            // Unlike GET and PUT, this message carries an "Error: " prefix.
            ret.error = "Error: " + ex.getMessage();
            ret.res = null;

        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.StringRet.class).write(writer, ret);
            writer.close();
        }
    }

    /**
     * Binds the envelope to the mapper's legend type so it can be serialised through GSONUtil.
     */
    static class LegendRet extends GSONUtil.JSONRet<ParcelMapper.MapLegend> {

    }

    /**
     * Reached only from doGet after the login check. This method writes the complete response, and
     * the legend is fetched through the static MapGenerator.getLegend rather than through the
     * locked registry.
     */
    private void processGetLegend(HttpServletRequest req, HttpServletResponse resp, String id) throws IOException {
        LegendRet ret = new LegendRet();
        try {
            ret.res = MapGenerator.getLegend(id);

        } catch (Exception ex) {
            Logger.getLogger(APIMapGeneratorStatus.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
            ret.res = null;

        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(LegendRet.class).write(writer, ret);
            writer.close();
        }
    }
}
