package com.elronor.util;

import java.nio.charset.Charset;

/**
 * Text output utilities for system orientation.
 *
 */
public class SystemUtil
{
	/** Logging */
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("com.elronor.util.SystemUtil");
	/** Singleton */
	private static SystemUtil instance;
	/** Platform specific line ender string */
	private String lineEnder;

	/**
	 * Use this method to access the singleton instance
	 *
	 * @return The singleton instance of this object
	 */
	public static synchronized SystemUtil getInstance()
	{
		// Created lazily under the class lock, which getInstance and resetInstance share.
		if (instance == null)
		{
			instance = new SystemUtil();
		}

		return instance;
	}

	/**
	 * Use this method to reset the singleton instance in order to force
	 * re-initialization.
	 *
	 */
	public static synchronized void resetInstance()
	{
		// After a reset, the next getInstance builds a new instance and runs init again.
		if (instance != null)
		{
			instance = null;
		}
	}

	private SystemUtil()
	{
		init();
	}

	public static void main(String[] args)
	{
		SystemUtil systemUtil = getInstance();
		// main prints to standard output and also logs the same details at INFO.
		System.out.println("Note: Memory numbers reflect the Java heap for this tool only.");
		System.out.println(systemUtil.toString());
		systemUtil.logSystemInfo();
	}

	/**
	 * Retrieves the platform specific line ender string.
	 *
	 * @return Platform specific line ender string
	 */
	public String getLineEnder()
	{
		return lineEnder;
	}


	/**
	 * Returns the logged in user name
	 * @return The value of the user.name system property
	 */
	public String getUsername()
	{
		return System.getProperty("user.name");
	}


	/**
	 * Logs system information
	 */
	public void logSystemInfo()
	{
		logger.info(getOsInfo());
		logger.info(getVmInfo());
		logger.info(getClassPath());
		logger.info(getLibraryPath());
	}

	/**
	 * Retrieves operating system details
	 *
	 * @return Operating system details
	 */
	public String getOsInfo()
	{
		String osName = OsInfo.getOSName();
		String osArch = OsInfo.getOSArchitecture();
		String osVersion = OsInfo.getOSVersion();

		String userName = System.getProperty("user.name");
		String userHome = System.getProperty("user.home");

		return "OS: " + osName + " " + osVersion + ", " +
				   "architecture=" + osArch + ", user=" + userName + ", home=" + userHome;
	}

	/**
	 * Retrieves virtual machine details
	 *
	 * @return Virtual machine details
	 */
	public String getVmInfo()
	{
		String javaVendor = System.getProperty("java.vendor");
		String javaVersion = System.getProperty("java.version");
		String javaHome = System.getProperty("java.home");
		String javaTmpDir = System.getProperty("java.io.tmpdir");

        Charset charSet = Charset.defaultCharset();

		// Both figures describe this JVM's heap at the moment of the call.
		String freeMemory = new ByteFormat().format(Runtime.getRuntime().freeMemory());
		String totalMemory = new ByteFormat().format(Runtime.getRuntime().totalMemory());

        return "JVM: " + javaVendor + " " + javaVersion + ", " +
				   "free memory=" + freeMemory + ", " +
				   "total memory=" + totalMemory + ", " +
                   "char set=" + charSet + ", " +
				   "home=" + javaHome + ", temp dir=" + javaTmpDir;
	}

	/**
	 * Retrieves the JVM class path
	 *
	 * @return Class path details
	 */
	public String getClassPath()
	{
		return "JVM class path: " + System.getProperty("java.class.path");
	}

	/**
	 * Retrieves the JVM library path
	 *
	 * @return Library path details
	 */
	public String getLibraryPath()
	{
		return "JVM library path: " + System.getProperty("java.library.path");
	}

	/**
	 * Retrieves all system details
	 */
	public String toString()
	{
		// Parts are joined with the platform line ender, with no trailing ender after the library
		// path.
		return getOsInfo() + getLineEnder() +
			getVmInfo() + getLineEnder() +
			getClassPath() + getLineEnder() +
			getLibraryPath();
	}

	private void init()
	{
		// Uses CRLF on Windows and LF elsewhere, fixed once per instance.
		lineEnder = (OsInfo.isWindows() ? "\r\n" : "\n");
	}

}
