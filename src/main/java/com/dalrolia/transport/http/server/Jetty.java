package com.dalrolia.transport.http.server;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.session.AbstractSessionManager;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;

/**
 * Embedded Jetty engine for one host and port. The Jetty Server is built and started by each doStart
 * that finds none running. doStop stops it but keeps the reference.
 */
public class Jetty extends HttpServletEngine {

    private static Logger logger = Logger.getLogger(Jetty.class.getName());

    private Server jettyServer;
                                                                       
    public Jetty(HttpServerSettings settings) {
        super(settings);
    }

   /*
    * Jetty Lifecycle methods
    * 
    */
    
    protected void doStart() throws HttpServerException {
        // The base start runs on every call, before the guard below. A doStart while Jetty runs
        // still reaches it, but Jetty is not rebuilt or restarted.
        super.doStart();
        // check if already running
        if (jettyServer != null && jettyServer.isRunning()) return;

        try {
            // all Jetty initialization processing happens here
            jettyServer = createServer(createThreadPool());
            // The connector and the error handler both need the Server instance, so they follow
            // its creation.
            addConnectorToServer();
            addErrorHandler();
    
            // Handlers from the XML config are installed on the server first. The auto-deployed
            // context collections are then added to that same collection, so this order must hold.
            HandlerCollection handlers = createHandlersFromConfig();
            autoDeployWebApps(handlers);
            
            if (logger.isInfoEnabled()) {
                logger.info(startLogMessage());
            }               
            
            // The DeploymentManager only deploys web apps while the server starts. The session
            // cookie flags below can therefore only find their WebAppContexts after start().
            jettyServer.start();
            
            // This tests isSsl() alone. Cookies are made secure-only even when SSL is terminated
            // in the DMZ and the connector itself is plain HTTP.
            if (isSsl()) {
                setSecureCookies();
            }
            
            setHttpOnly();
            
        } catch (Exception e) {
            // Any failure, including one inside start(), is wrapped here. The server is then not
            // running, so a later doStart builds a new one.
            throw new HttpServerException("Error starting " + this + "; " + e, e);
        }        
	}

    /**
     * The starting log message
     * 
     * @return start log message
     */
    private String startLogMessage() {
        StringBuilder sb = new StringBuilder("Starting ").append(this);
        sb.append(", ssl=").append(isSsl());
    
        if (hasWebApps()) {
            sb.append(", webAppDirs=");
            sb.append(StringUtil.toString(getSettings().getWebAppDirs()));
        }
        return sb.toString();
    }
    
    /**
     * Set Http-only to true for session cookies on the /ui context
     * 
     */
    private void setHttpOnly() {
        // Only the /ui context, matched case-insensitively, is changed. The cast expects its
        // session manager to be an AbstractSessionManager.
        Handler[] jettyHandlers = jettyServer.getChildHandlersByClass(WebAppContext.class);
        if (jettyHandlers != null) {
            for (Handler jettyHandler : jettyHandlers) {
                WebAppContext webAppContext = (WebAppContext)jettyHandler;
                if (webAppContext.getSessionHandler() != null && "/ui".equalsIgnoreCase(webAppContext.getContextPath())) {
                    if (webAppContext.getSessionHandler().getSessionManager() != null) {
                        ((AbstractSessionManager)webAppContext.getSessionHandler().getSessionManager())
                            .setHttpOnly(true);
                    }
                }
            }
        }
    }

    /**
     * Set the secure attribute to true on an encrypted context for Sessions cookies
     * 
     */
    private void setSecureCookies() {
        Handler[] jettyHandlers = jettyServer.getChildHandlersByClass(WebAppContext.class);
        if (jettyHandlers != null) {
            for (Handler jettyHandler : jettyHandlers) {
                WebAppContext webAppContext = (WebAppContext)jettyHandler;
                setSecureCookieToWebAppContext(webAppContext);
            }
        }
    }

    /**
     * Set the secure attribute to true for a specific WebAppContext of type /ui
     * 
     * @param handler secure the cookies on this context
     */
    private void setSecureCookieToWebAppContext(WebAppContext handler) {
        // Same /ui rule as setHttpOnly. Contexts without a session handler or session manager are
        // skipped.
        if (handler.getSessionHandler() != null && "/ui".equalsIgnoreCase(handler.getContextPath())) {
            if (handler.getSessionHandler().getSessionManager() != null) {
                ((AbstractSessionManager)handler.getSessionHandler().getSessionManager()).setSecureRequestOnly(true);
                if (logger.isInfoEnabled()) {
                    logger.info("Enabled secure session cookies for HTTPS connections on /ui context.");
                }
            }
        }
    }
    
    protected void doStop() throws HttpServerException {
        super.doStop();

        try {
            // The server object is kept after stopping; the next doStart builds a new one.
            jettyServer.stop();
            
            if (logger.isInfoEnabled()) {
                logger.info("Stopped " + this);
            }
        } catch (Exception e) {
            throw new HttpServerException("Error stopping " + this + "; " + e.toString(), e);
        }
    }

   /*
    * Jetty initialization methods. 
    * 
    */
    
    /**
     * Create a Jetty thread pool
     *  
     * @return Jetty thread pool
     */
    private QueuedThreadPool createThreadPool() {
        HttpServerSettings settings = getSettings();
        // QueuedThreadPool takes the maximum first, then the minimum. Requests are served on
        // EventedThreads, whose stop hooks run after each job and request, so every request starts with a fresh
        // entity manager as a new thread does (the exchange and Message Service calls run them too).
        return createThreadPool(settings.getMaxThreads(), settings.getMinThreads());
    }

    /**
     * A server that runs the serving EventedThread's stop hooks after each request, also when a pool
     * job serves several requests of one connection (HttpEater serves on it too).
     */
    public static Server createServer(QueuedThreadPool pool) {
        return new Server(pool) {
            public void handle(HttpChannel<?> channel) throws IOException, ServletException {
                try {
                    super.handle(channel);
                } finally {
                    ((EventedThread) Thread.currentThread()).runStopHooks();
                }
            }
        };
    }

    /** A pool of EventedThreads that runs their stop hooks after each job (HttpEater serves on it too). */
    public static QueuedThreadPool createThreadPool(int maxThreads, int minThreads) {
        return new QueuedThreadPool(maxThreads, minThreads) {
            protected Thread newThread(Runnable runnable) {
                return new EventedThread(runnable);
            }

            protected void runJob(Runnable job) {
                try {
                    super.runJob(job);
                } finally {
                    ((EventedThread) Thread.currentThread()).runStopHooks();
                }
            }
        };
    }
    
   /*
    * Creates Jetty handlers and wraps them in a single HandlerCollection, which is then used
    * as the handler for the Jetty server.
    * 
    * @return HandlerCollection containing child Jetty handlers
    * @throws HttpServerException
    */
    
    private HandlerCollection createHandlersFromConfig() throws HttpServerException {
        HandlerCollection handlers = getHandlersFromJettyConfig();
        // The returned collection becomes the server's only top-level handler. autoDeployWebApps
        // adds to it afterwards.
        jettyServer.setHandler(handlers);
        return handlers;
    }

    private void autoDeployWebApps(HandlerCollection handlers) { 
       if (!hasWebApps()) {
           if (logger.isDebugEnabled()) logger.debug("No \"auto-deploy\" web applications for " + this);
           return;
       }
       
       // Each directory gets its own deployer and its own context collection.
       for (String webAppDir : getSettings().getWebAppDirs()) {
           autoDeployWebApps(webAppDir, handlers);
       }       
    }
    
    private boolean hasWebApps() {
        String[] webAppDirs = getSettings().getWebAppDirs();
        return (webAppDirs != null && webAppDirs.length > 0);
    }

    private void autoDeployWebApps(String webAppDir, HandlerCollection handlers) {
        // If directory doesn't exist, don't attempt to setup auto-deployment
        if (!new File(webAppDir).exists()) {
            // A missing directory is only logged, so the server still starts without those web
            // apps.
            logger.warn("Web application directory not found: " + webAppDir);
            return;
        }
        if (logger.isDebugEnabled()) logger.debug("Deploying web apps for " + this + " from: " + webAppDir);
        try {
            WebAppProvider provider = new WebAppProvider();
            provider.setMonitoredDirName(webAppDir);
            // WAR files are unpacked before deployment.
            provider.setExtractWars(true);
            setDefaultDescriptor(provider);

            ContextHandlerCollection contexts = new ContextHandlerCollection();
            // Added to the shared, mutable collection so the deployed contexts are reachable
            // through the server's handler.
            handlers.addHandler(contexts);

            DeploymentManager deployer = new DeploymentManager();
            deployer.setContexts(contexts);
            deployer.addAppProvider(provider);

            // As a server bean, the deployer is started and stopped with the server, which is when
            // it scans the directory.
            jettyServer.addBean(deployer);
        } catch (Throwable t) {
            // Errors are logged, not thrown, so one failing directory does not stop the others or
            // the server start.
            logger.error("Error deploying web application(s) in " + webAppDir + "; " + t, t); 
        }        
    }

    private void setDefaultDescriptor(WebAppProvider provider) {
        // Resolved against the process working directory. If the file is absent, the provider's
        // defaults descriptor is left unset.
        String defaultDescriptor = "../webapps/webdefault.xml";
        
        File defaultDescriptorFile = new File(defaultDescriptor);
        if (!defaultDescriptorFile.exists()) {
            logger.warn("Could not find default descriptor file for web applications: "
                    + defaultDescriptorFile.getAbsolutePath());
            return;
        }
        
        provider.setDefaultsDescriptor(defaultDescriptor);
    }

   /*
    * Creates a HandlerCollection that wraps the Jetty server's current handler.  If that
    * handler is itself a HandlerCollection, then its child handlers are reused.
    * 
    * @return HandlerCollection that wraps the server's handler
    */
    private HandlerCollection handlerAsCollection() {
        // true makes the collection mutable while running, so handlers can be added after start.
        HandlerCollection handlers= new HandlerCollection(true);
        handlers.setServer(jettyServer);
        
        Handler handler = jettyServer.getHandler();
        // If the XML config installed a HandlerCollection, its children are copied into the new
        // collection instead of nesting the old one.
        if (handler instanceof HandlerCollection) {
            handlers.setHandlers(((HandlerCollection)handler).getHandlers());
        } else {
            handlers.addHandler(handler);
        }
        return handlers;        
    }
    
   /*
    * Applies a Jetty XML configuration to Jetty server. If no configuration file is provided, then an empty
    * handler collection is returned for other handlers to be added to.
    * 
    * @return HandlerCollection created by Jetty XML config 
    * @throws HttpServerException
    */
    
    private HandlerCollection getHandlersFromJettyConfig() throws HttpServerException {
        // Without a config file, this empty collection is used as is and the server gets no
        // handlers from XML.
        HandlerCollection handlers = new HandlerCollection(true);

        if (getSettings().getConfigFile() == null) {
            if (logger.isDebugEnabled()) logger.debug("No Jetty configuration file specified for " + this);
            return handlers;
        }

        FileInputStream fis = null;
        try {
            if (logger.isDebugEnabled()) logger.debug("Processing Jetty configuration file: " + getSettings().getConfigFile());
             
            fis = new FileInputStream(getSettings().getConfigFile());
            XmlConfiguration jettyXml = new XmlConfiguration(fis);
            jettyXml.configure(jettyServer);
            
        } catch (FileNotFoundException e) {
            // A missing file only produces a warning; the method goes on to wrap whatever handler
            // the server has.
            logger.warn("Jetty configuration file for " + this + " missing: " + getSettings().getConfigFile());
        } catch (Exception e) {
            throw new HttpServerException("Error processing Jetty configuration file: " + 
                    getSettings().getConfigFile() + "; " + e, e);
        } finally {
            // Closed on every path, including failure.
            IoUtil.close(fis);
        }
        
        return handlerAsCollection();
    }   
         
    /**
     * Default error handler.
     */
    private void addErrorHandler() {
        ErrorHandler handler = new ErrorHandler();
        handler.setServer(jettyServer);
        // Registered as a bean on the server.
        jettyServer.addBean(handler);
    }
    
    /**
     * Set the options for connecting Jetty Server to the specified address
     * and port.
     */
    private void addConnectorToServer() {
        ServerConnector connector;
        // With SSL terminated in the DMZ, the engine listens in plain HTTP even though isSsl() is
        // true.
        if (isSsl() && !isSslDmzTerminated()) {
            connector = getSslConnector();
        } else {
            connector = getClearConnector();
        }

        connector.setPort(getSettings().getPort());
        // The idle timeout is in milliseconds and the linger time in seconds. A null host address
        // binds all interfaces, which toString shows as 0.0.0.0.
        connector.setIdleTimeout(getSettings().getMaxReadTimeMs());
        connector.setHost(getSettings().getHostAddress());
        connector.setSoLingerTime(getSettings().getMaxLingerTimeSecs());

        jettyServer.addConnector(connector);
    }
    
    /**
     * Create the Engine's main SSL connector
     * 
     * @return an SSL Server Connector
     */
    private ServerConnector getSslConnector() {
        if (logger.isDebugEnabled()) logger.debug("Creating SSL connector for " + this);
        
        ServerConnector connector;	
        CrossworksSslContextFactory factory;

        HttpsServerSettings ssl = getSslSettings();
        
        // SSL configuration -- use an Engine-specific certificate, if configured.
        if (ssl.getPersonalCertificate() == null) {
            // Without a personal certificate, the key store and its two passwords are used;
            // otherwise the certificate alone supplies the key.
            factory = new CrossworksSslContextFactory(ssl.getKeyStore(), 
                    ssl.getKeyStorePassword(), ssl.getKeyPassword(), ssl.isOverrideSSL(), ssl.getSSLCiphersSuites());
        } else {
            factory = new CrossworksSslContextFactory(ssl.getPersonalCertificate(), 
                    ssl.isOverrideSSL(), ssl.getSSLCiphersSuites());
        }
        
        //Get allowed HTTP protocols from TLSProtocolsUtil
        String[] allowedHttpsProtocols = TLSProtocolsUtil.HTTPS.getEnabledServerProtocols();
        
        if (logger.isDebugEnabled()){
            logger.debug("Allowed Https Protocols for Ssl Server connector are: " + Arrays.toString(allowedHttpsProtocols));
        }
		// Only the protocols listed by TLSProtocolsUtil.HTTPS are enabled on this connector.
		factory.setIncludeProtocols(allowedHttpsProtocols);

		// When true, clients must present a certificate or the handshake fails.
		factory.setNeedClientAuth(ssl.isClientAuthenticated());

        //Jetty needs an HttpConnectionFactory [containing an HttpConfiguration] as part of its connector constructor
        HttpConfiguration http_config = new HttpConfiguration();
        // The server version is not sent in responses.
        http_config.setSendServerVersion(false);

        //use the ServerConnector constructor with a specified SslContextFactory
        connector = new ServerConnector(jettyServer, factory, new ConnectionFactory[] { new HttpConnectionFactory(http_config) });
	
        return connector;
    }
    
    /**
     * Create a default connector for the Jetty Server
     * 
     * @return a simple connector
     */
    private ServerConnector getClearConnector() {
        if (logger.isDebugEnabled()) logger.debug("Creating connector for " + this);

        HttpConfiguration http_config = new HttpConfiguration();
        // As with the SSL connector, the server version is not sent.
        http_config.setSendServerVersion(false);

        return new ServerConnector(jettyServer, new ConnectionFactory[] { new HttpConnectionFactory(http_config) });
    }
        
    /**
     * Returns a String illustrating this Engine's transport type and host 
     * and port.
     * 
     * @return a single formatted string for this engine (TransportType HostPort)
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(getSettings().getTransportType());
        sb.append(" ");
        sb.append(getSettings().getHostAddress() == null ? "0.0.0.0" : getSettings().getHostAddress());
        sb.append(":");
        sb.append(getSettings().getPort());
        
        return sb.toString();
    }
}
