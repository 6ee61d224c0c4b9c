/*
 * Parses a UsernameToken in the 2003 secext namespace and hands the element to the resolver, which
 * must return a WSSUsernameToken with the username, password and password type the XML gives.
 */
package com.elronor.webservices.protocols.ws.security.tokens;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/** A UsernameToken in the 2003 secext namespace, which the resolver accepts, is read as one in the 2004 namespace is. */
public class WSSSecurityTokenResolverTest {

	@Test
	public void a2003UsernameTokenGivesItsUsernameAndPassword() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the DOM element carries no namespace URI, and the resolver
		// would not see the 2003 namespace at all.
		factory.setNamespaceAware(true);
		String xml = "<wsse:UsernameToken xmlns:wsse=\"http://schemas.xmlsoap.org/ws/2003/07/secext\"><wsse:Username>alice</wsse:Username>"
				+ "<wsse:Password Type=\"wsse:PasswordText\">secret</wsse:Password></wsse:UsernameToken>";
		Element element = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		WSSUsernameToken token = (WSSUsernameToken) WSSSecurityTokenResolver.getInstance().createToken(element);
		assertEquals("alice", token.getUsername());
		assertEquals("secret", token.getPassword());
		// The Type value wsse:PasswordText must map to PASSWORD_TEXT.
		assertEquals(WSSPasswordType.PASSWORD_TEXT, token.getPasswordType());
	}
}
