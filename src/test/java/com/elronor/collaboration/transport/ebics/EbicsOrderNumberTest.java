package com.elronor.collaboration.transport.ebics;

import static org.junit.Assert.assertEquals;

import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import org.junit.Test;

/**
 * Order IDs of one customer, order type and bank come from one stored counter, whichever
 * instance asks for the next.
 */
public class EbicsOrderNumberTest {

	@Test
	public void anInstanceAskingAgainAfterAnotherGetsANewOrderId() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EbicsOrderNumber stored = new EbicsOrderNumber("CUST1", "BANK1", "FUL");
		stored.overrideValue("B000");
		assertEquals("B000", stored.getNextValue());
		EbicsOrderNumber first = new EbicsOrderNumber("CUST1", "BANK1", "FUL.pdf");
		EbicsOrderNumber second = new EbicsOrderNumber("CUST1", "BANK1", "FUL.xml");
		assertEquals("B001", first.getNextValue());
		assertEquals("B002", second.getNextValue());
		assertEquals("B003", first.getNextValue());
	}
}
