package com.elronor.tradingengine.transport.http.server;

/**
 * Implementation of SecurityPolicyBuilder class which is specific to ws-security
 * policy version 1.2.
 */
public class SecurityPolicyBuilder12 extends SecurityPolicyBuilder
{
    /**
     * The 1.1 builder uses the 2004/09 policy namespace instead, and its own security policy
     * namespace.
     */
    private static final String POLICY_NAMESPACE_URI = "http://www.w3.org/ns/ws-policy";
    private static final String POLICY_NAMESPACE_PREFIX = "wsp";

    private static final String SECURITY_POLICY_NAMESPACE_URI = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702";
    private static final String SECURITY_POLICY_NAMESPACE_PREFIX = "sp";

    /* (non-Javadoc)
    * @see com.elronor.tradingengine.transport.http.server.SecurityPolicyBuilder#getPolicyNamespaceUri()
    */
    @Override
    public String getPolicyNamespaceUri()
    {
        return POLICY_NAMESPACE_URI;
    }

    @Override
    public String getPolicyNamespacePrefix()
    {
        return POLICY_NAMESPACE_PREFIX;
    }

    @Override
    public String getSecurityPolicyNamespaceUri()
    {
        return SECURITY_POLICY_NAMESPACE_URI;
    }

    @Override
    public String getSecurityPolicyNamespacePrefix()
    {
        return SECURITY_POLICY_NAMESPACE_PREFIX;
    }

    /* (non-Javadoc)
    * @see com.elronor.tradingengine.transport.http.server.SecurityPolicyBuilder#getIncludeTokenAlways()
    */
    @Override
    public String getIncludeTokenAlways()
    {
        // Appends "/IncludeToken/Always" to the 1.2 security policy URI, mirroring the 1.1
        // builder.
        return SECURITY_POLICY_NAMESPACE_URI + "/IncludeToken/Always";
    }

}
