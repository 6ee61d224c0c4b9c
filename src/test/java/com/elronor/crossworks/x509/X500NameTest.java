/*
 * Checks the X500Name DN parser against the JDK's X500Principal. For each table row, the DER that
 * X500Name produces must equal what the JDK encodes, and decoding that DER must give an equal
 * name. Both the parsed and the decoded name must print the same canonical text. Further checks
 * cover Base64 of the DER accepted in place of a DN string, and error messages for malformed input
 * that carry the reasons from both interpretations.
 */
package com.elronor.crossworks.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

import com.elronor.crossworks.dnparser.ParseException;

/** Distinguished names parsed from strings, encoded in DER and printed back. */
public class X500NameTest {

	/** Each DN string: as given to X500Name, as the JDK reads it, and as X500Name prints it. */
	private static final String[][] NAMES = {
		{ "CN=Test\\, Signer, OU=Unit, O=Ex Co, C=DE", "CN=Test\\, Signer, OU=Unit, O=Ex Co, C=DE",
				"CN=\"Test, Signer\", OU=Unit, O=Ex Co, C=DE" },
		{ "CN=\"Quoted, Name\", O=Ex Co", "CN=\"Quoted, Name\", O=Ex Co", "CN=\"Quoted, Name\", O=Ex Co" },
		{ "E=x@example.com, CN=\u00dcn\u00efcode, C=FR", "EMAILADDRESS=x@example.com, CN=\u00dcn\u00efcode, C=FR",
				"EMAIL=x@example.com, CN=\u00dcn\u00efcode, C=FR" },
		{ "cn=lower, o=Org", "CN=lower, O=Org", "CN=lower, O=Org" },
		{ "CN=a+OU=b, C=DE", "CN=a+OU=b, C=DE", "CN=a+OU=b, C=DE" },
		{ "CN=a + OU=b, C=DE", "CN=a+OU=b, C=DE", "CN=a+OU=b, C=DE" },
		{ "O=Ex Co; C=DE", "O=Ex Co, C=DE", "O=Ex Co, C=DE" },
	};

	/**
	 * Each row's first entry is used as the assertion message, so a failure names the input that
	 * broke.
	 */
	@Test
	public void parsedNamesEncodeAsTheJdkDoesAndDecodeBack() throws Exception {
		for (String[] n : NAMES) {
			X500Name parsed = X500Name.getInstance(n[0]);
			// The JDK is given the second column because it needs its own spelling of some rows,
			// such as EMAILADDRESS for E and commas for semicolons.
			byte[] jdk = new X500Principal(n[1]).getEncoded();
			assertArrayEquals(n[0], jdk, parsed.getEncoded());
			X500Name decoded = new X500Name(jdk);
			assertEquals(n[0], parsed, decoded);
			// The printed form is canonical: an escaped comma becomes a quoted value, E becomes
			// EMAIL, lower-case types are upper-cased, spaces around + are dropped, and ; is
			// printed as ", ".
			assertEquals(n[0], n[2], decoded.toString());
			assertEquals(n[0], n[2], parsed.toString());
		}
	}

	@Test
	public void base64OfTheEncodingIsAcceptedInPlaceOfAString() throws Exception {
		X500Name name = X500Name.getInstance("CN=Test, O=Ex Co, C=DE");
		// The expected Base64 of the DER encoding for this name; the next line feeds it back
		// through getInstance.
		assertEquals("MCwxCzAJBgNVBAYTAkRFMQ4wDAYDVQQKEwVFeCBDbzENMAsGA1UEAxMEVGVzdA==", name.toBase64());
		X500Name back = X500Name.getInstance(name.toBase64());
		assertEquals(name, back);
		assertEquals("CN=Test, O=Ex Co, C=DE", back.toString());
	}

	@Test
	public void malformedNamesAreRejectedWithBothReasons() {
		// Each pair holds a malformed input and the DN-string reason expected in the message. They
		// cover a type with no '=', a value with no type, an empty RDN between commas, an empty
		// string and an unknown keyword.
		String[][] bad = { { "CN", "Expected '='" }, { "=x", "Expected attribute type" },
				{ "CN=a,,O=b", "Expected attribute type" }, { "", "Empty distinguished name" },
				{ "XYZ=1", "Unknown attribute type \"XYZ\"" } };
		for (String[] b : bad) {
			try {
				X500Name.getInstance(b[0]);
				fail("accepted \"" + b[0] + "\"");
			} catch (ParseException e) {
				// Both the DN-string reason and the Base64 reason must appear, so a failed parse
				// reports why each interpretation was rejected.
				assertTrue(e.getMessage(), e.getMessage().contains("Error parsing as DN string: " + b[1]));
				assertTrue(e.getMessage(), e.getMessage().contains("Error parsing as BASE64 encoded binary DN"));
			}
		}
	}
}
