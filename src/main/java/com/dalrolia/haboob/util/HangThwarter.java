package com.dalrolia.haboob.util;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Watchdog: the caller starts it before a blocking wait and calls done() once the wait finishes;
 * if the timeout passes first, it interrupts the thread or closes the socket.
 */
public class HangThwarter extends Thread {

    /**
     * Logging category.
     */
    private static final Logger logger
        = Logger.getLogger("com.dalrolia.haboob.util.HangThwarter");
    private Thread thread;
    private Socket socket;
    private long timeout;
    private volatile boolean done;

    /**
     * @param thread the thread to interrupt if our time-out occurs (essentially
     * a hung recipient).
     * @param timeout max time to wait in milliseconds.
     */
    public HangThwarter(Thread thread, long timeout) {
        // Exactly one of thread or socket is set, depending on the constructor used.
        super("HangThwarter: " + thread);
        this.thread = thread;
        this.timeout = timeout;
    }

    /**
     * @param socket the socket to close if our time-out occurs.
     * @param timeout max time to wait in milliseconds.
     */
    public HangThwarter(Socket socket, long timeout) {
        super("HangThwarter: " + socket);
        this.socket = socket;
        this.timeout = timeout;
    }


    public void run() {
        try {
            sleep(timeout);
        } catch (InterruptedException e) {

            // Do nothing if we are interrupted; done() was called,
            // so there is nothing to do.

            return;
        }
        // Covers done() arriving just as the sleep ends, when the interrupt no longer lands inside
        // sleep().
        if (!done) {

            // Still waiting after the time-out, so interrupt the waiting
            // thread (if specified) or close the socket.

            if (thread != null) {
                logger.warn("Interrupting hung thread " + thread.getName()
                    + " (waited " + timeout + "ms for " + socket + ")");
                thread.interrupt();
            } else {
                logger.warn("Closing hung socket (waited " + timeout + "ms for "
                        + socket + ")");
                try {
                    socket.close();
                } catch (IOException e) {
                    // Ignore on purpose
                }
            }
        }
    }

    /**
     * Informs this thread that things are no longer waiting, so it
     * should exit.
     */
    public void done() {
        // The flag is set before interrupting, so run() sees it even if the interrupt arrives
        // after the sleep has ended.
        done = true;
        interrupt();
    }
}
