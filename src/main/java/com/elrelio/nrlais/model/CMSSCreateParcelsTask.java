/*
 * Adds the UIDs of newly created parcels, empty at first, to the task fields copied from a base
 * CMSSTask.
 */
package com.elrelio.nrlais.model;

import java.util.ArrayList;
import java.util.List;

public class CMSSCreateParcelsTask extends CMSSTask {
    public List<String> newParcelUIDs = new ArrayList<>();

    public CMSSCreateParcelsTask(CMSSTask base) {
        super(base);
    }
}
