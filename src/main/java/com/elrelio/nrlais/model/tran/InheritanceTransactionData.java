package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.SourceDocument;

import java.util.ArrayList;
import java.util.List;

public class InheritanceTransactionData extends HoldingTranscationData {
    public boolean withWill=false;
    public List<Applicant> holderBeneficiaries=new ArrayList<>();
    public List<PartyItem> beneficiaries=new ArrayList<>();
    public List<Partition> partitions = new ArrayList<>();
    public String existingHoldingBeneficiaryUID=null;
    public boolean manipulateManually=false;
    public SourceDocument proofOfDeath;
    public SourceDocument claimResolutionDocument;
    public SourceDocument courtDocument;
    public SourceDocument willDocument;
    public SourceDocument landHoldingCertifcateDocument;

    /**
     * Returns the first share of partyUID, taken from the first partition for that
     * parcel. It returns null when no such share exists, and later partitions for the same parcel
     * are not searched. Every partition's parcelUID must be non-null, because equals is called on
     * it.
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
