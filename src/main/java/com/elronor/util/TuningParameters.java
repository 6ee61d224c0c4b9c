package com.elronor.util;

import com.elronor.util.file.FileRegistry;
import com.elronor.util.file.FileWatchdog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stands in as the singleton for tuning parameters.
 *
 */
public class TuningParameters {
// ------------------------------ STATIC MEMBERS ------------------------------


    /** Logging */
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("com.elronor.util.TuningParameters");


    /** Singleton */
    private static TuningParameters ourInstance;
    private static final String tuneName = "tuning.properties";
    private static ConfigWatchdog configWatchdog;

    /**
     * Use this method to access the singleton instance
     *
     * @return The singleton instance of this object.
     */
    public static synchronized TuningParameters getInstance()
    {
        if (ourInstance == null)
        {
            ourInstance = new TuningParameters();
            // Properties are loaded before the instance is returned. A missing file leaves it
            // empty, so every getter returns its default.
            ourInstance.initialize(false);
        }
        return ourInstance;
    }

    /**
     * Use this method to reset the singleton instance in order to force
     * re-initialization.
     *
     */
    public static synchronized void resetInstance()
    {
        if (ourInstance != null)
        {
            // Asks the old watchdog to stop before the replacement instance is built.
            ourInstance.aboutToReset();
            ourInstance = new TuningParameters();
            ourInstance.initialize(false);
        }
    }
    // --------------------------- INSTANCE MEMBERS -------------------------
    private Properties props;

    // --------------------------- CONSTUCTORS -------------------------------
    private TuningParameters() {
        props = new Properties();
    }

    // -------------------------- PUBLIC METHODS --------------------------

    public String getString(String name, String def)
    {
        return props.getProperty(name, def);
    }

    public int getInteger(String name, int def)
    {
        // A value that is present but not an int throws NumberFormatException. The default is used
        // only when the key is absent.
        return Integer.parseInt(
                props.getProperty(name, Integer.toString(def)));
    }

    public int getIntegerSafely(String name, int def)
    {
        int value;
        try {
            // Unlike getInteger, a malformed value also falls back to the default.
            value = Integer.parseInt(
                    props.getProperty(name, Integer.toString(def)));
        } catch (NumberFormatException e) {
            value = def;
        }
        return value;
    }

    public double getDouble(String name, double def) {
        return Double.parseDouble(
                props.getProperty(name, Double.toString(def)));
    }

    public boolean getBoolean(String name, boolean def) {
        // Any value other than "true", ignoring case, reads as false.
        return Boolean.valueOf(props.getProperty(name, Boolean.toString(def)));
    }

    public void set(String key, Object value)
    {
        // Held in memory only. A null value throws NullPointerException, and a later reload
        // overwrites any key the file also contains.
        props.setProperty(key, value.toString());
    }

    /**
     * Returns a copy of the properties in a new Properties object.
     * Changes made to the copy are NOT reflected in the backing store.
     *
     * @return A copy of the tuning properties.
     */
    public Properties getPropertiesCopy() {
        Properties p = new Properties();
        // A snapshot. Later set calls or reloads do not reach the copy.
        p.putAll(props);
        return p;
    }

    /**
     * Loads into the existing properties without clearing them, so a key removed from the file
     * keeps its last value. Only a non-reload call can start the watchdog.
     */
    private synchronized void initialize(boolean reload) {
        try
        {
            FileRegistry fileRegistry = FileRegistry.getInstance();
            try
            {
                fileRegistry.initialize(FileRegistry.DEFAULT_FILE_REGISTRY, false);
            }
            catch (FileRegistry.InitializationException e)
            {
                // Use default
            }

            InputStream is = null;
            try
            {
                is = fileRegistry.getFileAsStream(tuneName);
                props.load(is);
            }
            finally
            {
                if(is != null)
                {
                    is.close();
                }
            }

            if (reload)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Reloaded new config file - " + tuneName);
                }
            }
            else
            {
                // set up watchdog
                if (configWatchdog == null)
                {
                    File file = fileRegistry.getFile(tuneName);
                    String fullPath = file.getPath();
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Adding new watchdog file: " + fullPath);
                    }
                    // Checks the file every 60 * 1000 = 60,000 ms, that is once a minute.
                    configWatchdog = new ConfigWatchdog(fullPath, 60 * 1000);
                    configWatchdog.start();
                }
            }
        } catch (IOException e) {
            // Any IOException, including a missing file, leaves the properties as they are. On a
            // first load the watchdog is then never started.
            logger.info(tuneName + " not found.  Using defaults.");
        }
    }

    private void aboutToReset()
    {
        // No watchdog exists when the tuning file was never found
        if (configWatchdog != null)
        {
            configWatchdog.setShutdown();
            configWatchdog = null;
        }
    }

    /**
     * FileWatchdog to detect changes to the tuning parameters config file.
     */
    class ConfigWatchdog extends FileWatchdog {
        ConfigWatchdog(String fileName, long delay)
        {
            super(fileName);
            // The thread name carries the file path, so the thread can be told apart.
            setName("ConfigWatchdog_" + fileName);
            setDelay(delay);
        }

        protected boolean shutdown = false;
        protected void setShutdown()
        {
            shutdown = true;
            setInterrupted();
        }

        /**
         * Called by FileWatchdog if the modification timestamp is newer than last
         * check.
         */
        public void doOnChange()
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("ConfigWatchdog Configuration Has Changed - " + filename);
            }
            // Ignores a change noticed after shutdown was requested. A reload goes to whatever
            // instance getInstance returns, not necessarily the one that started this watchdog.
            if (!shutdown)
            {
                TuningParameters.getInstance().initialize(true);
            }
        }
    }
}
