// Replacement for the NIO core library: a timer that calls its listener when it expires.
package com.dalrolia.niocore.timer;

import com.dalrolia.niocore.NIOCore;

import java.util.TimerTask;

import org.apache.log4j.Logger;

public abstract class Timer {

    private static final Logger log = Logger.getLogger(Timer.class.getName());

    protected final NIOCore core;
    private final TimerListener listener;
    private final long delayNanos;
    private final String name;
    private TimerTask pending;
    private long dueNanos;

    /** The delay is in nanoseconds, as System.nanoTime() measures it. */
    protected Timer(NIOCore core, TimerListener listener, long delayNanos, String name) {
        this.core = core;
        this.listener = listener;
        this.delayNanos = delayNanos;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getDelayMillis() {
        return delayNanos / 1000000L;
    }

    public synchronized TimerTask newTimerTask() {
        dueNanos = System.nanoTime() + delayNanos;
        pending = new TimerTask() {
            public void run() {
                fire();
            }
        };
        return pending;
    }

    public synchronized void cancel() {
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
    }

    protected void fire() {
        long overTime;
        synchronized (this) {
            pending = null;
            overTime = System.nanoTime() - dueNanos;
        }
        try {
            listener.onTimeout(this, overTime);
        } catch (TimerListenerException e) {
            log.error("Timer listener failed for " + name, e);
        }
    }
}
