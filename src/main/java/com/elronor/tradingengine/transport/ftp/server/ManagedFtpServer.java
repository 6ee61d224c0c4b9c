package com.elronor.tradingengine.transport.ftp.server;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ftp.server.FtpServerSettings;
import com.elronor.collaboration.transport.ftp.server.FtpUserManager;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.tradingengine.transport.server.ManagedServer;
import com.elronor.util.GINetUtil;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.DalroliaDataConnectionConfigurationFactory;
import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.PASS;
import org.apache.ftpserver.command.impl.STOU;
import org.apache.ftpserver.command.impl.USER;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.DalroliaSslConfigurationFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.log4j.Logger;

/**
 * The <code>ManagedFtpServer</code> class represents a single FTP server endpoint.
 * 
 */
public class ManagedFtpServer extends ManagedServer
{

	/** Constant storing the name of this class, which will be included in every log message */
	private static final String CLASS_NAME = "ManagedFtpServer";

	/** Class-level logger */
	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.ftp.server.ManagedFtpServer");

	/**
	 * Built by init() and only read by start(), so start() depends on a prior successful init().
	 */
	private FtpServerFactory serverFactory = null;

	/**
	 * Assigned by each start() from serverFactory; stop() acts on the server most recently
	 * created.
	 */
	private FtpServer server = null;

	/**
	 * Creates an instance of the ManagedFtpServer class.
	 */
	public ManagedFtpServer()
	{
		super();
	}

	@Override
    protected boolean init(ServerSettings settings)
	{
		// The parent's init must succeed first; if it fails, no factory is built and this returns
		// false.
		if (!super.init(settings))
		{
			return false;
		}

		// The cast below requires FtpServerSettings, so any other settings type is refused instead
		// of failing inside the try block.
		if (!(settings instanceof FtpServerSettings))
		{
			logger.error("Can only initialize " + CLASS_NAME + " with " + "FtpServerSettings instance");
			return false;
		}

		try
		{
			FtpServerSettings ftpServerSettings = (FtpServerSettings)settings;
			serverFactory = new FtpServerFactory();

			// supply our customized command factory to the server
			final CommandFactoryFactory customized_commands = new CommandFactoryFactory();
			// USER, PASS and STOU are registered explicitly with the library's handlers, like every
			// other FTP command.
			customized_commands.addCommand("USER", new USER());
			customized_commands.addCommand("PASS", new PASS());
			customized_commands.addCommand("STOU", new STOU());
			serverFactory.setCommandFactory(customized_commands.createCommandFactory());

			// create the settings for the listener
			final ListenerFactory factory = new ListenerFactory();
			// Must run before createListener() below, because the listener is built from the
			// factory's settings at that moment.
			setConfiguration(ftpServerSettings, factory);

			// set the user manager for the namespace
            serverFactory.setUserManager(new FtpUserManager(ftpServerSettings.getNamespace(), ftpServerSettings.getLocalPort()));
            serverFactory.addListener("default", factory.createListener());

	        // set the ftplets
	        final Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
	        // The ftplet is loaded by class name. A missing class or a failed instantiation
	        // throws, is caught below, and makes init() return false.
	        ftplets.put("ExchangeFtplet", (Ftplet)(Class.forName("com.elronor.tradingengine.transport.ftp.server.embedded.ExchangeFtplet")).newInstance());
	        serverFactory.setFtplets(ftplets);
	        
	        // add filesystem
	        serverFactory.setFileSystem(new NativeFileSystemFactory());
	        ConnectionConfigFactory cc = new ConnectionConfigFactory();
	        // Zero removes the library's limits on concurrent logins and on failed login attempts.
	        cc.setMaxLogins(0);
	        cc.setMaxLoginFailures(0);
	        serverFactory.setConnectionConfig(cc.createConnectionConfig());
	        
			return true;
		}
		catch (Exception e)
		{
			// Every failure, including the reflective ftplet load, is logged and reported as false
			// rather than thrown.
			logger.error("Error initializing " + this, e);
			return false;
		}
	}

	/**
	 * @see com.elronor.tradingengine.transport.server.ManagedServer#start()
	 */
	@Override
    protected synchronized boolean start()
	{
		logger.info("Starting " + this);

		try
		{
			// create and start the server
			server = serverFactory.createServer();
			// Commands run on EventedThreads: ExchangeFtplet runs their stop hooks before each one.
			((DefaultFtpServer) server).getServerContext().getThreadPoolExecutor().setThreadFactory(EventedThread::new);
			// If start() throws, server stays assigned to the unstarted instance and false is
			// returned.
			server.start();
		}
		catch (Exception e)
		{
			logger.error("Error starting " + this, e);
			return false;
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Started " + this);
		}

		return true;
	}

	/**
	 * @see com.elronor.tradingengine.transport.server.ManagedServer#stop()
	 */
	@Override
    public synchronized boolean stop()
	{
		logger.info("Stopping " + this);

		try
		{
			// stop the server
			server.stop();
		}
		catch (Exception e)
		{
			logger.error("Error stopping " + this, e);
			return false;
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Stopped " + this);
		}

		return true;
	}

	/**
	 * Utility method which sets the configuration on the factory that the server instance will use.
	 * 
	 * @param settings The server settings.
	 * @param factory The factory to be configured.
	 */
    private void setConfiguration(FtpServerSettings settings, ListenerFactory factory)
    throws CertificateManagementException
	{
		// set address to bind to
		final InetAddress serverInetAddress = GINetUtil.getInstance().getBindAddress();
		// With no configured bind address, the listener keeps its default address, and the
		// data-connection factory below receives null.
		if (serverInetAddress != null)
		{
			factory.setServerAddress(serverInetAddress.getHostAddress());
		}

		// set ssl info
		final DalroliaSslConfigurationFactory ssl = new DalroliaSslConfigurationFactory(settings);
		final SslConfiguration sslConfig = ssl.createSslConfiguration();

		// set data connection information
		final DalroliaDataConnectionConfigurationFactory dc = new DalroliaDataConnectionConfigurationFactory(settings, serverInetAddress, sslConfig);
		factory.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());

		// copy over server settings
		factory.setPort(settings.getLocalPort());
		// The idle timeout is in whole seconds, taken from the read timeout.
		factory.setIdleTimeout((int)(settings.getReadTimeout().toSeconds()));
		factory.setImplicitSsl(settings.isImplicitSSL());
		// The listener gets SSL only when a configuration exists and forwarding and security
		// termination are not both enabled. The data connection receives sslConfig either way.
		if ((null != sslConfig) && (!settings.isForwardingEnabled() || !settings.isSecurityTerminationEnabled()))
		{
			factory.setSslConfiguration(sslConfig);
		}

	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
    public synchronized String toString()
	{
		// A null settings copy yields the fixed text without a namespace.
		FtpServerSettings settingsCopy = (FtpServerSettings)this.getSettingsCopy();
		if (settingsCopy == null)
		{
			return "ManagedFtpServer (not started)";
		}
		
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append(", namespace=");
		sb.append(settingsCopy.getNamespace());	
		
		return sb.toString();
	}

}
