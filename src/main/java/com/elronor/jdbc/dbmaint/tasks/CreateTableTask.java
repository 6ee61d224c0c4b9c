package com.elronor.jdbc.dbmaint.tasks;

import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DataType;
import com.elronor.jdbc.dbmaint.meta.DataTypeMap;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Creates the table, all its columns and an optional composite primary key in one CREATE TABLE
 * statement.
 */
public class CreateTableTask extends AbstractDatabaseTask {
	
	//
	//	Attributes
	//

	private TableMetaData table;
	private DataTypeMap typeMap;
	
	//
	//	Constructors
	//

	/**
	 * Constructor.
	 * 
	 * @param aTable	the table to create
	 * @param aTypeMap	the type map
	 */
	public CreateTableTask(TableMetaData aTable, DataTypeMap aTypeMap) {
		super();
		table = aTable;
		typeMap = aTypeMap;
	}
	
	//
	//	Operations
	//

	/**
	 *	Create the table.
	 *
	 *	@param aExecutor	the statement executor to use
	 */
	public void execute(StatementExecutor aExecutor) throws SQLException {
		Iterator<DatabaseTask> it = getCreateTableTasks(aExecutor).iterator();
		while (it.hasNext()) {
			DatabaseTask task = it.next();
			task.execute(aExecutor);
		}
	}
	
	/**
	 *	Protected method to return all the database tasks required to 
	 *	create this table.
	 *
	 *	@return Collection
	 */
	protected Collection<DatabaseTask> getCreateTableTasks(StatementExecutor aExecutor) throws SQLException {
		
		Collection<DatabaseTask> c = new LinkedList<DatabaseTask>();
	
		// Add create table 
		StringBuilder sql = new StringBuilder("CREATE TABLE ");
		sql.append(formatName(aExecutor, table));
		sql.append("(");
		
		// Collects the quoted primary key columns in column order. For example, ID and VER give
		// PRIMARY KEY ("ID", "VER").
		StringBuilder pk = new StringBuilder();
		Iterator it = table.getColumns().iterator();
		boolean first = true;
		while (it.hasNext()) {
			ColumnMetaData column = (ColumnMetaData)it.next();
			if (!first)
				sql.append(", ");
			first = false;
			sql.append(getColumnDeclaration(column,aExecutor));
			// A table with no primary key columns gets no PRIMARY KEY clause at all.
			if (column.isPrimaryKey()) {
				if (pk.length() > 0)
					pk.append(", ");
				pk.append(formatName(aExecutor, column));
			}
		}
			
		// Append primary key constraint
		if (pk.length() > 0)
			sql.append(", ").append("PRIMARY KEY (").append(pk.toString()).append(")");
		
		// This closes the column list, which the primary key clause sits inside.
		sql.append(")");
		c.add(new DDLTask(sql.toString()));
		
		return c;
	}
	
	/**
	 *	Protected method to return the SQL string defining this column
	 *	for a CREATE TABLE command.
	 *
	 *	@return String
	 */
	protected String getColumnDeclaration(ColumnMetaData aColumn, StatementExecutor aExecutor) throws SQLException {
			
		StringBuilder sql = new StringBuilder();
			
		sql.append(formatName(aExecutor, aColumn));
		sql.append(" ");
		JdbcType jdbcType = aColumn.getJdbcType();
		int size = aColumn.getSize();
		int decimals = aColumn.getDecimals();
		DataType dataType = typeMap.getDataType(jdbcType);
		sql.append(dataType.toSqlString(size, decimals));

		if (aColumn.getDefaultValue() != null)
			sql.append(" DEFAULT ").append(aColumn.getDefaultValue());
		
		// Primary key columns are forced to NOT NULL to match the constraint appended after the
		// column list.
		if (aColumn.isPrimaryKey() || !aColumn.isNullable()) {
			sql.append(" NOT NULL");	
		} else
		{
			// Only add a NULL definition to the clause if the DB is not DB2.
			DatabasePlatform platform = DatabasePlatform.getDatabasePlatform(aExecutor.getConnection());
			// This is a substring match, so any platform name containing DB2 is covered. The
			// platform is looked up again for every nullable column.
			if (!platform.getName().contains("DB2"))
				sql.append(" NULL");
		}

		return sql.toString();
	}
}
