package com.elronor.tradingengine.messaging.tracker;

import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.uniqueMessageAttributes.MessageAttributes;
import com.elronor.collaboration.uniqueMessageAttributes.MessageAttributesStorageHelper;
import com.elronor.collaboration.uniqueMessageAttributes.UniqueMessageAttributesReporter;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * The purpose of this class is to store for future use in faster and more
 * efficient manner some precalculated information about messages in our DB.
 * 
 * The variable messagesInformation is written here very rarely, however it is
 * read very often. Only the methods that change it, copy it or search it are
 * synchronized; data that is briefly not 100% up to date is tolerated.
 */
public class TrackerMessagesInformation {
    public static final Logger logger = Logger.getLogger(TrackerMessagesInformation.class);

    private static TrackerMessagesInformation theInfo;
    private static HashMap<Integer, TreeSet<String>> messagesInformation;

    /*
     * Default values for the different kinds of messages information
     * (metadataTypes, contentMIMETypes, docTypes, docClasses)
     * 
     * These values will appear in the lists of their messages information even
     * if there are no messages in the DB with these values.
     */
    private static HashMap<Integer, String[]> defaultValues = new HashMap<Integer, String[]>();

    static {
        // This block must stay below the defaultValues initializer because static initializers run
        // in textual order. Placed above it, populateDefaultValues would see null. Both steps run
        // once, at class initialization, so the database read and the license checks happen on
        // first use of the class.
        theInfo = new TrackerMessagesInformation();
        theInfo.initialize();
        // The defaults reflect the licenses as they stand at class initialization. This method is
        // called nowhere else, so later license changes are not picked up.
        theInfo.populateDefaultValues();
    }

    /**
     * Factory method for returning the singleton TrackerMessagesInformation objects
     * 
     * @return theInfo
     */
    public static TrackerMessagesInformation getInstance() {
        return theInfo;
    }

    /**
     * Initializes all elements of messagesInformation HashMap (metadataTypes, contentMIMETypes, etc) and then fill them with the
     * available values for metadata types, content mime types, etc from the DB
     */
    private void initialize() {
        // This replaces the whole map. Every index later passed to the getters and to the
        // add/remove methods needs an entry here, because their get results are used without a
        // null check.
        messagesInformation = MessageAttributesStorageHelper.getAllDistinctInfo();
    }

    /**
     * Get data for a specific key in form of a TreeSet<String>
     * 
     * @param dataKindKeyIndex
     *            the index of the retrieved data kind, 0 for metadata types, 1
     *            for content mime types, etc
     * @return the retrieved data which will be of class TreeSet<String>
     */
    public TreeSet<String> getInformations(int dataKindKeyIndex) {
        // This returns the cached set itself, not a copy. It changes under the caller when values
        // are added or removed, and changes made by the caller alter the cache. Returns null if
        // the index has no entry.
        return messagesInformation.get(dataKindKeyIndex);
    }

    /**
     * Get data for a specific key in form of a TreeSet<String> optionally
     * including the default attributes
     * 
     * 
     * @param dataKindKeyIndex
     * @param withDefaultValues
     *            - If true the default attributes that are configured will be
     *            added and the complete list of metadata and default metadata
     *            will be provided in the return collection
     * @return the retrieved data which will be of class TreeSet<String>
     */
    public synchronized TreeSet<String> getInformations(int dataKindKeyIndex, boolean withDefaultValues) {
        // Only this branch copies. Without defaults, the live set from getInformations(int) is
        // returned.
        if (withDefaultValues) {
            // a clone of the information from messagesInformation will be returned in case the information from
            // messagesInformation will be changed, the new information should not appear in the TreeSet that was
            // returned here
            TreeSet<String> informations = (TreeSet<String>) messagesInformation.get(dataKindKeyIndex).clone();
            // Only MIME_TYPE_VALUE and METADATA_TYPE_VALUE have defaults, so for other indexes
            // this returns a plain copy.
            String[] defaultVals = defaultValues.get(dataKindKeyIndex);
            // add the default values to the list if not already present:
            if (defaultVals != null) {
                for (String s : defaultVals) {
                    if (!informations.contains(s)) {
                        informations.add(s);
                    }
                }
            }
            return informations;
        }
        return getInformations(dataKindKeyIndex);
    }

    /**
     * Populate the defaultValues objects. Should be filled with different
     * values based on licensing
     */
    private void populateDefaultValues() {
        // 1 - MIME Types
        defaultValues.put(MIME_TYPE_VALUE, new String[] {
                "application/EDI-consent", "application/EDI-X12",
                "application/EDIFACT", "application/octet-stream",
                "application/xml"
                        });

        // 0 - Metadata
        LicenseManager licenseMgr = LicenseManager.getInstance();
        // A HashSet is used, so a column name shared by several licensed protocols appears once.
        // The order of the resulting array is not defined.
        Collection<String> metadataTypeValues = new HashSet<String>();
        TrackerColumnsDefaults tcd = TrackerColumnsDefaults.getInstance();

        // the default metadata information are added only if those protocols are licensed
        if (licenseMgr.isProtocolLicensed("messageProtocolAs1",
                "messageProtocolAs2", "messageProtocolAs3")) {
            metadataTypeValues.addAll(tcd.getColumnNames("ediint"));
        }
        if (licenseMgr.isProtocolLicensed("messageProtocolRosettaNet")) {
            metadataTypeValues.addAll(tcd.getColumnNames("rosettanet"));
        }
        if (licenseMgr.isProtocolLicensed("messageProtocolOdetteFTP")) {
            metadataTypeValues.addAll(tcd.getColumnNames("oftp2"));
        }
        if (licenseMgr.isProtocolLicensed("synchronyTransfer")) {
            metadataTypeValues.addAll(tcd.getColumnNames("pesit"));
        }
        if (licenseMgr.isProtocolLicensed("messageProtocolWebServices")) {
            metadataTypeValues.addAll(tcd.getColumnNames("webservices"));
        }
        if (licenseMgr.isProtocolLicensed("messageProtocolEbicsClient")) {
            metadataTypeValues.addAll(tcd.getColumnNames("ebics"));
        }
        // This is put even when no protocol is licensed, so the metadata entry can be an empty
        // array but is never null.
        defaultValues.put(
                METADATA_TYPE_VALUE,
                metadataTypeValues.toArray(new String[metadataTypeValues.size()]));
    }

    /**
     * Method that will filter all the existing values for a particular messages information type which start with the beginToken string sequence
     * 
     * @param dataKindKeyIndex
     *            the index of the retrieved data kind, 0 for metadata types, 1 for content mime types, etc
     * @param beginToken
     *            The string with which an information is starting. Also called the auto-complete string
     * @param includeDefaultValues
     *            whether the default attributes list which is configured on the system is searched as well
     * @return the retrieved data which will be of class TreeSet<String>
     */
    public synchronized Set getInformationsStartingWith(int dataKindKeyIndex, String beginToken, boolean includeDefaultValues) {
        Set returnSet = null;

        // A null or empty token gives an immutable empty set. A whitespace-only token still
        // filters.
        if ((beginToken != null) && (!beginToken.equals(""))) {
            TreeSet<String> informations = messagesInformation.get(dataKindKeyIndex);
            // filtered values are sorted case-insensitively; null values are tolerated by the comparator
            TreeSet<String> onlyAutoCompletelInformations = new TreeSet<String>(new Comparator<String>() {

                @Override
                public int compare(String o1, String o2) {
                    if (o1 == null) {
                        return -1;
                    }

                    if (o2 == null) {
                        return 1;
                    }

                    return o1.compareToIgnoreCase(o2);
                }
            });

            // The result set compares ignoring case, so values that differ only in case collapse
            // to the one added first. With stored "application/xml" and "Application/XML", only
            // the one this iterator meets first stays. Stored values go in before defaults, so a
            // stored value wins over a default with the same letters.
            Iterator<String> itAllElements = informations.iterator();
            while (itAllElements.hasNext()) {
                String curentCursor = itAllElements.next();
                // if the current iterated value is not a blank or null and starts with beginToken then add it to the filtered list
                if ((!(StringUtil.isNullEmptyOrBlank(curentCursor)))
                        && curentCursor.toLowerCase().startsWith(beginToken.toLowerCase())) {
                    onlyAutoCompletelInformations.add(curentCursor);
                }
            }
            if (includeDefaultValues) {
                String[] defaultVals = defaultValues.get(dataKindKeyIndex);
                if (defaultVals != null) {

                    for (String s : defaultVals) {
                        // Defaults are matched without the blank check that is applied to stored
                        // values above.
                        if (s.toLowerCase().startsWith(beginToken.toLowerCase())
                                && !onlyAutoCompletelInformations.contains(s)) {
                            onlyAutoCompletelInformations.add(s);
                        }
                    }
                }
            }
            returnSet = onlyAutoCompletelInformations;
        }
        else {
            // This result is immutable, so callers cannot add to it, unlike the TreeSet returned
            // above.
            returnSet = Collections.emptySet();
        }
        return returnSet;
    }

    /**
     * Updates on its internal data the unique attributes depending if the payload contains new printing/display metadata or it signals that it should be removed
     * 
     * @param newUniqueAttributes
     */
    public synchronized void updateUniqueData(MessageAttributes newUniqueAttributes) {
        // One flag decides add or remove for all four kinds in the message. Only the local sets
        // change; nothing is reported to UniqueMessageAttributesReporter, unlike in
        // addMessageInformation and the remove methods.
        boolean isRemoveMessage = newUniqueAttributes.isRemoveMessage();
        String theNewDocClass = newUniqueAttributes.getDocClass();

        // Null, empty or blank values are ignored for every kind, on add and on remove alike.
        if (!StringUtil.isNullEmptyOrBlank(theNewDocClass)) {
            if (!isRemoveMessage) {
                messagesInformation.get(DOC_CLASS_VALUE).add(theNewDocClass);
            }
            else {
                if (messagesInformation.get(DOC_CLASS_VALUE).contains(theNewDocClass)) {
                    messagesInformation.get(DOC_CLASS_VALUE).remove(theNewDocClass);
                }
            }
        }

        String theNewDocType = newUniqueAttributes.getDocType();
        if (!StringUtil.isNullEmptyOrBlank(theNewDocType)) {
            if (!isRemoveMessage) {
                messagesInformation.get(DOC_TYPE_VALUE).add(theNewDocType);
            }
            else {
                if (messagesInformation.get(DOC_TYPE_VALUE).contains(theNewDocType)) {
                    messagesInformation.get(DOC_TYPE_VALUE).remove(theNewDocType);
                }
            }
        }

        String theNewContentMimeType = newUniqueAttributes.getContentMimeType();
        if (!StringUtil.isNullEmptyOrBlank(theNewContentMimeType)) {
            if (!isRemoveMessage) {
                messagesInformation.get(MIME_TYPE_VALUE).add(theNewContentMimeType);
            }
            else {
                if (messagesInformation.get(MIME_TYPE_VALUE).contains(theNewContentMimeType)) {
                    messagesInformation.get(MIME_TYPE_VALUE).remove(theNewContentMimeType);
                }
            }
        }
        // A null key collection is tolerated. Each key is handled like the single values above.
        if (newUniqueAttributes.getMetadataKeys() != null) {
            for (String theNewMetadata : newUniqueAttributes.getMetadataKeys()) {
                if (!StringUtil.isNullEmptyOrBlank(theNewMetadata)) {
                    if (!isRemoveMessage) {
                        messagesInformation.get(METADATA_TYPE_VALUE).add(theNewMetadata);
                    }
                    else {
                        if (messagesInformation.get(METADATA_TYPE_VALUE).contains(theNewMetadata)) {
                            messagesInformation.get(METADATA_TYPE_VALUE).remove(theNewMetadata);
                        }
                    }
                }
            }
        }

    }

    /**
     * Adds to the cached information map a new information and reports it to the unique message attributes reporter
     * 
     * @param value
     *            that needs to be added after a printing metadata was added
     * @param infoType
     *            the info key where this value needs to be added to
     */
    public synchronized void addMessageInformation(String value, int infoType) {
        // This reports only when the value is new, so repeating an add sends nothing. The infoType
        // must have a set in the map. For an index outside 0 to 3 that does have one, a warning is
        // logged and an attributes object with no value set is still reported.
        if (!messagesInformation.get(infoType).contains(value)) {
            messagesInformation.get(infoType).add(value);
            MessageAttributes uma = new MessageAttributes();
            switch (infoType) {
            case METADATA_TYPE_VALUE:
                uma.addNewMetadataKey(value);
                break;
            case MIME_TYPE_VALUE:
                uma.setContentMimeType(value);
                break;
            case DOC_TYPE_VALUE:
                uma.setDocType(value);
                break;
            case DOC_CLASS_VALUE:
                uma.setDocClass(value);
                break;
            default:
                logger.warn("Undefined property type: " + infoType);
                break;
            }
            UniqueMessageAttributesReporter.getInstance().processMessageAttributes(uma);
        }
    }

    /**
     * Remove the parameter value from the messagesInformation map of a given infoType and reports the removal to the unique message attributes reporter
     * 
     * @param value
     *            the Metadata information which should be removed
     * @param infoType
     *            : 0 - Metadata, 1 - ContentMimeType, 2 - DocType, 3 - DocClass
     */
    public synchronized void removeMessageUniqueInfo(String value, int infoType) {
        // This reports only when the value was cached; removing an unknown value does nothing.
        if (messagesInformation.get(infoType).contains(value)) {
            messagesInformation.get(infoType).remove(value);
            MessageAttributes uma = new MessageAttributes();
            switch (infoType) {
            case METADATA_TYPE_VALUE:
                uma.addNewMetadataKey(value);
                break;
            case MIME_TYPE_VALUE:
                uma.setContentMimeType(value);
                break;
            case DOC_TYPE_VALUE:
                uma.setDocType(value);
                break;
            case DOC_CLASS_VALUE:
                uma.setDocClass(value);
                break;
            default:
                logger.warn("Undefined property type: " + infoType);
                break;
            }
            // This marks the report as a removal. The attributes are otherwise built exactly as in
            // addMessageInformation.
            uma.setAsRemoveMessage(true);
            UniqueMessageAttributesReporter.getInstance().processMessageAttributes(uma);
        }
    }

    /**
     * Removes from the messagesInformation map for the metadataTypes the metadata in the parameter values array if the current map contains that value
     * 
     * @param metadataValues
     *            All the metadata which should be removed
     */
    public synchronized void removeMessageUniqueMetadata(String[] metadataValues) {
        // A null array does nothing.
        if (metadataValues != null) {
            Set allInUseMetadata = messagesInformation.get(METADATA_TYPE_VALUE);
            MessageAttributes uma = new MessageAttributes();
            for (String metadataValue : metadataValues) {
                // Values that are not cached are skipped, and all matching keys travel in one
                // report.
                if (allInUseMetadata.contains(metadataValue)) {
                    uma.addNewMetadataKey(metadataValue);
                    messagesInformation.get(METADATA_TYPE_VALUE).remove(metadataValue);
                }
            }
            // The report is sent even when no value matched; it then carries no metadata keys.
            uma.setAsRemoveMessage(true);
            UniqueMessageAttributesReporter.getInstance().processMessageAttributes(uma);
        }
    }

    // define the TreeSet Data association
    // 0 - Metadata, 1 - ContentMimeType, 2 - DocType, 3 - DocClass
    public static final int METADATA_TYPE_VALUE = 0;
    /**
     * These indexes key both messagesInformation and defaultValues. They are compile-time
     * constants, so the static block and the switch cases can use them although they are declared
     * last.
     */
    public static final int MIME_TYPE_VALUE = 1;
    public static final int DOC_TYPE_VALUE = 2;
    public static final int DOC_CLASS_VALUE = 3;

}
