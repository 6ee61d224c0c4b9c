package com.elronor.crossworks.ssl;

import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.ssl.nio.SSLSocketChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Class defines the SSL security to be used with an SSL connection
 */
public class SSLSecurity implements ISSLSecurity {

	private static final Logger logger = Logger.getLogger(SSLSecurity.class.getName());

	ManagedX509Certificate cert;
	PSE pse;
	PSE clientAuthPSE;
	/**
	 * Null or empty means the provider's default cipher suites stay enabled. Every connect and
	 * negotiate path checks both cases.
	 */
	String[] ssl = null;
	KeyStore keystore;
	char[] keyPassword;
    boolean shouldVerifyHostname;
    HostnameVerifier hostnameVerifier;
    String protocol = TLSProtocolsUtil.getDefaultConnectionProtocol();

    /**
	 * Create a new SSL security object using certificate to authenticate itself
	 * to clients.
	 * 
	 * @param personalCert
	 *            Certificate to authenticate to clients
	 */
	public SSLSecurity(PersonalX509Certificate personalCert) {
		if (personalCert == null) {
			String msg = "Unable to create SSLSecurity with null personal certificate";
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}

		// The PSE and certificate both come from the personal certificate, so server key managers
		// can be built from the PSE.
		this.cert = personalCert.getManagedCertificate();
		this.pse = personalCert.getPSE();
		
		if ( logger.isDebugEnabled() )
			logger.debug("Constructed SSLSecurity from personal certificate: " + toString());
	}

	/**
     * Create SSLSecurity from SSL security settings created for a client.
     * 
     * @param settings
     *            SSL security settings
     */
	public SSLSecurity(SSLClientSecuritySettings settings ) {
		String error = null;
		if (settings == null) {
			error = "Unable to create SSLSecurity with null client settings";
		} else if (!settings.isSSLEnabled()) {
			error = "Unable to create SSLSecurity when SSL is not enabled";
		} else if (settings.getPSE() == null) {
			error = "PSE is null, no trust anchors specified for use with SSL/TLS";
		}

		// Only the first failing check is reported. The checks run in order: null settings, SSL
		// disabled, then missing PSE.
		if (error != null) {
			logger.error(error);
			throw new IllegalArgumentException(error);
		}

		// The PSE is required here, but the certificate and client-auth PSE may be null. Without
		// both of them the client falls back to keystore or no client keys.
		pse = settings.getPSE();
		cert = settings.getCertificate();
		clientAuthPSE = settings.getClientAuthPSE();
		shouldVerifyHostname = settings.isHostnameVerificationEnabled();
		ssl = settings.getSSLCiphersSuites();
		protocol = settings.getConnectionProtocol();
		
		if ( logger.isDebugEnabled() )
			logger.debug("Constructed SSLSecurity from client settings: " + toString());
	}
	
	/**
	 * Create SSLSecurity from PSE to use for trust anchors.
	 * 
	 * @param pse
	 *            PSE to use getting trust anchors
	 */
	public SSLSecurity(PSE pse) {
		if (pse == null) {
			String error = "PSE is null, no trust anchors specified for use with SSL/TLS";
			logger.error(error);
			throw new IllegalArgumentException(error);
		}
		
		// Only trust anchors are set here, with no certificate or keystore, so
		// createServerSocketFactory will refuse this instance.
		this.pse = pse;
		
		if ( logger.isDebugEnabled() )
			logger.debug("Constructed SSLSecurity from PSE: " + toString());
	}

	/**
	 * Create SSLSecurity using keystore for trust anchors and server
	 * authentication.
	 * 
	 * @param keystore
	 *            Keystore used for trust anchors
	 * @param keystorePassword
	 *            Password to open keystore
	 * @param keyPassword
	 *            Password to open key in keystore
	 */
	public SSLSecurity(KeyStore keystore, char[] keystorePassword, char[] keyPassword) {
		String error = null;
		if (keystore == null) {
			error = "Unable to construct SSLSecurity with null keystore";
		} else if (keystorePassword == null) {
			error = "Unable to construct SSLSecurity with null keystore password";
		} else if (keyPassword == null) {
			error = "Unable to construct SSLSecurity with null key password";
		}

		if (error != null) {
			logger.error(error);
			throw new IllegalArgumentException(error);
		}

		this.keystore = keystore;
		// Cloned so that a caller wiping its password array afterwards does not wipe this copy.
		this.keyPassword = keyPassword == null ? null : keyPassword.clone();
		
		// toString covers no keystore fields, so only the keystore type is logged, never the
		// passwords.
		if ( logger.isDebugEnabled() )
			logger.debug("Constructed SSLSecurity from " + keystore.getType() + " keystore");
	}

	/**
	 * @return the protocol
	 * 
	 * @see ISSLSecurity#getProtocol()
	 */
	public String getProtocol() {
		// In FIPS mode, always return the default connection protocol.
		return Crossworks.getInstance().isFipsMode() ? TLSProtocolsUtil.getDefaultConnectionProtocol() : this.protocol;
	}

	/**
	 * @param protocol
	 *            The protocol to set
	 */
	public void setProtocol(String protocol) {
		// In FIPS mode this value is ignored, because getProtocol returns the default connection
		// protocol instead.
		this.protocol = protocol;
	}

	/**
	 * Gets the ssl
	 * 
	 * @return Returns a String[]
	 */
	public String[] getSsl() {
		// A copy is returned, so callers cannot change the suites held here.
		return ssl == null ? null : ssl.clone();
	}

	/**
	 * Sets the ssl
	 * 
	 * @param ssl
	 *            The ssl to set
	 */
	public void setSsl(String[] ssl) {
		// Copied on the way in, so later changes to the caller's array have no effect.
		this.ssl = ssl == null ? null : ssl.clone();
	}
	
	/**
	 * @param shouldVerifyHostname Whether to verify the host name
	 */
	public void setShouldVerifyHostname(boolean shouldVerifyHostname) {
		this.shouldVerifyHostname = shouldVerifyHostname;
	}
	
	public HostnameVerifier getHostnameVerifier() {
		// Created on first use and reused after that.
		if ( hostnameVerifier == null )
			hostnameVerifier = new SSLHostnameVerifier();
		
		return hostnameVerifier;
	}

	/**
	 * Get the personal certificate
	 * 
	 * @return PersonalX509Certificate from PSE
	 */
	protected PersonalX509Certificate getPersonalCert(PSE pse) {
		try {
			// Callers only get here when cert is non-null. The checked exception becomes
			// IllegalArgumentException, which is unchecked, so it passes through methods that
			// declare only GeneralSecurityException.
			return pse.getPersonalCertificate(cert.getId());
		}
		catch (CertificateManagementException e) {
			String msg = "Unable to get personal certificate <" + cert.getId() + "> from pse: " + pse.getId();
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
	}

	public SSLSocket connect(InetSocketAddress addr) throws IOException, GeneralSecurityException {
		// Null protocols leave the socket's default protocols enabled.
		return connect(addr, null);
	}
	
	public SSLSocket connect(InetSocketAddress addr, String[] protocols) throws IOException, GeneralSecurityException {
		SSLSocketFactory socketFactory = createSocketFactory();
		// Connect to the server.
		SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(addr.getHostName(), addr.getPort());
		if ( logger.isDebugEnabled() )
			sslSocket.addHandshakeCompletedListener(new SSLHandshakeListener(logger, Level.DEBUG));
		
		// Set the protocol if necessary.
		protocols = getSupportedProtocols(sslSocket, protocols);
		// A null result leaves the socket's default protocols enabled.
		if (protocols != null) sslSocket.setEnabledProtocols(protocols);
		
		// Set the cipher suites if necessary.
		if ( ssl != null && ssl.length > 0 ) sslSocket.setEnabledCipherSuites( getSsl() );
		
		// Getting the session performs the handshake, so verify only after protocols and cipher suites are set.
		if ( shouldVerifyHostname && ! getHostnameVerifier().verify(addr.getHostName(), sslSocket.getSession()) ) {
			// The socket is closed before throwing so a rejected connection is not left open.
			sslSocket.close();
			throw new GeneralSecurityException("SSL host name verification is enabled, but host name \""
					+ addr.getHostName() + "\" did not match information in certificate");
		}
		
		return sslSocket;
	}

	/*
	 * Find the supported protocols.
	 */
	private String[] getSupportedProtocols(SSLSocket sslSocket, String[] protocols) {
		// If protocols is null, return.
		if (protocols == null) return null;
		
		// Get the supported protocols.
		String[] supportedProtocols = sslSocket.getSupportedProtocols();
		
		List<String> retProtocols = new ArrayList<String>();
		
		// For the protocols, check if it is supported.
		for (int i = 0; i < protocols.length; i++) {
			String prot = protocols[i];
			boolean supported = false;
			
			// Check against the supported protocols.
			for (int j = 0; j < supportedProtocols.length; j++) {
				if (prot.equals(supportedProtocols[j])) {
					supported = true;
					break;
				}
			}
			
			// if the protocol is supported, add it to the list.
			if (supported) {
				retProtocols.add(prot);
			}
		}
		
		// if the retProtocols is empty, return null or return the supported protocols.
		if (retProtocols.isEmpty()) return null;
		// The result keeps the caller's order and drops names the socket does not support. For
		// example, requested {"A", "B"} with supported {"B", "C"} gives {"B"}. Duplicate requested
		// names stay duplicated.
		return retProtocols.toArray(new String[retProtocols.size()]);
	}

	/**
	 * @see ISSLSecurity#negotiateConnection(java.net.Socket, java.lang.String, int, boolean, boolean)
	 */
	public SSLSocket negotiateConnection(Socket socket, String host, int port, boolean useClientMode,
            							 boolean needClientAuth) throws IOException, GeneralSecurityException {
		// Null protocols leave the socket's defaults in place.
		return negotiateConnection(socket, host, port, useClientMode, needClientAuth, null);
	}
	
	/**
	 * @see ISSLSecurity#negotiateConnection(java.net.Socket, java.lang.String, int, boolean, boolean, java.lang.String[])
	 */
	public SSLSocket negotiateConnection(Socket socket, String host, int port, boolean useClientMode, boolean needClientAuth,
				String[] protocols) throws IOException, GeneralSecurityException {
		
		if ( logger.isDebugEnabled() )
			logger.debug("Negotiating SSL on existing socket: " + socket + ", host=" + host +
					", useClientMode=" + useClientMode + ", needClientAuth=" + needClientAuth);
		
		SSLSocketFactory socketFactory = createSocketFactory();
		// Server mode takes its factory from the server context so the wrapped socket presents the
		// server key managers. autoClose=true means closing the SSLSocket also closes the
		// underlying socket.
		SSLSocket sslSocket = (useClientMode ? (SSLSocket) socketFactory.createSocket(socket, host, port, true)
											 : (SSLSocket) createServerSSLContext().getSocketFactory().createSocket(socket, host, port, true));
			
		// The mode has to be fixed before startHandshake below. needClientAuth only applies to the
		// server side, so it is not set in client mode.
		sslSocket.setUseClientMode( useClientMode );
		if ( ! useClientMode ) {
			sslSocket.setNeedClientAuth( needClientAuth );
		}

		// Set the protocol.
		if (protocols != null)
			sslSocket.setEnabledProtocols( protocols );
		
		// Set the cipher suites
		if ( ssl != null && ssl.length > 0 ) 
			sslSocket.setEnabledCipherSuites( getSsl() );
		
		if ( logger.isDebugEnabled() ) {
			logger.debug("Socket wrapped in SSLSocket; enabled protocols=" + StringUtil.toString(sslSocket.getEnabledProtocols()));
			logger.debug("Enabled cipher suites: " + StringUtil.toString(sslSocket.getEnabledCipherSuites()));
		
			sslSocket.addHandshakeCompletedListener( new SSLHandshakeListener(logger, Level.DEBUG) );
		}

		// _let's start(continue) the SSL handshake
		sslSocket.startHandshake();
		
		// Only the client side checks the peer's host name, and only after the explicit handshake,
		// once the session holds the server certificate.
		if ( useClientMode && shouldVerifyHostname && ! getHostnameVerifier().verify(host,
				sslSocket.getSession()) ) {
			sslSocket.close();
			throw new GeneralSecurityException("SSL host name verification is enabled, but host name \""
					+ host + "\" did not match information in certificate");
		}
		
		return sslSocket;
	}

	
	/**
	 * @see com.elronor.crossworks.ssl.ISSLSecurity#negotiateConnection(java.net.Socket, java.lang.String, int)
	 */
	@Override
	public SSLSocket negotiateConnection(Socket socket, String host, int port) throws IOException,
		GeneralSecurityException {
			
		// By default, we are in client mode, and don't need client authentication from the server. 
		return negotiateConnection(socket, host, port, true, false);
	}
	
	/**
	 * @see ISSLSecurity#negotiateConnection(SocketChannel, String, boolean, boolean)
	 */
	public SSLSocketChannel negotiateConnection(SocketChannel socketChannel, String host, boolean useClientMode,
			boolean needClientAuth) throws IOException, GeneralSecurityException {
		
		if ( logger.isDebugEnabled() )
			logger.debug("Negotiating SSL on existing socket channel: " + socketChannel +
					", useClientMode=" + useClientMode + ", needClientAuth=" + needClientAuth);
		
		SSLEngine sslEngine = createSSLEngine(useClientMode, needClientAuth);
		
		// Set the cipher suites
		if ( ssl != null && ssl.length > 0 ) 
			sslEngine.setEnabledCipherSuites( getSsl() );
		
		SSLSocketChannel sslSocketChannel = new SSLSocketChannel(socketChannel, sslEngine);
		
		if ( logger.isDebugEnabled() ) {
			logger.debug("SocketChannel wrapped in SSLSocketChannel; enabled protocols=" +
					StringUtil.toString(sslEngine.getEnabledProtocols()));
			logger.debug("Enabled cipher suites: " + StringUtil.toString(sslEngine.getEnabledCipherSuites()));
		}

		// _let's start(continue) the SSL handshake
		sslSocketChannel.doHandshake();
		
		// Checked after doHandshake so the engine session holds the peer certificate. Only client
		// mode verifies the host.
		if ( useClientMode && shouldVerifyHostname && ! getHostnameVerifier().verify(host,
				sslEngine.getSession()) )
			throw new GeneralSecurityException("SSL host name verification is enabled, but host name \""
					+ host + "\" did not match information in certificate");
		
		if ( logger.isDebugEnabled() ) {
			logger.debug("Session protocol: " + sslEngine.getSession().getProtocol());
			logger.debug("Session cipher suite: " + sslEngine.getSession().getCipherSuite());
		}
		
		return sslSocketChannel;
	}
	
	/**
	 * @see com.elronor.crossworks.ssl.ISSLSecurity#negotiateConnection(java.nio.channels.SocketChannel, java.lang.String)
	 */
	public SSLSocketChannel negotiateConnection(SocketChannel socketChannel, String host) throws IOException, GeneralSecurityException {
		// Defaults to client mode without client authentication, so host name verification applies
		// when enabled.
		return negotiateConnection(socketChannel, host, true, false);
	}
	
	/**
	 * Create an SSL socket factory.
     * 
	 * @throws GeneralSecurityException
	 *             Unable to construct SSLContext
	 */
	public SSLSocketFactory createSocketFactory() throws GeneralSecurityException {
		return createClientSSLContext().getSocketFactory();
	}

	/**
	 * Create an SSL server socket factory.
	 * 
	 * @throws GeneralSecurityException
	 *             Unable to construct SSLContext
	 */
	public SSLServerSocketFactory createServerSocketFactory() throws GeneralSecurityException {
		// Fails before any context is built, with a message naming both possible key sources.
		if (cert == null && keystore == null) {
			throw new GeneralSecurityException("Unable to create an SSL server socket without a server certificate or keystore");
		}
        
		SSLContext sslContext = createServerSSLContext();
		
		return sslContext.getServerSocketFactory();
	}
	
	/**
	 * @see ISSLSecurity#createSSLEngine(boolean, boolean)
	 */
	public SSLEngine createSSLEngine(boolean useClientMode, boolean needClientAuth) throws GeneralSecurityException {
		if ( logger.isDebugEnabled() )
			logger.debug("Creating SSLEngine: useClientMode=" + useClientMode + ", needClientAuth=" + needClientAuth);
		
		SSLContext sslContext = (useClientMode ? createClientSSLContext() : createServerSSLContext());
		SSLEngine sslEngine = sslContext.createSSLEngine();
		configureSSLEngine(sslEngine, useClientMode, needClientAuth);
		return sslEngine;
	}
	
	/*
	 * @see ISSLSecurity#createSSLEngine(boolean, boolean, String, int)
	 */
	public SSLEngine createSSLEngine(boolean useClientMode, boolean needClientAuth,
			String host, int port) throws GeneralSecurityException {
		
		if ( logger.isDebugEnabled() )
			logger.debug("Creating SSLEngine: useClientMode=" + useClientMode + ", needClientAuth=" +
					needClientAuth + ", host=" + host + ", port=" + port);
		
		SSLContext sslContext = (useClientMode ? createClientSSLContext() : createServerSSLContext());
		// The host and port are handed to the engine as peer hints only; no connection is opened
		// here.
		SSLEngine sslEngine = sslContext.createSSLEngine(host, port);
		configureSSLEngine(sslEngine, useClientMode, needClientAuth);
		return sslEngine;
	}

	/*
	 * Configure the SSL engine.
	 * 
	 * @param sslEngine
	 *            SSL engine
	 * @param useClientMode
	 *            Should use the SSL engine in client mode
	 * @param needClientAuth
	 *            Does client need to authenticate
	 */
	protected void configureSSLEngine(SSLEngine sslEngine, boolean useClientMode, boolean needClientAuth) {
		// Protocols are not set here, so the engine keeps the context's default enabled protocols.
		// Only the mode, client auth and cipher suites are applied.
		sslEngine.setUseClientMode(useClientMode);
		if (!useClientMode) sslEngine.setNeedClientAuth(needClientAuth);
		if ( ssl != null && ssl.length > 0 )
			sslEngine.setEnabledCipherSuites(getSsl());
		
		if (logger.isDebugEnabled()) {
			logger.debug("Created SSLEngine: enableSessionCreation=" + sslEngine.getEnableSessionCreation() +
					", enabledProtocols=" + Arrays.toString(sslEngine.getEnabledProtocols()) +
					", enabledCipherSuites=" + Arrays.toString(sslEngine.getEnabledCipherSuites()));
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Entries are separated by one space, for example "pse=P1 cert=C1
		// shouldVerifyHostname=false". Null members are omitted.
		StringBuffer sb = new StringBuffer();
		if (pse != null) append(sb, "pse=").append(pse.getId());
		if (cert != null) append(sb, "cert=").append(cert.getId());
		if (clientAuthPSE != null) append(sb, "clientAuthPSE=").append(clientAuthPSE.getId());
		append(sb, "shouldVerifyHostname=").append(shouldVerifyHostname);
		
		return sb.toString();
	}
	
	/*
	 * Append a string to a buffer in a readable format.
	 */
	private StringBuffer append(StringBuffer sb, String s) {
		// A separator is added only when something precedes this entry, so no leading space
		// appears.
		if (sb.length() > 0) sb.append(' ');
		return sb.append(s);
	}

	/**
	 * Create SSLContext from settings for a server.
	 * 
	 * @return Server SSL context
	 * 
	 * @throws GeneralSecurityException
	 *             if an exception occurs getting the key and trust managers
	 */
	public SSLContext createServerSSLContext() throws GeneralSecurityException {
		if (logger.isDebugEnabled()) logger.debug("Creating server SSLContext");
		
		KeyManager[] keyMgr = getServerKeyManagers();
		TrustManager[] trustMgr = getTrustManagers();
		
		// getProtocol is used rather than the field, so the FIPS override applies to every context
		// built here.
		SSLContext context = SSLContext.getInstance(getProtocol());
		if (logger.isDebugEnabled()) logger.debug("Got server " + context.getProtocol() + " context from provider " +
				context.getProvider().getName() + " version " + context.getProvider().getVersion());
		// A null SecureRandom lets the context use its default source of randomness.
		context.init(keyMgr, trustMgr, null);
		
		return context;
	}
	
	/**
	 * Create SSLContext from settings for a client.
	 * 
	 * @return Client SSL context
	 * 
	 * @throws GeneralSecurityException
	 *             if an exception occurs getting the key and trust managers
	 */
	protected SSLContext createClientSSLContext() throws GeneralSecurityException {
		if (logger.isDebugEnabled()) logger.debug("Creating client SSLContext");
		
		KeyManager[] keyMgr = getClientKeyManagers();
		TrustManager[] trustMgr = getTrustManagers();
	
		// Client contexts follow the same protocol rule as server ones, including the FIPS
		// override in getProtocol.
		SSLContext context = SSLContext.getInstance(getProtocol());
		if (logger.isDebugEnabled()) logger.debug("Got client " + context.getProtocol() + " context from provider " +
				context.getProvider().getName() + " version " + context.getProvider().getVersion());
		context.init(keyMgr, trustMgr, null);
		
		return context;
	}

	/**
	 * Get an array of KeyManagers for use with an SSL server.
	 * 
	 * @return list of key managers for use with server
	 * @throws GeneralSecurityException if there is no server certificate or keystore
	 */
	protected KeyManager[] getServerKeyManagers() throws GeneralSecurityException {
		// PSE-based keys win over the keystore, and they need both the certificate and the PSE. A
		// certificate without a PSE falls through to the keystore branch.
		if (cert != null && pse != null) {
			return getServerKeyManagersUsingPse();
		}
		
		if (keystore != null) {
			return getServerKeyManagersUsingKeystore();
		}
		
		String error = "No SSL server certificate or keystore specified from which to build server key manager";
		logger.error(error);
		throw new GeneralSecurityException(error);
	}
	
	/**
	 * Get a server key store using PSE.
	 * 
	 * @return key managers using specified certificate in PSE.
	 */
	protected KeyManager[] getServerKeyManagersUsingPse() {
		if (logger.isDebugEnabled()) logger.debug("Using SSL server certificate: " + cert.toString());

		return new KeyManager[] { new ManagedX509ExtendedKeyManager(getPersonalCert(pse)) };
	}

    /**
     * Get a server key store using keystore
     * 
     * @return key managers using specified certificate in keystore
     * @throws GeneralSecurityException on error getting key manager
     */
    protected KeyManager[] getServerKeyManagersUsingKeystore() throws GeneralSecurityException {
    	return getKeyManagersUsingKeystore();
    }
    
	/**
	 * Get an array of KeyManagers for use with an SSL connection.
	 * 
	 * @return list of key managers, or <code>null</code> if there are no client
	 *         keys
	 */
	protected KeyManager[] getClientKeyManagers() throws GeneralSecurityException {
		// Client authentication reads from clientAuthPSE, not pse, and it needs the certificate
		// too. The trust anchors always come from pse.
		if (cert != null && clientAuthPSE != null) {
			return getClientKeyManagersUsingPse();
		}
		
		if (keystore != null) {
			return getClientKeyManagersUsingKeystore();
		}
		
		logger.debug("No client certificate or keystore available if server requests certificate for client authentication");
		// With null key managers, SSLContext.init falls back to its provider's default, so the
		// client offers no keys from this object.
		return null;
	}
	
	/**
	 * Get a client key store using the client authentication PSE.
	 * 
	 * @return key manager using specified certificate in PSE.
	 */
	protected KeyManager[] getClientKeyManagersUsingPse() {
		if (logger.isDebugEnabled()) logger.debug("Using SSL client authentication certificate: " + cert.toString());
		
		// get the certificate from the client authentication PSE
		return new KeyManager[] { new ManagedX509ExtendedKeyManager(getPersonalCert(clientAuthPSE)) };
	}
	
    /**
     * Get a client key store using keystore.
     * 
     * @return key manager using specified certificate in keystore.
     * @throws GeneralSecurityException Error getting key managers
     */
    protected KeyManager[] getClientKeyManagersUsingKeystore() throws GeneralSecurityException {
    	return getKeyManagersUsingKeystore();
    }
    
    /**
     * Get key manager (for use by both client and server) using keystore.
     * 
     * @return key manager using specified certificate in keystore
     * @throws GeneralSecurityException Error getting key managers
     */
    protected KeyManager[] getKeyManagersUsingKeystore() throws GeneralSecurityException {
		if (logger.isDebugEnabled()) logger.debug("Getting KeyManagers using keystore");
		
    	String algorithm = KeyManagerFactory.getDefaultAlgorithm();
    	if (logger.isDebugEnabled()) logger.debug("Got default algorithm from key manager factory: " + algorithm);
    	
    	// The default factory algorithm is replaced unless it ends in "x509", compared
    	// case-insensitively. For example "PKIX" becomes "SunX509", while "SunX509" or
    	// "NewSunX509" is kept.
    	if ( ! algorithm.toLowerCase().endsWith("x509") ) {
    		algorithm = "SunX509";
    		logger.debug("Set key manager factory algorithm to " + algorithm);
    	}
    	
    	KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance( algorithm );
        // A single key password is passed to the factory, so every key in the keystore has to open
        // with this same password.
        keyManagerFactory.init( keystore, keyPassword );
        
        if (logger.isDebugEnabled()) logger.debug("Got and initialized " + keyManagerFactory.getAlgorithm() + " KeyManagerFactory from " + keyManagerFactory.getProvider().getName());
        
        return new KeyManager[] { getX509KeyManager(keyManagerFactory) };
    }

    /**
     * Get trust manager for use with an SSL connection
     * 
     * @return array of trust managers to use in SSL context, or
     * 	       <code>null</code> to use the platform's default trust managers
     * 	       if there is no PSE or keystore
     * @throws GeneralSecurityException
     *             on error getting trust managers
     */
    protected TrustManager[] getTrustManagers() throws GeneralSecurityException {
        // The PSE takes precedence over the keystore for trust anchors.
        if (pse != null) {
        	return getTrustManagersUsingPse();
    	}
        
    	if (keystore != null) {
    		return getTrustManagersUsingKeystore();
    	}
    	
    	logger.debug("No PSE or keystore from which to build trust manager: using the default trust managers");
    	return null;
    }

	/**
	 * Get a trust manager using PSE.
	 * 
	 * @return one-element array containing a ManagedX509TrustManager
	 * @throws GeneralSecurityException if an error occurs getting the trust manager
	 */
	protected TrustManager[] getTrustManagersUsingPse() throws GeneralSecurityException {
		if (logger.isDebugEnabled()) logger.debug("Getting TrustManagers using PSE");
		
		try {
			return new TrustManager[] { new ManagedX509TrustManager(pse) };
		} catch (GeneralSecurityException e) {
			logger.error("Unable to instantiate ManagedX509TrustManager", e);
			// The error is passed on, so SSLContext.init never falls back to the platform default
			// trust managers instead of the PSE's trust anchors.
			throw e;
		}
	}

	/**
	 * Get trust managers using a keystore.
	 * 
	 * @return one-element array containing an X509TrustManager from a
	 *         TrustManagerFactory
	 */
	protected TrustManager[] getTrustManagersUsingKeystore() throws GeneralSecurityException {
		if (logger.isDebugEnabled()) logger.debug("Getting TrustManagers using keystore");
		
		String algorithm = TrustManagerFactory.getDefaultAlgorithm();
		if (logger.isDebugEnabled()) logger.debug("Got default algorithm from TrustManagerFactory: " + algorithm);
		
		// Same rule as for the key manager factory: a default such as "PKIX" becomes "SunX509",
		// and any name ending in "x509" is kept.
		if ( ! algorithm.toLowerCase().endsWith("x509") ) {
			algorithm = "SunX509";
			logger.debug("Set TrustManagerFactory algorithm to " + algorithm);
		}
		
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
		trustManagerFactory.init( keystore );
		
		if (logger.isDebugEnabled()) logger.debug("Got and initialized " + trustManagerFactory.getAlgorithm() + " TrustManagerFactory from " + trustManagerFactory.getProvider().getName());
		
		return new TrustManager[] { getX509TrustManager(trustManagerFactory) };
	}

	/**
     * Get x509 key manager from key manager factory.
     * 
     * @param keyManagerFactory Key manager factory to get X509 key manager
     * @return X509 key manager created from key manager factory
     * @throws GeneralSecurityException Error getting key managers from the factory 
     */
    protected X509KeyManager getX509KeyManager(KeyManagerFactory keyManagerFactory) throws GeneralSecurityException {
		if (logger.isDebugEnabled()) logger.debug("Getting X509KeyManager from " + keyManagerFactory.getAlgorithm() + " KeyManagerFactory");
		
    	KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
    	// A null or empty result is an error rather than a silent fallback to default keys.
    	if (keyManagers == null || keyManagers.length == 0) {
    		String error = "Got no key managers from " + keyManagerFactory.getAlgorithm() + " KeyManagerFactory";
    		logger.error(error);
    		throw new GeneralSecurityException(error);
    	}
    	
    	// Extra managers are logged but not an error; the first X509 one found is used.
    	if ( keyManagers.length > 1 ) logger.warn("Got " + keyManagers.length + " key managers from " + keyManagerFactory.getAlgorithm() + " KeyManagerFactory");
    	
    	// Use the first X509KeyManager found in the array
    	for (int i = 0; i < keyManagers.length; ++i ) {
    		if ( keyManagers[i] instanceof X509KeyManager ) {
    			if (logger.isDebugEnabled()) logger.debug("Found X509KeyManager at index " + i);
    			return (X509KeyManager) keyManagers[i];
    		}
    	}

    	String error = "No X509KeyManager returned from " + keyManagerFactory.getAlgorithm()
				+ " key manager factory";
		logger.error(error);
		throw new GeneralSecurityException(error);
    }

    /**
     * Get x509 trust manager from trust manager factory
     * 
     * @param trustManagerFactory Trust manager factory to get X509 trust manager
     * @return X509 trust manager created from trust manager factory
     * @throws GeneralSecurityException Error getting trust managers from the factory 
     */
    protected X509TrustManager getX509TrustManager(TrustManagerFactory trustManagerFactory) throws GeneralSecurityException {
		if (logger.isDebugEnabled()) logger.debug("Getting X509TrustManager from " + trustManagerFactory.getAlgorithm() + " TrustManagerFactory");
		
    	TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
    	// A null or empty result is an error, so a keystore-based context never falls back to
    	// default trust.
    	if (trustManagers == null || trustManagers.length == 0) {
    		String error = "Got no trust managers from " + trustManagerFactory.getAlgorithm() + " TrustManagerFactory";
    		logger.error(error);
    		throw new GeneralSecurityException(error);
    	}
    	
    	// As with key managers, extra trust managers only produce a warning, and the first X509
    	// one is used.
    	if ( trustManagers.length > 1 ) logger.warn("Got " + trustManagers.length + " trust managers from " + trustManagerFactory.getAlgorithm() + " TrustManagerFactory");

    	// Use the first X509TrustManager found in the array
    	for (int i = 0; i < trustManagers.length; ++i ) {
    		if (trustManagers[i] instanceof X509TrustManager) {
    			if (logger.isDebugEnabled()) logger.debug("Found X509TrustManager at index " + i);
    			return (X509TrustManager) trustManagers[i];
    		}
    	}
    	
    	String error = "No X509TrustManager returned from " + trustManagerFactory.getAlgorithm()
				+ " trust manager factory";
		logger.error(error);
		throw new GeneralSecurityException(error);
	}
}
