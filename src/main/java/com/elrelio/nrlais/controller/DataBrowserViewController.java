/*
 * Adds nothing to ViewControllerBase; the constructor only forwards the request and response and
 * declares no checked exceptions.
 */
package com.elrelio.nrlais.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataBrowserViewController extends ViewControllerBase {

    public DataBrowserViewController(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }
    
}
