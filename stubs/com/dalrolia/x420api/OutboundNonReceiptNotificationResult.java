// Replacement for the X.420 user-agent API (loopback message store, see X420ApiServer): 0 queued, 1
// failed to queue.
package com.dalrolia.x420api;

import java.io.Serializable;

public class OutboundNonReceiptNotificationResult implements Serializable {
    private final int requestId;
    private final int result;

    public OutboundNonReceiptNotificationResult(int requestId, int result) {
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
