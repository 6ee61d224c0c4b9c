package com.elronor.collaboration.profile;
import com.elronor.collaboration.AS1;
import com.elronor.collaboration.AS2;
import com.elronor.collaboration.AS3;
import com.elronor.collaboration.ASx;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CXML;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.CredentialsException;
import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.Email;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.OFTP_1_3;
import com.elronor.collaboration.OFTP_2_0;
import com.elronor.collaboration.PGP;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.Pesit;
import com.elronor.collaboration.PrivateKeyCredentials;
import com.elronor.collaboration.RawMessageDelivery;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.X420;
import com.elronor.collaboration.X435;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateId;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Base for reading a party's interchange profile from XML. Business protocols are created per
 * transport, then any AS4 or web services preferences are applied in a later pass. Certificate ids
 * are gathered while reading and trusted only at the end through trustCertificates.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ImportInterchangeProfile {

    private static final Logger logger = Logger.getLogger(ImportInterchangeProfile.class);

    protected Party party;
    protected ImportExportDetails details;
    protected Element orgProfileElement;
    protected ProfileIoUtil util;

    /**  CertificateIds to be trusted in the local party's trading PSE.  */
    protected Set<CertificateId> certIds = new HashSet<CertificateId>();
    /**  CertificateIds to be trusted in the local party's transport PSE.  */
    protected Set<CertificateId> transportCertIds = new HashSet<CertificateId>();

    /** business protocols whose preferences element is applied after creation */
    protected Map<BusinessProtocol, Element> bizPreferencesCache = new HashMap<BusinessProtocol, Element>();
    
    /**
     * When true, addSecurity attaches integration X.509 credentials instead of the party's own.
     */
    protected boolean isIntegration = false;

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

}
