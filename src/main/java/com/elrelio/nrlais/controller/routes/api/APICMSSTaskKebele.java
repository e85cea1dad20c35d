/*
 * Both handlers reply with a GSONUtil JSON envelope. They catch every exception, log it and put
 * its message in error instead of failing the request. GET goes from the task uid to the task,
 * then to its transaction, and returns that transaction's nrlais_kebeleid as res. POST parses a
 * CMSSTask.TaskGeomAssignment from the body and passes it to TransactionFacade.assignGeometry.
 */
package com.elrelio.nrlais.controller.routes.api;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.model.CMSSTask;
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

/**
 * GET returns the kebele of the transaction a CMSS task belongs to; POST assigns task geometry
 */
@WebServlet("/api/task_kebele")
public class APICMSSTaskKebele  extends APIBase{
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.StringRet ret = new GSONUtil.StringRet();
        try{
            // A missing or unknown task_uid leads to the IllegalArgumentException below, so the
            // response carries that message with res null.
            String task_uid = req.getParameter("task_uid");
            
            MainFacade facade = new MainFacade(Startup.getSessionByRequest(req));
            CMSSTask task = facade.getTask(task_uid, false);
            if(task==null)
                throw new IllegalArgumentException("No transaction found for task:" +  task_uid);
            ret.res = facade.getTransaction(task.transactionUID, false).nrlais_kebeleid;
            // Cleared explicitly so a successful response reports error as null.
            ret.error=null;
        } catch (Exception ex) {
            Logger.getLogger(APICMSSTaskKebele.class.getName()).log(Level.SEVERE, null, ex);
            ret.error=ex.getMessage();
            ret.res = null;
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");

            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.StringRet.class).write(writer, ret);
            writer.close();
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.VoidRet ret = new GSONUtil.VoidRet();
        
        try(ServletInputStream ins = req.getInputStream()){
            try (JsonReader reader = new JsonReader(new InputStreamReader(ins, "UTF-8"))) {
                try {
                    // The login check sits inside the try, so its failure is reported like any
                    // other error, and it runs before the body is parsed.
                    assertLogedInUser(req, resp);
                    CMSSTask.TaskGeomAssignment data = GSONUtil.getAdapter(CMSSTask.TaskGeomAssignment.class).read(reader);
                    TransactionFacade facade = new TransactionFacade(Startup.getSessionByRequest(req));
                    facade.assignGeometry(data, true);
                } catch(Exception ex){
                    Logger.getLogger(APICMSSTaskKebele.class.getName()).log(Level.SEVERE, null, ex);
                    // The message gets an "Error: " prefix; error is assigned only here.
                    ret.error="Error: " + ex.getMessage();
                }
            }
        }
        // The request stream is already closed when the response is written.
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");

            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.VoidRet.class).write(writer, ret);
            writer.close();
        }
        
    }
    
    
    
    
}
