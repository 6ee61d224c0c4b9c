// SSH replacement (no registry serves the original library): a session channel of an Ssh2Client running a subsystem, handed on to an Apache MINA SSHD
// subsystem channel.
package com.maverick.ssh2;

import com.maverick.ssh.ChannelEventListener;
import com.maverick.ssh.SshException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.client.channel.ChannelSubsystem;

public class Ssh2Session {

    private final Ssh2Client client;
    private final List<ChannelEventListener> listeners = new ArrayList<ChannelEventListener>();
    private ChannelSubsystem channel;

    /**
     * windowSpace and packetSize are ignored in this stub, unlike the real library, which uses
     * them as the channel's window and maximum packet size.
     */
    public Ssh2Session(int windowSpace, int packetSize, Ssh2Client client) {
        this.client = client;
    }

    public void addChannelEventListener(ChannelEventListener listener) {
        listeners.add(listener);
    }

    public boolean startSubsystem(String subsystem) throws SshException {
        try {
            channel = client.getClientSession().createSubsystemChannel(subsystem);
            channel.open().verify(client.getTimeout());
            return channel.isOpen();
        } catch (IOException e) {
            throw new SshException("Unable to start subsystem " + subsystem + ": " + e.getMessage(), e);
        }
    }

    public InputStream getInputStream() {
        return channel.getInvertedOut();
    }

    public OutputStream getOutputStream() {
        return channel.getInvertedIn();
    }

    public void close() {
        if (channel != null) {
            channel.close(false);
        }
        for (ChannelEventListener listener : listeners) {
            listener.channelClosed(this);
        }
    }
}
