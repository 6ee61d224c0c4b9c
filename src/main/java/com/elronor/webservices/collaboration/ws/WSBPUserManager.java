package com.elronor.webservices.collaboration.ws;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.auth.AuthenticationResult;
import com.elronor.collaboration.transport.auth.AuthenticationResultCode;
import com.elronor.collaboration.transport.auth.TransportCredentials;
import com.elronor.collaboration.transport.auth.impl.TransportAuthenticationService;
import com.elronor.collaboration.transport.auth.impl.TransportCredentialsImpl;
import com.elronor.collaboration.transport.auth.impl.TransportMatchFilterImpl;
import com.elronor.collaboration.transport.auth.impl.TransportUserAdapter;
import com.elronor.collaboration.transport.passwordpolicy.TransportUsersPasswordHistory;
import com.elronor.events2.TransportUserEventGenerator;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class WSBPUserManager
{
    /**
     * Used by toString as the label ahead of the namespace.
     */
    public static final String CLASS_NAME = "WSBPUserManager";

    private static final Logger logger = Logger.getLogger(WSBPUserManager.class);

    /**
     * Null when built with the no-arg constructor; the static queries below then apply no
     * namespace filter, so instance lookups span every namespace.
     */
    private String namespace;

    public WSBPUserManager()
    {
    }

    public WSBPUserManager(String aNamespace)
    {
        namespace = aNamespace;
    }

    /**
     * Retrieve a user object by user namespace and username.
     * 
     * @param userName The username of the user to be retrieved.
     * @return The user if found, otherwise null.
     * @throws WSBPUserException if any errors occurs in the underlying datamanager.
     */
    public WSBPUser getUserByName(String userName) throws WSBPUserException
    {
        return WSBPUser.get(namespace, userName);

    }

    /**
     * Gets all the usernames of all the users with the same namespace.
     * 
     * @return Array of Strings of the usernames.
     * @throws WSBPUserException thrown for any errors occuring in the datamanager.
     */
    public String[] getAllUserNames() throws WSBPUserException
    {
        // An empty result yields an empty array; names keep the query's order.
        List<WSBPUser> users = getAllUsers();

        ArrayList<String> userNames = new ArrayList<String>(users.size());

        for (WSBPUser user : users)
        {
            userNames.add(user.getName());
        }

        return userNames.toArray(new String[userNames.size()]);
    }

    /**
     * Retrieve information on whether a User with the given name has already been persisted to
     * the database.
     * 
     * @param name The name of the user for which to check a user with the same name.
     * @return true if a user with the given name exists.
     * @throws WSBPUserException if an error occurs While searching for a user that already has this
     * name, then throw this error.
     */

    public boolean doesExist(String name) throws WSBPUserException
    {
        // Same lookup as getUserByName, reduced to a presence test.
        return WSBPUser.get(namespace, name) != null;
    }

    /**
     * Retrieves a web services user by its database ID.
     * 
     * @param id The database ID of the user to retrieve.
     * @return Returns the user with the given ID, or null if no user could be found.
     */
    public static WSBPUser getUserById(String id)
    {
        // A null or non-numeric id also lands in this catch, because Long.parseLong throws
        // NumberFormatException for null.
        try
        {
            return PersistenceUtil.currentEntityManager().find(WSBPUser.class, Long.parseLong(id));
        }
        catch (NumberFormatException nfe)
        {
            logger.error("Could not parse Web Services user ID string.", nfe);
            return null;
        }
    }

    public List<WSBPUser> getAllUsers() throws WSBPUserException
    {
        return getAllUsers(namespace);
    }

    /**
     * A null namespace drops the filter and returns users from every namespace.
     */
    public static List<WSBPUser> getAllUsers(String aNamespace) throws WSBPUserException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Querying WSBPUsers from namespace "
                    + (aNamespace == null ? "<all>" : "\"" + aNamespace + "\""));
        }

        try
        {
            EntityManager dsm = PersistenceUtil.currentEntityManager();
            LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, WSBPUser.class);
            if (aNamespace != null)
            {
                query.appendEQ("namespace", aNamespace);
            }
            return query.execute();

        }
        catch (Throwable t)
        {
            throw new WSBPUserException("Error querying WSBPUsers from namespace "
                    + (aNamespace == null ? "<all>" : "\"" + aNamespace + "\""), t);
        }
    }

    /**
     * Retrieve all users of the given party in the namespace associated with this manager.
     * 
     * @return list of all web services users associated with the given party and the namespace of
     * this user manager.
     * @throws WSBPUserException
     */
    @SuppressWarnings("unchecked")
    public List<WSBPUser> getAllUsers(Party party) throws WSBPUserException
    {
        return getAllUsers(namespace, party);
    }

    /**
     * @return list of all web services users belonging to the given party in the given namespace.
     * This can also be used to retrieve all integration users (by passing "null" for party).
     * @throws WSBPUserException
     */
    @SuppressWarnings("unchecked")
    public static List<WSBPUser> getAllUsers(String aNamespace, Party party)
            throws WSBPUserException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Querying WSBPUsers "
                    + (party == null ? "not owned by any party (integration users)"
                            : "owned by party " + party.getPartyName()));
        }
        try
        {
            EntityManager dsm = PersistenceUtil.currentEntityManager();
            LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, WSBPUser.class);
            // A null party matches only users with no party, not users of every party.
            if (party == null)
            {
                query.appendIsNull("party");
            }
            else
            {
                query.appendEQ("party", party);
            }
            if (aNamespace != null)
            {
                // The AND is needed because a party condition always precedes the namespace
                // condition.
                query.appendAnd();
                query.appendEQ("namespace", aNamespace);
            }
            return query.execute();
        }
        catch (Throwable t)
        {
            throw new WSBPUserException("Error querying WSBPUsers "
                    + (party == null ? "not owned by any party (integration users)"
                            : "owned by party " + party.getPartyName()));
        }
    }

    /**
     * Retrieve all the users owned by the party with the given ID.
     * 
     * @param aNamespace The name of the namespace to search in, or null to search in all
     * namespaces.
     * @param partyId The ID of the party owning the users. This parameter can also be null or
     * an empty string to search for all integration users (i.e., users with no party).
     * @return All the users matching the given party and namespace criteria.
     * @throws WSBPUserException if any datamanager related error occurs.
     * @throws PartyManagerException if the PartyManager reports an error retrieving the party
     * with the given ID.
     */
    @SuppressWarnings("unchecked")
    public static List<WSBPUser> getAllUsers(String aNamespace, String partyId)
            throws WSBPUserException, PartyManagerException
    {
        // A blank partyId becomes a null party and so selects integration users; otherwise the
        // party is resolved first, and a lookup failure surfaces as PartyManagerException.
        return getAllUsers(aNamespace, StringUtil.isNullEmptyOrBlank(partyId) ? null
                : PartyManagerFactory.getPartyManager().getPartyById(new PartyId(partyId)));
    }

    public static void delete(WSBPUser user)
    {
        if (user == null)
        {
            return;
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Removing UsernamePasswordCredential entries from TransportUsersPasswordHistory that reference "
                    + user);
        }
        // Password history and the message security references are cleared before the user itself
        // is removed, so neither keeps pointing at a removed user.
        TransportUsersPasswordHistory.removePasswordAndPasswordHistory(user
                .getUsernamePasswordCredentials());

        // Remove references to this user from any message security configuration.
        List<WebservicesMessageSecurity> wsMessageSecurities = WebservicesMessageSecurityManager
                .getAllMessageSecurity(user);
        for (WebservicesMessageSecurity webservicesMessageSecurity : wsMessageSecurities)
        {
            webservicesMessageSecurity.removeWsbpUser(user);
        }

        user.remove();
    }

    /**
     * A null party is ignored. A failure to delete one user is logged and the remaining users are
     * still deleted.
     */
    public static void deleteAll(Party party)
    {
        if (party == null)
            return;

        if (logger.isDebugEnabled())
        {
            logger.debug("Deleting all WSBP users associated with party " + party.getPartyName());
        }

        try
        {
            // A null namespace removes the party's users in every namespace.
            for (WSBPUser user : getAllUsers(null, party))
            {
                try
                {
                    delete(user);
                }
                catch (Exception e)
                {
                    logger.error("Unable to delete WSBP user " + user.getName() + " owned by party "
                            + party.getPartyName() + "; " + e, e);
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Unable to delete all WSBP users owned by party "
                    + party.getPartyName() + "; " + e, e);
        }
    }

    /**
     * Delete a WSBP user by the given ID.
     * 
     * @param id The ID of the user to delete.
     * @return Returns true if the ID is not blank and a delete attempt was made for that user.
     * If the ID is null or blank, this method returns false.
     */
    public static boolean deleteById(String id)
    {
        // Returns true even when no user has this id; a non-numeric id also ends as true, since
        // getUserById logs the parse failure itself and returns null.
        if (StringUtil.isNullEmptyOrBlank(id))
            return false;

        try
        {
            WSBPUser user = getUserById(id);

            if (user != null)
            {
                delete(user);
            }

            return true;
        }
        catch (NumberFormatException nfe)
        {
            logger.error("Could not parse Web Services user ID string.", nfe);
            return false;
        }
    }

    /**
     * A null user yields FAILED_USER_UNKNOWN, a disabled user FAILED_USER_DISABLED, and an expired
     * password or a mismatch its own code. Each of these also publishes an audit event.
     */
    public AuthenticationResultCode authenticate(WSBPUser wsbpUser, String user, String password,
            String exchangePointUrl)
    {
        AuthenticationResultCode authenticationResultCode = AuthenticationResultCode.OK;

        // re-enable a user disabled for failed passwords once the user is no longer locked
        if (wsbpUser != null && !wsbpUser.getEnabled()
                && wsbpUser.getDisabledReason() == 3
                && !wsbpUser.userLocked())
        {
            unlockUser(wsbpUser, exchangePointUrl);
        }
        // With no user there is nothing to attach the event to, so the generator is built from the
        // fixed source name instead.
        TransportUserEventGenerator eventGenerator = wsbpUser == null ? new TransportUserEventGenerator(
                "WebServices") : new TransportUserEventGenerator(wsbpUser);

        if (wsbpUser == null)
        {
            authenticationResultCode = AuthenticationResultCode.FAILED_USER_UNKNOWN;
            eventGenerator.publishAuditEvent(authenticationResultCode, exchangePointUrl);
        }
        else if (!wsbpUser.getEnabled())
        {
            authenticationResultCode = AuthenticationResultCode.FAILED_USER_DISABLED;
            eventGenerator.publishAuditEvent(authenticationResultCode, exchangePointUrl);
        }
        else if (wsbpUser.userLocked())
        {
            authenticationResultCode = AuthenticationResultCode.FAILED_USER_DISABLED;
            eventGenerator.publishUserLockedAuditEvent("disable user due to max attempts exceeded",
                    exchangePointUrl);
        }
        else
        {
            TransportUserAdapter userAdapter = new TransportUserAdapter(wsbpUser);
            TransportCredentials credentials = new TransportCredentialsImpl().setPassword(password);

            AuthenticationResult authResult = TransportAuthenticationService.getInstance()
                    .authenticate(userAdapter, credentials, TransportMatchFilterImpl.PASS);

            // check for expired password
            if (AuthenticationResultCode.FAILED_EXPIRED_LOGIN.equals(authResult.getCode()))
            {
                authenticationResultCode = AuthenticationResultCode.FAILED_EXPIRED_LOGIN;
                loginFailedWithExpiredPassword(wsbpUser, exchangePointUrl);
                eventGenerator.publishAuditEvent(authenticationResultCode, exchangePointUrl);
            }

            // check for password mismatch after the expired password policy is applied
            else if (AuthenticationResultCode.FAILED_PASSWORD_MISMATCH.equals(authResult.getCode()))
            {
                authenticationResultCode = AuthenticationResultCode.FAILED_PASSWORD_MISMATCH;
                loginFailedWithPasswordMismatch(wsbpUser, exchangePointUrl);
                eventGenerator.publishAuditEvent(authenticationResultCode, exchangePointUrl);

                // Checked again because the increment just made may have reached the lock limit on
                // this very attempt.
                if (wsbpUser.userLocked())
                {
                    eventGenerator.publishUserLockedAuditEvent(
                            "disable user due to max attempts exceeded", exchangePointUrl);
                }
            }
        }

        // Success resets the failure count; unlockUser does nothing when the count is already
        // zero, so a clean login opens no transaction.
        if (authenticationResultCode == AuthenticationResultCode.OK)
        {
            unlockUser(wsbpUser, exchangePointUrl);
        }

        return authenticationResultCode;

    }

    /**
     * Counts one failed login under the cluster token. Once the user becomes locked it is disabled
     * with reason 3, the reason authenticate later uses to re-enable the user after the lock
     * lapses.
     */
    public static void loginFailedWithPasswordMismatch(WSBPUser wsbpUser, String exchangePointUrl)
    {
        logger.error("User password mismatch exceeded and needs to be re-enabled");
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        dsm.getTransaction().begin();
        // lock the user meaning no other transaction can get a lock on this user and will
        // be blocked when flush is called. This needs to happen before incrementFailedLogin
        // is called.
        lock(wsbpUser);
        wsbpUser.incrementFailedLogins();
        if (wsbpUser.userLocked())
        {
            wsbpUser.setEnabled(false);
            wsbpUser.setDisabledReason(3);
        }
        dsm.getTransaction().commit();
    }

    /**
     * Disables the user with reason 2; authenticate never re-enables users disabled for this
     * reason.
     */
    public static void loginFailedWithExpiredPassword(WSBPUser wsbpUser, String exchangePointUrl)
    {
        logger.error("User password has expired and needs to be reset");
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        dsm.getTransaction().begin();
        // lock the user meaning no other transaction can get a lock on this user and will
        // be blocked when flush is called. This needs to happen before the user is disabled.
        lock(wsbpUser);
        wsbpUser.setEnabled(false);
        wsbpUser.setDisabledReason(2);
        dsm.getTransaction().commit();
    }

    /**
     * Runs only when some failed logins are recorded. The unlock event is published only for a
     * user that is still disabled with reason 3, the lockout reason set above.
     */
    public static void unlockUser(WSBPUser wsbpUser, String exchangePointUrl)
    {
        if (wsbpUser.getNumFailedLogins() != 0)
        {
            EntityManager dsm = PersistenceUtil.currentEntityManager();
            dsm.getTransaction().begin();
            // lock the user meaning no other transaction can get a lock on this user and will
            // be blocked when flush is called. This needs to happen before unlockUser is called.
            lock(wsbpUser);
            wsbpUser.unlockUser();
            // This tests the user as it stands after unlockUser, inside the same transaction.
            if (!wsbpUser.getEnabled()
                    && wsbpUser.getDisabledReason() == 3)
            {
                TransportUserEventGenerator eventGenerator = new TransportUserEventGenerator(
                        wsbpUser);
                eventGenerator.publishUserUnlockAuditEvent("enable by policy timer",
                        exchangePointUrl);
            }
            dsm.getTransaction().commit();
        }
    }

    /**
     * Locks the platform user object. This is necessary in a clustered environment to prevent (ie
     * block) two or more threads from updating and flushing the platform user. This defeats the
     * "last update wins" aspect of the optimistic concurrency control of persistence and makes all
     * updates atomic.
     */
    public static void lock(WSBPUser wsbpUser)
    {
        // One token per user across the cluster, keyed by "WSBPUserManager" plus the user's object
        // id. It is taken through a handle on the user's own entity manager, inside the
        // transaction the caller has already begun.
        TokenManager.getInstance().getToken(
                "WSBPUserManager" + wsbpUser.getObjectIdAsString(),
                new KodoTransactionHandle(wsbpUser.getEntityManager()));
        // Refreshed only once the token is held, so the change the caller makes next applies to
        // state reloaded after any competing holder finished.
        wsbpUser.refresh();
    }

    /**
     * Sets the logging factory that this class should use.
     * 
     * @param logFact The log factory to use.
     */
    public void setLogFactory(final LogFactory logFact)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("WSBPUserManager.setLogFactory called with logFact=" + logFact);
        }
        // The log factory isn't used.
    }

    public String toString()
    {
        return CLASS_NAME + ": namespace=" + namespace;
    }
}
