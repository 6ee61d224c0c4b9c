package com.elronor.collaboration.partyconfiguration;

/**
 * Exception class for exceptions thrown during the processing
 * by a PartyManager.
 * <p></p>
 * These exceptions will happen during the creation, modification,
 * deletion, or retrieval of a party. In addition, the initialization
 * or properties files may have inconsistent data.
 *
 */
public class PartyManagerException extends Exception {

    /**
     * Default ctor. Calls <code>Exception()</code>.
     */
    public PartyManagerException() {
        // This is a checked exception, so every PartyManager method declaring it forces callers to
        // catch or rethrow. The chaining constructors keep the cause for getCause.
        super();
    }

    /**
     * Ctor. Calls <code>Exception( msg )</code>.
     */
    public PartyManagerException(String msg) {
        super(msg);
    }

    /**
     * Ctor. Chains <code>throwable</code> to this exception.
     */
    public PartyManagerException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * Ctor. Chains <code>throwable</code> to this exception.
     */
    public PartyManagerException(Throwable throwable) {
        super(throwable);
    }
}
