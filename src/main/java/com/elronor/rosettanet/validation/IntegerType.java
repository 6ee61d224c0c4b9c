package com.elronor.rosettanet.validation;

import org.dom4j.Element;

public class IntegerType extends DataType {
    public IntegerType(Element e) {
        super(e);
    }

    /**
     * The text length is checked against the bounds, as in StringType, and the text must be an
     * integer: digits with an optional leading sign.
     */
    public void validate(Element e) throws GuidelineValidationException {
        String stringValue = e.getText();
        if (stringValue.length() < getMinLength() ||
                stringValue.length() > getMaxLength() ||
                !stringValue.matches("[+-]?[0-9]+")) {
            throw new GuidelineValidationException(
                    "Expected " +  this + " for element " + getParent());
        }
    }
}
