package com.elronor.collaboration.transport.ftp.server;

import static com.elronor.collaboration.transport.auth.AuthenticationResultCode.FAILED_EXPIRED_LOGIN;
import static com.elronor.collaboration.transport.auth.AuthenticationResultCode.FAILED_INTERNAL_ERROR;
import static com.elronor.collaboration.transport.auth.AuthenticationResultCode.FAILED_PASSWORD_MISMATCH;
import static com.elronor.collaboration.transport.auth.AuthenticationResultCode.FAILED_USER_DISABLED;
import static com.elronor.collaboration.transport.auth.AuthenticationResultCode.FAILED_USER_UNKNOWN;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.auth.AuthenticationResult;
import com.elronor.collaboration.transport.auth.TransportCredentials;
import com.elronor.collaboration.transport.auth.impl.TransportAuthenticationService;
import com.elronor.collaboration.transport.auth.impl.TransportCredentialsImpl;
import com.elronor.collaboration.transport.auth.impl.TransportMatchFilterImpl;
import com.elronor.collaboration.transport.auth.impl.TransportUserAdapter;
import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicyManager;
import com.elronor.collaboration.transport.passwordpolicy.TransportUsersPasswordHistory;
import com.elronor.common.system.SystemProperties;
import com.elronor.events2.TransportUserEventGenerator;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.logging.LogFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.log4j.Logger;

/**
 * This is the Apache FtpServer implementation of a UserManager.
 * It implements Apache FtpServer's UserManager interface which is
 * required to work with Apache FtpServer.
 * It allows us to plug in our backend organization model to the Apache FtpServer.
 * UserManagers beget Users, and Users beget Authorities and Roles
 * This UserManager in effect is the resource mgr, the role mgr, and the auth rule mgr
 * As such our intent here is simply to provide whatever is necessary
 * to make the Apache FtpServer work in conjunction with Collaboration's
 * Ftp listener.
 *
 */
public class FtpUserManager
  implements UserManager
{
  public final static String CLASS_NAME = "FtpUserManager";

  private final static Logger LOGGER = Logger.getLogger(FtpUserManager.class);

  /**
   * Stays null with the no-arg constructor; getAllUsers() then applies no namespace filter.
   */
  private String namespace;

  /** The port of the server's listener, which logins are checked against. */
  private int port;

  /**
   * Creates an instance with no namespace
   */
  public FtpUserManager()
  {
    // do nothing
  }

  /**
   * Creates an instance that works on the provided namespace
   *
   * @param namespace the namespace to use
   */
  public FtpUserManager(String namespace)
  {
    this.namespace = namespace;
  }

  /**
   * Creates an instance that works on the provided namespace for the server listening on port
   */
  public FtpUserManager(String namespace, int port)
  {
    this(namespace);
    this.port = port;
  }

  /**
   * Returns the ftpUserId user with this username.
   * This method uses the default namespace assigned to the FtpServer running.
   *
   * @param username the username
   * @return The user that corresponds to the provided username
   */
  @Override
  public User getUserByName(final String username)
    throws FtpException
  {
    // The result is an FtpUserProxy, and authenticate casts it to that type, so returning any
    // other User implementation here would fail there.
    final FtpUser user = FtpUser.get(namespace, username);

    // If user found
    if (user != null) {
      final ArrayList<Authority> authorities = new ArrayList<Authority>();
      // In Apache FtpServer a limit of 0 means no limit, both for total logins and for logins per
      // address.
      authorities.add(new ConcurrentLoginPermission(0, 0));
      authorities.add(new WritePermission());
      FtpUserProxy userProxy = new FtpUserProxy(user);
      userProxy.setAuthorities(authorities);
      return userProxy;
    }

    // / Note that returning null is the behavior specified by Apache FtpServer
    // / You should not throw an exception here if the user isn't found
    return null;
  }

  /**
   * Returns all the user names stored in our database.
   * This method uses the default namespace assigned to the FtpServer running.
   *
   * @return String[] of user names
   */
  @Override
  public String[] getAllUserNames()
    throws FtpException
  {
    // A query failure arrives here as an FtpException from getAllUsers.
    List<FtpUser> users = getAllUsers();
    ArrayList<String> userNames = new ArrayList<String>(users.size());

    for (FtpUser user : users) {
      userNames.add(user.getName());
    }

    return userNames.toArray(new String[userNames.size()]);
  }

  /**
   * Not supported operation.
   *
   * @param username Not applicable in this implementation
   */
  @Override
  public void delete(final String username)
    throws FtpException
  {
    LOGGER.warn("Apache FtpUserManager.delete() interface not supported by this FtpUserManager implementation");
  }

  /**
   * Not supported operation.
   *
   * @param user Not applicable in this implementation
   */
  @Override
  public void save(final User user)
    throws FtpException
  {
    LOGGER.warn("Interchange implementation of Apache FtpUserManager: ignoring save(User) request (not applicable)");
  }

  /**
   * Returns true if the provided user name corresponds to a FTP user in the configured namespace
   *
   * @param username the user name
   * @return true if the user corresponds to a FtpUser, false otherwise
   */
  @Override
  public boolean doesExist(final String username)
    throws FtpException
  {
    return FtpUser.get(namespace, username) != null;
  }

  /**
   * Not supported operation.
   *
   * @return always null
   */
  @Override
  public String getAdminName()
    throws FtpException
  {
    // TODO Not supported
    return null;
  }

  /**
   * Not supported operation.
   *
   * @param username
   *      Not applicable in this implementation
   */
  @Override
  public boolean isAdmin(final String username)
    throws FtpException
  {
    // TODO Not supported
    return false;
  }

  /**
   * Called by our FTP listener when an FTP client tries to login.
   * By returning a User object this method is saying that the login was a success
   * So this is where we handle everything that qualifies a user for login, and we can use password
   * rules and user password history here.
   * There are several things we have to do: <br>
   * <li>1. determine if the user trying to log in is allowed to log in.</li>
   * <li>2. if they are allowed to login then we need to return a valid User object. </li>
   * <li>3. if they should not be allowed to login then we need to throw an AuthenticationFailedException.</li>
   *
   * @param auth the UsernamePasswordAuthentication that represents this login attempt
   * @return the User if allowed
   * @throws AuthenticationFailedException not allowed
   */
  @Override
  public User authenticate(final Authentication auth)
    throws AuthenticationFailedException
  {
    FtpUserProxy user;

    // If this is an anonymous authentication
    if ((auth instanceof AnonymousAuthentication)) {
      //Now for Interchange not allowing anonymous users
      throw new AuthenticationFailedException("Anonymous login not permitted");
    }
    // If the authentication is unsupported
    if (!(auth instanceof UsernamePasswordAuthentication)) {
      // Any other Authentication type is reported as an internal error. Anonymous logins are
      // rejected first, so they get their own message.
      throw new AuthenticationFailedException("FTP server unable to authenticate user" +
        " due to internal error: " +
        "Unexpected Authentication class passed to authenticate method: " +
        auth.getClass().getName());
    }
    //Type of the user for tracking the event
    String type = "FTP";
    // Cast to user name password authentication
    final UsernamePasswordAuthentication upw = (UsernamePasswordAuthentication)auth;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Authenticating user: " + upw.getUsername());
    }

    // Get the user
    try {
      // An unknown name comes back as null, not as an exception. An exception here means the
      // lookup itself failed; it is still audited as an unknown user, with no exchange point.
      user = (FtpUserProxy)getUserByName(upw.getUsername());
    } catch (FtpException e) {
      final String msg = "Error authenticating user \"" + upw.getUsername() + "\"; " + e;
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(msg);
      }

      //Throw audit event
      new TransportUserEventGenerator(type).publishAuditEvent(FAILED_USER_UNKNOWN, null);
      throw new AuthenticationFailedException(msg, e);
    }

    // The generator is bound to the user when one was found, otherwise only to the type, so
    // unknown users can still be audited.
    TransportUserEventGenerator eventGenerator;
    if (user == null) {
      eventGenerator = new TransportUserEventGenerator(type);
    } else {
      eventGenerator = new TransportUserEventGenerator(user.getFtpUser());
    }

    // Unknown user: audit and reject
    if (user == null) {
      final String msg = "Login attempt with unknown FTP username: " + upw.getUsername();
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(msg);
      }

      //Throw audit event
      eventGenerator.publishAuditEvent(FAILED_USER_UNKNOWN, null);
      throw new AuthenticationFailedException(msg);
    }
    //Before every we need to check that this user belongs to the port we are trying to login
    //As in Interchange user authentication is not per port we don't know at the begging for which port we are login
    boolean found = false;
    // Authentication is not per port, so the user must be assigned to an exchange point whose
    // listener port equals the port connected to. The loop does not break: if several points
    // match, the URL of the last one is kept and used in every later audit event.
    String exchangePoint = null;
    FtpUser ftpUser = user.getFtpUser();
    List<FtpServerExchangePoint> eps = FtpServerExchangePointManager.getAll(ftpUser);
    for (FtpServerExchangePoint ep : eps) {
      if (ep.getServerSettings().getLocalPort() == port) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("User " + user.getName() + " trying to login to FTP server on port " + port);
        }
        found = true;
        exchangePoint = ep.getUrl();
      }
    }
    //The user is not assigned to this port and it should failed
    if (found == false) {
      // A user with no exchange point on this port is rejected and audited exactly like an unknown
      // username.
      final String msg = "Login attempt with unknown FTP username: " + upw.getUsername() + " on port:" + port;
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(msg);
      }

      //Throw audit event
      eventGenerator.publishAuditEvent(FAILED_USER_UNKNOWN, null);
      throw new AuthenticationFailedException(msg);
    }

    // Reject users disabled by the administrator (disabled reason 1)
    if (!user.getEnabled() && (ftpUser.getDisabledReason() == 1)) {
      // Only disabled reason 1 is rejected here. Users disabled with reason 2 (set on password
      // expiry) or reason 3 (set on lockout) go on to the lock check below.
      final String msg = "Login attempt with disabled FTP username: " + upw.getUsername() + " on port:" + port
          + ". The" + " user is disabled by the administrator";
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(msg);
      }

      eventGenerator.publishAuditEvent(FAILED_USER_DISABLED, null);
      throw new AuthenticationFailedException(msg);
    }

    // Before we can validate credentials validate that user is not disabled
    if (user.userLocked()) {
      // A locked user is rejected before the password is checked, and the failure counter is not
      // increased. The first time a lock is seen while the user is still enabled, the user is
      // disabled with reason 3 and a lock event is published. After that, each attempt only
      // publishes a disabled audit event.
      final String msg;
      // If currently enabled, disable and audit
      if (user.getEnabled() == true) {
        msg = "User password mismatch exceeded, hence the user is disabled";
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Login attempts exceeds limit for user \"" + upw.getUsername() + "\"");
        }
        passwordMismatchExceeded(user, exchangePoint);
      // Else tell client the user is disabled
      } else {
        msg = "User is locked from earlier password mismatch attempts";
        eventGenerator.publishAuditEvent(FAILED_USER_DISABLED, exchangePoint);
      }
      throw new AuthenticationFailedException(msg);
    }

    // Before credentials are validated, if retry limit has been reached, notify everyone this user is back in play
    if (ftpUser.getNumFailedLoggins() >= SystemProperties.getValueAsInteger("ftp.user.maxRetriesBeforeLock", 3)) {
      // This point is reached only when userLocked() was false, so a count at or above the limit
      // (default 3, from ftp.user.maxRetriesBeforeLock) goes through unlockUser before this
      // attempt is judged.
      unlockUser(user, exchangePoint);
    }

    // Validate password format
    try {
      // The return value is unused; only the exception matters. A malformed password counts as a
      // failed attempt and is audited just like a mismatch.
      FtpUser.beautifyPassword(upw.getPassword());
    }catch (FtpException e) {
      final String msg = "Error authenticating user \"" + upw.getUsername() + "\" due to invalid password; " + e;
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(msg);
      }

      loginFailedWithInvalidPass(user);
      // Throw audit event
      eventGenerator.publishAuditEvent(FAILED_PASSWORD_MISMATCH, exchangePoint);

      throw new AuthenticationFailedException(msg, e);
    }

    /* Now we can validate credentials */
    // Build TransportUserAdapter along with TransportCredentialImpl to authenticate
    TransportUserAdapter userAdapter = new TransportUserAdapter(ftpUser);
    // The credentials carry both the password and the client address, and are checked under the
    // PASS_ADDR match filter.
    TransportCredentials credentials = new TransportCredentialsImpl()
        .setPassword(upw.getPassword())
        .setAddress(upw.getUserMetadata().getInetAddress());
    AuthenticationResult authResult = TransportAuthenticationService.getInstance()
        .authenticate(userAdapter, credentials, TransportMatchFilterImpl.PASS_ADDR);

    if (FAILED_PASSWORD_MISMATCH.equals(authResult.getCode())) {
      final String msg = "Login attempt with incorrect password for user \"" + upw.getUsername() + "\"";
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(msg);
      }

      loginFailedWithInvalidPass(user);
      // Throw audit event
      eventGenerator.publishAuditEvent(FAILED_PASSWORD_MISMATCH, exchangePoint);
      // if we were unable to login then throw exception so Apache will handle failing authentication
      throw new AuthenticationFailedException(msg);
    }

    if (FAILED_EXPIRED_LOGIN.equals(authResult.getCode())) {
      // An expired password disables the user with reason 2 but does not increment the
      // failed-login counter.
      final String msg = "Login attempt with expired password for user  \"" + upw.getUsername() + "\"";
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(msg);
      }
      loginFailedWithExpiredPassword(user);
      // Throw audit event
      eventGenerator.publishAuditEvent(FAILED_EXPIRED_LOGIN, exchangePoint);
      // if we were unable to login then throw exception so Apache will handle failing authentication
      throw new AuthenticationFailedException(msg);
    }

    // Handle any other AuthenticationResult
    if (!authResult.isSuccess()) {
      // Any other failure is audited as an internal error with no exchange point, and the failure
      // counter is left unchanged.
      final String msg = "Login attempt failed for user \"" + upw.getUsername() + "\" with result: " + authResult;
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(msg);
      }

      // Throw audit event
      eventGenerator.publishAuditEvent(FAILED_INTERNAL_ERROR, null);
      // if we were unable to login then throw exception so Apache will handle failing authentication
      throw new AuthenticationFailedException(msg);
    }

    // If we got this far authentication was successful, so return the user
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("FTP user successfully authenticated: " + upw.getUsername());
    }

    // Notify of successful unlock if user had violated password policy.
    if (ftpUser.getNumFailedLoggins() > 0) {
      // After any earlier failed attempt, a successful login goes through unlockUser and publishes
      // an unlock audit event.
      unlockUser(user, exchangePoint);
    }

    return user;
  }

  /**
   * Returns the ftpUserId user with this ID, without handling any
   * namespace issues.
   *
   * @param ftpUserId the user ID
   * @return The FtpUser with the corresponding ID in the system
   */
  public static FtpUser getUserById(final String ftpUserId)
  {
    try {
      // Long.parseLong also throws NumberFormatException for null, so a null or non-numeric id
      // logs an error and returns null. find returns null for an id with no row.
      return PersistenceUtil.currentEntityManager().find(FtpUser.class, Long.parseLong(ftpUserId));
    } catch (NumberFormatException e) {
      LOGGER.error("Could not parse FTP user ID string.", e);
      return null;
    }
  }

  /**
   * Returns all FTP users in our system that belong to the configured namespace.
   * This method does not require a valid namespace
   * (which is any String value).
   *
   * @return a List of all ftp user objects
   */
  public List<FtpUser> getAllUsers()
    throws FtpException
  {
    return getAllUsers(namespace);
  }

  /**
   * Returns all FTP users in our system that belong to namespace, or to all namespaces if
   * a null namespace is given.
   * This method does not require a valid namespace
   * (which is any String value).
   *
   * @param namespace the namespace
   * @return a List containing all of the FtpUser objects that are
   *         present in our persistent store
   */
  public static List<FtpUser> getAllUsers(final String namespace)
    throws FtpException
  {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Querying FtpUsers from namespace " +
        (namespace == null ? "<all>" : "\"" + namespace + "\""));
    }

    try {
      final EntityManager dsm = PersistenceUtil.currentEntityManager();
      final LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, FtpUser.class);
      // A null namespace adds no filter, so users from every namespace are returned.
      if (namespace != null) {
        query.appendEQ("namespace", namespace);
      }
      return query.execute();
    } catch (Throwable t) {
      throw new FtpException("Error querying FtpUsers from namespace " +
        (namespace == null ? "<all>" : "\"" + namespace + "\""), t);
    }

  }

  /**
   * Returns FTP users in our system that belong to the configured namespace and to the party given.
   * If party is null, only users not associated with any party will be returned.
   * This is normally interchange-only users.
   *
   * @param party the Party that should own these FTP users
   * @return a List containing all of the FtpUser objects that are
   *         present in our persistent store, and owned by party.
   */
  public List<FtpUser> getAllUsers(final Party party) throws FtpException
  {
    return getAllUsers(namespace, party);
  }

  /**
   * Returns FTP users in our system that belong to the given namespace and party.
   * If party is null, only users not associated with any party will be returned.
   * This is normally interchange-only users.
   *
   * @param namespace the namespace
   * @param party the Party that should own these FTP users
   * @return a List containing all of the FtpUser objects that are present in our persistent store, and owned by party.
   */
  public static List<FtpUser> getAllUsers(final String namespace, final Party party) throws FtpException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Querying FtpUsers " +
          (party == null ? "not owned by any party (integration users)" : "owned by party " + party.getPartyName()));
    }

    try {
      final EntityManager dsm = PersistenceUtil.currentEntityManager();
      final LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, FtpUser.class);
      if (party == null) {
        // A null party matches only users with no party, never users of every party.
        query.appendIsNull("party");
      } else {
        query.appendEQ("party", party);
      }
      if (namespace != null) {
        query.appendAnd();
        query.appendEQ("namespace", namespace);
      }
      return query.execute();
    } catch (Throwable t) {
      throw new FtpException("Error querying FtpUsers " +
          (party == null ? "not owned by any party (integration users)"
              : "owned by party " + party.getPartyName()), t);
    }
  }

  /**
   * Returns FTP users in our system that belong to the given namespace and party ID.
   * If partyId is null/empty/blank, only users not associated with any party will be returned.
   * This is normally interchange-only users.
   *
   * @param namespace the namespace
   * @param partyId String value represending PartyId of the party that should own these FTP users
   * @return a List containing all of the FtpUser objects that are present in our persistent store, and owned by party.
   */
  public static List<FtpUser> getAllUsers(final String namespace, final String partyId)
    throws FtpException, PartyManagerException
  {
    // A blank partyId becomes a null party, so only users without a party are returned. A
    // non-blank id goes through the party manager, and its PartyManagerException propagates to the
    // caller.
    return getAllUsers(namespace, (StringUtil.isNullEmptyOrBlank(partyId) ?
                                       null : PartyManagerFactory.getPartyManager().getPartyById(new PartyId(partyId))));
  }

  /**
   * Only logs the given log factory; it is not used by this user manager.
   */
  public void setLogFactory(final LogFactory logFact)
  {
    LOGGER.debug("FtpUserManager.setLogFactory called with logFact=" + logFact);
  }

  /**
   * This method is used to delete the FtpUser along with all
   * affiliated Subdirectorys
   *
   * @param ftpUser The FtpUser that has to be deleted
   */
  public static void delete(final FtpUser ftpUser)
  {
    if (ftpUser == null) {
      return;
    }

    //We need to delete also all the affiliated sub-directories
    //But we need to remove proper from all FtpServerExchangePoints
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(
        "Removing FtpSubdirectory entries from FtpServerExchangePoints that reference " + ftpUser);
    }

    // Subdirectories and password history are removed before the user itself, since both reference
    // it. Each subdirectory goes through FtpSubdirectoryManager.delete, so one held by an exchange
    // point is detached from that point instead of being removed directly.
    final List<FtpSubdirectory> ftpDirs = FtpSubdirectoryManager.getAll(ftpUser);
    for (final FtpSubdirectory ftpSubdir : ftpDirs) {
      FtpSubdirectoryManager.delete(ftpSubdir);
    }

    // Remove any TransportUsersPasswordHistory rows that reference this user.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Removing UsernamePasswordCredential entries from TransportUsersPasswordHistory" +
                       " that reference " + ftpUser);
    }
    TransportUsersPasswordHistory.removePasswordAndPasswordHistory(ftpUser.getUsernamePasswordCredentials());

    // preRemove runs before remove.
    ftpUser.preRemove();
    ftpUser.remove();
  }

  /**
   * Deletes all FTP users associated with the given Organization.
   * @param party The organization to delete FTP users for.
   */
  public static void deleteAll(Party party) {
    if (party == null) {
      return;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Deleting all FTP users associated with party " + party.getPartyName());
    }
    try {
      // The null namespace selects the party's users in every namespace. A failure ends the loop
      // and is rethrown as an unchecked exception for the caller to log.
      final List<FtpUser> ftpUsers = getAllUsers(null, party);
      for (final FtpUser ftpUser : ftpUsers) {
        delete(ftpUser);
      }
    } catch (Exception e) {
      throw new IllegalStateException("Unable to delete all FTP users owned by party " + party.getPartyName(), e);
    }
  }

  /**
   * Deletes an FTP user referenced by an id.
   * @param ftpUserId The id for the user to delete.
   * @return True if the delete was successful, false if it wasn't.
   */
  public static boolean deleteById(final String ftpUserId) {
    // A blank id returns false. An id that matches no user returns true with nothing deleted.
    if (StringUtil.isNullEmptyOrBlank(ftpUserId)) {
      return false;
    }
    try {
      FtpUser ftpUser = getUserById(ftpUserId);
      if (ftpUser != null) {
        delete(ftpUser);
      }
    } catch (NumberFormatException e) {
      LOGGER.error("Could not parse FTP user ID string.", e);
      return false;
    }
    return true;
  }

  /**
   * This method does action if login failed with expired password
   * @param ftpUser FtpUserProxy that did not supply valid credentials
   */
  public static void loginFailedWithExpiredPassword(FtpUserProxy ftpUser)
  {
    //Is this password expired ?
    LOGGER.error("User password has expired and needs to be reset");
    final EntityManager dsm = PersistenceUtil.currentEntityManager();
    // Each helper below begins and commits its own transaction on the current entity manager. None
    // of them may be called while a transaction is already active there, because JPA's begin()
    // throws IllegalStateException in that case.
    dsm.getTransaction().begin();
    //Disable it
    ftpUser.setEnabled(false);
    // Reason 2 marks an expiry disable. authenticate rejects reason 1 outright, before the lock
    // check.
    ftpUser.setDisabledReason(2);
    dsm.getTransaction().commit();
    // Publish security audit event
    PasswordPolicyManager.publishPasswordPolicyEvent(
        "Disable user due to password expiration",
        ftpUser.getPasswordPolicy().getPolicyName(),
        ftpUser.getName()
    );
  }

  /**
   * This method increments counter of number failed loggins
   * @param ftpUser FtpUserProxy that did not supply valid credentials
   */
  public static void loginFailedWithInvalidPass(FtpUserProxy ftpUser)
  {
    //Increment our counter of invalid logging so it's available later
    PersistenceUtil.currentEntityManager().getTransaction().begin();
    // authenticate compares this count against ftp.user.maxRetriesBeforeLock.
    ftpUser.incrementFailedLoggins();
    PersistenceUtil.currentEntityManager().getTransaction().commit();
  }

  /**
   * Disables user due to password mismatch (further attempts stop before we even get to wire)
   *
   * @param ftpUser the ftp usr
   * @param exchangePoint external exchange point
   */
  public static void passwordMismatchExceeded(FtpUserProxy ftpUser, String exchangePoint)
  {
    LOGGER.error("User password mismatch exceeded and needs to be disabled");
    final EntityManager dsm = PersistenceUtil.currentEntityManager();
    dsm.getTransaction().begin();
    ftpUser.setEnabled(false);
    // Reason 3 marks a lockout after too many password mismatches.
    ftpUser.setDisabledReason(3);
    TransportUserEventGenerator eventGenerator = new TransportUserEventGenerator(ftpUser.getFtpUser());
    // Publish audit event
    eventGenerator.publishUserLockedAuditEvent("User password mismatch exceeded, user is disabled", exchangePoint);
    dsm.getTransaction().commit();
  }

  /**
   * Unlocks the user and publishes an unlock audit event
   *
   * @param ftpUserProxy the user
   * @param exchangePoint external exchange point
   */
  public static void unlockUser(FtpUserProxy ftpUserProxy, String exchangePoint)
  {
    final EntityManager dsm = PersistenceUtil.currentEntityManager();
    dsm.getTransaction().begin();
    FtpUser ftpUser = ftpUserProxy.getFtpUser();
    ftpUser.unlockUser();
    new TransportUserEventGenerator(ftpUser).publishUserUnlockAuditEvent("Unlock the user", exchangePoint);
    dsm.getTransaction().commit();
  }

  @Override
  public String toString()
  {
    return CLASS_NAME + ": namespace=" + namespace;
  }
}
