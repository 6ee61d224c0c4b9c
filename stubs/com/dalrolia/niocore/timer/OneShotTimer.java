// Replacement for the NIO core library: a timer that fires once.
package com.dalrolia.niocore.timer;

import com.dalrolia.niocore.NIOCore;

public class OneShotTimer extends Timer {
    public OneShotTimer(NIOCore core, TimerListener listener, long delayNanos, String name) {
        super(core, listener, delayNanos, name);
    }
}
