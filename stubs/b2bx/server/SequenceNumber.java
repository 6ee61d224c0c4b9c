// Stand-in for the integration engine's API (the engine is a host program not available here): a
// control or transaction number kept for a sender (and receiver).
package b2bx.server;

import java.io.Serializable;

public class SequenceNumber implements Serializable {
    private final String qualifier;
    private final String id;
    private final String applicationId;
    private final int number;

    public SequenceNumber(String qualifier, String id, String applicationId, int number) {
        this.qualifier = qualifier;
        this.id = id;
        this.applicationId = applicationId;
        this.number = number;
    }

    public String getQualifier() {
        return qualifier;
    }

    public String getId() {
        return id;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public int getNumber() {
        return number;
    }

    public String toString() {
        return qualifier + ":" + id + (applicationId == null ? "" : "/" + applicationId) + "#" + number;
    }
}
