package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * This class represents a full certificate template.
 */
public class FullCertTemplate implements ASN1Type { 

    // Specification version
    private int                         _specVersion;

    // Certificate request ID
    private int                         _certRequestID;
    
    // the certificate template
	private CertTemplate				_certTemplate;
	
	// proof of possession
     private POPOSigningKey              _popoSigningKey;

     // CMS/CMP related members

     private PKIArchiveOptionsVersionOne    _archiveOptions;
     private PKIPublicationInfo          _publicationInfo;
     private ASN1Object                  _certID;

    /**
     * Creates an empty instance of <code>FullCertTemplate</code>.
     */

    public FullCertTemplate() {
        _specVersion = 0;
    }

    /**
     * Decodes an ASN.1 data structure into this instance. This
     * constructor does the same job as {@link #decode(ASN1Object)}.
     *
     * @param   obj     Root of the ASN.1 structure.
     * @throws  CodingException If a coding problem occurs.
     */
    public FullCertTemplate (ASN1Object obj) throws CodingException {
    	this();
        decode (obj);
    }
    
    /**
     * Decodes an DER encoded array into this instance.
     *
     * @param   array     DER encoded data.
     * @throws  CodingException If a coding problem occurs.
     */    
    
    public FullCertTemplate(byte[] array) throws CodingException {
    	this();
    	decode(DerCoder.decode(array));
    }

    /**
     * Decodes an ASN.1 data structure into this instance.
     *
     * @param   fullCertTemplate     Root of the ASN.1 data structure.
     * @throws  CodingException If a coding problem occurs.
     */

    public void decode (ASN1Object fullCertTemplate) throws CodingException {
        ASN1Object  val;
        int           index;

        // Start with required request ID
        index = 0;
        val = fullCertTemplate.getComponentAt (index++);
        BigInteger bi = (BigInteger)val.getValue();
        _certRequestID = bi.intValue();               
        
        // Get CertTemplate
        _certTemplate = new CertTemplate(0, fullCertTemplate.getComponentAt(index++));

        for (int i = index; i < fullCertTemplate.countComponents(); i++) {

            val = fullCertTemplate.getComponentAt (i);
            if (val.getAsnType().getTag() == 0) {
                _popoSigningKey  = new POPOSigningKeyVersionOne ((ASN1Object) val.getValue());
            } else if (val.getAsnType().getTag() == 1) {
                _archiveOptions = new PKIArchiveOptionsVersionOne ((ASN1Object) val.getValue());
            } else if (val.getAsnType().getTag() == 2) {
                _publicationInfo = new PKIPublicationInfo ((ASN1Object) val.getValue());
            } else if (val.getAsnType().getTag() == 3){
                _certID = (ASN1Object) val.getValue();
            } else {
                throw new CodingException("Unsupported FullCertTemplate field: " + val.getAsnType().getTag());
            }
        }
    }

    /**
     * Returns an ASN.1 representation of this object.
     *
     * @return Encoded data structure.
     * @throws  CodingException If a coding problem occurs.
     */
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE  ci;

        ci = new SEQUENCE();
        ci.addComponent(new INTEGER (_certRequestID));
        
        if (_certTemplate != null) {
        	ci.addComponent(_certTemplate.toASN1Object());
        }
        if (_popoSigningKey != null) {
            ci.addComponent (new ContextSpecific (0, _popoSigningKey.toASN1Object()));
        }
        if (_archiveOptions != null) {
            ci.addComponent (new ContextSpecific (1, _archiveOptions.toASN1Object()));
        }
        if (_publicationInfo != null) {
            ci.addComponent (new ContextSpecific (2, _publicationInfo.toASN1Object()));
        }
        if (_certID != null) {
            ci.addComponent (new ContextSpecific (3, _certID));
        }
        return ci;
    }

    /**
     * Returns the certificate request ID for this instance.
     *
     * @return Certificate request ID.
     */

    public int getCertRequestID() {
        return _certRequestID;
    }

    /**
     * Sets a certificate request id (CRI).
     *
     * @param   value     A certificate request ID.
     */

    public void setCertRequestID (int value) {
    	_certRequestID = value; 
    }
    
     /**
     * Sets CertId
     *
     * @param   value     Certificate Id.
     */
    public void setCertID (ASN1Object value) {
        _certID = value;
    }
     /**
     * Gets CertId
     *
     * @return CertId.
     */
    public ASN1Object getCertID () {
        return _certID ;
    }

    /**
     * Returns the certificate template.
     *
     * @return Certificate template.
     */

    public CertTemplate getCertTemplate() {
        return _certTemplate;
    }
    
    /**
     * Sets certificate template
     *
     * @param   value     Certificate template.
     */

    public void setCertTemplate (CertTemplate value) {
    	_certTemplate = value;
    }

     /**
     * Returns Proof of Possession signing key
     *
     * @return Proof of Possession signing key.
     */
    public POPOSigningKey getPOPOSigningKey () {
        return _popoSigningKey;
    }

    /**
     * Sets Proof of Possession signing key
     *
     * @param   value  Proof of Possession signing key.
     */
    public void setPOPOSigningKey (POPOSigningKey value) {
        _popoSigningKey = value;
    }

   /**
     * Gets Archive Options
     *
     * @return Archive Options.
     */
    public PKIArchiveOptionsVersionOne getArchiveOptions ()  { return _archiveOptions; }

    /**
     * Sets Archive Options
     *
     * @param   value  Archive Options.
     */
    public void setArchiveOptions (PKIArchiveOptionsVersionOne value)  { _archiveOptions = value;}

    /**
     * Gets PKI Publication Info
     *
     * @return PKI Publication Info.
     */
    public PKIPublicationInfo getPublicationInfo ()  { return _publicationInfo; }

    /**
     * Sets PKI Publication Info
     *
     * @param   value  PKI Publication Info.
     */
    public void setPublicationInfo (PKIPublicationInfo value)  { _publicationInfo = value;}


    // Javadoc inherited

    public String toString() {
        return toString(false);
    }

    public String toString (boolean pretty) {
        StringBuffer   buf;

        buf = new StringBuffer();
        buf.append ("\nCertRequestID: " + _certRequestID);
        if (_certTemplate != null) {
	        buf.append ("\nCertTemplate: ");
    		buf.append(_certTemplate.toString());
        }
        if (_popoSigningKey != null) {
            buf.append ("\n\nPOPOSigningKey: ");
            buf.append(_popoSigningKey.toString());
        }
        if (_archiveOptions != null) {
            buf.append ("\n\nPKIArchiveOptions: ");
            buf.append(_archiveOptions.toString());
        }
        if (_publicationInfo != null) {
            buf.append ("\n\nPKIPublicationInfo: ");
            buf.append(_publicationInfo.toString());
        }
        return buf.toString();
    }
}
