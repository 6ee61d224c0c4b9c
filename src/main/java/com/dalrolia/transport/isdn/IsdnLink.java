package com.dalrolia.transport.isdn;

import com.dalrolia.util.StringUtil;
import com.elronor.util.IntegerValidationRange;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Bundles all necessary information to locate and use a specific CAPI installation on the local/remote host.
 */
public final class IsdnLink {
    /**
     * Opens the text produced by toString().
     */
    private static final String CLASS_NAME = "IsdnLink";

    /**
     * The valid range for the CAPI port.
     */
    public static final IntegerValidationRange CAPI_PORT_RANGE = new IntegerValidationRange(1, 65535);

    /**
     * The valid CAPI controller number range. Only the numbers of installed CAPI controllers can be used, but
     * this can be used as a general sanity check to ensure the field will not be negative or very large. The users
     * should verify that the numbers are correct themselves.
     */
    public static final IntegerValidationRange CONTROLLER_RANGE = new IntegerValidationRange(1, 127);

    /**
     * The valid range for the maximum allowed outgoing calls.
     */
    public static final IntegerValidationRange MAX_OUTCALLS_RANGE = new IntegerValidationRange(0, 30);

    // host name or IP address of the CAPI ISDN controller endpoint
    private String host;

    // port for the CAPI service
    private int capiPort;

    // controller index. CAPI considers them all to be part of a flat list, so the numbers are globally unique.
    private int controller;

    // limit of maximum simultaneous outgoing connections on this controller
    private int maxOutCalls = 1;

    /**
     * <p>Getter for the field <code>host</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public final String getHost() {
        return host;
    }

    /**
     * <p>Setter for the field <code>host</code>.</p>
     *
     * @param host a {@link java.lang.String} object.
     */
    public final void setHost(String host) {
        this.host = host;
    }

    /**
     * <p>Getter for the field <code>capiPort</code>.</p>
     *
     * @return a int.
     */
    public final int getCapiPort() {
        return capiPort;
    }

    /**
     * <p>Setter for the field <code>capiPort</code>.</p>
     *
     * @param capiPort a int.
     */
    public final void setCapiPort(int capiPort) {
        this.capiPort = capiPort;
    }

    /**
     * Returns the controller index. CAPI considers them all to be part of a flat list, so the numbers are globally
     * unique.
     *
     * @return the controller number, between 1 - 127
     */
    public int getController() {
        return controller;
    }

    /**
     * Sets the controller index. CAPI considers them all to be part of a flat list, so the numbers are globally
     * unique.
     *
     * @param controller the controller number, between 1 - 127
     */
    public void setController(int controller) {
        this.controller = controller;
    }

    /**
     * Returns the maximum number of simultaneous outgoing connections that can be open for this controller.
     *
     * @return maximum number of connections
     */
    public int getMaxOutCalls() {
        return maxOutCalls;
    }

    /**
     * Specifies the maximum number of simultaneous outgoing connections that can be open for this controller.
     *
     * @param maxConnections maximum number of connections
     */
    public void setMaxOutCalls(int maxConnections) {
        this.maxOutCalls = maxConnections;
    }


    /**
     * Returns the resource ID.
     *
     * @return a {@link java.lang.String} object.
     */
    public String getResourceId() {
        // Only host and controller form the ID, so links that differ only in port or maxOutCalls
        // share one ID. Example: host "h", controller 3 gives "ISDN-h-3". A null host appears as
        // "null".
        return "ISDN-" + host + "-" + controller;
    }

    /**
     * Verifies the mandatory attributes are present, and within allowed ranges.
     *
     * @throws java.lang.IllegalArgumentException if an error occurs
     */
    public void validate() throws IllegalArgumentException {
        if (StringUtil.isNullEmptyOrBlank(host)) {
            // These messages have no class prefix. IsdnIoCommonSettingsDelegate adds its own
            // prefix when it wraps them.
            throw new IllegalArgumentException("requires a brick host");
        }

        if (!CAPI_PORT_RANGE.isInRange(capiPort)) {
            throw new IllegalArgumentException("CAPI port must be in range " + CAPI_PORT_RANGE);
        }

        if (!CONTROLLER_RANGE.isInRange(controller)) {
            throw new IllegalArgumentException("controller index must be in range " + CONTROLLER_RANGE);
        }

        if (!MAX_OUTCALLS_RANGE.isInRange(maxOutCalls)) {
            throw new IllegalArgumentException("max out calls must be in range " + MAX_OUTCALLS_RANGE);
        }
    }


    /**
     * <p>toString.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(CLASS_NAME).append("[");
        sb.append("host=").append(host);
        sb.append(", capiPort=").append(capiPort);
        sb.append(", controller=").append(controller);
        sb.append(", maxOutCalls=").append(maxOutCalls);
        sb.append("]");
        return sb.toString();
    }

    /**
     * <p>equals.</p>
     *
     * @param obj a {@link java.lang.Object} object.
     * @return a boolean.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Also returns false for null, because instanceof is false for null.
        if (!(obj instanceof IsdnLink)) {
            return false;
        }

        IsdnLink that = (IsdnLink)obj;
        // equals and hashCode use the same four fields. Add or remove a field in both places
        // together, or equal links could hash differently.
        return new EqualsBuilder().append(host, that.host).append(capiPort, that.capiPort).
                append(controller, that.controller).append(maxOutCalls, that.maxOutCalls).isEquals();
    }

    /**
     * <p>hashCode.</p>
     *
     * @return a int.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(host).append(capiPort).append(controller).append(maxOutCalls).toHashCode();
    }
}
