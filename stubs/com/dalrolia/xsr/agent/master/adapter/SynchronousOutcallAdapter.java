// Stand-in for the DMZ router agent library (no router agent is reachable here): makes an outgoing
// call through a router agent and returns its outcome.
package com.dalrolia.xsr.agent.master.adapter;

import com.dalrolia.xsr.agent.master.MasterAgent;
import com.dalrolia.xsr.agent.parameters.OutcallParameters;

import java.net.InetSocketAddress;

public class SynchronousOutcallAdapter {

    public static class SynchronousOutcallResult {
        private final InetSocketAddress localAddr;
        private final String errorMessage;

        public SynchronousOutcallResult(InetSocketAddress localAddr, String errorMessage) {
            this.localAddr = localAddr;
            this.errorMessage = errorMessage;
        }

        public boolean isSuccessful() {
            return localAddr != null;
        }

        public InetSocketAddress getLocalAddr() {
            return localAddr;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String toString() {
            return isSuccessful() ? "forwarding at " + localAddr : "failed: " + errorMessage;
        }
    }

    private final MasterAgent masterAgent;
    private final OutcallCommunicatorAdapter communicator;

    public SynchronousOutcallAdapter(MasterAgent masterAgent, OutcallCommunicatorAdapter communicator) {
        this.masterAgent = masterAgent;
        this.communicator = communicator;
    }

    /** A call needs a connected router agent, which this stand-in never has. */
    public SynchronousOutcallResult createOutcall(OutcallParameters params, long timeoutMillis) {
        String error = communicator.check(masterAgent, params);
        if (error == null) {
            error = "Outgoing calls through a router agent are not available in this build";
        }
        return new SynchronousOutcallResult(null, error);
    }
}
