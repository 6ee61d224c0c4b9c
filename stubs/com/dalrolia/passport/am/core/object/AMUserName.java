// Stand-in for the access manager's client library (no access-manager server is reachable here):
// the parts of a user's name.
package com.dalrolia.passport.am.core.object;

public class AMUserName {
    private final String civility;
    private final String firstName;
    private final String middleName;
    private final String lastName;

    public AMUserName(String civility, String firstName, String middleName, String lastName) {
        this.civility = civility;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
    }

    public String getCivility() {
        return civility;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }
}
