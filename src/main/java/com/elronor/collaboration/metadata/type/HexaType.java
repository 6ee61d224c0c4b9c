/*
 * Runtime-visible field annotation that marks a field as hexadecimal, with a digit count and usage
 * strings.
 */
package com.elronor.collaboration.metadata.type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface HexaType {

    /**
     * Unless it is set explicitly, the digit count is 2.
     */
    public int numberOfDigit() default 2;
    public String [] usage() default {};

}
