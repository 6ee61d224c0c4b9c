package com.elronor.crossworks.provider;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.util.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Algorithm parameters for CAST5 in CBC mode.
 * <p/>
 * Represents the ASN.1 type: <code><pre>
 * Cast5_params
 *     { iv        Cast5_iv OPTIONAL,
 *       keyLength INTEGER
 *     }
 * </pre></code>
 */
public class Cast5CBCParameters extends AlgorithmParametersSpi {
	/**
	 * Null until an IV is set; a null IV is left out of the encoding.
	 */
	private byte[] _iv;
	private int _keyLength;

/**
 * Create a new, uninitialized Cast5CBCParameters object.
 */
 
public Cast5CBCParameters() {
}

/**
 * Returns the parameters in their primary encoding format. The
 * primary encoding format for parameters is ASN.1, if an ASN.1
 * specification for this type of parameters exists.
 *
 * @return the parameters encoded using their primary encoding format
 */
protected byte[] engineGetEncoded() throws IOException {
	
	SEQUENCE sequence = new SEQUENCE();
	
	// The IV is OPTIONAL in Cast5_params, so without one the SEQUENCE holds only the keyLength
	// INTEGER.
	if (_iv != null)
		sequence.addComponent(new OCTET_STRING(_iv));
	sequence.addComponent(new INTEGER(_keyLength));

	return(DerCoder.encode(sequence));
	}

/**
 * Returns the parameters encoded in the specified scheme.
 * If format is null, the primary encoding format for parameters
 * is used.
 *
 * @param format the name of the encoding format.
 * @return the parameters encoded using the specified encoding scheme
 */
protected byte[] engineGetEncoded (String format) throws IOException {
	// The format name is ignored; every format, null included, gives the DER encoding.
	return(engineGetEncoded());
	}

/**
 * Returns a (transparent) specification of this parameters
 * object.
 * See {@link java.security.spec java.security.spec}.
 *
 * @param paramSpecClass The client class of the parameters class
 * that will be returned. You can pass <code>paramSpec.class</code> to
 * request that the parameters be returned in their 
 * transparent representation if possible.
 *
 * @return A transparent specification of the parameters encapsulated in
 * this object
 */
@SuppressWarnings({"unchecked", "rawtypes"})
protected AlgorithmParameterSpec engineGetParameterSpec (Class paramSpecClass)
				throws InvalidParameterSpecException {
	// The IV is optional in the encoding, but the spec, an IvParameterSpec, cannot be built
	// without one.
	if (_iv == null)
		throw new InvalidParameterSpecException("No IV to convert to a parameter spec");
	Cast5CBCParameterSpec paramSpec = new Cast5CBCParameterSpec(_iv, _keyLength);

	// Passes when the requested class is Cast5CBCParameterSpec or one of its supertypes, such as
	// IvParameterSpec or AlgorithmParameterSpec.
	if (!paramSpecClass.isAssignableFrom(paramSpec.getClass()))
		throw new InvalidParameterSpecException("Can't convert to class " +
		                                        paramSpecClass.getName());
	return(paramSpec);
	}

/**
 * Initializes this parameters object using the parameters
 * specified in <code>paramSpec</code>.
 *
 * @param paramSpec the parameter specification
 */

protected void engineInit (AlgorithmParameterSpec paramSpec)
								throws InvalidParameterSpecException {
	if (paramSpec instanceof Cast5CBCParameterSpec){
		Cast5CBCParameterSpec aParamSpec = (Cast5CBCParameterSpec) paramSpec;
		
		// getIV() hands back a copy, so later changes to the spec's array do not reach this
		// object.
		_iv = aParamSpec.getIV();
		_keyLength = aParamSpec.getKeyLength();

		return;
		}

	// Any other spec type, including a plain IvParameterSpec or null, ends here.
	throw new InvalidParameterSpecException("Parameter must be Cast5CBCParameterSpec.");
	}

/**
 * Imports the specified parameters and decodes them
 * according to the primary decoding format for parameters.
 * The primary decoding format for parameters is ASN.1, if an ASN.1
 * specification for this type of parameters exists.
 *
 * @param params the encoded parameters
 */
protected void engineInit (byte[] params) throws IOException {
	try {
		int index = 0;
		ASN1 asnParams = new ASN1(params);
		// The IV is optional, so only an OCTET STRING in the first slot is taken as the IV.
		// Otherwise the index is stepped back and the same component is read as keyLength.
		ASN1Object obj = asnParams.getComponentAt(index++);
		if (obj.isA(ASN.OCTET_STRING))
			_iv = (byte[]) obj.getValue();
		else
			index--;

		BigInteger b = (BigInteger) asnParams.getComponentAt(index++).getValue();
		// intValue() keeps only the low 32 bits, so a key length above Integer.MAX_VALUE does not
		// round-trip.
		_keyLength = b.intValue();
		} 
	catch (CodingException e) { throw new IOException("Cast5CBCParameters Decoding error: "+e.toString()); }
	}

/**
 * Imports the parameters from <code>params</code> and decodes them
 * according to the specified decoding format.
 * If <code>format</code> is null, the
 * primary decoding format for parameters is used. The primary decoding
 * format is ASN.1, if an ASN.1 specification for these parameters
 * exists.
 *
 * @param params the encoded parameters
 * @param format the name of the decoding format
 */
protected void engineInit (byte[] params, String format) throws IOException {
	// The format name is ignored and the primary ASN.1 decoding is always used.
	engineInit(params);
	}

protected String engineToString() {
	StringBuffer buf = new StringBuffer();

	if (_iv != null)
		buf.append("\nIV: " + _iv.length +
	           " bytes: " + Util.toString(_iv, 0, 8));
	buf.append("\nkey length: " + _keyLength);

	return(buf.toString());
	}
}
