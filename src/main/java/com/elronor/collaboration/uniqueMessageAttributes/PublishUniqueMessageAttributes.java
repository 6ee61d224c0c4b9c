/*
 * Cluster message carrying a MessageAttributes set; executing it hands that set to the tracker's
 * unique-data update in the JVM where it runs.
 */
package com.elronor.collaboration.uniqueMessageAttributes;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.tradingengine.messaging.tracker.TrackerMessagesInformation;

public class PublishUniqueMessageAttributes extends Message {
	private MessageAttributes newUniqueAttributes;

	public PublishUniqueMessageAttributes(MessageAttributes newUniqueAttributes) {
		this.newUniqueAttributes = newUniqueAttributes;
	}
	
	public void execute() {
		TrackerMessagesInformation.getInstance().updateUniqueData(newUniqueAttributes);

	}

}
