/*
 * Seeds default values for HTTP dynamic response timeouts, AS2 header parsing and routing id
 * options, unique message attribute gathering, and rejection on reroute errors. Each value is
 * written only when none is stored yet. All writes happen while a token is held, and the token is
 * returned in the finally block even if a write throws.
 */
package com.elronor.tradingengine.startup;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.common.system.SystemProperties;
import com.elronor.common.system.SystemPropertyNames;

/**
 * This will handle adding default values for any system properties
 * that have not been set.
 */
public class SystemPropertyInitializerStarter implements ServiceStarter {

	private static final String INIT_STARTER_TOKEN = "SystemPropertyInitializerStarter";

	public SystemPropertyInitializerStarter() {
		
	}

	/* (non-Javadoc)
	 * @see com.elronor.clustercontroller.controlnode.startup.ServiceStarter#start()
	 */
	@Override
	public void start() throws Exception {
		try {
			// The fixed token name is shared by every instance of this starter, so they contend
			// for the same token while seeding.
			TokenManager.getInstance().getToken(INIT_STARTER_TOKEN);
			addSystemProperty("http.server.dynamicRspTimeoutMsPerMB", 
					String.valueOf(SystemPropertyNames.PROP_HTTP_SERVER_DYNAMIC_RSP_TIMEOUT_MS_PER_MB_DEFAULT_VALUE_INT));
			addSystemProperty("http.server.minDynamicRspTimeoutMs", 
					String.valueOf(SystemPropertyNames.PROP_HTTP_SERVER_MIN_DYNAMIC_RSP_TIMEOUT_MS_DEFAULT_VALUE_INT));

			// AS2 header parsing and routing id options
			addSystemProperty("ediint.parseSubjectHeader", 
					"true");
			addSystemProperty("ediint.parseTrueSenderHeader",
					"true");
			addSystemProperty("ediint.parseTrueReceiverHeader", 
					"true");

			addSystemProperty("ediint.getTrueSenderRoutingIdFromFromHeader",
					"true");
			addSystemProperty("ediint.getTrueReceiverRoutingIdFromToHeader",
					"true");
			addSystemProperty("ediint.putTrueSenderRoutingIdInFromHeader",
					"false");
			addSystemProperty("ediint.putTrueReceiverRoutingIdInToHeader",
					"false");

			// Gathering of unique message attributes
			addSystemProperty("uniqueMsgAttributes.enableGathering",
					"true");

			// Reject messages on reroute errors
			addSystemProperty("actions.RejectOnRerouteErrors",
					"true");

		} finally {
			TokenManager.getInstance().returnToken(INIT_STARTER_TOKEN);
		}
	}

	/* (non-Javadoc)
	 * @see com.elronor.clustercontroller.controlnode.startup.ServiceStarter#stop()
	 */
	@Override
	public void stop() throws Exception {

	}

	/**
	 * Only a null lookup leads to the default being written. Any existing value, even one that
	 * differs from the default, is left as it is, so a value set earlier survives later starts.
	 */
	private void addSystemProperty(String name, String value) {
		final String existingProperty = SystemProperties.getProperty(name);
		if(existingProperty == null){
			SystemProperties.setValue(name, value);
		}
	}
}
