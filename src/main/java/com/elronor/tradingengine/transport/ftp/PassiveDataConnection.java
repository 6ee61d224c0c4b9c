/*
 * Opens the client side of a passive FTP data connection, where the client connects out to the
 * configured host on the data port held in the command state. connect builds the endpoint, chooses
 * an SSL or clear socket, and hands the result to the base class through setSocket. An unresolved
 * InetSocketAddress is the signal, shared by all three methods, that traffic goes through a DMZ
 * node forwarding address instead of straight to the server. getPortOrPasvCommand picks the
 * command that asks the server for a listening port.
 */
package com.elronor.tradingengine.transport.ftp;

import com.dalrolia.dmznode.DmzConfig;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.ForwardingOptions;
import com.dalrolia.dmznode.FtpTerminationSecurityParams;
import com.dalrolia.dmznode.TerminationSecurityParams;
import com.dalrolia.dmznode.xsr.XsrAgent;
import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.elronor.crossworks.ssl.SSLSecurity;
import com.elronor.tradingengine.transport.ftp.commands.CommandState;
import com.elronor.util.MillisFormat;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * A class for making a passive FTP data connection.
 */
public class PassiveDataConnection extends AbstractDataConnection
{
     protected static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.ftp.PassiveDataConnection");
     
     // Logger for a simple debug log.
     private static Logger sLogger =
           Logger.getLogger("com.elronor.tradingengine.transport.ftp.SimpleDebug");
           

     public PassiveDataConnection( FtpClientSettings settings )
     {
          super( settings );
     }

     public String getPortOrPasvCommand()
     {
          // PASV can only describe an IPv4 address, so EPSV is sent whenever isIPv4Connection is
          // false.
          return isIPv4Connection() ? "PASV" : "EPSV";
     }

     public void connect( CommandState commandState )
          throws IOException
     {
          super.connect( commandState );

          // The message is written at info level, but only when either logger has debug enabled.
          if (logger.isDebugEnabled() || sLogger.isDebugEnabled()) 
          {
        	  MillisFormat mf = new MillisFormat();
              logger.info("Making " + (settings.isSSLEnabled() ? "SSL " : "") + "passive data connection to " + settings.getHost() 
            		  + ":" + commandState.getDataPort() + ", connect timeout=" + mf.format2(settings.getConnectTimeoutMs())
            		  + ", read timeout=" + mf.format2(settings.getReadTimeoutMs()));	
          }

          InetSocketAddress maybeProxiedEndpoint;
          // Decides per host whether outbound traffic must go through the DMZ proxy; this choice
          // later routes both the endpoint and the socket type.
          boolean useOutProxy = DmzConfig.getInstance().useOutProxy(settings.isIntegration(), settings.getHost());
          if (!useOutProxy)
          {
          	  maybeProxiedEndpoint = new InetSocketAddress(settings.getHost(),
                       commandState.getDataPort());
          	  // A direct endpoint has to resolve here. Otherwise the later isUnresolved checks
          	  // would send it down the DMZ path.
          	  if (maybeProxiedEndpoint.isUnresolved())
          	  {
          		  throw new UnknownHostException(settings.getHost());
          	  }
          }
          else
          {
              // Left unresolved on purpose, because the host name is resolved on the DMZ side.
              // isUnresolved is what later routes the connection through XsrAgent.
              maybeProxiedEndpoint = InetSocketAddress.createUnresolved( settings.getHost(),
                    commandState.getDataPort());
          }
          try
          {
			Socket dataSocket;
        	  // TLS is done locally unless the proxy is used and the DMZ terminates outbound
        	  // security. For example, with SSL on, the proxy on and DMZ termination on, a clear
        	  // socket is opened and the DMZ applies TLS using the termination parameters.
        	  if (settings.isSSLEnabled() && 
        		  (!useOutProxy || !DmzConfig.getInstance().shouldOutboundSecurityTerminateInDmz())) 
        	  {
        		  dataSocket = establishProtectedConnection(maybeProxiedEndpoint);
        	  } else {
        		  dataSocket = establishClearConnection(maybeProxiedEndpoint);
        	  }
			  setSocket(dataSocket);
          }
          catch (IOException ex)
          {
        	  String msg = "Error making " + 
        		  	(settings.isSSLEnabled() ? "secure " : "") + 
        		  	"passive FTP data connection to " + maybeProxiedEndpoint;
        	  // An unresolved endpoint can only come from the proxy branch, so the message names
        	  // the DMZ route.
        	  if (maybeProxiedEndpoint.isUnresolved()) 
        	  {
        		  msg += " via DMZ node proxy";
        	  }
        	  // Only the text of the original exception is kept; it is not chained as the cause.
        	  throw new IOException(msg + ", connect timeout=" + 
        			  new MillisFormat().format2(settings.getConnectTimeoutMs()) + ", " + ex);
          }
     }
     
     /**
     * Makes a clear text connection to the given remote address.
     * 
     * @param remoteEndpoint The remote address or potentially an unresolved address when connecting to a DMZ node.
     * @return Describes the connection.
     * @throws IOException
     */
    protected Socket establishClearConnection(InetSocketAddress remoteEndpoint) throws IOException
    {
    	// An unresolved endpoint means the connection must be forwarded through the DMZ node.
    	if (remoteEndpoint.isUnresolved())
        {
            try 
            {
            	TerminationSecurityParams secTermParams = null;
                // Termination parameters are built only when the DMZ terminates security and SSL
                // is enabled. In every other case they stay null and the DMZ forwards plain bytes.
                if (DmzConfig.getInstance().shouldOutboundSecurityTerminateInDmz() && settings.isSSLEnabled()) 
                {
                	
                	// All three settings are required because their ids are copied into the
                	// termination parameters.
                	if (settings.getClientAuthPSE() == null || settings.getPSE()  == null || settings.getCertificate()  == null)
                	{
                		throw new IOException("Error creating the TerminationSecurityParams, the default certificate for SSL client authentication is not set");
                	}
                	secTermParams = new FtpTerminationSecurityParams(settings.getClientAuthPSE().getId(), settings.getPSE().getId(), settings.getCertificate().getId(), settings.isImplicitSSL(), true);
                	secTermParams.setCipherSuites(settings.getSSLCiphersSuites());
                	((FtpTerminationSecurityParams) secTermParams).setProtocols(TLSProtocolsUtil.FTPS.getEnabledClientProtocols());
                	if (logger.isDebugEnabled())
                    {
                    	logger.debug("Connecting to FTP server via DMZ with SSL termination on: " + secTermParams);
                    }
                }   
            	// The DMZ agent returns a local forwarding address. The plain socket connects
            	// there, and the DMZ relays the traffic to remoteEndpoint.
            	InetSocketAddress tempLocalEndpoint = XsrAgent.getInstance().requestSpecificOutForwardingAddr(
                      remoteEndpoint,
                      this.settings.getConnectTimeoutMs(),
                      new ForwardingOptions( this.settings.getDmzZone(), secTermParams  ),
                      this.settings.getRaId()); 
            	Socket dataSocket = null;
            	try 
            	{
            		dataSocket = new Socket();
                    dataSocket.connect(tempLocalEndpoint, this.settings.getConnectTimeoutMs());
				} 
            	catch (Exception e) 
				{
					// Any connect failure is wrapped with both addresses so the log shows which
					// hop failed. It is caught just below.
					throw new DmzException("Error proxying outbound connection to " + 
                 		remoteEndpoint + 
                 		" via temporary forwarding address " + 
                 		tempLocalEndpoint, e);
				}
                return dataSocket;
           	} 
            catch (DmzException e)
           	{
				// Converted so callers only ever handle IOException; the message keeps the DMZ
				// exception text.
				throw new IOException(e.toString());
			}
        } 
        else
        { 
        	// Direct path: an unconnected socket is created so the connect timeout from the
        	// settings can be applied.
        	Socket dataSocket = new Socket();
            dataSocket.connect(remoteEndpoint, this.settings.getConnectTimeoutMs());
            return dataSocket;
        }
    }
	
	/**
	 * Makes an SSL connection to the given remote address and returns described SSLSocket.
	 * 
	 * @param remoteEndpoint The remote address or potentially an unresolved address when connecting to a DMZ node.
	 * @return Describes the connection.
	 * @throws IOException
	 */
	protected Socket establishProtectedConnection(InetSocketAddress remoteEndpoint) throws IOException 
	{
		try 
		{
			SSLSecurity sslSecurity = new SSLSecurity(this.settings);
	        if (remoteEndpoint.isUnresolved())
	        {
	        	// On the proxy path the socket reaches a forwarding address rather than the server
	        	// host name, so hostname verification is turned off.
	        	sslSecurity.setShouldVerifyHostname(false);
	        }
	        // The target is either a DMZ forwarding address requested with no termination
	        // parameters, or the resolved server endpoint. The enabled protocols come from the
	        // FTPS client list.
	        return sslSecurity.connect(
				remoteEndpoint.isUnresolved() ? 
						XsrAgent.getInstance().requestSpecificOutForwardingAddr(
								remoteEndpoint,
								this.settings.getConnectTimeoutMs(),
								new ForwardingOptions(this.settings.getDmzZone()),
								this.settings.getRaId()):
						remoteEndpoint,
				TLSProtocolsUtil.FTPS.getEnabledClientProtocols());
		}
		catch (Exception e) 
		{
			// Every failure, including those from the forwarding request, surfaces as an
			// IOException carrying the original toString text.
			throw new IOException(e.toString());
		}

	}
}
