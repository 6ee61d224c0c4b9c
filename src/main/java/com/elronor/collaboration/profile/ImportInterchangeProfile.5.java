package com.elronor.collaboration.profile;
import com.dalrolia.haboob.util.CollectionUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.peermessage.content.WebTraderInfo;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.MessageCheckAction;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpsExchangePoint;
import com.elronor.collaboration.transport.http.AS4PollingExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpSharedExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.webservices.collaboration.profiles.cppa.CpaException;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Base class that handles common import functions. This base class is used for
 * all profile versions. Subclasses must implement the abstract methods for
 * validation and import for each profile version.
 * 
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ImportInterchangeProfile {

    /**
     * Used to log text.
     */
    private static final Logger logger = Logger
            .getLogger(ImportInterchangeProfile.class);

    /**
     * The party to operate on.
     */
    protected Party party;

    /**
     * Info about the transaction.
     */
    protected ImportExportDetails details;

    /**
     * The import mode.
     */
    protected ImportMode importMode = ImportMode.IGNORE;

    /** 
     * A flag indicating whether the last modified time stamp should be checked.
     * If true and the imported profile's last modified time stamp is before that of the party
     * (i.e., an existing party) then display an error and do not import. Default value is false.
     */
    protected boolean checkLastModified;

    /** 
     * The lastModified time stamp of the Party Profile file; -1 when the
     * profile does not carry one.
     */
    protected long lastModified;

    /**
     * String type for the party (local or non-local) from the imported profile.
     */
    protected String importPartyType;

    /**
     * The root dom element of the party.
     */
    protected Element rootElement;

    /**
     * The organization profile portion of the party.
     */
    protected Element orgProfileElement;

    /**
     * The administrator information portion of the party.
     */
    protected Element adminInfoElement;

    /**
     * The web trader information portion of the party.
     */
    protected WebTraderInfo webTraderInfo;

    /**
     * The name of the party.
     */
    protected String partyName;

    /**
     * The party manager to use to save parties to back end.
     */
    protected PartyManager partyMgr;

    /** cache for polled <-> polling exchange points.  Key is polling exchange name,
     * value is [0] = polled exchange name and [1] = bank routing id for EBICS
     */
    private Map<String, String[]> polledExchangesCache = new HashMap<String, String[]>();

    /** Used to cache CPA routingIds by cpaId and local-partyInfo or remote-partyInfo. */
    private HashMap<String, ArrayList<HashMap<String, String>>> cpaRoutingIdMap;

    /**
     * Restores replaced oids on message validation actions.
     */
    protected void restoreMessageValidationActions() {

        boolean altered = false;
        ActionNode actionTree = null;
        try {
            // getActionTreeForUpdate takes the tree lock, so every path out of this method, the
            // early return included, must reach the finally block. That block either saves the
            // tree or releases it.
            actionTree = ActionManager.getInstance().getActionTreeForUpdate();
            DecisionNode msgNodesRoot = actionTree
                    .findFirstNode("MessageValidation");

            // bail if we didn't find the correct action node
            if (msgNodesRoot == null) {
                return;
            }

            List<MessageValidationActionCache.MessageValidationActionCacheItem> cacheItems = MessageValidationActionCache
                    .getInstance().getCacheItems();

            for (MessageValidationActionCache.MessageValidationActionCacheItem cachedItem : cacheItems) {
                // We need to find out what kind of object it is, Party or
                // WSExchangePoint
                try {
                    // A party with this name takes precedence over an exchange point with the same
                    // friendly name. The exchange point lookup runs only when no party matches.
                    AbstractPersistableObject object = PartyManagerFactory
                            .getPartyManager().getPartyByName(
                                    cachedItem.getOidObjectName());
                    if (object == null) {
                        object = ExchangePointManager.getInstance()
                                .getExchangePointByFriendlyName(
                                        cachedItem.getOidObjectName());
                        if (object == null) {
                            details.warn("Unable to update oid ["
                                    + cachedItem.getOidToReplace()
                                    + "], could not find object named ["
                                    + cachedItem.getOidObjectName() + "].");
                            // go to next cached item; we can't find the object
                            continue;
                        }
                    }

                    // Loop through the children and update each appropriate one
                    List<DecisionNode> children = msgNodesRoot.getChildNodes();
                    // Every child whose name matches is restored, not only the first.
                    for (DecisionNode sibling : children) {
                        if (sibling.getName().equals(
                                cachedItem.getActionNodeName())) {
                            boolean restoreSuccessful = restoreMessageValidationAction(
                                    cachedItem, object, sibling);
                            // if there's even one updated in this tree, we need
                            // to flip this to update the actiontree at the end
                            // ONCE.
                            if (!altered) {
                                // Sticky: once one restore succeeds, later misses cannot reset the
                                // flag to false.
                                altered = restoreSuccessful;
                            }
                        }
                    }
                }

                catch (PartyManagerException e) {
                    // When the party lookup throws, the exchange point lookup is skipped for this
                    // item. The warning is logged and the loop moves to the next cached item.
                    details.warn("Unable to update oid ["
                            + cachedItem.getOidToReplace()
                            + "], could not find object named ["
                            + cachedItem.getOidObjectName() + "].");
                }

            }

        }

        finally {
            // Runs on normal exit, on the early return when no MessageValidation node exists, and
            // on any runtime exception. The tree is written back once, and only if at least one
            // action changed. Otherwise the lock is just released.
            if (altered) {
                // update the database with what we've changed
                ActionManager.getInstance().updateActionTree(actionTree);
            } else {
                // This call is necessary in order to release the
                // DecisionNodeLock in ActionManager.
                ActionManager.getInstance().releaseActionTree(actionTree);
            }
            // clear the cache to prevent any problem of items being present the
            // second time an import is done.
            MessageValidationActionCache.getInstance().clearCache();
        }

    }

    /**
     * Restores message validation on an action node.
     * 
     * @param cachedItem The cached item.
     * @param object The object.
     * @param actionNode The action node.
     * @return boolean indicating success
     */
    private boolean restoreMessageValidationAction(
            MessageValidationActionCache.MessageValidationActionCacheItem cachedItem,
            AbstractPersistableObject object, DecisionNode actionNode) {

        // The object id
        String objectId = object.getObjectIdAsString();
        // bail if it's not an ActionNode
        if (actionNode instanceof ActionNode) {
            // Decision nodes that are not action nodes carry no actions and are reported as not
            // restored.
            List<Action> actions = ((ActionNode) actionNode).getActions();
            Iterator<Action> itr = actions.iterator();
            while (itr.hasNext()) {
                // Only the first action whose class equals the cached class exactly is changed in
                // each node. Subclasses do not match. That action is cast to MessageCheckAction,
                // so the cached class must be one of its types.
                Action action = (Action) itr.next();
                // Find the class in the list of actions
                if (action.getClass().equals(cachedItem.getActionClass())) {
                    // We found the action class

                    /*
                     * Now, add the oid of the object (stored in the cacheItem)
                     * to the appropriate list (partyexception or exchpoint
                     * exception list).
                     */
                    if (object instanceof Party) {
                        ((MessageCheckAction) action)
                                .addExceptionParty(objectId);
                    } else {
                        ((MessageCheckAction) action)
                                .addExceptionWSExchangePoint(objectId);
                    }
                    // we have to return here, as we've altered the tree
                    return true;
                }
            }

        }
        // Finding an item did not complete successfully; we didn't set anything
        return false;

    }

    /**
     * Saves the following polled <-> polling relationship pairs from a party. 
     * These exchanges are saved to an internal cache structure.
     *  
     * AS4Https <-> AS4Polling
     * AS4Http <-> AS4Polling
     * Pesit <-> Pesit
     * OFTP <-> OFTP
     * HTTPS <-> EBICS Polling
     * @param party the party whose exchanges are saved
     */
    private void storePolledExchanges(Party party) {
        // saved exchanges, key is poll exchange name, value is [string array]
        if (party instanceof RemoteParty) {
            // try to save all polled <-> polling pairs
            for (BusinessProtocol proto : party.getBusinessProtocols()) {
                // Branches are tested in this order and only the first matching one runs.
                // Reordering changes which lookup an exchange point that passes several checks
                // goes through.
                ExchangePoint partnerExchange = proto.getExchangePoint();
                if (partnerExchange instanceof AS4HttpsExchangePoint) {
                    List<AS4PollingExchangePoint> pollingExchanges = ExchangePointManager
                            .getInstance().getAs4PollingExchangePoints(
                                    (AS4HttpsExchangePoint) partnerExchange);
                    for (AS4PollingExchangePoint pollingExchange : pollingExchanges) {
                        // Keyed by polling exchange name, so a polling exchange seen twice keeps
                        // only the last polled exchange. Non-EBICS entries hold a one-element
                        // array.
                        polledExchangesCache.put(
                                pollingExchange.getFriendlyName(),
                                new String[] { partnerExchange.getFriendlyName() } );
                        if (logger.isDebugEnabled()) {
                            logger.debug("added polled ["
                                    + partnerExchange.getFriendlyName()
                                    + "] and polling ["
                                    + pollingExchange.getFriendlyName()
                                    + "] exchanges to cache, size ["
                                    + polledExchangesCache.size() + "]");
                        }
                    }
                } else if (partnerExchange instanceof AS4HttpExchangePoint) {
                    List<AS4PollingExchangePoint> pollingExchanges = ExchangePointManager
                            .getInstance().getAs4PollingExchangePoints(
                                    (AS4HttpExchangePoint) partnerExchange);
                    for (AS4PollingExchangePoint pollingExchange : pollingExchanges) {
                        polledExchangesCache.put(
                                pollingExchange.getFriendlyName(),
                                new String[] { partnerExchange.getFriendlyName() } );
                        if (logger.isDebugEnabled()) {
                            logger.debug("added polled ["
                                    + partnerExchange.getFriendlyName()
                                    + "] and polling ["
                                    + pollingExchange.getFriendlyName()
                                    + "] exchanges to cache, size ["
                                    + polledExchangesCache.size() + "]");
                        }
                    }

                } else if (partnerExchange instanceof OftpExchangePoint) {
                    OftpPollingExchangePoint pollingExchange = ExchangePointManager
                            .getInstance().getOftpPollingExchangePoint(
                                    (OftpExchangePoint) partnerExchange);
                    if (pollingExchange != null) {
                        // cool, got a polling exchange. Save it to our cache
                        // array
                        polledExchangesCache.put(
                                pollingExchange.getFriendlyName(),
                                new String[] { partnerExchange.getFriendlyName() } );
                        if (logger.isDebugEnabled()) {
                            logger.debug("added polled ["
                                    + partnerExchange.getFriendlyName()
                                    + "] and polling ["
                                    + pollingExchange.getFriendlyName()
                                    + "] exchanges to cache, size ["
                                    + polledExchangesCache.size() + "]");
                        }
                    }
                    // See if it's an OFTPShared. It can be both polling and
                    // shared pollable
                    OftpSharedExchangePoint sharedExchange = ExchangePointManager
                            .getInstance().getOftpSharedExchangePoint(
                                    (OftpExchangePoint) partnerExchange);
                    // One OFTP exchange can produce both a polling entry and a shared entry, each
                    // under its own key.
                    if (sharedExchange != null) {
                        polledExchangesCache.put(
                                sharedExchange.getFriendlyName(),
                                new String[] { partnerExchange.getFriendlyName() } );
                        if (logger.isDebugEnabled()) {
                            logger.debug("added shared ["
                                    + partnerExchange.getFriendlyName()
                                    + "] and sharing ["
                                    + sharedExchange.getFriendlyName()
                                    + "] exchanges to cache, size ["
                                    + polledExchangesCache.size() + "]");
                        }
                    }

                } else if (partnerExchange instanceof PesitExchangePoint) {
                    List<PesitPollingExchangePoint> pollingExchanges = ExchangePointManager
                            .getInstance().getPesitPollingExchangePoints(
                                    (PesitExchangePoint) partnerExchange);
                    for (PesitPollingExchangePoint pollingExchange : pollingExchanges) {
                        polledExchangesCache.put(
                                pollingExchange.getFriendlyName(),
                                new String[] { partnerExchange.getFriendlyName() } );
                        if (logger.isDebugEnabled()) {
                            logger.debug("added polled ["
                                    + partnerExchange.getFriendlyName()
                                    + "] and polling ["
                                    + pollingExchange.getFriendlyName()
                                    + "] exchanges to cache, size ["
                                    + polledExchangesCache.size() + "]");
                        }
                    }
                } else if (partnerExchange instanceof HttpsExchangePoint) {
                    List<EbicsPollingExchangePoint> ebicsPollingExchanges = ExchangePointManager
                            .getInstance().getEbicsPollingExchangePoints(
                                    (HttpsExchangePoint) partnerExchange);
                    for (EbicsPollingExchangePoint pollingExchange : ebicsPollingExchanges) {
                        // EBICS entries hold two elements, the polled name and the bank routing
                        // id. restorePolledExchanges relies on that length to tell them apart.
                        polledExchangesCache.put(
                                pollingExchange.getFriendlyName(),
                                new String[] { partnerExchange.getFriendlyName(),
                                        pollingExchange.getEbicsBankRoutingId()
                                                .getId() } );
                        if (logger.isDebugEnabled()) {
                            logger.debug("added polled ["
                                    + partnerExchange.getFriendlyName()
                                    + "] and polling ["
                                    + pollingExchange.getFriendlyName()
                                    + "] exchanges to cache, size ["
                                    + polledExchangesCache.size() + "]");
                        }
                    }
                }
            }
        }
    }

    /** 
     * Restores polled exchange points that were previously saved using storePolledExchanges()
     * on the party, looking the exchanges up by name and attaching them again.
     */
    protected void restorePolledExchanges() {
        for (Map.Entry<String, String[]> cacheEntry : polledExchangesCache
                .entrySet()) {
            String bankRoutingId = null;
            // A length of one means no routing id, and null is passed on.
            if (cacheEntry.getValue().length > 1) {
                // Only EBICS entries carry the bank routing id as a second
                // value; the others have just the polled exchange name.
                bankRoutingId = cacheEntry.getValue()[1];
            }
            // Value index 0 is always the polled exchange name, whatever the protocol.
            restorePolledExchange(cacheEntry.getKey(), cacheEntry.getValue()[0], bankRoutingId);
        }

        // make sure we clear our cache
        polledExchangesCache = new HashMap<String, String[]>();
    }

    /**
     * Both exchanges are looked up again by friendly name, so the pair is re-attached to whatever
     * objects carry those names now. A missing or mismatched exchange only produces a warning; it
     * never aborts the import.
     */
    private void restorePolledExchange(String pollingExchangeName,
            String polledExchangeName, String pollingBankRoutingId) {
        // double check that objects still exist
        String error = "Unable to re-attach polling exchange ["
                + pollingExchangeName + "] to partner exchange ["
                + polledExchangeName + "]: ";

        ExchangePoint polledExchange = ExchangePointManager.getInstance()
                .getExchangePointByFriendlyName(polledExchangeName);
        ExchangePoint pollingExchange = ExchangePointManager.getInstance()
                .getExchangePointByFriendlyName(pollingExchangeName);

        // The polled side is checked first, so when both are missing only the partner warning is
        // reported.
        if (polledExchange == null) {
            details.warn(error + "cannot find partner polled exchange");
            return;
        }

        if (pollingExchange == null) {
            details.warn(error + "cannot find community polling exchange");
            return;
        }

        // now check that they are the correct types (EX: one of the exchanges
        // was PESIT and not PESIT+ ...)
        if (polledExchange instanceof PesitExchangePoint
                && pollingExchange instanceof PesitPollingExchangePoint) {
            ((PesitExchangePoint) polledExchange)
                    .setPollingExchangePoint((PesitPollingExchangePoint) pollingExchange);
            ((PesitPollingExchangePoint) pollingExchange)
                    .setRemotePesitExchangePoint((PesitExchangePoint) polledExchange);
            if (logger.isDebugEnabled()) {
                logger.debug("restored polled ["
                        + polledExchange.getFriendlyName() + "] and polling ["
                        + pollingExchange.getFriendlyName()
                        + "] exchanges from cache");
            }
        } else if (polledExchange instanceof OftpExchangePoint
                && pollingExchange instanceof OftpPollingExchangePoint) {
            ((OftpPollingExchangePoint) pollingExchange)
                    .setRemoteOftpExchangePointToPoll((OftpExchangePoint) polledExchange);
            if (logger.isDebugEnabled()) {
                logger.debug("restored polled ["
                        + polledExchange.getFriendlyName() + "] and polling ["
                        + pollingExchange.getFriendlyName()
                        + "] exchanges from cache");
            }
        } else if (polledExchange instanceof OftpExchangePoint
                && pollingExchange instanceof OftpSharedExchangePoint) {
            ((OftpSharedExchangePoint) pollingExchange)
                    .setSharedOftpExchangePointToPoll((OftpExchangePoint) polledExchange);
            if (logger.isDebugEnabled()) {
                logger.debug("restored shared ["
                        + polledExchange.getFriendlyName() + "] and sharing ["
                        + pollingExchange.getFriendlyName()
                        + "] exchanges from cache");
            }
        } else if (polledExchange instanceof AS4HttpsExchangePoint
                && pollingExchange instanceof AS4PollingExchangePoint) {
            ((AS4PollingExchangePoint) pollingExchange)
                    .setRemoteAS4ExchangePoint((AS4HttpsExchangePoint) polledExchange);
            if (logger.isDebugEnabled()) {
                logger.debug("restored polled ["
                        + polledExchange.getFriendlyName() + "] and polling ["
                        + pollingExchange.getFriendlyName()
                        + "] exchanges from cache");
            }
        } else if (polledExchange instanceof AS4HttpExchangePoint
                && pollingExchange instanceof AS4PollingExchangePoint) {
            ((AS4PollingExchangePoint) pollingExchange)
                    .setRemoteAS4ExchangePoint((AS4HttpExchangePoint) polledExchange);
            if (logger.isDebugEnabled()) {
                logger.debug("restored polled ["
                        + polledExchange.getFriendlyName() + "] and polling ["
                        + pollingExchange.getFriendlyName()
                        + "] exchanges from cache");
            }
        } else if (polledExchange instanceof HttpsExchangePoint
                && pollingExchange instanceof EbicsPollingExchangePoint) {
            ((EbicsPollingExchangePoint) pollingExchange)
                    .setRemoteEbicsExchangePoint((HttpsExchangePoint) polledExchange);
            ((EbicsPollingExchangePoint) pollingExchange).setEbicsBankRoutingId(pollingBankRoutingId);
            if (logger.isDebugEnabled()) {
                logger.debug("restored polled ["
                        + polledExchange.getFriendlyName() + "] and polling ["
                        + pollingExchange.getFriendlyName()
                        + "] exchanges from cache");
            }
        } else {
            // Reached when the names resolve but the types do not form one of the pairs above.
            // Nothing is attached.
            details.warn(error
                    + "one of the exchanges is not of the correct type, "
                    + "polled [" + polledExchange.getClass() + "], polling ["
                    + pollingExchange.getClass() + "]");
        }

    }

    /**
     * Check to ensure the party to import is the same type of an
     * existing party in the DB with the same name.
     * 
     * @param partyToCheck the existing party to check against.
     * @throws PartyManagerException if the existing party is of another type.
     */
    private void assertSameType(Party partyToCheck) throws PartyManagerException {
        String partyType = getPartyType(partyToCheck);
        
        // importPartyType must be "community" or "partner" to match. Any other value, null
        // included, makes every existing party a mismatch.
        if(partyType.equals(importPartyType)) {
            return;
        }
        
        // The return code is set on details before throwing, so the caller can read it alongside
        // the exception message.
        details.setReturnCode(3);
        throw new PartyManagerException("A "+partyType + " named \"" + partyToCheck.getPartyName() + "\" exists in the system. "
                + "You cannot import a " + importPartyType + " with the same name as a " + partyType);            
    }
    
    /**
     * Checking the lastModified time stamps of the imported and existing parties.
     * If the existing party is more recent the import fails and the error is
     * displayed to the user.
     * 
     * @param existingParty the existing party compared with the import.
     * @throws PartyManagerException thrown if existingParty is a more recent version
     */
    private void assertIsNewer(Party existingParty) throws PartyManagerException {
        /*
         * If the existing party was modified later than the imported profile,
         * then the profile should not be imported.
         */ 
        if (checkLastModified && (lastModified != -1) && (lastModified < existingParty.getLastModified())) {
            // Fails only when checking is on, the profile carries a time stamp (not -1), and that
            // stamp is strictly older. Example: profile 1000 against existing 2000 fails. Profile
            // 2000 against existing 2000 imports.
            throw new PartyManagerException("Import failed: a more recent "
                    + importPartyType + " named \"" + existingParty.getPartyName()
                    + "\" exists (lastModified time=" + new Date(existingParty.getLastModified()) + ", import party lastModified time="
                    + new Date(lastModified));            
        }
    }  
    
    /**
     * Save any CPA routing ids for the party being changed.
     * 
     * @param party the party to check for CPAs
     */
    private void saveCPARoutingIds(Party party) {
        try {
            // On failure the map keeps its previous value, null if nothing was saved before. The
            // import continues.
            this.cpaRoutingIdMap = CPPAUtil.getCpaRoutingIds(party);
        } catch (CpaException e) {
            // Since we should not fail here, just log the error.
            // Not getting the CPAs could be a problem at the end of the
            // import but we don't want to throw the error here.
            logger.warn("Saving and clearing CPA routing ids for party: " + party.getPartyName() 
                    + " failed; " + e, e);
        }
    }

    /** 
     * Restore all CPA routing ids for the party import. 
     */
    private void restoreCpaRoutingIds() {
        // Null means no routing ids were captured, so there is nothing to put back.
        if (cpaRoutingIdMap == null) {
            return;
        }
        // The ids are written to the party field, not to the party passed to saveCPARoutingIds.
        try {
            // Update the cpa routing ids back from the map
            CPPAUtil.setPartyCpasRoutingIds(party, cpaRoutingIdMap);
        } catch (CpaException e) {
            // Everything up to this point has passed, so we need to fix up the 
            // CPA id problems now. If this exception is cast, then the party
            // was imported and the entire process succeeded so we should not
            // fail the whole import.  Some admin work will be needed to get
            // the CPAs bound to the correct partner routing ids.
            logger.warn("Updating CPA routing ids for replaced party: " + partyName + " failed; " + e, e);
        }
    } 
    
    /** 
     * Returns the type of party to use in messages dependent on isLocal().
     * @param party the party to check.
     * @return String "community" if isLocal() is true, otherwise return "partner".
     */
    private String getPartyType(Party party) { 
        // These two strings must match the values used for importPartyType, or assertSameType
        // rejects every party.
        return (party.isLocal() ? "community": "partner");
    }
    
    private void fixLastModified() {
        // -1 is the marker for a profile without a lastModified value. Any other value, including
        // 0, is kept unchanged.
        if (lastModified != -1) { 
            // the profile already carries a lastModified value
            return;
        }
        lastModified = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("Profile did not contain lastModified element; setting it to: "
                    + lastModified);
        }
        // The generated stamp is written onto the root element, so the stored profile carries the
        // same value used for comparisons here.
        rootElement.addAttribute("lastModified", Long.toString(lastModified));

    }

    /**
     * Imports the administrator's contacts and returns them to the caller. If
     * there is no admin info, contacts element or contact element available in
     * the imported profile, a default Contact object with contact name "empty"
     * is added to the returned list (for a missing contacts element only when
     * importMode is not Update).
     * 
     * @return a List<Contact> of imported contacts
     */
    protected List<Contact> importAdminContacts() {

        // This contact will be added if there are no contacts element or
        // empty element available in profile.
        Contact contact = new Contact();
        // Placeholder contact, named "empty", used whenever the profile supplies no usable
        // contacts.
        contact.setName("empty");
        List<Contact> contacts = new ArrayList<Contact>();
        
        // UPDATE and IGNORE start from the existing party's contacts. Every other mode starts from
        // an empty list.
        boolean isUpdateOrIgnore = (ImportMode.UPDATE.equals(importMode) || ImportMode.IGNORE.equals(importMode) ? true : false);
        if(isUpdateOrIgnore) {
            try {
                Party tmpParty = partyMgr.getPartyByName(partyName);
                // No party with this name exists yet, so this behaves like a new import.
                if(tmpParty == null) {
                    contacts = new ArrayList<Contact>();
                }
                else {
                    contacts = tmpParty.getContacts();
                }
            }
            catch (PartyManagerException e) {
                // The lookup failure is only warned about. The list stays the fresh empty one from
                // above and the import continues.
                details.warn("Unable to find party: " + partyName, e);
            }
        }
        else {
            contacts = new ArrayList<Contact>();
        }

        // This early return, and those at 676 and 685, skip the pruning of empty contacts at the
        // end. In update or ignore mode the "empty" placeholder is then appended to the party's
        // existing contacts.
        if (adminInfoElement == null) {
            // There is no admin info available, so use an empty contact.
            contacts.add(contact);
            return contacts;
        }

        /*
         * import 1..n contacts from admin info section and add it to
         * org profile's contacts
         */
        String partynotes = getNotes(adminInfoElement);
        Element contactsElement = adminInfoElement
                .element(ProfileConstant.CONTACTS.getValue());
        if (contactsElement == null) {
            // In UPDATE mode a missing Contacts element leaves the list unchanged, with no
            // placeholder and no warning. IGNORE mode still adds the placeholder.
            if(!ImportMode.UPDATE.equals(importMode)) {
                Element webTraderElement = null;
                // The organization-level WebTraderInfo element is consulted only when no web
                // trader info was already set.
                if (webTraderInfo == null && orgProfileElement != null) {
                    // no web trader info found above; try at organization-level
                    webTraderElement = orgProfileElement
                            .element(ProfileConstant.WEBTRADER_INFO.getValue());
                }
                
                // The warning is suppressed when web trader info is present in either form, but
                // the placeholder is still added.
                if (webTraderInfo == null && webTraderElement == null) {
                    // not even mention of WebTrader Info; log warning for
                    // missing admin info
                    // we don't want to throw here, as there are programmatic
                    // use cases of profiles with no admin info
                    details.warn("No Contacts element found in profile");
                }            
                
                // There is no contacts element available, so use an empty contact.
                contacts.add(contact);
            }
            return contacts;
        }

        List contactElements = contactsElement
                .elements(ProfileConstant.CONTACT.getValue());
        // Unlike a missing Contacts element, an empty one adds the placeholder in every mode,
        // UPDATE included.
        if (CollectionUtil.isNullOrEmpty(contactElements)) {
            // There is no contact element available, so use an empty contact.
            details.warn("No Contact element found in profile");
            contacts.add(contact);
            return contacts;
        }

        Iterator it;

        for (Object contactObject : contactElements) {

            // A new Contact is created per element, so the placeholder object is never reused or
            // changed by the loop.
            contact = new Contact();
            Element contactElement = (Element) contactObject;
            // Contact elements with no child nodes at all are skipped without a warning and add
            // nothing.
            if (contactElement.content() != null
                    && contactElement.content().isEmpty()) {
                continue;
            }

            // Get the personname name
            Element personElement = contactElement
                    .element(ProfileConstant.PERSON_NAME.getValue());
            // A contact without PersonName is still imported, under the name "empty".
            if (personElement == null) {
                details.warn("No PersonName element found in Contact element");
                contact.setName("empty");
            } else {
                contact.setName(personElement.getText().trim());
                details.info("Contact: " + contact.getName());
            }
            contact.setNotes(partynotes);

            // Get the email addresses
            for (it = contactElement.elementIterator(ProfileConstant.EMAIL
                    .getValue()); it.hasNext();) {
                Element element = (Element) it.next();
                String type = element.attributeValue("type");
                // Trimmed value, used here only for the debug message.
                String value = element.getText().trim();
                if (logger.isDebugEnabled()) {
                    logger.debug("Reading email element, type="
                            + type + ", value=" + value);
                }
                // Email precedence follows document order. A blank-typed or "notify" email always
                // overwrites, and an "alert" email is used only while no email is set. Example:
                // alert then notify gives the notify address, and notify then alert keeps the
                // notify address. Two blank-typed emails keep the last one.
                if (StringUtils.isBlank(type)) {
                    // If there isn't a type, then assume this is it.
                    contact.setEmail(element.getText().trim());
                } else if ("notify".equals(type)) {
                    // Definitely use any email that has type="notify"
                    contact.setEmail(element.getText().trim());
                } else if ("alert".equals(type)) {
                    // Use the alert email, but only if there's no email yet.
                    if (StringUtils.isBlank(contact.getEmail())) {
                        contact.setEmail(element.getText().trim());
                    }
                } else {
                    // Any other type is skipped with a warning and never fails the import.
                    details.warn("Ignoring Email item with unexpected type "
                            + "\"" + type + "\": " + element.getText());
                }
            }

            // Get the phone ...
            Element phoneElement = contactElement
                    .element(ProfileConstant.PHONE.getValue());
            // A missing Phone or Title element leaves that field null rather than an empty string.
            contact.setPhone(phoneElement == null ? null : phoneElement
                    .getText().trim());

            // ....and the title
            Element titleElement = contactElement
                    .element(ProfileConstant.TITLE.getValue());
            contact.setTitle(titleElement == null ? null : titleElement
                    .getText().trim());
            
            // save off notes and push them into the contact when we create it
            contact.setNotes(getNotes(contactElement));

            // In UPDATE and IGNORE modes a contact equal (by Contact.equals) to one already in the
            // list is not added again. Other modes add duplicates.
            if(isUpdateOrIgnore) {
                if(!contacts.contains(contact)) {
                    contacts.add(contact);
                    details.info("Updated contacts for party: " + partyName + ". Added " 
                            + "new contact: name="
                            + contact.getName() + ", email=" + contact.getEmail() 
                            + ", phone=" + contact.getPhone());
                }
            }
            else {
                contacts.add(contact);
                details.info("Added new contact: name=" + contact.getName() + ", email=" + contact.getEmail() 
                        + ", phone=" + contact.getPhone());
            }
        }
           // Empty contacts are dropped only when at least one populated contact exists. A list
           // that holds only empty contacts is returned as is, so the party keeps at least one
           // entry.
           if(isUpdateOrIgnore && containsPopulatedContact(contacts)) {
               // Removal goes through the iterator so the list can be changed while it is walked,
               // without a ConcurrentModificationException.
               Iterator<Contact> contactIterator = contacts.iterator();
               while(contactIterator.hasNext()) {
                   if(isContactEmpty(contactIterator.next())) {
                       contactIterator.remove();
                       if (logger.isDebugEnabled()) {
                           logger.debug("Removing empty contact from party: " 
                                   + (party == null? null:party.getPartyName()));
                       }
                   }               
               }         
           }

        return contacts;
    }
}
