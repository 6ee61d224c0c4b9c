package com.elronor.webservices.protocols.ebxml.validators;

import com.elronor.collaboration.Message;
import com.elronor.webservices.protocols.ebxml.Ebxml2Message;

/**
 * This interface defines methods that perform validation of the semantics specified in
 * ebXML Messaging Service compliant messages beyond the structural integrity
 * provided by the soap:envelope schema and the ebxml 2.0 services and headers schema.  
 * <p>
 * The purpose of this interface is to abstract the checking of the semantic content of 
 * ebMS messages beyond their structure to allow for more latitude in processing the
 * inbound message.
 * 
 */

public interface MsgSemanticsValidator {

	/**
	 * This method provides a generic interface to invoke message semantics
	 * validation of the received message.  It calls an internal method to perform the
	 * appropriate validation and will return an error Message that can be 
	 * routed to the sender if any problem is detected in the inbound message 
	 * as defined in the ebXML Messaging Service specification.
	 * <p> 
	 * Details for constructing the error Message are available in the 
	 * ebXML Specification documentation.
	 * <p>
	 * Null is returned if there is no problem with the inbound message.
	 *
	 * @param 	receivedMessage - inbound message from connection
	 * @param 	ebxmlMessage - the receivedMessage converted to a ebxmlMessage
	 * @return 	error Message to be sent back to the originator indicating a message violation
	 *         	cause; may be null if the receivedMessage is valid.
	 * @throws	MsgSemanticsValidatorException
	 */
	public Message validate(Message receivedMessage, Ebxml2Message ebxmlMessage) 
		throws MsgSemanticsValidatorException; 
}
