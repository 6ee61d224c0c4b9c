/*
 * Adds TLS to the plain TCP server by swapping in a runner thread that negotiates TLS on each
 * accepted socket. For each connection it builds an SSLSecurity from the settings' certificate,
 * protocol and cipher suites, and negotiates a TLS socket over the raw one. It then passes the
 * SSLSocket to startNewConnectionJob, which wraps it in a TLS io client and runs a fresh factory
 * job on the thread pool.
 */
package com.dalrolia.transport.ioservers.tcptlsserver;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.transport.ioclients.tcptlsclient.TcpTLSIoClientImpl;
import com.dalrolia.transport.ioservers.IoServerJob;
import com.dalrolia.transport.ioservers.IoServerJobFactory;
import com.dalrolia.transport.ioservers.IoServerSettingsException;
import com.dalrolia.transport.ioservers.tcpserver.TcpIoServerImpl;
import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.elronor.crossworks.ssl.SSLSecurity;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public class TcpTLSIoServerImpl extends TcpIoServerImpl
{
   private static final Logger logger = Logger.getLogger(TcpTLSIoServerImpl.class);

   public TcpTLSIoServerImpl(TcpTLSIoServerSettings settings, IoServerJobFactory jobFactory)
   {
      super(settings, jobFactory);
   }

   @Override
   protected EventedThread newServerRunnerThread()
   {
      // The thread name is the configured server name plus a fixed suffix; for example "Gateway"
      // gives "GatewayTcpTLSServerThread".
      return new TcpTLSIoServerRunnerThread(settings.getServerName() + "TcpTLSServerThread");
   }

   /**
    * This class extends the TcpIoServerRunnerThread in order to support TLS connections.
    */
   protected class TcpTLSIoServerRunnerThread extends TcpIoServerImpl.TcpIoServerRunnerThread
   {
      public TcpTLSIoServerRunnerThread(String name)
      {
         super(name);
      }

      /**
       * This method has additional TLS handling.
       * @see com.dalrolia.transport.ioservers.tcpserver.TcpIoServerImpl.TcpIoServerRunnerThread#handleClientSocketConnection(java.net.Socket)
       */
      @Override
      protected void handleClientSocketConnection(Socket client) throws IOException,
              GeneralSecurityException, IoServerSettingsException
      {
         // The cast holds because the constructor only accepts TcpTLSIoServerSettings.
         TcpTLSIoServerSettings tlsSettings = ((TcpTLSIoServerSettings)settings);

         // A new SSLSecurity is built for every connection, and getPersonalCertificate looks the
         // certificate up in the data store on each call.
         SSLSecurity ssl = new SSLSecurity(tlsSettings.getPersonalCertificate());
         ssl.setProtocol(TLSProtocolsUtil.getDefaultConnectionProtocol());
         ssl.setSsl(((TcpTLSIoServerSettings) settings).getSSLCiphersSuites());

         // Setting the timeout before negotiation bounds the handshake's reads on the raw socket.
         client.setSoTimeout(settings.getReadTimeout());
         SSLSocket sslClient = ssl.negotiateConnection(client, "localhost", settings.getPort(), false, tlsSettings.isClientAuth(), tlsSettings.getProtocols());
         // The timeout is applied to the returned SSLSocket too, so the job's reads are bounded
         // whatever negotiateConnection carries over.
         sslClient.setSoTimeout(settings.getReadTimeout());
         if (logger.isDebugEnabled())
         {
            logger.debug(getFormattedName() + " received client connection from: " + sslClient.getRemoteSocketAddress());
         }

         // This calls the TLS override below, not the base TCP version.
         startNewConnectionJob(sslClient);
      }
   }



   /**
    * This method has additional TLS handling.
    * @see com.dalrolia.transport.ioservers.tcpserver.TcpIoServerImpl#startNewConnectionJob(java.net.Socket)
    */
   @Override
   protected void startNewConnectionJob(Socket socket) throws IOException
   {
      // Each connection gets its own job instance; the job runs on a pool thread, so the runner
      // thread is free to accept again.
      IoServerJob newJobInstance = jobFactory.getNewInstance();
      newJobInstance.setIoClient(new TcpTLSIoClientImpl(socket));
      threadPool.executeJob(newJobInstance);
   }

   /**
    * Returns the name of the IoServer.
    */
   @Override
   public String getServerName()
   {
      // This returns a fixed name whatever the settings hold.
      return "TcpTLSIoServer";
   }

}
