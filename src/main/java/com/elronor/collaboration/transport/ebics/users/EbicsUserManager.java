package com.elronor.collaboration.transport.ebics.users;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This class provides the managing access to the EBICS Users
 */
public class EbicsUserManager {

	private static final Logger logger = Logger.getLogger(EbicsUserManager.class);

	private Party community;

	/**
	 * The Constructor.
	 * 
	 * @param communityId the id of the community to which the users belong
	 * @throws PartyManagerException
	 */
	public EbicsUserManager(String communityId) throws PartyManagerException {
		// Every query in this class is scoped to this community, so it is resolved once here.
		community = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(communityId));
	}

	/**
	 * The Constructor.
	 * 
	 * @param community the community to which this user will belong
	 */
	public EbicsUserManager(LocalParty community) {
		this.community = community;
	}

	/**
	 * Creates an EbicsUser. Does not persists in the database.
	 * 
	 * @param name
	 * @param userId
	 * @param certId
	 * @param enabled
	 * @param isTransport
	 * @return the created EbicsUser
	 * @throws EbicsUserException
	 */
	public EbicsUser createEbicsUser(String name, String userId, String certId, boolean enabled, boolean isTransport)
			throws EbicsUserException {
		// A blank certificate id falls back to the community's default signing certificate. It is
		// an error only when there is no default either.
		if (StringUtil.isNullEmptyOrBlank(certId)) {
			CertificateId cert = community.getDefaultSigningCert();
			if (cert == null) { throw new EbicsUserException(EbicsUserException.INCOMPLETE_EBICS_USER_EXCEPTION,
					"Missing signing certificate"); }
			certId = cert.toString();
		}
		// The user id must be non-blank with no inner spaces or tabs, and the name must be
		// non-blank. Uniqueness is checked only within this community, and nothing is persisted
		// here. Two creates with the same id before either is saved both pass.
		if (!validateUserId(userId) || name == null || name.trim().equals("") || certId == null) {
			throw new EbicsUserException(EbicsUserException.INCOMPLETE_EBICS_USER_EXCEPTION,
					"Incomplete user data");
		} else if (getEbicsUser(userId.trim()) != null) {
			throw new EbicsUserException(EbicsUserException.DUPLICATE_EBICS_USER_EXCEPTION,
					"Another user with the same userID (" + userId + ")" + "already exists");
		}

		return new EbicsUser(community, name, userId.trim(), certId, enabled, isTransport);
	}

	/**
	 * Query the database for an EbicsUser with a given user id that belongs to 'this' manager user community
	 * 
	 * @param userId
	 * @return the user found or null
	 * @throws EbicsUserException
	 */
	public EbicsUser getEbicsUser(String userId) throws EbicsUserException {
		EntityManager dsm = PersistenceUtil.currentEntityManager();

		LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, EbicsUser.class);
		query.appendEQ("userId", userId);
		query.appendAnd();
		query.appendEQ("party", community);
		List users = query.execute();

		// More than one match is treated as inconsistent data and throws rather than picking one.
		// No match returns null.
		if (users.size() > 1) { throw new EbicsUserException(
				EbicsUserException.MULTIPLE_USERS_WITH_SAME_ID_EXCEPTION,
				"There are multiple users with the same userID: " + userId); }

		return (!users.isEmpty()) ? (EbicsUser) users.get(0) : null;
	}

	/**
	 * Query the database for an EbicsUser with a given OID
	 * 
	 * @param userOid
	 * @return the user found or null
	 */
	public EbicsUser getEbicsUserByOid(String userOid) {
		EntityManager dm = PersistenceUtil.currentEntityManager();
		EbicsUser ebicsUser = null;
		try {
			// JPA find returns null when no row has this oid.
			ebicsUser = dm.find(EbicsUser.class, Long.parseLong(userOid));
		} catch (NullPointerException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Ebics user got by OID " + userOid + " was null");
			}
		}
		return ebicsUser;
	}

	/**
	 * Returns the transport user set as default for exchanging messages with a party.
	 * 
	 * @param party the bank
	 * @return the default Ebics user for the given party
	 * @throws EbicsUserException
	 */
	public EbicsUser getDefaultEbicsTransportUserForBank(Party party) throws EbicsUserException {
		EntityManager dsm = PersistenceUtil.currentEntityManager();

		// The default is a flag on the subscription, not on the user. Only transport users of this
		// community subscribed to the given bank are considered.
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, EbicsSubscription.class);
		query.appendEQ("ebicsUser.party", community);
		query.appendAnd();
		query.appendEQ("ebicsUser.isTransport", Boolean.TRUE);
		query.appendAnd();
		query.appendEQ("party", party);
		query.appendAnd();
		query.appendEQ("isDefaultUser", Boolean.TRUE);

		List ebicsSubscriptions = query.execute();

		// More than one default for a bank is an error rather than a choice.
		if (ebicsSubscriptions.size() > 1) { throw new EbicsUserException(
				EbicsUserException.MULTIPLE_DEFAULTS_FOR_BANK,
				"There are multiple default subscriptions for the same bank"); }

		EbicsSubscription ebicsSubscription = (!ebicsSubscriptions.isEmpty()) ? (EbicsSubscription) ebicsSubscriptions
				.get(0) : null;
		if (ebicsSubscription != null) {
			return ebicsSubscription.getEbicsUser();
		} else {
			// Unlike getEbicsUser, finding nothing throws instead of returning null.
			throw new EbicsUserException(EbicsUserException.NO_DEFUALT_ENABLED_USER_FOR_BANK,
					"There is no default user enabled for the specified bank: " + party.getPartyName());
		}
	}

	/**
	 * Returns the Ebics users according to the specified isTransport filter
	 * 
	 * @param isTransport the filter, or null for all users
	 * @return the matching users
	 */
	private List<EbicsUser> getEbicsFilteredUsers(Boolean isTransport) {
		EntityManager dsm = PersistenceUtil.currentEntityManager();

		LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, EbicsUser.class);
		query.appendEQ("party", community);

		// A null isTransport means no filter, so both transport and human users are returned.
		if (isTransport != null) {
			query.appendAnd();
			query.appendEQ("isTransport", isTransport);
		}

		return query.execute();
	}

	/**
	 * Returns a list of the Ebics users owned by a party
	 * 
	 * @return the Ebics users
	 */
	public List<EbicsUser> getEbicsUsers() {
		return getEbicsFilteredUsers(null);
	}

	/**
	 * @return a list of only transport users
	 */
	public List<EbicsUser> getEbicsTransportUsers() {
		return getEbicsFilteredUsers(Boolean.TRUE);
	}

	/**
	 * @return a list of only human (non-transport) users
	 */
	public List<EbicsUser> getEbicsHumanUsers() {
		return getEbicsFilteredUsers(Boolean.FALSE);
	}

	/**
	 * Deletes all Ebics users owned by a party
	 * 
	 */
	public void deleteAllUsers() {
		try {
			// The first failure stops the loop and is only logged at debug level. The caller gets
			// no error, and the remaining users are not removed.
			for (EbicsUser ebicsUser : getEbicsUsers()) {
				ebicsUser.remove();
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled()) logger.debug("Unable to delete all EBICS users owned by party "
					+ community.getPartyName() + "; " + e, e);
		}
	}

	/**
	 * Makes the current default transport user non-default for the specified partner.
	 * 
	 * @param party the bank
	 * @throws EbicsUserException
	 */
	public void updateDefaultUserForPartner(Party party) throws EbicsUserException {
		// This uses the same criteria as getDefaultEbicsTransportUserForBank. Call it before
		// marking another subscription default, or the next lookup finds two and throws. When
		// there is no current default, it does nothing.
		EntityManager dsm = PersistenceUtil.currentEntityManager();

		LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, EbicsSubscription.class);
		query.appendEQ("ebicsUser.party", community);
		query.appendAnd();
		query.appendEQ("ebicsUser.isTransport", Boolean.TRUE);
		query.appendAnd();
		query.appendEQ("party", party);
		query.appendAnd();
		query.appendEQ("isDefaultUser", Boolean.TRUE);

		List ebicsSubscriptions = query.execute();

		if (ebicsSubscriptions.size() > 1) { throw new EbicsUserException(
				EbicsUserException.MULTIPLE_DEFAULTS_FOR_BANK,
				"There are multiple default subscriptions for the same bank"); }

		// now clearing its default flag
		EbicsSubscription ebicsSubscription = (!ebicsSubscriptions.isEmpty()) ? (EbicsSubscription) ebicsSubscriptions
				.get(0) : null;
		if (ebicsSubscription != null) {
			ebicsSubscription.setDefaultUser(false);
			ebicsSubscription.persist();
		}
	}

	/**
	 * Validates the user id
	 * 
	 * @param userId the user id
	 * @return true if the id may be used otherwise false.
	 */
	private boolean validateUserId(String userId) {
		// Validation runs on the trimmed id, so " AB12 " is accepted. The caller then queries and
		// stores the trimmed value.
		if (userId == null) { return false; }
		// trim user id
		String trimmedUserId = userId.trim();

		// checks if the user id is empty
		if (trimmedUserId.equals("")) { return false; }

		// checks if the user id contains any spaces
		if (trimmedUserId.indexOf(' ') != -1) { return false; }

		// checks if the user id contains any tabs
		if (trimmedUserId.indexOf('\t') != -1) { return false; }

		return true;
	}

	/**
	 * Query the database for EbicsSubscriptions with a given Party that belongs to 'this' manager user
	 * community
	 * 
	 * @param party
	 * @return the subscriptions found
	 */
	public List<EbicsSubscription> getEbicsSubscriptionsByParty(Party party) {
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, EbicsSubscription.class);
		query.appendEQ("ebicsUser.party", community);
		query.appendAnd();
		query.appendEQ("party", party);
		return query.execute();
	}

	/**
	 * This method will handle various community security settings changed action
	 * 
	 * @param partyId the partyId
	 */
	public void collaborationSettingsChangedAction(String partyId) {
	// Currently empty
	}

	/**
	 * @param bankParty - the bank party whose subscriptions are to be deleted
	 */
	public static void deleteAllSubscriptionsToBank(Party bankParty) {
		// This is static and not community-scoped. It detaches subscriptions to this bank from
		// users of every community, then persists each owning user.
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, EbicsSubscription.class);
		query.appendEQ("party", bankParty);
		List<EbicsSubscription> subscriptions = query.execute();
		for (EbicsSubscription s : subscriptions) {
			EbicsUser ebicsUser = s.getEbicsUser();
			ebicsUser.getSubscriptions().remove(s);
			ebicsUser.persist();
		}
	}

	/**
	 * @param oid
	 * @throws EbicsUserException
	 */
	public void deleteEbicsUserByOID(String oid) throws EbicsUserException {
		// An unknown oid gives null, which deleteEbicsUser reports as
		// UNKNOWN_EBICS_USER_EXCEPTION.
		EbicsUser ebicsUser = getEbicsUserByOid(oid);
		deleteEbicsUser(ebicsUser);
	}

	/**
	 * @param userID
	 * @throws EbicsUserException
	 */
	public void deleteEbicsUserByID(String userID) throws EbicsUserException {
		EbicsUser ebicsUser = getEbicsUser(userID);
		deleteEbicsUser(ebicsUser);
	}

	/**
	 * @param ebicsUser
	 * @throws EbicsUserException
	 */
	public void deleteEbicsUser(EbicsUser ebicsUser) throws EbicsUserException {
		if (ebicsUser != null) {
			// A user with any subscription cannot be deleted. Its subscriptions must be removed
			// first, for example through deleteAllSubscriptionsToBank.
			if (ebicsUser.getSubscriptions() != null && ebicsUser.getSubscriptions().size() != 0) {
				String errmsg = String.format("Cannot delete EBICS user. EBICS user has active subscription");
				throw new EbicsUserException(EbicsUserException.ACTIVE_SUBSCRIPTION_TO_PARTNER, errmsg);
			} else {
				ebicsUser.remove();
			}
		} else {
			String errmsg = String.format("Cannot delete EBICS user. EBICS user not found");
			throw new EbicsUserException(EbicsUserException.UNKNOWN_EBICS_USER_EXCEPTION, errmsg);
		}

	}
}
