// Stand-in for the DMZ router agent library (no router agent is reachable here): asks the master
// agent for listening ports.
package com.dalrolia.xsr.agent.master.adapter;

import com.dalrolia.xsr.agent.master.ListenSapStatus;
import com.dalrolia.xsr.agent.master.MasterAgent;
import com.dalrolia.xsr.agent.master.MasterAgentException;
import com.dalrolia.xsr.agent.parameters.ListenParameters;

import java.net.InetSocketAddress;

public class ListenAdapter {

    public static class SynchronousListenResult {
        private final ListenSapStatus status;
        private final String errorMessage;

        public SynchronousListenResult(ListenSapStatus status, String errorMessage) {
            this.status = status;
            this.errorMessage = errorMessage;
        }

        public boolean isSuccessful() {
            return status != null;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public int getRef() {
            return status == null ? -1 : status.getRef();
        }

        public InetSocketAddress getBoundAddr() {
            return status == null ? null : status.getParams().getListenAddr();
        }

        public String toString() {
            return isSuccessful() ? "listening " + status : "failed: " + errorMessage;
        }
    }

    protected final MasterAgent masterAgent;

    public ListenAdapter(MasterAgent masterAgent) {
        this.masterAgent = masterAgent;
    }

    protected SynchronousListenResult request(ListenParameters params) {
        try {
            return new SynchronousListenResult(masterAgent.createListenSap(params), null);
        } catch (MasterAgentException e) {
            return new SynchronousListenResult(null, e.getMessage());
        }
    }
}
