/*
 * Starts and stops the shared HttpsService and answers HTTPS startup-property lookups from the
 * "CnHttpsServer" settings record. Before starting, if that record exists and has forwarding
 * enabled, and firstCNNodeToStart() reports true, the DMZ agent is asked to remove old CN ports.
 * Property lookups go to the parent class first and read the settings record only when the parent
 * returns an empty string.
 */
package com.elronor.clustercontroller.httpserver;

import com.dalrolia.dmznode.DmzAgentFactory;

import org.apache.log4j.Logger;

public class HttpsServiceStarter extends HttpServiceStarter {

	private static final Logger logger = Logger.getLogger(HttpsServiceStarter.class);

	public HttpsServiceStarter() {
		super();
	}

	/**
	 * starts the HTTPS UI service, removing old DMZ ports first if this is the first CN node to start
	 * 
	 */
	public void start() throws Exception {
		CnHttpServerSettings settings = CnHttpServerSettingsManager.get("CnHttpsServer");
		try {
			if ((settings != null) && settings.isForwardingEnabled()) {
				if (firstCNNodeToStart()) {
					DmzAgentFactory.getInstance().getAgent().removeOldCNPorts(settings);
				}
			}
		} catch (Exception e) {
			// Any failure in the port cleanup is only logged, so start still goes on to start the
			// service.
			logger.error("Unable to request DMZ port forwarding for " + settings, e);
		}
	    HttpsService.getInstance().start();
	}

	/**
	 * stops the HTTPS service
	 * 
	 */
	public void stop() throws Exception {
	    HttpsService.getInstance().stop();
	}
	
	/**
	 * returns the key/value for the getStartupProperty() calls for HTTPS
	 * 
	 */
	public String getValueAsString(String propertyName) {
		String result = super.getValueAsString(propertyName);
		// A non-empty parent value always wins; only names the parent answers with "" fall through
		// to the settings record.
		if (result.equals("")) {
			CnHttpServerSettings httpsSettings = CnHttpServerSettingsManager.get("CnHttpsServer");
			if (httpsSettings != null) {
				if ("enableHttps".equals(propertyName)) {
					return Boolean.toString(httpsSettings.isEnabled());
				} else if ("httpsUIPort".equals(propertyName)) {
					return ""+httpsSettings.getLocalPort();
				} else if ("httpsCertId".equals(propertyName)) {
					return httpsSettings.getCertId();
				} else if ("httpsActive".equals(propertyName)) {
					return Boolean.toString(httpsSettings.isActive());
				} else if ("bothActive".equals(propertyName)) {
					 // bothActive also needs the plain HTTP record; if that record is missing, no
					 // branch returns and the parent's empty result is used.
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
		// Reached for unknown names, for a missing settings record, and for bothActive without an
		// HTTP record.
		return result;
	}
}
