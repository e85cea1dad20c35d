/*
 * Loads a language properties file from the class path and raises IOException when it is absent.
 */
package com.elrelio.nrlais.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ResourceUtils {
    /**
     * Reads the UTF-8 properties file lang/&lt;name&gt;.properties from the class path.
     */
    public static Properties getLangFile(String name) throws IOException {
        String path = "/lang/" + name + ".properties";
        try (InputStream in = ResourceUtils.class.getResourceAsStream(path)) {
            // getResourceAsStream returns null for a missing resource, so absence becomes an
            // IOException here.
            if (in == null) {
                throw new IOException("Language file not found: " + path);
            }
            Properties props = new Properties();
            // The UTF-8 reader matters: Properties.load on a raw stream decodes as ISO-8859-1.
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return props;
        }
    }
}
