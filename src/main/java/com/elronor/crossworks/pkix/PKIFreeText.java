/*
 * Holds one or more text strings of a PKIFreeText and encodes each one as a UTF8String inside a
 * SEQUENCE. The CMP version passed to a constructor is stored and can be read back, but it is
 * never encoded. A decoded instance records version 0.
 */
package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.asn1.UTF8String;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>PKIFreeText ::= SEQUENCE SIZE (1..MAX) OF UTF8String</code> (RFC 4210).
 */
public class PKIFreeText implements ASN1Type {

	/**
	 * Only getSpecVersion reads this. toASN1Object does not use it.
	 */
	private final int specVersion;
	private final List<String> texts = new ArrayList<String>();

	/**
	 * @param specVersion the CMP version of the message
	 * @param text the text
	 */
	public PKIFreeText(int specVersion, String text) {
		this.specVersion = specVersion;
		// A null text adds nothing and leaves the list empty, which encodes as an empty SEQUENCE.
		if (text != null) {
			texts.add(text);
		}
	}

	/**
	 * @param texts the texts, as Strings
	 */
	public PKIFreeText(int specVersion, java.util.Vector texts) {
		this.specVersion = specVersion;
		for (Object text : texts) {
			// Each element goes through String.valueOf, so a null element is stored as the text
			// "null".
			this.texts.add(String.valueOf(text));
		}
	}

	public PKIFreeText(ASN1Object obj) throws CodingException {
		// The wire form carries no version, so a decoded text records 0.
		this.specVersion = 0;
		decode(obj);
	}

	public void decode(ASN1Object obj) throws CodingException {
		texts.clear();
		for (int i = 0; i < obj.countComponents(); i++) {
			// The value of each component is turned into text with String.valueOf, whatever its
			// string type was.
			texts.add(String.valueOf(obj.getComponentAt(i).getValue()));
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		for (String text : texts) {
			// Every string is written as a UTF8String, whatever type it was decoded from.
			seq.addComponent(new UTF8String(text));
		}
		return seq;
	}

	public int getSpecVersion() {
		return specVersion;
	}

	public List<String> getTexts() {
		return new ArrayList<String>(texts);
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (String text : texts) {
			// Texts are joined with "; ". For example, texts "a" and "b" print as "a; b".
			if (buf.length() > 0) buf.append("; ");
			buf.append(text);
		}
		return buf.toString();
	}
}
