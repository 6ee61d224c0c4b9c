package com.elronor.crossworks.provider;

import java.security.spec.InvalidParameterSpecException;

import org.junit.Test;

/** CAST5 CBC parameters may leave the IV out of their encoding and hold only the key length. */
public class Cast5CBCParametersTest {

	@Test(expected = InvalidParameterSpecException.class)
	public void parametersWithoutAnIvRefuseTheSpecWithTheCheckedException() throws Exception {
		Cast5CBCParameters parameters = new Cast5CBCParameters();
		parameters.engineInit(new byte[] { 0x30, 0x04, 0x02, 0x02, 0x00, (byte) 0x80 }); // { keyLength 128 }
		parameters.engineGetParameterSpec(Cast5CBCParameterSpec.class);
	}
}
