/*
 * Static helpers that look up cXML users and follow the links from a user to the message
 * securities that list it, from each security to the CXML protocol that owns it, and from that
 * protocol to its exchange point. Every lookup goes through PersistenceUtil.currentEntityManager()
 * and LegacyQuery. The user lookups catch failures, log them and return an empty list or null. The
 * account methods change a user and publish an audit event in one transaction, then roll back and
 * rethrow if any step fails.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.auth.AuthenticationResultCode;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.events2.TransportUserEventGenerator;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.FortifyValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * The cxml user manager provides a centralized place where most
 * functions can be retrieved for cxml users.
 */
public class CXMLUserManager
{

    /**
     * Shared by every lookup here; failed lookups are logged rather than passed to the caller.
     */
    private static final Logger logger = Logger.getLogger(CXMLUserManager.class);
    
    /**
     * Any Throwable, Errors included, is logged and turned into an empty immutable list, so a
     * caller cannot tell a failed query from a table with no users.
     */
    public static List<CXMLUser> getAllUsers()
    {
        try
        {
            EntityManager dsm = PersistenceUtil.currentEntityManager();
            final LegacyQuery<CXMLUser> query =
                    PersistenceUtil.createLegacyQuery(dsm, CXMLUser.class);
            return query.execute();
        }
        catch (Throwable t)
        {
            logger.error("Error querying for cXML users", t);
        }
        return Collections.emptyList();
    }
    
    public static List<CXMLUser> getAllUsers(String partyId)
    {
        try
        {
            // A missing party is thrown inside the try, so it ends up logged by the catch below
            // and the caller gets an empty list.
            Party party = PartyManagerFactory.getPartyManager().getPartyById(
                    new PartyId(partyId));
            if (party == null)
            {
                throw new PartyManagerException(
                        "Unable to locate party with oid=" + partyId);
            }
            // The Party overload catches its own failures, so a query error there is logged once,
            // in that overload.
            return getAllUsers(party);
        }
        catch (Throwable t)
        {
            logger.error("Error querying for cXML users", t);
        }
        return Collections.emptyList();
    }
    
    public static List<CXMLUser> getAllUsers(Party party)
    {
        try
        {
            // A null party is raised inside the try, so it is logged and yields an empty list
            // instead of escaping.
            if (party == null)
            {
                throw new PartyManagerException("Party cannot be null.");
            }
            LegacyQuery<CXMLUser> query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), CXMLUser.class);
            query.appendEQ("party", party);
            return query.execute();
        }
        catch (Throwable t)
        {
            logger.error("Error querying for cXML users", t);
        }
        return Collections.emptyList();
    }
    
    /**
     * Unlike the list lookups, this returns null both for a null routing id and for a failed
     * query; the result is findFirst over users whose routingId equals the argument.
     */
    public static CXMLUser getUser(RoutingId routingId)
    {
        try
        {
            if (routingId == null)
            {
                throw new PartyManagerException("Routing id cannot be null.");
            }
            LegacyQuery<CXMLUser> query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), CXMLUser.class);
            query.appendEQ("routingId", routingId);
            return query.findFirst();
        }
        catch (Throwable t)
        {
            logger.error("Error querying for cXML users", t);
        }
        return null;
    }
    
    
   
    public static CXMLUser getUserById(String userId)
    {
        try
        {
            // This catches Exception, not Throwable as the list lookups do, so an Error still
            // propagates. Anything thrown while validating the string or finding the user is
            // logged with the raw id.
            Long decodedUserId = FortifyValidator.getValidLong(userId ) ;
            return getEntityManager().find(CXMLUser.class, decodedUserId);
        }
        catch (Exception e)
        {
            logger.error("Error querying for cXML user with id=" + userId, e);
            return null;
        }
    }
    
    public static boolean doesUserHaveExchangePoints(CXMLUser cXMLUser)
    {
        // This runs the full exchange point lookup, so it costs one query per message security
        // that lists the user.
        return !getAllExchangePoints(cXMLUser).isEmpty();
    }
    
    public static List<ExchangePoint> getAllExchangePoints(CXMLUser cXMLUser)
    {
        List<ExchangePoint> eps = new ArrayList<ExchangePoint>();
        // Securities with no owning CXML protocol are skipped, so the result can be shorter than
        // the list of securities.
        for (CXMLMessageSecurity cXMLMessageSecurity : getAllCXMLMessageSecurities(cXMLUser))
        {
            CXML cxml = getBusinessProtocol(cXMLMessageSecurity);
            if (cxml != null)
            {
                eps.add(cxml.getExchangePoint());
            }
        }
        return eps;
    }

    public static List<CXMLMessageSecurity> getAllCXMLMessageSecurities(CXMLUser cXMLUser)
    {
        // A null user short-circuits to a new, modifiable empty list without querying.
        if (cXMLUser == null)
        {
            return new ArrayList<CXMLMessageSecurity>();
        }
        EntityManager manager = PersistenceUtil.currentEntityManager();
        final LegacyQuery<CXMLMessageSecurity> query =
                PersistenceUtil.createLegacyQuery(manager, CXMLMessageSecurity.class);
        // Matches on the field name held in CXML_USERS, which must stay equal to the list field's
        // name in CXMLMessageSecurity.
        query.appendCollectionContains(CXMLMessageSecurity.CXML_USERS, cXMLUser);
        return  query.execute();
    }
    
    public static CXML getBusinessProtocol(CXMLMessageSecurity cXMLMessageSecurity)
    {
        if (cXMLMessageSecurity == null)
        {
            return null;
        }
        EntityManager manager = PersistenceUtil.currentEntityManager();
        final LegacyQuery<CXML> query = PersistenceUtil.createLegacyQuery(manager, CXML.class);
        query.appendEQ("messageSecurity", cXMLMessageSecurity);
        // findOnly is used because each message security is expected to belong to one CXML
        // protocol.
        return query.findOnly();
    }
    
    public static CXMLMessageSecurity getMessageSecurityByExchangeId(String exchangeId) throws ExchangePointManagerException
    {
        // ExchangePointManagerException from this lookup is not caught and reaches the caller. If
        // the protocol's security is not a CXMLMessageSecurity, the cast on the next line throws
        // ClassCastException.
        ExchangePoint ep = ExchangePointManager.getInstance().getExchangePoint(exchangeId);
        return (CXMLMessageSecurity)BusinessProtocol.getInstance(ep).getMessageSecurity();
    }
    
    public static List<HttpServerExchangePoint> getAllHttpServerExchangePoints(CXMLUser cXMLUser)
    {
        List<HttpServerExchangePoint> exchangePoints = new ArrayList<HttpServerExchangePoint>();
        // Each security's owning CXML protocol is queried again here, and its exchange point is
        // cast to HttpServerExchangePoint.
        for (CXMLMessageSecurity msgSecurity : getAllCXMLMessageSecurities(cXMLUser))
        {
            EntityManager manager = PersistenceUtil.currentEntityManager();
            final LegacyQuery<CXML> query = PersistenceUtil.createLegacyQuery(manager, CXML.class);
            query.appendEQ("messageSecurity", msgSecurity);
            exchangePoints.add((HttpServerExchangePoint)query.findOnly().getExchangePoint());
        }
        return exchangePoints;
    }
    
    public static List<RoutingId> getRoutingIdsNotUsedByCXML(Party party)
    {
        try
        {
            // The party's routing ids are copied so the removals below leave the party's own list
            // untouched. Example: ids [R1, R2, R3] with users on R1 and R3 give [R2]. Each remove
            // drops only one occurrence. A null party throws inside the try and yields an empty
            // list.
            ArrayList<RoutingId> idsToReturn = new ArrayList<RoutingId>(party.getRoutingIds());
            for (CXMLUser user : getAllUsers(party))
            {
                idsToReturn.remove(user.getRoutingId());
            }
            return idsToReturn;
        }
        catch (Exception e)
        {
            logger.error("Error retrieving routing ids for cXML users", e);
            return Collections.<RoutingId>emptyList();
        }
    }
	
    /**
     * Increment the number of failed login attempts for the specified user.  Perform any necessary
     * account lock actions based on the circumstances of the failed login.
     * 
     * @param cXMLUser the user that unsuccessfully logged in.
     * @param passwordExpired Whether or not the password is expired (<code>true</code> = password is expired).
     * @param messageToProcess the message to process
     */
    public static void incrementFailedUserLogins(CXMLUser cXMLUser, boolean passwordExpired, Message messageToProcess)
    {
        // begin() is called before the try, so a failure to begin is not rolled back. After that,
        // the counter increment, the optional disable and the audit event are committed together.
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        dsm.getTransaction().begin();
        try
        {
        cXMLUser.incrementFailedLogins();
        if (passwordExpired)
        {
            cXMLUser.setEnabled(false);
            // disabled because of an expired password
            cXMLUser.setDisabledReason(2);
        }
 
    	// Generate audit event for each transport user auth failure
		new TransportUserEventGenerator(cXMLUser).publishAuditEvent(passwordExpired ?
			 AuthenticationResultCode.FAILED_EXPIRED_LOGIN :
		  	 AuthenticationResultCode.FAILED_PASSWORD_MISMATCH, messageToProcess.getConsumptionUrl());
        // Commit comes after the audit event, so a failure while publishing leaves the user
        // unchanged once the rollback runs.
        dsm.getTransaction().commit();
        }
        catch (Exception e)
        {
            // A failed commit may already have ended the transaction, so rollback runs only while
            // it is still active. The original exception is rethrown either way.
            if (dsm.getTransaction().isActive())
            {
                dsm.getTransaction().rollback();
            }
            throw e;
        }
    }
    
    /**
     * Disable the specified CXML user indicating that the password mismatch has been exceeded.
     * 
     * @param cXMLUser the user to disable
     * @param messageToProcess the message to process
     */
    public static void disableUser(CXMLUser cXMLUser, Message messageToProcess)
    {
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        dsm.getTransaction().begin();
        try
        {
        // The user is disabled without any count check here; the failed-login counter is not
        // touched.
        cXMLUser.setEnabled(false);
        // disabled because of too many password mismatches
        cXMLUser.setDisabledReason(3);
        // Generate an audit event for a user locked event
        new TransportUserEventGenerator(cXMLUser).publishUserLockedAuditEvent(
        		 "User password mismatch exceeded, user is disabled", messageToProcess.getConsumptionUrl());
        dsm.getTransaction().commit();
        }
        catch (Exception e)
        {
            if (dsm.getTransaction().isActive())
            {
                dsm.getTransaction().rollback();
            }
            throw e;
        }
    }
    
    /**
     * This resets all the locked attributes.
     * 
     * @param cXMLUser the user to reset
     * @param messageToProcess the message to process
     */
    public static void resetUser(CXMLUser cXMLUser, Message messageToProcess)
    {
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        dsm.getTransaction().begin();
        try
        {
        // The user's own resetUser runs first, then the reason code is cleared. Both changes and
        // the unlock event share one transaction, with the same rollback-and-rethrow handling as
        // the other account methods.
        cXMLUser.resetUser();
        // no disable reason
        cXMLUser.setDisabledReason(0);
        // Generate an audit event for a user unlocked event
        new TransportUserEventGenerator(cXMLUser).publishUserUnlockAuditEvent(
        		"Unlock the user", messageToProcess.getConsumptionUrl());
        dsm.getTransaction().commit();
        }
        catch (Exception e)
        {
            if (dsm.getTransaction().isActive())
            {
                dsm.getTransaction().rollback();
            }
            throw e;
        }
    }
    
    
    private static EntityManager getEntityManager()
    {
        // Returns the same current entity manager that the other methods fetch directly.
        return PersistenceUtil.currentEntityManager();
    }
}
