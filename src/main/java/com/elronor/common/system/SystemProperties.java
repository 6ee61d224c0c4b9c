package com.elronor.common.system;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A utility class for setting, getting and removing system properties. This is different from a Java system property.
 */
public class SystemProperties {
	private static final Logger logger = Logger.getLogger(SystemProperties.class);

	/**
	 * Static utility only; the private constructor blocks instances.
	 */
	private SystemProperties() {
	}

	/**
	 * Gets a system property previously set via a call to <code>setValue</code>. String representations of simple object
	 * types (int, float, etc.) may be obtained.
	 * 
	 * @param propertyName the name of the system property.
	 * @return not <code>null</code>--value corresponding to <code>propertyName</code>.
	 * @exception com.elronor.common.system.PropertyNotFoundException if a system property for
	 * <code>propertyName</code> cannot be found.
	 * @see #setValue
	 * @see #getValueAsString(String)
	 * @see #getValueAsInteger(String)
	 * @see #getValueAsLong(String)
	 * @see #getValueAsFloat(String)
	 * @see #getValueAsDouble(String)
	 * @see #getValueAsBoolean(String)
	 */
	public static String getProp(String propertyName) throws PropertyNotFoundException {
		// Throws only when getProperty returns null; any stored text, even blank, is returned as
		// it is.
		String prop = getProperty(propertyName);

		if (prop == null) {
			throw new PropertyNotFoundException("System property not found: " + propertyName);
		}

		return prop;
	}

	/**
	 * Checks the System Properties cache for the value of the property attempting to get
	 * if it exists return otherwise persist that property to the system proprerties cache
	 * for later requests
	 * 
	 * @param propertyName
	 * @return the property value, or <code>null</code> if it is not set
	 */
	public static String getProperty(String propertyName) {
		// The cache is checked first. The marker "NoValueSet" records an earlier miss, so a stored
		// value equal to that marker also reads as null.
		String value = SystemPropertiesCache.getInstance().get(propertyName);
		if (value != null) {
			return (value.equals("NoValueSet")) ? null : value;
		}
		// On a cache miss the database is queried, and the result is cached whether found or not,
		// which spares the query on repeat lookups.
		LegacyQuery<SystemProperty> query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
				SystemProperty.class);
		query.appendEQ("propertyName", propertyName);
		SystemProperty prop = query.findOnly();

		if (prop != null) {
			SystemPropertiesCache.getInstance().put(propertyName, prop.getValueAsString());
			return prop.getValueAsString();
		}
		SystemPropertiesCache.getInstance().put(propertyName, "NoValueSet");
		return null;
	}

	/**
	 * Execute a query against SystemProperty Table for the named property
	 * 
	 * @param propertyName property to return when found
	 * @return the matching property, or <code>null</code> if none exists
	 */
	private static SystemProperty getSystemProperty(String propertyName) {
		// Unlike getProperty this skips the cache, so setValue and removeProperty work on the
		// stored entity itself.
		LegacyQuery<SystemProperty> query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
				SystemProperty.class);
		query.appendEQ("propertyName", propertyName);
		return query.findOnly();
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as a
	 * <code>String</code>. <i>NOTE: </i>Consider using the <code>getValueAsString</code> version of this method since it
	 * does not throw an exception.
	 * 
	 * @param propertyName the name of the system property.
	 * @return not <code>null</code>--the value corresponding to <code>propertyName</code>.
	 * @exception PropertyNotFoundException if a system property for <code>propertyName</code> cannot be found.
	 * @see #setValue
	 * @see #getValueAsString(String)
	 * @see #getValueAsString(String, String)
	 */
	public static String getString(String propertyName) throws PropertyNotFoundException {
		return SystemProperties.getProp(propertyName);
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as a
	 * <code>String</code>.
	 * 
	 * @param propertyName the name of the system property.
	 * @return the value corresponding to <code>propertyName</code> or <code>null</code> if the value could not be found
	 * or is not a <code>String</code>.
	 * @see #setValue
	 * @see #getValueAsString(String)
	 * @see #getValueAsString(String, String)
	 */
	public static String getValueAsString(String propertyName) {
		// Passes null as the default, so a missing property returns null.
		return getValueAsString(propertyName, null);
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as a
	 * <code>String</code>. This method returns <code>defaultValue</code> if a system property for
	 * <code>propertyName</code> cannot be found.
	 * 
	 * @param propertyName the name of the system property.
	 * @param defaultValue the default value.
	 * @return not <code>null</code>--the value corresponding to <code>propertyName</code> or
	 * <code>defaultValue</code>.
	 * @see #setValue
	 * @see #getValueAsString(String)
	 */
	public static String getValueAsString(String propertyName, String defaultValue) {
		String prop = getProperty(propertyName);

		// defaultValue, which may be null, is returned only when the property is missing.
		return (prop == null) ? defaultValue : prop;
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as an
	 * <code>int</code>.
	 * 
	 * @param propertyName the name of the system property.
	 * @return the value corresponding to <code>propertyName</code>.
	 * @exception PropertyNotFoundException if a system property for <code>propertyName</code> cannot be found.
	 * @exception InvalidPropertyException if the value of the system property is not an <code>int</code>.
	 * @see #setValue
	 * @see #getValueAsInteger(String)
	 * @see #getValueAsInteger(String, int)
	 */
	public static int getInt(String propertyName) throws PropertyNotFoundException, InvalidPropertyException {
		// A missing property throws PropertyNotFoundException before any parsing, and bad text
		// becomes InvalidPropertyException. For example "42" gives 42, while "4.2" throws.
		String propertyValue = getProp(propertyName);

		try {
			return Integer.parseInt(propertyValue);
		} catch (NumberFormatException e) {
			throw new InvalidPropertyException("System property cannot be converted to an int; name=" + propertyName
					+ ", value=" + propertyValue + "; " + e);
		}
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as an
	 * <code>Integer</code>. This is like <code>getInt</code> except an exception doesn't need to be handled.
	 * 
	 * @param propertyName the name of the system property.
	 * @return the value corresponding to <code>propertyName</code> or <code>-1</code> if a value could not be
	 * found or cannot be converted to an <code>int</code>.
	 * @see #setValue
	 * @see #getValueAsInteger(String, int)
	 */
	public static int getValueAsInteger(String propertyName) {
		// A stored -1 gives the same result as a missing or unparsable value here.
		return getValueAsInteger(propertyName, -1);
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as an
	 * <code>Integer</code>. This is like <code>getInt(String)</code> except an exception doesn't need to be handled.
	 * 
	 * @param propertyName the name of the system property.
	 * @param defaultValue the default value.
	 * @return the value corresponding to <code>propertyName</code> or <code>defaultValue</code>.
	 * @see #setValue
	 * @see #getValueAsInteger(String)
	 */
	public static int getValueAsInteger(String propertyName, int defaultValue) {
		String propertyValue = getProperty(propertyName);

		if (propertyValue == null) {
			return defaultValue;
		}

		// Unparsable text falls back to defaultValue without notice; "12abc" returns the default.
		try {
			return Integer.parseInt(propertyValue);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as a
	 * <code>long</code>.
	 * 
	 * @param propertyName the name of the system property.
	 * @return the value corresponding to <code>propertyName</code>.
	 * @exception PropertyNotFoundException if a system property for <code>propertyName</code> cannot be found.
	 * @exception InvalidPropertyException if the value of the system property is not a <code>long</code>.
	 * @see #setValue
	 * @see #getValueAsLong(String)
	 * @see #getValueAsLong(String, long)
	 */
	public static long getLong(String propertyName) throws PropertyNotFoundException, InvalidPropertyException {
		// Long.parseLong accepts no decimal point, so "10.0" throws InvalidPropertyException.
		String propertyValue = getProp(propertyName);

		try {
			return Long.parseLong(propertyValue);
		} catch (NumberFormatException e) {
			throw new InvalidPropertyException("System property cannot be converted to a long; name=" + propertyName
					+ ", value=" + propertyValue + "; " + e);
		}
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as a
	 * <code>Long</code>. This is like <code>getLong</code> except an exception doesn't need to be handled.
	 * 
	 * @param propertyName the name of the system property.
	 * @return the value corresponding to <code>propertyName</code> or <code>-1</code> if a value could not be
	 * found or cannot be converted to a <code>long</code>.
	 * @see #setValue
	 * @see #getValueAsLong(String, long)
	 */
	public static long getValueAsLong(String propertyName) {
		// As with getValueAsInteger, a stored -1 cannot be told apart from a missing value.
		return getValueAsLong(propertyName, -1L);
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as a
	 * <code>Long</code>. This is like <code>getLong(String)</code> except an exception doesn't need to be handled.
	 * 
	 * @param propertyName the name of the system property.
	 * @param defaultValue the default value.
	 * @return the value corresponding to <code>propertyName</code> or <code>defaultValue</code>.
	 * @see #setValue
	 * @see #getValueAsLong(String)
	 */
	public static long getValueAsLong(String propertyName, long defaultValue) {
		String propertyValue = getProperty(propertyName);

		if (propertyValue == null) {
			return defaultValue;
		}

		try {
			return Long.parseLong(propertyValue);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as a
	 * <code>float</code>.
	 * 
	 * @param propertyName the name of the System property.
	 * @return the value corresponding to <code>propertyName</code>.
	 * @exception PropertyNotFoundException if a system property for <code>propertyName</code> cannot be found.
	 * @exception InvalidPropertyException if the value of the system property is not a <code>float</code>.
	 * @see #setValue
	 * @see #getValueAsFloat(String)
	 * @see #getValueAsFloat(String, float)
	 */
	public static float getFloat(String propertyName) throws PropertyNotFoundException, InvalidPropertyException {
		String propertyValue = getProp(propertyName);

		try {
			// Float.parseFloat also accepts forms such as "1e3" and "NaN", not only plain
			// decimals.
			return Float.parseFloat(propertyValue);
		} catch (NumberFormatException e) {
			throw new InvalidPropertyException("System property cannot be converted to a float; name=" + propertyName
					+ ", value=" + propertyValue + "; " + e);
		}
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as a
	 * <code>Float</code>. This method is like <code>getFloat(String)</code> except an exception doesn't need to be
	 * handled.
	 * 
	 * @param propertyName the name of the system property.
	 * @return the value corresponding to <code>propertyName</code> or <code>-1.0F</code> if a value cannot be found or
	 * cannot be converted to a <code>float</code>.
	 * @see #setValue
	 * @see #getValueAsFloat(String, float)
	 */
	public static float getValueAsFloat(String propertyName) {
		// -1.0f also marks a missing value, so it cannot be told apart from a stored -1.
		return getValueAsFloat(propertyName, -1.0f);
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as a
	 * <code>Float</code>. This method is like <code>getFloat(String)</code> except an exception doesn't need to
	 * be handled.
	 * 
	 * @param propertyName the name of the system property.
	 * @param defaultValue the specified default value.
	 * @return the value corresponding to <code>propertyName</code> or <code>defaultValue</code>.
	 * @see #setValue
	 * @see #getValueAsFloat(String)
	 */
	public static float getValueAsFloat(String propertyName, float defaultValue) {
		String propertyValue = getProperty(propertyName);

		if (propertyValue == null) {
			return defaultValue;
		}

		try {
			return Float.parseFloat(propertyValue);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as a
	 * <code>double</code>.
	 * 
	 * @param propertyName the name of the system property.
	 * @return the value corresponding to <code>propertyName</code>.
	 * @exception PropertyNotFoundException if a system property for <code>propertyName</code> cannot be found.
	 * @exception InvalidPropertyException if the value of the system property is not a <code>double</code>.
	 * @see #setValue
	 * @see #getValueAsDouble(String)
	 * @see #getValueAsDouble(String, double)
	 */
	public static double getDouble(String propertyName) throws PropertyNotFoundException, InvalidPropertyException {
		String propertyValue = getProp(propertyName);

		try {
			return Double.parseDouble(propertyValue);
		} catch (NumberFormatException e) {
			throw new InvalidPropertyException("System property cannot be converted to a double; name=" + propertyName
					+ ", value=" + propertyValue + "; " + e);
		}
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as a
	 * <code>double</code>. This is like <code>getDouble(String)</code> except an exception doesn't need to be handled.
	 * 
	 * @param propertyName the name of the system property.
	 * @return the value corresponding to <code>propertyName</code> or <code>-1.0</code> if a value could not
	 * be found or cannot be converted to a <code>double</code>.
	 * @see #setValue
	 * @see #getValueAsDouble(String, double)
	 */
	public static double getValueAsDouble(String propertyName) {
		return getValueAsDouble(propertyName, -1.0);
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as a
	 * <code>double</code>. This is like <code>getDouble(String)</code> except an exception doesn't need to be
	 * handled.
	 * 
	 * @param propertyName the name of the system property.
	 * @param defaultValue the default value.
	 * @return the value corresponding to <code>propertyName</code> or <code>defaultValue</code>.
	 * @see #setValue
	 * @see #getValueAsDouble(String)
	 */
	public static double getValueAsDouble(String propertyName, double defaultValue) {
		String propertyValue = getProperty(propertyName);

		if (propertyValue == null) {
			return defaultValue;
		}

		try {
			// Double.parseDouble accepts "Infinity" and "NaN", and these come back as values, not
			// as the default.
			return Double.parseDouble(propertyValue);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as a
	 * <code>boolean</code>.
	 * 
	 * @param propertyName the name of the system property.
	 * @return the value corresponding to <code>propertyName</code>.
	 * @exception PropertyNotFoundException if a system property for <code>propertyName</code> cannot be found.
	 * @exception InvalidPropertyException if the value of the system property is not a <code>boolean</code>.
	 * @see #setValue
	 * @see #getValueAsBoolean(String)
	 * @see #getValueAsBoolean(String, boolean)
	 */
	public static boolean getBool(String propertyName) throws PropertyNotFoundException, InvalidPropertyException {
		String propertyValue = getProp(propertyName);

		// Accepts TRUE or YES in any case and exactly "1"; FALSE, NO and "0" give false. Anything
		// else, such as "2" or "on", throws.
		if (propertyValue.equalsIgnoreCase("TRUE") || propertyValue.equalsIgnoreCase("YES")
				|| propertyValue.equals("1")) {
			return true;
		} else if (propertyValue.equalsIgnoreCase("FALSE") || propertyValue.equalsIgnoreCase("NO")
				|| propertyValue.equals("0")) {
			return false;
		} else {
			throw new InvalidPropertyException("System property cannot be converted to a boolean; name=" + propertyName
					+ ", value=" + propertyValue);
		}
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as a
	 * <code>Boolean</code>. This is like <code>getBool</code> except an exception doesn't need to be handled.
	 * 
	 * @param propertyName the name of the system property.
	 * @return the value corresponding to <code>propertyName</code> or <code>false</code> if a value could
	 * not be found or cannot be converted to a <code>boolean</code>.
	 * @see #setValue
	 * @see #getValueAsBoolean(String, boolean)
	 */
	public static boolean getValueAsBoolean(String propertyName) {
		String propertyValue = getProperty(propertyName);

		// Anything that is not a true form gives false, so "2" and a missing property both read as
		// false.
		return (propertyValue != null)
				&& (propertyValue.equalsIgnoreCase("TRUE") || propertyValue.equalsIgnoreCase("YES") || propertyValue
						.equals("1"));
	}

	/**
	 * Gets the value for a specific system property previously set via a call to <code>setValue</code> as a
	 * <code>Boolean</code>. This is like <code>getBool(String)</code> except an exception doesn't need to be
	 * handled.
	 * 
	 * @param propertyName the name of the system property.
	 * @param defaultValue the default value.
	 * @return the value corresponding to <code>propertyName</code> or <code>defaultValue</code>.
	 * @see #setValue
	 * @see #getValueAsBoolean(String)
	 */
	public static boolean getValueAsBoolean(String propertyName, boolean defaultValue) {
		String propertyValue = getProperty(propertyName);

		if (propertyValue == null) {
			return defaultValue;
		}

		// Unlike the one-argument form, unrecognized text such as "maybe" returns defaultValue
		// rather than false.
		return (propertyValue.equalsIgnoreCase("TRUE") || propertyValue.equalsIgnoreCase("YES") || propertyValue
				.equals("1")) ? true : (propertyValue.equalsIgnoreCase("FALSE") || propertyValue
				.equalsIgnoreCase("NO") || propertyValue.equals("0")) ? false : defaultValue;
	}

	/**
	 * Sets a string argument to a system property.
	 * 
	 * @param propertyName the name of the system property.
	 * @param propertyValue the value assigned of the system property.
	 * @exception IllegalArgumentException if <code>propertyName</code> or <code>propertyValue</code> is
	 * <code>null</code>.
	 * @see #getProp
	 * @see #getValueAsString(String)
	 * @see #getValueAsInteger(String)
	 * @see #getValueAsLong(String)
	 * @see #getValueAsFloat(String)
	 * @see #getValueAsDouble(String)
	 * @see #getValueAsBoolean(String)
	 */
	public static void setValue(String propertyName, String propertyValue) throws IllegalArgumentException {
		// Null checks come before any database work, so a rejected call never opens a transaction.
		if (propertyName == null) {
			throw new IllegalArgumentException("System property name cannot be null");
		}

		if (propertyValue == null) {
			throw new IllegalArgumentException("Value for system property \"" + propertyName + "\" cannot be null");
		}
		EntityManager entityManager = null;
		boolean isNewManager = false;
		try {
			// The cached or stored value decides the path: an absent property is inserted under a
			// token, and an existing one is updated.
			String propValue = getProperty(propertyName);
			if (propValue == null) {
				// A fresh entity manager owns the insert transaction; isNewManager marks it for
				// closing in finally.
				entityManager = PersistenceUtil.createEntityManager();
				isNewManager = true;

				entityManager.getTransaction().begin();
				// The token is requested inside the open transaction and tied to it through the
				// handle; the recheck below relies on this order.
				TokenManager.getInstance().getToken(propertyName, new KodoTransactionHandle(entityManager));
				// after the token has been received, we need to recheck the
				// value, someone else
				// might have started a transaction before this one with a
				// valid
				// value
				SystemProperty current = getSystemProperty(propertyName);
				propValue = (current == null) ? null : current.getValueAsString();
				if (propValue == null) {
					// create a new systemproperty object and persist it into
					// the db
					SystemProperty prop = new SystemProperty(propertyName, propertyValue);
					// persist joins the transaction begun on this new manager.
					entityManager.persist(prop);
				} else {
					// the object read after the token, so it is in the same
					// transaction as the token
					current.setValue(propertyValue);
				}
			} else {
				// load the object from its entity manager and set the value
				SystemProperty prop = getSystemProperty(propertyName);
				// The transaction is begun on the entity's own manager so that this manager
				// commits the change to prop.
				entityManager = PersistenceUtil.getEntityManager(prop);
				entityManager.getTransaction().begin();
				prop.setValue(propertyValue);
			}
			// A single commit covers both the insert path and the update path.
			entityManager.getTransaction().commit();
		} catch (Exception e) {
			// Failures are logged, not rethrown. The value is left out of the log when the name
			// contains "password" in any case.
			logger.error("Failed to Commit propertyName: " + propertyName);
			if (!StringUtils.containsIgnoreCase(propertyName, "password")) {
				logger.error("properValue: " + propertyValue);
			}
			logger.error(e.getMessage());
		} finally {
			// Close the entity manager only when it was created in this
			// method; an entity manager obtained from an existing property
			// is left open.
			if (entityManager != null && isNewManager) {
				entityManager.close();
			}
		}

	}

	/**
	 * Sets an <code>int</code> argument to a system property.
	 * 
	 * @param propertyName the name of the system property.
	 * @param propertyValue the value assigned of the system property.
	 * @exception IllegalArgumentException if <code>propertyName</code> is <code>null</code>.
	 * @see SystemProperties#getProp
	 */
	public static void setValue(String propertyName, int propertyValue) throws IllegalArgumentException {
		// Stored as decimal text, so getInt and getValueAsInteger read it back unchanged.
		setValue(propertyName, String.valueOf(propertyValue));
	}

	/**
	 * Sets a <code>long</code> argument to a system property.
	 * 
	 * @param propertyName the name of the System property.
	 * @param propertyValue the value assigned of the System property.
	 * @exception IllegalArgumentException if <code>propertyName</code> is <code>null</code>.
	 * @see SystemProperties#getProp
	 */
	public static void setValue(String propertyName, long propertyValue) throws IllegalArgumentException {
		setValue(propertyName, String.valueOf(propertyValue));
	}

	/**
	 * Sets a <code>float</code> argument to a system property.
	 * 
	 * @param propertyName the name of the system property.
	 * @param propertyValue the value assigned of the system property.
	 * @exception IllegalArgumentException if <code>propertyName</code> is <code>null</code>.
	 * @see SystemProperties#getProp
	 */
	public static void setValue(String propertyName, float propertyValue) throws IllegalArgumentException {
		// String.valueOf gives forms such as "1.5" or "1.0E10", and getFloat reads both.
		setValue(propertyName, String.valueOf(propertyValue));
	}

	/**
	 * Sets a <code>double</code> argument to a system property.
	 * 
	 * @param propertyName the name of the system property.
	 * @param propertyValue the value assigned of the system property.
	 * @exception IllegalArgumentException if <code>propertyName</code> is <code>null</code>.
	 * @see SystemProperties#getProp
	 */
	public static void setValue(String propertyName, double propertyValue) throws IllegalArgumentException {
		setValue(propertyName, String.valueOf(propertyValue));
	}

	/**
	 * Sets a <code>boolean</code> argument to a system property.
	 * 
	 * @param propertyName the name of the system property.
	 * @param propertyValue the value assigned of the system property.
	 * @exception IllegalArgumentException if <code>propertyName</code> is <code>null</code>.
	 * @see SystemProperties#getProp
	 */
	public static void setValue(String propertyName, boolean propertyValue) throws IllegalArgumentException {
		// Stored as "true" or "false", which every boolean reader here accepts.
		setValue(propertyName, String.valueOf(propertyValue));
	}

	/**
	 * Removes a system property.
	 * 
	 * @param propertyName the name of the system property to remove.
	 * @exception IllegalArgumentException if <code>propertyName</code> is <code>null</code>.
	 */
	public static void removeProperty(String propertyName) throws IllegalArgumentException {

		if (propertyName == null) {
			throw new IllegalArgumentException("Name of system property to remove cannot be null");
		}
		// The lookup happens before the transaction; for a missing property an empty transaction
		// is still begun and committed.
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		SystemProperty prop = getSystemProperty(propertyName);
		dsm.getTransaction().begin();
		if (prop != null) {
			dsm.remove(prop);
		}
		dsm.getTransaction().commit();
	}

	/**
	 * Get a list of all of the System Properties.
	 * 
	 * @return all the System Properties.
	 */
	public static Collection<SystemProperty> getAllProperties() {

		LegacyQuery<SystemProperty> query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
				SystemProperty.class);

		// Reads the database directly; the cache is neither consulted nor filled.
		return query.execute();
	}

	/**
	 * get a list of all system properties that start with the match string.
	 * 
	 * @param match the value to find.
	 * @return a collection of matching properties.
	 */
	public static Collection<SystemProperty> getAllPropertiesThatStartWith(String match) {
		LegacyQuery<SystemProperty> query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
				SystemProperty.class);

		// Matches names that begin with match, read straight from the database rather than the
		// cache.
		query.appendStartsWith("propertyName", match);
		return query.execute();
	}
}
