/*
 * Authenticates users by id and password through a JAAS LoginContext, issues serialized session
 * cookies through SessionManager, and answers authorization questions by testing requested
 * resource strings against a user's resource collection. Constructing an instance runs a one-time,
 * class-wide initialization: it seeds missing configuration rows with defaults, creates
 * license-dependent default groups, and passes the configured session length to SessionManager.
 * reset() clears that flag so the next construction repeats it. A full authenticate call checks
 * lockout and inactivity, licensed session capacity and concurrent-session policy before the
 * password login, counts failed attempts toward lockout, and on success clears the count and
 * creates a session. Methods that take a cookie deserialize it through a class-restricted
 * ObjectInputStream and, for authorization, check expiry before looking up the user.
 */
package com.elronor.cachet.security;

import com.elronor.cachet.administration.Administrator;
import com.elronor.cachet.administration.ConfigItem;
import com.elronor.cachet.administration.Group;
import com.elronor.cachet.administration.SessionHistory;
import com.elronor.cachet.administration.User;
import com.elronor.cachet.security.jaas.UserIdPasswordCallbackHandler;
import com.elronor.cachet.security.session.AuthenticatedSession;
import com.elronor.cachet.security.session.SessionCookie;
import com.elronor.cachet.security.session.SessionManager;
import com.elronor.cachet.util.Finder;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.common.security.CachetUserManager;
import com.elronor.common.security.CycloneApp;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.common.security.exception.ConcurrentSessionsException;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.common.security.exception.InvalidUserIdOrPasswordException;
import com.elronor.common.security.exception.LicenseInvalidException;
import com.elronor.common.security.exception.MaximumSessionsException;
import com.elronor.common.security.exception.SessionExpiredException;
import com.elronor.common.security.exception.UnableToCreateSessionException;
import com.elronor.common.security.exception.UserDisabledException;
import com.elronor.common.security.exception.UserLockedOutException;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.licensing.InvalidLicenseException;
import com.elronor.licensing.LicenseExpiredException;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

/**
 * Used to authenticate and authorize users.
 */
public class AuthenticationService {

	private static final Logger logger = Logger.getLogger(AuthenticationService.class);

	/**
	 * Shared by all instances and read and written only under the class monitor in initialize().
	 * It stays false when reading the session length fails, so the next constructor retries the
	 * whole initialization.
	 */
	private static boolean initialized = false;

	/**
	 * Only clears the flag. The session length already given to SessionManager stays in force
	 * until a later constructor sets it again.
	 */
	public static void reset() {
		AuthenticationService.initialized = false;
	}

	public AuthenticationService() {
		super();
		initialize();
	}

	private void initialize() {
		// The whole sequence runs under the class lock, so two constructors running at once cannot
		// seed the same config rows or groups twice. A second caller waits, then returns at the
		// flag check. An exception from the seeding calls, which are outside the try, propagates
		// out of the constructor and leaves the flag false.
		synchronized (AuthenticationService.class) {
			if (initialized) {
				return;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("initializing the authentication service");
			}
			setConfigItems();
			createWebtraderUserGroups();
			try {
				// Reads the row seeded just above, whose default is "30" (minutes, per the log
				// line). A non-numeric value throws NumberFormatException, which the catch below
				// absorbs, leaving initialized false.
				int sessionLength = getSessionLength();
				SessionManager.setSessionLength(sessionLength);
				initialized = true;
				if (logger.isDebugEnabled()) {
					logger.debug("authentication service initialization complete, session length " + sessionLength + " minutes");
				}
			} catch (Exception ex) {
				// Swallowed so construction still returns an instance; the flag stays false, so
				// initialization is attempted again by the next constructor.
				logger.error(null, ex);
			}
		}
	}

	/**
	 * Read on every failed login rather than cached, so a changed value applies to the next
	 * failure without reinitialization. A missing row makes retries null and getItemValue()
	 * throws; a non-numeric value throws NumberFormatException.
	 */
	private int getLoginRetries() {
		EntityManager manager = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class);
		query.appendEQ("itemName", "loginRetries");
		ConfigItem retries = (ConfigItem) query.findOnly();
		return Integer.parseInt(retries.getItemValue());
	}

	/**
	 * Same single-row lookup as getLoginRetries, with the same failure behaviour for a missing or
	 * non-numeric row.
	 */
	private int getSessionLength() {
		EntityManager manager = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class);
		query.appendEQ("itemName", "sessionLength");
		ConfigItem length = (ConfigItem) query.findOnly();
		return Integer.parseInt(length.getItemValue());
	}

	/**
	 * If the config items are not set, then set to the recommended default.
	 */
	private void setConfigItems() {
		// Each item is inserted only when no row with that name exists, so values already stored
		// are never overwritten and running this again changes nothing.
		if (logger.isDebugEnabled()) {
			logger.debug("authentication service setting default configuration");
		}
		EntityManager manager = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class);
		// One transaction covers every insert below; they all become visible together at the
		// commit at the end of the method.
		manager.getTransaction().begin();

		query.appendEQ("itemName", "lockoutLength");
		if (query.findOnly() == null) {
			// A default is written only on the first run against an empty table, or after that row
			// has been deleted.
			manager.persist(new ConfigItem("lockoutLength", "15"));
		}
		// Each item gets a new query, so the lookup carries only this item's itemName condition
		// and not the previous item's as well.
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "loginRetries");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("loginRetries", "3"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "sessionLength");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("sessionLength", "30"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "allowConcurrentSessions");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("allowConcurrentSessions", "true"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "auditRetentionDays");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("auditRetentionDays", "365"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "userIdMinLength");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("userIdMinLength", "2"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		// The "wt"-prefixed items parallel the plain ones. checkUserLockout, for example, asks for
		// the "wt" inactivity setting for users that CachetUserManager.isWebTraderUser reports.
		query.appendEQ("itemName", "wtuserIdMinLength");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("wtuserIdMinLength", "2"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "userPasswordMinLength");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("userPasswordMinLength", "3"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "wtuserPasswordMinLength");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("wtuserPasswordMinLength", "3"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "passwordHistoryDepth");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("passwordHistoryDepth", "3"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "wtpasswordHistoryDepth");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("wtpasswordHistoryDepth", "3"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "passwordHistoryDays");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("passwordHistoryDays", "180"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "wtpasswordHistoryDays");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("wtpasswordHistoryDays", "180"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "passwordResetDays");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("passwordResetDays", "0"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "wtpasswordResetDays");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("wtpasswordResetDays", "0"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "initialLoginPasswordReset");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("initialLoginPasswordReset", "true"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "wtinitialLoginPasswordReset");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("wtinitialLoginPasswordReset", "true"));
		}

		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "inactiveUserDisableDays");
		if (query.findOnly() == null) {
			// In checkUserLockout, a day count of 0 skips the inactivity check entirely, so this
			// default turns that check on.
			manager.persist(new ConfigItem("inactiveUserDisableDays", "30"));
		}
		
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "wtinactiveUserDisableDays");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("wtinactiveUserDisableDays", "30"));
		}

		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "allUsersPasswordReset");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("allUsersPasswordReset", "false"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "requirePasswordContainMixedAlpha");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("requirePasswordContainMixedAlpha", "false"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "wtrequirePasswordContainMixedAlpha");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("wtrequirePasswordContainMixedAlpha", "false"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "requirePasswordContainNumeric");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("requirePasswordContainNumeric", "false"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "wtrequirePasswordContainNumeric");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("wtrequirePasswordContainNumeric", "false"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "requirePasswordContainSpecialCharacters");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("requirePasswordContainSpecialCharacters", "false"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "wtrequirePasswordContainSpecialCharacters");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("wtrequirePasswordContainSpecialCharacters", "false"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "passwordSpecialCharacters");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("passwordSpecialCharacters", ""));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "wtpasswordSpecialCharacters");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("wtpasswordSpecialCharacters", ""));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "requirePasswordNotContainUserId");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("requirePasswordNotContainUserId", "true"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "wtrequirePasswordNotContainUserId");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("wtrequirePasswordNotContainUserId", "true"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "allowUserCookies");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("allowUserCookies", "true"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "passportSsoPassthruEnabledForUserAuthority");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("passportSsoPassthruEnabledForUserAuthority", "false"));
		}
		query = PersistenceUtil.createLegacyQuery(manager, ConfigItem.class); // reuse
		query.appendEQ("itemName", "passportSsoPassthruEnabledForWebtrader");
		if (query.findOnly() == null) {
			manager.persist(new ConfigItem("passportSsoPassthruEnabledForWebtrader", "false"));
		}

		// Commits every row persisted above. If nothing was missing, it commits an empty
		// transaction.
		manager.getTransaction().commit();
	}

	/**
	 * Adds the default groups for WebTrader users.
	 */
	private void createWebtraderUserGroups() {

		// Groups are created only when the license check passes. Each helper first looks up its
		// fixed id, so repeated initialization adds no duplicates, and each one commits its own
		// transaction.
		if (LicenseManager.getInstance().isWebTraderLicensed()) {
			createDefaultWebtraderUserGroup();
			//create a default group/role for webtrader users with no resource access
			createWebtraderUserGroupNone();
			//create a manager group/role for webtrader users
			createWebtraderManagerGroup();
		}
	}

	private void createDefaultWebtraderUserGroup() {
		EntityManager manager = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, Group.class);
		// The same literal id is used for the lookup and for the new Group below. The two must
		// stay identical, or the lookup would miss and a new group would be persisted on every
		// initialization.
		query.appendEQ("id", "1143243224557.790.elronor.com.cachet.webtraderuser");
		Group group = (Group) query.findOnly();

		if (group == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("adding default webtrader users group");
			}
			// The transaction opens only when the group is missing, so an existing group costs one
			// query and no write.
			manager.getTransaction().begin();
			ArrayList<String> permissions = new ArrayList<String>();

			//TODO create constants for these
			permissions.add("ui:webtraderuser.view");
			permissions.add("ui:webtraderuser.manage.folders");
			permissions.add("ui:webtraderuser.delete.docs");
			permissions.add("ui:webtraderuser.send.docs");
			permissions.add("ui:webtraderuser.download.docs");
			permissions.add("ui:webtraderuser.email.notification");
			permissions.add("ui:webtraderuser.csos.approve");

			// Constructed with the fixed id, a display name, a description and the permission list
			// built above.
			group =
					new Group(
										"1143243224557.790.elronor.com.cachet.webtraderuser",
										"WebTrader user",
										"Allow access to all WebTrader user functionality",
										permissions);
			manager.persist(group);
			manager.getTransaction().commit();
		}
	}

	/**
	 * Adds the default group for WebTrader managers.
	 */
	private void createWebtraderManagerGroup() {
		EntityManager manager = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, Group.class);
		// As in createDefaultWebtraderUserGroup, the lookup id and the id passed to the
		// constructor must match to keep creation to a single row.
		query.appendEQ("id", "6667778889990.888.elronor.com.cachet.webtradermanager");
		Group group = (Group) query.findOnly();

		if (group == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("adding default webtrader manager group");
			}
			manager.getTransaction().begin();
			ArrayList<String> permissions = new ArrayList<String>();

			//TODO create constants for these
			permissions.add("ui:webtrader.manage");
			permissions.add("ui:webtrader.manage.passwords");

			group =
					new Group(
										"6667778889990.888.elronor.com.cachet.webtradermanager",
										"WebTrader manager",
										"WebTrader manager role",
										permissions);
			manager.persist(group);
			manager.getTransaction().commit();
		}		
	}

	/**
	 * Returns the group found by its fixed id, or the one just persisted when none existed.
	 */
	private Group createWebtraderUserGroupNone() {
		EntityManager manager = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, Group.class);
		query.appendEQ("id", "1112223334445.999.elronor.com.cachet.webtraderuser");
		Group group = (Group) query.findOnly();

		if (group == null) {
			manager.getTransaction().begin();
			ArrayList<String> permissions = new ArrayList<String>();
			permissions.add("ui:webtraderuser.norole");
			group = new Group("1112223334445.999.elronor.com.cachet.webtraderuser", "None",
					"Dummy role used if user has no roles assigned", permissions);
			manager.persist(group);
			manager.getTransaction().commit();
		}
		return group;
	}

	/**
	 * Rebuilds a SessionCookie from the bytes, with resolveClass restricted by
	 * isSessionCookieClass. Every failure is logged and rethrown as AuthenticationException: a
	 * refused class, an empty or truncated array (the stream header read fails), a null array, or
	 * a top-level object of another allowed type.
	 */
	private SessionCookie deserializeCookie(byte[] cookie) throws AuthenticationException {
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(cookie)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// Called once for each class descriptor in the stream, so classes of nested
					// objects are filtered too, not just the top-level one.
					if (!isSessionCookieClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "unexpected class in session cookie");
					}
					return super.resolveClass(desc);
				}
			};
			// If the stream holds an allowed object that is not a SessionCookie, such as a
			// java.util collection, this cast throws ClassCastException, which the catch below
			// converts.
			return (SessionCookie) ois.readObject();
		} catch (Exception ex) {
			logger.error(ex.toString());
			throw new AuthenticationException(ex);
		}
	}

	/**
	 * Accepts SessionCookie itself, any class directly in its package (including nested classes,
	 * whose names contain '$' rather than a dot), and anything under java.lang. or java.util.,
	 * including their subpackages. Array descriptors are unwrapped first.
	 */
	private static boolean isSessionCookieClass(String name) {
		String className = name;
		// Strips every array dimension. For example, "[[I" becomes "I", and "[Ljava.lang.String;"
		// becomes "Ljava.lang.String;".
		while (className.startsWith("[")) {
			className = className.substring(1);
		}
		if (className.length() == 1) {
			return true; // array of a primitive type
		}
		// Object array element types arrive as "L<name>;", so "Ljava.lang.String;" reduces to
		// "java.lang.String", which then matches the java.lang. prefix.
		if (className.startsWith("L") && className.endsWith(";")) {
			className = className.substring(1, className.length() - 1);
		}
		String cookieClass = SessionCookie.class.getName();
		// Keeps the trailing dot, so the prefix test matches only this exact package. The indexOf
		// check below then rejects subpackages, because any dot after the prefix means a deeper
		// package.
		String cookiePackage = cookieClass.substring(0, cookieClass.lastIndexOf('.') + 1);
		return className.equals(cookieClass)
				|| (className.startsWith(cookiePackage) && className.indexOf('.', cookiePackage.length()) < 0)
				|| className.startsWith("java.lang.")
				|| className.startsWith("java.util.");
	}

	/**
	 * Get the time left before a session expires.
	 * 
	 * @param serializedCookie The SessionCookie retrieved from the browser or thick client.
	 * @return int The number of minutes left before the session expires.
	 */
	public int getSessionTimeToLive(byte[] serializedCookie) throws AuthenticationException {
		return SessionManager.getSessionTimeToLive(serializedCookie);
	}

	/**
	 * Refresh the session, resetting the time left before a session expires.
	 * 
	 * @param serializedCookie The SessionCookie retrieved from the browser or thick client.
	 */
	public void refreshSession(byte[] serializedCookie) throws AuthenticationException {
		SessionManager.refreshSession(serializedCookie);
	}

	/**
	 * Logout of the system.
	 * 
	 * @param serializedCookie the SessionCookie retrieved from the browser or thick client.
	 */
	public void logout(byte[] serializedCookie) {
		try {
			// Best effort. If the cookie cannot be read, or getUser returns null so getUserId
			// throws, the audit entry is skipped and removal below still runs.
			String userId = getUser(serializedCookie).getUserId();
			Administrator.addAuditTrail(userId, EventType.Security_Authentication_UserLoggedOut,
					"ByUser", userId);
		} catch (Exception ex) {
			// we're logging out, resume at all costs
		}
		// Runs whether or not the audit entry was written; any exception from SessionManager here
		// does propagate.
		SessionManager.removeSession(serializedCookie);
	}

	/**
	 * Certificate authentication. Not implemented; always throws an Error.
	 * 
	 * @param cert The Certificate to authenticate with.
	 * @return byte[] never returns normally.
	 * @throws AuthenticationException declared for callers.
	 */
	public byte[] authenticate(Certificate cert) throws AuthenticationException {
		throw new Error("certificate authentication has not yet been implemented.");
	}

	/**
	 * Authenticate a user by userId/password.
	 * 
	 * @param userid String
	 * @param password String
	 * @return byte[] The SessionCookie that should be used by subsequent agents.
	 * @throws AuthenticationException if authentication fails for some reason.
	 */
	public byte[] authenticate(String userid, String password) throws AuthenticationException {
		if (logger.isDebugEnabled()) {
			logger.debug("attempting to authenticate " + userid);
		}

		// Order matters. A locked or disabled account is refused before the password is tried, so
		// no further failed attempts are counted for it. License capacity and concurrency are
		// checked next. Each check throws on refusal, so login never runs after one.
		checkUserLockout(userid);
		checkSessionsAllowed();
		checkConcurrentSessionsAllowed(userid);

		try {
			login(userid, password);
			if (logger.isDebugEnabled()) {
				logger.debug(userid + " authenticated");
			}
		} catch (LoginException ex) {
			// failLogin throws on every path, so this return never yields a value; it only
			// satisfies the compiler.
			return failLogin(ex, userid);
		}

		// if any prior failed attempts, remove
		SessionManager.removeAuthenticationAttempt(userid);

		try {
			// The returned bytes are the serialized cookie that callers later pass to
			// isAuthorized, getUser, refreshSession and logout. An IOException from creating the
			// session becomes UnableToCreateSessionException.
			return SessionManager.createSession(userid);
		} catch (IOException e) {
			logger.fatal("Error creating session", e);
			throw new UnableToCreateSessionException(e.getMessage(), e);
		}
	}

	/**
	 * Authenticate a user by userId/password only (without concurrency and other checks).
	 * 
	 * @param userid String
	 * @param password String
	 * @return boolean
	 */
	public boolean authenticateOnly(String userid, String password) {
		// Checks the password only. It skips lockout, license and concurrency checks, counts no
		// failed attempt, clears no earlier attempts and creates no session.
		if (logger.isDebugEnabled()) {
			logger.debug("attempting to authenticate " + userid);
		}

		// Any exception, including runtime ones from a login module, yields false rather than
		// propagating.
		try {
			login(userid, password);
			if (logger.isDebugEnabled()) {
				logger.debug(userid + " authenticated");
			}
			return true;
		} catch (Exception ex) {
		}

		return false;
	}

	private byte[] failLogin(LoginException ex, String userid)
			throws InvalidUserIdOrPasswordException, UserLockedOutException {
		// Failed attempts are counted only for ids that Finder resolves to a user and for the
		// three built-in ids, so unknown ids leave no attempt record.
		logger.warn("Failed login: error authenticating userId and/or password for <" + userid + ">");
		// only record failed attempts for valid user ids
		User user = Finder.findUser(userid);
		if ((user != null) || userid.equals("cycloneApp")
				|| userid.equals("agent")
				|| userid.equals("admin") // This is the default admin
		) {
			AuthenticationAttempt attempt = SessionManager.getAuthenticationAttempt(userid);
			if (attempt == null) {
				attempt = new AuthenticationAttempt(userid);
			}
			// The attempt record is looked up or created, then incremented through SessionManager.
			// The retry limit is compared against its number afterwards.
			SessionManager.incrementAuthenticationAttempt(attempt);

			// Strictly greater than: with loginRetries at 3, failures numbered 1 to 3 throw
			// InvalidUserIdOrPasswordException, and the failure numbered 4 locks the account and
			// throws UserLockedOutException.
			if (attempt.getAttemptNumber() > getLoginRetries()) {
				// Uses the two-argument form, while the inactivity path below passes canReap false
				// explicitly. checkUserLockout reports a lock as lockout or as disabled according
				// to SessionManager.canReapUser.
				SessionManager.lockOutUser(userid, userid);
				throw new UserLockedOutException("Too many failed login attempts for userid "
						+ userid, ex);
			}
		}
		throw new InvalidUserIdOrPasswordException("Invalid userid or password for userid " + userid, ex);
	}

	private void checkUserLockout(String userid) throws UserDisabledException,
			UserLockedOutException {
		// Reaping runs before the lockout test so the test sees whatever the reaper has just
		// cleared.
		LockOutReaper.reap();
		if (SessionManager.isLockedOut(userid)) {
			// Reapable locks are reported as UserLockedOutException. Non-reapable ones, such as
			// those set by the inactivity branch below with canReap false, are reported as
			// UserDisabledException.
			if (SessionManager.canReapUser(userid)) {
				throw new UserLockedOutException(userid + " is locked out of the system");
			} else {
				throw new UserDisabledException(userid + " is a disabled user");
			}
		} else if (!userid.equals("cycloneApp") && !userid.equals("agent") && !userid.equals("admin")) {
			Administrator admin = new Administrator();
			int numDays = 0;
			// Any failure reading the setting leaves numDays at 0, which skips the check instead
			// of blocking the login.
			try {
				if (CachetUserManager.isWebTraderUser(userid)) {
					numDays = admin.getInactiveUserDisableDays("wt");
				} else {
					numDays = admin.getInactiveUserDisableDays();
				}
			} catch (Exception ignored) {
			}
			if (numDays == 0) {
				return;
			}

			// Unknown users, users with no SessionHistory, and users whose latest timestamp is 0
			// all pass without a time comparison.
			User user = Finder.findUser(userid);
			if (user == null) {
				return;
			}
			LegacyQuery query =
					PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), SessionHistory.class);
			query.appendEQ("user", user);
			// Only the newest SessionHistory row, ordered by attemptTimestamp, is examined.
			query.appendDescendingOrder("attemptTimestamp");
			SessionHistory session = (SessionHistory) query.findFirst();
			if (session == null) {
				return;
			}
			long lastTime = session.getAttemptTimestamp();
			if (lastTime == 0) {
				return;
			}
			long currentTime = System.currentTimeMillis();
			long oneDayMillis = 1000L * 60 * 60 * 24;
			// numDays is promoted to long before the multiplication, so it cannot overflow. With
			// 30 days the window is 30 × 86,400,000 = 2,592,000,000 ms, so a latest row 31 days
			// old exceeds it and the account is disabled.
			if (currentTime > lastTime + (numDays * oneDayMillis)) {
				boolean canReap = false;
				SessionManager.lockOutUser(CycloneApp.getInstance()
									.getLocalUserId(), userid, canReap);

				// Add new session information
				EntityManager manager = PersistenceUtil.currentEntityManager();
				manager.getTransaction().begin();
				// After the account is re-enabled, this new row is the newest one, so the next
				// inactivity check measures from now and does not disable the user again at once.
				manager.persist(new SessionHistory(user, System.currentTimeMillis()));
				manager.getTransaction().commit();

				throw new UserDisabledException(userid + " has been disabled because their last " +
						"session was more than " + numDays
															+ " days ago - contact an Admin to re-enable " +
															"the account");
			}
		}
	}

	private void checkSessionsAllowed() throws AuthenticationException {
		try {
			// Null or "unlimited" means no cap.
			String maxSessions = LicenseManager.getInstance()
								.getMaxSessionsAllowed();

			// The test is greater than or equal: with maxSessions "10" and 10 unique sessions
			// already counted, the eleventh login is refused. A non-numeric value surfaces as
			// ConfigurationException.
			if (maxSessions != null && !maxSessions.equals("unlimited")
					&& SessionManager.getUniqueSessionCount() >= Integer.parseInt(maxSessions)) {
				throw new MaximumSessionsException("Maximum licensed sessions exceeded");
			}

		} catch (InvalidLicenseException e) {
			throw new LicenseInvalidException(e.getMessage(), e);
		} catch (LicenseExpiredException e) {
			throw new LicenseInvalidException(e.getMessage(), e);
		} catch (NumberFormatException nfe) {
			throw new ConfigurationException(nfe.getMessage(), nfe);
		}
	}

	private void checkConcurrentSessionsAllowed(String userId) throws AuthenticationException {

		// The built-in service and admin accounts are not checked.
		if (userId.equals("cycloneApp") || userId.equals("agent") || userId.equals("admin")) {
			return;
		}

		Administrator administrator = new Administrator();
		// When concurrent sessions are allowed, no session query runs at all.
		if (administrator.isAllowConcurrentSessions()) {
			return;
		}

		EntityManager dsm = PersistenceUtil.currentEntityManager();
		// TODO is userId ever null?
		LegacyQuery authenticateSession = PersistenceUtil.createLegacyQuery(dsm, AuthenticatedSession.class);
		// Matches the user id case-insensitively, so "Bob" and "bob" count as the same user. The
		// results are ordered newest expiration first.
		authenticateSession.appendLowerEQ("userId", userId.toLowerCase());
		authenticateSession.appendDescendingOrder("expiration");

		List list = authenticateSession.execute();
		if (list == null || list.size() == 0) {
			return;
		}

		// Expired rows are skipped, and the first unexpired row refuses the login. Because of the
		// descending order, if the first row has expired, every later row has too.
		for (Object obj : list) {
			AuthenticatedSession session = (AuthenticatedSession) obj;
			if (session.getExpiration() < System.currentTimeMillis()) {
				continue;
			}
			throw new ConcurrentSessionsException("Valid and still active session for this userId already exists: " + userId);
		}
	}

	/**
	 * Is the user identified by the provided SessionCookie authorized to access a resource.
	 * 
	 * @param serializedCookie The SessionCookie retrieved from the browser or thick client.
	 * @param resource The URI of a resource the user may have access to.
	 * @return boolean true, if the user is allowed to access the resource.
	 * @throws AuthenticationException in case of an error of any kind.
	 */
	public boolean isAuthorized(byte[] serializedCookie, String resource)
			throws AuthenticationException {
		// The cookie is deserialized before the expiry check, so an unreadable cookie fails as
		// AuthenticationException before SessionManager is consulted. An expired session then
		// throws SessionExpiredException before any user lookup or event.
		SessionCookie cookie = deserializeCookie(serializedCookie);
		checkSession(serializedCookie);
		User user = getUser(cookie.getUserId());
		if (user == null) {
			throw new AuthenticationException("unable to locate user " + cookie.getUserId());
		}
		Collection resources = user.getResources();
		// Exact string membership in the user's resource collection; this method does no prefix or
		// pattern matching.
		boolean authorized = resources.contains(resource);
		if (authorized) {
			// Exactly one audit event is published per call, granted or denied, carrying the user
			// id and the resource.
			Event.publish(EventType.Security_Authorization_AuthorizationGranted,
								new ExtendedEventContent("Cachet auditing:").add("ForUser",
								user.getUserId())
											.add("ResourceURI", resource));
		} else {
			Event.publish(EventType.Security_Authorization_AuthorizationDenied,
								new ExtendedEventContent("Cachet auditing:").add("ForUser",
								user.getUserId())
											.add("ResourceURI", resource));
		}
		if (logger.isDebugEnabled()) {
			logger.debug("resource: " + resource + " is authorized for " + user.getUserId() + "?"
					+ authorized);
		}
		return authorized;
	}

	/**
	 * Returns whatever Finder returns. The callers in this class treat null as "no such user".
	 */
	private User getUser(String userid) {
		return Finder.findUser(userid);
	}

	/**
	 * Checks whether the user identified by the provided SessionCookie is authorized to access
	 * each of the provided resources.
	 * 
	 * @param serializedCookie The SessionCookie retrieved from the browser or thick client.
	 * @param uris A Set of URI Strings that represent the resources the user wants to access.
	 * @return Map a map keyed by uri with a value of Boolean.TRUE if authorized for those resources
	 * @throws AuthenticationException if there is an error retrieving resources for the user.
	 */
	public Map isAuthorized(byte[] serializedCookie, Set uris) throws AuthenticationException {
		SessionCookie cookie = deserializeCookie(serializedCookie);
		checkSession(serializedCookie);
		User user = getUser(cookie.getUserId());
		if (user == null) {
			// Unlike the single-resource variant, this exception carries no message.
			throw new AuthenticationException();
		}
		// Values are autoboxed Booleans, one per element of the set. An element that is not a
		// String throws ClassCastException part way through, after events for the earlier elements
		// have already been published.
		Map authorizations = new HashMap(uris.size());
		Collection authorizedUris = user.getResources();
		for (Object obj : uris) {
			String uri = (String) obj;
			// The same exact-match rule as the single-resource isAuthorized, with one granted or
			// denied event for each uri.
			boolean isAuthorized = authorizedUris.contains(uri);
			authorizations.put(uri, isAuthorized);
			if (isAuthorized) {
				Event.publish(EventType.Security_Authorization_AuthorizationGranted,
									new ExtendedEventContent("Cachet auditing:").add("ForUser",
									user.getUserId())
												.add("ResourceURI", uri));
			} else {
				Event.publish(EventType.Security_Authorization_AuthorizationDenied,
									new ExtendedEventContent("Cachet auditing:").add("ForUser",
									user.getUserId())
												.add("ResourceURI", uri));
			}
		}
		return authorizations;
	}

	/**
	 * Gets the user identified by the provided SessionCookie.
	 * 
	 * @param serializedCookie
	 * @return User the user.
	 * @throws AuthenticationException
	 */
	public User getUser(byte[] serializedCookie) throws AuthenticationException {
		// No expiry check here, unlike isAuthorized, so an expired but readable cookie still
		// yields its user; logout calls this before removing the session. Returns null when no
		// user matches the cookie's id.
		SessionCookie cookie = deserializeCookie(serializedCookie);
		return getUser(cookie.getUserId());
	}

	private void login(String userid, String password) throws LoginException {
		if (logger.isDebugEnabled()) {
			logger.debug("attempting to login " + userid);
		}

		// "cachet" names the JAAS login configuration entry. The handler supplies the id and
		// password to the configured login modules, and login() throws LoginException when they
		// reject them.
		LoginContext loginContext =
				new LoginContext("cachet", new UserIdPasswordCallbackHandler(userid, password));
		loginContext.login();
	}

	private void checkSession(byte[] serializedCookie) throws AuthenticationException {
		// The raw bytes go to SessionManager, which decides expiry; this method only converts a
		// true answer into SessionExpiredException.
		if (SessionManager.isExpired(serializedCookie)) {
			throw new SessionExpiredException();
		}
	}
}
