package com.elronor.common.system;

import com.dalrolia.common.plugin.PluginManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * This class is the list of default system properties.  The static part of
 * this class builds a TreeMap of properties and their default values.
 *
 * When adding a new SystemProperty to the default list, a corresponding
 * "_DEFAULT_VALUE" needs to be added.  Postfixes such as "_INT" "_BOOLEAN"
 * "_STRING" can be added to the end of the "_DEFAULT_VALUE" tags.
 *
 */
public class SystemPropertyDefaults
{
    public static final String UI_CONFIGURABLE_SUFFIX = "_UI_CONFIGURABLE";
    public static final String SYSTEM_PROPERTY_PLUGIN_NAME = "SystemPropertyPlugin";
    /**
     * This must stay above the static block. Static initializers run in textual order, so placed
     * later this null would overwrite the built instance.
     */
    private static SystemPropertyDefaults defaultSysProps = null;
    private static final Logger logger = Logger.getLogger(SystemPropertyDefaults.class);
    private TreeMap<String, String> properties;
    private TreeMap<String, String> uiConfigurableProperties;

    /**
     * Never null once the class is loaded, because the static block below builds it.
     */
    public static SystemPropertyDefaults getInstance()
    {
        return defaultSysProps;
    }

    static
    {
        defaultSysProps = new SystemPropertyDefaults();
        defaultSysProps.initialize();
    }

    private void initialize()
	{
		// Ordering ignores case, so "Foo" and "foo" are one key in the result maps. Lookups ignore
		// case, and names that differ only in case keep a single entry whose value comes from the
		// last put.
		class comp implements Comparator
		{
			public int compare(Object a, Object b)
			{
				return ((String) a).toLowerCase().compareTo(((String) b).toLowerCase());
			}
		}

		properties = new TreeMap<String, String>(new comp());
        uiConfigurableProperties =  new TreeMap<String, String>(new comp());
        // These suffixes are tried in this order after the bare "_DEFAULT_VALUE" key, and the
        // first match wins.
        String[] types = { "_BOOLEAN", "_INT", "_LONG", "_FLOAT", "_DOUBLE", "_STRING" };
		String thePropDefaultValueKey = null;
		String defaultValueTag = "_DEFAULT_VALUE";
		try
		{
            ArrayList<Class> propertyClasses = new ArrayList<Class>();

			// Keyed by field name, case-sensitive. Each value is the field's own String value.
			TreeMap allKeys = new TreeMap();
            TreeMap allUIKeys = new TreeMap();
			TreeMap allKeysValues = new TreeMap();

			Class defaultClass = Class.forName("com.elronor.common.system.SystemPropertyNames");
            propertyClasses.add(defaultClass);

            // Every class in the list after this call is scanned in list order. A field name seen
            // again replaces the earlier value.
            PluginManager.getInstance().executePlugins(SYSTEM_PROPERTY_PLUGIN_NAME, propertyClasses);


            for(Class propClass : propertyClasses)
            {
                Field[] fields = propClass.getDeclaredFields();
                for (Field aField : fields)
                {
                    try
                    {
                        String defaultValueFound = "";
                        String keyName = aField.getName();
                        boolean isUiConfigurable = keyName != null && keyName.endsWith(UI_CONFIGURABLE_SUFFIX);
                        // For a static field the argument is ignored. Every field is read as a
                        // String.
                        String keyValue = (String) aField.get(defaultValueFound);
                        // Checked before the UI suffix, so any name containing "_DEFAULT_VALUE" is
                        // a default value, whatever it ends with.
                        if((keyName != null) && (keyName.contains(defaultValueTag)) )
						{
                            allKeysValues.put(keyName, keyValue);
                        }
                        else if(isUiConfigurable)
                        {
                            allUIKeys.put(keyName, keyValue);
                        }
						else
						{
                            allKeys.put(keyName, keyValue);
                        }
				    }
				    catch(IllegalAccessException e)
				    {
					    logger.error("Could not get default System Property values");
					    logger.error(e.toString());
                        // log errors for field and continue
				    }
                }
            }

            Set set = allKeys.entrySet();
				Iterator i = set.iterator();
            while(i.hasNext())
				{
					Map.Entry me = (Map.Entry)i.next();

					String thePropertyKeyStaticName = (String) me.getKey();
                    String thePropertyName = (String) allKeys.get(thePropertyKeyStaticName);
                    // Example: field FOO looks up FOO_DEFAULT_VALUE, then
                    // FOO_DEFAULT_VALUE_BOOLEAN, FOO_DEFAULT_VALUE_INT and so on.
                    thePropDefaultValueKey = thePropertyKeyStaticName + defaultValueTag;
                    String thePropertyDefaultValue = (String) allKeysValues.get(thePropDefaultValueKey);
					if(thePropertyDefaultValue == null)
					{
						// try each type postfix if the value was not given without one
						for(int x=0; (x < types.length && thePropertyDefaultValue == null); x++)
						{
                            thePropertyDefaultValue = (String) allKeysValues.get(thePropDefaultValueKey+types[x]);
						}
					}
                    // The key is the field's value, the property name, not the field name. A
                    // property with no default found is stored with null.
                    properties.put(thePropertyName, thePropertyDefaultValue);
				
                    if (logger.isInfoEnabled())
                    {
                        logger.info("Default System Property: " + thePropertyName + " Value: " + thePropertyDefaultValue );
                    }
                }

            set = allUIKeys.entrySet();
				i = set.iterator();
            while(i.hasNext())
				{
                Map.Entry me = (Map.Entry) i.next();

                String thePropertyKeyStaticName = (String) me.getKey();
                String thePropertyName = (String) allUIKeys.get(thePropertyKeyStaticName);
                // Example: FOO_UI_CONFIGURABLE drops its suffix and looks up FOO_DEFAULT_VALUE and
                // its typed variants, sharing the default of FOO.
                thePropDefaultValueKey = thePropertyKeyStaticName.substring(0, thePropertyKeyStaticName.indexOf(UI_CONFIGURABLE_SUFFIX)) + defaultValueTag;
                String thePropertyDefaultValue = (String) allKeysValues.get(thePropDefaultValueKey);
                if(thePropertyDefaultValue == null)
                {
                    // try each type postfix if the value was not given without one
                    for(int x=0; (x < types.length && thePropertyDefaultValue == null); x++)
                    {
                        thePropertyDefaultValue = (String) allKeysValues.get(thePropDefaultValueKey+types[x]);
                    }
                }
                uiConfigurableProperties.put(thePropertyName, thePropertyDefaultValue);
                if (logger.isInfoEnabled())
                {
                    logger.info("Default UI configurable System Property: " + thePropertyName + " Value: " + thePropertyDefaultValue );
                }
            }
        }
        catch(ClassNotFoundException e)
		{
			// If the names class is missing, both maps stay empty. Other exceptions escape the
			// static initializer and the class fails to load.
			logger.error("Could not find class SystemPropertyNames");
			logger.error(e.toString());
        }
    }

    /**
     * Returns the map of all default system properties names (keys) and default values.
     * @return TreeMap where the keys are strings and values strings
     */
    public TreeMap<String, String> getDefaultPropertiesMap()
    {
        // Returns the live map, not a copy, so changes made by a caller are seen by every user.
        return properties;
    }

    /**
     * Gets a default system property value by the given name from the loaded system properties
     * @param key  System property name to grab the value for and return
     * @return  String representing the value of the system property
     */
    public String getPropertyByKey(String key)
    {
        // The comparator makes this lookup ignore case.
        return properties.get(key);
    }

    /**
     * Returns the default System Properties as string values from the already initialized properties.
     * NOTE:  This does not return a new Collection.  It returns the values that have already been loaded
     * into this object on initilaization.
     * @return An initialized Collection object with all of the default system properties in it.
     */
    public Collection<String> getAllDefaultSystemProperties()
    {
        // A live view backed by the map, ordered by property name ignoring case.
        return properties.values();
    }

    /**
     * Returns if the system property name given is a default system property in the map of values
     * @param name System property name
     * @return true if this system property value is contained in the default list of system properties
     *         false if this system property isn't a default value
     */
    public boolean isADefault(String name)
    {
        return properties.containsKey(name);
    }

    /**
     * Returns the map of all default system properties names (keys) and default values for the UI configurable system properties
     * @return TreeMap where the keys are strings and values strings
     */
    public TreeMap<String, String> getDefaultUIConfigurablePropertiesMap()
    {
        // Live map, as with getDefaultPropertiesMap.
        return uiConfigurableProperties;
    }

    /**
     * Gets a default system property value by the given name from the loaded UI configurable system properties
     * @param key  System property name to grab the value for and return
     * @return  String representing the value of the system property
     */
    public String getUiConfigurablePropertyByKey(String key)
    {
        return uiConfigurableProperties.get(key);
    }

    /**
     * Returns the default UI configurable System Properties as string values from the already initialized properties.
     * NOTE:  This does not return a new Collection.  It returns the values that have already been loaded
     * into this object on initilaization.
     * @return An initialized Collection object with all of the default system properties in it.
     */
    public Collection<String> getAllUIConfigurableSystemProperties()
    {
        return uiConfigurableProperties.values();
    }

    /**
     * Returns if the system property name given is a UI configurable default system property in the map of values
     * @param name System property name
     * @return true if this system property value is contained in the default list of system properties
     *         false if this system property isn't a default value
     */
    public boolean isADefaultUIConfigurable(String name)
    {
        return uiConfigurableProperties.containsKey(name);
    }

}
