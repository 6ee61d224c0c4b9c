package com.elronor.jdbc.dbmaint.tasks.platforms;

import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DataType;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DynamicDataTypeMap;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.platforms.Db2DatabaseMetaData;
import com.elronor.jdbc.dbmaint.tasks.CreateColumnTask;
import com.elronor.jdbc.dbmaint.tasks.CreateIndexTask;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Database task manager for DB2.
 */
public class Db2DatabaseTaskManager extends DefaultDatabaseTaskManager {

  private static final Logger logger = Logger.getLogger(Db2DatabaseTaskManager.class);

  /**
   * Maps Index name prefixes to DB2 presentation names. */
  private static HashMap<String, String> indexNames = new HashMap<String, String>();

  /**
   * Incremental value for prefixed index names. */
  private static int indexCounter = 0;

  // ---------------------------------------------------------------------------
  /**
   * No-arg constructor.
   */
  public Db2DatabaseTaskManager() {
    // The "DB2" key selects the data type map used for every column declaration built here.
    super(DynamicDataTypeMap.getDynamicDataTypeMap("DB2"));
  }

  // ---------------------------------------------------------------------------
  // Table/Column/Index/Constraint implementations.

  public DatabaseTask addCreateTableTask(TableMetaData tableMetaData) {
    return addTask(new MyCreateTableTask(tableMetaData));
  }

  public DatabaseTask addCreateColumnTask(ColumnMetaData columnMetaData) {
    DatabaseTask addTask = addTask(new MyCreateColumnTask(columnMetaData));
    // The REORG is queued after the column change, so it runs against the altered table.
    addReorgTask(columnMetaData);
    return addTask;
  }

  @Override
  public DatabaseTask addDropColumnTask(ColumnMetaData columnMetaData) {
    DatabaseTask dropColumnTask = super.addTask(new MyDropColumnTask(columnMetaData));
    // As with column creation, the REORG is queued after the drop so it runs on the altered table.
    addReorgTask(columnMetaData);
    return dropColumnTask;
  }

  public DatabaseTask addDropTableTask(TableMetaData tableMetaData) {
    return addTask(new MyDropTableTask(tableMetaData));
  }

  public DatabaseTask addCreateIndexTask(IndexMetaData indexMetaData, boolean upgrade) {
    return addTask(new MyCreateIndexTask(indexMetaData, upgrade));
  }

  public DatabaseTask addDropIndexTask(IndexMetaData indexMetaData) {
    return addTask(new MyDropIndexTask(indexMetaData));
  }

  // ---------------------------------------------------------------------------
  /**
   * Gets a meta data instance for the DB2 database.
   *
   * @param connection a connection with the database.
   *
   * @return The meta data instance.
   */
  public DatabaseMetaData getDatabaseMetaData(Connection connection) throws SQLException {
    return new Db2DatabaseMetaData(connection);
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
    return new Db2DatabaseMetaData(catalogElement);
  }

  /**
   * Adds null column constraint
   *
   * @param columnMetaData column to add null constraint
   */
  @Override
  public DatabaseTask addNullColConstraintTask(ColumnMetaData columnMetaData) {
    return addTask(new MyNullColumnConstraintTask(columnMetaData));
  }

  /**
   * Adds reorg task to the task, forcing DB2 to reorganize data
   *
   * @param columnMetaData column whose table is reorganized
   */
  private void addReorgTask(final ColumnMetaData columnMetaData) {
    addTask(new DatabaseTask() {

      public void execute(StatementExecutor executor) throws SQLException {
        // The table name goes into the command text unquoted.
        String sql = "call SYSPROC.ADMIN_CMD ('REORG TABLE " + columnMetaData.getTable().getName()
                + "')";
        executor.execute(sql);
        // The commit comes straight after the REORG call, so the reorganisation is not left in an
        // open transaction with the tasks that follow.
        executor.getConnection().commit();

      }

    });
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

      // Each pass keeps only the text between the first '(' and the last ')'. So ((0)) becomes 0
      // after two passes, and any text outside the outermost pair is dropped. A '(' with no ')'
      // anywhere ends the loop with the value unchanged.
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
        // Only the text between the first and the last quote is kept, so '5' becomes 5. Quotable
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
   * Drop column task that drops the related indexes with the DB2 drop index
   * task.
   */
  private static class MyDropColumnTask extends DropColumnTask {

    // -------------------------------------------------------------------------
    /**
     * Creates a task for dropping a column.
     *
     * @param column the column to drop.
     */
    public MyDropColumnTask(ColumnMetaData column) {
      super(column);
    }

    /**
     * Creates the drop index task.
     *
     * @param index the index element to remove.
     *
     * @return A task for dropping an index.
     */
    @Override
    protected DropIndexTask createDropIndexTask(IndexMetaData index) {
      // Indexes removed with the column go through the DB2 drop index task, so their failures are
      // logged rather than thrown.
      return new MyDropIndexTask(index);
    }
  }

  // ---------------------------------------------------------------------------
  /**
   * Overridden default implementation to get the column declaration properly
   * formated for DB2.
   */
  private class MyCreateTableTask extends CreateTableTask {

    // -------------------------------------------------------------------------
    /**
     * Creates a database specific implementation for creating tables.
     *
     * @param table The table to create.
     */
    public MyCreateTableTask(TableMetaData table) {
      super(table, Db2DatabaseTaskManager.this.getDataTypeMap());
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
      return Db2DatabaseTaskManager.this.getColumnDeclaration(column, executor.getQuote());
    }
  }

  // ---------------------------------------------------------------------------
  /**
   * Custom implementation of the create column method for DB2.
   *
   * <p>A column that is <code>NOT NULL</code>, not a primary key and has no
   * default value gets a forced default value.
   *
   */
  private class MyCreateColumnTask extends CreateColumnTask {

    private ColumnMetaData column;

    // -------------------------------------------------------------------------
    /**
     * Creates a database specific implementation for creating columns.
     *
     * @param column The column element to create.
     */
    public MyCreateColumnTask(ColumnMetaData column) {

      super(column, Db2DatabaseTaskManager.this.getDataTypeMap());

      this.column = column;

      //Force a default value
      //for NOT NULL AND !PRIMARYKEY AND !DEFAULT VALUE
      if (column.getDefaultValue() == null && !column.isNullable() && !column.isPrimaryKey()) {
        // The forced default is written into the passed column metadata, so the later declaration
        // emits it and any other holder of this column sees it too. The cast requires a
        // DefaultColumnMetaData.
        String hackedDefault;
        // Non-quotable types get 0, and quotable types get a quoted single space.
        if (!JdbcType.isQuotable(column.getJdbcType())) {
          hackedDefault = "0";
        } else {
          hackedDefault = "' '";
        }
        ((DefaultColumnMetaData) column).setDefaultValue(hackedDefault);

        logger.warn("DB2. Can't add new column to existing table if it is defined: not Nullable and "
                + "without a default value. "
                + column.getTable().getName() + "." + column.getName() + " Forcing default value:" + hackedDefault);
      }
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
      // This uses the column kept by the constructor, including any default forced there.
      return Db2DatabaseTaskManager.this.getColumnDeclaration(column, executor.getQuote());
    }
  }

  // ---------------------------------------------------------------------------
  /**
   * Modified task for dropping a table in DB2.
   */
  private static class MyDropTableTask extends DropTableTask {

    public MyDropTableTask(TableMetaData tableMetaData) {
      super(tableMetaData);
    }

    /**
     * Creates the DB2 drop index task.
     *
     * @param index The index to remove.
     *
     * @return An appropriate drop index task.
     */
    @Override
    protected DropIndexTask createDropIndexTask(IndexMetaData index) {
      // Indexes removed with the table go through the DB2 drop index task, so their failures are
      // logged rather than thrown.
      return new MyDropIndexTask(index);
    }
  }

  // ---------------------------------------------------------------------------
  /**
   * Refactored drop index task.
   */
  private static class MyDropIndexTask extends DropIndexTask {

    private IndexMetaData indexMetaData;

    // -------------------------------------------------------------------------
    /**
     * Creates a new drop index task.
     *
     * @param indexMetaData The index to be dropped.
     */
    public MyDropIndexTask(IndexMetaData indexMetaData) {
      super(indexMetaData);
      this.indexMetaData = indexMetaData;
    }

    /**
     * Gets the drop index tasks. Only the index name is specified in the
     * DROP INDEX statement.
     *
     * @param executor not used.
     *
     * @return List only containing one DDLTask.
     */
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

    /**
     * Overwritten to catch and log failures when removing indexes, for
     * example system generated or primary key indexes.
     */
    @Override
    public void execute(StatementExecutor executor) throws SQLException {
      try {
        // Every failure is logged and swallowed, so a failed drop never stops the remaining tasks.
        super.execute(executor);
      } catch (Exception e) {

        //SQL prefixed Indexes are generated by DB2. In this code we
        //assume no other index name will begin with 'SQL'
        if (indexMetaData.getName().toUpperCase().startsWith("SQL")) {
          // Names starting with SQL, in any case, are taken as generated by DB2 and logged only as
          // a warning. All other names are logged as errors.
          logger.warn("Error removing index " + indexMetaData.getName() + " possibly a system generated or primary key index.");
        } else {
          logger.error("Error removing index " + indexMetaData.getName(), e);
        }
      }
    }
  }

  // ---------------------------------------------------------------------------
  /**
   * Modified create index task which creates indexes with a shortened name.
   */
  private static class MyCreateIndexTask extends CreateIndexTask {

    IndexMetaData index;

    // -------------------------------------------------------------------------
    /**
     * Creates a new create index task.
     *
     * @param index The index to be made.
     * @param upgrade whether the index is created as part of an upgrade.
     */
    public MyCreateIndexTask(IndexMetaData index, boolean upgrade) {
      super(index, upgrade);
      this.index = index;
    }

    /**
     * Formats a column or table name with the quoting characters for this
     * database.
     *
     * @param executor A <code>StatementExecutor</code> for getting database
     * metadata.
     * @param name The name to format.
     *
     * @return the name quoted for this database.
     *
     * @throws SQLException any database related exceptions.
     */
    @Override
    protected String formatName(StatementExecutor executor, String name) throws SQLException {

      String quote = executor.getQuote();

      return quote + name + quote;
    }

    /**
     * Gets the list of tasks for creating an index on a table.
     *
     * @param executor A <code>StatementExecutor</code> for getting database
     * metadata.
     *
     * @return A collection of <code>DatabaseTasks</code>.
     *
     * @throws SQLException any database related exceptions.
     */
    @Override
    protected Collection<DatabaseTask> getCreateIndexTasks(StatementExecutor executor) throws SQLException {
      Collection<DatabaseTask> c = new LinkedList<DatabaseTask>();

      StringBuilder sql = new StringBuilder("CREATE");

      if (index.isUnique()) {
        sql.append(" UNIQUE");
      }

      sql.append(" INDEX ");

      // The name is shortened by formatDb2IndexName before the base class formats it as an index
      // name.
      sql.append(formatIndexName(executor, formatDb2IndexName(index.getName())));
      sql.append(" ON ");
      sql.append(formatName(executor, index.getTable()));

      sql.append("(");

      Iterator it = index.getColumns().iterator();
      boolean first = true;

      while (it.hasNext()) {
        if (!first) {
          sql.append(", ");
        }
        first = false;

        // Columns are quoted and listed in the order the index metadata returns them.
        sql.append(formatName(executor, ((ColumnMetaData) it.next())));
      }

      sql.append(")");

      c.add(new DDLTask(sql.toString()));
      return c;
    }
  }
    /**
     * DB2 imposes a name length limitation on indexes, tables, schemas,
     * columns, etc. In order to avoid that problem this method uses a
     * different presentation name for the indexes given the middle portion of
     * the given name parameter. That way, a mapping is established from that
     * portion of the index name to a shorter database index name.
     * @param name to 'translate'
     * @return the 'translated' name
     */

    protected
    static String formatDb2IndexName( String name ) {
      //long index names such as
      //IX_<IRN_OrgAddressMstr_489_1_7A51A7C080B1>
      //are shortened; names of up to 18 characters are kept as they are.

    if(name.length() <= 18) {
      // Names of up to 18 characters pass through unchanged and use no counter value.
      return name;
    }
     
    // The mapping key is the part between the first and the last underscore. For example,
    // IX_ORDERS_CUSTOMER_ID_1 gives the key ORDERS_CUSTOMER_ID. With one underscore the key is
    // the part after it, and with none the whole name.
    String shortIndexName = name.substring( name.indexOf("_") +1 );
    int keyEnd = shortIndexName.lastIndexOf("_");
    shortIndexName = shortIndexName.substring(0, keyEnd < 0 ? shortIndexName.length() : keyEnd);

     //reuse the mapped name if this portion was seen before
    String mappedName = indexNames.get( shortIndexName);
        
      if( mappedName == null) {
       //just take the first 10 chars... limitation.
       int nameLength = shortIndexName.length();
       if(nameLength > 10) {
        nameLength = 10;
       }
       // At most the first 10 characters of the key are kept, followed by the counter padded to at
       // least two digits. With counter 0, ORDERS_CUSTOMER_ID maps to ORDERS_CUS00. From 100 on,
       // the counter part has three digits.
       mappedName = shortIndexName.substring(0, nameLength) + String.format("%02d", indexCounter);
       // The map and counter are static, so a key keeps the same short name for the life of the
       // class in this JVM. The number a key gets depends on the order in which keys are first
       // seen, across all instances.
       indexCounter++;

       indexNames.put(shortIndexName,mappedName);
      }

    //ensure that index numbers are copied from original.
    String indexCount = keyEnd < 0 ? "" : name.substring(name.lastIndexOf("_"));

    // The result always starts with IX_, whatever the original prefix was. It ends with the
    // original last segment, underscore included, so IX_ORDERS_CUSTOMER_ID_1 becomes
    // IX_ORDERS_CUS00_1. Names that share a key differ only in this last segment. A name with
    // fewer than two underscores has no last segment to keep.
    mappedName = "IX_" +mappedName +indexCount;

    logger.debug("Converted Index Name: "+ name + " to: "+ mappedName);

    return mappedName;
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
        sql += "DROP NOT NULL";
      } else {
        sql += "SET NOT NULL";
      }

    }

    public void execute(StatementExecutor executor) throws SQLException {
      executor.execute(sql);
    }
  }
}
