// Stand-in for the access manager's client library (no access-manager server is reachable here): a
// right on a resource.
package com.dalrolia.passport.am.core.object;

public class AMPrivilege {
    private final String action;
    private final AMResource resource;

    public AMPrivilege(String action, AMResource resource) {
        this.action = action;
        this.resource = resource;
    }

    public String getAction() {
        return action;
    }

    public AMResource getResource() {
        return resource;
    }
}
