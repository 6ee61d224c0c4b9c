/*
 * Converts between a Cast5MACParameterSpec and its DER form for the JCE AlgorithmParameters API.
 * Either init stores one spec, which the getters then return or encode, so encoding needs a prior
 * init.
 */
package com.elronor.crossworks.jce;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * The parameters of the CAST5 MAC, encoded as a SEQUENCE of the MAC length and the key length
 * (INTEGERs, in bytes).
 */
public class Cast5MACParameters extends AlgorithmParametersSpi {

	private Cast5MACParameterSpec spec;

	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		if (!(paramSpec instanceof Cast5MACParameterSpec)) {
			throw new InvalidParameterSpecException("Parameter must be Cast5MACParameterSpec.");
		}
		spec = (Cast5MACParameterSpec) paramSpec;
	}

	protected void engineInit(byte[] params) throws IOException {
		try {
			// Component 0 is read as the MAC length and component 1 as the key length, the same
			// order engineGetEncoded writes. Each INTEGER is cut to an int with
			// BigInteger.intValue.
			ASN1Object seq = DerCoder.decode(params);
			spec = new Cast5MACParameterSpec(((BigInteger) seq.getComponentAt(0).getValue()).intValue(),
				((BigInteger) seq.getComponentAt(1).getValue()).intValue());
		} catch (CodingException e) {
			throw new IOException("Cast5MACParameters Decoding error: " + e.toString());
		}
	}

	/**
	 * The format name is ignored, and DER is the only form handled.
	 */
	protected void engineInit(byte[] params, String format) throws IOException {
		engineInit(params);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecClass) throws InvalidParameterSpecException {
		// Accepts Cast5MACParameterSpec or any of its supertypes, such as AlgorithmParameterSpec,
		// and returns the stored spec object itself.
		if (!paramSpecClass.isAssignableFrom(Cast5MACParameterSpec.class)) {
			throw new InvalidParameterSpecException("Can't convert to class " + paramSpecClass.getName());
		}
		return spec;
	}

	protected byte[] engineGetEncoded() throws IOException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new INTEGER(spec.getMacLength()));
		seq.addComponent(new INTEGER(spec.getKeyLength()));
		return DerCoder.encode(seq);
	}

	protected byte[] engineGetEncoded(String format) throws IOException {
		return engineGetEncoded();
	}

	protected String engineToString() {
		return String.valueOf(spec);
	}
}
