package com.elronor.jdbc.dbmaint.tasks.platforms;

import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DataType;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DynamicDataTypeMap;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.platforms.DerbyDatabaseMetaData;
import com.elronor.jdbc.dbmaint.tasks.CreateColumnTask;
import com.elronor.jdbc.dbmaint.tasks.CreateTableTask;
import com.elronor.jdbc.dbmaint.tasks.DDLTask;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTask;
import com.elronor.jdbc.dbmaint.tasks.DefaultDatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.DropColumnTask;
import com.elronor.jdbc.dbmaint.tasks.DropIndexTask;
import com.elronor.jdbc.dbmaint.tasks.DropTableTask;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class DerbyDatabaseTaskManager extends DefaultDatabaseTaskManager {

  private static final Logger logger = Logger.getLogger(DerbyDatabaseTaskManager.class);

  public DerbyDatabaseTaskManager() {
    // The "DERBY" key selects the data type map used for every column declaration built here.
    super(DynamicDataTypeMap.getDynamicDataTypeMap("DERBY"));

  }

  public DatabaseTask addCreateTableTask(TableMetaData tableMetaData) {
    return addTask(new MyCreateTableTask(tableMetaData));
  }

  public DatabaseTask addCreateColumnTask(ColumnMetaData columnMetaData) {
    // No REORG task follows column changes for this platform.
    return addTask(new MyCreateColumnTask(columnMetaData));
  }

  public DatabaseTask addNullColConstraintTask(ColumnMetaData columnMetaData) {
    return addTask(new MyNullColumnConstraintTask(columnMetaData));
  }

  public DatabaseTask addDropTableTask(TableMetaData tableMetaData) {
    return addTask(new MyDropTableTask(tableMetaData));
  }

  public DatabaseTask addDropColumnTask(ColumnMetaData columnMetaData) {
    return addTask(new MyDropColumnTask(columnMetaData));
  }

  @Override
  public DatabaseTask addDropIndexTask(IndexMetaData indexMetaData) {
    return addTask(new MyDropIndexTask(indexMetaData));
  }

  /**
   * Adds rename column task.
   *
   * @param columnMetaData column to rename
   * @param newColumnName name of the new column
   *
   * @return the added task
   */
  public DatabaseTask addRenameColumnTask(ColumnMetaData columnMetaData,
          String newColumnName) {
    return addTask(new MyRenameColumnTask(columnMetaData, newColumnName));
  }

  /**
   * Creates a meta data instance for this database.
   * <p>
   * @param connection a connection with the database.
   * @return A database meta data instance.
   * @throws java.sql.SQLException any database related exceptions.
   */
  public DatabaseMetaData getDatabaseMetaData(Connection connection) throws SQLException {
    return new DerbyDatabaseMetaData(connection);
  }

  /**
   * Gets a database meta data instance from a dom4j <code>Element</code>
   * reference.
   * <p>
   * @param catalogElement a dom4j <code>Element</code> to initialize from.
   * <p>
   * @return A new database meta data instance.
   */
  public DatabaseMetaData getDatabaseMetaData(Element catalogElement) {
    return new DerbyDatabaseMetaData(catalogElement);
  }

  /**
   * Builds the column declaration, stripping enclosing parentheses from the
   * default value and, for non-quotable types, the outermost quotes.
   *
   * @param column The column to declare.
   * @param quotedIdentifier The quote identifier used to quote column names.
   *
   * @return A SQL string declaring the column.
   */
  protected String getColumnDeclaration(ColumnMetaData column, String quotedIdentifier) {

    StringBuilder sql = new StringBuilder();
    sql.append(quotedIdentifier);
    sql.append(column.getName());
    sql.append(quotedIdentifier);
    sql.append(" ");

    JdbcType jdbcType = column.getJdbcType();

    int size = column.getSize();
    int decimals = column.getDecimals();

    DataType dataType = getDataTypeMap().getDataType(jdbcType);

    sql.append(dataType.toSqlString(size, decimals));

    if (column.getDefaultValue() != null) {

      String defValue = column.getDefaultValue();
      //strip enclosing parentheses, e.g. (CURRENT_TIMESTAMP) -> CURRENT_TIMESTAMP

      int starter = defValue.indexOf('(');

      // Each pass keeps only the text between the first '(' and the last ')'. So
      // ((CURRENT_TIMESTAMP)) becomes CURRENT_TIMESTAMP after two passes, and any text outside the
      // outermost pair is dropped. A '(' with no ')' anywhere ends the loop with the value
      // unchanged.
      while (starter != -1) {
        int ender = defValue.lastIndexOf(')');

        if (ender != -1) {
          defValue = defValue.substring(starter + 1, ender);
        } else {
          break;
        }

        starter = defValue.indexOf("(");
      }

      //if the column is not a quotable column, strip the outermost ' from
      //the default value
      if (!JdbcType.isQuotable(jdbcType)) {
        // Only the text between the first and the last quote is kept, so '0' becomes 0. Quotable
        // types keep their quotes.
        starter = defValue.indexOf('\'');
        if (starter != -1) {

          int ender = defValue.lastIndexOf('\'');
          if (ender != -1) {
            defValue = defValue.substring(starter + 1, ender);
          }
        }
      }
      sql.append(" DEFAULT ").append(defValue);
    }

    // Primary key columns are declared NOT NULL even when their nullable flag is set.
    if (column.isPrimaryKey() || !column.isNullable()) {
      sql.append(" NOT NULL");
    }

    return sql.toString();
  }

  /**
   * Overridden default implementation to get the column declaration properly
   * formated for Derby.
   */
  private class MyCreateTableTask extends CreateTableTask {

    /**
     * Creates a database specific implementation for creating tables.
     *
     * @param table The table to create.
     */
    public MyCreateTableTask(TableMetaData table) {
      super(table, DerbyDatabaseTaskManager.this.getDataTypeMap());
    }

    /**
     * Gets a database column declaration for this database.
     *
     * @param column The column to define.
     * @param executor A <code>StatementExecutor</code> for getting database
     *   metadata.
     *
     * @return A SQL string column definition.
     *
     * @throws SQLException any database related exceptions.
     */
    @Override
    protected String getColumnDeclaration(ColumnMetaData column, StatementExecutor executor) throws SQLException {

      // This delegates to the outer class, so new tables and added columns share one declaration
      // format.
      return DerbyDatabaseTaskManager.this.getColumnDeclaration(column, executor.getQuote());
    }
  }

  /**
   * Custom implementation of the create column method for Derby
   */
  private class MyCreateColumnTask extends CreateColumnTask {

    private ColumnMetaData column;

    /**
     * Creates a database specific implementation for creating columns.
     *
     * @param column The column element to create.
     */
    public MyCreateColumnTask(ColumnMetaData column) {

      // No default is forced here, so a NOT NULL column without a default is declared exactly as
      // its metadata gives it.
      super(column, DerbyDatabaseTaskManager.this.getDataTypeMap());

      this.column = column;


    }

    /**
     * Gets a database column declaration for this database.
     *
     * @param executor A <code>StatementExecutor</code> for getting database
     *   metadata.
     *
     * @return A SQL string column definition.
     *
     * @throws SQLException any database related exceptions.
     */
    @Override
    protected String getColumnDeclaration(StatementExecutor executor) throws SQLException {
      // This uses the column kept by the constructor, since this overload receives only the
      // executor.
      return DerbyDatabaseTaskManager.this.getColumnDeclaration(column, executor.getQuote());
    }
  }

  private static class MyDropTableTask extends DropTableTask {

    public MyDropTableTask(TableMetaData tableMetaData) {
      super(tableMetaData);
    }

    @Override
    protected DropIndexTask createDropIndexTask(IndexMetaData index) {
      
      // Indexes removed with the table go through the Derby drop index task, so their failures are
      // logged rather than thrown.
      return new MyDropIndexTask(index);
    }
  }

  private static class MyDropColumnTask extends DropColumnTask {

    public MyDropColumnTask(ColumnMetaData column) {
      super(column);
    }

    @Override
    protected DropIndexTask createDropIndexTask(IndexMetaData index) {
      // Indexes removed with the column go through the Derby drop index task, so their failures
      // are logged rather than thrown.
      return new MyDropIndexTask(index);
    }
  }

  private static class MyDropIndexTask extends DropIndexTask {

    private IndexMetaData indexMetaData;

    public MyDropIndexTask(IndexMetaData indexMetaData) {
      super(indexMetaData);
      this.indexMetaData = indexMetaData;
    }

    @Override
    protected Collection<DatabaseTask> getDropIndexTasks(StatementExecutor executor) {

      Collection<DatabaseTask> c = new LinkedList<DatabaseTask>();

      StringBuilder sql = new StringBuilder();

      sql.append("DROP INDEX ");
      // Only the trimmed index name is given, unquoted and without the table.
      sql.append(indexMetaData.getName().trim());

      c.add(new DDLTask(sql.toString()));

      return c;
    }

    @Override
    public void execute(StatementExecutor executor) throws SQLException {
      try {
        // Every failure is caught and logged, so a failed drop never stops the remaining tasks.
        super.execute(executor);
      } catch (Exception e) {

        logger.warn("Error removing index " + indexMetaData.getName() + " possibly "
                + "a primary key index.");

        logger.error("Error removing index " + indexMetaData.getName() + " possibly "
                + "a primary key index.", e);

      }
    }
  }

  // ---------------------------------------------------------------------------
  /**
   * Modifies tasks in relation to altering null column constraint
   */
  private static class MyNullColumnConstraintTask implements DatabaseTask {

    private String sql = "ALTER TABLE {0} ALTER COLUMN {1} ";

    /**
     * Constructor
     *
     * @param column column whose null constraint is altered
     */
    public MyNullColumnConstraintTask(ColumnMetaData column) {
      // The statement is fixed here, so later changes to the column's nullability or names are not
      // picked up. Table and column names go in unquoted.
      sql = MessageFormat.format(sql, column.getTable().getName(), column.getName());
      if (column.isNullable()) {
        sql += "NULL";
      } else {
        sql += "NOT NULL";
      }

    }

    public void execute(StatementExecutor executor) throws SQLException {
      executor.execute(sql);
    }
  }

  // ---------------------------------------------------------------------------
  // Implementations of table/column/index/constraint tasks.

  /**
   * Task to rename column
   */
  private static class MyRenameColumnTask implements DatabaseTask {

    private ColumnMetaData column;
    private String newColumnName;

    /**
     * Constructor
     *
     * @param column column to rename
     * @param newColumnName new column name
     */
    public MyRenameColumnTask(ColumnMetaData column, String newColumnName) {
      this.column = column;
      this.newColumnName = newColumnName;
    }

    /**
     * Executes statement to rename the column
     *
     * @param executor executor running the statement
     * @throws java.sql.SQLException any database related exceptions.
     */
    public void execute(StatementExecutor executor) throws SQLException {
      String sql = "RENAME COLUMN {0}.{1} TO {2}";
      // The statement is built at execution time from the names current then. Table, column and
      // new name all go in unquoted.
      sql = MessageFormat.format(sql, column.getTable().getName(), column.getName(), newColumnName);
      executor.execute(sql);
    }
  }
}
