/*
 * Carries eb:MessageProperties in both directions. Outbound, callers add name/value pairs and
 * createMessageProperties turns them into Property children. Inbound, the constructor wraps a
 * received element and setMessageMetadata copies each Property into metadata under
 * 'ebXML.MessageProperty.' plus its name.
 */
package com.elronor.webservices.protocols.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

public class MessageProperties {
	
	/**
	 * Outbound pairs. A repeated name overwrites its value, and HashMap order leaves the order of
	 * Property elements unspecified.
	 */
	private Map<String, String> messagePropertiesMap = new HashMap<String, String>();
	/**
	 * Received element on the inbound path; on the outbound path, createMessageProperties replaces
	 * it.
	 */
	private OMElement messagePropertiesElement;
	
	public MessageProperties(){
	
	}
	
	public MessageProperties(OMElement partPropertiesElement){
		this();
		this.messagePropertiesElement = partPropertiesElement;
	}
	
	
	public void addMessageProperty(String propertyName, String propertyValue){
		messagePropertiesMap.put(propertyName, propertyValue);
	}
	
	/**
	 * Blank values are skipped, and so are names with fewer than three dot-separated segments,
	 * such as 'a.b'. The name attribute comes from AS4Util.createMetadataName given the segments
	 * and 2.
	 */
	private void createPropertyElements(OMFactory factory, OMNamespace eb){
		if( messagePropertiesMap == null )
			return;
		
		for(Map.Entry<String, String> entry: messagePropertiesMap.entrySet()){
			String propertyName = entry.getKey();
			String propertyValue = entry.getValue();
			
			if(!StringUtil.isNullEmptyOrBlank(propertyValue)){
				OMElement property = factory.createOMElement("Property", eb);
				String[] metadataElements = propertyName.split("\\.");
				if(metadataElements.length >= 3) {
					String messageProperty = AS4Util.createMetadataName(metadataElements, 2, ".");
		        	property.addAttribute("name", messageProperty, null);
		        	property.setText(propertyValue);
		        	messagePropertiesElement.addChild(property);
				}
			}
		}
	}
	
	public OMElement createMessageProperties(OMFactory factory, OMNamespace eb){
		
		// An empty map yields null rather than an empty element, but a map whose entries are all
		// skipped still yields an empty MessageProperties element.
		if(messagePropertiesMap.size() == 0){
			return null;
		}
		messagePropertiesElement = factory.createOMElement("MessageProperties", eb);
		createPropertyElements(factory, eb);
		return messagePropertiesElement;
	}
	
	public void setMessageMetadata(Message message) throws AS4Exception{
		
		// With no wrapped or created element, nothing is copied.
		if(messagePropertiesElement == null)
			return;
		
		Iterator iterator = messagePropertiesElement.getChildElements();
		while(iterator.hasNext()){
			OMElement property = (OMElement)iterator.next();
			String name = property.getAttributeValue(new QName(null, "name"));
			
			if(StringUtil.isNullEmptyOrBlank(name)){
				throw new AS4Exception(message, ErrorType.INVALID_HEADER, "Missing or empty attribute(name) in element(Property)",
						"//SOAPHeader/" + AS4Message.prepareXPath(property));			
			}
			
			// Example: name='orderId' is stored as 'ebXML.MessageProperty.orderId', and its text
			// must be non-empty, as checked by AS4Util.
			String nameWithPrefix = "ebXML.MessageProperty." + name;
			message.setMetadata(nameWithPrefix, AS4Util.getNotEmptyElementText(message, property));
		}
	}

}
