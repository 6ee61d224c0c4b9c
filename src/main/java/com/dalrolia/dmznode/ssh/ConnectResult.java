/*
 * Holds the outcome of a connection attempt to a DMZ node: a status and an optional error message.
 * The status starts as UNINITIALIZED until an attempt records a result.
 */
package com.dalrolia.dmznode.ssh;

public class ConnectResult {
    public enum Status {
        RUNNING,
        NEED_SERVER_KEY,
        CONNECTING,
        CLIENT_CREDENTIALS_REJECTED,
        SERVER_KEY_UNTRUSTED,
        SSH_ERROR,
        GENERAL_ERROR,
        CONNECTION_DOWN,
        UNINITIALIZED
    }

    private Status status;
    private String errMsg;

    public ConnectResult() {
        this.status = Status.UNINITIALIZED;
    }

    public ConnectResult(Status connectStatus, String errMsg) {
        assert connectStatus != null;
        this.status = connectStatus;
        this.errMsg = errMsg;
    }

    public Status getStatus()
    {
        return status;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Only RUNNING counts here; any other status, CONNECTING included, means the tunnel can't be
     * used.
     */
    public boolean isConnectedAndTrusted()
    {
        return status == Status.RUNNING;
    }
}
