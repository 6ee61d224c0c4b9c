package com.elronor.tradingengine.transport.http;

import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.dmznode.DmzConfig;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.ForwardingOptions;
import com.dalrolia.dmznode.TerminationSecurityParams;
import com.dalrolia.dmznode.TerminationSecurityParamsTLS;
import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.ssl.ISSLSecurity;
import com.elronor.crossworks.ssl.SSLSecurity;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;
import com.elronor.tradingengine.util.FileFilter;
import com.elronor.util.LineInputStream;
import com.elronor.util.MillisFormat;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.codec.Base64;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.jackrabbit.util.Text;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.DavMethod;
import org.apache.jackrabbit.webdav.client.methods.DeleteMethod;
import org.apache.jackrabbit.webdav.client.methods.LockMethod;
import org.apache.jackrabbit.webdav.client.methods.OptionsMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.client.methods.PropPatchMethod;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;
import org.apache.jackrabbit.webdav.client.methods.UnLockMethod;
import org.apache.jackrabbit.webdav.lock.LockInfo;
import org.apache.jackrabbit.webdav.lock.Scope;
import org.apache.jackrabbit.webdav.lock.Type;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyIterator;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;

/**
 * @brief    This class provides transport protocol-specific functions for
 *           the HTTP transport.
 *
 */
public class WebDAVClientImpl extends WebDAVClient implements WebDAVConstants {

  /** HTTP client used to issue the WebDAV requests. */
  private org.apache.commons.httpclient.HttpClient client;
  /** The socket connection
   */
  private Socket socket;
  /** Filter applied to remote file names, created on first use. */
  private FileFilter fileFilter = null;


  /** Creates and initializes the client with connection settings.
   *
   *  @param settings  the connection settings
   */
  public WebDAVClientImpl(WebDAVClientSettings settings) {
    super(settings);

    // Null settings are rejected before anything uses them.
    if (settings == null) {
      throw new IllegalArgumentException("Settings cannot be null");
    }

    this.settings = settings;
    if (logger.isDebugEnabled()) {
      logger.debug("Created WebDAV client for: " + settings.getHost());
    }
  }


  @Override
  public void connect() throws UnableToConnectException {
    boolean useHttpProxy = settings.getProxyAddress() != null;

    URL url = settings.getUrl();
    HostConfiguration hostConfig = new HostConfiguration();

    hostConfig.setHost(url.getHost(), url.getPort(), url.getProtocol());
    if (useHttpProxy && !settings.isSSLEnabled()) {
      // Plain requests through the proxy name the target URL in full.
      hostConfig.setProxy(settings.getProxyAddress().getHostString(), settings.getProxyAddress().getPort());
    }

    HttpConnectionManager connectionManager = new SimpleHttpConnectionManager();

    HttpConnectionManagerParams params = new HttpConnectionManagerParams();
    connectionManager.setParams(params);

    client = new org.apache.commons.httpclient.HttpClient(connectionManager);
    
    if(settings.getBasicAuthUser() != null) {
		// Preemptive mode sends the Basic credentials on the first request instead of waiting for
		// a 401 challenge. AuthScope.ANY offers them for any host, port and realm.
		client.getParams().setAuthenticationPreemptive(true);	    	
		Credentials creds = new UsernamePasswordCredentials(settings.getBasicAuthUser(), settings.getBasicAuthPassword());
		client.getState().setCredentials(AuthScope.ANY, creds);
	}

    if (settings.getProxyUser() != null) {
      client.getState().setProxyCredentials(AuthScope.ANY,
          new UsernamePasswordCredentials(settings.getProxyUser(), settings.getProxyPassword()));
    }

    client.setHostConfiguration(hostConfig);

    // Create the socket
    try {
      if (useHttpProxy) {
        connectViaHttpProxy();
      } else if (DmzConfig.getInstance().useOutProxy(
          settings.isIntegration(), settings.getHost())) {
        connectViaDmzProxy();
      } else {
        connectDirect();
      }

      if (settings.isSSLEnabled() && (useHttpProxy
          || !DmzConfig.getInstance().useOutProxy(settings.isIntegration(), settings.getHost())
          || !DmzConfig.getInstance().shouldOutboundSecurityTerminateInDmz())) {
        if (useHttpProxy) {
          // Over an HTTP proxy the CONNECT tunnel has to be opened before the TLS handshake, so
          // that the handshake runs end to end with the target host. Plain HTTP through a proxy
          // needs no tunnel.
          establishTunnel();
        }
        try {
          // An integration connection with no PSE configured falls back to the named instance, and
          // the settings object keeps it for later calls.
          if (settings.isIntegration() && (settings.getPSE() == null)) {
            settings.setPSE(PSE.getInstanceNamed("_HaboobTrustedCertificate_Integration"));
          }

          ISSLSecurity ssl = new SSLSecurity(settings);
          // The plain socket is replaced by the negotiated one, so the read timeout set below
          // applies to the TLS socket.
          socket = ssl.negotiateConnection(socket, settings.getHost(), settings
              .getPort());

        } catch (GeneralSecurityException e) {
          throw new UnableToConnectException("Error connecting securely to " +
                                             settings.getHost() + "; " + e
                                             .toString(), e);
        }
      }

      // Set read timeout for data transfers
      socket.setSoTimeout(settings.getReadTimeoutMs());

    } catch (Exception e) {
      if (socket != null) {
        IoUtil.close(socket);
        socket = null;
      }
      // Every failure above is rethrown as one UnableToConnectException carrying host, port, route
      // and connect timeout. This includes the exceptions already raised by establishTunnel and
      // the TLS branch.
      String msg = "Error connecting to WebDAV server " + settings.getHost() + ":" +
                   settings.getPort();
      if (useHttpProxy) {
        msg += (" via HTTP proxy " + settings.getProxyAddress());
      } else if (DmzConfig.getInstance().useOutProxy(settings.isIntegration(),
                                                     settings.getHost())) {
        msg += (" via DMZ node proxy");
      }

      throw new UnableToConnectException(msg + ", timeout=" +
                                         (new MillisFormat()).format2(
          settings.getConnectTimeoutMs()) + "; " + e, e);
    }

    // The socket is published under "WebDAVSocket" only after any tunnel, TLS negotiation and read
    // timeout are applied, so whatever reads this parameter gets the final socket.
    params.setParameter("WebDAVSocket", socket);
  }

  private void connectViaDmzProxy() throws DmzException {

    InetSocketAddress inetAddr = settings.getHostAddress();
    if (logger.isInfoEnabled()) {
      logger.info("Connecting to WEBDAV server " + inetAddr + " via DMZ node proxy");
    }

    TerminationSecurityParams secTermParams = null;

    // TLS termination parameters are built only when the DMZ configuration asks for outbound
    // termination and this connection uses SSL. Otherwise null is passed and the DMZ just forwards
    // the socket.
    if (DmzConfig.getInstance().shouldOutboundSecurityTerminateInDmz() && settings.isSSLEnabled()) {
      secTermParams = new TerminationSecurityParamsTLS(
          settings.getClientAuthPSE().getId(),
          settings.getPSE().getId(),
          settings.getCertificate().getId(),
          false);
      secTermParams.setCipherSuites(settings.getSSLCiphersSuites());
      ((TerminationSecurityParamsTLS) secTermParams).setProtocols(TLSProtocolsUtil.HTTPS.getEnabledClientProtocols());
      if (logger.isInfoEnabled()) {
        logger.debug("Connecting to WEBDAV server via DMZ with SSL termination on: " + secTermParams);
      }
    }

    // The forwarding request is bounded by the response timeout, not the connect timeout used on
    // the direct and proxy routes.
    socket = DmzAgentFactory.getInstance().getAgent().requestOutForwardingSocket(
        inetAddr,
        settings.getResponseTimeoutMs(),
        new ForwardingOptions(settings.getDmzZone(), secTermParams));
  }


  private void connectViaHttpProxy() throws IOException {
    socket = new Socket();

    InetSocketAddress inetAddr = settings.getProxyAddress();
    if (logger.isInfoEnabled()) {
      logger.info("Connecting to WebDAV server " + inetAddr + " via http proxy");
    }

    // This connects to the proxy, not the target. The target is reached through plain proxy
    // requests or, for SSL, the CONNECT tunnel.
    socket.connect(inetAddr, settings.getConnectTimeoutMs());
  }


  private void connectDirect() throws IOException {
    socket = new Socket();

    InetSocketAddress inetAddr = settings.getHostAddress();
    if (logger.isInfoEnabled()) {
      logger.info("Connecting to WebDAV server " + inetAddr + " via direct connect");
    }

    socket.connect(inetAddr, settings.getConnectTimeoutMs());
  }


  private void establishTunnel() throws UnableToConnectException {

    // CONNECT needs the target in host:port authority form. It goes on the proxy socket itself, as
    // HttpsClientImpl sends it, before the HTTP client is handed the socket.
    StringBuilder request = new StringBuilder("CONNECT ")
        .append(settings.getHostInAuthorityForm()).append(" HTTP/1.0\r\n");
    if (!StringUtil.isNullEmptyOrBlank(settings.getProxyUser())) {
      String password = (settings.getProxyPassword() == null) ? "" : settings.getProxyPassword();
      request.append("Proxy-Authorization: Basic ").append(Base64.encodeWithoutLineSuffix(
          StringUtil.encode(settings.getProxyUser() + ':' + password))).append("\r\n");
    }

    HttpResponseCode result;
    try {
      socket.getOutputStream().write(StringUtil.encode(request.append("\r\n").toString()));
      socket.getOutputStream().flush();
      LineInputStream in = new LineInputStream(socket.getInputStream(), 1024);
      result = HttpResponseParser.parseResponseCode(in.readLine());
      // the proxy's headers, up to the empty line that ends them
      for (String line = in.readLine(); (line != null) && !line.isEmpty(); line = in.readLine()) {
        logger.debug(line);
      }
    } catch (Exception e) {
      throw new UnableToConnectException(e);
    }

    // Any 2xx reply means the tunnel is open. Every other status fails the connection.
    if ((result.getIntegerValue() >= 200) && (result.getIntegerValue() < 300)) {
      return;
    }
    throw new UnableToConnectException("Unable to establish connection through "
                                       + "proxy: " + result.getIntegerValue() + " " + result.getDescription());
  }

  /**  Disconnect from the WebDAV server.
   *
   *  @throws UnableToDisconnectException if disconnecting fails
   */
  @Override
  public void disconnect() throws UnableToDisconnectException {
    // Do we have a connection ?
    if (socket == null) {
      // With no open socket this returns at once, so repeated calls are harmless.
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Disconnecting WebDAV Connection");
    }

    IoUtil.close(socket);
    // Clearing the field makes the next disconnect a no-op.
    socket = null;
  }

  
  
  /**
   * Call the OPTION method on the server. This method is used when testing the transport.
   *
   * @return the response code
   */
  @Override
  public HttpResponseCode getAllowHeader() {
	URL url = settings.getUrl();
    String path = url.getPath();
    if (StringUtil.isNullOrEmpty(path)) {
      // "*" is the OPTIONS asterisk form, which asks about the server as a whole.
      path = "*";         //apply to the entire server
    }
    if (logger.isDebugEnabled()) {
      logger.debug("OPTION " + path);
    }
    OptionsMethod options = new OptionsMethod(path);
    try {
      int statusCode = client.executeMethod(options);
      if (logger.isDebugEnabled()) {
        logger.debug(statusCode + " " + options.getStatusText());
      }
      // On 2xx the message is the Allow header value, or empty if the header is absent. On an
      // exception the code is 0 and the message is the exception text.
      if (statusCode >= 200 && statusCode < 300) {
        Header allow = options.getResponseHeader("Allow");
        return new HttpResponseCode(statusCode, (allow != null ? allow.getValue() : ""));
      } else {
        return new HttpResponseCode(statusCode, options.getStatusText());
      }
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug("options failed", e);
      }
      return new HttpResponseCode(0, e.getMessage());
    } finally {
      options.releaseConnection();
    }
  }
  
  
  
  /**
   * Call the LOCK method on the server.
   *
   * @param url  the target URL
   *
   * @return the lock token, null if operation failed
   */
  public String lock(String url) {

    if (logger.isDebugEnabled()) {
      logger.debug("LOCK " + url);
    }
    // This is an exclusive write lock, owned by the Basic auth user, for 30 seconds (LockInfo takes
    // milliseconds) and no depth.
    LockInfo lockinfo = new LockInfo(
                          Scope.EXCLUSIVE, Type.WRITE, settings.getBasicAuthUser(), 30000, false);

    LockMethod lock = null;
    try {
      lock = new LockMethod(url, lockinfo);

      int statusCode = client.executeMethod(lock);
      if (logger.isDebugEnabled()) {
        logger.debug(statusCode + " " + lock.getStatusText());
      }
      // A non-2xx reply or any exception yields null, which send treats as running without a lock.
      if (statusCode < 200 || statusCode >= 300) {
        return null;
      }
      return lock.getLockToken();
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Lock failed", e);
      }
    } finally {
      if (lock != null) {
        lock.releaseConnection();
      }
    }
    return null;
  }

  /**
  * Call the UNLOCK method on the server.
  *
  * @param url        the target URL
  * @param lockToken  the lock token to release
  *
  * @return the operation status
  */
  public boolean unlock(String url, String lockToken) {

    // Without a token nothing is sent and false is returned.
    if (lockToken == null) {
      return false;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("UNLOCK " + url); 
    }
    UnLockMethod unlock = new UnLockMethod(url, lockToken);
    try {
      int statusCode = client.executeMethod(unlock);

      if (logger.isDebugEnabled()) {
        logger.debug(statusCode + " " + unlock.getStatusText());
      }
      if (statusCode < 200 || statusCode >= 300) {
        return false;
      }
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Unlock failed", e);
      }
      return false;
    } finally {
      unlock.releaseConnection();
    }
    return true;
  }

  /**
  * Call the PROPPATCH method on the server.
  *
  * @param url         the target URL
  * @param lockToken   the lock token held on the resource, or null
  * @param properties  properties to change
  *
  * @return the operation status
  */
  public boolean updateProperties(String url, String lockToken, Map<String, String> properties) {
    // Null or empty input, or all-null values below, count as success without any request.
    if ((properties == null) || properties.isEmpty()) {
      return true;
    }

    DavPropertySet newProps = new DavPropertySet();
    DavPropertyNameSet removeProperties = new DavPropertyNameSet();

    // Entries with null values are skipped, not removed. removeProperties is never filled, so no
    // property is ever removed. All names go in the DAV: namespace.
    for (Map.Entry<String,String> entry : properties.entrySet()) {
       String value = entry.getValue();
      if (value != null) {
        newProps.add(new DefaultDavProperty(
            entry.getKey(), value, DavConstants.NAMESPACE));
      }
    }

    if (removeProperties.isEmpty() && newProps.isEmpty()) {
      return true;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("PROPPATCH " + url);
    }
    PropPatchMethod propPatch = null;
    try {
      propPatch =
              new PropPatchMethod(url,
                                  newProps,
                                  removeProperties);
      // add the If header
      if (lockToken != null) {
        // Same untagged If list as in put, so the property change is accepted on a locked
        // resource.
        propPatch.setRequestHeader("If", "(<" + lockToken + ">)");
      }
      int statusCode = client.executeMethod(propPatch);
      if (logger.isDebugEnabled()) {
        logger.debug(statusCode + " " + propPatch.getStatusText());
      }
      if (statusCode < 200 || statusCode >= 300) {
        return false;
      }
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug("PropPatch failed", e);
      }
      return false;
    } finally {
      if (propPatch != null) {
        propPatch.releaseConnection();
      }
    }
    return true;
  }

  /** Executes a PUT request to transmit a payload to the destination URL.
   *
   * @param url            the target URL
   * @param lockToken      the lock to protect data
   * @param webDAVMessage  the payload to send
   *
   * @return a HttpResponseCode containing the status code returned
   *         from the Web application
   */
  public HttpResponseCode put(String url, String lockToken,
                              WebDAVMessage webDAVMessage)
    throws IOException {

    if (logger.isDebugEnabled()) {
      logger.debug("PUT " + url);
    }
    PutMethod put = new PutMethod(url);

    // add the If header when a lock is held
    if (lockToken != null) {
      // An untagged If list "(<token>)" presents the lock token so the locked resource accepts the
      // write.
      put.setRequestHeader("If", "(<" + lockToken + ">)");
    }

    if (settings.is102ProcessingEnabled()) {
      // When 102 processing is enabled, the server is asked to confirm with 100 Continue before
      // the body is streamed.
      put.setRequestHeader("Expect", "100-continue");
    }

    // All should have a payload, even an empty one of zero length...
    VirtualData data = webDAVMessage.getData();

    if (data == null) {
      throw new IllegalStateException("No payload to send in POST request");
    }

    // Only the bytes after the read marker are sent. For example, a length of 1000 with the marker
    // at 200 gives 800.
    long fullBodyLength = data.length() - data.getReadPosMarker();
    String contentType = webDAVMessage.getMetadata("ContentMimeType");
    if ((contentType == null) || (contentType.isEmpty())) {
      contentType = "application/octet-stream";
    }

    // Chunking is forced by settings, or used for bodies over Integer.MAX_VALUE (2147483647 bytes)
    // when chunk-if-large is on. Any smaller body goes out with a fixed length.
    boolean isSendChunked = settings.isSendChunked()
                            || (settings.isSendChunkedIfLarge() &&
                                (fullBodyLength > Integer.MAX_VALUE));
    put.setRequestEntity(new InputStreamRequestEntity(
                           new VirtualDataInputStream(data),
                           fullBodyLength,
                           contentType));
    put.setContentChunked(isSendChunked);

    try {
      // Execute the PUT
      int statusCode = client.executeMethod(put);
      String statusText = put.getStatusText();

      if (logger.isDebugEnabled()) {
        logger.debug(statusCode + " " + put.getStatusText());
      }
      // Any status is returned, including 4xx and 5xx. Judging success is left to the caller.
      // IOExceptions propagate after the connection is released.
      return new HttpResponseCode(statusCode, statusText);
    } finally {
      put.releaseConnection();
    }
  }

  /**
   * Send a single file.
   * (The message must have a filename property defined).
   *
   * @param webDAVMessage      the message to be sent.
   * @throws UnableToProduceException In case of error
   */
  @Override
  public HttpResponseCode send(WebDAVMessage webDAVMessage) throws UnableToProduceException{

    // Determine the target url
    String url = settings.getUrl().toString();
    if (!url.endsWith("/")) {
      url += "/";
    }
    // The file name is one escaped path segment of the URL, "order 1.edi" giving "order%201.edi".
    url += Text.escape(webDAVMessage.getFilename());

    HttpResponseCode response = null;

    // Lock it
    String lockToken = null;

    try{
      // Lock the file
      if (settings.useLock()) {
        // If locking fails, lock returns null and the PUT still goes ahead unlocked.
        lockToken = lock(url);
      }

      response = put(url, lockToken, webDAVMessage);

      // Update the properties
      updateProperties(url, lockToken, webDAVMessage.getMetadata());

    }catch(Exception e){
      throw new UnableToProduceException(e);
    }finally {
      // Unlock if the lock was successful
      if (lockToken != null) {
        // Unlocking runs only after both PUT and PROPPATCH, and only when a token was obtained. An
        // unlock failure is not reported.
        unlock(url, lockToken);
      }
    }

    // The PUT status is returned as is, so the caller must check it.
    return response;
  }

  /**
   * List all files under a folder.
   * Uses Webdav PropFind to obtain the list of files under a folder.
   * The folder is defined by the settings.
   *
   * @return the set of files
   * @throws UnableToConsumeException    In case of error
   */
  @Override
  public HashSet<ConsumptionFileDescription> list() throws UnableToConsumeException {

    HashSet<ConsumptionFileDescription> files = new HashSet<ConsumptionFileDescription>();
    String path = settings.getUrl().toString();

    DavMethod pFind = null;
    MultiStatus multiStatus;
    try {
       if (logger.isDebugEnabled()) {
         logger.debug("Listing folders and files in '" + path + "'");
       }
       // Depth 1 returns the folder itself plus its immediate children. The HTTP status is not
       // checked, so a non-multistatus reply fails while parsing.
       pFind = new PropFindMethod(path, DavConstants.DEPTH_1, DavConstants.DEPTH_1);

       client.executeMethod(pFind);
       multiStatus = pFind.getResponseBodyAsMultiStatus();
    }catch (Exception e) {
     throw new UnableToConsumeException(e);
    }finally {
      if (pFind != null) {
        pFind.releaseConnection();
      }
    }

    MultiStatusResponse[] responses = multiStatus.getResponses();
    for (MultiStatusResponse currResponse : responses) {
      String href = currResponse.getHref();

    // skip the current folder as it is not explored
      if ((href.equals(path)) || (href.equals(path + "/"))) {
               continue;
      }

      if (logger.isDebugEnabled()) {
        logger.debug("+ " + href);
      }
      String name = null;
      long timestamp = 0;
      boolean iscollection = false;

      // Only properties reported with status 200 are considered.
      DavPropertyIterator it = currResponse.getProperties(200).iterator();
      while (it.hasNext()) {
        DavProperty p = it.nextProperty();
        String pname = p.getName().getName();
        String pvalue = (p.getValue() != null) ? p.getValue().toString() : "";
        if (logger.isDebugEnabled()) {
          logger.debug(" --> '" + pname + "' = '" + pvalue + "'");
        }

        // A folder, the listed one too, is a collection by its DAV:resourcetype, and by the
        // iscollection flag on servers that give one.
        if ((PROPERTY_ISCOLLECTION.equalsIgnoreCase(pname) && "1".equals(pvalue))
            || (PROPERTY_RESOURCETYPE.equals(pname) && pvalue.contains(XML_COLLECTION))) {
          iscollection = true;
           // Stopping at the collection flag drops the entry, so folders are never listed.
           break;
        }
        if ("displayname".equals(pname)) {
          name = pvalue;
        }

        if ("getlastmodified".equals(pname)) {
          // Date parsing goes through shared format objects and is serialized on the same constant
          // that WebDAVResource locks when it formats them.
          synchronized (DavPropertyName.GETLASTMODIFIED) {
            try {
              timestamp = DavProperty.modificationDateFormat.parse(pvalue).getTime();
            } catch (ParseException e) {
              if (logger.isDebugEnabled()) {
                logger.debug("Failed parsing modification date : " + pvalue);
              }
            }
          }
        }

      // Creation date is only a fallback. A parseable last-modified date overwrites it whatever
      // the order of the two.
      if ((timestamp == 0) && "creationdate".equals(pname)) {
          synchronized (DavPropertyName.GETLASTMODIFIED) {
            try {
              timestamp = DavProperty.creationDateFormat.parse(pvalue).getTime();
            } catch (ParseException e) {
              if (logger.isDebugEnabled()) {
                logger.debug("Failed parsing creation date : " + pvalue);
              }
            }
          }
        }
      }

 // Add if not collection
      if (!iscollection) {
        if (name == null) {
           // Without a displayname, the last segment of the href is used.
           name = FileUtil.getName(href, '/');
        }
        if (shouldIgnoreFile(name)) {
          continue;
        }
        if (logger.isDebugEnabled()) {
          logger.debug("Adding file: " + name + " (" + timestamp + ")");
        }
        // A zero timestamp means no date could be parsed, so the description is built without one.
        if (timestamp == 0) {
          files.add(new ConsumptionFileDescription(href));
        } else {
          files.add(new ConsumptionFileDescription(href, timestamp));
        }
      }
    }
    if (logger.isDebugEnabled()) {
         logger.debug("nb of files found: " + files.size());
    }

    return files;
  }

/**
   * Used to see if a remote filename should not be processed because of name conventions.
   * @param name the name of the file.
   * @return boolean True if the the file should be ignored.
   */
  private boolean shouldIgnoreFile(String name) {
    // Names with the configured temp extension are skipped.
    if (FileUtil.getExtension(name).equals(settings.getTempFileExtension())) {
      if (logger.isDebugEnabled()) {
        logger.debug("Ignoring file \"" + name
                     + "\" because it is a server temp file");
      }
      return true;
    }
    if (FileUtil.isDotPrefixedName(name)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Ignoring file \"" + name
                     + "\" because its name begins with a dot");
      }
      return true;
    }

    if (settings.isFilterOption()) {
      // The filter is built once from the settings and cached. Filter settings changed later are
      // not picked up by this client.
      if (fileFilter == null) {
        fileFilter = new FileFilter(settings.getFilterConditions(),
                                    settings.isNegativeFilterOption());
      }
      if (!fileFilter.accept(name)) {
        if (logger.isDebugEnabled()) {
          logger.debug("Ignoring file \"" + name
                       + "\" because its name does not match filtering conditions");
        }
        return true;
      }
    }
    return false;
  }

  
  /**
   * Receive a file.
   * Uses Webdav PropFind to obtain the file properties and GET for its content.
   *
   * @param path  the URL of the file
   * @throws UnableToConsumeException    In case of error
   * @throws FileNotFoundException       if the file does not exist
   */
  @Override
  public WebDAVMessage receive(String path) throws UnableToConsumeException, FileNotFoundException{
    WebDAVMessage webDAVMessage = new WebDAVMessage();

    if (logger.isDebugEnabled()) {
         logger.debug("Receiving " + path);
    }

    DavMethod pFind = null;
    int httpStatusCode;
    MultiStatus multiStatus;
    try {
       // Depth 0 fetches only the requested resource.
       pFind = new PropFindMethod(path, DavConstants.DEPTH_1, DavConstants.DEPTH_0);

       httpStatusCode = client.executeMethod(pFind);
       multiStatus = pFind.getResponseBodyAsMultiStatus();

      // A 404 can show up either as the status or as a DavException raised while parsing a
      // non-multistatus body. Both map to FileNotFoundException.
      if(httpStatusCode == HttpResponseCode.NOT_FOUND.getIntegerValue())
        throw new FileNotFoundException(httpStatusCode + " " + pFind.getStatusText());

    }catch (IOException e) {
     throw new UnableToConsumeException(e);
    }catch (DavException e){
      if(e.getErrorCode() == HttpResponseCode.NOT_FOUND.getIntegerValue())
        throw new FileNotFoundException(e.getErrorCode() + " " + e.getStatusPhrase());
      throw new UnableToConsumeException(e);
    }finally {
      if (pFind != null) {
        pFind.releaseConnection();
      }
    }


    MultiStatusResponse[] responses = multiStatus.getResponses();
    if(responses.length < 1)
      throw new FileNotFoundException("Unable to retrieve webdav properties");

    MultiStatusResponse currResponse = responses[0];
    String filename = null;

    DavPropertyIterator it = currResponse.getProperties(200).iterator();
    while (it.hasNext()) {
        DavProperty p = it.nextProperty();
        String pname = p.getName().getName();
        String pvalue = (p.getValue() != null) ? p.getValue().toString() : "";
        if (logger.isDebugEnabled()) {
          logger.debug(" --> '" + pname + "' = '" + pvalue + "'");
        }

        if ("displayname".equals(pname)) {
          filename = pvalue;
        }

           // Every property is copied into metadata under its local name. The content type is also
           // stored as ContentMimeType, the key put reads.
           webDAVMessage.setMetadata(pname, pvalue);
        if ("getcontenttype".equals(pname)) {
            webDAVMessage.setMetadata("ContentMimeType", pvalue);
        }
    }

    // Without a displayname, the last path segment, unescaped, is used as the filename.
    if(filename == null)
      filename = Text.unescape(FileUtil.getName(path, '/'));

    webDAVMessage.setFilename(filename);  

    InputStream inputStream = null;

    //Retrieve the file content
    HttpMethod pGet = new GetMethod(path);
    try{
      VirtualData data = new VirtualData();   // the content will be read in this object
      // The data object is attached before the request. The body is read fully before the status
      // is checked, so error bodies are read too.
      webDAVMessage.setData(data);
      httpStatusCode = client.executeMethod(pGet);

      inputStream = pGet.getResponseBodyAsStream();

      data.readFrom(inputStream);

      if (logger.isDebugEnabled()) {
        logger.debug(httpStatusCode + " " + pGet.getStatusText());
      }

      if(httpStatusCode == HttpResponseCode.NOT_FOUND.getIntegerValue())
        throw new FileNotFoundException(httpStatusCode + " " + pGet.getStatusText());
       
        // After the 404 check, other 4xx and 5xx codes fail the receive. 1xx to 3xx are accepted.
        if (httpStatusCode >= 400) {
          throw new UnableToConsumeException("receive failed: " +
                                           httpStatusCode + " " +
                                           pGet.getStatusText());
        }

     }catch (IOException e) {
      throw new UnableToConsumeException(e);
     }finally {
        pGet.releaseConnection();
        IoUtil.close(inputStream);

    }
    return webDAVMessage;
  }

  
  /**
   * Delete a file or collection
   *
   * @param path  the URL of the resource to delete
   * @throws UnableToDeleteException  if the deletion fails
   * @throws FileNotFoundException    if the resource does not exist
   */
  @Override
  public void delete(String path) throws UnableToDeleteException, FileNotFoundException{

     DavMethod method = new DeleteMethod(path);

     try{
        if (logger.isDebugEnabled()) {
          logger.debug(path);
        }
        int httpStatusCode = client.executeMethod((HttpMethod)method);

        if (logger.isDebugEnabled()) {
          logger.debug(httpStatusCode + " " +  method.getStatusText());
        }
       // 404 is reported separately as FileNotFoundException. Other codes of 400 and up fail the
       // delete, and anything lower counts as deleted.
       if(httpStatusCode == HttpResponseCode.NOT_FOUND.getIntegerValue())
        throw new FileNotFoundException(httpStatusCode + " " + method.getStatusText());

      if (httpStatusCode >= 400) { 
        throw new UnableToDeleteException("Delete failed: " +
           httpStatusCode + " " + method.getStatusText());
        }

     }catch (IOException e) {
      throw new UnableToDeleteException(e);
     }finally {
        method.releaseConnection();
      }
  }
}
