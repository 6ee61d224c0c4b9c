// Replacement for the NIO core library: told when a timer expires.
package com.dalrolia.niocore.timer;

public interface TimerListener {
    /** overTime: nanoseconds between the due time and the call. */
    void onTimeout(Timer from, long overTime) throws TimerListenerException;
}
