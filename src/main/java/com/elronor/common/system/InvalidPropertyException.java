package com.elronor.common.system;

/**
 * An exception indicating that a system property cannot be converted to a specific type. For example: the property
 * is a string and the <code>SystemProperties.getInt</code> method was invoked.
 */
public class InvalidPropertyException extends SystemPropertyException {
	/**
	 * Package-private, so only classes in com.elronor.common.system can raise it.
	 */
	InvalidPropertyException(String message) {
		super(message);
	}
}
