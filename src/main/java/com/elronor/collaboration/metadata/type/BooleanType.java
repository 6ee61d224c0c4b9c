/*
 * Runtime-visible field annotation that marks a field as boolean-typed and carries optional usage
 * strings.
 */
package com.elronor.collaboration.metadata.type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BooleanType {

    /**
     * Defaults to an empty array, so the annotation can be written without arguments.
     */
    public String [] usage() default {};

}
