package com.elronor.collaboration.partyconfiguration;

/**
 * Exception for handling the case in which a routing ID already exists in the system.
 *
 */
public class RoutingIdExistsException
    extends PartyManagerException
{
    /**
     * Constructs a new exception with <code>null</code> as its detail message.
     * The cause is not initialized, and may subsequently be initialized by a
     *  call to {@link #initCause}.
     */
    public RoutingIdExistsException()
    {
        // This is a subclass of PartyManagerException, so a catch for PartyManagerException also
        // takes it. Catch this type first to handle an existing routing ID apart from other party
        // errors.
        super();
    }

    /**
     * Constructs a new exception with the specified detail message.  The cause
     * is not initialized, and may subsequently be initialized by a call to
     * {@link #initCause}.
     *  
     * @param message the detail message. The detail message is saved for
     * later retrieval by the {@link #getMessage()} method.
     */
    public RoutingIdExistsException(String message)
    {
        // The class has no fields for the routing ID, so the message is the only place to report
        // which one already exists.
        super(message);
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     *  <p> Note that the detail message associated with <code>cause</code> is
     * <i>not</i> automatically incorporated in this exception's detail
     * message.
     *  
     * @param message the detail message (which is saved for later retrieval
     *        by the {@link #getMessage()} method).
     * @param cause the cause (which is saved for later retrieval by the {@link
     * #getCause()} method). (A <tt>null</tt> value is permitted, and indicates
     * that the cause is nonexistent or unknown.)
     */
    public RoutingIdExistsException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Constructs a new exception with the specified cause and a detail
     * message of <tt>(cause==null ? null : cause.toString())</tt> (which
     * typically contains the class and detail message of <tt>cause</tt>). This
     * constructor is useful for exceptions that are little more than wrappers
     * for other throwables (for example, {@link
     * java.security.PrivilegedActionException}).
     *  
     * @param cause the cause (which is saved for later retrieval by the {@link
     * #getCause()} method). (A <tt>null</tt> value is permitted, and indicates
     * that the cause is nonexistent or unknown.)
     */
    public RoutingIdExistsException(Throwable cause)
    {
        super(cause);
    }
}
