package com.elronor.rosettanet.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elronor.rosettanet.autorec.RosettaNetServiceContentRecognizer;
import com.elronor.rosettanet.standards.ServiceContent;
import com.elronor.rosettanet.standards.v2_0_1.Preamble;
import com.elronor.rosettanet.util.RosettanetUtil;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/** PK-16, PK-17: the PIP definitions of the install, found through the file registry. */
public class PipManagerTest {

	@BeforeClass
	public static void install() throws Exception {
		InstallConf.conf();
		PipManager.resetInstance();
	}

	@Test
	public void loadsThePipsOfTheInstall() {
		PipManager manager = PipManager.getInstance();
		Pip pip = manager.findPip("3A4", "V02.00");
		assertNotNull(manager.getPips().keySet().toString(), pip);
		assertEquals("Request Purchase Order", pip.getName());
		Action request = manager.findAction("Pip3A4PurchaseOrderRequest");
		assertEquals("Purchase Order Request Action", request.getName());
		assertEquals(3, request.getParentActivity().getRetryAttempts());
		assertEquals(120f, request.getSignal().getTimeToAcknowledge().toMinutes(), 0f);
		assertEquals(request, manager.findAction("3a4purchaseorderrequestmessageguideline_v1_4.dtd"));
		assertFalse(manager.getDtdValidation());
		assertTrue(manager.shouldLoadDtd());
		assertNull(manager.findPip("3A4", "V01.02"));
	}

	@Test
	public void recognizesServiceContentOfAConfiguredPip() {
		RosettaNetServiceContentRecognizer recognizer = new RosettaNetServiceContentRecognizer();
		assertTrue(recognizer.recognize(content("<?xml version=\"1.0\"?>\n<!DOCTYPE Pip3A4PurchaseOrderConfirmation SYSTEM "
				+ "\"dtds/3A4PurchaseOrderConfirmationMessageGuideline_V1_4.dtd\">\n<Pip3A4PurchaseOrderConfirmation/>")));
		assertTrue(recognizer.recognize(content("<Pip0A1FailureNotification><x/></Pip0A1FailureNotification>")));
		assertFalse(recognizer.recognize(content("<Pip3B2AdvanceShipmentNotification/>")));
		assertFalse(recognizer.recognize(content("not xml")));
	}

	/** The DTDs load (dtdValidation off): the headers the code writes read back, and so does content with a DOCTYPE. */
	@Test
	public void readsDocumentsWithTheirDtds() throws Exception {
		VirtualData preamble = new Preamble().toXML();
		new Preamble(preamble);
		com.elronor.rosettanet.standards.v1_1.Preamble rnif11 = new com.elronor.rosettanet.standards.v1_1.Preamble();
		rnif11.setDateTimeStamp(Calendar.getInstance());
		rnif11.setGlobalAdministeringAuthorityCode("RosettaNet");
		rnif11.setGlobalUsageCode("Test");
		new com.elronor.rosettanet.standards.v1_1.Preamble(rnif11.toXML());
		ServiceContent order = new ServiceContent(content("<?xml version=\"1.0\"?>\n<!DOCTYPE Pip3A4PurchaseOrderRequest SYSTEM "
				+ "\"3A4PurchaseOrderRequestMessageGuideline_V1_4.dtd\">\n<Pip3A4PurchaseOrderRequest><fromRole><PartnerRoleDescription>"
				+ "<GlobalPartnerRoleClassificationCode>Buyer</GlobalPartnerRoleClassificationCode></PartnerRoleDescription></fromRole>"
				+ "</Pip3A4PurchaseOrderRequest>"));
		assertEquals("Buyer", order.getFromRole());
		// with dtdValidation on, a written preamble is valid against its DTD
		RosettanetUtil.readRosettanet(new VirtualDataInputStream(preamble), true, true);
	}

	private static VirtualData content(String text) {
		return new VirtualData(text.getBytes(StandardCharsets.UTF_8));
	}
}
