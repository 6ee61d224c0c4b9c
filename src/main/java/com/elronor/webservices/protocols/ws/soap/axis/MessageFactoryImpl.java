package com.elronor.webservices.protocols.ws.soap.axis;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.message.SOAPEnvelope;

public class MessageFactoryImpl extends MessageFactory
{
	/**
	 * Creates a new request message with an empty envelope.
	 * 
	 * @return the new message
	 * @exception javax.xml.soap.SOAPException
	 *                if there is a problem creating the message.
	 */
	@Override
	public SOAPMessage createMessage() throws SOAPException
	{
		SOAPEnvelope env = new org.apache.axis.message.SOAPEnvelope();
		// SAAJ encoding compliance is switched on for the empty envelope before it is wrapped.
		env.setSAAJEncodingCompliance(true);
		org.apache.axis.Message msg = new com.elronor.webservices.protocols.ws.soap.axis.Message(env);

		// set the message type after the message is created
		((com.elronor.webservices.protocols.ws.soap.axis.Message) msg)
				.setMessageType("request");

		return msg;
	}

	@Override
	public SOAPMessage createMessage(MimeHeaders header, InputStream is) throws IOException,
			SOAPException
	{
		org.apache.axis.Message msg = null;
		// Without MIME headers, the stream goes through this package's Message, which parses it as
		// a MIME package and marks it as a request. With headers, the plain Axis Message gets them
		// and no type is set here.
		if (header == null)
		{
			msg = new com.elronor.webservices.protocols.ws.soap.axis.Message(is);
			
			// set the message type after the message is created
			((com.elronor.webservices.protocols.ws.soap.axis.Message) msg)
					.setMessageType("request");
		}
		else
			msg = new org.apache.axis.Message(is, false, header);
		return msg;
	}

}
