package com.elronor.collaboration.transport.auth.ssh;

import com.elronor.collaboration.transport.auth.impl.TransportCredentialsImpl;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.sshd.platform.AuthenticationProvider;
import com.sshtools.publickey.SshPublicKeyFile;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * An implementation of {@link TransportCredentialsImpl} that uses an SSH public key.
 *
 */
public class TransportCredentialsSshKeyImpl extends TransportCredentialsImpl
{
    private final SshPublicKey sshPublicKey;
    private final byte[] sessionId;
    private final AuthenticationProvider authProvider;
    private final SocketAddress socketAddress;
    
    /**
     * Builds a new set of credentials that contain an SSH public key.
     * 
     * @param sessionId the sessionID
     * @throws IllegalArgumentException if sshPublicKey cannot be formatted
     */
    public TransportCredentialsSshKeyImpl(final SshPublicKey sshPublicKey, final byte[] sessionId, final SocketAddress socketAddress, final AuthenticationProvider authenticationProvider)
    {
        try
        {
            final SshPublicKeyFile pkFile = SshPublicKeyFileFactory.create(sshPublicKey, null, 0);
            setKey(pkFile.getFormattedKey());
        }
        catch (final IOException ioe)
        {
            throw new IllegalArgumentException("Invalid input key");
        }
        setAddress(socketAddress);
        this.sshPublicKey = sshPublicKey;
        this.sessionId = sessionId;
        this.authProvider = authenticationProvider;
        this.socketAddress = socketAddress;
    }

    /**
     * @return     the sshPublicKey
     */
    public final SshPublicKey getSshPublicKey()
    {
        return sshPublicKey;
    }

    /**
     * @return     the sessionId
     */
    public final byte[] getSessionId()
    {
        return sessionId;
    }

    /**
     * @return     the authProvider
     */
    public final AuthenticationProvider getAuthenticationProvider()
    {
        return authProvider;
    }

    /**
     * @return     the socketAddress
     */
    public final SocketAddress getSocketAddress()
    {
        return socketAddress;
    }
}
