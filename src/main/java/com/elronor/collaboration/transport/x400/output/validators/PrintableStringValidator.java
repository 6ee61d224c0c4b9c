/*
 * Checks that a value's text uses only the PrintableString characters listed in the pattern, with
 * an optional length range applied through the regex quantifier.
 */
package com.elronor.collaboration.transport.x400.output.validators;

import java.util.regex.Pattern;

public class PrintableStringValidator implements X400ElementValidator {
    private int minLength = -1;
    private int maxLength = -1;

    public PrintableStringValidator() {
    }

    public PrintableStringValidator(int minLength, int maxLength) {
        // Equal bounds are allowed and fix an exact length.
        if (minLength > maxLength) {
            throw new IllegalArgumentException("min length( " + minLength + ") can be higher that max length(" + maxLength + ")");

        }
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    /**
     * Checks if the value matches the PrintableString declared escapes and
     * matches the length restrictions.
     * 
     * @param value
     *            value to be checked
     * @return boolean
     */
    @Override
    public boolean validates(Object value) {
        // Null is treated as valid.
        if (value == null)
            return true;
        // Length bounds apply only when both were set; with (1,3), "ab" passes while "" and "abcd"
        // fail. The nested [-] adds the hyphen to the allowed characters.
        if (maxLength != -1 && minLength != -1) {
            return Pattern.matches("[a-zA-Z0-9 '()+,[-]:=?\\./]{" + minLength + "," + maxLength + "}", value.toString());
        } else {
            // Without bounds any length passes, including the empty string.
            return Pattern.matches("[a-zA-Z0-9 '()+,[-]:=?\\./]*", value.toString());
        }
    }
}
