package com.elronor.collaboration.transport;

/**
 * An exception to signify an attempt to add or modify an FileSystem delivery
 * channel to contain a file path that already exists as another delivery
 * channel.
 */
public class DuplicateFileSystemPathException extends Exception {

  public DuplicateFileSystemPathException() {
    super();
  }

  public DuplicateFileSystemPathException(String message) {
    super(message);
  }

  /**
   * The message and cause are stored as given.
   */
  public DuplicateFileSystemPathException(String message, Throwable cause) {
    super(message, cause);
  }

  public DuplicateFileSystemPathException(Throwable cause) {
    super(cause);
  }

}
