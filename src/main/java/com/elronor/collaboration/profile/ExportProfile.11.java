package com.elronor.collaboration.profile;

import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.Email;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpProcessingMode;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpServerSettings;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerSettings;
import com.elronor.collaboration.transport.oftp.OftpTLSExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSServerSettings;
import com.elronor.collaboration.transport.oftp.OftpTcpServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSPollingExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.util.UnitOfTime;
import com.elronor.util.Url;
import com.elronor.util.UrlUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Support for exporting profiles to XML elements.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
@SuppressWarnings("deprecation")
public abstract class ExportProfile {

	/**
	 * Shared by every instance of this class and its subclasses; used for diagnostics that do not
	 * go into the export details.
	 */
	private static final Logger logger = Logger.getLogger(ExportProfile.class);
	// components
	protected ImportExportDetails details = new ImportExportDetails();
	/**
	 * Used without a null check by almost every method, so it must be set before any element is
	 * built.
	 */
	protected ProfileIoUtil util;
	
	/** Stores all added Certificate IDs and the text describing these Added IDs. */
	protected Map<CertificateId, String> uniqueCertIds = new HashMap<CertificateId, String>();
	/**
	 * When true, socket security elements also carry the certificate issuer and serial number, not
	 * just the authentication type.
	 */
	protected boolean isCommunityExport;
	/**
	 * When true, local preferences such as timeouts, chunking, restarts, FTP command sets, SSL
	 * override and cipher lists are left out of the exported transport.
	 */
	protected boolean isCommunityExportAsPartner;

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
	
}
