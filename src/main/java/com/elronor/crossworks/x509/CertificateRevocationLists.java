/*
 * Holds a list of CRLs that is read from, or written as, a SET OF CertificateList. decode clears
 * the list, unwraps an implicitly tagged input to a SET, and decodes each element as an X509CRL in
 * order. toASN1Object always produces an untagged SET.
 */
package com.elronor.crossworks.x509;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.SET;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <code>RevocationInfoChoices ::= SET OF CertificateList</code> (RFC 5652), as found
 * implicitly tagged in a CMS message.
 */
public class CertificateRevocationLists implements ASN1Type {

	private final List<X509CRL> crls = new ArrayList<X509CRL>();

	public CertificateRevocationLists() {
	}

	public CertificateRevocationLists(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public void decode(ASN1Object obj) throws CodingException {
		crls.clear();
		// A context-specific input carries the SET contents under an implicit tag, so it is reread
		// as a SET; any other input is taken as the SET itself.
		ASN1Object set = obj instanceof ContextSpecific ? ((ContextSpecific) obj).getValueAs(ASN.SET) : obj;
		for (int i = 0; i < set.countComponents(); i++) {
			crls.add(new X509CRL(set.getComponentAt(i)));
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SET set = new SET();
		for (X509CRL crl : crls) {
			set.addComponent(crl.toASN1Object());
		}
		return set;
	}

	public void addCRL(X509CRL crl) {
		crls.add(crl);
	}

	public List<X509CRL> getCRLs() {
		// Read-only view; additions go through addCRL and show in the view.
		return Collections.unmodifiableList(crls);
	}
}
