package com.elronor.packager;

/**
 * An exception thrown by the Packager
 *
 */
public class PackagerException extends Exception {
  /**
   * Constructs an exception with the specified detail message.
   *
   * @param  message   the associated detail message.
   */
  public PackagerException(String message) {
    // The message may be null; getMessage then returns null.
    super(message);
  }

  /**
   * Constructs an exception with the specified detail message and cause.
   *
   * @param  message    the associated detail message.
   * @param  cause      the actual exception that caused this one.
   */
  public PackagerException(String message, Throwable cause){
    super(message,cause);
  }

  /**
   * Constructs an exception with the specified cause, wrapping another
   * exception.
   *
   * @param  cause      the actual exception that caused this one.
   */
  public PackagerException(Throwable cause){
    // Throwable sets the message to cause.toString(), or to null when cause is null.
    super(cause);
  }
}
