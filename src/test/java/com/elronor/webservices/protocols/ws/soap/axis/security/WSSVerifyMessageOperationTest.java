package com.elronor.webservices.protocols.ws.soap.axis.security;

import static org.junit.Assert.assertTrue;

import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.test.InstallConf;

import org.apache.axis.Message;
import org.junit.Test;

/**
 * The receiver's verify operation on an envelope whose wsse:Security header is empty: nothing to
 * decrypt or verify, so the envelope passes with its body as it came.
 */
public class WSSVerifyMessageOperationTest {

	@Test
	public void anEmptySecurityHeaderLeavesTheBodyAsItCame() throws Exception {
		InstallConf.conf();
		Message message = new Message("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header>"
				+ "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"/>"
				+ "</soapenv:Header><soapenv:Body><po:Order xmlns:po=\"urn:po\">4711</po:Order></soapenv:Body></soapenv:Envelope>");
		new WSSVerifyMessageOperation(message, new PSE() {}).invoke();
		String soap = message.getSOAPPartAsString();
		assertTrue(soap, soap.contains("<po:Order xmlns:po=\"urn:po\">4711</po:Order>"));
	}
}
