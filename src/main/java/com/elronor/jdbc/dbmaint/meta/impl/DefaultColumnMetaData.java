package com.elronor.jdbc.dbmaint.meta.impl;

import com.elronor.jdbc.dbmaint.AbstractElement;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.ForeignKeyMetaData;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.platforms.MySQLDatabaseMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.dom4j.Element;

/**
 * Default implementation of the <code>ColumnMetaData</code> interface.
 * 
 * @see ColumnMetaData
 */
public class DefaultColumnMetaData extends AbstractElement implements ColumnMetaData {
    
    /** The table which contains this column */
    private TableMetaData table;
    
    /**
     * Creates a new instance of this column having values specified in <code>columnResultSet</code> obtained from a database.
     *
     * @param table The <code>TableMetaData</code> object for the table this column is in
     * @param columnResultSet A <code>ResultSet</code> positioned to the information instance pertaining to this column as obtained in a call to <code>java.sql.DatabaseMetaData.getColumns()</code>
     * @throws SQLException If <code>columnResultSet</code> throws an exception while reading the column metadata
     */
    public DefaultColumnMetaData(TableMetaData table, ResultSet columnResultSet) throws SQLException {
        // The row must already be positioned on one column, as returned by
        // java.sql.DatabaseMetaData.getColumns(). This constructor never moves the cursor.
        super(createElement("Column"));
        this.table = table;
        
        setAttribute("name", columnResultSet.getString("COLUMN_NAME"));
        // For MySQL owners, a TYPE_NAME of longblob (in any case) is stored as "BLOB" whatever
        // DATA_TYPE says.
        if (table.getOwner() instanceof MySQLDatabaseMetaData && columnResultSet.getString("TYPE_NAME").equalsIgnoreCase("longblob")) {
            setAttribute("data_type", JdbcType.getJdbcType(JdbcType.BLOB.getValue()).getName());
        } else if (columnResultSet.getInt("DATA_TYPE") == JdbcType.OTHER.getValue()) {
            JdbcType type = JdbcType.getJdbcType(columnResultSet.getString("TYPE_NAME"));
            if (type == null) {
                setAttribute("data_type", JdbcType.getJdbcType(columnResultSet.getInt("DATA_TYPE")).getName());
            } else {
                setAttribute("data_type", type.getName());
            }
        } else {
            // DATA_TYPE must be one of the codes registered in JdbcType. For any other code
            // getJdbcType returns null.
            setAttribute("data_type", JdbcType.getJdbcType(columnResultSet.getInt("DATA_TYPE")).getName());
        }
        setAttribute("column_size", columnResultSet.getInt("COLUMN_SIZE"));
        setAttribute("decimals", columnResultSet.getInt("DECIMAL_DIGITS"));
        // Only columnNullable counts as nullable. Both columnNoNulls and columnNullableUnknown are
        // stored as false.
        setAttribute("nullable", columnResultSet.getInt("NULLABLE") == java.sql.DatabaseMetaData.columnNullable);
        // COLUMN_DEF is null when the column has no default.
        setAttribute("default_value", columnResultSet.getString("COLUMN_DEF"));
        setAttribute("ordinal_position", columnResultSet.getInt("ORDINAL_POSITION"));
    }
    
    /**
     * Creates a new instance of this column having values specified in <code>columnElement</code>, a <code>Column</code> element.
     *
     * @param table The <code>TableMetaData</code> object for the table this column is in
     * @param columnElement An <code>org.dom4j.Element</code> named <code>Column</code>
     */
    public DefaultColumnMetaData(TableMetaData table, Element columnElement) {
        super(columnElement);
        this.table = table;
        
        // A ForeignKey child already present in the element is attached again through
        // setForeignKey, so at most one stays.
        Element elem = columnElement.element("ForeignKey");
        if (elem != null) {
            setForeignKey(new DefaultForeignKeyMetaData(this, elem));
        }
    }
    
    /**
     * Creates a new instance of this column with name of <code>name</code>.
     * 
     * @param table The <code>TableMetaData</code> object for the table this column is in
     * @param name The name of this column
     */
    public DefaultColumnMetaData(TableMetaData table, String name) {
        super(createElement("Column"));
        this.table = table;
        
        setAttribute("name", name);
    }
    
    /**
     * @see ColumnMetaData#getOwner()
     */
    @Override
    public DatabaseMetaData getOwner() {
        // A column with no table has no owner.
        return getTable() != null ? getTable().getOwner() : null;
    }
    
    /**
     * @see ColumnMetaData#getTable()
     */
    @Override
    public TableMetaData getTable() {
        return table;
    }
    
    /**
     * @see ColumnMetaData#getName()
     */
    @Override
    public String getName() {
        return getAttribute("name");
    }
    
    /**
     * @see ColumnMetaData#getJdbcType()
     */
    @Override
    public JdbcType getJdbcType() {
        // This returns null when data_type is unset or does not exactly match a registered name.
        return JdbcType.getJdbcType(getAttribute("data_type"));
    }
    
    /**
     * Sets the data type of this column.
     */
    public void setJdbcType(JdbcType jdbcType) {
        setAttribute("data_type", jdbcType.getName());
    }
    
    /**
     * @see ColumnMetaData#getSize()
     */
    @Override
    public int getSize() {
        return getIntAttribute("column_size");
    }
    
    /**
     * Sets the size of this column.
     */
    public void setSize(int size) {
        setAttribute("column_size", size);
    }
    
    /**
     * @see ColumnMetaData#getDecimals()
     */
    @Override
    public int getDecimals() {
        return getIntAttribute("decimals");
    }
    
    /**
     * Sets the number of decimal digits of this column.
     */
    public void setDecimals(int decimals) {
        setAttribute("decimals", decimals);
    }
    
    /**
     * @see ColumnMetaData#isNullable()
     */
    @Override
    public boolean isNullable() {
        return getBooleanAttribute("nullable");
    }
    
    /**
     * @see ColumnMetaData#setNullable(boolean)
     */
    @Override
    public void setNullable(boolean nullable) {
        setAttribute("nullable", nullable);
    }
    
    /**
     * @see ColumnMetaData#getDefaultValue()
     */
    @Override
    public String getDefaultValue() {
        return getAttribute("default_value");
    }
    
    /**
     * Sets the default value of this column.
     */
    public void setDefaultValue(String defaultValue) {
        setAttribute("default_value", defaultValue);
    }
    
    /**
     * @see ColumnMetaData#getOrdinalPosition()
     */
    @Override
    public int getOrdinalPosition() {
        return getIntAttribute("ordinal_position");
    }
    
    /**
     * Sets the ordinal position of this column within its table.
     */
    public void setOrdinalPosition(String ordinalPosition) {
        // The value is stored as given, while getOrdinalPosition reads it as an int, so it should
        // be numeric text.
        setAttribute("ordinal_position", ordinalPosition);
    }
    
    /**
     * @see ColumnMetaData#isPrimaryKey()
     */
    @Override
    public boolean isPrimaryKey() {
        return getBooleanAttribute("primary_key");
    }
    
    /**
     * @see ColumnMetaData#setPrimaryKey(boolean)
     */
    @Override
    public void setPrimaryKey(boolean primaryKey) {
        setAttribute("primary_key", primaryKey);
    }
    
    /**
     * @see ColumnMetaData#getIndices()
     */
    @Override
    public Collection getIndices() {
        Collection c = new LinkedList();
        
        // A table must be set. Only indices that contain this column are kept.
        for (Iterator itr = getTable().getIndices().iterator(); itr.hasNext(); ) {
            IndexMetaData idx = (IndexMetaData)itr.next();
            if (idx.containsColumn(this)) {
                c.add(idx);
            }
        }
        
        // The result is read-only, unlike the list returned by getForeignKeyReferences.
        return Collections.unmodifiableCollection(c);
    }
    
    /**
     * @see ColumnMetaData#getForeignKey()
     */
    @Override
    public ForeignKeyMetaData getForeignKey() {
        
        Element child = getElement().element("ForeignKey");
        
        if (child != null) {
            // A new wrapper is built on every call, so two calls return different objects.
            return new DefaultForeignKeyMetaData(this, child);
        }
        
        return null;
    }
    
    /**
     * @see ColumnMetaData#setForeignKey(ForeignKeyMetaData)
     */
    @Override
    public void setForeignKey(ForeignKeyMetaData foreignKey) {
        // The existing ForeignKey child is removed first, so the element never holds two.
        // foreignKey must not be null.
        removeForeignKey();
        addChild(foreignKey.getElement());
    }
    
    /**
     * @see ColumnMetaData#removeForeignKey()
     */
    @Override
    public void removeForeignKey() {
        ForeignKeyMetaData fk = getForeignKey();
        if (fk != null) {
            getElement().remove(fk.getElement());
        }
    }
    
    /**
     * @see ColumnMetaData#getForeignKeyReferences()
     */
    @Override
    public Collection getForeignKeyReferences() {
        Collection c = new LinkedList();
        
        for (Iterator itr = getTable().getForeignKeyReferences().iterator(); itr.hasNext(); ) {
            ForeignKeyMetaData fk = (ForeignKeyMetaData)itr.next();
            // The reference column is compared by exact case, while equals() compares column names
            // ignoring case.
            if (fk.getReferenceColumn().equals(getName())) {
                c.add(fk);
            }
        }
        
        return c;
    }
    
    /**
	 * Returns <code>true</code> if <code>obj</code> is another <code>ColumnMetaData</code> object with the same name as this object
     * (ignoring case) and the same table.
	 *
	 * @param obj The object to test
	 * @return <code>true</code> if <code>obj</code> is another <code>ColumnMetaData</code> object with the same name as this object and the same table
	 */
	@Override
	public boolean equals(Object obj) {
        if (obj instanceof ColumnMetaData) {
            ColumnMetaData compare = (ColumnMetaData)obj;
            // Both columns must have a non-null table, because the other column's table is
            // dereferenced.
            if (compare.getTable().equals(getTable()) && compare.getName().equalsIgnoreCase(getName())) {
                return true;
            }
        }
        
		return false;
	}

    /**
     * @see AbstractElement#validateElement(Element)
     */
    @Override
    protected void validateElement(Element element) throws IllegalArgumentException {
        // Only an element named exactly "Column" is accepted.
        if (!"Column".equals(element.getName())) {
            throw new IllegalArgumentException();
        }
    }
    
}
