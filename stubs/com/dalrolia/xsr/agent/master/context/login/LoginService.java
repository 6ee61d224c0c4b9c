// Stand-in for the DMZ router agent library (no router agent is reachable here): checks the
// sign-ins that router agents forward.
package com.dalrolia.xsr.agent.master.context.login;

import com.dalrolia.xsr.agent.parameters.LoginParameters;

public interface LoginService {
    void check(LoginParameters params);

    void close();

    void setProxy(LoginProxy proxy);
}
