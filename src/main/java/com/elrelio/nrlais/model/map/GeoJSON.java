/*
 * Plain fields laid out as a GeoJSON FeatureCollection whose Features each carry a parsed geometry
 * and a property map; GetMap fills one per query.
 */
package com.elrelio.nrlais.model.map;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A GeoJSON feature collection.
 */
public class GeoJSON {
    public static class Feature {
        public String type = "Feature";
        public JsonElement geometry;
        public Map<String, Object> properties = new HashMap<>();
    }

    public String type = "FeatureCollection";
    public List<Feature> features = new ArrayList<>();
}
