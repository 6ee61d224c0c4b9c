package com.elronor.jdbc.dbmaint.meta.impl;

import com.dalrolia.util.StringUtil;
import com.dalrolia.util.persistence.DataStoreConfiguration;
import com.elronor.jdbc.dbmaint.AbstractElement;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.ForeignKeyMetaData;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.ObjectNameGenerator;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This is the default implementation of the <code>DatabaseMetaData</code>
 * interface. It uses components of JDBC to extract the meta data from a
 * datdabase. This class can also be used as a starting template of a platform
 * specific version of this class. Each platform would have specific extensions,
 * though many of which are outlined in the <code>TableMetaData</code>
 * interface.
 *
 * @see TableMetaData
 * @see DatabasePlatform
 */
public class DefaultDatabaseMetaData extends AbstractElement implements
	DatabaseMetaData
{
	/**
	 * The log4j logger for this class.
	 */
	private static final Logger logger = 
		Logger.getLogger(DefaultDatabaseMetaData.class);
	/** The name of the catalog. */
	private String catalog;

	/**
	 * Default constructor, creates an empty database meta data.
	 */
	public DefaultDatabaseMetaData()
	{
		// The tag must be "Catalog": validateElement rejects any other element name, including one
		// passed to the Element constructor.
		super("Catalog");
	}
	
	/**
	 * Reads the meta data from the data base connection.
	 *
	 * @param connection The connection, the component is created on.
	 * @throws SQLException if an error occurs reading the meta data.
	 */
	public DefaultDatabaseMetaData(Connection connection) throws SQLException
	{
		super("Catalog");
		if (logger.isDebugEnabled())
			logger.debug("Entered");
		// The catalog is read first because both the component name and the getTables call in
		// loadTables depend on it.
		this.catalog = connection.getCatalog();
		// The component name is the catalog name cut before "MASTER" (see
		// getComponentNameFromCatalog). A null catalog gives a null component name.
		setComponentName(getComponentNameFromCatalog(catalog));
		loadTables(connection);
		if (logger.isDebugEnabled())
			logger.debug("Exit");
	}

	/**
	 * Constructor that creates this meta data from an Element.
	 * 
	 * @param catalogElement The element to base the meta data upon.
	 */
	public DefaultDatabaseMetaData(Element catalogElement)
	{
		super(catalogElement);
	}

	/**
	 * Loads all of the tables within the specified catalog.
	 * 
	 * @param source The connection to use to get the meta data.
	 * @throws SQLException if an error occurs reading the meta data.
	 * @see #addTable(TableMetaData)
	 */
	protected void loadTables(Connection source) throws SQLException
	{
		java.sql.DatabaseMetaData dbmd = source.getMetaData();
		// For platforms other than the three below, the schema stays null, and JDBC then does not
		// narrow tables by schema.
		String schemaName = null;
		DatabasePlatform platform = 
			DatabasePlatform.getDatabasePlatform(source);
		// Order of precedence for the schema: a non-blank datamover.Db.Schema, then
		// dataStore.AuthenticationOveride, then the configured user name. Each is upper-cased.
		if (platform.getName().equals("Oracle")
			|| platform.getName().equals("DB2")
			|| platform.getName().equals("Apache Derby"))
		{
			if (!StringUtil.isNullEmptyOrBlank(System.getProperty(
				"datamover.Db.Schema")))
			{
				schemaName = System.getProperty("datamover.Db.Schema")
					.toUpperCase();
				
			}
			else if (System.getProperty("dataStore.AuthenticationOveride") 
				!= null)
			{
				schemaName = 
					System.getProperty("dataStore.AuthenticationOveride")
					.toUpperCase();
			}
			else
			{
				DataStoreConfiguration config = new DataStoreConfiguration();
				schemaName = config.getAuthentication().getUserName()
					.toUpperCase();
			}
		}
		// A null name pattern matches every table. The type filter keeps only plain tables, so
		// views and other object types are not loaded.
		ResultSet rsTables = dbmd.getTables(
			this.catalog, schemaName, null, new String[]{"TABLE"});
		try
		{
		while (rsTables.next())
		{
			// A subclass can override acceptTable to skip tables before any column or index
			// metadata is read for them.
			if (acceptTable(rsTables))
			{
				if (logger.isDebugEnabled())
					logger.debug("Found table '" 
						+ rsTables.getString("TABLE_NAME")
					    + "' in catalog " + this.catalog + ".");
				addTable(createTable(dbmd, rsTables));
			}
		}
		}
		finally
		{
		rsTables.close();
		}
	}
	
	/**
	 * Called from <code>loadTables</code> method to check if table should be
	 * skipped from being loaded. Meant to provide a hook to filter tables.
	 * 
	 * @param rsTables The result set of tables that is being looped through. 
	 *                The current record of this result set represents the 
	 *                table that is being check to see if it should be 
	 *                accepted.
	 * @return true to accept the table (allowing it to be loaded) or false 
	 *                to reject the table (preventing it from being loaded).
	 *                
	 * @throws SQLException if an error occurs accessing the specified result 
	 *                set.
	 */
	protected boolean acceptTable(ResultSet rsTables) throws SQLException
	{
		String tableName = rsTables.getString("TABLE_NAME");
		// The IX_ROW_CONDITIONS table is never loaded or compared.
		return !tableName.equalsIgnoreCase("IX_ROW_CONDITIONS");
	}
	
	/** @see DatabaseMetaData#getComponentName() */
	public String getComponentName()
	{
		return getAttribute("component");
	}
	
	/** @see DatabaseMetaData#setComponentName(String) */
	public void setComponentName(String name)
	{
		setAttribute("component", name);
	}

	/** @see DatabaseMetaData#getTimestamp() */
	public long getTimestamp()
	{
		// A missing, empty or non-numeric timestamp yields -1. A bad value is logged, not thrown.
		String timestamp = getAttribute("timestamp");

		if ((timestamp != null) && !timestamp.equals(""))
		{
			try
			{
				return Long.parseLong(timestamp);
			}
			catch (NumberFormatException e)
			{
				logger.error("Unexpected NumberFormatException parsing " +
					"timestamp.", e);
			}
		}
		
		return -1;
	}
	
	/** @see DatabaseMetaData#setTimestamp(long) */
	public void setTimestamp(long milliseconds)
	{
		setAttribute("timestamp", String.valueOf(milliseconds));
	}	
	
	/**
	 * @see DatabaseMetaData#addTable(TableMetaData)
	 */
	public void addTable(TableMetaData tableMetaData)
	{
		// No duplicate check is made. If two tables share a name, getTable and removeTable only
		// ever reach the first one.
		addChild(tableMetaData.getElement());
	}

	/**
	 * @see DatabaseMetaData#removeTable(TableMetaData)
	 */
	public void removeTable(TableMetaData tableMetaData)
	{
		// The stored element is found by name, case-insensitively. So the argument may be any
		// wrapper with a matching name, not only one returned by this object.
		TableMetaData table = getTable(tableMetaData.getName());
		if (table != null)
			getElement().remove(table.getElement());
	}

	/**
	 * @see DatabaseMetaData#getTables()
	 */
	public Collection<TableMetaData> getTables()
	{
		// Each call builds new wrappers over the current "Table" children, in document order. The
		// returned collection is read-only.
		Collection<TableMetaData> tables = new LinkedList<TableMetaData>();
		for (Iterator it = getElement().elementIterator("Table"); it
			.hasNext();)
		{
			tables.add(createTable((Element)it.next()));
		}
		return Collections.unmodifiableCollection(tables);
	}

	/**
	 * @see DatabaseMetaData#getTable(String)
	 */
	public TableMetaData getTable(String tableName)
	{
		for (TableMetaData tmd : getTables())
		{
			// Matching is case-insensitive and the first match wins. A null name matches nothing,
			// so the result is null.
			if (tmd.getName().equalsIgnoreCase(tableName))
				return tmd;
		}
		return null;
	}
	
	/**
	 * @see DatabaseMetaData#containsTable(String)
	 */
	public boolean containsTable(String tableName)
	{
		return getTable(tableName) != null;
	}
	
	/**
	 * @see DatabaseMetaData#containsTable(TableMetaData)
	 */
	public boolean containsTable(TableMetaData table)
	{
		return containsTable(table.getName());
	}
	
	/**
	 * @see DatabaseMetaData#createTable(java.sql.DatabaseMetaData, ResultSet)
	 */
	public TableMetaData createTable(java.sql.DatabaseMetaData dbmd, ResultSet rsTables)
		throws SQLException
	{
		return new DefaultTableMetaData(this, dbmd, rsTables);
	}
	
	/**
	 * Creates a table meta data from the specified "Table" element.
	 * 
	 * @param element The element containing the table meta data.
	 * @return The table meta data.
	 */
	public TableMetaData createTable(Element element)
	{
		return new DefaultTableMetaData(this, element);
	}

	/**
	 * @see DatabaseMetaData#createColumn(TableMetaData, ResultSet)
	 */
	public ColumnMetaData createColumn(TableMetaData table, ResultSet rsCols)
		throws SQLException
	{
		return new DefaultColumnMetaData(table, rsCols);
	}
	
	/**
	 * @see DatabaseMetaData#createIndex(TableMetaData, String)
	 */
	public IndexMetaData createIndex(TableMetaData table, String indexName)
	{
		return new DefaultIndexMetaData(table, indexName);
	}
	
	/**
	 * @see DatabaseMetaData#createForeignKey(ColumnMetaData, ResultSet)
	 */
	public ForeignKeyMetaData createForeignKey(
		ColumnMetaData column, ResultSet rsCols) throws SQLException
	{
	    return new DefaultForeignKeyMetaData(column, rsCols);
	}
	
	/**
	 * @see DatabaseMetaData#formatObjectNames(ObjectNameGenerator)
	 */
	public void formatObjectNames(ObjectNameGenerator nameGenerator)
	{		
		// Tables are renamed first, so index and foreign key names are derived from the new table
		// names.
		formatTableNames(nameGenerator);
		formatIndexNames(nameGenerator);
		formatForeignKeyNames(nameGenerator);
	}
	
	/**
	 * Called from formatObjectNames. Will format the names of the tables 
	 * according to the ObjectNameGenerator passed in.
	 * 
	 * @param nameGenerator The object that will generate the unique object 
	 * 						names.
	 * 
	 * @see DatabaseMetaData#formatObjectNames
	 * @see ObjectNameGenerator#generateTableName(String)
	 */
	protected void formatTableNames(ObjectNameGenerator nameGenerator)
	{
		for (Object obj: getTables())
		{
			// The cast holds only while createTable(Element) returns DefaultTableMetaData. A
			// subclass that overrides it must keep that type.
			DefaultTableMetaData table = (DefaultTableMetaData)obj;
			table.setName(nameGenerator.generateTableName(table.getName()));
		}			
	}
	
	/**
	 * Called from formatObjectNames. Will format the names of the indexes 
	 * according to the ObjectNameGenerator passed in.
	 * 
	 * @param nameGenerator The object that will generate the unique object 
	 * 						names.
	 * 
	 * @see DatabaseMetaData#formatObjectNames
	 * @see ObjectNameGenerator#generateIndexName(String)
	 */
	protected void formatIndexNames(ObjectNameGenerator nameGenerator)
	{
		for (Object obj: getTables())
		{
			DefaultTableMetaData table = (DefaultTableMetaData)obj;
			String tableName = table.getName();
			for (Object obj2: table.getIndices())
			{
				DefaultIndexMetaData index = (DefaultIndexMetaData)obj2;
				// The old index name is discarded. The name comes from the table name plus a
				// per-seed sequence, e.g. IX_ORDERS_01, IX_ORDERS_02 for two indices on ORDERS.
				index.setName(nameGenerator.generateIndexName(tableName));
			}
		}
	}
	
	/**
	 * Called from formatObjectNames. Will format the names of the foreign 
	 * keys according to the ObjectNameGenerator passed in.
	 * 
	 * @param nameGenerator The object that will generate the unique object 
	 * 						names.
	 * 
	 * @see DatabaseMetaData#formatObjectNames
	 * @see ObjectNameGenerator#generateForeignKeyName(String)
	 */
	protected void formatForeignKeyNames(ObjectNameGenerator nameGenerator)
	{
		for (Object obj: getTables())
		{
			DefaultTableMetaData table = (DefaultTableMetaData)obj;
			String tableName = table.getName();
			for (Object obj2: table.getForeignKeys())
			{
				DefaultForeignKeyMetaData fk =  
					(DefaultForeignKeyMetaData)obj2;
				// FK names likewise come only from the table name, trimmed to 12 characters by the
				// default generator.
				fk.setName(nameGenerator.generateForeignKeyName(tableName));						
			}			
		}			
	}	
	
	/**
	 * Given a catalog name, this will parse the catalog name to create the
	 * component name.
	 *
	 * @param catalog The name of the catalog used to generate the
	 *        component name.
	 * @return A string representing the name of the component from
	 *         the specified catalog.
	 */ 
	protected String getComponentNameFromCatalog(String catalog)
	{
		if (catalog == null)
			return null;
		
		String tempCatalog = catalog.toUpperCase();
		String componentName = catalog;
		// The search starts at position 1, so a catalog that starts with "MASTER" is kept whole.
		// The match ignores case and uses the first hit: "SalesMaster" gives "Sales", and "MASTER"
		// stays "MASTER".
		int index = tempCatalog.indexOf("MASTER", 1);
		
		if (index >= 0)
            componentName = componentName.substring(0, index);
			
		return componentName;
	}

	/**
	 * Overriden from AbstractElement, this ensures the element is a
	 * "Catalog" element.
	 * 
	 * @see AbstractElement#validateElement(Element)
	 */
	protected void validateElement(Element element)
		throws IllegalArgumentException
	{
		if (!"Catalog".equals(element.getName()))
			throw new IllegalArgumentException();
	}
		
}
