/*
 * Base fields shared by stored entities: four administrative unit IDs plus creation and
 * last-modification audit data, with times held as epoch milliseconds.
 */
package com.elrelio.nrlais.model;

public class NRLAISEntity {
    public String csaregionid;
    public String nrlais_zoneid;
    public String nrlais_woredaid;
    public String nrlais_kebeleid;
    public String syscreateby;
    public long syscreatedate;
    public String syslastmodby;
    public long syslastmoddate;
}
