package com.elrelio.nrlais.model.tran;

import java.util.ArrayList;
import java.util.List;

/**
 * How one parcel is shared out among parties.
 */
public class Partition {
    public String parcelUID;
    public List<PartyParcelShare> shares = new ArrayList<>();
}
