package com.elronor.crossworks.x509;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.apache.log4j.Logger;

/**
 * A PublicKeyInfo is used as the SubjectPublicKeyInfo.
 * <pre>
 * SubjectPublicKeyInfo ::= SEQUENCE {
 *    algorithm        AlgorithmIdentifier,
 *    publicKey        BIT STRING
 * }
 * </pre>
 */
public class PublicKeyInfo implements ASN1Type {

	private AlgorithmIdentifier _algorithm;
	private BIT_STRING _publicKey;
	
	private static final Logger logger = Logger.getLogger(
			"com.elronor.crossworks.x509.PublicKeyInfo");

	public PublicKeyInfo() {
	}
	
	/**
	 * Constructs a PublicKeyInfo from a PublicKey.
	 * @param publicKey The public key.
	 * @throws CodingException Thrown if any decoding error occurs.
	 */
	public PublicKeyInfo(PublicKey publicKey) throws CodingException {
		// The key's own encoding is decoded as the SubjectPublicKeyInfo structure, so it must be
		// in X.509 format.
		this(publicKey.getEncoded());
	}	
	
	/**
	 * Constructs a PublicKeyInfo from its DER encoded structure.
	 * 
	 * @param encodedPublicKeyInfo the DER encoded structure.
	 * @throws CodingException if the data is invalid
	 */
	public PublicKeyInfo(byte[] encodedPublicKeyInfo) throws CodingException {
		decode(DerCoder.decode(encodedPublicKeyInfo));
	}

	/**
	 * Constructs a decoded (from DER) PublicKeyInfo from a file name. 
	 * @param fileName Input file name.
	 * @throws CodingException Thrown if any decoding error occurs.
	 * @throws IOException Thrown if an error reading file
	 */
	public PublicKeyInfo(String fileName) throws IOException, CodingException {
		ASN1 asn1data = new ASN1(fileName);
		decode(asn1data.toASN1Object());
	}
	
	public PublicKeyInfo(ASN1Object obj) throws CodingException {
		decode(obj);
	}
	
	/**
	 * Parse an ASN.1 object and build a PublicKeyInfo.
	 * @param obj ASN.1 data.
	 * @throws CodingException for any decoding error
	 */
	public void decode(ASN1Object obj) throws CodingException {
		// Component 0 must be the AlgorithmIdentifier and component 1 a BIT STRING, or the cast
		// fails.
		_algorithm = new AlgorithmIdentifier(obj.getComponentAt(0));
		_publicKey = (BIT_STRING) obj.getComponentAt(1);
	}
	
	/**
	 * Create a {@link PublicKey} object.
	 * @throws KeyException if an error occurs creating the public key.
	 */
	public PublicKey toPublicKey() throws KeyException {
		try {
			String alg = getAlgorithm().getTransformationAlgorithm();
			// Checked on the algorithm as stored, before any rsaEncryption substitution below.
			if (alg == null) {
				throw new KeyException(
					"Unsupported public key algorithm: " + _algorithm);
			}
			// From PKCS 1:
			// "The item which labels an RSA public key is known as
			//  rsaEncryption"
			// so we need to do this manually
			AlgorithmIdentifier algid = getAlgorithm();
		    if (algid.equals(AlgorithmIdentifier.rsaEncryption)) {
				// A clone of the shared rsa constant is used so that the constant itself is never
				// handed out as a local working value.
				algid = (AlgorithmIdentifier) AlgorithmIdentifier.rsa.clone();
			}
		    
		    KeyFactory factory = algid.getSecurityAlgorithm().getKeyFactory();
		    // X509EncodedKeySpec expects the full DER SubjectPublicKeyInfo, not just the key bits,
		    // so the whole structure is re-encoded.
		    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(getEncoded());
		    return factory.generatePublic(keySpec);
		} catch (NoSuchAlgorithmException e) {
			throw new KeyException("No such public key algorithm: " + _algorithm);
		} catch (CodingException e) {
			throw new KeyException("Invalid public key encoding for " + _algorithm);
		} catch (InvalidKeySpecException e) {
			throw new KeyException("Invalid public key encoding: " + e);
		}
	}
	
	/**
	 * Encode a public keyInfo.
	 * @throws CodingException for any encoding error
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(_algorithm.toASN1Object());
		seq.addComponent(_publicKey);
		return seq;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, so a subclass instance never equals a PublicKeyInfo.
		if (!getClass().equals(obj.getClass())) {
			return false;
		}
		final PublicKeyInfo keyInfo = (PublicKeyInfo) obj;
		return ((getAlgorithm().equals(keyInfo.getAlgorithm())) 
				&& (getPublicKey().equals(keyInfo.getPublicKey())));
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// A constant hash keeps equal objects hashing alike; with assertions enabled any call
		// fails instead.
		assert false : "hashCode not designed";
		return 42; 
	}
	
	/**
	 * Returns the format as an encoding name.
	 * @return The format of this key - <code>X.509</code>.
     */
	public String getFormat() {
		return "X.509";
	}

	/**
	 * Return encoded byte array.
	 * 
	 * @throws CodingException for any encoding error
	 * @return The encoded form of this key.
	 */
	public byte[] getEncoded() throws CodingException {
		return DerCoder.encode(toASN1Object());
	}
	
	public BIT_STRING getPublicKey() {
		return _publicKey;
	}

	public AlgorithmIdentifier getAlgorithm() {
		return _algorithm;
	}

	/**
	 * Gets the key bit length of this public key.
	 * 
	 * @return The number of bits in the key, or 0 if it is unknown
	 */
	public int getKeyBitLength() {
		// Only the rsaEncryption and dsa identifiers are measured; any other identifier, including
		// rsa, yields 0.
		if(AlgorithmIdentifier.rsaEncryption.equals(_algorithm)) {
			return getRsaKeyBitLength();
		} else if(AlgorithmIdentifier.dsa.equals(_algorithm)) {
			return getDsaKeyBitLength();
		} else {
			// other algorithms may work, but there is no way to tell unless
			// this becomes very complex
			logger.warn("Unable to determine bit length of public key: algorithm is " + _algorithm);
		}
		
		return 0;
	}
	
	/**
	 * Gets the key bit length if this is an RSA public key.
	 * 
	 * @return The number of bits in the key, or 0 if it is unknown
	 */
	private int getRsaKeyBitLength() {
		try {
			// the key is an ASN.1 sequence whose first item 
			// is the modulus
			ASN1 asn1 = new ASN1((byte[])_publicKey.getValue());
			// RSAPublicKey is SEQUENCE { modulus, publicExponent }, so component 0 is the modulus.
			return bitLength((BigInteger)asn1.getComponentAt(0).getValue());
		} catch(NullPointerException e) {
			logger.error("Unable to determine bit length of RSA public key: modulus is null");
			return 0;
		} catch(Exception e) {
			logger.error("Unable to determine bit length of RSA public key", e);
			return 0;
		}
	}
	
	/**
	 * Gets the key bit length if this is a DSA public key.
	 * 
	 * @return The number of bits in the key, or 0 if it is unknown
	 */
	private int getDsaKeyBitLength() {
		try {
			// the key is just an integer
			ASN1 asn1 = new ASN1((byte[])_publicKey.getValue());
			// The BIT STRING holds a single INTEGER, the public value, whose size is measured
			// here.
			return bitLength((BigInteger)asn1.toASN1Object().getValue());
		} catch(NullPointerException e) {
			logger.error("Unable to determine bit length of DSA public key: value is null");
			return 0;
		} catch(Exception e) {
			logger.error("Unable to determine bit length of DSA public key", e);
			return 0;
		}
	}
	
	/**
	 * Determines the necessary number (full bytes) of bits to hold a given BigInteger. (Rounds up to next
	 * multiple of 8)
	 * 
	 * @param bi The BigInteger 
	 * @return The number of bits necessary (in full byte blocks) to hold this BigInteger
	 */
	private int bitLength(BigInteger bi) {
		// Rounds up to whole bytes: a 1023-bit value gives (1023 + 7) / 8 = 128 bytes, so 1024;
		// 2048 stays 2048; zero gives 0.
		return (((bi.bitLength() + 7) / 8) * 8);
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();

		buf.append("\nAlgorithm: ").append(_algorithm.toString());
		buf.append("\nPublicKey: ").append(_publicKey.toString());
		return buf.toString();
	}
}
