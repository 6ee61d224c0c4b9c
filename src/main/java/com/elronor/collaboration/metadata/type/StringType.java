/*
 * Runtime-visible field annotation that carries a string field's length limits, forbidden
 * characters and usage strings, all readable through reflection.
 */
package com.elronor.collaboration.metadata.type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StringType {

    /**
     * Both length limits default to 0 and illegalCharacters defaults to an empty array, so every
     * member is optional.
     */
    public int minLength() default 0;
    public int maxLength() default 0;
    public char [] illegalCharacters() default {};
    public String [] usage() default {};

}
