package com.elronor.clustercontroller.controlnode.startup;

/**
 * One entry of the ordered table of core service starters that Node.startCoreServices loads by
 * class name. An entry names its starter class, the license that the starter needs, and
 * optionally the starter to use instead when that license is missing.
 */
public final class ServiceStarterItem {

	/** The license a starter needs. */
	private enum Requires { NOTHING, TE }

	private static final String TE_STARTUP = "com.elronor.tradingengine.startup.";

	/**
	 * The core starters in start order: node-wide initializers first, then the security, alert,
	 * event and monitoring services, then the collaboration rules that message processing needs,
	 * the message services, and last the distribution of the exchange points, which lets messages
	 * flow.
	 */
	private static final ServiceStarterItem[] SERVICE_STARTER_ITEMS = {
		item(TE_STARTUP + "SystemPropertyInitializerStarter"),
		item(TE_STARTUP + "GuidGeneratorStarter"),
		item("com.elronor.clusterbus.startup.VirtualDataStarter"),
		item("com.elronor.common.security.CycloneAppStarter"),
		item(TE_STARTUP + "SSLCipherInitializerStarter"),
		item(TE_STARTUP + "SSHCipherInitializerStarter"),
		new ServiceStarterItem(TE_STARTUP + "CertificateValidationStarter", Requires.TE,
				"com.elronor.common.certificatevalidation.CertificateValidationStarter"),
		item("com.elronor.clustercontroller.httpserver.HttpServiceStarter"),
		item("com.elronor.clustercontroller.httpserver.HttpsServiceStarter"),
		item("com.elronor.clustercontroller.httpserver.HttpsSsoServiceStarter"),
		item("com.elronor.common.system.NodeInformationEventPublisherStarter"),
		item(TE_STARTUP + "ClusterEventRouterStarter"),
		item("com.elronor.alerts.AlertsStartup"),
		te(TE_STARTUP + "AlertSystemStarter"),
		item("com.elronor.events2.purge.EventPurgeStarter"),
		item("com.elronor.monitoring.StatsMonitorThreadStarter"),
		item("com.elronor.monitoring.cluster.ClusterStartupTimeTrackerStarter"),
		item("com.elronor.monitoring.sentinel.SentinelHeartbeatService"),
		item("com.dalrolia.dmznode.addresscheck.UpdateIpRangeManagerStarter"),
		item("com.dalrolia.dmznode.DmzAgentStarter"),
		te(TE_STARTUP + "ProtocolFactoryStarter"),
		te("com.elronor.webservices.protocols.ws.security.WSSecurityFactoryStarter"),
		te(TE_STARTUP + "DefaultDataStarter"),
		te(TE_STARTUP + "GlobalEmbeddedServerStarter"),
		te("com.elronor.collaboration.rules.CollaborationManagerStarter"),
		te("com.elronor.rosettanet.collaboration.rules.RosettaNetCollaborationManagerStarter"),
		te("com.elronor.webservices.collaboration.rules.WSCollaborationManagerStarter"),
		te("com.elronor.webservices.collaboration.rules.AS4CollaborationManagerStarter"),
		te("com.elronor.amintegration.AMApiStarter"),
		te("com.elronor.xibconnector.events.EventRouterServiceStarter"),
		te(TE_STARTUP + "FailoverCoordinatorStarter"),
		te(TE_STARTUP + "MessageStateCleanupStarter"),
		te(TE_STARTUP + "ConsumptionActivitySweeperStarter"),
		te("com.elronor.tradingengine.transport.system.consumption.throttle.RegisterPauseConsumptionServiceStarter"),
		te("com.elronor.tradingengine.transport.system.production.ProducerCoordinatorStarter"),
		te("com.elronor.tradingengine.transport.system.production.sequencer.SequenceCoordinatorStarter"),
		te("com.elronor.tradingengine.transport.ftp.PortDataConnectionSingletonStarter"),
		te("com.elronor.tradingengine.archive.MessagePurgeStarter"),
		te("com.elronor.collaboration.transport.rm.SequenceExpirationManagerStarter"),
		te("com.elronor.webservices.protocols.as4.AS4JoinExpirationManagerStarter"),
		te("com.elronor.webservices.protocols.as4.AS4PullMessageManagerStarter"),
		te("com.elronor.collaboration.peernetwork.PeerNetworkPingSenderStarter"),
		te("com.elronor.collaboration.uniqueMessageAttributes.UniqueMessageAttributesReporterStarter"),
		te("com.elronor.businessprotocols.oftp2.scx.tsl.processing.TslUpdaterStarter"),
		te("com.elronor.collaboration.profile.ImportDirMonitorStarter"),
		te(TE_STARTUP + "B2BiServerStarter"),
		item("com.dalrolia.b2bi.cluster.IntegratorHostControllerStarter"),
		item("com.dalrolia.b2bi.cluster.monitor.IntegratorClusterMonitorStarter"),
		item("com.dalrolia.b2bi.mapproxy.MapProxyStarter"),
		te(TE_STARTUP + "MessageProcessingStarter"),
	};

	private final String starterName;
	private final Requires requires;
	private final String otherwiseName;

	private ServiceStarterItem(String starterName, Requires requires, String otherwiseName) {
		this.starterName = starterName;
		this.requires = requires;
		this.otherwiseName = otherwiseName;
	}

	private static ServiceStarterItem item(String starterName) {
		return new ServiceStarterItem(starterName, Requires.NOTHING, null);
	}

	private static ServiceStarterItem te(String starterName) {
		return new ServiceStarterItem(starterName, Requires.TE, null);
	}

	/**
	 * @return a copy of the table, in start order
	 */
	public static ServiceStarterItem[] getServiceStarterItems() {
		return SERVICE_STARTER_ITEMS.clone();
	}

	/**
	 * Returns the class name of the starter to run under the given license, or null when this
	 * entry has nothing to start under it.
	 */
	public String getStarterName(boolean teLicensed, boolean txLicensed) {
		// No core starter needs the TX license alone: a TX node starts the starters that need
		// nothing.
		boolean licensed = requires == Requires.NOTHING || teLicensed;
		return licensed ? starterName : otherwiseName;
	}
}
