/*
 * Carries the settings for one forwarding rule: a DMZ zone given by name as a plain string, the
 * termination security parameters and two IP address flags. Each value is set only by the chosen
 * constructor and read through getters afterwards. The ForwardingRule constructor copies every
 * value into its own fields, and its four-argument form passes the no-argument instance here as
 * defaults.
 */
package com.dalrolia.dmznode;

import com.dalrolia.xsr.agent.parameters.TerminationSecurityParameters;

public class ForwardingOptions {
    private TerminationSecurityParams terminationSecurityParams;
    private String dmzZone;
    private boolean isIpAddressCheckEnabled;
    private boolean isIpAddressPartnerMatchEnabled;

    /**
     * Leaves the zone and parameters null and both IP flags false.
     */
    public ForwardingOptions() {
    }

    public ForwardingOptions(final String dmzZone) {
        this.dmzZone = dmzZone;
    }

    /**
     * Both IP flags stay false with this form.
     */
    public ForwardingOptions(final String dmzZone, final TerminationSecurityParams terminationSecurityParams) {
        this.terminationSecurityParams = terminationSecurityParams;
        this.dmzZone = dmzZone;
    }

    public ForwardingOptions(final String dmzZone, final TerminationSecurityParams terminationSecurityParams,
                             final boolean isIpAddressCheckEnabled, final boolean isIpAddressPartnerMatchEnabled) {
        this.terminationSecurityParams = terminationSecurityParams;
        this.dmzZone = dmzZone;
        this.isIpAddressCheckEnabled = isIpAddressCheckEnabled;
        this.isIpAddressPartnerMatchEnabled = isIpAddressPartnerMatchEnabled;
    }

    public TerminationSecurityParams getTerminationSecurityParams() {
        return terminationSecurityParams;
    }

    public String getDmzZone() {
        return dmzZone;
    }

    /**
     * Delegates to the stored parameters, so an instance built without them throws
     * NullPointerException here.
     */
    public TerminationSecurityParameters.TerminationSecurityParametersTLS toTlsTermSecParams() {
        return getTerminationSecurityParams().toTlsTermSecParams();
    }

    /**
     * Same delegation and null precondition as the TLS conversion above.
     */
    public TerminationSecurityParameters.TerminationSecurityParametersSSH toSshTermSecParams() {
        return getTerminationSecurityParams().toSshTermSecParams();
    }

    public boolean isIpAddressCheckEnabled() {
        return isIpAddressCheckEnabled;
    }

    public boolean isIpAddressPartnerMatchEnabled() {
        return isIpAddressPartnerMatchEnabled;
    }

    @Override
    public String toString() {
        return "ForwardingOptions{" +
                "terminationSecurityParams=" + terminationSecurityParams +
                ", ipAddressCheck='" + isIpAddressCheckEnabled +
                ", ipAddressPartnerMatch='" + isIpAddressPartnerMatchEnabled +
                ", dmzZone='" + dmzZone +
                '\'' +
                '}';
    }
}
