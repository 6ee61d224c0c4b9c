/*
 * Adapts the default metadata reader by dropping the table named dtproperties and by building
 * tables whose index loading skips indices whose names start with PK_.
 */
package com.elronor.jdbc.dbmaint.meta.impl.platforms;

import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;

public class SqlServerDatabaseMetaData extends DefaultDatabaseMetaData
{
	public SqlServerDatabaseMetaData(Element catalogElement)
	{
		super(catalogElement);
	}
	
	public SqlServerDatabaseMetaData(Connection connection)
	throws SQLException
	{
		super(connection);
	}
	
	public TableMetaData createTable(java.sql.DatabaseMetaData dbmd, ResultSet rsTables)
	throws SQLException
	{
		return new SSTableMetaData(this, dbmd, rsTables);
	}
	
	protected boolean acceptTable(ResultSet rsTables)
	throws SQLException
	{
		// The name is lowercased before the comparison, so DTProperties is dropped as well.
		String tableName = rsTables.getString("TABLE_NAME").toLowerCase();
		if (tableName.equals("dtproperties"))
			return false;
		else
			return super.acceptTable(rsTables);
	}
	
	private static class SSTableMetaData extends DefaultTableMetaData
	{
		public SSTableMetaData(com.elronor.jdbc.dbmaint.meta.DatabaseMetaData owner,
			java.sql.DatabaseMetaData dbmd, ResultSet tableResultSet)
		throws SQLException
		{
			super(owner, dbmd, tableResultSet);
		}
		
		protected boolean acceptIndex(ResultSet rsIndex)
		throws SQLException
		{
			String indexName = rsIndex.getString("INDEX_NAME");
			// Unlike the table check, the PK_ test is case-sensitive, so an index named pk_orders
			// is kept.
			if (indexName == null || indexName.startsWith("PK_"))
				return false;
			else
				return super.acceptIndex(rsIndex);
		}
	}
}
