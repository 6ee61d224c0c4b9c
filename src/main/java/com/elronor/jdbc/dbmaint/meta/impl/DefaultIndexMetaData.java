package com.elronor.jdbc.dbmaint.meta.impl;

import com.elronor.jdbc.dbmaint.AbstractElement;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * This is the default implementation of the <code>IndexMetaData</code>
 * interface. It uses the most basic components of JDBC to extract the meta
 * data from a datdabase. This implementation is meant to provide the base
 * functionality so platform specific versions will have specific extensions.
 *
 * @see IndexMetaData
 */
public class DefaultIndexMetaData extends AbstractElement implements
	IndexMetaData
{
	/** The table this index is on. */
    private TableMetaData table;
    
	/**
	 * Constructor that sets up an index for the specified table.
	 * 
	 * @param table The table that this index belongs to.
	 * @param indexElement The element containing the index meta data.
	 */
	public DefaultIndexMetaData(TableMetaData table, Element indexElement)
	{
		super(indexElement);
		this.table = table;
	}

	/**
	 * Constructor that sets up an index for the specified table.
	 * 
	 * @param table The table that this index belongs to.
	 * @param indexName The name of the index.
	 */
	public DefaultIndexMetaData(TableMetaData table, String indexName)
	{
		// A new "Index" element holding only the name. Uniqueness, max rows and columns are added
		// afterwards.
		super(createElement("Index"));
		this.table = table;
		setAttribute("name", indexName);
	}	

	/**
	 * @see com.elronor.jdbc.dbmaint.meta.IndexMetaData#getOwner()
	 */
	public DatabaseMetaData getOwner()
	{
		return (getTable() != null) ? getTable().getOwner() : null;
	}

    /** @see IndexMetaData#getTable() */
    public TableMetaData getTable()
    {
    	return this.table;
    }    

    /** @see IndexMetaData#getName() */    
    public String getName()
    {
    	return getAttribute("name");
    }

	/** @see IndexMetaData#setName(String) */
	public void setName(String name)
	{
		setAttribute("name", name);
	}  
    
    /** @see IndexMetaData#setUnique(boolean) */    
    public void setUnique(boolean unique)
    {
    	setAttribute("unique", unique);
    }

    /** @see IndexMetaData#isUnique() */    
    public boolean isUnique()
    {
    	return getBooleanAttribute("unique");
    }

    /** @see IndexMetaData#setMaxRows(long) */    
    public void setMaxRows(long maxRows)
    {
    	setAttribute("max_rows", maxRows);
    }
    
    /** @see IndexMetaData#getMaxRows() */
    public long getMaxRows()
    {
    	// -1 is the fallback given when max_rows is not set.
    	return getLongAttribute("max_rows", -1);
    }        
    
    /** @see IndexMetaData#addColumn(ColumnMetaData) */
    public void addColumn(ColumnMetaData column)
    {
    	// The column element is appended with no duplicate check.
    	addChild(column.getElement());
    }
     
	/** @see IndexMetaData#getColumns() */
	public Collection<ColumnMetaData> getColumns()
	{
		// New column wrappers are built on each call. They are bound to this index's table, not to
		// the table the columns were added from.
		Collection<ColumnMetaData> columns = new ArrayList<ColumnMetaData>();
		for (Iterator it = getElement().elementIterator("Column"); it.hasNext();)
		{
			columns.add(new DefaultColumnMetaData(getTable(), (Element)it.next()));
		}
		return Collections.unmodifiableCollection(columns);
	}

	/**
	 * @see IndexMetaData#containsColumn(ColumnMetaData)
	 */
	public boolean containsColumn(ColumnMetaData column)
	{
		for (ColumnMetaData idxCol : getColumns())
		{
			if (idxCol.equals(column))
				return true;
		}
			
		return false;
	}
	
	/**
	 * @see IndexMetaData#equals(Object)
	 */
	public boolean equals(Object obj)
	{
		// Plain equals also compares names. Use equals(obj, false) to compare by table and columns
		// alone.
		return equals(obj, true);
	}
	
	/**
	 * @see IndexMetaData#equals(Object, boolean)
	 */
	public boolean equals(Object obj, boolean checkNames)
	{

		boolean isEqual = false;
		if (obj == this)
		{
			return true;
		}
		
		if (obj instanceof DefaultIndexMetaData)
		{ 
            DefaultIndexMetaData compare = (DefaultIndexMetaData)obj;
            // Names are compared case-insensitively.
            if (checkNames && !compare.getName().equalsIgnoreCase(getName()))
            {
            	return false;
            }
            
            // they must be on the same table
            if (compare.getTable().equals(getTable()))
            {
	            Collection col = getColumns();
				int myFoundColumns = col.size();
	            Collection compCol = compare.getColumns();
	            int compareFoundColumns = compCol.size();
	            // Column counts must match before the columns themselves are compared.
	            if (myFoundColumns != compareFoundColumns)
	            {
	                isEqual = false;
	            }
	            else
	            {
	            	Iterator itr = col.iterator();
	            	// isEqual becomes true only if both indices have at least one column. Two
	            	// distinct indices with no columns are never equal.
	            	if (itr.hasNext() && compCol.iterator().hasNext())
	            	{
	            		isEqual = true;
	            	}
	                // Column order is ignored: each of this index's columns only has to appear
	                // somewhere in the other.
	                while (itr.hasNext() && isEqual)
	                {
				        // The cast holds because getColumns only builds DefaultColumnMetaData.
				        DefaultColumnMetaData dcmd = 
				        	(DefaultColumnMetaData) itr.next();
						Iterator compItr = compCol.iterator();
						boolean found = false; 
						while (compItr.hasNext())
						{
							DefaultColumnMetaData compareDcmd = 
								(DefaultColumnMetaData) compItr.next();
							if (dcmd.equals(compareDcmd))
							{
			                    found = true;
			                    break;							
							}
						}
	                    if (!found)
	                        isEqual = false;
	                }
	            }
	        }
		}
        return isEqual;
	}
	
	/**
	 * Overriden from AbstractElement, this ensures the element is a
	 * "Index" element.
	 * 
	 * @see AbstractElement#validateElement(Element)
	 */	
	protected void validateElement(Element element)
		throws IllegalArgumentException
	{
		if (!"Index".equals(element.getName()))
			throw new IllegalArgumentException();
	}	
}
