// Stand-in for the access manager's client library (no access-manager server is reachable here): a
// protected resource.
package com.dalrolia.passport.am.core.object;

public class AMResource {
    private final String name;

    public AMResource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
