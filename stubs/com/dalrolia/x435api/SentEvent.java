// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer): a
// submitted message left the user agent.
package com.dalrolia.x435api;

import java.io.Serializable;

public class SentEvent implements Serializable {
    private final String p1ContentId;
    private final String p1MtsId;
    private final long transferSize;
    private final String transferStartTime;
    private final long transferTime;

    public SentEvent(String p1ContentId, String p1MtsId, long transferSize, String transferStartTime,
            long transferTime) {
        this.p1ContentId = p1ContentId;
        this.p1MtsId = p1MtsId;
        this.transferSize = transferSize;
        this.transferStartTime = transferStartTime;
        this.transferTime = transferTime;
    }

    public String getP1ContentId() {
        return p1ContentId;
    }

    public String getP1MtsId() {
        return p1MtsId;
    }

    public long getTransferSize() {
        return transferSize;
    }

    public String getTransferStartTime() {
        return transferStartTime;
    }

    public long getTransferTime() {
        return transferTime;
    }
}
