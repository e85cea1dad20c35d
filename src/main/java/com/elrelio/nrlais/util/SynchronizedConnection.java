/*
 * Wraps a JDBC Connection so it can sit in try-with-resources and be read through con().
 */
package com.elrelio.nrlais.util;

import java.sql.Connection;

public class SynchronizedConnection implements AutoCloseable {
    Connection connection;
    boolean closable;

    public SynchronizedConnection(Connection con, boolean closable) {
        connection = con;
        this.closable = closable;
    }

    public Connection con() {
        return connection;
    }

    @Override
    public void close() throws Exception {
        // A wrapper built with closable false leaves the connection open when the try block ends.
        if (closable) {
            connection.close();
        }
    }
}
