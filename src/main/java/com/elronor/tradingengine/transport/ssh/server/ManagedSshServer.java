/*
 * Wraps a Maverick SSH daemon as a managed server. init checks the base settings and picks the
 * daemon type, and start and stop then drive that daemon's startup and shutdown. toString adds the
 * settings namespace. init must succeed before start or stop, because both use the daemon it
 * creates. Failures in all three are logged and reported as false rather than thrown.
 */
package com.elronor.tradingengine.transport.ssh.server;

import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.tradingengine.transport.server.ManagedServer;
import com.maverick.nio.Daemon;
import com.maverick.nio.SftpSecureRelayServer;

import org.apache.log4j.Logger;

public class ManagedSshServer extends ManagedServer
{


   private static final String CLASS_NAME = "ManagedSshServer";
   private static final Logger logger = Logger.getLogger(ManagedSshServer.class.getName());

   /**
    * Only init assigns this, so it stays null until init has succeeded; until then start and stop
    * end in their catch blocks and return false.
    */
   private Daemon sshServer;

   /**
    * Processes SshServerConfig file to load
    * settings and init SshServer.
   */
   protected boolean init(ServerSettings settings)
   {
      // When the base class refuses the settings, no daemon is created here.
      if (!super.init(settings)) {
         return false;
      }

      // The cast below needs the SSH settings subtype, so any other settings object is refused
      // before it.
      if (!(settings instanceof SshServerSettings ))
      {
          logger.error("Can only initialize ManagedSshServer with SshServerSettings instance");
          return false;
      }

      try {
          //use the secure relay server when forwarding and security termination are enabled
          SshServerSettings sshServerSettings=(SshServerSettings) settings;
          // Both flags must be true to get the relay server; forwarding on with termination off,
          // for example, still gives a plain SshServer.
          if (settings.isForwardingEnabled() && settings.isSecurityTerminationEnabled())
          {
              sshServer=new SftpSecureRelayServer(sshServerSettings);
          }
          else
          {
              sshServer=new SshServer(sshServerSettings);
          }
      } catch (Exception e){
         // When a constructor throws, sshServer is not assigned and init reports false.
         logger.error("Error initializing " + this, e);
         return false;
      }
      return true;
   }

   protected synchronized boolean start()
   {
       logger.info("Starting " + this);
       try
       {
               // startup can fail by returning false or by throwing, and both paths make start
               // return false.
               boolean sshServerStarted = sshServer.startup();
               if(!sshServerStarted){
                   logger.error("Error: Maverick SshDaemon Server encounterd an error during startup.");
                   return false;
               }
               logger.info("Maverick SSHD version=" + Daemon.getVersion() + ", release date=" + Daemon.getReleaseDate() );

       }
       catch(Exception ex)
       {
           logger.error("Exception encountered!  Error staring " + this, ex);
           return false;
       }
	   if (logger.isDebugEnabled()) {
	      logger.debug("Started " + this);
       }
	   return true;
   }

   public synchronized boolean stop()
   {
      logger.info("Stopping " + this);
      try {
          // An exception from shutdown is logged and turned into false; the debug message is
          // skipped.
          sshServer.shutdown();
      } catch (Exception e){
         logger.error("Error stopping " + this, e);
         return false;
      }
	   if (logger.isDebugEnabled()) {
	      logger.debug("Stopped " + this);
       }
	   return true;
   }

   public synchronized String toString()
   {
      // A null from getSettingsCopy is taken to mean the server is not started, so no namespace is
      // read.
      SshServerSettings settings = (SshServerSettings)getSettingsCopy();
      if (settings == null){
         return "ManagedSshServer (not started)";
      }
      StringBuilder sb = new StringBuilder(super.toString());
      sb.append(", namespace=");
      sb.append(settings.getNamespace());
      return sb.toString();
   }


}
