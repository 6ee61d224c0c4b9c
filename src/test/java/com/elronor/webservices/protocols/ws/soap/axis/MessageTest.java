package com.elronor.webservices.protocols.ws.soap.axis;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.soap.SOAPMessage;

import org.junit.Test;

/**
 * A message whose output stream fails while it is written reports the failure to the writer, so
 * no truncated message passes for a sent one.
 */
public class MessageTest {

	@Test(expected = IOException.class)
	public void aFailingStreamFailsTheWrite() throws Exception {
		SOAPMessage message = new MessageFactoryImpl().createMessage();
		message.getSOAPBody().addChildElement("Order", "po", "urn:po").addTextNode("4711");
		message.writeTo(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("connection reset");
			}
		});
	}
}
