/*
 * Changes a transaction's state for the signed-in user and answers with a JSON VoidRet; any
 * exception, including a missing sign-in, is logged and its message becomes the error text.
 */
package com.elrelio.nrlais.controller.routes.api;

import com.google.gson.stream.JsonWriter;
import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.repo.MainFacade;
import com.elrelio.nrlais.util.GSONUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * POST txuid, cmd (accept, approve, cancel) and note: moves a transaction to its next state.
 */
@WebServlet("/api/change_tran_state")
public class APIChangeTransactionState extends APIBase {
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.VoidRet ret = new GSONUtil.VoidRet();
        try {
            // Throws IllegalStateException without a signed-in session, so the answer's error
            // reads "Error: Not logged in".
            super.assertLogedInUser(req, resp);
            // Parameters are passed as read, so a missing one arrives as null.
            new MainFacade(Startup.getSessionByRequest(req)).changeTransactionState(req.getParameter("txuid"), req.getParameter("cmd"), req.getParameter("note"));
        } catch (Exception ex) {
            Logger.getLogger(APIChangeTransactionState.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = "Error: " + ex.getMessage();
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.VoidRet.class).write(writer, ret);
            // Closing the writer flushes its buffered text to the stream; without it the answer
            // could reach the client empty.
            writer.close();
        }
    }
}
