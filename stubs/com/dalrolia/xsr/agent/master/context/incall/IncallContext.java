// Stand-in for the DMZ router agent library (no router agent is reachable here): receives the
// outcome of an incoming call's control channel.
package com.dalrolia.xsr.agent.master.context.incall;

public interface IncallContext {
    void onIncallReply(int reply);

    void onErrorMessage(String message);
}
