/*
 * Keeps an ordered list of FullCertTemplate objects and encodes them as a SEQUENCE OF. Decoding
 * and encoding keep the element order. An empty sequence gives an empty list and back.
 */
package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>FullCertTemplates ::= SEQUENCE OF FullCertTemplate</code>.
 */
public class FullCertTemplates implements ASN1Type {

	/**
	 * The list order is the wire order. It is filled by decode or addFullCertTemplate and is never
	 * exposed directly.
	 */
	private final List<FullCertTemplate> templates = new ArrayList<FullCertTemplate>();

	public FullCertTemplates() {
	}

	public FullCertTemplates(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public void decode(ASN1Object obj) throws CodingException {
		// Clearing first makes decode replace earlier templates rather than append to them.
		templates.clear();
		for (int i = 0; i < obj.countComponents(); i++) {
			FullCertTemplate template = new FullCertTemplate();
			template.decode(obj.getComponentAt(i));
			templates.add(template);
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		for (FullCertTemplate template : templates) {
			seq.addComponent(template.toASN1Object());
		}
		return seq;
	}

	public void addFullCertTemplate(FullCertTemplate template) {
		templates.add(template);
	}

	public List<FullCertTemplate> getFullCertTemplates() {
		// Returns a copy, so changes by the caller do not reach the encoded list. Use
		// addFullCertTemplate to add one.
		return new ArrayList<FullCertTemplate>(templates);
	}

	public String toString() {
		return templates.toString();
	}
}
