// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer): 0
// queued, 1 unknown originator, 2 unknown recipient, 3 failed to queue.
package com.dalrolia.x435api;

import java.io.Serializable;

public class OutboundMsgResult implements Serializable {
    private final int requestId;
    private final int result;
    private final String mtsId;

    public OutboundMsgResult(int requestId, int result, String mtsId) {
        this.requestId = requestId;
        this.result = result;
        this.mtsId = mtsId;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getResult() {
        return result;
    }

    public String getMtsId() {
        return mtsId;
    }
}
