/*
 * Collects the criteria for one message tracker search and hands them back through package-access
 * getters. Callers fill it with setters and the add methods, and some of these convert their
 * input. setMessageId strips angle brackets, setDocType and the split status become required
 * metadata, and setStatus turns a status code into an SQL condition over the alias m, raising a
 * flag when that condition also needs the alias ms. Required, alternative and opposite metadata
 * live in separate maps that accumulate values across calls. The status can be set only once per
 * instance, and getSortField returns a sort field only when it is one of the four known columns.
 */
package com.elronor.tradingengine.messaging.tracker;

import com.elronor.collaboration.FinalMessageState;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.ReceiptType;
import com.fortify.annotations.FortifySQLValidate;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Only setStatus is synchronized; the other setters and the metadata maps have no locking of their
 * own.
 */
public class TrackerQuery {

    /**
     * Used only by setStatus, to warn about a status code that matches no case.
     */
    private static Logger logger = Logger.getLogger(TrackerQuery.class);

    /**
     * Fields that can be used to query.
     */
    public static final String FIELD_DOCUMENT_ID = "m.EdiControlID";
    /**
     * Column names carry the alias m, the same alias the condition strings built in setStatus use
     * for the message row.
     */
    public static final String DATE_ORIGINATION = "m.OriginationTime";
    public static final String DATE_DELIVERED = "m.DeliveredTime";
    public static final String CONSUMPTION_FILENAME = "m.ConsumptionFilename";

    /**
     * Whitelist checked by getSortField, so any sort text outside these four columns reads back as
     * null. Arrays.asList gives a fixed-size list.
     */
    private static final List<String> VALID_SORT_FIELDS = Arrays.asList(FIELD_DOCUMENT_ID, DATE_ORIGINATION, DATE_DELIVERED, CONSUMPTION_FILENAME);

    /*
     * Values for the setStatus method. Only one status can be set per query.
     */
    public static final byte STATUS_IN_PROCESS = 20;
    /**
     * Codes run from 20 to 38, while setStatus takes an int. Any other value falls to its default
     * branch, which only logs, but statusIsSet is still set to true.
     */
    public static final byte STATUS_FAILED = 21;
    public static final byte STATUS_DELIVERED = 22;
    public static final byte STATUS_DELIVERED_NEGATIVE_RESPONSE = 23;
    public static final byte STATUS_WAITING_FOR_ACK = 24;
    public static final byte STATUS_RESUBMITTED = 25;
    public static final byte STATUS_RESUBMITTING = 26;
    public static final byte STATUS_IGNORED = 27;
    public static final byte STATUS_ALL_EXCEPT_IGNORED = 28;
    public static final byte STATUS_RESUBMITTED_ORIGINAL = 29;
    public static final byte STATUS_SPLIT = 30;
    public static final byte STATUS_SCHEDULED_PRODUCTION = 31;
    public static final byte STATUS_CONSUMING = 32;
    public static final byte STATUS_PRODUCING = 33;
    public static final byte STATUS_INTERRUPTED = 34;
    public static final byte STATUS_WAITING_UPDATE = 35;
    public static final byte STATUS_HELD_FOR_PICKUP = 36;
    public static final byte STATUS_WAIT_FOR_PULL = 37;
    public static final byte STATUS_WAITING_PROCESSING = 38;

    /** Possible values for the direction field of a message tracker search. */
    public static final String DIRECTION_INBOUND = "Inbound";
    /**
     * setDirection stores any string and does not compare it against these values.
     */
    public static final String DIRECTION_OUTBOUND = "Outbound";
    public static final String DIRECTION_INTERNAL = "Internal";
    public static final String DIRECTION_EXTERNAL = "External";

    private String from;
    private String to;
    /**
     * The collections are stored by reference, so later changes the caller makes to them show up
     * in this query and through the getters.
     */
    private Collection<String> allowedFromRoutingIds;
    private Collection<String> allowedToRoutingIds;
    private Collection<String> allowedFromPartyIds;
    private Collection<String> allowedToPartyIds;
    private Collection<String> allowedInvolvedPartyIds;
    private String consumptionUrl;
    private String dmzZone;
    private String consumptionFilename;
    private String productionFilename;
    private String direction;

    private String docId;

    private String docClass;
    private String mimeType;
    private String notMimeType;

    private String messageId;
    private String integrationId;
    private String coreId;

    /**
     * All four hide flags default to false until set.
     */
    private boolean hideReceipts;
    private boolean hideProtocolMessages;
    private boolean hideChildren;
    private boolean hidePings;

    /**
     * dateField names the column that startDate and endDate bound. setDate keeps the caller's Date
     * objects, unlike setTransitionDateBetween, which copies them.
     */
    private String dateField;
    private Date startDate;
    private Date endDate;
    private Date transitionStartDate;
    private Date transitionEndDate;

    /**
     * Holds meta data to query by.
     */
    private HashMap<String, LinkedList<String>> requiredMetadata = new HashMap<String, LinkedList<String>>();

    /**
     * A set of alternative metadata keys that may be present in the context
     * of the required metadata key is not.
     * The map holds the "original key," the key is hoping exists, with the string
     * value being the "alternative key," the one that may is present in lieu of the original.
     */
    private HashMap<String, String> alternativeMetadataKeys = new HashMap<String, String>();

    /**
     * Holds values for the alternative meta data keys.
     * The map holds the "alternative key," -- the key that exists in place of the original --
     * with the LinkedList of strings holding the potential values.
     */
    private HashMap<String, LinkedList<String>> alternativeMetadataValues = new HashMap<String, LinkedList<String>>();

    /**
     * Holds all potential values for a metadata value, when you NEVER want those values to show up.
     */
    private HashMap<String, LinkedList<String>> oppositeMetadata = new HashMap<String, LinkedList<String>>();

    /**
     * Both sequence fields default to null and are exposed unchanged through their getters.
     */
    protected String sequenceKey = null;
    protected String sequenceId = null;

    private String sortField;
    /**
     * Defaults to false, so a query sorts descending unless setSortAscending(true) is called.
     */
    private boolean sortAscending;

    /**
     * Defaults to 100; setMaxResults stores any int with no range check.
     */
    private int maxResults = 100;

    /**
     * statusIsSet enforces the single setStatus call. messageStateString holds the condition that
     * setStatus built, and needToJoinMessageStates is true when that condition refers to the alias
     * ms.
     */
    private boolean statusIsSet;
    private String messageStateString;
    private boolean needToJoinMessageStates;

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setAllowedFromRoutingIds(Collection<String> allowedFromRoutingIds) {
        this.allowedFromRoutingIds = allowedFromRoutingIds;
    }

    public void setAllowedToRoutingIds(Collection<String> allowedToRoutingIds) {
        this.allowedToRoutingIds = allowedToRoutingIds;
    }

    public void setAllowedFromPartyIds(Collection<String> allowedFromPartyIds) {
        this.allowedFromPartyIds = allowedFromPartyIds;
    }

    public void setAllowedToPartyIds(Collection<String> allowedToPartyIds) {
        this.allowedToPartyIds = allowedToPartyIds;
    }

    public void setAllowedInvolvedPartyIds(Collection<String> allowedInvolvedPartyIds) {
        this.allowedInvolvedPartyIds = allowedInvolvedPartyIds;
    }

    public void setConsumptionUrl(String consumptionUrl) {
        this.consumptionUrl = consumptionUrl;
    }

    public void setDmzZone(String dmzZone) {
        this.dmzZone = dmzZone;
    }

    public void setConsumptionFilename(String consumptionFilename) {
        this.consumptionFilename = consumptionFilename;
    }

    public void setProductionFilename(String productionFilename) {
        this.productionFilename = productionFilename;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    /**
     * The document type becomes required metadata under the key ediint.DocumentType. A null type
     * is dropped, and repeated calls add further allowed values instead of replacing the earlier
     * one.
     */
    public void setDocType(String docType) {
        addMetaData("ediint.DocumentType", docType);
    }

    public void setDocClass(String docClass) {
        this.docClass = docClass;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setNotMimeType(String mimeType) {
        this.notMimeType = mimeType;
    }

    /**
     * Removes at most one leading '<' and one trailing '>'. For example, "<abc@host>" becomes
     * "abc@host" and "abc@host" stays as it is, while "<>" and "<" both become "". A null argument
     * throws NullPointerException at length().
     */
    public void setMessageId(String messageId) {
        int beginIndex = 0;
        int endIndex = messageId.length();
        if (messageId.startsWith("<")) {
            beginIndex = 1;
        }

        if (messageId.endsWith(">")) {
            endIndex = messageId.length() - 1;
        }

        this.messageId = messageId.substring(beginIndex, endIndex);
    }

    public void setIntegrationId(String integrationId) {
        this.integrationId = integrationId;
    }

    public void setHideReceipts(boolean hideReceipts) {
        this.hideReceipts = hideReceipts;
    }

    public void setHideProtocolMessages(boolean hideProtocolMessages) {
        this.hideProtocolMessages = hideProtocolMessages;
    }

    public void setHideChildren(boolean hideChildren) {
        this.hideChildren = hideChildren;
    }

    public void setHidePings(boolean hidePings) {
        this.hidePings = hidePings;
    }

    /**
     * All three values are stored as given. A null date is kept as null.
     */
    public void setDate(String dateField, Date startDate, Date endDate) {
        this.dateField = dateField;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * The dates are copied, so the caller mutating its own Date objects later does not change this
     * query. A null argument stays null.
     */
    public void setTransitionDateBetween(Date transitionStartDate, Date transitionEndDate) {
        this.transitionStartDate = (transitionStartDate == null ? null : new Date(transitionStartDate.getTime()));
        this.transitionEndDate = (transitionEndDate == null ? null : new Date(transitionEndDate.getTime()));
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public void setSortAscending(boolean sortAscending) {
        this.sortAscending = sortAscending;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public void setCoreId(String coreId) {
        this.coreId = coreId;
    }

    public void setSequenceKey(String sequenceKey) {
        this.sequenceKey = sequenceKey;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    /**
     * A null value is ignored. Any other value is wrapped in a one-element list and merged by the
     * collection overload.
     */
    public void addMetaData(String key, String value) {
        if (value == null) {
            return;
        }

        LinkedList<String> potentialValues = new LinkedList<String>();
        potentialValues.add(value);
        this.addMetaData(key, potentialValues);
    }

    /**
     * Values accumulate: an existing list for the key is extended, not replaced, and duplicates
     * are kept. Null or empty input returns early, so no key ever maps to an empty list.
     */
    public void addMetaData(String key, Collection<String> potentialValues) {
        if (potentialValues == null || potentialValues.isEmpty())
            return;

        LinkedList<String> values = this.requiredMetadata.get(key);
        if (values == null) {
            values = new LinkedList<String>();
        }
        values.addAll(potentialValues);
        this.requiredMetadata.put(key, values);
    }

    /**
     * Links an original key to an alternative key with its own allowed values. The empty-input
     * check runs first, so empty values never throw even when the original key is unknown.
     */
    public void addAlternativeMetaData(String originalKey, String alternativeKey, Collection<String> alternativeValues) {
        if (alternativeValues == null || alternativeValues.isEmpty())
            return;

        //first check to make sure that there is an original key set:
        if (this.requiredMetadata.get(originalKey) == null) {
            // The original key must already hold required metadata. Call addMetaData for it before
            // adding an alternative.
            throw new IllegalArgumentException("No values have been set for the given original key: " + originalKey);
        }
        // A second call with the same original key replaces its alternative key. The values stored
        // under the earlier alternative key stay in alternativeMetadataValues.
        this.alternativeMetadataKeys.put(originalKey, alternativeKey);
        LinkedList<String> values = this.alternativeMetadataValues.get(alternativeKey);
        if (values == null) {
            values = new LinkedList<String>();
        }
        // Values for one alternative key accumulate across calls, even when they come from
        // different original keys.
        values.addAll(alternativeValues);
        this.alternativeMetadataValues.put(alternativeKey, values);
    }

    /**
     * Mirrors addMetaData(String, String) but fills the map of values that must not match. A null
     * value is ignored.
     */
    public void addOppositeMetaData(String key, String value) {
        if (value == null) {
            return;
        }

        LinkedList<String> potentialValues = new LinkedList<String>();
        potentialValues.add(value);
        this.addOppositeMetaData(key, potentialValues);
    }

    /**
     * Accumulates excluded values per key, keeping duplicates. Null or empty input is ignored.
     */
    public void addOppositeMetaData(String key, Collection<String> potentialNonValues) {
        if (potentialNonValues == null || potentialNonValues.isEmpty())
            return;

        LinkedList<String> values = this.oppositeMetadata.get(key);
        if (values == null) {
            values = new LinkedList<String>();
        }
        values.addAll(potentialNonValues);
        this.oppositeMetadata.put(key, values);
    }

    /**
     * Synchronized so two threads cannot both pass the statusIsSet check. The flag is set before
     * the switch, so even an unknown code uses up the single allowed call, and any later call
     * throws IllegalStateException.
     */
    public synchronized void setStatus(int status) throws IllegalStateException {
        if (this.statusIsSet) {
            throw new IllegalStateException("The Status cannot be changed, please use a new TrackerQuery");
        }
        this.statusIsSet = true;
        switch (status) {
            case STATUS_IN_PROCESS:
                // Builds an IN list from every state type that is not final, plus the two
                // pull-wait states. If the remaining states were A and B, the result would be
                // "m.CurrentStateType in ('A', 'B', ...)" with the pull-wait states also listed.
                // Because two states are always added, the list is never empty.
                StringBuilder stringBuilder = new StringBuilder("m.CurrentStateType in (");
                Set<String> states = MessageState.getMessageStateTypes();
                states.removeAll(FinalMessageState.getFinalMessageStateTypes());
                states.add("ChildPullWaitProcessingState");
                states.add("PullWaitProcessingState");

                // The order of the list follows the set's iteration order, and a comma is written
                // only between entries, never after the last one.
                Iterator stateIterator = states.iterator();
                while (stateIterator.hasNext()) {
                    stringBuilder.append("'").append(stateIterator.next()).append("'");
                    if (stateIterator.hasNext()) {
                        stringBuilder.append(", ");
                    }
                }
                stringBuilder.append(")");
                this.messageStateString = stringBuilder.toString();
                break;

            case STATUS_FAILED:
                this.messageStateString = "m.CurrentStateType = 'Rejected'";
                break;

            case STATUS_DELIVERED:
                // Delivered messages are split by ms.data, the data of the current state row.
                // Boolean.FALSE renders as "false", so this case keeps rows whose data is null or
                // anything other than "false".
                this.messageStateString = "m.CurrentStateOID = ms.OID AND m.CurrentStateType = 'Delivered' AND (ms.data is null or ms.data <> '" + Boolean.FALSE + "')";
                needToJoinMessageStates = true;
                break;

            case STATUS_DELIVERED_NEGATIVE_RESPONSE:
                // The negative-response variant of delivered: the same join, but ms.data must
                // equal "false".
                this.messageStateString = "m.CurrentStateOID = ms.OID AND m.CurrentStateType = 'Delivered' AND ms.data = '" + Boolean.FALSE + "'";
                needToJoinMessageStates = true;
                break;

            case STATUS_WAITING_FOR_ACK:
                // Unlike the delivered cases, this joins ms on the packaging state OID and
                // requires a requested receipt type other than NONE.
                this.messageStateString = "m.CurrentStateType = 'Produced' AND m.CurrentPackagingStateOID = ms.OID AND ms.ReceiptRequested <> '" + ReceiptType.NONE.getValue() + "'";
                needToJoinMessageStates = true;
                break;

            case STATUS_RESUBMITTED:
                this.messageStateString = "m.CurrentStateType = 'Resubmitted'";
                break;

            case STATUS_RESUBMITTING:
                this.messageStateString = "m.CurrentStateType = 'Resubmitting'";
                break;

            case STATUS_IGNORED:
                this.messageStateString = "m.CurrentStateType = 'Ignored'";
                break;

            case STATUS_ALL_EXCEPT_IGNORED:
                this.messageStateString = "m.CurrentStateType <> 'Ignored'";
                break;

            case STATUS_RESUBMITTED_ORIGINAL:
                this.messageStateString = "m.CurrentStateType = 'OriginalResubmitted'";
                break;

            case STATUS_SPLIT:
                // No state condition is built here, so messageStateString stays null and
                // needToJoinMessageStates stays false. Instead, edisplitter=parent is added to the
                // required metadata.
                this.addMetaData("edisplitter", "parent");
                break;

            case STATUS_SCHEDULED_PRODUCTION:
                this.messageStateString = "m.CurrentStateType = 'QueuedProduction'";
                break;

            case STATUS_CONSUMING:
                this.messageStateString = "m.CurrentStateType = 'Consuming'";
                break;

            case STATUS_PRODUCING:
                this.messageStateString = "m.CurrentStateType = 'Producing'";
                break;

            case STATUS_INTERRUPTED:
                this.messageStateString = "m.CurrentStateType = 'Interrupted'";
                break;

            case STATUS_WAITING_UPDATE:
                this.messageStateString = "m.CurrentStateType = 'message.WaitingUpdate'";
                break;

            case STATUS_HELD_FOR_PICKUP:
                this.messageStateString = "m.CurrentStateType = 'HeldForPickup'";
                break;

            case STATUS_WAIT_FOR_PULL:
                // Matches either pull-wait state. Both states are also part of the
                // STATUS_IN_PROCESS list.
                this.messageStateString = "( m.CurrentStateType = 'ChildPullWaitProcessingState' OR m.CurrentStateType = 'PullWaitProcessingState')";
                break;

            case STATUS_WAITING_PROCESSING:
                this.messageStateString = "m.CurrentStateType = 'WaitingProcessing'";
                break;

            // An unknown code only logs. It leaves messageStateString null, and statusIsSet stays
            // true.
            default:
                logger.warn("Unknown status: " + status);
                break;
        }
    }

    String getConsumptionUrl() {
        return consumptionUrl;
    }

    String getDmzZone() {
        return dmzZone;
    }

    String getConsumptionFilename() {
        return consumptionFilename;
    }

    String getProductionFilename() {
        return productionFilename;
    }

    String getDirection() {
        return direction;
    }

    String getDocId() {
        return docId;
    }

    String getDocClass() {
        return docClass;
    }

    String getMimeType() {
        return mimeType;
    }

    String getNotMimeType() {
        return notMimeType;
    }

    String getMessageId() {
        return messageId;
    }

    String getCoreId() {
        return coreId;
    }

    String getSequenceKey() {
        return sequenceKey;
    }

    String getSequenceId() {
        return sequenceId;
    }

    String getIntegrationId() {
        return integrationId;
    }

    boolean isHideReceipts() {
        return hideReceipts;
    }

    boolean isHideProtocolMessages() {
        return hideProtocolMessages;
    }

    boolean isHideChildren() {
        return hideChildren;
    }

    boolean isHidePings() {
        return hidePings;
    }

    String getDateField() {
        return dateField;
    }

    Date getStartDate() {
        return startDate;
    }

    Date getEndDate() {
        return endDate;
    }

    Date getTransitionStartDate() {
        return transitionStartDate;
    }

    Date getTransitionEndDate() {
        return transitionEndDate;
    }

    String getFrom() {
        return from;
    }

    String getTo() {
        return to;
    }

    Collection<String> getAllowedFromRoutingIds() {
        return allowedFromRoutingIds;
    }

    Collection<String> getAllowedToRoutingIds() {
        return allowedToRoutingIds;
    }

    Collection<String> getAllowedFromPartyIds() {
        return allowedFromPartyIds;
    }

    Collection<String> getAllowedToPartyIds() {
        return allowedToPartyIds;
    }

    Collection<String> getAllowedInvolvedPartyIds() {
        return allowedInvolvedPartyIds;
    }

    /**
     * Returns the live map, so changes made through it alter this query.
     */
    HashMap<String, LinkedList<String>> getRequiredMetadata() {
        return requiredMetadata;
    }

    /**
     * Alternative lookup takes two steps: the original key gives the alternative key here, and
     * getAlternativeMetadataValues(alternativeKey) gives its values. Both return null when nothing
     * was set.
     */
    String getAlternativeMetadataKey(String originalKey) {
        return this.alternativeMetadataKeys.get(originalKey);
    }

    LinkedList<String> getAlternativeMetadataValues(String alternativeKey) {
        return this.alternativeMetadataValues.get(alternativeKey);
    }

    /**
     * Returns the live map of excluded values, keyed like the required metadata.
     */
    HashMap<String, LinkedList<String>> getOppositeMetadata() {
        return oppositeMetadata;
    }

    /**
     * True only after STATUS_DELIVERED, STATUS_DELIVERED_NEGATIVE_RESPONSE or
     * STATUS_WAITING_FOR_ACK, whose conditions refer to the alias ms.
     */
    boolean needsToJoinMessageStates() {
        return needToJoinMessageStates;
    }

    @FortifySQLValidate("return")
    String getMessageStateString() {
        return messageStateString;
    }

    @FortifySQLValidate("return")
    String getSortField() {
        // For example, "m.DeliveredTime" is returned as it is, while "m.Other" or an unset (null)
        // field yields null, because contains is false for both.
        if (VALID_SORT_FIELDS.contains(sortField)) {
            return sortField;
        }
        return null;
    }

    boolean isSortAscending() {
        return sortAscending;
    }

    int getMaxResults() {
        return maxResults;
    }

    @Override
    public String toString() {
        // The short form lists from, to, docId, docClass and mimeType, for example "TrackerQuery
        // class: from:A, to:B, docId:null, docClass:null, mimeType:null".
        return toString(false);
    }

    /**
     * In verbose mode the text starts with CRLF, and each field, including the first, goes on its
     * own tab-indented line. Verbose mode also adds every other field, including the metadata maps
     * and the status state.
     */
    public String toString(boolean verbose) {
        String separator;
        if (verbose) {
            separator = "\r\n\t";
        } else {
            separator = ", ";
        }

        StringBuilder sb = new StringBuilder();

        if (verbose) {
            sb.append("\r\n");
        }

        sb.append("TrackerQuery class: ");
        if (verbose) {
            // Without this separator the first field would follow the class label on the same line
            // instead of on an indented line of its own.
            sb.append(separator);
        }
        sb.append("from:").append(this.from);
        sb.append(separator).append("to:").append(this.to);

        if (verbose) {
            sb.append(separator).append("direction:").append(this.direction);
            sb.append(separator).append("consumptionUrl:").append(this.consumptionUrl);
            sb.append(separator).append("dmzZone:").append(this.dmzZone);
            sb.append(separator).append("consumptionFilename:").append(this.consumptionFilename);
            sb.append(separator).append("productionFilename:").append(this.productionFilename);
        }
        sb.append(separator).append("docId:").append(this.docId);
        sb.append(separator).append("docClass:").append(this.docClass);
        sb.append(separator).append("mimeType:").append(this.mimeType);
        if (verbose) {
            sb.append(separator).append("notMimeType:").append(this.notMimeType);
            sb.append(separator).append("messageId:").append(this.messageId);
            sb.append(separator).append("integrationId:").append(this.integrationId);
            sb.append(separator).append("coreId:").append(this.coreId);
            sb.append(separator).append("sequenceKey:").append(this.sequenceKey);
            sb.append(separator).append("sequenceId:").append(this.sequenceId);
            sb.append(separator).append("hideReceipts:").append(this.hideReceipts);
            sb.append(separator).append("hideProtocolMessages:").append(this.hideProtocolMessages);
            sb.append(separator).append("hideChildren:").append(this.hideChildren);
            sb.append(separator).append("hidePings:").append(this.hidePings);
            sb.append(separator).append("dateField:").append(this.dateField);
            sb.append(separator).append("startDate:").append(this.startDate);
            sb.append(separator).append("endDate:").append(this.endDate);
            sb.append(separator).append("transitionStartDate:").append(this.transitionStartDate);
            sb.append(separator).append("transitionEndDate:").append(this.transitionEndDate);
            sb.append(separator).append("sortField:").append(this.sortField);
            sb.append(separator).append("sortAscending:").append(this.sortAscending);
            sb.append(separator).append("maxResults:").append(this.maxResults);
            sb.append(separator).append("statusIsSet:").append(this.statusIsSet);
            sb.append(separator).append("requiredMetadata:").append(this.requiredMetadata);
            sb.append(separator).append("alternativeMetadataKeys:").append(this.alternativeMetadataKeys);
            sb.append(separator).append("alternativeMetadataValues:").append(this.alternativeMetadataValues);
            sb.append(separator).append("oppositeMetadata:").append(this.oppositeMetadata);
            sb.append(separator).append("allowedFromRoutingIds:").append(this.allowedFromRoutingIds);
            sb.append(separator).append("allowedToRoutingIds:").append(this.allowedToRoutingIds);
            sb.append(separator).append("allowedFromPartyIds:").append(this.allowedFromPartyIds);
            sb.append(separator).append("allowedToPartyIds:").append(this.allowedToPartyIds);
            sb.append(separator).append("allowedInvolvedPartyIds:").append(this.allowedInvolvedPartyIds);
            sb.append(separator).append("messageStateString:").append(this.messageStateString);
            sb.append(separator).append("needToJoinMessageStates:").append(this.needToJoinMessageStates);
        }

        // Maps and collections are printed through their own toString, so a null collection shows
        // as "null".
        return sb.toString();
    }
}
