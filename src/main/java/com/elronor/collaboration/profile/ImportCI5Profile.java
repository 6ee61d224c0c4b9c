/*
 * Imports profiles in the CI5 format into the stored configuration: each transport element becomes
 * an exchange point bound to business protocols, and embedded servers, transport users, password
 * policies, EBICS users, bricks, public keys, routing ids, messaging ids and collaboration rules
 * are created or reused. The import methods share state: transportUsers maps profile user ids to
 * names for subdirectories and message security, consumptionProps gathers consumer exchange ids,
 * and per-transport fields such as existingExchange are set by importTransport. Servers and users
 * therefore have to be imported before transports, and importTransports before
 * addBizProtocolInfoToConsumptionProps and importPollingExchanges.
 */
package com.elronor.collaboration.profile;

import com.dalrolia.dmznode.ssh.SshKeyUtil;
import com.dalrolia.dmznode.PartialForwardingRule;
import com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CXMLMessageSecurity;
import com.elronor.collaboration.CXMLUser;
import com.elronor.collaboration.CXMLUserManager;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.Brick;
import com.elronor.collaboration.transport.BrickException;
import com.elronor.collaboration.transport.BrickManager;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointException;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ServerSettingsManager;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.api.ApiServerSettings;
import com.elronor.collaboration.transport.api.SecureApiExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiServerSettings;
import com.elronor.collaboration.transport.ebics.EbicsLocalExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsOrderType;
import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
import com.elronor.collaboration.transport.ebics.users.EbicsSubscription;
import com.elronor.collaboration.transport.ebics.users.EbicsUser;
import com.elronor.collaboration.transport.ebics.users.EbicsUserManager;
import com.elronor.collaboration.transport.email.EmailUser;
import com.elronor.collaboration.transport.email.EmailUserManager;
import com.elronor.collaboration.transport.ftp.server.FtpServerException;
import com.elronor.collaboration.transport.ftp.server.FtpServerSettings;
import com.elronor.collaboration.transport.ftp.server.FtpSubdirectory;
import com.elronor.collaboration.transport.ftp.server.FtpUser;
import com.elronor.collaboration.transport.ftp.server.FtpUserManager;
import com.elronor.collaboration.transport.ftp.server.FtpUserProxy;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerSettings;
import com.elronor.collaboration.transport.homedirectory.TransportUserHomeDirectory;
import com.elronor.collaboration.transport.homedirectory.TransportUserHomeDirectoryManager;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpsExchangePoint;
import com.elronor.collaboration.transport.http.AS4PollingExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerSettings;
import com.elronor.collaboration.transport.http.WebDAVExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVSubdirectory;
import com.elronor.collaboration.transport.http.WebDAVUser;
import com.elronor.collaboration.transport.http.WebDAVUserManager;
import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;
import com.elronor.collaboration.transport.mllp.AcknowledgementMode;
import com.elronor.collaboration.transport.mllp.MllpExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerSettings;
import com.elronor.collaboration.transport.mllp.MllpTlsExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsServerSettings;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpServerSettings;
import com.elronor.collaboration.transport.oftp.OftpSharedExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSServerSettings;
import com.elronor.collaboration.transport.oftp.OftpTcpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpServerSettings;
import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicy;
import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicyManager;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerSettings;
import com.elronor.collaboration.transport.pesit.PesitTLSExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSServerSettings;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerExchangePoint;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerSettings;
import com.elronor.collaboration.transport.sftp.server.SftpSubdirectory;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerSettings;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.collaboration.transport.ssh.server.SshUserManager;
import com.elronor.collaboration.transport.ssh.server.embedded.SshEmbeddedServerSettings;
import com.elronor.collaboration.transport.x400.RemoteMessageTransferAgent;
import com.elronor.collaboration.transport.x400.X400Address;
import com.elronor.collaboration.transport.x400.X400ExchangePoint;
import com.elronor.collaboration.transport.x400.X400SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X420ExchangePoint;
import com.elronor.collaboration.transport.x400.X420SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X435ExchangePoint;
import com.elronor.collaboration.transport.x400.X435SubsystemExchangePoint;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.certmgmt.PublicKey;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.UnitOfTime;
import com.elronor.util.codec.Base64;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.webservices.collaboration.ws.UsernameToken;
import com.elronor.webservices.collaboration.ws.WSBPUser;
import com.elronor.webservices.collaboration.ws.WSBPUserException;
import com.elronor.webservices.collaboration.ws.WSBPUserManager;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Shared import of the profiles written in the current (CI5) profile format: the transports with
 * their embedded servers and transport users, secondary routing ids, messaging ids and the
 * collaboration rules of a party. The community and partner importers extend it and override the
 * per-transport steps where they need more.
 */
public abstract class ImportCI5Profile extends ImportInterchangeProfile {

    private static final Logger logger = Logger.getLogger(ImportCI5Profile.class);

    /** password for the encrypted content of the profile */
    protected String password;

    /** EBICS subscriptions read with the EBICS users, keyed by the routing id of the partner */
    protected Map<String, List<EbicsSubscription>> cachedEbicsSubscriptions =
        new HashMap<String, List<EbicsSubscription>>();

    public ImportCI5Profile() {
        super();
    }

    public ImportCI5Profile(Element rootElement, File importFile, String importPartyType, String expectedRootElementName)
            throws DocumentException {
        super(rootElement, importFile, importPartyType, expectedRootElementName);
    }

    public ImportCI5Profile(InputStream importStream, File importFile, String importPartyType, String expectedRootElementName)
            throws DocumentException, IOException {
        super(importStream, importFile, importPartyType, expectedRootElementName);
    }

    /**
     * Reads the username token type and the outbound user of a webservices or AS4 element into
     * the message security.
     */
    public static void readWSUsernameToken(Element root, WebservicesMessageSecurity msgSecurity, ProfileIoUtil util) {
        // Static, so it needs the caller's ProfileIoUtil; a null element or null security leaves
        // everything unchanged.
        if (root == null || msgSecurity == null) {
            return;
        }
        String token = util.getChildElementTextTrim(root, ProfileConstant.WS_USERNAME_TOKEN, false);
        // Only a non-blank token type is applied; the text must be one that UsernameToken.valueOf
        // accepts, and an IllegalArgumentException becomes a warning instead of aborting the
        // import.
        if (!StringUtils.isBlank(token)) {
            try {
                msgSecurity.setUsernameToken(UsernameToken.valueOf(token));
            } catch (IllegalArgumentException e) {
                util.warn("Unknown username token type [" + token + "] not imported");
            }
        }
        // Without an outbound user element the token type set above stays and the credentials are
        // left as they were.
        Element outboundUser = root.element(ProfileConstant.WS_OUTBOUND_USER.getValue());
        if (outboundUser == null) {
            return;
        }
        String user = util.getChildElementTextTrim(outboundUser, ProfileConstant.USERNAME, false);
        // A non-blank user replaces the credentials with a one-entry list, so any outbound
        // credentials held before are dropped; a blank user name keeps them.
        if (!StringUtils.isBlank(user)) {
            List<UsernamePasswordCredentials> credentials = new ArrayList<UsernamePasswordCredentials>();
            credentials.add(new UsernamePasswordCredentials(user, util.getPassword(outboundUser)));
            msgSecurity.setCredentials(credentials);
        }
    }

    // ------------------------------------------------------------------ party level

    /**
     * Adds the contact to the party, replacing a contact of the same name.
     */
    protected void updateOrAddContact(Party party, Contact contact) {
        // The party's list is copied and written back through setContacts, so the party only sees
        // the change through its setter.
        List<Contact> contacts = new ArrayList<Contact>(party.getContacts());
        updateOrAddContact(contacts, contact);
        party.setContacts(contacts);
    }

    /**
     * Replaces the contact of the same name in the list, or adds the contact when there is none.
     */
    protected void updateOrAddContact(List<Contact> contacts, Contact contact) {
        // Names are compared with the null-safe StringUtils.equals, so two unnamed contacts match
        // each other; only the first match is replaced, and duplicates already in the list stay.
        for (int i = 0; i < contacts.size(); i++) {
            if (StringUtils.equals(contacts.get(i).getName(), contact.getName())) {
                contacts.set(i, contact);
                return;
            }
        }
        // No contact of that name: the new one goes to the end of the list.
        contacts.add(contact);
    }

    /**
     * Adds the secondary routing ids of the profile to the party; the primary one is read with
     * the party. The export writes them beside the organization profile, under the root.
     */
    protected void importSecondaryRoutingIds() {
        // The root element is searched first; a profile without the element there falls back to
        // the organization profile element.
        Element secondaryIds = rootElement == null ? null
            : rootElement.element(ProfileConstant.SECONDARY_ROUTING_IDS.getValue());
        if (secondaryIds == null && orgProfileElement != null) {
            secondaryIds = orgProfileElement.element(ProfileConstant.SECONDARY_ROUTING_IDS.getValue());
        }
        // Without a party there is nothing to add the ids to, so they are passed over without a
        // warning.
        if (secondaryIds == null || party == null) {
            return;
        }
        for (Object obj : secondaryIds.elements(ProfileConstant.SECONDARY_ROUTING_ID.getValue())) {
            Element idElement = (Element) obj;
            String id = idElement.getTextTrim();
            // Blank entries are skipped without a warning.
            if (StringUtils.isBlank(id)) {
                continue;
            }
            // A duplicate is decided by id text alone, whatever its type: an id the party already
            // holds under another type is still reported and not added.
            boolean present = false;
            for (RoutingId routingId : party.getRoutingIds()) {
                if (id.equals(routingId.getId())) {
                    present = true;
                    break;
                }
            }
            if (present) {
                details.warn("Routing id [" + id + "] already belongs to " + party.getPartyName() + ", not added again");
                continue;
            }
            // The type attribute goes through trimToNull, so a missing, empty or whitespace type
            // is stored as null.
            party.addRoutingId(new RoutingId(
                StringUtils.trimToNull(idElement.attributeValue(ProfileConstant.TYPE.getValue())), id));
            details.info("Added secondary routing id: " + id);
        }
    }

    /**
     * Imports the messaging ids of the profile for the party.
     */
    protected void importMessagingIds() {
        try {
            // A PartyManagerException only yields a warning, so the rest of the profile import
            // goes on without the messaging ids.
            new ImportMessagingIds().importMessagingIds(util, orgProfileElement, party, details, importMode);
        } catch (PartyManagerException e) {
            details.warn("Unable to import the messaging ids of " + partyName, e);
        }
    }

    /**
     * Imports the collaboration rules the communities hold for the imported partner, and its
     * metadata overrides.
     */
    protected void importCollaborationRules(Element collabRules) {
        // This overload handles metadata overrides and partner-community rules; partner-delivery
        // rules need an exchange and go through the overload taking an ExchangePoint, and any
        // other type value is passed over.
        if (collabRules == null || party == null) {
            return;
        }
        for (Object obj : collabRules.elements(ProfileConstant.COLLABORATION_RULES.getValue())) {
            Element root = (Element) obj;
            String type = root.attributeValue(ProfileConstant.TYPE.getValue());
            // A fresh importer is made for each rules element, with the shared util and
            // importMode.
            ImportCollaborationRules importer = new ImportCollaborationRules(util, importMode);
            if (ProfileConstant.METADATA_OVERRIDE_TYPE.getValue().equals(type)) {
                // Metadata overrides need no community, only the partner's id as a string.
                importer.importPartnerMetadataOverrides(root, party.getId().toString());
            } else if (ProfileConstant.PARTNER_COMMUNITY_TYPE.getValue().equals(type)) {
                // getCommunity has already warned when the community is missing or its lookup
                // failed, so null just skips this element.
                Party community = getCommunity(root);
                if (community != null) {
                    importer.importPartnerCommunityCollabRules(root, community.getId().toString(),
                        party.getId().toString());
                }
            }
        }
    }

    /**
     * Imports the collaboration rules the communities hold for a delivery exchange of the
     * imported partner.
     */
    protected void importCollaborationRules(Element collabRules, ExchangePoint ep) {
        // Called per transport by completeImportedTransport with the transport's own rules
        // element; only partner-delivery elements are used, and they are stored against the
        // exchange's id string.
        if (collabRules == null || party == null || ep == null) {
            return;
        }
        for (Object obj : collabRules.elements(ProfileConstant.COLLABORATION_RULES.getValue())) {
            Element root = (Element) obj;
            if (!ProfileConstant.PARTNER_DELIVERY_TYPE.getValue().equals(root.attributeValue(ProfileConstant.TYPE.getValue()))) {
                continue;
            }
            Party community = getCommunity(root);
            if (community != null) {
                new ImportCollaborationRules(util, importMode).importPartnerDeliveryCollabRules(root,
                    community.getId().toString(), party.getId().toString(), ep.getIdAsString());
            }
        }
    }

    /**
     * Looks the community up by the COMMUNITY_ATT name; both a missing community and a lookup
     * failure give a warning and null, so callers only test for null.
     */
    private Party getCommunity(Element collabRoot) {
        String communityName = collabRoot.attributeValue(ProfileConstant.COMMUNITY_ATT.getValue());
        try {
            Party community = PartyManagerFactory.getPartyManager().getPartyByName(communityName);
            if (community == null) {
                details.warn("Collaboration rules of community [" + communityName
                    + "] not imported, the community does not exist");
            }
            return community;
        } catch (PartyManagerException e) {
            details.warn("Collaboration rules of community [" + communityName + "] not imported", e);
            return null;
        }
    }

    /**
     * The communities the imported partner is authorized for; none unless a subclass knows them.
     */
    protected Collection<String> getAuthorizedCommunityNames() {
        // A new empty list on each call; subclasses that know the communities override it.
        return new ArrayList<String>(0);
    }

    // ------------------------------------------------------------------ transports

    /**
     * Imports every transport of the profile. A consumer's exchange id is kept so that
     * addBizProtocolInfoToConsumptionProps can complete its consumption properties.
     */
    protected void importTransports() throws ProfileException {
        // A profile without a transports element imports none and opens no transaction.
        Element transports = orgProfileElement.element(ProfileConstant.TRANSPORTS.getValue());
        if (transports == null) {
            return;
        }
        // all transports are saved together or not at all
        boolean ownTransaction = !getEntityManager().getTransaction().isActive();
        if (ownTransaction) {
            getEntityManager().getTransaction().begin();
        }
        boolean done = false;
        try {
            importTransportElements(transports);
            if (ownTransaction) {
                getEntityManager().getTransaction().commit();
            }
            // done is set only after the commit, so a failure while importing or committing
            // reaches the rollback below while the exception still propagates.
            done = true;
        } finally {
            // The rollback runs only for a transaction this method opened and that is still
            // active; a caller's transaction is never rolled back here.
            if (!done && ownTransaction && getEntityManager().getTransaction().isActive()) {
                getEntityManager().getTransaction().rollback();
            }
        }
    }

    private void importTransportElements(Element transports) throws ProfileException {
        // Transport children are handled in document order, so a polling transport is checked
        // against the exchanges that exist at that point.
        for (Object obj : transports.elements()) {
            Element transportElement = (Element) obj;
            // A polling transport whose polled exchange does not exist yet by friendly name is set
            // aside for importPollingExchanges instead of failing; whether a found exchange has
            // the right class is only checked when it is imported.
            if (isPollingTransport(transportElement.getName()) && !isPolledExchangePresent(transportElement)) {
                // the partner that owns the polled exchange comes later in the import
                pollingExchangesToImportLater.add(transportElement);
                continue;
            }
            BusinessProtocol[] bps;
            try {
                // importTransport also sets isIntegration, isConsumer and existingExchange, and
                // completeImportedTransport reads existingExchange right after, so the two calls
                // must stay paired for each element.
                bps = importTransport(transportElement);
            } catch (ExchangePointException e) {
                // One failing transport ends the loop; with the transaction of importTransports,
                // none of the transports is then saved.
                throw new ProfileException("Unable to import transport "
                    + getNiceTransportName(transportElement.getName()) + ": " + e.getMessage(), e);
            }
            completeImportedTransport(transportElement, bps);
        }
    }

    /**
     * Gives the party the protocols of an imported transport and applies its consumption
     * properties, preferences, message attributes and collaboration rules.
     */
    private void completeImportedTransport(Element transportElement, BusinessProtocol[] bps) throws ProfileException {
        // An empty result, as from an unknown or skipped transport, or protocols without an
        // exchange point, gets no further processing; the first protocol's exchange stands for the
        // whole transport.
        if (bps == null || bps.length == 0 || bps[0].getExchangePoint() == null) {
            return;
        }
        // a new trading protocol joins the party, a community's as a public one; one that
        // replaced a stored protocol already has its owner
        for (BusinessProtocol bp : bps) {
            // The test runs per protocol, so one result can mix new protocols, which join the
            // party here, with stored ones that already have an owner.
            if (party != null && !bp.isIntegration() && bp.getOwningParty() == null) {
                if (party instanceof LocalParty) {
                    ((LocalParty) party).addPublicBusinessProtocol(bp);
                } else {
                    party.addBusinessProtocol(bp);
                }
            }
        }
        ExchangePoint ep = bps[0].getExchangePoint();
        // Consumer exchange ids are kept as strings so addBizProtocolInfoToConsumptionProps can
        // load the exchanges again once their protocols are stored.
        if (ep.isConsumer()) {
            consumptionProps.add(ep.getIdAsString());
        }
        // the party's own exchanges, but not a stored one that IGNORE keeps; a community's
        // party-less integration exchanges get them in importExchangePointCommon
        if (party != null && ep != existingExchange) {
            importGenericTransportPrefs(transportElement, ep);
        }
        // Metadata mapping and collaboration rules run for every exchange reaching this point,
        // including a kept existing one and party-less ones.
        handleMetaDataMapping(ep, transportElement);
        // The transport's own COLLABORATION_RULES child is passed; the overload returns at once
        // when it is absent.
        importCollaborationRules(transportElement.element(ProfileConstant.COLLABORATION_RULES.getValue()), ep);
    }

    /**
     * Imports one transport element by its name; unknown transports are reported and skipped.
     */
    protected BusinessProtocol[] importTransport(Element transportElement) throws ExchangePointException {
        // Dispatch is by exact element name through is; each branch returns, so one importer runs
        // per element, and an element matching no branch reaches the warning at the end.
        String name = transportElement.getName();
        boolean integration = util.getAttributeBoolValue(transportElement, ProfileConstant.IS_INTEGRATION_ATT, false);
        boolean consumer = util.getAttributeBoolValue(transportElement, ProfileConstant.IS_CONSUMER, false);
        // The flags are also stored in the isIntegration and isConsumer fields, so code reading
        // those fields sees the current transport's values.
        isIntegration = integration;
        isConsumer = consumer;
        // the client helpers take a consumer as a pickup without a party; a party's trading pickup
        // is bound to its protocols as a delivery is, and gets its consumption properties after
        boolean pickup = consumer && party == null;
        // an exchange of the same name that the imported one may replace, see processExchangePoints
        existingExchange = ExchangePointManager.getInstance().getExchangePointByFriendlyName(
            transportElement.attributeValue(ProfileConstant.FRIENDLY_NAME.getValue()));

        // The HTTP and AS4 CI elements are passed as embedded (true): importHttpDeliveryExchange
        // refuses the AS4 one with a warning and builds a client exchange for the HTTP one.
        if (is(name, ProfileConstant.HTTP_TRANSPORT_CI) || is(name, ProfileConstant.AS4_TRANSPORT_CI)) {
            return importHttpDeliveryExchange(transportElement, true, false);
        } else if (is(name, ProfileConstant.HTTP_TRANSPORT) || is(name, ProfileConstant.AS4_HTTP_TRANSPORT)
            || is(name, ProfileConstant.AS4_HTTPS_TRANSPORT)) {
            // The plain HTTP and both AS4 client forms share one importer; buildHttpExchangePoint
            // tells them apart again by element name.
            return importHttpDeliveryExchange(transportElement, false, false);
        } else if (is(name, ProfileConstant.API_TRANSPORT)) {
            return importHttpDeliveryExchange(transportElement, false, true);
        } else if (is(name, ProfileConstant.APISERVER_TRANSPORT)) {
            return importApiServerDeliveryExchange(transportElement, true);
        } else if (is(name, ProfileConstant.AS4_POLLING_HTTP_TRANSPORT)) {
            return importAS4PollingDeliveryExchange(transportElement);
        } else if (is(name, ProfileConstant.SMTP_TRANSPORT_CI)) {
            return importSmtpDeliveryExchange(transportElement, true);
        } else if (is(name, ProfileConstant.SMTP_TRANSPORT)) {
            return importSmtpDeliveryExchange(transportElement, false);
        } else if (is(name, ProfileConstant.FTP_TRANSPORT_CI)) {
            // Embedded server forms get the raw consumer flag, while the FTP, SFTP, file, JMS, XIB
            // and MQ client forms get pickup; for example, a consumer element imported with a
            // party gives pickup false, so that client exchange is bound like a delivery.
            return importEmbeddedFtpServerDeliveryExchange(transportElement, integration, consumer);
        } else if (is(name, ProfileConstant.FTP_TRANSPORT)) {
            return importFtpCommon(transportElement, integration, pickup, null, null, party);
        } else if (is(name, ProfileConstant.SFTP_TRANSPORT_CI)) {
            return importEmbeddedSftpServerDeliveryExchange(transportElement, integration, consumer);
        } else if (is(name, ProfileConstant.SFTP_TRANSPORT)) {
            return importSftpDeliveryExchange(transportElement, integration, pickup);
        } else if (is(name, ProfileConstant.FILE_TRANSPORT)) {
            return importFileSystemCommon(transportElement, integration, pickup, null, null, party);
        } else if (is(name, ProfileConstant.JMS_TRANSPORT)) {
            return importJMSDeliveryExchange(transportElement, integration, pickup);
        } else if (is(name, ProfileConstant.XIB_TRANSPORT)) {
            // XIB uses the JMS importer with isXib set to true.
            return importJMSDeliveryExchange(transportElement, true, integration, pickup);
        } else if (is(name, ProfileConstant.ASYNC_JMS_TRANSPORT)) {
            return importAsynchronousJmsDeliveryExchange(transportElement, integration, consumer);
        } else if (is(name, ProfileConstant.ASYNC_XIB_TRANSPORT)) {
            // The asynchronous XIB form reaches the same builder as asynchronous JMS, which picks
            // the XIB class by element name.
            return importAsynchronousXibDeliveryExchange(transportElement, integration, consumer);
        } else if (is(name, ProfileConstant.MQSERIES_TRANSPORT) || is(name, ProfileConstant.MQSERIES_SSL_TRANSPORT)) {
            return importMQDeliveryExchange(transportElement, integration, pickup);
        } else if (is(name, ProfileConstant.WEBDAV_TRANSPORT_CI)) {
            return importWebDAVServerDeliveryExchange(transportElement, integration, consumer);
        } else if (is(name, ProfileConstant.WEBDAV_TRANSPORT)) {
            return importWebDAVDeliveryExchange(transportElement, integration, consumer);
        } else if (is(name, ProfileConstant.MLLP_TRANSPORT_CI) || is(name, ProfileConstant.MLLP_TLS_TRANSPORT_CI)) {
            // Both embedded MLLP forms share one importer, which chooses the TLS class by element
            // name.
            return importMllpServerDeliveryExchange(transportElement, integration, consumer);
        } else if (is(name, ProfileConstant.OFTP_TRANSPORT_CI)) {
            return importEmbeddedOftpServerDeliveryExchange(transportElement);
        } else if (is(name, ProfileConstant.OFTP_TRANSPORT)) {
            return importOftpDeliveryExchange(transportElement);
        } else if (is(name, ProfileConstant.MLLP_TRANSPORT) || is(name, ProfileConstant.MLLP_TLS_TRANSPORT)) {
            return importMllpDeliveryExchange(transportElement, integration, consumer);
        } else if (is(name, ProfileConstant.OFTP_POLLING_TRANSPORT)) {
            return importOftpPollingDeliveryExchange(transportElement);
        } else if (is(name, ProfileConstant.OFTP_SHARED_TRANSPORT)) {
            return importOftpSharedDeliveryExchange(transportElement);
        } else if (is(name, ProfileConstant.EBICS_TRANSPORT)) {
            return importEbicsDeliveryExchange(transportElement);
        } else if (is(name, ProfileConstant.EBICS_POLLING_TRANSPORT)) {
            return importEbicsPollingDeliveryExchange(transportElement);
        } else if (is(name, ProfileConstant.PESIT_TRANSPORT_CI)) {
            return importEmbeddedPeSITServerDeliveryExchange(transportElement);
        } else if (is(name, ProfileConstant.PESIT_TRANSPORT)) {
            return importPeSITDeliveryExchange(transportElement);
        } else if (is(name, ProfileConstant.PESIT_POLLING_TRANSPORT)) {
            return importPeSITPollingDeliveryExchange(transportElement);
        } else if (is(name, ProfileConstant.X420_SUBSYSTEM_TRANSPORT_CI)) {
            return importEmbeddedX420SubsystemDeliveryExchange(transportElement);
        } else if (is(name, ProfileConstant.X435_SUBSYSTEM_TRANSPORT_CI)) {
            return importEmbeddedX435SubsystemDeliveryExchange(transportElement);
        } else if (is(name, ProfileConstant.X420_TRANSPORT) || is(name, ProfileConstant.X435_TRANSPORT)) {
            // For a community both X.400 elements become embedded subsystem exchanges, for any
            // other party type partner exchanges; for example X420_TRANSPORT with importPartyType
            // COMMUNITY_PARTY goes to importEmbeddedX420SubsystemDeliveryExchange.
            if (COMMUNITY_PARTY.equals(importPartyType)) {
                return is(name, ProfileConstant.X420_TRANSPORT)
                    ? importEmbeddedX420SubsystemDeliveryExchange(transportElement)
                    : importEmbeddedX435SubsystemDeliveryExchange(transportElement);
            }
            return importX400DeliveryExchange(transportElement);
        } else if (is(name, ProfileConstant.PLUGGABLE_TRANSPORT_CI)) {
            return importPluggableDeliveryExchange(transportElement);
        } else if (is(name, ProfileConstant.PLUGGABLE_SERVER_TRANSPORT_CI)) {
            return importPluggableServerDeliveryExchange(transportElement);
        } else if (is(name, ProfileConstant.B2BI_TRANSPORT)) {
            return importB2BiExchange(transportElement, integration);
        }
        // An empty array rather than null, so completeImportedTransport simply skips it.
        details.warn("Unknown transport not imported: " + name);
        return new BusinessProtocol[0];
    }

    /**
     * Applies the message attributes of the transport to the imported exchange; none unless a
     * subclass reads them.
     */
    protected void handleMetaDataMapping(ExchangePoint ep, Element transportElement) {
    }

    /**
     * Exact, case-sensitive comparison of an element name with the constant's value.
     */
    private static boolean is(String name, ProfileConstant constant) {
        return constant.getValue().equals(name);
    }

    /**
     * Binds the exchange point to the business protocols that reference the transport, then
     * stores it. A client consumer only gets its RAW consumption properties; an embedded server
     * carries the protocols of its owner in either direction.
     */
    protected BusinessProtocol[] bindAndProcess(ExchangePoint pt, Element transportElement,
        boolean isIntegration, boolean isConsumer) {
        // A consumer without consumption properties gets RAW ones; properties already set, for
        // instance by importClientCommon or importServerCommon, are kept because of the null test.
        if (isConsumer && pt.getConsumptionProps() == null) {
            addRawConsumptionProperties(pt);
        }
        // Protocols are bound for every non-consumer and for any server exchange even when it
        // consumes; a client consumer stays unbound. They are found by the element's TRANSPORT_ID
        // attribute, with RAW_PROTOCOL's value passed for integration and null otherwise.
        if (!isConsumer || pt instanceof ServerExchangePoint) {
            BusinessProtocol[] bps = getBizProtocols(
                transportElement.attributeValue(ProfileConstant.TRANSPORT_ID.getValue()),
                isIntegration ? ProfileConstant.RAW_PROTOCOL.getValue() : null);
            addExchangePointToBusinessProtocols(pt, bps, isIntegration);
        }
        // The stored result comes from processExchangePoints with details and importMode, and its
        // protocols are what completeImportedTransport then works on.
        return processExchangePoints(pt, details, importMode);
    }

    /**
     * Sets the integration and consumer flags, the user name, password and socket security of a
     * client exchange point.
     */
    private void importClientCommon(ExchangePoint pt, Element transportElement, boolean isIntegration, boolean isConsumer) {
        // The friendly name is handled first, before the flags and the security.
        retrieveAndSetFriendlyNameIfNotSet(transportElement, pt, details);
        pt.setIntegration(isIntegration);
        if (isConsumer && pt.getConsumptionProps() == null) {
            addRawConsumptionProperties(pt);
        }
        // User name, password and socket security are read from the transport element and applied
        // for the current party through addSecurity.
        addSecurity(pt, util.getChildElementTextTrim(transportElement, ProfileConstant.USERNAME, false),
            util.getPassword(transportElement), SocketSecurity.getInstance(transportElement), party);
    }

    protected HttpExchangePoint buildHttpExchangePoint(Element transportElement) {
        // Short form for a non-API exchange.
        return buildHttpExchangePoint(transportElement, false);
    }

    /**
     * Builds an HTTP(S), AS4 or API client exchange point; HTTPS when the element has socket
     * security.
     */
    protected HttpExchangePoint buildHttpExchangePoint(Element transportElement, boolean isApi) {
        String name = transportElement.getName();
        // Presence of the SOCKET_SECURITY child decides HTTPS only in the plain HTTP branch; the
        // API and AS4 classes are chosen by flag or element name regardless of it.
        boolean isHttps = transportElement.element(ProfileConstant.SOCKET_SECURITY.getValue()) != null;
        HttpExchangePoint pt;
        if (isApi) {
            SecureApiExchangePoint api = new SecureApiExchangePoint();
            api.setSendPayloadUrl(util.getAttributeBoolValue(transportElement, ProfileConstant.SEND_PAYLOAD_URL, false));
            pt = api;
        } else if (is(name, ProfileConstant.AS4_HTTP_TRANSPORT)) {
            AS4HttpExchangePoint as4 = new AS4HttpExchangePoint();
            // A blank MPC attribute becomes null through trimToNull.
            as4.setMpc(StringUtils.trimToNull(transportElement.attributeValue(ProfileConstant.MPC.getValue())));
            pt = as4;
        } else if (is(name, ProfileConstant.AS4_HTTPS_TRANSPORT)) {
            AS4HttpsExchangePoint as4 = new AS4HttpsExchangePoint();
            as4.setMpc(StringUtils.trimToNull(transportElement.attributeValue(ProfileConstant.MPC.getValue())));
            pt = as4;
        } else {
            pt = isHttps ? new HttpsExchangePoint() : new HttpExchangePoint();
        }
        boolean integration = util.getAttributeBoolValue(transportElement, ProfileConstant.IS_INTEGRATION_ATT, false);
        boolean consumer = util.getAttributeBoolValue(transportElement, ProfileConstant.IS_CONSUMER, false);
        // The URL is looked up with the element's TRANSPORT_ID; when getUrl gives null the
        // exchange keeps its own URL.
        URL url = getUrl(transportElement, transportElement.attributeValue(ProfileConstant.TRANSPORT_ID.getValue()));
        if (url != null) {
            pt.setUrl(url.toString());
        }
        // importClientCommon runs after the URL is set and before the timeouts and flags.
        importClientCommon(pt, transportElement, integration, consumer);
        // Each value falls back to the exchange's current one when the attribute is missing, so
        // the defaults of the exchange class survive a sparse profile.
        pt.setConnectTimeout(util.getAttributeSecsValue(transportElement, ProfileConstant.CONNECT_TIMEOUT_SECS, pt.getConnectTimeout()));
        pt.setReadTimeout(util.getAttributeSecsValue(transportElement, ProfileConstant.READ_TIMEOUT_SECS, pt.getReadTimeout()));
        pt.setResponseTimeout(util.getAttributeSecsValue(transportElement, ProfileConstant.RESPONSE_TIMEOUT_SECS, pt.getResponseTimeout()));
        pt.setSendChunked(util.getAttributeBoolValue(transportElement, ProfileConstant.SEND_CHUNKED, pt.isSendChunked()));
        pt.setAttemptRestarts(util.getAttributeBoolValue(transportElement, ProfileConstant.ATTEMPT_RESTARTS, pt.isAttemptRestarts()));
        pt.set102ProcessingEnabled(util.getAttributeBoolValue(transportElement, ProfileConstant.ENABLE_102, pt.is102ProcessingEnabled()));
        pt.setCustomType(util.getAttributeIntValue(transportElement, ProfileConstant.CUSTOM_TYPE_GATEWAY, pt.getCustomType()));
        return pt;
    }

    /**
     * Imports an HTTP delivery. A partner reaches the embedded HTTP server of a community exported
     * as a partner at its URL; the embedded AS4 form is left to the subclasses, which know the
     * server the profile's owner runs.
     */
    protected BusinessProtocol[] importHttpDeliveryExchange(Element transportElement, boolean isCi4Embedded, boolean isApi)
        throws ExchangePointException {
        // The warning names the party type and friendly name, and the empty result makes
        // completeImportedTransport skip the element.
        if (isCi4Embedded && is(transportElement.getName(), ProfileConstant.AS4_TRANSPORT_CI)) {
            details.warn("Embedded HTTP server transport not imported for " + importPartyType + ": "
                + transportElement.attributeValue(ProfileConstant.FRIENDLY_NAME.getValue()));
            return new BusinessProtocol[0];
        }
        HttpExchangePoint pt = buildHttpExchangePoint(transportElement, isApi);
        // The integration and consumer flags are taken back from the built exchange, where
        // importClientCommon set them from the element's attributes.
        return bindAndProcess(pt, transportElement, pt.isIntegration(), pt.isConsumer());
    }

    /**
     * Builds an API server exchange on the API server that the transport references; the profile
     * holds no path, so the exchange takes the default one. The server comes before the name, as
     * a generated name reads the exchange's URL, which is the server's.
     */
    protected ApiServerExchangePoint buildApiServerExchangePoint(Element transportElement) throws ExchangePointException {
        ApiServerExchangePoint ep = new ApiServerExchangePoint();
        // An API server exchange is always integration and always gets RAW consumption properties,
        // whatever the element says.
        ep.setIntegration(true);
        addRawConsumptionProperties(ep);
        ep.setPath(ApiServerExchangePoint.DEFAULT_PATH);
        // A missing or wrongly typed server reference throws ExchangePointException, which
        // importTransportElements turns into a ProfileException.
        ep.setServerSettings((ApiServerSettings) findServerSettingsForExchange(transportElement, ep, ApiServerSettings.class));
        retrieveAndSetFriendlyNameIfNotSet(transportElement, ep, details);
        return ep;
    }

    protected BusinessProtocol[] importApiServerDeliveryExchange(Element transportElement, boolean isApi)
        throws ExchangePointException {
        // No protocols are bound through bindAndProcess here; the exchange goes straight to
        // processExchangePoints.
        return processExchangePoints(buildApiServerExchangePoint(transportElement), details, importMode);
    }

    /**
     * Imports an AS4 polling exchange, which polls the named exchange of a partner.
     */
    protected BusinessProtocol[] importAS4PollingDeliveryExchange(Element transportElement) {
        AS4PollingExchangePoint pt = new AS4PollingExchangePoint();
        retrieveAndSetFriendlyNameIfNotSet(transportElement, pt, details);
        pt.setMpc(StringUtils.trimToNull(transportElement.attributeValue(ProfileConstant.MPC.getValue())));
        // The partner name only appears in the warning.
        String partnerName = transportElement.attributeValue(ProfileConstant.PARTNER.getValue());
        String polledName = transportElement.attributeValue(ProfileConstant.POLLED_EXCHANGE.getValue());
        ExchangePoint polled = ExchangePointManager.getInstance().getExchangePointByFriendlyName(polledName);
        // The polled exchange must exist and be an HttpExchangePoint; null or another class skips
        // the import with an empty result.
        if (!(polled instanceof HttpExchangePoint)) {
            details.warn("AS4 polling exchange not imported, the exchange [" + polledName + "] of partner ["
                + partnerName + "] does not exist");
            return new BusinessProtocol[0];
        }
        pt.setRemoteAS4ExchangePoint((HttpExchangePoint) polled);
        // Always handled as a consumer: RAW consumption properties are added and no protocols are
        // bound.
        addRawConsumptionProperties(pt);
        return processExchangePoints(pt, details, importMode);
    }

    /**
     * Imports an SMTP delivery: a partner's SmtpTransportCi names no host, so its delivery goes
     * through the global SMTP server; the community's embedded form is left to its importer.
     */
    protected BusinessProtocol[] importSmtpDeliveryExchange(Element transportElement, boolean isEmbedded)
        throws ExchangePointException {
        SmtpExchangePoint pt = new SmtpExchangePoint();
        boolean integration = util.getAttributeBoolValue(transportElement, ProfileConstant.IS_INTEGRATION_ATT, false);
        String host = util.getChildElementTextTrim(transportElement, ProfileConstant.HOST, false);
        // -1 stands for a missing port.
        int port = util.getChildElementIntValue(transportElement, ProfileConstant.PORT, -1);
        if (!StringUtils.isBlank(host)) {
            // the profile names a host only for an exchange of its own SMTP server
            pt.setUseGlobalSmtp(false);
            pt.setHost(host);
            // A port is applied only together with a host and only when positive, so 0 or a
            // missing port keeps the exchange's default.
            if (port > 0) {
                pt.setPort(port);
            }
        }
        pt.setMailTo(util.getChildElementTextTrim(transportElement, ProfileConstant.RECIPIENT, true));
        // Always registered as a non-consumer, whatever IS_CONSUMER says.
        importClientCommon(pt, transportElement, integration, false);
        pt.setConnectTimeout(util.getAttributeSecsValue(transportElement, ProfileConstant.CONNECT_TIMEOUT_SECS, pt.getConnectTimeout()));
        pt.setReadTimeout(util.getAttributeSecsValue(transportElement, ProfileConstant.READ_TIMEOUT_SECS, pt.getReadTimeout()));
        return bindAndProcess(pt, transportElement, integration, false);
    }

    protected BusinessProtocol[] importSftpDeliveryExchange(Element transportElement, boolean isIntegration, boolean isConsumer) {
        return importSftpCommon(transportElement, isIntegration, isConsumer, null, null);
    }

    protected BusinessProtocol[] importMQDeliveryExchange(Element transportElement, boolean isIntegration, boolean isConsumer) {
        return importMQCommon(transportElement, isIntegration, isConsumer, null, null);
    }

    protected BusinessProtocol[] importJMSDeliveryExchange(Element transportElement, boolean isIntegration, boolean isConsumer) {
        // Plain JMS is the XIB form with isXib false.
        return importJMSDeliveryExchange(transportElement, false, isIntegration, isConsumer);
    }

    protected BusinessProtocol[] importJMSDeliveryExchange(Element transportElement, boolean isXib,
        boolean isIntegration, boolean isConsumer) {
        return importJMSCommon(transportElement, isIntegration, isConsumer, null, null, isXib);
    }

    // ------------------------------------------------------------------ embedded servers

    /**
     * The server settings named by the transport's server reference ("name:port").
     */
    protected ServerSettings findServerSettingsForExchange(Element transportElement, ServerExchangePoint ep,
        Class<? extends ServerSettings> type) throws ExchangePointException {
        // The reference text has the form name:port, and only the part before the last colon is
        // used: "FtpSrv:2121" gives "FtpSrv" and "FtpSrv" stays as it is; the port is not
        // compared.
        Element ref = transportElement.element(ProfileConstant.SERVER_SETTINGS_ID.getValue());
        // A missing or blank reference fails the transport, since the exchange cannot run without
        // its server.
        if (ref == null || StringUtils.isBlank(ref.getText())) {
            throw new ExchangePointException("No embedded server referenced by exchange " + ep.getFriendlyName());
        }
        String text = ref.getText().trim();
        int colon = text.lastIndexOf(':');
        String serverName = colon < 0 ? text : text.substring(0, colon);
        ServerSettings settings = ServerSettingsManager.getServerSettingsByName(serverName);
        // A server of that name but of another class counts as missing, for example an SFTP server
        // named where an FTP one is required.
        if (settings == null || !type.isInstance(settings)) {
            throw new ExchangePointException("Embedded server [" + serverName + "] referenced by exchange "
                + ep.getFriendlyName() + " does not exist");
        }
        return settings;
    }

    /**
     * Host and port of embedded servers come from the profile only over the peer network.
     */
    protected boolean shouldImportHostInfoForEmbeddedServersOverPeer() {
        // Returns isFromPeerNetwork; buildWebDAVServerDeliveryExchange uses it to decide whether
        // the profile's URL becomes the remote URL.
        return isFromPeerNetwork;
    }

    /**
     * Shared by server and polling exchanges: friendly name, integration flag and, for a consumer
     * without properties, RAW consumption properties; unlike importClientCommon it sets no
     * credentials.
     */
    private void importServerCommon(ExchangePoint ep, Element transportElement, boolean isIntegration, boolean isConsumer) {
        retrieveAndSetFriendlyNameIfNotSet(transportElement, ep, details);
        ep.setIntegration(isIntegration);
        if (isConsumer && ep.getConsumptionProps() == null) {
            addRawConsumptionProperties(ep);
        }
    }

    protected FtpEmbeddedServerExchangePoint buildEmbeddedFtpServerExchangePoint(Element transportElement,
        boolean isIntegration, boolean isConsumer) throws ExchangePointException {
        FtpEmbeddedServerExchangePoint ep = new FtpEmbeddedServerExchangePoint();
        importServerCommon(ep, transportElement, isIntegration, isConsumer);
        // The server is resolved before the subdirectories are added.
        ep.setServerSettings((FtpEmbeddedServerSettings) findServerSettingsForExchange(transportElement, ep,
            FtpEmbeddedServerSettings.class));
        // CONSUME_FROM_SUB_DIRS and PRESERVE_FILENAME are read as child elements,
        // DELETE_AFTER_DOWNLOAD and MODIFY_DIRECTORIES as attributes, all defaulting to false.
        ep.setAlwaysConsumeFromSubdirs(util.getChildElementBoolValue(transportElement, ProfileConstant.CONSUME_FROM_SUB_DIRS, false));
        ep.setPreserveFilename(util.getChildElementBoolValue(transportElement, ProfileConstant.PRESERVE_FILENAME, false));
        ep.setDeleteAfterDownload(util.getAttributeBoolValue(transportElement, ProfileConstant.DELETE_AFTER_DOWNLOAD, false));
        ep.setModifyFtpServerDirectory(util.getAttributeBoolValue(transportElement, ProfileConstant.MODIFY_DIRECTORIES, false));
        String deliveryName = util.getChildElementTextTrim(transportElement, ProfileConstant.DELIVERY_FILENAME_CUSTOM, false);
        // Blank custom names are not applied, leaving the exchange's own delivery and duplicate
        // filename settings.
        if (!StringUtils.isBlank(deliveryName)) {
            ep.setUserDefDeliveryFilename(deliveryName);
        }
        String duplicateName = util.getChildElementTextTrim(transportElement, ProfileConstant.DUPLICATE_FILENAME_CUSTOM, false);
        if (!StringUtils.isBlank(duplicateName)) {
            ep.setUserDefDuplicateFilename(duplicateName);
        }
        // Subdirectory users are resolved through transportUsers, so importTransportUsers has to
        // run before the transports for them to be found.
        addFtpSubDirectoriesToExchangePoint(transportElement.element(ProfileConstant.SUB_DIRECTORIES.getValue()),
            ep, transportUsers, party);
        return ep;
    }

    protected BusinessProtocol[] importEmbeddedFtpServerDeliveryExchange(Element transportElement,
        boolean isIntegration, boolean isConsumer) throws ExchangePointException {
        // Built, then bound and stored in one step; a missing server surfaces as
        // ExchangePointException from the builder.
        return bindAndProcess(buildEmbeddedFtpServerExchangePoint(transportElement, isIntegration, isConsumer),
            transportElement, isIntegration, isConsumer);
    }

    protected SftpEmbeddedServerExchangePoint buildSftpEmbeddedServerDeliveryExchange(Element transportElement,
        boolean isIntegration, boolean isConsumer) throws ExchangePointException {
        SftpEmbeddedServerExchangePoint ep = new SftpEmbeddedServerExchangePoint();
        importServerCommon(ep, transportElement, isIntegration, isConsumer);
        // Needs SshEmbeddedServerSettings of the referenced name; any other server class is
        // refused by findServerSettingsForExchange.
        ep.setServerSettings((SshEmbeddedServerSettings) findServerSettingsForExchange(transportElement, ep,
            SshEmbeddedServerSettings.class));
        ep.setAlwaysConsumeFromSubdirs(util.getChildElementBoolValue(transportElement, ProfileConstant.CONSUME_FROM_SUB_DIRS, false));
        ep.setPreserveFilename(util.getChildElementBoolValue(transportElement, ProfileConstant.PRESERVE_FILENAME, false));
        ep.setOverwriteIfDuplicate(util.getChildElementBoolValue(transportElement, ProfileConstant.OVERWRITE_IF_DUPLICATE, false));
        ep.setDeleteAfterDownload(util.getAttributeBoolValue(transportElement, ProfileConstant.DELETE_AFTER_DOWNLOAD, false));
        ep.setModifySftpServerDirectory(util.getAttributeBoolValue(transportElement, ProfileConstant.MODIFY_DIRECTORIES, false));
        addSftpSubDirectoriesToExchangePoint(transportElement.element(ProfileConstant.SUB_DIRECTORIES.getValue()),
            ep, transportUsers, party);
        return ep;
    }

    protected BusinessProtocol[] importEmbeddedSftpServerDeliveryExchange(Element transportElement,
        boolean isIntegration, boolean isConsumer) throws ExchangePointException {
        return bindAndProcess(buildSftpEmbeddedServerDeliveryExchange(transportElement, isIntegration, isConsumer),
            transportElement, isIntegration, isConsumer);
    }

    protected WebDAVServerExchangePoint buildWebDAVServerDeliveryExchange(Element transportElement,
        boolean isIntegration, boolean isConsumer) throws ExchangePointException {
        // The URL is looked up before the exchange exists and is only used when non-null.
        URL url = getWebDavUrl(transportElement, transportElement.attributeValue(ProfileConstant.TRANSPORT_ID.getValue()));
        WebDAVServerExchangePoint ep = new WebDAVServerExchangePoint();
        importServerCommon(ep, transportElement, isIntegration, isConsumer);
        if (url != null) {
            // The server path is derived from the URL by getHttpServerPath, with "/webdav/" passed
            // as well.
            ep.setPath(getHttpServerPath(url, "/webdav/"));
            // The profile's full URL becomes the remote URL only for a profile from the peer
            // network; otherwise only the path is taken.
            if (shouldImportHostInfoForEmbeddedServersOverPeer()) {
                ep.setRemoteUrl(url.toString());
            }
        }
        // A WebDAV server exchange runs on an HTTP embedded server, found by name.
        ep.setServerSettings((HttpServerSettings) findServerSettingsForExchange(transportElement, ep, HttpServerSettings.class));
        ep.setAlwaysConsumeFromSubdirs(util.getChildElementBoolValue(transportElement, ProfileConstant.CONSUME_FROM_SUB_DIRS, false));
        ep.setDeleteAfterDownload(util.getAttributeBoolValue(transportElement, ProfileConstant.DELETE_AFTER_DOWNLOAD, false));
        addWebDAVSubDirectoriesToExchangePoint(transportElement.element(ProfileConstant.SUB_DIRECTORIES.getValue()),
            ep, transportUsers, party);
        return ep;
    }

    protected BusinessProtocol[] importWebDAVServerDeliveryExchange(Element transportElement,
        boolean isIntegration, boolean isConsumer) throws ExchangePointException {
        return bindAndProcess(buildWebDAVServerDeliveryExchange(transportElement, isIntegration, isConsumer),
            transportElement, isIntegration, isConsumer);
    }

    protected BusinessProtocol[] importWebDAVDeliveryExchange(Element transportElement,
        boolean isIntegration, boolean isConsumer) {
        // The client WebDAV exchange sets its URL before importClientCommon and, unlike the server
        // form, needs no embedded server.
        WebDAVExchangePoint pt = new WebDAVExchangePoint();
        URL url = getUrl(transportElement, transportElement.attributeValue(ProfileConstant.TRANSPORT_ID.getValue()));
        if (url != null) {
            pt.setUrl(url.toString());
        }
        importClientCommon(pt, transportElement, isIntegration, isConsumer);
        return bindAndProcess(pt, transportElement, isIntegration, isConsumer);
    }

    /**
     * Finds the server settings of an embedded server: by the transport's server reference, or
     * else by the port of its URL.
     */
    private ServerSettings findServerSettings(Element transportElement, ServerExchangePoint ep,
        Class<? extends ServerSettings> type) throws ExchangePointException {
        // With a reference element its lookup result is final, errors included; the port fallback
        // runs only when no reference element exists.
        if (transportElement.element(ProfileConstant.SERVER_SETTINGS_ID.getValue()) != null) {
            return findServerSettingsForExchange(transportElement, ep, type);
        }
        URL url = getUrl(transportElement, transportElement.attributeValue(ProfileConstant.TRANSPORT_ID.getValue()));
        if (url != null) {
            // The first server of the requested class whose local port equals the URL's port is
            // taken, for example URL port 2575 and a server listening locally on 2575; URL.getPort
            // is -1 when the URL names no port.
            for (ServerSettings settings : ServerSettingsManager.getAll(type)) {
                if (settings.getLocalPort() == url.getPort()) {
                    return settings;
                }
            }
        }
        // Neither a reference nor a matching port: the import of this transport fails.
        throw new ExchangePointException("No embedded server found for exchange " + ep.getFriendlyName());
    }

    protected ExchangePoint buildEmbeddedMllpServerExchangePoint(Element transportElement,
        boolean isIntegration, boolean isConsumer) throws ExchangePointException {
        // The TLS class is chosen by element name; buildCommonEmbeddedMllpServerExchangePoint then
        // picks the matching server settings class from it.
        MllpServerExchangePoint pt = is(transportElement.getName(), ProfileConstant.MLLP_TLS_TRANSPORT_CI)
            ? new MllpTlsServerExchangePoint() : new MllpServerExchangePoint();
        buildCommonEmbeddedMllpServerExchangePoint(transportElement, pt, isIntegration, isConsumer);
        return pt;
    }

    protected void buildCommonEmbeddedMllpServerExchangePoint(Element transportElement,
        MllpServerExchangePoint pt, boolean isIntegration, boolean isConsumer) throws ExchangePointException {
        importServerCommon(pt, transportElement, isIntegration, isConsumer);
        // Found by reference or, without one, by URL port through findServerSettings.
        pt.setServerSettings((MllpServerSettings) findServerSettings(transportElement, pt,
            pt instanceof MllpTlsServerExchangePoint ? MllpTlsServerSettings.class : MllpServerSettings.class));
    }

    protected BusinessProtocol[] importMllpServerDeliveryExchange(Element transportElement,
        boolean isIntegration, boolean isConsumer) throws ExchangePointException {
        return bindAndProcess(buildEmbeddedMllpServerExchangePoint(transportElement, isIntegration, isConsumer),
            transportElement, isIntegration, isConsumer);
    }

    /**
     * Builds an asynchronous JMS (or XIB) exchange: queue, credentials and either JNDI or a
     * custom queue class.
     */
    protected AsynchronousJmsExchangePoint buildAsynchronousJMSExchangePoint(Element transportElement,
        boolean isIntegration, boolean isConsumer) {
        // The XIB element gets an AsynchronousXibExchangePoint, so the rest of the builder is
        // shared.
        AsynchronousJmsExchangePoint pt = is(transportElement.getName(), ProfileConstant.ASYNC_XIB_TRANSPORT)
            ? new AsynchronousXibExchangePoint() : new AsynchronousJmsExchangePoint();
        importServerCommon(pt, transportElement, isIntegration, isConsumer);
        // The queue name is read from the CONSUMER child.
        pt.setJmsQueue(util.getChildElementTextTrim(transportElement, ProfileConstant.CONSUMER, false));
        String user = util.getChildElementTextTrim(transportElement, ProfileConstant.USERNAME, false);
        if (!StringUtils.isBlank(user)) {
            // JMS credentials are set only for a non-blank user name.
            pt.setJmsCredentials(createCredentials(user, util.getPassword(transportElement)));
        }
        Element custom = transportElement.element(ProfileConstant.CUSTOM.getValue());
        Element jndi = transportElement.element(ProfileConstant.JNDI.getValue());
        // CUSTOM takes precedence when both elements are present; with neither, the JNDI and
        // queue-class settings keep their defaults.
        if (custom != null) {
            pt.setUseJndi(false);
            pt.setQueueUtilClass(util.getChildElementTextTrim(custom, ProfileConstant.CLASS_NAME, false));
            ArrayList<String> params = new ArrayList<String>();
            Element paramsElement = custom.element(ProfileConstant.PARAMETERS.getValue());
            // Parameters are children named PARAM's value followed by 0, 1, 2 and so on, read
            // until the first missing index: with PARAM+0, PARAM+1 and PARAM+3 present, only the
            // first two are taken.
            for (int i = 0; paramsElement != null && paramsElement.element(ProfileConstant.PARAM.getValue() + i) != null; i++) {
                params.add(paramsElement.element(ProfileConstant.PARAM.getValue() + i).getTextTrim());
            }
            // An empty list is set when CUSTOM has no parameters.
            pt.setQueueUtilSettings(params);
        } else if (jndi != null) {
            pt.setUseJndi(true);
            pt.setJndiUrl(util.getChildElementTextTrim(jndi, ProfileConstant.LOCATION, false));
            pt.setJndiFactory(util.getChildElementTextTrim(jndi, ProfileConstant.CONTEXT_FACTORY, false));
            String jndiUser = util.getChildElementTextTrim(jndi, ProfileConstant.USERNAME, false);
            if (!StringUtils.isBlank(jndiUser)) {
                pt.setJndiCredentials(createCredentials(jndiUser, util.getPassword(jndi)));
            }
            // The connection factory is read only on the JNDI path.
            pt.setJmsQueueConnFactory(util.getChildElementTextTrim(transportElement, ProfileConstant.CONNECTION_FACTORY, false));
        }
        // The reconnect time is read as milliseconds, defaulting to the current value converted to
        // milliseconds, and wrapped again in a UnitOfTime.
        pt.setReconnectTime(UnitOfTime.createMilliseconds(
            util.getChildElementIntValue(transportElement, ProfileConstant.RECONECT_TIME, (int) pt.getReconnectTime().toMilliseconds())));
        pt.setReceiveTimeout(util.getChildElementIntValue(transportElement, ProfileConstant.RECEIVE_TIMEOUT, pt.getReceiveTimeout()));
        return pt;
    }

    protected BusinessProtocol[] importAsynchronousJmsDeliveryExchange(Element transportElement,
        boolean isIntegration, boolean isConsumer) {
        return bindAndProcess(buildAsynchronousJMSExchangePoint(transportElement, isIntegration, isConsumer),
            transportElement, isIntegration, isConsumer);
    }

    protected BusinessProtocol[] importAsynchronousXibDeliveryExchange(Element transportElement,
        boolean isIntegration, boolean isConsumer) {
        // Same path as asynchronous JMS; the builder picks the XIB class.
        return importAsynchronousJmsDeliveryExchange(transportElement, isIntegration, isConsumer);
    }

    /**
     * Imports an embedded OFTP server exchange; TLS when the element has socket security.
     */
    protected BusinessProtocol[] importEmbeddedOftpServerDeliveryExchange(Element transportElement)
        throws ExchangePointException {
        // TLS is chosen by presence of SOCKET_SECURITY, and the server settings class follows the
        // exchange class chosen.
        OftpServerExchangePoint pt = transportElement.element(ProfileConstant.SOCKET_SECURITY.getValue()) != null
            ? new OftpTLSServerExchangePoint() : new OftpTcpServerExchangePoint();
        boolean integration = util.getAttributeBoolValue(transportElement, ProfileConstant.IS_INTEGRATION_ATT, false);
        importServerCommon(pt, transportElement, integration, false);
        pt.setServerSettings((OftpServerSettings) findServerSettings(transportElement, pt,
            pt instanceof OftpTLSServerExchangePoint ? OftpTLSServerSettings.class : OftpTcpServerSettings.class));
        // Flags default to false, the version is applied only when non-blank, and credit counter
        // and buffer default to the exchange's current values.
        pt.setRequiresSecureAuth(util.getAttributeBoolValue(transportElement, ProfileConstant.SECURE_AUTH, false));
        pt.setUseRFC2204(util.getAttributeBoolValue(transportElement, ProfileConstant.OFTP_USE_RFC_2204, false));
        String version = transportElement.attributeValue(ProfileConstant.VERSION.getValue());
        if (!StringUtils.isBlank(version)) {
            pt.setVersion(version);
        }
        pt.setCreditCounter(util.getAttributeIntValue(transportElement, ProfileConstant.OFTP_CREDIT_COUNTER, pt.getCreditCounter()));
        pt.setDataExchangeBuffer(util.getAttributeIntValue(transportElement, ProfileConstant.OFTP_DATA_EXCHANGE_BUFFER, pt.getDataExchangeBuffer()));
        pt.setBackendGenerateReceipt(util.getAttributeBoolValue(transportElement, ProfileConstant.OFTP_BACKEND_GEN_RECEIPTS, false));
        // Credentials and socket security are applied directly, as importServerCommon sets none.
        addSecurity(pt, util.getChildElementTextTrim(transportElement, ProfileConstant.USERNAME, false),
            util.getPassword(transportElement), SocketSecurity.getInstance(transportElement), party);
        // An embedded OFTP exchange is always registered as a non-consumer.
        return bindAndProcess(pt, transportElement, integration, false);
    }

    /**
     * Imports an OFTP client exchange over TCP, or TLS when the element has socket security.
     */
    protected BusinessProtocol[] importOftpDeliveryExchange(Element transportElement) {
        OftpTcpExchangePoint pt = transportElement.element(ProfileConstant.SOCKET_SECURITY.getValue()) != null
            ? new OftpTLSExchangePoint() : new OftpTcpExchangePoint();
        boolean integration = util.getAttributeBoolValue(transportElement, ProfileConstant.IS_INTEGRATION_ATT, false);
        String url = util.getChildElementTextTrim(transportElement, ProfileConstant.URL, false);
        if (!StringUtils.isBlank(url)) {
            try {
                java.net.URI uri = new java.net.URI(url);
                pt.setHost(uri.getHost());
                if (uri.getPort() > 0) {
                    pt.setPort(uri.getPort());
                }
            } catch (java.net.URISyntaxException e) {
                details.warn("OFTP URL [" + url + "] not understood", e);
            }
        }
        pt.setRequiresSecureAuth(util.getAttributeBoolValue(transportElement, ProfileConstant.SECURE_AUTH, false));
        pt.setUseRFC2204(util.getAttributeBoolValue(transportElement, ProfileConstant.OFTP_USE_RFC_2204, false));
        String version = transportElement.attributeValue(ProfileConstant.VERSION.getValue());
        if (!StringUtils.isBlank(version)) {
            pt.setVersion(version);
        }
        pt.setConnectTimeout(util.getAttributeSecsValue(transportElement, ProfileConstant.CONNECT_TIMEOUT_SECS, pt.getConnectTimeout()));
        pt.setReadTimeout(util.getAttributeSecsValue(transportElement, ProfileConstant.READ_TIMEOUT_SECS, pt.getReadTimeout()));
        pt.setCreditCounter(util.getAttributeIntValue(transportElement, ProfileConstant.OFTP_CREDIT_COUNTER, pt.getCreditCounter()));
        pt.setDataExchangeBuffer(util.getAttributeIntValue(transportElement, ProfileConstant.OFTP_DATA_EXCHANGE_BUFFER, pt.getDataExchangeBuffer()));
        // The SSID code override carries its own user name and password.
        Element override = transportElement.element(ProfileConstant.OFTP_SSID_CODE_OVERRIDE.getValue());
        if (override != null) {
            pt.setUsernamePasswordOverride(new UsernamePasswordCredentials(
                util.getChildElementTextTrim(override, ProfileConstant.USERNAME, false), util.getPassword(override)));
        }
        // importClientCommon runs after the OFTP settings, so friendly name, flags and security
        // are applied last.
        importClientCommon(pt, transportElement, integration, false);
        return bindAndProcess(pt, transportElement, integration, false);
    }

    /**
     * Imports an MLLP client exchange, over TLS for the TLS element.
     */
    protected BusinessProtocol[] importMllpDeliveryExchange(Element transportElement, boolean isIntegration, boolean isConsumer) {
        // TLS for an MLLP client is chosen by element name, not by socket security.
        MllpExchangePoint pt = is(transportElement.getName(), ProfileConstant.MLLP_TLS_TRANSPORT)
            ? new MllpTlsExchangePoint() : new MllpExchangePoint();
        // The host is set even when the element lacks it; port and timeouts fall back to the
        // exchange's current values.
        pt.setHost(util.getChildElementTextTrim(transportElement, ProfileConstant.HOST, false));
        pt.setPort(util.getChildElementIntValue(transportElement, ProfileConstant.PORT, pt.getPort()));
        pt.setConnectTimeout(util.getAttributeSecsValue(transportElement, ProfileConstant.CONNECT_TIMEOUT_SECS, pt.getConnectTimeout()));
        pt.setReadTimeout(util.getAttributeSecsValue(transportElement, ProfileConstant.READ_TIMEOUT_SECONDS, pt.getReadTimeout()));
        String start = transportElement.attributeValue(ProfileConstant.START_BLOCK_CHARACTER.getValue());
        if (!StringUtils.isBlank(start)) {
            // Block characters are decimal byte values parsed with Byte.parseByte; text that is
            // not a number in -128..127 throws NumberFormatException, which this method does not
            // catch.
            pt.setStartBlockCharacter(Byte.parseByte(start));
        }
        String end = transportElement.attributeValue(ProfileConstant.END_BLOCK_CHARACTER.getValue());
        if (!StringUtils.isBlank(end)) {
            pt.setEndBlockCharacter(Byte.parseByte(end));
        }
        pt.setAcknowledgmentExpected(util.getAttributeBoolValue(transportElement, ProfileConstant.ACKNOWLEDGEMENT_EXPECTED, false));
        importClientCommon(pt, transportElement, isIntegration, isConsumer);
        return bindAndProcess(pt, transportElement, isIntegration, isConsumer);
    }

    /**
     * The exchange named by the POLLED_EXCHANGE attribute, or null with a warning.
     */
    private ExchangePoint findPolledExchange(Element transportElement, Class<?> type) {
        // The name comes from the POLLED_EXCHANGE attribute or, failing that, a child element.
        String polledName = polledExchangeName(transportElement);
        ExchangePoint polled = ExchangePointManager.getInstance().getExchangePointByFriendlyName(polledName);
        // isInstance is false for null, so a missing exchange and one of the wrong class give the
        // same warning and null.
        if (!type.isInstance(polled)) {
            details.warn("Polling exchange " + transportElement.attributeValue(ProfileConstant.FRIENDLY_NAME.getValue())
                + " not imported, the exchange [" + polledName + "] of partner ["
                + transportElement.attributeValue(ProfileConstant.PARTNER.getValue()) + "] does not exist");
            return null;
        }
        return polled;
    }

    protected BusinessProtocol[] importOftpPollingDeliveryExchange(Element transportElement) {
        // A null from findPolledExchange yields an empty result, which completeImportedTransport
        // skips.
        OftpExchangePoint polled = (OftpExchangePoint) findPolledExchange(transportElement, OftpExchangePoint.class);
        if (polled == null) {
            return new BusinessProtocol[0];
        }
        OftpPollingExchangePoint pt = new OftpPollingExchangePoint();
        // A polling exchange is a non-integration consumer and is not bound to protocols; it goes
        // straight to processExchangePoints.
        importServerCommon(pt, transportElement, false, true);
        pt.setRemoteOftpExchangePointToPoll(polled);
        return processExchangePoints(pt, details, importMode);
    }

    protected BusinessProtocol[] importOftpSharedDeliveryExchange(Element transportElement) {
        // The shared exchange reuses the polled-exchange lookup and its warning.
        OftpExchangePoint shared = (OftpExchangePoint) findPolledExchange(transportElement, OftpExchangePoint.class);
        if (shared == null) {
            return new BusinessProtocol[0];
        }
        OftpSharedExchangePoint pt = new OftpSharedExchangePoint();
        importServerCommon(pt, transportElement, false, true);
        pt.setSharedOftpExchangePointToPoll(shared);
        return processExchangePoints(pt, details, importMode);
    }

    protected BusinessProtocol[] importEbicsDeliveryExchange(Element transportElement) {
        // EBICS deliveries are imported as local exchanges; subclasses may override.
        return importEbicsLocalDeliveryExchange(transportElement);
    }

    protected BusinessProtocol[] importEbicsLocalDeliveryExchange(Element transportElement) {
        EbicsLocalExchangePoint pt = new EbicsLocalExchangePoint();
        // No flags are read from the element: the local EBICS exchange is neither integration nor
        // consumer.
        importServerCommon(pt, transportElement, false, false);
        return bindAndProcess(pt, transportElement, false, false);
    }

    /**
     * Imports an EBICS polling exchange: the bank's exchange to poll, the bank and customer
     * routing ids, the EBICS user and the order types.
     */
    protected BusinessProtocol[] importEbicsPollingDeliveryExchange(Element transportElement) {
        // The bank's exchange must be an HttpsExchangePoint; a plain HTTP exchange of that name
        // fails the class check.
        HttpsExchangePoint polled = (HttpsExchangePoint) findPolledExchange(transportElement, HttpsExchangePoint.class);
        if (polled == null) {
            return new BusinessProtocol[0];
        }
        EbicsPollingExchangePoint pt = new EbicsPollingExchangePoint();
        importServerCommon(pt, transportElement, false, true);
        pt.setRemoteEbicsExchangePoint(polled);
        // Any failure while setting bank, routing ids or user drops this exchange with a warning
        // instead of aborting the transport import.
        try {
            pt.setEbicsBankByName(util.getChildElementTextTrim(transportElement, ProfileConstant.EBICS_POLLING_BANK, true));
            pt.setEbicsBankRoutingId(util.getChildElementTextTrim(transportElement, ProfileConstant.EBICS_POLLING_BANK_ROUTING_ID, true));
            pt.setEbicsCustomerRoutingId(util.getChildElementTextTrim(transportElement, ProfileConstant.EBICS_POLLING_CUSTOMER_ROUTING_ID, true));
            String user = util.getChildElementTextTrim(transportElement, ProfileConstant.USER, false);
            // The EBICS user is set only when a party is present to look it up in.
            if (!StringUtils.isBlank(user) && party != null) {
                pt.setEbicsUserById(user, party);
            }
        } catch (Exception e) {
            details.warn("EBICS polling exchange " + pt.getFriendlyName() + " not imported", e);
            return new BusinessProtocol[0];
        }
        Element orderTypes = transportElement.element(ProfileConstant.EBICS_POLLING_ORDER_TYPES.getValue());
        // Order types keep document order, and each order type gets its name and value parameters
        // in order.
        if (orderTypes != null) {
            List<EbicsOrderType> types = new ArrayList<EbicsOrderType>();
            for (Object obj : orderTypes.elements(ProfileConstant.EBICS_POLLING_ORDER_TYPE.getValue())) {
                Element orderType = (Element) obj;
                EbicsOrderType type = new EbicsOrderType();
                type.setName(orderType.attributeValue(ProfileConstant.NAME.getValue()));
                for (Object paramObj : orderType.elements(ProfileConstant.PARAM.getValue())) {
                    Element param = (Element) paramObj;
                    type.addParameter(util.getChildElementTextTrim(param, ProfileConstant.NAME, true),
                        util.getChildElementTextTrim(param, ProfileConstant.VALUE, false));
                }
                types.add(type);
            }
            // Without an order-types element the exchange keeps its own order types.
            pt.setEbicsOrdersTypes(types);
        }
        return processExchangePoints(pt, details, importMode);
    }

    /**
     * Imports an embedded PeSIT server exchange; TLS when the element has socket security.
     */
    protected BusinessProtocol[] importEmbeddedPeSITServerDeliveryExchange(Element transportElement)
        throws ExchangePointException {
        // TLS by presence of SOCKET_SECURITY; the PeSIT server settings class follows the exchange
        // class.
        PesitServerExchangePoint pt = transportElement.element(ProfileConstant.SOCKET_SECURITY.getValue()) != null
            ? new PesitTLSServerExchangePoint() : new PesitServerExchangePoint();
        boolean integration = util.getAttributeBoolValue(transportElement, ProfileConstant.IS_INTEGRATION_ATT, false);
        importServerCommon(pt, transportElement, integration, false);
        pt.setServerSettings((PesitServerSettings) findServerSettings(transportElement, pt,
            pt instanceof PesitTLSServerExchangePoint ? PesitTLSServerSettings.class : PesitServerSettings.class));
        // SEND_ACKS defaults to false.
        pt.setEnableAcks(util.getAttributeBoolValue(transportElement, ProfileConstant.SEND_ACKS, false));
        addSecurity(pt, util.getChildElementTextTrim(transportElement, ProfileConstant.USERNAME, false),
            util.getPassword(transportElement), SocketSecurity.getInstance(transportElement), party);
        return bindAndProcess(pt, transportElement, integration, false);
    }

    /**
     * Imports a PeSIT client exchange, which the profile gives as a pesit://host:port URL.
     */
    protected BusinessProtocol[] importPeSITDeliveryExchange(Element transportElement) {
        PesitExchangePoint pt = transportElement.element(ProfileConstant.SOCKET_SECURITY.getValue()) != null
            ? new PesitTLSExchangePoint() : new PesitExchangePoint();
        boolean integration = util.getAttributeBoolValue(transportElement, ProfileConstant.IS_INTEGRATION_ATT, false);
        // Host and port come from the URL before importClientCommon runs.
        setPesitHostAndPort(pt, util.getChildElementTextTrim(transportElement, ProfileConstant.URL, false));
        importClientCommon(pt, transportElement, integration, false);
        return bindAndProcess(pt, transportElement, integration, false);
    }

    private void setPesitHostAndPort(PesitExchangePoint pt, String url) {
        // A blank URL leaves host and port at the exchange's defaults.
        if (StringUtils.isBlank(url)) {
            return;
        }
        try {
            java.net.URI uri = new java.net.URI(url.trim());
            if (uri.getHost() != null) {
                pt.setHost(uri.getHost());
            }
            if (uri.getPort() > 0) {
                pt.setPort(uri.getPort());
            }
        } catch (java.net.URISyntaxException e) {
            details.warn("PeSIT URL [" + url + "] not understood", e);
        }
    }

    /**
     * Imports a PeSIT polling exchange: its own host, port and ids, and the partner's PeSIT
     * exchange it polls.
     */
    protected BusinessProtocol[] importPeSITPollingDeliveryExchange(Element transportElement) {
        PesitExchangePoint polled = (PesitExchangePoint) findPolledExchange(transportElement, PesitExchangePoint.class);
        if (polled == null) {
            return new BusinessProtocol[0];
        }
        // The polling exchange follows the polled one: a TLS PeSIT exchange is polled by the TLS
        // polling class.
        PesitPollingExchangePoint pt = polled instanceof PesitTLSExchangePoint
            ? new PesitTLSPollingExchangePoint() : new PesitPollingExchangePoint();
        String host = util.getChildElementTextTrim(transportElement, ProfileConstant.HOST, false);
        if (!StringUtils.isBlank(host)) {
            pt.setHost(host);
        }
        // -1 stands for a missing port; only positive values are applied.
        int port = util.getChildElementIntValue(transportElement, ProfileConstant.PORT, -1);
        if (port > 0) {
            pt.setPort(port);
        }
        pt.setPesitSenderID(util.getChildElementTextTrim(transportElement, ProfileConstant.PESIT_SENDER_ID, false));
        pt.setPesitReceiverID(util.getChildElementTextTrim(transportElement, ProfileConstant.PESIT_RECEIVER_ID, false));
        // Registered as a non-integration consumer, so importClientCommon adds RAW consumption
        // properties when none are set.
        importClientCommon(pt, transportElement, false, true);
        // The polled exchange is attached after importClientCommon has run.
        pt.setRemotePesitExchangePoint(polled);
        return processExchangePoints(pt, details, importMode);
    }

    /**
     * Imports the X.400 subsystem exchange of a community.
     */
    protected BusinessProtocol[] importEmbeddedX420SubsystemDeliveryExchange(Element transportElement) {
        return importX400Subsystem(transportElement, new X420SubsystemExchangePoint());
    }

    protected BusinessProtocol[] importEmbeddedX435SubsystemDeliveryExchange(Element transportElement) {
        return importX400Subsystem(transportElement, new X435SubsystemExchangePoint());
    }

    private BusinessProtocol[] importX400Subsystem(Element transportElement, X400SubsystemExchangePoint pt) {
        // Subsystem exchanges take host and port from the EXTERNAL_ elements, with port 0 when
        // missing.
        boolean integration = util.getAttributeBoolValue(transportElement, ProfileConstant.IS_INTEGRATION_ATT, false);
        importServerCommon(pt, transportElement, integration, false);
        pt.setAliasName(util.getChildElementTextTrim(transportElement, ProfileConstant.USER_ALIAS, false));
        pt.setHost(util.getChildElementTextTrim(transportElement, ProfileConstant.EXTERNAL_HOST, false));
        pt.setPort(util.getChildElementIntValue(transportElement, ProfileConstant.EXTERNAL_PORT, 0));
        // readX400Address gives an empty address when the element has no addressing.
        pt.setX400Address(readX400Address(transportElement));
        return bindAndProcess(pt, transportElement, integration, false);
    }

    /**
     * Imports the X.420 or X.435 exchange of a partner and hands its remote message transfer
     * agent to the communities.
     */
    protected BusinessProtocol[] importX400DeliveryExchange(Element transportElement) {
        // X.435 is chosen by element name; every other element reaching here is handled as X.420.
        boolean isX435 = is(transportElement.getName(), ProfileConstant.X435_TRANSPORT);
        X400ExchangePoint pt = isX435 ? new X435ExchangePoint() : new X420ExchangePoint();
        importServerCommon(pt, transportElement, false, false);
        String host = util.getChildElementTextTrim(transportElement, ProfileConstant.EXTERNAL_HOST, false);
        pt.setHost(host);
        pt.setPort(util.getChildElementIntValue(transportElement, ProfileConstant.EXTERNAL_PORT, 0));
        pt.setUserAlias(util.getChildElementTextTrim(transportElement, ProfileConstant.USER_ALIAS, false));
        pt.setX400Address(readX400Address(transportElement));
        // Key info, exponent and modulus are stored as the text read.
        if (isX435) {
            X435ExchangePoint x435 = (X435ExchangePoint) pt;
            x435.setKeyInfo(util.getChildElementTextTrim(transportElement, ProfileConstant.X435_KEY_INFO, false));
            x435.setPublicExponent(util.getChildElementTextTrim(transportElement, ProfileConstant.X435_PUBLIC_EXPONENT, false));
            x435.setModulus(util.getChildElementTextTrim(transportElement, ProfileConstant.X435_MODULUS, false));
        }
        Element mtaElement = transportElement.element(ProfileConstant.MESSAGE_TRANSFER_AGENT.getValue());
        if (mtaElement != null) {
            RemoteMessageTransferAgent rmta = new RemoteMessageTransferAgent();
            rmta.setName(util.getChildElementTextTrim(mtaElement, ProfileConstant.MTA_NAME, false));
            rmta.setTsap(util.getChildElementTextTrim(mtaElement, ProfileConstant.TSAP, false));
            rmta.setCn(util.getChildElementTextTrim(mtaElement, ProfileConstant.COUNTRY_NAME, false));
            rmta.setAdmd(util.getChildElementTextTrim(mtaElement, ProfileConstant.ADMIN_DOMAIN_NAME, false));
            rmta.setPrmd(util.getChildElementTextTrim(mtaElement, ProfileConstant.PRIVATE_DOMAIN_NAME, false));
            rmta.setOrganization(util.getChildElementTextTrim(mtaElement, ProfileConstant.ORGANIZATION, false));
            rmta.setOrganizationUnit1(util.getChildElementTextTrim(mtaElement, ProfileConstant.ORGANIZATION_UNIT, false));
            pt.setRemoteMTA(rmta);
            // The agent is handed on with the exchange's transport type and the host read above;
            // this class does nothing with it, subclasses may.
            addRemoteMtaToCommunity(pt, rmta, pt.getTransportType(), host);
        }
        return bindAndProcess(pt, transportElement, false, false);
    }

    /**
     * Hands the remote message transfer agent of an imported partner exchange to the communities;
     * nothing to do unless a subclass knows them.
     */
    protected void addRemoteMtaToCommunity(X400ExchangePoint ep, RemoteMessageTransferAgent rmta,
        String transportType, String hostName) {
    }

    private X400Address readX400Address(Element transportElement) {
        X400Address address = new X400Address();
        Element a = transportElement.element(ProfileConstant.X400_ADDRESSING.getValue());
        // An empty X400Address rather than null, so callers set it unconditionally.
        if (a == null) {
            return address;
        }
        address.setCn(util.getChildElementTextTrim(a, ProfileConstant.COUNTRY_NAME, false));
        address.setAdmd(util.getChildElementTextTrim(a, ProfileConstant.ADMIN_DOMAIN_NAME, false));
        address.setPrmd(util.getChildElementTextTrim(a, ProfileConstant.PRIVATE_DOMAIN_NAME, false));
        address.setOrgName(util.getChildElementTextTrim(a, ProfileConstant.ORG_NAME_ADDRESS_ATT, false));
        address.setOrg_unit_name1(util.getChildElementTextTrim(a, ProfileConstant.ORG_UNIT_NAME_ADDRESS_ATT1, false));
        address.setOrg_unit_name2(util.getChildElementTextTrim(a, ProfileConstant.ORG_UNIT_NAME_ADDRESS_ATT2, false));
        address.setOrg_unit_name3(util.getChildElementTextTrim(a, ProfileConstant.ORG_UNIT_NAME_ADDRESS_ATT3, false));
        address.setOrg_unit_name4(util.getChildElementTextTrim(a, ProfileConstant.ORG_UNIT_NAME_ADDRESS_ATT4, false));
        address.setCommonName(util.getChildElementTextTrim(a, ProfileConstant.RFC1685_ENCODING_FORMAT_OR_ADDRESS, false));
        address.setFreeFormName(util.getChildElementTextTrim(a, ProfileConstant.FREE_FORM_NAME_OR_DESCRIPTOR, false));
        return address;
    }

    /**
     * Imports a pluggable transport exchange: its definition, URL and parameters.
     */
    protected BusinessProtocol[] importPluggableDeliveryExchange(Element transportElement) {
        PluggableExchangePoint pt = buildPluggableExchangePoint(transportElement, details, util);
        // A null from buildPluggableExchangePoint means the exchange could not be built, and the
        // transport is skipped.
        if (pt == null) {
            return new BusinessProtocol[0];
        }
        // Integration and consumer flags are taken from the built exchange.
        return bindAndProcess(pt, transportElement, pt.isIntegration(), pt.isConsumer());
    }

    protected BusinessProtocol[] importPluggableServerDeliveryExchange(Element transportElement) {
        PluggableServerExchangePoint pt = new PluggableServerExchangePoint();
        boolean integration = util.getAttributeBoolValue(transportElement, ProfileConstant.IS_INTEGRATION_ATT, false);
        // The pluggable server exchange reads only its name and integration flag from the element.
        importServerCommon(pt, transportElement, integration, false);
        return bindAndProcess(pt, transportElement, integration, false);
    }

    protected BusinessProtocol[] importB2BiExchange(Element transportElement, boolean isIntegration) {
        B2BiExchangePoint pt = new B2BiExchangePoint();
        // The B2Bi URL is applied only when non-blank.
        String url = util.getChildElementTextTrim(transportElement, ProfileConstant.URL, false);
        if (!StringUtils.isBlank(url)) {
            pt.setUrl(url);
        }
        importServerCommon(pt, transportElement, isIntegration, false);
        return bindAndProcess(pt, transportElement, isIntegration, false);
    }

    // ------------------------------------------------------------------ subdirectories and users

    /**
     * Gives each user the profile names for the exchange its subdirectory; users are found by
     * the id the profile gave them, through the map filled by importTransportUsers, in the
     * namespace the profile gives them.
     */
    protected void addFtpSubDirectoriesToExchangePoint(Element subDirectories, FtpEmbeddedServerExchangePoint ep,
        Map<String, String> users, Party owner) {
        // Each subdirectory element names a user by id reference and a path; a user that is
        // unmapped or not in the store gets a warning, and exceptions are caught per subdirectory
        // so the rest are still added.
        for (Element subDir : subDirectoryElements(subDirectories, ProfileConstant.FTP_SUBDIRECTORY)) {
            String userName = userNameOf(subDir, users);
            try {
                // The user is looked up in the namespace the profile gave it, through
                // userNamespaceOf, which is where importTransportUsers put it.
                FtpUserProxy user = userName == null ? null : (FtpUserProxy) new FtpUserManager(userNamespaceOf(subDir)).getUserByName(userName);
                if (user == null) {
                    details.warn("FTP user of subdirectory " + subDirectoryOf(subDir) + " not found");
                    continue;
                }
                // The subdirectory holds the FtpUser behind the proxy.
                ep.addFtpSubdirectory(new FtpSubdirectory(user.getFtpUser(), subDirectoryOf(subDir)));
            } catch (Exception e) {
                details.warn("Unable to add FTP subdirectory " + subDirectoryOf(subDir) + " to " + ep.getFriendlyName(), e);
            }
        }
    }

    protected void addSftpSubDirectoriesToExchangePoint(Element subDirectories, SftpEmbeddedServerExchangePoint ep,
        Map<String, String> users, Party owner) {
        for (Element subDir : subDirectoryElements(subDirectories, ProfileConstant.SFTP_SUBDIRECTORY)) {
            // Same steps as for FTP, with the SSH user store.
            String userName = userNameOf(subDir, users);
            try {
                SshUser user = userName == null ? null : new SshUserManager(userNamespaceOf(subDir)).getUserByName(userName);
                if (user == null) {
                    details.warn("SFTP user of subdirectory " + subDirectoryOf(subDir) + " not found");
                    continue;
                }
                ep.addSftpSubdirectory(new SftpSubdirectory(user, subDirectoryOf(subDir)));
            } catch (Exception e) {
                details.warn("Unable to add SFTP subdirectory " + subDirectoryOf(subDir) + " to " + ep.getFriendlyName(), e);
            }
        }
    }

    protected void addWebDAVSubDirectoriesToExchangePoint(Element subDirectories, WebDAVServerExchangePoint ep,
        Map<String, String> users, Party owner) {
        // Starts from the exchange's current subdirectories and sets the whole list once at the
        // end, unlike FTP and SFTP which add one at a time; if setting the list fails, all new
        // entries are lost with one warning.
        List<WebDAVSubdirectory> subdirectories = new ArrayList<WebDAVSubdirectory>(ep.getWebDAVSubdirectories());
        for (Element subDir : subDirectoryElements(subDirectories, ProfileConstant.WEBDAV_SUBDIRECTORY)) {
            String userName = userNameOf(subDir, users);
            try {
                WebDAVUser user = userName == null ? null : new WebDAVUserManager(userNamespaceOf(subDir)).getUserByName(userName);
                if (user == null) {
                    details.warn("WebDAV user of subdirectory " + subDirectoryOf(subDir) + " not found");
                    continue;
                }
                subdirectories.add(new WebDAVSubdirectory(user, subDirectoryOf(subDir)));
            } catch (Exception e) {
                details.warn("Unable to add WebDAV subdirectory " + subDirectoryOf(subDir) + " to " + ep.getFriendlyName(), e);
            }
        }
        try {
            ep.setWebDAVSubdirectories(subdirectories);
        } catch (Exception e) {
            details.warn("Unable to set the WebDAV subdirectories of " + ep.getFriendlyName(), e);
        }
    }

    /**
     * dom4j returns a raw List, hence the unchecked cast; a missing container gives an empty list,
     * so the loops do nothing.
     */
    @SuppressWarnings("unchecked")
    private static List<Element> subDirectoryElements(Element subDirectories, ProfileConstant name) {
        return subDirectories == null ? new ArrayList<Element>(0) : subDirectories.elements(name.getValue());
    }

    private String subDirectoryOf(Element subDir) {
        return util.getChildElementTextTrim(subDir, ProfileConstant.SUB_DIRECTORY, false);
    }

    /**
     * Two steps: the USER child's ID_REF attribute, then transportUsers from id to name; a missing
     * child or an id that was never mapped gives null.
     */
    private static String userNameOf(Element subDir, Map<String, String> users) {
        Element user = subDir.element(ProfileConstant.USER.getValue());
        return user == null ? null : users.get(user.attributeValue(ProfileConstant.ID_REF.getValue()));
    }

    /**
     * The namespace the profile's transport users give the user of a subdirectory, in which
     * importTransportUsers imported it; trading when the profile names none.
     */
    private String userNamespaceOf(Element subDir) {
        // The namespace is looked up again in TRANSPORT_USERS by id; a blank namespace and no
        // match both give "trading", the same default importTransportUsers uses.
        Element user = subDir.element(ProfileConstant.USER.getValue());
        Element users = orgProfileElement.element(ProfileConstant.TRANSPORT_USERS.getValue());
        for (Object obj : user == null || users == null ? Collections.emptyList() : users.elements(ProfileConstant.USER.getValue())) {
            Element e = (Element) obj;
            if (user.attributeValue(ProfileConstant.ID_REF.getValue()).equals(e.attributeValue(ProfileConstant.ID.getValue()))) {
                return StringUtils.defaultIfEmpty(e.attributeValue(ProfileConstant.NAMESPACE.getValue()), "trading");
            }
        }
        return "trading";
    }

    // ------------------------------------------------------------------ users, servers, policies

    /**
     * Imports the password policies of the profile that do not exist here yet. The web trader
     * policy is part of the web trader configuration and is not a transport policy.
     */
    protected void importPasswordPolicies() {
        Element policies = orgProfileElement.element(ProfileConstant.PASSWORD_POLICIES.getValue());
        if (policies == null) {
            return;
        }
        for (Object obj : policies.elements(ProfileConstant.PASSWORD_POLICY.getValue())) {
            Element e = (Element) obj;
            String name = util.getChildElementTextTrim(e, ProfileConstant.POLICY_NAME, false);
            // Blank names and the web trader policy name are skipped without a warning.
            if (StringUtils.isBlank(name) || ProfileConstant.WEB_TRADER_PASSWORD_POLICY.getValue().equals(name)) {
                continue;
            }
            // An existing policy of that name is kept as it is; the profile's values are not
            // merged into it.
            if (PasswordPolicyManager.get(name) != null) {
                details.info("Password policy [" + name + "] already exists, not imported");
                continue;
            }
            PasswordPolicy policy = new PasswordPolicy();
            policy.setPolicyName(name);
            policy.setPolicyDesc(util.getChildElementTextTrim(e, ProfileConstant.POLICY_DESC, false));
            // Numbers default to 0 and flags to false when their element is absent.
            policy.setMinPasswordLength(util.getChildElementIntValue(e, ProfileConstant.POLICY_MIN_LENGTH, 0));
            policy.setPasswordHistoryDepth(util.getChildElementIntValue(e, ProfileConstant.POLICY_HISTORY_DEPTH, 0));
            policy.setPasswordHistoryDays(util.getChildElementIntValue(e, ProfileConstant.POLICY_HISTORY_DAYS, 0));
            policy.setDaysToResetPassword(util.getChildElementIntValue(e, ProfileConstant.POLICY_DAYS_TO_RESET, 0));
            policy.setPwdMustContainUpperLowerCase(util.getChildElementBoolValue(e, ProfileConstant.POLICY_MUST_CONTAIN_MIXED_CASE, false));
            policy.setPwdMustContainNumber(util.getChildElementBoolValue(e, ProfileConstant.POLICY_MUST_CONTAIN_NUMBER, false));
            policy.setPwdMustContainSpecialChar(util.getChildElementBoolValue(e, ProfileConstant.POLICY_MUST_CONTAIN_SPEC_CHARS, false));
            policy.setPwdSpecialChars(util.getChildElementTextTrim(e, ProfileConstant.POLICY_SPECIAL_CHARS, false));
            policy.setPwdMustNotContainUserId(util.getChildElementBoolValue(e, ProfileConstant.POLICY_PWD_MUST_NOT_CONTAIN_USERID, false));
            // Persisted through the import's entity manager, one policy at a time.
            getEntityManager().persist(policy);
            details.info("Imported password policy: " + name);
        }
    }

    /**
     * Imports the transport users of the profile (FTP, SFTP, WebDAV, web services, cXML and
     * e-mail) and maps the id the profile gave each one to its name, for the subdirectories and
     * message security that refer to them. Existing users are reused.
     */
    protected void importTransportUsers() {
        Element usersElement = orgProfileElement.element(ProfileConstant.TRANSPORT_USERS.getValue());
        if (usersElement == null) {
            return;
        }
        for (Object obj : usersElement.elements(ProfileConstant.USER.getValue())) {
            Element e = (Element) obj;
            // The profile id only serves to map to the name; it is not stored on the user.
            String id = e.attributeValue(ProfileConstant.ID.getValue());
            String type = e.attributeValue(ProfileConstant.TYPE.getValue());
            // A missing or empty namespace means "trading".
            String namespace = StringUtils.defaultIfEmpty(e.attributeValue(ProfileConstant.NAMESPACE.getValue()), "trading");
            String name = util.getChildElementTextTrim(e, ProfileConstant.USERNAME, false);
            // A user without a name is skipped and its id stays unmapped, so subdirectories that
            // refer to it get a not-found warning.
            if (StringUtils.isBlank(name)) {
                continue;
            }
            String pwd = util.getPassword(e);
            PasswordPolicy policy = null;
            String policyName = util.getChildElementTextTrim(e, ProfileConstant.PASSWORD_POLICY, false);
            if (!StringUtils.isBlank(policyName)) {
                policy = PasswordPolicyManager.get(policyName);
            }
            boolean enabled = util.getChildElementBoolValue(e, ProfileConstant.ENABLED, true);
            // Users belong to the party only for a partner; for a local party, or with no party at
            // all, owner is null.
            Party owner = party != null && !party.isLocal() ? party : null;
            try {
                if ("ftp".equals(type)) {
                    // Each type first checks for an existing user in the namespace and reuses it
                    // without touching its password, policy or enabled flag.
                    if (!new FtpUserManager(namespace).doesExist(name)) {
                        FtpUser user = new FtpUser(owner, namespace, name, pwd, policy);
                        user.setEnabled(enabled);
                        getEntityManager().persist(user);
                    }
                } else if ("sftp".equals(type)) {
                    SshUser user = new SshUserManager(namespace).getUserByName(name);
                    if (user == null) {
                        user = new SshUser(owner, namespace, name, pwd);
                        user.setPasswordPolicy(policy);
                        user.setEnabled(enabled);
                        getEntityManager().persist(user);
                    }
                } else if ("webdav".equals(type)) {
                    WebDAVUser user = new WebDAVUserManager(namespace).getUserByName(name);
                    if (user == null) {
                        user = new WebDAVUser(owner, namespace, name, pwd);
                        user.setEnabled(enabled);
                        getEntityManager().persist(user);
                    }
                } else if ("wsbp".equals(type)) {
                    WSBPUser user = new WSBPUserManager(namespace).getUserByName(name);
                    if (user == null) {
                        user = new WSBPUser(owner, namespace, name, pwd);
                        user.setPasswordPolicy(policy);
                        user.setEnabled(enabled);
                        getEntityManager().persist(user);
                    }
                } else if ("email".equals(type)) {
                    // E-mail and cXML users are created only for a partner owner; without one
                    // nothing is created, yet the id is still mapped below.
                    if (owner != null && EmailUserManager.getUserForParty(owner, name) == null) {
                        EmailUser user = new EmailUser(name, owner);
                        user.setEnabled(enabled);
                        getEntityManager().persist(user);
                    }
                } else if ("cxml".equals(type)) {
                    // the user name of a cXML user is the routing id of its party
                    if (owner != null && CXMLUserManager.getUser(new RoutingId(null, name)) == null) {
                        CXMLUser user = new CXMLUser();
                        user.setParty(owner);
                        user.setRoutingId(new RoutingId(null, name));
                        user.setUpc(new UsernamePasswordCredentials(name, pwd));
                        user.setPasswordPolicy(policy);
                        user.setEnabled(enabled);
                        getEntityManager().persist(user);
                    }
                } else {
                    details.warn("Transport user [" + name + "] of unknown type [" + type + "] not imported");
                    // continue skips the mapping, so the id of a user of unknown type stays
                    // unresolved.
                    continue;
                }
                // The id is mapped whether the user was created or already existed; an exception
                // skips this line and leaves the id unmapped.
                transportUsers.put(id, name);
            } catch (Exception ex) {
                // One failing user does not stop the others.
                details.warn("Unable to import " + type + " user [" + name + "]", ex);
            }
        }
    }

    /**
     * Imports the home directories the transport users have on the embedded servers.
     */
    protected void importTransportUserHomeDirectories() {
        Element homeDirs = orgProfileElement.element(ProfileConstant.TRANSPORT_USERS_HOME_DIRECTORIES.getValue());
        if (homeDirs == null) {
            return;
        }
        for (Object obj : homeDirs.elements(ProfileConstant.TRANSPORT_USER_HOME_DIRECTORY.getValue())) {
            Element e = (Element) obj;
            String user = e.attributeValue(ProfileConstant.TRANSPORT_USER_NAME.getValue());
            String server = e.attributeValue(ProfileConstant.EMBEDDED_SERVER.getValue());
            // A user that already has an active home directory on that server keeps it.
            if (TransportUserHomeDirectoryManager.getActiveUserHomeDirectory(user, server) != null) {
                continue;
            }
            TransportUserHomeDirectory dir = new TransportUserHomeDirectory();
            dir.setTransportUser(user);
            dir.setServer(server);
            // The directory path is read from an attribute named by the same constant as the
            // element.
            dir.setHomeDirectory(e.attributeValue(ProfileConstant.TRANSPORT_USER_HOME_DIRECTORY.getValue()));
            getEntityManager().persist(dir);
        }
    }

    /**
     * Gives the web services message security of the protocols the users of the profile.
     */
    protected void addUsersToMessageSecurity(Element wsUsers, BusinessProtocol[] bps) {
        // findWsbpUsers runs once per web services protocol, so a missing user is warned about
        // once for each such protocol.
        if (wsUsers == null || bps == null) {
            return;
        }
        for (BusinessProtocol bp : bps) {
            if (!(bp.getMessageSecurity() instanceof WebservicesMessageSecurity)) {
                continue;
            }
            WebservicesMessageSecurity security = (WebservicesMessageSecurity) bp.getMessageSecurity();
            for (WSBPUser user : findWsbpUsers(wsUsers, transportUsers)) {
                // Users are added for the imported party.
                security.addWsbpUser(user, party);
            }
        }
    }

    protected void addWsbpUsersToMessageSecurity(Element wsUsers, HttpServerExchangePoint ep,
        Map<String, String> users, Party owner) {
        // The protocol is the one BusinessProtocol.getInstance gives for the exchange; no protocol
        // or a security of another kind returns without change.
        BusinessProtocol bp = BusinessProtocol.getInstance(ep);
        if (wsUsers == null || bp == null || !(bp.getMessageSecurity() instanceof WebservicesMessageSecurity)) {
            return;
        }
        WebservicesMessageSecurity security = (WebservicesMessageSecurity) bp.getMessageSecurity();
        for (WSBPUser user : findWsbpUsers(wsUsers, users)) {
            security.addWsbpUser(user, owner);
        }
        // The protocol is persisted after its users are added.
        getEntityManager().persist(bp);
    }

    private List<WSBPUser> findWsbpUsers(Element wsUsers, Map<String, String> users) {
        List<WSBPUser> found = new ArrayList<WSBPUser>();
        for (Object obj : wsUsers.elements(ProfileConstant.USER.getValue())) {
            // Profile ids map to names through the given map; unmapped ids end in the not-found
            // warning.
            String name = users.get(((Element) obj).attributeValue(ProfileConstant.ID_REF.getValue()));
            WSBPUser user = null;
            try {
                // The name is looked up with a WSBPUserManager made without a namespace argument.
                user = name == null ? null : new WSBPUserManager().getUserByName(name);
            } catch (WSBPUserException e) {
                // A lookup exception gives a warning, and with user still null the not-found
                // warning follows as well.
                details.warn("Web services user [" + name + "] not found", e);
            }
            if (user == null) {
                details.warn("Web services user not found: " + ((Element) obj).attributeValue(ProfileConstant.ID_REF.getValue()));
            } else {
                found.add(user);
            }
        }
        return found;
    }

    /**
     * Adds the cXML users the profile names to the cXML protocol's message security.
     */
    protected void addCXMLUsersToMessageSecurity(Element cxmlUsers, BusinessProtocol bp,
        Map<String, String> users, Party owner) {
        // bp must not be null once cxmlUsers is present; only a cXML message security is changed.
        if (cxmlUsers == null || !(bp.getMessageSecurity() instanceof CXMLMessageSecurity)) {
            return;
        }
        CXMLMessageSecurity security = (CXMLMessageSecurity) bp.getMessageSecurity();
        for (Object obj : cxmlUsers.elements(ProfileConstant.USER.getValue())) {
            // The mapped name of a cXML user is its routing id, as stored by importTransportUsers,
            // so it is looked up as a RoutingId with null type.
            String routingId = users.get(((Element) obj).attributeValue(ProfileConstant.ID_REF.getValue()));
            CXMLUser user = routingId == null ? null : CXMLUserManager.getUser(new RoutingId(null, routingId));
            if (user == null) {
                details.warn("cXML user [" + routingId + "] not found, not added to " + bp.getName());
            } else {
                security.addCXMLUser(user);
            }
        }
        // Persisted whenever the security is cXML, even if no user was found.
        getEntityManager().persist(bp);
    }

    /**
     * Imports the EBICS transport and human users of the community with their certificates. The
     * subscriptions name partners that may not exist yet, so they are cached by the partner's
     * routing id and attached once the partners are imported.
     */
    protected void importEbicsUsers() {
        Element ebicsUsers = orgProfileElement.element(ProfileConstant.EBICS_USERS.getValue());
        // EBICS users are imported only for a local party.
        if (ebicsUsers == null || !(party instanceof LocalParty)) {
            return;
        }
        EbicsUserManager manager = new EbicsUserManager((LocalParty) party);
        // Transport users come first, then human users; the last argument of createEbicsUser tells
        // the two kinds apart.
        for (ProfileConstant kind : new ProfileConstant[] { ProfileConstant.EBICS_TRANSPORT_USERS, ProfileConstant.EBICS_HUMAN_USERS }) {
            Element container = ebicsUsers.element(kind.getValue());
            if (container == null) {
                continue;
            }
            for (Object obj : container.elements(ProfileConstant.USER.getValue())) {
                Element e = (Element) obj;
                String userId = util.getChildElementTextTrim(e, ProfileConstant.EBICS_USER_ID, true);
                try {
                    // An existing user id is kept, and its subscriptions in this profile are not
                    // cached either.
                    if (manager.getEbicsUser(userId) != null) {
                        details.info("EBICS user [" + userId + "] already exists, not imported");
                        continue;
                    }
                    Element certElement = e.element(ProfileConstant.EBICS_USER_CERT.getValue());
                    // The certificate is optional; when present it is imported into the store with
                    // the element's friendly name, and the user records its id string.
                    CertificateId certId = certElement == null ? null
                        : importKeyInfoCertificate(certElement.element(ProfileConstant.KEY_INFO.getValue()),
                            certElement.attributeValue(ProfileConstant.FRIENDLY_NAME.getValue()));
                    EbicsUser user = manager.createEbicsUser(
                        util.getChildElementTextTrim(e, ProfileConstant.EBICS_USER_NAME, false), userId,
                        certId == null ? null : certId.toString(),
                        util.getChildElementBoolValue(e, ProfileConstant.EBICS_USER_ENABLED, true),
                        kind == ProfileConstant.EBICS_TRANSPORT_USERS);
                    // Subscriptions are cached only after the user exists, since each one refers
                    // to it.
                    cacheEbicsSubscriptions(user, e.element(ProfileConstant.EBICS_SUBSCRIPTIONS.getValue()));
                } catch (Exception ex) {
                    // Errors are handled per user, so the others are still imported.
                    details.warn("Unable to import EBICS user [" + userId + "]", ex);
                }
            }
        }
    }

    private void cacheEbicsSubscriptions(EbicsUser user, Element subscriptions) throws Exception {
        if (subscriptions == null) {
            return;
        }
        for (Object obj : subscriptions.elements(ProfileConstant.EBICS_SUBSCRIPTION.getValue())) {
            Element e = (Element) obj;
            String partnerRoutingId = e.attributeValue(ProfileConstant.EBICS_SUB_PARTY.getValue());
            // Subscriptions without a partner routing id are skipped, as they could not be matched
            // to a partner later.
            if (StringUtils.isBlank(partnerRoutingId)) {
                continue;
            }
            // No partner is known yet, so the subscription gets null in that place and is kept
            // under the partner's routing id.
            EbicsSubscription sub = new EbicsSubscription(user, null,
                util.getAttributeBoolValue(e, ProfileConstant.EBICS_SUB_IS_DEFAULT, false),
                util.getAttributeBoolValue(e, ProfileConstant.EBICS_SUB_SIGN_TS_FLOW, false));
            // State defaults to 0.
            sub.setState(util.getAttributeIntValue(e, ProfileConstant.EBICS_SUB_STATE, 0));
            String value = e.attributeValue(ProfileConstant.EBICS_SUB_PROTOCOL_VERSION.getValue());
            // Each version is set only when its attribute exists, so the subscription's defaults
            // stay otherwise; value is reused for the four attributes.
            if (value != null) {
                sub.setProtocolSubversion(value);
            }
            if ((value = e.attributeValue(ProfileConstant.EBICS_SUB_SIGNATURE_VERSION.getValue())) != null) {
                sub.setSignatureVersion(value);
            }
            if ((value = e.attributeValue(ProfileConstant.EBICS_SUB_AUTH_VERSION.getValue())) != null) {
                sub.setAuthenticationVersion(value);
            }
            if ((value = e.attributeValue(ProfileConstant.EBICS_SUB_ENCR_VERSION.getValue())) != null) {
                sub.setEncryptionVersion(value);
            }
            sub.setHostId(e.attributeValue(ProfileConstant.EBICS_SUB_HOSTID.getValue()));
            sub.setCustomerId(e.attributeValue(ProfileConstant.EBICS_SUB_CUSTOMERID.getValue()));
            // The personal, authentication and encryption certificates are each imported into the
            // store now and recorded by id string; a missing element leaves that id unset.
            CertificateId certId = subscriptionCert(e, ProfileConstant.EBICS_SUB_PERS_CERT);
            if (certId != null) {
                sub.setPersCertId(certId.toString());
            }
            if ((certId = subscriptionCert(e, ProfileConstant.EBICS_SUB_AUTH_CERT)) != null) {
                sub.setAuthCertId(certId.toString());
            }
            if ((certId = subscriptionCert(e, ProfileConstant.EBICS_SUB_ENCR_CERT)) != null) {
                sub.setEncrCertId(certId.toString());
            }
            // Subscriptions for the same partner, from one or several users, collect in one list
            // in document order.
            List<EbicsSubscription> list = cachedEbicsSubscriptions.get(partnerRoutingId);
            if (list == null) {
                list = new ArrayList<EbicsSubscription>();
                cachedEbicsSubscriptions.put(partnerRoutingId, list);
            }
            list.add(sub);
        }
    }

    private CertificateId subscriptionCert(Element subscription, ProfileConstant name) throws Exception {
        Element certElement = subscription.element(name.getValue());
        // Subscription certificates are imported without a friendly name.
        return certElement == null ? null
            : importKeyInfoCertificate(certElement.element(ProfileConstant.KEY_INFO.getValue()), null);
    }

    /**
     * Adds the X.509 certificate of an XMLDSIG KeyInfo element to the certificate store.
     */
    protected CertificateId importKeyInfoCertificate(Element keyInfo, String friendlyName) throws Exception {
        // A missing KeyInfo, X509Data or X509Certificate, or blank certificate text, gives null
        // rather than an error.
        if (keyInfo == null) {
            return null;
        }
        Element x509Data = keyInfo.element(ProfileConstant.X509_DATA.getValue());
        Element x509Cert = x509Data == null ? null : x509Data.element(ProfileConstant.X509_CERTIFICATE.getValue());
        if (x509Cert == null || StringUtils.isBlank(x509Cert.getText())) {
            return null;
        }
        // The Base64 text is decoded and parsed as X.509 through a named provider; malformed data
        // throws, and the callers here catch and report it.
        Certificate cert = CertificateFactory.getInstance("X.509", "Crossworks").generateCertificate(
            new ByteArrayInputStream(Base64.decode(x509Cert.getText())));
        // The store returns a managed certificate, and its id is what EBICS users, subscriptions
        // and PSEs record.
        ManagedX509Certificate managed = Crossworks.getInstance().getCertificateStore().addCertificate(cert);
        // The friendly name is set only when one is given.
        if (!StringUtils.isBlank(friendlyName)) {
            managed.setFriendlyName(friendlyName);
        }
        return managed.getId();
    }

    /**
     * Gives the server the personal certificate that the socket security's certificate reference
     * names, with the PSE that holds its key, as the export's certificates or PSEs brought it here.
     */
    private void importServerCertificate(SocketSecurity socketSecurity, ServerSettings settings) {
        // Both issuer and serial number are needed to select the certificate; with either missing
        // the server gets none from here.
        if (socketSecurity.getIssuer() == null || socketSecurity.getSerialNumber() == null) {
            return;
        }
        try {
            ManagedX509CertSelector selector = new ManagedX509CertSelector();
            selector.setIssuer(socketSecurity.getIssuer());
            // The serial number is hexadecimal text: "1A2B" becomes 6699.
            selector.setSerialNumber(new BigInteger(socketSecurity.getSerialNumber(), 16));
            // The first certificate found that is a personal certificate of any PSE sets both PSE
            // and certificate and ends the search; a matching certificate that no PSE holds as
            // personal does not count.
            for (Object cert : Crossworks.getInstance().getCertificateStore().getCertificates(selector)) {
                CertificateId certId = ((ManagedX509Certificate) cert).getId();
                for (PSE pse : PSE.getAll()) {
                    if (pse.isPersonalCertificate(certId)) {
                        settings.setPSE(pse.getId());
                        settings.setCertificateId(certId);
                        return;
                    }
                }
            }
            // Reached when no matching certificate is personal in any PSE.
            details.warn("No personal certificate issuer=" + socketSecurity.getIssuer() + ", serialNumber="
                + socketSecurity.getSerialNumber() + " for embedded server [" + settings.getName() + "]");
        } catch (Exception ex) {
            details.warn("Certificate of embedded server [" + settings.getName() + "] not imported", ex);
        }
    }

    /**
     * Imports an FTP or MLLP TLS server's personal certificate, PKCS#12 data protected with the
     * profile's password, and the trusted certificates that its references name among the
     * profile's transport server certificates, into the server's PSE.
     */
    private void importServerPseCertificates(Element e, ServerSettings settings) {
        Element sslCert = e.element(ProfileConstant.SSL_CERT.getValue());
        Element certRefs = e.element(ProfileConstant.TRUSTED_CERT_REFS.getValue());
        // Nothing to do without an SSL certificate or trusted references.
        if (sslCert == null && certRefs == null) {
            return;
        }
        // The certificates go into the server's PSE, so without a PSE id none are imported;
        // importTransportServerSecurity sets the MLLP TLS PSE before calling this.
        if (settings.getCredentials().getX509CertificateCredentials().getPseId() == null) {
            details.warn("Embedded server [" + settings.getName() + "] has no PSE; its certificates are not imported");
            return;
        }
        try {
            PSE pse = settings.getPSE();
            if (sslCert != null) {
                PersonalX509Certificate cert = pse.importPersonalCertificate(new ByteArrayInputStream(Base64.decode(
                    util.getChildElementTextTrim(sslCert, ProfileConstant.PKCS12_DATA, true))), password == null ? "" : password);
                cert.getManagedCertificate().setFriendlyName(sslCert.attributeValue(ProfileConstant.FRIENDLY_NAME.getValue()));
                settings.setCertificateId(cert.getCertificateId());
            }
            // TRANSPORT_SERVERS exists here, as this only runs while importTransportServers walks
            // it; TRUSTED_CERTS may be missing, which skips the trusted loop.
            Element trustedCerts = orgProfileElement.element(ProfileConstant.TRANSPORT_SERVERS.getValue())
                .element(ProfileConstant.TRUSTED_CERTS.getValue());
            for (Object ref : certRefs == null || trustedCerts == null ? Collections.emptyList()
                : certRefs.elements(ProfileConstant.CERTIFICATE_REF.getValue())) {
                for (Object obj : trustedCerts.elements(ProfileConstant.TRUSTED_CERT.getValue())) {
                    Element trusted = (Element) obj;
                    // A reference matches a trusted certificate by CERT_ID; each match is imported
                    // into the store and added to the PSE as trusted.
                    if (((Element) ref).getTextTrim().equals(trusted.attributeValue(ProfileConstant.CERT_ID.getValue()))) {
                        pse.addTrustedCertificate(importKeyInfoCertificate(trusted.element(ProfileConstant.KEY_INFO.getValue()),
                            trusted.attributeValue(ProfileConstant.FRIENDLY_NAME.getValue())));
                    }
                }
            }
        } catch (Exception ex) {
            // A failure stops the remaining certificates of this server, which is still imported.
            details.warn("Certificates of embedded server [" + settings.getName() + "] not imported", ex);
        }
    }

    /**
     * Reads the security, DMZ and bind addresses that the export writes for a server. The export
     * writes network settings only for X.25 and ISDN servers, which are not imported.
     */
    private void importTransportServerSecurity(Element e, ServerSettings settings) {
        // getInstance can give null; either socket security or a CLIENT_AUTHENTICATION element
        // makes the credentials be created.
        SocketSecurity socketSecurity = SocketSecurity.getInstance(e);
        Element clientAuth = e.element(ProfileConstant.CLIENT_AUTHENTICATION.getValue());
        if (socketSecurity != null || clientAuth != null) {
            settings.initCredentials();
            // Socket security decides client authentication when present; otherwise
            // CLIENT_AUTHENTICATION's REQUIRED attribute does, false by default.
            settings.getCredentials().getX509CertificateCredentials().setAuthenticate(socketSecurity != null
                ? socketSecurity.isAuthenticated() : util.getAttributeBoolValue(clientAuth, ProfileConstant.REQUIRED, false));
        }
        if (socketSecurity != null) {
            importServerCertificate(socketSecurity, settings);
        }
        // an FTP server's PSE, which its certificates go into, follows its namespace
        String namespace = util.getChildElementTextTrim(e, ProfileConstant.NAMESPACE, false);
        // Set here, before importServerPseCertificates, so the namespace is in place when the FTP
        // server's certificates are imported.
        if (settings instanceof FtpServerSettings && StringUtils.isNotBlank(namespace)) {
            ((FtpServerSettings) settings).setNamespace(namespace);
        }
        // the export names no PSE for an MLLP TLS server; its certificates go into the integration PSE
        if (settings instanceof MllpTlsServerSettings && settings.getCredentials().getX509CertificateCredentials().getPseId() == null) {
            // Done before importServerPseCertificates, whose PSE check would otherwise skip the
            // MLLP TLS certificates.
            settings.setPSE(PSE.getIntegrationPse().getId());
        }
        importServerPseCertificates(e, settings);
        // Cipher suites are read only for servers that support them and only when the profile
        // lists selected suites; Boolean.parseBoolean treats a missing or non-true override as
        // false.
        if (settings instanceof CipherSuiteConfigurable
            && e.element(ProfileConstant.SELECTED_SSL_CIPHER_SUITES.getValue()) != null) {
            // HTTPS and OFTPTLS write the override as an attribute, the others as an element.
            String overrideSSL = e.attributeValue(ProfileConstant.OVERRIDE_SSL.getValue());
            ((CipherSuiteConfigurable) settings).setOverrideCipherSuites(Boolean.parseBoolean(overrideSSL != null
                ? overrideSSL : util.getChildElementTextTrim(e, ProfileConstant.OVERRIDE_SSL, false)));
            importSSLCipherSuites(e, (CipherSuiteConfigurable) settings, "embedded server " + settings.getName());
        }
        Element dmz = e.element(ProfileConstant.DMZ.getValue());
        // Forwarding and its rules are set only when PORT_FORWARDING is true; each PORT child must
        // be an integer, or Integer.parseInt throws.
        if (dmz != null && util.getAttributeBoolValue(dmz, ProfileConstant.PORT_FORWARDING, false)) {
            settings.setForwardingEnabled(true);
            List<PartialForwardingRule> rules = new ArrayList<PartialForwardingRule>();
            Element ports = dmz.element(ProfileConstant.PORTS.getValue());
            for (Object port : ports == null ? Collections.emptyList() : ports.elements(ProfileConstant.PORT.getValue())) {
                rules.add(new PartialForwardingRule(Integer.parseInt(((Element) port).getTextTrim())));
            }
            settings.setForwardingRules(rules);
            settings.setSecurityTerminationEnabled(util.getAttributeBoolValue(dmz, ProfileConstant.DMZ_ENABLE_SECURITY_TERMINATION, false));
            settings.setIpAddressCheckEnabled(util.getAttributeBoolValue(dmz, ProfileConstant.DMZ_ENABLE_IP_CHECKING, false));
            settings.setIpAddressPartnerMatchEnabled(util.getAttributeBoolValue(dmz, ProfileConstant.DMZ_ENABLE_PARTNER_IP_MATCH, false));
        }
        // The DMZ zone is looked up whenever a DMZ element exists, even without port forwarding.
        if (dmz != null) {
            settings.setDmzZone(findDmzZone(dmz, "embedded server " + settings.getName()));
        }
        Element bindAddresses = e.element(ProfileConstant.BIND_ADDRESSES.getValue());
        // Bind addresses are added to whatever the new settings already hold.
        for (Object address : bindAddresses == null ? Collections.emptyList() : bindAddresses.elements(ProfileConstant.BIND_ADDRESS.getValue())) {
            settings.addBindAddress(((Element) address).getTextTrim());
        }
    }

    /**
     * Imports the embedded servers of the profile that do not exist here by name, with the settings
     * that the export writes for the server's type and in common.
     */
    protected void importTransportServers() {
        Element servers = orgProfileElement.element(ProfileConstant.TRANSPORT_SERVERS.getValue());
        if (servers == null) {
            return;
        }
        for (Object obj : servers.elements(ProfileConstant.TRANSPORT_SERVER.getValue())) {
            Element e = (Element) obj;
            String name = e.attributeValue(ProfileConstant.NAME.getValue());
            String type = e.attributeValue(ProfileConstant.TYPE.getValue());
            // Servers are matched by name only; an existing one keeps its settings, and transports
            // referring to that name use it.
            if (ServerSettingsManager.getServerSettingsByName(name) != null) {
                details.info("Embedded server [" + name + "] already exists, not imported");
                continue;
            }
            // The profile's TYPE string picks the settings class.
            ServerSettings settings = createServerSettings(type);
            if (settings == null) {
                details.warn("Embedded server [" + name + "] of unknown type [" + type + "] not imported");
                continue;
            }
            settings.setName(name);
            // Local port and read timeout keep the class defaults when missing.
            settings.setLocalPort(util.getChildElementIntValue(e, ProfileConstant.LOCAL_PORT, settings.getLocalPort()));
            settings.setReadTimeout(util.getAttributeSecsValue(e, ProfileConstant.READ_TIMEOUT_SECONDS, settings.getReadTimeout()));
            // Security comes before the type settings, since the FTP namespace and the PSE
            // certificates are handled there and the FTP branch below skips the namespace.
            importTransportServerSecurity(e, settings);
            importTransportServerSettings(e, settings);
            // Persisted even when parts of its security were only warned about.
            getEntityManager().persist(settings);
            details.info("Imported embedded server: " + name + ":" + settings.getLocalPort());
        }
    }

    private static ServerSettings createServerSettings(String type) {
        // Each SERVER_TYPE constant maps to one settings class; an unknown or missing type gives
        // null, which the caller reports.
        if (HttpServerSettings.SERVER_TYPE.equals(type)) {
            return new HttpServerSettings();
        } else if (HttpsServerSettings.SERVER_TYPE.equals(type)) {
            return new HttpsServerSettings();
        } else if (SmtpServerSettings.SERVER_TYPE.equals(type)) {
            return new SmtpServerSettings();
        } else if (FtpEmbeddedServerSettings.SERVER_TYPE.equals(type)) {
            return new FtpEmbeddedServerSettings();
        } else if (SshEmbeddedServerSettings.SERVER_TYPE.equals(type)) {
            return new SshEmbeddedServerSettings();
        } else if (OftpTcpServerSettings.SERVER_TYPE.equals(type)) {
            return new OftpTcpServerSettings();
        } else if (OftpTLSServerSettings.SERVER_TYPE.equals(type)) {
            return new OftpTLSServerSettings();
        } else if (PesitServerSettings.SERVER_TYPE.equals(type)) {
            return new PesitServerSettings();
        } else if (PesitTLSServerSettings.SERVER_TYPE.equals(type)) {
            return new PesitTLSServerSettings();
        } else if (MllpServerSettings.SERVER_TYPE.equals(type)) {
            return new MllpServerSettings();
        } else if (MllpTlsServerSettings.SERVER_TYPE.equals(type)) {
            return new MllpTlsServerSettings();
        } else if (PluggableServerSettings.SERVER_TYPE.equals(type)) {
            return new PluggableServerSettings();
        } else if (ApiServerSettings.SERVER_TYPE.equals(type)) {
            return new ApiServerSettings();
        } else if (B2BiServerSettings.SERVER_TYPE.equals(type)) {
            return new B2BiServerSettings();
        }
        return null;
    }

    /**
     * Reads the settings that the export writes for the server's type.
     */
    private void importTransportServerSettings(Element e, ServerSettings settings) {
        // Only the first matching branch runs, in this order; a settings class that matches none
        // of the instanceof tests gets no type-specific values.
        if (settings instanceof HttpServerSettings) {
            HttpServerSettings http = (HttpServerSettings) settings;
            http.setMinThreads(util.getAttributeIntValue(e, ProfileConstant.MIN_THREADS, http.getMinThreads()));
            http.setMaxThreads(util.getAttributeIntValue(e, ProfileConstant.MAX_THREADS, http.getMaxThreads()));
            // seconds in the profile, an infinite linger time (-1) is kept as -1
            int linger = util.getAttributeIntValue(e, ProfileConstant.LINGER_TIME_SECONDS, http.getMaxLingerTimeInSeconds());
            // For example 30 seconds is stored as 30000 ms; when the attribute is missing, the
            // current seconds value goes through the same conversion.
            http.setMaxLingerTimeMs(-1 == linger ? -1 : linger * 1000);
            http.setRestartableMinBytes(util.getAttributeIntValue(e, ProfileConstant.RESTARTABLE_MIN_BYTES, http.getRestartableMinBytes()));
            // The time to live is given in minutes on both sides.
            http.setTempFileTimeToLive(util.getAttributeIntValue(e, ProfileConstant.TEMP_FILE_MINUTES_TO_LIVE, http.getTempFileTimeToLiveMins()));
        } else if (settings instanceof SmtpServerSettings) {
            SmtpServerSettings smtp = (SmtpServerSettings) settings;
            smtp.setBacklog(util.getChildElementIntValue(e, ProfileConstant.BACK_LOG, smtp.getBacklog()));
            // Domain and remote host are set even when their elements are missing.
            smtp.setDomain(util.getChildElementTextTrim(e, ProfileConstant.DOMAIN, false));
            smtp.setRemoteHost(util.getChildElementTextTrim(e, ProfileConstant.REMOTE_HOST, false));
            smtp.setRemotePort(util.getChildElementIntValue(e, ProfileConstant.REMOTE_PORT, smtp.getRemotePort()));
        } else if (settings instanceof FtpServerSettings) {
            FtpServerSettings ftp = (FtpServerSettings) settings;
            ftp.setMaxConnections(util.getAttributeIntValue(e, ProfileConstant.MAX_CONNECTIONS, ftp.getMaxConnections()));
            // the namespace is read with the server's security, whose PSE follows it
            ftp.setRemoteHost(util.getChildElementTextTrim(e, ProfileConstant.REMOTE_HOST, false));
            ftp.setRemotePort(util.getChildElementIntValue(e, ProfileConstant.REMOTE_PORT, ftp.getRemotePort()));
            try {
                // An invalid passive port value is reported, and the rest of the FTP settings are
                // still read.
                ftp.setPassivePorts(util.getChildElementTextTrim(e, ProfileConstant.PASSIVE_PORTS, false));
            } catch (FtpServerException ex) {
                details.warn("Passive ports of embedded server [" + ftp.getName() + "] not imported", ex);
            }
            ftp.setImplicitSSL(util.getChildElementBoolValue(e, ProfileConstant.USE_IMPLICIT_SSL, ftp.isImplicitSSL()));
        } else if (settings instanceof SshServerSettings) {
            importSshServerSettings(e, (SshServerSettings) settings);
        } else if (settings instanceof OftpServerSettings) {
            OftpServerSettings oftp = (OftpServerSettings) settings;
            oftp.setMinThreads(util.getAttributeIntValue(e, ProfileConstant.MIN_THREADS, oftp.getMinThreads()));
            oftp.setMaxThreads(util.getAttributeIntValue(e, ProfileConstant.MAX_THREADS, oftp.getMaxThreads()));
        } else if (settings instanceof PesitServerSettings) {
            PesitServerSettings pesit = (PesitServerSettings) settings;
            pesit.setMinThreads(util.getAttributeIntValue(e, ProfileConstant.MIN_THREADS, pesit.getMinThreads()));
            pesit.setMaxThreads(util.getAttributeIntValue(e, ProfileConstant.MAX_THREADS, pesit.getMaxThreads()));
            // The PeSIT server also carries an integration flag, defaulting to its current value.
            pesit.setIntegration(util.getAttributeBoolValue(e, ProfileConstant.IS_INTEGRATION_ATT, pesit.isIntegration()));
        } else if (settings instanceof PluggableServerSettings) {
            PluggableServerSettings pluggable = (PluggableServerSettings) settings;
            pluggable.setClassName(e.attributeValue(ProfileConstant.CLASS_NAME.getValue()));
            HashMap<String, String> parameters = new HashMap<String, String>();
            Element params = e.element(ProfileConstant.PARAMETERS.getValue());
            // Parameters go into a map by name, so a repeated name keeps the last value.
            for (Object param : params == null ? new ArrayList<Object>() : params.elements(ProfileConstant.PARAM.getValue())) {
                parameters.put(util.getChildElementTextTrim((Element) param, ProfileConstant.NAME, false),
                    util.getChildElementTextTrim((Element) param, ProfileConstant.VALUE, false));
            }
            pluggable.setSettings(parameters);
        } else if (settings instanceof B2BiServerSettings) {
            B2BiServerSettings b2bi = (B2BiServerSettings) settings;
            b2bi.setMinThreads(util.getAttributeIntValue(e, ProfileConstant.MIN_THREADS, b2bi.getMinThreads()));
            b2bi.setMaxThreads(util.getAttributeIntValue(e, ProfileConstant.MAX_THREADS, b2bi.getMaxThreads()));
        } else if (settings instanceof MllpServerSettings) {
            MllpServerSettings mllp = (MllpServerSettings) settings;
            // the block characters are written as byte values
            mllp.setStartBlockCharacter((byte) util.getChildElementIntValue(e, ProfileConstant.START_BLOCK_CHARACTER, mllp.getStartBlockCharacter()));
            // The int read is narrowed with a byte cast, so values above 127 wrap: 200 becomes
            // -56.
            mllp.setEndBlockCharacter((byte) util.getChildElementIntValue(e, ProfileConstant.END_BLOCK_CHARACTER, mllp.getEndBlockCharacter()));
            mllp.setMinThreads(util.getChildElementIntValue(e, ProfileConstant.MIN_THREADS, mllp.getMinThreads()));
            mllp.setMaxThreads(util.getChildElementIntValue(e, ProfileConstant.MAX_THREADS, mllp.getMaxThreads()));
            // The acknowledgement mode text must be a name AcknowledgementMode.valueOf accepts;
            // blank keeps the default.
            String mode = util.getChildElementTextTrim(e, ProfileConstant.ACKNOWLEDGEMENT_MODE, false);
            if (!StringUtils.isBlank(mode)) {
                mllp.setAcknowledgementMode(AcknowledgementMode.valueOf(mode));
            }
        }
    }

    /**
     * Reads an SFTP server's connections, authentication, SSH ciphers and host keys.
     */
    private void importSshServerSettings(Element e, SshServerSettings ssh) {
        // Connection and authentication limits and the session timeout default to the server's
        // current values.
        ssh.setMaxConnections(util.getAttributeIntValue(e, ProfileConstant.MAX_CONNECTIONS, ssh.getMaxConnections()));
        ssh.setMaxAuthentications(util.getAttributeIntValue(e, ProfileConstant.MAX_AUTHETICATIONS, ssh.getMaxAuthentications()));
        ssh.setSessionTimeoutSecs(util.getAttributeIntValue(e, ProfileConstant.SESSION_TIMEOUT_SECONDS, ssh.getSessionTimeoutSecs()));
        // the namespace first, a remote port's default follows it
        ssh.setNamespace(util.getChildElementTextTrim(e, ProfileConstant.NAMESPACE, false));
        ssh.setRemoteHost(util.getChildElementTextTrim(e, ProfileConstant.REMOTE_HOST, false));
        ssh.setRemotePort(util.getChildElementIntValue(e, ProfileConstant.REMOTE_PORT, ssh.getRemotePort()));
        Element authentication = e.element(ProfileConstant.AUTHENTICATION.getValue());
        if (authentication != null) {
            // When the AUTHENTICATION element exists, each flag defaults to false, so an empty
            // element turns all three off; without the element they keep their defaults.
            ssh.setPasswordAuthentication(util.getAttributeBoolValue(authentication, ProfileConstant.PASSWORD_AUTH, false));
            ssh.setPublicKeyAuthentication(util.getAttributeBoolValue(authentication, ProfileConstant.PUBLIC_KEY_AUTH, false));
            ssh.setHostBasedKeyAuthentication(util.getAttributeBoolValue(authentication, ProfileConstant.HOST_BASED_AUTH, false));
        }
        ssh.setOverrideSSH(util.getAttributeBoolValue(e, ProfileConstant.OVERRIDE_SSH, false));
        ssh.setAllowUploadOnDelExchange(util.getAttributeBoolValue(e, ProfileConstant.ALLOW_UPLOAD_ON_DELIVERY_EXCHANGE, false));
        importSshCipherSuites(e, ssh);
        Element dsaKey = e.element(ProfileConstant.SERVER_PRIVATE_DSA_KEY.getValue());
        if (dsaKey != null) {
            // The key name is set before the key file is written, so the file gets the profile's
            // name or, when that attribute is missing, the server's current name.
            ssh.setDSAKeyName(util.getAttributeStringValue(dsaKey, ProfileConstant.SERVER_PRIVATE_DSA_KEY_NAME, ssh.getDSAKeyName()));
            ssh.setDSAKeyType(util.getAttributeStringValue(dsaKey, ProfileConstant.SERVER_DSA_TYPE, ssh.getDSAKeyType()));
            ssh.setDSAKeyLength(util.getAttributeIntValue(dsaKey, ProfileConstant.SERVER_DSA_KEY_STRENGTH, ssh.getDSAKeyLength()));
            importServerHostKey(dsaKey, ssh.getDSAKeyName());
        }
        Element rsaKey = e.element(ProfileConstant.SERVER_PRIVATE_RSA_KEY.getValue());
        if (rsaKey != null) {
            // Same order as for the DSA key: name first, then the file.
            ssh.setRSAKeyName(util.getAttributeStringValue(rsaKey, ProfileConstant.SERVER_PRIVATE_RSA_KEY_NAME, ssh.getRSAKeyName()));
            ssh.setRSAKeyType(util.getAttributeStringValue(rsaKey, ProfileConstant.SERVER_RSA_TYPE, ssh.getRSAKeyType()));
            ssh.setRSAKeyLength(util.getAttributeIntValue(rsaKey, ProfileConstant.SERVER_RSA_KEY_STRENGTH, ssh.getRSAKeyLength()));
            importServerHostKey(rsaKey, ssh.getRSAKeyName());
        }
    }

    /**
     * Writes a server host key of the profile to the keys directory, where the SSH server loads it
     * by its name; a key file of that name already there is kept, and a key that the export could
     * not read (blank) writes none, so that the server makes its own.
     */
    private void importServerHostKey(Element key, String name) {
        // The untrimmed text is what the key file gets; whitespace-only text counts as blank.
        if (StringUtils.isBlank(key.getText())) {
            return;
        }
        try {
            // An I/O failure leaves the server without the profile's key file and only gives a
            // warning.
            SshKeyUtil.createFileFromKeyString(key.getText(), FileRegistryHelper.getInstance().getKeysDir(true), name);
        } catch (IOException ex) {
            details.warn("Unable to write key file: " + name, ex);
        }
    }

    /**
     * Imports the bricks (X.25 and ISDN gateways) of the profile that do not exist here by host.
     */
    protected void importBricks() {
        Element bricks = orgProfileElement.element(ProfileConstant.BRICKS.getValue());
        if (bricks == null) {
            return;
        }
        for (Object obj : bricks.elements(ProfileConstant.BRICK.getValue())) {
            Element e = (Element) obj;
            // A brick is identified by its host.
            String host = util.getChildElementTextTrim(e, ProfileConstant.BRICK_HOST, true);
            try {
                // A lookup failure skips the brick just as an existing brick does.
                if (BrickManager.getBrickByHostName(host) != null) {
                    details.info("Brick [" + host + "] already exists, not imported");
                    continue;
                }
            } catch (BrickException ex) {
                details.warn("Brick [" + host + "] not imported", ex);
                continue;
            }
            Brick brick = new Brick();
            brick.setHost(host);
            brick.setLogicalName(util.getChildElementTextTrim(e, ProfileConstant.BRICK_NAME, false));
            Element x25 = e.element(ProfileConstant.BRICK_X25.getValue());
            // X.25 settings are read only when its enabled attribute is true; otherwise X.25 stays
            // off with its defaults.
            if (x25 != null && util.getAttributeBoolValue(x25, ProfileConstant.BRICK_X25_ENABLED_ATT, false)) {
                brick.setX25Enabled(true);
                // The SNMP password is read through getPassword with the password element's name
                // given.
                brick.setSnmpCommunityPassword(util.getPassword(x25, ProfileConstant.BRICK_X25_SNMP_PASSWD.getValue()));
                brick.setSnmpPort(util.getChildElementIntValue(x25, ProfileConstant.BRICK_X25_SNMP_PORT, brick.getSnmpPort()));
                brick.setSyslogTableId(util.getChildElementTextTrim(x25, ProfileConstant.BRICK_X25_SYSLOG_TABLE_ID, false));
                brick.setX25MaxOutCalls(util.getAttributeIntValue(x25, ProfileConstant.BRICK_X25_MAX_OUTCALLS, brick.getX25MaxOutCalls()));
            }
            Element isdn = e.element(ProfileConstant.BRICK_ISDN.getValue());
            // ISDN follows the same rule: only an enabled ISDN element sets the CAPI port.
            if (isdn != null && util.getAttributeBoolValue(isdn, ProfileConstant.BRICK_ISDN_ENABLED_ATT, false)) {
                brick.setIsdnEnabled(true);
                brick.setCapiPort(util.getChildElementIntValue(isdn, ProfileConstant.BRICK_ISDN_CAPI_PORT, brick.getCapiPort()));
            }
            // Each brick is persisted on its own.
            getEntityManager().persist(brick);
            details.info("Imported brick: " + host);
        }
    }

    /**
     * Adds the public keys of the profile to the imported partner.
     */
    protected void importPublicKeys() {
        Element keys = orgProfileElement.element(ProfileConstant.PUBLIC_KEYS.getValue());
        if (keys == null || party == null) {
            return;
        }
        for (Object obj : keys.elements(ProfileConstant.PUBLIC_KEY.getValue())) {
            Element e = (Element) obj;
            String friendlyName = e.attributeValue(ProfileConstant.PK_FFIENDLY_NAME.getValue());
            String encodedKey = util.getChildElementTextTrim(e, ProfileConstant.PK_PUBLIC_KEY, false);
            // A key without encoded text is skipped with a warning.
            if (StringUtils.isBlank(encodedKey)) {
                details.warn("Public key [" + friendlyName + "] not imported, the key is missing");
                continue;
            }
            PublicKey key = new PublicKey(friendlyName, e.attributeValue(ProfileConstant.PK_KEY_USAGE.getValue()), encodedKey);
            String hash = e.attributeValue(ProfileConstant.PK_HASH.getValue());
            if (!StringUtils.isBlank(hash)) {
                key.setHash(hash);
            }
            // Persisted before it is added to the party.
            getEntityManager().persist(key);
            party.addPublicKey(key);
            details.info("Imported public key: " + friendlyName);
        }
    }

    /** polling transports whose polled exchange did not exist yet when the transports were read */
    private final List<Element> pollingExchangesToImportLater = new ArrayList<Element>();

    private static boolean isPollingTransport(String name) {
        // Only these five element names are deferred when their polled exchange is missing.
        return is(name, ProfileConstant.AS4_POLLING_HTTP_TRANSPORT) || is(name, ProfileConstant.OFTP_POLLING_TRANSPORT)
            || is(name, ProfileConstant.OFTP_SHARED_TRANSPORT) || is(name, ProfileConstant.PESIT_POLLING_TRANSPORT)
            || is(name, ProfileConstant.EBICS_POLLING_TRANSPORT);
    }

    private static boolean isPolledExchangePresent(Element transportElement) {
        // Presence is checked by friendly name only; the class check happens in the per-type
        // importer.
        return ExchangePointManager.getInstance().getExchangePointByFriendlyName(
            polledExchangeName(transportElement)) != null;
    }

    /**
     * The friendly name of the exchange a polling transport polls; PeSIT names it in a child
     * element, the others in an attribute.
     */
    private static String polledExchangeName(Element transportElement) {
        // The attribute takes precedence; the REMOTE_EXCHANGE_NAME child is the fallback, and with
        // both missing the name is null.
        String name = transportElement.attributeValue(ProfileConstant.POLLED_EXCHANGE.getValue());
        if (name == null) {
            Element remote = transportElement.element(ProfileConstant.REMOTE_EXCHANGE_NAME.getValue());
            name = remote == null ? null : remote.getTextTrim();
        }
        return name;
    }

    /**
     * Imports the polling transports that waited for the partners they poll. The first pass runs
     * inside the caller's transaction and keeps those still waiting; the last pass runs in a
     * transaction of its own and reports those whose polled exchange never appeared.
     */
    protected void importPollingExchanges(boolean isFirstPass) {
        // Nothing was deferred: no transaction is opened.
        if (pollingExchangesToImportLater.isEmpty()) {
            return;
        }
        if (!isFirstPass) {
            // The last pass opens its own transaction; JPA's begin throws IllegalStateException if
            // one is already active.
            getEntityManager().getTransaction().begin();
        }
        try {
            // An explicit iterator lets handled elements be removed while looping.
            for (java.util.Iterator<Element> it = pollingExchangesToImportLater.iterator(); it.hasNext(); ) {
                Element transportElement = it.next();
                // The first pass leaves still-missing ones for the last pass; the last pass
                // imports all that remain, so a polled exchange that never appeared gets the
                // importer's not-found warning and an empty result.
                if (isFirstPass && !isPolledExchangePresent(transportElement)) {
                    continue;
                }
                // Removed before the import, so an element whose import fails is not tried again.
                it.remove();
                // Same completion as in importTransportElements; importTransport sets
                // existingExchange and the flags again for this element.
                completeImportedTransport(transportElement, importTransport(transportElement));
            }
            if (!isFirstPass) {
                getEntityManager().getTransaction().commit();
            }
        } catch (ExchangePointException | ProfileException e) {
            details.warn("Unable to import the polling exchanges", e);
            if (!isFirstPass && getEntityManager().getTransaction().isActive()) {
                getEntityManager().getTransaction().rollback();
            }
        }
    }

    // ------------------------------------------------------------------ consumption properties

    /**
     * The consumption properties of the exchange point, created when it has none.
     */
    protected ConsumptionProperties getConsumptionProperties(ExchangePoint ep) {
        ConsumptionProperties props = ep.getConsumptionProps();
        // A new ConsumptionProperties is not attached to the exchange; the caller has to set it.
        return props != null ? props : new ConsumptionProperties();
    }

    /**
     * Stamps the business protocol type and version on the consumption properties of the
     * consumers imported by importTransports.
     */
    protected void addBizProtocolInfoToConsumptionProps() {
        // The ids come from completeImportedTransport, one for each consumer exchange, deferred
        // polling ones included.
        for (String epId : consumptionProps) {
            ExchangePoint ep;
            try {
                // Each exchange is loaded again by id, so the stored state is what gets stamped.
                ep = ExchangePointManager.getInstance().getExchangePoint(epId);
            } catch (ExchangePointManagerException e) {
                details.warn("Exchange " + epId + " not found, its consumption properties are not completed", e);
                continue;
            }
            // Missing exchanges and ones without consumption properties are skipped without a
            // warning.
            if (ep == null || ep.getConsumptionProps() == null) {
                continue;
            }
            // Only exchanges for which BusinessProtocol.getInstance finds a protocol are stamped,
            // and each stamped exchange is persisted through the current entity manager.
            BusinessProtocol bp = BusinessProtocol.getInstance(ep);
            if (bp != null) {
                ep.getConsumptionProps().setBusinessProtocolType(bp.getType());
                ep.getConsumptionProps().setBusinessProtocolVersion(bp.getVersion());
                PersistenceUtil.currentEntityManager().persist(ep);
            }
        }
    }
}
