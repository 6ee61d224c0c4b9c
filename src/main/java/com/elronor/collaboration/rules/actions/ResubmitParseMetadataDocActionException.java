/*
 * Checked exception that adds nothing beyond the four standard Exception constructors, taking a
 * message, a cause, both or neither.
 */
package com.elronor.collaboration.rules.actions;

public class ResubmitParseMetadataDocActionException extends Exception {
public ResubmitParseMetadataDocActionException() {
	super();
}

public ResubmitParseMetadataDocActionException(String message) {
	super(message);
}

public ResubmitParseMetadataDocActionException(String message, Throwable cause) {
	super(message, cause);
}

public ResubmitParseMetadataDocActionException(Throwable cause) {
	super(cause);
}
}
