package com.elronor.crossworks.x509;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1StringBuilder;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.BMPString;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.IA5String;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.PrintableString;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.asn1.SET;
import com.elronor.crossworks.asn1.T61String;
import com.elronor.crossworks.asn1.UTF8String;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Relative Distinguished Names (RDN) are used to represent the X.500 concept
 * of distinguished names.  X.500 Distinguished names are made up of one or
 * more RDNs.  Each RDN is made up one or more Attribute Value Assertions
 * (AVAs).  Typically, an RDN consists of a single AVA, but multivalued
 * RDNs do exist -- allowing multiple AVAs to be combined inside a single
 * RDN.
 * <p>
 * This class represents an RDN, which may contain one or more AVAs.  An AVA
 * is made up of an OID which describes the type of attribute contained in
 * the AVA, a value (String), and a value tag which describes the ASN1 
 * tagging for that value
 */
public class RDN implements ASN1Type {
	/**
	 * The three Vectors are parallel: index i in each describes the same AVA, so they must always
	 * grow together.
	 */
	protected Vector attributeTypes;
	protected Vector attributeValues;
	protected Vector attributeValueTags;
	
	protected ASN1StringBuilder builder;
	//
	// ------------------------------------------------
	// Construction Methods
	//
	public RDN() {
		attributeTypes = new Vector();
		attributeValues = new Vector();
		attributeValueTags = new Vector();
		builder = new ASN1StringBuilder();
	}

	public RDN(ASN1Object obj) throws CodingException {
		this();
		decode(obj);
	}

	public RDN(ObjectID oid, String value) {
		this();
		addAVA(oid, value, builder.buildDirectoryStringTag(value));
	}
	
	public RDN(ObjectID oid, String value, int tag) {
		this();
		addAVA(oid, value, tag);
	}
	
	public void addAVA(ObjectID oid, String value) {
		// lookup value tag to determine necessary
		// ASN.1 string type
		int tag = builder.buildDirectoryStringTag(value);
		addAVA(oid, value, tag);
	}

	/**
	 * Any tag passed for an emailAddress OID is overridden with 22.
	 */
	public void addAVA(ObjectID oid, String value, int tag) {
		// e-mail addresses are always IA5String (tag 22)
		if (oid.equals(ObjectID.emailAddress)) {
			tag = 22;
		}

		attributeTypes.addElement(oid);
		attributeValues.addElement(value);
		attributeValueTags.addElement(new Integer(tag));
	}
	
	/**
	 * obj is the SET of AVAs; each AVA is a SEQUENCE of OID and value, kept in encoded order.
	 */
	public void decode(ASN1Object obj) throws CodingException {
		for(int i = 0; i < obj.countComponents(); i++) {
			int tag = 0;
			ASN1Object ava = obj.getComponentAt(i);
			ObjectID oid = (ObjectID) ava.getComponentAt(0);
			String value;

			// a uniqueIdentifier value is wrapped in a bit string
			// that may not decode
			if (oid.equals(ObjectID.uniqueIdentifier)) {
				try {
					// The tag stored is that of the string inside the wrapper, not of the wrapper
					// itself.
					ASN1 bitString = new ASN1((byte[]) ava.getComponentAt(1).getValue());					
					ASN1Object comp = bitString.toASN1Object();
					value = (String) comp.getValue();	
					tag = comp.getAsnType().getTag();								
				} catch(CodingException e) {					
					// we can't understand this data, so drop it
					// and go on with the remaining AVAs
					continue;
				}
			} else {
				
				ASN1Object comp = ava.getComponentAt(1);				
				// The cast fails if the value is not a string type.
				value = (String) comp.getValue();
				tag = comp.getAsnType().getTag();
			}

			addAVA(oid, value, tag);
		}
	}
	
	/**
	 * Enumerations the OIDs described by this RDN.
	 */
	public Enumeration enumerateOIDs() {
		return attributeTypes.elements();
	}

	/**
	 * Checks to see if two RDNs objects are logically equivalent.  To be
	 * logically equivalent, each RDN must have the same AVAs with the same
	 * values in the same order.
	 *
	 * @param obj   the object to be compared with this object for equality.
	 * @return      <code>true</code> if the objects are logically equivalent;
	 *              <code>false</code> otherwise
	 */
	public boolean equals(Object obj) {
		// Also false for null.
		if(!(obj instanceof RDN)) {
			return false;	 //can't equal
		}

		RDN rdn = (RDN) obj;
		
		if (attributeTypes.size() != rdn.attributeTypes.size()) {
			return false;
		}
		
		// Order-sensitive and tags are ignored: "CN=a+O=b" differs from "O=b+CN=a", but equal
		// values with different string types match.
		for(int i = 0; i < attributeTypes.size(); i++) {
			ObjectID oid1 = (ObjectID) attributeTypes.elementAt(i);
			ObjectID oid2 = (ObjectID) rdn.attributeTypes.elementAt(i);
			
			if (!oid1.equals(oid2)) {
				return false;
			}

			String value1 = (String) attributeValues.elementAt(i);
			String value2 = (String) rdn.attributeValues.elementAt(i);
						
			if (!value1.equals(value2)) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * With duplicate OIDs, only the first value is returned; null when the OID is absent.
	 */
	public String getAVA(ObjectID oid) {
		for(int i = 0; i < attributeTypes.size(); i++) {
			ObjectID id = (ObjectID) attributeTypes.elementAt(i);

			if (id.equals(oid)) {
				return (String) attributeValues.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * Same first-match rule as getAVA.
	 */
	public int getAVATag(ObjectID oid) {
		for(int i = 0; i < attributeTypes.size(); i++) {
			ObjectID id = (ObjectID) attributeTypes.elementAt(i);

			if (id.equals(oid)) {
				return ((Integer) attributeValueTags.elementAt(i)).intValue();
			}
		}
		// PrintableString
		return 19;
	}
	
	/**
	 * Derived from toString, which depends only on OIDs and values in order, so it agrees with
	 * equals.
	 */
	public int hashCode() {
		return toString().hashCode();
	}

	/* 
	 * Always quote values with leading or trailing blanks or with
	 * runs of spaces inside; otherwise quote only if the value
	 * contains special characters.
	 */

	protected String quoteStringIfNeeded(String value) {		
		String specials = ",+=<>#;\\\"\t\n\r";
		
		// For example " a" and "a  b" are always quoted, while "a,b" is quoted only because ',' is
		// special.
		if ((value.equals(value.trim()) == false) || (value.indexOf("  ") > -1)) {			
			return StringUtil.quote(value);
		} 
		
		return StringUtil.quoteIfNeeded(value, specials);
	}
	
	public ASN1Object toASN1Object() throws CodingException {
		SET set = new SET();

		for (int index = 0; index < attributeTypes.size(); index++) {
			SEQUENCE ava = new SEQUENCE();
			ObjectID oid = (ObjectID) attributeTypes.elementAt(index);
			ava.addComponent(oid);

			int tag = ((Integer) attributeValueTags.elementAt(index)).intValue();

			// Only these five tags can be encoded; an AVA decoded with any other tag is kept but
			// makes encoding throw.
			switch (tag) {
				case 22: // IA5String
					// use appropriate construction
					ava.addComponent(new IA5String(
							(String) attributeValues.elementAt(index)));
					break;
					
				case 30: // BMPString
					ava.addComponent(new BMPString(
							(String) attributeValues.elementAt(index)));
					break;
					
				case 20: // T61String
					ava.addComponent(new T61String(
							(String) attributeValues.elementAt(index)));
					break;
					
				case 19: // PrintableString
					ava.addComponent(new PrintableString(
							(String) attributeValues.elementAt(index)));
					break;
					
				case 12: // UTF8String
					ava.addComponent(new UTF8String(
							(String) attributeValues.elementAt(index)));
					break;
					
				default:
					throw new CodingException(
						"Unsupported ASN.1 tag for RDN; " + tag);
			}
			set.addComponent(ava);
		}
		return set;
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		
		for(int index = 0; index < attributeTypes.size(); index++) {
			if(index != 0) {
				// Values in a multi-valued RDN are joined with '+'.
				buf.append("+");
			}
			
			ObjectID oid = (ObjectID) attributeTypes.elementAt(index);

			buf.append(oid.getShortName() + "=");

			String value = quoteStringIfNeeded((String) attributeValues.elementAt(index));
			buf.append(value);
		}

		return buf.toString();
	}
}
