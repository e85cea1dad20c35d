/*
 * Accepts one LADM.Holding as JSON from a logged-in user and stores it through
 * TransactionFacade.dumpMigrationData only when no matching holding exists. Matching uses the
 * holding's uhid when present, otherwise its first parcel's adjudicationID; with neither, the
 * holding is always stored. The StringRet reply carries the dumpMigrationData result in res. A
 * null res with no error means a match was found, and a set error carries the failure message.
 */
package com.elrelio.nrlais.controller.routes.api;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.model.CMSSTaskGeom;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.repo.MainFacade;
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

import org.apache.commons.lang3.StringUtils;

@WebServlet("/api/land_record")
public class APIDumpLandRecord extends APIBase{

    static class TaskGeomRet extends GSONUtil.JSONRet<CMSSTaskGeom[]>{
    }
    
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.StringRet ret = new GSONUtil.StringRet();
        
        try(ServletInputStream ins = req.getInputStream()){
            try (JsonReader reader = new JsonReader(new InputStreamReader(ins, "UTF-8"))) {
                try {
                    assertLogedInUser(req, resp);
                    LADM.Holding data = GSONUtil.getAdapter(LADM.Holding.class).read(reader);
                    
                    LADM.Holding existing=null;
                    // uhid takes precedence: when it is non-empty, parcel adjudication ids are not
                    // consulted, even if the uhid lookup finds nothing.
                    if(!StringUtils.isEmpty(data.uhid)){
                        existing = new MainFacade(Startup.getSessionByRequest(req)).getHoldingByUHID(data.uhid);
                    } else if(data.parcels.size()>0){
                        existing = new MainFacade(Startup.getSessionByRequest(req)).getHoldingByAdjID(data.parcels.get(0).adjudicationID);
                    }
                    
                    if(existing==null){
                        TransactionFacade facade = new TransactionFacade(Startup.getSessionByRequest(req));
                        ret.res = facade.dumpMigrationData(data);
                    } else{
                        ret.res = null; // when existing is not null it means the data is already uploaded
                    }
                } catch(Exception ex){
                    Logger.getLogger(APIDumpLandRecord.class.getName()).log(Level.SEVERE, null, ex);
                    ret.error="Error: " + ex.getMessage();
                }
            }
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");

            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.StringRet.class).write(writer, ret);
            writer.close();
        }
        
    }
    
}
