/*
 * Reads, inserts and deletes rows of the MessageDistinctInfo table, each a (Type, Value) pair
 * keyed by an integer attribute type. Each method takes a fresh JDBC connection from the current
 * entity manager, commits its own work and closes the statement and connection in a finally block.
 * Exceptions from the database work are caught and logged rather than thrown, so callers carry on
 * even when a read or write failed and the table and their in-memory copy differ.
 */
package com.elronor.collaboration.uniqueMessageAttributes;

import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class MessageAttributesStorageHelper {
    private static final Logger logger = Logger.getLogger(MessageAttributesStorageHelper.class);
    

    /**
     * This method is called by the UniqueMessageAttributesReporter singleton on
     * startup in order to pre-populate the cache of distinct value
     */
    public static HashMap<Integer, TreeSet<String>> getAllDistinctInfo() {
        // Orders null first and otherwise ignores case, so each set treats values that differ only
        // in case, such as "PDF" and "pdf", as a single entry for both add and contains.
        Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o1 == null)
                    return -1;
                else if (o2 == null)
                    return 1;
                else
                    return o1.compareToIgnoreCase(o2);
            }
        };

        // types: 0 = metadata key, 1 = content mime type, 2 = document type, 3 = document class
        HashMap<Integer, TreeSet<String>> messagesInformation = new HashMap<Integer, TreeSet<String>>();
        // All four type sets exist before loading, so callers can use get(type) for types 0 to 3
        // even when the table is empty or could not be read.
        messagesInformation.put(1, new TreeSet<String>(comparator));
        messagesInformation.put(2, new TreeSet<String>(comparator));
        messagesInformation.put(3, new TreeSet<String>(comparator));
        messagesInformation.put(0, new TreeSet<String>(comparator));

        Connection connection = null;
        Statement stmt = null;
        ResultSet results = null;

        try {
            connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
            stmt = connection.createStatement();
            stmt.execute("Select * from MessageDistinctInfo");
            results = stmt.getResultSet();

            // A SQLException on one row is logged and that row skipped; reading continues with the
            // next row.
            while (results.next()) {
                try {
                    int theType = results.getInt("Type");
                    String theValue = results.getString("Value");

                    messagesInformation.get(theType).add(theValue);
                }
                catch(SQLException e) {
                    logger.error("Error retrieving values from MessageDistinctInfo", e);
                }
            }
            connection.commit();
        }
        catch(Exception e) {
            // On any other failure the map is still returned, holding whatever rows were read
            // before it, possibly none.
            logger.warn("Error retrieving values from MessageDistinctInfo", e);
            GIDBUtil.rollback(connection);
        }
        finally {
            // Closed in reverse order of creation.
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
            GIDBUtil.close(connection);
        }

        return messagesInformation;
    }

    /**
     * Inserts one (type, value) row without looking for an existing one; the reporter checks its
     * in-memory set before calling. Failures are logged and rolled back, so the caller cannot tell
     * whether the row was stored.
     */
    public static void storeInformation(String value, int type) {
        Connection connection = null;
        PreparedStatement stmt = null;
        try {
            connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
            String sql = "insert into MessageDistinctInfo (Type, Value) values (?, ?)";
            stmt = connection.prepareStatement(sql);
            stmt.setInt(1, type);
            stmt.setString(2, value);
	    stmt.executeUpdate();
            stmt.close();
            connection.commit();
        }
        catch(Exception e) {
            logger.warn("Error storing new information into MessageDistinctInfo", e);
            GIDBUtil.rollback(connection);
        }
        finally {
            GIDBUtil.close(stmt);
            GIDBUtil.close(connection);
        }
    }

    /**
     * Deletes every row with this type and value; an exception is logged together with the value
     * and not rethrown.
     */
    public static void removeMessageInfoFromDB(String elem, int type) {
        Connection connection = null;
        PreparedStatement stmt = null;

        try {
            connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
            String sql = "delete from MessageDistinctInfo where type=? and value=?";
            stmt = connection.prepareStatement(sql);
            stmt.setInt(1, type);
            stmt.setString(2, elem);
	    stmt.executeUpdate();
            connection.commit();
        }
        catch(Exception e) {
            logger.warn("Error removing message information with value " + elem, e);
        }
        finally {
            GIDBUtil.close(stmt);
            GIDBUtil.close(connection);
        }
    }

    /**
     * Deletes the rows of one type whose value is any of the given ones, in a single statement and
     * commit.
     */
    public static void removeMessageInfoFromDB(Collection<String> elem, int type) {
        // A null or empty collection does nothing and opens no connection.
        if ( elem != null && elem.size() > 0 ) {
            StringBuilder theQuery = new StringBuilder();
            theQuery.append("delete from MessageDistinctInfo where type=? and (");
            
            ArrayList<String> params = new ArrayList<String>();
            Iterator<String> it = elem.iterator();

            while (it.hasNext()) {
                // For three values the text becomes "delete from MessageDistinctInfo where type=?
                // and ( value=? or  value=? or  value=?)", one placeholder per element, duplicates
                // included.
                theQuery.append(" value=?");
                params.add(it.next());
                if (it.hasNext()) {
                    theQuery.append(" or ");
                }
            }
            theQuery.append(")");

            Connection connection = null;
            PreparedStatement stmt = null;

            try {
                connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
                stmt = connection.prepareStatement(theQuery.toString());
                stmt.setInt(1, type);

                // JDBC indexes start at 1 and index 1 holds the type, so value i binds to i+2:
                // three values take indexes 2, 3 and 4.
                for ( int i=0 ; i<params.size() ; i++ ) {
                    stmt.setString(i+2, params.get(i));
                }

                stmt.executeUpdate();
                connection.commit();
            }
            catch(Exception e) {
                logger.warn("Error removing multiple message information information", e);
                GIDBUtil.rollback(connection);
            }
            finally {
                GIDBUtil.close(stmt);
                GIDBUtil.close(connection);
            }
        }
    }

    /**
     * Deletes every row whose type is 0 or more, which covers all type codes this class loads.
     */
    public static void removeAllInformation() {
        Connection connection = null;
        PreparedStatement stmt = null;
        String sql = "delete from MessageDistinctInfo where type>=?";
        try {
            connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
            stmt = connection.prepareStatement(sql);
            stmt.setInt(1, 0);
            stmt.executeUpdate();
            connection.commit();
        }
        catch(Exception e) {
            logger.warn("Error removing all MessageDistinct information", e);
            GIDBUtil.rollback(connection);
        }
        finally {
            GIDBUtil.close(stmt);
            GIDBUtil.close(connection);
        }
    }
}
