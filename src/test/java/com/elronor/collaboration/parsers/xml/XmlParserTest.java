/*
 * Checks that XmlParser.wildcardNamespace turns each prefixed or plain step, including names
 * inside a predicate, into a local-name() test and keeps the predicate's compared value.
 */
package com.elronor.collaboration.parsers.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XmlParserTest {

	@Test
	public void aPredicateWithPrefixesKeepsItsNames() {
		assertEquals("/*[local-name()='Order'][*[local-name()='Type']='PO']/*[local-name()='Id']",
				XmlParser.wildcardNamespace("/ns:Order[ns:Type='PO']/ns:Id"));
		assertEquals("/*[local-name()='Order'][*[local-name()='Type']='PO']",
				XmlParser.wildcardNamespace("/Order[ns:Type='PO']"));
	}
}
