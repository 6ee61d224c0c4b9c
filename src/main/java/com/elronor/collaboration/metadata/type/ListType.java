/*
 * Runtime-visible field annotation that lists a field's candidate values, with an editable flag
 * and usage strings.
 */
package com.elronor.collaboration.metadata.type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ListType {

	/**
	 * values has no default and must always be given, while isEditable stays false unless it is
	 * set.
	 */
	public String [] values();
	public boolean isEditable() default false;
	public String [] usage() default {};
	
}
