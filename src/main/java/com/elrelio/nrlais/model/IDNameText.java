package com.elrelio.nrlais.model;

/**
 * A code list entry in one language.
 */
public class IDNameText {
    public int id;
    public String text;

    public IDNameText(int id, String text) {
        this.id = id;
        this.text = text;
    }
}
