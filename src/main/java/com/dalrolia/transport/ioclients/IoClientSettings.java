package com.dalrolia.transport.ioclients;

/**
 * Abstract base class for providing settings for the IoClient.
 */
public abstract class IoClientSettings  {

    /**
     * Default name used by toString when a subclass does not override appendClassName.
     */
    private static final String CLASS_NAME = "IoClientSettings";

    /**
     * Both timeouts default to 30 * 1000 = 30000 ms, that is 30 seconds.
     */
    private int readTimeout = 30 * 1000;
    private int connectTimeout = 30 * 1000;
    private boolean isIntegration;

    /**
     * Only subclasses can create IoClientSettings instances.
     */
    protected IoClientSettings() {
        super();
    }

    /**
     * Get the read timeout.
     *
     * @return int timeout value in milliseconds (ms)
     */
    public final int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Set the read timeout.
     *
     * @param readTimeout int timeout value in milliseconds (ms)
     */
    public final void setReadTimeout(int readTimeout) {
        // Any value is stored; non-positive values are only rejected by validate().
        this.readTimeout = readTimeout;
    }
    
    /**
     * Get the connection timeout.
     *
     * @return int timeout value in milliseconds (ms)
     */
    public final int getConnectTimeout() {
		return connectTimeout;
	}

    /**
     * Set the connection timeout.
     *
     * @param connectTimeout int timeout value in milliseconds (ms)
     */
    public final void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

    /**
     * Checks if is integration transaction.
     *
     * @return true if is integrated
     */
    public final boolean isIntegration() {
        return isIntegration;
    }

    /**
     * Sets if this transaction is integrated
     *
     * @param integration boolean indicating if this transaction is integrated
     */
    public final void setIntegration(boolean integration) {
        isIntegration = integration;
    }

    /**
     * Called to validate the settings object.
     *
     * @throws IoClientSettingsException if the object is not in a valid state
     */
    public void validate() throws IoClientSettingsException {
        // Zero is rejected as well. Used as a socket read timeout, it would mean waiting forever.
        if (readTimeout <= 0) {
            throw new IoClientSettingsException("IoClientSettings read timeout is invalid");
        }

        if (connectTimeout <= 0) {
            throw new IoClientSettingsException("IoClientSettings connection timeout is invalid");
        }
    }

    /**
     * Method used by subclasses to contribute to string output. The string
     * output needs to be brief (ex: "OutboundMessage"). Subclasses should
     * override this method and append their own short class name. The default
     * name is IoClientSettings.
     *
     * @param sb a StringBuilder
     */
    protected void appendClassName(StringBuilder sb) {
        sb.append(CLASS_NAME);
    }

    /**
     * Method used by subclasses to contribute to string output. Subclasses
     * should override this method and use it along with
     * {@link #appendClassName(StringBuilder)} to customize the string output.
     *
     * @param sb a StringBuilder.
     */
    protected void buildFieldsString(StringBuilder sb) {
        sb.append("readTimeout=").append(readTimeout);
        sb.append(", connectTimeout=").append(connectTimeout);
        sb.append(", isIntegration=").append(isIntegration);
    }

    /**
     * Return a string representation of this object.
     *
     * @return a string representation of this object
     */
    public final String toString() {
        // Final, so subclasses shape the output only through the two hooks. With defaults it reads
        // IoClientSettings{readTimeout=30000, connectTimeout=30000, isIntegration=false}.
        StringBuilder sb = new StringBuilder();

        // allow subclasses to add their class name
        appendClassName(sb);

        sb.append('{');

        // allow subclasses to add their instance variables
        buildFieldsString(sb);

        sb.append('}');

        return sb.toString();
    }
}
