package com.dalrolia.transport.ioservers.isdnserver;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.transport.ioclients.isdnclient.IsdnIoClientImpl;
import com.dalrolia.transport.ioservers.IoServer;
import com.dalrolia.transport.ioservers.IoServerJob;
import com.dalrolia.transport.ioservers.IoServerJobFactory;
import com.dalrolia.transport.ioservers.IoServerJobThreadPool;
import com.dalrolia.transport.isdn.IsdnLink;
import com.elronor.util.io.IoUtil;

import de.dalrolia.lib.tlib.IsdnListenInfo;
import de.dalrolia.lib.tlib.TlibException;
import de.dalrolia.tlib.server.TLibServer;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import org.apache.log4j.Logger;

/**
 * <code>IsdnIoServerImpl</code> class implements an ISDN I/O server.
 * 
 * This class uses a thread pool for running instances of
 * <code>IoServerJob</code> created by a <code>IoServerJobFactory</code>.
 */
public final class IsdnIoServerImpl implements IoServer
{
	
	/** Logger. */
	private static final Logger logger = Logger.getLogger(IsdnIoServerImpl.class.getName());

	/** Factory used to obtain instances of IsdnIoServerJob. */
	private IoServerJobFactory jobFactory;

	/** Thread pool used for acceptor. */
	private IoServerJobThreadPool threadPool;

	/** IsdnIoServerSettings. */
	private IsdnIoServerSettings settings;
	
	/** TLibServer performs the ISDN communications, accepting connections like a server socket */
	private TLibServer tlibServer;
	
	/** Whether or not this server is running */
	private volatile boolean serverThreadRunning = true;

	/**
	 * Creates an IsdnIoServer instance with a settings instance.
	 * 
	 * @param newSettings
	 *            settings for the IsdnIoServerImpl
	 * @param newFactory
	 *            factory used to create instances of IoServerJob
	 */
	public IsdnIoServerImpl(IsdnIoServerSettings newSettings, IoServerJobFactory newFactory)
	{
		this.settings   = newSettings;
		this.jobFactory = newFactory;
		
		// getFormattedName() reads settings, so settings must be assigned first. The pool gets the
		// configured name, or "IsdnIoServer" when none is set.
		threadPool = new IoServerJobThreadPool(newSettings.getMinServerJobThreads(), newSettings.getMaxServerJobThreads(), getFormattedName());
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalrolia.transport.ioservers.IoServer#start()
	 */
	@Override
	public void start() throws IOException, GeneralSecurityException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("MSN (multiple subscriber number) from current server server: " + settings.getServerMSN());
			logger.debug("Starting " + getFormattedName() + " with the following settings: " + settings.toString());
		}
		
	    // TLibServer listens on the first configured ISDN link only
		tlibServer = new TLibServer(buildIsdnListenInfo(0));
		
	    // A TlibException is wrapped in an IOException that keeps it as the cause, so callers see
	    // only the declared exceptions. On failure no runner thread is started.
	    try {
	    	tlibServer.init();
			logger.debug("Transport library initialization success");
	    } catch (TlibException ex) {
	    	IOException ioException = new IOException("Transport library initialization failure");
	    	ioException.initCause(ex);
	    	throw ioException;
	    }
		
		IsdnIoServerRunnerThread serverThread = new IsdnIoServerRunnerThread(getFormattedName() + "Thread");
		serverThread.start();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalrolia.transport.ioservers.IoServer#stop()
	 */
	@Override
	public void stop() throws IOException
	{
		// The flag is cleared before the transport library is stopped. The IOException that stop
		// causes in the blocked accept is then read as shutdown, and the runner thread returns
		// without logging an error.
		serverThreadRunning = false;
		tlibServer.stop();
		threadPool.stopAllThreads();			
	}

	/**
	 * Called by the server job runner thread
	 * Retrieves a new job instance, sets the connection, and 
	 * adds the job to the thread pool.
	 * 
	 * @param socket A socket of the new connection.
	 */	
	protected void startNewConnectionJob(Socket socket) throws IOException
	{
		IoServerJob newJobInstance = jobFactory.getNewInstance();
		
		newJobInstance.setIoClient(new IsdnIoClientImpl(
				socket, settings.getMaximumDataSize()));
		// execute the job in the thread pool
		threadPool.executeJob(newJobInstance);
	}

	/**
	 * Builds the listen information for the transport library from the
	 * settings. Optional settings are only set when configured.
	 * @param linkIndex the ISDN link index
	 * @return IsdnListenInfo the listen information for the given link
	 */
	private IsdnListenInfo buildIsdnListenInfo(int linkIndex)
	{
		// This throws IndexOutOfBoundsException when no ISDN link is configured, so start() fails
		// before init().
		IsdnLink link = settings.getIsdnLinks().get(linkIndex);

		IsdnListenInfo listenInfo = new IsdnListenInfo();
		
		// Link specific settings
	    listenInfo.setBrickHost(link.getHost());
	    // Numeric settings are passed as strings. For example, a CAPI port of 5000 becomes "5000".
	    listenInfo.setBrickPort(String.valueOf(link.getCapiPort()));
	    
	    listenInfo.setController(String.valueOf(link.getController())); 
	    
	    // Server specific settings to this class
	    listenInfo.setServerMsn(this.settings.getServerMSN());
	    listenInfo.setUs56Flag(String.valueOf(this.settings.isBandwidthLimitedTo56k()));
	    
	    // Optional settings available to a server
	    if (this.settings.getLayer2WindowSize() > 0)
	    	listenInfo.setL2ws(String.valueOf(this.settings.getLayer2WindowSize()));
	    // Like the layer 2 window above, layer 3 sizes are sent only when positive. Zero or below
	    // leaves the field unset.
	    if (this.settings.getLayer3WindowSize() > 0)
	    	listenInfo.setL3ws(String.valueOf(this.settings.getLayer3WindowSize()));
	    if (this.settings.getLayer3PacketSize() > 0)
	    	listenInfo.setL3ps(String.valueOf(this.settings.getLayer3PacketSize()));
	    // Valid channel selection configurations
	    if (this.settings.getLowestIncomingChannel() >= 0)
	    	listenInfo.setLic(String.valueOf(this.settings.getLowestIncomingChannel()));
	    // Channel bounds use >= 0, so channel 0 is sent and only a negative value leaves a bound
	    // unset. Each bound is independent.
	    if (this.settings.getHighestIncomingChannel() >= 0)
	    	listenInfo.setHic(String.valueOf(this.settings.getHighestIncomingChannel()));
	    if (this.settings.getLowestOutgoingChannel() >= 0)
	    	listenInfo.setLoc(String.valueOf(this.settings.getLowestOutgoingChannel()));
	    if (this.settings.getHighestOutgoingChannel() >= 0)
	    	listenInfo.setHoc(String.valueOf(this.settings.getHighestOutgoingChannel()));
	    if (this.settings.getLowestTwoWayChannel() >= 0)
	    	listenInfo.setLtc(String.valueOf(this.settings.getLowestTwoWayChannel()));
	    if (this.settings.getHighestTwoWayChannel() >= 0)
	    	listenInfo.setHtc(String.valueOf(this.settings.getHighestTwoWayChannel()));
		return listenInfo;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalrolia.transport.ioservers.IoServer#getServerName()
	 */
	@Override
	public String getServerName()
	{
		return "IsdnIoServer";
	}

	/**
	 * Returns the proper server name.
	 * @return server name. If available name, if not generic.
	 */
	private String getFormattedName()
	{
		return settings.getServerName() == null ? getServerName() : settings.getServerName();
	}	
	
	private class IsdnIoServerRunnerThread extends EventedThread
	{
		public IsdnIoServerRunnerThread(String name) {
			super(name);
		}

		public void primRun()
		{
			// This is read on every pass, and the field is volatile, so a stop() from another
			// thread is seen here.
			while (serverThreadRunning)
			{
				Socket client;
				
                try {
	                client = tlibServer.accept();
                } catch (IOException e) {
                	// After stop() this exception is expected and ends the thread. While the
                	// server is running, an accept failure is logged and the loop waits for the
                	// next connection.
                	if (serverThreadRunning == false)
                		return;
                	logger.error("Error while waiting for inbound connections in: " + settings.getServerName() + " server acceptor thread", e);
                	continue;
                }
                
    			// A failure while handling one connection is logged and does not end the acceptor
    			// loop.
    			try
    			{
    				handleClientSocketConnection(client);
    			}
    			catch (Exception err)
    			{
    				logger.error("Error while accepting inbound connection in: " + settings.getServerName() + " server acceptor thread", err);
    				IoUtil.close(client);
    			}
			}
		}

		protected void handleClientSocketConnection(Socket client) throws IOException, GeneralSecurityException
		{
			// The timeout is set before the socket reaches a job, so all of the job's reads use
			// it.
			client.setSoTimeout(settings.getReadTimeout());
			
			if (logger.isDebugEnabled())
			{
				logger.debug(getFormattedName() + " received client connection from: " + 
						client.getRemoteSocketAddress());
			}
			
			startNewConnectionJob(client);
		}		
	}
}
