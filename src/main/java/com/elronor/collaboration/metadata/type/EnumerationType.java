/*
 * Runtime-visible field annotation that describes a field taking one of a fixed set of values,
 * each paired with a name.
 */
package com.elronor.collaboration.metadata.type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EnumerationType {

    /**
     * values and names have no defaults, so both must be supplied wherever the annotation is
     * applied.
     */
    public String [] values();
    public String [] names();
    public String [] usage() default {};

}
