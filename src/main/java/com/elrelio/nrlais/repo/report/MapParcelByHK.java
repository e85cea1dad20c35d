/*
 * Colours parcels on a map by the kind of holder of their holding: male, female, joint,
 * institutional or no data. getClasses builds the five-entry legend, and each id in it is a value
 * that classifyParcel can return. classifyParcel loads the parcel's land record from the inventory
 * schema by its UPI, then reads the holding's holders in order.
 */
package com.elrelio.nrlais.repo.report;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.repo.GetLADM;
import com.elrelio.nrlais.repo.ParcelMapper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MapParcelByHK implements ParcelMapper {
    private int status;

    private double first;
    private double second;
   

    static final int MALE_HEADED=1;
    static final int FEMALE_HEADED=2;
    static final int JOINT_HEADED=3;
    static final int INSTITUION_HEADED=4;
    static final int NO_DATA=5;

    public MapParcelByHK(int status, double first, double second) {
        this.status = status;
        this.first = first;
        this.second = second;   
    }
     @Override
    public MapLegend getClasses() {
        ArrayList<ParcelClass> classes = new ArrayList<>();
        classes.add(new ParcelClass(MALE_HEADED, "Male headed", "#00FF00"));
        classes.add(new ParcelClass(FEMALE_HEADED, "Female headed", "#0000FF"));
        classes.add(new ParcelClass(JOINT_HEADED, "Joint headed", "#FF00FF"));
        classes.add(new ParcelClass(INSTITUION_HEADED, "Institutional", "#800000"));
        classes.add(new ParcelClass(NO_DATA, "No Data", "#121212"));
        MapLegend leg = new MapLegend();
        leg.setClasses(classes);
        leg.setTitle("Parcel by type of Household Head");
        return leg;
    }

    @Override
    public int classifyParcel(UserSession session, Connection con, String upi) throws SQLException {
        LADM l = null;
        try {
            // An IOException is only logged and leaves l null, so that parcel is classed NO_DATA
            // instead of failing the map.
            l = new GetLADM(session, "nrlais_inventory").getByParcelUPID(con, upi, 63);
        } catch (IOException ex) {
            Logger.getLogger(MapParcelByHK.class.getName()).log(Level.SEVERE, null, ex);
        }
        if(l==null || l.holding==null)
            return NO_DATA;
        int val = NO_DATA;
        // Trace: [male] gives MALE_HEADED, [female, male] gives FEMALE_HEADED then JOINT_HEADED,
        // [male, company] ends INSTITUION_HEADED, and a first holder with a sex other than 1 or 2
        // stops at NO_DATA. An empty holder list also stays NO_DATA.
        for(LADM.Right r: l.holding.getHolders()){
            // Any non-natural holder, in any position, overrides whatever was decided so far and
            // ends the scan.
            if(r.party.partyType!=LADM.Party.PARTY_TYPE_NATURAL){
                val =  INSTITUION_HEADED;
                break;
            }
            // Only the first natural holder's sex is looked at. Every later natural holder makes
            // the parcel joint, whatever its sex.
            if(val==NO_DATA){
                if(r.party.sex==1)
                    val=MALE_HEADED;
                else if(r.party.sex==2)
                    val=FEMALE_HEADED;
                else{
                    val=NO_DATA;
                    break;
                }
            }
            else{
                val=JOINT_HEADED;
            }
        }
        return val;
    }
}
