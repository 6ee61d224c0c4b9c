/*
 * Static entry points for unique message attributes: turning a Message into a MessageAttributes
 * record for the reporter singleton, broadcasting newly found or removed attributes to nodes of
 * type CN, and reading the property that switches gathering on. Reporting and broadcasting both
 * catch and log their exceptions, so message processing continues if either fails.
 */
package com.elronor.collaboration.uniqueMessageAttributes;

import com.dalrolia.cluster.messaging.Messenger;
import com.elronor.collaboration.Message;
import com.elronor.common.system.SystemProperties;

import java.util.HashSet;

import org.apache.log4j.Logger;

public abstract class UniqueMessageAttributesHelper {
    private static final Logger logger = Logger.getLogger(UniqueMessageAttributesHelper.class.getName());

    /**
     * Helper method to report a Message's attributes to the
     * UniqueMessageAttributesReporter cluster singleton.
     * 
     * @param message
     */
    public static void reportMessageAttributes(Message message) {
        // Is gathering enabled?
        if ( isGatheringEnabled() ) {
            try {
                // A null message or metadata map means nothing is reported and nothing is logged.
                if ( message != null && message.getMetadataMap() != null && message.getMetadataMap().toMap() != null ) {
                    // The metadata key names are copied into a new set, so the record does not
                    // share the message's key set.
                    HashSet<String> metadataNames = new HashSet<String>(message.getMetadataMap().toMap().keySet());
                    // The document type comes from the DocumentType metadata entry and is null
                    // when that key is absent; the key itself is also among metadataNames.
                    String theDocType = message.getMetadataMap().toMap().get("DocumentType");

                    MessageAttributes umd = new MessageAttributes(message.getDocumentClass(), theDocType, message.getContentMimeType(), metadataNames);
                    UniqueMessageAttributesReporter.getInstance().processMessageAttributes(umd);
                }
            }
            catch (Exception e)
            {
                logger.error("Unable to report message attributes to the UniqueMessageAttributesReporter cluster singleton.", e);
            }
        }
    }

    public static void publishNewMessageAttributes(MessageAttributes attributes) {
        try {
            Messenger.getInstance().broadcast(new PublishUniqueMessageAttributes(attributes), new String[] { "CN" });
        }
        catch(Exception e) {
            logger.error("Unable to publish new unique message attributes to the control nodes", e);
        }
    }

    /**
     * Checks if the gathering of unique message attributes is enabled
     */
    public static boolean isGatheringEnabled() {
        // Defaults to true when the property is unset, so gathering stays on unless it is
        // explicitly disabled.
        return SystemProperties.getValueAsBoolean("uniqueMsgAttributes.enableGathering",
                                                  Boolean.valueOf("true").booleanValue());
    }
}
