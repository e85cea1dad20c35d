package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.SourceDocument;

/**
 * A party of the record who applies for a transaction, with the document that identifies them.
 */
public class Applicant {
    public String selfPartyUID;
    public SourceDocument idDoc;
}
