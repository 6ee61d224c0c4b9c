package com.elronor.jdbc.dbmaint.meta;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import org.dom4j.Element;

/**
 * The object representation of a database's metadata.
 */
public interface DatabaseMetaData
{

	/** The root element of the database meta data: <i>Catalog</i> */
	String	CATALOG		= "Catalog";									//$NON-NLS-1$

	/** The name of the component to be associated with this instance */
	String	COMPONENT	= "component";									//$NON-NLS-1$

	/** The timestamp associated with the most recent modification of a child object within this instance */
	String	TIMESTAMP	= "timestamp";									//$NON-NLS-1$

	/**
	 * The original XML DOM tree representation.
	 *
	 * @return the original XML DOM tree representation.
	 */
	Element getElement();


	/**
	 * Get the name of the component this database metadata models.
	 *
	 * @return The name of the component this database metadata models.
	 */
	String getComponentName();


	/**
	 * Set the name of the component this database metadata models.
	 *
	 * @param component the name of the component this database metadata models.
	 */
	void setComponentName(String component);


	/**
	 * Get the most recent modification date for any tables in the database meta data.
	 *
	 * @return the most recent modification date for any tables in the database meta data.
	 */
	long getTimestamp();


	/**
	 * Set the most recent modification date for any of the tables in the database meta data.
	 *
	 * @param timestamp the most recent modification date for any of the tables in the database meta data.
	 */
	void setTimestamp(long timestamp);


	/**
	 * Add a table meta data object to this database meta data's table collection.
	 *
	 * @param table the table to add to this database meta data's table collection.
	 */
	void addTable(TableMetaData table);


	/**
	 * Remove the table meta data object from this database meta data's table collection.
	 *
	 * @param table the table to remove from the database meta data's table collection.
	 */
	void removeTable(TableMetaData table);


	/**
	 * Get an immutable collection of the tables in the database meta data.
	 *
	 * @return elements in the collection are of type {@link TableMetaData}
	 */
	Collection<TableMetaData> getTables();


	/**
	 * Get the table with the given name.
	 *
	 * @param tableName the name of the table
	 * @return the table, or null if there is none
	 */
	TableMetaData getTable(String tableName);


	/**
	 * Whether a table with the given name is contained.
	 *
	 * @param tableName the name of the table
	 * @return <code>true</code> if the table is contained
	 */
	boolean containsTable(String tableName);


	/**
	 * Whether the given table is contained.
	 *
	 * @param table the table
	 * @return <code>true</code> if the table is contained
	 */
	boolean containsTable(TableMetaData table);


	/**
	 * Create a table meta data object which represents the current state
	 * of the associated database table object. The table meta data object
	 * returned may be unattached to any related database meta data because
	 * it comes from an existing database. A column may have been defined
	 * as a foreign key that references a table other than the table
	 * referenced currently.
	 *
	 * @param databaseMetaData the meta data which is retrieved directly from the jdbc driver.
	 * @param tableColumns the result set describing the table
	 * @exception SQLException
	 */
	TableMetaData createTable(java.sql.DatabaseMetaData databaseMetaData, ResultSet tableColumns)
			throws SQLException;


	/**
	 * Builds a column of the given table from the current row of a JDBC column result set.
	 */
	ColumnMetaData createColumn(TableMetaData table, ResultSet columns)
			throws SQLException;


	/**
	 * Creates an index with the given name on the given table.
	 */
	IndexMetaData createIndex(TableMetaData table, String indexName);


	/**
	 * Builds a foreign key for the parent column from the current row of a JDBC foreign key result
	 * set.
	 */
	ForeignKeyMetaData createForeignKey(ColumnMetaData parent, ResultSet foreignKey)
			throws SQLException;


	/**
	 * Applies the generator's naming to the object names held by this metadata.
	 */
	void formatObjectNames(ObjectNameGenerator objectNameGenerator);


	/**
	 * Write the database meta data XML objects to the given character
	 * output stream.
	 *
	 * @param w the character stream to write the XML document to.
	 * @throws IOException if an IO exception occurs.
	 */
	void write(Writer w) throws IOException;


	/**
	 * Write the database meta data XML objects to the given byte output stream.
	 *
	 * @param out the byte stream to write the XML document to.
	 * @throws IOException if an IO exception occurs.
	 */
	void write(OutputStream out) throws IOException;
}
