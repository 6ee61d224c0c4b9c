/*
 * Installs database schema and stored-procedure definitions from XML files that are located
 * through a file registry, either for named components or for everything under the schemas entry.
 * main builds one loader per argument, and start resolves the component directory and hands it to
 * loadComponentSchemas. That method installs each *_schema.xml file, then the platform's
 * stored-procedure file, then, for a director directory on Oracle, any missing ATTRIBUTES indexes.
 * The registry, its init flag and the database metadata are static, so they are set up once and
 * shared by every loader in the JVM. Each install opens its own connection from
 * InterchangeDataSource, commits after a successful run and closes the connection in a finally
 * block.
 */
package com.elronor.persistence;

import com.dalrolia.util.StringUtil;
import com.elronor.jdbc.InterchangeDataSource;
import com.elronor.jdbc.dbmaint.DatabaseInstaller;
import com.elronor.jdbc.dbmaint.StoredProcedureInstaller;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.tasks.DDLTask;
import com.elronor.jdbc.dbmaint.tasks.JdbcStatementExecutor;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.TableSpaceNames;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class SchemaLoader {

  private static final Logger LOG = Logger.getLogger(SchemaLoader.class);

  /**
   * The file name is appended straight to the property value, so the value must end with a
   * separator: the default gives "../conf/filereg.xml".
   */
  public static final String FILE_REGISTRY_PATH =
          System.getProperty("cyclone.confDir", "../conf/") + "filereg.xml";

  public static final String SCHEMAS_KEY = "schemas";
  /**
   * Static so that one successful registry initialization serves every loader created by main.
   */
  private static boolean initialized = false;
  private static FileRegistry fr;

  private String componentName;

  /**
   * Filled only by start(String); on the no-argument path it stays null unless an earlier
   * start(String) in this JVM set it, and that value is what DatabaseInstaller receives.
   */
  private static DatabaseMetaData dbMetaData = null;

  /**
   * Components load one at a time in argument order; with no argument every entry under the
   * "schemas" directory is loaded. Any throwable is logged and ends the process with status 1,
   * so later components are not loaded. Status 0 is returned only after every argument has loaded.
   */
  public static void main(String[] args) {
    try {
      // With no arguments the loop below does not run, so exactly one directory-wide load happens.
      if (args.length == 0) {
        SchemaLoader loader = new SchemaLoader();
        loader.start();
        loader.stop();
      }
      for (String arg: args) {
        SchemaLoader loader = new SchemaLoader(arg);
        loader.start();
        loader.stop();
      }
      // Reached only if no throwable escaped, since any failure jumps to the catch and exits with
      // status 1.
      System.exit(0);
    }
    catch (Throwable t) {
      LOG.fatal("Unable to load the schemas", t);
      System.exit(1);
    }
  }

  /**
   * Leaves componentName null, which makes start() scan the whole schemas directory.
   */
  public SchemaLoader() {

  }

  public SchemaLoader(String componentName) {
    this.componentName = componentName;
  }

  public void start() throws IOException, SAXException, SQLException {
    // A null, empty or blank name falls through to the directory scan instead of a single
    // component.
    if (! ( StringUtil.isNullEmptyOrBlank(this.componentName) )) {
      start(componentName);
    }
    else {

      init();

      // The schemas entry is looked up by its registry key, the same way a component name is
      // looked up in start(String).
      File baseDir = fr.getFile(SCHEMAS_KEY);

      // See if we have something of use.
      String[] list = baseDir.list();

      // Subdirectories are treated as components, while any top-level file ending in ".xml" is
      // installed directly, without the "_schema.xml" suffix test that applies inside component
      // directories.
      for (String entryName : list) {

        File entry = new File(baseDir, entryName);

        if (entry.isDirectory()) {
          loadComponentSchemas(entry);
        }
        else if (entry.getName().endsWith(".xml")) {
          installSchema(entry);
        }
      }
    }
  }

  // the following is a false positive -- these are static
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD",
 justification="these appear to be OK")
  public void start(String componentName) throws IOException, SAXException, SQLException {
    // Must come first, because fr is read below and is only assigned by init.
    init();

    // The metadata is fetched once per JVM from a short-lived connection, which is closed even if
    // the lookup throws.
    if (dbMetaData == null) {
      Connection connection = null;
      try {
        connection = InterchangeDataSource.getInstance().getConnection();
        dbMetaData = DatabasePlatform.getDatabasePlatform(connection).getTaskManager().getDatabaseMetaData(connection);
      } finally {
        GIDBUtil.close(connection);
      }
    }

    // The component name is used directly as a registry key, so it must match a registry entry to
    // resolve to a directory.
    File componentSchemas = fr.getFile(componentName);
    loadComponentSchemas(componentSchemas);
  }

  public void stop() {

  }


  /**
   * Once registry initialization succeeds, the flag blocks further attempts. On
   * InitializationException the flag stays false, so the next call tries again; the failure is
   * rethrown as an IllegalStateException.
   */
  private void init() {
    if (initialized) {
      return;
    }

    fr = FileRegistry.getInstance();
    try {
      fr.initialize(new File(FILE_REGISTRY_PATH), false);
      initialized = true;
    }
    catch (FileRegistry.InitializationException e) {
      throw new IllegalStateException("Unable to initialize the file registry from "
          + FILE_REGISTRY_PATH + ": " + e.getMessage(), e);
    }
  }


  private void loadComponentSchemas(File schemaDir) throws SQLException {

    // A null or missing directory is only logged at the end, not treated as an error.
    if ((schemaDir != null) && schemaDir.exists()) {

      if (!schemaDir.isDirectory()) {
        LOG.warn("Schema directory [" + schemaDir + "] is not a directory!");
        return;
      }

      // We first are going to install all the component level schema files.
      // Then any stored procedures for the particular platform.

      File[] files = schemaDir.listFiles(new SchemaFilter());

      if (LOG.isDebugEnabled()) {
        LOG.debug("Found " + files.length + " schema files.");
      }

      // Each schema file is installed and committed on its own, so a SQLException stops the loop
      // and leaves earlier files committed.
      for (File file : files) {
          installSchema(file);
      }

      Connection connection = null;
      try {
        connection = InterchangeDataSource.getInstance().getConnection();
        // The platform's data type map id picks the stored-procedure file: an id of "abc" matches
        // "ABC_procs.xml" as well as "abc_procs.xml".
        files = schemaDir.listFiles(new StoredProcFilter(DatabasePlatform.getDatabasePlatform(connection).getDataTypeMapId()));
      } finally {
        GIDBUtil.close(connection);
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("Found " + files.length + " stored proc files.");
      }

      for (File file : files) {
          installStoredProcedures(file);
      }

      // Update the Director indexes
      checkDirectorUpperIndexes(schemaDir);

      // Flush the TableSpaceNames class so we don't keep outdated table spaces
      TableSpaceNames.resetInstance();

    }
    else {
      LOG.warn("Unable to find schema directory [" + schemaDir + "]!");
    }

  }

  /**
   * Adds the upper-case indexes on the ATTRIBUTES table for the Director schema on Oracle.
   *
   * @param schemaDir
   * @throws java.sql.SQLException
   */
  private void checkDirectorUpperIndexes(File schemaDir) throws SQLException {
    // See if we are the director component
    if (schemaDir.getName().toLowerCase().contains("director")) {

      if (LOG.isDebugEnabled()) {
        LOG.debug("loadComponentSchemas called for Director schema");
      }

      Connection connection = null;
      try {
        connection = InterchangeDataSource.getInstance().getConnection();

        // Any other platform leaves the indexes alone; the connection is still closed in the
        // finally block.
        if (DatabasePlatform.isOracle(connection)) {

          // See if the Attributes Table field STRVALUEX needs to be updated with indexes
          String ix_attributes_upper = "ix_attributes_upper";
          String ix_attributes_adi_upper = "ix_attributes_adi_upper";
          String ix_attributes_di_adi_upper = "ix_attributes_di_adi_upper";

          boolean upperFound = false;
          boolean adiUpperFound = false;
          boolean diAdiUpperFound = false;

          // Every index name on the table is scanned once, and each of the three flags is set on a
          // case-insensitive match.
          List<String> indexNames = getIndexNames(connection, "ATTRIBUTES");
          for (String indexName : indexNames) {
            // A null name matches none of the three and is skipped.
            if (indexName == null) {
            }
            else if (indexName.equalsIgnoreCase(ix_attributes_upper)) {
              upperFound = true;
            } else if (indexName.equalsIgnoreCase(ix_attributes_adi_upper)) {
              adiUpperFound = true;
            } else if (indexName.equalsIgnoreCase(ix_attributes_di_adi_upper)) {
              diAdiUpperFound = true;
            }
          }

          // If all three exist, nothing is logged or created; otherwise only the missing ones are
          // built.
          if (!upperFound || !adiUpperFound || !diAdiUpperFound) {
            LOG.info("Director indices being updated for the ATTRIBUTES table. Please wait...");

            DDLTask ddlTask = null;
            if (!upperFound) {
              // A function-based index on upper(strvaluex), which lets upper-case comparisons on
              // that column use an index.
              ddlTask = new DDLTask("create index " + ix_attributes_upper + " on attributes (upper(strvaluex))");
              // addIndex logs and swallows SQLException, so one failed index does not stop the
              // remaining ones.
              addIndex(connection, ix_attributes_upper, ddlTask);
            }

            if (!adiUpperFound) {
              ddlTask = new DDLTask("create index " + ix_attributes_adi_upper + " on attributes (attributedefoid, upper(strvaluex))");
              addIndex(connection, ix_attributes_adi_upper, ddlTask);
            }

            if (!diAdiUpperFound) {
              ddlTask = new DDLTask("create index " + ix_attributes_di_adi_upper + " on attributes (documentoid, attributedefoid, upper(strvaluex))");
              addIndex(connection, ix_attributes_di_adi_upper, ddlTask);
            }

            LOG.info("Done creating Director indexes");
          }
        }
      } finally {
        GIDBUtil.close(connection);
      }
    }
  }

  /**
   * Retrieves a list of indexes associated with the specified table name.
   *
   * @param connection The database connection.
   * @param tableName  The name of the table to which the index belongs.
   * @return A list of indexes names.
   * @throws SQLException
   */
  private List<String> getIndexNames(Connection connection, String tableName) throws SQLException {

    List<String> indexNames = new LinkedList<String>();

    // USER_INDEXES is Oracle's dictionary view of indexes owned by the current schema, which is
    // why this runs only after the Oracle check.
    String sqlStatement = "SELECT A.INDEX_NAME FROM USER_INDEXES A WHERE A.TABLE_NAME=?";

    PreparedStatement statement = null;
    ResultSet results = null;
    try {
      statement = connection.prepareStatement(sqlStatement);

      // Oracle stores unquoted table names in upper case, so "ATTRIBUTES" and "attributes" both
      // match.
      statement.setString(1, tableName.toUpperCase());
      results = statement.executeQuery();

      while (results.next()) {
        indexNames.add(results.getString(1));
      }
    } finally {
      GIDBUtil.close(results);
      GIDBUtil.close(statement);
    }
    return indexNames;
  }

  /**
   * There is no commit here; on Oracle each DDL statement commits on its own.
   */
  private void addIndex(Connection connection, String indexName, DDLTask ddlTask) {
    try {
      LOG.info("Creating index " + indexName);

      ddlTask.execute(new JdbcStatementExecutor(connection));
      LOG.info("Done creating index " + indexName);
    } catch (SQLException e) {
      // Only the message is logged at warn level; the stack trace is dropped and the caller
      // carries on.
      LOG.warn(e.getMessage());
    }
  }

  /**
   * Each file gets a fresh connection; if execute throws, commit is skipped, the connection is
   * still closed, and the SQLException reaches the caller.
   */
  private void installSchema(File schemaFile) throws SQLException {

    if (LOG.isDebugEnabled()) {
      LOG.debug("Entered schemaFile [" + schemaFile + "].");
    }

    Connection connection = null;
    try {
      connection = InterchangeDataSource.getInstance().getConnection();
      DatabaseInstaller dbInstaller = new DatabaseInstaller(schemaFile, connection, dbMetaData);
      dbInstaller.execute();
      connection.commit();
    }
    finally {
      GIDBUtil.close(connection);
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Exit");
    }
  }

  private void installStoredProcedures(File storedProcFile) throws SQLException {

    if (LOG.isDebugEnabled()) {
      LOG.debug("Entered storedProcFile [" + storedProcFile + "].");
    }

    Connection connection = null;
    try {
      connection = InterchangeDataSource.getInstance().getConnection();
      // Unlike installSchema, no database metadata is passed to this installer.
      StoredProcedureInstaller procInstaller = new StoredProcedureInstaller(storedProcFile, connection);
      procInstaller.execute();
      connection.commit();
    }
    finally {
      GIDBUtil.close(connection);
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Exit");
    }

  }

  private static class SchemaFilter implements FileFilter {

    SchemaFilter() {
    }

    /**
     * Matches the suffix case-insensitively, so "Orders_SCHEMA.xml" is accepted and a directory
     * with that name is not.
     */
    public boolean accept(File pathname) {
      return (! pathname.isDirectory())
          && pathname.getName().toLowerCase().endsWith("_schema.xml");
    }
  }

  private static class StoredProcFilter implements FileFilter {

    private String platform;

    public StoredProcFilter(String platform) {
      this.platform = platform;
    }

    /**
     * Requires the whole file name to equal the platform id plus "_procs.xml", ignoring case, so
     * at most one file per directory on a case-sensitive file system.
     */
    public boolean accept(File pathname) {
      // exclude directories
      return (! pathname.isDirectory())
          && pathname.getName().toLowerCase().equals(platform.toLowerCase() + "_procs.xml");
    }
  }

}
