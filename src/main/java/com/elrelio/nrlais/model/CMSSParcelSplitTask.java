/*
 * Adds the UID of the parcel being split and the UIDs of its new parcels to fields copied from a
 * base CMSSTask.
 */
package com.elrelio.nrlais.model;

import java.util.ArrayList;
import java.util.List;

public class CMSSParcelSplitTask extends CMSSTask {
    public String parcelUID;
    public List<String> newParcelUIDs = new ArrayList<>();

    public CMSSParcelSplitTask(CMSSTask base) {
        super(base);
    }
}
