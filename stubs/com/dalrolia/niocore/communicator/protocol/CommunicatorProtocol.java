// Replacement for the NIO core library: a protocol layer on one connection; writes go to the
// channel it is attached to and each completed write is reported through onWriteDone.
package com.dalrolia.niocore.communicator.protocol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

public abstract class CommunicatorProtocol {

    public enum Phase { ESTABLISHMENT, DATA, RELEASE }

    /** Interest flags, as in java.nio.channels.SelectionKey. */
    public static final int INTEREST_READ = 1;
    public static final int INTEREST_WRITE = 4;

    private final String name;
    private int interests;
    private ByteChannel channel;
    private Phase phase = Phase.ESTABLISHMENT;

    protected CommunicatorProtocol(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getInterests() {
        return interests;
    }

    public void setInterests(int interests) {
        this.interests = interests;
    }

    public Phase getPhase() {
        return phase;
    }

    /** Binds the protocol to an established connection and asks it for its first interests. */
    public void attach(ByteChannel channel) throws CommunicatorProtocolException {
        this.channel = channel;
        interests = onEstablishmentInterests();
        phase = Phase.DATA;
    }

    /** Writes the whole buffer, then reports the completed write. */
    protected void write(ByteBuffer data) throws CommunicatorProtocolException {
        if (channel == null) {
            throw new CommunicatorProtocolException(name + " is not connected");
        }
        try {
            while (data.hasRemaining()) {
                channel.write(data);
            }
        } catch (IOException e) {
            disconnect(true, e);
            throw new CommunicatorProtocolException(name + ": write failed", e);
        }
        onWriteDone();
    }

    /** Closes the connection and reports in which phase it ended. */
    public void disconnect(boolean erroneous, Exception cause) throws CommunicatorProtocolException {
        Phase ended = phase;
        phase = Phase.RELEASE;
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                // already closed
            }
            channel = null;
        }
        onDisconnection(ended, erroneous, cause);
    }

    public int onEstablishmentInterests() throws CommunicatorProtocolException {
        return interests;
    }

    public void onWriteDone() throws CommunicatorProtocolException {
    }

    public void onDisconnection(Phase phase, boolean erroneous, Exception cause) throws CommunicatorProtocolException {
    }
}
