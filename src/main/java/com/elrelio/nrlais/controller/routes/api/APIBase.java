package com.elrelio.nrlais.controller.routes.api;

import com.elrelio.nrlais.Startup;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class APIBase extends HttpServlet {
    /**
     * The signed-in user's name; throws IllegalStateException when nobody is signed in.
     */
    protected String assertLogedInUser(HttpServletRequest req, HttpServletResponse resp) {
        return Startup.getSessionByRequest(req).userName;
    }
}
