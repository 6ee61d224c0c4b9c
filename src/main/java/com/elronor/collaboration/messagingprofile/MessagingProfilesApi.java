package com.elronor.collaboration.messagingprofile;

import com.dalrolia.haboob.util.DBUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.MessagingExtension;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

/**
 * This is a root API for the Classes
 * MessagingProfiles,
 * LocalPartyMessagingProfileIds,
 * MessagingExtensions
 */
public final class MessagingProfilesApi {

    /** The Constant logger. */
    private static final Logger logger = Logger.getLogger(MessagingProfilesApi.class);

    /**
     * This is compared with Class.getName(), which equals it only for MessagingProfile itself, not
     * for its subclasses.
     */
    private static final String CLASS_MESSAGING_PROFILE =
            "com.elronor.collaboration.messagingprofile.MessagingProfile";
    /**
     * License feature names of the MessagingProfiles, as known by the LicenseManager.
     */
    private static final String[] LICENSED_FEATURES = new String[] {
        "messagingProfileEdifact",
        "messagingProfileIdoc",
        "messagingProfileInHouse",
        "messagingProfileTradacoms",
        "messagingProfileVda",
        "messagingProfileX12",
        "messagingProfileXml"
    };
    
    /**
     * A list of standards for remote community messaging profiles.
     */
    public static final String[] REMOTE_COMMUNITY_MESSAGING_PROFILES = new String[] {
        "EDIFACT",
        "IDOC",
        "INHOUSE",
        "TRADACOMS",
        "VDA",
        "X12",
        "XML"
    };

    private MessagingProfilesApi() {
        /*
         * To prevent instantiation.
         */
    }

    /**
     * Check if Messaging Profiles functionality is enabled.
     *
     * @return true, if successful
     */
    public static boolean areMessagingProfilesEnabled() {
        LicenseManager licenseMgr = LicenseManager.getInstance();
        // Any single licensed feature is enough to enable the whole Messaging Profiles
        // functionality.
        for (final String licensedFeatureName : MessagingProfilesApi.LICENSED_FEATURES) {
            if (licenseMgr.isEnabled(licensedFeatureName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets all MessagingProfiles.
     *
     * @return the all MessagingProfiles
     */
    public static Collection<MessagingProfile> getAllMessagingProfiles() {
        final EntityManager entityManager = PersistenceUtil.currentEntityManager();
        final LegacyQuery<MessagingProfile> query = PersistenceUtil.createLegacyQuery(entityManager, MessagingProfile.class);
        return query.execute();
    }

    /**
     * Gets the MessagingProfile by OID.
     *
     * @param messagingProfileOid the MessagingProfile OID
     * @return the MessagingProfile by OID
     */
    public static MessagingProfile getMessagingProfileByOid(final long messagingProfileOid) {
        final EntityManager entityManager = PersistenceUtil.currentEntityManager();
        // find returns null when no row has this OID.
        return entityManager.find(MessagingProfile.class, messagingProfileOid);
    }

    /**
     * Gets the MessagingProfileRoutingId by OID.
     *
     * @param messagingProfileRoutingIdOid the MessagingProfileRoutingId OID
     * @return the MessagingProfileRoutingId by OID
     */
    public static MessagingProfileRoutingId getMessagingRoutingIdByOid(final long messagingProfileRoutingIdOid) {
        final EntityManager entityManager = PersistenceUtil.currentEntityManager();
        return entityManager.find(MessagingProfileRoutingId.class, messagingProfileRoutingIdOid);
    }

    /**
     * Returns true if the new name is valid (not null, empty or blank),
     * and not already used by other MessagingProfiles.
     *
     * @param newName the new name of the MessagingProfile
     * @param oldName the old name of the MessagingProfile
     * @param objectId the objectId of the party to retrieve
     * @return boolean name valid
     */
    public static boolean isNewMessageProfileNameValid(
            final String newName,
            final String oldName,
            final String objectId) {
        if (StringUtil.isNullEmptyOrBlank(newName)) {
            return false;
        }
        // An unchanged name is accepted before any lookup, so editing a profile without renaming
        // it never conflicts with itself.
        if (StringUtil.areEqual(newName, oldName)) {
            return true;
        }
        Party party;
        try {
            party = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(objectId));
        } catch (final PartyManagerException e) {
            // A failed party lookup is rethrown unchecked rather than reported as an invalid name.
            throw new RuntimeException("Failed to retrieve party with id: " + objectId, e);
        }
        // This check covers only the given party's profiles and is case-sensitive.
        // checkNameIsUnique, by contrast, matches the lowercased name across all profiles.
        for (final MessagingProfile messagingProfile
            : MessagingExtension.forParty(party).getMessagingProfiles()) {
            if (newName.equals(messagingProfile.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the MessagingProfiles by type.
     *
     * @param party Party MessagingProfiles belongs to
     * @param messageType MessagingProfile type
     * @return the MessagingProfiles by type
     */
    public static Collection<MessagingProfile> getMessagingProfilesByType(
        Party party, final String messageType) {

        Collection<MessagingProfile> messagingProfiles = new ArrayList<MessagingProfile>();
        for (final MessagingProfile mp
                : MessagingExtension.forParty(party).getMessagingProfiles()) {
            // mp.getType() must be non-null, and a null messageType matches nothing.
            if (mp.getType().equals(messageType)) {
                messagingProfiles.add(mp);
            }
        }
        return messagingProfiles;
    }

    /**
     * Gets the MessagingProfileRoutingId by MessageType.
     *
     * @param messagingTypes message types collection
     * @return the MessagingProfileRoutingIds
     */
    public static Collection<MessagingProfileRoutingId> getMessagingProfilesRoutingIdByType(
        final Iterable<String> messagingTypes) {
        try {
            final EntityManager entityManager = PersistenceUtil.currentEntityManager();
            final LegacyQuery<MessagingProfileRoutingId> query =
                    PersistenceUtil.createLegacyQuery(entityManager, MessagingProfileRoutingId.class);
            // Each type adds one EQ condition, joined to the next by OR. For example, [X12, XML]
            // gives type=X12 OR type=XML. An empty iterable adds no condition.
            Iterator<String> typesIterator = messagingTypes.iterator();
            while (typesIterator.hasNext()) {
                query.appendEQ("type", typesIterator.next());
                if (typesIterator.hasNext()) {
                    query.appendOr();
                }
            }
            return query.execute();
        } catch (final Exception e) {
            logger.error("Error retrieving Messaging ID for community by type.", e);
            return null;
        }
    }

    /**
     * Gets the MessagingProfiles by MessageType.
     *
     * @param messagingTypes message types collection
     * @return the MessagingProfiles
     */
    public static Collection<MessagingProfile> getMessagingProfilesByType(
        final Iterable<String> messagingTypes) {
        try {
            final EntityManager entityManager = PersistenceUtil.currentEntityManager();
            final LegacyQuery<MessagingProfile> query =
                    PersistenceUtil.createLegacyQuery(entityManager, MessagingProfile.class);
            Iterator<String> typesIterator = messagingTypes.iterator();
            while (typesIterator.hasNext()) {
                query.appendEQ("type", typesIterator.next());
                if (typesIterator.hasNext()) {
                    query.appendOr();
                }
            }
            return query.execute();
        } catch (final Exception e) {
            logger.error("Error retrieving Messaging ID by type.", e);
            return null;
        }
    }

    /**
     * Gets the MessagingProfileRoutingId by type.
     *
     * @param messageType type of the MessagingProfileRoutingId
     * @param serializedMessagingId MessagingProfileRoutingId in serialized format
     * @return the MessagingProfileRoutingId by type
     * @throws PartyManagerException the party manager exception
     */
    public static MessagingProfileRoutingId getMessagingProfileRoutingIdByType(
            final String messageType,
            final String serializedMessagingId) throws PartyManagerException {
        if (logger.isDebugEnabled()) {
            logger.debug("Looking up Messaging ID by type, " + messageType
                    + " and unique identifier, " + serializedMessagingId);
        }
        try {
            // The type names checked here are the routing id names that returnClassPackage gives
            // the routing id classes (UN/EDIFACT, IN-HOUSE, ASC X12). They are not the profile
            // type names such as EDIFACT or X12. An unmatched name returns null without running a
            // query.
            if ("UN/EDIFACT".equals(messageType)) {
                final String[] fields = new String[] {"identification", "qualifier", "internalIdentification",
                    "internalSubidentification" };
                final EntityManager entityManager = PersistenceUtil.currentEntityManager();
                LegacyQuery query =
                            PersistenceUtil.createLegacyQuery(entityManager, EdifactMessagingProfileRoutingId.class);
                query = parseMessagingProfileRoutingId(query, serializedMessagingId, fields);
                final EdifactMessagingProfileRoutingId msgRoutingProfileId = (EdifactMessagingProfileRoutingId) query.findOnly();
                if (msgRoutingProfileId == null && logger.isDebugEnabled()) {
                    logger.debug("msgRoutingProfileId not found");
                }
                return msgRoutingProfileId;

            } else if ("IDOC".equals(messageType)) {
                final String[] fields = new String[] { "partnerNumber", "partnerPort", "partnerType" };
                final EntityManager entityManager = PersistenceUtil.currentEntityManager();
                LegacyQuery query =
                            PersistenceUtil.createLegacyQuery(entityManager, IdocMessagingProfileRoutingId.class);
                query = parseMessagingProfileRoutingId(query, serializedMessagingId, fields);
                final IdocMessagingProfileRoutingId msgRoutingProfileId = (IdocMessagingProfileRoutingId) query.findOnly();
                if (msgRoutingProfileId == null && logger.isDebugEnabled()) {
                    logger.debug("msgRoutingProfileId not found");
                }
                return msgRoutingProfileId;

            } else if ("IN-HOUSE".equals(messageType)) {
                final EntityManager entityManager = PersistenceUtil.currentEntityManager();
                final LegacyQuery query =
                            PersistenceUtil.createLegacyQuery(entityManager, InHouseMessagingProfileRoutingId.class);
                // IN-HOUSE, VDA and XML ids have a single identification field, so the whole
                // serialized id is matched as it is, without splitting on colons.
                query.appendEQ("identification", serializedMessagingId);
                final InHouseMessagingProfileRoutingId msgRoutingProfileId = (InHouseMessagingProfileRoutingId) query.findOnly();
                if (msgRoutingProfileId == null && logger.isDebugEnabled()) {
                    logger.debug("msgRoutingProfileId not found");
                }
                return msgRoutingProfileId;

            } else if ("TRADACOMS".equals(messageType)) {
                final String[] fields = new String[] { "transmissionCode", "transmissionName", "transmissionRef",
                    "applicationId" };
                final EntityManager entityManager = PersistenceUtil.currentEntityManager();
                LegacyQuery query =
                            PersistenceUtil.createLegacyQuery(entityManager, TradacomsMessagingProfileRoutingId.class);
                query = parseMessagingProfileRoutingId(query, serializedMessagingId, fields);
                final TradacomsMessagingProfileRoutingId msgRoutingProfileId = (TradacomsMessagingProfileRoutingId) query.findOnly();
                if (msgRoutingProfileId == null && logger.isDebugEnabled()) {
                    logger.debug("msgRoutingProfileId not found");
                }
                return msgRoutingProfileId;

            } else if ("VDA".equals(messageType)) {
                final EntityManager entityManager = PersistenceUtil.currentEntityManager();
                final LegacyQuery query =
                            PersistenceUtil.createLegacyQuery(entityManager, VDAMessagingProfileRoutingId.class);
                query.appendEQ("identification", serializedMessagingId);
                final VDAMessagingProfileRoutingId msgRoutingProfileId = (VDAMessagingProfileRoutingId) query.findOnly();
                if (msgRoutingProfileId == null && logger.isDebugEnabled()) {
                    logger.debug("msgRoutingProfileId not found");
                }
                return msgRoutingProfileId;

            } else if ("ASC X12".equals(messageType)) {
                final String[] fields = new String[] { "qualifier", "identification", "applicationId" };
                final EntityManager entityManager = PersistenceUtil.currentEntityManager();
                LegacyQuery query =
                            PersistenceUtil.createLegacyQuery(entityManager, X12MessagingProfileRoutingId.class);
                query = parseMessagingProfileRoutingId(query, serializedMessagingId, fields);
                final X12MessagingProfileRoutingId msgRoutingProfileId = (X12MessagingProfileRoutingId) query.findOnly();
                if (msgRoutingProfileId == null && logger.isDebugEnabled()) {
                    logger.debug("msgRoutingProfileId not found");
                }
                return msgRoutingProfileId;

            } else if ("XML".equals(messageType)) {
                final EntityManager entityManager = PersistenceUtil.currentEntityManager();
                final LegacyQuery query =
                            PersistenceUtil.createLegacyQuery(entityManager, XMLMessagingProfileRoutingId.class);
                query.appendEQ("identification", serializedMessagingId);
                final XMLMessagingProfileRoutingId msgRoutingProfileId = (XMLMessagingProfileRoutingId) query.findOnly();
                if (msgRoutingProfileId == null && logger.isDebugEnabled()) {
                    logger.debug("msgRoutingProfileId not found");
                }
                return msgRoutingProfileId;
            } else {
                return null;
            }
        } catch (final Exception e) {
            // Every failure, including a null id or a query error, is rethrown as
            // PartyManagerException, and the message carries both inputs.
            throw new PartyManagerException("Error getting Messaging ID for type: "
                                            + messageType + "; routing ID: "
                                            + serializedMessagingId
                                            + "; " + e.toString(), e);
        }
    }

    /**
     * Parses the MessagingProfileRoutingId into query.
     * @param query The query to append
     * @param serializedMessagingId routing id
     * @param fields list of attributes of routing id
     * @return the query with the appended conditions
     */
    private static LegacyQuery parseMessagingProfileRoutingId(LegacyQuery query,
                                                               String serializedMessagingId,
                                                               String[] fields) {
        // The colon is the separator that buildRoutingId writes. Tokens are matched to fields by
        // position, and any tokens beyond fields.length are ignored. For example, with the X12
        // fields, "01:ACME:APP" gives qualifier=01 AND identification=ACME AND applicationId=APP.
        final String delimiter = ":";
        boolean first = true;
        // StringTokenizer never returns empty tokens, so two adjacent colons produce no token
        // between them. A null serializedMessagingId throws NullPointerException here, and the
        // caller rethrows it as PartyManagerException.
        final StringTokenizer st = new StringTokenizer(serializedMessagingId, delimiter);
        for (int i = 0; st.hasMoreTokens() && i < fields.length; i++) {
            final String value = st.nextToken();
            // A blank token adds no condition but still uses up its field position. The flag first
            // records whether an AND is needed before the next condition.
            if (!StringUtil.isNullEmptyOrBlank(value)) {
                if (!first) {
                    query.appendAnd();
                }
                query.appendEQ(fields[i], value);
                first = false;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("parseMessagingProfileRoutingId returning query "
                    + query.toString());
        }
        return query;
    }

    /**
     * Gets the MessagingProfile by name.
     *
     * @param name name of the MessagingProfile
     * @return the MessagingProfile by name
     */
    public static MessagingProfile getMessagingProfileByToLowerName(final String name) {
        final EntityManager entityManager = PersistenceUtil.currentEntityManager();
        final LegacyQuery<MessagingProfile> query = PersistenceUtil.createLegacyQuery(entityManager, MessagingProfile.class);
        // The name is matched against the stored lowercased name, so the lookup ignores case. A
        // null name is passed on as null.
        query.appendEQ("nameLowercased", name != null ? name.toLowerCase() : null);
        return query.findOnly();
    }

    /**
     * Gets the MessagingProfile by name and type.
     *
     * @param name name of the MessagingProfile
     * @param type type of the MessagingProfile
     * @return the MessagingProfile by name and type
     */
    public static MessagingProfile getMessagingProfileByToLowerName(final String name, final String type) {
        final EntityManager entityManager = PersistenceUtil.currentEntityManager();
        final LegacyQuery<MessagingProfile> query = PersistenceUtil.createLegacyQuery(entityManager, MessagingProfile.class);
        query.appendEQ("nameLowercased", name != null ? name.toLowerCase() : null);
        query.appendAnd();
        query.appendEQ("type", type);
        return query.findOnly();
    }

    /**
     * Checks if name is unique.
     *
     * @param name name of the MessagingProfile
     * @throws B2BiException if not unique
     */
    public static void checkNameIsUnique(final String name) throws B2BiException {
        // Uniqueness is checked against every profile of every party, ignoring case.
        final MessagingProfile existingMp =
            getMessagingProfileByToLowerName(name);
        if (existingMp != null) {
            throw new B2BiException("Name must be unique."
                + "  A Messaging ID named: " + name + " already exists.");
        }
    }

    /**
     * Check routing id uniqueness.
     *
     * @param newMessagingId the new MessagingProfile
     * @throws B2BiException if not unique
     */
    public static void checkRoutingIdUniqueness(final MessagingProfile newMessagingId) throws B2BiException {
        final String newRoutingId = newMessagingId.routingId();
        final Party party = newMessagingId.getOwningMessagingExtension().getAssociatedParty();

        // A null, empty or blank routing id skips every uniqueness check.
        if (!StringUtil.isNullEmptyOrBlank(newRoutingId)) {
            for (final MessagingProfile messagingIdWithSameRoutingId : getMessagingProfilesUsingRoutingId(newRoutingId)) {
                final Party partyUsingSameRoutingId = messagingIdWithSameRoutingId.getOwningMessagingExtension()
                    .getAssociatedParty();
                // Parties are compared by reference with !=, not with equals.
                if (partyUsingSameRoutingId != party) {
                    throw new B2BiException("Partner " + partyUsingSameRoutingId.getPartyName()
                        + " already has a Routing ID of '" + newRoutingId
                        + "' derived from a Messaging ID of type "
                        + messagingIdWithSameRoutingId.getType() + " .");
                }
                // Within the same party, a routing id may be shared only between profiles of
                // different types.
                if (newMessagingId.hasSameTypeAs(messagingIdWithSameRoutingId)) {
                    throw new B2BiException(
                        "This partner is already defining one "
                        + messagingIdWithSameRoutingId.getType()
                        + " Messaging ID with the same identification value '"
                        + newRoutingId + "'.");
                }
            }

            // After the profile checks, the RoutingId lookup refuses an id owned by another party
            // even when no messaging profile carries it.
            final RoutingId routingId = RoutingId.getRoutingId(newRoutingId);
            if (routingId != null && routingId.getOwningParty() != party) {
                throw new B2BiException("Party "
                    + routingId.getOwningParty().getPartyName()
                    + " is already defining the routing id '" + newRoutingId
                    + "'.");
            }
        }
    }

    /**
     * Checks if other MessagingProfiles use supplied MessagingProfile.
     *
     * @param mp the MessagingProfile to retrieve MessagingProfiles from
     * @return the collection of the MessagingProfiles that use supplied MessagingProfile
     */
    public static Collection getMessagingProfileUsageByDocumentProfiles(final MessagingProfile mp) {
        final Collection<MessagingProfile> messagingProfiles = new ArrayList<MessagingProfile>();
        final Party associatedParty = mp.getOwningMessagingExtension().getAssociatedParty();
        for (final MessagingProfile messagingProfile
            : MessagingExtension.forParty(associatedParty).getMessagingProfiles()) {
            // The supplied profile itself is added once for each document profile or output that
            // names it as an enveloping delivery profile. The collection can therefore repeat the
            // same element, and a non-empty result means the profile is referenced. Only the
            // owning party's profiles are searched, and matching is by name.
            for (final DocumentProfile dp : messagingProfile.getDocumentProfiles()) {
                if (dp.isUseEnvelopingProfile() 
                        && StringUtil.areEqual(dp.getDeliveryProfile(), mp.getName())) {
                    messagingProfiles.add(mp);
                }
                for (final DocumentProfileOutput output : dp.getDocumentProfileOutputs()) {
                    if (output.isUseEnvelopingProfile()
                        && StringUtil.areEqual(output.getDeliveryProfile(), mp.getName())) {
                        messagingProfiles.add(mp);
                    }
                }
            }
        }

        return messagingProfiles;
    }

    /**
     * Checks if other MessagingProfiles use supplied MessagingProfile.
     *
     * @param mp the MessagingProfile to retrieve MessagingProfiles from
     * @return the collection of the MessagingProfiles that use supplied MessagingProfile
     */
    public static Collection getMessageProfileUsageByMessagingProfileOutput(final MessagingProfile mp) {
        final Collection<MessagingProfile> messagingProfiles = new ArrayList<MessagingProfile>();
        final Party associatedParty = mp.getOwningMessagingExtension().getAssociatedParty();
        for (final MessagingProfile messagingProfile
            : MessagingExtension.forParty(associatedParty).getMessagingProfiles()) {
            // As above, the supplied profile is added once for each referencing output. The result
            // is non-empty exactly when some output of the same party names it as an enveloping
            // delivery profile.
            for (final MessagingProfileOutput otherMpOutput
                : messagingProfile.getMessagingProfileOutputs()) {
                if (otherMpOutput.isUseEnvelopingProfile()
                    && StringUtil.areEqual(otherMpOutput.getDeliveryProfile(), mp.getName())) {
                    messagingProfiles.add(mp);
                }
            }
        }

        return messagingProfiles;
    }

    /**
     * Gets the Agreements using the supplied MessagingProfile.
     *
     * @param messagingProfile the MessagingProfile to check
     * @return the collection of Agreements using the supplied MessagingProfile
     */
    public static Collection<Agreement> getOBAgreementsUsingThisMessagingID(
        final MessagingProfile messagingProfile) {
        final EntityManager entityManager = PersistenceUtil.currentEntityManager();
        final LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
        query.appendEQ("type", "Outbound");
        query.appendAnd();
        query.appendBeginBlock();
        query.appendEQ("senderRoutingId", messagingProfile.routingId());
        query.appendOr();
        query.appendEQ("receiverRoutingId", messagingProfile.routingId());
        query.appendEndBlock();
        return query.execute();
    }

    /**
     * Checks if the supplied messagingProfile is used as implicit sender default routing id on Agreements.
     *
     * @param messagingProfile messagingProfile to check
     * @return the collection of the Agreements that use supplied messagingProfile as default
     */
    public static Collection<Agreement> checkIfImplicitSenderDefault(final MessagingProfile messagingProfile) {
        final EntityManager entityManager = PersistenceUtil.currentEntityManager();
        final LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
        // Matches outbound agreements whose standard equals the profile type, whose sender is the
        // owning party and that use the default sender messaging id. The profile itself is not
        // part of the query.
        query.appendEQ("type", "Outbound");
        query.appendAnd();
        query.appendEQ("standard", messagingProfile.getType());
        query.appendAnd();
        query.appendEQ("senderParty", messagingProfile.getOwningMessagingExtension().getAssociatedParty());
        query.appendAnd();
        query.appendEQ("useDefaultSenderMessagingId", Boolean.valueOf(true));
        return query.execute();
    }

    /**
     * Checks if the supplied messagingProfile is used as implicit receiver default routing id on Agreements.
     *
     * @param messagingProfile messagingProfile to check
     * @return the collection of the Agreements that use supplied messagingProfile as default
     */
    public static Collection<Agreement> checkIfImplicitReceiverDefault(final MessagingProfile messagingProfile) {
        final EntityManager entityManager = PersistenceUtil.currentEntityManager();
        final LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
        // This is the receiver counterpart: outbound agreements with the owning party as receiver
        // that use the default receiver messaging id for this standard.
        query.appendEQ("type", "Outbound");
        query.appendAnd();
        query.appendEQ("standard", messagingProfile.getType());
        query.appendAnd();
        query.appendEQ("receiverParty", messagingProfile.getOwningMessagingExtension().getAssociatedParty());
        query.appendAnd();
        query.appendEQ("useDefaultReceiverMessagingId", Boolean.valueOf(true));
        return query.execute();
    }

    /**
     * Gets the MessagingProfileOutput by exchange point.
     *
     * @param ep the exchange point
     * @return the collection of MessagingProfileOutput that use the supplied exchange point
     */
    public static Collection<MessagingProfileOutput>
        getMessagingProfilesOutputUsingExchangePoint(final ExchangePoint ep) {
        final EntityManager entityManager = PersistenceUtil.currentEntityManager();
        final LegacyQuery<MessagingProfileOutput> query = 
                PersistenceUtil.createLegacyQuery(entityManager, MessagingProfileOutput.class);
        query.appendEQ("deliveryExchange", ep);
        return query.execute();
    }


    /**
     * Gets the MessagingProfiles that contain supplied MessagingProfileOutput.
     *
     * @param dpo the MessagingProfileOutput to search.
     * @return the MessagingProfile that uses supplied MessagingProfileOutput
     */
    public static MessagingProfile getMessagingProfileByMessagingProfileOutput(
        final MessagingProfileOutput dpo) {
        final EntityManager entityManager = PersistenceUtil.currentEntityManager();
        final LegacyQuery<MessagingProfile> query = PersistenceUtil.createLegacyQuery(entityManager, MessagingProfile.class);
        query.appendCollectionContains("messagingProfileOutputs", dpo);
        return query.findOnly();
    }

    /**
     * Gets the a filtered list of all of the MessagingProfile OIDs.
     *
     * @param party MessagingProfile party
     * @param types message type list
     * @param sortBy data column to sort on
     * @param isDescending to reverse result list
     * @param searchFilterName name to filter
     * @param searchFilterType type to filter
     * @param searchFilterIdent identification value to filter
     * @return the list of all of the MessagingProfile
     */
    public static List<String> getRemoteMessagingProfileOids(
        final Party party,
        final List<String> types,
        final String sortBy,
        final boolean isDescending,
        final String searchFilterName,
        final String searchFilterType,
        final String searchFilterIdent) {
        Collection<MessagingProfile> messagingProfiles;

        // With no filter text, the party's profiles are queried directly and sorted, and the
        // result is never restricted to defaults.
        if (StringUtil.isNullEmptyOrBlank(searchFilterName)
            && StringUtil.isNullEmptyOrBlank(searchFilterType)
            && StringUtil.isNullEmptyOrBlank(searchFilterIdent)) {
            messagingProfiles = getMessagingProfilesBySortFilter(
                    MessagingProfile.class,
                    "owningMessagingExtension",
                    party,
                    types,
                    sortBy,
                    false);
        } else {
            final Object[][] sqlQualifiersArray = {
                { "NAME", searchFilterName },
                { "Type", searchFilterType },
                { "UniqueIdentifier", searchFilterIdent } };
            // The SQL filter runs over every party's profiles with no party restriction, so the
            // loop below keeps only profiles in this party's extension. sortBy is not applied on
            // this path, and neither is types.
            final Collection<MessagingProfile> messagingProfileCollection =
                    getMessagingProfileBySearchFilter(MessagingProfile.class, sqlQualifiersArray, null);
            //for remote community, we only care about the messaging profiles associated with this party
            final Collection<MessagingProfile> meMessagingProfileCollection =
                MessagingExtension.forParty(party).getMessagingProfiles();
            final Collection<MessagingProfile> finalCollection = new ArrayList<MessagingProfile>();
            for (final MessagingProfile mp : messagingProfileCollection) {
                if (meMessagingProfileCollection.contains(mp)) {
                    finalCollection.add(mp);
                }
            }
            messagingProfiles = finalCollection;
        }

        final LinkedList<String> messagingProfilesOIDs = new LinkedList<String>();

        if (messagingProfiles != null) {
            for (final MessagingProfile messagingProfile : messagingProfiles) {
                messagingProfilesOIDs.add(messagingProfile.getObjectIdAsString());
            }
        }

        // The reversal happens after the lookup, so descending order mirrors whatever order the
        // chosen path produced.
        if (isDescending) {
            Collections.reverse(messagingProfilesOIDs);
        }

        return messagingProfilesOIDs;
    }

    /**
     * Gets all of the MessagingProfileRoutingIds.
     *
     * @return the all of the MessagingProfileRoutingIds
     */
    public static Collection<MessagingProfileRoutingId> getAllLocalMessagingProfileRoutingIds() {
        final EntityManager entityManager = PersistenceUtil.currentEntityManager();
        final LegacyQuery<MessagingProfileRoutingId> query =
                PersistenceUtil.createLegacyQuery(entityManager, MessagingProfileRoutingId.class);
        return query.execute();
    }

    /**
     * Gets the a filtered list of all of the OIDs of MessagingProfileRoutingIds.
     *
     * @param party party owning the MessagingProfileRoutingIds
     * @param types message type list
     * @param sortBy data column to sort on
     * @param isDescending to reverse result list
     * @param searchFilterName name to filter
     * @param searchFilterType type to filter
     * @param searchFilterIdent identity value to filter
     * @param defaultMessagingProfiles to only return the default MessagingProfiles
     * @return the list of all of the OIDs of MessagingProfileRoutingIds
     */
    public static List<String> getLocalMessagingProfileOids(
        final Party party,
        final List<String> types,
        final String sortBy,
        final boolean isDescending,
        final String searchFilterName,
        final String searchFilterType,
        final String searchFilterIdent,
        final boolean defaultMessagingProfiles) {

        Collection<MessagingProfileRoutingId> messagingProfiles;

        // defaultMessagingProfiles, sortBy and types take effect only on this unfiltered path. The
        // search filter path ignores all three.
        if (StringUtil.isNullEmptyOrBlank(searchFilterName)
            && StringUtil.isNullEmptyOrBlank(searchFilterType)
            && StringUtil.isNullEmptyOrBlank(searchFilterIdent)) {
            messagingProfiles = getMessagingProfilesBySortFilter(MessagingProfileRoutingId.class,
                "owningParty",
                party,
                types,
                sortBy,
                defaultMessagingProfiles);
        } else {
            final Object[][] sqlQualifiersArray = {
                { "NAME", searchFilterName },
                { "Type", searchFilterType },
                { "UniqueIdentifier", searchFilterIdent } };
            // Here the party restriction is applied in SQL through PartyOID, not in memory.
            messagingProfiles = getMessagingProfileBySearchFilter(
                    MessagingProfileRoutingId.class,
                     sqlQualifiersArray,
                     party);
        }

        final LinkedList<String> messagingProfilesOIDs = new LinkedList<String>();

        if (messagingProfiles != null) {
            for (final MessagingProfileRoutingId messagingProfile : messagingProfiles) {
                messagingProfilesOIDs.add(messagingProfile.getObjectIdAsString());
            }
        }

        if (isDescending) {
            Collections.reverse(messagingProfilesOIDs);
        }

        return messagingProfilesOIDs;
    }

    /**
     * Returns the first remote MessagingProfile matching the local
     * MessagingProfile routing Id.
     *
     * @param party party to retrieve MessagingProfiles from
     * @param identification local MessagingProfile id
     * @return MessagingProfile or null
     */
    public static MessagingProfile returnMessagingProfileUsingLocalRoutingId(
        final Party party,
        final MessagingProfileRoutingId identification) {

        // Returns the first match in partner order and then profile order, or null when there is
        // no match.
        final Collection<MessagingProfile> messagingProfileCollection =
            returnMessagingProfileCollectionUsingLocalRoutingId(party, identification);
        final Iterator<MessagingProfile> i = messagingProfileCollection.iterator();
        return messagingProfileCollection.size() == 0 ? null : i.next();
    }

    /**
     * Returns all default MessagingProfiles associated with the Party.
     *
     * @param party the Party MessagingProfiles belongs to.
     * @return collection of MessagingProfiles
     */
    public static Collection<MessagingProfile> getDefaultMessagingIDsByPartner(final Party party) {
        final Collection<MessagingProfile> defaultMessagingIDs = new ArrayList<MessagingProfile>();
        for (final MessagingProfile messagingProfile
            : MessagingExtension.forParty(party).getMessagingProfiles()) {
            if (messagingProfile.isDefaultMessagingID()) {
                defaultMessagingIDs.add(messagingProfile);
            }
        }
        return defaultMessagingIDs;
    }

    /**
     * Gets list of remote MessagingProfiles, using Party id.
     *
     * @param partyString party id
     * @return collection of MessagingProfiles
     */
    public static Collection<MessagingProfile> getMessagingProfiles(final String partyString) {
        final PartyManager partyManager = PartyManagerFactory.getPartyManager();
        final PartyId partyId = new PartyId(partyString);

        Party thePartner;

        try {
            thePartner = partyManager.getPartyById(partyId);
        } catch (PartyManagerException pme) {
            // A failed party lookup is logged and returns null rather than an empty collection.
            MessagingProfilesApi.logger.warn("Could not get remote party");
            return null;
        }

        return MessagingExtension.forParty(thePartner).getMessagingProfiles();
    }
    

    /**
     * Gets first enabled Message id of same type and version as supplied.
     *
     * @param partyId the party to retrieve party Messaging ID's from
     * @param messagingProfile messaging profile to compare with
     * @return the first enabled Message id of same type and version
     */
    public static MessagingProfile getFirstEnabledMessagingIdByType(final String partyId,
                                                               final MessagingProfile messagingProfile) {
        MessagingProfile firstMatchingMessagingProfile = null;
        final String type = messagingProfile.getType();
        for (final MessagingProfile mp : getMessagingProfiles(partyId)) {
            // Only enabled profiles of the same type qualify. EDIFACT profiles must also match the
            // version group, and X12 profiles the GS-only mode; other types match on type alone.
            // The first match in the party's collection order wins.
            if (mp.isEnabled() && mp.getType().equals(type)) {
                // The casts assume that a profile of type EDIFACT is an Edifact and a profile of
                // type X12 is an X12.
                if (type.equals("EDIFACT")) {
                    if (((Edifact) mp).getVersionGroup().equals(((Edifact) messagingProfile).getVersionGroup())) {
                        firstMatchingMessagingProfile = mp;
                        break;
                    }
                } else if (type.equals("X12")) {
                    if (((X12) mp).isGsOnlyMode() == ((X12) messagingProfile).isGsOnlyMode()) {
                        firstMatchingMessagingProfile = mp;
                        break;
                    }
                } else {
                    firstMatchingMessagingProfile = mp;
                    break;
                }
            }
        }

        return firstMatchingMessagingProfile;
    }

    /**
     * Gets current default Message id of same type and version as supplied.
     *
     * @param partyId the party to retrieve party Message ID's from
     * @param messagingProfile messaging profile to compare with
     * @return the current default messaging id of same type and version
     */
    public static MessagingProfile getCurrentDefaultByType(final String partyId,
                                                               final MessagingProfile messagingProfile) {
        MessagingProfile currentDefaultMessagingProfile = null;
        final String type = messagingProfile.getType();
        // EDIFACT keeps one default per version group and X12 one per mode, so both go to lookups
        // that take that extra key. Every other type has a single default per type.
        if (type.equals("EDIFACT")) {
            currentDefaultMessagingProfile = getCurrentDefaultEdifact(partyId,
                    ((Edifact) messagingProfile).getVersionGroup());
        } else if (type.equals("X12")) {
            // GS-only profiles map to MODE.GS, and all other X12 profiles map to MODE.ISA_GS.
            currentDefaultMessagingProfile = getCurrentDefaultX12(partyId, 
                    ((X12) messagingProfile).isGsOnlyMode() ? X12.MODE.GS : X12.MODE.ISA_GS);
        } else {
            currentDefaultMessagingProfile = getCurrentDefaultOtherThanEdifactOrX12(partyId, type);
        }

        return currentDefaultMessagingProfile;
    }
    
    public static MessagingProfile getCurrentDefaultOtherThanEdifactOrX12(final String partyId,                                                               
                                                                final String type) {
        // EDIFACT and X12 are refused here because their default depends on a version group or
        // mode, which this method does not take.
        if (type.equals("EDIFACT") || type.equals("X12")) {
            throw new IllegalArgumentException("Can't retrieve default Edifact or default X12 Messaging Ids without the version");
        }
        MessagingProfile currentDefaultMessagingProfile = null;
        for (final MessagingProfile messagingProfile : getMessagingProfiles(partyId)) {
            if (messagingProfile.getType().equals(type)
                && messagingProfile.isDefaultMessagingID()) {
                currentDefaultMessagingProfile = messagingProfile;
                break;
            }
        }
        return currentDefaultMessagingProfile;
    }

    public static MessagingProfile getCurrentDefaultEdifact(final String partyId,                                                               
                                                                final String versionGroup) {
        MessagingProfile currentDefaultMessagingProfile = null;
        for (final MessagingProfile messagingProfile : getMessagingProfiles(partyId)) {
            // The type test comes before the cast, so the cast to Edifact only applies to EDIFACT
            // profiles.
            if (messagingProfile.getType().equals("EDIFACT")
                && messagingProfile.isDefaultMessagingID()
                && ((Edifact) messagingProfile).getVersionGroup().equals(versionGroup)) {
                currentDefaultMessagingProfile = messagingProfile;
                break;
            }
        }
        return currentDefaultMessagingProfile;
    }

    public static MessagingProfile getCurrentDefaultX12(final String partyId,                                                               
                                                                X12.MODE mode) {
        MessagingProfile currentDefaultMessagingProfile = null;
        for (final MessagingProfile messagingProfile : getMessagingProfiles(partyId)) {
            if (messagingProfile.getType().equals("X12")
                && messagingProfile.isDefaultMessagingID()) {
                // The mode is derived the same way as in getCurrentDefaultByType, so both sides
                // compare the same kind of value.
                final X12.MODE currentMode = ((X12) messagingProfile).isGsOnlyMode() ? X12.MODE.GS : X12.MODE.ISA_GS;
                if (currentMode == mode) {
                    currentDefaultMessagingProfile = messagingProfile;
                    break;
                }
            }
        }
        return currentDefaultMessagingProfile;
    }

    /**
     * Returns the remote MessagingProfiles of the authorized partners that match the local MessagingProfile id.
     *
     * @param party party to retrieve MessagingProfiles from
     * @param identification local MessagingProfile id
     * @return collection of MessagingProfiles
     */
    public static Collection<MessagingProfile>
        returnMessagingProfileCollectionUsingLocalRoutingId(final Party party,
                final MessagingProfileRoutingId identification) {
        // party must be a LocalParty; any other Party fails here with ClassCastException.
        final LocalParty theParty = (LocalParty) party;
        final Collection<Party> partners = theParty.getAuthorizedParties();
        final Collection<MessagingProfile> messagingProfileCollection = new ArrayList<MessagingProfile>();

        for (final Party partner : partners) {
            final String uniqueIdentifier = identification.getUniqueIdentifier();
            for (final MessagingProfile messagingProfile
                : MessagingExtension.forParty(partner).getMessagingProfiles()) {
                // Each partner profile is queried again on its concrete class, using the local
                // unique identifier and the profile's own name. A profile is included only if its
                // communityMsgProfile equals that identifier. This runs one query per partner
                // profile.
                final MessagingProfile mp =
                    getCommunityRoutingId(messagingProfile.getClass(),
                                                           uniqueIdentifier,
                                                           messagingProfile.getName());
                if (null != mp) {
                    messagingProfileCollection.add(mp);
                }
            }
        }
        return messagingProfileCollection;
    }

    /**
     * Returns the remote MessagingProfile matching the community routing id and name.
     *
     * @param messagingProfileClass MessagingProfileClass
     * @param communityRoutingId MessagingProfile Id
     * @param name MessagingProfile name
     * @return the matching MessagingProfile or null
     */
    private static MessagingProfile getCommunityRoutingId(Class<?> messagingProfileClass,
                                                                                 String communityRoutingId,
                                                                                 String name) {
        // Querying the concrete class limits the search to that profile type. Name and
        // communityMsgProfile together are expected to pick out a single row for findOnly.
        final EntityManager entityManager = PersistenceUtil.currentEntityManager();
        final LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, messagingProfileClass);
        query.appendEQ("communityMsgProfile", communityRoutingId);
        query.appendAnd();
        query.appendEQ("name", name);
        return (MessagingProfile) query.findOnly();
    }

    /**
     * Gets list of MessagingProfiles.
     *
     * @param <T> MessagingProfiles type
     * @param aClass MessagingProfiles class
     * @param columnName MessagingProfiles column name
     * @param party MessagingProfiles party
     * @param types MessagingProfiles types collection
     * @param sortBy MessagingProfiles column to sort by
     * @param defaultMessagingProfiles to retrieve default MessagingProfiles
     * @return the MessagingProfiles by sort filter
     */
    private static <T> Collection<T> getMessagingProfilesBySortFilter(
        final Class<T> aClass,
        final String columnName,
        final Party party,
        final List<String> types,
        final String sortBy,
        final boolean defaultMessagingProfiles) {

        final LegacyQuery<T> query =
                createCurrentEntityManagerQuery(aClass);
        // Because of the exact name test, only the MessagingProfile class is matched against the
        // party's MessagingExtension. Any other class, such as MessagingProfileRoutingId, is
        // matched against the party itself.
        query.appendEQ(columnName,
            aClass.getName().equals(MessagingProfilesApi.CLASS_MESSAGING_PROFILE)
            ? MessagingExtension.forParty(party) : party);
        // A blank sortBy falls back to name. Results are always requested in ascending order, and
        // callers reverse the list when they need descending order.
        query.appendAscendingOrder(StringUtil.isNullEmptyOrBlank(sortBy) ? "name" : sortBy);
        // types must be non-null. For example, types [A, B] with defaults requested append owner
        // AND type=A AND isDefault=true OR type=B AND isDefault=true.
        final Iterator<String> typesIterator = types.iterator();
        if (typesIterator.hasNext()) {
            query.appendAnd();
            while (typesIterator.hasNext()) {
                query.appendEQ("type", typesIterator.next());
                if (defaultMessagingProfiles) {
                    query.appendAnd();
                    query.appendEQ("isDefault", Boolean.valueOf(true));
                }
                if (typesIterator.hasNext()) {
                    query.appendOr();
                }
            }
        } else {
            // With no types, only the owner condition is applied, plus the isDefault condition
            // when defaults are requested.
            if (defaultMessagingProfiles) {
                query.appendAnd();
                query.appendEQ("isDefault", Boolean.valueOf(true));
            }
        }
        return query.execute();
    }

    /**
     * Gets MessagingProfiles by search filter.
     *
     * @param aClass remote MessagingProfiles class
     * @param sqlQualifiersArray MessagingProfiles filter
     * @param party MessagingProfiles party
     * @return the MessagingProfiles by search filter
     */
    public static Collection getMessagingProfileBySearchFilter(
            final Class aClass,
            final Object[][] sqlQualifiersArray,
            final Party party) {
        final Collection messagingProfileRoutingIds = new ArrayList();
        final EntityManager entityManager = PersistenceUtil.currentEntityManager();
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            connection = PersistenceUtil.getConnection(entityManager);
            statement = buildStatement(connection, aClass, sqlQualifiersArray, party);
            resultSet = statement.executeQuery();
            // Column 1 of each SELECT * row is read as the OID, and the entity is then reloaded
            // through the entity manager. The first table column must therefore stay the object
            // id.
            while (resultSet.next()) {
                // Uses the same exact class name test as buildStatement, so the collection holds
                // MessagingProfile or MessagingProfileRoutingId objects, never both.
                if (aClass.getName().equals(MessagingProfilesApi.CLASS_MESSAGING_PROFILE)) {
                    messagingProfileRoutingIds.add(
                            MessagingProfilesApi.getMessagingProfileByOid(resultSet.getLong(1)));
                } else {
                    messagingProfileRoutingIds.add(
                            MessagingProfilesApi.getMessagingRoutingIdByOid(resultSet.getLong(1)));
                }
            }
        } catch (final SQLException e) {
            // SQL failures are only logged. The caller gets whatever rows were collected before
            // the failure, possibly an empty collection, but never null.
            logger.error("Error executing straight sql " + aClass.getName() + " query", e);
        } finally {
            // Resources are closed in reverse order of opening. Any resource that was never opened
            // is still null when it reaches DBUtil.close.
            DBUtil.close(resultSet);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
        return messagingProfileRoutingIds;
    }

    /**
     * Build statement.
     *
     * @param connection database connection
     * @param aClass remote MessagingProfiles Class
     * @param sqlQualifiersArray MessagingProfiles filter
     * @param party MessagingProfiles party
     * @return statement object
     * @throws SQLException if unable to create statement
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings({"OBL_UNSATISFIED_OBLIGATION_EXCEPTION_EDGE", 
                      "the Statement is closed in the calling method"})
    private static PreparedStatement buildStatement(final Connection connection,
            final Class aClass,
            final Object[][] sqlQualifiersArray,
            final Party party) throws SQLException {
        final StringBuilder sqlQuery = new StringBuilder();
        boolean first = true;
        final List<Object> params = new ArrayList<Object>();
        // Only the exact MessagingProfile class name selects the MessagingProfiles table. Any
        // other class, including a subclass, gets the LocalPartyMessagingProfileIds query, which
        // reads the party's identity, so party must be non-null on that path.
        if (aClass.getName().equals(MessagingProfilesApi.CLASS_MESSAGING_PROFILE)) {
            sqlQuery.append("SELECT * FROM MessagingProfiles WHERE");
        } else {
            // Both prefixes end with WHERE or AND, so at least one qualifier must have a non-blank
            // value. Both callers in this class call this only when one of the three filter values
            // is non-blank. PartyOID is added to params first because it is the first placeholder.
            sqlQuery.append("SELECT * FROM LocalPartyMessagingProfileIds WHERE PartyOID=? AND");
            params.add(party.getIdentity().getObjectId());
        }
        for (final Object[] sqlQualifier : sqlQualifiersArray) {
            // Column names are concatenated into the SQL text, while values are always bound as
            // parameters. Qualifier names must therefore stay fixed column names chosen by code.
            // For example, {NAME, ACME*} with the other values blank gives "SELECT * FROM
            // MessagingProfiles WHERE UPPER(NAME) LIKE UPPER(?)" with parameters [ACME%].
            final String attribute = (String) sqlQualifier[0];
            final String value = (String) sqlQualifier[1];
            if (!StringUtil.isNullEmptyOrBlank(value)) {
                if (!first) {
                    sqlQuery.append(" AND ");
                }
                // A value containing * or ? is compared case-insensitively with LIKE and bound
                // with * and ? as the SQL wildcards % and _. Any other value must equal the
                // column exactly, with case counting.
                if (value.contains("*") || value.contains("?")) {
                    sqlQuery.append(" UPPER(").append(attribute).append(") LIKE UPPER(?)");
                    params.add(value.replace('*', '%').replace('?', '_'));
                } else {
                    sqlQuery.append(" ").append(attribute).append("=?");
                    params.add(value);
                }
                first = false;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Query to retrieve "  + aClass.getName() + ":" + sqlQuery);
        }
        final PreparedStatement stmt = connection.prepareStatement(sqlQuery.toString());
        // JDBC parameter indexes start at 1, and params was filled in the same order the
        // placeholders were appended.
        for (int i = 0; i < params.size(); i++) {
            stmt.setObject(i + 1, params.get(i));
        }
        return stmt;
    }

    /**
    * Generates a routing id given type and parameters passed.
    * @param type type of messaging profile
    * @param parameters attributes used to generate the routing id
    * @return Party - returns the Party corresponding to the routing id
    *
    */
    public static Party getPartyByMessagingProfileArgs(String type, String[] parameters) {
        String routingId = buildRoutingId(type, parameters);
        return getPartyFromRoutingId(routingId);
    }

    /**
    * Returns the Party name for the routing id passed.
    * @param routingId messaging profile routing id to find the Party
    * @return the name of the Party corresponding to the routing id, or an empty string
    *
    */

    public static String getPartyAsStringFromRoutingId(String routingId) {
        String partyName = "";
        final Party party = getPartyFromRoutingId(routingId);
        if (party != null) {
            partyName = party.getPartyName();
        }
        return partyName;
    }

    /**
    * Returns the Party for the routing id passed.
    * @param routingId messaging profile routing id to find the Party
    * @return Party - returns the Party corresponding to the routing id
    *
    */
    public static Party getPartyFromRoutingId(String routingId) {
        // The timestamps only feed the debug timing line and do not affect the result.
        final long currentTime = System.currentTimeMillis();
        Party party = null;
        final EntityManager entityManager = PersistenceUtil.currentEntityManager();
        final long getEntityManagerTime = System.currentTimeMillis();
        // Unlike getMessagingProfileFromRoutingId, this also matches disabled profiles.
        final LegacyQuery<MessagingProfile> query = PersistenceUtil.createLegacyQuery(entityManager, MessagingProfile.class);
        query.appendEQ("routingId", routingId);
        final long createJPAQueryTime = System.currentTimeMillis();
        final MessagingProfile mp = query.findOnly();
        final long executeJPAQueryTime = System.currentTimeMillis();
        // This defaults to the query end time, so fetch party reports 0 when no party is found.
        long getPartyTime = executeJPAQueryTime;
        if (mp != null) {
            final MessagingExtension me = mp.getOwningMessagingExtension();
            // A profile without an owning extension yields a null party instead of throwing.
            if (me != null) {
                party = me.getAssociatedParty();
                getPartyTime = System.currentTimeMillis();
            } else {
                if (MessagingProfilesApi.logger.isDebugEnabled()) {
                    MessagingProfilesApi.logger.debug(" Messaging extension was null, cannot retrieve the associated party ");
                }
            }
        } else {
            if (MessagingProfilesApi.logger.isDebugEnabled()) {
                MessagingProfilesApi.logger.debug("MessagingProfile was null, cannot locate the MessagingExtension ");
            }
        }
        if (logger.isDebugEnabled()) {
            final long fetchEntityManagerTime = getEntityManagerTime - currentTime;
            final long createQueryTime = createJPAQueryTime - getEntityManagerTime;
            final long executeQueryTime = executeJPAQueryTime - createJPAQueryTime;
            final long fetchPartyTime = getPartyTime - executeJPAQueryTime;
            logger.debug("QueryTiming: fetchEntityManager: " + fetchEntityManagerTime + " createQuery: " + createQueryTime +
                         " executeQuery: " + executeQueryTime + " fetch party: " + fetchPartyTime);
        }
        return party;
    }

    /**
	* Returns the MessagingProfile for the routing id passed.
	* @param routingId messaging profile routing id to find the MessagingProfile
	* @return MessagingProfile - returns the MessagingProfile corresponding to the routing id
    *
	*/
    public static MessagingProfile getMessagingProfileFromRoutingId(String routingId) {
        final EntityManager entityManager = PersistenceUtil.currentEntityManager();
        final LegacyQuery<MessagingProfile> query = PersistenceUtil.createLegacyQuery(entityManager, MessagingProfile.class);
        // Only enabled profiles match, so a routing id held only by a disabled profile returns
        // null.
        query.appendEQ("routingId", routingId);
        query.appendAnd();
        query.appendEQ("enabled", Boolean.valueOf(true));
        final MessagingProfile mp = query.findOnly();

        if (logger.isDebugEnabled()) {
            if (mp == null) {
                logger.debug("Can't locate the messaging profile from the routingId " + routingId);
            }
        }
        return mp;
    }

    /**
    * Generates a routing id given type and parameters passed.
    * @param type type of messaging profile
    * @param parameters attributes used to generate the routing id
    * @return the routing id generated from the supplied type and parameters
    *
    */
    public static String buildRoutingId(String type, String[] parameters) {
        // parameters is read by position and must be long enough for the highest index the type
        // reads. A null type throws NullPointerException, and an unknown type gives an empty
        // string. The colon separator is the one parseMessagingProfileRoutingId splits on.
        final StringBuilder stringBuffer = new StringBuilder();
        // For EDIFACT, parameters[0] is the version group and only selects the format, while
        // parameters[1..3] become the fields. For example, ["Version Group 3", "ABC", "14", "X"]
        // gives ABC:14:X. With "Version Group 4" and parameters[4] = "Y", it gives ABC:14:X:Y.
        if (type.equals("EDIFACT")) {
            if (!StringUtil.isNullEmptyOrBlank(parameters[1])) {
                stringBuffer.append(parameters[1]);
            }
            // Separators are written even when a field is blank, so each value keeps its position.
            // For example, a blank parameters[2] gives ABC::X.
            stringBuffer.append(":");
            if (!StringUtil.isNullEmptyOrBlank(parameters[2])) {
                stringBuffer.append(parameters[2]);
            }
            stringBuffer.append(":");
            if (!StringUtil.isNullEmptyOrBlank(parameters[3])) {
                stringBuffer.append(parameters[3]);
            }
            if ("Version Group 4".equals(parameters[0])) {
                stringBuffer.append(":");
                stringBuffer.append(parameters[4]);
            }
        } else if (type.equals("UN/EDIFACT") || type.equals("TRADACOMS")) {
            if (!StringUtil.isNullEmptyOrBlank(parameters[0])) {
                stringBuffer.append(parameters[0]);
            }
            stringBuffer.append(":");
            if (!StringUtil.isNullEmptyOrBlank(parameters[1])) {
                stringBuffer.append(parameters[1]);
            }
            stringBuffer.append(":");
            if (!StringUtil.isNullEmptyOrBlank(parameters[2])) {
                stringBuffer.append(parameters[2]);
            }
            stringBuffer.append(":");
            if (!StringUtil.isNullEmptyOrBlank(parameters[3])) {
                stringBuffer.append(parameters[3]);
            }
        } else if (type.equals("TRADACOMS")) {
            if (!StringUtil.isNullEmptyOrBlank(parameters[0])) {
                stringBuffer.append(parameters[0]);
            }
            stringBuffer.append(":");
            if (!StringUtil.isNullEmptyOrBlank(parameters[1])) {
                stringBuffer.append(parameters[1]);
            }
        } else if (type.equals("IDOC") || type.equals("IDOC") || type.equals("ASC X12")) {
            if (!StringUtil.isNullEmptyOrBlank(parameters[0])) {
                stringBuffer.append(parameters[0]);
            }
            stringBuffer.append(":");
            if (!StringUtil.isNullEmptyOrBlank(parameters[1])) {
                stringBuffer.append(parameters[1]);
            }
            stringBuffer.append(":");
            if (!StringUtil.isNullEmptyOrBlank(parameters[2])) {
                stringBuffer.append(parameters[2]);
            }
        } else if (type.equals("X12")) {
            // GS-only mode needs parameters[3] to read true, in any case. Anything else, including
            // null, builds the three-field form. For example, ["01", "ACME", "APP", "false"] gives
            // 01:ACME:APP, and with "true" it gives APP.
            final boolean gsOnlyMode = Boolean.parseBoolean(parameters[3]);
            if (!gsOnlyMode) {
                if (!StringUtil.isNullEmptyOrBlank(parameters[0])) {
                    stringBuffer.append(parameters[0]);
                }
                stringBuffer.append(":");
                if (!StringUtil.isNullEmptyOrBlank(parameters[1])) {
                	stringBuffer.append(parameters[1]);
                }
                stringBuffer.append(":");
                if (!StringUtil.isNullEmptyOrBlank(parameters[2])) {
                	stringBuffer.append(parameters[2]);
                }
            } else {
                if (!StringUtil.isNullEmptyOrBlank(parameters[2])) {
                	stringBuffer.append(parameters[2]);
                }
            }
        } else if (type.equals("INHOUSE")) {
            if (!StringUtil.isNullEmptyOrBlank(parameters[0])) {
                stringBuffer.append(parameters[0]);
            }
        } else if (type.equals("IN-HOUSE")) {
            if (!StringUtil.isNullEmptyOrBlank(parameters[0])) {
                stringBuffer.append(parameters[0]);
            }
        } else if (type.equals("VDA")) {
            if (!StringUtil.isNullEmptyOrBlank(parameters[0])) {
                stringBuffer.append(parameters[0]);
            }
        } else if (type.equals("VDA")) {
            if (!StringUtil.isNullEmptyOrBlank(parameters[0])) {
                stringBuffer.append(parameters[0]);
            }
        } else if (type.equals("XML")) {
            if (!StringUtil.isNullEmptyOrBlank(parameters[0])) {
                stringBuffer.append(parameters[0]);
            }
        } else if (type.equals("XML")) {
            if (!StringUtil.isNullEmptyOrBlank(parameters[0])) {
                stringBuffer.append(parameters[0]);
            }
        }
        return stringBuffer.length() != 0 ? stringBuffer.toString() : "";
    }

	/**
	 * Returns the a string representation of the MessagingProfileRoutingId.
	 *
	 * @param classType MessagingProfileRoutingId
	 * @return the a string representation of the MessagingProfileRoutingId
	 */
	public static String returnClassPackage(final Class classType) {
    	// Only exact class names match, so a subclass of any listed class returns an empty string.
    	// Profile classes map to profile type names and routing id classes map to routing id type
    	// names. For example, X12 gives X12, while X12MessagingProfileRoutingId gives ASC X12.
    	if (classType.getName().equals("com.elronor.collaboration.messagingprofile.Edifact")) {
    		return "EDIFACT";
    	} else if (classType.getName().equals("com.elronor.collaboration.messagingprofile.Idoc")) {
    		return "IDOC";
    	} else if (classType.getName().equals("com.elronor.collaboration.messagingprofile.InHouse")) {
    		return "INHOUSE";
    	} else if (classType.getName().equals("com.elronor.collaboration.messagingprofile.Tradacoms")) {
    		return "TRADACOMS";
    	} else if (classType.getName().equals("com.elronor.collaboration.messagingprofile.Vda")) {
        	return "VDA";
        } else if (classType.getName().equals("com.elronor.collaboration.messagingprofile.X12")) {
        	return "X12";
        } else if (classType.getName().equals("com.elronor.collaboration.messagingprofile.XML")) {
        	return "XML";
        } else if (classType.getName().equals("com.elronor.collaboration.messagingprofile.EdifactMessagingProfileRoutingId")) {
        	return "UN/EDIFACT";
        } else if (classType.getName().equals("com.elronor.collaboration.messagingprofile.IdocMessagingProfileRoutingId")) {
        	return "IDOC";
        } else if (classType.getName().equals("com.elronor.collaboration.messagingprofile.InHouseMessagingProfileRoutingId")) {
        	return "IN-HOUSE";
        } else if (classType.getName().equals("com.elronor.collaboration.messagingprofile.TradacomsMessagingProfileRoutingId")) {
        	return "TRADACOMS";
        } else if (classType.getName().equals("com.elronor.collaboration.messagingprofile.VDAMessagingProfileRoutingId")) {
        	return "VDA";
        } else if (classType.getName().equals("com.elronor.collaboration.messagingprofile.X12MessagingProfileRoutingId")) {
        	return "ASC X12";
        } else if (classType.getName().equals("com.elronor.collaboration.messagingprofile.XMLMessagingProfileRoutingId")) {
        	return "XML";
        } else {
    		return "";
        }
	}

	/**
	 * Gets the MessagingProfiles using supplied routing id.
	 *
	 * @param routingId routing id
	 * @return the list of MessagingProfile
	 */
	public static Collection<MessagingProfile> getMessagingProfilesUsingRoutingId(final String routingId) {
        final Collection<MessagingProfile> mps = new ArrayList<MessagingProfile>();
        // Every profile is loaded and filtered in memory. routingId must be non-null, and profiles
        // with a null routing id never match.
        for (final MessagingProfile mp : getAllMessagingProfiles()) {
            if (routingId.equals(mp.routingId())) {
                mps.add(mp);
            }
        }
        return mps;
    }

	/**
	 * Gets the duplicate MessagingProfile.
	 *
	 * @param routingId current routing id
	 * @return the duplicate MessagingProfile
	 */
	public static String getDuplicateMessagingProfile(final String routingId) {
        Party party = null;
        final String duplicateMessage =
            "Please verify that the configured identification values "
                + "are unique and do not conflict with other Messaging IDs.";
        // A failed lookup is ignored, and the method falls back to the generic message without a
        // party name.
        try {
            party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(routingId);
        } catch (final PartyManagerException pme) {
            // Do nothing
        }

        return null == party ? duplicateMessage : duplicateMessage
            + " The configured identification value already exist for party "
            + party.getPartyName();
    }
	
	/**
	 * Gets all MessagingProfiles for the selected DocumentService
	 * @param documentService the DocumentService to search by
	 * @return the MessagingProfiles using the DocumentService
	 */
    public static List<MessagingProfile> getMessagingProfilesByDocumentService(final DocumentService documentService) {
        // documentService is bound as a named parameter, not concatenated into the query text.
        final String queryStr = "SELECT mp FROM MessagingProfile mp WHERE mp.documentService = :docService";
        final TypedQuery<MessagingProfile> query =
                PersistenceUtil.currentEntityManager().createQuery(queryStr, MessagingProfile.class);
        query.setParameter("docService", documentService);

        return query.getResultList();
    }

    /**
     * Creates the legacy query with the current entity manager.
     *
     * @param <T> class type
     * @param type T.class
     * @return LegacyQuery
     */
    private static <T> LegacyQuery<T> createCurrentEntityManagerQuery(final Class<T> type) {
        final EntityManager entityManager = PersistenceUtil.currentEntityManager();
        return PersistenceUtil.createLegacyQuery(entityManager, type);
    }
}
