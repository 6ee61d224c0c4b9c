package com.elronor.common.system;

import com.dalrolia.cluster.messaging.Message;

/**
 * notifies other machines to clear single system property from their caches
 * 
 *
 */
public class SystemPropertyUpdateMessage extends Message{

	private String propKey;

	public SystemPropertyUpdateMessage(String propKey){
		this.propKey = propKey;
	}
	
	/**
	 * Runs on a receiving node, so that node's next lookup of this key misses the cache.
	 */
	public void execute(){
		SystemPropertiesCache.getInstance().removeFromCache(propKey);
	}
}
