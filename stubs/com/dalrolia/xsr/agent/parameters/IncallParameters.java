// Stand-in for the DMZ router agent library (no router agent is reachable here): an incoming call
// that a router agent reports.
package com.dalrolia.xsr.agent.parameters;

import java.io.Serializable;

public class IncallParameters implements Serializable {
    private final int loginHandle;
    private final ListenParameters listenParameters;

    public IncallParameters(int loginHandle, ListenParameters listenParameters) {
        this.loginHandle = loginHandle;
        this.listenParameters = listenParameters;
    }

    public int getLoginHandle() {
        return loginHandle;
    }

    public ListenParameters getListenParameters() {
        return listenParameters;
    }
}
