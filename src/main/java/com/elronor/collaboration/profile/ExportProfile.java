package com.elronor.collaboration.profile;

import com.elronor.cachet.administration.User;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.messagingprofile.EdifactMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.IdocMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.InHouseMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.TradacomsMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.VDAMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.X12MessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.XMLMessagingProfileRoutingId;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.util.codec.Base64;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import com.dalrolia.util.StringUtil;
import com.elronor.cachet.administration.ConfigItem;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CXMLUser;
import com.elronor.collaboration.CXMLUserManager;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.ebics.users.EbicsUser;
import com.elronor.collaboration.transport.ebics.users.EbicsUserManager;
import com.elronor.collaboration.transport.email.EmailUser;
import com.elronor.collaboration.transport.email.EmailUserException;
import com.elronor.collaboration.transport.email.EmailUserManager;
import com.elronor.collaboration.transport.ftp.server.FtpSubdirectory;
import com.elronor.collaboration.transport.ftp.server.FtpUser;
import com.elronor.collaboration.transport.ftp.server.FtpUserManager;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVSubdirectory;
import com.elronor.collaboration.transport.http.WebDAVUser;
import com.elronor.collaboration.transport.http.WebDAVUserManager;
import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicy;
import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicyManager;
import com.elronor.collaboration.transport.sftp.server.SftpSubdirectory;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.ssh.server.SshServerException;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.collaboration.transport.ssh.server.SshUserManager;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.webservices.collaboration.ws.WSBPUser;
import com.elronor.webservices.collaboration.ws.WSBPUserException;
import com.elronor.webservices.collaboration.ws.WSBPUserManager;
import java.util.List;
import org.apache.ftpserver.ftplet.FtpException;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ebics.users.EbicsSubscription;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePointManager;
import com.elronor.collaboration.transport.homedirectory.TransportUserHomeDirectory;
import com.elronor.collaboration.transport.homedirectory.TransportUserHomeDirectoryManager;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePointManager;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePointManager;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.tradingengine.transport.ssh.server.TrustedSshKey;
import com.elronor.tradingengine.transport.ssh.server.TrustedSshKeyManager;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurityManager;
import java.security.cert.CertificateEncodingException;
import java.util.HashSet;
import java.util.Set;
import com.elronor.cachet.util.Finder;
import com.elronor.collaboration.transport.ftp.server.FtpServerException;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.collaboration.transport.pop.PopExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.webservices.collaboration.ws.IBPWithDefaultUser;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import com.elronor.cachet.administration.Group;
import com.elronor.cachet.administration.Preference;
import com.elronor.cachet.security.session.SessionManager;
import com.elronor.collaboration.BusinessProtocolId;
import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.common.security.AdministrationResult;
import com.elronor.common.security.CycloneApp;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.webservices.collaboration.as4.AS4;
import com.elronor.webservices.collaboration.ws.Webservices;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import com.elronor.collaboration.transport.api.ApiExchangePoint;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsLocalExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpsExchangePoint;
import com.elronor.collaboration.transport.http.AS4PollingExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.collaboration.transport.http.WebDAVExchangePoint;
import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;
import com.elronor.collaboration.transport.jms.JmsExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsServerExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesSslExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpSharedExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.x400.X400SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X420ExchangePoint;
import com.elronor.collaboration.transport.x400.X435ExchangePoint;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;
import com.elronor.collaboration.EBICSReference;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.ebics.EbicsOrderType;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpIsdnExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpIsdnServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpX25ExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpX25ServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSServerSettings;
import com.elronor.crossworks.certmgmt.PublicKey;
import com.elronor.crossworks.certmgmt.PublicKeyException;
import com.elronor.util.Url;
import static com.elronor.collaboration.profile.ProfileConstant.*;
import com.dalrolia.b2bi.ApplicationsManager;
import com.dalrolia.dmznode.ssh.SshKeyException;
import com.dalrolia.dmznode.ssh.SshKeyUtil;
import com.elronor.collaboration.transport.ftp.FtpType;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerSettings;
import com.elronor.collaboration.transport.pesit.PesitTLSExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSPollingExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableTransportDefinitions;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.collaboration.transport.x400.X435SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X435SubsystemSettings;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.PrivateKeyCredentials;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.mllp.AcknowledgementMode;
import com.elronor.collaboration.transport.mllp.MllpServerSettings;
import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.inlineprocessing.InlineProcessor;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.transport.ExchangePointSchedule;
import com.elronor.collaboration.transport.IntegrationDelivery;
import com.elronor.collaboration.transport.pesit.PesitIdentificationSettings;
import com.elronor.collaboration.transport.pesit.PesitIntegrationDelivery;
import com.elronor.collaboration.transport.security.FirewallNavigation;
import javax.persistence.EntityManager;
import com.elronor.collaboration.Email;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpProcessingMode;
import com.elronor.collaboration.transport.ftp.server.FtpServerSettings;
import com.elronor.collaboration.transport.http.HttpsServerSettings;
import com.elronor.collaboration.transport.oftp.OftpTLSServerSettings;
import com.elronor.util.UnitOfTime;
import com.elronor.util.UrlUtil;
import com.elronor.clustercontroller.sshciphers.RestrictedAvailableCiphers;
import com.elronor.collaboration.transport.FileNamePreserveMode;
import com.elronor.collaboration.transport.mllp.MllpTlsServerSettings;
import com.elronor.collaboration.transport.IsdnServerNetworkSettings;
import com.elronor.collaboration.transport.X25ServerNetworkSettings;
import com.elronor.collaboration.transport.b2bi.B2BiServerSettings;
import com.elronor.collaboration.transport.oftp.OftpIsdnServerSettings;
import com.elronor.collaboration.transport.oftp.OftpServerSettings;
import com.elronor.collaboration.transport.oftp.OftpTcpServerSettings;
import com.elronor.collaboration.transport.oftp.OftpX25ServerSettings;
import com.elronor.collaboration.transport.pesit.PesitTLSServerExchangePoint;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerSettings;
import com.elronor.collaboration.transport.smtp.SmtpServerSettings;
import com.dalrolia.dmznode.ForwardingTarget;
import com.dalrolia.dmznode.PartialForwardingRule;
import com.elronor.collaboration.peernetwork.PeerNetworkUtil;
import com.elronor.collaboration.transport.Brick;
import com.elronor.collaboration.transport.BrickController;
import com.elronor.collaboration.transport.IsdnClientNetworkSettings;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.collaboration.transport.X25ClientNetworkSettings;
import com.elronor.tradingengine.transport.ssh.server.SshKeyFileGenerator;
import com.elronor.collaboration.transport.x400.MessageTransferAgent;
import com.elronor.collaboration.transport.x400.OSITP;
import com.elronor.collaboration.transport.x400.X400Address;
import com.elronor.collaboration.transport.x400.X400ExchangePoint;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.certmgmt.PersonalX509CertificateExport;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.xml.Dom4jUtil;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import com.elronor.collaboration.transport.BrickException;
import com.elronor.collaboration.transport.BrickManager;
import com.elronor.collaboration.transport.b2bi.B2BiServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSServerExchangePoint;
import com.elronor.collaboration.transport.x400.X420SubsystemExchangePoint;

/**
 * Default-encoding use is deliberate: contact notes are turned into bytes with the platform
 * charset before encoding.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ExportProfile
{
    private static final Logger logger = Logger.getLogger(ExportProfile.class);

    /**
     * The system temp directory plus a "profile" entry; for example, "/tmp" gives "/tmp/profile".
     * A temp directory that already ends in a separator gives a doubled separator.
     */
    protected static final String TEMP_FILE_PATH = System.getProperty("java.io.tmpdir") + File.separator + "profile";
    protected Party party;
    protected Element organizationProfileElement;
    protected Namespace namespace;
    protected DocumentFactory docFactory = DocumentFactory.getInstance();
    protected ImportExportDetails details = new ImportExportDetails();
    protected ProfileHelper helper = new ProfileHelper();
    protected ProfileIoUtil util;
    protected String password;
    protected Map<CertificateId, String> uniqueCertIds = new HashMap<CertificateId, String>();
    protected Map<String, String> transportUsers = new HashMap<String, String>();
    protected Map<String, String> transportCerts = new HashMap<String, String>();
    protected Map<String, Element> uniqueProtocolElements;
    protected Collection<Element> transportUserHomeDirElements = new ArrayList<Element>();
    protected boolean isRemoteParty;
    protected boolean isFromPeerNetwork;
    protected boolean isCommunityExport;
    protected boolean isCommunityExportAsPartner;
    protected boolean exportWebTraderAsNonHostedParty;
    /**
     * The four filters default to true. Turning off otherFilters drops administrative info,
     * routing ids, messaging profile routing ids and community membership.
     */
    protected boolean exportPartners = true;
    protected boolean integration = true;
    protected boolean trading = true;
    protected boolean otherFilters = true;
    protected boolean isIntegrationPickup;
    protected int trustedCertIndex = 1;

    /**
     * The last-modified stamp is written only when a party is set; the peer-network flag is always
     * written.
     */
    protected void addRootAttributes(Element rootElement)
    {
        if (party != null)
        {
            rootElement.addAttribute(ProfileConstant.LAST_MODIFIED.getValue(), Long.toString(party.getLastModified()));
        }
        rootElement.addAttribute(ProfileConstant.PEER_NETWORK_ATTR.getValue(),
                Boolean.toString(isFromPeerNetwork));
    }

    /**
     * Builds the administrative info block and appends it to the organization profile. Once
     * otherFilters is on, party, util and organizationProfileElement must be set.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "By Design")
    protected void buildAdministrativeInfoElement(String oldPartyName)
    {
        // With other filters off, no administrative info is written at all.
        if (!otherFilters)
        {
            return;
        }

        Element adminInfoElement = util.createCopElement(ProfileConstant.ADMINISTRATIVE_INFO);
        Element orgNameElement = util.createCopElement(ProfileConstant.ORGANIZATION_NAME, party.getPartyName());

        //add country code and desc information
        if (null != party.getCountryCode() && party.getCountryCode().contains("-"))
        {
            Element countryCodeElement = util.createCopElement(ProfileConstant.COUNTRY_CODE,
                    party.getCountryCode().substring(0, party.getCountryCode().indexOf("-")));
            Element countryCodeNameElement = util.createCopElement(ProfileConstant.COUNTRY_CODE_NAME,
                    party.getCountryCode().substring(party.getCountryCode().indexOf("-") + 1));
            adminInfoElement.add(countryCodeElement);
            adminInfoElement.add(countryCodeNameElement);
        }
        // Child order in the administrative info is country code and name, cloneable, organization
        // name, postal address, contacts, then the attribute template.
        Element cloneableElement = util.createCopElement(ProfileConstant.CLONEABLE.getValue(), party.isCloneable()? ProfileConstant.TRUE.getValue() : ProfileConstant.FALSE.getValue());
        adminInfoElement.add(cloneableElement);
        // A non-blank old name marks the export as a rename. The attribute sits on the
        // organization name element, next to the current name.
        if (!StringUtils.isBlank(oldPartyName))
        {
            // The guard skips building the message string when debug is off.
            if (logger.isDebugEnabled())
            {
                logger.debug("Including a rename request in exported profile; old name=" + oldPartyName + ", new name=" + party.getPartyName());
            }
            orgNameElement.addAttribute(ProfileConstant.OLD_NAME.getValue(), oldPartyName);
        }

        adminInfoElement.add(orgNameElement);

        // Community exports leave out the postal address; other exports write "NA" for street,
        // city and country.
        if (!isCommunityExport)
        {
            //Add postal address
            //make the below values as N/A
            Element postalElement = util.createCopElement(ProfileConstant.POSTAL_ADDRESS);
            postalElement.add(util.createCopElement(ProfileConstant.STREET, "NA"));
            postalElement.add(util.createCopElement(ProfileConstant.CITY, "NA"));
            postalElement.add(util.createCopElement(ProfileConstant.COUNTRY, "NA"));
            adminInfoElement.add(postalElement);
        }

        // WebTrader parties export no contacts unless exported as non-hosted. In that case there
        // is one contact per user, built from the user's name, email and "ui" preferences.
        if (!(party instanceof WebTraderParty))
        {
            //Loop for all Contact element
            for (Contact contact : party.getContacts())
            {

                buildContactElement(adminInfoElement, contact.getName(), contact.getTitle(),
                        contact.getEmail(), contact.getPhone(), contact.getNotes());
            }

        }
        else
        {
            if (exportWebTraderAsNonHostedParty)
            {
                // Must construct the contact from the User object
                for(User user : ((WebTraderParty) party).getUsers())
                {
                    // A missing preference gives null, which buildContactElement treats as blank
                    // and leaves out.
                    String phone = user.getPreference("ui", "contact.1.phone") == null ? null : user.getPreference("ui", "contact.1.phone").getValue();
                    String comment = user.getPreference("ui", "contact.1.comment") == null ? null : user.getPreference("ui", "contact.1.comment").getValue();
                    buildContactElement(adminInfoElement, user.getName(), null, user.getEmail(), phone, comment);
                }
            }
        }
      //Make default party attribute templates also part of administrative info
        adminInfoElement.add(util.createAttributesValueElement("DefaultPartyAttributeTemplate", party));

        organizationProfileElement.add(adminInfoElement);

    }

    /**
     * Adds one CONTACT under the shared CONTACTS element of adminInfoElement, creating that
     * element on first use, so a party with no contacts gets no CONTACTS element. Blank or null
     * fields are left out; a contact with every field blank still yields an empty CONTACT.
     */
    protected void buildContactElement(Element adminInfoElement, String name, String title, String email, String phone, String notes)
    {

        Element contactsElement = adminInfoElement.element(ProfileConstant.CONTACTS.getValue());
        if (contactsElement == null)
        {
            contactsElement = util.createCopElement(ProfileConstant.CONTACTS);
            adminInfoElement.add(contactsElement);
        }

        //Create contact information element
        Element contactElement = util.createCopElement(ProfileConstant.CONTACT);

        //Add personal name
        if (StringUtils.isNotBlank(name))
        {
            contactElement.add(util.createCopElement(ProfileConstant.PERSON_NAME, name));
        }


        //Add title
        if (StringUtils.isNotBlank(title))
        {
            contactElement.add(util.createCopElement(ProfileConstant.TITLE, title));
        }

        //Add email address
        if (!StringUtils.isBlank(email))
        {
            Element emailElement = util.createCopElement(ProfileConstant.EMAIL, email);
            contactElement.add(emailElement);
        }

        //Add phone number
        if (!StringUtils.isBlank(phone))
        {
            contactElement.add(util.createCopElement(ProfileConstant.PHONE, phone));
        }

        //Add notes
        if (!StringUtils.isBlank(notes))
        {
            // Notes are Base64 encoded from their bytes in the platform default charset; for
            // example, "hi" becomes "aGk=". Hosts with different default charsets can produce
            // different text for non-ASCII notes.
            contactElement.add(util.createCopElement(ProfileConstant.NOTES, Base64.encodeWithoutLineSuffix(notes.getBytes())));
        }
        contactsElement.add(contactElement);
    }

    /**
     * Adds one entry per messaging profile routing id of the party under rootElement, with fields
     * that depend on the id type.
     */
    protected void buildMessagingProfileRoutingIds(Element rootElement)
    {
        // Only local parties get messaging profile routing ids. For any non-null party that gets
        // past this check, the cast to LocalParty below holds.
        if ((party != null && !party.isLocal()) || !otherFilters)
        {
            return;
        }

        Element routingIdsElement = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_IDS);

        // Entries are written in the order the party returns them.
        for (MessagingProfileRoutingId messagingProfileRoutingId : ((LocalParty) party).getMessagingProfileRoutingIds())
        {
            Element idElement = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID);
            // The entry is attached before its children are added. dom4j keeps the same element,
            // so children added below still appear in the output. A type that matches none of the
            // branches below still yields an entry holding only isDefault and the type.
            routingIdsElement.add(idElement);

            //Add attribute "isDefault"
            idElement.addAttribute(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IS_DEFAULT.getValue(),
                    Boolean.toString(messagingProfileRoutingId.isDefault()));

            //Add the type
            Element type = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_TYPE,
                    messagingProfileRoutingId.getType());

            idElement.add(type);

            // Based on the messaging profile type, prepare the profile element.
            if ("IDOC".equals(messagingProfileRoutingId.getType()))
            {
                // IDOC writes the name and partner fields as empty text when they are null, so
                // those elements are always present; identification is passed as is.
                Element name = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME,
                        messagingProfileRoutingId.getName() != null ? messagingProfileRoutingId.getName() : "");
                idElement.add(name);

                Element partnerNumber = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_PARTNER_NUMBER,
                        ((IdocMessagingProfileRoutingId) messagingProfileRoutingId).getPartnerNumber() ==
                                null ? "" : ((IdocMessagingProfileRoutingId) messagingProfileRoutingId).getPartnerNumber());
                idElement.add(partnerNumber);

                Element partnerPort = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_PARTNER_PORT,
                        ((IdocMessagingProfileRoutingId) messagingProfileRoutingId).getPartnerPort() ==
                                null ? "" : ((IdocMessagingProfileRoutingId) messagingProfileRoutingId).getPartnerPort());
                idElement.add(partnerPort);

                Element partnerType = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_PARTNER_TYPE,
                        ((IdocMessagingProfileRoutingId) messagingProfileRoutingId).getPartnerType() ==
                                null ? "" : ((IdocMessagingProfileRoutingId) messagingProfileRoutingId).getPartnerType());
                idElement.add(partnerType);

                Element identification = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION,
                        ((IdocMessagingProfileRoutingId) messagingProfileRoutingId).getIdentification());
                idElement.add(identification);

                //Add OID
                Element messagingProfileRoutingdIdOid = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER,
                        messagingProfileRoutingId.getUniqueIdentifier());
                idElement.add(messagingProfileRoutingdIdOid);

            }
            else if ("TRADACOMS".equals(messagingProfileRoutingId.getType()))
            {
                Element name = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME,
                        messagingProfileRoutingId.getName() != null ? messagingProfileRoutingId.getName() : "");
                idElement.add(name);

                Element partnerNumber = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_TRANS_CODE,
                        ((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getTransmissionCode() ==
                                null ? "" : ((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getTransmissionCode());
                idElement.add(partnerNumber);

                Element partnerPort = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_TRANS_NAME,
                        ((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getTransmissionName() ==
                                null ? "" : ((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getTransmissionName());
                idElement.add(partnerPort);

                // Transmission reference and application id are written only when set. Code, name
                // and identification are always written.
                if (((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getTransmissionRef() != null)
                {
                    Element partnerType = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_TRANS_REF,
                            ((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getTransmissionRef() ==
                                    null ? "" : ((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getTransmissionRef());
                    idElement.add(partnerType);
                }

                if (((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getApplicationId() != null)
                {
                    Element internalSubIdentifier = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_APPLICATION_ID,
                            ((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getApplicationId());
                    idElement.add(internalSubIdentifier);
                }

                Element identification = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION,
                        ((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).getIdentification());
                idElement.add(identification);

                //Add OID
                Element messagingProfileRoutingdIdOid = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER,
                        messagingProfileRoutingId.getUniqueIdentifier());
                idElement.add(messagingProfileRoutingdIdOid);
            }
            else if ("UN/EDIFACT".equals(messagingProfileRoutingId.getType()))
            {
                Element name = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME,
                        messagingProfileRoutingId.getName() != null ? messagingProfileRoutingId.getName() : "");
                idElement.add(name);

                Element qualifier = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_QUALIFIER,
                        ((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).getQualifier());
                idElement.add(qualifier);

                Element identification = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION,
                        ((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).getIdentification());
                idElement.add(identification);

                // Internal identification and sub-identification are optional. Qualifier,
                // identification and map-entire-interchange are always written.
                if (((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).getInternalIdentification() != null)
                {
                    Element internalIdentifier = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_INTERNAL_IDENTIFIER,
                            ((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).getInternalIdentification());
                    idElement.add(internalIdentifier);
                }

                if (((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).getInternalSubidentification() != null)
                {
                    Element internalSubIdentifier = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_INTERNAL_SUB_IDENTIFIER,
                            ((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).getInternalSubidentification());
                    idElement.add(internalSubIdentifier);
                }

                Element mapEntireInterchange = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_MAP_ENTIRE_INTERCHANGE,
                        Boolean.toString(((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).isMapEntireInterchange()));
                idElement.add(mapEntireInterchange);

                //Add OID
                Element messagingProfileRoutingdIdOid = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER,
                        messagingProfileRoutingId.getUniqueIdentifier());
                idElement.add(messagingProfileRoutingdIdOid);

            }
            else if ("ASC X12".equals(messagingProfileRoutingId.getType()))
            {
                Element name = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME,
                        messagingProfileRoutingId.getName() != null ? messagingProfileRoutingId.getName() : "");
                idElement.add(name);

                Element qualifier = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_QUALIFIER,
                        ((X12MessagingProfileRoutingId) messagingProfileRoutingId).getQualifier());
                idElement.add(qualifier);

                Element identification = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION,
                        ((X12MessagingProfileRoutingId) messagingProfileRoutingId).getIdentification());
                idElement.add(identification);

                // Application id is optional. Qualifier, identification and map-entire-interchange
                // are always written.
                if (((X12MessagingProfileRoutingId) messagingProfileRoutingId).getApplicationId() != null)
                {
                    Element internalSubIdentifier = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_APPLICATION_ID,
                            ((X12MessagingProfileRoutingId) messagingProfileRoutingId).getApplicationId());
                    idElement.add(internalSubIdentifier);
                }

                Element mapEntireInterchange = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_MAP_ENTIRE_INTERCHANGE,
                        Boolean.toString(((X12MessagingProfileRoutingId) messagingProfileRoutingId).isMapEntireInterchange()));
                idElement.add(mapEntireInterchange);

                //Add OID
                Element messagingProfileRoutingdIdOid = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER,
                        messagingProfileRoutingId.getUniqueIdentifier());
                idElement.add(messagingProfileRoutingdIdOid);

            }
            else if ("VDA".equals(messagingProfileRoutingId.getType()))
            {
                Element name = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME,
                        messagingProfileRoutingId.getName() != null ? messagingProfileRoutingId.getName() : "");
                idElement.add(name);

                Element identification = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION,
                        ((VDAMessagingProfileRoutingId) messagingProfileRoutingId).getIdentification());
                idElement.add(identification);

                //Add OID
                Element messagingProfileRoutingdIdOid = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER,
                        messagingProfileRoutingId.getUniqueIdentifier());
                idElement.add(messagingProfileRoutingdIdOid);

            }
            else if ("XML".equals(messagingProfileRoutingId.getType()))
            {

                Element name = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME,
                        messagingProfileRoutingId.getName() != null ? messagingProfileRoutingId.getName() : "");
                idElement.add(name);

                Element identification = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION,
                        ((XMLMessagingProfileRoutingId) messagingProfileRoutingId).getIdentification());
                idElement.add(identification);

                //Add OID
                Element messagingProfileRoutingdIdOid = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER,
                        messagingProfileRoutingId.getUniqueIdentifier());
                idElement.add(messagingProfileRoutingdIdOid);

            }
            else if ("IN-HOUSE".equals(messagingProfileRoutingId.getType()))
            {
                Element name = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME,
                        messagingProfileRoutingId.getName() != null ? messagingProfileRoutingId.getName() : "");
                idElement.add(name);

                Element identification = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION,
                        ((InHouseMessagingProfileRoutingId) messagingProfileRoutingId).getIdentification());
                idElement.add(identification);

                //Add OID
                Element messagingProfileRoutingdIdOid = util.createCopElement(ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER,
                        messagingProfileRoutingId.getUniqueIdentifier());
                idElement.add(messagingProfileRoutingdIdOid);
            }
        }

        // Exclude empty routingId collections
        if (routingIdsElement.hasContent())
        {
            rootElement.add(routingIdsElement);
        }

    }

    /**
     * Writes the party's routing ids. Once otherFilters is on, party must be set.
     */
    protected void buildRoutingIds(Element rootElement)
    {

        if (!otherFilters)
        {
            return;
        }
        //Process Routing Ids with the first element as default
        Element routingIdsElement = util.createCopElement(ProfileConstant.ROUTING_IDS);

        // Built before the loop and added to the root at the end even when it stays empty, so
        // every export carries this element. Its namespace follows the same community switch as
        // the secondary entries placed in it.
        Element secondaryIdsElement = util.createElement(ProfileConstant.SECONDARY_ROUTING_IDS, null,
                !isCommunityExport ? ProfileConstant.NS_IPP : ProfileConstant.NS_ICP);

        Collection<RoutingId> routingIds = party.getRoutingIds();
        int idCount = 0;
        // Without PMAPI, the first id in iteration order becomes the primary ROUTING_ID and every
        // later one goes to the secondary list. For example, ids A, B, C put A under ROUTING_IDS
        // and B and C under the secondary element. PMAPI exports put all ids under ROUTING_IDS and
        // leave the secondary element empty.
        for (RoutingId routingId : routingIds)
        {
            Element routingIdElement;
            if (details.isFromPMAPI())
            {
                routingIdElement = util.createCopElement(ProfileConstant.ROUTING_ID, routingId.getId());
            }
            else if (idCount > 0)
            {
                routingIdElement = util.createElement(ProfileConstant.SECONDARY_ROUTING_ID, routingId.getId(),
                        !isCommunityExport ? ProfileConstant.NS_IPP : ProfileConstant.NS_ICP);
            }
            else
            {
                routingIdElement = util.createCopElement(ProfileConstant.ROUTING_ID, routingId.getId());
            }
            if (!StringUtils.isBlank(routingId.getType()))
            {
                routingIdElement.addAttribute(ProfileConstant.TYPE.getValue(), routingId.getType());
            }
            if (details.isFromPMAPI())
            {
                routingIdsElement.add(routingIdElement);
            }
            else if (idCount > 0)
            {
                secondaryIdsElement.add(routingIdElement);
            }
            else
            {
                routingIdsElement.add(routingIdElement);
            }
            // The counter advances for PMAPI exports too, but it is only read when PMAPI is off.
            idCount++;
        }
        // The primary list goes into the organization profile, while the secondary list goes into
        // the passed root element, so the two end up under different parents.
        organizationProfileElement.add(routingIdsElement);

        // add second and later routingIds with a unique namespace
        rootElement.add(secondaryIdsElement);
    }

    // Adds the authorized local parties as community subscriptions
    protected void buildCommunityMembership()
    {

        if (!otherFilters)
        {
            return;
        }

        // The subscription element is added even when no local parties are authorized, so it may
        // be empty.
        Element communitiesElement = util.createCopElement(ProfileConstant.COMMUNITY_SUBSCRIPTION);
        for (LocalParty localParty : party.getAuthorizationLocalParties())
        {
            //authorizedParty
            Element authorizedPartyElement = util.createCopElement(ProfileConstant.AUTHORIZED_PARTY, localParty.getPartyName());
            communitiesElement.add(authorizedPartyElement);
        }

        organizationProfileElement.add(communitiesElement);
    }

    /**
     * Adds the password policies, including the web trader one, to the organization profile.
     */
    protected void buildPasswordPoliciesElement()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Exporting password policies used by transport users element.");
        }

        organizationProfileElement.add(exportPasswordPolicies(util));
    }

    /**
     * Static, so a password policies element can be built without an export instance. It reads
     * every stored policy, whichever party is being exported.
     */
    public static Element exportPasswordPolicies(ProfileIoUtil util)
    {
        Element passwordPoliciesElement = util.createCopElement(ProfileConstant.PASSWORD_POLICIES);

        // Unchecked cast of the raw result; every element is assumed to be a PasswordPolicy.
        List<PasswordPolicy> passwordPolicies = (List) PasswordPolicyManager.getAllPasswordPolicies();
        for (PasswordPolicy passwordPolicy : passwordPolicies)
        {
            Element passwordPolicyNameElement = util.createCopElement(ProfileConstant.PASSWORD_POLICY);
            // String.valueOf writes a null object value as the text "null", never as an empty
            // element.
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_NAME,
                                                                String.valueOf(passwordPolicy.getPolicyName())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_DESC,
                                                                String.valueOf(passwordPolicy.getPolicyDesc())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_MIN_LENGTH,
                                                                String.valueOf(passwordPolicy.getMinPasswordLength())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_HISTORY_DEPTH,
                                                                String.valueOf(passwordPolicy.getPasswordHistoryDepth())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_HISTORY_DAYS,
                                                                String.valueOf(passwordPolicy.getPasswordHistoryDays())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_DAYS_TO_RESET,
                                                                String.valueOf(passwordPolicy.getDaysToResetPassword())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_MUST_CONTAIN_MIXED_CASE,
                                                                String.valueOf(passwordPolicy.isPwdMustContainUpperLowerCase())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_MUST_CONTAIN_NUMBER,
                                                                String.valueOf(passwordPolicy.isPwdMustContainNumber())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_MUST_CONTAIN_SPEC_CHARS,
                                                                String.valueOf(passwordPolicy.isPwdMustContainSpecialChar())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_SPECIAL_CHARS,
                                                                String.valueOf(passwordPolicy.getPwdSpecialChars())));
            passwordPolicyNameElement.add(util.createCopElement(ProfileConstant.POLICY_PWD_MUST_NOT_CONTAIN_USERID,
                                                                String.valueOf(passwordPolicy.isPwdMustNotContainUserId())));
            passwordPoliciesElement.add(passwordPolicyNameElement);
        }

        // The Web Trader policy is appended after the stored policies, so when it is present it is
        // always the last child.
        addWebTraderPasswordPolicy(passwordPoliciesElement, util);

        return passwordPoliciesElement;
    }

    private static void addWebTraderPasswordPolicy(Element passwordPoliciesElement, ProfileIoUtil util)
    {
        //Create the Web Trader Password Policy from a set of ConfigItems.
        Element webTraderPasswordPolicyElement = util.createCopElement(ProfileConstant.PASSWORD_POLICY);
        webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_NAME,
                                                                 ProfileConstant.WEB_TRADER_PASSWORD_POLICY.getValue()));

        try
        {
            // These values are passed on as the stored strings, not parsed. The Web Trader policy
            // has three fields the stored policies lack (minimum user length, reset on first login
            // and inactive-user disable days) and has no description.
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.MIN_USER_LENGTH,
                                                                     getWebTraderConfigItem("userIdMinLength")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_MIN_LENGTH,
                                                                     getWebTraderConfigItem("userPasswordMinLength")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_HISTORY_DEPTH,
                                                                     getWebTraderConfigItem("passwordHistoryDepth")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_HISTORY_DAYS,
                                                                     getWebTraderConfigItem("passwordHistoryDays")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_DAYS_TO_RESET,
                                                                     getWebTraderConfigItem("passwordResetDays")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.RESET_PASSWORD_FIRST_LOGIN,
                                                                     getWebTraderConfigItem("initialLoginPasswordReset")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.USER_DISABLE_DAYS,
                                                                     getWebTraderConfigItem("inactiveUserDisableDays")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_MUST_CONTAIN_MIXED_CASE,
                                                                     getWebTraderConfigItem("requirePasswordContainMixedAlpha")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_MUST_CONTAIN_NUMBER,
                                                                     getWebTraderConfigItem("requirePasswordContainNumeric")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_MUST_CONTAIN_SPEC_CHARS,
                                                                     getWebTraderConfigItem("requirePasswordContainSpecialCharacters")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_SPECIAL_CHARS,
                                                                     getWebTraderConfigItem("passwordSpecialCharacters")));
            webTraderPasswordPolicyElement.add(util.createCopElement(ProfileConstant.POLICY_PWD_MUST_NOT_CONTAIN_USERID,
                                                                     getWebTraderConfigItem("requirePasswordNotContainUserId")));

        }
        catch (NumberFormatException e)
        {
            logger.error("NumberFormatException while exporting Web Trader Password Policy", e);
            // Returning before the add below means a half-built Web Trader policy is never
            // appended. The other password policies are still exported.
            return;
        }

        passwordPoliciesElement.add(webTraderPasswordPolicyElement);
    }

    private static String getWebTraderConfigItem(String itemName)
    {
        // A blank item name returns null without querying. No call in this class passes a blank
        // name.
        if (StringUtil.isNullEmptyOrBlank(itemName))
        {
            return null;
        }

        // Config items are stored under a "wt" prefix, so "userIdMinLength" is looked up as
        // "wtuserIdMinLength".
        String queryItemName = "wt" + itemName;

        LegacyQuery<ConfigItem> query =
            PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), ConfigItem.class);
        query.appendEQ("itemName", queryItemName);

        ConfigItem configItem = query.findOnly();

        if (configItem == null)
        {
            // A missing config item is reported as a NumberFormatException so that
            // addWebTraderPasswordPolicy catches it. That catch drops the whole Web Trader policy,
            // so a single unset item removes every Web Trader setting from the export.
            throw new NumberFormatException("no value has been set for " + queryItemName);
        }

        return configItem.getItemValue();
    }

    /**
     * Builds a filter element to store the content of a filter in XML.
     *
     * @param isFilter
     *        the value written to the filter condition attribute
     * @param filterValue
     *        the filter pattern; null is written as an empty pattern
     *
     * @param isNegative
     *        whether the filter is a positive (false) or negative (true) filter
     * @return the copElement fragment of the filter
     */
    public Element buildFilterElement(boolean isFilter, String filterValue, boolean isNegative)
    {
        // A null pattern is written as an empty pattern element, so the element is always present.
        if (filterValue == null)
        {
            filterValue = "";
        }

        Element filter = util.createCopElement(ProfileConstant.FILTER);
        // The condition attribute uses the ProfileConstant true and false values, while the
        // negative flag below is written as the literal "true" or "false".
        filter.addAttribute(ProfileConstant.FILTER_CONDITION.getValue(),
                            (isFilter ? ProfileConstant.TRUE.getValue() : ProfileConstant.FALSE.getValue()));

        Element filterPattern = util.createCopElement(ProfileConstant.FILTER_PATTERN);
        filterPattern.addText(filterValue);
        filter.add(filterPattern);

        Element negativeFilter = util.createCopElement(ProfileConstant.FILTER_NEGATIVE);
        if (isNegative)
        {
            negativeFilter.addText("true");
        }
        else
        {
            negativeFilter.addText("false");
        }
        filter.add(negativeFilter);

        return filter;
    }

    /**
     * Builds the transport users section of the XML definition of the party.
     */
    protected void buildTransportUsersElement()
    {
        // No transport users or community membership section is written when the community is
        // exported as a partner, or when neither trading nor integration is exported.
        if (isCommunityExportAsPartner || (!trading && !integration))
        {
            return;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Exporting transport users elements.");
        }

        Element transportUsersElement = util.createCopElement(ProfileConstant.TRANSPORT_USERS);
        Element communityMembership = util.createCopElement(ProfileConstant.COMMUNITY_MEMBERSHIP);
        // One list and one membership element are shared by all six builders, so what each builder
        // adds is visible to the ones called after it. The call order also fixes the order of the
        // users in the output.
        List<String> communityNames = new ArrayList<String>();

        buildFtpUserElement(transportUsersElement, communityMembership, communityNames);
        buildEmailUserElement(transportUsersElement, communityMembership, communityNames);
        buildSftpUserElement(transportUsersElement, communityMembership, communityNames);
        buildWebDAVUserElement(transportUsersElement, communityMembership, communityNames);
        buildWsbpUserElement(transportUsersElement, communityMembership, communityNames);
        buildCXMLUserElement(transportUsersElement, communityMembership, communityNames);

        // Empty sections are left out, not written as empty elements.
        if (transportUsersElement.hasContent())
        {
            organizationProfileElement.add(transportUsersElement);
        }
        if (communityMembership.hasContent())
        {
            organizationProfileElement.add(communityMembership);
        }
    }

    /**
     * Builds an FTP user element.
     */
    private void buildFtpUserElement(Element transportUsersElement, Element communityMembership,
                                     List<String> communityNames)
    {
        try
        {
            // Starts empty, so the isEmpty check below also works when trading is off.
            List<FtpUser> ftpUsers = new ArrayList<FtpUser>();
            // Without a party, only the integration pick-up users are exported.
            if (party == null)
            {
                // With no party, pick-up users are added whatever the trading and integration
                // flags say.
                addIntegrationPickupUsers(ftpUsers, FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
            }
            else
            {
                if (trading)
                {
                    // Trading users are assigned before integration users are appended. Reversing
                    // the two steps would overwrite the integration users with the trading list.
                    ftpUsers = new FtpUserManager("trading").getAllUsers(party);
                }
                if (integration)
                {
                    // Appends to the list returned by the manager, not to a copy made here.
                    addIntegrationDeliveryTransportUsers(ftpUsers, FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
                }
            }
            if (!ftpUsers.isEmpty())
            {
                addFtpUsers(ftpUsers, "ftp", transportUsersElement, communityMembership,
                            communityNames);
            }
        }
        catch (FtpException e)
        {
            // A failure here is only logged. The remaining transport types are still exported.
            logger.warn("Error retrieving FTP users: " + e.getMessage(), e);
        }
    }

    /**
     * Builds an Email user element.
     */
    private void buildEmailUserElement(Element transportUsersElement, Element communityMembership,
                                       List<String> communityNames)
    {
        try
        {
            List<EmailUser> emailUsers = new ArrayList<EmailUser>();
            // Email users have no integration variant, and none are exported without a party.
            if (party != null)
            {
                // Email users are only exported when trading is exported.
                if (trading)
                {
                    emailUsers = EmailUserManager.getUsersForParty(party);
                }
            }
            if (!emailUsers.isEmpty())
            {
                addEmailUsers(emailUsers, "email", transportUsersElement, communityMembership,
                              communityNames);
            }
        }
        catch (EmailUserException e)
        {
            logger.warn("Error retrieving Email users: " + e.getMessage(), e);
        }
    }

    /**
     * Builds an SFTP user element.
     */
    private void buildSftpUserElement(Element transportUsersElement, Element communityMembership,
                                      List<String> communityNames)
    {
        try
        {
            List<SshUser> sshUsers = new ArrayList<SshUser>();

            // Without a party, only the integration pick-up users are exported.
            if (party == null)
            {
                addIntegrationPickupUsers(sshUsers, SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
            }
            else
            {
                if (trading)
                {
                    sshUsers = new SshUserManager("trading").getAllUsers(party);
                }
                if (integration)
                {
                    addIntegrationDeliveryTransportUsers(sshUsers,
                                                         SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
                }
            }
            if (!sshUsers.isEmpty())
            {
                addSftpUsers(sshUsers, "sftp", transportUsersElement, communityMembership,
                             communityNames);
            }
        }
        catch (SshServerException e)
        {
            logger.warn("Error retrieving SFTP users: " + e.getMessage(), e);
        }
    }

    /**
     * Builds an Ws-Bp user element.
     */
    private void buildWsbpUserElement(Element transportUsersElement, Element communityMembership,
                                      List<String> communityNames)
    {
        try
        {
            List<WSBPUser> wsbpUsers = new ArrayList<WSBPUser>();
            if (party != null)
            {
                // WS users are only exported when trading is exported.
                if (trading)
                {
                    wsbpUsers = new WSBPUserManager("trading").getAllUsers(party);
                }
            }
            if (!wsbpUsers.isEmpty())
            {
                addWsbpUsers(wsbpUsers, "wsbp", transportUsersElement, communityMembership,
                             communityNames);
            }
        }
        catch (WSBPUserException e)
        {
            logger.warn("Error retrieving WS users: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a WebDAV user element.
     */
    private void buildWebDAVUserElement(Element transportUsersElement, Element communityMembership,
                                      List<String> communityNames)
    {
        try
        {
            List<WebDAVUser> webDAVUsers = new ArrayList<WebDAVUser>();

            // Without a party, only the integration pick-up users are exported.
            if (party == null)
            {
                addIntegrationPickupUsers(webDAVUsers, WebDAVServerExchangePoint.TRANSPORT_TYPE);
            }
            else
            {
                if (trading)
                {
                    webDAVUsers = new WebDAVUserManager("trading").getAllUsers(party);
                }
                if (integration)
                {
                    addIntegrationDeliveryTransportUsers(webDAVUsers, WebDAVServerExchangePoint.TRANSPORT_TYPE);
                }
            }

            if (!webDAVUsers.isEmpty())
            {
                addWebDAVUsers(webDAVUsers, "webdav", transportUsersElement, communityMembership,
                             communityNames);
            }
        }
        catch (SshServerException e)
        {
            logger.warn("Error retrieving SFTP users: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a CXML user element.
     */
    private void buildCXMLUserElement(Element transportUsersElement, Element communityMembership,
                                      List<String> communityNames)
    {
        if (party != null)
        {
            // CXML users are exported whenever there is a party, whatever the trading and
            // integration flags say. Failures are not caught here.
            List<CXMLUser> cxmlUsers = CXMLUserManager.getAllUsers(party);
            if (!cxmlUsers.isEmpty())
            {
                addCXMLUsers(cxmlUsers, "cxml", transportUsersElement, communityMembership,
                             communityNames);
            }
        }
    }

    /**
     * Builds an EBICS user element.
     */
    public void buildEbicsUserElement()
    {
        try
        {
            // Only local parties have EBICS users. A null party fails this test, so nothing is
            // exported for it.
            if (party instanceof LocalParty)
            {
                Element ebicsUsersElement = util.createCopElement(ProfileConstant.EBICS_USERS);
                EbicsUserManager ebicsUserManager = new EbicsUserManager((LocalParty) party);
                List<EbicsUser> ebicsTransportUsers = ebicsUserManager.getEbicsTransportUsers();
                if (!ebicsTransportUsers.isEmpty())
                {
                    Element transportsElement = util.createCopElement(ProfileConstant.EBICS_TRANSPORT_USERS);
                    addEbicsUsers(ebicsTransportUsers, transportsElement);
                    ebicsUsersElement.add(transportsElement);
                }

                List<EbicsUser> ebicsSigners = ebicsUserManager.getEbicsHumanUsers();
                if (!ebicsSigners.isEmpty())
                {
                    Element signersElement = util.createCopElement(ProfileConstant.EBICS_HUMAN_USERS);
                    addEbicsUsers(ebicsSigners, signersElement);
                    ebicsUsersElement.add(signersElement);
                }

                // The EBICS section is added only at the end, so a failure part-way through adds
                // nothing. It is also left out when both user lists are empty.
                if (ebicsUsersElement.hasContent())
                {
                    organizationProfileElement.add(ebicsUsersElement);
                }
            }
        }
        catch (Exception e)
        {
            logger.warn("Error retrieving Ebics users: " + e.getMessage(), e);
        }
    }

    /**
     * Adds FTP or SFTP pick-up users to the FTP user or SFTP user list.
     */
    private void addIntegrationPickupUsers(List transportUsers, String type)
    {
        try
        {
            for (ExchangePoint ep : getIntegrationExchangePoints())
            {
                // Only exchange points of the requested transport type are scanned.
                if (!ep.getTransportType().equals(type))
                {
                    continue;
                }

                if (type.equals(FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE))
                {
                    FtpEmbeddedServerExchangePoint ftpEmbedded = (FtpEmbeddedServerExchangePoint) ep;
                    for (FtpSubdirectory subDir : ftpEmbedded.getFtpSubdirectories())
                    {
                        FtpUser user = subDir.getFtpUser();
                        // Only users in the "integration" namespace are taken. The contains check
                        // adds a user shared by several subdirectories only once, and skips a user
                        // already in the list; this depends on the user class's equals.
                        if (user.getNamespace().equals("integration"))
                        {
                            if (!transportUsers.contains(user))
                            {
                                transportUsers.add(user);
                            }
                        }
                    }
                }
                else if (type.equals(SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE))
                {
                    SftpEmbeddedServerExchangePoint ftpEmbedded = (SftpEmbeddedServerExchangePoint) ep;
                    for (SftpSubdirectory subDir : ftpEmbedded.getSftpSubdirectories())
                    {
                        SshUser user = subDir.getSshUser();
                        if (user.getNamespace().equals("integration"))
                        {
                            if (!transportUsers.contains(user))
                            {
                                transportUsers.add(user);
                            }
                        }
                    }
                }
            }
        }
        catch (ExchangePointManagerException e)
        {
            logger.warn("Error retrieving integration consumer FTP users: " + e.getMessage(), e);
        }
    }


    /**
     * Adds FTP or SFTP & WebDAV delivery users to the FTP user or SFTP user or WebDAV user lists.
     */
    private void addIntegrationDeliveryTransportUsers(List transportUsers, String type)
    {
        // Needs a non-null party; the callers only reach this in their non-null party branch.
        for (BusinessProtocol bp : party.getBusinessProtocols())
        {
            // AS3 protocols are taken whether or not they are integration protocols; RAW protocols
            // only when they are integration protocols.
            if (bp.getType().equals("AS3")
                || (bp.isIntegration() && bp.getType().equals("RAW")))
            {
                ExchangePoint ep = bp.getExchangePoint();
                if (!ep.getTransportType().equals(type))
                {
                    continue;
                }

                if (type.equals(FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE))
                {
                    FtpEmbeddedServerExchangePoint ftpEmbedded = (FtpEmbeddedServerExchangePoint) ep;
                    for (FtpSubdirectory subDir : ftpEmbedded.getFtpSubdirectories())
                    {
                        FtpUser user = subDir.getFtpUser();
                        if (user.getNamespace().equals("integration"))
                        {
                            if (!transportUsers.contains(user))
                            {
                                transportUsers.add(user);
                            }
                        }
                    }
                }
                else if (type.equals(SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE))
                {
                    SftpEmbeddedServerExchangePoint ftpEmbedded = (SftpEmbeddedServerExchangePoint) ep;
                    for (SftpSubdirectory subDir : ftpEmbedded.getSftpSubdirectories())
                    {
                        SshUser user = subDir.getSshUser();
                        if (user.getNamespace().equals("integration"))
                        {
                            if (!transportUsers.contains(user))
                            {
                                transportUsers.add(user);
                            }
                        }
                    }
                }
                else if (type.equals(WebDAVServerExchangePoint.TRANSPORT_TYPE))
                {
                    WebDAVServerExchangePoint webDav = (WebDAVServerExchangePoint) ep;
                    // Only the exchange point's owner subdirectories are scanned for WebDAV users.
                    for (WebDAVSubdirectory subDir : webDav.getOwnerWebDAVSubdirectories())
                    {
                        WebDAVUser user = subDir.getWebDAVUser();
                        if (user.getNamespace().equals("integration"))
                        {
                            if (!transportUsers.contains(user))
                            {
                                transportUsers.add(user);
                            }
                        }
                    }
                }
            }
        }
    }

    private void addFtpUsers(List<FtpUser> users, String type,
                             Element ftpUsersElement, Element communityMembership,
                             List<String> communityNames) {
        int userCounter = 0;
        Set<FtpServerExchangePoint> visitedEP =
                new HashSet<FtpServerExchangePoint>();
        for (FtpUser user : users) {
            // Add user definition
            Element ftpUserElement = this.util.createCopElement(ProfileConstant.USER);
            // The ID is the type followed by a counter that starts at 1 on every call. With type
            // "ftp" the users get "ftp1", "ftp2" and so on. IDs are unique only within one call,
            // so two calls with the same type would repeat them.
            final String userId = type + ++userCounter;
            ftpUserElement.addAttribute(ProfileConstant.ID.getValue(), userId);
            ftpUserElement.addAttribute(ProfileConstant.TYPE.getValue(), type);
            ftpUserElement.addAttribute(ProfileConstant.NAMESPACE.getValue(), user.getNamespace());

            addUsernamePasswordElements(ftpUserElement, user.getUsernamePasswordCredentials());

            // The password policy element is written only when the user has a policy.
            if (user.getPasswordPolicy() != null) {
                ftpUserElement.add(this.util.createCopElement(ProfileConstant.PASSWORD_POLICY,
                        user.getPasswordPolicy().getPolicyName()));
            }
            ftpUserElement.add(this.util.createCopElement(ProfileConstant.ENABLED, String.valueOf(user.getEnabled())));
            ftpUserElement.add(this.util.createCopElement(ProfileConstant.DISABLED_REASON,
                    String.valueOf(user.getDisabledReason())));
            ftpUsersElement.add(ftpUserElement);
            // The key is the namespace and the name joined with no separator. For example,
            // "ab"+"c" and "a"+"bc" give the same key, and the later put replaces the earlier ID.
            this.transportUsers.put(user.getNamespace() + user.getName(), userId);
        }

        //Export community membership
        for (FtpUser user : users) {
            List<FtpServerExchangePoint> eps = FtpServerExchangePointManager.getAll(user);
            for (FtpServerExchangePoint ep : eps) {
                // Several users can share one exchange point, and this set stops its community
                // membership from being exported once per user.
                if (visitedEP.contains(ep)) {
                    continue;
                }
                Party owningParty = ep.getOwningParty();
                // A membership is written only for a point whose owning party exists and is local.
                // During a community export nothing is written here at all.
                if (owningParty != null && owningParty.isLocal() && !this.isCommunityExport) {
                    addCommunityMembership(owningParty, communityNames, communityMembership, ep);
                    // Only points that produced a membership are marked. A point skipped by the
                    // condition is tested again for every user that shares it, and it still adds
                    // nothing, because the condition does not depend on the user.
                    visitedEP.add(ep);
                }
            }
        }
    }


    private void addEmailUsers(List<EmailUser> users, String type, Element emailUsersElement, Element communityMembership, List<String> communityNames) {
        int userCounter = 0;
        Set<ExchangePoint> visitedEP = new HashSet<ExchangePoint>();
        for (EmailUser user : users) {
            Element emailUserElement = this.util.createCopElement(ProfileConstant.USER);
            final String userId = type + ++userCounter;
            emailUserElement.addAttribute(ProfileConstant.ID.getValue(), userId);
            emailUserElement.addAttribute(ProfileConstant.TYPE.getValue(), type);
            emailUserElement.addAttribute(ProfileConstant.NAMESPACE.getValue(), user.getNamespace());
            // Email users carry a plain username element and no password credentials.
            emailUserElement.add(this.util.createCopElement(ProfileConstant.USERNAME, user.getName()));
            emailUserElement.add(this.util.createCopElement(ProfileConstant.ENABLED, String.valueOf(user.getEnabled())));
            emailUserElement.add(this.util.createCopElement(ProfileConstant.DISABLED_REASON,
                    String.valueOf(user.getDisabledReason())));
            emailUsersElement.add(emailUserElement);
            this.transportUsers.put(user.getNamespace() + user.getName(), userId);
        }

        for (EmailUser user : users) {
            List<ExchangePoint> eps = EmailUserManager.getAllExchangePoints(user);
            for (ExchangePoint ep : eps) {
                if (visitedEP.contains(ep)) {
                    continue;
                }
                Party owningParty = ep.getOwningParty();
                if (owningParty != null && owningParty.isLocal() && !this.isCommunityExport) {
                    addCommunityMembership(owningParty, communityNames, communityMembership, ep);
                    visitedEP.add(ep);
                }
            }
        }
    }

    private void addSftpUsers(List<SshUser> users, String type, Element sftpUsersElement, Element communityMembership, List<String> communityNames) {
        int userCounter = 0;
        Set<SftpServerExchangePoint> visitedEP = new HashSet<SftpServerExchangePoint>();
        for (SshUser user : users) {
            Element sshUserElement = this.util.createCopElement(ProfileConstant.USER);
            final String userId = type + ++userCounter;
            sshUserElement.addAttribute(ProfileConstant.ID.getValue(), userId);
            sshUserElement.addAttribute(ProfileConstant.TYPE.getValue(), type);
            sshUserElement.addAttribute(ProfileConstant.NAMESPACE.getValue(), user.getNamespace());

            addUsernamePasswordElements(sshUserElement, user.getUsernamePasswordCredentials());

            addSshUserAuthenticationKeyElement(sshUserElement, user);

            if (user.getPasswordPolicy() != null) {
                sshUserElement.add(this.util.createCopElement(ProfileConstant.PASSWORD_POLICY, user.getPasswordPolicy().getPolicyName()));
            }

            sshUserElement.add(this.util.createCopElement(ProfileConstant.ENABLED, String.valueOf(user.getEnabled())));
            sshUserElement.add(this.util.createCopElement(ProfileConstant.DISABLED_REASON, String.valueOf(user.getDisabledReason())));
            sftpUsersElement.add(sshUserElement);
            this.transportUsers.put(user.getNamespace() + user.getName(), userId);
        }

        for (SshUser user : users) {
            List<SftpServerExchangePoint> eps = SftpServerExchangePointManager.getAll(user);
            for (SftpServerExchangePoint ep : eps) {
                if (visitedEP.contains(ep)) {
                    continue;
                }
                Party owningParty = ep.getOwningParty();
                if (owningParty != null && owningParty.isLocal() && !this.isCommunityExport) {
                    addCommunityMembership(owningParty, communityNames, communityMembership, ep);
                    visitedEP.add(ep);
                }
            }
        }
    }

    private void addWsbpUsers(List<WSBPUser> users, String type, Element wsbpUsersElement, Element communityMembership, List<String> communityNames) {
        int userCounter = 0;
        Set<ExchangePoint> visitedEP = new HashSet<ExchangePoint>();
        for (WSBPUser user : users) {
            Element wsbpUserElement = this.util.createCopElement(ProfileConstant.USER);
            final String userId = type + ++userCounter;
            wsbpUserElement.addAttribute(ProfileConstant.ID.getValue(), userId);
            wsbpUserElement.addAttribute(ProfileConstant.TYPE.getValue(), type);
            wsbpUserElement.addAttribute(ProfileConstant.NAMESPACE.getValue(), user.getNamespace());
            wsbpUserElement.add(this.util.createCopElement(ProfileConstant.ENABLED, String.valueOf(user.getEnabled())));
            wsbpUserElement.add(this.util.createCopElement(ProfileConstant.DISABLED_REASON, String.valueOf(user.getDisabledReason())));
            addUsernamePasswordElements(wsbpUserElement, user.getUsernamePasswordCredentials());

            if (user.getPasswordPolicy() != null) {
                wsbpUserElement.add(this.util.createCopElement(ProfileConstant.PASSWORD_POLICY, user.getPasswordPolicy().getPolicyName()));
            }
            wsbpUsersElement.add(wsbpUserElement);
            this.transportUsers.put(user.getNamespace() + user.getName(), userId);
        }

        // Export the community membership
        for (WSBPUser user : users) {
            List<ExchangePoint> eps = WebservicesMessageSecurityManager.getAllExchangePoints(user);
            for (ExchangePoint ep : eps) {
                if (visitedEP.contains(ep)) {
                    continue;
                }
                Party owningParty = ep.getOwningParty();
                if (owningParty != null && owningParty.isLocal() && !this.isCommunityExport) {
                    addCommunityMembership(owningParty, communityNames, communityMembership, ep);
                }
                // Here every exchange point seen is marked visited, even when no membership was
                // written for it. Each point is therefore tested only once across all users.
                visitedEP.add(ep);
            }
        }
    }

    private void addCXMLUsers(List<CXMLUser> cxmlUsers, String type, Element cXMLUsersElement, Element communityMembership, List<String> communityNames) {
        int userCounter = 0;
        Set<HttpServerExchangePoint> visitedEP =
                new HashSet<HttpServerExchangePoint>();
        for (CXMLUser user : cxmlUsers) {
            Element cXMLUserElement = this.util.createCopElement(ProfileConstant.USER);
            final String userId = type + ++userCounter;
            cXMLUserElement.addAttribute(ProfileConstant.ID.getValue(), userId);
            cXMLUserElement.addAttribute(ProfileConstant.TYPE.getValue(), type);
            // cXML users always get the fixed "trading" namespace, not one taken from the user.
            cXMLUserElement.addAttribute(ProfileConstant.NAMESPACE.getValue(), "trading");
            cXMLUserElement.add(this.util.createCopElement(ProfileConstant.ENABLED, String.valueOf(user.getEnabled())));
            cXMLUserElement.add(this.util.createCopElement(ProfileConstant.DISABLED_REASON, String.valueOf(user.getDisabledReason())));

            addUsernamePasswordElements(cXMLUserElement, user.getUpc());

            if (user.getPasswordPolicy() != null) {
                cXMLUserElement.add(this.util.createCopElement(ProfileConstant.PASSWORD_POLICY, user.getPasswordPolicy().getPolicyName()));
            }
            cXMLUsersElement.add(cXMLUserElement);
            // cXML users have no namespace of their own, so the key uses the same literal
            // "trading" that is written as their namespace attribute, followed by the routing ID.
            this.transportUsers.put("trading" + user.getRoutingId(), userId);
        }

        //Export community membership
        for (CXMLUser user : cxmlUsers) {
            List<HttpServerExchangePoint> eps = CXMLUserManager.getAllHttpServerExchangePoints(user);
            for (HttpServerExchangePoint ep : eps) {
                if (visitedEP.contains(ep)) {
                    continue;
                }
                Party owningParty = ep.getOwningParty();
                if (owningParty != null && owningParty.isLocal() && !this.isCommunityExport) {
                    addCommunityMembership(owningParty, communityNames, communityMembership, ep);
                    visitedEP.add(ep);
                }
            }
        }
    }

    private void addWebDAVUsers(List<WebDAVUser> users, String type, Element webDAVUsersElement, Element communityMembership, List<String> communityNames) {
        int userCounter = 0;
        Set<WebDAVServerExchangePoint> visitedEP =
                new HashSet<WebDAVServerExchangePoint>();
        for (WebDAVUser user : users) {
            Element webDAVUserElement = this.util.createCopElement(ProfileConstant.USER);
            final String userId = type + ++userCounter;
            webDAVUserElement.addAttribute(ProfileConstant.ID.getValue(), userId);
            webDAVUserElement.addAttribute(ProfileConstant.TYPE.getValue(), type);
            webDAVUserElement.addAttribute(ProfileConstant.NAMESPACE.getValue(), user.getNamespace());

            addUsernamePasswordElements(webDAVUserElement, user.getUsernamePasswordCredentials());

            // WebDAV users are exported without a disabled-reason element, and they have no
            // password policy element.
            webDAVUserElement.add(this.util.createCopElement(ProfileConstant.ENABLED, String.valueOf(user.getEnabled())));
            webDAVUsersElement.add(webDAVUserElement);
            this.transportUsers.put(user.getNamespace() + user.getName(), userId);
        }

        //Export community membership
        for (WebDAVUser user : users) {
            List<WebDAVServerExchangePoint> eps = WebDAVServerExchangePointManager.getAll(user);
            for (WebDAVServerExchangePoint ep : eps) {
                if (visitedEP.contains(ep)) {
                    continue;
                }
                Party owningParty = ep.getOwningParty();
                if (owningParty != null && owningParty.isLocal() && !this.isCommunityExport) {
                    addCommunityMembership(owningParty, communityNames, communityMembership, ep);
                }
                // As in the WSBP export, every exchange point seen is marked visited, whether or
                // not a membership was written for it.
                visitedEP.add(ep);
            }
        }
    }

    private void addEbicsUsers(List<EbicsUser> users, Element ebicsUsersElement) {
        for (EbicsUser user : users) {
            try {
                // The user element stays detached until its last step. If anything below throws,
                // no partial user is left in the document.
                Element ebicsUserElement = this.util.createCopElement(ProfileConstant.USER);
                ebicsUserElement.add(this.util.createCopElement(ProfileConstant.EBICS_USER_NAME, user.getUserName()));
                ebicsUserElement.add(this.util.createCopElement(ProfileConstant.EBICS_USER_ID, user.getUserId()));
                Element signCertEl;
                // The name of the target element decides the flag passed to createKeyInfoElement.
                // Users under EBICS_TRANSPORT_USERS get false and every other container gets true.
                if (ebicsUsersElement.getName().equals(ProfileConstant.EBICS_TRANSPORT_USERS.getValue())) {
                    signCertEl = createKeyInfoElement(ManagedX509Certificate.getInstance(CertificateId.getInstance(user.getCertId())), false);
                } else {
                	signCertEl = createKeyInfoElement(ManagedX509Certificate.getInstance(CertificateId.getInstance(user.getCertId())), true);
                }
                
                Element userCert = this.util.createCopElement(ProfileConstant.EBICS_USER_CERT);
                // The certificate is looked up again here to read its friendly name for the
                // attribute.
                userCert.addAttribute(ProfileConstant.FRIENDLY_NAME.getValue(), ManagedX509Certificate.getInstance(CertificateId.getInstance(user.getCertId())).getFriendlyName());
                userCert.add(signCertEl);
                ebicsUserElement.add(userCert);
                // Ebics users use their own enabled element, not the ENABLED element written for
                // the other user types.
                ebicsUserElement.add(this.util.createCopElement(ProfileConstant.EBICS_USER_ENABLED, Boolean.valueOf(user.isEnabled())));
                // The subscriptions are copied into a new list before they are passed on for
                // export.
                List<EbicsSubscription> list = new ArrayList<EbicsSubscription>(user.getSubscriptions());
                addEbicsSubscriptions(ebicsUserElement, list);
                ebicsUsersElement.add(ebicsUserElement);
            } catch (Exception e) {
                logger.warn("Unable to export user " + user.getUserId(), e);
            }
        }
    }

    /**
     * Writes one subscription element per entry, each with only the attributes and certificates
     * that are non-null. An empty list still adds an empty subscriptions element.
     */
    private void addEbicsSubscriptions(Element transportElement, List<EbicsSubscription> ebicsSubscription)
            throws CertificateManagementException, CertificateEncodingException {
        Element ebicsSubscriptions = this.util.createCopElement(ProfileConstant.EBICS_SUBSCRIPTIONS);
        for (EbicsSubscription ebicsSub : ebicsSubscription) {
            Element ebicsSubElement = this.util.createCopElement(ProfileConstant.EBICS_SUBSCRIPTION);
            // The party must be non-null. A party with no default routing ID is exported without
            // the party attribute.
            RoutingId routingId = ebicsSub.getParty().getDefaultRoutingId();
            if (routingId != null) {
                ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_PARTY.getValue(), routingId.getId());
            }
            ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_STATE.getValue(), String.valueOf(ebicsSub.getState()));
            ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_IS_DEFAULT.getValue(), String.valueOf(ebicsSub.isDefaultUser()));
            ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_SIGN_TS_FLOW.getValue(), String.valueOf(ebicsSub.isSignTSFlow()));
            if (ebicsSub.getProtocolSubversion() != null) {
                ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_PROTOCOL_VERSION.getValue(), ebicsSub.getProtocolSubversion().name());
            }
            if (ebicsSub.getSignatureVersion() != null) {
                ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_SIGNATURE_VERSION.getValue(), ebicsSub.getSignatureVersion().name());
            }
            if (ebicsSub.getPersCertId() != null) {
                Element subCert = this.util.createCopElement(ProfileConstant.EBICS_SUB_PERS_CERT);
                Element keyInfo = createKeyInfoElement(ManagedX509Certificate.getInstance(ebicsSub.getPersCertId()), false);
                subCert.add(keyInfo);
                ebicsSubElement.add(subCert);
            }
            if (ebicsSub.getAuthCertId() != null) {
                Element subCert = this.util.createCopElement(ProfileConstant.EBICS_SUB_AUTH_CERT);
                Element keyInfo = createKeyInfoElement(ManagedX509Certificate.getInstance(ebicsSub.getAuthCertId()), false);
                subCert.add(keyInfo);
                ebicsSubElement.add(subCert);
            }
            if (ebicsSub.getEncrCertId() != null) {
                Element subCert = this.util.createCopElement(ProfileConstant.EBICS_SUB_ENCR_CERT);
                Element keyInfo = createKeyInfoElement(ManagedX509Certificate.getInstance(ebicsSub.getEncrCertId()), false);
                subCert.add(keyInfo);
                ebicsSubElement.add(subCert);
            }
            if (ebicsSub.getHostId() != null) {
                ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_HOSTID.getValue(), ebicsSub.getHostId());
            }
            if (ebicsSub.getCustomerId() != null) {
                ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_CUSTOMERID.getValue(), ebicsSub.getCustomerId());
            }
            if (ebicsSub.getAuthenticationVersion() != null) {
                ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_AUTH_VERSION.getValue(), ebicsSub.getAuthenticationVersion());
            }
            if (ebicsSub.getEncryptionVersion() != null) {
                ebicsSubElement.addAttribute(ProfileConstant.EBICS_SUB_ENCR_VERSION.getValue(), ebicsSub.getEncryptionVersion());
            }
            ebicsSubscriptions.add(ebicsSubElement);
        }
        transportElement.add(ebicsSubscriptions);
    }

    private void storeTransportUsersHomeDirectoryElement(ServerSettings serverSettings) {
        // Home directories are looked up by the port the server listens on as a string, as they
        // are stored. The results are
        // only collected in transportUserHomeDirElements, and nothing reaches the document until
        // buildTransportUsersHomeDirectory runs. Calling this twice for the same port collects the
        // entries twice.
        List<TransportUserHomeDirectory> transportUsersHomeDirectories = (List) TransportUserHomeDirectoryManager.getCollectionByPort(Integer.toString(serverSettings.getLocalPort()));
        for (TransportUserHomeDirectory transportUsersHomeDirectory : transportUsersHomeDirectories) {
            Element userServerHomeDirElement = this.util.createCopElement(ProfileConstant.TRANSPORT_USER_HOME_DIRECTORY);
            userServerHomeDirElement.addAttribute(ProfileConstant.TRANSPORT_USER_NAME.getValue(), transportUsersHomeDirectory.getTransportUser());
            userServerHomeDirElement.addAttribute(ProfileConstant.EMBEDDED_SERVER.getValue(), transportUsersHomeDirectory.getServer());
            userServerHomeDirElement.addAttribute(ProfileConstant.TRANSPORT_USER_HOME_DIRECTORY.getValue(), transportUsersHomeDirectory.getHomeDirectory());
            this.transportUserHomeDirElements.add(userServerHomeDirElement);
        }
    }

    /**
     * Writes every home directory collected so far under one wrapper element, so it must run after
     * all store calls. With nothing collected it still adds an empty wrapper.
     * organizationProfileElement must already be set.
     */
    public void buildTransportUsersHomeDirectory() {
        if (logger.isDebugEnabled()) {
            logger.debug("Exporting transport users home directories element.");
        }

        Element transportUserHomeDirectoryElement = this.util.createCopElement(ProfileConstant.TRANSPORT_USERS_HOME_DIRECTORIES);
        for (Object transportUserHomeDirElement : this.transportUserHomeDirElements) {
            transportUserHomeDirectoryElement.add((Element) transportUserHomeDirElement);
        }
        this.organizationProfileElement.add(transportUserHomeDirectoryElement);
    }

    private void addSshUserAuthenticationKeyElement(Element sshUserElement, SshUser user) {
        try {
            for (TrustedSshKey key : new TrustedSshKeyManager(user).getKeys()) {
                // The element text is the key type, key and creator separated by single spaces.
                // The type is also repeated as an attribute.
                Element keyElement = this.util.createCopElement(ProfileConstant.AUTHENTICATION_KEY, key.getType() + " " + key.getKey() + " " + key.getCreator());
                keyElement.addAttribute(ProfileConstant.TYPE.getValue(), key.getType());
                sshUserElement.add(keyElement);
            }
        } catch(SshServerException e) {
            this.details.warn("Unable to export authentication key for " + user.getName(), e);
        }
    }

    /**
     * Adds the community of the specified owning party, together with the
     * specified ExchangePoint, within the specified communityMembership element.
     * @param owningParty
     * @param communityNames
     * @param communityMembership
     * @param ep
     */

    @SuppressWarnings("unchecked")
    private void addCommunityMembership(Party owningParty,
                                                List<String> communityNames,
                                                Element communityMembership,
                                                ExchangePoint ep) {
        // communityNames records which owning parties already have a COMMUNITY element. A repeated
        // name reuses that element, so each party appears once and collects all its exchange
        // points.
        boolean exists = false;
        Element community = util.createCopElement(ProfileConstant.COMMUNITY);
        String name = owningParty.getPartyName();
        if (!communityNames.contains(name)) {
            community.add(util.createCopElement(ProfileConstant.ORGANIZATION_NAME, name));
            communityNames.add(name);
        } else {
            List<Element> communities = communityMembership.elements(ProfileConstant.COMMUNITY.getValue());
            for (Iterator<Element> communityIter = communities.iterator(); communityIter.hasNext();) {
                Element tempCommunity = communityIter.next();
                Element nameElement = tempCommunity.element(ProfileConstant.ORGANIZATION_NAME.getValue());
                // Stored names are compared trimmed, while the party name is used as is.
                if (nameElement.getTextTrim().equals(name)) {
                    community = tempCommunity;
                    exists = true;
                    break;
                }
            }
        }
        // Detaching an existing EXCHANGE_POINTS element and appending it again below keeps it as
        // the community's last child, after ORGANIZATION_NAME.
        Element exchangePoints = community.element(ProfileConstant.EXCHANGE_POINTS.getValue());
        if (exchangePoints == null) {
            exchangePoints = util.createCopElement(ProfileConstant.EXCHANGE_POINTS);
        } else {
            community.remove(exchangePoints);
        }
        Element epElement = util.createCopElement(ProfileConstant.EXCHANGE_POINT);
        epElement.add(util.createCopElement(
            ProfileConstant.EXCHANGE_POINT_IDENTIFIER, ep.getFriendlyName()));
        // Each cast relies on the transport type matching the exchange point class. Transport
        // types not listed here get an entry holding only its identifier.
        if (ep.getTransportType().equals(SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE)) { // sftp connectivity
            SftpServerExchangePoint serverEp = (SftpServerExchangePoint)ep;
            addSftpSubdirectories(epElement, serverEp.getSftpSubdirectories());
        } else if (ep.getTransportType().equals(FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE)) { // ftp connectivity
            FtpEmbeddedServerExchangePoint serverEp = (FtpEmbeddedServerExchangePoint)ep;
            addFtpSubdirectories(epElement, serverEp.getFtpSubdirectories());
        } else if (ep.getTransportType().equals(WebDAVServerExchangePoint.TRANSPORT_TYPE)) {
            WebDAVServerExchangePoint serverEp = (WebDAVServerExchangePoint)ep;
            addWebDAVSubdirectories(epElement, serverEp.getWebDAVSubdirectories());
        } else if (ep.getTransportType().equals(HttpServerExchangePoint.TRANSPORT_TYPE)
                || ep.getTransportType().equals(HttpsServerExchangePoint.TRANSPORT_TYPE)) {
            addHttpTransportUsers(epElement, ep);
        } else if (ep.getTransportType().equals(PopExchangePoint.TRANSPORT_TYPE)
                || ep.getTransportType().equals(SmtpServerExchangePoint.TRANSPORT_TYPE)) {
            addEmailUsers(epElement, EmailUserManager.getAllUsers(ep));
        }
        exchangePoints.add(epElement);
        community.add(exchangePoints);
        // Only a newly built community is attached, because a reused one is already inside
        // communityMembership.
        if (!exists) {
            communityMembership.add(community);
        }
    }


    private void addHttpTransportUsers(Element epElement,
                                       ExchangePoint ep) {
        // The default-user check takes precedence over the cXML type. Other protocols add no users
        // element.
        if (BusinessProtocol.getInstance(ep) instanceof IBPWithDefaultUser) {
            addWsbpUsers(epElement, WebservicesMessageSecurityManager
                         .getWSBPUsersForExchangePoint(ep.getObjectIdAsString()));
        } else if ("cXML".equals(BusinessProtocol.getInstance(ep).getType())) {
            try {
                addCXMLUsers(epElement, CXMLUserManager.getMessageSecurityByExchangeId(
                    ep.getObjectIdAsString()).getCXMLUsers());
            } catch (ExchangePointManagerException epme) {
                logger.warn("Error adding cXML user to partner profile.", epme);
            }
        }

    }


    private void addFtpSubdirectories(Element transportElement,
                                      List<FtpSubdirectory> ftpSubdirectories) {

        Element subDirectories = util
            .createCopElement(ProfileConstant.SUB_DIRECTORIES);
        // The SUB_DIRECTORIES element is added even when the list is empty or every entry is
        // skipped.
        for (FtpSubdirectory subDir : ftpSubdirectories) {
            // verify if user was exported
            // if user wasn't exported, ignore this subdir.
            String userId = transportUsers.get(subDir.getFtpUser()
                                               .getNamespace() + subDir.getFtpUser().getName());
            if (StringUtils.isBlank(userId)) {
                continue;
            }
            Element ftpSubDirElement = util
                .createCopElement(ProfileConstant.FTP_SUBDIRECTORY);
            ftpSubDirElement.add(util.createCopElement(ProfileConstant.SUB_DIRECTORY,
                                                 subDir.getSubdirectory()));
            Element userElement = util.createCopElement(ProfileConstant.USER);
            userElement.addAttribute(ProfileConstant.ID_REF.getValue(), userId);
            ftpSubDirElement.add(userElement);
            addAttributeSubDirectories(ftpSubDirElement, subDir);
            subDirectories.add(ftpSubDirElement);
        }
        transportElement.add(subDirectories);
    }

    private void addSftpSubdirectories(Element transportElement, List<SftpSubdirectory> sftpSubdirectories) {
        Element subDirectoriesElement = util.createCopElement(ProfileConstant.SUB_DIRECTORIES);
        for (SftpSubdirectory subDir : sftpSubdirectories) {
            // verify if user was exported
            // if user wasn't exported, ignore this subdir.
            String userId = transportUsers.get(subDir.getSshUser().getNamespace() + subDir.getSshUser().getName());
            if (StringUtils.isBlank(userId)) {
                continue;
            }
            Element sftpSubDirElement = util.createCopElement(ProfileConstant.SFTP_SUBDIRECTORY);
            sftpSubDirElement.add(util.createCopElement(ProfileConstant.SUB_DIRECTORY, subDir.getSubdirectory()));
            Element userElement = util.createCopElement(ProfileConstant.USER);
            userElement.addAttribute(ProfileConstant.ID_REF.getValue(), userId);
            sftpSubDirElement.add(userElement);
            addAttributeSubDirectories(sftpSubDirElement, subDir);
            subDirectoriesElement.add(sftpSubDirElement);
        }
        transportElement.add(subDirectoriesElement);
    }

    /**
     * Listing failures are only logged, so the subdirectory is still exported, just without
     * ATTRIBUTE_SUBDIRECTORY entries.
     */
    private void addAttributeSubDirectories(Element subDirectoriesElement,
                                            SftpSubdirectory subDir) {
        try {
            File baseSubDir = subDir.getFullDir();
            addAttributeSubDirectories(subDirectoriesElement, baseSubDir);
        } catch (SshServerException sse) {
            logger
                .warn("Error retrieving subdirectories of dir: "
                      + subDir, sse);
        } catch (IOException ignore) {
            logger
                .warn("Error retrieving subdirectories of dir: "
                      + subDir, ignore);
        }
    }

    private void addAttributeSubDirectories(Element subDirectoriesElement,
                                            FtpSubdirectory subDir) {
        try {
            File baseSubDir = subDir.getFullDir();
            addAttributeSubDirectories(subDirectoriesElement, baseSubDir);
        } catch (SshServerException sse) {
            logger
                .warn("Error retrieving subdirectories of dir: "
                      + subDir, sse);
        } catch (FtpServerException fse) {
            logger
                .warn("Error retrieving subdirectories of dir: "
                      + subDir, fse);
        } catch (IOException ignore) {
            logger
                .warn("Error retrieving subdirectories of dir: "
                      + subDir, ignore);
        }
    }

    private void addAttributeSubDirectories(Element subDirectoriesElement,
                                            WebDAVSubdirectory subDir) {
        try {
            File baseSubDir = subDir.getFullDir();
            addAttributeSubDirectories(subDirectoriesElement, baseSubDir);
        } catch (SshServerException sse) {
            logger
                .warn("Error retrieving subdirectories of dir: "
                      + subDir, sse);
        } catch (IOException ignore) {
            logger
                .warn("Error retrieving subdirectories of dir: "
                      + subDir, ignore);
        }
    }

    /**
     * Keeps only the deepest directories under baseSubDir, as absolute paths, since each kept path
     * already implies its parents. Example: /base/a, /base/a/b and /base/c become /base/c and
     * /base/a/b. Listing failures reach the caller.
     */
    private void addAttributeSubDirectories(Element subDirectoriesElement,
                                            File baseSubDir)
        throws IOException, SshServerException {

        List<String> allSubDirs = new ArrayList<String>();
        getSubDirs(allSubDirs, baseSubDir);

        // Sort all subdirs, in reverse order, so that deeper dirs
        // come before their parent dirs.
        String[] allSubDirsArray = allSubDirs.toArray(new String[allSubDirs
                                                                 .size()]);
        Arrays.sort(allSubDirsArray);
        allSubDirs = Arrays.asList(allSubDirsArray);
        // Reversed lexical order puts a child such as /base/a/b ahead of its parent /base/a,
        // because a string sorts after its own prefix.
        Collections.<String> reverse(allSubDirs);

        // Now, traverse through the list discarding dirs that lie on the path
        // of a dir already kept.
        List<String> abridgedDirList = new ArrayList<String>();

        for (String aSubDir : allSubDirs) {
            boolean found = false;
            for (String abridgedListDir : abridgedDirList) {
                // Appending the separator stops /base/a from being dropped because of a sibling
                // /base/ab. Each directory is checked against the whole kept list.
                if (abridgedListDir.startsWith(aSubDir + File.separator)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                abridgedDirList.add(aSubDir);
            }
        }

        for (String aSubDir : abridgedDirList) {
            subDirectoriesElement.add(util.createCopElement(
                ProfileConstant.ATTRIBUTE_SUBDIRECTORY, aSubDir));
        }
    }

    /**
     * Collects every directory below currentDir, depth first, with each child added before its
     * parent. currentDir itself is not added.
     */
    private void getSubDirs(List<String> subDirsList, File currentDir) {
        String[] currentDirFileNames = currentDir.list();
        // list() gives null when currentDir is not a directory or cannot be read, so such a branch
        // adds nothing.
        if (currentDirFileNames == null) {
            return;
        }
        for (String currentDirFileName : currentDirFileNames) {

            File subDir = new File(currentDir, currentDirFileName);
            // Plain files are skipped. The exists check also drops entries that vanished after the
            // listing.
            if ((!subDir.exists()) || (!subDir.isDirectory())) {
                continue;
            }

            getSubDirs(subDirsList, subDir);
            subDirsList.add(subDir.getAbsolutePath());
        }
    }


    private void addWsbpUsers(Element transportElement, List<WSBPUser> wsbpUsers) {
        Element wsUsers = util.createCopElement(ProfileConstant.WS_USERS);
        for (WSBPUser wsbpUser : wsbpUsers) {
            // verify if the user is in the transportUsers map
            // if not, ignore it.
            String userId = transportUsers.get(wsbpUser.getNamespace() + wsbpUser.getName());
            if (StringUtils.isBlank(userId)) {
                continue;
            }
            Element userElement = util.createCopElement(ProfileConstant.USER);
            userElement.addAttribute(ProfileConstant.ID_REF.getValue(), userId);
            Element wsUserElement = util.createCopElement(ProfileConstant.WS_USER);
            wsUserElement.add(userElement);
            wsUsers.add(wsUserElement);
        }
        transportElement.add(wsUsers);
    }

    private void addEmailUsers(Element transportElement,
                               List<EmailUser> emailUsers) {
        Element emailUsersElement = util.createCopElement(ProfileConstant.EMAIL_USERS);
        for (EmailUser emailUser : emailUsers) {
            // skip email users associated with other parties/organizations
            if (emailUser.getParty().getJpaId() != party.getJpaId()) {
                continue;
            }

            // skip nonexported email users
            String userId = transportUsers.get(emailUser.getNamespace() + emailUser.getName());
            if (StringUtils.isBlank(userId)) {
                continue;
            }
            Element userElement = util.createCopElement(ProfileConstant.USER);
            userElement.addAttribute(ProfileConstant.ID_REF.getValue(), userId);
            Element emailUserElement = util.createCopElement(ProfileConstant.EMAIL_USER);
            emailUserElement.add(userElement);
            emailUsersElement.add(emailUserElement);
        }
        transportElement.add(emailUsersElement);
    }

    private void addCXMLUsers(Element transportElement,
                              List<CXMLUser> cXMLUsers) {
        Element cXMLUsersElement = util.createCopElement(ProfileConstant.CXML_USERS);
        for (CXMLUser cXMLUser : cXMLUsers) {
            // verify if the user is in the transportUsers map
            // if not, ignore it.
            String userId = transportUsers.get("trading" + cXMLUser.getRoutingId());
            if (StringUtils.isBlank(userId)) {
                continue;
            }
            Element userElement = util.createCopElement(ProfileConstant.USER);
            userElement.addAttribute(ProfileConstant.ID_REF.getValue(), userId);
            cXMLUsersElement.add(userElement);
        }
        transportElement.add(cXMLUsersElement);
    }

    private void addWebDAVSubdirectories(Element transportElement, List<WebDAVSubdirectory> webDAVSubdirectories) {
        Element subDirectories = util.createCopElement(ProfileConstant.SUB_DIRECTORIES);
        for (WebDAVSubdirectory subDir : webDAVSubdirectories) {
            // verify if user was exported
            // if user wasn't exported, ignore this subdir.
            String userId = transportUsers.get(subDir.getWebDAVUser().getNamespace() + subDir.getWebDAVUser().getName());
            if (StringUtils.isBlank(userId)) {
                continue;
            }
            Element webDAVSubDirElement = util.createCopElement(ProfileConstant.WEBDAV_SUBDIRECTORY);
            webDAVSubDirElement.add(util.createCopElement(ProfileConstant.SUB_DIRECTORY,
                                                       subDir.getSubdirectory()));
            Element userElement = util.createCopElement(ProfileConstant.USER);
            userElement.addAttribute(ProfileConstant.ID_REF.getValue(), userId);
            webDAVSubDirElement.add(userElement);
            addAttributeSubDirectories(webDAVSubDirElement, subDir);
            subDirectories.add(webDAVSubDirElement);
        }
        transportElement.add(subDirectories);
    }

    /**
     * Build up the web trader information within the profile.
     */
    protected void buildWebTraderElement() {
        // Three early exits apply: non-sponsored parties, export as a regular partner, and exports
        // with otherFilters false all get no WEBTRADER_INFO element.
        if (!party.isSponsored()) {
            if (logger.isDebugEnabled()) {
                logger.debug("No web trader element for a non-sponsored party.");
            }
            return;
        }

        if (exportWebTraderAsNonHostedParty) {
            if (logger.isDebugEnabled()) {
                logger.debug("No web trader element when exporting as a regular partner.");
            }
            return;
        }

        if (!otherFilters) {
            if (logger.isDebugEnabled()) {
                logger.debug("No WebTrader element when exporting application pickup / delivery exchanges.");
            }
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Exporting web trader elements.");
        }
        Element webtraderElement = util.createCopElement(ProfileConstant.WEBTRADER_INFO);

        // The WebTraderParty casts rely on every sponsored party being one.
        LocalParty sponsorParty = ((WebTraderParty) party).getSponsor();
        if (sponsorParty != null) {
            webtraderElement.add(util.createCopElement(ProfileConstant.SPONSOR, sponsorParty.getPartyName()));
            // An authorized sponsor gives a plain COMMUNITY_NAME and a pending one gives
            // COMMUNITY_NAME marked pending. Otherwise no community name is written.
            if (party.getAuthorizationLocalParties().contains(sponsorParty)) {
                webtraderElement.add(util.createCopElement(ProfileConstant.COMMUNITY_NAME, sponsorParty.getPartyName()));
            } else if (sponsorParty.getPendingParties().contains(party.getId().toString())) {
                webtraderElement.add(util.createCopElement(ProfileConstant.COMMUNITY_NAME,
                                                                sponsorParty.getPartyName()).addAttribute(ProfileConstant.COMMUNITY_PENDING.getValue(), "yes"));
            }
        }
        String tradingRestrictions;
        // Restricted trading takes precedence over representing the sponsor.
        if (((WebTraderParty) party).isRestrictedTrading()) {
            tradingRestrictions = "limitToSponsor";
        } else if (((WebTraderParty) party).isRepresentsSponsor()) {
            tradingRestrictions = "isSponsor";
        } else {
            tradingRestrictions = "default";
        }
        webtraderElement.add(util.createCopElement(ProfileConstant.TRADING_RESTRICTIONS, tradingRestrictions));
        webtraderElement.add(util.createCopElement(ProfileConstant.B2BI_PROCESSING,
                                                        Boolean.valueOf(((WebTraderParty) party).getB2BiProcessing())));

        String defaultContactId = ((WebTraderParty) party).getDefaultContactId();

        Element userAcctsElement = null;
        List<Element> userAccts = new ArrayList<Element>();
        String userid;
        for (Iterator<String> it = ((WebTraderParty) party).getUserIdsIterator(); it.hasNext();) {
            userid = it.next();
            // equalsIgnoreCase is false for a null default contact id, so then no user is moved to
            // the front.
            boolean defaultUser = userid.equalsIgnoreCase(defaultContactId);
            User user = Finder.findUser(userid);
            if (user != null) {
                Element userAcctElement = buildWebTraderUser(user, defaultUser);
                if (defaultUser) {
                    // The default contact goes first in USER_ACCTS. Ids with no matching user are
                    // skipped.
                    userAccts.add(0, userAcctElement);
                } else {
                    userAccts.add(userAcctElement);
                }
            }
        }
        // USER_ACCTS is written only when at least one user was found.
        if (userAccts.size() > 0) {
            userAcctsElement = util.createCopElement(ProfileConstant.USER_ACCTS);
            for (Element userAcct : userAccts) {
                userAcctsElement.add(userAcct);
            }
        }
        if (userAcctsElement != null) {
            webtraderElement.add(userAcctsElement);
        }
        organizationProfileElement.add(webtraderElement);
    }

   /**
    * Builds the user account element for a WebTrader user: contacts, enabled and password-reset
    * flags, groups and date/time preferences. Each contact child and each preference is written
    * only when its value is non-blank.
    */
   private Element buildWebTraderUser(User user, boolean isDefaultContact) {
      String userid = user.getUserId();
      Element userAcctElement = util.createCopElement(ProfileConstant.USER_ACCT);
      if (isDefaultContact) {
         userAcctElement.addAttribute(ProfileConstant.DEFAULT_CONTACT.getValue(), ProfileConstant.TRUE.getValue());
      }
      userAcctElement.add(util.createCopElement(ProfileConstant.NAME, user.getName()));
      userAcctElement.add(util.createCopElement(ProfileConstant.USERID, userid));
      // The password is written in its string form.
      userAcctElement.add(util.createCopElement(ProfileConstant.PASSWORD, user.getPassword().toString()));

      Element contact1El = util.createCopElement(ProfileConstant.CONTACT1);
      if (isNotBlank(getUserPreference(userid, "contact.1.name"))) {
         contact1El.add(
            util.createCopElement(ProfileConstant.PERSON_NAME, getUserPreference(userid, "contact.1.name")));
      }
      if (isNotBlank(user.getEmail())) {
         Element emailEl = util.createCopElement(ProfileConstant.EMAIL, user.getEmail());
         // The alert setting is attached as an attribute on the email element, so it is only
         // exported when an email exists.
         if (isNotBlank(getUserPreference(userid, "webtrader.sendEmailAlerts"))) {
            emailEl.addAttribute(ProfileConstant.EMAIL_TYPE_NOTIFY.getValue(), getUserPreference(userid, "webtrader.sendEmailAlerts"));
         }
         contact1El.add(emailEl);
      }
      if (isNotBlank(getUserPreference(userid, "contact.1.phone"))) {
         contact1El.add(util.createCopElement(ProfileConstant.PHONE, getUserPreference(userid, "contact.1.phone")));
      }
      if (isNotBlank(getUserPreference(userid, "contact.1.comment"))) {
         contact1El.add(util.createCopElement(ProfileConstant.NOTES, getUserPreference(userid, "contact.1.comment")));
      }
      // Enabled is the inverse of the session manager's disabled state for this user id.
      contact1El.add(util.createCopElement(ProfileConstant.ENABLED_ELEMENT, !SessionManager.isDisabled(userid)));
      contact1El.add(util.createCopElement(ProfileConstant.FORCE_PASSWORD_CHANGE, user.isResetPasswordOnNextLogin()));
      userAcctElement.add(contact1El);

      Element contact2El = util.createCopElement(ProfileConstant.CONTACT2);
      if (isNotBlank(getUserPreference(userid, "contact.2.name"))) {
         contact2El.add(
            util.createCopElement(ProfileConstant.PERSON_NAME, getUserPreference(userid, "contact.2.name")));
      }
      // The secondary email comes from preferences, while the primary email comes from the user
      // object.
      if (isNotBlank(getUserPreference(userid, "contact.2.email"))) {
         contact2El.add(util.createCopElement(ProfileConstant.EMAIL, getUserPreference(userid, "contact.2.email")));
      }
      if (isNotBlank(getUserPreference(userid, "contact.2.phone"))) {
         contact2El.add(util.createCopElement(ProfileConstant.PHONE, getUserPreference(userid, "contact.2.phone")));
      }
      if (isNotBlank(getUserPreference(userid, "contact.2.comment"))) {
         contact2El.add(util.createCopElement(ProfileConstant.NOTES, getUserPreference(userid, "contact.2.comment")));
      }
      userAcctElement.add(contact2El);

      // export the groups for this user
      Collection<Group> userGroups = user.getGroups();

      if (userGroups != null) {
         // Created lazily, so a user with no non-null groups gets no GROUPS element.
         Element userGroupsElement = null;

         for (Group userGroup : userGroups) {
            if (userGroup != null) {
               Element groupElement = util.createCopElement(ProfileConstant.GROUP, userGroup.getName());
               if (userGroupsElement == null) {
                  userGroupsElement = util.createCopElement(ProfileConstant.GROUPS);
               }
               userGroupsElement.add(groupElement);
            }
         }
         if (userGroupsElement != null) {
            // now add the groups element to the parent element
            userAcctElement.add(userGroupsElement);
         }
      }

      // get the user element preferences that we can export
      Element dateTimeEl = util.createCopElement(ProfileConstant.DATE_TIME);
      if (isNotBlank(getUserPreference(userid, "user.timezone.preference"))) {
         dateTimeEl.add(util.createCopElement(ProfileConstant.TIMEZONE_PREF, getUserPreference(userid, "user.timezone.preference")));
      }
      if (isNotBlank(getUserPreference(userid, "user.timezone.preference.custom"))) {
         dateTimeEl.add(util.createCopElement(ProfileConstant.TIMEZONE_PREF_CUSTOM, getUserPreference(userid, "user.timezone.preference.custom")));
      }
      if (isNotBlank(getUserPreference(userid, "user.dateTimeFormat.preference"))) {
         dateTimeEl.add(util.createCopElement(ProfileConstant.DATETIMEFORMAT, getUserPreference(userid, "user.dateTimeFormat.preference")));
      }
      if (isNotBlank(getUserPreference(userid, "user.dateTimeFormat.preference.example"))) {
         dateTimeEl.add(util.createCopElement(ProfileConstant.DATETIMEFORMAT_EXAMPLE, getUserPreference(userid, "user.dateTimeFormat.preference.example")));
      }
      if (isNotBlank(getUserPreference(userid, "user.dateTimeFormat.preference.pattern"))) {
         dateTimeEl.add(util.createCopElement(ProfileConstant.DATETIMEFORMAT_PATTERN, getUserPreference(userid, "user.dateTimeFormat.preference.pattern")));
      }
      if (isNotBlank(getUserPreference(userid, "user.dateTimeFormat.preference.restrictions"))) {
         dateTimeEl.add(util.createCopElement(ProfileConstant.DATETIMEFORMAT_RESTRICTIONS, getUserPreference(userid, "user.dateTimeFormat.preference.restrictions")));
      }
      // if anything was added, then add the date/time element as a child.
      if (dateTimeEl.hasContent()) {
         userAcctElement.add(dateTimeEl);
      }
      return userAcctElement;
   }

   /**
    * Reads a preference from the "ui" set of the internal user manager. A missing preference
    * yields null, which the isNotBlank checks treat as absent.
    */
   private String getUserPreference(String userId, String prefName) {
      AdministrationResult ar = ProviderRegistry.getInternalUserManager(CycloneApp.getInstance().getCookie(null, null))
         .getUserPreference(userId, "ui", prefName);

      if (ar.isError()) {
         logger
            .error("error retrieving user preferences (contact & alt contact info).", (Throwable) ar.getResult());
      }

      // A null result means the preference is not set.
      Preference pref = (Preference) ar.getResult();
      if (pref == null) {
         return null;
      } else {
         return pref.getValue();
      }
   }

   protected void buildIntegrationTransportsAndBusinessProtocols() {
      Element transportsElement = util.createCopElement(ProfileConstant.TRANSPORTS);

      // A fresh map per build, so protocol elements looked up here never carry over from an
      // earlier build.
      uniqueProtocolElements = new HashMap<>();
      try {
         int seqNum = 1;
         Collection<ExchangePoint> exchangePoints = getIntegrationExchangePoints();
         for (ExchangePoint ep : exchangePoints) {
            // Returns null when the exchange point produces no transport, and then nothing is
            // added for it.
            Element transportElement = buildTransportElement(ep, seqNum, true);
            if (transportElement != null) {
               String protocolType = getIntegrationProtocolType(ep);
               Element bpElement = getIntegrationBPElement(protocolType, ep, seqNum);

               // Integration transports are never flagged as first.
               addTransport(transportsElement, transportElement, false, bpElement, protocolType);
               handleMessageAttributes(ep, transportElement);
            }
            // The counter advances even when no transport element was built, so sequence numbers
            // match the exchange point's position in the collection.
            seqNum++;
         }
      } catch (ExchangePointManagerException e) {
         // A failure while reading exchange points ends the loop, but transports built before the
         // failure are still attached below.
         logger.warn("Error retrieving integration consumer BusinessProtocols: " + e.getMessage(), e);
      }
      // The integration export adds the transports element only when it is non-empty. The trading
      // export below adds it unconditionally.
      if (transportsElement.hasContent()) {
         organizationProfileElement.add(transportsElement);
      }
   }

   private Collection<ExchangePoint> getIntegrationExchangePoints() throws ExchangePointManagerException {
      // Pickup exports consumer exchange points, otherwise producer exchange points.
      return isIntegrationPickup ? ExchangePointManager.getInstance().getIntegrationConsumerExchangePoints()
         : ExchangePointManager.getInstance().getIntegrationProducerExchangePoints();
   }

   private String getIntegrationProtocolType(ExchangePoint ep) {
      // For pickup, the type comes from the consumption properties. Otherwise it comes from the
      // protocol bound to the exchange point.
      return isIntegrationPickup ? ep.getConsumptionProps().getBusinessProtocolType()
         : BusinessProtocol.getInstance(ep).getType();
   }


   private Element getIntegrationBPElement(String protocolType, ExchangePoint ep, int seqNum) {
      // A blank protocol type yields a null protocol element, and the transport is still added
      // without one.
      if (isBlank(protocolType)) {
         return null;
      }
      Element bpElement = uniqueProtocolElements.get(protocolType);
      if (bpElement == null) {
         // Webservices-type and EBICS elements read settings from the protocol instance, so only
         // they get one. All other types are built from the type name alone, with a null protocol.
         if (isWebservicesProtocolType(protocolType) || "EBICS".equals(protocolType)) {
            bpElement = buildBusinessProtocolElement(BusinessProtocol.getInstance(ep), seqNum, protocolType);
         } else {
            bpElement = buildBusinessProtocolElement(null, seqNum, protocolType);
         }
      }
      return bpElement;
   }

   protected void buildTransportsAndBusinessProtocols() {
      // Export runs only when there is no party, the party is not sponsored, or the WebTrader
      // override is set, and only if at least one of trading or integration is enabled.
      if ((party == null || !party.isSponsored() || exportWebTraderAsNonHostedParty) && (trading || integration)) {
         if (logger.isDebugEnabled()) {
            logger.debug("Exporting transport elements.");
         }

         BusinessProtocol businessProtocol;
         ExchangePoint exchangePoint;
         Element transportsElement = util.createCopElement(ProfileConstant.TRANSPORTS);

         // A fresh map per build, so lookups start empty for this export.
         uniqueProtocolElements = new HashMap<>();
         Collection<BusinessProtocol> businessProtocols = getBusinessProtocols();
         int seqNum = 1;
         for (Iterator<BusinessProtocol> it = businessProtocols.iterator(); it.hasNext(); ) {
            businessProtocol = it.next();
            // For a local party, the email protocol is left out unless this is a community export.
            if (ProfileConstant.EMAIL.getValue().equals(businessProtocol.getType()) && party.isLocal() && !isCommunityExport) {
               if (logger.isDebugEnabled()) {
                  logger
                     .debug("Email business protocol will not be exported to partner profile because it is only used for trading with email clients such as Outlook");
               }
            } else if (((businessProtocol.isIntegration() && integration) || (!businessProtocol.isIntegration() && trading))) {
               Element bpElement = uniqueProtocolElements.get(businessProtocol.getType());
               if (bpElement == null) {
                  bpElement = buildBusinessProtocolElement(businessProtocol, seqNum, null);
               }
               exchangePoint = businessProtocol.getExchangePoint();
               Element transportElement = buildTransportElement(exchangePoint, seqNum, true);

               // Add delivery settings
               if (transportElement != null) {
                  // Only PeSIT integration exchange points get delivery settings. The transport
                  // type check makes the cast below valid.
                  if (exchangePoint.getTransportType().equals(PesitExchangePoint.TRANSPORT_TYPE)
                     && exchangePoint.isIntegration()) {
                     PesitExchangePoint pesitExchangePoint = (PesitExchangePoint) exchangePoint;
                     addPesitIntegrationDeliverySettings(transportElement, pesitExchangePoint);
                  }
                  // The flag is true only when this protocol is first in the list. If the first
                  // one was skipped, no transport receives it.
                  addTransport(transportsElement, transportElement, seqNum == 1, bpElement,
                     businessProtocol.getType());
                  handleMessageAttributes(exchangePoint, transportElement);
               }
            }
            // Increment for each businessProtocol, even if it isn't exported.
            seqNum++;
         }
         organizationProfileElement.add(transportsElement);
      }
   }

   protected void buildTransportAndBusinessProtocol(String transportId, String bizId) {
      if ((party == null || !party.isSponsored() || exportWebTraderAsNonHostedParty) && (trading || integration)) {
         if (logger.isDebugEnabled()) {
            logger.debug("Exporting transport elements.");
         }

         BusinessProtocol businessProtocol;
         ExchangePoint exchangePoint;
         Element transportsElement = util.createCopElement(ProfileConstant.TRANSPORTS);

         // A fresh map per build, so lookups start empty for this export.
         uniqueProtocolElements = new HashMap<>();
         BusinessProtocolId businessProtocolId = new BusinessProtocolId(bizId);

         // This requires the party to be a LocalParty, and the id must name one of its public
         // protocols.
         businessProtocol = ((LocalParty) party).getPublicBusinessProtocol(businessProtocolId);

         int seqNum = 1;

         // This check only logs. The email protocol is still exported below if the
         // trading/integration filter allows it.
         if (logger.isDebugEnabled() && ProfileConstant.EMAIL.getValue().equals(businessProtocol.getType()) && party.isLocal() && !isCommunityExport) {
      logger
         .debug("Email business protocol will not be exported to partner profile because it is only used for trading with email clients such as Outlook");
         }
         if (((businessProtocol.isIntegration() && integration) || (!businessProtocol.isIntegration() && trading))) {
            Element bpElement = uniqueProtocolElements.get(businessProtocol.getType());
            if (bpElement == null) {
               bpElement = buildBusinessProtocolElement(businessProtocol, seqNum, null);
            }
            exchangePoint = businessProtocol.getExchangePoint();
            Element transportElement = buildTransportElement(exchangePoint, seqNum, true);

            if (transportElement != null) {
               // With a single protocol there is only one transport, so it is always flagged as
               // first.
               addTransport(transportsElement, transportElement, true, bpElement, businessProtocol.getType());
               handleMessageAttributes(exchangePoint, transportElement);
            }
         }
         organizationProfileElement.add(transportsElement);
      }
   }

   /**
    * The protocols to consider for the trading and integration export. List order decides the
    * sequence numbers.
    */
   protected abstract Collection<BusinessProtocol> getBusinessProtocols();

   private Element buildBusinessProtocolElement(BusinessProtocol businessProtocol, int seqNum, String protocolType) {
      Element bpElement;
      String protocol;
      String standard = null;

      // An explicit protocolType takes precedence. When it is null, businessProtocol must be
      // non-null, because the type is read from it.
      protocol = protocolType == null ? businessProtocol.getType() : protocolType;

      if (protocol.equalsIgnoreCase("AS1")) {
         bpElement = util.createCopElement(ProfileConstant.AS1_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("AS2")) {
         bpElement = util.createCopElement(ProfileConstant.AS2_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("AS3")) {
         bpElement = util.createCopElement(ProfileConstant.AS3_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("AS4")) {
         bpElement = util.createCopElement(ProfileConstant.AS4_PROTOCOL);
         // The cast requires the protocol instance to be an AS4 object.
         addAS4SubElements((AS4) businessProtocol, bpElement);
      } else if (protocol.equalsIgnoreCase("Email")) {
         bpElement = util.createCopElement(ProfileConstant.EMAIL_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("ebXML")) {
         bpElement = util.createCopElement(ProfileConstant.EBXML_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("ebXMLIntermediary")) {
         bpElement = util.createCopElement(ProfileConstant.EBXML_INTERMEDIARY_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("webservices")) {
         bpElement = util.createCopElement(ProfileConstant.WEBSERVICES);
         // The cast requires a Webservices instance.
         addWebserviceSubElements((Webservices) businessProtocol, bpElement);
      } else if (protocol.equalsIgnoreCase("RosettaNet_1_1")) {
         bpElement = util.createCopElement(ProfileConstant.ROSETTANET_PROTOCOL);
         standard = ProfileConstant.RosettaNet_1_1_STANDARD.getValue();
      } else if (protocol.equalsIgnoreCase("RosettaNet_2_0")) {
         bpElement = util.createCopElement(ProfileConstant.ROSETTANET_PROTOCOL);
         standard = ProfileConstant.RosettaNet_2_0_STANDARD.getValue();
      } else if (protocol.equalsIgnoreCase("RAW")) {
         bpElement = util.createCopElement(ProfileConstant.RAW_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("Oftp_1_3")) {
         bpElement = util.createCopElement(ProfileConstant.OFTP_PROTOCOL);
         standard = ProfileConstant.OFTP_1_3_STANDARD.getValue();
      } else if (protocol.equalsIgnoreCase("Oftp2") || protocol.equalsIgnoreCase("Oftp_2_0")) {
         bpElement = util.createCopElement(ProfileConstant.OFTP_PROTOCOL);
         standard = ProfileConstant.OFTP_2_0_STANDARD.getValue();
      } else if ( protocol.equalsIgnoreCase("EBICS")) {
         bpElement = util.createCopElement(ProfileConstant.EBICS_PROTOCOL);
         // The cast requires an Ebics instance. The EBICS sub-elements are added before the
         // standard attribute.
         addEbicsSubElements((Ebics) businessProtocol, bpElement);
         standard = ProfileConstant.EBICS_STANDARD.getValue();
      } else if (protocol.equalsIgnoreCase("PeSIT")) {
         bpElement = util.createCopElement(ProfileConstant.PESIT_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("MessageMetadata")) {
         bpElement = util.createCopElement(ProfileConstant.MESSAGE_METADATA_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("X420")) {
         bpElement = util.createCopElement(ProfileConstant.X420_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("X435")) {
         bpElement = util.createCopElement(ProfileConstant.X435_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("PGP")) {
         bpElement = util.createCopElement(ProfileConstant.PGP_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("cXML")) {
         bpElement = util.createCopElement(ProfileConstant.CXML_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("ASx")) {
         // ASx yields no element and, unlike unknown types, records no warning.
         return null;
      } else {
         // Unknown types are reported through the export details rather than thrown, and the
         // caller gets null.
         details.warn("Unable to export unknown business protocol [" + protocol + "], exchange: "
            + (businessProtocol == null ? null : businessProtocol.getExchangePoint()));
         return null;
      }

      String id = null;
      if (businessProtocol != null) {
         id = businessProtocol.getName();
      }
      if (isBlank(id)) {
         id = protocol;
      }
      // Example: a protocol named "PartnerAS2" at position 2 gets id "PartnerAS2_2". A blank or
      // missing name falls back to the protocol type, giving "AS2_2".
      id = id + "_" + seqNum;
      bpElement.addAttribute(ProfileConstant.BUSINESS_PROTOCOL_ID.getValue(), id);
      if (standard != null) {
         bpElement.addAttribute(ProfileConstant.STANDARD.getValue(), standard);
      }
      if (logger.isDebugEnabled()) {
         logger.debug("Business protocol: type=" + protocol + ", id=" + id + ", standard=" + standard);
      }

      return bpElement;
   }

   /**
    * Adds the EBICS settings in a fixed order: version, signature version, test mode, EBCDIC,
    * acknowledgements, PSR order types, PSR receipt.
    */
   private void addEbicsSubElements(Ebics businessProtocol, Element bpElement) {
      bpElement.add(util.createCopElement(ProfileConstant.EBICS_PROTOCOL_VERSION, businessProtocol.getProtocolSubversion()));
      bpElement.add(util.createCopElement(ProfileConstant.EBICS_SIGNATURE_VERSION, businessProtocol.getSignatureVersion()));
      bpElement.add(util.createCopElement(ProfileConstant.EBICS_TEST_MODE, businessProtocol.isTestMode()));
      bpElement.add(util.createCopElement(ProfileConstant.EBICS_EBDIC_FORMAT, businessProtocol.isEbcdicFormat()));
      bpElement.add(util.createCopElement(ProfileConstant.EXPECT_ACKS, businessProtocol.isEnableAcks()));
      bpElement.add(util.createCopElement(ProfileConstant.EBICS_PSR_ORDER_TYPE_LIST, businessProtocol.getPsrOrderTypeList()));
      bpElement.add(util.createCopElement(ProfileConstant.EBICS_PSR_IS_RECEIPT, businessProtocol.isPsrReceipt()));
   }

   private void addWebserviceSubElements(Webservices businessProtocol, Element bpElement) {
      // All webservices details depend on this check. Without it, the element is exported empty.
      if (shouldIncludeProtocolDetailsInExport(businessProtocol.getType())) {
         bpElement.add(util.createCopElement(ProfileConstant.WS_RECEIVE_HANDLER_CONFIG_FILE,
            businessProtocol.getWsddReceiveConfigFile()));
         bpElement.add(util.createCopElement(ProfileConstant.WS_INTEGRATE_BODY, Boolean.toString(businessProtocol
            .shouldIntegrateBody())));
         bpElement.add(util.createCopElement(ProfileConstant.WS_INTEGRATE_ATTACHMENTS, Boolean.toString(businessProtocol
            .shouldIntegrateAttachments())));
         Element parseMetaData = util.createCopElement(ProfileConstant.WS_PARSE_HEADER_METADATA);
         // The attribute shares its name with the element and holds the true/false flag. The
         // XPaths are nested under this element.
         parseMetaData.addAttribute(ProfileConstant.WS_PARSE_HEADER_METADATA.getValue(), Boolean.toString(businessProtocol
            .shouldParseMetadataFromHeader()));
         bpElement.add(parseMetaData);
         // No XPATHS element is written when the list is empty.
         if (!businessProtocol.getHeaderMetadataXPaths().isEmpty()) {
            Element xpathsElement = util.createCopElement(ProfileConstant.XPATHS);
            for (String xpath : businessProtocol.getHeaderMetadataXPaths()) {
               Element xpathElement = util.createCopElement(ProfileConstant.XPATH, xpath);
               xpathsElement.add(xpathElement);
            }
            parseMetaData.add(xpathsElement);
         }
         bpElement.add(util.createCopElement(ProfileConstant.WS_SYNC_RESPONSE_FROM_BACKEND, Boolean.toString(businessProtocol
            .isSyncRespGenInBackend())));
         if (!isBlank(businessProtocol.getWsdlFile())) {
         bpElement.add(util.createCopElement(ProfileConstant.WS_WSDL_FILE, businessProtocol.getWsdlFile()));
         }
         if (!isBlank(businessProtocol.getWsdl2File())) {
            bpElement.add(util.createCopElement(ProfileConstant.WS_WSDL2_FILE, businessProtocol.getWsdl2File()));
         }
         if (businessProtocol.hasDefaultWsbpUser()) {
            // Written as "namespace:name".
            bpElement.add(util.createCopElement(ProfileConstant.WS_DEFAULT_USER, businessProtocol.getDefaultWsbpUser()
               .getNamespace()
               + ":" + businessProtocol.getDefaultWsbpUser().getName()));
         }
      }
   }
  
  /**
   * Writes AS4 settings only when protocol details are included for this export mode. Otherwise
   * the element keeps just its transport references.
   */
  private void addAS4SubElements(AS4 businessProtocol, Element bpElement) {
    if (shouldIncludeProtocolDetailsInExport(businessProtocol.getType())) {
      if (businessProtocol.hasDefaultWsbpUser()) {
        // The default user is written as "namespace:name". For example, namespace "ns" and name
        // "u1" give "ns:u1".
        bpElement.add(util.createCopElement(
              ProfileConstant.AS4_DEFAULT_USER,
              businessProtocol.getDefaultWsbpUser().getNamespace() +":"+  
              businessProtocol.getDefaultWsbpUser().getName()));
      }
      bpElement.add(util.createCopElement(
          ProfileConstant.WS_INTEGRATE_BODY,
          Boolean.toString(businessProtocol.shouldIntegrateBody())));
      bpElement.add(util.createCopElement(
          ProfileConstant.WS_INTEGRATE_ATTACHMENTS,
          Boolean.toString(businessProtocol.shouldIntegrateAttachments())));
      bpElement.add(util.createCopElement(
          ProfileConstant.WS_SYNC_RESPONSE_FROM_BACKEND,
          Boolean.toString(businessProtocol.isSyncRespGenInBackend())));
      bpElement.add(util.createCopElement(
          ProfileConstant.AS4_ACK_REQUESTED,
          Boolean.toString(businessProtocol.isAckRequested())));
      Element parseMetaData           = util.createCopElement(ProfileConstant.WS_PARSE_HEADER_METADATA);
      // The flag is stored as an attribute named like the element itself, so the optional XPaths
      // list can be nested inside the same element.
      parseMetaData.addAttribute(ProfileConstant.WS_PARSE_HEADER_METADATA.getValue(), Boolean.toString(businessProtocol.shouldParseMetadataFromHeader()));
      bpElement.add(parseMetaData);
      // The XPaths container is written only when at least one path exists. An empty list leaves
      // the metadata element with just its flag.
      if (!businessProtocol.getHeaderMetadataXPaths().isEmpty()) {
        Element xpathsElement         = util.createCopElement(ProfileConstant.XPATHS);
        for (String xpath : businessProtocol.getHeaderMetadataXPaths()) {
          Element xpathElement        = util.createCopElement(ProfileConstant.XPATH, xpath);
          xpathsElement.add(xpathElement);
        }
        parseMetaData.add(xpathsElement);
      }
    }
  }
  
  /**
   * Export all business protocol information.
   */
  protected void buildBusinessProtocols() {
    // Sponsored parties get no protocol section unless they are exported as non-hosted parties.
    // With a null party, export continues.
    if ((party != null && party.isSponsored() && !exportWebTraderAsNonHostedParty)) {
      return;
    }
    // With both integration and trading off, no protocol section is written at all.
    if (!trading && !integration) {
      return; //Not community trading or integration
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Exporting business protocol elements.");
    }
    
    Element businessProtocolsElement = util.createCopElement(ProfileConstant.BUSINESS_PROTOCOLS);
    for (Element bpElement : uniqueProtocolElements.values()) {
      businessProtocolsElement.add(bpElement);
    }
    // An empty container is not attached, so a profile with no protocols has no business protocols
    // element.
    if (businessProtocolsElement.hasContent()) {
      organizationProfileElement.add(businessProtocolsElement);
    }
  }

  /**
   * Export all business protocol information.
   */
  protected void buildBusinessProtocol(String transportId, String bizId) {
    if ((party != null && party.isSponsored() && !exportWebTraderAsNonHostedParty)) {
      return;
    }
    if (!trading && !integration) {
      return; //Not community trading or integration
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Exporting business protocol elements.");
    }
    Element businessProtocolsElement = util.createCopElement(ProfileConstant.BUSINESS_PROTOCOLS);
    for (Element bpElement : uniqueProtocolElements.values()) {
      businessProtocolsElement.add(bpElement);
    }
    // Unlike buildBusinessProtocols, this appends the container even when the map is empty.
    organizationProfileElement.add(businessProtocolsElement);
  }
  
  private void addTransport(Element transportsElement, Element transportElement, boolean isPreferred, 
      Element bpElement, String businessProtocolType) {
    // The transport is always added, even when there is no protocol to reference it.
    transportsElement.add(transportElement);
    
    // Reads back the id that buildTransportElement set, so that id must already be on the element.
    String transportRef = transportElement.attributeValue(ProfileConstant.TRANSPORT_ID.getValue());
    
    // addAttribute replaces an existing value, so if several preferred transports are added, the
    // last one is the reference kept.
    if (isPreferred) {
      transportsElement.addAttribute(
          ProfileConstant.PREFERRED_TRANSPORT_REF.getValue(), transportRef);
    }
    
    if (bpElement != null) {
      Element transportRefElement = util.createCopElement(ProfileConstant.TRANSPORT_REF);
    
      transportRefElement.addAttribute(ProfileConstant.TRANSPORT_ID.getValue(), transportRef);
      bpElement.add(transportRefElement);
      // For webservices or AS4 with details, the key becomes type plus the current map size. For
      // example, "AS4" with two entries already present gives "AS4_2", so each element gets its
      // own entry. Any other type reuses its plain key, and the new element replaces the earlier
      // one.
      if (shouldIncludeProtocolDetailsInExport(businessProtocolType)) {
        businessProtocolType = businessProtocolType.concat("_" + uniqueProtocolElements.size());
      }
      uniqueProtocolElements.put(businessProtocolType, bpElement);
    }
  }
  
  private boolean shouldIncludeProtocolDetailsInExport(String businessProtocolType) {
    // Webservices and AS4 protocol details are included in community trading or
    // app pickup mode, but not when exporting the community as a partner.
    return isWSorAS4AppPickupOrCommunityTradingTransport(businessProtocolType)
        && !isCommunityExportAsPartner;
  }

  /**
   * The type match ignores case. Either integration pickup or community trading is enough.
   */
  private boolean isWSorAS4AppPickupOrCommunityTradingTransport(String businessProtocolType) {
    return (isWebservicesProtocolType(businessProtocolType) || 
            isAS4ProtocolType(businessProtocolType))
        && (isIntegrationPickup || isCommunityTrading());
  }

  /**
   * Trading counts only for a non-remote party.
   */
  private boolean isCommunityTrading() {
    return !isRemoteParty && this.trading;
  }

  private boolean isWebservicesProtocolType(String businessProtocolType) {
    return "webservices".equalsIgnoreCase(businessProtocolType);
  }
  
  private boolean isAS4ProtocolType(String businessProtocolType) {
    return "AS4".equalsIgnoreCase(businessProtocolType);
  }
  
  /**
   * Builds a transport XML element for an exchange point.
   * 
   * @param ep
   *            Exchange point to export
   * @return generated transport element
   */
  private Element buildTransportElement(ExchangePoint ep, int seqNum, boolean includeSocketSecurity) {
    // Every null return means the caller gets no transport for this exchange point.
    if (ep == null) {
      logger.warn("Not exporting exchange point because it is null");
      return null;
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Exporting transport: type=" +
        ep.getTransportType() + ", name=" +
        ep.getFriendlyName());
    }
    
    Element transportElement;
    // The first matching test wins. Reordering these branches can change which builder, and which
    // cast, handles an exchange point.
    if (isHttpsServerExchangePoint(ep) || isHttpServerExchangePoint(ep)) {
      transportElement = buildHttpServerElement((HttpServerExchangePoint) ep);
    } else if (isHttpsExchangePoint(ep) || isHttpExchangePoint(ep)) {
      transportElement = buildHttpElement((HttpExchangePoint) ep);
    } else if (isFtpServerExchangePoint(ep)) {
      transportElement = buildFtpServerElement((FtpServerExchangePoint) ep, includeSocketSecurity);
    } else if (isFtpExchangePoint(ep) || isFtpsExchangePoint(ep)) {
      transportElement = buildFtpElement((FtpExchangePoint) ep);
    } else if (isSftpExchangePoint(ep)) {
      transportElement = buildSftpElement((SftpExchangePoint) ep);
    } else if (isSftpServerExchangePoint(ep)) {
      transportElement = buildSftpServerElement((SftpServerExchangePoint) ep, includeSocketSecurity);
    } else if (isFilesystemExchangePoint(ep)) {
      transportElement = buildFileElement((FileSystemExchangePoint) ep);
    } else if (isSmtpServerExchangePoint(ep)) {
      transportElement = buildSmtpServerElement((SmtpServerExchangePoint) ep);
    } else if (isSmtpExchangePoint(ep)) {
      transportElement = buildSmtpElement((SmtpExchangePoint) ep);
    } else if (isJmsExchangePoint(ep)) {
      transportElement = buildJmsElement((JmsExchangePoint) ep);
    } else if (isMqExchangePoint(ep)) {
      transportElement = buildMqElement((MQSeriesExchangePoint) ep);
    } else if (isMqSslExchangePoint(ep)) {
      transportElement = buildMqSslElement((MQSeriesSslExchangePoint) ep);
    } else if (isOftpTcpServerExchangePoint(ep) || isOftpTLSServerExchangePoint(ep) || 
        isOftpX25ServerExchangePoint(ep) || isOftpIsdnServerExchangePoint(ep)) {
      transportElement = buildOftpServerElement((OftpServerExchangePoint) ep);
    } else if (isOftpTcpExchangePoint(ep) || isOftpTLSExchangePoint(ep) ||
        isOftpX25ExchangePoint(ep) || isOftpIsdnExchangePoint(ep)) {
      transportElement = buildOftpElement((OftpExchangePoint) ep);
    } else if (isOftpPollingExchangePoint(ep)) {
      transportElement = buildOftpPollingElement((OftpPollingExchangePoint) ep);
    } else if (isOftpSharedExchangePoint(ep)) {
      transportElement = buildOftpSharedElement((OftpSharedExchangePoint) ep);
    } else if (isEbicsLocalExchangePoint(ep)) {
      transportElement = buildEbicsLocalElement((EbicsLocalExchangePoint) ep);
    } else if (isEbicsPollingExchangePoint(ep)) {
      transportElement = buildEbicsPollingElement((EbicsPollingExchangePoint) ep);
    } else if (isPeSITServerExchangePoint(ep) || isPeSITTLSServerExchangePoint(ep)) {
      transportElement = buildPeSITServerElement((PesitServerExchangePoint) ep);
    } else if (isPeSITExchangePoint(ep) || isPeSITTLSExchangePoint(ep)) {
      transportElement = buildPeSITElement((PesitExchangePoint) ep);
    } else if (isPeSITPollingExchangePoint(ep) || isPeSITTLSPollingExchangePoint(ep)) {
      transportElement = buildPeSITPollingElement((PesitPollingExchangePoint) ep);
    } else if (isAPIExchangePoint(ep)) {
      transportElement = buildApiElement((ApiExchangePoint) ep);
    } else if (isAPIServerExchangePoint(ep)) {
      transportElement = buildApiServerElement((ApiServerExchangePoint) ep);
    } else if (isXIBExchangePoint(ep)) {
      transportElement = buildXibElement((XibExchangePoint) ep);
    } else if (isX400SubsystemExchangePoint(ep)) {
      transportElement = buildX400SubSystemElement((X400SubsystemExchangePoint) ep);
    } else if (isX420ExchangePoint(ep)) {
      transportElement = buildX420Element((X420ExchangePoint) ep);
    } else if (isX435ExchangePoint(ep)) {
      transportElement = buildX435Element((X435ExchangePoint) ep);
    } else if (isPluggableTransport(ep)) {
      transportElement = buildPluggableElement((PluggableExchangePoint) ep);
    } else if (isPluggableServerExchangePoint(ep)) {
      transportElement = buildPluggableServerElement((PluggableServerExchangePoint) ep);
    } else if (isWebDAVServerExchangePoint(ep)) {
      transportElement = buildWebDAVServerElement((WebDAVServerExchangePoint) ep);
    } else if (isWebDAVExchangePoint(ep)) {
      transportElement = buildWebDAVElement((WebDAVExchangePoint) ep);
    } else if (isB2BiExchangePoint(ep)) {
      transportElement = buildB2BiElement((B2BiExchangePoint) ep);
    } else if (isMllpServerExchangePoint(ep)) {
      transportElement = buildMllpServerElement((MllpServerExchangePoint)ep);
    } else if (isMllpExchangePoint(ep)) {
      transportElement = buildMllpElement((MllpExchangePoint)ep);
    } else if (isMllpTlsServerExchangePoint(ep)) {
      transportElement = buildMllpTlsServerElement((MllpTlsServerExchangePoint)ep);
    } else if (isMllpTlsExchangePoint(ep)) {
      transportElement = buildMllpTlsElement((MllpTlsExchangePoint)ep);
    } else if (isAsynchronousJmsExchangePoint(ep)) {
      transportElement = buildAsynchronousJmsElement((AsynchronousJmsExchangePoint) ep);
    } else if (isAsynchronousXibExchangePoint(ep)) {
      transportElement = buildAsynchronousXibElement((AsynchronousXibExchangePoint) ep);
    } else if (isB2BiServerExchangePoint(ep)) {
      // No element is written for the global B2Bi server exchange point. It is left for import to
      // recreate.
      if (logger.isDebugEnabled()) {
        logger.debug("Skipping the export of the global b2bi server exchange point, it will be recreated automatically on import.");
      }
      return null;
    } else if (isAS4HttpsExchangePoint(ep)) {
      transportElement = buildAS4Element((AS4HttpsExchangePoint) ep);
    } else if (isAS4HttpExchangePoint(ep)) {
      transportElement = buildAS4Element((AS4HttpExchangePoint) ep);
    } else if (isAS4PollingExchangePoint(ep)) {
      transportElement = buildAS4PollingElement((AS4PollingExchangePoint) ep);
    } 
    else {
      // Unknown types are reported in details and skipped instead of failing the whole export.
      details.warn(
          "Unable to export unknown transport [" + 
          ep.getTransportType() + 
          "], exchange: " + 
          ep);
      return null;
    }
    
    
    // A builder may itself decline, for example AS4 polling in community-as-partner mode.
    if (transportElement == null) {
      return null;
    }
    
    // A blank friendly name leaves the attribute out.
    if (!StringUtils.isBlank(ep.getFriendlyName())) {
      transportElement.addAttribute(ProfileConstant.FRIENDLY_NAME.getValue(), ep.getFriendlyName());
    }
    
    // The id is the element name plus the sequence number, so it is unique only if seqNum is
    // unique per element name. For example, element "X" with seqNum 3 gives "X_3".
    String transportId = transportElement.getName() + "_" + seqNum ;
    transportElement.addAttribute(ProfileConstant.TRANSPORT_ID.getValue(), transportId);
    
    addGenericTransportPrefs(transportElement, ep);
    
    // Pickup service point doesnot have party
    if (party != null) {
      // Collects delivery rules for each authorizing local party. Only non-empty rule roots are
      // kept, and the rules element is attached only if something was kept.
      Element collabRules = util.createCopElement(ProfileConstant.COLLABORATION_RULES);
      Collection<LocalParty> localParties = 
        party.getAuthorizationLocalParties();
      Iterator<LocalParty> iter = localParties.iterator();
      while(iter.hasNext()) {
        LocalParty lp = iter.next();
        ExportCollaborationRules ectd = new ExportCollaborationRules();
        Element collabRoot = 
          ectd.exportPartnerDeliveryCollabRules(lp.getId().toString(), party.getId().toString(), 
              ep.getIdAsString());
        if (collabRoot != null && collabRoot.elements().size() != 0) {
          collabRules.add(collabRoot);
        }
      }
      
      if (collabRules.hasContent()) {
        transportElement.add(collabRules);
      }
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Exported transport: type=" + 
          ep.getTransportType() + ", id=" + 
          transportId);
    }
    
    return transportElement;
  }
  
  protected Element buildHttpServerElement(HttpServerExchangePoint ep) {
    BusinessProtocol bp = BusinessProtocol.getInstance(ep);
    Element element;
    // An exact "AS4" type selects the AS4 element. Any other type, or an integration pickup
    // without a protocol, falls back to the HTTP element.
    if (bp != null && bp.getType().equals("AS4")) {
      element = util.createCopElement(ProfileConstant.AS4_TRANSPORT_CI);
    } else {
      element = util.createCopElement(ProfileConstant.HTTP_TRANSPORT_CI);  
    }
    
    String url = ep.getRemoteUrl();
    // A blank remote URL is only warned about. The element is still returned without a URL child.
    if (StringUtils.isBlank(url)) {
      details.warn("HTTP remote url is empty for " + ep.getIdentity());
    } else {
      element.add(util.createCopElement(ProfileConstant.URL, url));
    }
    
    addFirewallElement(element, ep);
    HttpServerSettings ss = ep.getServerSettings();
    addServerSocketSecurityElement(element, ep, ss);
    addSocketSecurityForSslTerminatedEP(ep, element);
    addOverrideSSL(ep, element);
    addSSLCipherSuites(ep, element);
    // Webservices users are written only for protocols that implement IBPWithDefaultUser.
    if (BusinessProtocol.getInstance(ep) instanceof IBPWithDefaultUser) {
      addWebservicesElements(element, BusinessProtocol.getInstance(ep));
    }
    return element;
    
  }

  private void addWebservicesElements(Element element, BusinessProtocol bp) {
    BusinessProtocol ebp = bp ;
    // The cast assumes the protocol's message security is a WebservicesMessageSecurity. Without
    // security, or when exporting the community as a partner, no users are written.
    WebservicesMessageSecurity sec = (WebservicesMessageSecurity)ebp.getMessageSecurity();
    if (sec != null) {
      if (!isCommunityExportAsPartner) {
        addWsbpUsers(element, sec.getWsbpUsers());
      }  
    }
  }

  protected Element buildHttpElement(HttpExchangePoint ep) {
    Element transportElement = 
      util.createCopElement(ProfileConstant.HTTP_TRANSPORT);
    
    buildHttpCommon(ep, transportElement);

    return transportElement;
  }
  
  protected Element buildAS4Element(AS4HttpExchangePoint ep) {
    Element transportElement = 
      util.createCopElement(ProfileConstant.AS4_HTTP_TRANSPORT);
   
    // A null MPC is written as an empty string, so the attribute is always present.
    transportElement.addAttribute(ProfileConstant.MPC.getValue(), String.valueOf(ep.getMpc() == null ? "" : ep.getMpc()));
    
    buildHttpCommon(ep, transportElement);

   return transportElement;
  } 
  
  protected Element buildAS4Element(AS4HttpsExchangePoint ep) {
    Element transportElement = 
      util.createCopElement(ProfileConstant.AS4_HTTPS_TRANSPORT);
   
    transportElement.addAttribute(ProfileConstant.MPC.getValue(), String.valueOf(ep.getMpc() == null ? "" : ep.getMpc()));
    
    buildHttpCommon(ep, transportElement);

   return transportElement;
  } 
  
  protected Element buildAS4PollingElement(AS4PollingExchangePoint ep) {
    // Export does not support AS4 EP in community as partner mode
    if (isCommunityExportAsPartner) {
      return null;
    }
    Element transportElement = 
      util.createCopElement(ProfileConstant.AS4_POLLING_HTTP_TRANSPORT);

    transportElement.add(util.createCopElement(ProfileConstant.URL, ep.getUrlForDisplay()));
    
    // This requires a remote AS4 exchange point with an owning party. A null at either step
    // throws.
    transportElement.addAttribute(ProfileConstant.PARTNER.getValue(), ep.getRemoteAS4ExchangePoint().getOwningParty().getPartyName());
    transportElement.addAttribute(ProfileConstant.URL.getValue(), ep.getRemoteUrl());
    transportElement.addAttribute(ProfileConstant.POLLED_EXCHANGE.getValue(), ep.getRemoteAS4ExchangePoint().getFriendlyName());
    transportElement.addAttribute(ProfileConstant.MPC.getValue(), String.valueOf(ep.getMpc() == null ? "" : ep.getMpc()));

    return transportElement;
  }
  
  protected Element buildApiElement(ApiExchangePoint ep) {
    Element transportElement = util.createCopElement(ProfileConstant.API_TRANSPORT);

    transportElement.addAttribute(ProfileConstant.SEND_PAYLOAD_URL.getValue(), String.valueOf(ep.sendPayloadUrl()));
    buildHttpCommon(ep, transportElement);

    return transportElement;
  }

    protected Element buildApiServerElement(final ApiServerExchangePoint ep) {
        // there are no configurable details associated with an APISERVER
        return util.createCopElement(APISERVER_TRANSPORT);
    }

    private void buildHttpCommon(final HttpExchangePoint httpEp, final Element transportElement) {

        // url
        final String url = httpEp.getUrl();
        // A blank URL does not stop the export. It is recorded as a warning in details, and no URL
        // element is written.
        if (StringUtils.isBlank(url)) {
            details.warn("HTTP url is empty for " + httpEp.getIdentity());
        } else {
            transportElement.add(util.createCopElement(URL, url));
        }

        // Credentials are left out only when exporting as partner and the custom type is 1. Every
        // other combination writes them, including a normal export with custom type 1.
        if (!isCommunityExportAsPartner || httpEp.getCustomType() != 1) {
            // username/password
            final UsernamePasswordCredentials upc = getUserAndPassword(httpEp);
            addUsernamePasswordElements(transportElement, upc);
        }

        addFirewallElement(transportElement, httpEp);
        addExchangePointSocketSecurityElement(transportElement, httpEp);
        addSocketSecurityForSslTerminatedEP(httpEp, transportElement);

        // connect, read, response timeout
        addConnectTimeoutPref(transportElement, httpEp.getConnectTimeout());
        addReadTimeoutPref(transportElement, httpEp.getReadTimeout());
        addResponseTimeoutPref(transportElement, httpEp.getResponseTimeout());

        // http 1.1 chunking
        addSendChunkedPref(transportElement, httpEp.isSendChunked());

        // attempt restarts
        addAttemptRestartsPref(transportElement, httpEp.isAttemptRestarts());

        // enable 102 processing
        addEnable102Pref(transportElement, httpEp.is102ProcessingEnabled());

        // custom type gateway
        addCustomTypeGateway(transportElement, httpEp.getCustomType());

        // supported cipher suites
        if (httpEp.isSsl()) {
            // This cast relies on isSsl() being true only for HttpsExchangePoint instances. Any
            // other SSL-reporting type would throw ClassCastException here.
            addOverrideSSL((HttpsExchangePoint) httpEp, transportElement);
            addSSLCipherSuites((HttpsExchangePoint) httpEp, transportElement);
        }
    }

    /**
     * If not doing a community export and the exchange point is not configured for SSL,
     * but its associated URL uses the https scheme (SSL termination), an anonymous
     * socket security element is still added.
     * @param ep ExchangePoint
     * @param transportElement Element
     */
    private void addSocketSecurityForSslTerminatedEP(final ExchangePoint ep, final Element transportElement) {
        // Adds an anonymous socket security element when the exchange point itself is not SSL but
        // its URL scheme is exactly "https". Community exports never get it.
        if (!isCommunityExport && !ep.isSsl() && new Url(ep.getUrl()).getScheme().equals("https")) {
            final Element socketSecurityElement = util.createCopElement(SOCKET_SECURITY);
            socketSecurityElement.addAttribute(TYPE.getValue(), ANONYMOUS.getValue());
            transportElement.add(socketSecurityElement);
        }
    }

    protected Element buildSmtpServerElement(final SmtpServerExchangePoint ep) {
        final Element transportElement = util.createCopElement(SMTP_TRANSPORT_CI);

        final String remoteHost = ep.getServerSettings().getRemoteHost();
        // A null remote host omits host and port. Recipient, sender authentication and credentials
        // are still written.
        if (remoteHost != null) {
            // host and port
            addHostAndPort(transportElement, ep.getServerSettings().getRemoteHost(), ep.getServerSettings().getRemotePort());
        }

        // recipient
        transportElement.add(util.createCopElement(RECIPIENT, ep.getMailTo()));

        // esa
        transportElement.add(util.createCopElement(EMAIL_SENDER_AUTH, ep.getEmailSenderAuthType().toString()));

        // username/password
        final UsernamePasswordCredentials upc = getUserAndPassword(ep);
        addUsernamePasswordElements(transportElement, upc);

        addFirewallElement(transportElement, ep);
        addExchangePointSocketSecurityElement(transportElement, ep);

        return transportElement;
    }

    protected Element buildSmtpElement(final SmtpExchangePoint ep) {

        // Outcomes by mode. A global SMTP point in a normal export gets the CI element with no
        // host or credentials. A blank host in a normal export also gets the CI element. A
        // community export always gets the plain SMTP element. Host and credentials are written
        // only when the point is not global and the export is not as partner.
        Element transportElement;

        // some SMTP EPs are global transports
        if (ep.useGlobalSmtp() && !isCommunityExport && !isCommunityExportAsPartner) {
            transportElement = util.createCopElement(SMTP_TRANSPORT_CI);
        } else {
            // no host outside of community export: community integration transport
            if (StringUtils.isBlank(ep.getHost()) && !isCommunityExport) {
                transportElement = util.createCopElement(SMTP_TRANSPORT_CI);
            } else {
                transportElement = util.createCopElement(SMTP_TRANSPORT);
            }

            // Do not export SMTP host and credentials when doing community export as partner
            if (!isCommunityExportAsPartner) {
                // In this branch a global SMTP point can only appear during a community export.
                // Its host and credentials are still omitted because the global settings are not
                // the exchange point's own.
                if (!ep.useGlobalSmtp()) {
                    // host and port
                    addHostAndPort(transportElement, ep.getHost(), ep.getPort());

                    // user/pass
                    final UsernamePasswordCredentials upc = getUserAndPassword(ep);
                    addUsernamePasswordElements(transportElement, upc);
                }
            }
        }

        // recipient
        final String url = ep.getMailTo();
        final Element recipientElement = util.createCopElement(RECIPIENT, url);
        transportElement.add(recipientElement);

        // esmtp
        transportElement.add(util.createCopElement(COMPLIANT, "true"));

        addFirewallElement(transportElement, ep);
        addExchangePointSocketSecurityElement(transportElement, ep);

        // connect, read timeout
        addConnectTimeoutPref(transportElement, ep.getConnectTimeout());
        addReadTimeoutPref(transportElement, ep.getReadTimeout());

        return transportElement;
    }

    protected Element buildOftpServerElement(final OftpServerExchangePoint ep) {
        final Element transportElement = util.createCopElement(OFTP_TRANSPORT_CI);

        // url
        transportElement.add(util.createCopElement(URL, ep.getRemoteUrl()));

        // Boolean settings are written as the strings "true" or "false".
        transportElement.addAttribute(SECURE_AUTH.getValue(), String.valueOf(ep.isRequiresSecureAuth()));
        transportElement.addAttribute(OFTP_USE_RFC_2204.getValue(), String.valueOf(ep.isUseRFC2204()));

        // version
        transportElement.addAttribute(VERSION.getValue(), ep.getVersion());

        // credit counter
        transportElement.addAttribute(OFTP_CREDIT_COUNTER.getValue(), String.valueOf(ep.getCreditCounter()));

        // data exchange buffer
        transportElement.addAttribute(OFTP_DATA_EXCHANGE_BUFFER.getValue(), String.valueOf(ep.getDataExchangeBuffer()));

        // backend receipt
        transportElement.addAttribute(OFTP_BACKEND_GEN_RECEIPTS.getValue(),
                                      String.valueOf(ep.isBackendGenerateReceipt()));

        // transport-specific properties
        if (isOftpX25ServerExchangePoint(ep)) {
            // Anything that is neither X.25 nor ISDN is cast to OftpTcpServerExchangePoint. A new
            // server subtype must extend that type or get its own branch, or this throws
            // ClassCastException.
            addOftpX25ServerElements((OftpX25ServerExchangePoint) ep, transportElement);
        } else if (isOftpIsdnServerExchangePoint(ep)) {
            addOftpIsdnServerElements((OftpIsdnServerExchangePoint) ep, transportElement);
        } else {
            // OftpTcpServerExchangePoint also covers the TLS server types
            addOftpTcpServerElements((OftpTcpServerExchangePoint) ep, transportElement);
        }

        // OFTP code (username/password)
        addUsernamePasswordElements(transportElement, getUserAndPassword(ep));

        return transportElement;
    }

    protected void addOftpTcpServerElements(final OftpTcpServerExchangePoint ep, final Element transportElement) {
        // certs
        addServerSocketSecurityElement(transportElement, ep, ep.getServerSettings());

        // override tls settings
        addOverrideSSL(ep, transportElement);

        // supported cipher suites
        addSSLCipherSuites(ep, transportElement);
    }

    /**
     * Intentionally empty. Subclasses may override it to export X.25 server details.
     */
    protected void addOftpX25ServerElements(final OftpX25ServerExchangePoint ep, final Element transportElement) {
        // nothing is exported for X.25 server exchange points
    }

    /**
     * Intentionally empty. Subclasses may override it to export ISDN server details.
     */
    protected void addOftpIsdnServerElements(final OftpIsdnServerExchangePoint ep, final Element transportElement) {
        // nothing is exported for ISDN server exchange points
    }

    protected Element buildOftpElement(final OftpExchangePoint ep) {
        final Element transportElement = util.createCopElement(OFTP_TRANSPORT);
        // URL
        transportElement.add(util.createCopElement(URL, ep.getUrlForDisplay()));

        transportElement.addAttribute(SECURE_AUTH.getValue(), String.valueOf(ep.isRequiresSecureAuth()));
        transportElement.addAttribute(OFTP_USE_RFC_2204.getValue(), String.valueOf(ep.isUseRFC2204()));

        // version
        transportElement.addAttribute(VERSION.getValue(), ep.getVersion());

        // timeouts
        transportElement.addAttribute(CONNECT_TIMEOUT_SECS.getValue(), String.valueOf(ep.getConnectTimeout().toSeconds()));
        // Timeouts are exported as whole seconds via toSeconds().
        transportElement.addAttribute(READ_TIMEOUT_SECS.getValue(), String.valueOf(ep.getReadTimeout().toSeconds()));

        transportElement.addAttribute(OFTP_CREDIT_COUNTER.getValue(), String.valueOf(ep.getCreditCounter()));
        transportElement.addAttribute(OFTP_DATA_EXCHANGE_BUFFER.getValue(), String.valueOf(ep.getDataExchangeBuffer()));

        // The secure authentication certificate id is optional. The attribute is written only when
        // one is set.
        if (ep.getSecureAuthCertificateId() != null) {
            transportElement.addAttribute(OFTP_SECURE_AUTH_CERT_ID.getValue(), ep.getSecureAuthCertificateId().toString());
        }

        // OFTP code (username/password)
        addUsernamePasswordElements(transportElement, getUserAndPassword(ep));

        // socket security
        addSocketSecurity(ep, transportElement);
        // <override-user-credentials> 2nd set of username/pw
        if (ep.getUsernamePasswordOverride() != null) {
            // The second set of credentials goes inside its own override element rather than
            // directly under the transport element.
            Element overrideElement = util.createCopElement(OFTP_SSID_CODE_OVERRIDE);
            addUsernamePasswordElements(overrideElement, ep.getUsernamePasswordOverride());
            transportElement.add(overrideElement);
        }

        // transport-specific properties
        if (isOftpX25ExchangePoint(ep)) {
            // Same dispatch as the server case: anything that is neither X.25 nor ISDN is cast to
            // OftpTcpExchangePoint.
            addOftpX25Elements((OftpX25ExchangePoint) ep, transportElement);
        } else if (isOftpIsdnExchangePoint(ep)) {
            addOftpIsdnElements((OftpIsdnExchangePoint) ep, transportElement);
        } else {
            // OftpTcpExchangePoint handles TLS types
            addOftpTcpElements((OftpTcpExchangePoint) ep, transportElement);
        }

        return transportElement;
    }

    protected Element buildOftpPollingElement(final OftpPollingExchangePoint ep) {
        // Do not export the polling transport as part of community export as partner
        if (isCommunityExportAsPartner) {
            // A null return means no transport element for this exchange point, and callers must
            // handle it. The same applies to the EBICS builders when not doing a community export.
            return null;
        }

        final Element transportElement = util.createCopElement(OFTP_POLLING_TRANSPORT);

        // pollUrl
        transportElement.add(util.createCopElement(URL, ep.getUrlForDisplay()));

        // polled exchange point
        transportElement.addAttribute(PARTNER.getValue(), ep.getRemoteOftpExchangePointToPoll().getOwningParty()
                                                            .getPartyName());
        // The URL attribute holds the polled exchange point's raw URL. The URL child element added
        // above holds this exchange point's display URL.
        transportElement.addAttribute(URL.getValue(), ep.getRemoteOftpExchangePointToPoll().getUrl());
        transportElement.addAttribute(POLLED_EXCHANGE.getValue(), ep.getRemoteOftpExchangePointToPoll()
                                                                            .getFriendlyName());
        return transportElement;
    }

    protected Element buildOftpSharedElement(OftpSharedExchangePoint ep) {
        final Element transportElement = util.createCopElement(OFTP_SHARED_TRANSPORT);
        // Shared link URL
        transportElement.add(util.createCopElement(URL, ep.getUrlForDisplay()));

        // polled exchange point
        transportElement.addAttribute(PARTNER.getValue(), ep.getSharedOftpExchangePointToPoll().getOwningParty()
                                                            .getPartyName());
        // Unlike OFTP polling, the shared transport exports the polled exchange point's display
        // URL here.
        transportElement.addAttribute(URL.getValue(), ep.getSharedOftpExchangePointToPoll().getUrlForDisplay());
        transportElement.addAttribute(POLLED_EXCHANGE.getValue(), ep.getSharedOftpExchangePointToPoll()
                                                                            .getFriendlyName());
        return transportElement;
    }

    protected Element buildEbicsLocalElement(final EbicsLocalExchangePoint ep) {
        // EBICS transport is only exported as part of community export
        return !isCommunityExport ? null : util.createCopElement(EBICS_TRANSPORT);
    }

    protected Element buildEbicsReferenceElement(final EBICSReference ebicsRef)
            throws PublicKeyException, CertificateManagementException, CertificateEncodingException {
        // Exceptions from key or certificate lookup propagate, and the partly built element is
        // discarded.
        final Element transportElement = util.createCopElement(EBICS_REFERENCE);

        transportElement.addAttribute(EBICS_USE_PUBLIC_KEY.getValue(), String.valueOf(ebicsRef.isUsePublicKeys()));
        // Key ids that are null or empty are skipped. Otherwise the key is exported by its
        // friendly name rather than by its id.
        if ((ebicsRef.getEncryptionPublicKey() != null) && !ebicsRef.getEncryptionPublicKey().equals("")) {
            PublicKey pk = PublicKey.getPublicKeyById(ebicsRef.getEncryptionPublicKey());
            transportElement.addAttribute(EBICS_ENCRYPTION_KEY.getValue(), pk.getFriendlyName());
        }

        if ((ebicsRef.getAuthenticationPublicKey() != null) && !ebicsRef.getAuthenticationPublicKey().equals("")) {
            PublicKey pk = PublicKey.getPublicKeyById(ebicsRef.getAuthenticationPublicKey());
            transportElement.addAttribute(EBICS_AUTHENTICATION_KEY.getValue(), pk.getFriendlyName());
        }

        // Each certificate is written as key info nested inside its own wrapper element. A null id
        // omits the wrapper entirely.
        if (ebicsRef.getEncryptionCertId() != null) {
            // <ebics-encryption-cert>
            final Element encrCertEl = util.createCopElement(EBICS_ENCRYPTION_CERT);
            final Element encrKeyInfoEl
                    = createKeyInfoElement(ManagedX509Certificate.getInstance(ebicsRef.getEncryptionCertId()), false);
            encrCertEl.add(encrKeyInfoEl);
            transportElement.add(encrCertEl);
        }

        if (ebicsRef.getAuthenticationCertId() != null) {
            // <ebics-authentication-cert>
            final Element authCertEl = util.createCopElement(EBICS_AUTHENTICATION_CERT);
            final Element authKeyInfoEl = createKeyInfoElement(ManagedX509Certificate.getInstance(
                    ebicsRef.getAuthenticationCertId()), false);
            authCertEl.add(authKeyInfoEl);
            transportElement.add(authCertEl);
        }

        return transportElement;
    }

    protected Element buildEbicsPollingElement(final EbicsPollingExchangePoint ep) {
        if (!isCommunityExport) {
            return null;
        }

        final Element transportElement = util.createCopElement(EBICS_POLLING_TRANSPORT);
        addEbicsPollingSettings(ep, transportElement);
        addEbicsPollingOrderTypes(ep, transportElement);
        return transportElement;
    }

    protected void addEbicsPollingSettings(final EbicsPollingExchangePoint ep, final Element transportElement) {
        // polled exchange point
        transportElement.addAttribute(PARTNER.getValue(),
                ep.getRemoteEbicsExchangePoint().getOwningParty().getPartyName());
        transportElement.addAttribute(URL.getValue(), ep.getRemoteEbicsExchangePoint().getUrl());
        transportElement.addAttribute(POLLED_EXCHANGE.getValue(),
                ep.getRemoteEbicsExchangePoint().getFriendlyName());

        // pollUrl
        transportElement.add(util.createCopElement(URL, ep.getUrlForDisplay()));
        // bank
        transportElement.add(util.createCopElement(EBICS_POLLING_BANK, ep.getEbicsBank().getPartyName()));

        // bank Routing Name
        transportElement.add(util.createCopElement(EBICS_POLLING_BANK_ROUTING_ID, ep.getEbicsBankRoutingId()
                .getId()));

        // customer Routing Name
        transportElement.add(util.createCopElement(EBICS_POLLING_CUSTOMER_ROUTING_ID, ep.getEbicsCustomerRoutingId()
                .getId()));

        // user
        transportElement.add(util.createCopElement(USER, ep.getEbicsUser().getUserId()));

    }

    protected void addEbicsPollingOrderTypes(final EbicsPollingExchangePoint ep, final Element transportElement) {
        // get the order types
        // ex.
        // <ebics-polling-order-types>
        //  <ebics-polling-order-type name="FDL">
        //   <param>
        //    <name>k</name>
        //    <value>v</value>
        //   </param>
        //  </ebics-polling-order-type>
        // </ebics-polling-order-types>
        final Element ebicsOrderTypes = util.createCopElement(EBICS_POLLING_ORDER_TYPES);
        // The order-types container is added even when there are no order types, so an empty list
        // still yields an empty container.
        for (EbicsOrderType ebicsOrderType : ep.getEbicsOrdersTypes()) {
            final Element orderType = util.createCopElement(EBICS_POLLING_ORDER_TYPE);
            orderType.addAttribute(NAME.getValue(), ebicsOrderType.getName());
            // Each parameter entry becomes a param element whose name and value are the toString()
            // of the map key and value.
            for (Map.Entry ebicsOrderTypeParameter : ebicsOrderType.getParametersList().entrySet()) {
                final Element parameter = util.createCopElement(PARAM);
                parameter.add(util.createCopElement(NAME, ebicsOrderTypeParameter.getKey().toString()));
                parameter.add(util.createCopElement(VALUE, ebicsOrderTypeParameter.getValue().toString()));
                orderType.add(parameter);
            }
            ebicsOrderTypes.add(orderType);
        }
        transportElement.add(ebicsOrderTypes);
    }

    protected void addOftpTcpElements(final OftpTcpExchangePoint ep, final Element transportElement) {
        // Only the TLS subtype contributes anything. A plain TCP exchange point adds no elements.
        if (ep instanceof OftpTLSExchangePoint) {
            OftpTLSExchangePoint oftpTlsEp = (OftpTLSExchangePoint) ep;
            // additional TLS properties (if any)
            addOverrideSSL(oftpTlsEp, transportElement);

            // supported cipher suites
            addSSLCipherSuites(oftpTlsEp, transportElement);
        }
    }

    protected void addOftpX25Elements(final OftpX25ExchangePoint ep, final Element transportElement) {
        // network settings
        addNetworkSettings(ep.getNetworkSettings(), transportElement);
    }

    protected void addOftpIsdnElements(final OftpIsdnExchangePoint ep, final Element transportElement) {
        // network settings
        addNetworkSettings(ep.getNetworkSettings(), transportElement);
    }

    protected Element buildPeSITServerElement(final PesitServerExchangePoint ep) {
        final Element transportElement = util.createCopElement(PESIT_TRANSPORT_CI);

        transportElement.add(util.createCopElement(URL, ep.getRemoteUrl()));
        // The acknowledgement flag is written even when there are no ack pairs.
        transportElement.addAttribute(SEND_ACKS.getValue(), String.valueOf(ep.isEnableAcks()));
        addAckPairs(ep, transportElement);
        addServerSocketSecurityElement(transportElement, ep, ep.getServerSettings());
        addPesitSettings(ep, transportElement);
        addPesitServerAdvancedParameters(ep, transportElement);

        addUsernamePasswordElements(transportElement, getUserAndPassword(ep));

        if (isPeSITTLSServerExchangePoint(ep)) {
            // This cast is valid only because the check above confirmed the TLS server type.
            PesitTLSServerSettings pesitTLSServerSettings  = (PesitTLSServerSettings) ep.getServerSettings();

            // override tls settings
            addOverrideSSL(pesitTLSServerSettings, transportElement);

            // supported cipher suites
            addSSLCipherSuites(pesitTLSServerSettings, transportElement);
        }

        return transportElement;
    }

    /**
     * Adds the ackpairs to the transport element.
     *
     * @param ep Target exchange point
     * @param transportElement The target transport element
     */
    private void addAckPairs(PesitServerExchangePoint ep, final Element transportElement) {
        Element ackPairsElement = null;

        for (Map.Entry<String, Long> ackPair : ep.getAckPairs().entrySet()) {
            // The container is created lazily, so an empty ack-pair map produces no ack-pairs
            // element at all.
            if (ackPairsElement == null) {
                ackPairsElement = util.createCopElement(ACK_PAIRS);
            }
            Element ackPairElement = util.createCopElement(ACK_PAIR);
            ackPairElement.addAttribute(SENDER_ID_ATT.getValue(), ackPair.getKey());
            String ackPairValue = null;
            try {
                // The Long value is used, as a string, as the exchange point id for the lookup.
                // The exported attribute holds that exchange point's friendly name, not the id.
                ackPairValue = String.valueOf(ackPair.getValue());
                ExchangePoint ackEp = ExchangePointManager.getInstance().getExchangePoint(ackPairValue);
                // An unresolvable pair is logged and skipped. The remaining pairs are still
                // exported.
                if (ackEp == null) {
                    logger.warn("Failure retrieving exchange point [" + ackPairValue + "] for AckPair key ["
                                + ackPair.getKey() + "]");
                    continue;
                }
                ackPairElement.addAttribute(EXCHANGE_ID_ATT.getValue(), ackEp.getFriendlyName());
            } catch (ExchangePointManagerException e) {
                logger.warn("Failure retrieving ack pair, key [" + ackPair.getKey() + "], value [" + ackPair.getValue()
                            + "]", e);
                continue;
            }
            ackPairsElement.add(ackPairElement);
            // the ack pairs element is attached only once
            if (ackPairsElement.getParent() == null) {
                transportElement.add(ackPairsElement);
            }
        }

    }

    /**
     * Adds the PESit originator settings.
     *
     * @param ep Source exchange point
     * @param transportElement The target transport element
     */
    private void addPesitSettings(final PesitServerExchangePoint ep, final Element transportElement) {

        // originator info
        if (! ep.isIntegration()) {
            setUpPesitIdentificationElement(ep, transportElement);
        }
    }

  private void addPesitServerAdvancedParameters(
      final PesitServerExchangePoint ep, final Element transportElement) {
    // Advanced PeSIT parameters
    final Element pesitAdvancedParameters =
        util.createCopElement(ProfileConstant.PESIT_ADVANCED_PARAMETERS);
    // The advanced PeSIT values come from the server settings, not from the exchange point itself.
    final PesitServerSettings settings = ep.getServerSettings();
    pesitAdvancedParameters.addAttribute(
        ProfileConstant.PESIT_BUFFER_SIZE.getValue(),
        String.valueOf(settings.getBufferSize()));
    pesitAdvancedParameters.addAttribute(
        ProfileConstant.PESIT_KB_PER_SYNC_POINT.getValue(),
        String.valueOf(settings.getKbPerSyncPoint()));
    pesitAdvancedParameters.addAttribute(
        ProfileConstant.PESIT_MAX_OUTSTANDING_SYNC_POINTS.getValue(),
        String.valueOf(settings.getMaxOutstandingSyncPoints()));

    // Timeouts belong to the local server, so they are left out when a community is exported as a
    // partner. Only the buffer and sync-point values go out in that case.
    if (!isCommunityExportAsPartner) {
      pesitAdvancedParameters.addAttribute(
          ProfileConstant.PESIT_SERVER_TIMEOUT.getValue(),
          String.valueOf(settings.getServerTimeoutMillisecs()));
      pesitAdvancedParameters.addAttribute(
          ProfileConstant.PESIT_CONNECTION_TIMEOUT.getValue(),
          String.valueOf(settings.getConnectionTimeoutSecs()));
      pesitAdvancedParameters.addAttribute(
          ProfileConstant.PESIT_TRANSFER_TIMEOUT.getValue(),
          String.valueOf(settings.getTransferTimeoutSecs()));
      pesitAdvancedParameters.addAttribute(
          ProfileConstant.PESIT_NETWORK_TIMEOUT.getValue(),
          String.valueOf(settings.getNetworkTimeoutSecs()));
      pesitAdvancedParameters.addAttribute(
          ProfileConstant.PESIT_PROTOCOL_TIMEOUT.getValue(),
          String.valueOf(settings.getProtocolTimeoutSecs()));
    }

    transportElement.add(pesitAdvancedParameters);
  }

  private void setUpPesitIdentificationElement(
      final PesitServerExchangePoint ep, final Element transportElement) {
    // PESIT Identification Settings
    final Element localIdentificationSettingsElement =
        util.createCopElement(ProfileConstant.LOCAL_IDENTIFICATION_SETTINGS);
    // Only the local identification is exported, flattened to a map before it becomes attributes.
    addPeSITIdentificationSettings(
        localIdentificationSettingsElement,
        getPesitIdentificationSettingsInMap(ep.getLocalIdentification()));
    transportElement.add(localIdentificationSettingsElement);
  }

  /**
   * Build element containing pesit user specific information.
   *
   * @param ep PeSIT exchange point
   * @return Element containing pesit user specific information
   */
  protected Element buildPeSITElement(final PesitExchangePoint ep) {
    final Element transportElement =
        util.createCopElement(ProfileConstant.PESIT_TRANSPORT);
    addPeSITSettings(ep, transportElement);
    addPeSITParameters(ep, transportElement);
    addUsernamePasswordElements(transportElement, getUserAndPassword(ep));
    addSocketSecurity(ep, transportElement);
    // TLS-specific elements follow the common ones. Only the non-polling TLS variant exports a
    // personal certificate.
    if (ep instanceof PesitTLSExchangePoint) {
      addPersonalCert((PesitTLSExchangePoint) ep, transportElement);
      addOverrideSSL((PesitTLSExchangePoint) ep, transportElement);
      addSSLCipherSuites((PesitTLSExchangePoint) ep, transportElement);

      final boolean isCftCompatibilityEnabled =
          ((PesitTLSExchangePoint) ep).isCFTCompatibilityEnabled();
      final Element cftCompatibilityElement =
          util.createCopElement(ProfileConstant.IS_CFT_COMPATIBILITY_ENABLED);
      cftCompatibilityElement.addAttribute(
          ProfileConstant.VALUE.getValue(),
          String.valueOf(isCftCompatibilityEnabled));
      transportElement.add(cftCompatibilityElement);
    }
    return transportElement;
  }

  /**
   * Build element containing Pesit Polling user specific information.
   *
   * @param ep PesitPolling exchange point
   * @return Element containing Pesit Polling user specific information
   */
  protected Element buildPeSITPollingElement(final PesitPollingExchangePoint ep) {
    // PeSIT Polling is not exported when exporting a community as a partner
    if (isCommunityExportAsPartner) {
      return null;
    }

    final Element transportElement =
        util.createCopElement(ProfileConstant.PESIT_POLLING_TRANSPORT);
    addPeSITPollingSettings(ep, transportElement);
    addPeSITPollingParameters(ep, transportElement);
    addUsernamePasswordElements(transportElement, getUserAndPassword(ep));
    addSocketSecurity(ep, transportElement);

    // Unlike buildPeSITElement, polling TLS adds no personal certificate element.
    if (ep instanceof PesitTLSPollingExchangePoint) {
      addOverrideSSL((PesitTLSPollingExchangePoint) ep, transportElement);
      addSSLCipherSuites((PesitTLSPollingExchangePoint) ep, transportElement);

      final boolean isCftCompatibilityEnabled =
          ((PesitTLSPollingExchangePoint) ep).isCFTCompatibilityEnabled();
      final Element cftCompatibilityElement =
          util.createCopElement(ProfileConstant.IS_CFT_COMPATIBILITY_ENABLED);
      cftCompatibilityElement.addAttribute(
          ProfileConstant.VALUE.getValue(),
          String.valueOf(isCftCompatibilityEnabled));
      transportElement.add(cftCompatibilityElement);
    }
    return transportElement;
  }

  /**
   * Build element containing x420 exchange point.
   *
   * @param ep x420 exchange point
   * @return Element containing x420 exchange point elements
   */
  private Element buildX420Element(final X420ExchangePoint ep) {
    final Element transportElement =
        util.createCopElement(ProfileConstant.X420_TRANSPORT);
    buildX400ExchangePointCommonElement(ep, transportElement);
    return transportElement;
  }

  /**
   * Build element containing x435 exchange point.
   *
   * @param ep x435 exchange point
   * @return Element containing x435 exchange point elements
   */
  private Element buildX435Element(final X435ExchangePoint ep) {
    final Element transportElement =
        util.createCopElement(ProfileConstant.X435_TRANSPORT);
    buildX400ExchangePointCommonElement(ep, transportElement);
    // X435 adds its key info, public exponent and modulus after the elements it shares with X420.
    transportElement.add(util.createCopElement(ProfileConstant.X435_KEY_INFO, ep.getKeyInfo()));
    transportElement.add(
        util.createCopElement(ProfileConstant.X435_PUBLIC_EXPONENT, ep.getPublicExponent()));
    transportElement.add(util.createCopElement(ProfileConstant.X435_MODULUS, ep.getModulus()));
    return transportElement;
  }

  /**
   * Build element containing Pluggable user specific information.
   *
   * @param ep pluggable exchange point
   * @return Element containing Pluggable user specific information
   */
  protected Element buildPluggableElement(final PluggableExchangePoint ep) {
    final Element transportElement =
        util.createCopElement(ProfileConstant.PLUGGABLE_TRANSPORT_CI);

    // Add Pluggable Transport specific information
    // Name of pluggable transport definition
    final String definitionName = String.valueOf(ep.getDefinitionName());
    transportElement.addAttribute(
        ProfileConstant.PLUGGABLE_TRANSPORT_DEFINITION_NAME.getValue(),
        definitionName);

    // Set pluggable transport URL
    transportElement.add(
        util.createCopElement(ProfileConstant.PLUGGABLE_TRANSPORT_URL, ep.getUrl()));

    // Add additional parameters
    final Element parameters =
        util.createCopElement(ProfileConstant.PARAMETERS);
    for (final Map.Entry<String, String> entry : ep.getAllSettings().entrySet()) {
      // Settings with a null value produce no param element at all, so they are absent rather than
      // empty on import.
      if (entry.getValue() != null) {
        final Element parameter =
            util.createCopElement(ProfileConstant.PARAM);

        // Build individual parameter name
        final String settingName = entry.getKey();
        parameter.add(util.createCopElement(ProfileConstant.NAME, settingName));

        // Encrypt the value if its setting definition asks for it
        String settingValue = entry.getValue();
        try {
          // The setting definition is looked up by name on every entry. If the definition or the
          // setting is unknown, the resulting exception lands in the catch below and the value is
          // exported as is, unencrypted.
          if (PluggableTransportDefinitions.getInstance()
              .getTransportDefinition(definitionName).getSettingDefinitionsMap().get(settingName)
              .isEncrypt()) {
            settingValue = util.encryptPassword(settingValue);
          }
        } catch (final Exception e) {
          // This is logged once per affected setting, not once per transport, and the export
          // carries on.
          logger.warn(
              "Could not determine encryption setting of Pluggable Transports. "
                  + "Some fields may not have been properly encrypted during export.",
              e);
        }
        parameter.add(util.createCopElement(ProfileConstant.VALUE, settingValue));
        parameters.add(parameter);
      }
    }

    transportElement.add(parameters);

    return transportElement;
  }

  /**
   * Build element containing Pluggable Server specific information.
   *
   * @param ep pluggable exchange point
   * @return Element containing Pluggable Server specific information
   */
  protected Element buildPluggableServerElement(final PluggableServerExchangePoint ep) {
    // A pluggable server is exported as CI only. In partner exports this returns null.
    return isCommunityExportAsPartner
        ? null
        : util.createCopElement(ProfileConstant.PLUGGABLE_SERVER_TRANSPORT_CI);
  }

  /**
   * Pluggable B2Bi Transport.
   *
   * @param ep b2bi exchange point.
   * @return Element containing Pluggable B2Bi specific information
   */
  protected Element buildB2BiElement(final B2BiExchangePoint ep) {

    final Element transportElement =
        util.createCopElement(ProfileConstant.B2BI_TRANSPORT);
    transportElement.add(util.createCopElement(ProfileConstant.URL, ep.getUrl()));
    transportElement.add(ApplicationsManager.buildApplicationExtensionElement(
        ep.getApplicationExtension()));
    return transportElement;
  }

  /**
   * Build element containing X.400 subsystem specific information.
   *
   * @param ep X.400 subsystem exchange point
   * @return Element containing X.400 subsystem specific information
   */
  protected Element buildX400SubSystemElement(final X400SubsystemExchangePoint ep) {
    // Anything that is not X420 is treated as X435, so it must be an X435SubsystemExchangePoint
    // for the cast below to succeed.
    final Element transportElement = (isX420SubsystemExchangePoint(ep))
        ? util.createCopElement(ProfileConstant.X420_TRANSPORT)
        : util.createCopElement(ProfileConstant.X435_TRANSPORT);
    buildX400SubsystemEPCommon(ep, transportElement);
    if (!isX420SubsystemExchangePoint(ep)) {
      buildX435SubsystemExchangePoint((X435SubsystemExchangePoint) ep, transportElement);
    }
    // The local MTA element is appended for both X420 and X435 subsystem exchange points.
    transportElement.add(
        buildMTAElements(ep.getSubsystemSettings().getLocalMessageTransferAgent()));
    return transportElement;
  }

  /**
   * Builds an x400 element specific to x435 subsystem exchange points.
   *
   * @param ep the x435 subsystem exchange point
   */
  protected void buildX435SubsystemExchangePoint(
      final X435SubsystemExchangePoint ep,
      final Element transportElement) {
    // Requires the subsystem settings of an X435 subsystem exchange point to be
    // X435SubsystemSettings.
    final X435SubsystemSettings x435SubsystemSettings =
        (X435SubsystemSettings) ep.getSubsystemSettings();
    transportElement.add(util.createCopElement(ProfileConstant.X435_KEY_INFO,
        x435SubsystemSettings.getKeyInfo()));
    transportElement.add(util.createCopElement(ProfileConstant.X435_PUBLIC_EXPONENT,
        x435SubsystemSettings.getPublicExponent()));
    transportElement.add(util.createCopElement(ProfileConstant.X435_MODULUS,
        x435SubsystemSettings.getModulus()));
  }

  /**
   * Build element containing FTP server information.
   *
   * @param ftpServerEp Ftp server exchange point
   * @param includeSocketSecurity include socket security information
   * @return Element containing FTP server information
   */
  protected Element buildFtpServerElement(
      final FtpServerExchangePoint ftpServerEp,
      final boolean includeSocketSecurity) {

    // Unless a community is exported as a partner, the FTP server info is
    // exported as CI.
    if (!isCommunityExportAsPartner) {
      return buildFtpElement(ftpServerEp);
    }

    final Element transportElement =
        util.createCopElement(ProfileConstant.FTP_TRANSPORT);

    // Set up the subdirectory and credentials.
    final FtpSubdirectory ftpSubdirectory =
        ftpServerEp.getOwnersFirstSubdirectory();
    // These stay empty strings when the owner has no subdirectory or the subdirectory has no user,
    // so the credentials object always receives non-null defaults in those cases.
    String subdir = "";
    String u = "";
    String p = "";

    if (ftpSubdirectory != null) {
      subdir = ftpSubdirectory.getSubdirectory();
      final FtpUser ftpUser = ftpSubdirectory.getFtpUser();
      if (ftpUser != null) {
        u = ftpUser.getName();
        p = ftpUser.getPassword();
      }
    }

    // Build up the transportElement as for an FtpClient EP, using the remote
    // url and the subdirectory; debounce and inbox are turned off.
    addGenericFtpSettings(
        transportElement,
        ftpServerEp.getRemoteUrl(),
        new UsernamePasswordCredentials(u, p),
        false,
        false,
        subdir,
        null);

    // Transfer type element
    final Element transferTypeElement =
        util.createCopElement(
            ProfileConstant.TRANSFER_TYPE,
            ProfileConstant.BINARY.getValue());
    transportElement.add(transferTypeElement);

    // Mode element
    final Element modeElement =
        util.createCopElement(
            ProfileConstant.MODE,
            ProfileConstant.PASSIVE.getValue());
    transportElement.add(modeElement);

    addImplicitSSL(ftpServerEp, transportElement);
    addOverrideSSL(ftpServerEp, transportElement);
    addSSLCipherSuites(ftpServerEp, transportElement);
    addFirewallElement(transportElement, ftpServerEp);

    if (includeSocketSecurity) {
      // Socket security parameters
      addServerSocketSecurityElement(transportElement, ftpServerEp,
          ftpServerEp.getServerSettings());
    }
    return transportElement;
  }

  /**
   * Build element containing FTP Server Exchange Point elements information.
   *
   * @param ep Ftp Server exchange point
   * @return Element containing FTP Server Exchange Point elements
   */
  protected Element buildFtpElement(final FtpServerExchangePoint ep) {

    final Element transportElement =
        util.createCopElement(ProfileConstant.FTP_TRANSPORT_CI);

    // Ftp subdirectories
    addFtpSubdirectories(transportElement, ep.getFtpSubdirectories());

    // Associated transports server ref
    addTransportsServerRef(ep, transportElement);

    // Booleans are written as the text "true" or "false".
    transportElement.add(util.createCopElement(ProfileConstant.CONSUME_FROM_SUB_DIRS,
        String.valueOf(ep.isAlwaysConsumeFromSubdirs())));

    // Preserve filename
    transportElement.add(util.createCopElement(ProfileConstant.PRESERVE_FILENAME,
        String.valueOf(ep.preserveFilename())));

    // Preserve mode (Overwrite if duplicate)
    transportElement.add(util.createCopElement(ProfileConstant.OVERWRITE_IF_DUPLICATE,
        ep.getPreserveMode().getDescription()));

    // User defined delivery filename
    if (!StringUtil.isNullEmptyOrBlank(ep.getUserDefDeliveryFilename())) {
      transportElement.add(util.createCopElement(ProfileConstant.DELIVERY_FILENAME_CUSTOM,
          ep.getUserDefDeliveryFilename()));
    }

    // User defined duplicate filename
    if (!StringUtil.isNullEmptyOrBlank(ep.getUserDefDuplicateFilename())) {
      transportElement.add(util.createCopElement(ProfileConstant.DUPLICATE_FILENAME_CUSTOM,
          ep.getUserDefDuplicateFilename()));
    }

    // Implicit SSL
    addImplicitSSL(ep, transportElement);

    // Delete after download
    if (!ep.isConsumer()) {
      transportElement.addAttribute(ProfileConstant.DELETE_AFTER_DOWNLOAD.getValue(),
          String.valueOf(ep.deleteAfterDownload()));
    }

    // Modify directories
    transportElement.addAttribute(ProfileConstant.MODIFY_DIRECTORIES.getValue(),
        String.valueOf(ep.modifyFtpServerDirectory()));

    return transportElement;
  }

  /**
   * Build element containing FTP Client Exchange Point elements information.
   *
   * @param ep Ftp Client exchange point
   * @return Element containing FTP Client Exchange Point elements
   */
  protected Element buildFtpElement(final FtpExchangePoint ep) {
    final Element transportElement =
        util.createCopElement(ProfileConstant.FTP_TRANSPORT);

    addGenericFtpSettings(transportElement, ep.getUrl(), getUserAndPassword(ep),
        ep.useDebounce(), ep.useInbox(), ep.getInboxPath(), ep.getTempFileExtension());

    // Transfer type not including Auto type
    final String type = FtpType.ASCII.equals(ep.getType())
        ? getAsciiType(ep)
        : ProfileConstant.BINARY.getValue();

    final Element transferTypeElement =
        util.createCopElement(ProfileConstant.TRANSFER_TYPE, type);
    transportElement.add(transferTypeElement);

    // Transfer mode
    final String mode = ep.isPassive() ? ProfileConstant.PASSIVE.getValue()
        : ProfileConstant.PORT.getValue();
    final Element modeElement =
        util.createCopElement(ProfileConstant.MODE, mode);
    transportElement.add(modeElement);

    // Active ports
    if (!ep.isPassive()) {
      final Element portsElement =
          util.createCopElement(ProfileConstant.ACTIVE_PORTS, ep.getActivePorts());
      transportElement.add(portsElement);
    }

    // Delete after download
    if (ep.isConsumer()) {
      transportElement.addAttribute(ProfileConstant.DELETE_AFTER_DOWNLOAD.getValue(),
          String.valueOf(ep.deleteAfterDownload()));
    }

    // Use implicit SSL
    addImplicitSSL(ep, transportElement);

    // Firewall
    addFirewallElement(transportElement, ep);

    // Socket security parameters
    addExchangePointSocketSecurityElement(transportElement, ep);

    // Connect timeout
    addConnectTimeoutPref(transportElement, ep.getConnectTimeout());

    // Read timeout
    addReadTimeoutPref(transportElement, ep.getReadTimeout());

    // Attempt restarts
    addAttemptRestartsPref(transportElement, ep.isAttemptRestarts());
    // Both the preference and the detailed element are written. The element carries the minimum
    // restartable size and the temp file lifetime.
    addAttemptRestarts(ep, transportElement);

    addFilenamePrefs(transportElement, ep.preserveFilename(), ep.getPreserveMode(),
        ep.getUserDefDeliveryFilename(), ep.getUserDefDuplicateFilename());
    addFtpPrefs(transportElement, ep);

    // Order of download preference (for consumers only)
    if (ep.isConsumer()) {
      addConsumptionOrderPref(transportElement, ep);
    }

    // FTPS override SSL values and cipher suites
    if (ep instanceof FtpsExchangePoint) {
      addOverrideSSL((FtpsExchangePoint) ep, transportElement);
      addSSLCipherSuites((FtpsExchangePoint) ep, transportElement);
    }

    return transportElement;
  }

  private void addAttemptRestarts(FtpExchangePoint ep, Element transportElement) {
    Element attemptRestarts = util.createCopElement(ProfileConstant.ATTEMPT_RESTARTS);
    // If no element can be created, the restart details are skipped without error.
    if (attemptRestarts == null) {
      return;
    }
    attemptRestarts.addAttribute(ProfileConstant.RESTARTABLE_MIN_BYTES.getValue(),
        String.valueOf(ep.getRestartableMinBytes()));
    attemptRestarts.addAttribute(ProfileConstant.TEMP_FILE_MINUTES_TO_LIVE.getValue(),
        String.valueOf(ep.getTempFileTimeToLive().toMinutes()));
    transportElement.add(attemptRestarts);
  }

  /**
   * Build element containing SFTP Server information.
   *
   * @param ep sftp server exchange point
   * @param includeSocketSecurity include socket security elements
   * @return Element containing SFTP Server information
   */
  protected Element buildSftpServerElement(final SftpServerExchangePoint ep,
      final boolean includeSocketSecurity) {

    // Unless a community is exported as a partner, the SFTP server info is
    // exported as CI and all this is skipped.
    if (!isCommunityExportAsPartner) {
      return buildSftpElement(ep);
    }

    final Element transportElement =
        util.createCopElement(ProfileConstant.SFTP_TRANSPORT);

    // Set up the subdirectory and credentials.
    final SftpSubdirectory sftpSubdirectory = ep.getOwnersFirstSubdirectory();
    // Same empty-string defaults as the FTP server case, for a missing subdirectory or SSH user.
    String subdir = "";
    String u = "";
    String p = "";

    if (sftpSubdirectory != null) {
      subdir = sftpSubdirectory.getSubdirectory();
      final SshUser sshUser = sftpSubdirectory.getSshUser();
      if (sshUser != null) {
        u = sshUser.getName();
        p = sshUser.getPassword();
      }
    }

    // Build up the transportElement for an CiSftpClient EP
    addGenericFtpSettings(
        transportElement,
        ep.getRemoteUrl(),
        new UsernamePasswordCredentials(u, p),
        false,
        false,
        subdir,
        null);

    // SSH authentications
    final SshServerSettings sshServerSettings =
        (SshServerSettings) ep.getServerSettings();
    // The server's authentication methods are copied as attributes so a partner knows which ones
    // it may use.
    transportElement.addAttribute(ProfileConstant.PUBLIC_KEY_AUTH.getValue(),
        String.valueOf(sshServerSettings.getPublicKeyAuthentication()));
    transportElement.addAttribute(ProfileConstant.PASSWORD_AUTH.getValue(),
        String.valueOf(sshServerSettings.getPasswordAuthentication()));
    transportElement.addAttribute(ProfileConstant.HOST_BASED_AUTH.getValue(),
        String.valueOf(sshServerSettings.getHostBasedKeyAuthentication()));

    // Delete after download
    if (!ep.isConsumer()) {
      transportElement.addAttribute(ProfileConstant.DELETE_AFTER_DOWNLOAD.getValue(),
          String.valueOf(ep.isDeleteAfterDownload()));
    }

    // SFTP Server public key
    try {
      // Any failure to read the key aborts this transport: a warning goes into details and the
      // method returns null instead of a partial element.
      addSftpServerPublicKey(transportElement, ep);
    } catch (Exception e) {
      details.warn("Unable to retrieve public key from Sftp Server.  Transport not included in profile.", e);
      return null;
    }

    addFirewallElement(transportElement, ep);

    // Socket security is included only when the caller asks for it.
    if (includeSocketSecurity) {
      // Socket security parameters
      addServerSocketSecurityElement(transportElement, ep, ep.getServerSettings());
    }

    // SSH overrides and ciphers are added last, after the firewall and socket security elements.
    addOverrideSSH(ep, transportElement);
    addSSHCiphers(ep, transportElement);

    return transportElement;
  }

  private void addSftpServerPublicKey(final Element transportElement,
                                      final SftpServerExchangePoint ep) throws IOException {
    // This stays null unless one of the key types below is something other than "none".
    String keyString = null;
    final File sshKeysDir =
        FileRegistryHelper.getInstance().getKeysDir(false);
    String path = null;
    try {
      // The DSA host key takes precedence; the RSA key is read only when the DSA key type is
      // exactly "none". When both types are "none", no file is read and keyString stays null. The
      // file name is the configured key name plus ".pub" in the keys directory, e.g. a key named
      // "host" gives "<keysDir>/host.pub".
      if (!((SshServerSettings) ep.getServerSettings()).getDSAKeyType().equals("none")) {
        path = sshKeysDir.toString() + File.separator +
            ((SshServerSettings) ep.getServerSettings()).getDSAKeyName() + ".pub";
        keyString = SshKeyUtil.extractKeyFromFile(path, false);
      } else if (!((SshServerSettings) ep.getServerSettings()).getRSAKeyType().equals("none")) {
        path = sshKeysDir.toString() + File.separator +
            ((SshServerSettings) ep.getServerSettings()).getRSAKeyName() + ".pub";
        keyString = SshKeyUtil.extractKeyFromFile(path, false);
      }
    } catch (SshKeyException e) {
      // SshKeyException is rethrown as IOException carrying the path it tried. The only caller
      // shown catches it and drops the whole SFTP transport from the profile.
      throw new IOException("Unable to find key file: " + path + ".  This key file is " +
          "created when the first Trading Engine node is started.  Add and start a TE node, then try " +
          "exporting the profile again." + e);
    }

    // With no DSA or RSA key configured, the transport is still exported but has no host public
    // key element.
    if (keyString != null) {
      // Host key
      transportElement.add(util.createCopElement(ProfileConstant.ENCODED_HOST_PUBLIC_KEY,
          keyString));
    }
  }

    /**
     * Builds the SFTP server transport element, using the CI element name.
     */
    private Element buildSftpElement(SftpServerExchangePoint ep) {
        Element transportElement = util.createCopElement(ProfileConstant.SFTP_TRANSPORT_CI);
        addSftpSubdirectories(transportElement, ep.getSftpSubdirectories());
        addTransportsServerRef(ep, transportElement);
        transportElement.add(util.createCopElement(ProfileConstant.CONSUME_FROM_SUB_DIRS, String.valueOf(ep.isAlwaysConsumeFromSubdirs())));
        transportElement.add(util.createCopElement(ProfileConstant.PRESERVE_FILENAME, String.valueOf(ep.preserveFilename())));
        transportElement.add(util.createCopElement(ProfileConstant.OVERWRITE_IF_DUPLICATE, String.valueOf(ep.overwriteIfDuplicate())));
        // Directory modification is stored as an attribute, while the preceding flags are child
        // elements.
        transportElement.addAttribute(ProfileConstant.MODIFY_DIRECTORIES.getValue(), String.valueOf(ep.modifySftpServerDirectory()));
        addOverrideSSH(ep, transportElement);
        addAllowUploadOnDelExchange(ep, transportElement);
        addSSHCiphers(ep, transportElement);
        // The delete-after-download attribute is written only for non-consumer server exchange
        // points.
        if (!ep.isConsumer()) {
            transportElement.addAttribute(ProfileConstant.DELETE_AFTER_DOWNLOAD.getValue(), String.valueOf(ep.isDeleteAfterDownload()));
        }

        return transportElement;
    }

    /**
     * Builds the SFTP client transport: generic FTP settings, host key, authentication flags, then
     * filtering, firewall, timeout and filename preferences.
     */
    protected Element buildSftpElement(SftpExchangePoint ep) {
        Element transportElement = util.createCopElement(ProfileConstant.SFTP_TRANSPORT);
        addGenericFtpSettings(transportElement, ep.getUrl(), getUserAndPassword(ep), ep.useDebounce(), ep.useInbox(),
            ep.getInboxPath(), ep.getTempFileExtension());
        Element encodedHostPublicKeyElement = util.createCopElement(ProfileConstant.ENCODED_HOST_PUBLIC_KEY, ep.getEncodedHostPublicKey());
        transportElement.add(encodedHostPublicKeyElement);
        transportElement.addAttribute(ProfileConstant.PUBLIC_KEY_AUTH.getValue(), String.valueOf(ep.isPublicKeyAuthentication()));
        transportElement.addAttribute(ProfileConstant.PASSWORD_AUTH.getValue(), String.valueOf(ep.isPasswordAuthentication()));
        transportElement.addAttribute(ProfileConstant.HOST_BASED_AUTH.getValue(), String.valueOf(ep.isHostBasedAuthentication()));
        transportElement.addAttribute(ProfileConstant.DELETE_AFTER_DOWNLOAD.getValue(), String.valueOf(ep.isDeleteAfterDownload()));
        transportElement.addAttribute(ProfileConstant.MAXIMUM_BLOCK_SIZE.getValue(), String.valueOf(ep.getBlockSize()));
        // Filtering is exported only when enabled, so isFilter is always true inside this block. A
        // null filter element is skipped rather than added.
        if (ep.shouldFilter()) {
            boolean isFilter = ep.shouldFilter();
            String filterValue = ep.getFilterConditions();
            boolean isNegative = ep.shouldNegativeFilter();
            Element filterRules = buildFilterElement(isFilter, filterValue, isNegative);
            if (filterRules != null) {
                transportElement.add(filterRules);
            }
        }

        addFirewallElement(transportElement, ep);
        addReadTimeoutPref(transportElement, ep.getReadTimeout());
        addFilenamePrefs(transportElement, ep.preserveFilename(), ep.overwriteIfDuplicate());
        // A partner export leaves out the fix-output-filenames attribute and all key user, key
        // password and private key elements.
        if (!isCommunityExportAsPartner) {
            transportElement.addAttribute(ProfileConstant.FIX_OUTPUT_FILE_NAMES.getValue(), Boolean.toString(ep.fixOutputFilenames()));
            if (ep.isHostBasedAuthentication() || ep.isPublicKeyAuthentication()) {
                Element userElement = util.createCopElement(ProfileConstant.KEY_USER_NAME_ELEMENT, ep.getKeyUserName());
                transportElement.add(userElement);
                // A failure while reading or encrypting the key credentials is logged and
                // swallowed, so the export still completes. The key user name element is already
                // attached by then. Any password element added before the failure also stays in
                // the output.
                try {
                    if (ep.getExchangePointSecurity() != null && ep.getExchangePointSecurity().getCredentials() != null &&
                        ep.getExchangePointSecurity().getCredentials().getPrivateKeyCredentials() != null) {
                        PrivateKeyCredentials privateCredentials = ep.getExchangePointSecurity().getCredentials().getPrivateKeyCredentials();
                        // The private key password is only ever written encrypted, and the element
                        // is flagged with the encrypted attribute so readers know to decrypt it.
                        String encryptedPasswd = util.encryptPassword(privateCredentials.getPassword());
                        Element passwdElement = util.createCopElement(ProfileConstant.KEY_PASSWORD, encryptedPasswd);
                        passwdElement.addAttribute(ProfileConstant.ENCRYPTED.getValue(), ProfileConstant.TRUE.getValue());
                        transportElement.add(passwdElement);
                        Element encodedPrivateKeyElement = util.createCopElement(ProfileConstant.PRIVATE_KEY, privateCredentials
                            .getEncodedClientPrivateKey());
                        transportElement.add(encodedPrivateKeyElement);
                    }
                } catch (Exception e) {
                    logger.error("Error while exporting private key credentials for SftpExchangePoint", e);
                }
            }
        }
        // SSH override and cipher settings are appended last, after the credential elements.
        addOverrideSSH(ep, transportElement);
        addSSHCiphers(ep, transportElement);
        return transportElement;
    }

    protected Element buildFileElement(FileSystemExchangePoint ep) {
        Element transportElement = util.createCopElement(ProfileConstant.FILE_TRANSPORT);
        String path = ep.getPath();
        Element dirElement = util.createCopElement(ProfileConstant.DIRECTORY, path);
        transportElement.add(dirElement);
        addFilenamePrefs(transportElement, ep.preserveFilename(), ep.getPreserveMode(), ep.getUserDefDeliveryFilename(), ep
            .getUserDefDuplicateFilename());
        return transportElement;
    }

    protected Element buildJmsElement(JmsExchangePoint ep) {
        Element transportElement = util.createCopElement(ProfileConstant.JMS_TRANSPORT);
        buildJmsCommon(ep, transportElement);
        return transportElement;
    }

    /**
     * Shared by the JMS and XIB builders, so both transports get the same child elements in the
     * same order. Exactly one of the JNDI or custom-implementation blocks is written, depending on
     * useJndi.
     */
    private void buildJmsCommon(JmsExchangePoint ep, Element transportElement) {
        Element element = util.createCopElement(ProfileConstant.CONSUMER, ep.getJmsQueue());
        transportElement.add(element);
        // Username and password elements are added only when JMS credentials exist.
        if (ep.getJmsCredentials() != null) {
            UsernamePasswordCredentials upc = ep.getJmsCredentials().getUsernamePasswordCredentials();
            addUsernamePasswordElements(transportElement, upc);
        }
        element = util.createCopElement(ProfileConstant.TYPE, ep.getJmsMessageType());
        transportElement.add(element);
        element = util.createCopElement(ProfileConstant.RECEIVE_TIMEOUT, Integer.valueOf(ep.getReceiveTimeout()));
        transportElement.add(element);
        element = util.createCopElement(ProfileConstant.CLASS_NAME, ep.getQueueUtilClass());
        transportElement.add(element);
        if (ep.useJndi()) {
            addJndiElements(transportElement, ep);
        } else {
            addCustomJavaImplementationElements(transportElement, ep);
        }
        addOptionalCommonJMSElements(transportElement, ep);
    }

    protected Element buildXibElement(XibExchangePoint ep) {
        Element transportElement = util.createCopElement(ProfileConstant.XIB_TRANSPORT);
        buildJmsCommon(ep, transportElement);
        return transportElement;
    }

    protected Element buildMllpElement(MllpExchangePoint ep) {
        Element transportElement = util.createCopElement(ProfileConstant.MLLP_TRANSPORT);
        buildCommonMllpElement(ep, transportElement);
        return transportElement;
    }

    protected Element buildMllpTlsElement(MllpTlsExchangePoint ep) {
        Element transportElement = util.createCopElement(ProfileConstant.MLLP_TLS_TRANSPORT);
        buildCommonMllpElement(ep, transportElement);
        transportElement.add(util.createCopElement(ProfileConstant.ENABLE_HOST_NAME_VERIFICATION.getValue(), isHostNameVerification(ep)));
        transportElement.addAttribute(ProfileConstant.OVERRIDE_SSL_TLS_CIPHER_SUITES.getValue(), String.valueOf(ep.isOverrideSSL()));
        // The full restricted suite list is passed along with the selected suite names.
        List<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
        String[] selectedSSLCiphers = ep.getCiphersAsArray();
        exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportElement);
        return transportElement;
    }

    /**
     * Returns true only when security, credentials and X.509 credentials are all present and
     * authentication is requested. A null anywhere in that chain yields false.
     */
    private boolean isHostNameVerification(ExchangePoint ep) {
        boolean hostNameVerification = false;
        ExchangePointSecurity exchangePointSecurity = ep.getExchangePointSecurity();
        if (exchangePointSecurity != null) {
            Credentials credentials = exchangePointSecurity.getCredentials();
            if (credentials != null) {
                X509CertificateCredentials x509CertificateCredentials = credentials.getX509CertificateCredentials();
                if (x509CertificateCredentials != null && x509CertificateCredentials.shouldAuthenticate()) {
                    hostNameVerification = true;
                }
            }
        }
        return hostNameVerification;
    }

    private void buildCommonMllpElement(MllpExchangePoint ep, Element transportElement) {
        // MLLP timeouts are exported in whole seconds, while the asynchronous reconnect time below
        // is exported in milliseconds.
        transportElement.addAttribute(ProfileConstant.CONNECT_TIMEOUT_SECS.getValue(), String.valueOf(ep.getConnectTimeout().toSeconds()));
        transportElement.addAttribute(ProfileConstant.READ_TIMEOUT_SECONDS.getValue(), String.valueOf(ep.getReadTimeout().toSeconds()));
        transportElement.addAttribute(ProfileConstant.START_BLOCK_CHARACTER.getValue(), String.valueOf(ep.getStartBlockCharacter()));
        transportElement.addAttribute(ProfileConstant.END_BLOCK_CHARACTER.getValue(), String.valueOf(ep.getEndBlockCharacter()));
        transportElement.addAttribute(ProfileConstant.ACKNOWLEDGEMENT_EXPECTED.getValue(), String.valueOf(ep.isAcknowledgmentExpected()));

        transportElement.add(util.createCopElement(ProfileConstant.HOST.getValue(), ep.getHost()));
        transportElement.add(util.createCopElement(ProfileConstant.PORT.getValue(), Integer.valueOf(ep.getPort())));
    }

    /**
     * Server settings carry no connect timeout, host or port. Callers add host and port separately
     * from the URL.
     */
    private void buildCommonMllpElement(MllpServerSettings serverSettings, Element transportElement) {
        transportElement.addAttribute(ProfileConstant.READ_TIMEOUT_SECONDS.getValue(),
            String.valueOf(serverSettings.getReadTimeout().toSeconds()));
        transportElement.addAttribute(ProfileConstant.START_BLOCK_CHARACTER.getValue(), String.valueOf(serverSettings.getStartBlockCharacter()));
        transportElement.addAttribute(ProfileConstant.END_BLOCK_CHARACTER.getValue(), String.valueOf(serverSettings.getEndBlockCharacter()));
        // Any mode other than NONE counts as expecting an acknowledgement. That includes a null
        // mode, because NONE.equals(null) is false.
        Boolean ackExpected = !AcknowledgementMode.NONE.equals(serverSettings.getAcknowledgementMode());
        transportElement.addAttribute(ProfileConstant.ACKNOWLEDGEMENT_EXPECTED.getValue(), ackExpected.toString());
    }

    protected Element buildMllpServerElement(MllpServerExchangePoint ep) {
        Element transportElement;
        // A partner sees this server as an ordinary MLLP client transport, so its host and port
        // are derived from the server URL. The internal form keeps only the display URL under the
        // CI element.
        if (isCommunityExportAsPartner) {
            transportElement = util.createCopElement(ProfileConstant.MLLP_TRANSPORT);
            buildCommonMllpElement(ep.getServerSettings(), transportElement);
            // setHostAndPortFromUrl returns the same element it was given, so this returns the
            // populated transportElement.
            return setHostAndPortFromUrl(transportElement, ep);
        } else {
            transportElement = util.createCopElement(ProfileConstant.MLLP_TRANSPORT_CI);
            transportElement.add(util.createCopElement(ProfileConstant.URL.getValue(), ep.getUrlForDisplay()));
            return transportElement;
        }
    }

    protected Element buildMllpTlsServerElement(MllpTlsServerExchangePoint ep) {
        Element transportElement;
        // Same split as the plain MLLP server: partner export rebuilds a client-style TLS element,
        // while the internal form keeps the URL plus the override flag and suite settings.
        if (isCommunityExportAsPartner) {
            transportElement = util.createCopElement(ProfileConstant.MLLP_TLS_TRANSPORT);
            buildCommonMllpElement(ep.getServerSettings(), transportElement);
            setHostAndPortFromUrl(transportElement, ep);
            transportElement.add(util.createCopElement(ProfileConstant.ENABLE_HOST_NAME_VERIFICATION.getValue(), isHostNameVerification(ep)));
            transportElement.addAttribute(ProfileConstant.OVERRIDE_SSL_TLS_CIPHER_SUITES.getValue(), String.valueOf(ep
                .getServerSettings().isOverrideCipherSuites()));
            addServerSocketSecurityElement(transportElement, ep, ep.getServerSettings());
            List<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
            String[] selectedSSLCiphers = ep.getServerSettings().getCiphersAsArray();
            // Unlike the client TLS builder, which always exports suites, the server side writes
            // cipher suites only when at least one is selected.
            if (selectedSSLCiphers.length > 0) {
                exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportElement);
            }
        } else {
            transportElement = util.createCopElement(ProfileConstant.MLLP_TLS_TRANSPORT_CI);
            transportElement.add(util.createCopElement(ProfileConstant.URL.getValue(), ep.getUrlForDisplay()));
            addOverrideSSL(ep.getServerSettings(), transportElement);
            addSSLCipherSuites(ep.getServerSettings(), transportElement);
        }
        return transportElement;
    }

    private Element setHostAndPortFromUrl(Element transportElement, ExchangePoint ep) {
        String url = ep.getUrlForDisplay().trim();
        int slashesIndex = url.indexOf("//");
        int colonIndex = url.lastIndexOf(':');
        String host = (slashesIndex < colonIndex) ? url.substring(slashesIndex + 2, colonIndex) : "unknown_host";
        String port = (slashesIndex < colonIndex) ? url.substring(colonIndex + 1) : "unknown_port";
        transportElement.add(util.createCopElement(ProfileConstant.HOST.getValue(), host));
        transportElement.add(util.createCopElement(ProfileConstant.PORT.getValue(), port));
        return transportElement;
    }

    protected Element buildAsynchronousXibElement(AsynchronousXibExchangePoint ep) {
        Element transportElement = util.createCopElement(ProfileConstant.ASYNC_XIB_TRANSPORT);
        buildCommonAsynchronousExchangePoint(ep, transportElement);
        return transportElement;
    }

    protected Element buildAsynchronousJmsElement(AsynchronousJmsExchangePoint ep) {
        Element transportElement = util.createCopElement(ProfileConstant.ASYNC_JMS_TRANSPORT);
        buildCommonAsynchronousExchangePoint(ep, transportElement);
        return transportElement;
    }

    protected void buildCommonAsynchronousExchangePoint(AsynchronousJmsExchangePoint ep, Element transportElement) {
        Element element = util.createCopElement(ProfileConstant.CONSUMER, ep.getJmsQueue());
        transportElement.add(element);
        if (ep.getJmsCredentials() != null) {
            UsernamePasswordCredentials upc = ep.getJmsCredentials().getUsernamePasswordCredentials();
            addUsernamePasswordElements(transportElement, upc);
        }
        if (ep.useJndi()) {
            addJndiElementsForAsynchronous(transportElement, ep);
        } else {
            addCustomJavaImplementationElementsForAsynch(transportElement, ep);
        }
        // Reconnect time is written in milliseconds.
        transportElement.add(util.createCopElement(ProfileConstant.RECONECT_TIME, Long.valueOf(ep.getReconnectTime().toMilliseconds())));
        transportElement.add(util.createCopElement(ProfileConstant.RECEIVE_TIMEOUT, Integer.toString(ep.getReceiveTimeout())));
    }

    private void addJndiElementsForAsynchronous(Element transportElement,
        AsynchronousJmsExchangePoint asynchronousJmsExchangePoint) {
        Element jndiElement = util.createCopElement(ProfileConstant.JNDI);

        Element element = util.createCopElement(ProfileConstant.LOCATION, asynchronousJmsExchangePoint.getJndiUrl());
        jndiElement.add(element);

        element = util.createCopElement(ProfileConstant.CONTEXT_FACTORY, asynchronousJmsExchangePoint.getJndiFactory());
        jndiElement.add(element);

        if (asynchronousJmsExchangePoint.getJndiCredentials() != null) {
            UsernamePasswordCredentials jndiUpc =
                asynchronousJmsExchangePoint.getJndiCredentials().getUsernamePasswordCredentials();
            addUsernamePasswordElements(jndiElement, jndiUpc);
        }

        // The connection factory is attached to the transport element, not to the JNDI element,
        // and it precedes the JNDI element among the children.
        element = util.createCopElement(ProfileConstant.CONNECTION_FACTORY, asynchronousJmsExchangePoint.getJmsQueueConnFactory());
        transportElement.add(element);

        transportElement.add(jndiElement);
    }

    private void addCustomJavaImplementationElementsForAsynch(Element transportElement,
        AsynchronousJmsExchangePoint asynchJmsExchangePoint) {
        Element javaImpl = util.createCopElement(ProfileConstant.CUSTOM);
        Element paramElement = util.createCopElement(ProfileConstant.PARAMETERS);
        Element element = util.createCopElement(ProfileConstant.CLASS_NAME, asynchJmsExchangePoint.getQueueUtilClass());
        javaImpl.add(element);
        List params = asynchJmsExchangePoint.getQueueUtilSettings();
        for (int i = 0; i < params.size(); i++) {
            // Each setting gets its own element, named by the PARAM constant followed by its
            // zero-based index. Three settings give suffixes 0, 1 and 2.
            element = util.createCopElement(ProfileConstant.PARAM.getValue() + i, params.get(i));
            paramElement.add(element);
        }
        // The parameters wrapper is attached only when there is at least one setting.
        if (params.size() > 0) {
            javaImpl.add(paramElement);
        }
        transportElement.add(javaImpl);
        // An empty JNDI element is still written when a custom implementation is used.
        transportElement.add(util.createCopElement(ProfileConstant.JNDI));
    }

    protected Element buildMqElement(MQSeriesExchangePoint ep) {
        Element transportElement = util.createCopElement(ProfileConstant.MQSERIES_TRANSPORT);
        return buildMqCommonElement(ep, transportElement);
    }

    protected Element buildMqSslElement(MQSeriesSslExchangePoint ep) {
        Element transportElement = util.createCopElement(ProfileConstant.MQSERIES_SSL_TRANSPORT);
        // The common MQ elements come first, and the single selected cipher suite is appended
        // after them.
        transportElement = buildMqCommonElement(ep, transportElement);
        Element selectedSSLCiphersElement = util.createCopElement(ProfileConstant.SSL_CIPHER_SUITE.getValue());
        selectedSSLCiphersElement.addText(ep.getSSLCipherSuite());
        transportElement.add(selectedSSLCiphersElement);
        return transportElement;
    }
    
    
    private Element buildMqCommonElement(MQSeriesExchangePoint ep, Element transportElement) {
    	Element clientConnectElement = util.createCopElement(ProfileConstant.CLIENT_CONNECT,
    			Boolean.toString(ep.isClientModeEnabled()));
    	transportElement.add(clientConnectElement);

    	// MQ EP uses host & port
    	addHostAndPort(transportElement, ep.getHost(), ep.getPort());

    	// Missing security or credentials yield empty credentials, so no username or password
    	// element is written.
    	UsernamePasswordCredentials upc = getUserAndPassword(ep);
    	addUsernamePasswordElements(transportElement, upc);

    	// knowledge about multi-instance is added below
    	Element multiInstanceQueueMgrElement = 
    			util.createCopElement(ProfileConstant.MULTI_INSTANCE_QMGR, Boolean.valueOf(ep.isMultiInstanceEnabled()));
    	transportElement.add(multiInstanceQueueMgrElement);
    	// The multi-instance flag is always written. The standby host is added only when
    	// multi-instance is enabled.
    	if (ep.isMultiInstanceEnabled()) {
    		Element standbyMQServerHost = util.createCopElement(ProfileConstant.MQ_STANDBY_HOST, ep.getStandByHost());
    		transportElement.add(standbyMQServerHost);
    	}

    	Element queueMgrElement = util.createCopElement(ProfileConstant.QUEUE_MANAGER, ep.getQueueManager());
    	transportElement.add(queueMgrElement);

    	Element queueElement = util.createCopElement(ProfileConstant.QUEUE, ep.getQueueName());
    	transportElement.add(queueElement);

    	Element channelElement = util.createCopElement(ProfileConstant.CHANNEL, ep.getChannel());
    	transportElement.add(channelElement);

    	Element dataConversionElement = util.createCopElement(ProfileConstant.DATA_CONVERSION, Boolean.toString(ep
    			.isConvertUsingCCSID()));
    	transportElement.add(dataConversionElement);

    	// The character set is written even when CCSID conversion is off.
    	Element CCSIDElement = util.createCopElement(ProfileConstant.CCSID, Integer.toString(ep.getCharacterSet()));
    	transportElement.add(CCSIDElement);

    	Element segmentationElement = util.createCopElement(ProfileConstant.SEGMENTATION, Boolean.toString(ep
    			.isSegmentationModeEnabled()));
    	transportElement.add(segmentationElement);

    	// The segmentation type and size are written whether or not segmentation is enabled.
    	Element segmentationTypeElement = util.createCopElement(ProfileConstant.SEGMENTATION_TYPE, ep.getSegmentationType());
    	transportElement.add(segmentationTypeElement);

    	Element segmentationSizeElement = util.createCopElement(ProfileConstant.SEGMENT_SIZE, Integer.toString(ep
    			.getSegmentationSize()));
    	transportElement.add(segmentationSizeElement);

    	Element persistenceElement = util.createCopElement(ProfileConstant.PERSISTENCE, Integer.toString(ep
    			.getPersistenceMode()));
    	transportElement.add(persistenceElement);

    	return transportElement;
	}
    
    protected Element buildWebDAVServerElement(WebDAVServerExchangePoint ep) {
		// Partner exports use the WEBDAV_TRANSPORT element name; all other exports use
		// WEBDAV_TRANSPORT_CI.
		Element transportElement = util.createCopElement(isCommunityExportAsPartner ? ProfileConstant.WEBDAV_TRANSPORT : ProfileConstant.WEBDAV_TRANSPORT_CI);
		
		String url = ep.getRemoteUrl();
		// A blank remote URL does not stop the export. A warning is recorded in details and the
		// URL element is left out.
		if (StringUtils.isBlank(url)) {
			details.warn("HTTP remote url is empty for " + ep.getIdentity());
		} else {
			transportElement.add(util.createCopElement(ProfileConstant.URL, url));
		}

		// Subdirectories, download and consume options, and filename preferences are only exported
		// when the community is not being exported as a partner.
		if (!isCommunityExportAsPartner) {
			addWebDAVSubdirectories(transportElement, ep.getWebDAVSubdirectories());
			// Non-consumers carry delete-after-download as an attribute. Consumers carry
			// consume-from-subdirectories as a child element instead.
			if (!ep.isConsumer()) {
				transportElement.addAttribute(ProfileConstant.DELETE_AFTER_DOWNLOAD.getValue(), String.valueOf(ep
						.isDeleteAfterDownload()));
			} else {
				transportElement.add(util.createCopElement(ProfileConstant.CONSUME_FROM_SUB_DIRS, 
						String.valueOf(ep.isAlwaysConsumeFromSubdirs())));
			}
			addFilenamePrefs(transportElement, ep.preserveFilename(), ep.overwriteIfDuplicate());
		}

		addGenericWebDAVSettings(transportElement, ep);
		addFirewallElement(transportElement, ep);
		
		HttpServerSettings ss = ep.getServerSettings();
		addServerSocketSecurityElement(transportElement, ep, ss);
		
		addSocketSecurityForSslTerminatedEP(ep, transportElement);
		addOverrideSSL(ep, transportElement);
		addSSLCipherSuites(ep, transportElement);
				
		return transportElement;
    };
    
    /**
     * Adds the credentials and the user path of the owner's first WebDAV subdirectory, if there is one.
     */
    private void addGenericWebDAVSettings(Element transportElement, WebDAVServerExchangePoint ep) {
    	// Only the owner's first subdirectory is exported. With no subdirectory, neither
    	// credentials nor a user path are written.
    	WebDAVSubdirectory webDAVSubdirectory = ep.getOwnersFirstSubdirectory();
    	if (webDAVSubdirectory != null) {
    		String subdir = webDAVSubdirectory.getSubdirectory();
    		WebDAVUser webDAVUser = webDAVSubdirectory.getWebDAVUser();
    		
    		// Without a WebDAV user, only the user path is exported.
    		if (webDAVUser != null) {
    			String userName = webDAVUser.getName();
    			String password = webDAVUser.getPassword();
        		addUsernamePasswordElements(transportElement, new UsernamePasswordCredentials(userName, password));
    		}
    		
    		// The user path is the part of the subdirectory after the exchange point's own path.
    		// The search starts at the path length, so the slash right after that path is kept.
    		// For example, with path "/dav" (length 4) and subdirectory "/dav/u1/in", indexOf
    		// finds index 4 and the user path is "/u1/in". If no slash follows, the platform's
    		// File.separator is written instead.
    		int epPathLength = ep.getPath().length();
    		int userDirectoryStartPosition = subdir.indexOf('/', epPathLength);
			String path = (userDirectoryStartPosition == -1) ? File.separator : subdir.substring(userDirectoryStartPosition);
    		Element userPath = util.createCopElement(ProfileConstant.USERPATH, path);
    		transportElement.add(userPath);
    	}
    }
    
    
    /**
     * Unlike the server variant, the element name here is always WEBDAV_TRANSPORT, whatever the
     * export mode.
     */
    protected Element buildWebDAVElement(WebDAVExchangePoint ep) {
		Element transportElement = util.createCopElement(ProfileConstant.WEBDAV_TRANSPORT);
    	buildHttpCommon(ep, transportElement);
    	return transportElement;
    }
    
    
    /**
     * Adds generic transport preferences that are common to all different types of points.
     * 
     * @param transportElement the root element on which to add elements
     * @param ep               the endpoint from which to export the generic values
     */
    protected void addGenericTransportPrefs(Element transportElement, ExchangePoint ep) {
        // The enabled attribute is written only when the exchange point is disabled. An enabled
        // point has no attribute.
        if (!ep.isEnabled()) {
            transportElement.addAttribute(ProfileConstant.ENABLED.getValue(), "false");
        }

        // add inline processors
        addInlineProcessors(transportElement, ep, ProfileConstant.INLINE_PROCESSORS);
        addInlineProcessors(transportElement, ep, ProfileConstant.INLINE_POST_PROCESSORS);

        // export schedules
        addSchedules(transportElement, ep);

        // The backup attribute is written only to say "false". When backup is on, the attribute is
        // absent.
        if (!ep.getDoBackup()) {
            transportElement.addAttribute(ProfileConstant.DO_BACKUP.getValue(), "false");
        }

        // Partner exports stop here. The enabled flag, inline processors, schedules and backup
        // flag above are always written. Everything below (limits, retries, consumer, sequencing,
        // splitter, zone, templates, integration) is left out of partner exports.
        if (isCommunityExportAsPartner) {
            if (logger.isInfoEnabled()) {
                logger.info("not including generic transport prefs for [" + ep.getFriendlyName()
                        + "] in export, community is being exported as a partner.");
            }
            return;
        }

        // hold messages for pickup
        if (ep.shouldHoldMessagesForPickup()) {
            transportElement.addAttribute(ProfileConstant.HOLD_MSGS_FOR_PICKUP.getValue(), "true");
        }

        // message size restriction
        if (ep.isConsumableFileSizeRestricted()) {
            transportElement.addAttribute(ProfileConstant.MAX_CONSUMABLE_MESSAGE_SIZE.getValue(), String.valueOf(ep
                    .getMaxConsumableFileSize()));
        }

        // In non-partner exports, connection limits, retries, integration and consumer flags are
        // always written, even when zero or false.
        transportElement.addAttribute(ProfileConstant.MAX_CONNECTIONS.getValue(), Integer.toString(ep
                .getMaxConcurrentConnections()));

        transportElement.addAttribute(ProfileConstant.MAX_MESSAGES_PER_CONNECTION.getValue(), Integer.toString(ep
                .getMaxMessagesPerConnection()));

        transportElement.addAttribute(ProfileConstant.RETRIES.getValue(), Integer.toString(ep.getRetries()));

        transportElement.addAttribute(ProfileConstant.IS_INTEGRATION_ATT.getValue(), Boolean
                .toString(ep.isIntegration()));

        transportElement.addAttribute(ProfileConstant.IS_CONSUMER.getValue(), Boolean.toString(ep.isConsumer()));

		transportElement.addAttribute(ProfileConstant.IS_SEQUENCED.getValue(), Boolean.toString(ep.isSequenced()));

		// The sequence timeout is written as a float number of seconds.
		transportElement.addAttribute(ProfileConstant.SEQUENCE_TIMEOUT.getValue(), Float.toString(ep
				.getSequenceTimeout().toSeconds()));

        addPostProcessingScript(transportElement, ep);

        addSplitter(transportElement, ep);

        addDmzZone(transportElement, ep);
        addConsumedMsgProcessing(transportElement, ep);
        addMetadataTemplates(transportElement, ep);

        // The isIntegration child element is written in addition to the attribute set above.
        transportElement.add(addIsIntegrationElement(ep));
	}

    private void addInlineProcessors(Element transportElement, ExchangePoint ep, ProfileConstant constant) {
        InlineProcessorList processors;
        if (constant.equals(ProfileConstant.INLINE_PROCESSORS)) {
            processors = ep.getInlineProcessors();
        } else {
            processors = ep.getInlinePostProcessors();
        }
        if (processors == null) {
            return;
        }

        Element processorsElement = util.createCopElement(constant);

        for (int i = 0; i < processors.size(); i++) {
            InlineProcessor processor = processors.get(i);
            if (processor == null) {
                continue;
            }
            String className = processor.getClassName();
            if (className == null) {
                continue;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Exporting inline processor; class=" + className);
            }

            Element processorElement = util.createCopElement(ProfileConstant.INLINE_PROCESSOR);
            processorElement.add(util.createCopElement(ProfileConstant.CLASS_NAME, className));

            String desc = processor.getDescription();
            if (!StringUtils.isBlank(desc)) {
                processorElement.add(util.createCopElement(ProfileConstant.COMMENT, desc));
            }

            String params = processor.getParameters();
            if (!StringUtils.isBlank(params)) {
                processorElement.add(util.createCopElement(ProfileConstant.PARAMETERS, params));
            }

            processorsElement.add(processorElement);
        }
        // The processors element is attached only if at least one processor was written. Null
        // entries and entries with a null class name are skipped, so a list holding only such
        // entries leaves no trace.
        if (processorsElement.elements().size() > 0) {
            transportElement.add(processorsElement);
        }
    	
    	
    }
    
    private void addSchedules(Element transportElement, ExchangePoint ep) {
    	List<ExchangePointSchedule> schedules = ep.getSchedule();
    	if (schedules == null) {
    		return;
    	}
    	Element schedulesElement = util.createCopElement(ProfileConstant.SCHEDULES);
    	for (ExchangePointSchedule schedule : ep.getSchedule()) {
    		Element scheduleElement = util.createCopElement(ProfileConstant.SCHEDULE);

    		scheduleElement.addAttribute(ProfileConstant.DAY_OF_WEEK.getValue(), Integer.toString(schedule.getDayOfWeek()));
    		scheduleElement.addAttribute(ProfileConstant.START_HOUR.getValue(), Integer.toString(schedule.getStartHour()));
    		scheduleElement.addAttribute(ProfileConstant.START_MINUTE.getValue(), Integer.toString(schedule.getStartMinute()));
    		scheduleElement.addAttribute(ProfileConstant.END_HOUR.getValue(), Integer.toString(schedule.getEndHour()));
    		scheduleElement.addAttribute(ProfileConstant.END_MINUTE.getValue(), Integer.toString(schedule.getEndMinute()));

    		schedulesElement.add(scheduleElement);
    	}
    	// An empty schedule list adds nothing, the same as a null one.
    	if (schedulesElement.elements().size() > 0) {
    		transportElement.add(schedulesElement);
    	}
    }
    
    private void addPostProcessingScript(Element transportElement, ExchangePoint ep) {
        String ppScriptPath = ep.getPostProcessingScript();
        if (StringUtils.isBlank(ppScriptPath)) {
            return;
        }
        transportElement.add(createFileElement(ProfileConstant.POST_PROCESSING_SCRIPT, ppScriptPath));
    }
    
    private void addSplitter(Element transportElement, ExchangePoint ep) {
        // The splitter setting is only exported for consumer exchange points during a community
        // export.
        if (isCommunityExport && ep.isConsumer()) {            
        	ActionNode tree = ActionManager.getInstance().getActionTree();
        	// The splitter flag comes from the action tree's "Splitters" node, looked up by the
        	// exchange point id. A missing node or one with no actions exports FALSE; any action
        	// exports TRUE.
        	ActionNode splitterNode = (ActionNode) tree.findFirstNode("Splitters").findFirstNode(ep.getIdAsString());
        	String useSplitter = ((splitterNode == null) || splitterNode.getActionCount() <= 0) ? 
        			ProfileConstant.FALSE.getValue() : ProfileConstant.TRUE.getValue();
        	Element splitter = util.createCopElement(ProfileConstant.EDI_SPLITTER, useSplitter);
           	transportElement.add(splitter);
    	}	    
    }
    
    private void addDmzZone(Element transportElement, ExchangePoint ep) {
        // Without a DMZ zone, no zone element is written.
        DmzZone zone = ep.getDmzZone();
        if (zone == null) {
            return;
        }
        transportElement.add(util.createCopElement(ProfileConstant.ZONE, zone.getName()));
	}

    private void addConsumedMsgProcessing(Element transportElement, ExchangePoint ep) {
	    // always output UseCommunityCollabSettings
		transportElement.add(util.createCopElement(ProfileConstant.USE_COMMUNITY_COLLAB_SETTINGS, Boolean.valueOf(ep
				.shouldUseCommunityMessageDelivery())));
		// The document service element appears only when a document service is set.
		if (ep.getDocumentService() != null) {
			transportElement.add(util.createCopElement(ProfileConstant.DOCUMENT_SERVICE, ep
					.getDocumentService().getName()));
		}
	}
    
    
    
    protected void addMetadataTemplates(Element transportElement, ExchangePoint ep) {
	    // Metadata Template settings
		if (ep.getMetadataTemplateConsumption() != null) {
			Element metadataTemplateElement = util.createCopElement(ProfileConstant.MESSAGE_ATTRIBUTES_TEMPLATE);
	
			String defaultMetadataTemplate = ep.getMetadataTemplateConsumption().getDefaultMetadataTemplate();
			// A null or blank default template is exported as an empty string, so the attribute is
			// always present.
			if (StringUtil.isNullEmptyOrBlank(defaultMetadataTemplate)) {
				defaultMetadataTemplate = "";
			}
			metadataTemplateElement.addAttribute(ProfileConstant.DEFAULT_MESSAGE_ATTRIBUTES_TEMPLATE.getValue(),
					defaultMetadataTemplate);
	
			boolean isMetadataTemplatePrior = ep.getMetadataTemplateConsumption().isMetadataTemplatePrior();
			metadataTemplateElement.addAttribute(ProfileConstant.IS_MESSAGE_ATTRIBUTES_TEMPLATE_PRIOR.getValue(),
					String.valueOf(isMetadataTemplatePrior));
	
			boolean isMetadataTemplateEnabledByProtocol = ep.getMetadataTemplateConsumption().isMetadataTemplateEnabledByProtocol();
			metadataTemplateElement.addAttribute(ProfileConstant.IS_MESSAGE_ATTRIBUTES_TEMPLATE_ENABLED_BYPROTOCOL.getValue(),
					String.valueOf(isMetadataTemplateEnabledByProtocol));
			
			// The template policy is exported only for PeSIT server, PeSIT polling and OFTP server
			// exchange points.
			if (ep instanceof PesitServerExchangePoint || ep instanceof OftpServerExchangePoint || ep instanceof PesitPollingExchangePoint) {
				metadataTemplateElement.addAttribute(ProfileConstant.MESSAGE_ATTRIBUTES_TEMPLATE_POLICY.getValue(),
						ep.getMetadataTemplateConsumption().getMetadataTemplatePolicy());
			}
				
			transportElement.add(metadataTemplateElement);
	    }
	}
    
	private Element addIsIntegrationElement(ExchangePoint ep) {
		Element isIntegrationElement = util.createCopElement(ProfileConstant.IS_INTEGRATION, String.valueOf(ep
				.isIntegration()));

		// write the enabled state of the integration delivery if this is
		// an integration endpoint
		if (ep.isIntegration()) {
			BusinessProtocol bp = BusinessProtocol.getInstance(ep);
			// A disabled marker is only written for an integration endpoint whose party is a
			// LocalParty and whose integration delivery exists and is disabled. In every other
			// case the element carries only the isIntegration value.
			if ((bp != null) && (party instanceof LocalParty)) {
				IntegrationDelivery integrationDelivery = ((LocalParty) party).getIntegrationDelivery(bp);
				if ((integrationDelivery != null) && !integrationDelivery.isEnabled()) {
					isIntegrationElement
							.addAttribute(ProfileConstant.ENABLED.getValue(), ProfileConstant.FALSE.getValue());
				}
			}
		}
		return isIntegrationElement;
	}
    
    
    /**
     * Returns null when the exchange point has no security settings, and callers then skip the
     * firewall.
     */
    private static FirewallNavigation getFirewallNavigation(ExchangePoint ep) {
		ExchangePointSecurity eps = ep.getExchangePointSecurity();
		if (eps == null) {
			return null;
		}
		return eps.getFirewall();
	}
    
    /**
     * When the security or its credentials are missing, this returns empty credentials rather than
     * null. Otherwise it returns whatever the credentials hold, which addUsernamePasswordElements
     * accepts even when null.
     */
    protected static UsernamePasswordCredentials getUserAndPassword(ExchangePoint ep) {
		ExchangePointSecurity eps = ep.getExchangePointSecurity();
		if (eps == null) {
			return new UsernamePasswordCredentials();
		}
		Credentials credentials = eps.getCredentials();
		if (credentials == null) {
			return new UsernamePasswordCredentials();
		}
		return credentials.getUsernamePasswordCredentials();
	}
    
    /**
     * Adds username and password elements to the element as a child. In the
     * case where UPC is null nothing is written; a blank username or password
     * is left out, and the password is written encrypted.
     *  
     * @param element The element to add the credentials to as a child.
     * @param upc The credentials to add or null to ignore.
     */
    protected void addUsernamePasswordElements(Element element, UsernamePasswordCredentials upc) {
    	if (upc == null) {
    		return;
    	}
    	String username = upc.getUsername();
    	if (!StringUtils.isBlank(username)) {
    		element.add(util.createCopElement(ProfileConstant.USERNAME, username));
    	}
    	String password = upc.getPassword();
    	if (!StringUtils.isBlank(password)) {
    		// Only the encrypted form of the password is written.
    		String encryptedPasswd = util.encryptPassword(password);
    		Element passwdElement = util.createCopElement(ProfileConstant.PASSWORD, encryptedPasswd);
    		passwdElement.addAttribute(ProfileConstant.ENCRYPTED.getValue(), ProfileConstant.TRUE.getValue());
    		element.add(passwdElement);
    	}
    } 
    /**
	 * Exports PESIT Integration Delivery settings.
	 * 
	 * @param transportElement the root element on which to add elements
	 * @param pesitExchangePoint the PeSIT exchange point whose integration delivery settings are exported
	 */
    protected void addPesitIntegrationDeliverySettings(Element transportElement, PesitExchangePoint pesitExchangePoint) {
    	EntityManager manager = PersistenceUtil.currentEntityManager();
    	LegacyQuery<IntegrationDelivery> query = PersistenceUtil.createLegacyQuery(manager, IntegrationDelivery.class);
    	for (IntegrationDelivery integrationDelivery : query.execute()) {
    		// Every integration delivery is loaded and scanned. Only the first one whose
    		// protocol's exchange point has the same JPA id is exported, because the loop breaks
    		// after it. If none matches, nothing is added.
    		if (integrationDelivery.getBusinessProtocol().getExchangePoint().getJpaId() != pesitExchangePoint.getJpaId()) {
    			continue;
    		}
    		Element pesitIntegrationDeliverySettings = util.createCopElement(ProfileConstant.PESIT_INTEGRATION_DELIVERY_SETTINGS);

    		// The cast requires that a delivery bound to a PeSIT exchange point is a
    		// PesitIntegrationDelivery.
    		PesitIntegrationDelivery pesitIntegrationDelivery = (PesitIntegrationDelivery) integrationDelivery;
    		PesitIdentificationSettings pesitIdentificationSettings = pesitIntegrationDelivery.getLocalIdentification();

    		if (pesitIdentificationSettings.isRestrictedToId()) {
    			Element restrictedToIdElement = util.createCopElement(ProfileConstant.RESTRICTED_TO_ID);
    			restrictedToIdElement.addAttribute(ProfileConstant.VALUE.getValue(), ProfileConstant.TRUE.getValue());
    			pesitIntegrationDeliverySettings.add(restrictedToIdElement);
    			pesitIntegrationDeliverySettings.add(util.createCopElement(ProfileConstant.COMMUNITY_ROUTING_ID, pesitIdentificationSettings.getIdentifier().getId()));
    		}

    		UsernamePasswordCredentials usernamePasswordCredentials = pesitIdentificationSettings.getIdentifierPassword();

    		// Unlike addUsernamePasswordElements, this writes the username and the encrypted
    		// password even when they are blank. The only check is that the credentials object is
    		// present.
    		if (usernamePasswordCredentials != null) {
    			pesitIntegrationDeliverySettings.add(util.createCopElement(ProfileConstant.USERNAME, usernamePasswordCredentials.getUsername()));
    			String encryptedPasswd = util.encryptPassword(usernamePasswordCredentials.getPassword());
    			Element passwdElement = util.createCopElement(ProfileConstant.PASSWORD, encryptedPasswd);
    			passwdElement.addAttribute(ProfileConstant.ENCRYPTED.getValue(), ProfileConstant.TRUE.getValue());
    			pesitIntegrationDeliverySettings.add(passwdElement);
    		}

    		transportElement.add(pesitIntegrationDeliverySettings);
    		break;	
    	}
     }
    
    
 	/**
 	 * Exports the generic firewall element from the exchange point. The element
 	 * does not populate the explicit address types like socks4, socks5, etc.
 	 * 
 	 * @param transportElement  the root element on which to add elements
 	 * @param exchangePoint     the exchange point hosting the firewall
 	 */
 	protected void addFirewallElement(Element transportElement, ExchangePoint exchangePoint) {
 		FirewallNavigation firewall = getFirewallNavigation(exchangePoint);
 		if (firewall == null) {
 			return;
 		}
 
 		Element firewallElement = util.createCopElement(ProfileConstant.FIREWALL);
 		addHostAndPort(firewallElement, firewall.getHost(), firewall.getPort());
 
 		Credentials fwCredentials = firewall.getCredentials();
 		if (fwCredentials != null) {
 			UsernamePasswordCredentials fwUserAndPw = fwCredentials.getUsernamePasswordCredentials();
 			if (fwUserAndPw != null) {
 				// The authentication element is typed as clear text, yet
 				// addUsernamePasswordElements still encrypts the password. If both username and
 				// password are blank, an empty authentication element is added.
 				Element authElement = util.createCopElement(ProfileConstant.AUTHENTICATION);
 				authElement.addAttribute(ProfileConstant.TYPE.getValue(), ProfileConstant.CLEAR_TEXT.getValue());
 				addUsernamePasswordElements(authElement, fwUserAndPw);
 				firewallElement.add(authElement);
 			}
 		}
 
 		transportElement.add(firewallElement);
 	}

	/** 
	 * Adds host and port to transport element if host or port is specified.
	 * @param transportElement parent transport element.
	 * @param host transport destination host.
	 * @param port transport destination port.
	 */
	protected void addHostAndPort(Element transportElement, String host, int port) {
		// Host and port are not required, so see if host has a value.
		if(!StringUtils.isBlank(host)) {
			// A blank host is left out entirely rather than written as an empty element.
			transportElement.add(util.createCopElement(ProfileConstant.HOST, host));
		}

		// Export port if it's available, valid port numbers range from 1-65535
		if(port > 0) {
			// Zero or negative ports are omitted, so an unset port never reaches the export.
			transportElement.add(util.createCopElement(ProfileConstant.PORT, Integer.toString(port)));
		}
	}

	/**
	 * Writes nothing at all when the exchange point does not use SSL or has no security settings.
	 */
	protected void addExchangePointSocketSecurityElement(Element transportElement, ExchangePoint pt) {
		// save some effort and return if no ssl for this pt
		if(!pt.isSsl()) {
			return;
		}
		
		ExchangePointSecurity eps = pt.getExchangePointSecurity();
		if(eps == null) {
			return;
		}
		
		// The identity only labels the log message if the certificate lookup fails.
		addSocketSecurityElement(transportElement, eps.getCredentials(), pt.getIdentity().toString());
	}
	
	protected void addServerSocketSecurityElement(Element transportElement, ServerExchangePoint pt,
	                                              ServerSettings serverSettings) {
		// Unlike the client form, this one reads credentials from the server settings and not from
		// the exchange point.
		if(!pt.isSsl()) {
			return;
		}
		if(serverSettings == null) {
			return;
		}

		// The settings id only labels the log message if the certificate lookup fails.
		addSocketSecurityElement(transportElement, serverSettings.getCredentials(), serverSettings
		                .getId().toString());
	}

	private void addSocketSecurityElement(Element transportElement, Credentials credentials,
	                                      String id, boolean addCerts) {
		Element socketSecurityElement = util.createCopElement(ProfileConstant.SOCKET_SECURITY);
		
		X509CertificateCredentials x509 = credentials == null ? null : credentials.getX509CertificateCredentials();
		
		// Authenticated only when X.509 credentials exist and ask for authentication. Null
		// credentials, or credentials without X.509 data, export as anonymous.
		boolean authenticate = x509 != null && x509.shouldAuthenticate();
				
		String authType = authenticate ? ProfileConstant.AUTHENTICATED.getValue() : ProfileConstant.ANONYMOUS.getValue();
		socketSecurityElement.addAttribute(ProfileConstant.TYPE.getValue(), authType);
		// The element is attached before the certificate lookup. Every early return or caught
		// failure below still leaves a socket security element carrying its type attribute.
		transportElement.add(socketSecurityElement);
		
		if(x509 == null) {
			return;
		}
		try {
			ManagedX509Certificate certificate = x509.getCertificate();
			if(certificate == null) {
				return;
			}
			
			// Keyed by certificate id, so a certificate used by several transports is stored once,
			// with the last description written. This happens before the addCerts check, so the id
			// is collected even when no reference element is written.
			uniqueCertIds.put(certificate.getId(), ProfileConstant.SSL_SERVER_CERT.getValue());
			if (addCerts) {
				Element certRefElement = util.createCopElement(ProfileConstant.CERTIFICATE_REF);
				certRefElement.add(util.createCopElement(ProfileConstant.ISSUER, certificate.getCertificate().getIssuer()));
				// The serial number is written in base 16, and the attribute below marks it as
				// such. For example, serial 255 is written as "ff" and 4096 as "1000".
				Element serialNumber = util.createCopElement(ProfileConstant.SERIAL_NUMBER, certificate.getCertificate().getSerialNumber().toString(16));
				serialNumber.addAttribute(ProfileConstant.BASE.getValue(), ProfileConstant.HEX_BASE.getValue());
				certRefElement.add(serialNumber);
				socketSecurityElement.add(certRefElement);
			}			
		} catch(CertificateManagementException e) {
			// A certificate lookup failure is logged, not rethrown. Export continues, and the
			// socket security element may lack its certificate reference.
			logger.error("Unable to export ssl certificate used for: " + id, e);
		}


	}

	private void addSocketSecurityElement(Element transportElement, Credentials credentials, String id) {
		// Certificate reference children are written only for community exports. The certificate
		// id is still recorded in uniqueCertIds either way.
		addSocketSecurityElement(transportElement, credentials, id, isCommunityExport);
	}

	/** 
	 * Adds socket security element to transport element.
	 * @param ep destination/source exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addSocketSecurity(ExchangePoint ep, Element transportElement) {
		// Nothing to add unless SSL is used.
		if(!ep.isSsl()) {
			return;
		}
		
		// Defaults to anonymous when security, credentials or X.509 credentials are missing. This
		// variant never writes a certificate reference.
		boolean hostNameVerification = false;
		ExchangePointSecurity eps = ep.getExchangePointSecurity();
		if(eps != null) {
			Credentials cred = eps.getCredentials();
			if(cred != null) {
				X509CertificateCredentials x509cred = cred.getX509CertificateCredentials();
				hostNameVerification = x509cred != null && x509cred.shouldAuthenticate();
			}
		}
		Element socketSecurityElement = util.createCopElement(ProfileConstant.SOCKET_SECURITY);
		socketSecurityElement.addAttribute(ProfileConstant.TYPE.getValue(), 
			hostNameVerification ? ProfileConstant.AUTHENTICATED.getValue() : ProfileConstant.ANONYMOUS.getValue());
		transportElement.add(socketSecurityElement);
	}

	/** 
	 * Adds connection timeout preference to transport element.
	 * @param transportElement parent exchange point element.
	 * @param connectTimeout UnitOfTime time object.
	 */
	protected void addConnectTimeoutPref(Element transportElement, UnitOfTime connectTimeout) {
		if(!isCommunityExportAsPartner) {
			// The seconds value is narrowed to int before formatting. The timeout object is read
			// only when this attribute is written.
			transportElement.addAttribute(ProfileConstant.CONNECT_TIMEOUT_SECS.getValue(), Integer
			                .toString((int)connectTimeout.toSeconds()));
		}
	}

	/** 
	 * Adds socket read timeout preference to transport element.
	 * @param transportElement parent exchange point element.
	 * @param readTimeout UnitOfTime time object.
	 */
	protected void addReadTimeoutPref(Element transportElement, UnitOfTime readTimeout) {
		if(!isCommunityExportAsPartner) {
			transportElement.addAttribute(ProfileConstant.READ_TIMEOUT_SECS.getValue(), Integer
			                .toString((int)readTimeout.toSeconds()));
		}
		
	}

	/** 
	 * Adds include payload only preference to transport element.
	 * @param transportElement parent exchange point element.
	 * @param ep destination/source exchange point.
	 */
	protected void addIncludeAttachmentsOnly(Element transportElement, ExchangePoint ep) {
		// Only Email protocols carry the attachments-only attribute. Other protocols get nothing.
		BusinessProtocol bp = BusinessProtocol.getInstance(ep);
		if(bp instanceof Email) {
			transportElement.addAttribute(ProfileConstant.INCLUDE_ATTACHMENTS_ONLY.getValue(), String.valueOf(((Email) bp).isAttachmentsOnly()));
		}
	}

	/** 
	 * Adds socket response timeout preference to transport element.
	 * @param transportElement parent exchange point element.
	 * @param responseTimeout UnitOfTime time object.
	 */
	private void addResponseTimeoutPref(Element transportElement, UnitOfTime responseTimeout) {
		if(!isCommunityExportAsPartner) {
			transportElement.addAttribute(ProfileConstant.RESPONSE_TIMEOUT_SECS.getValue(), Integer.toString((int)responseTimeout.toSeconds()));
		}
	}

	/** 
	 * Adds send chunked preference to transport element.
	 * @param transportElement parent exchange point element.
	 * @param sendChunked if true, use chunked transfers
	 */
	private void addSendChunkedPref(Element transportElement, boolean sendChunked) {
		if(!isCommunityExportAsPartner) {
			transportElement.addAttribute(ProfileConstant.SEND_CHUNKED.getValue(), Boolean.toString(sendChunked));
		}
	}

	/** 
	 * Adds Attempt Restarts preference to transport element.
	 * @param transportElement parent exchange point element.
	 * @param attemptRestarts Attempt Restarts preference
	 */
	private void addAttemptRestartsPref(Element transportElement, boolean attemptRestarts) {
		if(!isCommunityExportAsPartner) {
			transportElement.addAttribute(ProfileConstant.ATTEMPT_RESTARTS.getValue(), Boolean.toString(attemptRestarts));
		}
	}

	/** 
	 * Adds Enable 102 status to transport element.
	 * @param transportElement parent exchange point element.
	 * @param enable102 Enable 102 status.
	 */
	private void addEnable102Pref(Element transportElement, boolean enable102) {
		if(!isCommunityExportAsPartner) {
			transportElement.addAttribute(ProfileConstant.ENABLE_102.getValue(), Boolean.toString(enable102));
		}
	}

	/** 
	 * Adds custom gateway type to transport element.
	 * @param transportElement parent exchange point element.
	 * @param customTypeGateway custom gateway type.
	 */
	private void addCustomTypeGateway(Element transportElement, int customTypeGateway) {
		if(!isCommunityExportAsPartner) {
			transportElement.addAttribute(ProfileConstant.CUSTOM_TYPE_GATEWAY.getValue(), Integer.toString(customTypeGateway));
		}
	}

	private void addGenericFtpSettings(Element transportElement, String urlStr, UsernamePasswordCredentials upc, boolean useDebounce, boolean useInboxDir, String inboxDir, String tempFileExt) {
		// Ensure that the URL is valid
		Url url = new Url(urlStr);
		// An unparseable URL is replaced by a placeholder so that host, port and pickup directory
		// are still written. A warning is recorded in the export details.
		if(!url.isValid()) {
			url = getDefaultFtpUrl();
			details.warn("Unable to correctly export FTP URL: " + urlStr);
		}
		
		// Set the host & port
		addHostAndPort(transportElement, url.getHost(), url.getPort());
		
		// Export username & password
		addUsernamePasswordElements(transportElement, upc);
		
		// Add pickup directory
		String pickupDir = UrlUtil.getPath(url);
		Element pickupDirElement = util.createCopElement(ProfileConstant.PICKUP_DIR, pickupDir);
		transportElement.add(pickupDirElement);
		
		if (useDebounce) {
			if (StringUtils.isBlank(inboxDir)) {
				// Blank debounce settings fall back to "inbox" and ".tmp" so the exported values
				// are never empty.
				inboxDir = "inbox";
			}
			
			if (StringUtils.isBlank(tempFileExt)) {
				tempFileExt = ".tmp";
			}
			
			// the debounce field is exported as the temp file extension
			Element tempFileExtElement = util.createCopElement(ProfileConstant.TEMP_FILE_EXT, tempFileExt);
			transportElement.add(tempFileExtElement);
		} else {
			// Without debounce, the inboxDir argument is ignored and the pickup directory is
			// exported as the temp directory.
			inboxDir = pickupDir;
		}
		
		// Add inbox directory node
		Element tempDirElement = util.createCopElement(ProfileConstant.TEMP_DIR, inboxDir);
		// Set to "true" only when both debounce and the inbox directory are enabled. For example,
		// debounce on with the inbox off exports "inbox" but marks it unused.
		tempDirElement.addAttribute(ProfileConstant.USE.getValue(),
				useDebounce && useInboxDir? "true" : "false");
		transportElement.add(tempDirElement);
	}
	
	private static Url getDefaultFtpUrl() {
		// A new Url is built on every call. Port 21 and the /pickup path become the exported port
		// and pickup directory.
		return new Url("ftp://xxxx:21/pickup");
	}

	/** 
	 * Returns a short form string match for the ASCII line separator.
	 * @param ftpEp FTP destination/source exchange point.
	 */
	private String getAsciiType(FtpExchangePoint ftpEp) {
		
		String sep = ftpEp.getLineSeparator();

		// Line separator is not required, so see if it has a value.
		if(sep != null && !"".equals(sep)) {
			// Only "\n" and "\r\n" have short forms. A lone "\r" or any other value falls through
			// to plain ASCII with a warning.
			if("\n".equals(sep)) {
				return ProfileConstant.ASCII_LF.getValue();
			} else if("\r\n".equals(sep)) {
				return ProfileConstant.ASCII_CRLF.getValue();
			} else {
				logger.warn("Unexpected ASCII mode line separator returned from FtpExchangePoint; using default: " + ProfileConstant.ASCII);
				return ProfileConstant.ASCII.getValue();
			}
		} else {
			// A null or empty separator maps to plain ASCII without logging.
			return ProfileConstant.ASCII.getValue();
		}
	}
	
	/** 
	 * Adds FTP preferences to transport element.
	 * @param transportElement parent exchange point element.
	 * @param ftpEp FTP destination/source exchange point.
	 */
	private void addFtpPrefs(Element transportElement, FtpExchangePoint ftpEp) {
		
		// save some effort and return if we are exporting as a partner.
		if(isCommunityExportAsPartner) {
			// Partner exports skip the fixed output filename flag, the command set and the user
			// commands together.
			return;
		}
		
		// export FTP specific preferences
		if(logger.isDebugEnabled()) {
			logger.debug("Exporting FTP preferences");
		}

		// set fix output filename
		transportElement.addAttribute(ProfileConstant.FIX_OUTPUT_FILE_NAMES.getValue(), Boolean.toString(ftpEp.fixOutputFilenames()));

		// command set reference element and user commands
		transportElement.add(createFileElement(ProfileConstant.COMMAND_SET, ftpEp.getCommandSetConfigPath()));
		addUserCommandsPref(transportElement, ftpEp);

	}

	/** 
	 * Adds user commands preference to transport element.
	 * @param transportElement parent exchange point element.
	 * @param ftpEp FTP destination/source exchange point.
	 */
	private void addUserCommandsPref(Element transportElement, FtpExchangePoint ftpEp) {

		List<String> cmdList = ftpEp.getUserCommands();
		
		// A null or empty list writes no USER_COMMANDS element at all, rather than an empty one.
		if(cmdList == null || cmdList.size() == 0) {
			return;
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("Exporting " + cmdList.size() + " FTP user commands");
		}

		// Create user commands element
		Element transportsElement = util.createCopElement(ProfileConstant.USER_COMMANDS);
		transportElement.add(transportsElement);
		
		// export each user command
		for(String cmd : cmdList) {
			// Commands are written in list order, which keeps the order they were configured in.
			transportsElement.add(util.createCopElement(ProfileConstant.USER_COMMAND, cmd));
		}
	}

	/** 
	 * Adds transmission order preference to transport element.
	 * @param transportElement parent exchange point element.
	 * @param ftpEp FTP destination/source exchange point.
	 */
	private void addConsumptionOrderPref(Element transportElement, FtpExchangePoint ftpEp) {
		FtpProcessingMode processingMode = ftpEp.getFtpProcessingMode();
		// The processing mode object is handed to createCopElement unchanged. No null check is
		// made here.
		Element consumptionOrderElement = util.createCopElement(ProfileConstant.CONSUMPTION_ORDER, processingMode);
		transportElement.add(consumptionOrderElement);
	}

	/** 
	 * Adds Implicit SSL to transport element.
	 * @param ftpServerEp FTP server exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addImplicitSSL(FtpServerExchangePoint ftpServerEp, Element transportElement) {
		
        // A server with no settings gets no implicit SSL element. The client variant below always
        // writes one.
        FtpServerSettings ftpServerSettings = (FtpServerSettings) ftpServerEp.getServerSettings();
        if (ftpServerSettings != null) {
            String isImplicitSSL = String.valueOf(ftpServerSettings.isImplicitSSL());
			Element implicitSSLElement = util.createCopElement(ProfileConstant.CLIENT_IMPLICIT_SSL, isImplicitSSL);
			transportElement.add(implicitSSLElement);
        }
	}

	/** 
	 * Adds Implicit SSL to transport element.
	 * @param ep FTP(S) destination/source exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addImplicitSSL(FtpExchangePoint ep, Element transportElement) {
		// Written even for partner exports, unlike the override SSL and cipher settings.
		String isImplicitSSL = String.valueOf(ep.isUseImplicitSSL());
		Element implicitSSLElement = util.createCopElement(ProfileConstant.CLIENT_IMPLICIT_SSL, isImplicitSSL);
		transportElement.add(implicitSSLElement);
	}

	/** 
	 * Adds Overriding SSL to transport element.
	 * @param httpsEp HTTPS destination/source exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addOverrideSSL(HttpsExchangePoint httpsEp, Element transportElement) {

		// save some effort and return if we are exporting as a partner.
		if(isCommunityExportAsPartner) {
			return;
		}
		
		// Client-side override and cipher settings are skipped for partner exports. Server-side
		// variants check for SSL instead.
		String overrideSSL = String.valueOf(httpsEp.isOverrideSSL());
		Element overrideSSLElement = util.createCopElement(ProfileConstant.OVERRIDE_SSL, overrideSSL);
		transportElement.add(overrideSSLElement);
	}

	/** 
	 * Adds SSL cipher suites to transport element.
	 * @param httpsEp HTTPS destination/source exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addSSLCipherSuites(HttpsExchangePoint httpsEp, Element transportElement) {

		// save some effort and return if we are exporting as a partner.
		if(isCommunityExportAsPartner) {
			return;
		}
		
		// The full list of available suites goes to exportSSLCipherSuites together with the names
		// this endpoint selected.
		ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
		String[] selectedSSLCiphers = httpsEp.getCiphersAsArray();
		exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportElement);
		
	}

	/** 
	 * Adds FTPS Overriding SSL to transport element.
	 * @param ftpsEp FTPS destination/source exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addOverrideSSL(FtpsExchangePoint ftpsEp, Element transportElement) {
		// save some effort and return if we are exporting as a partner.
		if(isCommunityExportAsPartner) {
			return;
		}
		
		String overrideSSL = String.valueOf(ftpsEp.isOverrideSSL());
		Element overrideSSLElement = util.createCopElement(ProfileConstant.OVERRIDE_SSL, overrideSSL);
		transportElement.add(overrideSSLElement);
	}
	
	/** 
	 * Adds SSL cipher suites to ftps element.
	 * @param ftpsEp FTPS destination/source exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addSSLCipherSuites(FtpsExchangePoint ftpsEp, Element transportElement) {

		// save some effort and return if we are exporting as a partner.
		if(isCommunityExportAsPartner) {
			return;
		}
		
		ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
		String[] selectedSSLCiphers = ftpsEp.getCiphersAsArray();
		exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportElement);		
	}
	
	/** 
	 * Adds personal certificate to transport element.
	 * @param ep PESIT TLS destination/source exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addPersonalCert(PesitTLSExchangePoint ep, Element transportElement) {
		// Requires the exchange point to have security settings, since no null check is made on
		// them.
		Credentials cred = ep.getExchangePointSecurity().getCredentials();
		if(cred == null) {
			return;
		}
		
		X509CertificateCredentials x509cred = cred.getX509CertificateCredentials();
		if(x509cred == null) {
			return;
		}
		
		CertificateId certId = x509cred.getCertificateId();
		if(certId != null) {
			// Exports the certificate id directly, not the issuer and serial form, and does not
			// record it in uniqueCertIds.
			transportElement.add(util.createCopElement(ProfileConstant.CERTIFICATE_REF.getValue(), certId));
		}
		
	}

	/** 
	 * Adds Overriding SSL to transport element.
	 * @param pesitEp PESIT TLS destination/source exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addOverrideSSL(PesitTLSExchangePoint pesitEp, Element transportElement) {
		// save some effort and return if we are exporting as a partner.
		if(isCommunityExportAsPartner) {
			return;
		}
		
		String overrideSSL = String.valueOf(pesitEp.isOverrideSSL());
		Element overrideSSLElement = util.createCopElement(ProfileConstant.OVERRIDE_SSL, overrideSSL);
		transportElement.add(overrideSSLElement);
	}
	
	/** 
	 * Adds SSL cipher suites to transport element.
	 * @param pesitEp PESIT TLS destination/source exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addSSLCipherSuites(PesitTLSExchangePoint pesitEp, Element transportElement) {

		// save some effort and return if we are exporting as a partner.
		if(isCommunityExportAsPartner) {
			return;
		}
		
		ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
		String[] selectedSSLCiphers = pesitEp.getCiphersAsArray();
		exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportElement);				
	}

	/** 
	 * Adds Overriding SSL to transport element.
	 * @param pesitEp PESIT TLS polling destination/source exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addOverrideSSL(PesitTLSPollingExchangePoint pesitEp, Element transportElement) {
		// save some effort and return if we are exporting as a partner.
		if(isCommunityExportAsPartner) {
			return;
		}
		
		String overrideSSL = String.valueOf(pesitEp.isOverrideSSL());
		Element overrideSSLElement = util.createCopElement(ProfileConstant.OVERRIDE_SSL, overrideSSL);
		transportElement.add(overrideSSLElement);
	}
	
	/** 
	 * Adds SSL cipher suites to transport element.
	 * @param pesitEp PESIT TLS polling destination/source exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addSSLCipherSuites(PesitTLSPollingExchangePoint pesitEp, Element transportElement) {

		// save some effort and return if we are exporting as a partner.
		if(isCommunityExportAsPartner) {
			return;
		}

		ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
		String[] selectedSSLCiphers = pesitEp.getCiphersAsArray();
		exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportElement);		
	}

	/** 
	 * Adds Overriding SSL to transport element.
	 * @param oftpEp OFTP TLS destination/source exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addOverrideSSL(OftpTLSExchangePoint oftpEp, Element transportElement) {
		// save some effort and return if we are exporting as a partner.
		if(isCommunityExportAsPartner) {
			return;
		}
		
		String overrideSSL = String.valueOf(oftpEp.isOverrideSSL());
		Element overrideSSLElement = util.createCopElement(ProfileConstant.OVERRIDE_SSL, overrideSSL);
		transportElement.add(overrideSSLElement);
	}

	/** 
	 * Adds SSL cipher suites to transport element.
	 * @param oftpEp OFTP TLS destination/source exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addSSLCipherSuites(OftpTLSExchangePoint oftpEp, Element transportElement) {
		// save some effort and return if we are exporting as a partner.
		if(isCommunityExportAsPartner) {
			return;
		}

		ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
		String[] selectedSSLCiphers = oftpEp.getCiphersAsArray();
		exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportElement);		
	}
	
	/** 
	 * Adds overriding SSL to ftp server element.
	 * @param ftpServerEp FTP server exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addOverrideSSL(FtpServerExchangePoint ftpServerEp, Element transportElement) {
		// Non-SSL servers get no override element. There is no partner export check here.
		if (!ftpServerEp.isSsl()) {
			return;
		}
		// For an SSL FTP server, the settings must be FtpServerSettings and non-null.
		FtpServerSettings ftpServerSettings = (FtpServerSettings)ftpServerEp.getServerSettings();
		String overrideSSL = String.valueOf(ftpServerSettings.isOverrideSSL());
		Element overrideSSLElement = util.createCopElement(ProfileConstant.OVERRIDE_SSL, overrideSSL);
		transportElement.add(overrideSSLElement);
	}

	/** 
	 * Adds SSL cipher suites to ftps server element.
	 * @param ftpServerEp FTP server exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addSSLCipherSuites(FtpServerExchangePoint ftpServerEp, Element transportElement) {
		if (!ftpServerEp.isSsl()) {
			return;
		}
		ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
		// Requires the server settings to be FtpServerSettings whenever the server uses SSL.
		String[] selectedSSLCiphers = ((FtpServerSettings)ftpServerEp.getServerSettings()).getCiphersAsArray();
		exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportElement);			
	}
	
	/** 
	 * Adds overriding SSL to http server element.
	 * @param httpServerEp HTTP server exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addOverrideSSL(HttpServerExchangePoint httpServerEp, Element transportElement) {
		if (!httpServerEp.isSsl()) {
			return;
		}
		// For an SSL HTTP server, the settings must be HttpsServerSettings and non-null.
		HttpsServerSettings httpServerSettings = (HttpsServerSettings)httpServerEp.getServerSettings();
		String overrideSSL = String.valueOf(httpServerSettings.isOverrideSSL());
		Element overrideSSLElement = util.createCopElement(ProfileConstant.OVERRIDE_SSL, overrideSSL);
		transportElement.add(overrideSSLElement);
	}
	
	/** 
	 * Adds SSL cipher suites to https server element.
	 * @param httpServerEp HTTP server exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addSSLCipherSuites(HttpServerExchangePoint httpServerEp, Element transportElement) {
		if (!httpServerEp.isSsl()) {
			return;
		}
		ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
		// Requires the server settings to be HttpsServerSettings whenever the server uses SSL.
		String[] selectedSSLCiphers = ((HttpsServerSettings)httpServerEp.getServerSettings()).getCiphersAsArray();
		exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportElement);			
	}

	/** 
	 * Adds Overriding SSL to oftpTls server element.
	 * @param oftpTLS OFTPTLS server exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addOverrideSSL(OftpTcpServerExchangePoint oftpTLS, Element transportElement) {
		if (!oftpTLS.isSsl()) {
			return;
		}
		// For an SSL server, the settings must be OftpTLSServerSettings and non-null.
		OftpTLSServerSettings oftpTlsServerSettings = (OftpTLSServerSettings)oftpTLS.getServerSettings();
		String overrideSSL = String.valueOf(oftpTlsServerSettings.isOverrideSSL());
		Element overrideSSLElement = util.createCopElement(ProfileConstant.OVERRIDE_SSL, overrideSSL);
		transportElement.add(overrideSSLElement);
	}
	
	/** 
	 * Adds SSL cipher suites to Oftptls server element.
	 * @param oftpTLS OFTP TLS server exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addSSLCipherSuites(OftpTcpServerExchangePoint oftpTLS, Element transportElement) {
		if (!oftpTLS.isSsl()) {
			return;
		}
		ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
		// Requires the server settings to be OftpTLSServerSettings whenever the server uses SSL.
		String[] selectedSSLCiphers = ((OftpTLSServerSettings)oftpTLS.getServerSettings()).getCiphersAsArray();
		exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportElement);	
	}

	/** 
	 * Adds overriding SSH key to sftp server element.
	 * @param httpServerEp SFTP server exchange point.
	 * @param transportElement parent exchange point element.
	 */
	private void addOverrideSSH(SftpServerExchangePoint httpServerEp, Element transportElement) {
		// There is no SSL or partner check. The settings must always be non-null
		// SshServerSettings.
		SshServerSettings sftpServerSettings = (SshServerSettings)httpServerEp.getServerSettings();
		String overrideSSH = String.valueOf(sftpServerSettings.isOverrideSSH());
		Element overrideSSHElement = util.createCopElement(ProfileConstant.OVERRIDE_SSH, overrideSSH);
		transportElement.add(overrideSSHElement);
	}
	
	private void addAllowUploadOnDelExchange(SftpServerExchangePoint sftpServerEp, Element transportElement) {
		// Like the SSH override, this is always written and requires non-null SshServerSettings.
		SshServerSettings sftpServerSettings = (SshServerSettings)sftpServerEp.getServerSettings();
		String allowUploadOnDelExchange = String.valueOf(sftpServerSettings.isAllowUploadOnDelExchange());
		Element allowUploadElement = util.createCopElement(ProfileConstant.ALLOW_UPLOAD_ON_DELIVERY_EXCHANGE, allowUploadOnDelExchange);
		transportElement.add(allowUploadElement);
	}

    /**
     * Add SSH Ciphers to the Element.
     *
     * @param httpServerEp
     *            The SftpServerExchangePoint to get Ciphers from.
     * @param transportElement
     *            The Transport Element we are going to add the Ciphers to.
     */
    private void addSSHCiphers(SftpServerExchangePoint httpServerEp, Element transportElement) {
        // Unlike the SftpExchangePoint overload, this one does not check
        // isCommunityExportAsPartner. Any exception is logged and swallowed, so the rest of the
        // export still runs.
        try {
            ArrayList<RestrictedAvailableCiphers> availableSSHCiphers = RestrictedAvailableCiphers.getAll();
            // The cast assumes the server settings are SshServerSettings. Any other type throws
            // ClassCastException, which the catch below logs, and the element is left without
            // ciphers.
            String[] selectedSSHCiphers = ((SshServerSettings) httpServerEp.getServerSettings()).getCiphersAsArray();
            exportSSHCiphers(availableSSHCiphers, selectedSSHCiphers, transportElement);
        } catch (Exception e) {
            logger.error("Error while exporting SSH Ciphers", e);
        }
    }

    /**
     * Adds Override SSLElement to the Transport Element.
     *
     * @param pesitTLS
     *            PesitTLSServerSettings
     * @param transportElement
     *            Element
     */
    private void addOverrideSSL(PesitTLSServerSettings pesitTLS, Element transportElement) {
        // Written as the text "true" or "false". Unlike the SFTP override, this is not skipped for
        // partner exports.
        String overrideSSL = String.valueOf(pesitTLS.isOverrideSSL());
        Element overrideSSLElement = util.createCopElement(ProfileConstant.OVERRIDE_SSL, overrideSSL);
        transportElement.add(overrideSSLElement);
    }

    /**
     * Adds the SSL Ciphers Element to the Transport Element.
     *
     * @param pesitTLS
     *            PesitTLSServerSettings
     * @param transportElement
     *            Element
     */
    private void addSSLCipherSuites(PesitTLSServerSettings pesitTLS, Element transportElement) {
        ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
        String[] selectedSSLCiphers = pesitTLS.getCiphersAsArray();
        exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportElement);
    }

    /**
     * Adds Override SSLElement to the Transport Element.
     *
     * @param mllpTLS
     *            MllpTlsServerSettings
     * @param transportElement
     *            Element
     */
    private void addOverrideSSL(MllpTlsServerSettings mllpTLS, Element transportElement) {
        String overrideSSL = String.valueOf(mllpTLS.isOverrideSSL());
        Element overrideSSLElement = util.createCopElement(ProfileConstant.OVERRIDE_SSL, overrideSSL);
        transportElement.add(overrideSSLElement);
    }

    /**
     * Adds the SSL Ciphers Element to the Transport Element.
     *
     * @param mllpTLS
     *            MllpTlsServerSettings
     * @param transportElement
     *            Element
     */
    private void addSSLCipherSuites(MllpTlsServerSettings mllpTLS, Element transportElement) {
        ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
        String[] selectedSSLCiphers = mllpTLS.getCiphersAsArray();
        exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportElement);
    }

    /**
     * Adds Override SSH to the Element.
     *
     * @param sftpEp
     *            The SftpExchangePoint to get Override from.
     * @param transportElement
     *            The Transport Element we are going to add the Override to.
     */
    private void addOverrideSSH(SftpExchangePoint sftpEp, Element transportElement) {
        // Partner exports leave out the override-SSH flag.
        if (isCommunityExportAsPartner) {
            return;
        }
        String overrideSSH = String.valueOf(sftpEp.isOverrideSSH());
        Element overrideSSHElement = util.createCopElement(ProfileConstant.OVERRIDE_SSH, overrideSSH);
        transportElement.add(overrideSSHElement);
    }


    /**
     * Add SSH Ciphers to the Element.
     *
     * @param sftpEp
     *            The SftpExchangePoint to get Ciphers from.
     * @param transportElement
     *            The Transport Element we are going to add the Ciphers to.
     */
    private void addSSHCiphers(SftpExchangePoint sftpEp, Element transportElement) {
        // Partner exports carry no SSH cipher list for an SFTP client point.
        if (isCommunityExportAsPartner) {
            return;
        }
        try {
            ArrayList<RestrictedAvailableCiphers> availableSSHCiphers = RestrictedAvailableCiphers.getAll();
            String[] selectedSSHCiphers = sftpEp.getCiphersAsArray();
            exportSSHCiphers(availableSSHCiphers, selectedSSHCiphers, transportElement);
        } catch (Exception e) {
            logger.error("Error while exporting SSH Ciphers", e);
        }
    }

    /**
     * Add File Name preferences to the Transport Element.
     *
     * @param transportElement
     *            The Transport element to add the attributes to.
     * @param preserveFilename
     *            flagBoolean
     * @param overwriteIfDuplicate
     *            FlagBoolean
     */
    private void addFilenamePrefs(Element transportElement, boolean preserveFilename, boolean overwriteIfDuplicate) {
        // Partner exports get neither attribute.
        if (isCommunityExportAsPartner) {
            return;
        }
        transportElement.addAttribute(ProfileConstant.PRESERVE_FILENAME.getValue(), Boolean.toString(preserveFilename));
        transportElement.addAttribute(ProfileConstant.OVERWRITE_IF_DUPLICATE.getValue(),
                Boolean.toString(overwriteIfDuplicate));
    }

    /**
     * Add File Name preferences to the Transport Element.
     *
     * @param transportElement
     *            The Transport element to add the attributes to.
     * @param preserveFilename
     *            flagBoolean
     * @param preserveMode
     *            the FileNamePreserveMode
     * @param deliveryCustomName
     *            The custom name for delivered files.
     * @param duplicateCustomName
     *            The custom name for duplicates.
     */
    private void addFilenamePrefs(Element transportElement, boolean preserveFilename, FileNamePreserveMode preserveMode,
            String deliveryCustomName, String duplicateCustomName) {
        if (isCommunityExportAsPartner) {
            return;
        }
        transportElement.addAttribute(ProfileConstant.PRESERVE_FILENAME.getValue(), Boolean.toString(preserveFilename));
        // Here the overwrite attribute carries preserveMode's description rather than a boolean.
        // The same attribute therefore holds different kinds of value depending on which overload
        // wrote it. preserveMode must not be null.
        transportElement.addAttribute(ProfileConstant.OVERWRITE_IF_DUPLICATE.getValue(), preserveMode.getDescription());

        // add custom names in element if needed.
        if (!StringUtil.isNullEmptyOrBlank(deliveryCustomName)) {
            transportElement.add(util.createCopElement(ProfileConstant.DELIVERY_FILENAME_CUSTOM, deliveryCustomName));
        }

        if (!StringUtil.isNullEmptyOrBlank(duplicateCustomName)) {
            transportElement.add(util.createCopElement(ProfileConstant.DUPLICATE_FILENAME_CUSTOM, duplicateCustomName));
        }
    }

    /**
     * Create's a File Element
     *
     * @param elementName
     *            TAG Name
     * @param filePath
     *            the value of the element
     * @return a File Element
     */
    private Element createFileElement(ProfileConstant elementName, String filePath) {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating " + elementName.getValue() + " element with filePath=" + filePath);
        }
        // The path goes into an attribute of the element, not into its text.
        Element fileElement = util.createCopElement(elementName);
        fileElement.addAttribute(ProfileConstant.FILE_PATH_ATTR.getValue(), filePath);
        return fileElement;

    }


    /**
     * This method adds the common optional elements for Queues as well as Topic
     * Publication types
     *
     * @param transportElement
     *            The JMS Transport Element to which the values are to be added.
     * @param jmsExchangePoint
     *            The JMS Exchange Point from where the values have to be
     *            obtained.
     */
    private void addOptionalCommonJMSElements(Element transportElement, JmsExchangePoint jmsExchangePoint) {
        // add the Transacted Queue element
        Element transactedQueue = util.createCopElement(ProfileConstant.TRANSACTED_QUEUE,
                String.valueOf(jmsExchangePoint.useTransactedQueue()));
        // The transacted flag is always written. The overflow block appears only when overflow is
        // enabled.
        transportElement.add(transactedQueue);

        // add the overflow file element
        if (jmsExchangePoint.useOverflowFile()) {
            // over flow file
            Element overFlowFile = util.createCopElement(ProfileConstant.OVER_FLOW_FILE);
            // over flow directory
            Element overFlowDir = util.createCopElement(ProfileConstant.OVER_FLOW_DIR,
                    jmsExchangePoint.getOverflowDir());
            overFlowFile.add(overFlowDir);
            // over flow file limit
            Element overFlowLimit = util.createCopElement(ProfileConstant.OVER_FLOW_LIMIT,
                    String.valueOf(jmsExchangePoint.getOverflowLimit()));
            overFlowFile.add(overFlowLimit);
            transportElement.add(overFlowFile);
        }

    }

    /**
     * Add the element relating to the JNDI settings
     *
     * @param transportElement
     *            The JMS Transport Element to which the values are to be added.
     * @param jmsExchangePoint
     *            The JMS Exchange Point from where the values have to be
     *            obtained.
     */
    private void addJndiElements(Element transportElement, JmsExchangePoint jmsExchangePoint) {
        // Adding all the JNDI related elements
        // jndi
        Element jndiElement = util.createCopElement(ProfileConstant.JNDI);
        // location
        Element element = util.createCopElement(ProfileConstant.LOCATION, jmsExchangePoint.getJndiUrl());
        jndiElement.add(element);
        // context factory
        element = util.createCopElement(ProfileConstant.CONTEXT_FACTORY, jmsExchangePoint.getJndiFactory());
        jndiElement.add(element);
        // Security (optional)
        if (jmsExchangePoint.getJndiCredentials() != null) {
            UsernamePasswordCredentials jndiUpc =
                    jmsExchangePoint.getJndiCredentials().getUsernamePasswordCredentials();
            addUsernamePasswordElements(jndiElement, jndiUpc);
        }
        // connection factory
        element = util.createCopElement(ProfileConstant.CONNECTION_FACTORY, jmsExchangePoint.getJmsQueueConnFactory());
        // The connection factory is a sibling of the JNDI element, not a child of it. It is added
        // first, so the JNDI element follows it in the transport element.
        transportElement.add(element);
        transportElement.add(jndiElement);
    }
    
    /**
     * Adds the custom Java implementation element with its numbered queue
     * parameters, followed by an empty JNDI element.
     */
    private void addCustomJavaImplementationElements(Element transportElement, 
    		JmsExchangePoint jmsExchangePoint) {
    	
        Element javaImpl = util.createCopElement(ProfileConstant.CUSTOM);
        
        Element paramElement = util.createCopElement(ProfileConstant.PARAMETERS);
        List<String> params =  jmsExchangePoint.getQueueUtilSettings();
        // Each parameter name is the PARAM value with its zero-based index appended. For example,
        // three settings give the suffixes 0, 1 and 2 in list order. The list must not be null.
        for (int i =0; i<params.size(); i++) {
            Element element = util.createCopElement(ProfileConstant.PARAM.getValue() + i,
                    params.get(i));
            paramElement.add(element);
        }
        
        // An empty list leaves the custom element with no parameters child.
        if (params.size()>0) {
            javaImpl.add(paramElement);
        }
        
        transportElement.add(javaImpl);
        // An empty JNDI element is always added after the custom element.
        transportElement.add(util.createCopElement(ProfileConstant.JNDI));
    }

    /**
     * Create the PeSIT Settings that are standard to all Client and Server
     * Pesit exchange points.
     *
     * @param ep
     *            The PesitExchangePoint to read the settings from.
     * @param transportElement
     *            The transport element to add the settings to.
     */
    private void addPeSITSettings(PesitExchangePoint ep, Element transportElement) {
        // <url> protocol://host:port </url>
        transportElement.add(
                util.createCopElement(ProfileConstant.URL, UrlUtil.buildPeSITUrl(ep.getHost(), String.valueOf(ep.getPort()))));
        setUpPesitIdentificationElement(ep, transportElement);
    }

    /**
     * Create the PeSIT settings specific to the Gateway ClientPollingEx.
     *
     * @param ep
     *            The PesitPollingExchangePoint to read the settings from.
     * @param transportElement
     *            The transport element to add the settings to.
     */
    private void addPeSITPollingSettings(PesitPollingExchangePoint ep, Element transportElement) {
        // <url>The url used by the Gateway and Server in the polling step. The
        // url will be used to find all the local PeSIT ClientEx</url>
        transportElement.add(util.createCopElement(ProfileConstant.URL.getValue(), ep.getUrl()));
        // <host>Host/IP of the remote party.</host>
        transportElement.add(util.createCopElement(ProfileConstant.HOST.getValue(), ep.getHost()));
        // <port>Port for the connection.</port>
        transportElement.add(util.createCopElement(ProfileConstant.PORT.getValue(), String.valueOf(ep.getPort())));
        // <senderId> The senderID is used on the remote Pesit/IDS
        // system.</senderId>
        transportElement.add(util.createCopElement(ProfileConstant.PESIT_SENDER_ID, ep.getPesitSenderID()));
        // <receiverId>The receiverId is used on the local Pesit/IDS system.
        // </receiverId>
        transportElement.add(util.createCopElement(ProfileConstant.PESIT_RECEIVER_ID, ep.getPesitReceiverID()));

        // Without braces, only the single add below is guarded. The identification settings that
        // follow are written whether or not a remote point exists.
        ExchangePoint remoteExchangePoint = null;
        remoteExchangePoint = ep.getRemotePesitExchangePoint();
        if (remoteExchangePoint != null)
        // <pesitClientExchangeName>Name of the Remote
        // PeSIT Client Exchange
        // Point</pesitExchangeName>
            transportElement.add(util.createCopElement(ProfileConstant.REMOTE_EXCHANGE_NAME.getValue(),
                    remoteExchangePoint.getFriendlyName()));

        // local and remote identification settings, passwords are always
        // written encrypted.
        setUpPesitIdentificationElement(ep, transportElement);

        // The partner, host and port below are taken from the remote exchange
        // point, not from this polling exchange point.
        PesitExchangePoint remoteExchange = ep.getRemotePesitExchangePoint();
        // The remote point is read again here. When it exists, a second URL element is added,
        // built from the remote host and port, after the one taken from ep.getUrl(). Host and port
        // are also written as attributes of the transport element, separate from the host and port
        // child elements above.
        if (remoteExchange != null) {
            // <url>protocol://host:port </url>
            transportElement.add(util.createCopElement(ProfileConstant.URL,
                    UrlUtil.buildPeSITUrl(remoteExchange.getHost(), String.valueOf(remoteExchange.getPort()))));

            // <partner> Partner for the connection</partner>
            if (remoteExchange.getOwningParty() != null) {
                // The partner attribute is skipped when the remote point has no owning party.
                transportElement.addAttribute(ProfileConstant.PARTNER.getValue(),
                        remoteExchange.getOwningParty().getPartyName());
            }
            // <host>Host/IP of the remote party.</host>
            transportElement.addAttribute(ProfileConstant.HOST.getValue(), remoteExchange.getHost());
            // <port>Port for the connection.</port>
            transportElement.addAttribute(ProfileConstant.PORT.getValue(), String.valueOf(remoteExchange.getPort()));

        }
    }
   
    /**
     * There are two layouts. For a non-integration point, the override-community flag is always
     * written, local identification only when that flag is true, and remote identification always,
     * so getRemoteIdentification() must not be null here. For an integration point, local
     * identification is always written and remote settings only when present, followed by the
     * final-destination flag.
     */
    private void setUpPesitIdentificationElement(PesitExchangePoint ep, Element transportElement) {
        if (!ep.isIntegration()) {

            Element shouldOverrideCommunitySettings =
                    util.createCopElement(ProfileConstant.SHOULD_OVERRIDE_COMMUNITY_SETTINGS);

            // Local identification is written only when community settings are overridden.
            // Otherwise just the false flag is recorded.
            if (ep.shouldOverrideCommunitySettings()) { 
                shouldOverrideCommunitySettings.addAttribute(ProfileConstant.VALUE.getValue(), String.valueOf(true));
                transportElement.add(shouldOverrideCommunitySettings);
                // create the local identification
                Element localIdentificationSettingsElement =
                        util.createCopElement(ProfileConstant.LOCAL_IDENTIFICATION_SETTINGS);

                addPeSITIdentificationSettings(localIdentificationSettingsElement,
                        getPesitIdentificationSettingsInMap(ep.getLocalIdentification()));

                transportElement.add(localIdentificationSettingsElement);

            } else {
                shouldOverrideCommunitySettings.addAttribute(ProfileConstant.VALUE.getValue(), String.valueOf(false));
                transportElement.add(shouldOverrideCommunitySettings);
            }

            Element remoteIdentificationElement =
                    util.createCopElement(ProfileConstant.REMOTE_IDENTIFICATION_SETTINGS);

            Element shouldOverridePasswordElement =
                    util.createCopElement(ProfileConstant.SHOULD_OVERRIDE_PASSWORD_SETTINGS);

            if (ep.shouldOverridePasswordSettings()) {
                shouldOverridePasswordElement.addAttribute(ProfileConstant.VALUE.getValue(), String.valueOf(true));
            } else {
                shouldOverridePasswordElement.addAttribute(ProfileConstant.VALUE.getValue(), String.valueOf(false));
            }

            remoteIdentificationElement.add(shouldOverridePasswordElement);

            addPeSITIdentificationSettings(remoteIdentificationElement,
                    getPesitIdentificationSettingsInMap(ep.getRemoteIdentification()));

            transportElement.add(remoteIdentificationElement);
        } else {
            Element localIdentificationSettingsElement =
                    util.createCopElement(ProfileConstant.LOCAL_IDENTIFICATION_SETTINGS);

            addPeSITIdentificationSettings(localIdentificationSettingsElement,
                    getPesitIdentificationSettingsInMap(ep.getLocalIdentification()));

            transportElement.add(localIdentificationSettingsElement);

            Element remoteIdentificationElement =
                    util.createCopElement(ProfileConstant.REMOTE_IDENTIFICATION_SETTINGS);

            Element shouldOverridePasswordElement =
                    util.createCopElement(ProfileConstant.SHOULD_OVERRIDE_PASSWORD_SETTINGS);

            if (ep.shouldOverridePasswordSettings()) {
                shouldOverridePasswordElement.addAttribute(ProfileConstant.VALUE.getValue(), String.valueOf(true));
            } else {
                shouldOverridePasswordElement.addAttribute(ProfileConstant.VALUE.getValue(), String.valueOf(false));
            }

            remoteIdentificationElement.add(shouldOverridePasswordElement);

            // Unlike the non-integration branch, missing remote settings are allowed here. The
            // override-password flag is still written either way.
            if (ep.getRemoteIdentification() != null) {

                addPeSITIdentificationSettings(remoteIdentificationElement,
                        getPesitIdentificationSettingsInMap(ep.getRemoteIdentification()));
            }

            transportElement.add(remoteIdentificationElement);

            boolean isFinalDestinationEnabled = ep.isFinalDestinationEnabled();

            Element finalDestinationEnabledElement =
                    util.createCopElement(ProfileConstant.IS_FINAL_DESTINATION_ENABLED);

            finalDestinationEnabledElement.addAttribute(ProfileConstant.VALUE.getValue(),
                    String.valueOf(isFinalDestinationEnabled));

            transportElement.add(finalDestinationEnabledElement);

            // The receiver ID is written only when final destination is disabled.
            if (!isFinalDestinationEnabled) {
                Element receiverIdElement = util.createCopElement(ProfileConstant.RECEIVER_ID,
                        ep.getPesitReceiverID());

                transportElement.add(receiverIdElement);
            }
        }
    }

    /**
     * Flattens the settings into the string keys "isRestricted", "identifier", "isSecurityEnabled"
     * and "password", with flags held as "true" or "false". The settings object must not be null.
     * The password is held here as the settings return it and is encrypted only when it is
     * written.
     */
    private Map<String, String> getPesitIdentificationSettingsInMap(
            PesitIdentificationSettings identificationSettings) {
        Map<String, String> parameters = new HashMap<>();

        boolean isRestricted = identificationSettings.isRestrictedToId();
        parameters.put("isRestricted", String.valueOf(isRestricted));
        // The identifier is recorded only for restricted settings, and only if one exists.
        if (isRestricted) {
            if (identificationSettings.getIdentifier() != null) {
                parameters.put("identifier", identificationSettings.getIdentifier().getId());
            }
        }

        // Security counts as enabled whenever a password object exists.
        if (identificationSettings.getIdentifierPassword() != null) {
            parameters.put("isSecurityEnabled", String.valueOf(true));
            parameters.put("password", identificationSettings.getIdentifierPassword().getPassword());
        } else {
            parameters.put("isSecurityEnabled", String.valueOf(false));
        }
        return parameters;
    }
    
    private void addPeSITIdentificationSettings(Element transportElement, Map<String, String> parameters) {

        // The flag is compared as text, so a missing key or any value other than "true" takes the
        // unrestricted branch. That branch still writes the attribute as false.
        if (!StringUtils.isBlank(parameters.get("isRestricted"))
                && parameters.get("isRestricted").equals(String.valueOf(true))) {
            // <identifier>Remote party identifier.</identifier>
            transportElement.addAttribute(ProfileConstant.RESTRICTED_TO_ID.getValue(), String.valueOf(true));
            Element identifierElement =
                    util.createCopElement(ProfileConstant.IDENTIFIER, parameters.get("identifier"));
            identifierElement.addAttribute(ProfileConstant.TYPE.getValue(), ProfileConstant.IDENTIFIER_TYPE.getValue());
            transportElement.add(identifierElement);
        } else {
            transportElement.addAttribute(ProfileConstant.RESTRICTED_TO_ID.getValue(), String.valueOf(false));
        }

        // <identifierPassword>Security password for the party, always
        // written encrypted. </identifierPassword>
        if (!StringUtils.isBlank(parameters.get("isSecurityEnabled"))
                && parameters.get("isSecurityEnabled").equals(String.valueOf(true))) {
            // The password goes through util.encryptPassword before it enters the document, and
            // the encrypted attribute marks it as such. No password element is written when
            // security is off.
            String encryptedLocalPassword = util.encryptPassword(parameters.get("password"));
            Element identifierPasswordElement = util.createCopElement(ProfileConstant.IDENTIFIER_PASSWORD,
                    encryptedLocalPassword);

            identifierPasswordElement.addAttribute(ProfileConstant.ENCRYPTED.getValue(), String.valueOf(true));

            transportElement.add(identifierPasswordElement);
        }
    }

    /**
     * Create and add PeSIT Parameters to the element node.
     *
     * @param ep
     *            This is the PesitExchangePoint we are reading the settings
     *            from.
     * @param transportElement
     *            This is the transport element node we are going to add the
     *            elements to.
     */
    private void addPeSITParameters(PesitExchangePoint ep, Element transportElement) {

        Element pesitParameters = util.createCopElement(ProfileConstant.PESIT_PARAMETERS);
        // <logicalFileName>The logical file name that is sent as the real name
        // in the DTF GEN PI 2 message, if the server default is not overriden.
        // </logicalName>
        pesitParameters.add(util.createCopElement(ProfileConstant.LOGICAL_NAME,
                !StringUtils.isBlank(ep.getLogicalName()) ? ep.getLogicalName() : ""));

        // <type/>
        Element fileNameElement = util.createCopElement(ProfileConstant.FILE_NAME);
        // the file name type attribute takes one of two values PESIT_PARAM_FILE_NAME_CUSTOM
        // and PESIT_PARAM_FILE_NAME_ORIG.
        // if the custom filename is not blank then set the type attribute to
        // PESIT_PARAM_FILE_NAME_CUSTOM.
        String fileNameType = !StringUtils.isBlank(ep.getCustomFilename())
                ? ProfileConstant.PESIT_PARAM_FILE_NAME_CUSTOM.getValue()
                : ProfileConstant.PESIT_PARAM_FILE_NAME_ORIG.getValue();

        fileNameElement.addAttribute(ProfileConstant.TYPE.getValue(), fileNameType);

        // <customFileName>A custom name for the file to be transferred with.
        // </customFileName>
        if (fileNameType.equals(ProfileConstant.PESIT_PARAM_FILE_NAME_CUSTOM.getValue())) {
            fileNameElement.add(util.createCopElement(ProfileConstant.CUSTOM_FILE_NAME,
                    !StringUtils.isBlank(ep.getCustomFilename()) ? ep.getCustomFilename() : ""));
        }

        pesitParameters.add(fileNameElement);

        // General parameters go in before the advanced ones. The parameters element is attached to
        // the transport element only after it is filled.
        addPeSITClientGeneralParams(ep, pesitParameters);
        addPeSITAdvancedParameters(ep, pesitParameters);
        transportElement.add(pesitParameters);
    }

    /**
     * Create and add PeSIT Polling Parameters to the element specific to PeSIT POlling.
     *
     * @param ep
     *            This is the PesitPollingExchangePoint we are reading the settings
     *            from.
     * @param transportElement
     *            This is the transport element node we are going to add the
     *            elements to.
     */
    private void addPeSITPollingParameters(PesitPollingExchangePoint ep, Element transportElement) {

        // These parameters explicitly set up for polling and send in the polling message.
        Element pesitParameters = util.createCopElement(ProfileConstant.PESIT_PARAMETERS);

        // <fileName> File name to be sent back as the polling file name in the polling
        // message. This is required by the server to figure out which file it is being asked
        // for and doesn't have anything to do with the actual received file name. </fileName>
        pesitParameters.add(util.createCopElement(ProfileConstant.FILE_NAME,
                !StringUtils.isBlank(ep.getFilename()) ? ep.getFilename() : ""));

        // Polling points share the general and advanced parameter helpers with client points,
        // because they are passed as a PesitExchangePoint.
        addPeSITClientGeneralParams(ep, pesitParameters);
        addPeSITAdvancedParameters(ep, pesitParameters);
        transportElement.add(pesitParameters);
    }

    /**
     * Create and add PeSIT Client General Parameters to the element.
     *
     * @param ep
     *            This is the PesitExchangePoint we are reading the settings
     *            from.
     * @param pesitParameters
     *            This is the PeSIT parameters element we are going to add the
     *            elements and attributes to.
     */
    private void addPeSITClientGeneralParams(PesitExchangePoint ep, Element pesitParameters) {

        // <message>The message to be delivered to the remote server.</message>
        pesitParameters.add(util.createCopElement(ProfileConstant.MESSAGE,
                !StringUtils.isBlank(ep.getServiceParam()) ? ep.getServiceParam() : ""));

        // <enableAcks>acknowledgement requirement. </enableAcks>
        pesitParameters.addAttribute(ProfileConstant.EXPECT_ACKS.getValue(), String.valueOf(ep.isEnableAcks()));

        // <supportNegativeAcknowledgement> negative acknowledgementrequirement. </supportNegativeAcknowledgement>
        pesitParameters.addAttribute(ProfileConstant.SUPPORT_NACKS.getValue(),
                String.valueOf(ep.getSupportNegativeAcknowledgement()));

        // <dataEncoding>
        pesitParameters.addAttribute(ProfileConstant.ENCODING_TYPE.getValue(),
                ep.getDataEncoding() == 0 ? ProfileConstant.TEXT_ATT.getValue()
                        : ProfileConstant.BINARY_ATT.getValue());

        // <recordFormat>
        pesitParameters.addAttribute(ProfileConstant.RECORD_FORMAT.getValue(),
                ep.getRecordFormat() == 0 ? ProfileConstant.FIXED_ATT.getValue()
                        : ProfileConstant.VARIABLE_ATT.getValue());

        // <recordLength> The maximum permitted record length.</recordLength>
        pesitParameters.addAttribute(ProfileConstant.RECORD_LENGTH.getValue(), String.valueOf(ep.getRecordLength()));

        // <compression>
        pesitParameters.addAttribute(ProfileConstant.COMPRESSION.getValue(),
                getPesitCompression(ep.getCompressionType()));

        // <priority>
        pesitParameters.addAttribute(ProfileConstant.PRIORITY.getValue(), getPesitPriority(ep.getPriority()));

        // <fileType> File type for the transferred file/files.
        pesitParameters.addAttribute(ProfileConstant.FILE_TYPE.getValue(), String.valueOf(ep.getFileType()));
    }

  /**
   * Builds the PeSIT advanced parameters. When isCommunityExportAsPartner is true, nothing is
   * exported: the element is built, including the buffer and sync point attributes below, but it
   * is never attached to pesitParameters.
   */
  private void addPeSITAdvancedParameters(PesitExchangePoint ep, Element pesitParameters) {
    Element pesitAdvancedParameters = util.createCopElement(PESIT_ADVANCED_PARAMETERS);
    pesitAdvancedParameters.addAttribute(PESIT_BUFFER_SIZE.getValue(),
        String.valueOf(ep.getBufferSize()));
    pesitAdvancedParameters.addAttribute(PESIT_KB_PER_SYNC_POINT.getValue(),
        String.valueOf(ep.getKbPerSyncPoint()));
    pesitAdvancedParameters.addAttribute(PESIT_MAX_OUTSTANDING_SYNC_POINTS.getValue(),
        String.valueOf(ep.getMaxOutstandingSyncPoints()));

    if (!isCommunityExportAsPartner) {
      pesitAdvancedParameters.addAttribute(PESIT_READ_TIMEOUT.getValue(),
          String.valueOf(ep.getReadTimeout().toSeconds()));
      pesitAdvancedParameters.addAttribute(PESIT_CONNECTION_TIMEOUT.getValue(),
          String.valueOf(ep.getConnectionTimeoutSecs()));
      pesitAdvancedParameters.addAttribute(PESIT_TRANSFER_TIMEOUT.getValue(),
          String.valueOf(ep.getTransferTimeoutSecs()));
      pesitAdvancedParameters.addAttribute(PESIT_NETWORK_TIMEOUT.getValue(),
          String.valueOf(ep.getNetworkTimeoutSecs()));
      pesitAdvancedParameters.addAttribute(PESIT_PROTOCOL_TIMEOUT.getValue(),
          String.valueOf(ep.getProtocolTimeoutSecs()));
      pesitAdvancedParameters.addAttribute(PESIT_TCP_NO_DELAY.getValue(),
          String.valueOf(ep.isTcpNoDelay()));

      // Allocation size percentage does not apply to pesit polling exchange points
      if (!PesitPollingExchangePoint.TRANSPORT_TYPE.equals(ep.getTransportType())) {
        pesitAdvancedParameters.addAttribute(PESIT_ALLOCATION_SIZE_PERCENTAGE.getValue(),
            String.valueOf(ep.getAllocationSizePercentage()));
      }

      // Server will only export this subsection if it is not a community
      // export.
      pesitParameters.add(pesitAdvancedParameters);
    }
  }

  /**
   * Maps the stored PeSIT priority code to its profile value: 0 is high, 1 is medium and 2 is low.
   * Any other code, negative ones included, falls back to medium rather than failing the export.
   */
  private String getPesitPriority(int priority) {

    switch (priority) {
      case 0 : {
        return HIGH.getValue();
      }
      case 1 : {
        return MEDIUM.getValue();
      }
      case 2 : {
        return LOW.getValue();
      }
      default : {
        return MEDIUM.getValue();
      }
    }
  }

  /**
   * Maps the compression code: 0 is none, 1 is horizontal, 2 is vertical and 3 is both. Any other
   * code is exported as none.
   */
  private String getPesitCompression(int compression) {
    switch (compression) {
      case 0 : {
        return COMPRESSION_NONE.getValue();
      }
      case 1 : {
        return COMPRESSION_HORIZ.getValue();
      }
      case 2 : {
        return COMPRESSION_VERT.getValue();
      }
      case 3 : {
        return COMPRESSION_BOTH.getValue();
      }
      default : {
        return COMPRESSION_NONE.getValue();
      }
    }
  }

  /**
   * Adds a reference from a transport to its embedded server. The reference text is the server
   * name, a colon and the listening address, for example "s1:4080" for a server named s1 on port
   * 4080.
   */
  protected void addTransportsServerRef(ServerExchangePoint ep, Element transportElement) {
    ServerSettings serverSettings = ep.getServerSettings();
    boolean useGlobal = false;

    // With no server settings there is nothing to reference. A warning is logged and the transport
    // element is left without a server reference.
    if (serverSettings == null) {
      logger
          .warn("Unable to find embedded server referenced by exchange point:" + ep.getFriendlyName()
              + ".  Cannot add server settings identifier.");

      return;
    }

    // Flag the reference as global when the exchange point is hosted by the
    // global HTTP or SMTP server
    if (ep instanceof HttpServerExchangePoint
        && ((HttpServerExchangePoint) ep).getServerSettings()
            .equals(HttpServerSettings.getGlobalInstance())
        || ep instanceof SmtpServerExchangePoint
            && ((SmtpServerExchangePoint) ep).getServerSettings()
                .equals(SmtpServerSettings.getGlobalInstance())) {
      useGlobal = true;
    }

    Element transportServerRef = util.createCopElement(SERVER_SETTINGS_ID);
    // The global flag is always written, as "true" or "false", so an importer never has to assume
    // a default.
    transportServerRef.addAttribute(USE_GLOBAL.getValue(), String.valueOf(useGlobal));

    // X.25 and ISDN servers are identified by the local NUA or listen MSN,
    // all others by the local port
    if (ep.getServerSettings().getNetworkSettings() instanceof X25ServerNetworkSettings) {
      X25ServerNetworkSettings x25sns = (X25ServerNetworkSettings) ep.getServerSettings()
          .getNetworkSettings();
      transportServerRef.addText(ep.getServerSettings().getName() + ":" + x25sns.getLocalNUA());
    } else if (ep.getServerSettings().getNetworkSettings() instanceof IsdnServerNetworkSettings) {
      IsdnServerNetworkSettings isdnSns = (IsdnServerNetworkSettings) ep.getServerSettings()
          .getNetworkSettings();
      transportServerRef.addText(ep.getServerSettings().getName() + ":" + isdnSns.getListenMSN());
    } else {
      transportServerRef.addText(
          ep.getServerSettings().getName() + ":" + ep.getServerSettings().getLocalPort());
    }

    transportElement.add(transportServerRef);
  }

  /**
   * Transport servers are never exported for an export as party, or when both the trading and the
   * integration modules are turned off.
   */
  protected void buildTransportServersElement() {
    if (!isCommunityExportAsPartner && (trading || integration)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Exporting transport servers elements.");
      }

      Element transportServers = util.createCopElement(TRANSPORT_SERVERS);

      Element trustedTransportCerts = addFtpTrustedCerts();

      addMllpTrustedCerts(transportServers, trustedTransportCerts);

      // Without a party, export the servers of the integration exchange points
      if (party == null) {
        // If reading the integration exchange points fails, the failure is only logged. Servers
        // already added are kept and the rest of the profile is still built.
        try {
          for (final ExchangePoint ep : getIntegrationExchangePoints()) {
            Element transportServer = null;

            // Exchange point types without an embedded server give null and are skipped.
            final ServerSettings serverSettings = getServerSettings(ep.getTransportType(), ep);

            if (serverSettings != null) {
              transportServer = buildTransportServerElement(serverSettings);
            }

            if (transportServer != null) {
              transportServers.add(transportServer);
            }
          }
        } catch (ExchangePointManagerException e) {
          logger
              .warn("Error retrieving integration consumer transport servers: " + e.getMessage(), e);
        }
      } else {
        // With a party, a server is exported only if it is used by a module that this export
        // includes. For example, a server used only by trading is left out when trading is false.
        for (ServerSettings serverSettings : party.getServerSettingsReferencedByParty()) {
          Element transportServer = null;

          if ((serverSettings.isUsedByIntegration() && integration)
              || (serverSettings.isUsedByTrading() && trading)) {
            transportServer = buildTransportServerElement(serverSettings);
          }

          if (transportServer != null) {
            transportServers.add(transportServer);
          }
        }
      }

      // The wrapper is attached only when at least one server was added, so the profile never
      // holds an empty transport servers element.
      if (transportServers.hasContent()) {
        organizationProfileElement.add(transportServers);
      }
    }
  }

  /**
   * Get the server for a transport exchange point, or null if its type has no embedded server.
   */
  private ServerSettings getServerSettings(final String type, final ExchangePoint ep) {

    // Only the exchange point types below carry embedded server settings; every other type
    // returns null, as does the global HTTP server, which a pickup references as global. Each cast
    // assumes the transport type string matches the exchange point class.
    ServerSettings serverSettings = null;

    if (FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((FtpEmbeddedServerExchangePoint) ep).getServerSettings();

    } else if (SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((SftpEmbeddedServerExchangePoint) ep).getServerSettings();

    } else if (PesitServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((PesitServerExchangePoint) ep).getServerSettings();

    } else if (PesitTLSServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((PesitTLSServerExchangePoint) ep).getServerSettings();

    } else if (ApiServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((ApiServerExchangePoint) ep).getServerSettings();

    } else if (PluggableServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((PluggableServerExchangePoint) ep).getServerSettings();

    } else if (MllpServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((MllpServerExchangePoint) ep).getServerSettings();

    } else if (MllpTlsServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((MllpTlsServerExchangePoint) ep).getServerSettings();

    } else if (HttpServerExchangePoint.TRANSPORT_TYPE.equals(type) || HttpsServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((HttpServerExchangePoint) ep).getServerSettings();
      serverSettings = serverSettings != null && serverSettings.isGlobal() ? null : serverSettings;
    }

    return serverSettings;
  }

  /**
   * Dispatches on the server type string. Each cast assumes the settings object is of the class
   * that belongs to that type. An unrecognised type is logged and gives null, which callers skip,
   * and the common server attributes are added only for recognised types.
   */
  protected Element buildTransportServerElement(ServerSettings serverSettings) {
    Element transportServer = util.createCopElement(TRANSPORT_SERVER);

    if (serverSettings.getServerType().equals("HTTP")
        || serverSettings.getServerType().equals("HTTPS")
        || serverSettings.getServerType().equals("API_HTTP")) {
      buildHttpTransportServer((HttpServerSettings) serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("SMTP")) {
      buildSmtpTransportServer((SmtpServerSettings) serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("BUNDLED_FTP")
        || serverSettings.getServerType().equals("EMBEDDED_FTP")) {
      buildFtpTransportServer((FtpServerSettings) serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("EMBEDDED_SSH")
        || serverSettings.getServerType().equals("BUNDLED_SSH")) {
      buildSftpTransportServer((SshServerSettings) serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("OFTP")
        || serverSettings.getServerType().equals("OFTPTLS")
        || serverSettings.getServerType().equals("OFTPX25")
        || serverSettings.getServerType().equals("OFTPISDN")) {
      buildOftpTransportServer((OftpServerSettings) serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("PESIT") || serverSettings.getServerType().equals("PESITTLS")) {
      buildPesitTransportServer((PesitServerSettings) serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("PLUGGABLE_SERVER")) {
      buildPluggableServerTransportServer((PluggableServerSettings)serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("B2Bi_SERVER")) {
      buildB2BiTransportServer((B2BiServerSettings)serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("MLLP_SERVER")) {
      buildMllpTransportServer((MllpServerSettings)serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("MLLPTLS")) {
      buildMllpTlsTransportServer((MllpTlsServerSettings)serverSettings, transportServer);

    } else {
      logger.warn("Unable to export transport server, servername: " + serverSettings.getName()
              + ", port: " + serverSettings.getLocalPort());
      // unknown ServerSettings type. Do not export it.
      return null;
    }

    // Common attributes are added after the type-specific ones, and only when a type branch
    // matched.
    addTransportServerCommon(transportServer, serverSettings);

    return transportServer;
  }

  /**
   * Writes the SMTP backlog, domain and remote host and port as child elements, then returns the
   * same element it was given.
   */
  private Element buildSmtpTransportServer(SmtpServerSettings serverSettings,
      Element transportServer) {
    transportServer
        .add(util.createCopElement(BACK_LOG, Integer.valueOf(serverSettings.getBacklog())));
    transportServer.add(util.createCopElement(DOMAIN, serverSettings.getDomain()));

    transportServer.add(util.createCopElement(REMOTE_HOST, serverSettings.getRemoteHost()));
    transportServer
        .add(util.createCopElement(REMOTE_PORT, Integer.valueOf(serverSettings.getRemotePort())));

    return transportServer;
  }

  /**
   * This method will export available SSL ciphers and the ciphers selected on the server settings
   */
  private void exportSSLCipherSuites(List<RestrictedAvailableCipherSuite> availableSSLCiphers,
      String[] selectedSSLCiphers, Element transportServer) {

    // Export Restricted Available SSL Ciphers
    Element availableSSLCiphersElement = util.createCopElement(RESTRICTED_AVAILABLE_SSL_CIPHER_SUITES);
    // The whole restricted list of available suites is exported next to the selected ones, so the
    // receiving side sees both the choices and the selection.
    for (RestrictedAvailableCipherSuite availableSSLCipherSuiteString : availableSSLCiphers) {
      availableSSLCiphersElement
          .add(util.createCopElement(NAME_SSL_CIPHER_SUITES,
              String.valueOf(availableSSLCipherSuiteString.getCipherSuitesName())));
    }
    transportServer.add(availableSSLCiphersElement);

    // Export the selected SSL cipher suites
    Element selectedSSLCiphersElement = util.createCopElement(SELECTED_SSL_CIPHER_SUITES);
    // selectedSSLCiphers must not be null, because the for-each loop would throw a
    // NullPointerException. An empty array gives an empty selected element.
    for (String selectedSSLCiphersString : selectedSSLCiphers) {
      selectedSSLCiphersElement.add(util.createCopElement(NAME_SSL_CIPHER_SUITES.getValue(),
          String.valueOf(selectedSSLCiphersString)));
    }
    transportServer.add(selectedSSLCiphersElement);
  }

  private void exportSSHCiphers(List<RestrictedAvailableCiphers> availableSSHCiphers,
      String[] selectedSSHCiphers, Element transportServer) {
    // Export Restricted Available SSH Ciphers
    Element availableSSHCiphersElement = util.createCopElement(RESTRICTED_AVAILABLE_SSH_CIPHERS);
    for (RestrictedAvailableCiphers availableSSHCipherSuiteString : availableSSHCiphers) {
      availableSSHCiphersElement.add(util.createCopElement(NAME_SSH_CIPHERS,
          String.valueOf(availableSSHCipherSuiteString.getCipherSuitesName())));
    }

    transportServer.add(availableSSHCiphersElement);

    // Export the selected SSH ciphers
    Element selectedSSHCiphersElement = util.createCopElement(SELECTED_SSH_CIPHERS);
    // As with SSL suites, the selected array must not be null, and an empty array yields an empty
    // element.
    for (String selectedSSHCiphersString : selectedSSHCiphers) {
      selectedSSHCiphersElement.add(util.createCopElement(NAME_SSH_CIPHERS,
          String.valueOf(selectedSSHCiphersString)));
    }
    transportServer.add(selectedSSHCiphersElement);

  }

  private Element buildHttpTransportServer(HttpServerSettings serverSettings,
      Element transportServer) {

    transportServer.addAttribute(MIN_THREADS.getValue(),
        String.valueOf(serverSettings.getMinThreads()));
    transportServer.addAttribute(MAX_THREADS.getValue(),
        String.valueOf(serverSettings.getMaxThreads()));

    // Integer division drops the remainder: 2500 ms is exported as 2, and any value under 1000 ms
    // is exported as 0.
    int lingerTimeInMS = serverSettings.getMaxLingerTimeMs();

    // export as seconds, an infinite linger time (-1) is kept as -1
    transportServer.addAttribute(LINGER_TIME_SECONDS.getValue(),
        String.valueOf(-1 == lingerTimeInMS ? -1 : lingerTimeInMS / 1000));
    transportServer.addAttribute(RESTARTABLE_MIN_BYTES.getValue(),
        String.valueOf(serverSettings.getRestartableMinBytes()));
    transportServer.addAttribute(TEMP_FILE_MINUTES_TO_LIVE.getValue(),
        String.valueOf(serverSettings.getTempFileTimeToLiveMins()));

    // If HTTPS then add SSL settings.
    if (serverSettings.getServerType().equals("HTTPS")) {
      addSocketSecurityElement(transportServer, serverSettings.getCredentials(),
          serverSettings.getId().toString(), true);
      transportServer.addAttribute(OVERRIDE_SSL.getValue(),
          String.valueOf(((HttpsServerSettings) serverSettings).isOverrideSSL()));
      ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
      String[] selectedSSLCiphers = ((HttpsServerSettings) serverSettings).getCiphersAsArray();

      exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportServer);
    }

    return transportServer;
  }

  /**
   * Thread counts are written for every OFTP variant. The remaining elements depend on the server
   * type, and a type not listed here gets only the thread counts.
   */
  protected void buildOftpTransportServer(OftpServerSettings serverSettings,
      Element transportServer) {

    transportServer.addAttribute(MIN_THREADS.getValue(),
        String.valueOf(serverSettings.getMinThreads()));
    transportServer.addAttribute(MAX_THREADS.getValue(),
        String.valueOf(serverSettings.getMaxThreads()));

    if ("OFTP".equals(serverSettings.getServerType())
            || "OFTPTLS".equals(serverSettings.getServerType())) {

      addOftpTcpTransportServerElements((OftpTcpServerSettings) serverSettings, transportServer);

    } else if ("OFTPX25".equals(serverSettings.getServerType())) {

      addOftpX25TransportServerElements((OftpX25ServerSettings) serverSettings, transportServer);

    } else if ("OFTPISDN".equals(serverSettings.getServerType())) {

      addOftpIsdnTransportServerElements((OftpIsdnServerSettings) serverSettings, transportServer);
    }
  }

  protected Element addOftpTcpTransportServerElements(OftpTcpServerSettings serverSettings,
      Element transportServer) {

    // USE_TLS is true only for OFTPTLS. A plain OFTP server gets "false" and no security or cipher
    // elements.
    transportServer.addAttribute(USE_TLS.getValue(),
        String.valueOf(serverSettings.getServerType().equals("OFTPTLS")));

    if (serverSettings.getServerType().equals("OFTPTLS")) {

      addSocketSecurityElement(transportServer, serverSettings.getCredentials(),
          serverSettings.getId().toString());
      transportServer.addAttribute(OVERRIDE_SSL.getValue(),
          String.valueOf(((OftpTLSServerSettings) serverSettings).isOverrideSSL()));

      ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers =
          RestrictedAvailableCipherSuite.getAll();
      String[] selectedSSLCiphers = ((OftpTLSServerSettings) serverSettings).getCiphersAsArray();

      exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportServer);
    }

    // The return value is always null; all output is added directly to transportServer.
    return null;
  }

  protected Element addOftpX25TransportServerElements(OftpX25ServerSettings serverSettings,
      Element transportServer) {
    return null;
  }

  protected Element addOftpIsdnTransportServerElements(OftpIsdnServerSettings serverSettings,
      Element transportServer) {
    return null;
  }

  private void buildPesitTransportServer(PesitServerSettings serverSettings,
      Element transportServer) {
    transportServer.addAttribute(MIN_THREADS.getValue(),
            String.valueOf(serverSettings.getMinThreads()));
    transportServer.addAttribute(MAX_THREADS.getValue(),
            String.valueOf(serverSettings.getMaxThreads()));
    // USE_TLS is true only for PESITTLS, and only that type gets the socket security, override and
    // cipher elements below.
    transportServer.addAttribute(USE_TLS.getValue(),
            String.valueOf(serverSettings.getServerType().equals("PESITTLS")));
    transportServer.addAttribute(IS_INTEGRATION_ATT.getValue(), String.valueOf(serverSettings.isIntegration()));

    if (serverSettings.getServerType().equals("PESITTLS")) {
      addSocketSecurityElement(transportServer, serverSettings.getCredentials(),
              serverSettings.getId().toString());
      addOverrideSSL((PesitTLSServerSettings) serverSettings, transportServer);
      addSSLCipherSuites((PesitTLSServerSettings) serverSettings, transportServer);
    }
  }

    /**
     * Writes the class name attribute, then one PARAM with NAME and VALUE children for each
     * settings entry, in the map's iteration order. An empty map still adds an empty PARAMETERS
     * element, unlike bind addresses.
     */
    private void buildPluggableServerTransportServer(PluggableServerSettings serverSettings,
                                                    Element transportServer) {
        transportServer.addAttribute(ProfileConstant.CLASS_NAME.getValue(), serverSettings.getClassName());

        Element parameters = util.createCopElement(ProfileConstant.PARAMETERS);
        for (Map.Entry<String, String> e : serverSettings.getSettings().entrySet()) {
            // Create the param element
            Element parameter = util.createCopElement(ProfileConstant.PARAM);

            // add the name and value subelements
            parameter.add(util.createCopElement(ProfileConstant.NAME, e.getKey()));
            parameter.add(util.createCopElement(ProfileConstant.VALUE, e.getValue()));

            parameters.add(parameter);
        }
        transportServer.add(parameters);
    }


    /**
     * Adds sftp specific data to transportServer element.
     * 
     * @param serverSettings the sftp server settings to export
     * @param transportServer the transport server to add the details to
     */
    protected void buildSftpTransportServer(SshServerSettings serverSettings,
                                            Element transportServer) {
        transportServer.addAttribute(ProfileConstant.MAX_CONNECTIONS.getValue(),
                                     String.valueOf(serverSettings.getMaxConnections()));

        transportServer.addAttribute(ProfileConstant.MAX_AUTHETICATIONS.getValue(),
                                     String.valueOf(serverSettings.getMaxAuthentications()));

        transportServer.addAttribute(ProfileConstant.SESSION_TIMEOUT_SECONDS.getValue(),
                                     String.valueOf(serverSettings.getSessionTimeoutSecs()));

        transportServer.add(util.createCopElement(ProfileConstant.REMOTE_HOST,
                                               serverSettings.getRemoteHost()));

        transportServer.add(util.createCopElement(ProfileConstant.REMOTE_PORT,
                                               Integer.valueOf(serverSettings.getRemotePort())));

        transportServer.add(util.createCopElement(ProfileConstant.NAMESPACE, serverSettings.getNamespace()));

        // Authentication
        Element authentication = util.createCopElement(ProfileConstant.AUTHENTICATION);

        authentication.addAttribute(ProfileConstant.PASSWORD_AUTH.getValue(),
                                    String.valueOf(serverSettings.getPasswordAuthentication()));

        authentication.addAttribute(ProfileConstant.PUBLIC_KEY_AUTH.getValue(),
                                    String.valueOf(serverSettings.getPublicKeyAuthentication()));

        authentication.addAttribute(ProfileConstant.HOST_BASED_AUTH.getValue(),
                                    String.valueOf(serverSettings.getHostBasedKeyAuthentication()));

        transportServer.add(authentication);

        transportServer.addAttribute(ProfileConstant.OVERRIDE_SSH.getValue(),
                                     String.valueOf(serverSettings.isOverrideSSH()));

        transportServer.addAttribute(ProfileConstant.ALLOW_UPLOAD_ON_DELIVERY_EXCHANGE.getValue(),
                                     String.valueOf(serverSettings.isAllowUploadOnDelExchange()));

        // Cipher export failures of any kind are only logged, so the keys and home directory below
        // are still exported.
        try {
            // Export the cipher list and currently selected ciphers
            ArrayList<RestrictedAvailableCiphers> availableSSHCiphers = RestrictedAvailableCiphers.getAll();
            // The selected ciphers are exported next to the full available list so both are kept
            // in the profile.
            String[] selectedSSHCiphers = serverSettings.getCiphersAsArray();
            exportSSHCiphers(availableSSHCiphers, selectedSSHCiphers, transportServer);
        } catch (Exception e) {
            logger.error("Error while exporting SSH Ciphers", e);
        }


        // The path is built before the try so the warning at the catch can name the file that
        // could not be read.
        File sshKeysDir = FileRegistryHelper.getInstance().getKeysDir(true);
        // Export DSA key (if needed)
        String path = sshKeysDir.toString() + File.separator + serverSettings.getDSAKeyName();

        try {
            // A key type of "none" writes no key element. A "new" key is generated first, but only
            // when PeerNetworkUtil.isOperational() is true. Otherwise the existing file is read
            // and may not be there yet.
            if (!serverSettings.getDSAKeyType().equals("none")) {
                if (serverSettings.getDSAKeyType().equals("new")
                        && PeerNetworkUtil.isOperational()) {
                    // if we have a new DSA key, then we
                    // will be creating it
                    SshKeyFileGenerator sshKeyFileGenerator = new SshKeyFileGenerator(serverSettings);
                    // Generating here means the extraction just below finds the freshly written
                    // file.
                    sshKeyFileGenerator.createSshKeyFiles("New DSA Key");
                }

                // Throws SshKeyException if the file cannot be read. The DSA and RSA blocks share
                // one try, so a DSA failure also skips the RSA key.
                String keyString = SshKeyUtil.extractKeyFromFile(path, false);

                Element dsaKey = util.createCopElement(ProfileConstant.SERVER_PRIVATE_DSA_KEY, keyString);

                // add details
                dsaKey.addAttribute(ProfileConstant.SERVER_PRIVATE_DSA_KEY_NAME.getValue(),
                                    serverSettings.getDSAKeyName());

                dsaKey.addAttribute(ProfileConstant.SERVER_DSA_TYPE.getValue(),
                                    serverSettings.getDSAKeyType());

                // Key length is written as a decimal string, for example 2048 becomes "2048".
                dsaKey.addAttribute(ProfileConstant.SERVER_DSA_KEY_STRENGTH.getValue(),
                                    String.valueOf(serverSettings.getDSAKeyLength()));

                // Add the DSA key element
                transportServer.add(dsaKey);
            }

            // Export RSA key (if needed)

            if (!serverSettings.getRSAKeyType().equals("none")) {
                // Same rule as for DSA: "none" skips the key, and "new" generates it only when the
                // peer network is operational.
                if (serverSettings.getRSAKeyType().equals("new")
                        && PeerNetworkUtil.isOperational()) {
                    // if we have a new RSA key, then we
                    // will be creating it
                    SshKeyFileGenerator sshKeyFileGenerator = new SshKeyFileGenerator(serverSettings);
                    sshKeyFileGenerator.createSshKeyFiles("New RSA Key");
                }

                // Reassigned before reading, so the warning below names the RSA file if that read
                // is the one that fails.
                path = sshKeysDir.toString() + File.separator + serverSettings.getRSAKeyName();

                String keyString = SshKeyUtil.extractKeyFromFile(path, false);

                Element rsaKey = util.createCopElement(ProfileConstant.SERVER_PRIVATE_RSA_KEY, keyString);

                // add details
                rsaKey.addAttribute(ProfileConstant.SERVER_PRIVATE_RSA_KEY_NAME.getValue(),
                                    serverSettings.getRSAKeyName());

                rsaKey.addAttribute(ProfileConstant.SERVER_RSA_TYPE.getValue(),
                                    serverSettings.getRSAKeyType());

                rsaKey.addAttribute(ProfileConstant.SERVER_RSA_KEY_STRENGTH.getValue(),
                                    String.valueOf(serverSettings.getRSAKeyLength()));

                // Add the RSA key element
                transportServer.add(rsaKey);
            }

        } catch (SshKeyException e) {
            // Missing keys are recorded as a warning instead of failing the export. The profile is
            // still produced, just without the keys that were not read.
            details.warn("Unable to find key file: " + path
                    + ".  This key file is "
                    + "created when the first Trading Engine node is started.  Add and start a TE node, then try "
                    + "exporting the profile again, to include the keys.", e);
        }

        // Runs whether or not the keys were exported.
        storeTransportUsersHomeDirectoryElement(serverSettings);
    }


    /**
     * Adds ftp specific data to transportServer element.
     * 
     * @param serverSettings the ftp server settings to export
     * @param transportServer The transport server to add the details to.
     */
    protected void buildFtpTransportServer(FtpServerSettings serverSettings,
                                           Element transportServer) {
        // add attributes
        transportServer.addAttribute(ProfileConstant.MAX_CONNECTIONS.getValue(),
                                     String.valueOf(serverSettings.getMaxConnections()));

        // The read timeout is exported in whole seconds.
        transportServer.addAttribute(ProfileConstant.READ_TIMEOUT_SECONDS.getValue(),
                                     String.valueOf(serverSettings.getReadTimeout().toSeconds()));

        // add element fields
        transportServer.add(util.createCopElement(ProfileConstant.REMOTE_HOST,
                                                  serverSettings.getRemoteHost()));

        transportServer.add(util.createCopElement(ProfileConstant.REMOTE_PORT,
                                                  Integer.valueOf(serverSettings.getRemotePort())));

        transportServer.add(util.createCopElement(ProfileConstant.NAMESPACE,
                                                  serverSettings.getNamespace()));

        transportServer.add(util.createCopElement(ProfileConstant.PASSIVE_PORTS,
                                                  serverSettings.getPassivePorts()));

        // The SSL flags are written as child elements here, while the SFTP override flag is an
        // attribute.
        transportServer.add(util.createCopElement(ProfileConstant.USE_IMPLICIT_SSL,
                                                  Boolean.valueOf(serverSettings.isImplicitSSL())));
        transportServer.add(util.createCopElement(ProfileConstant.OVERRIDE_SSL,
                                                  Boolean.valueOf(serverSettings.isOverrideSSL())));
        // Client auth, personal certificate and certificate references come before the cipher
        // lists, matching the MLLP TLS order.
        addTransportServerClientAuth(serverSettings, transportServer);
        addSSLPersonalCertificate(serverSettings, transportServer);
        addTransportServerCertRefs(serverSettings, transportServer);

        // Export the cipher list and currently selected ciphers
        ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
        String[] selectedSSLCiphers = serverSettings.getCiphersAsArray();
        exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportServer);

        storeTransportUsersHomeDirectoryElement(serverSettings);
    }

    /**
     * B2Bi exports only the thread range attributes. Nothing else from these settings is written.
     */
    private void buildB2BiTransportServer(B2BiServerSettings serverSettings,
                                          Element transportServer) {
        transportServer.addAttribute(ProfileConstant.MIN_THREADS.getValue(),
                String.valueOf(serverSettings.getMinThreads()));

        transportServer.addAttribute(ProfileConstant.MAX_THREADS.getValue(),
                String.valueOf(serverSettings.getMaxThreads()));

    }

    private void buildMllpTransportServer(MllpServerSettings serverSettings,
                                          Element transportServer) {
        buildCommonMllpServerElement(serverSettings, transportServer);
    }

    /**
     * The TLS variant writes everything plain MLLP does first, then the SSL override, certificates
     * and cipher suites.
     */
    private void buildMllpTlsTransportServer(MllpTlsServerSettings serverSettings,
                                             Element transportServer) {
        buildCommonMllpServerElement(serverSettings, transportServer);

        transportServer.add(util.createCopElement(ProfileConstant.OVERRIDE_SSL,
                                                  Boolean.valueOf(serverSettings.isOverrideSSL())));

        addTransportServerClientAuth(serverSettings, transportServer);
        addSSLPersonalCertificate(serverSettings, transportServer);
        addTransportServerCertRefs(serverSettings, transportServer);

        // Export the cipher list and currently selected ciphers
        ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
        String[] selectedSSLCiphers = serverSettings.getCiphersAsArray();
        exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportServer);
    }

    private void buildCommonMllpServerElement(MllpServerSettings serverSettings,
                                              Element transportServer) {
        // The block characters are passed as boxed byte values, not as characters.
        transportServer.add(util.createCopElement(ProfileConstant.END_BLOCK_CHARACTER,
                                                  Byte.valueOf(serverSettings.getEndBlockCharacter())));

        transportServer.add(util.createCopElement(ProfileConstant.START_BLOCK_CHARACTER,
                                                  Byte.valueOf(serverSettings.getStartBlockCharacter())));

        transportServer.add(util.createCopElement(ProfileConstant.MAX_THREADS,
                                                  Integer.valueOf(serverSettings.getMaxThreads())));

        transportServer.add(util.createCopElement(ProfileConstant.MIN_THREADS,
                                                  Integer.valueOf(serverSettings.getMinThreads())));

        transportServer.add(util.createCopElement(ProfileConstant.ACKNOWLEDGEMENT_MODE,
                                                  serverSettings.getAcknowledgementMode()));
    }


    /**
     * Fields shared by all server types: name, type, read timeout in seconds and local port. It
     * then adds the DMZ element, the bind addresses when there are any, and the network settings
     * when there are any.
     */
    protected void addTransportServerCommon(Element transportServer, ServerSettings serverSettings) {
        // add attributes
        transportServer.addAttribute(ProfileConstant.NAME.getValue(),
                                     serverSettings.getName());
        transportServer.addAttribute(ProfileConstant.TYPE.getValue(),
                                     serverSettings.getServerType());
        transportServer.addAttribute(ProfileConstant.READ_TIMEOUT_SECONDS.getValue(),
                                     String.valueOf(serverSettings.getReadTimeout().toSeconds()));

        // add element fields
        transportServer
                .add(util.createCopElement(ProfileConstant.LOCAL_PORT,
                                           Integer.valueOf(serverSettings.getLocalPort())));

        addDMZ(transportServer, serverSettings);
        addBindAddresses(serverSettings, transportServer);
        addNetworkSettings(serverSettings.getNetworkSettings(), transportServer);
    }

    /**
     * A dmz element is always added, even with forwarding disabled. In that case it carries only
     * the port forwarding flag and, if one is set, the zone.
     */
    protected void addDMZ(Element transportElement, final ForwardingTarget forwardingTarget) {
        Element dmz = util.createCopElement(ProfileConstant.DMZ);
        addDMZPorts(forwardingTarget, dmz);
        addDMZZone(forwardingTarget, dmz);

        // add the dmz element to the server element
        transportElement.add(dmz);
    }

    /**
     * Adds the port forwarding settings of the target to the dmz element. When forwarding is enabled,
     * the from-port of every forwarding rule is exported as a PORTS/PORT entry, and the security
     * termination, IP checking and partner IP match settings are added as dmz attributes.
     *
     * @param forwardingTarget What to report on. Must not be null.
     * @param dmz the dmz element to add the settings to
     */
    protected void addDMZPorts(final ForwardingTarget forwardingTarget, final Element dmz) {
        // Read once so the flag attribute and the branch below use the same value.
        final boolean enablePortForwarding = forwardingTarget.isForwardingEnabled();

        dmz.addAttribute(ProfileConstant.PORT_FORWARDING.getValue(),
                String.valueOf(enablePortForwarding));

        if (enablePortForwarding) {
            final Element ports = util.createCopElement(ProfileConstant.PORTS);

            // Sorted rules keep the exported port order stable between exports of the same
            // settings.
            for (final PartialForwardingRule pfr : forwardingTarget.getSortedForwardingRules()) {
                ports.add(util.createCopElement(ProfileConstant.PORT, Integer.valueOf(pfr.getFromPort())));
            }

            // With forwarding on but no rules, PORTS is left out rather than written empty. The
            // three flags below are still added.
            if (ports.hasContent()) {
                dmz.add(ports);
            }

            dmz.addAttribute(ProfileConstant.DMZ_ENABLE_SECURITY_TERMINATION.getValue(),
                    String.valueOf(forwardingTarget.isSecurityTerminationEnabled()));

            dmz.addAttribute(ProfileConstant.DMZ_ENABLE_IP_CHECKING.getValue(),
                    String.valueOf(forwardingTarget.isIpAddressCheckEnabled()));

            dmz.addAttribute(ProfileConstant.DMZ_ENABLE_PARTNER_IP_MATCH.getValue(),
                    String.valueOf(forwardingTarget.isIpAddressPartnerMatchEnabled()));
        }
    }

    /**
     * Adds the name of the target's DMZ zone to the dmz element. Nothing is added if no zone is defined.
     *
     * @param forwardingTarget Source for the zone. Must not be null.
     * @param dmz the dmz element to add the zone to
     */
    private void addDMZZone(final ForwardingTarget forwardingTarget, final Element dmz) {
        final DmzZone zone = forwardingTarget.getDmzZone();

        // No zone means no ZONE element.
        if (zone == null) {
            return;
        }

        dmz.add(util.createCopElement(ProfileConstant.ZONE, zone.getName()));
    }

    protected void addBindAddresses(ServerSettings serverSettings, Element transportServer) {
        // Bind Addresses
        Element bindAddresses = util.createCopElement(ProfileConstant.BIND_ADDRESSES);
        for (String bindAddress : serverSettings.getBindAddresses()) {
            bindAddresses.add(util.createCopElement(ProfileConstant.BIND_ADDRESS,
                                                    bindAddress));
        }
        // An empty list adds no BIND_ADDRESSES element at all.
        if (bindAddresses.hasContent()) {
            transportServer.add(bindAddresses);
        }

    }

    /**
     * Null settings, or a type not matched below, add nothing to the element.
     */
    protected void addNetworkSettings(NetworkSettings networkSettings, Element element) {
        if (networkSettings == null) {
            return;
        }

        if (networkSettings instanceof X25ServerNetworkSettings) {
            addX25ServerNetworkSettings((X25ServerNetworkSettings) networkSettings, element);

        } else if (networkSettings instanceof X25ClientNetworkSettings) {
            addX25ClientNetworkSettings((X25ClientNetworkSettings) networkSettings, element);

        } else if (networkSettings instanceof IsdnServerNetworkSettings) {
            addIsdnServerNetworkSettings((IsdnServerNetworkSettings) networkSettings, element);

        } else if (networkSettings instanceof IsdnClientNetworkSettings) {
            addIsdnClientNetworkSettings((IsdnClientNetworkSettings) networkSettings, element);
        }
    }

    /**
     * Window and packet size are always written. Bricks, local NUA and listen port only go in when
     * this is not a community export as partner.
     */
    protected void addX25ServerNetworkSettings(X25ServerNetworkSettings networkSettings,
                                             Element element) {
        Element x25element = util.createCopElement(ProfileConstant.X25_NETWORK_SETTINGS);

        // Attributes

        x25element.addAttribute(ProfileConstant.X25_WINDOW_SIZE_ATT.getValue(),
                                String.valueOf(networkSettings.getWindowSize()));

        x25element.addAttribute(ProfileConstant.X25_PACKET_SIZE_ATT.getValue(),
                                String.valueOf(networkSettings.getPacketSize()));

        // Elements

        // The bricks
        if (!isCommunityExportAsPartner) {
            // the X25 bricks from the network settings.

            for (int i = 0; i < networkSettings.getBricks().size(); i++) {
                Element brickEntry = util.createCopElement(ProfileConstant.X25_BRICK,
                                                        networkSettings.getBricks().get(i).getHost());

                // The ordinal is the zero-based list position, so three bricks get 0, 1 and 2. It
                // records their order separately from the element order.
                brickEntry.addAttribute(ProfileConstant.X25_BRICK_ORDINAL_ATT.getValue(),
                                        String.valueOf(i));

                x25element.add(brickEntry);
            }

            // local NUA
            x25element.add(util.createCopElement(ProfileConstant.X25_LOCAL_NUA,
                                                 networkSettings.getLocalNUA()));

            // listen port
            x25element.add(util.createCopElement(ProfileConstant.X25_LOCAL_PORT,
                                                  Integer.valueOf(networkSettings.getLocalPort())));

        }

        element.add(x25element);
    }

    /**
     * Unlike the server variant, client bricks are always exported, and reverse charging is added
     * as an attribute.
     */
    private void addX25ClientNetworkSettings(X25ClientNetworkSettings networkSettings,
                                             Element element) {
        Element x25element = util.createCopElement(ProfileConstant.X25_NETWORK_SETTINGS);

        // Attributes
        x25element.addAttribute(ProfileConstant.X25_WINDOW_SIZE_ATT.getValue(),
                                String.valueOf(networkSettings.getWindowSize()));

        x25element.addAttribute(ProfileConstant.X25_PACKET_SIZE_ATT.getValue(),
                                String.valueOf(networkSettings.getPacketSize()));

        x25element.addAttribute(ProfileConstant.X25_REVERSE_CHARGING_ATTR.getValue(),
                String.valueOf(networkSettings.isReverseCharging()));

        // Elements
        // The bricks
        for (int i = 0; i < networkSettings.getBricks().size(); i++) {
            Element brickEntry = util.createCopElement(ProfileConstant.X25_BRICK,
                                                       networkSettings.getBricks().get(i).getHost());

            brickEntry.addAttribute(ProfileConstant.X25_BRICK_ORDINAL_ATT.getValue(),
                                    String.valueOf(i));
            x25element.add(brickEntry);
        }

        element.add(x25element);
    }

    /**
     * Layer 2 and 3 window and packet sizes are always written. Controllers, the 56k limit,
     * channel ranges and the local number only go in when this is not a community export as
     * partner.
     */
    protected void addIsdnServerNetworkSettings(IsdnServerNetworkSettings networkSettings,
                                              Element element) {
        Element isdnElement = util.createCopElement(ProfileConstant.ISDN_NETWORK_SETTINGS);

        // Attributes
        isdnElement.addAttribute(ProfileConstant.ISDN_L2_WINDOW_SIZE_ATT.getValue(),
                                 String.valueOf(networkSettings.getLayer2WindowSize()));

        isdnElement.addAttribute(ProfileConstant.ISDN_L3_WINDOW_SIZE_ATT.getValue(),
                                 String.valueOf(networkSettings.getLayer3WindowSize()));

        isdnElement.addAttribute(ProfileConstant.ISDN_L3_PACKET_SIZE_ATT.getValue(),
                                 String.valueOf(networkSettings.getLayer3PacketSize()));

        // Elements
        if (!isCommunityExportAsPartner) {

            // The controllers
            for (int i = 0; i < networkSettings.getControllers().size(); i++) {
                BrickController controller = networkSettings.getControllers().get(i);
                // The value is the brick host and controller index joined by a colon, for example
                // host "brick1" with index 2 gives "brick1:2".
                String value = controller.getBrick().getHost() + ":"
                        + controller.getControllerIndex();

                Element controllerEntry = util.createCopElement(ProfileConstant.ISDN_CONTROLLER,
                                                               value);

                // Zero-based position in the controller list, as with X.25 brick ordinals.
                controllerEntry.addAttribute(ProfileConstant.ISDN_CONTROLLER_ORDINAL_ATT.getValue(),
                                             String.valueOf(i));

                isdnElement.add(controllerEntry);
            }

            // do we limit the bandwidth
            isdnElement.addAttribute(ProfileConstant.ISDN_56K_LIMIT_ATTR.getValue(),
                    String.valueOf(networkSettings.isBandwidthLimitedTo56k()));

            // lowest incoming, outgoing and two way channels
            isdnElement.addAttribute(ProfileConstant.ISDN_LIC_ATT.getValue(),
                                     String.valueOf(networkSettings.getLowestIncomingChannel()));

            isdnElement.addAttribute(ProfileConstant.ISDN_LOC_ATT.getValue(),
                                     String.valueOf(networkSettings.getLowestOutgoingChannel()));

            isdnElement.addAttribute(ProfileConstant.ISDN_LTC_ATT.getValue(),
                                     String.valueOf(networkSettings.getLowestTwoWayChannel()));

            // highest incoming, outgoing and two way channels
            isdnElement.addAttribute(ProfileConstant.ISDN_HIC_ATT.getValue(),
                                     String.valueOf(networkSettings.getHighestIncomingChannel()));

            isdnElement.addAttribute(ProfileConstant.ISDN_HOC_ATT.getValue(),
                                     String.valueOf(networkSettings.getHighestOutgoingChannel()));

            isdnElement.addAttribute(ProfileConstant.ISDN_HTC_ATT.getValue(),
                                     String.valueOf(networkSettings.getHighestTwoWayChannel()));

            // listen address
            isdnElement.add(util.createCopElement(ProfileConstant.ISDN_LOCAL_NUMBER,
                                                  networkSettings.getListenMSN()));
        }
        element.add(isdnElement);
    }
    
    
    
    private void addIsdnClientNetworkSettings(IsdnClientNetworkSettings networkSettings, Element element) {
        Element isdnElement = util.createCopElement(ProfileConstant.ISDN_NETWORK_SETTINGS);
        isdnElement.addAttribute(ProfileConstant.ISDN_L2_WINDOW_SIZE_ATT.getValue(), String.valueOf(networkSettings.getLayer2WindowSize()));
        isdnElement.addAttribute(ProfileConstant.ISDN_L3_WINDOW_SIZE_ATT.getValue(), String.valueOf(networkSettings.getLayer3WindowSize()));
        isdnElement.addAttribute(ProfileConstant.ISDN_L3_PACKET_SIZE_ATT.getValue(), String.valueOf(networkSettings.getLayer3PacketSize()));
        for(int i = 0; i < networkSettings.getControllers().size(); i++) {
            BrickController controller = networkSettings.getControllers().get(i);
            // The entry text is the brick host and controller index joined by a colon, such as
            // "brick1:2".
            String value = controller.getBrick().getHost() + ":" + controller.getControllerIndex();
            Element controllerEntry = util.createCopElement(ProfileConstant.ISDN_CONTROLLER, value);
            // The ordinal is the zero-based position in the controller list, so the controller
            // order is kept in the export.
            controllerEntry.addAttribute(ProfileConstant.ISDN_CONTROLLER_ORDINAL_ATT.getValue(), String.valueOf(i));  
            isdnElement.add(controllerEntry);
        }
        isdnElement.addAttribute(ProfileConstant.ISDN_56K_LIMIT_ATTR.getValue(),String.valueOf(networkSettings.isBandwidthLimitedTo56k()));
        isdnElement.addAttribute(ProfileConstant.ISDN_LIC_ATT.getValue(),String.valueOf(networkSettings.getLowestIncomingChannel()));
        isdnElement.addAttribute(ProfileConstant.ISDN_LOC_ATT.getValue(),String.valueOf(networkSettings.getLowestOutgoingChannel()));
        isdnElement.addAttribute(ProfileConstant.ISDN_LTC_ATT.getValue(),String.valueOf(networkSettings.getLowestTwoWayChannel()));
        isdnElement.addAttribute(ProfileConstant.ISDN_HIC_ATT.getValue(),String.valueOf(networkSettings.getHighestIncomingChannel()));
        isdnElement.addAttribute(ProfileConstant.ISDN_HOC_ATT.getValue(),String.valueOf(networkSettings.getHighestOutgoingChannel()));
        isdnElement.addAttribute(ProfileConstant.ISDN_HTC_ATT.getValue(),String.valueOf(networkSettings.getHighestTwoWayChannel()));
        
        isdnElement.add(util.createCopElement(ProfileConstant.ISDN_LOCAL_NUMBER,networkSettings.getLocalNumber()));
        
        // The X.25 settings are nested inside the ISDN element, not placed beside it.
        Element x25Element = util.createCopElement(ProfileConstant.X25);
        x25Element.addAttribute(ProfileConstant.X25_PACKET_SIZE_ATT.getValue(), String.valueOf(networkSettings.getX25PacketSize()));
        x25Element.addAttribute(ProfileConstant.X25_WINDOW_SIZE_ATT.getValue(), String.valueOf(networkSettings.getX25WindowSize()));
        x25Element.add(util.createCopElement(ProfileConstant.X25_LOCAL_NUA,networkSettings.getLocalNUA()));
        x25Element.add(util.createCopElement(ProfileConstant.X25_REMOTE_NUA,networkSettings.getRemoteNUA()));
        x25Element.add(util.createCopElement(ProfileConstant.X25_CALL_USER_DATA, networkSettings.getCallUserData()));
        isdnElement.add(x25Element);
        element.add(isdnElement);
    }

    private void addTransportServerCertRefs(ServerSettings serverSettings,
            Element transportServer) {
        Credentials cred = serverSettings.getCredentials();
        if (cred == null) {
            return;
        }

        X509CertificateCredentials x509Cred = cred.getX509CertificateCredentials();

        if (x509Cred == null) {
            return;
        }

        try {
            Element trustedCertRefs = util.createCopElement(ProfileConstant.TRUSTED_CERT_REFS);
            // Refs are looked up by issuer + serial among the already exported transport certs
            for (ManagedX509Certificate trustedCert : x509Cred.getPse().
                    getTrustedCertificates()) {
                X509Certificate cert = trustedCert.getCertificate();

                String issuer = cert.getIssuerDN().toString();
                BigInteger serial = cert.getSerialNumber();
                // This lookup only finds certificates that addTransportServerTrustedCerts has
                // already put in transportCerts. That method must run first for this server's
                // certificates, or no references are written.
                String certKey = issuer + serial;
                String certRef = transportCerts.get(certKey);
                // Trusted certificates that were never exported are left out without a warning.
                if (certRef != null) {
                    trustedCertRefs.add(util.createCopElement(ProfileConstant.CERTIFICATE_REF, certRef));
                }
            }
            // An empty reference list is not written, so the server element has no refs child at
            // all.
            if (trustedCertRefs.hasContent()) {
                transportServer.add(trustedCertRefs);
            }
        } catch (Exception e) {
            logger.warn("Unable to add trusted certificates reference to Embedded exchange point, servername: "
                    + serverSettings.getName() + ", port: " + serverSettings.getLocalPort(), e);
        }
    }

    private Element addFtpTrustedCerts() {
        boolean addTrading = true;
        boolean addIntegration = true;
        Element trustedTransportCerts = util.createCopElement(ProfileConstant.TRUSTED_CERTS);
        EntityManager manager = PersistenceUtil.currentEntityManager();
        LegacyQuery<FtpServerExchangePoint> query = PersistenceUtil.createLegacyQuery(manager,FtpServerExchangePoint.class);
        // A disabled namespace starts with its flag cleared, so servers in it are never exported.
        if (!trading) { addTrading = false; }
        if (!integration) { addIntegration = false; }
        for (FtpServerExchangePoint ep : query.execute()) {
            // An unowned server is taken only when exporting without a party. Otherwise the
            // server's owner must equal the exported party.
            if (ep.getOwningParty() != null || party != null) {
                // Don't include servers owned by other parties
                if(ep.getOwningParty() == null || !ep.getOwningParty().equals(party)) {
                    continue;
                }
            }
            // Only the first subdirectory's user decides whether the server counts as "trading" or
            // "integration"; other subdirectories are not looked at.
            FtpSubdirectory subDirectory = ep.getFirstSubdirectory();
            if (subDirectory != null) {
                FtpUser user = subDirectory.getFtpUser();
                // At most one server per namespace contributes certificates. The flag is cleared
                // after the first match, so later servers in the same namespace are skipped.
                if (user.getNamespace().equals("trading") && addTrading) {
                    addTransportServerTrustedCerts(ep.getServerSettings(), trustedTransportCerts);
                    addTrading = false;
                } else if (user.getNamespace().equals("integration") && addIntegration) {
                    addTransportServerTrustedCerts(ep.getServerSettings(), trustedTransportCerts);
                    addIntegration = false;
                }
            }
            // If we've found one of each, get out of here
            if (!addTrading && !addIntegration) { break; }
        }
        // The element is returned even when empty. addMllpTrustedCerts decides whether it is
        // attached.
        return trustedTransportCerts;
    }
    
    /**
     * trustedTransportCerts is expected to be the element built by addFtpTrustedCerts. MLLP
     * certificates are appended to it and the shared element is attached once.
     */
    private void addMllpTrustedCerts(Element transportServers, Element trustedTransportCerts) {
        boolean addTrading = true;
        boolean addIntegration = true;
        EntityManager manager = PersistenceUtil.currentEntityManager();
        LegacyQuery<MllpTlsServerExchangePoint> query = PersistenceUtil.
                createLegacyQuery(manager,MllpTlsServerExchangePoint.class);
        if (!trading) { addTrading = false; }
        if (!integration) { addIntegration = false; }
        for (MllpTlsServerExchangePoint ep : query.execute()) {
            // Unowned servers count as integration, but only when exporting without a party. A
            // server owned by the exported party counts as trading. For a given export only one of
            // these two branches can match.
            if (ep.getOwningParty() == null && party == null && addIntegration) {
                addTransportServerTrustedCerts(ep.getServerSettings(), trustedTransportCerts);
                addIntegration = false;
            } else if (ep.getOwningParty() != null && ep.getOwningParty().equals(party) && addTrading) {
                addTransportServerTrustedCerts(ep.getServerSettings(), trustedTransportCerts);
                addTrading = false;
            }
            // If we've found one of each, get out of here
            if (!addTrading && !addIntegration) { break; }
        }
        // The shared element is attached only if the FTP or MLLP passes added something.
        if (trustedTransportCerts.hasContent()) {
           transportServers.add(trustedTransportCerts);
        }        
    }


    /**
     * Each trusted certificate of the server is written once under a generated id and recorded in
     * transportCerts for later references. Missing settings, credentials or X.509 credentials mean
     * nothing is written.
     */
    protected void addTransportServerTrustedCerts(ServerSettings serverSettings,
            Element trustedTransportCerts){
        if (serverSettings == null) {
            return;
        }
        Credentials cred = serverSettings.getCredentials();
        if (cred == null) {
            return;
        }
        X509CertificateCredentials x509Cred = cred.getX509CertificateCredentials();

        if (x509Cred == null) {
            return;
        }

        try {
            for (ManagedX509Certificate trustedCert : x509Cred.getPse()
                    .getTrustedCertificates()) {
                // The id is taken with a post-increment before the duplicate check. When the
                // certificate turns out to be a duplicate, the index is stepped back below, so ids
                // stay consecutive. For example, with the index at 3, one duplicate and then one
                // new certificate, the new one still gets "trustedCert3".
                String certId =
                        "trustedCert" + trustedCertIndex++;
                X509Certificate cert = trustedCert.getCertificate();
                String issuer = cert.getIssuerDN().toString();
                BigInteger serial = cert.getSerialNumber();
                // The key joins the issuer DN text and the decimal serial with no separator;
                // issuer "CN=CA" with serial 42 gives "CN=CA42". It must be built the same way in
                // addTransportServerCertRefs, or the lookups there will miss.
                String certKey = issuer + serial;
                // The same cert may be used on more than one ep, avoid doubles
                if (transportCerts.containsKey(certKey)){
                    trustedCertIndex--;
                    continue;
                }
                // The key is recorded before the element is built. The id therefore stays reserved
                // even when no element is added for this certificate.
                transportCerts.put(certKey, certId);
                Element tCert = addTrustedCert(trustedCert);
                if (tCert == null) {
                    continue;
                }
                tCert.addAttribute(ProfileConstant.CERT_ID.getValue(), String.valueOf(certId));
                trustedTransportCerts.add(tCert);
            }
        } catch (Exception e) {
            logger.warn("Unable to export trusted certificates for embedded server, server name: "
                    + serverSettings.getName() + ", port: " + serverSettings.getLocalPort(), e);
        }
    }

    protected Element addTrustedCert(ManagedX509Certificate trustedCert) throws
             CertificateManagementException, CertificateEncodingException {
        if (trustedCert == null) {
            return null;
        }
        Element certElem = util.createCopElement(ProfileConstant.TRUSTED_CERT);
        certElem.addAttribute(ProfileConstant.FRIENDLY_NAME.getValue(),
                trustedCert.getFriendlyName());
        Element keyInfo = createKeyInfoElement(trustedCert, true);
        Dom4jUtil.addChild(certElem, keyInfo);
        return certElem;
    }

    /**
     * Builds an XML-DSig KeyInfo/X509Data element. The issuer/serial pair comes first and the
     * encoded certificate second. With includeCertTag false, only the issuer/serial reference is
     * written.
     */
    protected Element createKeyInfoElement(ManagedX509Certificate trustedCert,
             boolean includeCertTag) throws CertificateManagementException,
             CertificateEncodingException {

        // All of this jazz to construct a DS KeyInfo/X509Data element
        Element keyInfo = Dom4jUtil.createElement(ProfileConstant.KEY_INFO.getValue(), ProfileConstant.NS_DS);
        Element x509Data = Dom4jUtil.createElement(ProfileConstant.X509_DATA.getValue(),ProfileConstant.NS_DS);

        X509Certificate cert = trustedCert.getCertificate();

        String issuer = cert.getIssuerDN().toString();
        BigInteger serial = cert.getSerialNumber();

        if (issuer != null && serial != null) {
            Element x509IssuerSerial =
                    Dom4jUtil.createElement(ProfileConstant.X509_ISSUER_SERIAL.getValue(), ProfileConstant.NS_DS);
            Dom4jUtil.addChild(x509Data, x509IssuerSerial);
            Dom4jUtil.addChild(x509IssuerSerial, ProfileConstant.X509_ISSUER_NAME, issuer, ProfileConstant.NS_DS);
            Dom4jUtil.addChild(x509IssuerSerial, ProfileConstant.X509_SERIAL_NUMBER, serial.toString(), ProfileConstant.NS_DS);
        }

        if (includeCertTag) {
            byte[] encodedCert = cert.getEncoded();
            // The DER encoding is Base64 encoded without line breaks, so the certificate text is a
            // single line.
            Dom4jUtil.addChild(x509Data, ProfileConstant.X509_CERTIFICATE, Base64.encodeWithoutLineSuffix(encodedCert), ProfileConstant.NS_DS);
        }

        Dom4jUtil.addChild(keyInfo, x509Data);
        return keyInfo;
    }


    /**
     * The client-authentication element is always written. "required" is false unless X.509
     * credentials exist and ask for authentication.
     */
    protected void addTransportServerClientAuth(ServerSettings serverSettings,
            Element transportServer) {
        boolean clientAuthentication = false;
        Element clientAuth = util.createCopElement(ProfileConstant.CLIENT_AUTHENTICATION);
        Credentials cred = serverSettings.getCredentials();
        if (cred != null) {
            X509CertificateCredentials x509cred = cred.getX509CertificateCredentials();
            if (x509cred != null) {
                clientAuthentication = x509cred.shouldAuthenticate();
            }
        }
        clientAuth.addAttribute(ProfileConstant.REQUIRED.getValue(), String.valueOf(clientAuthentication));
        transportServer.add(clientAuth);

    }

    /**
     * The personal certificate is written as PKCS#12 data protected with the password field. A
     * missing certificate id writes nothing. An export failure is logged, and the SSL element is
     * then left out rather than written partly.
     */
    private void addSSLPersonalCertificate(ServerSettings serverSettings,
            Element transportServer) {
        CertificateId certId = serverSettings.getCertificateId();
        if (certId == null) {
            return;
        }
        try {
            PersonalX509Certificate pCert = PersonalX509Certificate.getInstance(certId);
            Element sslCertElement = util.createCopElement(ProfileConstant.SSL_CERT);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            PersonalX509CertificateExport.export(outStream, password, pCert);
            Element pkcs12DataElement =
                    util.createCopElement(ProfileConstant.PKCS12_DATA,
                            Base64.encodeWithoutLineSuffix(outStream.toByteArray()));
            sslCertElement.addAttribute(ProfileConstant.FRIENDLY_NAME.getValue(), pCert.getManagedCertificate().getFriendlyName());
            sslCertElement.add(pkcs12DataElement);
            transportServer.add(sslCertElement);
        } catch (Exception e) {
            logger.warn("Unable to export ftp server client authentication certificate, certId="
                            + certId.toString(), e);
        }
    }


    /**
     * Unlike buildX400ExchangePointCommonElement, this writes no X.25 gateway flag and no message
     * transfer agent.
     */
    protected void buildX400SubsystemEPCommon(X400SubsystemExchangePoint ep,
            Element transportElement) {
        OSITP ositp = ep.getSubsystemSettings().getOsitp();
        transportElement.add(util.createCopElement(ProfileConstant.USER_ALIAS, ep.getAliasName()));
        transportElement.add(util.createCopElement(ProfileConstant.RFC1006_PRESENT, ositp.isRfc1006Present()));
        transportElement.add(util.createCopElement(ProfileConstant.EXTERNAL_HOST, ep.getHost()));
        transportElement.add(util.createCopElement(ProfileConstant.EXTERNAL_PORT, ep.getPort()));
        transportElement.add(util.createCopElement(ProfileConstant.X25_ADDRESS, ositp.getX25InboundAddress()));
        transportElement.add(buildX400AddressElements(ep.getX400Address()));
    }

    private void buildX400ExchangePointCommonElement(X400ExchangePoint ep, Element transportElement) {
        // Without subsystem settings, the RFC1006, X.25 gateway and X.25 address elements are left
        // out. The remaining elements are still written.
        if(ep.getX400SubsystemSettings() != null) {
            OSITP ositp = ep.getX400SubsystemSettings().getOsitp();
            transportElement.add(util.createCopElement(ProfileConstant.RFC1006_PRESENT, ositp.isRfc1006Present()));
            transportElement.add(util.createCopElement(ProfileConstant.X25_GW_PRESENT, ositp.isX25GWPresent()));
            transportElement.add(util.createCopElement(ProfileConstant.X25_ADDRESS, ositp.getX25InboundAddress()));
        } else {
            logger.warn("X400ExchangePoint has no subsystem set.");
        }

        transportElement.add(util.createCopElement(ProfileConstant.EXTERNAL_HOST, ep.getHost()));
        transportElement.add(util.createCopElement(ProfileConstant.EXTERNAL_PORT, ep.getPort()));
        transportElement.add(util.createCopElement(ProfileConstant.USER_ALIAS, ep.getUserAlias()));
        transportElement.add(buildX400AddressElements(ep.getX400Address()));
        transportElement.add(buildMTAElements(ep.getRemoteMTA()));
    }

	protected Element buildX400AddressElements(X400Address x400Address) {
        Element x400AddressElement = util.createCopElement(ProfileConstant.X400_ADDRESSING);
        x400AddressElement.add(util.createCopElement(ProfileConstant.COUNTRY_NAME, x400Address.getCn()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.ADMIN_DOMAIN_NAME, x400Address.getAdmd()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.PRIVATE_DOMAIN_NAME, x400Address.getPrmd()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.ORG_NAME_ADDRESS_ATT, x400Address.getOrgName()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.ORG_UNIT_NAME_ADDRESS_ATT1, x400Address.getOrg_unit_name1()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.ORG_UNIT_NAME_ADDRESS_ATT2, x400Address.getOrg_unit_name2()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.ORG_UNIT_NAME_ADDRESS_ATT3, x400Address.getOrg_unit_name3()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.ORG_UNIT_NAME_ADDRESS_ATT4, x400Address.getOrg_unit_name4()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.RFC1685_ENCODING_FORMAT_OR_ADDRESS, x400Address.getCommonName()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.FREE_FORM_NAME_OR_DESCRIPTOR, x400Address.getFreeFormName()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.TELEPHONE_NUMBER_OR_DESCRIPTOR, x400Address.getTelephoneNumber()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.DOMAIN_DEFINED_ATT_TYPE_1, x400Address.getDda_type_1()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.DOMAIN_DEFINED_ATT_VALUE_1, x400Address.getDda_value_1()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.DOMAIN_DEFINED_ATT_TYPE_2, x400Address.getDda_type_2()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.DOMAIN_DEFINED_ATT_VALUE_2, x400Address.getDda_value_2()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.DOMAIN_DEFINED_ATT_TYPE_3, x400Address.getDda_type_3()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.DOMAIN_DEFINED_ATT_VALUE_3, x400Address.getDda_value_3()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.DOMAIN_DEFINED_ATT_TYPE_4, x400Address.getDda_type_4()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.DOMAIN_DEFINED_ATT_VALUE_4, x400Address.getDda_value_4()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.SURNAME_ADDESS_ATT, x400Address.getSurname()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.GIVEN_NAME_ATT, x400Address.getGivenName()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.INITIAL_ADDRESS_ATT, x400Address.getInitials()));
        x400AddressElement.add(util.createCopElement(ProfileConstant.GENERATION_QUALIFIER_ATT, x400Address.getGq()));
        return x400AddressElement;
    }

    protected Element buildMTAElements(MessageTransferAgent mta) {
        Element transferAgentElement = util.createCopElement(ProfileConstant.MESSAGE_TRANSFER_AGENT);
        transferAgentElement.add(util.createCopElement(ProfileConstant.MTA_NAME, mta.getName()));
        transferAgentElement.add(util.createCopElement(ProfileConstant.TSAP, mta.getTsap()));
        transferAgentElement.add(util.createCopElement(ProfileConstant.COUNTRY_NAME, mta.getCn()));
        transferAgentElement.add(util.createCopElement(ProfileConstant.ADMIN_DOMAIN_NAME, mta.getAdmd()));
        transferAgentElement.add(util.createCopElement(ProfileConstant.PRIVATE_DOMAIN_NAME, mta.getPrmd()));
        transferAgentElement.add(util.createCopElement(ProfileConstant.ORGANIZATION, mta.getOrganization()));
        transferAgentElement.add(util.createCopElement(ProfileConstant.ORGANIZATION_UNIT, mta.getOrganizationUnit1()));
        return transferAgentElement;
    }


    protected void buildBricksElement() {
        // Bricks are exported only when otherFilters is set.
        if (!otherFilters) {
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Exporting bricks elements.");
        }
        Element bricksElements = util.createCopElement(ProfileConstant.BRICKS);
        // party must be set here, since its bricks are read without a null check.
        for (Brick brick : party.getBricksReferencedByParty()) {
            bricksElements.add(buildBrickElement(brick));
        }
        // An empty BRICKS element is not added to the profile.
        if (bricksElements.hasContent()) {
            organizationProfileElement.add(bricksElements);
        }
    }


    /**
     * Builds the router element. The X.25 and ISDN children are always written with their enabled
     * flag as "true" or "false". Their detail children and attributes are only added when that
     * flag is true, so a disabled protocol exports as an empty element carrying only the flag.
     */
    protected Element buildBrickElement(final Brick brick) {

        Element brickElement = util.createCopElement(ProfileConstant.BRICK);

        Element host = util.createCopElement(ProfileConstant.BRICK_HOST, brick.getHost());
        brickElement.add(host);
        Element name = util.createCopElement(ProfileConstant.BRICK_NAME,
                brick.getLogicalName());
        brickElement.add(name);
        Element x25 = util.createCopElement(ProfileConstant.BRICK_X25);
        x25.addAttribute(ProfileConstant.BRICK_X25_ENABLED_ATT.getValue(),
                String.valueOf(brick.isX25Enabled()));
        // SNMP password, SNMP port and syslog table id are only exported for X.25-enabled routers.
        if (brick.isX25Enabled()) {
            Element snmpPassword =
                    util.createCopElement(
                            ProfileConstant.BRICK_X25_SNMP_PASSWD,
                            util
                                    .encryptPassword(brick
                                            .getSnmpCommunityPassword()));
            // The SNMP password is written in encrypted form, and this attribute marks the value
            // as encrypted for whoever reads the profile.
            snmpPassword.addAttribute(ProfileConstant.ENCRYPTED
                    .getValue(), ProfileConstant.TRUE.getValue());
            x25.add(snmpPassword);
            Element snmpPort = util.createCopElement(ProfileConstant.BRICK_X25_SNMP_PORT,
                    String.valueOf(brick.getSnmpPort()));
            x25.add(snmpPort);
            Element syslogTableId =
                    util.createCopElement(ProfileConstant.BRICK_X25_SYSLOG_TABLE_ID,
                            brick.getSyslogTableId());
            x25.add(syslogTableId);
            // Max outgoing calls is an attribute on the X.25 element, not a child. Like the other
            // X.25 details, it is only written when X.25 is enabled.
            x25.addAttribute(ProfileConstant.BRICK_X25_MAX_OUTCALLS.getValue(),
                    String.valueOf(brick.getX25MaxOutCalls()));
        }
        brickElement.add(x25);
        Element isdn = util.createCopElement(ProfileConstant.BRICK_ISDN);
        isdn.addAttribute(ProfileConstant.BRICK_ISDN_ENABLED_ATT
                .getValue(), String.valueOf(brick.isIsdnEnabled()));
        // The CAPI port and controllers are only exported for ISDN-enabled routers.
        if (brick.isIsdnEnabled()) {
            isdn.add(util.createCopElement(
                    ProfileConstant.BRICK_ISDN_CAPI_PORT, String.valueOf(brick
                            .getCapiPort())));
            // A failure to list controllers does not abort the export. It is recorded as a warning
            // in details, and the ISDN element is still added with its CAPI port.
            try {
                for (BrickController brickController : BrickManager.getControllersForBrick(brick)) {
                    Element controller = buildControllerElement(brickController);
                    isdn.add(controller);
                }
            } catch (BrickException ex) {
                details.warn("Error retrieving ISDN controllers for router " + brick 
                        + ", they won't be exported", ex);
            }
        }
        brickElement.add(isdn);

        return brickElement;
    }

    /**
     * Index and max outgoing calls are always written as attributes. The description is optional.
     */
    protected Element buildControllerElement(final BrickController controller) {
        Element controllerElement = util.createCopElement(ProfileConstant.CONTROLLER);
        controllerElement.addAttribute(ProfileConstant.CONTROLLER_INDEX_ATT
                .getValue(), String.valueOf(controller.getControllerIndex()));
        controllerElement.addAttribute(ProfileConstant.CONTROLLER_MAX_OUTCALLS_ATT
                .getValue(), String.valueOf(controller.getMaxOutCalls()));
        // The description child is omitted when the description is null, empty or only whitespace
        // (StringUtils.isBlank).
        if (!StringUtils.isBlank(controller.getDescription())) {
            Element desc = util.createCopElement(
                    ProfileConstant.CONTROLLER_DESCRIPTION, controller
                            .getDescription());
            controllerElement.add(desc);
        }
        return controllerElement;
    }

    public void setIsFromPeerNetwork(boolean isFromPeerNetwork) {
        this.isFromPeerNetwork = isFromPeerNetwork;
    }


    /**
     * The transport type checks below compare case-insensitively against each class's
     * TRANSPORT_TYPE constant. A null ep, or a null transport type, throws NullPointerException.
     */
    protected boolean isFtpExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                FtpExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isFtpsExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                FtpsExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * Compares against the embedded FTP server's transport type constant, not
     * FtpServerExchangePoint's.
     */
    protected boolean isFtpServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isSftpExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                SftpExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * Compares against the embedded SFTP server's transport type constant, not
     * SftpServerExchangePoint's.
     */
    protected boolean isSftpServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isMqExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                MQSeriesExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isMqSslExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                MQSeriesSslExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isJmsExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                JmsExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isFilesystemExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                FileSystemExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * Unlike the other checks, this one tests the class hierarchy rather than the transport type
     * string. Any subclass of these four types counts, whatever its transport type. A null ep
     * returns false here instead of throwing.
     */
    protected boolean isGenericFTPExchangePoint(ExchangePoint ep) {
        return ep instanceof FtpExchangePoint
                        || ep instanceof SftpExchangePoint
                        || ep instanceof FtpServerExchangePoint
                        || ep instanceof SftpServerExchangePoint;
    }

    protected boolean isSmtpExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                SmtpExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isSmtpServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                SmtpServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPopExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PopExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isHttpsServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                HttpsServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isHttpServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                HttpServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isHttpsExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                HttpsExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isHttpExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                HttpExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpTcpServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpTcpServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpTLSServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpTLSServerExchangePoint.TRANSPORT_TYPE);
    }

    
    protected boolean isOftpX25ServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpX25ServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpIsdnServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpIsdnServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpTcpExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpTcpExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isEbicsLocalExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                EbicsLocalExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isEbicsPollingExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                EbicsPollingExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpTLSExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpTLSExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpX25ExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpX25ExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpIsdnExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpIsdnExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpPollingExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpPollingExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isOftpSharedExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                OftpSharedExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPeSITServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PesitServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPeSITTLSServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PesitTLSServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPeSITExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PesitExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPeSITTLSExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PesitTLSExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPeSITPollingExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PesitPollingExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPeSITTLSPollingExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PesitTLSPollingExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isXIBExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                XibExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isAPIExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                ApiExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isAPIServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                ApiServerExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * True for either the X.420 or the X.435 subsystem variant.
     */
    protected boolean isX400SubsystemExchangePoint(ExchangePoint ep) {
        return isX420SubsystemExchangePoint(ep) || isX435SubsystemExchangePoint(ep);
    }

    protected boolean isX420SubsystemExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                X420SubsystemExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isX435SubsystemExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                X435SubsystemExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * True for either the X.420 or the X.435 variant.
     */
    protected boolean isX400ExchangePoint(ExchangePoint ep) {
        return isX420ExchangePoint(ep) || isX435ExchangePoint(ep);
    }

    protected boolean isX420ExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                X420ExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isX435ExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                X435ExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPluggableTransport(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PluggableExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isPluggableServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                PluggableServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isWebDAVServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                WebDAVServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isWebDAVExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                WebDAVExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isB2BiExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                B2BiExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isMllpExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                MllpExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isMllpServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                MllpServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isMllpTlsServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                MllpTlsServerExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isMllpTlsExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                MllpTlsExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isAsynchronousXibExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                AsynchronousXibExchangePoint.TRANSPORT_TYPE);
    }
    
    protected boolean isAsynchronousJmsExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                AsynchronousJmsExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * Matches only when the transport type fits and the friendly name equals "Global B2Bi Server
     * Exchange Point" exactly; that name check is case-sensitive. Any other B2Bi server exchange
     * point, or one with a null friendly name, returns false.
     */
    protected boolean isB2BiServerExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                B2BiServerExchangePoint.TRANSPORT_TYPE)
                && "Global B2Bi Server Exchange Point".equals(ep
                        .getFriendlyName());
    }
    

    protected boolean isAS4HttpsExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                AS4HttpsExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isAS4HttpExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                AS4HttpExchangePoint.TRANSPORT_TYPE);
    }

    protected boolean isAS4PollingExchangePoint(ExchangePoint ep) {
        return ep.getTransportType().equalsIgnoreCase(
                AS4PollingExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * Hook for subclasses that need to add message attributes for an exchange point to the given
     * element. The default adds nothing.
     */
    protected void handleMessageAttributes(ExchangePoint ep, Element element) {
        // no-op by default
    }

    /**
     * Uses a new ExportMessagingIds on each call. util, organizationProfileElement and party must
     * be set before this runs.
     */
    protected void buildMessagingIdElement() {
        new ExportMessagingIds().buildMessagingIdElement(
                util, organizationProfileElement, party);
    }
}
