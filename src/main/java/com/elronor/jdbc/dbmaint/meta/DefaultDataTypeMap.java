package com.elronor.jdbc.dbmaint.meta;

import java.util.Hashtable;

/**
 * This data type definition is the default implementation for all database
 * platforms. It will be used when a platform is configured that does not have
 * a data type collection associated with it.
 */
public class DefaultDataTypeMap implements DataTypeMap {
	/**
	 * Keyed by JdbcType. getDataType returns null for types with no entry.
	 */
	private Hashtable dataTypes = new Hashtable();


	/**
	 * Patterns use MessageFormat placeholders: {0} is the size and {1} the decimals, for example
	 * "VARCHAR({0})" with 50 gives "VARCHAR(50)".
	 */
	public DefaultDataTypeMap() {
		// initialize default data type map
		setDataType(JdbcType.BIT, "BIT");
		setDataType(JdbcType.TINYINT, "TINYINT");
		setDataType(JdbcType.SMALLINT, "SMALLINT");
		setDataType(JdbcType.INTEGER, "INTEGER");
		setDataType(JdbcType.FLOAT, "FLOAT");
		setDataType(JdbcType.REAL, "REAL");
		setDataType(JdbcType.DOUBLE, "DOUBLE");
		setDataType(JdbcType.CHAR, "CHAR({0})");
		setDataType(JdbcType.VARCHAR, "VARCHAR({0})");
		setDataType(JdbcType.LONGVARCHAR, "CLOB");
		setDataType(JdbcType.NUMERIC, "NUMERIC({0}, {1})");
		setDataType(JdbcType.DECIMAL, "DECIMAL({0}, {1})");
		setDataType(JdbcType.DATE, "DATE");
		setDataType(JdbcType.TIME, "TIME");
		setDataType(JdbcType.TIMESTAMP, "TIMESTAMP");
		setDataType(JdbcType.BIGINT, "BIGINT");
		setDataType(JdbcType.CLOB, "CLOB");
		setDataType(JdbcType.BLOB, "BLOB");
		setDataType(JdbcType.BINARY, "BINARY({0})");
		setDataType(JdbcType.VARBINARY, "VARBINARY({0})");
		setDataType(JdbcType.LONGVARBINARY, "BLOB");
	}

	public DataType getDataType(JdbcType jdbcType) {
		return(DataType)dataTypes.get(jdbcType);
	}


	/**
	 * Replaces any earlier entry for the same type, which lets subclasses override these defaults.
	 */
	protected void setDataType(JdbcType jdbcType, String sqlPattern) {
		dataTypes.put(jdbcType, new DataType(jdbcType, sqlPattern));
	}

}
