/*
 * Serves a boundary-correction edit task as JSON. The request goes to
 * CMSSBoundaryCorrectionViewController, and its task, parcels and geoms are copied into an
 * EditTaskData and written out.
 */
package com.elrelio.nrlais.controller.routes.api;

import com.google.gson.stream.JsonWriter;
import com.elrelio.nrlais.controller.tran.CMSSBoundaryCorrectionViewController;
import com.elrelio.nrlais.model.CMSSEditParcelTask;
import com.elrelio.nrlais.model.CMSSTaskGeom;
import com.elrelio.nrlais.model.LADM;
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

@WebServlet("/api/edit_task")
public class APICMSSEditTaskData extends APIBase {
    /**
     * This is the JSON response body. error stays null on success, and the data fields stay null
     * when loading fails.
     */
    public static class EditTaskData{
        public String error=null;
        public CMSSEditParcelTask task = null;
        public List<LADM.Parcel> parcels = null;
        public List<CMSSTaskGeom> geoms = null;
    }
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        EditTaskData ret = new EditTaskData();
        try{
            CMSSBoundaryCorrectionViewController controller = new CMSSBoundaryCorrectionViewController(req, resp);
            ret.task = controller.task;
            ret.parcels = controller.parcels;
            ret.geoms = controller.geoms;
        } catch (Exception ex) {
            Logger.getLogger(APICMSSEditTaskData.class.getName()).log(Level.SEVERE, null, ex);
            ret.error=ex.getMessage();
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");

            // The body is written as UTF-8 through the shared Gson adapter.
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(EditTaskData.class).write(writer, ret);
            writer.close();
        }
    }
}
