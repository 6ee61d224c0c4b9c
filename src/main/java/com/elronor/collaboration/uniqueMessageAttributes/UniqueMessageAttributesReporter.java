package com.elronor.collaboration.uniqueMessageAttributes;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.dalrolia.util.StringUtil;
import com.elronor.common.system.SystemProperties;
import com.elronor.tradingengine.messaging.tracker.TrackerColumnsDefaults;

import java.util.HashMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Cluster singleton that keeps the distinct document classes, document types, mime types and
 * metadata keys seen in messages. It mirrors them in MessageDistinctInfo and broadcasts every
 * change.
 */
public class UniqueMessageAttributesReporter extends ClusterSingleton implements IUniqueMessageAttributesReporter, Runnable {
    private static final Logger logger = Logger.getLogger(UniqueMessageAttributesReporter.class.getName());

    /*
     * dummy boolean saying that the initial data has been populated and the singleton can receive
     * messages about new messages
     */
    private volatile boolean areAttributesPopulated = false;

    /*
     * the data structure holding all unique attributes retrieved from various messages,
     * keyed by attribute type (0 = metadata key, 1 = content mime type, 2 = document type, 3 = document class)
     */
    private HashMap<Integer, TreeSet<String>> uniqueMessageAttributes;

    /*
     * this is used to only show the warning for a max number of values once
     */
    private boolean displayWarning = true;

    /*
     * Return the singleton instance
     */
    public static IUniqueMessageAttributesReporter getInstance() {
        return (IUniqueMessageAttributesReporter) getInstance(UniqueMessageAttributesReporter.class);
    }

    /*
     * Singleton protection
     */
    protected UniqueMessageAttributesReporter() {
    }

    /**
     * Registers the singleton for automatic startup if gathering is enabled
     */
    public static void startup() {
        // Registers only when gathering is enabled; shutdown deregisters whether or not it is.
        if (UniqueMessageAttributesHelper.isGatheringEnabled()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Registering UniqueMessageAttributesReporter for automatic startup");
            }
            SingletonStarter.getInstance().register(UniqueMessageAttributesReporter.class);
        }
    }

    /**
     * De-registers the singleton from automatic startup and stops it
     */
    public static void shutdown() {
        if (logger.isDebugEnabled()) {
            logger.debug("De-Registering UniqueMessageAttributesReporter for automatic startup");
        }
        SingletonStarter.getInstance().deregister(UniqueMessageAttributesReporter.class);

        // stop() only logs, so the loaded sets stay in memory.
        UniqueMessageAttributesReporter.getInstance().stop();
    }

    public static String[] getSupportedNodeTypes() {
        return new String[] { "CN", "TE", "TX" };
    }

    /**
     * Starts the work of the singleton in a separate thread, see run().
     */
    public void start() {
        // Loading runs on its own thread so start() returns at once. Until run() finishes,
        // incoming attributes are dropped (see areAttributesPopulated).
        Thread t = new EventedThread(this, "UniqueMessageAttributesReporter");
        t.start();
    }

    /**
     * Called to stop the singleton
     */
    public void stop() {
        logger.info("Unique Message Attributes Reporter Singleton Stopping");
    }

    /**
     * Runs in a new thread once the singleton is started and loads the stored
     * unique message attributes from the database.
     */
    public void run() {
        logger.info("Unique Message Attributes Reporter Singleton Starting");
 
        logger.debug("Starting to retrieve unique message attributes from the database");
        uniqueMessageAttributes = MessageAttributesStorageHelper.getAllDistinctInfo();

        // Limit comes from uniqueMsgAttributes.maxNumberOfGatherAttributes, default 500. Clearing
        // displayWarning here keeps processMessageAttributes from logging the warning again.
        if ( countAttributeValues() > SystemProperties.getValueAsInteger("uniqueMsgAttributes.maxNumberOfGatherAttributes",
                                                                                 Integer.parseInt("500")) )
        {
            logger.warn("Maximum number of stored message attributes has been reached.");
            displayWarning = false;
        }

        logger.debug("Finished retrieving unique message attributes from the database");

        // Set last, after the map is assigned, so processing starts only on a fully loaded map.
        areAttributesPopulated = true;
    }

    /*
     * This method is called by the UniqueMessageAttributesHelper whenever there is a Message that
     * needs to be processed
     */
    public void processMessageAttributes(MessageAttributes messageAttributes)
    {
        if (logger.isDebugEnabled())
            logger.debug("Received new message data: " + messageAttributes);

        // Attributes that arrive before the initial load are dropped, not queued.
        if (areAttributesPopulated) {
            // The warning is logged once, and the message that triggers it is neither added nor
            // removed. After that, displayWarning is false and messages go through the else branch
            // again.
            if ( displayWarning && countAttributeValues() > SystemProperties.getValueAsInteger("uniqueMsgAttributes.maxNumberOfGatherAttributes",
                                                                                                       Integer.parseInt("500")) )
            {
                logger.warn("Maximum number of stored message attributes has been reached.");
                displayWarning = false;
            }
            else {
                if ( messageAttributes.isRemoveMessage() )
                    removeMessageAttributes(messageAttributes);
                else
                    addMessageAttributes(messageAttributes);
            }
        }
        else {
            logger.debug("Unable to acceptNewMessageAttributes because the initial data load has not completed.");
        }
    }

    /*
     * Helper method returning the number of stored values across all attribute types
     */
    private synchronized int countAttributeValues()
    {
        int count = 0;
        for ( TreeSet<String> values : uniqueMessageAttributes.values() )
            count += values.size();
        return count;
    }

    /*
     * Helper method used to add the new elements
     */
    private synchronized void addMessageAttributes(MessageAttributes messageAttributes)
    {
        // Holds only the values that are new here, so the broadcast carries the difference and not
        // the whole message.
        MessageAttributes newAttributes = new MessageAttributes();
        boolean addedNewInfo = false;
        String theNewValue = messageAttributes.getDocClass();

        // contains() uses the case-insensitive comparator from getAllDistinctInfo. With "text/xml"
        // stored, "TEXT/XML" counts as known and is neither stored nor published.
        if (!StringUtil.isNullEmptyOrBlank(theNewValue) && !uniqueMessageAttributes.get(3).contains(theNewValue)) {
            addedNewInfo = true;
            newAttributes.setDocClass(theNewValue);
            // The value is cached before the insert, and a failed insert is only logged, so it
            // stays cached either way.
            uniqueMessageAttributes.get(3).add(theNewValue);
            MessageAttributesStorageHelper.storeInformation(theNewValue, 3);
        }

        theNewValue = messageAttributes.getDocType();
        if (!StringUtil.isNullEmptyOrBlank(theNewValue) && !uniqueMessageAttributes.get(2).contains(theNewValue)) {
            addedNewInfo = true;
            newAttributes.setDocType(theNewValue);
            uniqueMessageAttributes.get(2).add(theNewValue);
            MessageAttributesStorageHelper.storeInformation(theNewValue, 2);
        }

        theNewValue = messageAttributes.getContentMimeType();
        if (!StringUtil.isNullEmptyOrBlank(theNewValue) && !uniqueMessageAttributes.get(1).contains(theNewValue)) {
            addedNewInfo = true;
            newAttributes.setContentMimeType(theNewValue);
            uniqueMessageAttributes.get(1).add(theNewValue);
            MessageAttributesStorageHelper.storeInformation(theNewValue, 1);
        }

        // go through all metadata elements and find new ones
        TreeSet<String> newDistinctMetadataKeys = new TreeSet<String>();
        if (messageAttributes.getMetadataKeys() != null) {
            for ( String metadataKey : messageAttributes.getMetadataKeys() )
            {
                theNewValue = metadataKey;
                // Metadata keys must also pass isMetadataUiDisplayable; keys that fail it are not
                // cached, stored or published.
                if ( !StringUtil.isNullEmptyOrBlank(theNewValue) &&
                        !uniqueMessageAttributes.get(0).contains(theNewValue) &&
                        TrackerColumnsDefaults.getInstance().isMetadataUiDisplayable(theNewValue) )
                {
                    addedNewInfo = true;
                    newDistinctMetadataKeys.add(theNewValue);
                    uniqueMessageAttributes.get(0).add(theNewValue);
                    MessageAttributesStorageHelper.storeInformation(theNewValue, 0);
                }
            }
        }
        // With no new key, the empty set from the no-argument constructor is kept.
        if ( newDistinctMetadataKeys.size() != 0 )
            newAttributes.setMetadataKeys(newDistinctMetadataKeys);

        // only publish if new information was added to the DB
        if (addedNewInfo)
            UniqueMessageAttributesHelper.publishNewMessageAttributes(newAttributes);
    }

    /*
     * Helper method used to remove the old elements
     */
    private synchronized void removeMessageAttributes(MessageAttributes messageAttributes)
    {
        MessageAttributes newAttributes = new MessageAttributes();
        boolean removedInfo = false;
        // Receivers use this flag to drop the listed values instead of adding them.
        newAttributes.setAsRemoveMessage(true);
        String toBeRemovedValue = messageAttributes.getDocClass();

        if (!StringUtil.isNullEmptyOrBlank(toBeRemovedValue) && uniqueMessageAttributes.get(3).contains(toBeRemovedValue)) {
            removedInfo = true;
            newAttributes.setDocClass(toBeRemovedValue);
            uniqueMessageAttributes.get(3).remove(toBeRemovedValue);
            MessageAttributesStorageHelper.removeMessageInfoFromDB(toBeRemovedValue, 3);
        }

        toBeRemovedValue = messageAttributes.getDocType();
        if (!StringUtil.isNullEmptyOrBlank(toBeRemovedValue) && uniqueMessageAttributes.get(2).contains(toBeRemovedValue)) {
            removedInfo = true;
            newAttributes.setDocType(toBeRemovedValue);
            uniqueMessageAttributes.get(2).remove(toBeRemovedValue);
            MessageAttributesStorageHelper.removeMessageInfoFromDB(toBeRemovedValue, 2);
        }

        toBeRemovedValue = messageAttributes.getContentMimeType();
        if (!StringUtil.isNullEmptyOrBlank(toBeRemovedValue) && uniqueMessageAttributes.get(1).contains(toBeRemovedValue)) {
            removedInfo = true;
            newAttributes.setContentMimeType(toBeRemovedValue);
            uniqueMessageAttributes.get(1).remove(toBeRemovedValue);
            MessageAttributesStorageHelper.removeMessageInfoFromDB(toBeRemovedValue, 1);
        }

        // go through all metadata elements and find old ones
        TreeSet<String> toBeRemovedMetadataKeys = new TreeSet<String>();
        if (messageAttributes.getMetadataKeys() != null) {
            for ( String metadataKey : messageAttributes.getMetadataKeys() )
            {
                toBeRemovedValue = metadataKey;
                // Unlike adding, removal skips the displayable check: any cached key is removed.
                if ( !StringUtil.isNullEmptyOrBlank(toBeRemovedValue) &&
                        uniqueMessageAttributes.get(0).contains(toBeRemovedValue) )
                {
                    removedInfo = true;
                    toBeRemovedMetadataKeys.add(toBeRemovedValue);
                    uniqueMessageAttributes.get(0).remove(toBeRemovedValue);
                }
            }
        }
        // Metadata keys are deleted from the table in one statement after the loop, while the
        // other three types are deleted one value at a time above.
        if ( toBeRemovedMetadataKeys.size() != 0 )
        {
            newAttributes.setMetadataKeys(toBeRemovedMetadataKeys);
            MessageAttributesStorageHelper.removeMessageInfoFromDB(toBeRemovedMetadataKeys, 0);
        }

        // only advertise removal if old information was removed from the DB
        if (removedInfo)
            UniqueMessageAttributesHelper.publishNewMessageAttributes(newAttributes);
    }
}
