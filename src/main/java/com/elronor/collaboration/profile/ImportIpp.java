/*
 * Imports a partner's interchange profile (a dom4j XML tree) into the local party configuration,
 * creating or updating a remote party, a remote peer party or a web trader party along with its
 * certificates, PGP keys, categories, processing steps, peer rules and community memberships. The
 * public importProfile overloads normalise their arguments into name sets and funnel into
 * importProfileStr, which stores the mode, community and category sets in fields, runs the
 * inherited commonImport, publishes a success or failure event and may clone the partner to peers.
 * The party-building override, importParty, commits the current transaction before
 * importTransports and begins a new one afterwards. Certificate trust is gathered by
 * addCertToTrust into id sets, including ftpTransportCertIds, and is applied later by
 * trustCertificatesInFtpServers.
 */
package com.elronor.collaboration.profile;

import com.dalrolia.haboob.util.CollectionUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.cachet.administration.Group;
import com.elronor.cachet.administration.Password;
import com.elronor.cachet.administration.User;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.Category;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.LocalPeerParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RawMessageDelivery;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.partyBuilders.PartyBuilderException;
import com.elronor.collaboration.partyBuilders.RemotePartyBuilder;
import com.elronor.collaboration.partyBuilders.RemotePeerPartyBuilder;
import com.elronor.collaboration.partyBuilders.UserBuilderException;
import com.elronor.collaboration.partyBuilders.WebTraderPartyBuilder;
import com.elronor.collaboration.partyBuilders.WebTraderUserAccountBuilder;
import com.elronor.collaboration.partyconfiguration.CategoryManager;
import com.elronor.collaboration.partyconfiguration.CategoryManagerException;
import com.elronor.collaboration.partyconfiguration.CategoryManagerFactory;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.content.WebTraderInfo;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.MetadataMappingSupport;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpServerSettings;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerSettings;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePointException;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.webtrader.WebTraderExchangePoint;
import com.elronor.collaboration.transport.x400.RemoteMessageTransferAgent;
import com.elronor.collaboration.transport.x400.X400ExchangePoint;
import com.elronor.collaboration.transport.x400.X400SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X400SubsystemSettings;
import com.elronor.collaboration.transport.x400.X420ExchangePoint;
import com.elronor.collaboration.transport.x400.X420SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X435SubsystemExchangePoint;
import com.elronor.common.security.AdministrationResult;
import com.elronor.common.security.CachetUserManager;
import com.elronor.common.security.CycloneApp;
import com.elronor.common.security.InternalUserManager;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.UserManager;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.common.security.exception.UserExistsException;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.pgp.ManagedPGPCertificate;
import com.elronor.crossworks.pgp.ManagedPGPKeyring;
import com.elronor.crossworks.pgp.PGPCertificateId;
import com.elronor.crossworks.x509.InsaneX509CertificateException;
import com.elronor.crossworks.x509.NoncompliantX509CertificateException;
import com.elronor.crossworks.x509.RDN;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.LicenseException;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.codec.Base64;
import com.elronor.util.file.FileRegistry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Partner-profile importer layered on ImportCI5Profile; each constructor passes "partner" and a
 * root element name to the superclass, and the instance keeps per-import state in fields, so one
 * instance is meant to carry one import at a time.
 */
public class ImportIpp extends ImportCI5Profile {

    private static final Logger logger = Logger.getLogger(ImportIpp.class);

    /**
     * Subdirectory "partner" under the inherited base auto-import directory; it is the directory
     * the no-argument checkForAutoImportFiles scans.
     */
    private static final File AUTO_IMPORT_DIR = new File(BASE_AUTO_IMPORT_DIR, "partner");

    /**
     * Names of local parties the partner is joined to as an authorized member; replaced on every
     * importProfileStr or five-argument importProfile call, and filled by setCommunitiesIfNull
     * when it is still empty at party-import time.
     */
    private Set<String> authorizedCommunityNames;
    /**
     * Names of local parties the partner is added to as a pending member; joined after the
     * authorized set and never derived from the profile.
     */
    private Set<String> pendingCommunityNames;

    /**
     * Certificate ids to trust in the trading FTP server PSE, added by addCertToTrust for
     * certificates with a blank usage or the SSL client-auth usage; it is created once per
     * instance and only ever added to in this class, so it accumulates across imports run on the
     * same instance.
     */
    private Set<CertificateId> ftpTransportCertIds = new HashSet<CertificateId>();
    /**
     * Category names the partner is forced into by joinCategories; null until importProfileStr
     * runs, and importProfileStr turns a null argument into an empty set, which leaves the party's
     * categories untouched.
     */
    private Set<String> partnerCategories;

    /**
     * Works on an already parsed root element and expects the standard InterchangePartnerProfile
     * root name; moveToBackup is kept for the inherited import flow.
     */
    public ImportIpp(Element rootElement, File importFile, boolean moveToBackup)
        throws DocumentException {

        super(rootElement, importFile, "partner", "InterchangePartnerProfile");
        this.moveToBackup = moveToBackup;
    }

    /**
     * Parses the profile from a stream; the path is only wrapped in a File and passed on, and
     * moving to backup is always off for stream imports.
     */
    public ImportIpp(InputStream importStream, String importFilePath)
        throws DocumentException, IOException {

        super(importStream, new File(importFilePath), "partner", "InterchangePartnerProfile");
        moveToBackup = false;
    }

    /**
     * Accepts any root element name and makes that root the orgProfileElement, so a document whose
     * root is itself a Certificates element can be handed straight to importCerts or
     * importPublicCerts, which check orgProfileElement's name.
     */
    public ImportIpp(InputStream importStream, String importFilePath, String rootElementName)
        throws DocumentException, IOException {

        super(importStream, new File(importFilePath), "partner", rootElementName);
        orgProfileElement = rootElement;
        moveToBackup = false;
    }

    /**
     * Opens the file itself and hands the stream to the stream-parsing superclass constructor with
     * the standard root element name.
     */
    public ImportIpp(File importFile, boolean moveToBackup)
        throws DocumentException, IOException {

        super(new FileInputStream(importFile), importFile, "partner", "InterchangePartnerProfile");
        this.moveToBackup = moveToBackup;
    }

    /**
     * Builds an importer around an existing details collector without reading any profile
     * document, and creates the ProfileIoUtil with the current useConsole value.
     */
    public ImportIpp(ImportExportDetails details) {
        this.details = details;
        util = new ProfileIoUtil(details, useConsole);
    }

    /**
     * Command-line entry that imports one partner profile in REPLACE mode and authorizes it into
     * every local party; it exits with status 1 on bad arguments, licence failure, failure to list
     * local parties or any import exception, and with status 0 on success.
     */
    public static void main(String args[]) {
        final String HELP_TEXT =
            "You must specify the partner profile to import as an argument (and nothing else)";

        // Exactly one argument is accepted; "?" or "help" in any case prints the usage text
        // instead of importing.
        if (args.length != 1 || "?".equals(args[0]) || "help".equalsIgnoreCase(args[0])) {
            con(HELP_TEXT);
            System.exit(1);
        }

        File importFile = new File(args[0]);
        ImportMode mode = ImportMode.REPLACE;
        Collection<String> allLocalPartyNames = new HashSet<String>(0);

        try {
            // The import asks the licence (peer networking), which is loaded first, as the export tool does.
            if (!LicenseManager.getInstance().isInitialized()) {
                // The licence is initialised from the default cluster licence file only when it
                // has not been initialised yet, so a second initialisation is avoided.
                LicenseManager.getInstance().initialize(ClusterLicense.defaultLicenseFile);
            }
        } catch (LicenseException e) {
            con(e.toString());
            System.exit(1);
        }

        try {
            // Both peer and non-peer local parties are collected here; joinCommunities later skips
            // any community whose peer flag differs from the partner's and records a warning for
            // it.
            Collection<LocalParty> allLocalParties = PartyManagerFactory
                .getPartyManager().getLocalParties();

            for (LocalParty localParty : allLocalParties) {
                allLocalPartyNames.add(localParty.getPartyName());
            }
        } catch (PartyManagerException e) {
            con("FATAL ERROR: Could not get list of communities to subscribe partner to: "
                + e.toString());
            System.exit(1);
        }

        try {
            // The command-line import never moves the source file to backup, and console output is
            // switched on before the import runs.
            ImportIpp importIpp = new ImportIpp(importFile, false);
            importIpp.useConsole = true;
            // Pending communities, partner name and forced categories are all null, which
            // importProfileStr turns into empty sets and a null partyName; the partner is marked
            // cloneable.
            importIpp.importProfileStr(mode, allLocalPartyNames, null, null, null, true);
        } catch (Exception e) {
            con(e.toString());
            System.exit(1);
        }

        con("Partner import completed successfully");
        System.exit(0);
    }

    /**
     * Scans only the partner auto-import directory through the inherited overload.
     */
    public static List checkForAutoImportFiles() {
        return checkForAutoImportFiles(AUTO_IMPORT_DIR);
    }

    /**
     * Central entry point that every importProfile overload reaches; it copies the caller's
     * collections into fresh HashSets so later changes by the caller do not affect the import and
     * duplicates collapse, for example authorized names ["A","A","B"] become {"A","B"}. After
     * commonImport has filled details, the success flag picks the event type, and cloning to peers
     * happens only when the inherited cloneToPeers flag is set, the import succeeded and a party
     * was produced.
     */
    public ImportExportDetails importProfileStr(ImportMode importMode,
        Collection<String> authorizedCommunityNames,
        Collection<String> pendingCommunityNames,
        String partnerName,
        Collection<String> partnerCategories,
        boolean isPartyCloneable)
        throws PartyManagerException, ProfileException
    {
        this.importMode = importMode;

        this.authorizedCommunityNames = (authorizedCommunityNames == null ?
            new HashSet<String>(0) : new HashSet<String>(authorizedCommunityNames));

        this.pendingCommunityNames = (pendingCommunityNames == null ?
            new HashSet<String>(0) : new HashSet<String>(pendingCommunityNames));

        this.partnerCategories = (partnerCategories == null ?
                            new HashSet<String>(0) : new HashSet<String>(partnerCategories));

        this.partyName = partnerName;
        this.isPartyCloneable = isPartyCloneable;

        commonImport();

        // The event text is the full details summary, so warnings collected during the import
        // travel with the event.
        EventType whichEvent = details.isSuccess()
            ? EventType.Administration_Configuration_Party_PartnerImported
            : EventType.Administration_Configuration_Party_ImportFailed;

        Event.publish(whichEvent, details.toString());

        if (cloneToPeers
            && details.isSuccess()
            && this.party != null)
        {
            // The whole parsed root element is sent with the party so peers receive the same
            // profile that was imported here.
            PeerNetwork.clonePartner(party, null, rootElement, null);
        }

        return details;
    }

    /**
     * Reads the cloneable flag from the profile first, overwriting isPartyCloneable when the
     * profile carries a non-blank value, then imports with no community names so
     * setCommunitiesIfNull later derives them.
     */
    public ImportExportDetails importProfile(ImportMode mode)
        throws ProfileException, PartyManagerException {

        readCloneableValueFromXML();

        return importProfile(mode, null, null, null, this.partnerCategories, isPartyCloneable);
    }

    /**
     * Like the single-argument overload, but with caller-chosen authorized communities and partner
     * name; the cloneable flag still comes from the profile when present.
     */
    public ImportExportDetails importProfile(ImportMode mode,
        Set<String> authorizedCommunities,
        String partnerName)
        throws ProfileException, PartyManagerException {

        readCloneableValueFromXML();

        return importProfile(mode, authorizedCommunities, null, partnerName,
            this.partnerCategories, isPartyCloneable);
    }

    /**
     * Maps the LocalParty objects to their names; the collection must be non-null because the loop
     * dereferences it, and the cloneable flag comes from the argument, not from the profile.
     */
    public ImportExportDetails importProfile(ImportMode mode,
        Collection<LocalParty> authorizedCommunities,
        String partnerName,
        boolean isPartyCloneable)
        throws ProfileException, PartyManagerException
    {
        Collection<String> authorizedCommunityNames = new ArrayList<String>();

        for (LocalParty authorizedCommunity : authorizedCommunities) {
            authorizedCommunityNames.add(authorizedCommunity.getPartyName());
        }

        return importProfile(mode, authorizedCommunityNames, null, partnerName,
            this.partnerCategories, isPartyCloneable);
    }

    public ImportExportDetails importProfile(ImportMode mode,
        Collection<LocalParty> authorizedCommunities,
        String partnerName,
        boolean isPartyCloneable,
        boolean isPeerImport)
        throws ProfileException, PartyManagerException {
        // The peer-import-wizard flag is set before delegating, so it is in place for the whole
        // import that follows.
        this.isPeerImportWizard = isPeerImport;
        return importProfile(mode, authorizedCommunities, partnerName, isPartyCloneable);
    }

    /**
     * Normalises null community collections to empty sets; importProfileStr then copies these sets
     * again into its own fields.
     */
    public ImportExportDetails importProfile(ImportMode mode,
        Collection<String> authorizedCommunities,
        Collection<String> pendingCommunities,
        String partnerName,
        Collection<String> partnerCategories,
        boolean isPartyCloneable)
        throws ProfileException, PartyManagerException
    {
        authorizedCommunityNames = new HashSet<String>(0);
        if (authorizedCommunities != null) {
            authorizedCommunityNames.addAll(authorizedCommunities);
        }

        pendingCommunityNames = new HashSet<String>(0);
        if (pendingCommunities != null) {
            pendingCommunityNames.addAll(pendingCommunities);
        }

        return importProfileStr(mode, authorizedCommunityNames, pendingCommunityNames,
            partnerName, partnerCategories, isPartyCloneable);
    }

    /**
     * Brings in only collaboration rules and community memberships for a partner that already
     * exists under partnerName; everything runs inside one transaction begun here and committed at
     * the end, and details is replaced so earlier messages on this instance are dropped.
     */
    public ImportExportDetails importOnlyCollabAndJoinCommunities(Element orgProfileElement,
        String partnerName)
        throws PartyManagerException {
        getEntityManager().getTransaction().begin();
        details = new ImportExportDetails();
        details.info("Partner [" + partnerName + "] was imported with the community imports; " +
            "importing collab and settings community membership.");

        // The looked-up party becomes the current party, which importCollaborationRules and
        // joinCommunities use as the partner.
        party = PartyManagerFactory.getPartyManager().getPartyByName(partnerName);
        this.importCollaborationRules(orgProfileElement.element(
            ProfileConstant.COLLABORATION_RULES.getValue()));

        // Import the collab rules for each exchange point
        Element transportsElement =
            orgProfileElement.element(ProfileConstant.TRANSPORTS.getValue());
        // Each transport child is matched to an exchange point by its friendly name alone;
        // transports with no matching exchange point are skipped without a message.
        if (transportsElement != null) {
            ExchangePoint ep;
            String friendlyName;
            Iterator it = transportsElement.elementIterator();
            while (it.hasNext()) {
                Element element = (Element)it.next();
                friendlyName = element.attributeValue(ProfileConstant.FRIENDLY_NAME.getValue());
                ep = ExchangePointManager.getInstance().getExchangePointByFriendlyName(
                    friendlyName);
                if (ep != null) {
                    this.importCollaborationRules(element.element(
                        ProfileConstant.COLLABORATION_RULES.getValue()), ep);
                }
            }
        }

        // Join the authorized communities
        Set<String> authorizedCommunityNames = new HashSet<String>();
        // Community names come straight from the profile's AUTHORIZED_PARTY elements, trimmed, and
        // are joined as authorized members; the authorizedCommunityNames field is left untouched
        // because a local set of the same name shadows it.
        Element commSubElement =
            orgProfileElement.element(ProfileConstant.COMMUNITY_SUBSCRIPTION.getValue());
        if (commSubElement != null) {
            for (Object obj : commSubElement.elements(
                ProfileConstant.AUTHORIZED_PARTY.getValue()))
            {
                authorizedCommunityNames.add(((Element) obj).getText().trim());
            }
        }
        this.joinCommunities(authorizedCommunityNames, false);

        getEntityManager().getTransaction().commit();
        return details;
    }


    /**
     * Builds or reuses the party and then imports its parts in a fixed order; if the web trader
     * builder yields no party the method returns null before anything else is imported. Builder
     * failures are rethrown as PartyManagerException, unwrapping one that is already the cause.
     */
    @Override
    protected Party importParty()
        throws ProfileException, PartyManagerException, CertificateManagementException,
               SftpExchangePointException, IOException
    {
        // Only the first admin contact's notes reach importPartyCommon, although all contacts are
        // given to the builders.
        List<Contact> contacts = importAdminContacts();
        webTraderInfo = importWebTraderInfo();

        // A web trader whose community is missing here is still imported; only a warning is
        // recorded.
        if (webTraderInfo != null) {
            // warn if the webtrader's community does not exist here
            if (webTraderInfo.getCommunityName() != null) {
                if (PartyManagerFactory
                    .getPartyManager().getPartyByName(webTraderInfo.getCommunityName()) == null)
                {
                    details.warn("the webtrader's community ["
                        + webTraderInfo.getCommunityName()
                        + "] doesn't exist as a LocalParty in this environment");
                }
            }
        }

        Contact contact = null;
        if (contacts != null && contacts.size() > 0) {
            contact = contacts.get(0);
        }

        // A null resetParty means a party object must be found or built; otherwise the given
        // resetParty is reused in place.
        if (resetParty == null) {
            try {
                if (webTraderInfo != null) {
                    if (buildWebTraderParty(contacts) == null) {
                        return null;
                    }
                } else if (isPeerProfile) {
                    // In UPDATE mode an existing peer party is kept and its contacts are merged
                    // one by one; a new party is built only when none exists or the mode is
                    // REPLACE.
                    if (ImportMode.UPDATE.equals(importMode)) {
                        party = PartyManagerFactory.getPartyManager().getPartyByName(partyName);
                        if (party != null && contacts != null) {
                            for (Contact c : contacts) {
                                updateOrAddContact(party, c);
                            }
                        }
                    }

                    // In IGNORE mode the party field is left as it already was, and a new remote
                    // peer party is built only when that field is null.
                    if (party == null || ImportMode.REPLACE.equals(importMode)) {
                        RemotePeerPartyBuilder builder =
                            new RemotePeerPartyBuilder(partyName, null, contacts, null, true, null);
                        party = builder.createParty();
                    }
                } else {
                    // Same find-or-build rule as the peer branch, but building a plain remote
                    // party.
                    if (ImportMode.UPDATE.equals(importMode)) {
                        party = PartyManagerFactory.getPartyManager().getPartyByName(partyName);
                        if (party != null && contacts != null) {
                            for (Contact c : contacts) {
                                updateOrAddContact(party, c);
                            }
                        }
                    }

                    if (party == null || ImportMode.REPLACE.equals(importMode)) {
                        RemotePartyBuilder builder =
                            new RemotePartyBuilder(partyName,
                                                   null,
                                                   contacts,
                                                   null,
                                                   true,
                                                   null,
                                                   true,
                                                   false);
                        party = builder.createParty();
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Creating remote party: " + partyName);
                }
            } catch (PartyBuilderException e) {
                Throwable cause = e.getCause();
                if (cause instanceof PartyManagerException) {
                    throw (PartyManagerException)cause;
                } else {
                    throw new PartyManagerException(e);
                }
            }
        } else {
            // Reusing resetParty keeps its identity while renaming it, reapplying web trader
            // settings and replacing, not merging, its contacts.
            party = resetParty;
            party.setPartyName(partyName);
            importWebTraderParty();

            //Clear out and add back in any new contacts
            party.setContacts(contacts);
        }

        // Must run after the party exists, because the default community set depends on whether
        // the party is a peer or local.
        setCommunitiesIfNull();   // set the communities.

        importCountryCode();
        if (isFromPeerNetwork) {
            importBricks();
        }

        importPartyCommon(party, (contact == null) ? null : contact.getNotes());
        importSecondaryRoutingIds();
        importCollaborationRules(orgProfileElement
            .element(ProfileConstant.COLLABORATION_RULES.getValue()));
        importTransportServers();
        importTransportUsers();
        // The work so far is committed before importTransports, so that step starts outside this
        // method's transaction and whatever it does is not rolled back with the later steps.
        PersistenceUtil.currentEntityManager().getTransaction().commit();

        importTransports();

        // A fresh transaction covers the remaining steps and is still active when the method
        // returns.
        PersistenceUtil.currentEntityManager().getTransaction().begin();

        importPublicKeys();
        importCategories();
        importProcessingSteps();
        importMessagingIds();
        importAdminPropertyFieldValues();

        // Applies the FTP trust collected by addCertToTrust into ftpTransportCertIds.
        trustCertificatesInFtpServers();

        // Authorized communities are joined before pending ones; see the no-argument
        // joinCommunities.
        joinCommunities();

        // Runs after importCategories, so a non-empty partnerCategories set removes the categories
        // just taken from the profile and keeps only the named ones.
        joinCategories(this.partnerCategories);

        // Runs after the partner has joined its communities because it takes the PSE from the
        // party's authorization local parties.
        fixupServerSecurityImports();

        // Peer rules are applied last and affect only remote peer parties.
        importPeerRules();

        return party;
    }

    /**
     * For a partner that is not a local party, assigns the PSE of one of its authorized
     * local parties to every referenced HTTPS server setting that has no PSE yet.
     */
    private void fixupServerSecurityImports() {
        if (party.isLocal()) {
            return;
        }

        // Each referenced server setting is examined on its own; one setting failing to find a PSE
        // does not stop the others.
        for (ServerSettings settings : party.getServerSettingsReferencedByParty()) {
            // Only HTTPS settings without a PSE need fixing.
            if (!(settings instanceof HttpsServerSettings)) {
                continue;
            }

            HttpsServerSettings httpsSettings = (HttpsServerSettings)settings;
            if (httpsSettings.getPSE() != null) {
                continue;
            }

            // The first authorized local party that has a PSE wins; its PSE id is set and
            // persisted and the inner loop stops, while exceptions from a party are swallowed so
            // the next party is tried.
            for (LocalParty p : party.getAuthorizationLocalParties()) {
                try {
                    PSEId pse = p.getPseId();
                    if (pse != null) {
                        httpsSettings.setPSE(p.getPseId());
                        PersistenceUtil.currentEntityManager().persist(httpsSettings);
                        break;
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Adds the party to each category named in the profile's CATEGORIES element; it is additive,
     * categories that do not exist or fail to load are only logged at debug level and never reach
     * details.
     */
    private void importCategories() {
        Element categoriesRoot = this.orgProfileElement
            .element(ProfileConstant.CATEGORIES.getValue());
        if (categoriesRoot == null) {
            return;
        }

        CategoryManager catMgr = CategoryManagerFactory.getCategoryManager();

        for (Element categoryElement : (java.util.List<Element>) categoriesRoot.elements(ProfileConstant.CATEGORY.getValue())) {
            String categoryName = categoryElement.attributeValue(ProfileConstant.NAME.getValue());
            try {
                Category category = catMgr.getCategory(categoryName);
                if (category != null) {
                    party.addCategory(category);
                    logger.info("Added " + party.getPartyName() + " to category " + category.getName());
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Could not find category " + categoryName + ". Cannot add "
                            + party.getPartyName() + " to it.");
                    }
                }
            } catch (CategoryManagerException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error finding category " + categoryName, e);
                }
            }

        }
    }

    /**
     * Hands the PROCESSING_STEPS element to the inherited helper; a profile without that element
     * leaves processing steps unchanged.
     */
    private void importProcessingSteps() {
        Element processingStepsRoot =
            this.orgProfileElement.element(ProfileConstant.PROCESSING_STEPS.getValue());
        if (processingStepsRoot == null) {
            return;
        }

        helper.importProcessingSteps(processingStepsRoot);
    }

    /**
     * Reads the cloneable flag from rootElement, ORGANIZATION_PROFILE, ADMINISTRATIVE_INFO and
     * CLONEABLE in turn; any missing level or blank text keeps the current value, and non-blank
     * text sets true only when it equals ProfileConstant.TRUE's value exactly, case included,
     * otherwise false.
     */
    private void readCloneableValueFromXML() {
        if (rootElement != null) {
            Element profileElement =
                rootElement.element(ProfileConstant.ORGANIZATION_PROFILE.getValue());

            if (profileElement != null) {
                Element adminInfoElement =
                    profileElement.element(ProfileConstant.ADMINISTRATIVE_INFO.getValue());

                if (adminInfoElement != null) {
                    Element cloneableElement =
                        adminInfoElement.element(ProfileConstant.CLONEABLE.getValue());

                    String cloneableBool =
                        (cloneableElement != null) ? cloneableElement.getText() : null;

                    if (StringUtils.isNotBlank(cloneableBool)) {
                        isPartyCloneable =
                            ProfileConstant.TRUE.getValue().equals(cloneableBool);
                    }
                }
            }
        }
    }

    /**
     * Authorized communities go first; a name present in both sets is first added as authorized
     * and then also as pending.
     */
    private void joinCommunities()
        throws PartyManagerException
    {
        joinCommunities(authorizedCommunityNames, false);
        joinCommunities(pendingCommunityNames, true);
    }

    /**
     * Joins the partner to each named community independently, so a warning or error for one name
     * does not stop the rest. A name is skipped with a warning when no party has it, when that
     * party is not local, or when its peer flag differs from the partner's. Pending members are
     * added without trusting certificates, while authorized members are added and then the
     * inherited trustCertificates runs for that community.
     */
    private void joinCommunities(Set<String> communitiesToJoin, boolean pendingCommunity) {
        if (CollectionUtil.isNullOrEmpty(communitiesToJoin)) {
            return;
        }

        for (String localPartyName : communitiesToJoin) {
            try {
                // This local variable shadows the party field; the partner itself is always
                // reached as this.party inside the loop.
                Party party = partyMgr.getPartyByName(localPartyName);
                if (party == null) {
                    details.warn("Not joining community [" + localPartyName
                        + "] because it does not exist");
                } else if (!party.isLocal()) {
                    details.warn("Not joining community [" + localPartyName
                        + "], it exists but is not a community");
                } else {
                    details.info("Joining community: " + localPartyName);
                    LocalParty localParty = (LocalParty)party;

                    if (localParty.isPeer() != this.party.isPeer()) {
                        details.warn("Not joining community because partner and community are not " +
                            "of the same type (peer/non-peer): " + localPartyName + ", "
                            + this.party.getPartyName());
                    } else {
                        if (pendingCommunity) {
                            localParty.addPendingParty(this.party);

                        } else if (this.party.isSponsored()) {
                            localParty.addAuthorizedParty(this.party);
                            trustCertificates(localParty);
                        } else {
                            localParty.addAuthorizedParty(this.party);
                            trustCertificates(localParty);
                        }
                    }
                }
            } catch (CertificateManagementException e) {
                details.warn("Not joining party [" + this.party.getPartyName()
                    + "] to community [" + localPartyName + "] due to error", e);
            } catch (PartyManagerException e) {
                details.warn("Not joining party [" + this.party.getPartyName()
                    + "] to community [" + localPartyName + "] due to error", e);
            }
        }
    }

    /**
     * Leaves a non-empty community set alone; otherwise replaces it with defaults chosen by the
     * party's kind. A peer gets only the local peer party, when one exists. A remote non-peer gets
     * the trimmed AUTHORIZED_PARTY names from the profile's community subscription, for example
     * two entries " A " and "B" yield {"A","B"}. A local party gets every non-peer local party.
     * Because an empty result is recomputed on the next call, repeated calls from
     * addRemoteMtaToCommunity are cheap only once the set is non-empty.
     */
    private void setCommunitiesIfNull()
        throws PartyManagerException {

        if (authorizedCommunityNames != null && authorizedCommunityNames.size() > 0) {
            return;
        }

        authorizedCommunityNames = new HashSet<String>();

        if (party.isPeer()) {
            LocalPeerParty localPeerParty = partyMgr.getLocalPeerParty();
            if (localPeerParty != null) {
                authorizedCommunityNames.add(localPeerParty.getPartyName());
            }
        } else if (!party.isLocal()) {
            Element element =
                orgProfileElement.element(ProfileConstant.COMMUNITY_SUBSCRIPTION.getValue());
            if (element != null) {
                for (Object obj
                    : element.elements(ProfileConstant.AUTHORIZED_PARTY.getValue())) {
                    authorizedCommunityNames.add(((Element) obj).getText().trim());
                }
            }
        } else {
            Collection<LocalParty> localParties = partyMgr.getNonPeerLocalParties();
            for (LocalParty localParty : localParties) {
                authorizedCommunityNames.add(localParty.getPartyName());
            }
        }
    }

    /**
     * A null or empty set leaves the party's categories unchanged; otherwise all categories are
     * removed first and only existing ones are added back, so a set naming only missing categories
     * leaves the party in no category at all.
     */
    private void joinCategories(Set<String> categoriesToJoin) {
        if (CollectionUtil.isNullOrEmpty(categoriesToJoin)) {
            return;
        }

        CategoryManager catMgr = CategoryManagerFactory.getCategoryManager();
        this.party.removeAllCategories();

        for (String categoryName : categoriesToJoin) {
            try {
                Category cat = catMgr.getCategory(categoryName);
                if (cat != null) {
                    details.info("Adding category " + categoryName);
                    this.party.addCategory(cat);
                } else {
                    details.warn("not adding party to category [" + categoryName
                        + "] because " + "the category does not exist.");
                }
            } catch (CategoryManagerException t) {
                details.warn("Not adding category [" + categoryName
                    + "] due to error: ", t);
            }
        }
    }

    /**
     * Copies the PEER_RULES flags from the profile onto a remote peer party; other parties and
     * profiles without the element are left unchanged. Twenty flags are set, each from the text of
     * its own child element through StringUtil.isTrue, so every flag is overwritten on each import
     * rather than merged.
     */
    protected void importPeerRules() {
        if (!PeerNetwork.isRemotePeerParty(this.party)) {
            return;
        }

        Element rulesRoot = this.orgProfileElement
            .element(ProfileConstant.PEER_RULES.getValue());

        if (rulesRoot == null) {
            return;
        }

        RemotePeerParty remotePeerParty = (RemotePeerParty)this.party;

        remotePeerParty.setPeerEnabled(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_IS_ENABLED.getValue())));

        remotePeerParty.setRulesViewed(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_IS_VIEWED.getValue())));

        remotePeerParty.setPartnerAccept(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_PARTNER_ACCEPT.getValue())));
        remotePeerParty.setPartnerAutoClone(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_PARTNER_AUTOCLONE.getValue())));
        remotePeerParty.setPartnerRelay(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_PARTNER_RELAY.getValue())));

        remotePeerParty.setIntDelAccept(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_APPDELIV_ACCEPT.getValue())));
        remotePeerParty.setIntDelAutoClone(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_APPDELIV_AUTOCLONE.getValue())));
        remotePeerParty.setIntDelRelay(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_APPDELIV_RELAY.getValue())));

        remotePeerParty.setIntPickAccept(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_APPPICKUP_ACCEPT.getValue())));
        remotePeerParty.setIntPickAutoClone(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_APPPICKUP_AUTOCLONE.getValue())));
        remotePeerParty.setIntPickRelay(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_APPPICKUP_RELAY.getValue())));

        remotePeerParty.setTradingPickAccept(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_TRADING_ACCEPT.getValue())));
        remotePeerParty.setTradingPickAutoClone(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_TRADING_AUTOCLONE.getValue())));
        remotePeerParty.setTradingPickRelay(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_TRADING_RELAY.getValue())));

        remotePeerParty.setEbicsUsersAccept(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_EBICS_ACCEPT.getValue())));
        remotePeerParty.setEbicsUsersAutoClone(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_EBICS_AUTOCLONE.getValue())));
        remotePeerParty.setEbicsUsersRelay(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_EBICS_RELAY.getValue())));

        remotePeerParty.setCpaAccept(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_CPA_ACCEPT.getValue())));
        remotePeerParty.setCpaAutoClone(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_CPA_AUTOCLONE.getValue())));
        remotePeerParty.setCpaRelay(
            StringUtil.isTrue(rulesRoot
                .elementText(ProfileConstant.PEER_RULES_CPA_RELAY.getValue())));

    }

    /**
     * Imports the X.509 certificates of the profile into the Crossworks certificate store, each in
     * its own transaction that is committed on success and rolled back in the finally block if an
     * exception escaped after it began. Per certificate it also names it, records trust usages
     * through addCertToTrust, picks at most one preferred encryption certificate and links
     * end-entity or chain-less certificates to the party. Every per-certificate problem becomes a
     * warning and the loop continues.
     */
    @Override
    protected void importCerts() {
        boolean anyUsableCertsFound = false;
        boolean preferredEncryptionCertSet = false;

        // The Crossworks provider is initialised before asking for its factory; if the factory
        // cannot be created, no certificates are imported and only a warning is recorded.
        Crossworks.getInstance().initialize();
        CertificateFactory certFactory;
        try {
            certFactory = CertificateFactory.getInstance("X.509", "Crossworks");
        } catch (Exception e) {
            details.warn("Unable to import certificates from profile; Error creating CertificateFactory",
                         e);
            return;
        }

        // for CI5 IPP imports, orgProfileElement will be for either InterchangePartnerProfile or
        // for a Certificates element (for a cert make).
        boolean orgProfileElementIsCertsElement = true;

        Element certsElement = orgProfileElement;

        // When orgProfileElement is itself a Certificates element, trust recording and the closing
        // summary warnings are skipped.
        if (!ProfileConstant.CERTIFICATES.getValue().equals(orgProfileElement.getName())) {
            certsElement = orgProfileElement.element(ProfileConstant.CERTIFICATES.getValue());
            orgProfileElementIsCertsElement = false;
        }

        // A missing Certificates element is reported as information except in UPDATE mode, where
        // it is silent.
        if (certsElement == null) {
            if (!ImportMode.UPDATE.equals(importMode)) {
                details.info("Certificates: No certificates found in profile");
            }

            return;
        }

        String preferredEncryptionCertIdString =
            certsElement.attributeValue(ProfileConstant.PREFERRED_ENCRYPTION_CERT_ID.getValue());
        int friendlyNameSequence = 1;

        for (Object obj : certsElement.elements(ProfileConstant.CERTIFICATE.getValue())) {
            Element certElement = (Element) obj;
            boolean root =
                Boolean.parseBoolean(
                    certElement.attributeValue(ProfileConstant.ROOT_CERT.getValue()));
            boolean endEntity = Boolean.parseBoolean(certElement.attributeValue(
                ProfileConstant.END_ENTITY_CERT.getValue()));
            String friendlyName =
                certElement.attributeValue(ProfileConstant.FRIENDLY_NAME.getValue());
            boolean intermediary = Boolean.parseBoolean(certElement.attributeValue(
                ProfileConstant.INTERMEDIARY_CERT.getValue()));
            boolean profileWithoutChain = false;
            // A certificate flagged as none of root, end-entity or intermediary is treated as a
            // standalone certificate, which gets the same naming, party-linking and trust handling
            // as an end-entity or root certificate respectively.
            if (!(root || endEntity || intermediary))  {
                profileWithoutChain = true;
            }

            String certElementName = certElement.getName();
            if (!certElementName.equals(ProfileConstant.CERTIFICATE.getValue())) {
                details.warn("Unexpected element in Certificates element ignored: "
                    + certElementName);
                continue;
            }

            String certIdString = certElement.attributeValue(ProfileConstant.CERT_ID.getValue());
            if (certIdString == null) {
                details.warn("Certificate not imported; certId attribute missing from Certificate element");
                continue;
            }

            Element keyInfo = certElement.element(ProfileConstant.KEY_INFO.getValue());
            if (keyInfo == null) {
                details.warn("Certificate not imported; KeyInfo element missing in Certificate element");
                continue;
            }

            Element certInfoElement = keyInfo.element(ProfileConstant.CERTIFICATE_INFO.getValue());
            // These placeholders stand when CertificateInfo is absent; expiration and issuer are
            // later filled from the parsed certificate, while an unknown status and empty key
            // usage make the certificate ineligible as fallback preferred encryption cert.
            String status = "<unknown>";
            String issuer = "<unknown>";
            String expiration = "<unknown>";
            String keyUsage = "";

            if (certInfoElement == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("CertificateInfo element (which is used primarily for " +
                        "informational purposes only) missing");
                }
            } else {
                status = certInfoElement.attributeValue(ProfileConstant.STATUS_ATTR.getValue());
                issuer = util.getChildElementTextTrim(certInfoElement,
                    ProfileConstant.ISSUER, false);
                expiration = util.getChildElementTextTrim(certInfoElement,
                    ProfileConstant.VALID_NOT_AFTER, false);
                keyUsage = util.getChildElementTextTrim(certInfoElement,
                    ProfileConstant.KEY_USAGE, false);
            }

            // Retired certificates are skipped before their data is even decoded.
            if ("retired".equalsIgnoreCase(status)) {
                details.info("Ignoring retired certificate, issuer: " + issuer);
                continue;
            }

            Element x509Data = keyInfo.element("X509Data"); // XMLDSIG tag name
            if (x509Data == null) {
                details.warn("Certificate not imported; X509Data element missing in KeyInfo element");
                continue;
            }

            Element x509Certificate = x509Data.element("X509Certificate"); // XMLDSIG tag name
            if (x509Certificate == null) {
                details.warn("Certificate not imported; X509Certificate element missing in X509Data element");
                continue;
            }

            String certData = x509Certificate.getText();
            if (StringUtils.isBlank(certData)) {
                details.warn("Certificate not imported; value for X509Certificate element missing");
                continue;
            }

            boolean begun = false;
            try {
                InputStream certInputStream = new ByteArrayInputStream(Base64.decode(certData));
                Certificate cert = certFactory.generateCertificate(certInputStream);

                // Rejected certificates are skipped before the transaction begins, so nothing
                // needs rolling back for them.
                if (shouldNotImportCert(cert)) {
                    continue;
                }

                PersistenceUtil.currentEntityManager().getTransaction().begin();
                begun = true;

                CertificateStore certstore = Crossworks.getInstance().getCertificateStore();
                ManagedX509Certificate managedCert = certstore.addCertificate(cert);
                anyUsableCertsFound = true;

                // Blank names are derived from partyName with a counter that only end-entity and
                // chain-less certificates advance. For partyName "Acme" and two unnamed end-entity
                // certificates, the first becomes "Acme" and the counter goes to 2, the second
                // becomes "Acme2"; an unnamed root met first also becomes "Acme" without advancing
                // the counter.
                if (StringUtils.isBlank(friendlyName)) {
                    friendlyName = friendlyNameSequence > 1 ? partyName + friendlyNameSequence :
                        partyName;

                    if (endEntity || profileWithoutChain) {
                        friendlyNameSequence++;
                    }
                }

                managedCert.setFriendlyName(friendlyName);

                if (expiration.equals("<unknown>")) {
                    expiration = managedCert.getCertificate().getNotAfter().toString();
                }

                if (issuer.equals("<unknown>")) {
                    issuer = managedCert.getCertificate().getIssuer().getCommonName();
                }

                details.info("Certificate: " + "issuer=" + issuer + ", expiration=" + expiration);
                CertificateId certId = managedCert.getId();

                // Only full profiles record trust, and only for root or chain-less certificates;
                // intermediaries and end-entity certificates inside a chain are not added to any
                // trust set.
                if (!orgProfileElementIsCertsElement && (root || profileWithoutChain)) {
                    addCertToTrust(certElement, certId);
                }

                details.info("imported certificate: " + managedCert.getFriendlyName());

                // With no preferred id attribute, the first ACTIVE certificate whose key usage
                // allows key encipherment becomes the default encryption certificate; any later
                // match only produces a warning, so profile order decides.
                if (isPreferredEncryptionCert(
                    preferredEncryptionCertIdString, status, keyUsage, certIdString)) {

                    if (!preferredEncryptionCertSet) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Setting preferred encryption cert to certID: " + certId);
                        }

                        party.setDefaultEncryptionCert(certId);
                        preferredEncryptionCertSet = true;
                    } else {
                        details.warn("Not setting certificate for issuer: " + issuer
                            + " as preferred encryption certificate because another certificate "
                            + "has already been designated");
                    }
                }

                // Roots and intermediaries are stored but never attached to the party; only
                // end-entity and chain-less certificates are.
                if (party != null && (endEntity || profileWithoutChain)) {
                    party.addCertificateId(certId);
                }

                PersistenceUtil.currentEntityManager().getTransaction().commit();
                begun = false;
            } catch (CertStoreException e) {
                details.warn("Certificate import failed", e);
            } catch (CertificateManagementException cme) {
                details.warn("Certificate import failed", cme);
            } catch (CertificateException ce) {
                details.warn("Certificate import failed", ce);
            } catch (IOException ioe) {
                details.warn("Certificate import failed", ioe);
            } finally {
                if (begun && PersistenceUtil.currentEntityManager().getTransaction().isActive()) {
                    PersistenceUtil.currentEntityManager().getTransaction().rollback();
                }
            }
        }

        // The summary warnings apply only to full profiles; a sponsored party with no preferred
        // encryption certificate is not warned about.
        if (!orgProfileElementIsCertsElement) {
            if (!anyUsableCertsFound) {
                details.warn("No partner certificates were found in the profile");
            } else if (!preferredEncryptionCertSet && !party.isSponsored()) {
                details.warn("Partner certificate(s) were imported, but no preferred encryption cert was found."
                    + " Check the certificates for " + partyName);
            }
        }
    }

    /**
     * Stores every Certificate element of a Certificates-rooted document under the certId and
     * friendly name written in the profile, without linking anything to a party or recording
     * trust. It replaces this instance's details and import mode, and refuses any other root
     * element name with a warning. Each certificate has its own transaction, rolled back in the
     * finally block when an exception escaped after it began.
     */
    public void importPublicCerts(ImportExportDetails details, ImportMode importMode) {
        this.details = details;
        this.importMode = importMode;

        Crossworks.getInstance().initialize();
        CertificateFactory certFactory;
        try {
            certFactory = CertificateFactory.getInstance("X.509", "Crossworks");
        } catch (Exception e) {
            details.warn("Unable to import certificates from profile; Error creating CertificateFactory",
                         e);
            return;
        }

        Element certsElement = orgProfileElement;

        // The check uses orgProfileElement's own name, so this method needs the constructor that
        // sets orgProfileElement to the document root.
        if (!ProfileConstant.CERTIFICATES.getValue().equals(orgProfileElement.getName())) {
            details.warn("Unable to import public certificates, root element is not 'Certificates', element name ["
                + orgProfileElement.getName() + "]");
            return;
        }

        for (Object obj : certsElement.elements(ProfileConstant.CERTIFICATE.getValue())) {
            Element certElement = (Element) obj;
            String certElementName = certElement.getName();
            if (!certElementName.equals(ProfileConstant.CERTIFICATE.getValue())) {
                details.warn("Unexpected element in Certificates element ignored: "
                    + certElementName);
                continue;
            }

            String friendlyName =
                certElement.attributeValue(ProfileConstant.FRIENDLY_NAME.getValue());


            String certIdString = certElement.attributeValue(ProfileConstant.CERT_ID.getValue());
            if (certIdString == null) {
                details.warn("Certificate not imported; certId attribute missing from Certificate element");
                continue;
            }

            Element keyInfo = certElement.element(ProfileConstant.KEY_INFO.getValue());
            if (keyInfo == null) {
                details.warn("Certificate not imported; KeyInfo element missing in Certificate element");
                continue;
            }

            Element x509Data = keyInfo.element("X509Data"); // XMLDSIG tag name
            if (x509Data == null) {
                details.warn("Certificate not imported; X509Data element missing in KeyInfo element");
                continue;
            }

            Element x509Certificate = x509Data.element("X509Certificate"); // XMLDSIG tag name
            if (x509Certificate == null) {
                details.warn("Certificate not imported; X509Certificate element missing in X509Data element");
                continue;
            }

            String certData = x509Certificate.getText();
            if (StringUtils.isBlank(certData)) {
                details.warn("Certificate not imported; value for X509Certificate element missing");
                continue;
            }

            boolean begun = false;
            try {
                InputStream certInputStream = new ByteArrayInputStream(Base64.decode(certData));
                Certificate cert = certFactory.generateCertificate(certInputStream);
                PersistenceUtil.currentEntityManager().getTransaction().begin();
                begun = true;

                CertificateStore certstore = Crossworks.getInstance().getCertificateStore();
                certstore.addCertificate(cert, certIdString, friendlyName);

                PersistenceUtil.currentEntityManager().getTransaction().commit();
                begun = false;

                details.info("Certificate [" + friendlyName + ":" + certIdString + "] is in the database.");
            } catch (CertStoreException e) {
                details.warn("Certificate import failed", e);
            } catch (CertificateException ce) {
                details.warn("Certificate import failed", ce);
            } catch (IOException ioe) {
                details.warn("Certificate import failed", ioe);
            } finally {
                if (begun && PersistenceUtil.currentEntityManager().getTransaction().isActive()) {
                    PersistenceUtil.currentEntityManager().getTransaction().rollback();
                }
            }
        }
    }

    /**
     * Sorts a certificate id into the inherited certIds and transportCertIds sets and the FTP set
     * by its usage attribute. A blank usage puts it into all three; otherwise each comma-separated
     * entry is matched exactly: signing, encrypting or EPED default go to certIds, SSL server to
     * transportCertIds, SSL client auth to both transport sets, and any other entry is ignored. An
     * entry with a leading space after a comma does not match, because parseUsage does not trim.
     */
    private void addCertToTrust(Element certElement, CertificateId certId) {
        String usageString = certElement.attributeValue(ProfileConstant.USAGE.getValue());

        if (StringUtils.isBlank(usageString)) {
            this.certIds.add(certId);
            this.transportCertIds.add(certId);
            this.ftpTransportCertIds.add(certId);

            return;
        }

        List<String> usages = parseUsage(usageString);

        for (String usage : usages) {
            if (usage.equals(ProfileConstant.SIGNING.getValue()) ||
                usage.equals(ProfileConstant.ENCRYPTING.getValue()) ||
                usage.equals(ProfileConstant.EPED_DEFAULT_CERT.getValue()))
            {
                this.certIds.add(certId);
                continue;
            }

            if (usage.equals(ProfileConstant.SSL_SERVER_CERT.getValue())) {
                this.transportCertIds.add(certId);
                continue;
            }

            if (usage.equals(ProfileConstant.SSL_CLIENT_AUTH.getValue())) {
                this.transportCertIds.add(certId);
                this.ftpTransportCertIds.add(certId);
                continue;
            }
        }
    }

    /**
     * Imports each PGP certificate under PGP_CERTIFICATES into the managed keyring and attaches it
     * to the party; unlike importCerts there is no per-certificate transaction here, and an IO or
     * management error only skips that certificate.
     */
    @Override
    protected void importPGPCerts() {
        boolean preferredPGPCertSet = false;

        Crossworks.getInstance().initialize();
        Element certsElement = orgProfileElement
            .element(ProfileConstant.PGP_CERTIFICATES.getValue());

        if (certsElement == null) {
            return;
        }

        // The preferred PGP id is compared with the string form of the keyring-assigned id, not
        // with the certId attribute, and case is ignored; if several certificates match, each one
        // overwrites the default in turn, so the last match wins.
        String preferredPGPCertIdString =
            certsElement.attributeValue(ProfileConstant.PREFERRED_PGP_CERT_ID.getValue());

        // Every child element is visited, and anything not named PGP_CERTIFICATE is reported and
        // skipped.
        for (Iterator certsIterator = certsElement.elementIterator(); certsIterator.hasNext();) {
            Element certElement = (Element) certsIterator.next();
            String friendlyName =
                certElement.attributeValue(ProfileConstant.FRIENDLY_NAME.getValue());
            String certElementName = certElement.getName();
            if (!certElementName.equals(ProfileConstant.PGP_CERTIFICATE.getValue())) {
                details.warn("Unexpected element in PGP Certificates element ignored: "
                    + certElementName);
                continue;
            }

            String certIdString = certElement.attributeValue(ProfileConstant.CERT_ID.getValue());
            if (certIdString == null) {
                details.warn("PGP Certificate not imported; certId attribute missing from Certificate element");
                continue;
            }

            Element keyInfo = certElement.element(ProfileConstant.KEY_INFO.getValue());
            if (keyInfo == null) {
                details.warn("PGP Certificate not imported; KeyInfo element missing in Certificate element");
                continue;
            }

            Element pgpData = keyInfo.element("PGPData"); // XMLDSIG tag name
            if (pgpData == null) {
                details.warn("PGP Certificate not imported; PGPData element missing in KeyInfo element");
                continue;
            }

            Element pgpCert = pgpData.element(ProfileConstant.PGP_KEY_PACKET.getValue());
            if (pgpCert == null) {
                details.warn("PGP Certificate not imported; PGPKeyPacket element missing in PGPData element");
                continue;
            }

            String certData = pgpCert.getText();
            if (StringUtils.isBlank(certData)) {
                details.warn("PGP Certificate not imported; value for PGPKeyPacket element missing");
                continue;
            }

            try {
                InputStream certInputStream = new ByteArrayInputStream(Base64.decode(certData));
                ManagedPGPCertificate managedCert = ManagedPGPKeyring.addCertificate(certInputStream);

                // A blank friendly name leaves whatever name the keyring assigned.
                if (StringUtils.isNotBlank(friendlyName)) {
                    managedCert.setFriendlyName(friendlyName);
                }

                details.info("Added pgp certificate [" + friendlyName + "]");
                PGPCertificateId certId = managedCert.getId();

                if (StringUtils.isNotBlank(preferredPGPCertIdString)) {
                    if (preferredPGPCertIdString.equalsIgnoreCase(certId.toString())) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Setting preferred encryption cert to certID: "
                                + certId);
                        }

                        party.setDefaultPgpCert(certId);
                        preferredPGPCertSet = true;
                    }
                }

                party.addPgpCertificate(managedCert);
            } catch (IOException e) {
                details.warn("Certificate import failed", e);
            } catch (CertificateManagementException cme) {
                details.warn("Certificate import failed", cme);
            }
        }

        // The warning is issued whenever no imported certificate matched the preferred id,
        // including when the element held no importable certificates.
        if (!preferredPGPCertSet) {
            details.warn("Partner PGP certificate(s) were imported, but no default PGP cert was found."
                + " Check the PGP certificates for " + partyName);
        }
    }

    /**
     * Splits a usage string at commas without trimming. For example "a,b" gives [a, b], "a," gives
     * [a] because the loop stops on the empty remainder, ",a" gives ["", a], and an empty string
     * gives an empty list.
     */
    private List<String> parseUsage(String usage) {
        List<String> usages = new ArrayList<String>();

        while (usage.length() > 0) {
            if (!usage.contains(",")) {
                usages.add(usage);
                break;
            }

            usages.add(usage.substring(0, usage.indexOf(',')));
            usage = usage.substring(usage.indexOf(',') + 1);
        }

        return usages;
    }

    /**
     * Adds every collected FTP transport certificate to the trading PSE of the FTP server; with no
     * trading PSE only a warning is recorded and nothing is trusted, and an empty set does nothing
     * beyond the debug log.
     */
    public void trustCertificatesInFtpServers()
        throws CertificateManagementException
    {

        if (logger.isDebugEnabled()) {
            logger.debug("Trusting list of certs in FTP servers used for trading; size="
                + ftpTransportCertIds.size());
        }

        PSE pse = FtpServerSettings.getTradingPse();
        if (pse == null) {
            details.warn("Unable to trust partner certs in FTP servers used for trading");
            return;
        }

        for (CertificateId certId : ftpTransportCertIds) {
            if (logger.isDebugEnabled()) {
                logger.debug("Trusting cert in FTP server PSE \"" + pse.getFriendlyName() + "\": "
                    + certId);
            }

            pse.addRootIssuerAsTrustedCertificate(certId, false);
        }
    }

    /**
     * An explicit preferred id in the profile decides alone, compared case-insensitively with the
     * certificate's certId attribute; otherwise the status must be ACTIVE and the key usage must
     * allow encryption. For example, with no preferred id, status "active" and key usage
     * "digitalSignature, keyEncipherment" qualify.
     */
    private boolean isPreferredEncryptionCert(String preferredEncryptionCertIdString,
                                              String status,
                                              String keyUsage,
                                              String certIdString) {
        return preferredEncryptionCertIdString == null
            ? ("ACTIVE".equalsIgnoreCase(status) && isEncryptionKeyUsage(keyUsage))
            : preferredEncryptionCertIdString.equalsIgnoreCase(certIdString);
    }

    /**
     * Matches "keyEncipherment" anywhere in the text, or the whole value "any" ignoring case.
     */
    private boolean isEncryptionKeyUsage(String keyUsage) {
        // Does not have to be exact match.
        return keyUsage.contains("keyEncipherment") || "any".equalsIgnoreCase(keyUsage);
    }

    /**
     * Returns true and records the reason when a certificate must not be stored: when it is not a
     * Crossworks X509Certificate, when its issuer or subject has an empty attribute value, or when
     * checkSanity reports it as non-compliant or invalid. Issuer is checked before subject, so
     * only the first problem found is reported.
     */
    private boolean shouldNotImportCert(Certificate cert) {
        if (!(cert instanceof X509Certificate)) {
            details
                .warn("Not importing certificate because it is not an X.509 certificate");
            return true;
        }

        X509Certificate x509Cert = (X509Certificate) cert;

        if (isBadName(x509Cert.getIssuer(), "issuer")) {
            return true;
        }

        if (isBadName(x509Cert.getSubject(), "subject")) {
            return true;
        }

        try {
            x509Cert.checkSanity();
            return false;
        } catch (NoncompliantX509CertificateException e) {
            details.warn("Not importing certificate because it is not compliant "
                + "with the X.509 PKI Certificate Profile.", e);
            return true;
        } catch (InsaneX509CertificateException e) {
            details.warn("Not importing certificate because it is not valid.", e);
            return true;
        }
    }

    /**
     * Walks every RDN and every attribute type within it; a present but zero-length value, such as
     * an empty CN, makes the name bad and records a warning naming whether it was the issuer or
     * subject, while absent (null) values are not treated as bad.
     */
    private boolean isBadName(X500Name name, String type) {
        for (Object o : name.getRDNs()) {
            RDN rdn = (RDN) o;
            @SuppressWarnings("rawtypes")
            Enumeration e = rdn.enumerateOIDs();
            while (e.hasMoreElements()) {
                ObjectID oid = (ObjectID) e.nextElement();
                String value = rdn.getAVA(oid);
                if (value != null && value.length() <= 0) {
                    details
                        .warn("Not importing certificate because " + type + " name <" + name
                            + "> contains one or more " +
                            "empty attribute values, which can corrupt the Java keystore");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates or updates a web trader party from webTraderInfo, with an optional sponsor. REPLACE,
     * IGNORE, or UPDATE with no current party create a new party; any other case updates the
     * current party, which must then be a WebTraderParty. Users and the default contact are
     * applied afterwards, so they see the final party object.
     */
    private Party buildWebTraderParty(List<Contact> contacts)
        throws PartyBuilderException
    {

        // A missing sponsor leaves the sponsor id null, while a lookup failure propagates as
        // PartyBuilderException and aborts the build.
        PartyId sponsorId =
            (getWebTraderSponsor() == null ? null : getWebTraderSponsor().getId());

        WebTraderPartyBuilder builder =
            new WebTraderPartyBuilder(partyName, sponsorId, contacts, false);

        builder.setTradingRestrictions(webTraderInfo.getTradingRestrictions());
        builder.setRequireApproval(webTraderInfo.isCommunityApprovalPending());
        builder.setB2BiProcessing(webTraderInfo.getB2BiProcessing());

        if (ImportMode.REPLACE.equals(importMode)
            || ImportMode.IGNORE.equals(importMode)
            || (ImportMode.UPDATE.equals(importMode) && party == null))
        {
            party = builder.createParty();
        } else {
            // If party exists, it will be a WebTraderParty.
            builder.updateParty((WebTraderParty) party);
        }

        buildWebTraderUsers();
        assignDefaultContact();

        return party;
    }

    /**
     * Reapplies web trader settings to a reused party; a non-web-trader import returns at once. A
     * sponsor lookup failure is ignored and the current sponsor kept, trading restrictions are
     * mapped to two flags, users and the default contact are rebuilt, and a web trader exchange
     * point is added only when a "commonPath" file is registered.
     */
    private void importWebTraderParty() {
        if (webTraderInfo == null) {
            return;
        }

        LocalParty sponsorParty = null;

        try {
            sponsorParty = getWebTraderSponsor();
        } catch (PartyBuilderException e) {
            // continue without a sponsor
        }

        if (sponsorParty != null) {
            ((WebTraderParty) party).setSponsor(sponsorParty);
        }

        boolean tradeWithSponsorOnly;
        boolean tradeWithCommunities;
        boolean tradeWithCommunitiesAndBeASponsor;

        // Init settings from the trading restrictions value...
        tradeWithSponsorOnly =
            StringUtil.areEqual(webTraderInfo.getTradingRestrictions(), "limitToSponsor");

        tradeWithCommunities =
            StringUtil.areEqual(webTraderInfo.getTradingRestrictions(), "default");

        tradeWithCommunitiesAndBeASponsor =
            StringUtil.areEqual(webTraderInfo.getTradingRestrictions(), "isSponsor");

        // ...but fall back to sponsor-only trading for any other value
        if (!(tradeWithSponsorOnly || tradeWithCommunities || tradeWithCommunitiesAndBeASponsor)) {
            tradeWithSponsorOnly = true;
        }

        ((WebTraderParty) party).setRestrictedTrading(tradeWithSponsorOnly);
        ((WebTraderParty) party).setRepresentsSponsor(tradeWithCommunitiesAndBeASponsor);

        ((WebTraderParty) party).setB2BiProcessing(webTraderInfo.getB2BiProcessing());

        buildWebTraderUsers();
        assignDefaultContact();

        File homeDir = FileRegistry.getInstance().getFile("commonPath");

        if (homeDir != null) {
            String homeDirectory =
                WebTraderPartyBuilder.getDefaultWebTraderHomeDirectory(partyName);

            // The exchange point gets fixed settings (enabled, backups on, 3 retries, at most 10
            // concurrent connections) and a name derived from the party, and is reached through a
            // raw message delivery added to the party.
            WebTraderExchangePoint exchange = new WebTraderExchangePoint(homeDirectory);
            exchange.setEnabled(true);
            exchange.setDoBackup(true);
            exchange.setRetries(3);
            exchange.setMaxConcurrentConnections(10);
            ExchangePointManager.getInstance().populateExchangePointName(partyName, exchange);

            RawMessageDelivery raw = new RawMessageDelivery();
            raw.setEnabled(true);
            raw.setExchangePoint(exchange);

            party.addBusinessProtocol(raw);
        }

        ((WebTraderParty) party).createFixedFolders();
    }

    /**
     * Resolves the sponsor named in webTraderInfo to a local party. Outside UPDATE mode a missing
     * name returns null with a warning; a name that resolves to nothing or to a non-local party
     * also returns null with a warning; a PartyManagerException is reported and rethrown wrapped.
     */
    private LocalParty getWebTraderSponsor()
        throws PartyBuilderException
    {
        try {
            if (webTraderInfo.getSponsorName() == null && !ImportMode.UPDATE.equals(importMode)) {
                details.warn("the webtrader's sponsor was not specified for party ["
                    + partyName + "]");
                return null;
            }

            Party sponsorParty =
                PartyManagerFactory.getPartyManager().getPartyByName(webTraderInfo.getSponsorName());
            if (sponsorParty == null || !sponsorParty.isLocal()) {
                details.warn("the webtrader's sponsor party [" + webTraderInfo.getSponsorName()
                    + "] doesn't exist as a LocalParty in " +
                    "this environment");
                return null;
            }

            return (LocalParty)sponsorParty;
        } catch (PartyManagerException pme) {
            details.warn("the webtrader's sponsor party [" + webTraderInfo.getSponsorName()
                + "] doesn't exist in this environment, not importing webtrader party ["
                + partyName + "], pme");
            throw new PartyBuilderException(pme);
        }
    }

    /**
     * Synchronises web trader user accounts with the profile. Outside UPDATE mode, when a party is
     * present, its existing accounts are deleted from the user manager and its user lists cleared
     * before the profile's users are added. With no builder, each account is created directly and
     * its id added to the party; with a builder, accounts are only prepared, and in UPDATE mode an
     * existing web trader user's contact data is updated.
     */
    private void buildWebTraderUsers(WebTraderPartyBuilder builder)
    {
        if (party != null && !ImportMode.UPDATE.equals(importMode)) {
            try {
                // The user manager obtained from the registry is used only if it reports it can
                // manage users; otherwise the internal user manager takes over for the deletions.
                UserManager um    = ProviderRegistry.getUserManager(CycloneApp.getInstance().getCookie(null, null));
                boolean canManageUsers = (Boolean)um.canManageUsers().getResult();
                if (!canManageUsers) {
                    um = ProviderRegistry.getInternalUserManager(CycloneApp.getInstance().getCookie(null, null));
                }
                for (User         user : ((WebTraderParty)party).getUsers()) {
                    um.removeUser(user.getUserId());
                }
            } catch (ConfigurationException e) {
                logger.warn("Unexpected exception while deleting webtrader users", e);
            }
            ((WebTraderParty) party).removeAllUsers();
            ((WebTraderParty) party).removeAllUserIds();
        }

        if (webTraderInfo.getWebTraderUsers() != null) {
            for (WebTraderInfo.WebTraderUserInfo userInfo : webTraderInfo.getWebTraderUsers()) {
                String importingId = userInfo.getUserId();
                // An existing user id is skipped when no party owns it, when another party owns
                // it, or in IGNORE mode; a lookup error is only logged, and processing then
                // continues with that user.
                if (User.exists(importingId)) {
                    try {
                        WebTraderParty tempParty =
                            PartyManagerFactory.getPartyManager().getWebTraderByUser(importingId);
                        if (tempParty == null) {
                            details.warn("User id [" + importingId
                                + "] not imported, it is already used but doesn't belong to a party.");
                            continue;
                        }

                        if (!party.getPartyName().equals(tempParty.getPartyName())) {
                            details.warn("User id [" + importingId
                                + "] not imported, it is already used in party ["
                                + tempParty.getPartyName() + "].");
                            continue;
                        }
                        if (importMode.equals(ImportMode.IGNORE)) {
                            details.info("Ignoring UserId [" + importingId
                                + "], it already exists.");
                            continue;
                        }
                        if (importMode.equals(ImportMode.UPDATE)) {
                            details.info("Updating user [" + importingId + "].");
                        }
                    } catch (PartyManagerException pme) {
                        logger.warn("Error retrieving webtrader party using webtrader userid ["
                            + importingId + "]", pme);
                    }
                }

                // The password is rebuilt from its encoded form in the profile, so it is passed on
                // without decoding here.
                Password password = Password.getInstance(userInfo.getUserPasswordEncoded());

                WebTraderUserAccountBuilder userBuilder = null;
                if (builder != null) {
                    userBuilder = builder.newUserAccountBuilder(importingId, password);
                    userBuilder.setSendEmailAlerts(userInfo.getSendEmailNotification());
                }
                else {
                    userBuilder = new WebTraderUserAccountBuilder(importingId, password,
                            userInfo.getSendEmailNotification());
                }

                // Contact details are copied only onto contact objects the account builder already
                // provides; a null contact from the builder skips that copy.
                Contact primaryUserContact = userBuilder.getPrimaryContactInfo();
                if (primaryUserContact != null) {
                    primaryUserContact.setName(userInfo.getPrimaryContact().getName());
                    primaryUserContact.setEmail(userInfo.getPrimaryContact().getEmail());
                    primaryUserContact.setPhone(userInfo.getPrimaryContact().getPhone());
                    primaryUserContact.setNotes(userInfo.getPrimaryContact().getNotes());
                }

                Contact secondaryUserContact = userBuilder.getAlternateContactInfo();
                if (secondaryUserContact != null) {
                    secondaryUserContact.setName(userInfo.getSecondaryContact().getName());
                    secondaryUserContact.setEmail(userInfo.getSecondaryContact().getEmail());
                    secondaryUserContact.setPhone(userInfo.getSecondaryContact().getPhone());
                    secondaryUserContact.setNotes(userInfo.getSecondaryContact().getNotes());
                }

                userBuilder.setFullName(userInfo.getFullName());
                userBuilder.setGroupIds(convertGroupsToIds(userInfo.getUserGroups()));
                userBuilder.setEnabled(userInfo.getUserEnabled());
                userBuilder.setResetPassword(userInfo.getForcePasswordChange());

                // keep the user info in the builder
                userBuilder.setWebTraderUserInfo(userInfo);

                // A UserExistsException cause still links the id to the party, so a party can
                // adopt an account that already exists; any other failure leaves the id out with a
                // warning.
                if (builder == null) {
                    try {
                        userBuilder.createUserAccount();
                        ((WebTraderParty) party).addUserId(importingId);
                        details.info("User [" + importingId + "] added to webtrader party ["
                            + party.getPartyName() + "]");
                    } catch (UserBuilderException e) {
                        if (e.getCause() instanceof UserExistsException) {
                            details.info("User account [" + importingId
                                + "] already exists, adding id to party ["
                                + party.getPartyName() + "].");
                            ((WebTraderParty) party).addUserId(importingId);
                        } else {
                            details.warn("Error adding user account [" + importingId
                                + "], not adding id to party.", e);
                        }
                    }
                } else {
                    if (importMode.equals(ImportMode.UPDATE) &&
                        CachetUserManager.isWebTraderUser(userBuilder.getUserId())) {
                        updateContact(userBuilder, importingId);
                    }
                }
            }
        }
    }

    /**
     * Passes no builder, so accounts are created directly.
     */
    private void buildWebTraderUsers() {
        buildWebTraderUsers(null);
    }

    /**
     * Returns null both when the profile has no web trader element and when parsing it fails; a
     * parse failure is only logged, so the import proceeds as a non-web-trader partner.
     */
    private WebTraderInfo importWebTraderInfo() {
        Element webtraderEl = orgProfileElement.element(ProfileConstant.WEBTRADER_INFO.getValue());
        if (webtraderEl == null) {
            return null;
        }
        try {
            return new WebTraderInfo(webtraderEl);
        } catch (PeerNetworkException e) {
            logger.error("error creating WebTraderInfo.", e);
            return null;
        }
    }

    /**
     * Turns group names into web trader group ids. A single "None" maps to one fixed id; otherwise
     * each name is matched exactly against the internal user manager's web trader groups and
     * unmatched names are dropped, for example ["Sales","Unknown"] with only group Sales defined
     * yields just the Sales id. An error result from the group lookup yields an empty array.
     */
    private String[] convertGroupsToIds(String[] groupNames) {
        List<String> ids = new ArrayList<String>();

        if (groupNames.length == 1 && groupNames[0].equals("None")) {
            ids.add("1112223334445.999.elronor.com.cachet.webtraderuser");
        } else {

            InternalUserManager um = ProviderRegistry.getInternalUserManager(CycloneApp.getInstance().getCookie(null, null));
            AdministrationResult ar = um.getWebtraderGroups();
            if (!ar.isError()) {
                Collection<Group> wtGroups = (Collection<Group>)ar.getResult();

                for (String groupName : groupNames) {
                    for (Group g : wtGroups) {
                        if (groupName.equals(g.getName())) {
                            ids.add(g.getId());
                        }
                    }
                }
            }
        }

        return ids.toArray(new String[ids.size()]);
    }

    /**
     * The party's default contact is set only when the party has the user named as default in
     * webTraderInfo; otherwise the current default is kept.
     */
    private void assignDefaultContact() {
        User user = ((WebTraderParty) party).getWebTraderUser(webTraderInfo.getDefaultUserId());
        if (user != null) {
            ((WebTraderParty) party).setDefaultContactId(user.getUserId());
        }
    }

    /**
     * Prefers the partyName field; otherwise reads the untrimmed ORGANIZATION_NAME text under
     * root, ORGANIZATION_PROFILE and ADMINISTRATIVE_INFO, returning null when any level is
     * missing. The fallback needs rootElement to be set.
     */
    public String getPartyName() {
        String result = null;

        if (partyName != null) {
            result = partyName;
        } else {
            Element profileElement =
                rootElement.element(ProfileConstant.ORGANIZATION_PROFILE.getValue());

            if (profileElement != null) {
                Element adminInfoElement =
                    profileElement.element(ProfileConstant.ADMINISTRATIVE_INFO.getValue());

                if (adminInfoElement != null) {
                    Element nameElement =
                        adminInfoElement.element(ProfileConstant.ORGANIZATION_NAME.getValue());
                    result = (nameElement != null) ? nameElement.getText() : null;
                }
            }
        }

        return result;
    }

    /**
     * Attaches the remote MTA to the X.400 subsystem of every authorized local community that owns
     * one; communities are handled one at a time and any failure for one is logged without
     * stopping the rest. Because each qualifying community sets the exchange point's subsystem
     * settings, MTA and host again, the values left on ep come from the last community processed
     * in the set's iteration order.
     */
    @Override
    protected void addRemoteMtaToCommunity(X400ExchangePoint ep,
        RemoteMessageTransferAgent rmta,
        String transportType,
        String hostName) {
        try {
            // Communities may not be set yet when transports are imported, so defaults are derived
            // here; a failure is only logged at info level and the current set is used.
            setCommunitiesIfNull();      //set authorizedCommunityNames.
        } catch (PartyManagerException e) {
            if (logger.isInfoEnabled()) {
                logger.info("Error setting the authorizedCommunityNames", e);
            }
        }

        // The loop variable shadows the partyName field; it holds the community name.
        for (String partyName : this.authorizedCommunityNames) {
            try {
                Party party = PartyManagerFactory.getPartyManager().getPartyByName(partyName);

                // Only communities (local parties) are handled.
                if (!party.isLocal()) {
                    continue;
                }

                Class clazz;
                // Any transport type other than X.420 selects the X.435 subsystem class.
                if (transportType.equals(X420ExchangePoint.TRANSPORT_TYPE)) {
                    clazz = X420SubsystemExchangePoint.class;
                } else {
                    clazz = X435SubsystemExchangePoint.class;
                }

                // Only the first subsystem exchange point is used
                Collection<ExchangePoint> eps =
                    ExchangePointManager.getInstance()
                        .getExchangePointsOwnedByParty(clazz, party);

                // The first subsystem exchange point of the community is used; same-named remote
                // MTAs are removed before the new one is added, so re-importing a partner does not
                // pile up duplicates.
                if (eps != null && !eps.isEmpty()) {
                    X400SubsystemExchangePoint subsystemEP =
                        (X400SubsystemExchangePoint)eps.iterator().next();
                    X400SubsystemSettings subsystemSettings =
                        subsystemEP.getSubsystemSettings();

                    ep.setX400SubsystemSettings(subsystemSettings);

                    deleteDuplicateNamedMTAs(subsystemSettings,
                            rmta.getName());     //remove remote MTAs with the same name
                    subsystemSettings.addRemoteMTA(rmta); //add the new rmta
                    ep.setRemoteMTA(rmta);
                    ep.setHost(subsystemSettings.getName());

                    PersistenceUtil.currentEntityManager().persist(subsystemEP);
                } else {
                    // Without a subsystem the exchange point keeps the caller's host name text and
                    // the MTA is not registered with any subsystem settings.
                    ep.setHost(hostName); //text for EP host field.
                    ep.setRemoteMTA(rmta);
                }
            } catch (Exception e) {
                logger.error("Error adding remote MTA to community " + partyName
                    + "'s X400 embedded subsystem.", e);
            }
        }
    }

    /**
     * Removes duplicate remote MTAs with same name from the specified X400 settings
     *
     * @param subsystemSettings X400 subsystem settings for specific community
     * @param nameToAdd         new remote MTA name to be added to community
     */
    private void deleteDuplicateNamedMTAs(X400SubsystemSettings subsystemSettings, String nameToAdd) {
        // Matching MTA ids are collected first and removed in a second pass, so the collection
        // from getRemoteMTAs is not changed while it is being iterated.
        List<String> mtasToRemove = new ArrayList<String>(); //store the duplicated mtas
        for (RemoteMessageTransferAgent mta : subsystemSettings.getRemoteMTAs()) { //look for duplicate MTA name
            if (mta.getName().equals(nameToAdd)) {
                mtasToRemove.add(mta.getObjectIdAsString());
            }
        }

        //delete duplicated MTAs
        for (String mtaId : mtasToRemove) {
            subsystemSettings.removeMTA(mtaId);
        }

    }

    /**
     * Only directory mappings are taken from MESSAGE_ATTRIBUTES; a transport without that element
     * keeps its exchange point unchanged.
     */
    @Override
    protected void handleMetaDataMapping(ExchangePoint ep, Element transportElement) {
        Element messageAttributes =
            transportElement.element(ProfileConstant.MESSAGE_ATTRIBUTES.getValue());

        if (messageAttributes == null) {
            return;
        }

        addDirectoryMappings(ep, messageAttributes);
    }

    /**
     * A failed contact update is logged as an error and does not stop the import of other users.
     */
    private void updateContact(WebTraderUserAccountBuilder userBuilder, String userName) {
        try {
            userBuilder.updateUserAccountContactInfo();
        } catch (UserBuilderException e) {
            logger.error("Unable to update contact information for user ["
                + userName + "].", e);
        }
    }

    /**
     * Sets an exchange point's metadata hierarchy from the NAME attributes of the ATTRIBUTE
     * elements, in document order; for example attributes "sender" then "doctype" give the
     * hierarchy [sender, doctype]. Only the six file-based transport types are handled, and the
     * cast relies on those exchange points supporting metadata mapping.
     */
    private void addDirectoryMappings(ExchangePoint ep, Element messageAttributes) {
        Element directoryMapping =
            messageAttributes.element(ProfileConstant.DIRECTORY_MAPPINGS.getValue());

        if (directoryMapping == null) {
            return;
        }

        // only file based transports support directory mappings
        if (!ep.getTransportType().equals(SftpExchangePoint.TRANSPORT_TYPE)
            && !ep.getTransportType().equals(FtpsExchangePoint.TRANSPORT_TYPE)
            && !ep.getTransportType().equals(FileSystemExchangePoint.TRANSPORT_TYPE)
            && !ep.getTransportType().equals(FtpExchangePoint.TRANSPORT_TYPE)
            && !ep.getTransportType().equals(FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE)
            && !ep.getTransportType().equals(SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE)
        ) {
            return;
        }

        List<String> metadataHierarchy = new ArrayList<String>();

        for (Object attribute : directoryMapping.elements(ProfileConstant.ATTRIBUTE.getValue())) {
            metadataHierarchy.add(
                ((Element) attribute).attributeValue(ProfileConstant.NAME.getValue()));
        }

        // ignore on an empty hierarchy
        if (metadataHierarchy.size() > 0) {
            ((MetadataMappingSupport) ep).setMetadataHierarchy(
                metadataHierarchy);
        }
    }

    /**
     * Copies EBICS settings from the business protocol element: protocol and signature versions
     * are converted with valueOf from their trimmed text, and the other values come from boolean
     * and text children through the shared ProfileIoUtil.
     */
    @Override
    protected void importEbicsProtocolSettings(Ebics businessProtocol, Element bpElement) {
        businessProtocol.setProtocolSubversion(
            Ebics.PROTOCOL_SUBVERSION.valueOf(
                util.getChildElementTextTrim(bpElement, ProfileConstant.EBICS_PROTOCOL_VERSION,
                    true)));

        businessProtocol.setSignatureVersion(
            Ebics.SIGNATURE_VERSION.valueOf(
                util.getChildElementTextTrim(bpElement, ProfileConstant.EBICS_SIGNATURE_VERSION,
                    true)));

        businessProtocol.setTestMode(
            util.getChildElementBoolValue(
                bpElement, ProfileConstant.EBICS_TEST_MODE, false));

        businessProtocol.setEbcdicFormat(
            util.getChildElementBoolValue(
                bpElement, ProfileConstant.EBICS_EBDIC_FORMAT, false));

        businessProtocol.setEnableAcks(
            util.getChildElementBoolValue(
                bpElement, ProfileConstant.EXPECT_ACKS, false));

        businessProtocol.setPsrOrderTypeList(
            util.getChildElementTextTrim(bpElement,
                ProfileConstant.EBICS_PSR_ORDER_TYPE_LIST, false));

        businessProtocol.setPsrReceipt(
            util.getChildElementBoolValue(bpElement,
                ProfileConstant.EBICS_PSR_IS_RECEIPT, false));
    }

    /**
     * Returns the live field, not a copy, so callers see later changes; it is null until an import
     * call or setCommunitiesIfNull has set it.
     */
    @Override
    protected Collection<String> getAuthorizedCommunityNames() {
        return this.authorizedCommunityNames;
    }

    /**
     * Returns the live pending set; it stays null until an import entry point has set it.
     */
    protected Collection<String> getPendingCommunityNames() {
        return this.pendingCommunityNames;
    }

}
