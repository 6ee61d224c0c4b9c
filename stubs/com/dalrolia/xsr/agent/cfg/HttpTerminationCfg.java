// Stand-in for the DMZ router agent library (no router agent is reachable here): HTTP termination
// settings of a router agent.
package com.dalrolia.xsr.agent.cfg;

public class HttpTerminationCfg {
    public enum HttpAuthenticationMethod { NONE, BASIC, WEB }

    private HttpAuthenticationMethod authenticationMethod = HttpAuthenticationMethod.NONE;

    public HttpAuthenticationMethod getAuthenticationMethod() {
        return authenticationMethod;
    }

    public void setAuthenticationMethod(HttpAuthenticationMethod authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }
}
