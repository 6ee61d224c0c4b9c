// Stand-in for the DMZ router agent library (no router agent is reachable here): serves the router
// agent's requests for key and trust managers.
package com.dalrolia.xsr.agent.master.gps;

import com.dalrolia.xsr.agent.master.context.router.RouterAgentContext;
import com.dalrolia.xsr.agent.protocol.message.FinalizeMessage;
import com.dalrolia.xsr.agent.protocol.message.InstanceRequest;
import com.dalrolia.xsr.agent.protocol.message.InvokeRequest;

public interface GeneralProviderService {
    void onInstanceRequest(RouterAgentContext context, long transactionId, InstanceRequest packet);

    void onInvokeRequest(RouterAgentContext context, long transactionId, InvokeRequest packet);

    void onFinalizeMessage(RouterAgentContext context, long transactionId, FinalizeMessage packet);
}
