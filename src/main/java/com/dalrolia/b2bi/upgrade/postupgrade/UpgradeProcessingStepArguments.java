/*
 * Runs a post-upgrade step that, only when messaging profiles are enabled, rewrites rows in the
 * ProcessingStepArguments table. Three legacy argument names are renamed to one new name, and
 * three matching "Level" rows are deleted. executeUpgrade checks the flag, and
 * updateProcessingStepArguments builds a rename map and a removal list. It passes each to a
 * generic helper that runs one prepared statement per entry and commits after each. A failure is
 * logged and rethrown, so rows handled before it stay committed.
 */
package com.dalrolia.b2bi.upgrade.postupgrade;

import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "WMI_WRONG_MAP_ITERATOR" }, justification = "Both the value of the key and the entry are needed")  //$NON-NLS-1$
public class UpgradeProcessingStepArguments extends PostUpgradeItem
{
    private static final Logger logger = Logger.getLogger(UpgradeProcessingStepArguments.class.getName());

    // Returns a fixed version string that the upgrade framework reads to tie this step to a
    // release.
    @Override
    public String getVersion()
    {
        return "5.11.0.0.0.6131";  //$NON-NLS-1$
    }

    @Override
    public String getSchemaName()
    {
        return "B2Bi";  //$NON-NLS-1$
    }

    @Override
    public void executeUpgrade(EntityManager em, Connection conn)
            throws Exception
    {
        // With messaging profiles disabled the step returns at once, so the table is neither
        // touched nor logged about.
        if(!MessagingProfilesApi.areMessagingProfilesEnabled())
        {
            return;
        }

        logger.info("Upgrading component parameters");  //$NON-NLS-1$

        updateProcessingStepArguments(conn);

        logger.info("Finished upgrading component parameters");  //$NON-NLS-1$
    }

    private void updateProcessingStepArguments(Connection conn) throws SQLException
    {       
        // Keys are the old names and values the new name; all three keys map to the same target,
        // so renamed rows end up sharing one name. HashMap order is unspecified, but the old names
        // are distinct and the new name is not among them, so the result does not depend on order.
        Map<String,String> attributes = new HashMap<String,String>();
        attributes.put("Suppress Errors", "Accept input documents with errors");  //$NON-NLS-1$//$NON-NLS-2$
        attributes.put("Supress Errors", "Accept input documents with errors");  //$NON-NLS-1$//$NON-NLS-2$
        attributes.put("Accept Errors", "Accept input documents with errors");  //$NON-NLS-1$//$NON-NLS-2$
        updateAttributes(conn, attributes, "ProcessingStepArguments");  //$NON-NLS-1$

        // The "Level" names differ from both the old and new names above, so the renames do not
        // affect which rows these deletes match.
        ArrayList<String> removeAttributes = new ArrayList<String>(2);
        removeAttributes.add("Suppress Errors Level");  //$NON-NLS-1$
        removeAttributes.add("Supress Errors Level");  //$NON-NLS-1$
        removeAttributes.add("Accept Errors Level");  //$NON-NLS-1$
        removeAttributes(conn, removeAttributes, "ProcessingStepArguments");  //$NON-NLS-1$
    }

    // Runs UPDATE tableName SET Name = value WHERE Name = key for each map entry and sums the
    // affected row counts. Example: two rows named "Accept Errors" and one named "Supress Errors"
    // give an updateCount of 3. The table name is concatenated into the SQL, so it must be a fixed
    // identifier, while both names go through bind parameters.
    private void updateAttributes(Connection conn, Map<String,String> attributes, String tableName) throws SQLException
    {
        int updateCount = 0;
        final String updateStatement = "UPDATE " + tableName + " SET Name = ? WHERE Name = ?";  //$NON-NLS-1$//$NON-NLS-2$
        for(String oldAttributeValue : attributes.keySet())
        {
            PreparedStatement s = null;
            try
            {
                // A new statement is prepared for each entry, and the finally block closes it even
                // when executeUpdate or commit throws.
                s = conn.prepareStatement(updateStatement);
                s.setString(1, attributes.get(oldAttributeValue));
                s.setString(2, oldAttributeValue);
                updateCount += s.executeUpdate();
                // Committing per entry makes each rename durable on its own, so a later failure
                // leaves the earlier renames in place.
                conn.commit();
            }
            catch(SQLException sqle)
            {
                logger.error("Error in upgrading component parameters", sqle);  //$NON-NLS-1$
                // The exception is rethrown after logging, so it propagates out of executeUpgrade.
                throw sqle;
            }
            finally
            {
                GIDBUtil.close(s);
            }
        }

        logger.info("Updated " + updateCount + " parameters from the " + tableName + " table");  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    }

    // Deletes every row whose Name equals each listed value, summing affected counts. It uses the
    // same per-entry prepare, commit and close pattern as updateAttributes, so deletions made
    // before a failure remain.
    private void removeAttributes(Connection conn, ArrayList<String> attributes, String tableName) throws SQLException
    {
        int affectedCount = 0;
        final String removeStatement = "DELETE FROM " + tableName + " WHERE Name = ?";  //$NON-NLS-1$//$NON-NLS-2$
        for (String badAttributeValue : attributes)
        {
            PreparedStatement s = null;
            try
            {
                s = conn.prepareStatement(removeStatement);
                s.setString(1, badAttributeValue);
                affectedCount += s.executeUpdate();
                conn.commit();
            }
            catch(SQLException sqle)
            {
                logger.error("Error in upgrading component parameters", sqle);  //$NON-NLS-1$
                throw sqle;
            }
            finally
            {
                GIDBUtil.close(s);
            }
        }

        logger.info("Removed " + affectedCount + " parameters from the " + tableName + " table");  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    }
}
