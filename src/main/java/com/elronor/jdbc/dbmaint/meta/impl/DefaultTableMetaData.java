/*
 * Models one database table as a dom4j element named Table, whose Column and Index children hold
 * its columns and indices. The JDBC constructor reads catalog, schema and name from the current
 * getTables row, then loads columns, primary keys, indices and imported keys in that order. Each
 * of those steps passes its rows through a protected accept hook that subclasses can override.
 * Columns, indices and foreign keys are not cached in fields: each getter wraps the current child
 * elements in new objects, so every lookup by name scans the whole list, ignoring case.
 */
package com.elronor.jdbc.dbmaint.meta.impl;

import com.elronor.jdbc.dbmaint.AbstractElement;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.ForeignKeyMetaData;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.dom4j.Element;

public class DefaultTableMetaData extends AbstractElement implements TableMetaData
{
	/**
	 * Database model that creates this table's columns, indices and foreign keys and supplies the
	 * table list for getForeignKeyReferences; when it is null, getForeignKeyReferences returns
	 * null.
	 */
	private DatabaseMetaData owner;
	
	/**
	 * Builds a table that carries only a name; no schema is set and nothing is read from a
	 * database.
	 */
	public DefaultTableMetaData(DatabaseMetaData owner, String name)
	{
		super("Table");
		this.owner = owner;
		setAttribute("name", name);
	}
	
	public DefaultTableMetaData(DatabaseMetaData owner, java.sql.DatabaseMetaData dbmd, ResultSet tableResultSet)
	throws SQLException
	{
		super("Table");
		this.owner = owner;
		
		// The catalog is only passed to the load calls below and is never stored, so tables built
		// from an element or by name have no catalog.
		String catalog = tableResultSet.getString("TABLE_CAT");
		String schema = tableResultSet.getString("TABLE_SCHEM");
		String name = tableResultSet.getString("TABLE_NAME");
		
		setAttribute("schema", schema);
		setAttribute("name", name);
		
		// Columns must load first, because the primary key, index and foreign key steps find their
		// columns with getColumn. These calls dispatch to subclass overrides before the subclass
		// constructor body has run.
		loadColumns(dbmd, catalog);
		loadPrimaryKeys(dbmd, catalog);
		loadIndices(dbmd, catalog);
		loadForeignKeys(dbmd, catalog);
	}
	
	/**
	 * Wraps an existing Table element without querying the database; its children are used as they
	 * are.
	 */
	public DefaultTableMetaData(DatabaseMetaData owner, Element tableElement)
	{
		super(tableElement);
		this.owner = owner;
	}
	
	protected void loadColumns(java.sql.DatabaseMetaData dbmd, String catalog)
	throws SQLException
	{
		// A null column pattern asks the driver for every column of the table; schema and name
		// come from the attributes set in the constructor.
		ResultSet rsCols = dbmd.getColumns(catalog, getSchemaName(), getName(), null);
		while (rsCols.next())
		{
			if (acceptColumn(rsCols))
				addColumn(owner.createColumn(this, rsCols));
		}
		rsCols.close();
	}
	
	/**
	 * Hook for subclasses to drop column rows; the default keeps every row.
	 */
	protected boolean acceptColumn(ResultSet rsColumn)
	throws SQLException
	{
		return true;
	}
	
	protected void loadPrimaryKeys(java.sql.DatabaseMetaData dbmd, String catalog)
	throws SQLException
	{
		ResultSet rsPrimaryKeys = dbmd.getPrimaryKeys(catalog, getSchemaName(), getName());
		while (rsPrimaryKeys.next())
		{
			if (acceptPrimaryKey(rsPrimaryKeys))
				setPrimaryKey(rsPrimaryKeys.getString("COLUMN_NAME"));
		}
		rsPrimaryKeys.close();
	}
	
	protected boolean acceptPrimaryKey(ResultSet rsPriaryKey)
	throws SQLException
	{
		return true;
	}
	
	protected void loadIndices(java.sql.DatabaseMetaData dbmd, String catalog)
	throws SQLException
	{
		// With unique=false the driver returns all indices, not just unique ones, and
		// approximate=true allows approximate statistics. The driver returns one row per index
		// column, so a multi-column index spans several rows.
		ResultSet rsIndices = dbmd.getIndexInfo(catalog, getSchemaName(), getName(), false, true);
		while (rsIndices.next())
		{
			if (acceptIndex(rsIndices))
			{
				String indexName = rsIndices.getString("INDEX_NAME");
				boolean unique = !rsIndices.getBoolean("NON_UNIQUE");
				
				// The first row of an index creates it and fixes its uniqueness; later rows with
				// the same name reuse the stored element and only add their column. For rows (IX,
				// A) then (IX, B), the table ends with one index IX on columns A and B.
				IndexMetaData imd = getIndex(indexName);
				if (imd == null)
				{
					imd = owner.createIndex(this, indexName);
					imd.setUnique(unique);
				}
				
				String columnName = rsIndices.getString("COLUMN_NAME");
				imd.addColumn(getColumn(columnName));
				
				addIndex(imd);
			}
		}
		rsIndices.close();
	}
	
	protected boolean acceptIndex(ResultSet rsIndex)
	throws SQLException
	{
		String indexName = rsIndex.getString("INDEX_NAME");
		// Rows with a null index name are rejected, which also keeps the name lookup in
		// loadIndices from receiving null.
		return indexName != null;
	}
	
	protected void loadForeignKeys(java.sql.DatabaseMetaData dbmd, String catalog)
	throws SQLException
	{
		// getImportedKeys yields this table's keys that point at other tables. Each row's key is
		// attached to its local column, and a row whose FKCOLUMN_NAME matches no loaded column is
		// ignored.
		ResultSet rsImportedKeys = dbmd.getImportedKeys(catalog, getSchemaName(), getName());
		while (rsImportedKeys.next())
		{
			if (acceptForeignKey(rsImportedKeys))
			{
				String columnName = rsImportedKeys.getString("FKCOLUMN_NAME");
				ColumnMetaData column = getColumn(columnName);
				if (column != null)
					column.setForeignKey(owner.createForeignKey(column, rsImportedKeys));
			}
		}
		
		rsImportedKeys.close();
	}
	
	protected boolean acceptForeignKey(ResultSet rsForeignKey)
	throws SQLException
	{
		return true;
	}
	
	public DatabaseMetaData getOwner()
	{
		return owner;
	}
	
	public String getSchemaName()
	{
		return getAttribute("schema");
	}
	
	void setSchemaName(String schemaName)
	{
		setAttribute("schema", schemaName);
	}
	
	public String getName()
	{
		return getAttribute("name");
	}
	
	void setName(String name)
	{
		setAttribute("name", name);
	}
	
	public void addColumn(ColumnMetaData column)
	{
		addChild(column.getElement());
	}
	
	public void removeColumn(ColumnMetaData column)
	{
		removeChild(column.getElement());
	}
	
	/**
	 * Builds fresh wrappers over the current Column children on every call, so an earlier result
	 * does not reflect later addColumn or removeColumn calls. Any failure while wrapping is
	 * rethrown unchecked.
	 */
	public Collection<ColumnMetaData> getColumns()
	{
		Collection<ColumnMetaData> cols = new LinkedList<ColumnMetaData>();
		Element child;
		for (Iterator it = getElement().elementIterator("Column"); it.hasNext();)
		{
			child = (Element) it.next();
			try
			{
				cols.add(new DefaultColumnMetaData(this, child));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		
		return Collections.unmodifiableCollection(cols);
	}
	
	/**
	 * Returns the first column whose name matches ignoring case, or null; each call rebuilds the
	 * column list.
	 */
	public ColumnMetaData getColumn(String columnName)
	{
		for(ColumnMetaData column : getColumns())
			if(column.getName().equalsIgnoreCase(columnName))
				return column;
		
		return null;
	}
	
	public boolean containsColumn(String columnName)
	{
		return getColumn(columnName) != null;
	}
	
	public boolean containsColumn(ColumnMetaData column)
	{
		return containsColumn(column.getName());
	}
	
	public void addIndex(IndexMetaData indexMetaData)
	{
		// Removing first keeps a single Index child per index: loadIndices calls this once per
		// index column, passing an object that wraps an element already in the tree. dom4j's
		// remove does nothing when the element is not a child, and the re-add moves it to the end.
		getElement().remove(indexMetaData.getElement());
		addChild(indexMetaData.getElement());
	}
	
	public Collection<IndexMetaData> getIndices()
	{
		Collection<IndexMetaData> indices = new LinkedList<IndexMetaData>();
		Element child;
		for (Iterator it = getElement().elementIterator("Index"); it.hasNext();)
		{
			child = (Element) it.next();
			try
			{
				indices.add(new DefaultIndexMetaData(this, child));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		
		return Collections.unmodifiableCollection(indices);
	}
	
	public IndexMetaData getIndex(String indexName)
	{
		for(IndexMetaData imd : getIndices())
			if(imd.getName().equalsIgnoreCase(indexName))
				return imd;
		
		return null;
	}
	
	/**
	 * Unlike containsIndexName, which matches names only, this compares each stored index with
	 * equals(index, false).
	 */
	public boolean containsIndex(IndexMetaData index)
	{
		Collection allIndexes = getIndices();
		Iterator it = allIndexes.iterator();
		boolean foundIndex = false;
		while (it.hasNext())
		{
			IndexMetaData compareIndex = (IndexMetaData) it.next();
			if (compareIndex.equals(index, false))
			{
				foundIndex = true;
				break;
			}
		}
		return foundIndex;
	}
	
	public boolean containsIndexName(IndexMetaData index)
	{
		return getIndex(index.getName()) != null;
	}
	
	/**
	 * Foreign keys live on columns, so they are gathered in column order, and a column without one
	 * contributes nothing.
	 */
	public Collection<ForeignKeyMetaData> getForeignKeys()
	{
		LinkedList<ForeignKeyMetaData> foreignKeys = new LinkedList<ForeignKeyMetaData>();
		for (ColumnMetaData column : getColumns())
		{
			ForeignKeyMetaData fk = column.getForeignKey();
			if (fk != null)
				foreignKeys.add(fk);
		}
		
		return Collections.unmodifiableCollection(foreignKeys);
	}
	
	public ForeignKeyMetaData getForeignKey(String foreignKeyName)
	{
		for(ForeignKeyMetaData fk : getForeignKeys())
			if(fk.getName().equalsIgnoreCase(foreignKeyName))
				return fk;
		
		return null;
	}
	
	public boolean containsForeignKey(String foreignKeyName)
	{
		return getForeignKey(foreignKeyName) != null;
	}
	
	public boolean containsForeignKey(ForeignKeyMetaData foreignKey)
	{
		return containsForeignKey(foreignKey.getName());
	}
	
	/**
	 * Does nothing unless the key's column name is among this table's columns; the key is then
	 * removed through the column object that the key holds.
	 */
	public void removeForeignKey(ForeignKeyMetaData foreignKey)
	{
		if (containsColumn(foreignKey.getColumn()))
			foreignKey.getColumn().removeForeignKey();
	}
	
	/**
	 * Gathers, from every other table of the owner, the foreign keys whose reference table equals
	 * this table's name ignoring case. This table is skipped through equals, so its
	 * self-references are left out.
	 */
	public Collection<ForeignKeyMetaData> getForeignKeyReferences()
	{
		DatabaseMetaData owner = getOwner();
		if (owner == null)
			return null;
		
		Collection<ForeignKeyMetaData> c = (Collection<ForeignKeyMetaData>) new LinkedList<ForeignKeyMetaData>();
		for (Object o : owner.getTables())
		{
			TableMetaData table = (TableMetaData) o;
			if (!table.equals(this))
			{
				c.addAll(table.getForeignKeysReferring(this));
			}
		}
		return c;
	}
	
	public Collection<ForeignKeyMetaData> getForeignKeysReferring(TableMetaData table)
	{
		Collection<ForeignKeyMetaData> c = (Collection<ForeignKeyMetaData>) new LinkedList<ForeignKeyMetaData>();
		for(ForeignKeyMetaData fk : getForeignKeys())
			if(fk.getReferenceTable().equalsIgnoreCase(table.getName()))
				c.add(fk);
		
		return c;
	}
	
	/**
	 * Tables are equal when their names match ignoring case; schema is not compared.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof TableMetaData)
			return ((TableMetaData) obj).getName().equalsIgnoreCase(getName());
		else
			return false;
	}
	
	/**
	 * A primary key row that names an unknown column is ignored.
	 */
	private void setPrimaryKey(String columnName)
	{
		ColumnMetaData cmd = getColumn(columnName);
		if (cmd != null)
			cmd.setPrimaryKey(true);
	}
	
	protected void validateElement(Element element)
	throws IllegalArgumentException
	{
		if (!"Table".equals(element.getName()))
			throw new IllegalArgumentException();
	}
}
