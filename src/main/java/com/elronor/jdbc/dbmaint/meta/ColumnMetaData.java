package com.elronor.jdbc.dbmaint.meta;

import java.util.Collection;

import org.dom4j.Element;

/**
 * The definition of a column within a database table.
 */
public interface ColumnMetaData
{

	/**
	 * Element and attribute names used for a column in the timestamp XML, for example <Column
	 * name="..." data_type="..." nullable="...">.
	 */
	String	COLUMN			= "Column";								//$NON-NLS-1$

	/** Name of Column attribute: <i>name</i> (String) of column */
	String	NAME			= "name";								//$NON-NLS-1$

	/** Name of Column attribute: <i>data_type</i> of column */
	String	JDBC_TYPE		= "data_type";							//$NON-NLS-1$

	/** Name of Column attribute: <i>column_size</i> of column */
	String	COLUMN_SIZE		= "column_size";						//$NON-NLS-1$

	/** Name of Column attribute: <i>decimals</i> of column */
	String	DECIMALS		= "decimals";							//$NON-NLS-1$

	/** Name of Column attribute: <i>nullable</i> (boolean) of column */
	String	NULLABLE		= "nullable";							//$NON-NLS-1$

	/** Name of Column attribute: <i>default_value</i> of column */
	String	DEFAULT_VALUE	= "default_value";						//$NON-NLS-1$

	/** Name of Column attribute: <i>ordinal_position</i> of column */
	String	ORDINAL_POSITION	= "ordinal_position";						//$NON-NLS-1$

	/** Name of Column attribute: <i>primary_key</i> (boolean) of column */
	String	PRIMARY_KEY		= "primary_key";						//$NON-NLS-1$

	/**
	 * The owner database meta data object.
	 *
	 * @return the owner database meta data instance which this column belongs
	 * to.
	 */
	DatabaseMetaData getOwner();


	/**
	 * The column's owner table.
	 *
	 * @return the owner table instance.
	 */
	TableMetaData getTable();


	/**
	 * Get the XML DOM element representing the column.
	 *
	 * @return the XML DOM element representing the column.
	 */
	Element getElement();


	/**
	 * Get the column name.
	 *
	 * @return the column name
	 */
	String getName();


	/**
	 * Get the column data type.
	 *
	 * @return the column data type.
	 */
	JdbcType getJdbcType();


	/**
	 * Get the column size.
	 *
	 * @return the column size.
	 */
	int getSize();


	/**
	 * Get the column decimal precision.
	 *
	 * @return the column decimal precision.
	 */
	int getDecimals();


	/**
	 * Is the column nullable?
	 *
	 * @return <code>true</code> if the column is nullable.
	 */
	boolean isNullable();


	/**
	 * Set whether or not the column is nullable.
	 *
	 * @param nullable a flag indicating whether or not the column is nullable.
	 */
	void setNullable(boolean nullable);


	/**
	 * Get the column default value.
	 *
	 * @return the default value if any, null otherwise
	 */
	String getDefaultValue();


	/**
	 * Get the column ordinal position within the table's column collection.
	 *
	 * @return specifies the order of the columns within the table.
	 */
	int getOrdinalPosition();


	/**
	 * Set whether or not the column is part of the primary key.
	 *
	 * @param primaryKey a flag indicating whether or not the column is part
	 * of the primary key.
	 */
	void setPrimaryKey(boolean primaryKey);


	/**
	 * Is this column a part of the primary key?
	 *
	 * @return <code>true</code> if the column is part of the primary key.
	 */
	boolean isPrimaryKey();


	/**
	 * Get the indices that contain this column.
	 *
	 * @return the indices that contain this column.
	 */
	Collection getIndices();


	/**
	 * Get the foreign key template for this column. Commonly this column will
	 * define just the attributes of the foriegn key, but will not specify
	 * the key itself. This is because keys are defined in terms of columns
	 * which may exist in a tables other then the one in which the key is
	 * contained. Actual keys (with column reference connections) are created
	 * when the meta data is fully instantiated.
	 *
	 * @return a foreign key definition template for this column.
	 */
	ForeignKeyMetaData getForeignKey();


	/**
	 * Set the foriegn key template object.
	 *
	 * @param foreignKey the foreign key template.
	 */
	void setForeignKey(ForeignKeyMetaData foreignKey);


	/**
	 * Remove the foreign key reference template.
	 */
	void removeForeignKey();


	/**
	 * Foreign keys in other tables that reference this column as the primary
	 * key.
	 *
	 * @return a collection of foreign keys that point to this column which
	 * group them by table.
	 */
	Collection getForeignKeyReferences();
}
