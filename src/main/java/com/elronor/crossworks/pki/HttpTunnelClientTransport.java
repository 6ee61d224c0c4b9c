package com.elronor.crossworks.pki;

import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.pkix.PKIMessage;
import com.elronor.util.codec.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 *  Client implementation of HTTP "tunneling" transport for
 *  CA management messages between client and cert authority. 
 *  See the documentation for HttpTunnelServerTransport
 *  for more information about the structure of the message
 *  and the response from the server.
 *
 *  @see HttpTunnelServerTransport
 */
class HttpTunnelClientTransport extends DirectTCPTransport
{
    // HTTP status codes: actually, only those greater than
    // HTTP_REDIRECT indicate unsuccessful responses.
    static final int HTTP_OK = 200;
    /**
     * A response is rejected when its code is greater than this value or could not be parsed.
     */
    static final int HTTP_REDIRECT = 300;

    // The whole URL: http://server:port/servlet/servletName
    URL                 url;
    // The CA manager IP address. Not used by the transport
    // but sent as one of the parameters to the servlet
    // (assuming we are talking to an Entrust CA)
    String              pkiIpAddr;
    // Keeps the cookie sent back by the servlet.
    String              cookie;
    // Flag that determines whether or not
    // a new tunneling connection is to be
    // established i.e. "?request=BEGIN"
    // otherwise, keep using the same
    // session i.e. "?request=CONTINUE"
    boolean             isNewSession;
    // This should be true if the CA message that needs
    // to be tunnelled is SEP; false if CMP or PKCS#7
    boolean             isSep;
    // The transport we are tunnelling through HTTP
    // e.g. DirectTCPTransport:
    CATransport   tunnelledTransport;

    /** Logger. */
    private static PkiLogger logger = PkiLogger.getLogger (HttpTunnelClientTransport.class);

    /**
     * Class to structure the HTTP response.
     * Format of report is:
     * HTTP/1.x statusCode why
     */
    static class HttpResponse
    {
        String response;           // the whole response
        int status;                // parsed: status code
        String msg;                 // parsed: reason string

        HttpResponse(String response)
        {
        	this.response = response;
        	parseResponse(response);
        }
        
        public void parseResponse(String response)
        {
            // The status stays -1 when the line is null, has no space, or has no digits where the
            // code is expected, because every parse exception is swallowed.
            status = -1;
            
            try {
                int index;
                // This skips the whole run of spaces after the first one. For example, "HTTP/1.0
                // 200 OK" stops at index 9, giving status 200 and msg "OK".
                for (index = response.indexOf(' '); response.charAt(index) == ' '; index++)
                {
                }

                status = Integer.parseInt (response.substring(index, index+3));
                // If the line ends right after the three digits, as in "HTTP/1.0 200", this
                // substring throws. Status is already 200 at that point, but msg stays null.
                msg = response.substring(index + 4).trim();
            } catch (Exception e) {
            } // try
        }

        public String getMessage()
        {
            return msg;
        }

        public int getCode()
        {
            return status;
        }
            
        @Override
        public String toString()
        {
        	return response;
        }
    }

    /** 
     * Creates a new http tunnel transport with the URL specified as a base URL
     * for the servlet responsible for connecting to the ePKI agent instance for
     * the communication of PKI messages. Note that the transport may be used for 
     * more than one interaction with the CA and therefore each interaction must be
     * bracketed by {@link #open} and <code>close()</code>.
     *
     * @param servletUrl the full URL minus the query: should be of the form
     *                   <tt>http://servername:servletPort/servlet/servletName</tt>
     * @param servletPort value of port of the servlet on the server. Needed
     *                    in case it's not specified as part of the full servlet URL.
     * @param pkiIpAddr  the IP address of the PKI Manager for an E-PKI shared
     *                   authority. This address is not used other than to as one of the
     *                   the CGI parameters of the HTTP POST and GET (assuming the server is
     *                   an Entrust ePKI). It can be the empty string
     *                   if we're chatting to a server other than ePKI.
     * @param tunnelledTransport -- the CATransport object that we are tunnelling
     */
	public HttpTunnelClientTransport (String servletUrl, int servletPort, String pkiIpAddr, CATransport tunnelledTransport)
	{
		// set the host and port; they will be reset in open() after we parse
		// the servletUrl
	    super (servletUrl, servletPort);

	    // Only null is rejected here; an empty string is allowed for servers other than ePKI.
	    // These checks run after the superclass constructor has already received servletUrl.
	    if (pkiIpAddr == null) {
	        throw new IllegalArgumentException("PKI manager IP address must be specified for HTTP tunneling client");
	    }
        if (servletUrl == null) {
            throw new IllegalArgumentException ("A URL for the servlet must be specified for HTTP tunneling client");
        }

	    // Initialize all other data members except the ones
	    // already initialized in the superclass's constructor.
	    this.pkiIpAddr       = pkiIpAddr;
	    this.tunnelledTransport = tunnelledTransport;
	    isNewSession         = false;
	    // The protocol query parameter follows the tunnelled transport's type: PKIX4 for
	    // DirectTCPTransportForSEP, PKIXCMP for any other type.
	    if (tunnelledTransport instanceof DirectTCPTransportForSEP)
	        isSep                = true;
	    else
	        isSep                = false;
	}

    /**
     * The HttpTunnelTransport does not keep a connection open but starts the
     * tunneling session with the servlet.
     * @throws IOException if an error occurs while connecting
     */
	@Override
	public void open() throws IOException 
  	{
		    // Must create a socket (by setting the url) before using output stream
        	setUrl (url != null ? url.toString() : _host, _port);
		    // On the first call, _host still holds the full servlet URL from the constructor;
		    // setUrl replaces it with the bare host name and resolves the port. The socket opened
		    // here is closed at once, and every later request opens its own connection.
		    super.open();
		    // Close socket that was just opened - it will be reopened for sending/receiving data.
		    closeSocket();
    	// The next set/send/receive messages will be
    	// tunnelled through a *new* session --
    	// reset the corresponding boolean.
		isNewSession = true;
  	}
	
    /**
     * <p>Immediately stops tunneling connection to the servlet by sending a
     * "ENDSESSION" request to it.</p>
     * <b>NOTE</b>: It is the client's responsibility to use <code>close()</code>
     * but <code>endSession()</code> MUST NOT be called by the client.
     */
	@Override
	public void close()
	{
		// Without a socket, neither the ENDSESSION request nor super.close() is run.
		if (_caSocket == null) return;
		endSession();
		super.close();
	}

    /**
	 * <p>Opens a temporary connection to the servlet and 
	 * sends an HTTP request with the "ENDSESSION" value
	 * for the request CGI parameter i.e. informs servlet
	 * of a tunneling session termination request.</p>
	 */
	public void endSession()
  {
      // Failures are only logged, so close() still reaches super.close(). The servlet's reply to
      // ENDSESSION is never read.
      String error = "Unable to end the tunnelling session";
          try {  
              // Build the "?request=ENDSESSION" query string.
              String endMsg = buildEndSessionRequest();
              // Open a new socket connection to the same servlet.
              createSocket();
              logger.debug("---- BEGIN REQUEST FOR END SESSION----");              
              // Send only this HTTP message to the servlet, with no content.
              // NOTE: Specifying no content-length and content.
              sendHttp(endMsg);
              logger.debug("---- END REQUEST FOR END SESSION ----");
          }
          catch (UnknownHostException e) {
            logger.error(error, e);
          } catch (IOException e) {
            logger.error(error, e);
          }
  }


    @Override
    public void sendPKIMessage(PKIMessage pkiMessage) throws IOException, CodingException
    {
        // The tunnelled transport writes its own wire format into memory; send() then
        // base64-encodes those bytes and posts them.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        tunnelledTransport.setOutputStream(baos);
        tunnelledTransport.sendPKIMessage(pkiMessage);
        send(baos.toByteArray());
    }

    /**
     * <p>Opens a temporary connection to the servlet and 
	 * sends an HTTP request with the specified data in the
	 * content field. The actual request CGI parameter includes the
	 * "BEGIN" or "CONTINUE" values as well as "READ"; the protocol
	 * IS set as well. For the first message to the CA (to create an HTTP
	 * tunneling session), "BEGIN" is used; otherwise, it used "CONTINUE").
     * This method waits for the response from the
	 * servlet. The expected code is 200 -- HTTP_OK.</p>
     * To obtain the response from the CA, one must
	 * call receive().
	 * @param dataToSend the data to send
     */
    @Override
    public void send (byte[] dataToSend) throws IOException
    {
        // Every POST uses a new socket, which the finally block closes even when the request
        // fails.
        try {
            // Prepare the data to be sent
            String msg = prepData(dataToSend);
            // Build the URL query appended to the server name.
            String post = buildSendRequest(msg);

            // Open a new socket connection to the same servlet.
            createSocket();

            logger.debug("---- BEGIN REQUEST ----");

            // Send the entire HTTP message to the servlet.
            sendHttp(post);

            logger.debug("---- END REQUEST ----");

            logger.debug("---- BEGIN REPLY TO REQUEST ----");

            // Now read the reply from the server; it starts with an HTTP status line.
            BufferedReader reader = new BufferedReader(new InputStreamReader (_inputStream));
            // The first line is the status line; if the stream ends first it is null and the
            // status is parsed as -1.
            String response = reader.readLine();
            HttpResponse httpResponse = new HttpResponse(response);

            // Read all the lines in the HTTP response to retrieve all the header fields.
            while (response != null && response.length() != 0) 
            {
                // Header lines are read until a blank line or end of stream; the body of the POST
                // reply is never read.
                response = reader.readLine();
                
                logger.debug("The response is \"" + response + '"');            
                
                // If a cookie is sent back by the servlet, make a note of it.
                // The expected format for the cookie is:
                // "Set-Cookie: JSESSIONID=<session-id>" 
                if (response != null) 
                {
                    // The prefix match is case-sensitive, and each later Set-Cookie line replaces
                    // the stored cookie.
                    if (response.startsWith("Set-Cookie")) {
                        // store this cookie for future http message to the servlet (post or get) 
                        extractCookie(response);
                    }
                }                

            }
                                

            logger.debug("---- END REPLY TO REQUEST ----");

            // The status is checked only after all headers are read, so a cookie from a rejected
            // reply is still kept.
            if (httpResponse.getCode() > HTTP_REDIRECT || httpResponse.getCode() < 0)
            {
            	throw new IOException("Unsuccessful Entrust/PKI response from HTTP tunnel servlet: " + httpResponse);
            }

        } finally {
            closeSocket();
        }
    }


    /**
     * Receive the desired response from the servlet by opening a connection to it and 
	 * sending an HTTP request with the "REPLY" value
	 * for the request CGI parameter i.e. informs servlet
	 * of a tunneling session of a data request. This method will then
     * read the response that is now possibly in the form of a PKI response.
     */
    @Override
    public PKIMessage receivePKIMessage() throws IOException, CodingException
    {
        // The decoded bytes become the tunnelled transport's input, and it parses them as a PKI
        // message.
        ByteArrayInputStream bais = new ByteArrayInputStream(receiveHttp());
        tunnelledTransport.setInputStream(bais);
    	return tunnelledTransport.receivePKIMessage();
    }

    /**
     * Receive the desired response from the servlet by opening a connection to it and 
	 * sending an HTTP request with the "REPLY" value
	 * for the request CGI parameter i.e. informs servlet
	 * of a tunneling session of a data request. This method will then
     * read the response that is now possibly in the form of a PKI response.
     */
    @Override
    public byte[] receive() throws IOException
    {
        return receiveHttp();
    }

    /**
     * <p>Receive the desired response from the servlet 
	 * by opening a temporary connection to it and 
	 * sending an HTTP request with the "REPLY" value
	 * for the request CGI parameter i.e. informs servlet
	 * of a tunneling session of a data request.</p>
	 * <p>The status line is parsed for the three digits following
	 * the first space, expected to be the integer HTTP response code
	 * (or in this case, more informative, a CA code)
	 * See HTTP 1.x standard.</p>
	 * <p>If this code is greater than HTTP_REDIRECT or cannot be parsed,
	 * then an IOException is generated.</p>
     */
    public byte[] receiveHttp() throws IOException
    {
    	String error = "Unable to receive a response message from the CA";
        try {
            // Build the "?request=REPLY" query string.
            String getResponse = buildResponseRequest();
            // Open a new socket connection to the same servlet.
            createSocket();
            logger.debug("---- BEGIN RESPONSE REQUEST ----");         
            // We should be sending only this http data to the servlet: 
            // We are not sending/setting the content!!!        
            sendHttp(getResponse);
            logger.debug("---- END RESPONSE REQUEST ----");
    
            logger.debug("---- BEGIN RESPONSE ----");
    
            // Now read the reply from the server.
            BufferedReader reader = new BufferedReader(new InputStreamReader(_inputStream));
            String response = reader.readLine();
            HttpResponse httpResponse = new HttpResponse(response);

            // Read all the lines in the HTTP response to completely clear the data from the buffer:
            // this is needed for the encoded content to be read.
            while (response != null && response.length() != 0) 
            {
                response = reader.readLine();
                logger.debug (response);
            }
    
            // Get the retrieved data (base-64 encoded) from the HTTP response.
            response = reader.readLine();
            logger.debug (response);
            logger.debug("---- END RESPONSE ----");
            
        	// The socket is closed in the finally block, so a rejected reply still releases the
        	// connection.
                
            if (httpResponse.getCode() > HTTP_REDIRECT || httpResponse.getCode() < 0)
            {
            	throw new IOException ("Unsuccessful Entrust/PKI response from HTTP tunnel servlet." + httpResponse);	                
            }
        
            // Only the single line after the blank line is decoded; a payload broken over several
            // lines is cut at its first line break.
            return Base64.decode(response);           
            
        } catch (UnknownHostException e) {
        	logger.debug (error, e);
        	IOException ioe = new IOException(error);
        	ioe.initCause (e);
        	throw ioe;
        } finally {
            closeSocket();
        }
    }

	@Override
	public String getAddress() 
	{
		return pkiIpAddr;
	}
	
  // ###################### Helper methods ############################
    // ################### for the class's main logic ####################
    /**
	 * Returns the string representation of the HTTP
	 * message sent to end the tunneling session.
	 * There is NO payload; we use an HTTP GET request.
	 */
 	protected String buildEndSessionRequest() 
	{
        String query = "?request=ENDSESSION";
    
        StringBuffer strbuf = new StringBuffer();
        // GET requests carry no Host header, unlike the POST built in buildSendRequest.
        strbuf.append("GET " + url.getFile() + query + " HTTP/1.0\r\n");
        strbuf.append("Accept: text/plain, text/html, text/*\r\n");
        
        if (cookie != null) {
	        // The cookie already holds a complete "Cookie: ..." header line, as produced by
	        // extractCookie.
	        strbuf.append(cookie + "\r\n");
        }

        strbuf.append("\r\n");  // must end with an empty line
  
        return strbuf.toString();
	}

	/**
	 * Returns the string representation of the HTTP
	 * message to be sent as a POST to the servlet.
	 * The query string specified is also retrieved from
	 * the getHttpQuery method rather than constructed here.
	 * @param payload the message content.
	 */
	protected String buildSendRequest (String payload) 
	{
		String query = getHttpQuery();
	    
  	    StringBuffer strbuf = new StringBuffer();

  	    strbuf.append("POST " + url.getFile() + query + " HTTP/1.0\r\n");

        strbuf.append("Content-Type: text/plain\r\n");
        // The length counts characters; base64 text is ASCII and writeBytes writes one byte per
        // character, so this equals the number of body bytes sent.
        strbuf.append("Content-Length: " + payload.length() + "\r\n");
		strbuf.append("Host: " + url.getHost() + "\r\n");
		strbuf.append("Accept: text/plain, text/html, text/*\r\n");
		
		if (cookie != null) {
			strbuf.append(cookie + "\r\n");
		}
		
		// The blank line separates the headers from the body.
		strbuf.append("\r\n");  // must end with an empty line

		strbuf.append(payload);

		return strbuf.toString();
	}

	/**
	 * Returns the string representation of the HTTP
	 * message to be sent as a GET (to obtain the servlet's response).
	 */
	protected String buildResponseRequest() 
	{
		// make query string
        String query = "?request=REPLY";
        
        StringBuffer strbuf = new StringBuffer();
	    
        strbuf.append("GET " + url.getFile() + query + " HTTP/1.0\r\n");
        strbuf.append("Accept: text/plain, text/html, text/*\r\n");

		if (cookie != null) {
			strbuf.append(cookie + "\r\n");
		}
		
		strbuf.append("\r\n");  // must end with an empty line

    	return strbuf.toString();
	}


	/**
	 * Extracts the cookie substring from the supplied string and
	 * stores it for future access to the servlet. Dropping the first
	 * four characters turns the "Set-Cookie" header into a "Cookie" header.
	 * The expected format for the string parameter is:
	 * "Set-Cookie: JSESSIONID=<session-id>;path=/<path>" 
	 */
	protected void extractCookie(String rawCookie) 
	{
		int i = rawCookie.indexOf(";");
		
		if (i == -1) {
			i = rawCookie.length();
		}
			
    // Dropping "Set-" turns "Set-Cookie: JSESSIONID=abc;path=/x" into "Cookie: JSESSIONID=abc".
    // Without a semicolon, the rest of the line is kept.
    cookie = rawCookie.substring(4, i);

    logger.debug("Session cookie received");
	}

	/**
	 * Returns a base64-encoded string of the data read from 
	 * the specified dataToSend parameter. 
	 */
	protected String prepData(byte[] dataToSend) 
	{
		// No line breaks are inserted, so the payload is one line and its length matches the
		// Content-Length header.
		return Base64.encodeWithoutLineSuffix (dataToSend);
	}

	/** 
	 * Returns a query string to be used in POST.
	 * The format is "?request=X&response=READ&protocol=P" where X is
	 * BEGIN or CONTINUE and P is PKIX4 (SEP) or PKIXCMP.
	 */
	protected String getHttpQuery() 
	{
		StringBuffer strbuf = new StringBuffer();
	    
	    // Only the first POST after open() says BEGIN, because this call clears the flag. Calling
	    // this method outside buildSendRequest would use up the BEGIN.
	    if (isNewSession) {
	        strbuf.append("?request=BEGIN");
	        isNewSession = false;
	    } else {
	        strbuf.append("?request=CONTINUE");
	    }	        
			 
	    strbuf.append("&response=READ");
	    
	    if (isSep) {
	        strbuf.append("&protocol=PKIX4");
	    } else {
	        strbuf.append("&protocol=PKIXCMP");
	    }
		

		return strbuf.toString();
	}
	
	/**
	 * <p>Parses the specified HTTP response to extract the HTTP code and reason.</p>
	 * <p>The status line is parsed for the three digits following
	 * the first space, expected to be the integer HTTP response code
	 * (or in this case, more informative, a CA code)
	 * See HTTP 1.x standard.</p>
	 * @return the HTTP response code as an integer. 
	 */
	public int getResponseCode (String response, StringBuffer outResponseMsg)
	{
		// Parsing matches HttpResponse.parseResponse, and -1 is returned on any failure. A null
		// outResponseMsg is swallowed after the code has already been set.
		int responseCode = -1;

	    try {
            int index;
            for (index = response.indexOf(' '); response.charAt(index) == ' '; index++)
            {
            }

            responseCode = Integer.parseInt (response.substring(index, index+3));
            outResponseMsg.append(response.substring(index + 4).trim());
        } catch (Exception e) {
        } // try
            
	  	return responseCode;
	}
    	
    /////////////////////////////////////////
    // Low-level, communication handlers: ///
    ////////////////////////////////////////

    /**
     * <p>Sends the specified http message to the servlet over an open socket connection
     * and due to a user request: BEGIN, CONTINUE or ENDSESSION.</p>
     */
    protected void sendHttp(String msg) throws IOException
    {
    	
    	logger.debug("---- BEGIN HTTP ----");
    	
       // writeBytes keeps only the low byte of each char, so messages must be ASCII. The flush is
       // needed because the stream is buffered and is not closed here.
       DataOutputStream dos = new DataOutputStream (new BufferedOutputStream(_caSocket.getOutputStream()));
       dos.writeBytes (msg);
       dos.flush(); 
       
       logger.debug("The message is \"" + msg + '"');        
       
       logger.debug ("---- END HTTP ----");
    }
	
	protected void setUrl(String aUrl, int aPort) throws MalformedURLException
	{
	    url = new URL(aUrl);
	    // A port written in the URL takes priority, and -1 means the URL has none, so the
	    // constructor's port is used instead.
	    if (url.getPort() != -1) {
	        _port = url.getPort();
	    } else {
	        _port = aPort;
	    }
	    _host = url.getHost();
	}
	

}
