package com.elronor.collaboration.transport.ssh.server;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicyManager;
import com.elronor.collaboration.transport.passwordpolicy.TransportUsersPasswordHistory;
import com.elronor.collaboration.transport.sftp.server.SftpSubdirectory;
import com.elronor.collaboration.transport.sftp.server.SftpSubdirectoryManager;
import com.elronor.events2.TransportUserEventGenerator;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * SshUserManager provides static methods that allow the caller to query and
 * delete SshUser Objects.  It also has instance methods allowing
 * retrieval of an SshUser.
 */
public class SshUserManager {
  public static final String CLASS_NAME = "SshUserManager";
  private static final Logger logger = Logger.getLogger(SshUserManager.class);

  private String namespace = null;


  /**
   * SshUserManager Constructor with specified namespace
   *
   * @param namespace The namespace for Ssh Users.
   */
  public SshUserManager(String namespace) {
    // A null namespace is kept as is, so getAllUsers() on this instance then returns users from
    // every namespace.
    this.namespace = namespace;
  }


  /**
   * Retrieve an SshUser object by username
   *
   * @param username The name of an SshUser.
   * @return SshUser object with the matching username.
   * @throws SshServerException
   */
  public SshUser getUserByName(final String username) throws SshServerException {
    return SshUser.get(namespace, username);
  }


  /**
   * The counter change is made between begin and commit of the current entity manager's
   * transaction, so it is written to the store at commit.
   */
  public void loginFailedWithInvalidPass(SshUser sshUser) {
    PersistenceUtil.currentEntityManager().getTransaction().begin();
    sshUser.incrementFailedLogins();
    PersistenceUtil.currentEntityManager().getTransaction().commit();
  }


  /**
   * The user is disabled and committed before the policy event is sent, so the account stays
   * disabled even when it has no password policy and no event is published.
   */
  public void loginFailedWithExpiredPassword(SshUser sshUser) {
    logger.error("User password has expired and needs to be reset");
    EntityManager dsm = PersistenceUtil.currentEntityManager();
    dsm.getTransaction().begin();
    sshUser.setEnabled(false);
    sshUser.setDisabledReason(2);
    dsm.getTransaction().commit();
    if (sshUser.getPasswordPolicy() != null) {
      PasswordPolicyManager.publishPasswordPolicyEvent("Disable user due to password expiration",
          sshUser.getPasswordPolicy().getPolicyName(), sshUser.getName());
    } else {
      logger.error("Password policy for sshUser is null.");
    }
  }


  /**
   * Unlike the expired-password case, the audit event is published before commit, inside the same
   * transaction that disables the user.
   */
  public void loginFailedWithPasswordMismatch(SshUser sshUser, String exchangePoint) {
    logger.error("User password mismatch exceeded and needs to be re-enabled");
    EntityManager dsm = PersistenceUtil.currentEntityManager();
    dsm.getTransaction().begin();
    sshUser.setEnabled(false);
    sshUser.setDisabledReason(3);
    new TransportUserEventGenerator(sshUser).publishUserLockedAuditEvent("User password mismatch exceeded, user is disabled", exchangePoint);
    dsm.getTransaction().commit();
  }


  /**
   * The unlock audit event is published inside the transaction, before the unlocked state is
   * committed.
   */
  public void unlockUser(SshUser sshUser, String exchangePoint) {
    EntityManager dsm = PersistenceUtil.currentEntityManager();
    dsm.getTransaction().begin();
    sshUser.unlockUser();
    new TransportUserEventGenerator(sshUser).publishUserUnlockAuditEvent("Unlock the user", exchangePoint);
    dsm.getTransaction().commit();
  }


  /**
   * Returns null both for a non-numeric or null id (parseLong throws NumberFormatException) and
   * for an id with no matching row, since find returns null then.
   */
  public static SshUser getUserById(String sshUserId) {
    try {
      return PersistenceUtil.currentEntityManager().find(SshUser.class, Long.parseLong(sshUserId));
    } catch (NumberFormatException e) {
      logger.error("Could not parse SSH user ID string.", e);
      return null;
    }
  }


  /**
   * The calling object's namespace determines which list of all SshUsers to retrieve.
   *
   * @return List of all SshUsers inside namespace for this object.
   * @throws SshServerException
   */
  public List<SshUser> getAllUsers() throws SshServerException {
    return getAllUsers(namespace);
  }


  /**
   * This utility method queries all <code>SshUser</code> items based on the namespace specified. If
   * namespace is null, all <code>SshUser</code> instances are returned.
   *
   * @param namespace the namespace to match all returned <code>SshUser</code> instances. If the
   *                  namespace is null, all <code>SshUser</code> instances are returned.
   * @return the list of <code>SshUser</code> instances based on namespace. If namespace is null,
   *         all <code>SshUser</code> instances are returned.
   * @throws SshServerException
   */
  public static List<SshUser> getAllUsers(String namespace) throws SshServerException {
    // The guard avoids building the log string when debug is off.
    if (logger.isDebugEnabled()) {
      logger.debug("Querying SshUsers from namespace " + (namespace == null ? "<all>" : "\"" + namespace + "\""));
    }
    try {
      EntityManager dsm = PersistenceUtil.currentEntityManager();
      LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, SshUser.class);
      if (namespace != null) {
        query.appendEQ("namespace", namespace);
      }

      return query.execute();
    } catch (Throwable t) {
      throw new SshServerException("Error querying SshUsers from namespace " + (namespace == null ? "<all>" : "\"" + namespace + "\""), t);
    }
  }


  /**
   * The calling object's namespace determines which list of all SshUsers to retrieve for the party
   * passed as a parameter.
   *
   * @param party The party object whose SshUsers we want to retrieve.
   * @return List of all SshUsers allocated to the party passed in as a parameter.
   * @throws SshServerException
   */
  public List<SshUser> getAllUsers(Party party) throws SshServerException {
    return getAllUsers(namespace, party);
  }


  /**
   * This utility method queries all <code>SshUser</code> items based on the namespace and party
   * specified. If namespace is null, all SshUser instances are returned for all namespaces. If party
   * is null, all SshUser instances are returned which have no party specified. If both namespace
   * and party are null, all <code>SshUser</code> instances which contain no party are returned
   * irrespective of namespace.
   *
   * @param namespace the namespace to match all returned <code>SshUser</code> instances. If the
   *                  namespace is null, all <code>SshUser</code> instances are returned, for any
   *                  namespace.
   * @param party     the party to match all returned SshUser instances. A party must be specified
   *                  here. A null value matches all <code>SshUser</code> instances which have no
   *                  party specified. If both namespace and party are null, all
   *                  <code>SshUser</code> instances which contain no party are returned
   *                  irrespective of namespace.
   * @return the list of <code>SshUser</code> instances based on namespace. If namespace is null,
   *         all <code>SshUser</code> instances are returned.
   * @throws SshServerException
   */
  public static List<SshUser> getAllUsers(String namespace, Party party) throws SshServerException {
    if (logger.isDebugEnabled()) {
      logger.debug("Querying SshUsers " + (party == null ? "not owned by any party (integration users)" : "owned by party " + party.getPartyName()));
    }
    try {
      EntityManager dsm = PersistenceUtil.currentEntityManager();
      LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, SshUser.class);
      // A null party does not mean "any party": it selects only users that have no party at all.
      if (party == null) {
        query.appendIsNull("party");
      } else {
        query.appendEQ("party", party);
      }
      if (namespace != null) {
        // The party clause is always present here, so the namespace clause has to be joined with
        // AND. The single-namespace query above starts with it and needs no join.
        query.appendAnd();
        query.appendEQ("namespace", namespace);
      }
      return query.execute();
    } catch (Throwable t) {
      throw new SshServerException("Error querying SshUsers " + (party == null ? "not owned by any party (integration users)" : "owned by party " + party.getPartyName()));
    }
  }


  /**
   * This utility method queries all <code>SshUser</code> items based on the namespace and party
   * specified. If namespace is null, all SshUser instances are returned for all namespaces. If party
   * is null, all SshUser instances are returned which have no party specified. If both namespace
   * and party are null, all <code>SshUser</code> instances which contain no party are returned
   * irrespective of namespace.
   *
   * @param namespace the namespace to match all returned <code>SshUser</code> instances. If the
   *                  namespace is null, all <code>SshUser</code> instances are returned, for any
   *                  namespace.
   * @param partyId   the party ID to match all returned SshUser instances. A party ID must be
   *                  specified here. A null value matches all <code>SshUser</code> instances which
   *                  have no party specified. If both namespace and the party id are null, all
   *                  <code>SshUser</code> instances which contain no party are returned
   *                  irrespective of namespace.
   * @return the list of <code>SshUser</code> instances based on namespace. If namespace is null,
   *         all <code>SshUser</code> instances are returned.
   * @throws SshServerException
   * @throws PartyManagerException
   */
  public static List<SshUser> getAllUsers(String namespace, String partyId) throws SshServerException, PartyManagerException {
    // A null, empty or blank id becomes a null party, which selects users without a party rather
    // than all users.
    return getAllUsers(namespace, StringUtil.isNullEmptyOrBlank(partyId) ? null : PartyManagerFactory.getPartyManager().getPartyById(new PartyId(partyId)));
  }


  /**
   * Deletes an ssh user and its related data, such as sftp subdirectories and home directory
   *
   * @param sshUser
   */
  public static void delete(SshUser sshUser) {
    // A null user is a no-op.
    if (sshUser == null)
      return;
    // Remove SftpSubdirectory from SftpServerExchangePoints that reference the sshUser
    if (logger.isDebugEnabled())
      logger.debug("Removing SftpSubdirectory entries from SftpServerExchangePoints that reference " + sshUser);
    // Subdirectory entries and password history refer to the user, so they are removed before the
    // user record itself.
    List<SftpSubdirectory> sftpSubDirList = SftpSubdirectoryManager.getAll(sshUser);
    SftpSubdirectory ftpSubdir;
    for (SftpSubdirectory sftpSubdirectory : sftpSubDirList) {
      ftpSubdir = sftpSubdirectory;
      SftpSubdirectoryManager.delete(ftpSubdir);
    }
    // Remove userName, password and corresponding password history from TransportUsersPasswordHistory
    if (logger.isDebugEnabled())
      logger.debug("Removing UsernamePasswordCredential entries from TransportUsersPasswordHistory that reference " + sshUser);
    TransportUsersPasswordHistory.removePasswordAndPasswordHistory(sshUser.getUsernamePasswordCredentials());
    // Remove home directory for the sshUser
    try {
      // If the home directory fails validation, preRemove is skipped and only a warning is logged.
      // The user record is still removed below.
      File fullHomeDir = sshUser.getHomeDir();
      FileUtil.validateDirectory(fullHomeDir);
      sshUser.preRemove();
    } catch (IOException ioe) {
      logger.warn("Unable to delete home directory for sshUser " + sshUser.getName());
    }
    // Finally, remove the sshUser
    sshUser.remove();
  }


  /**
   * Deletes all ssh users associated with given a party including their associated data (ex, SSH
   * user entries from SFTP subdirectory table and SSH user records from the TransportUsersPassword
   * table, home directories, etc.)
   *
   * @param party The party whose ssh users will be deleted.
   */
  public static void deleteAll(Party party) {
    if (party == null)
      return;
    if (logger.isDebugEnabled())
      logger.debug("Deleting all SSH users associated with party " + party.getPartyName());
    try {
      // A null namespace makes this cover the party's users in every namespace.
      List<SshUser> sshUsers = getAllUsers(null, party);
      for (SshUser sshUser : sshUsers) {
        try {
          SshUserManager.delete(sshUser);
        } catch (Exception e) {
          // A failure for one user is logged and the remaining users are still deleted.
          logger.error("Unable to delete SSH user " + sshUser.getName() + " owned by party " + party.getPartyName() + "; " + e, e);
        }
      }
    } catch (Exception e) {
      // If the query fails, no users are deleted and the error is logged.
      logger.error("Unable to delete all SSH users owned by party " + party.getPartyName() + "; " + e, e);
    }
  }


  /**
   * Returns true if an sshUser has any files in his ssh home directory
   *
   * @param sshUser SshUser
   * @return True or False
   */
  public static boolean doesDeliveryExchangeContainFiles(SshUser sshUser) {
    // Stays false when the user is null or either directory fails validation.
    Boolean containFiles = false;
    try {
      if (sshUser == null)
        return false;
      File fullHomeDir = sshUser.getHomeDir();
      FileUtil.validateDirectory(fullHomeDir);
      File fullSshDir = sshUser.getSshDir();
      FileUtil.validateDirectory(fullSshDir);
      // check if home directory contains files, but exclude sshDir subdirectory from this check
      Set<File> excludeSubdirectoriesPaths = new HashSet<>();
      // Contents of the user's ssh directory never count as delivered files.
      excludeSubdirectoriesPaths.add(fullSshDir);
      containFiles = FileUtil.doesDirectoryContainFiles(fullHomeDir, excludeSubdirectoriesPaths);
    } catch (IOException ioe) {
      logger.warn("Unable to get/validate home directory for sshUser " + sshUser.getName());
    }
    return containFiles;
  }


  /**
   * Given a sshUserId, invoke delete(SshUser sshUser) to remove ssh user and its related data
   *
   * @param sshUserId SSH user identifier.
   * @return False if the SSH user ID string is null, empty or blank; true otherwise.
   */
  public static boolean deleteById(String sshUserId) {
    // Returns false only for a null, empty or blank id.
    if (StringUtil.isNullEmptyOrBlank(sshUserId)) {
      return false; // return if the id is null, empty or blank
    }
    try {
      SshUser sshUser = getUserById(sshUserId);
      if (sshUser != null) {
        delete(sshUser);
      }
      // Also true when no user matched, because getUserById returns null for an id it cannot parse
      // or find.
      return true;
    } catch (NumberFormatException e) {
      logger.error("Could not parse SSH user ID string.", e);
      return false;
    }

  }


  /**
   * Lookup is scoped to this manager's namespace, so the same name in another namespace does not
   * count.
   */
  public boolean doesExist(final String username) throws SshServerException {
    return SshUser.get(namespace, username) != null;
  }


  /**
   * Returns a description containing the namespace.
   */
  @Override
  public String toString() {
    return "SshUserManager: namespace=" + namespace;
  }

}
