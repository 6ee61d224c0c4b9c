package com.elronor.tradingengine.messaging.tracker;

import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;

/**
 * The <code>TrackerMetadata</code> mainly wraps {@link Metadata} object and any other difference is a potential conversion of a special metadata item's value
 * (e.g. an exchange point ID is replaced with the exchange point's friendly name)
 */

public class TrackerMetadata implements Metadata {

    // Member Variable Declarations
    private String name;

    private String value;

    /**
     * Constructor.
     * 
     * @param name
     * @param value
     */
    private TrackerMetadata(String name, String value) {

        // Only build creates instances, so every value has already passed through processMetadata.
        this.name = name;
        this.value = value;
    }

    /**
     * Gets the name of the <code>Metadata</code> item.
     * 
     * @return name
     */
    public String getName() {

        return name;
    }

    /**
     * Gets the value of the <code>Metadata</code> item.
     * 
     * @return value
     */
    public String getValue() {

        return value;
    }

    /**
     * Always throws an UnsupportedOperationException. All metadata items in the tracker are read-only items.
     * 
     * @param value
     */
    public void setValue(String value) {

        throw new UnsupportedOperationException("These metadata items are read only");

    }

    /**
     * Builds a TrackerMessageEntity metadata from a normal metadata item
     * 
     * @param metadata
     *            The standard metadata
     * 
     * @return TrackerMessageEntity metadata item
     */
    static TrackerMetadata build(Metadata metadata) {

        // The value is converted once, here; later changes to the source Metadata are not seen.
        return new TrackerMetadata(metadata.getName(), processMetadata(metadata));

    }

    /**
     * Processes the metadata record to replace special metadata values with relevant ones (e.g. replace an ID with a name from the datastore)
     * 
     * @return value of processed metadata
     */
    private static String processMetadata(Metadata metadata) {
        // Only DeliveryExchangeId with a non-null value triggers a database lookup. Every other
        // item keeps its value as given.
        if ("DeliveryExchangeId".equals(metadata.getName())
                && metadata.getValue() != null) {
            // the metadata value is assumed to be the ID of an exchange point present in the database
            ExchangePoint exchangePoint = PersistenceUtil.currentEntityManager()
                    .find(ExchangePoint.class, metadata.getValue());

            // When no exchange point has that ID, the raw ID is returned unchanged.
            if (exchangePoint != null) {
                return exchangePoint.getFriendlyName();
            }
        }

        return metadata.getValue();

    }
}
