package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.x509.GeneralName;
import com.elronor.crossworks.x509.GeneralNames;

/** The subject alternative name extension allows additional identities to be bound to the subject 
* of the certificate. Defined options include an Internet electronic mail address, a DNS name, 
* an IP address, and a uniform resource identifier. Other options exist, including completely 
* local definitions. Multiple name forms, and multiple instances of each name form, may be 
* included. Whenever such identities are to be bound into a certificate, the subject alternative 
* name (or issuer alternative name) extension is used.
*/

public class SubjectAltName extends AltName {

	/**
	 * Only the object identifier is added here. The constructors pass one or several names
	 * straight to AltName.
	 */
	public SubjectAltName () {}
	public SubjectAltName (GeneralName gn) { super(gn); }
	public SubjectAltName (GeneralNames gn) { super(gn); }

	public ObjectID getObjectID() {
		return ObjectID.subjectAltName;
	}

}
