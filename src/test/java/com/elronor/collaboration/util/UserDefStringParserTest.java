package com.elronor.collaboration.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A metadata value holding a single % or $, such as a percentage or a price, is kept as it is.
 */
public class UserDefStringParserTest {

	@Test
	public void aSinglePercentOrDollarSignIsKept() {
		Map<String, String> metadata = new HashMap<>();
		metadata.put("Discount", "5%");
		metadata.put("Price", "$12");
		Map<String, String> parsed = new UserDefStringParser(null, metadata, "counter").parse();
		assertEquals("5%", parsed.get("Discount"));
		assertEquals("$12", parsed.get("Price"));
	}
}
