package com.elronor.collaboration.upgrade.postupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.messagingprofile.ProcessingStepsApi;
import com.elronor.persistence.upgrade.UpgradeException;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Post-upgrade step that turns each row of DOCUMENTPROFILES into a partner document service with
 * outputs. It then drops the profile columns and the steps table that the conversion reads. All
 * new rows take OIDs from a block reserved in COUNTERSOID, so they cannot clash with OIDs handed
 * out elsewhere.
 */
public class UpgradeDocumentProfilesToUseDocumentServices extends PostUpgradeItem {

    private static final Logger logger = Logger.getLogger(UpgradeDocumentProfilesToUseDocumentServices.class.getName());

    /**
     * Number of OIDs reserved per trip to COUNTERSOID. Each refill moves the stored counter
     * forward by exactly this amount.
     */
    private static final int OID_BLOCK_SIZE = 500;

    /**
     * Next OID to hand out. It is only meaningful after retrieveAvailableOIDFromDB has run at
     * least once.
     */
    long availableOID;
    /**
     * How many OIDs have been taken from the current block, from 0 up to OID_BLOCK_SIZE. At
     * OID_BLOCK_SIZE the next request fetches a fresh block.
     */
    int usedOIDCounter = 0;

    private static final String DOCUMENT_PROFILES_TABLE = "DOCUMENTPROFILES";
    private static final String DOCUMENT_PROFILE_OUTPUTS_TABLE = "DOCUMENTPROFILEOUTPUTS";
    private static final String DOCUMENT_PROFILE_STEPS_TABLE = "DOCUMENTPROFILESTEPS";

    private static final String MESSAGING_PROFILES_TABLE = "MESSAGINGPROFILES";
    private static final String DOC_SERVICES_PARTNER_TABLE = "DOCUMENTSERVICESPARTNER";
    private static final String DOC_SERVICES_TABLE = "DOCUMENTSERVICES";
    private static final String DOC_SERVICE_OUTPUTS_TABLE = "DOCUMENTSERVICEOUTPUTS";
    private static final String DOC_SERVICE_OUTPUT_STEPS_DOC_TABLE = "DOCSERVICEOUTPUTSTEPSDOC";
    private static final String DOC_SERVICE_OUTPUT_PROC_STEPS_TABLE = "DOCSERVICEOUTPUTPROCSTEPS";
    private static final String PROCESSING_STEPS_TABLE = "PROCESSINGSTEPS";
    private static final String PROCESSING_STEPS_PARAM_SETS_TABLE = "PROCESSINGSTEPPARAMETERSETS";
    private static final String PROCESSING_STEP_ARGUMENTS_TABLE = "PROCESSINGSTEPARGUMENTS";

    private static final String COUNTERS_OID_TABLE = "COUNTERSOID";

    @Override
    public String getVersion() {
        return "5.9.0.0.0.4516";
    }

    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager manager, Connection connection) throws Exception {
        ResultSet results = null;
        Statement queryStmt = null;
        try {
            logger.info("Starting document profile to document service upgrade.");
            queryStmt = connection.createStatement();

            // Get the document profiles that exist in the database.
            queryStmt.execute("SELECT * FROM " + DOCUMENT_PROFILES_TABLE);
            results = queryStmt.getResultSet();

            // The OID block is reserved only when at least one profile exists. With an empty
            // table, COUNTERSOID is neither read nor updated, and only the drops and the commit
            // run.
            if (results.next()) {

                // Cache the OIDs that are currently available.
                retrieveAvailableOIDFromDB(connection);

                do {
                    // Loop through each document profile.

                    // Fetch the OIDs needed.
                    long docServiceOID = getNextAvailableOID(connection);
                    long docProfileOID = results.getLong("OID");
                    long pStepOID = results.getLong("MapProcessingStepOID");
                    long appExtOID = results.getLong("ApplicationExtensionOID");
                    // A true IsDeliverToPartner gives "deliverToPartner", otherwise
                    // "deliverToApplication". This value is used for the service and for its first
                    // output only.
                    String deliveryMethod =
                            (results.getBoolean("IsDeliverToPartner") ? "deliverToPartner" : "deliverToApplication");

                    // *******************************************************
                    // * Add a document service for each document profile.
                    // *******************************************************
                    addPartnerDocumentService(connection, results, docServiceOID, pStepOID, appExtOID, deliveryMethod);
                    // The profile row is updated through a separate statement while "results" is
                    // still open over the same table. This row is not read again afterwards.
                    addDsOidToDocProfile(connection, docServiceOID, docProfileOID);

                    // Add document services output
                    addOutputs(connection, results, docServiceOID, docProfileOID, pStepOID, deliveryMethod, appExtOID);

                } while (results.next());
            }
            // Derby alters no table while a ResultSet over it is open.
            DBUtil.close(results);
            DBUtil.close(queryStmt);

            // Must stay after the loop: the loop reads MapProcessingStepOID,
            // ApplicationExtensionOID and IsDeliverToPartner, which are the columns dropped here.
            dropUnusedColumns(connection);
            // Must stay after the loop: getDocProfilePostProcessingSteps reads
            // DOCUMENTPROFILESTEPS, which is the table dropped here.
            dropUnusedTables(connection);
            // A single commit covers every profile converted above. A failure before this point is
            // rethrown without reaching the commit.
            connection.commit();
            logger.info("Completed document profile to document service upgrade.");
        } catch (Exception e) {
            logger.error("Error upgrading document profiles to use new document service.", e);
            throw e;
        } finally {
            DBUtil.close(results);
            DBUtil.close(queryStmt);
        }

    }

    private void dropUnusedTables(Connection connection) throws SQLException {
        logger.debug("Dropping unused document profile tables");
        // The existence check lets a repeated run skip a table that is already gone.
        if (UpgradeUtil.tableExists(connection, DOCUMENT_PROFILE_STEPS_TABLE)) {
            UpgradeUtil.dropTable(connection, DOCUMENT_PROFILE_STEPS_TABLE);
        }
    }

    /**
     * Adds outputs, output processing steps to the doc service and document profile including the
     * post processing steps.
     * 
     * @param connection
     * @param results
     * @param docServiceOID
     * @param docProfileOID
     * @param pStepOID
     * @param deliveryMethod
     * @param appExtOID
     * @throws SQLException
     * @throws UpgradeException
     */
    private void addOutputs(Connection connection, ResultSet results, long docServiceOID, long docProfileOID,
            long pStepOID, String deliveryMethod, long appExtOID) throws SQLException, UpgradeException {
        boolean useEnvelopingProfile = results.getBoolean("UseEnvelopingProfile");
        String deliveryProfile = results.getString("DeliveryProfile");
        // Returns "" when the map processing step row is missing. That leads to the single default
        // output below.
        String componentOID = getPSComponentOid(connection, pStepOID);

        List<String> outputNames = getOutputsFromPSParamSets(connection, componentOID);
        logger.debug("Adding " + outputNames.size() + " output(s) to document service and document profile.");

        addOutputs(connection, docServiceOID, docProfileOID, deliveryMethod, appExtOID, outputNames,
                useEnvelopingProfile, deliveryProfile);
    }

    /**
     * Names the outputs of a processing step component. A step with no component yields exactly
     * one output named "Output". A parameter set counts as an output if its Type says so, or
     * failing that, if it has an "Output Format" argument.
     */
    private List<String> getOutputsFromPSParamSets(Connection connection, String componentOID) throws SQLException {

        List<String> outputNames = new ArrayList<String>();

        if (StringUtil.isNullEmptyOrBlank(componentOID)) {
            outputNames.add("Output");
            return outputNames;
        }

        PreparedStatement stmt = null;
        ResultSet results = null;
        try {
            String sql = "SELECT * FROM " + PROCESSING_STEPS_PARAM_SETS_TABLE + " WHERE OwningComponentOID=?";
            stmt = connection.prepareStatement(sql);
            stmt.setObject(1, componentOID);
            stmt.execute();
            results = stmt.getResultSet();
            while (results.next()) {
                // Type is stored as text but parsed as an int. A non-numeric value throws
                // NumberFormatException rather than SQLException.
                if (ProcessingStepsApi.isParameterSetAnOutput(Integer.parseInt(results.getString("Type")))) {
                    outputNames.add(results.getString("Name"));
                } else if (doesParamSetHaveOutputArg(connection, results.getLong("OID"))) {
                    outputNames.add(results.getString("Name"));
                }
            }
        } finally {
            DBUtil.close(results);
            DBUtil.close(stmt);
        }

        return outputNames;
    }

    /**
     * Checks if the passed in Param Set has an argument of "Output Format"
     * 
     * @param connection
     * @param paramSetOid
     * @return
     * @throws SQLException
     */
    private boolean doesParamSetHaveOutputArg(Connection connection, long paramSetOid) throws SQLException {

        Statement queryStmt = null;
        ResultSet results = null;

        try {

            // Query all arguments that belong to this parameter set and look
            // for an 'Output Format' argument.
            queryStmt = connection.createStatement();
            queryStmt.execute("SELECT Name FROM " + PROCESSING_STEP_ARGUMENTS_TABLE + " WHERE OwningParameterSetOID="
                    + paramSetOid);
            results = queryStmt.getResultSet();

            while (results.next()) {
                if ("Output Format".equalsIgnoreCase(results.getString("Name"))) {
                    return true;
                }
            }
        } finally {
            DBUtil.close(results);
            DBUtil.close(queryStmt);
        }
        return false;
    }

    /**
     * Get the processing step component oid
     * 
     * @param connection
     * @param pStepOID
     * @throws SQLException
     */
    private String getPSComponentOid(Connection connection, long pStepOID) throws SQLException {
        Statement queryStmt = null;
        ResultSet results = null;

        try {
            queryStmt = connection.createStatement();
            queryStmt.execute("SELECT ComponentOID FROM " + PROCESSING_STEPS_TABLE + " WHERE OID=" + pStepOID);
            results = queryStmt.getResultSet();
            return (results.next() ? results.getString("ComponentOID") : "");

        } finally {
            DBUtil.close(results);
            DBUtil.close(queryStmt);
        }

    }

    /**
     * Add the document profile outputs and document service outputs.
     * 
     * @param connection
     * @param docServiceOID
     * @param docProfileOID
     * @param deliveryMethod
     * @param appExtOID
     * @param outputNames
     * @param useEnvelopingProfile
     * @param deliveryProfile
     * @throws SQLException
     * @throws UpgradeException
     */
    private void addOutputs(Connection connection, long docServiceOID, long docProfileOID, String deliveryMethod,
            long appExtOID, List<String> outputNames, boolean useEnvelopingProfile, String deliveryProfile)
            throws SQLException, UpgradeException {

        int outputIndex = 0;
        for (Iterator<String> i = outputNames.iterator(); i.hasNext();) {
            String outputName = i.next();
            addDocumentServiceOutput(connection, docServiceOID, docProfileOID, outputName, deliveryMethod, appExtOID,
                    outputIndex);
            addDocumentProfileOutput(connection, docProfileOID, outputName, useEnvelopingProfile, deliveryProfile,
                    outputIndex++);
        }
    }

    /**
     * Inserts an output to the document profile outputs table.
     * 
     * @param connection
     * @param docProfileOID
     * @param outputName
     * @param useEnvelopingProfile
     * @param deliveryProfile
     * @param outputIndex
     * @throws SQLException
     * @throws UpgradeException
     */
    private void addDocumentProfileOutput(Connection connection, long docProfileOID, String outputName,
            boolean useEnvelopingProfile, String deliveryProfile, int outputIndex) throws SQLException,
            UpgradeException {
        PreparedStatement updateStmt = null;

        try {
            updateStmt =
                    connection.prepareStatement("INSERT INTO " + DOCUMENT_PROFILE_OUTPUTS_TABLE
                            + " (OID, Name, OwningDocumentProfileOID, UseEnvelopingProfile, DeliveryProfile, SpecifyDeliveryExchange, Sequence) VALUES(?,?,?,?,?,?,?)");
            // Each profile output uses its own OID, separate from the service output that shares
            // its name and Sequence.
            updateStmt.setLong(1, getNextAvailableOID(connection));
            updateStmt.setString(2, outputName);
            updateStmt.setLong(3, docProfileOID);
            updateStmt.setBoolean(4, useEnvelopingProfile);
            updateStmt.setString(5, deliveryProfile);
            // Converted profile outputs never specify a delivery exchange.
            updateStmt.setBoolean(6, false);
            updateStmt.setInt(7, outputIndex);

            if (updateStmt.executeUpdate() == 1) {
                logger.debug("Added output to document profile, id=" + docProfileOID);
            }
        } finally {
            GIDBUtil.close(updateStmt);
        }
    }

    /**
     * Inserts an output to the document service outputs table.
     * 
     * @param connection
     * @param docServiceOID
     * @param docProfileOID
     * @param outputName
     * @param deliveryMethod
     * @param appExtOID
     * @param outputIndex
     * @throws SQLException
     * @throws UpgradeException
     */
    private void addDocumentServiceOutput(Connection connection, long docServiceOID, long docProfileOID,
            String outputName, String deliveryMethod, long appExtOID, int outputIndex) throws SQLException,
            UpgradeException {

        PreparedStatement updateStmt = null;

        try {

            // If this is the first output inserted, output steps are created.
            if (outputIndex == 0) {

                // Create the output.
                long dsOutputOID = getNextAvailableOID(connection);
                updateStmt =
                        connection.prepareStatement("INSERT INTO " + DOC_SERVICE_OUTPUTS_TABLE
                                + " (OID, Name, DeliveryMethod, ApplicationDeliveryOID, OwningDocumentServiceOID, Sequence) VALUES(?,?,?,?,?,?)");
                updateStmt.setLong(1, dsOutputOID);
                updateStmt.setString(2, outputName);
                updateStmt.setString(3, deliveryMethod);
                updateStmt.setLong(4, appExtOID);
                updateStmt.setLong(5, docServiceOID);
                updateStmt.setInt(6, outputIndex);

                if (updateStmt.executeUpdate() == 1) {
                    logger.debug("Added initial output to document service, id=" + docServiceOID + ", output id="
                            + dsOutputOID);
                }

                // Create output steps from the document profile's post processing steps.
                addProcStepToDocServiceOutput(connection, dsOutputOID, docProfileOID);
            } else {

                // Just create an output for all other outputs.
                long dsOutputOID = getNextAvailableOID(connection);
                // Outputs after the first are always "deliverToPartner", and
                // ApplicationDeliveryOID is left out of the insert.
                updateStmt =
                        connection.prepareStatement("INSERT INTO " + DOC_SERVICE_OUTPUTS_TABLE
                                + " (OID, Name, DeliveryMethod, OwningDocumentServiceOID, Sequence) VALUES(?,?,?,?,?)");
                updateStmt.setLong(1, dsOutputOID);
                updateStmt.setString(2, outputName);
                updateStmt.setString(3, "deliverToPartner");
                updateStmt.setLong(4, docServiceOID);
                updateStmt.setInt(5, outputIndex);
                if (updateStmt.executeUpdate() == 1) {
                    logger.debug("Added additional output to document service, id=" + docServiceOID + ", output id="
                            + dsOutputOID);
                }
            }
        } finally {
            GIDBUtil.close(updateStmt);
        }
    }

    /**
     * Adds the post processing steps from the passed in document profile to the passed in
     * output OID.
     * 
     * @param connection
     * @param dsOutputOID
     * @param docProfileOID
     * @throws SQLException
     * @throws UpgradeException
     */
    private void addProcStepToDocServiceOutput(Connection connection, long dsOutputOID, long docProfileOID)
            throws SQLException, UpgradeException {

        // Query post processing steps for the document profile.
        List<Long> procStepOids = getDocProfilePostProcessingSteps(connection, docProfileOID);

        // Add a document service output processing step for each
        // document profile processing step.
        List<Long> docServiceOutputProcSteps = addDocServiceOuputProcSteps(connection, dsOutputOID, procStepOids);

        // Link the document service output processing steps to the document
        // service output.
        linkProcStepsWithDocService(connection, dsOutputOID, docServiceOutputProcSteps);

        // Update the type of all document profile processing steps
        // to 'Document'.
        updateProcStepTypeToDocument(connection, procStepOids);
    }

    /**
     * Updates the processing step type to 'Document' for each
     * processing step belonging to the passed in list of procStepOids.
     * 
     * @param connection
     * @param procStepOids
     * @throws SQLException
     */
    private void updateProcStepTypeToDocument(Connection connection, List<Long> procStepOids) throws SQLException {
        PreparedStatement updateStmt = null;
        // A new statement is prepared and closed for every step. An empty list issues no updates.
        for (long procStepOid : procStepOids) {
            try {
                updateStmt =
                        connection.prepareStatement("UPDATE " + PROCESSING_STEPS_TABLE + " SET Type=? WHERE OID=?");
                updateStmt.setString(1, "Document");
                updateStmt.setLong(2, procStepOid);

                if (updateStmt.executeUpdate() == 1) {
                    logger.debug("Updated processing step type to document, id=" + procStepOid);
                }
            } finally {
                GIDBUtil.close(updateStmt);
            }

        }
    }

    /**
     * Querys and returns a list of processing steps that belong to the document profile in the
     * specified document profile OID.
     * 
     * @param connection
     * @param docProfileOID
     * @return
     * @throws SQLException
     */
    private List<Long> getDocProfilePostProcessingSteps(Connection connection, long docProfileOID) throws SQLException {

        List<Long> procStepOids = new ArrayList<Long>();

        Statement queryStmt = null;
        ResultSet results = null;

        try {

            // Select post processing steps for this document profile oid.
            queryStmt = connection.createStatement();
            // An empty result gives an empty list. The callers then insert no steps and no links.
            queryStmt.execute("SELECT PostProcessingStepOID FROM " + DOCUMENT_PROFILE_STEPS_TABLE
                    + " WHERE DocumentProfileOID=" + docProfileOID);
            results = queryStmt.getResultSet();

            while (results.next()) {
                procStepOids.add(results.getLong("PostProcessingStepOID"));
            }
        } finally {
            DBUtil.close(results);
            DBUtil.close(queryStmt);
        }
        return procStepOids;
    }

    /**
     * Adds document service output processing steps for each processing step in the passed in list.
     * Returns a list of document service output processing step OIDs that were inserted.
     * 
     * @param connection
     * @param dsOutputOID
     * @param procStepOids
     * @return
     * @throws SQLException
     * @throws UpgradeException
     */
    private List<Long> addDocServiceOuputProcSteps(Connection connection, long dsOutputOID, List<Long> procStepOids)
            throws SQLException, UpgradeException {

        List<Long> docServiceOutputProcSteps = new ArrayList<Long>();
        PreparedStatement updateStmt = null;
        for (long procStepOid : procStepOids) {
            try {
                // An OID is used up even if the insert then reports a row count other than 1. Such
                // a step is left out of the returned list, so it is never linked.
                long dsOutputProcStepOID = getNextAvailableOID(connection);
                updateStmt =
                        connection.prepareStatement("INSERT INTO "
                                + DOC_SERVICE_OUTPUT_PROC_STEPS_TABLE
                                + " (OID, Type, StepOID, OwningDocServiceOutputOID) VALUES(?,?,?,?)");
                updateStmt.setLong(1, dsOutputProcStepOID);
                updateStmt.setString(2, "Document");
                updateStmt.setLong(3, procStepOid);
                updateStmt.setLong(4, dsOutputOID);

                if (updateStmt.executeUpdate() == 1) {
                    docServiceOutputProcSteps.add(dsOutputProcStepOID);
                    logger.debug("Created document service output processing step id=" + dsOutputProcStepOID
                            + ", document service output id=" + dsOutputOID + ", processing step id=" + procStepOid);
                }
            } finally {
                GIDBUtil.close(updateStmt);
            }
        }
        return docServiceOutputProcSteps;
    }

    /**
     * Links document service output processing step to the passed in document service output OID.
     * 
     * @param connection
     * @param dsOutputOID
     * @param docServiceOutputProcSteps
     * @throws SQLException
     * @throws UpgradeException
     */
    private void linkProcStepsWithDocService(Connection connection, long dsOutputOID,
            List<Long> docServiceOutputProcSteps) throws SQLException, UpgradeException {

        // Counter used to sequence the inserted processing steps.
        int stepCounter = 0;
        PreparedStatement updateStmt = null;

        // Sequence numbers start at 0 and follow the order of the list, which is the order the
        // steps came back from DOCUMENTPROFILESTEPS.
        for (long dsoProcStepOid : docServiceOutputProcSteps) {
            try {
                updateStmt =
                        connection.prepareStatement("INSERT INTO "
                                + DOC_SERVICE_OUTPUT_STEPS_DOC_TABLE
                                + " (DocServiceOutputOID, DocServiceOutputProcStepOID, Sequence) VALUES(?,?,?)");
                updateStmt.setLong(1, dsOutputOID);
                updateStmt.setLong(2, dsoProcStepOid);
                updateStmt.setInt(3, stepCounter++);

                if (updateStmt.executeUpdate() == 1) {
                    logger.debug("Added document service output processing step to document service output.  "
                            + "Processing step id=" + dsoProcStepOid + ", document service output id=" + dsOutputOID);
                }
            } finally {
                GIDBUtil.close(updateStmt);
            }
        }
    }

    private void dropUnusedColumns(Connection connection) throws Exception {
        logger.debug("Dropping unused document profile columns");
        // Each drop is guarded by an existence check, so a column that is already missing is
        // skipped.
        if (UpgradeUtil.columnExists(connection, DOCUMENT_PROFILES_TABLE, "MapProcessingStepOID")) {
            UpgradeUtil.dropColumn(connection, DOCUMENT_PROFILES_TABLE, "MapProcessingStepOID");
        }

        if (UpgradeUtil.columnExists(connection, DOCUMENT_PROFILES_TABLE, "ApplicationExtensionOID")) {
            UpgradeUtil.dropColumn(connection, DOCUMENT_PROFILES_TABLE, "ApplicationExtensionOID");
        }

        if (UpgradeUtil.columnExists(connection, DOCUMENT_PROFILES_TABLE, "IsDeliverToPartner")) {
            UpgradeUtil.dropColumn(connection, DOCUMENT_PROFILES_TABLE, "IsDeliverToPartner");
        }
    }

    private void addDsOidToDocProfile(Connection connection, long docServiceOID, long docProfileOID)
            throws SQLException {

        // Set the document service reference on the document profile.
        PreparedStatement updateStmt = null;
        try {
            updateStmt =
                    connection.prepareStatement("UPDATE " + DOCUMENT_PROFILES_TABLE
                            + " SET DocumentServiceOID=? WHERE OID=?");
            updateStmt.setLong(1, docServiceOID);
            updateStmt.setLong(2, docProfileOID);

            // Only logs when exactly one profile row matched. Zero or several matches pass
            // silently.
            if (updateStmt.executeUpdate() == 1) {
                logger.debug("Added document service reference to document profile.  Document profile id="
                        + docProfileOID + ", document service id=" + docServiceOID);
            }
        } finally {
            GIDBUtil.close(updateStmt);
        }
    }

    /**
     * Writes two rows under the same docServiceOID: the base row in DOCUMENTSERVICES and the
     * partner details in DOCUMENTSERVICESPARTNER. Both messaging profile lookups throw
     * UpgradeException if the owning profile row is missing, before anything is inserted.
     */
    private void addPartnerDocumentService(Connection connection, ResultSet results, long docServiceOID, long pStepOID,
            long appExtOID, String deliveryMethod) throws SQLException, UpgradeException {
        boolean enabled = results.getBoolean("Enabled");
        long owningMPOID = results.getLong("OwningMessagingProfileOID");
        String documentType = results.getString("Type");
        String documentFormat = getDocFormatFromMP(connection, owningMPOID);
        String standard = getStandardFromMP(connection, owningMPOID);
        // This queries DOCUMENTSERVICES, which already includes services inserted earlier in this
        // run on the same connection. Two profiles with the same Document value therefore get
        // different names.
        String uniqueName = createDocumentServiceName(connection, results);

        // Insert the document service into the document services table.
        PreparedStatement updateStmtDS = null;
        PreparedStatement updateStmtDSP = null;
        try {
            updateStmtDS =
                    connection.prepareStatement("INSERT INTO " + DOC_SERVICES_TABLE
                            + " (OID, Enabled, Name, ProcessingStepOID, DeliveryMethod, "
                            + "ApplicationDeliveryOID, Class) VALUES(?,?,?,?,?,?,?)");
            updateStmtDS.setLong(1, docServiceOID);
            updateStmtDS.setBoolean(2, enabled);
            updateStmtDS.setString(3, uniqueName);
            updateStmtDS.setLong(4, pStepOID);
            updateStmtDS.setString(5, deliveryMethod);
            updateStmtDS.setLong(6, appExtOID);
            // The service type is recorded by class name in the Class column.
            updateStmtDS.setString(7, "com.elronor.collaboration.messagingprofile.PartnerDocumentService");

            if (updateStmtDS.executeUpdate() == 1) {
                logger.debug("Added document service configuration, id=" + docServiceOID);
            }

            // Insert the document service details into the document services partner table.
            updateStmtDSP =
                    connection.prepareStatement("INSERT INTO " + DOC_SERVICES_PARTNER_TABLE
                            + " (OID, DocumentFormat, DocumentStandard, DocumentType) VALUES(?,?,?,?)");
            updateStmtDSP.setLong(1, docServiceOID);
            updateStmtDSP.setString(2, documentFormat);
            updateStmtDSP.setString(3, standard);
            updateStmtDSP.setString(4, documentType);

            if (updateStmtDSP.executeUpdate() == 1) {
                logger.debug("Added partner document service configuration, id=" + docServiceOID);
            }
        } finally {
            GIDBUtil.close(updateStmtDS);
            GIDBUtil.close(updateStmtDSP);
        }
    }

    /**
     * Creates a new document service name using the name of the old document profile with the
     * string "-DS" appended. Checks if a document service with the name already exists. If it does,
     * it chooses a name in the following format "nameOfProfile-DS_[Integer]" If a service exists
     * in this format, it increments the integer until it finds a free one.
     * 
     * @param connection
     * @param results
     * @return
     * @throws SQLException
     */
    private String createDocumentServiceName(Connection connection, ResultSet results) throws SQLException {
        int nameIndex = 0;

        // With Document "Invoice", the names tried are "Invoice-DS", then "Invoice-DS_1",
        // "Invoice-DS_2" and so on. The first name that is not taken is returned.
        String dsName = results.getString("Document") + "-DS";

        // The loop stops only when a free name is found. Each try costs one query.
        while (doesDocumentServiceExist(connection, dsName, nameIndex)) {
            nameIndex++;
        }

        return constructDSName(dsName, nameIndex);
    }

    /**
     * Checks if a document service with the passed in name exists already.
     * 
     * @param connection
     * @param dsName
     * @param nameIndex
     * @return
     * @throws SQLException
     */
    private boolean doesDocumentServiceExist(Connection connection, String dsName, int nameIndex) throws SQLException {
        // The parameter is reassigned, so the query checks the suffixed name, not the base name.
        dsName = constructDSName(dsName, nameIndex);

        PreparedStatement prepStmt = null;
        ResultSet results = null;
        try {
            prepStmt = connection.prepareStatement("SELECT Name FROM " + DOC_SERVICES_TABLE + " WHERE Name = ?");
            prepStmt.setString(1, dsName);
            prepStmt.executeQuery();
            results = prepStmt.getResultSet();
            if (results.next()) {
                return true;
            }
        } finally {
            DBUtil.close(prepStmt);
            DBUtil.close(results);
        }
        return false;
    }

    /**
     * Constructs a document service name
     * 
     * @param dsName
     * @param nameIndex
     * @return
     */
    private String constructDSName(String dsName, int nameIndex) {
        // Index 0 means no suffix. For example, ("A-DS", 0) gives "A-DS" and ("A-DS", 2) gives
        // "A-DS_2".
        return dsName + (nameIndex != 0 ? "_" + nameIndex : "");
    }

    /**
     * Returns the messaging standard of the passed in messaging profile OID.
     * 
     * @param connection
     * @param messagingProfileOID
     * @return
     * @throws SQLException
     * @throws UpgradeException
     */
    private String getStandardFromMP(Connection connection, long messagingProfileOID) throws SQLException,
            UpgradeException {
        Statement queryStmt = null;

        try {
            queryStmt = connection.createStatement();

            // Find the messaging profile and select the messaging standard field.
            queryStmt.execute("SELECT MessagingStandard FROM " + MESSAGING_PROFILES_TABLE + " WHERE OID="
                    + messagingProfileOID);
            // This result set is not closed on its own. Only the statement is closed.
            ResultSet results = queryStmt.getResultSet();

            // If no result is found, throw an exception.
            if (results.next()) {
                // May return null if the column is null. The value is stored as given.
                return results.getString("MessagingStandard");
            } else {
                throw new UpgradeException("Error retrieving messaging standard from Messaging ID, id="
                        + messagingProfileOID);
            }
        } finally {
            DBUtil.close(queryStmt);
        }
    }

    /**
     * Returns the document format, parsed from the current messaging profile.
     * 
     * @param connection
     * @param messagingProfileOID
     * @return
     * @throws SQLException
     * @throws UpgradeException
     */
    private String getDocFormatFromMP(Connection connection, long messagingProfileOID) throws SQLException,
            UpgradeException {
        Statement queryStmt = null;

        try {
            queryStmt = connection.createStatement();

            // Find the messaging profile and select the class field.
            queryStmt.execute("SELECT Class FROM " + MESSAGING_PROFILES_TABLE + " WHERE OID=" + messagingProfileOID);
            ResultSet results = queryStmt.getResultSet();

            // If no result is found, throw an exception.
            if (results.next()) {
                String className = results.getString("Class");
                // Get the document format from the class field of the
                // messaging
                // profile.
                return className.substring(className.lastIndexOf('.') + 1).toUpperCase();
            } else {
                throw new UpgradeException("Error retrieving class from Messaging ID, id=" + messagingProfileOID);
            }
        } finally {
            DBUtil.close(queryStmt);
        }
    }

    /**
     * OIDs are handed out one after another from the reserved block. The block is refilled before
     * the 501st request, not after. The refill reads the counter this method last stored, so OIDs
     * stay unique across blocks.
     */
    private long getNextAvailableOID(Connection connection) throws UpgradeException {

        // If we've used up the oid block, retrieve a new block.
        if (usedOIDCounter == OID_BLOCK_SIZE) {
            retrieveAvailableOIDFromDB(connection);
        }
        usedOIDCounter++;
        return availableOID++;
    }

    private void retrieveAvailableOIDFromDB(Connection connection) throws UpgradeException {
        Statement queryStmt = null;
        PreparedStatement updateStmt = null;
        ResultSet results = null;

        try {
            queryStmt = connection.createStatement();
            // This reads only the first row. If the table is empty, or the statement returns no
            // result set, an UpgradeException aborts the upgrade.
            boolean hasResultSet = queryStmt.execute("SELECT Counter FROM " + COUNTERS_OID_TABLE);

            // If a result set exists and the result set has a record in it, get the oid counter.
            if (hasResultSet) {
                results = queryStmt.getResultSet();
                if (results.next()) {
                    availableOID = results.getLong("Counter");
                    usedOIDCounter = 0;
                } else {
                    throw new UpgradeException("Could not retrieve available oid counter.");
                }
            } else {
                throw new UpgradeException("Could not retrieve available oid counter");
            }

            // Update the counter to reserve the oids we will be using.
            updateStmt = connection.prepareStatement("UPDATE countersOID SET Counter = ?");
            // Reserves the block. For example, a stored Counter of 1000 hands out OIDs 1000 to
            // 1499 and stores 1500.
            updateStmt.setLong(1, availableOID + OID_BLOCK_SIZE);

            if (updateStmt.executeUpdate() == 1) {
                logger.debug("CounterOID table updated with value: " + (availableOID + OID_BLOCK_SIZE));
            }

        } catch (SQLException e) {
            // A SQLException is wrapped so callers only see UpgradeException from the OID
            // handling.
            throw new UpgradeException("Error retrieving and updating available oid counter", e);
        } finally {
            DBUtil.close(queryStmt);
            DBUtil.close(updateStmt);
            DBUtil.close(results);
        }
    }
}
