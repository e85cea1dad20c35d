package com.elrelio.nrlais.model;

/**
 * A document of a transaction (row of t_adminsource); its file is kept in the docFolder setting,
 * named by uid.
 */
public class SourceDocument extends NRLAISEntity {
    public String uid;
    public String notes;
    public int sourceType;
    public String refText;
    public int archiveType;
    public String description;
    public String txuid;
    public String mimeType;
    public boolean voidStatus;
    public byte[] fileImage;
}
