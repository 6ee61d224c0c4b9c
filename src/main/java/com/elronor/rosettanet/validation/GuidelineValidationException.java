/*
 * Checked exception thrown by the validation steps to stop at the first broken rule; its message
 * states what was expected and what was found.
 */
package com.elronor.rosettanet.validation;

public class GuidelineValidationException extends Exception {
    public GuidelineValidationException() { super(); }

    public GuidelineValidationException(String s) {
        super(s);
    }

    public GuidelineValidationException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public GuidelineValidationException(Throwable throwable) {
        super(throwable);
    }
}
