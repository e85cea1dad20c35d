package com.elrelio.nrlais.model;

/**
 * A text in English, Amharic, Oromifya and Tigrinya.
 */
public class MultiLangString {
    public String en;
    public String am;
    public String om;
    public String ti;

    public MultiLangString(String en, String am, String om, String ti) {
        this.en = en;
        this.am = am;
        this.om = om;
        this.ti = ti;
    }

    /**
     * The text in the language of the code (am-et, om-et, ti-et), else the English one. A missing
     * translation falls back to English too.
     */
    public String text(String lang) {
        String ret = null;
        if ("am-et".equals(lang)) {
            ret = am;
        } else if ("om-et".equals(lang)) {
            ret = om;
        } else if ("ti-et".equals(lang)) {
            ret = ti;
        }
        return ret == null ? en : ret;
    }
}
