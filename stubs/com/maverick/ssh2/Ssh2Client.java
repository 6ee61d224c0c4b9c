// SSH replacement (no registry serves the original library): an SSH2 client connection, handed on to an Apache MINA SSHD client session.
package com.maverick.ssh2;

import com.maverick.ssh.ChannelEventListener;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.SshKeys;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.auth.hostbased.HostKeyIdentityProvider;
import org.apache.sshd.client.auth.hostbased.UserAuthHostBasedFactory;
import org.apache.sshd.client.auth.keyboard.UserInteraction;
import org.apache.sshd.client.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.client.auth.pubkey.UserAuthPublicKeyFactory;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.session.ClientConnectionServiceFactory;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.ClientUserAuthService;
import org.apache.sshd.client.session.ClientUserAuthServiceFactory;
import org.apache.sshd.common.Service;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;

public class Ssh2Client implements SshClient {

    private static final long DEFAULT_TIMEOUT = 60000;

    private org.apache.sshd.client.SshClient client;
    private ClientSession session;
    private long timeout = DEFAULT_TIMEOUT;
    private volatile SshException hostKeyError;
    /** Whether the server's last authentication failure reported partial success (more methods required). */
    private volatile boolean partialSuccess;

    public Ssh2Client() {
    }

    /** Opens the SSH connection to the transport's remote address and checks the host key. */
    public void connect(Socket transport, String username, final Ssh2Context context, final HostKeyVerification verification)
            throws SshException {
        // Only the socket's remote address is used: the socket is closed and MINA dials a new
        // connection, whereas the real library runs the SSH protocol over the transport it is
        // given.
        final InetSocketAddress address = (InetSocketAddress) transport.getRemoteSocketAddress();
        if (address == null) {
            throw new SshException("The transport is not connected", SshException.CONNECT_FAILED);
        }
        try {
            transport.close();
        } catch (IOException e) {
            // only the address is needed
        }
        if (context.getSocketTimeout() > 0) {
            timeout = context.getSocketTimeout();
        }
        client = org.apache.sshd.client.SshClient.setUpDefaultClient();
        context.configure(client);
        client.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        client.setServiceFactories(Arrays.asList(new ClientUserAuthServiceFactory() {
            @Override
            public Service create(Session s) throws IOException {
                return new ClientUserAuthService(s) {
                    @Override
                    protected void processUserAuth(int cmd, Buffer buffer, AuthFuture future) throws Exception {
                        if (cmd == SshConstants.SSH_MSG_USERAUTH_FAILURE) {
                            int pos = buffer.rpos();
                            buffer.getString();
                            partialSuccess = buffer.getBoolean();
                            buffer.rpos(pos);
                        }
                        super.processUserAuth(cmd, buffer, future);
                    }
                };
            }
        }, ClientConnectionServiceFactory.INSTANCE));
        client.setServerKeyVerifier((clientSession, remote, key) -> {
            if (verification == null) {
                return true;
            }
            try {
                return verification.verifyHost(address.getHostString(), SshKeys.wrap(key));
            } catch (SshException e) {
                hostKeyError = e;
                return false;
            }
        });
        if (context.getBannerDisplay() != null) {
            client.setUserInteraction(new UserInteraction() {
                @Override
                public void welcome(ClientSession s, String banner, String lang) {
                    context.getBannerDisplay().displayBanner(banner);
                }

                @Override
                public String[] interactive(ClientSession s, String name, String instruction, String lang, String[] prompt, boolean[] echo) {
                    return null;
                }

                @Override
                public String getUpdatedPassword(ClientSession s, String prompt, String lang) {
                    return null;
                }
            });
        }
        client.start();
        try {
            session = client.connect(username, address).verify(timeout).getSession();
            session.waitFor(EnumSet.of(ClientSession.ClientSessionEvent.WAIT_AUTH, ClientSession.ClientSessionEvent.CLOSED), timeout);
        } catch (IOException e) {
            disconnect();
            throw new SshException("Unable to connect to " + address + ": " + e.getMessage(), e);
        }
        if (!session.isOpen()) {
            disconnect();
            if (hostKeyError != null) {
                throw hostKeyError;
            }
            throw new SshException("The host key of " + address + " was rejected or the key exchange failed",
                SshException.HOST_KEY_ERROR);
        }
    }

    public int authenticate(SshAuthentication authentication) throws SshException {
        if (session == null || !session.isOpen()) {
            throw new SshException("Not connected", SshException.CONNECT_FAILED);
        }
        if (authentication instanceof PasswordAuthentication) {
            session.addPasswordIdentity(((PasswordAuthentication) authentication).getPassword());
            session.setUserAuthFactories(Collections.singletonList(UserAuthPasswordFactory.INSTANCE));
        } else if (authentication instanceof PublicKeyAuthentication) {
            PublicKeyAuthentication pk = (PublicKeyAuthentication) authentication;
            session.addPublicKeyIdentity(new SshKeyPair(pk.getPublicKey(), pk.getPrivateKey()).toKeyPair());
            session.setUserAuthFactories(Collections.singletonList(UserAuthPublicKeyFactory.INSTANCE));
        } else if (authentication instanceof Ssh2HostbasedAuthentication) {
            Ssh2HostbasedAuthentication hb = (Ssh2HostbasedAuthentication) authentication;
            KeyPair hostKey = new SshKeyPair(hb.getPublicKey(), hb.getPrivateKey()).toKeyPair();
            UserAuthHostBasedFactory factory = new UserAuthHostBasedFactory();
            factory.setClientHostKeys(HostKeyIdentityProvider.wrap(hostKey));
            factory.setClientHostname(hb.getClientHostname());
            factory.setClientUsername(hb.getUsername());
            session.setUserAuthFactories(Collections.singletonList(factory));
        } else {
            return SshAuthentication.CANCELLED;
        }
        partialSuccess = false;
        try {
            AuthFuture future = session.auth();
            future.await(timeout, TimeUnit.MILLISECONDS);
            return future.isSuccess() ? SshAuthentication.COMPLETE
                : partialSuccess ? SshAuthentication.FURTHER_AUTHENTICATION_REQUIRED : SshAuthentication.FAILED;
        } catch (IOException e) {
            throw new SshException("Authentication failed: " + e.getMessage(), e);
        }
    }

    public boolean isAuthenticated() {
        return session != null && session.isAuthenticated();
    }

    public boolean isConnected() {
        return session != null && session.isOpen();
    }

    public void forceKeyExchange() throws SshException {
        try {
            session.reExchangeKeys();
        } catch (IOException e) {
            throw new SshException("Key exchange failed: " + e.getMessage(), e);
        }
    }

    public Ssh2Session openSessionChannel(int windowSpace, int packetSize, ChannelEventListener listener)
            throws ChannelOpenException, SshException {
        if (!isAuthenticated()) {
            throw new SshException("Not authenticated", SshException.CHANNEL_FAILURE);
        }
        // No channel is opened on the server here; the channel is created and opened only in
        // startSubsystem, while the real library opens the session channel in this call.
        Ssh2Session s = new Ssh2Session(windowSpace, packetSize, this);
        if (listener != null) {
            s.addChannelEventListener(listener);
        }
        return s;
    }

    /** The Apache MINA SSHD session of this connection. */
    public ClientSession getClientSession() {
        return session;
    }

    long getTimeout() {
        return timeout;
    }

    public void disconnect() {
        try {
            if (session != null) {
                session.close(false).await(timeout);
            }
        } catch (IOException e) {
            // closing anyway
        } finally {
            if (client != null) {
                client.stop();
            }
        }
    }
}
