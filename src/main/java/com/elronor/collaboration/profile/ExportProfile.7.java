package com.elronor.collaboration.profile;

import com.elronor.collaboration.EBICSReference;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsLocalExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsOrderType;
import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpIsdnExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpIsdnServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpSharedExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpX25ExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpX25ServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSServerSettings;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PublicKey;
import com.elronor.crossworks.certmgmt.PublicKeyException;
import com.elronor.util.Url;
import java.security.cert.CertificateEncodingException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

import static com.elronor.collaboration.profile.ProfileConstant.*;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ExportProfile {
    private static final Logger logger = Logger.getLogger(ExportProfile.class);

    /**
     * Collects warnings raised while building elements, such as an HTTP exchange point with a
     * blank URL.
     */
    protected ImportExportDetails details = new ImportExportDetails();

    protected ProfileIoUtil util;
    /**
     * Community export mode. It controls whether EBICS transports are written, whether the
     * SSL-termination socket security is added, and which SMTP element is chosen.
     */
    protected boolean isCommunityExport;
    /**
     * Partner export mode. It suppresses OFTP polling, SMTP host and credentials, and HTTP
     * credentials for custom type 1.
     */
    protected boolean isCommunityExportAsPartner;

    protected Element buildApiServerElement(final ApiServerExchangePoint ep) {
        // there are no configurable details associated with an APISERVER
        final Element transportElement = util.createCopElement(APISERVER_TRANSPORT);
        return transportElement;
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
}
