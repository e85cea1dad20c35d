/*
 * Pairs a code with its display name; the constructor sets both fields.
 */
package com.elrelio.nrlais.model;

public class CodeText {
    public CodeText(String c, String n) {
        code = c;
        name = n;
    }

    public String code;
    public String name;
}
