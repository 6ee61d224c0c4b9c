package com.elronor.collaboration.transport.pesit;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * A managed server restarts only when its settings no longer equal the copy it runs with, so a
 * PeSIT server whose transfer timeout was edited must not equal that copy.
 */
public class PesitServerSettingsTest {

	@Test
	public void anEditedTimeoutIsAChange() {
		PesitServerSettings running = new PesitServerSettings();
		PesitServerSettings edited = (PesitServerSettings) running.copy();
		edited.setTransferTimeoutSecs(running.getTransferTimeoutSecs() + 60);
		assertFalse(edited.equals(running));
	}
}
