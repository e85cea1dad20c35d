package com.elrelio.nrlais;

import com.elrelio.nrlais.util.GSONUtil;

/**
 * A background job that reports its status (0 new, then as the job defines), a message and its
 * progress from 0 to 1, and that can be asked to stop.
 */
public class NRLAISWorker {
    public static class StatusInfo {
        public int status;
        public String status_message;
        public double progress;
    }

    public static class StatusInfoRet extends GSONUtil.JSONRet<StatusInfo> {
    }

    protected volatile int status = 0;
    protected volatile String status_message = "";
    protected volatile double progress = 0.0;
    protected volatile boolean stopRequested = false;

    /**
     * The current status.
     */
    public StatusInfo getStatus(int from, int count) {
        StatusInfo ret = new StatusInfo();
        ret.status = status;
        ret.status_message = status_message;
        ret.progress = progress;
        return ret;
    }

    public void stop() {
        stopRequested = true;
    }
}
