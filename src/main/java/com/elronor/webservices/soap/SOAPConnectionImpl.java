package com.elronor.webservices.soap;

import com.elronor.tradingengine.transport.http.HttpClient;
import com.elronor.tradingengine.transport.http.HttpClientFactory;
import com.elronor.tradingengine.transport.http.HttpClientSettings;
import com.elronor.tradingengine.transport.http.HttpMessage;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataInputStreamFreeing;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.engine.transport.http.SOAPHttpMessage;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.datatype.URI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.Security;
import java.util.StringTokenizer;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;

/**
 * @see javax.xml.soap.SOAPConnection
 */
public class SOAPConnectionImpl extends SOAPConnection
{
    /**
     * Log4j Logger object
     */
    static Logger logger = Logger.getLogger(SOAPConnectionImpl.class);

    /**
     * The MessageFactory
     */
    protected MessageFactory msgFactory;

    /**
     * Proxy host, port
     */
    public String proxyHost;
    /**
     * Stays -1 until setProxy is called.
     */
    public int proxyPort = -1;

    /**
     * Whether close() has been called on this connection
     */
    boolean closed = false;

    /**
     * Default constructor
     * @throws SOAPException if an exception occurs
     */
    public SOAPConnectionImpl() throws SOAPException
    {
        try
        {
            // One factory per connection parses every response; close clears it.
            msgFactory = MessageFactory.newInstance();
        }
        catch (Exception e)
        {
            logger.error("Unable to create JAXM MessageFactory", e);
            throw new SOAPException("Unable to create JAXM MessageFactory", e);
        }
    }

    /**
     * Closes this SOAPConnection object.
     *
     * @exception SOAPException if there is a SOAP error
     */
    public void close() throws SOAPException
    {
        // when closing a connection set the JAXM MessageFactory to null
        // and "closed" to true to prevent sending on a closed connection
        if (!closed)
        {
            // Closing twice is a no-op. After close, call throws before the cleared factory is
            // reached.
            msgFactory = null;
            closed = true;
        }
    }

    /**
     * Sends a message to the specified endpoint.
     * <p>
     * If a connection with the specified endpoint has not already been set up, it
     * is done at this time. Note that this does not imply that all of the contents
     * of the message are sent at this time.
     * The connection can be reused to send other messages to the same endpoint.  In
     * particular, a connection to a remote XML registry can be created and used
     * over and over again to send messages to a single URL.
     * <p>
     * Note that the implementation from this call is not required to use persistent
     * HTTP.  If persistent HTTP is not used, additional calls to send will map to
     * a new HTTP connection.
     *
     * @param message     the <code>SOAPMessage</code> object to be sent
     * @param endPoint    the <code>Endpoint</code> object that represents
     *                    where the message should be sent.  This is an
     *                    abstract type that may have implementation-specific
     *                    types such as (for example) a URL, a JAXRPC port, etc.
     * Here endPoint is a java.net.URL, a javax.xml.messaging.URLEndpoint,
     * or a String that will be converted into a java.net.URL.
     * @return the <code>SOAPMessage</code> object that is the response
     *  to the message that was sent
     *
     * @exception SOAPException if there is a SOAP error
     */
    public SOAPMessage call(SOAPMessage message, Object endPoint)
        throws SOAPException
    {
        // throw an exception if the connection is closed
        if (closed)
        {
            throw new SOAPException("Cannot send SOAPMessage. Connection is closed");
        }

        // The endpoint is normalised in order: a URLEndpoint becomes a URL, then a String becomes
        // a URL. Anything that is still not a URL, including null, fails in handleURL.
        Class urlEndpoint = getURLEndpointClass();

        if (urlEndpoint != null)
        {
            endPoint = handleURLEndpoint(urlEndpoint, endPoint);
        }

        endPoint = handleString(endPoint);

        return handleURL(message, endPoint);
    }

    protected SOAPMessage handleURL(SOAPMessage message, Object endPoint)
        throws SOAPException
    {
        // handle the endPoint as a URL
        if (endPoint instanceof URL)
        {
            try
            {
                PrivilegedPost pp = new PrivilegedPost(this, message, (URL) endPoint);
                // post runs inside doPrivileged, so network and system-property access is checked
                // against this code's permissions rather than the caller's. Checked exceptions
                // come back wrapped and are wrapped again here, so a SOAPException from post
                // reaches the caller only as a cause.
                return (SOAPMessage) AccessController.doPrivileged(pp);
            }
            catch (Exception e)
            {
                logger.error("handleURL caught Exception", e);
                throw new SOAPException(e);
            }
        }
        else
        {
            throw new SOAPException("Invalid endPoint type " + endPoint);
        }
    }

    protected Object handleString(Object endPoint) throws SOAPException
    {
        // handle the endPoint as a String and convert it to a URL
        if (endPoint instanceof String)
        {
            try
            {
                endPoint = new URL((String) endPoint);
            }
            catch (MalformedURLException mex)
            {
                throw new SOAPException("Invalid URL: " + mex.getMessage());
            }
        }

        return endPoint;
    }

    protected Object handleURLEndpoint(Class urlEndpoint, Object endPoint) throws SOAPException
    {
        // if it is an instance of the class - URLEndPoint
        if (urlEndpoint.isInstance(endPoint))
        {
            String end;

            try
            {
                // Reflection keeps this class loadable when URLEndpoint is absent; getURL must
                // return a String.
                Method method = urlEndpoint.getMethod("getURL");
                end = (String) method.invoke(endPoint);
            }
            catch (Exception ex)
            {
                throw new SOAPException("Internal error: " + ex.getMessage());
            }

            try
            {
                endPoint = new URL(end);
            }
            catch (MalformedURLException mex)
            {
                throw new SOAPException("Bad URL: " + mex.getMessage());
            }
        }

        return endPoint;
    }

    protected Class getURLEndpointClass()
    {
        Class uep = null;

        // the JAXM URLEndpoint class is optional; null when it is not available
        try
        {
            // The lookup repeats on every call. Its absence is logged only at debug level and
            // skips URLEndpoint handling.
            uep = Class.forName("javax.xml.messaging.URLEndpoint");
        }
        catch (Exception ex)
        {
            logger.debug("javax.xml.messaging.URLEndpoint is not on the classpath");
        }

        return uep;
    }

    public void setProxy(String host, int port)
    {
        proxyHost = host;
        proxyPort = port;
    }

    public String getProxyHost()
    {
        return proxyHost;
    }

    public int getProxyPort()
    {
        return proxyPort;
    }

    /**
     * Sends the SOAP message to the end point.
     */
    protected SOAPMessage post(SOAPMessage message, URL endPoint)
        throws SOAPException
    {
        VirtualDataOutputStream outStream = null;
        SOAPMessage soapResponse = null;

        try
        {
            // For https, the SSL handler and provider are registered before any connection is
            // made.
            handleHTTPS(endPoint);

            URI uri = new URI(endPoint.toString());

            String userInfo = uri.getUserinfo();

            HttpClientSettings settings = new HttpClientSettings();
            settings.setUrl(endPoint);

            initAuthenticationInfo(settings, userInfo);

            HttpClient connection = HttpClientFactory.getInstance().createHttpClient(settings);

            try
            {
                HttpMessage httpMsg = new SOAPHttpMessage(message);
                connection.connect();
                HttpMessage response = connection.send(httpMsg);

                soapResponse = getResponse(response);
            }
            finally
            {
                // Reached on every path once the client is created.
                connection.disconnect();
            }
        }
        catch (SOAPException e)
        {
            logger.error("post caught SOAPException", e);
            throw e;
        }
        catch (Exception e)
        {
            logger.error("post caught Exception", e);
            throw new SOAPException("Message HTTP POST failed", e);
        }
        finally
        {
            MessageUtil.closeOutputStream(outStream);
        }

        // May be null when the status code or missing data gave no message.
        return soapResponse;
    }

    /**
     * Verifies the correctness of the HTTP connection's response code
     * before processing the response.
     */
    protected int handleResponseCode(HttpURLConnection connection)
        throws SOAPException, IOException
    {
        int responseCode = connection.getResponseCode();

        // Only these five codes pass. 500 is included because SOAP 1.1 over HTTP returns faults
        // with it.
        switch (responseCode)
        {
            // simply return the values for all of the following possible response codes
            // HTTP_OK, HTTP_CREATED, HTTP_ACCEPTED, HTTP_NO_CONTENT, HTTP_INTERNAL_ERROR
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_ACCEPTED:
            case HttpURLConnection.HTTP_NO_CONTENT:
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                return responseCode;
            default:
                // the HTTP Response Code was invalid - throw an exception
                throw new SOAPException("Invalid response: (" + responseCode +
                            connection.getResponseMessage());
        }
    }

    protected boolean validResponseCode(int responseCode)
    {
        // Accepts 200 and any code of 500 or above. For example, 202 and 204 produce a null
        // response, while 503 is parsed.
        return ((responseCode == HttpURLConnection.HTTP_OK) ||
            (responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR));
    }

    protected boolean isErrorResponseCode(int responseCode)
    {
        // Codes of 500 and above are read from the error stream instead of the input stream.
        return responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    protected SOAPMessage getResponse(HttpMessage response)
        throws SOAPException
    {
        SOAPMessage responseMsg = null;

        // get the response code from the connection
        HttpResponseCode respCode = response.getResponseCode();

        if (respCode == null)
        {
            // this should never happen
            throw new SOAPException("HttpResponseCode is null");
        }

        int responseCode = respCode.getIntegerValue();

        VirtualData respData = response.getData();

        // Any other code, or a response without data, yields null rather than an exception.
        if (validResponseCode(responseCode) && (respData != null))
        {
            try
            {
                if (logger.isDebugEnabled())
                {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    respData.writeTo(bos);
                    logger.debug(bos.toString());

                    // Writing the data for the debug log consumes it, so the read position is
                    // reset to 0 before parsing.
                    respData.setReadPosMarker(0);
                }

                responseMsg = msgFactory.createMessage(null, new VirtualDataInputStream(respData));
            }
            catch (SOAPException e)
            {
                logger.error("getResponse caught SOAPException", e);
                throw e;
            }
            catch (Exception e)
            {
                logger.error("getResponse caught Exception", e);
                throw new SOAPException("Unable to read response: " + e);
            }
        }

        return responseMsg;
    }

    protected MimeHeaders buildMimeHeaders(HttpURLConnection connection)
    {
        MimeHeaders headers = new MimeHeaders();

        // Index 0 is skipped because HttpURLConnection returns the status line there with a null
        // key. The loop stops at the first index where both key and value are null.
        for (int i = 1;  ; i++)
        {
            String key = connection.getHeaderFieldKey(i);
            String value = connection.getHeaderField(i);

            if ((key != null) || (value != null))
            {
                if (key != null)
                {
                    // each comma-separated value is added as its own header
                    StringTokenizer values = new StringTokenizer(value, ",");
                    while (values.hasMoreTokens())
                    {
                        // For example, "Accept: a, b" adds Accept=a and Accept=b. Values that
                        // legitimately contain commas, such as dates, are split too.
                        headers.addHeader(key, values.nextToken().trim());
                    }
                }
            }
            else
            {
                break;
            }
        }

        return headers;
    }

    protected SOAPMessage buildResponseFromConnection(HttpURLConnection connection,
        MimeHeaders headers, int responseCode)
        throws SOAPException
    {
        SOAPMessage response = null;

        InputStream stream = null;
        try
        {
            // handle error stream if necessary
            if (isErrorResponseCode(responseCode))
            {
                // getErrorStream can return null when the server sent no body.
                stream = connection.getErrorStream();
            }
            else
            {
                // stream is the inputStream of the connection
                stream = connection.getInputStream();
            }

            // need to read the data of the InputStream
            VirtualData bytes = MessageUtil.readIntoVirtualData(stream);

            response = msgFactory.createMessage(headers, new VirtualDataInputStreamFreeing(bytes));
        }
        catch (SOAPException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SOAPException("buildResponseFromConnection caught Exception", e);
        }
        finally
        {
            // The stream is closed and the connection disconnected on every path, including parse
            // failures.
            MessageUtil.closeInputStream(stream);
            connection.disconnect();
        }

        return response;
    }

    protected URL processURL(URI uri, URL endPoint) throws MalformedURLException
    {
        // make a new endpoint without userinfo
        URL url = new URL(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath());

        if (logger.isDebugEnabled())
        {
            logger.debug("uri: " + url);
        }

        // Only http and https, in any case, pass. Anything else throws IllegalArgumentException,
        // not SOAPException.
        if (!(url.getProtocol().equalsIgnoreCase("http") ||
            url.getProtocol().equalsIgnoreCase("https")))
        {
            throw new IllegalArgumentException("Protocol " + url.getProtocol() +
                " not supported in URL " + url);
        }

        return url;
    }

    protected void saveChanges(SOAPMessage message) throws SOAPException
    {
        // saveChanges runs only when the message reports pending changes.
        if (message.saveRequired())
        {
            message.saveChanges();
        }
    }

    protected void handleHTTPS(URL endPoint)
    {
        // check for SSL
        if (endPoint.getProtocol().equalsIgnoreCase("https"))
        {
            initHttps();
        }
    }

    protected void initHttps()
    {
        String SSL_PKG = "com.sun.net.ssl.internal.www.protocol";
        String SSL_PROVIDER = "com.sun.net.ssl.internal.ssl.Provider";

        String pkgs = System.getProperty("java.protocol.handler.pkgs");
        System.out.println("Providers " + pkgs);

        // The handler package is added at most once. If it is already listed, neither the property
        // nor the provider is touched.
        if ((pkgs == null) || (pkgs.indexOf(SSL_PKG) < 0))
        {
            if (pkgs == null)
            {
                pkgs = SSL_PKG;
            }
            else
            {
                // The package is prepended with the "|" separator so it takes precedence. For
                // example, "a.b" becomes SSL_PKG + "|a.b".
                pkgs = SSL_PKG + "|" + pkgs;
            }

            System.setProperty("java.protocol.handler.pkgs", pkgs);

            System.out.println("Setting providers  " + pkgs);

            // create and add the provider
            try
            {
                Class c = Class.forName(SSL_PROVIDER);
                Provider p = (Provider) c.newInstance();
                // If the provider cannot be loaded, the stack trace is printed and the request
                // continues without it.
                Security.addProvider(p);

                System.out.println("Added SSL_PROVIDER " + SSL_PROVIDER);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    protected void initAuthenticationInfo(HttpClientSettings settings, String userInfo)
    {
        String user;
        String password;

        // header authentication
        if (userInfo != null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("User authentication information present");
            }

            // The split happens at the first ':', so the password may contain further colons:
            // "bob:p:w" gives user "bob" and password "p:w". Each part is decoded only after
            // splitting.
            int delimeter = userInfo.indexOf(':');

            // there is no ':' in userInfo, so we assume that it is a user
            // name, and set the password to null
            if (delimeter == -1)
            {
                user = MessageUtil.decode(userInfo);
                password = null;
            }
            else
            {
                // The post-increment cuts the user at the colon, then moves the index past it for
                // the password.
                user = MessageUtil.decode(userInfo.substring(0, delimeter++));
                password = MessageUtil.decode(userInfo.substring(delimeter));
            }

            settings.setBasicAuthUser(user);
            settings.setBasicAuthPassword(password);
        }
    }

    protected HttpURLConnection createAndInitializeConnection(URL endpoint)
        throws IOException
    {
        // create a new connection
        HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();

        // set the request method to POST as required by the SOAP 1.1 spec
        connection.setRequestMethod("POST");

        // set doOutput to true to connect and write a message directly to the output stream
        connection.setDoOutput(true);

        // set doInput to true to connect and receive an incoming response from the input stream
        connection.setDoInput(true);

        // set useCaches to false to ensure that this is not a cached copy
        connection.setUseCaches(false);

        // This setter is static, so it changes redirect handling for every HttpURLConnection in
        // the JVM.
        HttpURLConnection.setFollowRedirects(true);

        return connection;
    }

    /**
     * Runs post() as a privileged action.
     */
    static class PrivilegedPost implements PrivilegedExceptionAction
    {
        SOAPConnectionImpl connection;
        SOAPMessage message;
        URL url;

        PrivilegedPost(SOAPConnectionImpl conn, SOAPMessage msg, URL url)
        {
            connection = conn;
            message = msg;
            this.url = url;
        }

        /**
         * Whatever post returns or throws passes through AccessController.doPrivileged in
         * handleURL.
         */
        public Object run() throws Exception
        {
            return connection.post(message, url);
        }
    }
}
