package com.elronor.collaboration.transport;

/**
 * This Exception is the base exception for the ServerSettingsManager package.
 */
public class ServerSettingsManagerException extends Exception {
  /**
   * A checked exception, so callers must catch or declare it.
   */
  public ServerSettingsManagerException() { }

  public ServerSettingsManagerException(String message) {
    super(message);
  }

  public ServerSettingsManagerException(String message, Throwable cause) {
    super(message, cause);
  }

  public ServerSettingsManagerException(Throwable cause) {
    super(cause);
  }
}
