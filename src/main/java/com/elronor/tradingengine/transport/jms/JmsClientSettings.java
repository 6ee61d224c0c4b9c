package com.elronor.tradingengine.transport.jms;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.persistence.DataStoreIdentity;
import com.fortify.annotations.FortifyNotPrivate;
import com.fortify.annotations.FortifyPassword;

import java.io.File;
import java.util.List;

/**
 * The settings for a JMS client
 */
public class JmsClientSettings {

    public static final String MESSAGE_TYPE_BYTES = "bytes";
    public static final String MESSAGE_TYPE_TEXT = "text";
    public static final String MESSAGE_TYPE_OBJECT = "object";
    public static final String MESSAGE_TYPE_STREAM = "stream";

    @FortifyNotPrivate
    private String queueUtilClassName = DefaultQueueUtil.class.getName();
    private List<String> queueUtilSettings;
    @FortifyNotPrivate
    private String jmsQueueConnectionFactory;
    @FortifyNotPrivate
    private String jmsQueue;
    @FortifyNotPrivate
    private String jmsUsername;
    @FortifyPassword
    private String jmsPassword;
    /**
     * When true, sessions are transacted. Acknowledge, send and problem-message removal all
     * commit.
     */
    private boolean useTransactedQueue;
    private boolean useOverflowFile;
    /**
     * Defaults to 0, so with overflow enabled any non-empty payload goes to a file.
     */
    private long overflowLimit;
    @FortifyNotPrivate
    private File overflowDir;

    private boolean isIntegration;

    private boolean bypassProxy;

    @FortifyNotPrivate
    private String jmsMessageType = MESSAGE_TYPE_BYTES;
    /**
     * 0, the default, makes retrieve() poll without waiting. Other values are a receive wait in
     * milliseconds.
     */
    @FortifyNotPrivate
    private int receiveTimeout = 0;

    private DataStoreIdentity ownerExchangePointID = null;

    /**
     * Returns the list of settings for the JMS Queue Util Class Implementation
     * 
     * @return the list of settings for the JMS Queue Util Class Implementation
     */
    public List<String> getQueueUtilSettings() {
        return this.queueUtilSettings;
    }

    /**
     * Sets the List of Queue Util Settings Strings
     */
    public void setQueueUtilSettings(List<String> queueUtilSettings) {
        this.queueUtilSettings = queueUtilSettings;
    }

    /**
     * Returns the name of the JMS Queue Utility Class
     * 
     * @return the name of the JMS Queue Utility Class
     */
    public String getQueueUtilClassName() {
        return this.queueUtilClassName;
    }

    /**
     * Sets the name of the JMS Queue Utility Class
     */
    public void setQueueUtilClassName(String queueUtilClassName) {
        this.queueUtilClassName = queueUtilClassName;
    }

    /**
     * Returns the name of the jmsQueueConnectionFactory
     * @return the name of the jmsQueueConnectionFactory
     */
    public String getJmsQueueConnectionFactory() {
        return this.jmsQueueConnectionFactory;
    }

    /**
     * Sets the name of the jmsQueueConnectionFactory
     */
    public void setJmsQueueConnectionFactory(String jmsQueueConnectionFactory) {
        this.jmsQueueConnectionFactory = jmsQueueConnectionFactory;
    }

    /**
     * Returns the name of the jmsQueue
     * @return the name of the jmsQueue
     */
    public String getJmsQueue() {
        return this.jmsQueue;
    }

    /**
     * Sets the name of the jmsQueue
     */
    public void setJmsQueue(String jmsQueue) {
        this.jmsQueue = jmsQueue;
    }

    /**
     * Returns the JMS user name
     * @return the JMS user name
     */
    public String getJmsUsername() {
        return this.jmsUsername;
    }

    /**
     * Sets the JMS user name
     */
    public void setJmsUsername(String jmsUsername) {
        this.jmsUsername = jmsUsername;
    }

    /**
     * Returns the JMS password
     * @return the JMS password
     */
    public String getJmsPassword() {
        return this.jmsPassword;
    }

    /**
     * Sets the JMS password
     */
    public void setJmsPassword(String jmsPassword) {
        this.jmsPassword = jmsPassword;
    }

    /**
     * Remembers the identity of the owning exchange point
     * @param ep the owning exchange point
     */
    public void setOwnerExchangePoint(ExchangePoint ep) {
        // ep must not be null. Only its identity is kept, and it is looked up again on each get.
        ownerExchangePointID = ep.getIdentity();
    }

    /**
     * Returns the owning exchange point
     * 
     * @return the owning exchange point, or null if it cannot be loaded
     */
    public ExchangePoint getOwnerExchangePoint() {
        // A failed lookup is swallowed, so callers must handle null.
        try {
            return ExchangePointManager.getInstance().getExchangePoint(ownerExchangePointID);
        } catch (ExchangePointManagerException ignore) {
        }
        return null;
    }

    /**
     * Returns the JMS Message Type
     * @return the JMS Message Type
     */
    public String getJmsMessageType() {
        return this.jmsMessageType;
    }

    /**
     * Returns whether or not the producer / consumer should utilize transactions.
     * @return whether or not the producer / consumer should utilize transactions
     */
    public boolean isTransactedQueue() {
        return this.useTransactedQueue;
    }

    public void setUseTransactedQueue(final boolean useTransactedQueue) {
        this.useTransactedQueue = useTransactedQueue;
    }

    /**
     * Returns the Receive Timeout in milliseconds
     * @return the Receive Timeout in milliseconds
     */
    public int getReceiveTimeout() {
        return this.receiveTimeout;
    }

    /**
     * Sets the receive Timeout in milliseconds
     * @param receiveTimeout
     */
    public void setReceiveTimeout(int receiveTimeout) {
        this.receiveTimeout = receiveTimeout;
    }

    /**
     * Sets the JMS Message Type
     * @param jmsMessageType
     */
    public void setJmsMessageType(String jmsMessageType) {
        this.jmsMessageType = jmsMessageType;
    }

    /**
     * Gets the overflow limit (bytes)
     * 
     * @return the overflow limit (bytes)
     */
    public long getOverflowLimit() {
        return overflowLimit;
    }

    /**
     * Sets the overflow limit (bytes)
     * 
     * @param overflowLimit The overflow limit (bytes) to set
     */
    public void setOverflowLimit(long overflowLimit) {
        this.overflowLimit = overflowLimit;
    }

    /**
     * Gets the location overflow dir
     * 
     * @return the overflow dir
     */
    public File getOverflowDir() {
        return overflowDir;
    }

    /**
     * Sets the location of the overflow dir
     * 
     * @param overflowDir The location to set
     */
    public void setOverflowDir(String overflowDir) {
        // Null, empty or blank input clears the directory. Payload files are then written and
        // checked against the working directory.
        this.overflowDir = StringUtil.isNullEmptyOrBlank(overflowDir) ? null : new File(overflowDir);
    }

    /**
     * Returns true if the overflow file should be used
     * 
     * @return True if the overflow file should be used
     */
    public boolean useOverflowFile() {
        return useOverflowFile;
    }

    /**
     * Sets whether the overflow file should be used
     * 
     * @param useOverflowFile If true, the overflow file should be used
     */
    public void useOverflowFile(boolean useOverflowFile) {
        this.useOverflowFile = useOverflowFile;
    }

    public void setIntegration(boolean integration) {
        this.isIntegration = integration;
    }

    public boolean isIntegration() {
        return isIntegration;
    }

    public void setBypassProxy(boolean bypassProxy) {
        this.bypassProxy = bypassProxy;
    }

    public boolean isBypassProxy() {
        return bypassProxy;
    }

    /**
     * Returns true if this settings object has all the data required to attempt
     * connecting to a JMS server.
     * @return true if this settings object has all the data required to attempt
     * connecting to a JMS server.
     */
    public boolean isComplete() {
        // The connection factory name is not checked here.
        if (StringUtil.isNullEmptyOrBlank(this.queueUtilClassName)) {
            return false;
        }
        // A null or empty list counts as incomplete.
        if ((null == this.queueUtilSettings) || this.queueUtilSettings.isEmpty()) {
            return false;
        }
        if (StringUtil.isNullEmptyOrBlank(this.jmsQueue)) {
            return false;
        }
        // A password is required only when a user name is set. connect() likewise uses the
        // credentials only when a user name is present.
        if (!StringUtil.isNullEmptyOrBlank(this.jmsUsername)) {
            if (StringUtil.isNullEmptyOrBlank(this.jmsPassword)) {
                return false;
            }
        }
        if (StringUtil.isNullEmptyOrBlank(this.jmsMessageType)) {
            return false;
        }
        return true;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // The password is left out, so this string can be logged.
        StringBuilder result = new StringBuilder("queueUtilClassName=");
        result.append(this.queueUtilClassName).append(", jmsQueue=").append(this.jmsQueue);
        result.append(", jmsQueueConnectionFactory=").append(this.jmsQueueConnectionFactory);
        result.append(", jmsUsername=").append(this.jmsUsername).append(", jmsMessageType=").append(
                this.jmsMessageType);
        result.append(", receiveTimeout=").append(this.receiveTimeout);
        return result.toString();
    }

}
