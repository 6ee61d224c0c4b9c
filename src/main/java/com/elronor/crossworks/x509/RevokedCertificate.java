/*
 * Represents one revocation-list entry: a serial number, a revocation time and optional
 * extensions. It can be built from a decoded ASN.1 sequence or from plain values, and toASN1Object
 * writes it back as a SEQUENCE in the same component order. Extension calls are passed to an
 * X509Extensions holder that stays null until an extension is added or decoded; until then, the
 * query methods return null, false or zero.
 */
package com.elronor.crossworks.x509;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ChoiceOfTime;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.extensions.V3Extension;
import com.elronor.crossworks.x509.extensions.X509Extensions;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;

public class RevokedCertificate extends X509CRLEntry
{

	public RevokedCertificate() {
	}

	/**
	 * Reads the serial number, then the revocation time. A third component is decoded as
	 * extensions only when more than two are present, and any later components are ignored. A
	 * CodingException becomes a CRLException that carries only its message, so the original cause
	 * is lost.
	 */
	public RevokedCertificate(ASN1Object asn1object)
		throws CRLException {
		try {
			_serialNumber = (BigInteger) asn1object.getComponentAt(0).getValue();
			_revocationDate = new ChoiceOfTime(asn1object.getComponentAt(1));
			if(asn1object.countComponents() <= 2)
				return;
			_extensions = new X509Extensions(asn1object.getComponentAt(2));
			return;
		} catch(CodingException codingexception) {
			throw new CRLException(codingexception.getMessage());
		}
	}

	/**
	 * Only the serial number is taken from the certificate, so the new entry starts without
	 * extensions.
	 */
	public RevokedCertificate(X509Certificate x509certificate, Date revocationDate) {
		_serialNumber = x509certificate.getSerialNumber();
		_revocationDate = new ChoiceOfTime(revocationDate);
	}

	public RevokedCertificate(BigInteger serialNumber, Date revocationDate) {
		_serialNumber = serialNumber;
		_revocationDate = new ChoiceOfTime(revocationDate);
	}

	/**
	 * The order serial, time, extensions matches what the decoding constructor reads, so entries
	 * round-trip. Extensions are written whenever the holder exists, even after
	 * removeAllExtensions has emptied it.
	 */
	public ASN1Object toASN1Object()
			throws CodingException {
		SEQUENCE sequence = new SEQUENCE();
		sequence.addComponent(new INTEGER(_serialNumber));
		sequence.addComponent(_revocationDate.toASN1Object());
		if(_extensions != null)
			sequence.addComponent(_extensions.toASN1Object());
		return sequence;
	}

	public byte[] getEncoded()
		throws CRLException {
		try {
			return DerCoder.encode(toASN1Object());
		} catch(CodingException codingexception) {
			throw new CRLException(codingexception.toString());
		}
	}

	public BigInteger getSerialNumber() {
		return _serialNumber;
	}

	public void setSerialNumber(BigInteger bigInteger) {
		_serialNumber = bigInteger;
	}

	public Date getRevocationDate() {
		return _revocationDate.getDate().getTime();
	}

	public void setRevocationDate(Date date) {
		_revocationDate = new ChoiceOfTime(date);
	}

	/**
	 * Returns null, not an empty set, when the holder is missing or reports no extensions, so
	 * callers must check for null.
	 */
	public Set getCriticalExtensionOIDs() {
		return hasExtensions() ? _extensions.getCriticalExtensionOIDs() : null;
	}

	public Set getNonCriticalExtensionOIDs() {
		return hasExtensions() ? _extensions.getNonCriticalExtensionOIDs() : null;
	}

	public byte[] getExtensionValue(String s) {
		return hasExtensions() ? _extensions.getExtensionValue(s) : null;
	}

	public boolean hasExtensions() {
		if(_extensions == null)
			return false;
		else
			return _extensions.hasExtensions();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return hasExtensions() ? _extensions.hasUnsupportedCriticalExtension() : false;
	}

	/**
	 * Creates the holder on first use; later additions go into the same holder.
	 */
	public void addExtension(V3Extension v3extension) {
		if(_extensions == null)
			_extensions = new X509Extensions();
		_extensions.addExtension(v3extension);
	}

	public boolean removeExtension(ObjectID objectid) {
		if(_extensions == null)
			return false;
		else
			return _extensions.removeExtension(objectid);
	}

	/**
	 * Empties the holder but keeps it, so hasExtensions then depends on what X509Extensions
	 * reports.
	 */
	public void removeAllExtensions() {
		if(_extensions != null)
			_extensions.removeAllExtensions();
	}

	public Enumeration listExtensions() {
		if(_extensions == null)
			return null;
		else
			return _extensions.listExtensions();
	}

	public int countExtensions() {
		if(_extensions == null)
			return 0;
		else
			return _extensions.countExtensions();
	}

	public V3Extension getExtension(ObjectID objectid) {
		if(_extensions == null)
			return null;
		else
			return _extensions.getExtension(objectid);
	}

	public String toString() {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("RevokedCertificate: ");
		stringbuffer.append("serial number: " + _serialNumber + "\n");
		stringbuffer.append("revocation date: " + _revocationDate.getDate().getTime().toString() + "\n");
		// Extensions are printed through their own toString, and only when hasExtensions is true.
		if(hasExtensions())
			stringbuffer.append(_extensions);
		return stringbuffer.toString();
	}

	private BigInteger _serialNumber;
	private ChoiceOfTime _revocationDate;
	private X509Extensions _extensions;
}
