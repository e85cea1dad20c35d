/*
 * Pairs a woreda ID with its multilingual name.
 */
package com.elrelio.nrlais.model;

public class WoredaInfo {
    public String woredaID;
    public MultiLangString name;
}
