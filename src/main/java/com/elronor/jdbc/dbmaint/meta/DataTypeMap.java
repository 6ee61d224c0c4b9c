package com.elronor.jdbc.dbmaint.meta;

/**
 * The data type map is a collection of data type definitions specific to a
 * particular database platform. The definitions are used in creating/altering
 * tables and columns.
 */
public interface DataTypeMap
{
	/**
	 * Get the specified JDBC type
	 *
	 * @param jdbcType the JDBC Type object associated with the data type you want to retrieve.
	 * @return the specified {@link DataType}.
	 */
	DataType getDataType(JdbcType jdbcType);
}
