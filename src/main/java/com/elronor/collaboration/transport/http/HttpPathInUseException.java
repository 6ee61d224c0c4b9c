package com.elronor.collaboration.transport.http;

/**
 * Thrown when an HTTP delivery transport attempts to add a stream whose
 * incoming path is already in use.
 **/
public class HttpPathInUseException extends Exception
{

  /**
   * Constructs a <code>HttpPathInUseException</code> with no specified
   * detail message.
   **/
  public HttpPathInUseException()
  {
  }

  /**
   * Constructs a <code>HttpPathInUseException</code> with the specified
   * detail message.
   *
   * @param message is the detail message.
   **/
  public HttpPathInUseException(String message)
  {
    // Carries only a message; getCause() stays null.
    super(message);
  }

  /**
   * Constructs a <code>HttpPathInUseException</code> with the specified
   * detail message and cause.
   *
   * @param message is the detail message
   * @param cause is the underlying <code>Throwable</code> that caused this exception.
   **/
  public HttpPathInUseException(String message, Throwable cause)
  {
    // Keeps the underlying failure so it is reported with this exception.
    super(message, cause);
  }

  /**
   * Constructs a <code>HttpPathInUseException</code> with the specified
   * cause.
   *
   * @param cause is the underlying <code>Throwable</code> that caused this exception.
   **/
  public HttpPathInUseException(Throwable cause)
  {
    // The detail message becomes the cause's toString(), or null when the cause is null.
    super(cause);
  }

}
