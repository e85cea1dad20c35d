/*
 * Transaction data for a consolidation: one holding UID, its applicants, the parcel IDs involved
 * and land certificate documents.
 */
package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;

import java.util.ArrayList;
import java.util.List;

public class ConsolidationTransactionData extends LATransaction.TransactionData {
    public String holdingUID=null;
    public List<Applicant> applicants = new ArrayList<>();
    /**
     * Parcels are held as plain ID strings, unlike the ParcelTransfer entries used by
     * transfer-style transactions.
     */
    public List<String> parcels=new ArrayList<>();
    public ArrayList<SourceDocument> landCertDocs = new ArrayList<>();
}
