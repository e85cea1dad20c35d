/*
 * Carries a description and GeoJSON content with a rectangle given by x, y, width and height.
 */
package com.elrelio.nrlais.model.map;

public class MapData {
    public String description;
    public GeoJSON gj;
    public double x;
    public double y;
    public double width;
    public double height;

}
