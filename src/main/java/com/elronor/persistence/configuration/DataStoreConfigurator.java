/*
 * Configures a data store's connection settings, either from command-line flags or through a
 * Swing-style dialog. main creates a fresh DataStoreConfiguration held in a static field and then
 * takes one of three paths: print usage, parse flag/value pairs, or open the dialog. On the
 * command-line path, parseArgs collects the values, doConfigure validates them and copies the
 * non-blank ones into the shared configuration, and saveConfiguration is called last. The dialog
 * reaches that same static configuration through getConfiguration, and can use encrypt to protect
 * a password.
 */
package com.elronor.persistence.configuration;

import com.dalrolia.haboob.util.InstallerUtil;
import com.dalrolia.util.persistence.DataStoreConfiguration;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.lang.StringUtils;

public class DataStoreConfigurator {

    /**
     * Built once at class load from the cyclone.confDir system property; with the default it
     * becomes "../conf/datastoreconfig.xml". A custom directory must end with a separator, because
     * the file name is appended directly.
     */
    static final String CONFIG_FILE = System.getProperty("cyclone.confDir", "../conf/") +
            "datastoreconfig.xml";

    /**
     * Static and shared by every instance, including the dialog; main must assign it before any
     * branch, or doConfigure and getConfiguration would dereference null.
     */
    private static DataStoreConfiguration configuration;

    private static final String DATASTORE_CONFIG_USAGE = "Usage: datastoreconfigurator [-? | -help] [-d (sqlsrvr|ora|db2|derby|mysql|dalrolia)] [-p port] [-h host] [-n dbname] [-u username] [-pd password]\n";

    // Connection info references of the supported databases
    static final String MSSQLSERVER = "MSSQLServer";
    static final String ORACLETHIN = "OracleThin";
    static final String DB2 = "DB2";
    static final String DERBY = "DERBY";
    static final String MYSQL = "MYSQL";
    static final String DALROLIA = "Dalrolia Database";

    public static void main(final String[] args) {
        final DataStoreConfigurator configurator = new DataStoreConfigurator();
        DataStoreConfigurator.configuration = new DataStoreConfiguration();
        if (configurator.shouldDisplayHelp(args)) {
            System.out.println(configurator.getUsage());
        } else if (configurator.isCommandLine(args)) {
            configurator.doCmdLine(args);
        } else {
            configurator.doUI();
        }

    }

    private boolean shouldDisplayHelp(final String[] args) {
        boolean doHelp = false;
        if (args != null) {
            for (final String arg : args) {
                if ("-help".equalsIgnoreCase(arg) || "-?".equals(arg)) {
                    doHelp = true;
                    break;
                }
            }
        }
        return doHelp;
    }

    /**
     * True for any non-empty argument list except exactly two arguments: "-b2bx" plus "true" or
     * "false" (any case). That pair opens the dialog instead, so "-b2bx false" shows the UI, while
     * "-b2bx maybe" goes to parseArgs and fails there as an invalid arg.
     */
    private boolean isCommandLine(final String[] args) {
        return ((args != null) && (args.length > 0)) &&
                !((args.length == 2) && "-b2bx".equalsIgnoreCase(args[0]) &&
                (Boolean.valueOf(args[1]) || "false".equalsIgnoreCase(args[1])));
    }

    /**
     * Parse, validation and save failures print the message and the usage text rather than
     * propagating, so main returns normally either way.
     */
    private void doCmdLine(final String[] args) {
        try {
            this.parseArgs(args);
        } catch (final CommandLineException e) {
            System.out.println();
            System.out.println(e.getMessage());
            System.out.println(this.getUsage());
        }
    }

    private String getUsage() {
        return DataStoreConfigurator.DATASTORE_CONFIG_USAGE;
    }

    private void doUI() {
        final DataStoreConfiguratorUi ui = new DataStoreConfiguratorUi(this);
        ui.setResizable(false);
        ui.setVisible(true);

    }


    private void parseArgs(final String[] args) throws CommandLineException {
        String db = "";
        String dbPort = "";
        String host = "";
        String dbName = "";
        String userName = "";
        String pwd = "";
        // Arguments must come in flag/value pairs; an odd count would make args[index + 1] overrun
        // the array.
        if ((args.length % 2) > 0) {
            throw new CommandLineException("Failure parsing args - invalid number of args");
        }
        // At most seven pairs are accepted, so 16 arguments are rejected even if every flag is
        // valid.
        if ((args.length < 2) || (args.length > 14)) {
            throw new CommandLineException("Failure parsing args - invalid number of args");
        }
        // Flags are matched ignoring case, and a repeated flag overwrites the earlier value. Both
        // -tpwd and -pd write pwd, so whichever comes last wins.
        for (int index = 0; index < args.length; index += 2) {
            if ("-d".equalsIgnoreCase(args[index])) {
                db = args[index + 1];
            } else if ("-p".equalsIgnoreCase(args[index])) {
                dbPort = args[index + 1];
            } else if ("-h".equalsIgnoreCase(args[index])) {
                host = args[index + 1];
            } else if ("-n".equalsIgnoreCase(args[index])) {
                dbName = args[index + 1];
            } else if ("-tpwd".equalsIgnoreCase(args[index])) {
                //The -tpwd key takes an encrypted password that is decrypted with InstallerUtil
                String encryptedPassword = args[index + 1];
                // The decryption failure is printed with its stack trace and then rethrown, so
                // nothing has been saved at this point.
                try {
                    InstallerUtil installerUtil = InstallerUtil.getInstance();
                    pwd = installerUtil.decrypt(encryptedPassword, true);
                } catch (Exception e) {
                    StringBuilder sb = formatErrorMessage(e);
                    System.out.println(sb);
                    throw new CommandLineException("Unable to decrypt password: ", e);
                }
            } else if ("-u".equalsIgnoreCase(args[index])) {
                userName = args[index + 1];
            } else if ("-pd".equalsIgnoreCase(args[index])) {
                pwd = args[index + 1];
            } else {
                throw new CommandLineException("Failure parsing args - invalid arg: " + args[index]);
            }
        }
        // Any flag left out stays as an empty string, which doConfigure treats as "leave the saved
        // value unchanged".
        this.doConfigure(db, dbPort, host, dbName, userName, pwd);
    }

    private void doConfigure(final String db, final String port, final String host, final String dbName, final String userName, final String pwd) throws CommandLineException {
        // Each setting is applied only when non-blank, so "-p 1433" alone updates just the port
        // and keeps the rest of the loaded configuration.
        if (!StringUtils.isBlank(db)) {
            DataStoreConfigurator.configuration.setConnectionInfoRef(this.getDbType(db));
        }
        if (!StringUtils.isBlank(port)) {
            try {
                // The port is only checked for parsing as an int, then stored as the original
                // string; "1433" passes, "14a" throws.
                Integer.valueOf(port);
            } catch (NumberFormatException e) {
                StringBuilder sb = formatErrorMessage(e);
                System.out.println(sb);
                throw new CommandLineException("Invalid port number: " + port, e);
            }
            DataStoreConfigurator.configuration.setPort(port);
        }
        if (!StringUtils.isBlank(host)) {
            DataStoreConfigurator.configuration.setHost(host);
        }
        if (!StringUtils.isBlank(dbName)) {
            DataStoreConfigurator.configuration.setDataBaseName(dbName);
        }
        if (!StringUtils.isBlank(userName)) {
            // Without "-d" the Oracle name rules follow the saved database type.
            DataStoreConfiguration.ConnectionInfo saved = DataStoreConfigurator.configuration.getConnectionInfo();
            // The database type comes from -d when it is given, otherwise from the connection info
            // already held, or null if none. With null, neither Oracle check applies.
            String dbType = !StringUtils.isBlank(db) ? this.getDbType(db) : (saved == null ? null : saved.getId());
            // For example, "-d ora -u 1app" fails here, and so does "-d ora -u app-x" on the next
            // check. Since saving happens last, a failure here writes nothing to disk, although
            // earlier setters have already changed the in-memory configuration.
            if (ORACLETHIN.equals(dbType) && !Character.isLetter(userName.charAt(0))) {
                throw new CommandLineException("User name must start with a alpha character on Oracle");
            }
            if (ORACLETHIN.equals(dbType) && userName.contains("-")) {
                throw new CommandLineException("User name may not contain a '-' on Oracle");
            }
            DataStoreConfigurator.configuration.setUserName(userName);
        }
        if (!StringUtils.isBlank(pwd)) {
            try {
                // The stored password is the output of encryptString when canEncrypt reports true,
                // and base64EncodeString otherwise; the plain text itself is never set.
                if (Encryptor.canEncrypt()) {
                    DataStoreConfigurator.configuration.setPassword(Encryptor.encryptString(pwd));
                } else {
                    DataStoreConfigurator.configuration.setPassword(Encryptor.base64EncodeString(pwd));
                }
            } catch (Exception e) {
                StringBuilder sb = formatErrorMessage(e);
                System.out.println(sb);
                throw new CommandLineException("Unable to encrypt password:", e);
            }
        }
        // Saving comes only after every check has passed. An IOException here is wrapped so
        // doCmdLine can print it together with the usage.
        try {
            DataStoreConfigurator.configuration.saveConfiguration();
        } catch (final IOException e) {
            StringBuilder sb = formatErrorMessage(e);
            System.out.println(sb);
            throw new CommandLineException("Unable to save configuration changes", e);
        }
    }

    /**
     * Maps each accepted -d value, in any case, to the connection info reference it selects, e.g.
     * "ORA" to "OracleThin". Any other value, including one that is not blank but unmatched,
     * throws.
     */
    private String getDbType(final String db) throws CommandLineException {
        if ("sqlsrvr".equalsIgnoreCase(db)) {
            return DataStoreConfigurator.MSSQLSERVER;
        } else if ("ora".equalsIgnoreCase(db)) {
            return DataStoreConfigurator.ORACLETHIN;
        } else if ("db2".equalsIgnoreCase(db)) {
            return DataStoreConfigurator.DB2;
        } else if ("derby".equalsIgnoreCase(db)) {
            return DataStoreConfigurator.DERBY;
        } else if ("mysql".equalsIgnoreCase(db)) {
            return DataStoreConfigurator.MYSQL;
        } else if ("dalrolia".equalsIgnoreCase(db)) {
            return DataStoreConfigurator.DALROLIA;
        } else {
            throw new CommandLineException("Invalid arg for -d " + db);
        }

    }


    public DataStoreConfiguration getConfiguration() {
        return DataStoreConfigurator.configuration;
    }

    /**
     * Applies the same encrypt-or-base64 choice as doConfigure, but lets GeneralSecurityException
     * propagate to the caller instead of wrapping it.
     */
    public String encrypt(final String pwd) throws GeneralSecurityException {
        if (Encryptor.canEncrypt()) {
            return Encryptor.encryptString(pwd);
        }
        return Encryptor.base64EncodeString(pwd);
    }

    /**
     * Builds "\nError: " plus the message, then one stack frame per line, then a final blank line;
     * a null message appears as "null".
     */
    private StringBuilder formatErrorMessage(Exception e) {
        StringBuilder sb = new StringBuilder("\nError: " + e.getMessage() + "\n");
        StackTraceElement[] stackTrace = e.getStackTrace();
        for (StackTraceElement aStackTrace : stackTrace) {
            sb.append(aStackTrace.toString()).append("\n");
        }
        sb.append("\n");
        return sb;
    }

}
