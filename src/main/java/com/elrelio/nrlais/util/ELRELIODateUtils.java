package com.elrelio.nrlais.util;

public class ELRELIODateUtils {
    /**
     * The current time in epoch milliseconds.
     */
    public static long getNow() {
        return System.currentTimeMillis();
    }
}
