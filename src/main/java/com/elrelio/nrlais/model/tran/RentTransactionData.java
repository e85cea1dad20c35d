/*
 * Transaction data for renting a holding's parcels: applicants, parcel transfers, tenants, the
 * rent contract and certificate documents. It also holds contract and lease times, an isRent flag
 * and an amount.
 */
package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.util.ELRELIODateUtils;

import java.util.ArrayList;
import java.util.List;

public class RentTransactionData extends LATransaction.TransactionData {
    public String holdingUID = null;
    public List<Applicant> applicants = new ArrayList<>();
    public List<ParcelTransfer> transfers = new ArrayList<>();
    public List<PartyItem> tenants = new ArrayList<>();
    public SourceDocument rentContractDoc = null;
    public SourceDocument landHoldingCertificateDoc = null;
    /**
     * Each of the three times calls ELRELIODateUtils.getNow() separately at construction, so an
     * unset lease runs from and to about the same moment.
     */
    public long contractTime = ELRELIODateUtils.getNow();
    public long leaseFrom = ELRELIODateUtils.getNow();
    public long leaseTo = ELRELIODateUtils.getNow();
    public boolean isRent;
    public double amount;

}
