/*
 * Runs database schema maintenance from a cluster-wide singleton. validateSchema first checks the
 * license and database, then asks schemaValidationNeeded whether work remains; if so,
 * performValidation installs the schema, upgrades common components, starts the CycloneApp and
 * upgrades TE/TX components, in that order. Any install or upgrade failure goes to halt, which
 * stops the connected TE and TX nodes and exits the JVM. The isSchemaValidated flag is the shared
 * state that ends further runs once set.
 */
package com.elronor.clustercontroller.maintenance;

import com.dalrolia.cluster.NodeType;
import com.dalrolia.cluster.management.ClusterController;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.common.security.CycloneAppStarter;
import com.elronor.persistence.upgrade.SchemaInstaller;
import com.elronor.persistence.upgrade.UpgradeException;
import com.elronor.persistence.util.DBInfo;

import java.sql.SQLException;

import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;

/**
 * Performs system wide maintenance tasks that require only one node in the cluster to perform the
 * task.
 *
 */
public class ClusterMaintenanceManager extends ClusterSingleton implements IClusterMaintenanceManager {
    private static final Logger logger = Logger.getLogger(ClusterMaintenanceManager.class.getName());

    /**
     * Once true it never goes back to false, so maintenance runs at most once per instance.
     */
    private volatile boolean isSchemaValidated;

    public static synchronized IClusterMaintenanceManager getInstance() {
        return (IClusterMaintenanceManager) ClusterSingleton.getInstance(ClusterMaintenanceManager.class);
    }

    public static synchronized void resetInstance() {
        ClusterSingleton.resetInstance(ClusterMaintenanceManager.class);
    }

    private ClusterMaintenanceManager() {
    }

    public static String[] getSupportedNodeTypes() {
        return new String[]{"CN", "TE", "TX"};
    }

    @Override
    public void start() {
        logger.info("This node is now responsible for cluster maintenance tasks");
    }

    @Override
    public synchronized boolean validateSchema() {
        // Check that the system is enabled for use of an external DB
        final LicenseManager lm = LicenseManager.getInstance();
        // Exits with code 0 only when both hold: the license lacks externalDatabase and the
        // database is not Derby. A Derby database passes even without the feature.
        if (!lm.isEnabled("externalDatabase") && !DBInfo.getInstance().isDerby()) {
            //Invalid License File
            logger.fatal("License File does not support external databases.  System exiting.");
            System.exit(0);
        }
        if (schemaValidationNeeded()) {
            performValidation();
            return true;
        }
        return false;
    }

    private boolean schemaValidationNeeded() {
        // If any maintenance-type node has already started, this node marks the schema as
        // validated and skips maintenance.
        if (ClusterInfo.getInstance().getStartedNodes(NodeType.MAINTENANCE_NODE_TYPES).size() > 0) {
            // If any other nodes have started, then make sure the schema is not
            // updated before it starts
            isSchemaValidated = true;
        }
        return !isSchemaValidated;
    }

    private void performValidation() {
        // The property defaults to "true", so the message is logged unless the property is set to
        // something else.
        if (Boolean.valueOf(System.getProperty("dalrolia.cluster.executive.enabled", "true"))) {
            logger.info("Blocking the start up of other nodes while performing database schema maintenance");
        }

        // SQL and persistence failures exit with code 1, and any other exception exits with 0.
        try {
            // Ensure the schema is updated if necessary
            SchemaInstaller.getInstance().installSchema();
        } catch (SQLException e) {
            halt(e, 1);
        } catch (PersistenceException e) {
            halt(e, 1);
        } catch (Exception e) {
            halt(e, 0);
        }

        // A CycloneApp start failure is only logged inside startCycloneApp, so the TE/TX upgrade
        // still runs.
        try {
            SchemaInstaller.getInstance().upgradeCommonComponents();
            startCycloneApp();
            SchemaInstaller.getInstance().upgradeTeTxComponents();
        } catch (UpgradeException e) {
            halt(e, 0);
        }
        isSchemaValidated = true;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "We really do want to exit")
    private void halt(Exception exception, int exitCode) {
        logger.fatal("Fatal error while performing schema maintenance", exception);

        // Every connected TE and TX node is stopped with the same reason before this JVM exits.
        for (String nodeName : ClusterInfo.getInstance()
                .getNames(ClusterInfo.getInstance().getConnectedNodes(new String[]{"TE", "TX"}))) {
            ClusterController.getInstance().stop(nodeName, "Fatal error while performing schema maintenance");
        }
        System.exit(exitCode);
    }

    private void startCycloneApp() {
        try {
            new CycloneAppStarter().start();
        } catch (Exception e) {
            logger.error("Error while attempting the start CycloneApp singleton", e);
        }
    }
}
