// EBICS replacement (no registry serves the original client library): the bank reports an unknown user or a user in the wrong state.
package de.businesslogics.ebics.schema.response;

import de.businesslogics.ebics.schema.types.ReturnCode;

public class InvalidUserOrStateException extends EbicsException {

    private static final long serialVersionUID = 1L;

    public InvalidUserOrStateException(String reportText) {
        super(ReturnCode.EBICS_INVALID_USER_OR_USER_STATE, reportText);
    }
}
