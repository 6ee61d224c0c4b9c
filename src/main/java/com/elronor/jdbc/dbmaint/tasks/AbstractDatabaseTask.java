/*
 * Quotes table, column, index and foreign key names for the SQL that subclasses build. Every
 * overload ends in formatName(StatementExecutor, String). The metadata overloads pass the object's
 * getName(), and the String overloads pass their argument straight through.
 */
package com.elronor.jdbc.dbmaint.tasks;

import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.ForeignKeyMetaData;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;

import java.sql.SQLException;

/**
 * Base class for database tasks, providing quoting of object names.
 */
public abstract class AbstractDatabaseTask implements DatabaseTask
{
	
	protected String formatName(StatementExecutor aExecutor, TableMetaData aTable) throws SQLException
	{
		return formatName(aExecutor, aTable.getName());
	}
	
	protected String formatName(StatementExecutor aExecutor, ColumnMetaData aColumn) throws SQLException
	{
		return formatName(aExecutor, aColumn.getName());
	}
	
	protected String formatName(StatementExecutor aExecutor, IndexMetaData aIndex) throws SQLException
	{
		return formatName(aExecutor, aIndex.getName());
	}
	
	protected String formatName(StatementExecutor aExecutor, ForeignKeyMetaData aFK) throws SQLException
	{	
		return formatName(aExecutor, aFK.getName());
	}
	
	/**
	 * The name-only variants quote their argument exactly as formatName(executor, String) does;
	 * the kind of object named changes nothing.
	 */
	protected String formatTableName(StatementExecutor aExecutor, String aName) throws SQLException
	{
		return formatName(aExecutor, aName);
	}
	
	protected String formatColumnName(StatementExecutor aExecutor, String aName) throws SQLException
	{
		return formatName(aExecutor, aName);
	}
	
	protected String formatIndexName(StatementExecutor aExecutor, String aName) throws SQLException
	{
		return formatName(aExecutor, aName);
	}
	
	protected String formatForeignKeyName(StatementExecutor aExecutor, String aName) throws SQLException
	{
		return formatName(aExecutor, aName);
	}
	
	protected String formatName(StatementExecutor aExecutor, String aName) throws SQLException
	{
		String quote = aExecutor.getQuote();
		// The executor's quote is fetched on each call and placed unchanged on both sides of the
		// name. For example, with a double-quote character, ORDERS becomes "ORDERS".
		return quote + aName + quote;
	}
	
}
