// Stand-in for the DMZ router agent library (no router agent is reachable here): the agent protocol
// on one connection; each message goes out as a length-prefixed serialized object.
package com.dalrolia.xsr.agent.protocol;

import com.dalrolia.niocore.communicator.protocol.CommunicatorProtocol;
import com.dalrolia.niocore.communicator.protocol.CommunicatorProtocolException;
import com.dalrolia.xsr.agent.protocol.message.AgentMessage;
import com.dalrolia.xsr.agent.protocol.message.FinalizeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AgentProtocol extends CommunicatorProtocol {

    private final AtomicLong transactions = new AtomicLong();

    protected AgentProtocol(String name) {
        super(name);
    }

    protected long nextTransactionId() {
        return transactions.incrementAndGet();
    }

    public FinalizeMessage newFinalizeMessage(long id) {
        return new FinalizeMessage(nextTransactionId(), id);
    }

    public void send(AgentMessage message) throws CommunicatorProtocolException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
        } catch (IOException e) {
            throw new CommunicatorProtocolException("Cannot encode " + message.getClass().getSimpleName(), e);
        }
        ByteBuffer frame = ByteBuffer.allocate(4 + bytes.size());
        frame.putInt(bytes.size()).put(bytes.toByteArray()).flip();
        write(frame);
    }
}
