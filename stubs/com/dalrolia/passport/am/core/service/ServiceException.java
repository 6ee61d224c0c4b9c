// Stand-in for the access manager's client library (no access-manager server is reachable here): a
// failed request, with the server message it carries.
package com.dalrolia.passport.am.core.service;

import com.dalrolia.passport.log.message.ServerMessages;

public class ServiceException extends Exception {
    private final ServerMessages msgEntry;

    public ServiceException(ServerMessages msgEntry, String message) {
        super(message);
        this.msgEntry = msgEntry;
    }

    public ServerMessages getMsgEntry() {
        return msgEntry;
    }
}
