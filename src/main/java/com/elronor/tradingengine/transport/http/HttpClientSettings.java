package com.elronor.tradingengine.transport.http;

import com.dalrolia.util.StringUtil;
import com.fortify.annotations.FortifyNotPrivate;
import com.fortify.annotations.FortifyPassword;

import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Contains client settings for an HTTP client.
 */
public class HttpClientSettings implements HttpConstants
{
   /**
    * Named after this class, so its debug output can be switched on for these settings alone.
    */
   private static Logger logger = Logger.getLogger(HttpClientSettings.class);
   
   /**
    * The HTTP URL which the HTTP request is to be sent to.
    */
   @FortifyNotPrivate
   private URL url;
   
   /**
    * The URL string.
    */
   private String urlString;
   
   /**
    * User to authenticate to the HTTP server.
    */
   private String basicAuthUser;
   
   /**
    * Authentication password.
    */
   @FortifyPassword
   private String basicAuthPassword;
   
   /**
    * User to authenticate to the HTTP proxy.
    */
   private String proxyUser;
   
   /**
    * Proxy authentication password.
    */
   @FortifyPassword
   private String proxyPassword;
   
   /**
    * The IP Address and port identifying the HTTP proxy server to use.
    */
   private InetSocketAddress proxyInetSocketAddress;
   
   /**
    * Indicates whether the Java http.proxyHost property was present.
    */
   private boolean useJavaProxyProperties;
   
   /**
    * The connection timeout, in milliseconds.
    */
   private int connectTimeoutMs;

   /**
    * The read timeout, in milliseconds.
    */
   private int readTimeoutMs;

   /*
    * The response timeout, in milliseconds.
    */
   private int responseTimeoutMs;
   
   /**
    * Indicates whether dynamic response timeout should be used or not.
    */
   @FortifyNotPrivate
   private boolean useDynamicResponseTimeout;
   
   /**
    * The response timeout calculation for each MB of data to be transmitted 
    */
   private int dynamicResponseTimeoutMsPerMB;
   
   /**
    * Indicates whether the data will be sent chunked, <b>transfer-encoding: chunked</b> or not.
    */
   private boolean sendChunked = DEFAULT_SEND_CHUNKED;
   
   /**
    * Indicates whether large data will be sent chunked, <b>transfer-encoding: chunked</b>,
    * or not.
    */
   private boolean sendChunkedIfLarge = DEFAULT_SEND_CHUNKED_IF_LARGE;

   /**
    * Determines whether a customHTTPType is being used or not.
    */
   private int customHTTPType;
   
   /**
    * Determines whether we should enable 102 processing or not.
    */
   private boolean enable102Processing = DEFAULT_ENABLE_102_PROCESSING;
   
   /**
    * Indicate whether this connection will use TRACE logging
    */
   private boolean trace;

   private boolean isIntegration;
   
   /**
    * Only stored here and printed by toString; nothing in this class reads it.
    */
   private String dmzZone;
   
   public String getDmzZone() {
	   return dmzZone;
   }

   public void setDmzZone(String zone) {
	   dmzZone = zone;
   }
   
   /**
    * Defaults are 30000 ms (30 s) to connect and to read, 300000 ms (5 min) for the whole
    * response, and 40000 ms per MB for the dynamic response timeout.
    */
   public HttpClientSettings()
   {
      this.connectTimeoutMs  = 30000;
      this.readTimeoutMs = 30000;
      this.responseTimeoutMs = 300000;
      this.dynamicResponseTimeoutMsPerMB = 40000;
   }
      
   public boolean isSendChunked()
   {
      return this.sendChunked;
   }
   
   public void setSendChunked(boolean sendChunked)
   {
      this.sendChunked = sendChunked;
   }

   public boolean isSendChunkedIfLarge()
   {
      return this.sendChunkedIfLarge;
   }
   
   public void setSendChunkedIfLarge(boolean sendChunkedIfLarge)
   {
      this.sendChunkedIfLarge = sendChunkedIfLarge;
   }
   
   public boolean is102ProcessingEnabled()
   {
      return this.enable102Processing;
   }
   
   public void set102ProcessingEnabled(boolean enable102Processing)
   {
      this.enable102Processing = enable102Processing;
   }
   
   /**
    * Does not reset useJavaProxyProperties, so if useJavaProxyProperties() ran first, that flag
    * stays true after this replaces the address.
    */
   public void setProxy(InetSocketAddress proxyInetSocketAddress)
   {
      this.proxyInetSocketAddress = proxyInetSocketAddress;
   }
   
   public InetSocketAddress getProxyAddress()
   {
      return this.proxyInetSocketAddress;
   }
   
   /**
    * Gets the HTTP proxy server host and port from the corresponding <code>http.proxyHost</code>
    * and <code>http.proxyPort</code> Java system properties, and sets the proxy on this request.
    * <p>
    * If the <code>http.proxyHost</code> property is not found, no proxy will be set.  If the
    * <code>http.proxyPort</code> property is not found or invalid, the default port (80) will
    * be used.
    * <p>
    * This method can be used by a client to support the older approach of using these
    * properties to specify the <i>single</i> HTTP proxy server to use for connections to
    * all hosts.  It can be used in place of, but NOT in conjunction with, the 
    * <code>http.nonProxyHosts</code> property, which did <i>not</i> exist in the older
    * approach.
    */
   public void useJavaProxyProperties()
   {
      // Blank or whitespace-only values count as absent. In that case the proxy address and the
      // flag are left exactly as they were.
      String proxyHost = System.getProperty("http.proxyHost");
      if (StringUtil.isNullEmptyOrBlank(proxyHost))
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("Java http.proxyHost property not found; proxy will NOT be set based on Java properties");
         }
         
         return;
      }  
      
      String proxyPortStr = System.getProperty("http.proxyPort");
      if (logger.isDebugEnabled())
         logger.debug("Setting HTTP proxy based on Java properties: http.proxyHost=" +
                      proxyHost + ", http.proxyPort=" + proxyPortStr);
      
      // Stays 80 when the port property is absent, not an integer, or outside 0-65535. parseInt
      // also accepts numbers outside 0-65535, which the InetSocketAddress constructor would reject
      // with IllegalArgumentException, so those are treated as invalid here.
      int proxyPort = 80;
      if (StringUtil.isNullEmptyOrBlank(proxyPortStr))
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("Java http.proxyPort property not found; using default port: " +
                         proxyPort);
         }
      }
      else
      {
         try
         {
            int parsedPort = Integer.parseInt(proxyPortStr);
            if (parsedPort < 0 || parsedPort > 65535)
            {
               throw new NumberFormatException("port out of range: " + parsedPort);
            }
            proxyPort = parsedPort;
         }
         catch (NumberFormatException e)
         {
            logger.warn("Java http.proxyPort property contained invalid value \"" +
                        proxyPortStr + "\"; using default port: " + proxyPort + "; " + e);
         }
      }

      // This constructor tries to resolve the host name at once. A name that cannot be resolved
      // gives an unresolved address, not an exception.
      proxyInetSocketAddress = new InetSocketAddress(proxyHost, proxyPort);
      // Set only after an address has been built. Nothing in this class sets it back to false.
      useJavaProxyProperties = true;
   }
   
   /**
    * Indicates whether the proxy settings were set using Java properties.
    * 
    * @return <code>true</code> whether the proxy settings were set using Java properties,
    *         and <code>false</code> if not
    */
   public boolean isUseJavaProxyProperties()
   {
      return this.useJavaProxyProperties;
   }
   
   /**
    * Returns the url that will be used to send the request.
    * 
    * @return a <code>java.net.URL</code> object containing the url information.
    */
   public URL getUrl()
   {
      return this.url;
   }
   
   /**
    * Sets HTTP URL of the server to send this request to.
    * 
    * @param url the URL of the server.
    */
   public void setUrl(URL url)
   {
      this.url = url;
   }

   /**
    * Returns the urlString that will be used to send the request.
    * 
    * @return a string url.
    */
   public String getUrlString()
   {
      return this.urlString;
   }

   /**
    * Sets HTTP URL String of the server to send this request to.
    * 
    * @param urlString the URL of the server.
    */
   public void setUrlString(String urlString)
   {
      this.urlString = urlString;
   }

   /**
    * Built anew on every call from getHost() and getPort(), so it follows later setUrl calls. With
    * a null url the host is the placeholder text from getHost().
    */
   public InetSocketAddress getHostAddress()
   {
      return new InetSocketAddress(getHost(), getPort());
   }

   /**
    * Returns the <code>host:port</code> for the server.  If
    * the port is not specified in the URL, the default port of
    * <code>80</code> is used.
    * 
    * @return a string containing the host:port.
    */
   public String getHostInAuthorityForm()
   {
      return getHost() + ':' + Integer.toString(getPort());
   }

   /**
    * Returns the host name only of the server.
    * 
    * @return a string containing the host name only.
    */
   public String getHost()
   {
      // url takes precedence. urlString is used only to pick which placeholder text to return when
      // url is null, so a string comes back even with no URL set.
      return (this.url != null ? this.url.getHost() : StringUtil.isNullEmptyOrBlank(this.urlString) ?
         "URL is null" : "URL is invalid");
   }
   
   /**
    * Returns the port of the server, or the default port if the URL has none.
    * 
    * @return the port number.
    */
   public int getPort()
   {
      // URL.getPort() returns -1 when the URL names no port. That case and a null url both fall
      // back to getDefaultPort().
      return (this.url != null && this.url.getPort() != -1 ? this.url.getPort() :
              this.getDefaultPort());
   }
   
   /**
    * Gets the default port number to use.
    * For non-SSL, this will be 80.
    * @return the default port
    */
   public int getDefaultPort()
   {
      // getPort(), getHostAddress() and getHostInAuthorityForm() all go through this method, so
      // overriding it changes all three.
      return 80;
   }
   
   /**
    * Gets the connection timeout, in milliseconds.  This is the time an HTTP client
    * will wait when trying to establish a connection to the HTTP server.
    * 
    * @return the timeout, in milliseconds.
    */
   public int getConnectTimeoutMs()
   {
      return this.connectTimeoutMs;
   }

   /**
    * Sets the connection timeout, in milliseconds.
    * 
    * @param connectTimeoutMs the timeout, in milliseconds.
    * @see #getConnectTimeoutMs
    */
   public void setConnectTimeoutMs(int connectTimeoutMs)
   {
      // Stored as given. The same holds for the read and response timeouts: no range check is made
      // on zero or negative values.
      this.connectTimeoutMs = connectTimeoutMs;
   }
   
   /**
    * Gets the read timeout, in milliseconds.
    * 
    * @return the timeout, in milliseconds.
    */
   public int getReadTimeoutMs()
   {
      return this.readTimeoutMs;
   }
   
   /**
    * Sets the read timeout, in milliseconds.
    * 
    * @param readTimeoutMs the timeout, in milliseconds.
    * @see #getReadTimeoutMs
    */
   public void setReadTimeoutMs(int readTimeoutMs)
   {
      this.readTimeoutMs = readTimeoutMs;
   }
   
   /**
    * Gets the total response timeout, in milliseconds.  This is the 
    * overall time the HTTP client will wait for a response after it
    * has connected to the HTTP server and sent the request.
    * <p>
    * Note that a measure of pre-response data may be allowed before
    * response data itself is sent, depending on the implementation.
    * 
    * @return the total response timeout, in milliseconds
    */
   public int getResponseTimeoutMs()
   {
      return this.responseTimeoutMs;
   }

   /**
    * Sets the total response timeout, in milliseconds.
    * 
    * @param responseTimeoutMs the total response timeout, in milliseconds
    */
   public void setResponseTimeoutMs(int responseTimeoutMs)
   {
      this.responseTimeoutMs = responseTimeoutMs;
   }
   
   /**
    * Indicates whether can use dynamic response tiemout feature or not.
    * If the feature on, the response timeout will be calculated based on the data size being sent
    * accupling dynamicResponseTimeoutMsPerMB setting.
    * 
    * @return whether the dynamicResponseTimeoutMsPerMB setting should be used
    */
   public boolean useDynamicResponseTimeout()
   {
      return this.useDynamicResponseTimeout;
   }
   
   /**
    * Sets whether can use dynamic response tiemout feature or not.
    * 
    * @param isDynamicResponseTimeout whether the dynamicResponseTimeoutMsPerMB setting should be used
    */
   public void setUseDynamicResponseTimeout(boolean isDynamicResponseTimeout)
   {
      this.useDynamicResponseTimeout = isDynamicResponseTimeout;
   }
   
   /**
    * Get the dynamic response timeout calculation setting for each MB of data to be transmitted
    * 
    * @return number of Ms to wait for each MB
    */
   public int getDynamicResponseTimeoutMsPerMB()
   {
      return this.dynamicResponseTimeoutMsPerMB;
   }
   
   /**
    * Sets the dynamic response timeout calculation setting for each MB of data to be transmitted
    * 
    * @param dynamicResponseTimeoutMsPerMB number of Ms to wait for each MB
    */
   public void setDynamicResponseTimeoutMsPerMB(int dynamicResponseTimeoutMsPerMB)
   {
      // Stored as given; zero or negative rates are not rejected here.
      this.dynamicResponseTimeoutMsPerMB = dynamicResponseTimeoutMsPerMB;
   }

   /**
    * Gets the HTTP authentication user, if any.
    * 
    * @return the user, if any.
    */
   public String getBasicAuthUser()
   {
      return this.basicAuthUser;
   }
   
   /**
    * Sets the HTTP authentication user.
    * 
    * @param basicAuthUser the user.
    * @see #getBasicAuthUser
    */
   public void setBasicAuthUser(String basicAuthUser)
   {
      this.basicAuthUser = basicAuthUser;
   }
   
   /**
    * Gets the HTTP authentication password.
    * 
    * @return the authentication password.
    */
   public String getBasicAuthPassword()
   {
      return this.basicAuthPassword;
   }
   
   /**
    * Sets the HTTP authentication password.
    * @param basicAuthPassword the password.
    * @see #getBasicAuthPassword
    */
   public void setBasicAuthPassword(String basicAuthPassword)
   {
      this.basicAuthPassword = basicAuthPassword;
   }

   /**
    * Gets the proxy authentication user, if any.
    * 
    * @return the user, if any.
    */
   public String getProxyUser()
   {
      return this.proxyUser;
   }
   
   /**
    * Sets the proxy authentication user
    * 
    * @param proxyUser the user.
    * @see #getProxyUser
    */
   public void setProxyUser(String proxyUser)
   {
      this.proxyUser = proxyUser;
   }
   
   /**
    * Gets the proxy authentication password.
    * 
    * @return the proxy authentication password.
    */
   public String getProxyPassword()
   {
      return this.proxyPassword;
   }
   
   /**
    * Sets the proxy authentication password.
    * 
    * @param proxyPassword the proxy password.
    * @see #getProxyPassword
    */
   public void setProxyPassword(String proxyPassword)
   {
      this.proxyPassword = proxyPassword;
   }

   /**
    * Override for SSL enabled status.
    */
   public boolean isSSLEnabled()
   {
      // Always false in this class, matching the plain-HTTP default port of 80.
      return false;
   }
   
   /**
    * Not checked against the CUSTOM_TYPE_* constants. The field starts at 0, which equals
    * CUSTOM_TYPE_NONE.
    */
   public void setCustomHTTPType(int customHTTPType)
   {
      this.customHTTPType = customHTTPType;
   }
   
   public int getCustomHTTPType()
   {
      return this.customHTTPType;
   }
   
   /*
    * Indicates that trace logging is to be used for this connection.
    */
   public void setTrace(boolean trace)
   {
      this.trace = trace;
   }

   /*
    * Returns whether trace logging is to be used for this connection.
    */
   public boolean isTrace()
   {
      return this.trace;
   }
   
   /**
    * Set whether the connection is to be used for a communications integration test
    * 
    * @param isIntegration <code>true</code if the connection is to be as an integration, 
    *                      otherwise <code>false</code>
    */
   public void setIntegration(boolean isIntegration)
   {
      this.isIntegration = isIntegration;
   }
   
   /**
    * Get whether the connection is to be used for a communications integration test
    * 
    * @return <code>true</code if the connection is to be as an integration, otherwise <code>false</code>
    */
   public boolean isIntegration()
   {
      return this.isIntegration;
   }
    
   public String toString()
   {
      // Neither password is included, only the user names. getHostAddress() builds an
      // InetSocketAddress, which may do a name lookup each time this is called.
      return "host: " + getHostAddress() +
             " path: " + (this.url != null ? this.url.getPath() : "URL is null") +
             " query: " + (this.url != null ? this.url.getQuery() : "URL is null") +
             " connection timeout ms: " + this.connectTimeoutMs +
             " read timeout ms: " + this.readTimeoutMs +
             " response timeout ms: " + this.responseTimeoutMs +
             " basic auth user: " + getBasicAuthUser() +
             " integration: " + this.isIntegration +
             " use Java proxy properties: " + isUseJavaProxyProperties() +
             " HTTP proxy: " + getProxyAddress() + 
             " proxy auth user: " + getProxyUser() +
             " send chunked: " + sendChunked +
             " send chunked if large: " + sendChunkedIfLarge +
             " custom HTTP type: " + customHTTPType +
             " enable 102 processing: " + enable102Processing +
             " is integration: " + isIntegration + 
             " use dynamic response timeout: " + useDynamicResponseTimeout +
             " dynamic response timeout mSec per mByte: " + dynamicResponseTimeoutMsPerMB + 
             " dmzZone: " + dmzZone +
             " trace=" + this.trace;
   }
}
