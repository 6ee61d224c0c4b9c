package com.elronor.util.file;

import java.io.IOException;

/**
 * Signals that the specified directory or file already exists.
 */
public class FileAlreadyExistsException extends IOException {

  /**
   * Constructs an <code>FileAlreadyExistsException</code> with no detail
   * message.
   */
  public FileAlreadyExistsException() {
    // Being an IOException, it is caught by any IOException handler, so callers need no separate
    // catch.
    super();
  }

  /**
   * Constructs an <code>FileAlreadyExistsException</code> with the specified
   * detail message.
   *
   * @param s the detail message.
   */
  public FileAlreadyExistsException(String s) {
    super(s);
  }
}
