/*
 * Base class for the value checks that an ElementGuideline applies to the text of a matched
 * element. getDataType picks a subclass from the case-insensitive type attribute. The Element
 * constructor reads the length bounds that subclasses compare against the text length. The owning
 * ElementGuideline sets the parent, so failure messages name the element path.
 */
package com.elronor.rosettanet.validation;

import com.dalrolia.util.StringUtil;

import org.dom4j.Element;

public abstract class DataType {

    private ElementGuideline parent;
    private int minLength;
    private int maxLength;

    /**
     * Returns null when type is blank or is not string, datetimestamp or integer; ElementGuideline
     * then skips the value check.
     */
    public static DataType getDataType(Element e) {
        String type = e.attributeValue("type");
        if (StringUtil.isNullEmptyOrBlank(type)) {
            return null;
        }
        if (type.equalsIgnoreCase("string")) {
            return new StringType(e);
        } else if (type.equalsIgnoreCase("datetimestamp")) {
            return new DateTimestampType(e);
        } else if (type.equalsIgnoreCase("integer")) {
            return new IntegerType(e);
        }
        return null;
    }

    public DataType() {
        ;
    }

    public DataType(Element e) {
        // Absent bounds default to 0 and Integer.MAX_VALUE, which means unbounded length. A
        // non-numeric attribute throws NumberFormatException.
        minLength = Integer.parseInt(e.attributeValue("minLength", "0"));
        maxLength = Integer.parseInt(
                e.attributeValue("maxLength", Integer.toString(Integer.MAX_VALUE)));
    }

    public ElementGuideline getParent() {
        return parent;
    }

    public void setParent(ElementGuideline parent) {
        this.parent = parent;
    }

    public abstract void validate(Element e) throws GuidelineValidationException;

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public String toString() {
        String[] classStuff = getClass().getName().split("\\.");
        return classStuff[classStuff.length - 1] + "(" + minLength + "," + maxLength + ")";
    }
}
