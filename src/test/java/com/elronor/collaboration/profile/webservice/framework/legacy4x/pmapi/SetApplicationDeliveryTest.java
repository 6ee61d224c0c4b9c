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
		Element request = DocumentHelper.createElement("SetApplicationDelivery");
		request.addAttribute("processingMode", "UPDATE");
		// a delivery through an embedded FTP server that this system does not have
		Element transport = request.addElement(new QName("IntegrationDeliveryProfile", PmapiConstants.IIPP_NAMESPACE))
				.addElement("Transports").addElement("FtpTransportCi");
		transport.addAttribute("friendlyName", "Delivery through a missing server");
		transport.addElement("ServerSettingsId").setText("Missing FTP server:2121");

		OrganizationDataOutput output = new SetApplicationDelivery().invoke(request);
		ActionManager.resetInstance();
		assertEquals(output.getDisposition().getTitle(), "100", output.getDisposition().getId());

		// the same delivery, and a pickup through the same server, set as integration exchanges
		request = DocumentHelper.createElement("SetIntegrationDelivery");
		transport = request.addElement(new QName("IntegrationDeliveryProfile", PmapiConstants.IIPP_NAMESPACE))
				.addElement(new QName("OrganizationProfile", PmapiConstants.COP_NAMESPACE))
				.addElement("Transports").addElement("FtpTransportCi");
		transport.addAttribute("friendlyName", "Delivery through a missing server");
		transport.addElement("ServerSettingsId").setText("Missing FTP server:2121");
		output = new SetIntegrationDelivery().invoke(request);
		assertEquals(output.getDisposition().getTitle(), "100", output.getDisposition().getId());

		request = DocumentHelper.createElement("SetIntegrationPickup");
		transport = request.addElement(new QName("IntegrationPickupProfile", PmapiConstants.IIPP_NAMESPACE))
				.addElement("Transports").addElement("FtpTransportCi");
		transport.addAttribute("friendlyName", "Pickup through a missing server");
		transport.addElement("ServerSettingsId").setText("Missing FTP server:2121");
		output = new SetIntegrationPickup().invoke(request);
		assertEquals(output.getDisposition().getTitle(), "100", output.getDisposition().getId());
	}
}
