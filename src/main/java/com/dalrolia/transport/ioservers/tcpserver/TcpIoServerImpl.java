package com.dalrolia.transport.ioservers.tcpserver;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.haboob.util.NetUtil;
import com.dalrolia.transport.ioclients.tcpclient.TcpIoClientImpl;
import com.dalrolia.transport.ioservers.IoServer;
import com.dalrolia.transport.ioservers.IoServerJob;
import com.dalrolia.transport.ioservers.IoServerJobFactory;
import com.dalrolia.transport.ioservers.IoServerJobThreadPool;
import com.dalrolia.transport.ioservers.IoServerSettingsException;
import com.elronor.util.io.IoUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;

import javax.net.ServerSocketFactory;

import org.apache.log4j.Logger;

/**
 * <code>TcpIoServerImpl</code> class implements a Tcp I/O server connection
 * acceptor.
 */
public class TcpIoServerImpl implements IoServer
{
	/** Logger for this class. */
    private static final Logger logger = Logger.getLogger(TcpIoServerImpl.class.getName());

	/** Protected access to settings so other classes can customize the classes variables */
	protected TcpIoServerSettings settings;

	/** Protected access to job factory so other classes can customize the classes variables */
	protected IoServerJobFactory jobFactory;

	/** A protected version of the server socket so other classes can customize the classes variables. */
	protected ServerSocket serverSocket;

	/** Protected access to job threadPool so other classes can customize the classes variables */
	protected IoServerJobThreadPool threadPool;

    /** Runner thread, accessible to subclasses for customization */
	protected EventedThread serverThread;

	/**
	 * Whether or not we're currently being run by JUnit.
	 */
	private static final boolean runningJUnit;

	static
	{
		String prop = System.getProperty( "dalrolia.runningJUnit" );
		// The property is read once at class load, and only the exact value "true" enables it.
		runningJUnit = prop == null ? false : prop.equals( "true" );
	}

	/**
	 * Creates an TcpIoServer instance with a settings instance.
	 *
	 * @param settings  settings for the TcpIoServer
	 * @param jobFactory
	 *               factory used to create instances of IoServerJob
	 */
	public TcpIoServerImpl(TcpIoServerSettings settings, IoServerJobFactory jobFactory)
	{
		this.settings = settings;
		this.jobFactory = jobFactory;

		// getServerName() may be overridden and is called here during construction, before any
		// subclass fields are assigned.
		threadPool = new IoServerJobThreadPool(settings.getMinServerJobThreads(), settings.getMaxServerJobThreads(), getFormattedName());
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalrolia.transport.ioservers.IoServer#start()
	 */
	@Override
	public final void start() throws IOException, GeneralSecurityException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Starting " + getFormattedName() + " with the following settings: " + settings.toString());
		}
		
		// The socket is created unbound so options can be set first, because SO_REUSEADDR must be
		// set before bind to take effect.
		serverSocket = ServerSocketFactory.getDefault().createServerSocket();

		if (runningJUnit)
		{
			// This is set only under JUnit, so tests that restart a server on the same port do not
			// fail while the old socket is still in TIME_WAIT.
			serverSocket.setReuseAddress(true);
		}
		
		// Bind errors, such as a port already in use, propagate as IOException, and then no runner
		// thread is started.
		serverSocket.bind(new InetSocketAddress(NetUtil.getInstance().getBindAddress(), settings.getPort()));
		
		// Subclasses supply their own runner by overriding newServerRunnerThread().
		serverThread = newServerRunnerThread();
		serverThread.start();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalrolia.transport.ioservers.IoServer#stop()
	 */
	@Override
	public final void stop() throws IOException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Received stop call for " + getFormattedName() + ". Stopping server.");
		}

		// Closing the socket makes the blocked accept() throw a SocketException, which ends the
		// runner loop. The null check lets stop() run before start() without failing here.
		if (serverSocket != null)
		{
			serverSocket.close();
		}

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

		newJobInstance.setIoClient(new TcpIoClientImpl(socket));
		// execute the job in the thread pool
		threadPool.executeJob(newJobInstance);
	}

	protected final String getFormattedName()
	{
		return settings.getServerName() == null ? getServerName() : settings.getServerName();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalrolia.transport.ioservers.IoServer#getServerName()
	 */
	@Override
	public String getServerName()
	{
		return "TcpIoServer";
	}
	
	
	protected EventedThread newServerRunnerThread()
	{
		return new TcpIoServerRunnerThread(settings.getServerName() + "TcpServerThread");
	}
	
	public class TcpIoServerRunnerThread extends EventedThread
	{
		public TcpIoServerRunnerThread(String name)
		{
			super(name);
		}

		/**
		 * Only a SocketException raised once the server socket is closed, as caused by stop(),
		 * ends the loop. Other errors, including a SocketException thrown while setting up a
		 * client, for example by setSoTimeout, are logged, the client socket is closed and
		 * accepting continues.
		 */
		public final void primRun()
		{
			while (true)
			{
				Socket client = null;
				try
				{
					client = serverSocket.accept();
					handleClientSocketConnection(client);
				} catch (SocketException se)
				{
					IoUtil.close(client);
					if (serverSocket.isClosed())
					{
						logger.debug("Stopping " + getFormattedName() + " because it was interrupted");
						return;
					}
					logger.error("Error in: " + settings.getServerName() + " server acceptor thread", se);
				} catch (Exception err)
				{
					IoUtil.close(client);
					logger.error("Error in: " + settings.getServerName() + " server acceptor thread", err);
				}
			}
		}

		protected void handleClientSocketConnection(Socket client) throws IOException, GeneralSecurityException,
				IoServerSettingsException
		{
			client.setSoTimeout(settings.getReadTimeout());

			if (logger.isDebugEnabled())
			{
				logger.debug(getFormattedName() + " received client connection from: " + client.getRemoteSocketAddress());
			}

			startNewConnectionJob(client);
		}
	}
}
