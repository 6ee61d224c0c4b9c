/*
 * Serves a legacy profile-management web service over organizations (parties): paged searches,
 * reads, writes and deletions. Each DOM entry point converts its W3C element to dom4j, builds a
 * request bean, calls the matching bean-level method and serializes the result back. Searches keep
 * state in the ServerSession: the first query under "OrganizationQuery", the caller's id under
 * "MY_PARTY_ID", and one entry per issued cursor mapping its GUID to the next offset. Reads and
 * writes go to pluggable get and set handlers that init loads from configuration, and deletions
 * also detach partners from communities and delete their CPAs.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyHelper;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.SponsoredParty;
import com.elronor.collaboration.agreements.AgreementsApi;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.ebics.EbicsGetHandler;
import com.elronor.collaboration.profile.webservice.framework.profile.BasicHandler;
import com.elronor.collaboration.profile.webservice.framework.util.ProfileFrameworkTokenUtil;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Cursor;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.AuthenticationException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidQueryException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInputList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutputList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationIdList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationQuery;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.QueryResult;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.SearchBy;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.SortBy;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.GUIDGenerator;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class DefaultProfileManagementHandler extends BasicHandler implements ProfileManagementHandler {
    private static final Logger logger = Logger.getLogger(DefaultProfileManagementHandler.class.getName());

    private static final int MAX_RESULTS;
    static {
        // Integer.getInteger falls back to 20 when the system property is absent or not a valid
        // integer; the value caps the page size of every search through getTrueMax.
        MAX_RESULTS = Integer.getInteger("DefaultProfileManagementHandler.MAX_RESULTS", 20);
    }

    /**
     * Searched in order by getOrganizationGetHandler and the first handler that accepts a format
     * wins, so the configured order decides which handler serves a format.
     */
    private ArrayList<OrganizationGetHandler> orgGetHandlers;
    /**
     * Searched in order by getOrganizationSetHandler and the first handler that accepts an input
     * wins, so configuration order matters here too.
     */
    private ArrayList<OrganizationSetHandler> orgSetHandlers;

    /**
     * Both lists start empty, so until init runs, every read fails with InvalidFormatException and
     * every written organization gets an update-failure disposition.
     */
    public DefaultProfileManagementHandler() {
        super();
        orgGetHandlers = new ArrayList<OrganizationGetHandler>();
        orgSetHandlers = new ArrayList<OrganizationSetHandler>();
    }

    /**
     * @see com.elronor.collaboration.profile.webservice.framework.profile.Handler#init(org.dom4j.Element)
     */
    @SuppressWarnings("unchecked")
    public void init(Element paramsElement) {
        // A null element returns before the lists are cleared, so any handlers registered by an
        // earlier init call stay in place.
        if (paramsElement == null) {
            logger.warn("No parameter element passed when one is expected.");
            return;
        }

        // Clearing first makes init replace the registrations rather than add to them, so calling
        // it twice does not register a handler twice.
        orgGetHandlers.clear();
        orgSetHandlers.clear();

        Element elem = paramsElement.element("OrganizationGetHandlers");
        if (elem != null) {
            for (Iterator it = elem.elementIterator("OrganizationGetHandler"); it.hasNext();) {
                Element element = (Element) it.next();
                // Each child element is turned into an object, and an object of the wrong type is
                // logged and skipped without stopping the remaining children from loading.
                Object obj = ElementUtil.createFromElement(element);
                if (!(obj instanceof OrganizationGetHandler)) {
                    logger.error("Object: " + obj.getClass().getName()
                                    + " does not implement the OrganizationGetHandler interface.");
                    continue;
                }
                orgGetHandlers.add((OrganizationGetHandler) obj);
            }
        } else {
            // Without this section the get list stays empty and every format lookup returns null.
            logger.error("There are no OrganizationGetHandlers defined.");
        }

        // Set handlers are loaded the same way, from the OrganizationSetHandler children of
        // OrganizationSetHandlers.
        elem = paramsElement.element("OrganizationSetHandlers");
        if (elem != null) {
            for (Iterator it = elem.elementIterator("OrganizationSetHandler"); it.hasNext();) {
                Element element = (Element) it.next();
                Object obj = ElementUtil.createFromElement(element);
                if (!(obj instanceof OrganizationSetHandler)) {
                    logger.error("Object: " + obj.getClass().getName()
                                    + " does not implement the OrganizationSetHandler interface.");
                    continue;
                }
                orgSetHandlers.add((OrganizationSetHandler) obj);
            }
        } else {
            logger.error("There are no OrganizationHandlers defined.");
        }
    }

    /**
     * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.ProfileManagementHandler#findOrganizations(com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession,
     *      org.w3c.dom.Element)
     */
    public org.w3c.dom.Element findOrganizations(ServerSession session,
                                                 org.w3c.dom.Element element)
                    throws AuthenticationException, InvalidQueryException, ServerException {
        // Parses the DOM request into an OrganizationQuery and returns the QueryResult as a DOM
        // element, with all the work done in findOrganizationsEx.
        Element tempElem = ElementUtil.toDom4JElement(element);
        OrganizationQuery query = new OrganizationQuery(tempElem);
        QueryResult qr = findOrganizationsEx(session, query);
        tempElem = qr.toElement();
        return ElementUtil.toDomElement(tempElem);
    }

    /**
     * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.ProfileManagementHandler#findOrganizationsEx(com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession,
     *      com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationQuery)
     */
    public QueryResult findOrganizationsEx(ServerSession session,
                                           OrganizationQuery organizationQuery)
                    throws AuthenticationException, InvalidQueryException, ServerException {
        // A query with a cursor continues an earlier search, and one without a cursor starts a new
        // search at offset 0. For example, a first call with max 5 returns five ids and a cursor G
        // stored with value 5, and a later call passing G resumes at offset 5.
        Cursor cursor = organizationQuery.getCursor();
        Integer fromPoint;
        if (cursor != null) {
            fromPoint = (Integer) session.get(cursor.getValue());
            if (fromPoint == null) {
                // A cursor value absent from this session, for instance one issued in another
                // session, is rejected rather than restarting the search.
                throw new InvalidQueryException("Could not locate cursor: " + cursor.getValue()
                                + ".");
            }
            // The continuation request's own criteria are ignored in favour of the stored query.
            // Only one query is kept per session, so the one continued is the latest cursorless
            // query run in this session.
            organizationQuery = (OrganizationQuery) session.get("OrganizationQuery");
        } else {
            fromPoint = Integer.valueOf(0);
            // Validation runs only on a first call and also stores MY_PARTY_ID, which search types
            // 0 and 1 need. Storing happens after validation, so a rejected query is never kept
            // for continuations.
            validateQuery(session, organizationQuery);
            session.put("OrganizationQuery", organizationQuery);
        }
        return findOrganizations(session, organizationQuery, fromPoint.intValue());
    }

    /**
     * Helper method used by findOrganizationsEx().
     * 
     * @param session
     *            The current server session.
     * @param organizationQuery
     *            The organization query.
     * @param fromPoint
     *            The position in the query to run from. Should be 0 the first
     *            time this is called, for subsequent calls, it will run from the
     *            point from the previous call.
     * @return Query result.
     * @throws ServerException
     *             Server exception.
     */
    protected QueryResult findOrganizations(ServerSession session,
                                            OrganizationQuery organizationQuery, int fromPoint)
                    throws ServerException {
        // Relies on validateQuery having stored MY_PARTY_ID for search types 0 and 1.
        SearchBy searchBy = organizationQuery.getSearchBy();

        // SEARCH_BY_MYORGANIZATION=0
        if (searchBy.getSearchType() == 0) {
            // Type 0 returns only the caller's own id, with no cursor and no database query.
            QueryResult qr = new QueryResult();
            PartyId myPartyId = (PartyId) session.get("MY_PARTY_ID");
            qr.setOrganizationIds(new String[] { myPartyId.toString() });
            return qr;
        }

        try {
            // SEARCH_BY_MYTRADINGPARTNERS=1
            if (searchBy.getSearchType() == 1) {
                // Clearing the name leaves the community names as the only filter for type 1.
                searchBy.setOrganizationName(null);
                // Set up the communities to search from.
                PartyId myPartyId = (PartyId) session.get("MY_PARTY_ID");
                // The caller's party is read again from the party manager to find the communities
                // to search.
                Party myParty = PartyManagerFactory.getPartyManager().getPartyById(myPartyId);
                if (myParty.isLocal()) {
                    // A local party searches with its own name as the single community.
                    searchBy.setCommunities(new String[] { myParty.getPartyName() });
                } else {
                    // A partner in no community has no trading partners; no communities at all
                    // would search every party.
                    Collection<String> communities = myParty.getAuthorizationPartyNames();
                    if (communities.isEmpty()) {
                        return new QueryResult();
                    }
                    searchBy.setCommunities(communities.toArray(new String[0]));
                }
            }
        } catch (PartyManagerException e) {
            // Party lookup failures reach the caller as a ServerException that keeps the original
            // as its cause.
            throw new ServerException("Unexpected PartyManagerException while looking "
                            + "for party from session information.", e);
        }
        // Search type 1, with the communities set above, and the other types run the name and
        // community query.
        return findOrganizationsAdvanced(session, organizationQuery, fromPoint);
    }

    /**
     * Helper method for finding organizations. Only called from
     * findOrganizations.
     * 
     * @param session
     *            The current server session.
     * @param organizationQuery
     *            The organization query.
     * @param fromPoint
     *            The position in the query to run from. Should be 0 the first
     *            time this is called, for subsequent calls, it will run from the
     *            point from the previous call.
     * @return Query result.
     * @throws ServerException
     *             Server exception.
     */
    protected QueryResult findOrganizationsAdvanced(ServerSession session,
                                                    OrganizationQuery organizationQuery,
                                                    int fromPoint) throws ServerException {
        // Page size, for example 5 when 5 is requested and MAX_RESULTS is 20.
        int trueMax = getTrueMax(organizationQuery.getMax());
        LegacyQuery query = null;
        try {
            EntityManager dsm = PersistenceUtil.currentEntityManager();
            // The query is built over Party rows and closed in the finally block even when
            // building or running it throws.
            query = PersistenceUtil.createLegacyQuery(dsm, Party.class);
            // search by name
            boolean needsOr = false;
            String name = organizationQuery.getSearchBy().getOrganizationName();
            // A blank or null name adds no condition, so the name filter applies only when text is
            // given.
            if (!StringUtil.isNullEmptyOrBlank(name)) {
                query.appendStartsWith("partyName", name);
                needsOr = true;
            }
            // search by comm name
            String[] communityNames = organizationQuery.getSearchBy().getCommunities();
            // Each community name adds a prefix match on partyName joined by OR. For example, name
            // "Ac" with communities North and South gives partyName starting with Ac, or with
            // North, or with South. With neither a name nor communities there is no condition, so
            // every party matches.
            if (communityNames != null) {
                for (String communityName : communityNames) {
                    if (needsOr) {
                        query.appendOr();
                    }
                    name = communityName;
                    query.appendStartsWith("partyName", name);
                    needsOr = true;
                }
            }
            SortBy sortBy = organizationQuery.getSortBy();
            // Sort type 1 sorts descending and every other value sorts ascending, since types 2
            // and 3 are rejected by validateQuery on a first call.
            if (sortBy != null && sortBy.getSortType() == 1) {
                query.appendDescendingOrder("partyName");
            } else {
                query.appendAscendingOrder("partyName");
            }
            // Called with the start offset and the page size.
            List parties = query.execute(fromPoint, trueMax);
            ArrayList<String> tempList = new ArrayList<String>(parties.size());
            QueryResult qr = new QueryResult();
            Cursor cursor = null;
            int size = parties.size();
            int count = 0;
            // A cursor is made only when the page fills up. With trueMax 20 and fromPoint 40, the
            // twentieth row (i = 19) stores 19 + 40 + 1 = 60 under a new GUID. A shorter page
            // makes no cursor, which tells the client that no more rows remain.
            for (int i = 0; i < size; i++) {
                Party party = (Party) parties.get(i);
                tempList.add(party.getId().toString());
                if (++count >= trueMax) {
                    // Create a new cursor.
                    cursor = new Cursor();
                    // Each full page adds a new GUID entry to the session, so every cursor issued
                    // stays valid for a later continuation.
                    String guid = GUIDGenerator.getInstance().getGUID();
                    cursor.setValue(guid);
                    session.put(guid, Integer.valueOf(i + fromPoint + 1));
                    break;
                }
            }
            // A null cursor leaves the result without a cursor.
            qr.setCursor(cursor);
            String[] array = new String[tempList.size()];
            tempList.toArray(array);
            qr.setOrganizationIds(array);
            return qr;
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Validates a query. Also puts items into the session much like
     * initialization for later use in the query.
     * 
     * @param session
     *            The current server session.
     * @param organizationQuery
     *            The organization query to validate.
     * @throws InvalidQueryException
     *             Thrown if the query is invalid.
     * @throws ServerException
     *             The query cannot be validated because of an error. Might want
     *             to try later.
     */
    protected void validateQuery(ServerSession session, OrganizationQuery organizationQuery)
                    throws InvalidQueryException, ServerException {
        // Besides rejecting unsupported criteria, this stores MY_PARTY_ID for search types 0 and
        // 1.
        SearchBy searchBy = organizationQuery.getSearchBy();
        // SearchBy is required because findOrganizations reads it without a null check.
        if (searchBy == null) {
            throw new InvalidQueryException("Missing 'SearchBy' element in organization query.");
        }
        // XXX: NOT SUPPORTED at this time.
        if (searchBy.getOrganizationState() != null) {
            throw new InvalidQueryException("Searching by organization state is not supported");
        }
        // XXX: NOT SUPPORTED at this time.
        if (searchBy.getXpaths() != null && searchBy.getXpaths().length > 0) {
            throw new InvalidQueryException("Searching by XPaths are not supported");
        }
        // XXX: NOT SUPPORTED at this time.
        SortBy sortBy = organizationQuery.getSortBy();
        if (sortBy != null && sortBy.getSortType() == 2) {
            throw new InvalidQueryException("Sorting by modified date is not supported");
        }
        // XXX: NOT SUPPORTED at this time.
        if (sortBy != null && sortBy.getSortType() == 3) {
            throw new InvalidQueryException("Sorting by XPaths are not supported");
        }
        // Only types 0 and 1 need the caller's party, and its id is stored for findOrganizations
        // to read on this call and on later continuations.
        if (searchBy.getSearchType() == 0 || searchBy.getSearchType() == 1) {
            try {
                Party myParty = getMyParty(session);
                // Thrown when the session holds neither an organization id nor a name, as well as
                // when getMyParty returns null from a lookup.
                if (myParty == null) {
                    throw new InvalidQueryException("Unable to retrieve party from session "
                                    + "information.");
                }
                session.put("MY_PARTY_ID", myParty.getId());
            } catch (PartyManagerException e) {
                throw new ServerException("Unexpected PartyManagerException while looking "
                                + "for party from session information.", e);
            }
        }
    }

    /**
     * Returns the my party based on the authenticated principal and the server
     * session.
     * 
     * @param session
     *            The servers session connected to the party in question.
     * @return Party The party of the connected user.
     * @throws PartyManagerException
     *             Unexpected exception while retrieving the party.
     */
    protected Party getMyParty(ServerSession session) throws PartyManagerException {
        // The id takes precedence over the name. For example, ORGANIZATIONID "123" with
        // ORGANIZATIONNAME "Acme" looks up by id only, and when both are blank the result is null
        // without a lookup.
        PartyManager pm = PartyManagerFactory.getPartyManager();
        String myOrgId = (String) session.get("ORGANIZATIONID");
        String myOrgName = (String) session.get("ORGANIZATIONNAME");
        if (!StringUtil.isNullEmptyOrBlank(myOrgId)) {
            return pm.getPartyById(new PartyId(myOrgId));
        } else if (!StringUtil.isNullEmptyOrBlank(myOrgName)) {
            return pm.getPartyByName(myOrgName);
        } else {
            return null;
        }
    }

    /**
     * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.ProfileManagementHandler#getOrganizationData(com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession,
     *      org.w3c.dom.Element,
     *      java.lang.String)
     */
    public org.w3c.dom.Element getOrganizationData(ServerSession session,
                                                   org.w3c.dom.Element element, String formatName)
                    throws InvalidFormatException, ServerException {
        // Parses the DOM id list, calls getOrganizationDataEx and serializes the output list back
        // to DOM.
        Element tempElem = ElementUtil.toDom4JElement(element);
        OrganizationIdList orgIdList = new OrganizationIdList(tempElem);
        OrganizationDataOutputList odol = getOrganizationDataEx(session, orgIdList, formatName);
        tempElem = odol.toElement();
        return ElementUtil.toDomElement(tempElem);
    }

    /**
     * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.ProfileManagementHandler#getOrganizationDataEx(com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession,
     *      com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationIdList,
     *      java.lang.String)
     */
    public OrganizationDataOutputList getOrganizationDataEx(ServerSession session,
                                                            OrganizationIdList organizationIdList,
                                                            String formatName)
                    throws InvalidFormatException, ServerException {
        // The handler is looked up first, so an unknown format fails before any input is built.
        OrganizationGetHandler getHandler = getOrganizationGetHandler(formatName);
        if (getHandler == null) {
            throw new InvalidFormatException("No registered profile creators found for "
                            + "format name: " + formatName + ".");
        }

        ArrayList<OrganizationDataInput> orgInputs = new ArrayList<OrganizationDataInput>();
        // A null id list yields an empty input array, which getOrganizationDataEx2 rejects unless
        // the handler serves getCommunitiesList.
        if (organizationIdList.getOrganizationIds() != null) {
            for (String orgId : organizationIdList.getOrganizationIds()) {
                OrganizationDataInput orgInput = new OrganizationDataInput();
                orgInput.setOrganizationId(orgId);
                orgInputs.add(orgInput);
            }
        }
        OrganizationDataInput[] array = new OrganizationDataInput[orgInputs.size()];
        orgInputs.toArray(array);

        OrganizationDataInputList orgInputList = new OrganizationDataInputList();
        orgInputList.setOrganizationDataInput(array);

        // getOrganizationDataEx2 looks up the handler again by the same format name.
        return getOrganizationDataEx2(session, orgInputList, formatName);
    }

    /**
     * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.ProfileManagementHandler#getOrganizationDataEx2(com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession,
     *      com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInputList,
     *      java.lang.String)
     */
    public OrganizationDataOutputList getOrganizationDataEx2(ServerSession session,
                                                             OrganizationDataInputList organizationInputList,
                                                             String formatName)
                    throws InvalidFormatException, ServerException {
        // An unmatched format fails here with InvalidFormatException before any party is looked
        // up.
        OrganizationGetHandler getHandler = getOrganizationGetHandler(formatName);
        if (getHandler == null) {
            throw new InvalidFormatException("No registered profile creators found for "
                            + "format name: " + formatName + ".");
        }

        OrganizationDataInput[] orgInputs = organizationInputList.getOrganizationDataInput();

        // Empty input is allowed only for the getCommunitiesList handler, and the permission check
        // then runs for every request that gets past this test.
        if ((orgInputs == null || orgInputs.length == 0)
                        && !handlerDoesNotRequireValidParty(getHandler)) {
            throw new InvalidFormatException("No organization IDs found to process.");
        } else {
            // The chosen handler must extend AbstractOrganizationGetHandler for this cast, and a
            // handler that refuses the session ends the call with a ServerException.
            if (!((AbstractOrganizationGetHandler) getHandler).isAllowed(session)) {
                throw new ServerException("Handler does not have permission for session "
                                + "authentication type.");
            }
        }

        try {
            OrganizationDataOutputList outputList = new OrganizationDataOutputList();

            // Only the starting capacity of the list: a single output for the getCommunitiesList
            // handler and one per input otherwise.
            int outputLength = (handlerDoesNotRequireValidParty(getHandler) ? 1 : orgInputs.length);

            ArrayList<OrganizationDataOutput> tempList =
                            new ArrayList<OrganizationDataOutput>(outputLength);

            PartyManager partyManager = PartyManagerFactory.getPartyManager();
            OrganizationDataOutput output;

            if (handlerDoesNotRequireValidParty(getHandler)) {
                // The getCommunitiesList handler is called once with a null input and a null
                // party, and any ids supplied are ignored.
                tempList.add(getHandler.handleGetOrganization(formatName, null, null));
            } else {
                // Outputs follow the order of the inputs, one for each, so callers can match
                // results by position.
                for (OrganizationDataInput orgInput : orgInputs) {
                    // Is this a valid party?
                    PartyId partyId = new PartyId(orgInput.getOrganizationId());
                    // An id that matches no party gets a not-found disposition instead of failing
                    // the whole request, and that output carries no organization id.
                    Party party = partyManager.getPartyById(partyId);
                    if (party != null) {
                        output = getHandler.handleGetOrganization(formatName, orgInput, party);
                    } else {
                        output = new OrganizationDataOutput();
                        output.setDisposition(DispositionFactory.ORGANIZATION_NOT_FOUND);
                    }
                    tempList.add(output);
                }
            }

            OrganizationDataOutput[] array = new OrganizationDataOutput[tempList.size()];
            tempList.toArray(array);
            outputList.setOrganizationDataOutput(array);

            return outputList;
        } catch (Throwable t) {
            if (t instanceof InvalidFormatException) {
                throw (InvalidFormatException) t;
            }
            if (t instanceof ServerException) {
                throw (ServerException) t;
            }
            throw new ServerException(t.getMessage(), t);
        }
    }

    /**
     * Determines if the handler is one that doesn't require a valid trading
     * partner. This is only an EbicsGetHandler for the "getCommunitiesList"
     * method.
     * 
     * @param getHandler
     *            The handler to check.
     * @return True if the handler does not require a valid trading partner, false
     *         if it does.
     */
    private boolean handlerDoesNotRequireValidParty(OrganizationGetHandler getHandler) {
        // True only for an EbicsGetHandler whose method name is "getCommunitiesList", so no other
        // handler can skip the party lookup.
        return (getHandler instanceof EbicsGetHandler && ((EbicsGetHandler) getHandler)
                                        .getMethodName().equals("getCommunitiesList"));
    }

    /**
     * Gets the organization builder for the specified format. It checks the list
     * of registered profile creators and retrieves the one registered to handle
     * profiles of this format.
     * 
     * @param formatName
     *            The format we want a profile for.
     * @return A registered builder, or null if not found.
     */
    protected OrganizationGetHandler getOrganizationGetHandler(String formatName) {
        // The first handler whose accept returns true is used and the others are not asked, and no
        // match logs a warning and returns null.
        for (OrganizationGetHandler orgGetHandler : orgGetHandlers) {
            if (orgGetHandler.accept(formatName)) {
                logger.debug("Found '" + orgGetHandler.getClass().getName() + "' for format "
                                + "'" + formatName + "'.");
                return orgGetHandler;
            }
        }
        logger.warn("Could not find an organization builder for format: " + formatName + ".");
        return null;
    }

    /**
     * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.ProfileManagementHandler#setOrganizationData(com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession,
     *      org.w3c.dom.Element)
     */
    public org.w3c.dom.Element setOrganizationData(ServerSession session,
                                                   org.w3c.dom.Element element)
                    throws InvalidFormatException, ServerException {
        // Parses the DOM input list, calls setOrganizationDataEx and serializes the output list
        // back to DOM.
        Element tempElem = ElementUtil.toDom4JElement(element);
        OrganizationDataInputList odil = new OrganizationDataInputList(tempElem);
        OrganizationDataOutputList odol = setOrganizationDataEx(session, odil);
        tempElem = odol.toElement();
        return ElementUtil.toDomElement(tempElem);
    }

    /**
     * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.ProfileManagementHandler#setOrganizationDataEx(com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession,
     *      com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInputList)
     */
    public OrganizationDataOutputList setOrganizationDataEx(ServerSession session,
                                                            OrganizationDataInputList organizationInputList)
                    throws InvalidFormatException, ServerException {
        // An empty request is rejected outright instead of returning an empty output list.
        OrganizationDataInput[] orgDataInput = organizationInputList.getOrganizationDataInput();
        if (orgDataInput == null || orgDataInput.length == 0) {
            throw new InvalidFormatException("No organizations found to process.");
        }

        OrganizationDataOutputList outputList = new OrganizationDataOutputList();
        ArrayList<OrganizationDataOutput> tempList =
                        new ArrayList<OrganizationDataOutput>(orgDataInput.length);

        // A set handler is chosen per input, so one request can mix formats, and the outputs keep
        // the input order.
        for (OrganizationDataInput anOrgDataInput : orgDataInput) {
            OrganizationSetHandler setHandler = getOrganizationSetHandler(anOrgDataInput);
            OrganizationDataOutput orgDataOutput;
            // An input that no handler accepts gets an update-failure output with its id echoed
            // back, and the other inputs are still processed.
            if (setHandler == null) {
                // No listed set handler. Add output with disposition.
                orgDataOutput = new OrganizationDataOutput();
                orgDataOutput.setOrganizationId(anOrgDataInput.getOrganizationId());
                orgDataOutput.setDisposition(DispositionFactory.ORGANIZATION_UPDATE_FAILURE);
            } else {
                orgDataOutput = setHandler.handleSetOrganization(anOrgDataInput);
            }
            tempList.add(orgDataOutput);
        }

        OrganizationDataOutput[] array = new OrganizationDataOutput[tempList.size()];
        tempList.toArray(array);

        outputList.setOrganizationDataOutput(array);

        return outputList;
    }
    
    /**
     * Gets the organization handler for the specified format. It checks the list
     * of registered profile handlers and retrieves the one registered to handle
     * profiles of this input and format.
     * 
     * @param dataInput
     *            Input containing format information and profile data.
     * @return A registered handler, or null if not found.
     */
    protected OrganizationSetHandler getOrganizationSetHandler(OrganizationDataInput dataInput) {
        // The first handler whose accept returns true is used, and no match logs a warning and
        // returns null.
        for (OrganizationSetHandler orgSetHandler : orgSetHandlers) {
            if (orgSetHandler.accept(dataInput)) {
                logger.debug("Found '" + orgSetHandler.getClass().getName() + ".");
                return orgSetHandler;
            }
        }
        logger.warn("Could not find an organization handler.");
        return null;
    }

    /**
     * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.ProfileManagementHandler#removeOrganization(com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession,
     *      org.w3c.dom.Element)
     */
    public org.w3c.dom.Element removeOrganization(ServerSession session,
                                                  org.w3c.dom.Element element)
                    throws InvalidFormatException, ServerException {
        // Parses the DOM id list, calls removeOrganizationEx and serializes the output list back
        // to DOM.
        Element tempElem = ElementUtil.toDom4JElement(element);
        OrganizationIdList orgIdList = new OrganizationIdList(tempElem);
        OrganizationDataOutputList odol = removeOrganizationEx(session, orgIdList);
        tempElem = odol.toElement();
        return ElementUtil.toDomElement(tempElem);
    }

    /**
     * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.ProfileManagementHandler#removeOrganizationEx(com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession,
     *      com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationIdList)
     */
    public OrganizationDataOutputList removeOrganizationEx(ServerSession session,
                                                           OrganizationIdList organizationIdList)
                    throws InvalidFormatException, ServerException {
        String[] orgIds = organizationIdList.getOrganizationIds();
        // This check comes before the try, so an empty request never takes or returns the token.
        if (orgIds == null || orgIds.length == 0) {
            throw new InvalidFormatException("No organization IDs found to process.");
        }

        try {
            // The token is taken before any deletion and given back in the finally block on
            // success or failure.
            ProfileFrameworkTokenUtil.getToken();

            OrganizationDataOutputList outputList = new OrganizationDataOutputList();
            ArrayList<OrganizationDataOutput> tempList =
                            new ArrayList<OrganizationDataOutput>(orgIds.length);

            // Each id gets its own output with the id echoed back, in request order.
            for (String orgId : orgIds) {
                OrganizationDataOutput orgDataOutput = new OrganizationDataOutput();
                orgDataOutput.setOrganizationId(orgId);
                Disposition disp;
                try {
                    // Ids are numeric database keys, and a non-numeric id gets a delete-failure
                    // disposition without stopping the rest of the batch.
                    Long oid = Long.valueOf(orgId);
                    EntityManager dsm = PersistenceUtil.currentEntityManager();
                    // The party is read by primary key.
                    Party party = dsm.find(Party.class, oid);
                    if (party != null) {
                        // Remote and sponsored parties pass the agreement check first, so a party
                        // still used by an agreement throws before any community is changed, and
                        // only then are they detached from every community. Other parties are
                        // removed directly.
                        if (party instanceof RemoteParty || party instanceof SponsoredParty) {
                            checkIfPartyIsPartOfAgreement(party);
                            ArrayList<LocalParty> parties = getLocalParties();
                            removePartnerFromAllCommunities(parties, party);
                        }
                        PartyHelper.removeParty(party);
                        disp = DispositionFactory.ORGANIZATION_DELETE_SUCCESS;
                    } else {
                        // A numeric id that matches no party is reported as not found rather than
                        // failed.
                        disp = DispositionFactory.ORGANIZATION_NOT_FOUND;
                    }
                } catch (NumberFormatException e) {
                    logger.error("Invalid organization ID: " + orgId + ".", e);
                    disp = DispositionFactory.ORGANIZATION_DELETE_FAILURE;
                }
                orgDataOutput.setDisposition(disp);
                tempList.add(orgDataOutput);
            }

            OrganizationDataOutput[] array = new OrganizationDataOutput[tempList.size()];
            tempList.toArray(array);
            outputList.setOrganizationDataOutput(array);

            return outputList;
        } catch (Throwable t) {
            if (t instanceof InvalidFormatException) {
                throw (InvalidFormatException) t;
            }
            if (t instanceof ServerException) {
                throw (ServerException) t;
            }
            throw new ServerException(t.getMessage(), t);
        } finally {
            ProfileFrameworkTokenUtil.returnToken();
        }
    }

    /**
     * Gets the max based on the requested max and the true max.
     * 
     * @param requestedMax
     *            The requested max from the query.
     * @return The most this method will return.
     */
    protected int getTrueMax(Integer requestedMax) {
        // With MAX_RESULTS 20, a request of 5 gives 5, while 20, 50, 0, a negative number or null
        // all give 20. Only values strictly between 0 and MAX_RESULTS are honoured.
        int trueMax = MAX_RESULTS;
        if (requestedMax != null && requestedMax > 0 && requestedMax < MAX_RESULTS) {
            trueMax = requestedMax;
        }
        return trueMax;
    }

    /**
     * Returns all local parties.
     * 
     * @return List of local parties.
     */
    protected ArrayList<LocalParty> getLocalParties() throws ServerException {
        // Reads every LocalParty row, copies it into a typed list and closes the query in the
        // finally block.
        LegacyQuery query = null;
        try {
            EntityManager dsm = PersistenceUtil.currentEntityManager();
            query = PersistenceUtil.createLegacyQuery(dsm, LocalParty.class);
            List localParties = query.execute();
            ArrayList<LocalParty> tempList = new ArrayList<LocalParty>(localParties.size());
            for (Object aParty : localParties) {
                tempList.add((LocalParty) aParty);
            }
            return tempList;
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Removes the party from all communities.
     * 
     * @param parties
     *            List of local parties
     * @param remoteParty
     *            The remote party to remove from communities.
     * @throws ServerException
     *             If the party cannot be removed from a community.
     */
    protected void removePartnerFromAllCommunities(ArrayList<LocalParty> parties,
                                                   Party remoteParty) throws ServerException {
        // Every local party that authorizes the partner gets its own transaction, so a failure
        // stops the loop while changes already committed for earlier local parties stay committed.
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        for (LocalParty localParty : parties) {
            if (localParty.isAuthorized(remoteParty)) {
                // The transaction starts before the pending and authorized links are removed, so
                // those removals commit or roll back together with the CPA deletions.
                dsm.getTransaction().begin();
                localParty.removePendingParty(remoteParty);
                localParty.removeAuthorizedParty(remoteParty);
                try {
                    // The CPAs between this local party and the partner are found using the
                    // partner as re-read through the party manager.
                    Collection collection =
                                    Cpa.getCpas(localParty, PartyManagerFactory.getPartyManager()
                                                    .getPartyById(remoteParty.getId()));
                    for (Iterator cpas = collection.iterator(); cpas.hasNext();) {
                        Cpa cpa = (Cpa) cpas.next();
                        Cpa.removeCpa(cpa.getCpaId(), true);
                    }
                    // cloneParty receives the partner re-read from the party manager after its
                    // CPAs for this local party have been removed, and the transaction commits
                    // only after it returns.
                    PeerNetwork.cloneParty(PartyManagerFactory.getPartyManager().getPartyById(remoteParty.getId()));
                    dsm.getTransaction().commit();
                } catch (Throwable t) {
                    // The rollback runs only while the transaction is still active.
                    if (dsm.getTransaction().isActive()) {
                        dsm.getTransaction().rollback();
                    }
                    // Only the message of the cause is kept in the new ServerException.
                    throw new ServerException("Exception removing partner from community "
                                    + t.getMessage());
                }
            }
        }
    }

    /**
     * Checks if party is part of an agreement
     * 
     * @param remoteParty
     *            The remote party to check for.
     * @throws ServerException
     *             If the agreement check fails.
     */
    protected void checkIfPartyIsPartOfAgreement(Party remoteParty) throws ServerException {
        try {
            // In removeOrganizationEx this check runs before any community change or deletion, and
            // its B2BiException becomes a ServerException that ends the whole removal request.
            AgreementsApi.getInstance().checkAgreementUsageByParty(remoteParty);
        } catch (B2BiException e) {
            throw new ServerException("B2BiException:  " + e.getMessage());
        }
    }
}
