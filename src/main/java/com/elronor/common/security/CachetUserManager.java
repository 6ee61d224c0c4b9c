package com.elronor.common.security;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.haboob.util.CollectionUtil;
import com.dalrolia.passportintegration.configuration.PassPortIntegrationConfiguration;
import com.elronor.cachet.Constants;
import com.elronor.cachet.administration.Administrator;
import com.elronor.cachet.administration.Group;
import com.elronor.cachet.administration.Password;
import com.elronor.cachet.administration.PasswordHistory;
import com.elronor.cachet.administration.User;
import com.elronor.cachet.util.Finder;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.common.security.exception.AuthorizationException;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.common.security.exception.InvalidUserIdOrPasswordException;
import com.elronor.common.security.exception.UserExistsException;
import com.elronor.common.security.exception.UserNotFoundException;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.util.PersistenceUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * implementation of the InternalUserManager in terms of the Cachet database.
 *
 */
public class CachetUserManager implements InternalUserManager {

	/**
	 * Define enum for distinctive group types
	 */
	private enum GROUP_TYPE {
		
		/** Groups whose resources contain at least one of the authorizations defined in WEBTRADER_USER_AUTHORIZATIONS */
		WEBTRADERUSER,
		/** Groups whose resources contain none of the authorizations defined in WEBTRADER_USER_AUTHORIZATIONS */
		NORMALUSER
	}

	private String userid;
	private boolean isAdmin;

	private boolean isWebtraderAdmin;
	
	private Administrator admin;

	private static Logger logger = Logger.getLogger(CachetUserManager.class.getName());
	
	private static final String UPDATE_SETTINGS_LOCK = "User.UpdateSettingsLock"; //$NON-NLS-1$

	/**
	 * Constructor
	 * @param cookie 
	 */
	public CachetUserManager (byte[] cookie) {
		User user = null;
		try {
			user = createUser(cookie, null);
		} catch (UserNotFoundException e) {
			return;
		}
		if (user != null) {
			isAdmin = user.isAdministrator();
			isWebtraderAdmin = user.isWebtraderManager();
			userid = user.getUserId();
			if (isAdmin) {
				admin = new Administrator(userid);
			}
			else {
				admin = new Administrator(CycloneApp.getInstance().getLocalUserId());
			}
		}
	}


    /**
     * Finds or creates a User object using the supplied userid. If it creates a new User object, persists it to the database and returns it. 
     * If it finds the User in the database, it returns the User. If it creates a user whose groups have changed since the last log in, 
     * it persists those changes and returns the newly persisted User object.
     *
     * the getUserId does a hit out to the security implementer using the cookie. If
     * the userid pass in is NULL, it uses the NULL to do the getUserId call. So
     * once one call below this happens, the userid variable becomes set then the
     * userid != null
     * 
     * @param cookie
     *            -- if the userid is NULL, it will use the cookie
     * @param userid
     *            --
     * @return a User object
     * @throws UserNotFoundException
     *             - when userid is provided and the user doesn't exist in the Cachet database.
     */
    public static final synchronized User createUser(byte[] cookie,
	    String userid) throws UserNotFoundException {

	boolean invalid = false;

	UserAuthority ua;

	try {
	    ua = ProviderRegistry.getUserAuthority();

	    boolean createMe = userid == null;

	    if ((createMe)) {
		try {
		    //
		    // First, try to create the user. This may be a user that is
		    // in use by the Cachet UserAuthority because of an SSO
		    // configuration.
		    //
		    userid = ua.getUserId(cookie);
		    if (null == userid) {
			ua = ProviderRegistry.getInternalUserAuthority();

			//
			// Perhaps it's a failover/"break the glass" type
			// account?
			//
			userid = ua.getUserId(cookie);
		    }
		} catch (AuthenticationException e) {
		    invalid = true;
		}
	    }

	    User user = null;

	    if (invalid) {
		user = new User(userid);
	    } else {
		user = Finder.findUser(userid);

		if (user == null && !createMe) {
		    throw new UserNotFoundException(
			    "Cannot find Cachet user with id: " + userid //$NON-NLS-1$
				    + ". User not created."); //$NON-NLS-1$
		}

		List<String> roles;
		try {
		    roles = createMe ?

		    ua.getRoles(cookie) : ua.getRoles(
			    CycloneApp.getInstance().getCookie(null, null),
			    userid);
		} catch (final AuthorizationException e) {
		    roles = Collections.emptyList();

		} catch (final AuthenticationException e) {
		    roles = Collections.emptyList();

		}

		if (logger.isDebugEnabled()) {
		    logger.debug("got " + roles.size() + " roles for userid " //$NON-NLS-1$ //$NON-NLS-2$
			    + userid);
		}

		final EntityManager manager = PersistenceUtil
			.currentEntityManager();

		manager.getTransaction().begin();

		if (user == null) {
		    try {
			
    		    user = new User(userid);		   
    		    Administrator	.addAuditTrail(
    		    					userid,
    		    					EventType.Security_User_UserAdded,
    		    					"ByUser", ua.getUserId(cookie), //$NON-NLS-1$
    		    					"ForUser", userid); //$NON-NLS-1$
    							
    		
    		    user.setName(userid, 
    		    				createMe ?
    		    					ua.getUserName(cookie) : 
    		    					ua.getUserName(cookie,	userid));
    		    user.setEmail(userid, createMe ?
    			    			ua.getEmailAddress(cookie) : 
    			    			ua.getEmailAddress(cookie, userid));
    		    
    		} catch (final AuthorizationException e) {
    		    roles = Collections.emptyList();
    		    invalid = true;
    		} catch (final AuthenticationException e) {
    		    roles = Collections.emptyList();
    		    invalid = true;
    		}
		} else {
		    //
		    // Detaching and refreshing to be able to update the roles
		    //
		    try { 
			user.removeAllGroups();
			user.refresh();
		    } catch (Exception e) {
			logger.error("Unable to refresh groups of user " + userid, e); //$NON-NLS-1$
			manager.getTransaction().rollback();
			return user;
		    }
		}

		for (final String role : roles) {
		    if (logger.isDebugEnabled()) {
			logger.debug("searching for group named " + role); //$NON-NLS-1$
		    }

		    final Group group = Finder.findGroupByName(role);

		    if (group == null) {
			if (logger.isDebugEnabled()) {
			    logger.debug("unable to find group named " + role); //$NON-NLS-1$
			}

			continue;
		    }

		    manager.refresh(group);

		    user.refresh();

		    if (logger.isDebugEnabled()) {
			logger.debug("found group named " + role); //$NON-NLS-1$
		    }

		    if (!user.isMember(group)) {
				group.addUser(user);
				logger.warn("Re-connecting UserId " + user.getUserId() + " to group " + role); //$NON-NLS-1$ //$NON-NLS-2$
	
				manager.persist(group);
		    }
		}

		if (PassPortIntegrationConfiguration.getInstance()
				.isAmIntegrated()
				&& !isWebTraderUserOrRegistrantUser(userid)) {

			List<String> permissions;
			try {
				permissions = createMe ?
							ua.getPermissions(cookie) 
							: ua.getPermissions(CycloneApp
									.getInstance()
									.getCookie(null, null),
									userid);
			
			} catch (final AuthorizationException e) {
				permissions = Collections.emptyList();
			} catch (final AuthenticationException e) {
				permissions = Collections.emptyList();
			}

			final List<Group> groups = getGroupsForPermissions(
					Finder.getAllGroups(), permissions);
			for (final Group group : groups) {
				if (!user.isMember(group)) {
					group.addUser(user);
				}
			}
		}
		
		if (invalid) {
		    logger.error("Authentication error creating user " + userid);
		} else {
		    manager.persist(user);
		}
		
		manager.getTransaction().commit();
			
	    }

	    return user;
	} catch (final ConfigurationException e) {
	    logger.error(e.toString(), e);
	    return null;
	}
    }

	/**
	 * Check if a user is allowed to be added
	 */
	public AdministrationResult canAddUser () {
		try {
			checkForAdmin();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.canAddUser());
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}
	
	/**
	 * Indicates whether or not the user is allowed to manage users (add, remove, change password, etc).
	 * 
	 * @return always true
	 */
	public AdministrationResult canManageUsers() {
		AdministrationResult ar = new AdministrationResult();
		ar.setResult(Boolean.TRUE);
		return ar;
	}

	/**
	 * Add a user to the system
	 */
	public AdministrationResult addUser (String userid, String userName, String clearPassword, boolean addWebTraderOrRegistrantUser) {
		try {
			AdministrationResult ar = canAddUser();
			if (ar.isError()) {
				return ar;
			}
			if (User.exists(userid)) {
				throw new UserExistsException("User already exists: " + userid); //$NON-NLS-1$
			}
			Administrator administrator = new Administrator();
			if ((administrator.getIsSsoEnabled() && !addWebTraderOrRegistrantUser) || (administrator.getIsSsoEnabledForWebtraders() && addWebTraderOrRegistrantUser)) {
				checkValidUserId(userid);
			}
			else {
				checkValidUserIdAndPassword(userid, clearPassword, addWebTraderOrRegistrantUser);
			}
			
			User user = new User(userid, userName, clearPassword);
			admin.addUser(this.userid, user);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	/**
	 * Add a user to the system 
	 */
	public AdministrationResult addUser (String userid, String userName, Password encryptedPassword, boolean addingWebTraderUser) {
		try {
			AdministrationResult ar = canAddUser();
			if (ar.isError()) {
				return ar;
			}
			if (User.exists(userid)) {
				throw new UserExistsException("User already exists: " + userid); //$NON-NLS-1$
			}
			isValidUserId(userid, addingWebTraderUser);

			User user = new User(userid, userName, encryptedPassword);
			admin.addUser(this.userid, user);
			return new AdministrationResult();
		} catch (InvalidUserIdOrPasswordException e) {
			logger.debug(null, e);
			return setError(e);
		} catch (UserExistsException e) {
			logger.debug(null, e);
			return setError(e);
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}
	/**
	 * Remove a user from the system
	 */
	public AdministrationResult removeUser (String userid) {
		try {
			checkForAdmin();
			admin.removeUser(this.userid, userid);
			com.elronor.common.security.cache.CacheFlushMessenger.broadcastMessage(
					com.elronor.common.security.cache.FlushMessage.flushUser + "," + userid);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	/**
	 * Retrieve user attributes
	 */
	public AdministrationResult getUserAttribute (String userid, String attributeName) {
		AdministrationResult ar = new AdministrationResult();
		try {
			checkForAdmin(userid);
			User user = admin.getUser(userid);
			if (attributeName.equalsIgnoreCase("userId")) { //$NON-NLS-1$
				ar.setResult(user.getUserId());
			} else if (attributeName.equalsIgnoreCase("name")) { //$NON-NLS-1$
				ar.setResult(user.getName());
			} else if (attributeName.equalsIgnoreCase("email")) { //$NON-NLS-1$
				ar.setResult(user.getEmail());
			} else if (attributeName.equalsIgnoreCase("pseId")) { //$NON-NLS-1$
				ar.setResult(user.getPseIdAsString());
			} else if (attributeName.equalsIgnoreCase("forcePasswordReset")) { //$NON-NLS-1$
				ar.setResult(String.valueOf(user.isResetPasswordOnNextLogin()));
			}
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setUserAttribute(String userid, String attributeName, String attributeValue) {
		return setUserAttribute(userid, attributeName, attributeValue, false);
	}

	
	/**
	 * 
	 * Set user attributes
	 */
	public AdministrationResult setUserAttribute (String userid, String attributeName, String attributeValue, boolean isWebTraderAdmin) {
		try {
			TokenManager.getInstance().getToken(UPDATE_SETTINGS_LOCK + userid);
			
			if (!isWebTraderAdmin) {
				checkForAdmin(userid);
			}
			User user = admin.getUser(userid);
			EntityManager manager = PersistenceUtil.currentEntityManager();
			manager.getTransaction().begin();
			if (attributeName.equalsIgnoreCase("name")) { //$NON-NLS-1$
				user.setName(this.userid, attributeValue);
			} else if (attributeName.equalsIgnoreCase("email")) { //$NON-NLS-1$
				user.setEmail(this.userid, attributeValue);
			} else if (attributeName.equalsIgnoreCase("pseId")) { //$NON-NLS-1$
				user.setPseId(this.userid, attributeValue);
			} else if (attributeName.equalsIgnoreCase("forcePasswordReset")) { //$NON-NLS-1$
				user.setResetPasswordOnNextLogin(this.userid, Boolean.parseBoolean(attributeValue));
			} else {
				AdministrationResult ar = new AdministrationResult();
				ar.setError(true);
				ar.setMessage("Unknown user attribute: " + attributeName); //$NON-NLS-1$
				manager.getTransaction().rollback();
				return ar;
			}
			admin.modifyUser(user);
			manager.getTransaction().commit();
            final UserAuthority userAuthority = ProviderRegistry.getUserAuthority();
            if (userAuthority instanceof CachetUserAuthority) {
                CachetUserAuthority.getCacheManager().flushUser(userid, false);
            }
			return new AdministrationResult();
		} catch (Exception e) {
			logger.error(e, e);
			return setError(e);
		} 
		finally {
			TokenManager.getInstance().returnToken(UPDATE_SETTINGS_LOCK + userid);			
		}
	}

	/**
	 * Retrieve user attributes
	 */
	public AdministrationResult getUserAttributes (String userid) {
		Map<String, String> attribs;
		User user;
		try {
			checkForAdmin(userid);
			user = admin.getUser(userid);
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
		attribs = new HashMap<String, String>();
		attribs.put("userId", user.getUserId()); //$NON-NLS-1$
		attribs.put("name", user.getName()); //$NON-NLS-1$
		attribs.put("email", user.getEmail()); //$NON-NLS-1$
		attribs.put("pseId", user.getPseIdAsString()); //$NON-NLS-1$
		attribs.put("forcePasswordReset", String.valueOf(user.isResetPasswordOnNextLogin())); //$NON-NLS-1$
		AdministrationResult ar = new AdministrationResult();
		ar.setResult(attribs);
		return ar;
	}

	/**
	 * Adds a group with the given name and permissions.
	 */
	public AdministrationResult addGroup (String roleName, String description, Collection<String> permissions) {
		try {
			checkForAdmin();
			Group group = new Group(roleName, description, permissions);
			admin.addGroup(userid, group);
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(group);
			com.elronor.common.security.cache.CacheFlushMessenger.
			broadcastMessage(com.elronor.common.security.cache.FlushMessage.flushAllUsers);
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult removeGroup(String roleId) {
		try {
			checkForAdmin();
			admin.removeGroup(userid, roleId);
			com.elronor.common.security.cache.CacheFlushMessenger.
			broadcastMessage(com.elronor.common.security.cache.FlushMessage.flushAllUsers);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	/**
	 * Add a user to a group
	 */
	public AdministrationResult addUserToGroup (String userid, String groupId) {
		try {
			checkForAdmin();
			Group group = admin.getGroup(groupId);
			User user = admin.getUser(userid);
			EntityManager manager = PersistenceUtil.currentEntityManager();
			manager.getTransaction().begin();
			try {
				group.addUser(user);
				admin.modifyGroup(this.userid, group);
				manager.getTransaction().commit();
			} catch (Exception e) {
				if (manager.getTransaction().isActive()) {
					manager.getTransaction().rollback();
				}
				throw e;
			}
			Administrator.addAuditTrail(userid, EventType.Security_User_UserUpdated, 
					"ByUser", this.userid, "GroupAdded", group.getName(), "ForUser", userid); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			com.elronor.common.security.cache.CacheFlushMessenger.
			broadcastMessage(com.elronor.common.security.cache.FlushMessage.flushUser.toString() +
																				"," + userid);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	/**
	 * Remove user from group
	 */
	public AdministrationResult removeUserFromGroup (String userid, String roleId) {
		try {
			checkForAdmin();
			Group group = admin.getGroup(roleId);
			User user = admin.getUser(userid);
			EntityManager manager = PersistenceUtil.currentEntityManager();
			manager.getTransaction().begin();
			group.removeUser(user);
			admin.modifyGroup(this.userid, group);
			manager.getTransaction().commit();
			Administrator.addAuditTrail(userid, EventType.Security_User_UserUpdated, 
					"ByUser", this.userid, "GroupRemoved", group.getName(), "ForUser", userid); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			com.elronor.common.security.cache.CacheFlushMessenger.
			broadcastMessage(com.elronor.common.security.cache.FlushMessage.flushUser.toString() +
																			"," + userid);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult addPermissionToGroup(String roleId, String permission) {
		try {
			checkForAdmin();
			Group group = admin.getGroup(roleId);
			EntityManager manager = PersistenceUtil.currentEntityManager();
			manager.getTransaction().begin();
			group.addResource(permission);
			admin.modifyGroup(this.userid, group);
			manager.getTransaction().commit();
			com.elronor.common.security.cache.CacheFlushMessenger.
			broadcastMessage(com.elronor.common.security.cache.FlushMessage.flushAllUsers);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult removePermissionFromGroup(String roleId, String permission) {
		try {
			checkForAdmin();
			Group group = admin.getGroup(roleId);
			EntityManager manager = PersistenceUtil.currentEntityManager();
			manager.getTransaction().begin();
			group.removeResource(permission);
			admin.modifyGroup(this.userid, group);
			manager.getTransaction().commit();
			com.elronor.common.security.cache.CacheFlushMessenger.
			broadcastMessage(com.elronor.common.security.cache.FlushMessage.flushAllUsers);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult getLoginRetries() {
		AdministrationResult ar = new AdministrationResult();
		try {
			checkForAdmin();
			ar.setResult(admin.getLoginRetries());
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult getSessionLength() {
		try {
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.getSessionLength());
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult getLockoutLength() {
		try {
			checkForAdmin();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.getLockoutLength());
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult getAuditRetentionDays() {
		try {
			checkForAdmin();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.getAuditRetentionDays());
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult isAllowConcurrentSessions() {
		try {
			checkForAdmin();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.isAllowConcurrentSessions());
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult getUserIdMinLength() {
		return getUserIdMinLength(""); //$NON-NLS-1$
	}

	public AdministrationResult getUserIdMinLength(String prefix) {
		try {
			checkForAdmin();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.getUserIdMinLength(prefix));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult getUserPasswordMinLength() {
		return getUserPasswordMinLength(""); //$NON-NLS-1$
	}

	public AdministrationResult getUserPasswordMinLength(String prefix) {
		try {
			checkForAdmin();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.getUserPasswordMinLength(prefix));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult getPasswordHistoryDepth() {
		return getPasswordHistoryDepth(""); //$NON-NLS-1$
	}

	public AdministrationResult getPasswordHistoryDepth(String prefix) {
		try {
			checkForAdmin();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.getPasswordHistoryDepth(prefix));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult getPasswordHistoryDays() {
		return getPasswordHistoryDays(""); //$NON-NLS-1$
	}

	public AdministrationResult getPasswordHistoryDays(String prefix) {
		try {
			checkForAdmin();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.getPasswordHistoryDays(prefix));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult getPasswordResetDays() {
		return getPasswordResetDays(""); //$NON-NLS-1$
	}

	public AdministrationResult getPasswordResetDays(String prefix) {
		try {
			checkForAdmin();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.getPasswordResetDays(prefix));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult isResetPasswordFirstLogin() {
		return isResetPasswordFirstLogin(""); //$NON-NLS-1$
	}

	public AdministrationResult isResetPasswordFirstLogin(String prefix) {
		try {
			checkForAdmin();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.isResetPasswordFirstLogin(prefix));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult isRequirePasswordContainMixedAlpha() {
		return isRequirePasswordContainMixedAlpha(""); //$NON-NLS-1$
	}

	public AdministrationResult isRequirePasswordContainMixedAlpha(String prefix) {
		try {
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.isRequirePasswordContainMixedAlpha(prefix));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult isRequirePasswordContainNumeric() {
		return isRequirePasswordContainNumeric(""); //$NON-NLS-1$
	}

	public AdministrationResult isRequirePasswordContainNumeric(String prefix) {
		try {
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.isRequirePasswordContainNumeric(prefix));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult isRequirePasswordNotContainUserId() {
		return isRequirePasswordNotContainUserId(""); //$NON-NLS-1$		
	}

	public AdministrationResult isRequirePasswordNotContainUserId(String prefix) {
		try {
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.isRequirePasswordNotContainUserId(prefix));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult isRequirePasswordContainSpecialCharacters() {
		return isRequirePasswordContainSpecialCharacters(""); //$NON-NLS-1$
	}

	public AdministrationResult isRequirePasswordContainSpecialCharacters(String prefix) {
		try {
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.isRequirePasswordContainSpecialCharacters(prefix));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult getPasswordSpecialCharacters() {
		return getPasswordSpecialCharacters(""); //$NON-NLS-1$
	}

	public AdministrationResult getPasswordSpecialCharacters(String prefix) {
		try {
			checkForAdmin();
			return getPasswordSpecialCharactersWithoutAdminCheck(prefix);
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}
	
	private AdministrationResult getPasswordSpecialCharactersWithoutAdminCheck(String prefix) {
		try {
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.getPasswordSpecialCharacters(prefix));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult getInactiveUserDisableDays() {
		return getInactiveUserDisableDays(""); //$NON-NLS-1$
	}

	public AdministrationResult getInactiveUserDisableDays(String prefix) {
		try {
			checkForAdmin();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.getInactiveUserDisableDays(prefix));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult isAllUsersResetPasswordsNextLogin(){
		try {
			checkForAdmin();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.isAllUsersResetPasswordsNextLogin());
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}
	
	public AdministrationResult setLoginRetries(int retries) {
		try {
			checkForAdmin();
			admin.setLoginRetries(userid, retries);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setSessionLength(int sessionLength) {
		try {
			checkForAdmin();
			admin.setSessionLength(userid, sessionLength);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setLockoutLength(int lockoutLength) {
		try {
			checkForAdmin();
			admin.setLockoutLength(userid, lockoutLength);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setAuditRetentionDays(int days) {
		try {
			checkForAdmin();
			admin.setAuditRetentionDays(userid, days);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setAllowConcurrentSessions(boolean allow) {
		try {
			checkForAdmin();
			admin.setAllowConcurrentSessions(userid, allow);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setUserIdMinLength(int length) {
		return setUserIdMinLength(length, ""); //$NON-NLS-1$
	}

	public AdministrationResult setUserIdMinLength(int length, String prefix) {
		try {
			checkForAdmin();
			admin.setUserIdMinLength(userid, length, prefix);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setUserPasswordMinLength(int length) {
		return setUserPasswordMinLength(length, ""); //$NON-NLS-1$
	}

	public AdministrationResult setUserPasswordMinLength(int length, String prefix) {
		try {
			checkForAdmin();
			admin.setUserPasswordMinLength(userid, length, prefix);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setPasswordHistoryDepth(int depth) {
		return setPasswordHistoryDepth(depth, ""); //$NON-NLS-1$
	}

	public AdministrationResult setPasswordHistoryDepth(int depth, String prefix) {
		try {
			checkForAdmin();
			admin.setPasswordHistoryDepth(userid, depth, prefix);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setPasswordHistoryDays(int days) {
		return setPasswordHistoryDays(days, ""); //$NON-NLS-1$
	}

	public AdministrationResult setPasswordHistoryDays(int days, String prefix) {
		try {
			checkForAdmin();
			admin.setPasswordHistoryDays(userid, days, prefix);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setPasswordResetDays(int days) {
		return setPasswordResetDays(days, ""); //$NON-NLS-1$
	}

	public AdministrationResult setPasswordResetDays(int days, String prefix) {
		try {
			checkForAdmin();
			admin.setPasswordResetDays(userid, days, prefix);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setResetPasswordFirstLogin(boolean reset) {
		return setResetPasswordFirstLogin(reset, ""); //$NON-NLS-1$
	}

	public AdministrationResult setResetPasswordFirstLogin(boolean reset, String prefix) {
		try {
			checkForAdmin();
			admin.setResetPasswordFirstLogin(userid, reset, prefix);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setRequirePasswordContainMixedAlpha(boolean reset) {
		return setRequirePasswordContainMixedAlpha(reset, ""); //$NON-NLS-1$
	}

	public AdministrationResult setRequirePasswordContainMixedAlpha(boolean reset, String prefix) {
		try {
			checkForAdmin();
			admin.setRequirePasswordContainMixedAlpha(userid, reset, prefix);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setRequirePasswordContainNumeric(boolean reset) {
		return setRequirePasswordContainNumeric(reset, ""); //$NON-NLS-1$
	}

	public AdministrationResult setRequirePasswordContainNumeric(boolean reset, String prefix) {
		try {
			checkForAdmin();
			admin.setRequirePasswordContainNumeric(userid, reset, prefix);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setRequirePasswordNotContainUserId(boolean containId) {
		return setRequirePasswordNotContainUserId(containId, ""); //$NON-NLS-1$
	}

	public AdministrationResult setRequirePasswordNotContainUserId(boolean containId, String prefix) {
		try {
			checkForAdmin();
			admin.setRequirePasswordNotContainUserId(userid, containId, prefix);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setRequirePasswordContainSpecialCharacters(boolean reset) {
		return setRequirePasswordContainSpecialCharacters(reset, ""); //$NON-NLS-1$
	}

	public AdministrationResult setRequirePasswordContainSpecialCharacters(boolean reset, String prefix) {
		try {
			checkForAdmin();
			admin.setRequirePasswordContainSpecialCharacters(userid, reset, prefix);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setPasswordSpecialCharacters(String specialCharacters) {
		return setPasswordSpecialCharacters(specialCharacters, ""); //$NON-NLS-1$
	}

	public AdministrationResult setPasswordSpecialCharacters(String specialCharacters, String prefix) {
		try {
			checkForAdmin();
			admin.setPasswordSpecialCharacters(userid, specialCharacters, prefix);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setInactiveUserDisableDays(int days) {
		return setInactiveUserDisableDays(days, ""); //$NON-NLS-1$
	}

	public AdministrationResult setInactiveUserDisableDays(int days, String prefix) {
		try {
			checkForAdmin();
			admin.setInactiveUserDisableDays(userid, days, prefix);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult setAllUsersResetPasswordsNextLogin(boolean reset){
		try {
			checkForAdmin();
			admin.setAllUsersResetPasswordsNextLogin(userid, reset);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult isAdministrator() {
		AdministrationResult ar = new AdministrationResult();
		ar.setResult(isAdmin);
		return ar;
	}

	/**
	 * Unlocks the given user. Cachet finds users by user ID. If not found,
	 * they are not unlocked.
	 * 
	 * @param userid
	 * @return
	 */
	public AdministrationResult unlockUser(String userid) {
		try {
			checkForAdmin();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.unlockUser(this.userid, userid));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}
	
	public AdministrationResult lockoutUser(String userid) {
		try {
			checkForAdmin();
			admin.lockoutUser(this.userid, userid);
			com.elronor.common.security.cache.CacheFlushMessenger.
			broadcastMessage(com.elronor.common.security.cache.FlushMessage.flushUser.toString() +
																			"," + userid);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}
	
	public AdministrationResult setUserEnabled(String userid, boolean enabled) {
		try {
			checkForAdmin();
			admin.setUserEnabled(this.userid, userid, enabled);
			com.elronor.common.security.cache.CacheFlushMessenger.
			broadcastMessage(com.elronor.common.security.cache.FlushMessage.flushUser.toString() +
					   													 		"," + userid);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}
	
	public AdministrationResult isDisabled(String userid) {
		try {
			checkForAdmin();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.isDisabled(userid));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}		
	}

	/**
	 * 
	 * @param userid identifier for the user for which we are changing the password
	 * @param newPassword new password to assign to user
	 * @param oldPassword old password of user
	 * @param requireOldPassword does verification of old password proceed?
	 */
	public AdministrationResult changePassword(String userid, String newPassword, String oldPassword, boolean requireOldPassword) {
		return changePassword(userid, newPassword, oldPassword, requireOldPassword, false);
	}
	
	/**
	 * 
	 * @param userid identifier for the user for which we are changing the password
	 * @param newPassword new password to assign to user
	 * @param oldPassword old password of user
	 * @param requireOldPassword does verification of old password proceed?
	 */
	public AdministrationResult changePassword(String userid, String newPassword, String oldPassword, boolean requireOldPassword, boolean isWebTraderAdmin) {
		try {
			if (!this.userid.equals(userid) && !isWebTraderAdmin) {
				checkForAdmin();
			}
			checkOldPassword(userid, oldPassword, requireOldPassword);
			checkValidPassword(newPassword, userid);
			admin.changePassword(this.userid, userid, newPassword);
			com.elronor.common.security.cache.CacheFlushMessenger.
			broadcastMessage(com.elronor.common.security.cache.FlushMessage.flushUser.toString() +
																		"," + userid);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}
	
	/**
	 * 
	 * @param changerPassword password of changer
	 * @param requireChangerPassword does verification of changer password proceed?
	 * @param changeeUserId identifier for the user for which we are changing the password
	 * @param changeeNewPassword new password to assign to user
	 * @param changeeOldPassword old password of user
	 * @param requireChangeeOldPassword does verification of old changee password proceed?
	 */
	public AdministrationResult changePassword (String changerPassword, boolean requireChangerPassword, String changeeUserId, String changeeNewPassword,
			String changeeOldPassword, boolean requireChangeeOldPassword, boolean isWebTraderAdmin){
		try {
			if (!userid.equals(changeeUserId) && !isWebTraderAdmin) {
				checkForAdmin();
			}
			checkChangerPassword(userid, changerPassword, requireChangerPassword);
			checkOldPassword(changeeUserId, changeeOldPassword, requireChangeeOldPassword);
			checkValidPassword(changeeNewPassword, changeeUserId);
			admin.changePassword(userid, changeeUserId, changeeNewPassword);
			com.elronor.common.security.cache.CacheFlushMessenger.
			broadcastMessage(com.elronor.common.security.cache.FlushMessage.flushUser.toString() +
																		"," + changeeUserId);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}
	
	private void checkChangerPassword(String userid, String password, boolean requirePassword) throws InvalidUserIdOrPasswordException {
		if (requirePassword) {
			try {
				checkPassword(userid, password);
			} catch (InvalidUserIdOrPasswordException e) {
				throw new InvalidUserIdOrPasswordException("Cannot change password.  The required password of the logged-in user is not correct.");
			}		
		}
	}
	
	private void checkOldPassword(String userid, String oldPassword, boolean requireOldPassword) throws InvalidUserIdOrPasswordException {
		if (requireOldPassword) {
			try {
				checkPassword(userid, oldPassword);
			} catch (InvalidUserIdOrPasswordException e) {
				throw new InvalidUserIdOrPasswordException("Cannot change password.  The required old password of user is not correct.");
			}
		}
	}
	
	private void checkPassword(String userid, String oldPassword) throws InvalidUserIdOrPasswordException {
		if (StringUtils.isBlank(oldPassword)) {
			throw new InvalidUserIdOrPasswordException();
		}
		User user = Finder.findUser(userid);
		if (!user.getPassword().equals(Password.create(oldPassword))) {
			throw new InvalidUserIdOrPasswordException();
		}
	}

	/**
	 * Changes the password of the currently logged in user
	 * 
	 * @param oldPassword -- previous password
	 * @param newPassword -- new password
	 * @param requireOldPassword -- does verification of the old password proceed
	 * @return -- AdministrationResult
	 */
	public AdministrationResult changePassword(String newPassword, String oldPassword, boolean requireOldPassword) {
		try {
			checkForAdmin();
			checkOldPassword(userid, oldPassword, requireOldPassword);
			checkValidPassword(newPassword, userid);
			admin.changePassword(userid, userid, newPassword);
			com.elronor.common.security.cache.CacheFlushMessenger.
			broadcastMessage(com.elronor.common.security.cache.FlushMessage.flushUser.toString() +
																		"," + userid);
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult getGroups() {
		return getTheGroups(GROUP_TYPE.NORMALUSER);
	}
	
	public AdministrationResult getWebtraderGroups() {
		return getTheGroups(GROUP_TYPE.WEBTRADERUSER);
	}
	
	private AdministrationResult getTheGroups(Enum whichType) {
		try {
			EntityManager em = PersistenceUtil.currentEntityManager();					
			StringBuilder qsb = new StringBuilder("SELECT DISTINCT g FROM Group g WHERE ("); //$NON-NLS-1$
			// For normal groups {0} becomes NOT and {1} AND, selecting groups that hold none of the
			// WebTrader user authorizations. For WebTrader groups {0} is empty and {1} OR, selecting
			// groups that hold at least one of them.
			for(Iterator i = Constants.WEBTRADER_USER_AUTHORIZATIONS.iterator(); i.hasNext();){
			   	String auth = (String) i.next();
			   	qsb.append(" ''" + auth + "'' {0} MEMBER OF g.resources");
			    if (i.hasNext()) {
			    	qsb.append(" {1}"); //$NON-NLS-1$
			    }
			   }
			qsb.append(" ) AND g.id <> ''" + "1112223334445.999.elronor.com.cachet.webtraderuser" + "''"); //$NON-NLS-1$	//$NON-NLS-2$	
			qsb.append(" ORDER BY g.name"); //$NON-NLS-1$
			
			TypedQuery<Group> q;
			if(whichType.equals(GROUP_TYPE.NORMALUSER)){
				q = em.createQuery(MessageFormat.format(qsb.toString(), "NOT", "AND"), Group.class); //$NON-NLS-1$ //$NON-NLS-2$
			}else{
				q = em.createQuery(MessageFormat.format(qsb.toString(), "", "OR"), Group.class); 	 //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			List<Group> groupsToReturn = q.getResultList();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(groupsToReturn);
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult getGroup(String roleId) {
		try {
			checkForAdmin();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.getGroup(roleId));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult modifyGroup(Group group) {
		try {
			checkForAdmin();
			EntityManager manager = PersistenceUtil.currentEntityManager();
			manager.getTransaction().begin();
			admin.modifyGroup(userid, group);
			manager.getTransaction().commit();
			com.elronor.common.security.cache.CacheFlushMessenger.
			broadcastMessage(com.elronor.common.security.cache.FlushMessage.flushAllUsers);		
			return new AdministrationResult();
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult getGroups(String userid) {
		try {
			checkForAdmin();
			User user = admin.getUser(userid);
			Set groups = user.getGroups();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(groups);
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	public AdministrationResult isLockedOut(String userid) {
		try {
			checkForAdmin();
			AdministrationResult ar = new AdministrationResult();
			ar.setResult(admin.isLockedout(userid));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	private AdministrationResult setError(Exception e) {
		AdministrationResult ar = new AdministrationResult();
		ar.setError(true);
		ar.setMessage(e.toString());
		ar.setResult(e);
		return ar;
	}

	public AdministrationResult getUserPreference(String userid, String componentId, String key) {
		AdministrationResult ar = new AdministrationResult();
		try {
			User user = admin.getUser(userid);
			ar.setResult(user.getPreference(componentId, key));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}
	
	/**
	 * 	Update a user setting/property.  This method will get a token so that it is locked.  If making
	 * many calls, make sure to get a token so the method will not be blocked.
	 * 
	 *	@param userid
	 *	@param componentId
	 *	@param key
	 *	@param value
	 *	@return
	 */
	public AdministrationResult setUserPreference(String userid, String componentId, String key, String value) {
		try {
			TokenManager.getInstance().getToken(UPDATE_SETTINGS_LOCK + userid);
			AdministrationResult ar = new AdministrationResult();
			EntityManager manager = PersistenceUtil.currentEntityManager();
			try{
				// Look up the user
				User user = admin.getUser(userid);
				boolean isUserTransactional = PersistenceUtil.isTransactional(user);
				// Start a database transaction
				manager.getTransaction().begin();
				// Refresh the user if it is not transactional (this makes it linked to the underlying
				// database so we can modify without persisting, change fields, etc.)
				if (!isUserTransactional) {
					manager.refresh(user);
				}
				
				// Check to see if the user setting we are trying to update exists
				com.elronor.cachet.administration.Preference existingPreference = user.getPreference(componentId, key);
				
				// If the preference already has the requested value, nothing needs to change
				if (existingPreference != null && existingPreference.getValue() != null && existingPreference.getValue().equals(value)) {
					ar.setResult(user.getPreferences(componentId));
					manager.getTransaction().commit();
				} else {
					if (existingPreference != null && !PersistenceUtil.isTransactional(existingPreference)) {
						manager.refresh(existingPreference);
					}
					
					// If the value we are trying to set is blank, we need to remove the existing value
					if (StringUtils.isBlank(value)) {
						if (existingPreference != null) {
							// Remove the existing setting from the user
							user.removePreference(existingPreference);
						}
					} else {
						// Add a new setting to the user and store it
					user.addPreference(new com.elronor.cachet.administration.Preference(user, componentId, key, value));
					}
					
					// Now modify the user. This will either remove the preference or update it (since its
					// unique in the database, its really an update)
					admin.modifyUser(user);
					// commit the transaction
					manager.getTransaction().commit();
					
					if (key.equals("tx:Send_Rejections")) { //$NON-NLS-1$
						// Log to audit trail
						Administrator.addAuditTrail(
										userid, EventType.Security_User_UserUpdated,
										"ByUser", this.userid,
										"SendEmailForRejectedDocs", value,
										"ForUser", userid); //$NON-NLS-1$ //$NON-NLS-2$
					}
					
					ar.setResult(user.getPreferences(componentId));
				}
				
				return ar;
			} catch(Exception e) {
				if (manager.getTransaction().isActive()) {
					manager.getTransaction().rollback();
				}
				logger.debug(null, e);
				return setError(e);
			}
		} finally {
			TokenManager.getInstance().returnToken(UPDATE_SETTINGS_LOCK + userid);
		}
	}

	public AdministrationResult removeUserPreference(String userid, String componentId, String key, String value) {
		AdministrationResult ar = new AdministrationResult();
		try {
			User user = admin.getUser(userid);
			EntityManager manager = PersistenceUtil.currentEntityManager();
			manager.getTransaction().begin();
			user.removePreference(new com.elronor.cachet.administration.Preference(user, componentId, key, value));
			admin.modifyUser(user);
			manager.getTransaction().commit();
			ar.setResult(user.getPreferences(componentId));
			return ar;
		} catch (Exception e) {
			logger.debug(null, e);
			return setError(e);
		}
	}

	private void checkForAdmin(String userid) {
		if (!this.userid.equalsIgnoreCase(userid)) {
			checkForAdmin();
		}
	}

	private void checkForAdmin() {
		if (!isAdmin && !isWebtraderAdmin) {
			
			if (logger.isDebugEnabled()) {
				logger.debug("userid[" + userid + "] is not a cachet admin.  isAdmin [" + isAdmin + "], isWebtraderAdmin[" + isWebtraderAdmin + "]");			
			}
			
			throw new RuntimeException(userid + " is not a Cachet administrator");
		}
	}
	
	/**
	 * Checks to see if the username/password combination is valid. If so, no error is thrown. If not, a
	 * InvalidUserIdOrPasswordException is thrown. If the database cannot be accessed, an exception is thrown.
	 * @param userId 
	 * @param password
	 * @throws InvalidUserIdOrPasswordException
	 * @throws ConfigurationException
	 */
	public void checkValidUserIdAndPassword(String userId, String password, boolean addWebTraderOrRegistrantUser) throws InvalidUserIdOrPasswordException, ConfigurationException {
		isValidUserId(userId, addWebTraderOrRegistrantUser);
		isValidPassword(password, userId, addWebTraderOrRegistrantUser);
	}

	public void checkValidUserId(String userId) throws InvalidUserIdOrPasswordException, ConfigurationException{
		isValidUserId(userId, false);
	}
	
	/**
	 * Checks to see if the provided password is valid. Note: the username must be in the database for this to work
	 * correctly.
	 * 
	 */
	private void checkValidPassword(String password, String userId) throws InvalidUserIdOrPasswordException, ConfigurationException {
		isValidPassword(password, userId, false);
	}
	
	/**
	 * Checks to see if the userId is valid. If so, returns true and no exception is thrown. If not, throws an exception
	 * @param userId
	 * @return
	 * @throws InvalidUserIdOrPasswordException
	 * @throws ConfigurationException
	 */
	private boolean isValidUserId(String userId, boolean addWebTraderOrRegistrantUser) throws InvalidUserIdOrPasswordException, ConfigurationException {
		return isValidUserIdLength(userId, addWebTraderOrRegistrantUser) && isValidUserIdContent(userId);
	}
	
	/**
	 * Checks to see if the password is valid. If so, returns true and no exception is thrown. If not, throws an exception
	 * @param userId
	 * @return
	 * @throws InvalidUserIdOrPasswordException
	 * @throws ConfigurationException
	 */
	private boolean isValidPassword(String password, String userId, boolean addWebTraderOrRegistrantUser) throws InvalidUserIdOrPasswordException, ConfigurationException {
		return isValidPasswordLength(password, userId, addWebTraderOrRegistrantUser) &&
			isValidPasswordContent(password, userId, addWebTraderOrRegistrantUser) && 
			isValidPasswordHistory(password, userId, addWebTraderOrRegistrantUser);
	}
	
	/**
	 * Check if the password  is valid in accordance with the password history settings.
	 */
	private boolean isValidPasswordHistory(String password, String userId, boolean addWebTraderOrRegistrantUser) throws InvalidUserIdOrPasswordException {
		return PasswordHistory.isValidPasswordHistory(password, userId, addWebTraderOrRegistrantUser);
	}
	
	/**
	 * Checks the length of the userId to make sure it is within the length requirements. returns true if the check is successful. If not, an exception
	 * is thrown
	 */
	private boolean isValidUserIdLength(String userId, boolean addWebTraderOrRegistrantUser) throws InvalidUserIdOrPasswordException, ConfigurationException { 
		int minLength;
		if (addWebTraderOrRegistrantUser) {
			minLength = admin.getUserIdMinLength("wt"); //$NON-NLS-1$
		}
		else {
			minLength = admin.getUserIdMinLength();
		}
		if (userId.length() >= minLength) {
			return true;
		}
		throw new InvalidUserIdOrPasswordException("The user ID must be at least " + minLength + " characters in length.");
	}
	
	/**
	 * Checks to see if the provided userid is valid. If not, throws an exception. If so, returns true.
	 * @param userId
	 * @return
	 * @throws InvalidUserIdOrPasswordException
	 */
	private boolean isValidUserIdContent(String userId) throws InvalidUserIdOrPasswordException {
		if (isPrintable(userId)) {
			return true;
		}
		throw new InvalidUserIdOrPasswordException("The user ID must contain only printable characters.");
	}
	
	/**
	 * Checks the length of the password to determine if it is within the length requirements. If it is, returns true. If not
	 * an exception is thrown.
	 */
	private boolean isValidPasswordLength(String password, String userid, boolean addWebTraderOrRegistrantUser) throws InvalidUserIdOrPasswordException, ConfigurationException {
		int minLength;
		if(addWebTraderOrRegistrantUser || isWebTraderUser(userid)){
			minLength = admin.getUserPasswordMinLength("wt"); //$NON-NLS-1$
		}else{
			minLength = admin.getUserPasswordMinLength();
		}
		
		if (password.length() >= minLength) {
			return true;
		}
		throw new InvalidUserIdOrPasswordException("The password must be at least " + minLength + " characters in length.");
	}
	
	/**
	 * Checks to see if the contents of the password are valid in accordance with the various
	 * rules on the Administration panel. If not, an exception is thrown.
	 * Algorithm:<br/>
	 * <ol><li>Get the various configuration settings through the administration object.<p/>
	 * <li>Indicates whether the various password qualities are in or not via functions like hasProperMixedCharacters(...), hasProperNumericCharacters(...),
	 *    hasProperSpecialCharacters(...).<p/>
	 * <li>Check the weakest configurations first:<br/>
	 * 	   (a) If there are no special character requirements, look for illegal characters<br/>
	 *     (b) See if the password contains the userid. If so, and the configuration is set to not contain the user ID, throw an exception
	 * <li>Check the strongest requirements next<br/>
	 * 	   (c) if the mixed, numeric, and special character requirements are all met, return true
	 *     (d) If they are missing, throw an exception</ol>
	 *
	 *   Note that if we don't meet criteria, we MUST throw an exception. We have no choice - we have to abort on error. That means we have to know what
	 *   in the criteria we didn't meet so that we can report it to the user. So, as a first step, we check all of the requirements vs. the string
	 *   and determine if each criterion was met or not. Then we check those bits in one single IF to see if the criteria for the password were met.
	 *   If we met criteria, all is well and we are done. If not, we plow through the criteria again and determine which pieces of criteria were NOT met
	 *   and use that to build an error that tells the user exactly what they need to fix to make the password legal.
	 */
	
	private boolean isValidPasswordContent(String password, String userId, boolean addWebTraderOrRegistrantUser) throws InvalidUserIdOrPasswordException {
		// Indicate initially whether all of the requirements are met or not
		boolean isWebTraderUser = addWebTraderOrRegistrantUser || isWebTraderUser(userId);
		boolean hasMixedCharacters = hasProperMixedCharacters(password, (isWebTraderUser ? "wt" : ""));
		boolean hasNumeric = hasProperNumericCharacters(password, (isWebTraderUser ? "wt" : ""));
		boolean hasSpecial = hasProperSpecialCharacters(password, (isWebTraderUser ? "wt" : ""));
		boolean requireMixedLetters = (Boolean)isRequirePasswordContainMixedAlpha((isWebTraderUser ? "wt" : "")).getResult();
		boolean requireNumbers = (Boolean)isRequirePasswordContainNumeric((isWebTraderUser ? "wt" : "")).getResult();
		boolean requireSpecialCharacters = (Boolean)isRequirePasswordContainSpecialCharacters((isWebTraderUser ? "wt" : "")).getResult();
		boolean passwordCantContainUserId = (Boolean)isRequirePasswordNotContainUserId((isWebTraderUser ? "wt" : "")).getResult();
		// Without a special character requirement only printable characters are accepted
		if (!requireSpecialCharacters && !isPrintable(password)) {
			throw new InvalidUserIdOrPasswordException("The password must contain only printable characters.");
		}
		if (passwordCantContainUserId && containsSubstring(password, userId)) {
			throw new InvalidUserIdOrPasswordException("The user ID must not be contained within the password.");
		}
		if (hasMixedCharacters && hasNumeric && hasSpecial) {
			return true;
		}
		
		// The checking algorithm has determined that some portion of the various password requirements are not met.
		// If that is true, we now determine what to say to the user to ask them to fix the password
		boolean oneErrorFound = false;
		String errMessage = "The password must contain at least ";
		if (requireMixedLetters) {
			oneErrorFound = true;
			errMessage += "one uppercase character, one lowercase character";
		}
		if (requireNumbers) {
			if (oneErrorFound) {
				errMessage += ", "; //$NON-NLS-1$
			}
			else {
				oneErrorFound = true;
			}
			errMessage += "one numeric character";
		}
		if (requireSpecialCharacters) {
			if (oneErrorFound) {
				errMessage += ", "; //$NON-NLS-1$
			}
			else {
				oneErrorFound = true;
			}
			errMessage += "one of these special characters: ";
			AdministrationResult ar = getPasswordSpecialCharactersWithoutAdminCheck((isWebTraderUser ? "wt" : ""));
			String specialCharacters = (String)ar.getResult();
			errMessage += specialCharacters;
		}
		throw new InvalidUserIdOrPasswordException(errMessage);
	}
	
	
	/**
	 * Indicates whether all of the characters in the input string [value] are printable characters (think ASCII here) and returns true if so. Returns false otherwise.
	 */
	private boolean isPrintable(String value) {
		for (int i = 0; i < value.length(); i++) {
			if (!isPrintable(value.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Tests to see if the character [c] is a printable character and returns true if so. Returns false otherwise.
	 */
	private boolean isPrintable(char c) {
		return (c >= ' ' && c <= '~');
	}
	
	/**
	 * Indicates whether the string [value] has properly mixed characters and returns true in that case. Returns false otherwise.
	 * The real justification for this function is to avoid calling another function many times and needing a complex boolean
	 * predicate to be built. By using functions which return true when a condition is not required, we simplify the programming
	 * by one more level.
	 */
	private boolean hasProperMixedCharacters(String value, String prefix) {
		AdministrationResult ar = isRequirePasswordContainMixedAlpha(prefix);
		boolean requireMixedCharacters = (Boolean)ar.getResult();
		if (!requireMixedCharacters) {
			return true;
		}
		boolean isLower = Pattern.matches(".*[a-z].*", value);
		boolean isUpper = Pattern.matches(".*[A-Z].*", value);
		return (isLower && isUpper);
	}

	/**
	 * Indicates whether the string [value] has proper numeric characters and returns true in that case. Returns false otherwise.
	 * The real justification for this function is to avoid calling another function many times and needing a complex boolean
	 * predicate to be built. By using functions which return true when a condition is not required, we simplify the programming
	 * by one more level.
	 */
	private boolean hasProperNumericCharacters(String value, String prefix) {
		AdministrationResult ar = isRequirePasswordContainNumeric(prefix);
		boolean requireNumeric = (Boolean)ar.getResult();
		if (!requireNumeric) {
			return true;
		}
		return Pattern.matches(".*\\p{Digit}.*", value);
	}
	
	/**
	 * Indicates whether the string [value] has proper special characters and returns true in that case. Returns false otherwise.
	 * The real justification for this function is to avoid calling another function many times and needing a complex boolean
	 * predicate to be built. By using functions which return true when a condition is not required, we simplify the programming
	 * by one more level.
	 */
	private boolean hasProperSpecialCharacters(String value, String prefix) {
		AdministrationResult ar = isRequirePasswordContainSpecialCharacters(prefix);
		boolean requireSpecialCharacters = (Boolean)ar.getResult();
		if (!requireSpecialCharacters) {
			return true;
		}
		ar = getPasswordSpecialCharactersWithoutAdminCheck(prefix);
		String specialCharacters = (String)ar.getResult();
		for (int i = 0; i < specialCharacters.length(); i++) {
			if (value.indexOf(specialCharacters.charAt(i)) != -1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Indicates whether the string [value] contains the substring [subStr] and returns true in that case. Returns false otherwise.
	 */
	private boolean containsSubstring(String value, String subStr) {
		return (value.indexOf(subStr) != -1);
	}	
	
	/**
	 * Does a simple determination of whether the userId is from a WebTrader or Registrant user or not. The objective is to determine
	 * if the user is from WebTrader and only from WebTrader or not. If not, this method returns false.
	 * @param userId Unique id of the user.
	 * @return
	 */
	public static boolean isWebTraderUserOrRegistrantUser(String userId) {
		return !StringUtils.isBlank(userId) && (isWebTraderUser(userId) || isRegistrantUser(userId));
	}
	/**
	 * Does a simple determination of whether the userId is from a WebTrader user or not. The objective is to determine
	 * if the user is from WebTrader and only from WebTrader or not. If not, this method returns false.
	 * @param userId Unique id of the user.
	 * @return
	 */
	public static boolean isWebTraderUser(String userId) {
		try {
			// If we find a party and it is a WebTrader party, we know this one is a WebTrader-only user
			// and will return TRUE.
			WebTraderParty party = PartyManagerFactory.getPartyManager().getWebTraderByUser(userId);
			return (party != null); 
		} catch (PartyManagerException e) {
			return false;
		}
	}

	/**
	 * Indicates whether a given user is registrant user or not, judged by the user's name.
	 * @param aUserId
	 * @return
	 */
	public static boolean isRegistrantUser(String aUserId) {
		User aUser = Finder.findUser(aUserId);
		return (aUser != null && (("WebTrader registrant".equalsIgnoreCase(aUser.getName())) //$NON-NLS-1$
				|| ("Partner registrant".equalsIgnoreCase(aUser.getName())))); //$NON-NLS-1$
	}
	
	private static List<Group> getGroupsForPermissions(final List<Group> groups, final List<String> permissions) {
		if (CollectionUtil.isNullOrEmpty(permissions)) {
			return Collections.emptyList();
		}
		final List<Group> matchingGroups = new ArrayList<Group>();
		for (final Group group : groups) {
			if (permissions.containsAll(group.getResources())) {
				matchingGroups.add(group);
			}
		}
		return matchingGroups;
	}

}
