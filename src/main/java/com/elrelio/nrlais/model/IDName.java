/*
 * Pairs an id with a MultiLangString name; idNameText picks one language's text through
 * MultiLangString.text.
 */
package com.elrelio.nrlais.model;

/**
 * An entry of a code list.
 */
public class IDName {
    public int id;
    public MultiLangString name;

    public IDName() {
    }

    public IDName(int id, String en) {
        // All four languages get the English text.
        this(id, en, en, en, en);
    }

    public IDName(int id, String en, String am, String om, String ti) {
        this.id = id;
        this.name = new MultiLangString(en, am, om, ti);
    }

    public IDNameText idNameText(String lang) {
        return new IDNameText(id, name.text(lang));
    }
}
