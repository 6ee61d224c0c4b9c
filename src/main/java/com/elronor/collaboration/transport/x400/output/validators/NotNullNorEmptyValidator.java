/*
 * Accepts a value only when it is non-null and its toString() text is neither null nor empty.
 */
package com.elronor.collaboration.transport.x400.output.validators;

import com.dalrolia.util.StringUtil;

public class NotNullNorEmptyValidator implements X400ElementValidator {

	public boolean validates(Object value) {
		return (value != null && !StringUtil.isNullOrEmpty(value.toString()));
	}

}
