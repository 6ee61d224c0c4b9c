package com.elronor.jdbc.dbmaint.meta.impl;

import com.elronor.jdbc.dbmaint.AbstractElement;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.ForeignKeyMetaData;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;

/**
 * This is the default implementation of the <code>ForeignKeyMetaData</code>
 * interface. It uses the most basic components of JDBC to extract the meta
 * data from a datdabase. This implementation is meant to provide the base
 * functionality so platform specific versions will have specific extensions.
 *
 * @see ForeignKeyMetaData
 */
public class DefaultForeignKeyMetaData extends AbstractElement implements
	ForeignKeyMetaData
{
    /** The column that this foreign key belongs to. */
    private ColumnMetaData column;
    
    /**
     * Constructor that sets up a foreign key for the specified column.
     * 
     * @param column The column that this foreign key belongs to.
     * @param rsImportedKeys The result set with information about the
     * 		foreign key.
     * @throws SQLException if an error occurs setting up the foreign key 
     * 		from the result set.
     */
    public DefaultForeignKeyMetaData(
    	ColumnMetaData column, ResultSet rsImportedKeys)
    	throws SQLException
    {
    	// A new "ForeignKey" element is filled from the current row of an imported-keys result
    	// set. The caller positions the cursor on that row.
    	super(createElement("ForeignKey"));
    	this.column = column;
    	
    	// The name is set straight from FK_NAME, which JDBC allows to be null.
    	setAttribute("name", rsImportedKeys.getString("FK_NAME"));
    	setReferenceTable(rsImportedKeys.getString("PKTABLE_NAME"));
    	setReferenceColumn(rsImportedKeys.getString("PKCOLUMN_NAME"));
    	// The integer codes are mapped through ReferenceAction. JDBC getInt returns 0 for an SQL
    	// NULL.
    	setUpdateRule(ReferenceAction.getReferenceAction(
    		rsImportedKeys.getInt("UPDATE_RULE")));
    	setDeleteRule(ReferenceAction.getReferenceAction(
    		rsImportedKeys.getInt("DELETE_RULE")));
    	setDeferrablityRule(DeferrabilityAction.getDeferrabilityAction(
    		rsImportedKeys.getInt("DEFERRABILITY")));
    }
    
	/**
	 * Construct a foreign key meta data using the specified element.
	 * 
	 * @param column The column that this foreign key belongs to.
	 * @param referenceElement The element containing the foreign key meta 
	 * 							data.
	 */
	public DefaultForeignKeyMetaData(
		ColumnMetaData column, Element referenceElement)
	{
		super(referenceElement);
		this.column = column;
	}	
	
	/**
	 * @see com.elronor.jdbc.dbmaint.meta.ForeignKeyMetaData#getOwner()
	 */
	public DatabaseMetaData getOwner()
	{
		// Walks column, then table, then owner, and yields null as soon as a link is missing.
		return (getTable() != null) ? getTable().getOwner() : null;
	}	
	
	/**
	 * Returns the table of the column this foreign key belongs to, or null
	 * if there is no column.
	 */
	public TableMetaData getTable()
	{
	    return (getColumn() != null) ? getColumn().getTable() : null;
	}
	
	/** @see ForeignKeyMetaData#getColumn() */
	public ColumnMetaData getColumn()
	{
		return this.column;
	}

	/** @see ForeignKeyMetaData#getName() */
	public String getName()
	{
		return getAttribute("name");
	}
	
	/** Sets the name of this foreign key. */
	public void setName(String name)
	{
		setAttribute("name", name);
	}
	
	/** @see ForeignKeyMetaData#getReferenceTable() */
	public String getReferenceTable()
	{
		return getAttribute("reference_table");
	}
	
	/** Sets the name of the table this foreign key references. */
	void setReferenceTable(String referenceTable)
	{
		setAttribute("reference_table", referenceTable);
	}
	
	/** @see ForeignKeyMetaData#getReferenceColumn() */
	public String getReferenceColumn()
	{
		return getAttribute("reference_column");
	}
	
	/** @see ForeignKeyMetaData#setReferenceColumn(String) */
	public void setReferenceColumn(String referenceColumn)
	{
		setAttribute("reference_column", referenceColumn);
	}
	
	/** @see ForeignKeyMetaData#getUpdateRule() */
	public ReferenceAction getUpdateRule()
	{
		// The rule is stored as its getValue() string and rebuilt from that string on each read.
		return ReferenceAction.getReferenceAction(getAttribute("update_rule"));
	}	
	
	/** Sets the update rule of this foreign key. */
	void setUpdateRule(ReferenceAction updateRule)
	{
		// updateRule must not be null, since getValue() is called on it. The same holds for the
		// delete and deferrability setters.
		setAttribute("update_rule", updateRule.getValue());
	}
	
	/** @see ForeignKeyMetaData#getDeleteRule() */
	public ReferenceAction getDeleteRule()
	{
		return ReferenceAction.getReferenceAction(getAttribute("delete_rule"));
	}	
	
	/** @see ForeignKeyMetaData#setDeleteRule(ReferenceAction) */
	public void setDeleteRule(ReferenceAction deleteRule)
	{
		setAttribute("delete_rule", deleteRule.getValue());
	}	
	
	/** @see ForeignKeyMetaData#getDeferrablityRule() */
	public DeferrabilityAction getDeferrablityRule()
	{
		return DeferrabilityAction.getDeferrabilityAction(
			getAttribute("deferrability_rule"));
	}
	
	/** Sets the deferrability rule of this foreign key. */
	void setDeferrablityRule(DeferrabilityAction deferrablityRule)
	{
		setAttribute("deferrability_rule", deferrablityRule.getValue());
	}
	
	/**
	 * Overriden from AbstractElement, this ensures the element is a
	 * "ForeignKey" element.
	 * 
	 * @see AbstractElement#validateElement(Element)
	 */	
	protected void validateElement(Element element)
		throws IllegalArgumentException
	{
		if (!"ForeignKey".equals(element.getName()))
			throw new IllegalArgumentException();
	}
}
