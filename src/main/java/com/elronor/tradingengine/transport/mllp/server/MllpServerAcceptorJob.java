package com.elronor.tradingengine.transport.mllp.server;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.tcpclient.TcpIoClientImpl;
import com.dalrolia.transport.ioclients.tcptlsclient.TcpTLSIoClientImpl;
import com.dalrolia.transport.ioservers.IoServerJob;
import com.elronor.collaboration.transport.mllp.AcknowledgementMode;
import com.elronor.collaboration.transport.mllp.MllpCollaborationApi;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.transport.mllp.MllpMessage;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatchException;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatcher;
import com.elronor.util.VirtualData;
import com.elronor.util.io.IoUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

/**
 * The user job of the ioserver, handling individual requests.
 */
public class MllpServerAcceptorJob implements IoServerJob
{
	//-------------------------------------------------------------------------
	// CONSTRUCTORS
	//-------------------------------------------------------------------------

	public MllpServerAcceptorJob(MllpProtocolSettings settings) {
        this.settings = settings;
    }

    /**
	 * @see com.dalrolia.transport.ioservers.IoServerJob#setIoClient(com.dalrolia.transport.ioclients.IoClient)
	 */
	public void setIoClient(IoClient ioClient) {
		this.ioClient = (TcpIoClientImpl)ioClient;
		this.bufferedInputStream = null;
	}

    protected MllpProtocolSettings getSettings() {
        return this.settings;
    }

    /**
	 * @see com.dalrolia.transport.ioservers.IoServerJob#execute()
	 */
	public void execute() {
		if (logger.isDebugEnabled()) logger.debug(
		                                   "Client thread start");
		MllpConnection connection = null;
		int msgCnt = 0;
		boolean readingMessage = false;
		try {
			while (ioClient != null) {
				if (this.isSystemThrottleEngaged()) {
					return; //Exit loop 'if' System Throttle is maxed
				}

				String connectionId = null;

				// set flag, in case readMessage throws instead of returning
				// null or something
				readingMessage = true;

				MllpMessage message = this.readMessage();
				if(message == null) {
					//Client closed connection
				    if (logger.isDebugEnabled()) logger.debug("Client closed connection");
					break;
				} else {
					// set flag, so any thrown exception would be from writing response
					readingMessage = false;
				}

				try {
					if (this.shouldCacheConnection()) {
						connectionId = createUniqueConnectionId();
						//Add connection to cache
						connection = new MllpConnection(connectionId, this);
						ConnectionCache.getInstance().add(connection);

						//Add connection Id to message meta data
						message.setConnectionId(connectionId);
                        message.setMetadata("ConnectionId", connectionId);
					}

					this.dispatch(message);
					++msgCnt;
					if (logger.isDebugEnabled()) logger.debug(
						"Message " + ((msgCnt == 1) ? "" : msgCnt) +
						" received, on socket=" + this.ioClient.getLocalPort() + " -- " +
						this.ioClient.getRemoteDescription());
				} catch (MessageDispatchException mde) {
					logger.error("Failed to dispatch message: " + mde.getMessage());
					ConnectionCache.getInstance().findAndRemove(connectionId);
					if (null != message.getData()) {
						message.getData().free();
					}
					break;
				}

				if (this.shouldSendMllpAcknowledgement()) {
					this.sendMllpAcknowledgement();
				} else if (this.shouldCacheConnection() && connection != null) {
					//Dispatch to back-end, then wait for signal from Exchange
					if (logger.isDebugEnabled()) {
						logger.debug("Waiting on reply for connection id: "
								  + connectionId);
					}
					long msgLen = (message != null && message.getData() != null) ?
									message.getData().length() : 0;
					connection.block(msgLen);
					break;
				}
			}
		} catch (Exception e) {
			if(msgCnt >= 1 && readingMessage) { //Verify msg was previously read
				// this must be last msg on same connection, or a connection
				// that died from client, etc.
				logger.info("Unable to read next message on same connection, may be normal: " + e.getMessage() );
			} else {
				logger.error("Unexpected error: " + e.getMessage(), e);
			}
		}
		ConnectionCache.getInstance().remove(connection);
		this.closeSocket();
		if (logger.isDebugEnabled()) logger.debug("Client thread done");
	}

	protected boolean isSystemThrottleEngaged() {
		if (SystemThrottle.getInstance().isSystemMaxed()) {
			if (logger.isDebugEnabled()) logger.debug("Throttle engaged - " +
										"shutting down client connection. " +
										"port=" + this.ioClient.getLocalPort());
			this.closeSocket();
			return true;
		}
		return false;
	}

	protected void dispatch(MllpMessage message) throws MessageDispatchException {
		MllpServerExchangePoint mllpServerExchangePoint;

		if (this.isTlsConnection()) {
			mllpServerExchangePoint
					= MllpCollaborationApi.getInstance().
						getMllpTlsServerExchangePointByPort(this.ioClient.getLocalPort());
		} else {
			mllpServerExchangePoint
					= MllpCollaborationApi.getInstance().
						getMllpServerExchangePointByPort(this.ioClient.getLocalPort());
		}

		MessageDispatcher.getInstance()
			.dispatch(mllpServerExchangePoint, message);
    }

	private boolean isTlsConnection() {
		return this.ioClient instanceof TcpTLSIoClientImpl;
	}

  	private void closeSocket() {
  		if (this.ioClient == null) {
  			return;
  		}
	    try {
	    	if (bufferedInputStream != null) {
	    		IoUtil.close(bufferedInputStream);
	    	}
	        ioClient.disconnect();
	    } catch (IOException e) {
	        logger.error("Error when closing client socket: " + e.getMessage());
	    } finally {
	    	this.ioClient = null;
	    	this.bufferedInputStream = null;
	    }

  	}

  	protected BufferedInputStream getBufferedInputStream() {
  		if (ioClient.getInStream() instanceof BufferedInputStream) {
  			return (BufferedInputStream) ioClient.getInStream();
  		} else {
  			if (bufferedInputStream == null) {
  				bufferedInputStream = new BufferedInputStream(ioClient.getInStream());
  			}
  			return bufferedInputStream;
  		}
  	}

  	/**
  	 *  Determine if socket still open by reading first byte.
  	 */
  	protected boolean isSocketStillOpen() throws IOException {
		if (ioClient == null) {
			//Attempt to set socket timeout - this requires the client.
			//However, if connection is aleady closed during processing
			//ioClient may now be null. For now, just return false.
			return false;
		}
  		BufferedInputStream in = this.getBufferedInputStream();
    	if (!in.markSupported()) {
    		logger.warn("Unable to determine if socket open or not");
    		//Return optimistically
    		return true;
    	}
    	int originalTimeout = ioClient.getSoTimout();
    	try {
    		//Set a 'small' timeout enough to trap 'abnormal' closed socket condition
    		//but not so short to cause more of a delay than necessary
	    	in.mark(1);
	    	ioClient.setSoTimeout(5);
	    	int oneByte = in.read();
	    	if (oneByte == -1) {
	    		//Far end closed socket
	    		if (logger.isInfoEnabled()) logger.info("socket closed by far end, [" + oneByte + "]" );
	    		return false;
	    	} else {
	    		//Far end sent bytes; the read position is reset below.
	    		if (logger.isDebugEnabled()) logger.debug("socket had data [" + oneByte + "], resetting read position back");
	    	}
    	} catch (SocketTimeoutException ste) {
    		//Always expect a socket timeout
    		//Do nothing, read socket not closed
    		logger.debug("timeout checking for socket closed, a good thing in this case");
    		return true;
    	} finally {
    		try {
    			ioClient.setSoTimeout(originalTimeout);
    			in.reset();
    		} catch (Exception ex) { /* no-op */ }
    	}

    	return true;
  	}

	/**
	 * Reads an MLLP message from the connection.
	 *
	 * @return MllpMessage
	 * @throws MllpServerException
	 */
	protected MllpMessage readMessage() throws MllpServerException {
		try {
			return readMessage(this.getBufferedInputStream());
		} catch(IOException e) {
			if (logger.isDebugEnabled()) logger.debug(
				"read failed on socket=" + this.ioClient.getLocalPort());
			throw new MllpServerException( "failed to read header from socket=" +
				this.ioClient.getLocalPort() + ": " + e.getMessage());
		}
	}

	/**
	 * Reads an MLLP message from the specified input stream.
	 *
	 * @return the message read, or null if the stream ended or the
	 *         message was not terminated properly
	 */
	protected MllpMessage readMessage(InputStream inputStream)
			throws IOException
	{
		int b;
		VirtualData data = new VirtualData();
		try {
			// The first character is supposed to be the start block
			// character for MLLP.  But, moron providers let some
			// garbage characters in here too.  So, we will be more
			// flexible and throw off start of message until we see
			// the start block character.
			logger.debug("About to begin looking for start block");
			while ((b = inputStream.read()) != -1
					//Check for all bytes up until the start block char
					&& b != this.settings.getStartBlockCharacter()) {}
			if (b == -1) {
				logger.info("Socket closed before start block character read.");
				return null;
			}

			while ((b = inputStream.read()) != -1) {
				if (b == this.settings.getEndBlockCharacter()) {
					break;
				} else {
					data.write(b);
					continue;
				}
			}
			if (b == -1) {
				logger.warn("Socket closed before end block character read.");
				data.free();
				return null;
			}
			b = inputStream.read();
			if (b != '\r') {
				logger.warn("Missing trailing CR when reading message");
				data.free();
				return null;
			}

			if (logger.isDebugEnabled()) logger.debug(
				"Message received. Num bytes=" + data.length());

			data.setReadPosMarker(0);

			MllpMessage message = new MllpMessage();
			message.setData(data);
			return message;
		} catch (IOException ioe) {
			//Ensure buffer memory back into HEAP because
			//caller will presumably die upon this condition.
			data.free();
			throw ioe;
		}
	}

	/**
	 * Sends an MLLP response to the connection.
	 *
	 * @param message - the response message
	 * @throws MllpServerException
	 */
	public void sendResponse(MllpMessage message) throws MllpServerException {
		try {
			message.getData().writeTo(this.ioClient.getOutStream());
		} catch (IOException ioe) {
			throw new MllpServerException("Unexpected exception writing response", ioe);
		}
	}

	private boolean shouldSendMllpAcknowledgement() {
		return this.settings.getAcknowledgementMode() == AcknowledgementMode.MLLP;
	}

	private void sendMllpAcknowledgement() throws MllpServerException {
		if (logger.isDebugEnabled()) logger.debug(
				           "Sending MLLP Acknowledgement, on socket=" +
                           this.ioClient.getLocalPort() + " -- " +
                           this.ioClient.getRemoteDescription());
		MllpMessage ack = this.buildMllpAcknowledgement();
		this.sendResponse(ack);
	}

	protected MllpMessage buildMllpAcknowledgement() throws MllpServerException {
		VirtualData data = new VirtualData();
		try {
			data.write(this.settings.getStartBlockCharacter());
			data.write(0x06);
			data.write(this.settings.getEndBlockCharacter());
			data.write('\r');

			data.setReadPosMarker(0);

		} catch (IOException ioe) {
			throw new MllpServerException("Unexpected exception building acknowledgement", ioe);
		}
		MllpMessage ack = new MllpMessage();
		ack.setData(data);
		return ack;
	}

	protected boolean shouldCacheConnection() {
	    return this.settings.getAcknowledgementMode()
	             == AcknowledgementMode.SYNC_FROM_BACKEND;
	}

	private static String createUniqueConnectionId() {
		return ConnectionUtil.getUUID();
	}

	//-------------------------------------------------------------------------
	// DATA
	//-------------------------------------------------------------------------

	private final static Logger logger = Logger.getLogger(
	                                   MllpServerAcceptorJob.class);

	private TcpIoClientImpl ioClient;
	private MllpProtocolSettings settings;

	// use a BufferedInputStream to speed up reads by using buffers
	protected BufferedInputStream bufferedInputStream;
}
