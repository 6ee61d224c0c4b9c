/*
 * Exports a database into a directory. It first writes schema.xml from metadata obtained through
 * the connection's platform task manager, stamped with the current time and with object names
 * formatted. It then writes one <table>.dat per table, where each row is a serialized ArrayList of
 * column values in the metadata's column order. CLOB values become Strings and BLOB values become
 * byte arrays, and every failure is wrapped in a DataMoverException. Progress goes both to the
 * logger and to the optional outLog stream.
 */
package com.elronor.persistence.util.exporter;

import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultObjectNameGenerator;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.util.io.IoUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class DatabaseExporter {

	private static final Logger logger = Logger
			.getLogger(DatabaseExporter.class.getName());

	/**
	 * Exports the data in the database accessed over the passed in connection
	 * to a directory passed in.
	 * 
	 * @param connection
	 *            The database connection to extract data from.
	 * @param directory
	 *            The output directory to create files in
	 * @throws DataMoverException
	 *             If an error occurs while extracting the data.
	 */
	public void exportDatabase(Connection connection, String directory)
			throws DataMoverException {

		// With a null outLog, writeToOutLog returns at once, so progress goes only to the logger.
		exportDatabase(connection, directory, null);
	}

	/**
	 * Exports the data in the database accessed over the passed in connection
	 * to a directory passed in.
	 * 
	 * @param connection
	 *            The database connection to extract data from.
	 * @param directory
	 *            The output directory to create files in
	 * @param outLog
	 *            A channel to write out the status of this operation.
	 * @throws DataMoverException
	 *             If an error occurs while extracting the data.
	 */
	public void exportDatabase(Connection connection, String directory,
			OutputStream outLog) throws DataMoverException {

		logger.info("Beginning to Export Database");
		DataMoverUtil.writeToOutLog("Beginning Export of Database", outLog,
				true);
		// getFileName inserts "/" when the directory contains "/" after its first character and
		// lacks a trailing separator, else File.separator; for example "data/out" gives
		// "data/out/schema.xml".
		String schemaFileName = DataMoverUtil.getFileName(directory,
				"schema.xml");

		OutputStream schemaOut = null;
		try {
			logger.info("Beginning to Create Schema File");
			// No newline is written, so the later "Completed" appears on the same line.
			DataMoverUtil.writeToOutLog("Creating Schema File....", outLog,
					false);
			schemaOut = new FileOutputStream(schemaFileName);
			DatabaseTaskManager mgr = DatabasePlatform.getDatabasePlatform(
					connection).getTaskManager();
			DatabaseMetaData dbmd = mgr.getDatabaseMetaData(connection);
			// getTimeInMillis is the epoch instant, so the stored timestamp does not depend on the
			// zone chosen here.
			Calendar calendar = Calendar
					.getInstance(TimeZone.getTimeZone("UTC"));
			dbmd.setTimestamp(calendar.getTimeInMillis());
			// Names are formatted before write, so schema.xml carries the formatted names.
			dbmd.formatObjectNames(new DefaultObjectNameGenerator());
			dbmd.write(schemaOut);
			logger.info("Completed Creating Schema File");
			DataMoverUtil.writeToOutLog("Completed", outLog, true);
			// Tables are exported in the collection's iteration order; the first failing table
			// aborts the rest, and .dat files already written remain.
			Collection tables = dbmd.getTables();
			Iterator itTable = tables.iterator();
			while (itTable.hasNext()) {
				exportTable((TableMetaData) itTable.next(), connection,
						directory, outLog);
			}
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException must be caught before IOException because it is a subclass.
			throw new DataMoverException("Error opening Output Schema File",
					fnfe);
		} catch (IOException ioe) {
			throw new DataMoverException("Error in writing output File", ioe);
		} catch (SQLException sqle) {
			throw new DataMoverException(
					"Error in accessing Source Database", sqle);
		} finally {
			// schemaOut stays open through all table exports and is closed only here.
			IoUtil.close(schemaOut);
		}
		DataMoverUtil.writeToOutLog("Export of Database Complete", outLog, true);
		logger.info("Export Database Complete");
	}

	private void exportTable(TableMetaData tmd, Connection connection,
			String directory, OutputStream outLog) throws DataMoverException {

		// With schema APP and table T the query reads APP.T; a null schema gives just T. The .dat
		// file name never includes the schema.
		String prefixedSchemaName = "";
		if (tmd.getSchemaName() != null) {
			prefixedSchemaName = tmd.getSchemaName() + ".";
		}

		logger.info("Beginning Export of Table: " + prefixedSchemaName
				+ tmd.getName());
		DataMoverUtil.writeToOutLog("Beginning Export of Table "
				+ prefixedSchemaName + tmd.getName() + "...", outLog, false);
		String fileName = DataMoverUtil.getFileName(directory,
				tmd.getName() + ".dat");
		OutputStream dataOut = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
		try {
			dataOut = new FileOutputStream(fileName);
			ObjectOutputStream oos = new ObjectOutputStream(dataOut);
			// Values are read by column name from the metadata, not by position, so each row list
			// follows the metadata column order rather than the SELECT * order.
			stmt = connection.prepareStatement("SELECT * FROM "
					+ prefixedSchemaName + tmd.getName());
			results = stmt.executeQuery();
			Collection columns = tmd.getColumns();
			while (results.next()) {
				ArrayList rowData = new ArrayList();
			
				Iterator itColumn = columns.iterator();
				while (itColumn.hasNext()) {
					Object object = results
							.getObject(((ColumnMetaData) itColumn.next())
									.getName());
					
					// Nulls are stored as null. A lowercased class name containing "clob" after
					// index 1 selects convertClob; for example "oracle.sql.clob" has it at index
					// 11.
					if (object != null) {
						if (object.getClass().getName().toLowerCase().indexOf(
								"clob") > 1) {
							// this is a clob
							object = convertClob(object);
						} else if (object.getClass().getName().toLowerCase()
								.indexOf("blob") > 1) {
							// convert the field to a byte array
							object = convertBlob(object);
						}
					}
					rowData.add(object);
				 
				}
				// Each row is a separate writeObject call, and reset clears the stream's
				// back-reference table so its memory does not grow with the row count.
				oos.writeObject(rowData);
				oos.reset();
				
			}
			oos.close();
		} catch (SQLException sqle) {
			throw new DataMoverException(
					"Error in reading data from database for table: "
							+ prefixedSchemaName + tmd.getName(), sqle);
		} catch (FileNotFoundException fnfe) {
			throw new DataMoverException(
					"Error in opening Output file for table: "
							+ prefixedSchemaName + tmd.getName(), fnfe);
		} catch (IOException ioe) {
			throw new DataMoverException(
					"Error in writing data to output file fore "
							+ "table: " + prefixedSchemaName + tmd.getName(),
					ioe);
		} finally {
			IoUtil.close(dataOut);
			GIDBUtil.close(results);
			GIDBUtil.close(stmt);
		}
		DataMoverUtil.writeToOutLog("Completed", outLog, true);
		logger.info("Completed Export of Table: " + prefixedSchemaName
				+ tmd.getName());
	}

	private byte[] convertBlob(Object object) throws SQLException {
		Blob blob = (Blob) object;
		// Blob positions start at 1, and the whole value is read into one array whose size is
		// limited to int range.
		return blob.getBytes(1, (int) blob.length());
	}

	private Object convertClob(Object object) throws SQLException {
		// Returns the full CLOB text as a String, read from position 1 and limited to int range by
		// intValue.
		return ((Clob) object).getSubString(1, Long.valueOf(((Clob) object)
				.length()).intValue());
	}

}
