package com.elronor.collaboration;

import java.util.List;

/**
 * Implemented by objects that carry values for PropertyField attributes.
 */
public interface IAttributesHolder {
    /**
     * Adds an attribute with the given values to this object.
     * 
     * @param f
     *            the property field of the attribute
     * @param values
     *            the values of the attribute
     */
    public abstract void addAttribute(PropertyField f, List<String> values);

    /**
     * Returns the attribute values held by this object.
     * 
     * @return the list of attribute values
     */
    public abstract List<? extends PropertyFieldValue> getAttributes();

    /**
     * Returns the value object of the given attribute.
     * 
     * @param f
     *            the property field of the attribute
     * @return the attribute's value object
     */
    public abstract PropertyFieldValue getAttributeValueObject(PropertyField f);

    /**
     * Returns an attribute's value(s). (value may contain multiple values;
     * i.e., "value1 value2 value3").
     * 
     * @param f
     *            the property field of the attribute
     * @return String
     */
    public abstract String getValuesOfAttribute(PropertyField f);

    /**
     * Determines whether or not this individual value is selected.
     * 
     * @param f
     *            the property field of the attribute
     * @param value
     *            String
     * @return true if this value of the attribute is selected, false otherwise
     */
    public abstract Boolean isAttributeValueSelected(PropertyField f,
	    String value);

    /**
     * Removes a specific attribute value.
     * 
     * @param pvp
     *            the attribute value to remove
     */
    public abstract void removeAttribute(PropertyFieldValue pvp);

    /**
     * Reports whether some attribute that requires a value has none. Which attributes count as
     * required is left to the implementation.
     */
    public boolean isARequiredAttributeValueMissing();
}
