package com.elronor.util;

/**
 * Reads the OS properties once, at class load, so later changes to these system properties are not
 * seen.
 */
public class OsInfo
{

	/**
	 * When a property is missing, its default text contains none of the tokens matched below, so
	 * every is* flag is false.
	 */
	private static final String OSName = System.getProperty("os.name", "Unknown OS Name");
	private static final String OSArchitecture = System.getProperty("os.arch", "Unknown OS Architecture");
	private static final String OSVersion = System.getProperty("os.version", "Unknown OS Version");

	// Lowercase copies used for case-insensitive matching
	private static final String internalOSName = OSName.toLowerCase();
	private static final String internalOSArchitecture = OSArchitecture.toLowerCase();

	private static final boolean isWindows = internalOSName.contains("windows");
	private static final boolean isLinux = internalOSName.contains("linux");
	/**
	 * The space is required, so a name containing "macos" without a space does not match.
	 */
	private static final boolean isMac = internalOSName.contains("mac os");
	private static final boolean isAix = internalOSName.contains("aix");
	
	private static final boolean isHpux = internalOSName.contains("hp-ux");
	/**
	 * The HP-UX architecture flags are false on any other OS, whatever os.arch says.
	 */
	private static final boolean isHpuxRisc = (isHpux && internalOSArchitecture.contains("risc"));
	private static final boolean isHpuxItanium = (isHpux && internalOSArchitecture.contains("ia64"));
	
	private static final boolean isSolaris = (internalOSName.contains("sunos") || internalOSName.contains("solaris"));

	/**
	 * @return the value of the "os.name" system property, or "Unknown OS Name" if
	 * the property does not exist
	 */
	public static String getOSName()
	{
		return OSName;
	}

	/**
	 * @return the value of the "os.arch" system property, or "Unknown OS Architecture"
	 * if the property does not exist
	 */
	public static String getOSArchitecture()
	{
		return OSArchitecture;
	}

	/**
	 * @return the value of the "os.version" system property, or "Unknown OS Version" if
	 * the property does not exist
	 */
	public static String getOSVersion()
	{
		return OSVersion;
	}

	/**
	 * @return true if the operating system's name, as specified by the value
	 * of the "os.name" system property, contains "windows" in lower, upper, or mixed case
	 */
	public static boolean isWindows()
	{
		return isWindows;
	}

	/**
	 * @return true if the operating system's name, as specified by the value
	 * of the "os.name" system property, contains "linux" in lower, upper, or mixed case
	 */
	public static boolean isLinux()
	{
		return isLinux;
	}

	/**
	 * @return true if the operating system's name, as specified by the value
	 * of the "os.name" system property, contains "mac os" in lower, upper, or mixed case
	 */
	public static boolean isMac()
	{
		return isMac;
	}

	/**
	 * @return true if the operating system's name, as specified by the value
	 * of the "os.name" system property, contains "aix" in lower, upper, or mixed case
	 */
	public static boolean isAix()
	{
		return isAix;
	}

	/**
	 * @return true if the operating system's name, as specified by the value
	 * of the "os.name" system property, contains "hp-ux" in lower, upper, or mixed case
	 */
	public static boolean isHpux()
	{
		return isHpux;
	}

	/**
	 * @return true if isHpux() is true AND the operating system's architecture,
	 * as specified by the value of the "os.arch" system property, contains "risc" in
	 * lower, upper, or mixed case
	 * @see #isHpux()
	 */
	public static boolean isHpuxRisc()
	{
		return isHpuxRisc;
	}

	/**
	 * @return true if isHpux() is true AND the operating system's architecture,
	 * as specified by the value of the "os.arch" system property, contains "ia64" in
	 * lower, upper, or mixed case
	 * @see #isHpux()
	 */
	public static boolean isHpuxItanium()
	{
		return isHpuxItanium;
	}
	
	/**
	 * @return true if the operating system's name, as specified by the value
	 * of the "os.name" system property, contains "sunos" or "solaris" in lower, upper, or mixed case
	 */
	public static boolean isSolaris()
	{
		return isSolaris;
	}

}
