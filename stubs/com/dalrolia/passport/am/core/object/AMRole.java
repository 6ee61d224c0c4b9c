// Stand-in for the access manager's client library (no access-manager server is reachable here): a
// role granted to a user.
package com.dalrolia.passport.am.core.object;

public class AMRole {
    private final String name;

    public AMRole(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
