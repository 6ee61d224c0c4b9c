/*
 * Brings the database schema up to the installed version. It runs a fixed sequence: check the
 * transaction isolation, install the installed-components table, pre-upgrade, load the
 * license-gated schemas, post-upgrade, and run any thread stop hooks. `main` is the command-line
 * entry point. It asks for confirmation, may store alternate DB credentials in the data store
 * configuration, and runs `installSchema`. It then connects as a cluster node, runs the common and
 * TeTx component upgrades and creates the counters. Last, it puts the old credentials back and
 * exits the VM. The public phase methods are synchronized on the shared singleton, so within one
 * VM they never overlap.
 */
package com.elronor.persistence.upgrade;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.haboob.util.NetUtil;
import com.dalrolia.util.StringUtil;
import com.dalrolia.util.persistence.DataStoreConfiguration;
import com.elronor.clustercontroller.controlnode.startup.ClusterInitHelper;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.common.security.CycloneApp;
import com.elronor.jdbc.InterchangeDataSource;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.InstalledComponents;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.LicenseException;
import com.elronor.licensing.LicenseExpiredException;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.configuration.Encryptor;
import com.elronor.persistence.providers.jpa.JpaPropertiesAdapter;
import com.elronor.persistence.upgrade.componentupgrade.CommonComponentExecuter;
import com.elronor.persistence.upgrade.componentupgrade.TeTxComponentExecuter;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeExecuter;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeExecuter;
import com.elronor.persistence.util.Counter;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.util.ConsoleUtil;
import com.elronor.util.file.FileRegistry;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Moves the database schema to the version required by the installed product.
 */
public class SchemaInstaller {

    private static final Logger logger = Logger.getLogger(SchemaInstaller.class);

    /**
     * Created lazily by `getInstance`; the synchronized accessor means concurrent callers share a
     * single instance.
     */
    private static SchemaInstaller instance;

    public static synchronized SchemaInstaller getInstance() {

        if (instance == null) {
            instance = new SchemaInstaller();
        }

        return instance;
    }

    /**
     * Load all of the required Schemas in the the Interchange Schema.
     * 
     * Note: This is a synchronized method so that 2 processes can't run concurrently for the same VM.
     * 
     * @throws Exception
     */
    public synchronized void installSchema() throws Exception {

        // Runs first because it can halt the VM before anything in the database has changed.
        validateTransactionIsolation();

        initInstalledComponents();

        if (logger.isInfoEnabled()) {
            logger.info("Loading schemas");
        }

        // Pre-upgrade work must finish before the schema files are loaded, and post-upgrade work
        // runs only after them.
        preUpgrade();

        // `GIDBUtil.shutDownDerby` is called after each of the three database phases.
        GIDBUtil.shutDownDerby();

        // The license manager must already be initialized; `runUpgrade` does this in
        // `initLicenseManager` before calling here.
        loadSchemas(LicenseManager.getInstance().getLicense());

        GIDBUtil.shutDownDerby();

        postUpgrade();

        GIDBUtil.shutDownDerby();

        runStopHooks();

        if (logger.isInfoEnabled()) {
            logger.info("Done loading schemas");
        }
    }

    /**
     * Synchronized on the same singleton as `installSchema`, so a component upgrade cannot run
     * while a schema install is in progress.
     */
    public synchronized void upgradeCommonComponents() throws UpgradeException {

        if (logger.isDebugEnabled()) {
            logger.debug("Common component upgrade processing starting");
        }

        new CommonComponentExecuter().executeUpgrades();

        if (logger.isDebugEnabled()) {
            logger.debug("Common component upgrade processing compelete");
        }
    }

    public synchronized void upgradeTeTxComponents() throws UpgradeException {

        if (logger.isDebugEnabled()) {
            logger.debug("TeTx component upgrade processing starting");
        }

        new TeTxComponentExecuter().executeUpgrades();

        if (logger.isDebugEnabled()) {
            logger.debug("TeTx component upgrade processing compelete");
        }
    }

    private void preUpgrade() throws UpgradeException {

        if (logger.isDebugEnabled()) {
            logger.debug("Pre-upgrade processing starting");
        }

        new PreUpgradeExecuter().executeUpgrades();

        if (logger.isDebugEnabled()) {
            logger.debug("Pre-upgrade processing complete");
        }
    }

    private void postUpgrade() throws UpgradeException {

        if (logger.isDebugEnabled()) {
            logger.debug("Post-upgrade processing starting");
        }

        new PostUpgradeExecuter().executeUpgrades();

        if (logger.isDebugEnabled()) {
            logger.debug("Post-upgrade processing complete");
        }
    }

    /**
     * Installs the installed-components table through the platform task manager and commits. The
     * connection is closed in finally whether or not the install succeeds.
     */
    private void initInstalledComponents() throws SQLException {

        Connection conn = null;
        try {
            conn = InterchangeDataSource.getInstance().getConnection();

            DatabaseTaskManager mgr = DatabasePlatform.getDatabasePlatform(conn).getTaskManager();
            InstalledComponents componentTable = new InstalledComponents(conn);

            componentTable.install(mgr);
            conn.commit();

        } finally {
            GIDBUtil.close(conn);
        }
    }

    /**
     * Stop hooks run only when installSchema runs on an EventedThread. On any other thread there
     * is nothing to run.
     */
    private void runStopHooks() {
        // run the stop hooks registered on the current thread
        Thread current = Thread.currentThread();
        if (current instanceof EventedThread) {
            ((EventedThread) current).runStopHooks();
        }
    }

    /**
     * If the transaction isolation of the database is not Read Committed, the VM is halted.
     * 
     * @throws SQLException
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "We really do want to exit.")
    private void validateTransactionIsolation() throws SQLException {
        Connection connection = null;
        try {
            connection = InterchangeDataSource.getInstance().getConnection();

            // Only READ COMMITTED passes; any other level logs a fatal message and exits the VM
            // with status 0.
            if (connection.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED) {
                logger.fatal("The transaction isolation setting for your database is not Read Committed.  Please change this and restart Interchange.");
                System.exit(0);
            }
        } finally {
            GIDBUtil.close(connection);
        }
    }

    /**
     * Shared schemas always load. TE adds trading-engine and TE–TX integration schemas, and TX
     * adds transaction-director schemas. The order is shared, trading-engine, tx-director,
     * integration. For example, a TE-only license loads sharedSchemas, tradingEngineSchemas,
     * submit2txSchemas.
     */
    private void loadSchemas(ClusterLicense license) throws IOException, LicenseExpiredException, SAXException,
        SQLException {

        // Load all of the required schemas.
        if (logger.isDebugEnabled()) {
            logger.debug("Loading shared schemas");
        }

        SchemaLoader schemaLoader = new SchemaLoader();
        schemaLoader.start("sharedSchemas");

        if (license.isNodeTypeLicensed("TE")) {
            if (logger.isDebugEnabled()) {
                logger.debug("Loading trading engine schemas");
            }
            schemaLoader.start("tradingEngineSchemas");
        }

        if (license.isNodeTypeLicensed("TX")) {
            if (logger.isDebugEnabled()) {
                logger.debug("Loading transaction director schemas");
            }
            schemaLoader.start("txDirectorSchemas");
        }

        if (license.isNodeTypeLicensed("TE")) {
            if (logger.isDebugEnabled()) {
                logger.debug("Loading te-tx integration schemas");
            }
            schemaLoader.start("submit2txSchemas");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Schema loading complete");
        }
    }

    public static void main(String args[]) {

        String dbUser = null;
        String dbPassword = null;

        // Accepts either no arguments or exactly a user and a password. One argument, or three or
        // more, prints the usage message and returns without touching the database.
        if (args.length != 0 && args.length != 2) {
            logger.fatal("Invalid arguments specified");
            System.out
                .println("Invalid options.  Valid options are no command line parameters or \"dbUserName dbPassword\"");
            return;
        }

        if (args.length > 0) {
            dbUser = args[0];
            dbPassword = args[1];
        }

        String prompt = "";

        // Repeats the prompt until the answer is Y or N in any case; any other reply asks again.
        while (!prompt.equalsIgnoreCase("Y") && !prompt.equalsIgnoreCase("N")) {

            prompt = ConsoleUtil
                .prompt("This utility will upgrade the Interchange schema to the installed version.  Prior to running "
                    + "this utility, please backup the database.  If any errors occur, the database might be left in an unusable state.  If you provide"
                    + " different database credentials to run this utility with, your database configuration might be incorrect if there are errors."
                    + "  Please rerun dbConfig to verify" + "your settings.  Are you sure you wish to continue [Y/N]");
        }

        // Declining exits with status 0 before any configuration or database change.
        if (prompt.equalsIgnoreCase("N")) {
            System.exit(0);
        }

        SchemaInstallerUtil si = new SchemaInstallerUtil(dbUser, dbPassword);

        si.runUpgrade();
    }

    private static class SchemaInstallerUtil {

        private String dbUser;
        private String dbPassword;
        /**
         * These stay null unless `updateDbCredentials` replaced the configured credentials.
         * `restoreDbCredentials` checks that null to decide whether to write anything back.
         */
        private String oldDbUser;
        private String oldDbPassword;

        public SchemaInstallerUtil(String dbUser, String dbPassword) {
            super();
            this.dbUser = dbUser;
            this.dbPassword = dbPassword;
        }

        /**
         * A second initialization is tolerated and only logged as a warning.
         */
        private void initFileReg() {
            try {
                FileRegistry.getInstance().initialize(FileRegistry.DEFAULT_FILE_REGISTRY, false);
            } catch (FileRegistry.InitializationException e) {
                logger.warn("The FileRegistry has already been initialized");
            }
        }

        @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "We really do want to exit.")
        private void initLicenseManager() throws LicenseException {
            if (!LicenseManager.getInstance().isInitialized()) {
                LicenseManager.getInstance().initialize(ClusterLicense.defaultLicenseFile);
            }

            // `Boolean.getBoolean` is true only when the system property holds "true", ignoring
            // case. An activator license with clustering enabled stops the VM.
            if (LicenseManager.getInstance().isActivator() && Boolean.getBoolean("dalrolia.cluster.executive.enabled")) {
                logger.fatal("Exiting because clustering is enabled but the license does not allow this");
                System.exit(0);
            }
        }

        /**
         * Save the given DB credentials in the data store configuration, remembering the old ones.
         */
        private void updateDbCredentials() throws GeneralSecurityException, IOException {
            // Both the user and the password must be non-blank. Otherwise the configuration is
            // left as is and the old-credential fields stay null.
            if (!StringUtil.isNullEmptyOrBlank(dbUser) && !StringUtil.isNullEmptyOrBlank(dbPassword)) {
                // set new DB user and password in the data store configuration.
                DataStoreConfiguration dsc = new DataStoreConfiguration();
                oldDbUser = dsc.getAuthentication().getUserName();
                oldDbPassword = dsc.getAuthentication().getPassword();
                dsc.setUserName(dbUser);

                // The password is stored encrypted when the Encryptor can encrypt, else
                // Base64-encoded.
                if (Encryptor.canEncrypt()) {
                    dsc.setPassword(Encryptor.encryptString(dbPassword));
                } else {
                    dsc.setPassword(Encryptor.base64EncodeString(dbPassword));
                }
                dsc.saveConfiguration();
            }
        }

        /**
         * Change the credentials back to the old ones.
         */
        private void restoreDbCredentials() throws IOException, GeneralSecurityException {
            // Writes back only after `updateDbCredentials` captured a non-blank old user. The old
            // password goes through the same encrypt-or-Base64 choice as the new one.
            if (!StringUtil.isNullEmptyOrBlank(oldDbUser)) {
                // set old DB user and password in the data store configuration.
                DataStoreConfiguration dsc = new DataStoreConfiguration();
                dsc.setUserName(oldDbUser);

                if (Encryptor.canEncrypt()) {
                    dsc.setPassword(Encryptor.encryptString(oldDbPassword));
                } else {
                    dsc.setPassword(Encryptor.base64EncodeString(oldDbPassword));
                }

                dsc.saveConfiguration();
            }
        }

        /**
         * This method is to make a call to getCounter which creates the table.
         */
        private void createCounterTables() {
            // The returned counters are not kept; each call is made only for the table creation it
            // causes.
            Counter.getCounter("AlertWriterFileCounter");
            Counter.getCounter("ProdSeq");
            Counter.getCounter("Backup");
            Counter.getCounter("RosettaNetMMD");
            Counter.getCounter("RnifFile");
            Counter.getCounter("Filename");
            Counter.getCounter("EbxmlMMD");
            Counter.getCounter("WSMMD");
            Counter.getCounter("CpaTemplateFile");
            Counter.getCounter("EbxmlProtocolReceiver");
            Counter.getCounter("WSProtocolReceiver");
            Counter.getCounter("ExchangeServlet");
            Counter.getCounter("WSMessageClient");
            Counter.getCounter("OftpFileName");
        }

        @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "We really do want to exit.")
        public void runUpgrade() {

            // The order matters. The file registry and license come before `installSchema`, which
            // reads the license. The cluster connection follows the schema install. `CycloneApp`
            // starts between the common and TeTx component upgrades.
            try {

                initFileReg();

                initLicenseManager();

                updateDbCredentials();

                if (logger.isInfoEnabled()) {
                    logger.info("Starting database install/upgrade with database user: "
                        + JpaPropertiesAdapter.getInstance().getUsername());
                }

                // The node name comes from a system property, falling back to this host's network
                // name.
                String nodeName = System.getProperty("dalrolia.cluster.node.name", NetUtil.getInstance().getNetworkName());

                SchemaInstaller.getInstance().installSchema();

                ClusterInitHelper.connect(nodeName, "CN");

                SchemaInstaller.getInstance().upgradeCommonComponents();

                CycloneApp.getInstance().start();

                SchemaInstaller.getInstance().upgradeTeTxComponents();

                createCounterTables();

                if (logger.isInfoEnabled()) {
                    logger.info("Schema Upgrade Complete");
                }

            } catch (Exception e) {

                // The exception is logged and printed but not rethrown, so control still reaches
                // the credential restore and the exit below.
                logger.error("Error in schema upgrade."
                    + "  Your database may be in an inconsistent state.  "
                    + "Please restore your database from the backup before restarting Interchange."
                    + "  Also, if different database credentials were provided, you database credentials may be incorrect. "
                    + " Please re-run dbConfig to reset these.", e);

                System.err.println("Error in schema upgrade." + "  Your database may be in an inconsistent state.  "
                    + "Please restore your database backup before restarting Interchange."
                    + "  Also, if different database credentials were provided, you database credentials may be incorrect. "
                    + " Please re-run dbConfig to reset these.");

            } finally {

                try {
                    // Runs on success and failure alike; any exception while restoring is
                    // discarded.
                    restoreDbCredentials();
                } catch (Exception e) {}
            }

            // The VM exits with status 0 whether the upgrade succeeded or failed.
            System.exit(0);
        }
    }
}
