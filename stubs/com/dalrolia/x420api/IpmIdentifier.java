// Replacement for the X.420 user-agent API (loopback message store, see X420ApiServer): identifies
// an interpersonal message.
package com.dalrolia.x420api;

import java.io.Serializable;

public class IpmIdentifier implements Serializable {
    private final String user;
    private final String userRelativeId;

    public IpmIdentifier(String user, String userRelativeId) {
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
