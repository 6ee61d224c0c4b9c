/*
 * Provides static lookups and upkeep for party messaging ids. It builds a colon-joined routing id
 * string from per-type parameters, resolves a party or messaging id from a routing id through
 * named JPA queries picked by type, and finds agreements that name a messaging id directly or rely
 * on the party's default. Every query runs on PersistenceUtil.currentEntityManager(), so callers
 * need a current entity manager in place. Tuning values read once at class load choose the X12
 * party query, an alternative query to compare against, and whether matches without an enabled X12
 * messaging id are dropped. Default handling chains getCurrentDefaultByType,
 * getFirstEnabledMessagingIdByType and makeDefault, and makeDefault moves outbound X12 grouping
 * agreement references from the old default to the new one.
 */
package com.elronor.collaboration.messagingids;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyHelper;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.agreements.AgreementStandard;
import com.elronor.collaboration.agreements.AgreementsApi;
import com.elronor.collaboration.agreements.EdifactAgreement;
import com.elronor.collaboration.agreements.GroupingAgreement;
import com.elronor.collaboration.agreements.HL7Agreement;
import com.elronor.collaboration.agreements.X12Agreement;
import com.elronor.collaboration.agreements.X12GroupingAgreement;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.TuningParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * MessagingIdApi provides Messaging ID services: lookups of messaging ids,
 * their parties and the agreements using them.
 */
public final class MessagingIdApi {
  private static final Logger logger = Logger.getLogger(MessagingIdApi.class.getName());
  /**
   * Read once at class load from the tuning parameter verboseAgreementLogging, default false.
   * Besides the version log line, when true it turns multiple-party filtering on if the filter
   * parameter was not configured at all.
   */
  private static boolean verboseLoggingEnabled = TuningParameters.getInstance().getBoolean("verboseAgreementLogging",
      false);

  /**
   * Name of the named query used as a second opinion when the primary X12 query returns several
   * parties. It is consulted only while non-null and only for calls that ran primaryX12Query.
   */
  private static String altX12Query = TuningParameters.getInstance().getString("x12.messagingid.query.alt",
      "X12MessagingId.findPartyFromRoutingIdJoin");
  /**
   * Name of the named query that getPartyFromMessagingId runs first for type X12. String equality
   * with this name decides whether the alternate-query comparison applies in
   * getPartyFromRoutingIdWithQuery and filterParties.
   */
  private static String primaryX12Query = TuningParameters.getInstance().getString("x12.messagingid.query.primary",
      "X12MessagingId.findPartyFromRoutingIdSubquery");
  /**
   * When true, a result of several parties from an X12 query is narrowed to the parties that still
   * hold an enabled X12 messaging id for the routing id. It is assigned in the static block below.
   */
  private static boolean filterMultipleParties = false;

  static {
    // An explicit setting of the filter key wins in both directions. With verbose logging on and
    // the key absent, getString returns null, so filtering is enabled. Example:
    // verboseAgreementLogging=true with no filter key gives true, but verboseAgreementLogging=true
    // with the filter key set to false stays false.
    filterMultipleParties = TuningParameters.getInstance().getBoolean("x12.messagingid.filterMultipleParties", false);
    if (verboseLoggingEnabled) {
      logger.info("Verbose Logging Version 1.2.2");
      if (null == TuningParameters.getInstance().getString("x12.messagingid.filterMultipleParties", null)) {
        filterMultipleParties = true;
      }
    }
    logger.info("Primary X12 Messaging Id Query: " + primaryX12Query);
    if (null != altX12Query) {
      logger.info("Alternative X12 Messaging Id Query enabled: " + altX12Query);
    }
    if (filterMultipleParties) {
      logger.info("Multiple Party Filtering enabled");
    }
  }

  /**
   * Private constructor, because the class holds only static members and is never instantiated.
   */
  private MessagingIdApi() {
    super();
  }

  /**
   * Primary-key lookup through EntityManager.find, which returns null when no messaging id has
   * this oid.
   */
  public static MessagingId getMessagingIdByOid(long oid) {
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    return entityManager.find(MessagingId.class, oid);
  }

  /**
   * Runs a legacy query with no conditions, so messaging ids of every party and type, enabled or
   * not, are returned.
   */
  public static Collection<MessagingId> getAllMessagingIds() {
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<MessagingId> query = PersistenceUtil.createLegacyQuery(entityManager, MessagingId.class);
    return query.execute();
  }

  /**
   * Returns the first enabled messaging id with this name for the named party, or null when the
   * query yields nothing.
   */
  public static MessagingId getEnabledMessagingIdForPartyByName(String partyName, String idName) {
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    TypedQuery<MessagingId> query = entityManager.createNamedQuery("MessagingId.findEnabledMessagingIdForPartyByName",
        MessagingId.class);
    query.setParameter("partyName", partyName);
    // The name is upper-cased before binding, so a null idName throws NullPointerException here,
    // before any query runs.
    query.setParameter("messagingIdName", idName.toUpperCase());
    List<MessagingId> msgIds = query.getResultList();
    if (null != msgIds && msgIds.size() > 0) {
      // When several rows match, the first in query result order is returned.
      return msgIds.get(0);
    }
    return null;
  }

  /**
   * Lists the party's messaging ids of one type, enabled or not, and returns the query's list
   * directly.
   */
  public static List<MessagingId> getMessagingIdsForPartyByType(String partyName, String idType) {
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    TypedQuery<MessagingId> query = entityManager.createNamedQuery("MessagingId.findMessagingIdsForPartyByType",
        MessagingId.class);
    query.setParameter("partyName", partyName);
    // The query filters on the stored subclass name, which MessagingId.getClassnameForType derives
    // from the type string, for example "X12".
    query.setParameter("messagingIdClass", MessagingId.getClassnameForType(idType));
    return query.getResultList();
  }

  /**
   * Builds the routing id for the given messaging id type from its
   * parameters.
   */
  public static String buildRoutingId(String type, String[] parameters) {
    // Joins the type-specific pieces of parameters with colons. A blank piece contributes nothing
    // but its colon is still written, so each piece keeps its position. An unrecognized type
    // leaves the builder empty and returns "". The array must be long enough for the type's
    // highest index, or an ArrayIndexOutOfBoundsException is raised.
    StringBuilder sb = new StringBuilder();

    if (type.equals("EDIFACT")) // messagingId =
    // Qualifier:Code:Sender:Receiver
    {
      // EDIFACT reads parameters[1] to [3], while parameters[0] holds the group name tested below.
      // Example: {"Version Group 3", "14", "", "REC"} builds "14::REC".
      if (!StringUtils.isBlank(parameters[1])) {
        sb.append(parameters[1]);
      }
      sb.append(":");
      if (!StringUtils.isBlank(parameters[2])) {
        sb.append(parameters[2]);
      }
      sb.append(":");
      if (!StringUtils.isBlank(parameters[3])) {
        sb.append(parameters[3]);
      }

      // Only the group named exactly "Version Group 4" adds a fourth part, parameters[4], which is
      // appended without the blank check used for the other pieces.
      if ("Version Group 4".equals(parameters[0])) {
        sb.append(":");
        sb.append(parameters[4]);
      }
    } else if ((type.equals("TRADACOMS")) || (type.equals("NACHA"))) // messagingId
    // =
    // Sender:Receiver
    {
      // TRADACOMS and NACHA use two pieces. Example: {"SEND", " "} gives "SEND:", because the
      // blank receiver is dropped but its separator stays.
      if (!StringUtils.isBlank(parameters[0])) {
        sb.append(parameters[0]);
      }
      sb.append(":");
      if (!StringUtils.isBlank(parameters[1])) {
        sb.append(parameters[1]);
      }
    } else if (type.equals("IDOC")) // messagingId =
    // TestId:Sender:Receiver
    {
      // IDOC uses three pieces, parameters[0] to [2], joined with two colons even when all are
      // blank, giving "::".
      if (!StringUtils.isBlank(parameters[0])) {
        sb.append(parameters[0]);
      }
      sb.append(":");
      if (!StringUtils.isBlank(parameters[1])) {
        sb.append(parameters[1]);
      }
      sb.append(":");
      if (!StringUtils.isBlank(parameters[2])) {
        sb.append(parameters[2]);
      }
    } else if (type.equals("X12")) // messagingId =
    // for gsOnlyMode : GS_Receiver
    // non-gsOnlyMode : Qualifier:Sender:Receiver
    {
      // parameters[3] selects GS-only mode, and Boolean.parseBoolean is true only for "true" in
      // any letter case, so null or any other text means the full form. Example: {"ZZ", "SENDER",
      // "RECV", "false"} gives "ZZ:SENDER:RECV", while the same array with "TRUE" gives just
      // "RECV".
      boolean gsOnlyMode = Boolean.parseBoolean(parameters[3]);

      if (!gsOnlyMode) {
        if (!StringUtils.isBlank(parameters[0])) {
          sb.append(parameters[0]);
        }
        sb.append(":");
        if (!StringUtils.isBlank(parameters[1])) {
          sb.append(parameters[1]);
        }
        sb.append(":");
        if (!StringUtils.isBlank(parameters[2])) {
          sb.append(parameters[2]);
        }
      } else {
        // In GS-only mode the routing id is parameters[2] alone, without separators, and is empty
        // when that piece is blank.
        if (!StringUtils.isBlank(parameters[2])) {
          sb.append(parameters[2]);
        }
      }
    } else if ((type.equals("INHOUSE")) || (type.equals("VDA")) || (type.equals("XML"))) {
      // These three types use a single piece, so a blank parameters[0] makes the whole routing id
      // empty.
      if (!StringUtils.isBlank(parameters[0])) {
        sb.append(parameters[0]);
      }
    } else if (type.equals("HL7v2")) // messagingId = six colon-separated parts
    {
      // HL7v2 always writes six slots separated by five colons. With every piece blank the result
      // is ":::::", which is not empty.
      if (!StringUtils.isBlank(parameters[0])) {
        sb.append(parameters[0]);
      }
      sb.append(":");
      if (!StringUtils.isBlank(parameters[1])) {
        sb.append(parameters[1]);
      }
      sb.append(":");
      if (!StringUtils.isBlank(parameters[2])) {
        sb.append(parameters[2]);
      }
      sb.append(":");
      if (!StringUtils.isBlank(parameters[3])) {
        sb.append(parameters[3]);
      }
      sb.append(":");
      if (!StringUtils.isBlank(parameters[4])) {
        sb.append(parameters[4]);
      }
      sb.append(":");
      if (!StringUtils.isBlank(parameters[5])) {
        sb.append(parameters[5]);
      }
    }

    // The built value is logged only when it is non-empty and debug logging is on.
    if (logger.isDebugEnabled()) {
      if (sb.length() != 0) {
        logger.debug("Build routing id returning - " + sb.toString());
      }
    }
    return sb.length() != 0 ? sb.toString() : "";
  }

  /**
   * throws exception if the party already has an enabled messaging id with the
   * same name
   */
  public static void checkNameUniqueness(String msgIdName, Party party) throws PartyManagerException {
    // Only enabled messaging ids are checked, so a disabled one with the same name does not block
    // registration. The message calls a local party "Community" and any other party "Partner".
    MessagingId alreadyRegisteredMsgId = getEnabledMessagingIdForPartyByName(party.getPartyName(), msgIdName);
    if (alreadyRegisteredMsgId != null) {
      StringBuilder b = new StringBuilder(party.isLocal() ? "Community" : "Partner").append(" [")
          .append(party.getPartyName()).append("]");
      b.append(" already has an enabled Messaging ID named [").append(msgIdName).append("].");
      throw new PartyManagerException(b.toString());
    }
  }

  /**
   * Checks that the routing id of the new Messaging ID does not exist already
   * for another Messaging ID. Routing ids must be unique by Party.
   */
  public static void checkRoutingIdUniqueness(MessagingId newMessagingId) throws B2BiException {
    // Throws on the first conflict found. Blank routing ids are never checked.
    String newRoutingId = newMessagingId.getRoutingId();
    // The party is read through the owning extension before the blank check, so the messaging id
    // must already be attached to an extension with an associated party.
    Party party = newMessagingId.getOwningMessagingIdExtension().getAssociatedParty();

    if (StringUtils.isBlank(newRoutingId)) {
      return;
    }

    // check that the routing id has not been used
    List<MessagingId> messagingIdsWithSameRoutingId = getMessagingIdsUsingRoutingId(newRoutingId);

    // Each stored messaging id with this routing id is tested against three rules, in order:
    // another party owns it, then the same party has it with the same type, then the same party
    // has a routing id that differs only in letter case.
    for (MessagingId messagingIdWithSameRoutingId : messagingIdsWithSameRoutingId) {
      // skip disabled Messaging Ids
      if (!messagingIdWithSameRoutingId.isEnabled()) {
        // Disabled messaging ids never cause a conflict, so a routing id held only by disabled ids
        // can be reused by any party.
        continue;
      }
      Party partyUsingSameRoutingId = messagingIdWithSameRoutingId.getOwningMessagingIdExtension()
          .getAssociatedParty();
      // Party equality uses Party.equals. An enabled messaging id of any other party with this
      // routing id rejects the new one.
      if (!partyUsingSameRoutingId.equals(party)) {
        throw new B2BiException((partyUsingSameRoutingId.isLocal() ? "Community " : "Partner ")
            + partyUsingSameRoutingId.getPartyName() + " already has a Routing ID of " + newRoutingId
            + " derived from a Messaging ID of type " + messagingIdWithSameRoutingId.getType() + " .");
      } else if (newMessagingId.hasSameTypeAs(messagingIdWithSameRoutingId)) {
        // The same party, with a matching id of the same type as judged by hasSameTypeAs, counts
        // as a duplicate value.
        throw new B2BiException("This " + (partyUsingSameRoutingId.isLocal() ? "community " : "partner ")
            + " already has a " + messagingIdWithSameRoutingId.getType()
            + " Messaging ID with the same identification value '" + newRoutingId + "'.");
      } else if (!newRoutingId.equals(messagingIdWithSameRoutingId.getRoutingId())
          && newRoutingId.equalsIgnoreCase(messagingIdWithSameRoutingId.getRoutingId())) {
        // This branch is reached only for the same party and a different type, and it fires when
        // the stored routing id equals the new one ignoring case but not exactly. Example: a
        // stored "ZZ:abc" against a new "ZZ:ABC".
        throw new B2BiException("This " + (partyUsingSameRoutingId.isLocal() ? "community " : "partner ")
            + " already has a Messaging ID " + messagingIdWithSameRoutingId
            + " that generates the same Routing Id: '" + messagingIdWithSameRoutingId.getRoutingId()
            + "'," + " but with different letter case. The one generated for this Messaging ID would be '" + newRoutingId + ""
            + "'. To avoid inconsistencies, please correct one of the Messaging IDs");
      }
    }

    // check that no other party already defines the routing id
    RoutingId routingId = RoutingId.getRoutingId(newRoutingId);
    // Apart from messaging ids, a RoutingId entity owned by another party also blocks the value. A
    // missing entity, or one owned by this party, passes.
    if (routingId != null && !routingId.getOwningParty().equals(party)) {
      throw new B2BiException("Party " + routingId.getOwningParty().getPartyName()
          + " is already defining the routing id '" + newRoutingId + "'.");
    }
  }

  /**
   * Returns every messaging id stored with exactly this routing id value, across parties and types
   * and including disabled ones.
   */
  public static List<MessagingId> getMessagingIdsUsingRoutingId(String routingId) {
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<MessagingId> query = PersistenceUtil.createLegacyQuery(entityManager, MessagingId.class);
    query.appendEQ("routingId", routingId);
    return query.execute();
  }

  /**
   * Builds a user-facing hint. A PartyManagerException from the lookup is swallowed, so in that
   * case, or when no party is found, only the generic sentence is returned. Otherwise the owning
   * party's name is appended.
   */
  public static String getDuplicateMessagingId(String routingId) {
    Party party = null;
    String duplicateMessage = "Please verify the configured identification values are unique and do not conflict with other Messaging IDs.";
    try {
      PartyManager pm = PartyManagerFactory.getPartyManager();
      party = pm.getPartyByRoutingId(routingId);
    } catch (PartyManagerException pme) {
      // ignore
    }
    return party == null ? duplicateMessage
        : (duplicateMessage + " The configured identification value already exists for party " + party.getPartyName());
  }

  /**
   * Builds the routing id from the parameters as buildRoutingId does, then resolves the party with
   * getPartyFromMessagingId for the same type. It returns null for types that method does not
   * recognize.
   */
  public static Party getPartyByMessagingIdArgs(String type, String[] parameters) {
    String routingId = MessagingIdApi.buildRoutingId(type, parameters);
    return MessagingIdApi.getPartyFromMessagingId(type, routingId);
  }

  /**
   * Defaults are scoped per EDIFACT syntax group and per X12 mode (GS or ISA_GS), and per type for
   * everything else. The casts assume that a messaging id of type EDIFACT or X12 is the matching
   * subclass.
   */
  public static MessagingId getCurrentDefaultByType(Party party, MessagingId messagingId) {
    String type = messagingId.getType();
    MessagingId currentDefaultMessagingId;

    if (type.equals("EDIFACT")) {
      currentDefaultMessagingId = getCurrentDefaultEdifact(party.getObjectIdAsString(),
          ((EdifactMessagingId) messagingId).getSyntaxGroup());
    } else if (type.equals("X12")) {
      currentDefaultMessagingId = getCurrentDefaultX12(party.getObjectIdAsString(),
          ((X12MessagingId) messagingId).isGsOnlyMode() ? X12MessagingId.MODE.GS : X12MessagingId.MODE.ISA_GS);
    } else {
      currentDefaultMessagingId = getCurrentDefaultOtherThanEdifactOrX12(party, type);
    }
    return currentDefaultMessagingId;
  }

  /**
   * EDIFACT and X12 are refused because their defaults are kept per syntax group or mode, which
   * this signature cannot express. For other types, the first default found among the party's ids
   * of that type is returned, or null.
   */
  public static MessagingId getCurrentDefaultOtherThanEdifactOrX12(Party party, String type) {
    if (type.equals("EDIFACT") || type.equals("X12")) {
      throw new IllegalArgumentException(
          "Can't retrieve default Edifact or default X12 Messaging Ids without the version");
    }

    List<MessagingId> messagingIds = getMessagingIdsForPartyByType(party.getPartyName(), type);
    for (MessagingId msgId : messagingIds) {
      if (msgId.isDefaultMessagingID()) {
        return msgId;
      }
    }
    return null;
  }

  /**
   * Scans the party's messaging ids, resolved from the string form of its object id, and returns
   * the first EDIFACT default with an equal syntax group. It returns null when there is none or
   * when the party cannot be found, because getMessagingIds then yields an empty list.
   */
  public static MessagingId getCurrentDefaultEdifact(String partyId, String syntaxGroup) {
    MessagingId currentDefaultMessagingId;
    Collection<MessagingId> messagingIds = getMessagingIds(partyId);
    currentDefaultMessagingId = null;
    for (MessagingId messagingId : messagingIds) {
      // The type and default checks come before the cast, so only EDIFACT messaging ids are cast
      // to EdifactMessagingId.
      if (messagingId.typeEquals("EDIFACT") && messagingId.isDefaultMessagingID()
          && ((EdifactMessagingId) messagingId).getSyntaxGroup().equals(syntaxGroup)) {
        currentDefaultMessagingId = messagingId;
        break;
      }
    }
    return currentDefaultMessagingId;
  }

  /**
   * Same scan as the EDIFACT variant, but the group is the X12 mode, so a party can hold one
   * default for GS-only and one for ISA/GS.
   */
  public static MessagingId getCurrentDefaultX12(String partyId, X12MessagingId.MODE mode) {
    MessagingId currentDefaultMessagingId;
    Collection<MessagingId> messagingIds = getMessagingIds(partyId);
    currentDefaultMessagingId = null;

    for (MessagingId messagingId : messagingIds) {
      // if messagingId is default && typeEquals(X12) check
      if (!(messagingId.typeEquals("X12") && messagingId.isDefaultMessagingID())) {
        continue;
      }

      // Maps the GS-only flag onto the MODE enum so it can be compared by identity with the
      // requested mode.
      X12MessagingId.MODE currentMode = ((X12MessagingId) messagingId).isGsOnlyMode() ? X12MessagingId.MODE.GS
          : X12MessagingId.MODE.ISA_GS;
      if (currentMode == mode) {
        currentDefaultMessagingId = messagingId;
        break;
      }
    }
    return currentDefaultMessagingId;
  }

  /**
   * @return A collection of {@link MessagingId} for a given party identifier.
   * Each {@link MessagingId} in the list is some subclass (such as
   * {@link X12MessagingId}, or {@link EdifactMessagingId}. If an Enumeration of
   * a given type of Messaging ID is needed, for example, a typed Enumeration of
   * Edifact MessagingIds, then you'll need to filter out the Messaging Ids of
   * interest.
   */
  public static Collection<MessagingId> getMessagingIds(String partyString) {
    // Converts the string party identifier into a PartyId and delegates to the PartyId overload.
    PartyId partyId = new PartyId(partyString);
    return getMessagingIds(partyId);
  }

  /**
   * Never returns null. A failed lookup or a missing party is logged as a warning and turned into
   * an empty list.
   */
  public static Collection<MessagingId> getMessagingIds(PartyId partyId) {
    Party thePartner;
    PartyManager partyManager;

    partyManager = PartyManagerFactory.getPartyManager();
    try {
      thePartner = partyManager.getPartyById(partyId);
      if (thePartner == null) {
        // A null party is thrown as a PartyManagerException on purpose, so it takes the same
        // warn-and-return-empty path as a real lookup failure.
        throw new PartyManagerException(
            "party identifier was null, cannot retrieve remote party for a null party identifier");
      }
    } catch (PartyManagerException pme) {
      logger.warn("Could not retrieve remote party using partyid [" + partyId + "]", pme);
      return Collections.emptyList();
    }

    // The messaging ids come from the party's MessagingIdExtension, not from a direct query.
    return MessagingIdExtension.forParty(thePartner).getMessagingIds();
  }

  /**
   * @return Return the default {@link MessagingId}s for a given
   * {@link Party}. There can be more than one default Messaging ID.
   *
   * Each {@link MessagingId} in the list is some subclass (such as
   * {@link X12MessagingId}, or {@link EdifactMessagingId}. If an Enumeration of
   * a given type of Messaging ID is needed, for example, a typed Enumeration of
   * Edifact MessagingIds, then you'll need to filter out the Messaging Ids of
   * interest.
   */
  public static Collection<MessagingId> getDefaultMessagingIDsByPartner(Party party) {
    // Collects defaults of every type into a new list. Several results are normal because defaults
    // are kept per type, and per syntax group or mode for EDIFACT and X12.
    Collection<MessagingId> defaultMessagingIDs = new ArrayList<>();

    MessagingIdExtension messagingIdsForPartyEx = MessagingIdExtension.forParty(party);
    Collection<MessagingId> messagingIds = messagingIdsForPartyEx.getMessagingIds();

    for (MessagingId messagingId : messagingIds) {
      if (messagingId.isDefaultMessagingID()) {
        defaultMessagingIDs.add(messagingId);
      }
    }
    return defaultMessagingIDs;
  }

  /**
   * @param party
   * @param type
   * @return the default MessagingId of type
   */
  public static MessagingId getDefaultMessagingIdByPartnerAndType(Party party, String type) {
    // Returns the first default whose type matches. For EDIFACT or X12, a party with defaults in
    // several groups or modes gets whichever one comes first in the extension's order.
    Collection<MessagingId> defaultMessagingIDsByPartner = getDefaultMessagingIDsByPartner(party);
    for (MessagingId msgId : defaultMessagingIDsByPartner) {
      if (msgId.getType().equals(type)) {
        return msgId;
      }
    }
    return null;
  }

  /**
   * This method will check each Inbound and outbound agreement against a
   * provided Messaging ID.
   *
   * @return A Collection of agreements that use the provided Messaging ID.
   */
  public static Collection<Agreement> getAgreementsUsingMessagingId(MessagingId messagingId) {
    /*
     * Get agreements that specifically use this messaging ID.
     */
    Set<Agreement> agreementSet = new HashSet<>(getIBAgreementsUsingThisMessagingID(messagingId));
    // The HashSet merges the inbound and outbound results, so duplicates are removed according to
    // Agreement equality.
    agreementSet.addAll(getOBAgreementsUsingThisMessagingID(messagingId));
    /*
     * Get agreements that implicitly use this messaging ID. Empty for
     * agreements indicate that they use the default messaging ID. Only get if
     * this is the default messaging ID
     */
    if (messagingId.isDefaultMessagingID()) {
      // Outbound agreements that leave this party's messaging id empty fall back to the default.
      // They count as users only when this messaging id is currently the default, and inbound
      // agreements with an empty slot are not added here.
      agreementSet.addAll(getOBAgreementsUsingDefaultMessagingID(messagingId));
    }
    // Copied into a list whose order follows the HashSet and is not defined.
    return new ArrayList<>(agreementSet);
  }

  /**
   * Finds agreements whose standard section names this messaging id's routing id as the community
   * routing id. It returns an empty list when no RoutingId entity exists for the value.
   */
  public static Collection<Agreement> getAllAgreementsUsingRoutingIdInCommunicationTab(MessagingId messagingId) {
    RoutingId routingId = RoutingId.getRoutingId(messagingId.getRoutingId());
    if (null == routingId) {
      return new ArrayList<>();
    }
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<AgreementStandard> query = PersistenceUtil.createLegacyQuery(entityManager, AgreementStandard.class);
    query.appendEQ("communityRoutingId", routingId);
    Collection<AgreementStandard> agreementStandards = query.execute();
    Collection<Agreement> agreements = new ArrayList<>();
    for (AgreementStandard agreementStandard : agreementStandards) {
      // Each matching standard section is mapped to its owning agreement with no de-duplication,
      // so an agreement appears once per matching section.
      agreements.add(agreementStandard.getOwningAgreement());
    }
    return agreements;
  }

  /**
   * The begin and end block markers bracket the OR, so the condition reads (sender = m OR receiver
   * = m) AND type = Inbound AND standard = the messaging id's type.
   */
  public static Collection<Agreement> getIBAgreementsUsingThisMessagingID(MessagingId messagingId) {
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
    query.appendBeginBlock();
    query.appendEQ("senderMessagingId", messagingId);
    query.appendOr();
    query.appendEQ("receiverMessagingId", messagingId);
    query.appendEndBlock();
    query.appendAnd();
    query.appendEQ("type", "Inbound");
    query.appendAnd();
    query.appendEQ("standard", messagingId.getType());
    return query.execute();
  }

  /**
   * Same condition as the inbound query, with type = Outbound. The standard filter keeps out
   * agreements of another standard that might reference the same object.
   */
  public static Collection<Agreement> getOBAgreementsUsingThisMessagingID(MessagingId messagingId) {
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
    query.appendBeginBlock();
    query.appendEQ("senderMessagingId", messagingId);
    query.appendOr();
    query.appendEQ("receiverMessagingId", messagingId);
    query.appendEndBlock();
    query.appendAnd();
    query.appendEQ("type", "Outbound");
    query.appendAnd();
    query.appendEQ("standard", messagingId.getType());
    return query.execute();
  }

  /**
   * Finds outbound agreements of the id's standard where this party's side leaves the messaging id
   * empty, meaning they rely on the party's default. The bracketed block holds (senderMessagingId
   * null AND senderParty = partner) OR (receiverMessagingId null AND receiverParty = partner), and
   * the braces inside add no grouping of their own.
   */
  public static Collection<Agreement> getOBAgreementsUsingDefaultMessagingID(MessagingId messagingId) {
    Party partner = messagingId.getOwningMessagingIdExtension().getAssociatedParty();
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
    query.appendEQ("type", "Outbound");
    query.appendAnd();
    query.appendEQ("standard", messagingId.getType());
    query.appendAnd();
    query.appendBeginBlock();
    {
      query.appendIsNull("senderMessagingId");
      query.appendAnd();
      query.appendEQ("senderParty", partner);
      query.appendOr();
      query.appendIsNull("receiverMessagingId");
      query.appendAnd();
      query.appendEQ("receiverParty", partner);
    }
    query.appendEndBlock();
    return query.execute();
  }

  /**
   * Gets the inbound agreements of the messaging id's party that do not name a
   * messaging id, filtered by EDIFACT syntax group and X12 GS mode.
   *
   * @return the list of agreements
   */
  public static Collection<Agreement> getIBAgreementsUsingAllForMessagingID(MessagingId messagingId) {
    // Runs the same query as the default-outbound lookup but for Inbound, then narrows the result
    // in memory by EDIFACT syntax group or X12 GS mode.
    Party partner = messagingId.getOwningMessagingIdExtension().getAssociatedParty();
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
    query.appendEQ("type", "Inbound");
    query.appendAnd();
    query.appendEQ("standard", messagingId.getType());
    query.appendAnd();
    query.appendBeginBlock();
    {
      query.appendIsNull("senderMessagingId");
      query.appendAnd();
      query.appendEQ("senderParty", partner);
      query.appendOr();
      query.appendIsNull("receiverMessagingId");
      query.appendAnd();
      query.appendEQ("receiverParty", partner);
    }
    query.appendEndBlock();
    Collection<Agreement> agreements = query.execute();
    Collection<Agreement> finalAgreements = new ArrayList<>();
    for (Agreement agreement : agreements) {
      // An EDIFACT agreement is kept when its standard section's version group equals the
      // messaging id's syntax group.
      if (agreement.getStandard().equals("EDIFACT") && messagingId instanceof EdifactMessagingId) {
        if (((EdifactAgreement) agreement.getAgreementStandard()).getVersionGroup()
            .equals(((EdifactMessagingId) messagingId).getSyntaxGroup())) {
          finalAgreements.add(agreement);
        }
      } else if (agreement.getStandard().equals("X12") && messagingId instanceof X12MessagingId) {
        // The X12 test keeps an agreement unless the agreement is GS-only and the messaging id is
        // not. Example: a GS-only agreement with an ISA/GS messaging id is dropped, while a non-GS
        // agreement is kept for either mode.
        if ((((X12Agreement) agreement.getAgreementStandard()).isGsOnlyMode() && ((X12MessagingId) messagingId)
            .isGsOnlyMode())
            || !((X12Agreement) agreement.getAgreementStandard()).isGsOnlyMode()
            || ((X12MessagingId) messagingId).isGsOnlyMode()) {
          finalAgreements.add(agreement);
        }
      } else {
        // Other standards, and agreements whose standard does not match the messaging id's
        // subclass, are kept without filtering.
        finalAgreements.add(agreement);
      }
    }
    return finalAgreements;
  }

  /**
   * Queries the X12, HL7 and EDIFACT standard sections separately for this acknowledgement
   * transport receiver routing id. The lists are merged into one set, and the owning agreements of
   * the sections are returned as a set.
   */
  public static Collection<Agreement> getIBAgreementsUsingOverrideRoutingId(RoutingId routingId) {
    Set<AgreementStandard> resultSet = new HashSet<>();
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, X12Agreement.class);
    query.appendEQ("ackTransportReceiverRoutingId", routingId);
    List<AgreementStandard> x12s = query.execute();

    query = PersistenceUtil.createLegacyQuery(entityManager, HL7Agreement.class);
    query.appendEQ("ackTransportReceiverRoutingId", routingId);
    List<AgreementStandard> hl7s = query.execute();
    hl7s.addAll(x12s);

    query = PersistenceUtil.createLegacyQuery(entityManager, EdifactAgreement.class);
    query.appendEQ("ackTransportReceiverRoutingId", routingId);
    List<AgreementStandard> edis = query.execute();
    edis.addAll(hl7s);
    // The set removes sections that appear in more than one list before they are mapped to
    // agreements.
    resultSet.addAll(edis);
    Set<Agreement> agreements = new HashSet<>();
    for (AgreementStandard agreementStandard : resultSet) {
      agreements.add(agreementStandard.getOwningAgreement());
    }
    return agreements;
  }

  /**
   * This method will check each Inbound and outbound agreement against a
   * provided Messaging ID.
   *
   * @return true if any agreement uses this messagingId
   */
  public static boolean isMessagingIdInUse(MessagingId messagingId) {
    // Counts direct inbound and outbound references, plus implicit outbound use when the id is a
    // default. Communication-tab and override routing id references are not consulted.
    return !getAgreementsUsingMessagingId(messagingId).isEmpty();
  }

  /**
   * Removes the messaging id from the party, and its routing id when no other
   * messaging id uses it.
   */
  public static void removeRoutingId(Party party, MessagingId msgId) {
    // The routing id is captured before removal so it can still be used for the cleanup below.
    String routingId = msgId.getRoutingId();

    // The messaging id is removed through the party's extension.
    MessagingIdExtension.forParty(party).removeMessagingId(msgId);

    // if no other messaging id has this routing id, delete it
    if (null != routingId && getMessagingIdsUsingRoutingId(routingId).size() == 1) {
      // A count of exactly one is read as no other messaging id sharing the value, so the routing
      // id and its building blocks are removed. With two or more stored ids the routing id stays.
      // The RoutingId passed for removal is built with a null first argument and the routing id
      // string.
      party.removeRoutingId(new RoutingId(null, routingId));
      PartyHelper.removeRoutingIdBuildingBlocks(new RoutingId(null, routingId));
    }

  }

  /**
   * If the party doesn't have a default MessagingID of the previous default's
   * type, make the first enabled one of the same type default.
   */
  public static void setFirstMessagingIdAsDefault(Party party, MessagingId previousDefault) {
    // Nothing changes when the party still has a default for the same type and syntax group or
    // mode.
    MessagingId currentDefault = MessagingIdApi.getCurrentDefaultByType(party, previousDefault);

    if (null != currentDefault) {
      return;
    }

    // The replacement is the first enabled messaging id of the same type and group in the party's
    // collection order. If none qualifies, the party is left with no default for that group.
    MessagingId newDefault = getFirstEnabledMessagingIdByType(party.getId(), previousDefault);

    if (null != newDefault) {
      // Passing null as the current default clears no flag. It also means grouping agreements
      // whose messaging id slot is null get the new default, because updateX12GroupingAgreements
      // compares the slot with the current default.
      MessagingIdApi.makeDefault(null, newDefault);
    }
  }

  /**
   * Returns the first enabled id of msgId's type, which for EDIFACT must also share the syntax
   * group and for X12 the GS-only flag. Other types take the first enabled one. msgId itself
   * qualifies too if it is enabled and still in the party's collection.
   */
  public static MessagingId getFirstEnabledMessagingIdByType(PartyId partyId, MessagingId msgId) {
    Collection<MessagingId> messagingIds = getMessagingIds(partyId);
    String type = msgId.getType();

    for (MessagingId queriedMsgId : messagingIds) // TODO: review this logic.
    {
      if (queriedMsgId.isEnabled() && queriedMsgId.getType().equals(type)) {
        if (type.equals("EDIFACT")) {
          if (((EdifactMessagingId) msgId).getSyntaxGroup()
              .equals(((EdifactMessagingId) queriedMsgId).getSyntaxGroup())) {
            return queriedMsgId; // Return first enabled edifact with same
            // syntax group
          }
        } else if (type.equals("X12")) {
          if (((X12MessagingId) msgId).isGsOnlyMode() == ((X12MessagingId) queriedMsgId).isGsOnlyMode()) {
            return queriedMsgId; // returns the x12 that has the same gs mode
          }
        } else {
          return queriedMsgId; // for all other cases, return the first of the type
        }
      }
    }
    return null;
  }

  public static void makeDefault(MessagingId currentDefault, MessagingId newDefault) {
    // Identity comparison: passing the same object twice changes nothing.
    if (currentDefault == newDefault) {
      return; // No need to change anything
    }
    if (currentDefault != null) {
      // The old default's flag is cleared before the new one is set, so both are not left flagged.
      currentDefault.setDefaultMessagingID(false);
    }

    newDefault.setDefaultMessagingID(true);

    // Must run after the flags change, so that outbound X12 grouping agreements relying on the
    // default follow the new one.
    updateReferencingGroupingAgreements(currentDefault, newDefault);
  }

  private static void updateReferencingGroupingAgreements(MessagingId currentMsgId, MessagingId newMsgId) {
    // The party is taken from the new default, and its agreements as sender or receiver are then
    // scanned.
    Party owningParty = newMsgId.getOwningMessagingIdExtension().getAssociatedParty();

    Collection<Agreement> allAgreementsByParty = AgreementsApi.getInstance()
        .getAllAgreementsBySenderOrReceiver(owningParty);
    for (Agreement agreement : allAgreementsByParty) {
      // The party is compared by reference. Any agreement where it is not the sender party is
      // treated as one where it is the receiver.
      boolean isSender = (agreement.getSenderParty() == owningParty);
      if ("Inbound".equals(agreement.getType())) {
        continue; // Only care about OB agreements
      }

      // Only agreements whose standard equals the new default's type are updated.
      if (!agreement.getStandard().equals(newMsgId.getType())) {
        continue;
      }

      // Agreements that name an explicit messaging id on this party's side do not use the default,
      // so their grouping agreements are left alone.
      if (isSender && agreement.getSenderMessagingId() != null) {
        continue;
      } else if (!isSender && agreement.getReceiverMessagingId() != null) {
        continue;
      }

      updateGroupingAgreements(currentMsgId, newMsgId, agreement, isSender);
    }
  }

  private static void updateGroupingAgreements(MessagingId currentMsgId, MessagingId newMsgId, Agreement agreement,
      boolean isSender) {
    // Each grouping agreement of the standard section is visited, but only X12 ones are changed.
    // The cast assumes X12 sections hold X12GroupingAgreement entries.
    for (GroupingAgreement groupingAgreement : agreement.getAgreementStandard().getGroupingAgreements()) {
      if ("X12".equals(agreement.getStandard())) {
        updateX12GroupingAgreements(currentMsgId, newMsgId, isSender, (X12GroupingAgreement) groupingAgreement);
      }
    }
  }

  private static void updateX12GroupingAgreements(MessagingId currentMsgId, MessagingId newMsgId, boolean isSender,
      X12GroupingAgreement x12GA) {
    // Picks the sender or receiver slot. Only a slot holding exactly the old default object,
    // compared by reference, is switched to the new default.
    MessagingId agreementMessagingId = isSender ? x12GA.getSenderMessagingId() : x12GA.getReceiverMessagingId();
    if (agreementMessagingId != currentMsgId) {
      return;
    }
    if (isSender) {
      x12GA.setSenderMessagingId(newMsgId);
    } else {
      x12GA.setReceiverMessagingId(newMsgId);
    }
  }

  public static String getPartyAsStringFromPartialRoutingId(String idType, String partialRoutingId,
      boolean[] partialMatch, List<String> errorMsgs) {
    // Overload with debug mode off.
    return getPartyAsStringFromPartialRoutingId(idType, partialRoutingId, partialMatch, errorMsgs, false);
  }

  public static String getPartyAsStringFromPartialRoutingId(String idType, String partialRoutingId,
      boolean[] partialMatch, List<String> errorMsgs, boolean debugMode) {
    // Returns the party name, or "" when no party is resolved. partialMatch[0] is set by the
    // lookup.
    String partyName = "";

    Party party = MessagingIdApi.getPartyFromMessagingId(idType, partialRoutingId, partialMatch, errorMsgs, debugMode);

    if (party != null) {
      partyName = party.getPartyName();
    }
    return partyName;
  }

  public static String getPartyAsStringFromPartialRoutingId(String idType, String partialRoutingId,
      List<String> errorMsgs) {
    String partyName = "";
    // A private one-element array receives the partial-match flag, which this overload then
    // discards.
    boolean[] partialMatch = new boolean[1];

    Party party = MessagingIdApi.getPartyFromMessagingId(idType, partialRoutingId, partialMatch, errorMsgs);

    if (party != null) {
      partyName = party.getPartyName();
    }
    return partyName;
  }

  private static Party getPartyFromRoutingIdWithQuery(String queryName, String routingId) {
    // Overload that runs without debug mode.
    return getPartyFromRoutingIdWithQuery(queryName, routingId, false);
  }

  private static Party getPartyFromRoutingIdWithQuery(String queryName, String routingId, boolean debugMode) {
    // Timestamps are taken around the entity manager fetch and query creation for the debug timing
    // line below.
    long currentTime = System.currentTimeMillis();
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    long getEntityManagerTime = System.currentTimeMillis();
    Party party = null;

    TypedQuery<Party> query = entityManager.createNamedQuery(queryName, Party.class);
    query.setParameter("routingId", routingId);
    long createJPAQueryTime = System.currentTimeMillis();

    // Debug mode raises this call's trace messages from DEBUG to INFO and logs the query name.
    Level logLevel = Level.DEBUG;
    if (debugMode) {
      logLevel = Level.INFO;
      logger.info("QueryName used to resolveParty: " + queryName);
    }

    List<Party> results = query.getResultList();

    // When the trace level is enabled, this runs two extra queries that log every messaging id and
    // every party tied to the routing id.
    dumpMessagingIdsParties(routingId, entityManager, logLevel);

    // A single match is returned as is.
    if (results.size() == 1) {
      party = results.get(0);
      if (logger.isEnabledFor(logLevel)) {
        logger.log(logLevel, "Single Party found for routing id " + routingId + " was found in database:  "
            + party.toString());
      }
    } else if (results.size() > 1) {
      // Each of the multiple parties is logged as a warning before any resolution is tried.
      logger.warn("Multiple parties exist for routingId: " + routingId + ".  QueryName: " + queryName);
      for (Party pty : results) {
        logger.warn("Party: " + pty.toString());
      }
      // if there are multiple parties, run the alternative query and compare
      // its results with the primary query
      if (altX12Query != null && queryName.equals(primaryX12Query)) {
        // The alternative query runs only for the primary X12 query and only when several parties
        // matched.
        logger.warn("Using Alternative Query");
        TypedQuery<Party> altPartyQuery = entityManager.createNamedQuery(altX12Query, Party.class);
        altPartyQuery.setParameter("routingId", routingId);
        List<Party> altResults = altPartyQuery.getResultList();

        // compare the results between the primary query and the alt query
        if (altResults.containsAll(results) && results.containsAll(altResults)) {
          // The comparison uses containsAll in both directions, so order and repeated entries do
          // not matter.
          logger.warn("Alternate Query returned the same results as the primary query.");
        } else {
          logger.warn("Alternate Query returned differing results from the primary query");
          for (Party pty : altResults) {
            logger.warn("Alternate Party: " + pty.toString());
          }

          // The alternative result replaces the primary one only when it names exactly one party.
          // Otherwise the differing primary list is kept.
          if (altResults.size() == 1) {
            logger.warn("Using party from Alternate query");
            results = altResults;
          }
        }
      }
      if ((results.size() > 1) && filterMultipleParties) {
        // Filtering may remove every party, leaving party null.
        results = filterParties(results, queryName, routingId);
      }
      if (results.size() > 0) {
        // When several parties remain, the last one in list order is chosen. Example: the primary
        // returns [A, B], the alternative agrees and filtering is off, so B is returned.
        party = results.get(results.size() - 1);
      }
    } else if (logger.isEnabledFor(logLevel)) {
      logger.log(logLevel, " Party for routing id " + routingId + " was not found in database");
    }

    long executeJPAQueryTime = System.currentTimeMillis();

    long getPartyTime = 0;

    // Elapsed times between the captured timestamps are logged only at debug level.
    if (logger.isDebugEnabled()) {
      long fetchEntityManagerTime = getEntityManagerTime - currentTime;
      long createQueryTime = createJPAQueryTime - getEntityManagerTime;
      long executeQueryTime = executeJPAQueryTime - createJPAQueryTime;
      long fetchPartyTime = getPartyTime - executeJPAQueryTime;
      logger.debug("QueryTiming: fetchEntityManager: " + fetchEntityManagerTime + " createQuery: " + createQueryTime
          + " executeQuery: " + executeQueryTime + " fetch party: " + fetchPartyTime);
    }
    return party;
  }

  /**
   * Only X12 query names are filtered. For any other query name the returned list is empty, so the
   * caller then resolves no party.
   */
  private static List<Party> filterParties(List<Party> inParties, String queryName, String routingId) {
    List<Party> outParties = new ArrayList<>();
    if (queryName.equals(primaryX12Query) || queryName.equals(altX12Query)) {
      EntityManager entityManager = PersistenceUtil.currentEntityManager();
      for (Party party : inParties) {
        // get the x12messagingIds for the party/routingid
        TypedQuery<X12MessagingId> query = entityManager.createNamedQuery("X12MessagingId.findPartyFromParty",
            X12MessagingId.class);
        // The per-party query is bound with both the routing id and the party, so each party is
        // checked on its own.
        query.setParameter("routingId", routingId);
        query.setParameter("party", party);
        // A party is kept when at least one of its X12 messaging ids for the routing id is enabled
        // after a fresh reload.
        List<X12MessagingId> mids = filterX12MessagingIds(entityManager, routingId, query.getResultList());
        if (mids.size() > 0) {
          outParties.add(party);
        } else {
          logger.warn("Party has no enabled x12messagingIds: " + party.toString());
        }
      }
    }

    return outParties;
  }

  /**
   * Reloads each X12 messaging id from the database and keeps those that are enabled in the
   * reloaded copy. Inconsistencies between the cached and reloaded state are logged.
   */
  private static List<X12MessagingId> filterX12MessagingIds(EntityManager em, String routingId,
      List<X12MessagingId> inList) {
    List<X12MessagingId> outList = new ArrayList<>();
    if (inList.size() > 1) {
      logger.warn("(In): Multiple message ids found for routing id: " + routingId);
    }
    for (X12MessagingId inId : inList) {
      logger.info("(In): " + inId.toString());
      if (!inId.isEnabled()) {
        logger.warn("(In): Messaging Id is disabled");
      }

      // evict the cached entity and look it up again to get its current state
      PersistenceUtil.evict(em, inId);
      // The reload after eviction reads the stored state instead of the cached instance. A null
      // result means the row no longer exists, and the id is then skipped.
      X12MessagingId outId = em.find(X12MessagingId.class, inId.getJpaId());
      if (null != outId) {
        // A difference in the enabled flag between the cached and reloaded copies is logged, but
        // the reloaded value decides.
        if (inId.isEnabled() != outId.isEnabled()) {
          logger.warn("(Out): Enabled flag changed after looking up x12messagingId.");
          logger.info("(Out): " + outId.toString());
        }
        // Only ids enabled in the reloaded copy are kept.
        if (outId.isEnabled()) {
          outList.add(outId);
        }
      } else {
        logger.warn("(Out): Unable to look up messaging id.");
      }
    }
    if (outList.size() > 1) {
      logger.warn("(Out): Multiple message ids found for routing id: " + routingId);
    }
    return outList;
  }

  private static void dumpMessagingIdsParties(String routingId, EntityManager entityManager, Level logLevel) {
    // Returns without querying when the level is off, so the two dump queries cost nothing in
    // normal runs.
    if (!logger.isEnabledFor(logLevel)) {
      return;
    }
    dumpMessagingIds(routingId, entityManager, logLevel);
    dumpParties(routingId, entityManager, logLevel);
  }

  private static void dumpMessagingIdsPartiesX12(String interchangeId, String interchangeIdQualifier,
      EntityManager entityManager) {
    // The X12 dump variants log at DEBUG regardless of any debug mode, and their callers check
    // debug level first.
    dumpMessagingIdsX12(interchangeId, interchangeIdQualifier, entityManager);
    dumpPartiesX12(interchangeId, interchangeIdQualifier, entityManager);
  }

  private static void dumpMessagingIdsPartiesX12(String interchangeId, EntityManager entityManager) {
    dumpMessagingIdsX12(interchangeId, entityManager);
    dumpPartiesX12(interchangeId, entityManager);
  }

  /**
   * Logs every party linked to the routing id through the named query, at the given level.
   */
  private static void dumpParties(String routingId, EntityManager entityManager, Level logLevel) {
    TypedQuery<Party> partyQuery = entityManager.createNamedQuery("MessagingId.findAllPartiesFromRoutingId",
        Party.class);
    partyQuery.setParameter("routingId", routingId);
    List<Party> partyList = partyQuery.getResultList();
    for (Party par : partyList) {
      logger.log(logLevel, "Party associated with routing id:" + routingId + " is " + par.toString());
    }
  }

  private static void dumpPartiesX12(String interchangeId, String interchangeIdQualifier,
      EntityManager entityManager) {
    // Logs parties matching both the X12 interchange id and its qualifier.
    TypedQuery<Party> partyQuery = entityManager.createNamedQuery(
        "X12MessagingId.findAllPartiesFromInterchangeIdAndQualifier", Party.class);
    partyQuery.setParameter("interchangeId", interchangeId);
    partyQuery.setParameter("qualifier", interchangeIdQualifier);
    List<Party> partyList = partyQuery.getResultList();
    for (Party par : partyList) {
      logger.debug("Party associated with X12 interchange id:" + interchangeId + " qualifier:" + interchangeIdQualifier
          + " party:" + par.toString());
    }
  }

  private static void dumpPartiesX12(String interchangeId, EntityManager entityManager) {
    // Logs parties matching the X12 interchange id alone, whatever the qualifier.
    TypedQuery<Party> partyQuery = entityManager
        .createNamedQuery("X12MessagingId.findAllPartiesFromInterchangeId", Party.class);
    partyQuery.setParameter("interchangeId", interchangeId);
    List<Party> partyList = partyQuery.getResultList();
    for (Party par : partyList) {
      logger.debug("Party associated with X12 interchange id:" + interchangeId + " party:" + par.toString());
    }
  }

  private static void dumpMessagingIds(String routingId, EntityManager entityManager, Level logLevel) {
    // Logs every messaging id stored with the routing id, at the given level.
    TypedQuery<MessagingId> midQuery = entityManager
        .createNamedQuery("MessagingId.findAllMessagingIdsFromRoutingId", MessagingId.class);
    midQuery.setParameter("routingId", routingId);
    List<MessagingId> messagingIdList = midQuery.getResultList();
    for (MessagingId mid : messagingIdList) {
      logger.log(logLevel, "Messaging id associated with routing id:" + routingId + " is " + mid.toString());
    }
  }

  private static void dumpMessagingIdsX12(String interchangeId, String interchangeIdQualifier,
      EntityManager entityManager) {
    // Logs messaging ids matching both the interchange id and qualifier.
    TypedQuery<MessagingId> midQuery = entityManager.createNamedQuery(
        "X12MessagingId.findAllMessagingIdsFromInterchangeIdAndQualifier", MessagingId.class);
    midQuery.setParameter("interchangeId", interchangeId);
    midQuery.setParameter("qualifier", interchangeIdQualifier);
    List<MessagingId> messagingIdList = midQuery.getResultList();
    for (MessagingId mid : messagingIdList) {
      logger.debug("Messaging id associated with interchange id:" + interchangeId + " and qualifier:"
          + interchangeIdQualifier + " is " + mid.toString());
    }
  }

  private static void dumpMessagingIdsX12(String interchangeId, EntityManager entityManager) {
    // Logs messaging ids matching the interchange id alone.
    TypedQuery<MessagingId> midQuery = entityManager
        .createNamedQuery("X12MessagingId.findAllMessagingIdsFromInterchangeId", MessagingId.class);
    midQuery.setParameter("interchangeId", interchangeId);
    List<MessagingId> messagingIdList = midQuery.getResultList();
    for (MessagingId mid : messagingIdList) {
      logger.debug("Messaging id associated with interchange id:" + interchangeId + " is " + mid.toString());
    }
  }

  /**
   * Convenience form. The partial-match flag and error messages go to local holders and are
   * discarded.
   */
  public static Party getPartyFromMessagingId(String idType, String routingId) {
    boolean[] partialMatch = new boolean[1];
    List<String> errorMsgs = new ArrayList<>();

    return getPartyFromMessagingId(idType, routingId, partialMatch, errorMsgs);
  }

  /**
   * Determines the party for the given messaging id type and routing id.
   */
  public static Party getPartyFromMessagingId(String idType, String routingId, boolean[] partialMatch,
      List<String> errorMsgs) {
    // Runs with debug mode off.
    return getPartyFromMessagingId(idType, routingId, partialMatch, errorMsgs, false);
  }

  public static Party getPartyFromMessagingId(String idType, String routingId, boolean[] partialMatch,
      List<String> errorMsgs, boolean debugMode) {
    Party party = null;
    // The flag is reset first, so the caller's array reflects only this call. The array needs at
    // least one element.
    partialMatch[0] = false;

    // Each type maps to its own named query. An unrecognized or null type matches no branch and
    // returns null.
    if (("EDIFACT").equals(idType)) {
      party = MessagingIdApi.getPartyFromRoutingIdWithQuery("EdifactMessagingId.findPartyFromRoutingId", routingId);
    } else if (("HL7v2").equals(idType)) {
      party = MessagingIdApi.getPartyFromRoutingIdWithQuery("HL7MessagingId.findPartyFromRoutingId", routingId);
    } else if (("IDOC").equals(idType)) {
      party = MessagingIdApi.getPartyFromRoutingIdWithQuery("IdocMessagingId.findPartyFromRoutingId", routingId);
    } else if (("INHOUSE").equals(idType)) {
      party = MessagingIdApi.getPartyFromRoutingIdWithQuery("InHouseMessagingId.findPartyFromRoutingId", routingId);
    } else if (("NACHA").equals(idType)) {
      party = MessagingIdApi.getPartyFromRoutingIdWithQuery("NachaMessagingId.findPartyFromRoutingId", routingId);
    } else if (("TRADACOMS").equals(idType)) {
      party = MessagingIdApi.getPartyFromRoutingIdWithQuery("TradacomsMessagingId.findPartyFromRoutingId", routingId);
    } else if (("VDA").equals(idType)) {
      party = MessagingIdApi.getPartyFromRoutingIdWithQuery("VdaMessagingId.findPartyFromRoutingId", routingId);
    } else if (("XML").equals(idType)) {
      party = MessagingIdApi.getPartyFromRoutingIdWithQuery("XMLMessagingId.findPartyFromRoutingId", routingId);
    } else if (("X12").equals(idType)) {
      // Only X12 passes debugMode on and has a fallback. It uses the configurable primary query
      // name.
      party = MessagingIdApi.getPartyFromRoutingIdWithQuery(primaryX12Query, routingId, debugMode);
      if (null == party) {
        // When the full routing id finds nothing, the value is retried as a partial X12 routing
        // id. Success there sets partialMatch[0] so the caller can tell the match was partial.
        party = getPartyFromPartialX12RoutingId(routingId, errorMsgs);
        if (null != party) {
          partialMatch[0] = true;
        }
      }
    }
    return party;
  }

  /**
   * @param s - string to split
   * @param splitChar - character to use for delimiter
   *
   * @return the pieces of the string
   */
  private static String[] splitString(String s, char splitChar) {
    // Splits on every occurrence of splitChar and keeps empty pieces, so the result has one more
    // element than the number of delimiters. Example: "ZZ:ABC:" gives {"ZZ", "ABC", ""} and ""
    // gives {""}.
    int count = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (splitChar == c) {
        count++;
      }
    }
    String[] strings = new String[count + 1];
    StringBuilder sb = new StringBuilder();
    int j = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (splitChar != c) {
        sb.append(c);
      } else {
        strings[j] = sb.toString();
        j++;
        sb = new StringBuilder();
      }
    }
    strings[j] = sb.toString();

    return strings;
  }

  /**
   * Looks up the party whose X12 messaging id matches the partial routing id.
   * If the partial routing id has two or more pieces, the interchange id
   * qualifier and interchange id are tried first, then the interchange id
   * alone.
   *
   * @param partialRoutingId
   * @param errorMsgs
   * @return the party, or null
   */
  public static Party getPartyFromPartialX12RoutingId(String partialRoutingId, List<String> errorMsgs) {
    Party party = null;
    // splitString returns at least one piece for any non-null input.
    String[] pieces = splitString(partialRoutingId, ':');

    if (pieces.length < 1) // should contain at least one
    {
      String msg = "Partial routing id does not contain a value: " + partialRoutingId;
      if (logger.isDebugEnabled()) {
        logger.debug(msg);
      }
      errorMsgs.add(msg);
    } else if (pieces.length == 1) {
      // A single piece is used as the interchange id on its own.
      party = x12PartialRoutingIdQuery(partialRoutingId, pieces, 1, errorMsgs);
    } else if (pieces.length >= 2) {
      // With two or more pieces, pieces[0] is tried as the qualifier and pieces[1] as the
      // interchange id, then the interchange id alone. Example: "ZZ:SENDER:RECV" first queries
      // qualifier ZZ with id SENDER, then SENDER alone, and RECV is never used.
      party = x12PartialRoutingIdQuery(partialRoutingId, pieces, 2, errorMsgs);
      if (null == party) {
        party = x12PartialRoutingIdQuery(partialRoutingId, pieces, 1, errorMsgs);
      }
    }
    return party;
  }

  /**
   * numPiecesToUse 1 queries by interchange id, taking pieces[1] when present and pieces[0]
   * otherwise. 2 queries by qualifier and id and needs at least two pieces. Any other value, or
   * too few pieces for 2, returns null.
   */
  private static Party x12PartialRoutingIdQuery(String partialRoutingId, String[] pieces, int numPiecesToUse,
      List<String> errorMsgs) {
    String interchangeId = "";
    String interchangeIdQualifier = "";
    Party party = null;

    long currentTime = System.currentTimeMillis();
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    long getEntityManagerTime = System.currentTimeMillis();

    TypedQuery<Party> query;
    if (numPiecesToUse == 1) {
      if (pieces.length > 1) {
        interchangeId = pieces[1];
      } else if (pieces.length == 1) {
        interchangeId = pieces[0];
      }
      query = entityManager.createNamedQuery("X12MessagingId.findPartyFromInterchangeId", Party.class);
      query.setParameter("interchangeId", interchangeId);
    } else if (numPiecesToUse == 2) {
      if (pieces.length > 1) {
        interchangeIdQualifier = pieces[0];
        interchangeId = pieces[1];
      } else {
        return party;
      }
      query = entityManager.createNamedQuery("X12MessagingId.findPartyFromInterchangeIdAndQualifier", Party.class);
      query.setParameter("interchangeId", interchangeId);
      query.setParameter("qualifier", interchangeIdQualifier);
    } else {
      return party;
    }

    long createJPAQueryTime = System.currentTimeMillis();
    List<Party> listOfParties = query.getResultList();
    // An empty result is logged with a dump of the related messaging ids and parties, only at
    // debug level.
    if (logger.isDebugEnabled() && listOfParties.size() == 0) {
      if (numPiecesToUse == 2) {
        logger.debug(" Party for interchange id " + interchangeId + " and interchange id qualifier "
            + interchangeIdQualifier + "  was not found in database");
        dumpMessagingIdsPartiesX12(interchangeId, interchangeIdQualifier, entityManager);
      } else if (numPiecesToUse == 1) {
        logger.debug(" Party for interchange id " + interchangeId + "  was not found in database");
        dumpMessagingIdsPartiesX12(interchangeId, entityManager);
      }
    }
    long executeJPAQueryTime = System.currentTimeMillis();
    // The last party in the list is returned. When several match, one error message per party is
    // added to errorMsgs, so callers see every candidate.
    for (Party pty : listOfParties) {
      party = pty;
      if (listOfParties.size() > 1) {
        String msg = " Multiple parties exist for partial routing id " + partialRoutingId + " party name:"
            + pty.getPartyName();
        if (logger.isDebugEnabled()) {
          logger.debug(msg);
        }
        errorMsgs.add(msg);
      }
    }

    if (logger.isDebugEnabled()) {
      long fetchEntityManagerTime = getEntityManagerTime - currentTime;
      long createQueryTime = createJPAQueryTime - getEntityManagerTime;
      long executeQueryTime = executeJPAQueryTime - createJPAQueryTime;
      logger.debug("QueryTiming: fetchEntityManager: " + fetchEntityManagerTime + " createQuery: " + createQueryTime
          + " executeQuery: " + executeQueryTime);
    }
    return party;
  }

  /**
   * Runs a named query with a single parameter. With several matches, the last party wins and an
   * error message is recorded per party, as in the partial X12 lookup.
   */
  private static Party getPartyFromMessagingIdQuery(String paramName, String paramValue, String queryName,
      List<String> errorMsgs) {
    Party party = null;

    long currentTime = System.currentTimeMillis();
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    long getEntityManagerTime = System.currentTimeMillis();

    TypedQuery<Party> query = entityManager.createNamedQuery(queryName, Party.class);
    query.setParameter(paramName, paramValue);

    long createJPAQueryTime = System.currentTimeMillis();
    List<Party> listOfParties = query.getResultList();
    long executeJPAQueryTime = System.currentTimeMillis();
    for (Party pty : listOfParties) {
      party = pty;
      if (listOfParties.size() > 1) {
        String msg = " Multiple parties exist for  " + paramName + " with value " + paramValue + "  party name:"
            + pty.getPartyName();
        if (logger.isDebugEnabled()) {
          logger.debug(msg);
        }
        errorMsgs.add(msg);
      }
    }
    if (logger.isDebugEnabled()) {
      long fetchEntityManagerTime = getEntityManagerTime - currentTime;
      long createQueryTime = createJPAQueryTime - getEntityManagerTime;
      long executeQueryTime = executeJPAQueryTime - createJPAQueryTime;
      logger.debug("QueryTiming: fetchEntityManager: " + fetchEntityManagerTime + " createQuery: " + createQueryTime
          + " executeQuery: " + executeQueryTime);
    }
    return party;
  }

  /**
   * Binds the routing id as given and returns the last match, or null. Multiple matches are noted
   * only at debug level.
   */
  public static MessagingId getMessagingIdFromRoutingId(String routingId) {
    EntityManager entityManager = PersistenceUtil.currentEntityManager();

    TypedQuery<MessagingId> query = entityManager.createNamedQuery("MessagingId.findMessagingIdFromRoutingId",
        MessagingId.class);
    query.setParameter("routingId", routingId);
    List<MessagingId> messagingIdList = query.getResultList();
    if (logger.isDebugEnabled() && messagingIdList.size() == 0) {
      logger.debug("Cannot find messaging id for routingId :" + routingId);
      dumpMessagingIds(routingId, entityManager, Level.DEBUG);
    }
    MessagingId mid = null;
    for (MessagingId mi : messagingIdList) {
      mid = mi;
      if (logger.isDebugEnabled() && messagingIdList.size() > 1) {
        logger.debug("Multiple messaging ids exist for routingId:" + routingId + " messagingId name:" + mi.getName());
      }
    }
    return mid;
  }

  public static List<MessagingId> getMessagingIdsFromRoutingId(String routingId) {
    EntityManager entityManager = PersistenceUtil.currentEntityManager();

    TypedQuery<MessagingId> query = entityManager.createNamedQuery("MessagingId.findMessagingIdFromRoutingId",
        MessagingId.class);
    // Unlike the single-result variant, the routing id is upper-cased before binding, so a null
    // value throws NullPointerException. The debug dump below still uses the original spelling.
    query.setParameter("routingId", routingId.toUpperCase());
    List<MessagingId> messagingIdList = query.getResultList();
    if (logger.isDebugEnabled() && messagingIdList.size() == 0) {
      logger.debug("Cannot find messaging id for routingId :" + routingId);
      dumpMessagingIds(routingId, entityManager, Level.DEBUG);
    }
    return messagingIdList;
  }
  
  /**
   * Returns true when the owning party has another enabled messaging id of the same type, judged
   * by a different name. EDIFACT syntax group and X12 mode are not compared. It returns false when
   * the id has no extension or no associated party.
   */
  public static boolean isEnabledMessagingIdAvailable(MessagingId messagingIdToRemove) {
    if ((null != messagingIdToRemove.getOwningMessagingIdExtension())
        && (null != messagingIdToRemove.getOwningMessagingIdExtension().getAssociatedParty())) {
      PartyId partyId = messagingIdToRemove.getOwningMessagingIdExtension().getAssociatedParty().getId();
      Collection<MessagingId> messagingIds = MessagingIdApi.getMessagingIds(partyId);
      for (MessagingId messagingId : messagingIds) {
        if (!messagingIdToRemove.getName().equals(messagingId.getName())
            && messagingIdToRemove.getType().equals(messagingId.getType()) && messagingId.isEnabled()) {
          return true;
        }
      }
    } else {
      return false;
    }
    return false;
  }

  /**
   * Runs the given named query for a routing id. With several matches each is logged and the last
   * one is returned, and with none null is returned.
   */
  private static MessagingId getMessagingIdFromRoutingIdWithQuery(String queryName, String routingId) {
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    TypedQuery<MessagingId> query = entityManager.createNamedQuery(queryName, MessagingId.class);
    query.setParameter("routingId", routingId);
    List<MessagingId> messagingIdList = query.getResultList();
    if (logger.isDebugEnabled() && messagingIdList.size() == 0) {
      logger.debug("Cannot find messaging id for routingId :" + routingId);
      dumpMessagingIds(routingId, entityManager, Level.DEBUG);
    }
    MessagingId mid = null;
    if (messagingIdList.size() > 1) {
      logger.warn("Multiple Enabled Messaging Ids Found for RoutingId: " + routingId
          + ". Will select last one from the following list");
      for (MessagingId mi : messagingIdList) {
        mid = mi;
        logger.warn("MessagingId: " + mid.toString());
      }
    } else if (messagingIdList.size() == 1) {
      mid = messagingIdList.get(0);
    }
    return mid;
  }

  /**
   * Picks the per-type named query in the same order as getPartyFromMessagingId. An unrecognized
   * or null type returns null without querying.
   */
  public static MessagingId getMessagingIdFromRoutingId(String idType, String routingId) {
    MessagingId messagingId = null;
    if (("EDIFACT").equals(idType)) {
      messagingId = getMessagingIdFromRoutingIdWithQuery("EdifactMessagingId.findMessagingIdFromRoutingId", routingId);
    } else if (("HL7v2").equals(idType)) {
      messagingId = getMessagingIdFromRoutingIdWithQuery("HL7MessagingId.findMessagingIdFromRoutingId", routingId);
    } else if (("IDOC").equals(idType)) {
      messagingId = getMessagingIdFromRoutingIdWithQuery("IdocMessagingId.findMessagingIdFromRoutingId", routingId);
    } else if (("INHOUSE").equals(idType)) {
      messagingId = getMessagingIdFromRoutingIdWithQuery("InHouseMessagingId.findMessagingIdFromRoutingId", routingId);
    } else if (("NACHA").equals(idType)) {
      messagingId = getMessagingIdFromRoutingIdWithQuery("NachaMessagingId.findMessagingIdFromRoutingId", routingId);
    } else if (("TRADACOMS").equals(idType)) {
      messagingId = getMessagingIdFromRoutingIdWithQuery("TradacomsMessagingId.findMessagingIdFromRoutingId",
          routingId);
    } else if (("VDA").equals(idType)) {
      messagingId = getMessagingIdFromRoutingIdWithQuery("VdaMessagingId.findMessagingIdFromRoutingId", routingId);
    } else if (("XML").equals(idType)) {
      messagingId = getMessagingIdFromRoutingIdWithQuery("XMLMessagingId.findMessagingIdFromRoutingId", routingId);
    } else if (("X12").equals(idType)) {
      messagingId = getMessagingIdFromRoutingIdWithQuery("X12MessagingId.findMessagingIdFromRoutingId", routingId);
    }
    return messagingId;
  }
}
