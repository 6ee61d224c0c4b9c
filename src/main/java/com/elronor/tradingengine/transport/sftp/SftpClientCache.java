/*
 * Keeps one process-wide map from string keys to SftpClient instances so connections can be
 * reused. A single ReentrantLock guards the map, and callers may also hold it through getLock and
 * releaseLock to group several cache calls. A tuning flag read in the constructor decides whether
 * the cache is enabled. Only then is a background thread started: it wakes every idle-timeout
 * period, snapshots the keys, and disconnects and removes each client whose last send is older
 * than that timeout. isCachedEnabled lets callers check the flag first.
 */
package com.elronor.tradingengine.transport.sftp;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.util.TuningParameters;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class SftpClientCache {

    private static final Logger logger = Logger.getLogger(SftpClientCache.class);

    /**
     * Created lazily by getInstance; because that static method is synchronized, only one
     * instance, and so at most one timeout thread, is ever built.
     */
    private static SftpClientCache instance;

    /**
     * A plain HashMap; setSftpClient, removeSftpClient and the timeout thread change or read it
     * only while holding lock.
     */
    private final HashMap<String, SftpClient> clientCache = new HashMap<String, SftpClient>();

    /**
     * Reentrant, so a thread that already took it through getLock can still call setSftpClient or
     * removeSftpClient without blocking itself.
     */
    private final ReentrantLock lock = new ReentrantLock();

    boolean cachedEnabled;

    /**
     * Serves both as the sleep between checks and as the idle threshold; it is only set when the
     * cache is enabled, otherwise it stays 0.
     */
    long idleTimeOutMs;

    public synchronized static SftpClientCache getInstance() {

        if (instance == null) {
            instance = new SftpClientCache();
        }

        return instance;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SC_START_IN_CTOR", justification = "Constructor needs to start the thread")
    private SftpClientCache() {

        cachedEnabled =
                TuningParameters.getInstance().getBoolean("sftp.client.cache.enabled", false);
        if (cachedEnabled) {
            // The setting is in seconds and is turned into milliseconds here: the default 10
            // becomes 10000 ms.
            idleTimeOutMs =
                    TuningParameters.getInstance().getInteger("sftp.client.cache.idle.timeout", 10) * 1000;
            if (logger.isDebugEnabled()) {
                logger.debug("Sftp client cache enabled with a idle timeout of " + idleTimeOutMs + "ms.");
            }

            // Started only on the enabled path, so a disabled cache never has a checker thread.
            new SftpClientCacheTimeOutChecker().start();
        }

    }

    public SftpClient getSftpClient(String key) {
        if (logger.isDebugEnabled()) {
            SftpClient client = clientCache.get(key);
            logger.debug("Sftp client cache "
                    + (client != null ? "found" : "did not find")
                    + " a client for key: "
                    + key);
            return client;
        } else {
            return clientCache.get(key);
        }
    }

    public void setSftpClient(String key, SftpClient client) {
        if (logger.isDebugEnabled()) {
            logger.debug("Adding an SFTP client to the cache with key: " + key);
        }
        lock.lock();
        try {
            clientCache.put(key, client);
        } finally {
            lock.unlock();
        }
    }

    public void removeSftpClient(String key) {
        if (logger.isDebugEnabled()) {
            logger.debug("Removing an SFTP client to the cache with key: " + key);
        }
        lock.lock();
        try {
            clientCache.remove(key);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Must be paired with releaseLock on the same thread. ReentrantLock counts each acquisition,
     * and unlocking from a thread that does not hold it throws IllegalMonitorStateException.
     */
    public void getLock() {
        if (logger.isDebugEnabled()) {
            logger.debug("Lock requested from thread: " + Thread.currentThread().getName());
        }
        lock.lock();
    }

    public void releaseLock() {
        lock.unlock();
        if (logger.isDebugEnabled()) {
            logger.debug("Lock released from thread: " + Thread.currentThread().getName());
        }
    }

    /**
     * Returns whether the sftp client cache is enabled
     * 
     * @return true if the sftp client cache is enabled
     */
    public boolean isCachedEnabled() {
        return cachedEnabled;
    }

    /* ---------------- INNER THREAD CLASS -------------------- */

    private class SftpClientCacheTimeOutChecker extends EventedThread {

        private SftpClientCacheTimeOutChecker() {
            super("SftpClientTimeOutMonitor");
        }

        @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "We want to catch all types of exceptions")
        protected void primRun() {
            while (true) {
                try {
                    // With a 10000 ms timeout, a client last used at t=1000 is seen at the t=10000
                    // check with 9000 ms idle and kept. At t=20000 it shows 19000 ms and is
                    // closed, so a client can stay open for up to about twice the timeout.
                    Thread.sleep(idleTimeOutMs);

                    String[] keys;
                    lock.lock();
                    try {
                        // Copies the keys under the lock so the loop walks a snapshot rather than
                        // the live map, which setSftpClient and removeSftpClient may change
                        // meanwhile.
                        keys = clientCache.keySet().toArray(new String[0]);
                    } finally {
                        lock.unlock();
                    }

                    for (String key : keys) {
                        SftpClient client;
                        lock.lock();
                        try {
                            client = clientCache.get(key);
                        } finally {
                            lock.unlock();
                        }

                        // Another thread may have removed the key between the snapshot and this
                        // lookup.
                        if (client == null) {
                            continue;
                        }

                        // Holding the client's monitor keeps code that synchronizes on the same
                        // client object from running while its idle time is measured and it is
                        // disconnected.
                        synchronized (client) {
                            long clientIdleTime = System.currentTimeMillis() - client.getLastSendTime();
                            if (logger.isDebugEnabled()) {
                                logger.debug("Sftp client " + key + " idle time: " + clientIdleTime + "ms");
                            }

                            if (clientIdleTime > idleTimeOutMs) {
                                lock.lock();
                                try {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Sftp Client with key: "
                                                + key
                                                + " has reached idle timeout.  Closing client");
                                    }
                                    // A failed disconnect is only logged; the entry is still
                                    // removed, so the client is not checked again.
                                    try {
                                        client.disconnect();
                                    } catch (TransportException te) {
                                        logger.error("Error disconnect sftp cached client with key: " + key, te);
                                    }
                                    clientCache.remove(key);
                                } finally {
                                    lock.unlock();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catching Exception, including an InterruptedException from the sleep, keeps
                    // the loop running after any failure.
                    logger.error("Error in Sftp Client Timeout Thread", e);
                }
            }
        }
    }
}
