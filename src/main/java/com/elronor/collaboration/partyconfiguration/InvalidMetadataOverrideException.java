package com.elronor.collaboration.partyconfiguration;

/**
 *  Signals that a metadata override was attempted on an invalid children
 */
public class InvalidMetadataOverrideException extends Exception {

    /** CTOR */
    public InvalidMetadataOverrideException() {
        // This is a checked exception. All four constructors simply pass their arguments through
        // to Exception.
        super();
    }

    /** CTOR */
	public InvalidMetadataOverrideException(String s) {
		super(s);
	}

    /** CTOR */
    public InvalidMetadataOverrideException(String s, Throwable throwable) {
        super(s, throwable);
    }

    /** CTOR */
    public InvalidMetadataOverrideException(Throwable throwable) {
        super(throwable);
    }
}
