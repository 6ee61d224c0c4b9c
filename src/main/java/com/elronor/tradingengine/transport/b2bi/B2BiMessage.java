package com.elronor.tradingengine.transport.b2bi;

import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportMessageVisitor;
import com.elronor.util.VirtualData;

import java.util.HashMap;
import java.util.Map;

/**
 * A message exchanged with the integration engine: payload, metadata, the B2Bi operation
 * (PRODUCE, TWOWAYREQUEST, STATUS ...), file name and core id.
 */
public class B2BiMessage extends TransportMessage {

    private VirtualData data;
    private Map<String, String> metadata = new HashMap<String, String>();
    private String operation;
    private String filename;
    private String coreId;

    public void setData(VirtualData data) {
        this.data = data;
    }

    public VirtualData getData() {
        return data;
    }

    /**
     * The live map; changes through setMetadata show through it.
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }

    public String getMetadata(String key) {
        return metadata.get(key);
    }

    public void setMetadata(String key, String value) {
        metadata.put(key, value);
    }

    /**
     * Replaces all metadata with the given entries; null leaves the message without metadata.
     */
    public void setMetadata(Map<String, String> metadata) {
        this.metadata.clear();
        if (metadata != null) {
            this.metadata.putAll(metadata);
        }
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getCoreId() {
        return coreId;
    }

    public void setCoreId(String coreId) {
        this.coreId = coreId;
    }

    @Override
    public void accept(TransportMessageVisitor visitor) {
        visitor.visitB2BiMessage(this);
    }

    public String toString() {
        return "B2BiMessage[operation=" + operation + ", filename=" + filename + ", coreId=" + coreId + "]";
    }
}
