// Stand-in for the access manager's client library (no access-manager server is reachable here):
// server message entries, by id.
package com.dalrolia.passport.log.message;

public enum ServerMessages {
    IRRETRIEVABLE_EXTERNALSTORE_DATA(1001, "Data of the external user store cannot be retrieved"),
    SERVER_UNREACHABLE(1002, "The access-manager server cannot be reached");

    private final int id;
    private final String text;

    ServerMessages(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
