// Stand-in for the DMZ router agent library (no router agent is reachable here): connection state
// of one router agent as the master sees it.
package com.dalrolia.xsr.agent.cfg;

public class RouterConnectionStatus {
    public enum Status { UNINITIALIZED, HC_CONNECTING, HC_WAITING_FOR_RETRY, MPX_CONNECTING, RUNNING, ERROR, STOPPED }

    private volatile Status status;
    private volatile String details;
    private volatile long raStartTime = -1L;

    public RouterConnectionStatus(Status status, String details) {
        this.status = status;
        this.details = details;
    }

    public Status getStatus() {
        return status;
    }

    public String getDetails() {
        return details;
    }

    public long getRaStartTime() {
        return raStartTime;
    }

    public void set(Status status, String details, long raStartTime) {
        this.status = status;
        this.details = details;
        this.raStartTime = raStartTime;
    }

    public String toString() {
        return status + (details == null ? "" : " (" + details + ")");
    }
}
