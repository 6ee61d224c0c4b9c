/*
 * Cache entry for one MLLP exchange. Every close variant records that a close was requested and
 * wakes any thread waiting on this object's monitor. When response bytes are supplied, they are
 * wrapped in the acceptor job's start-block, end-block and carriage-return framing. They are then
 * written through that job's socket, but only after it confirms the socket is still open.
 */
package com.elronor.tradingengine.transport.mllp.server;

import com.elronor.tradingengine.transport.connectioncache.BlockableConnection;
import com.elronor.tradingengine.transport.connectioncache.ResponseCode;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.tradingengine.transport.mllp.MllpMessage;
import com.elronor.util.VirtualData;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This <code>MllpConnection</code> wraps a connection that is to be blocked
 * until something closes the connection. This allows a transport thread
 * to be blocked until the processing is complete and the connection is closed.
 */
public class MllpConnection extends BlockableConnection {

	private static Logger logger = Logger.getLogger(MllpConnection.class);


	//-------------------------------------------------------------------------
	// CONSTRUCTORS
	//-------------------------------------------------------------------------

	/**
	 * @param connectionId The connection Id to use with this connection.
	 */
	public MllpConnection(String connectionId,
	                      MllpServerAcceptorJob serverAcceptorJob)
	{
	    super(connectionId);
	    this.serverAcceptorJob = serverAcceptorJob;
		logger.debug("MllpConnection: New MllpConnection: id=" + connectionId);
	}

	@Override
	protected void cleanup() {}

	@Override
	public synchronized void close() {
		logger.debug("Close requested");
		this.closeRequested = true;
		this.notify();
	}

	@Override
	public synchronized void close(ResponseCode responseCode) {
		// An IOException from the full close is only logged here, so this variant never throws.
		try {
			close(responseCode, null);
		} catch (IOException e) {
			logger.error(null, e);
		}
	}

	@Override
	public synchronized void close(
				com.elronor.tradingengine.transport.connectioncache.ResponseCode responseCode,
				VirtualData responseData) throws IOException {

		// An MLLP reply has no place for a status code, so non-OK codes are logged and dropped.
		if (responseCode != null && responseCode != HttpResponseCode.OK) {
			logger.warn(
				" closing mllp connection, not propagating responseCode: "
					+ responseCode.toString());
		}

		if (logger.isDebugEnabled()) {
			logger.debug("MllpConnection: Close " +
							     (responseData == null ? "WITHOUT" : "WITH") +
							     " response data");
		}
		// The flag is set before any send is attempted, and the finally block notifies in every
		// outcome, so a failed write still releases the waiter.
		this.closeRequested = true;
		try {
		    if (responseData != null) {
		        MllpMessage msg = new MllpMessage();

			    msg.setData(this.addStartAndEndBlocks(responseData));

			    // If the socket is already closed, this throws IOException; the finally block
			    // still runs notify.
			    if (!this.serverAcceptorJob.isSocketStillOpen()) {
			        logger.warn(
			            "Unable to send ACK response, socket already closed.");
			        throw new IOException(
			            "Unable to send ACK response, socket already closed.");
			    }

	    	    this.serverAcceptorJob.sendResponse(msg);
            }
		} catch (MllpServerException mse) {
			logger.debug("Error writing response", mse);
			throw new IOException(mse);
		} finally {
		    this.notify();
		}
	}

	@Override
	protected boolean wasCloseRequested() {
		return this.closeRequested;
	}

	private VirtualData addStartAndEndBlocks(VirtualData in)
															throws IOException {
	    // The payload is copied in chunks of up to 40 KB into a new buffer.
	    byte[] data = new byte[40 * 1024];
	    int nNumRead = 0;

		VirtualData out = new VirtualData();
		out.write(this.serverAcceptorJob.getSettings().getStartBlockCharacter());
		// Example with the default settings: a 3-byte payload ABC becomes 6 bytes, namely 11, A,
		// B, C, 28, CR.
		while ((nNumRead = in.read(data)) > 0) {
			out.write(data, 0, nNumRead);
		}

		out.write(this.serverAcceptorJob.getSettings().getEndBlockCharacter());
		out.write('\r');

		// Rewinds the buffer so sendResponse reads it from the first framing byte.
		out.setReadPosMarker(0);

		return out;
	}

	/**
	 * Written only inside synchronized close methods and read through wasCloseRequested.
	 */
	private boolean closeRequested = false;
	private MllpServerAcceptorJob serverAcceptorJob;
}
