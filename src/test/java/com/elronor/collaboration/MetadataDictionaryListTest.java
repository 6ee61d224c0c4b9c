/*
 * Swaps System.out for an in-memory stream while MetadataDictionaryList.main runs, then checks for
 * one line per public field of MetadataDictionary, in ascending order ignoring case.
 */
package com.elronor.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Every metadata dictionary name is printed once, sorted without regard to case. */
public class MetadataDictionaryListTest {

	@Test
	public void printsAllNamesSorted() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			MetadataDictionaryList.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// Lines are split on the platform separator, so the count can be compared with the public
		// field count.
		String[] names = out.toString().split(System.lineSeparator());
		assertEquals(MetadataDictionary.class.getFields().length, names.length);
		for (int i = 1; i < names.length; i++) {
			assertTrue(names[i - 1] + " before " + names[i], names[i - 1].compareToIgnoreCase(names[i]) <= 0);
		}
	}
}
