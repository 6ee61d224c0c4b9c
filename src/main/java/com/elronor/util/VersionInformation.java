package com.elronor.util;

import com.dalrolia.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * This class handles all of the gory details of accessing version information
 * in jar files needed by WebTrader.         <BR>
 *
 **/
public class VersionInformation {

	/**
	 * Relative path, resolved by File against the process working directory rather than the
	 * location of this class. It is used only when a jar is not found as a classpath resource.
	 */
	private static final String DEFAULT_JARS_LOCATION = ".." + File.separatorChar + "jars";

    // --------------------------------------------------
    // CONSTANTS
    // --------------------------------------------------

    // The name of the Version Properties file
    private static final String VERSION_FILE = "version.properties";

    // The names of all jar files containing VERSION_FILE
    private static final String[] JAR_FILES = { "haboob.jar", "txm.jar", "submit2tx.jar", "csos.jar", "pedigree.jar", "txtoolkit.jar" };

	// Class logger
    private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(VersionInformation.class.getName());

    // Cached version of the VersionInformation object for re-use and caching
    private static VersionInformation instance = null;

    // --------------------------------------------------
    // INSTANCE CLASS VARIABLES
    // --------------------------------------------------
    private HashMap<String, Properties> versionProperties;

    /**
     * Instantiates the VersionInformation object.
     *
     **/
    private VersionInformation() {
        // Every jar is read once, here. Later lookups only hit the map, so a rebuilt jar is seen
        // only after resetInstance.
        loadAllVersionProperties();
    }

    /**
     * Retrieve Version properties from the specified JAR filename.
     * <p>
     * The same properties could be retrieved by looping through
     * getVersionProperties().
     * <p>
     * The JAR file name must match an element in JAR_FILES.
     * @param jarFileName   Name of the jar file to return version information for.
     * @return Properties object containing the version information
     **/
    public Properties getVersionProperties(String jarFileName) {
        // Null when the name is not in JAR_FILES, or when that jar or its version.properties could
        // not be read.
        return versionProperties.get(jarFileName);
    }

    /**
     * Return all loaded version info as a HashMap -- JAR file name pointing to Properties containing the version info
     * @return HashMap of all version properties.
     **/
    public HashMap getVersionProperties() { return versionProperties; }

    /**
     * Loads all version properties into memory for easy retrieval.
     **/
    private void loadAllVersionProperties() {

		// Loop through the array and read the version properties
		// for each element
		versionProperties = new HashMap<String, Properties>(JAR_FILES.length);
		// A jar that cannot be read is left out of the map entirely, so the map may hold fewer
		// entries than JAR_FILES.
		for (String jarFile : JAR_FILES) {
			Properties props = readVersionProperties(jarFile);
			if (null != props) {
		        versionProperties.put(jarFile, props);
		    }
		}
    }

    /**
     * Retrieve the VersionProperties for the passed jar file.
     * @param jarFileName   Name of the jar to read Version info from
     **/
    private Properties readVersionProperties(String jarFileName) {

        // Retrieve a JarFile object for the passed JAR file name
        JarFile jarFile = getJarFile(jarFileName);
        // Neither the classpath nor the default jars directory yielded the jar.
        if( jarFile == null ) return null;

		// Initialize variables
		InputStream		is = null;
		Properties		props = null;

		// Retrieve the version.properties file from the JAR file
		try {

			// Retrieve the file from the jar file
			is = jarFile.getInputStream(new ZipEntry(VERSION_FILE));

			// Check for file existence
	        if( is == null ) {
	            // JarFile.getInputStream returns null, not an exception, when the entry is absent
	            // from the jar.
	            logger.warn("Unable to load " + VERSION_FILE + " from " + jarFileName);
	        	return null;
			}

	        // Load the file from the stream
	        props = new Properties();
	        // Properties.load(InputStream) reads the file as ISO 8859-1.
	        props.load(is);

	        // Verify contents of properties
	        verify(props, jarFile.getName());

	    } catch(IOException e) {
	        logger.warn("Unable to load " + VERSION_FILE + " from " + jarFileName + " - " + e.toString());
        	return null;
	    } finally {
	        // Runs on every exit from the try, including both early returns.
	        closeIfOpen(is);
	        try {
	            jarFile.close();
	        } catch(IOException e) {
	            logger.warn("Error closing " + jarFileName + " - " + e.toString());
	        }
	    }

        return( props );
    }

    /**
     * Reads the main attributes of the MANIFEST.MF file of the jar this class was loaded from.
     * @return  properties from the manifest, or null if this class was not loaded from a jar
     */
    private Properties readOwnVersion() {
        try {
            Class clazz = VersionInformation.class;
            String className = clazz.getSimpleName() + ".class";
            // getResource with a bare simple name resolves relative to this class's package, so
            // the URL points at this class file itself.
            String classPath = clazz.getResource(className).toString();
            // We're not loading this from a jar, don't try to read an manifest later on
            if (classPath.startsWith("jar") == false) return null;
            // For jar:file:/app/util.jar!/com/elronor/util/VersionInformation.class this
            // keeps jar:file:/app/util.jar! and appends the manifest path, giving
            // jar:file:/app/util.jar!/META-INF/MANIFEST.MF.
            String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
            Manifest manifest = new Manifest(new URL(manifestPath).openStream());
            Attributes attr = manifest.getMainAttributes();

            Properties props = new Properties();
            for (Map.Entry<Object, Object> entry : attr.entrySet()) {
                // Attribute keys are Attributes.Name objects. toString gives the header name, so
                // the keys work with getProperty.
                props.put(entry.getKey().toString(), entry.getValue());
            }
            return props;
        } catch (MalformedURLException e) {
            logger.warn("Unable to load " + VERSION_FILE + " from Utilities " + e.toString());
            return null;
        } catch (IOException e) {
            logger.warn("Unable to load " + VERSION_FILE + " from Utilities " + e.toString());
            return null;
        }
    }

	// Verify that properties object contains appropriate information
    private void verify(Properties props, String jarName){
        // Check to make sure component is present.  If properties object
        // is missing the component, set it and log warning
		String propName = "Component";
		// Each of the three keys is set to "(unknown)" when missing or blank, so the formatters
		// never print null for a readable version.properties. The stored Properties are changed in
		// place.
		String component = props.getProperty(propName);
		if(StringUtil.isNullEmptyOrBlank(component)){
            logger.warn("\"" + propName + "\" property missing from " + jarName);
			props.put( propName, "(unknown)" );
		}

        // Check to make sure version is present.  If properties object
        // is missing the version, set it and log warning
		propName = "Version";
		String version = props.getProperty(propName);
		if(StringUtil.isNullEmptyOrBlank(version)){
            logger.warn("\"" + propName + "\" property missing from " + jarName);
			props.put( propName, "(unknown)" );
		}

        // Check to make sure BuildNumber is present.  If properties object
        // is missing the BuildNumber, set it and log warning
		propName = "BuildNumber";
		String build = props.getProperty(propName);
		if(StringUtil.isNullEmptyOrBlank(build)){
            logger.warn("\"" + propName + "\" property missing from " + jarName);
			props.put( propName, "(unknown)" );
		}
    }

    /**
     * Retrieve a JarFile object for the passed JAR file name.
     * If the jar is not on the classpath, it is looked up in the default jars location.
     * @param jarFileName   The name of the jar file to retrieve.
     * @return JarFile the jar file object
     **/
    private JarFile getJarFile(String jarFileName) {

		// Get the contextLoader
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The context class loader may be null on threads that never had one set.
        if (loader == null) {
            loader = getClass().getClassLoader();
        }

        // Trap exceptions
    	JarFile jarFile = null;
    	try {
			// Get a resource object for the passed JAR file
			URL url = loader.getResource(jarFileName);
			// Not a classpath resource, so fall back to DEFAULT_JARS_LOCATION.
			if(url == null) {
                // if the jar file is not on the classpath, try to pull it from a default location
                logger.debug("Jar file not present in classpath: " + jarFileName);
                return getJarFromDirectory(jarFileName, DEFAULT_JARS_LOCATION);
			}

			// Get a jar file object from the URL
			try {
				jarFile = new JarFile(new File(url.toURI().getSchemeSpecificPart()));
			} catch(URISyntaxException e) {
				jarFile = new JarFile(new File(url.getPath()));
			}

		} catch(IOException e) {
			// Log errors
            logger.warn("Unable to read jar file: " + jarFileName + " - " + e.toString());
		}

		return(jarFile);
    }

    /**
     * Retrieves a jar from the given directory
     * @param jarFileName   name of the jar file
     * @param jarsLocation  directory containing the jar
     * @return the jar file, or null if it cannot be read
     */
    private JarFile getJarFromDirectory(String jarFileName, String jarsLocation) {
        // Also null when the file is unreadable or cannot be opened as a jar. Either failure is
        // logged only at debug level.
        if (null == jarFileName) return null;
        File file = new File(jarsLocation, jarFileName);
        try{
            if (file.canRead()) {
                return new JarFile(file);
            }
        } catch(Exception e){
            logger.debug("Failed to get jar from " + file.toString(), e);
            return null;
        }
        logger.debug("Failed to get jar from " + file.toString());
        return null;
    }

    /**
     * Returns a Version object of the current Version of WebTrader.
     * @return A Version object of WebTrader's version, or null if no version information was found.
     **/
    public static VersionComparator getMyVersion() {
        // JAR_FILES[0] is treated as the WebTrader jar here and in getWebTraderVersion, so the
        // order of JAR_FILES matters.
        Properties prop = getInstance().getVersionProperties(JAR_FILES[0]);
        if(prop == null) {
            logger.error("Unable to find " + VERSION_FILE + " in " + JAR_FILES[0]
                + " file, be sure the JARs are built properly and included in your classpath.");
            return null;
        } else {
            return(new VersionComparator(prop));
        }
    }

	/**
	 * Get and format the WebTrader version at the requested level of detail
	 * @return the desired String
	 **/
	public static String getVersion(int vc_superRelease) {
        String superMajorMinor; // common prefix String
        String result;  // the return result

        VersionComparator vc = getMyVersion();
        if (vc == null) return null;
        // common values we will need in every output string
        superMajorMinor = vc.getSuper() + "." + vc.getMajor() + "." + vc.getMinor();

        // With parts S.M.m, branch B and build N: 1 gives S.M.m, 2 gives S.M.m.B, 3 gives
        // S.M.m.B.N, 4 adds the component, 5 gives S.M.m.N, 6 gives S.M.m.B.sp1.N and 7 gives
        // S.M.m.B.sp1.sp2.N. Any other value returns vc.toString().
        if (vc_superRelease == 1) {
            result = superMajorMinor;
        } else if (vc_superRelease == 2) {
            result = superMajorMinor + "." + vc.getBranch();
        } else if (vc_superRelease == 3) {
            result = superMajorMinor + "." + vc.getBranch() + "." + vc.getBuild();
        } else if (vc_superRelease == 4) {
            result = superMajorMinor + "." + vc.getBranch() + "." + vc.getBuild() + "." + vc.getComponent();
        } else if (vc_superRelease == 5) {
            result = superMajorMinor + "." + vc.getBuild();
        } else if (vc_superRelease == 6) {
            result = superMajorMinor + "." + vc.getBranch() + "." + vc.getServicepack1() + "." + vc.getBuild();
        } else if (vc_superRelease == 7) {
            result = superMajorMinor + "." + vc.getBranch() + "." + vc.getServicepack1() + "." + vc.getServicepack2() + "." + vc.getBuild();
        } else {
            result = vc.toString();
        }

        return (result);

    }

    /**
     * Logs all of the version information
     **/
    public void logVersionInfo() {
        logger.info("Version: " + this.toString());
    }

    /**
     * Returns a String representation of the version information that will be
     * completely in a single line of text.  Calling this method means you don't have to know what
     * components make up WebTrader, or worry about updating it when the jar files change.  It
     * loops through all of the registered jar files and retrieves the Version properties.
     * <p>
     * The string representation returned will have the following format:
     * <p> componentA=version (b#), componentB=version (b##)
     * <p>If there is no version information for one of the jars, it will omit that part of the string.
     *
     * @return single line version information for all of WebTrader
     **/
    public String toString() {

        StringBuilder sb = new StringBuilder();

        // Get all of the version properties
        Iterator it = this.getVersionProperties().entrySet().iterator();
        // Entries come in HashMap order, not JAR_FILES order. i counts entries seen, so every
        // entry after the first is preceded by ", ".
        int i = 1;
        while (it.hasNext()) {

            Map.Entry mapEntry = (Map.Entry) it.next();
            String jarName = (String) mapEntry.getKey();
            logger.debug("Getting toString() information for jar file: " + jarName);
            Properties props = (Properties) mapEntry.getValue();

            // If this properties object is not available, just skip it.
            if (null == props) {
                logger.debug("Unable to retrieve version information for: " + jarName);
                i++;
                continue;
            }

            // Add the name of this component to the string, preceded by comma if necessary
            String preComma = i > 1 ? ", " : "";
            // For two jars this builds, for example, A=1.2 (b45), B=3.0 (b7).
            sb.append(preComma);
            sb.append(props.getProperty("Component"));
            sb.append("=");
            sb.append(props.getProperty("Version"));
            sb.append(" (b");
            sb.append(props.getProperty("BuildNumber"));
            sb.append(")");
            i++;
        }
        return sb.toString();

    }

    /**
     * Returns a String representation of the version information for a single
     * component.
     * <p> The component will be specified by passing in the name of the jar file
     * for that component, e.g. pedigree.jar
     *
     * @param componentKey key for the component for which we'd like version information
     * @return a single-line String representation of the component's version information
     **/
    public String getComponentVersion(String componentKey) {

        StringBuilder sb = new StringBuilder();

        // get the version properties for the given component
        Properties props = getVersionProperties(componentKey);
        // An unknown key yields "nosuch.jar: no version information" rather than null.
        if (null == props) {
            logger.debug("Unable to retrieve version information for: " + componentKey);
            sb.append(componentKey);
            sb.append(": no version information");
            return sb.toString();
        }

        // For example: X: 1.2   (pedigree.jar b45).
        sb.append(props.getProperty("Component"));
        sb.append(": ");
        sb.append(props.getProperty("Version"));
        sb.append("   (");
        sb.append(componentKey);
        sb.append(" b");
        sb.append(props.getProperty("BuildNumber"));
        sb.append(")");
        return sb.toString();
    }

    /**
     * Returns a String representation of the version information of the WebTrader war file.
     *
     * @return a single-line String representation of the WebTrader's version information
     **/
    public String getWebTraderVersion() {

        StringBuilder sb = new StringBuilder();

        // get the version properties for web trader
        String jarName = JAR_FILES[0];
        logger.debug("Getting toString() information for jar file: " + jarName);
        Properties props =  getVersionProperties(jarName);
        if( null == props ) {
            logger.debug("Unable to retrieve version information for: " + jarName);
            // Unlike getComponentVersion, a missing entry gives null here, so callers must check.
            return null;
        }

        sb.append("WebTrader: ");
        sb.append(props.getProperty("Version"));
        sb.append("  (b");
        sb.append(props.getProperty("BuildNumber"));
        sb.append(")");

        return sb.toString();
    }

    /**
     * Check if the given InputStream is open, if it is then close it.
     * @param is
     */
    private void closeIfOpen(InputStream is) {
        if( is != null ) {
            try {
                is.close();
            } catch(IOException e) {
                logger.warn("Error closing " + VERSION_FILE + " - " + e.toString());
            }
        }
    }

    /**
     * main method allows testing of version information from command line.
     * @param args not used
     **/
    public static void main( String[] args ) {

        System.out.println( "Version information for registered jar files:" );
        HashMap propertiesMap = VersionInformation.getInstance().getVersionProperties();
        Properties props;

        Map.Entry entry;
        for (Object o : propertiesMap.entrySet()) {
            entry = (Map.Entry) o;
            System.out.println("***** " + entry.getKey());
            props = (Properties) entry.getValue();
            Enumeration en = props.propertyNames();
            String key;
            while (en.hasMoreElements()) {
                key = (String)en.nextElement();
                System.out.println( key + ":  " + props.get(key) );
            }
        }
    }

    /**
     * Return a static instance of the version file, should only load it one time since it doesn't change.
     * @return  an instance of the version info
     **/
    public static synchronized VersionInformation getInstance() {
        // Synchronized so that concurrent first callers build only one instance.
        if( instance == null ) instance = new VersionInformation();
        return( instance );
    }

    /**
     * Reset the instance to null, this forces it to be reloaded the next time getInstance
     * is called.
     */
    public static synchronized void resetInstance() {
        // Callers already holding the old instance keep its data. Only later getInstance calls
        // read the jars again.
        if ( instance != null ) instance = null;
    }
}
