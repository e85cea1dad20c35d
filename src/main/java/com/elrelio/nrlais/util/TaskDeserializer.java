/*
 * Gson deserializer that builds a CMSSTask.TaskGeomAssignment from a JSON object by copying
 * task_uid and turning each element of the assignments array into a TaskParcelGeom holding its
 * geom and parcel_uid strings.
 */
package com.elrelio.nrlais.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.elrelio.nrlais.model.CMSSTask;

import java.lang.reflect.Type;

public class TaskDeserializer implements JsonDeserializer<CMSSTask.TaskGeomAssignment> {

    @Override
    public CMSSTask.TaskGeomAssignment deserialize(JsonElement jsonElement,
                                                   Type type,
                                                   JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

        JsonObject jsonObj = jsonElement.getAsJsonObject();
        CMSSTask.TaskGeomAssignment task = new CMSSTask.TaskGeomAssignment();
        // If task_uid or assignments is absent, get returns null and the next call throws
        // NullPointerException rather than JsonParseException.
        task.task_uid = jsonObj.get("task_uid").getAsString();
        JsonArray parcelArr = jsonObj.get("assignments").getAsJsonArray();
        // The result array has one slot per JSON element, filled by index, so an empty assignments
        // array yields an empty array, not null.
        CMSSTask.TaskParcelGeom[] parcelGeoms = new CMSSTask.TaskParcelGeom[parcelArr.size()];
        for (int i = 0; i < parcelArr.size(); i++) {
            // Each element is cast straight to JsonObject, so an element that is not an object
            // throws ClassCastException.
            JsonObject jObj = (JsonObject) parcelArr.get(i);
            CMSSTask.TaskParcelGeom parcelGeom = new CMSSTask.TaskParcelGeom();
            parcelGeom.geom = jObj.get("geom").getAsString();
            parcelGeom.parcel_uid = jObj.get("parcel_uid").getAsString();
            parcelGeoms[i] = parcelGeom;
        }
        task.assignments = parcelGeoms;
        return task;
    }
}
