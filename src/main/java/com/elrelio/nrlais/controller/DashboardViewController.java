/*
 * Adds nothing to ViewControllerBase: the constructor only passes the request and response up,
 * though it declares IOException and SQLException.
 */
package com.elrelio.nrlais.controller;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DashboardViewController extends ViewControllerBase {
    public DashboardViewController(HttpServletRequest request, HttpServletResponse response) throws IOException, SQLException {
        super(request, response);
    }

}
