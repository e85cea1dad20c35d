/*
 * Static string helpers: null-aware case-insensitive comparison, ordered batch substitution, and
 * appending a value to a separator-delimited list.
 */
package com.elrelio.nrlais.util;

import org.apache.commons.lang3.StringUtils;

public class ELRELIOLangUtils {
    public static int compareCaseInsensitive(String v1, String v2) {
        // A null sorts before any non-null string, and two nulls compare equal.
        if (v1 == null && v2 != null) {
            return -1;
        } else if (v1 != null && v2 == null) {
            return 1;
        } else if (v1 == null && v2 == null) {
            return 0;
        }
        // Both sides are uppercased before the ordinal compareTo, so "abc" against "ABD" gives a
        // negative result.
        return v1.toUpperCase().compareTo(v2.toUpperCase());
    }

    static public class StringReplacement {
        public String find;
        public String replace;

        public StringReplacement(String f, String r) {
            find = f;
            replace = r;
        }
    }

    static public String replace(String template, StringReplacement[] replacements) {
        String result = template;
        // Replacements apply in array order, each one to the previous result.
        for (StringReplacement r : replacements) {
            result = StringUtils.replace(result, r.find, r.replace);
        }
        return result;
    }

    static public String appendStringList(String list, String sep, String val) {
        // A null or empty list yields val alone, so appending "b" with "," gives "a,b" after "a"
        // but just "b" after "".
        if (StringUtils.isEmpty(list)) {
            return val;
        } else {
            return list + sep + val;
        }
    }
}
