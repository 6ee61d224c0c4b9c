package com.elronor.smimemsg.exception;

import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

/**
 * Base exception for all SmimeMessage exceptions.
 * 
 * 
 */
public abstract class SmimeMessageException extends Exception {

    /**
     * Constructs an instance of <code>SmimeMessageException</code>
     * without a detail message.
     */
    public SmimeMessageException() {
        super();
    }
    
    /**
     * Message-only constructor with no cause. Subclass descriptions still append whatever the
     * recursive message of this exception gives.
     */
    public SmimeMessageException(String message) {
        super(message);
    }

    /**
     * @param message
     * @param cause
     */
    public SmimeMessageException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause
     */
    public SmimeMessageException(Throwable cause) {
        super(cause);
    }

    /**
     * @return the description wrapped as Extended Event content, or null if there is no description.
     */
    public ExtendedEventContent getExtendedEventContent() {
        // The content depends entirely on the subclass description. Every subclass in this package
        // returns a non-null string, so the null branch yields nothing only for other
        // implementations.
        String exceptionDescription = getDescription();
        return exceptionDescription == null  ? 
                null :
                new ExtendedEventContent("Description", exceptionDescription);
    }
   
    /**
     * @return Always "error"
     */
    public String getDispositionModifier() {
        // Shared by every subclass, so all failures report the same modifier. Only the disposition
        // description varies per class.
        return "error";
    }
    
    /**
     * @return always "processed"
     */
    public String getDispositionType() {
        // Shared by every subclass. Failures are reported as processed with an error modifier
        // rather than through a type of their own.
        return "processed";
    }
    
    /**
     * @return an english description of the error
     */
    public abstract String getDispositionDescription();
    
    /**
     * @return a description of the error that can be posted back to the sender of message.
     */
    public abstract String getDescription();
    
    /**
     * @return the EventType that best corresponds to this error type.
     */
    public abstract EventType getEventType();
    
    /**
     * All SmimeMessageExceptions fit into the Visitor Pattern.
     * 
     * In other words, every SmimeMessageException must accept a visitor by calling the
     * correct method on the visitor. Thus this is effectivly transforming the exception inheritence
     * heirachy into a double-dispatch dispatch type system. 
     * 
     * <br>
     * <strong>For Example</strong>
     * <br>
     * 
     * <pre>
     * void handle(SmimeMessageException myException) {
     *     myException.accept(this);
     * }
     * 
     * void visitDecompressionException(SmimeMessageDecompressionException e) {
     *     // do some decompression exception specific code 
     * }
     * void visitDecryptionException(SmimeMessageDecryptionException e) {
     *     // do some decryption exception specific code 
     * }
     * 
     * </pre>
     */
    public abstract void accept(SmimeMessageExceptionVisitor visitor);
}
