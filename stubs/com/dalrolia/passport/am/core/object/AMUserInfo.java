// Stand-in for the access manager's client library (no access-manager server is reachable here): a
// user's name and e-mail address.
package com.dalrolia.passport.am.core.object;

public class AMUserInfo {
    private final AMUserName username;
    private final String email;

    public AMUserInfo(AMUserName username, String email) {
        this.username = username;
        this.email = email;
    }

    public AMUserName getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }
}
