/*
 * Holds the disposition of a request, an id, a title and an optional details element, and converts
 * it to and from a dom4j Disposition element in the bapi namespace. The dom4j constructor reads
 * the two attributes and the first child element. toElement writes back only the parts that are
 * not null, converting the details from W3C DOM to dom4j through ElementUtil. The details field is
 * transient, so Java serialization keeps only the id and title.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans;

import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import java.io.Serializable;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.w3c.dom.Element;

/**
 * Describes information about the disposition of a request.
 * 
 */
public class Disposition implements Serializable {

	/**
	 * Serialization version.
	 */
	private static final long serialVersionUID = 42L;

	/**
	 * The disposition identifier.
	 */
	private String id;
	
	/**
	 * The disposition title.
	 */
	private String title;
	
	/**
	 * Additional details about the disposition.
	 */
	private transient Element messageDetails;

	/**
	 * Default constructor, for JavaBeans.
	 */
	public Disposition() {
		
	}
	
	public Disposition(org.dom4j.Element root) {
		// A missing attribute leaves its field null, and toElement then leaves that attribute out.
		setId(root.attributeValue(BapiConstants.ID_ATT));
		setTitle(root.attributeValue(BapiConstants.TITLE_ATT));

		@SuppressWarnings("unchecked")
		List<org.dom4j.Element> children = root.elements();
		// Only the first child element becomes the details, and any further children are dropped.
		// With no children the details stay null.
		if (!children.isEmpty()) {
			org.dom4j.Element messageDetailsElem = children.get(0);
			setMessageDetails(ElementUtil.toDomElement(messageDetailsElem));
		}
	}
	
	public Disposition(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Element getMessageDetails() {
		return messageDetails;
	}

	public void setMessageDetails(Element messageDetails) {
		this.messageDetails = messageDetails;
	}

	public org.dom4j.Element toElement() {
		org.dom4j.Element root = DocumentHelper.createElement(BapiConstants.QN_DISPOSITION);
		
		if (id != null) {
			root.addAttribute(BapiConstants.ID_ATT, id);
		}
		
		if (title != null) {
			root.addAttribute(BapiConstants.TITLE_ATT, title);
		}
		
		if (messageDetails != null) {
			root.add(ElementUtil.toDom4JElement(messageDetails));
		}
		
		return root;
	}
	
	/**
	 * Creates a copy of this object; the message details element is shared.
	 * 
	 * @return copy of this object
	 */
	public Disposition copy() {
		Disposition copy = new Disposition(getId(), getTitle());
		copy.setMessageDetails(getMessageDetails());
		return copy;
	}
}
