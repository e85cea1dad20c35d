/*
 * Holding transaction data for an ex officio action, adding applicant parties and a woreda
 * administration decision document that starts null.
 */
package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.SourceDocument;

import java.util.ArrayList;
import java.util.List;

public class ExOfficioTransactionData extends HoldingTranscationData {
    public List<PartyItem> applicant = new ArrayList<>();
    public SourceDocument woredaAdministrationDecission=null;
}
