package com.elronor.common.system;

/**
 * An exception indicating that a system property is not in the system properties collection.
 */
public class PropertyNotFoundException extends SystemPropertyException {
	/**
	 * Package-private, so only classes in this package can raise it.
	 */
	PropertyNotFoundException(String message) {
		super(message);
	}
}
