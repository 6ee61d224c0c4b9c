// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer):
// identifies an EDI message.
package com.dalrolia.x435api;

import java.io.Serializable;

public class EdimIdentifier implements Serializable {
    private final String user;
    private final String userRelativeId;

    public EdimIdentifier(String user, String userRelativeId) {
        this.user = user;
        this.userRelativeId = userRelativeId;
    }

    public String getUser() {
        return user;
    }

    public String getUserRelativeId() {
        return userRelativeId;
    }
}
