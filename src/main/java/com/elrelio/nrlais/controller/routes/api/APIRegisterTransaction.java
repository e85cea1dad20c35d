/*
 * Handles POST requests that register a transaction. The request body is read as UTF-8 JSON and
 * parsed into an LATransaction by Startup.readTransaction, then saved through TransactionFacade.
 * The returned string or the error message is sent back in a JSON envelope. The request stream is
 * closed before the response stream is opened.
 */
package com.elrelio.nrlais.controller.routes.api;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.repo.TransactionFacade;
import com.elrelio.nrlais.util.GSONUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/api/register_transaction")
public class APIRegisterTransaction extends APIBase {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.StringRet ret = new GSONUtil.StringRet();

        // Only exceptions raised inside the innermost try are caught. An IOException from opening
        // or closing these streams leaves the method without writing any JSON envelope.
        try (ServletInputStream input = req.getInputStream()) {
            try (JsonReader reader = new JsonReader(new InputStreamReader(input, "UTF-8"))) {
                try {
                    // Login is asserted before the body is parsed, so an unauthenticated request
                    // never gets as far as building a transaction.
                    super.assertLogedInUser(req, resp);
                    LATransaction tran = Startup.readTransaction(reader);
                    // The second argument to saveTransaction is fixed at true here. The string it
                    // returns becomes the response result.
                    ret.res = new TransactionFacade(Startup.getSessionByRequest(req)).saveTransaction(tran, true);
                } catch (Exception ex) {
                    Logger.getLogger(APIRegisterTransaction.class.getName()).log(Level.SEVERE, null, ex);
                    // The "Error: " prefix matches the map-generation POST handler.
                    ret.error = "Error: " + ex.getMessage();
                }
            }
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.StringRet.class).write(writer, ret);
            // Closing the writer flushes the buffered JSON into the servlet stream before
            // try-with-resources closes that stream.
            writer.close();
        }
    }

}
