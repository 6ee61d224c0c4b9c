package com.elronor.collaboration.transport.x400.output.validators;

import java.util.regex.Pattern;

/**
 * Null passes; otherwise the value's toString() may contain only the characters in the class
 * below. Both bounds must be set for the length to be limited.
 */
public class IA5StringValidator implements X400ElementValidator {
	private int minLength = -1;
	private int maxLength = -1;

	public IA5StringValidator() {
	}

	public IA5StringValidator(int minLength, int maxLength) {
		if (minLength > maxLength) {
			throw new IllegalArgumentException("min length( " + minLength + ") can be higher that max length(" + maxLength + ")");
		}

		this.minLength = minLength;
		this.maxLength = maxLength;
	}

	/**
	 * Checks if the value matches the IA5String declared escapes and matches
	 * the length restrictions.
	 * 
	 * @param value
	 *            value to be checked
	 * @return boolean
	 */
	public boolean validates(Object value) {
		if (value == null) {
			return true;
		}

		// After the no-argument constructor both bounds stay -1, so any length passes, including
		// empty.
		if (minLength != -1 && maxLength != -1) {
			return Pattern.matches("[a-zA-Z0-9 \\[\\]!?\"'$%&()*+,\\./:<=>@_{|}~^#;[-]\\\\]{" + minLength + "," + maxLength + "}", value.toString());
		}

		return Pattern.matches("[a-zA-Z0-9 \\[\\]!?\"'$%&()*+,\\./:<=>@_{|}~^#;[-]\\\\]*", value.toString());
	}
}
