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
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.agreements.AgreementInfo;
import com.elronor.collaboration.agreements.DocumentAgreement;
import com.elronor.collaboration.agreements.DocumentAgreementOutput;
import com.elronor.collaboration.agreements.EdifactAgreement;
import com.elronor.collaboration.agreements.GroupingAgreement;
import com.elronor.collaboration.agreements.X12Agreement;
import com.elronor.collaboration.agreements.X12GroupingAgreement;
import com.elronor.collaboration.messagingids.MessagingId;
import com.elronor.collaboration.messagingids.MessagingIdExtension;
import com.elronor.collaboration.messagingprofile.ApplicationConnection;
import com.elronor.collaboration.messagingprofile.ApplicationConnectionManager;
import com.elronor.collaboration.messagingprofile.MetadataProfile;
import com.elronor.collaboration.messagingprofile.MetadataProfileApi;
import com.elronor.collaboration.messagingprofile.MetadataProfileOutputs;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.agreements.AckDeliveryAgreementStandard;
import com.elronor.collaboration.messagingids.MessagingIdApi;
import com.elronor.util.TuningParameters;
import com.elronor.cachet.administration.Group;
import com.elronor.cachet.util.GroupUtil;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.MessageCheckAction;
import com.elronor.persistence.util.PersistenceUtil;
import java.util.Iterator;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import org.apache.commons.collections.CollectionUtils;
import com.dalrolia.haboob.util.CollectionUtil;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpsExchangePoint;
import com.elronor.collaboration.transport.http.AS4PollingExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpSharedExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.webservices.collaboration.profiles.cppa.CpaException;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAUtil;
import java.util.Date;
import com.elronor.collaboration.LocalPeerParty;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.PropertyFieldValue;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.messagingprofile.EdifactMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.IdocMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.InHouseMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.TradacomsMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.VDAMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.X12MessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.XMLMessagingProfileRoutingId;
import com.elronor.util.codec.Base64;
import java.util.LinkedList;
import com.elronor.collaboration.AS1;
import com.elronor.collaboration.AS2;
import com.elronor.collaboration.AS3;
import com.elronor.collaboration.ASx;
import com.elronor.collaboration.CXML;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.CredentialsException;
import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.Email;
import com.elronor.collaboration.OFTP_1_3;
import com.elronor.collaboration.OFTP_2_0;
import com.elronor.collaboration.PGP;
import com.elronor.collaboration.Pesit;
import com.elronor.collaboration.PrivateKeyCredentials;
import com.elronor.collaboration.RawMessageDelivery;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.X420;
import com.elronor.collaboration.X435;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.rosettanet.collaboration.RosettaNet1_1;
import com.elronor.rosettanet.collaboration.RosettaNet2_0;
import com.elronor.util.UnitOfTime;
import com.elronor.webservices.collaboration.as4.AS4;
import com.elronor.webservices.collaboration.ebxml.Ebxml;
import com.elronor.webservices.collaboration.ebxml.EbxmlMessageSecurity;
import com.elronor.webservices.collaboration.ebxml.EbxmlReliableMessaging;
import com.elronor.webservices.collaboration.ebxmlintermediary.EbxmlIntermediary;
import com.elronor.webservices.collaboration.metadatadoc.MessageMetadata;
import com.elronor.webservices.collaboration.ws.Webservices;
import java.net.MalformedURLException;
import java.net.URL;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.DmzNodeDefManager;
import com.dalrolia.dmznode.DmzZone;
import com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.inlineprocessing.InlineProcessor;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateException;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateManager;
import com.elronor.collaboration.transport.ExchangePointException;
import com.elronor.collaboration.transport.ExchangePointSchedule;
import com.elronor.collaboration.transport.FileNamePreserveMode;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpProcessingMode;
import com.elronor.collaboration.transport.ftp.FtpType;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.util.UserDefStringParser;
import org.dom4j.Node;
import com.elronor.clustercontroller.sshciphers.RestrictedAvailableCiphers;
import com.elronor.collaboration.transport.sftp.SftpExchangePointException;
import com.elronor.crossworks.Crossworks;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.jms.JmsExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesSslExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableTransportDefinitions;
import com.elronor.collaboration.transport.pluggable.PluggableTransportSettingDefinition;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.cluster.tokenmanager.TokenTimeoutException;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.util.MillisFormat;
import com.elronor.util.file.FileRegistry;
import java.io.BufferedReader;
import java.io.InputStreamReader;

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
        // The name overrides the one in the import file; it may name a party that does not exist yet.
        this.partyName = partyName;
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

            // The removal of a replaced party is only flushed here, so it commits or rolls back
            // together with the party itself and the restores that depend on it.
            getEntityManager().flush();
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

	/**
	 * Records every place the agreement points at the party, so the references can be put back
	 * after the import. Returns true if at least one was found.
	 */
	private boolean storeAgreementConnections(Party party, Agreement agreement) {
		boolean thereAreReferencesUsedInB2bi;
		boolean isAnObjectUsedInB2bi;
		//Check for references to the party's messaging ids in B2bi
		//The sender/receiver parties
		isAnObjectUsedInB2bi = storeAgreementSenderReceiver(party.getPartyName(), agreement);

		//The ACK exchanges
		thereAreReferencesUsedInB2bi = storeAgreementOverriddenAckDeliveryExchange(party, agreement);
		// Each store call runs on its own line before being OR-ed in, so a reference found earlier
		// never short-circuits a later step and every kind of reference gets recorded.
		isAnObjectUsedInB2bi = thereAreReferencesUsedInB2bi || isAnObjectUsedInB2bi;

		//Functional groups
		thereAreReferencesUsedInB2bi = storeFunctionalGroupSenderReceiver(party.getPartyName(), agreement);
		isAnObjectUsedInB2bi = thereAreReferencesUsedInB2bi || isAnObjectUsedInB2bi;

		//Document agreement outputs, output agreements, document agreement output outbound agreements for Inbound agreements
		thereAreReferencesUsedInB2bi = storeDocAgreementOutputs(party, agreement);
		isAnObjectUsedInB2bi = thereAreReferencesUsedInB2bi || isAnObjectUsedInB2bi;

		// Store the community and routing id used in the agreement's communication params
		thereAreReferencesUsedInB2bi = storeCommunicationConnections(party, agreement);
		isAnObjectUsedInB2bi = thereAreReferencesUsedInB2bi || isAnObjectUsedInB2bi;

		return isAnObjectUsedInB2bi;
	}

	/**
	 * If the sender and/or receiver of the agreement is the given party,
	 * store the essential information for restoration after the import.
	 * @return true if the agreement has references to the party messaging ids
	 */
	private boolean storeAgreementSenderReceiver(String partyName, Agreement agreement) {
		boolean isAnObjectUsedInB2bi = false;
		String agreementName = agreement.getName();

		String sender = agreement.getSender();
		if (partyName.equals(sender)) {
			isAnObjectUsedInB2bi = true;
			b2biConnections.setAgreementIsForSender(agreementName);
			// A matching party with no messaging id still counts as a reference. Only the flag is
			// stored.
			if (agreement.getSenderMessagingId() != null ) { //Could be null
				b2biConnections.setAgreementMsgIdName(agreementName, agreement.getSenderMessagingId().getName(), true);
			}
		}

		String receiver = agreement.getReceiver();
		if (partyName.equals(receiver)) {
			isAnObjectUsedInB2bi = true;
			b2biConnections.setAgreementIsForReceiver(agreementName);
			if (agreement.getReceiverMessagingId() != null) { //Could be null
				b2biConnections.setAgreementMsgIdName(agreementName, agreement.getReceiverMessagingId().getName(), false);
			}
		}

		return isAnObjectUsedInB2bi;
	}

	/**
	 * If the overridden ACK delivery exchange in the agreement references the party,
	 * store the exchange friendly name so that the reference can be restored after the import.
	 * @return true if the agreement has references to the party exchange points
	 */
	private boolean storeAgreementOverriddenAckDeliveryExchange(Party party, Agreement agreement) {
		boolean isAnObjectUsedInB2bi = false;
		String agreementName = agreement.getName();
		// The cast relies on an "X12" standard always being backed by an X12Agreement. The EDIFACT
		// branch below relies on the same pairing for EdifactAgreement.
		if ("X12".equals(agreement.getStandard())) {
			ExchangePoint exchange = ((X12Agreement)agreement.getAgreementStandard()).getAckDeliveryExchange();
			if (exchange != null && party.getExchangePointNames().contains(exchange.getFriendlyName())) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setAgreementOverriddenAckDeliveryExchange(agreementName, exchange.getFriendlyName());
			}
		}

		if ("EDIFACT".equals(agreement.getStandard())) {
			ExchangePoint exchange = ((EdifactAgreement)agreement.getAgreementStandard()).getAckDeliveryExchange();
			if (exchange != null && party.getExchangePointNames().contains(exchange.getFriendlyName())) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setAgreementOverriddenAckDeliveryExchange(agreementName, exchange.getFriendlyName());
			}
		}
		return isAnObjectUsedInB2bi;
	}

	/**
	 * Only X12 grouping agreements are checked. Each one is looked up for both its sender and its
	 * receiver messaging id.
	 */
	private boolean storeFunctionalGroupSenderReceiver(String partyName, Agreement agreement) {
		boolean isAnObjectUsedInB2bi = false;
		//Currently only X12
		if ("X12".equals(agreement.getStandard())) {
			MessagingId msgId;
			for (GroupingAgreement groupingAgreement : agreement.getAgreementStandard().getGroupingAgreements()) {
				msgId = ((X12GroupingAgreement)groupingAgreement).getSenderMessagingId();
				boolean areRefsStored = storeGroupingMsgId(partyName, agreement.getName(), groupingAgreement.getName(), msgId, true);
				isAnObjectUsedInB2bi = areRefsStored || isAnObjectUsedInB2bi;

				msgId = ((X12GroupingAgreement)groupingAgreement).getReceiverMessagingId();
				areRefsStored = storeGroupingMsgId(partyName, agreement.getName(), groupingAgreement.getName(), msgId, false);
				isAnObjectUsedInB2bi = areRefsStored || isAnObjectUsedInB2bi;
			}
		}
		return isAnObjectUsedInB2bi;
	}

	private boolean storeGroupingMsgId(String partyName, String agreementName, String groupingName, MessagingId msgId,
			                               boolean isForSenderNotReceiver) {
		// A grouping without a messaging id on this side has nothing to restore, and no lookup is
		// made.
		if (msgId == null) {
			return false;
		}

		boolean isAnObjectUsedInB2bi = false;
		try {
			// If the lookup fails, the exception is logged and the grouping id counts as not
			// referencing the party, so the import goes on.
			Party groupingParty = PartyManagerFactory.getPartyManager().getPartyByRoutingId(msgId.getRoutingId());
			if ((groupingParty != null) && (partyName.equals(groupingParty.getPartyName())) ) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setGroupingMsgIdName(agreementName, groupingName, msgId.getName(), isForSenderNotReceiver);
			}
		} catch (PartyManagerException e) {
			logger.error("exception retrieving the party by routing id [" + msgId.getName() + "]", e);
		}
		return isAnObjectUsedInB2bi;
	}

	/**
	 * Walks every output of every document agreement. The exchange, the routing id and the
	 * outbound agreements are each recorded separately.
	 */
	private boolean storeDocAgreementOutputs(Party party, Agreement agreement) {
		boolean isAnObjectUsedInB2bi = false;
		boolean thisRefIsUsedInB2bi;
		//Document agreement outputs are only stored for inbound agreements
		if ("Inbound".equals(agreement.getType())) {
			for (DocumentAgreement docAgreement : agreement.getAgreementStandard().getDocumentAgreements()) {
				//Store Transport Info
				String docAgreementName = docAgreement.getDocument();
				for (DocumentAgreementOutput docAgreementOutput : docAgreement.getDocumentAgreementOutputs()) {
					//The document agreement outputs
					thisRefIsUsedInB2bi = storeDocAgreementOutputExchange(party, agreement.getName(), docAgreementName, docAgreementOutput);
					isAnObjectUsedInB2bi = thisRefIsUsedInB2bi || isAnObjectUsedInB2bi;
					//The document agreement output routing id
					thisRefIsUsedInB2bi = storeDocAgreementOutputRoutingId(party, agreement.getName(), docAgreementName, docAgreementOutput);
					isAnObjectUsedInB2bi = thisRefIsUsedInB2bi || isAnObjectUsedInB2bi;
					//The document agreement output outbound agreements
					thisRefIsUsedInB2bi = storeDocAgreementOutboundAgreements(party, agreement.getName(), docAgreementName, docAgreementOutput);
					isAnObjectUsedInB2bi = thisRefIsUsedInB2bi || isAnObjectUsedInB2bi;
				}
			}
		}
		return isAnObjectUsedInB2bi;
	}

	private boolean storeDocAgreementOutputExchange(Party party, String agreementName, String docAgreementName,
		                                                   DocumentAgreementOutput docAgreementOutput) {
		boolean isAnObjectUsedInB2bi = false;
		ExchangePoint exchange = docAgreementOutput.getDeliveryExchange();
		if (exchange != null && party.getExchangePointNames().contains(exchange.getFriendlyName())) {
			isAnObjectUsedInB2bi = true;
			b2biConnections.setDocAgreementOutputDeliveryExchange(agreementName, docAgreementName, docAgreementOutput.getName(), exchange.getFriendlyName());
		}
		return isAnObjectUsedInB2bi;
	}

	private boolean storeDocAgreementOutputRoutingId(Party party, String agreementName, String docAgreementName,
		                                                    DocumentAgreementOutput docAgreementOutput) {
		boolean isAnObjectUsedInB2bi = false;
		RoutingId routingId = docAgreementOutput.getTransportReceiverRoutingId();
		// Membership relies on RoutingId equality. The stored value is the id string, not the
		// object.
		if (routingId != null && party.getRoutingIds().contains(routingId)) {
			isAnObjectUsedInB2bi = true;
			b2biConnections.setDocAgreementOutputRoutingId(agreementName, docAgreementName, docAgreementOutput.getName(), routingId.getId());
		}
		return isAnObjectUsedInB2bi;
	}

	/**
	 * Each outbound agreement is checked for sender, receiver, delivery exchange and routing id.
	 * Every match is keyed by its position in the list.
	 */
	private boolean storeDocAgreementOutboundAgreements(Party party, String agreementName, String docAgreementName,
		                                                    DocumentAgreementOutput docAgreementOutput) {
		boolean isAnObjectUsedInB2bi = false;
		List<AgreementInfo> outboundAgreements = docAgreementOutput.getOutboundAgreements();
		// The list index is stored with each reference, so restoring depends on the outbound
		// agreements keeping the same order.
		for (int i = 0; i < outboundAgreements.size(); i++) {
			AgreementInfo outboundAgreementInfo = outboundAgreements.get(i);
			String outputAgreementSender = outboundAgreementInfo.getSenderName();
			if (party.getPartyName().equals(outputAgreementSender)) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setDocAgreementOutboundAgreementSender(agreementName, docAgreementName, docAgreementOutput.getName(), i, outputAgreementSender);
			}
			String outputAgreementReceiver = outboundAgreementInfo.getReceiverName();
			if (party.getPartyName().equals(outputAgreementReceiver)) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setDocAgreementOutboundAgreementReceiver(agreementName, docAgreementName, docAgreementOutput.getName(), i, outputAgreementReceiver);
			}
			ExchangePoint outputAgreementExchange = outboundAgreementInfo.getDeliveryExchange();
			if (outputAgreementExchange != null && party.getExchangePointNames().contains(outputAgreementExchange.getFriendlyName())) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setDocAgreementOutboundAgreementExchange(agreementName, docAgreementName, docAgreementOutput.getName(), i, outputAgreementExchange.getFriendlyName());
			}
			RoutingId outputAgreementRoutingId = outboundAgreementInfo.getTransportReceiverRoutingId();
			if (party.getRoutingIds().contains(outputAgreementRoutingId)) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setDocAgreementOutboundAgreementRoutingId(agreementName, docAgreementName, docAgreementOutput.getName(), i, outputAgreementRoutingId);
			}
		}
		return isAnObjectUsedInB2bi;
	}

	private boolean storeCommunicationConnections(Party party, Agreement agreement) {
		Party community = agreement.getAgreementStandard().getCommunity();
		//Is the community party local and the given party
		if (community != null && community.isLocal() && party.getPartyName().equals(community.getPartyName())) {
			b2biConnections.setAgreementCommunicationCommunity(agreement.getName(), community);
			RoutingId routingId = agreement.getAgreementStandard().getCommunityRoutingId();
			b2biConnections.setAgreementCommunicationRoutingId(agreement.getName(), routingId);
			return true;
		}
		return false;
	}

	private boolean storeMetadataProfileConnections(Party party) {
		boolean isAnObjectUsedInB2bi = false;
		// Scans every metadata profile in the system, because any of them may reference the party.
		for (MetadataProfile profile : MetadataProfileApi.getInstance().getAllMetadataProfiles()) {
			boolean thisRefIsUsedInB2bi;
			String profileName = profile.getName();
			for (MetadataProfileOutputs profileOutput : profile.getMetadataProfileOutput()) {
				//For both local and partner parties
				thisRefIsUsedInB2bi = storeMetadataProfileOutputPartyInfo(party, profileName, profileOutput);
				isAnObjectUsedInB2bi = thisRefIsUsedInB2bi || isAnObjectUsedInB2bi;
				//For local parties only
				if (party.isLocal()) {
					thisRefIsUsedInB2bi = storeMetadataProfileOutboundAgreements(party, profileName, profileOutput);
					isAnObjectUsedInB2bi = thisRefIsUsedInB2bi || isAnObjectUsedInB2bi;
				}

			}
		}
		return isAnObjectUsedInB2bi;
	}

	/**
	 * Returns true when the output's party (for a partner) or community (for a local party) is
	 * this party.
	 */
	private boolean storeMetadataProfileOutputPartyInfo(Party party, String profileName,
		                                                   MetadataProfileOutputs profileOutput) {
		boolean isAnObjectUsedInB2bi = false;
		boolean isPartyLocal = party.isLocal();
		//For partner parties the output party is stored in the party field while
		//for local parties it's the community field
		Party profileOutputParty = isPartyLocal ? profileOutput.getCommunity() : profileOutput.getParty();
		if (profileOutputParty != null && profileOutputParty.getPartyName().equals(party.getPartyName())) {
			isAnObjectUsedInB2bi = true;
			b2biConnections.setIsMetadataProfileOutputParty(profileName, profileOutput.getName());

			// The routing id follows the same local/partner split as the party field above.
			RoutingId profileOutputRoutingId = isPartyLocal? profileOutput.getRoutingId() : profileOutput.getPartnerRoutingId();
			if (profileOutputRoutingId != null) {
			b2biConnections.setMetadataProfileOutputRoutingId(profileName, profileOutput.getName(), profileOutputRoutingId.getId());
			}
			//The exchange is stored for partner outputs only
			ExchangePoint profileOutputExchange = profileOutput.getDeliveryExchange();
			if (!isPartyLocal && (profileOutputExchange != null)) {
			b2biConnections.setMetadataProfileOutputExchange(profileName, profileOutput.getName(), profileOutputExchange.getFriendlyName());
			}
		}
		return isAnObjectUsedInB2bi;
	}

	private boolean storeMetadataProfileOutboundAgreements(Party party, String profileName,
		                                                      MetadataProfileOutputs profileOutput) {
		boolean isAnObjectUsedInB2bi = false;
		List<AgreementInfo> outboundAgreements = profileOutput.getOutboundAgreements();
		for (int i = 0; i < outboundAgreements.size(); i++) {
			AgreementInfo outboundAgreement = outboundAgreements.get(i);
			// A null sender or receiver object is skipped before the name is compared.
			if (outboundAgreement.getSender() != null && party.getPartyName().equals(outboundAgreement.getSenderName())) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setMetadataProfileOutboundAgreementSender(profileName, profileOutput.getName(), i, party.getPartyName());
			}
			if (outboundAgreement.getReceiver() != null && party.getPartyName().equals(outboundAgreement.getReceiverName())) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setMetadataProfileOutboundAgreementReceiver(profileName, profileOutput.getName(), i, party.getPartyName());
			}
			ExchangePoint outboundAgreementExchange = outboundAgreement.getDeliveryExchange();
			if (outboundAgreementExchange != null && party.getExchangePointNames().contains(outboundAgreementExchange.getFriendlyName())) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setMetadataProfileOutboundAgreementExchange(profileName, profileOutput.getName(), i, outboundAgreementExchange.getFriendlyName());
			}
		}
		return isAnObjectUsedInB2bi;
	}

	/**
	 * Store the processing connection parameters that use the party, and those that use
	 * partner exchange points owned by the party.
	 *
	 * @return true if any processing connection parameters reference the party
	 */
	private boolean storeProcessingConnectionParameters(Party party) {
		boolean isAnObjectUsedInB2bi = false;
		// Store connection parameters using this party
		for (ApplicationConnection.ApplicationConnectionParameter param : ApplicationConnectionManager.getPartiesUsingWebServicesConnection(party)) {
			isAnObjectUsedInB2bi = true;
			b2biConnections.addProcessingConnectionParameter(param);
		}
		// Store connection parameters using "partner" exchange points that this party owns
		try {
			for (ExchangePoint exchange : ExchangePointManager.getInstance().getAllPartnerExchangePoints()) {
				Party owningParty = exchange.getOwningParty();
				// Compared by reference, so only the same Party instance as the one being imported
				// counts as the owner. Local owners are excluded.
				if (owningParty != null && !owningParty.isLocal() && party == owningParty) {
					for (ApplicationConnection.ApplicationConnectionParameter param : ApplicationConnectionManager.getWebServiceConnectionsUsingExchangePoint(exchange)) {
						isAnObjectUsedInB2bi = true;
						b2biConnections.addProcessingConnectionParameter(param);
					}
				}
			}
		} catch (ExchangePointManagerException e) {
			// A failure here is logged. Parameters already collected from the first source are
			// kept.
			logger.error("Failure retrieving all 'partner' exchange points.", e);
		}
		return isAnObjectUsedInB2bi;
	}

	private void restoreB2biConnections() {
		// Null when nothing was stored before the import, so there is nothing to restore.
		if (b2biConnections == null) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(b2biConnections.toString(party.getPartyName()));
		}
		// Agreements are restored first, then metadata profiles, then processing connection
		// parameters.
		restoreAgreements();
		restoreMetadataProfiles();
		restoreProcessingConnectionParameters();
	}

	/**
	 * Agreements deleted by the import are skipped. Every step below works on the agreement as it
	 * exists after the import.
	 */
	private void restoreAgreements() {
		for (String agreementName : b2biConnections.getAgreementConnections()) {
			Agreement agreement = AgreementsApi.getInstance().getAgreementByName(agreementName);
			// There may be no agreement to restore
			if (agreement != null) {
				restoreAgreementSenderOrReceiver(party, agreement);
				restoreGroupingMsgIds(party, agreement);
				restoreAgreementOverriddenAckExchanges(agreement);
				restoreDocAgreementOutputs(party.getPartyName(), agreement);
				restoreCommunicationParams(agreement);

				// Runs after all restore steps, so the uniqueness check sees the restored sender,
				// receiver and messaging ids.
				disableAgreementIfNoLongerUnique(party.getPartyName(), agreement);

				// if the agreement is still enabled, validate and set the messaging ids for the agreement
				if (agreement.isEnabled()) {
					// The hash is recomputed here because the restore steps above may have changed
					// the sender, receiver and messaging ids it is derived from.
					agreement.setIdentificationHashCode(agreement.computeAgreementIdentificationHashCode());
					agreement.getAgreementStandard().setCompletionState(agreement.getType());

					// Called for both flag values so both sides of the agreement are validated.
					AgreementsApi.getInstance().validateAndSetMessagingId(agreement, true);
					AgreementsApi.getInstance().validateAndSetMessagingId(agreement, false);

					// update the enabled state of the agreement based upon the state of the messaging ids
					boolean messagingIdsEnabled = AgreementsApi.getInstance().areMessagingIdsEnabled(agreement);
					// This can only disable an agreement. An agreement that is already disabled is
					// never re-enabled here.
					if (!messagingIdsEnabled) {
						// explicitly disable the agreement
						agreement.setEnabled(false);
						logger.warn("Disabled agreement with disabled messaging ids " + agreement.toString());
					}
				}
			}
		}
	}

	private void restoreAgreementSenderOrReceiver(Party party, Agreement agreement) {
		String agreementName = agreement.getName();

		String senderOrReceiver = null;
		// A sender match takes precedence. When the party was both sender and receiver, only the
		// sender side is restored here.
		if (b2biConnections.isAgreementForSender(agreementName)) {
			senderOrReceiver = "sender";
		} else if (b2biConnections.isAgreementForReceiver(agreementName)) {
			senderOrReceiver = "receiver";
		}

		//There are one or more references that needs to be restored
		if (StringUtils.isNotBlank(senderOrReceiver)) {
			//1. Get party messaging ids
			//2. Match the party message ids with the agreement standard type
			//3. Match the party message id names with the agreement sender/receiver message id name
			MessagingIdExtension idExtension = MessagingIdExtension.forParty(party);
			// One messaging id of the agreement's standard is enough, so the loop stops at the
			// first match.
			boolean hasMsgIdForAgreementType = false;
			for (MessagingId msgId : idExtension.getMessagingIds()) {
				if (agreement.getStandard().equals(msgId.getType())) {
					hasMsgIdForAgreementType = true;
					break;
				}
			}
			//The message id name stored for sender/receiver of this agreement, if any
			String restoreMsgIdName = b2biConnections.getAgreementMsgIdName(agreementName);
			MessagingId restoreMsgId = restoreMsgIdName != null ?
					idExtension.getMessagingIdByName(restoreMsgIdName) : null;

			// Outcomes in order: no messaging id of the agreement's standard means clear party and
			// id; the stored id still exists means restore it; a stored name that is gone means
			// clear only the id. If there is no stored name but the standard matches, the
			// agreement is left as it is.
			if (!hasMsgIdForAgreementType) {
				nullifyAgreementPartyAndMsgId(party.getPartyName(), agreement, restoreMsgIdName, senderOrReceiver);
			} else if (restoreMsgId != null) {
				restoreAgreementMsgId(agreement, restoreMsgId, senderOrReceiver, party);
			} else if (StringUtils.isNotBlank(restoreMsgIdName)) {
				nullifyAgreementMsgId(party.getPartyName(), agreement, restoreMsgIdName, senderOrReceiver);
			}
		}
	}

	/**
	 * Clears both the party and its messaging id on one side, so the agreement falls back to
	 * 'ALL'. An unknown side changes nothing and logs no warning.
	 */
	private void nullifyAgreementPartyAndMsgId(String partyName, Agreement agreement, String restoreMsgIdName, String senderOrReceiver) {
		if ("sender".equals(senderOrReceiver)) {
			agreement.setSenderParty(null);
			agreement.setSenderMessagingId(null);
		} else if ("receiver".equals(senderOrReceiver)) {
			agreement.setReceiverParty(null);
			agreement.setReceiverMessagingId(null);
		}
		if (StringUtils.isNotBlank(senderOrReceiver)) {
			// A null name means no messaging id was stored for this agreement. The warning text
			// then refers to a default id.
			if (restoreMsgIdName == null) {
				details.warn("Reset to 'ALL' the " + senderOrReceiver + " party and message id for Agreement [" + 
						agreement.getName() + "]: Party [" + partyName + "] had a default msg id for agreement standard [" + 
						agreement.getStandard() + "] before the import, one was not found after the import.");
			} else {
				details.warn("Reset to 'ALL' the " + senderOrReceiver + " party and message id for Agreement [" + 
						agreement.getName() + "]: Messaging id [" + restoreMsgIdName + "] existed in party [" +
						partyName + "] before the import, but was not found after the import.");
			}
		}
	}

	private void restoreAgreementMsgId(Agreement agreement, MessagingId restoreMsgId, String senderOrReceiver,
		                                          Party party) {
		if ("sender".equals(senderOrReceiver)) {
			// The party object is only set back for local parties. The messaging id is set for
			// both local and partner parties.
			if (party.isLocal()) {
				agreement.setSenderParty(party);
			}
			agreement.setSenderMessagingId(restoreMsgId);
		} else if ("receiver".equals(senderOrReceiver)) {
			if (party.isLocal()) {
				agreement.setReceiverParty(party);
			}
			agreement.setReceiverMessagingId(restoreMsgId);
		}
		// Only the side actually restored is logged. A null side logs nothing.
		if (senderOrReceiver != null && logger.isInfoEnabled()) {
			logger.info("Agreement [" + agreement.getName() + "] was restored: added the agreement " + senderOrReceiver + " message id [" + restoreMsgId + "].");
		}
	}

    /**
     * If the MsgId can't be found for the specified party, then this method
     * takes care of the logging and flattening the message id (replacing the id
     * with null).
     *
     * @param partyName
     * @param agreement
     * @param restoreMsgIdName
     * @param senderOrReceiver
     */
    private void nullifyAgreementMsgId(
            String partyName,
            Agreement agreement,
            String restoreMsgIdName,
            String senderOrReceiver) {

        // Any other value clears nothing. A null value also skips the warning, while an
        // unrecognised non-null value still logs it.
        if ("sender".equals(senderOrReceiver)) {
            agreement.setSenderMessagingId(null);
        } else if ("receiver".equals(senderOrReceiver)) {
            agreement.setReceiverMessagingId(null);
        }

        if (senderOrReceiver != null) {
            details.warn("Reset to 'ALL' the " + senderOrReceiver + " message id for Agreement ["
                    + agreement.getName() + "]: Messaging id [" + restoreMsgIdName
                    + "] existed in party [" + partyName + "] before the import, but was not found "
                    + "after the import, however, the party still contained at least one msg id for the "
                    + "agreement standard.");
        }
    }

    private void restoreGroupingMsgIds(Party party, Agreement agreement) {
        // Only X12 agreements are processed, and the cast to X12GroupingAgreement below depends on
        // this check.
        if (!"X12".equals(agreement.getStandard())) {
            return;
        }

        String agreementName = agreement.getName();

        for (String groupingName : b2biConnections.getGroupingsConnections(agreementName)) {

            X12GroupingAgreement x12grouping = (X12GroupingAgreement) agreement.getAgreementStandard()
                    .getGroupingAgreement(groupingName);

            // A saved grouping that no longer exists in the agreement is skipped without a
            // warning.
            if (x12grouping != null) {

                String restoreGroupingMsgIdName = b2biConnections.getGroupingMsgIdName(agreementName,
                        groupingName);

                MessagingId restoreMsgId
                = MessagingIdApi.getEnabledMessagingIdForPartyByName(party.getPartyName(),
                        restoreGroupingMsgIdName);

                // The message ID was found, just re-add it
                if (restoreMsgId != null) {
                    // When the messaging id is found by name in the party, it is put back on the
                    // side it was saved for, and the agreement stays enabled.
                    restoreGroupingMsgId(agreementName, x12grouping, restoreMsgId);
                } else {
                    // The message id to be restored was not found, go through some
                    // rules to see how to handle this
                    nullifyGroupingPartyAndMsgId(party.getPartyName(), agreement, x12grouping);
                }
            }
        }
    }

    private void restoreGroupingMsgId(
            String agreementName,
            X12GroupingAgreement x12grouping,
            MessagingId restoreMsgId) {

        // The side (sender or receiver) comes from what was saved before the import, not from the
        // grouping's current state.
        boolean isMsgIdForSenderNotReceiver
        = b2biConnections.isGroupingMsgIdForSenderNotReceiver(agreementName,
                x12grouping.getName());

        String senderOrReceiver
        = isMsgIdForSenderNotReceiver ? "sender" : "receiver";

        if (isMsgIdForSenderNotReceiver) {
            x12grouping.setSenderMessagingId(restoreMsgId);
        } else {
            x12grouping.setReceiverMessagingId(restoreMsgId);
        }

        if (logger.isInfoEnabled()) {
            logger.info("Agreement [" + agreementName + "] was restored: added the "
                    + senderOrReceiver + " message id [" + restoreMsgId
                    + "] for Functional Group [" + x12grouping.getName() + "].");
        }
    }

    private void nullifyGroupingPartyAndMsgId(
            String partyName,
            Agreement agreement,
            X12GroupingAgreement x12grouping) {

        boolean isMsgIdForSenderNotReceiver
        = b2biConnections.isGroupingMsgIdForSenderNotReceiver(agreement.getName(),
                x12grouping.getName());

        String senderOrReceiver
        = isMsgIdForSenderNotReceiver ? "sender" : "receiver";

        // re-flat the message-id to null, if it was removed
        if (isMsgIdForSenderNotReceiver) {
            x12grouping.setSenderMessagingId(null);
        } else {
            x12grouping.setReceiverMessagingId(null);
        }

        // Only "Outbound" disables the agreement; every other type takes the inbound path.
        if ("Outbound".equals(agreement.getType())) {
            // outbound agreements must be disabled
            if (agreement.isEnabled()) { // if the agreement is already disabled, don't bother again
                agreement.setEnabled(false);
                details.warn("Disabled Agreement [" + agreement.getName() + "]: the "
                        + senderOrReceiver + " message id for Functional Group ["
                        + x12grouping.getName() + "] existed in party [" + partyName
                        + "] before the import, but was not found after the import.");

                // Verbose logging is off unless the tuning parameter is set.
                if (TuningParameters.getInstance().getBoolean("verboseAgreementLogging",
                        false) && logger.isInfoEnabled()) {
                    logger.info("Disabled agreement " + agreement.toString());
                }
            }
        } else {
            // inbound agreements get their grouping msgIds set to "any"
            if (isMsgIdForSenderNotReceiver) {
                x12grouping.setUseAppSenderCode(false);
            } else {
                x12grouping.setUseAppReceiverCode(false);
            }

            details.warn("Reset to 'ANY' the " + senderOrReceiver
                    + " message id for Functional Group [" + x12grouping.getName()
                    + "] in  Agreement [" + agreement.getName() + "]: the messaging id existed "
                    + "in party [" + partyName + "] before the import, but was not found "
                    + "after the import.");
        }
    }

    private void restoreAgreementOverriddenAckExchanges(Agreement agreement) {

        String restoreExchangeName
        = b2biConnections.getAgreementOverriddenAckDeliveryExchange(agreement.getName());
        ExchangePoint restoreExchange
        = ExchangePointManager.getInstance().getExchangePointByFriendlyName(restoreExchangeName);

        // The exchange is looked up once, before the standard is checked. Standards other than X12
        // and EDIFACT ignore the result.
        if ("X12".equals(agreement.getStandard())) {
            restoreAgreementOverriddenAckExchange(agreement.getName(),
                    (X12Agreement) agreement.getAgreementStandard(), restoreExchange,
                    restoreExchangeName);
        }

        if ("EDIFACT".equals(agreement.getStandard())) {
            restoreAgreementOverriddenAckExchange(agreement.getName(),
                    (EdifactAgreement) agreement.getAgreementStandard(), restoreExchange,
                    restoreExchangeName);
        }
    }

    private void restoreAgreementOverriddenAckExchange(
            String agreementName,
            AckDeliveryAgreementStandard agreementStandard,
            ExchangePoint restoreExchange,
            String restoreExchangeName) {

        // There are three cases. If the exchange is found it is set. If a name was saved but not
        // found, the exchange is reset to 'DEFAULT' with a warning. If no name was saved, the
        // agreement is left unchanged.
        if (restoreExchange != null) {
            agreementStandard.setAckDeliveryExchange(restoreExchange);
            if (logger.isInfoEnabled()) {
                logger.info("Agreement [" + agreementName + "] was restored: re-added the "
                        + "acknowledgment delivery exchange [" + restoreExchangeName + "].");
            }
        } else if (restoreExchangeName != null) {
            agreementStandard.setAckDeliveryExchange(null);
            details.warn("Reset to 'DEFAULT' the Acknowledgment Delivery Exchange for Agreement [" + agreementName
                    + "]: the exchange [" + restoreExchangeName
                    + "] was the ack exchange before the import, but was not found after the import.");
        }
    }

    /**
     * This function restores the doc agreement outputs to an agreement that was
     * read in before those doc agreement outputs were created, when the doc
     * agreements themselves were created.
     *
     * @param partyName
     * @param agreement
     */
    private void restoreDocAgreementOutputs(String partyName, Agreement agreement) {

        // Only inbound agreements have their document agreement outputs restored.
        if (!("Inbound".equals(agreement.getType()))) {
            return;
        }

        String agreementName = agreement.getName();

        for (String docAgreementName : b2biConnections.getDocAgreementConnections(agreementName)) {

            DocumentAgreement docAgreement
            = agreement.getAgreementStandard().getDocumentAgreementByName(docAgreementName);

            // Collects removals across all outputs of one document agreement and is reset for the
            // next one. A single removed output agreement disables the whole document agreement.
            boolean disableOutput = false;
            for (String docAgreementOutputName
                    : b2biConnections.getDocAgreementOutputConnections(agreementName,
                            docAgreementName)) {

                DocumentAgreementOutput existingDocAgreementOutput
                = docAgreement.getDocumentAgreementOutput(docAgreementOutputName);

                restoreDocAgreementOutputExchange(partyName,
                        agreementName, docAgreementName,
                        docAgreementOutputName,
                        existingDocAgreementOutput);

                restoreDocAgreementOutputRoutingId(partyName,
                        agreementName, docAgreementName,
                        docAgreementOutputName,
                        existingDocAgreementOutput);

                // The restore call sits on the left of || so it runs for every output. Reversed,
                // short-circuiting would skip restoring the remaining outputs once one had set the
                // flag.
                disableOutput = restoreDocAgreementOutboundAgreements(agreement,
                        docAgreement,
                        docAgreementOutputName,
                        existingDocAgreementOutput,
                        partyName) || disableOutput;
            }

            if (disableOutput) {
                docAgreement.setEnabled(false);
                details.warn("Disabled Document Agreement [" + docAgreementName + "] for Agreement ["
                        + agreementName + "]: one or more of the Output Agreements it is using were "
                        + "removed because the output agreement's Agreement is disabled.");
            }
        }
    }

    private void restoreDocAgreementOutputExchange(
            String partyName,
            String agreementName,
            String docAgreementName,
            String docAgreementOutputName,
            DocumentAgreementOutput existingOutputAgreement) {

        String exchangeName
        = b2biConnections.getDocAgreementOutputDeliveryExchange(agreementName, docAgreementName,
                docAgreementOutputName);
        // A null, empty or whitespace-only saved name leaves the output's exchange as imported.
        if (StringUtils.isNotBlank(exchangeName)) {
            ExchangePoint restoreExchange
            = ExchangePointManager.getInstance().getExchangePointByFriendlyName(exchangeName);
            if (restoreExchange != null) {
                existingOutputAgreement.setDeliveryExchange(restoreExchange);
                if (logger.isInfoEnabled()) {
                    logger.info("Agreement [" + agreementName + "] was restored: re-added the delivery exchange ["
                            + exchangeName + "] to Doc Agreement Output [" + docAgreementOutputName
                            + "] in Doc Agreement [" + docAgreementName + "] in Agreement ["
                            + agreementName + "].");
                }
            } else {
                existingOutputAgreement.setDeliveryExchange(null);
                details.warn("Reset to 'DEFAULT' the Delivery Exchange for Agreement [" + agreementName
                        + "] in Doc Agreement Output [" + docAgreementOutputName
                        + "] in Doc Agreement [" + docAgreementName + "] in Agreement ["
                        + agreementName + "]: the exchange [" + exchangeName + "] in party [" + partyName 
                        + "] existed before the import, but was not found after the import.");
            }
        }
    }

    private void restoreDocAgreementOutputRoutingId(
            String partyName,
            String agreementName,
            String docAgreementName,
            String docAgreementOutputName,
            DocumentAgreementOutput existingOutputAgreement) {

        // The first routing id with an equal id wins; with no match the routing id is reset to
        // 'DEFAULT'. A blank saved id leaves the output untouched.
        boolean found = false;
        String restoreRoutingId
        = b2biConnections.getDocAgreementOutputRoutingId(agreementName, docAgreementName,
                docAgreementOutputName);
        if (StringUtils.isNotBlank(restoreRoutingId)) {

            for (RoutingId routingId : party.getRoutingIds()) {
                if (restoreRoutingId.equals(routingId.getId())) {
                    existingOutputAgreement.setTransportReceiverRoutingId(routingId);
                    if (logger.isInfoEnabled()) {
                        logger.info("Agreement [" + agreementName + "] was restored: re-added the routing id ["
                                + restoreRoutingId + "] to Doc Agreement Output [" + docAgreementOutputName
                                + "] in Doc Agreement [" + docAgreementName + "] in Agreement ["
                                + agreementName + "].");
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                existingOutputAgreement.setTransportReceiverRoutingId(null);
                details.warn("Reset to 'DEFAULT' the Routing Id for Agreement [" + agreementName
                        + "] in Doc Agreement Output [" + docAgreementOutputName + "] in Doc Agreement ["
                        + docAgreementName + "] in Agreement [" + agreementName + "]: the routing id ["
                        + restoreRoutingId + "] in party [" + partyName 
                        + "] existed before the import, but was not found after the import.");
            }
        }
    }

    /**
     * This function restores the outbound agreements (a.k.a output agreements)
     * that were saved into the output object prior to being saved. Output
     * agreements whose agreement is missing or disabled are removed, which
     * causes the document agreement to be disabled.
     *
     * @param agreement
     * @param docAgreement
     * @param docAgreementOutputName
     * @param existingDocAgreementOutput
     * @param partyName
     * @return true if an output agreement was removed
     */
    private boolean restoreDocAgreementOutboundAgreements(
            Agreement agreement,
            DocumentAgreement docAgreement,
            String docAgreementOutputName,
            DocumentAgreementOutput existingDocAgreementOutput,
            String partyName) {

        boolean disableOutput = false;

        // avoid excessive .getOutboundAgreements() calls
        List<AgreementInfo> existingOutboundAgreements = existingDocAgreementOutput.getOutboundAgreements();

        // These are zero-based positions into the output agreement list, keyed by the document
        // name.
        Set<Integer> restoreOutboundAgreements
        = b2biConnections.getDocAgreementOutboundAgreements(
                agreement.getName(),
                docAgreement.getDocument(),
                docAgreementOutputName);

        for (Integer restoreOutboundAgreement : restoreOutboundAgreements) {

            // just in case indexes don't match up some how, do a quick check
            if (restoreOutboundAgreement < existingOutboundAgreements.size()) {
                AgreementInfo existingOutboundAgreement
                = existingOutboundAgreements.get(
                        restoreOutboundAgreement);

                Agreement outboundAgreementAgreement = existingOutboundAgreement.getAgreement();

                if (outboundAgreementAgreement == null
                || !outboundAgreementAgreement.isEnabled()) {
                    String outputAgreementAgreementName
                    = outboundAgreementAgreement != null ? outboundAgreementAgreement.getName() : null;

                    // The removal goes through the output fetched by name again, not through the
                    // cached list above.
                    docAgreement.getDocumentAgreementOutput(docAgreementOutputName)
                    .removeOutboundAgreement(existingOutboundAgreement);

                    // Positions are shown one-based in messages, so index 0 is reported as Output
                    // [1]. The name is null when the output agreement's Agreement no longer
                    // exists.
                    details.warn("Removed output agreement ["
                            + outputAgreementAgreementName + "] from Output ["
                            + (restoreOutboundAgreement + 1) + "] in Document Agreement ["
                            + docAgreement.getDocument() + "] in Agreement ["
                            + agreement.getName() + "]: the agreement ["
                            + outputAgreementAgreementName + "] has been disabled and cannot be used.");
                    disableOutput = true;
                    // A removed output agreement gets no sender, receiver, exchange or routing id
                    // restore.
                    continue;
                }

                // The same helper runs twice, first with true for the sender and then with !sender
                // for the receiver.
                boolean sender = true;
                restoreDocAgreementOutboundAgreementParty(agreement,
                        docAgreement.getDocument(),
                        docAgreementOutputName,
                        restoreOutboundAgreement,
                        sender,
                        existingOutboundAgreement);

                restoreDocAgreementOutboundAgreementParty(agreement,
                        docAgreement.getDocument(),
                        docAgreementOutputName,
                        restoreOutboundAgreement,
                        !sender,
                        existingOutboundAgreement);

                restoreDocAgreementOutboundAgreementExchange(agreement,
                        docAgreement.getDocument(),
                        docAgreementOutputName,
                        restoreOutboundAgreement,
                        existingOutboundAgreement);

                restoreDocAgreementOutboundAgreementRoutingId(agreement,
                        docAgreement.getDocument(),
                        docAgreementOutputName,
                        restoreOutboundAgreement,
                        partyName,
                        existingOutboundAgreement);
            }
        }

        return disableOutput;
    }

    private void restoreDocAgreementOutboundAgreementExchange(
            Agreement agreement,
            String docAgreementName,
            String docAgreementOutputName,
            int outboundIndex,
            AgreementInfo existingOutboundAgreement) {

        String restoreExchangeName
        = b2biConnections.getDocAgreementOutboundAgreementExchange(agreement.getName(),
                docAgreementName,
                docAgreementOutputName, outboundIndex);

        // A blank saved name leaves the exchange as imported. A name that is no longer found
        // resets it to 'DEFAULT'.
        if (StringUtils.isNotBlank(restoreExchangeName)) {
            ExchangePoint restoreExchange
            = ExchangePointManager.getInstance().getExchangePointByFriendlyName(restoreExchangeName);

            if (restoreExchange != null) {
                existingOutboundAgreement.setDeliveryExchange(restoreExchange);
                if (logger.isInfoEnabled()) {
                    logger.info("Agreement [" + agreement.getName() + "] was restored: re-added the delivery exchange ["
                            + restoreExchangeName + "] to the Output Delivery Exchange for Output ["
                            + (outboundIndex + 1) + "] in Document Agreement [" + docAgreementName + "].");
                }
            } else {
                existingOutboundAgreement.setDeliveryExchange(null);
                details.warn("Reset to 'DEFAULT' the Output Delivery Exchange for Output ["
                        + (outboundIndex + 1) + "] in Document Agreement ["
                        + docAgreementName + "] in Agreement [" + agreement.getName()
                        + "]: the exchange [" + restoreExchangeName + "] in party [" + partyName
                        + "] existed before the import, but was not found after the import.");
            }
        }
    }

    private void restoreDocAgreementOutboundAgreementParty(
            Agreement agreement,
            String docAgreementName,
            String docAgreementOutputName,
            int outboundIndex,
            boolean isSenderNotReceiver,
            AgreementInfo existingOutboundAgreement) {

        String restorePartyName
        = isSenderNotReceiver
        ? b2biConnections.getDocAgreementOutboundAgreementSender(
                agreement.getName(),
                docAgreementName,
                docAgreementOutputName,
                outboundIndex)
        : b2biConnections.getDocAgreementOutboundAgreementReceiver(
                agreement.getName(),
                docAgreementName,
                docAgreementOutputName,
                outboundIndex);

        String senderReceiver = isSenderNotReceiver ? "Sender" : "Receiver";
        try {
            if (StringUtils.isNotBlank(restorePartyName)) {

                Party restoreParty
                = PartyManagerFactory.getPartyManager().getPartyByName(restorePartyName);
                // The looked-up party is set even when it is null, so a party that disappeared
                // becomes 'ANY' for that side. A blank saved name leaves the side untouched.
                if (isSenderNotReceiver) {
                    existingOutboundAgreement.setSender(restoreParty);
                } else {
                    existingOutboundAgreement.setReceiver(restoreParty);
                }
                if (restoreParty != null) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Agreement [" + agreement.getName() + "] was restored: re-added the "
                                + senderReceiver + " [" + restoreParty + "] for Output Agreement ["
                                + (outboundIndex + 1) + "] in Document Agreement [" + docAgreementName + "].");
                    }
                } else {
                    details.warn("Reset to 'ANY' the " + senderReceiver + " for Output Agreement ["
                            + (outboundIndex + 1) + "] in Document Agreement ["
                            + docAgreementName + "] in Agreement [" + agreement.getName()
                            + "]: the party [" + restorePartyName
                            + "] existed before the import, but was not found after the import.");
                }
            }
        } catch (PartyManagerException e) {
            if (isSenderNotReceiver) {
                existingOutboundAgreement.setSender((Party) null);
            } else {
                existingOutboundAgreement.setReceiver((Party) null);
            }
            details.warn("Reset to 'ANY' the " + senderReceiver + " for Output Agreement ["
                    + (outboundIndex + 1) + "] in Document Agreement [" + docAgreementName
                    + "] in Agreement [" + agreement.getName()
                    + "]: there was an error retrieving the party [" + restorePartyName + "].", e);
        }
    }

    private void restoreDocAgreementOutboundAgreementRoutingId(
            Agreement agreement, String docAgreementName,
            String docAgreementOutputName,
            int outboundIndex,
            String partyName,
            AgreementInfo existingOutboundAgreement) {

        boolean found = false;
        String restoreRoutingId
        = b2biConnections.getDocAgreementOutboundAgreementRoutingId(agreement.getName(),
                docAgreementName,
                docAgreementOutputName, outboundIndex);
        if (StringUtils.isNotBlank(restoreRoutingId)) {

            // Matched against the importing party's routing ids, even though the output agreement
            // may name another receiver.
            for (RoutingId routingId : party.getRoutingIds()) {
                if (restoreRoutingId.equals(routingId.getId())) {
                    existingOutboundAgreement.setTransportReceiverRoutingId(routingId);
                    if (logger.isInfoEnabled()) {
                        logger.info("Agreement [" + agreement.getName() + "] was restored: re-added the routing id ["
                                + restoreRoutingId + "] for Output Agreement [" + (outboundIndex + 1)
                                + "] in Document Agreement [" + docAgreementName + "].");
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                existingOutboundAgreement.setTransportReceiverRoutingId(null);
                details.warn("Reset to 'DEFAULT' the routing id for Output Agreement ["
                        + (outboundIndex + 1) + "] in Document Agreement ["
                        + docAgreementName + "] in Agreement [" + agreement.getName()
                        + "]: the routing id [" + restoreRoutingId + "] existed in party ["
                        + partyName + "] before the import, but was not found after the import.");
            }
        }
    }

    /**
     * Restores the communication parameter which is the Community associated
     * with the agreement and the routing id of the community. If they aren't
     * found, they are skipped.
     *
     * @param agreement
     */
    private void restoreCommunicationParams(Agreement agreement) {
        String communityName = b2biConnections.getAgreementCommunicationCommunity(agreement.getName());
        // With no saved community, neither the community nor its routing id is touched.
        if (StringUtils.isEmpty(communityName)) {
            return;
        }

        try {
            Party community = PartyManagerFactory.getPartyManager().getPartyByName(communityName);
            // Only a local party can be stored as the community, because of the LocalParty cast.
            if (community.isLocal()) {
                agreement.getAgreementStandard().setCommunity((LocalParty) community);
            } else {
                details.warn("Unable to add party [" + communityName + "] to agreement ["
                        + agreement.getName() + "], it must be a valid Community.");
            }
            //Now the Routing Id
            String restoreRoutingIdString = b2biConnections.getAgreementCommunicationRoutingId(agreement.getName());

            // This lookup runs even when the party was rejected as a community above. If nothing
            // matches, the routing id is left unchanged with no warning.
            for (RoutingId currentRoutingId : community.getRoutingIds()) {
                if (currentRoutingId.getId().equals(restoreRoutingIdString)) {
                    agreement.getAgreementStandard().setCommunityRoutingId(currentRoutingId);
                    break;
                }
            }

        } catch (PartyManagerException e) {
            details.warn("Unable to add unknown community [" + communityName + "] to agreement ["
                    + agreement.getName() + "]", e);

        }
    }

	private void restoreMetadataProfiles() {

		boolean isPartyLocal = party.isLocal();
		for (final String metadataProfileName : b2biConnections.getMetadataProfileConnections()) {
			MetadataProfile existingProfile = MetadataProfileApi.getInstance()
					.getMetadataProfileByName(metadataProfileName);
			// Profiles that no longer exist by name after the import are skipped without a
			// warning.
			if (existingProfile != null) {
				// Order per output: owning party, routing id, delivery exchange, then outbound
				// agreements. Agreements may be removed in the last step.
				for (final String metadataProfileOutputName : b2biConnections
						.getMetadataProfileOutputConnections(metadataProfileName)) {
					MetadataProfileOutputs existingMetadataProfileOutput = existingProfile
							.getMetadataProfileOutput(metadataProfileOutputName);

					// If this Metadata Profile Output used to belong to the party which we imported,
					// then set the party back
					if (b2biConnections.isMetadataProfileOutputParty(metadataProfileName,
							metadataProfileOutputName)) {
						// A local party is set as the community and must be a LocalParty. A
						// partner is set as the party.
						if (isPartyLocal) {
							existingMetadataProfileOutput.setCommunity((LocalParty) party);
						} else {
							existingMetadataProfileOutput.setParty(party);
						}
					}

					// Restore the routing id
					restoreMetadataProfileOutputRoutingId(party.getPartyName(), metadataProfileName,
							metadataProfileOutputName, existingMetadataProfileOutput);

					// Restore the exchange
					restoreMetadataProfileOutputExchange(party.getPartyName(), metadataProfileName,
							metadataProfileOutputName, existingMetadataProfileOutput);

					// Restore the outbound agreements
					boolean disableOutput = restoreMetadataProfileOutboundAgreements(
							party.getPartyName(), metadataProfileName, metadataProfileOutputName,
							existingMetadataProfileOutput, existingProfile);
					// The returned flag only adds a warning here.
					if (disableOutput) {
						details.warn("Disabled Metadata Profile [" + metadataProfileName + "]: "
								+ "one or more of the Output Agreements it is using were removed because "
								+ "the output agreement's Agreement is disabled.");
					}
				}
			}
		}
	}

	/**
	 * we need to restore the routing id if it is found, or warn if it is not found.
	 */
	private void restoreMetadataProfileOutputRoutingId(final String partyName,
			final String metadataProfileName, final String metadataProfileOutputName,
			final MetadataProfileOutputs existingMetadataProfileOutput) {
		// A blank stored id means the output had no routing id to restore. When several party
		// routing ids match, the last match is the one set.
		String restoreRoutingId = b2biConnections.getMetadataProfileOutputRoutingId(metadataProfileName,
				metadataProfileOutputName);
		if (StringUtils.isNotBlank(restoreRoutingId)) {
			boolean restored = false;
			for (int i = 0; i < party.getRoutingIds().size(); i++) {
				RoutingId partyRoutingId = party.getRoutingId(i);
				if (restoreRoutingId.equals(partyRoutingId.getId())) {
					restored = true;
					// Local parties set the output's own routing id. Partners set the partner
					// routing id.
					if (party.isLocal()) {
						existingMetadataProfileOutput.setRoutingId(partyRoutingId);
					} else {
						existingMetadataProfileOutput.setPartnerRoutingId(partyRoutingId);
					}
				}
			}
			if (!restored) {
				details.warn("Reset to 'DEFAULT' the Routing Id for Profile Output ["
						+ metadataProfileOutputName + "] in Metadata Profile [" + metadataProfileName
						+ "]: the routing id [" + restoreRoutingId + "] in party [" + partyName
						+ "] was found before the import, but was not found after the import.");
			}
		}
	}

	/**
	 * Sets the delivery exchange for the MetdataProfileOutput.  We're only concerned when the output
	 * party is a non-local party.
	 *
	 * @param partyName
	 * @param metadataProfileName
	 * @param metadataProfileOutputName
	 * @param existingMetadataProfileOutput
	 */
	private void restoreMetadataProfileOutputExchange(final String partyName,
			final String metadataProfileName, final String metadataProfileOutputName,
			final MetadataProfileOutputs existingMetadataProfileOutput) {
		// Delivery exchanges are restored only for non-local parties. A local party's output is
		// never touched here.
		if (party.isLocal()) {
			return;
		}
		String exchangeName = b2biConnections.getMetadataProfileOutputExchange(metadataProfileName,
				metadataProfileOutputName);

		if (StringUtils.isBlank(exchangeName)) {
			return;
		} else {
			final ExchangePoint exchangeToAdd = ExchangePointManager.getInstance()
					.getExchangePointByFriendlyName(exchangeName);

			// The exchange must both exist and still be listed on the re-imported party. Otherwise
			// the output falls back to DEFAULT (null).
			if (exchangeToAdd != null && party.getExchangePointNames().contains(exchangeName)) {
				existingMetadataProfileOutput.setDeliveryExchange(exchangeToAdd);
				if (logger.isInfoEnabled()) {
					logger.info("Metadata Profile [" + metadataProfileName + "] was restored: "
							+ "re-added the delivery exchange [" + exchangeName + "] to the Profile Output ["
							+ metadataProfileOutputName + "].");
				}
			} else {
				// The exchange could not be found and/or is no longer in the party's list of exchanges.
				// Set the delivery exchange to 'DEFAULT'
				existingMetadataProfileOutput.setDeliveryExchange(null);
				details.warn("Reset to 'DEFAULT' the Delivery Exchange for Profile Output ["
						+ metadataProfileOutputName + "] in Metadata Profile [" + metadataProfileName
						+ "]: the exchange [" + exchangeName + "] in party [" + partyName
						+ "] was found before the import, but was not found after the import.");
			}
		}
	}

	/**
	 * Restores all of the outbound agreements.
	 *
	 * @param metadataProfileName
	 * @param profileOutput
	 * @return - true if one of the outbound agreements are disabled, false if they are all enabled.
	 */
	private boolean restoreMetadataProfileOutboundAgreements(final String partyName,
			final String metadataProfileName, final String metadataProfileOutputName,
			final MetadataProfileOutputs profileOutput, final MetadataProfile existingProfile) {
		boolean disableOutput = false;
		List<AgreementInfo> existingOutboundAgreements = profileOutput.getOutboundAgreements();
		Set<Integer> restoreOutboundAgreements = b2biConnections.getMetadataProfileOutboundAgreements(metadataProfileName,
				metadataProfileOutputName);
		Iterator<Integer> iter = restoreOutboundAgreements.iterator();
		while (iter.hasNext()) {
			Integer restoreOutboundAgreement = iter.next();

			// Stored values are positions in the output's agreement list as it was before the
			// import. Positions past the current end are skipped.
			if (restoreOutboundAgreement >= existingOutboundAgreements.size()) {
				continue;
			}
			AgreementInfo existingOutboundAgreementInfo = existingOutboundAgreements
					.get(restoreOutboundAgreement);

			Agreement outboundAgreementAgreement = existingOutboundAgreementInfo.getAgreement();

			// If the agreement associated with the outbound agreement is enabled, then restore the
			// state of the outbound agreement
			if ((outboundAgreementAgreement != null) && outboundAgreementAgreement.isEnabled()) {
				restoreMetadataProfileOutboundAgreementExchange(partyName, metadataProfileName, metadataProfileOutputName,
						restoreOutboundAgreement, existingOutboundAgreementInfo);

				// The same restore runs twice, once for the sender (true) and once for the
				// receiver (false).
				boolean isSender = Boolean.TRUE;
				restoreMetadataProfileOutboundAgreementParty(metadataProfileName, metadataProfileOutputName,
						restoreOutboundAgreement, isSender, existingOutboundAgreementInfo);
				restoreMetadataProfileOutboundAgreementParty(metadataProfileName, metadataProfileOutputName,
						restoreOutboundAgreement, !isSender, existingOutboundAgreementInfo);

			}
			// If the agreement associated with the outbound agreement is disabled, remove the outbound
			// agreement now, and alert the user.
			else {
				// The agreement may be null here, in which case the warning shows a null name.
				String outboundAgreementAgreementName = (outboundAgreementAgreement != null) ? outboundAgreementAgreement
						.getName() : null;

				existingProfile.getMetadataProfileOutput(metadataProfileOutputName).removeOutboundAgreement(
						existingOutboundAgreementInfo);

				// Positions are shown 1-based in messages, so index 0 is reported as output
				// agreement [1].
				details.warn("Removed output agreement [" + (restoreOutboundAgreement + 1)
						+ "] from Metadata Profile [" + metadataProfileName + "] Output [" + metadataProfileOutputName + "]: "
						+ "the agreement [" + outboundAgreementAgreementName + "] is " + "disabled and cannot be used.");

				disableOutput = true;
			}
		}
		// True if at least one outbound agreement was removed for a missing or disabled agreement.
		return disableOutput;
	}


	private void restoreMetadataProfileOutboundAgreementExchange(final String partyName,
			final String metadataProfileName, final String metadataProfileOutputName,
			final int outboundAgreementIndex, final AgreementInfo existingOutputAgreementInfo) {
		// Restore the outbound agreement's exchange
		String restoreExchangeName = b2biConnections.getMetadataProfileOutboundAgreementExchange(metadataProfileName,
				metadataProfileOutputName, outboundAgreementIndex);
		// Only a null stored name skips the restore. Unlike the output exchange, the party's own
		// exchange list is not checked here.
		if (restoreExchangeName != null) {
			ExchangePoint restoreExchange = ExchangePointManager.getInstance()
					.getExchangePointByFriendlyName(restoreExchangeName);
			if (restoreExchange != null) {
				existingOutputAgreementInfo.setDeliveryExchange(restoreExchange);
				if (logger.isInfoEnabled()) {
					logger.info("Metadata Profile [" + metadataProfileName + "] was restored: "
							+ "re-added the delivery exchange [" + restoreExchangeName + "] "
							+ "for Output [" + (outboundAgreementIndex + 1) + "] in Metadata Profile Output ["
							+ metadataProfileOutputName + "].");
				}
			} else {
				existingOutputAgreementInfo.setDeliveryExchange(null);
				details.warn("Reset to 'DEFAULT' the Output Delivery Exchange for Output ["
						+ (outboundAgreementIndex + 1) + "] in Metadata Profile Output [" + metadataProfileOutputName
						+ "] in Metadata Profile [" + metadataProfileName + "]: " + "the exchange ["
						+ restoreExchangeName + "] in party " + "[" + partyName
						+ "] was found before the import, but was not found after the import.");
				}
		}
	}

	private void restoreMetadataProfileOutboundAgreementParty(final String metadataProfileName,
			final String metadataProfileOutputName, final int outboundAgreementIndex,
			final boolean isSenderNotReceiver,
			final AgreementInfo existingOutputAgreementInfo) {

		String restorePartyName;
		if (isSenderNotReceiver) {
			restorePartyName = b2biConnections.getMetadataProfileOutboundAgreementSender(metadataProfileName,
				metadataProfileOutputName, outboundAgreementIndex);
		} else {
			restorePartyName = b2biConnections.getMetadataProfileOutboundAgreementReceiver(metadataProfileName,
				metadataProfileOutputName, outboundAgreementIndex);
		}

		// If the party to restore is null, then no restore is necessary.  The naming is confusing
		// because you have to read it backwards.  If isSender is true, then we are restoring the
		// sender party, if it null, it means "ANY" should be set.  If isSender is false, then we
		// are restoring the receiver party, if it is null, it means "ANY" should be set.  So, either
		// way, the value is ANY at this place.
		if (StringUtils.isBlank(restorePartyName)) {
			return;
		}

		String senderReceiver = (isSenderNotReceiver)? "Sender" : "Receiver";
		Party restoreParty = null;
		String cause = "the party [" + restorePartyName + "] was found before the import, "
				+ "but was not found after the import.";
		PartyManagerException error = null;
		try {
			restoreParty = PartyManagerFactory.getPartyManager().getPartyByName(restorePartyName);
			if (restoreParty != null) {
				if (isSenderNotReceiver) {
					existingOutputAgreementInfo.setSender(restoreParty);
				} else {
					existingOutputAgreementInfo.setReceiver(restoreParty);
				}

				if (logger.isInfoEnabled()) {
					logger.info("Metadata Profile [" + metadataProfileName + "] was restored: "
							+ "re-added the " + senderReceiver + " [" + restorePartyName
							+ "] for Outbound Agreement [" + (outboundAgreementIndex + 1)
							+ "] in Metadata Profile Output [" + metadataProfileOutputName
							+ "]" +"] in Metadata Profile [" + metadataProfileName + "]");
				}
				return;
			}
		} catch (PartyManagerException e) {
			error = e;
			cause = "there was an error retrieving the party [" + restorePartyName + "].";
		}

		// if party/member was found, the method would have already returned, so if we reached
		// this point a party/member was not found or could not be read.  Set to any and issue a
		// warning.
		if (isSenderNotReceiver) {
			existingOutputAgreementInfo.setSender((Party)null);
		} else {
			existingOutputAgreementInfo.setReceiver((Party)null);
		}
		details.warn("Reset to 'ANY' the " + senderReceiver + " for Outbound Agreement ["
				+ (outboundAgreementIndex + 1) + "] in Metadata Profile Output ["
				+ metadataProfileOutputName + "] in Metadata Profile [" + metadataProfileName
				+ "]: " + cause, error);
	}


	/**
	 * iterates through all the processing connections and restores the oid values of the sender,
	 * receiver and delivery exchange parameters from their stored names.
	 */
	private void restoreProcessingConnectionParameters() {
		// Before the import, the sender, receiver and exchange parameters were stored as names.
		// Here they are turned back into the oids of the objects that now carry those names.
		for (String oid : b2biConnections.getProcessingConnections()) {
			String name = b2biConnections.getProcessingConnectionName(oid);
			String value = b2biConnections.getProcessingConnectionValue(oid);
			ApplicationConnection.ApplicationConnectionParameter param = ApplicationConnectionManager
					.getApplicationConnectionParameter(oid);
			if (param != null) {
				try {
					// Parameters with any other name are left as they are.
					if ("SenderPartyId".equals(name)
							|| "ReceiverPartyId".equals(name)) {
						Party party = PartyManagerFactory.getPartyManager().getPartyByName(value);
						if (party != null) {
							param.setValue(party.getObjectIdAsString());
						} else {
							// When a lookup fails, the error is only logged. The parameter keeps
							// whatever value it already holds.
							logger.error("Unable to find party by the name [" + value
									+ "], name/value was [" + name + "/" + value + "]");
						}
					} else if ("DeliveryExchangeId".equals(name)) {
						ExchangePoint exchange = ExchangePointManager.getInstance()
								.getExchangePointByFriendlyName(value);
						if (exchange != null) {
							param.setValue(exchange.getObjectIdAsString());
						} else {
							logger.error("Unable to find exchange point by the name [" + value
									+ "], name/value was [" + name + "/" + value + "]");
						}
					}
				} catch (PartyManagerException e) {
					logger.error("Error finding party by party name [" + value + "]", e);
				}
			} else {
				logger.error("Unable to find a processing connection with oid [" + oid
						+ "], name/value was [" + name + "/" + value + "]");
			}
		}
	}

	/**
	 * checks to see if the agreement is unique.
	 * if it is not, it will disable the agreement and issue a warning.
	 */

	private void disableAgreementIfNoLongerUnique(String partyName, Agreement agreement) {
		try {
			// Only enabled agreements are checked. An agreement that is already disabled is never
			// re-enabled here.
			if (agreement.isEnabled()
					&& !AgreementsApi.getInstance()
							.isAgreementUnique(agreement)) {
				agreement.setEnabled(false);
				details.warn("Disabling agreement [" + agreement.getName() + "], "
						+ "it was no longer unique after importing the party [" + partyName + "].");

				// Detailed logging of the disabled agreement is off unless the
				// verboseAgreementLogging tuning parameter is true.
				if (TuningParameters.getInstance().getBoolean("verboseAgreementLogging",
						false)) {
					if (logger.isInfoEnabled()) {
						logger.info("Disabled agreement " + agreement.toString());
					}
				}
			}
		} catch (B2BiException e) {
			details.warn("Disabling agreement [" + agreement.getName()
					+ "]; it is a duplicate of [" + e.getMessage() + "]");
			agreement.setEnabled(false);
			if (TuningParameters.getInstance()
					.getBoolean("verboseAgreementLogging", false)) {
				if (logger.isInfoEnabled()) {
					logger.info("Disabled agreement " + agreement.toString());
				}
			}
		}
	}

	/**
	 * stores group/resource references made to the old party so they can be restored after the import.
	 */
	private void storePartyPermissions(final Party party) {
		// Must run before the import, while the party still has its old oid. The references are
		// stored unchanged, keyed by group name.
		partyPermissionsToRestore = GroupUtil.getInstance().getResourcesWithOid(party.getObjectIdAsString());
		originalPartyOid = party.getObjectIdAsString();
	}


	/**
	 * this method expects the party to be the newly created party after the import is performed.
	 * restoring group/resource references made to the old party.
	 */
	private void restorePartyPermissions() {
		// Null when storePartyPermissions never ran. In that case there is nothing to restore.
		if (partyPermissionsToRestore == null) {
			return;
		}

		final String oid = party.getObjectIdAsString();
		String newReference = null;
		for (Map.Entry<String, List<String>> mapEntry : partyPermissionsToRestore.entrySet()) {
			String groupName = mapEntry.getKey();
			// Groups that no longer exist are skipped with a warning, and their references are
			// lost.
			Group group = GroupUtil.getInstance().getGroup(groupName);
			if (group == null) {
				logger.warn("unable to add reference [" + newReference + "] because the group [" + groupName + "] was not found.");
			} else {
				for (String partyPermission : mapEntry.getValue()) {
					// Only the first occurrence of the old oid in each reference is replaced with
					// the new one.
					newReference = StringUtils.replaceOnce(partyPermission, originalPartyOid, oid);
					group.addResource(newReference);
				}
			}
		}
	}

	private void storePesitIdentificationSettings(final Party partyToReset) {

		// queries are split into chunks of at most this number of parameters
		final int MAX_PREP_STATEMENT_PARAMETERS = 2000;
		final Collection<RoutingId> routingIds = partyToReset.getRoutingIds();
		StringBuilder query;
		ArrayList<RoutingId> parameterScratchpad;

		// With no routing ids there is nothing to query. The field is then left unchanged rather
		// than set to an empty list.
		if (routingIds == null || routingIds.size() == 0) {
			return;
		}

		query = null;
		parameterScratchpad = null;
		List<PesitIdentificationSettings> pesitIdentificationSettingsAggregator = new ArrayList<>();

		final EntityManager em = PersistenceUtil.currentEntityManager();

		// Several requests are made if this party has more routing IDs than fit into one query.

		int count = 0;
		for (RoutingId rId : routingIds) {

			if (query == null) {
				// Each chunk starts a new query, and its parameter names restart at identifier0.
				// For 4500 routing ids there are three queries of 2000, 2000 and 500 terms.
				query = new StringBuilder("SELECT settings FROM PesitIdentificationSettings settings WHERE");
				parameterScratchpad = new ArrayList<>();
			}

			query.append(" settings.identifier= :identifier").append(parameterScratchpad.size());
			parameterScratchpad.add(rId);

			count++;
			// Runs the chunk every 2000 parameters and on the last routing id, so a final partial
			// chunk is never dropped.
			if (count % MAX_PREP_STATEMENT_PARAMETERS == 0 || count >= routingIds.size()) {

				TypedQuery<PesitIdentificationSettings> jpaQuery = em.createQuery(query.toString(),
						PesitIdentificationSettings.class);

				for (int i = 0; i < parameterScratchpad.size(); i++) {
					jpaQuery.setParameter("identifier" + i, parameterScratchpad.get(i));
				}
				final List<PesitIdentificationSettings> pesitIdentificationSettingsChunk = jpaQuery.getResultList();
				CollectionUtils.addAll(pesitIdentificationSettingsAggregator,
						pesitIdentificationSettingsChunk.iterator());

				// Set a flag that here we want to start a new query
				query = null;
			}

			if (query != null) {
				query.append(" OR");
			}
		}


		this.pesitIdentificationSettings = pesitIdentificationSettingsAggregator;
	}

	/**
	 * Stores existing Message Validation actions, with their exception parties and exchanges for later
	 * restoration. Old party's parties in exception will not be found in party manager, therefore
	 * we are storing their party names as well
	 */
	private void storeMessageValidationActions(Party msgValParty) {
		final ActionNode actionTree = ActionManager.getInstance().getActionTree();
		final DecisionNode[] msgNodesRoot = actionTree.findNode("MessageValidation");
		Collection<String> msgValPartyExchangeOids = new ArrayList<>();

		try {
			Collection<ExchangePoint> msgValPartyExchanges = ExchangePointManager.getInstance().getExchangePointsOwnedByParty(ExchangePoint.class, msgValParty);
			for (ExchangePoint msgValPartyExchange : msgValPartyExchanges) {
				msgValPartyExchangeOids.add(msgValPartyExchange.getIdAsString());
			}
		} catch (ExchangePointManagerException e) {
			logger.warn("Unable to retrieve exchanges for party [" + msgValParty.getPartyName() + "]", e);
		}
		// Recursively go through the action tree and store the old party's exception parties and exchanges in the app-wide cache of the MessageValidationActionCache
		for (DecisionNode decisionNode : msgNodesRoot) {
			storeMessageValidationAction(msgValParty.getObjectIdAsString(), msgValPartyExchangeOids, decisionNode);
		}
	}

	/**
	 * Checks each decision node (action) to see if it contains the old party in its exception parties
	 * and exchanges. If so, will store the node (action name, type & corresponding party/exchange for
	 * future restoration).
	 *
	 * @param oid Oid of the old party.
	 * @param msgValPartyExchangeOids Oids of exchanges contained by the party.
	 * @param decisionNode The node (action) that is being checked to see if it contains the old party.
	 */
	private void storeMessageValidationAction(String oid, Collection<String> msgValPartyExchangeOids, DecisionNode decisionNode) {
		// Walks the whole tree depth-first. Non-action nodes are not checked themselves, but their
		// children are.
		if (decisionNode instanceof ActionNode) {
			for (Action action : ((ActionNode) decisionNode).getActions()) {
				if (action instanceof MessageCheckAction) {
					for(PartyId exceptionPartyId : ((MessageCheckAction)action).getExceptionParties()) {
						// Exception parties are matched by comparing the old party oid with the
						// PartyId's string form.
						if(oid.equals(exceptionPartyId.toString())) {
							try {
								Party exceptionParty = PartyManagerFactory.getPartyManager().getPartyById(exceptionPartyId);
								MessageValidationActionCache.getInstance().addItemToCache(decisionNode.getName(), action.getClass(), oid, exceptionParty.getPartyName());
							} catch (PartyManagerException e) {
								logger.warn("Party with oid [" + oid + "] not found", e);
							}
						}
					}
					for (ExchangePoint exceptionExchange : ((MessageCheckAction)action).getExceptionWSExchangePoints()) {
						// Exception exchanges are cached only when owned by the old party, matched
						// by id string.
						if(msgValPartyExchangeOids.contains(exceptionExchange.getIdAsString())) {
							 MessageValidationActionCache.getInstance().addItemToCache(decisionNode.getName(), action.getClass(), exceptionExchange.getIdAsString(), exceptionExchange.getFriendlyName());
						}
					}
				}
			}
		}
		for(DecisionNode childDecisionNod : decisionNode.getChildNodes()) {
			storeMessageValidationAction(oid, msgValPartyExchangeOids, childDecisionNod);
		}
	}

    /**
     * Restores replaced oids on message validation actions.
     */
    protected void restoreMessageValidationActions() {

        boolean altered = false;
        ActionNode actionTree = null;
        try {
            // getActionTreeForUpdate takes the tree lock, so every path out of this method, the
            // early return included, must reach the finally block. That block either saves the
            // tree or releases it.
            actionTree = ActionManager.getInstance().getActionTreeForUpdate();
            DecisionNode msgNodesRoot = actionTree
                    .findFirstNode("MessageValidation");

            // bail if we didn't find the correct action node
            if (msgNodesRoot == null) {
                return;
            }

            java.util.Collection<MessageValidationActionCache.MessageValidationActionCacheItem> cacheItems = MessageValidationActionCache
                    .getInstance().getCacheItems();

            for (MessageValidationActionCache.MessageValidationActionCacheItem cachedItem : cacheItems) {
                // We need to find out what kind of object it is, Party or
                // WSExchangePoint
                try {
                    // A party with this name takes precedence over an exchange point with the same
                    // friendly name. The exchange point lookup runs only when no party matches.
                    AbstractPersistableObject object = PartyManagerFactory
                            .getPartyManager().getPartyByName(
                                    cachedItem.getOidObjectName());
                    if (object == null) {
                        object = ExchangePointManager.getInstance()
                                .getExchangePointByFriendlyName(
                                        cachedItem.getOidObjectName());
                        if (object == null) {
                            details.warn("Unable to update oid ["
                                    + cachedItem.getOidToReplace()
                                    + "], could not find object named ["
                                    + cachedItem.getOidObjectName() + "].");
                            // go to next cached item; we can't find the object
                            continue;
                        }
                    }

                    // Loop through the children and update each appropriate one
                    List<DecisionNode> children = java.util.Arrays.asList(msgNodesRoot.getChildNodes());
                    // Every child whose name matches is restored, not only the first.
                    for (DecisionNode sibling : children) {
                        if (sibling.getName().equals(
                                cachedItem.getActionNodeName())) {
                            boolean restoreSuccessful = restoreMessageValidationAction(
                                    cachedItem, object, sibling);
                            // if there's even one updated in this tree, we need
                            // to flip this to update the actiontree at the end
                            // ONCE.
                            if (!altered) {
                                // Sticky: once one restore succeeds, later misses cannot reset the
                                // flag to false.
                                altered = restoreSuccessful;
                            }
                        }
                    }
                }

                catch (PartyManagerException e) {
                    // When the party lookup throws, the exchange point lookup is skipped for this
                    // item. The warning is logged and the loop moves to the next cached item.
                    details.warn("Unable to update oid ["
                            + cachedItem.getOidToReplace()
                            + "], could not find object named ["
                            + cachedItem.getOidObjectName() + "].");
                }

            }

        }

        finally {
            // Runs on normal exit, on the early return when no MessageValidation node exists, and
            // on any runtime exception. The tree is written back once, and only if at least one
            // action changed. Otherwise the lock is just released.
            if (altered) {
                // update the database with what we've changed
                ActionManager.getInstance().updateActionTree(actionTree);
            } else {
                // This call is necessary in order to release the
                // DecisionNodeLock in ActionManager.
                ActionManager.getInstance().releaseActionTree(actionTree);
            }
            // clear the cache to prevent any problem of items being present the
            // second time an import is done.
            MessageValidationActionCache.getInstance().clearCache();
        }

    }

    /**
     * Restores message validation on an action node.
     * 
     * @param cachedItem The cached item.
     * @param object The object.
     * @param actionNode The action node.
     * @return boolean indicating success
     */
    private boolean restoreMessageValidationAction(
            MessageValidationActionCache.MessageValidationActionCacheItem cachedItem,
            AbstractPersistableObject object, DecisionNode actionNode) {

        // The object id
        String objectId = object.getObjectIdAsString();
        // bail if it's not an ActionNode
        if (actionNode instanceof ActionNode) {
            // Decision nodes that are not action nodes carry no actions and are reported as not
            // restored.
            List<Action> actions = java.util.Arrays.asList(((ActionNode) actionNode).getActions());
            Iterator<Action> itr = actions.iterator();
            while (itr.hasNext()) {
                // Only the first action whose class equals the cached class exactly is changed in
                // each node. Subclasses do not match. That action is cast to MessageCheckAction,
                // so the cached class must be one of its types.
                Action action = itr.next();
                // Find the class in the list of actions
                if (action.getClass().equals(cachedItem.getActionClass())) {
                    // We found the action class

                    /*
                     * Now, add the oid of the object (stored in the cacheItem)
                     * to the appropriate list (partyexception or exchpoint
                     * exception list).
                     */
                    if (object instanceof Party) {
                        ((MessageCheckAction) action)
                                .addExceptionParty(objectId);
                    } else {
                        ((MessageCheckAction) action)
                                .addExceptionWSExchangePoint(objectId);
                    }
                    // we have to return here, as we've altered the tree
                    return true;
                }
            }

        }
        // Finding an item did not complete successfully; we didn't set anything
        return false;

    }

    /**
     * Saves the following polled <-> polling relationship pairs from a party. 
     * These exchanges are saved to an internal cache structure.
     *  
     * AS4Https <-> AS4Polling
     * AS4Http <-> AS4Polling
     * Pesit <-> Pesit
     * OFTP <-> OFTP
     * HTTPS <-> EBICS Polling
     * @param party the party whose exchanges are saved
     */
    private void storePolledExchanges(Party party) {
        // saved exchanges, key is poll exchange name, value is [string array]
        if (party instanceof RemoteParty) {
            // try to save all polled <-> polling pairs
            for (BusinessProtocol proto : party.getBusinessProtocols()) {
                // Branches are tested in this order and only the first matching one runs.
                // Reordering changes which lookup an exchange point that passes several checks
                // goes through.
                ExchangePoint partnerExchange = proto.getExchangePoint();
                if (partnerExchange instanceof AS4HttpsExchangePoint) {
                    List<AS4PollingExchangePoint> pollingExchanges = ExchangePointManager
                            .getInstance().getAs4PollingExchangePoints(
                                    (AS4HttpsExchangePoint) partnerExchange);
                    for (AS4PollingExchangePoint pollingExchange : pollingExchanges) {
                        // Keyed by polling exchange name, so a polling exchange seen twice keeps
                        // only the last polled exchange. Non-EBICS entries hold a one-element
                        // array.
                        polledExchangesCache.put(
                                pollingExchange.getFriendlyName(),
                                new String[] { partnerExchange.getFriendlyName() } );
                        if (logger.isDebugEnabled()) {
                            logger.debug("added polled ["
                                    + partnerExchange.getFriendlyName()
                                    + "] and polling ["
                                    + pollingExchange.getFriendlyName()
                                    + "] exchanges to cache, size ["
                                    + polledExchangesCache.size() + "]");
                        }
                    }
                } else if (partnerExchange instanceof AS4HttpExchangePoint) {
                    List<AS4PollingExchangePoint> pollingExchanges = ExchangePointManager
                            .getInstance().getAs4PollingExchangePoints(
                                    (AS4HttpExchangePoint) partnerExchange);
                    for (AS4PollingExchangePoint pollingExchange : pollingExchanges) {
                        polledExchangesCache.put(
                                pollingExchange.getFriendlyName(),
                                new String[] { partnerExchange.getFriendlyName() } );
                        if (logger.isDebugEnabled()) {
                            logger.debug("added polled ["
                                    + partnerExchange.getFriendlyName()
                                    + "] and polling ["
                                    + pollingExchange.getFriendlyName()
                                    + "] exchanges to cache, size ["
                                    + polledExchangesCache.size() + "]");
                        }
                    }

                } else if (partnerExchange instanceof OftpExchangePoint) {
                    OftpPollingExchangePoint pollingExchange = ExchangePointManager
                            .getInstance().getOftpPollingExchangePoint(
                                    (OftpExchangePoint) partnerExchange);
                    if (pollingExchange != null) {
                        // cool, got a polling exchange. Save it to our cache
                        // array
                        polledExchangesCache.put(
                                pollingExchange.getFriendlyName(),
                                new String[] { partnerExchange.getFriendlyName() } );
                        if (logger.isDebugEnabled()) {
                            logger.debug("added polled ["
                                    + partnerExchange.getFriendlyName()
                                    + "] and polling ["
                                    + pollingExchange.getFriendlyName()
                                    + "] exchanges to cache, size ["
                                    + polledExchangesCache.size() + "]");
                        }
                    }
                    // See if it's an OFTPShared. It can be both polling and
                    // shared pollable
                    OftpSharedExchangePoint sharedExchange = ExchangePointManager
                            .getInstance().getOftpSharedExchangePoint(
                                    (OftpExchangePoint) partnerExchange);
                    // One OFTP exchange can produce both a polling entry and a shared entry, each
                    // under its own key.
                    if (sharedExchange != null) {
                        polledExchangesCache.put(
                                sharedExchange.getFriendlyName(),
                                new String[] { partnerExchange.getFriendlyName() } );
                        if (logger.isDebugEnabled()) {
                            logger.debug("added shared ["
                                    + partnerExchange.getFriendlyName()
                                    + "] and sharing ["
                                    + sharedExchange.getFriendlyName()
                                    + "] exchanges to cache, size ["
                                    + polledExchangesCache.size() + "]");
                        }
                    }

                } else if (partnerExchange instanceof PesitExchangePoint) {
                    List<PesitPollingExchangePoint> pollingExchanges = ExchangePointManager
                            .getInstance().getPesitPollingExchangePoints(
                                    (PesitExchangePoint) partnerExchange);
                    for (PesitPollingExchangePoint pollingExchange : pollingExchanges) {
                        polledExchangesCache.put(
                                pollingExchange.getFriendlyName(),
                                new String[] { partnerExchange.getFriendlyName() } );
                        if (logger.isDebugEnabled()) {
                            logger.debug("added polled ["
                                    + partnerExchange.getFriendlyName()
                                    + "] and polling ["
                                    + pollingExchange.getFriendlyName()
                                    + "] exchanges to cache, size ["
                                    + polledExchangesCache.size() + "]");
                        }
                    }
                } else if (partnerExchange instanceof HttpsExchangePoint) {
                    List<EbicsPollingExchangePoint> ebicsPollingExchanges = ExchangePointManager
                            .getInstance().getEbicsPollingExchangePoints(
                                    (HttpsExchangePoint) partnerExchange);
                    for (EbicsPollingExchangePoint pollingExchange : ebicsPollingExchanges) {
                        // EBICS entries hold two elements, the polled name and the bank routing
                        // id. restorePolledExchanges relies on that length to tell them apart.
                        polledExchangesCache.put(
                                pollingExchange.getFriendlyName(),
                                new String[] { partnerExchange.getFriendlyName(),
                                        pollingExchange.getEbicsBankRoutingId()
                                                .getId() } );
                        if (logger.isDebugEnabled()) {
                            logger.debug("added polled ["
                                    + partnerExchange.getFriendlyName()
                                    + "] and polling ["
                                    + pollingExchange.getFriendlyName()
                                    + "] exchanges to cache, size ["
                                    + polledExchangesCache.size() + "]");
                        }
                    }
                }
            }
        }
    }

    /** 
     * Restores polled exchange points that were previously saved using storePolledExchanges()
     * on the party, looking the exchanges up by name and attaching them again.
     */
    protected void restorePolledExchanges() {
        for (Map.Entry<String, String[]> cacheEntry : polledExchangesCache
                .entrySet()) {
            String bankRoutingId = null;
            // A length of one means no routing id, and null is passed on.
            if (cacheEntry.getValue().length > 1) {
                // Only EBICS entries carry the bank routing id as a second
                // value; the others have just the polled exchange name.
                bankRoutingId = cacheEntry.getValue()[1];
            }
            // Value index 0 is always the polled exchange name, whatever the protocol.
            restorePolledExchange(cacheEntry.getKey(), cacheEntry.getValue()[0], bankRoutingId);
        }

        // make sure we clear our cache
        polledExchangesCache = new HashMap<String, String[]>();
    }

    /**
     * Both exchanges are looked up again by friendly name, so the pair is re-attached to whatever
     * objects carry those names now. A missing or mismatched exchange only produces a warning; it
     * never aborts the import.
     */
    private void restorePolledExchange(String pollingExchangeName,
            String polledExchangeName, String pollingBankRoutingId) {
        // double check that objects still exist
        String error = "Unable to re-attach polling exchange ["
                + pollingExchangeName + "] to partner exchange ["
                + polledExchangeName + "]: ";

        ExchangePoint polledExchange = ExchangePointManager.getInstance()
                .getExchangePointByFriendlyName(polledExchangeName);
        ExchangePoint pollingExchange = ExchangePointManager.getInstance()
                .getExchangePointByFriendlyName(pollingExchangeName);

        // The polled side is checked first, so when both are missing only the partner warning is
        // reported.
        if (polledExchange == null) {
            details.warn(error + "cannot find partner polled exchange");
            return;
        }

        if (pollingExchange == null) {
            details.warn(error + "cannot find community polling exchange");
            return;
        }

        // now check that they are the correct types (EX: one of the exchanges
        // was PESIT and not PESIT+ ...)
        if (polledExchange instanceof PesitExchangePoint
                && pollingExchange instanceof PesitPollingExchangePoint) {
            ((PesitExchangePoint) polledExchange)
                    .setPollingExchangePoint((PesitPollingExchangePoint) pollingExchange);
            ((PesitPollingExchangePoint) pollingExchange)
                    .setRemotePesitExchangePoint((PesitExchangePoint) polledExchange);
            if (logger.isDebugEnabled()) {
                logger.debug("restored polled ["
                        + polledExchange.getFriendlyName() + "] and polling ["
                        + pollingExchange.getFriendlyName()
                        + "] exchanges from cache");
            }
        } else if (polledExchange instanceof OftpExchangePoint
                && pollingExchange instanceof OftpPollingExchangePoint) {
            ((OftpPollingExchangePoint) pollingExchange)
                    .setRemoteOftpExchangePointToPoll((OftpExchangePoint) polledExchange);
            if (logger.isDebugEnabled()) {
                logger.debug("restored polled ["
                        + polledExchange.getFriendlyName() + "] and polling ["
                        + pollingExchange.getFriendlyName()
                        + "] exchanges from cache");
            }
        } else if (polledExchange instanceof OftpExchangePoint
                && pollingExchange instanceof OftpSharedExchangePoint) {
            ((OftpSharedExchangePoint) pollingExchange)
                    .setSharedOftpExchangePointToPoll((OftpExchangePoint) polledExchange);
            if (logger.isDebugEnabled()) {
                logger.debug("restored shared ["
                        + polledExchange.getFriendlyName() + "] and sharing ["
                        + pollingExchange.getFriendlyName()
                        + "] exchanges from cache");
            }
        } else if (polledExchange instanceof AS4HttpsExchangePoint
                && pollingExchange instanceof AS4PollingExchangePoint) {
            ((AS4PollingExchangePoint) pollingExchange)
                    .setRemoteAS4ExchangePoint((AS4HttpsExchangePoint) polledExchange);
            if (logger.isDebugEnabled()) {
                logger.debug("restored polled ["
                        + polledExchange.getFriendlyName() + "] and polling ["
                        + pollingExchange.getFriendlyName()
                        + "] exchanges from cache");
            }
        } else if (polledExchange instanceof AS4HttpExchangePoint
                && pollingExchange instanceof AS4PollingExchangePoint) {
            ((AS4PollingExchangePoint) pollingExchange)
                    .setRemoteAS4ExchangePoint((AS4HttpExchangePoint) polledExchange);
            if (logger.isDebugEnabled()) {
                logger.debug("restored polled ["
                        + polledExchange.getFriendlyName() + "] and polling ["
                        + pollingExchange.getFriendlyName()
                        + "] exchanges from cache");
            }
        } else if (polledExchange instanceof HttpsExchangePoint
                && pollingExchange instanceof EbicsPollingExchangePoint) {
            ((EbicsPollingExchangePoint) pollingExchange)
                    .setRemoteEbicsExchangePoint((HttpsExchangePoint) polledExchange);
            ((EbicsPollingExchangePoint) pollingExchange).setEbicsBankRoutingId(pollingBankRoutingId);
            if (logger.isDebugEnabled()) {
                logger.debug("restored polled ["
                        + polledExchange.getFriendlyName() + "] and polling ["
                        + pollingExchange.getFriendlyName()
                        + "] exchanges from cache");
            }
        } else {
            // Reached when the names resolve but the types do not form one of the pairs above.
            // Nothing is attached.
            details.warn(error
                    + "one of the exchanges is not of the correct type, "
                    + "polled [" + polledExchange.getClass() + "], polling ["
                    + pollingExchange.getClass() + "]");
        }

    }

    /**
     * Check to ensure the party to import is the same type of an
     * existing party in the DB with the same name.
     * 
     * @param partyToCheck the existing party to check against.
     * @throws PartyManagerException if the existing party is of another type.
     */
    private void assertSameType(Party partyToCheck) throws PartyManagerException {
        String partyType = getPartyType(partyToCheck);
        
        // importPartyType must be "community" or "partner" to match. Any other value, null
        // included, makes every existing party a mismatch.
        if(partyType.equals(importPartyType)) {
            return;
        }
        
        // The return code is set on details before throwing, so the caller can read it alongside
        // the exception message.
        details.setReturnCode(3);
        throw new PartyManagerException("A "+partyType + " named \"" + partyToCheck.getPartyName() + "\" exists in the system. "
                + "You cannot import a " + importPartyType + " with the same name as a " + partyType);            
    }
    
    /**
     * Checking the lastModified time stamps of the imported and existing parties.
     * If the existing party is more recent the import fails and the error is
     * displayed to the user.
     * 
     * @param existingParty the existing party compared with the import.
     * @throws PartyManagerException thrown if existingParty is a more recent version
     */
    private void assertIsNewer(Party existingParty) throws PartyManagerException {
        /*
         * If the existing party was modified later than the imported profile,
         * then the profile should not be imported.
         */ 
        if (checkLastModified && (lastModified != -1) && (lastModified < existingParty.getLastModified())) {
            // Fails only when checking is on, the profile carries a time stamp (not -1), and that
            // stamp is strictly older. Example: profile 1000 against existing 2000 fails. Profile
            // 2000 against existing 2000 imports.
            throw new PartyManagerException("Import failed: a more recent "
                    + importPartyType + " named \"" + existingParty.getPartyName()
                    + "\" exists (lastModified time=" + new Date(existingParty.getLastModified()) + ", import party lastModified time="
                    + new Date(lastModified));            
        }
    }  
    
    /**
     * Save any CPA routing ids for the party being changed.
     * 
     * @param party the party to check for CPAs
     */
    private void saveCPARoutingIds(Party party) {
        try {
            // On failure the map keeps its previous value, null if nothing was saved before. The
            // import continues.
            this.cpaRoutingIdMap = CPPAUtil.getCpaRoutingIds(party);
        } catch (CpaException e) {
            // Since we should not fail here, just log the error.
            // Not getting the CPAs could be a problem at the end of the
            // import but we don't want to throw the error here.
            logger.warn("Saving and clearing CPA routing ids for party: " + party.getPartyName() 
                    + " failed; " + e, e);
        }
    }

    /** 
     * Restore all CPA routing ids for the party import. 
     */
    private void restoreCpaRoutingIds() {
        // Null means no routing ids were captured, so there is nothing to put back.
        if (cpaRoutingIdMap == null) {
            return;
        }
        // The ids are written to the party field, not to the party passed to saveCPARoutingIds.
        try {
            // Update the cpa routing ids back from the map
            CPPAUtil.setPartyCpasRoutingIds(party, cpaRoutingIdMap);
        } catch (CpaException e) {
            // Everything up to this point has passed, so we need to fix up the 
            // CPA id problems now. If this exception is cast, then the party
            // was imported and the entire process succeeded so we should not
            // fail the whole import.  Some admin work will be needed to get
            // the CPAs bound to the correct partner routing ids.
            logger.warn("Updating CPA routing ids for replaced party: " + partyName + " failed; " + e, e);
        }
    } 
    
    /** 
     * Returns the type of party to use in messages dependent on isLocal().
     * @param party the party to check.
     * @return String "community" if isLocal() is true, otherwise return "partner".
     */
    private String getPartyType(Party party) { 
        // These two strings must match the values used for importPartyType, or assertSameType
        // rejects every party.
        return (party.isLocal() ? "community": "partner");
    }
    
    private void fixLastModified() {
        // -1 is the marker for a profile without a lastModified value. Any other value, including
        // 0, is kept unchanged.
        if (lastModified != -1) { 
            // the profile already carries a lastModified value
            return;
        }
        lastModified = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("Profile did not contain lastModified element; setting it to: "
                    + lastModified);
        }
        // The generated stamp is written onto the root element, so the stored profile carries the
        // same value used for comparisons here.
        rootElement.addAttribute("lastModified", Long.toString(lastModified));

    }

    /**
     * Imports the administrator's contacts and returns them to the caller. If
     * there is no admin info, contacts element or contact element available in
     * the imported profile, a default Contact object with contact name "empty"
     * is added to the returned list (for a missing contacts element only when
     * importMode is not Update).
     * 
     * @return a List<Contact> of imported contacts
     */
    protected List<Contact> importAdminContacts() {

        // This contact will be added if there are no contacts element or
        // empty element available in profile.
        Contact contact = new Contact();
        // Placeholder contact, named "empty", used whenever the profile supplies no usable
        // contacts.
        contact.setName("empty");
        List<Contact> contacts = new ArrayList<Contact>();
        
        // UPDATE and IGNORE start from the existing party's contacts. Every other mode starts from
        // an empty list.
        boolean isUpdateOrIgnore = (ImportMode.UPDATE.equals(importMode) || ImportMode.IGNORE.equals(importMode) ? true : false);
        if(isUpdateOrIgnore) {
            try {
                Party tmpParty = partyMgr.getPartyByName(partyName);
                // No party with this name exists yet, so this behaves like a new import.
                if(tmpParty == null) {
                    contacts = new ArrayList<Contact>();
                }
                else {
                    contacts = tmpParty.getContacts();
                }
            }
            catch (PartyManagerException e) {
                // The lookup failure is only warned about. The list stays the fresh empty one from
                // above and the import continues.
                details.warn("Unable to find party: " + partyName, e);
            }
        }
        else {
            contacts = new ArrayList<Contact>();
        }

        // This early return, and those at 676 and 685, skip the pruning of empty contacts at the
        // end. In update or ignore mode the "empty" placeholder is then appended to the party's
        // existing contacts.
        if (adminInfoElement == null) {
            // There is no admin info available, so use an empty contact.
            contacts.add(contact);
            return contacts;
        }

        /*
         * import 1..n contacts from admin info section and add it to
         * org profile's contacts
         */
        String partynotes = getNotes(adminInfoElement);
        Element contactsElement = adminInfoElement
                .element(ProfileConstant.CONTACTS.getValue());
        if (contactsElement == null) {
            // In UPDATE mode a missing Contacts element leaves the list unchanged, with no
            // placeholder and no warning. IGNORE mode still adds the placeholder.
            if(!ImportMode.UPDATE.equals(importMode)) {
                Element webTraderElement = null;
                // The organization-level WebTraderInfo element is consulted only when no web
                // trader info was already set.
                if (webTraderInfo == null && orgProfileElement != null) {
                    // no web trader info found above; try at organization-level
                    webTraderElement = orgProfileElement
                            .element(ProfileConstant.WEBTRADER_INFO.getValue());
                }
                
                // The warning is suppressed when web trader info is present in either form, but
                // the placeholder is still added.
                if (webTraderInfo == null && webTraderElement == null) {
                    // not even mention of WebTrader Info; log warning for
                    // missing admin info
                    // we don't want to throw here, as there are programmatic
                    // use cases of profiles with no admin info
                    details.warn("No Contacts element found in profile");
                }            
                
                // There is no contacts element available, so use an empty contact.
                contacts.add(contact);
            }
            return contacts;
        }

        List contactElements = contactsElement
                .elements(ProfileConstant.CONTACT.getValue());
        // Unlike a missing Contacts element, an empty one adds the placeholder in every mode,
        // UPDATE included.
        if (CollectionUtil.isNullOrEmpty(contactElements)) {
            // There is no contact element available, so use an empty contact.
            details.warn("No Contact element found in profile");
            contacts.add(contact);
            return contacts;
        }

        Iterator it;

        for (Object contactObject : contactElements) {

            // A new Contact is created per element, so the placeholder object is never reused or
            // changed by the loop.
            contact = new Contact();
            Element contactElement = (Element) contactObject;
            // Contact elements with no child nodes at all are skipped without a warning and add
            // nothing.
            if (contactElement.content() != null
                    && contactElement.content().isEmpty()) {
                continue;
            }

            // Get the personname name
            Element personElement = contactElement
                    .element(ProfileConstant.PERSON_NAME.getValue());
            // A contact without PersonName is still imported, under the name "empty".
            if (personElement == null) {
                details.warn("No PersonName element found in Contact element");
                contact.setName("empty");
            } else {
                contact.setName(personElement.getText().trim());
                details.info("Contact: " + contact.getName());
            }
            contact.setNotes(partynotes);

            // Get the email addresses
            for (it = contactElement.elementIterator(ProfileConstant.EMAIL
                    .getValue()); it.hasNext();) {
                Element element = (Element) it.next();
                String type = element.attributeValue("type");
                // Trimmed value, used here only for the debug message.
                String value = element.getText().trim();
                if (logger.isDebugEnabled()) {
                    logger.debug("Reading email element, type="
                            + type + ", value=" + value);
                }
                // Email precedence follows document order. A blank-typed or "notify" email always
                // overwrites, and an "alert" email is used only while no email is set. Example:
                // alert then notify gives the notify address, and notify then alert keeps the
                // notify address. Two blank-typed emails keep the last one.
                if (StringUtils.isBlank(type)) {
                    // If there isn't a type, then assume this is it.
                    contact.setEmail(element.getText().trim());
                } else if ("notify".equals(type)) {
                    // Definitely use any email that has type="notify"
                    contact.setEmail(element.getText().trim());
                } else if ("alert".equals(type)) {
                    // Use the alert email, but only if there's no email yet.
                    if (StringUtils.isBlank(contact.getEmail())) {
                        contact.setEmail(element.getText().trim());
                    }
                } else {
                    // Any other type is skipped with a warning and never fails the import.
                    details.warn("Ignoring Email item with unexpected type "
                            + "\"" + type + "\": " + element.getText());
                }
            }

            // Get the phone ...
            Element phoneElement = contactElement
                    .element(ProfileConstant.PHONE.getValue());
            // A missing Phone or Title element leaves that field null rather than an empty string.
            contact.setPhone(phoneElement == null ? null : phoneElement
                    .getText().trim());

            // ....and the title
            Element titleElement = contactElement
                    .element(ProfileConstant.TITLE.getValue());
            contact.setTitle(titleElement == null ? null : titleElement
                    .getText().trim());
            
            // save off notes and push them into the contact when we create it
            contact.setNotes(getNotes(contactElement));

            // In UPDATE and IGNORE modes a contact equal (by Contact.equals) to one already in the
            // list is not added again. Other modes add duplicates.
            if(isUpdateOrIgnore) {
                if(!contacts.contains(contact)) {
                    contacts.add(contact);
                    details.info("Updated contacts for party: " + partyName + ". Added " 
                            + "new contact: name="
                            + contact.getName() + ", email=" + contact.getEmail() 
                            + ", phone=" + contact.getPhone());
                }
            }
            else {
                contacts.add(contact);
                details.info("Added new contact: name=" + contact.getName() + ", email=" + contact.getEmail() 
                        + ", phone=" + contact.getPhone());
            }
        }
           // Empty contacts are dropped only when at least one populated contact exists. A list
           // that holds only empty contacts is returned as is, so the party keeps at least one
           // entry.
           if(isUpdateOrIgnore && containsPopulatedContact(contacts)) {
               // Removal goes through the iterator so the list can be changed while it is walked,
               // without a ConcurrentModificationException.
               Iterator<Contact> contactIterator = contacts.iterator();
               while(contactIterator.hasNext()) {
                   if(isContactEmpty(contactIterator.next())) {
                       contactIterator.remove();
                       if (logger.isDebugEnabled()) {
                           logger.debug("Removing empty contact from party: " 
                                   + (party == null? null:party.getPartyName()));
                       }
                   }               
               }         
           }

        return contacts;
    }
	
	protected void importCountryCode() {
		if (adminInfoElement == null) {
			return;
		}
		
		Element countryCodeElement = adminInfoElement.element(ProfileConstant.COUNTRY_CODE.getValue());
		Element countryCodeNameElement = adminInfoElement.element(ProfileConstant.COUNTRY_CODE_NAME.getValue());
		if (countryCodeElement == null || countryCodeNameElement == null) {
			// if either value is missing, dont bother...
			return;
		} else {
			// Both parts are trimmed and joined with a hyphen, so code " AB " and name "Name" give
			// "AB-Name".
			party.setCountryCode(countryCodeElement.getText().trim() + "-" 
					+ countryCodeNameElement.getText().trim());
		}
	}
	
	protected boolean getPeerAttribute() {
	    // Boolean.valueOf is true only for "true" in any case. A missing attribute yields false.
	    // orgProfileElement must be non-null.
	    boolean isPeer = Boolean.valueOf(orgProfileElement.attributeValue("peer"));
		if (isPeer) {
			details.info("Party is a peer");
		}
		
		return isPeer;
	}
	
	/**
	 * This returns null when the Notes element is missing, blank, or not valid Base64. A decode
	 * failure is reported as a warning rather than thrown.
	 */
	private String getNotes(Element adminInfoElement) {
		Element notesElement = adminInfoElement.element(ProfileConstant.NOTES.getValue());
		if (notesElement == null) {
            return null;
        }

		String encodedNotes = notesElement.getText();		
		if (StringUtils.isBlank(encodedNotes)) {
            return null;
        }

		try {
			// The decoded bytes are turned into text with the platform default charset, which the
			// class-level suppression covers.
			return new String(Base64.decode(encodedNotes));
		} catch (IOException e) {
			details.warn("Unable to decode AdministrativeInfo Notes element", e);
			return null;
		}
	}
	
	protected void importAdminPropertyFieldValues() {
		Map<PropertyField, List<String>> importAttributes = util.getAttributesValueList(adminInfoElement);
		List<String> importAttributeNames = new LinkedList<String>();
		for (PropertyField importField : importAttributes.keySet()) {
			importAttributeNames.add(importField.getName());
		}
		if (logger.isDebugEnabled()) {
		    logger.debug("attribute names in the import xml: " + importAttributeNames);
		}
		// remove any property field value that is not in the import xml if the mode is replace
		if (ImportMode.REPLACE.equals(importMode) && party.getAttributes().size() > 0) {
			// This iterates over a copy because removeAttribute changes the party's attribute
			// collection during the loop.
			for (PropertyFieldValue.PartyPropertyFieldValue existingFieldValue : new LinkedList<PropertyFieldValue.PartyPropertyFieldValue>(party.getAttributes())) {
				// Existing values are matched by field name, not by PropertyField instance.
				if (!importAttributeNames.contains(existingFieldValue.getPropertyField().getName())) {
				    details.info("Deleting property field value for [" + existingFieldValue.getPropertyField().getName() + "], it isn't in the import xml.");
					party.removeAttribute(existingFieldValue);
				}
			}
		}		
		for (Map.Entry<PropertyField, List<String>> importCouple : importAttributes.entrySet()) {
			PropertyFieldValue value = party.getAttributeValueObject(importCouple.getKey());
			// Fields the party lacks are added in every mode. IGNORE keeps an existing value, and
			// any other mode overwrites it with the imported list.
			if (value == null) {
				party.addAttribute(importCouple.getKey(), importCouple.getValue());
				details.info("Imported property field [" + importCouple.getKey().getName() + "].");
				} else if (ImportMode.IGNORE.equals(importMode)) {
					details.info("Ignoring property field value [" + importCouple.getKey().getName() + "], it already exists.");
				}	else {
					details.info("Updating/replacing property field [" + importCouple.getKey().getName() + "].");
					value.setValues(importCouple.getValue());
				}	
		}		
	}
	
	/**
	 * This builds one typed routing ID per child element, using the type text to choose the class
	 * and the fields it reads. The common unique identifier, name and type are set in every
	 * supported branch.
	 */
	protected void importMessagingProfileRoutingIds() {
		MessagingProfileRoutingId messagingProfileRoutingId;
		Element element=orgProfileElement.element(ProfileConstant.MESSAGING_PROFILE_ROUTING_IDS.getValue());
		Element msgProfRoutingIdElement;
		boolean isDefault;
		String uniqueIdentifier;
		String name;
		String type;
		
		// A missing element leaves the party's existing messaging profile routing IDs unchanged.
		if (element == null) {
			if (!ImportMode.UPDATE.equals(importMode) && logger.isDebugEnabled()) {
				logger.debug("Messaging IDs not set; MessagingProfileRoutingIds element missing from imported profile for: " + partyName);
			}
		} else {
			for (final Iterator iter = element.elementIterator(); iter.hasNext();) {
				msgProfRoutingIdElement=(Element)iter.next();
				// parseBoolean gives false for a missing attribute and for anything other than
				// "true" in any case.
				isDefault = Boolean.parseBoolean(msgProfRoutingIdElement.attributeValue(
						ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IS_DEFAULT.getValue()));
				type = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_TYPE, true);
				// A switch on a null String throws NullPointerException, so the type text must be
				// non-null here.
				switch (type) {
					case "ASC X12":
						messagingProfileRoutingId = new X12MessagingProfileRoutingId();
						break;
					case "UN/EDIFACT":
						messagingProfileRoutingId = new EdifactMessagingProfileRoutingId();
						break;
					case "IDOC":
						messagingProfileRoutingId = new IdocMessagingProfileRoutingId();
						break;
					case "TRADACOMS":
						messagingProfileRoutingId = new TradacomsMessagingProfileRoutingId();
						break;
					case "VDA":
						messagingProfileRoutingId = new VDAMessagingProfileRoutingId();
						break;
					case "XML":
						messagingProfileRoutingId = new XMLMessagingProfileRoutingId();
						break;
					case "IN-HOUSE":
						messagingProfileRoutingId = new InHouseMessagingProfileRoutingId();
						break;
					default:
						messagingProfileRoutingId = null;
						break;
				}
				// Entries of an unsupported type are skipped with a warning. The remaining entries
				// are still imported.
				if (null == messagingProfileRoutingId) {
					details.warn("Could not create a Messaging Profile Routing Id of type [" + type
							+ "], unsupported type.");
					continue;
				}
				messagingProfileRoutingId.setDefault(isDefault);
				switch (type) {
					case "ASC X12":
						String qualifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_QUALIFIER, false);
						String identification = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION, false);
						String applicationId = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_APPLICATION_ID, false);
						String mapEntireInterchange = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_MAP_ENTIRE_INTERCHANGE, false);
						uniqueIdentifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER, false);
						name = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME, false);
						((X12MessagingProfileRoutingId) messagingProfileRoutingId).setQualifier(qualifier);
						((X12MessagingProfileRoutingId) messagingProfileRoutingId).setIdentification(identification);
						((X12MessagingProfileRoutingId) messagingProfileRoutingId).setApplicationId(applicationId);
						((X12MessagingProfileRoutingId) messagingProfileRoutingId).setMapEntireInterchange("true".equals(mapEntireInterchange));
						messagingProfileRoutingId.setUniqueIdentifier(uniqueIdentifier);
						messagingProfileRoutingId.setName(name);
						messagingProfileRoutingId.setType(type);
	
						break;
					case "UN/EDIFACT":
						qualifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_QUALIFIER, false);
						identification = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION, false);
						String internalIdentification = util.getChildElementTextTrim(msgProfRoutingIdElement, ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_INTERNAL_IDENTIFIER, false);
						String internalSubIdentification = util.getChildElementTextTrim(msgProfRoutingIdElement, ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_INTERNAL_SUB_IDENTIFIER, false);
						mapEntireInterchange = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_MAP_ENTIRE_INTERCHANGE, false);
						uniqueIdentifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER, false);
						name = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME, false);
						((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).setQualifier(qualifier);
						((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).setIdentification(identification);
						((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).setInternalIdentification(internalIdentification);
						((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).setInternalSubidentification(internalSubIdentification);
						((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).setMapEntireInterchange("true".equals(mapEntireInterchange));
						messagingProfileRoutingId.setUniqueIdentifier(uniqueIdentifier);
						messagingProfileRoutingId.setName(name);
						messagingProfileRoutingId.setType(type);
	
						break;
					case "IDOC":
						String partnerNumber = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_PARTNER_NUMBER, false);
						String partnerPort = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_PARTNER_PORT, false);
						String partnerType = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_PARTNER_TYPE, false);
						identification = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION, false);
						uniqueIdentifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER, false);
						name = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME, false);
						((IdocMessagingProfileRoutingId) messagingProfileRoutingId).setPartnerNumber(partnerNumber);
						((IdocMessagingProfileRoutingId) messagingProfileRoutingId).setPartnerPort(partnerPort);
						((IdocMessagingProfileRoutingId) messagingProfileRoutingId).setPartnerType(partnerType);
						((IdocMessagingProfileRoutingId) messagingProfileRoutingId).setIdentification(identification);
						messagingProfileRoutingId.setUniqueIdentifier(uniqueIdentifier);
						messagingProfileRoutingId.setName(name);
						messagingProfileRoutingId.setType(type);
						break;
					case "TRADACOMS":
						String transmissionCode = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_TRANS_CODE, false);
						String transmissionName = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_TRANS_NAME, false);
						String transmissionRef = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_TRANS_REF, false);
						applicationId = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_APPLICATION_ID, false);
						identification = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION, false);
						uniqueIdentifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER, false);
						name = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME, false);
						((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).setTransmissionCode(transmissionCode);
						((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).setTransmissionName(transmissionName);
						((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).setTransmissionRef(transmissionRef);
						((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).setApplicationId(applicationId);
						((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).setIdentification(identification);
						messagingProfileRoutingId.setUniqueIdentifier(uniqueIdentifier);
						messagingProfileRoutingId.setName(name);
						messagingProfileRoutingId.setType(type);
	
						break;
					case "VDA":
						identification = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION, false);
						uniqueIdentifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER, false);
						name = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME, false);
						((VDAMessagingProfileRoutingId) messagingProfileRoutingId).setIdentification(identification);
						messagingProfileRoutingId.setUniqueIdentifier(uniqueIdentifier);
						messagingProfileRoutingId.setName(name);
						messagingProfileRoutingId.setType(type);
	
						break;
					case "XML":
						identification = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION, false);
						uniqueIdentifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER, false);
						name = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME, false);
						((XMLMessagingProfileRoutingId) messagingProfileRoutingId).setIdentification(identification);
						messagingProfileRoutingId.setUniqueIdentifier(uniqueIdentifier);
						messagingProfileRoutingId.setName(name);
						messagingProfileRoutingId.setType(type);
	
						break;
					case "IN-HOUSE":
						identification = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION, false);
						uniqueIdentifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER, false);
						name = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME, false);
						((InHouseMessagingProfileRoutingId) messagingProfileRoutingId).setIdentification(identification);
						messagingProfileRoutingId.setUniqueIdentifier(uniqueIdentifier);
						messagingProfileRoutingId.setName(name);
						messagingProfileRoutingId.setType(type);
	
						break;
					default:
						details.warn("Invalid MessagingProfile RoutingId type [" + type + "], not imported.");
						break;
				}
				// The party must be a LocalParty here. Any other type throws ClassCastException,
				// which the catch does not cover. A PartyManagerException drops only this entry.
				try {
					((LocalParty)party).addMessagingProfileRoutingId(messagingProfileRoutingId, false, true);
				} catch (PartyManagerException pme) {
					details.warn("Error importing message profile routing ids", pme);
				}
			}
		}
	}
	
	/**
	 * This parameter shadows the party field, so everything below uses the argument.
	 */
	protected void importRoutingIds(Party party) {
		RoutingId routingId;
		String routingIdStr;
		String msgSuffix;
		String routingIdType;
		Element element;
		boolean routingIdFound = false;
		
		element = orgProfileElement.element("RoutingIds");
		if (element == null) {
			// Imports from PMAPI or the peer network, and UPDATE imports, omit this notice. In
			// this class these flags only affect this message.
			if (!(isFromPeerNetwork || isFromPmapi) && !ImportMode.UPDATE.equals(importMode)) {
			    details.info("Routing IDs: No Routing IDs found in profile");
			}
			return;
		}
		for (Iterator it = element.elementIterator("RoutingId"); it.hasNext();) {
			 // This reuses the element variable. The iterator was already taken from the
			 // RoutingIds element, so overwriting it does not affect the loop.
			 element = (Element) it.next();
			 routingIdStr = element.getText().trim();
			 if (logger.isDebugEnabled()) {
				 logger.debug("Found routing ID: " + routingIdStr);				 
			 }

			 routingIdType = element.attributeValue("type");
			 // routing ids of type EDI are created without a type
			 if ("EDI".equals(routingIdType)) {
				 routingIdType = null;
			 }
			 routingId = new RoutingId(routingIdType, routingIdStr);
			 if(RoutingId.exists(routingIdStr)) {
				 // For a WebTraderParty that already holds this ID, the whole existing-ID branch
				 // is skipped with no message, and the ID does not count as found. This relies on
				 // RoutingId equality.
				 if (!(party instanceof WebTraderParty) || !party.getRoutingIds().contains(routingId)) {
					 Party owningParty = RoutingId.getRoutingId(routingIdStr).getOwningParty();
					 // An existing ID is reused only in UPDATE mode and only when its owner has
					 // the same party name. It then becomes that party's default and counts as
					 // found. The match is by name, not by identity.
					 if (ImportMode.UPDATE.equals(importMode) && owningParty != null
							 && owningParty.getPartyName().equals(party.getPartyName())) {
						 owningParty.setDefaultRoutingId(RoutingId.getRoutingId(routingIdStr));
						 routingIdFound = true;
					 } else {
						 String name = owningParty != null ? owningParty.getPartyName() : "";
						 if (owningParty == null) {
							 details.warn("Skipping routing ID \"" + routingIdStr
									 + "\" because no owning party was found");
						 } else if (!(owningParty instanceof LocalPeerParty)) {
							 details.warn("Skipping routing ID \"" + routingIdStr
									 + "\" because it is already in use by the \""
									 + name + "\" party");
						 }
					 }
				 }
			 } else {
				 msgSuffix = routingIdType == null ? "" : "(type=" + routingIdType + ")";
				 details.info("Routing ID: " + routingIdStr + msgSuffix);
				 // The new RoutingId is persisted before it is attached to the party.
				 PersistenceUtil.currentEntityManager().persist(routingId);
				 // In UPDATE mode the first new routing ID is inserted at index 0, ahead of the
				 // existing ones, unless an earlier entry already set a default at the branch
				 // above. Later IDs and all IDs in other modes are appended.
				 if (!routingIdFound && ImportMode.UPDATE.equals(importMode)) {
					 party.addRoutingId(routingId, 0, false);
				 } else {
					 party.addRoutingId(routingId, false);
				 }
				 routingIdFound = true;
			 }
		 }
		// This warns only when no ID was reused or added. Sponsored parties and LocalPeerParty
		// instances are exempt because they may legitimately have none.
		if (!routingIdFound && !party.isSponsored() && !(party instanceof LocalPeerParty)) {
			details.warn("No usable Routing IDs found in profile. Please set up the Routing ID(s) after the profile import completes.");
		}
	}

    /**
     * Returns the BizProtocols to use for this transport: be smart such that if the transportId
     * is not found in BusinessProtocols, or the BusinessProtocols section is missing, the
     * default business protocol is used.
     *
     * If defaultBizProtocolType is null, use ASx, otherwise use defaultBizProtocolType.
     *
     * @param soughtTransportId
     * @param defaultBizProtocolType
     */
    protected BusinessProtocol[] getBizProtocols(String soughtTransportId,
            String defaultBizProtocolType) {

        // Returns one protocol per BusinessProtocols child that references soughtTransportId. It
        // never returns an empty array: with no match it returns the single default, and a null
        // default type yields ASx.
        if (logger.isDebugEnabled()) {
            logger.debug("Getting business protocol(s) for transportId=" + soughtTransportId);
        }

        Element bizProtocols = orgProfileElement.element("BusinessProtocols");
        // A blank id or a missing section skips the scan, so soughtTransportId is known to be
        // non-null before the equals below.
        if (StringUtils.isBlank(soughtTransportId) || bizProtocols == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("sought TransportId [" + soughtTransportId
                        + "] was empty or null, or no BusinessProtocols element found;"
                        + " assuming default businessProtocol");
            }
            return new BusinessProtocol[] { createBizProtocol(defaultBizProtocolType, null) };
        }

        ArrayList<BusinessProtocol> bps = new ArrayList<BusinessProtocol>();

        Iterator it = bizProtocols.elementIterator();
        while (it.hasNext()) {
            Element bizProtocolElement = (Element) it.next();
            Iterator bizIterator = bizProtocolElement.elementIterator();
            while (bizIterator.hasNext()) {
                Element transportRefElement = (Element) bizIterator.next();
                String transportId = transportRefElement.attributeValue("transportId");
                // Only the first matching transport reference of each protocol element counts,
                // because of the breaks below. A transport referenced by two protocol elements
                // gets two protocols.
                if (soughtTransportId.equals(transportId)) {
                    String bizProtocolType = bizProtocolElement.getName();
                    String standard = bizProtocolElement.attributeValue(ProfileConstant.STANDARD.getValue());
                    // A RosettaNet element with no standard produces both a 1.1 and a 2.0 protocol
                    // and a warning. The break skips the generic creation, so no third protocol is
                    // added.
                    if (bizProtocolType.equals(ProfileConstant.ROSETTANET_PROTOCOL.getValue())
                            && StringUtils.isBlank(standard)) {
                        bps.add(createBizProtocol(bizProtocolType, ProfileConstant.RosettaNet_1_1_STANDARD.getValue()));
                        bps.add(createBizProtocol(bizProtocolType, ProfileConstant.RosettaNet_2_0_STANDARD.getValue()));
                        details.warn("Unable to determine RosettaNet standard (1.1 or 2.0). "
                                + "Created an exchange for both. "
                                + "Please delete or disable the unwanted one.");
                        break;
                    }

                    // The element is passed on so that AS4 and web services can cache it and Ebics
                    // can read its settings.
                    BusinessProtocol bp = createBizProtocol(bizProtocolType, standard
                                                                                    , bizProtocolElement);
                    bps.add(bp);
                    break;
                }
            }
        }

        // Set a default business protocol if none were found.
        if (bps.size() == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("No BusinessProtocol element found for transportId="
                        + soughtTransportId + "; assuming: "
                        + (defaultBizProtocolType == null ? "ASxProtocol" : defaultBizProtocolType));
            }
            bps.add(createBizProtocol(defaultBizProtocolType, null));
        }

        return bps.toArray(new BusinessProtocol[bps.size()]);
    }

    /**
     * This convenience method passes on null for the business protocol element.
     * @param bizProtocolType
     * @return BusinessProtocol
     */
    protected BusinessProtocol createBizProtocol(String bizProtocolType, String standard) {
        return createBizProtocol(bizProtocolType, standard, null);
    }

    protected void setWebServicesPreferences(BusinessProtocol biz, Element bpElement) {
        // override in subclass
        return;
    }

    protected void setAS4Preferences(BusinessProtocol biz, Element bpElement) {
        // override in subclass
        return;
    }

    /**
     * Maps a protocol element name to a new, enabled BusinessProtocol. A null type gives ASx
     * silently, and an unknown type gives ASx with a warning. bpElement may be null when called
     * through the two-argument overload.
     */
    protected BusinessProtocol createBizProtocol(String bizProtocolType, String standard,
            Element bpElement) {

        BusinessProtocol biz;

        if (logger.isDebugEnabled()) {
            logger.debug("createBizProtocol using bizProtocolType [" + bizProtocolType + "]");
        }

        if (bizProtocolType == null) {
            biz = new ASx();   // default
        } else if (bizProtocolType.equals(ProfileConstant.AS1_PROTOCOL.getValue())) {
            biz = new AS1();
        } else if (bizProtocolType.equals(ProfileConstant.AS2_PROTOCOL.getValue())) {
            biz = new AS2();
        } else if (bizProtocolType.equals(ProfileConstant.AS3_PROTOCOL.getValue())) {
            biz = new AS3();
        } else if (bizProtocolType.equals(ProfileConstant.AS4_PROTOCOL.getValue())) {
            biz = new AS4();
            // Keyed by the new instance. The element is applied later by
            // addBusinessProtocolProperties and may be null.
            bizPreferencesCache.put(biz, bpElement);
        } else if (bizProtocolType.equals(ProfileConstant.RAW_PROTOCOL.getValue())) {
            biz = new RawMessageDelivery();
        } else if (bizProtocolType.equals(ProfileConstant.EMAIL_PROTOCOL.getValue())) {
            biz = new Email();
        } else if (bizProtocolType.equals(ProfileConstant.WEBSERVICES.getValue())) {
            biz = new Webservices();
            bizPreferencesCache.put(biz, bpElement);
        } else if (bizProtocolType.equals(ProfileConstant.X420_PROTOCOL.getValue())) {
            biz = new X420();
        } else if (bizProtocolType.equals(ProfileConstant.X435_PROTOCOL.getValue())) {
            biz = new X435();
        } else if (bizProtocolType.equals(ProfileConstant.OFTP_PROTOCOL.getValue())
                                            || bizProtocolType.equals(ProfileConstant.OFTP_PROTOCOL_OLD.getValue())) {
            // A missing or unknown OFTP standard falls back to 2.0, logged only at debug level.
            if (ProfileConstant.OFTP_1_3_STANDARD.getValue().equals(standard)) {
                biz = new OFTP_1_3();
            } else if (ProfileConstant.OFTP_2_0_STANDARD.getValue().equals(standard)) {
                biz = new OFTP_2_0();
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Unrecognized OFTP standard: " + standard + "; assuming: "
                            + ProfileConstant.OFTP_2_0_STANDARD.getValue());
                }
                biz = new OFTP_2_0();
            }
        } else if (bizProtocolType.equals(ProfileConstant.EBICS_PROTOCOL.getValue())) {
            biz = new Ebics();
            // Unlike AS4 and web services, Ebics settings are read at once, during creation.
            importEbicsProtocolSettings((Ebics) biz, bpElement);
        } else if (bizProtocolType.equals(ProfileConstant.PESIT_PROTOCOL.getValue())) {
            biz = new Pesit();
        } else if (bizProtocolType.equals(ProfileConstant.MESSAGE_METADATA_PROTOCOL.getValue())) {
            biz = new MessageMetadata();
        } else if (bizProtocolType.equals(ProfileConstant.ROSETTANET_PROTOCOL.getValue())) {
            if (ProfileConstant.RosettaNet_1_1_STANDARD.getValue().equals(standard)) {
                biz = new RosettaNet1_1();
            } else if (ProfileConstant.RosettaNet_2_0_STANDARD.getValue().equals(standard)) {
                biz = new RosettaNet2_0();
            } else {
                // A missing or unknown RosettaNet standard becomes 2.0 with a user-visible
                // warning. getBizProtocols handles a blank standard itself before this point.
                details.warn("Unrecognized RosettaNet standard: " + standard + "; assuming: " +
                        ProfileConstant.RosettaNet_2_0_STANDARD.getValue());
                standard = ProfileConstant.RosettaNet_2_0_STANDARD.getValue();
                biz = new RosettaNet2_0();
            }
        } else if (bizProtocolType.equals(ProfileConstant.EBXML_PROTOCOL.getValue())) {
            biz = new Ebxml();
            // set reliable delivery and secure -- no ebxml prefs
            biz.setMessageSecurity(new EbxmlMessageSecurity());
            biz.setReliableMessaging(new EbxmlReliableMessaging());
        } else if (bizProtocolType.equals(ProfileConstant.EBXML_INTERMEDIARY_PROTOCOL.getValue())) {
            biz = new EbxmlIntermediary();
            // set reliable delivery and secure -- no ebxml prefs
            biz.setMessageSecurity(new EbxmlMessageSecurity());
            biz.setReliableMessaging(new EbxmlReliableMessaging());
        } else if (bizProtocolType.equals(ProfileConstant.PGP_PROTOCOL.getValue())) {
            biz = new PGP();
        } else if (bizProtocolType.equals(ProfileConstant.CXML_PROTOCOL.getValue())) {
            biz = new CXML();
        } else {
            details.warn("Using ASx instead of unrecognized business protocol: " + bizProtocolType);
            biz = new ASx();
        }
        String type = getBusinessProtocolFriendlyName(biz);
        details.info("Created business protocol: " + type);
        // Every protocol created here starts enabled.
        biz.setEnabled(true);
        return biz;
    }

    protected void importEbicsProtocolSettings(Ebics ebics, Element bpElement) {
        // override in subclass
    }

    /**
     * Complete the reading of the BizProtocols section (if it was present) by delving into
     * the Preferences of the business protocol and setting additional properties, as needed, of
     * specific business protocols.
     */
    private void addBusinessProtocolProperties() {
        // Dispatch uses the type string the protocol reports, not the profile constant it was
        // created from. Cache entries of any other type are dropped without effect.
        for (Map.Entry<BusinessProtocol, Element> entrySet : bizPreferencesCache.entrySet()) {
            String bizProtocolType = entrySet.getKey().getType();
            if (bizProtocolType.equals("AS4")) {
                setAS4Preferences(entrySet.getKey(), entrySet.getValue());
            } else if (bizProtocolType.equals("webservices")) {
                setWebServicesPreferences(entrySet.getKey(), entrySet.getValue());
            }
        }

        // clear since we're done now processing these entries. If there
        // are additional profiles to import into this business party, these
        // need not be processed again.
        bizPreferencesCache.clear();
    }

    /**
     * Return the user-friendly name of the passed-in BusinessProtocol.
     * @param businessProtocol a businessProtocol instance
     * @return the friendly name
     */
    protected String getBusinessProtocolFriendlyName(BusinessProtocol businessProtocol) {
        String type;
        // These three get display names that differ from getType; all others use getType.
        if (businessProtocol instanceof RawMessageDelivery) {
            type = "None (no packaging or security)";
        } else if (businessProtocol instanceof OFTP_1_3) {
            type = "OFTP V1";
        } else if (businessProtocol instanceof OFTP_2_0) {
            type = "OFTP V2";
        } else {
            type = businessProtocol.getType();
        }
        return type;
    }

    /**
     * Returns the contents of the URL element as a URL.
     * @param transportElement
     * @param transportId
     * @return the url, or null
     */
    protected URL getUrl(Element transportElement, String transportId) {
        URL url = null;
        try {
            // Returns null, with a warning, when the URL is blank or malformed, so callers must
            // handle null.
            String urlString = util.getChildElementTextTrim(transportElement, ProfileConstant.URL, true);
            if (StringUtils.isBlank(urlString)) {
                details.warn("Required element missing [" + ProfileConstant.URL.getValue() + "] for transportId ["
                        + transportId + "]");
            } else {
                url = new URL(urlString);
            }
        } catch (MalformedURLException e) {
            details.warn("Error parsing URL" + " for transportId [" + transportId + "]", e);
        }
        return url;
    }

    /**
     * Return a WebDAV URL corresponding to the data found in transportElement: the URL
     * is followed by the UserPath, if any, and then ends in a /.
     * @param transportElement
     * @param transportId
     */
    protected URL getWebDavUrl(Element transportElement, String transportId) {
        String userDirectory = util.getChildElementTextTrim(transportElement, ProfileConstant.USERPATH, false);
        if (StringUtils.isBlank(userDirectory)) { 
            userDirectory = "";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(util.getChildElementTextTrim(transportElement, ProfileConstant.URL, true));
        sb.append(userDirectory);
        if (StringUtils.isNotBlank(userDirectory) && !userDirectory.endsWith("/")) {
            sb.append("/");
        }
        String urlString = sb.toString();
        URL url = null;
        try {
            if (StringUtils.isBlank(urlString)) {
                details.warn("Required element missing [" + ProfileConstant.URL.getValue() + "] for transportId ["
                        + transportId + "]");
            } else {
                url = new URL(urlString);
            }
        } catch (MalformedURLException e) {
            details.warn("Error parsing URL for transportId " + transportId, e);
        }
        
        return url;
    }

    /**
     * Return the path of the URL with the prefix removed, or otherwise with a leading /
     * removed.
     * @param url
     * @param prefix
     * @return the part of the URL path following the prefix.
     */
    protected String getHttpServerPath(URL url, String prefix) {
        String path = url.getPath();
        // Only the path is lower-cased, so prefix must be lower case to match. The prefix is cut
        // from the original path, keeping its case. For example, "/Exchange/in" with "/exchange/"
        // gives "in", and "/in" with no match gives "in". An empty path stays empty.
        if (path.toLowerCase().startsWith(prefix) && path.length() >= prefix.length()) {
            path = url.getPath().substring(prefix.length());
        } else if (!path.isEmpty() && path.charAt(0) == '/') {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * Write the Credentials built from the user name and password, and the passed in
     * socketSecurity, into the ExchangePoint.  If no user name is set and there is no socket
     * security, only a local party gets an empty security section.
     *
     * @param pt
     * @param user
     * @param password
     * @param socketSecurity
     * @param party
     */
    protected void addSecurity(ExchangePoint pt, String user, String password,
                                        SocketSecurity socketSecurity, Party party) {
        ExchangePointSecurity security = new ExchangePointSecurity();
        // Only a null user stops here. An empty user string still goes on to build credentials.
        if (user == null && socketSecurity == null) {
            if (isLocalParty(party)) {
                // still write out an empty security section on a local party.
                pt.setExchangePointSecurity(security);
            }
            // Either do nothing or return, since there aren't even security credentials to write!
            return;
        }

        // Must run before addPrivateSecurity, which adds a private key only when credentials
        // already exist.
        Credentials credentials = createCredentials(user, password, pt);

        if (isIntegration) {
            // Add integration x.509 credentials
            addIntegrationX509Credentials(credentials, pt.getTransportType());
        } else {
            // Add x.509 credentials.
            addPartyX509Credentials(credentials, socketSecurity, pt.getTransportType());
        }

        security.setCredentials(credentials);
        pt.setExchangePointSecurity(security);
    }

    /**
     * If the exchange point already has credentials, is an integration point and uses host
     * based or public key authentication, add the private key to its security credentials.
     * @param pt
     * @param transportElement
     */
    protected void addPrivateSecurity(SftpExchangePoint pt, Element transportElement) {
        try {
            // Requires addSecurity to have set credentials first; otherwise nothing is added.
            if (hasSecurityCredentials(pt) && pt.isIntegration()
                    && (pt.isHostBasedAuthentication() || pt.isPublicKeyAuthentication())) {
                PrivateKeyCredentials pkCredentials = new PrivateKeyCredentials();
                pkCredentials.setUsername(pt.getKeyUserName());
                pkCredentials.setPassword(util.getPassword(transportElement, ProfileConstant.KEY_PASSWORD.getValue()));
                pkCredentials.setEncodedClientPrivateKey(
                        util.getChildElementText(transportElement, ProfileConstant.PRIVATE_KEY, true));
                pt.getExchangePointSecurity().getCredentials().setPrivateKeyCredentials(
                        pkCredentials);
            }
        } catch (CredentialsException e) {
            // The exchange point keeps its other credentials but gets no private key.
            details.warn("SFTP transport private credentials not imported: " + e);
        }
    }

    /**
     * This is not an exhaustive test that security credentials are present on the exchPt,
     * because it just checks that the credentials field of the exchPt's EPS is non-null.
     * @param pt
     * @return true if credentials are non-null on the pt's EPS.
     */
    private boolean hasSecurityCredentials(SftpExchangePoint pt) {
        return pt.getExchangePointSecurity() != null
                && pt.getExchangePointSecurity().getCredentials() != null;
    }

    /**
     * After the certificates have been imported, add the trust relationships between the certs
     * and roots, which is why this method must be called at the end of the import.
     * @param localParty the local party on which to trust the certs
     * @throws CertificateManagementException if error
     */
    public void trustCertificates(LocalParty localParty) throws CertificateManagementException {
        // Trading certs go to the trading PSE and transport certs to the transport PSE. The sets
        // drop duplicate ids, so each id is trusted once per PSE.
        for (CertificateId certId : certIds) {
            if (logger.isDebugEnabled()) {
                logger.debug("Trusting cert in [" + localParty.getPartyName() + "] party trading PSE: "
                        + certId);
            }
            localParty.getPse().addRootIssuerAsTrustedCertificate(certId, false);
        }
        for (CertificateId certId : transportCertIds) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Trusting cert in [" + localParty.getPartyName() + "] party transport PSE: "
                                + certId);
            }
            localParty.getTransportsPse().addRootIssuerAsTrustedCertificate(certId, false);
        }
    }

    /**
     * Return a new Credentials switching on pt's type to discover whether we're on an SFTP
     * transport or an MQSeries transport, or if the incoming user name is empty, and then
     * populating appropriate defaults.
     * @param user
     * @param password
     * @param pt
     * @return a new Credentials for the incoming user name.
     */
    protected Credentials createCredentials(String user, String password, ExchangePoint pt) {
        // Branches are tried in order, and the first match wins. The local-party test below reads
        // the field party, not the party argument given to addSecurity. When no branch applies,
        // the credentials carry no username/password part.
        Credentials credentials = new Credentials();
        if (StringUtils.isNotBlank(user)) {
            credentials.setUsernamePasswordCredentials(new UsernamePasswordCredentials(user,
                    password));
        } else if (pt != null && SftpExchangePoint.TRANSPORT_TYPE.equals(pt.getTransportType())) {
            // If the user name is blank and the transport is of type SFTP without password
            // authentication, set it null so that password authentication is turned off.
            // Otherwise, leave it empty.
            SftpExchangePoint sep = (SftpExchangePoint) pt;
            if (!sep.isPasswordAuthentication()) {
                credentials.setUsernamePasswordCredentials(null);
            }
        } else if (pt != null && MQSeriesExchangePoint.TRANSPORT_TYPE.equals(pt.getTransportType())) {
            // MQSeries with no user still gets an empty username/password object, not null.
            credentials.setUsernamePasswordCredentials(new UsernamePasswordCredentials());
        // if it's not a ServerExchPt and it's owned by a local party, than this is a local
        // outgoing point, which will always have an (appreciated) empty security section.
        } else if (!(pt instanceof ServerExchangePoint) && party != null && party.isLocal()) {
            credentials.setUsernamePasswordCredentials(new UsernamePasswordCredentials("", ""));
        }
        return credentials;
    }

    /**
     * If the user is blank, return a forgiving Credentials -- for an outgoing exchPt.
     * Otherwise, return new Credentials with a UsernamePasswordCredentials initialized with the
     * passed-in user and password.
     * @param user the user name from the transport element, null if the user element is absent
     * @param password null if the password element is absent or unusable
     * @return new Credentials object
     */
    protected Credentials createCredentials(String user, String password) {
        // With pt null, a blank user yields ("", "") credentials when party is local, and bare
        // credentials otherwise.
        return createCredentials(user, password, null);
    }

    /**
     * Read the generic transport preferences from the element onto the exchange point.
     * @param element
     * @param pt
     */
    protected void importGenericTransportPrefs(Element element, ExchangePoint pt) {
        if (element == null || pt == null) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("in importGenericTransportPrefs, exchange [" + pt.getFriendlyName() + "]");
        }
        // Enabled and backup stay on unless the attribute is exactly "false". Holding for pickup
        // is on only for exactly "true". Both tests are case-sensitive.
        pt.setEnabled(!"false".equals(element.attributeValue(ProfileConstant.ENABLED.getValue())));
        pt.setDoBackup(!"false".equals(element.attributeValue(ProfileConstant.DO_BACKUP.getValue())));
        pt.setHoldMessagesForPickup("true".equals(element.attributeValue(
                ProfileConstant.HOLD_MSGS_FOR_PICKUP.getValue())));
        // The current value is passed as the fallback for each attribute.
        pt.setMaxConcurrentConnections(util.getAttributeIntValue(element, ProfileConstant.MAX_CONNECTIONS,
                pt.getMaxConcurrentConnections()));
        pt.setMaxMessagesPerConnection(util.getAttributeIntValue(element,
                ProfileConstant.MAX_MESSAGES_PER_CONNECTION, pt.getMaxMessagesPerConnection()));
        pt.setRetries(util.getAttributeIntValue(element, ProfileConstant.RETRIES, pt.getRetries()));

        String isSequenced = element.attributeValue(ProfileConstant.IS_SEQUENCED.getValue());
        // Boolean.valueOf ignores case and treats a null attribute as false.
        pt.setIsSequenced(Boolean.valueOf(isSequenced));
        // With no timeout attribute, the fallback is 60 seconds.
        float sequenceTimeout = util.getAttributeFloatValue(element, ProfileConstant.SEQUENCE_TIMEOUT, 60);
        pt.setSequenceTimeout(UnitOfTime.createSeconds(sequenceTimeout));

        String maxSizeString = element.attributeValue(ProfileConstant.MAX_CONSUMABLE_MESSAGE_SIZE.getValue());
        // A blank attribute leaves the existing size restriction untouched.
        if (StringUtils.isNotBlank(maxSizeString)) {
            try {
                long maxConsumableFileSize = Long.parseLong(maxSizeString);
                if (maxConsumableFileSize < 1000) {
                    throw new IllegalArgumentException(
                        "Invalid max consumable message size, "
                        + "must be an integer equal to or greater than 1000, "
                        + "value entered=" + maxConsumableFileSize);
                }
                pt.setRestrictConsumableFileSize(true);
                pt.setMaxConsumableFileSize(maxConsumableFileSize);
            } catch (IllegalArgumentException e) {
                pt.setRestrictConsumableFileSize(false);
                logger.warn("Ignoring invalid max consumable file size for exchange point: " 
                    + pt.getFriendlyName() + ".  " + e.getMessage());
            }
        }

        // The same reader is used for pre- and post-processors; only the constant naming the
        // element differs.
        importInlineProcessors(element, pt, ProfileConstant.INLINE_PROCESSORS);

        importInlineProcessors(element, pt, ProfileConstant.INLINE_POST_PROCESSORS);

        importSchedules(element, pt);

        importPostProcessingScript(element, pt);

        importDmzZone(element, pt);

        // Message Processing Options
        importConsumedMsgProcessing(element, pt);

        importMetadataTemplates(element, pt);

        if (logger.isDebugEnabled()) {
            logger.debug("finished importGenericTransportPrefs, exchange [" + pt.getFriendlyName()
                    + "]");
        }
    }

    private void importInlineProcessors(Element element, ExchangePoint pt, ProfileConstant constant) {
        Element inlineProcessorsElement = element.element(constant.getValue());
        if (inlineProcessorsElement == null) {
            return;
        }
        InlineProcessorList processorList = new InlineProcessorList();
        Iterator it = inlineProcessorsElement.elementIterator(ProfileConstant.INLINE_PROCESSOR.getValue());
        while (it.hasNext()) {
            Element inlineProcessorElement = (Element) it.next();
            String className = util.getChildElementTextTrim(inlineProcessorElement, ProfileConstant.CLASS_NAME, false);
            // A processor with no class name is dropped with a warning, and the rest of the list
            // is still imported.
            if (className.isEmpty()) {
                details.warn("Ignoring inline processor because class name is missing");
                continue;
            }
            String description = util.getChildElementTextTrim(inlineProcessorElement, ProfileConstant.COMMENT, false);
            String parameters = util.getChildElementTextTrim(inlineProcessorElement, ProfileConstant.PARAMETERS, false);
            StringBuilder msg = new StringBuilder("Inline processor: class=");
            msg.append(className);
            if (StringUtils.isNotBlank(description)) {
                msg.append(", description=").append(description);
            }
            details.info(msg.toString());
            InlineProcessor processor = new InlineProcessor(className, parameters, description);
            processorList.add(processor);   // added even if the test below fails
            String error = processor.test();
            if (error != null) {
                if (constant.equals(ProfileConstant.INLINE_PROCESSORS)) {
                    details.warn("Inline processor not functional, possibly because its class is not available in the class path; " + error);
                } else {
                    details.warn("Inline post processor not functional, possibly because its class is not available in the class path; " + error);
                }
                // Imports from the peer network or from Pmapi get an extra warning that only the
                // processor definitions travel, not the classes.
                if (isFromPeerNetwork || isFromPmapi) {
                    details.warn("Note: This version of the peer network clones inline processor definitions, but not the classes themselves. You must ensure the class is available on all peers.");
                }
            }
        }
        // With no usable processors, any list already on the exchange point is left unchanged. A
        // constant other than INLINE_PROCESSORS always targets the post-processor list.
        if (processorList.size() > 0) {
            if (constant.equals(ProfileConstant.INLINE_PROCESSORS)) {
                pt.setInlineProcessors(processorList);
            } else {
                pt.setInlinePostProcessors(processorList);
            }
        }
    }

    /**
     * Import the schedules into the exchange point.
     *
     * @param element Pointer to the element needed to import the schedules
     *                from.
     * @param pt      Exchange point to add the schedules to.
     */
    private void importSchedules(Element element, ExchangePoint pt) {
        Element schedulesElement = element.element(ProfileConstant.SCHEDULES.getValue());
        if (schedulesElement == null) {
            return;
        }
        List<ExchangePointSchedule> schedules = new ArrayList<>();
        Iterator it = schedulesElement.elementIterator(ProfileConstant.SCHEDULE.getValue());
        while (it.hasNext()) {
            Element scheduleElement = (Element) it.next();

            ExchangePointSchedule schedule = null;
            try {
                schedule = new ExchangePointSchedule(
                        Integer.parseInt(scheduleElement.attributeValue(ProfileConstant.DAY_OF_WEEK.getValue())),
                        Integer.parseInt(scheduleElement.attributeValue(ProfileConstant.START_HOUR.getValue())),
                        Integer.parseInt(scheduleElement.attributeValue(ProfileConstant.START_MINUTE.getValue())),
                        Integer.parseInt(scheduleElement.attributeValue(ProfileConstant.END_HOUR.getValue())),
                        Integer.parseInt(scheduleElement.attributeValue(ProfileConstant.END_MINUTE.getValue())));
            } catch (NumberFormatException e) {
                details.warn("Ignoring schedule element [" + scheduleElement.getStringValue() + "], some schedule data was missing or invalid.", e);
            }

            if (schedule != null) {
                schedules.add(schedule);
            }
        }

        try {
            // An empty or fully rejected schedule list leaves the exchange point's schedule as it
            // was. A rejected set is reported as a warning, and the import goes on.
            if (schedules.size() > 0) {
                pt.setSchedule(schedules);
            }
        } catch (ExchangePointException e) {
            details.warn("Schedule is invalid, possibly some time frames may overlap.", e);
        }
    }

    private void importPostProcessingScript(Element element, ExchangePoint pt) {
        Element scriptElement = element.element(ProfileConstant.POST_PROCESSING_SCRIPT.getValue());
        if (scriptElement == null) {
            return;
        }
        String scriptPath = scriptElement.attributeValue(ProfileConstant.FILE_PATH_ATTR.getValue());
        // A blank path is reported and skipped. The stored path is trimmed, though the info
        // message shows it as read.
        if (StringUtils.isBlank(scriptPath)) {
            details.warn(ProfileConstant.FILE_PATH_ATTR.getValue() + " attribute missing or empty for " +
                    ProfileConstant.POST_PROCESSING_SCRIPT.getValue() + " element in profile");
            return;
        }
        details.info("Post-processing script: " + scriptPath);
        pt.setPostProcessingScript(scriptPath.trim());
    }

    private void importDmzZone(Element element, ExchangePoint pt) {
        DmzZone zone = findDmzZone(element, "exchange point " + pt.getFriendlyName());
        if (zone != null) {
            pt.setDmzZone(zone);
            if (logger.isDebugEnabled()) {
                logger.debug("Added dmz zone " + zone.getName() + " to exchange point " + pt.getFriendlyName());
            }
        }
    }

    /**
     * The DMZ zone that the element's zone child names, or null when it names none. An unknown zone
     * or a lookup error goes only to the log, not to the import details.
     */
    protected DmzZone findDmzZone(Element element, String target) {
        Element dmzZone = element.element(ProfileConstant.ZONE.getValue());

        if (dmzZone == null) {
            // not importing any dmz zone assignment
            return null;
        }

        String zoneName = dmzZone.getText().trim();
        // A missing or blank zone name leaves the zone unchanged.
        if (StringUtils.isBlank(zoneName)) {
            // not importing any dmz zone assignment
            return null;
        }

        try {

            DmzZone zone = DmzNodeDefManager.getDmzZoneByName(zoneName);
            if (zone == null) {
                logger.warn("DMZ zone " + zoneName + " does not exist.  Could not add to " + target + ".");
            }
            return zone;

        } catch (DmzException e) {
            logger.error("Error setting dmz zone " + zoneName + " on " + target, e);
            return null;
        }
    }


    /**
     * Import the community message delivery setting and the document service.
     */
    private void importConsumedMsgProcessing(Element element, ExchangePoint pt) {
        // Boolean.valueOf is true only for "true" in any letter case; any other text turns
        // community message delivery off.
        pt.setUseCommunityMessageDelivery(Boolean.valueOf(util.getElementTextTrim(element.element(ProfileConstant.USE_COMMUNITY_COLLAB_SETTINGS.getValue()))));

        String documentServiceName = util.getChildElementTextTrim(element, ProfileConstant.DOCUMENT_SERVICE, false);
        if (StringUtils.isNotBlank(documentServiceName)) {
            // The lookup uses the lower-cased name, so a differently cased service name in the
            // profile still matches.
            DocumentService docService = DocumentServiceApi.getInstance().getDocumentServiceByToLowerName(documentServiceName.toLowerCase());
            if (docService == null) {
                // A missing document service is only logged and does not reach the import details.
                logger.warn("Document service (" + documentServiceName + ") was not found.");
            } else {
                pt.setDocumentService(docService);
            }
        }
    }

    protected void importMetadataTemplates(Element transportElement, ExchangePoint ep) {
        Element metadataTemplateElement = transportElement.element(ProfileConstant.MESSAGE_ATTRIBUTES_TEMPLATE.getValue());
        if (metadataTemplateElement != null) {
            MetadataTemplateConsumptionProperties metadataTemplateConsumptionProperties = new MetadataTemplateConsumptionProperties();

            String defaultMetadataTemplate = metadataTemplateElement.attributeValue(ProfileConstant.DEFAULT_MESSAGE_ATTRIBUTES_TEMPLATE.getValue());

            // A blank default template is stored as null, never as an empty string.
            if (StringUtils.isBlank(defaultMetadataTemplate)) {
                defaultMetadataTemplate = null;
            } else {
                try {
                    if (MetadataTemplateManager.getInstance().getMetadataTemplate(defaultMetadataTemplate) == null) {
                        // A missing "none" template is logged at debug level only. Any other
                        // missing name warns the user. Both are cleared to null.
                        if ("none".equals(defaultMetadataTemplate)) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Unable to find message attribute template 'none'. This might be caused by a possible outdated exported profile.");
                            }
                        } else {
                            details.warn("Unable to find the message attributes templates '" + defaultMetadataTemplate + "'.");
                        }
                        defaultMetadataTemplate = null;
                    }
                } catch (MetadataTemplateException e) {
                    // On a lookup error the name is kept unverified rather than cleared.
                    logger.error(e);
                }
            }
            metadataTemplateConsumptionProperties.setDefaultMetadataTemplate(defaultMetadataTemplate);

            boolean isMetadataTemplatePrior = util.getAttributeBoolValue(metadataTemplateElement, ProfileConstant.IS_MESSAGE_ATTRIBUTES_TEMPLATE_PRIOR, false);
            boolean isMetadataTemplateEnabledByProtocol = util.getAttributeBoolValue(metadataTemplateElement, ProfileConstant.IS_MESSAGE_ATTRIBUTES_TEMPLATE_ENABLED_BYPROTOCOL, false);


            if (isMetadataTemplateEnabledByProtocol) {
                String metadataTemplatePolicy = metadataTemplateElement.attributeValue(ProfileConstant.MESSAGE_ATTRIBUTES_TEMPLATE_POLICY.getValue());
                if (metadataTemplatePolicy != null) {
                    metadataTemplateConsumptionProperties.setMetadataTemplatePolicy(metadataTemplatePolicy);
                    // A default template is needed for the prior flag to apply. With protocol
                    // enabling and a "never" policy, a blank default turns it off. With no policy
                    // attribute, the flag stays as read.
                    if (isMetadataTemplatePrior && metadataTemplatePolicy.equals("never") && StringUtils.isBlank(defaultMetadataTemplate)) {
                        isMetadataTemplatePrior = false;
                    }
                }
            } else {
                // Without protocol enabling, the prior flag is kept only when a default template
                // survived the lookup above.
                if (isMetadataTemplatePrior && StringUtils.isBlank(defaultMetadataTemplate)) {
                    isMetadataTemplatePrior = false;
                }
            }

            metadataTemplateConsumptionProperties.setMetadataTemplateEnabledByProtocol(isMetadataTemplateEnabledByProtocol);
            metadataTemplateConsumptionProperties.setMetadataTemplatePrior(isMetadataTemplatePrior);
            ep.setMetadataTemplateConsumption(metadataTemplateConsumptionProperties);
        }
    }

    private void importFtpCommandSet(Element element, FtpExchangePoint pt) {
        Element commandSetElement = element.element(ProfileConstant.COMMAND_SET.getValue());
        if (commandSetElement == null) {
            return;
        }
        String commandSet = commandSetElement.attributeValue(ProfileConstant.FILE_PATH_ATTR.getValue());
        if (logger.isDebugEnabled()) {
            logger.debug("Importing FTP Command set: " + commandSet);
        }
        // A missing attribute leaves the command set path unchanged, while an empty one is stored
        // as an empty string. The debug line above runs first, so it also logs null.
        if (commandSet == null) {
            return;
        }
        pt.setCommandSetConfigPath(commandSet.trim());
    }

    private void importFtpConsumptionOrder(Element element, FtpExchangePoint pt) {
        String processingModeValue = util.getChildElementTextTrim(element, ProfileConstant.CONSUMPTION_ORDER, false);
        if (StringUtils.isBlank(processingModeValue)) {
            processingModeValue = FtpProcessingMode.USE_DEFAULT.toString();
        }
        // valueOf is case-sensitive and throws IllegalArgumentException for a name that is not an
        // FtpProcessingMode constant. A blank value maps to USE_DEFAULT.
        FtpProcessingMode processingMode = FtpProcessingMode.valueOf(processingModeValue);
        pt.setFtpProcessingMode(processingMode);
    }

    protected BusinessProtocol[] importFtpCommon(Element transportElement, boolean isIntegration, boolean isConsumer, String parseType, Element xmlRoutings, Party party) {
        FtpExchangePoint pt = buildFtpExchangePoint(transportElement, party, isIntegration, isConsumer);
        BusinessProtocol[] bps = getAndAssociateBizProtocols(isConsumer, pt, parseType, xmlRoutings,
                transportElement, isIntegration);

        // The built exchange point is processed; for non-consumers it is also the first protocol's
        // exchange point.
        return processExchangePoints(pt, details, importMode);
    }

    protected FtpExchangePoint buildFtpExchangePoint(Element transportElement, Party party, boolean isIntegration, boolean isConsumer) {
        SocketSecurity socketSecurity = SocketSecurity.getInstance(transportElement);

        // The FTPS subclass is chosen only when the transport element yields socket security;
        // every FTPS-only step below depends on this choice.
        FtpExchangePoint pt = socketSecurity == null ? new FtpExchangePoint() : new FtpsExchangePoint();

        retrieveAndSetFriendlyNameIfNotSet(transportElement, pt, details);

        // This fills ftpUrl, ftpInboxDir, ftpTempFileExtension, ftpUseInbox and ftpUseDebounce, so
        // it must run before the setters below read those fields.
        importGenericFtpSettings(transportElement, true);
        pt.setUrl(ftpUrl);
        pt.setUseInbox(ftpUseInbox);
        pt.setInboxPath(ftpInboxDir);
        pt.setTempFileExtension(ftpTempFileExtension);
        pt.setUseDebounce(ftpUseDebounce);

        if (isConsumer) {
            Element filter = transportElement.element(ProfileConstant.FILTER.getValue());
            pt.setFilterOption(util.getAttributeBoolValue(filter, ProfileConstant.FILTER_CONDITION, false));        //filter condition
            pt.setFilterConditions(util.getChildElementTextTrim(filter, ProfileConstant.FILTER_PATTERN, false));     //filter pattern
            pt.setNegativeFilterOption(util.getChildElementBoolValue(filter, ProfileConstant.FILTER_NEGATIVE, false));     //inverse filter setting

            // For a consumer with no party, addSecurity runs here with no socket security and
            // again near the end of this method with the element's socket security.
            if(party == null) {
                addSecurity(pt, util.getChildElementTextTrim(transportElement, ProfileConstant.USERNAME, false),
                        util.getPassword(transportElement), /* for ftp */ null, null);
            }
        }

        // some stuff only applies to FTPS
        String transferType = util.getChildElementTextTrim(transportElement, ProfileConstant.TRANSFER_TYPE, true);
        String mode = util.getChildElementTextTrim(transportElement, ProfileConstant.MODE, true);
        String useImplicitSSL = util.getChildElementTextTrim(transportElement, ProfileConstant.CLIENT_IMPLICIT_SSL, true);
        pt.setPassive(ProfileConstant.PASSIVE.getValue().equals(mode));
        // Only a mode equal to the PASSIVE constant's value means passive. Any other value means
        // active, and only then are active ports read.
        if (!ProfileConstant.PASSIVE.getValue().equals(mode)) {
            pt.setActivePorts(util.getChildElementTextTrim(transportElement, ProfileConstant.ACTIVE_PORTS, false));
        }
        // parseBoolean gives true only for "true" in any letter case; null or other text gives
        // false.
        pt.setUseImplicitSSL(Boolean.parseBoolean(useImplicitSSL));

        if (pt instanceof FtpsExchangePoint) {
            ((FtpsExchangePoint) pt).setOverrideCipherSuites(
                    Boolean.parseBoolean(util.getChildElementTextTrim(transportElement,
                    ProfileConstant.OVERRIDE_SSL, false)));
            importSSLCipherSuites(transportElement, (FtpsExchangePoint) pt, pt.getFriendlyName());
        }
        if (ProfileConstant.BINARY.equals(transferType)) {
            // "I" selects binary (image) and "A" selects ASCII in FTP terms. The ASCII variants
            // differ only in the line separator: "" for plain ASCII, "\n" for LF and "\r\n" for
            // CRLF.
            pt.setType(FtpType.fromProtocolArg("I"));
        } else if (ProfileConstant.ASCII.equals(transferType)) {
            pt.setType(FtpType.fromProtocolArg("A"));
            pt.setLineSeparator("");
        } else if (ProfileConstant.ASCII_LF.equals(transferType)) {
            pt.setType(FtpType.fromProtocolArg("A"));
            pt.setLineSeparator("\n");
        } else if (ProfileConstant.ASCII_CRLF.equals(transferType)) {
            pt.setType(FtpType.fromProtocolArg("A"));
            pt.setLineSeparator("\r\n");
        } else {
            // An unknown or missing transfer type does not fail the import; it falls back to
            // binary with a warning.
            details.warn("Unexpected value \"" + transferType + "\" found for FTP \"TransferType\" in profile; defaulting to BINARY");
            pt.setType(FtpType.fromProtocolArg("I"));
        }
        pt.setIntegration(isIntegration);
        // The user command list starts empty, and importUserCommands fills it near the end of this
        // method.
        pt.setUserCommands(new ArrayList<>(0));
        // Each optional attribute uses the exchange point's current value as its default, so a
        // missing attribute keeps the existing setting.
        pt.setConnectTimeout(
                util.getAttributeSecsValue(transportElement, ProfileConstant.CONNECT_TIMEOUT_SECS, pt.getConnectTimeout()));
        pt.setReadTimeout(
                util.getAttributeSecsValue(transportElement, ProfileConstant.READ_TIMEOUT_SECS, pt.getReadTimeout()));
        pt.setAttemptRestarts(
                util.getAttributeBoolValue(transportElement, ProfileConstant.ATTEMPT_RESTARTS, pt.isAttemptRestarts()));
        Element attemptRestartsEl = transportElement.element(ProfileConstant.ATTEMPT_RESTARTS.getValue());
        // The restart sub-settings are read only when the attempt-restarts element exists. The
        // time-to-live is in minutes and may be fractional; 1.5 means a minute and a half.
        if (attemptRestartsEl != null) {
            pt.setRestartableMinBytes(
                    util.getAttributeIntValue(attemptRestartsEl, ProfileConstant.RESTARTABLE_MIN_BYTES,
                            pt.getRestartableMinBytes()));
            pt.setTempFileTimeToLive(UnitOfTime.createMinutes(
                    util.getAttributeFloatValue(attemptRestartsEl, ProfileConstant.TEMP_FILE_MINUTES_TO_LIVE,
                            pt.getTempFileTimeToLive().toMinutes())));
        }
        pt.setPreserveFilename(
                util.getAttributeBoolValue(transportElement, ProfileConstant.PRESERVE_FILENAME, pt.preserveFilename()));

        // Duplicate Settings
        String preserveMode = util.getAttributeStringValue(transportElement, ProfileConstant.OVERWRITE_IF_DUPLICATE,
                pt.getPreserveMode().getDescription());
        pt.setPreserveFilenameMode(FileNamePreserveMode.fromImportAttributeValue(preserveMode));

        String deleteAfterDownload = transportElement.attributeValue(ProfileConstant.DELETE_AFTER_DOWNLOAD.getValue());
        // The delete-after-download setting changes only when the attribute is non-blank. Any text
        // other than "true" in any letter case sets it to false.
        if (StringUtils.isNotBlank(deleteAfterDownload)) {
            pt.setDeleteAfterDownload(Boolean.valueOf(deleteAfterDownload));
        }

        String deliveryCustom = util.getChildElementText(transportElement, ProfileConstant.DELIVERY_FILENAME_CUSTOM, false);
        // A blank rename pattern is stored as read. A non-blank one is stored only if the parser
        // accepts it; otherwise the previous value stays and a warning is added.
        if (!StringUtils.isBlank(deliveryCustom)) {
            if (!UserDefStringParser.testPattern(deliveryCustom, true)) {
                details.warn("not importing file rename pattern, error found in: " + deliveryCustom);
            } else {
                pt.setUserDefDeliveryFilename(deliveryCustom);
            }
        } else {
            pt.setUserDefDeliveryFilename(deliveryCustom);
        }

        String duplicateCustom = util.getChildElementText(transportElement, ProfileConstant.DUPLICATE_FILENAME_CUSTOM, false);
        // This follows the same rule as the delivery pattern, checked with the duplicate-rename
        // parser.
        if (!StringUtils.isBlank(duplicateCustom)) {
            if (!UserDefStringParser.testDuplicateRenamePattern(duplicateCustom, true)) {
                details.warn("not importing duplicate file rename pattern, error found in: " + duplicateCustom);
            } else {
                pt.setUserDefDuplicateFilename(duplicateCustom);
            }
        } else {
            pt.setUserDefDuplicateFilename(duplicateCustom);
        }

        pt.setFixOutputFilenames(
                util.getAttributeBoolValue(transportElement, ProfileConstant.FIX_OUTPUT_FILE_NAMES, pt.fixOutputFilenames()));

        importUserCommands(transportElement, pt);
        importFtpCommandSet(transportElement, pt);
        if (isConsumer) {
            importFtpConsumptionOrder(transportElement, pt);
        }
        addSecurity(pt, util.getChildElementTextTrim(transportElement, ProfileConstant.USERNAME, false),
                util.getPassword(transportElement), socketSecurity, party);
        // Raw consumption properties are added only for consumers not bound to a local party.
        if (isConsumer && (party == null || !party.isLocal())) {
            addRawConsumptionProperties(pt);
        }

        // The exchange point is persisted in the current entity manager before it is returned.
        PersistenceUtil.currentEntityManager().persist(pt);
        return pt;
    }
  
  private void importUserCommands(Element transportElement,
                                  FtpExchangePoint pt)
  {
    Element userCommandsElement = transportElement.element( ProfileConstant.USER_COMMANDS.getValue() );
    if( userCommandsElement == null )
    {
      return;
    }
    
    List<String> userCmds = new ArrayList< String>();
    for(Iterator it = userCommandsElement
             .elementIterator( ProfileConstant.USER_COMMAND.getValue() );
        it.hasNext(); )
    {
      Element cmdElement = (Element)it.next();
      if( cmdElement == null )
      {
        continue;
      }
      String cmd = cmdElement.getText().trim();
      // Commands that are blank after trimming are skipped.
      if( StringUtils.isBlank( cmd ) )
      {
        continue;
      }
      
      if( logger.isDebugEnabled() )
      {
        logger.debug( "Importing FTP user command: " + cmd );
      }
      
      userCmds.add( cmd );
    }

    // With no usable commands, setUserCommands is never called and the exchange point keeps
    // whatever commands it had.
    if( userCmds.size() != 0 )
    {
      pt.setUserCommands( userCmds );
    } 
  }
    
  protected BusinessProtocol[] importSftpCommon( Element transportElement,
                                                 boolean isIntegration, 
                                                 boolean isConsumer,
                                                 String parseType, 
                                                 Element xmlRoutings )
  {
    SftpExchangePoint pt = buildSftpExchangePoint(transportElement, isIntegration, isConsumer);
    if(pt != null )
    {
      BusinessProtocol[] bps = getAndAssociateBizProtocols(isConsumer, pt, parseType,
                                                           xmlRoutings, transportElement,
                                                           isIntegration);
      return processExchangePoints(pt, details, importMode);
    }
    else
    {
      //some problem occurs while building the exchange point return limited bizprotocol array
      return new BusinessProtocol[0];
    }

  }

  protected SftpExchangePoint buildSftpExchangePoint(Element transportElement, boolean isIntegration, boolean isConsumer) 
  {
    SftpExchangePoint pt = new SftpExchangePoint();
    retrieveAndSetFriendlyNameIfNotSet(transportElement, pt, details);
    
    // Fills the ftp* fields read on the next lines, so it must run first. Passing false gives the
    // "sftp" scheme.
    importGenericFtpSettings( transportElement, false );
    pt.setUrl(ftpUrl);
    pt.setUseInbox(ftpUseInbox);
    pt.setInboxPath(ftpInboxDir);
    pt.setTempFileExtension(ftpTempFileExtension);
    pt.setUseDebounce(ftpUseDebounce);
    
    if( isConsumer )
    {
      importFilter(transportElement, pt);
    }
    
    try
    {
      // Unset attributes fall back to 32768 here. The settings that follow fall back to the
      // exchange point's current values, so its own defaults survive.
      pt.setBlockSize(util.getAttributeIntValue(transportElement,
          ProfileConstant.MAXIMUM_BLOCK_SIZE, 32768));
      pt.setEncodedHostPublicKey(util.getChildElementText(transportElement,
          ProfileConstant.ENCODED_HOST_PUBLIC_KEY, true));
      pt.setIntegration(isIntegration);
    
      pt.setReadTimeout(util.getAttributeSecsValue(transportElement,
          ProfileConstant.READ_TIMEOUT_SECS, pt.getReadTimeout()));
    
      pt.setPreserveFilename(util.getAttributeBoolValue(transportElement, 
                                                    ProfileConstant.PRESERVE_FILENAME,
                                                    pt.preserveFilename()));
      pt.setOverwriteIfDuplicate(util.getAttributeBoolValue(transportElement,
          ProfileConstant.OVERWRITE_IF_DUPLICATE,
          pt.overwriteIfDuplicate()));
      pt.setFixOutputFilenames(util.getAttributeBoolValue(transportElement,
          ProfileConstant.FIX_OUTPUT_FILE_NAMES,
          pt.fixOutputFilenames()));
      
      
      // Must run before the authentication flags below, because hasUsernamePasswordCredentials
      // reads the credentials set here.
      addSecurity(pt, 
                  util.getChildElementTextTrim(transportElement, ProfileConstant.USERNAME, false),
                  util.getPassword(transportElement),
                  null,
                  null);

      pt.setPublicKeyAuthentication(util.getAttributeBoolValue(transportElement,
          ProfileConstant.PUBLIC_KEY_AUTH, false ) );
      // Defaults to true when the attribute is absent.
      pt.setDeleteAfterDownload( 
          util.getAttributeBoolValue(transportElement, 
              ProfileConstant.DELETE_AFTER_DOWNLOAD, true));
      pt.setHostBasedAuthentication( util.getAttributeBoolValue( transportElement, ProfileConstant.HOST_BASED_AUTH, false ) );
      // Password authentication is on when the attribute says true, or when the attribute is
      // absent and the exchange point already carries a non-blank username. This relies on
      // addSecurity having run first.
      pt.setPasswordAuthentication( 
              util.getAttributeBoolValue(transportElement, 
                  ProfileConstant.PASSWORD_AUTH, false)
                  || 
                  (transportElement.attributeValue(ProfileConstant.PASSWORD_AUTH.getValue()) == null && this.hasUsernamePasswordCredentials( pt )));

      // If no authentication method ended up enabled but a username exists, password
      // authentication is forced on, so an exchange point with a username always keeps at least
      // one method.
      if( this.isEitherPassAuthOrKeypairAuth( pt ) )
      {
        pt.setPasswordAuthentication( true );
      }
      //check if there is anything from attr or element
      String keyUser = util.getChildElementTextTrim(transportElement, ProfileConstant.KEY_USER_NAME_ELEMENT, false);
      // The element form of the key user name takes precedence. The attribute is used only when
      // the element text is blank.
      if(StringUtils.isBlank(keyUser))
      {
        keyUser = transportElement.attributeValue( ProfileConstant.KEY_USER_NAME.getValue() );
      }
      pt.setKeyUserName(keyUser);
    
      addPrivateSecurity(pt, transportElement);
      // Raw consumption properties apply only to consumers whose party is absent or not local.
      if( isConsumer && ( party == null || !party.isLocal() ) )
      {
        addRawConsumptionProperties(pt);
      }
      
      // Boolean.parseBoolean yields false for a missing value or for anything other than "true"
      // (case-insensitive).
      pt.setOverrideSSH(Boolean.parseBoolean(util.getChildElementTextTrim(transportElement, ProfileConstant.OVERRIDE_SSH, false))); 
    
      importSshCipherSuites(transportElement, pt); 
      
      // Integration exchange points never get an owning party.
      if( !pt.isIntegration() && party != null )
      {
        pt.setOwningParty( party );
      }
      
      // Persisting is the last step inside the try, so an SftpExchangePointException thrown
      // earlier leaves nothing persisted here.
      PersistenceUtil.currentEntityManager().persist( pt );
    }
    catch(SftpExchangePointException e)
    {
      this.details.warn("SFTP transport not imported: " + e);
      // A null result makes importSftpCommon return an empty array instead of failing the whole
      // import.
      pt = null;
    }
    return pt;
  }
  
  private boolean isEitherPassAuthOrKeypairAuth( SftpExchangePoint pt )
  {
    return (!pt.isPasswordAuthentication() && !pt.isPublicKeyAuthentication() && !pt.isHostBasedAuthentication() && this.hasUsernamePasswordCredentials( pt ));
  }

  private void importFilter(Element transportElement, SftpExchangePoint pt)
  {
    Element filter = transportElement.element(ProfileConstant.FILTER.getValue());
    pt.setFilterOption(util.getAttributeBoolValue(filter, ProfileConstant.FILTER_CONDITION, false));
    pt.setFilterConditions(util.getChildElementTextTrim(filter, ProfileConstant.FILTER_PATTERN, false));
    pt.setNegativeFilterOption(util.getChildElementBoolValue(filter, 
        ProfileConstant.FILTER_NEGATIVE, false));
  }
  
  /**
   * Imports the selected, available ciphers, to the database. Associates the
   * selected ciphers to the {@link SftpExchangePoint} or SSH server settings
   */
  protected void importSshCipherSuites( Element transportElement, CipherSuiteConfigurable pt )
  {
    this.importAvailableCiphers(transportElement);
    this.importSelectedCiphers(transportElement, pt);
  }

  /**
   * Persists each available SSH cipher of the transport element that is not yet known.
   **/
  private void importAvailableCiphers( Element transportElement ) 
  {
    Element availableCiphersElement = transportElement.element( ProfileConstant.RESTRICTED_AVAILABLE_SSH_CIPHERS.getValue() );
    if (availableCiphersElement != null)
    {    
      List<Node> availableCipherSuites = availableCiphersElement.elements();
      
      if ( availableCipherSuites != null )
      {
        for ( Node availableSSHCiphersString : availableCipherSuites )
        {
          // Only names not yet stored are persisted. A known name leaves the stored entity
          // untouched.
          if(RestrictedAvailableCiphers.getByName(availableSSHCiphersString.getStringValue()) == null )
          {
            //import the Restricted Available Ciphers element and persist. 
            RestrictedAvailableCiphers cipherObject = new RestrictedAvailableCiphers();
            cipherObject.setCipherSuitesName(availableSSHCiphersString.getStringValue());          
            PersistenceUtil.currentEntityManager().persist( cipherObject );
          }
        }
      }
    }
  }

  /**
   * Imports the selected ciphers and associates them to the
   * {@link SftpExchangePoint} or SSH server settings
   **/
  private void importSelectedCiphers(Element transportElement, CipherSuiteConfigurable pt)
  {
    Element selectedSSHCiphersElement = transportElement.element( ProfileConstant.SELECTED_SSH_CIPHERS.getValue() );
    if (selectedSSHCiphersElement != null)
    {

      List<Node> selectedSSHCiphers = selectedSSHCiphersElement.elements();
      if ( selectedSSHCiphers != null )
      {
        for ( Node selectedSSHCiphersString : selectedSSHCiphers )
        {
          // Unlike the SSL path, no FIPS check is applied here. An unknown name becomes a new,
          // unpersisted entity that is attached to the exchange point.
          RestrictedAvailableCiphers cipherObject = RestrictedAvailableCiphers.getByName(selectedSSHCiphersString.getStringValue());
          if ( cipherObject == null )
          {
            cipherObject = new RestrictedAvailableCiphers();
            cipherObject.setCipherSuitesName(selectedSSHCiphersString.getStringValue());            
          }
          pt.addCipherSuite( cipherObject );
        }
      }
    }
  }
  
  /**
   * Imports the Restricted Available Ciphers Suites element and persist.
   * 
   * @param availableCiphersElement 
   *            {@link RestrictedAvailableCipherSuite} element.
   */ 
  protected void importAvailableSSLCiphers(Element availableCiphersElement)
  {
    if ( availableCiphersElement != null )
    {
      List<Node> availableCipherSuites = availableCiphersElement.elements();

      if ( availableCipherSuites != null )
      {
        for ( Node availableSSLCipherSuitesString : availableCipherSuites )
        {
          // Names already known are skipped before any filtering, so a known "_DHE_" cipher is
          // never added to the rejected set. Names without "RSA", or containing "NULL" or "ECDH_",
          // are dropped silently. "TLS_ECDHE_RSA_..." passes this check because it contains
          // "ECDHE_", not "ECDH_".
          if ( RestrictedAvailableCipherSuite.getByName(availableSSLCipherSuitesString.getStringValue()) == null 
            && !isCipherNullOrEcdh(availableSSLCipherSuitesString.getStringValue()) )
          {
            // In FIPS mode, new "_DHE_" names are collected for a warning instead of being
            // persisted.
            if (isFipsUnsupportedCipher(availableSSLCipherSuitesString.getStringValue()))
            {
              rejectedAvailableCiphers.add(availableSSLCipherSuitesString.getStringValue());
              continue;
            }
            // import and persist
            RestrictedAvailableCipherSuite cipherSuitesObject = new RestrictedAvailableCipherSuite();
            cipherSuitesObject.setCipherSuitesName(availableSSLCipherSuitesString.getStringValue());
            PersistenceUtil.currentEntityManager().persist( cipherSuitesObject );
          }
        }
      }
    }
  }

  /**
   * Imports the available SSL cipher suites of a transport or server element and adds the selected
   * ones to the target, warning of those that FIPS mode rejects.
   */
  protected void importSSLCipherSuites(Element transportElement, CipherSuiteConfigurable target, String transportInfo)
  {
    Element availableCiphersElement = transportElement.element(
            ProfileConstant.RESTRICTED_AVAILABLE_SSL_CIPHER_SUITES.getValue());
    importAvailableSSLCiphers(availableCiphersElement);

    Element selectedSSLCiphersElement = transportElement.element(
            ProfileConstant.SELECTED_SSL_CIPHER_SUITES.getValue());
    // Rejected suites are collected so they can be reported together. The last argument
    // tells the warning whether no cipher suite was accepted at all.
    Set<String> rejectedSelectedCiphers = new HashSet<String>();
    boolean accepted = false;
    if (selectedSSLCiphersElement != null) {
        List<Node> selectedSSLCipherSuites = selectedSSLCiphersElement.elements();
        if (selectedSSLCipherSuites != null) {
            for (Node selectedSSLCipherSuitesString : selectedSSLCipherSuites) {
                RestrictedAvailableCipherSuite cipherSuitesObject = importSelectedSSlCipher(
                        selectedSSLCipherSuitesString);
                if (cipherSuitesObject == null) {
                    rejectedSelectedCiphers.add(selectedSSLCipherSuitesString.getStringValue());
                } else {
                    target.addCipherSuite(cipherSuitesObject);
                    accepted = true;
                }
            }
        }
    }
    warnRejectedSelectedCiphers(rejectedSelectedCiphers, transportInfo, !accepted);
  }

  /**
   * Imports the selected cipher and returns it as a {@link RestrictedAvailableCipherSuite},
   * or null if it is not supported in FIPS mode
   **/
  protected RestrictedAvailableCipherSuite importSelectedSSlCipher(Node selectedSSLCipherSuitesString)
  {
    // A name already known is returned even in FIPS mode. Only an unknown "_DHE_" name gives null.
    RestrictedAvailableCipherSuite cipherSuitesObject = RestrictedAvailableCipherSuite
      .getByName(selectedSSLCipherSuitesString.getStringValue());

    if ( cipherSuitesObject == null )
    {
      if (isFipsUnsupportedCipher(selectedSSLCipherSuitesString.getStringValue()))
      {
        return null;
      }
      // The new object is not persisted here.
      cipherSuitesObject = new RestrictedAvailableCipherSuite();
      cipherSuitesObject.setCipherSuitesName(selectedSSLCipherSuitesString.getStringValue());
    }
    return cipherSuitesObject;
  }

  protected void warnRejectedSelectedCiphers(Set<String> rejectedSelectedCiphers, String transportInfo, boolean emptyOverride)
  {
    // An empty set produces no warning at all. Each rejected name is followed by "; ".
    if (!rejectedSelectedCiphers.isEmpty())
    {
      StringBuilder warnMessage = new StringBuilder("Unsupported FIPS ciphers not imported to the selected list for ");
      warnMessage.append(transportInfo);
      warnMessage.append(": ");
      for (String rejectedCipher : rejectedSelectedCiphers)
      {
        warnMessage.append(rejectedCipher);
        warnMessage.append("; ");
      }
      if (emptyOverride)
      {
        warnMessage.append("\nThere are no more valid ciphers selected for override. Please review configuration for this Transport Server.");
      }
      details.warn(warnMessage.toString());
    }
  }

  private boolean isCipherNullOrEcdh(String cipher)
  {
    // Also returns true for any name without "RSA", not only for NULL or ECDH names.
    return (!cipher.contains("RSA") || cipher.contains("NULL") || cipher.contains("ECDH_"));
  }

  private boolean isFipsUnsupportedCipher(String cipher)
  {
    return Crossworks.getInstance().isFipsMode() && cipher.contains("_DHE_");
  }

  private boolean hasUsernamePasswordCredentials( ExchangePoint ep )
  {
    // Any missing link (security, credentials, username credentials) or a blank username yields
    // false.
    ExchangePointSecurity eps = ep.getExchangePointSecurity();
    if ( eps == null )
    {
      return false;
    }
    Credentials credentials = eps.getCredentials();
    if( credentials == null )
    {
      return false;
    }
    UsernamePasswordCredentials upc = credentials.getUsernamePasswordCredentials();
    return upc != null ? StringUtils.isNotBlank( upc.getUsername() ) : false;
  }
  
  private void importGenericFtpSettings(Element transportElement, boolean isFtp) 
  {
    String host = util.getChildElementTextTrim( transportElement, ProfileConstant.HOST, true );
    String ftpPickupDir = util.getChildElementTextTrim( transportElement, ProfileConstant.PICKUP_DIR, true );
    
    Element tempDirElement = transportElement.element( "TempDir" );
    
    if( tempDirElement == null )
    {
      if( logger.isDebugEnabled() )
      {
        logger.debug( "Expected element missing for FTP transport: TempDir; using defaults" );  
      }
      ftpInboxDir = "inbox";
      ftpUseInbox = true;
    }
    else
    {
      ftpInboxDir = tempDirElement.getText().trim();
      // The text "N/A" is treated like an unnamed directory and falls back to "inbox".
      if( "N/A".equals( ftpInboxDir ) )
      {
        ftpInboxDir = "inbox";
      }
      // Only use="false" turns the inbox off; a missing or other value keeps it on.
      ftpUseInbox = !"false".equals( tempDirElement.attributeValue( "use" ) );
    }    
    
    // Debounce is on only when the pickup directory differs from the inbox directory. For example,
    // pickup "inbox" with no TempDir element gives inbox "inbox", so debounce is off.
    ftpUseDebounce = !ftpPickupDir.equals( ftpInboxDir );
    
    int port = util.getChildElementIntValue( transportElement, ProfileConstant.PORT, isFtp ? 21 : 22 );
    
    StringBuilder baseUrl = new StringBuilder(); 
    baseUrl.append( isFtp ? "ftp" : "sftp" )
           .append( "://" )
           .append( host )
           .append( ":" )
           .append( port );

    if( StringUtils.isNotBlank( ftpPickupDir ) )
    {
      baseUrl.append( "/" )
             .append( ftpPickupDir );
    }

    ftpUrl = baseUrl.toString();
    ftpTempFileExtension = util.getChildElementTextTrim( transportElement, ProfileConstant.TEMP_FILE_EXT, false );
    if( ftpTempFileExtension.isEmpty() )
    {
      ftpTempFileExtension = ".tmp";
    }
  }
  
  private BusinessProtocol[] getAndAssociateBizProtocols(boolean isConsumer,
                                                 ExchangePoint pt,
                                                 String parseType,
                                                 Element xmlRoutings, 
                                                 Element transportElement, 
                                                 boolean isIntegration)
  {
    if( logger.isDebugEnabled() )
    {
      logger.debug("in getAndAssociateBizProtocols [" + pt.getFriendlyName() +
                                         "], isConsumer [" + isConsumer + 
                                         "], parseType [" + parseType + 
                                         "], isIntegration [" + isIntegration + "]" );
    }
    // Consumers get pickup parsing rules instead of business protocols, so the caller receives an
    // empty array.
    if( isConsumer )
    {
      // Ignore bizprotocols; set pickup parsing rules.
      util.setPickupParsingRules( pt, parseType, xmlRoutings );
      //return an empty bizprotocol array
      return new BusinessProtocol[0];
    }
    else
    {
      String transportId = transportElement.attributeValue( "transportId" );
      // Integration transports fall back to the raw protocol. Otherwise there is no default.
      String defaultBizProtocol = isIntegration ? ProfileConstant.RAW_PROTOCOL.getValue() : null;
      BusinessProtocol[] bps = getBizProtocols( transportId, defaultBizProtocol );
      addExchangePointToBusinessProtocols( pt, bps, isIntegration );
      return bps;
    }
  }
  
  protected void addExchangePointToBusinessProtocols( ExchangePoint pt, BusinessProtocol[] bps )
  {
    this.addExchangePointToBusinessProtocols( pt, bps, false );
  }

  protected void addExchangePointToBusinessProtocols( ExchangePoint pt, BusinessProtocol[] bps, boolean isIntegration )
  {
    // A null or empty array does nothing, and addBusinessProtocolProperties is not called either.
    if( bps == null || bps.length < 1 )
    {
      return;
    }
    
    // The first protocol takes the given exchange point itself. Its consumption properties are
    // stamped with that protocol's type and version.
    bps[0].setIntegration(isIntegration);
    bps[0].setExchangePoint( pt );
    if(pt.getConsumptionProps() != null)
    {
      pt.getConsumptionProps().setBusinessProtocolType(bps[0].getType());
      pt.getConsumptionProps().setBusinessProtocolVersion(bps[0].getVersion());  
    }
    PersistenceUtil.currentEntityManager().persist( bps[0] );
    PersistenceUtil.currentEntityManager().persist( pt );
    if( logger.isDebugEnabled() )
    {
      logger.debug( "exchange [" + pt.getFriendlyName() + ":" + pt.getTransportType() +
                    "] added to protocol [" + bps[0].getName() + ":" + bps[0].getType() + "]" );
    }
    
    // every further protocol gets its own copy of the exchange point
    for( int i = 1; i < bps.length; i++ )
    {
      // Each further protocol gets its own copy. For example, three protocols mean the original
      // plus two copies, and six persists in total.
      ExchangePoint theCopy = (ExchangePoint)pt.copy();
      bps[i].setIntegration(isIntegration);
      bps[i].setExchangePoint( theCopy );
      PersistenceUtil.currentEntityManager().persist( bps[i] );
      PersistenceUtil.currentEntityManager().persist( theCopy );
    }
    addBusinessProtocolProperties();
  }
  
  protected BusinessProtocol[] importMQCommon( Element transportElement, 
                                      boolean isIntegration, 
                                      boolean isConsumer,
                                      String parseType, 
                                      Element xmlRoutings )
  {

    MQSeriesExchangePoint pt = buildMQSeriesExchangePoint(transportElement, isIntegration, isConsumer);
    // The protocol array is not used here. The result comes from processExchangePoints on the
    // built exchange point.
    getAndAssociateBizProtocols(isConsumer, pt, parseType,
                                xmlRoutings, transportElement, isIntegration);
    return processExchangePoints( pt, details, importMode);
  }



	/**
	 * Helper function to parse an MQSeries Exchange Point.
	 *
	 * @param transportElement
	 *            Xml MQ Series transport.
	 * @param isIntegration
	 *            Whether the exchange point is an Integration Exchange Point.
	 * @param isConsumer
	 *            Add consumption properties only if the exchange point is a
	 *            consumer.
	 */
	protected MQSeriesExchangePoint buildMQSeriesExchangePoint(Element transportElement, boolean isIntegration, boolean isConsumer) {
		MQSeriesExchangePoint pt;

		// CLIENT_CONNECT element is new. Older profiles did not export them
		boolean clientConnect = util.getChildElementBoolValue(transportElement, ProfileConstant.CLIENT_CONNECT, true);

		String host = util.getChildElementTextTrim(transportElement, ProfileConstant.HOST , true);
		int port = util.getChildElementIntValue(transportElement, ProfileConstant.PORT, 1414);

		Element usernameElement = transportElement.element(ProfileConstant.USERNAME.getValue());
		String username = (usernameElement != null ) ? usernameElement.getText() : null;

		if ( logger.isDebugEnabled() )
			logger.debug("MQSeriesTransport: host=" + host + ", port=" + port + ", username=" + username);

		Element passwordElement = transportElement.element(ProfileConstant.PASSWORD.getValue());
		// The password is read only when a PASSWORD element is present; otherwise it stays null.
		String password = (passwordElement != null) ? util.getPassword(transportElement) : null;
		boolean useMultiInstanceQueueMgr = util.getChildElementBoolValue(transportElement, ProfileConstant.MULTI_INSTANCE_QMGR, false);

		String standbyMQServerHost = null;

		// The standby host is read and set only when multi-instance is enabled, so a standby host
		// in the XML is ignored otherwise.
		if (useMultiInstanceQueueMgr) {

			standbyMQServerHost = util.getChildElementTextTrim(transportElement, ProfileConstant.MQ_STANDBY_HOST, false);

		}

		String queueManager = util.getChildElementTextTrim(transportElement, ProfileConstant.QUEUE_MANAGER, true);
		String queue = util.getChildElementTextTrim(transportElement, ProfileConstant.QUEUE, true);
		String channel = util.getChildElementTextTrim(transportElement, ProfileConstant.CHANNEL, true);

		boolean dataConvert = util.getChildElementBoolValue(transportElement, ProfileConstant.DATA_CONVERSION, true);

		// Find out the CCSID settings if UseCCSID is enabled
		// CCSID 819 is the default value.
		int CCSID = util.getChildElementIntValue(transportElement, ProfileConstant.CCSID, 819);

		boolean segmentation = util.getChildElementBoolValue(transportElement, ProfileConstant.SEGMENTATION, false);
		String segment_type = util.getChildElementText(transportElement, ProfileConstant.SEGMENTATION_TYPE, true);
		int segment_size = util.getChildElementIntValue(transportElement, ProfileConstant.SEGMENT_SIZE, 4000000);
		int persistence = util.getChildElementIntValue(transportElement, ProfileConstant.PERSISTENCE, 2);

		// Any element name other than the plain MQSeries transport builds the SSL subclass. The
		// SSL flag and cipher suite below depend on that choice.
		if ( transportElement.getName().equals(ProfileConstant.MQSERIES_TRANSPORT.getValue()) )
			pt = new MQSeriesExchangePoint();
		else
			pt = new MQSeriesSslExchangePoint();

		retrieveAndSetFriendlyNameIfNotSet(transportElement, pt, details);

		pt.setClientModeEnabled(clientConnect);
		pt.setHost(host);
		pt.setPort(port);
		pt.setMultiInstanceEnabled(useMultiInstanceQueueMgr);

		if (useMultiInstanceQueueMgr)
			pt.setStandByHost(standbyMQServerHost);

		pt.setQueueManager(queueManager);
		pt.setQueueName(queue);
		pt.setChannel(channel);
		pt.setConvertUsingCCSID(dataConvert);
		pt.setCharacterSet(CCSID);
		pt.setSegmentationModeEnabled(segmentation);
		pt.setSegmentationType(segment_type);
		pt.setSegmentationSize(segment_size);
		pt.setPersistenceMode(persistence);
		pt.setUrl("Queue " + queue + " on " + host);
		pt.setIntegration(isIntegration);

		// Only consumers get consumption properties, and they are always RAW, version 1.0.
		if (isConsumer) {
			addRawConsumptionProperties(pt);
		}

		addSecurity(pt, username, password, null, party);

		if ( pt instanceof MQSeriesSslExchangePoint ) {

			pt.setSSLEnabled(true);
			((MQSeriesSslExchangePoint)pt).setSSLCipherSuite(util.getChildElementTextTrim(transportElement, ProfileConstant.SSL_CIPHER_SUITE, false));

		} else
			pt.setSSLEnabled(false);

		// Persisted here, so every caller receives an exchange point already handed to the entity
		// manager.
		PersistenceUtil.currentEntityManager().persist(pt);

		return pt;

	}

	/**
	 * Imports a JMS exchange point from the XML.
	 *
	 * @param transportElement
	 *            the JMS exchange point transport XML.
	 * @param isIntegration
	 *            true, if the JMS exchange point is defined as Integration
	 * @param isConsumer
	 *            true, if the JMS exchange point is a consumer
	 * @param parseType
	 *            the has-many bindings type.
	 * @param xmlRoutings
	 *            leaves relevant to the has-many bindings.
	 */
	protected BusinessProtocol[] importJMSCommon(Element transportElement, boolean isIntegration, boolean isConsumer, String parseType, Element xmlRoutings) {

		return importJMSCommon(transportElement, isIntegration, isConsumer, parseType, xmlRoutings, false);

	}

	/**
	 * Imports a JMS exchange point from the XML.
	 *
	 * @param transportElement
	 *            the JMS exchange point transport XML.
	 * @param isIntegration
	 *            true, if the JMS exchange point is defined as Integration
	 * @param isConsumer
	 *            true, if the JMS exchange point is a consumer
	 * @param parseType
	 *            the has-many bindings type.
	 * @param xmlRoutings
	 *            leaves relevant to the has-many bindings.
	 * @param isXib
	 *            true if the JMS import is for a Xib exch point.
	 */
	protected BusinessProtocol[] importJMSCommon(Element transportElement, boolean isIntegration, boolean isConsumer, String parseType, Element xmlRoutings, boolean isXib) {

		JmsExchangePoint pt = buildJmsExchangePoint(transportElement, isIntegration, isConsumer, isXib);
		getAndAssociateBizProtocols(isConsumer, pt, parseType, xmlRoutings, transportElement, isIntegration);
		return processExchangePoints(pt, details, importMode);

	}

	/**
	 * Helper function for creation of a JMS Exchange Point.
	 *
	 * @param transportElement
	 * @param isIntegration
	 * @param isConsumer
	 *            Add consumption properties only if the exchange point is a
	 *            consumer.
	 */
	protected JmsExchangePoint buildJmsExchangePoint(Element transportElement, boolean isIntegration, boolean isConsumer) {

		return buildJmsExchangePoint(transportElement, isIntegration, isConsumer, false);

	}

	/**
	 * Helper function for creation of a JMS Exchange Point.
	 *
	 * @param transportElement
	 * @param isIntegration
	 * @param isConsumer
	 *            Add consumption properties only if the exchange point is a
	 *            consumer.
	 * @param isXib
	 *            Whether this is for a Xib exch point.
	 */
	protected JmsExchangePoint buildJmsExchangePoint(Element transportElement, boolean isIntegration, boolean isConsumer,	boolean isXib) {

		// The Xib variant is a JmsExchangePoint subclass, so all the JMS settings below apply to
		// it as well.
		JmsExchangePoint pt = (!isXib) ? new JmsExchangePoint() : new XibExchangePoint();

		retrieveAndSetFriendlyNameIfNotSet(transportElement, pt, details);

		String consumer = util.getChildElementTextTrim(transportElement, ProfileConstant.CONSUMER, true);

		String jmsUsername = util.getChildElementTextTrim(transportElement, ProfileConstant.USERNAME, false);

		if ( logger.isDebugEnabled() )
			logger.debug("JMSTransport: jmsUsername=" + jmsUsername);

		String jmsPassword = util.getPassword(transportElement);

		String jmsMessageType = util.getChildElementTextTrim(transportElement, ProfileConstant.TYPE, false);

		String receiveTimeout = util.getChildElementTextTrim(transportElement, ProfileConstant.RECEIVE_TIMEOUT, true);

		pt.setJmsQueue(consumer);

		// Credentials are created only for a non-blank username; a password without a username is
		// dropped.
		if ( StringUtils.isNotBlank(jmsUsername) )
			pt.setJmsCredentials(createCredentials(jmsUsername, jmsPassword));

		// A blank or missing message type defaults to "bytes".
		if ( StringUtils.isNotBlank(jmsMessageType) )
			pt.setJmsMessageType(jmsMessageType);
		else
			pt.setJmsMessageType("bytes");

		// A missing or non-integer timeout becomes 0; for example "30" gives 30 and "30s" gives 0.
		pt.setReceiveTimeout(StringUtil.isInteger(receiveTimeout) ? Integer.parseInt(receiveTimeout) : 0);

		pt.setQueueUtilClass(util.getChildElementTextTrim(transportElement, ProfileConstant.CLASS_NAME, true));

		// A "Custom" child element selects the custom queue utility settings; otherwise the
		// settings are read through JNDI. Each branch sets useJndi to match.
		Element customImpl = transportElement.element("Custom");
		if ( customImpl == null ) {

			importJMSJndi(transportElement, pt, isIntegration);

		} else {

			importJMSCustom(customImpl, pt);

		}

		importJMSCommonOptional(transportElement, pt);

		if ( isConsumer )
			addRawConsumptionProperties(pt);

		PersistenceUtil.currentEntityManager().persist(pt);

		return pt;

	}

	/**
	 * Helper function whenever creating any type of JMS exchange point. NOTE:
	 * The following fields are optional: TRANSACTED: Default is "false"
	 * OVERFLOW: may be omitted.
	 *
	 * @param transportElement
	 * @param pt
	 */
	private void importJMSCommonOptional(Element transportElement, JmsExchangePoint pt) {

		// The transacted flag is true only when the text passes StringUtil.isTrue. A missing
		// element leaves it false.
		pt.setUseTransactedQueue(StringUtil.isTrue(util.getChildElementTextTrim(transportElement, ProfileConstant.TRANSACTED_QUEUE, false)));

		Element overFlowFile = transportElement.element(ProfileConstant.OVER_FLOW_FILE.getValue());

		if ( overFlowFile != null ) {
			pt.useOverflowFile(true);
			pt.setOverflowDir(util.getChildElementTextTrim(overFlowFile, ProfileConstant.OVER_FLOW_DIR, true));
			// The limit must be an integer string. Otherwise Integer.parseInt throws
			// NumberFormatException and this import stops.
			pt.setOverflowLimit(Integer.parseInt(util.getChildElementTextTrim(overFlowFile, ProfileConstant.OVER_FLOW_LIMIT, true)));

		} else {

			pt.useOverflowFile(false);

		}

	}

	/**
	 * Helper function for JMS custom imports.
	 *
	 * @param customImpl
	 * @param pt
	 */
	@SuppressWarnings("unchecked")
	private void importJMSCustom(Element customImpl, JmsExchangePoint pt) {

		ArrayList<String> params = new ArrayList<String>();
		Element parametersElement = customImpl.element(ProfileConstant.PARAMETERS.getValue());
		Iterator iter = parametersElement.elementIterator();

		while ( iter.hasNext() ) {
			Element customElement = (Element) iter.next();
			// Parameters are kept in document order and trimmed; the child element names are not
			// used.
			params.add(customElement.getText().trim());
		}

		pt.setQueueUtilSettings(params);
		pt.setUseJndi(false);

	}

	/**
	 * Imports and sets values from JNDI.
	 *
	 * @param transportElement
	 * @param pt
	 * @param isIntegration
	 */
	private void importJMSJndi(Element transportElement, JmsExchangePoint pt, boolean isIntegration) {

		// JNDI
		String connectionFactory = util.getChildElementTextTrim(transportElement, ProfileConstant.CONNECTION_FACTORY, true);

		Element jndiElement = transportElement.element(ProfileConstant.JNDI.getValue());

		String jndiUrl = util.getChildElementTextTrim(jndiElement, ProfileConstant.LOCATION, true);

		String jndiUserName = util.getChildElementTextTrim(jndiElement, ProfileConstant.USERNAME, false);

		String jndiPassword = util.getPassword(jndiElement);

		String contextFactory = util.getChildElementTextTrim(jndiElement, ProfileConstant.CONTEXT_FACTORY, true);

		if ( StringUtils.isNotBlank(jndiUserName) )
			pt.setJndiCredentials(createCredentials(jndiUserName, jndiPassword));

		pt.setJmsQueueConnFactory(connectionFactory);
		pt.setJndiUrl(jndiUrl);
		pt.setJndiFactory(contextFactory);
		// In the JNDI branch the integration flag is set here; the custom branch does not set it.
		pt.setIntegration(isIntegration);
		pt.setUseJndi(true);

	}

	/**
	 * Helper function for adding a set of consumption properties to an exchange
	 * point.
	 *
	 * @param pt
	 * @param senderPartyId
	 * @param receiverPartyId
	 * @param protocolType
	 * @param protocolVersion
	 */
	protected void addConsumptionProperties(ExchangePoint pt, PartyId senderPartyId, PartyId receiverPartyId, String protocolType, String protocolVersion) {

		if ( logger.isDebugEnabled() )
			logger.debug("Adding consumption properties; protocol type=" + protocolType);

		ConsumptionProperties props = new ConsumptionProperties();

		// Sender and receiver are set only when given; null leaves them unset.
		if ( senderPartyId != null )
			props.setSender(senderPartyId);

		if ( receiverPartyId != null )
			props.setReceiver(receiverPartyId);

		props.setBusinessProtocolType(protocolType);
		props.setBusinessProtocolVersion(protocolVersion);

		pt.setConsumptionProps(props);

	}

	/**
	 * Imports file system transport XML into a File system exchange point.
	 *
	 * @param transportElement
	 *            the Filesystem Exchange.
	 * @param isIntegration
	 *            true, if this exchange point is an Integration exchange
	 *            point.
	 * @param isConsumer
	 *            true, if the exchange point is a consumer.
	 * @param parseType
	 *            the has-many bindings type.
	 * @param xmlRoutings
	 *            leaves relevant to the has-many bindings.
	 * @param party
	 *            Party to which this profile is being imported.
	 */
	protected BusinessProtocol[] importFileSystemCommon(Element transportElement, boolean isIntegration, boolean isConsumer, String parseType, Element xmlRoutings, Party party) {

		FileSystemExchangePoint pt = buildFileSystemExchangePoint(transportElement, isIntegration, isConsumer);
		getAndAssociateBizProtocols(isConsumer, pt, parseType, xmlRoutings, transportElement, isIntegration);
		return processExchangePoints(pt, details, importMode);

	}

	/**
	 * Helper function for creating files system exchange points.
	 *
	 * @param transportElement
	 * @param isIntegration
	 * @param isConsumer
	 */
	protected FileSystemExchangePoint buildFileSystemExchangePoint(Element transportElement, boolean isIntegration, boolean isConsumer) {

		FileSystemExchangePoint pt = new FileSystemExchangePoint();

		retrieveAndSetFriendlyNameIfNotSet(transportElement, pt, details);

		String path = util.getChildElementTextTrim(transportElement, ProfileConstant.DIRECTORY, true);

		if ( StringUtils.isNotBlank(path) )
			pt.setPath(path);

		// set the integration flag
		pt.setIntegration(isIntegration);

		// Consumers imported through CI4Comm, or with no party, get RAW consumption properties.
		// They skip the filename preservation and rename settings entirely.
		if ( isConsumer && (isCI4CommImport || party == null)) {
			addRawConsumptionProperties(pt);

		} else {
			// preserveFilename, preserve_mode, custom rename element (if
			// enabled),
			// custom rename for duplicate pickups (if enabled)

			pt.setPreserveFilename(util.getAttributeBoolValue(transportElement, ProfileConstant.PRESERVE_FILENAME, pt.preserveFilename()));

			// Both preservation values fall back to the exchange point's current values when the
			// attribute is absent.
			String preserveMode = util.getAttributeStringValue(transportElement, ProfileConstant.OVERWRITE_IF_DUPLICATE, pt.getPreserveMode().getDescription());

			pt.setPreserveFilenameMode(FileNamePreserveMode.fromImportAttributeValue(preserveMode));

			String deliveryCustom = util.getChildElementText(transportElement, ProfileConstant.DELIVERY_FILENAME_CUSTOM, false);

			// parse and ensure it is legal
			if ( !(StringUtils.isBlank(deliveryCustom)) && !(UserDefStringParser.testPattern(deliveryCustom, true)) ) {

				details.warn("not importing file rename pattern, error found in: " + deliveryCustom);

			} else {

				pt.setUserDefDeliveryFilename(deliveryCustom);

			}

			String duplicateCustom = util.getChildElementText(transportElement, ProfileConstant.DUPLICATE_FILENAME_CUSTOM, false);

			// parse and ensure it is legal
			if (!(StringUtils.isBlank(duplicateCustom)) && !(UserDefStringParser.testDuplicateRenamePattern(duplicateCustom, true))) {

				details.warn("not importing duplicate file rename pattern, error found in: " + duplicateCustom);

			} else {

				pt.setUserDefDuplicateFilename(duplicateCustom);

			}

		}

		// Pickup filters are read only for consumers imported without a party.
		if (isConsumer && party == null) {

			Element filter = transportElement.element(ProfileConstant.FILTER.getValue());
			pt.setFilterOption(util.getAttributeBoolValue(filter, ProfileConstant.FILTER_CONDITION, false));
			pt.setFilterConditions(util.getChildElementTextTrim(filter, ProfileConstant.FILTER_PATTERN, false));
			pt.setNegativeFilterOption(util.getChildElementBoolValue(filter, ProfileConstant.FILTER_NEGATIVE, false));

		}

		// File system exchange points are always enabled on import.
		pt.setEnabled(true);

		PersistenceUtil.currentEntityManager().persist(pt);

		return pt;

	}

	/**
	 * Creates a Pluggable Exchange Point from the bundle element.
	 *
	 * @param transportElement
	 *            the pluggable exchange element.
	 * @param details
	 * @param util
	 */
	protected PluggableExchangePoint buildPluggableExchangePoint(Element transportElement,	ImportExportDetails details, ProfileIoUtil util) {

		PluggableExchangePoint pt = new PluggableExchangePoint();

		String url = util.getChildElementTextTrim(transportElement, ProfileConstant.PLUGGABLE_TRANSPORT_URL, false);

		retrieveAndSetFriendlyNameIfNotSet(transportElement, pt, details);

		String definitionName = transportElement.attributeValue(ProfileConstant.PLUGGABLE_TRANSPORT_DEFINITION_NAME.getValue());

		pt.setDefinitionName(definitionName);
		pt.setUrl(url);
		// For pluggable exchange points the integration flag comes from an attribute on the
		// element, not from a caller argument.
		pt.setIntegration(util.getAttributeBoolValue(transportElement, ProfileConstant.IS_INTEGRATION_ATT, false));

		Element params = transportElement.element(ProfileConstant.PARAMETERS.getValue());
		Iterator it = params.elementIterator(ProfileConstant.PARAM.getValue());

		while ( it.hasNext() ) {

			Element param = (Element) it.next();
			String paramName = param.element(ProfileConstant.NAME.getValue()).getText().trim();
			String paramValue = param.element(ProfileConstant.VALUE.getValue()).getText().trim();

			try {

				// A missing transport definition, or a setting name that is not in its map, ends
				// up in the catch below. The value is then stored as read, without decryption, and
				// only a warning is added.
				PluggableTransportSettingDefinition settingDefinition = PluggableTransportDefinitions.getInstance()
						.getTransportDefinition(definitionName).getSettingDefinitionsMap().get(paramName);
				// Settings flagged for encryption arrive encrypted in the profile and are stored
				// decrypted.
				if ( settingDefinition.isEncrypt() )
					paramValue = util.decryptPassword(paramValue);

			} catch (Exception e) {

				details.warn("Not decrypting " + definitionName + ":" + paramName + " because it's definition was not found. "
						+ "Check that pluggabletransports.xml is correct.", e);
			}

			pt.setSetting(paramName, paramValue);

		}

		pt.setEnabled(true);

		PersistenceUtil.currentEntityManager().persist(pt);

		return pt;

	}

	/**
	 * Adds "raw" consumption properties for a given exchange point.
	 *
	 * @param exchangePoint
	 */
	protected void addRawConsumptionProperties(ExchangePoint exchangePoint) {

		// Null sender and receiver leave those properties unset, so the RAW properties carry only
		// the protocol type and version.
		addConsumptionProperties(exchangePoint, null, null, "RAW", "1.0");

	}

	/**
	 * Returns a bizprotocol array based on the number of BiProtocols supported
	 * by the exchange point.
	 *
	 * @param importedExchangePoint
	 * @param details
	 * @param importMode
	 */
	protected BusinessProtocol[] processExchangePoints(ExchangePoint importedExchangePoint, ImportExportDetails details, ImportMode importMode) {

		// Captured before replaceOrIgnoreIfDuplicate so it can be compared with the id of whatever
		// exchange point survives.
		String importedExchangeId = importedExchangePoint.getIdAsString();

		if ( logger.isDebugEnabled() ) {

			logger.debug("processExchangePoints, importedEp[" + importedExchangePoint.getFriendlyName() + ":" + importedExchangeId
					+ "], importMode[" + importMode + "]");
			if ( existingExchange == null )
				logger.debug("processExchangePoints, existingEp[" + existingExchange + "]");
			else
				logger.debug("processExchangePoints, existingEp[" + existingExchange.getFriendlyName() + ":" + existingExchange.getIdAsString() + "]");

		}

		// ensure we let the exchange point know we are currently in an import
		// operation
		if ( existingExchange != null )
			existingExchange.setDuringImport();

		ExchangePoint newExchangePoint = ExchangePointManager.getInstance().replaceOrIgnoreIfDuplicate(importedExchangePoint, existingExchange,
				details, importMode, isIntegration, isConsumer, (party == null) ? null : party.getPartyName());

		// Persist the new exchange point and make sure things are flushed
		PersistenceUtil.currentEntityManager().persist(newExchangePoint);

		if ( logger.isDebugEnabled() )
			logger.debug("original imported exchange id [" + importedExchangeId + "], new exchange id after replace [" + newExchangePoint.getIdAsString() + "]");

		// If we replaced the exchange point then we need to update the
		// consumption properties.
		if ( !importedExchangeId.equals(newExchangePoint.getIdAsString()) && consumptionProps.contains(importedExchangeId) ) {

			consumptionProps.remove(importedExchangeId);
			consumptionProps.add(newExchangePoint.getIdAsString());
			if ( logger.isDebugEnabled() )
				logger.debug("consumptionProps updated, removed[" + importedExchangeId + "], added[" + newExchangePoint.getIdAsString() + "], consumptionProps: "
						+ consumptionProps);

		}

		// Flushed only after the consumption property ids are updated, so naming and the business
		// protocol lookup work on the stored state.
		PersistenceUtil.currentEntityManager().flush();

		// Name the exchange point, with a " pickup" suffix for consumers.
		ExchangePointManager.getInstance().populateExchangePointName(newExchangePoint, details, newExchangePoint.isConsumer() ? " pickup" : "");

		BusinessProtocol bp = BusinessProtocol.getInstance(newExchangePoint);

		// Callers always get an array, empty rather than null, when the exchange point yields no
		// business protocol.
		return (bp == null) ? new BusinessProtocol[0] : new BusinessProtocol[] { bp };
	}


	/**
	 * Sets the friendly name from the transport element if the exchange point
	 * has none yet. If the element has no friendly name, a name is generated
	 * and the rename is reported in the details.
	 *
	 * @param transportElement
	 * @param pt
	 * @param details
	 */
	protected static void retrieveAndSetFriendlyNameIfNotSet(Element transportElement, ExchangePoint pt, ImportExportDetails details) {
		if ( transportElement.attribute(ProfileConstant.FRIENDLY_NAME.getValue()) != null ) {
			// A name the exchange point already has is kept, even when the element carries one.
			if ( pt.getFriendlyName() == null ) {
				pt.setFriendlyName(transportElement.attributeValue(ProfileConstant.FRIENDLY_NAME.getValue()));
				if ( logger.isDebugEnabled() )
					logger.debug("friendly name set to [" + pt.getFriendlyName() + "]");
			}
		} else {
			// Without the attribute, createExchangePointName is always called and the rename is
			// reported, whether or not a name was already set.
			ExchangePointManager.getInstance().createExchangePointName(pt);

			details.info("Exchange point with missing name (URL: " + pt.getUrl() + ") renamed to " + pt.getFriendlyName());
		}
	}

  /**
   * helper method -- converts a transport element name to a prettified capitalized format
   * 
   * @param transportElementName the name of the transport element
   * @return the big name format of the transport
   */
  protected String getNiceTransportName(final String transportElementName) {
    // transportElementName must be non-null. Matching is exact and case-sensitive. The first
    // matching constant wins, so two constants with the same value would always yield the earlier
    // name.
    if (transportElementName.equals(ProfileConstant.API_TRANSPORT.getValue())) {
      return "API";
    }
    if (transportElementName.equals(ProfileConstant.APISERVER_TRANSPORT.getValue())) {
      return "API Server";
    }
    if (transportElementName.equals(ProfileConstant.AS4_HTTP_TRANSPORT.getValue())) {
      return "AS4 HTTP";
    }
    if (transportElementName.equals(ProfileConstant.AS4_HTTPS_TRANSPORT.getValue())) {
      return "AS4 HTTPS";
    }
    if (transportElementName.equals(ProfileConstant.AS4_POLLING_HTTP_TRANSPORT.getValue())) {
      return "AS4 Polling";
    }
    if (transportElementName.equals(ProfileConstant.B2BI_TRANSPORT.getValue())) {
      return "B2Bi";
    }
    if (transportElementName.equals(ProfileConstant.B2BI_SERVER_TRANSPORT.getValue())) {
      return "B2Bi Server";
    }
    if (transportElementName.equals(ProfileConstant.EBICS_TRANSPORT.getValue())) {
      return "EBICS";
    }
    if (transportElementName.equals(ProfileConstant.EBICS_POLLING_TRANSPORT.getValue())) {
      return "EBICS Polling";
    }
    if (transportElementName.equals(ProfileConstant.FILE_TRANSPORT.getValue())) {
      return "File system";
    }
    if (transportElementName.equals(ProfileConstant.FTP_TRANSPORT.getValue())) {
      return "FTP";
    }
    if (transportElementName.equals(ProfileConstant.FTP_TRANSPORT_CI.getValue())) {
      return "Embedded FTP";
    }
    if (transportElementName.equals(ProfileConstant.HTTP_TRANSPORT.getValue())) {
      return "HTTP";
    }
    if (transportElementName.equals(ProfileConstant.HTTP_TRANSPORT_CI.getValue())) {
      return "Embedded HTTP";
    }
    if (transportElementName.equals(ProfileConstant.JMS_TRANSPORT.getValue())) {
      return "JMS";
    }
    if (transportElementName.equals(ProfileConstant.MQSERIES_TRANSPORT.getValue())) {
      return "MQSeries";
    }
    if (transportElementName.equals(ProfileConstant.OFTP_TRANSPORT.getValue())) {
      return "Oftp";
    }
    if (transportElementName.equals(ProfileConstant.OFTP_TRANSPORT_CI.getValue())) {
      return "Embedded Oftp";
    }
    if (transportElementName.equals(ProfileConstant.OFTP_POLLING_TRANSPORT.getValue())) {
      return "Oftp Polling";
    }
    if (transportElementName.equals(ProfileConstant.OFTP_SHARED_TRANSPORT.getValue())) {
      return "Oftp Shared";
    }
    if (transportElementName.equals(ProfileConstant.PESIT_TRANSPORT.getValue())) {
      return "Pesit";
    }
    if (transportElementName.equals(ProfileConstant.PESIT_TRANSPORT_CI.getValue())) {
      return "Embedded PeSIT";
    }
    if (transportElementName.equals(ProfileConstant.PESIT_POLLING_TRANSPORT.getValue())) {
      return "Pesit Polling";
    }
    if (transportElementName.equals(ProfileConstant.PLUGGABLE_TRANSPORT_CI.getValue())) {
      return "Pluggable";
    }
    if (transportElementName.equals(ProfileConstant.PLUGGABLE_SERVER_TRANSPORT_CI.getValue())) {
      return "Pluggable Server";
    }
    if (transportElementName.equals(ProfileConstant.SFTP_TRANSPORT.getValue())) {
      return "SFTP";
    }
    if (transportElementName.equals(ProfileConstant.SFTP_TRANSPORT_CI.getValue())) {
      return "Embedded SFTP";
    }
    if (transportElementName.equals(ProfileConstant.SMTP_TRANSPORT.getValue())) {
      return "SMTP";
    }
    if (transportElementName.equals(ProfileConstant.SMTP_TRANSPORT_CI.getValue())) {
      return "Embedded SMTP";
    }
    if (transportElementName.equals(ProfileConstant.WEBDAV_TRANSPORT.getValue())) {
      return "WebDAV";
    }
    if (transportElementName.equals(ProfileConstant.WEBDAV_TRANSPORT_CI.getValue())) {
      return "WebDAV Server";
    }
    if (transportElementName.equals(ProfileConstant.X420_TRANSPORT.getValue())) {
      return "x420";
    }
    if (transportElementName.equals(ProfileConstant.X420_SUBSYSTEM_TRANSPORT_CI.getValue())) {
      return "x420 Subsystem Server";
    }
    if (transportElementName.equals(ProfileConstant.X435_TRANSPORT.getValue())) {
      return "x435";
    }
    if (transportElementName.equals(ProfileConstant.X435_SUBSYSTEM_TRANSPORT_CI.getValue())) {
      return "x435 Subsystem Server";
    }
    if (transportElementName.equals(ProfileConstant.XIB_TRANSPORT.getValue())) {
      return "XIB";
    }
    // Unknown transport: fall back to the element name itself.
    if (logger.isDebugEnabled()) {
      logger.debug("getNiceTransportName needs to be updated with a friendly name for: " + transportElementName);
    }
    // An unknown name is returned unchanged, so a non-null input always yields a non-null label.
    return transportElementName;
  }

  /**
   * parse the string into a proper port number based on expected port ranges
   * 
   * @param portStr New port string
   * @return parsed port number
   */
  protected int parsePort(final String portStr) {
    // Null, non-numeric, zero and negative input all give -1. Only the lower bound is checked, so
    // "70000" comes back as 70000. Surrounding spaces make parseInt fail, so " 21" gives -1 while
    // "21" gives 21.
    if (portStr == null) {
      return -1;
    }

    try {
      final int port = Integer.parseInt(portStr);
      return port < 1 ? -1 : port;
    } catch (NumberFormatException e) {
      return -1;
    }

  }

  /**
   * Create an <code>ExchangePointSecurity</code> to reflect the supplied credentials.
   * 
   * @param upw <code>UsernamePasswordCredentials</code> to associate with the created <code>Credentials</code>.
   * @return new <code>ExchangePointSecurity</code>
   */
  protected ExchangePointSecurity createExchangePointSecurity(final UsernamePasswordCredentials upw) {
    // A null upw still yields a security object with empty Credentials rather than null
    // credentials.
    final ExchangePointSecurity security = new ExchangePointSecurity();
    if (upw == null) {
      security.setCredentials(new Credentials());
    } else {
      security.setCredentials(new Credentials(upw));
    }
    return security;
  }

  /**
   * @return the base auto import directory based on the FileRegistry.
   */
  private static File getBaseAutoImportDir() {
    final FileRegistry registry = FileRegistry.getInstance();
    try {
      // An initialization failure is ignored. The lookup below runs against whatever state the
      // singleton registry already has.
      registry.initialize(DEFAULT_FILE_REGISTRY, false);
    } catch (final FileRegistry.InitializationException e) { /* Nothing to do! */}
    return registry.getFile("autoImport");
  }

  /**
   * Acquires the UI_Action_Serializer serialization token, waiting up to 15 minutes.
   */
  protected void getToken() throws ProfileException {
    // 15 minutes converts to 900,000 ms.
    final long TOKEN_WAIT_TIMEOUT_MILLIS = java.util.concurrent.TimeUnit.MILLISECONDS.convert(15, java.util.concurrent.TimeUnit.MINUTES);

    if (logger.isDebugEnabled()) {
      logger.debug("Getting UI_Action_Serializer serialization token; timeout=" + new MillisFormat().format(TOKEN_WAIT_TIMEOUT_MILLIS) + ", file=" + importFile);
    }
    try {
      // This blocks until the token is free or the timeout passes. The token name must match the
      // one used in returnToken.
      TokenManager.getInstance().getToken("UI_Action_Serializer", TOKEN_WAIT_TIMEOUT_MILLIS);
    } catch (TokenTimeoutException e) {
      // The timeout is kept as the cause, and the message names the file so the stalled import can
      // be identified.
      throw new ProfileException("Timeout waiting on token UI_Action_Serializer while attempting to process import file: " + importFile, e);
    }
  }

  /**
   * Returns the UI_Action_Serializer serialization token.
   */
  protected void returnToken() {
    if (logger.isDebugEnabled()) {
      logger.debug("Returning UI_Action_Serializer serialization token; file=" + importFile);
    }
    try {
      // Throwable is caught and logged, so a failure to return the token never propagates. When
      // called from a finally block, it cannot replace an exception already in flight.
      TokenManager.getInstance().returnToken("UI_Action_Serializer");
    } catch (Throwable t) {
      logger.error("Error returning UI_Action_Serializer token while processing file '" + importFile + "'; " + t, t);
    }

  }

  /**
   * Gets user input from the command line.
   * 
   * @param prompt Prompt text shown to the user.
   * @return User input
   */
  protected static String prompt(final String prompt) {
    con("-> " + prompt + ": ");
    // This may return null; see readCon.
    return readCon();
  }

  /**
   * Reads user input from the console.
   * 
   * @return The console input entered by the user.
   */
  private static String readCon() {
    try {
      // The reader is not closed, because closing it would close System.in for later prompts.
      final BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
      final String line = br.readLine();
      // Returns null at end of input and also after an IOException. Otherwise the line is trimmed.
      return line == null ? null : line.trim();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Prints a message to the console.
   * 
   * @param msg Message to print to the console.
   */
  protected static void con(final String msg) {
    System.out.println(msg);
  }

  /**
   * Helper method to provide the shared Entity Manager for database access.
   * 
   * @return The current entity manager.
   */
  protected EntityManager getEntityManager() {
    return PersistenceUtil.currentEntityManager();
  }

  /**
   * This method checks to see if the contact is empty.
   * 
   * @param contact - the contact being validated
   * @return true is the contact is empty, false otherwise
   */
  protected boolean isContactEmpty(final Contact contact) {
    boolean retVal = true;

    // A name of exactly "empty" counts as no name. A contact named "empty" with blank email, phone
    // and notes is therefore empty. contact must be non-null.
    if (!StringUtils.isBlank(contact.getName()) && !"empty".equals(contact.getName())) {
      retVal = false;
    }
    if (!StringUtils.isBlank(contact.getEmail())) {
      retVal = false;
    }
    if (!StringUtils.isBlank(contact.getPhone())) {
      retVal = false;
    }
    if (!StringUtils.isBlank(contact.getNotes())) {
      retVal = false;
    }

    return retVal;
  }

  /**
   * Check to see if any contact in the list is NOT empty.
   * 
   * @param contactList The list of contacts being validated
   * @return true if there are populated contacts, false otherwise
   */
  protected boolean containsPopulatedContact(final List<Contact> contactList) {
    // An empty list gives false. A null list throws NullPointerException.
    for (final Contact contact : contactList) {
      if (!isContactEmpty(contact)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Safely parse an integer attribute.
   * 
   * @param element the element possibly including the attribute
   * @param attributeName the name of the attribute
   * @param currentValue the CI value (usually the value previously stored in the database)
   * @param defaultValue the default value that should be used if the value is not supplied from another source.
   * @return The integer value to be used.
   */
  protected Integer useImportCurrentOrDefaultIntegerAttribute(final Element element, final ProfileConstant attributeName, final Integer currentValue, final Integer defaultValue) {
    Integer retVal = null;
    final String value = element.attributeValue(attributeName.getValue());

    // Precedence is the import value, then currentValue, then defaultValue. An unparsable value
    // such as "1.5" is only debug-logged and then falls back. If both fallbacks are null, the
    // result is null.
    if (StringUtils.isNotBlank(value)) {
      try {
        retVal = Integer.parseInt(value);
      } catch (final NumberFormatException e) {
        if (logger.isDebugEnabled()) {
          logger.debug("Attribute '" + attributeName.getValue() + "' under element '" + element.getName() + "' contained '" + value + "' instead of an integer", e);
        }
      }
    }

    if (retVal == null) {
      if (currentValue != null) {
        retVal = currentValue;
      } else {
        retVal = defaultValue;
      }
    }

    return retVal;
  }

  /**
   * Safely parse an integer element text.
   * 
   * @param element the element possibly including the child element
   * @param elementName the name of the child element
   * @param currentValue the CI value (usually the value previously stored in the database)
   * @param defaultValue the default value that should be used if the value is not supplied from another source.
   * @return The integer value to be used.
   */
  protected Integer useImportCurrentOrDefaultIntegerElement(final Element element, final ProfileConstant elementName, final Integer currentValue, final Integer defaultValue) {
    Integer retVal = null;
    final String value = util.getChildElementTextTrim(element, elementName, false);

    if (StringUtils.isNotBlank(value)) {
      try {
        retVal = Integer.parseInt(value);
      } catch (final NumberFormatException e) {
        // Unlike the attribute variant, a bad element value is reported to the import details as a
        // warning before falling back.
        details.warn("Unable to parse integer value for element " + elementName.getValue(), e);
      }
    }

    if (retVal == null) {
      if (currentValue != null) {
        retVal = currentValue;
      } else {
        retVal = defaultValue;
      }
    }

    return retVal;
  }

  /**
   * Safely parse an float attribute.
   * 
   * @param element the element possibly including the attribute
   * @param attributeName the name of the attribute
   * @param currentValue the CI value (usually the value previously stored in the database)
   * @param defaultValue the default value that should be used if the value is not supplied from another source.
   * @return The float value to be used.
   */
  protected Float useImportCurrentOrDefaultFloatAttribute(final Element element, final ProfileConstant attributeName, final Float currentValue, final Float defaultValue) {
    Float retVal = null;
    final String value = element.attributeValue(attributeName.getValue());

    if (StringUtils.isNotBlank(value)) {
      try {
        // Float.parseFloat also accepts forms like "1e3", "2.5f" and "NaN", and these are used as
        // given.
        retVal = Float.parseFloat(value);
      } catch (final NumberFormatException e) {
        if (logger.isDebugEnabled()) {
          logger.debug("Attribute '" + attributeName.getValue() + "' under element '" + element.getName() + "' contained '" + value + "' instead of a float", e);
        }
      }
    }

    if (retVal == null) {
      if (currentValue != null) {
        retVal = currentValue;
      } else {
        retVal = defaultValue;
      }
    }

    return retVal;
  }

  /**
   * Safely parse a boolean attribute .
   * 
   * @param element the element possibly including the attribute
   * @param attributeName the name of the attribute
   * @param currentValue the CI value (usually the value previously stored in the database)
   * @param defaultValue the default value that should be used if the value is not supplied from another source.
   * @return The boolean value to be used.
   */
  protected Boolean useImportCurrentOrDefaultBooleanAttribute(final Element element, final ProfileConstant attributeName, final Boolean currentValue, final Boolean defaultValue) {
    Boolean retVal = null;
    final String value = element.attributeValue(attributeName.getValue());

    if (StringUtils.isNotBlank(value)) {
      // Only exact lowercase "true" or "false" is recognized. A value such as "TRUE" or "yes"
      // falls back to current or default without any log.
      if ("true".equals(value)) {
        retVal = true;
      } else if ("false".equals(value)) {
        retVal = false;
      }
    }

    if (retVal == null) {
      if (currentValue != null) {
        retVal = currentValue;
      } else {
        retVal = defaultValue;
      }
    }

    return retVal;
  }

  /**
   * Safely parse a boolean child element text.
   * 
   * @param element the element possibly including the child element
   * @param childElementName the name of the child element
   * @param currentValue the CI value (usually the value previously stored in the database)
   * @param defaultValue the default value that should be used if the value is not supplied from another source.
   * @return The boolean value to be used.
   */
  protected Boolean useImportCurrentOrDefaultBooleanElement(final Element element, final ProfileConstant childElementName, final Boolean currentValue, final Boolean defaultValue) {
    Boolean retVal = null;
    String value = null;
    final Element childElement = element.element(childElementName.getValue());

    if (childElement != null) {
      // Text is trimmed before comparing, so " true " counts. A missing child leaves value null,
      // which is logged and then falls back.
      value = childElement.getText().trim();
    }

    if ("true".equals(value)) {
      retVal = true;
    } else if ("false".equals(value)) {
      retVal = false;
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("Child element '" + childElementName.getValue() + "' under element '" + element.getName() + "' contained '" + value + "' instead of 'true' or 'false'.");
      }
    }

    if (retVal == null) {
      if (currentValue != null) {
        retVal = currentValue;
      } else {
        retVal = defaultValue;
      }
    }

    return retVal;
  }

  /**
   * Safely extract an attribute string value.
   * 
   * @param element the element possibly including the attribute
   * @param attributeName the name of the attribute
   * @param currentValue the CI value (usually the value previously stored in the database)
   * @param valueRequired controls whether a missing value is reported as a warning.
   * @return The value to be used, or "" if none is available.
   */
  protected String useImportOrCurrentStringAttribute(final Element element, final ProfileConstant attributeName, final String currentValue, final boolean valueRequired) {
    String retVal = null;
    final String importValue = element.attributeValue(attributeName.getValue());

    // Whitespace-only values count as missing at both levels. The result is never null: with no
    // import or current value it is "". The import value is returned untrimmed.
    if (StringUtils.isNotBlank(importValue)) {
      retVal = importValue;
    } else if (StringUtils.isNotBlank(currentValue)) {
      retVal = currentValue;
    } else {
      if (valueRequired) {
        details.warn("Required element missing: " + attributeName.getValue());
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("Element not present: " + attributeName.getValue());
        }
      }
      retVal = "";
    }

    return retVal;
  }

  /**
   * Safely extract a child element string value.
   * 
   * @param element the element possibly including the child element
   * @param childElementName the name of the child element
   * @param currentValue the CI value (usually the value previously stored in the database)
   * @param valueRequired controls whether a missing value is reported as a warning.
   * @return The value to be used, or "" if none is available.
   */
  protected String useImportOrCurrentStringElement(final Element element, final ProfileConstant childElementName, final String currentValue, final boolean valueRequired) {
    String retVal = null;
    final String importValue = util.getChildElementTextTrim(element, childElementName, false);

    // This follows the same rule as the attribute variant. It uses the import text, then a
    // non-blank currentValue, else "". A warning is issued only when valueRequired.
    if (StringUtils.isNotBlank(importValue)) {
      retVal = importValue;
    } else if (StringUtils.isNotBlank(currentValue)) {
      retVal = currentValue;
    } else {
      if (valueRequired) {
        details.warn("Required element missing: " + childElementName.getValue());
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("Element not present: " + childElementName.getValue());
        }
      }
      retVal = "";
    }

    return retVal;
  }

  protected boolean isWSIntegrationPickup() {
    // True only when both the consumer and integration flags are set.
    return isConsumer && isIntegration;
  }

  protected boolean isWSCommunityPickup() {
    // This is an exact, case-sensitive match. A null importPartyType gives false.
    return isConsumer && "community".equals(importPartyType);
  }

  private boolean isLocalParty(final Party party) {
    // This is null-safe: a null party is not local.
    return party != null && party.isLocal();
  }

  private void addIntegrationX509Credentials(final Credentials credentials, final String transportType) {
    // Any other transport type returns here with the credentials unchanged.
    if (!MQSeriesSslExchangePoint.TRANSPORT_TYPE.equals(transportType)) { // Use only for MQSeriesSSL transport
      return;
    }
    final X509CertificateCredentials x509Cr = new X509CertificateCredentials();
    final PSE pse = PSE.getIntegrationPse();
    // A missing integration PSE only warns. X509 credentials are still attached, with no PSE ids
    // set.
    if (pse != null) {
      x509Cr.setPseId(pse.getId());
      // Primary and secondary PSE both point at the same integration PSE.
      x509Cr.setSecondaryPseId(pse.getId());
    } else {
      details.warn("Null returned when getting Integration PSE!");
    }
    credentials.setX509CertificateCredentials(x509Cr);
  }

  private void addPartyX509Credentials(final Credentials credentials, final SocketSecurity socketSecurity, final String transportType) {

    // X509 credentials are set for local parties and for FTP and FTPS transports
    if (party != null && (party.isLocal() || FtpExchangePoint.TRANSPORT_TYPE.equals(transportType) || FtpsExchangePoint.TRANSPORT_TYPE.equals(transportType))) {
      final X509CertificateCredentials x509 = new X509CertificateCredentials();

      if (socketSecurity != null) {
        // Without socket security, the authenticate flag stays at the X509CertificateCredentials
        // default.
        x509.setAuthenticate(socketSecurity.isAuthenticated());
      }

      if (party.isLocal()) {
        x509.setCertificateId(party.getDefaultSslCert());
        // The cast relies on isLocal() being true only for LocalParty instances. Any other local
        // Party type would throw ClassCastException here. getTransportsPse() must also return
        // non-null.
        x509.setPseId(((LocalParty) party).getTransportsPse().getId());
      }

      // This replaces any X509 credentials already on the supplied Credentials.
      credentials.setX509CertificateCredentials(x509);
    }
  }
}
