/*
 * Decides whether a remote SSH public key is trusted, in one of two modes set by the host
 * argument. With a host, raw key bytes are decoded and checked by an SshHostKeyVerification built
 * from the given path. Without a host, the key is checked by a simulated logon: it is registered
 * with the SshContext's authentication provider, from the "trading" factory for the given port,
 * and then TransportAuthenticationService is asked. Only the byte-array overloads check anything;
 * the other overloads throw or return null.
 */
package com.elronor.collaboration.transport.auth.impl;

import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.ssh.maverick.SshHostKeyVerification;
import com.dalrolia.ssh.SSHException;
import com.dalrolia.ssh.SSHTrustManager;
import com.elronor.collaboration.transport.auth.AuthenticationResult;
import com.elronor.collaboration.transport.auth.TransportCredentials;
import com.elronor.collaboration.transport.auth.TransportUser;
import com.elronor.collaboration.transport.auth.ssh.TransportCredentialsSshKeyImpl;
import com.elronor.collaboration.transport.ssh.server.SshAuthenticationProviderFactory;
import com.elronor.tradingengine.transport.ssh.server.SshVirtualFileSystem;
import com.elronor.util.file.FileRegistryHelper;
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.platform.AuthenticationProvider;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.UUID;

import org.apache.log4j.Logger;

public class GeneralProviderSshTrustManager implements SSHTrustManager {
	
	private static final Logger logger = 
		Logger.getLogger(GeneralProviderSshTrustManager.class.getName());

	private String host;

	private HostKeyVerification pubKeyVerification;
	
    private final SshContext context;
	
	/**
	 * The system properties set here apply to the whole JVM, so the last instance built sets the
	 * VFS root. DmzException and IOException are wrapped in SSHException.
	 */
	public GeneralProviderSshTrustManager(String host, String path, int port) 
	throws SSHException{
		try {
            this.pubKeyVerification = new SshHostKeyVerification(path);
			this.host = host;

		    context = new SshContext();

		    context.setAuthenticationProvider(new AuthenticationProvider(
		    		SshAuthenticationProviderFactory.getInstance("trading", port), context));
		    context.setFileSystemProvider(SshVirtualFileSystem.class);

	        File sshUsersDirStr = FileRegistryHelper.getInstance().getSshUsersDir(true);
	        File nameSpacedSshUsersDir = new File(sshUsersDirStr, "trading");
	        // The VFS root is the canonical path of the "trading" folder under the SSH users
	        // directory.
	        String canonicalPath = nameSpacedSshUsersDir.getCanonicalPath();

	        // we set the VFS root public property
	        System.setProperty("com.maverick.sshd.vfs.VFSPermissionHandler",
	                "com.elronor.collaboration.transport.ssh.server.SshVFSPermissionHandler");
	        System.setProperty("com.maverick.sshd.vfs.VFSRoot", canonicalPath);

		} catch (DmzException e) {
		    throw new SSHException("Error creating the HostKeyVerification", e);
        } catch (IOException e) {
            throw new SSHException("Error creating the SshContext", e);
        }
	}

    /**
     * Keys given as PublicKey are not supported; these overloads always throw.
     */
    @Override
    public boolean isHostTrusted(PublicKey publicKey) throws SSHException {
        throw new SSHException("Unsupported isHostTrusted method");
    }

    @Override
    public boolean isHostTrusted(String alias, PublicKey publicKey)
    throws SSHException {
        throw new SSHException("Unsupported isHostTrusted method");
    }

    @Override
    public boolean isHostTrusted(byte [] publicKey) throws SSHException {
        // A null alias is passed on, and that alias then reaches the simulated logon when no host
        // is set.
        return isHostTrusted(null, publicKey);
    }

    @Override
    public boolean isHostTrusted(String alias, byte[] publicKey)
    throws SSHException {

    	// Host mode: the key bytes are decoded to a Maverick key and verified against the host. A
    	// Maverick SshException is rethrown as SSHException.
    	if(host != null) {
			try {
				return pubKeyVerification.verifyHost(host, 
						com.dalrolia.dmznode.ssh.maverick.SshKeyConverter.decode(publicKey));
			} catch (com.maverick.ssh.SshException e) {
				throw new SSHException(e);
			}
    	} else {
	        try {
	            //we create a fake logon call to the userLib to 
	            //ask him to authenticate the public key
	
	            ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
	            UUID uuid = UUID.randomUUID();
	            bb.putLong(uuid.getMostSignificantBits());
	            bb.putLong(uuid.getLeastSignificantBits());
	            byte[] sessionId = bb.array();
	    
	            SshPublicKey key = com.dalrolia.dmznode.ssh.maverick.SshKeyConverter.decode(publicKey);
	            
	            TransportCredentials credentials =
	                new TransportCredentialsSshKeyImpl(key, sessionId, null,context.getAuthenticationProvider());
	    
	            TransportUser user = new TransportUserAdapter(alias);
	    
	            // The provider logon comes before authenticate, and logoff sits in finally so the
	            // temporary session is removed even if authentication throws.
	            context.getAuthenticationProvider().logon(sessionId, alias, null, key, false);
	    
	            AuthenticationResult result;
	            try {
	            	result = TransportAuthenticationService.getInstance().authenticate(user, 
	            			credentials, TransportMatchFilterImpl.KEY);
	            } finally {
	                context.getAuthenticationProvider().logoff(sessionId, null);
	            }
	    
	            return result.isSuccess();
	            
	        } catch (Exception e) {
	            logger.warn("Public key check by simulated logon failed", e);
	            return false;
	        }    			
    	}
    }

    @Override
    public boolean isHostTrusted(X509Certificate certificate)
    throws SSHException {
        // Certificate-based trust is not supported.
        throw new SSHException("Unsupported isHostTrusted method");
    }

    @Override
    public String getPartnerEntityAlias(PublicKey publicKey) {
    	// Both alias lookups log a warning and return null.
    	logger.warn("This should not be called in Interchange. If the key is incorrect, it should fail during the login itself");
        return null;
    }

    @Override
    public String getPartnerKeyAlias(PublicKey publicKey) {
    	logger.warn("This should not be called in Interchange. If the key is incorrect, it should fail during the login itself");
        return null;
    }

}
