package com.elronor.tradingengine.transport.http;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.fortify.annotations.FortifyNotPrivate;

public class HttpResponseReader implements HttpConstants {

	private static final int CR = (int) '\r';
	private static final int LF = (int) '\n';

	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger
			.getLogger(HttpResponseReader.class);

	protected java.io.InputStream inputStream;

	@FortifyNotPrivate
	private java.net.Socket socket;
	@FortifyNotPrivate
	private int responseTimeoutMs;
	@FortifyNotPrivate
	private int readTimeoutMs;
	@FortifyNotPrivate
	protected boolean isHeadResponse;

	private boolean isWaitingForResponse;

	protected long contentLength = -1;

	protected boolean isChunked = false;

	private byte[] lineBuf = new byte[4096];

	protected long totalContentLength = 0;

	protected com.elronor.util.ElapsedTime elapsed;

	private java.util.regex.Pattern colonChunkedPattern = java.util.regex.Pattern
			.compile(":\\s*[cC][hH][uU][nN][kK][eE][dD]");

	private java.util.regex.Pattern commaChunkedPattern = java.util.regex.Pattern
			.compile(",\\s*[cC][hH][uU][nN][kK][eE][dD]");

	private boolean isFileNotFoundOnServerError = false;

	/**
	 * Constructs an HttpResponseReader
	 * 
	 * @param inputStream
	 *            the InputStream from which the HTTP response is read.
	 * @param socket
	 *            the Socket object on which the timeouts are set.
	 * @param responseTimeoutMs
	 *            the amount of time to wait for the initial response from the
	 *            server
	 * @param readTimeoutMs
	 *            the read timeout
	 * @param isHeadResponse
	 *            if true, indicates that this is the response to an HTTP HEAD
	 *            request
	 */
	public HttpResponseReader(java.io.InputStream inputStream,
			java.net.Socket socket, int responseTimeoutMs, int readTimeoutMs,
			boolean isHeadResponse) {
		if (inputStream == null)
			throw new IllegalArgumentException(
					"Cannot construct HttpResponseReader with null InputStream");
		if (socket == null)
			throw new IllegalArgumentException(
					"Cannot construct HttpResponseReader with null Socket");
		this.inputStream = inputStream;
		this.socket = socket;
		if (responseTimeoutMs < 0) { // timeout values: 0 == no timeout; <0 ==
			// invalid (report and use system default)
			if (logger.isDebugEnabled())
				logger.debug("Negative response timeout given; using default");
			// Negative values fall back to 5 minutes; 0 is kept and means no socket timeout.
			this.responseTimeoutMs = 300000;
		} else
			this.responseTimeoutMs = responseTimeoutMs;
		if (readTimeoutMs < 0) { // timeout values: 0 == no timeout; <0 ==
			// invalid (report and use system default)
			if (logger.isDebugEnabled())
				logger.debug("Negative read timeout given; using default");
			// Falls back to 30 seconds.
			this.readTimeoutMs = 30000;
		} else
			this.readTimeoutMs = readTimeoutMs;
		this.isHeadResponse = isHeadResponse;
		elapsed = new com.elronor.util.ElapsedTime();
		if (logger.isDebugEnabled())
			logger.debug(toString());
	}

	/**
	 * Reads an HTTP response from the InputStream.
	 * 
	 * @return A VirtualData object containing the contents of the HTTP
	 *         response.
	 * @exception TransportException
	 *                if the HTTP response could not be read or was invalid.
	 */
	public com.elronor.util.VirtualData readResponse()
			throws TransportException, java.io.IOException {
		waitingForResponse();
		String statusLine = skipIntermediateResponses();
		if (logger.isDebugEnabled()) {
			String safeStatusLine = statusLine;
			logger.debug("HTTP response received after " + elapsed + ": \""
					+ safeStatusLine + "\"");
		}
		int statusCode = parseStatusCode(statusLine);

		com.elronor.util.VirtualData statusLineAndHeaders = new com.elronor.util.VirtualData();
		addLine(statusLineAndHeaders, statusLine);
		if (isMessageBodyAllowed(statusCode) && !isHeadResponse) {
			parseHeaders(statusLineAndHeaders);
			com.elronor.util.VirtualData messageBody = new com.elronor.util.VirtualData();
			// In the body path the saved headers lack Content-Length, and for chunked responses
			// also "chunked", so the length found here is written back after the body is read. For
			// a chunked body this is the dechunked byte count.
			readBody(messageBody);
			// Might have overwritten Content-Length header with new value (for
			// chunked transfer-encoding)
			// If so, add Content-Length header on-the-fly
			if (contentLength >= 0)
				addLine(statusLineAndHeaders, "Content-Length: " + contentLength);
			addLine(statusLineAndHeaders, ""); // need terminating CRLF
			return new com.elronor.util.VirtualDataMultipart(
					new com.elronor.util.VirtualData[] {
							statusLineAndHeaders, messageBody });
		} else {
			// With no body expected, headers are copied verbatim, including the blank terminator,
			// and nothing after them is read.
			readHeaders(statusLineAndHeaders);
			return statusLineAndHeaders;
		}
	}

	/**
	 * Skips 1xx intermediate responses, returning the first non-1xx response.
	 * 
	 * @return the status line of the "final" response (all 2xx, 3xx, 4xx, and
	 *         5xx responses are final)
	 * @throws TransportException
	 *             if response is invalid
	 * @throws java.io.IOException
	 *             if I/O error occurs
	 */
	protected String skipIntermediateResponses() throws TransportException,
			java.io.IOException {
		String statusLine;
		int i = 1;
		while (true) {
			statusLine = readLine();
			int statusCode = parseStatusCode(statusLine);
			if (isFinalResponse(statusCode))
				break;
			logIntermediateResponse(i, statusCode);

			// read past headers
			readHeaders(null);
			// Each further response after a 1xx is a fresh wait, so the response timeout is
			// restored here rather than keeping the interbyte timeout.
			waitingForResponse();

			// Stops the counter before it would overflow past Integer.MAX_VALUE.
			if (i == Integer.MAX_VALUE) {
				throw new java.io.IOException(
						"Final HTTP response not received from " + socket
								+ " after waiting " + elapsed
								+ ", and maximum allowed number of "
								+ "intermediate responses has been reached: "
								+ Integer.MAX_VALUE);
			}
			i++;
		}
		return statusLine;
	}

	/**
	 * Determines if status code is final (2xx, 3xx, 4xx, or 5xx) or
	 * intermediate (1xx)
	 * 
	 * @param statusCode
	 *            the HTTP response status code
	 * @return whether this is a final response
	 */
	private boolean isFinalResponse(int statusCode) {
		// Codes below 100 also count as final, so they end the loop instead of being skipped.
		return statusCode < 100 || statusCode > 199;
	}

	private void logIntermediateResponse(int i, int statusCode) {
		// Without debug logging, only the first intermediate response is
		// reported, and only once the wait has become noticeable.
		if (i == 1 && !logger.isDebugEnabled()) {
			if (elapsed.getElapsedMillis() < 10000) // give "final" response a
				// chance to come back
				// quickly
				return;
			if (logger.isInfoEnabled())
				logger.info("Skipping intermediate HTTP " + statusCode
						+ " response; Elapsed time waiting on final response="
						+ elapsed + " (Further 1xx responses will also be"
						+ " skipped)");
		} else {
			if (logger.isDebugEnabled())
				logger.debug("Skipping intermediate HTTP 1xx (" + statusCode
						+ ") response #" + i
						+ "; Elapsed time waiting on final response="
						+ elapsed);
			// A server may keep sending 1xx responses without ever sending
			// the final one; warn once a day of waiting has passed.
			if (elapsed.getElapsedMillis() > 86400000L)
				logger.warn("Exceeded one day waiting for final response"
						+ " from " + socket + "; partner's server may be hung"
						+ " even though it is sending intermediate 1xx"
						+ " responses");
		}
	}

	/**
	 * Read HTTP headers from InputStream.
	 * 
	 * @param destination
	 *            VirtualData object to receive header contents. Null if headers
	 *            should be discarded.
	 * @exception TransportException
	 *                if HTTP headers could not be read or were invalid.
	 * @throws java.io.IOException
	 */
	protected void readHeaders(com.elronor.util.VirtualData destination)
			throws TransportException, java.io.IOException {
		if (logger.isDebugEnabled())
			logger.debug("Reading and "
					+ (destination != null ? "saving" : "discarding")
					+ " HTTP response headers");
		String header;
		do {
			header = readLine();
			addLine(destination, header);
		} while (header.length() > 0);
	}

	/**
	 * Parse HTTP headers from InputStream.
	 * 
	 * @param destination
	 *            VirtualData object to receive header contents. Null if headers
	 *            should be discarded, but they will still be parsed for
	 *            Content-Length, etc...
	 * @exception TransportException
	 *                if HTTP headers could not be read or were invalid.
	 * @throws java.io.IOException
	 */
	protected void parseHeaders(com.elronor.util.VirtualData destination)
			throws TransportException, java.io.IOException {
		if (logger.isDebugEnabled())
			logger.debug("Parsing and "
					+ (destination != null ? "saving" : "discarding")
					+ " HTTP response headers");
		String header;
		// Content-Length, Total-Content-Length and the download error header are consumed and not
		// copied to destination. The blank terminator line is not copied either, so readResponse
		// adds it.
		do {
			header = readLine();
			if (isTransferEncodingChunked(header)) {
				isChunked = true;
				// just remove "chunked" from the transfer encoding header
				String modifiedHeader = removeTransferEncodingChunked(header);
				if (modifiedHeader != null) // there were other encodings in
					// header in addition to "chunked"
					addLine(destination, modifiedHeader);
			} else {
				if (isContentLength(header)) {
					contentLength = parseContentLength(header);
				} else if (isTotalContentLength(header)) {
					totalContentLength = parseTotalContentLength(header);
				} else if (isDocumentServerDownloadError(header)) {
					// Only the body path parses headers, so in this class this flag is never set
					// for HEAD responses or responses without a body.
					isFileNotFoundOnServerError = true;
				} else if (header.length() > 0) {
					addLine(destination, header);
				}
			}
		} while (header.length() > 0);
	}

	/**
	 * Determine if message-body is allowed based on status code. Returns true
	 * if arg is >= 200, != 204, and != 304.
	 * 
	 * @param statusCode
	 *            HTTP response status code
	 * @return Whether or not a message-body is allowed based on status code.
	 */
	protected boolean isMessageBodyAllowed(int statusCode) {
		// A HEAD response or a 204 or 304 never has a body, even if it carries Content-Length.
		return statusCode >= 200 && statusCode != 204 && statusCode != 304;
	}

	/**
	 * Add the string s to the destination argument followed by a CRLF. This
	 * harmless null operation occurs if destination is null.
	 */
	protected void addLine(com.elronor.util.VirtualData destination,
			String s) throws java.io.IOException {
		if (destination == null)
			return; // null value here just means to discard the line
		destination.write(StringUtil.encode(s));
		// Lines are always stored with CR LF endings, whatever was stripped when reading.
		destination.write(13); // CR
		destination.write(10); // LF
	}

	/**
	 * Parse the HTTP response status code from the status line.
	 * 
	 * @return The status code from the HTTP response status line.
	 * @exception TransportException
	 *                if the status line could not be parsed.
	 */
	protected int parseStatusCode(String s) throws TransportException {
		return HttpResponseParser.parseStatusCode(s);
	}

	/**
	 * Determines if the Transfer-encoding header indicates "chunked"
	 * transfer-encoding
	 */
	private boolean isTransferEncodingChunked(String s) {
		if (!s.toLowerCase().startsWith(
				TRANSFER_ENCODING_HEADER_LOWER + ":"))
			return false;
		// The word "chunked" must follow the colon or a comma, allowing whitespace in between, in
		// any letter case.
		return colonChunkedPattern.matcher(s).find()
				|| commaChunkedPattern.matcher(s).find();
	}

	/** Removes "chunked" transfer-encoding from a Transfer-encoding header */
	private String removeTransferEncodingChunked(String s) {
		// Example: "Transfer-Encoding: chunked" becomes "Transfer-Encoding: " and null is
		// returned. In "Transfer-Encoding: gzip, chunked" the colon form does not match, which
		// leaves the length unchanged, so ", chunked" is removed, giving "Transfer-Encoding:
		// gzip".
		String result = colonChunkedPattern.matcher(s).replaceFirst(": ");
		if (result.length() == s.length())
			result = commaChunkedPattern.matcher(s).replaceFirst("");
		// Skips the 17-character name plus the colon; whatever is left decides whether any
		// encoding remains.
		String remaining = result.substring("Transfer-Encoding".length() + 1)
				.trim();
		if (remaining.length() == 0)
			return null;
		return result;
	}

	/** Determines if string contains a Content-Length header */
	private boolean isContentLength(String s) {
		return s.toLowerCase().startsWith(
				CONTENT_LENGTH_HEADER_LOWER + ":");
	}

	protected boolean isTotalContentLength(String s) {
		return s.toLowerCase().startsWith(
				TOTAL_CONTENT_LENGTH_HEADER_LOWER + ":");
	}

	protected boolean isDocumentServerDownloadError(String s) {
		return s.toLowerCase().startsWith(
				DOCUMENT_SERVER_DOWNLOAD_ERROR_HEADER_LOWER + ":");
	}

	/**
	 * Parse a Content-Length header line
	 * 
	 * @param s
	 *            The Content-Length header line
	 * @return the length value from the Content-Length header
	 */
	protected long parseContentLength(String s) throws TransportException {
		try {
			// Example: "Content-Length: 1234" becomes " 1234" after skipping 15 characters, and
			// trim gives 1234. Negative or non-numeric values throw TransportException.
			long value = Long.parseLong(s
					.substring("Content-Length".length() + 1).trim());
			if (value < 0) {
				String error = "Invalid value in HTTP response header: \""
						+ s + '"';
				logger.error(error);
				throw new TransportException(error);
			}
			return value;
		} catch (NumberFormatException e) {
			String error = "Error parsing value of HTTP response header: \""
					+ s + '"';
			logger.error(error);
			throw new TransportException(error, e);
		}
	}

	protected long parseTotalContentLength(String s) throws TransportException {
		try {
			long value = Long.parseLong(s
					.substring("Total-Content-Length".length() + 1)
					.trim());
			if (value < 0) {
				String error = "Invalid value in HTTP response header: \""
						+ s + '"';
				logger.error(error);
				throw new TransportException(error);
			}
			return value;
		} catch (NumberFormatException e) {
			String error = "Error parsing value of HTTP response header: \""
					+ s + '"';
			logger.error(error);
			throw new TransportException(error, e);
		}
	}

	private void readBody(com.elronor.util.VirtualData destination)
			throws TransportException, java.io.IOException {
		// Chunked framing takes precedence over any Content-Length header: contentLength is
		// overwritten with the dechunked size.
		if (isChunked) {
			destination.readFrom(new DechunkingInputStream(inputStream));
			contentLength = destination.length();
		} else if (contentLength >= 0) {
			destination.readFrom(inputStream, contentLength);
			// A response shorter than its declared Content-Length is an error rather than a
			// truncated body.
			if (destination.length() != contentLength) {
				String error = "Error reading HTTP response"
						+ ": expected " + contentLength
						+ " bytes in message-body, read "
						+ destination.length();
				logger.error(error);
				throw new TransportException(error);
			}
		} else {
			// With neither chunking nor a length, the body is everything up to end of stream.
			destination.readFrom(inputStream);
		}
	}

	/**
	 * Reads one line of data from the HTTP response, stripping the trailing
	 * CRLF. Throws an exception if the line does not end with a CRLF. Does not
	 * read past the final byte of the line.
	 * 
	 * @return One line of data.
	 * @exception TransportException
	 *                if the line is not terminated by CRLF or is too long.
	 */
	protected String readLine() throws TransportException, java.io.IOException {
		// Bytes are read one at a time and nothing past the LF is consumed, so the message body
		// that follows the headers stays in inputStream for readBody.
		int len = 0;
		while (true) {
			int c = read();
			// The switch to the read timeout happens after the first byte is read, so a timeout on
			// that first read is still reported as a response timeout.
			if (isWaitingForResponse)
				readingResponse();
			if (c == -1) {
				String error = "HTTP response ended prematurely"
						+ ": Possible causes:"
						+ " 1) Server returned an incomplete response,"
						+ " 2) Server or proxy closed the connection"
						+ " before the complete response was sent.";
				logger.error(error);
				throw new java.io.EOFException(error);
			}
			if (c == LF) {
				// A bare LF is rejected; only CR LF ends a line. An empty line is a lone CR LF,
				// which returns "".
				if (len != 0 && lineBuf[len - 1] == CR) {
					String line = getString(lineBuf, len - 1); // strip off CRLF
					if (logger.isDebugEnabled()) {
						if ("".equals(line)) {
							logger.debug("Read blank line from HTTP response");
						} else {
							logger.debug("Read line from HTTP response: \""
									+ line + '"');
						}
					}
					return line;
				}
				String error = "HTTP response line not terminated by CRLF."
						+ " Contents of line: \""
						+ getString(lineBuf, len) + "\"";
				logger.error(error);
				throw new TransportException(error);
			}
			// The CR is stored before the LF arrives, so a line can hold at most 4095 bytes of
			// content: 4095 bytes plus the CR fill the 4096-byte buffer.
			if (len >= lineBuf.length) {
				// We give an error if the line is too long. The limit imposed
				// is that
				// size of the string is no longer than length-1 (subtracting 1
				// makes space
				// for the CR).
				String error = "HTTP response line exceeded maximum allowed"
						+ " length of " + (lineBuf.length - 1) + " bytes."
						+ " Contents of partial line: \""
						+ getString(lineBuf, len) + "\"";
				logger.error(error);
				throw new TransportException(error);
			}
			lineBuf[len++] = (byte) c;
		}
	}

	private int read() throws java.io.IOException {
		try {
			return inputStream.read();
		} catch (java.net.SocketTimeoutException e) {
			String msg = isWaitingForResponse ? "HTTP response timeout exceeded: "
					+ new com.elronor.util.MillisFormat()
							.format(responseTimeoutMs)
					: "HTTP interbyte read timeout exceeded: "
							+ new com.elronor.util.MillisFormat()
									.format(readTimeoutMs);
			msg += "; partner's server may be experiencing problems: " + socket;
			if (logger.isDebugEnabled())
				logger.debug("SocketTimeoutException: " + msg);
			// A new exception carries the timeout in use and the peer socket; the original is kept
			// only as text.
			throw new java.net.SocketTimeoutException(msg + "; " + e);
		}
	}

	protected void waitingForResponse() throws java.net.SocketException {
		if (logger.isDebugEnabled()) {
			String msg = "Waiting for HTTP response using timeout: "
					+ new com.elronor.util.MillisFormat()
							.format(responseTimeoutMs);
			if (responseTimeoutMs == 0)
				msg += " (wait forever)";
			logger.debug(msg);
		}
		// The response timeout covers only the wait for the first byte; readLine switches to the
		// interbyte read timeout once a byte has arrived.
		socket.setSoTimeout(responseTimeoutMs);
		isWaitingForResponse = true;
	}

	private void readingResponse() throws java.net.SocketException {
		if (logger.isDebugEnabled()) {
			String msg = "First byte of HTTP response received"
					+ "; Switching to interbyte read timeout: "
					+ new com.elronor.util.MillisFormat()
							.format(readTimeoutMs);
			if (readTimeoutMs == 0)
				msg += " (wait forever)";
			logger.debug(msg);
		}
		socket.setSoTimeout(readTimeoutMs);
		isWaitingForResponse = false;
	}

	private String getString(byte[] buf, int len)
			throws java.io.UnsupportedEncodingException {
		return new String(buf, 0, len, StringUtil.getEncodingName());
	}

	@Override
	public String toString() {
		return "HttpResponseReader: socket=" + socket + ", responseTimeout="
				+ new com.elronor.util.MillisFormat()
						.format(responseTimeoutMs) + ", readTimeout="
				+ new com.elronor.util.MillisFormat()
						.format(readTimeoutMs) + ", isHeadResponse="
				+ isHeadResponse;
	}

	public boolean isFileNotFoundOnServerError() {
		return isFileNotFoundOnServerError;
	}
}
