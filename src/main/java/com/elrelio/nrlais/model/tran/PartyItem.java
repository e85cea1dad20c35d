package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.util.RationalNum;

/**
 * A party named by a transaction: an existing one (existingPartyUID) or a new one (party).
 */
public class PartyItem {
    public String existingPartyUID;
    public LADM.Party party;
    public RationalNum share;
    public SourceDocument idDoc;
}
