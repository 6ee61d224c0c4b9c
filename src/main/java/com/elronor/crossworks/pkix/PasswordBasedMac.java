package com.elronor.crossworks.pkix;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.provider.PBMParameterSpec;
import com.elronor.crossworks.util.Util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// PasswordBasedMac ASN.1 Syntax
//  -- "id-PasswordBasedMac" -- is arc for arbitrary mac algs to be assigned
//  
//  id-PasswordBasedMac OBJECT IDENTIFIER ::= {1 2 840 113533 7 66  13}
//  
//  PBMParameter ::= SEQUENCE {
//        salt                OCTET STRING,
//        -- note:  implementations MAY wish to limit acceptable sizes
//        -- of this string to values appropriate for their environment
//        -- in order to reduce the risk of denial-of-service attacks
//        owf                 AlgorithmIdentifier,
//        -- AlgId for a One-Way Function (SHA-1 recommended)
//        iterationCount      INTEGER,
//        -- number of times the OWF is applied
//        -- note:  implementations MAY wish to limit acceptable sizes
//        -- of this integer to values appropriate for their environment
//        -- in order to reduce the risk of denial-of-service attacks
//        mac                 AlgorithmIdentifier }
// When salting a password, a threat is posed by snapshot attacks.
// In a snapshot attack, a mimicker generates a large list of hash codes which are then
// compared to the password hash. If the string comparison is a success, then authenticate.
// This is quite a brute-force effort and is easily circumvented by the use of a salt.
// By using a stored "salt" value, and processing the password internally,
// we create a stronger alternative to a snapshot attack.
public class PasswordBasedMac
{
	private AlgorithmIdentifier _owf;
	private AlgorithmIdentifier _macAlg;
	private int _iterationCount;
	private byte[] _salt;
	protected SecretKey _macKey;
	//-----------------------------------------------------
	//  public API
	//-----------------------------------------------------
    /**
     * Takes a correlating byte array, and the salt, and applies a one way function
     * (OWF) defined by the MessageDigest object.
     *
     * @param sharedSecret the secret shared by both sender and recipient.
     */
	public SecretKey calculateMacKey(byte[] sharedSecret) throws NoSuchAlgorithmException
	{
       //  Here is what is trying to be stored in K...
       //  KS0 = byte[] secret + byte[] _salt
       //  KS1 = OWF.computeDigest(KS0);
       //  KS2 = OWF.computeDigest(KS1);
       //  ... for _iterationCount times
       //  KSn
       //  where KSn = K and K is returned, the SecretKeySpec.
		byte[] owfInput = Util.concatenate(sharedSecret,_salt);
		// make the owf type
		MessageDigest md = _owf.getMessageDigest();
		// compute the "encrypt" keyset...
		for (int i=0; i<_iterationCount; i++)
		{
			// Each round digests only the previous output, because digest() resets the
			// MessageDigest. Example: iterationCount 2 gives K = OWF(OWF(secret || salt)).
			md.update(owfInput);
			byte[] digest = md.digest();
			owfInput = digest;
		}
		
		// The key length equals the OWF output length, for example 20 bytes for SHA-1. If
		// iterationCount is 0 or less the loop is skipped, and the key is the undigested secret ||
		// salt bytes.
		return new SecretKeySpec(owfInput, "Raw");
	}
	
	/**
	 * Protection = MAC-algId ( K , number )
	 * <br><br>
	 * The MAC key must be initialized before calculate is called.
	 *@param input raw contents of bytes to send
	 *@return byte[] protection bits to append onto the class to be sent.
	 */
	public byte[] calculate(byte[] input) throws GeneralSecurityException
	{
		// _macAlg and _macKey are set by init, so init must run before this call.
		checkValues(); // throws IllegalArgumentException if not initialized
		// Now using the inputted info (seed and shared secret)
		// calculate the MAC.
		return calculateMac(input);
	}
	
	//--------------------------------------------------------------------------
	// protected
	//--------------------------------------------------------------------------
	protected byte[] calculateMac(byte[] input) throws GeneralSecurityException
	{
		// Calculate the mac_alg
		Mac mac = _macAlg.getMac();
		//Initialize the HMac with the secret derived Mac_key
		mac.init(_macKey, _macAlg.getAlgorithmParameterSpec());
		//Now calculate our digest and return it.
		return mac.doFinal(input);
	}
	
	/**
	 * Throws IllegalArgumentException, which is unchecked. Callers handling only
	 * GeneralSecurityException from calculate will not catch it.
	 */
	protected void checkValues()
	{
		//verify that the values are initialized
		if(_owf == null)
			throw new IllegalArgumentException("owf must be initialized");
		if(_salt == null)
			throw new IllegalArgumentException("salt must be initialized");
		// Zero is the int default, so a count that was never set is caught here. A negative count
		// passes this check and yields zero rounds.
		if(_iterationCount == 0)
			throw new IllegalArgumentException("iterationCount must be initialized");
	}
	
	/**
	 * The order matters. Owf, MAC algorithm, iteration count and salt must all be set before
	 * calculateMacKey, because it reads each of them.
	 */
	public void init(SecretKey key, AlgorithmParameterSpec paramSpec) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
	{
		// verify
		if(!(paramSpec instanceof PBMParameterSpec))
			throw new InvalidAlgorithmParameterException("Invalid parameter spec: " + paramSpec.getClass().getName());
		PBMParameterSpec pbmSpec = (PBMParameterSpec)paramSpec;
		setOwf(pbmSpec.getOwf());
		setMacAlgorithm(pbmSpec.getMac());
		setIterationCount(pbmSpec.getIterationCount());
		byte[] salt = pbmSpec.getSalt();
		// A null salt leaves any salt set earlier through setSalt in place, so the receiver can
		// supply the salt separately.
		if(salt != null)		// setting the salt is optional on the other side...
			setSalt(pbmSpec.getSalt());
		//calculate the key
		_macKey = calculateMacKey(key.getEncoded());
	}
	
	//--------------------------------------------------------------
	// properties
	//--------------------------------------------------------------
	/**
	 * Get the salt value that will be used in passing the initial value
	 * to seed the OWF.
	 */
	public byte[] getSalt() {
		return _salt;
	}
	/**
	 * Set the salt value that will be used in passing the initial value
	 * to seed the OWF.
	 */
	public void setSalt(byte[] salt) {
		// The caller's array is stored without a copy, so later changes to it alter the key
		// derived by init.
		_salt = salt;
	}
	/**
	 * Get the OWF AlgorithmIdentifier to be used.
	 */
	public AlgorithmIdentifier getOwf() {
		return _owf;
	}
	/**
	 * Set the OWF AlgorithmIdentifier to be used.
	 */
	public void setOwf(AlgorithmIdentifier owf) {
		_owf = owf;
	}
	/**
	 * See setIterationCount
	 */
	public int getIterationCount() {
		return _iterationCount;
	}
	/**
	 * Set the iteration count of the # of times the OWF value is
	 * applied.
	 */
	public void setIterationCount(int iterationCount) {
		_iterationCount = iterationCount;
	}
	/**
	 * Values will typically be HMAC-SHA[0... << N >>].
	 */
	public AlgorithmIdentifier getMacAlgorithm() {
		return _macAlg;
	}
	/**
	 * Values will typically be HMAC-SHA[0... << N >>].
	 */
	public void setMacAlgorithm(AlgorithmIdentifier macAlg) {
		_macAlg = macAlg;
	}
}
