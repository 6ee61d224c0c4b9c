// SSH replacement (no registry serves the original library): a server channel.
package com.maverick.sshd;

public abstract class Channel {

    protected int channelid;
    private boolean closed;

    /** Closes the channel once. */
    public synchronized void close() {
        if (!closed) {
            closed = true;
            onChannelClosing();
            onChannelClosed();
        }
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public abstract void onChannelClosing();

    protected abstract void onChannelClosed();
}
