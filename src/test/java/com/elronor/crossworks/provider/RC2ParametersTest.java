/*
 * Encodes RC2 parameters set only with an effective key size of 128 bits, decodes that encoding
 * into a fresh instance, and expects the decoded spec to report the same 128 bits and a null IV.
 */
package com.elronor.crossworks.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.crypto.spec.RC2ParameterSpec;

import org.junit.Test;

/** RC2 parameters leave the IV out of their encoding when none is set. */
public class RC2ParametersTest {

	@Test
	public void encodingWithoutAnIvIsDecodedBack() throws Exception {
		RC2Parameters parameters = new RC2Parameters();
		parameters.engineInit(new RC2ParameterSpec(128));
		RC2Parameters decoded = new RC2Parameters();
		decoded.engineInit(parameters.engineGetEncoded());
		RC2ParameterSpec spec = (RC2ParameterSpec) decoded.engineGetParameterSpec(RC2ParameterSpec.class);
		assertEquals(128, spec.getEffectiveKeyBits());
		assertNull(spec.getIV());
	}
}
