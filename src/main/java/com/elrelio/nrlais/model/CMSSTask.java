package com.elrelio.nrlais.model;

/**
 * A spatial task of a transaction (row of cmss_task): type 1 create parcels, 2 edit parcels,
 * 3 split a parcel; status 1 pending, 2 done.
 */
public class CMSSTask {
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_DONE = 2;

    public String taskUID;
    public int taskType;
    public int status;
    public String transactionUID;

    public CMSSTask() {
    }

    public CMSSTask(CMSSTask base) {
        taskUID = base.taskUID;
        taskType = base.taskType;
        status = base.status;
        transactionUID = base.transactionUID;
    }

    public static class TaskParcelGeom {
        public String geom;
        public String parcel_uid;
    }

    public static class TaskGeomAssignment {
        public String task_uid;
        public TaskParcelGeom[] assignments;
    }
}
