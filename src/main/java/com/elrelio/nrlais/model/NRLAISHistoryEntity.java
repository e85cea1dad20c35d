package com.elrelio.nrlais.model;

/**
 * The administrative fields of an archived record.
 */
public class NRLAISHistoryEntity {
    public String csaregionid;
    public String nrlais_zoneid;
    public String nrlais_woredaid;
    public String nrlais_kebeleid;
}
