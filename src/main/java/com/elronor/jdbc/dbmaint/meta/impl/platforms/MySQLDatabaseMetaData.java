/*
 * Adapts the default metadata reader through two nested types: tables that skip the index named
 * PRIMARY, and columns that rewrite their default value after the default column reading.
 * createTable and createColumn are the factory points, and loadColumns calls createColumn on the
 * owner, so tables and columns built from a connection get this behaviour. acceptTable only
 * delegates.
 */
package com.elronor.jdbc.dbmaint.meta.impl.platforms;

import com.dalrolia.util.StringUtil;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;

public class MySQLDatabaseMetaData extends DefaultDatabaseMetaData
{
	public MySQLDatabaseMetaData(Element catalogElement)
	{
		super(catalogElement);
	}
	
	public MySQLDatabaseMetaData(Connection connection)
	throws SQLException
	{
		super(connection);
	}
	
	public TableMetaData createTable(java.sql.DatabaseMetaData dbmd, ResultSet rsTables)
	throws SQLException
	{
		return new MySQLTableMetaData(this, dbmd, rsTables);
	}
	
	protected boolean acceptTable(ResultSet rsTables)
	throws SQLException
	{
		return super.acceptTable(rsTables);
	}
	
	public ColumnMetaData createColumn(TableMetaData table, ResultSet rsCols)
	throws SQLException
	{
		return new MySQLColumnMetaData(table, rsCols);
	}
	
	private static class MySQLTableMetaData extends DefaultTableMetaData
	{
		public MySQLTableMetaData(com.elronor.jdbc.dbmaint.meta.DatabaseMetaData owner,
			java.sql.DatabaseMetaData dbmd, ResultSet tableResultSet)
		throws SQLException
		{
			super(owner, dbmd, tableResultSet);
		}
		
		protected boolean acceptIndex(ResultSet rsIndex)
		throws SQLException
		{
			String indexName = rsIndex.getString("INDEX_NAME");
			// PRIMARY is matched ignoring case, and any other named index still goes through the
			// default check.
			if (indexName == null || indexName.equalsIgnoreCase("PRIMARY"))
				return false;
			else
				return super.acceptIndex(rsIndex);
		}
	}
	
	private static class MySQLColumnMetaData extends DefaultColumnMetaData
	{
		public MySQLColumnMetaData(TableMetaData table, ResultSet columnResultSet)
		throws SQLException
		{
			super(table, columnResultSet);
			// Cleanup runs after the default constructor has stored default_value. Null, empty or
			// blank values, CURRENT_TIMESTAMP and the all-zero timestamp are cleared. A VARCHAR
			// default that does not already start with (' is wrapped, so abc becomes ('abc') while
			// ('abc') stays as it is; the data_type comparison is case-sensitive.
			String defaultValue = getAttribute("default_value");
			if(StringUtil.isNullEmptyOrBlank(defaultValue))
				clearAttribute("default_value");
			else if(defaultValue.equalsIgnoreCase("CURRENT_TIMESTAMP") || defaultValue.equalsIgnoreCase("0000-00-00 00:00:00"))
				clearAttribute("default_value");
			else if(getAttribute("data_type").equals("VARCHAR") && !defaultValue.startsWith("('"))
				setAttribute("default_value", "('" + defaultValue + "')");
		}
		
		public MySQLColumnMetaData(TableMetaData table, Element columnElement)
		{
			super(table, columnElement);
		}
		
		public MySQLColumnMetaData(TableMetaData table, String name)
		{
			super(table, name);
		}
		
		/**
		 * Clears an attribute by setting it to null.
		 */
		private void clearAttribute(String attributeName)
		{
			setAttribute(attributeName, null);
		}
	}
}
