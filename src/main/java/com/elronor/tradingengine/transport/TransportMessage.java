/*
 * Base for a payload that the transport moves: subclasses hold the data and dispatch to a
 * TransportMessageVisitor, and this class keeps a reference to the stored Message it came from.
 */
package com.elronor.tradingengine.transport;

import com.elronor.collaboration.Message;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.util.VirtualData;

public abstract class TransportMessage {

    /**
     * Reference to the message that was used to create this transport message.
     */
    DataStoreIdentity<Message> messageRef;

    public abstract void setData(VirtualData data);

    public abstract VirtualData getData();

    /**
     * Lets the visitor choose its handling by the concrete subclass, without instanceof checks.
     */
    public abstract void accept(TransportMessageVisitor visitor);

    public DataStoreIdentity<Message> getMessageRef() {
        return messageRef;
    }

    public void setMessageRef(DataStoreIdentity<Message> messageRef) {
        this.messageRef = messageRef;
    }
}
