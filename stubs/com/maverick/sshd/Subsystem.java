// SSH replacement (no registry serves the original library): a subsystem that processes the messages of a session channel.
package com.maverick.sshd;

import java.io.IOException;

public abstract class Subsystem {

    protected SessionChannel channel;
    protected SshContext context;

    public void init(SessionChannel channel, SshContext context) throws IOException {
        this.channel = channel;
        this.context = context;
        channel.setSubsystem(this);
    }

    /** One message: its 4-byte length, then its payload. */
    public abstract void processMessage(byte[] message) throws IOException;

    /** Called once when the channel closes. */
    protected void onClose() {
    }
}
