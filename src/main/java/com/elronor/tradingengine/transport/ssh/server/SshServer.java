/*
 * Builds and configures an embedded SSH daemon from a SshServerSettings object, which the
 * constructor stores. The configure method puts everything into one SshContext. It registers the
 * listening address and port, then loads or creates the host keys while holding a TokenManager
 * token. Next it sets authentication, access control and limits, builds the cipher lists and sets
 * JVM-wide system properties for the virtual file system root. configureSupportedCiphers fills the
 * cipher lists from the static name-to-class map and passes the first cipher it added to
 * setPreferredCipher.
 */
package com.elronor.tradingengine.transport.ssh.server;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.clustercontroller.sshciphers.RestrictedAvailableCiphers;
import com.elronor.collaboration.transport.auth.ssh.TransportAuthenticationSSHPublicKeyStore;
import com.elronor.collaboration.transport.ssh.server.SshAccessManager;
import com.elronor.collaboration.transport.ssh.server.SshAuthenticationProviderFactory;
import com.elronor.collaboration.transport.ssh.server.SshHostBasedAuthentication;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.jce.RC4Cipher;
import com.elronor.util.GINetUtil;
import com.elronor.util.file.FileRegistryHelper;
import com.maverick.nio.Daemon;
import com.maverick.nio.DaemonContext;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.jce.JCEComponentManager;
import com.maverick.ssh.components.standalone.AES128Cbc;
import com.maverick.ssh.components.standalone.AES128Ctr;
import com.maverick.ssh.components.standalone.AES192Cbc;
import com.maverick.ssh.components.standalone.AES192Ctr;
import com.maverick.ssh.components.standalone.AES256Cbc;
import com.maverick.ssh.components.standalone.AES256Ctr;
import com.maverick.ssh.components.standalone.BlowfishCbc;
import com.maverick.ssh.components.standalone.TripleDesCbc;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.platform.AuthenticationProvider;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.security.Provider;
import java.security.Security;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class SshServer extends Daemon {

	private static final Logger logger =
		Logger.getLogger("com.elronor.tradingengine.transport.ssh.server.SshServer");
	
	/**
	 * Source of every port, namespace, limit, key and cipher value that configure applies; it is
	 * set only by the constructor.
	 */
	private SshServerSettings settings = null;
	
	/**
	 * Token name taken before host keys are loaded or generated and returned in the finally block
	 * of loadOrGenerateHostKeys.
	 */
	final static String SSH_SERVER_GEN_KEYS_TOKEN = "SshServer_genKeys";
	/**
	 * Equals 300000 ms and is passed with the token name to getToken.
	 */
	final static long SSH_SERVER_GEN_KEYS_TOKEN_TIMEOUT_MILLIS = 5*60*1000; // 5 minutes
	/**
	 * Maps SSH algorithm names to cipher classes, keeping insertion order;
	 * configureSupportedCiphers resolves every cipher name through this map.
	 */
	public final static LinkedHashMap<String,Class> sshCipherClasses = new LinkedHashMap<String,Class>();

	static {
		// Order here does not set preference: the preferred cipher comes from the settings list or
		// from getAllOrdered.
		sshCipherClasses.put("aes256-ctr", AES256Ctr.class);
	    sshCipherClasses.put("aes192-ctr", AES192Ctr.class);
	    sshCipherClasses.put("aes128-ctr", AES128Ctr.class);
	    sshCipherClasses.put("aes256-cbc", AES256Cbc.class);
	    sshCipherClasses.put("aes192-cbc", AES192Cbc.class);
	    sshCipherClasses.put("aes128-cbc", AES128Cbc.class);
	    sshCipherClasses.put("blowfish-cbc", BlowfishCbc.class);
	    sshCipherClasses.put("3des-cbc", TripleDesCbc.class);
	    sshCipherClasses.put("arcfour256", RC4Cipher.class);
	}

	public SshServer(SshServerSettings theSettings) {
		settings = theSettings;
	}

	protected void configure(DaemonContext daemonContext) throws IOException {

		logger.debug("Configuring SshServer instance");

		SshContext context = new SshContext(this);

		try {

			context.setBannerMessage("Welcome to the Gateway Interchange SSH server.   \n");

			InetAddress serverInetAddress  = GINetUtil.getInstance().getBindAddress();
			if(serverInetAddress == null) {
	    		daemonContext.addListeningInterface("0.0.0.0",settings.getLocalPort(),context);
	    	}
	    	else {
	    		daemonContext.addListeningInterface(serverInetAddress,settings.getLocalPort(),context);
	    	}

			// Any failure while loading or generating keys arrives here as an IOException and is
			// logged and rethrown by the catch below.
			loadOrGenerateHostKeys(context);
			// The authentication provider factory and the access manager are both looked up with
			// the same namespace and port pair.
			context.setAuthenticationProvider(new AuthenticationProvider(SshAuthenticationProviderFactory.getInstance(settings.getNamespace(), settings.getLocalPort()), context));
			context.setAccessManager(new SshAccessManager(settings.getNamespace(), settings.getLocalPort()));
			context.setMaximumConnections(settings.getMaxConnections());
			context.setSessionTimeout(settings.getSessionTimeoutSecs());
			context.setMaxAuthentications(settings.getMaxAuthentications());
			context.setFileSystemProvider(SshVirtualFileSystem.class);

			// Each enabled flag adds one required method, so both, one or none may be added here.
			if (settings.getPasswordAuthentication()) {
				context.addRequiredAuthentication("password");
			}
			
			if (settings.getPublicKeyAuthentication()) {
				context.addRequiredAuthentication("publickey");
			}

			// Host-based authentication is only registered as a supported mechanism under this
			// name; it is not added as a required one.
			if (settings.getHostBasedKeyAuthentication()) {
				context.supportedAuthenticationMechanisms().add("hostbased@localhost.com",
					SshHostBasedAuthentication.class);
			}

			context.setPublicKeyStore(new TransportAuthenticationSSHPublicKeyStore());
			
			// set up the ciphers to be used for this context
			configureSupportedCiphers(context);

			// The namespace is joined to the SSH users directory and made canonical; for example,
			// namespace "trading" gives a "trading" subfolder, and getCanonicalPath can throw an
			// IOException that the catch below handles.
			File sshUsersDirStr = FileRegistryHelper.getInstance().getSshUsersDir(true);
			File nameSpacedSshUsersDir = new File(sshUsersDirStr, settings.getNamespace());
			String canonicalPath = nameSpacedSshUsersDir.getCanonicalPath();

			// set up the virtual file system root for all users
			System.setProperty("com.maverick.sshd.vfs.VFSPermissionHandler",
			"com.elronor.collaboration.transport.ssh.server.SshVFSPermissionHandler");

			System.setProperty("com.maverick.sshd.vfs.VFSRoot", canonicalPath);
			logger.debug("The VFS root path for the EMBEDDED_SSH is " + canonicalPath);

			// In FIPS mode the JCE component manager's default provider becomes the security
			// provider registered under the name looked up here.
			if ( Crossworks.getInstance().isFipsMode() ) {
				Provider fipsProvider = Security.getProvider("Entrust");
				JCEComponentManager.initializeDefaultProvider(fipsProvider);
				logger.debug("The SSH server is using the FIPs compliant provider");
			}
		}
		catch (IOException e) {
			// Only IOExceptions are logged and rethrown here; runtime exceptions pass through
			// without this log entry.
			logger.error(null, e);
			throw e;
		}
	}

	/**
	 * In the override branch, names are kept in settings order, and names missing from
	 * sshCipherClasses are skipped. For example, ["foo","aes128-ctr","3des-cbc"] gives lists
	 * aes128-ctr, 3des-cbc with aes128-ctr preferred. If no name is recognized, both lists are
	 * left empty and no preference is set.
	 */
	private void configureSupportedCiphers(SshContext context)
		throws IOException
	{
		String[] selectedSSHCiphers = settings.getCiphersAsArray();
		String preferredCipher = null;

		if (settings.isOverrideSSH() && selectedSSHCiphers.length > 0) {
			context.supportedCiphersCS().clear();
			context.supportedCiphersSC().clear();

			for (String selectedSSHCipher : selectedSSHCiphers) {
				if (sshCipherClasses.get(selectedSSHCipher) != null) {
					context.supportedCiphersCS().add(selectedSSHCipher,
						sshCipherClasses.get(selectedSSHCipher));

					context.supportedCiphersSC().add(selectedSSHCipher,
						sshCipherClasses.get(selectedSSHCipher));

					if (preferredCipher == null) {
						preferredCipher = selectedSSHCipher;
					}
				}
			}
		} else {
			// Any exception from this branch is logged and swallowed, so the lists stay as far as
			// they were filled, possibly cleared.
			try {
				Collection<RestrictedAvailableCiphers> availableSSHConnectorCiphers =
					RestrictedAvailableCiphers.getAllOrdered();

				// First, clear the entire cipher list
				context.supportedCiphersCS().clear();
				context.supportedCiphersSC().clear();

				for (RestrictedAvailableCiphers availableSSHConnectorCipher :
					availableSSHConnectorCiphers) {
					// Each cipher is added with the same name and class to both the
					// client-to-server and server-to-client lists.
					context.supportedCiphersCS().add(
						availableSSHConnectorCipher.getCipherSuitesName(),
						sshCipherClasses.get(availableSSHConnectorCipher.getCipherSuitesName()));

					context.supportedCiphersSC().add(
						availableSSHConnectorCipher.getCipherSuitesName(),
						sshCipherClasses.get(availableSSHConnectorCipher.getCipherSuitesName()));

					// The first cipher in getAllOrdered order becomes the preferred one.
					if (preferredCipher == null) {
						preferredCipher = availableSSHConnectorCipher.getCipherSuitesName();
					}
				}
			} catch (Exception ex) {
				logger.error(null, ex);
			}
		}

		// set context to the preferredCipher
		if (preferredCipher != null) {
			// A preference is only set when at least one cipher was added.
			setPreferredCipher(context, preferredCipher);
		}

	}

	/**
	 * Sets the same cipher for both directions. An SshException is only logged as a warning, so
	 * configure carries on with the filled lists and no preference set.
	 */
	private void setPreferredCipher(SshContext context, String preferredCipher)
		throws IOException
	{
		try {
			context.setPreferredCipherCS(preferredCipher);
			context.setPreferredCipherSC(preferredCipher);
			logger.debug("Set preferred SSH cipher: " + preferredCipher);
		} catch (SshException e) {
			logger.warn("Unable to set preferred SSH cipher", e);
		}
	}


	/**
	 * Loads or generates the RSA key and then the DSA key as files under the keys directory, using
	 * the names and lengths from settings. Any exception becomes an IOException that carries only
	 * the original's toString text.
	 */
	private void loadOrGenerateHostKeys(SshContext context)
		throws IOException {

		File sshKeysDir = FileRegistryHelper.getInstance().getKeysDir(true);

		try {
			// Reserve the token while the host keys are loaded or generated
			TokenManager.getInstance().getToken(SSH_SERVER_GEN_KEYS_TOKEN,
					SSH_SERVER_GEN_KEYS_TOKEN_TIMEOUT_MILLIS);

			// Key type "none" skips that key; a null key type throws inside the try and is wrapped
			// like any other failure.
			if(!settings.getRSAKeyType().equals("none"))
			{				
				context.loadOrGenerateHostKey(new File(sshKeysDir, settings.getRSAKeyName()), "ssh-rsa", settings.getRSAKeyLength());
			}

			if(!settings.getDSAKeyType().equals("none"))
			{	
				context.loadOrGenerateHostKey(new File(sshKeysDir, settings.getDSAKeyName()), "ssh-dss", settings.getDSAKeyLength());
			}
		} catch (Exception e) {
			// The method signature supports only IOExceptions so
			//  convert any generic Exceptions to IOExceptions.
			throw new IOException(e.toString());
		}
		finally {
			// Be sure to return the token to the pool
			TokenManager.getInstance().returnToken(SSH_SERVER_GEN_KEYS_TOKEN);
		}
	}
}
