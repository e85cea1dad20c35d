/*
 * Adds the UIDs of the parcels being edited, empty at first, to fields copied from a base
 * CMSSTask.
 */
package com.elrelio.nrlais.model;

import java.util.ArrayList;
import java.util.List;

public class CMSSEditParcelTask extends CMSSTask {
    public List<String> parcels = new ArrayList<>();

    public CMSSEditParcelTask(CMSSTask base) {
        super(base);
    }
}
