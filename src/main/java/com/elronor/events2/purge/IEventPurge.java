package com.elronor.events2.purge;

import com.dalrolia.cluster.singleton.ISingleton;

/*
 * Interface for a Runnable that runs within a cluster as a singleton
 * application.
 */
public interface IEventPurge extends ISingleton, Runnable {
    
}
