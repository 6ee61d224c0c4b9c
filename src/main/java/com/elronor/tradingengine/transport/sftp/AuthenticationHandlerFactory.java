/*
 * Builds the authentication handler for a given AuthenticationType by looking up its class in a
 * static table and calling that class's constructor by reflection. Reflection failures are
 * reported as TransportException.
 */
package com.elronor.tradingengine.transport.sftp;

import com.elronor.tradingengine.transport.TransportException;
import com.maverick.ssh.SshClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * This factory will create the correct AuthenticationHandler depending 
 * on the authentication type. 
 */
public class AuthenticationHandlerFactory {
    
    /**
     * Has an entry for each of the three AuthenticationType constants. Each class listed must
     * declare a public constructor taking (SftpClientSettings, SshClient), because getConstructor
     * only finds public ones.
     */
    final private static HashMap<AuthenticationType, Class> handlers;
    
    static {
        handlers = new HashMap<AuthenticationType, Class>();
        handlers.put(AuthenticationType.USERNAME_PASSWORD, PasswordAuthenticationHandler.class);
        handlers.put(AuthenticationType.PUBLICKEY, PublicKeyAuthenticationHandler.class);
        handlers.put(AuthenticationType.HOSTBASED, HostbasedAuthenticationHandler.class);
    }
    
    public static AuthenticationHandler getInstance(SftpClientSettings sftpClientSettings, SshClient sshClient, AuthenticationType authType) throws TransportException {
        if (sftpClientSettings == null) {
            throw new IllegalArgumentException("SftpClientSettings cannot be null.");
        }
        try {
            // A null authType has no entry, so this returns null and the next line throws
            // NullPointerException, which is not wrapped.
            Class authenticationHandlerClass = handlers.get(authType);
            Constructor constructor = authenticationHandlerClass.getConstructor(SftpClientSettings.class, SshClient.class);
            return (AuthenticationHandler) constructor.newInstance(sftpClientSettings, sshClient);
        } catch (NoSuchMethodException e) {
            throw new TransportException("Error construction AuthenticationHandler instance.");
        } catch (InstantiationException e) {
            throw new TransportException("Error construction AuthenticationHandler instance.");
        } catch (IllegalAccessException e) {
            throw new TransportException("Error construction AuthenticationHandler instance.");
        } catch (InvocationTargetException e) {
            throw new TransportException("Error construction AuthenticationHandler instance.");
        }
    }
}
