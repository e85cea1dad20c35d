/*
 * Holds a kebele's ID, multilingual name and geometry, and offers static helpers that stamp
 * entities with administrative and audit fields. fixNRLAISEntityFileds first calls setAdminFields,
 * which walks kebele to woreda to zone to region through CodeService lookups. It then records the
 * session user and the current time.
 */
package com.elrelio.nrlais.model;

import com.elrelio.nrlais.CodeService;
import com.elrelio.nrlais.UserSession;

import java.util.Calendar;

import org.postgis.MultiPolygon;

public class KebeleInfo {
    public String kebeleID;
    public MultiLangString name;
    /**
     * A new instance starts with an empty PostGIS multipolygon prefixed by an SRID tag rather than
     * null.
     */
    public String geometry = "SRID=20137;" + new MultiPolygon().toString();

    /**
     * Creation fields are written only when newRecord is true, and they copy the same user and
     * timestamp, so both audit pairs match on insert. Because setAdminFields runs first, a failed
     * code lookup throws before any audit field is touched.
     */
    public static void fixNRLAISEntityFileds(CodeService cs, UserSession session, String kebele, NRLAISEntity e, boolean newRecord) throws Exception {
        setAdminFields(cs, e, kebele);
        e.syslastmodby=session.userName;
        e.syslastmoddate= Calendar.getInstance().getTimeInMillis();
        if(newRecord) {
            e.syscreateby= e.syslastmodby;
            e.syscreatedate=e.syslastmoddate;
        }
    }

    /**
     * Each lookup feeds the next, so the order kebele, woreda, zone, region must be kept.
     */
    public static void setAdminFields(CodeService cs, NRLAISHistoryEntity e, String kebele) throws Exception {
        e.nrlais_kebeleid=kebele;
        e.nrlais_woredaid=cs.woredaIDOfKebeleID(kebele);
        e.nrlais_zoneid=cs.zoneIDOfWoredaID(e.nrlais_woredaid);
        e.csaregionid=cs.regionIDoFZoneID(e.nrlais_zoneid);
    }
    /**
     * Same lookup chain as the NRLAISHistoryEntity overload, applied to an NRLAISEntity.
     */
    public static void setAdminFields(CodeService cs, NRLAISEntity e, String kebele) throws Exception {
        e.nrlais_kebeleid=kebele;
        e.nrlais_woredaid=cs.woredaIDOfKebeleID(kebele);
        e.nrlais_zoneid=cs.zoneIDOfWoredaID(e.nrlais_woredaid);
        e.csaregionid=cs.regionIDoFZoneID(e.nrlais_zoneid);
    }

    /**
     * Throws NullPointerException if name has not been set.
     */
    public CodeText codeText(String lang) {
        return new CodeText(kebeleID,name.text(lang));
    }
}
