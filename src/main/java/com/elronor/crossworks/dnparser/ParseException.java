package com.elronor.crossworks.dnparser;

/**
 * Thrown when a distinguished name string can not be parsed.
 */
public class ParseException extends Exception {

  public ParseException() {
    super();
  }

  public ParseException(String message) {
    super(message);
  }

  public ParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
