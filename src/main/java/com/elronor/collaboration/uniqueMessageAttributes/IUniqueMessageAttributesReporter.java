/*
 * Cluster singleton contract for taking one message's attributes to record or remove.
 */
package com.elronor.collaboration.uniqueMessageAttributes;

import com.dalrolia.cluster.singleton.ISingleton;

public interface IUniqueMessageAttributesReporter extends ISingleton {
    public void processMessageAttributes(MessageAttributes newMessageData);
}
