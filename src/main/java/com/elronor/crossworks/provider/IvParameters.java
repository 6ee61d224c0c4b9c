package com.elronor.crossworks.provider;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.util.Util;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * An algorithm parameter specification class for Initialization vectors
 */
public class IvParameters extends AlgorithmParametersSpi {
	/**
	 * Null until engineInit runs.
	 */
	private byte[] _iv;

public IvParameters() {
}

/**
 * Returns the parameters in their primary encoding format. The
 * primary encoding format for parameters is ASN.1, if an ASN.1
 * specification for this type of parameters exists.
 *
 * @return the parameters encoded using their primary encoding format
 */
protected byte[] engineGetEncoded() throws IOException {
	// With no IV set, this returns null rather than an encoding.
	byte[] encodedIv = null;

	if (_iv != null) {
		// The encoding is a bare OCTET STRING, not wrapped in a SEQUENCE.
		OCTET_STRING asnIV = new OCTET_STRING(_iv);

		encodedIv = DerCoder.encode(asnIV);
		}

	return(encodedIv);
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
	// The format name is ignored; every format gives the same encoding.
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
	IvParameterSpec paramSpec = new IvParameterSpec(_iv);

	// Passes when the requested class is IvParameterSpec or one of its supertypes, such as
	// AlgorithmParameterSpec.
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
	// Cast5CBCParameterSpec extends IvParameterSpec, so it is accepted here too, and its key
	// length is dropped.
	if (paramSpec instanceof IvParameterSpec){
		IvParameterSpec aParamSpec = (IvParameterSpec) paramSpec;
		
		// getIV() returns a copy, so the caller's spec and this object do not share an array.
		_iv = aParamSpec.getIV();
		return;
		}

	throw new InvalidParameterSpecException("Parameter must be IvParameterSpec.");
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
		ASN1Object obj = DerCoder.decode(params);
		if (!(obj instanceof OCTET_STRING))
			throw new IOException("IvParameters Decoding error: expected OCTET STRING");
		// The whole input is expected to be the single OCTET STRING that engineGetEncoded writes,
		// and its value is cast straight to byte[].
		_iv = (byte[]) obj.getValue();
		} 
	catch (CodingException e) { throw new IOException("IvParameters Decoding error: "+e.toString()); }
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
	// The format name is ignored and DER decoding is always used.
	engineInit(params);
	}

protected String engineToString() {
	StringBuffer buf = new StringBuffer();

	buf.append("\nIV: " + _iv.length +
           " bytes: " + Util.toString(_iv, 0, 8));

	return(buf.toString());
	}
}
