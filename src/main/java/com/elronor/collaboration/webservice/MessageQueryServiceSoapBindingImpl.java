/*
 * Serves paged message searches to remote clients over SOAP: getMessages checks the page number
 * and session, turns the request's MessageQueryInfo into a TrackerQuery, runs it through
 * QueryManager to get message OIDs, drops the OIDs the caller's groups may not search, then loads
 * one page of Message entities and converts them into RemoteMessage transfer objects. The public
 * int constants are the codes clients use for direction, processing status and sort field, and
 * private switch methods map them to the strings and codes the tracker query expects. Page size is
 * capped by MAX_PAGE_SIZE and the total result count by a system setting, so pages and page counts
 * are computed over that capped, filtered OID list. Failures while building, running or converting
 * a query are logged and surface as InvalidQueryException.
 */
package com.elronor.collaboration.webservice;

import com.dalrolia.haboob.util.CollectionUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.cachet.administration.Group;
import com.elronor.cachet.security.webservice.InvalidSessionException;
import com.elronor.cachet.security.webservice.SessionServiceSoapBindingImpl;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.MetadataMap;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.tracker.QueryManager;
import com.elronor.tradingengine.messaging.tracker.QueryResults;
import com.elronor.tradingengine.messaging.tracker.TrackerQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.axis.AxisFault;
import org.apache.log4j.Logger;

public class MessageQueryServiceSoapBindingImpl implements
        com.elronor.collaboration.webservice.MessageQueryService_PortType {
    private static final Logger logger = Logger
            .getLogger("com.elronor.collaboration.webservice.MessageQueryService");

    /**
     * Read once when the class loads, from the JVM system property
     * MessageQueryService.MAX_PAGE_SIZE; Integer.getInteger falls back to 20 when the property is
     * missing or is not a valid integer.
     */
    private static final int MAX_PAGE_SIZE = Integer
            .getInteger("MessageQueryService.MAX_PAGE_SIZE", 20);

    /**
     * Created per instance in the constructor and used both to refresh the caller's session and to
     * look up the caller's groups for authorization.
     */
    private com.elronor.cachet.security.webservice.SessionServiceSoapBindingImpl sessionService;

    /**
     * Direction codes exchanged with clients; getDirectionAsString and getDirectionAsInt translate
     * between them and the message's direction strings.
     */
    public static final int INBOUND = 0;

    public static final int OUTBOUND = 1;

    public static final int INTERNAL = 2;

    public static final int EXTERNAL = 3;

    /**
     * Processing status codes accepted in MessageQueryInfo; getProcessingStatus maps each to the
     * numeric status the TrackerQuery uses. They share values with the direction codes, so only
     * the request field they arrive in tells them apart.
     */
    public static final int IN_PROCESS = 0;

    public static final int FAILED = 1;

    public static final int DELIVERED = 2;

    public static final int DELIVERED_NEGATIVE_RESPONSE = 3;
    
    public static final int WAITING_FOR_ACK = 4;

    public static final int RESUBMITTED = 5;
    
    public static final int RESUBMITTING = 6;

    public static final int IGNORED = 7;
    
    public static final int ALL_EXCEPT_IGNORED = 8;

    public static final int RESUBMITTED_ORIGINAL = 9;

    public static final int WAITING_UPDATE = 10;
    
    /**
     * Sort field codes carried in SortOptions; getSortString turns them into query column names.
     */
    public static final int SORT_DELIVERED_DATE = 0;

    public static final int SORT_ORIGINATION_DATE = 1;

    public static final int SORT_PROCESSING_STATUS = 2;

    public static final int SORT_DOCUMENT_ID = 3;
 
    /**
     * Each service instance builds its own session service, and an AxisFault from doing so fails
     * construction.
     */
    public MessageQueryServiceSoapBindingImpl() throws AxisFault {
        sessionService = new SessionServiceSoapBindingImpl();
    }

    /**
     * The session is refreshed before returning, so an invalid session fails with
     * InvalidSessionException instead of yielding a size; the value is the same MAX_PAGE_SIZE for
     * every caller.
     */
    public int getMaxPageSize(byte[] sessionId)
            throws InvalidSessionException {
        sessionService.refreshSession(sessionId);
        return MAX_PAGE_SIZE;
    }

    /**
     * <p>
     * getMessages method.
     * </p>
     * 
     * @param sessionId a byte[] object.
     * @param qRequest a
     *            {@link com.elronor.collaboration.webservice.MessageQueryRequest}
     *            object.
     * @return a
     *         {@link com.elronor.collaboration.webservice.MessageQueryResponse}
     *         object.
     * @throws com.elronor.cachet.security.webservice.InvalidSessionException
     *             if any.
     * @throws com.elronor.collaboration.webservice.InvalidQueryException
     *             if any.
     */
    public MessageQueryResponse getMessages(byte[] sessionId,
            MessageQueryRequest qRequest) throws InvalidSessionException,
            InvalidQueryException {
        int fromPage = qRequest.getFromPage();
        if(logger.isDebugEnabled()) {
        	logger.debug("getMessages() called for fromPage: " + fromPage);
        }

        // Pages are numbered from 1, and this check runs before the session refresh, so a bad page
        // number is rejected even when the session is also invalid.
        if (fromPage <= 0)
            throw new InvalidQueryException(
                    "From page must be greater than zero. fromPage="
                            + fromPage + ".");

        sessionService.refreshSession(sessionId);

        // A requested maximum of 0 means use the full page size, and anything larger is capped:
        // with MAX_PAGE_SIZE 20, maxResults 0 gives 20, 50 gives 20 and 5 gives 5.
        int messagesPerPage = qRequest.getMaxResults() == 0 ? MAX_PAGE_SIZE : Math.min(qRequest.getMaxResults(), MAX_PAGE_SIZE);

        MessageQueryInfo qInfo = qRequest.getQueryInfo();
        // A missing query info is replaced by a new default one, so toMessageQuery never receives
        // null.
        if (qInfo == null)
            qInfo = new MessageQueryInfo();

        List<Long> messageOids = getMessageOids(qInfo);
        
        // Filtering happens before the count is taken, so both the page contents and the page
        // count cover only OIDs the caller may search; the list is changed in place.
        if (!CollectionUtil.isNullOrEmpty(messageOids)) {
        	removeMessageOIDIfUserUnauthorized(messageOids, sessionId);
        }

        // A null OID list counts as zero results, which yields a page count of 0 and an empty page
        // without the list ever being read.
        int numResults = messageOids == null ? 0 : messageOids.size();

        int pageNumber = qRequest.getFromPage();
        List<Message> msgList = getMessages(messageOids, pageNumber,
                messagesPerPage, numResults);

        return buildQueryResponse(msgList, numResults, messagesPerPage);
    }


    /**
     * Removes, in place, each OID whose message the caller's groups are not authorized for under
     * the ui:messages.search action, checking one message at a time. When MessageHelper returns no
     * groups for the session, the list is left unchanged.
     */
    private void removeMessageOIDIfUserUnauthorized(List<Long> messageOids, byte[] sessionId) throws InvalidSessionException {
    	
    	List<Group> groups = MessageHelper.getGroups(sessionId, sessionService);
    	
    	if (CollectionUtil.isNullOrEmpty(groups)) {
    		return;
    	}
    	
    	ListIterator aIterator = messageOids.listIterator();
    	while (aIterator.hasNext()) {
    		Long aMessageOid = (Long)aIterator.next();
    		if (!MessageHelper.isUserAuthorizedForMessage(groups, aMessageOid, "ui:messages.search")) {
    			// Removing through the iterator keeps the traversal valid while the list shrinks;
    			// removing through the list itself would invalidate the iterator.
    			aIterator.remove();
    		}
    	}
	}

	/**
	 * Converts the loaded page and attaches the page count; any failure during conversion is
	 * logged and rethrown as InvalidQueryException, so clients see a query error instead of a raw
	 * runtime exception.
	 */
	private MessageQueryResponse buildQueryResponse(List<Message> subResults,
            int numResults, int messagesPerPage) throws InvalidQueryException {
        RemoteMessage[] msgs;
        try {
            msgs = toRemoteMessage(subResults);
        } catch (Throwable t) {
            String msg = "Unexpected exception converting query"
                    + " results to remote messages.";
            logger.error(msg, t);
            throw new InvalidQueryException(msg, t);
        }

        MessageQueryResponse response = new MessageQueryResponse();
        response.setPageCount(getTotalPages(numResults, messagesPerPage));
        response.setMessages(msgs);
        return response;
    }

    /**
     * Slices one page out of the OID list and loads each entity by primary key from the current
     * EntityManager. For page 3 with 20 per page and 45 results, start is 40 and end is min(60,
     * 45) = 45, so five messages load; a page past the last, such as page 4, gives start 60 and
     * end 45, so the loop does not run and the page is empty.
     */
    private List<Message> getMessages(List<Long> messageOids, int pageNumber,
            int messagesPerPage, int numResults) {
        List<Message> messages = new ArrayList<Message>();
        int startMsg = (pageNumber == 1) ? 0 : (pageNumber - 1)
                * messagesPerPage;
        int endMsg = (startMsg + messagesPerPage) > numResults ? numResults
                : startMsg + messagesPerPage;
        for (int i = startMsg; i < endMsg; i++) {
            messages.add(PersistenceUtil.currentEntityManager().find(
                    Message.class, messageOids.get(i)));
        }
        return messages;
    }

    /**
     * Builds the tracker query, caps it at the configured search-result limit and runs it,
     * returning the matching OIDs; errors in either the build step or the execution step are
     * logged and turned into InvalidQueryException.
     */
    private List<Long> getMessageOids(MessageQueryInfo qInfo)
            throws InvalidQueryException {
        TrackerQuery query;
        try {
            query = toMessageQuery(qInfo);
            int maxNumberOfSearchResults = this.getMaxNumberOfSearchResults();
            // This cap bounds numResults in getMessages, and so the page count, however many
            // messages match.
            query.setMaxResults(maxNumberOfSearchResults);
        } catch (Throwable t) {
            String msg = "Unexpected exception creating message query.";
            logger.error(msg, t);
            throw new InvalidQueryException(msg);
        }

        try {
            QueryResults qResults = QueryManager.getInstance().executeQuery(
                    query);
            return qResults.getTrackerMessageOids();

        } catch (Throwable t) {
            String msg = "Unexpected exception querying for results.";
            logger.error(msg, t);
            throw new InvalidQueryException(msg, t);
        }
    }

    /**
     * Reads the overall search-result limit from the ui.messages.maxNumSearchResults system
     * setting, passing 1000 to SystemProperties as the fallback value.
     */
    public int getMaxNumberOfSearchResults() {
        final String SYSTEM_PROPERTY_MAX_NUM_SEARCH_RESULTS = "ui.messages.maxNumSearchResults";
        int recordsUpperLimit = Integer
                .parseInt("1000");
        return SystemProperties
                .getValueAsInteger(SYSTEM_PROPERTY_MAX_NUM_SEARCH_RESULTS,
                        recordsUpperLimit);
    }

    /**
     * <p>
     * getTotalPages method.
     * </p>
     * 
     * @param totalQueryResultsCount a int.
     * @param messagesPerPage a int.
     * @return a int.
     */
    public int getTotalPages(int totalQueryResultsCount, int messagesPerPage) {
        /*
         * Returns the number of pages that will be required to iterate over all
         * query results. In order to run calculation you have to know total
         * number of search results (totalQueryResultsCount) and how many
         * results to show (max per page 'messagesPerPage').
         */
        int totalPages = totalQueryResultsCount / messagesPerPage;
        // Rounds up: 45 results at 20 per page gives 45 / 20 = 2 plus one for the remainder of 5,
        // so 3 pages, while 40 results gives exactly 2. messagesPerPage must be non-zero or the
        // division throws ArithmeticException.
        totalPages = (totalQueryResultsCount % messagesPerPage) != 0 ? totalPages + 1
                : totalPages;
        return totalPages;
    }

    /**
     * <p>
     * toMessageQuery method.
     * </p>
     * 
     * @param qInfo a {@link com.elronor.collaboration.webservice.MessageQueryInfo}
     *            object.
     * @return a {@link com.elronor.tradingengine.messaging.tracker.TrackerQuery}
     *         object.
     */
    protected TrackerQuery toMessageQuery(MessageQueryInfo qInfo) {

        // Copies each filter present in qInfo onto a new TrackerQuery; absent or blank filters are
        // left unset instead of being set to empty values.
        TrackerQuery query = new TrackerQuery();

        List<String> partyIds;
        List<String> routingIds;

        // Party names are resolved to party ids, while routing ids pass through as given; a null
        // array on either side yields an empty list, which is still set on the query.
        partyIds = getPartyIdsFromNames(qInfo.getSenderPartyNames());
        routingIds = arrayToList(qInfo.getSenderRoutingIds());
        query.setAllowedFromPartyIds(partyIds);
        query.setAllowedFromRoutingIds(routingIds);

        partyIds = getPartyIdsFromNames(qInfo.getReceiverPartyNames());
        routingIds = arrayToList(qInfo.getReceiverRoutingIds());
        query.setAllowedToPartyIds(partyIds);
        query.setAllowedToRoutingIds(routingIds);

        // Each string filter is applied only when it holds non-blank text, so a whitespace-only
        // value adds no condition.
        if (!StringUtil.isNullEmptyOrBlank(qInfo.getCoreId()))
            query.setCoreId(qInfo.getCoreId());

        if (!StringUtil.isNullEmptyOrBlank(qInfo.getMessageId()))
            query.setMessageId(qInfo.getMessageId());

        if (!StringUtil.isNullEmptyOrBlank(qInfo.getDocumentId()))
            query.setDocId(qInfo.getDocumentId());

        if (!StringUtil.isNullEmptyOrBlank(qInfo.getDocumentClass()))
            query.setDocClass(qInfo.getDocumentClass());

        if (!StringUtil.isNullEmptyOrBlank(qInfo.getContentMimeType()))
            query.setMimeType(qInfo.getContentMimeType());

        if (!StringUtil.isNullEmptyOrBlank(qInfo.getExcludeContentMimeType()))
            query.setNotMimeType(qInfo.getExcludeContentMimeType());

        // Only a single metadata name/value pair can be filtered on.
        MetadataAttribute attribute = qInfo.getMetaDataAttribute();
        if (attribute != null)
            query.addMetaData(attribute.getName(), attribute.getValue());

        // Either end of a date range may be null and is passed on as null, so a range can be open
        // at one end; the Calendar bounds are reduced to Dates. Origination and delivery ranges
        // name the column they filter, while the transition range uses its own setter.
        DateRange dateRange = qInfo.getOriginationDate();
        if (dateRange != null) {
            Date beginDate = dateRange.getBeginDate() != null ? dateRange
                    .getBeginDate().getTime() : null;
            Date endDate = dateRange.getEndDate() != null ? dateRange
                    .getEndDate().getTime() : null;
            query.setDate("m.OriginationTime", beginDate, // lower date.
                    endDate // upper date.
            );
        }

        dateRange = qInfo.getDeliveredDate();
        if (dateRange != null) {
            Date beginDate = dateRange.getBeginDate() != null ? dateRange
                    .getBeginDate().getTime() : null;
            Date endDate = dateRange.getEndDate() != null ? dateRange
                    .getEndDate().getTime() : null;
            query.setDate("m.DeliveredTime", beginDate, endDate);
        }

        dateRange = qInfo.getTransitionDate();
        if (dateRange != null) {
            Date beginDate = dateRange.getBeginDate() != null ? dateRange
                    .getBeginDate().getTime() : null;
            Date endDate = dateRange.getEndDate() != null ? dateRange
                    .getEndDate().getTime() : null;
            query.setTransitionDateBetween(beginDate, endDate);
        }

        // A null or negative status or direction code means no filter on that field.
        if ((qInfo.getMessageStatusType() != null) && (qInfo.getMessageStatusType() >= 0)) {
            query.setStatus(getProcessingStatus(qInfo.getMessageStatusType()));
        }

        if ((qInfo.getMessageDirection() != null) && (qInfo.getMessageDirection() >= 0)) {
            query.setDirection(getDirectionAsString(qInfo.getMessageDirection()));
        }

        // Without SortOptions no sort field or sort direction is set on the query.
        SortOptions sortOption = qInfo.getSortOption();
        if (sortOption != null) {
            query.setSortField(getSortString(sortOption.getSortOption()));
            query.setSortAscending(sortOption.isAscendingOrder());
        }

        return query;
    }

    /**
     * <p>
     * getPartyIdsFromNames method.
     * </p>
     * 
     * @param partyNames an array of {@link java.lang.String} objects.
     * @return a {@link java.util.List} of party id strings.
     */
    protected List<String> getPartyIdsFromNames(String[] partyNames) {
        // Null means no names and yields an empty, writable list.
        if (partyNames == null)
            return new ArrayList<String>(0);

        ArrayList<String> partIds = new ArrayList<String>(partyNames.length);
        // Each name produces exactly one entry, in input order: the party's id as a string, or an
        // empty string when the name is unknown or the lookup throws PartyManagerException, which
        // is logged.
        for (String partyName : partyNames) {
            try {
                Party party = PartyManagerFactory.getPartyManager()
                        .getPartyByName(partyName);
                if (party != null)
                    partIds.add(party.getId().toString());
                else
                    partIds.add("");
            } catch (PartyManagerException e) {
                logger.error(
                        "Unexpected PartyManagerException while looking up"
                                + " party name: " + partyName + ".", e);
                partIds.add("");
            }
        }
        return partIds;

    }

    /**
     * <p>
     * arrayToList method.
     * </p>
     * 
     * @param array an array of {@link java.lang.String} objects.
     * @return a {@link java.util.List} of {@link java.lang.String} objects.
     */
    protected List<String> arrayToList(String[] array) {
        if (array == null)
            return new ArrayList<String>(0);
        // Arrays.asList returns a fixed-size view backed by the caller's array, so elements cannot
        // be added or removed; the null case returns a new empty ArrayList instead.
        return Arrays.asList(array);
    }

    /**
     * <p>
     * toRemoteMessage method.
     * </p>
     * 
     * @param messages a {@link java.util.List} object.
     * @return an array of
     *         {@link com.elronor.collaboration.webservice.RemoteMessage}
     *         objects.
     */
    protected RemoteMessage[] toRemoteMessage(List messages) {
        // A null list gives an empty array; otherwise there is one RemoteMessage per entity, in
        // list order.
        if (messages == null)
            return new RemoteMessage[0];

        RemoteMessage[] array = new RemoteMessage[messages.size()];

        int i = 0;
        Iterator msgIter = messages.iterator();
        while (msgIter.hasNext()) {
            Message message = (Message) msgIter.next();

            RemoteMessage rm = new RemoteMessage();

            // Party and routing fields are copied only when present, so a message with no sender
            // or receiver leaves those RemoteMessage fields at their defaults.
            Party sender = message.getSenderParty();
            if (sender != null) {
                rm.setSenderPartyId(sender.getId().toString());
                rm.setSenderPartyName(sender.getPartyName());
            }

            RoutingId senderRoutingId = message.getSenderRoutingId();
            if (senderRoutingId != null) {
                rm.setSenderRoutingId(senderRoutingId.getId());
            }

            Party receiver = message.getReceiverParty();
            if (receiver != null) {
                rm.setReceiverPartyId(receiver.getId().toString());
                rm.setReceiverPartyName(receiver.getPartyName());
            }

            RoutingId receiverRoutingId = message.getReceiverRoutingId();
            if (receiverRoutingId != null) {
                rm.setReceiverRoutingId(receiverRoutingId.getId());
            }

            rm.setCoreId(message.getCoreId());

            // refToCoreId is the core id of the message this one refers to, or null when it refers
            // to none.
            rm.setRefToCoreId((message.getRefToMessage() != null) ? message
                    .getRefToMessage().getCoreId() : null);
            rm.setMessageId(message.getCurrentMessageId());
            // The document id is taken from the DocumentTypeId metadata entry, not from a
            // dedicated field.
            rm.setDocumentId(message.getMetadata("DocumentTypeId"));
            rm.setDocumentClass(message.getDocumentClass());
            rm.setContentMimeType(message.getContentMimeType());

            // The stored times are epoch milliseconds and are wrapped in Calendars in the server's
            // default time zone and locale.
            long time = message.getOriginationTime();
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(time));
            rm.setOriginationDate(cal);

            time = message.getDeliveredTime();
            cal = Calendar.getInstance();
            cal.setTime(new Date(time));
            rm.setDeliveryDate(cal);

            // The state array and the current-state index come from separate getAllStates calls,
            // so the index points into the array only when both calls iterate in the same order.
            rm.setMessageStates(toRemoteMessageState(message));

            rm.setCurrentMessageStateIndex(getCurrentStateIndex(message));

            rm.setDirection(getDirectionAsInt(message));
            rm.setMessageType(message.getType());
            rm.setChild(message.isChild());
            rm.setIgnored(message.isIgnored());
            rm.setRejected(message.isRejected());
            rm.setReceipt(message.isReceipt());
            rm.setDelivered(message.isDelivered());
            rm.setFinalState(message.isFinalState());
            rm.setDuplicate(message.isDuplicate());
            rm.setMetaDataAttributes(toMetadataAttributes(message));
            array[i++] = rm;
        }

        return array;
    }

    /**
     * <p>
     * toMetadataAttributes method.
     * </p>
     * 
     * @param message a
     *            {@link com.elronor.collaboration.Message} object.
     * @return an array of
     *         {@link com.elronor.collaboration.webservice.MetadataAttribute}
     *         objects.
     */
    protected MetadataAttribute[] toMetadataAttributes(Message message) {
        // Builds one attribute per entry in the metadata map, in the order its values() iterates;
        // names come from each Metadata entry itself, not from the map keys.
        MetadataMap mdMap = message.getMetadataMap();
        Collection values = mdMap.values();
        MetadataAttribute[] array = new MetadataAttribute[values.size()];

        int i = 0;
        Iterator iter = values.iterator();
        while (iter.hasNext()) {
            Metadata metadata = (Metadata) iter.next();
            MetadataAttribute att = new MetadataAttribute();
            att.setName(metadata.getName());
            att.setValue(metadata.getValue());
            array[i++] = att;
        }
        return array;
    }

    /**
     * <p>
     * toRemoteMessageState method.
     * </p>
     * 
     * @param message a
     *            {@link com.elronor.collaboration.Message} object.
     * @return an array of
     *         {@link com.elronor.collaboration.webservice.RemoteMessageState}
     *         objects.
     */
    protected RemoteMessageState[] toRemoteMessageState(Message message) {
        Collection states = message.getAllStates();
        // A null state collection gives an empty array.
        if (states == null)
            return new RemoteMessageState[0];

        RemoteMessageState[] array = new RemoteMessageState[states.size()];

        int idx = 0;
        Iterator iter = states.iterator();
        while (iter.hasNext()) {
            MessageState state = (MessageState) iter.next();
            RemoteMessageState rms = new RemoteMessageState();

            rms.setName(state.getName());
            rms.setBackupFilename(state.getBackupFilename());
            rms.setContentSize(state.getMessageContentSize());

            // Transition time and exchange point URL are left unset when the state has none.
            Date date = state.getTransitionTime();
            if (date != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                rms.setTransitionTime(cal);
            }

            ExchangePoint ep = state.getCurrentExchangePoint();
            if (ep != null) {
                rms.setExchangePointUrl(ep.getUrl());
            }
            array[idx++] = rms;
        }
        return array;
    }

    /**
     * <p>
     * getCurrentStateIndex method.
     * </p>
     * 
     * @param message a
     *            {@link com.elronor.collaboration.Message} object.
     * @return a int.
     */
    protected int getCurrentStateIndex(Message message) {
        // Returns -1 when the message has no state collection; otherwise it counts the states
        // before the first one equal to the current state, so for states A, B, C with current B it
        // returns 1.
        Collection states = message.getAllStates();
        if (states == null)
            return -1;

        MessageState currState = message.getCurrentState();

        int idx = 0;
        Iterator iter = states.iterator();
        while (iter.hasNext()) {
            MessageState state = (MessageState) iter.next();
            if (state.equals(currState)) {
                break;
            }
            idx++;
        }

        return idx;
    }

    /**
     * Matching is exact and case-sensitive; a null or unrecognized direction string gives -1.
     */
    private int getDirectionAsInt(Message msg) {
        String direction = msg.getDirection();
        if ("Inbound".equals(direction))
            return INBOUND;
        if ("Outbound".equals(direction))
            return OUTBOUND;
        if ("Internal".equals(direction))
            return INTERNAL;
        if ("External".equals(direction))
            return EXTERNAL;

        return -1;
    }

    /**
     * Reverse of getDirectionAsInt for the four direction codes; any other code gives null.
     */
    private String getDirectionAsString(int direction) {
        switch (direction) {
            case INBOUND:
                return "Inbound";
            case OUTBOUND:
                return "Outbound";
            case INTERNAL:
                return "Internal";
            case EXTERNAL:
                return "External";
            default:
                return null;
        }
    }

    /**
     * Translates a client status code into the tracker's numeric status; every code from 0 to 10
     * is mapped, and any other code gives -1.
     */
    private int getProcessingStatus(int processingStatus) {
        switch (processingStatus) {
            case IN_PROCESS:
                return 20;
            case FAILED:
                return 21;
            case DELIVERED:
                return 22;
            case DELIVERED_NEGATIVE_RESPONSE:
                return 23;
            case WAITING_FOR_ACK:
                return 24;
            case WAITING_UPDATE:
                return 35;
            case IGNORED:
                return 27;
            case ALL_EXCEPT_IGNORED:
                return 28;
            case RESUBMITTED_ORIGINAL:
                return 29;
            case RESUBMITTED:
                return 25;
            case RESUBMITTING:
                return 26;
            default:
                return -1;
        }
    }

    /**
     * Returns the query column for a sort code, or null when no column is mapped to it.
     */
    private String getSortString(int sortField) {
        switch (sortField) {
            case SORT_DELIVERED_DATE:
                return "m.DeliveredTime";
            case SORT_ORIGINATION_DATE:
                return "m.OriginationTime";
            case SORT_DOCUMENT_ID:
                return "m.EdiControlID";

            // Need to add sorting by message status.
            case SORT_PROCESSING_STATUS:
                return null;

            default:
                return null;
        }
    }

}
