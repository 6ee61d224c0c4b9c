package com.elronor.crossworks.provider;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;

import java.math.BigInteger;

/**
 * This class represents an RSA public key as used by the PKCS#1 specification.
 * RSA keys are usually specified as ASN.1 objects encoded with the X.509
 * specification for public keys as follows: <br>
 * <code>
 *
 * SubjectPublicKeyInfo  ::=  SEQUENCE  {
 *   algorithm         AlgorithmIdentifier,
 *   subjectPublicKey  BIT STRING
 * }
 *
 * AlgorithmIdentifier  ::=  SEQUENCE  {
 *   algorithm   OBJECT IDENTIFIER,
 *   parameters  ANY DEFINED BY algorithm OPTIONAL
 * }
 * <br>The subjectPublicKey type as defined in the PKCS#1 specification:
 * <p>
 * 
 * RSAPublicKey ::= SEQUENCE {
 *   modulus            INTEGER, -- n
 *   publicExponent     INTEGER  -- e
 * }
 * </code><br>
 * This class is used to decode an RSA public key in the above
 * mentioned format. 
 */
public class RSAPublicKey {

    /**
     * Stays null when the key is decoded from the bare RSAPublicKey form, because only the
     * SubjectPublicKeyInfo form carries an algorithm identifier.
     */
    protected ObjectID _publicKeyAlgorithm;
    protected BigInteger _publicExponent;
    protected BigInteger _modulus;

    /**
     * Default constructor leaves all values null.
     * @see #RSAPublicKey(byte[])
     */
    public RSAPublicKey() {
    }

    /**
     * Public constructor used to decode an RSA publicKey composed of it's
     * algorithm OID and RSA DER encoded values, or of the bare RSA DER
     * encoded values. The format of this byte array must conform to the RSA
     * encoding as specified in the header of this file.
     * On success, values are generated and accessible using the class functions.
     * @param encodedKey is the byte array to decode as an RSA key.
     * @throws CodingException if an ASN.1 decoding exception occurs.
     * @see #getModulus()
     * @see #getPublicExponent()
     */
    public RSAPublicKey(byte encodedKey[]) throws CodingException {
        ASN1 decodedKey;

        decodedKey = new ASN1(encodedKey);
        // A SEQUENCE as the first component means SubjectPublicKeyInfo, whose first component is
        // the AlgorithmIdentifier. In the bare form the first component is the modulus INTEGER
        // instead.
        if (decodedKey.getComponentAt(0).isA(ASN.SEQUENCE)) {
            ASN1Object obj = decodedKey.getComponentAt(0);
            // The OID is the first component of AlgorithmIdentifier; any parameters after it are
            // not read.
            _publicKeyAlgorithm = (com.elronor.crossworks.asn1.ObjectID)
                obj.getComponentAt(0);
            // The BIT STRING value holds the DER-encoded RSAPublicKey, which is parsed again as
            // its own ASN.1 structure.
            decode((byte[])decodedKey.getComponentAt(1).getValue());
        } else {
            decode(encodedKey);
        }
    }

    /**
     * Helper function. Used with the constructor above.
     * @param data is the data to decode as an ASN.1 integer sequence.
     * @throws CodingException if an ASN.1 decoding exception occurs.
     */
    private void decode(byte[] data) throws CodingException {
        ASN1 decoded = new ASN1(data);
        // PKCS#1 order is modulus first, then public exponent.
        _modulus = (BigInteger)decoded.getComponentAt(0).getValue();
        _publicExponent = (BigInteger)decoded.getComponentAt(1).getValue();
    }

    /**
     * This function returns the number of bits in the modulus value.
     * @return the length of the modulus in bits.
     * @see #getModulus()
     */
    public int getBitLength() {
        int bitLen;

        // A key with no modulus reports 0 bits.
        if (_modulus == null) {
            bitLen = 0;
        } else if (_modulus.signum() == -1) {
            bitLen = _modulus.bitLength() + 1;
        } else {
            bitLen = _modulus.bitLength();
        }

        return bitLen;
    }

    /**
     * This function returns the public exponent value as a BigInteger.
     * @return the public exponent used by this key.
     * @see #getModulus()
     */
    public BigInteger getPublicExponent() {
        return _publicExponent;
    }

    /**
     * This function returns the modulus value as a BigInteger.
     * @return the modulus used by this key.
     * @see #getPublicExponent()
     */
    public BigInteger getModulus() {
        return _modulus;
    }

    /**
     * This function returns a String representation of the exponent and modulus
     * in hexadecimal representation.
     * @return A String representation of the key.
     * @see BigInteger#toString()
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();

        // The exponent comes before the modulus, each in hex on its own line.
        buf.append(_publicExponent.toString(16) + "\n");
        buf.append(_modulus.toString(16) + "\n");
        return buf.toString();
    }
}
