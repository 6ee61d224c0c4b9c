package com.elronor.tradingengine.transport.email.smtpserver;

import com.dalrolia.cluster.extensions.thread.EventedThread;

/**
 * Default {@link SmtpServer} implementation
 *
 */
public class SmtpServerImpl extends SmtpServer {
  /**
   * Holds the runnable from the most recent start; it stays null until the first start.
   */
  SmtpServerRunnable smtpServerRunnable;

  /**
   * Creates a new {@link SmtpServerImpl} object configured with the provided settings
   *
   * @param settings The configured settings object
   */
  public SmtpServerImpl(SmtpServerSettings settings) {
    super(settings);
  }

  /**
   * <p>Performs the start() behavior.</p>
   *
   * @throws SmtpServerException    If the server could not start properly
   */
  protected void doStart()
    throws SmtpServerException {
    super.doStart();

    // A new runnable on every start gives each run its own socket, running flag and processor
    // count.
    smtpServerRunnable = new SmtpServerRunnable(getSettings());

    // start the server socket in a new "evented" thread
    new EventedThread(smtpServerRunnable).start();
  }

  /**
   * <p>Performs the stop() behavior.</p>
   *
   * @throws SmtpServerException    If the server could not stop properly
   */
  protected void doStop()
    throws SmtpServerException {
    super.doStop();

    // Guards against stop before start. The stop only signals the accept loop and returns without
    // waiting for that thread to end.
    if (smtpServerRunnable != null) {
      smtpServerRunnable.stop();
    }
  }


}
