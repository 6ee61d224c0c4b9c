package com.elronor.collaboration.profile;

import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.transport.Brick;
import com.elronor.collaboration.transport.BrickController;
import com.elronor.collaboration.transport.IsdnClientNetworkSettings;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpSubdirectory;
import com.elronor.collaboration.transport.ftp.server.FtpUser;
import com.elronor.collaboration.transport.mllp.MllpTlsServerExchangePoint;
import com.elronor.collaboration.transport.x400.MessageTransferAgent;
import com.elronor.collaboration.transport.x400.OSITP;
import com.elronor.collaboration.transport.x400.X400Address;
import com.elronor.collaboration.transport.x400.X400ExchangePoint;
import com.elronor.collaboration.transport.x400.X400SubsystemExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.certmgmt.PersonalX509CertificateExport;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.codec.Base64;
import com.elronor.xml.Dom4jUtil;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import org.apache.log4j.Logger;
import org.dom4j.Element;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ExportProfile {

    private static final Logger logger = Logger.getLogger(ExportProfile.class);
    protected Party party;

    protected Element organizationProfileElement;

    protected ProfileIoUtil util;

    protected String password;

    /**
     * Maps the issuer DN plus serial of each exported trusted certificate to its generated id,
     * such as "trustedCert1".
     */
    protected Map <String, String> transportCerts = new HashMap <String, String> ();
    /**
     * The trading, integration and otherFilters flags start enabled. Clearing one removes that
     * category from the export.
     */
    protected boolean integration = true;

    protected boolean trading = true;

    protected boolean otherFilters = true;
    /**
     * Next trusted certificate id number. It starts at 1 and is shared by every server in one
     * export.
     */
    protected int trustedCertIndex = 1;
    
    
    
    private void addIsdnClientNetworkSettings(IsdnClientNetworkSettings networkSettings, Element element) {
        Element isdnElement = util.createCopElement(ProfileConstant.ISDN_NETWORK_SETTINGS);
        isdnElement.addAttribute(ProfileConstant.ISDN_L2_WINDOW_SIZE_ATT.getValue(), String.valueOf(networkSettings.getLayer2WindowSize()));
        isdnElement.addAttribute(ProfileConstant.ISDN_L3_WINDOW_SIZE_ATT.getValue(), String.valueOf(networkSettings.getLayer3WindowSize()));
        isdnElement.addAttribute(ProfileConstant.ISDN_L3_PACKET_SIZE_ATT.getValue(), String.valueOf(networkSettings.getLayer3PacketSize()));
        for(int i = 0; i < networkSettings.getControllers().size(); i++) {
            BrickController controller = (BrickController) networkSettings.getControllers().get(i);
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
}
