/*
 * Holds one Gson instance, built once with TaskDeserializer registered for
 * CMSSTask.TaskGeomAssignment. Static helpers wrap serializing, parsing and adapter lookup on that
 * instance.
 */
package com.elrelio.nrlais.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.elrelio.nrlais.model.CMSSTask;

/**
 * One shared Gson instance for every JSON answer and body of the application.
 */
public class GSONUtil {
    /**
     * Generic reply envelope with error and res fields, both null until set.
     */
    public static class JSONRet<T> {
        public String error = null;
        public T res = null;
    }

    public static class StringRet extends JSONRet<String> {
    }

    /**
     * The same envelope for replies that carry no result.
     */
    public static class VoidRet {
        public String error = null;
    }

    static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(CMSSTask.TaskGeomAssignment.class, new TaskDeserializer())
            .create();

    public static Gson gson() {
        return gson;
    }

    public static <T> TypeAdapter<T> getAdapter(Class<T> cls) {
        return gson.getAdapter(cls);
    }

    public static String toJson(Object o) {
        return gson.toJson(o);
    }

    /**
     * The argument order is class then JSON, the reverse of Gson's own fromJson.
     */
    public static <T> T fromJson(Class<T> cls, String json) {
        return gson.fromJson(json, cls);
    }
}
