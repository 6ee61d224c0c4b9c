/*
 * Moves old party-to-Messaging-ID links and party-to-processing-step links onto new
 * MessagingExtensions rows, then drops the obsolete table and columns. executeUpgrade stores the
 * connection in a field, and migrateData runs four phases in a fixed order that share instance
 * maps. readExistingData fills the remote-party set and both relationship maps,
 * createMessagingExtensions inserts one extension per remote party and records its OID, and the
 * two linking phases look those OIDs up. Migration runs only if the old table and the
 * OwningPartyOID column both still exist, and it commits once at the end. The drop helpers commit
 * or roll back per drop, and they log SQL errors instead of throwing them.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.dalrolia.haboob.util.jdbc.AbstractJdbcWrite;
import com.dalrolia.haboob.util.jdbc.AbstractSingleJdbcRead;
import com.dalrolia.haboob.util.jdbc.AbstractSingleJdbcWrite;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.JdbcStatementExecutor;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Adds messaging extensions, and links relationships from remote parties to messaging IDs, as well as party processing steps to messaging
 * extensions.
 */
public class AddMessagingExtensions extends PostUpgradeItem {

    private static final Logger logger = Logger.getLogger(AddMessagingExtensions.class);

    /**
     * Assigned by executeUpgrade before migrateData runs, and read by every migration phase
     * through the anonymous JDBC tasks.
     */
    private Connection connection;


    /**
     * Default constructor.
     */
    public AddMessagingExtensions()
    {
        super();
    }

	public String getVersion() {
		return "5.9.0.0.0.4236";
	}

	public String getSchemaName() {
		return "Collaboration";
	}

    public void executeUpgrade(EntityManager em, Connection conn) {
        connection = conn;
        
        logger.info("Starting upgrade");

        // Migration has to come before the drops below, because it reads
        // RemotePartyPreProcessingSteps and MessagingProfiles.OwningPartyOID, and both are removed
        // afterwards.
        migrateData();

        // Now we can delete the RemotePartyPreProcessingSteps table.
        dropTable(conn, "RemotePartyPreProcessingSteps");

        // Also delete the columns from other tables that are now obsolete.
        dropColumn(conn, "RemoteParties", "PreProcessingStepOID");
        dropColumn(conn, "DocumentProfiles", "PostProcessingStepOID");
        // dropColumn only logs its SQL errors, so the existence check below is the only place
        // where a column left in place is reported.
        dropColumn(conn, "MessagingProfiles", "OwningPartyOID");

        // At this point, the field OwningPartyOID in table MessagingProfiles must be deleted,
        // otherwise no new Messaging IDs can be created. To make sure that this is the case, go check again in the DB.
        if( columnExists( conn, "MessagingProfiles", "OwningPartyOID" ) ) {
            // Report an error. The column must then be deleted manually.
            final String[] errorLines = {
            		"*******",
            		"*** Column OwningPartyOID of table MessagingProfiles could not be deleted automatically.",
            		"*** You MUST delete the column manually, before any attempt to create new Messaging IDs!",
            		"*******"
            };

            // Each line goes to both the log and standard error.
            for( final String msg : errorLines ) {
            	logger.error( msg );
                System.err.println( msg );
            }
        }

        logger.info("Upgrade completed");
    }

    /**
     * Migrates the old party - processing step data to messaging extensions, if the old table and column still exist,
     * and commits the result.
     */
    private void migrateData() {
        // If the old table doesn't exist, there's nothing to do.
        if( !tableExists( connection, "RemotePartyPreProcessingSteps" ) ) {
            logger.info("No data to migrate: table RemotePartyPreProcessingSteps not found");
            return;
        }
        // Both checks are needed, because readExistingData selects from the old table and from
        // this column, and either query would fail on a missing one.
        if( !columnExists( connection, "MessagingProfiles", "OwningPartyOID" ) ) {
        	logger.info("No data to migrate: column MessagingProfile.OwningPartyOID not found");
        	return;
        }

        logger.info("Starting data migration");

        // Read existing remote party OIDs and relationships.
        readExistingData();
        // Create one messaging extension for each remote party.
        createMessagingExtensions();
        // Link remote parties to messaging IDs via messaging extensions.
        linkMessagingProfilesToMessagingExtensions();
        // Migrate old Remote Party - Processing Step relationships.
        addMessagingExtensionProcessingStepRelationships();

        logger.info("Committing data update transaction");

        try {
            // This single commit covers the inserts and updates of all three write phases. A
            // failure becomes an unchecked exception, so executeUpgrade stops before any drop
            // runs.
            connection.commit();
        } catch( SQLException sqlException ) {
            throw new RuntimeException( "Transaction commit failed", sqlException );
        }

        logger.info("Data migration completed");
    }

    // For each remote party, we must create a matching messaging extension.
    private Set<Long> allRemotePartyOids;

    // A map party OID -> messaging extension OID, built after creating the extensions.
    private final Map<Long, Long> messagingExtensionOidsByPartyOid = new HashMap<Long, Long>();

    // A map of Messaging ID OID -> party OID.
    private Map<Long, Long> partyOidsByMessagingProfileOid;

    // Map of party OID -> (Pre Processing Step OID -> Sequence Number).
    private Map<Long, Map<Long, Integer>> procStepOidSequencessByPartyOid;

    /**
     * Simply reads the existing OIDs to be used in later stages in this patch.
     */
    private void readExistingData() {
        // The three reads must run in this order. The Messaging ID reader filters rows against
        // allRemotePartyOids, which is assigned from the first read.
        logger.info("Reading existing remote party ids");

        //
        // Read all the remote party oids.
        //

        final AbstractSingleJdbcRead<Set<Long>> partyOidsTask =
        		new AbstractSingleJdbcRead<Set<Long>>() {
            @Override
            public PreparedStatement prepareStatement(final Connection connection) throws SQLException {
            	// IsLocal = 0 selects the remote parties. Each distinct OID returned here gets one
            	// messaging extension in createMessagingExtensions.
            	return connection.prepareStatement("SELECT OID FROM Parties WHERE IsLocal = 0");
            }

            @Override
            public Set<Long> processResultSet(final ResultSet resultSet) throws SQLException {
            	Set<Long> oids = new HashSet<Long>();
                while (resultSet.next()) {
                    final long partyOid = resultSet.getLong("OID");
                    // Collecting into a Set removes duplicate OIDs, so the insert loop later runs
                    // once per distinct party.
                    oids.add(partyOid);
                }

            	return oids;
            }
        };

        // The field has to be assigned before the next task executes, because that task's
        // processResultSet reads it.
        allRemotePartyOids = partyOidsTask.execute( connection, false );
        logger.info( String.format("Found %d remote party oids", allRemotePartyOids.size()) );

        logger.info("Reading existing party - Messaging ID relationships");

        //
        // Read the old party - messaging relationships.
        //

        final AbstractSingleJdbcRead<Map<Long, Long>> oldRelationshipsTask =
        		new AbstractSingleJdbcRead<Map<Long,Long>>() {
            @Override
            public PreparedStatement prepareStatement(final Connection connection) throws SQLException {
            	// Reads every Messaging ID. The filtering by remote party happens in Java rather
            	// than in SQL.
            	return connection.prepareStatement("SELECT OID, OwningPartyOID FROM MessagingProfiles");
            }

            @Override
            public Map<Long, Long> processResultSet(final ResultSet resultSet) throws SQLException {
            	Map<Long, Long> oidsMap = new HashMap<Long, Long>();
                while (resultSet.next()) {
                    final long messagingProfileOid = resultSet.getLong("OID");
                    // getLong returns 0 for an SQL NULL, so a Messaging ID with no owning party is
                    // kept only if 0 happens to be a remote party OID.
                    final long partyOid = resultSet.getLong("OwningPartyOID");
                    // Only remote parties get a messaging extension, so other Messaging IDs stay unlinked.
                    if (allRemotePartyOids.contains(partyOid)) {
                        oidsMap.put(messagingProfileOid, partyOid);
                    }
                }

            	return oidsMap;
            }
        };

        // Keyed by Messaging ID OID, so each Messaging ID maps to at most one party, while one
        // party may own several Messaging IDs.
        partyOidsByMessagingProfileOid = oldRelationshipsTask.execute( connection, false );
        logger.info(String.format("Found %d party - Messaging ID relationships",
        		partyOidsByMessagingProfileOid.size()) );

        logger.info("Reading existing party - processing step relationships");

        final AbstractSingleJdbcRead<Map<Long, Map<Long, Integer>>> procStepRelTask =
        		new AbstractSingleJdbcRead<Map<Long, Map<Long, Integer>>>() {

            @Override
            public PreparedStatement prepareStatement(final Connection connection) throws SQLException {
            	// The query has no ORDER BY, so the sequence numbers built below follow whatever
            	// row order the database returns.
            	return connection.prepareStatement(
            			"SELECT RemotePartyOID, PreProcessingStepOID FROM RemotePartyPreProcessingSteps" );
            }

            @Override
            public Map<Long, Map<Long, Integer>> processResultSet(final ResultSet resultSet)
            throws SQLException {
            	Map<Long, Map<Long, Integer>> map = new HashMap<Long, Map<Long, Integer>>();
                while (resultSet.next()) {
                    final long partyOid = resultSet.getLong("RemotePartyOID");
                    final long processingStepOid = resultSet.getLong("PreProcessingStepOID");

                    logger.info( String.format(
                    		"Found relationship party(oid=%d) -> processingStep(oid=%d)",
                    		partyOid, processingStepOid) );

                    // Steps are grouped per party; the inner map is created when the first step of
                    // that party is seen, so no inner map is ever empty.
                    Map<Long, Integer> sequencesByProcStepOid = map.get(partyOid);
                    if (sequencesByProcStepOid == null) {
                    	map.put( partyOid, sequencesByProcStepOid = new HashMap<Long, Integer>() );
                    }
                    // The sequence is the inner map's size before the put, so steps come out as 0,
                    // 1, 2 in row order. For example, steps 70, 71 and 72 of one party become
                    // 70->0, 71->1 and 72->2.
                    sequencesByProcStepOid.put(processingStepOid, sequencesByProcStepOid.size());
                }

                return map;
            }
        };

        procStepOidSequencessByPartyOid = procStepRelTask.execute( connection, false );
    }

    /**
     * This creates messaging extension entries in the database for each existing remote party.
     */
    private void createMessagingExtensions() {

        // If there's no remote party, there's nothing to do.
        if( allRemotePartyOids.isEmpty() ) {
            // When there are no remote parties, messagingExtensionOidsByPartyOid stays empty.
            // partyOidsByMessagingProfileOid is then empty too, because it was filtered against
            // the same set.
            logger.info("No remote parties were found; no messaging extensions need to be created");
            return;
        }

        logger.info("Retrieving the initial OID counter");

        //
        // Read the current (initial) OID counter.
        //

        final AbstractSingleJdbcRead<Long> counterReadTask = new AbstractSingleJdbcRead<Long>() {

            @Override
            protected PreparedStatement prepareStatement(final Connection connection) throws SQLException {
                // Only the first row is read. The later UPDATE, which has no WHERE clause,
                // requires exactly one row in CountersOID.
                return connection.prepareStatement("SELECT Counter FROM CountersOID");
            }

            @Override
            protected Long processResultSet(final ResultSet resultSet) throws SQLException {
                if (resultSet.next()) {
                    return resultSet.getLong("Counter");
                } else {
                    throw new RuntimeException("Failed to read the current OID counter");
                }
            }

        };

        // The counter is treated as the last OID already used: new extension OIDs start at counter
        // + 1.
        final long initialOidCounter = counterReadTask.execute(connection, false);
        logger.info("The initial OID counter is: " + initialOidCounter);

        //
        // Insert a row in MessagingExtensions for each remote party.
        //

        logger.info("Creating messaging extension for each existing remote party");

        final AbstractJdbcWrite<Long> insertExtensionsTask = new AbstractJdbcWrite<Long>() {
            // Each run of the statement takes one party from this iterator. The early return above
            // ensures the set is not empty, so the first next() has an element.
            private Iterator<Long> partyOidsIterator = allRemotePartyOids.iterator();
            private long nextOid = initialOidCounter;

            @Override
            protected PreparedStatement prepareStatement(final Connection connection) throws SQLException {
                // JdoVersion starts at 0 for every new extension.
                return connection.prepareStatement(
                        "INSERT INTO MessagingExtensions (OID, JdoVersion, AssociatedPartyOID) VALUES (?, 0, ?)");
            }

            @Override
            protected void setStatementParameters(final PreparedStatement statement) throws SQLException {
                final long associatedPartyOid = partyOidsIterator.next();
                // Pre-increment: with a counter of 1000, the first extension gets 1001 and the
                // second gets 1002.
                final long messagingExtensionOid = ++nextOid;

                // The two linking phases use this map to find the extension that belongs to each
                // party.
                messagingExtensionOidsByPartyOid.put( associatedPartyOid, messagingExtensionOid );

                statement.setLong(1, messagingExtensionOid);
                statement.setLong(2, associatedPartyOid);

                logger.info( String.format(
                		"Creating MessagingExtension ( OID = %d, AssociatedPartyOid = %d )",
                		messagingExtensionOid, associatedPartyOid) );
            }

            @Override
            protected Long validateUpdateCount(final int updateCount) throws SQLException {
                if (updateCount == 1) {
                    // Returns the highest OID assigned so far. The caller takes the returned value
                    // as the last OID inserted.
                    return nextOid;
                } else {
                    throw new RuntimeException("Failed to create messaging extension");
                }
            }

            @Override
            protected boolean mustRunAgain() throws SQLException {
                // The loop stops once every remote party has had its insert.
                return partyOidsIterator.hasNext();
            }
        };

        long nextAvailableOidAfterInserts = insertExtensionsTask.execute(connection, false);
        // With 3 parties and a counter of 1000, the result is 1003, which is logged as 3
        // extensions created.
        logger.info( String.format("Created %d messaging extensions",
        		nextAvailableOidAfterInserts - initialOidCounter) );

        //
        // After all inserts were successful, update the OID counter.
        //

        nextAvailableOidAfterInserts += 1;
        // One past the highest new OID; for example, 1003 + 1 = 1004.
        logger.info("The next available OID is: " + nextAvailableOidAfterInserts);

        // The counter must now be incremented up to the next multiple of 500.
        if (nextAvailableOidAfterInserts % 500 != 0) {
            logger.info("Incrementing the next available OID up to the next multiple of 500");
            // Rounds up to the next multiple of 500: 1004 becomes 1004 - 4 + 500 = 1500. A value
            // that is already a multiple, such as 1500, skips this branch and stays as it is.
            nextAvailableOidAfterInserts = nextAvailableOidAfterInserts - (nextAvailableOidAfterInserts % 500) + 500;
        }
        final long updatedOidCounter = nextAvailableOidAfterInserts;
        
        logger.info("Writing the udpated OID counter: " + updatedOidCounter);

        final AbstractSingleJdbcWrite<Void> oidCounterWriteTask = new AbstractSingleJdbcWrite<Void>() {

            @Override
            protected PreparedStatement prepareStatement(final Connection connection) throws SQLException {
                final PreparedStatement statement = connection.prepareStatement(
                        "UPDATE CountersOID SET Counter = ?");
                // The counter is written only after all inserts, and always to a value above every
                // new extension OID.
                statement.setLong(1, updatedOidCounter);
                return statement;
            }

            @Override
            protected Void validateUpdateCount(final int updateCount) throws SQLException {
                // With no WHERE clause, zero rows or several rows in CountersOID both abort the
                // step here.
                if (updateCount != 1) {
                    throw new RuntimeException("Failed to write the updated OID counter");
                }
                return null;
            }
        };

        oidCounterWriteTask.execute(connection, false);
    }

    /**
     * This adds references of existing messaging extensions to existing messaging IDs.
     */
    private void linkMessagingProfilesToMessagingExtensions() {

        // If there are no Messaging IDs, there's nothing to do.
        if( partyOidsByMessagingProfileOid.isEmpty() ) {
            logger.info("No Messaging IDs were linked to parties; none will be linked to messaging extensions");
            return;
        }

        logger.info("Linking Messaging IDs to messaging extensions");

        final AbstractJdbcWrite<Void> linkingTask = new AbstractJdbcWrite<Void>() {
            // One UPDATE runs per Messaging ID owned by a remote party. The early return above
            // ensures there is at least one key.
            private Iterator<Long> messagingProfileOidsIterator =
            		partyOidsByMessagingProfileOid.keySet().iterator();

            @Override
            protected PreparedStatement prepareStatement(final Connection connection) throws SQLException {
            	// OwningMessagingExtensionOID replaces the OwningPartyOID link, which
            	// executeUpgrade drops after migration.
            	return connection.prepareStatement(
            			"UPDATE MessagingProfiles SET OwningMessagingExtensionOID = ? WHERE OID = ?");
            }

            @Override
            protected void setStatementParameters(final PreparedStatement statement) throws SQLException {
            	final long messagingProfileOid = messagingProfileOidsIterator.next();
               	final long partyOid = partyOidsByMessagingProfileOid.get(messagingProfileOid);
            	// Only Messaging IDs of remote parties were kept, and every remote party has an
            	// extension.
            	final long messagingExtensionOid = messagingExtensionOidsByPartyOid.get( partyOid );

                statement.setLong(1, messagingExtensionOid);
                statement.setLong(2, messagingProfileOid);

                logger.info( String.format(
                		"Linking Messaging ID %d to messaging extension %d (which is linked to party %d)",
                		messagingProfileOid, messagingExtensionOid, partyOid) );
            }

            @Override
            protected Void validateUpdateCount(final int updateCount) throws SQLException {
                // Any count other than 1 aborts the migration with an unchecked exception before
                // the commit in migrateData.
                if (updateCount == 1) {
                    return null;
                } else {
                    throw new RuntimeException("Failed to link Messaging ID to messaging extension");
                }
            }

            @Override
            protected boolean mustRunAgain() throws SQLException {
                return messagingProfileOidsIterator.hasNext();
            }
        };

        linkingTask.execute(connection, false);
        logger.info("Done linking Messaging IDs to messaging extensions");
    }

    /**
     * This adds references of existing MessagingExtensionPreProcessingSteps.
     */
    private void addMessagingExtensionProcessingStepRelationships() {

        // If there are no processing steps linked to parties, there's nothing to do.
        if( procStepOidSequencessByPartyOid.isEmpty() ) {
            logger.info("No processing steps were linked to parties; none will be linked to messaging extensions");
            return;
        }

        logger.info("Linking processing steps to messaging extensions");

        final AbstractJdbcWrite<Void> addProcessingStepsTask = new AbstractJdbcWrite<Void>() {

            // Walks the nested map with two iterators, parties outside and each party's steps
            // inside, and runs one insert per (party, step) pair.
            private Iterator<Long> partyOidsIterator = procStepOidSequencessByPartyOid.keySet().iterator();
            private long currentPartyOid = -1L;
            // Starts as an empty iterator, so the first setStatementParameters call loads the
            // first party immediately.
            private Iterator<Long> processingStepOidsIterator = new ArrayList<Long>().iterator();

            @Override
            protected PreparedStatement prepareStatement(final Connection connection) throws SQLException {
                return connection.prepareStatement(
                    "INSERT INTO MessagingExtPreProcSteps (MessagingExtensionOID, PreProcessingStepOID, Sequence) VALUES (?, ?, ?)");
            }

            @Override
            protected void setStatementParameters(final PreparedStatement statement) throws SQLException {
                // When the current party's steps are used up, the next party is loaded. Its inner
                // map is never empty, so the next() that follows has an element.
                if (!processingStepOidsIterator.hasNext()) {
                    // Refresh current party oid & processing step iterator fields.
                    currentPartyOid = partyOidsIterator.next();
                    processingStepOidsIterator = procStepOidSequencessByPartyOid.get(currentPartyOid).keySet().iterator();
                }

                // Detect current extension oid.
                final long messagingExtensionOid = messagingExtensionOidsByPartyOid.get(currentPartyOid);

                // Advance the iterator and get the current processing step oid.
                final long processingStepOid = processingStepOidsIterator.next();

                // Detect the processing step's sequence number.
                final int sequenceNumber = procStepOidSequencessByPartyOid.get(currentPartyOid).get(processingStepOid);

                // The sequence comes from readExistingData, so each extension keeps its steps'
                // read order, numbered from 0.
                statement.setLong(1, messagingExtensionOid);
                statement.setLong(2, processingStepOid);
                statement.setInt(3, sequenceNumber);

                logger.info( String.format(
                		"Setting sequence=%d for relationship messaging extension (OID = %d, partyOID = %d) -> pre-processing step (oid = %d)",
                		sequenceNumber, messagingExtensionOid, currentPartyOid, processingStepOid) );
            }

            @Override
            protected Void validateUpdateCount(final int updateCount) throws SQLException {
                if (updateCount == 1) {
                    return null;
                } else {
                    throw new RuntimeException("Incorrect update count (expected 1): " + updateCount);
                }
            }

            @Override
            protected boolean mustRunAgain() throws SQLException {
                // Runs continue while the current party has steps left or more parties remain. For
                // example, party A with 2 steps and party B with 1 step gives three runs: load A
                // and insert its first step, insert A's second step, then load B and insert its
                // step.
                return partyOidsIterator.hasNext() || processingStepOidsIterator.hasNext();
            }

        };

        addProcessingStepsTask.execute(connection, false);
        logger.info("Done linking processing step to messaging extensions");
    }

    /**
     * Reads fresh metadata from the platform's task manager on each call; a null table entry means
     * the table is absent. Unlike the drop helpers, SQL errors here become unchecked exceptions.
     */
    private static boolean tableExists( final Connection connection, final String tableName ) {
        try {
            logger.info("Retrieving database task manager");
            final DatabaseTaskManager databaseTaskManager =
            		DatabasePlatform.getDatabasePlatform(connection).getTaskManager();

            logger.info("Reading database metadata");
            final DatabaseMetaData databaseMetaData = databaseTaskManager.getDatabaseMetaData(connection);

            logger.info("Retrieving table metadata");
            final TableMetaData tableMetaData = databaseMetaData.getTable(tableName);

            // No SQL statement of its own runs here; the answer comes entirely from the metadata
            // lookup.
            return tableMetaData != null;

        } catch( final SQLException sqlException ) {
            throw new RuntimeException( "Failed to check whether the table exists", sqlException );
        }
    }

    private static boolean columnExists( final Connection connection,
    		final String tableName, final String columnName ) {
        try {
            logger.info("Retrieving database task manager");
            final DatabaseTaskManager databaseTaskManager =
            		DatabasePlatform.getDatabasePlatform(connection).getTaskManager();

            logger.info("Reading database metadata");
            final DatabaseMetaData databaseMetaData = databaseTaskManager.getDatabaseMetaData(connection);

            logger.info("Retrieving table metadata");
            final TableMetaData tableMetaData = databaseMetaData.getTable(tableName);

            // A missing table counts as a missing column, so migrateData and the final check in
            // executeUpgrade get false rather than an error.
            if( tableMetaData == null ) {
                return false;
            }

            final ColumnMetaData columnMetaData = tableMetaData.getColumn(columnName);
            return columnMetaData != null;

        } catch( final SQLException sqlException ) {
            throw new RuntimeException( "Failed to check whether the table exists", sqlException );
        }
    }

    /**
     * Checks for the table first, so a run that finds it already gone returns quietly. Otherwise
     * it queues a drop task, runs it through a JDBC executor on the same connection, and commits.
     */
    private static void dropTable( final Connection connection, final String tableName ) {
        logger.info("Dropping table " + tableName);

        try {
            logger.info("Retrieving database task manager");
            final DatabaseTaskManager databaseTaskManager =
            		DatabasePlatform.getDatabasePlatform(connection).getTaskManager();

            logger.info("Reading database metadata");
            final DatabaseMetaData databaseMetaData = databaseTaskManager.getDatabaseMetaData(connection);

            logger.info("Checking whether the table exists");
            final TableMetaData tableMetaData = databaseMetaData.getTable(tableName);

            // If the table does not exist, there's nothing to do.
            if( tableMetaData == null ) {
                logger.info( String.format( "Nothing to do: table %s does not exist", tableName ) );
                return;
            }

            // The table exists, actually drop it.

            logger.info("Actually dropping table");

            // The executor wraps the same connection, so the drop shares its transaction and the
            // commit below applies to it.
            final JdbcStatementExecutor executor = new JdbcStatementExecutor( connection );

            final DefaultTableMetaData defaultTableMetaData =
            		new DefaultTableMetaData( databaseMetaData, tableName );

            databaseTaskManager.addDropTableTask(defaultTableMetaData);
            databaseTaskManager.execute(executor);
            // Clearing the queue after execute leaves no pending drop task behind if the task
            // manager is used again.
            databaseTaskManager.clearTasks();

            // Each drop is committed on its own, so a failed later drop does not undo an earlier
            // one.
            connection.commit();

        } catch( final SQLException sqlException ) {
        	// Don't throw the exception here; only log it and roll back.
            logger.warn( "Failed to drop table " + tableName, sqlException );
            if( null != connection ) {
                try {
                    // Only uncommitted work is rolled back; the migrated data was already
                    // committed in migrateData.
                    connection.rollback();
                } catch( final SQLException rollbackException ) {
                    logger.warn( "Failed to roll back the transaction", rollbackException );
                }
            }
        }
    }

    /**
     * Follows the same pattern as dropTable, with an extra column check. The column is passed to
     * the task manager as a DefaultColumnMetaData built on a new DefaultTableMetaData.
     */
    private static void dropColumn( final Connection connection,  final String tableName,
    		final String columnName ) {
        logger.info( String.format("Dropping column %s.%s", tableName, columnName) );

        try {
            logger.info("Retrieving database task manager");
            final DatabaseTaskManager databaseTaskManager =
            		DatabasePlatform.getDatabasePlatform(connection).getTaskManager();

            logger.info("Reading database metadata");
            final DatabaseMetaData databaseMetaData = databaseTaskManager.getDatabaseMetaData(connection);

            logger.info("Checking whether the table exists");
            final TableMetaData tableMetaData = databaseMetaData.getTable(tableName);

            // If the table does not exist, there's nothing to do.
            if( tableMetaData == null ) {
                logger.info( String.format( "Nothing to do: table %s does not exist", tableName ) );
                return;
            }

            // The table exists, check whether the column exists.

            logger.info("Checking whether the column exists");
            final ColumnMetaData columnMetaData = tableMetaData.getColumn(columnName);
            if( columnMetaData == null ) {
                // The column does not exist. Nothing to do.
                logger.info( String.format("Nothing to do: column %s.%s does not exist",
                	tableName, columnName) );
                return;
            }

            // The column actually exists, drop it.

            logger.info("Actually dropping column");

            final JdbcStatementExecutor executor = new JdbcStatementExecutor( connection );
            // Built from the name alone, rather than reusing tableMetaData, because the drop task
            // takes the default implementation types.
            final DefaultTableMetaData defaultTableMetadata = new DefaultTableMetaData(databaseMetaData, tableName);
            final DefaultColumnMetaData defaultColumnMetaData =
            		new DefaultColumnMetaData( defaultTableMetadata, columnName );

            databaseTaskManager.addDropColumnTask(defaultColumnMetaData);
            databaseTaskManager.execute(executor);
            databaseTaskManager.clearTasks();

            // Commits the drop right away, independent of the table drop and of the other column
            // drops.
            connection.commit();

        } catch( final SQLException sqlException ) {
        	// Don't raise a RuntimeException of any kind here; only log it and roll back.
            logger.warn( String.format("Failed to drop column %s.%s; you can delete it later manually",
            	tableName, columnName), sqlException );
            if( null != connection ) {
                try {
                    // The error is not rethrown, so executeUpgrade goes on to the next drop and
                    // relies on its final columnExists check to report OwningPartyOID.
                    connection.rollback();
                } catch( final SQLException rollbackException ) {
                    logger.warn( "Failed to roll back the transaction", rollbackException );
                }
            }
        }
    }
}
