package com.elronor.crossworks.certmgmt;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import java.util.Base64;

/**
 * Utility methods to extract information from JCE PublicKey objects 
 * built from the encoded key stored in a PublicKey. 
 */
public class PublicKeyUtil {
    
    /**
     * Return the actual JCE PublicKey object based on the data
     * stored in the PublicKey.
     * 
     * @param publicKey the PublicKey from which to return the encoded
     * JCE PublicKey object.
     * 
     * @throws NoSuchAlgorithmException if the public key algorithm ("RSA")
     * cannot be used to generate the public key.
     * @throws IOException if the public key cannot be decoded from its base 64
     * encoding in the PublicKey.
     */
    public static RSAPublicKey getPublicRSAKey(PublicKey publicKey) 
    throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {		        
        // A key with no encoded value yields null rather than an exception.
        if (publicKey.getEncodedKey() == null) {
            return null;
        }
        
        KeyFactory rsaKeyFac = null;		    
            rsaKeyFac = KeyFactory.getInstance("RSA");		
        
        Base64.Decoder decoder = Base64.getMimeDecoder();
        
        // The stored key must be Base64 of an X.509-encoded public key. Malformed Base64 surfaces
        // as IOException.
        byte[] buffer = decoder.decode(publicKey.getEncodedKey());

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);

        // Key data that is not RSA fails in generatePublic with InvalidKeySpecException.
        return (RSAPublicKey) rsaKeyFac.generatePublic(keySpec);
    }
    
    /**
     * Return a string representation of the exponent portion of the RSA 
     * PublicKey
     * 
     * @param publicKey the RSA public Key.
     * @return the string exponent.
     * @throws NoSuchAlgorithmException If there is a problem instantiating the RSA
     * public key
     * @throws InvalidKeySpecException If the public key data in the argument PublicKey
     * is corrupt
     * @throws IOException If there is a problem decoding the keys
     */
    public static String getPublicRSAKeyExponentAsString(PublicKey publicKey)
		throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
	    if (publicKey.getEncodedKey() == null) {
	        return null;
	    }
			
		// Get an instance of the RSA key factory.
		KeyFactory rsaKeyFac = KeyFactory.getInstance("RSA");

		Base64.Decoder decoder = Base64.getMimeDecoder();
		byte[] buffer = decoder.decode(publicKey.getEncodedKey());
		
		// Get a key spec from the encoded public key information.
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
		
		// Use the key spec and algorithm to get the public key.
		RSAPublicKey pubKey =
			(RSAPublicKey)rsaKeyFac.generatePublic(keySpec);
		// The result is decimal, e.g. "65537", not hex.
		return pubKey.getPublicExponent().toString();
	}
    
    /**
     * Return a string representation of the modulus portion of the RSA 
     * PublicKey
     * 
     * @param publicKey the RSA public Key.
     * @return the string modulus.
     * @throws NoSuchAlgorithmException If there is a problem instantiating the RSA
     * public key
     * @throws InvalidKeySpecException If the public key data in the argument PublicKey
     * is corrupt
     * @throws IOException If there is a problem decoding the keys
     */
    public static String getPublicRSAKeyModulusAsString(PublicKey publicKey)
		throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
	    if (publicKey.getEncodedKey() == null) {
	        return null;
	    }
			
		// Get an instance of the RSA key factory.
		KeyFactory rsaKeyFac = KeyFactory.getInstance("RSA");
		
		Base64.Decoder decoder = Base64.getMimeDecoder();
		byte[] buffer = decoder.decode(publicKey.getEncodedKey());
		
		// Get a key spec from the encoded public key information.
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
		
		// Use the key spec and algorithm to get the public key.
		RSAPublicKey pubKey =
			(RSAPublicKey)rsaKeyFac.generatePublic(keySpec);
		// The modulus is likewise returned in decimal.
		return pubKey.getModulus().toString();
	}
    
    /**
     * Convert a byte array to a colon-delimited string of hexadecimal characters.
     * 
     * @param bytes the byte data.
     * @return the formated string of bytes.
     */
    public static String getString(byte[] bytes) {
        StringBuffer hexString=new StringBuffer();
		for (int i=0;i<bytes.length;i++) {
			// Masking with 0xFF keeps negative bytes in 0..255, so (byte)0xFF gives "ff" rather
			// than "ffffffff". For example, {0x0A, (byte)0xFF} gives "0a:ff"; an empty array gives
			// "".
			String hex=Integer.toHexString(0xFF & bytes[i]);
			if (hex.length()==1) {
				// could use a for loop, but we're only dealing with a single byte
				hexString.append('0');
			}
			hexString.append(hex);
			// The colon goes only between bytes, never after the last one.
			if(i+1 < bytes.length){
			    hexString.append(":");
			}
		}
		return hexString.toString();
    }
}
