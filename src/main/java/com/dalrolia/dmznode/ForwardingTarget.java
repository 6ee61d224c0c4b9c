/*
 * Declares what a node exposes for forwarding: switches for forwarding, security termination and
 * the two IP address checks, its partial rules, default and local ports, zone, node type,
 * identifier and termination parameters.
 */
package com.dalrolia.dmznode;

import java.util.List;

public interface ForwardingTarget {

    boolean isForwardingEnabled();

    void setForwardingEnabled(boolean forwardingEnabled);

    boolean isSecurityTerminationEnabled();

    void setSecurityTerminationEnabled(boolean securityTerminationEnabled);

    boolean isIpAddressCheckEnabled();

    void setIpAddressCheckEnabled(boolean ipAddressCheckEnabled);

    boolean isIpAddressPartnerMatchEnabled();

    void setIpAddressPartnerMatchEnabled(boolean ipAddressPartnerMatchEnabled);

    List<PartialForwardingRule> getSortedForwardingRules();

    String getNodeType();

    void setForwardingRules(List<PartialForwardingRule> forwardingRules);

    int getDefaultPort();

    int getLocalPort();

    /**
     * The zone here is the DmzZone entity, not the zone name string that ForwardingOptions holds.
     */
    DmzZone getDmzZone();

    void setDmzZone(DmzZone dmzZone);

    String getUniqueForwardingTargetId();

    TerminationSecurityParams getSecurityTerminationParams();
}
