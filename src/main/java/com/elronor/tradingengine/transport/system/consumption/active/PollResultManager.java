package com.elronor.tradingengine.transport.system.consumption.active;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.haboob.util.DBUtil;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * A manager for PollResultActivity table.
 * 
 */
public class PollResultManager {
    private static final Logger logger = Logger.getLogger(
            "com.elronor.tradingengine.transport.system.consumption.active.PollResultManager");

    // The singleton instance of this class
    private static final PollResultManager instance = new PollResultManager();

    /**
     * Gets the singleton instance of the PollResultManager.
     * 
     * @return a PollResultManager
     */
    public static PollResultManager getInstance() {
        return instance;
    }

    /**
     * Disables instantiation of this class directly
     */
    private PollResultManager() {
    }

    public boolean isExistingPollResultsExist(ExchangePoint exchangePoint,
            int maxToReturn) throws SQLException {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        Connection connection = null;

        try {
            connection = PersistenceUtil.getConnection(entityManager);
            HashSet<ConsumptionFileDescription> existingFileNames = getExistingFileNames(
                    connection, exchangePoint);
            // Counts every row for the exchange point, assigned or not. A maxToReturn of zero or
            // less always gives true.
            return existingFileNames.size() >= maxToReturn;
        } catch (SQLException e) {
            DBUtil.rollback(connection);
            throw e;
        } finally {
            GIDBUtil.close(connection);
        }
    }

    /**
     * Merges the given list of new file names into the PollResultActivity
     * table.  If there are any existing PollResultActivity entries still
     * available, the list of new file names will be merged into that list and
     * the first available file names from the existing list will be assigned
     * to the local node - to a max of <code>maxToReturn</code> file names.
     * If the existing list of PollResultActivity entries is empty, the new
     * file names will simply be assigned to the local node - to a max of
     * <code>maxToReturn</code> file names.  The list of available and
     * assigned file names will be returned.
     *
     * @throws SQLException if there is an error merging in the results
     */
    public String[] mergeNewPollResults(ExchangePoint exchangePoint,
            HashSet<ConsumptionFileDescription> newFileNames, int maxToReturn)
            throws SQLException {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();

        // Each attempt gets a new connection and rereads the table, so a retry sees rows other
        // nodes committed in the meantime.
        while (true) {
            Collection<String> nextFileNames;
            boolean commitCalled = false;
            Connection connection = null;

            try {
                connection = PersistenceUtil.getConnection(entityManager);

                HashSet<ConsumptionFileDescription> existingFileNames = 
                    getExistingFileNames(connection, exchangePoint);
    
                // If there are no existing file names left...
                if (existingFileNames.isEmpty()) {
                    // Add the new file names to the table
                    insertPollResultActivities(connection, exchangePoint, newFileNames);

                    // If there are fewer file names in the list than the
                    // max poll results to be returned...
                    if (newFileNames.size() <= maxToReturn) {
                        // Every new name fits within maxToReturn, so all of them are returned and
                        // assigned.
                        nextFileNames = new ArrayList(newFileNames.size());
                        for (ConsumptionFileDescription newFileName : newFileNames) {
                            nextFileNames.add(newFileName.getFileName());
                        }
                    } else {
                        // Reached only when newFileNames holds more than maxToReturn entries. The
                        // names picked follow the set's iteration order, not timestamps.
                        nextFileNames = getSubList(newFileNames, maxToReturn);
                    }
    
                    // Assign the next file names to the local node
                    assignToLocalNode(connection, exchangePoint, nextFileNames);
                } else {
                    // Remove file names that already exist
                    newFileNames.removeAll(existingFileNames);

                    // By this point the caller's newFileNames set has lost every entry equal to an
                    // existing row, by ConsumptionFileDescription equality. A retry after a
                    // deadlock starts from that reduced set.
                    insertPollResultActivities(connection, exchangePoint, newFileNames);

                    // Takes the unassigned rows, including those just inserted, oldest timestamp
                    // first and up to maxToReturn. It claims them for this node in the same
                    // transaction.
                    nextFileNames = getNextFileNamesAndSetActive(
                            connection, exchangePoint, maxToReturn);
                }

                // The flag is set before commit, so a failing commit is not followed by a
                // rollback. A deadlock raised by the commit itself is still retried.
                commitCalled = true;
                connection.commit();
                return nextFileNames.toArray(
                        new String[nextFileNames.size()]);
            } catch (SQLException e) {
                if (!commitCalled) {
                    DBUtil.rollback(connection);
                }
                // Only an SQLException whose message contains "deadlock", in any case, is retried,
                // and the loop has no retry limit. Any other SQLException is rethrown after the
                // rollback.
                if (e.getMessage().toLowerCase().contains("deadlock")) {
                    // On a deadlock the work was rolled back, so go at it again
                } else {
                    throw e;
                }
            } finally {
                GIDBUtil.close(connection);
            }
        }

    }

    /**
     * The LinkedHashSet keeps timestamp order. Because it is a set, duplicate Filename rows count
     * once toward maxToReturn, while each still gets its own placeholder. The cursor is advanced
     * before the size check, so one row past the limit is read and not used.
     */
    private HashSet<String> getNextFileNamesAndSetActive(Connection connection, 
            ExchangePoint exchangePoint, int maxToReturn) throws SQLException {
        // The return list of results
        HashSet<String> nextFileNames = new LinkedHashSet();

        // For SQL access
        PreparedStatement selectStatement = null;
        // Stays null unless at least one name was read, so an empty "()" clause is never prepared.
        PreparedStatement updateStatement = null;
        ResultSet resultSet = null;

        // UPDATE parameters: 1 is the node's full name, 2 the exchange point OID, and 3 onward the
        // file names. Three names give "(Filename=? OR Filename=? OR Filename=?)", bound at
        // indexes 3 to 5.
        try {
            // Queue up a SQL statement to query for file names
            selectStatement = connection.prepareStatement(
                    "SELECT Filename FROM PollResultActivity WHERE " +
                    "ExchangePointOID = ? AND FullNodeName IS NULL " +
                    "ORDER BY Timestamp ASC");
            selectStatement.setLong(1, exchangePoint.getIdentity().getObjectId());

            // Execute the query
            resultSet = selectStatement.executeQuery();

            // Build up an UPDATE statement for the file names to be returned
            StringBuilder updateStringBuilder = new StringBuilder(
                    "UPDATE PollResultActivity SET FullNodeName=? WHERE " +
                    "ExchangePointOID=? AND (");

            // Starting on the first row...
            boolean firstRow = true;

            // A list for ordered file names in the update statement
            ArrayList<String> fileNames = new ArrayList();

            // Loop for file names until no more or the max poll results reached
            while (resultSet.next() && nextFileNames.size() < maxToReturn) {
                // If this is not the first row...
                if (!firstRow) {
                    // OR the next set of file names
                    updateStringBuilder.append(" OR ");
                }

                // No longer on the first row
                firstRow = false;

                // Get the file name from the result set
                String fileName = resultSet.getString(1);

                // Add the file name to the collection to be returned
                nextFileNames.add(fileName);

                // Add the placeholder for the next file name to the update statement
                updateStringBuilder.append("Filename=?");

                // Add the file name to the list of ordered file names in the update statement
                fileNames.add(fileName);
            }

            // Close off the update statement parentheses
            updateStringBuilder.append(")");

            // If there are file names to set active
            if (!nextFileNames.isEmpty()) {
                // Prepare the UPDATE statement
                updateStatement = connection.prepareStatement(
                        updateStringBuilder.toString());

                // Set the name of the local node in the first parameter
                updateStatement.setString(1,
                        ClusterInfo.getInstance().getLocalNodeId().getFullName());

                // Set the exchange point object ID in the second parameter
                updateStatement.setLong(2, exchangePoint.getIdentity().getObjectId());

                // For each active file name, set the file name in the parameter list
                for (int i = 0; i < fileNames.size(); i++) {
                    // The parameter index starts at 3 since two parameters
                    // were used above
                    updateStatement.setString(i + 3, fileNames.get(i));
                }

                // Update the rows with the local node's name
                updateStatement.executeUpdate();

                // Close the update statement
                updateStatement.close();
            }
        } finally {
            GIDBUtil.close(resultSet);
            GIDBUtil.close(selectStatement);
            GIDBUtil.close(updateStatement);
        }

        return nextFileNames;
    }

    /**
     * Creates a sublist of the merged possible file names list - up to the
     * max number of file names to be returned.
     */
    private List<String> getSubList(HashSet<ConsumptionFileDescription> fileNames,
            int maxToReturn) {
        // Called only with more entries than maxToReturn, so the result holds exactly maxToReturn
        // names in the set's iteration order.
        ArrayList<String> results = new ArrayList(maxToReturn);

        for (ConsumptionFileDescription fileName : fileNames) {
            results.add(fileName.getFileName());
            if (results.size() == maxToReturn) {
                break;
            }
        }

        return results;
    }

    /**
     * A null or empty collection is rejected before any database work. SQL errors are logged and
     * not thrown, so the caller cannot tell whether ownership changed. Elements must be Strings
     * because assignToLocalNode casts them.
     */
    public void changeOwnership(ExchangePoint exchangePoint, Collection fileNames) {
        if ((fileNames == null) || fileNames.isEmpty()) {
            throw new IllegalArgumentException("The fileNames Collection cannot " +
                    "be null or empty");
        }

        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        boolean commitCalled = false;
        Connection connection = null;
        try {
            connection = PersistenceUtil.getConnection(entityManager);

            assignToLocalNode(connection, exchangePoint, fileNames);

            commitCalled = true;
            connection.commit();
        } catch (SQLException e) {
            logger.error("Error assigning PollResultActivities", e);

            if (!commitCalled) {
                DBUtil.rollback(connection);
            }
        } finally {
            GIDBUtil.close(connection);
        }
    }

    /**
     * Removes all rows from the PollResultActivity table with the given pickup
     * folder names.
     *
     * @param fileNames The list of pickup folder names to remove
     */
    public void remove(ExchangePoint exchangePoint, Collection fileNames) {
        remove (exchangePoint.getIdentity(), fileNames);
    }

    public void remove(DataStoreIdentity exchangePointId, Collection fileNames) {
        // Repeats only after a deadlock. Success, or any other SQLException (logged, not thrown),
        // leaves the loop. The statement text is rebuilt on every pass, and every element must be
        // a String.
        while ((fileNames != null) && !fileNames.isEmpty()) {
            StringBuilder buffer = new StringBuilder(
                    "DELETE FROM PollResultActivity WHERE " +
                    "ExchangePointOID=? AND (");

            // The iterator for walking the list
            Iterator fileNameIterator = fileNames.iterator();

            // For each file name in the list...
            while (fileNameIterator.hasNext()) {
                // Step past the next name
                fileNameIterator.next();

                // Add the placeholder for the next file name
                buffer.append("Filename=?");

                // If there are more file names in the collection...
                if (fileNameIterator.hasNext()) {
                    // OR in the next file name
                    buffer.append(" OR ");
                }
            }

            // Close off the parentheses
            buffer.append(")");

            EntityManager entityManager =
                PersistenceUtil.currentEntityManager();
            PreparedStatement statement = null;
            Connection connection = null;
            boolean commitCalled = false;
            try {
                connection = PersistenceUtil.getConnection(entityManager);
                int index = 1;
                statement = connection.prepareStatement(buffer.toString());
                // The object ID of the exchange point
                statement.setLong(index++, exchangePointId.getObjectId());

                // Set the parameters for each file name to delete
                // Get an iterator for pulling out the parameters
                fileNameIterator = fileNames.iterator();

                while (fileNameIterator.hasNext()) {
                    // Get the file name
                    String fileName = (String)fileNameIterator.next();

                    // Output debug info
                    if (logger.isDebugEnabled()) {
                        logger.debug("Removing " + fileName);
                    }

                    // Put the file name in the statement
                    statement.setString(index++, fileName);
                }

                // Execute the SQL statement
                statement.executeUpdate();

                // Set before commit so a failing commit is not also rolled back.
                commitCalled = true;
                connection.commit();
                break;
            } catch (SQLException e) {
                if (!commitCalled) {
                    DBUtil.rollback(connection);
                }
                if (e.getMessage().toLowerCase().contains("deadlock")) {
                    // Retry the delete on a deadlock
                } else {
                    logger.error("Error deleting PollResultActivity", e);
                    break;
                }
            } finally {
                GIDBUtil.close(statement);
                GIDBUtil.close(connection);
            }
        }

        // A null or empty collection never enters the loop and ends here with
        // IllegalArgumentException. A non-empty one passes this check whether or not the delete
        // succeeded.
        if ((fileNames == null) || fileNames.isEmpty()) {
            throw new IllegalArgumentException("The fileNames Collection cannot " +
                    "be null or empty");
        }
    }

    /**
     * Adds the given list of file names to the PollResultActivity table.
     */
    private void insertPollResultActivities(Connection connection,
            ExchangePoint exchangePoint, HashSet<ConsumptionFileDescription> fileNames)
            throws SQLException {
        // A statement is prepared and closed for each row. An empty set executes nothing.
        PreparedStatement statement = null;
        try {
            // For each new file name...
            for (ConsumptionFileDescription fileName : fileNames) {
                // Output debug info
                if (logger.isDebugEnabled()) {
                    logger.debug("Merging " + fileName.getFileName() +
                            " from " + exchangePoint);
                }

                // Prepare the statement
                statement = connection.prepareStatement(
                        "INSERT INTO PollResultActivity (ExchangePointOID, " +
                        "Filename, Timestamp) VALUES(?, ?, ?)");

                // Set the exchange point OID
                statement.setLong(1, exchangePoint.getIdentity().getObjectId());

                // Set the file name
                statement.setString(2, fileName.getFileName());

                // Set the file timestamp
                statement.setLong(3, fileName.getFileTimeStamp());

                // Execute the insert
                statement.executeUpdate();

                // Close the statement
                statement.close();
            }
        } finally {
            GIDBUtil.close(statement);
        }
    }

    /**
     * Gets the list of existing file names from the PollResultActivity table.
     */
    private HashSet<ConsumptionFileDescription> getExistingFileNames(Connection connection,
            ExchangePoint exchangePoint) throws SQLException {
        // The return list of existing file names
        HashSet<ConsumptionFileDescription> existingFileNames = new LinkedHashSet();

        // For SQL access
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        // Rows already assigned to any node are included too. The LinkedHashSet keeps them in
        // ascending timestamp order.
        try {
            // Queue up the SQL statement to get all existing file names
            statement = connection.prepareStatement("SELECT Filename, Timestamp " +
                    "FROM PollResultActivity WHERE ExchangePointOID=? " +
                    "ORDER BY Timestamp ASC");
            // Set the exchange point's object ID
            statement.setLong(1, exchangePoint.getIdentity().getObjectId());

            // Execute the query fetching the result set
            resultSet = statement.executeQuery();

            // Pull through all the currently existing file names
            while (resultSet.next()) {
                // Add the file name to the list of existing file names
                existingFileNames.add(new ConsumptionFileDescription(
                        resultSet.getString(1), resultSet.getLong(2)));
            }
        } finally {
            // Close up the result set and statement
            GIDBUtil.close(resultSet);
            GIDBUtil.close(statement);
        }

        return existingFileNames;
    }

    /**
     * Sets the ownership of the given file names to the local node.
     */
    private void assignToLocalNode(Connection connection,
            ExchangePoint exchangePoint, Collection fileNames) throws SQLException {
        // There's nothing to do if there are no file names
        if (fileNames.isEmpty()) {
            // Returning here keeps an empty "()" clause out of the SQL.
            return;
        }

        // Start building a SQL statement which sets the ownership of the
        // given file names to the local node.
        StringBuilder updateStringBuilder = new StringBuilder("UPDATE " +
                "PollResultActivity SET FullNodeName=? WHERE ExchangePointOID=? AND (");

        // For walking the collection of file names...
        Iterator fileNameIterator = fileNames.iterator();

        // For the list of ordered file names in the update statement
        ArrayList<String> params = new ArrayList();

        // For each file name in the list...
        while (fileNameIterator.hasNext()) {
            // Get the next file name
            String fileName = (String)fileNameIterator.next();

            // Output debug info
            if (logger.isDebugEnabled()) {
                // The log shows the node's short name, while the stored value is its full name.
                logger.debug("Assigning " + fileName + " from " +
                        exchangePoint + " to " + ClusterInfo.getInstance().getLocalNodeId().getName());
            }

            // Add the place holder for the next file name
            updateStringBuilder.append("Filename=?");

            // Add the filename to the parameterized list
            params.add(fileName);

            // If there are more file names in the list, OR them in the
            // SQL statement
            if (fileNameIterator.hasNext()) {
                updateStringBuilder.append(" OR ");
            }
        }

        // Finish off the parentheses
        updateStringBuilder.append(")");

        // Parameter 1 is the node's full name, 2 the exchange point OID, and 3 onward the file
        // names in the collection's iteration order.
        PreparedStatement statement = null;
        try {
            // Prepare the SQL statement
            statement = connection.prepareStatement(
                    updateStringBuilder.toString());

            // Set the name of the local node in the first parameter
            statement.setString(1,
                    ClusterInfo.getInstance().getLocalNodeId().getFullName());

            // Set the exchange point OID in the second parameter
            statement.setLong(2, exchangePoint.getIdentity().getObjectId());

            // For each active file name, set the file name in the parameter list
            for (int i = 0; i < params.size(); i++) {
                // The parameter index starts at 3 since two parameters
                // were used above
                statement.setString(i + 3, params.get(i));
            }

            // Execute the statement
            statement.executeUpdate();
        } finally {
            // Close off the statement
            GIDBUtil.close(statement);
        }
    }

    /**
     * Removes all rows from the PollResultActivity table which are not for the
     * nodes whose names are in the given list.
     *
     * @param activeNodes The list of node names that still exist
     */
    public void keep(ArrayList<NodeId> activeNodes) {
        // An empty list adds no WHERE clause, so every row for every exchange point is deleted.
        StringBuilder buffer = new StringBuilder(
                "DELETE FROM PollResultActivity");

        // If there are active nodes...
        if (!activeNodes.isEmpty()) {
            // Begin a where clause
            buffer.append(" WHERE FullNodeName not in (");

            // One placeholder per node: three nodes give "not in (?, ?, ? )". Under SQL NOT IN
            // rules a NULL FullNodeName never matches, so unassigned rows are kept.
            for (int i = 0; i < activeNodes.size(); ++i) {
                if (i < activeNodes.size() - 1) {
                    buffer.append("?, ");
                } else {
                    buffer.append("? ");
                }
            }

            buffer.append(")");
        }

        EntityManager entityManager =
            PersistenceUtil.currentEntityManager();
        PreparedStatement statement = null;
        Connection connection = null;
        boolean commitCalled = false;

        try {
            connection = PersistenceUtil.getConnection(entityManager);
            statement = connection.prepareStatement(buffer.toString());

            // Set the parameters for each active node name to keep
            for (int i = 0; i < activeNodes.size(); i++) {
                statement.setString(i + 1,
                        activeNodes.get(i).getFullName());
            }

            // Execute the SQL statement
            statement.executeUpdate();

            // Set before commit so a failing commit is not also rolled back.
            commitCalled = true;
            connection.commit();
        } catch (SQLException e) {
            logger.error("Error deleting PollResultActivity", e);
            GIDBUtil.close(statement);
            if (!commitCalled) {
                // This rolls back through the EntityManager's transaction rather than the JDBC
                // connection. Errors are logged and not thrown.
                entityManager.getTransaction().rollback();
            }
        } finally {
            GIDBUtil.close(statement);
            GIDBUtil.close(connection);
        }
    }
}
