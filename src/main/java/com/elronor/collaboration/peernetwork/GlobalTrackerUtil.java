/*
 * Builds, answers and publishes the XML queries that peers exchange to search and act on tracked
 * messages across the network. A querying node builds a Content/Query document with
 * queryRequestToXML or trackerMessageDetailsRequest, stamped with the local cluster node name, and
 * sends it with publishQuery. A receiving node passes the query text to queryResultsToXML, which
 * reads the local tracker, may purge or resubmit messages, and returns a Content/Response document
 * echoing the query GUID and the sender's node name. publishQueryResults then lifts that
 * response's GUID, node name and result body into a response bus message. All members are static
 * and the private constructor prevents instances.
 */
package com.elronor.collaboration.peernetwork;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Category;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.globaltracker.GlobalTrackerHelper;
import com.elronor.collaboration.globaltracker.GlobalTrackerMessageQuery;
import com.elronor.collaboration.globaltracker.GlobalTrackerMessageResponse;
import com.elronor.collaboration.partyconfiguration.CategoryManagerException;
import com.elronor.collaboration.partyconfiguration.CategoryManagerFactory;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.query.party.PartyQuery;
import com.elronor.tradingengine.archive.PurgeSingleMessage;
import com.elronor.tradingengine.messaging.resubmits.ResubmitFailedException;
import com.elronor.tradingengine.messaging.resubmits.ResubmitManager;
import com.elronor.tradingengine.messaging.tracker.PeerQuery;
import com.elronor.tradingengine.messaging.tracker.TrackerMessage;
import com.elronor.tradingengine.messaging.tracker.TrackerMessageDetails;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class GlobalTrackerUtil
{
    private static final Logger logger = Logger.getLogger(GlobalTrackerUtil.class);

    //global permissions used for message search across the network
    public static final String  PERMISSION_PREFIX                   = "ui:partyPermission";
    /**
     * When a user holds this exact permission, the party set built from the other permissions is
     * inverted, so the user sees every remote and web-trader party except those listed.
     */
    public static final String  PARTY_EXCLUDE_PERMISSION           = PERMISSION_PREFIX + ":exclude";
    /**
     * Prefixed permissions carry a party or category name after a verb:
     * COMMUNITY_PREFIX_PERMISSION + "view:" + name grants that named party,
     * CATEGORY_PREFIX_PERMISSION + "search:" + name grants every party in the named category, and
     * PARTNER_PREFIX_PERMISSION + "search:" + name grants the named party plus its authorized
     * parties.
     */
    public static final String  COMMUNITY_PREFIX_PERMISSION         = PERMISSION_PREFIX
                                                                            + ":community:";
    public static final String  CATEGORY_PREFIX_PERMISSION          = PERMISSION_PREFIX
                                                                            + ":category:";
    public static final String  PARTNER_PREFIX_PERMISSION           = PERMISSION_PREFIX
                                                                            + ":partner:";
    /**
     * A non-admin user without this permission gets an empty allowed-party set on the query.
     */
    public static final String  SEARCH_MESSAGES_AUTHENTICATION      = "ui:messages.search";
    /**
     * Together with SEARCH_MESSAGES_AUTHENTICATION, this limits search to the parties named by the
     * prefixed permissions; a user with the search permission alone gets a null allowed set
     * instead.
     */
    public static final String  SEARCH_MESSAGES_BYPARTY_AUTHENTICATION = SEARCH_MESSAGES_AUTHENTICATION
                                                                            + ":partyRestricted";

    private GlobalTrackerUtil()
    {
    }

    /**
     * The element's XML becomes the query text, and queryResultsToXML looks up Content/Query from
     * the parsed document, so the element passed here has to be the Content root built by
     * queryRequestToXML or trackerMessageDetailsRequest.
     */
    public static void publishQuery(Element queryElement, String senderPartyId)
    {
        GlobalTrackerMessageQuery theClusterBusMessage = new GlobalTrackerMessageQuery();
        theClusterBusMessage.setSenderPartyId(senderPartyId);
        theClusterBusMessage.setQueryXml(queryElement.asXML());
        GlobalTrackerHelper.publishNewTrackerQuery(theClusterBusMessage);
    }

    /**
     * Expects the Content element of a queryResultsToXML answer: a Response child carrying
     * queryGUID and nodeName attributes, with either QueryResults or MessageDetails beneath it. A
     * Content element with no Response child makes the Response lookup return null, and the
     * attribute read then throws NullPointerException.
     */
    public static void publishQueryResults(Element responseElement, String senderPartyId)
    {
        GlobalTrackerMessageResponse theClusterBusMessage = new GlobalTrackerMessageResponse();
        theClusterBusMessage.setSenderPartyId(senderPartyId);

        String queryGUID = ((Element)responseElement.selectSingleNode("Response"))
                .attributeValue("queryGUID");
        theClusterBusMessage.setQueryGUID(queryGUID);
        String nodeName = ((Element)responseElement.selectSingleNode("Response"))
                .attributeValue("nodeName");
        theClusterBusMessage.setNodeName(nodeName);

        // QueryResults answers a search or requested-messages query; otherwise the body is the
        // MessageDetails answer of a details query.
        Element el = (Element)responseElement.selectSingleNode("Response/QueryResults");
        if (el != null) {
            theClusterBusMessage.setResponseXML(el.asXML());
        } else {
            theClusterBusMessage.setResponseXML(responseElement.selectSingleNode(
                    "Response/MessageDetails").asXML());
        }
        GlobalTrackerHelper.publishNewQueryTrackerResponse(theClusterBusMessage);
    }

    /**
     * Asks peers for the full records of messages already known by OID. Example: OIDs 7 and 12
     * give RequestedMessages text "7;12;". The trailing separator is harmless because the receiver
     * splits on ";" and skips blank pieces. An empty list yields an empty RequestedMessages
     * element, because addElementWithText adds no text for blank input.
     */
    public static Document queryRequestToXML(String queryGuid, List<Long> msgOIDs)
    {
        Document doc = DocumentHelper.createDocument();
        Element content = doc.addElement("Content");
        Element query = content.addElement("Query");
        // The sender's node name travels with the query so that the response can echo it back.
        query.addAttribute("nodeName", ClusterInfo.getInstance().getLocalNodeId().getName());
        Element trackerQuery = query.addElement("TrackerQuery");
        addElementWithText(trackerQuery, "QueryGUID", queryGuid);

        StringBuilder allMessagesOIDs = new StringBuilder();
        for (Long  msgId : msgOIDs) {
            allMessagesOIDs.append(msgId).append(";");
        }
        addElementWithText(trackerQuery, "RequestedMessages", allMessagesOIDs.toString());
        return doc;
    }

    /**
     * Builds a details request for one message: msgId is an attribute of TrackerMessageDetails,
     * and that element's presence makes queryResultsToXML answer with a MessageDetails element
     * instead of running a search.
     */
    public static Document trackerMessageDetailsRequest(String queryGuid, String msgId)
    {
        Document doc = DocumentHelper.createDocument();
        Element content = doc.addElement("Content");
        Element query = content.addElement("Query");
        query.addAttribute("nodeName", ClusterInfo.getInstance().getLocalNodeId().getName());
        Element trackerMessageDetailsRequest = query.addElement("TrackerMessageDetails").addAttribute("msgId", msgId);
        addElementWithText(trackerMessageDetailsRequest, "QueryGUID", queryGuid);
        return doc;
    }

    /**
     * Answers a received query against the local tracker. The TrackerMessageDetails case returns
     * early. Otherwise an Action, if present, is carried out first, and then a MessageQuery
     * section, or else a RequestedMessages section, decides the Response content. A query holding
     * only an Action returns a Content element with no Response.
     */
    public static Document queryResultsToXML(String theQueryXml)
    {
        Document response = DocumentHelper.createDocument();
        Element content = response.addElement("Content");
        Document queryXml = null;
        try {
            //doctype declarations are rejected so that no external entities get resolved
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            queryXml = reader.read(new StringReader(theQueryXml));

            //get the name of node that sent original message
            String nodeName = ((Element)queryXml.selectSingleNode("Content/Query"))
                    .attributeValue("nodeName");

            // A details request is answered on its own: both outcomes return immediately, so any
            // Action or search in the same query is not processed.
            if (queryXml.selectSingleNode("Content/Query/TrackerMessageDetails") != null) {
                //this is a message details query
                //extract the msgId
                String msgId = ((Element)queryXml.selectSingleNode("Content/Query/TrackerMessageDetails")).attributeValue("msgId");
                String queryGuid = queryXml.selectSingleNode("Content/Query/TrackerMessageDetails/QueryGUID").getText();

                Element theResponse = content.addElement("Response").addAttribute("queryGUID", queryGuid).addAttribute("nodeName", nodeName);
                Element theDetails = theResponse.addElement("MessageDetails");

                //get the message in local tracker
                Message theMessage = MessageHelper.getMessageByOid(msgId);
                // A found message is marshalled by XStream under the TrackerMessageDetails alias
                // into the MessageDetails element; a missing one leaves MessageDetails empty
                // except for a msgId attribute naming the requested id.
                if (theMessage != null) {
                    TrackerMessageDetails messageDetails = new TrackerMessageDetails(theMessage);
                    XStream xstream = new XStream(new DomDriver());
                    xstream.alias("TrackerMessageDetails", TrackerMessageDetails.class);
                    xstream.marshal(messageDetails, new Dom4JWriter(theDetails));
                    return response;
                } else {
                    theDetails.addAttribute("msgId", msgId);
                    return response;
                }
            }

            // Actions run before the search below, so a query carrying both an Action and a
            // MessageQuery reports results taken after the purge or resubmit.
            if (queryXml.selectSingleNode("Content/Query/TrackerQuery/Action") != null) {
                String actionType = ((Element)queryXml.selectSingleNode("Content/Query/TrackerQuery/Action"))
                        .attributeValue("type");
                String messagesList = queryXml.selectSingleNode("Content/Query/TrackerQuery/Action/MsgOids").getText().trim();
                // Example: MsgOids text "5;9;" splits into "5" and "9". Empty pieces from doubled
                // separators are skipped by the blank check below, and OIDs not found locally are
                // ignored.
                String[] msgOIDS = messagesList.split(";");

                // Purge removes the message and its snapshots by core id.
                if ("purge".equals(actionType)) {
                    for (String msg : msgOIDS) {
                        if (!StringUtil.isNullEmptyOrBlank(msg)) {
                            Message theMessage = MessageHelper.getMessageByOid(msg);
                            if (theMessage != null) {
                                PurgeSingleMessage.purgeSingleMessagesAndSnapshots(theMessage.getCoreId(), null);
                            }
                        }
                    }
                } else if ("resubmit".equals(actionType) || "resend".equals(actionType)) {
                    // The state attribute is read once for the whole batch; a missing or
                    // non-numeric value throws NumberFormatException, which this method does not
                    // catch.
                    int stateForResubmit = Integer.parseInt(((Element)queryXml.selectSingleNode("Content/Query/TrackerQuery/Action"))
                            .attributeValue("state"));
                    for (String msg : msgOIDS) {
                        if (!StringUtil.isNullEmptyOrBlank(msg)) {
                            Message theMessage = MessageHelper.getMessageByOid(msg);
                            if (theMessage != null) {
                                // Each message must pass the eligibility check that matches its
                                // action type, and ineligible messages are skipped without a log
                                // entry. A failed resubmit is logged and does not stop the rest of
                                // the batch.
                                try {
                                    if ("resend".equals(actionType)
                                            && MessageHelper.isEligibleForResend(theMessage)) {
                                        ResubmitManager.getInstance().resubmit(theMessage.getCoreId(), stateForResubmit);
                                    } else if ("resubmit".equals(actionType)
                                                    && MessageHelper.isEligibleForResubmit(theMessage)) {
                                        ResubmitManager.getInstance().resubmit(theMessage.getCoreId(), stateForResubmit);
                                    }
                                } catch (ResubmitFailedException e) {
                                    logger.error("Can not resubmit message " + msg + ".", e);
                                }
                            }
                        }
                    }
                }
            }

            if (queryXml.selectSingleNode("Content/Query/TrackerQuery/MessageQuery") != null) {
                //get search results
                PeerQuery theQuery = new PeerQuery(queryXml.selectSingleNode("Content/Query/TrackerQuery/MessageQuery").asXML());
                // The user's permission texts arrive inside the query itself and are trimmed
                // before any matching.
                List permissions = queryXml.selectNodes("Content/Query/TrackerQuery/UserPermissions/Permission");
                Collection<String> usersPermissions = new ArrayList<String>();
                boolean isAdminUser = false;
                if (permissions != null) {
                    for (Object permission: permissions) {
                        usersPermissions.add(((Element)permission).getText().trim());
                    }
                }
                // Admin status needs system-admin or cachet-admin and no permission that extends
                // the cachet-admin text with a suffix. Example: "urn:elronor:system-admin"
                // together with "urn:elronor:cachet-admin:community:X" finds the suffixed entry,
                // so the user is filtered like any other user. Admins get no allowed-party set at
                // all.
                if (usersPermissions.contains("urn:elronor:system-admin") || usersPermissions.contains("urn:elronor:cachet-admin")) {
                    boolean found = false;
                    //make sure that admin is not restricted by category or community
                    for (Iterator it = usersPermissions.iterator(); it.hasNext() && !found;) {
                        String permission = (String)it.next();
                        found = (permission.startsWith("urn:elronor:cachet-admin") &&
                                    permission.length() != "urn:elronor:cachet-admin".length());
                    }
                    if (!found){
                        //Given user is admin
                        isAdminUser = true;
                    }
                }
                // For non-admins the allowed set starts empty. A user lacking
                // SEARCH_MESSAGES_AUTHENTICATION passes that empty set, a user with search but
                // without the party restriction passes null, and a restricted user passes the ids
                // gathered below.
                if (!isAdminUser) {
                    Set<String> idsForThisGroup = new HashSet<String>();

                    if (usersPermissions.contains(SEARCH_MESSAGES_AUTHENTICATION)) {
                        if (usersPermissions.contains(SEARCH_MESSAGES_BYPARTY_AUTHENTICATION)) {
                            for (String permission: usersPermissions) {
                                // Community view grants only the named party's own id; if the
                                // lookup fails, that permission is skipped.
                                if (permission.startsWith(COMMUNITY_PREFIX_PERMISSION + "view:")) {
                                    try {
                                        String name = permission.substring((COMMUNITY_PREFIX_PERMISSION + "view:").length());
                                        Party theParty = PartyManagerFactory.getPartyManager()
                                        .getPartyByName(name);
                                        if (theParty != null) {
                                            idsForThisGroup.add(theParty.getId().toString());
                                        }
                                    } catch (PartyManagerException e) {
                                       continue;
                                    }
                                } else if (permission.startsWith(CATEGORY_PREFIX_PERMISSION + "search:")) {
                                    String name = permission.substring((CATEGORY_PREFIX_PERMISSION + "search:").length());
                                    idsForThisGroup.addAll(getCategoryMemberIds(name));
                                } else if (permission.startsWith(PARTNER_PREFIX_PERMISSION + "search:")) {
                                    String name = permission.substring((PARTNER_PREFIX_PERMISSION + "search:").length());
                                    idsForThisGroup.addAll(getCommunityMembersIds(name));
                                    try {
                                        Party theParty = PartyManagerFactory.getPartyManager().getPartyByName(name);
                                        if (theParty != null) {
                                            idsForThisGroup.add(theParty.getId().toString());
                                        }
                                    } catch (PartyManagerException e) {
                                        //ignore.
                                    }
                                }
                            }

                            // Exclusion turns the gathered ids into a deny list. Example: gathered
                            // {A}, remote parties {A, B} and web-trader parties {C} give an
                            // allowed set of {B, C}. If loading the parties fails, the error is
                            // logged and the allowed set becomes whatever was inverted so far,
                            // possibly empty.
                            if (permissions != null && usersPermissions.contains(PARTY_EXCLUDE_PERMISSION)) {
                                Set<String> inverted = new HashSet<String>();
                                try {
                                    Collection<Party> partners = PartyManagerFactory.getPartyManager().getRemoteParties();
                                    partners.addAll(PartyManagerFactory.getPartyManager().getWebTraderParties());
                                    for (Party partner : partners) {
                                        String id = partner.getId().toString();
                                        if (!idsForThisGroup.contains(id)) {
                                            inverted.add(id);
                                        }
                                    }
                                } catch (PartyManagerException e) {
                                    logger.error("Error getting parties.", e);
                                }
                                idsForThisGroup = inverted;
                            }
                        } else{
                            idsForThisGroup = null;
                        }
                    }
                    theQuery.setAllowedPartyIds(idsForThisGroup);
                }

                // After findMessages, the OID list is read from the query's result object and sent
                // as semicolon-terminated MessageOIDs text, such as "3;8;", next to the serialized
                // messages.
                List<TrackerMessage> foundResults = theQuery.findMessages();
                List<Long> foundMessagesOids = theQuery.getMessageQueryResults().getTrackerMessageOids();
                // The response echoes the requester's GUID and node name so that the answer can be
                // matched to its query.
                String queryGuid = queryXml.selectSingleNode("Content/Query/TrackerQuery/QueryGUID").getText();

                Element theResponse = content.addElement("Response").addAttribute("queryGUID", queryGuid).addAttribute("nodeName", nodeName);
                Element theQueryResults = theResponse.addElement("QueryResults");

                //add messageOids list
                StringBuilder msgsIds = new StringBuilder();
                for (Long msgId : foundMessagesOids) {
                    msgsIds.append(msgId).append(";");
                }
                addElementWithText(theQueryResults, "MessageOIDs", msgsIds.toString());

                //Add results
                Element results = theQueryResults.addElement("Results");
                XStream xstream = new XStream(new DomDriver());
                xstream.alias("TrackerMessage", TrackerMessage.class);

                // Each message gets two flags that mark whether its sender and receiver routing
                // ids resolve to the party id the message records. Any failure in that lookup,
                // such as a missing routing id, leaves the flag false.
                for (TrackerMessage theTrackerMessage : foundResults) {
                    boolean same = false;
                    try {
                        PartyId id = PartyManagerFactory.getPartyManager().getPartyId(
                                theTrackerMessage.get("transaction.sender.routingId"));
                        same = id != null
                                && id.toString().equals(
                                        theTrackerMessage.get("transaction.sender.partyId"));
                    } catch (Exception e) {
                        //routingId not set
                    }
                    theTrackerMessage.setSenderSamePartyId(same);
                    // The flag is reset here so that the receiver check does not inherit the
                    // sender's result.
                    same = false;
                    try {
                        PartyId id = PartyManagerFactory.getPartyManager().getPartyId(
                                theTrackerMessage.get("transaction.receiver.routingId"));
                        same = id != null && id.toString().equals(
                                theTrackerMessage.get("transaction.receiver.partyId"));
                    } catch (Exception e) {
                        //routingId not set
                    }
                    theTrackerMessage.setReceiverSamePartyId(same);
                    xstream.marshal(theTrackerMessage, new Dom4JWriter(results));
                }
            } else if (queryXml.selectSingleNode("Content/Query/TrackerQuery/RequestedMessages") != null) {
                String requestedMessagesList = queryXml.selectSingleNode("Content/Query/TrackerQuery/RequestedMessages").getText();

                String queryGuid = queryXml.selectSingleNode("Content/Query/TrackerQuery/QueryGUID").getText();

                Element theResponse = content.addElement("Response").addAttribute("queryGUID", queryGuid).addAttribute("nodeName", nodeName);
                Element theQueryResults = theResponse.addElement("QueryResults");

                //Add results
                Element results = theQueryResults.addElement("Results");
                XStream xstream = new XStream(new DomDriver());
                xstream.alias("TrackerMessage", TrackerMessage.class);

                List<String> deletedMessagesOids = new ArrayList<String>();
                if (requestedMessagesList != null) {
                    String[] msgOIDS = requestedMessagesList.split(";");
                    for (String msg : msgOIDS) {
                        if (!StringUtil.isNullEmptyOrBlank(msg)) {
                            //get the message
                            Message theMessage = MessageHelper.getMessageByOid(msg);
                            if (theMessage != null) {
                                // Sets the same sender and receiver same-party flags as the search
                                // branch, computed from the newly built TrackerMessage.
                                TrackerMessage theTrackerMessage = new TrackerMessage(theMessage);
                                boolean same = false;
                                try {
                                    PartyId id = PartyManagerFactory.getPartyManager()
                                            .getPartyId(
                                                    theTrackerMessage
                                                            .get("transaction.sender.routingId"));
                                    same = id != null
                                            && id.toString()
                                                    .equals(
                                                            theTrackerMessage
                                                                    .get("transaction.sender.partyId"));
                                } catch (Exception e) {
                                    // routingId not set
                                }
                                theTrackerMessage.setSenderSamePartyId(same);
                                same = false;
                                try {
                                    PartyId id = PartyManagerFactory.getPartyManager()
                                            .getPartyId(
                                                    theTrackerMessage
                                                            .get("transaction.receiver.routingId"));
                                    same = id != null
                                            && id.toString()
                                                    .equals(
                                                            theTrackerMessage
                                                                    .get("transaction.receiver.partyId"));
                                } catch (Exception e) {
                                    // routingId not set
                                }
                                theTrackerMessage.setReceiverSamePartyId(same);
                                xstream.marshal(theTrackerMessage, new Dom4JWriter(results));
                            } else {
                                // message not found in local tracker - most likely it has been
                                // deleted between the request for it and the results
                                deletedMessagesOids.add(msg);
                            }
                        }
                    }

                    //add removed messagesOids list
                    StringBuilder deletedMessagesOidsString = new StringBuilder();
                    for (String msgId : deletedMessagesOids) {
                        deletedMessagesOidsString.append(msgId).append(";");
                    }
                    // RemovedMessagesOids sits inside Results after the TrackerMessage elements;
                    // when nothing was removed it is present but empty.
                    addElementWithText(results, "RemovedMessagesOids",
                            deletedMessagesOidsString.toString());
                }
            }
        } catch (DocumentException | SAXException e) {
            logger.error("Can not process received Query message.", e);
            return response;
        }
        return response;
    }

    /**
     * Returns null and adds nothing when the root is null or the name is blank. Blank text still
     * adds the element but leaves it empty, which is how empty OID lists are sent.
     */
    private static Element addElementWithText(Element root, String name, String text)
    {
        if (root == null || StringUtils.isBlank(name)) {
            return null;
        }
        Element el = root.addElement(name);
        if (StringUtils.isNotBlank(text)) {
            el.addText(text);
        }
        return el;
    }

    /**
     * @param categoryName of the category
     * @return ids of the parties that belong to the category
     */
    private static Collection<String> getCategoryMemberIds(String categoryName)
    {
        // ids holds category ids for the PartyQuery filter, not the party ids that are returned. A
        // blank name returns this empty list at once; an unknown category is ignored, and the
        // query then runs with an empty category list.
        List<String> ids = new ArrayList<String>();
        if (StringUtil.isNullEmptyOrBlank(categoryName)) {
            return ids;
        }
        try {
            Category theCategory = CategoryManagerFactory.getCategoryManager().getCategory(categoryName);
            ids.add(theCategory.getId().toString());
        } catch (CategoryManagerException e) {
            // no category found for this name
        }

        //get all parties that belong to this category
        PartyQuery query = new PartyQuery();
        query.setCategoryIds(ids);

        List<Party> parties = query.getQuery().execute();
        // Party ids are collected in a set, and a null result from the query gives an empty set.
        Set<String> partyIds = new HashSet<String>();
        if (parties != null) {
            for (Party party : parties) {
                partyIds.add(party.getId().toString());
            }
        }
        return partyIds;
    }

    /**
     * Returns the ids of the named party's authorized parties only when that party exists and is
     * local. A blank or unknown name, a non-local party, or a failed name lookup (which is logged)
     * returns an empty set.
     */
    private static Collection<String> getCommunityMembersIds(String communityName)
    {
        Set<String> ids = new HashSet<String>();
        if (StringUtil.isNullEmptyOrBlank(communityName))
        {
            return ids;
        }
        try
        {
            Party community = PartyManagerFactory.getPartyManager().getPartyByName(communityName);
            if (community == null || !community.isLocal())
            {
                // Either party is not found or it is not local
                return ids;
            }
            Collection<Party> authorizedParties = ((LocalParty)community).getAuthorizedParties();
            ids = new HashSet<String>(authorizedParties.size());
            for (Party authorizedParty : authorizedParties)
            {
                ids.add(authorizedParty.getId().toString());
            }
        } catch (PartyManagerException e)
        {
            logger.error("Error getting community.", e);
        }
        return ids;
    }
}
