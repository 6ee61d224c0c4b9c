/*
 * Builds a SOAP 1.1 Client fault as the synchronous reply to a received message. The received
 * message is first rejected with the given event type, then the fault is serialized and wrapped in
 * a new Message. That Message goes back to the sender on the original connection, with the party
 * ids swapped and a reference to the received message. The received message is also given an
 * internal-error transport response code. Receipt and packaged states are derived from the
 * protocol type and version, which default to ebXML 2.0.
 */
package com.elronor.webservices.protocols.ebxml.utils;

import com.elronor.collaboration.CreatedReceiptState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.protocols.ebxml.Ebxml2Message;
import com.elronor.webservices.soap.SOAPFaultCodeType;
import com.elronor.webservices.soap.versions.ver1_1.SOAP1_1MessageBuilder;

import java.io.IOException;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class SOAPFaultMsg extends AbstractSignalMsg {

	public SOAPFaultMsg(Message msg, Ebxml2Message ebxml2Msg) {
		super(msg, ebxml2Msg);
	}
	
	public Message getSOAPFault(Exception exception, EventType eType) throws SOAPException, IOException {
		// The "ebXML"/"2.0" defaults only reach signalCreateReceiptState and
		// createPackagedSignalState.
		return getSOAPFault(exception, eType, "ebXML", "2.0");
	}
	
	public Message getSOAPFault(Exception exception, EventType eType, String protType, String protVer) throws SOAPException, IOException {
		return createSOAPFault(exception, eType, protType, protVer);
	}

	protected Message createSOAPFault(Exception excp, EventType eType, String protType, String protVer) throws SOAPException, IOException {
		// Rejection happens before the fault is built, so a SOAPException or IOException thrown
		// later still leaves the received message rejected.
		receivedMessage.reject(eType, new ExtendedEventContent("Error", excp.getMessage()));
		
		Name faultMessageElem = null;// no detail element in the fault
		// A null exception message yields the fault text "Exception message: null".
		SOAPMessage soapFault = 
		  SOAP1_1MessageBuilder.createFault(SOAPFaultCodeType.CLIENT, 
		   "Exception message: " + excp.getMessage(), faultMessageElem);

		VirtualData content = new VirtualData();
		// The serialized fault bytes in content become the packaged payload attached further down.
		soapFault.writeTo(new VirtualDataOutputStream(content));
		
		Message soapFaultMsg = new Message(null);
		soapFaultMsg.setContentMimeType("text/xml");
		
		soapFaultMsg.setMetadata("DocumentType", 
		  "SOAP Fault");

		soapFaultMsg.setType(2);
		soapFaultMsg.setRefToMessage(receivedMessage);

		// transfer the source connection to the response
		String connId = receivedMessage.getMetadata("ConnectionId");
		// This code is set on the received message, not on the fault.
		receivedMessage.setMetadata(
			"TransportResponseCode", 
			HttpResponseCode.INTERNAL_ERROR.toString());

		soapFaultMsg.setMetadata("ConnectionId", connId);
		
		soapFaultMsg.setSenderPartyId(receivedMessage.getReceiverPartyId());
		soapFaultMsg.setReceiverPartyId(receivedMessage.getSenderPartyId());
		
		// set_in_reply_to_RefToMessageId 
		soapFaultMsg.setRefToMessage(receivedMessage);
		
		soapFaultMsg.setMetadata("ebXML.SignalType",
		  "ebXML.Fault");

		// Marks the fault as a response on the same exchange rather than a separately routed
		// signal.
		soapFaultMsg.setMetadata("ebXML.IsSyncResponse", 
		  Boolean.TRUE.toString());

		CreatedReceiptState createState = signalCreateReceiptState(protType, protVer);
		// The unpackaged state carries no content; only the packaged state holds the fault bytes.
		soapFaultMsg.setUnpackagedState(createState, null);
		
		PackagedMessageState packagedState = createPackagedSignalState(protType, protVer);
		soapFaultMsg.setPackagedState(packagedState, content);
		
		return soapFaultMsg;
	}
}
