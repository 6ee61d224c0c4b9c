package com.dalrolia.dmznode.ssh;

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

    /**
     * Idle means more than 60000 ms since the last setStamp(). At exactly 60000 ms the tunnel is
     * not idle.
     */
    public synchronized boolean isIdle()
    {
        long thresholdMillis = 60000;
        long idleMillis = System.currentTimeMillis() - stamp;
        return (idleMillis > thresholdMillis);
    }
}
