/*
 * Colours parcels on a map by their stored land-use code. getClasses lists codes 1 to 13 with a
 * name and colour each, plus the NO_DATA entry. classifyParcel loads only the parcel record, not
 * its holding, by UPI from the inventory schema and returns its land-use value unchanged. The two
 * dates given to the constructor are stored in fields.
 */
package com.elrelio.nrlais.repo.report;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.repo.GetLADM;
import com.elrelio.nrlais.repo.ParcelMapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

public class MapParcelBylanduse implements ParcelMapper {
    private long dateFrom;
    private long dateTo;

    /**
     * Kept outside the 1 to 13 range of the land-use ids, so it cannot be confused with a real
     * land use.
     */
    static final int NO_DATA = 15;

    public MapParcelBylanduse(long dateFrom, long dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;

    }

    @Override
    public MapLegend getClasses() {
        ArrayList<ParcelClass> classes = new ArrayList<>();
        classes.add(new ParcelClass(1, "Rain fed annual crops", "#00FF00"));
        classes.add(new ParcelClass(2, "Rain fed Perennial crops", "#0000FF"));
        classes.add(new ParcelClass(3, "Irrigated annual crops", "#FFFF00"));
        classes.add(new ParcelClass(4, "Irrigated perennial crops", "#FF00FF"));
        classes.add(new ParcelClass(5, "Grazing Land", "#800000"));
        classes.add(new ParcelClass(6, "Shrubland/Woodland", "#A52A2A"));
        classes.add(new ParcelClass(7, "Natural Forest", "#808000"));
        classes.add(new ParcelClass(8, "Artificial Forest", "#008000"));
        classes.add(new ParcelClass(9, "Wetland", "#800080"));
        classes.add(new ParcelClass(10, "Built-Up Areas", "#008080"));
        classes.add(new ParcelClass(11, "Bareland", "#000080"));
        classes.add(new ParcelClass(12, "Homestead ", "#FF1493"));
        classes.add(new ParcelClass(13, "Other ", "#B0C4DE"));
        classes.add(new ParcelClass(NO_DATA, "No Data", "#121212"));
        MapLegend leg = new MapLegend();
        leg.setClasses(classes);
        leg.setTitle("Parcel by Landuse Type");
        return leg;
    }

    @Override
    public int classifyParcel(UserSession session, Connection con, String upi) throws SQLException {
        // Unlike the holder map, this reads only the parcel, so a parcel without a holding can
        // still be classed.
        LADM.Parcel parcel = new GetLADM(session, "nrlais_inventory").getParcelByUPID(con, upi, 63);
                

        if (parcel == null)
            return NO_DATA;
  

        // The code is not mapped. A parcel stored with 12 is drawn as Homestead, and a value with
        // no legend entry has no class.
        return  parcel.landUse;
    }
}
