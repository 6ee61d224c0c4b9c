/*
 * Sets up an active-mode FTP data connection, where the server connects back to a port the client
 * listens on. The constructor picks the local bind address. prepareForDataCommand then creates a
 * DataPortServer from the active port range and, when the DMZ proxy applies, asks the DMZ node to
 * forward that port. getPortOrPasvCommand advertises the address and port to the server, connect
 * starts the listener, and waitForConnection takes the accepted socket. dataPortServer is null
 * until prepareForDataCommand runs and again after close, so getPort and connect depend on that
 * order.
 */
package com.elronor.tradingengine.transport.ftp;

import com.dalrolia.dmznode.DmzAgent;
import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.dmznode.DmzConfig;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.DmzNodeDef;
import com.dalrolia.dmznode.DmzNodeDefManager;
import com.dalrolia.dmznode.ForwardingRule;
import com.elronor.tradingengine.transport.ftp.commands.CommandState;
import com.elronor.tradingengine.transport.ftp.commands.PortArgument;
import com.elronor.util.GINetUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * A class for making an active FTP data connection where the server connects
 * to the client.
 */
public class PortDataConnection extends AbstractDataConnection
{
     private static Logger logger = Logger.getLogger (PortDataConnection.class);

     private InetAddress inetAddress;
     private DataPortServer dataPortServer;
     /**
      * Stays null unless DMZ forwarding succeeded. When it is set, its port is the one advertised
      * to the server instead of the local listener port.
      */
     private InetSocketAddress boundedAddressInDMZ = null;
     

     public PortDataConnection(FtpClientSettings settings)
    	throws IOException
     {
          super(settings);
          
          // fall back to the address for the network name if the bind address cannot be resolved
          try
          {
        	  // If the FTP host name cannot be resolved, the address for the machine's network
        	  // name is used instead.
        	  inetAddress = chooseBindAddress();
          } 
          catch (UnknownHostException uhe)
          {
        	  logger.warn("Unable to get IP address for " + settings.getHost() + ". If your private network is unable to " +
        	  		"resolve DMZ host address, please give an IP address as the Active external host in the DMZ outbound proxy page",uhe);
        	  
        	  inetAddress = GINetUtil.getInstance()
              
        	  							.getInetAddressForNetworkName();
          }
     }

     public void prepareForDataCommand() throws IOException
     {
     	  
    	  boolean connectViaDMZ = DmzConfig.getInstance().useOutProxy(settings.isIntegration(), settings.getHost());
    	  
     	  // Only the SSL variant receives the server exchange point; both variants get the connect
     	  // timeout, bind address, DMZ flag and active port range.
     	  dataPortServer = settings.isSSLEnabled() ? 
     			  new DataPortServer(settings.getConnectTimeoutMs(), inetAddress, settings.getServerExchangePoint(), connectViaDMZ, settings.getActiveFTPPorts()) :
     				  new DataPortServer(settings.getConnectTimeoutMs(), inetAddress, connectViaDMZ, settings.getActiveFTPPorts());
     	  // Forwarding is requested only when the proxy is in use, so without the proxy
     	  // boundedAddressInDMZ stays null.
     	  if (connectViaDMZ) connectViaDMZ();
     }
     
     private void connectViaDMZ() throws IOException
     {
     	  // Connect to the DMZ node and request port forwarding
          try
          {  
        	    DmzAgent xsrAgent = DmzAgentFactory.getInstance().getAgent();
            	// The rule is built from the listener's local port and the bind address, so the
            	// DMZ relays incoming server connections to this listener.
            	ForwardingRule fwdRule = new ForwardingRule(null, dataPortServer.getPort(), inetAddress.getHostAddress(), dataPortServer.getPort());
            	String failMsg = "DMZ port forwarding failed for FTP Active port " + dataPortServer.getPort() + 
            		"; Ensure that the Active FTP port is not in use on the DMZ server; Failed: " + fwdRule;
                boundedAddressInDMZ = xsrAgent.requestForwarding(fwdRule,false,failMsg,false);
                if (logger.isDebugEnabled())
            		logger.debug("Bounded on local port:"+dataPortServer.getPort() + ". Bounded address in DMZ on: " + boundedAddressInDMZ);
          }
          catch (Exception dmzException) {
          	// A forwarding failure is only logged. boundedAddressInDMZ then stays null and the
          	// local listener port is advertised instead.
          	logger.error("Unable to get DMZ agent instance", dmzException);
          }
     }
     
     /**
      * Returns PORT or EPRT command with address, to make data connection.
      *
      * @return  PORT or EPRT command with address, to make data connection
      */
     public String getPortOrPasvCommand()
     {
     	 InetAddress chooseAddress;
     	 boolean useOutProxy = DmzConfig.getInstance().useOutProxy(settings.isIntegration(), settings.getHost());
     	 
     	 // Through the proxy the server must connect to the DMZ node, so its external host is
     	 // advertised rather than the local bind address.
     	 if (useOutProxy) 
     	 {
     		 String activeExternalHost;
     		 try {
     			DmzNodeDef dmznode = DmzNodeDefManager.getDmzNodeDefByRaId(settings.getRaId());
     			activeExternalHost = dmznode.getExternalHost();
     		} catch (DmzException e) {
     			// Without a DMZ node definition for the configured router agent id, no address can
     			// be advertised, so this is raised as an unchecked error.
     			throw new IllegalStateException("Unable to find a router agent for active data connection.", e);
     		}
            try{
         		chooseAddress = InetAddress.getByName( activeExternalHost);
         	} catch (UnknownHostException e){
         		logger.warn("Unable to get IP address for " + settings.getHost() + ". If your private network is unable to " +
         				"resolve DMZ host address, please give an IP address as the external host.",e);
         		// If the external host does not resolve, the bind address is advertised instead.
         		chooseAddress = inetAddress;
         	}
          } else{
      		  chooseAddress = inetAddress;
        	}
          // The address type picks the command: an IPv4 address gives "PORT " followed by
          // PortArgument.build, and anything else gives "EPRT ".
          return ( chooseAddress instanceof Inet4Address ? "PORT " : "EPRT " ) + 
        	PortArgument.build(chooseAddress, boundedAddressInDMZ == null ? this.getPort() : boundedAddressInDMZ.getPort());
     }

     public void connect( CommandState commandState ) throws IOException
     {
          super.connect( commandState );
          
          // The listener is started only after the base-class connect has received the command
          // state.
          dataPortServer.start();

          // An interrupt during this zero-length sleep is swallowed.
          try     { Thread.sleep(0); } catch(InterruptedException e) {}
     }

     public void waitForConnection() throws IOException
     {
          Socket dataSocket = dataPortServer.waitForConnection();
          // A null socket is the listener's signal for a timeout or other failure and is turned
          // into an IOException.
          if( null == dataSocket )
               throw new IOException( "Timeout or other error waiting for data connection from server" );
          
          setSocket( dataSocket );
     }

     private InetAddress chooseBindAddress()
             throws UnknownHostException
     {
          InetAddress ftpServerInetAddress = InetAddress.getByName( settings.getHost() );
         
          // A loopback FTP server is reached through loopback, so the listener binds there too.
          // For example, host "localhost" gives a loopback bind address. Any other host binds to
          // the network-name address.
          InetAddress bindAddress = ftpServerInetAddress.isLoopbackAddress() ? ftpServerInetAddress : 
        	  	GINetUtil.getInstance().getInetAddressForNetworkName();
          
          if( logger.isDebugEnabled() )
               logger.debug("Bind address for use by port mode FTP data connection: " + bindAddress );
          return bindAddress;
     }
     
     public InetAddress getInetAddress()
     {
          return inetAddress;
     }

     public int getPort()
     {
          // Throws NullPointerException if called before prepareForDataCommand or after close,
          // because dataPortServer is null then.
          return dataPortServer.getPort();
     }
    
     public void close()

     {
    	super.close();
     	// The server socket is released after the base close. The field is then nulled, so a
     	// second close does nothing here.
     	closeDataPortServer();     	
     }

     private void closeDataPortServer()
     {
         if( null != dataPortServer )
         {
              if( logger.isDebugEnabled() )
                   logger.debug("Closing DataPortServer");
              dataPortServer.closeServerSocket();
              dataPortServer = null;
         }
     }
}
