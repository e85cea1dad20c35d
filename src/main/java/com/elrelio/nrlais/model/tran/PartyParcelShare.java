package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.util.RationalNum;

/**
 * The share of a parcel that goes to a party.
 */
public class PartyParcelShare {
    public String parcelUID;
    public String partyUID;
    public RationalNum share;
}
