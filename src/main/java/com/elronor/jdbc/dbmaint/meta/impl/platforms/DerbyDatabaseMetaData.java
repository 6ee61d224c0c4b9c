/*
 * Adapts the default metadata reader by skipping tables in a fixed set of schemas and by building
 * tables whose index loading ignores indices named with an SQL prefix. createTable chooses the
 * table subclass. Because DefaultTableMetaData loads its indices inside its constructor, the
 * overridden acceptIndex already applies while each table is being built, and it must not depend
 * on fields of the subclass.
 */
package com.elronor.jdbc.dbmaint.meta.impl.platforms;

import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;

public class DerbyDatabaseMetaData extends DefaultDatabaseMetaData
{
	public DerbyDatabaseMetaData(Element catalogElement)
	{
		super(catalogElement);
	}
	
	public DerbyDatabaseMetaData(Connection connection)
	throws SQLException
	{
		super(connection);
	}
	
	public TableMetaData createTable(java.sql.DatabaseMetaData dbmd, ResultSet rsTables)
	throws SQLException
	{
		return new DerbyTableMetaData(this, dbmd, rsTables);
	}
	
	protected boolean acceptTable(ResultSet rsTables)
	throws SQLException
	{
		// Eleven schema names, APP among them, are compared ignoring case. A table in any of them
		// is dropped, and only tables outside them reach the default check.
		if ("APP".equalsIgnoreCase(rsTables.getString("TABLE_SCHEM"))
		|| "NULLID".equalsIgnoreCase(rsTables.getString("TABLE_SCHEM"))
		|| "SQLJ".equalsIgnoreCase(rsTables.getString("TABLE_SCHEM"))
		|| "SYS".equalsIgnoreCase(rsTables.getString("TABLE_SCHEM"))
		|| "SYSCAT".equalsIgnoreCase(rsTables.getString("TABLE_SCHEM"))
		|| "SYSCS_DIAG".equalsIgnoreCase(rsTables.getString("TABLE_SCHEM"))
		|| "SYSCS_UTIL".equalsIgnoreCase(rsTables.getString("TABLE_SCHEM"))
		|| "SYSFUN".equalsIgnoreCase(rsTables.getString("TABLE_SCHEM"))
		|| "SYSIBM".equalsIgnoreCase(rsTables.getString("TABLE_SCHEM"))
		|| "SYSPROC".equalsIgnoreCase(rsTables.getString("TABLE_SCHEM"))
		|| "SYSSTAT".equalsIgnoreCase(rsTables.getString("TABLE_SCHEM")))
			return false;
		else
			return super.acceptTable(rsTables);
	}
	
	private static class DerbyTableMetaData extends DefaultTableMetaData
	{
		public DerbyTableMetaData(com.elronor.jdbc.dbmaint.meta.DatabaseMetaData owner,
			java.sql.DatabaseMetaData dbmd, ResultSet tableResultSet)
		throws SQLException
		{
			super(owner, dbmd, tableResultSet);
		}
		
		protected boolean acceptIndex(ResultSet rsIndex)
		throws SQLException
		{
			String indexName = rsIndex.getString("INDEX_NAME");
			// The prefix test is case-sensitive, so a name like sql_x is still kept; the null test
			// comes first so that startsWith never runs on a row without an index name.
			if (indexName == null || indexName.startsWith("SQL"))
				return false;
			else
				return super.acceptIndex(rsIndex);
		}
	}
}
