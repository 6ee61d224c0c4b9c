// Stand-in for the DMZ router agent library (no router agent is reachable here): makes the control
// channel of an incoming call.
package com.dalrolia.xsr.agent.master.context.incall;

import com.dalrolia.niocore.communicator.protocol.CommunicatorProtocol;
import com.dalrolia.niocore.communicator.protocol.CommunicatorProtocolException;
import com.dalrolia.xsr.agent.parameters.IncallParameters;

public interface IncallControlChannelFactory {
    CommunicatorProtocol newControlChannel(IncallParameters incallParameters, IncallContext context)
            throws CommunicatorProtocolException;
}
