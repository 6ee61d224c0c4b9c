package com.elronor.collaboration.transport.x400.output.validators;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The slash is a PrintableString character, so an X.400 value such as an organizational unit
 * name may hold one.
 */
public class PrintableStringValidatorTest {

	@Test
	public void aValueWithASlashPasses() {
		assertTrue(new PrintableStringValidator(1, 32).validates("Sales/EDI"));
	}
}
