package com.elronor.persistence.util.exporter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * The Utility class for the DataMover Tool
 * 
 * 
 */
public class DataMoverUtil {

	private static final Logger logger = Logger.getLogger(DataMoverUtil.class
			.getName());

	/**
	 * Return the full path name to use given the directory name and the file
	 * name this property file refers to.
	 * 
	 * @param directory
	 *            The working directory information specified in the property
	 *            file
	 * @param fileName
	 *            The file name to use
	 * @return The full pathName to use
	 */
	public static String getFileName(String directory, String fileName) {
		// "/tmp/w" with "a.dat" gives "/tmp/w/a.dat", and "C:\w\" gives "C:\w\a.dat". A path whose
		// only slash is at index 0, such as "/w", uses File.separator instead.
		if (!(directory.endsWith("/") || directory.endsWith("\\"))) {
			if (directory.indexOf("/") > 0) {
				// Using Unix Path
				return directory + "/" + fileName;
			} else {
				return directory + File.separator + fileName;
			}
		}
		return directory + fileName;
	}

	public static void writeToOutLog(String logStatement,
			OutputStream out, boolean newLine) {
		// A null stream means no progress output, as with the two-argument exportDatabase.
		if (out == null) {
			return;
		}
		try {
			if (newLine) {
				// The text is encoded with the platform default charset. Write errors are logged
				// and not thrown.
				out.write((logStatement + System.getProperty("line.separator",
						"\n")).getBytes());
			} else {
				out.write(logStatement.getBytes());
			}
		} catch (IOException ioe) {
			// Unable to write to the out log
			logger.error("Error in writing to Out Log", ioe);
		}
	}
}
