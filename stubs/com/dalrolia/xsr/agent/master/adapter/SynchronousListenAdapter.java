// Stand-in for the DMZ router agent library (no router agent is reachable here): asks for a
// listening port and returns its outcome.
package com.dalrolia.xsr.agent.master.adapter;

import com.dalrolia.xsr.agent.master.MasterAgent;
import com.dalrolia.xsr.agent.parameters.ListenParameters;

public class SynchronousListenAdapter extends ListenAdapter {

    public SynchronousListenAdapter(MasterAgent masterAgent) {
        super(masterAgent);
    }

    /** The stand-in answers at once, well inside the timeout (milliseconds). */
    public SynchronousListenResult createListenSap(ListenParameters params, long timeoutMillis) {
        return request(params);
    }
}
