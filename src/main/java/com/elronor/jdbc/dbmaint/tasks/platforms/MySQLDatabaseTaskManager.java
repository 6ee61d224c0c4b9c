/*
 * Builds MySQL-dialect SQL for the schema-maintenance tasks that the inherited manager queues.
 * Each add method wraps the request in a MySQL inner task and hands it to the inherited addTask.
 * Create, modify and rename tasks share the outer helpers getColumnDeclaration,
 * getColumnDefinition and getColumnDefaultValue, and they read the data type map fetched in the
 * constructor. The inner classes that use those helpers are non-static, so they exist only through
 * a manager instance. Index drops go through MyDropIndexTask, which logs failures, and index
 * creation on 5.6 and later is skipped and logged when its columns are large.
 */
package com.elronor.jdbc.dbmaint.tasks.platforms;

import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DataType;
import com.elronor.jdbc.dbmaint.meta.DataTypeMap;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.DynamicDataTypeMap;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.platforms.MySQLDatabaseMetaData;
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
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This is the Database-Task manager for the MySql database 
 */
public class MySQLDatabaseTaskManager extends DefaultDatabaseTaskManager {
	/**
	 * Shared by the static nested index tasks, which log a failed drop or a skipped creation here
	 * instead of throwing.
	 */
	private static final Logger logger = Logger.getLogger(MySQLDatabaseTaskManager.class);

	/**
	 * Instantiates a new MySQL database task manager.
	 */
    public MySQLDatabaseTaskManager()
    {
        // The map is looked up under the key "MYSQL". getDataTypeMap later returns it for every
        // column type rendered by this manager and its tasks.
        super( DynamicDataTypeMap.getDynamicDataTypeMap( "MYSQL" ) );
    }
    
    @Override
	public DatabaseTask addCreateTableTask(TableMetaData tableMetaData) {
		// Every add method follows this pattern: it builds the MySQL-specific task and returns
		// whatever the inherited addTask returns for it.
		return addTask(new MyCreateTableTask(tableMetaData));
	}

	@Override
	public DatabaseTask addCreateColumnTask(ColumnMetaData columnMetaData) {
		return addTask(new MyCreateColumnTask(columnMetaData));
	}

	@Override
	public DatabaseTask addNullColConstraintTask(
			ColumnMetaData columnMetaData) {
		return addTask(new MyNullColumnConstraintTask(columnMetaData));
	}

	@Override
	public DatabaseTask addRenameColumnTask(
			ColumnMetaData columnMetaData,
			String newColumnName) {
		return addTask(new MyRenameColumnTask(columnMetaData, newColumnName));
	}

	@Override
	public DatabaseTask addDropTableTask(TableMetaData tableMetaData) {
		return addTask(new MyDropTableTask(tableMetaData));
	}

	@Override
	public DatabaseTask addDropIndexTask(IndexMetaData indexMetaData) {
		return addTask(new MyDropIndexTask(indexMetaData));
	}
	
	@Override
	public DatabaseTask addCreateIndexTask(IndexMetaData indexMetaData, boolean upgrade) {
		return addTask(new MyCreateIndexTask(indexMetaData, upgrade));
	}
	/**
	 * Gets the database metadata.
	 *
	 * @param connection the connection
	 *
	 * @return the database metadata
	 *
	 * @throws SQLException SQL exception
	 */
	@Override
    public DatabaseMetaData getDatabaseMetaData(Connection connection)
    throws SQLException
    {
        // Metadata is read live through the JDBC connection here, while the overload below builds
        // it from a dom4j catalog element.
        return new MySQLDatabaseMetaData( connection );
    }

	/**
	 * Gets the database metadata.
	 *
	 * @param catalogElement the catalog element
	 *
	 * @return the database metadata
	 */
	@Override
    public DatabaseMetaData getDatabaseMetaData(Element catalogElement)
    {
        return new MySQLDatabaseMetaData( catalogElement );
    }

	@Override
	public DatabaseTask addDropColumnTask(ColumnMetaData columnMetaData) {
		return addTask(new MyDropColumnTask(columnMetaData));
	}
    
    /**
     * Non-static so that the one-argument constructor can pass the enclosing manager's type map
     * and reach its shared column helpers.
     */
    private class MyCreateTableTask extends CreateTableTask {
    	TableMetaData table;
		public MyCreateTableTask(
				TableMetaData table,
				DataTypeMap typeMap) {
			super(table, typeMap);
			this.table = table;
		}
		
		public MyCreateTableTask(
				TableMetaData table) {
			super(table, MySQLDatabaseTaskManager.this.getDataTypeMap());
			this.table = table;
		}

		@Override
		protected Collection<DatabaseTask> getCreateTableTasks(
				StatementExecutor executor)
				throws SQLException {
			Collection<DatabaseTask> c = new LinkedList<DatabaseTask>();
			// For columns id (VARCHAR, size 300, primary key) and n, this yields CREATE TABLE
			// name(id-declaration CHARACTER SET latin1 NOT NULL, n-declaration, PRIMARY KEY (id)),
			// with names formatted by formatName.
			StringBuilder sql = new StringBuilder("CREATE TABLE ");
			sql.append(formatName(executor, table));
			sql.append("(");
			StringBuilder pk = new StringBuilder();
			Iterator<ColumnMetaData> it = table.getColumns().iterator();
			boolean first = true;
			while (it.hasNext()) {
				ColumnMetaData column = it.next();
				if (!first) {
                    sql.append(", ");
                }
				first = false;
				boolean changeCharacterSet = false;
			      // Types are compared by name. Only a VARCHAR that is a primary key and larger
			      // than 255 is declared with the latin1 character set.
			      if ((column.getJdbcType().getName().equals(JdbcType.VARCHAR.getName())) && column.isPrimaryKey() && (column.getSize() > 255)) {
			          changeCharacterSet = true;
                }
				sql.append(getColumnDeclaration(column, executor, changeCharacterSet));
				// Key column names are collected in column order into a separate list, so a
				// composite key becomes a single constraint at the end.
				if (column.isPrimaryKey()) {
                    if (pk.length() > 0) {
                        pk.append(", ");
                    }
                    pk.append(formatName(executor, column));
                }

			}
			// The constraint is added only when some column is a primary key. A table with no
			// columns still produces "CREATE TABLE name()".
			if (pk.length() > 0) {
				sql.append(", ");
				sql.append("PRIMARY KEY (").append(pk.toString()).append(")");
			}
			sql.append(")");
			// The whole table is created by one DDL statement.
			c.add(new DDLTask(sql.toString()));
			return c;
		}

		/**
		 * Gets the column declaration.
		 *
		 * @param column the column
		 * @param executor the executor
		 * @param changeCharacterSet the change character set
		 *
		 * @return the column declaration
		 *
		 * @throws SQLException SQL exception
		 */
		protected String getColumnDeclaration(
				ColumnMetaData column,
				StatementExecutor executor,
				boolean changeCharacterSet)
				throws SQLException {
			return MySQLDatabaseTaskManager.this.getColumnDeclaration(
					column,
					executor.getQuote(),
					changeCharacterSet);
		}
		
    } // MyCreateTableTask
    
    /**
     * The column name is wrapped in the executor's quote string but not escaped. A primary key
     * column always gets NOT NULL, even when its metadata says it is nullable.
     */
    private String getColumnDeclaration(ColumnMetaData column,
			String quotedIdentifier, boolean changeCharacterSet) {
		StringBuilder sql = new StringBuilder();
		sql.append(quotedIdentifier);
		sql.append(column.getName());
		sql.append(quotedIdentifier);
		sql.append(" ");
		sql.append(getColumnDefinition(column));
		if (changeCharacterSet == true) {
		  sql.append(" CHARACTER SET latin1");
		}
		if (column.isPrimaryKey() || !column.isNullable()) {
            sql.append(" NOT NULL");
        }
		sql.append(getColumnDefaultValue(column));
		return sql.toString();
	}
    
    private String getColumnDefinition(ColumnMetaData column) {
		StringBuilder sql = new StringBuilder();
        JdbcType jdbcType = column.getJdbcType();
        int size = column.getSize();
        int decimals = column.getDecimals();
		// The SQL type text comes from the manager's type map for the column's JDBC type, with
		// size and decimals passed through to toSqlString.
		DataType dataType = getDataTypeMap().getDataType(jdbcType);
		sql.append(dataType.toSqlString(size, decimals));
		return sql.toString();
    }
    
    /**
     * A null default yields an empty string. Otherwise wrapping parentheses and the quotes of a
     * quoted literal are stripped, quotes and backslashes are escaped and the value is wrapped in
     * double quotes. For example "((0))" becomes "(0)", then "0", giving DEFAULT "0", and "('ab')"
     * gives DEFAULT "ab". An unquoted NULL is SQL NULL and gives DEFAULT NULL.
     */
    private String getColumnDefaultValue(ColumnMetaData column) {
		StringBuilder sql = new StringBuilder();
		if (column.getDefaultValue() != null) {
			String defValue = column.getDefaultValue();
			// The loop always ends: a string that starts with "(" and contains ")" has its last
			// ")" after index 0, so it shrinks by at least two characters each pass. For example,
			// "(a)+(b)" becomes "a)+(b" and the loop stops there.
			while (defValue.startsWith("(") && defValue.indexOf(')') != -1) {
				defValue = removeRightParenthesis(defValue);
			}
			// The NULL check runs before the quotes are stripped. So "('NULL')" becomes 'NULL', is
			// kept as text, and yields DEFAULT "NULL" rather than SQL NULL.
			if (defValue.equalsIgnoreCase("NULL")) {
				return sql.append(" DEFAULT NULL").toString();
			}
			// The length check keeps a lone "'" from being treated as an empty quoted literal.
			if (defValue.length() > 1 && defValue.startsWith("'") && defValue.endsWith("'")) {
				defValue = defValue.substring(1, defValue.length() - 1);
			}
			StringBuilder stringBuilder = new StringBuilder();
			  // Each quote and backslash is prefixed with a backslash, so O'Brien is emitted as
			  // DEFAULT "O\'Brien".
			  for (int i = 0; i < defValue.length(); i++) {
			    char ch = defValue.charAt(i);
			    if (ch == '\'' || ch == '"' || ch == '\\') {
			        stringBuilder.append('\\').append(ch);
			    } else {
			      stringBuilder.append(ch);
			    }
			  }
			defValue = "\"" + stringBuilder.toString() + "\"";
			sql.append(" DEFAULT ").append(defValue);
		}
    	return sql.toString();
    }
    
    /**
     * Keeps the text between the first "(" and the last ")". The string is returned unchanged when
     * no ")" follows the first "(", and "()" gives an empty string.
     */
    private String removeRightParenthesis(String string) {
    	int starter = string.indexOf('(');
    	if (starter != -1) {
    		int ender = string.lastIndexOf(')');
    		if (ender > starter) {
    			string = string.substring(starter + 1, ender);
    		}

    	}
    	return string;

    }


	 /**
	  * Column additions never get the latin1 character set; only table creation applies that rule.
	  */
	 private class MyCreateColumnTask extends CreateColumnTask {
		private ColumnMetaData column;
		
		public MyCreateColumnTask(ColumnMetaData column) {
			super(column, MySQLDatabaseTaskManager.this.getDataTypeMap());
			this.column = column;
		}
		
		@Override
		protected String getColumnDeclaration(StatementExecutor executor)
				throws SQLException {
			return MySQLDatabaseTaskManager.this.getColumnDeclaration(column, executor.getQuote(), false);
		}
	}

	 
	    
	 /**
	  * Routes the table's index drops through MyDropIndexTask, so they use the DROP INDEX form and
	  * only log their failures.
	  */
	 private static class MyDropTableTask extends DropTableTask {
		public MyDropTableTask(TableMetaData tableMetaData) {
			super(tableMetaData);
		}

		/**
		 * Creates the drop index task.
		 *
		 * @param index the index
		 *
		 * @return the drop index task
		 */
		@Override
		protected DropIndexTask createDropIndexTask(IndexMetaData index) {
			return new MyDropIndexTask(index);
		}
	}
	 
	 private static class MyDropIndexTask extends DropIndexTask {
		 private IndexMetaData indexMetaData;
		 	public MyDropIndexTask(IndexMetaData indexMetaData) {
			super(indexMetaData);
			this.indexMetaData = indexMetaData;
		}
		protected Collection<DatabaseTask> getDropIndexTasks(StatementExecutor executor) throws SQLException {
			// Produces ALTER TABLE table DROP INDEX index, with both names formatted by
			// formatName.
			Collection<DatabaseTask> c = new LinkedList<DatabaseTask>();
			StringBuilder sql = new StringBuilder();
			sql.append("ALTER TABLE ");
			sql.append(formatName(executor, indexMetaData.getTable()));
            sql.append(" DROP INDEX ");
            sql.append(formatName(executor, indexMetaData));
			c.add(new DDLTask(sql.toString()));
			return c;
		}
        /**
		 * Execute the "Drop Index" task.
		 * Failures (possibly on primary key indexes) are logged instead of thrown.
		 * @param executor the JDBC statement
		 *
		 * @throws SQLException SQL exception
		 */
	        public void execute(StatementExecutor executor) throws SQLException {
	        	// Any Exception from the drop is caught and logged, not only SQLException, so a
	        	// failed drop never stops the task that owns it.
	        	try {
	        		super.execute(executor);
	        	} catch (Exception e) {
                    logger.error("Error removing index " + indexMetaData.getName() + " possibly a primary key index." , e);
	        	}
	        }
	 }
	 /**
	  * Public and static, unlike most inner tasks here, so it can be built without a manager
	  * instance; the annotation notes that it is called reflectively.
	  */
	 public static class MyCreateIndexTask extends CreateIndexTask {
		 IndexMetaData index;
				 
		@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "URF_UNREAD_FIELD", justification = "this class is called reflectively.")
        public MyCreateIndexTask( IndexMetaData index, boolean upgrade ) {
			super(index, upgrade);
			this.index = index;
		}
		@Override
		protected Collection<DatabaseTask> getCreateIndexTasks( StatementExecutor executor) throws SQLException {
			return super.getCreateIndexTasks(executor);
		}

		/**
		 * Execute this create task, if possible. The task will be skipped if the index has a quotable column part
		 * that exceeds 255, or any column part that exceeds 750.
		 * If skipped, the task logs a warning together with the SQL statements for a DBA to apply manually.
		 * @param executor the JDBC statement
		 *
		 * @throws SQLException SQL exception
		 */
		@Override
		public void execute(StatementExecutor executor)
				throws SQLException {
					// When the index is too large, its statements are generated only to be logged.
					// The method returns before super.execute, so nothing is run against the
					// database.
					if (indexTooLarge(executor)) {

						logger.warn("Table " + index.getTable().getName() + ", index: " + index.getName() + " will not be created, the length probably exceeds this database's limit. (See MySQL Bug #71613 and #68453)");
						logger.warn("It is recommended that you add this index manually, using a suitable index prefix length.");
						logger.warn("Please ask your Database Administrator to modify and execute the following tasks:\n");
						// Only DDLTask commands have text to print; any other task in the list is
						// passed over silently.
						for (DatabaseTask task : this.getCreateIndexTasks(executor)) {
							if (task instanceof DDLTask) {
								logger.warn(((DDLTask)task).getCommand() + "\n");
							}
						}
						return;
					}
			super.execute(executor);
		}

		/**
		 * Determines from the database version and the index column sizes whether this index
		 * probably exceeds the database's index length limit.
		 *
		 */
		public boolean indexTooLarge(StatementExecutor executor) {
			// A quotable column larger than 255, or any column larger than 750, is treated as too large.
			int majorVer = 5;
			int minorVer = 5;
			try {
				// The platform is looked up twice, once for each part of the version. If either
				// call throws SQLException, the assumed 5.5 stays in place, and that makes the
				// method return false.
				majorVer = DatabasePlatform.getDatabasePlatform( executor.getConnection() ).getMajorVersion();
				minorVer = DatabasePlatform.getDatabasePlatform( executor.getConnection() ).getMinorVersion();
			} catch (SQLException e) {
				/* Ignore, fall back to assuming version 5.5 */
			}
			// This is true for a major version above 5, or for 5 with a minor version of 6 or
			// more. So 5.5 and 4.1 skip the check, while 5.7 and 8.0 run it.
			if (majorVer >= 5 && (majorVer != 5 || minorVer >= 6 )) {
				// MySQL 5.6 and later.
				return checkForIndexColumnSizeProblem(index);
			} else {
				// Earlier versions are not checked.
				return false;
			}
		}

		/**
		 * The check stops at the first offending column. A quotable column of size 300 returns
		 * true, a non-quotable column of 800 returns true, and an index with no columns returns
		 * false.
		 */
		public static boolean checkForIndexColumnSizeProblem(IndexMetaData index) {
			for (ColumnMetaData indexPart : index.getColumns()) {
				if (JdbcType.isQuotable(indexPart.getJdbcType()) && indexPart.getSize() > 255) {
					return true;
				} else if ((indexPart.getSize() > 750)) {
					return true;
				}
			}
			return false;
		}
	 }
	 
	 /**
	  * Uses the same MySQL index drop as table removal, so indexes on the column are dropped with
	  * the same failure logging.
	  */
	 private static class MyDropColumnTask extends DropColumnTask {

		public MyDropColumnTask(ColumnMetaData column) {
			super(column);
		}

		@Override
		protected DropIndexTask createDropIndexTask(IndexMetaData index) {
			return new MyDropIndexTask(index);
		}
		  
		  
	}
	 
	 /**
	  * Changes nullability by restating the whole column through MODIFY, so the type, NOT NULL and
	  * default all come from the current metadata.
	  */
	 private class MyNullColumnConstraintTask implements DatabaseTask {
		private ColumnMetaData column;
		private MyCreateColumnTask cct;
		
		public MyNullColumnConstraintTask(ColumnMetaData column) {
			this.column = column;
			this.cct = new MyCreateColumnTask(column);
		}

		@Override
		public void execute(StatementExecutor executor) throws SQLException {
			String sql = "ALTER TABLE {0} MODIFY ";
			// The table name goes in unquoted, while the column declaration that follows uses the
			// executor's quote string.
			sql = MessageFormat.format(sql, column.getTable().getName());
			sql = sql + cct.getColumnDeclaration(executor);
			executor.execute(sql);
		}

	 }
	 
	 private class MyRenameColumnTask
     implements DatabaseTask
 {

     @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "URF_UNREAD_FIELD", justification = "this class is called reflectively.")
     public MyRenameColumnTask(ColumnMetaData column, String newColumnName)
     {
         this.column = column;
         cct = new MyCreateColumnTask(column);
         this.newColumnName = newColumnName;
     }

     public void execute(StatementExecutor executor)
         throws SQLException
     {
         // The first attempt uses the bare old name. On any exception a second statement is tried
         // with the old name in backticks, and a failure there propagates. The new name is never
         // quoted.
         String sql = "ALTER TABLE {0} CHANGE COLUMN {1} {2} ";

         try
         {
             sql = MessageFormat.format(sql, new Object[] {
                 column.getTable().getName(), column.getName(), newColumnName
             });
             // Only the type definition is appended, so NOT NULL and DEFAULT from the metadata are
             // not part of the CHANGE COLUMN statement.
             sql = sql + getColumnDefinition(column);
             executor.execute(sql);
         }
         catch(Exception e)
         {
             sql = "ALTER TABLE {0} CHANGE COLUMN {1} {2} ";
             sql = MessageFormat.format(sql, new Object[] {
                 column.getTable().getName(), (new StringBuilder()).append("`").append(column.getName()).append("`").toString(), newColumnName
             });
             sql = sql + getColumnDefinition(column);
             executor.execute(sql);
         }
     }

     private ColumnMetaData column;
     private MyCreateColumnTask cct;
     private String newColumnName;
 }

}
