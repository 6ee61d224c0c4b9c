package com.elronor.tradingengine.transport.email.smtpserver;

/**
 * Base class for SMTP server implementations
 *
 */
public abstract class SmtpServer {

  /** The configured setting for the server */
  private SmtpServerSettings settings;

  /**
   * Constructs an {@link SmtpServer} with the given settings
   *
   * @param settings The settings object to use
   */
  public SmtpServer(SmtpServerSettings settings) {
    // Kept by reference, so later changes made through the caller's settings object are seen by
    // the server.
    this.settings = settings;
  }

  /**
   * Retrieves the configured settings object
   *
   * @return The {@link SmtpServerSettings} object
   */
  public SmtpServerSettings getSettings() {
    return settings;
  }


  /**
   * Starts the server. This method can throw an exception if the
   * ServerSettings is not yet provided or if the server could
   * not startup.
   *
   * @throws SmtpServerException If any error occurs starting the server
   */
  public final void start()
    throws SmtpServerException {
    // start is final, so subclasses customize startup only through doStart. The base doStart does
    // nothing, so a subclass that does not override it starts nothing.
    doStart();
  }

  /**
   * <p>Performs the start() behavior.</p>
   *
   * @throws SmtpServerException    If the server could not start properly
   */
  protected void doStart()
    throws SmtpServerException {
  }

  /**
   * Stops the server. This method can throw an exception if the
   * ServerSettings is not yet provided or if the server could
   * not stop.
   *
   * @throws SmtpServerException If any error occurs stopping the server
   */
  public final void stop()
    throws SmtpServerException {
    // As with start, subclasses hook in through doStop, and the base version does nothing.
    doStop();
  }

  /**
   * <p>Performs the stop() behavior.</p>
   *
   * @throws SmtpServerException    If the server could not stop properly
   */
  protected void doStop()
    throws SmtpServerException {
  }
}
