/*
 * Exposes a message's fields as named metadata entries that can be read and, for some names,
 * written back. getInternalMetadata builds a fresh MetadataMap of anonymous MetadataEx entries
 * that all close over the same message, so each getValue reads the message at call time and each
 * setValue either writes straight into it or only logs. getAllMetadata adds the message's custom
 * data entries to that map. getResubmittableMetadata first keeps only entries that answer
 * canResubmit true and hold a non-blank value, then adds all custom data unfiltered. Paired
 * entries, such as a routing id and its type or DocumentType and DocumentTypeId, share state on
 * the message, so the order of their setValue calls changes the outcome.
 */
package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.common.collaboration.DocumentType;
import com.elronor.util.file.FileUtil;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The {@code MessageMetadataHelper} class is used to get the metadata of a Message object.
 */
public class MessageMetadataHelper {

    /**
     * Used by the entry setters below to log writes they ignore at debug level, unparsable or
     * negative times at error level and unknown routing ids at warn level.
     */
    private static final org.apache.log4j.Logger logger;

    /**
     * {@code MetadataEx} is a Metadata that tells whether it can be resubmitted.
     */
    public static interface MetadataEx extends Metadata {
        /**
         * Read by getInternalResubmittableMetadata: an entry goes into the resubmittable map only
         * when this returns true and its current value is not blank. Being writable does not imply
         * true here; IsDuplicate and ExpirationTime accept writes yet answer false.
         */
        boolean canResubmit();
    }

    static {
        logger = org.apache.log4j.Logger
                .getLogger(com.elronor.collaboration.MessageMetadataHelper.class
                        .getName());
    }

    /**
     * Get all metadata of a message, including its custom data.
     * 
     * @param message
     *            The message
     * @return a Metadata Map
     */
    public static MetadataMap getAllMetadata(Message message) {
        // A null message is rejected inside getInternalMetadata with IllegalArgumentException,
        // before any custom data is read.
        MetadataMap metadata = getInternalMetadata(message);
        // Custom data goes into the same map after the built-in entries, so the returned map holds
        // both kinds.
        appendCustomMetadata(message, metadata);
        return metadata;
    }

    /**
     * Get all metadata of a message, including its custom data, that is
     * considered <i>resubmittable</i>.
     * 
     * @param message
     *            The message
     * @return a Metadata Map
     */
    public static MetadataMap getResubmittableMetadata(Message message) {
        // Unlike the built-in entries, the custom data added next is not filtered by canResubmit
        // or by blank values.
        MetadataMap metadata = getInternalResubmittableMetadata(message);
        appendCustomMetadata(message, metadata);
        return metadata;
    }

    /**
     * Copies each value of the message's custom data map into the given map, casting each to
     * Message.CustomData, so a value of another type would throw ClassCastException. An empty
     * custom data map leaves the map unchanged.
     */
    private static void appendCustomMetadata(Message message, MetadataMap metadata) {
        for (Iterator iterator = message.getCustomDataMap().values().iterator(); iterator
                .hasNext(); ) {
            Message.CustomData data = (Message.CustomData) iterator.next();
            metadata.add(data);
        }
    }

    /**
     * Builds the full internal map, then copies into a new map only entries whose canResubmit is
     * true and whose value, read at this moment, is neither null, empty nor blank. Example: a
     * message with IntegrationId "A1" and a null RestartId yields an IntegrationId entry but no
     * RestartId entry.
     */
    private static MetadataMap getInternalResubmittableMetadata(Message message) {
        if (message == null)
            throw new IllegalArgumentException("Message cannot be null");
        MetadataMap allMetadata = getInternalMetadata(message);
        MetadataMap resubmittableMetadata = new MetadataMap();
        for (Iterator i = allMetadata.values().iterator(); i.hasNext(); ) {
            Metadata md = (Metadata) i.next();
            // The cast holds because every entry getInternalMetadata adds is an anonymous
            // MetadataEx. getValue is read once here, so a value that becomes non-blank later is
            // not picked up by this map. Of the entries built below, 15 answer true.
            if (((MetadataEx) md).canResubmit() && !StringUtil.isNullEmptyOrBlank(md.getValue()))
                resubmittableMetadata.add(md);
        }

        return resubmittableMetadata;
    }

    /**
     * Each call makes a new map. The anonymous entries keep a reference to the final message
     * parameter, so their values are not snapshots and a later change to the message shows up in
     * the next getValue.
     */
    public static MetadataMap getInternalMetadata(final Message message) {
        if (message == null)
            throw new IllegalArgumentException("Message cannot be null");
        MetadataMap msgMetadata = new MetadataMap();
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "CoreId";
            }

            public String getValue() {
                return message.getCoreId();
            }

            public void setValue(String value) {
                // Read-only entry: the write is logged at debug level and dropped, so callers get
                // no error when they try to change the core id.
                logger.debug("Cannot set the Core Id this way.");
            }

            public boolean canResubmit() {
                return false;
            }

        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "IsChildPayload";
            }

            public String getValue() {
                // Boolean.toString gives only "true" or "false", never null, so flag entries like
                // this one always pass a non-blank check.
                return Boolean.toString(message.isChild());
            }

            public void setValue(String value) {
                logger.debug("Cannot set isChild this way.");
            }

            public boolean canResubmit() {
                return false;
            }

        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "IsDuplicate";
            }

            public String getValue() {
                return Boolean.toString(message.isDuplicate());
            }

            public void setValue(String value) {
                // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" sets the
                // flag while "yes", "1" or null clear it.
                message.setDuplicate(Boolean.valueOf(value).booleanValue());
            }

            public boolean canResubmit() {
                return false;
            }

        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "RejectedReason";
            }

            public String getValue() {
                return message.getRejectedReason();
            }

            public void setValue(String value) {
                // Only a non-blank reason rejects the message; a blank or null value is ignored,
                // so this setter cannot clear an existing reason.
                if (!StringUtil.isNullEmptyOrBlank(value))
                    message.reject(value);
            }

            public boolean canResubmit() {
                return false;
            }

        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "BusinessProtocol";
            }

            public String getValue() {
                return message.getCurrentBusinessProtocol();
            }

            public void setValue(String value) {
                logger.debug("Cannot set the Business Protocol this way.");
            }

            public boolean canResubmit() {
                return false;
            }

        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "BusinessProtocolVersion";
            }

            public String getValue() {
                return message.getCurrentBusinessProtocolVersion();
            }

            public void setValue(String value) {
                logger.debug("Cannot set the Business Protocol Version this way.");
            }

            public boolean canResubmit() {
                return false;
            }

        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "UnpackagedBusinessProtocol";
            }

            public String getValue() {
                PackagingMessageState unpackagedState = message
                        .getUnpackagedRequestOrReceiptState(true);
                // A null state gives a null value rather than a NullPointerException; the same
                // guard is repeated in each packaged and unpackaged entry.
                return unpackagedState != null ? unpackagedState.getMessagingProtocol() : null;
            }

            public void setValue(String value) {
                logger.debug("Cannot set the unpackaged Business Protocol this way.");
            }

            public boolean canResubmit() {
                return false;
            }

        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "UnpackagedBusinessProtocolVersion";
            }

            public String getValue() {
                PackagingMessageState unpackagedState = message
                        .getUnpackagedRequestOrReceiptState(true);
                return unpackagedState != null ? unpackagedState.getMessagingProtocolVersion()
                        : null;
            }

            public void setValue(String value) {
                logger.debug("Cannot set the unpackaged Business Protocol Version this way.");
            }

            public boolean canResubmit() {
                return false;
            }

        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "UnpackagedMessageId";
            }

            public String getValue() {
                PackagingMessageState unpackagedState = message
                        .getUnpackagedRequestOrReceiptState(true);
                return unpackagedState != null ? unpackagedState.getMessageId() : null;
            }

            public void setValue(String value) {
                logger.debug("Cannot set the MessageId this way.");
            }

            public boolean canResubmit() {
                return false;
            }

        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "PackagedBusinessProtocol";
            }

            public String getValue() {
                PackagingMessageState packagedState = message.getPackagedRequestOrReceiptState(true);
                // Each getValue asks the message for the packaged state again; the three packaged
                // entries do not share one lookup.
                return packagedState != null ? packagedState.getMessagingProtocol() : null;
            }

            public void setValue(String value) {
                logger.debug("Cannot set the packaged Business Protocol this way.");
            }

            public boolean canResubmit() {
                return false;
            }

        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "PackagedBusinessProtocolVersion";
            }

            public String getValue() {
                PackagingMessageState packagedState = message.getPackagedRequestOrReceiptState(true);
                return packagedState != null ? packagedState.getMessagingProtocolVersion() : null;
            }

            public void setValue(String value) {
                logger.debug("Cannot set the packaged Business Protocol Version this way.");
            }

            public boolean canResubmit() {
                return false;
            }

        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "PackagedMessageId";
            }

            public String getValue() {
                PackagingMessageState packagedState = message.getPackagedRequestOrReceiptState(true);
                return packagedState != null ? packagedState.getMessageId() : null;
            }

            public void setValue(String value) {
                logger.debug("Cannot set the MessageId this way.");
            }

            public boolean canResubmit() {
                return false;
            }

        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "ediint.IsMDN";
            }

            public String getValue() {
                return Boolean.toString(message.isReceipt());
            }

            public void setValue(String value) {
                logger.debug("Cannot set is MDN this way.");
            }

            public boolean canResubmit() {
                return false;
            }

        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "Rejected";
            }

            public String getValue() {
                return Boolean.toString(message.isRejected());
            }

            public void setValue(String value) {
                // Only a value equal to "true", ignoring case, throws and points callers to
                // Message.reject; "false", null or any other text returns quietly, so this entry
                // can neither reject nor un-reject the message.
                if (Boolean.valueOf(value).booleanValue())
                    throw new UnsupportedOperationException(
                            "Cannot set the rejected metadata this way.  Use Message.reject(...).");
                else
                    return;
            }

            public boolean canResubmit() {
                return false;
            }

        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "ConsumptionFilename";
            }

            public String getValue() {
                return message.getConsumptionFilename();
            }

            public void setValue(String value) {
                // Stored as given, including null; ConsumptionFilenameExtension derives its value
                // from this filename on its next getValue.
                message.setConsumptionFilename(value);
            }

            public boolean canResubmit() {
                return false;
            }

        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "ConsumptionFilenameExtension";
            }

            public String getValue() {
                String filename = message.getConsumptionFilename();
                // A null, empty or blank filename gives null without calling FileUtil, so in the
                // resubmit filter this entry would count as having no value.
                return !StringUtil.isNullEmptyOrBlank(filename) ? FileUtil.getExtension(filename)
                        : null;
            }

            public void setValue(String value) {
                logger.debug("Cannot set the extension this way");
            }

            public boolean canResubmit() {
                return false;
            }

        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "ProductionUrl";
            }

            public String getValue() {
                return message.getProductionUrl();
            }

            public void setValue(String value) {
                message.setProductionUrl(value);
            }

            public boolean canResubmit() {
                return false;
            }
        });

        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "ConsumptionUrl";
            }

            public String getValue() {
                return message.getConsumptionUrl();
            }

            public void setValue(String value) {
                message.setConsumptionUrl(value);
            }

            public boolean canResubmit() {
                return false;
            }
        });

        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "DmzZone";
            }

            public String getValue() {
                return message.getDmzZone();
            }

            public void setValue(String value) {
                message.setDmzZone(value);
            }

            public boolean canResubmit() {
                return false;
            }
        });

        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "ConsumptionExchangePointId";
            }

            public String getValue() {
                ExchangePoint expt = message.getConsumptionExchangePoint();
                String exptId = null;
                // With no consumption exchange point the id stays null; otherwise it is the string
                // form of the exchange point identity's object id.
                if (expt != null)
                    exptId = expt.getIdentity().getObjectId().toString();

                return exptId;
            }

            public void setValue(String value) {
                logger.debug("Cannot set the consumption exchange point this way.");
            }

            public boolean canResubmit() {
                return false;
            }

        });

        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "RefToMessageCoreId";
            }

            public String getValue() {
                // getRefToMessage is called twice; a missing referenced message gives null instead
                // of a NullPointerException.
                return message.getRefToMessage() != null ? message.getRefToMessage().getCoreId()
                        : null;
            }

            public void setValue(String value) {
                logger.debug("Cannot set the Core Id of the Reference Message this way.");
            }

            public boolean canResubmit() {
                return false;
            }
        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "ExpirationTime";
            }

            public String getValue() {
                // Long.toString never yields null or blank, so this entry always has a value; for
                // example 0 becomes "0".
                return Long.toString(message.getExpirationTime());
            }

            public void setValue(String value) {
                try {

                    // Null or blank resets the time to 0; otherwise parseLong must accept the
                    // whole string, so "1500" sets 1500 while "15s" or " 1500" throws, is logged
                    // at error level and leaves the old time in place.
                    if (StringUtil.isNullEmptyOrBlank(value))
                        message.setExpirationTime(0);
                    else
                        message.setExpirationTime(Long.parseLong(value));
                } catch (NumberFormatException nfEx) {
                    logger.error("Tried to set the expiration time to a bad value: " + value, nfEx);
                }

            }

            public boolean canResubmit() {
                return false;
            }

        });

        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "MinimumExpirationTime";
            }

            public String getValue() {
                // The minimum is kept in custom data under this entry's own name rather than in a
                // message field, so it reads back the exact string that was stored.
                return message.getCustomData(getName());
            }

            public void setValue(String value) {
                try {
                    long minExpirationTime;
                    // Blank or null counts as a minimum of 0, yet the original string, not "0", is
                    // what gets stored below.
                    if (StringUtil.isNullEmptyOrBlank(value))
                        minExpirationTime = 0;
                    else
                        minExpirationTime = Long.parseLong(value);

                    // Negatives are logged and nothing is stored or changed. Example: "-5" leaves
                    // both the stored minimum and the expiration time as they were.
                    if (minExpirationTime < 0) {
                        logger.error("Tried to set the expiration time to a bad value: " + value);
                    } else {
                        // Stored before the comparison, so the minimum is recorded even when the
                        // current expiration already exceeds it.
                        message.setCustomData(getName(), value);
                        // The expiration time only moves up: with an expiration of 3000, "5000"
                        // raises it to 5000, while "2000" is stored but leaves 3000.
                        if (minExpirationTime > message.getExpirationTime())
                            message.setExpirationTime(minExpirationTime);
                    }

                } catch (NumberFormatException nfEx) {
                    logger.error("Tried to set the expiration time to a bad value: " + value, nfEx);
                    // An unparsable value such as "abc" removes any stored minimum by setting the
                    // custom data to null; the expiration time is not touched.
                    message.setCustomData(getName(), null);
                }

            }

            public boolean canResubmit() {
                return false;
            }

        });

        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "IntegrationId";
            }

            public String getValue() {
                return message.getIntegrationId();
            }

            public void setValue(String value) {
                message.setIntegrationId(value);
            }

            public boolean canResubmit() {
                return true;
            }
        });

        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "SenderPartyId";
            }

            public String getValue() {
                // getSenderPartyId is called twice; the value is its toString form, or null when
                // there is no sender party id.
                return message.getSenderPartyId() == null ? null : message.getSenderPartyId()
                        .toString();
            }

            public void setValue(String value) {
                // Only null maps to a null PartyId; an empty or blank string is still wrapped in a
                // new PartyId.
                message.setSenderPartyId(value == null ? null : new PartyId(value));
            }

            public boolean canResubmit() {
                return true;
            }
        });

        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "ReceiverPartyId";
            }

            public String getValue() {
                return message.getReceiverPartyId() == null ? null : message.getReceiverPartyId()
                        .toString();
            }

            public void setValue(String value) {
                // Same null-only rule as SenderPartyId: an empty or blank string still becomes a
                // PartyId.
                message.setReceiverPartyId(value == null ? null : new PartyId(value));
            }

            public boolean canResubmit() {
                return true;
            }
        });

        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "ReceiverPartyName";
            }

            public String getValue() {
                // Derived from the receiver party object the message holds; the setter below only
                // logs, so the name cannot be changed through this entry.
                if (message.getReceiverParty() != null)
                    return message.getReceiverParty().getPartyName();
                else
                    return null;
            }

            public void setValue(String value) {
                logger
                        .debug("This value is set when the RECEIVER_PARTY_ID is supplied.  Please don't call the setter for this value.  Ignoring["
                                + value + "]");
            }

            public boolean canResubmit() {
                return false;
            }
        });

        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "ReceiverRoutingId";
            }

            public String getValue() {
                return message.getReceiverRoutingId() == null ? null : message
                        .getReceiverRoutingId().getId();
            }

            public void setValue(String value) {
                // The value is first looked up as a known routing id; when found, that object is
                // stored as it is, so a type set earlier through ReceiverRoutingIdType is replaced
                // by the found object's type.
                RoutingId routingId = RoutingId.getRoutingId(value);
                if (routingId == null) {
                    logger.warn("Receiver Routing ID for metadata value: " + value + " not found.");
                    // For an unknown value a new RoutingId is built keeping the current type, or
                    // null if there is none. Example: current type "T1" and unknown value "123"
                    // give RoutingId("T1", "123") plus a warning.
                    String type = message.getReceiverRoutingId() == null ? null : message
                            .getReceiverRoutingId().getType();
                    routingId = new RoutingId(type, value);
                }
                message.setReceiverRoutingId(routingId);
            }

            public boolean canResubmit() {
                return true;
            }
        });

        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "ReceiverRoutingIdType";
            }

            public String getValue() {
                return message.getReceiverRoutingId() == null ? null : message
                        .getReceiverRoutingId().getType();
            }

            public void setValue(String value) {
                // Keeps the current id and swaps only the type; with no current routing id the
                // result has a null id. Setting the type after the id keeps both, while setting it
                // first can be overwritten by a lookup hit in the id setter.
                String id = message.getReceiverRoutingId() == null ? null : message
                        .getReceiverRoutingId().getId();
                message.setReceiverRoutingId(new RoutingId(value, id));
            }

            public boolean canResubmit() {
                return true;
            }
        });

        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "SenderRoutingId";
            }

            public String getValue() {
                return message.getSenderRoutingId() == null ? null : message.getSenderRoutingId()
                        .getId();
            }

            public void setValue(String value) {
                // Same lookup-then-fallback as the receiver routing id setter, applied to the
                // sender side.
                RoutingId routingId = RoutingId.getRoutingId(value);
                if (routingId == null) {
                    logger.warn("Sender Routing ID for metadata value: " + value + " not found.");
                    String type = message.getSenderRoutingId() == null ? null : message
                            .getSenderRoutingId().getType();
                    routingId = new RoutingId(type, value);
                }
                message.setSenderRoutingId(routingId);
            }

            public boolean canResubmit() {
                return true;
            }
        });

        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "SenderPartyName";
            }

            public String getValue() {
                if (message.getSenderParty() != null)
                    return message.getSenderParty().getPartyName();
                else
                    return null;
            }

            public void setValue(String value) {
                // Read-only: the sender party name follows the sender party object held by the
                // message, and this setter only logs the ignored value.
                logger
                        .debug("This value is set when the SENDER_ROUTING_ID is supplied.  Please don't call the setter for this value.  Ignoring["
                                + value + "]");
            }

            public boolean canResubmit() {
                return false;
            }
        });

        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "SenderRoutingIdType";
            }

            public String getValue() {
                return message.getSenderRoutingId() == null ? null : message.getSenderRoutingId()
                        .getType();
            }

            public void setValue(String value) {
                // Rebuilds the sender routing id from the new type and the current id, as the
                // receiver type setter does for its side.
                String id = message.getSenderRoutingId() == null ? null : message.getSenderRoutingId()
                        .getId();
                message.setSenderRoutingId(new RoutingId(value, id));
            }

            public boolean canResubmit() {
                return true;
            }
        });

        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "SenderSponsorPartyId";
            }

            public String getValue() {
                String sponsorId = null;
                Party sender = message.getSenderParty();
                // The cast to SponsoredParty is taken only after isSponsored returns true; a
                // sender that is missing, not sponsored, or has no sponsor gives null.
                if (sender != null && sender.isSponsored()) {
                    LocalParty sponsor = ((SponsoredParty)sender).getSponsor();
                    sponsorId = sponsor == null ? null : sponsor.getId().toString();
                }
                return sponsorId;
            }

            public void setValue(String value) {
            }

            public boolean canResubmit() {
                return false;
            }
        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "ContentMimeType";
            }

            public String getValue() {
                return message.getContentMimeType();
            }

            public void setValue(String value) {
                message.setContentMimeType(value);
            }

            public boolean canResubmit() {
                return true;
            }
        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "DocumentClass";
            }

            public String getValue() {
                return message.getDocumentClass();
            }

            public void setValue(String value) {
                message.setDocumentClass(value);
            }

            public boolean canResubmit() {
                return true;
            }
        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "EdiControlId";
            }

            public String getValue() {
                return message.getEdiControlId();
            }

            public void setValue(String value) {
                message.setEdiControlId(value);
            }

            public boolean canResubmit() {
                return true;
            }
        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "ProductionFilename";
            }

            public String getValue() {
                return message.getProductionFilename();
            }

            public void setValue(String value) {
                message.setProductionFilename(value);
            }

            public boolean canResubmit() {
                return true;
            }
        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "Direction";
            }

            public String getValue() {
                return message.getDirection();
            }

            public void setValue(String value) {
                message.setDirection(value);
            }

            public boolean canResubmit() {
                return true;
            }
        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "DocumentType";
            }

            public String getValue() {
                String value = null;
                // The stored id wins: when it names a known document type, that type's
                // getNameForTE is returned.
                String documentTypeId = message.getMetadata("DocumentTypeId");
                if (!StringUtil.isNullEmptyOrBlank(documentTypeId)) {
                    DocumentType doctype = DocumentType.getDocumentTypeById(documentTypeId);
                    if (doctype != null)
                        value = doctype.getNameForTE();
                }
                // Falls back to the raw DocumentType custom data when there is no id, the id is
                // unknown, or the looked-up name is blank.
                if (StringUtil.isNullEmptyOrBlank(value))
                    value = message.getCustomData("DocumentType");
                return value;
            }

            public void setValue(String value) {
                String docTypeIdValue = null;
                // When the value matches one or more document types, the first match's id is kept
                // and the raw name is dropped, so after a call at most one of the two custom data
                // keys is non-null. Example: a matched name stores its id under DocumentTypeId and
                // null under DocumentType; an unmatched name stores the name and clears the id.
                if (!StringUtil.isNullEmptyOrBlank(value)) {
                    Collection doctypes = DocumentType.getDocumentTypes(value);
                    if (doctypes != null && doctypes.size() > 0) {
                        // With several matches, the first in the collection's iteration order is
                        // used.
                        DocumentType doctype = (DocumentType)doctypes.iterator().next();
                        docTypeIdValue = doctype.getId();
                        value = null;
                    }
                }
                message.setCustomData("DocumentType", value);
                message.setCustomData("DocumentTypeId", docTypeIdValue);
            }

            public boolean canResubmit() {
                return true;
            }
        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "DocumentTypeId";
            }

            public String getValue() {
                return message.getCustomData(getName());
            }

            public void setValue(String value) {
                // A blank value, or an id with no known document type, clears DocumentTypeId
                // instead of storing it.
                if (StringUtil.isNullEmptyOrBlank(value)) {
                    message.setCustomData("DocumentTypeId", null);
                } else {
                    DocumentType doctype = DocumentType.getDocumentTypeById(value);
                    if (doctype != null)
                        message.setCustomData("DocumentTypeId", value);
                    else
                        message.setCustomData("DocumentTypeId", null);
                }
                // The raw DocumentType name is cleared in every case, so setting an unknown id
                // leaves the message with neither custom data key set.
                message.setCustomData("DocumentType", null);
            }

            public boolean canResubmit() {
                return true;
            }
        });
        msgMetadata.add(new MetadataEx() {

            public String getName() {
                return "RestartId";
            }

            public String getValue() {
                return message.getRestartId();
            }

            public void setValue(String value) {
                message.setRestartId(value);
            }

            public boolean canResubmit() {
                return true;
            }
        });
        // The map is new on each call, so callers may filter it, as
        // getInternalResubmittableMetadata does, or add custom data to it without affecting other
        // callers.
        return msgMetadata;
    }

}
