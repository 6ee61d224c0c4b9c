// Replacement for the NIO core library: failure of a timer listener.
package com.dalrolia.niocore.timer;

public class TimerListenerException extends Exception {
    public TimerListenerException(String message) {
        super(message);
    }

    public TimerListenerException(String message, Throwable cause) {
        super(message, cause);
    }
}
