package com.elronor.tradingengine.transport.email.smtpserver;

import com.elronor.tradingengine.transport.email.smtpserver.state.SmtpServerCommandProcessor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Accept loop of the SMTP server
 *
 */
public class SmtpServerRunnable
  implements Runnable {

  private static Logger logger = Logger.getLogger(
    SmtpServerRunnable.class.getName()
  );

  /** The settings for this SMTP server */
  private SmtpServerSettings settings;

  /** Flag denoting of this server is still running */
  private volatile boolean isRunning = true;

  /** The number of command processor objects */
  private int commandProcessorCount = 0;

  /** The actual server socket that incoming connections are accepted on */
  private volatile ServerSocket serverSocket;

  public SmtpServerRunnable(SmtpServerSettings settings){
    this.settings = settings;
  }


  /**
   * Runs on the thread started by SmtpServerImpl. If createSocket fails, the accept loop is
   * skipped; the failure is already logged there, so the thread simply cleans up and ends.
   */
  public void run() {
    logger.debug("Starting SMTP server: " + getLoggableHostAndPort());
    try {
      createSocket();
      acceptConnections();
    } catch (SmtpServerException e) {
    }
    // The socket is closed before waiting, so no new connections arrive while the processor count
    // drains to zero.
    destroySocket();
    waitOnCommandProcessors();
    logger.debug("Stopped SMTP server: " + getLoggableHostAndPort());
  }

  /**
   * Private helper method that returns the bind address host and
   * port that this server is configured to run on for logging purposes.
   *
   * @return The configured host and port for this server
   */

  private String getLoggableHostAndPort() {

    InetAddress bindAddress = settings.getBindAddress();
    // A null bind address means all local addresses, shown here as 0.0.0.0.
    String host = null == bindAddress
                        ? "0.0.0.0"
                        : bindAddress.getHostAddress();

    return host + ", port=" + settings.getPort();
  }

  /**
   * Creates the ServerSocket based on the configured settings
   *
   * @throws SmtpServerException If the socket could not be created
   */
  protected void createSocket() throws SmtpServerException {
    try {
      // ServerSocket uses its own default queue length when backlog is 0 or less. Port 0 lets the
      // system pick a free port.
      serverSocket = new ServerSocket(
        settings.getPort(),
        settings.getBacklog(),
        settings.getBindAddress()
      );
      logger.debug("Started SMTP server: " + serverSocket);
    } catch (IOException e) {
      // an error starting the SMTP Server.
      logger.error("Error loading SMTP Server on bind address: " +
                   settings.getBindAddress() + " port: " +
                   settings.getPort(), e
      );
      logger.error("Verify that bind address: " + settings.getBindAddress() +
                   " port " + settings.getPort() + " is not in use and" +
                   " is available to your application.");
      throw new SmtpServerException("Error loading SMTP Server on bind address " +
            settings.getBindAddress() + " : " + settings.getPort()
      );
    }
  }

  /**
   * Waits for incoming connections and create an SmtpCommandProcessor
   * object for each connection established.
   */
  protected void acceptConnections() {
    // The loop ends only after stop clears isRunning. Until then, every accept failure is absorbed
    // and the flag is checked again.
    while (isRunning) {
      try {
        // stop closes this socket, which makes a blocked accept throw an IOException and wakes the
        // loop. A socket already nulled by stop ends the loop.
        ServerSocket listener = serverSocket;
        if (listener == null) {
          break;
        }
        Socket socket = listener.accept();
        // The count rises before the processor is scheduled, so the shutdown wait cannot finish
        // ahead of it. Each processor must call decrementCommandProcessorCount exactly once.
        incrementCommandProcessorCount();
        new SmtpServerCommandProcessor(this, socket, settings).schedule();
      } catch (InterruptedIOException e) {
        // intentionally ignored - allow loop to check isRunning flag
      } catch (IOException e) {
        // most likely the serverSocket closed.
        // this is a normal exception - only log when debugging.
        if(logger.isDebugEnabled() && isRunning) {
          logger.debug("IOException in acceptConnections loop.", e);
        }
      }
    }
  }

  /**
   * Stops anymore connections from being accepted. Allowing
   * the active command processors from finishing.
   */
  protected synchronized void destroySocket() {
    if (serverSocket != null) {
      try {
        serverSocket.close();
      } catch (IOException e) {
        // ignore
      }
      // Nulling the field makes a second call a no-op; both stop and run call this method.
      serverSocket = null;
    }
  }

  /**
   * This will increment the command processor count.
   */
  public void incrementCommandProcessorCount() {
    synchronized (this) {
      commandProcessorCount++;
      logger.debug("Command processor count: " + commandProcessorCount);
    }
  }

  /**
   * This will decrement the command processor count.
   */
  public void decrementCommandProcessorCount() {
    synchronized (this) {
      this.commandProcessorCount--;
      // Wakes the waiter in waitOnCommandProcessors, which checks the count again before deciding
      // to return.
      notify();
      logger.debug("Command processor count: " + commandProcessorCount);
    }
  }

  /**
   * Waits for all Command processors to finish in a controlled manner
   */
  protected void waitOnCommandProcessors() {
    synchronized (this) {
      try {
        // The count is checked again after every wakeup. An interrupt ends the wait early, even
        // with processors still active.
        while (commandProcessorCount > 0) {
          logger.debug("Waiting to end SmtpServerRunnable until " +
                       "Command processor count = 0. Current: " +
                       commandProcessorCount
          );
          wait();
        }
      } catch (InterruptedException e) {
        // ignore
      }

      logger.debug("Ending SmtpServerRunnable.");
    }
  }

  /**
   * Stops the SMTP server accept loop
   */
  public void stop() {
    // The flag is cleared before the socket closes, so the woken accept loop exits instead of
    // retrying on a closed socket.
    isRunning = false;
    destroySocket();
  }

}
