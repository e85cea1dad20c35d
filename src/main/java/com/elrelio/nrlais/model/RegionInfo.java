/*
 * Pairs a region ID with its multilingual name.
 */
package com.elrelio.nrlais.model;

public class RegionInfo {
    public String regionID;
    public MultiLangString name;
}
