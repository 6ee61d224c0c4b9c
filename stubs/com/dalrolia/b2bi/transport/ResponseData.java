// Replacement for the Integrator socket transport: a reply, its event (the response code) and
// metadata; its payload went to the request's output stream.
package com.dalrolia.b2bi.transport;

import java.util.Map;

public class ResponseData {
    private final String responseCode;
    private final Map<String, String> metadata;
    private final long dataLength;

    public ResponseData(String event, Map<String, String> metadata, long dataLength) {
        this.responseCode = event;
        this.metadata = metadata;
        this.dataLength = dataLength;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public long getDataLength() {
        return dataLength;
    }

    @Override
    public String toString() {
        return responseCode + " " + metadata + " (" + dataLength + " bytes)";
    }
}
