/*
 * Restriction data for a restrictive interest, adding an agreement document and a court document,
 * both starting null.
 */
package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.SourceDocument;

public class RestrictiveInterestTransactionData extends RestrictionTransactionData {
    public SourceDocument agreementDoc=null;
    public SourceDocument courtDoc=null;
}
