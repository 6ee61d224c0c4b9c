/*
 * Carries the parameters of a CMP certificate request beyond the reference number, authorization
 * code and transport settings kept by CMPCertificateParameters: requested validity, subject name,
 * extensions, key length and key algorithm. Callers either pass every value to the full
 * constructor or start from the short constructor's key defaults and fill the rest through the
 * setters. No value is checked when it is set. Equality adds only the key length and the
 * extensions to the superclass comparison.
 */
package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.pki.CATransportParameters;
import com.elronor.crossworks.pkix.OptionalValidity;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.extensions.X509Extensions;

public class ExtendedCMPCertificateParameters extends CMPCertificateParameters {

    /**
     * Requested validity period; it stays null unless given to the full constructor or to
     * setRequestedValidity.
     */
    protected OptionalValidity requestedValidity;

    protected X500Name requestedSubject;

    protected X509Extensions requestedExtensions;

    /**
     * Requested key size in bits; the short constructor sets 2048, while the full constructor and
     * setKeyLength accept any int, zero and negatives included.
     */
    protected int requestedKeyLength;

    protected AlgorithmIdentifier requestedKeyAlg;
    
    public ExtendedCMPCertificateParameters(String referenceNumber,
            String authorizationCode, CATransportParameters transportParams) {
        super(referenceNumber, authorizationCode, transportParams);
        // Defaults to a 2048-bit RSA key. Subject, extensions and validity stay null until set.
        this.requestedKeyLength = 2048;
        this.requestedKeyAlg = AlgorithmIdentifier.rsaEncryption;
    }
    
    /**
     * Takes every requested value exactly as given, nulls included; unlike the short constructor
     * it supplies no key defaults, so a null key algorithm stays null.
     */
    public ExtendedCMPCertificateParameters(String referenceNumber,
            String authorizationCode,
            CATransportParameters transportParams,
            int requestedKeyLength,
            AlgorithmIdentifier requestedKeyAlg,                                           
            X500Name requestedSubject,
            X509Extensions requestedExtensions,            
            OptionalValidity requestedValidity) {
        super(referenceNumber, authorizationCode, transportParams);
        this.requestedValidity = requestedValidity;
        this.requestedSubject = requestedSubject;
        this.requestedExtensions = requestedExtensions;
        this.requestedKeyLength = requestedKeyLength;
        this.requestedKeyAlg = requestedKeyAlg;
    }


    /* @see java.lang.Object#equals(java.lang.Object) */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Requires the identical runtime class, so an instance of a subclass never equals an
        // instance of this class, and the check gives the same answer from either side.
        if (!this.getClass().equals(obj.getClass())) {
            return false;
        }
        // The superclass fields are compared first, and the extended fields are only looked at
        // when those already match.
        if (!super.equals(obj)) {
            return false;
        }
        ExtendedCMPCertificateParameters params = (ExtendedCMPCertificateParameters) obj;
        
        if (this.requestedKeyLength != params.requestedKeyLength) {
            return false;
        }

        // The XOR is true when exactly one side has extensions, which makes the pair unequal; when
        // both are null the next check is skipped and they count as equal.
        if ((this.requestedExtensions == null) ^ (params.requestedExtensions == null)) {
            return false;
        }
        if (this.requestedExtensions != null
                && params.requestedExtensions != null
                && !this.requestedExtensions.equals(params.requestedExtensions)) {
            return false;
        }

        return true;
    }

    /* @see java.lang.Object#hashCode() */
    @Override
    public int hashCode() {
        assert false : "hashCode not designed";
        return 42;
    }

    @Override
    public String toString() {
        return "CMPCertificateParameters.toString() not implemented yet.";
    }

    /**
     * @return Returns the extensions.
     */
    public X509Extensions getRequestedExtensions() {
        return requestedExtensions;
    }

    /**
     * @param requestedExtensions
     *            The extensions to set.
     */
    public void setRequestedExtensions(X509Extensions requestedExtensions) {
        this.requestedExtensions = requestedExtensions;
    }

    /**
     * @return Returns the requestedValidity.
     */
    public OptionalValidity getRequestedValidity() {
        return requestedValidity;
    }

    /**
     * @param requestedValidity
     *            The requestedValidity to set.
     */
    public void setRequestedValidity(OptionalValidity requestedValidity) {
        this.requestedValidity = requestedValidity;
    }

    public X500Name getRequestedSubject()
    {
        return requestedSubject;
    }

    public void setRequestedSubject(X500Name requestedSubject)
    {
        this.requestedSubject = requestedSubject;
    }

    /**
     * @return Returns the requested key length.
     */
    public int getKeyLength() {
        return requestedKeyLength;
    }

    /**
     * Stored without validation; getKeyLength returns it unchanged and equals compares it
     * directly.
     */
    public void setKeyLength(int keyLength) {
        this.requestedKeyLength = keyLength;
    }

    /**
     * @return Returns the requested key algorithm.
     */
    public AlgorithmIdentifier getKeyAlgorithm() {
        return requestedKeyAlg;
    }

    /**
     * @param keyAlg
     *            The requested key algorithm to set.
     */
    public void setKeyAlgorithm(AlgorithmIdentifier  keyAlg) {
        requestedKeyAlg = keyAlg;
    }
    
}
