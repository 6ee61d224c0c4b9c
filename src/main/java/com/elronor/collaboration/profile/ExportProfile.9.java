package com.elronor.collaboration.profile;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.PrivateKeyCredentials;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;
import com.elronor.collaboration.transport.jms.JmsExchangePoint;
import com.elronor.collaboration.transport.mllp.AcknowledgementMode;
import com.elronor.collaboration.transport.mllp.MllpExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerSettings;
import com.elronor.collaboration.transport.mllp.MllpTlsExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsServerExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesSslExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;
import java.util.List;
import org.apache.log4j.Logger;
import org.dom4j.Element;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ExportProfile {

    private static final Logger logger = Logger.getLogger(ExportProfile.class);
    /**
     * Must be set before any build method runs, since every builder creates its elements through
     * it.
     */
    protected ProfileIoUtil util;
    /**
     * When true, builders write the partner-facing form of a transport instead of the internal CI
     * form.
     */
    protected boolean isCommunityExportAsPartner;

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

}
