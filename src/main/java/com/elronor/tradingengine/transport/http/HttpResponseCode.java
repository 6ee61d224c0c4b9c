package com.elronor.tradingengine.transport.http;

import com.elronor.tradingengine.transport.connectioncache.ResponseCode;
import com.elronor.util.file.FileRegistry;

/**
 * Subclass of ResponseCode with common HTTP response codes included as static members. 
 *
 */
public class HttpResponseCode extends ResponseCode
{
   /**
    * Success responses.  These should be used as a singleton response so configurations can
    * check for it with '=='.
    */
   
   /** response received */
   public static final HttpResponseCode OK = new HttpResponseCode(200, "OK"); 
   
   /** continue response received */
   public static final HttpResponseCode CONTINUE = new HttpResponseCode(100, "Continue"); 
   
   /** initial response received where processing only begun. */
   public static final HttpResponseCode ACCEPTED = new HttpResponseCode(202, "Accepted");

   /** response with no content. */
   public static final HttpResponseCode OK_NO_CONTENT = new HttpResponseCode(204, "No Content");

   /**
    * Error responses.  The value portion of these can be retrieved and should match these
    * definitions.
    */
   
   public static final HttpResponseCode INTERNAL_ERROR =
      new HttpResponseCode(500, "Internal Server Error");
   
   public static final HttpResponseCode SERVICE_UNAVAILABLE =
      new HttpResponseCode(503, "Service Unavailable");

   public static final HttpResponseCode NOT_FOUND = 
      new HttpResponseCode(404, "Not found");

   public static final HttpResponseCode REQUEST_ENTITY_TOO_LARGE =
      new HttpResponseCode(413, "Request Entity Too Large");
      
   /** 
    * Constructors with specific values.
    */
   public HttpResponseCode(final int codeValue, final String description)
   {
      // Every call creates a new instance. A code from here or from build() is therefore never ==
      // to OK, even with value 200; compare integer values instead.
      super(codeValue, description);
   }

   /**
    * Builds a HttpResponseCode object from the string representation of
    * the status line. The required format is nnn description where nnn is numeric and the other text fills the description.
    * @param value Status line returned by the HTTP software.
    * @return HttpResponseCode.
    * @throws IllegalArgumentException if the value parameters are not in the required format.
    */
   public static HttpResponseCode build(final String value)
   {
      try
      {
         // split the data at the first space
         final int index = value.indexOf(' ');
         // Without a space there is no description, so "200" alone is rejected.
         if (index == -1)
         {
            throw new IllegalArgumentException("Value not in the form nnn description. " + value);
         }
         // Example: "404 Not found" gives code 404 and description "Not found". A leading space
         // leaves the code text empty, and parseInt then fails.
         final int codeValue = Integer.parseInt(value.substring(0, index));
         // ensure value is in valid HTTP range.
         if ( (codeValue < 100) || (codeValue > 999) )
         {
            // Only 100 to 999 is accepted, so "42 x" or "1000 x" is rejected.
            throw new IllegalArgumentException("Value not in the valid range for a HTTP response. " + codeValue);
         }
         // Everything after the first space, which may be empty: "200 " gives the description "".
         final String description = value.substring(index + 1);
         return new HttpResponseCode(codeValue, description);
      }
      catch (NumberFormatException e)
      {
         // Turned into IllegalArgumentException so callers of build() deal with one exception
         // type.
         throw new IllegalArgumentException("Value not in the form nnn description. " + value);
      }
   }

   /**
    * States whether this response code represents an http error response.
    * @return boolean.
    */
   public boolean isHttpErrorResponse()
   {
      // Any code from 300 up counts as an error, so 3xx redirects do too; 1xx and 2xx do not.
      return (getIntegerValue() > 299);
   }
   
   /**
    * States whether this response code represents a retryable http error response.
    * @return boolean.
    */
   public boolean isRetryableHttpErrorResponse()
   { 
       // Looks up the retryable list through the file registry on every call.
       return RetryableHttpErrorResponses.getInstance(
           FileRegistry.getInstance().getFile("retryablehttperrorresponses.xml")).
                   isRetryable( this ); 
   }
   
   /**
    * Returns a string representation of the response code value and description.
    * @return String response code value and description
    */
   public String toString()
   {
      // Same "nnn description" form that build() parses.
      return getIntegerValue() + " " + getDescription();
   }
}
