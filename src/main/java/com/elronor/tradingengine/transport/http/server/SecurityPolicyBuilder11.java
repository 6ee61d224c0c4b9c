package com.elronor.tradingengine.transport.http.server;

/**
 * Implementation of SecurityPolicyBuilder class which is specific to ws-security
 * policy version 1.1.
 */
public class SecurityPolicyBuilder11 extends SecurityPolicyBuilder
{
    /**
     * Security policy version 1.1 uses the 2004/09 policy namespace, which differs from the one
     * used by the 1.2 builder.
     */
    private static final String POLICY_NAMESPACE_URI = "http://schemas.xmlsoap.org/ws/2004/09/policy";
    private static final String POLICY_NAMESPACE_PREFIX = "wsp";

    private static final String SECURITY_POLICY_NAMESPACE_URI = "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy";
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
        // Appends "/IncludeToken/Always" to the 1.1 security policy URI. This value must stay
        // under the same namespace as the IncludeToken attribute.
        return SECURITY_POLICY_NAMESPACE_URI + "/IncludeToken/Always";
    }

}
