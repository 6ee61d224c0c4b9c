package com.elronor.collaboration.rules.actions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A copy of the action carries the settings it inherits from Action.
 */
public class ParseFilenameActionTest {

	@Test
	public void aCopyKeepsTheInheritedUpdateTimestamp() {
		ParseFilenameAction action = new ParseFilenameAction();
		action.setUpdateTimestamp(1234L);
		assertEquals(1234L, ((ParseFilenameAction) action.copy()).updateTimestamp);
	}
}
