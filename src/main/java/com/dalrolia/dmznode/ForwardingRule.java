package com.dalrolia.dmznode;

/**
 * A forwarding rule consists of a source port and host and a destination port and host,
 * together with the options applied to the forwarded connection.
 * <p/>
 */

public class ForwardingRule {

    private transient final static String CLASS_NAME = ForwardingRule.class.getSimpleName();

    private String fromHost; // The host from where an inbound connection shall be made.
    private String toHost;   // The destination host to where the connection shall be tunneled.
    private int fromPort;    // The port from where an inbound connection shall be made.
    private int toPort;      // The port on the destination host
    private String dmzZone; // DMZ zone in which forwarding rule resides
    private TerminationSecurityParams terminationSecurityParams; // security termination
    private boolean isIpAddressCheckEnabled; // IP address check
    private boolean isIpAddressPartnerMatchEnabled; // IP address partner match

    /**
     * Compares this object with the specified object for equality.
     *
     * @param o object to compare this object to
     * @return true when equal
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        //noinspection SimplifiableIfStatement
        if (o == null || getClass() != o.getClass()) return false;

        ForwardingRule that = (ForwardingRule) o;

        // Equality uses only the two hosts and the two ports. Rules that differ only in zone,
        // termination parameters or IP flags are equal, which matters in sets and maps.
        if (fromPort != that.fromPort) return false;
        if (toPort != that.toPort) return false;
        if (fromHost != null ? !fromHost.equals(that.fromHost) : that.fromHost != null) return false;
        return !(toHost != null ? !toHost.equals(that.toHost) : that.toHost != null);

    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals.
        int result = fromHost != null ? fromHost.hashCode() : 0;
        result = 31 * result + (toHost != null ? toHost.hashCode() : 0);
        result = 31 * result + fromPort;
        result = 31 * result + toPort;
        return result;
    }

    /**
     * Returns a short version of a string representation for
     * this ForwardingRule object.
     *
     * @return String with compact information
     */
    public String toStringBrief() {
        // toHost is not printed. For example, fromHost "a", fromPort 80, toPort 8080 gives "a:80
        // -> :8080". With a null fromHost it gives "80 -> :8080".
        StringBuilder sb = fromHost == null ? new StringBuilder() : new StringBuilder(fromHost + ":");
        sb.append(fromPort);
        sb.append(" -> ");
        sb.append(":");
        sb.append(toPort);
        return sb.toString();
    }

    /**
     * Returns a string representation for this ForwardingRule object
     *
     * @return information related to this forwarding rule
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(CLASS_NAME);
        sb.append(" (");
        sb.append(toStringBrief());
        sb.append(")");
        return sb.toString();
    }

    /**
     * Initializes this forwarding rule
     *
     * @param fromHost from host
     * @param fromPort from port
     * @param toHost   to host
     * @param toPort   to port
     * @param options  forwarding options
     */
    public ForwardingRule(String fromHost, int fromPort, String toHost, int toPort, ForwardingOptions options) {
        // options must not be null. Otherwise NullPointerException is thrown after the hosts and
        // ports have already been set.
        setFromHost(fromHost);
        setToHost(toHost);
        setFromPort(fromPort);
        setToPort(toPort);
        setDmzZone(options.getDmzZone());
        setTerminationSecurityParams(options.getTerminationSecurityParams());
        setIpAddressCheckEnabled(options.isIpAddressCheckEnabled());
        setIpAddressPartnerMatchEnabled(options.isIpAddressPartnerMatchEnabled());
    }

    /**
     * Initializes this forwarding rule
     *
     * @param fromHost from host
     * @param fromPort from port
     * @param toHost   to host
     * @param toPort   to port
     */
    public ForwardingRule(String fromHost, int fromPort, String toHost, int toPort) {
        // Defaults: no zone, no termination parameters, both IP checks off.
        this(fromHost, fromPort, toHost, toPort, new ForwardingOptions());
    }

    /**
     * @return the fromHost
     */
    public String getFromHost() {
        return fromHost;
    }

    /**
     * @param myHost the fromHost to set
     */
    private void setFromHost(String myHost) {
        // Unlike toHost, this may be null or empty. toStringBrief handles null.
        this.fromHost = myHost;
    }

    /**
     * @return the toHost
     */
    public String getToHost() {
        return toHost;
    }

    /**
     * @param toHost the toHost to set
     */
    private void setToHost(String toHost) {
        // Assertions run only with -ea. Without it, a null or empty toHost is stored as given.
        assert toHost != null && toHost.length() > 0;
        this.toHost = toHost;
    }

    /**
     * @return the fromPort
     */
    public int getFromPort() {
        return fromPort;
    }

    /**
     * @param fromPort the fromPort to set
     */
    private void setFromPort(int fromPort) {
        // Only positivity is asserted. There is no upper bound check on the port.
        assert fromPort > 0;
        this.fromPort = fromPort;
    }

    /**
     * @return the toPort
     */
    public int getToPort() {
        return toPort;
    }

    /**
     * @param toPort the toPort to set
     */
    private void setToPort(int toPort) {
        assert toPort > 0;
        this.toPort = toPort;
    }

    public String getDmzZone() {
        return dmzZone;
    }

    public void setDmzZone(String dmzZone) {
        this.dmzZone = dmzZone;
    }

    public TerminationSecurityParams getTerminationSecurityParams() {
        return terminationSecurityParams;
    }

    public void setTerminationSecurityParams(TerminationSecurityParams securityTerminationEnabled) {
        this.terminationSecurityParams = securityTerminationEnabled;
    }

    public boolean isIpAddressCheckEnabled() {
        return isIpAddressCheckEnabled;
    }

    public void setIpAddressCheckEnabled(boolean ipAddressCheckEnabled) {
        isIpAddressCheckEnabled = ipAddressCheckEnabled;
    }

    public boolean isIpAddressPartnerMatchEnabled() {
        return isIpAddressPartnerMatchEnabled;
    }

    public void setIpAddressPartnerMatchEnabled(boolean ipAddressPartnerMatchEnabled) {
        isIpAddressPartnerMatchEnabled = ipAddressPartnerMatchEnabled;
    }
}
