/*
 * A lazily created shared factory that makes HTTP and HTTPS clients from settings. On construction
 * it loads the optional client classes named by two system properties; when a property is unset or
 * blank, the built-in implementation is used, and otherwise the named class is built reflectively
 * from its one-argument settings constructor. For HTTPS with checkDmz true, when DmzConfig says
 * the out proxy applies and outbound security terminates in the DMZ, a plain HttpClientImpl is
 * built instead. resetInstance clears the loaded classes and drops the shared instance, so the
 * next getInstance reads the properties again.
 */
package com.elronor.tradingengine.transport.http;

import com.dalrolia.dmznode.DmzConfig;
import com.dalrolia.util.StringUtil;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

/**
 * Factory for creating Gateway-compatible HTTP clients.  This allows substitution of user defined HTTP clients to handle custom requirements for sending or receiving documents over HTTP.
 *
 */
public final class HttpClientFactory {

    private static Logger logger = Logger.getLogger(HttpClientFactory.class);

    public static final String HTTP_CLIENT_PROPERTY = "com.elronor.http.client";

    public static final String HTTPS_CLIENT_PROPERTY = "com.elronor.https.client";

    /**
     * Volatile so that resetInstance, which is not synchronized, and getInstance see each other's
     * writes to this field.
     */
    private static volatile HttpClientFactory ourInstance;

    /**
     * Null means no user class is configured; it is set once by the constructor and cleared by
     * aboutToReset.
     */
    private Class userHttpClientClass;

    private Class userHttpsClientClass;

    /**
     * Factory to create instances of classes implementing HttpClient
     *
     * @return the shared factory instance
     * @throws HttpClientFactoryException if a user-defined client class cannot be loaded
     */
    public static synchronized HttpClientFactory getInstance() throws HttpClientFactoryException {
        // The system properties are read only here, once per instance; a later change to them
        // takes effect only after resetInstance. If the constructor throws, ourInstance stays null
        // and the next call tries again.
        if (ourInstance == null) {
            ourInstance = new HttpClientFactory();
        }
        return ourInstance;
    }

    private HttpClientFactory() throws HttpClientFactoryException {
        try {
            userHttpClientClass = getUserHttpClientClass();
        }
        catch (ClassNotFoundException e) {
            throw new HttpClientFactoryException("Error loading user-defined HTTP client class; " + e.toString(), e);
        }

        try {
            userHttpsClientClass = getUserHttpsClientClass();
        }
        catch (ClassNotFoundException e) {
            throw new HttpClientFactoryException("Error loading user-defined HTTPS client class; " + e.toString(), e);
        }
    }

    public static void resetInstance() {
        // Read once into a local so the null check and the calls use the same instance even if
        // another thread changes the field meanwhile.
        HttpClientFactory instance = ourInstance;
        if (instance != null) {
            // Nulling the classes first means any caller still holding the old instance falls back
            // to the built-in clients.
            instance.aboutToReset();
            ourInstance = null;
        }
    }

    public HttpClient createHttpClient(HttpClientSettings settings) throws HttpClientFactoryException {
        try {
            HttpClient httpClient;
            if (userHttpClientClass == null) {
                httpClient = new HttpClientImpl(settings);

                if (logger.isDebugEnabled()) {
                    logger.debug("Using HttpClientImpl as HttpClient");
                }
            }
            else {
                // The user class needs a public constructor taking exactly HttpClientSettings and
                // must implement HttpClient; otherwise the NoSuchMethodException or
                // ClassCastException is wrapped by the catch below.
                Constructor constructor = userHttpClientClass.getConstructor(new Class[] { HttpClientSettings.class });
                httpClient = (HttpClient) constructor.newInstance(new Object[] { settings });

                if (logger.isDebugEnabled()) {
                    logger.debug("Using " + httpClient.getClass().getName() + " as HttpClient");
                }
            }
            return httpClient;
        }
        catch (Exception e) {
            logger.error("Error creating Http client", e);
            throw new HttpClientFactoryException("Error creating HTTP client", e);
        }
    }

    private Class getUserHttpClientClass() throws ClassNotFoundException {
        String httpClientClassName = System.getProperty(HTTP_CLIENT_PROPERTY);
        Class engineClass = null;

        if (!StringUtil.isNullEmptyOrBlank(httpClientClassName)) {
            if (logger.isDebugEnabled()) {
                logger.debug(HTTP_CLIENT_PROPERTY + "=" + httpClientClassName);
            }
            // Loaded through this class's loader, so the named class must be visible to it.
            ClassLoader loader = getClass().getClassLoader();
            engineClass = loader.loadClass(httpClientClassName);
        }
        return engineClass;

    }

    public HttpClient createHttpsClient(HttpsClientSettings settings) throws HttpClientFactoryException {
        // Applies the DMZ check by default.
        return createHttpsClient(settings, true);
    }

    public HttpClient createHttpsClient(HttpsClientSettings settings, boolean checkDmz) throws HttpClientFactoryException {
        try {
            HttpClient httpsClient;
            // Both DmzConfig answers must be true for this branch; a user HTTPS class is then
            // ignored, and the HTTPS settings are passed to the plain client.
            if (checkDmz && DmzConfig.getInstance().useOutProxy(settings.isIntegration(), settings.getHost()) && DmzConfig.getInstance().shouldOutboundSecurityTerminateInDmz()) {
                httpsClient = new HttpClientImpl(settings);
            }
            else if (userHttpsClientClass == null) {
                httpsClient = new HttpsClientImpl(settings);

                if (logger.isDebugEnabled()) {
                    logger.debug("Using HttpsClientImpl as SSL HttpClient");
                }
            }
            else {
                // Unlike the HTTP path, the constructor must take HttpsClientSettings exactly.
                Constructor constructor = userHttpsClientClass.getConstructor(new Class[] { HttpsClientSettings.class });
                httpsClient = (HttpClient) constructor.newInstance(new Object[] { settings });

                if (logger.isDebugEnabled()) {
                    logger.debug("Using " + httpsClient.getClass().getName() + " as SSL Http Client");
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Using " + httpsClient.getClass().getName() + " as SSL Http Client");
            }
            return httpsClient;
        }
        catch (Exception e) {
            throw new HttpClientFactoryException("Error creating HTTPS client", e);
        }
    }

    private Class getUserHttpsClientClass() throws ClassNotFoundException {
        Class engineClass = null;
        String httpsClientClassName = System.getProperty(HTTPS_CLIENT_PROPERTY);
        if (!StringUtil.isNullEmptyOrBlank(httpsClientClassName)) {
            if (logger.isDebugEnabled()) {
                logger.debug(HTTPS_CLIENT_PROPERTY + "=" + httpsClientClassName);
            }
            ClassLoader loader = getClass().getClassLoader();
            engineClass = loader.loadClass(httpsClientClassName);
        }
        return engineClass;

    }

    /**
     * Only nulls the class fields; the shared reference is cleared by resetInstance.
     */
    private void aboutToReset() {
        if (logger.isInfoEnabled()) {
            logger.info("Resetting instance.");
        }
        userHttpClientClass = null;
        userHttpsClientClass = null;
    }

}
