/*
 * Records when a tunnel was last active, set on creation and on each setStamp. It reports idle
 * once strictly more than DMZ_NODE_IDLE_KEY_EXCHANGE_MILLIS have passed.
 */
package com.dalrolia.dmznode.ssh;

import com.dalrolia.dmznode.DmzConstants;

public class ConnectionActivity {
    private long stamp;

    public ConnectionActivity()
    {
        setStamp();
    }

    public synchronized long getStamp() {
        return stamp;
    }

    public synchronized void setStamp()
    {
        this.stamp = System.currentTimeMillis();
    }

    public synchronized boolean isIdle()
    {
        long thresholdMillis = DmzConstants.DMZ_NODE_IDLE_KEY_EXCHANGE_MILLIS;
        long idleMillis = System.currentTimeMillis() - stamp;
        return (idleMillis > thresholdMillis);
    }
}
