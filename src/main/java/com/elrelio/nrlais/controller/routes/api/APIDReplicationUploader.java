/*
 * Accepts a ZIP archive in the multipart part named file, where each entry holds one JSON
 * ReplicationData document. Entries are read in archive order, and each is normalized and passed
 * to ReplicationFacade.uploadReplicationData before the next is read. Success redirects to the
 * replication page with msg=upload_success. Any failure, including a missing part or an unparsable
 * entry, is wrapped in ServletException, so no redirect is sent.
 */
package com.elrelio.nrlais.controller.routes.api;

import com.google.gson.TypeAdapter;
import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.replication.ReplicationData;
import com.elrelio.nrlais.replication.ReplicationFacade;
import com.elrelio.nrlais.util.GSONUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

@WebServlet("/api/replication_upload")
@MultipartConfig
public class APIDReplicationUploader extends HttpServlet {
    /**
     * For woreda ids starting with "AM", keeps only the last two slash-separated segments behind a
     * fresh "AM/" prefix: "AM/a/b/c" becomes "AM/b/c".
     */
    void hotFixWordaIDBug(ReplicationData data){
        if(data.woredaID.indexOf("AM")==0){
            String[] parts = data.woredaID.split("/");
            data.woredaID = "AM/" + parts[parts.length -2] + "/" + parts[parts.length -1];
        }
    }
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try{
            Part filePart = req.getPart("file");
            
            if(filePart == null)
                throw new ServletException("File not uploaded");
            
            try(InputStream instr = filePart.getInputStream()){
                ZipInputStream zin = new JarInputStream(instr);
                ZipEntry ent = null;
                TypeAdapter<ReplicationData> t = GSONUtil.getAdapter(ReplicationData.class);
                ReplicationFacade facade = new ReplicationFacade(Startup.getSessionByRequest(req));
                while((ent = zin.getNextEntry())!=null){
                    ReplicationData repData=null;
                    try{
                        // The reader wraps zin and is left unclosed, because closing it would
                        // close the archive stream and end the loop. Reading stops at the end of
                        // the current entry.
                        repData = t.fromJson(new InputStreamReader(zin, "UTF-8"));
                    } catch(Exception ex){
                        // The message names the failing entry; entries before it have already been
                        // passed to the facade.
                        throw new Exception("Error trying to read " + ent.getName() + "\n" + ex.getMessage());
                    }
                    hotFixWordaIDBug(repData);
                    facade.uploadReplicationData(repData);
                }
            }
            resp.sendRedirect("/replication/replication.jsp?msg=upload_success");
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
    }
    
}
