// Replacement for the Integrator socket transport: the event and metadata of a reply (its payload went to the
// request's output stream).
package com.dalrolia.b2bi.transport;

import java.util.Map;

public class ResponseData {
    private final String event;
    private final Map<String, String> metadata;
    private final long dataLength;

    public ResponseData(String event, Map<String, String> metadata, long dataLength) {
        this.event = event;
        this.metadata = metadata;
        this.dataLength = dataLength;
    }

    public String getEvent() {
        return event;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public long getDataLength() {
        return dataLength;
    }

    @Override
    public String toString() {
        return event + " " + metadata + " (" + dataLength + " bytes)";
    }
}
