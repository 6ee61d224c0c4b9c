package com.elronor.tradingengine.transport.http;

import com.dalrolia.transport.TransportConstants;

/**
 * Constants used when creating and parsing HTTP messages.
 *
 */
public interface HttpConstants extends TransportConstants
{
   /** default for whether data should be sent chunked, or not */
   public static final boolean DEFAULT_SEND_CHUNKED = false;

   /**
    * default for whether non-file data should automatically be sent chunked when it is large, or not
    */
   public static final boolean DEFAULT_SEND_CHUNKED_IF_LARGE = true;

   /** default for whether this connection can be restarted automatically, if needed */
   public static final boolean DEFAULT_ATTEMPT_RESTARTS = false;
   
   /** Default for whether 102 processing is enabled or not. */
   public static final boolean DEFAULT_ENABLE_102_PROCESSING = false;
   
   /** String prefix required before each request path on an HTTP post. */
   public static final String REQUEST_PATH_PREFIX_EXCHANGE = "/exchange/";
   /**
    * Like REQUEST_PATH_PREFIX_EXCHANGE, this begins and ends with '/', so a path can be appended
    * to it directly.
    */
   public static final String REQUEST_PATH_PREFIX_WEBDAV = "/webdav/";
   
   /** The connection header */
   public static final String CONNECTION = "Connection";
   
   /** The connection header value for closing the connection */
   public static final String CLOSE = "close";
   
   /** Restart ID header. */
   public static final String RESTART_ID_HEADER = "ETag";
   
   /** The name of the content length header */
   public static final String CONTENT_LENGTH_HEADER = "Content-Length";
   
   /** The name of the content length header in lowercase */
   public static final String CONTENT_LENGTH_HEADER_LOWER =
      CONTENT_LENGTH_HEADER.toLowerCase();
  
   /** 
    * Indicates the encoding used on the content data 
    */
   public static final String CONTENT_ENCODING_HEADER = "Content-Encoding";
   
   /** Authorization header. */
   public static final String AUTH_HEADER = "Authorization";

   /** Proxy Authorization header. */
   public static final String PROXY_AUTH_HEADER = "Proxy-Authorization";
   
   /** User agent header */
   public static final String USER_AGENT_HEADER = "User-Agent";
   
   /** Host name header. */
   public static final String HOST_HEADER = "Host";
   
   /** Expect header that triggers the HTTP 102 PROCESSING response. */
   public static final String EXPECT_HEADER = "Expect";
   
   /** The HTTP 102 PROCESSING response. */
   public static final String EXPECT_102_PROCESSING_VALUE = "102-processing";
   
   /** Staged HTTP request restart header. */
   public static final String STAGED_HTTP_SERVLET_ID_HEADER =
      "x-mpe-servlet-id";
   
   /** Staged HTTP response for which client sent the request. */
   public static final String STAGED_HTTP_CLIENT_ID_HEADER =
      "x-mpe-client-request-id";
   
   /** The HTTP status code that the servlet received */
   public static final String STAGED_HTTP_STATUS_CODE =
      "x-mpe-status-code";

   /** Threshold for delayed response logging */
   public static final int DELAYED_RSP_WARN_THRESHOLD_MS = 1800000; // 30 min

   /** Periodic dummy read timeout period */
   public static final int PERIODIC_REPLY_TIMEOUT_MS = 300000; // 5 min
   
   ////////////////////////////////////////
   // Static HTTP header values use by this transport
   ////////////////////////////////////////
   
   public static final String ACCEPT_HEADER = "Accept";
   
   /**
    * Accept value that matches any media type.
    */
   public static final String ACCEPT_ALL_TYPES_VALUE = "*/*";
   
   /**
    * DIR_LIST_FORMAT_VALUE is the value paired with this header name.
    */
   public static final String DIR_LIST_FORMAT_HEADER = "x-mpe-directory-list-format";
   
   public static final String DIR_LIST_FORMAT_VALUE = "mpe";

   public static final String TRANSFER_ENCODING_HEADER = "Transfer-Encoding";

   /**
    * Lowercase copy for comparisons. HTTP header names are case-insensitive, so lookups must not
    * rely on the sender's casing.
    */
   public static final String TRANSFER_ENCODING_HEADER_LOWER =
      TRANSFER_ENCODING_HEADER.toLowerCase();

   /**
    * Value of Transfer-Encoding for a body sent in chunks, as controlled by the sendChunked
    * settings in HttpClientSettings.
    */
   public static final String TRANSFER_ENCODING_CHUNKED_VALUE = "chunked";
   
   /** HTTP protocol */
   public static final String HTTP_1_1_PROTOCOL = "HTTP/1.1";
   /**
    * HTTP/1.0 has no chunked transfer coding, so TRANSFER_ENCODING_CHUNKED_VALUE applies to
    * HTTP/1.1 only.
    */
   public static final String HTTP_1_0_PROTOCOL = "HTTP/1.0";
   
   /** Restart directory name */
   public static final String RESTART_DIR = "restartable";

   /** HTTP request types */
   public static final String CONNECT_REQUEST = "CONNECT";
   /**
    * HTTP method names are case-sensitive, so these must stay uppercase.
    */
   public static final String POST_REQUEST = "POST";
   public static final String HEAD_REQUEST = "HEAD";
   public static final String GET_REQUEST = "GET";
   public static final String DELETE_REQUEST = "DELETE";
   public static final String TRACE_REQUEST = "TRACE";

   /** Custom HTTP Types */
   public static final int CUSTOM_TYPE_NONE = 0;
   /**
    * Goes with the STAGED_HTTP_* header names above.
    */
   public static final int CUSTOM_TYPE_STAGED_HTTP = 1; 
   /**
    * These values are held in HttpClientSettings.customHTTPType. 0, CUSTOM_TYPE_NONE, is that
    * field's starting value.
    */
   public static final int CUSTOM_TYPE_GATEWAY_HTTP = 2;
   
   /** Total content length header */
   public static final String TOTAL_CONTENT_LENGTH_HEADER = "Total-Content-Length";

   /** Lowercase version to assist with case-insensitive comparisons */
   public static final String TOTAL_CONTENT_LENGTH_HEADER_LOWER = TOTAL_CONTENT_LENGTH_HEADER.toLowerCase();
   
   /** Custom header for DOCUMENT.SERVER to indicate download errors */
   public static final String DOCUMENT_SERVER_DOWNLOAD_ERROR_HEADER = "Document-Server-Download-Error"; 

   /** Lowercase version to assist with case-insensitive comparisons*/
   public static final String DOCUMENT_SERVER_DOWNLOAD_ERROR_HEADER_LOWER =
                              DOCUMENT_SERVER_DOWNLOAD_ERROR_HEADER.toLowerCase();
}
