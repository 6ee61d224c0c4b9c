// Replacement for the Integrator socket transport: one request: metadata, optional payload stream,
// and where the reply's payload is written.
package com.dalrolia.b2bi.transport;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestData {
    private final InputStream data;
    private final long dataLength;
    private final Map<String, String> metadata;
    private final String coreId;
    private final OutputStream responseData;

    public RequestData(InputStream data, long dataLength, Map<String, String> metadata, String coreId,
                       OutputStream responseData) {
        this.data = data;
        this.dataLength = data == null ? 0 : dataLength;
        this.metadata = metadata == null ? new LinkedHashMap<String, String>() : metadata;
        this.coreId = coreId;
        this.responseData = responseData;
    }

    public InputStream getData() {
        return data;
    }

    public long getDataLength() {
        return dataLength;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public String getMetadata(String key) {
        return metadata.get(key);
    }

    public void setMetadata(String key, String value) {
        metadata.put(key, value);
    }

    public String getCoreId() {
        return coreId;
    }

    public OutputStream getResponseData() {
        return responseData;
    }
}
