/*
 * Signs a user in through a new WORLAISClient, then binds a UserSession holding that client to a
 * fresh HTTP session id and lists it through Startup. The JSON StringRet carries the user name, or
 * the error text when any step throws.
 */
package com.elrelio.nrlais.controller.routes.api;

import com.google.gson.stream.JsonWriter;
import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.worlais.WORLAISClient;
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
 * POST username, password, woreda and lang: signs in through the WORLAIS client and keeps a new
 * session; the answer is the user name.
 */
@WebServlet("/api/login")
public class APILogin extends APIBase {
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.StringRet ret = new GSONUtil.StringRet();
        try {
            String userName = req.getParameter("username");
            WORLAISClient client = new WORLAISClient();
            // If login throws, no session is created or stored.
            client.login(userName, req.getParameter("password"), req.getParameter("woreda"));
            req.getSession(true);
            // changeSessionId needs an existing session, hence getSession(true) first; the id the
            // client held before signing in no longer names this session.
            req.changeSessionId();
            // The id is read after the change; lang is kept as sent, and UserSession.lang() turns
            // unknown values into en-us.
            Startup.setSession(req, new UserSession(req.getSession().getId(), userName, client, req.getParameter("lang")));
            ret.res = userName;
        } catch (Exception ex) {
            Logger.getLogger(APILogin.class.getName()).log(Level.SEVERE, null, ex);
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
