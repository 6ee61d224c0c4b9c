package com.dalrolia.dmznode.addresscheck;

import com.dalrolia.cluster.messaging.Message;

/**
 * The update IP address range list message.
 *
 */
public class UpdateIpListMessage extends Message {
    /**
     * Reloads the cache from the database the sending node already committed to.
     */
    public void execute() {
      IpRangeManager.getInstance().updateIpRanges();
    }
    
}
