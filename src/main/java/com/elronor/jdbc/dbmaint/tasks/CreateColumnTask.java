package com.elronor.jdbc.dbmaint.tasks;

import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DataType;
import com.elronor.jdbc.dbmaint.meta.DataTypeMap;
import com.elronor.jdbc.dbmaint.meta.JdbcType;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Adds one column to an existing table with ALTER TABLE ... ADD.
 */
public class CreateColumnTask extends AbstractDatabaseTask {
	
	//
	//	Attributes
	//
	
	// The column to add
	private ColumnMetaData column;
	
	// The type map to use when converting JDBC types to native types.
	private DataTypeMap typeMap;
	
	//
	//	Constructors
	//

	/**
	 *	Constructor.
	 *
	 *	@param aColumn		the column to add
	 *	@param aTypeMap		the type map
	 */
	public CreateColumnTask(ColumnMetaData aColumn, DataTypeMap aTypeMap) {
		super();
		column = aColumn;
		typeMap = aTypeMap;
	}
	
	//
	//	Operations
	//

	/**
	 *	Add the column.
	 *
	 *	@param aExecutor	the StatementExecutor to use
	 */
	public void execute(StatementExecutor aExecutor) throws SQLException {
		Iterator it = getAddColumnTasks(aExecutor).iterator();
		while (it.hasNext()) {
			DatabaseTask task = (DatabaseTask)it.next();
			task.execute(aExecutor);
		}
	}
	
	/**
	 *	Protected method to return all DDL tasks required to add the column.
	 *
	 *	@return Collection	all DDL tasks required to add the column.
	 */
	protected Collection getAddColumnTasks(StatementExecutor aExecutor) throws SQLException {
		Collection c = new LinkedList();
	
		StringBuffer sql;
		
		// ALTER TABLE table ADD column
		sql = new StringBuffer("ALTER TABLE ");
		sql.append(formatName(aExecutor, column.getTable()));
		sql.append(" ADD ");
		sql.append(getColumnDeclaration(aExecutor));
		c.add(new DDLTask(sql.toString()));
	
		return c;
	}
	
	/**
	 *	Protected method to return the SQL string defining this column
	 *	for an ALTER TABLE ... ADD command.
	 *
	 *	@return String
	 */
	protected String getColumnDeclaration(StatementExecutor aExecutor) throws SQLException {
			
		StringBuffer sql = new StringBuffer();
			
		sql.append(formatName(aExecutor, column));
		sql.append(" ");
		JdbcType jdbcType = column.getJdbcType();
		int size = column.getSize();
		int decimals = column.getDecimals();
		// The type map turns the column's JDBC type into the native type, and size and decimals
		// shape its SQL form.
		DataType dataType = typeMap.getDataType(jdbcType);
		sql.append(dataType.toSqlString(size, decimals));
		// The default value is appended verbatim, so a string default must already carry its own
		// SQL quotes.
		if (column.getDefaultValue() != null)
			sql.append(" DEFAULT ").append(column.getDefaultValue());
		// A primary key column is always NOT NULL, whatever isNullable says. Any other column gets
		// an explicit NULL. For example, non-nullable ID with default 0 gives "ID" <type> DEFAULT
		// 0 NOT NULL.
		if (column.isPrimaryKey() || !column.isNullable())
			sql.append(" NOT NULL");	
		else
			sql.append(" NULL");

		return sql.toString();
	}
	
}
