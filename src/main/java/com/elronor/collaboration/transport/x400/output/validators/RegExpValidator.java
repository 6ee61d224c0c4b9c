package com.elronor.collaboration.transport.x400.output.validators;

import java.util.regex.Pattern;

public class RegExpValidator implements X400ElementValidator {
	private String pattern;

	public RegExpValidator(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * Checks if the value matches the pattern
	 * 
	 * @param value
	 *            value to be checked
	 * @return boolean
	 */
	public boolean validates(Object value) {
		// Pattern.matches needs the whole string to match, not just a part; value must not be
		// null.
		return Pattern.matches(pattern, value.toString());
	}
}
