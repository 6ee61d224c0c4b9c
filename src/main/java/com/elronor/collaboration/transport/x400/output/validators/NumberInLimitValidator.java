/*
 * Passes an Integer or Long only when it lies strictly between min and max; any other type, and
 * null, always passes.
 */
package com.elronor.collaboration.transport.x400.output.validators;

public class NumberInLimitValidator implements X400ElementValidator {
	int min;
	int max;

	public NumberInLimitValidator(int min, int max) {
		super();
		this.min = min;
		this.max = max;
	}

	public boolean validates(Object value) {
		if (value instanceof Integer) {
			// Both bounds are exclusive: with min 0 and max 10, 9 passes and 10 fails.
			return min < ((Integer) value).intValue() && ((Integer)value).intValue() < max;
		} else if (value instanceof Long) {
			return min < ((Long) value) && ((Long) value) < max;
		}
		
		return true;
	}

}
