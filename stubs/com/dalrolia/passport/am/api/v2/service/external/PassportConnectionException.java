// Stand-in for the access manager's client library (no access-manager server is reachable here): a
// failed request, with the server message it carries.
package com.dalrolia.passport.am.api.v2.service.external;

import com.dalrolia.passport.log.message.ServerMessages;

public class PassportConnectionException extends Exception {
    private final ServerMessages msgEntry;

    public PassportConnectionException(ServerMessages msgEntry, String message) {
        super(message);
        this.msgEntry = msgEntry;
    }

    public ServerMessages getMsgEntry() {
        return msgEntry;
    }
}
