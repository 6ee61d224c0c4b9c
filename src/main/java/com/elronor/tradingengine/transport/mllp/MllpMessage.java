/*
 * Carries one MLLP payload as VirtualData, together with a string metadata map, an optional ACK or
 * NAK code and a connection id. MllpClient fills in the data and response code when it parses a
 * reply. accept passes the message to a TransportMessageVisitor through its MLLP-specific visit
 * method.
 */
package com.elronor.tradingengine.transport.mllp;

import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportMessageVisitor;
import com.elronor.util.VirtualData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MllpMessage extends TransportMessage {
    

    public enum ResponseCode {ACK, NAK};

    private VirtualData data;
    private Map<String, String> metadata = new HashMap<String, String>();
    /**
     * Null until set; stays null for a parsed reply that held neither an 0x06 nor an 0x15 byte.
     */
    private ResponseCode responseCode;

    private String connectionId; // Unique ID for connection that is assigned to
    // MLLP message that came in on the InputStream
    // WARNING: not populated for outgoing messages
    
    
    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public void setData(VirtualData data) {
        this.data = data;
    }
    
    public VirtualData getData() {
        return data;
    }
    
    /**
     * Returns a read-only view of the live map, so later setMetadata calls show through it, while
     * callers cannot change it themselves.
     */
    public Map<String, String> getMetadata() {
        return Collections.unmodifiableMap(metadata);
    }
    
    /**
     * A null value removes the key instead of storing it, so the map never holds null values; the
     * return is the previous value, or null.
     */
    public String setMetadata(String key, String value) {
        if (value == null) return metadata.remove(key);
        else return metadata.put(key, value);
    }
    

    public String getMetadata(String key) {
        return metadata.get(key);
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }
    
    public void setResponseCode(ResponseCode responseCode) {
        this.responseCode = responseCode;
    }
    
    @Override
    public void accept(TransportMessageVisitor visitor) {
        visitor.visitMllpMessage(this);
    }
}
