package com.elronor.collaboration.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * A pickup's consumption properties copied, as an exchange point's copy copies them, keep the
 * nodes the pickup is to be consumed on.
 */
public class ConsumptionPropertiesTest {

	@Test
	public void aCopyKeepsThePreferredNodes() throws Exception {
		ConsumptionProperties props = new ConsumptionProperties();
		props.setUsePreferredNodes(true);
		props.setPreferredNodes(Arrays.asList("te1"));

		ConsumptionProperties copy = (ConsumptionProperties) props.copy();
		assertTrue(copy.usePreferredNodes());
		assertEquals(Arrays.asList("te1"), copy.getPreferredNodes());
	}
}
