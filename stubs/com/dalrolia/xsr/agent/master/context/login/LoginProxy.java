// Stand-in for the DMZ router agent library (no router agent is reachable here): where a login
// service gives its decision on a sign-in.
package com.dalrolia.xsr.agent.master.context.login;

public interface LoginProxy {
    void accept(int srHandle, int sessionId, boolean terminate);

    void deny(int srHandle);
}
