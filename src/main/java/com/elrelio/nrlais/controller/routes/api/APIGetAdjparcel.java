/*
 * Handles GET requests that look up the parcels adjacent to one parcel within a named schema and
 * return them as JSON. The result or the exception message goes into a single envelope, which is
 * written whether or not the lookup succeeded.
 */
package com.elrelio.nrlais.controller.routes.api;

import com.google.gson.stream.JsonWriter;
import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.repo.MainFacade;
import com.elrelio.nrlais.util.GSONUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/api/get_adj_parcel")
public class APIGetAdjparcel extends APIBase {
    /**
     * Subclassing fixes the generic type argument to a list of parcels, so a concrete class object
     * can be handed to GSONUtil.getAdapter.
     */
    static class ParcelListRet extends GSONUtil.JSONRet<List<LADM.Parcel>> {
    }
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ParcelListRet ret = new ParcelListRet();
        try {
            String schema = req.getParameter("schema");
            String parcelUID = req.getParameter("parcel_uid");
            // Absent query parameters reach the facade as null, since getParameter returns null
            // for them. The third argument is fixed at 63 for this endpoint.
            ret.res = new MainFacade(Startup.getSessionByRequest(req)).getAdjacentParcels(schema,parcelUID,63);
            ret.error = null;
        } catch (Exception ex) {
            Logger.getLogger(ParcelListRet.class.getName()).log(Level.SEVERE, null, ex);
            // On failure the client gets only the message and a null result, so it cannot mistake
            // partial data for a real answer.
            ret.error = ex.getMessage();
            ret.res = null;

        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(ParcelListRet.class).write(writer, ret);
            // The OutputStreamWriter buffers characters, and try-with-resources closes only the
            // servlet stream. Closing the writer here flushes the JSON before the stream is
            // closed.
            writer.close();
        }
    }
}
