/*
 * Builds a document from a LinkedHashMap, which keeps insertion order. The map holds line[2] first
 * and the plain line path second, and the constructor flag is true. Exactly two line elements must
 * come out, in document order, each holding its own value.
 */
package com.elronor.collaboration.webtrader.genx;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * With auto-added nodes removed, a placeholder that a later field takes over keeps that field's
 * value.
 */
public class GenerationXmlProcessorTest {

	@Test
	public void keepsTheValueOfAFieldThatTakesOverAPlaceholder() throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("/order/line[2]", "second");
		map.put("/order/line", "first");
		Document doc = new GenerationXmlProcessor(true).generateXML(map);
		NodeList lines = doc.getElementsByTagName("line");
		assertEquals(2, lines.getLength());
		assertEquals("first", lines.item(0).getTextContent());
		assertEquals("second", lines.item(1).getTextContent());
	}
}
