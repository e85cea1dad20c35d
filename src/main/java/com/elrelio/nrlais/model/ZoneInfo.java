/*
 * Pairs a zone ID with its multilingual name.
 */
package com.elrelio.nrlais.model;

public class ZoneInfo {
    public String zoneID;
    public MultiLangString name;
}
