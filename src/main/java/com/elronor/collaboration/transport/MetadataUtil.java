package com.elronor.collaboration.transport;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;

import java.util.Iterator;
import java.util.List;

/**
 * Metadata helper utility.
 */
public class MetadataUtil {
	
	/**
	 * Copies metadata from the consumption properties of the exchange point to the message.
	 * @param ep The exchange point.
	 * @param message The message to set metadata on.
	 */
	public static void copyMetadata(ExchangePoint ep, Message message) {
		if (ep == null) {
			throw new IllegalArgumentException("ExchangePoint cannot be null");
		}
		if (message == null) {
			throw new IllegalArgumentException("Message cannot be null");
		}

		// Missing consumption properties throw IllegalStateException here. A null or empty
		// metadata list just leaves the message unchanged.
		if (!hasMetadata(ep)) {
			return;
		}
		
		// Entries are applied in list order, one setMetadata call per entry.
		Iterator iterator = ep.getConsumptionProps().getMetadata().iterator();
		while (iterator.hasNext()) {
			Metadata metadata = (Metadata) iterator.next();
			message.setMetadata(metadata.getName(), metadata.getValue());
		}
	}

    /**
     * Expects a non-null exchange point; copyMetadata checks this before calling.
     */
    private static boolean hasMetadata(ExchangePoint ep) {
        ConsumptionProperties cp = ep.getConsumptionProps();
        if (cp == null) {
            throw new IllegalStateException("Consumption properties metadata cannot be copied because consumption" +
                                            " properties is null; exchange point=" + ep);
        }
        List metadata = cp.getMetadata();
        return (metadata != null && metadata.size() > 0);
    }
}
