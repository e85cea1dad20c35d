/*
 * Holding transaction data for a transfer to beneficiaries. It lists parcel transfers and
 * applicants, and holds another holding UID, a manual-handling flag and a certificate document.
 */
package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.SourceDocument;

import java.util.ArrayList;
import java.util.List;

public class TransferTransactionData extends HoldingTranscationData {
    /**
     * Starts at 1 when no type is chosen.
     */
    public int tranferType = 1;
    public String otherHoldingUID = null;
    public boolean manipulateManually = false;
    public List<PartyItem> beneficiaries = new ArrayList<>();
    public List<ParcelTransfer> transfers = new ArrayList<>();
    public List<Applicant> applicants = new ArrayList<>();
    public SourceDocument landHoldingCertificateDoc = null;
}
