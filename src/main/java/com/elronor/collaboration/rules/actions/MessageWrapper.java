/*
 * Adapts a collaboration message to the inline-processing Message interface by forwarding each
 * call to one wrapped instance. That instance is fixed at construction, so every read and write
 * acts on it directly.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.api.inlineprocessing.Message;
import com.elronor.util.VirtualData;

import java.util.Map;

/**
 * Implements the inline processing Message by simply wrapping com.elronor.collaboration.Message
 * and delegating method calls to the wrapped message.
 */
public class MessageWrapper implements Message {

    public MessageWrapper(com.elronor.collaboration.Message collaborationMessage) {
        // Rejecting null here means no delegating method needs its own null check.
        if (collaborationMessage == null) {
            throw new IllegalArgumentException("collaborationMessage cannot be null");
        }
        this.collaborationMessage = collaborationMessage;
    }

    public void setMetadata(String key, String value) {
        collaborationMessage.setMetadata(key, value);
    }

    public Map<String, String> getMetadata() {
        // Converts the collaboration message's metadata map with toMap rather than returning it as
        // is.
        return collaborationMessage.getMetadataMap().toMap();
    }

    public String getMetadata(String key) {
        return collaborationMessage.getMetadata(key);
    }

    public VirtualData getData() {
        return collaborationMessage.getContent();
    }

    public void setData(VirtualData data) {
        collaborationMessage.setContent(data);
    }

    public void reject(String reason) {
        collaborationMessage.reject(reason);
    }

    public boolean isRejected() {
        return collaborationMessage.isRejected();
    }

    public void ignore() {
        // The no-argument form supplies a default reason and defers to ignore(String), which sets
        // the message's ignored state.
        ignore("ignored by inline processor");
    }

    public void ignore(String reason) {
        collaborationMessage.setIgnoredState(reason);
    }

    private com.elronor.collaboration.Message collaborationMessage;
}
