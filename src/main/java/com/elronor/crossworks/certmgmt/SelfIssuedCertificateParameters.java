package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.extensions.X509Extensions;

/**
 * Encapsulates information that is specifically used to generate personal
 * certificates using CertMgr. This information is needed in a 
 * PersonalCertificateParameters object to control the information in
 * in both a personal certificate and certificate creation request.
 * These informations includes:
 * <ul>
 * <li> Signature Algorithm </li>
 * <li>Key Length</li>
 * <li>Certificate Usage</li>
 * <li>ValidityPeriod</li>
 * <li>Subject Name</li>
 * <li>Extensions</li>
 * </ul>
 */
	
public class SelfIssuedCertificateParameters 
			implements PersonalCertificateParameters
{

	/**
	 * The signature algorithm name.
	 */
	protected String sigAlg;
	protected int keyLength; 
	protected ValidityPeriod validityPeriod;
	protected CertificateUsage certUsage;
	protected X500Name subject;
	protected X509Extensions extensions;

	public SelfIssuedCertificateParameters(int keyLength, CertificateUsage certUsage,
										   ValidityPeriod validityPeriod,
										   X500Name subject)
	{
		// The default signature algorithm is read from the Crossworks singleton each time this
		// constructor runs.
		this(Crossworks.getInstance().getSelfSignedCertSignatureAlgorithmName(), 
			 keyLength, certUsage, validityPeriod, subject);
	}
	
	
	public SelfIssuedCertificateParameters(int keyLength, CertificateUsage certUsage,
										  X509Extensions extensions,
										  ValidityPeriod validityPeriod,
										  X500Name subject)
	{
		this(Crossworks.getInstance().getSelfSignedCertSignatureAlgorithmName(), 
			 keyLength, certUsage, extensions, validityPeriod, subject);
	}
		
	public SelfIssuedCertificateParameters(String sigAlg, int keyLength, CertificateUsage certUsage,
											ValidityPeriod validity, X500Name subject)
	{
	    // Delegates with no extensions, so getExtensions() returns null.
	    this(sigAlg, keyLength, certUsage, null, validity, subject);
	}
	
	public SelfIssuedCertificateParameters(String sigAlg, int keyLength, X509Extensions extensions,
											ValidityPeriod validity, X500Name subject)
	{
	    // Delegates with no certificate usage, so getCertUsage() returns null.
	    this(sigAlg, keyLength, null, extensions, validity, subject);
	}

	/**
	 * Every constructor ends here. Signature algorithm, validity and subject are required, and the
	 * key length must be at least 1. Usage and extensions may be null.
	 */
	public SelfIssuedCertificateParameters(String sigAlg, int keyLength, CertificateUsage certUsage,
											X509Extensions extensions,
										    ValidityPeriod validity, X500Name subject)
	{
		super();
		if (sigAlg == null) throw new IllegalArgumentException
			("Cannot construct SelfIssuedCertificateParameters with null sigAlg");
		// Zero and negative lengths are rejected. No upper bound or algorithm-specific size is
		// checked here.
		if (keyLength <= 0) throw new IllegalArgumentException
			("Cannot construct SelfIssuedCertificateParameters with non-positive keyLength");
		if (validity == null) throw new IllegalArgumentException
			("Cannot construct SelfIssuedCertificateParameters with null validity");
		if (subject == null) throw new IllegalArgumentException
			("Cannot construct SelfIssuedCertificateParameters with null subject");
	
		// The references are stored as given, not copied.
		this.sigAlg = sigAlg;
		this.keyLength = keyLength;
		this.certUsage = certUsage;
		this.extensions = extensions;
		this.validityPeriod = validity;
		this.subject = subject;
	}
			
	/**
	 * Compares this SelfIssuedCertificateParameters object with another Object for equality.
	 * Two SelfIssuedCertificateParameters objects are equal when they have the same signature 
	 * algorithm name, key length, validity period, subject name and certificate usage.
	 */
	public boolean equals(Object other)
	{
		
		if (other == null) return false;
		// Identity shortcut before the field comparisons.
		if (other == this) return true;
		// Classes must match exactly, so a subclass instance never equals a base instance with the
		// same values.
		if (!this.getClass().equals(other.getClass())) return false;
	
		// The cast is safe after the class check. The constructor rejects null sigAlg, validity
		// and subject, so only certUsage and extensions need null handling on this side.
		SelfIssuedCertificateParameters otherParams = (SelfIssuedCertificateParameters)other;
		// Perform equality tests from least to most expensive
		
		// test signature algorithm
		if (!this.sigAlg.equals(otherParams.getSigAlg())) return false;
		
		// test key length
		if (this.keyLength != otherParams.getKeyLength()) return false;
		
		// test validity
		if (!this.validityPeriod.equals(otherParams.getValidityPeriod())) return false;
		
		// test subject
		if (!this.subject.equals(otherParams.getSubjectName())) return false;
		
		// test cert usage
		if (this.certUsage == null && otherParams.certUsage != null) return false;
		// When both usages are null this test is skipped, and the objects can still be equal.
		if (this.certUsage != null)
			if (!this.certUsage.equals(otherParams.getCertUsage())) return false;
				
		// test extensions
		if (this.extensions == null && otherParams.extensions != null) return false;
		if (this.extensions != null)
			if (!this.extensions.equals(otherParams.getExtensions())) return false;
		
				
		return true;
	}
	
	/**
	 * Not designed; always returns a constant value.
	 */
	public int hashCode()
	{
		assert false : "hashCode not designed";
		return 42;
	}
			
	
	/**
	 * @return	The signature algorithm name of this 
	 *			certificate generation parameters object.
	 *
	 * @see AlgorithmIdentifier
	 */
	public String getSigAlg(){
		return sigAlg;
	}
	
	
	/**
	 * @return	The name of the key algorithm 
	 * corresponding to the signature algorithm in this 
	 * generation parameters object.
	 *
	 * @see AlgorithmIdentifier
	 */
	public String getKeyAlg(){
        // The key algorithm is derived from sigAlg on every call rather than stored.
        return AlgorithmIdentifier.getKeyAlgorithmFrom(AlgorithmIdentifier.getInstance(sigAlg)).getName();
	}

	
	/**
	 * @return	The key length as a positive integer.
	 */
	public int getKeyLength(){
		return keyLength;
	}
	
	
	/**
	 * @return	The <code>CertificateUsage</code> this object contains,
	 * same as that which was provided to the constructor.   Returns
	 * <code>null</code> if none was provided.
	 *
	 * @see CertificateUsage
	 */
	public CertificateUsage getCertUsage(){
		return certUsage;
	}
		
	
    /**
	 * @return The subject <code>X500Name</code> this object 
	 * contains, same as that which was provided to the constructor.
	 * 
	 * @see X500Name
	 */
        public X500Name getSubjectName() {
            return subject;
        }
        
    /**
     * @return The <code>X509Extensions</code> this object 
     * contains, generally provided to the constructor.
     * 
     * @see X509Extensions
     */
    public X509Extensions getExtensions(){
        return extensions;
    }
        
	
	/**
	 * @return	The <code>ValidityPeriod</code> this object 
	 * contains, same as that which was provided to the constructor.
	 * 
	 * @see ValidityPeriod
	 */
	public ValidityPeriod getValidityPeriod(){
		return validityPeriod;
	}
	

   /**
	 * @return	A String representation of the object listing the
	 * signature algorithm, key length, certificate usage and validity,
	 * each on a line by itself.
	 */
	public String toString()
	{
	    StringBuffer sb = new StringBuffer();
	    sb.append("SelfIssuedCertificateParameters: [\n");
	    sb.append("Key Alg: ").append(sigAlg).append("\n");
	    sb.append("Key Length: ").append(keyLength).append("\n");
	    sb.append("Key Usage: ").append(certUsage).append("\n");
	    sb.append("Validity: ").append(validityPeriod).append("\n");
	    sb.append("]");
	    return sb.toString();
	}
				
}
