/*
 * Holding transaction data for a simple correction, adding applicants and a land holding
 * certificate document.
 */
package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.SourceDocument;

import java.util.ArrayList;
import java.util.List;

public class SimpleCorrectionData extends HoldingTranscationData {
    public List<Applicant> applicant = new ArrayList<>();
    public SourceDocument landHoldingCertifcateDocument;

}
