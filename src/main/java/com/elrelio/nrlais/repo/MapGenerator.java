/*
 * Builds a thematic parcel map. The constructor writes a map header with a fresh random id and the
 * mapper's legend, then registers the generator in the shared worker map. generateMap then
 * classifies every parcel of an admin unit on a background thread and stores one data row per
 * parcel under that id. Status, message and progress fields are updated during the run so callers
 * can poll them. Static helpers read a stored legend back by id, or list the legends of registered
 * generators that belong to a user's active sessions.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.NRLAISWorker;
import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.util.GSONUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MapGenerator extends NRLAISWorker {
    
    /**
     * Shared registry from map id to generator; every put and every iteration here locks on this
     * map itself.
     */
    public static final HashMap<String, MapGenerator> worker = new HashMap<>();
    
    private ParcelMapper mapper;
    private String id;
    private String sessionID;
    private String userName;

    public MapGenerator(ParcelMapper mapper, String sesionID, String userName) throws SQLException
    {
        this.mapper = mapper;
        // Random id that keys the header row, the data rows and the worker entry alike.
        id = UUID.randomUUID().toString();
        this.sessionID = sesionID;
        this.userName = userName;
        // The header must exist and the generator be registered before generateMap writes data
        // rows under this id; a failure here leaves the constructor as an SQLException.
        addThematicMapHeader(this, mapper);
    }
    
    static void addThematicMapHeader(MapGenerator gen, ParcelMapper mapper) throws SQLException
    {
        // Class-wide lock that serializes header writes with the per-parcel inserts of every
        // generator.
        synchronized (MapGenerator.class) {
            try (Connection con = Startup.getWriteConnection())
            {
                // Two statements are sent in one call: the data of the session's earlier maps is
                // dropped, and the legend column receives the mapper's classes as JSON.
                PreparedStatement st = con.prepareStatement("delete from nrlais_report.tmap_data where mapid in (select id from nrlais_report.tmap where sessionid=?); insert into nrlais_report.tmap(id,sessionid,username,logtime,legend) values(?,?,?,?,?::JSON)");
                st.setString(1, gen.sessionID);
                st.setString(2, gen.id);
                st.setString(3, gen.sessionID);
                st.setString(4, gen.userName);
                st.setLong(5, new Date().getTime());
                st.setObject(6, GSONUtil.toJson(mapper.getClasses()));
                // The delete runs before the insert, so only data of older maps of this session is
                // removed; the new header has no data yet.
                st.execute();
                synchronized (worker) {
                    // Registered only after the statement succeeds, so a failed insert leaves no
                    // worker entry.
                    worker.put(gen.id, gen);
                }
            }
        }
    }
    
    /**
     * Returns at once while the work runs on a new thread. Status is 1 while listing parcels, 2
     * once the list query returns, 3 when classification ends or is stopped, and 4 on an
     * SQLException.
     */
    public void generateMap(UserSession session, String adminUnit)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                status= 1;
                status_message = "Loading parcel list..";         
                progress = 0.0;
                ArrayList<String> upis = new ArrayList<>();
                try (Connection con = Startup.getNRLAISConnection()) {
                    try {
                        PreparedStatement listStatement = con.prepareStatement("Select p.upid,p.geometry from nrlais_inventory.t_parcels p where nrlais_kebeleid like ?");
                        // Prefix match on the kebele id, so "0102" selects every parcel whose
                        // kebele id starts with "0102"; no admin unit selects every parcel.
                        listStatement.setString(1, adminUnit == null ? "%" : adminUnit + "%");
                        try (ResultSet rs = listStatement.executeQuery()) {
                            status = 2;
                            while (rs.next()) {
                                upis.add(rs.getString(1));
                            }
                        }
                    } catch (SQLException ex) {
                        // A failed list query is logged and ends the run with status 4.
                        Logger.getLogger(MapGenerator.class.getName()).log(Level.SEVERE, null, ex);
                        throw ex;
                    }                                                
                    
                    status_message = "Classifying parcels..";
                    double count = 0.0;
                    for (String upi : upis)
                    {
                        // stopRequested is checked before each parcel, so a stop keeps the rows
                        // already written and still ends with status 3.
                        if (stopRequested)
                            break;
                        int val = mapper.classifyParcel(session, con, upi);
                        synchronized (MapGenerator.class) {
                            // The parcel's geometry is copied into the data row by a subquery on
                            // the same upid.
                            try (PreparedStatement ps = con.prepareStatement("insert into nrlais_report.tmap_data(mapid,upid,val,geom) values (?,?,?,(Select geometry from nrlais_inventory.t_parcels where upid=?))")) {
                            ps.setString(1, id);
                            ps.setString(2, upi);
                            ps.setInt(3,  val);
                            ps.setString(4,  upi);
                            ps.execute();
                            }
                        }
                        count += 1;
                        // Fraction of parcels done: after 3 of 12 parcels progress is 0.25. With
                        // an empty list the loop never runs, so progress stays 0.0 while status
                        // still reaches 3.
                        progress = count / upis.size();
                    }
                    status_message = stopRequested ? "Classification stopped" : "Classification done";
                    status = 3;
                }
                catch (SQLException ex) {
                    status_message = "Map generation failed\n" + ex.getMessage();
                    status = 4;
                    Logger.getLogger(MapGenerator.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }).start();
    }
    
    /**
     * Parses the legend JSON stored for a map id and returns null when no header row has that id.
     */
    public static ParcelMapper.MapLegend getLegend(String id) throws SQLException, IOException
    {
        try (Connection con = Startup.getNRLAISConnection()) {            
            PreparedStatement ps = con.prepareStatement("Select legend from nrlais_report.tmap where id=?");
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if(rs.next())
                {
                    String json = rs.getString(1);
                    return GSONUtil.fromJson(ParcelMapper.MapLegend.class, json);
                }
            }
        }
        return null;        
    }
    
    /**
     * Matches by session id, so a generator counts only while its session is among the user's
     * active sessions; legends come from the in-memory mappers, not from the database.
     */
    public static List<ParcelMapper.MapLegend> getActiveMapsForUser(String userName)
    {
        HashSet<String> sessions = new HashSet<>();
        for (UserSession s : Startup.getActiveSesssions(userName))
            sessions.add(s.sessionID);
        
        List<ParcelMapper.MapLegend> ret = new ArrayList<>();
        synchronized (worker) {
        for(Map.Entry<String, MapGenerator> gen: worker.entrySet())
        {
            if(sessions.contains(gen.getValue().sessionID))
            {   
                ret.add(gen.getValue().mapper.getClasses());
            }
        }
        }
        return ret;
    }

    public String getId() {
        return id;
    }
    
    
    
}
