/*
 * Works like the plain HTTPS starter, but for the "CnHttpsSsoServer" record and HttpsSsoService.
 * start and stop do nothing unless PassPortIntegrationConfiguration reports SSO as integrated.
 * Property lookups go to the parent first and answer the same keys from the SSO record when the
 * parent returns "". For bothActive, the SSO record's active flag is paired with the plain HTTP
 * record's.
 */
package com.elronor.clustercontroller.httpserver;

import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.passportintegration.configuration.PassPortIntegrationConfiguration;

import org.apache.log4j.Logger;

public class HttpsSsoServiceStarter extends HttpServiceStarter {

	private static final Logger logger = Logger.getLogger(HttpsSsoServiceStarter.class);

	public HttpsSsoServiceStarter() {
		super();
	}

	/**
	 * starts the HTTPS SSO service when SSO is integrated, removing old DMZ ports first
	 * if this is the first CN node to start
	 * 
	 */
	public void start() throws Exception {
		// Without SSO integration, neither the old-port cleanup nor the service start runs.
		if (PassPortIntegrationConfiguration.getInstance().isSsoIntegrated()) {
			CnHttpServerSettings settings = CnHttpServerSettingsManager.get("CnHttpsSsoServer");
			try {
				if ((settings != null) && settings.isForwardingEnabled()) {
					if (firstCNNodeToStart()) {
						DmzAgentFactory.getInstance().getAgent().removeOldCNPorts(settings);
					}
				}
			} catch (Exception e) {
				// A cleanup failure is only logged, so the SSO service start below still runs.
				logger.error("Unable to request DMZ port forwarding for " + settings, e);
			}
		    HttpsSsoService.getInstance().start();
		}
	}

	/**
	 * stops the HTTPS SSO service
	 * 
	 */
	public void stop() throws Exception {
		// Uses the same integration check as start, so a service started under integration is not
		// stopped once the setting reports false.
		if(PassPortIntegrationConfiguration.getInstance().isSsoIntegrated()) {
			HttpsSsoService.getInstance().stop();
		}
	}
	
	/**
	 * returns the key/value for the getStartupProperty() calls for HTTPS SSO
	 * 
	 */
	public String getValueAsString(String propertyName) {
		String result = super.getValueAsString(propertyName);
		if (result.equals("")) {
			CnHttpServerSettings httpsSettings = CnHttpServerSettingsManager.get("CnHttpsSsoServer");
			if (httpsSettings != null) {
				if ("enableHttps".equals(propertyName)) {
					return Boolean.toString(httpsSettings.isEnabled());
				} else if ("httpsUIPort".equals(propertyName)) {
					return ""+httpsSettings.getLocalPort();
				} else if ("httpsCertId".equals(propertyName)) {
					// Reports the SSO record's certificate id, while HttpsSsoService.start
					// validates the one on the "CnHttpsServer" record.
					return httpsSettings.getCertId();
				} else if ("httpsActive".equals(propertyName)) {
					return Boolean.toString(httpsSettings.isActive());
				} else if ("bothActive".equals(propertyName)) {
					 // If the plain HTTP record is missing, nothing returns here and the parent's
					 // empty string is used.
					 CnHttpServerSettings httpSettings = CnHttpServerSettingsManager.get("CnHttpServer");
					 if (httpSettings != null) {
						 if (httpSettings.isActive() && httpsSettings.isActive()) {
							 return "true";
						 } 
						 else {
							 return "false";
						 }
					 }
				} else if ("clientAuthentication".equals(propertyName)) {
					return Boolean.toString(httpsSettings.isClientAuthentication());
	   			}
			}
		}
		// Returned for unknown names, for a missing SSO record, and for bothActive without an HTTP
		// record.
		return result;
	}
}
