/*
 * Static lookups that resolve an exchange point's message security and the WSBP users, credentials
 * and username-token settings it holds, plus reverse lookups from a WSBP user to its security
 * records and exchange points. Most exchange-based methods follow the path exchange id to
 * ExchangePoint to BusinessProtocol to message security, choosing by the protocol's type string.
 * The reverse path runs persistence queries on the current entity manager, then maps each security
 * record back to its protocol's exchange point. No state is kept between calls.
 */
package com.elronor.webservices.collaboration.ws;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.webservices.collaboration.as4.AS4;
import com.elronor.webservices.collaboration.as4.AS4MessageSecurity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Helper class for BusinessProtocol object.
 */
public class WebservicesMessageSecurityManager {

	/**
	 * Class name used for logging.
	 */
	public static final String CLASS_NAME = "WebservicesMessageSecurityManager";
	/**
	 * Logger object.
	 */
	private static final Logger logger = Logger.getLogger(WebservicesMessageSecurityManager.class);

	/**
	 * Returns a collection of WSBPUser objects associated with the given ExchangePoint. NOTE: If
	 * there are no WSBPUser objects associated, an empty collection will be returned.
	 * 
	 * @param exchangeId
	 *            id of the ExchangePoint
	 * @return List A List of {@link WSBPUser} objects.
	 */
	public static List<WSBPUser> getWSBPUsersForExchangePoint(String exchangeId) {
		// Resolving through getMessageSecurityByExchangeId lets both webservices and AS4 protocols
		// supply users; a failed lookup yields null and so the empty list below.
		WebservicesMessageSecurity sec = getMessageSecurityByExchangeId(exchangeId);

		if (sec != null) {
			return sec.getWsbpUsers();
		}
		return Collections.emptyList();
	}

	/**
	 * Returns the users the security record classes as partner users relative to the exchange
	 * point's owning party, or an empty list when either lookup fails or throws.
	 */
	public static List<WSBPUser> getPartnerWSBPUsersForExchangePoint(String exchangeId) {
		try {
			WebservicesMessageSecurity sec = getMessageSecurityByExchangeId(exchangeId);
			ExchangePoint ep = ExchangePointManager.getInstance().getExchangePoint(exchangeId);
			// Both lookups are needed: the security holds the users and the exchange point
			// supplies the owning party used to split them.
			if (sec != null && ep != null) {
				return sec.getPartnerWSBPUsers(ep.getOwningParty());
			}
		}
		catch (ExchangePointManagerException e) {
			logger.error("Could not get WebservicesMessageSecurity.", e);
		}
		return Collections.emptyList();
	}

	/**
	 * Same as the partner lookup, but returns the users the security treats as belonging to the
	 * owning party.
	 */
	public static List<WSBPUser> getOwnerWSBPUsersForExchangePoint(String exchangeId) {
		try {
			WebservicesMessageSecurity sec = getMessageSecurityByExchangeId(exchangeId);
			ExchangePoint ep = ExchangePointManager.getInstance().getExchangePoint(exchangeId);
			if (sec != null && ep != null) {
				return sec.getOwnerWSBPUsers(ep.getOwningParty());
			}
		}
		catch (ExchangePointManagerException e) {
			logger.error("Could not get WebservicesMessageSecurity.", e);
		}
		return Collections.emptyList();
	}

	/**
	 * True only when the exchange point uses the webservices protocol and its security marks
	 * userId as the default owner user for the owning party.
	 */
	public static boolean isDefaultOwnerWSBPUserForExchangePoint(String exchangeId, String userId) {
		try {
			ExchangePoint ep = ExchangePointManager.getInstance().getExchangePoint(exchangeId);
			BusinessProtocol prot = BusinessProtocol.getInstance(ep);
			// Unlike getMessageSecurityByExchangeId, only the webservices type qualifies here, so
			// an AS4 exchange point gives false.
			if (!prot.getType().equals("webservices")) {
				return false;
			}

			WebservicesMessageSecurity sec = (WebservicesMessageSecurity) prot.getMessageSecurity();

			if (sec == null) {
				return false;
			}
			else {
				return sec.isDefaultOwnerWSBPUser(userId, ep.getOwningParty());
			}
		}
		catch (ExchangePointManagerException e) {
			logger.error("Could not get WebservicesMessageSecurity.", e);
			return false;
		}
	}

	/**
	 * Maps an exchange id to its message security; the result is null when the protocol type is
	 * neither webservices nor AS4, when the protocol has no security, or when the exchange point
	 * lookup throws.
	 */
	public static WebservicesMessageSecurity getMessageSecurityByExchangeId(String exchangeId) {
		WebservicesMessageSecurity sec = null;

		try {
			ExchangePoint ep = ExchangePointManager.getInstance().getExchangePoint(exchangeId);
			BusinessProtocol prot = BusinessProtocol.getInstance(ep);
			if (prot.getType().equals("webservices")) {
				sec = (WebservicesMessageSecurity) prot.getMessageSecurity();
			}
			else if (prot.getType().equals("AS4")) {
				// The AS4 security is assigned to the same variable, so callers receive it through
				// the webservices security type.
				sec = (AS4MessageSecurity) prot.getMessageSecurity();
			}
		}
		catch (ExchangePointManagerException e) {
			logger.error("Could not get WebservicesMessageSecurity.", e);
			return null;
		}

		return sec;
	}

	/**
	 * Returns the first WebservicesMessageSecurity object associated with the given
	 * WSBPUser. NOTE: If there are no WebservicesMessageSecurity objects, null will be
	 * returned.
	 * 
	 * @param wsbpUser
	 *            the WSBPUser
	 * @return WebservicesMessageSecurity
	 */
	public static WebservicesMessageSecurity getFirstMessageSecurity(WSBPUser wsbpUser) {

		if (wsbpUser == null)
			return null;

		EntityManager manager = PersistenceUtil.currentEntityManager();

		LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, WebservicesMessageSecurity.class);
		// Matches each security record whose wsbpUsers collection holds this user.
		query.appendCollectionContains("wsbpUsers", wsbpUser);

		List results = query.execute();

		if (results == null || results.size() == 0) {
			return null;
		}

		// The first record in whatever order the query returns; doesUserHaveExchangePoints only
		// tests it for null.
		return (WebservicesMessageSecurity) results.get(0);
	}

	/** Returns the webservices or AS4 BusinessProtocol that uses the specified message security. */
	private static BusinessProtocol getBusinessProtocol(WebservicesMessageSecurity webservicesMessageSecurity) {
		if (webservicesMessageSecurity == null)
			return null;

		EntityManager manager = PersistenceUtil.currentEntityManager();

		LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, BusinessProtocol.class);
		// A protocol qualifies only if it refers to this security and its class name is the
		// webservices or AS4 protocol class; the block makes the OR group bind before the AND.
		query.appendEQ("messageSecurity", webservicesMessageSecurity);
		query.appendAnd();
		query.appendBeginBlock();
		query.appendEQ("className", Webservices.class.getName()).appendOr();
		query.appendEQ("className", AS4.class.getName()).appendEndBlock();

		return (BusinessProtocol) query.findOnly();
	}

	/**
	 * Returns all WebservicesMessageSecurity objects associated with the given WSBPUser. NOTE: If
	 * there are no WebservicesMessageSecurity objects an empty List will be returned; if the
	 * WSBPUser is null, null is returned.
	 * 
	 * @param wsbpUser
	 *            the WSBPUser
	 * @return List A List of {@link WebservicesMessageSecurity} Objects, or an empty List.
	 */
	public static List<WebservicesMessageSecurity> getAllMessageSecurity(WSBPUser wsbpUser) {
		List<WebservicesMessageSecurity> results = null;

		if (wsbpUser == null)
			return null;

		if (logger.isDebugEnabled())
			logger.debug("Getting all WebservicesMessageSecurity objects associated with " + wsbpUser);

		EntityManager manager = PersistenceUtil.currentEntityManager();

		LegacyQuery<WebservicesMessageSecurity> query = PersistenceUtil.createLegacyQuery(manager, WebservicesMessageSecurity.class);
		query.appendCollectionContains("wsbpUsers", wsbpUser);

		results = query.execute();

		// Returning an empty list here keeps a user with no records distinct from a null user,
		// which is the only case that returns null.
		if (results == null || results.size() == 0)
			results = new ArrayList<WebservicesMessageSecurity>(0);

		return results;
	}

	/** Returns any ExchangePoint objects associated with the specified WSBPUser. */
	public static List<ExchangePoint> getAllExchangePoints(WSBPUser wsbpUser) {
		List<ExchangePoint> eps = new ArrayList<ExchangePoint>();

		final List<WebservicesMessageSecurity> wsMessageSecurities = getAllMessageSecurity(wsbpUser);

		// A null user passes through as null rather than an empty list.
		if (wsMessageSecurities == null)
			return null;

		for (WebservicesMessageSecurity webservicesMessageSecurity : wsMessageSecurities) {
			BusinessProtocol bp = getBusinessProtocol(webservicesMessageSecurity);

			// Security records with no matching webservices or AS4 protocol are skipped, so the
			// result can be shorter than the security list.
			if (bp != null)
				eps.add(bp.getExchangePoint());
		}
		return eps;
	}

	/**
	 * Tests only for at least one security record listing the user, without resolving protocols or
	 * exchange points.
	 */
	public static boolean doesUserHaveExchangePoints(WSBPUser wsbpUser) {
		if (wsbpUser == null)
			return false;

		WebservicesMessageSecurity point = WebservicesMessageSecurityManager.getFirstMessageSecurity(wsbpUser);

		return point != null;
	}

	public static boolean hasNoWsbpServerExchangeUser(String exchangeId) {

		WebservicesMessageSecurity sec = getMessageSecurityByExchangeId(exchangeId);

		// True when the exchange requires a username token but no WSBP user is set up to supply
		// it; the second call resolves the security again from the exchange id.
		return sec != null && sec.shouldIncludeUsernameToken() && getWSBPUsersForExchangePoint(exchangeId).isEmpty();
	}

	public static UsernamePasswordCredentials getUsernamePasswordCredentials(ExchangePoint ep) {
		BusinessProtocol prot = BusinessProtocol.getInstance(ep);
		return getUsernamePasswordCredentials(prot);
	}

	/**
	 * Returns the first stored credential of a webservices protocol's security; AS4 or other
	 * types, a missing security, or a null or empty credential list all give null.
	 */
	public static UsernamePasswordCredentials getUsernamePasswordCredentials(BusinessProtocol prot) {
		WebservicesMessageSecurity sec = null;

		if (prot.getType().equals("webservices")) {
			sec = (WebservicesMessageSecurity) prot.getMessageSecurity();
		}

		return sec != null && sec.getCredentials() != null && sec.getCredentials().size() > 0 ? sec
				.getCredentials().get(0) : null;
	}

	/**
	 * False unless the protocol type is webservices and its security reports a password digest.
	 */
	public static boolean hasUsernameTokenPasswordDigest(ExchangePoint ep) {
		BusinessProtocol prot = BusinessProtocol.getInstance(ep);
		WebservicesMessageSecurity sec = null;

		if (prot.getType().equals("webservices")) {
			sec = (WebservicesMessageSecurity) prot.getMessageSecurity();
		}

		return sec != null ? sec.hasUsernameTokenPasswordDigest() : false;
	}

	/**
	 * False unless the protocol type is webservices and its security asks for a username token;
	 * AS4 exchange points always give false here.
	 */
	public static boolean shouldIncludeUsernameToken(ExchangePoint ep) {
		BusinessProtocol prot = BusinessProtocol.getInstance(ep);
		WebservicesMessageSecurity sec = null;

		if (prot.getType().equals("webservices")) {
			sec = (WebservicesMessageSecurity) prot.getMessageSecurity();
		}

		return sec != null ? sec.shouldIncludeUsernameToken() : false;
	}
}
