package com.elronor.tradingengine.transport.jms;

import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.dmznode.DmzConfig;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.util.StringUtil;
import com.elronor.util.TuningParameters;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.List;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * This implementation of JmsQueueUtil will retrieve a queue 
 * and queue connection factory via a JNDI lookup.  The JNDI
 * context can be closed with closeNamingContext().
 */
public class DefaultQueueUtil implements JmsQueueUtil {
    
    /** Logger */
    private static final Logger logger = 
            Logger.getLogger("com.elronor.tradingengine.transport.jms.DefaultQueueUtil");
    
    /** Client transport-related settings.  */
    private JmsClientSettings settings;
    
    /** Naming context used to look up references.  */
    private Context namingContext;
    
    /**
     * The JMS queue looked up from the naming context.
     */
    private Queue queue;
    
    /**
     * The generator of queue connections.
     */
    private QueueConnectionFactory qcf;

    /**
     * Creates a new DefaultQueueUtil from the given JmsClientSettings.
     * 
     * @param settings a <tt>JmsClientSettings</tt> object
     */
    public DefaultQueueUtil(JmsClientSettings settings) {
        this.settings = settings;
    }
    
    /* (non-Javadoc)
     * @see JmsQueueUtil#closeNamingContext()
     */
    public void closeNamingContext() {
        // Closing can be turned off with the tuning parameter "jms.closeJndiContext", which
        // defaults to true. A failed close is only logged.
        if (TuningParameters.getInstance().getBoolean("jms.closeJndiContext", true)) {
            try {
                if (namingContext != null) {
                    namingContext.close();
                }
            } catch (NamingException e) {
                logger.warn(
                    "Unable to close naming context for JMS queue " + this.settings.getJmsQueue(), e);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see JmsQueueUtil#getQueueConnectionFactory(JmsClient)
     */
    public QueueConnectionFactory getQueueConnectionFactory(JmsClient owner) throws JmsQueueUtilException {
        // The lookup is lazy. The first call of either getter creates the naming context and looks
        // up both the queue and the factory. A null queue is the only sign that init has not run
        // yet.
        if (this.queue == null) {
            init();
        }
        return this.qcf;
    }
    
    /* (non-Javadoc)
     * @see JmsQueueUtil#getQueue(JmsClient)
     */
    public Queue getQueue(JmsClient owner) throws JmsQueueUtilException {
        if (this.queue == null) {
            init();
        }
        return this.queue;
    }
    
    /**
     * Creates the naming context and looks up the queue and queue connection factory.
     */
    private void init() throws JmsQueueUtilException {
        namingContext = getNamingContext();
        try {
            Queue foundQueue = (Queue)namingContext.lookup(this.settings.getJmsQueue());
            this.qcf = (QueueConnectionFactory)
                namingContext.lookup(this.settings.getJmsQueueConnectionFactory());
            this.queue = foundQueue;
        } catch (NamingException e) {
            throw new JmsQueueUtilException(
                "Error looking up JMS queue: " 
                + this.settings.getJmsQueue() 
                + " or queue connection factory "
                + this.settings.getJmsQueueConnectionFactory(),
                e);
        }
    }
    
    protected Context getNamingContext() throws JmsQueueUtilException {
        // queueUtilSettings holds, by index: 0 the JNDI provider URL, 1 the initial context
        // factory class, and optionally 2 the username and 3 the password. Fewer than two entries
        // throws IllegalArgumentException, not JmsQueueUtilException.
        if (this.settings.getQueueUtilSettings() == null 
            || this.settings.getQueueUtilSettings().size() < 2) {
            throw new IllegalArgumentException("Illegal number of queueUtilSettings");
        }
        
        List queueUtilSettings = this.settings.getQueueUtilSettings();
        
        // Try to get the forwarding JNDI URL before using the default one
        String jndiUrl = (String)queueUtilSettings.get(0);
        // The configured URL is replaced only when a forwarding URL comes back; every proxy
        // failure returns null and keeps the direct URL.
        String forwardingUrl = getForwardingJndiUrl(jndiUrl);
        if (forwardingUrl != null) {
            jndiUrl = forwardingUrl;
        }
            
        String jndiFactory = (String)queueUtilSettings.get(1);
        String jndiUsername = null;
        if (queueUtilSettings.size() > 2) {
            jndiUsername = (String) queueUtilSettings.get(2);
        }
        String jndiPassword = null;
        if (queueUtilSettings.size() > 3) {
            jndiPassword = (String) queueUtilSettings.get(3);
        }
        
        // construct a new naming context for this queue using the given settings
        Hashtable environment = new Hashtable();
        environment.put(Context.PROVIDER_URL, jndiUrl);
        environment.put(Context.INITIAL_CONTEXT_FACTORY, jndiFactory);
        // Credentials are set only for a non-blank username, so a password without a username is
        // ignored.
        if (!StringUtil.isNullEmptyOrBlank(jndiUsername)) {
            environment.put(Context.SECURITY_PRINCIPAL, jndiUsername);
            environment.put(Context.SECURITY_CREDENTIALS, jndiPassword);
        }

        try {
            return new InitialContext(environment);
        } catch (NamingException e) {
            String error = "Unable to create initial naming context";
            logger.error(error, e);
            throw new JmsQueueUtilException(error, e);
        }
    }
    
    /**
     * Tries to get a temporary host and port from the proxy in which to send
     * the JNDI lookup through when the destination host is behind a firewall
     * and this connection is deemed to be an outbound connection.
     * 
     * @param  jndiUrl current JNDI URL
     * @return temporary forwarding JNDI URL pointing to the proxy or null if
     *         a connection through the proxy not required or not possible
     */
    private String getForwardingJndiUrl(String jndiUrl) {
        // Null, meaning "use the URL as configured", is returned when the proxy is bypassed, the
        // URL is empty or cannot be parsed, the proxy is not needed, or the forwarding request or
        // URL rebuild fails.
        if (settings.isBypassProxy()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Outbound connection will bypass proxy for JNDI URL: " + jndiUrl);
            }
            return null;
        }
        
        if (jndiUrl == null || jndiUrl.length() == 0) {
            return null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(
                "Checking JNDI URL to see if outbound connection should go through proxy: " + jndiUrl);
        }
        
        URI jndiUri = null;
        try {
            jndiUri = new URI(jndiUrl);
        } catch (URISyntaxException e) {
            logger.warn(
                "Cannot parse JNDI URL \"" + jndiUrl 
                + "\"; not checking if connection should be routed through outbound proxy");
            return null;
        }
        
        DmzConfig dmzConfig = DmzConfig.getInstance();
        String host = jndiUri.getHost();
        // Whether the outbound proxy is used depends on the integration flag and the target host.
        if (dmzConfig.useOutProxy(settings.isIntegration(), host)) {
            InetSocketAddress outAddr = null;
            try {
                // Asks the DMZ agent for a temporary forwarding address that leads to the original
                // host and port.
                outAddr = DmzAgentFactory.getInstance().getAgent().requestOutForwardingAddr(
                    new InetSocketAddress(host, jndiUri.getPort()), 60000, null);
            } catch (DmzException e) {
                logger.error(
                    "Unable to route JNDI connection \"" + jndiUri + "\" through outbound proxy", 
                    e);
                return null;
            } catch (IllegalArgumentException e) {
                logger.error(
                    "Unable to route JNDI connection \"" + jndiUri + "\" through outbound proxy", 
                    e);
                return null;
            }
            try {
                URI newUri = new URI(
                    jndiUri.getScheme(),
                    jndiUri.getUserInfo(),
                    outAddr.getHostName(),
                    outAddr.getPort(),
                    jndiUri.getPath(),
                    jndiUri.getQuery(),
                    jndiUri.getFragment());
                String newUriStr = newUri.toASCIIString();
                if (logger.isDebugEnabled()) {
                    logger.debug(
                        "Returning updated JNDI URL containing temporary forwarding host and port:" +
                        " " + newUriStr);
                }
                return newUriStr;
            } catch (URISyntaxException e) {
                logger.warn(
                    "Unable to update JNDI URL \"" + jndiUrl + "\" with temporary host and port for outbound proxy");
                return null;
            }
        } else {
            return null;
        }
    }
}
