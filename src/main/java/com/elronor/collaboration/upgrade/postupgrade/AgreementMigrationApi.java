package com.elronor.collaboration.upgrade.postupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.DocumentProfileAttribute;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.MessagingExtension;
import com.elronor.collaboration.MessagingProfileAttribute;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.PropertyTemplate;
import com.elronor.collaboration.PropertyTemplateManager;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.agreements.AckEnvelopingMode;
import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.agreements.AgreementInfo;
import com.elronor.collaboration.agreements.AgreementStandard;
import com.elronor.collaboration.agreements.AgreementsApi;
import com.elronor.collaboration.agreements.DocumentAgreement;
import com.elronor.collaboration.agreements.DocumentAgreementApi;
import com.elronor.collaboration.agreements.DocumentAgreementOutput;
import com.elronor.collaboration.agreements.EdifactAgreement;
import com.elronor.collaboration.agreements.EdifactDocumentAgreement;
import com.elronor.collaboration.agreements.IdocAgreement;
import com.elronor.collaboration.agreements.IdocDocumentAgreement;
import com.elronor.collaboration.agreements.InHouseAgreement;
import com.elronor.collaboration.agreements.TradacomsAgreement;
import com.elronor.collaboration.agreements.VdaAgreement;
import com.elronor.collaboration.agreements.X12Agreement;
import com.elronor.collaboration.agreements.X12GroupingAgreement;
import com.elronor.collaboration.agreements.XMLAgreement;
import com.elronor.collaboration.messagingids.EdifactMessagingId;
import com.elronor.collaboration.messagingids.IdocMessagingId;
import com.elronor.collaboration.messagingids.InHouseMessagingId;
import com.elronor.collaboration.messagingids.MessagingId;
import com.elronor.collaboration.messagingids.MessagingIdApi;
import com.elronor.collaboration.messagingids.MessagingIdExtension;
import com.elronor.collaboration.messagingids.TradacomsMessagingId;
import com.elronor.collaboration.messagingids.VdaMessagingId;
import com.elronor.collaboration.messagingids.X12MessagingId;
import com.elronor.collaboration.messagingids.XMLMessagingId;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.messagingprofile.DocumentProfile;
import com.elronor.collaboration.messagingprofile.DocumentProfileOutput;
import com.elronor.collaboration.messagingprofile.DocumentProfilesApi;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.messagingprofile.DocumentServiceOutput;
import com.elronor.collaboration.messagingprofile.Edifact;
import com.elronor.collaboration.messagingprofile.EdifactMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.Idoc;
import com.elronor.collaboration.messagingprofile.IdocDocumentProfile;
import com.elronor.collaboration.messagingprofile.IdocMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.InHouse;
import com.elronor.collaboration.messagingprofile.InHouseMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.MessagingProfile;
import com.elronor.collaboration.messagingprofile.MessagingProfileOutput;
import com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.messagingprofile.PartnerDocumentService;
import com.elronor.collaboration.messagingprofile.Tradacoms;
import com.elronor.collaboration.messagingprofile.TradacomsMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.VDAMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.Vda;
import com.elronor.collaboration.messagingprofile.X12;
import com.elronor.collaboration.messagingprofile.X12MessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.XML;
import com.elronor.collaboration.messagingprofile.XMLMessagingProfileRoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.TuningParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Upgrade-time migration of messaging profiles, routing ids and messaging ids into agreements,
 * with state carried between calls on the same instance. disableDuplicateMessagingProfiles fills
 * basePartyMap, which portOverDocumentProfiles and manageDuplicateRoutingIds read. The no-argument
 * createCommunityMessagingProfiles creates mapEntireInterchangeMap, which the X12 and EDIFACT
 * inbound setup reads. createAgreement fills the name maps that checkOBAgreementsForEnveloping
 * reads. Until its filling method has run, a map is null or empty.
 */
public class AgreementMigrationApi
{
    /** Logger. */
    private static final Logger logger = Logger.getLogger(AgreementMigrationApi.class);

    /** Constant variables. */
    private static final int COMMIT_BLOCK_SIZE = 100;

    /** Constant String for logging warnings. */
    public static final String AGREEMENT_NOT_CREATED = "Agreement not created - ";

    /** SQL to get messaging profiles that were disabled as a result of conflicting documen profile type. */
    private static final String GET_DISABLE_MPS = "select name from messagingprofiles where UniqueIdentifier = ? and enabled = ?";

    /** Document versions that are deprecated by the upgrade. */
    private static final String[] DEPRECATED_DOC_VERSIONS =
    {
        "VDA", "T93"
    };

    /** Cache of associated party to routing ids. */
    private Map<String, Party> routingIdHashMap = new HashMap<String, Party>();

    /** Cache of the unique identifier and list of parties and unique identifiers. */
    private Map<String, ArrayList<String>> basePartyMap;

    /** Cache of document profile output oids and the name of the messaging profile it enveloped to. */
    private Map<String, String> envelopingMap = new HashMap<String, String>();

    /** map of outbound agreement names. */
    private Map<String, String> obAgreementNamesMap = new HashMap<String, String>();

    /** Messaging profile name to enabled agreement name. */
    private Map<String, String> messagingProfileToEnabledAgreementMap = new HashMap<String, String>();

    /** Map of agreement name to the suffix number. */
    private Map<String, Long> agreementNameMap;

    /** Map of whether to map entire interchange. */
    private Map<String, Boolean> mapEntireInterchangeMap;

    /** List of disabled document profiles. */
    private List<DocumentProfile> disabledDocumentProfiles = new ArrayList<DocumentProfile>();

    /**
     * Constructor.
     */
    AgreementMigrationApi()
    {
    }

    /************************************************************************
     * 
     * Methods for creating community messaging profiles
     * 
     *******************************************************************************/

    /**
     * Cycle through all of the parties that are of type LocalParty and create a message profile for each of the
     * routing ids, then set the default messaging id flag on the party's messaging profiles.
     * 
     * @throws PartyManagerException
     *             PartyManagerException if not able to get parties
     * @throws B2BiException
     *             B2BiException if technical problem with the algorithm
     */
    public void createCommunityMessagingProfiles() throws PartyManagerException, B2BiException
    {
        // For each community, messaging profile routing ids become messaging profiles in one
        // transaction. The default flag is then recomputed for every profile of the party in a
        // second transaction. Only PartyManagerException is caught here, so a B2BiException from
        // profile creation leaves the loop and reaches the caller.
        try
        {
            // This map is recreated on every run. createMessagingIdStandard adds one entry per
            // EDIFACT or X12 profile it builds, keyed by profile name.
            mapEntireInterchangeMap = new HashMap<String, Boolean>();

            Collection<LocalParty> localParties = PartyManagerFactory.getPartyManager().getLocalParties();
            for (LocalParty localParty : localParties)
            {
                List<MessagingProfileRoutingId> messagingProfileRoutingIdList = localParty.getMessagingProfileRoutingIds();

                // Parties with an empty list are skipped because the two-argument overload clears
                // the list after migrating it, so a party already migrated creates no profiles
                // again.
                if (!messagingProfileRoutingIdList.isEmpty())
                {
                    createCommunityMessagingProfiles(localParty, messagingProfileRoutingIdList);
                }

                /*
                 * if the messaging profiles already exist on the party (because they have just been ported), then set
                 * the default routing id
                 */
                Collection<MessagingProfile> messagingProfiles = MessagingProfilesApi.getMessagingProfiles(localParty.getObjectIdAsString());

                // This also runs for parties whose profiles were created in an earlier run, so
                // their default flags are recomputed each time.
                if (!messagingProfiles.isEmpty())
                {
                    PersistenceUtil.currentEntityManager().getTransaction().begin();

                    for (MessagingProfile messagingProfile : messagingProfiles)
                    {
                        // A profile is flagged default when no current default of its type is
                        // found for the party, and the flag is cleared otherwise.
                        messagingProfile.setDefaultMessagingID(null == MessagingProfilesApi.getCurrentDefaultByType(localParty.getObjectIdAsString(),
                                messagingProfile));
                    }

                    PersistenceUtil.currentEntityManager().getTransaction().commit();
                }
            }
        }
        catch (PartyManagerException pme)
        {
            logger.error("Could not get complete collection of the communities.", pme);
        }
    }

    /**
     * Migrate the messaging profile routing ids of a community over to messaging profiles.
     * 
     * @param localParty
     *            LocalParty that is the owning object for the messaging ids
     * @param messagingProfileRoutingIdList
     *            List<MessagingProfileRoutingId> for the community
     * @throws PartyManagerException
     *             PartyManagerException if not able to get parties
     * @throws B2BiException
     *             B2BiException if technical problem with the algorithm
     */
    public void createCommunityMessagingProfiles(LocalParty localParty,
            List<MessagingProfileRoutingId> messagingProfileRoutingIdList) throws PartyManagerException, B2BiException
    {
        // All profiles of one community and its optional default routing id are created in this
        // one transaction, and nothing of it is committed before the commit at the end.
        PersistenceUtil.currentEntityManager().getTransaction().begin();

        int index = 0;
        for (MessagingProfileRoutingId messagingProfileRoutingId : messagingProfileRoutingIdList)
        {
            // The index is incremented before use, so the first profile gets 1. It counts across
            // all standards: "<party> EDIFACT-1", "<party> X12-2" and so on.
            index++;
            // This always passes true, so an EDIFACT routing id without an internal
            // subidentification becomes a Version Group 3 profile.
            createMessagingProfile(localParty, messagingProfileRoutingId, index, true);
        }
        // The list is cleared after migration, and the no-argument caller skips parties whose list
        // is empty. This keeps one party's routing ids from being migrated twice.
        localParty.getMessagingProfileRoutingIds().clear();

        // A default routing id is generated when the party has no routing ids at all or none
        // marked default.
        if (localParty.getRoutingIds().isEmpty() || null == localParty.getDefaultRoutingId())
        {
            createCommunityDefaultRoutingId(localParty);
        }

        PersistenceUtil.currentEntityManager().getTransaction().commit();
    }

    /**
     * Create a routing id named: ZZ<party name>index.
     * 
     * @param localParty
     *            party to whom to create the routing id
     */
    private void createCommunityDefaultRoutingId(LocalParty localParty)
    {
        // Candidates are "ZZ" plus the party name with spaces turned into underscores, plus a
        // counter from 1 to 499. The loop stops at the first candidate addRoutingId accepts; for a
        // party named "My Community" the first candidate is "ZZMy_Community1". If all 499
        // candidates are refused, no routing id is added and nothing is logged.
        int index = 1;
        int finalIndex = 500;

        while (index < finalIndex)
        {
            String routingIdName = localParty.getPartyName().replace(' ', '_');

            // The post-increment means this candidate uses the current index and the next pass
            // tries the following one.
            if (localParty.addRoutingId(new RoutingId(null, "ZZ" + routingIdName + index++)))
            {
                break;
            }
        }
    }

    /**
     * Create a messaging profile from a messaging profile routing id of a party.
     * 
     * @param localParty
     *            LocalParty
     * @param messagingProfileRoutingId
     *            MessagingProfileRoutingId
     * @param index
     *            index of the current messaging profile being created on the party.
     * @param edifactV3
     *            If true, create syntax version group 3 if messaging id is without internal subid.
     * @throws B2BiException
     *             if upgrade algorithm fails
     */
    private void createMessagingProfile(LocalParty localParty, MessagingProfileRoutingId messagingProfileRoutingId, int index, boolean edifactV3)
            throws B2BiException
    {
        // The extension is looked up once, and the new profile is added to it only after it has
        // been persisted.
        MessagingExtension messagingExtension = MessagingExtension.forParty(localParty);

        String messagingStandard = getStandard(messagingProfileRoutingId);

        MessagingProfile messagingProfile = createMessagingIdStandard(localParty, messagingProfileRoutingId, messagingStandard,
                getMigratedMessagingIdName(localParty, messagingStandard, index), messagingExtension, edifactV3);

        // This is called only after createMessagingIdStandard has filled the identification
        // fields; keep it after them.
        messagingProfile.buildAgreementIdentifier(messagingProfile.routingId());

        messagingProfile.setType(messagingStandard);
        messagingProfile.setMessagingStandardDescription(messagingStandard);
        messagingProfile.persist();

        messagingExtension.addMessagingProfile(messagingProfile);
    }

    /**
     * Go through each routing id and disable it if it is not associated with base party.
     * 
     * @param communityPartnerList
     *            - Map<String, ArrayList<String>> containing the community name and a list of partners that are on the
     *            community
     * @throws SQLException
     *             SQLException if unable to get collection through SQL query
     */
    public void disableDuplicateMessagingProfiles(Map<String, ArrayList<String>> communityPartnerList) throws SQLException
    {
        // Both caches are reset on each call. basePartyMap is what portOverDocumentProfiles and
        // deleteDuplicateRoutingIds iterate afterwards.
        routingIdHashMap = new HashMap<String, Party>();
        basePartyMap = new HashMap<String, ArrayList<String>>();

        /* Create SQL queries to execute */
        String msgProfilesQuery = "select MP1.oid, MP1.uniqueidentifier, MP2.numoccur, MP1.owningmessagingextensionoid, ME.associatedpartyoid "
                + "from MESSAGINGPROFILES MP1 JOIN( select uniqueidentifier, count(uniqueidentifier) as "
                + "numoccur from MESSAGINGPROFILES group by uniqueidentifier "
                + "having (count(uniqueidentifier) > 1)) MP2 on MP1.uniqueidentifier = MP2.uniqueidentifier JOIN(select oid, associatedpartyoid "
                + "from messagingextensions) ME on MP1.owningmessagingextensionoid = ME.oid order by MP1.UNIQUEIDENTIFIER";

        String updateEnableStatusStmt = "UPDATE  MESSAGINGPROFILES SET enabled = ? WHERE OID = ?";

        Statement selectStmt = null;
        ResultSet queryResults = null;
        PreparedStatement updateStmt = null;
        Connection connection = null;

        try
        {
            connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
            selectStmt = connection.createStatement();
            // The query returns only profiles whose unique identifier occurs more than once. Each
            // row carries numoccur, the size of its group, and the owning party oid. Rows are
            // ordered by unique identifier so that each group arrives contiguously, and the
            // grouping loop below depends on that order.
            queryResults = selectStmt.executeQuery(msgProfilesQuery);

            updateStmt = connection.prepareStatement(updateEnableStatusStmt);

            boolean gotNumOccurRow = false;

            int numOfOccurCount = 0;
            int numOccurRow = 0;

            boolean gotTempOid = false;
            long tempOid = 0;
            String tempOwningParty = "";
            String tempUniqueIdentifier = "";
            String vpOwningParty = "";
            String vpUniqueIdentifier = "";
            long vpOid = 0;

            boolean enabledOneRow = false;

            // Rows arrive in groups: numoccur is read from the first row of a group, and rows are
            // counted until that many have been seen. For identifier X held by three profiles,
            // rows 1 to 3 form one group, and the state below is reset after row 3.
            while (queryResults.next())
            {
                if (!gotNumOccurRow)
                {
                    numOccurRow = Integer.parseInt(queryResults.getString("numoccur"));
                    gotNumOccurRow = true;
                }

                long oid = queryResults.getLong("OID");
                String owningParty = queryResults.getString("associatedpartyoid");
                String uniqueIdentifier = queryResults.getString("uniqueidentifier");

                // The first row of each group is remembered as the fallback to keep enabled when
                // no row's owner qualifies.
                if (!gotTempOid)
                {
                    tempOid = oid;
                    tempOwningParty = owningParty;
                    tempUniqueIdentifier = uniqueIdentifier;
                    gotTempOid = true;
                }

                // A row stays enabled only when its owning party's name is a key of
                // communityPartnerList. Every other row of the group is disabled, and more than
                // one row of a group can end up enabled this way.
                if (isVirtualPartner(owningParty, communityPartnerList))
                {
                    updateStmt.setBoolean(1, true);
                    enabledOneRow = true;
                    vpUniqueIdentifier = uniqueIdentifier;
                    vpOwningParty = owningParty;
                    vpOid = oid;
                }
                else
                {
                    updateStmt.setBoolean(1, false);
                }

                updateStmt.setLong(2, oid);
                // Each update executes immediately on the same connection, and nothing is
                // committed until the whole result set has been processed.
                updateStmt.execute();
                numOfOccurCount++;

                if (numOfOccurCount == numOccurRow)
                {
                    // When no owner qualified, the first row of the group is enabled again, so
                    // every group keeps at least one enabled profile. Example: three profiles with
                    // identifier X and no qualifying owner are all disabled, then the first is
                    // re-enabled.
                    if (!enabledOneRow)
                    {
                        updateStmt.setBoolean(1, true);
                        updateStmt.setLong(2, tempOid);
                        updateStmt.execute();
                    }

                    // The stored pair is [unique identifier, owning party oid] of the kept row.
                    // That is the first row when nothing qualified, and otherwise the last
                    // qualifying row. portOverDocumentProfiles reads index 0, and
                    // deleteDuplicateRoutingIds reads both.
                    ArrayList<String> values = new ArrayList<String>(2);
                    values.add(!enabledOneRow ? tempUniqueIdentifier : vpUniqueIdentifier);
                    values.add(!enabledOneRow ? tempOwningParty : vpOwningParty);

                    // The key is the oid of the first row when nothing qualified, and otherwise
                    // the oid of the last qualifying row.
                    long baseOid = !enabledOneRow ? tempOid : vpOid;
                    basePartyMap.put(Long.toString(baseOid), values);

                    // All per-group state is reset here so the next row starts a new group.
                    gotTempOid = false;
                    tempOid = 0;

                    enabledOneRow = false;

                    gotNumOccurRow = false;

                    numOfOccurCount = 0;
                }
            }

            // A single commit covers every update of the run, so any exception before it rolls
            // back all of them.
            connection.commit();

            /* Evict the entity manager of the disabled messaging profile field(s) */
            PersistenceUtil.evictAll(PersistenceUtil.currentEntityManager(), MessagingProfile.class);
        }
        catch (Exception e)
        {
            // Failures are logged and not rethrown, and basePartyMap keeps whatever groups were
            // recorded before the failure.
            logger.warn("Unsuccessful in disabling duplicate messaging ids", e);
            GIDBUtil.rollback(connection);
        }
        finally
        {
            GIDBUtil.close(queryResults);
            GIDBUtil.close(selectStmt);
            GIDBUtil.close(updateStmt);
            GIDBUtil.close(connection);
        }
    }

    /**
     * Port over document profiles to the base partner's messaging profiles.
     * 
     * @throws SQLException
     *             if SQLException from getting the document profiles
     */
    public void portOverDocumentProfiles() throws SQLException
    {
        // The list is reset so that it holds only profiles disabled by this run.
        // createDocumentAgreements uses it to decide which document agreements may be re-enabled.
        disabledDocumentProfiles.clear();

        /* Get connection for select the document profiles based on disabled unique identifier from create msg id's */
        Connection connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
        PreparedStatement selectStmt = null;
        ResultSet queryResults = null;

        /* Create a SQL statement to get all of the old document profiles from the disabled mp's */
        for (Map.Entry<String, ArrayList<String>> entry : basePartyMap.entrySet())
        {
            // The key is the oid of the kept messaging profile, and value index 0 is its unique
            // identifier. Document profiles of every disabled profile sharing that identifier are
            // copied onto the kept one. basePartyMap exists only after
            // disableDuplicateMessagingProfiles has run on this instance.
            long mpOid = Long.valueOf(entry.getKey());
            List<String> values = entry.getValue();
            String uniqueIdentifier = values.get(0);

            String selectDocProfStmt = "select dp.OID, dp.ENABLED, dp.DOCUMENT, dp.TYPE, dp.DELIVERYPROFILE, dp.OWNINGMESSAGINGPROFILEOID, "
                    + "dp.DOCUMENTSERVICEOID, dp.USEENVELOPINGPROFILE, dp.CLASS, dp.DETECTBGMCONTENT, dp.BGMDOCNAMECODE from DOCUMENTPROFILES dp, "
                    + "MESSAGINGPROFILES mp where dp.OWNINGMESSAGINGPROFILEOID = mp.OID and mp.UNIQUEIDENTIFIER = ? and mp.ENABLED = 0";

            try
            {
                // A new statement is prepared for each base profile, and the shared connection is
                // closed only after all entries are processed.
                selectStmt = connection.prepareStatement(selectDocProfStmt);
                selectStmt.setString(1, uniqueIdentifier);

                queryResults = selectStmt.executeQuery();

                while (queryResults.next())
                {
                    // Each row is handled in its own transaction inside insertDocumentProfile, so
                    // a failing row does not undo rows already committed.
                    insertDocumentProfile(queryResults, mpOid);
                }
            }
            finally
            {
                GIDBUtil.close(queryResults);
                GIDBUtil.close(selectStmt);
            }
        }

        GIDBUtil.close(connection);
        // Every cached entity is evicted so later steps of the upgrade read the copied profiles
        // from the database.
        PersistenceUtil.evictAll(PersistenceUtil.currentEntityManager());
    }

    /**
     * Inserts the document profile if it is the keeper of a duplicate uniqueidentifier.
     * 
     * @param queryResults
     *            ResultSet
     * @param oid
     *            Long
     * 
     *            CHECKSTYLE:OFF - TODO: Refactor this method.
     */
    private void insertDocumentProfile(ResultSet queryResults, Long oid)
    // CHECKSTYLE:ON
    {
        // Copies one document profile row from a disabled messaging profile onto the base profile,
        // unless the base already has a profile of that type. In both cases the source profile is
        // disabled and the change is committed.
        try
        {
            String document = queryResults.getString("DOCUMENT");
            String type = queryResults.getString("TYPE");
            DocumentService documentService = DocumentServiceApi.getInstance().getDocumentServiceByOid(queryResults.getLong("DOCUMENTSERVICEOID"));
            String deliveryProfile = queryResults.getString("DELIVERYPROFILE");

            // oid is the base profile's oid from basePartyMap, not the oid of the row being
            // copied.
            MessagingProfile owningMessagingProfile = MessagingProfilesApi.getMessagingProfileByOid(oid);

            PersistenceUtil.currentEntityManager().getTransaction().begin();
            // Existence is judged by type alone, so a different document name does not make the
            // row a new profile.
            boolean exists = doesDocumentProfileExist(owningMessagingProfile, type);
            if (exists)
            {
                // Passing true selects the "already exists" wording of the log message instead of
                // "moved over".
                disableLosingDocumentProfile(queryResults, owningMessagingProfile, true);
                PersistenceUtil.currentEntityManager().getTransaction().commit();
                return;
            }
            // The name changes only when a profile with the same document and type already exists
            // on the target.
            document = returnValidDocumentProfileName(document, type, owningMessagingProfile);

            DocumentProfile documentProfile = new DocumentProfile(document, type, documentService, deliveryProfile, owningMessagingProfile);

            documentProfile.setEnabled(queryResults.getBoolean("ENABLED"));
            documentProfile.setUseEnvelopingProfile(queryResults.getBoolean("USEENVELOPINGPROFILE"));
            documentProfile.setDetectBGMContent(queryResults.getBoolean("DETECTBGMCONTENT"));
            documentProfile.setBgmDocNameCode(queryResults.getString("BGMDOCNAMECODE"));

            // create document profile output
            long oldDpOid = queryResults.getLong("OID");
            // Outputs are read by the old profile's oid and attached to the new profile before it
            // is persisted.
            portOverDocumentProfileOutput(documentProfile, oldDpOid);

            PersistenceUtil.currentEntityManager().persist(documentProfile);

            if (logger.isInfoEnabled())
            {
                logger.info("Added document profile to " + MessagingProfilesApi.getMessagingProfileByOid(oid.longValue()).getName() + " with document "
                        + documentProfile.getDocument() + " and type " + documentProfile.getType());
            }
            // The source row is disabled only after the copy is persisted, inside the same
            // transaction.
            disableLosingDocumentProfile(queryResults, owningMessagingProfile, false);

            PersistenceUtil.currentEntityManager().getTransaction().commit();
        }
        catch (SQLException sqlEx)
        {
            // Only SQLException is caught; the failing row is skipped and the caller's loop moves
            // on.
            logger.warn("Not able to create document profile", sqlEx);
        }
    }

    /**
     * Disable the document profile that was moved to another messaging profile or already exists on it.
     * 
     * @param queryResults
     *            ResultSet
     * @param owningMessagingProfile
     *            MessagingProfile
     * @param exists
     *            boolean
     * @throws SQLException
     *             if parent sql method throws SQLException.
     */
    private void disableLosingDocumentProfile(ResultSet queryResults, MessagingProfile owningMessagingProfile, boolean exists) throws SQLException
    {
        // The source profile is reloaded through the entity manager by the oid of the current
        // result row.
        long oid = queryResults.getLong("OID");
        DocumentProfile documentProfile = DocumentProfilesApi.getDocumentProfileByOid(oid);

        // Only profiles that were enabled are recorded. createDocumentAgreements re-enables just
        // those, and profiles already disabled before the upgrade stay disabled.
        if (documentProfile.isEnabled())
        {
            disabledDocumentProfiles.add(documentProfile);
        }

        documentProfile.setEnabled(false);

        logger.warn(exists ? "Disabled document profile " + documentProfile.getDocument() + " because it already exists on "
                + owningMessagingProfile.getName() : "Disabled document profile " + documentProfile.getDocument() + " because it was moved over to "
                + owningMessagingProfile.getName());
    }

    /**
     * Add (copy) to document profile name until it is unique on the owning messaging profile.
     * 
     * @param document
     *            String
     * @param type
     *            String
     * @param mpOid
     *            MessagingProfile
     * @return String
     */
    private String returnValidDocumentProfileName(String document, String type, MessagingProfile mpOid)
    {
        // The suffix is always appended to the original name, never to the previous candidate.
        // Example: with "Invoice" taken, the next tries are "Invoice - Copy1" and then "Invoice -
        // Copy2". getProperDocumentAgreementVersion cuts at the last " - Copy" to recover the
        // original name.
        String uniqueName = document;
        int index = 1;
        while (!DocumentProfilesApi.getDocumentProfileByDocumentAndType(uniqueName, type, mpOid).isEmpty())
        {
            uniqueName = document.concat(" - Copy").concat(String.valueOf(index++));
        }

        return uniqueName;
    }

    /**
     * Add document profile output to document profile.
     * 
     * @param newDp
     *            DocumentProfile
     * @param oldDpOid
     *            long
     */
    private void portOverDocumentProfileOutput(DocumentProfile newDp, long oldDpOid)
    {
        String getDPOutputStr = "select * from DocumentProfileOutputs where OwningDocumentProfileOID = ?";

        // This uses its own connection, closed in finally. A failure is logged, and the new
        // profile keeps whatever outputs were added before it.
        Connection connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
        PreparedStatement selectStmt = null;
        ResultSet queryResults = null;

        try
        {
            selectStmt = connection.prepareStatement(getDPOutputStr);
            selectStmt.setLong(1, oldDpOid);
            queryResults = selectStmt.executeQuery();
            while (queryResults.next())
            {
                createDocumentProfileOutput(queryResults, newDp);
            }
        }

        catch (SQLException sqlEx)
        {
            logger.warn("Could not get document profile output for document profile " + newDp.getDocument() + " " + newDp.getType(), sqlEx);
        }
        finally
        {
            GIDBUtil.close(queryResults);
            GIDBUtil.close(selectStmt);
            GIDBUtil.close(connection);
        }
    }

    /**
     * Create the document profile output.
     * 
     * @param queryResults
     *            ResultSet
     * @param documentProfile
     *            DocumentProfile
     */
    private void createDocumentProfileOutput(ResultSet queryResults, DocumentProfile documentProfile)
    {
        DocumentProfileOutput documentProfileOutput;
        try
        {
            // One DocumentProfileOutput is built per output row of the old profile, copied field
            // by field.
            documentProfileOutput = new DocumentProfileOutput(queryResults.getString("Name"));

            documentProfileOutput.setUseEnvelopingProfile(queryResults.getBoolean("UseEnvelopingProfile"));
            documentProfileOutput.setDeliveryProfile(queryResults.getString("DeliveryProfile"));

            documentProfileOutput.setSpecifyDeliveryExchange(queryResults.getBoolean("SpecifyDeliveryExchange"));
            documentProfileOutput.setDeliveryExchangeOverrideId(queryResults.getString("DeliveryExchangeOverrideId"));
            // getLong returns 0 when the ExchangePointOID column is NULL, so the lookup is then
            // made with "0".
            documentProfileOutput.setDeliveryExchange(ExchangePointManager.getInstance().getExchangePoint(Long.toString(queryResults.getLong(
                    "ExchangePointOID"))));

            documentProfile.addDocumentProfileOutput(documentProfileOutput);
        }
        catch (ExchangePointManagerException | SQLException ex)
        {
            // A failing output is logged and skipped, and the document profile is still persisted
            // without it.
            logger.warn("Could not create document profile output for document profile " + documentProfile.getDocument() + " " + documentProfile.getType(),
                    ex);
        }
    }

    /**
     * Check whether the document profile exists.
     * 
     * @param messagingProfile
     *            MessagingProfile
     * @param type
     *            String
     * @return true if it exists, false otherwise.
     */
    private boolean doesDocumentProfileExist(MessagingProfile messagingProfile, String type)
    {
        // Only the type is compared, and the first profile of the same type counts as a match.
        List<DocumentProfile> winningDocumentProfiles = messagingProfile.getDocumentProfiles();

        for (DocumentProfile winningDocumentProfile : winningDocumentProfiles)
        {
            if (winningDocumentProfile.getType().equals(type))
            {
                if (logger.isInfoEnabled())
                {
                    logger.info("Messaging profile " + messagingProfile.getName()
                            + " already has this document profile.  Do not add the document profile");
                }

                return true;
            }
        }

        return false;
    }

    /**********************************************************************************
     * 
     * Methods for disabling duplicate routing ids and creating a routing id for the cco
     * 
     **********************************************************************************/

    /**
     * Delete the duplicate routing ids and call the method that creates a routing id for the base partner.
     */
    public void manageDuplicateRoutingIds()
    {
        // Deletion runs before creation so the base party's routing id is added back after copies
        // held by other parties are removed. createRoutingIdForBasePartner runs even if deletion
        // failed, and then only uses entries whose delete succeeded.
        try
        {
            deleteDuplicateRoutingIds();
        }
        catch (SQLException sqlEx)
        {
            logger.warn("Could not delete duplicate routing ids", sqlEx);
        }

        createRoutingIdForBasePartner();
    }

    /**
     * Delete the duplicate routing id.
     * 
     * @throws SQLException
     *             SQLException
     */
    private void deleteDuplicateRoutingIds() throws SQLException
    {
        // For each basePartyMap entry, that routing id is removed from every party except the base
        // party and then recorded in routingIdHashMap for re-adding.
        Connection connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
        String deleteRoutingIdStmt = "DELETE from RoutingIds where RoutingId = ? and PartyOID != ?";

        PreparedStatement deleteStmt = null;

        /* Cycle through each of the duplicate routing ids */
        for (Map.Entry<String, ArrayList<String>> entry : basePartyMap.entrySet())
        {
            List<String> values = entry.getValue();
            String uniqueIdentifier = values.get(0);
            String partyOid = values.get(1);

            Party party;
            try
            {
                // The party is looked up from the owning party oid stored at value index 1.
                party = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(partyOid));
            }
            catch (PartyManagerException pme)
            {
                logger.error("Was not able to get party to continue deletion of routing ids", pme);
                // A party lookup failure stops the whole pass, and later entries are not
                // processed.
                return;
            }

            try
            {
                deleteStmt = connection.prepareStatement(deleteRoutingIdStmt);
                deleteStmt.setString(1, uniqueIdentifier);
                // The base party's persistence id marks the one row kept for this routing id.
                deleteStmt.setLong(2, party.getJpaId());

                int count = deleteStmt.executeUpdate();

                if (logger.isInfoEnabled())
                {
                    logger.info("Deleted " + uniqueIdentifier + "(" + count + ") duplicate routing ids from  RoutingIds table.");
                }

                // Only entries whose delete succeeded are recorded for
                // createRoutingIdForBasePartner.
                routingIdHashMap.put(uniqueIdentifier, party);
            }
            catch (Exception e)
            {
                logger.warn("Unsuccessfully removed routing id " + uniqueIdentifier + " from RoutingIds table", e);
                // This rolls back everything uncommitted on the connection, including the deletes
                // of earlier entries, since the commit comes only after the loop.
                GIDBUtil.rollback(connection);
            }
            finally
            {
                GIDBUtil.close(deleteStmt);
            }
        }

        // One commit covers all deletes. Eviction follows because the deletes went through JDBC,
        // not the entity manager.
        connection.commit();
        GIDBUtil.close(connection);
        PersistenceUtil.evictAll(PersistenceUtil.currentEntityManager());
    }

    /**
     * Create the routing one the base partner.
     */
    private void createRoutingIdForBasePartner()
    {
        // All routing ids are added back inside one transaction.
        PersistenceUtil.currentEntityManager().getTransaction().begin();

        for (Map.Entry<String, Party> entry : routingIdHashMap.entrySet())
        {
            String routingIdString = entry.getKey();
            Party party = entry.getValue();

            RoutingId routingId = new RoutingId(null, routingIdString);
            // addRoutingId returns false when the id was not added, and that case is not logged.
            if (party.addRoutingId(routingId, true))
            {
                if (logger.isInfoEnabled())
                {
                    logger.info("Added routing id: " + routingId + " to partner " + party.getPartyName());
                }
            }
        }

        PersistenceUtil.currentEntityManager().getTransaction().commit();
    }

    /**
     * Is the party a partner on the community.
     * 
     * @param owningParty
     *            String
     * @param communityPartnerList
     *            Map<String, ArrayList<String>>
     * @return boolean
     */
    private boolean isVirtualPartner(String owningParty, Map<String, ArrayList<String>> communityPartnerList)
    {
        // This is true only when the owner resolves to a party whose name is a key of
        // communityPartnerList. A lookup failure or a missing party gives false, so that row gets
        // disabled.
        try
        {
            Party party = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(owningParty));
            if (null != party)
            {
                if (communityPartnerList.containsKey(party.getPartyName()))
                {
                    return true;
                }
            }
        }
        catch (PartyManagerException pme)
        {
            logger.error("do something here", pme);
            return false;
        }

        return false;
    }

    /********************************************************
     * 
     * Create messaging profiles from messaging ids.
     * 
     ********************************************************/

    /**
     * Check the class of the messaging profile in the table to the special cases and return the appropriate messaging
     * standard.
     * 
     * @param messagingProfileRoutingId
     *            MessagingProfileRoutingId
     * @return String representing the messaging standard
     */
    private String getStandard(MessagingProfileRoutingId messagingProfileRoutingId)
    {
        // Three package labels are shortened. Any other label is returned as is and must equal one
        // of the names createMessagingIdStandard accepts, or that method throws
        // IllegalArgumentException.
        if (MessagingProfilesApi.returnClassPackage(messagingProfileRoutingId.getClass()).equals("UN/EDIFACT"))
        {
            return "EDIFACT";
        }
        else if (MessagingProfilesApi.returnClassPackage(messagingProfileRoutingId.getClass()).equals("IN-HOUSE"))
        {
            return "INHOUSE";
        }
        else if (MessagingProfilesApi.returnClassPackage(messagingProfileRoutingId.getClass()).equals("ASC X12"))
        {
            return "X12";
        }

        return MessagingProfilesApi.returnClassPackage(messagingProfileRoutingId.getClass());
    }

    /**
     * Build the name of the migrated messaging profile from the community name, standard and index.
     * 
     * @param localParty
     *            LocalParty
     * @param standard
     *            String
     * @param i
     *            int
     * @return String the name with index suffix (e.g. name EDIFACT-2)
     */
    private String getMigratedMessagingIdName(LocalParty localParty, String standard, int i)
    {
        // Example: party "My Community", standard "EDIFACT" and index 2 give "My Community
        // EDIFACT-2".
        return localParty.getPartyName() + " " + standard + "-" + i;
    }

    /**
     * Create a messaging profile of the given messaging standard from the messaging profile routing id.
     * 
     * @param localParty
     *            LocalParty
     * @param messagingProfileRoutingId
     *            MessagingProfileRoutingId
     * @param messagingStandard
     *            String
     * @param name
     *            String
     * @param owningMessagingExtension
     *            MessagingExtension
     * @param edifactV3
     *            If true, create syntax version group 3 if messaging id is without internal subid.
     * @return MessagingProfile with appropriate MessagingStandard.
     * @throws IllegalArgumentException
     *             if messagingId cannot be matched to any messaging standard
     */
    // CHECKSTYLE:OFF - TODO: Refactor this method.
    public MessagingProfile createMessagingIdStandard(LocalParty localParty, MessagingProfileRoutingId messagingProfileRoutingId,
            String messagingStandard, String name, MessagingExtension owningMessagingExtension, boolean edifactV3)
    // CHECKSTYLE:ON
    {
        // messagingStandard must fit the routing id's class, since each branch casts to its
        // subclass and a mismatch throws ClassCastException. Only the EDIFACT and X12 branches
        // record the map-entire-interchange flag.
        if ("EDIFACT".equals(messagingStandard))
        {
            EdifactMessagingProfileRoutingId edifactMessagingProfileRoutingId = (EdifactMessagingProfileRoutingId) messagingProfileRoutingId;
            String versionGroup;
            String version;

            // A blank internal subidentification points to Version Group 3, and any value points
            // to Version Group 4.
            if (StringUtil.isNullEmptyOrBlank(edifactMessagingProfileRoutingId.getInternalSubidentification()))
            {
                versionGroup = "Version Group 3";
            }
            else
            {
                versionGroup = "Version Group 4";
            }

            // The resulting pairs are as follows. A blank subid with edifactV3 gives Version Group
            // 3 / Version 1. A blank subid without edifactV3, or any non-blank subid, gives
            // Version Group 4 / Version 4.
            if (versionGroup.equals("Version Group 3") && edifactV3)
            {
                version = "Version 1";
            }
            else
            {
                version = "Version 4";
                versionGroup = "Version Group 4";
            }

            Edifact edifactMessagingProfile = new Edifact(name, messagingStandard, version, versionGroup, owningMessagingExtension);
            edifactMessagingProfile.setIdCodeQualifier(edifactMessagingProfileRoutingId.getQualifier());
            edifactMessagingProfile.setPartnerId(edifactMessagingProfileRoutingId.getIdentification());
            edifactMessagingProfile.setPartnerIdInternalId(edifactMessagingProfileRoutingId.getInternalIdentification());
            edifactMessagingProfile.setPartnerIdInternalSubId(edifactMessagingProfileRoutingId.getInternalSubidentification());
            edifactMessagingProfile.setCommunity(localParty.getPartyName());
            // The flag is keyed by the new profile name, and createEdifactInbound looks it up by
            // the receiving profile's name.
            mapEntireInterchangeMap.put(name, edifactMessagingProfileRoutingId.isMapEntireInterchange());
            return edifactMessagingProfile;
        }
        else if ("IDOC".equals(messagingStandard))
        {
            IdocMessagingProfileRoutingId idocMessagingProfileRoutingId = (IdocMessagingProfileRoutingId) messagingProfileRoutingId;
            Idoc idocMessagingProfile = new Idoc(name, messagingStandard, owningMessagingExtension);
            idocMessagingProfile.setPartnerNumber(idocMessagingProfileRoutingId.getPartnerNumber());
            idocMessagingProfile.setPartnerPort(idocMessagingProfileRoutingId.getPartnerPort());
            idocMessagingProfile.setPartnerType(idocMessagingProfileRoutingId.getPartnerType());
            idocMessagingProfile.setCommunity(localParty.getPartyName());
            return idocMessagingProfile;
        }
        else if ("INHOUSE".equals(messagingStandard))
        {
            InHouseMessagingProfileRoutingId inHouseMessagingProfileRoutingId = (InHouseMessagingProfileRoutingId) messagingProfileRoutingId;
            InHouse inHouseMessagingProfile = new InHouse(name, messagingStandard, owningMessagingExtension);
            inHouseMessagingProfile.setIdentification(inHouseMessagingProfileRoutingId.getIdentification());
            inHouseMessagingProfile.setCommunity(localParty.getPartyName());
            return inHouseMessagingProfile;
        }
        else if ("TRADACOMS".equals(messagingStandard))
        {
            TradacomsMessagingProfileRoutingId tradacomsMessagingProfileRoutingId = (TradacomsMessagingProfileRoutingId) messagingProfileRoutingId;
            Tradacoms tradacomsMessagingProfile = new Tradacoms(name, messagingStandard, owningMessagingExtension);
            tradacomsMessagingProfile.setTransmissionCode(tradacomsMessagingProfileRoutingId.getTransmissionCode());
            tradacomsMessagingProfile.setTransmissionName(tradacomsMessagingProfileRoutingId.getTransmissionName());
            tradacomsMessagingProfile.setTransmissionRef(tradacomsMessagingProfileRoutingId.getTransmissionRef());
            tradacomsMessagingProfile.setApplicationRef(tradacomsMessagingProfileRoutingId.getApplicationId());
            tradacomsMessagingProfile.setCommunity(localParty.getPartyName());
            return tradacomsMessagingProfile;
        }
        else if ("VDA".equals(messagingStandard))
        {
            VDAMessagingProfileRoutingId vdaMessagingProfileRoutingId = (VDAMessagingProfileRoutingId) messagingProfileRoutingId;
            Vda vdaMessagingProfile = new Vda(name, messagingStandard, owningMessagingExtension);

            // Identification keeps at most 9 characters, the same limit buildVdaMessagingId
            // applies. "1234567890" becomes "123456789" and a warning is logged.
            if (vdaMessagingProfileRoutingId.getIdentification().length() > 9)
            {
                logger.warn("Truncating " + vdaMessagingProfileRoutingId.getName() + " identification from "
                        + vdaMessagingProfileRoutingId.getIdentification() + " to " + vdaMessagingProfileRoutingId.getIdentification().substring(0, 9));
                vdaMessagingProfile.setPartnerCode(vdaMessagingProfileRoutingId.getIdentification().substring(0, 9));
            }
            else
            {
                vdaMessagingProfile.setPartnerCode(vdaMessagingProfileRoutingId.getIdentification());
            }
            vdaMessagingProfile.setCommunity(localParty.getPartyName());
            return vdaMessagingProfile;
        }
        else if ("X12".equals(messagingStandard))
        {
            X12MessagingProfileRoutingId x12MessagingProfileRoutingId = (X12MessagingProfileRoutingId) messagingProfileRoutingId;
            X12 x12MessagingProfile = new X12(name, messagingStandard, owningMessagingExtension);
            x12MessagingProfile.setInterchangeSenderIdQualifier(x12MessagingProfileRoutingId.getQualifier());
            x12MessagingProfile.setInterchangeSenderId(x12MessagingProfileRoutingId.getIdentification());
            x12MessagingProfile.setApplicationId(x12MessagingProfileRoutingId.getApplicationId());
            x12MessagingProfile.setGsOnlyMode(x12MessagingProfileRoutingId.isGsOnlyMode());
            x12MessagingProfile.setCommunity(localParty.getPartyName());

            mapEntireInterchangeMap.put(name, x12MessagingProfileRoutingId.isMapEntireInterchange());
            return x12MessagingProfile;
        }
        else if ("XML".equals(messagingStandard))
        {
            XMLMessagingProfileRoutingId xmlMessagingProfileRoutingId = (XMLMessagingProfileRoutingId) messagingProfileRoutingId;
            XML xmlMessagingProfile = new XML(name, messagingStandard, owningMessagingExtension);
            xmlMessagingProfile.setIdentification(xmlMessagingProfileRoutingId.getIdentification());
            xmlMessagingProfile.setCommunity(localParty.getPartyName());
            return xmlMessagingProfile;
        }

        // Reached for any standard other than the seven handled above.
        throw new IllegalArgumentException("Unsupported Messaging ID: " + messagingStandard);
    }

    /********************************************************
     * 
     * Migrate Partner Messaging Profiles to Routing Ids
     * 
     ********************************************************/

    /**
     * call the migration of routing ids for all remote partners.
     */
    public void migratePartnerMessagingProfilesToRoutingIds()
    {
        // Copies each remote partner profile's routing id onto the partner as a RoutingId. Any
        // exception ends the whole run, not just the current partner, and the finally block rolls
        // back the open block.
        try
        {
            for (RemoteParty partner : (Collection<RemoteParty>) PartyManagerFactory.getPartyManager().getRemoteParties())
            {
                // count is kept per partner, so blocks of 100 restart for each partner.
                int count = 0;
                List<MessagingProfile> messagingProfiles = MessagingExtension.forParty(partner).getMessagingProfiles();

                for (MessagingProfile messagingProfile : messagingProfiles)
                {
                    // The transaction is begun lazily, so a partner with no profiles opens none.
                    if (!PersistenceUtil.currentEntityManager().getTransaction().isActive())
                    {
                        PersistenceUtil.currentEntityManager().getTransaction().begin();
                    }

                    RoutingId routingId = new RoutingId(null, messagingProfile.routingId());

                    if (partner.addRoutingId(routingId, true))
                    {
                        if (logger.isInfoEnabled())
                        {
                            logger.info("Added routing id: " + routingId + " to partner " + partner.getPartyName());
                        }
                    }

                    count++;

                    // Every 100 profiles the block is committed and the thread pauses for
                    // COMMIT_BLOCK_SIZE milliseconds.
                    if (count % COMMIT_BLOCK_SIZE == 0)
                    {
                        PersistenceUtil.currentEntityManager().getTransaction().commit();

                        // Give a chance for other threads to run
                        try
                        {
                            Thread.sleep(COMMIT_BLOCK_SIZE);
                        }
                        catch (InterruptedException ie)
                        {}

                        // No new transaction is begun after the last profile, and the final commit
                        // below is guarded by count % 100 != 0 for the same reason. Example: 200
                        // profiles commit at 100 and at 200 and stop. 250 profiles commit at 100
                        // and 200, and the remaining 50 are committed below.
                        if (count < messagingProfiles.size())
                        {
                            PersistenceUtil.currentEntityManager().getTransaction().begin();
                        }
                    }
                }

                // Commit the remaining
                if (count % COMMIT_BLOCK_SIZE != 0)
                {
                    // This commits the final partial block. With no profiles count stays 0,
                    // nothing was begun and nothing is committed.
                    PersistenceUtil.currentEntityManager().getTransaction().commit();
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to migrate partner messaging profiles to routing id", e);
        }
        finally
        {
            if (PersistenceUtil.currentEntityManager().getTransaction().isActive())
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Rolling back the transaction");
                }

                // Any block left open by an exception is rolled back so the next step does not
                // inherit an active transaction.
                PersistenceUtil.currentEntityManager().getTransaction().rollback();
            }
        }
    }

    /**
     * Create semi-anonymous agreements for the remote partners' messaging profiles that are not community specialized,
     * then create explicit agreements between the communities and their partners.
     * 
     * @param communityPartnerList
     *            Map<String, ArrayList<String>>
     * @throws PartyManagerException
     *             PartyManagerException if not able to get parties
     * @throws B2BiException
     *             B2BiException if technical problem with the algorithm
     */
    public void migrateMessagingIdToAgreement(Map<String, ArrayList<String>> communityPartnerList) throws PartyManagerException, B2BiException
    {
        // A fresh map is made per call, so name suffixes restart at each run, and the profile
        // count is only a capacity hint. Semi-anonymous agreements are created first and explicit
        // ones after, both naming through this one map.
        agreementNameMap = new HashMap<String, Long>(MessagingProfilesApi.getAllMessagingProfiles().size());
        createRemotePartnerAgreements();
        createVirtualPartnerAgreements(communityPartnerList);
    }

    /**
     * Create outbound and inbound agreements for messaging ids that do not have specialized community.
     */
    // CHECKSTYLE:OFF - TODO: Refactor this method.
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "Works as intended")
    private void createRemotePartnerAgreements()
    {
        // Holds the name of the last profile attempted, for the error message if a party's loop
        // fails.
        String logMp = null;
        // CHECKSTYLE:ON
        /* Get the remote parties */
        Collection<RemoteParty> remoteParties;
        try
        {
            remoteParties = PartyManagerFactory.getPartyManager().getRemoteParties();
        }
        catch (Exception e)
        {
            logger.error("Failed to get remote parties.  Unable to create remote party agreements", e);
            return;
        }

        // Each remote party has its own try. A failure rolls back that party's uncommitted
        // agreements, and the loop continues with the next party.
        for (RemoteParty remoteParty : remoteParties)
        {
            int count = 0;
            // Parties without profiles are skipped before any transaction is begun.
            if (MessagingExtension.forParty(remoteParty).getMessagingProfiles().isEmpty())
            {
                continue;
            }

            List<MessagingProfile> messagingProfiles = MessagingExtension.forParty(remoteParty).getMessagingProfiles();

            try
            {
                for (MessagingProfile messagingProfile : messagingProfiles)
                {
                    logMp = messagingProfile.getName();
                    /*
                     * Do not migrate messaging profile to a semi-anonymous agreement if it has specialized community
                     */
                    if (messagingProfile.isUseSpecifyCommunity())
                    {
                        // Community-specialized profiles get explicit agreements in
                        // createVirtualPartnerAgreements instead.
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(messagingProfile.getName()
                                    + " is community specialized.  Do not create semi-anonymous agreements.");
                        }
                        continue;
                    }

                    if (!PersistenceUtil.currentEntityManager().getTransaction().isActive())
                    {
                        PersistenceUtil.currentEntityManager().getTransaction().begin();
                    }

                    // The outbound agreement has sender [ANY] with routing id [DEFAULT], and the
                    // remote party as receiver with the profile's routing id. The profile name
                    // goes in as the receiver name, which createAgreement uses to find the
                    // receiving profile.
                    if (createAgreement(messagingProfile.getName(), messagingProfile, "Outbound", "[ANY]", remoteParty.getPartyName(), "[DEFAULT]",
                            messagingProfile.routingId(), null, messagingProfile.getName()))
                    {
                        count++;
                    }

                    // The inbound agreement has the remote party as sender with the profile's
                    // routing id, and receiver [ANY] with [ALL]. No receiver name is given, so
                    // createStandard gets no receiver profile.
                    if (createAgreement(messagingProfile.getName(), messagingProfile, "Inbound", remoteParty.getPartyName(), "[ANY]",
                            messagingProfile.routingId(), "[ALL]", messagingProfile.getName(), null))
                    {
                        count++;
                    }

                    // Nothing was created for this profile, so the block check is skipped. count
                    // holds agreements, up to two per profile.
                    if (count == 0)
                    {
                        continue;
                    }

                    /* Commit every 100 agreements */
                    if (count % COMMIT_BLOCK_SIZE == 0)
                    {
                        // Every 100 agreements are committed, followed by a pause of
                        // COMMIT_BLOCK_SIZE milliseconds.
                        PersistenceUtil.currentEntityManager().getTransaction().commit();
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Created " + count + " semi-anonymous agreements for " + remoteParty.getPartyName() + ".");
                        }

                        // Give a chance for other threads to run
                        try
                        {
                            Thread.sleep(COMMIT_BLOCK_SIZE);
                        }
                        catch (InterruptedException ie)
                        {}

                        if (count < messagingProfiles.size())
                        {
                            PersistenceUtil.currentEntityManager().getTransaction().begin();
                        }
                    }
                } /* End looping messaging profiles */

                // Commit the remaining
                if (count % COMMIT_BLOCK_SIZE != 0)
                {
                    PersistenceUtil.currentEntityManager().getTransaction().commit();

                    if (logger.isInfoEnabled())
                    {
                        logger.info("Finished creating " + count + " semi-anonymous agreements for " + remoteParty.getPartyName() + ".");
                    }
                }
            }
            catch (Exception e)
            {
                StringBuilder stringBuilder = new StringBuilder();
                if (!StringUtil.isNullEmptyOrBlank(logMp))
                {
                    stringBuilder.append(" Attempted to use messaging profile ").append(logMp).append(".");
                }

                stringBuilder.append(" Roll back transaction and continue upgrade.");
                logger.error(stringBuilder.toString(), e);
            }
            finally
            {
                // Anything still uncommitted here is rolled back before the next party.
                if (PersistenceUtil.currentEntityManager().getTransaction().isActive())
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Rolling back the transaction");
                    }

                    PersistenceUtil.currentEntityManager().getTransaction().rollback();
                }
            }
        } /* end looping remote parties. */
    }

    /**
     * Create explict agreements between community partners and community.
     * 
     * @param communityPartnerList
     *            Map<String, ArrayList<String>>
     * @throws B2BiException
     *             B2BiException if received from another method
     */

    // CHECKSTYLE:OFF - TODO: Refactor this method.
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "Works as intended")
    private void createVirtualPartnerAgreements(Map<String, ArrayList<String>> communityPartnerList) throws B2BiException
    // CHECKSTYLE:ON
    {
        // For each pair of a community profile and a community-specialized partner profile that
        // canCreateAgreement accepts, this creates an Inbound agreement (partner to community) and
        // an Outbound agreement (community to partner).
        String commSender = "[NONE]";
        String logReceiver = null;
        String logReceiverMp = null;

        for (Map.Entry<String, ArrayList<String>> entry : communityPartnerList.entrySet())
        {
            try
            {
                commSender = entry.getKey();
                // Communities without an agreement party are skipped.
                if (null == AgreementsApi.getInstance().getAgreementPartyByName(commSender))
                {
                    continue;
                }

                // Map keys are community names and values are the names of their partners, both
                // resolved through the party manager by name.
                List<MessagingProfile> communityMessagingProfileList = MessagingExtension.forParty(
                        PartyManagerFactory.getPartyManager().getPartyByName(commSender)).getMessagingProfiles();

                List<String> parties = entry.getValue();

                if (logger.isInfoEnabled())
                {
                    logger.info(commSender + " has " + communityMessagingProfileList.size() + " messaging ids to iterate through.");
                }

                for (MessagingProfile communityMessagingProfile : communityMessagingProfileList)
                {
                    // This try covers all partners of one community profile. An exception rolls
                    // back their uncommitted agreements, and the loop continues with the next
                    // community profile.
                    try
                    {
                        for (String party : parties)
                        {
                            String standard = StringUtil.isNullEmptyOrBlank(communityMessagingProfile.getMessagingStandard()) ? "" : communityMessagingProfile
                                    .getMessagingStandard();
                            logReceiver = party;
                            // count restarts for each partner, so blocks of 100 are counted per
                            // partner and community profile.
                            int count = 0;
                            List<MessagingProfile> partyMessagingProfileList = MessagingExtension.forParty(
                                    PartyManagerFactory.getPartyManager().getPartyByName(party)).getMessagingProfiles();

                            for (MessagingProfile partyMessagingProfile : partyMessagingProfileList)
                            {
                                logReceiverMp = partyMessagingProfile.getName();
                                if (isCommunitySpecialized(partyMessagingProfile) && canCreateAgreement(partyMessagingProfile, communityMessagingProfile))
                                {
                                    if (!PersistenceUtil.currentEntityManager().getTransaction().isActive())
                                    {
                                        PersistenceUtil.currentEntityManager().getTransaction().begin();
                                    }

                                    // The inbound name is "<partner profile> <community profile>"
                                    // and the outbound name the reverse. returnValidAgreementName
                                    // adds a number when the same name comes up again.
                                    if (createAgreement(partyMessagingProfile.getName() + " " + communityMessagingProfile.getName(), partyMessagingProfile,
                                            "Inbound", party, commSender, partyMessagingProfile.routingId(), communityMessagingProfile.routingId(),
                                            partyMessagingProfile.getName(), communityMessagingProfile.getName()))
                                    {
                                        count++;
                                    }

                                    if (createAgreement(communityMessagingProfile.getName() + " " + partyMessagingProfile.getName(),
                                            communityMessagingProfile, "Outbound", commSender, party, communityMessagingProfile.routingId(),
                                            partyMessagingProfile.routingId(), communityMessagingProfile.getName(), partyMessagingProfile.getName()))
                                    {
                                        count++;
                                    }

                                    if (count == 0)
                                    {
                                        continue;
                                    }

                                    if (count % COMMIT_BLOCK_SIZE == 0)
                                    {
                                        PersistenceUtil.currentEntityManager().getTransaction().commit();
                                        if (logger.isInfoEnabled())
                                        {
                                            logger.info("Created " + count + " explicit " + standard + " agreements between " + commSender + " and " + party
                                                    + ".");
                                        }

                                        // Give a chance for other threads to run
                                        try
                                        {
                                            Thread.sleep(COMMIT_BLOCK_SIZE);
                                        }
                                        catch (InterruptedException ie)
                                        {}

                                        if (count < partyMessagingProfileList.size())
                                        {
                                            PersistenceUtil.currentEntityManager().getTransaction().begin();
                                        }
                                    }
                                }
                            } /* end party messaging profile list loop */

                            // Commit the remaining
                            if (count % COMMIT_BLOCK_SIZE != 0)
                            {
                                PersistenceUtil.currentEntityManager().getTransaction().commit();

                                if (logger.isInfoEnabled())
                                {
                                    logger.info("Finished creating " + count + " explicit " + standard + " agreements for " + commSender + "'s messaging id "
                                            + communityMessagingProfile.getName() + " and " + party + ".");
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        StringBuilder stringBuilder = new StringBuilder();

                        stringBuilder.append("!!!!! Failed to create explicit agreements for ").append(commSender);

                        stringBuilder.append(!StringUtil.isNullEmptyOrBlank(logReceiver) ? " and " + logReceiver + "." : ".");

                        if (null != communityMessagingProfile)
                        {
                            stringBuilder.append(" Attempted to use messaging profiles ").append(communityMessagingProfile.getName());
                        }

                        stringBuilder.append(!StringUtil.isNullEmptyOrBlank(logReceiverMp) ? " and " + logReceiverMp + "." : ".");

                        stringBuilder.append(" Roll back transaction and continue upgrade.");
                        logger.error(stringBuilder.toString(), e);
                    }
                    finally
                    {
                        if (PersistenceUtil.currentEntityManager().getTransaction().isActive())
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("Rolling back the transaction");
                            }

                            PersistenceUtil.currentEntityManager().getTransaction().rollback();
                        }
                    }
                }
            }
            catch (PartyManagerException e)
            {
                // A party lookup failure skips the rest of this community.
                logger.error("Failed to get party " + commSender, e);
            }
        } /* End communityPartnerList loop */
    }

    /**
     * Check whether an agreement can be created between the partner and community messaging profiles.
     * 
     * @param partnerMessagingProfile
     *            MessagingProfile
     * @param communityMessagingProfile
     *            MessagingProfile
     * @return true if can create agreement, false otherwise
     */
    private boolean canCreateAgreement(MessagingProfile partnerMessagingProfile, MessagingProfile communityMessagingProfile)
    {
        // Both profiles must have the same type. EDIFACT pairs also need a matching rebuilt
        // community routing id and the same version group. Other pairs need the partner's stored
        // community profile to equal the community routing id, and X12 pairs also need the same
        // GS-only mode.
        if (communityMessagingProfile.getType().equals(partnerMessagingProfile.getType()))
        {
            if (communityMessagingProfile instanceof Edifact)
            {
                // The partner's stored community reference is split and rebuilt with the community
                // profile's version group in slot 0, then compared with the community routing id.
                if (getTransformedEdifactCommunityMsgProfile(partnerMessagingProfile, communityMessagingProfile).equals(
                        communityMessagingProfile.routingId()))
                {
                    if (!((Edifact) communityMessagingProfile).getVersionGroup().equals(((Edifact) partnerMessagingProfile).getVersionGroup()))
                    {
                        logger.warn("Messaging profile " + communityMessagingProfile.getName() + " and " + "messaging profile "
                                + partnerMessagingProfile.getName() + " have incompatible version groups.  Do not create agreement");
                        return false;
                    }

                    return true;
                }
            }
            else
            {
                if (communityMessagingProfile instanceof X12)
                {
                    if (((X12) communityMessagingProfile).isGsOnlyMode() != ((X12) partnerMessagingProfile).isGsOnlyMode())
                    {
                        logger.warn("Messaging profile " + communityMessagingProfile.getName() + " and " + "messaging profile "
                                + partnerMessagingProfile.getName() + " have incompatible gs only modes.  Do not create agreement");
                        return false;
                    }
                }

                if (partnerMessagingProfile.getCommunityMsgProfile().equals(communityMessagingProfile.routingId()))
                {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Check if the community specialized messaging profile has
     * messagingProfile.useSpecifycommunity, a community name and a community
     * msg profile before creating a full agreement between the messaging
     * profiles.
     * 
     * @param partnerMessagingProfile
     *            MessagingProfile
     * @return boolean true if community specialized, false otherwise.
     */
    private boolean isCommunitySpecialized(MessagingProfile partnerMessagingProfile)
    {
        // All three must hold: the specify-community flag, a non-blank community name and a
        // non-blank community profile reference.
        if (!partnerMessagingProfile.isUseSpecifyCommunity())
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(partnerMessagingProfile.getName() + " is not community specialized.  Do not create agreement.");
            }

            return false;
        }

        if (StringUtil.isNullEmptyOrBlank(partnerMessagingProfile.getCommunity()))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(partnerMessagingProfile.getName() + " is not community specialized.  " + "The community does not exist.  Do not create agreement.");
            }

            return false;
        }

        if (StringUtil.isNullEmptyOrBlank(partnerMessagingProfile.getCommunityMsgProfile()))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(partnerMessagingProfile.getName() + " is not community specialized.  "
                        + "The community routing id no longer exists.  Do not create agreement.");
            }

            return false;
        }

        return true;
    }

    /**
     * Get the community edifact message profile and return the community edifact messaging profile.
     * 
     * @param partnerMessagingProfile
     *            MessagingProfile
     * @param communityMessagingProfile
     *            MessagingProfile
     * @return String containing Version Group and qualifier:id:internalid:internalsubid for edifact
     * 
     */
    private String getTransformedEdifactCommunityMsgProfile(MessagingProfile partnerMessagingProfile, MessagingProfile communityMessagingProfile)
    {
        // Splitting with limit -1 keeps trailing empty parts, so "14:ABC::" gives ["14", "ABC",
        // "", ""]. Without the limit those parts would be dropped and later filled with a single
        // space instead of an empty string.
        String[] communityProfileArray = partnerMessagingProfile.getCommunityMsgProfile().split(":", -1);

        return MessagingProfilesApi.buildRoutingId("EDIFACT", getCommunityProfileSplit(communityMessagingProfile, communityProfileArray, "EDIFACT"));

    }

    /**
     * Get the properly split profile for the messaging standard.
     * 
     * @param mp
     *            MessagingProfile
     * @param communityProfileArray
     *            String[]
     * @param type
     *            String
     * @return String[] with correct messaging id splits
     */
    public String[] getCommunityProfileSplit(MessagingProfile mp, String[] communityProfileArray, String type)
    {
        if (type.equals("EDIFACT"))
        {
            // There are five slots: slot 0 holds the version group and slots 1 to 4 the split
            // parts, and unfilled slots keep a single space. Example: ["14", "ABC"] gives
            // ["Version Group 4", "14", "ABC", " ", " "]. More than four parts make arraycopy
            // throw ArrayIndexOutOfBoundsException.
            String[] params = new String[5];
            Arrays.fill(params, " ");
            params[0] = ((Edifact) mp).getVersionGroup();
            System.arraycopy(communityProfileArray, 0, params, 1, communityProfileArray.length);
            return params;
        }

        // Other types get an empty array.
        return new String[0];
    }

    /**************************************************************************
     * 
     * Methods to create agreements
     * 
     **************************************************************************/

    /**
     * Create a partner agreement from a messaging profile.
     * 
     * @param messagingProfileName
     *            String
     * @param messagingProfile
     *            MessagingProfile
     * @param type
     *            String
     * @param sender
     *            String
     * @param receiver
     *            String
     * @param senderRoutingId
     *            String
     * @param receiverRoutingId
     *            String
     * @param senderMsgIdName
     *            Name of the messaging id
     * @param receiverMsgIdName
     *            Name of the messaging id
     * @return true if created, false otherwise
     * @throws PartyManagerException
     *             PartyManagerException if not able to get parties
     */
    // CHECKSTYLE:OFF - TODO: Refactor this method.
    private boolean createAgreement(String messagingProfileName, MessagingProfile messagingProfile, String type, String sender, String receiver,
            String senderRoutingId, String receiverRoutingId, String senderMsgIdName, String receiverMsgIdName) throws PartyManagerException
    // CHECKSTYLE:ON
    {
        // No agreement is created when both sides have the same routing id.
        if (senderRoutingId.equals(receiverRoutingId))
        {
            if (logger.isInfoEnabled())
            {
                logger.info(type + AGREEMENT_NOT_CREATED + "Sender " + sender + ", sender routing id " + senderRoutingId + " and receiver " + receiver
                        + ",receiver routing id " + receiverRoutingId + " are equal");
            }

            return false;
        }

        // Inbound agreements need at least one document profile, while outbound agreements are
        // always created.
        if (!shouldAgreementBeCreated(type, messagingProfile))
        {
            if (logger.isInfoEnabled())
            {
                logger.info(type + AGREEMENT_NOT_CREATED + "Messaging profile " + messagingProfile.getName() + " has no document profiles for IB agreement");
            }

            return false; // get out
        }

        // Names start with "IB_" or "OB_" and are then made unique within this run.
        String name = type.equalsIgnoreCase("Inbound") ? "IB_" + messagingProfileName : "OB_" + messagingProfileName;

        name = returnValidAgreementName(name);

        Agreement agreement = new Agreement(name, messagingProfile.getType(), type);

        agreement.setEnabled(true);

        /* Set the sender and receiver party and routing id */
        AgreementsApi.getInstance().setPartyInfo(agreement, sender, receiver);
        AgreementStandard agreementStandard = AgreementsApi.getInstance().createAgreementStandard(agreement, type, messagingProfile.getType());
        agreement.setAgreementStandard(agreementStandard);

        /* Get the receiver messaging profile to set some identification information on the agreement */
        MessagingProfile receiverMsgProfile = null;
        if (!StringUtil.isNullEmptyOrBlank(receiverMsgIdName))
        {
            // The receiver profile is looked up by lower-cased name within the same type. It stays
            // null when no receiver name was given, as for semi-anonymous inbound agreements.
            receiverMsgProfile = MessagingProfilesApi.getMessagingProfileByToLowerName(receiverMsgIdName.toLowerCase(), messagingProfile.getType());
        }

        /* Set the standard portion of the agreement */
        createStandard(agreement, type, messagingProfile, receiverMsgProfile);

        // createStandard has already run and may have swapped the parties for XML, INHOUSE and
        // VDA. setRoutingInfo then sets both messaging ids and makes its own swap decision through
        // shouldSwapSenderAndReceiver.
        setRoutingInfo(sender, receiver, senderRoutingId, receiverRoutingId, agreement, messagingProfile, senderMsgIdName, receiverMsgIdName);

        /* VDA will re-use the original key on the agreement */
        if (agreementStandard.getStandard().equals("VDA"))
        {
            // This runs after routing info, once the VDA role is on the agreement.
            AgreementsApi.setUniqueVdaRoleIdentifier(agreement, (VdaAgreement) agreement.getAgreementStandard());
        }

        /* If X12, check and see if we need to create a default grouping agreement. */
        if (agreementStandard.getStandard().equals("X12"))
        {
            // A disabled profile is replaced by the enabled one with the same routing id, if there
            // is one, and the grouping agreement is built from the enabled profiles.
            MessagingProfile enabledReceiverMP = getEnabledMessagingProfile(receiverMsgProfile);
            MessagingProfile enabledSenderMP = getEnabledMessagingProfile(messagingProfile);
            AgreementsApi.getInstance().addX12DefaultGroupingAgreement((X12Agreement) agreementStandard, agreement, enabledReceiverMP);
            updateX12GroupingAgreement(agreement, (X12) enabledSenderMP, (X12) enabledReceiverMP);
        }

        /* Add the messaging id attributes to the agreement. */
        if (!messagingProfile.getAttributes().isEmpty())
        {
            // Attributes go through DefaultAgreementAttributeTemplate, and labels missing from the
            // template are created as free-text fields.
            createAgreementAttributes(agreement, messagingProfile);
        }

        /* make sure community settings are properly set. */
        AgreementsApi.getInstance().setCommunitySettings(agreement);

        // Only inbound agreements get document agreements here.
        if (!messagingProfile.getDocumentProfiles().isEmpty() && type.equalsIgnoreCase("Inbound"))
        {
            createDocumentAgreements(agreement, messagingProfile);
        }

        // isAgreementUnique throws B2BiException when a matching agreement already exists, and its
        // message is then used as that existing agreement's name.
        try
        {
            /*
             * Be sure agreement is unique, if not, check whether only the document agreements differ; if so, port
             * over the document agreements to the unique agreement.
             */
            AgreementsApi.getInstance().isAgreementUnique(agreement);
        }
        catch (B2BiException b2biEx)
        {
            // This remembers which existing agreement stands in for this receiver profile, and
            // checkOBAgreementsForEnveloping falls back to it.
            if (receiverMsgIdName != null)
            {
                messagingProfileToEnabledAgreementMap.put(receiverMsgIdName, b2biEx.getMessage());
            }
            // When the document agreements could be merged into the existing agreement, this one
            // is removed and reported as not created.
            if (portOverDocumentAgreements(agreement, b2biEx.getMessage()))
            {
                if (logger.isInfoEnabled())
                {
                    logger.info(type + AGREEMENT_NOT_CREATED + "Agreement " + agreement.getName() + " seems to contain the same configuration as "
                            + b2biEx.getMessage());
                }

                PersistenceUtil.currentEntityManager().remove(agreement);

                return false;
            }

            // Otherwise the duplicate is kept but disabled.
            agreement.setEnabled(false);
            if (TuningParameters.getInstance().getBoolean("verboseAgreementLogging", false))
            {
                logger.info("Disabled non unique agreement " + agreement.toString());
            }
        }

        // The hash is computed after the uniqueness check, once all identification fields are set,
        // and stored before persist.
        agreement.setIdentificationHashCode(agreement.computeAgreementIdentificationHashCode());

        PersistenceUtil.currentEntityManager().persist(agreement);
        // Completion state is set after persist, from the agreement's type.
        agreementStandard.setCompletionState(agreement.getType());

        if (agreement.isEnabled())
        {
            // Messaging ids are resolved only for enabled agreements. The agreement is disabled
            // when areMessagingIdsEnabled reports false.
            AgreementsApi.getInstance().validateAndSetMessagingId(agreement, true);
            AgreementsApi.getInstance().validateAndSetMessagingId(agreement, false);
            boolean messagingIdsEnabled = AgreementsApi.getInstance().areMessagingIdsEnabled(agreement);
            if (!messagingIdsEnabled)
            {
                agreement.setEnabled(false);
                logger.warn("Disabled agreement with disabled messaging ids " + agreement.toString());
            }
        }

        if ("Outbound".equals(agreement.getType()) && receiverMsgIdName != null)
        {
            // The map is keyed by receiver profile name and holds the final, possibly suffixed,
            // agreement name. checkOBAgreementsForEnveloping uses it to find the outbound
            // agreement for a delivery profile.
            obAgreementNamesMap.put(receiverMsgIdName, name);
        }

        return true;
    }

    /**
     * Return the valid agreement name based on the number of times it occurs.
     * 
     * @param name
     *            String
     * @return String
     */
    private String returnValidAgreementName(String name)
    {
        // if the name was already used, add an increased index as suffix
        long nameIndex = -1;
        // The first use of a name keeps it unchanged and stores -1, and later uses append 0, 1, 2
        // and so on. Example: "OB_P1" requested three times gives "OB_P1", "OB_P10" and "OB_P11".
        // Only names produced in this run are tracked, keyed by the unsuffixed name.
        String agreementName = name;
        if (agreementNameMap.containsKey(name))
        {
            nameIndex = agreementNameMap.get(name);
            nameIndex += 1;
            agreementName = name.concat(String.valueOf(nameIndex));
        }

        agreementNameMap.put(name, nameIndex);

        return agreementName;
    }

    /**
     * Get the first enabled messaging profile.
     * 
     * @param messagingProfile
     *            MessagingProfile
     * @return MessagingProfile
     */
    private MessagingProfile getEnabledMessagingProfile(MessagingProfile messagingProfile)
    {
        // Null passes through. A disabled profile is swapped for the enabled profile found by its
        // routing id, or kept when none is found.
        if (null != messagingProfile && !messagingProfile.isEnabled())
        {
            MessagingProfile enabledMessageProfile = MessagingProfilesApi.getMessagingProfileFromRoutingId(messagingProfile.routingId());

            return null == enabledMessageProfile ? messagingProfile : enabledMessageProfile;
        }

        return messagingProfile;
    }

    /**
     * Update the grouping agreement for the X12 agreement.
     * 
     * @param agreement
     *            Agreement
     * @param x12SendingMessagingProfile
     *            X12
     * @param x12ReceivingMessagingProfile
     *            X12
     */
    private void updateX12GroupingAgreement(Agreement agreement, X12 x12SendingMessagingProfile, X12 x12ReceivingMessagingProfile)
    {
        // Agreements with any receiver are left unchanged.
        if (agreement.isUseAnyReceiver())
        {
            return;
        }

        // This expects at least one grouping agreement and edits the first.
        X12GroupingAgreement x12GroupingAgreement = (X12GroupingAgreement) agreement.getAgreementStandard().getGroupingAgreements().get(0);
        if ("Inbound".equals(agreement.getType()))
        {
            // On inbound agreements, the sender application id fields are cleared when the sending
            // profile does not use an application id.
            if (!x12SendingMessagingProfile.isUseApplicationId())
            {
                x12GroupingAgreement.setUseAppSenderCode(false);
                x12GroupingAgreement.setUseSenderApplicationId(false);
                x12GroupingAgreement.setSenderMessagingId(null);
                x12GroupingAgreement.setCustomSenderApplicationId("");
            }
        }
        else
        {
            // On outbound agreements, the receiving profile's responsible agency code is
            // upper-cased, so "t" becomes "T", and "X" is used when none is set.
            x12GroupingAgreement.setResponsibleAgencyCode(
                    x12ReceivingMessagingProfile.getResponsibleAgencyCode() != null ? x12ReceivingMessagingProfile.getResponsibleAgencyCode().toUpperCase()
                            : "X");
        }
    }

    /**
     * Set the routing info for the agreement.
     * 
     * @param sender
     *            String
     * @param receiver
     *            String
     * @param senderRoutingId
     *            String
     * @param receiverRoutingId
     *            String
     * @param agreement
     *            Agreement
     * @param messagingProfile
     *            MessagingProfile
     * @param senderMsgIdName
     *            String
     * @param receiverMsgIdName
     *            String
     * @throws PartyManagerException
     *             PartyManagerException if received from method
     */
    // CHECKSTYLE:OFF - TODO: Refactor this method.
    private void setRoutingInfo(String sender, String receiver, String senderRoutingId, String receiverRoutingId, Agreement agreement,
            MessagingProfile messagingProfile, String senderMsgIdName, String receiverMsgIdName) throws PartyManagerException
    // CHECKSTYLE:ON
    {
        // need to check this based on sender/receiver of agreement
        if (!shouldSwapSenderAndReceiver(agreement, messagingProfile, receiverMsgIdName))
        {
            // The default order puts sender fields on the sender side. In the other branch the
            // party, routing id and profile name are swapped together.
            setRoutingInfo(agreement, sender, senderRoutingId, receiver, receiverRoutingId, senderMsgIdName, receiverMsgIdName);
        }
        else
        {
            if (logger.isInfoEnabled())
            {
                logger.info("Swapped sender and receiver for agreement " + agreement.getName() + ".  Now sender is " + receiver + ", routing id ["
                        + receiverRoutingId + "] and receiver is " + sender + ", routing id [" + senderRoutingId + "]");
            }

            setRoutingInfo(agreement, receiver, receiverRoutingId, sender, senderRoutingId, receiverMsgIdName, senderMsgIdName);
        }
    }

    /**
     * Return true if agreement should be created or false, it should not.
     * 
     * @param type
     *            String
     * @param messagingProfile
     *            MessagingProfile
     * @return boolean false if Inbound and no document profile, otherwise true
     */
    private boolean shouldAgreementBeCreated(String type, MessagingProfile messagingProfile)
    {
        // Outbound is always true, while Inbound needs at least one document profile.
        return "Outbound".equals(type) || !messagingProfile.getDocumentProfiles().isEmpty();
    }

    /**
     * add community to the Agreement Standard.
     * 
     * @param agreementStandard
     *            AgreementStandard
     * @param communityName
     *            String
     */
    private void addCommunity(AgreementStandard agreementStandard, String communityName)
    {
        // A blank community name adds nothing.
        if (StringUtil.isNullEmptyOrBlank(communityName))
        {
            return;
        }

        try
        {
            // The party found by name is cast to LocalParty and set as the agreement's community.
            LocalParty community = (LocalParty) PartyManagerFactory.getPartyManager().getPartyByName(communityName);
            agreementStandard.setCommunity(community);
        }
        catch (PartyManagerException e)
        {
            logger.warn("Unable to add community to agreement: " + agreementStandard.getOwningAgreement().getName(), e);
        }
    }

    /**
     * Create the standard.
     * 
     * @param agreement
     *            Agreement
     * @param type
     *            String
     * @param senderMessagingProfile
     *            MessagingProfile
     * @param receiverMessagingProfile
     *            MessagingProfile
     */
    private void createStandard(Agreement agreement, String type, MessagingProfile senderMessagingProfile, MessagingProfile receiverMessagingProfile)
    {
        // Inbound agreements take their settings from the sending profile and outbound ones from
        // the receiving profile. The receiver profile is also passed on for X12, EDIFACT and VDA,
        // and an unknown standard gets no standard-specific fields.
        MessagingProfile messagingProfile = type.equalsIgnoreCase("Inbound") ? senderMessagingProfile : receiverMessagingProfile;

        if (agreement.getAgreementStandard().getStandard().equals("X12"))
        {
            createX12Standard(agreement, messagingProfile, receiverMessagingProfile);
        }
        else if (agreement.getAgreementStandard().getStandard().equals("EDIFACT"))
        {
            createEdifactStandard(agreement, messagingProfile, receiverMessagingProfile);
        }
        else if (agreement.getAgreementStandard().getStandard().equals("VDA"))
        {
            createVdaStandard(agreement, messagingProfile, receiverMessagingProfile);
        }
        else if (agreement.getAgreementStandard().getStandard().equals("INHOUSE"))
        {
            createInHouseStandard(agreement, messagingProfile);
        }
        else if (agreement.getAgreementStandard().getStandard().equals("TRADACOMS"))
        {
            createTradacomsStandard(agreement, messagingProfile);
        }
        else if (agreement.getAgreementStandard().getStandard().equals("IDOC"))
        {
            createIdocStandard(agreement, messagingProfile);
        }
        else if (agreement.getAgreementStandard().getStandard().equals("XML"))
        {
            createXMLStandard(agreement, messagingProfile);
        }
    }

    /**
     * Create the X12 standard.
     * 
     * @param agreement
     *            Agreement
     * @param messagingProfile
     *            MessagingProfile
     * @param receiverMessagingProfile
     *            MessagingProfile
     */
    private void createX12Standard(Agreement agreement, MessagingProfile messagingProfile, MessagingProfile receiverMessagingProfile)
    {
        // All three parts are filled from the same chosen profile, and createX12Inbound returns at
        // once for outbound agreements.
        createX12Identification((X12Agreement) agreement.getAgreementStandard(), (X12) messagingProfile);
        createX12Inbound(agreement, (X12) messagingProfile, (X12) receiverMessagingProfile);
        createX12Outbound((X12Agreement) agreement.getAgreementStandard(), (X12) messagingProfile);
    }

    /**
     * Create the X12 Identification properties for the agreement.
     * 
     * @param x12Agreement
     *            X12Agreement
     * @param x12MessagingProfile
     *            X12
     */
    private void createX12Identification(X12Agreement x12Agreement, X12 x12MessagingProfile)
    {
        x12Agreement.setGsOnlyMode(x12MessagingProfile.isGsOnlyMode());
        x12Agreement.setUseX12TestIndicator(x12MessagingProfile.isUseX12TestIndicator());
        // The indicator is upper-cased only when non-blank, so null is never upper-cased and is
        // copied as is.
        x12Agreement.setX12TestIndicator(
                StringUtil.isNullEmptyOrBlank(x12MessagingProfile.getX12TestIndicator()) ? x12MessagingProfile.getX12TestIndicator()
                        : x12MessagingProfile.getX12TestIndicator().toUpperCase());
    }

    /**
     * Create the X12 inbound properties for the agreement.
     * 
     * @param agreement
     *            Agreement
     * @param x12MessagingProfile
     *            X12
     * @param receiverMessagingProfile
     *            X12
     */
    // CHECKSTYLE:OFF - TODO: Refactor this method.
    private void createX12Inbound(Agreement agreement, X12 x12MessagingProfile, X12 receiverMessagingProfile)
    // CHECKSTYLE:ON
    {
        // Inbound agreements only.
        if (!"Inbound".equals(agreement.getType()))
        {
            return;
        }

        X12Agreement x12Agreement = (X12Agreement) agreement.getAgreementStandard();
        // This is true only when the receiving profile is known and its name maps to true in
        // mapEntireInterchangeMap. Profiles not created by this run have no entry and give false.
        x12Agreement.setBypassEdiProcessing(
                receiverMessagingProfile != null && mapEntireInterchangeMap.containsKey(receiverMessagingProfile.getName())
                        && mapEntireInterchangeMap.get(receiverMessagingProfile.getName()));
        x12Agreement.setGenerateAckRule(x12MessagingProfile.getGenerateAckRule());
        x12Agreement.setInboundCompositeElementSeperator(x12MessagingProfile.getCompositeElementSeperatorInbound());
        x12Agreement.setNextInterchangeControl(x12MessagingProfile.getNextInterchangeControl());
        x12Agreement.setSeqCheckControlNumbs(x12MessagingProfile.isSeqCheckControlNumbs());
        x12Agreement.setDupCheckControlNumbs(x12MessagingProfile.isDupCheckControlNumbs());
        x12Agreement.setNextGroupControl(x12MessagingProfile.getNextGroupControl());
        x12Agreement.setRejectionRule(x12MessagingProfile.getRejectionRule());
        x12Agreement.setCustomRejectionTypes(x12MessagingProfile.getCustomRejectionTypes());
        x12Agreement.setSeqCheckGroupControlNumbs(x12MessagingProfile.isSeqCheckGroupControlNumbs());
        x12Agreement.setOutOfSeqAction(x12MessagingProfile.getOutOfSeqAction());
        x12Agreement.setDupCheckGroupControlNumbs(x12MessagingProfile.isDupCheckGroupControlNumbs());
        x12Agreement.setDupAction(x12MessagingProfile.getDupAction());
        x12Agreement.setUseDocumentService(x12MessagingProfile.isUseDocumentService());

        // Document service and enveloping settings come from the first messaging profile output
        // and the first document service output only.
        if (x12Agreement.isUseDocumentService() && !x12MessagingProfile.getMessagingProfileOutputs().isEmpty())
        {
            if (null != x12MessagingProfile.getDocumentService() && !x12MessagingProfile.getDocumentService().getDocumentServiceOutputs().isEmpty())
            {
                DocumentServiceOutput documentServiceOutput = x12MessagingProfile.getDocumentService().getDocumentServiceOutputs().get(0);
                // The service is copied only for deliverToPartner or returnToSender. Otherwise the
                // use flag stays on but no service is set.
                if (documentServiceOutput.getDeliveryMethod().equals("deliverToPartner") || documentServiceOutput.getDeliveryMethod().equals("returnToSender"))
                {
                    x12Agreement.setDocumentService(x12MessagingProfile.getDocumentService());
                }
            }
            else
            {
                // With no service, or a service without outputs, the use flag is turned off.
                x12Agreement.setUseDocumentService(false);
            }

            MessagingProfileOutput messagingProfileOutput = x12MessagingProfile.getMessagingProfileOutputs().get(0);
            if (messagingProfileOutput.isUseEnvelopingProfile())
            {
                // The ack outbound agreement is found by "OB_" plus the output's delivery profile
                // name, so only agreements that already exist at this point can be found.
                x12Agreement.setOutboundAgreementForAckEnvelope(
                        AgreementsApi.getInstance().getAgreementByName("OB_" + messagingProfileOutput.getDeliveryProfile()));

                if (messagingProfileOutput.isSpecifyDeliveryExchange() && messagingProfileOutput.getDeliveryExchange() != null)
                {
                    // The exchange point is resolved again by its friendly name instead of reusing
                    // the output's object.
                    x12Agreement.setAckDeliveryExchange(
                            ExchangePointManager.getInstance().getExchangePointByFriendlyName(messagingProfileOutput.getDeliveryExchange().getFriendlyName()));
                }
            }
        }
        else
        {
            // The lookup uses "OB_" plus this agreement's own name.
            x12Agreement.setOutboundAgreementForAckEnvelope(AgreementsApi.getInstance().getAgreementByName("OB_" + agreement.getName()));
        }

        // determine whether the party is a remote partner, or an
        // alternate delivery partner and if so , is it a local party
        setX12InboundAckEnvelopingSettings(x12Agreement, x12MessagingProfile);

        /*
         * If no ack delivery exchange is set, use the exchange point of the sender's default business protocol
         */

        if (x12Agreement.getAckDeliveryExchange() == null && !agreement.isUseAnySender())
        {
            // This fallback applies only when no exchange was set above and the sender is a
            // specific party. Without a default business protocol the ack exchange stays null.
            BusinessProtocol businessProtocol = agreement.getSenderParty().getDefaultBusinessProtocol();
            if (null != businessProtocol)
            {
                x12Agreement.setAckDeliveryExchange(businessProtocol.getExchangePoint());
            }
            else if (logger.isInfoEnabled())
            {
                logger.info(agreement.getSenderParty().getPartyName()
                        + " does not have a default exchange point.  Delivery exchange for ack will be null");
            }
        }
    }

    /**
     * Setup the proper enveloping inbound settings based on determination of whether an alternate delivery partner is
     * in use
     * 
     * @param x12Agreement
     *            X12Agreement
     * @param x12MessagingProfile
     *            X12
     * 
     *            CHECKSTYLE:OFF - TODO: Refactor this method.
     */
    private void setX12InboundAckEnvelopingSettings(X12Agreement x12Agreement, X12 x12MessagingProfile)
    // CHECKSTYLE:ON
    {
        // if there is no enveloping, the defaule mode
        if (null == x12Agreement.getOutboundAgreementForAckEnvelope())
        {
            // With no ack outbound agreement the mode is DEFAULT. An inbound agreement whose
            // sender is a local party also gets the override flag and is disabled.
            x12Agreement.setAckEnvelopingMode(AckEnvelopingMode.DEFAULT);

            if (x12Agreement.getOwningAgreement().getType().equals("Inbound") && x12Agreement.getOwningAgreement().getSenderParty() != null
                    && (x12Agreement.getOwningAgreement().getSenderParty().isLocal()))
            {
                x12Agreement.setOverrideAckTransportReceiver(true);
                logger.warn("Default - Setting alternate delivery partner to true. Making X12 agreement incomplete");
                x12Agreement.getOwningAgreement().setEnabled(false);
            }
        }
        else
        // using the outbound agreement
        {
            // With an ack outbound agreement the mode is OUTBOUND_AGREEMENT. If that agreement's
            // receiver is local, the override flag is set and this agreement is disabled.
            x12Agreement.setAckEnvelopingMode(AckEnvelopingMode.OUTBOUND_AGREEMENT);

            if (x12Agreement.getOutboundAgreementForAckEnvelope().getReceiverParty() != null
                    && (x12Agreement.getOutboundAgreementForAckEnvelope().getReceiverParty().isLocal()))
            {
                x12Agreement.setOverrideAckTransportReceiver(true);
                logger.warn("Outbound agreement - Setting alternate delivery partner to true. Making X12 agreement incomplete");
                x12Agreement.getOwningAgreement().setEnabled(false);
            }
        }

        String interchangeCntrlNumbGenerator = x12MessagingProfile.getInterchangeControlNumber();
        // use default if not specified / empty
        interchangeCntrlNumbGenerator = !StringUtils.isBlank(interchangeCntrlNumbGenerator) ? interchangeCntrlNumbGenerator : "$icid:9$";
        // Blank values fall back to fixed generator patterns; the interchange and transaction set
        // patterns match the defaults used in createX12Outbound.
        x12Agreement.setAckInterchangeCntrlNumberGenerator(interchangeCntrlNumbGenerator);

        String groupTimeFormat = x12MessagingProfile.getGroupTimeFormat();
        // use default if not specified / empty
        groupTimeFormat = !StringUtils.isBlank(groupTimeFormat) ? groupTimeFormat : "hhmm";
        // Colons are removed, so "hh:mm" becomes "hhmm".
        groupTimeFormat = groupTimeFormat.replace(":", "");
        x12Agreement.setAckGroupTimeFormat(groupTimeFormat);

        String groupCntrlNumbGenerator = x12MessagingProfile.getGroupControlNumber();
        // use default if not specified / empty
        groupCntrlNumbGenerator = !StringUtils.isBlank(groupCntrlNumbGenerator) ? groupCntrlNumbGenerator : "$GSId:9$";
        x12Agreement.setAckGroupCntrlNumberGenerator(groupCntrlNumbGenerator);

        String ackTransSetCntrlNumbGenerator = x12MessagingProfile.getTransSetControlNumb();
        // use default if not specified / empty
        ackTransSetCntrlNumbGenerator = !StringUtils.isBlank(ackTransSetCntrlNumbGenerator) ? ackTransSetCntrlNumbGenerator : "%FR:4%_%DC:4%";
        x12Agreement.setAckTransSetCntrlNumberGenerator(ackTransSetCntrlNumbGenerator);
    }

    /**
     * Create the X12 outbound properties for the agreement.
     * 
     * @param x12Agreement
     *            X12Agreement
     * @param x12MessagingProfile
     *            X12
     */
    private void createX12Outbound(X12Agreement x12Agreement, X12 x12MessagingProfile)
    {
        x12Agreement.setAuthCodeQualifier(x12MessagingProfile.getAuthCodeQualifier());
        x12Agreement.setAuthCode(x12MessagingProfile.getAuthCode());
        x12Agreement.setSecurityCodeQualifier(x12MessagingProfile.getSecurityCodeQualifier());
        x12Agreement.setSecurityCode(x12MessagingProfile.getSecurityCode());

        // A blank repetition separator becomes "U".
        if (StringUtil.isNullEmptyOrBlank(x12MessagingProfile.getRepetitionSeperator()))
        {
            x12Agreement.setRepetitionSeperator("U");
        }
        else
        {
            x12Agreement.setRepetitionSeperator(x12MessagingProfile.getRepetitionSeperator());
        }

        // The version is trimmed and left-padded with zeros to five characters: " 401 " becomes
        // "00401" and "4010" becomes "04010". Longer values are kept as is, and a blank value
        // becomes "00401".
        String intCntrlVersion = x12MessagingProfile.getInterchangeControlVersion();
        if (StringUtil.isNullEmptyOrBlank(intCntrlVersion))
        {
            x12Agreement.setInterchangeControlVersion("00401");
        }
        else
        {
            intCntrlVersion = intCntrlVersion.trim(); // remove any leading or trailing spaces
            // prepend 0's until the version is 5 digits
            while (intCntrlVersion.length() < 5)
            {
                intCntrlVersion = "0" + intCntrlVersion;
            }
            x12Agreement.setInterchangeControlVersion(intCntrlVersion);
        }

        // This uses the same default as setX12InboundAckEnvelopingSettings for a blank interchange
        // control number.
        x12Agreement.setInterchangeControlNumber(StringUtil.isNullEmptyOrBlank(x12MessagingProfile.getInterchangeControlNumber()) ? "$icid:9$"
                : x12MessagingProfile.getInterchangeControlNumber());
        x12Agreement.setRequestTa1Acks(x12MessagingProfile.isRequestTa1Acks());
        x12Agreement.setCompositeElementSeperator(x12MessagingProfile.getCompositeElementSeperator());
        x12Agreement.setElementSeperator(x12MessagingProfile.getElementSeperator());
        x12Agreement.setSegmentSeperator(x12MessagingProfile.getSegmentSeperator());
        x12Agreement.setAcceptGroups(x12MessagingProfile.isAcceptGroups());
        x12Agreement.setMaxNumbDocs(x12MessagingProfile.getMaxNumbDocs());
        // A blank envelope timeout or group ack wait time defaults to "01:00".
        x12Agreement
                .setEnvelopeTimeout(!StringUtil.isNullEmptyOrBlank(x12MessagingProfile.getEnvelopeTimeout()) ? x12MessagingProfile.getEnvelopeTimeout() : "01:00");
        // Always requested, whatever the profile says.
        x12Agreement.setRequest997Acks(true);
        addCommunity(x12Agreement, x12MessagingProfile.getCommunity());
        x12Agreement.setGroupTimeout(x12MessagingProfile.getGroupTimeout());
        x12Agreement.setGroupAckWaitTime(
                !StringUtil.isNullEmptyOrBlank(x12MessagingProfile.getGroupAckWaitTime()) ? x12MessagingProfile.getGroupAckWaitTime() : "01:00");
        x12Agreement.setGroupTimeoutAction(x12MessagingProfile.getGroupTimeoutAction());
        x12Agreement.setTransSetControlNumb(StringUtil.isNullEmptyOrBlank(x12MessagingProfile.getTransSetControlNumb()) ? "%FR:4%_%DC:4%"
                : x12MessagingProfile.getTransSetControlNumb());
    }

    /**
     * Create the Edifact standard.
     * 
     * @param agreement
     *            Agreement
     * @param messagingProfile
     *            MessagingProfile
     * @param receiverMessagingProfile
     *            MessagingProfile
     */
    private void createEdifactStandard(Agreement agreement, MessagingProfile messagingProfile, MessagingProfile receiverMessagingProfile)
    {
        // Unlike X12, the inbound part is also filled for outbound agreements, and only the
        // ack-envelope lookups check for Inbound.
        createEdifactIdentification((EdifactAgreement) agreement.getAgreementStandard(), (Edifact) messagingProfile);
        createEdifactInbound(agreement, (Edifact) messagingProfile, (Edifact) receiverMessagingProfile);
        createEdifactOutbound((EdifactAgreement) agreement.getAgreementStandard(), (Edifact) messagingProfile);
    }

    /**
     * Create the Edifact portion of the identification for an agreement.
     * 
     * @param edifactAgreement
     *            EdifactAgreement
     * @param edifactMessagingProfile
     *            Edifact
     */
    private void createEdifactIdentification(EdifactAgreement edifactAgreement, Edifact edifactMessagingProfile)
    {
        edifactAgreement.setVersionGroup(edifactMessagingProfile.getVersionGroup());
        edifactAgreement.setVersion(edifactMessagingProfile.getVersion());

        edifactAgreement.setUseSyntaxIdentifier(edifactMessagingProfile.isUseSyntaxIdentifier());
        edifactAgreement.setSyntaxIdentifier(edifactMessagingProfile.getSyntaxIdentifier());

        edifactAgreement.setUseApplicationReference(edifactMessagingProfile.isUseApplicationReference());
        edifactAgreement.setAppRef(edifactMessagingProfile.getAppRef());

        edifactAgreement.setUseCommunicationAgreementId(edifactMessagingProfile.isUseCommunicationAgreementId());
        edifactAgreement.setCommunicationsAgreementId(edifactMessagingProfile.getCommunicationsAgreementId());

        edifactAgreement.setUseTestIndicator(edifactMessagingProfile.isUseTestIndicator());
        edifactAgreement.setTestIndicator(edifactMessagingProfile.getTestIndicator());
    }

    /**
     * Create the Edifact portion of the inbound properties for an agreement.
     * 
     * @param agreement
     *            Agreement
     * @param edifactMessagingProfile
     *            Edifact
     * @param receiverMessagingProfile
     *            Edifact
     * 
     *            CHECKSTYLE:OFF - TODO: Refactor this method.
     */
    private void createEdifactInbound(Agreement agreement, Edifact edifactMessagingProfile, Edifact receiverMessagingProfile)
    // CHECKSTYLE:ON
    {
        EdifactAgreement edifactAgreement = (EdifactAgreement) agreement.getAgreementStandard();
        // This is true only when the receiving profile is known and mapEntireInterchangeMap maps
        // its name to true.
        edifactAgreement.setBypassEdiProcessing(receiverMessagingProfile != null && mapEntireInterchangeMap.containsKey(receiverMessagingProfile.getName())
                && mapEntireInterchangeMap.get(receiverMessagingProfile.getName()));
        edifactAgreement.setGenerateAckRule(edifactMessagingProfile.getGenerateAckRule());
        edifactAgreement.setGenerateAckType(edifactMessagingProfile.getGenerateAckType());
        edifactAgreement.setNextInterchangeControl(edifactMessagingProfile.getNextInterchangeControl());
        edifactAgreement.setNextGroupControl(edifactMessagingProfile.getNextGroupControl());
        edifactAgreement.setRejectionRule(edifactMessagingProfile.getRejectionRule());
        edifactAgreement.setCustomRejectionTypes(edifactMessagingProfile.getCustomRejectionTypes());
        edifactAgreement.setSeqCheckControlNumbs(edifactMessagingProfile.isSeqCheckControlNumbs());
        edifactAgreement.setSeqCheckGroupControlNumbs(edifactMessagingProfile.isSeqCheckGroupControlNumbs());
        edifactAgreement.setOutOfSeqAction(edifactMessagingProfile.getOutOfSeqAction());
        edifactAgreement.setDupCheckControlNumbs(edifactMessagingProfile.isDupCheckControlNumbs());
        edifactAgreement.setDupCheckGroupControlNumbs(edifactMessagingProfile.isDupCheckGroupControlNumbs());
        edifactAgreement.setDupAction(edifactMessagingProfile.getDupAction());
        edifactAgreement.setUseDocumentService(edifactMessagingProfile.isUseDocumentService());

        // As with X12, only the first messaging profile output and the first service output count.
        if (edifactAgreement.isUseDocumentService() && !edifactMessagingProfile.getMessagingProfileOutputs().isEmpty())
        {
            // the document service is optional
            if (null != edifactMessagingProfile.getDocumentService() && !edifactMessagingProfile.getDocumentService().getDocumentServiceOutputs().isEmpty())
            {
                DocumentServiceOutput documentServiceOutput = edifactMessagingProfile.getDocumentService().getDocumentServiceOutputs().get(0);
                if (documentServiceOutput.getDeliveryMethod().equals("deliverToPartner") || documentServiceOutput.getDeliveryMethod().equals("returnToSender"))
                {
                    edifactAgreement.setDocumentService(edifactMessagingProfile.getDocumentService());
                }
            }
            else
            {
                edifactAgreement.setUseDocumentService(false);
            }

            MessagingProfileOutput messagingProfileOutput = edifactMessagingProfile.getMessagingProfileOutputs().get(0);
            if (messagingProfileOutput.isUseEnvelopingProfile() && agreement.getType().equals("Inbound"))
            {
                // This is set only on inbound agreements, by "OB_" plus the delivery profile name.
                // checkOBAgreementsForAck revisits EDIFACT inbound agreements later.
                edifactAgreement.setOutboundAgreementForAckEnvelope(
                        AgreementsApi.getInstance().getAgreementByName("OB_" + messagingProfileOutput.getDeliveryProfile()));

                if (messagingProfileOutput.isSpecifyDeliveryExchange() && messagingProfileOutput.getDeliveryExchange() != null)
                {
                    edifactAgreement.setAckDeliveryExchange(
                            ExchangePointManager.getInstance().getExchangePointByFriendlyName(messagingProfileOutput.getDeliveryExchange().getFriendlyName()));
                }
            }
        }
        else if (agreement.getType().equals("Inbound"))
        // no document service or outputs
        {
            // put in outbound template to the outbound agreement
            edifactAgreement.setOutboundAgreementForAckEnvelope(AgreementsApi.getInstance().getAgreementByName("OB_" + agreement.getName()));
        }

        /*
         * If no ack delivery exchange is set, use the exchange point of the sender's default business protocol
         */

        if (edifactAgreement.getAckDeliveryExchange() == null && !agreement.isUseAnySender())
        {
            // This fallback also applies to outbound agreements, since the type is not tested.
            BusinessProtocol businessProtocol = agreement.getSenderParty().getDefaultBusinessProtocol();
            if (null != businessProtocol)
            {
                edifactAgreement.setAckDeliveryExchange(businessProtocol.getExchangePoint());
            }
            else if (logger.isInfoEnabled())
            {
                logger.info(agreement.getSenderParty().getPartyName()
                        + " does not have a default exchange point.  Delivery exchange for ack will be null");
            }
        }
    }

    /**
     * Create the Edifact portion of the outbound properties for an agreement.
     * 
     * @param edifactAgreement
     *            EdifactAgreement
     * @param edifactMessagingProfile
     *            Edifact
     */
    private void createEdifactOutbound(EdifactAgreement edifactAgreement, Edifact edifactMessagingProfile)
    {
        // Version group, version and syntax identifier are set again here with the same values as
        // in createEdifactIdentification.
        edifactAgreement.setVersionGroup(edifactMessagingProfile.getVersionGroup());
        edifactAgreement.setVersion(edifactMessagingProfile.getVersion());
        edifactAgreement.setSyntaxIdentifier(edifactMessagingProfile.getSyntaxIdentifier());

        // Control reference, ack timeout and document control number are copied only when
        // non-blank, so the agreement keeps its own value otherwise.
        if (!StringUtil.isNullEmptyOrBlank(edifactMessagingProfile.getControlReference()))
        {
            edifactAgreement.setControlReference(edifactMessagingProfile.getControlReference());
        }

        edifactAgreement.setUseDefaultSyntax(edifactMessagingProfile.isUseDefaultSyntax());
        edifactAgreement.setForceGenerateUNA(edifactMessagingProfile.isForceGenerateUNA());
        edifactAgreement.setRequestAcks(edifactMessagingProfile.isRequestAcks());

        if (!StringUtil.isNullEmptyOrBlank(edifactMessagingProfile.getAckTimeout()))
        {
            edifactAgreement.setAckTimeout(edifactMessagingProfile.getAckTimeout());
        }

        edifactAgreement.setMaxNumbDocs(edifactMessagingProfile.getMaxNumbDocs());
        edifactAgreement.setEnvelopeTimeout(edifactMessagingProfile.getEnvelopeTimeout());
        edifactAgreement.setRecipientRefPasswordQualifier(edifactMessagingProfile.getRecipientRefPasswordQualifier());
        edifactAgreement.setRecipientRefPassword(edifactMessagingProfile.getRecipientRefPassword());
        edifactAgreement.setProcessingPriorityCode(edifactMessagingProfile.getProcessingPriorityCode());

        if (!StringUtil.isNullEmptyOrBlank(edifactMessagingProfile.getDocumentControlNumber()))
        {
            edifactAgreement.setDocumentControlNumber(edifactMessagingProfile.getDocumentControlNumber());
        }

        edifactAgreement.setServiceCodeDirNumber(edifactMessagingProfile.getServiceCodeDirNumber());
        edifactAgreement.setCharEncodingCoded(edifactMessagingProfile.getCharEncodingCoded());
        edifactAgreement.setComponentElementSeperator(edifactMessagingProfile.getComponentElementSeperator());
        edifactAgreement.setElementSeperator(edifactMessagingProfile.getElementSeperator());
        edifactAgreement.setDecimalMark(edifactMessagingProfile.getDecimalMark());
        edifactAgreement.setReleaseChar(edifactMessagingProfile.getReleaseChar());
        edifactAgreement.setSegmentSeperator(edifactMessagingProfile.getSegmentSeperator());
        edifactAgreement.setRepeatingElementSeperator(edifactMessagingProfile.getRepeatingElementSeperator());

        addCommunity(edifactAgreement, edifactMessagingProfile.getCommunity());

        edifactAgreement.setAcceptgroups(edifactMessagingProfile.isAcceptgroups());
        edifactAgreement.setGroupTimeout(edifactMessagingProfile.getGroupTimeout());
        edifactAgreement.setGroupTimeoutAction(edifactMessagingProfile.getGroupTimeoutAction());
    }

    /**
     * Create the VDA standard.
     * 
     * @param agreement
     *            Agreement
     * @param messagingProfile
     *            MessagingProfile
     * @param receiverMessagingProfile
     *            MessagingProfile
     */
    private void createVdaStandard(Agreement agreement, MessagingProfile messagingProfile, MessagingProfile receiverMessagingProfile)
    {
        // The role is built from both profiles. receiverMessagingProfile must be non-null for
        // outbound agreements, since its isExternal decides the swap.
        AgreementsApi.createVdaRole(agreement, (Vda) messagingProfile, (Vda) receiverMessagingProfile);
        createVdaOutbound((VdaAgreement) agreement.getAgreementStandard(), (Vda) messagingProfile);
        // Outbound agreements swap when the receiving profile is not external, and inbound ones
        // when the sending profile is not external.
        swapSenderAndReceiver(
                agreement.getType().equals("Outbound") ? !receiverMessagingProfile.isExternal() : !messagingProfile.isExternal(),
                agreement);
    }

    /**
     * Create the VDA portion of the outbound properties for an agreement.
     * 
     * @param vdaAgreement
     *            VDAAgreement
     * @param vdaMessagingProfile
     *            Vda
     */
    private void createVdaOutbound(VdaAgreement vdaAgreement, Vda vdaMessagingProfile)
    {
        addCommunity(vdaAgreement, vdaMessagingProfile.getCommunity());
    }

    /**
     * Create the in-house standard.
     * 
     * @param agreement
     *            Agreement
     * @param messagingProfile
     *            MessagingProfile
     */
    private void createInHouseStandard(Agreement agreement, MessagingProfile messagingProfile)
    {
        createInHouseIdentification((InHouseAgreement) agreement.getAgreementStandard(), (InHouse) messagingProfile);
        createInHouseOutbound((InHouseAgreement) agreement.getAgreementStandard(), (InHouse) messagingProfile);
        // The agreement is swapped when the in-house profile is not external.
        swapSenderAndReceiver(!messagingProfile.isExternal(), agreement);
    }

    /**
     * Swap sender and receiver.
     * 
     * @param shouldSwap
     *            boolean
     * @param agreement
     *            Agreement
     */
    private void swapSenderAndReceiver(boolean shouldSwap, Agreement agreement)
    {
        // Party and messaging id move together so each side stays consistent.
        if (!shouldSwap)
        {
            return;
        }

        Party sender = agreement.getSenderParty();
        MessagingId senderId = agreement.getSenderMessagingId();

        Party receiver = agreement.getReceiverParty();
        MessagingId receiverId = agreement.getReceiverMessagingId();

        agreement.setReceiverParty(sender);
        agreement.setReceiverMessagingId(senderId);

        agreement.setSenderParty(receiver);
        agreement.setSenderMessagingId(receiverId);
    }

    /**
     * Check whether sender and receiver should be swapped: XML, INHOUSE and VDA agreements whose relevant messaging
     * profile is not external.
     * 
     * @param agreement
     *            Agreement
     * @param messagingProfile
     *            MessagingProfile
     * @param fromMessagingProfileName
     *            String name of the receiver messaging profile, used for outbound agreements
     * @return boolean true if sender and receiver should be swapped
     */
    private boolean shouldSwapSenderAndReceiver(Agreement agreement, MessagingProfile messagingProfile, String fromMessagingProfileName)
    {
        // For outbound agreements the decision uses the receiving profile, looked up by
        // lower-cased name, so fromMessagingProfileName must then be non-null.
        if (agreement.getType().equals("Outbound"))
        {
            messagingProfile = MessagingProfilesApi.getMessagingProfileByToLowerName(fromMessagingProfileName.toLowerCase());
        }

        // Only XML, INHOUSE and VDA swap, and only for profiles that are not external.
        return ((agreement.getAgreementStandard().getStandard().equals("XML") || agreement.getAgreementStandard().getStandard().equals("INHOUSE")
                || agreement.getAgreementStandard().getStandard().equals("VDA")) && !messagingProfile.isExternal());
    }

    /**
     * Create the in-house portion of the identification for an agreement.
     * 
     * @param inHouseAgreement
     *            InHouseAgreement
     * @param inHouseMessagingProfile
     *            InHouse
     */
    private void createInHouseIdentification(InHouseAgreement inHouseAgreement, InHouse inHouseMessagingProfile)
    {
        // The flag is stored as "Yes" or "No" but is used only on inbound agreements.
        inHouseAgreement.setTestFlag(inHouseMessagingProfile.isTestFlag() ? "Yes" : "No");
        inHouseAgreement.setUseTestFlag(inHouseMessagingProfile.isTestFlag() && "Inbound".equals(inHouseAgreement.getOwningAgreement().getType()));
    }

    /**
     * Create the in-house portion of the outbound properties for an agreement.
     * 
     * @param inHouseAgreement
     *            InHouseAgreement
     * @param inHouseMessagingProfile
     *            InHouse
     */
    private void createInHouseOutbound(InHouseAgreement inHouseAgreement, InHouse inHouseMessagingProfile)
    {
        // The enveloper is copied only to outbound agreements.
        if (inHouseAgreement.getOwningAgreement().getType().equals("Outbound"))
        {
            inHouseAgreement.setEnveloper(inHouseMessagingProfile.getEnveloper());
        }

        addCommunity(inHouseAgreement, inHouseMessagingProfile.getCommunity());
    }

    /**
     * Create the Tradacoms standard.
     * 
     * @param agreement
     *            Agreement
     * @param messagingProfile
     *            MessagingProfile
     */
    private void createTradacomsStandard(Agreement agreement, MessagingProfile messagingProfile)
    {
        createTradacomsIdentification((TradacomsAgreement) agreement.getAgreementStandard(), (Tradacoms) messagingProfile);
        createTradacomsInbound((TradacomsAgreement) agreement.getAgreementStandard(), (Tradacoms) messagingProfile);
        createTradacomsOutbound((TradacomsAgreement) agreement.getAgreementStandard(), (Tradacoms) messagingProfile);
    }

    /**
     * Create the Tradacoms portion of the identification for an agreement.
     * 
     * @param tradacomsAgreement
     *            TradacomsAgreement
     * @param tradacomsMessagingProfile
     *            Tradacoms
     */
    private void createTradacomsIdentification(TradacomsAgreement tradacomsAgreement, Tradacoms tradacomsMessagingProfile)
    {
        tradacomsAgreement.setApplicationRef(tradacomsMessagingProfile.getApplicationRef());
        tradacomsAgreement.setSyntaxRuleId(tradacomsMessagingProfile.getSyntaxRuleId());
        tradacomsAgreement.setSyntaxRuleVersion(tradacomsMessagingProfile.getSyntaxRuleVersion());
        tradacomsAgreement.setTransmissionPriorityCode(tradacomsMessagingProfile.getTransmissionPriorityCode());
    }

    /**
     * Create the Tradacoms portion of the inbound properties for an agreement.
     * 
     * @param tradacomsAgreement
     *            TradacomsAgreement
     * @param tradacomsMessagingProfile
     *            Tradacoms
     */
    private void createTradacomsInbound(TradacomsAgreement tradacomsAgreement, Tradacoms tradacomsMessagingProfile)
    {
        tradacomsAgreement.setTransmissionRef(tradacomsMessagingProfile.getTransmissionRef());
    }

    /**
     * Create the Tradacoms portion of the outbound properties for an agreement.
     * 
     * @param tradacomsAgreement
     *            TradacomsAgreement
     * @param tradacomsMessagingProfile
     *            Tradacoms
     */
    private void createTradacomsOutbound(TradacomsAgreement tradacomsAgreement, Tradacoms tradacomsMessagingProfile)
    {
        tradacomsAgreement.setSenderTransmissionRef(tradacomsMessagingProfile.getSenderTransmissionRef());
        addCommunity(tradacomsAgreement, tradacomsMessagingProfile.getCommunity());
    }

    /**
     * Create the Idoc standard.
     * 
     * @param agreement
     *            Agreement
     * @param messagingProfile
     *            MessagingProfile
     */
    private void createIdocStandard(Agreement agreement, MessagingProfile messagingProfile)
    {
        createIdocIdentification((IdocAgreement) agreement.getAgreementStandard(), (Idoc) messagingProfile);
        createIdocOutbound((IdocAgreement) agreement.getAgreementStandard(), (Idoc) messagingProfile);
    }

    /**
     * Create the Idoc portion of the identification for an agreement.
     * 
     * @param idocAgreement
     *            IdocAgreement
     * @param idocMessagingProfile
     *            Idoc
     */
    private void createIdocIdentification(IdocAgreement idocAgreement, Idoc idocMessagingProfile)
    {
        idocAgreement.setEdiVersion(idocMessagingProfile.getEdiVersion());
        // Each use flag is on only when the profile sets it and the matching value is non-blank.
        idocAgreement.setUseEdiVersion(idocMessagingProfile.isUseEdiVersion() && !StringUtil.isNullEmptyOrBlank(idocMessagingProfile.getEdiVersion()));

        idocAgreement.setEdiStandardFlag(idocMessagingProfile.getEdiStandardFlag());
        idocAgreement.setUseEdiStandardFlag(idocMessagingProfile.isUseEdiStandardFlag() && !StringUtil.isNullEmptyOrBlank(idocMessagingProfile
                .getEdiStandardFlag()));
        idocAgreement.setClient(idocMessagingProfile.getClient());
        idocAgreement.setUseClient(idocMessagingProfile.isUseClient() && !StringUtil.isNullEmptyOrBlank(idocMessagingProfile.getClient()));

        // The indicator is stored as "Yes" or "No", and its use flag is copied without a blank
        // check.
        idocAgreement.setTestIndicator(idocMessagingProfile.isTestIndicator() ? "Yes" : "No");
        idocAgreement.setUseTestIndicator(idocMessagingProfile.isUseTestIndicator());
    }

    /**
     * Create the Idoc portion of the outbound properties for an agreement.
     * 
     * @param idocAgreement
     *            IdocAgreement
     * @param idocMessagingProfile
     *            Idoc
     */
    private void createIdocOutbound(IdocAgreement idocAgreement, Idoc idocMessagingProfile)
    {
        addCommunity(idocAgreement, idocMessagingProfile.getCommunity());
    }

    /**
     * Create the XML standard.
     * 
     * @param agreement
     *            Agreement
     * @param messagingProfile
     *            MessagingProfile
     */
    private void createXMLStandard(Agreement agreement, MessagingProfile messagingProfile)
    {
        createXMLIdentification((XMLAgreement) agreement.getAgreementStandard(), (XML) messagingProfile);
        createXMLOutbound((XMLAgreement) agreement.getAgreementStandard(), (XML) messagingProfile);
        // Same swap rule as for in-house agreements.
        swapSenderAndReceiver(!messagingProfile.isExternal(), agreement);
    }

    /**
     * Create the XML portion of the identification for an agreement.
     * 
     * @param xmlAgreement
     *            XMLAgreement
     * @param xmlMessagingProfile
     *            XML
     */
    private void createXMLIdentification(XMLAgreement xmlAgreement, XML xmlMessagingProfile)
    {
        xmlAgreement.setTestFlag(xmlMessagingProfile.isTestFlag() ? "Yes" : "No");
        xmlAgreement.setUseTestFlag(xmlMessagingProfile.isTestFlag() && "Inbound".equals(xmlAgreement.getOwningAgreement().getType()));
    }

    /**
     * Create the XML portion of the outbound properties for an agreement.
     * 
     * @param xmlAgreement
     *            XMLAgreement
     * @param xmlMessagingProfile
     *            XML
     */
    private void createXMLOutbound(XMLAgreement xmlAgreement, XML xmlMessagingProfile)
    {
        if (xmlAgreement.getOwningAgreement().getType().equals("Outbound"))
        {
            xmlAgreement.setEnveloper(xmlMessagingProfile.getEnveloper());
        }

        addCommunity(xmlAgreement, xmlMessagingProfile.getCommunity());
    }

    /**
     * Inbound agreements have their document agreements created here. Outbound agreements will not have document
     * agreements created but when they do get ported over, they will have the proper document type based on the
     * document profiles. This method helps resolve what document type to use by looking at other messaging profiles
     * that have similar document profiles. If there were disabling messaging profiles because of similar unique
     * identifiers, it looks to see if that disabled messaging profile had a document profile of the same type.
     * 
     * 
     * @param agreement
     *            Agreement
     * @param messagingProfile
     *            MessagingProfile
     * 
     *            CHECKSTYLE:OFF - TODO: Refactor this method.
     */
    private void createDocumentAgreements(Agreement agreement, MessagingProfile messagingProfile)
    // CHECKSTYLE:ON
    {
        // One document agreement is built per document profile, in this order: version, enabled
        // flag, deprecation check, service format check, outputs, attributes, then the duplicate
        // check after it is added to the standard. Several steps change the enabled flag, and the
        // last one to run wins.
        List<DocumentProfile> documentProfileList = messagingProfile.getDocumentProfiles();
        for (DocumentProfile documentProfile : documentProfileList)
        {
            DocumentAgreement docAgreement;
            // need to look at fields to set based on type of agreement.
            if (messagingProfile.getType().equals("EDIFACT"))
            {
                // EDIFACT document agreements also carry the BGM detection settings.
                docAgreement = new EdifactDocumentAgreement(documentProfile.getDocument(),
                        getProperDocumentAgreementVersion(messagingProfile, documentProfile), documentProfile.getType(),
                        documentProfile.getDocumentService());
                ((EdifactDocumentAgreement) docAgreement).setDetectBGMContent(documentProfile.isDetectBGMContent());
                ((EdifactDocumentAgreement) docAgreement).setBgmDocNameCode(documentProfile.getBgmDocNameCode());
            }
            else if (messagingProfile.getType().equals("IDOC"))
            // need to look at fields to set based on type of anagreement.
            {
                // Each IDoc use flag is on only when the matching value on the profile is
                // non-blank.
                docAgreement = new IdocDocumentAgreement(documentProfile.getDocument(), getProperDocumentAgreementVersion(messagingProfile,
                        documentProfile), documentProfile.getType(), documentProfile.getDocumentService());

                ((IdocDocumentAgreement) docAgreement).setUseTypeExtended(!StringUtil
                        .isNullEmptyOrBlank(((IdocDocumentProfile) documentProfile).getTypeExtended()));
                ((IdocDocumentAgreement) docAgreement).setTypeExtended(((IdocDocumentProfile) documentProfile).getTypeExtended());
                ((IdocDocumentAgreement) docAgreement).setUseMessageType(!StringUtil.isNullEmptyOrBlank(((IdocDocumentProfile) documentProfile)
                        .getMessageType()));
                ((IdocDocumentAgreement) docAgreement).setMessageType(((IdocDocumentProfile) documentProfile).getMessageType());
                ((IdocDocumentAgreement) docAgreement).setUseEdiMessageType(!StringUtil.isNullEmptyOrBlank(((IdocDocumentProfile) documentProfile)
                        .getEdiMessageType()));
                ((IdocDocumentAgreement) docAgreement).setEdiMessageType(((IdocDocumentProfile) documentProfile).getEdiMessageType());
            }
            else
            {
                docAgreement = new DocumentAgreement(documentProfile.getDocument(), getProperDocumentAgreementVersion(messagingProfile, documentProfile),
                        documentProfile.getType(), documentProfile.getDocumentService());
            }

            docAgreement.setEnabled(documentProfile.isEnabled());

            /* Disabled document agreement where the document version has been deprecated */
            checkDeprecatedDocAgreementVersion(docAgreement);

            /* Verify that the document service associated with the document profile is correct format */
            if (!isDocServiceValid(agreement, docAgreement.getDocumentService()))
            {
                logger.warn("Document service format does not match the agreement format " + agreement.getStandard() + ".  Disabling document agreement "
                        + docAgreement.getDocument());
                docAgreement.setEnabled(false);
            }

            /* Document Service is not guaranteed of having the same amount of outputs as the document profile */
            List<DocumentServiceOutput> documentServiceOutputs = documentProfile.getDocumentService().getDocumentServiceOutputs();
            List<DocumentProfileOutput> documentProfileOutputs = documentProfile.getDocumentProfileOutputs();

            /* It is ok, if they do not have the same number of outputs */
            boolean outputsEqual = (documentServiceOutputs.size() == documentProfileOutputs.size());
            if (!outputsEqual)
            {
                logger.warn("Document service " + documentProfile.getDocumentService().getName() + " output size does not equal "
                        + documentProfile.getDocument() + " " + documentProfile.getType() + " output size.");
            }

            int dsCount = 0;
            for (DocumentProfileOutput documentProfileOutput : documentProfileOutputs)
            {
                // When the counts match, output i takes the name of document service output i;
                // otherwise each output keeps its own name. Example: two profile outputs against
                // two service outputs use the service names, while three profile outputs against
                // two service outputs keep their own names.
                String name = outputsEqual ? documentServiceOutputs.get(dsCount).getName() : documentProfileOutput.getName();

                DocumentAgreementOutput documentAgreementOutput = new DocumentAgreementOutput(name, documentProfileOutput.isUseEnvelopingProfile(),
                        documentProfileOutput.isSpecifyDeliveryExchange(), documentProfileOutput.getDeliveryExchange());

                // The delivery target is checked only for inbound agreements that have a receiver
                // and a deliverToPartner service.
                if (agreement.getType().equals("Inbound") && agreement.getReceiverParty() != null && documentProfile.getDocumentService() != null
                        && documentProfile.getDocumentService().getDeliveryMethod().equals("deliverToPartner"))
                {
                    // With a local receiver, the output is switched to the party that owns the
                    // document profile's messaging profile. That party must be remote and have
                    // either a default business protocol or an exchange on the output, or the
                    // document agreement is disabled.
                    if (agreement.getReceiverParty().isLocal())
                    {
                        logger.warn("Attempt to set document agreement output to alternate delivery partner.");
                        documentAgreementOutput.setOverrideTransportReceiver(true);
                        Party altDelPartner = documentProfile.getOwningMessagingProfile().getOwningMessagingExtension().getAssociatedParty();

                        if (null != altDelPartner && !altDelPartner.isLocal())
                        {
                            if (null == altDelPartner.getDefaultBusinessProtocol() && null == documentProfileOutput.getDeliveryExchange())
                            {
                                logger.warn("Alternate delivery partner " + altDelPartner.getPartyName() + " does not have"
                                        + " any valid delivery exchange configured.");
                                docAgreement.setEnabled(false);
                            }
                            else
                            {
                                logger.info("Alternate deliver partner can be set");
                                documentAgreementOutput.setTransportReceiver(altDelPartner);
                                documentAgreementOutput.setDeliveryExchange(documentProfileOutput.getDeliveryExchange());
                                documentAgreementOutput.setTransportReceiverRoutingId(altDelPartner.getDefaultRoutingId());
                                docAgreement.setEnabled(true);
                            }
                        }
                        else
                        {
                            logger.warn("Setting document agreement to disable.  " + "User needs to configure an alternate delivery partner.");
                            docAgreement.setEnabled(false);
                        }
                    }
                    else
                    {
                        // A remote receiver without a default business protocol disables the
                        // document agreement.
                        Party receiverParty = agreement.getReceiverParty();
                        if (null == receiverParty.getDefaultBusinessProtocol())
                        {
                            logger.warn("Party " + receiverParty.getPartyName() + " does not have a default business protocol configured.");
                            docAgreement.setEnabled(false);
                        }
                    }
                }

                // Outbound agreements are enabled on the output exactly when the profile output
                // used enveloping.
                documentAgreementOutput.setEnableOutboundAgreements(documentProfileOutput.isUseEnvelopingProfile());
                // The output is persisted before it is added and before its object id is cached
                // below.
                PersistenceUtil.currentEntityManager().persist(documentAgreementOutput);
                docAgreement.addDocumentAgreementOutput(documentAgreementOutput);

                /* Cache the document output oid and the delivery profile */
                if (documentProfileOutput.isUseEnvelopingProfile())
                {
                    // The cache is keyed by the output's object id and holds the delivery profile,
                    // a messaging profile name. checkOBAgreementsForEnveloping later attaches the
                    // matching outbound agreement.
                    envelopingMap.put(documentAgreementOutput.getObjectIdAsString(), documentProfileOutput.getDeliveryProfile());
                }

                dsCount++; /* Add to increment the document service iterator */
            }

            /* Add attributes */
            List<DocumentProfileAttribute> documentProfileAttributes = documentProfile.getAttributes();
            // Labels missing from DefaultDocumentAgreementAttributeTemplate are created as
            // free-text fields, and each value is stored as a one-element list.
            PropertyTemplate template = PropertyTemplateManager.getInstance().getPropertyTemplateByName(
                    "DefaultDocumentAgreementAttributeTemplate");

            for (DocumentProfileAttribute documentProfileAttribute : documentProfileAttributes)
            {
                String label = documentProfileAttribute.getLabel();

                PropertyField propertyField = template.getFieldByName(label);

                if (propertyField == null)
                {
                    // create new non domain field
                    propertyField = template.addFreeTextField(PersistenceUtil.currentEntityManager(), label, true, false, false);
                }

                docAgreement.addAttribute(propertyField, Arrays.asList(new String[]
                    {
                        documentProfileAttribute.getValue()
                    }));
            }

            // The document agreement is added to the standard before the duplicate check, so the
            // lookup by document name below can reach it.
            agreement.getAgreementStandard().addDocumentAgreement(docAgreement);

            // A document agreement that already exists elsewhere stays on this agreement but is
            // disabled.
            if (DocumentAgreementApi.doesDocumentAgreementExist(docAgreement))
            {
                docAgreement.setEnabled(false);
            }
            else
            {
                /*
                 * For INHOUSE, XML and VDA agreements, re-enable a disabled document agreement whose document profile
                 * was disabled during the migration.
                 */
                if (agreement.getAgreementStandard().getStandard().equals("INHOUSE") || agreement.getAgreementStandard().getStandard().equals("XML")
                        || agreement.getAgreementStandard().getStandard().equals("VDA"))
                {
                    // It is re-enabled only when this run disabled its enabled document profile
                    // during the port-over, so profiles disabled before the upgrade stay disabled.
                    if (disabledDocumentProfiles.contains(documentProfile))
                    {
                        if (!docAgreement.isEnabled())
                        {
                            agreement.getAgreementStandard().getDocumentAgreementByName(docAgreement.getDocument()).setEnabled(true);

                            logger.info("Re-enabling document agreement " + docAgreement.getDocument() + " for agreement " + agreement.getName()
                                    + ". This document agreement " + docAgreement.getDocument() + " is unique.");
                        }
                    }

                }
            }
        }
    }

    /**
     * check document agreement version and disable document agreements that are a deprecated version (VDA or T93).
     * 
     * @param docAgreement
     *            DocumentAgreement
     */
    private void checkDeprecatedDocAgreementVersion(DocumentAgreement docAgreement)
    {
        /* Disable agreement if the document version was deprecated by the upgrade. */
        for (String docVersion : DEPRECATED_DOC_VERSIONS)
        {
            // The comparison ignores case, so "vda" and "t93" also match.
            if (docVersion.equalsIgnoreCase(docAgreement.getVersion()))
            {
                logger.warn("Document version " + docVersion + " is no longer supported.  Disabling document agreement " + docAgreement.getDocument());
                docAgreement.setEnabled(false);
            }
        }
    }

    /**
     * verify that the document service and agreement formats match.
     * 
     * @param agreement
     *            Agreement
     * @param docService
     *            DocumentService
     * @return boolean
     */
    private boolean isDocServiceValid(Agreement agreement, DocumentService docService)
    {
        // Only "Partner" services are checked, and their document format must equal the agreement
        // standard ignoring case. Every other service type passes.
        if ("Partner".equals(docService.getType()))
        {
            String docAgreementStandard = agreement.getStandard();
            String docServiceFormat = ((PartnerDocumentService) docService).getDocumentFormat();
            return docAgreementStandard.equalsIgnoreCase(docServiceFormat);
        }
        return true;
    }

    /**
     * Add non domain attributes from the messaging profile to the attributes on the agreement. If there is no
     * attribute, the labels will not migrate from the older agreements.
     * 
     * @param agreement
     *            Agreement
     * @param messagingProfile
     *            MessagingProfile
     */
    private void createAgreementAttributes(Agreement agreement, MessagingProfile messagingProfile)
    {
        // Same free-text field rule as for document attributes, here using
        // DefaultAgreementAttributeTemplate.
        List<MessagingProfileAttribute> messagingProfileAttributes = messagingProfile.getAttributes();
        PropertyTemplate template = PropertyTemplateManager.getInstance().getPropertyTemplateByName(
                "DefaultAgreementAttributeTemplate");

        for (MessagingProfileAttribute messagingProfileAttribute : messagingProfileAttributes)
        {
            String label = messagingProfileAttribute.getLabel();

            PropertyField propertyField = template.getFieldByName(label);

            if (propertyField == null)
            {
                // create new non domain field, if not already created
                propertyField = template.addFreeTextField(PersistenceUtil.currentEntityManager(), label, true, false, false);
            }

            agreement.addAttribute(propertyField, Arrays.asList(new String[]
                {
                    messagingProfileAttribute.getValue()
                }));
        }
    }

    /**
     * Port over document agreements from migrated agreement to unique agreement.
     * 
     * @param migratedAgreement
     *            Agreement that has the same agreement identification as an existing one
     * @param uniqueAgreementString
     *            String
     * @return boolean true if document agreements were ported over successfully, false otherwise
     */
    private boolean portOverDocumentAgreements(Agreement migratedAgreement, String uniqueAgreementString)
    {
        // Returns true when the caller may drop the migrated agreement: the existing agreement was
        // found, and either neither has document agreements or the migrated ones were merged in.
        // False keeps the migrated agreement, disabled.
        Agreement uniqueAgreement = AgreementsApi.getInstance().getAgreementByName(uniqueAgreementString);

        if (null == uniqueAgreement)
        {
            return false;
        }

        List<DocumentAgreement> migratedDocAgreements = migratedAgreement.getAgreementStandard().getDocumentAgreements();
        List<DocumentAgreement> uniqueDocAgreements = uniqueAgreement.getAgreementStandard().getDocumentAgreements();
        Set<DocumentAgreement> tempDocAgreementCol = new HashSet<DocumentAgreement>();

        if (uniqueDocAgreements.size() == 0 && migratedDocAgreements.size() == 0)
        {
            return true;
        }

        // The existing agreement has document agreements and the migrated one has none, so nothing
        // is merged and the migrated agreement is kept.
        if (uniqueDocAgreements.size() > 0 && migratedDocAgreements.size() == 0)
        {
            return false;
        }

        // The set drops entries that are equal under DocumentAgreement's equals and hashCode, and
        // only those not already on the existing agreement are added. When the existing agreement
        // has none, all migrated ones are added.
        tempDocAgreementCol.addAll(uniqueDocAgreements);
        tempDocAgreementCol.addAll(migratedDocAgreements);

        for (DocumentAgreement documentAgreement : tempDocAgreementCol)
        {
            if (!uniqueAgreement.getAgreementStandard().getDocumentAgreements().contains(documentAgreement))
            {
                uniqueAgreement.getAgreementStandard().addDocumentAgreement(documentAgreement);
            }
        }

        return true;
    }

    /**************************************************************************
     * 
     * Set Outbound Agreement for enveloping
     * 
     **************************************************************************/

    /**
     * Get the collection of enabled EDIFACT inbound agreements. Get collection of enabled outbound agreements for the
     * same community and partner. Set the Ack enveloping for the agreements properties in the map.
     */
    public void checkOBAgreementsForAck()
    {
        checkOBAgreementsForAck("EDIFACT");
    }

    /**
     * Get the collection of enabled inbound agreements. Get collection of enabled outbound agreements for the same
     * community and partner. Set the Ack enveloping for the agreements properties in the map.
     * 
     * @param standard
     *            EDIFACT
     */
    private void checkOBAgreementsForAck(String standard)
    {
        // Pairs each enabled inbound agreement of the standard with an enabled outbound agreement
        // for its ack envelope.
        Collection<Agreement> ibAgreements = AgreementsApi.getInstance().getAllEnabledAgreementsByTypeAndStandard("Inbound", standard);
        Collection<Agreement> obAgreements = AgreementsApi.getInstance().getAllEnabledAgreementsByTypeAndStandard("Outbound", standard);

        /* Build the hashmap of outbound agreements */
        Map<String, Agreement> obAckAgreements = new HashMap<String, Agreement>(obAgreements.size());
        for (Agreement agreement : obAgreements)
        {
            // The key is receiver name then sender name, the reverse of the inbound key built
            // below. An outbound agreement from C1 to P1 (key "P1C1") therefore matches an inbound
            // agreement from P1 to C1. A missing party counts as "[ANY]", and a later outbound
            // agreement with the same key replaces an earlier one.
            String sender = agreement.getReceiverParty() == null ? "[ANY]" : agreement.getReceiverParty().getPartyName();
            String receiver = agreement.getSenderParty() == null ? "[ANY]" : agreement.getSenderParty().getPartyName();
            obAckAgreements.put(sender + receiver, agreement);
        }

        // A transaction is opened only when there is something to update.
        if (!ibAgreements.isEmpty())
        {
            PersistenceUtil.currentEntityManager().getTransaction().begin();
        }

        for (Agreement ibAgreement : ibAgreements)
        {
            AgreementStandard ibAgreementStandard = ibAgreement.getAgreementStandard();

            // Inbound agreements whose current ack agreement is disabled are left as they are.
            // Those with none, or with an enabled one, get a new one when a match is found.
            if (null != ibAgreementStandard.getOutboundAgreementForAckEnvelope() && !ibAgreementStandard.getOutboundAgreementForAckEnvelope().isEnabled())
            {
                continue;
            }

            // The agreement derived from the document services wins, and the party-pair match is
            // the fallback.
            Agreement obAgreementForAckEnvelope = AgreementsApi.getInstance().getOBAgreementFromDS(ibAgreement);

            if (null != obAgreementForAckEnvelope)
            {
                ibAgreementStandard.setOutboundAgreementForAckEnvelope(obAgreementForAckEnvelope);
                // Completion state is recalculated whenever the ack agreement changes.
                ibAgreementStandard.setCompletionState(ibAgreement.getType());
            }
            else
            {
                String sender = ibAgreement.getSenderParty() == null ? "[ANY]" : ibAgreement.getSenderParty().getPartyName();
                String receiver = ibAgreement.getReceiverParty() == null ? "[ANY]" : ibAgreement.getReceiverParty().getPartyName();
                Agreement obAckAgreement = obAckAgreements.get(sender + receiver);

                if (null != obAckAgreement)
                {
                    ibAgreementStandard.setOutboundAgreementForAckEnvelope(obAckAgreement);
                    ibAgreementStandard.setCompletionState(ibAgreement.getType());
                }
            }
        }

        if (PersistenceUtil.currentEntityManager().getTransaction().isActive())
        {
            PersistenceUtil.currentEntityManager().getTransaction().commit();
        }
    }

    /**
     * Add the outbound agreements used for enveloping to the cached document agreement outputs, disabling document
     * agreements where no enabled outbound agreement or a valid delivery partner is found.
     */
    public void checkOBAgreementsForEnveloping()
    {
        // This runs after all agreements exist. envelopingMap comes from createDocumentAgreements,
        // and both name maps come from createAgreement on this instance.
        if (!envelopingMap.isEmpty())
        {
            PersistenceUtil.currentEntityManager().getTransaction().begin();
        }

        for (Map.Entry<String, String> envMap : envelopingMap.entrySet())
        {
            String docAgreementOutputOid = envMap.getKey();
            // The cached value is a messaging profile name, and obAgreementNamesMap turns it into
            // the name of the outbound agreement created for that profile.
            String deliveryProfile = obAgreementNamesMap.get(envMap.getValue());

            boolean docAgreementStatus = true;
            Agreement obAgreement = AgreementsApi.getInstance().getAgreementByName(deliveryProfile);

            if (null == obAgreement || !obAgreement.isEnabled())
            {
                // This falls back to the existing agreement that replaced a duplicate for this
                // profile. Without a fallback the document agreement is disabled below, while a
                // disabled agreement found by the first lookup is still attached.
                deliveryProfile = messagingProfileToEnabledAgreementMap.get(envMap.getValue());

                if (deliveryProfile != null)
                {
                    obAgreement = AgreementsApi.getInstance().getAgreementByName(deliveryProfile);
                }
                else
                /* if no enabled agreement is found, the document agreement gets disabled below */
                {
                    docAgreementStatus = false;
                }
            }

            // With nothing to attach, the output is left unchanged.
            if (null == obAgreement)
            {
                continue;
            }

            try
            {
                AgreementInfo agreementInfo = new AgreementInfo(obAgreement.getSender(), obAgreement.getReceiver(), obAgreement);

                DocumentAgreementOutput documentAgreementOutput = DocumentAgreementApi.getDAOutputByOid(Long.valueOf(docAgreementOutputOid));

                if (null == documentAgreementOutput)
                {
                    continue;
                }

                DocumentAgreement docAgreement = DocumentAgreementApi.getDocumentAgreementFromDocumentAgreementOutput(documentAgreementOutput);

                // This default applies when no document agreement, or no service output of the
                // same name, is found.
                String deliveryMethod = "deliverToApplication";
                DocumentServiceOutput documentServiceOutput = null;

                // If the document agreement exists, grab the delivery method of its output
                if (null != docAgreement)
                {
                    documentServiceOutput = docAgreement.getDocumentService().getDocumentServiceOutput(documentAgreementOutput.getName());
                }

                if (null != documentServiceOutput)
                {
                    deliveryMethod = documentServiceOutput.getDeliveryMethod();
                }

                if (null != docAgreement)
                {
                    // With deliverToPartner and a local receiver on the outbound agreement, the
                    // override flag is set and the document agreement disabled.
                    if (deliveryMethod.equals("deliverToPartner") && obAgreement.getReceiverParty() != null && obAgreement.getReceiverParty().isLocal())
                    {
                        logger.warn("Document agreement output use outbound agreement, set alternate delivery partner.  "
                                + "Setting document agreement to disable.");
                        agreementInfo.setOverrideTransportReceiver(true);
                        docAgreement.setEnabled(false);
                    }

                    // The agreement info is attached even when the document agreement was just
                    // disabled.
                    documentAgreementOutput.getOutboundAgreements().add(agreementInfo);

                    // Only a still-enabled document agreement takes the status from the lookup
                    // above, and only then is its completion state recalculated.
                    if (docAgreement.isEnabled())
                    {
                        docAgreement.setEnabled(docAgreementStatus);
                        docAgreement.getOwningAgreementStandard().setCompletionState(docAgreement.getOwningAgreementStandard().getOwningAgreement().getType());
                    }
                }
                else
                {
                    logger.warn("Could not get document agreement from the document agreement output.  " + "Enveloping may not be set correctly.");
                }
            }
            catch (PartyManagerException pme)
            {
                logger.warn("Could not create agreement info for " + docAgreementOutputOid, pme);
            }
        } /* end loop for enveloping in outbound agreements */

        if (PersistenceUtil.currentEntityManager().getTransaction().isActive())
        {
            PersistenceUtil.currentEntityManager().getTransaction().commit();
        }

        // Evicted so later steps reload the changed outputs and document agreements.
        PersistenceUtil.evictAll(PersistenceUtil.currentEntityManager());
    }

    /**
     * Return the document agreement version: the messaging standard of a disabled messaging profile with the same
     * routing id that has a matching document profile, otherwise the messaging standard of the messaging profile.
     * 
     * @param messagingProfile
     *            - MessagingProfile
     * @param documentProfile
     *            - DocumentProfile
     * @return String with the corresponding version of the document agreement
     */
    public String getProperDocumentAgreementVersion(MessagingProfile messagingProfile, DocumentProfile documentProfile)
    {
        PreparedStatement ps = null;
        ResultSet queryResults = null;
        // This strips the " - Copy<n>" suffix added by returnValidDocumentProfileName to get back
        // the original document name, so "Invoice - Copy2" gives "Invoice". A name that starts
        // with " - Copy" (index 0) is not cut.
        int lastIndex = documentProfile.getDocument().lastIndexOf(" - Copy");
        String trueDocument = documentProfile.getDocument();

        if (lastIndex > 0)
        {
            trueDocument = documentProfile.getDocument().substring(0, lastIndex);
        }

        Connection connection = null;

        try
        {
            connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
            ps = connection.prepareStatement(GET_DISABLE_MPS);
            // Disabled profiles are matched by a UniqueIdentifier equal to this profile's routing
            // id.
            ps.setString(1, messagingProfile.routingId());
            ps.setBoolean(2, false);
            queryResults = ps.executeQuery();

            while (queryResults.next())
            {
                String mpName = queryResults.getString("Name");
                MessagingProfile disabledMp = MessagingProfilesApi.getMessagingProfileByToLowerName(mpName.toLowerCase());

                if (null != disabledMp)
                {
                    if (disabledMp.getDocumentProfiles().isEmpty())
                    {
                        continue;
                    }

                    for (DocumentProfile disabledDocumentProfile : disabledMp.getDocumentProfiles())
                    {
                        // A disabled profile matches when one of its document profiles has the
                        // same original document name, type and document service. Its messaging
                        // standard is then used as the version.
                        if (trueDocument.equals(disabledDocumentProfile.getDocument()))
                        {
                            if (documentProfile.getType().equals(disabledDocumentProfile.getType()))
                            {
                                if (documentProfile.getDocumentService().equals(disabledDocumentProfile.getDocumentService()))
                                {
                                    return disabledMp.getMessagingStandard();
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (SQLException sqlEx)
        {
            logger.warn("Could not get disabled messaging profiles with messaging id of " + messagingProfile.routingId(), sqlEx);
        }
        finally
        {
            GIDBUtil.close(queryResults);
            GIDBUtil.close(ps);
            GIDBUtil.close(connection);
        }
        // Falls back to the profile's own messaging standard, also after an SQL failure.
        return messagingProfile.getMessagingStandard();
    }

    /**
     * Set the sender and receiver routing id for the migrated agreement.
     * 
     * @param agreement
     *            - agreement
     * @param sender
     *            - String routing id
     * @param senderRoutingId
     *            - String routing id
     * @param receiver
     *            - String routing id
     * @param receiverRoutingId
     *            - String routing id
     * @param senderMsgIdName
     *            - String
     * @param receiverMsgIdName
     *            String
     * @throws PartyManagerException
     *             - PartyManagerException
     */
    public void setRoutingInfo(Agreement agreement, String sender, String senderRoutingId, String receiver, String receiverRoutingId, String senderMsgIdName,
            String receiverMsgIdName) throws PartyManagerException
    {
        /* set the sender messaging id */
        agreement.setSenderMessagingId(!sender.equals("[ANY]") ? getMessagingId(agreement, sender, senderMsgIdName, senderRoutingId) : null);

        /* set the receiver messaging id */
        agreement.setReceiverMessagingId(!receiver.equals("[ANY]") ? getMessagingId(agreement, receiver, receiverMsgIdName, receiverRoutingId) : null);
    }

    /**
     * Go through all of the messaging ids that are associated to the agreement.
     * 
     * @param agreement
     *            Agreement that needs its sender or receiver routing id
     * @param partyString
     *            String the party name that is the base message id on cco.
     * @param msgIdName
     *            String the messaging id name of the message profile originally moved over to cco.
     * @param msgIdString
     *            String the routing od of the receiving messaging profile.
     * @return MessagingId the messaging id set to the agreement.
     * @throws PartyManagerException
     *             PartyManagerException
     */
    public MessagingId getMessagingId(Agreement agreement, String partyString, String msgIdName, String msgIdString) throws PartyManagerException
    {
        // "[DEFAULT]" returns the first valid messaging id marked default, whatever its name.
        boolean useDefault = msgIdString.equals("[DEFAULT]");
        Party party = PartyManagerFactory.getPartyManager().getPartyByName(partyString);
        MessagingId migratedMsgId = MessagingIdExtension.forParty(party).getMessagingIdByName(msgIdName);
        // A messaging id migrated under msgIdName supplies the routing id to look for, replacing
        // the one passed in.
        msgIdString = null == migratedMsgId ? msgIdString : migratedMsgId.getRoutingId();

        Collection<MessagingId> messagingIds = MessagingIdApi.getMessagingIds(party.getId());

        MessagingId originalMessagingId = null;

        for (MessagingId messagingId : messagingIds)
        {
            if (AgreementsApi.getInstance().isValidMessagingId(messagingId, agreement))
            {
                if (useDefault && messagingId.isDefaultMessagingID())
                {
                    return messagingId;
                }

                // A match needs a valid id with the same name and routing id, and an enabled match
                // is returned at once.
                if (msgIdName.equals(messagingId.getName()))
                {
                    if (msgIdString.equals(messagingId.getRoutingId()))
                    {
                        if (messagingId.isEnabled())
                        {
                            return messagingId;
                        }
                        else
                        {
                            // A disabled match is replaced by any enabled valid id with the same
                            // routing id. If there is none, the disabled match is remembered and
                            // the search goes on.
                            originalMessagingId = messagingId;

                            // attempt to find an enabled messaging id with same id
                            messagingId = findEnabledMessagingId(originalMessagingId, messagingIds, agreement);

                            if (null != messagingId)
                            {
                                return messagingId;
                            }
                        }
                    }
                } // foundit
            } // valid messaging id for agreement
        } // looping through messaging ids

        // Null is returned, with a warning, only when no id matched by name and routing id. A
        // disabled match is returned when no enabled substitute was found.
        if (null == originalMessagingId)
        {
            logger.warn("Could not get correct messaging id agreement " + agreement.getName() + ", party " + party.getPartyName() + ", msg id name " + msgIdName
                    + ", and msg id string " + msgIdString);
        }

        return originalMessagingId;
    }

    /**
     * Get messaging id with routing id based on the original but is enabled.
     * 
     * @param originalMessagingId
     *            MessagingId with the correct id but disabled
     * @param messagingIds
     *            Collectoin<MessagingId>
     * @param agreement
     *            Agreeemnt
     * @return MessagingId
     */
    private MessagingId findEnabledMessagingId(MessagingId originalMessagingId, Collection<MessagingId> messagingIds, Agreement agreement)
    {
        for (MessagingId messagingId : messagingIds)
        {
            if (AgreementsApi.getInstance().isValidMessagingId(messagingId, agreement))
            {
                // The name is ignored here, and the first valid enabled id with the same routing
                // id wins.
                if (originalMessagingId.getRoutingId().equals(messagingId.getRoutingId()) && messagingId.isEnabled())
                {
                    return messagingId;
                }
            }
        }

        return null;
    }

    /**
     * Build the messaging ids.
     * 
     * @throws Exception
     *             - if an error occurs during the build
     */
    public void buildMessagingIdsFromMessagingProfiles() throws Exception
    {
        Connection connection = null;
        ResultSet results = null;
        Statement queryStmt = null;
        try
        {
            // Builds one messaging id per messaging profile, extension by extension, and attaches
            // them to the extension's associated party. Errors are logged and rethrown.
            connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());

            queryStmt = connection.createStatement();

            // Query for all messaging extensions
            queryStmt.execute("SELECT * FROM MESSAGINGEXTENSIONS");
            results = queryStmt.getResultSet();

            while (results.next())
            {
                // The extension's profiles are read on the same connection while this result set
                // is still open.
                Collection<MessagingId> messagingIds = buildMsgIdsFromMsgExtension(connection, results.getLong("OID"));
                addMessagingIdsToParty(results.getLong("AssociatedPartyOID"), messagingIds);
            }
        }
        catch (Exception e)
        {
            logger.error("Error building Messaging IDs from Messaging Profiles.", e);
            throw e;
        }
        finally
        {
            DBUtil.close(results);
            DBUtil.close(queryStmt);
            DBUtil.close(connection);
        }
    } // buildMessagingIdsFromMessagingProfiles

    // -------------------------------------------------------------------------
    // Implementation Methods
    // -------------------------------------------------------------------------

    /**
     * Add the given messaging IDs to a party.
     * 
     * @param partyOID
     *            - the party's OID
     * @param messagingIds
     *            - the messaging IDs
     * @throws PartyManagerException
     *             - if an error occurs adding messaging IDs to the party
     */
    private void addMessagingIdsToParty(long partyOID, Collection<MessagingId> messagingIds) throws PartyManagerException
    {
        // The party oid from the extension row is wrapped as a DataStoreIdentity to look the party
        // up.
        PartyId partyId = new PartyId(new DataStoreIdentity(Long.valueOf(partyOID), Party.class));
        Party partner = PartyManagerFactory.getPartyManager().getPartyById(partyId);
        MessagingIdExtension extension;
        try
        {
            extension = MessagingIdExtension.forParty(partner);
        }
        catch (IllegalArgumentException iae)
        {
            // A party that forParty rejects is logged and skipped, and its already persisted
            // messaging ids are not attached.
            logger.error(iae.getMessage() + ". Party " + partner + " exists as an associate party, but does not exist in party table.");
            return;
        }
        addMessagingIds(messagingIds, extension, partner.getPartyName());
    } // addMessagingIdsToParty

    /**
     * Adds a collection of messaging IDs to the messaging id extension.
     * 
     * @param messagingIds
     *            Collection<MessagingId>
     * @param extension
     *            MessagingIdExtension
     * @param partyName
     *            String
     */
    private void addMessagingIds(Collection<MessagingId> messagingIds, MessagingIdExtension extension, String partyName)
    {
        int count = 0;
        // Ids are added in blocks of 100, each committed, with a pause of COMMIT_BLOCK_SIZE
        // milliseconds between blocks. A new transaction is always begun after a block, so the
        // final commit always has one to close, an empty one when the count is a multiple of 100.
        PersistenceUtil.currentEntityManager().getTransaction().begin();

        for (MessagingId msgId : messagingIds)
        {
            extension.addMessagingId(msgId, true);

            if (logger.isDebugEnabled())
            {
                logger.debug(("Messaging ID: " + msgId.getRoutingId() + " added to partner: " + partyName));
            }

            count++;

            // CHECKSTYLE:OFF - TODO: Refactor this method.
            if (count % COMMIT_BLOCK_SIZE == 0)
            {
                PersistenceUtil.currentEntityManager().getTransaction().commit();

                // Give a chance for other threads to run
                try
                {
                    // An interrupt only cuts the pause short, and the loop continues.
                    Thread.sleep(COMMIT_BLOCK_SIZE);
                }
                catch (InterruptedException ie)
                {}

                PersistenceUtil.currentEntityManager().getTransaction().begin();
            }
            // CHECKSTYLE:ON
        }

        PersistenceUtil.currentEntityManager().getTransaction().commit();
    } // addMessagingIds

    /**
     * Builds collection of messaging IDs based on messaging profiles connected to the given Messaging Extension.
     * 
     * @param connection
     *            - the database connection
     * @param msgExtensionOID
     *            - the Messaging Extension OID
     * @return Collection<MessagingId> - the messaging IDs
     * @throws Exception
     *             - if an error occurs building the messaging IDs from the messaging profiles
     */
    private Collection<MessagingId> buildMsgIdsFromMsgExtension(Connection connection, long msgExtensionOID) throws Exception
    {
        Collection<MessagingId> messagingIds = new ArrayList<MessagingId>();

        // Query for messaging profiles
        String msgProfileSelect = "select mp.OID, mp.NAME, mp.CLASS, mp.ENABLED, mp.DEFAULTMESSAGINGID " + "from MESSAGINGPROFILES mp "
                + "where mp.OWNINGMESSAGINGEXTENSIONOID = " + msgExtensionOID;

        // The extension oid is a long and is concatenated directly into the SQL.
        ResultSet results = null;
        Statement queryStmt = null;
        try
        {
            queryStmt = connection.createStatement();

            queryStmt.execute(msgProfileSelect);
            results = queryStmt.getResultSet();

            // Every row becomes one persisted messaging id.
            addMessagingIds(connection, messagingIds, results);
        }
        finally
        {
            DBUtil.close(results);
            DBUtil.close(queryStmt);
        }

        return messagingIds;
    } // buildMsgIdsFromMsgExtension

    /**
     * Adds all messaging ids to the collection.
     * 
     * @param connection
     *            Connection
     * @param messagingIds
     *            Collection<MessagingId>
     * @param results
     *            ResultSet
     * @throws SQLException
     *             if connection throws SQLException
     * @throws B2BiException
     *             if unable to create a messaging id
     */
    private void addMessagingIds(Connection connection, Collection<MessagingId> messagingIds, ResultSet results) throws SQLException, B2BiException
    {
        int count = 0;
        // Same block scheme as the other addMessagingIds: commit every 100, pause, begin again,
        // then a final commit.
        PersistenceUtil.currentEntityManager().getTransaction().begin();

        while (results.next())
        {
            messagingIds.add(buildMessagingId(connection, results));
            count++;

            // CHECKSTYLE:OFF - TODO: Refactor this method.
            if (count % COMMIT_BLOCK_SIZE == 0)
            {
                PersistenceUtil.currentEntityManager().getTransaction().commit();

                // Give a chance for other threads to run
                try
                {
                    Thread.sleep(COMMIT_BLOCK_SIZE);
                }
                catch (InterruptedException ie)
                {}

                PersistenceUtil.currentEntityManager().getTransaction().begin();
            }
            // CHECKSTYLE:ON
        }
        PersistenceUtil.currentEntityManager().getTransaction().commit();
    }

    // -------------------------------------------------------------------------
    // Messaging IDs
    // -------------------------------------------------------------------------

    /**
     * Build a messaging ID based on result set row.
     * 
     * @param connection
     *            the database connection
     * @param results
     *            the result set
     * @return MessagingId - the messaging ID
     * @throws B2BiException
     *             if unable to persist the messaging id
     * @throws SQLException
     *             if connection throws SQLException
     */
    private MessagingId buildMessagingId(Connection connection, ResultSet results) throws B2BiException, SQLException
    {
        MessagingId msgId;
        long msgProfileOID = results.getLong("OID");

        String className = results.getString("Class");
        // CLASS holds the fully qualified class name, which is compared with each profile class's
        // getName(). Moving or renaming those classes breaks the match.
        if (Edifact.class.getName().equals(className))
        {
            msgId = buildEdifactMessagingId(connection, msgProfileOID);
        }
        else if (Idoc.class.getName().equals(className))
        {
            msgId = buildIdocMessagingId(connection, msgProfileOID);
        }
        else if (InHouse.class.getName().equals(className))
        {
            msgId = buildInHouseMessagingId(connection, msgProfileOID);
        }
        else if (Tradacoms.class.getName().equals(className))
        {
            msgId = buildTradacomsMessagingId(connection, msgProfileOID);
        }
        else if (Vda.class.getName().equals(className))
        {
            msgId = buildVdaMessagingId(connection, msgProfileOID);
        }
        else if (X12.class.getName().equals(className))
        {
            msgId = buildX12MessagingId(connection, msgProfileOID);
        }
        else if (XML.class.getName().equals(className))
        {
            msgId = buildXmlMessagingId(connection, msgProfileOID);
        }
        else
        // should never get here, but in case,
        // something is wrong with setup for messaging profile or maybe added
        // a new profile class
        {
            // Any other class stops the whole build, since buildMessagingIdsFromMessagingProfiles
            // rethrows.
            throw new B2BiException("Unable to identify messaging profile class: " + className);
        }

        // Set the common fields
        setMessagingIdCommon(results, msgId);

        // Persisted only after the type-specific and common fields are set.
        PersistenceUtil.currentEntityManager().persist(msgId);

        return msgId;
    } // buildMessagingId

    /**
     * Set common properties for all MessagingId instances.
     * 
     * @param results
     *            the result set
     * @param msgId
     *            the messaging ID
     * @throws SQLException
     *             if SQLException returned from results set
     */
    private void setMessagingIdCommon(ResultSet results, MessagingId msgId) throws SQLException
    {
        // Name, enabled flag and default flag come from the MESSAGINGPROFILES row.
        msgId.setName(results.getString("Name"));
        msgId.setEnabled(results.getBoolean("Enabled"));

        if (TuningParameters.getInstance().getBoolean("verboseAgreementLogging", false))
        {
            logger.info("Set MessagingId enabled flag to " + msgId.isEnabled() + " in setMessagingIdCommon for messaging id:" + msgId.toString());
        }

        msgId.setDefaultMessagingID(results.getBoolean("DefaultMessagingID"));
        // Built last, after the type-specific and common fields are set.
        msgId.buildRoutingId();
    } // setMessagingIdCommon

    /**
     * Build an EDIFACT Messaging ID.
     * 
     * @param connection
     *            the database connection
     * @param msgProfileOID
     *            - the messaging profile OID
     * @return MessagingId - the messaging ID
     *         // CHECKSTYLE:OFF - TODO: Refactor this method.
     * @throws SQLException
     *             if connection throws SQLException
     */
    // CHECKSTYLE:ON
    private MessagingId buildEdifactMessagingId(Connection connection, long msgProfileOID) throws SQLException
    {
        Statement selectStmt = null;
        ResultSet results = null;
        String selectEdifactMessagingIdFields = "select edifact.VERSIONGROUP, edifact.PARTNERID, edifact.IDCODEQUALIFIER, "
                + "edifact.PARTNERIDINTERNALID, edifact.PARTNERIDINTERNALSUBID " + "from MESSAGINGPROFILESEDIFACT edifact " + "where edifact.OID = "
                + msgProfileOID;
        try
        {
            selectStmt = connection.createStatement();
            selectStmt.execute(selectEdifactMessagingIdFields);
            results = selectStmt.getResultSet();

            EdifactMessagingId edifactMsgId = new EdifactMessagingId();
            // No row leaves an empty messaging id with none of these fields set.
            if (results.next())
            {
                edifactMsgId.setSyntaxGroup(returnValidIdField(results.getString("VersionGroup"), connection));

                String value = returnValidIdField(results.getString("PartnerId"), connection);

                // A null value, possible only outside Oracle, leaves the field unset.
                if (null != value)
                {
                    // Partner id, internal id and internal subid keep at most 35 characters, and
                    // the qualifier at most 4; longer values are cut with a warning. Example: a
                    // 40-character partner id keeps its first 35.
                    if (value.length() > 35)
                    {
                        logger.warn("Truncating edifact partnerId from " + value + " to " + value.substring(0, 35));
                    }
                    edifactMsgId.setInterchangePartnerId(value.length() > 35 ? value.substring(0, 35) : value);
                }

                value = returnValidIdField(results.getString("IdCodeQualifier"), connection);
                if (null != value)
                {
                    if (value.length() > 4)
                    {
                        logger.warn("Truncating edifact IdCodeQualifier from " + value + " to " + value.substring(0, 4));
                    }
                    edifactMsgId.setIdCodeQualifier(value.length() > 4 ? value.substring(0, 4) : value);
                }

                value = returnValidIdField(results.getString("PartnerIdInternalId"), connection);
                if (null != value)
                {
                    if (value.length() > 35)
                    {
                        logger.warn("Truncating edifact PartnerIdInternalId from " + value + " to " + value.substring(0, 35));
                    }
                    edifactMsgId.setInterchangeInternalId(value.length() > 35 ? value.substring(0, 35) : value);
                }

                value = returnValidIdField(results.getString("PartnerIdInternalSubId"), connection);
                if (null != value)
                {
                    if (value.length() > 35)
                    {
                        logger.warn("Truncating edifact PartnerIdInternalSubId from " + value + " to " + value.substring(0, 35));
                    }
                    edifactMsgId.setInterchangeInternalSubId(value.length() > 35 ? value.substring(0, 35) : value);
                }
            }

            return edifactMsgId;
        }
        finally
        {
            GIDBUtil.close(results);
            GIDBUtil.close(selectStmt);
        }
    } // buildEdifactMessagingId

    /**
     * Build an IDOC Messaging ID.
     * 
     * @param connection
     *            the database connection
     * @param msgProfileOID
     *            - the messaging profile OID
     * @return MessagingId - the messaging ID
     *         // CHECKSTYLE:OFF - TODO: Refactor this method.
     * @throws SQLException
     *             if connection throws SQLException
     */
    // CHECKSTYLE:ON
    private MessagingId buildIdocMessagingId(Connection connection, long msgProfileOID) throws SQLException
    {
        Statement selectStmt = null;
        ResultSet results = null;
        String idocMsgIdFieldsSelect = "select idoc.PARTNERNUMBER, idoc.PARTNERPORT, idoc.PARTNERTYPE " + "from MESSAGINGPROFILESIDOC idoc "
                + "where idoc.OID = " + msgProfileOID;
        try
        {
            selectStmt = connection.createStatement();
            selectStmt.execute(idocMsgIdFieldsSelect);
            results = selectStmt.getResultSet();

            IdocMessagingId idocMsgId = new IdocMessagingId();
            if (results.next())
            {

                idocMsgId.setPartnerNumber(returnValidIdField(results.getString("PartnerNumber"), connection));
                idocMsgId.setPartnerPort(returnValidIdField(results.getString("PartnerPort"), connection));
                idocMsgId.setPartnerType(returnValidIdField(results.getString("PartnerType"), connection));
            }

            return idocMsgId;
        }
        finally
        {
            GIDBUtil.close(results);
            GIDBUtil.close(selectStmt);
        }
    } // buildIdocMessagingId

    /**
     * Build an in house Messaging ID.
     * 
     * @param connection
     *            the database connection
     * @param msgProfileOID
     *            - the messaging profile OID
     * @return MessagingId - the messaging ID
     * @throws SQLException
     *             if connection throws SQLException
     */
    private MessagingId buildInHouseMessagingId(Connection connection, long msgProfileOID) throws SQLException
    {
        Statement selectStmt = null;
        ResultSet results = null;
        String inhouseMsgIdFieldsSelect = "select inhouse.IDENTIFICATION " + "from MESSAGINGPROFILESINHOUSE inhouse " + "where inhouse.OID = "
                + msgProfileOID;
        try
        {
            selectStmt = connection.createStatement();
            selectStmt.execute(inhouseMsgIdFieldsSelect);
            results = selectStmt.getResultSet();

            InHouseMessagingId inhouseMsgId = new InHouseMessagingId();
            if (results.next())
            {
                inhouseMsgId.setId(returnValidIdField(results.getString("Identification"), connection));
            }

            return inhouseMsgId;
        }
        finally
        {
            GIDBUtil.close(results);
            GIDBUtil.close(selectStmt);
        }
    } // buildInHouseMessagingId

    /**
     * Build a Tradacoms Messaging ID.
     * 
     * @param connection
     *            the database connection
     * @param msgProfileOID
     *            - the messaging profile OID
     * @return MessagingId - the messaging ID
     * @throws SQLException
     *             if connection throws SQLException
     */
    private MessagingId buildTradacomsMessagingId(Connection connection, long msgProfileOID) throws SQLException
    {
        Statement selectStmt = null;
        ResultSet results = null;
        String tradacomsMsgIdFieldsSelect = "select tradacoms.TRANSMISSIONCODE, tradacoms.TRANSMISSIONNAME " + "from MESSAGINGPROFILESTRADACOMS tradacoms "
                + "where tradacoms.OID = " + msgProfileOID;
        try
        {
            selectStmt = connection.createStatement();
            selectStmt.execute(tradacomsMsgIdFieldsSelect);
            results = selectStmt.getResultSet();

            TradacomsMessagingId tradacomsMsgId = new TradacomsMessagingId();
            if (results.next())
            {
                tradacomsMsgId.setTransmissionCode(returnValidIdField(results.getString("TransmissionCode"), connection));
                tradacomsMsgId.setTransmissionName(returnValidIdField(results.getString("TransmissionName"), connection));
            }

            return tradacomsMsgId;
        }
        finally
        {
            GIDBUtil.close(results);
            GIDBUtil.close(selectStmt);
        }
    } // buildTradacomsMessagingId

    /**
     * Build a VDA Messaging ID.
     * 
     * @param connection
     *            the database connection
     * @param msgProfileOID
     *            - the messaging profile OID
     * @return MessagingId - the messaging ID
     * @throws SQLException
     *             if connection throws SQLException
     */
    private MessagingId buildVdaMessagingId(Connection connection, long msgProfileOID) throws SQLException
    {
        Statement selectStmt = null;
        ResultSet results = null;
        String vdaMsgIdFieldsSelect = "select vda.PARTNERCODE " + "from MESSAGINGPROFILESVDA vda " + "where vda.OID = " + msgProfileOID;
        try
        {
            selectStmt = connection.createStatement();
            selectStmt.execute(vdaMsgIdFieldsSelect);
            results = selectStmt.getResultSet();

            VdaMessagingId vdaMsgId = new VdaMessagingId();
            if (results.next())
            {
                String value = returnValidIdField(results.getString("PartnerCode"), connection);

                if (null != value)
                {
                    // Partner code keeps at most 9 characters, the same limit as the VDA profile
                    // migration.
                    if (value.length() > 9)
                    {
                        logger.warn("Truncating vda partner code from " + value + " to " + value.substring(0, 9));
                    }
                    vdaMsgId.setPartnerCode(value.length() > 9 ? value.substring(0, 9) : value);
                }
            }

            return vdaMsgId;
        }
        finally
        {
            GIDBUtil.close(results);
            GIDBUtil.close(selectStmt);
        }
    } // buildVdaMessagingId

    /**
     * Build a X12 Messaging ID.
     * 
     * @param connection
     *            the database connection
     * @param msgProfileOID
     *            - the messaging profile OID
     * @return MessagingId - the messaging ID
     *         // CHECKSTYLE:OFF - TODO: Refactor this method.
     * @throws SQLException
     *             if SQLException is returned
     */
    // CHECKSTYLE:ON
    private MessagingId buildX12MessagingId(Connection connection, long msgProfileOID) throws SQLException
    {
        Statement selectStmt = null;
        ResultSet results = null;
        String x12MsgIdFieldsSelect = "select x12.GSONLYMODE, x12.INTERCHANGESENDERIDQUALIFIER, x12.INTERCHANGESENDERID, x12.APPLICATIONID "
                + "from MESSAGINGPROFILESX12 x12 " + "where x12.OID = " + msgProfileOID;
        try
        {
            selectStmt = connection.createStatement();
            selectStmt.execute(x12MsgIdFieldsSelect);
            results = selectStmt.getResultSet();

            X12MessagingId x12MsgId = new X12MessagingId();
            if (results.next())
            {
                // getBoolean returns false for a NULL column.
                x12MsgId.setGsOnlyMode(results.getBoolean("GsOnlyMode"));

                String value = returnValidIdField(results.getString("InterchangeSenderIdQualifier"), connection);
                if (null != value)
                {
                    // The qualifier keeps at most 2 characters, and sender id and application id
                    // at most 15 each.
                    if (value.length() > 2)
                    {
                        logger.warn("Truncating X12 Interchange ID qualifier from " + value + " to " + value.substring(0, 2));
                    }
                    x12MsgId.setInterchangeIdQualifier(value.length() > 2 ? value.substring(0, 2) : value);
                }

                value = returnValidIdField(results.getString("InterchangeSenderId"), connection);
                if (null != value)
                {
                    if (value.length() > 15)
                    {
                        logger.warn("Truncating X12 Interchange sender ID from " + value + " to " + value.substring(0, 15));
                    }
                    x12MsgId.setInterchangeId(value.length() > 15 ? value.substring(0, 15) : value);
                }

                value = returnValidIdField(results.getString("ApplicationId"), connection);
                if (null != value)
                {
                    if (value.length() > 15)
                    {
                        logger.warn("Truncating X12 Interchange application ID from " + value + " to " + value.substring(0, 15));
                    }
                    x12MsgId.setApplicationId(value.length() > 15 ? value.substring(0, 15) : value);
                }
            }

            return x12MsgId;
        }
        finally
        {
            GIDBUtil.close(results);
            GIDBUtil.close(selectStmt);
        }
    } // buildX12MessagingId

    /**
     * Build an XML Messaging ID.
     * 
     * @param connection
     *            the database connection
     * @param msgProfileOID
     *            - the messaging profile OID
     * @return MessagingId - the messaging ID
     * @throws SQLException
     *             if SQLException is returned
     */
    private MessagingId buildXmlMessagingId(Connection connection, long msgProfileOID) throws SQLException
    {
        Statement selectStmt = null;
        ResultSet results = null;
        String xmlMsgIdFieldsSelect = "select xml.IDENTIFICATION " + "from MESSAGINGPROFILESXML xml " + "where xml.OID = " + msgProfileOID;
        try
        {
            selectStmt = connection.createStatement();
            selectStmt.execute(xmlMsgIdFieldsSelect);
            results = selectStmt.getResultSet();

            XMLMessagingId xmlMsgId = new XMLMessagingId();
            if (results.next())
            {
                xmlMsgId.setId(returnValidIdField(results.getString("Identification"), connection));
            }

            return xmlMsgId;
        }
        finally
        {
            GIDBUtil.close(results);
            GIDBUtil.close(selectStmt);
        }
    } // buildXmlMessagingId

    /**
     * On an Oracle database, return an empty string for a null or "- " field value; otherwise return the value.
     * 
     * @param fieldValue
     *            String
     * @param connection
     *            Connection
     * @return String valid field value
     */
    private String returnValidIdField(String fieldValue, Connection connection)
    {
        try
        {
            // Outside Oracle the value is returned unchanged, null included.
            if (!DatabasePlatform.isOracle(connection))
            {
                return fieldValue;
            }
        }
        catch (SQLException sqlEx)
        {
            if (logger.isInfoEnabled())
            {
                logger.info(sqlEx);
            }

            // If the platform cannot be determined, the value is returned unchanged.
            return fieldValue;
        }

        // On Oracle, null and the exact string "- " both become "", and any other value is kept,
        // so "- x" stays unchanged.
        return null != fieldValue && !fieldValue.equals("- ") ? fieldValue : "";
    }

}
