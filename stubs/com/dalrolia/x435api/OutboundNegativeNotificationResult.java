// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer): 0
// queued, 1 failed to queue.
package com.dalrolia.x435api;

import java.io.Serializable;

public class OutboundNegativeNotificationResult implements Serializable {
    private final int requestId;
    private final int result;

    public OutboundNegativeNotificationResult(int requestId, int result) {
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
