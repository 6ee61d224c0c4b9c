package com.elronor.collaboration.transport.http;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Looks up and deletes WebDAVUser entities. Instance methods use the namespace fixed at
 * construction, while the static methods take it as an argument.
 */
public class WebDAVUserManager {
	
	/**
	 * <code>Logger</code> to use for logging messages and exceptions.
	 *
	 */
	private static final Logger	logger		= Logger.getLogger(WebDAVUserManager.class);

	/**
	 * May be null. It is passed unchanged to the queries, where null means no namespace filter for
	 * getAllUsers.
	 */
	private String namespace = null;

	// Constructors
	
	/**
	 * Creates a WebDAVUserManager for the specified namespace.  The instance methods of this
	 * manager object use the specified namespace.
	 * 
	 * @param namespace Namespace to be used to group WEBDAV users into 'resource domains'
	 */
	public WebDAVUserManager(String namespace) {
		this.namespace = namespace;
	}

	// Public methods
	
	/**
	 * Attempts to get a particular WebDAVUser, by username.
	 * 
	 * @param username Username of user to get.
	 * @return The WebDAVUser referenced by this username.
	 * @throws WebDAVServerException
	 */
	public WebDAVUser getUserByName(String username) throws WebDAVServerException {
		// Scoped to this manager's namespace, so the same username in another namespace is not
		// found.
		return WebDAVUser.get(this.namespace, username);
	}

	/**
	 * Attempts to get a particular WebDAVUser, by user ID.
	 * Returns null if the ID string could not be parsed or found in persistence.
	 * 
	 * @param webDAVUserId WebDAV user ID
	 * @return The WebDAVUser referenced by this ID.
	 */
	public static WebDAVUser getUserById(String webDAVUserId) {
		try {
			// Long.parseLong throws NumberFormatException for both null and non-numeric text, and
			// that case is logged and mapped to null. An ID with no row also gives null from find.
			return PersistenceUtil.currentEntityManager().find(WebDAVUser.class,
					Long.parseLong(webDAVUserId));
		} catch (NumberFormatException e) {
			logger.error("Could not parse WEBDAV user ID string.", e);
			return null;
		}
	}

	/**
	 * Gets a Collection of all user entries in this manager's namespace.
	 *
	 * @return List of all user entries.
	 */
	public List<WebDAVUser> getAllUsers() throws WebDAVServerException {
		// With a null namespace this returns users from every namespace.
		return getAllUsers(namespace);
	}

	/**
	 * Gets a Collection of all user entries in a given namespace.
	 *
	 * @param namespace limit results to specific namespace
	 * @return List of all user entries in namespace
	 */
	public static List<WebDAVUser> getAllUsers(String namespace) throws WebDAVServerException {
		if (logger.isDebugEnabled()) {
			logger.debug("Querying WebDAVUsers from namespace "
					+ (namespace == null ? "<all>" : "\"" + namespace + "\""));
		}
		try {
			EntityManager dsm = PersistenceUtil.currentEntityManager();
			LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, WebDAVUser.class);

			// Without a namespace, no condition is appended and the query selects every
			// WebDAVUser.
			if (namespace != null) {
				query.appendEQ("namespace", namespace);
			}

			return query.execute();
		} catch (Throwable t) {
			// Any failure, errors included, reaches callers only as WebDAVServerException.
			throw new WebDAVServerException("Error querying WebDAVUsers from namespace "
					+ (namespace == null ? "<all>" : "\"" + namespace + "\""), t);
		}
	}

	/**
	 * Gets a Collection of all user entries for a given party in this manager's namespace.
	 *
	 * @param party the owning party of the WebDAVUsers to be returned
	 * @return List of all user entries for the party
	 */
	public List<WebDAVUser> getAllUsers(Party party) throws WebDAVServerException {
		return getAllUsers(namespace, party);
	}
	
	/**
	 * Gets a Collection of all user entries for a given party in a given namespace.
	 *
	 * @param namespace namespace to return results from (Pass null to return all resource domains.)
	 * @param party the owning party of the WebDAVUsers to be returned
	 * @return List of all user entries for the party
	 */
	public static List<WebDAVUser> getAllUsers(String namespace, Party party)
					throws WebDAVServerException {

		if (logger.isDebugEnabled()) {
			logger.debug("Querying WebDAVUsers "
					+ (party == null ? "not owned by any party (integration users)"
							: "owned by party " + party.getPartyName()));
		}

		try {
			EntityManager dsm = PersistenceUtil.currentEntityManager();
			LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, WebDAVUser.class);

			// Indicate which WebDAVUsers to select based on whether a reference to 
			// a party is passed in.  There are only two possibilities:
			//    if null passed in, only search for WebDAVUsers that aren't owned by parties
			//    if a party is passed in, return only the users owned by that party
			if (party == null) {
				query.appendIsNull("party");
			} else {
				query.appendEQ("party", party);
			}

			// A party condition is always appended first, so appendAnd always has a left operand.
			if (namespace != null) {
				query.appendAnd();
				query.appendEQ("namespace", namespace);
			}

			return query.execute();
		} catch (Throwable t) {
			throw new WebDAVServerException("Error querying WebDAVUsers "
					+ (party == null ? "not owned by any party (integration users)" : "owned by party "
							+ party.getPartyName()), t);
		}
	}
	
	/**
	 * Gets a Collection of all user entries for a given party in a given namespace.
	 *
	 * @param namespace namespace to return results from (Pass null to return all resource domains.)
	 * @param partyId ID of the party to match for WebDAVUsers to be returned.
	 * 			<code>null</code> or blank indicates that non-party-owned users should be returned.
	 * @return List of all user entries for the party
	 */
	public static List<WebDAVUser> getAllUsers(String namespace, String partyId)
			throws WebDAVServerException, PartyManagerException {

		// A blank partyId selects users owned by no party, not all users. The party lookup itself
		// may throw PartyManagerException.
		return getAllUsers(namespace,
				StringUtil.isNullEmptyOrBlank(partyId) ? null : PartyManagerFactory
						.getPartyManager().getPartyById(new PartyId(partyId)));
	}
	
	/**
	 * Deletes the specified WEBDAV user. Automatically removes all references to the WebDAVUser
	 * from WebDAVServerExchangePoint objects where it exists.
	 * 
	 * @param webDAVUser User to be deleted
	 */
	public static void delete(WebDAVUser webDAVUser) {
		if (webDAVUser == null) {
			return;
		}
		
		// First, remove references from WebDAVServerExchangePoint objects
		if (logger.isDebugEnabled()) {
			logger.debug("Removing WebDAVSubdirectory entries from WebDAVServerExchangePoints"
					+ " that reference " + webDAVUser);
		}
		// Subdirectories go first, each through WebDAVSubdirectoryManager.delete, so exchange
		// points referring to them are handled before the user entity is removed.
		for (WebDAVSubdirectory webDAVSubdir : WebDAVSubdirectoryManager.getAll(webDAVUser)) {
			WebDAVSubdirectoryManager.delete(webDAVSubdir);
		}
		
		webDAVUser.remove();
	}
	
	/**
	 * Deletes all of the WEBDAV user objects owned by this party.
	 *
	 * @param party the party that the associated user(s) are part of
	 */
	public static void deleteAll(Party party) {
		if (party == null) {
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Deleting all WEBDAV users associated with party "
					+ party.getPartyName());
		}
		try {
			// A null namespace deletes the party's users in every namespace.
			for (WebDAVUser webDAVUser : WebDAVUserManager.getAllUsers(null, party)) {
				WebDAVUserManager.delete(webDAVUser);
			}
		} catch (Exception e) { // NOSONAR warning suppressed; deliberate action
			logger.debug("Unable to delete all WEBDAV users owned by party "
					+ party.getPartyName() + "; " + e, e);
		}
	}

	/**
	 * Deletes the WEBDAV user instance that contains the given database ID. Automatically removes
	 * all references to the WebDAVUser from WebDAVServerExchangePoint objects where it exists.
	 * 
	 * @param webDAVUserId WEBDAV user ID string corresponding to the WebDAVUser to be deleted
	 * @return <code>true</code> if the WebDAV user instance was successfully deleted, or the user
	 * 			didn't exist; <code>false</code> if the ID is blank or could not be parsed.
	 * @see #delete(WebDAVUser)
	 */
	public static boolean deleteById(String webDAVUserId) {
		if (StringUtil.isNullEmptyOrBlank(webDAVUserId)) {
			return false;
		}

		try {
			Long.parseLong(webDAVUserId);
			WebDAVUser webDAVUser = getUserById(webDAVUserId);
			// A user that is not found counts as success.
			if (webDAVUser != null) {
				delete(webDAVUser);
			}
		} catch (NumberFormatException e) {
			logger.error("Could not parse WEBDAV user ID string.", e);
			return false;
		}
		return true;
	}

	/**
	 * Checks whether a WebDAVUser entity exists in persistence with the given username and within
	 * the namespace assigned to this user manager.  
	 * 
	 * @param username the username to search for in the database
	 * @return <code>true</code> if the username string maps to an existing user; 
	 * 			<code>false</code> if no user found.
	 * @throws WebDAVServerException if there's an error finding the user in the database
	 */
	public boolean doesExist(String username) throws WebDAVServerException {
		return WebDAVUser.get(this.namespace, username) != null;
	}

	@Override
	public String toString() {
		return getClass().getName() + ": namespace=" + this.namespace;
	}
}
