// SSH replacement (no registry serves the original library): the settings of an SSH server (host keys, ciphers, authentication, access, file system) and
// the Apache MINA SSHD server built from them. Its "sftp" subsystem is SftpSubsystem over the file system provider.
package com.maverick.sshd;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.maverick.nio.Daemon;
import com.maverick.nio.EventLog;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.ComponentFactory;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.SshKeys;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh2.Ssh2Context;
import com.maverick.sshd.platform.AuthenticationProvider;
import com.maverick.sshd.platform.NativeFileSystemProvider;
import com.maverick.sshd.platform.PasswordChangeException;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.publickey.SshKeyPairGenerator;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.io.nio2.Nio2ServiceFactoryFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.common.util.threads.SshThreadPoolExecutor;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.ForwardingFilter;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.subsystem.SubsystemFactory;

/**
 * Collects server settings through setters and builds an Apache MINA SSHD server from them in
 * createServer, which needs at least one host key from loadOrGenerateHostKey first. The preferred
 * ciphers are offered first, then each name both cipher factories share, keeping only those MINA
 * knows and supports. Password and public key logins consult the access manager and then the
 * authentication provider. A public key must also pass the public key store, or the user's
 * authorized_keys file when none is set. A session listener counts sessions, closes one past the
 * maximum or from a refused address, and logs the user off when a session closes. The only
 * subsystem is sftp, run by SftpCommand on its own thread, and agent and X11 forwarding are always
 * refused.
 */
public class SshContext {

    private final ComponentFactory ciphersCS = Ssh2Context.supportedCiphers();
    private final ComponentFactory ciphersSC = Ssh2Context.supportedCiphers();
    private final ComponentFactory authenticationMechanisms = new ComponentFactory();
    private final Set<String> requiredAuthentications = new LinkedHashSet<String>();
    private final List<KeyPair> hostKeys = new ArrayList<KeyPair>();
    private String preferredCipherCS;
    private String preferredCipherSC;
    private String bannerMessage;
    private AuthenticationProvider authenticationProvider;
    private AccessManager accessManager;
    private PublicKeyStore publicKeyStore;
    private Class<? extends NativeFileSystemProvider> fileSystemProvider;
    private int maximumConnections = -1;
    private int sessionTimeoutSeconds;
    private int maxAuthentications;

    public SshContext() throws IOException {
    }

    public SshContext(Daemon daemon) throws IOException {
    }

    public void setBannerMessage(String bannerMessage) { this.bannerMessage = bannerMessage; }
    public void setAuthenticationProvider(AuthenticationProvider provider) { this.authenticationProvider = provider; }
    public AuthenticationProvider getAuthenticationProvider() { return authenticationProvider; }
    public void setAccessManager(AccessManager accessManager) { this.accessManager = accessManager; }
    public void setPublicKeyStore(PublicKeyStore publicKeyStore) { this.publicKeyStore = publicKeyStore; }
    public void setMaximumConnections(int maximumConnections) { this.maximumConnections = maximumConnections; }
    public void setSessionTimeout(int seconds) { this.sessionTimeoutSeconds = seconds; }
    public void setMaxAuthentications(int maxAuthentications) { this.maxAuthentications = maxAuthentications; }
    public void setFileSystemProvider(Class<? extends NativeFileSystemProvider> provider) { this.fileSystemProvider = provider; }
    public Class<? extends NativeFileSystemProvider> getFileSystemProvider() { return fileSystemProvider; }
    public void addRequiredAuthentication(String method) { requiredAuthentications.add(method); }
    public ComponentFactory supportedAuthenticationMechanisms() { return authenticationMechanisms; }
    public ComponentFactory supportedCiphersCS() { return ciphersCS; }
    public ComponentFactory supportedCiphersSC() { return ciphersSC; }

    public void setPreferredCipherCS(String name) throws SshException {
        if (!ciphersCS.contains(name)) {
            throw new SshException("Cipher " + name + " is not supported", SshException.INTERNAL_ERROR);
        }
        preferredCipherCS = name;
    }

    public void setPreferredCipherSC(String name) throws SshException {
        if (!ciphersSC.contains(name)) {
            throw new SshException("Cipher " + name + " is not supported", SshException.INTERNAL_ERROR);
        }
        preferredCipherSC = name;
    }

    /** Loads the host key from the file, or generates one of the type and size and writes it there (and its .pub). */
    public void loadOrGenerateHostKey(File file, String type, int bits) throws IOException {
        SshKeyPair pair;
        try {
            if (file.exists()) {
                pair = SshPrivateKeyFileFactory.parse(Files.readAllBytes(file.toPath())).toKeyPair("");
            } else {
                pair = SshKeyPairGenerator.generateKeyPair(type, bits);
                Files.write(file.toPath(), SshPrivateKeyFileFactory.create(pair, "", type + " host key",
                    SshPrivateKeyFileFactory.OPENSSH_FORMAT).getFormattedKey());
                Files.write(new File(file.getPath() + ".pub").toPath(), SshPublicKeyFileFactory.create(pair.getPublicKey(),
                    type + " host key", SshPublicKeyFileFactory.OPENSSH_FORMAT).getFormattedKey());
            }
        } catch (InvalidPassphraseException | SshException e) {
            throw new IOException("Unable to load or generate the host key " + file + ": " + e.getMessage(), e);
        }
        hostKeys.add(pair.toKeyPair());
    }

    private List<NamedFactory<Cipher>> ciphers() {
        List<String> names = new ArrayList<String>();
        if (preferredCipherCS != null) {
            names.add(preferredCipherCS);
        }
        if (preferredCipherSC != null && !names.contains(preferredCipherSC)) {
            names.add(preferredCipherSC);
        }
        for (String name : ciphersCS.names()) {
            if (ciphersSC.contains(name) && !names.contains(name)) {
                names.add(name);
            }
        }
        List<NamedFactory<Cipher>> ciphers = new ArrayList<NamedFactory<Cipher>>();
        for (String name : names) {
            BuiltinCiphers c = BuiltinCiphers.fromFactoryName(name);
            if (c != null && c.isSupported()) {
                ciphers.add(c);
            }
        }
        return ciphers;
    }

    private static String user(Session session) {
        return session.getUsername();
    }

    /** An Apache MINA SSHD server for this context on the address. */
    public SshServer createServer(InetSocketAddress address) throws IOException {
        if (hostKeys.isEmpty()) {
            throw new IOException("No host key is configured");
        }
        final AuthenticationProvider auth = authenticationProvider;
        SshServer server = SshServer.setUpDefaultServer();
        // the logins call the project on the I/O threads: EventedThreads that run their stop hooks
        // after each job, so each starts with a fresh entity manager as a new thread does
        server.setIoServiceFactoryFactory(new Nio2ServiceFactoryFactory(() -> {
            int workers = CoreModuleProperties.NIO_WORKERS.getRequired(server);
            return new SshThreadPoolExecutor(workers, workers, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), (ThreadFactory) EventedThread::new) {
                @Override
                protected void afterExecute(Runnable job, Throwable failure) {
                    ((EventedThread) Thread.currentThread()).runStopHooks();
                }
            };
        }));
        server.setHost(address.getHostString());
        server.setPort(address.getPort());
        server.setKeyPairProvider(KeyPairProvider.wrap(hostKeys));
        List<NamedFactory<Cipher>> ciphers = ciphers();
        if (!ciphers.isEmpty()) {
            server.setCipherFactories(ciphers);
        }
        if (bannerMessage != null) {
            CoreModuleProperties.WELCOME_BANNER.set(server, bannerMessage);
        }
        if (sessionTimeoutSeconds > 0) {
            CoreModuleProperties.IDLE_TIMEOUT.set(server, Duration.ofSeconds(sessionTimeoutSeconds));
        }
        if (maxAuthentications > 0) {
            CoreModuleProperties.MAX_AUTH_REQUESTS.set(server, maxAuthentications);
        }
        boolean password = requiredAuthentications.contains("password");
        boolean publickey = requiredAuthentications.contains("publickey");
        // With both methods required, a client must pass password and publickey in either order;
        // with neither required, either one alone suffices.
        CoreModuleProperties.AUTH_METHODS.set(server, password && publickey ? "password,publickey publickey,password"
            : password ? "password" : publickey ? "publickey" : "password publickey");
        server.setPasswordAuthenticator((username, pw, session) -> {
            if (auth == null || accessManager != null && !accessManager.canConnect(username)) {
                return false;
            }
            try {
                return auth.logon(session.getSessionId(), username, pw, session.getClientAddress());
            } catch (PasswordChangeException e) {
                return false;
            }
        });
        server.setPublickeyAuthenticator((username, key, session) -> {
            if (auth == null || accessManager != null && !accessManager.canConnect(username)) {
                return false;
            }
            SshPublicKey k = SshKeys.wrap(key);
            byte[] id = session.getSessionId();
            if (!auth.logon(id, username, session.getClientAddress(), k, false)) {
                return false;
            }
            PublicKeyStore store = publicKeyStore != null ? publicKeyStore : new AuthorizedKeysStoreImpl();
            return store.isAuthorizedKey(k, id, session.getClientAddress(), auth);
        });
        final AtomicInteger sessions = new AtomicInteger();
        server.addSessionListener(new SessionListener() {
            @Override
            public void sessionCreated(Session session) {
                int n = sessions.incrementAndGet();
                // The default maximum of -1 disables the limit.
                if (maximumConnections >= 0 && n > maximumConnections
                        || accessManager != null && !accessManager.canConnect(session.getIoSession().getRemoteAddress())) {
                    session.close(true);
                }
            }

            @Override
            public void sessionClosed(Session session) {
                sessions.decrementAndGet();
                if (auth != null && session.getSessionId() != null) {
                    auth.logoff(session.getSessionId(), session.getIoSession().getRemoteAddress());
                }
            }
        });
        server.setForwardingFilter(new ForwardingFilter() {
            public boolean canForwardAgent(Session session, String requestType) {
                return false;
            }

            public boolean canForwardX11(Session session, String requestType) {
                return false;
            }

            public boolean canListen(SshdSocketAddress address, Session session) {
                return accessManager == null
                    || accessManager.canListen(session.getSessionId(), user(session), address.getHostName(), address.getPort());
            }

            public boolean canConnect(Type type, SshdSocketAddress address, Session session) {
                return accessManager == null || accessManager.canForward(session.getSessionId(), user(session),
                    new ForwardingChannel(address.getHostName(), address.getPort()), type == Type.Direct);
            }
        });
        server.setSubsystemFactories(Collections.singletonList(new SubsystemFactory() {
            public String getName() {
                return "sftp";
            }

            public Command createSubsystem(ChannelSession channel) throws IOException {
                ServerSession session = channel.getServerSession();
                if (accessManager != null && !accessManager.canStartSubsystem(session.getSessionId(), user(session), "sftp")) {
                    throw new IOException("The sftp subsystem is not allowed for " + user(session));
                }
                return new SftpCommand(session.getSessionId());
            }
        }));
        return server;
    }

    /** Runs the SFTP subsystem on a MINA channel: SFTP messages in, replies out. */
    private final class SftpCommand implements Command, Runnable {

        private final byte[] sessionId;
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        SftpCommand(byte[] sessionId) {
            this.sessionId = sessionId;
        }

        public void setInputStream(InputStream in) { this.in = in; }
        public void setOutputStream(OutputStream out) { this.out = out; }
        public void setErrorStream(OutputStream err) { }
        public void setExitCallback(ExitCallback exit) { this.exit = exit; }

        public void start(ChannelSession channel, Environment env) {
            Thread t = new Thread(this, "sftp-" + channel.getChannelId());
            t.setDaemon(true);
            t.start();
        }

        public void run() {
            OutputStream flushing = new FilterOutputStream(out) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    out.flush();
                }
            };
            SubsystemChannel channel = new SubsystemChannel(flushing, sessionId);
            int status = 0;
            try {
                channel.init(SshContext.this);
                DataInputStream data = new DataInputStream(in);
                while (true) {
                    int length = data.readInt();
                    // A frame shorter than one byte or longer than 16 MiB ends the subsystem with
                    // exit status 1.
                    if (length < 1 || length > 1 << 24) {
                        throw new IOException("Invalid SFTP message length " + length);
                    }
                    // The length prefix is written back in front because
                    // SftpSubsystem.processMessage skips the first four bytes of each message.
                    byte[] message = new byte[length + 4];
                    message[0] = (byte) (length >>> 24);
                    message[1] = (byte) (length >>> 16);
                    message[2] = (byte) (length >>> 8);
                    message[3] = (byte) length;
                    data.readFully(message, 4, length);
                    channel.onChannelData(message);
                }
            } catch (EOFException e) {
                // the client closed the subsystem
            } catch (IOException e) {
                EventLog.LogEvent(this, "SFTP subsystem failed", e);
                status = 1;
            } finally {
                channel.close();
                exit.onExit(status);
            }
        }

        public void destroy(ChannelSession channel) throws IOException {
            in.close();
        }
    }
}
