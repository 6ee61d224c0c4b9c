/*
 * Builds a fresh cXML ping response on each call: a cXML root with doctype, current timestamp and
 * newly generated payloadID, holding a Response whose Status has code 200, text OK and the body
 * "Ping Response Message".
 */
package com.elronor.businessprotocols.cxml;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * ServiceStatusResponse.
 */
public class ServiceStatusResponse {

	/**
	 * Gets the respose Document to be returned.
	 *
	 * @return the generated Document
	 */
	public Document get() {
		Document document = DocumentFactory.getInstance().createDocument();
		document.addDocType("cXML", null, "http://xml.cXML.org/schemas/cXML/1.2.014/cXML.dtd");
		Element cXMLElement = document.addElement("cXML");
		cXMLElement.addAttribute("timestamp", Timestamp.generate());
		cXMLElement.addAttribute("payloadID", MessageIdGenerator.generate());
	    Element responseElement = cXMLElement.addElement("Response");
	    Element statusElement = responseElement.addElement("Status");
	    statusElement.addAttribute("code", "200");
	    statusElement.addAttribute("text", "OK");
	    statusElement.addText("Ping Response Message");

	    return document;
	}

}
