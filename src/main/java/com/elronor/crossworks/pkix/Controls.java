package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.util.Vector;

/**
 * Represents an ASN.1 Controls.
 * <p>
 * 
 * <pre><code>
 * 
 *  
 * 
 *    Controls::= SEQUENCE SIZE (1..MAX) OF AttributeTypeAndValue
 *  
 * </code>
 * </pre>
 * 
 * </p>
 */
public class Controls {

	/** Creates an instance of this class. */
	public Controls() {
	}

	/**
	 * Creates an instance of this class initialized from an ASN.1 Object.
	 *  
	 */
	public Controls(ASN1Object decoding) throws CodingException {
		this();
		decode(decoding);
	}

	/** Add a control to this control set. */
	public void addControl(Control control) throws CodingException {
		// Each control is stored as a type and value pair keyed by the control's ID. Adding the
		// same ID twice keeps both entries.
		AttributeTypeAndValue attribute = new AttributeTypeAndValue();
		attribute.setType(control.getID());
		attribute.setValue(control.toASN1Object());
		_attributes.addElement(attribute);
	}

	/**
	 * Initializes this class from an ASN.1 Object.
	 *  
	 */
	public void decode(ASN1Object asnObj) throws CodingException {
		// Entries are appended, so calling decode on an object that already holds entries adds to
		// them.
		for (int i = 0; i < asnObj.countComponents(); i++) {
			_attributes.addElement(new AttributeTypeAndValue(asnObj
					.getComponentAt(i)));
		}
	}

	/**
	 * Converts this object to an ASN.1 coding.
	 */
	public ASN1Object toASN1Object() throws CodingException {
		// The vector is encoded as it stands, in insertion order. An empty vector gives an empty
		// SEQUENCE.
		return new SEQUENCE(_attributes);
	}

	/**
	 * Returns a Vector of AttributeTypeAndValue Objects that represent these
	 * Controls.
	 * 
	 * @return The components of these Controls
	 */
	public Vector getAttributes() {
		return _attributes;
	}

	/** Sets the list of controls for this object. */
	public void setAttributes(Vector attributes) {
		// This stores the caller's Vector by reference, so later changes to it show here. toString
		// casts every element to AttributeTypeAndValue.
		this._attributes = attributes;
	}

	/** Returns a string representation of this object. */
	public String toString() {
		return toString(false);
	}

	/** Returns a string representation of this object. */
	public String toString(boolean verbose) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < _attributes.size(); i++) {
			buf.append("\nAttributeTypeAndValue: ");
			buf.append(((AttributeTypeAndValue) _attributes.elementAt(i))
					.toString());
		}
		return buf.toString();
	}

	private Vector _attributes = new Vector();
}
