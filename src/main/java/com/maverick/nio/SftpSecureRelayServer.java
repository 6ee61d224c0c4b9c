package com.maverick.nio;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.niocore.communicator.protocol.CommunicatorProtocolException;
import com.elronor.collaboration.transport.auth.impl.LoginServiceImpl;
import com.elronor.collaboration.transport.ssh.server.SshAuthenticationProviderFactory;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.crossworks.Crossworks;
import com.elronor.tradingengine.transport.ssh.server.SshVirtualFileSystem;
import com.elronor.util.GINetUtil;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.io.IoUtil;
import com.maverick.ssh.components.jce.JCEComponentManager;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.SubsystemChannel;
import com.maverick.sshd.platform.AuthenticationProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.Security;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * This is a secure relay server for the embedded SSHD. The primary
 * purposes of this server being to get the benefit of Maverick's virtual
 * file system and the com.maverick.sshd.UserInterface as to handle
 * permissions on the fly and implement paths on the fly.
 * 
 *  The only purpose to check the authenticity of the user is to read the session key
 *  in order to know for what user is the connection and pass the data to the correct Maverick's ChannelInputStream.
 *  All user verification is handled by Maverick's framework. The authentication and logoff is done in order 
 *  to take advantage of the Maverick's statistics of transmission. 
 * 
 */
public class SftpSecureRelayServer extends Daemon
{
	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.ssh.server.SftpSecureRelayServer");
	
	/** The settings of the axcelerate instance */
	SshServerSettings settings;
	
	/** The ssh context **/
	private SshContext context;
	
	private boolean started;
	
	private Accept acceptConnectionThread;
	
	private AtomicInteger connections = new AtomicInteger();
	
	private int maxConnections;
	
	private static final int timeout = 120000;
	
	/**
	 * 
	 * @param settings
	 */
	public SftpSecureRelayServer(SshServerSettings settings)
	{
		this.settings = settings;
	}
	
	protected void configure(DaemonContext daemonContext) throws IOException
	{
		if(logger.isDebugEnabled()) 
		{
			logger.debug("Configuring SftpSecureRelayServer instance");
		}
		
		context = new SshContext(this);
		
		maxConnections = this.settings.getMaxConnections();
		
		context.setBannerMessage("Welcome to the Gateway Interchange SSH server.   \n");
		
		context.setAuthenticationProvider(new AuthenticationProvider(SshAuthenticationProviderFactory.getInstance(settings.getNamespace(),
				settings.getLocalPort()), context));
		
		context.setMaximumConnections(maxConnections);
		
		context.setSessionTimeout(settings.getSessionTimeoutSecs());
		
		context.setMaxAuthentications(settings.getMaxAuthentications());
		
		context.setFileSystemProvider(SshVirtualFileSystem.class);
		
        File sshUsersDirStr = FileRegistryHelper.getInstance().getSshUsersDir(true); // GET {[anyconfig]}/ssh/users
        File nameSpacedSshUsersDir = new File(sshUsersDirStr, settings.getNamespace()); //GET {[anyconfig]}/ssh/users/{namespace}
        String canonicalPath = nameSpacedSshUsersDir.getCanonicalPath();
		
		// We use our own VFS permission handler instead of the defaults provided by Maverick
		System.setProperty("com.maverick.sshd.vfs.VFSPermissionHandler","com.elronor.collaboration.transport.ssh.server.SshVFSPermissionHandler");
		
        System.setProperty("com.maverick.sshd.vfs.VFSRoot", canonicalPath);
        
        if(logger.isDebugEnabled())
        {
        	logger.debug("The VFS root path for the EMBEDDED_SSH is " + canonicalPath);
        }
        
        if(Crossworks.getInstance().isFipsMode())
        {
			// Maverick uses the FIPS compliant provider as its default
			Provider fipsProvider = Security.getProvider("Entrust");
			
			JCEComponentManager.initializeDefaultProvider(fipsProvider);
			
			if(logger.isDebugEnabled())
			{
				logger.debug("The SSH server is using the FIPs compliant provider");
			}
  		}
	}

	@Override
	public boolean startup() throws IOException
	{
		DaemonContext daemonContext = new DaemonContext(this);
		
		configure(daemonContext);
		
		InetAddress serverInetAddress = GINetUtil.getInstance().getBindAddress();
		
		/// TODO - check that null works instead of 0.0.0.0
		InetSocketAddress interfaceToBind;
		
		if(serverInetAddress == null)
		{
			interfaceToBind = new InetSocketAddress("0.0.0.0", settings.getLocalPort());
		}
		else
		{
			interfaceToBind = new InetSocketAddress(serverInetAddress,settings.getLocalPort());
		}
		
		ServerSocket socket = new ServerSocket();
		
		try 
		{
			socket.bind(interfaceToBind);
		} 
		catch (IOException e) 
		{
			logger.error("Couldn't bind to the interface: " + interfaceToBind, e);
			
			IoUtil.close(socket);
			
			shutdown();
			
			return false;
		}
		
		started = true;
		acceptConnectionThread = new Accept(socket);
		acceptConnectionThread.start();
		
		return true;
		
	}
	
	@Override
	public void shutdown() 
	{
		logger.info("Stopping the SftpSecureRelayServer");
		
		started = false;
		if(acceptConnectionThread != null)
		{
			acceptConnectionThread.close();
		}
	}
		
	
	public boolean isStarted() 
	{
		return started;
	}
	
	class Accept extends EventedThread
	{
		private ServerSocket sAccept;
		
		public Accept(ServerSocket s) 
		{
			super("SftpSecureRelayServer");
        
			sAccept = s;
		}
		
		public void primRun() 
		{
			Socket sService = null;
			
			while (SftpSecureRelayServer.this.started) 
			{
				try 
				{
					sService = null;
					sService = sAccept.accept();
				} 
				catch(SocketException e)
				{				
					if(logger.isDebugEnabled())
					{
						logger.debug("Closing the DMZ socket"); 
					}
				}
				catch (IOException e) 
				{	
					logger.error("Error accepting a new connection", e);
						
					SftpSecureRelayServer.this.shutdown();
				}
				
				if (sService != null && SftpSecureRelayServer.this.started && connections.get() < maxConnections) 
				{
					new ServiceProcess(sService).start();
					
					connections.incrementAndGet();
				}
				else
				{
					if(sService != null)
					{
						logger.info("Number of maximum connections exceeded");
						
						try 
						{
							sService.close();
						} 
						catch (IOException e) 
						{
							logger.error("Error closing the ServiceProcess socket", e);
						}
					}
				}
				
			}	
		}
		
		public void close() 
		{
			try 
			{
				sAccept.close();
			} 
			catch (IOException e) 
			{
				logger.error("Error closing the DMZ socket", e);
			}
		}
		
	}

	class ServiceProcess extends EventedThread 
	{
		private Socket sService;
		private boolean ended = false;
		private SubsystemChannel channel;
		private String userName;
		private byte session[];
		
		public ServiceProcess( Socket s ) 
		{
			super("SftpTransferProcessing");
			
			sService = s;
		}
    
		public void primRun() 
		{  				
			try
			{
				sService.setSoTimeout(timeout);
			} 
			catch (SocketException e)
			{
				logger.error("Unable to set socket option SO_TIMEOUT", e);
				
				close(e.getMessage());

				return;
			}
			
			try 
			{
				readIncallRequest(new DataInputStream(sService.getInputStream()));
			} 
			catch (IOException e)
			{
				logger.error("Error reading the IncallRequest", e);
				
				close(e.getMessage());
				
				return;
			}
			
			/*
			 * Initializes the SubsystemChannel, this creates a logon and a session id for
			 * the user.
		 	*/
			try 
			{
				// this should take in account the sessionId of the connection
				ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
				UUID uuid = UUID.randomUUID();
				bb.putLong(uuid.getMostSignificantBits());
				bb.putLong(uuid.getLeastSignificantBits());
				session = bb.array();
				
				channel = new SubsystemChannel(sService.getOutputStream(), session);
				
				AuthenticationProvider auth = SftpSecureRelayServer.this.context.getAuthenticationProvider();
				
				auth.logon(channel.getSessionIdentifier(), userName, null);
				
				channel.init(SftpSecureRelayServer.this.context);
				
			} 
			catch (IOException e) 
			{
				logger.error("Error initializing the sftp SessionChannel", e);
				
				close(e.getMessage());
				
				return;
			}
			
			try 
			{
				// start the transmission, consume the data of the incomming InputStream 
				// and give it to the SubsytemChannel in onChannelData
				DataInputStream in = new DataInputStream(sService.getInputStream());
				
				while(!ended)
				{
					int length;
					
					try
					{
						length = in.readInt();
					} 
					catch(InterruptedIOException e)
					{
						logger.error("Timeout while reading sftp data");
						
						throw new IOException("Timeout occurred while reading from the socket");
					}
					
					if (length < 0 || length > 1 << 24)
					{
						throw new IOException("Invalid sftp data length: " + length);
					}
					
					if (logger.isDebugEnabled())
					{
						logger.debug("Reading " + length + " of bytes from the InputStream");
					}
					
					byte data[] = new byte[length + 4];
					
					intToDWord(length, data);
										
					build(length, data, in);
					
					if(logger.isDebugEnabled())
					{
						logger.debug("Passing " + data.length + " of bytes to the " + SubsystemChannel.class);
					}
					
					channel.onChannelData(data);
				}
			} 
			catch (IOException e) 
			{
				close(e.getMessage());
			}
			finally
			{
				if(null != channel)
					channel.close();
			}
			
		}
		
		/**
		 * Reads the incall request: a 15 byte header followed by the
		 * long representation of the session id.
         */
		private void readIncallRequest(DataInputStream in) throws IOException
		{
			// read until we have 15 bytes
			int read = 0;
			
			int totalRead = 0;
			
			int headerLength = 15;
			
			byte data[] = new byte[headerLength];
			
			do
			{
				try
				{
					read = in.read(data, totalRead, headerLength - totalRead);
					
					if(read == -1)
					{
						throw new IOException("Unexpected end of file");
					}
				}
				catch(InterruptedIOException e)
				{
					logger.error("Timeout while reading the incall request");
					
					throw new IOException("Timeout occurred while reading from the socket");
				}
				
				totalRead += read;
				
				if(logger.isTraceEnabled())
				{
					logger.trace("Partial number of bytes is : " + totalRead); 
				}
			}
			while(totalRead < headerLength);
			
			/*
			 * The header has been consumed, read the long representation of the
			 * session id
			 */
			try
			{
				long id = in.readLong();
				
				setUserAndSessionId((int)id);
			}
			catch(InterruptedIOException e)
			{
				logger.error("Timeout while reading the session id");
				
				throw new IOException("Timeout occurred while reading from the socket");
			} 
			catch (CommunicatorProtocolException e) 
			{
				throw new IOException(e.getMessage());
			}
		}
		
		/**
		 * Looks up the login parameters for the id found in the request and
		 * sets the user name from them.
		 * 
		 * @param sessionId the session Id
		 */
		private void setUserAndSessionId(int sessionId) throws CommunicatorProtocolException
		{
			String user = LoginServiceImpl.getInstance().getLoginParameters(sessionId);
			
			if(null != user)
			{
				userName = user;
			}
			else
			{
				throw new CommunicatorProtocolException("Error retrieving LoginParameters");
			}
		}
		
		private void build(int length, byte data[], InputStream in) throws IOException
		{
			int totalRead = 0;
			
			int read;
			
			do
			{
				read = in.read(data, totalRead + 4, length - totalRead); // skip the 4 bytes of the dword
				
				if(read == -1)
				{
					throw new IOException("End of file");
				}
				
				totalRead += read;
				
				if(logger.isTraceEnabled())
				{
					logger.trace("Partial number of bytes is : " + totalRead); 
				}
			} while(totalRead < length);
			
			if(logger.isTraceEnabled())
			{
				logger.trace("Total number of bytes is : " + totalRead); 
			}
		}
		
		private void close(String message)
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("Closing the sftp connection, " + message);
			}
			
			// log off
			SftpSecureRelayServer.this.context.getAuthenticationProvider().logoff(session, null);
			
			try 
			{
				sService.close();
			} 
			catch (IOException e) 
			{
				logger.error("Error closing the service socket", e);
			}
			
			ended = true;
			
			connections.decrementAndGet();
		}
		
		private void intToDWord(int i, byte bDWord[]) 
		{
			bDWord[0] = (byte) (0xff & (i >> 24)); 
			
			bDWord[1] = (byte) (0xff & (i >> 16)); 
			
			bDWord[2] = (byte) (0xff & (i >> 8));
			
			bDWord[3] = (byte) (0xff & i);
		}
	}
}
