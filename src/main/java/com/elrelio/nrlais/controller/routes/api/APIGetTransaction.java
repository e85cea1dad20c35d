/*
 * Handles GET requests that load a single transaction by the txuid query parameter through
 * MainFacade. The transaction, or the exception message with a null result, is returned in a JSON
 * envelope.
 */
package com.elrelio.nrlais.controller.routes.api;

import com.google.gson.stream.JsonWriter;
import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.model.LATransaction;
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

@WebServlet("/api/get_tran")
public class APIGetTransaction extends APIBase{

    /**
     * Binds the generic envelope to LATransaction so GSONUtil.getAdapter receives a concrete
     * class.
     */
    static class TranRet extends GSONUtil.JSONRet<LATransaction> {
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        TranRet ret = new TranRet();
        try {
            String txuid = req.getParameter("txuid");
            // The second argument is fixed at false for this endpoint. A missing txuid is passed
            // on as null.
            ret.res = new MainFacade(Startup.getSessionByRequest(req)).getTransaction(txuid,false);
            ret.error = null;
        } catch (Exception ex) {
            Logger.getLogger(APIGetTransaction.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
            ret.res = null;

        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            // The envelope is written on both the success and the failure path, so clients always
            // receive JSON.
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(TranRet.class).write(writer, ret);
            // Closing the writer flushes its buffered characters; without this the response body
            // could be lost when the outer stream closes.
            writer.close();
        }
    }

}
