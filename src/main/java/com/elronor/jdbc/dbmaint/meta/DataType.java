package com.elronor.jdbc.dbmaint.meta;

import java.text.MessageFormat;

/**
 * Represents the data type definition. The data types are generic across all
 * database platforms. Common platform-specific implementations are described in
 * xml and cached by the DynamicDataTypeMap.
 */
public class DataType
{
	private JdbcType	jdbcType;
	private String		sqlPattern;

	/**
	 * Constructor.
	 *
	 * @param jdbcType the JDBC data type
	 * @param sqlStatement the SQL data type statement in its platform-specific format.
	 */
	public DataType(JdbcType jdbcType, String sqlStatement)
	{
		this.jdbcType = jdbcType;
		this.sqlPattern = sqlStatement;
	}

	public JdbcType getJdbcType()
	{
		return jdbcType;
	}

	/**
	 * {0} receives the size and {1} the decimals. For example "DECIMAL({0}, {1})" with 10 and 2
	 * gives "DECIMAL(10, 2)". The numbers are passed as strings so MessageFormat adds no locale
	 * grouping: 1000 stays "1000", not "1,000". Patterns without placeholders ignore both values.
	 * Single quotes in a pattern are MessageFormat escapes.
	 */
	public String toSqlString(int size, int decimals)
	{
		String[] args = new String[2];

		args[0] = String.valueOf(size);
		args[1] = String.valueOf(decimals);

		return MessageFormat.format(sqlPattern, (Object[])args);
	}
}
