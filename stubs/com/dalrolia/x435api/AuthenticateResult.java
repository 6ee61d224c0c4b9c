// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer): 0 when
// the password is accepted, 1 when not.
package com.dalrolia.x435api;

import java.io.Serializable;

public class AuthenticateResult implements Serializable {
    private final int requestId;
    private final int result;

    public AuthenticateResult(int requestId, int result) {
        this.requestId = requestId;
        this.result = result;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getResult() {
        return result;
    }
}
