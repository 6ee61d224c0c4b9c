package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.CertificateRevocationLists;

/**
 * An OriginatorInfo holds the optional certs and crls of a CMS message.
 * 
 */
public class OriginatorInfo implements ASN1Type {

	/*
	 *  Attributes
	 */
	
	protected CertificateSet certs = null;
	protected CertificateRevocationLists crls = null;
	
	/*
	 *  Construction
	 */
	
	public OriginatorInfo() {
		
		super();
		
	}
	
	public OriginatorInfo(CertificateSet theCerts) {
		
		this(theCerts, null);
		
	}
	
	public OriginatorInfo( CertificateSet theCerts, CertificateRevocationLists theCRLs ) {
		
		this();
		certs = theCerts;
		crls = theCRLs;
		
	}
	
	/*
	 *  Implementation of ASN1Type
	 */
	
	public void decode(ASN1Object anASN1Object) throws CodingException {
		
		// Cleared first so that a reused instance keeps nothing from an earlier decode.
		certs = null;
		crls = null;

		// Parse possible certs and crls in the [0] and [1] tagged positions

		int componentCount = anASN1Object.countComponents();

		for(int i = 0; i < componentCount; i++) {
			
			final ASN1Object obj = anASN1Object.getComponentAt(i);
			
			// Components with other tags are ignored. If a tag repeats, the last one wins.
			switch(obj.getAsnType().getTag()) {
			case 0:
				certs = new CertificateSet(obj);
				break;
			case 1:
				crls = new CertificateRevocationLists(obj);
				break;
			}
			
		}
		
	}
	
  public ASN1Object toASN1Object() throws CodingException {
    // The certs and crls that are set go in the [0] and [1] tagged positions that decode reads
    SEQUENCE sequence = new SEQUENCE();
    if (certs != null)
      sequence.addComponent(new ContextSpecific(0, certs.toASN1Object(), true));
    if (crls != null)
      sequence.addComponent(new ContextSpecific(1, crls.toASN1Object(), true));
    return sequence;
  }

}
