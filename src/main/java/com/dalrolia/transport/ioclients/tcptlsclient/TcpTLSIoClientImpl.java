/*
 * Connects a TLS client in one of two ways. Either a DMZ node terminates TLS and forwards the
 * traffic, or the TCP route from TcpIoClientImpl is opened and the resulting socket is handed to
 * SSLSecurity for negotiation. The choice is made on each connect from DmzConfig and the settings,
 * and every value used comes from TcpTLSIoClientSettings.
 */
package com.dalrolia.transport.ioclients.tcptlsclient;

import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.dmznode.DmzConfig;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.ForwardingOptions;
import com.dalrolia.dmznode.TerminationSecurityParamsTLS;
import com.dalrolia.transport.ioclients.tcpclient.TcpIoClientImpl;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.ssl.SSLSecurity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import org.apache.log4j.Logger;

public final class TcpTLSIoClientImpl extends TcpIoClientImpl {

	private final static Logger logger = Logger.getLogger(TcpTLSIoClientImpl.class.getName());

    public TcpTLSIoClientImpl(final TcpTLSIoClientSettings ioClientSettings) {
    	super(ioClientSettings);
    }

    public TcpTLSIoClientImpl(final Socket socket) throws IOException {
    	super(socket);
    }

    @Override
    protected Socket connectSocket() throws IOException, GeneralSecurityException {
    	Socket sock;
		// All three conditions must hold for TLS to end in the DMZ. If any fails, including when
		// SSL is disabled, the else branch runs instead. That branch may still reach the host
		// through the parent's plain DMZ forwarding route before calling negotiateConnection. Only
		// DmzException is rewrapped here; other exceptions propagate unchanged.
		if (DmzConfig.getInstance().useOutProxy(getSettings().isIntegration(), getSettings().getHost()) && 
				DmzConfig.getInstance().shouldOutboundSecurityTerminateInDmz() && 
				getSettings().isSSLEnabled()) {
			// try to connect via Secure Proxy
        	try {
        		sock = connectViaDmzSSLProxy(); 
        	} catch (DmzException e) {
        		throw new IOException("Unable to connect to "+
        				getSettings().getHost() + ":" + getSettings().getPort() + 
        				" via DMZ node proxy; " + e);
        	}
		} else {
			final SSLSecurity ssl  = new SSLSecurity(getSettings());

			ssl.setProtocol(getSettings().getConnectionProtocol());
			ssl.setSsl(getSettings().getSSLCiphersSuites());
			
			// Gets a connected socket first, direct or DMZ-forwarded as the parent decides;
			// negotiation then runs over that socket.
			sock = super.connectSocket(); // Clear port
			if (logger.isDebugEnabled()) {
				logger.debug("Negotiating secure connection on " + sock);
			}

			// This MUST be last, as it dynamically changes sock
			sock = ssl.negotiateConnection(sock, getSettings().getHost(), getSettings().getPort(), 
					true, false, getSettings().getProtocols());
		}

    	return sock;
    }
    
	/**
	 * Builds TLS termination parameters from the settings and requests a forwarded socket for the
	 * unresolved host and port. The client-auth PSE and the PSE are both dereferenced, so both
	 * must be set on this path, while a missing certificate just passes a null id.
	 */
	private Socket connectViaDmzSSLProxy()	throws DmzException {
		final CertificateId certId = (getSettings().getCertificate()!=null)?getSettings().getCertificate().getId():null;
	    final TerminationSecurityParamsTLS secTermParams = new TerminationSecurityParamsTLS(getSettings().getClientAuthPSE().getId(), getSettings().getPSE().getId(), certId, false);
	    secTermParams.setCipherSuites(getSettings().getSSLCiphersSuites());
	    secTermParams.setProtocols(getSettings().getProtocols());
	    
	    if (logger.isDebugEnabled()) {
			logger.debug("Connecting to HTTP server via DMZ with SSL termination on: " + secTermParams);
	    }
		ForwardingOptions forwardingOptions = new ForwardingOptions(getSettings().getDmzZone(), secTermParams);
	    return DmzAgentFactory.getInstance().getAgent().requestOutForwardingSocket(InetSocketAddress.createUnresolved(getSettings().getHost(), getSettings().getPort()), getSettings().getConnectTimeout(), forwardingOptions);
		}

	private TcpTLSIoClientSettings getSettings() {
		return (TcpTLSIoClientSettings) settings; 
	}

	@Override
	public String getClientName() {
		return "TcpTLSIoClient";
	}
}
