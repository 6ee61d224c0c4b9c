package com.elronor.tradingengine.messaging.tracker;

import com.dalrolia.cluster.management.ClusterInfo;
import com.elronor.collaboration.Category;
import com.elronor.collaboration.CategoryId;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.partyconfiguration.CategoryManagerException;
import com.elronor.collaboration.partyconfiguration.CategoryManagerFactory;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetworkUtil;
import com.elronor.common.collaboration.DocumentType;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.providers.jpa.CacheManager;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Abstract Class for the Tracker Query models to extend. Properties within the query represent query attributes which
 * will be used to discover community messages based on the search criteria specified in these fields.
 *
 */
public abstract class AbstractTrackerQuery {

    /**
     * One logger for all instances; it records XML load failures and unknown sort field, status
     * and direction keys.
     */
    private static Logger logger = Logger.getLogger(AbstractTrackerQuery.class);

    /**
     * A permission with one of the scoped prefixes below ends in a colon and an id, for example
     * the category prefix followed by "42"; addUserPermissions replaces that id with a name before
     * sending.
     */
    protected static final String PERMISSION_PREFIX = "ui:partyPermission";
    protected static final String COMMUNITY_PREFIX_PERMISSION = PERMISSION_PREFIX + ":community:";
    protected static final String CATEGORY_PREFIX_PERMISSION = PERMISSION_PREFIX + ":category:";
    protected static final String PARTNER_PREFIX_PERMISSION = PERMISSION_PREFIX + ":partner:";

    public static final String SESSION_LAST_QUERY = "LastMessageQuery";

    public static final String CUSTOM_COLUMN_DEF_CATEGORY = "CustomMessageQueryColumnDef";

    // Types of dates used by the search logic
    public static final String DATE_QUERY_TYPE_LAST_HOURS = "lastHours";
    /**
     * getDateQueryStart treats this type as a window of getDefaultNumDays() days back from now.
     */
    public static final String DATE_QUERY_TYPE_LAST_X_DAYS = "lastWeek";  // stored as lastWeek in the xml;
    // represents the last x amount of days, defaulted as an amount of 7
    public static final String DATE_QUERY_TYPE_LAST_MONTH = "lastMonth";
    /**
     * RANGE uses dateRangeFrom and dateRangeTo as given; RANGE_LIMITS builds a window of
     * maxNumberOfDaysToSearchOn days on one side of dateRangeCriteria, with the side chosen by
     * dateRangeCriteriaType.
     */
    public static final String DATE_QUERY_TYPE_RANGE = "dateRange";
    public static final String DATE_QUERY_TYPE_RANGE_LIMITS = "dateRangeLimit";

    // Types of limiters
    public static final String FIND_LAST_HOURS = "transaction.find.lastHours";
    /**
     * These keys and the FIND_DAYS keys below are plain string values compared with equals; the
     * date logic in this class tests only FIND_DAYS_BEFORE.
     */
    public static final String FIND_LAST_DAYS = "transaction.find.lastDays";
    public static final String FIND_LAST_MONTH = "transaction.find.lastMonth";

    /**
     * Only FIND_DAYS_BEFORE is tested by the date helpers, so FIND_DAYS_AFTER, null or any other
     * dateRangeCriteriaType all produce the window that starts at the criteria date.
     */
    public static final String FIND_DAYS_AFTER = "transaction.find.after";
    public static final String FIND_DAYS_BEFORE = "transaction.find.before";

    /**
     * Criteria fields are plain strings; blank values mean "no filter" in every updateQueryWith
     * method and in hasAnyTradingInfoAttributeValues.
     */
    protected String queryName;
    protected String senderParty;
    protected String receiverParty;
    protected String senderPartyId;
    protected String receiverPartyId;
    protected String statusToQuery;
    protected String directionToQuery;
    protected String documentId;
    protected String messageId;

    /**
     * updateQueryWithDateRange adds a date filter only for "transaction.originationDate" or
     * "transaction.deliveryDate", so this default adds no date filter at all.
     */
    protected String dateType = "transaction.date.none";
    /**
     * Together with numberOfLastHours = 1, these defaults give a one-hour window when a date type
     * is chosen.
     */
    protected String dateRangeType = DATE_QUERY_TYPE_LAST_HOURS;

    /**
     * Fractions are allowed: getDateQueryStart converts hours to whole seconds, so 1.5 becomes
     * -5400 seconds; serialization keeps at most one decimal digit.
     */
    protected double numberOfLastHours = 1;
    /**
     * Anchor date for the RANGE_LIMITS window; it must be non-null whenever dateRangeType is
     * RANGE_LIMITS, because both date helpers dereference it.
     */
    protected Date dateRangeCriteria = null;
    protected String dateRangeCriteriaType;
    protected Date dateRangeFrom = null;
    protected Date dateRangeTo = null;
    /**
     * getQueryCreationTime returns this when set, otherwise the current time.
     */
    protected Date dateQueryCreationTime = null;

    /**
     * Reset to 1 by resetQuery(true) and by findMessages when runLocal is false; not written into
     * the XML.
     */
    protected int pageNumber = 1;
    protected int messagesPerPage = 100;

    /**
     * Written into the XML; maxNumberOfDaysToSearchOn is also the width in days of the
     * RANGE_LIMITS window.
     */
    protected int maxNumberOfSearchResults;
    protected int maxNumberOfGlobalTrackerSearchResults;
    protected int maxNumberOfDaysToSearchOn;

    /**
     * Reference time for every date window; it must be set before getDateQueryStart or
     * getDateQueryEnd is called, since both read it without a null check. getDateQueryStart clones
     * it before adding, so the field itself is not moved.
     */
    protected Calendar now = null;

    protected Collection<String> permissionPartnerIds = null;
    protected Collection<String> permissionPartnerRoutingIds = null;

    /**
     * UI sort key translated to a column by updateQueryWithSortingOptions; blank means no sorting,
     * and sortAscending is then ignored.
     */
    protected String sortedField = null;
    protected boolean sortAscending;

    /**
     * A TreeSet keeps document type names unique and sorted, so duplicate names loaded from XML
     * collapse and the XML and toString output have a stable order.
     */
    protected Collection<String> documentTypes = new TreeSet<>();
    protected String documentClass;
    protected String conversationID;
    protected String integrationID;
    /**
     * hideReceipts and hideProtocolMessages start as true; updateQueryWithMessageHiding always
     * copies all four hide flags onto the query.
     */
    protected boolean hideReceipts = true;
    protected boolean hideProtocolMessages = true;
    protected boolean hidePings;
    protected boolean hideChildMessages;
    protected String contentMimeType;
    protected String consumptionUrl;
    protected String dmzZone;
    protected String consumptionFilename;
    protected String productionFilename;
    protected String producedMessageSize;
    protected String consumedMessageSize;
    protected String coreId;

    protected String sequenceKey;
    protected String sequenceId;

    /**
     * Replaced with a new list on each findMessages call and returned by getLastFindResults; null
     * until the first call.
     */
    protected List<TrackerMessage> findResults = null;
    /**
     * Set only when findMessages gets a non-empty result; resetQuery puts it back to 0.
     */
    protected int totalQueryResultsCount = 0;

    /**
     * Custom metadata filters by name; loadXML skips entries with a blank name or value, and
     * updateQueryWithCustomMetadata skips blank values.
     */
    protected Map<String, String> customMetadata = new HashMap<String, String>();

    /**
     * A null query tells findMessages to run a new one; resetQuery nulls it together with
     * queryResults, which getMessagesFromResults is expected to read.
     */
    protected TrackerQuery query;
    protected QueryResults queryResults;
    /**
     * While true, the next findMessages call starts with resetQuery(false); setting it false keeps
     * the current query state for exactly one call, after which findMessages turns it back to
     * true.
     */
    protected boolean resetBeforeNextFind = true;
    /**
     * Set by findMessages when any exception is caught, and cleared by resetQuery.
     */
    protected boolean errorDuringQuery;
    protected Throwable errorDuringQueryDetails;

    /**
     * Peer partner ids written into the XML and reloaded by loadXML; addMessageQueryElements
     * replaces a null set with an empty one.
     */
    protected Set<String> selectedPeerPartnersIds = new HashSet<>();
    /**
     * findMessages runs the query only when this is true; otherwise it resets and returns an empty
     * list.
     */
    protected boolean runLocal;

    @Override
    public int hashCode() {
        return 0;
    }
    /**
     * Method to take the current query and output as an XML Document
     * containing information to fulfill the query, the
     * current user's permission and the current query GUID
     *
     *
     * @param queryGUID             the current Query Guid
     * @param userPermissions       The collection of User permissions (as
     * strings)
     * @param selectedMessagesOids  selected messages for action
     * @param action                the type of action to perform
     * @param stateForResubmit      states for resubmit
     * @param onlySendAction        if true, the message query itself is not added
     * @return Document that may be sent out to other nodes for processing
     */
    public Document toDocumentWithAction(String queryGUID, Set<String> userPermissions, Collection selectedMessagesOids,
                                         String action, Integer stateForResubmit, boolean onlySendAction) {
        // Builds the envelope Content/Query/TrackerQuery and records the local cluster node's name
        // as the nodeName attribute of Query.
        Document doc = DocumentHelper.createDocument();
        Element content = doc.addElement("Content");
        Element query = content.addElement("Query");
        query.addAttribute("nodeName", ClusterInfo.getInstance().getLocalNodeId().getName());
        Element root = query.addElement("TrackerQuery");

        addElementWithText(root, "QueryGUID", queryGUID);
        // Scoped permissions are rewritten to names here; see addUserPermissions.
        addUserPermissions(root, userPermissions);

        // A null stateForResubmit is written as an empty state attribute rather than omitted.
        Element actionElement = root.addElement("Action").addAttribute("type", action)
                .addAttribute("state", (stateForResubmit != null) ? stateForResubmit.toString() : "");
        // Each oid is followed by a semicolon, including the last, so oids 5 and 9 give "5;9;"; an
        // empty collection gives an MsgOids element with no text. selectedMessagesOids must be
        // non-null.
        StringBuilder messagesOids = new StringBuilder();
        for(Object msgOid : selectedMessagesOids) {
            messagesOids.append(msgOid).append(";");
        }
        addElementWithText(actionElement, "MsgOids", messagesOids.toString());

        // With onlySendAction true the document carries only the GUID, the permissions and the
        // action, without any search criteria.
        if(!onlySendAction) {
            Element messageQuery = root.addElement("MessageQuery");
            addMessageQueryElements(messageQuery);
        }

        return doc;
    }

    /**
     * Method to take the current query and output as an XML Document
     * containing information to fulfill the query, the
     * current user's permission and the current query GUID
     *
     *
     * @param queryGUID             the current Query Guid
     * @param userPermissions       The collection of User permissions (as
     * strings)
     * @return Document that may be sent out to other nodes for processing
     */
    public Document toDocument(String queryGUID, Set<String> userPermissions) {
        Document doc = DocumentHelper.createDocument();
        Element content = doc.addElement("Content");
        Element query = content.addElement("Query");
        query.addAttribute("nodeName", ClusterInfo.getInstance().getLocalNodeId().getName());
        Element root = query.addElement("TrackerQuery");

        addElementWithText(root, "QueryGUID", queryGUID);

        addUserPermissions(root, userPermissions);

        Element messageQuery = root.addElement("MessageQuery");
        addMessageQueryElements(messageQuery);

        return doc;
    }

    /**
     * Copies each user permission into a Permission element; userPermissions must be non-null
     * since it is iterated directly.
     */
    protected void addUserPermissions(Element root, Set<String> userPermissions) {
        Element userPermissionsElement = root.addElement("UserPermissions");
        if(userPermissionsElement != null) {
            for(String permissionValue : userPermissions) {
                // For a scoped permission, only the resolved form is written; if the lookup
                // returns null or throws, that permission is left out entirely instead of being
                // copied with its id.
                if(permissionValue.startsWith(COMMUNITY_PREFIX_PERMISSION)
                        || permissionValue.startsWith(CATEGORY_PREFIX_PERMISSION)
                        || permissionValue.startsWith(PARTNER_PREFIX_PERMISSION)) {
                    // Replace the id at the end of the permission with the category or party name.
                    if(permissionValue.startsWith(CATEGORY_PREFIX_PERMISSION)) {
                        try {
                            // The id is whatever follows the last colon: for the category prefix
                            // followed by "42", idx points at the colon before "42", the id is
                            // "42", and the output keeps the prefix and appends the category name.
                            int idx = permissionValue.lastIndexOf(':');
                            if (idx > 0) {
                                CategoryId id = new CategoryId(permissionValue.substring(idx + 1));
                                // The category is looked up by id through the category manager;
                                // its name replaces the id.
                                Category theCategory = CategoryManagerFactory.getCategoryManager().getCategory(id);
                                if (theCategory != null) {
                                    addElementWithText(userPermissionsElement, "Permission",
                                            permissionValue.substring(0, idx + 1) + theCategory.getName());
                                }
                            }
                        } catch(CategoryManagerException e) {
                            // This permission is skipped; the other permissions are still added
                        }
                    } else if(permissionValue.startsWith(COMMUNITY_PREFIX_PERMISSION)
                            || permissionValue.startsWith(PARTNER_PREFIX_PERMISSION)) {
                        try {
                            int idx = permissionValue.lastIndexOf(':');
                            if (idx > 0) {
                                PartyId id = new PartyId(permissionValue.substring(idx + 1));
                                // The party's name replaces the id in the same way as for
                                // categories.
                                Party theParty = PartyManagerFactory.getPartyManager().getPartyById(id);
                                if (theParty != null) {
                                    addElementWithText(userPermissionsElement, "Permission",
                                            permissionValue.substring(0, idx + 1) + theParty.getPartyName());
                                }
                            }
                        } catch (PartyManagerException e) {
                            // This permission is skipped; the other permissions are still added
                        }
                    }
                } else {
                    // Permissions without a scoped prefix are copied unchanged.
                    addElementWithText(userPermissionsElement, "Permission", permissionValue);
                }
            }
        }
    }

    protected void addMessageQueryElements(Element root){

        addElementWithText(root, "Name", queryName);
        addElementWithText(root, "MessagesPerPage", Integer.toString(messagesPerPage));
        addElementWithText(root, "MaxNumberOfSearchResults", Integer.toString(maxNumberOfSearchResults));
        addElementWithText(root, "MaxNumberOfGlobalTrackerSearchResults", Integer.toString(maxNumberOfGlobalTrackerSearchResults));
        addElementWithText(root, "MaxNumberOfDaysToSearchOn", Integer.toString(maxNumberOfDaysToSearchOn));
        // The PeerPartners element is written even when no ids are selected, so its presence does
        // not mean a filter is set.
        Element peerPartners = root.addElement("PeerPartners");
        if(selectedPeerPartnersIds != null) {
            for (String peerPartnerId : selectedPeerPartnersIds) {
                addElementWithText(peerPartners, "PeerPartnerId", peerPartnerId);
            }
        } else {
            // A null set becomes empty so later iteration in this class and loadXML's clear() can
            // rely on a non-null set.
            selectedPeerPartnersIds = new HashSet<>();
        }
        addElementWithText(root, "RunLocal", Boolean.toString(runLocal));
        Element messageCriteria = root.addElement("MessageCriteria");
        Element sender = messageCriteria.addElement("Sender");
        addElementWithText(sender, "NameOrRoutingId", senderParty);
        addElementWithText(sender, "PartyId", senderPartyId);
        Element receiver = messageCriteria.addElement("Receiver");
        addElementWithText(receiver, "NameOrRoutingId", receiverParty);
        addElementWithText(receiver, "PartyId", receiverPartyId);
        addElementWithText(messageCriteria, "StatusToQuery", statusToQuery);
        addElementWithText(messageCriteria, "DirectionToQuery", directionToQuery);
        addElementWithText(messageCriteria, "DocumentId", documentId);
        // One DocumentType element per name, in the TreeSet's sorted order; loadXML collects all
        // of them back.
        for(String doctypeName : documentTypes){
            addElementWithText(messageCriteria, "DocumentType", doctypeName);
        }
        addElementWithText(messageCriteria, "DocumentClass", documentClass);
        addElementWithText(messageCriteria, "ContentMimeType", contentMimeType);
        addElementWithText(messageCriteria, "MessageId", messageId);
        addElementWithText(messageCriteria, "CoreId", coreId);
        addElementWithText(messageCriteria, "SequenceId", sequenceId);
        addElementWithText(messageCriteria, "SequenceKey", sequenceKey);
        addElementWithText(messageCriteria, "ConversationID", conversationID);
        addElementWithText(messageCriteria, "IntegrationID", integrationID);

        addElementWithText(messageCriteria, "HideReceipts", Boolean.toString(hideReceipts));
        addElementWithText(messageCriteria, "HideProtocolMessages", Boolean.toString(hideProtocolMessages));
        addElementWithText(messageCriteria, "HideChildMessages", Boolean.toString(hideChildMessages));
        addElementWithText(messageCriteria, "HidePings", Boolean.toString(hidePings));

        addElementWithText(messageCriteria, "ConsumptionURL", consumptionUrl);
        addElementWithText(messageCriteria, "DmzZone", dmzZone);
        addElementWithText(messageCriteria, "ConsumptionFilename", consumptionFilename);
        addElementWithText(messageCriteria, "ProductionFilename", productionFilename);
        addElementWithText(messageCriteria, "ProducedMessageSize", producedMessageSize);
        addElementWithText(messageCriteria, "ConsumedMessageSize", consumedMessageSize);

        // Custom metadata is stored as name and value attributes on Metadata elements, the layout
        // loadXML reads.
        Element custom = messageCriteria.addElement("CustomMetadata");
        for (Map.Entry<String, String> entry : customMetadata.entrySet())
            custom.addElement("Metadata").addAttribute("name", entry.getKey()).addAttribute("value", entry.getValue());

        Element dateCriteria = root.addElement("DateCriteria");

        addElementWithText(dateCriteria, "DateType", dateType);
        addElementWithText(dateCriteria, "DateRangeType", dateRangeType);
        // at most one decimal digit
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
        addElementWithText(dateCriteria, "NumberOfLastHours", format.format(numberOfLastHours));
        // Dates are written as epoch milliseconds; a null date becomes an empty element because
        // addElementWithText skips blank text.
        addElementWithText(dateCriteria, "DateRangeCriteria", (dateRangeCriteria == null) ? null : Long.toString(dateRangeCriteria.getTime()));
        addElementWithText(dateCriteria, "DateRangeCriteriaType", dateRangeCriteriaType);
        addElementWithText(dateCriteria, "DateRangeFrom", (dateRangeFrom == null) ? null : Long.toString(dateRangeFrom.getTime()));
        addElementWithText(dateCriteria, "DateRangeTo", (dateRangeTo == null) ? null : Long.toString(dateRangeTo.getTime()));

        Element columnSettings = root.addElement("ColumnSettings");

        addElementWithText(columnSettings, "SortedField", sortedField);
        addElementWithText(columnSettings, "SortAscending", Boolean.toString(sortAscending));

        // Subclass elements are appended last, under the same root as the base criteria.
        addCustomMessageQueryElements(root);
    }

    protected abstract void addCustomMessageQueryElements(Element root);

    /**
     * Produces the bare MessageQuery root, without the cluster envelope; this is the form loadXML
     * parses, since its paths start at /MessageQuery.
     */
    public String toXml() {
        Document doc = DocumentHelper.createDocument();

        Element root = doc.addElement("MessageQuery");
        addMessageQueryElements(root);

        return doc.asXML();
    }

    /**
     * Returns null and adds nothing when root is null or name is blank; blank text still creates
     * an empty element, which loadXML later reads as an empty string rather than null.
     */
    protected Element addElementWithText(Element root, String name, String text) {
        if (root == null || StringUtils.isBlank(name)) {return null;}
        Element el = root.addElement(name);
        if (StringUtils.isNotBlank(text)) {
            el.addText(text);
        }
        return el;
    }

    /**
     * Blank input leaves every field unchanged. A field whose element is missing keeps its current
     * value, while peer partners and document types are cleared first and rebuilt. A parse error
     * is logged and stops loading; a NumberFormatException from bad numeric text is not caught and
     * propagates, leaving the fields read so far already changed.
     */
    public void loadXML(String xmlStr) {
        if (StringUtils.isBlank(xmlStr)) { return; }
        try {
            Document doc = DocumentHelper.parseText(xmlStr);
            Element el;

            el = (Element) doc.selectSingleNode("/MessageQuery/Name");
            if (el != null) { queryName = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessagesPerPage");
            if (el != null) { messagesPerPage = Integer.parseInt(el.getText().trim()); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MaxNumberOfSearchResults");
            if (el != null) { maxNumberOfSearchResults = Integer.parseInt(el.getText().trim()); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MaxNumberOfDaysToSearchOn");
            if (el != null) { maxNumberOfDaysToSearchOn = Integer.parseInt(el.getText().trim()); }

            // Clearing first makes the loaded ids replace the previous selection instead of adding
            // to it.
            selectedPeerPartnersIds.clear();
            List peerPartners = doc.selectNodes("/MessageQuery/PeerPartners/PeerPartnerId");
            if(peerPartners != null) {
                for (Object peerPartner : peerPartners) {
                    Element element = (Element)peerPartner;
                    selectedPeerPartnersIds.add(element.getText().trim());
                }
            }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/Sender/NameOrRoutingId");
            if (el != null) { senderParty = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/Sender/PartyId");
            if (el != null) { senderPartyId = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/Receiver/NameOrRoutingId");
            if (el != null) { receiverParty = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/Receiver/PartyId");
            if (el != null) { receiverPartyId = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/StatusToQuery");
            if (el != null) { statusToQuery = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/DirectionToQuery");
            if (el != null) { directionToQuery = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/ConsumptionURL");
            if (el != null) { consumptionUrl = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/DmzZone");
            if (el != null) { dmzZone = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/ConsumptionFilename");
            if (el != null) { consumptionFilename = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/ProductionFilename");
            if (el != null) { productionFilename = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/DocumentId");
            if (el != null) { documentId = el.getText().trim(); }

            // Cleared first for the same reason as the peer partner ids; trimmed names go into the
            // TreeSet, so duplicates collapse.
            documentTypes.clear();
            List docTypes = doc.selectNodes("/MessageQuery/MessageCriteria/DocumentType");
            if(docTypes != null) {
                for (Object doctype : docTypes) {
                    Element element = (Element)doctype;
                    documentTypes.add(element.getText().trim());
                }
            }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/DocumentClass");
            if (el != null) { documentClass = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/ContentMimeType");
            if (el != null) { contentMimeType = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/MessageId");
            if (el != null) { messageId = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/CoreId");
            if (el != null) { coreId = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/SequenceId");
            if (el != null) { sequenceId = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/SequenceKey");
            if (el != null) { sequenceKey = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/ConversationID");
            if (el != null) { conversationID = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/IntegrationID");
            if (el != null) { integrationID = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/HideReceipts");
            if (el != null) { hideReceipts = Boolean.parseBoolean(el.getText().trim()); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/HideProtocolMessages");
            if (el != null) { hideProtocolMessages = Boolean.parseBoolean(el.getText().trim()); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/HideChildMessages");
            if (el != null) { hideChildMessages = Boolean.parseBoolean(el.getText().trim()); }

            el = (Element) doc.selectSingleNode("/MessageQuery/MessageCriteria/HidePings");
            if (el != null) { hidePings = Boolean.parseBoolean(el.getText().trim()); }

            // Entries with a blank name or value are skipped; valid ones are put into the existing
            // map, so a repeated name keeps the last value read.
            List customMetadataNodes = doc.selectNodes("/MessageQuery/MessageCriteria/CustomMetadata/Metadata");
            for (Object customMetadataNode : customMetadataNodes) {
                Element element = (Element) customMetadataNode;
                String name = element.attributeValue("name");
                String value = element.attributeValue("value");
                if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
                    customMetadata.put(name, value);
                }
            }

            el = (Element) doc.selectSingleNode("/MessageQuery/DateCriteria/DateType");
            if (el != null) { dateType = el.getText().trim(); }

            el = (Element) doc.selectSingleNode("/MessageQuery/DateCriteria/DateRangeType");
            if (el != null) { dateRangeType = el.getText().trim(); }

            // Reads the one-decimal text written by addMessageQueryElements, so "1.5" restores 1.5
            // hours.
            el = (Element) doc.selectSingleNode("/MessageQuery/DateCriteria/NumberOfLastHours");
            if (el != null) { numberOfLastHours = Double.parseDouble(el.getText().trim()); }

            // Blank date text leaves the current date unchanged, so an empty element written for a
            // null date does not reset a date that is already set.
            el = (Element) doc.selectSingleNode("/MessageQuery/DateCriteria/DateRangeFrom");
            if (el != null) {
                String dateStr = el.getText().trim();
                if (StringUtils.isNotBlank(dateStr)) {
                    dateRangeFrom = new Date(Long.parseLong(dateStr));
                }
            }

            el = (Element) doc.selectSingleNode("/MessageQuery/DateCriteria/DateRangeCriteria");
            if (el != null) {
                String dateStr = el.getText().trim();
                if (StringUtils.isNotBlank(dateStr)) {
                    dateRangeCriteria = new Date(Long.parseLong(dateStr));
                }
            }

            // A blank type leaves dateRangeCriteriaType unchanged, which the date helpers then
            // treat as a non-"before" window.
            el = (Element) doc.selectSingleNode("/MessageQuery/DateCriteria/DateRangeCriteriaType");
            if (el != null) {
                String dateStr = el.getText().trim();
                if (StringUtils.isNotBlank(dateStr)) {
                    dateRangeCriteriaType = dateStr;
                }
            }

            el = (Element) doc.selectSingleNode("/MessageQuery/DateCriteria/DateRangeTo");
            if (el != null) {
                String dateStr = el.getText().trim();
                if (StringUtils.isNotBlank(dateStr)) {
                    dateRangeTo = new Date(Long.parseLong(dateStr));
                }
            }

            el = (Element) doc.selectSingleNode("/MessageQuery/ColumnSettings/SortedField");
            if (el != null) { sortedField = el.getText().trim();}

            el = (Element) doc.selectSingleNode("/MessageQuery/ColumnSettings/SortAscending");
            if (el != null) { sortAscending = Boolean.parseBoolean(el.getText().trim()); }

            // The subclass reads its own elements after all base fields are set.
            loadCustomXML(doc);
        }
        catch(DocumentException e) {
            logger.error("Error loading query XML in Message Tracker", e);
        }
    }

    protected abstract void loadCustomXML(Document doc);

    /***
     *
     * Method to attempt to load the query with the sender party from the search criteria.
     *
     * @param query The built up query to be searched
     */
    protected void updateQueryWithSender(TrackerQuery query) {
        // A blank sender adds no sender filter; the same rule holds for the receiver below.
        if (StringUtils.isNotBlank(senderParty)) {
            query.setFrom(senderParty);
        }
    }

    /***
     *
     * Method to attempt to load the query with the receiver party from the search criteria.
     *
     * @param query The built up query to be searched
     */
    protected void updateQueryWithReceiver(TrackerQuery query) {
        if (StringUtils.isNotBlank(receiverParty)) {
            query.setTo(receiverParty);
        }
    }

    /***
     *
     * Find messages matching the query. When not running locally, the query is reset and an empty list is
     * returned. Otherwise a new query is run if needed and its results are loaded. Exceptions are caught and
     * recorded in the error fields of this query.
     *
     * @return Result list of messages
     */
    public List<TrackerMessage> findMessages() {

        // When not running locally, the query is reset including the page number, and a fresh
        // empty list is returned, separate from the findResults list.
        if (!runLocal) {
            findResults = new LinkedList<TrackerMessage>();
            resetQuery(true);
            return  new LinkedList<>();
        }

        try {
            // Evicts the "messages" region of the second-level cache before querying.
            CacheManager.clearLevel2Cache("messages");
            // A reset here nulls query and queryResults, so the runNewQuery branch below is taken;
            // the page position is kept.
            if (resetBeforeNextFind) {
                resetQuery(false);
            } else {
                // Just reset for the next find call - assumes query execution and post
                // processing occur under this one find method call.
                resetBeforeNextFind = true;
            }

            findResults = new LinkedList<TrackerMessage>();

            // Only a null query triggers a new run; if the reset was skipped and query is still
            // set, the existing queryResults are reused.
            if (query == null) {
                queryResults = runNewQuery();
            }

            // Load the messages from the query results
            if (queryResults != null && queryResults.getNumResults() > 0) {
                totalQueryResultsCount = queryResults.getNumResults();
                findResults = getMessagesFromResults();
            }
        } catch (Exception e) {
            errorDuringQuery  = true;
            errorDuringQueryDetails = e;
        }

        return findResults;
    }

    /**
     * Called by findMessages only when query is null; its return value becomes queryResults.
     */
    protected abstract QueryResults runNewQuery() throws SQLException;

    /**
     * Called only when queryResults is non-null and reports more than zero results; its list
     * becomes findResults.
     */
    protected abstract List<TrackerMessage> getMessagesFromResults();

    /**
     * Applies all the criteria set within this query to the given tracker query.
     *
     * @param query The built up query to be searched
     *
     */
    protected void buildQuery(TrackerQuery query) {
        // Each step adds only its own criteria to the query; the date step calls the date helpers
        // only for the two date types it handles, and then needs now to be set.
        updateQueryWithReceiver(query);
        updateQueryWithSender(query);
        updateQueryWithStatus(query);
        updateQueryWithDirection(query);
        updateQueryWithDocumentId(query);
        updateQueryWithIntegrationId(query);
        updateQueryWithMessageId(query);
        updateQueryWithDateRange(query);
        updateQueryWithSortingOptions(query);
        updateQueryWithDocumentType(query);
        updateQueryWithDocumentClass(query);
        updateQueryWithContentMimeType(query);
        updateQueryWithMessageHiding(query);
        updateQueryWithEbxmlMessageExtensions(query);
        updateQueryWithCustomMetadata(query);
        updateQueryWithRolePermissions(query);
        updateQueryWithConsumptionUrl(query);
        updateQueryWithDmzZone(query);
        updateQueryWithConsumptionFilename(query);
        updateQueryWithProductionFilename(query);
        updateQueryWithCoreId(query);
        updateQueryWithSequence(query);
    }

    /**
     * Subclass hook for applying role or permission limits to the query.
     */
    protected abstract void updateQueryWithRolePermissions(TrackerQuery query);

    /***
     *
     * Method to attempt to load the query with the coreID from the search criteria.
     *
     * @param query The built up query to be searched
     */
    protected void updateQueryWithCoreId(TrackerQuery query) {
        if (StringUtils.isNotBlank(coreId)) {
            query.setCoreId(coreId);
        }
    }

    /**
     * A non-blank sequenceId takes precedence; sequenceKey is applied only when sequenceId is
     * blank.
     */
    protected void updateQueryWithSequence(TrackerQuery query) {
        if (StringUtils.isNotBlank(sequenceId)) {
            query.setSequenceId(sequenceId);
        } else if (StringUtils.isNotBlank(sequenceKey)) {
            query.setSequenceKey(sequenceKey);
        }
    }

    protected void updateQueryWithConsumptionFilename(TrackerQuery query) {
        if (StringUtils.isNotBlank(consumptionFilename)) {
            query.setConsumptionFilename(consumptionFilename);
        }
    }

    protected void updateQueryWithProductionFilename(TrackerQuery query) {
        if (StringUtils.isNotBlank(productionFilename)) {
            query.setProductionFilename(productionFilename);
        }
    }

    /**
     * Blank values add no filter. The key "CsosDeaRegistrationNumber" is split on semicolons into
     * a trimmed list, so "A; B" gives ["A", "B"] and "A;;B" gives ["A", "", "B"]; every other key
     * adds one trimmed value.
     */
    protected void updateQueryWithCustomMetadata(TrackerQuery query) {
        for (Map.Entry<String, String> entry : customMetadata.entrySet()) {
            if (StringUtils.isNotBlank(entry.getValue())) {
                if("CsosDeaRegistrationNumber".equals(entry.getKey())) {
                    List<String> values = new ArrayList<String>();
                    for (String value : entry.getValue().split(";")) {
                        values.add(value.trim());
                    }
                    query.addMetaData(entry.getKey(), values);
                } else {
                    query.addMetaData(entry.getKey(), entry.getValue().trim());
                }
            }
        }
    }

    protected void updateQueryWithMessageHiding(TrackerQuery query) {
        query.setHideReceipts(hideReceipts);
        query.setHideProtocolMessages(hideProtocolMessages);
        query.setHideChildren(hideChildMessages);
        query.setHidePings(hidePings);

        // Also exclude messages whose document type is Ping
        if (hidePings) {
            // Besides the hidePings flag, messages whose DocumentType metadata is "Ping" are
            // excluded through an opposite metadata filter.
            query.addOppositeMetaData("DocumentType", "Ping");
        }
    }

    protected void updateQueryWithEbxmlMessageExtensions(TrackerQuery query) {
        if (StringUtils.isNotBlank(conversationID)) {
            query.addMetaData("ConversationId", conversationID);
        }
    }

    /**
     * A null or empty set adds no document type filter.
     */
    protected void updateQueryWithDocumentType(TrackerQuery query) {
        if(documentTypes == null || documentTypes.isEmpty()) {
            return;
        }

        List<String> docTypeIds = new LinkedList<String>();
        for (String docTypeName : documentTypes) {
            // Each name may expand to several DocumentType entries; all their ids are collected.
            for (DocumentType documentType : DocumentType.getDocumentTypes(docTypeName)) {
                docTypeIds.add(documentType.getId());
            }
        }

        // The names go in as DocumentType metadata; the collected ids are added as an alternative
        // match on DocumentTypeId only when at least one id was found.
        query.addMetaData("DocumentType", documentTypes);
        if (!docTypeIds.isEmpty()) {
            query.addAlternativeMetaData("DocumentType", "DocumentTypeId", docTypeIds);
        }
    }

    protected void updateQueryWithDocumentClass(TrackerQuery query) {
        if (StringUtils.isNotBlank(documentClass)) {
            query.setDocClass(documentClass);
        }
    }

    /**
     * An explicit mime type wins; when it is blank and the peer network is licensed, the
     * peer-to-peer mime type is excluded instead; unlicensed with a blank mime type adds no mime
     * filter.
     */
    protected void updateQueryWithContentMimeType(TrackerQuery query) {
        if (StringUtils.isNotBlank(contentMimeType)) {
            query.setMimeType(contentMimeType);
        } else if (PeerNetworkUtil.isLicensed()) {
            // Exclude peer to peer messages
            // if they are not asked explicitly
            query.setNotMimeType("application/x-cyclone-peer-to-peer");
        }
    }

    public List<TrackerMessage> getLastFindResults() {
        return findResults;
    }

    public int getTotalQueryResultsCount() {
        return totalQueryResultsCount;
    }

    protected void updateQueryWithSortingOptions(TrackerQuery query) {
        // set the sorted field
        if(StringUtils.isBlank(sortedField)) {
            return;
        }
        // The direction is set before the field is matched, so an unknown sort key still sets
        // sortAscending but no sort field.
        query.setSortAscending(sortAscending);
        switch (sortedField) {
            case "transaction.deliveryDate":
                query.setSortField("m.DeliveredTime");
                break;
            case "transaction.originationDate":
                query.setSortField("m.OriginationTime");
                break;
            case "transaction.documentId":
                query.setSortField("m.EdiControlID");
                break;
            case "transaction.consumptionFilename":
                query.setSortField("m.ConsumptionFilename");
                break;
            default:
                logger.warn("Unknown sorted field [" + sortedField + "]");
                break;
        }
    }

    /**
     * Sets the date range for the query based on the date type, on origination or delivered time
     */
    protected void updateQueryWithDateRange(TrackerQuery query) {
        // Any other dateType, including the default "transaction.date.none", adds no date filter
        // and never calls the date helpers.
        if ("transaction.originationDate".equals(dateType)) {
            query.setDate("m.OriginationTime", getDateQueryStart(), getDateQueryEnd());
        } else if ("transaction.deliveryDate".equals(dateType)) {
            query.setDate("m.DeliveredTime", getDateQueryStart(), getDateQueryEnd());
        }
    }

    /**
     * Returns the end boundary for the query date range
     *
     * @return Date
     */
    public Date getDateQueryEnd() {

        // For RANGE_LIMITS, dateRangeCriteria must be non-null. With "before", the window ends at
        // the criteria date, capped at now; the clone keeps callers from changing the field.
        if (DATE_QUERY_TYPE_RANGE_LIMITS.equals(dateRangeType)) {

            if (FIND_DAYS_BEFORE.equals(dateRangeCriteriaType)) {

                // ends at the criteria date, no later than now
                return (dateRangeCriteria.after(now.getTime())) ? now.getTime() : (Date) dateRangeCriteria.clone();

            } else {
                // Otherwise the window ends maxNumberOfDaysToSearchOn days after the criteria
                // date, or at now if that is earlier: with 7 days, criteria day D ends at D+7
                // unless now comes first.
                Calendar tmp = Calendar.getInstance();
                tmp.setTime(dateRangeCriteria);
                tmp.add(Calendar.DAY_OF_YEAR, maxNumberOfDaysToSearchOn);
                return tmp.after(now) ? now.getTime() : tmp.getTime();
            }

        } else if (DATE_QUERY_TYPE_RANGE.equals(dateRangeType)) {
            // RANGE returns dateRangeTo as stored, which may be null.
            return dateRangeTo;
        }

        // The three "last" types and unknown types all end at now.
        return now.getTime();
    }

    /**
     * Returns the calculated start date boundary for the query.
     *
     * @return Date - start date for the query range
     */
    public Date getDateQueryStart() {
        // dateRangeType must be non-null, because a switch on a null String throws
        // NullPointerException.
        Date queryStart;

        // Determine the start based on dateRangeType
        switch (dateRangeType) {
            case DATE_QUERY_TYPE_LAST_HOURS:
                // The hours become whole seconds and the cast truncates toward zero: 1.5 hours
                // gives -5400 seconds, so the window starts 90 minutes before now.
                Calendar tmp = (Calendar) now.clone();
                tmp.add(Calendar.SECOND, (int) (numberOfLastHours * -3600));
                queryStart = tmp.getTime();
                break;
            case DATE_QUERY_TYPE_LAST_X_DAYS:
                final int defaultNumDays = getDefaultNumDays();
                Calendar tmp2 = (Calendar) now.clone();
                // Subtracts the configured number of days, 7 when unset, from a copy of now.
                tmp2.add(Calendar.DAY_OF_YEAR, -defaultNumDays);
                queryStart = tmp2.getTime();
                break;
            case DATE_QUERY_TYPE_LAST_MONTH:
                Calendar tmp3 = (Calendar) now.clone();
                // Goes back one calendar month; Calendar clamps the day when the earlier month is
                // shorter.
                tmp3.add(Calendar.MONTH, -1);
                queryStart = tmp3.getTime();
                break;
            case DATE_QUERY_TYPE_RANGE:
                // RANGE returns dateRangeFrom as stored, which may be null.
                queryStart = dateRangeFrom;
                break;
            case DATE_QUERY_TYPE_RANGE_LIMITS:
                Calendar tmp4 = Calendar.getInstance();
                tmp4.setTime(dateRangeCriteria);
                // With "before" the start is maxNumberOfDaysToSearchOn days before the criteria
                // date; with any other type it is the criteria date itself. Either way it is
                // capped at now, so with 7 days the windows are [D-7, D] and [D, D+7].
                if (FIND_DAYS_BEFORE.equals(dateRangeCriteriaType)) {
                    tmp4.add(Calendar.DAY_OF_YEAR, -maxNumberOfDaysToSearchOn);
                }
                queryStart = tmp4.after(now) ? now.getTime() : tmp4.getTime();
                break;
            default:
                // Unknown types start at now, and getDateQueryEnd also returns now for them,
                // giving a zero-width window.
                queryStart = now.getTime();
                break;
        }

        return queryStart;
    }

    /***
     *
     * Method to attempt to load the query with the messageId from the search criteria.
     *
     * @param query The built up query to be searched
     */
    protected void updateQueryWithMessageId(TrackerQuery query) {
        if (StringUtils.isNotBlank(messageId)) {
            query.setMessageId(messageId);
        }
    }

    /***
     *
     * Method to attempt to load the query with the doc id from the search criteria.
     *
     * @param query The built up query to be searched
     */
    protected void updateQueryWithDocumentId(TrackerQuery query) {
        if (StringUtils.isNotBlank(documentId)) {
            query.setDocId(documentId);
        }
    }

    /***
     *
     * Method to attempt to load the query with the Integration ID from the search criteria.
     *
     * @param query The built up query to be searched
     */
    protected void updateQueryWithIntegrationId(TrackerQuery query) {
        if (StringUtils.isNotBlank(integrationID)) {
            query.setIntegrationId(integrationID);
        }
    }

    /**
     * Translates the status attribute for the query criteria into the status code the query filters results on
     *
     * @param query The built up query to be searched
     */
    protected void updateQueryWithStatus(TrackerQuery query) {
        // Maps the UI status key to the numeric code the query filters on; a blank status adds no
        // filter, and an unknown key logs a warning and adds none. "transaction.status.any" is
        // mapped to a code like the others.
        if (StringUtils.isBlank(statusToQuery)) {return; }

        switch (statusToQuery) {
            case "transaction.status.any":
                query.setStatus(28);
                break;
            case "transaction.status.delivered":
                query.setStatus(22);
                break;
            case "transaction.status.failed":
                query.setStatus(21);
                break;
            case "transaction.status.inProcess":
                query.setStatus(20);
                break;
            case "transaction.status.waitingOnReceipt":
                query.setStatus(24);
                break;
            case "transaction.status.delivered.negativeResponse":
                query.setStatus(23);
                break;
            case "transaction.status.resubmitting":
                query.setStatus(26);
                break;
            case "transaction.status.resubmitted":
                query.setStatus(25);
                break;
            case "transaction.status.resubmitted.original":
                query.setStatus(29);
                break;
            case "transaction.status.ignored":
                query.setStatus(27);
                break;
            case "transaction.status.payloadSplit":
                query.setStatus(30);
                break;
            case "transaction.status.scheduledProduction":
                query.setStatus(31);
                break;
            case "transaction.status.heldForPickup":
                query.setStatus(36);
                break;
            case "transaction.status.waitForPull":
                query.setStatus(37);
                break;
            case "transaction.status.waitingProcessing":
                query.setStatus(38);
                break;
            case "transaction.status.consuming":
                query.setStatus(32);
                break;
            case "transaction.status.producing":
                query.setStatus(33);
                break;
            case "transaction.status.interrupted":
                query.setStatus(34);
                break;
            default:
                logger.warn("Unknown status to query [" + statusToQuery + "]");
                break;
        }
    }

    /***
     *
     * Method to decide, based on the supplied direction in the search criteria the direction of the selected query.
     *
     * @param query The built up query to be searched
     */
    protected void updateQueryWithDirection(TrackerQuery query) {
        // A blank direction adds no filter; the four known keys map to direction names, and any
        // other key only logs a warning.
        if (StringUtils.isBlank(directionToQuery)) { return; }
        switch (directionToQuery) {
            case "transaction.direction.inbound":
                query.setDirection("Inbound");
                break;
            case "transaction.direction.outbound":
                query.setDirection("Outbound");
                break;
            case "transaction.direction.internal":
                query.setDirection("Internal");
                break;
            case "transaction.direction.external":
                query.setDirection("External");
                break;
            default:
                logger.warn("Unknown direction to query [" + directionToQuery + "]");
                break;
        }
    }

    protected void updateQueryWithConsumptionUrl(TrackerQuery query) {
        if (StringUtils.isNotBlank(consumptionUrl)) {
            query.setConsumptionUrl(consumptionUrl);
        }
    }

    protected void updateQueryWithDmzZone(TrackerQuery query) {
        if (StringUtils.isNotBlank(dmzZone)) {
            query.setDmzZone(dmzZone);
        }
    }

    public Date getQueryCreationTime() {
        // When unset, a new Date is created on each call, so two calls can return different times.
        return (dateQueryCreationTime != null) ? dateQueryCreationTime : new Date();
    }

    /**
     * Query to be reset before running next findMessages().
     */
    public void setResetBeforeNextFind(boolean resetBeforeNextFind) {
        this.resetBeforeNextFind = resetBeforeNextFind;
    }

    /**
     * Reset query to allow for new one to be entered.
     */
    public void resetQuery() {
        // Resets execution state and also returns to the first page.
        resetQuery(true);
    }

    /**
     *  Reset the query and its results; the page number is reset to the first page
     *  only if requested.
     */
    public void resetQuery(boolean resetPagePosition) {
        // This will force the query to be run again.
        query = null;
        queryResults = null;
        totalQueryResultsCount = 0;
        errorDuringQuery = false;
        errorDuringQueryDetails = null;

        if (resetPagePosition) {
            pageNumber = 1;
        }
    }

    /**
     * Returns the default number of days to provide for the 'Last Week' option, 7 if not configured.
     *
     * @return number of days
     */
    public static int getDefaultNumDays() {
        // Reads "ui.messages.defaultNumDays" as an integer and falls back to 7 when the property
        // is not set.
        return SystemProperties.getValueAsInteger("ui.messages.defaultNumDays", Integer.parseInt("7"));
    }

    /***
     *
     * @return The query as a string
     */
    @Override
    public String toString() {
        // The compact form lists only the query name, sender, receiver, document id, document
        // types and mime type.
        return toString(false);
    }


    /**
     * Verbose mode starts with a line break and puts every field on its own CRLF-tab line; compact
     * mode separates the few fields it prints with ", ".
     */
    public String toString(boolean verbose){
        String separator = ", ";
        if (verbose) {
            separator = "\r\n\t";
        }

        StringBuilder sb = new StringBuilder();
        if (verbose) {
            sb.append("\r\n");
        }
        sb.append("MessageQuery [").append(queryName).append("]: ");
        if (verbose) {sb.append(separator);}
        sb.append("senderParty:").append(senderParty);
        sb.append(separator).append("receiverParty:").append(receiverParty);
        if (verbose) {
            sb.append(separator).append("senderPartyId:").append(senderPartyId);
            sb.append(separator).append("receiverPartyId:").append(receiverPartyId);
            sb.append(separator).append("statusToQuery:").append(statusToQuery);
            sb.append(separator).append("directionToQuery:").append(directionToQuery);
        }
        sb.append(separator).append("documentId:").append(documentId);
        if (verbose) {
            sb.append(separator).append("messageId:").append(messageId);
            sb.append(separator).append("dateType:").append(dateType);
            sb.append(separator).append("dateRangeType:").append(dateRangeType);
            sb.append(separator).append("numberOfLastHours:").append(numberOfLastHours);
            sb.append(separator).append("dateRangeFrom:").append(dateRangeFrom);
            sb.append(separator).append("dateRangeTo:").append(dateRangeTo);
            sb.append(separator).append("dateQueryCreationTime:").append(dateQueryCreationTime);
            sb.append(separator).append("pageNumber:").append(pageNumber);
            sb.append(separator).append("messagesPerPage:").append(messagesPerPage);
            sb.append(separator).append("maxNumberOfSearchResults:").append(maxNumberOfSearchResults);
            sb.append(separator).append("maxNumberOfGlobalTrackerSearchResults:").append(maxNumberOfGlobalTrackerSearchResults);
            sb.append(separator).append("maxNumberOfDaysToSearchOn:").append(maxNumberOfDaysToSearchOn);
            sb.append(separator).append("permissionPartnerIds:").append(permissionPartnerIds);
            sb.append(separator).append("permissionPartnerRoutingIds:").append(permissionPartnerRoutingIds);
            sb.append(separator).append("sortedField:").append(sortedField);
            sb.append(separator).append("sortAscending:").append(sortAscending);
        }

        sb.append(separator).append("documentTypes:").append(documentTypes);
        if (verbose) {
            sb.append(separator).append("documentClass:").append(documentClass);
            sb.append(separator).append("conversationID:").append(conversationID);
            sb.append(separator).append("integrationID:").append(integrationID);
            sb.append(separator).append("hideReceipts:").append(hideReceipts);
            sb.append(separator).append("hideProtocolMessages:").append(hideProtocolMessages);
            sb.append(separator).append("hidePings:").append(hidePings);
            sb.append(separator).append("hideChildMessages:").append(hideChildMessages);
        }
        sb.append(separator).append("contentMimeType:").append(contentMimeType);

        if (verbose) {
            sb.append(separator).append("consumptionUrl:").append(consumptionUrl);
            sb.append(separator).append("dmzZone:").append(dmzZone);
            sb.append(separator).append("consumptionFilename:").append(consumptionFilename);
            sb.append(separator).append("productionFilename:").append(productionFilename);
            sb.append(separator).append("totalQueryResultsCount:").append(totalQueryResultsCount);
            sb.append(separator).append("customMetadata:").append(customMetadata);
            sb.append(separator).append("resetBeforeNextFind:").append(resetBeforeNextFind);
            sb.append(separator).append("errorDuringQuery:").append(errorDuringQuery);
        }

        return sb.toString();
    }


    /**
     * Returns true if any of the following attributes have values:  senderParty, receiverParty, statusToQuery
     * (other than any), directionToQuery, documentId, messageId, conversationID, integrationId, coreId, hideReceipts,
     * hidePings, hideChildMessages, contentMimeType, documentClass, any documentType, consumptionUrl, dmzzone,
     * consumptionFilename, productionFilename.
     * Otherwise false.
     *
     * @return boolean indicating if the query has any trading type information
     */
    public boolean hasAnyTradingInfoAttributeValues() {
        // Returns at the first attribute found with a value, so the order of the checks does not
        // change the result.
        if (StringUtils.isNotBlank(senderParty)) {
            return true;
        }
        if (StringUtils.isNotBlank(receiverParty)) {
            return true;
        }
        // A null statusToQuery also counts as a value here, since only the exact
        // "transaction.status.any" key is treated as unset; with the field defaults the method
        // therefore returns true at this check.
        if (!"transaction.status.any".equals(statusToQuery)) {
            return true;
        }
        if (StringUtils.isNotBlank(directionToQuery)) {
            return true;
        }
        if (StringUtils.isNotBlank(documentId)) {
            return true;
        }
        if (StringUtils.isNotBlank(messageId)) {
            return true;
        }
        if (StringUtils.isNotBlank(conversationID)) {
            return true;
        }
        if (StringUtils.isNotBlank(integrationID)) {
            return true;
        }
        if (StringUtils.isNotBlank(coreId)) {
            return true;
        }
        // Any one of these three hide flags set to true counts as trading information;
        // hideProtocolMessages is not checked.
        if (hideReceipts || hidePings || hideChildMessages) {
            return true;
        }
        if (StringUtils.isNotBlank(contentMimeType)) {
            return true;
        }
        if (StringUtils.isNotBlank(documentClass)) {
            return true;
        }
        // Reads size() directly, so documentTypes must be non-null here.
        if (documentTypes.size() > 0) {
            return true;
        }
        if (StringUtils.isNotBlank(consumptionUrl)) {
            return true;
        }
        if (StringUtils.isNotBlank(dmzZone)) {
            return true;
        }
        if (StringUtils.isNotBlank(consumptionFilename)) {
            return true;
        }
        if (StringUtils.isNotBlank(productionFilename)) {
            return true;
        }

        return false;
    }

}
