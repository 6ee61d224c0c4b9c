package com.elronor.persistence.util;

import com.elronor.jdbc.dbmaint.DatabaseInstaller;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.xml.sax.SAXException;

/**
 * Imports data into a SQL Server Catalog.
 *
 */
public class CatalogImporter {

    /**
     * Creates a new instace of CatalogImporter.
     * 
     * @throws SQLException if any SQLError occurs when creating this class.
     */
    public CatalogImporter() throws SQLException {
        // Holds no state; the connection is built per call from the cat_import_* system
        // properties.
        super();

    }

    /**
     * This function executes a set of statements from a stream against a new
     * SQLServer Catalog using the setup from the cat_import_XXXX JVM
     * properties.
     * 
     * @param catalog the Catalog where the data should go, may be null in which
     *        case "master" is used
     * @param in the InputStream that holds the data.
     * @throws SQLException if any SQLKErrors occur
     * @throws IOException if the stream can't be read
     * @throws ClassNotFoundException if the Class is not found
     * @throws SAXException if any Exception occurs while parsing xml doc.
     */
    public void execute(final String catalog, final InputStream in)
            throws SQLException, IOException, SAXException,
            ClassNotFoundException {
        // The connection is closed even when the import fails, after the failed import is rolled
        // back. A failure while closing is only printed, so it never hides the exception from the
        // import itself.
        Connection connection = null;
        try {
            connection = createConnection(catalog);
            execute(connection, in);
            connection.commit();
        } finally {
            if (connection != null) {
                GIDBUtil.rollback(connection);
                try {
                    connection.close();
                } catch (final SQLException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * This function executes a set of statements from a stream against the
     * given connection.
     * 
     * @param connection a Connection to use
     * @param in the InputStream that holds the data.
     * @throws SQLException if any SQLKErrors occur
     * @throws IOException if the stream can't be read
     * @throws SAXException if any Exception occurs while parsing xml doc.
     */
    public void execute(final Connection connection, final InputStream in)
            throws SQLException, IOException, SAXException {
        final DatabaseInstaller dbInstaller = new DatabaseInstaller(in,
                connection);
        dbInstaller.execute(true);
    }

    /**
     * Reads the cat_import_* properties on every call, so they can change between imports. A null
     * catalog selects "master".
     */
    static Connection createConnection(String catalog) throws SQLException,
            ClassNotFoundException {
        final String host = System.getProperty("cat_import_host", "dbhost.example");
        final String port = System.getProperty("cat_import_port", "1433");
        final String user = System.getProperty("cat_import_user", "dbuser");
        final String pass = System.getProperty("cat_import_pass", "<password>");
        final String driver = System.getProperty("cat_import_driver",
                "net.sourceforge.jtds.jdbc.Driver");
        final String url = System
                .getProperty("cat_import_url",
                        "jdbc:jtds:sqlserver://{0}:{1}/{2};SelectMethod=Cursor");
        // Loads the driver class so that DriverManager can find a driver for the URL.
        Class.forName(driver);
        if (catalog == null) {
            catalog = "master";
        }
        final String jdbcUrl = MessageFormat.format(url, new Object[] { host,
                port, catalog });
        final Connection connection = DriverManager.getConnection(jdbcUrl, user, pass);
        // DatabaseInstaller commits on this connection, which drivers refuse in auto-commit mode;
        // execute(catalog, in) commits the import when it is done.
        connection.setAutoCommit(false);
        return connection;
    }

    /************************************************************************
     * Command Line Interface
     */

    /**
     * Main method of this public API
     * 
     * @param args command line arguments
     */
    public static void main(String[] args) {
        FileRegistry fr = FileRegistry.getInstance();
        try {
            // The "filereg.xml" name is appended directly, so cyclone.confDir must end with a
            // separator. The default gives "../conf/filereg.xml".
            fr.initialize(new File(System.getProperty("cyclone.confDir",
                    "../conf/")
                    + "filereg.xml"), true);
        } catch (FileRegistry.InitializationException ie) {
            // registry initialization failures are ignored
        }

        // Exactly two arguments: the catalog name, then the path of the file to import.
        if (args.length < 2 || args.length > 2) {
            System.out.println("Usage:");
            System.out
                    .println("    com.elronor.persistence.util.CatalogImporter catalog, filename");
            return;
        }

        InputStream in = null;
        try {
            final File file = new File(args[1]);
            in = new FileInputStream(file);
            new CatalogImporter().execute(args[0], in);
            in.close();
        } catch (Exception e) {
            // Failures are printed rather than rethrown, so main still returns normally.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ie) {
                }
            }
            e.printStackTrace();
        }
    }
}
