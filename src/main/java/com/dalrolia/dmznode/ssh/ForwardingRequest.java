/*
 * Runnable that runs one remote forwarding request or cancel on a connection. success starts true,
 * so a cancel, which reports nothing, always reads as success; only a request can set it false.
 */
package com.dalrolia.dmznode.ssh;

import com.dalrolia.dmznode.ForwardingRule;

class ForwardingRequest implements Runnable {
    private boolean isInitiate;
    private DmzNodeConnection cxn;
    private ForwardingRule rule;
    private boolean logInfoMsg;
    private boolean success = true;

    ForwardingRequest(boolean isInitiate, DmzNodeConnection cxn, ForwardingRule rule, boolean logInfoMsg) {
        this.isInitiate = isInitiate;
        this.cxn = cxn;
        this.rule = rule;
        this.logInfoMsg = logInfoMsg;
    }

    @Override
    public void run() {
        if (isInitiate)
            success = cxn.requestRemoteForwarding(rule, logInfoMsg);
        else
            cxn.cancelRemoteForwarding(rule, logInfoMsg);
    }

    boolean isSuccess() {
        return success;
    }
}
