/*
 * Loads the CMSS edit task named by the task_uid request parameter, then each of its parcels and
 * the task's geometries, all in the constructor, so a page reads them as public fields.
 */
package com.elrelio.nrlais.controller.tran;

import com.elrelio.nrlais.controller.ViewControllerBase;
import com.elrelio.nrlais.model.CMSSEditParcelTask;
import com.elrelio.nrlais.model.CMSSTask;
import com.elrelio.nrlais.model.CMSSTaskGeom;
import com.elrelio.nrlais.model.LADM;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The CMSS edit task named by the task_uid parameter, with the working copies of its parcels and
 * the geometries assigned to it so far.
 */
public class CMSSBoundaryCorrectionViewController extends ViewControllerBase {
    public CMSSEditParcelTask task;
    public List<LADM.Parcel> parcels = new ArrayList<>();
    public List<CMSSTaskGeom> geoms;

    public CMSSBoundaryCorrectionViewController(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super(request, response);
        String taskUID = request.getParameter("task_uid");
        CMSSTask t = mainFacade.getTask(taskUID, true);
        // Also rejects a null task and tasks of the other subclasses, such as split or create
        // tasks, with IllegalArgumentException.
        if (!(t instanceof CMSSEditParcelTask)) {
            throw new IllegalArgumentException("No edit task found for:" + taskUID);
        }
        task = (CMSSEditParcelTask) t;
        for (String parcelUID : task.parcels) {
            // Parcels are read with the source "nrlais_transaction", in the order task.parcels
            // lists them.
            parcels.add(mainFacade.getParcel("nrlais_transaction", parcelUID));
        }
        geoms = mainFacade.getTaskGeometries(taskUID);
    }
}
