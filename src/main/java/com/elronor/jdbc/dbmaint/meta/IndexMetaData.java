/*
 * Describes one index in the schema model: its owning database and table, its dom4j element, its
 * name, its uniqueness and max-rows settings, and the ordered set of columns it covers. The extra
 * equals overload lets callers choose whether column order matters when comparing two indexes.
 */
package com.elronor.jdbc.dbmaint.meta;

import java.util.Collection;

import org.dom4j.Element;

public interface IndexMetaData
{
	public static final String INDEX = "Index";
	public static final String NAME = "name";
	public static final String UNIQUE = "unique";
	public static final String MAX_ROWS = "max_rows";
    
    public DatabaseMetaData getOwner();
    
    public TableMetaData getTable();
    
    public Element getElement();
    
    public String getName();
    
    public void setUnique(boolean unique);
    
    public boolean isUnique();
    
    public void addColumn(ColumnMetaData column);
    
    public Collection<ColumnMetaData> getColumns();
    
    public boolean containsColumn(ColumnMetaData column);
    
    public boolean equals(Object object, boolean compareColumnOrder);
    
    public void setName(String name);
    
    public void setMaxRows(long maxRows);
    
    public long getMaxRows();
}
