/*
 * Date-timestamp value check: validate rejects element text whose length lies outside the
 * inherited minLength..maxLength range, with a message naming the bounds and the element path.
 */
package com.elronor.rosettanet.validation;

import org.dom4j.Element;

public class DateTimestampType extends DataType {
    public DateTimestampType() { }

    public DateTimestampType(Element e) {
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
