package com.dalrolia.transport.ioservers.x25server;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.haboob.util.NetUtil;
import com.dalrolia.transport.ioclients.x25client.X25IoClientImpl;
import com.dalrolia.transport.ioservers.IoServer;
import com.dalrolia.transport.ioservers.IoServerJob;
import com.dalrolia.transport.ioservers.IoServerJobFactory;
import com.dalrolia.transport.ioservers.IoServerJobThreadPool;
import com.dalrolia.transport.x25.X25Brick;
import com.elronor.util.io.IoUtil;

import de.dalrolia.lib.tlib.TlibException;
import de.dalrolia.lib.tlib.X25ListenInfo;
import de.dalrolia.tlib.server.TLibServer;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import org.apache.log4j.Logger;

/**
 * Main implementation class for the X.25 IoServer.
 * The X25IoServerImpl uses the internal <code>X25IoServerRunnerThread</code> for incoming connections.
 * Each incoming connection will be able to submit a <code>IoServerJob</code> on the IoServer internal pool of threads.
 */
public final class X25IoServerImpl implements IoServer
{
   private static final Logger logger = Logger.getLogger(X25IoServerImpl.class);

   /** Number of milliseconds to wait before retrying accept after a TLib error code 26. */
   private static final int TLIB_ACCEPT_WAIT_PERIOD = 30000;

   private IoServerJobFactory jobFactory;
   private IoServerJobThreadPool threadPool;
   private X25IoServerSettings settings;
   private X25IoServerRunnerThread serverThread;
   private TLibServer tlibServer;
   /**
    * stop() writes this flag and the acceptor thread reads it, hence volatile. Nothing in this
    * class sets it back to true.
    */
   private volatile boolean serverThreadRunning = true;

   /**
    * Construct a X.25 IO Server.
    * @param settings the settings for the server.
    * @param jobFactory the job factory to generate jobs for inbound connections.
    */
   public X25IoServerImpl(X25IoServerSettings settings, IoServerJobFactory jobFactory) {
      this.settings = settings;
      this.jobFactory = jobFactory;
      // The pool is created here, before start(), with its thread bounds read from the settings at
      // construction time.
      this.threadPool = new IoServerJobThreadPool(settings.getMinServerJobThreads(), settings.getMaxServerJobThreads(), getFormattedName());
   }

   /**
    * Overridden so we can create and start the server thread.
    * This method returns as soon as the server thread is created.
    * @throws java.io.IOException when the TLibServer object can't be initialized.
    * @throws java.security.GeneralSecurityException never thrown here.
    * @see com.dalrolia.transport.ioservers.IoServer#start()
    */
   public void start() throws IOException, GeneralSecurityException
   {
      if (logger.isDebugEnabled())
      {
         logger.debug("Starting " + getFormattedName() + " with the following settings: " + settings.toString());
      }

      // Only the first brick supplies the SNMP password, SNMP port, syslog table and listen host.
      // An empty brick list makes get(0) throw before anything is initialized.
      final X25Brick brick = settings.getBricks().get(0);
      tlibServer = new TLibServer(buildX25ListenInfo(0), brick.getSnmpCommunityPassword(), brick.getSnmpPort(), brick.getSyslogTableId());

      try
      {
         // Initialization finishes before the acceptor thread starts, so accept() never runs on an
         // uninitialized server. If it fails, no thread is created.
         tlibServer.init();
         if (logger.isDebugEnabled())
         {
            logger.debug("Transport library initialization success");
         }
      }
      catch (TlibException ex)
      {
         final IOException ioException;

         // Return code 22 gets a message pointing at the SNMP community password. Every other code
         // gets a generic message.
         if (ex.getRc() == 22)
         {
            ioException = new IOException("Error initializing SNMP communications with the Brick - the SNMP community password is most probably wrong.");
         }
         else
         {
            ioException = new IOException("Transport library initialization failure");
         }

         // The original TlibException is kept as the cause in both cases.
         ioException.initCause(ex);
         throw ioException;
      }

      serverThread = new X25IoServerRunnerThread(getFormattedName() + "Thread");
      serverThread.start();
   }

   /**
    * Overridden so we can shutdown the server thread and all job threads.
    * @throws java.io.IOException never thrown here.
    * @see com.dalrolia.transport.ioservers.IoServer#stop()
    */
   public void stop() throws IOException
   {
      // The flag is cleared before the TLib server stops. An IOException that accept() throws
      // during shutdown then ends the loop instead of being logged as an error.
      serverThreadRunning = false;
      
      // This needs start() to have run, since tlibServer is null until then.
      tlibServer.stop();
      
      // Job threads are stopped after the acceptor has been told to end.
      threadPool.stopAllThreads();
   }

   /**
    * Start a job with a <code>IoServerJobThreadPool</code> pool of threads.
    * The socket will be used for the execution of that new IoServerJob.
    * @param socket the client socket to be used for executing the new job.
    * @throws IOException when there is an error generating the new job instance.
    */
   protected void startNewConnectionJob(Socket socket) throws IOException
   {
      IoServerJob newJobInstance = jobFactory.getNewInstance();
      // Each client is bounded by the configured maximum data size.
      newJobInstance.setIoClient(new X25IoClientImpl(socket, settings.getMaximumDataSize()));
      threadPool.executeJob(newJobInstance);
   }


   /**
    * Build a X25ListenInfo instance to be used when fetching the next client.
    * @param hostIndex the host index to be used.
    * @return a X25ListenInfo instance.
    */
   private X25ListenInfo buildX25ListenInfo(int hostIndex)
   {
      X25ListenInfo listenInfo = new X25ListenInfo();
      // hostIndex selects the brick whose host is used. start() always passes 0.
      listenInfo.setRfc1086HostNameOrIp(settings.getBricks().get(hostIndex).getHost());
      listenInfo.setX25OvertcpServerIp(NetUtil.getInstance().getIpForNetworkName());
      listenInfo.setPort(settings.getLocalPort());
      listenInfo.setX121Address(settings.getListenAddress());

      // A zero or negative window or packet size leaves that X25ListenInfo field unset.
      if (settings.getWindowSize() > 0)
      {
         listenInfo.setX25ws(settings.getWindowSize());
      }
      if (settings.getPacketSize() > 0)
      {
         listenInfo.setX25ps(settings.getPacketSize());
      }

      return listenInfo;
   }

   /**
    * Returns the formatted server name.
    */
   private String getFormattedName()
   {
      // A configured name takes precedence. "X25IoServer" is used only when the setting is null.
      return settings.getServerName() == null ? getServerName() : settings.getServerName();
   }
   
   /**
    * Returns the name of the IoServer.
    */
   public String getServerName()
   {
      return "X25IoServer";
   }

   private class X25IoServerRunnerThread extends EventedThread
   {
      public X25IoServerRunnerThread(String name)
      {
         super(name);
      }

      /**
       * Wait for incoming connections and assign a new <code>IoServerJob</code> for each incoming connection.
       */
      public void primRun() {
         while (serverThreadRunning) {
            Socket client;

            try
            {
               client = tlibServer.accept();
            }
            catch (IOException ioe)
            {
               // Once stop() has cleared the flag, the accept failure is treated as shutdown and
               // the loop ends quietly.
               if (! serverThreadRunning)
               {
                  break;
               }
               else
               {
                  logger.error("Error while waiting for inbound connections in: " + settings.getServerName() + " server acceptor thread", ioe);

                  if (ioe.getCause() != null && ioe.getCause() instanceof TlibException)
                  {
                     final TlibException tlibEx = (TlibException) ioe.getCause();

                     // On return code 26 the loop waits TLIB_ACCEPT_WAIT_PERIOD (30000 ms = 30 s)
                     // before accepting again. Other accept errors retry at once.
                     if (tlibEx.getRc() == 26)
                     {
                        try
                        {
                           // An interrupt only cuts the wait short. The loop then re-checks
                           // serverThreadRunning.
                           Thread.sleep(TLIB_ACCEPT_WAIT_PERIOD);
                        }
                        catch (InterruptedException e)
                        {
                           // Ignored; the loop continues.
                        }
                     }
                  }

                  // Keep accepting connections despite errors in the "accept" call.
                  continue;
               }
            }

            try {
               // A failure for one client is logged and the loop goes on accepting.
               handleClientSocketConnection(client);
            }
            catch (Exception ioe)
            {
               logger.error("Error while accepting inbound connection in: " + settings.getServerName() + " server acceptor thread", ioe);
               IoUtil.close(client);
            }
         }
      }

      /**
       * Handles a new client connection.
       * @param client the client socket.
       * @throws java.io.IOException if there was a problem accepting a connection.
       * @throws java.security.GeneralSecurityException never thrown here.
       */
      protected void handleClientSocketConnection(Socket client) throws IOException,
              GeneralSecurityException
      {
         // The read timeout applies to every read the job makes on this socket.
         client.setSoTimeout(settings.getReadTimeout());

         if (logger.isDebugEnabled()) {
            logger.debug(getFormattedName() + " received client connection from: " + client.getRemoteSocketAddress());
         }

         startNewConnectionJob(client);
      }
   }
}
