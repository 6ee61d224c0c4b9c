// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer): signs a
// connection in with the user-agent password.
package com.dalrolia.x435api;

import java.io.Serializable;

public class AuthenticateRequest implements Serializable {
    private final int requestId;
    private final String password;

    public AuthenticateRequest(int requestId, String password) {
        this.requestId = requestId;
        this.password = password;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getPassword() {
        return password;
    }
}
