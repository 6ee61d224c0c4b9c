/*
 * Moves party attributes from the generic ABSTRACTATTRIBUTES rows, linked to parties through
 * PARTYATTRIBUTES, into the template-based property field tables. executeUpgrade acts only when
 * both old tables exist. It first adds one free-text field per attribute label to the default
 * party template through the entity manager, which commits those fields in its own transaction. It
 * then copies each party's value into new field value and value item rows with plain JDBC, deletes
 * the old rows, drops the link table and commits the connection. New OIDs come from blocks of 500
 * reserved in COUNTERSOID, and availableOID and usedOIDCounter carry that block from call to call.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.PropertyTemplate;
import com.elronor.collaboration.PropertyTemplateManager;
import com.elronor.persistence.upgrade.UpgradeException;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradePartyAttributesToUseAttributeTemplates extends PostUpgradeItem {

    private static final Logger logger = Logger.getLogger(UpgradePartyAttributesToUseAttributeTemplates.class.getName());
    /**
     * Number of OIDs reserved per read of COUNTERSOID; the stored counter is advanced by exactly
     * this amount.
     */
    private static final int OID_BLOCK_SIZE = 500;
    /**
     * Next OID to hand out in the current block; it is loaded from the stored counter and then
     * incremented locally.
     */
    long availableOID;
    /**
     * OIDs already taken from the current block; a new block is fetched when it reaches 500. It
     * starts at 0, so retrieveAvailableOIDFromDB must reserve a block before the first
     * getNextAvailableOID call, as populateAttributeValues does.
     */
    int usedOIDCounter = 0;

    // Table names

    private static final String ABSTRACT_ATTRIBUTES_TABLE = "ABSTRACTATTRIBUTES";
    private static final String ATTRIBUTE_FIELD_VALUE_ITEMS_TABLE = "PROPERTYFIELDVALUEITEMS";
    private static final String ATTRIBUTE_FIELD_VALUES_TABLE = "PROPERTYFIELDVALUES";
    private static final String COUNTERS_OID_TABLE = "COUNTERSOID";
    private static final String GLOBAL_ATTRIBUTES_TABLE = "GLOBALATTRIBUTES";
    private static final String OLD_PARTY_ATTRIBUTES_TABLE = "PARTYATTRIBUTES";

    @Override
    public String getVersion() {
        return "5.11.0.0.0.5556";
    }

    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        // If either old table is missing, nothing is read, changed or committed.
        if ((UpgradeUtil.tableExists(connection, ABSTRACT_ATTRIBUTES_TABLE))
            && (UpgradeUtil.tableExists(connection, OLD_PARTY_ATTRIBUTES_TABLE))) {
            try {
                logger.info("Starting party attribute upgrade.");

                PropertyTemplate template = PropertyTemplateManager.getInstance().getPropertyTemplateByName("DefaultPartyAttributeTemplate");

                // Fields must exist on the template before values are copied, because
                // addAttributeValue finds each field by label and stores its JPA id.
                upgradeAbstractAttributes(connection, entityManager, template);
                populateAttributeValues(connection, template);
                // Deletion and the drop come last because populateAttributeValues still reads both
                // old tables.
                deleteUnusedRows(connection);
                dropUnusedTables(connection);

                // commit the changes
                connection.commit();
                logger.info("Completed party attribute upgrade.");
            } catch (SQLException | UpgradeException exc) {
                logger.error("Error upgrading party attributes to template-based party attribute field values.", exc);
                // The entity transaction is still active only if the failure happened between
                // begin and commit in upgradeAbstractAttributes.
                if (entityManager.getTransaction().isActive()) {
                    entityManager.getTransaction().rollback();
                }
                DBUtil.rollback(connection);
                throw exc;
            }
        }
    }

    /**
     * Writes one field value row owned by the party and one value item row holding the text, both
     * keyed by the same new OID. A row whose Label is null, or names no field on the template, is
     * skipped without an insert.
     */
    private void addAttributeValue(Connection connection,
                    ResultSet resultsFromAbstractAttributes,
                    PropertyTemplate template,
                    long partyOID) throws SQLException, UpgradeException {

        String fieldValue = resultsFromAbstractAttributes.getString("Value");
        String fieldName = resultsFromAbstractAttributes.getString("Label");
        PropertyField field = null;

        if (fieldName != null) {
            field = template.getFieldByName(fieldName);
        }

        if (field != null) {
            PreparedStatement updateStmt = null;
            PreparedStatement valueItemUpdateStatement = null;
            try {
                // ParentOID is the party, Type "Party" marks the owner kind, and JdoVersion starts
                // at 1.
                updateStmt = connection.prepareStatement("INSERT INTO " + ATTRIBUTE_FIELD_VALUES_TABLE + " (OID, JdoVersion, ParentOID, PropertyFieldOID, Type) VALUES(?,?,?,?,?)");

                // The OID is drawn once and reused for the value item, which is what ties the item
                // to its field value.
                long oid = getNextAvailableOID(connection);
                updateStmt.setLong(1, oid);
                updateStmt.setLong(2, 1L);
                updateStmt.setLong(3, partyOID);
                updateStmt.setLong(4, field.getJpaId());
                updateStmt.setString(5, "Party");

                // The row count is only used for logging; a count other than 1 does not stop the
                // upgrade.
                if (updateStmt.executeUpdate() == 1) {
                    logger.debug("Added value of attribute field (id="
                                 + field.getJpaId() + ") to party (id=" + partyOID + ")");
                }

                // This insert runs even when the first insert's count was not 1.
                valueItemUpdateStatement = connection.prepareStatement("INSERT INTO "
                                                                       + ATTRIBUTE_FIELD_VALUE_ITEMS_TABLE
                                                                       + "(PropertyFieldValueOID, Value) VALUES(?,?)");
                valueItemUpdateStatement.setLong(1, oid);
                valueItemUpdateStatement.setString(2, fieldValue);
                valueItemUpdateStatement.executeUpdate();
            } finally {
                DBUtil.close(updateStmt);
                DBUtil.close(valueItemUpdateStatement);
            }
        }
    }

    /**
     * Only rows of the PartyAttribute class are removed from ABSTRACTATTRIBUTES; other attribute
     * kinds stay.
     */
    private void deleteUnusedRows(Connection connection) throws SQLException {
        PreparedStatement queryStmtAA = null;
        PreparedStatement queryStmtGA = null;
        try {
            logger.debug("Deleting unused abstract attributes");
            queryStmtAA = connection.prepareStatement("DELETE FROM "
                                                            + ABSTRACT_ATTRIBUTES_TABLE + " WHERE Class = ?");
            queryStmtAA.setString(1, "com.elronor.collaboration.PartyAttribute");
            queryStmtAA.execute();

            // GLOBALATTRIBUTES is optional; when it is absent, only the ABSTRACTATTRIBUTES delete
            // runs.
            if (UpgradeUtil.tableExists(connection, GLOBAL_ATTRIBUTES_TABLE)) {
                logger.debug("Deleting unused global attributes");
                queryStmtGA = connection.prepareStatement("DELETE FROM "
                                                                + GLOBAL_ATTRIBUTES_TABLE +  " WHERE Type = ?");
                queryStmtGA.setString(1, "PartyAttribute");
                queryStmtGA.execute();
            }

        } finally {
            DBUtil.close(queryStmtAA);
            DBUtil.close(queryStmtGA);
        }
    }

    private void dropUnusedTables(Connection connection) throws SQLException {
        logger.debug("Dropping unused attribute tables");
        // This check uses the single-argument tableExists, unlike the connection-taking form in
        // executeUpgrade.
        if (UpgradeUtil.tableExists(OLD_PARTY_ATTRIBUTES_TABLE)) {
            // delete party attributes table
            UpgradeUtil.dropTable(connection, OLD_PARTY_ATTRIBUTES_TABLE);
        }
    }

    /**
     * Example: if a block was reserved when the counter held 1000, calls return 1000 through 1499
     * and usedOIDCounter reaches 500. The 501st call reserves the next block, starting at the
     * stored 1500, and returns 1500.
     */
    private long getNextAvailableOID(Connection connection) throws UpgradeException {
        if (usedOIDCounter == OID_BLOCK_SIZE) {
            retrieveAvailableOIDFromDB(connection);
        }

        usedOIDCounter++;
        return availableOID++;
    }

    /**
     * The value read is the start of the block, and the value written back is that start plus 500,
     * so the next allocator begins after this block. A missing row, or any SQLException, surfaces
     * as UpgradeException.
     */
    private void retrieveAvailableOIDFromDB(Connection connection) throws UpgradeException {
        // reserves a block of OIDs by advancing the stored counter
        Statement queryStmt = null;
        PreparedStatement updateStmt = null;
        ResultSet results = null;
        try {
            queryStmt =  connection.createStatement();

            boolean hasResultSet = queryStmt.execute("SELECT Counter FROM " + COUNTERS_OID_TABLE);
            if (hasResultSet) {
                results = queryStmt.getResultSet();

                if (results.next()) {
                    availableOID = results.getLong("Counter");
                    usedOIDCounter = 0;

                    // The UPDATE has no WHERE clause, so it sets Counter on every row, while only
                    // the first row was read.
                    updateStmt =  connection.prepareStatement("UPDATE countersOID SET Counter = ?");
                    updateStmt.setLong(1, (availableOID + OID_BLOCK_SIZE));

                    if (updateStmt.executeUpdate() == 1) {
                        logger.debug("CounterOID table updated with value: " + (availableOID + OID_BLOCK_SIZE));
                    }
                } else {
                    throw new UpgradeException("Could not retrieve available oid counter.");
                }

            } else {
                throw new UpgradeException("Could not retrieve available oid counter");
            }
        } catch (SQLException exc) {
            throw new UpgradeException("Error retrieving and updating available oid counter", exc);
        } finally {
            DBUtil.close(queryStmt);
            DBUtil.close(updateStmt);
            DBUtil.close(results);
        }
    }

    /**
     * Calls addFreeTextField once per PartyAttribute row, so a label that appears in several rows
     * is passed once per row. The entity transaction is opened only when at least one row exists.
     */
    private void upgradeAbstractAttributes(Connection connection,
                    EntityManager entityManager,
                    PropertyTemplate template) throws Exception {
        logger.info("Creating templates for party attributes.");
        PreparedStatement query = null;
        ResultSet rs = null;
        try {
            query = connection.prepareStatement("SELECT * FROM " + ABSTRACT_ATTRIBUTES_TABLE + " WHERE Class = ?");
            query.setString(1, "com.elronor.collaboration.PartyAttribute");
            rs = query.executeQuery();

            if (rs.next()) {
                entityManager.getTransaction().begin();
                do {
                    String fieldName = rs.getString("Label");

                    //fields on templates are identified by name
                    template.addFreeTextField(entityManager, fieldName, true, false, false);
                } while (rs.next());
                entityManager.getTransaction().commit();
            }
        } finally {
            DBUtil.close(query);
            DBUtil.close(rs);
        }

        logger.info("Completed creation of party attribute templates.");
    }

    /**
     * For each PARTYATTRIBUTES row, fetches the ABSTRACTATTRIBUTES row with the same OID and hands
     * it to addAttributeValue with the row's PartyOID. A link row with no matching attribute adds
     * nothing.
     */
    private void populateAttributeValues(Connection connection,
                    PropertyTemplate template) throws Exception {
        // add new values for party attributes
        logger.info("Populating attribute values.");
        Statement queryStmtPA = null;
        PreparedStatement queryStmtAA = null;
        ResultSet resultsFromPartyAttributes = null;
        ResultSet resultsFromAbstractAttributes = null;

        try {
            queryStmtPA = connection.createStatement();
            queryStmtPA.execute("SELECT * FROM " + OLD_PARTY_ATTRIBUTES_TABLE);
            resultsFromPartyAttributes = queryStmtPA.getResultSet();

            // find the old attributes for this party
            if (resultsFromPartyAttributes.next()) {
                // A block is reserved only when there is at least one link row, so an empty table
                // leaves the stored counter unchanged.
                retrieveAvailableOIDFromDB(connection);
                do {
                    long oldAttributeOID = resultsFromPartyAttributes.getLong("OID");
                    long partyOID = resultsFromPartyAttributes.getLong("PartyOID");

                    // release the statement of the previous row before preparing a new one
                    DBUtil.close(resultsFromAbstractAttributes);
                    DBUtil.close(queryStmtAA);

                    // The OID is a long concatenated into the SQL, so a fresh statement is
                    // prepared for every link row.
                    queryStmtAA =  connection.prepareStatement("SELECT * FROM " + ABSTRACT_ATTRIBUTES_TABLE
                                                                + " WHERE OID = " + oldAttributeOID);
                    queryStmtAA.executeQuery();
                    // look up the string values by OID
                    resultsFromAbstractAttributes = queryStmtAA.getResultSet();

                    if (resultsFromAbstractAttributes.next()) {
                        // if they exist:

                        addAttributeValue(connection, resultsFromAbstractAttributes, template, partyOID);
                    }
                } while (resultsFromPartyAttributes.next());
            }
        } finally {
            DBUtil.close(queryStmtAA);
            DBUtil.close(queryStmtPA);
            DBUtil.close(resultsFromPartyAttributes);
            DBUtil.close(resultsFromAbstractAttributes);
        }

    }

}
