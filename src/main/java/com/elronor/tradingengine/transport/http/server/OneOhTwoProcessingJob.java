/*
 * Keeps a long-running HTTP request alive by sending interim 102 Processing responses through the
 * Jetty response until cease() is called. run() and cease() synchronize on the job itself: run
 * waits on its monitor for the configured period, and cease sets the stopped flag and notifies to
 * wake it early. ExchangeConnection calls cease on close, before writing its final reply.
 */
package com.elronor.tradingengine.transport.http.server;

import com.elronor.common.system.SystemProperties;
import com.elronor.tradingengine.transport.http.HttpUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Response;

class OneOhTwoProcessingJob implements Runnable {
    private static final Logger logger = Logger.getLogger(OneOhTwoProcessingJob.class.getName());

    HttpServletRequest request;
    HttpServletResponse response;
    boolean stopped = false;

    public OneOhTwoProcessingJob(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    synchronized void cease() {
        if (!stopped) {
            stopped = true;
            notify();
        }
    }

    @Override
    public synchronized void run() {
        // Seconds from http.server.inter102ProcessingTimeSeconds, default 20, so 20 becomes 20000
        // ms; 0 makes wait block until notified.
        long inter102ProcessingPeriod = getInter102ProcessingTimeSeconds() * 1000;
        while (!stopped) {
            if (logger.isDebugEnabled()) logger.debug("Starting 102-processing thread for POST from " + HttpUtil.getRemoteHost(request));
            try {
                // wait releases the monitor, which lets cease() enter and notify; an interrupt
                // only ends this wait early.
                this.wait(inter102ProcessingPeriod);
            } catch (InterruptedException e) {}
            // Rechecked after waking so a ceased job sends no 102 after the final reply.
            if (!stopped) send102Processing(request, response);
        }
        if (logger.isDebugEnabled()) logger.debug("Stopped 102-processing thread for POST from " + HttpUtil.getRemoteHost(request));
    }

    private int getInter102ProcessingTimeSeconds() {
        return SystemProperties.getValueAsInteger("http.server.inter102ProcessingTimeSeconds", 20);
    }

    private void send102Processing(HttpServletRequest request, HttpServletResponse response) {
        try {
            ((Response) response).sendProcessing();
            if (logger.isDebugEnabled()) logger.debug("Sent 102-processing response to " + HttpUtil.getRemoteHost(request));
        } catch (IOException e) {
            logger.error("Error sending 102-processing response to " + HttpUtil.getRemoteHost(request), e);
        }
    }
}
