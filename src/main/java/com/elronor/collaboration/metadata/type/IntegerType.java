/*
 * Runtime-visible field annotation that gives an integer field's bounds and usage strings,
 * readable through reflection.
 */
package com.elronor.collaboration.metadata.type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IntegerType {

    /**
     * Both bounds default to 0, so an annotation that omits them reads as min 0 and max 0.
     */
    public int minValue() default 0;
    public int maxValue() default 0;
    public String [] usage() default {};

}
