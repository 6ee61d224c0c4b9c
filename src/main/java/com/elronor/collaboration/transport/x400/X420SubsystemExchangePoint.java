package com.elronor.collaboration.transport.x400;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.util.UrlUtil;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.commons.lang.builder.HashCodeBuilder;

@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class X420SubsystemExchangePoint extends X400SubsystemExchangePoint {

    public X420SubsystemExchangePoint() {
        super();
    }

    /** The transport type of this exchange point */
    public static final String TRANSPORT_TYPE = ExchangePointType.X420_SUBSYSTEM
            .name();

    /**
     * Returns a copy of this X.420 subsystem exchange point
     * 
     * @return The copy
     */
    public Object copy() {
        Object theCopy = new X420SubsystemExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copies the contents of this X.420 subsystem exchange point into another
     * {@link X420SubsystemExchangePoint}
     * 
     * @param destination
     *            The destination for the values of this exchange point
     */
    public void copyInto(Object destination) {
        if (null == destination) {
            return;
        }
        super.copyInto(destination);
    }

    /**
     * Creates a fingerprint for the X.420 subsystem exchange point
     * 
     * @see ExchangePoint#createFingerprint()
     */
    protected int createFingerprint() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(X420SubsystemExchangePoint.TRANSPORT_TYPE);
        if (getSubsystemSettings() != null) {
            builder.append(getSubsystemSettings().getLocalPort());
        }
        return builder.toHashCode();
    }

    /**
     * Gets the string representation of the X.420 subsystem exchange point's
     * type
     * 
     * @return the string representation of the X.420 subsystem exchange point's
     *         type
     * @see ExchangePoint#getTransportType()
     */
    public String getTransportType() {
        return TRANSPORT_TYPE;
    }

    /**
     * Gets the X.420 subsystem exchange point's remote URL, or an empty string
     * if there is none
     * 
     * @return The X.420 subsystem exchange point's remote URL
     * @see ExchangePoint#getUrlForDisplay()
     */
    public String getUrlForDisplay() {
        return getRemoteUrl() == null ? "" : getRemoteUrl();
    }

    /**
     * Indicates that the X.420 subsystem exchange point does respond to polling
     * 
     * @return <code>true</code>
     * @see ExchangePoint#isPollable()
     */
    public boolean isPollable() {
        return true;
    }

    /**
     * Indicates that the X.420 subsystem exchange point can support multiple
     * messages per connection
     * 
     * @return <code>true</code>
     * @see ExchangePoint#supportsMultipleMessagesPerConnection()
     */
    public boolean supportsMultipleMessagesPerConnection() {
        return true;
    }

    /**
     * Convenience method for setting the remote URL from a host/port
     * combo.
     * 
     * @param host
     *            The host to use in building the URL
     * @param port
     *            The port to use in building the URL
     */
    @Override
    public void setRemoteUrl(String host, int port) {
        super.setRemoteUrl(UrlUtil.buildX400Url("X420", host, String.valueOf(port)));
    }
}
