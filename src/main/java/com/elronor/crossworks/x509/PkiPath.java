package com.elronor.crossworks.x509;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The PKiPath class represents the Public Key Infrastructure PKIPath
 * which is a SEQUENCE of X.509 certificates.  The PKIPath is a simple
 * sequence not requiring the message type (PKISignedData)
 * <pre>
 *   PKIPATH ::= SEQUENCE OF X509
 * </pre>
 * 
 */
public class PkiPath implements ASN1Type {

	/** The certificate chain */
    X509Certificate[] certificates;
    
    
    /**
     * Creates a <code>PkiPath</code> using the specified DER data.   
     * @param 	encodedMessage - InputStream of DER encoded PKIPath.
     * @throws  CodingException - if the message cannot be decoded.
     * @throws  IOException - error reading from stream.
     */
    public PkiPath(InputStream encodedMessage)
    		throws CodingException, IOException {
    	this();
        decode(DerCoder.decode(encodedMessage));
    }

    /**
     * Leaves certificates null; getCertificates and encoding need setCertificates or decode to run
     * first.
     */
    protected PkiPath() {
    }

    /**
     * Creates a <code>PkiPath</code> from the specified certificates.   
     * @param 	certs - array of X509Certificates.
     */
    public PkiPath(X509Certificate[] certs) {
    	this();
		setCertificates(certs);
    }

    /**
     * Creates a <code>PkiPath</code> from the specified 
     * X509CertificatePath.
     * @param 	certPath - the certificate path.
     */
    public PkiPath(X509CertificatePath certPath) {
    	this();
		// sort the certificates different.  PkiPath messages
		// are user certificate last 
		certificates
			= certPath.orderCertificatesUserLast().getOrderedCertificatesAsArray();
    }

    public X509Certificate[] getCertificates() {
    	return certificates;
    }

    /**
     * The caller's order does not matter; the path is rebuilt and stored user certificate last.
     */
    protected void setCertificates(X509Certificate[] certs) {
		// establish the order of certs 
		X509CertificatePath path = new X509CertificatePath(certs);
		// sort the certificates different.  PkiPath messages
		// are user certificate last 
		certificates
			= path.orderCertificatesUserLast().getOrderedCertificatesAsArray();
	}

    /**
	 * This method decodes the PKIPath data ASN.1 object.
	 * <pre>
	 *   PKIPATH ::= SEQUENCE OF X509
	 * </pre>
	 * @param asnObj - decoded ASN.1 Object
	 * @throws CodingException - if decoding fails
	 */
	public void decode(ASN1Object asnObj) throws CodingException {
		// Keeps the order found in the encoding; unlike setCertificates, no reordering is done.
		certificates = (X509Certificate[]) asnObj.parseSequenceOf(X509Certificate.class);
	}

	//--------------------------------------------------------
	// Encoding  
	//
	/**
	 * This method encodes the PKIPath object.
	 *
	 * <pre>
	 *   PKIPATH ::= SEQUENCE OF X509
	 * </pre>
	 * @exception CodingException if encoding fails
	 */
	public ASN1Object toASN1Object() throws CodingException {
		// An empty path is refused rather than encoded as an empty SEQUENCE.
		if (certificates.length == 0) {
			throw new CodingException("No certificates to add to the PkiPath");
		}
		return new SEQUENCE(certificates);
	}
	
	/**
	 * Write an ASN.1 encoded form of this message to the specified stream.  
	 * @param output    the stream to write to.
	 * @exception IOException if an I/O error occurs.
	 **/
	public void writeTo(OutputStream output) throws IOException {
		try {
		    DerCoder.encode(toASN1Object(), output);
		} catch(CodingException e) {
			// IOException had no cause constructor, so initCause is used, and its Throwable return
			// value is cast back.
			throw (IOException) new IOException(
					"Error encoding PkiPath").initCause(e);
		}
	}
	
	/**
	 * Return encoded byte array.
	 * 
	 * @return the encoded PkiPath data
	 * @throws CodingException for any encoding error
	 */
	public byte[] getEncoded() throws CodingException {
		return DerCoder.encode(toASN1Object());
	}
}
