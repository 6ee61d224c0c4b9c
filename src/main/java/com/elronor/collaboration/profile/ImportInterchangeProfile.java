package com.elronor.collaboration.profile;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyHelper;
import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.agreements.AgreementsApi;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetworkUtil;
import com.elronor.collaboration.peernetwork.peermessage.content.WebTraderInfo;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitIdentificationSettings;
import com.elronor.crossworks.certmgmt.CertificateId;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Files are read and written with the platform default encoding.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ImportInterchangeProfile {
    protected static final String COMMUNITY_PARTY = "community";
    protected static final String PARTNER_PARTY = "partner";

    private static final Logger logger = Logger.getLogger(ImportInterchangeProfile.class);

    // used to avoid multiple concurrent executions of this code
    private static final String SERIALIZATION_TOKEN = "UI_Action_Serializer";

    /**
     * The confDir value is joined to the file name without a separator, so it must end with one.
     * For example, "/opt/conf" would give "/opt/conffilereg.xml".
     */
    public static final File DEFAULT_FILE_REGISTRY = new File(System.getProperty("cyclone.confDir", "../conf/") + "filereg.xml");

    public static final String CI4_ROUTING_ID_TYPE = "EDI";

    // root element names of the XML documents containing either a partner or a company profile
    protected static final String PARTNER_ROOT_ELEMENT_NAME = "InterchangePartnerProfile";
    protected static final String COMPANY_ROOT_ELEMENT_NAME = "InterchangeCompanyProfile";

    // base directory for auto-importing (either company or partner configuration)
    protected static final File BASE_AUTO_IMPORT_DIR = getBaseAutoImportDir();

    /** Helper for accessing the ProfileEntityGroups. */
    protected ProfileHelper helper = new ProfileHelper();

    /** Party object being imported */
    protected Party party;

    /** Transport user to IP map. */
    protected Map<String, String> transportUsers = new HashMap<String, String>();

    /** ImportExportDetails object for storing warning/errors in the import process */
    protected ImportExportDetails details;

    /** Whether to ignore, overwrite, or rename in case of a collision with an existing party */
    protected ImportMode importMode = ImportMode.IGNORE;

    protected boolean isSystemZip;

    /** Whether to check the lastModified() attribute */
    protected boolean checkLastModified;

    protected long lastModified;

    /** Confusingly, the "type" of party being imported, not the Java type */
    protected String importPartyType;

    /** Root XML element of the .cycx file */
    protected Element rootElement;

    protected Element orgProfileElement;

    protected Element adminInfoElement;

    /** WebTraderInfo object being imported, if wt_profileid is encountered */
    protected WebTraderInfo webTraderInfo;

    /** Party name to be imported, overriding names in the import file */
    protected String partyName;

    /** Partner manager instance */
    protected PartyManager partyMgr;

    /** The file that this ImportProfile is operating on */
    protected File importFile;

    /** The file actually used for import, if different from the source file. */
    protected File overwriteImportFile;

    /** ProfileIoUtil object used to provide basic services for import. */
    protected ProfileIoUtil util;

    /** partner that is going to be overwritten by this import */
    protected Party resetParty;

    /** whether to move the file to the "backup" directory */
    protected boolean moveToBackup;

    /** whether error messages are also printed to the console */
    protected boolean useConsole;
    /** whether we can clone this party to a peer network */
    protected boolean cloneToPeers = true;
    protected boolean isPartyCloneable = true;
    /**
     * true - if profile import is from PMAPI
     * false - otherwise
     */
    protected boolean isFromPmapi;
    protected boolean isCI4CommImport;

    /** import PeSIT identification settings */
    protected List<PesitIdentificationSettings> pesitIdentificationSettings;

    /** new consumption handler info */
    protected List<String> consumptionProps = new ArrayList<String>();

    /** certificates from the profile to assign to the imported party */
    protected Set<CertificateId> certIds = new HashSet<CertificateId>();

    /** transport certificates from the profile to assign to the imported party */
    protected Set<CertificateId> transportCertIds = new HashSet<CertificateId>();

    /** b2bi connections that will be restored when a party is deleted (will only be collected if b2bi is installed) */
    protected B2biConnections b2biConnections;

    /** Party permissions of the party being deleted */
    protected Map<String, List<String>> partyPermissionsToRestore;

    /** set of polled exchanges that needs to be mapped to a new party that we just created */
    private Map<String, String[]> polledExchangesCache = new HashMap<String, String[]>();

    /** excerpts of the profile XML that contain business protocol preferences elements */
    protected Map<BusinessProtocol, Element> bizPreferencesCache = new HashMap<BusinessProtocol, Element>();

    protected String originalPartyOid;

    /** constants used to determine if an action is used by the Outbound or Inbound received */
    protected static final String RECEIVER = "receiver";

    protected static final String SENDER = "sender";

    // a set of ciphers that were rejected
    protected Set<String> rejectedAvailableCiphers = new HashSet<String>();

    protected boolean isPartnerFromPMAPI = false;

    /**
     * true - if import is from peer network
     * false - if import is from regular import wizard
     */
    protected boolean isFromPeerNetwork;

    /**
     * true - profile to be imported is a peer networking profile
     * false - profile to be imported is a regular profile
     */
    protected boolean isPeerProfile = false;

    /**
     *  true - peer networking party import wizard is used to import the profile
     *  false - regular party import wizard is used to import the profile
     */
    protected boolean isPeerImportWizard = false;

    /**
     *  true - party to be imported is an integration party
     */
    protected boolean isIntegration = false;

    /**
     * true - party to be imported is an consumer party
     */
    protected boolean isConsumer = false;

    protected ExchangePoint existingExchange;

    private String ftpUrl;
    private String ftpInboxDir;
    private String ftpTempFileExtension;
    private boolean ftpUseInbox;
    private boolean ftpUseDebounce;

    /** routing ids of the party being replaced, restored after the import */
    private HashMap<String, ArrayList<HashMap<String, String>>> cpaRoutingIdMap;

    /**
     * Constructor. For most cases some other better constructor should be used than this one.
     */
    private ImportInterchangeProfile(File importFile, String importPartyType) {
        this.importPartyType = importPartyType;
        this.importFile = importFile;
        // Until told otherwise, the file used for import is the source file itself.
        this.overwriteImportFile = importFile;
        partyMgr = PartyManagerFactory.getPartyManager();
    }

    public ImportInterchangeProfile() {
        partyMgr = PartyManagerFactory.getPartyManager();
    }

    /**
     * Constructor that accepts a {@link Element} containing the profile to be
     * imported.
     *
     * @param rootElement
     *            {@link Element} representing partner profile to import,
     *            contained in a cycx.
     * @param expectedRootElementName
     *            The name of the element the rootElement is expected to be
     *            called.
     *
     * @throws DocumentException
     */
    public ImportInterchangeProfile(Element rootElement, File importFile, String importPartyType, String expectedRootElementName)
            throws DocumentException {
        this(importFile, importPartyType);
        this.rootElement = rootElement;
        checkRootElement(rootElement, expectedRootElementName);
    }

    /**
     * Constructor that accepts an {@link InputStream} containing the profile to
     * be imported.
     *
     * @param importStream
     *            input stream to import from
     * @param expectedRootElementName
     *            The name of the element the rootElement is expected to be called.
     *
     * @throws DocumentException
     */
    public ImportInterchangeProfile(InputStream importStream, File importFile, String importPartyType, String expectedRootElementName)
            throws DocumentException, IOException {
        this(importFile, importPartyType);
        this.rootElement = parse(importStream);
        checkRootElement(rootElement, expectedRootElementName);
    }

    /**
     * Allow overriding of the Organization profile element.
     *
     * @param element
     */
    public void setOrganizationElement(Element element) {
        this.orgProfileElement = element;
    }

    public void setIsSystemZip(boolean isSystemZip) {
        this.isSystemZip = isSystemZip;
    }

    /**
     * Set whether to ignore or overwrite collisions with existing partners.
     *
     * @param importMode
     */
    public void setImportMode(ImportMode importMode) {
        this.importMode = importMode;
    }

    /**
     * Set the name of the party being imported.
     */
    public void setPartyName(String partyName) throws PartyManagerException {
        // This looks up an existing party and stores it in the party field. The partyName field is
        // left unchanged.
        this.party = PartyManagerFactory.getPartyManager().getPartyByName(partyName);
        if (this.party == null) {
            // An unknown name is rejected at once instead of later during import.
            throw new PartyManagerException("party [" + partyName + "] was not found.");
        }
    }

    public void setCheckLastModified(boolean checkLastModified) {
        this.checkLastModified = checkLastModified;
    }

    /**
     * Set whether to clone the party to the peer network
     */
    public void setCloneToPeers(boolean cloneToPeers) {
        this.cloneToPeers = cloneToPeers;
    }

    /**
     * Set whether the party was created on PMAPI
     */
    public void isPartnerFromPMAPI(boolean partnerFromPMAPI) {
        this.isPartnerFromPMAPI = partnerFromPMAPI;
    }

    protected void checkRootElement(Element rootElement, String expectedRootElementName) throws DocumentException {
        String profileRootElementName = rootElement.getName();
        if (!profileRootElementName.equals(expectedRootElementName)) {
            // A company profile given as a partner, or the reverse, gets its own message. Any
            // other root name gets the generic one.
            if (profileRootElementName.equals(COMPANY_ROOT_ELEMENT_NAME))
                throw new DocumentException("Cannot import a company profile as a partner profile");
            if (profileRootElementName.equals(PARTNER_ROOT_ELEMENT_NAME))
                throw new DocumentException("Cannot import a partner profile as a company profile");
            throw new DocumentException("XML file does not have the expected format for a " + importPartyType
                                        + " profile; expected root element to be " + expectedRootElementName + " but instead found "
                                        + profileRootElementName);
        }
    }

    /**
     * Check to see if there any files in the auto-import directory.
     *
     * @param autoImportDir
     * @return List of Files (never null)
     */
    protected static List<File> checkForAutoImportFiles(File autoImportDir) {
        List<File> filesList = new ArrayList<File>();
        // A missing path or a non-directory yields an empty list, never null.
        if (autoImportDir != null && autoImportDir.isDirectory()) {
            File files[] = autoImportDir.listFiles();
            // listFiles returns null on an I/O error, which is treated like an empty directory.
            if (files != null) {
                for (File file : files) {
                    // Only regular files are taken; subdirectories such as "backup" are skipped.
                    if (file.isFile()) {
                        filesList.add(file);
                    }
                }
            }
            return filesList;
        } else {
            return filesList;
        }
    }

    /**
     * Initializes the details, util and the flags read from the root element
     * without running the import itself.
     */
    protected void setDetails() {
        // This repeats the setup at the start of commonImport but takes no token and opens no
        // transaction.
        details = new ImportExportDetails();
        details.setFile(importFile);
        details.setOverwriteImportFile(overwriteImportFile);
        util = new ProfileIoUtil(details, useConsole);
        helper.setUtil(util);
        // A profile without a last modified attribute gets -1.
        lastModified = util.getAttributeLongValue(rootElement, ProfileConstant.LAST_MODIFIED, -1);
        // peernetwork flag
        isFromPeerNetwork = Boolean.valueOf(rootElement.attributeValue("peerNetwork"));
        if (isFromPeerNetwork) {
            details.info("Profile arrived via peer network");
        }

        // pmapi flag
        isFromPmapi = Boolean.valueOf(rootElement.attributeValue("pmapi"));
        if (isFromPmapi) {
            details.info("Profile arrived via pmapi");
        }
    }

    /**
     * Common profile import code for both partners and companies.
     * Errors are recorded in the returned details instead of being thrown.
     */
    protected ImportExportDetails commonImport() {
        details = new ImportExportDetails();
        details.setFile(importFile);
        details.setOverwriteImportFile(overwriteImportFile);
        util = new ProfileIoUtil(details, useConsole);
        helper.setUtil(util);
        lastModified = util.getAttributeLongValue(rootElement, ProfileConstant.LAST_MODIFIED, -1);

        // peernetwork flag
        isFromPeerNetwork = Boolean.valueOf(rootElement.attributeValue("peerNetwork"));
        if (isFromPeerNetwork) {
            details.info("Profile arrived via peer network");
        }

        // pmapi flag
        isFromPmapi = Boolean.valueOf(rootElement.attributeValue("pmapi"));
        if (isFromPmapi) {
            details.info("Profile arrived via pmapi");
        }

        try {
            // get token so that only one import is done at one time
            getToken();

            // refresh the party and the constituent authorized and/or pending communities
            // before we even begin the import logic, if this is an ipp partner import
            if (isPartnerFromPMAPI && this instanceof ImportIpp) {
                // With a blank name there is nothing to look up, and no refresh is done for the
                // partner.
                Party partnerFromPMAPI = StringUtils.isBlank(partyName) ? null : partyMgr.getPartyByName(partyName);
                if (partnerFromPMAPI != null) {
                    if (logger.isDebugEnabled())
                        logger.debug("Refreshing partner object " + partyName);
                    partnerFromPMAPI.refresh();
                }
                Collection<String> authorizedCommunityNames = ((ImportIpp) this).getAuthorizedCommunityNames();
                for (String authorizedCommunityName : authorizedCommunityNames) {
                    if (logger.isDebugEnabled())
                        logger.debug("Refreshing authorized community object " + authorizedCommunityName + " of partner " + partyName);
                    partyMgr.getPartyByName(authorizedCommunityName).refresh();
                }
                for (String pendingCommunityName : ((ImportIpp) this).getPendingCommunityNames()) {
                    // A community listed as both authorized and pending is refreshed only once.
                    if (authorizedCommunityNames.contains(pendingCommunityName)) {
                        continue;
                    }
                    if (logger.isDebugEnabled())
                        logger.debug("Refreshing pending community object " + pendingCommunityName + " of partner " + partyName);
                    partyMgr.getPartyByName(pendingCommunityName).refresh();
                }
            }
            // all configuration importing has to happen in one transaction
            getEntityManager().getTransaction().begin();

            boolean ignoreDuplicate = importOrganization();
            // The party name may have been taken from the profile, or invented, inside
            // importOrganization, so it is recorded only afterwards.
            details.setPartyName(this.partyName);

            // The transaction is committed rather than rolled back, and the call ends with return
            // code 1 without importing the party.
            if (isPeerProfile && !PeerNetworkUtil.isLicensed()) {
                this.details.warn(new StringBuilder().append("Skipping import of [").append(this.partyName)
                    .append("] as the community/partner belong to a peer network setup")
                    .append(", but this feature is not enabled ").toString());
                getEntityManager().getTransaction().commit();
                details.setReturnCode(1);
                return details;
            }

            if (PeerNetworkUtil.isLicensed() && !isSystemZip && validateWizardProfileCompatibility()) {
                // This commits only if the transaction is still open; the mismatch has already
                // been reported as a warning.
                if (getEntityManager().getTransaction().isActive()) {
                    getEntityManager().getTransaction().commit();
                }
                details.setReturnCode(1);
                return details;
            }

            if (ignoreDuplicate) {
                details.info("Ignoring party [" + this.partyName + "], it already exists.");

                if (getEntityManager().getTransaction().isActive()) {
                    // Nothing from this party is applied. Any work done by importOrganization in
                    // the open transaction is undone.
                    getEntityManager().getTransaction().rollback();
                }

                // importMode is set to null on the ignore path only.
                this.importMode = null;
                return details;
            }

            getEntityManager().getTransaction().commit();

            getEntityManager().getTransaction().begin();
            // This is a fresh transaction for the party itself and the restores that depend on it.
            // They commit or roll back together.
            importParty();

            restoreCpaRoutingIds();

            // restore b2bi connections
            restoreB2biConnections();

            // restore party permissions and polled exchanges
            this.restorePartyPermissions();
            this.restorePolledExchanges();

            getEntityManager().getTransaction().commit();

            // This runs after the commit, outside any transaction, so it is not undone if it
            // fails.
            restoreMessageValidationActions();

            if (moveToBackup) {
                moveToBackup(importFile);
            }
        } catch (Throwable t) {
            // default message for logging
            String logMsg = "Error importing profile " + (importFile != null ? importFile.getAbsolutePath() : null);
            // message for UI
            String userMsg = "Error importing profile " + (importFile != null ? importFile.getName() : null) + "; " + t.getMessage();
            details.setFatalMsg(logMsg, t);

            // A return code already set by the failing step is kept. Only the default 0 is turned
            // into the generic failure code 1.
            if (details.getReturnCode() == 0) {
                details.setReturnCode(1);
            }
            if (useConsole) {
                con(userMsg);
            }

            if (getEntityManager().getTransaction().isActive()) {
                getEntityManager().getTransaction().rollback();
            }
        } finally {
            // The token is released on every path, including the early returns above and failures
            // thrown by getToken itself.
            returnToken();
        }
        return details;
    }

    private boolean validateWizardProfileCompatibility() {
        if (isPeerProfile && !isPeerImportWizard) {
            StringBuilder sb = new StringBuilder();
            sb.append("The import of [ ");
            sb.append(partyName);
            sb.append(" ] could not be completed because the file is a peer profile. ");
            sb.append("Use this wizard to import normal partner profiles only. ");
            sb.append("To import a peer profile, use the \"Add a Peer Partner\" command on the ");
            sb.append("\"Peer Network\" page ");
            details.warn(sb.toString());
            return true;
        }
        else if (!isPeerProfile && isPeerImportWizard) {
            StringBuilder sb = new StringBuilder();
            sb.append("The import of [ ");
            sb.append(partyName);
            sb.append(" ] could not be completed because the file is a regular partner profile. ");
            sb.append("Use this wizard to import peer partner profiles only.  ");
            sb.append("To import a regular profile, use the \"Add a Partner\" command on the \"Manage Partners\" page.");
            details.warn(sb.toString());
            return true;
        }
        return false;
    }

    /**
     * Moves the InterchangeProfile (cycx file) to the backup directory.
     *
     * @param moveMe
     */
    private void moveToBackup(File moveMe) {
        if (logger.isDebugEnabled()) {
            logger.debug("Moving " + moveMe.getAbsolutePath() + " to backup directory");
        }
        File parentDir = moveMe.getParentFile();
        // The backup directory sits next to the imported file and is created on first use.
        File backupDir = new File(parentDir, "backup");

        if (logger.isDebugEnabled()) {
            logger.debug("Moving " + moveMe.getAbsolutePath() + " to backup directory: " + backupDir.getAbsolutePath());
        }

        // Create the backup directory
        if (!backupDir.exists()) {
            if (!backupDir.mkdir()) {
                details.warn("Could not create backup directory: " + backupDir.getAbsolutePath());
                // A failed move only adds a warning. The import has already been committed and
                // stays in effect.
                return;
            }
        }

        File backupFile = new File(backupDir, moveMe.getName());

        // renameTo can fail, for example across file systems, and the file then stays where it
        // was.
        if (!moveMe.renameTo(backupFile)) {
            details.warn("Could not move " + moveMe.getAbsolutePath() + " to " + backupFile.getAbsolutePath());
        }
    }

    /**
     * The actual code to import the party into the configuration.
     *
     * @throws Exception
     *             if an error occurs while trying to import the profile.
     */
    protected abstract Party importParty() throws Exception;

    protected abstract void importCerts();

    protected abstract void importPGPCerts();

    protected void importPartyCommon(Party party, String notes) throws ProfileException, PartyManagerException {

        if (party.getContact() != null) {
            // Notes are set only when the party has a contact and notes were given. Existing notes
            // are otherwise kept.
            if (notes != null) {
                party.getContact().setNotes(notes);
            }
        }

        party.setCloneable(isPartyCloneable);

        // Routing ids are imported before the certificates.
        ImportInterchangeProfile.this.importRoutingIds(party);

        importCerts();

        importPGPCerts();

        // The profile's timestamp is set last, after routing ids and certificates.
        party.setLastModified(lastModified);
    }

    /**
     * Parse data inside the input stream, and return a DOM element
     * representation of the data. The stream is closed afterwards.
     *
     * @param importStream
     * @return the {@link Element} representing this file
     * @throws DocumentException if no root element can be found
     * @throws IOException
     */
    public static Element parse(InputStream importStream) throws DocumentException, IOException {
        try {
            SAXReader reader = new SAXReader();
            try {
                // External general and parameter entities and external DTD loading are turned off.
                // A profile cannot make the parser fetch other files or URLs.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
                throw new DocumentException("Unable to configure XML parser for profile", e);
            }
            Document doc = reader.read(importStream);
            Element rootElement = doc.getRootElement();
            // A document without a root element is reported as a DocumentException rather than
            // returned as null.
            if (rootElement == null) {
                throw new DocumentException("Unable to find XML root element in profile");
            }
            return rootElement;
        } finally {
            // The caller's stream is closed whether parsing succeeds or throws.
            if (importStream != null)
                importStream.close();
        }
    }

    /**
     * Imports the information from the Organization profile element Will handle
     * Replace/Rename
     *
     * @return true if the party is to be ignored, and false if the import
     *         goes on.
     * @throws ProfileException
     */
    protected boolean importOrganization() throws ProfileException, PartyManagerException {
        if (logger.isDebugEnabled())
            logger.debug("Importing information from OrganizationProfile element");

        orgProfileElement = rootElement.element(ProfileConstant.ORGANIZATION_PROFILE.getValue());
        if (orgProfileElement == null) {
            // A profile without an OrganizationProfile element is imported without any name,
            // replace or rename handling.
            return false;
        }

        adminInfoElement = orgProfileElement.element(ProfileConstant.ADMINISTRATIVE_INFO.getValue());

        String partyNameFromProfile;
        String oldPartyName = null;
        if (adminInfoElement != null) {
            Element orgNameElement = adminInfoElement.element(ProfileConstant.ORGANIZATION_NAME.getValue());
            if (orgNameElement != null) {
                partyNameFromProfile = orgNameElement.getText().trim();
                if (StringUtils.isBlank(partyNameFromProfile)) {
                    details.warn("Value of OrganizationName element of AdministrativeInfo element was blank; using temporary name");
                    partyNameFromProfile = getTemporaryPartyName();
                }
                // A non-blank oldName attribute switches handleReplaceAndRename from replace or
                // ignore to rename.
                oldPartyName = orgNameElement.attributeValue("oldName");
            } else {
                details.warn("OrganizationName element missing from imported profile; using temporary name");
                partyNameFromProfile = getTemporaryPartyName();
            }
        } else {
            // AdministrativeInfo may be missing in profiles from the peer network or pmapi
            if (isFromPeerNetwork || isFromPmapi) {
                // Peer network and pmapi profiles may omit AdministrativeInfo. They go ahead with
                // no name handling and no replace or rename.
                return false;
            }
            details.warn("AdministrativeInfo element missing from OrganizationProfile element of imported profile");
            partyNameFromProfile = getTemporaryPartyName();
        }

        // A name given by the caller wins over the profile's name. The profile's name is then only
        // logged.
        if (StringUtils.isBlank(partyName)) {
            this.partyName = partyNameFromProfile;
            details.info("Importing " + importPartyType + ": " + partyName);
        } else {
            details.info("Importing " + importPartyType + " " + partyNameFromProfile + " as: " + partyName);
        }

        // check for peer networking specific code here. we need to skip the import if the
        // feature is disabled or we need to skip if the party type is same but the operation
        // is different.
        fixLastModified();

        isPeerProfile = getPeerAttribute();

        if (this.isPeerProfile && !PeerNetworkUtil.isLicensed()) {
            if (logger.isDebugEnabled()) {
                logger.debug("skipping adding community " + this.partyName
                             + " , as it is a peer networking community and peer networking feature is not enabled ");
            }
            // Returning false here skips handleReplaceAndRename, so no existing party is removed.
            // commonImport then refuses the peer profile with return code 1.
            return false;
        }
        // skip only if it is not called internally from the system and peer networking is licensed.
        else if (this.isPeerProfile && !this.isSystemZip && PeerNetworkUtil.isLicensed() && !this.isPeerImportWizard) {
            if (logger.isDebugEnabled()) {
                logger.debug("skipping adding community " + this.partyName
                             + " , as it is a peer networking community but a peer import wizard was not used");
            }
            // The import is refused later by validateWizardProfileCompatibility. Returning false
            // avoids removing an existing party first.
            return false;
        }

        // skip only if it is not called internally from the system and peer networking is licensed.
        else if (!this.isPeerProfile && !this.isSystemZip && PeerNetworkUtil.isLicensed() && this.isPeerImportWizard) {
            if (logger.isDebugEnabled()) {
                logger.debug("skipping adding community " + this.partyName
                             + " , as it is a regular community but a peer import wizard is used to import ");
            }
            // This mirrors the second case of validateWizardProfileCompatibility, and again no
            // existing party is touched.
            return false;
        }
        return handleReplaceAndRename(oldPartyName);
    }

    private String getTemporaryPartyName() {
        // The temporary name is "RenameMe_" followed by the current time in milliseconds.
        String conjuredName = "RenameMe_" + System.currentTimeMillis();
        details.warn("Since it could not be retrieved from the profile, creating temporary " + importPartyType + " name: "
                     + conjuredName);
        return conjuredName;
    }

    /**
     * Handles replace and rename. Returns true if the import of this party
     * should be skipped.
     *
     * @param oldPartyName name of the party to be renamed, or blank
     * @return true if the party should not be imported, or
     *         false if the party should be imported
     * @throws PartyManagerException
     */
    private boolean handleReplaceAndRename(String oldPartyName) throws PartyManagerException {
        Party party = partyMgr.getPartyByName(partyName);

        // A community and a partner with the same name are never merged. The profile is skipped
        // and the existing party is kept.
        if (party != null && !doPartyTypesMatch(party, importPartyType)) {
            details.warn("Not importing \"" + partyName + "\" as a new " + importPartyType //
                    + " because it currently exists as a " + (party.isLocal() ? "community" : "partner"));
            return true;
        }
        // store b2bi connections
        this.storeB2biConnections(party);
        // store polled exchanges
        this.storePolledExchanges(party);

        if (StringUtils.isBlank(oldPartyName)) {
            // No information about rename is included, so do either replace or ignore

            if (party == null) {
                // Nothing to do but move ahead and import the party
                return false;
            }

            // This is the default mode: an existing party with no rename information leaves the
            // profile unimported.
            if (ImportMode.IGNORE.equals(importMode)) {
                // Party exists and has not been renamed, so ignore this one
                return true;
            }

            if (ImportMode.REPLACE.equals(importMode)) {
                if (!party.isLocal()) {
                    // Message validation actions are stored only for partners and restored after
                    // the commit in commonImport.
                    this.storeMessageValidationActions(party);
                }
                // importParty is expected to create the new Party object
                resetParty(party, "Existing " + importPartyType + " \"" + partyName + "\" will be replaced");

            } else if (ImportMode.UPDATE.equals(importMode)) {
                // UPDATE keeps the existing Party object and removes nothing.
                this.party = party;
            }

            // Any other mode with an existing party also lets the import proceed without removing
            // it.
            return false;
        } else {
            // old party name was supplied, therefore we are doing rename

            if (party != null) {
                // A rename never overwrites a party; the target name must be free.
                throw new PartyManagerException("Cannot rename old party \"" + oldPartyName + "\" to new party \"" + partyName
                                                + "\" because new party already exists");
            }

            Party oldParty = partyMgr.getPartyByName(oldPartyName);

            // If the old name is unknown, the profile is imported as a new party rather than
            // failing.
            if (oldParty == null) {
                details.info("Creating \"" + partyName + "\" as new party because old party \"" + oldPartyName
                             + "\" does not exist, and therefore cannot be renamed");

            } else {
                resetParty(oldParty, "Old party \"" + oldPartyName + "\" will be renamed to new party \"" + partyName + "\"");
            }
            return false;
        }
    }

    private boolean doPartyTypesMatch(Party party, String importPartyType) {
        // Local parties match only the community type and other parties only the partner type. Any
        // other import type string never matches.
        if (party.isLocal() && !importPartyType.equals(COMMUNITY_PARTY)) {
            return false;
        }
        if (!party.isLocal() && !importPartyType.equals(PARTNER_PARTY)) {
            return false;
        }
        return true;
    }

    private void resetParty(Party partyToReset, String msg) throws PartyManagerException {
        // Both checks run before anything is saved or removed. If either throws, the existing
        // party is left untouched.
        assertSameType(partyToReset);
        assertIsNewer(partyToReset);

        // This call will grab the routing ids and the part routing ids
        saveCPARoutingIds(partyToReset);

        details.info(msg);
        // PeSIT settings and permissions are kept only for local parties, which doPartyTypesMatch
        // treats as communities.
        if (partyToReset.isLocal()) {
            // Store PeSIT identification settings
            storePesitIdentificationSettings(partyToReset);

            storePartyPermissions(partyToReset);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("removing party [" + partyToReset.getPartyName() + ":" + partyToReset.getJpaId() + "] ");
        }
        // The last argument is true for every import type except community.
        PartyHelper.removeParty(partyToReset, false, !importPartyType.equals(COMMUNITY_PARTY));

        // This records which party was removed by this import.
        resetParty = partyToReset;
    }

    /**
     * Only when messaging profiles are enabled, inspects the agreements, metadata
     * profiles and processing connection parameters in the system and keeps the
     * connections the party is involved in, so they can be restored after the import.
     */
    private void storeB2biConnections(Party party) {

        if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
            return;
        }

        if (party == null) {
            return;
        }
        boolean isAnObjectUsedInB2bi = false;
        this.b2biConnections = new B2biConnections();
        for (Agreement agreement : AgreementsApi.getInstance().getAllAgreementsByType("Outbound")) {
            // The store call sits on the left of || so that it runs for every agreement. With the
            // flag on the left, the first true would short-circuit every later store call. The
            // same holds for the metadata and processing parameter calls below.
            isAnObjectUsedInB2bi = this.storeAgreementConnections(party, agreement) || isAnObjectUsedInB2bi;
        }

        for (Agreement agreement : AgreementsApi.getInstance().getAllAgreementsByType("Inbound")) {
            isAnObjectUsedInB2bi = this.storeAgreementConnections(party, agreement) || isAnObjectUsedInB2bi;
        }

        isAnObjectUsedInB2bi = this.storeMetadataProfileConnections(party) || isAnObjectUsedInB2bi;

        isAnObjectUsedInB2bi = this.storeProcessingConnectionParameters(party) || isAnObjectUsedInB2bi;

        if (!isAnObjectUsedInB2bi) {
            // Nothing in b2bi refers to the party, so the holder is dropped and there are no
            // connections to restore.
            this.b2biConnections = null;
        }
    }
}
