package com.elronor.jdbc.dbmaint.meta;

import java.util.Collection;

import org.dom4j.Element;

/**
 * Interface describing a table in a database.
 */
public interface TableMetaData {
    /**
     * These names parallel the "Column" element and its "name" attribute used by
     * DefaultColumnMetaData. TABLE is the element name for a table.
     */
    public static final String TABLE = "Table";
    /**
     * NAME is the attribute key holding the table name that getName() returns.
     */
    public static final String NAME = "name";
    /**
     * SCHEMA is the attribute key for the schema. A table with no schema has getSchemaName()
     * return null.
     */
    public static final String SCHEMA = "schema";
    
    /**
     * Obtain the <code>DatabaseMetaData</code> object for the database this table resides in.
     *
     * @return The <code>DatabaseMetaData</code> object for the database this table resides in
     */
    public DatabaseMetaData getOwner();
    
    /**
     * Obtain the <code>org.dom4j.Element</code> representation of this object.
     * 
     * @return The <code>org.dom4j.Element</code> representation of this object
     */
    public Element getElement();
    
    /**
     * Obtain the name of the schema that this table resides in or <code>null</code> if the table has no schema specified.
     *
     * @return The name of the schema that this table resides in or <code>null</code> if the table has no schema specified
     */
    public String getSchemaName();
    
    /**
     * Obtain the name of this table.
     *
     * @return The name of this table
     */
    public String getName();
    
    /**
     * Obtain a <code>Collection</code> of <code>ColumnMetaData</code> objects for each column in this table.
     * 
     * @return A Collection of <code>ColumnMetaData</code> objects for each column in this table
     */
    public Collection<ColumnMetaData> getColumns();
    
    /**
     * Obtain the <code>ColumnMetaData</code> object for the column named <code>columnName</code> or <code>null</code> if no such column exists in this table.
     * 
     * @param columnName The name of the column
     * @return The <code>ColumnMetaData</code> object for the column named <code>columnName</code> or <code>null</code> if no such column exists in this table
     */
    public ColumnMetaData getColumn(String columnName);
    
    /**
     * Returns <code>true</code> if this table contains a column named <code>columnName</code>.
     * 
     * @param columnName The name of the column in question
     * @return <code>true</code> if this table contains a column named <code>columnName</code>
     */
    public boolean containsColumn(String columnName);
    
    /**
     * Returns <code>true</code> if this table contains a column <code>column</code>.
     *
     * @param column The <code>ColumnMetaData</code> object corresponding to the column in question
     * @return <code>true</code> if this table contains a column <code>column</code>
     */
    public boolean containsColumn(ColumnMetaData column);
    
    /**
     * Obtain a <code>Collection</code> of <code>IndexMetaData</code> objects for each index on this table.
     * 
     * @return A <code>Collection</code> of <code>IndexMetaData</code> objects for each index on this table
     */
    public Collection<IndexMetaData> getIndices();
    
    /**
     * Obtain the <code>IndexMetaData</code> object corresponding to desired index on this table or <code>null</code> if no such index exists.
     *
     * @param indexName The name of the desired index
     * @return The <code>IndexMetaData</code> object corresponding to desired index on this table or <code>null</code> if no such index exists
     */
    public IndexMetaData getIndex(String indexName);
    
    /**
     * Returns <code>true</code> if this table contains an index equivalent to <code>index</code>.
     * 
     * @param index <code>IndexMetaData</code> object corresponding to the index in question
     * @return <code>true</code> if this table contains an index equivalent to <code>index</code>
     */
    public boolean containsIndex(IndexMetaData index);
    
    /**
     * Returns <code>true</code> if this table contains an index that uses the name of <code>index</code>.
     * 
     * @param index <code>IndexMetaData</code> object holding the name of an index in question
     * @return <code>true</code> if this table contains an index that references the name of <code>index</code>
     */
    public boolean containsIndexName(IndexMetaData index);
    
    /**
     * Obtain a <code>Collection</code> of <code>ForeignKeyMetaData</code> objects for each foreign key that references a table other than this table.
     * 
     * @return A <code>Collection</code> of <code>ForeignKeyMetaData</code> objects for each foreign key that references a table other than this table
     */
    public Collection<ForeignKeyMetaData> getForeignKeys();
    
    /**
     * Obtain the <code>ForeignKeyMetaData</code> object corresponding to the foreign key <code>fkName</code> or <code>null</code> if no such foreign key exists.
     * 
     * @param fkName The name of the foreign key in question
     * @return The <code>ForeignKeyMetaData</code> object corresponding to the foreign key <code>fkName</code> or <code>null</code> if no such foreign key exists
     */
    public ForeignKeyMetaData getForeignKey(String fkName);
    
    /**
     * Returns <code>true</code> if this table contains a foreign key named <code>fkName</code>.
     * 
     * @param fkName The name of the foreign key in question
     * @return <code>true</code> if this table contains a foreign key named <code>fkName</code>
     */
    public boolean containsForeignKey(String fkName);
    
    /**
     * Returns <code>true</code> if this table contains a foreign key <code>fk</code> that references another table.
     *
     * @param fk <code>ForeignKeyMetaData</code> corresponding to the foreign key in question
     * @return <code>true</code> if this table contains a foreign key <code>fk</code> that references another table
     */
    public boolean containsForeignKey(ForeignKeyMetaData fk);
    
    /**
     * Removes the foreign key associated with object <code>fk</code> from the list of foreign keys in this table.
     *
     * @param fk The <code>ForeignKeyMetaData</code> corresponding to the foreign key to be removed
     */
    public void removeForeignKey(ForeignKeyMetaData fk);
    
    /**
     * Obtain a <code>Collection</code> of <code>ForeignKeyMetaData</code> objects for each foreign key <b><i>referencing</i></b> this table.
     * 
     * @return A <code>Collection</code> of <code>ForeignKeyMetaData</code> objects for each foreign key <b><i>referencing</i></b> this table
     */
    public Collection<ForeignKeyMetaData> getForeignKeyReferences();
    
    /**
     * Obtain a <code>Collection</code> of <code>ForeignKeyMetaData</code> objects for each foreign key referring to table <code>table</code>.
     *
     * @param table The table that will be referenced by the foreign keys returned in the collection
     * @return A <code>Collection</code> of <code>ForeignKeyMetaData</code> objects for each foreign key referring to table <code>table</code>
     */
    public Collection<ForeignKeyMetaData> getForeignKeysReferring(TableMetaData table);
}
