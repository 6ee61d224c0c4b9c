package com.elronor.tradingengine.transport.system.production.sequencer;

/**
 * This exception is thrown by the {@link ISequenceCoordinator} when a user tries to manually add
 * a sequence and that sequence is already active in the sequencer.
 */
public class DuplicateSequenceIdException extends Exception {

    /**
     * The default constructor
     */
    public DuplicateSequenceIdException() {
        // A checked exception, so callers of manualAddSequenceNumber must catch or declare it.
        super();
    }

    /**
     * Constructor with a message parameter
     *
     * @param message The text of the message
     */
    public DuplicateSequenceIdException(String message) {
        super(message);
    }

    /**
     * Constructor with a message parameter and a causal throwable
     *
     * @param message The text of the message
     * @param cause   The causal throwable
     */
    public DuplicateSequenceIdException(String message, Throwable cause) {
        // Keeps the cause, so the underlying failure still shows in the stack trace.
        super(message, cause);
    }

    /**
     * Constructor with a causal throwable
     *
     * @param cause The causal throwable
     */
    public DuplicateSequenceIdException(Throwable cause) {
        super(cause);
    }
}
