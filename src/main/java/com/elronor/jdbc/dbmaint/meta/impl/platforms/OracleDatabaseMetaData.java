package com.elronor.jdbc.dbmaint.meta.impl.platforms;

import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;

public class OracleDatabaseMetaData extends DefaultDatabaseMetaData
{
	public OracleDatabaseMetaData(Element catalogElement)
	{
		super(catalogElement);
	}
	
	public OracleDatabaseMetaData(Connection connection)
	throws SQLException
	{
		super(connection);
	}
	
	public TableMetaData createTable(java.sql.DatabaseMetaData dbmd, ResultSet rsTables)
	throws SQLException
	{
		return new OracleTableMetaData(this, dbmd, rsTables);
	}
	
	protected boolean acceptTable(ResultSet rsTables)
	throws SQLException
	{
		String tableName = rsTables.getString("TABLE_NAME");
		// Tables whose names start with BIN$, in any case, are Oracle recycle-bin entries and are
		// dropped.
		if (tableName.toUpperCase().startsWith("BIN$"))
			return false;
		else
			return super.acceptTable(rsTables);
	}
	
	private static class OracleTableMetaData extends DefaultTableMetaData
	{
		/**
		 * One row per index column, limited to the current user's schema. The columns are 1 index
		 * name, 2 UNIQUENESS, 3 column name.
		 */
		private static final String INDEX_SELECT_STMT = 
				"SELECT A.INDEX_NAME, A.UNIQUENESS, B.COLUMN_NAME FROM USER_INDEXES A, USER_IND_COLUMNS B WHERE A.INDEX_NAME = B.INDEX_NAME AND A.TABLE_NAME = ?";
		
		public OracleTableMetaData(com.elronor.jdbc.dbmaint.meta.DatabaseMetaData owner,
			java.sql.DatabaseMetaData dbmd, ResultSet tableResultSet)
		throws SQLException
		{
			// The superclass constructor calls the overridden loadIndices and loadForeignKeys
			// before this class is constructed. loadIndices uses only the static query, which is
			// already set.
			super(owner, dbmd, tableResultSet);
		}
		
		// foreign keys are not loaded for Oracle
		protected void loadForeignKeys(java.sql.DatabaseMetaData dbmd, String catalog)
		throws SQLException
		{
		}
		
		protected boolean acceptIndex(ResultSet rsIndex)
		throws SQLException
		{
			// Reads by position because these rows come from INDEX_SELECT_STMT. The base check
			// then reads INDEX_NAME by label, which the query's first column supplies.
			String indexName = rsIndex.getString(1);
			
			// Names starting with SYS_ are skipped.
			if (indexName != null && !indexName.startsWith("SYS_"))
				return super.acceptIndex(rsIndex);
			else
				return false;
		}
		
		protected void loadIndices(java.sql.DatabaseMetaData dbmd, String catalog)
		throws SQLException
		{
			Connection connection = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try
			{
				// The connection comes from dbmd, so only the statement and result set are closed
				// here.
				connection = dbmd.getConnection();
				ps = connection.prepareStatement(INDEX_SELECT_STMT);
				// Upper-cased because the Oracle dictionary stores unquoted names in upper case.
				ps.setString(1, getName().toUpperCase());
				rs = ps.executeQuery();
				while (rs.next())
				{
					if (acceptIndex(rs))
					{
						String indexName = rs.getString(1);
						String unique = rs.getString(2);
						IndexMetaData imd = getIndex(indexName);
						if (imd == null)
						{
							imd = getOwner().createIndex(this, indexName);
							// UNIQUENESS holds UNIQUE or NONUNIQUE. Any other value counts as not
							// unique.
							imd.setUnique("UNIQUE".equalsIgnoreCase(unique));
						}
						
						String columnName = rs.getString(3);
						
						ColumnMetaData columnMetaData = getColumn(columnName);
						
						// the index can't take a column that is not part of the table
						if (columnMetaData != null)
						{
							imd.addColumn(columnMetaData);
							addIndex(imd);
						}
					}
				}
			}
			finally
			{
				GIDBUtil.close(rs);
				GIDBUtil.close(ps);
			}
		}
	}
}
