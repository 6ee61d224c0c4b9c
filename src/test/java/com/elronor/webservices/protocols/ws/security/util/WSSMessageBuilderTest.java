/*
 * Builds digest-password username tokens in three ways (the plain token, the Axis token, and
 * WSSMessageBuilder's complete token), reads each back as a receiver would, and checks that the
 * password equals the digest of the nonce and created value that the element carries.
 */
package com.elronor.webservices.protocols.ws.security.util;

import static org.junit.Assert.assertEquals;

import com.elronor.webservices.protocols.ws.security.tokens.WSSPasswordType;
import com.elronor.webservices.protocols.ws.security.tokens.WSSUsernameToken;

import javax.xml.soap.SOAPElement;

import org.junit.Test;

/** Username tokens with a digest password, built with a nonce and created, read back as a receiver reads them. */
public class WSSMessageBuilderTest {

	@Test
	public void aCompleteDigestTokenDigestsTheNonceAndCreatedItCarries() throws Exception {
		WSSUsernameToken token = new WSSUsernameToken("alice", "secret", WSSPasswordType.PASSWORD_DIGEST);
		token.setNOnce();
		// The Axis token is assigned to the tokens-package type, so it is that type or a subclass
		// of it.
		WSSUsernameToken axisToken = new com.elronor.webservices.protocols.ws.soap.axis.security.WSSUsernameToken("alice", "secret", WSSPasswordType.PASSWORD_DIGEST);
		axisToken.setNOnce();
		// All three elements go through the same check, so a difference between the builders shows
		// up as a failure here.
		for (SOAPElement element : new SOAPElement[] { token.createSOAPElement(null), axisToken.createSOAPElement(null),
				WSSMessageBuilder.createCompleteWSSUsernameToken(token, null) }) {
			WSSUsernameToken sent = new WSSUsernameToken(element);
			// The digest is recomputed from the values read back, so it only matches if the
			// password was digested from the same nonce and created value that went out.
			assertEquals(WSSMessageBuilder.digestPassword("secret", sent.getNOnce(), sent.getCreated()), sent.getPassword());
		}
	}
}
