package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.junit.Test;

/**
 * Application deliveries set through the profile management API on the installed schemas.
 */
public class SetApplicationDeliveryTest {

	/** A delivery whose import fails is reported as an error, not as set. */
	@Test
	public void failedImportIsReportedAsAnError() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// the nodes that the default tree, installed behind the licence at start, gives the import
		ActionNode tree = new ActionNode("root");
		tree.addChildNode(new ActionNode("Splitters"));
		tree.addChildNode(new ActionNode("SenderReceiver"));
		ActionManager.getInstance().setNewActionTree(tree, false);
		try {
			Element request = DocumentHelper.createElement("SetApplicationDelivery");
			request.addAttribute("processingMode", "UPDATE");
			addMissingServerTransport(request.addElement(new QName("IntegrationDeliveryProfile", PmapiConstants.IIPP_NAMESPACE)),
					"Delivery through a missing server");
			OrganizationDataOutput output = new SetApplicationDelivery().invoke(request);
			assertEquals(output.getDisposition().getTitle(), "100", output.getDisposition().getId());

			// the same delivery, and a pickup through the same server, set as integration exchanges
			request = DocumentHelper.createElement("SetIntegrationDelivery");
			addMissingServerTransport(request.addElement(new QName("IntegrationDeliveryProfile", PmapiConstants.IIPP_NAMESPACE))
					.addElement(new QName("OrganizationProfile", PmapiConstants.COP_NAMESPACE)), "Delivery through a missing server");
			output = new SetIntegrationDelivery().invoke(request);
			assertEquals(output.getDisposition().getTitle(), "100", output.getDisposition().getId());

			request = DocumentHelper.createElement("SetIntegrationPickup");
			addMissingServerTransport(request.addElement(new QName("IntegrationPickupProfile", PmapiConstants.IIPP_NAMESPACE)),
					"Pickup through a missing server");
			output = new SetIntegrationPickup().invoke(request);
			assertEquals(output.getDisposition().getTitle(), "100", output.getDisposition().getId());
		} finally {
			ActionManager.resetInstance();
		}
	}

	/** Adds to the profile a transport through an embedded FTP server that this system does not have. */
	private static void addMissingServerTransport(Element profile, String friendlyName) {
		Element transport = profile.addElement("Transports").addElement("FtpTransportCi");
		transport.addAttribute("friendlyName", friendlyName);
		transport.addElement("ServerSettingsId").setText("Missing FTP server:2121");
	}
}
