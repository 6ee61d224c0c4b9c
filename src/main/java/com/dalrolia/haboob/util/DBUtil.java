package com.dalrolia.haboob.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Quiet JDBC clean-up for finally blocks: null is allowed and failures are only logged.
 */
public class DBUtil {

	private static final Logger logger = Logger.getLogger(DBUtil.class);

	/**
	 * The text as an SQL string literal: in single quotes, with each quote doubled.
	 */
	public static String quote(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	public static void close(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (SQLException e) {
				logger.warn("Unable to close statement", e);
			}
		}
	}

	public static void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				logger.warn("Unable to close result set", e);
			}
		}
	}

	public static void close(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				logger.warn("Unable to close connection", e);
			}
		}
	}

	public static void rollback(Connection connection) {
		if (connection != null) {
			try {
				connection.rollback();
			} catch (SQLException e) {
				logger.warn("Unable to roll back connection", e);
			}
		}
	}
}
