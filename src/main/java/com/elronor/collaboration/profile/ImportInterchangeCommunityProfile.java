package com.elronor.collaboration.profile;

import com.dalrolia.cluster.management.NodeDefinitionManager;
import com.dalrolia.haboob.util.CollectionUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.BusinessProtocolsUtil;
import com.elronor.collaboration.CXMLUserManager;
import com.elronor.collaboration.Category;
import com.elronor.collaboration.CategoryId;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.Email;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.partyBuilders.LocalPartyBuilder;
import com.elronor.collaboration.partyBuilders.LocalPeerPartyBuilder;
import com.elronor.collaboration.partyBuilders.PartyBuilderException;
import com.elronor.collaboration.partyconfiguration.CategoryManagerException;
import com.elronor.collaboration.partyconfiguration.CategoryManagerFactory;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.SelectionCriteria;
import com.elronor.collaboration.rules.ValueOperand;
import com.elronor.collaboration.rules.actions.AddressMessageAction;
import com.elronor.collaboration.rules.actions.ParseEdiAction;
import com.elronor.collaboration.rules.actions.ParseXMLAction;
import com.elronor.collaboration.rules.actions.SplitterAction;
import com.elronor.collaboration.transport.ConsumptionMetadata;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointException;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.IntegrationDelivery;
import com.elronor.collaboration.transport.IntegrationDeliveryCriteria;
import com.elronor.collaboration.transport.MetadataMappingSupport;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ServerSettingsManager;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.ebics.users.EbicsSubscription;
import com.elronor.collaboration.transport.ebics.users.EbicsUser;
import com.elronor.collaboration.transport.ebics.users.EbicsUserManager;
import com.elronor.collaboration.transport.email.EmailSenderAuthType;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpUserManager;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVUserManager;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitIdentificationSettings;
import com.elronor.collaboration.transport.pop.AuthenticationType;
import com.elronor.collaboration.transport.pop.PopExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerSettings;
import com.elronor.collaboration.transport.ssh.server.SshServerException;
import com.elronor.collaboration.transport.ssh.server.SshUserManager;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.UnitOfTime;
import com.elronor.util.UrlUtil;
import com.elronor.util.codec.Base64;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;
import com.elronor.util.zip.Zip;
import com.elronor.webservices.collaboration.as4.AS4;
import com.elronor.webservices.collaboration.profiles.cppa.template.CpaTemplateFile;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAImporter;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAImporterException;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPPAParserException;
import com.elronor.webservices.collaboration.ws.WSBPUserException;
import com.elronor.webservices.collaboration.ws.WSBPUserManager;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.xml.Dom4jUtil;
import com.elronor.xml.util.XMLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * This class imports an interchange community profile.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = { "DM_DEFAULT_ENCODING" },
    justification = "we want to use the default encoding.")
public class ImportInterchangeCommunityProfile extends ImportCI5Profile {
	private static final Logger logger = Logger.getLogger(ImportInterchangeCommunityProfile.class);	
	
	// Stored as importPartyType by the file and element constructors, marking the import as a
	// community import rather than a partner import.
	private static final String COMMUNITY_OR_PARTNER = "community";
	
	// Each directory constant starts with a separator so it can be appended straight to
	// TEMP_FILE_PATH, e.g. TEMP_FILE_PATH + PARTNER_DIR gives ".../profile/partners";
	// initializeTempDirs creates all of them before a bundle is unpacked.
	protected static final String PARTNER_DIR = File.separator + "partners";
	protected static final String CPA_DIR = File.separator + "cpas";
	protected static final String CPA_TEMPLATE_DIR = File.separator + "cpaTemplates";
	// Index file inside the CPA template directory that maps each template file name to its
	// description; the template loop skips it because it is not a template itself.
	protected static final String DESCRIPTIONS_FILE = "Descriptions.txt";
	
	// One fixed directory shared by every instance: initializeTempDirs deletes and recreates it
	// before unpacking, the partner, CPA and WSDL/XSD steps read from it, and finishImport deletes
	// it once the transport phase completes without an exception.
	protected static final String TEMP_FILE_PATH = System.getProperty("java.io.tmpdir") +
        File.separator + "profile";
    protected static final String XML_EXTENSION = ".xml";
	
	// Mode for partners that already exist; importPartnerProfile only tests it for IGNORE, in
	// which case the existing partner is just authorized for this community and its profile is not
	// re-imported.
	private ImportMode overwriteDupPartners;
	//map with epId as key and the selection criteria in UI format
	private Map<String, SelectionCriteria> selectionCriterias = new HashMap<String, SelectionCriteria>();	
	// When true and the import succeeds, the imported configuration is handed to PeerNetwork for
	// cloning to peers.
	private boolean isCloneable;
	// Hash codes of WSDL/XSD bundles already imported; importWsdlAndXsdFiles skips a bundle whose
	// hash is listed and records each new non-zero hash, and the setter lets a caller share one
	// list across several importers.
	private List<Integer> wsdlXsdHashCodes = new ArrayList<Integer>();
	// Message validation elements that ImportSecurity could not apply on the first pass; replaced
	// by importCommunityMessageValidation and exposed wrapped in one element by
	// getMgsValidationsToImportLater.
	private List<Element> mgsValidationsToImportLater = new ArrayList<Element>();
	// From/to addressing rules whose fixed party did not exist yet, keyed by exchange point
	// friendly name and filled by importExchangePointCommon.
	private Map<String, Element> fromToRulesToImportLater = new HashMap<String, Element>();
    // Sender party names that could not be resolved while reading an exchange point, keyed by
    // exchange point friendly name and merged from importCollabReceiverAndSender.
    private Map<String, String> addSenderLater = new HashMap<String, String>();
	
	/**
	 * Constructor.
	 * 
	 * @param communityImportFile the profile zip or xml file 
	 * @param password the password for encrypted content in the profile
	 * @param importMode the import mode
	 * @param newName the new name
	 * @param overwriteDupPartners the import mode for partners that already exist
	 * @param isCloneable whether the imported configuration is cloned afterwards
	 */
	public ImportInterchangeCommunityProfile(
	        File communityImportFile,
	        String password,
	        ImportMode importMode,
	        String newName,
	        ImportMode overwriteDupPartners,
	        boolean isCloneable)
			throws DocumentException, IOException {
		// File constructor. details and util are created before unpacking because the Windows-path
		// relocation in the loop below reports its failures through details.
		super();
		
		details = new ImportExportDetails();
		util = new ProfileIoUtil(details, useConsole);
		
		// A name ending in ".zip" is extracted; any other file is moved rather than copied into
		// the temp directory, so the caller's file is no longer at its original path afterwards.
		if (communityImportFile.getName().endsWith(".zip")) {
			unzipToTempDir(communityImportFile);
		}else {
			moveXmlToTempDir(communityImportFile);
		}
		
		// Only regular files at the top level are candidates; the partners, cpas, cpaTemplates and
		// CSOS directories are skipped. When several candidates exist the last one listed wins,
		// and File.list guarantees no order.
		for (String fileName : new File(TEMP_FILE_PATH).list()) {
			File file = new File(TEMP_FILE_PATH, fileName);
			if (file.isFile()) {
			    // A temp path starting with '/' means a Unix-style file system, where an entry
			    // exported on Windows as "partners\name.xml" arrives as a top-level file with a
			    // backslash in its name; such a file is relocated into the partners directory
			    // instead of being treated as the profile.
			    if (TEMP_FILE_PATH.charAt(0) == '/' && 
			        fileName.startsWith("partners" + "\\")) {
			        moveAndRenameFileFromWindowsExportOnLinuxOnly(fileName, file);
			    } else {
			        // Nested zip files, such as the WSDL/XSD bundle that finishImport unpacks
			        // later, are never taken as the profile.
			        if(!file.getName().endsWith(".zip")) {
    					importFile = file;
			        }
			    }
			}
		}
		
		// Extraction and move errors are only logged, so an empty or unreadable bundle surfaces
		// here as a missing importFile.
		if (importFile == null) {
			throw new DocumentException(
	            "Error importing profile.  Cannot get importFile " + 
	            "from decompressed profile.");
		}
		// The parsed root must contain an OrganizationProfile child; the party and transport steps
		// read from that child, while security, rerouting and membership read from the root.
		rootElement = super.parse(new FileInputStream(importFile));
		orgProfileElement = rootElement.element(
				ProfileConstant.ORGANIZATION_PROFILE.getValue());
		if (orgProfileElement == null) {
			throw new DocumentException(
					"Error importing profile.  Cannot find OrganizationProfile" +
					" in profile.");
		}
		// Settings are stored only after parsing succeeded; the password is kept for decrypting
		// encrypted profile content, and the original file is kept as overwriteImportFile.
		this.password = password;
		this.overwriteImportFile = communityImportFile;
		this.importMode = importMode;
		this.partyName = newName;
		this.overwriteDupPartners = overwriteDupPartners;
		this.isCloneable = isCloneable;
		this.importPartyType = COMMUNITY_OR_PARTNER;
	}		
	
	/**
	 * Constructor.
	 * 
	 * @param profile the profile element
	 * @param password the password for encrypted content in the profile
	 * @param importMode the import mode
	 * @param isCloneable whether the imported configuration is cloned afterwards
	 * 
	 * @throws DocumentException if the profile is null or does not contain an organization profile
	 */
	public ImportInterchangeCommunityProfile(
	        Element profile,
	        String password,
	        ImportMode importMode,
	        boolean isCloneable) throws DocumentException {
		// Element constructor: no temp directory is prepared and partyName is not set, so steps
		// that read partner, CPA or WSDL/XSD files from TEMP_FILE_PATH find only what already
		// exists there.
		super();
		details = new ImportExportDetails();
		util = new ProfileIoUtil(details, useConsole);
		
		// The null check must come before the lookup, since rootElement.element would otherwise
		// fail on a null profile.
		if (profile == null) {
			throw new DocumentException(
					"Error importing profile.  Cannot find " +
					"InterchangeCommunityProfile in profile.");
		}
		// The given element is the root; the organization profile is its OrganizationProfile
		// child, and a missing child throws.
		this.rootElement = profile;
		orgProfileElement = rootElement.element(
				ProfileConstant.ORGANIZATION_PROFILE.getValue());
		if (orgProfileElement == null) {
			throw new DocumentException(
					"Error importing profile.  Cannot find OrganizationProfile" +
					" in profile.");
		}
		this.password = password;
		this.importMode = importMode;
		this.isCloneable = isCloneable;
		this.importPartyType = COMMUNITY_OR_PARTNER;		
	}
	
	/**
	 * Constructor.
	 * 
	 * @param profile the profile
	 * @param party local party this community elements are being imported for
	 * @param password the password for encrypted content in the profile
	 * 
	 * @throws DocumentException if the profile does not contain an organization profile
	 */
	public ImportInterchangeCommunityProfile(
	        Element profile,
	        Party party,
	        String password) throws DocumentException {
		
		// Delegates to the party constructor, so the OrganizationProfile lookup follows its
		// party-null rule, then keeps the password for encrypted content.
		this(profile, party);
		this.password = password;
	}	
	
	public ImportInterchangeCommunityProfile(ImportMode importmode, Element orgProfileElement)
			throws DocumentException {
		// Uses the given element as both root and organization profile, with no password and
		// isCloneable false. The peer network methods below descend from orgProfileElement to its
		// OrganizationProfile child, so with this constructor the element passed must contain one.
		super();
		if (orgProfileElement == null) {
		    throw new DocumentException(
		        "Error importing.  Root element cannot be null ");
		}

		details = new ImportExportDetails();
		util = new ProfileIoUtil(details, useConsole);

		this.importMode = importmode;
		this.rootElement = orgProfileElement;
		this.orgProfileElement = orgProfileElement;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param profile the profile
	 * @param party local party this community elements are being imported for
	 * 
	 * @throws DocumentException if the profile does not contain an organization profile
	 */
	public ImportInterchangeCommunityProfile(Element profile, Party party)
		throws DocumentException {
		
		// With no party the profile element itself is the organization profile; with a party it
		// must contain an OrganizationProfile child. Either way a null result throws.
		super();
		details = new ImportExportDetails();
		util = new ProfileIoUtil(details, useConsole);
		
		this.rootElement = profile;
		if (party == null) {
			this.orgProfileElement = profile;
		} else {
			orgProfileElement = profile.element(
					ProfileConstant.ORGANIZATION_PROFILE.getValue());
		}
		if (orgProfileElement == null) {
			throw new DocumentException(
					"Error importing profile.  Cannot find OrganizationProfile" +
					" in profile.");
		}

		// The party is supplied up front, so later steps such as message validation and membership
		// have a party even when importParty does not create one.
		this.party = party;
	}
        
    public ImportInterchangeCommunityProfile(ImportExportDetails details) {
        // Shares the caller's details, so messages from this importer accumulate in the caller's
        // report; no profile element is set, so only methods that take their input as arguments,
        // such as importWsdlAndXsdFiles or addEbicsUserSubscriptions with a map, have what they
        // need.
        super();
        this.details = details;
        util = new ProfileIoUtil(details, useConsole);
    }

	/**
	 * Returns the name of the party.
	 * 
	 * @return partyName
	 */
	public String getPartyName() {
		return partyName;
	}
	
	/**
	 * Returns the message validation elements if any where found but not imported. 
	 *
	 * @return The message validation elements that still need to be imported.
	 */
	public Element getMgsValidationsToImportLater() {
	    // Returns null rather than an empty wrapper when nothing is pending, so callers can test
	    // for null to skip a second pass.
	    if (mgsValidationsToImportLater.isEmpty()) {
	        return null;
	    }
	    
	    // Each pending element is copied before adding because dom4j rejects adding an element
	    // that still has a parent, and the originals stay attached to the profile document.
	    Element wrapperEl = Dom4jUtil.createElement(
            ProfileConstant.MESSAGE_VALIDATION.getValue());
	    
	    for (Element element : mgsValidationsToImportLater) {
	       wrapperEl.add(element.createCopy());
	    }
	    
	    return wrapperEl;
	}
	
	/**
	 * Returns the fromRule and toRule elements that could not be imported yet,
	 * keyed by exchange point friendly name. 
	 *
	 * @return The fromRule and toRule elements that still need to be imported.
	 */
	public Map<String, Element> getFromToRulesToImportLater() {
	    // Returns the live map, so changes made by the caller affect this importer.
	    return fromToRulesToImportLater;
	}
	
	/**
     * Returns the sender party names that could not be resolved yet,
     * keyed by exchange point friendly name. 
     *
     * @return The sender parties that still need to be added.
     */
    public Map<String, String> getSenderCollabRulesToImportLater() {
        // Live map of friendly name to unresolved sender party name; entries are added by every
        // exchange point processed and never removed here.
        return addSenderLater;
    }	
    
    /**
     * @return cached ebics subscriptions
     */
    public Map<String, List<EbicsSubscription>> getCachedEbicsSubscriptions() {
        return cachedEbicsSubscriptions;
    }
    
    /**
     * Sets the wsdl/xsd hash codes.
     */
    public void setWsdlAndXsdHashCodes(List<Integer> hashCodes) {
    	this.wsdlXsdHashCodes = hashCodes;
    }
    
    /**
     * Gets the wsdl/xsd hash codes.
     */
    public List<Integer> getWsdlAndXsdHashCodes() {
    	return wsdlXsdHashCodes;
    }
	
	/**
	 * Imports an interchange community profile.
	 * 
	 * @return the import details
	 */		
	public ImportExportDetails importCommunity() {
		// The inherited commonImport runs first. With a null import mode nothing further runs and
		// no event is published, so the details come back as a report without transport changes.
		commonImport();
		if (importMode == null) {
			//if null importmode don't save anything
			return details;
		}
		
		// The transport phase is attempted only when the earlier phase reported success.
		if (details.isSuccess()) {
			finishImport();
		}		
		
		// Cloning casts party to LocalParty and runs only after a fully successful import,
		// including finishImport; both integration deliveries and trading pickups are cloned.
		if (isCloneable && details.isSuccess()) {
			PeerNetwork.cloneIntegrationDeliveryProfile((LocalParty)party, null);
			PeerNetwork.cloneTradingPickupsProfile(party.getId().toString());
		}				
		
		EventType whichEvent;
		// A standalone import publishes one event, success or failure; an import from the peer
		// network or pmapi publishes two, one for integration deliveries and one for community
		// exchanges, both carrying the same details text.
		if (!isFromPeerNetwork && !isFromPmapi) {
			whichEvent = details.isSuccess() ? 
					EventType.Administration_Configuration_Party_CommunityImported :
							EventType.Administration_Configuration_Party_ImportFailed;
			Event.publish(whichEvent, details.toString());
		}else {
			whichEvent = details.isSuccess() ? 
					EventType.Administration_Configuration_Party_IntegrationDeliveriesCloned :
						EventType.Administration_Configuration_Party_CloningIntegrationDeliveriesFailed;
						
			Event.publish(whichEvent, details.toString());	
			whichEvent = details.isSuccess() ? 
					EventType.Administration_Configuration_Party_CommunityExchangesCloned :
						EventType.Administration_Configuration_Party_CloningCommunityExchangesFailed;
			
			Event.publish(whichEvent, details.toString());
		}
		return details;
	}
	
	// Re-imports only the transport configuration of an existing community received over the peer
	// network; the community is found by the OrganizationName in the profile and must already
	// exist.
	public ImportExportDetails importTransportsPeerNetwork (boolean manual) {
		Map<String, Object[]> violations = new HashMap<String, Object[]>();
		// Marks the import as peer-network driven, which steps such as importExchangePointCommon's
		// host handling and the security imports consult.
		isFromPeerNetwork = true;
		try {
			
			getToken();
			// orgProfileElement is narrowed to its OrganizationProfile child, so the instance must
			// have been built with an element one level above OrganizationProfile.
			orgProfileElement = orgProfileElement.element(
				ProfileConstant.ORGANIZATION_PROFILE.getValue());
			//get the party being imported
			adminInfoElement = orgProfileElement.element(
					ProfileConstant.ADMINISTRATIVE_INFO.getValue());									
			Element orgName = adminInfoElement.element(
					ProfileConstant.ORGANIZATION_NAME.getValue());
			String partyName = orgName.getText();
			// A missing community throws, and the catch below turns that into a fatal message
			// without changing any configuration.
			party = PartyManagerFactory.getPartyManager().getPartyByName(partyName);
			
			if (party == null) {
				throw new ProfileException("BusinessProtocols profile associated to "+ partyName + " community was not imported" +
						" because the community was not found. This community has to be manually configured" +
						" through the UI.");
			}
			
			// For an automatic update every business protocol of the community is removed first,
			// by the ids of their exchange points, so the transports below replace the current
			// set; a manual import keeps the existing protocols.
			if (!manual) {
				List<String> ids = new ArrayList<String>();
				LegacyQuery<BusinessProtocol> query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), BusinessProtocol.class);
	    		query.appendEQ("party.id",party.getId());
	    		Collection<BusinessProtocol> bps = query.execute();
	    		for (BusinessProtocol bp: bps) {
	    			ids.add(bp.getExchangePoint().getIdAsString());
	    		}
	    		BusinessProtocolsUtil.removeBusinessProtocols(ids.toArray(new String[ids.size()]), party.getId().toString(), "PeerUpdate");
			}
    		
    		// REPLACE is forced whatever mode the constructor received; then bricks, users and
    		// servers are imported before exchange points, in the same order finishImport uses.
    		this.importMode = ImportMode.REPLACE;
			importBricks();		
			importTransportUsers();
			importTransportServers();
			importTransports();
						
		} catch (Throwable t) {
				
	    	// Any failure, errors included, becomes a fatal message with return code 1 unless a
	    	// non-zero code is already set, and the user-facing text appends the exception
	    	// message.
	    	String userMsg = "Error, no transports have been configured. Look at logs to determine import error" +
	    			" or manually configure transports through the UI." + t.getMessage();
			
	    	String logMsg = "Error importing business protocol profile." +
				" The error occurred while importing the transports related configuration." +
				"  None of the transport related configuration have been saved;" +
				" either manually configure through the UI or look at the logs to determine" +
				" the cause of the import error.  ";
			
	    	details.setFatalMsg(logMsg, t);
	    
	    	//fatal error: set a failure return code unless one is already set
	    	if (details.getReturnCode() == 0) {
	    		details.setReturnCode(1);
	    	}
	    	
	    	if (useConsole) {
	    		con(userMsg);
	    	}    
	    	
	    	//something has gone wrong abort any changes that may have occurred so far
	    	if (getEntityManager().getTransaction().isActive()) {
	    		getEntityManager().getTransaction().rollback();	    			    		   
	    	}
	    } 
	    finally {
			// The token is returned whether or not the import failed.
			returnToken();
		}
		return details;
	}
	
	
	// Replaces the community's EBICS users in one transaction: all existing users are deleted
	// before the profile's users are imported, so a failure discards the deletion together with
	// any partly imported users.
	public ImportExportDetails importEbicsUsersPeerNetwork() {
		try {
			getToken();
			// The transaction begins right after the token is taken and covers the lookup, delete
			// and import, so the delete becomes visible only together with the new users on
			// commit.
			getEntityManager().getTransaction().begin();
			orgProfileElement = orgProfileElement.element(
				ProfileConstant.ORGANIZATION_PROFILE.getValue());
			//get the party being imported
			adminInfoElement = orgProfileElement.element(
					ProfileConstant.ADMINISTRATIVE_INFO.getValue());
			Element orgName = adminInfoElement.element(
					ProfileConstant.ORGANIZATION_NAME.getValue());
			String partyName = orgName.getText();
			party = PartyManagerFactory.getPartyManager().getPartyByName(partyName);			
			if (party == null) {
				throw new ProfileException("BusinessProtocols profile associated to "+ partyName + " community was not imported" +
						" because the community was not found. " +
						"This community has to be manually configured thorugh the UI.");
			}
			
			// The named party must be a LocalParty for this cast to succeed.
			EbicsUserManager manager = new EbicsUserManager((LocalParty)party);
			manager.deleteAllUsers();
						
			importEbicsUsers();
			getEntityManager().getTransaction().commit();
			
		} catch (Throwable t) {
				
	    	String userMsg = "Error, no transports have been configured. " +
	    			"Look at logs to determine import error" +
	    			" or manually configure transports through the UI." + t.getMessage();
			
	    	String logMsg = "Error importing business protocol profile." +
				" The error occurred while importing the transports related configuration." +
				"  None of the transport related configuration have been saved;" +
				" either manually configure through the UI or look at the logs " +
				"to determine the cause of the import error.  ";
			
	    	details.setFatalMsg(logMsg, t);
	    
	    	//fatal error: set a failure return code unless one is already set
	    	if (details.getReturnCode() == 0) {
	    		details.setReturnCode(1);
	    	}
	    	
	    	if (useConsole) {
	    		con(userMsg);
	    	}    
	    	
	    	//failure, abort everything
	    	getEntityManager().getTransaction().rollback();
	    } 
		finally {
			returnToken();
		}
		return details;	
	}	
	
	/**
	 * Imports an integration pickup profile.
	 *  
	 * @return the import details
	 */
	public ImportExportDetails importIntegrationPickupProfile() {
		// setDetails is inherited. The application PSE is imported unless called through pmapi,
		// the mode is forced to REPLACE, and on success with cloning enabled the pickup profile is
		// cloned to peers.
		setDetails();
		
		if (!isFromPmapi) {
			importApplicationSecurity();
		}
		importMode = ImportMode.REPLACE;		
		finishImport();
		
		EventType whichEvent = details.isSuccess() ? 
				EventType.Administration_Configuration_IntegrationPickup_Cloned :
						EventType.Administration_Configuration_IntegrationPickup_CloneFailed;
		Event.publish(whichEvent, details.toString());		
		
		if (isCloneable && details.isSuccess()) {
			PeerNetwork.cloneIntegrationPickupProfile(null);
		}
		return details;
	}
	
	public ImportExportDetails importApplicationDeliveryProfile() {
		// Like importIntegrationDeliveryProfile but without application security or cloning, and
		// keeping the constructor's import mode.
		setDetails();
		
		finishImport();
		
		EventType whichEvent = details.isSuccess() ? 
				EventType.Administration_Configuration_IntegrationDelivery_Cloned :
						EventType.Administration_Configuration_IntegrationDelivery_CloneFailed;
		Event.publish(whichEvent, details.toString());

		return details;
	}
	
	public ImportExportDetails importIntegrationDeliveryProfile() {
		
		// Application security is skipped for peer network and pmapi callers; the delivery profile
		// is cloned with null arguments only after a successful import.
		setDetails();
		
		if (!isFromPeerNetwork && !isFromPmapi) {
			importApplicationSecurity();
		}
		
		finishImport();
		
		EventType whichEvent = details.isSuccess() ? 
				EventType.Administration_Configuration_IntegrationDelivery_Cloned :
						EventType.Administration_Configuration_IntegrationDelivery_CloneFailed;
		Event.publish(whichEvent, details.toString());
		
		if (isCloneable && details.isSuccess()) {
			PeerNetwork.cloneIntegrationDeliveryProfile(null,null);
		}	
		
		return details;
	}
	
	public ImportExportDetails importEmbeddedServersProfile() {
		// Runs only the transport phase, without events, security or cloning.
		setDetails();
		
		finishImport();
		
		return details;
	}	
	
	/**
     * Imports the local party elements.
     *
     * @return the party that was imported.
     * @throws PartyBuilderException if an issue occurs creating a party.
     * @throws PartyManagerException if an issue occurs creating a party.
     * @throws IOException
     * @throws CollaborationManagerException
     */
	@Override
    protected Party importParty() throws PartyBuilderException,
            PartyManagerException, IOException, 
            CollaborationManagerException {
	    // In UPDATE mode the existing party is looked up by partyName; the creation rule below
	    // then treats a missing party as new.
	    if (ImportMode.UPDATE.equals(importMode)) {
	        party = PartyManagerFactory.getPartyManager().
	        	getPartyByName(partyName);
	    }
	    
	    // A party is created for any non-UPDATE mode and for UPDATE when no party by that name
	    // exists; peer network and pmapi imports never create one. Example: REPLACE with a name
	    // already in use makes createLocalParty throw a PartyManagerException.
	    if (!isFromPeerNetwork && !isFromPmapi && 
	    		(!ImportMode.UPDATE.equals(importMode) 
	    		|| (ImportMode.UPDATE.equals(importMode) && party == null))) {
	    	createLocalParty();
	    }
	    
	    // Steps run in a fixed order: country code, contacts, routing ids and admin fields come
	    // before bricks, password policies and security, and collaboration rules follow messaging
	    // ids. CPAs and CPA templates come last and read from the temp directory, so they are
	    // found only when a bundle was unpacked there.
	    importCountryCode();
	    
	    addContactAndNotes();
	    importRoutingIds();
	    importAdminPropertyFieldValues();
	    importMessagingProfileRoutingIds();
	    importMessageRerouting();	    
	    importBricks();
	    importPasswordPolicies();
	    importTransportUserHomeDirectories();
		
	    // Community PSEs, PGP keyring, SSH keys and HTTP proxy are skipped for peer network and
	    // pmapi imports.
	    if (!isFromPeerNetwork && !isFromPmapi) {
	    	importCommunitySecurity();
	    }       
	    
	    importMessagingIds();	    
	    importCollaborationRules();
	    importCpas();    	
	    importCpaTemplates();
	    return party;
    }
	
	/**
	 * Finishes the import: transport users, servers, exchange points, partners,
	 * message validation, selection criteria, memberships and wsdl/xsd files.
	 */
	private void finishImport() {
		// Runs the transport phase in three stages. The first transaction commits transport users,
		// EBICS users and servers so that the exchange points imported next can find them;
		// exchange points and partner profiles are then imported outside that transaction.
		try {
	    	getToken();
	    	getEntityManager().getTransaction().begin();
	    	
	    	// The action and collaboration trees are fetched only for standalone imports.
	    	if (!isFromPeerNetwork && !isFromPmapi) {
	    		getModifiedDecisionTree();
	    	}
	    	
    		importTransportUsers();
    		
    		importEbicsUsers();
    		
    		importTransportServers();	    	
	    	getEntityManager().getTransaction().commit();	    		    	
	    	
	    	// Runs after the first commit; partner profiles are skipped for system bundles, marked
	    	// by isSystemZip.
	    	importTransports();			    	
	    	
	    	if (!isSystemZip) {
    			importPartners();
    		}
    		
	    	//all the exchange points have been imported
	    	//now create the tree nodes for all the exchanges
		    getEntityManager().getTransaction().begin();
		    if (!isFromPeerNetwork && !isFromPmapi) {
		    	importCommunityMessageValidation(); //add message level validation
		    }
		    importSelectionCriteria(); //add selection criteria to integration delivery
		    addBizProtocolInfoToConsumptionProps(); //add the bp type and version to consumption props
		    attachPartnerTransportUsers(); //attach partner transport user to community embedded server
		    
    		if (!isSystemZip) {
    			// Polling exchanges are processed twice, once inside this transaction with true
    			// and once after commit with false.
    			importPollingExchanges(true);
    			addEbicsUserSubscriptions();
    		}	    		
		    getEntityManager().getTransaction().commit();
		    
		    // Membership, sponsorships, the second polling pass and server cleanup manage their
		    // own transactions and need the partners imported above; system bundles skip them.
		    if (!isSystemZip) {
		    	importPartnerMembership();
		    	importSponsorships();
		    	importPollingExchanges(false);
		    	cleanUpOrphanedEmbeddedServers();
		    }	 			    
		    
	    	// WSDL/XSD files are imported only when orgProfileElement is an OrganizationProfile
	    	// element, from the bundle unpacked into the profile temp directory.
	    	if (orgProfileElement.getName().equals(
	    			ProfileConstant.ORGANIZATION_PROFILE.getValue())) {
	    		importWsdlAndXsdFiles(new File(
	    			util.getJavaIoTempDir() + File.separator + 
	    			"profile" + File.separator + 
	    			ProfileConstant.WSDL_XSD_ZIP.getValue()));
	    	}
	    	// The temp directory is removed only on this success path; after an exception it stays
	    	// in place until the next initializeTempDirs.
	    	FileUtil.delete(new File(TEMP_FILE_PATH));
		} catch (Throwable t) {
			// The user message names only the profile file, while the log message below carries
			// its absolute path; both tolerate a null importFile.
			String userMsg = "Error, no exchange points, embedded servers, or transport(ftp, sftp) users " +
					"have been configured.  Look at logs to determine import error or manually configure" +
					" exchange points, embedded servers, and transport users through the UI." +
					"  File: " + (importFile != null ? importFile.getName() : null) + "; " +
					t.getMessage();
			                	
			String logMsg = 
				"Error importing profile.  The contact information, routing ids, message rerouting, " +
                "certificates, collaboration rules, http proxy settings, and cpas have all been " +
				"successfully configured.  " +
				"The error occurred while importing the transport related configuration (Exchange Points, " +
				"Embedded Servers, Transport Users).  None of the transport related configuration have been saved; " +
				"either manually configure through the UI or look at the logs to determine the " +
				"cause of the import error.  " +
                (importFile != null ? importFile.getAbsolutePath() : null);
                    
			// Any throwable becomes a fatal message, with return code 1 unless a non-zero code is
			// already set.
			details.setFatalMsg(logMsg, t);
    	    
    	    //fatal error: set a failure return code unless one is already set
    	    if (details.getReturnCode() == 0) {
    	    	details.setReturnCode(1);
    	    }
    	    
    	    if (useConsole) {
    	    	con(userMsg);
    	    }    
    	    //something has gone wrong abort any changes that may have occurred so far
    	    if (getEntityManager().getTransaction().isActive()) {
    	    	getEntityManager().getTransaction().rollback();	    			    		   
    	    }
    	    
    	} finally {
    		// The token is released on success and failure alike.
    		returnToken();	    	    	
    	}
    }
	
	public void addEbicsUserSubscriptions() {
		// Uses the subscriptions cached by the inherited EBICS user import.
		addEbicsUserSubscriptions(this.cachedEbicsSubscriptions);
	}
	
	// Map keys are remote partner routing ids. Each subscription in a list is bound to the partner
	// found by that routing id and added to its own EBICS user; an unknown routing id or a lookup
	// error only produces a warning, and the other entries continue.
	public void addEbicsUserSubscriptions(Map<String, List<EbicsSubscription>> cachedEbicsSubscriptions) {
		Iterator<Map.Entry<String, List<EbicsSubscription>>> it = cachedEbicsSubscriptions.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<EbicsSubscription>> entry = it.next();
			String routingId = "";
			try {
				routingId = entry.getKey();
				Party remotePartner = PartyManagerFactory.getPartyManager().getPartyByRoutingId(routingId);
				if (remotePartner == null) {
					details.warn("Unable to add subscription to partner with routingID [" + routingId + "]");
					continue;
				}
				List<EbicsSubscription> subscriptions = entry.getValue();
				for (EbicsSubscription subscription : subscriptions) {
					EbicsUser user = subscription.getEbicsUser();
					subscription.setParty(remotePartner);
					user.addSubscription(subscription);
				}
			}catch (PartyManagerException e) {
				details.warn("Unable to add subscription to partner with routingID [" + routingId + "]", e);
			}
		}
	}
	
	// Refuses to create a party whose name is already taken, then builds either a peer party from
	// the profile's first routing id or a plain local party, both marked as imported.
	private void createLocalParty()
	throws PartyManagerException, PartyBuilderException {
		if (PartyManagerFactory.getPartyManager().
			getPartyByName(partyName) != null) {
	        throw new PartyManagerException(
	            "A party with the name: " + partyName + " already exists.");
	    }
	// Without a RoutingIds element a peer profile returns early without building any party, so
	// party keeps whatever it held before.
	if(isPeerProfile){
	    RoutingId routingId = null;
	    Element element = orgProfileElement.element(
    		ProfileConstant.ROUTING_IDS.getValue());
	    if (element == null) {
	    	if (!isFromPeerNetwork && !isFromPmapi && !ImportMode.UPDATE.equals(importMode)) {
	    		details.info("Routing IDs: No Routing IDs found in profile");
	    	}
	        getModifiedDecisionTree();
	    	return;
	    }
	
	    // The loop breaks after its first element; if RoutingIds has no RoutingId children
	    // routingId stays null and the builder receives null.
	    for (Iterator it = element.elementIterator(
	    		ProfileConstant.ROUTING_ID.getValue()); it.hasNext(); ) {
	        element = (Element) it.next();
	        String routingIdStr = element.getText().trim();
	        
	        if (logger.isDebugEnabled()) {
	            logger.debug("Found routing ID: " + routingIdStr);
	        }
	        String routingIdType = element.attributeValue("type");
	        routingId = new RoutingId(routingIdType, routingIdStr);
	        break; //only the first routing id is used
	    }
	
	    	LocalPeerPartyBuilder localPeerPartyBuilder = new LocalPeerPartyBuilder(partyName, routingId, null, true, null);
		    localPeerPartyBuilder.setImported(true);
			party = localPeerPartyBuilder.createParty();
	}
	else{
		// A non-peer party needs only its name.
		LocalPartyBuilder localPartyBuilder = new LocalPartyBuilder(partyName, null);
		localPartyBuilder.setImported(true);
		party = localPartyBuilder.createParty();	
	}
	
	    if (logger.isDebugEnabled()) {
	    logger.debug("Creating party: " + partyName);
	    logger.debug("Setting threadNameAndId on collaboration tree and action tree.");
		}
	    
	    // The action and collaboration trees are fetched once the party exists.
	    getModifiedDecisionTree();
	}
	
	// Only requests both trees from their singleton managers and discards the results; any effect
	// of the request lives in those managers.
	private void getModifiedDecisionTree() {
		ActionManager.getInstance().getActionTree();
		CollaborationManager.getInstance().getCollaborationTree();
	}
	
	// Contacts are required, so a placeholder named "empty" replaces the party's contacts and a
	// warning asks the user to add a real one.
	private void warnUserOfNoContactsAndCreateDummyContact() {
		Contact dummy = new Contact();
		dummy.setName("empty");
		party.setContact(dummy);

		details.warn(
			"No contacts found for party: " + party.getPartyName() + ". A contact is required. Add a new contact.");		
	}
	
	/**
     * Imports the contacts for a party and their notes or creates
     * empty contact if no contact is found.
     * 
     * @throws IOException
     */
	private void addContactAndNotes() throws IOException {
		// Without administrative info nothing is done, not even the placeholder contact.
		if (adminInfoElement == null) {
			return;
		}																															
		
		Element contacts = 
			adminInfoElement.element(ProfileConstant.CONTACTS.getValue());
		
		if (contacts == null) {
            warnUserOfNoContactsAndCreateDummyContact();			
			return;
		}
		
		List contactElements = contacts.elements(ProfileConstant.CONTACT.getValue());
		if (CollectionUtil.isNullOrEmpty(contactElements)) {
			warnUserOfNoContactsAndCreateDummyContact();
			return;
		}
		
		// UPDATE and IGNORE merge into the party's current contact list through
		// updateOrAddContact; other modes build a new list that replaces the existing contacts.
		boolean isUpdateOrIgnore =
            ImportMode.UPDATE.equals(importMode) ||
            ImportMode.IGNORE.equals(importMode);
		List<Contact> contactsList =  isUpdateOrIgnore ?
		    party.getContacts() : new ArrayList<Contact>(contactElements.size());
		for (Object contactObject : contactElements) {
			Element contactElement = (Element) contactObject;
			
			// A missing PersonName becomes "empty", which removeEmptyContactFromList may later
			// drop; other missing fields stay null.
			String name = contactElement.element(
					ProfileConstant.PERSON_NAME.getValue()) == null ? "empty" :
						util.getChildElementTextTrim(contactElement, ProfileConstant.PERSON_NAME, false);
			
			String title = contactElement.element(
					ProfileConstant.TITLE.getValue()) == null ? null :
						util.getChildElementTextTrim(contactElement, ProfileConstant.TITLE, false);
			
			String email = contactElement.element(
					ProfileConstant.EMAIL.getValue()) == null ? null :
						util.getChildElementTextTrim(contactElement, ProfileConstant.EMAIL, false);
			
			String phone = contactElement.element(
					ProfileConstant.PHONE.getValue()) == null ? null :
						util.getChildElementTextTrim(contactElement, ProfileConstant.PHONE, false);
			
	        // Notes are stored Base64-encoded in the profile and decoded into a String with the
	        // platform default charset, which the class-level suppression covers.
	        String notes = contactElement.element(
					ProfileConstant.NOTES.getValue()) == null ? null :
					new String(Base64.decode(util.getChildElementTextTrim(
							contactElement, ProfileConstant.NOTES, false)));
			Contact contact = new Contact(name, email, phone, notes, title);
			if (isUpdateOrIgnore) {
                updateOrAddContact(contactsList, contact);
				details.info("Updated contacts for party: " + party.getPartyName() + ". Added new contact: " +
                    "name="+ name + ", email=" + email + ", phone="+phone);
			} else {
			    contactsList.add(contact);
				details.info("Added new contact: name="+ name + ", email=" + email + ", phone="+phone);
			}											
		}	
		
		//drop empty contacts unless only one contact is left
		party.setContacts(removeEmptyContactFromList(contactsList));
	}
	
	// Drops contacts that isContactEmpty rejects unless the list holds exactly one contact, and
	// copies every kept contact. Example: [empty, Alice] gives [Alice]; [empty] stays [empty], so
	// the party keeps its only contact.
	private List<Contact> removeEmptyContactFromList(List<Contact> contactsList) {
		List<Contact> newContactsList = new ArrayList<Contact>();
		for (Contact contact : contactsList) {
			//this checks to see if the contact is the default contact, that is the only one, if
			//this is true then do NOT remove it from the list, we just let it be added to the list
			if (!(contactsList.size() == 1) && isContactEmpty(contact)) {
				continue;
			}else {
				newContactsList.add(new Contact(contact));
			}
		}
		return newContactsList;
	}
	
	/**
     * Imports the routing ids for a party.
     */
	private void importRoutingIds() {
		// Primary routing ids come from the inherited importRoutingIds(Party); PeSIT identifiers
		// are updated last because they take their values from the party's routing ids.
		importRoutingIds(party);
		importSecondaryRoutingIds();
		updatePesitIdentificationSettings();
	}
	
	// Two cases, chosen by resetParty. With resetParty set and pending PeSIT identification
	// settings, each pending setting gets the party's default routing id in its own transaction,
	// and the pending list is cleared so it is applied once.
	@SuppressWarnings("unchecked")
	private void updatePesitIdentificationSettings() {
		
		//Points the pesit identification settings at the party's routing ids.
			
	if(resetParty != null && pesitIdentificationSettings != null && pesitIdentificationSettings.size() > 0){
		PersistenceUtil.currentEntityManager().getTransaction().begin();
	//Make sure we set the correct value of the identifier (either the defaultRoutingId(first routingid found or the routingId specified
	// in the defaultRoutingId element). 
		for (PesitIdentificationSettings pIdentificationSettings : pesitIdentificationSettings) {
			pIdentificationSettings.setIdentifier(party.getDefaultRoutingId());
		}
		PersistenceUtil.currentEntityManager().getTransaction().commit();
		pesitIdentificationSettings = null;
	} 
	else if(resetParty == null && party != null && party.getDefaultRoutingId()!=null){
		
		// Without resetParty, every PeSIT exchange point in the store is read, not only this
		// party's; each integration point with a sender id gets its local identifier set to the
		// party routing id whose id equals that sender id. Example: sender id "ABC" with routing
		// ids "XYZ" and "ABC" selects the second.
		TypedQuery<PesitExchangePoint> query = PersistenceUtil.currentEntityManager().createQuery("SELECT pesit FROM " +
		"PesitExchangePoint pesit", PesitExchangePoint.class);
		List<PesitExchangePoint> pesitExchangePoints = query.getResultList();
		
		PersistenceUtil.currentEntityManager().getTransaction().begin();
		for (PesitExchangePoint pesitExchangePoint : pesitExchangePoints) {
			if(pesitExchangePoint.isIntegration() && pesitExchangePoint.getPesitSenderID() != null){
				RoutingId rid = null;
				for(RoutingId routingId : party.getRoutingIds()){
					if(pesitExchangePoint.getPesitSenderID().equals(routingId.getId())){
						rid = routingId;
						break;
					}
				}
				// No matching routing id leaves the exchange point unchanged.
				if(rid !=null){
					PesitIdentificationSettings localSettings = pesitExchangePoint.getLocalIdentification();
					// A point without local identification settings is skipped even when a routing
					// id matches.
					if(localSettings != null){
						//Set the matching routing id as identifier
						localSettings.setIdentifier(rid);
					}
				}
			}
		}
		PersistenceUtil.currentEntityManager().getTransaction().commit();
	}

	
	}
	
	/**
     * Imports the message rerouting element.
     */
	private void importMessageRerouting() {
		// Read from the root element, not the organization profile; a profile without the element
		// keeps the party's current broker flag.
		Element messageRerouting = rootElement.element(
				ProfileConstant.MESSAGE_REROUTING.getValue());
		if (messageRerouting == null) {
			return;
		}
		
		// Boolean.valueOf treats a missing or non-"true" attribute as false, so an element without
		// the attribute turns rerouting off.
		boolean reroute = Boolean.valueOf(messageRerouting.attributeValue(
				ProfileConstant.ALLOWED.getValue()));

		party.setBroker(reroute);
		details.info(
			"Message rerouting: " + (!reroute ? "not " : "") + ProfileConstant.ALLOWED.getValue());
	}

	/**
     * Imports partners contained in the partners dir.
     */
	private void importPartners() {
		// Partners are imported only once a party exists, since each one is authorized for it.
		if (party == null) {
			return;
		}
		File partnersDir = new File(TEMP_FILE_PATH + PARTNER_DIR);
		// Each file in the partners directory is imported separately and failures are reported per
		// file; an empty or absent directory is reported only outside UPDATE mode.
		if (partnersDir.exists() && partnersDir.list().length >= 1) {
			for (String partnerFilename: partnersDir.list()) {
				File partnerFile = new File(partnersDir, partnerFilename);
				importPartnerProfile(partnerFile);				
			}
		} else {			
			if (!ImportMode.UPDATE.equals(importMode)) {
				details.info("No partners imported.");
			}
		}
	}
	
	/**
     * Import the contents of a partner profile.
     * 
     * @param partnerFile xml file contains partner profile
     */
	private void importPartnerProfile(File partnerFile) {
	    // The partner name comes from OrganizationProfile/AdministrativeInfo/OrganizationName; a
	    // missing element raises an exception that the catch reports as a warning for this file
	    // only.
	    try {
	        Element partnerElement = XMLUtil.getRootElement(partnerFile);
	        String partnerName = partnerElement.element(
	            	ProfileConstant.ORGANIZATION_PROFILE.getValue()).element(
	        	ProfileConstant.ADMINISTRATIVE_INFO.getValue()).element(
        	    ProfileConstant.ORGANIZATION_NAME.getValue()).getText().trim();
	        
	        Party partner = PartyManagerFactory.getPartyManager().
	        	getPartyByName(partnerName);

	        // With IGNORE for duplicates an existing partner keeps its configuration and is only
	        // authorized for this community, in its own transaction.
	        if (partner != null &&
	        		ImportMode.IGNORE.equals(overwriteDupPartners)) {
	        	getEntityManager().getTransaction().begin();
		    	((LocalParty) party).addAuthorizedParty(partner);
		    	getEntityManager().getTransaction().commit();
		    	details.info("Ignoring partner: " + partner.getPartyName() + ", partner already exists.");
		    	return;
	        }
	               
	        // The partner is subscribed to this community plus every community it was already
	        // authorized for, so the partner import keeps those relationships.
	        Set<String> communities = new HashSet<String>();
	        communities.add(party.getPartyName());
	        addCommunitiesToSubscribe(communities, partner);
	        
	        // The partner import uses the community's import mode, not overwriteDupPartners, and
	        // all of its messages are copied into this report.
	        ImportIpp partnerImporter = new ImportIpp(
            	new FileInputStream(partnerFile), partnerFile.getAbsolutePath());
	        
	        ImportExportDetails importDetails = 
	        	partnerImporter.importProfile(importMode, communities, partnerName);
	        if (!importDetails.getAllMessages().isEmpty()) {
	        	for (String msg : importDetails.getAllMessages()) {
	        		details.add(msg);
	        	}
	        }
	        
	        // The outcome of one partner never stops the others; a failed partner only adds a
	        // warning.
	        if (importDetails.isSuccess()) {	        
	        	details.info("Partner imported: " + partnerName);
	        }else {
	        	details.warn("Error importing partner: " + partnerName);
	        }
	    } catch (Exception exception) {
	        details.warn("Error importing partner: " + partnerFile.getName(),
	            exception);
	    }
	}
	
	/**
	 * Adds the communities the existing partner is already authorized for, so their
	 * trading relationship is kept by the partner import.
	 * 
	 * @param communities set to add community names to
	 * @param partner remote party being imported 
	 */
	private void addCommunitiesToSubscribe(Collection<String> communities, Party partner) {
		// A new partner, passed as null, has no existing communities to add.
		if (partner == null) {
			return;
		}
	    for (LocalParty updateCommunity :
	    	partner.getAuthorizationLocalParties()) {
	    	communities.add(updateCommunity.getPartyName());
	    }
	    if (logger.isDebugEnabled() && !communities.isEmpty()) {
	    	logger.debug("The following communities will have their trading relationship " +
	    	"with the existing partner updated with the new partner from the profile; " + communities + ".");
	    }
	}
	
	/**
     * Imports the cpas defined for a party.
     */
	private void importCpas() {
		// Each file in the cpas directory is imported for partyName; parser and importer errors
		// become warnings for that file and the rest continue.
		File cpasDir = new File(TEMP_FILE_PATH + CPA_DIR);		
		if (cpasDir.exists() && cpasDir.list().length >= 1) {			
			for (String cpaFileName: cpasDir.list()) {
				try {
					CPPAImporter cpaImporter = new CPPAImporter(
							cpasDir.getAbsolutePath() + "/" + cpaFileName);
					
					cpaImporter.importCPA(partyName);					

					details.info("CPA: " + cpaFileName);										
				} catch (CPPAParserException cppaException) {
					details.warn("Error importing cpa: " + cpaFileName, cppaException);
				} catch (CPPAImporterException exception) {
					details.warn("Error importing cpa: " + cpaFileName, exception);
				}
			}
		} else {
			if (logger.isDebugEnabled() && !ImportMode.UPDATE.equals(importMode)) {
				logger.debug("No cpas imported");
			}
		}
	}
	
	/**
     * Imports the cpa templates defined for a party.
     */
	private void importCpaTemplates() {
		// Templates require the Descriptions.txt index; without it no template is imported and
		// only an error is logged.
		File cpaTemplatesDir = new File(TEMP_FILE_PATH + CPA_TEMPLATE_DIR);
		if (cpaTemplatesDir.exists() && cpaTemplatesDir.list().length >= 1) {

			Map<String, String> descriptions = null;
			try {
				descriptions = readTemplateDescriptions(cpaTemplatesDir);
			} catch (FileNotFoundException e) {
				logger.error("Error no cpa templates will be imported.", e);
				return;
			}
			
			for (String cpaTemplateFileName : cpaTemplatesDir.list()) {
				if (cpaTemplateFileName.equalsIgnoreCase(DESCRIPTIONS_FILE)) {
					continue;
				}
					
				try {
					FileInputStream fis = new FileInputStream(new File(cpaTemplatesDir,
						cpaTemplateFileName));
					// A template missing from the index gets a null description; each template is
					// persisted for the party through the current entity manager.
					CpaTemplateFile cpaTemplate = new CpaTemplateFile(
						party, fis, descriptions.get(cpaTemplateFileName));
					PersistenceUtil.currentEntityManager().persist(cpaTemplate);
				
					details.info("CPA template: " + cpaTemplate.getDescription());
				} catch (FileNotFoundException fnfe) {
                    logger.error("Error creating file for cpa: " +
                        cpaTemplateFileName + " directory " + cpaTemplatesDir,
                        fnfe);
				} catch (IOException ioe) {
                    logger.error("Error creating cpa template file: " +
                        cpaTemplateFileName, ioe);
					continue;
				}

			}
		} else {
		    if (logger.isDebugEnabled() && !ImportMode.UPDATE.equals(importMode)) {
		        logger.debug("No cpa templates imported");
			}
		}
	}
	
	// Builds a map from template file name to description. Lines are split on the platform line
	// separator, and StringTokenizer merges adjacent delimiters, so blank lines are skipped. Each
	// line is split at its first comma: "order.xml,Order template, v2" maps "order.xml" to "Order
	// template, v2". A line with no comma makes substring(0, -1) throw.
	private Map<String, String> readTemplateDescriptions(File cpaTemplatesDir) throws FileNotFoundException {
		File descriptions = new File(cpaTemplatesDir, DESCRIPTIONS_FILE);
		if (!descriptions.exists()) {
			throw new FileNotFoundException("Could not find cpa template descriptions.txt file.");
		}
		
		Map<String, String> descMap = new HashMap<String, String>();
		String allDescriptions = readDescsFromFile(descriptions);
		//now split this string into the name/description pair representing one cpa template.
		//each pair is delimited by a new line
		StringTokenizer sTokenizer = new StringTokenizer(allDescriptions, System.getProperty("line.separator"));
		while(sTokenizer.hasMoreTokens()) {
			String line = sTokenizer.nextToken();
			//now for each line token, find the description and the cpa file name
			int index = line.indexOf(',');
			String template = line.substring(0, index);
			String description = line.substring(index + 1, line.length());
			descMap.put(template, description);
		}		
	
		return descMap;	
	}
	

	// Reads the whole file into one string in 1024-character chunks using the default charset; a
	// read error is logged and the text read so far is returned, and the reader is closed in every
	// case.
	private String readDescsFromFile(File descriptions) throws FileNotFoundException {		
		
		 StringBuilder fileData = new StringBuilder(1000);
		 BufferedReader reader = 
			 new BufferedReader(new FileReader(descriptions.getAbsoluteFile()));
		 char[] buf = new char[1024];
		 int numRead=0;
		 try {
				while((numRead=reader.read(buf)) != -1){
				    String readData = String.valueOf(buf, 0, numRead);
				    fileData.append(readData);
				    buf = new char[1024];
				}				
			} catch (IOException e) {
				logger.error(null,e);
			}finally {
				try {
					reader.close();
				} catch (IOException e) {
					logger.error(null,e);
				}
			}
		return fileData.toString();
	}
	
	/**
     * Imports the community level security (pses, pgp keyring, ssh keys and http proxy)
     * defined for a party.
     */
	private void importCommunitySecurity() {
		// Imports community PSEs, the PGP keyring, SSH keys and the HTTP proxy from the root
		// element, decrypting with the profile password where the step takes it.
		ImportSecurity secImporter = new ImportSecurity(party.getId().toString(), util, importMode, details);
		secImporter.importCommunityPses(rootElement, password);
		secImporter.importPGPKeyring(rootElement, password);
		secImporter.importSshKeys(rootElement);
		secImporter.importHttpProxy(rootElement);
	}
	
	private void importApplicationSecurity() {
		// Only the application PSE, used by the integration pickup and delivery imports.
		ImportSecurity secImporter = new ImportSecurity(util, importMode);		
		secImporter.importApplicationPse(rootElement, password);
	}
	
	/**
     * Imports collaboration rules for a party.
     */
    @SuppressWarnings("unchecked")	
	private void importCollaborationRules() {
	    // Existing community collaboration rules are removed and the tree saved before the profile
	    // is read, so a profile without CollaborationRules leaves the community with none. A
	    // failure during removal is only logged and the import continues.
	    ImportCollaborationRules crImporter =
	        new ImportCollaborationRules(util, importMode);
	    
	    //First remove the Collab Rules 
	    try{
	    	crImporter.init(1, party.getId().toString());
	    	crImporter.removeCommunityCollabRules(party.getId().toString());
	    	crImporter.saveTree();
	    }catch (CollaborationManagerException e) {
	    	logger.warn("Unable to remove old collaboration settings", e);
		}		
	    	    
	    Element collabRules = orgProfileElement.element(ProfileConstant.COLLABORATION_RULES.getValue());
	    if (collabRules == null) {
	        return;
	    }
	    	    
	    // Rules without a partnerCategory attribute apply to the community; others apply to the
	    // named category, which is created when it does not exist. A category lookup failure is
	    // logged and that rule is skipped.
	    for (Element collabRule : (List<Element>)collabRules.elements()) {
	    	String categoryName = collabRule.attributeValue("partnerCategory");
	    	if (categoryName == null) {
	    		crImporter.importCommunityCollabRules(collabRule, party.getId().toString());
	    	}else {
	    		try {
					Category category = CategoryManagerFactory.getCategoryManager().getCategory(categoryName);
					
					//the referenced category may not exist, create it
					if (category == null) {
						category = createTheCategory(categoryName);
					}
						crImporter.importCommunityCategoryCollabRules(collabRule, party.getId().toString(), category.getId().toString());					
				} catch (CategoryManagerException e) {
					logger.error(null, e);				
				}
	    	}
	    }
	}
    
    // Creates a sterile category with a new GUID under the "CollaborationSpecializations" parent
    // and persists it through the current entity manager so the rule import can reference its id.
    private Category createTheCategory(String categoryName)
    		throws CategoryManagerException {
    	Category category = 
    		new Category(GUIDGenerator.getInstance().getGUID(), categoryName, false);
    	category.setSterile(true);
    	
    	Category parent = 
    		CategoryManagerFactory.getCategoryManager().getCategory(
    			new CategoryId("CollaborationSpecializations"));
    	category.setParent(parent);
  
    	PersistenceUtil.currentEntityManager().persist(category);	    
		return category;
    }
    
    // First pass over validations in the root element: whatever ImportSecurity returns as not yet
    // importable replaces the pending list exposed by getMgsValidationsToImportLater.
    private void importCommunityMessageValidation() {
        if (party == null) {
            return;
        }
        
        ImportSecurity secImporter = new ImportSecurity(
            party.getId().toString(), util, details);
        
        secImporter.setIsSystemZip(isSystemZip);
                
        Element messageValidationElement = rootElement.element(
                ProfileConstant.MESSAGE_VALIDATION.getValue());
        
        mgsValidationsToImportLater = 
            secImporter.importMessageValidation(messageValidationElement, true);
    }    
    
    /**
     * Imports the given message validation element.
     */
    public void importCommunityMessageValidation(Element element) {
        // Second pass for a caller holding the element from getMgsValidationsToImportLater;
        // whatever ImportSecurity returns here is not kept, so nothing is deferred again.
        if (party == null) {
            return;
        }
            
        ImportSecurity secImporter = new ImportSecurity(
            party.getId().toString(), util, details);
        
        secImporter.importMessageValidation(element, false);
    }
    
    // Applies the selection criteria recorded by importDeliveryCriteria, keyed by exchange point
    // id, to the integration delivery of each point's business protocol; it must run after
    // importTransports has created those protocols. A missing exchange point, protocol or delivery
    // is logged and skipped.
    private void importSelectionCriteria() {  	
    	// Only local parties have integration deliveries.
    	if(!(party instanceof LocalParty)) return;
    	Set<String> epIds = selectionCriterias.keySet();    	
    	for(String epId : epIds) {
    		try {
				ExchangePoint ep = 
					ExchangePointManager.getInstance().getExchangePoint(epId);
				if(ep == null) { 					
					logger.warn("Unable to add selection criteria.  " +
						"Could not find exchange point with id: " + epId);
					continue;
				}
				BusinessProtocol bp = BusinessProtocol.getInstance(ep);
				if(bp == null) {  				
		    		logger.warn("Unable to add selection criteria.  " +
	    				"Could not find a business protocol for exchange point with id: " + 
						epId);
		    		continue;
		    	}
				IntegrationDelivery partyIntegrationDelivery = ((LocalParty)party).
					getIntegrationDelivery(bp);
		    	if(partyIntegrationDelivery == null) {	    		
		    		logger.warn(
	    				"Integration delivery not found for " + bp);
		    		continue;
		    	} 
		    	//convert the collab selection criteria into integration delivery objects and set on the integration delivery
    			IntegrationDeliveryCriteria.create(
    				partyIntegrationDelivery, selectionCriterias.get(epId));
    		
    			PersistenceUtil.currentEntityManager().persist(partyIntegrationDelivery);
			} catch (ExchangePointManagerException e) {
				logger.warn(
					"Unable to add selection criteria for exchange point with id: " + epId,
					e);
			}
    	}
    }
    
    /**
     * Attach partner transport user to associated embedded server.
     * 
     */
    private void attachPartnerTransportUsers() {
    	// Gives partners with hosted transport users accounts on the community's public embedded
    	// servers. Only partners with at least one trading user are handled, and each one's
    	// profile is read from the partners directory as its beautified party name plus ".xml".
    	if (party == null) {
    		return;
    	}

    	try {
    		List<ExchangePoint> eps = getPublicSideEPsWithHostedUsers();
    		
    		// No qualifying public exchange point means there is nothing to attach users to.
    		if (eps.isEmpty()) {
    			return;
    		}
    		
    		for (Party partner : ((LocalParty) party).getAuthorizedParties()) {   	    		
    	    	if (!doesPartnerHaveTransportUser(partner)){
    	    		continue;
    	    	}
    	    	
    	    	File partnersDir = new File(TEMP_FILE_PATH + PARTNER_DIR);    			
    			if (partnersDir.exists() &&
    					partnersDir.list().length >= 1) {     	   	    		   	    	    	
    	    	   Element copElement = getCOPElementFromFile(
    	    		   	new File(partnersDir, FileUtil.beautifyName(partner.getPartyName()) + ".xml"));   	    	    
    	    	   addHostedAccounts(eps, getCommunityElement(copElement), 
    	    			   getTransportUsers(copElement), partner);
    			} else {
    				// Without partner files a non-UPDATE import raises an exception that becomes a
    				// warning; in either mode the return stops processing of the remaining
    				// partners.
    				if (!ImportMode.UPDATE.equals(importMode)) {
    					throw new FileNotFoundException("No partner profiles found in temporary directory." + partnersDir.getAbsolutePath()); 
    				}
    				return;
    			}	
    		}			
    	} catch (Exception exception) {
    		details.warn("Error attaching partner's transport user to community embedded server.", exception);    				
    	}
    }
    
	// Subscribes each listed remote party to the community; blank or unknown names produce no
	// subscription.
	private void importPartnerMembership() {
		Element partnersElement = rootElement.element(
			ProfileConstant.PARTNER_MEMBERSHIP.getValue());
		if (partnersElement == null) {
			return;
		}
		List<Element> partiesToSubscribe = partnersElement.elements(
			ProfileConstant.AUTHORIZED_PARTY.getValue());
		
		if(logger.isInfoEnabled()){
			logger.info("Subscribing [" + partiesToSubscribe.size() + "] remote parties to community [" + 
					party.getPartyName() + "]");
		}
		
		// Commits in batches: the check runs before each partner with counter starting at 0, so a
		// commit follows every 11 partners, e.g. 25 partners commit after the 11th, the 22nd and
		// at the end. Blank names still count toward a batch.
		int counter = 0;
		PersistenceUtil.currentEntityManager().getTransaction().begin();
		for (Element partnerElement : partiesToSubscribe) {
			//commit in batches instead of one commit per partner or one for the entire set
			if(counter > 10) {
				PersistenceUtil.currentEntityManager().getTransaction().commit();
				counter = 0;
				PersistenceUtil.currentEntityManager().getTransaction().begin();
			}
			
			subscribeRemotePartyIfExists(partnerElement.getText());	
			
			counter++;
		}		
		PersistenceUtil.currentEntityManager().getTransaction().commit();		
	}
	
	// Adds the partner as authorized and then trusts certificates for the community; a lookup or
	// certificate failure is a warning for that partner only.
	private void subscribeRemotePartyIfExists(String partnerName) {				
		try {
			if(StringUtils.isBlank(partnerName)) {
				return;
			}
			Party partner = 
				PartyManagerFactory.getPartyManager().getPartyByName(partnerName);				
			if(partner != null) {
				details.info("Subscribing partner [" + partnerName + 
						"] to community ["+ party.getPartyName() + "]");
				((LocalParty) party).addAuthorizedParty(partner);
				                
				trustCertificates((LocalParty)party);
                
			} else{
				details.warn("Cannot add community subscription for partner [" + partnerName + 
				"], it doesn't exist.");
			}			
		} catch(PartyManagerException pe) {
			details.warn("Partner [" + partnerName +
					"] not added to community", pe);			
		} catch (CertificateManagementException e) {
			details.warn("Certificates for partner [" + partnerName +
					"] not added to community", e);
		}
	}
	
	// Sets this community as sponsor of each listed WebTrader that has none, each in its own
	// transaction; an existing sponsor is never replaced and non-WebTrader parties are skipped
	// without a message.
	private void importSponsorships() {
		Element webtradersElement = rootElement.element(
			ProfileConstant.SPONSORSHIP.getValue());
		if (webtradersElement == null) {
			return;
		}
		List<Element> partiesToSponsor =
			webtradersElement.elements(ProfileConstant.SPONSORED_PARTY.getValue());
		
		if(logger.isInfoEnabled()){
			logger.info("Sponsoring [" + partiesToSponsor.size() + "] webtrader parties to community ["+ 
					party.getPartyName() + "]");
		}
		
		for (Element webtraderElement : partiesToSponsor) {
			String webtraderName = webtraderElement.getText();
			try {
				if(StringUtils.isBlank(webtraderName)) {
					continue;
				}
				Party partner = 
					PartyManagerFactory.getPartyManager().getPartyByName(webtraderName);			
				if(partner == null) {
					details.warn("Cannot add community sponsorship for partner [" + webtraderName + 
							"], it doesn't exist.");										
				}else if (partner instanceof WebTraderParty && 
						((WebTraderParty)partner).getSponsor() == null) {
					
					details.info("Adding sponsorship for webtrader [" + webtraderName + "]");
					
					PersistenceUtil.currentEntityManager().getTransaction().begin();
					((WebTraderParty)partner).setSponsor(((LocalParty)party));
					PersistenceUtil.currentEntityManager().getTransaction().commit();					
				}								
			} catch(PartyManagerException pe) {
				details.warn("WebTrader [" + webtraderName + 
						"] not added to community sponsorships", pe);			
			}			
		}
	}

	// Maps each transport user id to its username from the partner profile's TransportUsers
	// element; a profile without that element raises an exception, which
	// attachPartnerTransportUsers reports as a warning.
	private Map<String, String> getTransportUsers(Element copElement ) {
		Map<String, String> partnerTransportUsers = new HashMap<String, String>();
		
		Element transportUsersElement = copElement.element(
				ProfileConstant.TRANSPORT_USERS.getValue());
		for (Element userElement : (List<Element>)transportUsersElement.elements(
				ProfileConstant.USER.getValue())) {
			String userId = userElement.attributeValue(ProfileConstant.ID.getValue());
			String userName = util.getChildElementTextTrim(
					userElement, ProfileConstant.USERNAME, true);				
			partnerTransportUsers.put(userId, userName);			
		}
		
		return partnerTransportUsers;
	}
	
	// True when the partner has at least one user in the "trading" namespace of FTP, SSH, WSBP or
	// WebDAV, or any cXML user; the checks stop at the first non-empty result.
	private boolean doesPartnerHaveTransportUser(Party partner) 
			throws FtpException, SshServerException, WSBPUserException {
			
    	return !FtpUserManager.getAllUsers("trading", partner).isEmpty() ||
    	!SshUserManager.getAllUsers("trading", partner).isEmpty() ||
    	!WSBPUserManager.getAllUsers("trading", partner).isEmpty() ||
    	!WebDAVUserManager.getAllUsers("trading", partner).isEmpty() ||
    	!CXMLUserManager.getAllUsers(partner).isEmpty();
	}	
	
	/**
     * Reads an xml file and returns the root Element symbolizing a
     * CorporateOrganizationProfile.
     * 
     * @param partnerFile xml file contains partner profile
     * 
     * @return CorporateOrganizationProfile root Element
	 * @throws FileNotFoundException 
     * @throws DocumentException
     */
	private Element getCOPElementFromFile(File partnerFile) 
			throws DocumentException, FileNotFoundException {
		// Parses a partner profile with external general and parameter entities disabled; if the
		// parser rejects those features, parsing still goes ahead after a warning. Returns the
		// OrganizationProfile child or null, and closes the stream in every case.
		FileInputStream fis = null;
		try {
            fis = new FileInputStream(partnerFile);
            SAXReader saxReader = new SAXReader();
            try {
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                logger.warn("Unable to disable external entities for partner profile parsing", e);
            }
    		Document doc = saxReader.read(fis);		
    		Element profileRoot = doc.getRootElement();
    		return profileRoot.element(
    			ProfileConstant.ORGANIZATION_PROFILE.getValue());    		    	
        } finally {
            IoUtil.close(fis);
        }
	}
	
	// Finds the CommunityMembership/Community entry that refers to this party. The name is used
	// when present, else the routing id; the result is compared by reference with party, so a
	// match needs the party manager to return the same object.
	private Element getCommunityElement(Element copElement) throws PartyManagerException {
		Element communityMembership = copElement.element(
				ProfileConstant.COMMUNITY_MEMBERSHIP.getValue());
		if (communityMembership == null) {
			return null;
		}
		
		for (Element communityElement : (List<Element>)communityMembership.elements(
				ProfileConstant.COMMUNITY.getValue())){
			String routingId = util.getChildElementTextTrim(
				communityElement, ProfileConstant.ROUTING_ID, false);
			String communityName = util.getChildElementTextTrim(
				communityElement, ProfileConstant.ORGANIZATION_NAME, false);
			Party tempCommunity = null;
			if(StringUtils.isNotBlank(communityName)){
                tempCommunity= 
                	PartyManagerFactory.getPartyManager().getPartyByName(communityName);
            } else if(StringUtils.isNotBlank(routingId)){
                tempCommunity = 
                	PartyManagerFactory.getPartyManager().getPartyByRoutingId(routingId);
            }
			if (tempCommunity == party)	{
				return communityElement;
			}
		}
		
		return null;
	}
	
	// For each exchange point listed under the partner's community entry, finds the public point
	// with the same friendly name and adds the partner's hosted accounts by transport:
	// subdirectories for embedded FTP, SFTP and WebDAV, message security users for cXML or
	// webservices protocols over HTTP or HTTPS.
	private void addHostedAccounts(List<ExchangePoint> eps, Element communityElement, 
			Map<String, String> hostedTransportUsers, Party partner) {
		
		if (communityElement == null) {
			return;
		}
		
		Element exchangePoints = communityElement.element(
				ProfileConstant.EXCHANGE_POINTS.getValue());
		
		if (exchangePoints == null) {
			return;
		}
		
		for (Element epElement : (List<Element>)exchangePoints.elements(
				ProfileConstant.EXCHANGE_POINT.getValue())) {
			boolean found = false;
			String xmlFriendlyName = util.getChildElementTextTrim(epElement,
					ProfileConstant.EXCHANGE_POINT_IDENTIFIER, true);
			for (ExchangePoint ep : eps) {
				if (xmlFriendlyName.equals(ep.getFriendlyName())) {

					if (ep.getTransportType().equals(
							FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE)) {
						addFtpSubDirectoriesToExchangePoint(
								epElement.element(ProfileConstant.SUB_DIRECTORIES
										.getValue()),
								(FtpEmbeddedServerExchangePoint) ep,
								hostedTransportUsers, partner);
					} else if (ep.getTransportType().equals(
							SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE)) {
						addSftpSubDirectoriesToExchangePoint(
								epElement
										.element(ProfileConstant.SUB_DIRECTORIES
												.getValue()),
								(SftpEmbeddedServerExchangePoint) ep,
								hostedTransportUsers, partner);
					} else if (ep.getTransportType().equals(
							WebDAVServerExchangePoint.TRANSPORT_TYPE)) {
						addWebDAVSubDirectoriesToExchangePoint(
								epElement
										.element(ProfileConstant.SUB_DIRECTORIES
												.getValue()),
								(WebDAVServerExchangePoint) ep,
								hostedTransportUsers, partner);
					} else if (ep.getTransportType().equals(
							HttpServerExchangePoint.TRANSPORT_TYPE)
							|| ep.getTransportType().equals(
									HttpsServerExchangePoint.TRANSPORT_TYPE)) {
						// Other protocol types on HTTP or HTTPS add nothing but still count as
						// found.
						BusinessProtocol bp = BusinessProtocol.getInstance(ep);
						if ("cXML".equals(bp.getType())) {
							addCXMLUsersToMessageSecurity(
									epElement.element(ProfileConstant.CXML_USERS
											.getValue()), bp,
									hostedTransportUsers, partner);
						} else if ("webservices".equals(bp.getType())) {
							addWsbpUsersToMessageSecurity(
									epElement.element(ProfileConstant.WS_USERS
											.getValue()), (HttpServerExchangePoint) ep,
									hostedTransportUsers, partner);
						}
					}
					found = true;
					break;
				}
			}
			// An unmatched friendly name is only logged.
			if (!found) {
				logger.warn("Unable to add partner hosted account, " +
						"could not find exchange point with friendly name [" +
						xmlFriendlyName + "]");
			}
		}		
	}
	
	// Each public business protocol is tested in order: embedded FTP, SFTP or WebDAV for AS3, ASx
	// or RAW, then HTTP or HTTPS for webservices or AS4, then cXML on any transport; the first
	// match adds its exchange point once.
	private List<ExchangePoint> getPublicSideEPsWithHostedUsers() {
		List<ExchangePoint> eps = new ArrayList<ExchangePoint>();
		for (BusinessProtocol bp : ((LocalParty)party).getPublicBusinessProtocols()) {
			ExchangePoint ep = null;
			if ((ep = getEpIfEmbeddedFtpSftpOrWebDav(bp)) != null) {
				eps.add(ep);
			} else if ((ep = getEpIfWs(bp)) != null) {
				eps.add(ep);
			} else if ((ep = getEpIfCxml(bp)) != null) {
				eps.add(ep);
			}
		}
		return eps;
	}
	
	// Returns null for protocol types other than AS3, ASx and RAW, since ep is assigned only
	// inside that branch, and also when such a protocol uses any other transport.
	private ExchangePoint getEpIfEmbeddedFtpSftpOrWebDav(BusinessProtocol bp) {
		String bpType = bp.getType();
		ExchangePoint ep = null;
		if ("AS3".equals(bpType) ||
				"ASx".equals(bpType) ||
				"RAW".equals(bpType)) {
			ep = bp.getExchangePoint();
			String epType = ep.getTransportType();
			if (!FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE.equals(epType) &&
					!SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE.equals(epType) &&
					!WebDAVServerExchangePoint.TRANSPORT_TYPE.equals(epType)) {
				return null;
			}
		}
		return ep;
	}
	
	// Same pattern for webservices and AS4: non-null only on HTTP or HTTPS server points.
	private ExchangePoint getEpIfWs(BusinessProtocol bp) {
		String bpType = bp.getType();
		ExchangePoint ep = null;
		if ("webservices".equals(bpType)||
			"AS4".equals(bpType)) {
			ep = bp.getExchangePoint();
			String epType = ep.getTransportType();
			if (!HttpServerExchangePoint.TRANSPORT_TYPE.equals(epType) &&
					!HttpsServerExchangePoint.TRANSPORT_TYPE.equals(epType)) {
				return null;
			}
		}
		return ep;
	}
	
	// cXML is accepted on any transport.
	private ExchangePoint getEpIfCxml(BusinessProtocol bp) {
		if ("cXML".equals(bp.getType())) {
			return bp.getExchangePoint();
		}
		return null;
	}
	
	// Wipes and recreates the temp layout, then extracts the bundle into it; an IO error is only
	// logged, and the constructor then fails for lack of an importFile.
	private void unzipToTempDir (File communityZip) {
		FileInputStream fis = null;
		try{
			File saveFileDir = initializeTempDirs();
			fis = new FileInputStream(communityZip);				
			Zip.extract(fis, saveFileDir);
		}catch (IOException e) {
			logger.info("Error extracting the profile ", e);
		}finally{
			IoUtil.close(fis);
		}
	}	
	
	// Moves the single XML into the freshly created temp layout; IO and security errors are only
	// logged.
	private void moveXmlToTempDir(File importXml) {
		try {
			File saveFileDir = initializeTempDirs();
			FileUtil.moveOrCopyAndDelete(importXml, new File(saveFileDir, importXml.getName()));		
		} catch (IOException ioException) {
			logger.info("Error creating the profile", ioException);
		} catch (SecurityException sException) {
			logger.info("Error creating the profile", sException);
		}
	}
	

    /**
     * A profile exported on Windows can contain entries named like "partners\file.xml",
     * which on Linux are extracted as plain files with a backslash in the name. Moves
     * such a file into the partners directory under its actual file name.
     * 
     * @param fileName which includes the dir and file name, e.g. partners\partner.xml
     * @param sourceFile the file to be renamed and moved 
     * @return the successfully moved and renamed file
     */
    private File moveAndRenameFileFromWindowsExportOnLinuxOnly (String fileName, File sourceFile) {
        // Strips the "partners\" prefix and moves the file into the real partners directory, e.g.
        // "partners\acme.xml" becomes partners/acme.xml. On failure a warning is added and null
        // returned; the constructor ignores the return value.
        try {
            File partnersDir = new File(TEMP_FILE_PATH, "partners");
            FileUtil.mkdirs(partnersDir, logger);
            String actualFileName = fileName.substring(("partners" + "\\").length());
            File destFile = new File(partnersDir, actualFileName);
            FileUtil.moveOrCopyAndDelete(sourceFile, destFile);
            return destFile;
        }catch (IOException e) {
            details.warn("Failure moving windows xml to proper location on linux platforms.", e);
            return null;
        }
    }
	
	// Deletes any previous contents of TEMP_FILE_PATH, then creates it with empty partners, cpas,
	// cpaTemplates and CSOS subdirectories, so later steps find these directories even when a
	// bundle lacks them.
	private File initializeTempDirs() throws IOException{
		FileUtil.delete(new File(TEMP_FILE_PATH));
		File saveFileDir = new File(TEMP_FILE_PATH);
		
		FileUtil.mkdirs(saveFileDir, logger);
		File saveFilePartnersDir = new File(saveFileDir.getAbsolutePath(), PARTNER_DIR);
		FileUtil.mkdirs(saveFilePartnersDir, logger);
		
		File saveFileCpasDir = new File(saveFileDir.getAbsolutePath(), CPA_DIR);
		FileUtil.mkdirs(saveFileCpasDir, logger);
		
		File saveFileCpaTemplatesDir = new File(saveFileDir.getAbsolutePath(), CPA_TEMPLATE_DIR);
		FileUtil.mkdirs(saveFileCpaTemplatesDir, logger);
		
		File csosDir = new File(saveFileDir.getAbsolutePath(), ExportInterchangeCommunityProfile.CSOS_DIR);
		FileUtil.mkdirs(csosDir, logger);
		
		return saveFileDir;
	}
	
	// Empty overrides make these inherited certificate steps do nothing for a community import.
	@Override
    protected void importCerts() {
	    //no op
	}
	@Override
    protected void importPGPCerts() {
    }

	/**
     * Imports embedded ftp server exchange point for a delivery bp.
     *
     * @param transportElement transport delivery element
     * @param isIntegration whether or not the bp is an integration bp
     * @param isConsumer whether or not the bp is a consumer
     * @return the bp
     * @throws ExchangePointException
     */
	@Override
    protected BusinessProtocol[] importEmbeddedFtpServerDeliveryExchange(
        Element transportElement, boolean isIntegration, boolean isConsumer)
        throws ExchangePointException {
	    // With no party set, a consumer point is built here directly as an embedded FTP pickup,
	    // linked to the business protocols sharing its transport id and processed. Otherwise the
	    // base class builds it, and its first protocol must exist. Both paths check the
	    // subdirectories and run the common processing.
	    if (isConsumer && party == null) {
	        ExchangePoint pt = buildEmbeddedFtpServerExchangePoint(transportElement, isIntegration, true);
	        
	        ((FtpEmbeddedServerExchangePoint)pt).verifySubdirectoriesExist();
	        importExchangePointCommon(pt, transportElement);
			BusinessProtocol[] bps = 
				getBizProtocols(transportElement.attributeValue(
						ProfileConstant.TRANSPORT_ID.getValue()), null);			
			
			addExchangePointToBusinessProtocols(pt, bps);	
			return processExchangePoints(pt, details, importMode);
	    }
	    
	    BusinessProtocol[] bps = super.importEmbeddedFtpServerDeliveryExchange(transportElement,
	            isIntegration, isConsumer);
	    ExchangePoint pt = bps[0].getExchangePoint();
	    
	    ((FtpEmbeddedServerExchangePoint)pt).verifySubdirectoriesExist();
	    importExchangePointCommon(pt, transportElement);
	    return bps;
	}

	
    /**
     * Imports embedded sftp server exchange point for a delivery bp.
     *   
     * @param transportElement transport delivery element
     * @param isIntegration whether or not the bp is an integration bp
     * @param isConsumer whether or not the bp is a consumer
     * @return the bp
     * 
     * @throws ExchangePointException
     */
	@Override
    protected BusinessProtocol[] importEmbeddedSftpServerDeliveryExchange(
        Element transportElement, boolean isIntegration, boolean isConsumer)
        throws ExchangePointException {
	    // Same split for embedded SFTP, except that the direct path links no business protocols
	    // here, and the base path replaces the point's security with an empty
	    // ExchangePointSecurity.
	    if (isConsumer && party == null) {
	        ExchangePoint pt = buildSftpEmbeddedServerDeliveryExchange(transportElement, isIntegration, true);
	        ((SftpServerExchangePoint)pt).verifySubdirectoriesExist();
	        importExchangePointCommon(pt, transportElement);
	        return processExchangePoints(pt, details, importMode);
	    }
	    BusinessProtocol[] bps = 
	        super.importEmbeddedSftpServerDeliveryExchange(transportElement,
	            isIntegration, isConsumer);
	    ExchangePoint pt = bps[0].getExchangePoint();
	    pt.setExchangePointSecurity(new ExchangePointSecurity());
	    ((SftpServerExchangePoint)pt).verifySubdirectoriesExist();
	    importExchangePointCommon(pt, transportElement);
	    return bps;
	}

    /**
     * Imports pluggable exchange point for a delivery bp.
     * 
     * @param transportElement transport delivery element
     * 
     * @return the bp
     */
	@Override
    protected BusinessProtocol[] importPluggableDeliveryExchange(
        Element transportElement) {
		// Common processing runs only when the base class returned at least one protocol, on the
		// first one's exchange point.
		BusinessProtocol[] bps = super.importPluggableDeliveryExchange(transportElement);
		if (bps.length > 0) {
			importExchangePointCommon(bps[0].getExchangePoint(), transportElement);
		}		
		return bps;
	}
	
	@Override
    protected BusinessProtocol[] importPluggableServerDeliveryExchange(
			Element transportElement) {
		BusinessProtocol[] bps = super.importPluggableServerDeliveryExchange(transportElement);
		if (bps.length > 0) {
			importExchangePointCommon(bps[0].getExchangePoint(), transportElement);
			// A server-side pluggable point also gets the username, password and socket security
			// from the transport element, bound to the current party.
			addSecurity(bps[0].getExchangePoint(), 
					util.getChildElementTextTrim(transportElement, ProfileConstant.USERNAME, false), 
					util.getPassword(transportElement), 
					SocketSecurity.getInstance(transportElement), 
					party);
		}		
		return bps;
	}
	
	@Override
    protected BusinessProtocol[] importEmbeddedOftpServerDeliveryExchange(
    		Element transportElement) throws ExchangePointException {
		BusinessProtocol[] bps = super.importEmbeddedOftpServerDeliveryExchange(transportElement);
		if (bps.length > 0) {
			importExchangePointCommon(bps[0].getExchangePoint(), transportElement);
		}		
		return bps;
	}
	
	@Override
    protected BusinessProtocol[] importEmbeddedPeSITServerDeliveryExchange(
			Element transportElement) throws ExchangePointException {
		BusinessProtocol[] bps = super.importEmbeddedPeSITServerDeliveryExchange(transportElement);
		// Unlike its neighbours this has no length check, so the base must return at least one
		// protocol.
		importExchangePointCommon(bps[0].getExchangePoint(), transportElement);		
		return bps;
	}
	
	@Override
    protected BusinessProtocol[] importPeSITPollingDeliveryExchange(
        Element transportElement) {
		BusinessProtocol[] bps = super.importPeSITPollingDeliveryExchange(transportElement);
		if (bps.length > 0) {
			importExchangePointCommon(bps[0].getExchangePoint(), transportElement);		
		}
		return bps;
	}
	
	@Override
    protected BusinessProtocol[] importEmbeddedX420SubsystemDeliveryExchange(
			Element transportElement) {
		BusinessProtocol[] bps = super.importEmbeddedX420SubsystemDeliveryExchange(transportElement);
		if (bps.length > 0) {
			importExchangePointCommon(bps[0].getExchangePoint(), transportElement);
		}		
		return bps;
	}
	
	@Override
    protected BusinessProtocol[] importEmbeddedX435SubsystemDeliveryExchange(
			Element transportElement) {
		BusinessProtocol[] bps = super.importEmbeddedX435SubsystemDeliveryExchange(transportElement);
		if (bps.length > 0) {
			importExchangePointCommon(bps[0].getExchangePoint(), transportElement);
		}		
		return bps;
	}

	@Override
    protected BusinessProtocol[] importAS4PollingDeliveryExchange(
			Element transportElement) {
		BusinessProtocol[] bps = super.importAS4PollingDeliveryExchange(transportElement);
		if (bps.length > 0) {
			importExchangePointCommon(bps[0].getExchangePoint(), transportElement);
		}		
		return bps;
	}
	
    @Override
    protected BusinessProtocol[] importOftpPollingDeliveryExchange(
    		Element transportElement) {
    	BusinessProtocol[] bps = super.importOftpPollingDeliveryExchange(transportElement);
		if (bps.length > 0) {
			importExchangePointCommon(bps[0].getExchangePoint(), transportElement);
		}
    	return bps;
    }
    
    @Override
    protected BusinessProtocol[] importOftpSharedDeliveryExchange(
    		Element transportElement) {
    	BusinessProtocol[] bps = super.importOftpSharedDeliveryExchange(transportElement);
		if (bps.length > 0) {
			importExchangePointCommon(bps[0].getExchangePoint(), transportElement);
		}		
    	return bps;
    }   
    
    @Override
    protected BusinessProtocol[] importEbicsPollingDeliveryExchange(
    		Element transportElement) {
    	BusinessProtocol[] bps = super.importEbicsPollingDeliveryExchange(transportElement);
		if (bps.length > 0) {
			importExchangePointCommon(bps[0].getExchangePoint(), transportElement);
		}	
    	return bps;
    }

    @Override
    protected BusinessProtocol[] importEbicsDeliveryExchange(
    		Element transportElement) {
    	// Delegates to importEbicsLocalDeliveryExchange and returns the result of
    	// processExchangePoints for the first exchange point instead of the base array; an empty
    	// base result is returned unchanged.
    	BusinessProtocol[] bps = super.importEbicsLocalDeliveryExchange(transportElement);
		if (bps.length > 0) {
			importExchangePointCommon(bps[0].getExchangePoint(), transportElement);
		}
    	return bps.length > 0 ? processExchangePoints(bps[0].getExchangePoint(), details, importMode) : bps;
    }
    
    @Override
    protected BusinessProtocol[] importPeSITDeliveryExchange(
    		Element transportElement) {
    	BusinessProtocol[] bps = super.importPeSITDeliveryExchange(transportElement);
		if (bps.length > 0) {
			importExchangePointCommon(bps[0].getExchangePoint(), transportElement);
		}    	
    	return bps;
    }
    
	@Override
	protected BusinessProtocol[] importHttpDeliveryExchange(
        Element transportElement, boolean isCi4Embedded, boolean isApi)
        throws ExchangePointException {
	    // Non-embedded HTTP goes to the base class. An embedded point is built here with empty
	    // security, its WS users become message security of the protocols sharing its transport
	    // id, and it is linked to them with its integration flag and processed.
	    if (!isCi4Embedded) {
	        BusinessProtocol[] bps = super.importHttpDeliveryExchange(
	            transportElement, false, isApi);
	        
	        if (bps.length > 0) {
	            importExchangePointCommon(bps[0].getExchangePoint(), transportElement);
	        }
	        return bps;
	    }
	    HttpServerExchangePoint ep = buildHttpServerExchangePoint(transportElement);
	    ep.setExchangePointSecurity(new ExchangePointSecurity());

	    importExchangePointCommon(ep, transportElement);

		BusinessProtocol[] bps = getBizProtocols(transportElement.attributeValue(
				ProfileConstant.TRANSPORT_ID.getValue()), null);
		addUsersToMessageSecurity(
				transportElement.element(ProfileConstant.WS_USERS.getValue()), bps);
		addExchangePointToBusinessProtocols(ep, bps, ep.isIntegration());
		return processExchangePoints(ep, details, importMode);
	}
	
	

	@Override
	protected BusinessProtocol[] importApiServerDeliveryExchange(
	        Element transportElement, boolean isApi) throws ExchangePointException {
        // Built and processed here without linking to business protocols in this method.
        ApiServerExchangePoint ep = buildApiServerExchangePoint(transportElement);
        
        importExchangePointCommon(ep, transportElement);
        
        return processExchangePoints(ep, details, importMode);	   
	}

	@Override
	protected BusinessProtocol[] importSmtpDeliveryExchange(
			Element transportElement, boolean isEmbedded)
			throws ExchangePointException {
		// For a client SMTP point the attachments-only flag is read from the private POP element;
		// for an embedded server point it is read from the transport element itself.
		if (!isEmbedded) {
			BusinessProtocol[] bps = super.importSmtpDeliveryExchange(transportElement, false);
			if (bps.length > 0) {
				importExchangePointCommon(bps[0].getExchangePoint(), transportElement);
			}
			setIncludeAttachmentsOnly(getPrivateExchangePointElement(transportElement, bps[0]), bps[0]);			
			return bps;
		}

		SmtpServerExchangePoint ep = buildSmtpServerExchangePoint(transportElement);
		ep.setExchangePointSecurity(new ExchangePointSecurity());

		importExchangePointCommon(ep, transportElement);

		BusinessProtocol[] bps = getBizProtocols(transportElement.attributeValue(
				ProfileConstant.TRANSPORT_ID.getValue()), null);
		addExchangePointToBusinessProtocols(ep, bps, ep.isIntegration());
		setIncludeAttachmentsOnly(transportElement, bps[0]);
		return processExchangePoints(ep, details, importMode);
	}
	
	// Returns the POP transport element of the private side only when the protocol is Email and
	// its private point is a POP point; otherwise null, which setIncludeAttachmentsOnly treats as
	// nothing to set.
	private Element getPrivateExchangePointElement(Element element, BusinessProtocol bp) {
		ExchangePoint privateExchange = bp.getExchangePoint().getPrivateExchangePoint(); 		
		if (!(privateExchange instanceof PopExchangePoint) || !(bp instanceof Email)) {
		    return null;
		}
		
		Element privateExchangeElement = element.element(
		    ProfileConstant.PRIVATE_EXCHANGE_POINT.getValue());
		
        if (privateExchangeElement == null) {
            return null;
        }

        return privateExchangeElement.element(
            ProfileConstant.POP_TRANSPORT.getValue());		
	}
	
	// Sets and persists the Email protocol's attachments-only flag from the attribute; a blank
	// attribute or a non-Email protocol leaves the protocol untouched.
	private void setIncludeAttachmentsOnly(Element element, BusinessProtocol bp) {
	    if (element == null) {
	        return;
	    }
	    
	    String includeAttachmentsOnly = element.attributeValue(
            ProfileConstant.INCLUDE_ATTACHMENTS_ONLY.getValue());
	    
		if (StringUtils.isBlank(includeAttachmentsOnly) || !(bp instanceof Email)) {
			return;
		}
		
		((Email)bp).setAttachmentsOnly(Boolean.valueOf(includeAttachmentsOnly));		
		PersistenceUtil.currentEntityManager().persist(bp);
	}

	@Override
	protected BusinessProtocol[] importFtpCommon(Element transportElement,
			boolean isIntegration, boolean isConsumer, String parseType,
			Element xmlRoutings, Party party) {
		// party here is the method parameter, which hides the field. With a null party a consumer
		// point is built directly with its pickup parsing rules and processed; otherwise the base
		// result is post-processed.
		if (isConsumer && party == null) {
			ExchangePoint pt = buildFtpExchangePoint(transportElement, null, isIntegration, true);
			util.setPickupParsingRules(pt, parseType, xmlRoutings);
	        importExchangePointCommon(pt, transportElement);
	        return processExchangePoints(pt, details, importMode);
		}
		BusinessProtocol[] bps = super.importFtpCommon(transportElement, 
				isIntegration, isConsumer, parseType, xmlRoutings, party);
		ExchangePoint pt = bps[0].getExchangePoint();
        importExchangePointCommon(pt, transportElement);
		return bps;
	}
	
	@Override
	protected BusinessProtocol[] importSftpDeliveryExchange(
			Element transportElement, boolean isIntegration, boolean isConsumer) {
		// Unlike importFtpCommon, this test uses the party field.
		if (isConsumer && party == null) {
			ExchangePoint pt = buildSftpExchangePoint(transportElement, isIntegration, true);
	        importExchangePointCommon(pt, transportElement);
	        return processExchangePoints(pt, details, importMode);
		}
		BusinessProtocol[] bps = super.importSftpDeliveryExchange(transportElement, 
				isIntegration, isConsumer);
		ExchangePoint pt = bps[0].getExchangePoint();
        importExchangePointCommon(pt, transportElement);
		return bps;
	}
	
	@Override
	protected BusinessProtocol[] importWebDAVServerDeliveryExchange(
			Element transportElement, boolean isIntegration, boolean isConsumer)
			throws ExchangePointException {
		// Always built here whatever the party state; subdirectories are checked before common
		// processing and linking by transport id.
		ExchangePoint pt = buildWebDAVServerDeliveryExchange(
				transportElement, isIntegration, isConsumer);
		
		((WebDAVServerExchangePoint)pt).verifySubdirectoriesExist();
	        
		importExchangePointCommon(pt, transportElement);
		
		BusinessProtocol[] bps = 
			getBizProtocols(
				transportElement.attributeValue(ProfileConstant.TRANSPORT_ID.getValue()), null);			
		
		addExchangePointToBusinessProtocols(pt, bps);	
		return processExchangePoints(pt, details, importMode);
	}
	
	@Override
    protected BusinessProtocol[] importMllpServerDeliveryExchange(
			Element transportElement, boolean isIntegration, boolean isConsumer) 
			throws ExchangePointException {
				
		ExchangePoint pt = buildEmbeddedMllpServerExchangePoint(transportElement, 
				isIntegration, isConsumer);
		
		// importExchangePointCommon is not called at this level; the
		// buildCommonEmbeddedMllpServerExchangePoint override below calls it, and only metadata
		// templates are added here.
		importMetadataTemplates(transportElement, pt);
		
		BusinessProtocol[] bps = 
			getBizProtocols(transportElement.attributeValue(
					ProfileConstant.TRANSPORT_ID.getValue()), null);
		addExchangePointToBusinessProtocols(pt, bps);
		return processExchangePoints(pt, details, importMode);
	}
	
	@Override
	protected BusinessProtocol[] importMQDeliveryExchange(Element transportElement,
			boolean isIntegration, boolean isConsumer) {
		if (isConsumer && party == null) {
			ExchangePoint pt = buildMQSeriesExchangePoint(transportElement, isIntegration, true);
	        importExchangePointCommon(pt, transportElement);
	        return processExchangePoints(pt, details, importMode);
		}
		BusinessProtocol[] bps = super.importMQDeliveryExchange(transportElement, 
				isIntegration, isConsumer);
		if (bps.length > 0) {
			ExchangePoint pt = bps[0].getExchangePoint();
	        importExchangePointCommon(pt, transportElement);
		}
		return bps;
	}
	
	
	@Override
	protected BusinessProtocol[] importJMSDeliveryExchange(
			Element transportElement, boolean isIntegration, boolean isConsumer) {
	    // Plain JMS is the non-XIB case of the four-argument overload.
	    return importJMSDeliveryExchange(transportElement, false, isIntegration, isConsumer);
	}
	
	@Override
	protected BusinessProtocol[] importJMSDeliveryExchange(
        Element transportElement, boolean isXib, boolean isIntegration, boolean isConsumer) {
        // A consumer with no party is built directly; otherwise the base result gets an empty
        // security object before common processing.
        if (isConsumer && party == null) {
            ExchangePoint pt = buildJmsExchangePoint(transportElement, isIntegration, true, isXib);
            importExchangePointCommon(pt, transportElement);
            return processExchangePoints(pt, details, importMode);
        }
        
        BusinessProtocol[] bps = super.importJMSDeliveryExchange(transportElement, isXib, 
                                                                 isIntegration, isConsumer);
		ExchangePoint pt = bps[0].getExchangePoint();
        pt.setExchangePointSecurity(new ExchangePointSecurity());
        
        importExchangePointCommon(pt, transportElement);
        
		return bps;
	}
	
	@Override
	protected BusinessProtocol[] importFileSystemCommon(Element transportElement,
			boolean isIntegration, boolean isConsumer, String parseType,
			Element xmlRoutings, Party party) {
		// As in importFtpCommon, the party test uses the parameter. The base path also copies the
		// protocol type and version into the private point's consumption properties.
		if (isConsumer && party == null) {
			ExchangePoint pt = buildFileSystemExchangePoint(transportElement, isIntegration, true);
			util.setPickupParsingRules(pt, parseType, xmlRoutings);
	        importExchangePointCommon(pt, transportElement);
	        return processExchangePoints(pt, details, importMode);
		}
		BusinessProtocol[] bps = super.importFileSystemCommon(transportElement, 
				isIntegration, isConsumer, parseType, xmlRoutings, party);
		if (bps != null && bps.length > 0) {
			ExchangePoint pt = bps[0].getExchangePoint();
	        pt.setExchangePointSecurity(new ExchangePointSecurity());
	        importExchangePointCommon(pt, transportElement);
	        ExchangePoint privateEp = pt.getPrivateExchangePoint();
	        if (privateEp != null && privateEp.getConsumptionProps() != null) {
	        	privateEp.getConsumptionProps().setBusinessProtocolType(bps[0].getType());
	        	privateEp.getConsumptionProps().setBusinessProtocolVersion(bps[0].getVersion());
	        }
	        
		}
		return bps;
	}
	
	@Override
	protected BusinessProtocol[] importAsynchronousJmsDeliveryExchange(
			Element transportElement, boolean isIntegration, boolean isConsumer) {
		BusinessProtocol[] bps = super.importAsynchronousJmsDeliveryExchange(
				transportElement, isIntegration, isConsumer);
		if (bps.length > 0) {
			importExchangePointCommon(bps[0].getExchangePoint(), transportElement);
		}		
		return bps;
	}
	
	@Override
	protected BusinessProtocol[] importAsynchronousXibDeliveryExchange(
			Element transportElement, boolean isIntegration, boolean isConsumer) {
		BusinessProtocol[] bps = super.importAsynchronousXibDeliveryExchange(
				transportElement, isIntegration, isConsumer);
		if (bps.length > 0) {
			importExchangePointCommon(bps[0].getExchangePoint(), transportElement);
		}		
		return bps;
	}

	@Override
    protected BusinessProtocol[] importB2BiExchange(Element transportElement, 
    		boolean isIntegration) {
		BusinessProtocol[] bps = super.importB2BiExchange(transportElement, isIntegration);
		if(bps.length > 0) {
			importExchangePointCommon(bps[0].getExchangePoint(), transportElement);
		}		
		return bps;
	}

	// Builds a private-side POP point and persists it. Host and port are set only when both are
	// present, with -1 marking a missing port. Any authentication name other than APOP's gives
	// USER_PASS, and any sender auth other than UserAccounts gives PartnerAddress. Credentials are
	// added only for a non-blank username, and timeouts default to the point's current values.
	private PopExchangePoint buildPopExchangePoint(Element transportElement) {
		PopExchangePoint ep = new PopExchangePoint();
		
		retrieveAndSetFriendlyNameIfNotSet(transportElement, ep, details);
		
		String host = util.getChildElementTextTrim(transportElement, ProfileConstant.URL, true);
		int port = util.getChildElementIntValue(transportElement, ProfileConstant.PORT, -1);

		if (!StringUtils.isBlank(host) && port != -1) {
			ep.setPopHost(host);
			ep.setPopPort(port);
		}

		ExchangePointSecurity security = new ExchangePointSecurity();
	    Credentials credentials = new Credentials();
		ep.setIntegration(util.getAttributeBoolValue(transportElement, ProfileConstant.IS_INTEGRATION_ATT, false));

		String authType = util.getChildElementTextTrim(transportElement, ProfileConstant.AUTHENTICATION, true);
		ep.setAuthenticationType(authType.equals(AuthenticationType.APOP.toString()) ?
				AuthenticationType.APOP : AuthenticationType.USER_PASS);

		String emailAuthType = util.getChildElementTextTrim(transportElement, ProfileConstant.EMAIL_SENDER_AUTH, true);
		ep.setEmailSenderAuthType(emailAuthType.equals(EmailSenderAuthType.UserAccounts.toString()) ?
				EmailSenderAuthType.UserAccounts : EmailSenderAuthType.PartnerAddress);

		String userName = util.getChildElementTextTrim(transportElement, ProfileConstant.USERNAME, true);
		String password = util.getPassword(transportElement);
		if (!StringUtils.isBlank(userName)) {
		    credentials.setUsernamePasswordCredentials(
		        new UsernamePasswordCredentials(userName, password));
		}
		security.setCredentials(credentials);
		ep.setExchangePointSecurity(security);

		ep.setConnectTimeout(util.getAttributeSecsValue(transportElement,
				ProfileConstant.CONNECT_TIMEOUT_SECS, ep.getConnectTimeout()));
		ep.setReadTimeout(util.getAttributeSecsValue(transportElement,
				ProfileConstant.READ_TIMEOUT_SECS, ep.getReadTimeout()));

		PersistenceUtil.currentEntityManager().persist(ep);
		return ep;
	}
	
	@Override
	protected void buildCommonEmbeddedMllpServerExchangePoint(Element transportElement,
			MllpServerExchangePoint pt, boolean isIntegration, 
			boolean isConsumer) throws ExchangePointException {
		// Adds common processing after the base build, which is how embedded MLLP points receive
		// it.
		super.buildCommonEmbeddedMllpServerExchangePoint(transportElement, 
				pt, isIntegration, isConsumer);
		importExchangePointCommon(pt, transportElement);
	}
	
	private HttpServerExchangePoint buildHttpServerExchangePoint (Element transportElement) 
			throws ExchangePointException {
		// HTTPS is chosen when a SocketSecurity child exists; the path comes from
		// getHttpServerPath with "/exchange/" and is reapplied if the constructor stored a
		// different form.
		URL url = getUrl(transportElement, transportElement.attributeValue(
				ProfileConstant.TRANSPORT_ID.getValue()));
		
		boolean isHttps = transportElement.element(
				ProfileConstant.SOCKET_SECURITY.getValue()) != null;
		
		String path = getHttpServerPath(url, "/exchange/");
		
		HttpServerExchangePoint ep = isHttps ? 
				new HttpsServerExchangePoint(path, url.getPort()) : 
					new HttpServerExchangePoint(path, url.getPort());
		
		if (!ep.getPath().equals(path)) {
		    ep.setPath(path);
		}
		
		retrieveAndSetFriendlyNameIfNotSet(transportElement, ep, details);

		ep.setIntegration(util.getAttributeBoolValue(transportElement, 
				ProfileConstant.IS_INTEGRATION_ATT, false));

		Element serverSettingsId = transportElement.element(
				ProfileConstant.SERVER_SETTINGS_ID.getValue());
		// Global server settings when UseGlobal is true, otherwise the settings matched for this
		// exchange.
		if (serverSettingsId != null && util.getAttributeBoolValue(serverSettingsId, 
				ProfileConstant.USE_GLOBAL, false)) {
			ep.setServerSettings(HttpServerSettings.getGlobalInstance());
		} else {
			ep.setServerSettings(
					(HttpServerSettings)findServerSettingsForExchange(
							transportElement, ep, HttpServerSettings.class));
		}
		
		// Peer imports that keep host info use the profile URL as is; otherwise the remote URL
		// points at the local server port with "exchange/" plus the path, over HTTP or HTTPS to
		// match the point's type.
		if (shouldImportHostInfoForEmbeddedServersOverPeer()) {
			ep.setRemoteUrl(url.toString());
		}else {
			if (HttpServerExchangePoint.TRANSPORT_TYPE.equals(ep.getTransportType())) {
				ep.setRemoteUrl(UrlUtil.buildLocalHttpUrl(
					String.valueOf(ep.getServerSettings().getLocalPort()),
					"exchange/" + ep.getPath()));
			} else if (HttpsServerExchangePoint.TRANSPORT_TYPE.equals(ep.getTransportType())) {
				ep.setRemoteUrl(UrlUtil.buildLocalHttpsUrl(
					String.valueOf(ep.getServerSettings().getLocalPort()),
					"exchange/" + ep.getPath()));
			}
		}
		
		return ep;
	}
	
	private SmtpServerExchangePoint buildSmtpServerExchangePoint( 
			Element transportElement) 
			throws ExchangePointException {
		// Not persisted here; importExchangePointCommon persists it. Server settings follow the
		// same global-or-matched rule as the HTTP builder.
		SmtpServerExchangePoint ep = new SmtpServerExchangePoint();

		retrieveAndSetFriendlyNameIfNotSet(transportElement, ep, details);
		ep.setMailTo(util.getChildElementTextTrim(transportElement, 
		        ProfileConstant.RECIPIENT, true));
		ep.setIntegration(util.getAttributeBoolValue(transportElement, 
				ProfileConstant.IS_INTEGRATION_ATT, false));

		Element serverSettingsId = transportElement.element(
				ProfileConstant.SERVER_SETTINGS_ID.getValue());
		if (serverSettingsId != null && util.getAttributeBoolValue(serverSettingsId, 
				ProfileConstant.USE_GLOBAL, false)) {
			ep.setServerSettings(SmtpServerSettings.getGlobalInstance());
		} else {
			ep.setServerSettings((SmtpServerSettings)findServerSettingsForExchange(
					transportElement, ep, SmtpServerSettings.class));
		}

		String emailAuthType = util.getChildElementTextTrim(transportElement, 
				ProfileConstant.EMAIL_SENDER_AUTH, true);
		ep.setEmailSenderAuthType(
				emailAuthType.equals(EmailSenderAuthType.UserAccounts.toString()) ?
				EmailSenderAuthType.UserAccounts : EmailSenderAuthType.PartnerAddress);
		
		return ep;
	}

	// Persists ep, then attaches in order consumption properties, generic preferences, addressing
	// rules, message attributes, delivery criteria, polling, receiver and sender, preferred nodes,
	// EDI splitter and the private side. It is persisted before those steps, which key action-tree
	// nodes and selection criteria by its id.
	private void importExchangePointCommon(ExchangePoint ep, Element transportElement) {
	    if (logger.isDebugEnabled()) {
	        logger.debug("in importExchangePointCommon [" + 
                ep.getFriendlyName() + "].");
	    }
		PersistenceUtil.currentEntityManager().persist(ep);
		
		addConsumptionPropertiesToConsumers(ep, transportElement);
		
		// Generic transport preferences apply only to integration points with consumption
		// properties when no party is set.
		if (ep.isIntegration() && ep.getConsumptionProps() != null && 
		        party == null) {
			importGenericTransportPrefs(transportElement, ep); 
		}
		
		// First-pass call; an unresolved fixed-party rule comes back as an element and is kept by
		// friendly name for a later call.
		Element forLaterElement = 
			importAddressingRules(ep, transportElement, true);//import from-to

		if (forLaterElement != null) {
			fromToRulesToImportLater.put(ep.getFriendlyName(), forLaterElement);
		}
		importMessageAttributes(ep, transportElement);
		importDeliveryCriteria(ep, transportElement);
		importPollingElement(ep, transportElement);
		
		// The local map hides the field; its entries are merged into the field.
		Map<String, String> addSenderLater = importCollabReceiverAndSender(ep, transportElement);
		if(!addSenderLater.isEmpty()){
			this.addSenderLater.putAll(addSenderLater);
		}
		
		importPreferredNodes(ep, transportElement);
		importEdiSplitter(ep, transportElement);
		// The private side comes last and runs this method again on the private point.
		addPrivateSideExchangePoint(ep, transportElement);		
	}
	
	// Only elements flagged as consumers get consumption properties, and existing properties are
	// kept.
	private void addConsumptionPropertiesToConsumers(ExchangePoint ep,
            Element transportElement) {
        if(!util.getAttributeBoolValue(transportElement, ProfileConstant.IS_CONSUMER, false)) {
            return;
        }
        
        if (ep.getConsumptionProps() == null) {
            ep.setConsumptionProps(getConsumptionProperties(ep));
        }	    
	}

	// Maintains a child of the "Splitters" node keyed by exchange point id. True creates it with
	// criteria ConsumptionExchangePointId equals the id and one SplitterAction, or re-adds the
	// action to an empty node; false removes the node. The checked-out tree is saved by
	// updateActionTree, or released on any exception, which also covers a missing Splitters node.
	private void importEdiSplitter(ExchangePoint ep, Element transportElement) {
	    Element splitter = transportElement.element(
	        ProfileConstant.EDI_SPLITTER.getValue());
	    
	    if (splitter == null) {
	        return;
	    }
	    
	    ActionNode actionRules =
	        ActionManager.getInstance().getActionTreeForUpdate();
	    
	    try {
            boolean useSplitter = Boolean.valueOf(splitter.getText().trim());
            
            ActionNode splittersRoot =
                (ActionNode) actionRules.findFirstNode("Splitters");
            ActionNode splitterNode =
                (ActionNode) splittersRoot.findFirstNode(ep.getIdAsString());
            
            if (useSplitter) {
                if (splitterNode == null) {
                    splitterNode = new ActionNode(ep.getIdAsString());
                    splitterNode.setSelectionCriteria(new CompareOperator(
                        Operation.EQUALS,
                        new MetadataOperand("ConsumptionExchangePointId"), 
                        new ValueOperand(ep.getIdAsString())));
                    splitterNode.addAction(new SplitterAction());
                    splittersRoot.addChildNode(splitterNode);
                } else if (splitterNode.getActionCount() == 0) {
                    splitterNode.addAction(new SplitterAction());
                }                    
            } else {
                if (splitterNode != null) {
                    splittersRoot.removeChildNode(splitterNode);
                }
            }
            ActionManager.getInstance().updateActionTree(actionRules);
        } catch (Exception e) {
            ActionManager.getInstance().releaseActionTree(actionRules);
            logger.warn("Exception caught importing edi splitter", e);
        }         
	}

	// Builds the private-side point from the first child of PrivateExchangePoint; other children
	// are ignored, and an unknown transport name is warned about with nothing attached.
	private void addPrivateSideExchangePoint(
	    ExchangePoint ep, Element transportElement) {
		Element privateSideExchangePointElement = transportElement.element(
		    ProfileConstant.PRIVATE_EXCHANGE_POINT.getValue());
		if (privateSideExchangePointElement == null) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("in addPrivateSideExchangePoint [" + ep.getFriendlyName()  + "]");
		}		
		Element privateTransportElement = (Element)privateSideExchangePointElement.
			elements().iterator().next();

		String transportName = privateTransportElement.getName();
		
		boolean isIntegration = Boolean.valueOf(privateTransportElement.attributeValue(
				ProfileConstant.IS_INTEGRATION_ATT.getValue()));
		
		boolean isConsumer = Boolean.valueOf(privateTransportElement.attributeValue(
				ProfileConstant.IS_CONSUMER.getValue()));
		
		ExchangePoint privateEp = null;
		if (transportName.equals(ProfileConstant.HTTP_TRANSPORT.getValue())) {			
			privateEp = buildHttpExchangePoint(privateTransportElement);
			
		} else if (transportName.equals(ProfileConstant.API_TRANSPORT.getValue())) {
		    privateEp = buildHttpExchangePoint(privateTransportElement, true);
		} else if (transportName.equals(
				ProfileConstant.FTP_TRANSPORT.getValue())) {			
			privateEp = buildFtpExchangePoint(
					privateTransportElement, party, isIntegration, isConsumer);
			
		} else if (transportName.equals(
				ProfileConstant.SFTP_TRANSPORT.getValue())) {
			privateEp = buildSftpExchangePoint(privateTransportElement, isIntegration, isConsumer);
			
		} else if (transportName.equals(
				ProfileConstant.FILE_TRANSPORT.getValue())) {
			privateEp = buildFileSystemExchangePoint(privateTransportElement, 
					isIntegration, isConsumer);
			
		} else if (transportName.equals(
				ProfileConstant.PLUGGABLE_TRANSPORT_CI.getValue())) {
			privateEp = buildPluggableExchangePoint(
					privateTransportElement, details, util);
			
		} else if (transportName.equals(
				ProfileConstant.JMS_TRANSPORT.getValue())) {
			privateEp = buildJmsExchangePoint(privateTransportElement, isIntegration, isConsumer);
			
		} else if (transportName.equals(
				ProfileConstant.XIB_TRANSPORT.getValue())) {
			privateEp = buildJmsExchangePoint(privateTransportElement, isIntegration, isConsumer, true);
			
		} else if (transportName.equals(
				ProfileConstant.MQSERIES_TRANSPORT.getValue())) {
			privateEp = buildMQSeriesExchangePoint(privateTransportElement, isIntegration, isConsumer);
			
		} else if (transportName.equals(
				ProfileConstant.MQSERIES_SSL_TRANSPORT.getValue())) {
			// SSL MQSeries uses the same builder as plain MQSeries.
			privateEp = buildMQSeriesExchangePoint(privateTransportElement, isIntegration, isConsumer);
			
		} else if (transportName.equals(
				ProfileConstant.POP_TRANSPORT.getValue())) {
			privateEp = buildPopExchangePoint(privateTransportElement);
			
		} else if (transportName.equals(
				ProfileConstant.ASYNC_JMS_TRANSPORT.getValue())) {
			privateEp = buildAsynchronousJMSExchangePoint(privateTransportElement, 
					isIntegration, isConsumer);
			
		} else {
			details.warn("Unknown transport not imported: " + transportName);
			return;
		}
		
		// The private point gets generic preferences and the full common processing before being
		// persisted; a non-integration point is owned by the local party.
		importGenericTransportPrefs(privateTransportElement, privateEp);
		importExchangePointCommon(privateEp, privateTransportElement);
		PersistenceUtil.currentEntityManager().persist(privateEp);
		
		if (!isIntegration && party != null && party.isLocal()) {
			privateEp.setOwningParty(party);
		}
		
		//the import process sets the friendly name to the name specified in the import
		//file, so set it to force format
		ExchangePointManager.getInstance().populateExchangePointName(
				privateEp, privateEp.isConsumer() ? " pickup" : "");			
		// Attached to the public point only after its name has been reformatted.
		ep.setPrivateExchangePoint(privateEp);		
	}
	
	
	// Accepts only node names that NodeDefinitionManager can find; unknown names are logged and
	// skipped. Preferred-node use is switched on only when at least one name is valid, but the
	// consumption properties are stored either way.
	private void importPreferredNodes(ExchangePoint ep,
            Element transportElement) {
        Element preferredNodes = transportElement.element(
            ProfileConstant.PREFERRED_NODES.getValue());
        
        if (preferredNodes == null) {
            return;
        }
        ConsumptionProperties cProps = getConsumptionProperties(ep);
        NodeDefinitionManager ndm = NodeDefinitionManager.getInstance();
        List<String> preferredNodesList = new ArrayList<String>();
        for (Object preferredNodeObj : preferredNodes.elements(
            ProfileConstant.PREFERRED_NODE.getValue())) {
            
            Element preferredNode = (Element) preferredNodeObj;
            String nodeName = preferredNode.getText().trim();
            
            try {
                ndm.getByName(nodeName);
                preferredNodesList.add(nodeName);
            } catch (Exception e) {
                logger.warn("Could not find node: " + nodeName +
                    ".  Unable to set as preferred node for exchange point: " +
                    ep.getFriendlyName(), e);
            }
        }
        if (preferredNodesList.size() > 0) {
            cProps.setPreferredNodes(preferredNodesList);
            cProps.setUsePreferredNodes(true);
        } 
        
        ep.setConsumptionProps(cProps);
    }

    // Missing attributes default to 60000 ms and 3 transfers per interval, e.g. a bare Polling
    // element polls every minute with at most 3 files.
    private void importPollingElement(ExchangePoint ep,
            Element transportElement) {
        Element polling = transportElement.element(ProfileConstant.POLLING.getValue());
        if (polling == null) {
            return;
        }
        
        ConsumptionProperties cProps = ep.getConsumptionProps();
        if (cProps == null) {
            cProps = getConsumptionProperties(ep);
        }
        
        UnitOfTime uot = UnitOfTime.createMilliseconds(
            util.getAttributeIntValue(polling, ProfileConstant.INTERVAL_IN_MILLIS, 60000));            
        
        int maxXfersPerPollingInterval = util.getAttributeIntValue(polling, 
                ProfileConstant.MAX_FILES_PER_INTERVAL, 3);
        
        cProps.setPollingInterval(uot);
        cProps.setMaxXfersPerPollingInterval(maxXfersPerPollingInterval);
        
        ep.setConsumptionProps(cProps);
    }

    // Reads Receiver then Sender. A receiver not found falls back to partyName in REPLACE mode,
    // else warns; a sender not found is returned keyed by friendly name for a later pass. The
    // local party variable hides the field.
    private Map<String, String> importCollabReceiverAndSender(ExchangePoint ep, Element transportElement) {
        Map<String, String> addSenderLater = new HashMap<String, String>();
        
        for (boolean getReceiver : new boolean[] { true, false }) {
            Element partyEl = transportElement.element(
                (getReceiver ? ProfileConstant.RECEIVER : ProfileConstant.SENDER).getValue());
            
            if (partyEl != null) {
            	try {
            		Party party = PartyManagerFactory.getPartyManager().getPartyByName(partyEl.getText());
                	                                
                	ConsumptionProperties cProps = ep.getConsumptionProps();
                	if (cProps == null) {
                		cProps = getConsumptionProperties(ep);
                	}
                	
                	if (getReceiver) {
                		if (party == null && StringUtils.isNotEmpty(partyName) 
                				&& ImportMode.REPLACE.equals(this.importMode)) {//try the partyName
                			party = PartyManagerFactory.getPartyManager()
                				.getPartyByName(partyName);
                		}
                		
                		if (party == null) {
                			details.warn("Unable to add receiver consumption props " + 
                				"because party does not exist, [" + partyEl.getText() + "] nor [" + partyName + "]");
                		} else {                			
                			cProps.setReceiver(party.getId());
                		}
                	} else {
                		if (party == null) {
                			addSenderLater.put(ep.getFriendlyName(), partyEl.getText());
                		} else {
                			cProps.setSender(party.getId());
                		}
                	}
                	
                	ep.setConsumptionProps(cProps);
                } catch (PartyManagerException e) {
                    details.warn(
                        "Problem setting consumption properties " + (getReceiver ? "receiver" : "sender") + 
                        ", the party [" + partyEl.getText() + "] cannot be found.");
                } 
            }
        }        
        return addSenderLater;
    }
    
    /**
     * Create map of selection criteria, one to be used to set, if present, on the
     * exchange points integration delivery object later on.  these objects won't exist
     * until the bps are created in the import process
     */
    private void importDeliveryCriteria(ExchangePoint ep, Element transportElement) {
    	// Converts IntegrationDeliveryCriteria into one SelectionCriteria stored by exchange point
    	// id; importSelectionCriteria applies it once the protocols exist. A later element for the
    	// same id replaces an earlier one.
    	Element idc = transportElement.element(
    		ProfileConstant.INTEGRATION_DELIVERY_CRITERIA.getValue());
    	if (idc == null) {
		    return;	
	    }
    	
    	List<HashMap<String, String>> deliveryCriteriaList = 
    		ProfileCollaborationTreeHelper.putSelectionCriteriaInList(idc);        
    	    
    	ListIterator<HashMap<String, String>> iter = 
		    deliveryCriteriaList.listIterator();
        
    	SelectionCriteria selectionCriteria = 
    		ProfileCollaborationTreeHelper.createSelectionCriteria(iter);
	    
	    String epId = ep.getIdAsString();
	    selectionCriterias.put(epId, selectionCriteria);	    
	}
    
    
    
    // Fixed attributes and directory mappings are handled independently.
    private void importMessageAttributes(ExchangePoint ep, Element transportElement) {				
		Element messageAttributes = transportElement.element(
			ProfileConstant.MESSAGE_ATTRIBUTES.getValue());
		if (messageAttributes == null) {
			return;
		}
		
		addFixedMessageAttributes(ep, messageAttributes);
		addDirectoryMappings(ep, messageAttributes);        
	}	
	
	@SuppressWarnings("unchecked")
	private void addFixedMessageAttributes(ExchangePoint ep, Element messageAttributes) {
		Element fixedAttributes = messageAttributes.element(
				ProfileConstant.FIXED_ATTRIBUTES.getValue());
		if (fixedAttributes == null) {
			return;
		}
		
		List<ConsumptionMetadata> metadataItems = 
			new ArrayList<ConsumptionMetadata>();

		for (Object attributeObj : fixedAttributes.elements(
				ProfileConstant.ATTRIBUTE.getValue())) {
			
			Element attribute = (Element) attributeObj;			
			String name = 
				attribute.attributeValue(ProfileConstant.NAME.getValue());
			String value = 
				attribute.attributeValue(ProfileConstant.VALUE.getValue());

			metadataItems.add(new ConsumptionMetadata(name, value));
		}
        
		if (metadataItems.size() > 0) {
			ConsumptionProperties cProps = ep.getConsumptionProps();
			if (cProps == null) {
				cProps = getConsumptionProperties(ep);
			}
			cProps.setMetadata(metadataItems);
			ep.setConsumptionProps(cProps);
		}
	}

	/**
	 * Adds the metadata hierarchy of the directory mappings to sftp, ftp(s), file system
	 * and embedded ftp/sftp exchange points.
	 * 
	 * @param ep the ex point to add directory mappings to
	 * @param messageAttributes the message attributes element containing the 
	 * directory mapping list info
	 */
	@SuppressWarnings("unchecked")
	private void addDirectoryMappings(ExchangePoint ep, Element messageAttributes) {
		// Only SFTP, FTPS, file system, FTP and embedded FTP/SFTP points take a hierarchy;
		// Attribute names in document order become its levels, e.g. A then B gives [A, B], and an
		// empty list leaves the point unchanged.
		Element directoryMapping = messageAttributes.element(
				ProfileConstant.DIRECTORY_MAPPINGS.getValue());
		
		if (directoryMapping != null && (
			ep.getTransportType().equals(SftpExchangePoint.TRANSPORT_TYPE) || 
			ep.getTransportType().equals(FtpsExchangePoint.TRANSPORT_TYPE) ||
			ep.getTransportType().equals(FileSystemExchangePoint.TRANSPORT_TYPE) ||
			ep.getTransportType().equals(FtpExchangePoint.TRANSPORT_TYPE) ||
			ep.getTransportType().equals(FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE) ||
			ep.getTransportType().equals(SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE))) {
			
			List<String> metadataHierarchy = new ArrayList<String>();			
			for (Object attribute : directoryMapping.elements(ProfileConstant.ATTRIBUTE.getValue())) {
				metadataHierarchy.add(((Element)attribute).attributeValue(ProfileConstant.NAME.getValue()));
			}							
			if (metadataHierarchy.size() > 0) {
				((MetadataMappingSupport)ep).setMetadataHierarchy(metadataHierarchy);				
			}			
		} else {			
			return;
		}
	}
		
	/**
	 * Adds the from and to rules of a consumer exchange point to the action tree.
	 * 
	 * @param ep the exchange point
	 * @param transportElement the transport element containing the rules
	 * @param firstPass whether this is the first import pass
	 * @return a temporary element holding the from/to rules that could not be added yet,
	 * or null if there are none
	 */
	public Element importAddressingRules(ExchangePoint ep, Element transportElement, boolean firstPass) {
		// Only consumers get addressing rules. The per-exchange node under "SenderReceiver" is
		// keyed by id and selected by ConsumptionExchangePointId; if SenderReceiver is absent the
		// new node is not attached to the tree.
		if (!ep.isConsumer()) {
			return null;
		}
		
		ActionNode actionRules =
			ActionManager.getInstance().getActionTreeForUpdate();
		
		Element element1 = null;
		Element element2 = null;
		try {
			ActionNode srNode = 
				(ActionNode)actionRules.findFirstNode("SenderReceiver");
		
			ActionNode theTransportNode = 
				srNode != null ? (ActionNode)srNode.findFirstNode(ep.getIdAsString()) : null;
		
			if (theTransportNode == null) {
				theTransportNode = new ActionNode(ep.getIdAsString());
				if (srNode != null) {
					srNode.addChildNode(theTransportNode);
				}
				theTransportNode.setSelectionCriteria(
						new CompareOperator(
								Operation.EQUALS, 
                                new MetadataOperand("ConsumptionExchangePointId"),
                                new ValueOperand(ep.getIdAsString())));
			}
		
			// From then To rules share the node; unresolved ones come back non-null.
			element1 = modifyParseAction(
					theTransportNode, 
					transportElement.element(ProfileConstant.FROM_RULES.getValue()), 
					ep, firstPass);
			
			element2 = modifyParseAction(
					theTransportNode, 
					transportElement.element(ProfileConstant.TO_RULES.getValue()), 
					ep, firstPass);
			
			ActionManager.getInstance().updateActionTree(actionRules);
		} catch (Exception e) {
			// On failure the tree is released unchanged; elements returned before the failure are
			// still wrapped below.
			ActionManager.getInstance().releaseActionTree(actionRules);
			logger.warn(" Exception caught importing addressing rules ", e);
		}		
		
		Element tempEl = null;
		//if either are not null create the dummy and add the from/to elements, if both null tempEl
		//will remain null
		if(element1 != null || element2 != null) {
			// Copies go under a detached "temporary" element, since the originals stay attached to
			// the profile.
			tempEl = Dom4jUtil.createElement("temporary");
			if(element1 != null) {
				tempEl.add(element1.createCopy());
			}
			if(element2 != null) {
				tempEl.add(element2.createCopy());
			}
		}
		return tempEl;
	}
	
	// Rebuilds the sender or receiver child of the transport node; all actions are removed first,
	// so a re-import replaces the previous rule.
	private Element modifyParseAction(ActionNode transportNode, 
			Element addressingRule, ExchangePoint ep, boolean firstPass) {
		if (addressingRule == null) {
			return null;
		}
		
		boolean isSender = addressingRule.getName().equals(ProfileConstant.FROM_RULES.getValue());
		String type = isSender ? "sender" : "receiver";
		
		ActionNode actionNode = (ActionNode)transportNode.findFirstNode(type);
		if (actionNode == null) {
			actionNode = new ActionNode(type);
			transportNode.addChildNode(actionNode);
		}

		actionNode.removeAllActions(); 
		
		boolean fixedParty = addressingRule.element(
				ProfileConstant.FIXED_PARTY.getValue()) != null;

		boolean useProtocol = addressingRule.element(
				ProfileConstant.USE_PROTOCOL.getValue()) != null;
		
		boolean alwaysParse = 
		        addressingRule.element(
	                ProfileConstant.ALWAYS_PARSE.getValue()) != null;
		
		boolean metadata = addressingRule.element(
				ProfileConstant.METADATA.getValue()) != null;
		
		// Fixed party: clears criteria, adds an AddressMessageAction and records the party in the
		// consumption properties. An unknown party returns the rule for a later pass, warning
		// except on the first pass of a system bundle; a lookup exception only logs and returns
		// null.
		if (fixedParty) {
			String fixedPartyName =	util.getChildElementTextTrim(
					addressingRule.element(ProfileConstant.FIXED_PARTY.getValue()), 
					ProfileConstant.ORGANIZATION_NAME, true);
						
			try {
				Party party =
					PartyManagerFactory.getPartyManager().getPartyByName(fixedPartyName);
				if (party != null) {
                // Remove any previous selection criteria
                actionNode.setSelectionCriteria(null);

					AddressMessageAction fixedAction = new AddressMessageAction();
					if (isSender) {
						fixedAction.setSenderPartyId(party.getId().toString());
						ep.getConsumptionProps().setSender(party.getId());
					} else {
						fixedAction.setReceiverPartyId(party.getId().toString());
						ep.getConsumptionProps().setReceiver(party.getId());
					}
					actionNode.addAction(fixedAction);
					return null;
				}

				if (!isSystemZip || !firstPass) {
					details.warn("Unable to configure fixedParty addressing rules " +
					"for partner [" + fixedPartyName + "] in exchange [" + 
						ep.getFriendlyName() + "]");
				}
				return addressingRule;					
			} catch (Exception e) {
				logger.warn("Unable to find party: " + fixedPartyName + 
						".  Cannot configure a fixed address to determine who is sending a message", e);
			}			
			return null;
		}
		
		// Metadata addressing clears criteria and adds no actions. Protocol parsing sets criteria
		// comparing the routing id metadata with ValueOperand.NONE; always-parse clears criteria
		// instead. Both add EDI and XML parse actions.
		if (metadata) {
		    actionNode.setSelectionCriteria(null);
		} else if (useProtocol || alwaysParse) {

		    if (alwaysParse) {
		        //always parse acts like it has no filters, so clear any selection criteria
	            actionNode.setSelectionCriteria(null);
		    }
		    else if ( isSender ) {
		        actionNode.setSelectionCriteria(
		            new CompareOperator(
		                Operation.EQUALS,
		                new MetadataOperand(
		                    "SenderRoutingId"),
		                                    ValueOperand.NONE));
		    }
		    else {
		        actionNode.setSelectionCriteria(
		        new CompareOperator(
		            Operation.EQUALS,
		            new MetadataOperand(
		                "ReceiverRoutingId"),
		                                ValueOperand.NONE));
		        }
			buildParseEDIAction(addressingRule, isSender, actionNode);
			buildParseXMLAction(actionNode, addressingRule, 
					isSender ? "SenderRoutingId" :  "ReceiverRoutingId");
		}
		// A rule with none of these children leaves the node without actions.
		return null;
	}
		
	// The settings element is UseProtocol, or AlwaysParse when absent. An EDI parse action is
	// added only when ParseIfEdi is true, parsing just this rule's side, with the enhanced flag
	// from EnhancedParseIfEdi.
	private void buildParseEDIAction(Element addressingRule,
			boolean sender, ActionNode actionNode) {
	    
		Element useProtocolOrAlwaysParse =
			addressingRule.element(ProfileConstant.USE_PROTOCOL.getValue());
		
		if (useProtocolOrAlwaysParse == null) {
		    useProtocolOrAlwaysParse =
		        addressingRule.element(
	    		    ProfileConstant.ALWAYS_PARSE.getValue());  
		}
		
		if (util.getAttributeBoolValue(useProtocolOrAlwaysParse, 
				ProfileConstant.PARSE_IF_EDI, false)) {
		    
		    ParseEdiAction ediAction = new ParseEdiAction();
			if (sender) {
				ediAction.enableSenderRoutingIdParsing();
				ediAction.disableReceiverRoutingIdParsing();
				ediAction.setEnhancedParseSenderRoutingId(
					util.getAttributeBoolValue(
						useProtocolOrAlwaysParse, ProfileConstant.ENHANCED_PARSE_IF_EDI, false));
			} else {
				ediAction.enableReceiverRoutingIdParsing();
				ediAction.disableSenderRoutingIdParsing();
				ediAction.setEnhancedParseReceiverRoutingId(
					util.getAttributeBoolValue(
						useProtocolOrAlwaysParse, ProfileConstant.ENHANCED_PARSE_IF_EDI, false));
			}
			
			actionNode.addAction(ediAction);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void buildParseXMLAction(ActionNode actionNode, Element addressingRule, String type) {
		Element useProtocolOrAlwaysParse =
			addressingRule.element(ProfileConstant.USE_PROTOCOL.getValue());
		
		if (useProtocolOrAlwaysParse == null) {
	        useProtocolOrAlwaysParse =
	            addressingRule.element(
	                ProfileConstant.ALWAYS_PARSE.getValue());  
		}
		
		Element xPaths = useProtocolOrAlwaysParse.element(ProfileConstant.X_PATHS.getValue());
		if (xPaths == null) {
			return;
		}
		
		for (Element xPath : (List<Element>)xPaths.elements(
				ProfileConstant.XPATH.getValue())) {
			actionNode.addAction(new ParseXMLAction(type, xPath.getText().trim()));
		}			
	}	
	
	// Applied only to webservices integration or community pickups; boolean settings default to
	// the protocol's current values. The default user is "namespace:username" split at the first
	// colon, e.g. "ns1:alice"; a value without a colon makes substring(0, -1) throw, which the
	// WSBPUserException catch does not cover.
	@Override
	protected void setWebServicesPreferences(BusinessProtocol biz, Element bpElement) {
		if (bpElement != null) {
			Webservices ws = (Webservices)biz;
			
			if (isWSIntegrationPickup() || isWSCommunityPickup()) {
				String file = util.getChildElementTextTrim(
					bpElement, ProfileConstant.WS_RECEIVE_HANDLER_CONFIG_FILE, true);
				if (StringUtils.isNotBlank(file)) {
					ws.setWsddReceiveConfigFile(file);
				}
				
				ws.setShouldIntegrateBody(util.getChildElementBoolValue(
					bpElement, ProfileConstant.WS_INTEGRATE_BODY, ws.shouldIntegrateBody()));
				
				ws.setShouldIntegrateAttachments(util.getChildElementBoolValue(
					bpElement, ProfileConstant.WS_INTEGRATE_ATTACHMENTS, ws.shouldIntegrateAttachments()));
				
				Element parseHeaderMetadata = bpElement.element(
						ProfileConstant.WS_PARSE_HEADER_METADATA.getValue());
				if (parseHeaderMetadata != null) {
					ws.setShouldParseMetadataFromHeader(util.getAttributeBoolValue(
							parseHeaderMetadata, ProfileConstant.WS_PARSE_HEADER_METADATA, 
							ws.shouldParseMetadataFromHeader()));
					
					Element xPaths = parseHeaderMetadata.element(ProfileConstant.X_PATHS.getValue());
					if (xPaths != null) {
						for (Element xPath : (List<Element>)xPaths.elements(ProfileConstant.XPATH.getValue())) {
							ws.addHeaderMetadataXPath(xPath.getText());
						}
					}
				}
				
				ws.setSyncRespGenInBackend(util.getChildElementBoolValue(
						bpElement, ProfileConstant.WS_SYNC_RESPONSE_FROM_BACKEND, 
						ws.isSyncRespGenInBackend()));
		
				ws.setWsdlFile(util.getChildElementTextTrim(
						bpElement, ProfileConstant.WS_WSDL_FILE, false));
				ws.setWsdl2File(util.getChildElementTextTrim(
						bpElement, ProfileConstant.WS_WSDL2_FILE, false));
	
				String user = util.getChildElementTextTrim(
						bpElement, ProfileConstant.WS_DEFAULT_USER, false);
	
				try {
					if (StringUtils.isNotBlank(user)) {
						int index = user.indexOf(':');
						String namespace = user.substring(0, index);
						String username = user.substring(index + 1);
						ws.setDefaultWsbpUser(new WSBPUserManager(namespace).getUserByName(username));					
					}
				}catch (WSBPUserException e) {
					details.warn("Invalid or missing default WS user : user");
				}			
			}
		}
	}
	
	@Override
	protected void setAS4Preferences(BusinessProtocol biz, Element bpElement) {
		// AS4 settings apply whenever the element exists, with the same defaults and default-user
		// format as webservices, plus the ack-requested flag.
		if (bpElement != null) {
			AS4 as4 = (AS4)biz;
			as4.setShouldIntegrateBody(util.getChildElementBoolValue(
					bpElement, ProfileConstant.WS_INTEGRATE_BODY, as4.shouldIntegrateBody()));
			
			as4.setShouldIntegrateAttachments(util.getChildElementBoolValue(
					bpElement, ProfileConstant.WS_INTEGRATE_ATTACHMENTS, as4.shouldIntegrateAttachments()));

			as4.setSyncRespGenInBackend(util.getChildElementBoolValue(
					bpElement, ProfileConstant.WS_SYNC_RESPONSE_FROM_BACKEND, 
					as4.isSyncRespGenInBackend()));
			
			as4.setAckRequested(util.getChildElementBoolValue(
					bpElement, ProfileConstant.AS4_ACK_REQUESTED, 
					as4.isAckRequested()));
			
			Element parseHeaderMetadata = bpElement.element(
					ProfileConstant.WS_PARSE_HEADER_METADATA.getValue());
			if (parseHeaderMetadata != null) {
				as4.setShouldParseMetadataFromHeader(util.getAttributeBoolValue(
						parseHeaderMetadata, ProfileConstant.WS_PARSE_HEADER_METADATA, 
						as4.shouldParseMetadataFromHeader()));
				
				Element xPaths = parseHeaderMetadata.element(ProfileConstant.X_PATHS.getValue());
				if (xPaths != null) {
					for (Element xPath : (List<Element>)xPaths.elements(ProfileConstant.XPATH.getValue())) {
						as4.addHeaderMetadataXPath(xPath.getText());
					}
				}
			}
			
			String user = util.getChildElementTextTrim(
					bpElement, ProfileConstant.AS4_DEFAULT_USER, false);

			try {
				if (StringUtils.isNotBlank(user)) {
					int index = user.indexOf(':');
					String namespace = user.substring(0, index);
					String username = user.substring(index + 1);
					as4.setDefaultWsbpUser(new WSBPUserManager(namespace).getUserByName(username));					
				}
			}catch (WSBPUserException e) {
				details.warn("Invalid or missing default WS user : user");
			}			
		}
	}
	
	// Removes each non-global server setting with no associated exchange points, each in its own
	// transaction, logging a warning first.
	private void cleanUpOrphanedEmbeddedServers() {
		//remove non-global embedded servers that have no exchange points associated to them
		for (ServerSettings settings: ServerSettingsManager.getAll()) {
			if (settings.getAssociatedExchangePoints().isEmpty() && !settings.isGlobal()) {
				logger.warn("removing embedded server [" +
					settings.getName() + ":" + settings.getLocalPort() + 
					"], it had no exchange points attached");
				PersistenceUtil.currentEntityManager().getTransaction().begin();
				PersistenceUtil.currentEntityManager().remove(settings);
				PersistenceUtil.currentEntityManager().getTransaction().commit();
			}
		}
	}
	
	/**
	 * Import the wsdl and xsd zip file.
	 * 
	 * @param zippedImportFile file to import
	 * @throws IOException if an error occurs importing the file
	 */
    public void importWsdlAndXsdFiles(File zippedImportFile)
            throws IOException {
		// A missing bundle is skipped. It is extracted into "wsdlxsd" beside itself; a listed hash
		// copies nothing. WSDL files go to the registry's WSDL directory and XSD files to
		// common/xsd; IGNORE keeps existing files, other modes overwrite them.
		if(!zippedImportFile.exists()) return;
		
		InputStream inputStream = null;
		try {
            inputStream = new FileInputStream(zippedImportFile);
            File unzippedFilesDir = new File(zippedImportFile.getParentFile(),
                "wsdlxsd");
            FileUtil.mkdirs(unzippedFilesDir);

            Zip.extract(inputStream, unzippedFilesDir);
            
            int hashCode = getHashFileCode(unzippedFilesDir);
            if (wsdlXsdHashCodes.contains(hashCode)) {
            	details.info("WSDL/XSD files were already imported.");
            	return;
            }
            
            File wsdlDir = new File(unzippedFilesDir, "wsdl");
            if(wsdlDir.exists()) {
                File wsdlDestDir = FileRegistryHelper.getInstance().getWsdlDir(
                    true);
                File[] files = wsdlDir.listFiles();
                if (files != null) {
                    for (File wsdlFile : files) {
                    	if (new File(wsdlDestDir, wsdlFile.getName()).exists() && 
                    			ImportMode.IGNORE.equals(this.importMode)) {
                    		details.info("Ignoring WSDL file [" + wsdlFile.getName() + "], it already exists.");
                    		continue;
                    	}
                        FileUtil.copy(wsdlFile,	new File(
                            wsdlDestDir, wsdlFile.getName()));
                        details.info("Imported WSDL file: "
                            + wsdlFile.getName());
                    }
                }
            }

            //import xsd files from the xsd folder in import bundle
            File xsdDir = new File(unzippedFilesDir, "xsd");
            if (xsdDir.exists()) {
                File xsdDestDir =
                    new File(FileRegistryHelper.getInstance().getCommonDir(),
                        "xsd");
                File[] files = xsdDir.listFiles();
                if (files != null) {
                    for (File xsdFile : files) {                    	
                    	if (new File(xsdDestDir, xsdFile.getName()).exists() && 
                    			ImportMode.IGNORE.equals(this.importMode)) {
                    		details.info("Ignoring xsd file [" + xsdFile.getName() + "], it already exists.");
                    		continue;
                    	}
                        FileUtil.copy(xsdFile, new File(xsdDestDir,
                            xsdFile.getName()));
                        details.info("Imported XSD file: "
                            + xsdFile.getName());
                    }
                }
            }
            
            // A zero hash, from a missing or blank hash file, is never recorded, so such bundles
            // are copied every time. Example: hash 12345 is recorded after the first import, and a
            // later importer sharing the list skips that bundle.
            if (hashCode != 0 && !wsdlXsdHashCodes.contains(hashCode)) {
            	wsdlXsdHashCodes.add(hashCode);
            }
        } finally {
            IoUtil.close(inputStream);
        }
	}
    
    // Reads the first line of the hash file as an int; blank yields 0, and a missing or unreadable
    // file warns and yields 0. A non-numeric line makes Integer.parseInt throw
    // NumberFormatException, which is not caught here.
    private int getHashFileCode(File unzippedFilesDir) {
    	int hashCode = 0;
    	File  hashFile = 
    		new File(unzippedFilesDir, ProfileConstant.HASH_TXT.getValue());
    	
    	BufferedReader reader = null;
        try {
        	reader = new BufferedReader(
    			new InputStreamReader(new FileInputStream(hashFile)));
        	String hashString = reader.readLine();
        	if (StringUtils.isBlank(hashString)) {
        		return 0;
        	}else {
        		hashCode = Integer.parseInt(hashString);
        	}
		} catch (IOException e) {			
			details.warn("Unable to retrieve WSDL/XSD zip file hash code, " + 
				"any files already imported will be overridden.");			
		}finally {
			IoUtil.close(reader);
		}    	
		return hashCode;
    }  
}
