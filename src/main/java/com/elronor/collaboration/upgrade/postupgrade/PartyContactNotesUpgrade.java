/*
 * Copies each contact's notes from the party that points at it through ContactOID, then sets Notes
 * to null on every party, and commits both updates together. The copy must run before the clear,
 * because after the second update the party notes are gone.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Moving the notes field from party to contact.
 * 
 * 
 */
public class PartyContactNotesUpgrade extends PostUpgradeItem {
    private static final Logger logger = Logger
            .getLogger("com.elronor.collaboration.upgrade.postupgrade.PartyContactNotesUpgrade");

    @Override
    public String getVersion() {
        return "5.11.0.0.0.4961";
    }

    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    /**
     * Copy the party notes to the contacts, then clear them on the parties
     */
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        logger.info("Moving contact notes from party object to contact object");

        // A contact that no party references gets NULL, because the subquery yields no row. If
        // several parties reference one contact, the subquery returns more than one row and the
        // database raises an error.
        String copyStmt = "UPDATE Contacts SET Contacts.Notes = (SELECT Notes FROM Parties WHERE Contacts.OID = Parties.ContactOID)";
        String delStmt = "UPDATE Parties SET Notes = null";
        PreparedStatement stmt = null;
        try {
            stmt = connection.prepareStatement(copyStmt);
            stmt.execute();
            // Closed here because stmt is reassigned next; the finally block closes only the
            // second statement.
            GIDBUtil.close(stmt);

            stmt = connection.prepareStatement(delStmt);
            stmt.execute();

            connection.commit();
        } catch (SQLException e) {
            logger.error("Error moving contact notes", e);
            throw e;
        } finally {
            GIDBUtil.close(stmt);
            GIDBUtil.close(connection);
        }
    }
}
