/*
 * Contract for the X.400 element checks: true means the value is acceptable.
 */
package com.elronor.collaboration.transport.x400.output.validators;

public interface X400ElementValidator {
	public boolean validates(Object value);
}
