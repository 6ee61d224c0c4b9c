/*
 * Field annotation kept at runtime so it can be read by reflection; when its attributes are
 * omitted, a field counts as UI-displayable, searchable and of type Text.
 */
package com.elronor.collaboration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MetadataInfo
{
    public boolean isUiDisplayable() default true;
    public boolean isSearchable() default true;
    /**
     * Picks one of MetadataValueType.Type's formats.
     */
    public MetadataValueType.Type dateType() default MetadataValueType.Type.Text;
}
