/*
 * String value check: validate throws when the element text length falls outside
 * minLength..maxLength. For example, bounds (1,35) reject empty text and a 36-character value.
 */
package com.elronor.rosettanet.validation;

import org.dom4j.Element;

public class StringType extends DataType {
    public StringType() { }

    public StringType(Element e) {
        super(e);
    }

    public void validate(Element e) throws GuidelineValidationException {
        String stringValue = e.getText();
        if (stringValue.length() < getMinLength() ||
                stringValue.length() > getMaxLength()) {
            throw new GuidelineValidationException(
                    "Expected " +  this + " for element " + getParent());
        }
    }
}
