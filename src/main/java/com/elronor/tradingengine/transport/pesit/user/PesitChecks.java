package com.elronor.tradingengine.transport.pesit.user;

import com.dalrolia.util.StringUtil;
import com.elronor.businessprotocols.pesit.PesitMessageIdBuilder;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitIdentificationSettings;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;
import java.util.List;

import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.opensaml.artifact.InvalidArgumentException;

/** A utility class that has various methods to check remote parties, local parties and Exchange Points */
public class PesitChecks {

  private static final Logger logger = Logger.getLogger(PesitChecks.class.getName());
  
  /**
   * Returns null when the exchange point has no security settings or no credentials.
   */
  public static UsernamePasswordCredentials getSecurityUsernamePasswordCredentials(ExchangePoint ep) {
    if ((ep.getExchangePointSecurity() != null)
        && (ep.getExchangePointSecurity().getCredentials() != null)) {
      return ep.getExchangePointSecurity().getCredentials().getUsernamePasswordCredentials();
    }
    return null;
  }
  
  /**
   * A null identification, null credentials or a blank password all count as no password.
   */
  public static boolean isPasswordPresent(PesitIdentificationSettings identification) {
    return identification != null && isPasswordPresent(identification.getIdentifierPassword());
  }
  
  public static String getPassword(PesitIdentificationSettings identification) {
    return isPasswordPresent(identification)?identification.getIdentifierPassword().getPassword():null;
  }
  
  public static boolean isPasswordPresent(UsernamePasswordCredentials credentials) {
    return ((credentials != null) && (!StringUtil.isNullEmptyOrBlank(credentials.getPassword())));
  }

  /**
   * The identification must not be null. A blank identifier counts as absent.
   */
  public static boolean isIdentifierPresent(PesitIdentificationSettings identification) {
    return ((identification.getIdentifier() != null) &&
            !StringUtil.isNullEmptyOrBlank(identification.getIdentifier().getId()));
  }
  
  private static String getIdentifier(PesitIdentificationSettings identification)  {
    return isIdentifierPresent(identification)?identification.getIdentifier().getId():null;

  }

  public static boolean hasValidServerExchangePoint(BusinessProtocol bp) {
    // The type comparison is exact and case-sensitive.
    if (bp.getType().equals("PeSIT")) {
      ExchangePoint e = bp.getExchangePoint();
      if ((e != null) && (e instanceof PesitServerExchangePoint)) {
        PesitServerExchangePoint ep = (PesitServerExchangePoint) e;
        if (ep.isEnabled() && ep.isComplete()) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean isServerExchangePointCandidate(String localId, PesitServerExchangePoint ep) {
    // Rejects only when the identification is restricted, an identifier is configured, and the
    // local id is blank or different. A restriction with no identifier configured accepts any id.
    if ((ep.getLocalIdentification() != null) && ep.getLocalIdentification().isRestrictedToId()) {
      if (isIdentifierPresent(ep.getLocalIdentification())
          && (StringUtil.isNullEmptyOrBlank(localId) || (!getIdentifier(ep.getLocalIdentification()).equals(localId)))) {
        return false;
      }
    }
    return true;
  }

  public static boolean hasValidClientExchangePoint(BusinessProtocol bp) {
    if (bp.getType().equals("PeSIT")) {
      ExchangePoint e = bp.getExchangePoint();
      // Both the plain and the TLS transport types are accepted, and both are handled as
      // PesitExchangePoint.
      if (e != null && (e.getTransportType().equals(PesitExchangePoint.TRANSPORT_TYPE) || (e.getTransportType().equals(PesitTLSExchangePoint.TRANSPORT_TYPE)))) {
        PesitExchangePoint ep = (PesitExchangePoint) e;
        if (ep.isEnabled() && ep.isComplete()) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean isClientExchangePointCandidate(String localId, String remoteId, PesitExchangePoint ep) {
    // The local-id restriction is applied only when the exchange point overrides community
    // settings. The remote-id restriction is always applied.
    if (ep.shouldOverrideCommunitySettings() && (ep.getLocalIdentification() != null)
        && ep.getLocalIdentification().isRestrictedToId()) {
      if (isIdentifierPresent(ep.getLocalIdentification())
          && (StringUtil.isNullEmptyOrBlank(localId)
              || !getIdentifier(ep.getLocalIdentification()).equals(localId))) {
        return false;
      }
    }
    if ((ep.getRemoteIdentification() != null)
        && ep.getRemoteIdentification().isRestrictedToId()
        && isIdentifierPresent(ep.getRemoteIdentification())
        && (StringUtil.isNullEmptyOrBlank(remoteId) || !getIdentifier(ep.getRemoteIdentification()).equals(remoteId))) {
      return false;
    }
    return true;
  }

  /**
   * Attempts to match a PeSIT call (Callee or Caller identifier) with
   * an existing Trading Engine Remote Party identified by routingID.
   * @param ID the Caller or Callee ID to match
   * @return the Trading Engine Remote Party 
   */
  public static RemoteParty getRemotePartyByRoutingId(String ID) {
    // Returns null when the id is unknown, when the lookup fails, or when the matching party is
    // local.
    Party party = getPartyByRoutingId(ID);
    if (party != null && !party.isLocal()) {
      return (RemoteParty) party;
    }
    return null;
  }
  /**
   * Gets the Party by applying a routingID.
   * @param ID the Callee ID or Caller ID to match
   * @return the Party with the routingID or null if not found.
   */
  public static Party getPartyByRoutingId(String ID) {
    Party party;
    try {
      party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(ID);
     
    } catch (PartyManagerException x) {
      logger.error("Error finding party for Routing ID " + ID, x);
      party = null;
    }

    return party;
  }
  /**
   * Attempts to match a PeSIT call (Callee or Caller identifier) with
   * the identifier settings on an existing Trading Engine Partner and
   * Local Party. If the identifier will match, the Local Party is returned.
   * @param remoteParty The remote party
   * @param localIdentifier the Caller or Callee ID
   * @return The Local Party
   */
  public static LocalParty getLocalPartyByRemotePartyAndLocalIdentifier(Party remoteParty, String localIdentifier) {
    LocalParty localParty = null;
    if (remoteParty == null) {
      // A null remote party or a blank identifier throws instead of returning null.
      throw new InvalidArgumentException("Called with null remoteParty");
    }

    if (StringUtil.isNullEmptyOrBlank(localIdentifier)) {
      throw new InvalidArgumentException("Called with empty localIdentifier");
    }

    Collection<RoutingId> routingIds;
    // The break only leaves the inner loop. When several authorized local parties carry the
    // identifier, the last one iterated is returned.
    for (LocalParty lp : remoteParty.getAuthorizationLocalParties()) {
      routingIds = lp.getRoutingIds();
      for (RoutingId routingId : routingIds) {
        if (routingId.getId().equals(localIdentifier)) {
          localParty = lp;
          break;
        }
      }
    }
    return localParty;
  }
  
  public static boolean validatePassword(String validPassword, String password) {
    // A blank configured password accepts anything, including a missing password. Otherwise a
    // blank supplied password is rejected.
    if (StringUtil.isNullEmptyOrBlank(validPassword)) {
      return true;
    } else if (StringUtil.isNullEmptyOrBlank(password)) {
      return false;
    }
    // Only the supplied password is trimmed. For example, valid "abc" with supplied " abc "
    // matches, but valid " abc" with supplied " abc" does not.
    return validPassword.equals(password.trim());
  }
  
  @edu.umd.cs.findbugs.annotations.SuppressWarnings("OBL_UNSATISFIED_OBLIGATION")
  public static boolean doDuplicateCheck(PesitMessage pesitMessage) {
    List<Long> results = null;
    List<Long> pi51Results  = null;
    String messageId;
    Query query = null;
    String jpqlQuery;

    try {
      // Build MessageId.
      messageId = PesitMessageIdBuilder.buildMessageId(
          String.valueOf(pesitMessage.getFileType()),
          pesitMessage.getFileName(),
          String.valueOf(pesitMessage.getTransferID()),
          pesitMessage.getSenderID(),
          pesitMessage.getReceiverID(),
          pesitMessage.getOriginator(),
          pesitMessage.getDestination(),
          pesitMessage.isReceipt());

      // Search for non-rejected messages having the same id, protocol and protocol version
      jpqlQuery = "SELECT m.jpaId FROM PackagingMessageState ms, Message m WHERE ms.messageId=?1 AND "
          + "ms.messagingProtocol=?2 AND ms.protocolVersion=?3 AND ms.message.jpaId=m.jpaId AND m.currentStateType<>'Rejected'";
      query = PersistenceUtil.currentEntityManager().createQuery(jpqlQuery);
      query.setParameter(1, messageId);
      query.setParameter(2, "PeSIT");
      query.setParameter(3, "1.0");
      results = query.getResultList();
      // Look for a match against PI51, Date and Time of File Creation
      if (results != null) {
        for (Long result : results) {
          if (logger.isDebugEnabled()) {
            logger.debug("Found message with messageOID=" + result + ", searching for same PI51");
          }
          jpqlQuery = "SELECT c.jpaId FROM Message$CustomData c WHERE c.owningMessage.jpaId=?1 AND c.name=?2 AND c.value=?3";
          query = PersistenceUtil.currentEntityManager().createQuery(jpqlQuery);
          query.setParameter(1, result);
          query.setParameter(2, "pesit.creation.datetime.in");
          query.setParameter(3, pesitMessage.getCreationDateTime());
          pi51Results = query.getResultList();
          // If there is a match on PI51 then this is duplicate
          if (pi51Results != null && pi51Results.size() > 0) {
            if (logger.isDebugEnabled()) {
              logger.debug("Found message with messageId=" + pi51Results.get(0)
                          + " with the same PI51 (" + pesitMessage.getCreationDateTime() + ")");
            }
            return true;
          }
        }
      }
    } catch (Exception e) {
      logger.error("Error in PESIT Listener, duplication message check", e);
    }
    return false;
  }

  /**
   * Determine the Exchange Point OIDs of all Pesit Exchange Points associated with a Party
   * @param pesitProtocolSettings settings holding the remote partner OID
   * @return a list containing Long values corresponding to the OIDs of the exchange points, or null if none found
   */
  public static List<Long> getPesitExchangePointOIDS(PesitProtocolSettings pesitProtocolSettings) {
    TypedQuery<Long> query = PersistenceUtil.currentEntityManager().createNamedQuery(
        "ExchangePoints.findPesitExchangeFromRemotePartner", Long.class);
    query.setParameter("partnerOID", pesitProtocolSettings.getRemotePartnerOID());
    List<Long> results = query.getResultList();

    // An empty result is returned as null, never as an empty list.
    if (results != null && results.size() > 0) {
      if (logger.isDebugEnabled()) {
        logger.debug("Found " + results.size() + " Pesit Exchange Points for Partner");
      }
      return results;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("No Pesit Exchange Points found for Partner ");
    }
    return null;
  }
}
