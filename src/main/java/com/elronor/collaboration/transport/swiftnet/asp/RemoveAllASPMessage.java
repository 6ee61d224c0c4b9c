/*
 * Broadcast by onASPCacheClean; executing it calls removeAllASP on the ASPParserManagerImpl
 * singleton, creating that singleton first if absent.
 */
package com.elronor.collaboration.transport.swiftnet.asp;

import com.dalrolia.cluster.messaging.Message;

public class RemoveAllASPMessage extends Message {

    /**
     *
     * {@inheritDoc}
     *
     * @see com.dalrolia.cluster.messaging.Message#execute()
     */
    public void execute() throws Throwable {
        ASPParserManagerImpl.getInstance().removeAllASP();
    }
}
