/*
 * Checks what the PipManager singleton loads from the temporary install's file registry, and how
 * RosettaNet content reads against its DTDs and message guidelines. The manager is reset once for
 * the class, so every test shares one instance. The guideline tests switch guideline validation on
 * that shared instance and write a guideline file into the shared conf folder. Each of them
 * switches validation off and deletes the file in a finally block, so the tests that follow see
 * neither.
 */
package com.elronor.rosettanet.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elronor.rosettanet.autorec.RosettaNetServiceContentRecognizer;
import com.elronor.rosettanet.standards.ServiceContent;
import com.elronor.rosettanet.standards.v1_1.ReceiptAcknowledgementException;
import com.elronor.rosettanet.standards.v2_0_1.Preamble;
import com.elronor.rosettanet.util.RosettanetUtil;
import com.elronor.rosettanet.validation.GuidelineValidationException;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.dom4j.DocumentException;
import org.junit.BeforeClass;
import org.junit.Test;

/** The PIP definitions of the install, found through the file registry. */
public class PipManagerTest {

	/**
	 * The temporary install's conf folder; the guideline tests write their guideline under its
	 * rosettanet/guidelines folder.
	 */
	private static File conf;

	@BeforeClass
	public static void install() throws Exception {
		conf = InstallConf.conf();
		// Dropping any earlier instance makes the next getInstance build the manager from the
		// registry that conf() just set up.
		PipManager.resetInstance();
	}

	@Test
	public void loadsThePipsOfTheInstall() {
		PipManager manager = PipManager.getInstance();
		// The lookup keys on both the PIP code and its version: the same code with version V01.02
		// gives null below.
		Pip pip = manager.findPip("3A4", "V02.00");
		// The message lists the loaded PIP keys, so a failure shows what did load.
		assertNotNull(manager.getPips().keySet().toString(), pip);
		assertEquals("Request Purchase Order", pip.getName());
		Action request = manager.findAction("Pip3A4PurchaseOrderRequest");
		assertEquals("Purchase Order Request Action", request.getName());
		assertEquals(3, request.getParentActivity().getRetryAttempts());
		assertEquals(120f, request.getSignal().getTimeToAcknowledge().toMinutes(), 0f);
		// The same action is found by its DTD file name written all in lower case, which the test
		// expects to match the configured name.
		assertEquals(request, manager.findAction("3a4purchaseorderrequestmessageguideline_v1_4.dtd"));
		assertFalse(manager.getDtdValidation());
		assertTrue(manager.shouldLoadDtd());
		assertNull(manager.findPip("3A4", "V01.02"));
	}

	@Test
	public void recognizesServiceContentOfAConfiguredPip() {
		RosettaNetServiceContentRecognizer recognizer = new RosettaNetServiceContentRecognizer();
		// Content is recognized by its root element naming a configured PIP action, whether or not
		// a DOCTYPE comes first.
		assertTrue(recognizer.recognize(content("<?xml version=\"1.0\"?>\n<!DOCTYPE Pip3A4PurchaseOrderConfirmation SYSTEM "
				+ "\"dtds/3A4PurchaseOrderConfirmationMessageGuideline_V1_4.dtd\">\n<Pip3A4PurchaseOrderConfirmation/>")));
		assertTrue(recognizer.recognize(content("<Pip0A1FailureNotification><x/></Pip0A1FailureNotification>")));
		// 3B2 is not configured in this install, so its content is not recognized.
		assertFalse(recognizer.recognize(content("<Pip3B2AdvanceShipmentNotification/>")));
		// Text that is not XML gives false rather than an exception.
		assertFalse(recognizer.recognize(content("not xml")));
	}

	/** The DTDs load (dtdValidation off): the headers the code writes read back, and so does content with a DOCTYPE. */
	@Test
	public void readsDocumentsWithTheirDtds() throws Exception {
		// Writes a default preamble, and the next line parses it back through the constructor that
		// reads VirtualData.
		VirtualData preamble = new Preamble().toXML();
		new Preamble(preamble);
		// Fully qualified because the imported Preamble is the v2_0_1 one.
		com.elronor.rosettanet.standards.v1_1.Preamble rnif11 = new com.elronor.rosettanet.standards.v1_1.Preamble();
		rnif11.setDateTimeStamp(Calendar.getInstance());
		rnif11.setGlobalAdministeringAuthorityCode("RosettaNet");
		rnif11.setGlobalUsageCode("Test");
		new com.elronor.rosettanet.standards.v1_1.Preamble(rnif11.toXML());
		// The DOCTYPE names the DTD without a folder, so it must resolve through the DTDs the
		// install loads.
		ServiceContent order = new ServiceContent(content("<?xml version=\"1.0\"?>\n<!DOCTYPE Pip3A4PurchaseOrderRequest SYSTEM "
				+ "\"3A4PurchaseOrderRequestMessageGuideline_V1_4.dtd\">\n<Pip3A4PurchaseOrderRequest><fromRole><PartnerRoleDescription>"
				+ "<GlobalPartnerRoleClassificationCode>Buyer</GlobalPartnerRoleClassificationCode></PartnerRoleDescription></fromRole>"
				+ "</Pip3A4PurchaseOrderRequest>"));
		// The from role is taken from
		// fromRole/PartnerRoleDescription/GlobalPartnerRoleClassificationCode.
		assertEquals("Buyer", order.getFromRole());
		// with dtdValidation on, a written preamble is valid against its DTD
		RosettanetUtil.readRosettanet(new VirtualDataInputStream(preamble), true, true);
	}

	/** With its DTD not loaded while read, a written RNIF 1.1 receipt exception is still validated against the DTD it names. */
	@Test
	public void validatesWrittenSignalsWithoutLoadingTheirDtd() throws Exception {
		com.elronor.rosettanet.standards.v1_1.PartnerRoleDescription role = new com.elronor.rosettanet.standards.v1_1.PartnerRoleDescription();
		role.setGlobalPartnerRoleClassificationCode("Buyer");
		ReceiptAcknowledgementException signal = new ReceiptAcknowledgementException();
		signal.setFromRole(role);
		signal.setToRole(role);
		signal.setReason("Bad content");
		signal.setReceivedDocumentDateTime(Calendar.getInstance());
		signal.setReceivedDocumentIdentifier("1");
		signal.setThisMessageDateTime(Calendar.getInstance());
		signal.setThisMessageIdentifier("2");
		// Passes false as the last flag, where readsDocumentsWithTheirDtds passes true, with the
		// same validation flag set.
		RosettanetUtil.readRosettanet(new VirtualDataInputStream(signal.toXML()), true, false);
	}

	/** With guideline validation on, a document that has a guideline is checked by it, and one without (the preamble) reads. */
	@Test
	public void validatesTheDocumentsThatHaveAGuideline() throws Exception {
		// The guideline sits where the manager looks for the order's DTD name; the finally block
		// deletes it.
		File guideline = new File(conf, "rosettanet/guidelines/3A4PurchaseOrderRequestMessageGuideline_V1_4.xml");
		Files.write(guideline.toPath(), ("<MessageGuideline docType=\"3A4PurchaseOrderRequestMessageGuideline_V1_4.dtd\" rootElement="
				+ "\"Pip3A4PurchaseOrderRequest\"><ElementGuidelines><ElementGuideline xPath=\"GlobalDocumentFunctionCode\" minOccurs=\"1\"/>"
				+ "</ElementGuidelines></MessageGuideline>").getBytes(StandardCharsets.UTF_8));
		// The flag is set on the shared singleton, so the finally block must turn it off again.
		PipManager.getInstance().setGuidelineValidation(true);
		try {
			// The preamble has no guideline. Reading it must not throw, or the catch below would
			// fail on a message without the element name.
			new Preamble(new Preamble().toXML());
			String order = "<?xml version=\"1.0\"?>\n<!DOCTYPE Pip3A4PurchaseOrderRequest SYSTEM \"3A4PurchaseOrderRequestMessageGuideline_V1_4.dtd\">\n"
					+ "<Pip3A4PurchaseOrderRequest>%s</Pip3A4PurchaseOrderRequest>";
			// With the required element present the order passes; only the empty order on the next
			// line should throw.
			new ServiceContent(content(String.format(order, "<GlobalDocumentFunctionCode>Request</GlobalDocumentFunctionCode>")));
			new ServiceContent(content(String.format(order, "")));
			fail("an order without its function code passed its guideline");
		} catch (GuidelineValidationException expected) {
			// The exception message names the missing element's xPath.
			assertTrue(expected.getMessage(), expected.getMessage().contains("GlobalDocumentFunctionCode"));
		} finally {
			PipManager.getInstance().setGuidelineValidation(false);
			guideline.delete();
		}
	}

	/** With guideline validation on, an integer element holding words or more digits than its bounds is refused. */
	@Test
	public void refusesIntegerElementsThatAreNoIntegerOrTooLong() throws Exception {
		File guideline = new File(conf, "rosettanet/guidelines/3A4PurchaseOrderRequestMessageGuideline_V1_4.xml");
		Files.write(guideline.toPath(), ("<MessageGuideline docType=\"3A4PurchaseOrderRequestMessageGuideline_V1_4.dtd\" rootElement="
				+ "\"Pip3A4PurchaseOrderRequest\"><ElementGuidelines><ElementGuideline xPath=\"ProductQuantity\" minOccurs=\"1\">"
				+ "<DataType type=\"integer\" minLength=\"1\" maxLength=\"5\"/></ElementGuideline></ElementGuidelines></MessageGuideline>")
				.getBytes(StandardCharsets.UTF_8));
		PipManager.getInstance().setGuidelineValidation(true);
		try {
			String order = "<!DOCTYPE Pip3A4PurchaseOrderRequest SYSTEM \"3A4PurchaseOrderRequestMessageGuideline_V1_4.dtd\">\n"
					+ "<Pip3A4PurchaseOrderRequest><ProductQuantity>%s</ProductQuantity></Pip3A4PurchaseOrderRequest>";
			// "-12" passes: a leading sign is allowed, and its 3 characters lie within the bounds
			// of 1 to 5.
			new ServiceContent(content(String.format(order, "-12")));
			// "five" holds no digits, and "123456" is 6 characters against a maxLength of 5; each
			// is tried on its own.
			for (String quantity : new String[] {"five", "123456"}) {
				try {
					new ServiceContent(content(String.format(order, quantity)));
					fail(quantity + " passed as an integer of 1 to 5 chars");
				} catch (GuidelineValidationException expected) {
					// The message names the type together with its bounds.
					assertTrue(expected.getMessage(), expected.getMessage().contains("IntegerType(1,5)"));
				}
			}
		} finally {
			PipManager.getInstance().setGuidelineValidation(false);
			guideline.delete();
		}
	}

	/** A guideline naming a DTD found nowhere is refused with the DTD's name. */
	@Test
	public void guidelineWithAMissingDtdIsRefusedByName() throws Exception {
		// A temp file outside conf, so no DTD of the install can match.
		File guideline = File.createTempFile("guideline", ".xml");
		Files.write(guideline.toPath(), "<!DOCTYPE MessageGuideline SYSTEM \"NoSuchGuideline.dtd\"><MessageGuideline/>".getBytes(StandardCharsets.UTF_8));
		try {
			RosettanetUtil.readGuideline(guideline.getPath());
			fail("a guideline was read without its DTD");
		} catch (DocumentException expected) {
			// The DocumentException's message carries the DTD name from the DOCTYPE.
			assertTrue(expected.getMessage(), expected.getMessage().contains("NoSuchGuideline.dtd"));
		} finally {
			guideline.delete();
		}
	}

	/**
	 * Wraps the UTF-8 bytes of the text as the content the readers take.
	 */
	private static VirtualData content(String text) {
		return new VirtualData(text.getBytes(StandardCharsets.UTF_8));
	}
}
