/*
 * Plain record of a geometry string with its parcel UID, label and area.
 */
package com.elrelio.nrlais.model;

public class CMSSTaskGeom {
    public int id;
    public String geom;
    public String parcelUID;
    public String label;
    public double area;
}
