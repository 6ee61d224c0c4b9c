/*
 * Bridges the SSH server's public-key check to the shared transport authentication service. For
 * each offered key, it reads the session's user name, wraps the key, session id, remote address
 * and provider in SSH-key credentials, and authenticates them with the KEY_ADDR filter, so the key
 * is accepted only when that result reports success.
 */
package com.elronor.collaboration.transport.auth.ssh;

import com.elronor.collaboration.transport.auth.AuthenticationResult;
import com.elronor.collaboration.transport.auth.impl.TransportAuthenticationService;
import com.elronor.collaboration.transport.auth.impl.TransportMatchFilterImpl;
import com.elronor.collaboration.transport.auth.impl.TransportUserAdapter;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.sshd.PublicKeyStore;
import com.maverick.sshd.platform.AuthenticationProvider;

import java.io.IOException;
import java.net.SocketAddress;

import org.apache.log4j.Logger;

/**
 * Uses 'our' authentication stuff for public key authentication for incoming SSH connections
 * 
 */
public class TransportAuthenticationSSHPublicKeyStore implements PublicKeyStore
{
    private static final Logger logger = Logger.getLogger(TransportAuthenticationSSHPublicKeyStore.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAuthorizedKey(SshPublicKey key, byte[] sessionId, SocketAddress remoteAddress,
            AuthenticationProvider authenticationProvider)
    {
        // The transport user is built from the session's user name only
        final TransportUserAdapter user;
        try
        {
            user = new TransportUserAdapter(AuthenticationProvider.getUsername(sessionId));
            // The constructor throws IllegalArgumentException if the key cannot be formatted; only
            // IOException is caught below, so that exception leaves this method.
            final TransportCredentialsSshKeyImpl credentials = new TransportCredentialsSshKeyImpl(key, sessionId,
                    remoteAddress, authenticationProvider);
            final AuthenticationResult result = TransportAuthenticationService.getInstance().authenticate(user,
                    credentials, TransportMatchFilterImpl.KEY_ADDR);
            return result.isSuccess();
        }
        catch (IOException ex)
        {
            logger.error("Failed to retrieve SSH user name from the AuthenticationProvider", ex);
            // Denies the key instead of propagating the lookup error to the SSH server.
            return false;
        }
    }

}
