package com.elronor.cachet.administration;

import com.dalrolia.cluster.messaging.BroadcastException;
import com.dalrolia.cluster.messaging.Messenger;
import com.elronor.cachet.security.LockOutReaper;
import com.elronor.cachet.security.session.SessionManager;
import com.elronor.cachet.util.Finder;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.common.security.CycloneApp;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.UserAuthority;
import com.elronor.common.security.exception.AdminUserException;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.common.security.exception.AuthorizationException;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.common.security.exception.DuplicateGroupException;
import com.elronor.common.security.exception.GroupExistsException;
import com.elronor.common.security.exception.GroupNotFoundException;
import com.elronor.common.security.exception.UserExistsException;
import com.elronor.common.security.exception.UserNotFoundException;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.licensing.InvalidLicenseException;
import com.elronor.licensing.LicenseException;
import com.elronor.licensing.LicenseExpiredException;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Administrator Administration methods and utility methods
 */
public class Administrator
{
   // Auditing constants

   /**
    * Log debug header for auditing messages.
    */
   public static final String CACHET_AUDITING_LOG_HEADER = "Cachet auditing:";

   /**
    * Audit attribute name: added to the Extended Event to establish by-whom.
    */
   public static final String CACHET_AUDITING_BY_USER = "ByUser";

   /**
    * Audit attribute name: added to the Extended Event to establish the reason.
    */
   public static final String CACHET_AUDITING_REASON = "Reason";

   /**
    * Audit attribute name: added to the Extended Event to establish for-whom.
    */
   public static final String CACHET_AUDITING_FOR_USER = "ForUser";

   /**
    * Audit attribute nme: added to the Extended event to indicate resource uri.
    */
   public static final String CACHET_AUDITING_RESOURCE = "ResourceURI";

   /**
    * Log object for this class
    */
   private final static transient Logger logger = Logger.getLogger(Administrator.class);

   /**
    * the principal who wants this
    */
   private String userid;

   /**
    * Default constructor without a userid.
    */
   public Administrator()
   {
   }

   /**
    * Create a new instance of this object.
    *
    * @param userid the userid that wants this administrator object
    */
   public Administrator(String userid)
   {
      this.userid = userid;
   }

   /**
    * Add a message to auditing events subsystem and notify other cluster nodes as needed.
    *
    * @param userid                    the user concerned (if this event is payload on the Event) otherwise null
    * @param eventType                 the type of the event
    * @param extendedEventContentPairs extended event tracking data name/value pairs that are appended to the initial data
    */
   public static synchronized void addAuditTrail(String userid, EventType eventType, String... extendedEventContentPairs)
   {
      // The method is static synchronized, so audit publishing and cluster notification run one at
      // a time across all Administrator instances.
      ExtendedEventContent eec = new ExtendedEventContent("Info");

      // The varargs are read as name/value pairs by stepping two at a time. With an odd count, the
      // last name has no value. The index error is caught and logged, that name is dropped, and
      // the event is still published.
      for (int i = 0; i < extendedEventContentPairs.length; i += 2)
      {
         try
         {
            String name = extendedEventContentPairs[i];
            String value = extendedEventContentPairs[i + 1];

            // The result of add is reassigned, so the content that gets published is whatever each
            // add call returns.
            eec = eec.add(name, value);
         }
         catch (Exception e)
         {
            logger.error(e.toString(), e);
         }
      }

      // The local event is published before any cluster message. A failed broadcast below is only
      // logged and does not undo the publish.
      Event.publish(eventType, eec);

      /*
       * for cluster scenarios, tell other nodes (TX) that something has been updated so that they get in sync.
       */
      try
      {
         // these are the cases where we need to update other nodes.
         if (eventType == EventType.Security_User_UserUpdated || eventType == EventType.Security_User_UserRemoved
            || eventType == EventType.Security_User_PasswordUpdated || eventType == EventType.Security_User_LockedOut
            || eventType == EventType.Security_User_LockOutRemoved || eventType == EventType.Security_Group_UserAddedToGroup
            || eventType == EventType.Security_Group_UserRemovedFromGroup || eventType == EventType.Security_Group_GroupUpdated)
         {
            // Only the user and group event types listed above notify other nodes. Group events
            // such as GroupUpdated reach here with a null userid, so the message carries null.
            UserUpdatedClusterMsg msg = new UserUpdatedClusterMsg(userid);

            // The broadcast goes only to nodes of the "TX" type. BroadcastException is logged and
            // swallowed, so callers never see a cluster failure.
            Messenger.getInstance().exclusiveBroadcast(msg, new String[] { "TX" });
         }
      }
      catch (BroadcastException ex)
      {
         logger.error("Error sending clustered event", ex);
      }
   }

   /**
    * Add a group to persistence and send auditing events
    *
    * @param sponsorUserId the userid that is adding this group.
    * @param group         the group being added.
    */
   public void addGroup(String sponsorUserId, Group group) throws GroupExistsException
   {
      if (Group.exists(group.getId(), group.getName()))
      {
         throw new GroupExistsException("Group already exists: " + group.getId() + ", " + group.getName());
      }

      EntityManager entityManager = getEntityManager();
      entityManager.getTransaction().begin();
      entityManager.persist(group);
      entityManager.getTransaction().commit();

      addAuditTrail(null, EventType.Security_Group_GroupAdded, CACHET_AUDITING_BY_USER, sponsorUserId, "GroupName",
         group.getName(), "GroupPermissions", group.getResources().toString());
   }

   /**
    * The existence check runs before the admin check, so a missing group reports
    * GroupNotFoundException even if its id is the admin id.
    */
   public void removeGroup(String sponsorUserId, Group group) throws GroupNotFoundException, AdminUserException
   {
      if (!Group.exists(group.getId(), group.getName()))
      {
         throw new GroupNotFoundException("Group not found: " + group.getId() + ", " + group.getName());
      }

      if (isAdminGroup(group.getId()))
      {
         throw new AdminUserException("cannot remove admin group");
      }

      primRemoveGroup(sponsorUserId, group);
   }

   /**
    * Removes the specified group. does not allow removal of admin group.
    *
    * @throws GroupNotFoundException
    * @throws AdminUserException
    */
   public void removeGroup(String sponsorUserId, String groupid) throws GroupNotFoundException, AdminUserException
   {
      LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), Group.class);
      query.appendEQ("id", groupid);
      // findOnly returning null is treated as an unknown group id.
      Group group = (Group) query.findOnly();

      if (group == null)
      {
         throw new GroupNotFoundException("group id not found: " + groupid);
      }

      if (isAdminGroup(group.getId()))
      {
         throw new AdminUserException("cannot remove admin group");
      }

      primRemoveGroup(sponsorUserId, group);
   }

   /**
    * Removes the specified groups.
    *
    * @throws AdminUserException if admin group found in the list
    */
   public void removeGroups(String sponsorUserId, Collection<Group> groups) throws AdminUserException
   {
      // Every group is checked before any is removed, so one admin group in the list leaves the
      // whole collection untouched. Unlike the single removal, existence is not checked here.
      for (Group group : groups)
      {
         if (isAdminGroup(group.getId()))
         {
            throw new AdminUserException("cannot remove admin group");
         }
      }

      for (Group group : groups)
      {
         // Each group is removed in its own transaction. A failure partway leaves the earlier
         // removals committed.
         primRemoveGroup(sponsorUserId, group);
      }
   }

   /**
    * Removes the specified group. removes all users from the group before removing the group completely.
    *
    * @param sponsorUserId
    * @param group
    */
   private void primRemoveGroup(String sponsorUserId, Group group)
   {
      // The name is read before removal so the audit entry can still report it after the entity is
      // gone.
      String name = group.getName();

      EntityManager entityManager = getEntityManager();
      entityManager.getTransaction().begin();
      // Memberships are cleared inside the same transaction, before the group itself is removed.
      group.removeAllUsers();
      entityManager.remove(group);
      entityManager.getTransaction().commit();

      addAuditTrail(null, EventType.Security_Group_GroupRemoved, CACHET_AUDITING_BY_USER, sponsorUserId, "GroupName", name);
   }

   public static boolean isAdminGroup(String groupId)
   {
      // The comparison is against a fixed id with equals called on the literal, so a null groupId
      // returns false.
      return "1058459073334.0-elronor.com.cachet.admin".equals(groupId);
   }

   public static boolean isAdminUser(String userId)
   {
      // This is an exact, case-sensitive match on "admin". A null userId returns false.
      return "admin".equals(userId);
   }

   /**
    * Add a user to persistence and send audit events.
    *
    * @param sponsorUserId the userid that is adding this user.
    * @param user          the user to add.
    */
   public void addUser(String sponsorUserId, User user) throws UserExistsException, AuthenticationException, LicenseException
   {
      // The license is checked before existence, so an existing userid is reported as a
      // LicenseException when the license is full.
      if (!canAddUser())
      {
         throw new LicenseException("maximum number of users allowed by license has already been reached");
      }

      if (User.exists(user.getUserId()))
      {
         throw new UserExistsException("User already exists: " + user.getUserId());
      }

      EntityManager entityManager = getEntityManager();

      entityManager.getTransaction().begin();
      entityManager.persist(user);
      entityManager.getTransaction().commit();

      // The audit is published after the commit. Password history is logged afterwards, outside
      // that transaction.
      addAuditTrail(user.getUserId(), EventType.Security_User_UserAdded, CACHET_AUDITING_BY_USER, sponsorUserId,
         CACHET_AUDITING_FOR_USER, user.getUserId());

      // add current password to password history
      PasswordHistory.logPasswordHistory(user);
   }

   /**
    * Remove a user from persistance and audit the action.
    *
    * @param sponsorUserId the userid that is removing this user.
    * @param user          the user to remove.
    */
   public void removeUser(String sponsorUserId, User user) throws UserNotFoundException, AdminUserException
   {
      if (!User.exists(user.getUserId()))
      {
         throw new UserNotFoundException("User not found: " + user.getUserId());
      }

      if (isAdminUser(user.getUserId()))
      {
         throw new AdminUserException("cannot remove admin user");
      }

      primRemoveUser(sponsorUserId, user);

   }

   /**
    * Remove a user from persistence and audit the action.
    *
    * @throws AdminUserException
    */
   public void removeUser(String sponsorUserId, String userid) throws UserNotFoundException, AdminUserException
   {
      User user = Finder.findUser(userid);

      if (user == null)
      {
         throw new UserNotFoundException("User not found: " + userid);
      }

      if (isAdminUser(user.getUserId()))
      {
         throw new AdminUserException("cannot remove admin user");
      }

      primRemoveUser(sponsorUserId, user);
   }

   /**
    * Remove a users from persistance and log the action.
    *
    * @throws UserNotFoundException
    */
   public void removeUsers(String sponsorUserId, Collection<User> users) throws UserNotFoundException, AdminUserException
   {
      // don't do anything if any of these users are bad.

      for (User user : users)
      {
         // All users are validated before any is removed. One unknown or admin user aborts the
         // whole batch with nothing removed.
         if (!User.exists(user.getUserId()))
         {
            throw new UserNotFoundException();
         }

         if (isAdminUser(user.getUserId()))
         {
            throw new AdminUserException("cannot remove admin user");
         }
      }

      for (User user : users)
      {
         // Each removal commits separately, so a failure partway leaves the earlier users removed.
         primRemoveUser(sponsorUserId, user);
      }
   }

   /**
    * Primary method to actually remove the user. also removes users pse and removes user from all groups.
    */
   private void primRemoveUser(String sponsorUserId, User user)
   {
      String userId = user.getUserId();

      // remove the PSE!
      removeUsersPSE(user);

      // The PSE and all password history are removed before the database transaction starts. These
      // steps are not rolled back if the later commit fails.
      PasswordHistory.removePasswordAndPasswordHistory(user, PasswordHistory.Depth.ALL);

      try
      {
         UserAuthority userAuthority = ProviderRegistry.getUserAuthority();

         // A session purge failure is only logged as a warning, so user removal continues
         // regardless.
         userAuthority.purgeSessionHistory(CycloneApp.getInstance().getCookie(null, null), userId, 2, 0, 0);
      }
      catch (Exception ex)
      {
         logger.warn(ex.toString(), ex);
      }

      // remove user from database.
      EntityManager entityManager = getEntityManager();
      entityManager.getTransaction().begin();

      // clean up group/user relationships
      for (Group group : new LinkedList<Group>(user.getGroups()))
      {
         // The loop iterates over a copy of the user's groups, so it survives any changes
         // group.removeUser makes to that collection while the user is unlinked.
         group.removeUser(user);
      }

      // The user is removed only after every group link is cleared in the same transaction, so
      // group membership never refers to a deleted user.
      entityManager.remove(user);

      entityManager.getTransaction().commit();

      // The userId was captured before removal. Security_User_UserRemoved triggers the cluster
      // broadcast carrying this userId.
      addAuditTrail(userId, EventType.Security_User_UserRemoved, CACHET_AUDITING_BY_USER, sponsorUserId,
         CACHET_AUDITING_FOR_USER, userId);
   }

   /**
    * remove user's PSE if it exists. algo:<br>
    * <li>get pseid<br>
    * <li>if not null, delete it from the pse store<br>
    * <li>if delete failed with any pse exception, log error<br>
    * <li>set users pseid column to null to cleanup after the delete operation<br>
    */
   private void removeUsersPSE(User user)
   {
      // A null PSE id means the user has no PSE, and nothing is deleted.
      PSEId pseid = user.getPseIdAsObject();

      if (pseid != null)
      {
         try
         {
            PSE.delete(pseid);

            // remove PSE id from user.
            EntityManager entityManager = getEntityManager();
            entityManager.getTransaction().begin();
            // The PSE id is cleared only after PSE.delete succeeds. If the delete fails, the id
            // remains on the user until the user row itself is removed.
            user.setPseId(userid, (PSEId) null);
            entityManager.getTransaction().commit();
         }
         catch (CertificateManagementException pseException)
         {
            // A PSE failure is logged and not rethrown, so removing the user still goes ahead.
            logger.error("An unexpected error occurred while removing a user's PSE.", pseException);
         }
      }
   }

   /**
    * modify a user.
    *
    * @throws UserNotFoundException if the user to modify was not found in persistent storage.
    */
   public void modifyUser(User user) throws UserNotFoundException
   {
      if (!User.exists(user.getUserId()))
      {
         throw new UserNotFoundException("user not found: " + user.getUserId());
      }

      // primModifyUser has an empty body, so this call only completes the existence check. Field
      // changes must be committed by the caller's own transaction, as changePassword does.
      primModifyUser(user);
   }

   /**
    * modify a set of users
    *
    * @param users the collection of users to modify
    * @throws UserNotFoundException
    */
   public void modifyUsers(Collection<User> users) throws UserNotFoundException
   {
      // don't do anything if any of these users are bad.
      for (User user : users)
      {
         if (!User.exists(user.getUserId()))
         {
            throw new UserNotFoundException();
         }
      }

      for (User user : users)
      {
         primModifyUser(user);
      }
   }

   /**
    * modify step after preconditions are met; currently does nothing.
    *
    * @param user
    */
   private void primModifyUser(User user)
   {
   }

   /**
    * Test for security/business invariants plus additional group constraints before auditing group modifications.
    *
    * @param group         the group with modifications
    * @param sponsorUserId the principal that wants to make the modification
    */
   public void modifyGroup(String sponsorUserId, Group group) throws GroupNotFoundException, DuplicateGroupException,
      AuthenticationException, AdminUserException, AuthorizationException
   {
      // canModify throws GroupNotFoundException
      canModify(group);
      // primModifyGroup only writes the audit trail. The group's changes themselves are not
      // persisted by this method.
      primModifyGroup(sponsorUserId, group);
   }

   /**
    * Determine that the group referenced in this object actually does exist, and if the modified name is different than the
    * stored one that it does not already exist.
    *
    * @param group allows group membership of admin group at any time as long as name doesn't change
    */
   private void canModify(Group group) throws GroupNotFoundException, AdminUserException, AuthenticationException,
      DuplicateGroupException, AuthorizationException
   {
      // Existence is tested by id alone, because the name may be what is being changed.
      if (!Group.exists(group.getId(), null))
      {
         throw new GroupNotFoundException("group not found: " + group.getId() + ", " + group.getName());
      }

      // The admin group must keep the name "admin" and must still contain the admin user. Any
      // other membership change to it is allowed.
      boolean isAdmin = isAdminGroup(group.getId());
      // the admin group keeps its name and must contain the admin user
      if (isAdmin && !group.getName().equals("admin"))
      {
         throw new AdminUserException("admin group name cannot be changed");
      }
      if (isAdmin && !testForAdminUser(group))
      {
         throw new AdminUserException("admin user cannot be removed from admin group");
      }

      /*
       * two possibilities return null or return something if same return (this) if different throw
       */
      Group existingGroup = getGroupByName(group.getName());

      // A group found by this name is acceptable only if it equals the group being modified.
      // findFirst means only the first match is compared.
      if (existingGroup != null && !existingGroup.equals(group))
      {
         throw new DuplicateGroupException();
      }
   }

   /**
    * modify a set of groups (test everything first, then modify everything)
    *
    * @throws GroupNotFoundException
    */
   public void modifyGroups(String sponsorUserId, Collection<Group> groups) throws DuplicateGroupException,
      GroupNotFoundException, AuthenticationException, AdminUserException, AuthorizationException
   {
      // don't do anything if there are problems with any of these
      for (Group group : groups)
      {
         // canModify throws GroupNotFoundException
         canModify(group);
      }

      for (Group group : groups)
      {
         primModifyGroup(sponsorUserId, group);
      }
   }

   private void primModifyGroup(String sponsorUserId, Group group)
   {
      // Security_Group_GroupUpdated is in the cluster list, so every group update also broadcasts,
      // with a null userid.
      addAuditTrail(null, EventType.Security_Group_GroupUpdated, CACHET_AUDITING_BY_USER, sponsorUserId, "GroupName",
         group.getName(), "GroupPermissions", group.getResources().toString());
   }

   public void changePassword(String sponsorUserId, String userid, String password) throws UserNotFoundException,
      AuthenticationException, AuthorizationException
   {
      // getUser throws for an unknown userid before any transaction is opened.
      User user = getUser(userid);
      EntityManager entityManager = getEntityManager();

      /* set the password */
      entityManager.getTransaction().begin();
      user.setPassword(password);

      try
      {
         // modifyUser checks existence a second time. If that fails, the password change is rolled
         // back and the exception is rethrown.
         modifyUser(user);
         entityManager.getTransaction().commit();

         /* save the current password to the password history */
         PasswordHistory.logPasswordHistory(user);

         // The audit runs only after the commit and history logging. Security_User_PasswordUpdated
         // is broadcast to the cluster.
         addAuditTrail(userid, EventType.Security_User_PasswordUpdated, CACHET_AUDITING_BY_USER, sponsorUserId,
            CACHET_AUDITING_FOR_USER, userid);
      }
      catch (UserNotFoundException e)
      {
         entityManager.getTransaction().rollback();
         throw e;
      }
   }

   /**
    * Brute force test for admin user in the admin group.
    *
    * @return true if this is the admin group and there is also an admin user that is a member
    */
   private boolean testForAdminUser(Group group)
   {
      boolean adminUserFound = false;

      // Any group other than the admin group returns false without examining its members.
      if (isAdminGroup(group.getId()))
      {
         Collection<User> users = group.getUsers();

         for (User user : users)
         {
            String userid = user.getUserId();

            if (isAdminUser(userid))
            {
               adminUserFound = true;

               break;
            }
         }
      }

      return adminUserFound;
   }

   /**
    * Determine if another unique user may be added as a function of the license and current database user table.
    *
    * @return true if a user may be added, otherwise false if max user count exceeded
    * @throws LicenseExpiredException
    * @throws InvalidLicenseException
    */
   public boolean canAddUser() throws LicenseExpiredException, InvalidLicenseException
   {
      int maxUsers;

      try
      {
         // A null, empty or "unlimited" limit means there is no cap, and the user table is not
         // queried at all.
         String sMaxUsers = LicenseManager.getInstance().getMaxUsersAllowed();

         if (sMaxUsers == null || (sMaxUsers.length() == 0) || sMaxUsers.equals("unlimited"))
         {
            return true;
         }

         // A non-numeric limit becomes InvalidLicenseException. A limit of "0" means no user can
         // ever be added.
         maxUsers = Integer.parseInt(sMaxUsers);
      }
      catch (NumberFormatException e)
      {
         throw new InvalidLicenseException(e.toString(), e);
      }

      LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), User.class);
      List list = query.execute();

      Iterator iter = list.iterator();

      while (iter.hasNext())
      {
         User user = (User) iter.next();

         // Users whose original name is "system user" do not count against the license. Example:
         // max 5, six rows of which one is a system user: 5 are counted, 5 < 5 is false, and no
         // user may be added.
         if ("system user".equals(user.getOriginalName()))
         {
            iter.remove();
         }
      }

      // The comparison is strict, so reaching exactly the licensed count blocks further additions.
      return (list.size() < maxUsers);
   }

   public String getUserid()
   {
      return userid;
   }

   public void setUserid(String userid)
   {
      this.userid = userid;
   }

   public void setLoginRetries(String sponsor, int retries)
   {
      setConfigItemValue(sponsor, "loginRetries", retries);

      if (logger.isDebugEnabled())
      {
         // The log names this instance's userid, not the sponsor that was passed in.
         logger.debug("login retries set to " + retries + " by " + userid);
      }
   }

   public void setIsSsoEnabled(String sponsorUserId, boolean isEnabled)
   {
      setConfigItemValue(sponsorUserId, "passportSsoPassthruEnabledForUserAuthority", isEnabled);

      if (logger.isDebugEnabled())
      {
         logger.debug("PassPort SSO integration is set to " + isEnabled + " by " + userid);
      }
   }

   public boolean getIsSsoEnabled() throws ConfigurationException
   {
      return getConfigItemValueAsBool("passportSsoPassthruEnabledForUserAuthority");
   }

   public static boolean isSsoEnabled()
   {
      // A userid-less instance is enough here, because reading config does not use the userid
      // field.
      Administrator admin = new Administrator();

      try
      {
         return admin.getIsSsoEnabled();
      }
      catch (ConfigurationException e)
      {
         logger.error("Failed to determine if SSO is enabled for UserAuthority users.");

         // A missing or unreadable setting is treated as SSO disabled.
         return false;
      }
   }

   public void setIsSsoEnabledForWebtraders(String sponsorUserId, boolean isEnabled)
   {
      setConfigItemValue(sponsorUserId, "passportSsoPassthruEnabledForWebtrader", isEnabled);

      if (logger.isDebugEnabled())
      {
         logger.debug("PassPort SSO integration is set to " + isEnabled + " by " + userid);
      }
   }

   public boolean getIsSsoEnabledForWebtraders() throws ConfigurationException
   {
      return getConfigItemValueAsBool("passportSsoPassthruEnabledForWebtrader");
   }

   public static boolean isSsoEnabledForWebtraders()
   {
      Administrator admin = new Administrator();

      try
      {
         return admin.getIsSsoEnabledForWebtraders();
      }
      catch (ConfigurationException e)
      {
         logger.error("Failed to determine if SSO is enabled for Webtrader users.");

         return false;
      }
   }

   public void setSessionLength(String sponsorUserId, int sessionLength)
   {
      setConfigItemValue(sponsorUserId, "sessionLength", sessionLength);
      // The value is stored first and then pushed to the running SessionManager, so the live
      // setting follows the persisted one.
      SessionManager.setSessionLength(sessionLength);

      if (logger.isDebugEnabled())
      {
         logger.debug("session length set to " + sessionLength + " by " + userid);
      }
   }

   public boolean isLockedout(String userid)
   {
      return SessionManager.isLockedOut(userid);
   }

   public boolean isDisabled(String userid)
   {
      return SessionManager.isDisabled(userid);
   }

   /**
    * Enable or disable logon access for a user.
    *
    * @param sponsorUserId the sponsor/administrative userid that requested the change.
    * @param userid        the userid whose logon access changes
    * @param enabled       true enables the user for subsequent login attempts, false locks the user out
    * @throws UserNotFoundException
    * @throws AdminUserException
    */
   public void setUserEnabled(String sponsorUserId, String userid, boolean enabled) throws UserNotFoundException,
      AdminUserException
   {
      User user = Finder.findUser(userid);

      if (user == null)
      {
         throw new UserNotFoundException("userid not found: " + userid);
      }
      // The admin user can be neither locked out nor re-enabled through this method.
      if (isAdminUser(user.getUserId()))
      {
         throw new AdminUserException("cannot lockout admin user");
      }

      if (enabled)
      {
         SessionManager.removeLockedOutUser(sponsorUserId, userid);
      }
      else
      {
         SessionManager.lockOutUser(sponsorUserId, userid, false);
      }
   }

   /**
    * Prevent local sessions with valid userid/passwords from logging to Cachet.
    *
    * @param sponsorUserId the sponsor/administrative userid that did this.
    * @param userid        the user to disable.
    * @throws UserNotFoundException
    * @throws AdminUserException
    */
   public void lockoutUser(String sponsorUserId, String userid) throws UserNotFoundException, AdminUserException
   {
      User user = Finder.findUser(userid);

      if (user == null)
      {
         throw new UserNotFoundException("userid not found: " + userid);
      }
      if (isAdminUser(user.getUserId()))
      {
         throw new AdminUserException("cannot lockout admin user");
      }

      SessionManager.lockOutUser(sponsorUserId, userid, false);
   }

   public int getLoginRetries() throws ConfigurationException
   {
      return getConfigItemValueAsInt("loginRetries");
   }

   public int getSessionLength() throws ConfigurationException
   {
      return getConfigItemValueAsInt("sessionLength");
   }

   public int getLockoutLength() throws ConfigurationException
   {
      return getConfigItemValueAsInt("lockoutLength");
   }

   public void setLockoutLength(String sponsorUserId, int lockoutLength)
   {
      setConfigItemValue(sponsorUserId, "lockoutLength", lockoutLength);
      // The new length is also pushed to LockOutReaper so the running reaper uses it. The debug
      // log reports it in minutes.
      LockOutReaper.setLockoutLength(lockoutLength);

      if (logger.isDebugEnabled())
      {
         logger.debug("lockout length set to " + lockoutLength + " minutes by " + userid);
      }
   }

   public boolean isAllowConcurrentSessions() throws ConfigurationException
   {
      return getConfigItemValueAsBool("allowConcurrentSessions");
   }

   public void setAllowConcurrentSessions(String sponsorUserId, boolean allow)
   {
      setConfigItemValue(sponsorUserId, "allowConcurrentSessions", allow);

      if (logger.isDebugEnabled())
      {
         logger.debug("allow concurrent sessions set to " + allow + " by " + userid);
      }
   }

   public int getAuditRetentionDays() throws ConfigurationException
   {
      return getConfigItemValueAsInt("auditRetentionDays");
   }

   public void setAuditRetentionDays(String sponsorUserId, int days)
   {
      setConfigItemValue(sponsorUserId, "auditRetentionDays", days);

      if (logger.isDebugEnabled())
      {
         logger.debug("audit retention days set to " + days + " by " + userid);
      }
   }

   public int getUserIdMinLength() throws ConfigurationException
   {
      // An empty prefix reads the unprefixed key. A prefix selects a separate key, so prefix "x"
      // reads "xuserIdMinLength".
      return getUserIdMinLength("");
   }

   public int getUserIdMinLength(String prefix) throws ConfigurationException
   {
      return getConfigItemValueAsInt(prefix + "userIdMinLength");
   }

   public void setUserIdMinLength(String sponsorUserId, int length, String prefix)
   {
      setConfigItemValue(sponsorUserId, prefix + "userIdMinLength", length);
   }

   public int getUserPasswordMinLength(String prefix) throws ConfigurationException
   {
      return getConfigItemValueAsInt(prefix + "userPasswordMinLength");
   }

   public int getUserPasswordMinLength() throws ConfigurationException
   {
      return getUserPasswordMinLength("");
   }

   public void setUserPasswordMinLength(String sponsorUserId, int length, String prefix)
   {
      setConfigItemValue(sponsorUserId, prefix + "userPasswordMinLength", length);
   }

   public int getPasswordHistoryDepth() throws ConfigurationException
   {
      return getPasswordHistoryDepth("");
   }

   public int getPasswordHistoryDepth(String prefix) throws ConfigurationException
   {
      return getConfigItemValueAsInt(prefix + "passwordHistoryDepth");
   }

   public void setPasswordHistoryDepth(String sponsorUserId, int depth, String prefix)
   {
      setConfigItemValue(sponsorUserId, prefix + "passwordHistoryDepth", depth);
   }

   public int getPasswordHistoryDays() throws ConfigurationException
   {
      return getConfigItemValueAsInt("passwordHistoryDays");
   }

   public int getPasswordHistoryDays(String prefix) throws ConfigurationException
   {
      return getConfigItemValueAsInt(prefix + "passwordHistoryDays");
   }

   public void setPasswordHistoryDays(String sponsorUserId, int days, String prefix)
   {
      setConfigItemValue(sponsorUserId, prefix + "passwordHistoryDays", days);
   }

   public int getPasswordResetDays() throws ConfigurationException
   {
      return getPasswordResetDays("");
   }

   public int getPasswordResetDays(String prefix) throws ConfigurationException
   {
      return getConfigItemValueAsInt(prefix + "passwordResetDays");
   }

   public void setPasswordResetDays(String sponsorUserId, int days, String prefix)
   {
      setConfigItemValue(sponsorUserId, prefix + "passwordResetDays", days);
   }

   public boolean isResetPasswordFirstLogin() throws ConfigurationException
   {
      return isResetPasswordFirstLogin("");
   }

   public boolean isResetPasswordFirstLogin(String prefix) throws ConfigurationException
   {
      return getConfigItemValueAsBool(prefix + "initialLoginPasswordReset");
   }

   public boolean isRequirePasswordContainMixedAlpha() throws ConfigurationException
   {
      return isRequirePasswordContainMixedAlpha("");
   }

   public boolean isRequirePasswordContainMixedAlpha(String prefix) throws ConfigurationException
   {
      return getConfigItemValueAsBool(prefix + "requirePasswordContainMixedAlpha");
   }

   public boolean isRequirePasswordContainNumeric() throws ConfigurationException
   {
      return isRequirePasswordContainNumeric("");
   }

   public boolean isRequirePasswordContainNumeric(String prefix) throws ConfigurationException
   {
      return getConfigItemValueAsBool(prefix + "requirePasswordContainNumeric");
   }

   public boolean isRequirePasswordNotContainUserId() throws ConfigurationException
   {
      return isRequirePasswordNotContainUserId("");
   }

   public boolean isRequirePasswordNotContainUserId(String prefix) throws ConfigurationException
   {
      return getConfigItemValueAsBool(prefix + "requirePasswordNotContainUserId");
   }

   public boolean isRequirePasswordContainSpecialCharacters() throws ConfigurationException
   {
      return isRequirePasswordContainSpecialCharacters("");
   }

   public boolean isRequirePasswordContainSpecialCharacters(String prefix) throws ConfigurationException
   {
      return getConfigItemValueAsBool(prefix + "requirePasswordContainSpecialCharacters");
   }

   public void setResetPasswordFirstLogin(String sponsorUserId, boolean reset, String prefix)
   {
      setConfigItemValue(sponsorUserId, prefix + "initialLoginPasswordReset", reset);
   }

   public void setRequirePasswordContainMixedAlpha(String sponsorUserId, boolean reset, String prefix)
   {
      setConfigItemValue(sponsorUserId, prefix + "requirePasswordContainMixedAlpha", reset);
   }

   public void setRequirePasswordContainNumeric(String sponsorUserId, boolean reset, String prefix)
   {
      setConfigItemValue(sponsorUserId, prefix + "requirePasswordContainNumeric", reset);
   }

   public void setRequirePasswordNotContainUserId(String sponsorUserId, boolean containId, String prefix)
   {
      setConfigItemValue(sponsorUserId, prefix + "requirePasswordNotContainUserId", containId);
   }

   public void setRequirePasswordContainSpecialCharacters(String sponsorUserId, boolean reset, String prefix)
   {
      setConfigItemValue(sponsorUserId, prefix + "requirePasswordContainSpecialCharacters", reset);
   }

   public void setPasswordSpecialCharacters(String sponsorUserId, String specialCharacters, String prefix)
   {
      setConfigItemValue(sponsorUserId, prefix + "passwordSpecialCharacters", specialCharacters);
   }

   public String getPasswordSpecialCharacters() throws ConfigurationException
   {
      return getPasswordSpecialCharacters("");
   }

   public String getPasswordSpecialCharacters(String prefix) throws ConfigurationException
   {
      return getConfigItemValue(prefix + "passwordSpecialCharacters");
   }

   public int getInactiveUserDisableDays() throws ConfigurationException
   {
      return getInactiveUserDisableDays("");
   }

   public int getInactiveUserDisableDays(String prefix) throws ConfigurationException
   {
      return getConfigItemValueAsInt(prefix + "inactiveUserDisableDays");
   }

   public void setInactiveUserDisableDays(String sponsorUserId, int days, String prefix)
   {
      setConfigItemValue(sponsorUserId, prefix + "inactiveUserDisableDays", days);
   }

   public boolean isAllUsersResetPasswordsNextLogin() throws ConfigurationException
   {
      return getConfigItemValueAsBool("allUsersPasswordReset");
   }

   public void setAllUsersResetPasswordsNextLogin(String sponsorUserId, boolean reset)
   {
      setConfigItemValue(sponsorUserId, "allUsersPasswordReset", reset);
   }

   public Group getGroup(String id) throws GroupNotFoundException
   {
      LegacyQuery quser = PersistenceUtil.createLegacyQuery(getEntityManager(), Group.class);

      quser.appendEQ("id", id);

      Group group = (Group) quser.findOnly();

      if (group == null)
      {
         // An unknown id is reported as an exception, never as a null return.
         throw new GroupNotFoundException("Groupid not found: " + id);
      }

      return group;
   }

   public Collection getGroups()
   {
      LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), Group.class);
      Collection<Group> groups = query.execute();

      if (logger.isDebugEnabled())
      {
         logger.debug(groups.size() + " group(s) retrieved from system by " + userid);
      }
      if (logger.isDebugEnabled())
      {
         for (Group group : groups)
         {
            logger.debug(group);
         }
      }

      return (groups == null) ? Collections.EMPTY_LIST : groups;
   }

   public User getUser(String userid) throws UserNotFoundException
   {
      User user = Finder.findUser(userid);

      if (user == null)
      {
         throw new UserNotFoundException("Tried to get userid: " + userid);
      }

      if (logger.isDebugEnabled())
      {
         logger.debug("user " + userid + " retrieved from system by " + this.userid);
      }

      return user;
   }

   public Collection getUsers()
   {
      LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), User.class);
      @SuppressWarnings("rawtypes")
      Collection users = query.execute();

      if (logger.isDebugEnabled())
      {
         logger.debug(users.size() + " users retrieved from system by " + userid);
      }

      return (users != null) ? users : Collections.EMPTY_SET;
   }

   /**
    * Unlock a locked-out user.
    *
    * @param sponsorUserId the userid that is unlocking a user
    * @param userid        the userid to unlock.
    * @return the result of removing the lockout for the user
    */
   public boolean unlockUser(String sponsorUserId, String userid)
   {
      return SessionManager.removeLockedOutUser(sponsorUserId, userid);
   }

   /**
    * @param name group name to match
    * @return group/null
    */
   public Group getGroupByName(String name)
   {
      LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), Group.class);
      query.appendEQ("name", name);

      // If several groups share a name, only the first one returned is used.
      return (Group) query.findFirst();
   }

   /**
    * Convenience reference to get the current entity manager
    *
    * @return current entity manager
    */
   private EntityManager getEntityManager()
   {
      return PersistenceUtil.currentEntityManager();
   }

   private int getConfigItemValueAsInt(String itemName) throws ConfigurationException
   {
      try
      {
         String value = getConfigItemValue(itemName);

         // Integer.parseInt throws NumberFormatException for null as well as non-numeric text.
         // Both become ConfigurationException.
         return Integer.parseInt(value);
      }
      catch (NumberFormatException ex)
      {
         throw new ConfigurationException(ex);
      }
   }

   private boolean getConfigItemValueAsBool(String itemName) throws ConfigurationException
   {
      // Boolean.parseBoolean returns true only for "true", ignoring case. Any other stored text,
      // including null, reads as false.
      return Boolean.parseBoolean(getConfigItemValue(itemName));
   }

   private String getConfigItemValue(String itemName) throws ConfigurationException
   {
      LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), ConfigItem.class);
      query.appendEQ("itemName", itemName);
      // findOnly yields null when no row matches, and that is reported as ConfigurationException
      // rather than as a default value.
      ConfigItem configItem = (ConfigItem) query.findOnly();

      if (configItem == null)
      {
         throw new ConfigurationException("no value has been set for " + itemName);
      }

      return configItem.getItemValue();
   }

   private void setConfigItemValue(String sponsorUserId, String itemName, boolean itemValue)
   {
      setConfigItemValue(sponsorUserId, itemName, String.valueOf(itemValue));
   }

   private void setConfigItemValue(String sponsorUserId, String itemName, int itemValue)
   {
      setConfigItemValue(sponsorUserId, itemName, String.valueOf(itemValue));
   }

   private void setConfigItemValue(String sponsorUserId, String itemName, String newItemValue)
   {
      EntityManager entityManager = getEntityManager();

      LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, ConfigItem.class);
      query.appendEQ("itemName", itemName);
      // The item is looked up before the transaction begins. Only the create or update happens
      // inside the transaction.
      ConfigItem configItem = (ConfigItem) query.findOnly();
      entityManager.getTransaction().begin();
      boolean validChange = false;
      String oldItemValue = null;

      if (configItem == null)
      {
         // A config item that does not exist yet is created here. Creating it never produces an
         // audit event, because validChange stays false on this branch.
         configItem = new ConfigItem(itemName, newItemValue);
      }
      else
      {
         // An audit event is raised only when the stored and new values are both non-null and
         // differ. Writing the same value, or changing to or from null, still updates the row but
         // leaves no audit trail.
         if (configItem.getItemValue() != null && newItemValue != null && !configItem.getItemValue().equals(newItemValue))
         {
            validChange = true;
            oldItemValue = configItem.getItemValue();
         }
         configItem.setItemValue(newItemValue);
      }

      // persist is called for both newly created and existing items.
      entityManager.persist(configItem);
      entityManager.getTransaction().commit();

      if (validChange)
      {
         // Example of the recorded Item value: "sessionLength(OldValue(30), NewValue(60))".
         // Security_Configuration_ItemChanged is not in the cluster list in addAuditTrail, so
         // config changes are never broadcast to other nodes.
         addAuditTrail(null, EventType.Security_Configuration_ItemChanged, CACHET_AUDITING_BY_USER, sponsorUserId, "Item",
            itemName + "(OldValue(" + oldItemValue + "), NewValue(" + newItemValue + "))");
      }
   }

}
