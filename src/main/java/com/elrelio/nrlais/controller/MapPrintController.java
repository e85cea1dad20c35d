/*
 * Builds a parcel map for one kebele when the request carries kebele, picking the mapper by the
 * type parameter. It then exposes the generated map id and its legend to the view. With an empty
 * kebele nothing is generated, and id and legend stay null.
 */
package com.elrelio.nrlais.controller;

import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.repo.MapGenerator;
import com.elrelio.nrlais.repo.ParcelMapper;
import com.elrelio.nrlais.repo.report.MapParcelByHK;
import com.elrelio.nrlais.repo.report.MapParcelBylanduse;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class MapPrintController extends ViewControllerBase {
    String id;
    String type;
    String kebele;
    ParcelMapper.MapLegend legend;
    String sld;
    
    public String type(){
        return type;
    }
    
    public MapPrintController(HttpServletRequest request, HttpServletResponse response) throws IOException, SQLException {
        super(request, response);
        type = request.getParameter("type");
        kebele = request.getParameter("kebele");
        if(!StringUtils.isEmpty(kebele)){
            ParcelMapper mapper;
            // type must be set whenever kebele is. A null type makes the switch throw
            // NullPointerException, and any value other than the two cases throws
            // IllegalArgumentException.
            switch(type){
                case "land_use_type":
                     mapper = new MapParcelBylanduse(0L,0L);
                    break;
                case "household_head_type":
                     mapper = new MapParcelByHK(0,0.0,0.0);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid map type:" + type);
                    
            }
            UserSession session = Startup.getSessionByRequest(request);
            MapGenerator gen = new MapGenerator(mapper, session.sessionID, session.userName);
            // generateMap must run first, because the id read next, and the legend looked up by
            // that id, both come from the generated map.
            gen.generateMap(session, kebele);
            id = gen.getId();
            legend = MapGenerator.getLegend(gen.getId());
            
        }
        
    }
    
    public String getId() {
        return id;
    }

    public String kebele() {
        return kebele;
    }

    public ParcelMapper.MapLegend getLegend() {
        return legend;
    }
    
}
