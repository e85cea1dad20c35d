/*
 * Transaction data for expropriation: the holding, its applicants, the woreda administration
 * parties and the parcel transfers. It also holds three supporting documents, a payment amount, a
 * manual-handling flag and an existing holding UID.
 */
package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;

import java.util.ArrayList;
import java.util.List;

public class ExpropriationTransactionData extends LATransaction.TransactionData {
    public String holdingUID=null;
    public List<Applicant> applicants=new ArrayList<>();
    public List<PartyItem> wordaAdministrtion=new ArrayList<>();
    public List<ParcelTransfer> transfers=new ArrayList<>();
    public SourceDocument decisionOfWoredaAdministration=null;
    public SourceDocument proofOfpaymentOfCompensation=null;
    public SourceDocument landHoldingCertificate=null;
    /**
     * Plain double with no unit or currency recorded here; it starts at zero.
     */
    public double payment;
    public boolean manipulateManually = false;
    public String existingHoldingUID=null;

}
