// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer): asks
// for the next queued event.
package com.dalrolia.x435api;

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
