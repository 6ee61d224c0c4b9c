package com.elronor.common.security;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.dalrolia.util.StringUtil;
import com.elronor.amintegration.Cookie;
import com.elronor.cachet.administration.Administrator;
import com.elronor.cachet.administration.ConfigItem;
import com.elronor.cachet.administration.Group;
import com.elronor.cachet.administration.Password;
import com.elronor.cachet.administration.PasswordHistory;
import com.elronor.cachet.administration.SsoSecurityUser;
import com.elronor.cachet.administration.User;
import com.elronor.cachet.security.session.SessionManager;
import com.elronor.cachet.security.session.SessionReaper;
import com.elronor.cachet.util.Finder;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.licensing.ClusterLicense;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.configuration.Encryptor;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * CycloneApp is the application that will be used to manage system user accounts in the system.
 * It will be done so by discovering all users in the SsoSecurityUsers entity.  These users will
 * be cataloged along with their passwords and then it will log them in so they will always have
 * a session and a fairly short one at that.
 * <p>
 * CycloneApp is a system user that will be able to do the same things any other logged in user
 * may do, however, we will have a method to be able to tell them apart.
 * 
 */
public class CycloneApp  extends ClusterSingleton implements ICycloneApp {

	/**
	 * logging
	 */
	private static final Logger logger = Logger.getLogger(CycloneApp.class);

	/**
	 * name of the security file
	 */
	public static final String SECURITY_FILE = "security.xml";

	/**
	 * name of the SystemUser Object.
	 */
	public static final String SYSTEM_USER_NAME = "system user";
	
	/**
	 * name of primary system user for this agent
	 */
	public static final String CYCLONE_APP_USER_ID = "cycloneApp";
	
	/**
	 * default password used for systems authenticating against the cyclone database.
	 */
	public static final String CYCLONE_APP_DEFAULT_PASSWORD1 = "secret";
	
	/**
	 * default password used for systems authenticating against the cyclone database.
	 */
	public static final String CYCLONE_APP_DEFAULT_PASSWORD2 = "Secret1";
	
	/**
	 * default session length in minutes, used when no session length is configured.
	 */
	public static final int SESSION_LENGTH = 5;
	
	/**
	 * name to be used on the system user
	 */
	public static final String CYCLONE_APP_NAME = "cyclone system user";
	

	/**
	 * the thing to do authentications and session management with
	 */
	private static UserAuthority ua = null;
	
	/**
	 * the cookies of internal users known by this system.
	 */
	private static Set<String> internalUserCookies = Collections.synchronizedSet(new HashSet<String>());
	
	/**
	 * If it was started then no need to try to discover users if getCookie is called.
	 * this will suffice since this is a singleton and the user has already been discovered
	 */
	private boolean started = false;

	/**
	 * the user id that is allowed to use the cookies stored in this applications.
	 * this is a system user name only that can be used to manage external user cookies.
	 */
	private String cycloneAppUserId = null;

	/**
	 * a thread that logs in the managed users and keeps their sessions alive
	 */
	private SessionRefresher sessionRefresher = null;

	/**
	 * a thread that will be used to reap all sessions that go stale.
	 */
	private SessionReaper sessionReaper = null;
	
	/**
	 * the cookie map that is used to store a cookie per user
	 */
	private final HashMap<String, byte[]> userCookieMap = new HashMap<String,byte[]>();
	
	/**
	 * the password map that is used to keep passwords for each user
	 */
	private final HashMap<String, String> userPasswordMap = new HashMap<String,String>();
	
	/**
	 * get the only instance of CycloneApp
	 * @return the only instance of CycloneApp
	 */
	@SuppressWarnings("unchecked")
	public static ICycloneApp getInstance() {
		return (ICycloneApp) ClusterSingleton.getInstance(CycloneApp.class);
	}
	
	/**
	 * 
	 * @return node types supported by the Cyclone App
	 */
	public static String[] getSupportedNodeTypes()
		{ return new String[]{"CN", "TE", "TX"}; }
	
	/**
	 * create the singleton
	 */
	public static void startup() {
		SingletonStarter.getInstance().register(CycloneApp.class);
	}
	
	/**
	 * deregister this singleton and release the pointer.  stop will also be called
	 */
	public static void shutdown() {
		SingletonStarter.getInstance().deregister(CycloneApp.class);
		getInstance().stop();
	}
	
	@SuppressWarnings("squid:S1147") // Terminate the virtual machine
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "We really do want to exit.")
	public synchronized void start() {
		if(started)
			return;
		
		started = true;

		if(logger.isInfoEnabled())
			logger.info("CycloneApp initialization beginning");

		try {
			SessionManager.removeAllSessions();
						
			// this method only creates the objects if they need to be created.  they don't
			// exist then they will be created
			createAdmin();
			checkForCycloneAppUser();

			LegacyQuery query;
			List list;
			
			// at this point all the users in ssoSecurityUser will be assumed to be
			// external and should be logged in
			EntityManager em = PersistenceUtil.currentEntityManager();
			query = PersistenceUtil.createLegacyQuery(em, SsoSecurityUser.class);
			
			list = query.execute();

			String userid;
			String pwd;
			for(Object o : list){
				SsoSecurityUser sso = (SsoSecurityUser) o;
				userid = sso.getUserId();

				pwd = Encryptor.decryptString(sso.getEncryptedPwd());
				
				// oddly enough, this is the one user that
				// we will actually want to work with.  the others
				// are just ancillary
				if(userid.equals(CYCLONE_APP_USER_ID)) {
					cycloneAppUserId = userid;
				}
								
				// add users to the list of users that this app manages.
				userPasswordMap.put(userid, pwd);
				createUser(userid, pwd);
			}

			createAgent();
		}
		catch(Exception ex) {
			logger.fatal(null, ex);
			System.exit(0);
		}
		
		if(StringUtil.isNullEmptyOrBlank(cycloneAppUserId)) {
			logger.fatal("unable to locate system user cyclone system user in database.");
			System.exit(0);
		}
		
		sessionRefresher = new SessionRefresher(getSessionLength());
		sessionRefresher.start();

		sessionReaper = new SessionReaper();
		sessionReaper.start();

		if(logger.isInfoEnabled())
			logger.info("CycloneApp initialization completed");
	}

	/**
	 * stop the session refresher and session reaper threads and log out all SSO users
	 * so that this singleton can be garbage collected.
	 */
	public synchronized void stop() {
		if(!started)
			return;
		
		sessionRefresher.shutDown();
		sessionRefresher = null;
		sessionReaper.stop();
		sessionReaper = null;
		
		// logout all SSO users
		if(ua != null) {
			synchronized (userCookieMap) {
				for(String u : userCookieMap.keySet()) {
					byte[] cookie = userCookieMap.get(u);
					try { ua.logout(cookie); }
					catch(AuthenticationException ex2) { }
				}
			} // synchronized
		}
		
		started = false;
		if(logger.isDebugEnabled())
			logger.debug("CycloneApp system users logged out");
	}
	
	public boolean isStarted() { return started; }
		
	/**
	 * get the user id of the system user that will be persisted in objects to manage activity
	 * done by a remote system beyond the 'cyclone system user'.
	 * @return the id of the cycloneApp
	 */
	public String getLocalUserId() {
		if(!started)
			start();
		return cycloneAppUserId;
	}

	/**
	 * get the cookie for the system user to be used with some remote users data.  A remote
	 * user is one that comes from an Sso system.  This will be almost any caller of this method.
	 * remoteUserId will be the id of the user.
	 * @param remoteUserId the user id of the remote user
	 * @param userPassword the password of the user
	 * @return a cookie to be used for an action.  A cookie will be issued if
	 * the user was successfully logged in and held in a session by the control node.
	 * null is returned if the password does not match or the wait is interrupted.
	 */
	public byte[] getCookie(String remoteUserId, String userPassword) {
		if(!started)
			start();
		
		// if no user is given then use the system user, and if there is
		// none then return a null cookie
		if(remoteUserId == null) {
			remoteUserId = cycloneAppUserId;
		}
		if(remoteUserId == null) {
			logger.error("Could not get cookie because localUser is null");
			return null;
		}

		byte[] cookie = null;
		boolean interrupted = false;
		int count = 0;
		while(cookie == null && interrupted == false) {
			synchronized (userCookieMap) {
				cookie = userCookieMap.get(remoteUserId);
			}
			
			if(cookie == null) {
				String retrievedPassword = null; 
				synchronized (userPasswordMap) {
					if(userPasswordMap.containsKey(remoteUserId)) {
						retrievedPassword = userPasswordMap.get(remoteUserId);
					}
				}
				
				// if the remote user came from this systems user table
				// then just get their password and discover the user
				// to get the cookie
				// otherwise, the user not necessarily in the system and will need
				// to get a new password and that will be discovered here too
				if(userPassword != null && retrievedPassword != null && !StringUtil.areEqual(retrievedPassword, userPassword)) {
					logger.error("Password mismatch for remote user " + remoteUserId);
					return null;
				}

				if(StringUtil.isNullEmptyOrBlank(userPassword) == false) {
					User remoteUser = Finder.findUser(remoteUserId);
					// a known user must have a matching password, an unknown user
					// (e.g. an Ldap user) is logged in with the entered password
					if(remoteUser != null) {
						Password pwd = remoteUser.getPassword();
						Password checkPwd = Password.create(userPassword.getBytes());
						
						if(!checkPwd.equals(pwd)) {
							logger.error("Password mismatch for system user " + remoteUserId);
							return null;
						}
						
						// add to password map so that the session refresher will handle it
						synchronized (userPasswordMap) {
							userPasswordMap.put(remoteUserId, userPassword);
						}

						if(logger.isDebugEnabled())
							logger.debug("New user " + remoteUserId + " now being managed");

						// wake up user refresher since we have a user to manage
						sessionRefresher.wakeup();
					} else {
						// the user is possibly an ldap user not yet recognized so add and notify the refresher
						synchronized (userPasswordMap) {
							userPasswordMap.put(remoteUserId, userPassword);
						}

						if(logger.isDebugEnabled())
							logger.debug("Discovered user " + remoteUserId + " now being managed");

						// wake up user refresher since we have a user to manage
						sessionRefresher.wakeup();
					}

				} else {
					// the password was not specified, so assume the user already existed,
					// if not then log an error
					User remoteUser = Finder.findUser(remoteUserId);
					if(remoteUser == null) {
						logger.error("Valid password not supplied for remote user " + remoteUserId);
						return null;
					}
					
					// the remote user exists and if the passwords match then just add to 
					// user password map
					if(retrievedPassword != null) {
						Password checkPwd = Password.create(retrievedPassword.getBytes());
						Password pwd = remoteUser.getPassword();
						
						if(checkPwd.equals(pwd)) {
							// add to password map so that the session refresher will handle it
							synchronized (userPasswordMap) {
								userPasswordMap.put(remoteUserId, retrievedPassword);
							}

							if(logger.isDebugEnabled())
								logger.debug("New user " + remoteUserId + " now being managed");

							// wake up user refresher since we have a user to manage
							sessionRefresher.wakeup();
						}
					}
				}
					
				if(logger.isDebugEnabled())
					logger.debug("waiting for login for " + remoteUserId);
				try { Thread.sleep(5 * 1000); }
				catch(InterruptedException ex) { 
						logger.error(null, ex);
					interrupted = true; 
				}

				++count;
				if(count % 6 == 2) {	// one warning every six waits
					logger.warn("Waiting for SSO login to complete for " + remoteUserId);
				}
			}
		}
		
		return cookie;
	}
	
	/**
	 * add the cookie of an internal user.  The cookies are stored in a static set.
	 * @param cookie the cookie of the internal user
	 */
	public void addInternalUser(byte[] cookie) {
		internalUserCookies.add(Cookie.toString(cookie));
	}
	
	/**
	 * remove an internal cookie from the system
	 * @param cookie the cookie of the internal user
	 */
	public void removeInternalUser(byte[] cookie) {
		internalUserCookies.remove(Cookie.toString(cookie));
	}
	
	/**
	 * see if this cookie is one that is held internally in the system.
	 * @return true if this cookie was added as an internal user cookie.
	 */
	public boolean isInternalUserCookie(byte[] cookie) {
		return internalUserCookies.contains(Cookie.toString(cookie));
	}

	/**
	 * get the session length value from the config table
	 * @return the length of the session in minutes.
	 */
	private int getSessionLength() {
		EntityManager em = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(em, ConfigItem.class);
		query.appendEQ("itemName", "sessionLength");
		ConfigItem ci = (ConfigItem) query.findOnly();

		if(ci == null)
			return SESSION_LENGTH;
		else
			return Integer.parseInt(ci.getItemValue());
	}
	
	/**
	 * create the administration group with the default password.
	 * initialize the application with a default admin user logon.  This method
	 * will check to see if there is an administrator group in the 
	 * cachet database before creating a new one.  the name of the default 
	 * admin user id will be 'admin' with a password of 'Secret1'.  Unless the
	 * developer feature is licensed, the admin user will be forced to create a new
	 * password when logging in. 
	 */
	private void createAdmin() {
		EntityManager em = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(em, Group.class);
		query.appendEQ("id", "1058459073334.0-elronor.com.cachet.admin");
		Group adminGroup = (Group) query.findOnly();
		String ACCESS_ADMIN = "urn:elronor:system-admin";
		
		em.getTransaction().begin();
		if(adminGroup == null) {
			if(logger.isDebugEnabled())
				logger.debug("adding default admin group");

			ArrayList<String> resources = new ArrayList<String>();
			resources.add(ACCESS_ADMIN);
			adminGroup =
				new Group("1058459073334.0-elronor.com.cachet.admin", "admin", "admin group", resources);
			em.persist(adminGroup);
		} else {
			// make sure that the needed role is in the admin group
			if(adminGroup.hasResource(ACCESS_ADMIN) == false) {
				adminGroup.addResource(ACCESS_ADMIN);
			}
		}
		
		User adminUser = adminGroup.getUser("admin");
		if(adminUser == null && !ProviderRegistry.isExternalProvider()) {
			if(logger.isDebugEnabled())
				logger.debug("adding default admin");
			
			adminUser = new User("admin", "root administrator", "Secret1");
			if(LicenseManager.getInstance().isEnabled("developer") == false) {
				adminUser.setResetPasswordOnNextLogin("system", true);
			}
			adminGroup.addUser(adminUser);
			PasswordHistory.logPasswordHistory(adminUser);
		}
		em.getTransaction().commit();

		if(logger.isDebugEnabled())
			logger.debug("admin created");

	}

	/**
	 * make sure that the cyclone system user exists in the SsoSecurityUser table.
	 */
	private void checkForCycloneAppUser() {
		EntityManager em = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(em, SsoSecurityUser.class);
		query.appendEQ("userName", CYCLONE_APP_NAME);
		SsoSecurityUser cycloneUser = (SsoSecurityUser) query.findOnly();
		
		if(cycloneUser == null) {
			if(logger.isDebugEnabled())
				logger.debug(CYCLONE_APP_NAME + " does not exist.  Add to SsoSecurityUser table");
			em.getTransaction().begin();
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			String pwd = String.valueOf(c.getTimeInMillis());
			String encryptPwd = null;
			try{ encryptPwd = Encryptor.encryptString(pwd); }
			catch(Exception ex) { logger.warn(ex.toString(), ex); }
			cycloneUser = new SsoSecurityUser(CYCLONE_APP_NAME, CYCLONE_APP_USER_ID, encryptPwd);
			em.persist(cycloneUser);
			em.getTransaction().commit();
		}
	}
	
	/**
	 * create the upload documents group and the agent user if the TX node is licensed.
	 */
	private void createAgent() {
		try {
			if(!LicenseManager.getInstance().isInitialized())
				LicenseManager.getInstance().initialize(ClusterLicense.defaultLicenseFile);
			if(!LicenseManager.getInstance().isTxLicensed())
				return;
		} catch(Exception ex) {
			logger.error("Unable to determine if TX node is licensed", ex);
			return;
		}
		EntityManager em = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(em, Group.class);
		query.appendEQ("name", "upload documents");
		Group uploadGroup = (Group) query.findOnly();
		
		em.getTransaction().begin();
		if(uploadGroup == null) {
			if(logger.isDebugEnabled())
				logger.debug("adding default uploadDocuments group");
			
			ArrayList<String> rcs = new ArrayList<String>();
			rcs.add("ui:transactions.uploadDocument");
			uploadGroup =
				new Group("1143243224557.790.elronor.com.cachet.agent", "upload documents",
						  "Allow uploading of documents by the Agent", rcs);
			em.persist(uploadGroup);
		}

		// now add the agent user if need be
		User agent = Finder.findUser("agent");

		if(agent == null && !ProviderRegistry.isExternalProvider()) {
			if(logger.isDebugEnabled())
				logger.debug("creating agent user");
			agent = new User("agent", "agent upload", "Secret1");
			agent.setResetPasswordOnNextLogin("agent", true);
			em.persist(agent);
			PasswordHistory.logPasswordHistory(agent);
		}

		User group_agent = uploadGroup.getUser("agent");
		if(group_agent == null && agent != null) {
			if(logger.isDebugEnabled())
				logger.debug("agent given upload documents permission");
			uploadGroup.addUser(agent);
		}
		
		em.getTransaction().commit();
	}
	
	/**
	 * add a user to the system if need be.  The cycloneApp user is added to the
	 * admin group, any other new user is added as a normal user
	 * @param userid the id of the user
	 * @param pwd the password of the user
	 */
	@SuppressWarnings("squid:S1147") // Terminate the virtual machine
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "We really do want to exit.")
	private void createUser(String userid, String pwd) {
		boolean isCycloneAppUser = !StringUtil
				.isNullEmptyOrBlank(cycloneAppUserId)
				&& !StringUtil.isNullEmptyOrBlank(userid)
				&& cycloneAppUserId.equals(userid);
		
		// first we need to get the group used to access the system
		// this will be the group 'administrator'
		Group adminGroup = Finder.findGroupById("1058459073334.0-elronor.com.cachet.admin");
		if(adminGroup == null) {
			logger.fatal("unable to locate admin group, cannot continue");
			System.exit(0);
		}
		
		// now assume that the sso user is already in the system, right?
		boolean cycloneUserInAdminGroup = true;
		boolean cycloneUserExists = false;
		User cycloneUser = adminGroup.getUser(userid);
		if(cycloneUser == null) {
			if(logger.isDebugEnabled())
				logger.debug("cycloneUser not in admin group");
			cycloneUserInAdminGroup = false;
		} // end if cyclone not found in admin group
		
		if(cycloneUser == null) {
			cycloneUser = Finder.findUser(userid);
			if(cycloneUser == null) {
				if(logger.isDebugEnabled())
					logger.debug("unable to locate cycloneUser in system, creating new");
				cycloneUser = new User(userid, "system user", pwd);
			}
			else {
				cycloneUserExists = true;
			}
		}
		
		// if the sso user was not in the system yet then add it
		// make cycloneApp user a system user and make the other
		// user a normal user
		if(cycloneUserInAdminGroup == false) {
			// if this user is cycloneApp then make it a system user
			if(isCycloneAppUser) {
				if(logger.isDebugEnabled())
					logger.debug("adding cycloneUser as system user for " + userid);
				EntityManager em = PersistenceUtil.currentEntityManager();
				em.getTransaction().begin();
				adminGroup.addUser(cycloneUser);
				em.persist(adminGroup);
				em.getTransaction().commit();
			} // end if cycloneApp
			// if not cycloneuser but also not already present then add as normal user
			else if(!cycloneUserExists) {
				if(logger.isDebugEnabled())
					logger.debug("Adding normal user for " + userid);
				Administrator admin = new Administrator(cycloneAppUserId);
				try {
					admin.addUser(cycloneAppUserId, cycloneUser);
				}
				catch(Exception ex) { 
					logger.error("Error adding system user " + userid, ex); 
				}
			} // end if not cyclone user
			else {
				if(logger.isDebugEnabled())
					logger.debug("Normal user " + userid + " already exists");
			}
		}
	} // end method createUser
	
	/**
	 * this class is used to relogin users in the CycloneApp.  If a users session is 
	 * about to become stale then we must login again and refresh the cookie.
	 * 
	 *
	 */
	private class SessionRefresher extends EventedThread {
		
		/**
		 * a flag to indicate that this SessionRefresher needs to stop now.
		 */
		private boolean shutdown = false;
		
		/**
		 * the time to wait between session refreshes.
		 */
		private long retryTimeInMils;
		
		public SessionRefresher(int sessionLength){
			// one minute before the session goes bad is when we should
			// re-establish the session.  Thus, if session length
			// is 5 minutes then we should wait 4 minutes before
			// we try to log in again
			long retryTime = (sessionLength >= 5) ? 4 : sessionLength - 1;
			retryTimeInMils = retryTime * 60 * 1000;
		}
		
		@SuppressWarnings("squid:S1147") // Terminate the virtual machine
		@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "We really do want to exit.")
		public void primRun() {
			if(logger.isInfoEnabled())
				logger.info("The SessionRefresher has started.");
			
			try { ua = ProviderRegistry.getUserAuthority(); }
			catch(ConfigurationException ex) { logger.error("Unable to get user authority in session refresher", ex); }
			if(ua == null) {
				logger.fatal("CycloneApp session refresher failed to get implementation of interface UserAuthority");
				System.exit(0);
			}
			if(logger.isDebugEnabled())
				logger.debug("loaded user authority");

			String userid = null;
			byte[] cookie = null;
			boolean foundNewUser;
			boolean recoveringError;
			String pwd = null;
			Set<String> failedUsers = new HashSet<String>();
						
			while(shutdown == false) {
				foundNewUser = false;
				recoveringError = false;

		    	synchronized(userPasswordMap) {
					for(String u : userPasswordMap.keySet()) {
						userid = u;
						cookie = userCookieMap.get(userid);
						if(cookie == null && !failedUsers.contains(userid)) {
							foundNewUser = true;
							pwd = userPasswordMap.get(userid);
							if(logger.isDebugEnabled())
								logger.debug("new user " + userid + " found to manage.");
							break;
						}
					}
					if(foundNewUser == false && failedUsers.isEmpty() == false) {
						failedUsers.clear();
						recoveringError = true;
					}
		    	}

					// login the new user
				if(foundNewUser == true) {
					if(logger.isInfoEnabled())
						logger.info("Logging in new SSO user " + userid);

					try {
						cookie = ua.login(userid, pwd);
					}
					catch(AuthenticationException ex) {
						if(logger.isDebugEnabled())
							logger.debug(userid + " cookie could not be created.");
						cookie = null;
					}
					catch(RuntimeException re) {
						if(logger.isDebugEnabled())
							logger.debug(userid + " cookie could not be created2.");
						cookie = null;
					}
						
					if(cookie != null) {
						if(logger.isDebugEnabled())
							logger.debug("New SSO user " + userid + " logged in");
						
						synchronized(userCookieMap) {
							userCookieMap.put(userid, cookie);
						}
					}
					else {
						logger.error("SSO User " + userid + " login failed");
						failedUsers.add(userid);
						recoveringError = true;
					}

				} // end if new user found
	
				// now refresh all user sessions
				synchronized(userCookieMap) {
					for(String u : userCookieMap.keySet()) {
						userid = u;
						cookie = userCookieMap.get(userid);
					
						// try to refresh all user sessions
						// if this user has no session then start a new one
						try {
							ua.refreshSession(cookie);
							continue;
						}
						catch(AuthenticationException ex) {
							if(logger.isDebugEnabled())
								logger.debug("Failed to refresh session.", ex);
							
							cookie = null;
							foundNewUser = true;

							// remove the current cookie for the user so that it can
							// be replaced w/ the new cookie.
							userCookieMap.remove(userid);
														
							logger.warn("SSO User " + userid + " cookie has gone bad. must log back in");
						} // end catch refresh failed
						
						break;
					} //end save cookie loop
				} // sso user loop
				
				// now, sleep again for the max sleep time but if
				// a new user was found the wake up for a 5 seconds
				// and login this user
				try {
					long sleepTime = retryTimeInMils;
					if(foundNewUser) sleepTime = 5 * 1000;
					if(recoveringError) sleepTime = 60 * 1000;
					sleep(sleepTime);
				}
				catch(InterruptedException ex) {
					if(logger.isDebugEnabled())
						logger.debug("SessionRefresher interrupted...");
				}
			} // sleep time loop
			
			if(logger.isDebugEnabled())
				logger.debug("exiting SessionRefresher thread");
			
		} // end run
		
		protected synchronized void shutDown() {
			shutdown = true;
			interrupt();
		}
		
		protected synchronized void wakeup() {
			interrupt();
		}
	}
} // end class
