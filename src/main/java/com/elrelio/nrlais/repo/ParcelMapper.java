/*
 * Contract for a map classifier: getClasses supplies the legend, a title with a list of classes
 * that each hold an id, a name and a web colour, and classifyParcel returns the int stored as a
 * parcel's value in the map data.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.UserSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface ParcelMapper {
    public MapLegend getClasses();
    public int classifyParcel(UserSession session, Connection con, String upi) throws SQLException;
    
    /**
     * Values are set once through the constructor, and only getters are exposed.
     */
    public static class ParcelClass
    {
        private int classID;
        private String className;
        private String webColor;
        public ParcelClass(int id, String name, String webColor)
        {
            classID = id;
            className = name;
            this.webColor = webColor;
        }

        public int getClassID() {
            return classID;
        }

        public String getClassName() {
            return className;
        }

        public String getWebColor() {
            return webColor;
        }
        
        
        
    }
    
    /**
     * Mutable bean, so GSON can rebuild it from stored legend JSON; classes stays null until it is
     * set.
     */
    public static class MapLegend
    {
        private List<ParcelClass> classes;
        private String title;

        public List<ParcelClass> getClasses() {
            return classes;
        }

        public void setClasses(List<ParcelClass> classes) {
            this.classes = classes;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
        
    }
}
