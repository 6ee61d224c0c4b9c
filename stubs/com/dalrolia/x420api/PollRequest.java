// Replacement for the X.420 user-agent API (loopback message store, see X420ApiServer): asks for
// the next queued event.
package com.dalrolia.x420api;

import java.io.Serializable;

public class PollRequest implements Serializable {
    private final int requestId;

    public PollRequest(int requestId) {
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }
}
