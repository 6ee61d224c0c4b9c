/*
 * Exports a local party's community configuration as a dom4j XML tree and, for a full backup, as a
 * zip of files. The constructor that takes a party id loads the party, checks that it is local and
 * builds the root element. The export methods then run build steps that append children to
 * rootElement or to organizationProfileElement, using flags and helpers inherited from
 * ExportProfile. exportCommunity(OutputStream) writes the profile XML, partner profiles, CPAs, CPA
 * templates and a WSDL/XSD zip into TEMP_FILE_PATH, zips that directory into the stream and
 * deletes it. The transport builder overrides call the superclass builder and then
 * addExchangePointCommon, which adds addressing, polling, filtering and private-side data read
 * from the exchange point and from the rules action tree.
 */
package com.elronor.collaboration.profile;

import com.dalrolia.cluster.management.NodeDefinition;
import com.dalrolia.cluster.management.NodeDefinitionException;
import com.dalrolia.cluster.management.NodeDefinitionManager;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.Email;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.AddressMessageAction;
import com.elronor.collaboration.rules.actions.ParseEdiAction;
import com.elronor.collaboration.rules.actions.ParseXMLAction;
import com.elronor.collaboration.transport.ConsumptionMetadata;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.IntegrationDeliveryCriteria;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ServerSettingsManager;
import com.elronor.collaboration.transport.api.ApiExchangePoint;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsLocalExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpsExchangePoint;
import com.elronor.collaboration.transport.http.AS4PollingExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;
import com.elronor.collaboration.transport.jms.JmsExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsServerExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesSslExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpSharedExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerExchangePoint;
import com.elronor.collaboration.transport.pop.PopExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.collaboration.transport.x400.LocalMessageTransferAgent;
import com.elronor.collaboration.transport.x400.MSP7Schedule;
import com.elronor.collaboration.transport.x400.MessageStore;
import com.elronor.collaboration.transport.x400.MessageStoreP7;
import com.elronor.collaboration.transport.x400.MonthlyMsp7Schedule;
import com.elronor.collaboration.transport.x400.NetworkAddress;
import com.elronor.collaboration.transport.x400.OSITP;
import com.elronor.collaboration.transport.x400.RemoteMessageTransferAgent;
import com.elronor.collaboration.transport.x400.WeeklyMsp7Schedule;
import com.elronor.collaboration.transport.x400.X400Logging;
import com.elronor.collaboration.transport.x400.X400SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X400SubsystemSettings;
import com.elronor.collaboration.transport.x400.X400UserAgent;
import com.elronor.collaboration.transport.x400.X420UserAgent;
import com.elronor.collaboration.transport.x400.X435SubsystemSettings;
import com.elronor.collaboration.transport.x400.X435UserAgent;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;
import com.elronor.util.zip.Zip;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.profiles.cppa.template.CpaTemplateFile;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAExporter;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * This class is responsible for exporting a Local Party from the
 * PartyManager to an XML sample config.
 */
public class ExportInterchangeCommunityProfile
    extends ExportProfile {

	private static final Logger logger = Logger.getLogger(ExportInterchangeCommunityProfile.class);

    // Sub-directories of the temporary export directory.

    static final String CSOS_DIR = File.separator + "csos";

    /**
     * Each directory constant starts with File.separator because callers join it directly onto
     * TEMP_FILE_PATH by string concatenation, as in TEMP_FILE_PATH + PARTNER_DIR.
     */
    private static final String PARTNER_DIR = File.separator + "partners";

    private static final String CPA_DIR = File.separator + "cpas";

    private static final String CPA_TEMPLATE_DIR = File.separator + "cpaTemplates";

    /**
     * Shared by the community profile file, partner profiles, CPAs and numbered CPA templates;
     * FileUtil.getUniqueName takes it as the suffix when it picks a free file name.
     */
    private static final String XML_EXTENSION = ".xml";
    /**
     * Written once per export into the CPA template directory, holding one "fileName,description"
     * line per copied template.
     */
    private static final String DESCRIPTIONS_FILE = "Descriptions.txt";

    /**
     * Root of the exported tree. Only createRootElement assigns it, and that runs only from init,
     * so every method that reads it relies on the party-id constructor. Build steps append to it
     * and never clear it, so calling several export methods on one instance piles their children
     * up under the same root.
     */
    private Element rootElement;

    /**
     * When set, buildWsdlAndXsdFiles copies this file into the export directory instead of
     * assembling a new WSDL/XSD zip.
     */
    protected File wsdlExportZipFile;

    /**
     * Used to export a community.
     * @param partyId the party id
     * @param password the password
     * @param namespace namespace to use
     * @param profileConstant the profile constant whose element should be created from the config
     */
    public ExportInterchangeCommunityProfile(
        final String partyId, final String password, final Namespace namespace,
        final ProfileConstant profileConstant, boolean isFromPeerNetwork) throws PartyManagerException {
        // All setup goes through init, so the party lookup and the local-party check happen before
        // any export method can run.
        init(partyId, password, profileConstant, namespace, isFromPeerNetwork);
    }

    /**
     * Creates an exporter that is not a community export.
     */
    public ExportInterchangeCommunityProfile(boolean isFromPeerNetwork) {

        // This constructor sets no party and builds no root element; it only prepares details and
        // util, so callers are limited to methods that neither read party nor rootElement.
        isRemoteParty = false;
        isCommunityExportAsPartner = false;
        isCommunityExport = false;
        this.isFromPeerNetwork = isFromPeerNetwork;

        details = new ImportExportDetails();
        // The second argument is false in both constructors; what it controls lives in
        // ProfileIoUtil.
        util = new ProfileIoUtil(details, false);
    }

    /**
     * Create an Export Community Profile object.
     * @param partyId the party id
     * @param password the password
     * @param profileConstant the profile constant whose element should be created from the config
     */
    private void init (final String partyId, final String password,
                       final ProfileConstant profileConstant, final Namespace namespace, boolean isFromPeerNetwork)
                throws PartyManagerException {
        // A null partyId leaves party unset, and createRootElement then puts the organization
        // profile content straight under the root.
        if (partyId != null) {
            party = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(partyId));
            // Any party that is not local is rejected here, before any state is set, so a failed
            // constructor leaves no partly built exporter behind.
            if (!party.isLocal()) {
                throw new PartyManagerException("To backup a community the party must be a LocalParty");
            }
        }
        isRemoteParty = false;
        isCommunityExportAsPartner = false;
        // Marks a full community export; the two other export kinds are switched off, which the
        // inherited builders can test.
        isCommunityExport =  true;
        this.isFromPeerNetwork = isFromPeerNetwork;
        details = new ImportExportDetails();
        // The party name goes into the import/export details only when a party was loaded, so
        // details for a party-less exporter carry no name.
        if (party != null) {
            details.setPartyName(party.getPartyName());
        }
        util = new ProfileIoUtil(details, false);
        // The password is kept for later, since buildCommunitySecurity and
        // buildApplicationSecurity pass it on when exporting PSE and PGP key material.
        this.password = password;
        // Must come last, because createRootElement reads party and util, which the lines above
        // set.
        createRootElement(profileConstant, namespace);
    }

    /**
     * Set which community features to export.
     * @param integration the integration filter
     * @param trading the trading filter
     * @param otherFilters if true, export message validation, rerouting, security,
     * collaboration rules, partner profiles, CPAs and CPA templates
     */
    public void setFilters(boolean integration, boolean trading, boolean otherFilters) {
        // Of the three flags, only otherFilters is tested by this class's own methods; each gated
        // builder returns at once when it is false.
        this.otherFilters = otherFilters;
        this.integration = integration;
        this.trading = trading;
    }

    public void setExportPartners(Boolean exportPartners) {
        // Read by buildPartnerMembershipElement and buildSponsorshipElement, which unbox it in a
        // plain if test.
        this.exportPartners = exportPartners;
    }
    
    private void createRootElement(final ProfileConstant    profileConstant,
                                   final Namespace          namespace) {
        // util builds the root with the given profile constant and namespace, and
        // addRootAttributes then decorates it before any child is added.
        rootElement = util.createRootElement(profileConstant, namespace);
        addRootAttributes(rootElement);
        
        if (party == null) {
            // Without a party the profile elements go directly under the root.
            organizationProfileElement = rootElement;
        } else {
            // With a party, the organization profile is a separate child of the root that declares
            // the xsi and ds namespaces and records whether the party is a peer. Some builders
            // write into this element and others into the root.
            organizationProfileElement = util.createCopElement(ProfileConstant.ORGANIZATION_PROFILE);
            organizationProfileElement.add(ProfileConstant.NS_XSI);
            organizationProfileElement.add(ProfileConstant.NS_DS);
            // The peer attribute is the text "true" or "false" from Boolean.toString.
            organizationProfileElement.addAttribute(ProfileConstant.PEER_ATTR.getValue(), Boolean.toString(party.isPeer()));
            rootElement.add(organizationProfileElement);
        }        
    }
    
    /**
     * Export the party with its transports, business protocols, partners, CPAs
     * and WSDL/XSD files as a zip written to the given OutputStream.
     */
    public void exportCommunity(OutputStream outputStream) {       
        // The order matters: writeProfileToFile deletes and recreates TEMP_FILE_PATH, so it has to
        // run before the steps that write partner, CPA, template and WSDL files under it, and the
        // zip step has to run last to pick them all up.
        getCommunityProfile();
        // Write out the community profile object to the root
        // directory
        writeProfileToFile();

        // Write out the partner profiles, CPAs, CPA templates and
        // WSDL/XSD files to their respective sub folders
        buildPartnerProfiles();
        // buildCpas and buildCpaTemplates each make their own sub-directory and return early when
        // there is nothing to write, so the zip holds only the folders that have content.
        buildCpas();
        buildCpaTemplates();
        buildWsdlAndXsdFiles();

        // Create the zip file
        zipFilesToOutputStream(outputStream);
    }

    /**
     * @return an Element for the exported Application Exchange Profile, or null if it is empty.
     */
    public Element exportIntegrationPickupProfile() {
        // The pickup flag is turned on only for this one build, so a later delivery export or full
        // export runs in delivery mode again.
        isIntegrationPickup = true;
        buildApplicationExchangeElement();
        isIntegrationPickup = false;
        // The root is returned whenever it has any child element, including children left by
        // earlier calls on the same instance; a fresh root with no transports gives null.
        if (rootElement.elements().size() > 0) {
            return rootElement;
        }
        return null;
    }

    /**
     * @return an Element for the exported Application Exchange Profile, or null if it is empty.
     */
    public Element exportIntegrationDeliveryProfile() {
        // Delivery mode is set explicitly, so this call does not depend on how the flag was left
        // by an earlier call.
        isIntegrationPickup = false;
        buildApplicationExchangeElement();
        if (rootElement.elements().size() > 0) {
            return rootElement;
        }
        return null;
    }


    /**
     * Scans every server setting and builds a separate document that holds only the embedded
     * servers.
     */
    public Element exportAllEmbeddedServers() {
    	// This local rootElement hides the field. The field is left untouched, so this export
    	// never mixes with the community tree.
    	Element rootElement = null;
    	Element serversElement = null;
    	for (ServerSettings server: ServerSettingsManager.getAll()) {
    		Element serverElement = buildTransportServerElement(server);
    		if (serverElement != null) {
    			// The wrapper elements are created only when the first server yields an element,
    			// so the method returns null when ServerSettingsManager has no server that
    			// produces one.
    			if (rootElement == null) {
    				rootElement = util.createEmbeddedServersElement(ProfileConstant.EMBEDDED_SERVERS_PROFILE);
    				serversElement = util.createCopElement(ProfileConstant.TRANSPORT_SERVERS);
    				rootElement.add(serversElement);
    			}
    			serversElement.add(serverElement);
    		}
    	}
    	
    	return rootElement;
    }
    
    /**
     * Build the elements for the Application Exchange Profile element.
     */
    public void buildApplicationExchangeElement() {
        // The same four steps serve both the pickup and the delivery export; the difference comes
        // only from isIntegrationPickup, which the inherited builders read.
        buildTransportUsersElement();
        buildTransportServersElement();
        // This uses the integration variant of the transport builder, where buildCopElement uses
        // buildTransportsAndBusinessProtocols.
        buildIntegrationTransportsAndBusinessProtocols();
        buildBusinessProtocols();
    }

    /**
     * @return An Element for inclusion in the XML file.
     */
    public Element exportCommunity() {
        // Builds the same element tree as the stream variant but does not write the profile file
        // and does not zip or delete anything. The partner, CPA and CPA template builders below
        // still write their files under TEMP_FILE_PATH.
        getCommunityProfile();
        buildPartnerProfiles();
        buildCpas();
        buildCpaTemplates();

        return rootElement;
    }

    /**
     * Export only the BP information.
     */
    public Element exportBusinessProtocols() {
        // Reads party directly, so this needs the party-id constructor with a non-null id.
        buildAdministrativeInfoElement(party.getPartyName());
        buildTransportUsersElement();
        buildTransportServersElement();
        buildTransportsAndBusinessProtocols();
        buildBusinessProtocols();
        buildBricksElement();

        return rootElement;
    }

    /**
     * Export the specified BP.
     * @param transportId the transport ID.
     * @param bizId the business protocol ID.
     * @return an element for the export.
     */
    public Element exportBusinessProtocol(String transportId, String bizId) {
        // Same sequence as exportBusinessProtocols, narrowed to the one transport and business
        // protocol named by transportId and bizId.
        buildAdministrativeInfoElement(party.getPartyName());
        buildTransportUsersElement();
        buildTransportServersElement();
        buildTransportAndBusinessProtocol(transportId, bizId);
        buildBusinessProtocol(transportId, bizId);
        buildBricksElement();

        return rootElement;
    }

    /**
     * Export only the EBICS user info.
     * @return An Element containing the EBICS user.
     */
    public Element exportEbicsUsers() {
        // Writes only the administrative info and the EBICS user element, with the party name
        // passed to the administrative info.
        buildAdministrativeInfoElement(party.getPartyName());
        buildEbicsUserElement();

        return rootElement;
    }

    /**
     * @return An Element for inclusion in the XML file.
     */
    public Element getCommunityProfile() {
        // The message validation, rerouting and security elements go under the root before the
        // organization content that buildCopElement adds, which sets their order in the XML. The
        // first three are skipped when otherFilters is false.
        buildMessageValidationElement();
        buildMessageReroutingElement();
        buildCommunitySecurity();
        buildCopElement();
        
        return rootElement;
    }

    private void buildCollaborationRulesElement() {
        if (!otherFilters) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Exporting collaboration rules elements.");
        }

        // The rules go into an empty COLLABORATION_RULES element filled by the exporter for this
        // party's id. A null result means there are no rules, and then nothing is added.
        ExportCollaborationRules collabExporter = new ExportCollaborationRules();
        Element collabRules = util.createCopElement(ProfileConstant.COLLABORATION_RULES);
        collabRules = collabExporter.exportCommunityCollabRules(party.getId().toString(), collabRules);
        if (collabRules != null) {
            // Unlike most community-level elements, collaboration rules sit under the organization
            // profile element and not under the root.
            organizationProfileElement.add(collabRules);
        }
    }

    private void buildMessageValidationElement() {

        if (!otherFilters) {
            return;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Exporting message validation elements.");
        }

        // ExportSecurity is handed this exporter's util, so its elements come from the same helper
        // that builds the rest of the tree.
        ExportSecurity securityExporter = new ExportSecurity(party.getId().toString(), util);
        Element messageValidationRoot = securityExporter.exportMessageValidation();
        if (messageValidationRoot != null) {
            rootElement.add(messageValidationRoot);
        }
    }
    
    private void buildMessageReroutingElement() {
        if (!otherFilters) {
            return;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Exporting message rerouting element");
        }
        
        Element messageRerouting = util.createCommunityProfileElement(ProfileConstant.MESSAGE_REROUTING);
        // The ALLOWED attribute mirrors the broker flag: a broker party exports "true", any other
        // party "false". The rerouting element is always added when otherFilters is set.
        messageRerouting.addAttribute(ProfileConstant.ALLOWED.getValue(), String.valueOf(party.isBroker()));
        rootElement.add(messageRerouting);
    }

    private void buildCommunitySecurity() {
        if (!otherFilters) {
            return;
        }
        ExportSecurity securityExporter = new ExportSecurity(party.getId().toString(), util);
        if (logger.isDebugEnabled()) {
            logger.debug("Exporting PSE elements");
        }
        // PSEs are always exported here, while the PGP keyring is exported only when the local
        // party has one; both take the stored password.
        Element pseRoot = securityExporter.exportCommunityPses(password);
        rootElement.add(pseRoot);

        // The cast to LocalParty holds because init rejects any party that is not local.
        if (((LocalParty) party).getPGPKeyring() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Exporting PGP elements");
            }
            Element pgpRoot = securityExporter.exportPGPKeyring(password);
            rootElement.add(pgpRoot);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Exporting SSH keys elements");
        }
        // SSH keys and the HTTP proxy are added after the PSE and PGP elements, which fixes their
        // order under the root.
        Element sshKeyRoot = securityExporter.exportSshKeys();
        rootElement.add(sshKeyRoot);
        if (logger.isDebugEnabled()) {
            logger.debug("Exporting proxy elements.");
        }
        Element proxyRoot = securityExporter.exportHttpProxy();
        rootElement.add(proxyRoot);
    }
    
    public void buildApplicationSecurity() {
        // The application exporter is made without a party id and is not gated by otherFilters, so
        // it exports the application PSE whatever the filters are.
        ExportSecurity securityExporter = new ExportSecurity(util, password);
        if (logger.isDebugEnabled()) {
            logger.debug("Exporting PSE elements for application");
        }
        Element pseRoot = securityExporter.exportApplicationPse(password);
        rootElement.add(pseRoot);
    }

    private void buildCopElement() {
        if (logger.isDebugEnabled()) {
            logger.debug("Exporting COP elements.");
        }
        // The calls below set the order of the organization content in the XML. Routing ids go
        // under the root, while messaging profile routing ids go under the organization profile
        // element.
        buildAdministrativeInfoElement(null);
        buildRoutingIds(rootElement);
        buildMessagingProfileRoutingIds(organizationProfileElement);
        buildBricksElement();
        buildPasswordPoliciesElement();
        buildTransportUsersElement();
        buildEbicsUserElement();
        buildTransportServersElement();
        // Transports are built before business protocols and collaboration rules, so the exchange
        // point elements come before the elements that follow them in the tree.
        buildTransportsAndBusinessProtocols();
        buildBusinessProtocols();
        buildCollaborationRulesElement();
        buildWebTraderElement();
        buildTransportUsersHomeDirectory();
        buildMessagingIdElement();
        // Partner membership and sponsorship come last and are skipped unless exportPartners is
        // set.
        buildPartnerMembershipElement();
        buildSponsorshipElement();
    }

    /**
     * Write the CommunityProfile Element to an XML file.
     */
    protected void writeProfileToFile() {

        OutputStream outputStream = null;
        try {
            // create temp directory to hold the exported files
            File saveFile = new File(TEMP_FILE_PATH);

            // if file exists, delete it, then recreate it
            if (saveFile.exists()) {
                // Any old export directory is removed first, so the later zip holds only this
                // export's files.
                FileUtil.delete(saveFile);
            }
            FileUtil.mkdirs(saveFile, logger);

            // create the profile file name
            File exportFile = FileUtil.getUniqueName(saveFile.getAbsoluteFile(),
                    FileUtil.beautifyName(party.getPartyName()), XML_EXTENSION);
            // The file name comes from the beautified party name plus .xml, with getUniqueName
            // choosing a free name in the fresh directory.
            outputStream = new FileOutputStream(exportFile);

            final OutputFormat outputFormat = new OutputFormat();
            // The profile is written with newlines and tab indentation so that the exported XML is
            // readable.
            outputFormat.setNewlines(true);
            outputFormat.setIndent("\t");

            final DocumentFactory docFactory = DocumentFactory.getInstance();
            final XMLWriter xmlWriter = new XMLWriter(outputStream, outputFormat);

            // The root is wrapped in a new document for writing. A failure is only logged, so
            // exportCommunity goes on and zips whatever else was written.
            xmlWriter.write(docFactory.createDocument(this.rootElement));
            xmlWriter.close();
        } catch (IOException exception) {
            logger.error("Failure writing community profile to an XML file.", exception);
        } finally {
            // The stream is closed again in finally, so it is closed even when createDocument or
            // write throws before xmlWriter.close runs.
            IoUtil.close(outputStream);
        }

    }

    private void buildPartnerMembershipElement() {
        if (!exportPartners) {
            return;
        }
        Element partnersElement = util.createCommunityProfileElement(ProfileConstant.PARTNER_MEMBERSHIP);
        // Every authorized party with a name becomes an AUTHORIZED_PARTY child. For example, three
        // authorized parties where one has no name give two children.
        for (Party nonLocalParty: ((LocalParty) party).getAuthorizedParties()) {
        	String partyName = nonLocalParty.getPartyName();
        	if (partyName != null) {
                partnersElement.add(util.createCommunityProfileElement(ProfileConstant.AUTHORIZED_PARTY, partyName));
            }
        }

        // The membership element is added only when it has at least one child, so a party without
        // named partners gets no PARTNER_MEMBERSHIP element.
        if (partnersElement.elements().size() > 0) {
            rootElement.add(partnersElement);
        }
    }

    private void buildSponsorshipElement() {
        if (!exportPartners) {
            return;
        }
        Element partnersElement = util.createCommunityProfileElement(ProfileConstant.SPONSORSHIP);
        for (Party nonLocalParty: ((LocalParty) party).getAuthorizedParties()) {
        	String partyName = nonLocalParty.getPartyName();
        	// Only web trader parties whose sponsor is this very party object are listed; the ==
        	// test compares references, not ids or names.
        	if (partyName != null && nonLocalParty instanceof WebTraderParty
                    && ((WebTraderParty) nonLocalParty).getSponsor() == party) {
                partnersElement.add(util.createCommunityProfileElement(ProfileConstant.SPONSORED_PARTY, partyName));
            }
        }

        // As with membership, an empty sponsorship element is dropped.
        if (partnersElement.elements().size() > 0) {
            rootElement.add(partnersElement);
        }
    }

    /**
     * Write out the partner profiles to xml files in the partners directory.
     */
    private void buildPartnerProfiles() {
        if (!otherFilters) {
            return;
        }
        // The partner ids come from the local party; with none, the method returns before creating
        // the partners directory.
        final Collection<PartyId> partnerIds = ((LocalParty) party).getAuthorizedPartyIds();
        if (partnerIds.size() == 0) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Exporting partner profiles.");
        }
        ArrayList<ImportExportDetails> detailsList = new ArrayList<ImportExportDetails>();
        FileOutputStream outputStream = null;

        // create the directory
        File partnersDir = new File(TEMP_FILE_PATH + PARTNER_DIR);
        FileUtil.mkdirs(partnersDir, logger);
        // Each partner is exported on its own. A lookup or write failure is logged and the loop
        // moves on, so one bad partner does not stop the others.
        for (PartyId remotePartyId: partnerIds) {
            try {
                Party remoteParty = PartyManagerFactory.getPartyManager().getPartyById(remotePartyId);

                // export each of the authorized partners
                File exportFile = FileUtil.getUniqueName(partnersDir.getAbsoluteFile(),
                        FileUtil.beautifyName(remoteParty.getPartyName()), XML_EXTENSION);
                outputStream = new FileOutputStream(exportFile);
                // ExportIpp writes the partner XML into the open stream and returns its details;
                // the list grows only on success, so its size counts the exported partners.
                detailsList.add((new ExportIpp()).exportParty(remoteParty.getId(), outputStream));
            } catch(Exception e) {
            	logger.error("Error while exporting partner with id: " + remotePartyId,  e);
            } finally {
                // always close the stream
                IoUtil.close(outputStream);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Exported " + detailsList.size() + " partners.");
        }

    }

    /**
     * Write out the CPAs to xml files in the CPA directory.
     */
    private void buildCpas() {
        if (!otherFilters) {
            return;
        }
        try {
            // CPAs are looked up by party name and locality. An empty result returns before the
            // CPA directory is created.
            Collection<Cpa> cpas = Cpa.getCpas(party.getPartyName(), party.isLocal());
            if (cpas.size() == 0) {
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Exporting ebXML CPAs.");
            }

            File cpaDir = new File(TEMP_FILE_PATH + CPA_DIR);
            FileUtil.mkdirs(cpaDir, logger);
            OutputStream outputStream;
            // Unlike the partner loop, the try around this loop means the first failing CPA ends
            // the CPA export, and the error is logged once.
            for (Cpa cpa: cpas) {
                // The CPA id, beautified, becomes the file name, with a unique suffix if two ids
                // map to the same name.
                File exportFile = FileUtil.getUniqueName(cpaDir.getAbsoluteFile(),
                        FileUtil.beautifyName(cpa.getCpaId()), XML_EXTENSION);
                outputStream = new FileOutputStream(exportFile);
                // The inner try/finally closes each CPA file even when exportCpa throws, before
                // the outer catch logs the error.
                try {
                    CPPAExporter.getInstance().exportCpa(cpa.getCpaId(), outputStream);
                } finally {
                    IoUtil.close(outputStream);
                }
            }
        } catch (Exception e) {
            logger.error("Error exporting CPAs, " + e.getMessage(), e);
        }
    }

    /**
     * Write out the CPA templates to xml files in the CPA template directory.
     */
    private void buildCpaTemplates() {
        if (!otherFilters) {
            return;
        }
        // Templates are listed for the party; none means no template directory and no descriptions
        // file.
        List<CpaTemplateFile> cpaTemplates = CpaTemplateFile.getInstances(party);
        if (cpaTemplates.size() == 0) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Exporting " + cpaTemplates.size() + " ebXML CPA templates.");
        }

        Map<String, String> descriptions = new HashMap<String, String>();
        // The counter moves forward for every template, even a skipped one, so numbers can have
        // gaps: if the second of three is missing on disk, the files are cpaTemplate_1.xml and
        // cpaTemplate_3.xml.
        int i = 1;
        File cpaTemplateDir = new File(TEMP_FILE_PATH + CPA_TEMPLATE_DIR);
        FileUtil.mkdirs(cpaTemplateDir, logger);
        for (CpaTemplateFile templateToCopy: cpaTemplates) {
            String fileName = "cpaTemplate_" + (i++) + XML_EXTENSION;
            File templateFileToCopy = new File(templateToCopy.getPath());
            // A template whose file is gone from disk is logged and skipped, so it gets neither a
            // copy nor a description line.
            if (!templateFileToCopy.exists()) {
                logger.warn("Error exporting cpa template: " + templateToCopy.getDescription() + ".  Could not find template on disk.");
                continue;
            }
            // The description is recorded after the copy whatever its outcome, because
            // copyCpaTemplate reports failure only through the log.
            copyCpaTemplate(templateToCopy, new File(cpaTemplateDir, fileName));
            descriptions.put(fileName, templateToCopy.getDescription());
            if (logger.isDebugEnabled()) {
                logger.debug("Successfully exported cpa template: " + templateToCopy.getDescription());
            }
        }

        // The descriptions file is written even when the map is empty, for example when every
        // template was missing, and then it has no lines.
        exportCpaTemplateDescriptions(cpaTemplateDir, descriptions);
    }

    /**
     * Copies the template's source file byte for byte into the numbered file in the template
     * directory.
     */
    private void copyCpaTemplate(CpaTemplateFile templateToCopy, File newTemplateFile) {
        FileInputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(new File(templateToCopy.getPath()));
            outputStream = new FileOutputStream(newTemplateFile);

            // The copy goes through a 2048-byte buffer and writes only the bytesRead count from
            // each read, so the last, partly filled block is not padded.
            final int bufferSize = 2048;
            final byte[] buffer = new byte[bufferSize];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (final IOException ioException) {
            // A copy failure is only logged; both streams are closed in finally, and the target
            // file may be left partly written.
            logger.warn("Error exporting cpa template: " + templateToCopy.getDescription(), ioException);
            return;
        } finally {
            IoUtil.close(inputStream);
            IoUtil.close(outputStream);
        }
    }

    private void exportCpaTemplateDescriptions(File cpaTemplateDir, Map<String, String> descriptions) {

        StringBuilder allDescriptions = new StringBuilder();

        // The TreeSet sorts the file names as strings, so cpaTemplate_10.xml comes before
        // cpaTemplate_2.xml.
        for (String fileName: new TreeSet<String>(descriptions.keySet())) {
            // Each line is "fileName,description" ended by the platform line separator; a
            // description holding a comma is written as it is.
            allDescriptions.append(fileName).append(",").append(descriptions.get(fileName)).append(System.getProperty("line.separator"));
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(cpaTemplateDir.getAbsolutePath(), DESCRIPTIONS_FILE));
            // Each char goes through write(int), which keeps only the low eight bits of each
            // character.
            for (char c: allDescriptions.toString().toCharArray()) {
                fos.write(c);
            }

        } catch (IOException e) {
            // The error is logged with a null message, so only the exception identifies the
            // failure.
            logger.error(null, e);
        } finally {
            IoUtil.close(fos);
        }

    }

    /**
     * This method enables adding a file containing WSDL and XSD files.
     *
     * @param wsdlAndXsdZipFile
     *     the file with WSDL and XSD files.
     */
    public void addWsdlAndXsdExportFile(File wsdlAndXsdZipFile) {
        // The file is stored for later and read only when buildWsdlAndXsdFiles() runs during
        // exportCommunity(OutputStream).
        this.wsdlExportZipFile = wsdlAndXsdZipFile;
    }

    /**
     * Zip up all of the files in the temporary export directory, then
     * delete that directory.
     *
     * @param destinationOutputStream the stream the zip is written to; it is
     *   closed afterwards.
     */
    private void zipFilesToOutputStream(OutputStream destinationOutputStream) {

        if (logger.isDebugEnabled()) {
            logger.debug("Zipping files to output stream.");
        }

        try {
            // The temp directory is passed both as the root and as the directory to archive.
            File tempPath = new File(TEMP_FILE_PATH);
            // Archive all of the files in the temp directory and save to an
            // output stream
            Zip.archive(tempPath, tempPath, destinationOutputStream);

            // Delete the temp directory and all of its files
            FileUtil.delete(tempPath);
            if (logger.isDebugEnabled()) {
                logger.debug("Successfully zipped profile to output stream.");
            }
        } catch (Exception exception) {
            logger.error("Error occurred while creating profile zip file.", exception);
        } finally {
            // The caller's stream is always closed here, even after an error, so callers must not
            // write to it afterwards.
            IoUtil.close(destinationOutputStream);
        }

    }

    @Override
    protected Collection<BusinessProtocol> getBusinessProtocols() {
        // The result joins the party's business protocols and the local party's public ones into a
        // new list; a protocol found in both appears twice.
        Collection<BusinessProtocol> protocols = new ArrayList<BusinessProtocol>();
        protocols.addAll(party.getBusinessProtocols());
        protocols.addAll(((LocalParty) party).getPublicBusinessProtocols());
        return protocols;
    }

    /**
     * The helpers run in a fixed order, which sets the order of the children appended after the
     * superclass builder's own content. Most of them return at once unless the exchange point is a
     * consumer; delivery criteria apply only to non-consumers.
     */
    private void addExchangePointCommon(ExchangePoint ep, Element transportElement) {
        addAddressingRules(ep, transportElement);
        addMessageAttributes(ep, transportElement);
        addMetadataTemplates(transportElement, ep);
        addDeliveryCriteria(ep, transportElement);
        addPollingElement(ep, transportElement);
        addCollabReceiverOrSender(ep, transportElement);
        addPreferredNodes(ep, transportElement);
        addFilteringConditions(ep, transportElement);
        // The private-side step comes last, so the PRIVATE_EXCHANGE_POINT element, when there is
        // one, is the last child of the transport element.
        buildPrivateSideExchangePoint(ep,transportElement);
    }

    private void addFilteringConditions(ExchangePoint ep, Element transportElement) {
        // Filters only apply to exchange points that consume messages; producers get no filter
        // element.
        if (!ep.isConsumer()) {
            return;
        }
        // buildFilteringConditions gives null for transport types without filtering, and then
        // nothing is added.
        Element filterRules = buildFilteringConditions(ep);
        if (filterRules != null) {
            transportElement.add(filterRules);
        }
    }

    private void addAddressingRules(ExchangePoint ep, Element transportElement) {
        if (!ep.isConsumer()) {
            return;
        }
        // From rules
        Element senderAddressingRules = buildAddressingRules(ep, "sender");
        Element receiverAddressingRules = buildAddressingRules(ep, "receiver");
        if (senderAddressingRules != null) {
            transportElement.add(senderAddressingRules);
        }
        // To rules
        if (receiverAddressingRules != null) {
            transportElement.add(receiverAddressingRules);
        }
    }

    private void addMessageAttributes(ExchangePoint ep, Element transportElement) {
        Element messageAttributes = util.createCopElement(ProfileConstant.MESSAGE_ATTRIBUTES);
        Element directoryMapping = util.createCopElement(ProfileConstant.DIRECTORY_MAPPINGS);
        // Fixed attributes come from the consumer's metadata name/value pairs; the element is
        // added only when at least one pair exists.
        if (ep.isConsumer()) {
            // add fixed attributes
            Element fixed = util.createCopElement(ProfileConstant.FIXED_ATTRIBUTES);
            for (ConsumptionMetadata metadata : ep.getConsumptionProps().getMetadata()) {
                Element metadataElement = util.createCopElement(ProfileConstant.ATTRIBUTE);
                metadataElement.addAttribute(ProfileConstant.NAME.getValue(), metadata.getName());
                metadataElement.addAttribute(ProfileConstant.VALUE.getValue(), metadata.getValue());
                fixed.add(metadataElement);
            }
            if (ep.getConsumptionProps().getMetadata().size() > 0) {
                messageAttributes.add(fixed);
            }
        }
        // Only file system, FTP, FTPS, embedded FTP server, SFTP and embedded SFTP server exchange
        // points carry a metadata directory hierarchy; every other type gets only the fixed
        // attributes.
        if (isFilesystemExchangePoint(ep)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Adding metadata hierarchy for Filesystem exchange point");
            }
            FileSystemExchangePoint fsEp = (FileSystemExchangePoint) ep;
            if (fsEp.getMetadataHierarchy().size() > 0) {
                populateDirectoryMapping(fsEp.getMetadataHierarchy(), directoryMapping);
                messageAttributes.add(directoryMapping);
            }
        } else if (isFtpExchangePoint(ep)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Adding metadata hierarchy for FTP exchange point");
            }
            FtpExchangePoint ftpEp = (FtpExchangePoint) ep;
            if (ftpEp.getMetadataHierarchy().size() > 0) {
                populateDirectoryMapping(ftpEp.getMetadataHierarchy(), directoryMapping);
                messageAttributes.add(directoryMapping);
            }
        } else if (isFtpsExchangePoint(ep)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Adding metadata hierarchy for FTPS exchange point");
            }
            FtpsExchangePoint ftpsEp = (FtpsExchangePoint) ep;
            if (ftpsEp.getMetadataHierarchy().size() > 0) {
                populateDirectoryMapping(ftpsEp.getMetadataHierarchy(), directoryMapping);
                messageAttributes.add(directoryMapping);
            }
        } else if  (isFtpServerExchangePoint(ep)) {
        	if (logger.isDebugEnabled()) {
                logger.debug("Adding metadata hierarchy for FTP embedded server exchange point");
            }
        	FtpEmbeddedServerExchangePoint ftpSerEp = (FtpEmbeddedServerExchangePoint) ep;
            if (ftpSerEp.getMetadataHierarchy().size() > 0) {
                populateDirectoryMapping(ftpSerEp.getMetadataHierarchy(), directoryMapping);
                messageAttributes.add(directoryMapping);
            }
        } else if (isSftpExchangePoint(ep)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Adding metadata hierarchy for SFTP exchange point");
            }
            SftpExchangePoint sftpEp = (SftpExchangePoint) ep;
            if (sftpEp.getMetadataHierarchy().size() > 0) {
                populateDirectoryMapping(sftpEp.getMetadataHierarchy(), directoryMapping);
                messageAttributes.add(directoryMapping);
            }
        } else if  (isSftpServerExchangePoint(ep)) {
        	if (logger.isDebugEnabled()) {
                logger.debug("Adding metadata hierarchy for SFTP embedded server exchange point");
            }
        	SftpServerExchangePoint sftpSerEp = (SftpServerExchangePoint) ep;
            if (sftpSerEp.getMetadataHierarchy().size() > 0) {
                populateDirectoryMapping(sftpSerEp.getMetadataHierarchy(), directoryMapping);
                messageAttributes.add(directoryMapping);
            }
        }
        // MESSAGE_ATTRIBUTES is added only when it holds fixed attributes or a directory mapping,
        // so a producer with no hierarchy adds nothing.
        if (messageAttributes.hasContent()) {
            transportElement.add(messageAttributes);
        }
    }
    
    private void addDeliveryCriteria(ExchangePoint ep, Element transportElement) {
        // Delivery criteria belong to the delivery side: consumers, non-integration exchange
        // points and a party-less exporter all return with nothing added.
        if (ep.isConsumer()) {
            return;
        }
        if (!ep.isIntegration()) {
            return;
        }
        if(party == null) {
            return;
        }
        // Delivery criteria are looked up through the business protocol of the exchange point
        BusinessProtocol bp = BusinessProtocol.getInstance(ep);
        // Criteria are looked up by the party's object id and the id of the exchange point's
        // business protocol.
        List<IntegrationDeliveryCriteria> deliveryCriterias = IntegrationDeliveryCriteria.getInstance(party.getObjectIdAsString(), bp.getId().toString());
        if (deliveryCriterias == null || deliveryCriterias.isEmpty()) {
            return;
        }
        else {
            Element idcElement = util.createCopElement(ProfileConstant.INTEGRATION_DELIVERY_CRITERIA);
            // Only the first criteria entry in the list is exported; any further entries are left
            // out of the element.
            ProfileCollaborationTreeHelper.addSelectionCriteria(util, deliveryCriterias.get(0).getCriteria(),1, 1, idcElement);
            transportElement.add(idcElement);
        }
    }

    /**
     * Adds one ATTRIBUTE child per list entry, in list order, each carrying only a NAME attribute.
     */
    private void populateDirectoryMapping(List<String> directoryMappingList, Element directoryMapping) {
        Element metadataElement;
        for (String metadata : directoryMappingList) {
            metadataElement= util.createCopElement(ProfileConstant.ATTRIBUTE);
            metadataElement.addAttribute(ProfileConstant.NAME.getValue(), metadata);
            directoryMapping.add(metadataElement);
        }
    }

    private void addPollingElement(ExchangePoint ep, Element transportElement) {
        if (!ep.isConsumer()) {
            return;
        }

        // Polling settings are read from the consumption properties that every consumer exchange
        // point carries.
        ConsumptionProperties cProps = ep.getConsumptionProps();

        Element polling = util.createCopElement(ProfileConstant.POLLING);
        polling.addAttribute(ProfileConstant.MAX_FILES_PER_INTERVAL.getValue(), String.valueOf(cProps.getMaxXfersPerPollingInterval()));
        // The interval is written in milliseconds, so a 5-second polling interval is exported as
        // "5000".
        polling.addAttribute(ProfileConstant.INTERVAL_IN_MILLIS.getValue(), String.valueOf(cProps.getPollingInterval().toMilliseconds()));

        transportElement.add(polling);
    }

    private void addCollabReceiverOrSender(ExchangePoint ep, Element transportElement) {
        if (!ep.isConsumer()) {
            return;
        }
        // The loop runs twice, receiver first, so a RECEIVER element always comes before a SENDER
        // element when both exist.
        Boolean[] receiverOrSenderFlags = new Boolean[] { true, false };
        for (Boolean b : receiverOrSenderFlags) {
            boolean getReceiver = b;
            PartyId partyId = null;
            try {
                ConsumptionProperties consumptionProps = ep.getConsumptionProps();
                partyId = getReceiver ? consumptionProps.getReceiver() : consumptionProps.getSender();
                if (partyId != null) {
                    // This local party hides the field. A missing id or a null lookup result adds
                    // nothing for that side.
                    Party party = PartyManagerFactory.getPartyManager().getPartyById(partyId);
                    if (party != null)
                        transportElement.add(util.createCopElement(getReceiver ? ProfileConstant.RECEIVER : ProfileConstant.SENDER, party.getPartyName()));
                }
            } catch (PartyManagerException e) {
                // A lookup failure is logged with the role and the id, and the loop still goes on
                // to the other role.
                logger.warn("Problem exporting consumption props " + (getReceiver ? "receiver" : "sender")
                        + ", the party [" + partyId + "] could not be found by id.");
            }
        }
    }

    /**
     * @param ep the exchange point to write
     * @param transportElement the parent element to write the nodes to
     */
    private void addPreferredNodes(ExchangePoint ep, Element transportElement) {
        if (!ep.isConsumer()) {
            return;
        }
        ConsumptionProperties consumptionProps = ep.getConsumptionProps();
        // Preferred nodes are exported only when the consumer has the option turned on, whatever
        // node names are stored.
        boolean usePreferredNodes = consumptionProps.usePreferredNodes();
        if (!usePreferredNodes) { return; }

        Element preferredNodes = util.createCopElement(ProfileConstant.PREFERRED_NODES);
        // Each named node is looked up to add its type and host name; a node whose lookup fails is
        // logged and left out, while the rest are kept.
        for (String nodeName : consumptionProps.getPreferredNodes()) {
            try {
                NodeDefinition nodeDef = NodeDefinitionManager.getInstance().getByName(nodeName);
                Element pNodeElement = util.createCopElement(ProfileConstant.PREFERRED_NODE, nodeName);
                pNodeElement.addAttribute(ProfileConstant.TYPE.getValue(), nodeDef.getType());
                pNodeElement.addAttribute(ProfileConstant.HOST.getValue(), nodeDef.getHostName());
                preferredNodes.add(pNodeElement);
            } catch (NodeDefinitionException e) {
                logger.error("NodeDefinitionException: Unable to retrieve preferred node: " + nodeName + ", for exchange point "
                        + ep.getFriendlyName(), e);
            } catch (SQLException e) {
                logger.error("SQLException: Unable to retrieve preferred node: " + nodeName + ", for exchange point " + ep.getFriendlyName(), e);
            }
        }
        // The PREFERRED_NODES wrapper is dropped when no node could be resolved.
        if (preferredNodes.hasContent()) {
            transportElement.add(preferredNodes);
        }
    }
    
    /**
     *  This method will take care of the required element for 
     *  the private transport behind the DMZ.
     * 
     *  @param ep
     *      the exchange point object.
     *  @param transportElement
     *      the element the private exchange point is added to.
     */
    private void buildPrivateSideExchangePoint(ExchangePoint ep, Element transportElement) {
        // Only exchange points with a private counterpart get a private element; the rest return
        // here.
        ExchangePoint privateEp = ep.getPrivateExchangePoint();
        if (privateEp == null) {
            // Not a transport configured with a private transport.
            return;
        }
        // Add the DMZ node. This is the root node to hold the private transport
        Element privateEPRoot =  util.createCopElement(ProfileConstant.PRIVATE_EXCHANGE_POINT);
        Element privateEPElement;
        // The private exchange point is sent to this class's own builders, so its element also
        // runs through addExchangePointCommon. HTTPS and HTTP share the HTTP builder, and FTPS
        // shares the FTP builder.
        if(isHttpsExchangePoint(privateEp) || isHttpExchangePoint(privateEp)) {
            privateEPElement = buildHttpElement((HttpExchangePoint) privateEp);
        }
        else if(isFtpExchangePoint(privateEp) || isFtpsExchangePoint(privateEp)) {
            privateEPElement = buildFtpElement((FtpExchangePoint) privateEp);
        }
        else if(isSftpExchangePoint(privateEp)) {
            privateEPElement = buildSftpElement((SftpExchangePoint) privateEp);
        }
        else if (isFilesystemExchangePoint(privateEp)) {
            privateEPElement = buildFileElement((FileSystemExchangePoint) privateEp);
        }
        else if (isJmsExchangePoint(privateEp)) {
            privateEPElement = buildJmsElement((JmsExchangePoint) privateEp);
        }
        else if (isMqExchangePoint(privateEp)) {
            privateEPElement = buildMqElement((MQSeriesExchangePoint) privateEp);
        }
        else if (isMqSslExchangePoint(privateEp)) {
            privateEPElement = buildMqSslElement((MQSeriesSslExchangePoint) privateEp);
        }
        else if (isPopExchangePoint(privateEp)) {
            privateEPElement = buildPopElement((PopExchangePoint) privateEp);
        }
        else if (isPeSITExchangePoint(privateEp) || isPeSITTLSExchangePoint(privateEp)) {
        	privateEPElement = buildPeSITElement((PesitExchangePoint) privateEp);
        }
        else if (isPeSITPollingExchangePoint(privateEp)) {
            privateEPElement = buildPeSITElement((PesitPollingExchangePoint) privateEp);
        }
        else if (isOftpTcpExchangePoint(privateEp) || isOftpTLSExchangePoint(privateEp) || isOftpX25ExchangePoint(privateEp) || isOftpIsdnExchangePoint(privateEp)) {
            privateEPElement = buildOftpElement((OftpExchangePoint) privateEp);
        }
        
        else if (isWebDAVExchangePoint(privateEp)) {
            privateEPElement = buildWebDAVElement((WebDAVExchangePoint) privateEp);
        }
        else if (isEbicsLocalExchangePoint(privateEp)) {
            privateEPElement = buildEbicsLocalElement((EbicsLocalExchangePoint) privateEp);
        }
        else if (isPluggableTransport(privateEp)) {
            privateEPElement = buildPluggableElement((PluggableExchangePoint) privateEp);
        }
        else if (isAsynchronousJmsExchangePoint(privateEp)) {
            privateEPElement = buildAsynchronousJmsElement((AsynchronousJmsExchangePoint) privateEp);
        }
        else {
            // An unsupported private type is recorded as a warning in the import/export details,
            // and no PRIVATE_EXCHANGE_POINT element is added for it.
            details.warn("Unable to build private exchange point for " + ep.getFriendlyName());
            return;
        }
        // A friendly name is added only when it has non-blank text.
        if (!StringUtil.isNullEmptyOrBlank(privateEp.getFriendlyName())) {
            privateEPElement.addAttribute(ProfileConstant.FRIENDLY_NAME.getValue(), privateEp.getFriendlyName());
        }
        // For a POP private side, the include-attachments-only setting is read from the outer
        // exchange point's Email business protocol and not from the POP exchange point.
        if (privateEp instanceof PopExchangePoint) {
            BusinessProtocol bp =BusinessProtocol.getInstance(ep);
            if (bp instanceof Email) {
                privateEPElement.addAttribute(ProfileConstant.INCLUDE_ATTACHMENTS_ONLY.getValue(),
                        String.valueOf(((Email) bp).isAttachmentsOnly()));
            }
        }
        // Generic transport preferences are added last, just before the private element is put
        // under its wrapper and the wrapper under the transport.
        addGenericTransportPrefs(privateEPElement, privateEp);
        privateEPRoot.add(privateEPElement);
        transportElement.add(privateEPRoot);
    }
    
    protected Element buildFilteringConditions(ExchangePoint ep) {
        boolean isFilter;
        String filterValue;
        boolean isNegative;
        // Filtering is exported for file system, FTP/FTPS, SFTP and WebDAV exchange points only;
        // any other type returns null, which the caller skips.
        if (isFilesystemExchangePoint(ep)) {
            isFilter = ((FileSystemExchangePoint) ep).shouldFilter();
            filterValue = ((FileSystemExchangePoint) ep).getFilterConditions();
            isNegative = ((FileSystemExchangePoint) ep).shouldNegativeFilter();
        } else if (isFtpExchangePoint(ep) || isFtpsExchangePoint(ep)) {
            isFilter = ((FtpExchangePoint) ep).shouldFilter();
            filterValue = ((FtpExchangePoint) ep).getFilterConditions();
            isNegative = ((FtpExchangePoint) ep).shouldNegativeFilter();
        } else if (isSftpExchangePoint(ep)) {
            isFilter = ((SftpExchangePoint) ep).shouldFilter();
            filterValue = ((SftpExchangePoint) ep).getFilterConditions();
            isNegative = ((SftpExchangePoint) ep).shouldNegativeFilter();
        } else if(isWebDAVExchangePoint(ep)) {
        	// WebDAV exposes the same three settings through differently named getters.
        	isFilter = ((WebDAVExchangePoint) ep).isFilterOption();
            filterValue = ((WebDAVExchangePoint) ep).getFilterConditions();
            isNegative = ((WebDAVExchangePoint) ep).isNegativeFilterOption();
        } else {
            return null;
        }
        return buildFilterElement(isFilter, filterValue, isNegative);
    }

    /**
     * @param ep the ExchangePoint
     * @return the element containing the addressing rules for the specified tree
     */
    protected Element buildAddressingRules(ExchangePoint ep, String sendReceiveType) {
        // The sendReceiveType value "sender" selects FROM_RULES; any other value selects TO_RULES.
        Element addressingRules = sendReceiveType.equals("sender") ? util.createCopElement(ProfileConstant.FROM_RULES) 
                : util.createCopElement(ProfileConstant.TO_RULES);
        // Rules are found by walking the action tree: the "SenderReceiver" node, then the child
        // named by the exchange point id, then the "sender" or "receiver" child. A missing first
        // or second level gives null and no rules element.
        ActionNode theTree = ActionManager.getInstance().getActionTree();
        ActionNode srNode = (ActionNode) theTree.findFirstNode("SenderReceiver");
        if (srNode == null) {
            return null;
        }
        ActionNode theTransportNode = (ActionNode) srNode.findFirstNode(ep.getIdAsString());
        if (theTransportNode == null) {
            return null;
        }

        /* If there is no sender/receiver under the transport node */
        ActionNode theSenderOrReceiverNode = (ActionNode) theTransportNode.findFirstNode(sendReceiveType);
        // Without a sender/receiver node the rule falls back to USE_PROTOCOL. With a null node,
        // getAction yields no actions, so PARSE_IF_EDI is "false" and XPATHS is empty.
        if (theSenderOrReceiverNode == null) {
            Element addressRule = util.createCopElement(ProfileConstant.USE_PROTOCOL);
            buildAddressParsingRule(null, addressRule, sendReceiveType);
            addressingRules.add(addressRule);
            return addressingRules;
        }

        Element addressRule;
        // The checks run in order: selection criteria mean USE_PROTOCOL; otherwise the first
        // action decides between a fixed party and always-parse; a node with no actions becomes
        // METADATA for file system or generic FTP and always-parse for anything else.
        if (theSenderOrReceiverNode.getSelectionCriteria() != null) {
            addressRule = util.createCopElement(ProfileConstant.USE_PROTOCOL);
            buildAddressParsingRule(theSenderOrReceiverNode, addressRule, sendReceiveType);
        } else if (theSenderOrReceiverNode.getActionCount() > 0) {
            if (theSenderOrReceiverNode.getAction(0) instanceof AddressMessageAction) {
                addressRule = util.createCopElement(ProfileConstant.FIXED_PARTY);
                try {

                    // Because action 0 is an AddressMessageAction, the "fixed" filter returns at
                    // least that one action, so actions[0] exists.
                    Action[] actions = getAction(theSenderOrReceiverNode, "fixed");
                    Action action = actions != null ? actions[0] : null;
                    String partyId = (action == null) ? null : 
                        sendReceiveType.equals("sender") ? ((AddressMessageAction) action).getSenderPartyId() :
                            ((AddressMessageAction) action).getReceiverPartyId();
                    Party party = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(partyId));
                    // A lookup that returns no party exports an empty organization name; a
                    // PartyManagerException exports "UNKNOWN" and logs a warning.
                    addressRule.add(util.createCopElement(ProfileConstant.ORGANIZATION_NAME, party != null ? party.getPartyName() : ""));
                } catch (PartyManagerException e) {
                    addressRule.add(util.createCopElement(ProfileConstant.ORGANIZATION_NAME, "UNKNOWN"));
                    logger.warn("Unable to locate party for addressing rules. ", e);
                }
            } else {
                addressRule = util.createCopElement(ProfileConstant.ALWAYS_PARSE);
                buildAddressParsingRule(theSenderOrReceiverNode, addressRule, sendReceiveType);
            }
        } else if (isFilesystemExchangePoint(ep) ||isGenericFTPExchangePoint(ep)) {
            addressRule = util.createCopElement(ProfileConstant.METADATA);
        } else {
            addressRule = util.createCopElement(ProfileConstant.ALWAYS_PARSE);
            buildAddressParsingRule(theSenderOrReceiverNode, addressRule, sendReceiveType);
        }

        addressingRules.add(addressRule);
        return addressingRules;
    }

    /**
     * @param theSenderOrReceiverNode the node
     * @param addressRule    the address rule element
     * @param type      "sender" || "receiver"
     */
    private void buildAddressParsingRule(ActionNode theSenderOrReceiverNode, Element addressRule, String type) {
        // getAction never returns null, so the length check is enough; the first ParseEdiAction,
        // if any, sets both the EDI flag and the enhanced flag.
        Action[] ediActions = getAction(theSenderOrReceiverNode, ProfileConstant.EDI.getValue());
        Action ediAction = ediActions.length > 0 ? ediActions[0] : null;
        addressRule.addAttribute(ProfileConstant.PARSE_IF_EDI.getValue(), (null != ediAction) ? ProfileConstant.TRUE.getValue() : ProfileConstant.FALSE.getValue());
        if (null != ediAction) {
            ParseEdiAction parseEdiAction = (ParseEdiAction) ediAction;
            // The enhanced attribute reads the sender or the receiver flag of that first EDI
            // action, depending on type.
            if (type.equals("sender")) {
                addressRule.addAttribute(ProfileConstant.ENHANCED_PARSE_IF_EDI.getValue(),
                        parseEdiAction.isEnhancedParseSenderRoutingId() ? ProfileConstant.TRUE.getValue() : ProfileConstant.FALSE.getValue());
            } else {
                addressRule.addAttribute(ProfileConstant.ENHANCED_PARSE_IF_EDI.getValue(),
                        parseEdiAction.isEnhancedParseReceiverRoutingId() ? ProfileConstant.TRUE.getValue() : ProfileConstant.FALSE.getValue());
            }
        }

        Action[] xmlActions = getAction(theSenderOrReceiverNode, ProfileConstant.XML.getValue());

        Element xpathsElement = util.createCopElement(ProfileConstant.XPATHS);

        // Each ParseXMLAction adds one XPATH element holding its metadata XPath for
        // SenderRoutingId or ReceiverRoutingId, so two XML actions give two XPATH children.
        for (Action action : xmlActions) {
            String xpath = ((ParseXMLAction) action).getMetadataXPath(type.equals("sender") ? "SenderRoutingId"
                    : "ReceiverRoutingId");
            Element xpathElement = util.createCopElement(ProfileConstant.XPATH, xpath);
            xpathsElement.add(xpathElement);
        }

        // XPATHS is always added, even when it is empty.
        addressRule.add(xpathsElement);
    }

    /**
     * Keeps the node's actions of one kind in their original order: ParseEdiAction for the EDI
     * value, ParseXMLAction for the XML value, AddressMessageAction for "fixed". An unknown type
     * or a null node gives an empty array, never null.
     */
    private Action[] getAction(ActionNode theNode, String type) {
        Action theAction;
        ArrayList<Action> list = new ArrayList<Action>();

        if (theNode != null) {
            Action[] theActions = theNode.getActions();

            for (Action nodeAction : theActions) {
                theAction = nodeAction;

                if (type.equals(ProfileConstant.EDI.getValue()) && theAction instanceof ParseEdiAction) {
                    list.add(theAction);
                }

                if (type.equals(ProfileConstant.XML.getValue()) && theAction instanceof ParseXMLAction) {
                    list.add(theAction);
                }

                if (type.equals("fixed") && theAction instanceof AddressMessageAction) {
                    list.add(theAction);
                }
            }
        }

        return list.toArray(new Action[list.size()]);
    }

    // Transport Build Overrides

    @Override
    protected Element buildFileElement(FileSystemExchangePoint ep) {
    	// Every transport override below follows the same pattern: the superclass builds the
    	// transport element, then addExchangePointCommon appends the shared children.
    	Element transportElement = super.buildFileElement(ep);
    	addExchangePointCommon(ep, transportElement);
    	
    	return transportElement;
    }
    
    @Override
    protected Element buildApiElement(ApiExchangePoint ep) {
    	Element transportElement = super.buildApiElement(ep);
    	addExchangePointCommon(ep, transportElement);
    	// Host name verification is added after the common children, so it comes after them in the
    	// transport element.
    	addHostNameVerification(ep, transportElement);
    	
    	return transportElement;
    }
    
    @Override
    protected Element buildApiServerElement(ApiServerExchangePoint ep) {
    	Element transportElement = super.buildApiServerElement(ep);
    	addExchangePointCommon(ep, transportElement);
        // Server-side exchange points also get a reference to their transport server, added after
        // the common children.
        addTransportsServerRef(ep, transportElement);
        
    	return transportElement;
    }
    
    @Override
    protected Element buildHttpElement(HttpExchangePoint ep) {
    	Element transportElement = super.buildHttpElement(ep);
    	addExchangePointCommon(ep, transportElement);
    	addHostNameVerification(ep, transportElement);
    	
    	return transportElement;
    }

    @Override
    protected Element buildHttpServerElement(HttpServerExchangePoint ep) {
        Element transportElement = super.buildHttpServerElement(ep);
        addExchangePointCommon(ep, transportElement);
        addTransportsServerRef(ep, transportElement);
        return transportElement;
    }

    @Override
    protected Element buildSmtpElement(SmtpExchangePoint ep) {
        Element transportElement = super.buildSmtpElement(ep);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }

    @Override
    protected Element buildSmtpServerElement(SmtpServerExchangePoint ep) {
        Element transportElement = super.buildSmtpServerElement(ep);
        addExchangePointCommon(ep, transportElement);
        addTransportsServerRef(ep, transportElement);
        // The embedded SMTP server also exports the include-attachments-only setting, after the
        // server reference.
        addIncludeAttachmentsOnly(transportElement, ep);
        return transportElement;
    }
    
    /**
     * POP has no superclass builder here, so the whole element is built in this method: host,
     * port, authentication types, attachment flag, timeouts and credentials, then the common
     * children.
     */
    private Element buildPopElement(PopExchangePoint ep) {
        Element transportElement = util.createCopElement(ProfileConstant.POP_TRANSPORT);
        transportElement.add(util.createCopElement(ProfileConstant.URL, ep.getPopHost()));
        // The port is added as an Integer object and not as a string.
        transportElement.add(util.createCopElement(ProfileConstant.PORT, Integer.valueOf(ep.getPopPort())));
        transportElement.add(util.createCopElement(ProfileConstant.AUTHENTICATION, ep.getAuthenticationType().toString()));
        transportElement.add(util.createCopElement(ProfileConstant.EMAIL_SENDER_AUTH, ep.getEmailSenderAuthType().toString()));
        addIncludeAttachmentsOnly(transportElement, ep);
        addConnectTimeoutPref(transportElement,ep.getConnectTimeout());
        addReadTimeoutPref(transportElement,ep.getReadTimeout());
        // getUserAndPassword supplies the credentials that addUsernamePasswordElements writes
        // under the transport element.
        addUsernamePasswordElements(transportElement, getUserAndPassword(ep));
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }

    @Override
    protected Element buildFtpElement(FtpExchangePoint ep) {
        Element transportElement = super.buildFtpElement(ep);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }

    @Override
    protected Element buildFtpServerElement(FtpServerExchangePoint ep, boolean includeSocketSecurity) {
        // The includeSocketSecurity flag is passed to the superclass unchanged; this override only
        // adds the common children.
        Element transportElement = super.buildFtpServerElement(ep, includeSocketSecurity);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }

    @Override
    protected Element buildSftpElement(SftpExchangePoint ep) {
        Element transportElement = super.buildSftpElement(ep);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }

    @Override
    protected Element buildSftpServerElement(SftpServerExchangePoint ep, boolean includeSocketSecurity) {
        Element transportElement = super.buildSftpServerElement(ep, includeSocketSecurity);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }

    @Override
    protected Element buildOftpElement(OftpExchangePoint ep) {
        Element transportElement = super.buildOftpElement(ep);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }

    @Override
    protected Element buildOftpPollingElement(OftpPollingExchangePoint ep) {
        Element transportElement = super.buildOftpPollingElement(ep);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }

    @Override
    protected Element buildOftpSharedElement(OftpSharedExchangePoint ep) {
        Element transportElement = super.buildOftpSharedElement(ep);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }

    @Override
    protected Element buildOftpServerElement(OftpServerExchangePoint ep) {
        Element transportElement = super.buildOftpServerElement(ep);
        addExchangePointCommon(ep, transportElement);
        addTransportsServerRef(ep, transportElement);
        return transportElement;
    }

    @Override
	protected Element buildEbicsLocalElement(EbicsLocalExchangePoint ep) {
		Element transportElement = super.buildEbicsLocalElement(ep);
		addExchangePointCommon(ep, transportElement);
		return transportElement;
	}
    
    @Override
    protected Element buildPluggableElement(PluggableExchangePoint ep) {
        Element transportElement = super.buildPluggableElement(ep);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }
    
    @Override
    protected Element buildPluggableServerElement(PluggableServerExchangePoint ep) {
        Element transportElement = super.buildPluggableServerElement(ep);
        addExchangePointCommon(ep, transportElement);
        addTransportsServerRef(ep, transportElement);
        return transportElement;
    }
    
    @Override
    protected Element buildB2BiElement(B2BiExchangePoint ep) {
        Element transportElement = super.buildB2BiElement(ep);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }
    
    @Override
    protected Element buildPeSITElement(PesitExchangePoint ep) {
    	Element transportElement = super.buildPeSITElement(ep);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }
    
    @Override
    protected Element buildPeSITPollingElement(PesitPollingExchangePoint ep) {
        Element transportElement = super.buildPeSITPollingElement(ep);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }
    
    @Override
    protected Element buildPeSITServerElement(PesitServerExchangePoint ep) {
    	Element transportElement = super.buildPeSITServerElement(ep);
        addExchangePointCommon(ep, transportElement);
        addTransportsServerRef(ep, transportElement);
        return transportElement;
    }

    @Override
    protected Element buildJmsElement(JmsExchangePoint ep) {
        Element transportElement = super.buildJmsElement(ep);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }
    
    @Override
    protected Element buildXibElement(XibExchangePoint ep) {
        Element transportElement = super.buildXibElement(ep);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }
    
    @Override
    protected Element buildMqElement(MQSeriesExchangePoint ep) {
        Element transportElement = super.buildMqElement(ep);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }
    
    @Override
    protected Element buildMllpServerElement(MllpServerExchangePoint ep) {
        Element  transportElement = super.buildMllpServerElement(ep);
        addExchangePointCommon(ep, transportElement);
        addTransportsServerRef(ep, transportElement);
        return transportElement;
    }

    @Override
    protected Element buildMllpTlsServerElement(MllpTlsServerExchangePoint ep) {
        Element  transportElement = super.buildMllpTlsServerElement(ep);
        // For MLLP over TLS the server socket security element, taken from the exchange point's
        // server settings, is added before the common children and the server reference.
        addServerSocketSecurityElement(transportElement, ep, ep.getServerSettings());
        addExchangePointCommon(ep, transportElement);
        addTransportsServerRef(ep, transportElement);
        return transportElement;
    }
    
    @Override
    protected Element buildMqSslElement(MQSeriesSslExchangePoint ep) {
        Element transportElement = super.buildMqSslElement(ep);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }
    
    @Override
    protected Element buildX400SubSystemElement(X400SubsystemExchangePoint ep) {
    	// X.420 exchange points get the X420 element name and every other subsystem exchange point
    	// the X435 one; the rest of the build is shared.
    	Element transportElement = isX420SubsystemExchangePoint(ep) 
    			? util.createCopElement(ProfileConstant.X420_SUBSYSTEM_TRANSPORT_CI)
    			: util.createCopElement(ProfileConstant.X435_SUBSYSTEM_TRANSPORT_CI);
        // The children follow a fixed order: subset-address flag, message transfer system, common
        // subsystem data, subsystem settings, DMZ, then the shared exchange point children.
        transportElement.add(util.createCopElement(ProfileConstant.SUBSET_ADDRESS_USED, Boolean.valueOf(ep.isMatchOrAddressSubset())));
        addMessageTransferSystem(ep, transportElement);
        buildX400SubsystemEPCommon(ep, transportElement);
        X400SubsystemSettings subsystemSettings = ep.getSubsystemSettings();
        buildX400SubsystemSettings(subsystemSettings, transportElement);
        addDMZ(transportElement, subsystemSettings);
        addExchangePointCommon(ep, transportElement);
        return transportElement;
    }

    private void addMessageTransferSystem(X400SubsystemExchangePoint ep, Element transportElement) {
        // The message transfer system value is EXTERNAL_MS when exchange goes through an MSP7 and
        // LOCAL_MTA otherwise; only the external case adds more.
        transportElement.add(util.createCopElement(ProfileConstant.MESSAGE_TRANSFER_SYSTEM, ep.isExchangeThroughtMSP7() ? ProfileConstant.EXTERNAL_MS.getValue() : ProfileConstant.LOCAL_MTA.getValue()));

        if (!ep.isExchangeThroughtMSP7()) {
            return;
        }

        MessageStoreP7 msp7 = ep.getMessageStoreP7();
        if (msp7 == null) {
            logger.warn("Unable to link message transfer system MSP7.  The type is set for \"External MS (P7)\", but no MSP7 has been specified.");
        } else {
            // The external message store is referenced by its TSAP. When none is set, only a
            // warning is logged and no MSP7 element is added.
            transportElement.add(util.createCopElement(ProfileConstant.MSP7.getValue(), msp7.getTsap()));
        }

    }

    private void buildX400SubsystemSettings(X400SubsystemSettings settings, Element transportElement) {

        // The subsystem settings element always holds every section below, in this order, even
        // when a list such as the remote MTAs is empty.
        Element subsystemSettings = util.createCopElement(ProfileConstant.SUBSYSTEM_SETTINGS);
        subsystemSettings.add(util.createCopElement(ProfileConstant.NAME, settings.getName()));
        subsystemSettings.add(util.createCopElement(ProfileConstant.SYSTEM_STARTER_PORT, Integer.valueOf(settings.getSysStarterPort())));
        subsystemSettings.add(util.createCopElement(ProfileConstant.BOUND_TO_HOSTNAME, settings.getBoundToClusterHostname()));

        buildSubsystemUserAgentElements(subsystemSettings, settings);

        buildSubsystemOSITPElements(subsystemSettings, settings.getOsitp());

        buildLocalMTAElements(subsystemSettings, settings.getLocalMessageTransferAgent());

        buildSubsystemMessageStore(subsystemSettings, settings.getMessageStore());

        Element remoteMTAsElement = util.createCopElement(ProfileConstant.REMOTE_MTAS);
        // Each remote MTA adds its own element under REMOTE_MTAS, in list order.
        for (RemoteMessageTransferAgent rmta : settings.getRemoteMTAs()) {
            buildX400RemoteMTAElements(remoteMTAsElement, rmta);
        }
        subsystemSettings.add(remoteMTAsElement);

        Element externalMSsElement = util.createCopElement(ProfileConstant.EXTERNAL_MSS);
        // Each external P7 message store adds an EXTERNAL_MS element under EXTERNAL_MSS, in list
        // order.
        for (MessageStoreP7 msgStoreP7 : settings.getExternalMSP7s()) {
            buildX400ExternalMSElements(externalMSsElement, msgStoreP7);
        }
        subsystemSettings.add(externalMSsElement);

        transportElement.add(subsystemSettings);
    }

    private void buildSubsystemUserAgentElements(Element subsystemSettings, X400SubsystemSettings settings) {
        X400UserAgent userAgent = settings.getUserAgent();

        Element userAgentElement = util.createCopElement(ProfileConstant.USER_AGENT);
        userAgentElement.add(util.createCopElement(ProfileConstant.UA_PORT, Long.valueOf(userAgent.getPort())));
        userAgentElement.add(util.createCopElement(ProfileConstant.DELIVERY_TIMEOUT, Long.valueOf(userAgent.getDeliveryTimeout())));
        // The user agent API password goes through util.encryptPassword before it is written.
        userAgentElement.add(util.createCopElement(ProfileConstant.UA_API_PASSWORD, util.encryptPassword(userAgent.getPassword())));

        // Extra fields depend on the user agent type: X.420 adds anonymous addressing and
        // notification time, X.435 adds EDI timing and anonymous addressing.
        if (userAgent instanceof X420UserAgent) {
            X420UserAgent x420UserAgent = (X420UserAgent) userAgent;
            userAgentElement.add(util.createCopElement(ProfileConstant.ALLOW_ANONYMOUS_ADDRESSES, Boolean.valueOf(x420UserAgent.isAllowAnonymousAddressing())));
            userAgentElement.add(util.createCopElement(ProfileConstant.EXPECTED_TIME_NOTIFICATION, Long.valueOf(x420UserAgent.getNotificationsExpectedWithin())));
        } else if (userAgent instanceof X435UserAgent) {
            X435UserAgent x435UserAgent = (X435UserAgent) userAgent;
            // The settings are cast to X435SubsystemSettings on the premise that an X435 user
            // agent comes with X435 subsystem settings.
            X435SubsystemSettings x435SubsystemSettings = (X435SubsystemSettings) settings;
            userAgentElement.add(util.createCopElement(ProfileConstant.DEFAULT_TIME_EDI_EXPECTED, Long.valueOf(x435UserAgent.getDefaultTimeEDIExpected())));
            userAgentElement.add(util.createCopElement(ProfileConstant.PED_ALLOW_ANONYMOUS_ADDRESSES, Boolean.valueOf(x435UserAgent.isAllowAnonymousAddressing())));
            // The four key elements are written only when the X.435 settings have a private key;
            // the secret exponent is read from the user agent, the rest from the settings.
            if(x435SubsystemSettings.hasPrivateKey()) {
                userAgentElement.add(util.createCopElement(ProfileConstant.X435_KEY_INFO, x435SubsystemSettings.getKeyInfo()));
                userAgentElement.add(util.createCopElement(ProfileConstant.X435_MODULUS, x435SubsystemSettings.getModulus()));
                userAgentElement.add(util.createCopElement(ProfileConstant.X435_PUBLIC_EXPONENT, x435SubsystemSettings.getPublicExponent()));
                userAgentElement.add(util.createCopElement(ProfileConstant.X435_ENCRYPTED_PRIVATE_EXPONENT, x435UserAgent.getSecretExponent()));
            }
        }
        // Logging is added last in the user agent element, as a UA_LOGGING child filled by
        // buildX400LoggingElement.
        Element uaLogging = util.createCopElement(ProfileConstant.UA_LOGGING);
        buildX400LoggingElement(uaLogging, userAgent.getLoggingConfiguration());
        userAgentElement.add(uaLogging);

        subsystemSettings.add(userAgentElement);
    }

    private void buildSubsystemOSITPElements(Element subsystemSettings, OSITP ositp) {

        Element ositpElement = util.createCopElement(ProfileConstant.OSITP);
        // Ports, connection limits, timers and sizes are written as typed values under the OSITP
        // element, in a fixed order.
        ositpElement.add(util.createCopElement(ProfileConstant.OSITP_PORT, Integer.valueOf(ositp.getOsitpPort())));
        ositpElement.add(util.createCopElement(ProfileConstant.MAX_TRANSPORT_CONNECTIONS, Integer.valueOf(ositp.getMaxTransportConnections())));
        ositpElement.add(util.createCopElement(ProfileConstant.MAX_NETWORK_CONNECTIONS, Integer.valueOf(ositp.getMaxNetworkConnections())));
        ositpElement.add(util.createCopElement(ProfileConstant.MAX_CONNECTION_RESPONSE_TIME, Long.valueOf(ositp.getMaxConnectionsResponseTime())));
        ositpElement.add(util.createCopElement(ProfileConstant.TS1_TIME, Long.valueOf(ositp.getTs1Time())));
        ositpElement.add(util.createCopElement(ProfileConstant.BUFFER_SIZE, Long.valueOf(ositp.getBufferSize())));
        ositpElement.add(util.createCopElement(ProfileConstant.MAX_TDPU_SIZE, Long.valueOf(ositp.getMaxTDPUSize())));

        // X25 Gateway
        boolean isX25Enabled = ositp.isX25GWPresent();
        // The X.25 gateway element always exists and holds the enabled flag as its value; its
        // detail children are added only when the gateway is present.
        Element x25GWElement = util.createCopElement(ProfileConstant.X25_GW_PRESENT, Boolean.valueOf(isX25Enabled));
        if (isX25Enabled) {
            x25GWElement.add(util.createCopElement(ProfileConstant.X25_INTERNAL_GW_PORT.getValue(), String.valueOf(ositp.getX25GWPort())));
            x25GWElement.add(util.createCopElement(ProfileConstant.X25_INBOUND_ADDRESS.getValue(), String.valueOf(ositp.getX25InboundAddress())));
            x25GWElement.add(util.createCopElement(ProfileConstant.X25_OUTBOUND_ADDRESS.getValue(), String.valueOf(ositp.getX25OutboundAddress())));
            x25GWElement.add(util.createCopElement(ProfileConstant.X25_LINK_ID.getValue(), String.valueOf(ositp.getX25LinkId())));
            x25GWElement.add(util.createCopElement(ProfileConstant.X25_CALL_USER_DATA.getValue(), String.valueOf(ositp.getX25CallUserData())));
            x25GWElement.add(util.createCopElement(ProfileConstant.X25_MIN_POLL_INTERVAL_MS.getValue(), String.valueOf(ositp.getX25MinPollIntervalMilisecs())));
            x25GWElement.add(util.createCopElement(ProfileConstant.X25_MAX_POLL_INTERVAL_MS.getValue(), String.valueOf(ositp.getX25MaxPollIntervalMilisecs())));
            x25GWElement.add(util.createCopElement(ProfileConstant.X25_POLL_INCREMENT.getValue(), String.valueOf(ositp.getX25PollIncrement())));
            x25GWElement.add(util.createCopElement(ProfileConstant.X25_LOG_LEVEL.getValue(), String.valueOf(ositp.getX25LogLevel())));
            x25GWElement.add(util.createCopElement(ProfileConstant.X25_LOG_SIZE.getValue(), String.valueOf(ositp.getX25LogSize())));
            x25GWElement.add(util.createCopElement(ProfileConstant.X25_CLEAN_LOG_AT_STARTUP.getValue(), String.valueOf(ositp.isX25CleanLogAtStartup())));
        }
        ositpElement.add(x25GWElement);

        // RFC1006
        Element rfc1006Element = util.createCopElement(ProfileConstant.RFC1006_PRESENT, Integer.valueOf(ositp.getRfc1006Port()));
        rfc1006Element.addAttribute(ProfileConstant.ENABLED.getValue(), String.valueOf(ositp.isRfc1006Present()));
        ositpElement.add(rfc1006Element);

        subsystemSettings.add(ositpElement);

    }

    protected void buildLocalMTAElements(Element transportElement, LocalMessageTransferAgent mta) {

        // The superclass supplies the shared MTA element, and the local MTA settings are appended
        // to it.
        Element transferAgentElement = super.buildMTAElements(mta);
        transferAgentElement.add(util.createCopElement(ProfileConstant.DELIVERY_PERIOD, Long.valueOf(mta.getDeliveryPeriod())));
        transferAgentElement.add(util.createCopElement(ProfileConstant.POLL_PERIOD, Long.valueOf(mta.getPollPeriod())));
        transferAgentElement.add(util.createCopElement(ProfileConstant.TRANSFER_TIME, Long.valueOf(mta.getTransferTime())));
        transferAgentElement.add(util.createCopElement(ProfileConstant.MAX_CONNECTION_ATTEMPTS, Integer.valueOf(mta.getMaxConnectAttempts())));
        transferAgentElement.add(util.createCopElement(ProfileConstant.MAX_ATTEMPTS_TIMER, Integer.valueOf(mta.getMaxAttemptsTimer())));
        transferAgentElement.add(util.createCopElement(ProfileConstant.MAX_IN_CONNECTIONS, Integer.valueOf(mta.getMaxInConnections())));
        transferAgentElement.add(util.createCopElement(ProfileConstant.MAX_OUT_CONNECTIONS, Integer.valueOf(mta.getMaxOutConnections())));
        transferAgentElement.add(util.createCopElement(ProfileConstant.MAX_MESSAGES_QUEUED, Integer.valueOf(mta.getMaxMessageQueued())));
        transferAgentElement.add(util.createCopElement(ProfileConstant.RTS_WINDOW_SIZE, Integer.valueOf(mta.getRtsWindowSize())));
        transferAgentElement.add(util.createCopElement(ProfileConstant.RTS_CHECKPOINT_SIZE, Integer.valueOf(mta.getRtsCheckPointSize())));
        transferAgentElement.add(util.createCopElement(ProfileConstant.KEEP_DELIVERY_REPORT_TIME, Integer.valueOf(mta.getKeepDeliveryReportsTime())));
        transferAgentElement.add(util.createCopElement(ProfileConstant.KEEP_NOTIFICATION_TIME, Integer.valueOf(mta.getKeepNotificationsTime())));
        transferAgentElement.add(util.createCopElement(ProfileConstant.MIN_TRANSFER_SPEED, Integer.valueOf(mta.getMinTransferSpeed())));
        // MTC usage is MONOLOG when the MTA uses monolog and TWO_WAY otherwise.
        transferAgentElement.add(util.createCopElement(ProfileConstant.MTC_USAGE, mta.isUseMonolog() ? ProfileConstant.MONOLOG.getValue() : ProfileConstant.TWO_WAY.getValue()));

        Element element = util.createCopElement(ProfileConstant.RTS_RECOVERY);
        // RTS recovery is exported as an empty element whose USE attribute is "true" or "false".
        element.addAttribute(ProfileConstant.USE.getValue(), String.valueOf(mta.isUseRTSRecovery()));
        transferAgentElement.add(element);

        // The element variable is reused for the three child elements; each is fully filled and
        // added before the next is created.
        element = util.createCopElement(ProfileConstant.MTA_LOGGING);
        buildX400LoggingElement(element, mta.getMtaLogging());
        transferAgentElement.add(element);

        element = util.createCopElement(ProfileConstant.MTC_LOGGING);
        buildX400LoggingElement(element, mta.getMtcLogging());
        transferAgentElement.add(element);

        transportElement.add(transferAgentElement);
    }

    private void buildSubsystemMessageStore(Element subsystemSettings, MessageStore messageStore) {

        Element messageStoreElement = util.createCopElement(ProfileConstant.MESSAGE_STORE);
        // Message store sizes, limits and timers are written in a fixed order, and the MS logging
        // child comes last.
        messageStoreElement.add(util.createCopElement(ProfileConstant.MAX_MESSAGE_SIZE, Long.valueOf(messageStore.getMaxMessageSize())));
        messageStoreElement.add(util.createCopElement(ProfileConstant.MESSAGE_FETCH_LIMIT, Integer.valueOf(messageStore.getMessageFetchLimit())));
        messageStoreElement.add(util.createCopElement(ProfileConstant.MIN_TRANSFER_SPEED, Long.valueOf(messageStore.getMsMinTransferSpeed())));
        messageStoreElement.add(util.createCopElement(ProfileConstant.TRANSPORT_CLASS, Integer.valueOf(messageStore.getTransportClass())));
        messageStoreElement.add(util.createCopElement(ProfileConstant.SENDING_NOTIFICATION_KEEP_TIME, Integer.valueOf(messageStore.getTimeToKeepSendingNotifications())));

        Element msLogging = util.createCopElement(ProfileConstant.MS_LOGGING);
        buildX400LoggingElement(msLogging, messageStore.getLoggingConfiguration());
        messageStoreElement.add(msLogging);
        
        subsystemSettings.add(messageStoreElement);

    }

    private void buildX400LoggingElement(Element loggingElement, X400Logging x400Logging) {
        // All four logging settings become attributes. LOG_FULL_ACTION holds the rename flag as
        // "true" or "false", not an action name.
        loggingElement.addAttribute(ProfileConstant.LOG_SIZE.getValue(), String.valueOf(x400Logging.getMaxSizeOfLogSize()));
        loggingElement.addAttribute(ProfileConstant.LOG_FULL_ACTION.getValue(), String.valueOf(x400Logging.isRenameLogFile()));
        loggingElement.addAttribute(ProfileConstant.LOG_LEVEL_STDOUT.getValue(), String.valueOf(x400Logging.getLogLevelOnStdout()));
        loggingElement.addAttribute(ProfileConstant.LOG_LEVEL_FILE.getValue(), String.valueOf(x400Logging.getLogLevelOnFile()));
    }

    protected void buildX400ExternalMSElements(Element transportElement, MessageStoreP7 msgStoreP7) {

        Element externalMSElement = util.createCopElement(ProfileConstant.EXTERNAL_MS);
        // The network address comes first, then own credentials under MS_AUTH and partner
        // credentials under P7_AUTH.
        addNetworkAddress(msgStoreP7.getNetworkAddress(), externalMSElement);

        Element ownPassword = util.createCopElement(ProfileConstant.MS_AUTH);
        addUsernamePasswordElements(ownPassword, msgStoreP7.getOwnPassword());
        externalMSElement.add(ownPassword);

        Element partnerPassword = util.createCopElement(ProfileConstant.P7_AUTH);
        addUsernamePasswordElements(partnerPassword, msgStoreP7.getPartnerPassword());
        externalMSElement.add(partnerPassword);

        externalMSElement.add(util.createCopElement(ProfileConstant.PSAP, msgStoreP7.getPsap()));
        externalMSElement.add(util.createCopElement(ProfileConstant.SSAP, msgStoreP7.getSsap()));
        externalMSElement.add(util.createCopElement(ProfileConstant.TSAP, msgStoreP7.getTsap()));
        externalMSElement.add(util.createCopElement(ProfileConstant.TIME_BETWEEN_SUBMISSIONS, Long.valueOf(msgStoreP7.getTimeBetweenSubmissions())));
        externalMSElement.add(util.createCopElement(ProfileConstant.MAX_INACTIVITY_TIME, Long.valueOf(msgStoreP7.getMaxInactivityTime())));
        externalMSElement.add(util.createCopElement(ProfileConstant.MAX_CONNECTION_ATTEMPTS, Long.valueOf(msgStoreP7.getMaxConnectionAttempts())));
        externalMSElement.add(util.createCopElement(ProfileConstant.TIME_BETWEEN_CONNECTION_ATTEMPTS, Long.valueOf(msgStoreP7.getTimeBetweenConnectionAttempts())));
        externalMSElement.add(util.createCopElement(ProfileConstant.LOCAL_TSAP, msgStoreP7.getLocalTSAP()));
        // The poll-at-submission and submit-at-poll flags read the getters isPoolAtSubmissions and
        // isSubmitAtPool.
        externalMSElement.add(util.createCopElement(ProfileConstant.POLL_AT_SUBMISSION, Boolean.valueOf(msgStoreP7.isPoolAtSubmissions())));
        externalMSElement.add(util.createCopElement(ProfileConstant.SUBMIT_AT_POLL, Boolean.valueOf(msgStoreP7.isSubmitAtPool())));
        externalMSElement.add(util.createCopElement(ProfileConstant.AUTO_ALERT, Boolean.valueOf(msgStoreP7.isAutoAlert())));

        // The schedules element is always added, empty when the store has no schedules.
        addMSP7Schedule(externalMSElement, msgStoreP7.getMsp7Schedules());

        transportElement.add(externalMSElement);
    }

    private void addNetworkAddress(NetworkAddress networkAddress, Element parentElement) {
        Element networkAddressElement = util.createCopElement(ProfileConstant.NETWORK_ADDRESS);
        // The TYPE attribute is TCP or X25. A TCP address adds host and port attributes on a
        // TCP_ADDRESS child; otherwise the X.25 address is the text of an X25_ADDRESS child.
        networkAddressElement.addAttribute(ProfileConstant.TYPE.getValue(), networkAddress.isTCPAddress() ? ProfileConstant.TCP.getValue() : ProfileConstant.X25.getValue());
        if (networkAddress.isTCPAddress()) {
            Element tcpAddress = util.createCopElement(ProfileConstant.TCP_ADDRESS);
            tcpAddress.addAttribute(ProfileConstant.HOST.getValue(), networkAddress.getHost());
            tcpAddress.addAttribute(ProfileConstant.PORT.getValue(), String.valueOf(networkAddress.getPort()));
            networkAddressElement.add(tcpAddress);
        } else {
            networkAddressElement.add(util.createCopElement(ProfileConstant.X25_ADDRESS, networkAddress.getX25Address()));
        }
        parentElement.add(networkAddressElement);
    }

    private void addMSP7Schedule(Element externalMSElement, List<MSP7Schedule> msp7Schedules) {

        Element schedulesElement = util.createCopElement(ProfileConstant.SCHEDULES);

        for (MSP7Schedule schedule : msp7Schedules) {
            Element scheduleElement = util.createCopElement(ProfileConstant.SCHEDULE);
            Element startElement = util.createCopElement(ProfileConstant.START);
            Element stopElement = util.createCopElement(ProfileConstant.STOP);
            // Start and stop are attached to the schedule before the weekly or monthly attributes
            // are set. That works because they are the same element objects, so later attributes
            // still appear in the tree.
            addScheduleCommon(schedule, scheduleElement, startElement, stopElement);
            // Only the exact type "MONTHLY" is treated as monthly; any other type is cast to a
            // weekly schedule.
            if (schedule.getType().equals("MONTHLY")) {
                addMonthlySchedule((MonthlyMsp7Schedule) schedule, scheduleElement, startElement, stopElement);
            } else {
                addWeeklySchedule((WeeklyMsp7Schedule) schedule, startElement, stopElement);
            }
            schedulesElement.add(scheduleElement);
        }

        externalMSElement.add(schedulesElement);

    }

    private void addScheduleCommon(MSP7Schedule schedule, Element scheduleElement, Element startElement, Element stopElement) {
        scheduleElement.addAttribute(ProfileConstant.TYPE.getValue(), schedule.getType());

        // Times are joined with colons and no zero padding, so a frequency of 1 hour, 5 minutes
        // and 0 seconds is written as "1:5:0".
        scheduleElement.addAttribute(ProfileConstant.TIME_BETWEEN_POLLS.getValue(), 
                schedule.getFrequencyHours() + ":" + schedule.getFrequencyMinutes() + ":" + schedule.getFrequencySeconds());
        startElement.addAttribute(ProfileConstant.START_TIME.getValue(),
                schedule.getStartTimeHours() + ":" + schedule.getStartTimeMinutes() + ":" + schedule.getStartTimeSeconds());
        stopElement.addAttribute(ProfileConstant.STOP_TIME.getValue(), 
                schedule.getStopTimeHours() + ":" + schedule.getStopTimeMinutes() + ":" + schedule.getStopTimeSeconds());
        
        scheduleElement.add(startElement);
        scheduleElement.add(stopElement);
    }

    private void addWeeklySchedule(WeeklyMsp7Schedule schedule, Element startElement, Element stopElement) {
        // A weekly schedule adds only the start day and the stop day, on the start and stop
        // elements.
        startElement.addAttribute(ProfileConstant.START_DAY.getValue(), String.valueOf(schedule.getStartDay()));
        stopElement.addAttribute(ProfileConstant.STOP_DAY.getValue(), String.valueOf(schedule.getStopDay()));
    }

    private void addMonthlySchedule(MonthlyMsp7Schedule schedule, Element scheduleElement, Element startElement, Element stopElement) {
        // A monthly schedule puts the month on the schedule element and the start and stop dates
        // on their elements.
        scheduleElement.addAttribute(ProfileConstant.MONTH.getValue(), schedule.getMonth());
        startElement.addAttribute(ProfileConstant.START_DATE.getValue(), String.valueOf(schedule.getStartDate()));
        stopElement.addAttribute(ProfileConstant.STOP_DATE.getValue(), String.valueOf(schedule.getStopDate()));
    }

    protected void buildX400RemoteMTAElements(Element transportElement, RemoteMessageTransferAgent mta) {

        // Remote MTAs start from the same shared MTA element as the local MTA, then add the
        // network address.
        Element transferAgentElement = super.buildMTAElements(mta);
        addNetworkAddress(mta.getNetworkAddress(), transferAgentElement);

        // The partner password is exported as REMOTE_PASSWORD and the own password as
        // LOCAL_PASSWORD.
        Element remotePassword = util.createCopElement(ProfileConstant.REMOTE_PASSWORD);
        addUsernamePasswordElements(remotePassword, mta.getPartnerPassword());
        transferAgentElement.add(remotePassword);

        Element localPassword = util.createCopElement(ProfileConstant.LOCAL_PASSWORD);
        addUsernamePasswordElements(localPassword, mta.getOwnPassword());
        transferAgentElement.add(localPassword);

        transferAgentElement.add(util.createCopElement(ProfileConstant.SSAP, mta.getSsap()));
        transferAgentElement.add(util.createCopElement(ProfileConstant.PSAP, mta.getPsap()));
        // The version and X.410 flags are written as Boolean values after the addresses.
        transferAgentElement.add(util.createCopElement(ProfileConstant.VERSION_84, Boolean.valueOf(mta.isMtaVersion84())));
        transferAgentElement.add(util.createCopElement(ProfileConstant.RTS_X410_MODE, Boolean.valueOf(mta.isRtsX410mode())));
        transferAgentElement.add(util.createCopElement(ProfileConstant.EXTERNAL_NAME, mta.getExternalName()));
        
        transportElement.add(transferAgentElement);
    }
    
    private void addHostNameVerification(HttpExchangePoint ep, Element transportElement) {
    	// The walk stops at the first missing link (security, credentials or X.509 credentials),
    	// and then nothing is added.
    	ExchangePointSecurity eps = ep.getExchangePointSecurity();
    	if (eps == null) {
    		return;
    	}
    	Credentials cred = eps.getCredentials();
    	if (cred == null) {
    		return;
    	}
    	X509CertificateCredentials x509cred = cred.getX509CertificateCredentials();
    	if (x509cred == null) {
    		return;
    	}
    	// The element's text is the X.509 credentials' authenticate flag, "true" or "false".
    	Element  hostNameVerification = util.createCopElement(ProfileConstant.HOST_NAME_VERIFICATION, String.valueOf(x509cred.shouldAuthenticate()));
    	
    	transportElement.add(hostNameVerification);
    }

    @Override
    protected Element buildWebDAVElement(WebDAVExchangePoint ep) {
    	Element transportElement = super.buildWebDAVElement(ep);
    	addExchangePointCommon(ep, transportElement);
    	addHostNameVerification(ep, transportElement);
    	
    	return transportElement;
    }
    
    @Override
    protected Element buildWebDAVServerElement(WebDAVServerExchangePoint ep) {
    	Element transportElement = super.buildWebDAVServerElement(ep);
    	addExchangePointCommon(ep, transportElement);
        addTransportsServerRef(ep, transportElement);
        
    	return transportElement;
    }
    
    @Override
    protected Element buildAsynchronousJmsElement(AsynchronousJmsExchangePoint ep) {
        Element transportElement = super.buildAsynchronousJmsElement(ep);
        addExchangePointCommon(ep, transportElement);
        
        return transportElement;
    }
    
    @Override
    protected Element buildAsynchronousXibElement(AsynchronousXibExchangePoint ep) {
        Element transportElement = super.buildAsynchronousXibElement(ep);
        addExchangePointCommon(ep, transportElement);
        
        return transportElement;
    }
    
    @Override
    protected Element buildAS4Element(AS4HttpExchangePoint ep) {
        Element transportElement = super.buildAS4Element(ep);
        addExchangePointCommon(ep, transportElement);
        addHostNameVerification(ep, transportElement);
        
        return transportElement;
    }

    @Override
    protected Element buildAS4PollingElement(AS4PollingExchangePoint ep) {
        Element transportElement = super.buildAS4PollingElement(ep);
        addExchangePointCommon(ep, transportElement);
        addHostNameVerification(ep, transportElement);
        
        return transportElement;
    }

    @Override
    protected Element buildAS4Element(AS4HttpsExchangePoint ep) {
    	Element transportElement = super.buildAS4Element(ep);
    	addExchangePointCommon(ep, transportElement);
    	addHostNameVerification(ep, transportElement);
    	
    	return transportElement;
    }
	
    /**
     * Builds a zip file of the WSDL and XSD files in the temporary export
     * directory, or copies the zip file that was added there.
     *
     * @return returns the zip file, or null if none was created
     */
    public File buildWsdlAndXsdFiles() {
        try {
            // Without an external zip, a new WSDL/XSD zip is assembled inside TEMP_FILE_PATH, so
            // zipFilesToOutputStream picks it up.
            if (wsdlExportZipFile == null) {
                return buildWsdlAndXsdFiles(new File(TEMP_FILE_PATH));
            }
            // file created externally so we must return a copy
            final File newFile = new File(TEMP_FILE_PATH, wsdlExportZipFile.getName());
            FileUtil.copy(wsdlExportZipFile, newFile);
            return newFile;
        } catch (final IOException ioException) {
            // An IOException from either branch is logged and null is returned, so the community
            // export goes on without the WSDL/XSD zip.
            logger.error("Caught IOException while creating the WSDL and XSD files export zip.");
        }
        return null;
    }

    /**
     * Creates a zip file containing all wsdl and xsd files.
     * This file is created within exportTempFilePath and returned.
     *
     * @param exportTempFilePath the directory in which to create the zip file,
     *
     * @return A zip file containing the xsd and wsdl files, or null if there are none
     *
     * @throws IOException if copying or zipping the files fails
     */
    public File buildWsdlAndXsdFiles(final File exportTempFilePath) throws IOException {
        if (logger.isInfoEnabled()) {
            logger.info("exporting WSDL and XSD files...");
        }

        final File exportFile = new File(exportTempFilePath, ProfileConstant.WSDL_XSD_ZIP.getValue());
        // Files are staged in a "wsdlxsd" directory under the export path before they are zipped;
        // the zip itself lands beside it as WSDL_XSD_ZIP.
        final File stagingDir = new File(exportTempFilePath, "wsdlxsd");

        final File xsdDir = new File(FileRegistryHelper.getInstance().getCommonDir(), "xsd");
        // XSD files come from the xsd folder of the common directory and WSDL files from the WSDL
        // directory, each into its own sub-folder of the staging directory.
        copyFilesToWorkingDir(xsdDir, stagingDir, "xsd");

        final File wsdlDir = FileRegistryHelper.getInstance().getWsdlDir(false);
        copyFilesToWorkingDir(wsdlDir, stagingDir, "wsdl");

        // The staging directory exists only if at least one source file was copied, so no XSD and
        // no WSDL files means null and no zip.
        if (!stagingDir.exists()) {
            return null;
        }

        // The hash file is written into the staging directory before archiving, so it ends up
        // inside the zip.
        createHashFile(stagingDir);

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(exportFile);
            Zip.archive(stagingDir, stagingDir, fileOutputStream);
        } finally {
            // The zip stream is closed even when archiving throws; the exception then propagates
            // and the staging directory is not deleted.
            IoUtil.close(fileOutputStream);
        }

        // The staging directory is removed after a successful zip, leaving only the zip file in
        // the export path.
        FileUtil.delete(stagingDir);

        return exportFile;
    }

    private void copyFilesToWorkingDir(final File sourceDir, final File stagingDir, final String subDir)
            throws IOException {
        // listFiles gives null when the source does not exist or is not a directory, and then
        // nothing is copied and no working directory is made. Only the top level of the directory
        // is listed.
        final File[] sourceFiles = sourceDir.listFiles();
        if (sourceFiles != null && sourceFiles.length > 0) {
            final File workingDir = new File(stagingDir, subDir);
            FileUtil.mkdirs(workingDir, logger);
            for (final File sourceFile : sourceFiles) {
                FileUtil.copy(sourceFile, new File(workingDir, sourceFile.getName()));
            }
        }
    }


    private void createHashFile(final File hashDir) {
        // The total adds the WSDL folder first and then the XSD folder; with plain int addition,
        // order does not change the sum.
        int totalHash = 0;
        totalHash = addUpHashForFileList(hashDir, "wsdl", totalHash);
        totalHash = addUpHashForFileList(hashDir, "xsd", totalHash);

        final File hashFile = new File(hashDir, ProfileConstant.HASH_TXT.getValue());
        Writer writer = null;

        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(hashFile)));
            // The file holds the total as a decimal number followed by CRLF.
            writer.write(String.valueOf(totalHash));
            writer.write("\r\n");
        } catch (final IOException ioException) {
            // A write failure is only logged, so the zip is still built, with a missing or partial
            // hash file.
            logger.warn("Error creating " + ProfileConstant.HASH_TXT.getValue() + " file to be "
                    + "included in the WSDL/XSD export zip.", ioException);
        } finally {
            IoUtil.close(writer);
        }
    }

    private int addUpHashForFileList(final File hashDir, final String subDir, int totalHash) {
        final File dir = new File(hashDir, subDir);
        final File[] fileList = dir.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                // File.hashCode is computed from the abstract pathname, so the total depends on
                // the staging path and the file names, not on file contents. int addition wraps
                // silently on overflow.
                totalHash += file.hashCode();
            }
        }

        return totalHash;
    }
}
