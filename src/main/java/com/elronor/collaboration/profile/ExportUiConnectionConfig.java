/*
 * Builds one dom4j element describing the UI's HTTP and HTTPS connection settings, for a profile
 * export. exportUiConnectionConfig is the entry point: it loads the HTTP and HTTPS server settings
 * into fields, then calls each private tab builder in turn and appends each result as a child. The
 * tab builders read those fields, so they depend on that load having happened first; a null
 * settings object makes them leave out the matching HTTP or HTTPS part. Both certificate tabs
 * share one ExportSecurity that carries the export password.
 */
package com.elronor.collaboration.profile;

import com.dalrolia.dmznode.PartialForwardingRule;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.clustercontroller.httpserver.CnHttpServerSettings;
import com.elronor.clustercontroller.httpserver.CnHttpServerSettingsManager;
import com.elronor.clustercontroller.httpserver.HttpsServerStarter;
import com.elronor.util.GINetUtil;
import com.elronor.xml.Dom4jUtil;

import java.util.List;

import org.dom4j.Element;

public class ExportUiConnectionConfig {

	/**
	 * Creates every element this class emits; it is supplied by the caller and is not the helper
	 * handed to ExportSecurity.
	 */
	private ProfileIoUtil util = null;

	/**
	 * Handed to ExportSecurity, which uses it when it adds certificates.
	 */
	private String password;
	/**
	 * Both settings fields are reassigned at the start of each export call, so every export
	 * reflects the settings current at that moment.
	 */
	private CnHttpServerSettings httpSettings;
	private CnHttpServerSettings httpsSettings;

	public ExportUiConnectionConfig(ProfileIoUtil util, String exportPassword) {
		this.util = util;
		this.password = exportPassword;

	}

	/**
	 * To export all the ui connection configuration.
	 * 
	 * @return connectionConfig
	 */
	public Element exportUiConnectionConfig() {
		// A null result for either name is tolerated: the tabs below skip the HTTP or HTTPS
		// elements instead of failing.
		httpSettings = CnHttpServerSettingsManager.get("CnHttpServer");
		httpsSettings = CnHttpServerSettingsManager.get("CnHttpsServer");

		// Children appear in the order appended below: general, DMZ, personal certificates,
		// trusted certificates, then IP binding.
		Element connectionConfig = util.createCopElement(ProfileConstant.UI_CONNECTION_CONFIG);

		Element generalTab = exportGeneralTab();
		Dom4jUtil.addChild(connectionConfig, generalTab);

		Element dmzTab = exportDmzTab();
		Dom4jUtil.addChild(connectionConfig, dmzTab);

		// ExportSecurity gets its own ProfileIoUtil built on fresh ImportExportDetails, while
		// this.util keeps building this class's elements.
		ProfileIoUtil tempUtil = new ProfileIoUtil(new ImportExportDetails(), false);
		ExportSecurity security = new ExportSecurity(tempUtil, password);
		Element personalCerts = exportPersonalCertsTab(security);
		Dom4jUtil.addChild(connectionConfig, personalCerts);

		Element trustedCerts = exportTrustedCertsTab(security);
		Dom4jUtil.addChild(connectionConfig, trustedCerts);

		Element serverIpBinding = exportServerIpBindingPage();
		Dom4jUtil.addChild(connectionConfig, serverIpBinding);

		return connectionConfig;
	}

	/**
	 * to export the ui connection config general options
	 */
	private Element exportGeneralTab() {

		Element generalTab = util.createCopElement(ProfileConstant.GENERAL);

		// When there are no HTTP settings, the general element is still returned but has no HTTP
		// child.
		if (httpSettings != null) {
			// HTTP
			Element http = util.createCopElement(ProfileConstant.HTTP);
			Dom4jUtil.setAttribute(http, ProfileConstant.ENABLED, httpSettings.isEnabled());
			Dom4jUtil.setAttribute(http, ProfileConstant.PORT, httpSettings.getLocalPort());
			Dom4jUtil.addChild(generalTab, http);
		}

		if (httpsSettings != null) {
			// HTTPS
			Element https = util.createCopElement(ProfileConstant.HTTPS);
			Dom4jUtil.setAttribute(https, ProfileConstant.ENABLED, httpsSettings.isEnabled());
			Dom4jUtil.setAttribute(https, ProfileConstant.PORT, httpsSettings.getLocalPort());
			Dom4jUtil.setAttribute(https, ProfileConstant.CLIENT_AUTHENTICATION, httpsSettings
					.isClientAuthentication());
			Dom4jUtil.setAttribute(https, ProfileConstant.OVERRIDE_SSL, httpsSettings.isOverrideSSL());
			// Cipher suites are written only when SSL is overridden, one SELECTED_CIPHER_SUITE
			// child per suite; three restricted suites yield three children.
			if (httpsSettings.isOverrideSSL()) {
				for (RestrictedAvailableCipherSuite cs : httpsSettings.getCipherSuites()) {
					Dom4jUtil.addChild(https, ProfileConstant.SELECTED_CIPHER_SUITE, cs.getCipherSuitesName());
				}
			}
			Dom4jUtil.addChild(generalTab, https);
		}
		return generalTab;
	}

	/**
	 * to export the ui connection config DMZ/Forwarding options
	 */
	private Element exportDmzTab() {

		Element dmzTab = util.createCopElement(ProfileConstant.DMZ);

		if (httpSettings != null) {
			// HTTP
			Element http = util.createCopElement(ProfileConstant.HTTP);
			Dom4jUtil.setAttribute(http, ProfileConstant.ENABLED, httpSettings.isForwardingEnabled());
			List<PartialForwardingRule> sortedForwardingRules = httpSettings.getSortedForwardingRules();
			// Only the from-port of the first rule in the sorted list is exported; later rules are
			// not written, and with no rules the PORT attribute is omitted.
			if (sortedForwardingRules.size() > 0) {
				int fromPort = sortedForwardingRules.get(0).getFromPort();
				Dom4jUtil.setAttribute(http, ProfileConstant.PORT, fromPort);
			}
			Dom4jUtil.addChild(dmzTab, http);
		}

		if (httpsSettings != null) {
			// HTTPS
			Element https = util.createCopElement(ProfileConstant.HTTPS);
			Dom4jUtil.setAttribute(https, ProfileConstant.ENABLED, httpsSettings.isForwardingEnabled());
			List<PartialForwardingRule> sortedForwardingRules = httpsSettings.getSortedForwardingRules();
			if (sortedForwardingRules.size() > 0) {
				int fromPort = sortedForwardingRules.get(0).getFromPort();
				Dom4jUtil.setAttribute(https, ProfileConstant.PORT, fromPort);
			}
			// Only the HTTPS forwarding element carries the security-termination flag.
			Dom4jUtil.setAttribute(https, ProfileConstant.SECURITY_TERMINATION, httpsSettings.isSecurityTerminationEnabled());
			Dom4jUtil.addChild(dmzTab, https);
		}

		return dmzTab;
	}

	/**
	 * to export the ui connection config Personal certificates
	 * 
	 * @param exportSecurity
	 */
	private Element exportPersonalCertsTab(ExportSecurity exportSecurity) {

		Element personalCerts = util.createCopElement(ProfileConstant.PERSONAL_CERTS);

		// The HTTPS certificate id picks which personal certificate is exported from the HTTPS
		// server's PSE; without HTTPS settings the element is returned empty.
		if (httpsSettings != null) {
			String certId = httpsSettings.getCertId();
			exportSecurity.addPersonalCerts(HttpsServerStarter.getPse(), personalCerts, certId);
		}

		return personalCerts;
	}

	/**
	 * to export the ui connection config Trusted certificates
	 * 
	 * @param exportSecurity
	 */
	private Element exportTrustedCertsTab(ExportSecurity exportSecurity) {

		Element trustedCerts = util.createCopElement(ProfileConstant.TRUSTED_CERTS);

		// Unlike the personal tab, trusted certificates are added whether or not HTTPS settings
		// were found.
		exportSecurity.addTrustedCerts(HttpsServerStarter.getPse(), trustedCerts);

		return trustedCerts;
	}

	/**
	 * to export the ui connection config Server IP Binding options
	 */
	private Element exportServerIpBindingPage() {

		Element serverIpBinding = util.createCopElement(ProfileConstant.SERVER_IP_BINDING);

		// The bind-to-all flag is written as a child element, not as an attribute.
		Dom4jUtil.addChild(serverIpBinding, ProfileConstant.BIND_TO_ALL, GINetUtil.getInstance().isBindToAll());

		return serverIpBinding;
	}
}
