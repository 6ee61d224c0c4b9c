/*
 * Builds an XML interchange partner profile for a single party and can write it to an output
 * stream. The party may be a local community, a WebTrader party exported through its sponsor's
 * certificates, or a remote partner. The stream overloads look the party up by id and call the
 * Party overload, which sets per-export state on fields held by the ExportProfile base: party,
 * details, util, the remote/community flags and uniqueCertIds. The Party overload then calls
 * buildIpp, which fills uniqueCertIds first and then appends child elements to
 * organizationProfileElement in a fixed order. Fatal errors go into details and yield a null
 * element; per-item failures are only warned or logged, so the export goes on.
 */
package com.elronor.collaboration.profile;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Category;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.MessagingExtension;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.SponsoredParty;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.transport.ConsumptionMetadata;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerSettings;
import com.elronor.collaboration.transport.oftp.OftpIsdnServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpX25ServerExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.ManagedX509CertificateExport;
import com.elronor.crossworks.certmgmt.PublicKey;
import com.elronor.crossworks.certmgmt.PublicKeyException;
import com.elronor.crossworks.pgp.ManagedPGPCertificate;
import com.elronor.util.codec.Base64;
import com.elronor.xml.Dom4jUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * This class exports a given LocalParty or WebTraderParty as an IPP file.
 * A flag can be optionally set to export a WebTrader party as an IPP.
 * Otherwise this class can export a RemotePeerParty as an IPP.
 */
public class ExportIpp extends ExportProfile {

	private static Logger logger = Logger.getLogger(ExportIpp.class);

	private boolean useConsole;


	public void setUseConsole(boolean useConsole) {
		this.useConsole = useConsole;
	}

	public boolean useConsole() {
		return useConsole;
	}


    /**
     * Export a partner
     * @param partyId the id of the party to export
     * @param out output stream to write the XML to
     */
    public ImportExportDetails exportParty(PartyId partyId, OutputStream out) {
        // By default, we don't export WebTrader as a trading party.
        return exportParty(partyId, out, false);
    }

    /**
     * Export a partner
     * @param partyId the id of the party to export
     * @param out output stream to write the XML to
     * @param exportWebTraderAsNonHostedParty whether to export WebTrader as
     * a trading party.
     */
    public ImportExportDetails exportParty(PartyId partyId, OutputStream out, boolean exportWebTraderAsNonHostedParty) {
        try {
            // Kept in a field because createUniqueCertificates reads it later, deep inside
            // buildIpp, to pick the sponsor's certificates for a WebTrader party.
            this.exportWebTraderAsNonHostedParty = exportWebTraderAsNonHostedParty;
            ImportExportDetails details = new ImportExportDetails();
            // Assigned before the lookup so the catch below has a details object to record into
            // even when getPartyById throws before the Party overload runs.
            this.details = details;

            // A PartyManagerException from the lookup is not handled by the Party overload; it
            // lands in the catch below. Other build failures come back here as a null root.
            Element root = exportParty(partyId, details);
            // if there was a fatal error it will be set in details
            if (root == null)
            {
            	// Nothing is written to the stream in this case; the caller must check details for
            	// the fatal message.
            	return details;
            }

            // Output uses a newline after each element and a tab for each nesting level.
            OutputFormat of = new OutputFormat();
            of.setNewlines(true);
            of.setIndent("\t");

            XMLWriter w = new XMLWriter(out, of);
            w.write(docFactory.createDocument(root));
            // Closing the writer flushes its buffered XML into the stream.
            w.close();

        } catch (Exception e) {
            this.details.setFatalMsg("Error writing XML profile while exporting partner: " + partyId, e);
        }
        return this.details;
    }

    /**
     * Programmatically export a party to an Element
     * @param party The party to export
     * @param oldPartyName The old party name.
     * @param details used to record any errors found during export.
     * @return A dom4j Element
     */
    public Element exportParty(Party party, String oldPartyName, ImportExportDetails details) {
        try {

            // A local party is exported as a community seen from the partner side, and anything
            // else as a remote partner. buildCollaborationRulesElement and buildCategoriesElement
            // skip all output when isCommunityExportAsPartner is true.
            this.party = party;
            if (party.isLocal())
            {
                this.isRemoteParty = false;
                this.isCommunityExportAsPartner = true;
            } else
            {
                this.isRemoteParty = true;
                this.isCommunityExportAsPartner = false;
            }


            String partyName = party.getPartyName();
            if (logger.isDebugEnabled()) logger.debug("Exporting: "+partyName);

            // Per-export state is overwritten here and in the lines around it, so two exports
            // running at once on the same instance would share it.
            this.details = details;
            this.details.setPartyName(partyName);
            // A new ProfileIoUtil is bound to this export's details, so element helpers report
            // into the same result object.
            util = new ProfileIoUtil(this.details, false);

            return buildIpp(oldPartyName);

        } catch (Exception e) {
            // The null return below is how callers learn that this failure was fatal.
            details.setFatalMsg("Error exporting partner: "+party.getPartyName(), e);
        }
        return null;
	}

	/**
	 * Export an existing party to element model.
	 * @param partyId
	 * @param details
	 * @return Element
	 * @throws PartyManagerException
	 */
    public Element exportParty(PartyId partyId, ImportExportDetails details) throws PartyManagerException
    {
    	// No old party name is passed for a plain export by id.
    	return exportParty(PartyManagerFactory.getPartyManager().getPartyById(partyId), null, details);
    }

	/**
	 * Builds the element model of the profile.
	 * @param oldPartyName - the old party name.
	 * @return the root element of the profile
	 */
    private Element buildIpp(String oldPartyName)
    {
        // Must run before buildCertificates, which only reads the uniqueCertIds map filled here.
        createUniqueCertificates();
        // Sets organizationProfileElement, which every later builder appends to. The order of the
        // calls below is the order of the children in the output.
        Element root = createOrgProfileElement();
        addRootAttributes(root);
        buildAdministrativeInfoElement(oldPartyName);
        buildRoutingIds(root);
        buildMessagingProfileRoutingIds(organizationProfileElement);
        buildTransportServersElement();
        buildTransportUsersElement();
        buildTransportsAndBusinessProtocols();
        buildCertificates();
        buildPGPCertificates();
        buildPublicKeys();
        buildBusinessProtocols();
        buildWebTraderElement();
        buildCollaborationRulesElement();
        buildCategoriesElement();
        buildProcessingStepsElement();
        buildMessagingIdElement();
        buildCommunityMembership();
        buildPeerRules();

        //Bricks are only added for profiles from the peer network
        if(isFromPeerNetwork) {
            buildBricksElement();
        }

        return root;

    }

	/**
	 * Builds the root in the IPP namespace with an xsi schemaLocation. It nests a single
	 * organization profile element carrying the xsi and ds namespaces, its own schemaLocation and
	 * a peer attribute.
	 */
	private Element createOrgProfileElement() {
		Element root = Dom4jUtil.createElement(ProfileConstant.INTERCHANGE_PARTNER_PROFILE.getValue(),ProfileConstant.NS_IPP);
		root.add(ProfileConstant.NS_XSI);

		String schemaLoc = ProfileConstant.SCHEMA_LOCATION_IPP.getValue();
		Dom4jUtil.setAttribute(root, ProfileConstant.SCHEMA_LOCATION_ATT.getValue(), schemaLoc, ProfileConstant.NS_XSI);

		organizationProfileElement = util.createCopElement(ProfileConstant.ORGANIZATION_PROFILE);
		organizationProfileElement.add(ProfileConstant.NS_XSI);
		organizationProfileElement.add(ProfileConstant.NS_DS);
		// Boolean.toString yields "true" or "false" for the peer attribute.
		organizationProfileElement.addAttribute(ProfileConstant.PEER_ATTR.getValue(), Boolean.toString(party.isPeer()));

		schemaLoc = ProfileConstant.SCHEMA_LOCATION_COP.getValue();
		Dom4jUtil.setAttribute(organizationProfileElement, ProfileConstant.SCHEMA_LOCATION_ATT.getValue(), schemaLoc, ProfileConstant.NS_XSI);

		// The organization profile is stored in the field for the builders and attached under the
		// root. The root is what callers get back.
		root.add(organizationProfileElement);
		return root;
	}

    /**
     * Writes one certificate element per uniqueCertIds entry, passing that entry's comma-joined
     * usage string, which can be null for partner certificates with no trusted usage. A
     * certificate that cannot be loaded is logged and left out, but the container element is still
     * added.
     */
    protected void buildCertificates() {
        if (uniqueCertIds.isEmpty()) {
            return;
        }

        Element certsElem = util.createCopElement(ProfileConstant.CERTIFICATES);
        //create preferred encryption cert elem and place to attribute
        CertificateId encCertId = this.party.getDefaultEncryptionCert();
        if (encCertId != null) {
            certsElem.addAttribute(ProfileConstant.PREFERRED_ENCRYPTION_CERT_ID.getValue(), encCertId.toString());
        }

        Iterator<Map.Entry<CertificateId, String>> itr = uniqueCertIds.entrySet().iterator();
        Map.Entry<CertificateId, String> entry;
        while(itr.hasNext()){
            entry = itr.next();
            CertificateId certId = entry.getKey();
            String usage = entry.getValue();
            try {
                ManagedX509CertificateExport.exportCertElement(certsElem,usage,details,ManagedX509Certificate.getInstance(certId));
            } catch (CertificateManagementException e) {
                logger.warn("Failure getting the ManagedX509Certificate using certId [" + certId + "]",e);
            }
        }

        organizationProfileElement.add(certsElem);
    }

    /**
     * Exports every PGP certificate of the party under one container, and marks the default PGP
     * certificate as preferred. The collection must not be null, since isEmpty is called on it
     * directly.
     */
    protected void buildPGPCertificates() {
        Collection<ManagedPGPCertificate> pgpCertificates = party.getPgpCertificates();
        if(pgpCertificates.isEmpty()) {
            return;
        }

        Element pgpCertsElem = util.createCopElement(ProfileConstant.PGP_CERTIFICATES);
        // Create preferred PGP cert elem and place to attribute
        CertificateId pgpCertId = party.getDefaultPgpCert();
        if (pgpCertId != null) {
            pgpCertsElem.addAttribute(ProfileConstant.PREFERRED_PGP_CERT_ID.getValue(), pgpCertId.toString());
        }

        for(ManagedPGPCertificate pgpCert : pgpCertificates) {
            addPGPCertElement(pgpCertsElem, pgpCert);
        }

        organizationProfileElement.add(pgpCertsElem);
    }

    /**
     * Builds a certificate element holding the id and friendly name, with a ds KeyInfo that wraps
     * PGPData, which in turn wraps the encoded certificate as Base64 without line suffixes.
     */
    private void addPGPCertElement(Element certsElem, ManagedPGPCertificate pgpCert) {
        try {

            Element pgpCertElem = util.createCopElement(ProfileConstant.PGP_CERTIFICATE);
            pgpCertElem.addAttribute(ProfileConstant.CERT_ID.getValue(), pgpCert.getId().toString());
            pgpCertElem.addAttribute(ProfileConstant.FRIENDLY_NAME.getValue(), pgpCert.getFriendlyName());

            // add the ds element for cert
            Element keyInfo = Dom4jUtil.createElement(ProfileConstant.KEY_INFO.getValue(), ProfileConstant.NS_DS);

            Element pgpData = Dom4jUtil.createElement(ProfileConstant.PGP_DATA.getValue(), ProfileConstant.NS_DS);

            byte[] encodedCert = pgpCert.getEncoded();

            Dom4jUtil.addChild(pgpData, ProfileConstant.PGP_KEY_PACKET, Base64.encodeWithoutLineSuffix(encodedCert), ProfileConstant.NS_DS);

            Dom4jUtil.addChild(keyInfo,pgpData);

            Dom4jUtil.addChild(pgpCertElem, keyInfo);

            // The element is attached to the container only as the last step, so a failure at any
            // earlier step leaves no partial entry, only a warning in details.
            Dom4jUtil.addChild(certsElem, pgpCertElem);

        } catch (Exception e) {
            details.warn("Error exporting PGP certificate: " + pgpCert.getId(), e);
        }
    }

    /* Collects the unique certificate ids and their usages for export */
    protected void createUniqueCertificates() {
        if (party.isLocal()) {
            addCommunityUniqueCerts(party);
        } else if (exportWebTraderAsNonHostedParty && (party instanceof WebTraderParty)) {
            addCommunityUniqueCerts(((WebTraderParty)party).getSponsor());
        } else {
            addPartnerUniqueCerts();
        }
    }

    /**
     * Returns quietly for a null party, such as a WebTrader party with no sponsor.
     */
    private void addCommunityUniqueCerts(Party party) {
        if (null == party) {
            return;
        }

        // Merges each default certificate with its usage. Example: if one id is both the
        // encryption and the signing default, its entry becomes the ENCRYPTING value, a comma,
        // then the SIGNING value.
        addCertForExport(party.getDefaultEncryptionCert(), ProfileConstant.ENCRYPTING.getValue());
        addCertForExport(party.getDefaultSigningCert(), ProfileConstant.SIGNING.getValue());
        addCertForExport(party.getDefaultSslCert(), ProfileConstant.SSL_CLIENT_AUTH.getValue());
        addCertForExport(party.getDefaultPedigreeSigningCert(), ProfileConstant.EPED_DEFAULT_CERT.getValue());

        //Export SSL Keystore ID
        Collection<BusinessProtocol> bps = ((LocalParty)party).getPublicBusinessProtocols();
        Iterator<BusinessProtocol> itr = bps.iterator();
        BusinessProtocol bp = null;
        while ( itr.hasNext() ) {
            bp = itr.next();
            // Only public protocols whose exchange point reports the embedded FTP server transport
            // type carry an SSL server certificate to export.
            if (bp != null && bp.getExchangePoint() != null && FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE.equals(bp.getExchangePoint().getTransportType())) {
                FtpEmbeddedServerExchangePoint ep = (FtpEmbeddedServerExchangePoint)bp.getExchangePoint();
                FtpEmbeddedServerSettings serverSettings =  ep.getServerSettings();
                CertificateId certId = serverSettings.getCertificateId();
                if (certId != null) {
                    // Unlike addCertForExport, this put replaces any usage already stored for the
                    // id. For example, an id that is also the default SSL client cert ends up with
                    // only the SSL server usage.
                    uniqueCertIds.put( certId, ProfileConstant.SSL_SERVER_CERT.getValue());
                }
            }
        }
    }

    /**
     * For each certificate id, this collects usages across all local parties that authorize the
     * partner. Trust in a party's PSE adds a usage taken from the certificate's usage flags. Trust
     * in its transports PSE adds SSL client auth. The HashSet drops duplicates when several
     * communities trust the same certificate.
     */
    private void addPartnerUniqueCerts() {
        Collection<CertificateId> partyIds = party.getCertificateIds();
        for (CertificateId certId : partyIds) {
            Set<String> certUsages = new HashSet<String>();

            for (LocalParty lp : party.getAuthorizationLocalParties()) {

                try {
                    if (lp.getPse().isTrusted(certId)) {
                        ManagedX509Certificate mCert = ManagedX509Certificate.getInstance(certId);
                        // An "any" usage maps to both encrypting and signing. Encryption maps to
                        // encrypting and verification to signing. Anything else falls back to
                        // encrypting.
                        if (mCert.getUsage().isAny()) {
                            certUsages.add(ProfileConstant.ENCRYPTING.getValue());
                            certUsages.add(ProfileConstant.SIGNING.getValue());
                        } else if (mCert.getUsage().isEncryption()) {
                            certUsages.add(ProfileConstant.ENCRYPTING.getValue());
                        } else if (mCert.getUsage().isVerification()) {
                            certUsages.add(ProfileConstant.SIGNING.getValue());
                        } else {    //default
                            certUsages.add(ProfileConstant.ENCRYPTING.getValue());
                        }
                    }

                    if (lp.getTransportsPse().isTrusted(certId)) {
                        certUsages.add(ProfileConstant.SSL_CLIENT_AUTH.getValue());
                    }
                } catch (CertificateManagementException e) {
                    // A failure here skips only this community for this certificate; the rest are
                    // still checked.
                    details.warn("Error adding partner certificates to profile: " + certId, e);
                }
            }
            // The join order follows HashSet iteration, so it is not fixed. Example: {ENCRYPTING,
            // SIGNING} gives "a,b," and the trailing comma is then deleted, leaving "a,b". An
            // empty set stores null as the usage.
            StringBuilder certUsage = new StringBuilder();
            for ( String usage : certUsages) {
                certUsage.append(usage).append(",");
            }
            uniqueCertIds.put(certId,  (certUsage.length()>0) ? certUsage.deleteCharAt(certUsage.length()-1).toString() : null );
        }
    }

    /**
     * Ignores null ids. The first usage is stored as it is, and later usages for the same id are
     * appended after a comma without a duplicate check, so the same usage added twice would appear
     * twice.
     */
    private void addCertForExport(CertificateId certId, String usage) {
        if (certId == null) {
            return;
        }

        if (!uniqueCertIds.containsKey(certId)) {
            uniqueCertIds.put(certId, usage);
        } else {
            String existingUsage = uniqueCertIds.get(certId);
            existingUsage = existingUsage + "," + usage;
            uniqueCertIds.put(certId, existingUsage);
        }
    }

    /**
     * For non-local parties only. The public keys container is added even when the party has no
     * keys, and an EBICS reference element follows it when one exists. A failure building that
     * reference is only logged.
     */
    protected void buildPublicKeys() {
        // If this is the community then we will not export the public keys.
        if (party.isLocal())
        {
            return;
        }

        Element publicKeysElem = util.createCopElement(ProfileConstant.PUBLIC_KEYS);
        Collection<PublicKey> publicKeys = party.getPubicKeys();
        Iterator<PublicKey> iter = publicKeys.iterator();
        Element publicKeyElement;
        while(iter.hasNext()){
            publicKeyElement = util.createCopElement(ProfileConstant.PUBLIC_KEY);
            // Each key is fetched again by its object id string inside addPublicKeyElement, and
            // the element is appended whether or not that fetch succeeds.
            this.addPublicKeyElement(publicKeyElement, iter.next().getObjectIdAsString());
            publicKeysElem.add(publicKeyElement);
        }

        organizationProfileElement.add(publicKeysElem);

        if(this.party.getEbicsReference() != null) {
            try {
                Element ebicsRefElem = buildEbicsReferenceElement(this.party.getEbicsReference());
                organizationProfileElement.add(ebicsRefElem);
            } catch (Exception e) {
                logger.warn("Unable to export public key references!", e);
            }
        }

    }

    /**
     * Fills friendly name, usage, the key bytes and the hash. The stored key is Base64 that may
     * contain line breaks, so it is decoded and encoded again on a single line. If this fails
     * partway, a warning is recorded and the element keeps only the attributes set before the
     * failure.
     */
    private void addPublicKeyElement(Element publicKeyElement, String publicKeyId){

        try {
            PublicKey publicKey = PublicKey.getPublicKeyById(publicKeyId);

            // set the attributes
            publicKeyElement.addAttribute(ProfileConstant.PK_FFIENDLY_NAME.getValue(), publicKey.getFriendlyName());
            publicKeyElement.addAttribute(ProfileConstant.PK_KEY_USAGE.getValue(), publicKey.getUsage().getValue());

            byte[] decodedKey = Base64.decode(publicKey.getEncodedKey());


            //Re-encode the key without line breaks
            Element theKey = util.createCopElement(ProfileConstant.PK_PUBLIC_KEY, Base64.encodeWithoutLineSuffix(decodedKey));
            publicKeyElement.add(theKey);
            publicKeyElement.addAttribute(ProfileConstant.PK_HASH.getValue(), publicKey.getHash());

        } catch (PublicKeyException e) {
            details.warn("Error exporting public key: " + publicKeyId, e);
        } catch (IOException e) {
            details.warn("Error exporting public key: " + publicKeyId, e);
        }

    }

    @Override
    protected Collection<BusinessProtocol> getBusinessProtocols() {
        Collection<BusinessProtocol> bps;

        if (this.party instanceof LocalParty)
        {
            bps = ((LocalParty)this.party).getPublicBusinessProtocols();
        } else if(this.party instanceof SponsoredParty) {
            bps =  ((SponsoredParty)this.party).getPublicBusinessProtocols();
        } else
        {
            bps =  this.party.getBusinessProtocols();
        }

        return bps;
    }

    /**
     * Remote parties only. For each authorizing community, the partner's collaboration rules are
     * added when present. Metadata overrides are added only when they have child elements, and the
     * container is attached only if something was added.
     */
    private void buildCollaborationRulesElement()
    {
		if (isCommunityExportAsPartner) { // no collaboration rules
			return;
		}

		Element collabRules = util.createCopElement(ProfileConstant.COLLABORATION_RULES);

		// export all community collab rules for the party
        Collection<LocalParty> communities = party.getAuthorizationLocalParties();
        for (LocalParty lp : communities)
        {
			// A fresh exporter per call; a null result means that community has no rules for this
			// partner.
			Element collabRoot = new ExportCollaborationRules().exportPartnerCommunityCollabRules(lp.getId().toString(), party.getId().toString());
			if (collabRoot != null)
			{
				collabRules.add(collabRoot);
			}
        }

        // export the metadata overrides which are associated with this party.
        Element overrideRoot = new ExportCollaborationRules().exportPartnerMetadataOverrides(party.getId().toString());
        if (overrideRoot != null && overrideRoot.elements().size() != 0)
        {
        	collabRules.add(overrideRoot);
        }

		if (collabRules.hasContent())
		{
			organizationProfileElement.add(collabRules);
		}
	}

	/**
	 * Remote parties only, and only when the party has categories; each category becomes one
	 * element carrying its name.
	 */
	private void buildCategoriesElement()
	{
		if (isCommunityExportAsPartner) { // no categories
			return;
		}

		Collection<Category> categories = party.getCategories();
		if (categories.isEmpty()) {
			return;
		}

        Element categoriesElement = util.createCopElement(ProfileConstant.CATEGORIES);
        for (Category category : categories) {
            Element categoryElement = util.createCopElement(ProfileConstant.CATEGORY);
            categoryElement.addAttribute(ProfileConstant.NAME.getValue(), category.getName());
            categoriesElement.add(categoryElement);
		}
		organizationProfileElement.add(categoriesElement);
	}

	/**
	 * Exports the party's pre-processing steps from its messaging extension. Any exception is
	 * logged and the element is dropped, so a problem here never fails the profile.
	 */
	private void buildProcessingStepsElement() {
    	try {
    		Collection<ProcessingStep> processingSteps = MessagingExtension.forParty(this.party).getPreProcessingSteps();
    		if (processingSteps != null && !processingSteps.isEmpty()) {
	    		// The generated element is attached only when it has content.
	    		Element processingStepsElement = helper.exportProcessingStepElement(processingSteps, true);
	    		if (processingStepsElement.hasContent()) {
	    			organizationProfileElement.add(processingStepsElement);
	    		}
    		} else if (MessagingProfilesApi.areMessagingProfilesEnabled() && logger.isDebugEnabled()) {
    			logger.debug("No processing steps were exported for party " + party.getPartyName());
    		}
    	} catch (Exception e) {
    		// Catch the error so that the export continues
    		logger.error("Error adding Processing Steps elements to partner profile.  Those elements will not be included in the profile.", e);
    	}
	}

    /**
     * Add peer rules element
     */
    protected void buildPeerRules() {
    	// The check guards the cast below; other parties get no peer rules element.
    	if (!PeerNetwork.isRemotePeerParty(party)) {
    		return;
    	}

        RemotePeerParty remotePeerParty = (RemotePeerParty)party;
        Element peerRulesElement = util.createCopElement(ProfileConstant.PEER_RULES);
        // Attached before it is filled; the element is live, so the children added afterwards
        // still appear in the output.
        organizationProfileElement.add(peerRulesElement);

        // Twenty boolean children follow: enabled and viewed, then accept, auto-clone and relay
        // for partners, application delivery, application pickup, trading, EBICS users and CPA, in
        // this order.
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_IS_ENABLED, remotePeerParty.isPeerEnabled()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_IS_VIEWED, remotePeerParty.isRulesViewed()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_PARTNER_ACCEPT, remotePeerParty.isPartnerAccept()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_PARTNER_AUTOCLONE, remotePeerParty.isPartnerAutoClone()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_PARTNER_RELAY, remotePeerParty.isPartnerRelay()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_APPDELIV_ACCEPT, remotePeerParty.isIntDelAccept()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_APPDELIV_AUTOCLONE, remotePeerParty.isIntDelAutoClone()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_APPDELIV_RELAY, remotePeerParty.isIntDelRelay()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_APPPICKUP_ACCEPT, remotePeerParty.isIntPickAccept()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_APPPICKUP_AUTOCLONE, remotePeerParty.isIntPickAutoClone()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_APPPICKUP_RELAY, remotePeerParty.isIntPickRelay()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_TRADING_ACCEPT, remotePeerParty.isTradingPickAccept()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_TRADING_AUTOCLONE, remotePeerParty.isTradingPickAutoClone()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_TRADING_RELAY, remotePeerParty.isTradingPickRelay()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_EBICS_ACCEPT, remotePeerParty.isEbicsUsersAccept()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_EBICS_AUTOCLONE, remotePeerParty.isEbicsUsersAutoClone()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_EBICS_RELAY, remotePeerParty.isEbicsUsersRelay()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_CPA_ACCEPT, remotePeerParty.isCpaAccept()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_CPA_AUTOCLONE, remotePeerParty.isCpaAutoClone()));
        peerRulesElement.add(util.createCopElement(ProfileConstant.PEER_RULES_CPA_RELAY, remotePeerParty.isCpaRelay()));

    }

    /**
     * Override of the handle message attributes. This exports the message attributes
     * for filesystem, FTP and SFTP exchange points.
     *
     * @param ep exchange point to get the attributes from
     * @param transportElement To add to
     */
    @Override
    protected void handleMessageAttributes(ExchangePoint ep, Element transportElement){
    	Element messageAttributes = util.createCopElement(ProfileConstant.MESSAGE_ATTRIBUTES);
    	Element directoryMapping = util.createCopElement(ProfileConstant.DIRECTORY_MAPPINGS);

    	if (ep.isConsumer()){
    		Element fixed = util.createCopElement(ProfileConstant.FIXED_ATTRIBUTES);

    		// Each consumption metadata entry becomes an attribute element with both name and
    		// value.
    		Iterator<ConsumptionMetadata> it = ep.getConsumptionProps().getMetadata().iterator();
    		while (it.hasNext()){
    			ConsumptionMetadata metadata = it.next();

    			Element metadataElement = util.createCopElement(ProfileConstant.ATTRIBUTE);
    			metadataElement.addAttribute(ProfileConstant.NAME.getValue(), metadata.getName());
    			metadataElement.addAttribute(ProfileConstant.VALUE.getValue(), metadata.getValue());

    			fixed.add(metadataElement);
    		}

    		// Fixed attributes are added only when there is at least one metadata entry; an empty
    		// fixed element would be dropped by this check.
    		if (ep.getConsumptionProps().getMetadata().size()>0){
    			messageAttributes.add(fixed);
    		}
    	}

    	// The type tests form an else-if chain, so at most one hierarchy is exported and the first
    	// matching test wins. Every branch lists names in hierarchy order and adds the mappings
    	// only when the list is non-empty.
    	if (isFilesystemExchangePoint(ep)){
    		FileSystemExchangePoint fsEp = (FileSystemExchangePoint)ep;
    		Iterator<String> it = fsEp.getMetadataHierarchy().iterator();
    		while (it.hasNext()){
    			String metadata = it.next();

    			Element metadataElement = util.createCopElement(ProfileConstant.ATTRIBUTE);
    			metadataElement.addAttribute(ProfileConstant.NAME.getValue(), metadata);

    			directoryMapping.add(metadataElement);
    		}

    		if (fsEp.getMetadataHierarchy().size()>0){
    			messageAttributes.add(directoryMapping);
    		}
    	}
    	else if (isFtpExchangePoint(ep)){
    		FtpExchangePoint ftpEp = (FtpExchangePoint)ep;
    		Iterator<String> it = ftpEp.getMetadataHierarchy().iterator();
    		while (it.hasNext()){
    			String metadata = it.next();
    			Element metadataElement = util.createCopElement(ProfileConstant.ATTRIBUTE);
    			metadataElement.addAttribute(ProfileConstant.NAME.getValue(), metadata);

    			directoryMapping.add(metadataElement);
    		}

    		if (ftpEp.getMetadataHierarchy().size()>0){
    			messageAttributes.add(directoryMapping);
    		}
    	}
    	else if (isFtpsExchangePoint(ep)){
    		FtpsExchangePoint ftpsEp = (FtpsExchangePoint)ep;
    		Iterator<String> it = ftpsEp.getMetadataHierarchy().iterator();
    		while (it.hasNext()){
    			String metadata = it.next();
    			Element metadataElement = util.createCopElement(ProfileConstant.ATTRIBUTE);
    			metadataElement.addAttribute(ProfileConstant.NAME.getValue(), metadata);

    			directoryMapping.add(metadataElement);
    		}

    		if (ftpsEp.getMetadataHierarchy().size()>0){
    			messageAttributes.add(directoryMapping);
    		}
    	}
    	else if (isFtpServerExchangePoint(ep))
    	{
            if(logger.isDebugEnabled())
                logger.debug("Adding metadata hierarchy for ftp embedded exchange point");

            FtpEmbeddedServerExchangePoint ftpSerEp = (FtpEmbeddedServerExchangePoint)ep;
            Iterator<String> it = ftpSerEp.getMetadataHierarchy().iterator();
            while (it.hasNext())
            {
                String metadata = it.next();
                Element metadataElement = util.createCopElement(ProfileConstant.ATTRIBUTE);
                metadataElement.addAttribute(ProfileConstant.NAME.getValue(), metadata);

                directoryMapping.add(metadataElement);
            }

    		if (ftpSerEp.getMetadataHierarchy().size()>0)
    		{
    			messageAttributes.add(directoryMapping);
    		}
    	} else if(isSftpExchangePoint(ep)) {
    		if (logger.isDebugEnabled()) {
    			logger.debug("Adding metadata hierarchy for sftp exchange point");
    		}

    		SftpExchangePoint sftpEp = (SftpExchangePoint)ep;
    		Iterator<String> it = sftpEp.getMetadataHierarchy().iterator();
    		while (it.hasNext()) {
    			String metadata = it.next();
    			Element metadataElement = util.createCopElement(ProfileConstant.ATTRIBUTE);
    			metadataElement.addAttribute(ProfileConstant.NAME.getValue(), metadata);

    			directoryMapping.add(metadataElement);
    		}

    		if (sftpEp.getMetadataHierarchy().size()>0) {
    			messageAttributes.add(directoryMapping);
    		}
    	} else if(isSftpServerExchangePoint(ep)) {
    		if (logger.isDebugEnabled()) {
    			logger.debug("Adding metadata hierarchy for sftp embedded exchange point");
    		}

    		SftpServerExchangePoint sftpSEp = (SftpServerExchangePoint)ep;
    		Iterator<String> it = sftpSEp.getMetadataHierarchy().iterator();
    		while (it.hasNext()) {
    			String metadata = it.next();
    			Element metadataElement = util.createCopElement(ProfileConstant.ATTRIBUTE);
    			metadataElement.addAttribute(ProfileConstant.NAME.getValue(), metadata);

    			directoryMapping.add(metadataElement);
    		}

    		if (sftpSEp.getMetadataHierarchy().size()>0) {
    			messageAttributes.add(directoryMapping);
    		}
    	}


    	// Attached only when there is content. For example, a non-consumer OFTP point leaves the
    	// transport element unchanged.
    	if (messageAttributes.hasContent()	){
    		transportElement.add(messageAttributes);
    	}
    }

	/**
	 * For OFTP X.25 servers, only the network settings from the server settings are added to the
	 * transport element.
	 */
	@Override
	protected void addOftpX25ServerElements(OftpX25ServerExchangePoint ep, Element transportElement){
		addX25ServerNetworkSettings(ep.getServerSettings().getNetworkSettings(), transportElement);
	}

	/**
	 * For OFTP ISDN servers, only the network settings from the server settings are added to the
	 * transport element.
	 */
	@Override
	protected void addOftpIsdnServerElements(OftpIsdnServerExchangePoint ep, Element transportElement){
		addIsdnServerNetworkSettings(ep.getServerSettings().getNetworkSettings(), transportElement);
	}
}
