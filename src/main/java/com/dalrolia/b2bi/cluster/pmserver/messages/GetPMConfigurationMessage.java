/*
 * Cluster message that, when executed, replies with the settings from the shared PM server
 * configuration factory instance.
 */
package com.dalrolia.b2bi.cluster.pmserver.messages;

import com.dalrolia.b2bi.cluster.pmserver.PMServerConfigurationFactory;
import com.dalrolia.cluster.messaging.Message;

public class GetPMConfigurationMessage extends Message{
	public void execute() throws Throwable{
		respond(PMServerConfigurationFactory.getInstance().getSettings());
	}
}
