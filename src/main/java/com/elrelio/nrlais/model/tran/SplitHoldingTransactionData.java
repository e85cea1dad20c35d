package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;

import java.util.ArrayList;
import java.util.List;

public class SplitHoldingTransactionData extends LATransaction.TransactionData {
    public String holdingUID=null;
    public List<Applicant> applicants=new ArrayList<>();
    public List<Partition> partitions = new ArrayList<>();
    public SourceDocument landHoldingCertifcateDocument =null;
    public String splitSingleParcel =null;
    /**
     * Starts null rather than as an empty list, unlike the other lists here.
     */
    public List<String> geoms=null;
    /**
     * Returns the first share of partyUID, taken from the first partition for that
     * parcel. It returns null when no such share exists, and later partitions are not searched.
     * Every partition's parcelUID must be non-null.
     */
    public PartyParcelShare getPartyPartition(String parcelUID,String partyUID) {
        for(Partition p : partitions) {
            if(p.parcelUID.equals(parcelUID)) {
                for(PartyParcelShare sh:p.shares) {
                    if(partyUID.equals(sh.partyUID)) {
                        return sh;
                    }
                }
                return null;
            }
        }
        return null;
    }
}
