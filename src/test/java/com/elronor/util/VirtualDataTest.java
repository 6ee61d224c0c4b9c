/*
 * Checks that VirtualData gives back only what was written after a reset, even when the earlier
 * data had filled more than its first buffer, and that its input stream's skip reports how many
 * bytes it passed.
 */
package com.elronor.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class VirtualDataTest {

	@Test
	public void resetDataIsReadBackPastTheOldFirstBuffer() throws Exception {
		// A 4-byte first buffer grows by a second one; reset joins them into one buffer.
		VirtualData vd = new VirtualData(4, 64, 4);
		vd.write("first data".getBytes(StandardCharsets.US_ASCII));
		vd.reset();
		vd.write("second".getBytes(StandardCharsets.US_ASCII));
		StringBuilder sb = new StringBuilder();
		// read returns -1 once the written data is used up; any tail of the earlier ten bytes
		// would make the text longer than six characters.
		for (int c; (c = vd.read()) != -1;) {
			sb.append((char) c);
		}
		assertEquals("second", sb.toString());
	}

	@Test
	public void inputStreamSkipReturnsTheCountSkipped() throws Exception {
		VirtualDataInputStream in = new VirtualDataInputStream(new VirtualData("abcdef".getBytes(StandardCharsets.US_ASCII)));
		assertEquals('a', in.read());
		// Skipping two from position 1 passes 'b' and 'c', so the next read gives 'd'.
		assertEquals(2, in.skip(2));
		assertEquals('d', in.read());
	}
}
