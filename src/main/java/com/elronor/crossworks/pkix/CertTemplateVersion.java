/*
 * Maps a CertTemplate's fields to and from a SEQUENCE of context-specific tagged values, tag
 * numbers 0 to 9. Decoding writes straight into the owner's protected fields and encoding reads
 * them back. Subclasses choose explicit or implicit tagging and supply the readers for tagged
 * integers and extensions, which differ because an implicit tag replaces the inner type.
 */
package com.elronor.crossworks.pkix;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.PublicKeyInfo;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.extensions.X509Extensions;

/**
 * Encodes and decodes a CertTemplate for a given pkix version. Subclasses
 * decide whether tags are implicit and how tagged values are read.
 *  
 */
abstract class CertTemplateVersion {

    /**
     * The owner is the template whose fields this object reads and writes; CertTemplate passes
     * itself in while constructing.
     */
    public CertTemplateVersion(CertTemplate owner) {
        _owner = owner;
    }

    public void decode(ASN1Object asnObj) throws CodingException {
        // Only the first component is checked here; an empty SEQUENCE passes and leaves every
        // owner field unchanged.
        if (asnObj.countComponents() > 0 && !asnObj.getComponentAt(0).isA(ASN.ContextSpecific)) {
            throw new CodingException("CertTemplate expected a context " +
                "specific object not a " + asnObj);
        }
        // Each tag sets only its own field, so fields absent from the input keep whatever value
        // the owner already had.
        for (int i = 0; i < asnObj.countComponents(); i++) {
            ContextSpecific conSpec = (ContextSpecific)asnObj.getComponentAt(i);
            // Optional<Version>
            if(conSpec.getAsnType().getTag() == 0) {
    			// The encoded version is zero-based and the stored one is one higher: an encoded 0
    			// becomes _version 1, and toASN1Object subtracts the 1 again; -1 marks an absent
    			// version.
    			_owner._version = decodeINTEGER(conSpec) + 1;
    			} 
    		// Optional<Serial Number>
    		else if(conSpec.getAsnType().getTag() == 1) {
    			_owner._serialNumber = decodeINTEGER(conSpec);
    			} 
    			// Optional<Signing Algorithm>
    		else if(conSpec.getAsnType().getTag() == 2) { 
    			_owner._signingAlg = new AlgorithmIdentifier(
                    (ASN1Object)conSpec.getValue(), true);
    			} 
    			// Optional<Issuer>
    		else if(conSpec.getAsnType().getTag() == 3) {
    			_owner._issuer = new X500Name((ASN1Object)conSpec.getValue());
    			} 
    			// Optional<Validity>
    		else if(conSpec.getAsnType().getTag() == 4) { 
    			_owner._validity = new OptionalValidity(
                    (ASN1Object)conSpec.getValue());
    			} 
    			// Optional<Subject>
    		else if(conSpec.getAsnType().getTag() == 5) { 
    			_owner._subject = new X500Name((ASN1Object)conSpec.getValue());
    			} 
    			// Optional<PublicKey>
    		else if(conSpec.getAsnType().getTag() == 6) { 
    			_owner._publicKeyInfo = new PublicKeyInfo(
                    (ASN1Object)conSpec.getValue());
    			} 
    		// Optional<> IssuerUID - not supported
    		// Optional<> SubjectUID - not supported
    		// Optional<Extensions>
    		else if(conSpec.getAsnType().getTag() == 9) {
    			_owner._extensions = decodeX509Extensions(conSpec);
    			} 
    			else {
                // Tags 7 and 8 and any tag above 9 end up here and fail the whole decode.
                throw new CodingException("Unsupported CertTemplate field");
    		}
        }
    }

	/**
     * Converts CertTemplate to its ASN coding.
     */
    public ASN1Object toASN1Object() throws CodingException { 
		// keep the order
		SEQUENCE ci = new SEQUENCE();

		// Optional<Version>
		if(_owner.getVersion() != -1)
			ci.addComponent(new ContextSpecific(0,
				new INTEGER(_owner.getVersion() - 1), isImplicit()));
		
		// Optional<Signing Algorithm>
		if(_owner._signingAlg != null)
			ci.addComponent(new ContextSpecific(2,
            _owner._signingAlg.toASN1Object(), isImplicit()));

		// Optional<Issuer>
		if(_owner._issuer != null)
			ci.addComponent(new ContextSpecific(3,
				_owner._issuer.toASN1Object()));
			
		// Optional<Validity>
		if(_owner._validity != null)
			ci.addComponent(new ContextSpecific(4,
            _owner._validity.toASN1Object(), isImplicit()));
		
		// Optional<Subject>
		if(_owner._subject != null)
			ci.addComponent(new ContextSpecific(5, 
				_owner._subject.toASN1Object()));
				
		// Optional<PublicKey>
		if(_owner._publicKeyInfo != null) 
			ci.addComponent(new ContextSpecific(6,
				_owner._publicKeyInfo.toASN1Object(), isImplicit()));
				
		// Optional<> IssuerUID - not supported
		// Optional<> SubjectUID - not supported
				
		// Optional<Extensions>
		if(_owner._extensions != null)
			ci.addComponent(new ContextSpecific(9,
            _owner._extensions.toASN1Object(), isImplicit()));
	
		// Components are added in ascending tag order 0, 2, 3, 4, 5, 6, 9; issuer and subject are
		// wrapped without the isImplicit flag used by the other fields.
		return ci;
    }

    /**
     * True makes the tags of version, signing algorithm, validity, public key and extensions
     * implicit in toASN1Object.
     */
    abstract boolean isImplicit();
    
    abstract X509Extensions decodeX509Extensions(ASN1Object asnObj)
        throws CodingException;
    
    /**
     * Receives the whole tagged wrapper, not its content, and returns the integer inside it.
     */
    abstract int decodeINTEGER(ASN1Object asnObj)
        throws CodingException;
    
    /**
     * Returns 0 or 1, the same numbers CertTemplate(int) uses to choose a subclass.
     */
    abstract int pvno();
    
    protected CertTemplate _owner;
}
