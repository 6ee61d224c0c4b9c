/*
 * Static helpers that look up and check ebXML collaboration agreements (CPAs) for party
 * administration and message processing. One group finds CPA ids shared by two parties, and reads
 * or replaces each CPA's routing ids for a party as lists of string maps, using the party manager
 * and the current persistence entity manager. Another group checks a CPA's validity window and a
 * message's routing ids against the CPA. The largest group resolves a delivery channel: it picks
 * the local or remote party info, branches on whether the message is a synchronous response (it
 * refers to another stored message) and whether it is a message service signal, then walks
 * CollaborationRole, ServiceBinding, CanSend/CanReceive and ThisPartyActionBinding to the
 * preferred channel. A missing link in that walk is reported as CpaMessageValidatorException.
 */
package com.elronor.webservices.collaboration.profiles.cppa.util;

import com.elronor.collaboration.Contact;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.webservices.collaboration.profiles.cppa.CanReceive;
import com.elronor.webservices.collaboration.profiles.cppa.CanSend;
import com.elronor.webservices.collaboration.profiles.cppa.CollaborationRole;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.profiles.cppa.CpaException;
import com.elronor.webservices.collaboration.profiles.cppa.DeliveryChannel;
import com.elronor.webservices.collaboration.profiles.cppa.OverrideMshActionBinding;
import com.elronor.webservices.collaboration.profiles.cppa.Packaging;
import com.elronor.webservices.collaboration.profiles.cppa.PartyInfo;
import com.elronor.webservices.collaboration.profiles.cppa.ServiceBinding;
import com.elronor.webservices.collaboration.profiles.cppa.ThisPartyActionBinding;
import com.elronor.webservices.protocols.ebxml.Ebxml2Message;
import com.elronor.webservices.protocols.ebxml.Service;
import com.elronor.webservices.protocols.ebxml.validators.CpaMessageValidatorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Holds no state apart from the logger; every public method is static and works only from its
 * arguments and the shared party manager or persistence context.
 */
public class CPPAUtil {
	
	private static final Logger logger = Logger.getLogger(CPPAUtil.class);

    /**
     * Rejects a CPA whose validity window does not contain the current time. Date.before and after
     * are strict, so a current time equal to the start or end date passes. A null start or end
     * date makes Date.before or after throw NullPointerException before any CpaException is built.
     */
    public static void validateCpa(Cpa cpa) throws CpaException {
        Date start = cpa.getStart();
        Date end = cpa.getEnd();
        Date now = new Date();
        if (now.before(start)) {
            throw new CpaException("CPA " + cpa.getCpaId() + " has a validity Start date of "
                    + start.toString() + " and the current Date is " + now.toString());
        } else if (now.after(end)) {
            throw new CpaException("CPA " + cpa.getCpaId() + " has a validity End date of "
                    + end.toString() + " and the current Date is " + now.toString());
        }
    }

    /**
     * Each non-null routing id on the message (sender, then receiver) must equal, by id string
     * only, some routing id of either party in the CPA; the type is not compared. Example: sender
     * id A, receiver id B, CPA local ids {A}, remote ids {C}: A counts and B does not, so found is
     * 1, not 2, and it throws. A message with neither routing id passes unchecked.
     */
    public static void validateCpaForMessage(Cpa cpa, Message message) throws CpaException {
        List<RoutingId> cpaPartyIDs = new ArrayList<RoutingId>(cpa.getLocalPartyInfo().getRoutingIds());
        List<RoutingId> cpaRemotePartyIDs = new ArrayList<RoutingId>(cpa.getRemotePartyInfo().getRoutingIds());
        // Local and remote ids go into one list, so a message id may match either side of the CPA
        // whatever its direction in the message.
        cpaPartyIDs.addAll(cpaRemotePartyIDs);
        List<RoutingId> messagePartyIDs = new ArrayList<RoutingId>();
        if (message.getSenderRoutingId() != null) {
            messagePartyIDs.add(message.getSenderRoutingId());
        }
        if (message.getReceiverRoutingId() != null) {
            messagePartyIDs.add(message.getReceiverRoutingId());
        }
        int found = 0;
        messageloop : for (RoutingId messageRoutingID : messagePartyIDs) {
            for (RoutingId cpaRoutingID : cpaPartyIDs) {
            	// A message routing id whose id string is null never matches, so it keeps found
            	// below the list size and the check fails.
            	if (messageRoutingID.getId() == null) {
            		continue;
            	} else if (messageRoutingID.getId().equals(cpaRoutingID.getId())) {
                    found++;
                    // Jumping to the next message id on the first match means each message id adds
                    // at most one to found, even when several CPA ids share its id string.
                    continue messageloop;
                }
            }
        }
        // The size guard is what lets a message that carries no routing ids through.
        if (messagePartyIDs.size() > 0 && found != messagePartyIDs.size()) {
            throw new CpaException(String.format("The routing ids from the message (%s) are not among the routing ids of the CPA with id=%s (%s)", Arrays.toString(messagePartyIDs.toArray(new RoutingId[messagePartyIDs.size()])), cpa.getCpaId(), Arrays.toString(cpaPartyIDs.toArray(new RoutingId[cpaPartyIDs.size()]))));
        }
    }

    /**
     * Resolves both parties by PartyId through the party manager and fails with
     * PartyManagerException naming the unknown id; the CPA lookup itself is by party name in
     * getCPAIdsforParties.
     */
    public static String[] getCPAIdsForParties(PartyId localPartyId, PartyId remotePartyId) throws PartyManagerException {
        PartyManager manager = PartyManagerFactory.getPartyManager();
        Party localParty = manager.getPartyById(localPartyId);
        if (localParty == null) {
            throw new PartyManagerException("No Party exists for PartyId " + localPartyId.toString());
        }
        Party remoteParty = manager.getPartyById(remotePartyId);
        if (remoteParty == null) {
            throw new PartyManagerException("No Party exists for PartyId " + remotePartyId.toString());
        }
        // At this point we have valid local and remote Parties. Just Query CPA class directly
        return getCPAIdsforParties(localParty, remoteParty);
    }

    /**
     * Returns a map with key = cpaIdentifier and the value is a List of HashMaps.
     * Each hashMap in the List contains the properties of the Routing ID.
     */
    public static HashMap<String,ArrayList<HashMap<String,String>>> getCpaRoutingIds(Party party) throws CpaException {
		// A null party gives null rather than an empty map, so callers must test for null before
		// reading the result.
		if( null == party ) {
			logger.warn("Party element is empty. Not continuing.");
			return null;
		}
		Collection<Cpa> cpas;
		HashMap<String,ArrayList<HashMap<String,String>>> returnValue = new HashMap<String,ArrayList<HashMap<String,String>>>();
		try {
			// Failures loading the party's CPAs are logged with the party name and rethrown
			// unchanged.
			cpas = Cpa.getCpas(party.getPartyName(), party.isLocal());
		}
		catch( CpaException cde ) {
			logger.error("Error retrieving CPA's for party: " + party.getPartyName() + ", " + cde, cde);
			throw cde;
		}
		for( Cpa cpa : cpas ) {
			// Only the PartyInfo whose name matches this party is read. The result is keyed by CPA
			// id, so a later CPA with the same id replaces the earlier entry.
			Collection routingIds = cpa.getPartyInfo(party.getPartyName()).getRoutingIds();
			ArrayList<HashMap<String,String>> stringifiedRoutingIds = stringifyRoutingIds(routingIds);
			returnValue.put(cpa.getCpaId(), stringifiedRoutingIds);
		}
		return returnValue;
    }
    
    /**
     * A null collection yields null, not an empty list, so such a CPA maps to null in the result.
     * Every element must be a RoutingId or the cast throws ClassCastException.
     */
    private static ArrayList<HashMap<String,String>> stringifyRoutingIds(Collection collection) {
    	if( null == collection ) return null;
    	ArrayList<HashMap<String,String>> routingIds = new ArrayList<HashMap<String,String>>();
    	for ( Object object : collection ) {
    		routingIds.add( ((RoutingId) object).getRoutingIdAsStringHashMap() );
    	}
    	return routingIds;
    }
    
    /**
     * Replaces, in each CPA of the party, this party's routing ids with the entries listed in info
     * under that CPA id; each entry is read by its "id" and "type" keys. CPAs that have no key in
     * info, or no PartyInfo for this party, are left as they are. Each CPA is updated in its own
     * transaction, so if a later CPA fails the earlier ones stay committed.
     */
    public static void setPartyCpasRoutingIds( Party party, HashMap<String,ArrayList<HashMap<String,String>>> info ) throws CpaException {
    	if( null == party || null == info ) {
    		logger.warn("Party or info is empty.");
    		return;
    	}
    	Collection<Cpa> cpas;
		try {
			cpas = Cpa.getCpas(party.getPartyName(), party.isLocal());
		}
		catch( CpaException cde ) {
			logger.error("Error retrieving CPA's for party: " + party.getPartyName() + ", " + cde, cde);
			throw cde;
		}
		for ( Cpa cpa : cpas ) {
			ArrayList<HashMap<String, String>> routingIdsList = info.get(cpa.getCpaId());
			if( null == routingIdsList ) continue;
			PartyInfo partyInfo = cpa.getPartyInfo(party.getPartyName());
			if( null == partyInfo ) {
				logger.warn("No party info found for party " + party.getPartyName() + " in cpa: " + cpa.getCpaId() );
				continue;
			}
    		// The begin/commit pair covers both the clearing and the re-adding, so either both are
    		// committed for this CPA or, on a runtime failure, neither is.
    		EntityManager dsm = com.elronor.persistence.util.PersistenceUtil.currentEntityManager();
			dsm.getTransaction().begin();
			try {
			// Existing ids are cleared first, so the result holds only the listed entries that
			// were found; if none are found, the party ends with no routing ids in this CPA.
			partyInfo.removeAllRoutingIds();
			for ( Map<String, String> hashMap : routingIdsList ) {
				String id = hashMap.get("id");
				String type = hashMap.get("type");
				// A null lookup result is logged and skipped; no RoutingId is created here for an
				// unknown id/type pair.
				RoutingId routingId = RoutingId.getRoutingId(id, type);
				if( null == routingId ) {
					logger.warn("Routing Id not found with id: " + id + " and type: " + type);
					continue;
				}
				partyInfo.addRoutingId( routingId );
			}
			dsm.getTransaction().commit();
			} catch( RuntimeException e ) {
				if( dsm.getTransaction().isActive() ) {
					dsm.getTransaction().rollback();
				}
				throw e;
			}
		}
    }
    
    /**
     * A null local party or a null, empty or blank remote name is an IllegalArgumentException. An
     * unknown remote name returns an empty array instead of throwing, unlike the PartyId variant.
     */
    public static String[] getCPAIdsForParties(Party localParty, String remotePartyName) throws PartyManagerException {
        if (localParty == null) {
            throw new IllegalArgumentException("localParty is null");
        }

        if (com.dalrolia.util.StringUtil.isNullEmptyOrBlank(remotePartyName)) {
            throw new IllegalArgumentException("remotePartyName is null");
        }

        PartyManager manager = PartyManagerFactory.getPartyManager();
        Party remoteParty = manager.getPartyByName(remotePartyName);
        if (remoteParty == null) {
            return new String[0];
        }
        // At this point we have valid local and remote Parties. Just Query CPA class directly
        return getCPAIdsforParties(localParty, remoteParty);
    }

    /**
     * Queries Cpa rows whose local and remote party names equal the two parties' names and returns
     * their ids in the order the query yields them; no match gives an empty array. Any exception
     * in the block, including a NullPointerException from a null party, is wrapped in
     * PartyManagerException.
     */
    public static String[] getCPAIdsforParties(Party localParty, Party remoteParty) throws PartyManagerException {
        try {
            EntityManager manager = getEntityManager();
            LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, Cpa.class);
            query.appendEQ("localParty.partyName", localParty.getPartyName());
            query.appendAnd();
            query.appendEQ("remoteParty.partyName", remoteParty.getPartyName());
            Collection cpas = query.execute(true);
            String[] cpaIds = new String[cpas.size()];
            int i = 0;
            // The index is advanced in the loop header alongside the iterator, so the array is
            // filled exactly up to cpas.size().
            for (Iterator it = cpas.iterator(); it.hasNext(); i++) {
                Cpa cpa = (Cpa) it.next();
                cpaIds[i] = cpa.getCpaId();
            }

            return cpaIds;
        } catch (Exception e) {
            throw new PartyManagerException("getCPAIdsforParties caught Exception", e);
        }
    }

    /**
     * Returns the stored party with this name, or null when none exists. A party that exists but
     * is remote is an error, so callers only ever receive a local party or null.
     */
    public static Party getLocalParty(com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo localParty) throws PartyManagerException {
        Party local = PartyManagerFactory.getPartyManager().getPartyByName(localParty.getPartyName());
        if (local != null && !local.isLocal()) {
            throw new PartyManagerException("Party " + local.getPartyName()
                    + " already exists but is not a LocalParty");
        }
        return local;
    }

    /**
     * Same rule as the other overload, for PartyInfo of the current schema package.
     */
    public static Party getLocalParty(PartyInfo localParty) throws PartyManagerException {
        Party local = PartyManagerFactory.getPartyManager().getPartyByName(localParty.getPartyName());
        if (local != null && !local.isLocal()) {
            throw new PartyManagerException("Party " + local.getPartyName()
                    + " already exists but is not a LocalParty");
        }
        return local;
    }

    /**
     * Returns the stored remote party with this name, or null. A local party with the same name
     * throws. As a side effect, a disabled remote party is set to enabled on the returned object.
     */
    public static Party getRemoteParty(com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo remoteParty) throws PartyManagerException {
        Party remote = PartyManagerFactory.getPartyManager().getPartyByName(remoteParty.getPartyName());
        if (remote != null) {
            if (remote.isLocal()) {
                throw new PartyManagerException("Party " + remote.getPartyName()
                        + " already exists but is not a RemoteParty");
            }
            if (!remote.isEnabled()) {
                remote.setEnabled(true);
            }
        }
        return remote;
    }

    /**
     * Same rule and enabling side effect as the other overload, for the current PartyInfo type.
     */
    public static Party getRemoteParty(PartyInfo remoteParty) throws PartyManagerException {
        Party remote = PartyManagerFactory.getPartyManager().getPartyByName(remoteParty.getPartyName());
        if (remote != null) {
            if (remote.isLocal()) {
                throw new PartyManagerException("Party " + remote.getPartyName()
                        + " already exists but is not a RemoteParty");
            }
            if (!remote.isEnabled()) {
                remote.setEnabled(true);
            }
        }
        return remote;
    }
    
    /**
     * An unknown party name gives the shared immutable empty list, so callers must not add to it.
     * A local party with that name throws; otherwise the party's certificate ids are returned as
     * the party gives them.
     */
    public static Collection getRemotePartyCertificates(PartyInfo remoteParty) throws PartyManagerException {
        Collection certs = Collections.EMPTY_LIST;
        Party remote = PartyManagerFactory.getPartyManager().getPartyByName(remoteParty.getPartyName());
        if (remote != null) {
            if (remote.isLocal()) {
                throw new PartyManagerException("Party " + remote.getPartyName()
                        + " already exists but is not a RemoteParty");
            }
            certs = remote.getCertificateIds();
        }
        return certs;
    }

    /**
     * Builds an enabled RemoteParty named after the PartyInfo, with a placeholder contact that has
     * only the text "Enter contact" and no email or phone.
     */
    public static Party createRemoteParty(com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) {
        Party party = new RemoteParty(partyInfo.getPartyName());
        party.setContact(new Contact("Enter contact", null, null));
        party.setEnabled(true);
        return party;
    }

    /**
     * With self-registration data the contact takes its name, email and phone; a null selfRegInfo
     * falls back to the placeholder contact.
     */
    public static Party createRemoteParty(com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo,
            SelfRegistrationInfo selfRegInfo) {
        if (selfRegInfo == null) {
            return createRemoteParty(partyInfo);
        }
        Party party = new RemoteParty(partyInfo.getPartyName());
        party.setContact(new Contact(selfRegInfo.getContactName(), selfRegInfo.getContactEmail(),
                selfRegInfo.getContactPhone()));
        party.setEnabled(true);
        return party;
    }

    /**
     * Same construction as the v20b overload, for the current PartyInfo type.
     */
    public static Party createRemoteParty(PartyInfo partyInfo) {
        Party party = new RemoteParty(partyInfo.getPartyName());
        party.setContact(new Contact("Enter contact", null, null));
        party.setEnabled(true);
        return party;
    }

    /**
     * Same self-registration rule as the v20b overload: a null selfRegInfo delegates to the
     * placeholder variant.
     */
    public static Party createRemoteParty(PartyInfo partyInfo, SelfRegistrationInfo selfRegInfo) {
        if (selfRegInfo == null) {
            return createRemoteParty(partyInfo);
        }
        Party party = new RemoteParty(partyInfo.getPartyName());
        party.setContact(new Contact(selfRegInfo.getContactName(), selfRegInfo.getContactEmail(),
                selfRegInfo.getContactPhone()));
        party.setEnabled(true);
        return party;
    }

    /**
     * Looks up a stored RoutingId by id and type and returns the first match. A null type is
     * turned into the empty string for both the query and the fallback. Example: id "X" with null
     * type queries id=X and type="", and if nothing matches returns new RoutingId("", "X"); the
     * constructor takes type first, then id.
     */
    public static RoutingId getRoutingId(com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyId partyId) {
        EntityManager manager = getEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, RoutingId.class);
        query.appendEQ("id", partyId.getId());
        String type = partyId.getType();
        if (type == null) {
            type = "";
        }
        query.appendAnd();
        query.appendEQ("type", type);
        RoutingId rid = (RoutingId) query.findFirst();
        if (rid == null) {
            // this just gets a new RoutingId instance with type/id set
            rid = new RoutingId(type, partyId.getId());
        }
        return rid;
    }
    
    /**
     * A message counts as a synchronous response exactly when it refers to another stored message;
     * null is rejected with IllegalArgumentException.
     */
    public static boolean isSynchronousResponse(Message receivedMessage) {
        if (receivedMessage == null) {
            throw new IllegalArgumentException("message cannot be null.");
        }
        return receivedMessage.getRefToMessage() != null;
    }

    /**
     * Returns true if the argument is a MessageService Message
     */
    public static boolean isMshSignal(Ebxml2Message ebxmlMessage) {
        // Signal detection is an exact, case-sensitive match of the service value against the
        // ebXML message service URN.
        Service service = ebxmlMessage.getService();
        return service.getService().equals("urn:oasis:names:tc:ebxml-msg:service");
    }

    /**
     * Returns true if the argument is a MessageService Message
     */
    public static boolean isMshSignal(Message message) {
        // Null, empty or blank Service metadata counts as not a signal instead of being compared.
        String service = message.getMetadata("Service");
        boolean isMsh = false;
        if(!com.dalrolia.util.StringUtil.isNullEmptyOrBlank(service)) {
            isMsh = service.equals("urn:oasis:names:tc:ebxml-msg:service");
        }
        return isMsh;
    }

    /**
     * The local party is the receiver here, so the To role is used. A response to an earlier
     * request goes through the synchronous lookup, anything else through the plain CanReceive
     * lookup.
     */
    public static DeliveryChannel getDeliveryChannel(Message message, Ebxml2Message ebxmlMessage) throws CpaMessageValidatorException {
        String role = ebxmlMessage.getTo().getRole();
        Service service = ebxmlMessage.getService();
        String action = ebxmlMessage.getAction();

        if(isSynchronousResponse(message)) {
            return getSyncDeliveryChannel(message, ebxmlMessage, role, service, action);
        } else {
            return getDeliveryChannel(ebxmlMessage, role, service, action);
        }
    }

    /**
     * The remote party is the sender here, so the From role is used, and the remote-side lookups
     * are chosen in the same sync/non-sync way.
     */
    public static DeliveryChannel getRemoteDeliveryChannel(Message message, Ebxml2Message ebxmlMessage) throws CpaMessageValidatorException {
        String role = ebxmlMessage.getFrom().getRole();
        Service service = ebxmlMessage.getService();
        String action = ebxmlMessage.getAction();

        if(isSynchronousResponse(message)) {
            return getRemoteSyncDeliveryChannel(message, ebxmlMessage, role, service, action);
        } else {
            return getRemoteDeliveryChannel(ebxmlMessage, role, service, action);
        }
    }

    /**
     * Signals skip the check. For other messages the two lookups run only for the
     * CpaMessageValidatorException they throw when the local To role or the remote From role is
     * missing for the service; their results are discarded.
     */
    public static void validateReceivedRoles(Ebxml2Message ebxmlMessage) throws CpaMessageValidatorException {
        if (!isMshSignal(ebxmlMessage)) {
            getLocalPartyCollaborationRole(ebxmlMessage.getCpa(), ebxmlMessage.getTo().getRole(), ebxmlMessage.getService());
            getPartnerCollaborationRole(ebxmlMessage.getCpa(), ebxmlMessage.getFrom().getRole(), ebxmlMessage.getService());
        }
    }

    /**
     * A signal uses the local default message service channel, possibly overridden for the action.
     * A business message needs a local CanReceive for its action, and the channel comes from that
     * CanReceive's ThisPartyActionBinding.
     */
    public static DeliveryChannel getDeliveryChannel(Ebxml2Message ebxmlMessage, String role, Service service, String action) throws CpaMessageValidatorException {
        if (isMshSignal(ebxmlMessage)) {
            return getPartyDefaultMshChannel(ebxmlMessage.getCpa(), action);
        }
        CollaborationRole collabRole = getLocalPartyCollaborationRole(ebxmlMessage.getCpa(), role, service);
        if(collabRole == null) {
            throw new CpaMessageValidatorException("Service value mismatch, CPA CollaborationRole name=" + role
                    + " Service=" + service.getService() + " does not exist in CPA " + ebxmlMessage.getCPAId());
        }
        ServiceBinding serviceBinding = collabRole.getServiceBinding();
        // A local role that exists but does not list the action as receivable rejects the message.
        CanReceive canReceive = serviceBinding.getCanReceive(action);
        if(canReceive == null) {
            throw new CpaMessageValidatorException("No CanReceive for CPA"+ " CollaborationRole name=" + role
                + " Service=" + service.getService() + " Action=" + action);
        } else {
            return canReceive.getThisPartyActionBinding().getPreferredDeliveryChannel();
        }
    }

    /**
     * Mirror of the local lookup: the remote party sent the message, so its role must have a
     * CanSend for the action, and that CanSend's binding gives the channel.
     */
    public static DeliveryChannel getRemoteDeliveryChannel(Ebxml2Message ebxmlMessage, String role, Service service, String action) throws CpaMessageValidatorException {
        if (isMshSignal(ebxmlMessage)) {
            return getRemotePartyDefaultMshChannel(ebxmlMessage.getCpa(), action);
        }
        CollaborationRole collabRole = getRemotePartyCollaborationRole(ebxmlMessage.getCpa(), role, service);
        if(collabRole == null) {
            throw new CpaMessageValidatorException("Remote Service value mismatch, CPA CollaborationRole name=" + role
                    + " Service=" + service.getService() + " does not exist in CPA " + ebxmlMessage.getCPAId());
        }
        ServiceBinding serviceBinding = collabRole.getServiceBinding();
        CanSend canSend = serviceBinding.getCanSend(action);
        if(canSend == null) {
            throw new CpaMessageValidatorException("No Remote CanSend for CPA"+ " CollaborationRole name=" + role
                + " Service=" + service.getService());
        } else {
            return canSend.getThisPartyActionBinding().getPreferredDeliveryChannel();
        }
    }

    /**
     * The response answers a request the local party sent, so the lookup starts from the request's
     * action. Example: request action "Order", response action "OrderAck": the local role needs
     * CanSend("Order") with a nested CanReceive("OrderAck"), and that nested binding gives the
     * channel.
     */
    public static DeliveryChannel getSyncDeliveryChannel(Message responseMsg, Ebxml2Message responseEbxmlMessage, String role, Service service, String action) throws CpaMessageValidatorException {
        if (isMshSignal(responseEbxmlMessage)) {
            return getMshSignalSyncDeliveryChannel(responseMsg, responseEbxmlMessage, role, action);
        }
        // The request is taken from the response's stored message reference; without it there is
        // no request action to start from, so it throws.
        Message orig = responseMsg.getRefToMessage();
        if(orig == null) {
            throw new CpaMessageValidatorException("Received ebXML Message is a synchronous response, but " +
                    " original request Message cannot be found for RefToMessageId="+responseEbxmlMessage.getRefToMessageId());
        }

        String originalSyncMsgAction = getRequestAction(orig);

        // get role from the request message if not passed in
        if (com.dalrolia.util.StringUtil.isNullEmptyOrBlank(role)) {
            role = getRequestRole(orig);
        }

        CollaborationRole collabRole = getLocalPartyCollaborationRole(responseEbxmlMessage.getCpa(), role, service);
        if(collabRole == null) {
            throw new CpaMessageValidatorException("Service value mismatch, CPA CollaborationRole name=" + role
                    + " Service=" + service.getService() + " does not exist in CPA " + responseEbxmlMessage.getCPAId());
        }
        ServiceBinding serviceBinding = collabRole.getServiceBinding();
        CanSend canSend =  serviceBinding.getCanSend(originalSyncMsgAction);
        if(canSend == null) {
            throw new CpaMessageValidatorException("No CanSend for CPA"+ " CollaborationRole name=" + role
                + " Service=" + service.getService() + " and sync Action=" + originalSyncMsgAction);
        } else {
            CanReceive syncCanReceive = canSend.getCanReceive(action);
            if(syncCanReceive == null) {
                throw new CpaMessageValidatorException("No sync CanReceive for CPA"+ " CollaborationRole name=" + role
                    + " Service=" + service.getService() + " and Action=" + action);
            } else {
                return syncCanReceive.getThisPartyActionBinding().getPreferredDeliveryChannel();
            }
        }
    }

    /**
     * Remote mirror of the synchronous lookup: the remote role needs CanReceive for the request
     * action, with a nested CanSend for the response action.
     */
    public static DeliveryChannel getRemoteSyncDeliveryChannel(Message responseMsg, Ebxml2Message responseEbxmlMessage, String role, Service service, String action) throws CpaMessageValidatorException {
        if(isMshSignal(responseEbxmlMessage)) {
            return getRemoteMshSignalSyncDeliveryChannel(responseMsg, responseEbxmlMessage, role, action);
        }
        Message orig = responseMsg.getRefToMessage();
        if(orig == null) {
            throw new CpaMessageValidatorException("Received ebXML Message is a synchronous response, but " +
                    " original request Message cannot be found for RefToMessageId="+responseEbxmlMessage.getRefToMessageId());
        }
        String originalSyncMsgAction = getRequestAction(orig);

        // get role from the request message if not passed in
        if (com.dalrolia.util.StringUtil.isNullEmptyOrBlank(role)) {
            role = getResponseRole(orig);
        }

        CollaborationRole collabRole = getRemotePartyCollaborationRole(responseEbxmlMessage.getCpa(), role, service);
        if(collabRole == null) {
            throw new CpaMessageValidatorException("Service value mismatch, CPA CollaborationRole name=" + role
                    + " Service=" + service.getService() + " does not exist in CPA " + responseEbxmlMessage.getCPAId());
        }
        ServiceBinding serviceBinding = collabRole.getServiceBinding();
        CanReceive canReceive =  serviceBinding.getCanReceive(originalSyncMsgAction);
        if(canReceive == null) {
            throw new CpaMessageValidatorException("No CanReceive for CPA"+ " CollaborationRole name=" + role
                + " Service=" + service.getService() + " and sync Action=" + originalSyncMsgAction);
        } else {
            CanSend syncCanSend = canReceive.getCanSend(action);
            if(syncCanSend == null) {
                throw new CpaMessageValidatorException("No sync CanReceive for CPA"+ " CollaborationRole name=" + role
                    + " Service=" + service.getService() + " and Action=" + action);
            } else {
                return syncCanSend.getThisPartyActionBinding().getPreferredDeliveryChannel();
            }
        }
    }

    /**
     * When the synchronous response is a signal: if the request was also a signal, the local
     * default message service channel is used. Otherwise the channel is the one bound to the local
     * CanSend for the request's action, not a nested CanReceive as for business responses.
     */
    public static DeliveryChannel getMshSignalSyncDeliveryChannel(Message responseMsg, Ebxml2Message responseEbxmlMsg, String role, String action) throws CpaMessageValidatorException {
        Message orig = responseMsg.getRefToMessage();
        if (orig == null) {
            throw new CpaMessageValidatorException("Received ebXML Message is a synchronous response, but " +
                    " original request Message cannot be found for RefToMessageId=" + responseEbxmlMsg.getRefToMessageId());
        }
        if (isMshSignal(orig)) {
            // the original request was itself a message service signal
            return getPartyDefaultMshChannel(responseEbxmlMsg.getCpa(), action);
        }

        String originalSyncMsgAction = getRequestAction(orig);

        // get role from the request message if not passed in
        if (com.dalrolia.util.StringUtil.isNullEmptyOrBlank(role)) {
            role = getRequestRole(orig);
        }
        // The service comes from the request's Service and ServiceType metadata, because the
        // response's own service is the message service URN and would not match a business role.
        CollaborationRole collabRole = getCollaborationRoleForSyncRequest(responseEbxmlMsg.getCpa(), role, getRequestService(orig));
        // Unlike the business path, a missing role is not an error here; it falls back to the
        // default message service channel.
        if (collabRole == null) {
            //If we get a null we return the default MessageService
            return getPartyDefaultMshChannel(responseEbxmlMsg.getCpa(), action);
        }
        ServiceBinding serviceBinding = collabRole.getServiceBinding();
        Service svc = serviceBinding.getService();

        CanSend canSend = serviceBinding.getCanSend(originalSyncMsgAction);
        if (canSend == null) {
            throw new CpaMessageValidatorException("No CanSend for CPA" + " CollaborationRole name=" + role
                    + " Service=" + svc.getService() + " and sync Action=" + originalSyncMsgAction);
        }
        else {
            return canSend.getThisPartyActionBinding().getPreferredDeliveryChannel();
        }
    }

    /**
     * Remote mirror of the signal sync lookup: remote role, CanReceive for the request action,
     * remote default channel as fallback.
     */
    public static DeliveryChannel getRemoteMshSignalSyncDeliveryChannel(Message responseMsg, Ebxml2Message responseEbxmlMsg, String role, String action) throws CpaMessageValidatorException {
        Message orig = responseMsg.getRefToMessage();
        if (orig == null) {
            throw new CpaMessageValidatorException("Received ebXML Message is a synchronous response, but " +
                    " original request Message cannot be found for RefToMessageId=" + responseEbxmlMsg.getRefToMessageId());
        }
        if (isMshSignal(orig)) {
            // the original request was itself a message service signal
            return getRemotePartyDefaultMshChannel(responseEbxmlMsg.getCpa(), action);
        }

        String originalSyncMsgAction = getRequestAction(orig);

        // get role from the request message if not passed in
        if (com.dalrolia.util.StringUtil.isNullEmptyOrBlank(role)) {
            role = getResponseRole(orig);
        }
        CollaborationRole collabRole = getRemoteCollaborationRoleForSyncRequest(responseEbxmlMsg.getCpa(), role, getRequestService(orig));
        if (collabRole == null) {
            //If we get a null we return the default MessageService
            return getRemotePartyDefaultMshChannel(responseEbxmlMsg.getCpa(), action);
        }
        ServiceBinding serviceBinding = collabRole.getServiceBinding();
        Service svc = serviceBinding.getService();
        CanReceive canReceive = serviceBinding.getCanReceive(originalSyncMsgAction);
        if (canReceive == null) {
            throw new CpaMessageValidatorException("No remote CanReceive for CPA" + " CollaborationRole name=" + role
                    + " Service=" + svc.getService() + " and sync Action=" + originalSyncMsgAction);
        }
        else {
            return canReceive.getThisPartyActionBinding().getPreferredDeliveryChannel();
        }
    }
    
    /**
     * Starts from the local party's default message service channel. Only a non-null action with
     * an OverrideMshActionBinding replaces it; for example, a null action always yields the
     * default channel.
     */
    public static DeliveryChannel getPartyDefaultMshChannel(Cpa cpa, String action) {
        PartyInfo partyInfo = cpa.getLocalPartyInfo();
        DeliveryChannel localChannel = partyInfo.getDefaultMshDeliveryChannel();
        if(action != null) {
            OverrideMshActionBinding omab = partyInfo.getOverrideMshActionBinding(action);
            if(omab != null) {
                localChannel = omab.getDeliveryChannel();
            }
        }
        return localChannel;
    }

    /**
     * Same default-then-override rule, applied to the remote party info.
     */
    public static DeliveryChannel getRemotePartyDefaultMshChannel(Cpa cpa, String action) {
            PartyInfo partyInfo = cpa.getRemotePartyInfo();
            DeliveryChannel remoteChannel = partyInfo.getDefaultMshDeliveryChannel();
            if (action != null) {
                OverrideMshActionBinding omab = partyInfo.getOverrideMshActionBinding(action);
                if (omab != null) {
                	remoteChannel = omab.getDeliveryChannel();
                }
            }
            return remoteChannel;
        }

    /**
     * A null, empty or blank role is never looked up and leads straight to the exception, so this
     * method never returns null.
     */
    public static CollaborationRole getLocalPartyCollaborationRole(Cpa cpa, String role, Service service) throws CpaMessageValidatorException {
        CollaborationRole collabRole = null;
        if (!com.dalrolia.util.StringUtil.isNullEmptyOrBlank(role)) {
            PartyInfo localPartyInfo = cpa.getLocalPartyInfo();
            collabRole = localPartyInfo.getCollaborationRole(role, service);
        }
        if(collabRole == null) {
            throw new CpaMessageValidatorException("No CollaborationRole element for Role=" + role
                + " Service=" + service.getService() + " for CPAId=" + cpa.getCpaId());
        }
        return collabRole;
    }

    /**
     * Same rule on the remote party info; the error text leaves out the service.
     */
    public static CollaborationRole getRemotePartyCollaborationRole(Cpa cpa, String role, Service service) throws CpaMessageValidatorException {
        CollaborationRole collabRole = null;
        if (!com.dalrolia.util.StringUtil.isNullEmptyOrBlank(role)) {
            PartyInfo remotePartyInfo = cpa.getRemotePartyInfo();
            collabRole = remotePartyInfo.getCollaborationRole(role, service);
        }
        if(collabRole == null) {
            throw new CpaMessageValidatorException("No CollaborationRole element for Role=" + role + " for CPAId="+cpa.getCpaId());
        }
        return collabRole;
    }

    /**
     * Same lookup as getRemotePartyCollaborationRole. The remote PartyInfo is fetched before the
     * role check so the error text can name the partner even when the role is blank.
     */
    public static CollaborationRole getPartnerCollaborationRole(Cpa cpa, String role, Service service) throws CpaMessageValidatorException {
        CollaborationRole collabRole = null;
        PartyInfo remotePartyInfo = cpa.getRemotePartyInfo();
        if (!com.dalrolia.util.StringUtil.isNullEmptyOrBlank(role)) {
            remotePartyInfo = cpa.getRemotePartyInfo();
            collabRole = remotePartyInfo.getCollaborationRole(role, service);
        }
        if(collabRole == null) {
            throw new CpaMessageValidatorException("No CollaborationRole element for Role=" + role + " Party name: " + remotePartyInfo.getPartyName() + " for CPAId="+cpa.getCpaId());
        }
        return collabRole;
    }

    /**
     * Matches on role name alone, with no service, and returns null instead of throwing; callers
     * choose their own fallback.
     */
    public static CollaborationRole getCollaborationRoleForSyncRequest(Cpa cpa, String role) {
        CollaborationRole collabRole = null;
        if(!com.dalrolia.util.StringUtil.isNullEmptyOrBlank(role)) {
            PartyInfo localPartyInfo = cpa.getLocalPartyInfo();
            collabRole = localPartyInfo.getCollaborationRole(role);
        }
        return collabRole;
    }

    /**
     * Returns null for a blank role or no match, which the signal sync lookup turns into the
     * default message service channel.
     */
    public static CollaborationRole getCollaborationRoleForSyncRequest(Cpa cpa, String role, Service service) {
        CollaborationRole collabRole = null;
        if(!com.dalrolia.util.StringUtil.isNullEmptyOrBlank(role)) {
            PartyInfo localPartyInfo = cpa.getLocalPartyInfo();
            collabRole = localPartyInfo.getCollaborationRole(role, service);
        }
        return collabRole;
    }

    /**
     * Remote counterpart with the same null-on-miss contract.
     */
    public static CollaborationRole getRemoteCollaborationRoleForSyncRequest(Cpa cpa, String role, Service service) {
        CollaborationRole collabRole = null;
        if(!com.dalrolia.util.StringUtil.isNullEmptyOrBlank(role)) {
            PartyInfo remotePartyInfo = cpa.getRemotePartyInfo();
            collabRole = remotePartyInfo.getCollaborationRole(role, service);
        }
        return collabRole;
    }

    /**
     * Reads the request's Action metadata; a null message gives a null action, which later lookups
     * then use as is.
     */
    public static String getRequestAction(Message requestMessage) {
       String origAction = null;
       if(requestMessage != null) {
           origAction = requestMessage.getMetadata("Action");
       }
       if(logger.isDebugEnabled()) {
           logger.debug("Retrieved original synchronous Message coreId=" + (requestMessage != null ? requestMessage.getCoreId() : null) + " Action=" + origAction);
       }
       return origAction;
   }

    /**
     * Builds the Service from the request's Service and ServiceType metadata; a null message gives
     * null.
     */
    public static Service getRequestService(Message requestMessage) {
        Service origService = null;
        if(requestMessage != null) {
            origService = new Service(requestMessage.getMetadata("Service"), requestMessage.getMetadata("ServiceType"));
        }
        if(logger.isDebugEnabled()) {
            logger.debug("Retrieved original synchronous Message coreId=" + (requestMessage != null ? requestMessage.getCoreId() : null) + " Service=" + origService);
        }
        return origService;
    }

    /**
     * The request's FromRole, that is, the role of the party that sent the request.
     */
    public static String getRequestRole(Message requestMessage) {
        String origRole = null;
        if(requestMessage != null) {
            origRole = requestMessage.getMetadata("FromRole");
        }
        if(logger.isDebugEnabled()) {
            logger.debug("Retrieved original synchronous Message coreId=" + (requestMessage != null ? requestMessage.getCoreId() : null) + " Role=" + origRole);
        }
        return origRole;
    }

    /**
     * Reads ToRole from the message passed in, which callers give as the original request, so it
     * names the role that receives the request and sends the response.
     */
    public static String getResponseRole(Message requestMessage) {
        String origRole = null;
        if(requestMessage != null) {
            origRole = requestMessage.getMetadata("ToRole");
        }
        if(logger.isDebugEnabled()) {
            logger.debug("Retrieved original synchronous Message coreId=" + (requestMessage != null ? requestMessage.getCoreId() : null) + " Role=" + origRole);
        }
        return origRole;
    }

    /**
     * A null routing id is an IllegalArgumentException and an unknown one a PartyManagerException,
     * so a non-exceptional return always comes from a found party.
     */
    public static Collection getPartnerCertificates(RoutingId routingId) throws PartyManagerException {
        if (routingId == null) {
            throw new IllegalArgumentException("routingId is null");
        }
        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        Party party = partyManager.getPartyByRoutingId(routingId);
        if (party == null) {
            throw new PartyManagerException("Could not find Party for RoutingId " + routingId);
        }
        return party.getCertificateIds();
    }

    /**
     * Outbound lookup for the local sender: role for the service, CanSend for the action, its
     * ThisPartyActionBinding, that binding's package id, then the Packaging with that id in the
     * CPA. Each missing link throws its own message. Example: a binding with a blank package id
     * stops at the "Packaging Attribute" error before the CPA is searched.
     */
    public static Packaging getPackaging(Cpa cpa, String role, Service service, String action) throws CpaMessageValidatorException {
        if(cpa == null) {
            throw new IllegalArgumentException("Cannot get Packaging Element from Null CPA");
        }
        CollaborationRole collabRole = getLocalPartyCollaborationRole(cpa, role, service);
        if(collabRole == null) {
            throw new CpaMessageValidatorException("Service value mismatch, CPA CollaborationRole name=" + role
                    + " Service=" + service.getService() + " does not exist in CPA " + cpa.getCpaId());
        }
        ServiceBinding serviceBinding = collabRole.getServiceBinding();
        CanSend canSend =  serviceBinding.getCanSend(action);
        if(canSend == null) {
            throw new CpaMessageValidatorException("No CanSend for CPA"+ " CollaborationRole name=" + role
                + " Service=" + service.getService() + " and Action=" + action);
        } else {
            ThisPartyActionBinding actionBinding = canSend.getThisPartyActionBinding();
            if(actionBinding == null) {
                throw new CpaMessageValidatorException("No ThisPartyActionBinding for CPA"+ " CollaborationRole name=" + role
                    + " Service=" + service.getService() + " and Action=" + action);
            } else {
                String packagingId = actionBinding.getPackageId();
                if(com.dalrolia.util.StringUtil.isNullEmptyOrBlank(packagingId)) {
                    throw new CpaMessageValidatorException("No ThisPartyActionBinding Packaging Attribute for CPA"+ " CollaborationRole name=" + role
                        + " Service=" + service.getService() + " and Action=" + action);
                } else {
                    Packaging packaging = cpa.getPackaging(packagingId);
                    if(packaging == null) {
                        throw new CpaMessageValidatorException("No Packaging for ID=" + packagingId);
                    } else {
                        return packaging;
                    }
                }
            }
        }
    }

    /**
     * Builds "Info" event content labelled Community for a local party or Partner for a remote
     * one, then adds the party's recorded changes. The changes are reset only after they are
     * copied, so the next event carries only newer changes.
     */
    protected ExtendedEventContent getExtendedEventContent(Party party) {
        ExtendedEventContent eec = new ExtendedEventContent("Info")
                .add(party.isLocal() ? "Community" : "Partner",
                        "id=" + party.getId() + ", name=" + party.getPartyName())
                .add(party.getChanges());
        party.resetChanges();
        return eec;
    }

    /**
     * Returns whatever PersistenceUtil holds as the current entity manager; the queries here and
     * the routing id update transaction all run on it.
     */
    public static EntityManager getEntityManager() {
        return PersistenceUtil.currentEntityManager();
    }
    
    /**
     * True when the local role named by the message's ToRole has a CanReceive for its Action that
     * lists at least one nested CanSend, meaning the CPA defines a synchronous reply. The role is
     * matched by name only, and an unknown role gives false.
     */
    public static boolean isSynchronousBusinessResponseConfigured(Message msg, Ebxml2Message ebxmlMessage){
    	Cpa cpa = ebxmlMessage.getCpa();
    	PartyInfo localParty = cpa.getLocalPartyInfo();
    	String role = msg.getMetadata("ToRole");
    	CollaborationRole cRole = localParty.getCollaborationRole(role);
    	if (cRole == null) {
    		return false;
    	}
    	ServiceBinding servicebinding = cRole.getServiceBinding();
    	CanReceive canReceive = servicebinding.getCanReceive(msg.getMetadata("Action"));
    	return canReceive != null && ! canReceive.getCanSends().isEmpty();
    }
    
    /**
     * Searches every CPA's routing id maps in the structure from getCpaRoutingIds. containsValue
     * compares the string with every value in each map, not just one key, so it matches whichever
     * property it equals, and it returns on the first hit.
     */
    public static boolean isRoutingIdInCPA(HashMap<String,ArrayList<HashMap<String,String>>> cpaRoutingIdMap, String routingId){
    	Iterator iterator = cpaRoutingIdMap.values().iterator();
    	while(iterator.hasNext()){
    		ArrayList<HashMap<String,String>> anArrayList = (ArrayList<HashMap<String,String>>) iterator.next();
    		Iterator ithashMap = anArrayList.iterator();
    		while(ithashMap.hasNext()){
    			HashMap<String,String> aHashMap = (HashMap<String,String>)ithashMap.next();
				if (aHashMap.containsValue(routingId)){
					return true;
				}
    		}
    	}
    	return false;
    }
}
