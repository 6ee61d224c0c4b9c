// SSH replacement (no registry serves the original library): opens SSH2 client connections through Apache MINA SSHD.
package com.maverick.ssh;

import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;

/**
 * Supports only SSH2: getContext refuses other versions, connect fails when the SSH2 bit is
 * cleared, and the buffered flag is ignored.
 */
public class SshConnector {

    public static final int SSH1 = 1;
    public static final int SSH2 = 2;

    private final Ssh2Context context;
    private HostKeyVerification knownHosts;
    private int supportedVersions = SSH2;

    private SshConnector() throws SshException {
        context = new Ssh2Context();
    }

    /** A new connector with default settings. */
    public static SshConnector getInstance() throws SshException {
        return new SshConnector();
    }

    public void setSupportedVersions(int versions) {
        this.supportedVersions = versions;
    }

    public void setKnownHosts(HostKeyVerification knownHosts) {
        this.knownHosts = knownHosts;
    }

    public Ssh2Context getContext(int version) throws SshException {
        if (version != SSH2) {
            throw new SshException("Only SSH2 is supported", SshException.INTERNAL_ERROR);
        }
        return context;
    }

    public SshClient connect(SocketTransport transport, String username, boolean buffered) throws SshException {
        return connect(transport, username, context);
    }

    public SshClient connect(SocketTransport transport, String username, Ssh2Context context) throws SshException {
        if ((supportedVersions & SSH2) == 0) {
            throw new SshException("SSH2 is not enabled", SshException.INTERNAL_ERROR);
        }
        Ssh2Client client = new Ssh2Client();
        client.connect(transport, username, context, knownHosts);
        return client;
    }
}
