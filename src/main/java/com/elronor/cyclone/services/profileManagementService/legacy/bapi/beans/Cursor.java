package com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans;

import java.io.Serializable;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The cursor used as input or return as output.
 * 
 */
public class Cursor implements Serializable {
	private String value;
	
	/**
	 * Default constructor, for JavaBeans.
	 */
	public Cursor() {
		
	}
	
	/**
	 * Construct this bean based on its XML element.
	 * 
	 * @param elem the element this bean represents
	 */
	public Cursor(Element elem) {
		// Reads only the element's text. Attributes and child elements are ignored.
		setValue(elem.getText());
	}

	public String getValue() {
		return this.value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Builds a bapi-namespaced Cursor element. A null value leaves the element empty rather than
	 * failing.
	 */
	public Element toElement() {
		Element root = DocumentHelper.createElement(BapiConstants.QN_CURSOR);
		
		if (value != null) {
			root.setText(value);
		}
		
		return root;
	}
}
