package com.elronor.persistence.util;

import com.dalrolia.haboob.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.persistence.EntityManager;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.OpenJPAEntityManagerSPI;

/**
 * This class assigns sequential numbers from an arbitrary starting point.
 * All instances of this class are cached for the lifetime of the VM.
 * 
 * The counters table (default 'Counters') needs to be created, configured,
 * and tested externally before using this class.
 */
public class Counter {
    private static final Logger logger = Logger.getLogger(Counter.class);

    // A table used to store counters.
    private static final String TABLE_NAME = System.getProperty("Counter_TableName","Counters");
    private static final String COLUMN_PRIMARY_KEY = "PrimKey";
    private static final String COLUMN_SEQUENCE = "Counter";
    private static final int MAX_NAME_VALUE = 50;

    /**
     * These statements are built once at class initialization, so Counter_TableName must be set
     * before this class is first used.
     */
    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + " (" + COLUMN_PRIMARY_KEY + ", " + COLUMN_SEQUENCE + ") VALUES(?, ?)";
    private static final String SELECT_SQL = "SELECT " + COLUMN_SEQUENCE + " FROM " + TABLE_NAME + " WHERE " + COLUMN_PRIMARY_KEY + "=?";
    /**
     * The old Counter value in the WHERE clause makes this a compare-and-set. It changes no row if
     * another writer moved the value after it was read.
     */
    private static final String UPDATE_SQL = "UPDATE " + TABLE_NAME + " SET " + COLUMN_SEQUENCE + "=? WHERE " + COLUMN_PRIMARY_KEY + "=? AND " + COLUMN_SEQUENCE + "=?";
    private static final String DELETE_SQL = "DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_PRIMARY_KEY + "=?";

    /**
     * Guarded by synchronizing on the map itself. It holds one Counter per name per VM.
     */
    private static final HashMap< String,Counter > counterCache = new HashMap< String,Counter >();

    private String name;
    private long seqValue;
    private long maxValue;
    private int incSize;
    private DataSource dataSource;

    /**
     * The default block is 500 values per database round trip.
     */
    public static Counter getCounter(String name) {
        return getCounter(name, 500);
    }

    /**
     * This is a more descriptive synonym for getCounter
     * @param name the name of the persistent counter.
     * @return the Counter
     */
    public static Counter getInstance(String name) {
        return getCounter(name);
    }

    /**
     * This is a more descriptive synonym for getCounter
     * @param name the name of the persistent counter.
     * @param preallocatedSize the number of counter values to prefetch.
     * @return the Counter
     */
    public static Counter getInstance(String name, int preallocatedSize) {
        return getCounter(name, preallocatedSize);
    }

    /**
     * Returns an instance of the counter that corresponds to the counter name.
     * 
     * @param name the name of the persistent counter.
     * @param preallocatedSize the number of counter values to prefetch.
     * @return the Counter for the given name.
     */
    public static Counter getCounter(String name, int preallocatedSize) {
        // Lookup, check and insert happen under one lock, so two threads never create two Counters
        // for the same name. A later call with a different preallocatedSize gets the existing
        // counter with its original block size.
        synchronized (counterCache) {
            Counter counter = counterCache.get(name);
            if (counter == null) {
                // The name length is checked only when a counter is first created.
                if (name.length() > MAX_NAME_VALUE) {
                    throw new IllegalArgumentException("Counter Name: " + name + " exceeds the maximum letter size of " + (MAX_NAME_VALUE - 28) + " characters.");
                }
                counter = new Counter(name, preallocatedSize);
                counterCache.put(name, counter);
            }
            return counter;
        }
    }

    /**
     * Deletes all counters.
     */
    public static void deleteAllCounters() {
        // Iterates over a copy because delete(String) removes entries from the map. Removing them
        // while iterating the live key set would throw ConcurrentModificationException.
        HashSet<String> tmp;
        synchronized (counterCache) {
            tmp = new HashSet<String>(counterCache.keySet());
        }
        for (Iterator<String> iter = tmp.iterator(); iter.hasNext();) {
            delete(iter.next());
        }
    }

    /**
     * Deletes the given counter.
     * 
     * @param name of counter to delete.
     */
    public static void delete(String name) {
        synchronized (counterCache) {
            Counter counter = counterCache.get(name);
            if (counter != null) {
                // The database row is deleted before the cache entry is dropped. delete() logs SQL
                // errors instead of throwing, so the entry is removed even if the row remains.
                counter.delete();
                counterCache.remove(name);
            }
        }
    }

    /**
     * Returns the CURRENT internal counter value.
     * When a counter is instantiated, and no value has yet been fetched, this returns
     * zero!
     *
     * @return the current counter value.
     */
    public synchronized long getCurrent() {
        return this.seqValue;
    }

    /**
     * Retrieves the next sequential number.
     * 
     * @return the next number in the sequence
     */
    public synchronized long getNext() {
        // Make sure we have a valid sequence value available
        this.seqValue = Math.max(this.seqValue, 0);

        // If the current sequence-value has reached the limit, get the next set
        if (this.seqValue >= this.maxValue) {
            // seqValue and maxValue both start at 0, so the first call always fetches a block.
            fetchNext();
            if (this.seqValue >= this.maxValue) {
                throw new IllegalStateException("Unable to allocate values for counter '" + name + "'.");
            }
        }

        // With incSize 500 and 1000 stored, the fetch writes 1500 and sets seqValue 1000 and
        // maxValue 1500. Calls then return 1001 to 1500, and the next call fetches again.
        return ++this.seqValue;
    }

    /**
     * Synonym for getNext.
     * 
     * @return the next number in the sequence
     */
    public long incrementCounter() {
        // Goes through getNext so the same lock applies.
        return getNext();
    }

    /**
     * Fetches the next set of values from the database.
     */
    protected void fetchNext() {
        // Update first, because the row usually exists. A failed insert may only mean another node
        // inserted the row first, so the update is retried either way. The insert's error is
        // thrown only if that retry also finds no row.
        try {
            // Attempt to update the database first, sequence row may exist
            if (!updateSequence()) {
                // Update returned false, no sequence row for this name, insert
                // first sequence
                SQLException err = null;
                try {
                    insertSequence();
                } catch (SQLException e) {
                    // May be caused by transient JDBC error (network, etc)
                    // Save and retry update - may be a collision
                    err = e;
                }

                // If the second update attempt fails, we have a problem
                if (!updateSequence()) {
                    // Throw the error thrown by insertSequence, if any. If
                    // none, the problem is that no row exists for this
                    // counter when it should
                    throw (err == null ? new SQLException("No sequence row found for '" + name + "'.") : err);
                }
            }
        } catch (SQLException e) {
            // Errors are only logged; seqValue and maxValue keep their previous values.
            logger.error("Unexpected SQL Exception: " + e, e);
        }
    }

    /**
     * Inserts a new row into the database for this counter.
     * 
     * @throws SQLException there is an SQL exception during data insert
     */
    protected void insertSequence() throws SQLException {
        Connection conn = null;
        PreparedStatement st = null;
        Boolean autoCommit = null;
        try {
            conn = dataSource.getConnection();
            // Auto-commit is forced on so the single INSERT commits at once. The original mode is
            // put back in finally because the connection comes from the shared data source.
            autoCommit = conn.getAutoCommit();
            if (!autoCommit) {
                conn.setAutoCommit(true);
            }

            st = conn.prepareStatement(INSERT_SQL);
            st.setString(1, name);
            // A new row starts at 0, so the first block it yields is 1 to incSize.
            st.setLong(2, 0);
            st.executeUpdate();

        } finally {
            // autoCommit is still null if the connection or its mode could not be obtained;
            // setAutoCommit then does nothing.
            setAutoCommit(conn, autoCommit);

            DBUtil.close(st);
            DBUtil.close(conn);
        }
    }

    /**
     * Updates the sequence in the database for this counter.
     * This will fail if no row exists for the counter.
     * 
     * @return true if the update succeeded, false otherwise
     * @throws SQLException if there's a problem updating the database
     */
    protected boolean updateSequence() throws SQLException {
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        Boolean autoCommit = null;

        try {
            conn = dataSource.getConnection();
            autoCommit = conn.getAutoCommit();

            // allocate a block of counter values from the database. retry until successful
            long current = 0;
            int updates = 0;
            // A count of 0 means another writer changed the value between the SELECT and the
            // UPDATE, so the loop reads it again and retries. Any non-zero count ends the loop.
            while (updates == 0) {
                // Each read and guarded write ends in the commit below. Protection against
                // concurrent writers comes from the WHERE clause, not from locks held across the
                // loop.
                conn.setAutoCommit(false);
                DBUtil.close(st);
                st = conn.prepareStatement(SELECT_SQL);
                st.setString(1, name);
                rs = st.executeQuery();
                if (!rs.next()) {
                    // No row exists for this name; the caller then inserts one.
                    return false;
                }
                current = rs.getLong(1);
                // Closed before st is reassigned. rs is set to null so finally does not close it
                // twice.
                DBUtil.close(rs);
                rs = null;
                DBUtil.close(st);
                long newValue = current + this.incSize;
                st = conn.prepareStatement(UPDATE_SQL);
                st.setLong(1, newValue);
                st.setString(2, name);
                st.setLong(3, current);
                updates = st.executeUpdate();
                conn.commit();
                if (updates != 1) {
                    logger.debug("Missed update hit, possibly due to concurrency between cluster nodes. Following retry logic.  New value= " + newValue + ", old value=" + current + ".");
                }
            }
            // This node owns the values current+1 to current+incSize. getNext pre-increments, so
            // current itself is never handed out here.
            this.seqValue = current;
            this.maxValue = current + this.incSize;
            return true;
        } finally {
            setAutoCommit(conn, autoCommit);
            DBUtil.close(rs);
            DBUtil.close(st);
            DBUtil.close(conn);
        }
    }

    /**
     * Removes this counter from the database.
     * This does not take the cache into account.
     * 
     */
    private void delete() {
        Connection conn = null;
        PreparedStatement st = null;
        Boolean autoCommit = null;
        try {
            conn = dataSource.getConnection();
            autoCommit = conn.getAutoCommit();
            if (!autoCommit) {
                conn.setAutoCommit(true);
            }
            st = conn.prepareStatement(DELETE_SQL);
            st.setString(1, name);
            st.executeUpdate();
        } catch (SQLException e) {
            logger.error("Unexpected exception deleting sequence for name: " + name + ".", e);
        } finally {
            setAutoCommit(conn, autoCommit);
            DBUtil.close(st);
            DBUtil.close(conn);
        }
    }

    /**
     * Clears the cache.
     * This call does not modify info in the database.
     */
    protected static void clearCache() {
        // Takes the cache lock and leaves rows untouched. A later getCounter builds a new instance that
        // fetches a fresh block, so unused values of the old block are skipped.
        synchronized (counterCache) {
            counterCache.clear();
        }
    }

    /**
     * Helper method, attempts to reset the Auto commit to the defined value, if
     * setter fails, an exception is logged but not thrown.
     * 
     * @param conn the connection to modify
     * @param autoCommit to set.
     */
    private void setAutoCommit(Connection conn, Boolean autoCommit) {
        // Skipped when the connection was never opened or its mode never read.
        if (null != conn && null != autoCommit) {
            try {
                conn.setAutoCommit(autoCommit);
            } catch (SQLException e) {
                logger.warn("Unexpected exception reverting auto commit for connection: " + name + ".", e);
            }
        }
    }

    /**
     * Only the DataSource is taken from the JPA configuration; the EntityManager is closed right
     * away. No database access happens here, so seqValue and maxValue start at 0.
     */
    Counter(String name, int increment) {
        this.name = name;
        this.incSize = increment;
        EntityManager entityManager =  PersistenceUtil.createEntityManager();
        try {
            OpenJPAEntityManagerSPI oemSpi = (OpenJPAEntityManagerSPI) entityManager;
            Object connFactory = oemSpi.getConfiguration().getConnectionFactory();
            if (connFactory instanceof DataSource) {
                this.dataSource = (DataSource) connFactory;
            }
            else {
                throw new RuntimeException("Unable to obtain a datasource from JPA configuration.");
            }
        }
        finally {
            entityManager.close();
        }
    }
}
