package com.elronor.tradingengine.transport.http.server;

import com.elronor.tradingengine.transport.connectioncache.BlockableConnection;
import com.elronor.tradingengine.transport.connectioncache.ResponseCode;
import com.elronor.tradingengine.transport.http.HttpConstants;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Connection for one HTTP exchange: holds the servlet response until close writes the response
 * code and optional data, stopping any 102-processing job first.
 */
public class ExchangeConnection extends BlockableConnection implements HttpConstants {
	private static Logger logger = Logger.getLogger(ExchangeConnection.class.getName());
	
	private boolean closeRequested = false;
	private HttpServletResponse rsp;
	private OneOhTwoProcessingJob oneOhTwoProcessingJob = null;
	
	/**
	 * Constructs an HTTP exchange connection.
	 */
	ExchangeConnection(String id, HttpServletResponse rsp, OneOhTwoProcessingJob oneOhTwoProcessingJob) {
		super(id);
		this.rsp = rsp;
		this.oneOhTwoProcessingJob = oneOhTwoProcessingJob;
		logger.debug("ExchangeConnection: New ExchangeConnection: id=" + id);
	}

	@Override
	public synchronized void close() {
		logger.debug("Close requested");
		// cease takes the job's monitor, which run releases only while waiting, so once it returns
		// no 102 send is in progress and none can follow. Nulling the field makes repeat closes
		// skip this.
		if (oneOhTwoProcessingJob != null) {
			oneOhTwoProcessingJob.cease();
			oneOhTwoProcessingJob = null;
		}
		closeRequested = true;
		// Wakes a thread waiting on this connection's monitor so it can see closeRequested.
		notify();
	}

	@Override
	public synchronized void close(ResponseCode responseCode) {
		try {
			// Null data sends only the status plus Connection: close.
			this.close(responseCode, null);
		} catch (IOException e) {
			logger.error(null, e);
		}
	}

	@Override
	public synchronized void close(ResponseCode responseCode, VirtualData responseData) throws IOException {
		if (logger.isDebugEnabled()) logger.debug("ExchangeConnection: Close " + (responseData == null ? "WITHOUT" : "WITH") + " response requested");
		// Same order as close(): the job is stopped before the final status is written.
		if (oneOhTwoProcessingJob != null) {
			oneOhTwoProcessingJob.cease();
			oneOhTwoProcessingJob = null;
		}
		closeRequested = true;
		sendReply(responseData, responseCode.getIntegerValue(), rsp);
		notify();
	}

	@Override
	protected void cleanup() {
		// cease does nothing once stopped, so calling it after close already did is harmless.
		if (oneOhTwoProcessingJob != null) {
			oneOhTwoProcessingJob.cease();
		}
	}
	
	@Override
	protected boolean wasCloseRequested() {
		return closeRequested;
	}
	
	/**
	 * Handles writing the response (if a response was specified)
	 * to the servlet response.
	 * @param responseData Data to write.
	 * @param responseCode code to send in response
	 * @param rsp the servlet response
	 */
	private void sendReply(VirtualData responseData, int responseCode, HttpServletResponse rsp) throws IOException {
		rsp.setStatus(responseCode);
		if (responseData != null) {
			// Reset transfer buffer to beginning.
			responseData.setReadPosMarker(0L);
			// Headers and body share one read position: the header block must be consumed first,
			// leaving the position at the body.
			sendReplyHeaders(responseData, rsp);
			sendReplyData(responseData, rsp);
		} else {
			// Ask the servlet engine to close the connection.
			rsp.setHeader("Connection", "close");
		}
	}
	
	/**
	 * Handle sending of HTTP headers from the supplied data.  The headers are simply
	 * scanned and converted to name and value pairs, which are then placed into
	 * the Servlet's response.  Lines without ": " are appended to the previous
	 * header's value.  setHeader() is used rather than addHeader().
	 * @param packageData Data messages were loaded into.
	 * @param rsp the HttpServletResponse to set headers in
	 */
	private void sendReplyHeaders(VirtualData packageData, HttpServletResponse rsp) throws IOException {
		String lastKey = null;
		String lastValue = null;
		byte[] data;
		while ((data = packageData.readByteLine()) != null) {
			if (data.length != 0) {
				// Decoded with the platform default charset named by file.encoding.
				String header = new String(data, System.getProperty("file.encoding"));
				logger.debug("ExchangeConnection.sendReplyHeaders(): Header=" + new String(data));
				int index = header.indexOf(": ");		
				// Split at the first ": " only when the name is non-empty; "Content-Type:
				// text/plain" gives name "Content-Type", value "text/plain". Other lines,
				// including ones starting with ": ", extend the previous value with no separator.
				if (index > 0) {
					if (lastKey != null){
						// A header is set only when the next one starts or the header block ends,
						// so its continuations are complete first. With setHeader a repeated name
						// keeps only its last value.
						rsp.setHeader(lastKey, lastValue);
					}
					lastKey = header.substring(0, index);
					lastValue = header.substring(index+2, header.length());
				} else {
				    // Continuation of the previous header value.
				    lastValue += header;
				}
			} else {    // Last header found
				if (lastKey != null){	        
					rsp.setHeader(lastKey, lastValue);
				}
                break;
            }
        }
        if (data == null && lastKey != null) {
            rsp.setHeader(lastKey, lastValue);
        }
        // Always replaces any Connection header taken from the data.
        rsp.setHeader("Connection", "close");
    }
    
    /**
     * Handle sending of response data message body (not the headers) to the
     * HttpServletResponse.
     * @param packageData
     * @param rsp
     */
    private void sendReplyData(VirtualData packageData, HttpServletResponse rsp) throws IOException {
        OutputStream out = rsp.getOutputStream();
        // 40 KB (40960-byte) copy buffer; the loop ends when read returns 0 or less.
        byte[] data = new byte[40 * 1024];
		int nNumRead;
		while ((nNumRead = packageData.read(data)) > 0) {
		    out.write(data, 0, nNumRead);
		}
		out.flush();
	}
}
