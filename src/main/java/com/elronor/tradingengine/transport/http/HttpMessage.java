package com.elronor.tradingengine.transport.http;

import com.dalrolia.transport.restarts.RestartId;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportMessageVisitor;
import com.elronor.util.VirtualData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The definition of a message communicated via the HTTP protocol.
 */
public class HttpMessage extends TransportMessage
{
   /**
    * The request/response bytes. Initially will contain the request
    * and possibly the response as well if the response is small enough  
    */
   private VirtualData data;
   
   /**
   * The restartid for a message.
   */
   private RestartId restartId;
   
   /**
   * the restartIdString for a message
   */
   private String restartIdString;
      
   /**
    * Indicates the response code if this is a response message.
    */
   private HttpResponseCode responseCode;
   
   /**
    * The id of the HttpConnection that processed this message
    */
   private String connectionId;
 
   /**
    * To indicate if the message had a request or response body
    */
   private boolean hasBody = true;
   
   /**
    * Staged HTTP servlet ID if this is to be used for custom HTTP type.
    */
   private String stagedHttpServletId;

   /**
    * Staged HTTP client ID if this is to be used for custom HTTP type.
    */
   private String stagedHttpClientId;
   
   /**
    * Gateway request file name if this is a GET request
    */
   private String consumedFilename;
   
   /**
    * The position within the file (in case of a resumed request)
    */
   private long restartPos = 0;

   /**
    * The URL search portion.
    */
   private String urlSearchPart;
   
   /** 
    * Additional headers that should be sent with this message.
    */
   private List<String> customHeaderLines = new ArrayList<String>();
   
   /**
    * Indicates whether to qualify the restart ID header when in the HTTP response and make it
    * unqualified in the HTTP request, or to qualify it in the request and unqualify it in
    * the response.
    */
   private boolean quoteRestartId = true;

   /**
    * Sets the virtual data on the connection.
    * @param data The contents of the message.
    */
   public void setData(VirtualData data)
   {
      // Keeps the same object that is passed in; per the field comment it may hold the response
      // bytes as well as the request.
      this.data = data;
   }
   
   /**
    * Returns the VirtualData.
    */
   public VirtualData getData()
   {
      return this.data;
   }
   
   /**
   * Get the restart id for this message.
   * 
   * @return the message restart id.
   */
  public RestartId getRestartId()
  {
     return this.restartId;
  }
  
  
  /**
   * Sets the restart id.
   * @param restartId the restart id.
   */
  public void setRestartId(RestartId restartId)
  {
     this.restartId = restartId;
  }
  
  /**
   * Add a custom header line to the HTTP message.
   * <p>
   * <b>Note:</b> The name and value portion of the header should NOT have separators, i.e. 
   * ':' and '\t').
   * @param headerLine The custom header.
   */
  public void addCustomHeaderLine(String headerLine)
  {
     // Lines keep their insertion order and duplicates are kept. Nothing here checks the header
     // format.
     this.customHeaderLines.add(headerLine);
  }
  
  public void clearCustomHeaderLines()
  {
     this.customHeaderLines.clear();
  }
  
  public List<String> getCustomHeaderLines()
  {
     // A read-only view of the live list. Later add or clear calls show through it, but callers
     // cannot change it.
     return Collections.unmodifiableList(this.customHeaderLines);
  }
  
  /**
   * Defaults to true; see the field comment for which side of the exchange gets the quoted form.
   */
  public boolean isQuoteRestartId()
  {
     return quoteRestartId;
  }

  public void setQuoteRestartId(boolean quoteRestartId)
  {
     this.quoteRestartId = quoteRestartId;
  }

  /**
   * If this message is a response, this gets the response code.  Otherwise <code>null</code>
   * is returned.
   * 
   * @return the response code if this is a response message, otherwise <code>null</code>.
   */
  public HttpResponseCode getResponseCode()
  {
     return this.responseCode;
  }
  
  /**
   * Set the response code of an HTTP response message.
   * 
   * @param responseCode the response code of an HTTP response message.
   */
  public void setResponseCode(HttpResponseCode responseCode)
  {
     this.responseCode = responseCode;
  }
  
  /**
   * Indicates if the message had a message body.
   * 
   * @return If the message has a message body.
   */
  public boolean hasBody()
  {
     // Defaults to true, so a message counts as having a body unless setHasBody(false) is called.
     return this.hasBody;
  }
  
  /**
   * Indicates whether the message has a message body or not.
   * 
   * @param hasBody If the message has a message body.
   */
  public void setHasBody(boolean hasBody)
  {
     this.hasBody = hasBody;
  }
  
  /**
   * @return The id of the HttpConnection that processed this message.
   */
  public String getConnectionId()
  {
     return this.connectionId;
  }

  /**
   * Sets the id of the HttpConnection that processed this message.
   * 
   * @param connectionId The id of the HttpConnection that processed this message.
   */
  public void setConnectionId(String connectionId)
  {
     this.connectionId = connectionId;
  }
  
  /**
   * @return Staged HTTP servlet ID if this is to be used for custom HTTP type.
   */
  public String getStagedHttpServletId()
  {
     return this.stagedHttpServletId;
  }

  /**
   * Sets the Staged HTTP servlet ID if this is to be used for custom HTTP type.
   */
  public void setStagedHttpServletId(String stagedHttpServletId)
  {
     this.stagedHttpServletId = stagedHttpServletId;
  }
  
  /**
   * @return Staged HTTP client ID if this is to be used for custom HTTP type.
   */
  public String getStagedHttpClientId()
  {
     return this.stagedHttpClientId;
  }

  /**
   * Sets the Staged HTTP client ID if this is to be used for custom HTTP type.
   */
  public void setStagedHttpClientId(String stagedHttpClientId)
  {
     this.stagedHttpClientId = stagedHttpClientId;
  }
  
  /**
   * This method has been added to implement the visitor pattern for the TransportMessage classes
   * so that visitors outside of this package have the ability to "visit" the HTTPMessage class. 
   * 
   * @see com.elronor.tradingengine.transport.TransportMessage#accept(com.elronor.tradingengine.transport.TransportMessageVisitor)
   */
   public void accept(TransportMessageVisitor visitor) {
      // Double dispatch: this class chooses the visitor's HTTP-specific method, whatever static
      // type the caller holds.
      visitor.visitHttpMessage(this);
   }
   
   /**
    * The file name of the consumer.
    * 
    * @return The file name of the consumer.
    */
   public String getConsumedFilename()
   {
     return consumedFilename;
   }
   
   public void setConsumedFilename( String filename )
   {
     this.consumedFilename = filename;
   }
   
   /**
    * For HTTP Resume, indicates the position (or row in CSV) within the file to start from.
    * 
    * (to be interpreted in the location of the consuming transport)
    * 
    * @return Restart position in csv or file.
    */
   public long getRestartPos()
   {
      return this.restartPos;
   }
   
   /**
    * Set the restart position in file
    */
   public void setRestartPos(long pos)
   {
      // Preconditions
      if( pos < 0 )
         throw new IllegalArgumentException( "Restart position for HTTP " +
               "message cannot be less than 0" );
      
      // Zero, the default, is accepted. Negatives are rejected before the field changes, so a
      // failed call keeps the old value.
      this.restartPos = pos;
   }
   
   /**
    * Gets the URL search portion.
    * 
    * @return The URL search portion.
    */
   public String getUrlSearchPart()
   {
     return urlSearchPart;
   }
   
   /**
    * Sets the URL search portion (e.g. "?size=5" in URL "/exchange/partner/data.txt?size=5")
    * 
    * @param search The URL search portion.
    */
   public void setUrlSearchPart( String search )
   {
     // Stored as given; the Javadoc example keeps the leading '?'.
     this.urlSearchPart = search;
   }
   
   public void setRestartIdString(String restartIdString)
   {
     // Kept apart from restartId; setting either one does not update the other.
     this.restartIdString = restartIdString;
   }
   
   public String getRestartIdString()
   {
     return restartIdString;
   }
}
