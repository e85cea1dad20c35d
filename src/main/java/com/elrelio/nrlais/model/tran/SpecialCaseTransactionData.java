package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * A new holding for the applicants, made of the given parcels.
 */
public class SpecialCaseTransactionData extends LATransaction.TransactionData {
    public List<PartyItem> applicants = new ArrayList<>();
    public List<LADM.Parcel> parcels = new ArrayList<>();
    public SourceDocument claimResolutionDoc = null;
    public SourceDocument firtLevelLandHoldingBook = null;
}
