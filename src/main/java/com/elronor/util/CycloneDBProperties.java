package com.elronor.util;

import com.elronor.util.io.IoUtil;
import com.fortify.annotations.FortifyNotPassword;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * CycloneDBProperties is a utility that manages reading the database
 * properties file (cyclone.db.properties). That file contains the
 * driver, url, user name and password of the database for each section.
 */
public class CycloneDBProperties
{
	/**
	 * Tried first as a file path relative to the working directory, then as a class path resource.
	 */
	private static final String DEFAULT_FILENAME = "cyclone.db.properties";

	/**
	 * Keys have the form "db.<section>" for the tag and "db.<section>.<tag>.driver" (and .url,
	 * .user, .password) for the values.
	 */
	private static final String PREFIX = "db.";
    private static final String DRIVER   = ".driver";
    private static final String URL      = ".url";
    private static final String USERNAME = ".user";

    /**
     * Marks this constant as a key suffix, not a password value.
     */
    @FortifyNotPassword
    private static final String PASSWORD = ".password";

    private Properties _props;

    /**
     * Holds the four values as they were read when getDBProps was called. There are no setters.
     */
    public static class DBProps
    {
        String _driver;
        String _url;
        String _username;
        String _password;

        /**
         * Constructor for the <code>DBProps</code> object.
         *
         * @param  driver   The database driver.
         * @param  url      The database url.
         * @param  username The database user name.
         * @param  password The database password.
         */
        DBProps(String driver, String url, String username, String password)
        {
            _driver   = driver;
            _url      = url;
            _username = username;
            _password = password;
        }

        /**
         * Method getDriver -- returns the database driver.
         *
         * @return The database driver.
         */
        public String getDriver()
        {
            return _driver;
        }

        /**
         * Method getURL -- returns the database url.
         *
         * @return The database url.
         */
        public String getURL()
        {
            return _url;
        }

        /**
         * Method getUsername -- returns the database user name.
         *
         * @return The database user name.
         */
        public String getUsername()
        {
            return _username;
        }

        /**
         * Method getPassword -- returns the database password.
         *
         * @return The database password.
         */
        public String getPassword()
        {
            return _password;
        }
    }

    /**
     * Constructor for the <code>CycloneDBProperties</code> object, reading the default file.
     *
     * @throws IOException if the properties file cannot be read.
     */
    public CycloneDBProperties() throws IOException
    {
    	openPropertiesFile(DEFAULT_FILENAME);
    }

    /**
     * Constructor for the <code>CycloneDBProperties</code> object.
     *
     * @param  filename The name of the properties file, or null for the default file.
     * @throws IOException if the properties file cannot be read.
     */
    public CycloneDBProperties(String filename) throws IOException
    {
    	// null selects the default file, the same as the no-argument constructor.
    	if (filename == null) {
    		openPropertiesFile(DEFAULT_FILENAME);
    	}
    	else {
    		openPropertiesFile(filename);
    	}
    }

    /**
     * Method CycloneDBProperties() -- constructor
     *
     * Allows the CycloneDBProperties class to be constructed with a pre-existing
     * Properties obkect.
     *
     * @param   properties  The Properties object to be parsed for Cyclone Database
     *          Property information.
     * @throws  IllegalArgumentException  if properties param is null.
     * @see #CycloneDBProperties(String)
     * @see #openPropertiesFile(String)
     */
    public CycloneDBProperties(Properties properties)
    {
        if (properties == null) {
        	throw new IllegalArgumentException("null passed to CycloneDBProperties constructor");
        }
        // The given object is kept, not copied, so later changes to it are seen by every getter.
        _props = properties;
    }

    /**
     * Method getDatabaseTag -- parses for the  database identifying tag
     * associated with the given section argument.
     *
     * @param    section The section to be parsed for the database tag.
     * @return   <code>String</code> containing value of the tag or <b>null</b> if not
     *           found.
     * @see      #getDBProps(String)
     * @see      #getDriver(String)
     * @see      #getURL(String)
     * @see      #getUsername(String)
     * @see      #getPassword(String)
     */
    public String getDatabaseTag(String section)
    {
        // Example: section "main" reads the key "db.main", whose value is the tag used in the
        // other keys. Returns null if the key is absent.
        return _props.getProperty(PREFIX + section);
    }

    /**
     * Method getDBProps -- returns the complete set of database properties
     * associated with the section.
     *
     * @param    section The section to be parsed for the database properties
     * @return   <code>DBProps</code> object containing the database configuration
     *           properties.
     * @see      #getDatabaseTag(String)
     * @see      #getDriver(String)
     * @see      #getURL(String)
     * @see      #getUsername(String)
     * @see      #getPassword(String)
     */
    public DBProps getDBProps(String section)
    {
        // Any of the four values may be null when its key is missing. No check is made here.
        return new DBProps(getDriver(section), getURL(section),
                           getUsername(section), getPassword(section));
    }

    /**
     * Method getDriver -- parses for the database driver property
     * associated with the given section argument.
     *
     * @param    section The section to be parsed for the database driver.
     * @return   <code>String</code> containing the database driver.
     * @see      #getDatabaseTag(String)
     * @see      #getDBProps(String)
     * @see      #getURL(String)
     * @see      #getUsername(String)
     * @see      #getPassword(String)
     */
    public String getDriver(String section)
    {
    	String databaseTag = getDatabaseTag(section);
    	// With section "main" and tag "oracle", this reads "db.main.oracle.driver".
    	return _props.getProperty(PREFIX + section + "." + databaseTag + DRIVER);
    }

    /**
     * Method getPassword -- parses for the database password property
     * associated with the given section argument.
     *
     * @param    section The section to be parsed for the password.
     * @return   <code>String</code> containing the database password.
     * @see      #getDatabaseTag(String)
     * @see      #getDBProps(String)
     * @see      #getDriver(String)
     * @see      #getURL(String)
     * @see      #getUsername(String)
     */
    public String getPassword(String section)
    {
    	String databaseTag = getDatabaseTag(section);
    	// Same pattern with the ".password" suffix, for example "db.main.oracle.password".
    	return _props.getProperty(PREFIX + section + "." + databaseTag + PASSWORD);
    }

    /**
     * Method getURL -- parses for the database url property
     * associated with the given section argument.
     *
     * @param    section The section to be parsed for the url.
     * @return   <code>String</code> containing the database url.
     * @see      #getDatabaseTag(String)
     * @see      #getDBProps(String)
     * @see      #getDriver(String)
     * @see      #getUsername(String)
     * @see      #getPassword(String)
     */
    public String getURL(String section)
    {
    	String databaseTag = getDatabaseTag(section);
    	return _props.getProperty(PREFIX + section + "." + databaseTag + URL);
    }

    /**
     * Method getUsername -- parses for the database username property
     * associated with the given section argument.
     *
     * @param    section The section to be parsed for the user name.
     * @return   <code>String</code> containing the database user name.
     * @see      #getDatabaseTag(String)
     * @see      #getDBProps(String)
     * @see      #getDriver(String)
     * @see      #getURL(String)
     * @see      #getPassword(String)
     */
    public String getUsername(String section)
    {
    	String databaseTag = getDatabaseTag(section);
    	return _props.getProperty(PREFIX + section + "." + databaseTag + USERNAME);
    }

    /**
     * Method openPropertiesFile -- handles the file load and parse into
     * a <code>Properties</code> object.  Falls back to the class path
     * when the file cannot be opened.
     *
     * @param  filename The name of the database properties file.
     * @throws IOException if neither the file nor the resource can be read.
     * @see    #CycloneDBProperties(String)
     */
    private void openPropertiesFile(String filename) throws IOException
    {
        InputStream in = null;

        try
        {
            // The file path is tried first, and only its failure leads to the class path lookup.
            try
            {
                in = new FileInputStream(filename);
            }
            catch (IOException e)
            {
                in = getClass().getClassLoader().getResourceAsStream(filename);

                // If the resource is also missing, the original file exception is rethrown.
                if (in == null)
                {
                    throw e;
                }
            }

            // Created only once a stream exists, so when neither source is found _props is left
            // unset and the constructor throws.
            _props = new Properties();
            _props.load(in);
        }
        finally
        {
            // Runs on both success and failure.
            IoUtil.close(in);
        }
    }
}
