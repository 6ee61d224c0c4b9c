package com.elronor.collaboration.rules;

/**
 * Represents an error that occurred when trying to make a method call on the
 * {@link CollaborationManager}.
 */
public class CollaborationManagerException extends Exception {
  /** Constructor. */
  public CollaborationManagerException() {
  }

  /**
   * Constructor.
   *
   * @param message
   *          The message providing more information about the error that
   *          occurred.
   */
  public CollaborationManagerException(String message) {
    super(message);
  }

  /**
   * Constructor.
   *
   * @param message
   *          The message providing more information about the error that
   *          occurred.
   * @param cause
   *          The underlying exception that caused this error to occur.
   */
  public CollaborationManagerException(String message, Throwable cause) {
    // CollaborationManager uses this constructor to keep the builder exception as the cause.
    // Because this class is checked, callers of getBinaryCollaboration must catch or declare it.
    super(message, cause);
  }

  /**
   * Constructor.
   *
   * @param cause
   *          The underlying exception that caused this error to occur.
   */
  public CollaborationManagerException(Throwable cause) {
    super(cause);
  }

}
