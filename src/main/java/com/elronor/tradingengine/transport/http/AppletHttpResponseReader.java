package com.elronor.tradingengine.transport.http;

import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataMultipart;
import com.elronor.util.WatchedVirtualDataOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Reads an HTTP response, streaming the body into messageOutputStream. It returns the status line
 * and headers followed by the body as one multipart VirtualData.
 */
public class AppletHttpResponseReader
    extends HttpResponseReader
{

	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.http.AppletHttpResponseReader");

	/**
	 * The virtual data stream that receives the response body.
	 */
	private WatchedVirtualDataOutputStream messageOutputStream;
	
	/**
	 * Flag to indicate if headers should be written to virtual data stream. 
	 * Default to true.
	 */
	private boolean writeHeaders = true;

	private HttpResponseCode statusCode;

	public AppletHttpResponseReader (InputStream inputStream,
			Socket socket,
			int responseTimeoutMs,
			int readTimeoutMs,
			boolean isHeadResponse,
			WatchedVirtualDataOutputStream messageOutputStream,
			boolean writeHeaders,
			boolean sendChunked)
	{
		super(inputStream, socket, responseTimeoutMs, readTimeoutMs, isHeadResponse);
		this.messageOutputStream = messageOutputStream;
		this.writeHeaders = writeHeaders;
		// The inherited flag that readBody() uses to choose between dechunking and length-based
		// reading.
		this.isChunked = sendChunked;
	}

	/**
	 * Reads the HTTP response from the server on this connection and parses the
	 * response headers.
	 * 
	 * @return VirtualData containing the status line and headers (if written)
	 *   followed by the response body; only the status line and headers if
	 *   no body is expected.
	 * @throws TransportException if the response cannot be read completely.
	 * @throws IOException if I/O error occurs
	 */
	@Override
	public VirtualData readResponse() throws TransportException, IOException
	{
		waitingForResponse();
		final String statusLine = skipIntermediateResponses();
		if (logger.isDebugEnabled())
		{
			logger.debug("HTTP response received after " + elapsed + ": \"" + statusLine + "\"");
		}
		// The code comes from the status line that remains after intermediate responses are
		// skipped.
		statusCode = HttpResponseParser.parseResponseCode(statusLine);
		final VirtualData statusLineAndHeaders = new VirtualData();

		if (writeHeaders)
		{
			addLine(statusLineAndHeaders, statusLine);

			// For HEAD responses or codes that allow no body, headers are read and returned at
			// once. Neither the file-not-found check nor the body read happens.
			if (isMessageBodyAllowed(statusCode.getIntegerValue()) && !isHeadResponse)
			{

				parseHeaders(statusLineAndHeaders);
			}
			else
			{
				// no body return now
				readHeaders(statusLineAndHeaders);
				return statusLineAndHeaders;
			}
		}
		else
		{
			// Headers are still parsed so the length and chunking state are set, but nothing is
			// recorded. The first part of the result stays empty.
			parseHeaders(null);
			if (!isMessageBodyAllowed(statusCode.getIntegerValue()) || isHeadResponse)
			{
				// no body return now
				return statusLineAndHeaders;
			}
		}

		// This throws before any body bytes are read.
		if (isFileNotFoundOnServerError())
		{
			throw new FileNotFoundException("File missing on the server");
		}
		
		readBody (messageOutputStream);
		
		if (writeHeaders)
		{
			// Written after the body so that for chunked input it carries the dechunked byte count
			// set in readBody(). The empty line then closes the header block.
			if (contentLength >= 0)
			{
				addLine(statusLineAndHeaders, "Content-Length: " + contentLength);
			}
			addLine(statusLineAndHeaders, "");
		}
		
		return new VirtualDataMultipart(new VirtualData[]{statusLineAndHeaders, messageOutputStream.getVirtualData()});
	}

	public Long getTotalSize()
	{
		// totalContentLength wins when positive. Otherwise contentLength is returned, which is
		// negative when no length was known.
		return (totalContentLength > 0) ? totalContentLength : contentLength;
	}

	
	/**
	 * Reads the message body into the provided stream.
	 * 
	 * @param destination   destination stream to write body to
	 * @throws IOException if I/O error occurs.
	 * @throws TransportException if fewer bytes than the content length were read
	 *   and the transfer was neither aborted nor paused.
	 */
	private void readBody (WatchedVirtualDataOutputStream destination) throws
			TransportException, IOException
	{

		if (isChunked)
		{
			destination.readFrom (new DechunkingInputStream (inputStream));
			// After dechunking, contentLength becomes the actual byte count.
			contentLength = destination.getVirtualData().length();
		}
		else
		{
			if (contentLength >= 0)
			{
				destination.readFrom (inputStream, contentLength);
				// Aborted or paused transfers are allowed to end short, so the length check
				// applies only to completed reads.
				if (!destination.getAborted() && !destination.isPaused())
				{
					if (destination.getVirtualData().length() != contentLength)
					{
						String error = "Error reading HTTP response: expected " +
								contentLength + " bytes in message-body, read " +
								destination.getVirtualData().length();
						logger.error(error);
						throw new TransportException(error);
					}
				}
			}
			else
			{
				// With no length and no chunking, the body is read until the stream ends.
				destination.readFrom (inputStream);
			}
		}
	}

	public HttpResponseCode getStausCode()
	{
		return statusCode;
	}
}
