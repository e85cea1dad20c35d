/*
 * Sends a stored document's bytes with the document's own content type to a signed-in user. On any
 * failure, including no session or no file, it logs the exception and answers with a JSON VoidRet
 * that carries the message.
 */
package com.elrelio.nrlais.controller.routes.api;

import com.google.gson.stream.JsonWriter;
import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.model.SourceDocument;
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
 * GET uid: the file of the document, with its mime type; an error answer when it has none.
 */
@WebServlet("/api/document")
public class APIDocument extends APIBase {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.VoidRet ret = new GSONUtil.VoidRet();
        try {
            String uid = req.getParameter("uid");
            // getSessionByRequest throws when nobody is signed in, so no file is sent without a
            // session.
            SourceDocument doc = new MainFacade(Startup.getSessionByRequest(req)).getDocument(uid, true);
            // A document without file bytes is treated like a missing one.
            if (doc == null || doc.fileImage == null) {
                throw new IllegalArgumentException("No document file found for:" + uid);
            }
            resp.setContentType(doc.mimeType);
            try (ServletOutputStream out = resp.getOutputStream()) {
                out.write(doc.fileImage);
            }
            // Returning here keeps the JSON error answer below from being written after the file.
            return;
        } catch (Exception ex) {
            Logger.getLogger(APIDocument.class.getName()).log(Level.SEVERE, null, ex);
            // Unlike the other API servlets, this message has no "Error: " prefix.
            ret.error = ex.getMessage();
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.VoidRet.class).write(writer, ret);
            writer.close();
        }
    }
}
