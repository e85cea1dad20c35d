/*
 * Reads optional JSON search settings from the request parameter setting at construction and
 * exposes them to the page, including a JavaScript selector for the container element.
 */
package com.elrelio.nrlais.controller;

import com.elrelio.nrlais.util.GSONUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class HoldingSearchViewController extends ViewControllerBase{
    public static class Settings{
        public String containerEl=null;
        public boolean pickHolding=true;
        public boolean pickParcel=false;
        public boolean pickParty=false;
    }
    
    public Settings setting;

    public HoldingSearchViewController(HttpServletRequest request, HttpServletResponse response) throws IOException {
        super(request, response);
        String settingJson = request.getParameter("setting");
        // An absent or empty parameter falls back to the defaults: pick holdings only, with no
        // container element.
        if(StringUtils.isEmpty(settingJson)){
            setting = new Settings();
        }else{
            setting = GSONUtil.getAdapter(Settings.class).fromJson(settingJson);
        }
    }
    
    /**
     * Returns JavaScript source text: the bare literal null, or a quoted id selector with the
     * value escaped, so a containerEl of "map" gives '#map'.
     */
    public String objectID(){
        if(setting.containerEl==null)
            return "null";
        return "'#" + StringEscapeUtils.escapeEcmaScript(setting.containerEl) + "'";
    }
    
    
}
