package com.elronor.tradingengine.transport.http;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import org.apache.log4j.Logger;

/**
 * Parses and contains information from an HTTP response.
 */
public class HttpResponseParser implements HttpConstants
{
   private static Logger logger =
      Logger.getLogger("com.elronor.tradingengine.transport.http.HttpResponseParser");
      
   /**
    * Contains the parsed response code (status code and reason phrase)
    */
   private HttpResponseCode responseCode;
   
   /**
    * Contains the response buffer parsed.
    */    
   private VirtualData responseData;
   
   /**
    * Contains the parsed headers.
    */
   private InternetHeaders responseHeaders;
   
   /**
    * Describes if the response contains a body.
    */
   private boolean hasBody = true;
   
   /** Error message for incorrect HTTP response code */
   private static final String HTTP_BAD_RSP_FORMAT_ERROR = "HTTP response line "+
                                                            "not in format:  " +
                                                    "HTTP/x.y <status_code> <reason_phrase>";
   
   /**
    * Creates a parser for the specified buffer.
    * 
    * @param responseData The response buffer.
    * @throws TransportException Occurs when parsing the response.
    * @throws IOException Occurs when parsing the response.
    */   
   public HttpResponseParser(VirtualData responseData)
      throws TransportException, IOException
   {
      // disallow null buffer
      if (responseData == null)
      {
         throw new IllegalArgumentException("Null response cannot be parsed.");
      }

      this.responseData = responseData;
      // Parsing runs in the constructor, so a parser object exists only for a response whose
      // status line and headers have parsed.
      parse();
   }
   
   /**
    * Performs the parse operation.
    * @throws TransportException Occurs when parsing the response.
    * @throws IOException Occurs when parsing the response.
    */
   protected void parse() throws TransportException, IOException
   {
      // Status line first. parseStatusLine sets the read position back to 0 in its finally block,
      // so the header parse below starts from the start of the buffer.
      this.responseCode = 
         parseResponseCode(parseStatusLine(this.responseData));
      
      parseHeaders();         
   }
   
   /**
    * Parse the headers in the response.
    * 
    * @throws TransportException Occurs if the headers could not be parsed.
    */
   private void parseHeaders() throws TransportException
   {
      try
      {
         // InternetHeaders reads up to and including the blank line that ends the header block.
         // The single read below then shows whether any body bytes follow.
         this.responseHeaders = new InternetHeaders(
            new VirtualDataInputStream(this.responseData));
         
         // if this returns -1, then the response definitely
         // does not have a message body
         if (this.responseData.read() == -1)
         {
            // Only end of data right after the headers proves there is no body. Any remaining byte
            // leaves hasBody at its default of true.
            this.hasBody = false;
         }

         // set read position back to zero
         this.responseData.setReadPosMarker(0);         
      }
      catch (MessagingException e)
      {
         throw new TransportException("Error parsing headers.", e);
      }
   }

   /**
    * Gets the response code.
    * 
    * @return the response code.
    */
   public HttpResponseCode getResponseCode()
   {
      return this.responseCode;
   }

   /**
    * Gets the parsed data.
    * 
    * @return the parsed data.
    */
   public VirtualData getData()
   {
      return this.responseData;
   }

   /**
    * Gets the parsed headers.
    * 
    * @return the parsed headers.
    */
   public InternetHeaders getHeaders()
   {
      return this.responseHeaders;
   }

   /**
    * Gets the content length.
    * 
    * @return the content length.
    */
   public long getContentLength()
   {
      String header = this.responseHeaders.getHeader(CONTENT_LENGTH_HEADER, null);
      // Returns -1 when the header is absent. With a null delimiter only the first Content-Length
      // value is used, and a non-numeric value throws NumberFormatException.
      return (header == null ? -1 : Long.parseLong(header));
   }

   /**
    * Checks whether the response has a body.
    * 
    * @return the flag to indicate whether the response has a body.
    */
   public boolean hasBody()
   {
      return this.hasBody;
   }

   /**
   * Reads the first line of response returned from HTTP server and returns the HTTP status line
   * @return <code>String</code> containing the HTTP status line sent by the server.
   * @throws TransportException if the status line of the response cannot be retrieved.
   */
  protected String parseStatusLine(VirtualData data) throws TransportException
  {
    try
    {
      // Always read from the start, wherever earlier reads left the marker.
      data.setReadPosMarker(0);
      byte[] temp = data.readByteLine();
      
      // If no data was retrieved throw an exception
      // because there may have been a problem contacting
      // the server.
  	  if(temp == null || temp.length == 0)
  	  {
  		  String error = "No HTTP Status Line present in response data buffer";
   		  logger.error(error);
  		  throw new TransportException(error);
  	  }
      // Decoded with StringUtil's encoding and then trimmed, so any trailing CR from the line
      // ending is dropped.
      return new String(temp, StringUtil.getEncodingName()).trim();
    }
    catch (TransportException e)
    {
      // Rethrown before the general catch so the missing-line error is not wrapped a second time.
      throw e;
    }
    catch (Exception e)
    {
      logger.error("Unexpected exception reading HTTP response status."
         , e);
      throw new TransportException("Unexpected exception reading HTTP response status.", 
         e);
    }
    finally
    {
      //reset to beginning of data
      data.setReadPosMarker(0);
    }
  }

   /**
    * Parses the response line to the response code object.
    * 
    * @param line The response line of the HTTP response.
    * @return The response code parsed from the line.
    * @throws TransportException occurs when parsing the response code or
    * response line.
    */
   public static HttpResponseCode parseResponseCode(String line)
      throws TransportException
   {
      // Splits on space, CR or LF. With limit 3 the reason phrase keeps its inner spaces:
      // "HTTP/1.1 404 Not Found" gives "HTTP/1.1", "404" and "Not Found".
      final String delimiters = "[ \r\n]";

      if (logger.isDebugEnabled())   logger.debug("Parsing HTTP response line: " + line);
      
      try
      {
         // split into 3 tokens: status-line = HTTP-version SP Status-Code SP Reason-Phrase
         final String[] tokens = line.split(delimiters, 3);                  
         // A line with no delimiter gives one token and fails here. A missing reason phrase is
         // allowed.
         if (tokens.length < 2)
         {
            throw new TransportException(HTTP_BAD_RSP_FORMAT_ERROR);
         }
         
         // HTTP version
         final String version = tokens[0];
         // The version is only logged; it is not checked.
         if (logger.isDebugEnabled())   logger.debug("Parsed HTTP version token: " + version);
         
         // verify response code is present and ensure it is in the HTTP valid range.             
         final String responseCodeStr = tokens[1];
         // Two spaces before the code, as in "HTTP/1.1  200 OK", leave this token empty, and
         // parseInt throws.
         final int statusCode = Integer.parseInt(responseCodeStr);
         if ((statusCode < 100) || (statusCode > 999))
         {
            throw new TransportException("Invalid HTTP response code: " + statusCode +
                                         " found in HTTP response line: \"" + line + "\"");
         }
         
         // now create the response code object, tokens[2] may not be present
         final String statusDesc = (tokens.length == 3 ? tokens[2].trim() : "");
         return new HttpResponseCode(statusCode, statusDesc);
      }
      catch (TransportException e)
      {
         // rethrow as is, so it is not wrapped in a new TransportException below
         throw e;
      }
      catch (Throwable t)
      {
         // Catching Throwable means a null line, whose split throws NullPointerException, also
         // comes out as a TransportException.
         String msg = HTTP_BAD_RSP_FORMAT_ERROR;
         if (t instanceof NumberFormatException)
         {
            msg += "; response code not an integer, or was not in expected location";
         }

         msg += "; bad response line: \"" + line + "\"";
         logger.error(msg, t);
         throw new TransportException(msg, t);
      }
   }

   /**
    * Parses the status code into an integer.
    * 
    * @param line The response line of the HTTP response.
    * @return The response code parsed from the line.
    * @throws TransportException occurs when parsing the response code or
    * response line.
    */
   public static int parseStatusCode(String line)
      throws TransportException
   {
      // Builds a full HttpResponseCode only to return its number, so it has the same checks and
      // exceptions as parseResponseCode.
      return parseResponseCode(line).getIntegerValue();
   }
}
