/*
 * Reads database metadata as the default implementation does, except that tables in the SYSIBM
 * schema, matched ignoring case, are dropped before the default acceptTable check runs.
 */
package com.elronor.jdbc.dbmaint.meta.impl.platforms;

import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;

public class Db2DatabaseMetaData extends DefaultDatabaseMetaData
{
	public Db2DatabaseMetaData(Element catalogElement)
	{
		super(catalogElement);
	}
	
	public Db2DatabaseMetaData(Connection connection)
	throws SQLException
	{
		super(connection);
	}
	
	protected boolean acceptTable(ResultSet rsTables)
	throws SQLException
	{
		if ("SYSIBM".equalsIgnoreCase(rsTables.getString("TABLE_SCHEM")))
			return false;
		else
			return super.acceptTable(rsTables);
	}
}
