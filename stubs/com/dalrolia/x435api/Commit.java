// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer):
// acknowledges (or, with rollback, returns) the events polled since the last commit.
package com.dalrolia.x435api;

import java.io.Serializable;

public class Commit implements Serializable {
    private final int requestId;
    private final boolean rollback;

    public Commit(int requestId, boolean rollback) {
        this.requestId = requestId;
        this.rollback = rollback;
    }

    public int getRequestId() {
        return requestId;
    }

    public boolean isRollback() {
        return rollback;
    }
}
