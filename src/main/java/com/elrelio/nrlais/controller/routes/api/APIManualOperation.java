/*
 * Runs one manual operation on a transaction through ManualLRManipulatorFacade for the signed-in
 * user, passing the raw request body as the operation's JSON. The result's toString goes into the
 * res of a JSON StringRet; an exception is logged instead, and its message becomes the error.
 */
package com.elrelio.nrlais.controller.routes.api;

import com.google.gson.stream.JsonWriter;
import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.repo.ManualLRManipulatorFacade;
import com.elrelio.nrlais.util.GSONUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * POST txuid and op (lock_holding, remove_holding, save_restriction) with the operation's JSON as
 * the body: changes a registered transaction by hand. The answer is what the operation returns.
 */
@WebServlet("/api/manual_operation")
public class APIManualOperation extends APIBase {
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.StringRet ret = new GSONUtil.StringRet();
        try {
            // Fails before the body is read when nobody is signed in.
            super.assertLogedInUser(req, resp);
            // The body is read whole as UTF-8 text and handed over unparsed.
            String json = IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8);
            Object res = new ManualLRManipulatorFacade(Startup.getSessionByRequest(req))
                    .executeOperation(req.getParameter("txuid"), req.getParameter("op"), json);
            // A null result stays null in res instead of becoming the text "null".
            ret.res = res == null ? null : res.toString();
        } catch (Exception ex) {
            Logger.getLogger(APIManualOperation.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = "Error: " + ex.getMessage();
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.StringRet.class).write(writer, ret);
            writer.close();
        }
    }
}
