// Stand-in for the DMZ router agent library (no router agent is reachable here): one listening port
// held for the master.
package com.dalrolia.xsr.agent.master;

import com.dalrolia.xsr.agent.parameters.ListenParameters;

public class ListenSapStatus {
    private final int ref;
    private final ListenParameters params;
    private volatile boolean active = true;

    public ListenSapStatus(int ref, ListenParameters params) {
        this.ref = ref;
        this.params = params;
    }

    public int getRef() {
        return ref;
    }

    public ListenParameters getParams() {
        return params;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String toString() {
        return "ListenSap#" + ref + (active ? "" : " (inactive)") + " " + params;
    }
}
