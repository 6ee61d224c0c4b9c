/*
 * Holds the private key usage period as optional start and end GeneralizedTime values. decode
 * walks the tagged components of the wrapped input and turns the raw bytes under [0] and [1] into
 * notBefore and notAfter. toASN1Object rebuilds a SEQUENCE containing only the bounds that are
 * present, and toString renders each bound as a date or "n/a".
 */
package com.elronor.crossworks.x509.extensions;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ChoiceOfTime;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.GeneralizedTime;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.io.UnsupportedEncodingException;

/** The private key usage period extension allows the certificate issuer to specify 
 * a different validity period for the private key than the certificate.
 */


public class PrivateKeyUsagePeriod extends V3Extension {

	private ASN1 _privateKeyUsagePeriod;

	private GeneralizedTime _notBefore;
	private GeneralizedTime _notAfter;

	public PrivateKeyUsagePeriod () {
	}


	public void decode(ASN1Object anASN1Object) throws CodingException {
		_privateKeyUsagePeriod = new ASN1(anASN1Object);
		// Each component must carry tag 0 or 1, and any other tag throws. The inner value's bytes
		// become text in the StringUtil encoding before being parsed as a GeneralizedTime.
		for (int i=0; i<_privateKeyUsagePeriod.countComponents(); i++) {
			ASN1Object obj = _privateKeyUsagePeriod.getComponentAt(i);
			try {
				if (obj.getAsnType().getTag() == 0) {
					_notBefore = new GeneralizedTime(new String((byte[]) ((ASN1Object) obj.getValue()).getValue(), StringUtil.getEncodingName()), true);
				} else if (obj.getAsnType().getTag() == 1) {
					_notAfter = new GeneralizedTime(new String((byte[]) ((ASN1Object) obj.getValue()).getValue(), StringUtil.getEncodingName()), true);
				} else {
					throw new CodingException("Unsupported PrivateKeyUsagePeriod field: Tag=" + obj.getAsnType().getTag());
				}
			} catch (UnsupportedEncodingException e) {
				throw new CodingException("UnsupportedEncodingException in PrivateKeyUsagePeriod.decode");
			}
		}
	}


	public ObjectID getObjectID() {
		return ObjectID.privateKeyUsagePeriod;
	}


	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE vSequence = new SEQUENCE();

		if (_notBefore != null) {
			vSequence.addComponent(new ContextSpecific(0, _notBefore));
		}

		if (_notAfter != null) {
			vSequence.addComponent(new ContextSpecific(1, _notAfter));
		}

		return vSequence;
	}


	public String toString () {

		// A missing bound prints as "n/a"; for example, with only notAfter set the output starts
		// with "n/a to ".
		return toString(_notBefore) + " to " + toString(_notAfter);

	}


	private String toString (GeneralizedTime gtime) {
		try {
			return ((gtime == null) ? "n/a" : (new ChoiceOfTime(gtime).getDate().getTime().toString()));
		} catch (CodingException ce) {
			return "n/a";
		}
	}
}
