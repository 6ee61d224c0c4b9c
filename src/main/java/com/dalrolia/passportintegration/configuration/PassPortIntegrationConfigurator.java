/*
 * Turns command-line options into an XML defaults file at the same path that
 * PassPortIntegrationConfiguration reads at startup. main checks for help first, then doIt parses
 * the arguments into nullable fields and builds the XML string, and that string is written to the
 * file. An element is written only for an option that was given, and the shared secret is
 * encrypted before it is stored. A missing or non-numeric option value prints the usage text and
 * exits with status 1.
 */
package com.dalrolia.passportintegration.configuration;

import com.dalrolia.haboob.util.InstallerUtil;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Builds a passportintegrationdefaults.xml file containing PassPort integration configuration from command line arguments. These
 * values are consumed by PassPortIntegrationConfiguration, which applies them to the configuration items in the database.
 */
public class PassPortIntegrationConfigurator {

	/**
	 * These fields stay null until their option appears, and a null field leaves its element out
	 * of the file. The configuration loader only visits elements that are present, so an item that
	 * is left out keeps its stored database value.
	 */
	private String serverHostNames = null;
	private Boolean isAmIntegrated = null;
	private String sharedSecret = null;
	private Boolean isSSOIntegrated = null;
	private Integer amPort = null;
	private String amComponentGroup = null;
	private String amComponentName = null;
	private String amComponentId = null;
	private String amComponentVersion = null;

	// Options
	protected static final String OPTION_HELP_1 = "-?";
	protected static final String OPTION_HELP_2 = "-help";
	protected static final String OPTION_SERVER_HOST_NAMES = "-s";
	protected static final String OPTION_IS_AM_INTEGRATED = "-ami";
	protected static final String OPTION_SHARED_SECRET = "-ss";
	protected static final String OPTION_IS_SSO_INTEGRATED = "-sso";
	protected static final String OPTION_AM_PORT = "-amp";
	protected static final String OPTION_AM_COMPONENT_GROUP = "-amcg";
	protected static final String OPTION_AM_COMPONENT_NAME = "-amcn";
	protected static final String OPTION_AM_COMPONENT_ID = "-amci";
	protected static final String OPTION_AM_COMPONENT_VERSION = "-amcv";

	// Usage string
	private static final String USAGE = "\nUsage: PassPortIntegrationConfigurator [" + OPTION_HELP_1 + " | " + OPTION_HELP_2 + "]\n"
			+ " [" + OPTION_SERVER_HOST_NAMES + " serverHostNames]\n" + " [" + OPTION_IS_AM_INTEGRATED + " isAmIntegrated]\n" + " ["
			+ OPTION_SHARED_SECRET + " sharedSecret]\n" + " [" + OPTION_IS_SSO_INTEGRATED + " isSSOIntegrated]\n" + " ["
			+ OPTION_AM_PORT + " amPort]\n" + " [" + OPTION_AM_COMPONENT_GROUP + " amComponentGroup]\n" + " [" + OPTION_AM_COMPONENT_NAME
			+ " amComponentName]\n" + " [" + OPTION_AM_COMPONENT_ID + " amComponentId]\n" + " [" + OPTION_AM_COMPONENT_VERSION
			+ " amComponentVersion]\n ";

	private static final Logger logger = Logger.getLogger("com.dalrolia.passportintegration.configuration.PassPortIntegrationConfigurator");

	/**
	 * Entry point for a stand alone deployment of this tool.
	 */
	public static void main(String[] args) {
		PassPortIntegrationConfigurator configurator = new PassPortIntegrationConfigurator();

		// Help is decided before any parsing, scanning every argument. So "-ss -help" shows the
		// usage text rather than setting the shared secret to "-help".
		if (configurator.shouldDisplayHelp(args)) {
			System.out.println(USAGE);
			return;
		}
		configurator.doIt(args);
	}

	private boolean shouldDisplayHelp(String[] args) {

		// Display help if no args are supplied
		if (args.length == 0) {
			return true;
		}

		// Display help if any arg is a variation of -help
		for (String arg : args) {
			// The match ignores case, so "-HELP" and "-Help" also show the usage text.
			if (OPTION_HELP_1.equalsIgnoreCase(arg) || OPTION_HELP_2.equalsIgnoreCase(arg)) {
				return true;
			}
		}

		// If we get this far, then help is not to be shown.
		return false;
	}

	private void doIt(String[] args) {
		// Parsing has to run first because buildConfiguration reads only the fields that
		// parseArguments fills in.
		parseArguments(args);
		writeConfiguration(buildConfiguration());
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "By design")
	private void parseArguments(String[] args) {
		String arg;
		try {
			// getValue advances this same iterator, so each option consumes the argument after it.
			// Unrecognised arguments are skipped without error. When an option is repeated the
			// last value wins, so "-amp 80 -amp 90" stores 90.
			Iterator<String> i = Arrays.asList(args).iterator();

			// Read values from args and store in appropriate fields
			while (i.hasNext()) {
				arg = i.next();

				if (OPTION_SERVER_HOST_NAMES.equalsIgnoreCase(arg)) {
					serverHostNames = getValue(arg, i);

				} else if (OPTION_IS_AM_INTEGRATED.equalsIgnoreCase(arg)) {
					isAmIntegrated = getValueAsBoolean(arg, i);

				} else if (OPTION_SHARED_SECRET.equalsIgnoreCase(arg)) {
					sharedSecret = getValue(arg, i);

				} else if (OPTION_IS_SSO_INTEGRATED.equalsIgnoreCase(arg)) {
					isSSOIntegrated = getValueAsBoolean(arg, i);

				} else if (OPTION_AM_PORT.equalsIgnoreCase(arg)) {
					amPort = getValueAsInteger(arg, i);

				} else if (OPTION_AM_COMPONENT_GROUP.equalsIgnoreCase(arg)) {
					amComponentGroup = getValue(arg, i);

				} else if (OPTION_AM_COMPONENT_NAME.equalsIgnoreCase(arg)) {
					amComponentName = getValue(arg, i);

				} else if (OPTION_AM_COMPONENT_ID.equalsIgnoreCase(arg)) {
					amComponentId = getValue(arg, i);

				} else if (OPTION_AM_COMPONENT_VERSION.equalsIgnoreCase(arg)) {
					amComponentVersion = getValue(arg, i);
				}
			}
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			System.err.println(USAGE);
			System.exit(1);
		}
	}

	private String getValue(String arg, Iterator<String> i) {
		if (i.hasNext()) {
			return i.next();
		}
		// Reached when an option is the last argument, for example "-amp" with nothing after it.
		// parseArguments catches this, prints the message and usage, and exits.
		throw new IllegalArgumentException("No value for option: " + arg);
	}

	private Boolean getValueAsBoolean(String arg, Iterator<String> i) {
		// Any value other than "true" (in any case) becomes false, so "-ami yes" stores false
		// rather than failing.
		return "true".equalsIgnoreCase(getValue(arg, i));
	}

	private Integer getValueAsInteger(String arg, Iterator<String> i) {
		String value = getValue(arg, i);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// Wrapping the NumberFormatException lets parseArguments' single catch handle it.
			// "-amp abc" therefore prints "Illegal numeric value 'abc' for option: -amp" and exits
			// with 1.
			throw new IllegalArgumentException("Illegal numeric value '" + value + "' for option: " + arg, e);
		}
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "By design")
	private String buildConfiguration() {
		StringBuilder sb = new StringBuilder();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<PassPortIntegrationDefaults>\n");

		if (serverHostNames != null) {
			appendElement(sb, PassPortIntegrationConfiguration.SERVER_HOST_NAMES, serverHostNames);
		}
		if (isAmIntegrated != null) {
			appendElement(sb, PassPortIntegrationConfiguration.IS_AM_INTEGRATED, isAmIntegrated);
		}
		if (sharedSecret != null) {
			String encryptedSharedSecret = null;
			try {
				InstallerUtil installerUtil = InstallerUtil.getInstance();
				String temporary = installerUtil.encrypt(sharedSecret, true);
				// Line separators are stripped so the encrypted value is one line of element text.
				// The configuration later trims that text and passes it to InstallerUtil.decrypt
				// in getDecryptedSharedSecret.
				encryptedSharedSecret = temporary.replace(System.getProperty("line.separator"), "");
			} catch (Exception e) {
				System.err.println("Unable to encrypt shared secret: " + e.getMessage());
				// Exiting here means no file is written at all when encryption fails.
				System.exit(1);
			}
			appendElement(sb, PassPortIntegrationConfiguration.SHARED_SECRET, encryptedSharedSecret);
		}
		if (isSSOIntegrated != null) {
			appendElement(sb, PassPortIntegrationConfiguration.IS_SSO_INTEGRATED, isSSOIntegrated);
		}
		if (amPort != null) {
			appendElement(sb, PassPortIntegrationConfiguration.AM_PORT, amPort);
		}
		if (amComponentGroup != null) {
			appendElement(sb, PassPortIntegrationConfiguration.AM_COMPONENT_GROUP, amComponentGroup);
		}
		if (amComponentName != null) {
			appendElement(sb, PassPortIntegrationConfiguration.AM_COMPONENT_NAME, amComponentName);
		}
		if (amComponentId != null) {
			appendElement(sb, PassPortIntegrationConfiguration.AM_COMPONENT_ID, amComponentId);
		}
		if (amComponentVersion != null) {
			appendElement(sb, PassPortIntegrationConfiguration.AM_COMPONENT_VERSION, amComponentVersion);
		}

		sb.append("</PassPortIntegrationDefaults>\n");

		return sb.toString();
	}

	/**
	 * Appends a new element named name to sb.
	 * 
	 * @param sb
	 *            StringBuilder to append to
	 * @param name
	 *            the name of the element to be appended
	 * @param value
	 *            the value of the element
	 */
	private void appendElement(StringBuilder sb, String name, Object value) {
		sb.append("    <").append(name).append(">\n");
		// The value sits on its own indented line. This padding is harmless because the
		// configuration loader trims element text before comparing or storing it.
		sb.append("        ").append(escapeXml(String.valueOf(value))).append('\n');
		sb.append("    </").append(name).append(">\n");
	}

	private static String escapeXml(String text) {
		// "&" is replaced first so the ampersands inside "&lt;" and "&gt;" are not escaped again.
		// For example, "a<b&c" becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// Write output to passportintegrationdefaults.xml
	private void writeConfiguration(String configuration) {
		// Any existing defaults file is overwritten. The path comes from the cyclone.confDir
		// system property, or "../conf/" when that property is unset.
		File file = new File(PassPortIntegrationConfiguration.DEFAULTS_CONFIG_PATH);
		OutputStreamWriter fw = null;
		try {
			fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			fw.write(configuration);
			fw.close();
		} catch (IOException e) {
			// A write failure is only reported on standard error; the method returns normally and
			// the process does not set a failing exit status.
			System.err.println("Error writing configuration to " + file.getPath() + ":" + e);
		} finally {
			IoUtil.close(fw);
		}
	}
}
