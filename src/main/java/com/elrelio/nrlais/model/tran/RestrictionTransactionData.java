package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.SourceDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Restrictions to add to the holding; each names its parcel and its party (partyUID of the
 * record, or a new party).
 */
public class RestrictionTransactionData extends HoldingTranscationData {
    public List<Applicant> applicants = new ArrayList<>();
    public List<LADM.Restriction> restrictions = new ArrayList<>();
    public SourceDocument landHoldingCertificateDoc = null;
}
