package com.elronor.collaboration.transport.email;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.AS1;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.EdiintMessageSecurity;
import com.elronor.collaboration.Email;
import com.elronor.collaboration.EmailMessageSecurity;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.SponsoredParty;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.net.IDN;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

/**
 * Manages the lifecycle and query execution of email {@code User} objects
 * corresponding to the {@code com.elronor.collaboration.transport}
 * subsystem.
 * 
 * @see com.elronor.collaboration.transport
 */
public class EmailUserManager {

    private static final Logger logger = Logger.getLogger(EmailUserManager.class);

    /**
     * Returns the party's users, or all users when party is null, that are not mapped to the given
     * exchange point's message security. Any Throwable is wrapped in EmailUserException.
     */
    public static List<EmailUser> getUnusedUsersForParty(Party party,
	    String exchangePointId) throws EmailUserException {

	if (logger.isDebugEnabled()) {
	    logger.debug("Querying EmailUsers for partner "
		    + (party == null ? "<all>" : "\"" + party.getPartyName()
			    + "\""));
	}

	try {
	    ExchangePoint ep = ExchangePointManager.getInstance()
		    .getExchangePoint(exchangePointId);
	    EntityManager dsm = PersistenceUtil.currentEntityManager();
	    LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm,
		    EmailUser.class);
	    if (party != null) {
		query.appendEQ("party", party);
	    }
	    List<EmailUser> users = query.execute();

	    List<EmailUser> epUsers = getAllUsers(ep);
	    // removeAll matches by EmailUser equality. When getAllUsers gets a null exchange point it
	    // returns an empty list, so nothing is removed.
	    users.removeAll(epUsers);
	    return users;
	} catch (Throwable t) {
	    throw new EmailUserException("Error querying EmailUsers for partner "
		    + (party == null ? "<all>" : "\"" + party.getPartyName()
			    + "\""), t);
	}

    }

    public static EmailUser getUserForParty(Party party, String email)
	    throws EmailUserException {

	if (logger.isDebugEnabled()) {
	    logger.debug("Querying EmailUsers for partner "
		    + (party == null ? "<all>" : "\"" + party.getPartyName()
			    + "\""));
	}

	try {
	    EntityManager dsm = PersistenceUtil.currentEntityManager();
	    LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm,
		    EmailUser.class);

	    query.appendEQ("emailAddress", email);
	    
	    if (party != null) {
		// The And is appended only when a second condition follows, so the query stays valid when
		// party is null.
		query.appendAnd();
		query.appendEQ("party", party);
	    }
	    
	    List<EmailUser> users = query.execute();

	    // If several users match, only the first is returned. No match returns null.
	    return users.size() > 0 ? users.get(0) : null;
	} catch (Throwable t) {
	    throw new EmailUserException("Error querying EmailUsers for partner "
		    + (party == null ? "<all>" : "\"" + party.getPartyName()
			    + "\""), t);
	}

    }

    public static List<EmailUser> getUsersForParty(Party party)
	    throws EmailUserException {

	if (logger.isDebugEnabled()) {
	    logger.debug("Querying EmailUsers for partner "
		    + (party == null ? "<all>" : "\"" + party.getPartyName()
			    + "\""));
	}

	try {
	    EntityManager dsm = PersistenceUtil.currentEntityManager();
	    LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm,
		    EmailUser.class);
	    query.appendEQ("party", party);

	    return query.execute();
	} catch (Throwable t) {
	    throw new EmailUserException("Error querying EmailUsers for partner "
		    + (party == null ? "<all>" : "\"" + party.getPartyName()
			    + "\""), t);
	}

    }

    /**
     * The named query must take three positional parameters in this order: the exchange point JPA
     * id, the normalized address, and a string holding one backslash. Only the first party id
     * returned is used.
     */
    public static PartyId getUserPartyOwner(ExchangePoint exchangePoint,
	    String emailAddress, String queryName) {

	if (logger.isDebugEnabled()) {
	    logger.debug("Querying EmailUsers from ExchangePoint "
		    + (exchangePoint == null ? "<all>" : "\""
			    + exchangePoint.getIdAsString() + "\""));
	}
	// A null exchange point returns null without querying.
	if (exchangePoint == null) {
	    return null;
	}

	EntityManager em = PersistenceUtil.currentEntityManager();
	TypedQuery<Long> query = em.createNamedQuery(queryName, Long.class);
	query.setParameter(1, exchangePoint.getJpaId());
	query.setParameter(2, EmailUser.normalizedEmailAddress(emailAddress));
	query.setParameter(3, "\\");
	List<Long> partyIds = query.getResultList();
	if (partyIds.size() == 0) {
	    return null;
	}
	return new PartyId(partyIds.get(0).toString());

    }

    /**
     * Party must not be null, because its JPA id is read even when debug logging is off.
     */
    public static List<ExchangePoint> getIncompleteExchangePointsBoundToParty(
	    Party party) {

	if (logger.isDebugEnabled()) {
	    logger.debug("Querying ExchangePoint ids bound to transport user accounts belonging to partner "
		    + party.getPartyName());
	}

	EntityManager em = PersistenceUtil.currentEntityManager();
	TypedQuery<ExchangePoint> query = em.createNamedQuery(
		"EmailUser.UserFindUserByPartnerId", ExchangePoint.class);
	query.setParameter(1, party.getJpaId());
	return query.getResultList();
    }

    /**
     * Only Email and Ediint message securities carry users. Every other type, and a null exchange
     * point, gives an empty list.
     */
    public static List<EmailUser> getAllUsers(ExchangePoint exchangePoint) {

	if (logger.isDebugEnabled()) {
	    logger.debug("Querying EmailUsers from ExchangePoint "
		    + (exchangePoint == null ? "<all>" : "\""
			    + exchangePoint.getIdAsString() + "\""));
	}
	if (exchangePoint == null) {
	    return Collections.emptyList();
	}

	BusinessProtocol bp = BusinessProtocol.getInstance(exchangePoint);

	MessageSecurity ms = bp.getMessageSecurity();
	if (ms instanceof EmailMessageSecurity) {
	    return ((EmailMessageSecurity) ms).getEmailUsers();
	}
	if (ms instanceof EdiintMessageSecurity) {
	    return ((EdiintMessageSecurity) ms).getEmailUsers();
	}
	return Collections.emptyList();
    }

    /**
     * Retrieves and returns the {@code EmailUser} corresponding to the ID string
     * provided.
     * 
     * @param userId
     *            the string representation of the {@code EmailUser}'s ID.
     *
     * @return the {@code EmailUser} whose ID matches the one provided or
     *         {@code null} if the ID string cannot be parsed or no such user
     *         can be found.
     */
    public static EmailUser getUserById(String userId) {
	// Long.parseLong also throws NumberFormatException on a null string, so a null id logs an
	// error and returns null.
	try {
	    return PersistenceUtil.currentEntityManager().find(
		    EmailUser.class,
		    Long.parseLong(userId));
	} catch (NumberFormatException e) {
	    logger.error("Could not parse Pop user ID string.", e);
	}
	return null;
    }

    /**
     * If the exchange point cannot be looked up, the result is false.
     */
    public static boolean hasAnyUser(String exchangePointId) {
	try {
	    ExchangePoint ep = ExchangePointManager.getInstance()
		    .getExchangePoint(exchangePointId);
	    return EmailUserManager.hasAnyUser(ep);
	} catch (ExchangePointManagerException e) {
	    logger.error("Could not get EmailUsers.", e);
	}
	return false;
    }

    public static boolean hasAnyUser(ExchangePoint exchangePoint) {

	// A JPA id of 0 means this instance is reloaded by its object id before its users are read. If
	// that reload fails, the answer is true rather than false, unlike the String overload.
	if (exchangePoint.getJpaId() == 0) {
	    try {
		exchangePoint = ExchangePointManager.getInstance()
			.getExchangePoint(
				exchangePoint.getObjectId().toString());
	    } catch (ExchangePointManagerException e) {
		logger.warn("Possible inconsistencies in UI might appear.", e);

		// if the exchange point cannot be loaded, assume it has users
		return true;
	    }
	}

	BusinessProtocol bp = BusinessProtocol.getInstance(exchangePoint);

	MessageSecurity ms = bp.getMessageSecurity();
	List<EmailUser> users = null;

	if (ms instanceof EmailMessageSecurity) {
	    users = ((EmailMessageSecurity) ms).getEmailUsers();
	}
	if (ms instanceof EdiintMessageSecurity) {
	    users = ((EdiintMessageSecurity) ms).getEmailUsers();
	}
	if (users == null) {
	    return false;
	}
	if (users.isEmpty()) {
	    return false;
	}
	// The answer is true only for an enabled user whose party is either not sponsored or sponsored
	// and complete. Disabled users never count.
	for (EmailUser user : users) {
	    if (user.getEnabled()) {
		// a user of a sponsored party only counts if that party is
		// complete
		boolean isPartyOK = !(user.getParty() instanceof SponsoredParty);
		// The second clause can only change the result when the party is sponsored, so
		// completeness is checked for sponsored parties alone.
		isPartyOK = isPartyOK
			|| ((user.getParty() instanceof SponsoredParty) && user
				.getParty().isComplete());
		if (isPartyOK) {
		    return true;
		}
	    }
	}
	return false;
    }

    public static boolean hasEmailUser(MessageSecurity messageSecurity,
	    String email) {
	// A null or empty address is never matched, and neither is any address when the message
	// security is not an Email or Ediint type.
	if (StringUtil.isNullOrEmpty(email)) {
	    return false;
	}
	List<EmailUser> users = null;
	if (messageSecurity instanceof EmailMessageSecurity) {
	    users = ((EmailMessageSecurity) messageSecurity).getEmailUsers();
	}
	if (messageSecurity instanceof EdiintMessageSecurity) {
	    users = ((EdiintMessageSecurity) messageSecurity).getEmailUsers();
	}
	if (users == null) {
	    return false;
	}

	// The argument is replaced by its pattern form, so it is compared with the stored patterns and
	// not with raw addresses.
	email = EmailUser.computePattern(email);
	for (EmailUser user : users) {
	    if (user.getPattern().equals(email)) {
		return true;
	    }
	}
	return false;
    }

    public static void addUserToMessageSecurity(MessageSecurity ms,
	    EmailUser user) {
	List<EmailUser> emailUsers = null;
	if (ms instanceof EmailMessageSecurity) {
	    emailUsers = ((EmailMessageSecurity) ms).getEmailUsers();
	}
	if (ms instanceof EdiintMessageSecurity) {
	    emailUsers = ((EdiintMessageSecurity) ms).getEmailUsers();
	}

	// The contains check uses equality, so adding the same user twice leaves one entry.
	if (!emailUsers.contains(user)) {
	    if (ms instanceof EmailMessageSecurity) {
		((EmailMessageSecurity) ms).addEmailUser(user);
	    }
	    if (ms instanceof EdiintMessageSecurity) {
		((EdiintMessageSecurity) ms).addEmailUser(user);
	    }
	}
    }

    /**
     * This method collects the exchange points of the email user, found
     * through the message securities the user is mapped to, and returns them
     * in a list. Where an exchange point has a private exchange point, the
     * private one is returned instead.
     * 
     * @param emailUser
     *            the email user
     * @return the exchange points, or {@code null} if the user is {@code null}
     */
    public static List<ExchangePoint> getAllExchangePoints(EmailUser emailUser) {

	List<ExchangePoint> eps = new ArrayList<ExchangePoint>();

	List<MessageSecurity> mss = getAllMessageSecurity(emailUser);
	if (mss == null) {
	    return null;
	}

	// A message security with no Email or AS1 protocol is skipped. A protocol whose exchange point
	// is null adds a null entry.
	for (MessageSecurity ms : mss) {
	    BusinessProtocol bp = getBusinessProtocol(ms);
	    if (bp != null) {
		if ((bp.getExchangePoint() != null)
			&& (bp.getExchangePoint().getPrivateExchangePoint() != null)) {
		    eps.add(bp.getExchangePoint().getPrivateExchangePoint());
		} else {
		    eps.add(bp.getExchangePoint());
		}
	    }
	}

	return eps;

    }

    /**
     * This method grabs all the instances of MessageSecurity which are mapped to
     * the user argument
     * 
     * @param emailUser
     *            the email user
     * @return the message securities, or {@code null} if the user is
     *         {@code null}
     */
    public static List<MessageSecurity> getAllMessageSecurity(EmailUser emailUser) {

	if (emailUser == null) {
	    return null;
	}

	List<MessageSecurity> mss = new ArrayList<MessageSecurity>();

	if (logger.isDebugEnabled()) {
	    logger.debug("Getting all " + MessageSecurity.class.getName()
		    + " objects associated with " + emailUser);
	}

	// The results of the Ediint query come first, then those of the Email query. Both are appended
	// with no duplicate removal.
	EntityManager em = PersistenceUtil.currentEntityManager();
	TypedQuery<MessageSecurity> query = em.createNamedQuery(
		"EdiintMS.FindMSByUserId", MessageSecurity.class);

	query.setParameter("userId", emailUser.getJpaId());
	mss.addAll(query.getResultList());

	query = em.createNamedQuery("EmailMS.FindMSByUserId",
		MessageSecurity.class);
	query.setParameter("userId", emailUser.getJpaId());
	mss.addAll(query.getResultList());
	return mss;
    }

    /**
     * This method returns a list of MessageSecurity which is a bit more
     * narrow,it just returns a list of MessageSecurity associated to a certain
     * emailUser and related to a certain localParty
     * 
     * @param emailUser
     * @param localParty
     * @return List<MessageSecurity>
     */
    public static List<MessageSecurity> getAllMessageSecurity(
	    EmailUser emailUser, LocalParty localParty) {

	if (emailUser == null) {
	    return null;
	}

	List<MessageSecurity> mss = new ArrayList<MessageSecurity>();

	if (logger.isDebugEnabled()) {
	    logger.debug("Getting all " + MessageSecurity.class.getName()
		    + " objects associated with " + emailUser);
	}

	EntityManager em = PersistenceUtil.currentEntityManager();
	TypedQuery<MessageSecurity> query = em.createNamedQuery(
		"EdiintMS.FindMSByPartyUserId", MessageSecurity.class);
	query.setParameter("localParty", localParty);
	query.setParameter("userId", emailUser.getJpaId());

	mss.addAll(query.getResultList());

	query = em.createNamedQuery("EmailMS.FindMSByPartyUserId",
		MessageSecurity.class);
	query.setParameter("localParty", localParty);
	query.setParameter("userId", emailUser.getJpaId());

	mss.addAll(query.getResultList());
	return mss;
    }

    /**
     * True as soon as any message security is mapped to the user, without checking for a protocol
     * or exchange point.
     */
    public static boolean doesUserHaveExchangePoints(EmailUser emailUser) {

	if (emailUser == null) {
	    return false;
	}

	List<MessageSecurity> mss = getAllMessageSecurity(emailUser);
	if (mss.isEmpty()) {
	    return false;
	} else {
	    return true;
	}

    }

    /**
     * Retrieves the Email or AS1 BusinessProtocol associated with the
     * specified MessageSecurity object via a legacy query.
     * 
     * @param ms
     *            the MessageSecurity object
     * @return the BusinessProtocol object
     */
    private static BusinessProtocol getBusinessProtocol(MessageSecurity ms) {

	if (ms == null) {
	    return null;
	}

	EntityManager manager = PersistenceUtil.currentEntityManager();
	LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, BusinessProtocol.class);
	query.appendEQ("messageSecurity", ms);
	query.appendAnd();
	// The begin and end block group the two className tests, so the messageSecurity match applies
	// to both Email and AS1 rows and not only to the Email one.
	query.appendBeginBlock();
	query.appendEQ("className", Email.class.getName()).appendOr();
	query.appendEQ("className", AS1.class.getName()).appendEndBlock();

	return (BusinessProtocol) query.findOnly();
    }

    /**
     * Deletes all email users of a party, after removing them from the
     * message securities they are mapped to.
     * 
     * @param party
     *            a party
     */
    public static void deleteAll(Party party) throws EmailUserException {

	// Each user is first taken out of every message security that lists it, and only then removed
	// itself.
	List<EmailUser> users = getUsersForParty(party);
	for (EmailUser user : users) {

	    // destick in ExchangePoints
	    List<MessageSecurity> emailMessageSecurities = getAllMessageSecurity(user);
	    for (MessageSecurity ms : emailMessageSecurities) {
		if (ms instanceof EmailMessageSecurity) {
		    ((EmailMessageSecurity) ms).removeEmailUser(user);
		}
		if (ms instanceof EdiintMessageSecurity) {
		    ((EdiintMessageSecurity) ms).removeEmailUser(user);
		}
	    }

	    // deletion
	    user.remove();
	}
    }

    /**
     * Removes all email users of the remote party from the message securities
     * related to the local party, without deleting the users.
     * 
     * @param remoteParty
     *            the party owning the email users
     * @param localParty
     *            the local party
     */
    public static void decoupleAll(Party remoteParty, LocalParty localParty)
	    throws EmailUserException {

	// The users themselves are kept. Only message securities found for this local party are
	// changed.
	List<EmailUser> users = getUsersForParty(remoteParty);
	for (EmailUser user : users) {
	    // destick in ExchangePoints
	    List<MessageSecurity> emailMessageSecurities = getAllMessageSecurity(
		    user, localParty);
	    for (MessageSecurity ms : emailMessageSecurities) {
		if (ms instanceof EmailMessageSecurity) {
		    ((EmailMessageSecurity) ms).removeEmailUser(user);
		}
		if (ms instanceof EdiintMessageSecurity) {
		    ((EdiintMessageSecurity) ms).removeEmailUser(user);
		}
	    }

	}
    }

    /**
     * Replaces the user list with a new empty list instead of clearing the existing one.
     */
    public static void decoupleAll(MessageSecurity ms) {
	if (ms instanceof EmailMessageSecurity) {
	    ((EmailMessageSecurity) ms).setEmailUsers(new ArrayList<EmailUser>());
	}
	if (ms instanceof EdiintMessageSecurity) {
	    ((EdiintMessageSecurity) ms).setEmailUsers(new ArrayList<EmailUser>());
	}
    }

    /**
     * Only the first two pieces of the split are used, so "a@b@c" becomes "a@b" and the part after
     * the second "@" is dropped. An address with no "@" is returned unchanged, and only the domain
     * goes through IDN conversion.
     */
    public static String toUnicode(String emailAddress) {
	String[] userDomain = emailAddress.split("@");
	if (userDomain.length > 1) {
	    return userDomain[0] + "@" + IDN.toUnicode(userDomain[1]);
	}
	return emailAddress;
    }
}
