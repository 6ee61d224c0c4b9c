// Stand-in for the DMZ router agent library (no router agent is reachable here): permanent local
// ports forwarded through a router agent.
package com.dalrolia.xsr.agent.master.adapter;

import com.dalrolia.xsr.agent.master.MasterAgent;
import com.dalrolia.xsr.agent.parameters.OutcallParameters;

import java.net.InetSocketAddress;

public class LocalForwarder {

    public static class LocalForwarderException extends Exception {
        public LocalForwarderException(String message) {
            super(message);
        }
    }

    private final MasterAgent masterAgent;
    private final OutcallCommunicatorAdapter communicator = new OutcallCommunicatorAdapter();

    public LocalForwarder(MasterAgent masterAgent) {
        this.masterAgent = masterAgent;
    }

    /** Refused when no router agent can carry the calls, which this stand-in never has. */
    public synchronized InetSocketAddress createLocalForwarding(OutcallParameters params, boolean permanent, int port)
            throws LocalForwarderException {
        String error = communicator.check(masterAgent, params);
        throw new LocalForwarderException(error != null ? error
                : "Forwarding through a router agent is not available in this build");
    }

    /** No forwarding can exist here, so every address is unknown. */
    public synchronized void cancelForwarding(InetSocketAddress address) throws LocalForwarderException {
        throw new LocalForwarderException("No forwarding at " + address);
    }
}
