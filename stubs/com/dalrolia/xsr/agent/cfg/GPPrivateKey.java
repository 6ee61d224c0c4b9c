// Stand-in for the DMZ router agent library (no router agent is reachable here): reference to a
// private key held by the general provider service.
package com.dalrolia.xsr.agent.cfg;

import java.io.Serializable;

public class GPPrivateKey implements Serializable {
    private final String alias;

    public GPPrivateKey(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
