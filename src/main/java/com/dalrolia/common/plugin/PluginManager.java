package com.dalrolia.common.plugin;

import com.elronor.util.io.IoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class PluginManager {

    private static final Logger logger = Logger.getLogger("com.dalrolia.common.plugin.PluginManager");
    /**
     * Maps a plugin name to its instances in the order they were loaded. The map is filled once,
     * when the singleton is constructed.
     */
    private static HashMap<String, ArrayList<AbstractPlugin>> pluginMap = new HashMap<String, ArrayList<AbstractPlugin>>();
    private static PluginManager instance;

    /**
     * Get the singleton instance of the PluginManager.
     * On first use it loads the plugins listed in the com.dalrolia.common.plugin.PluginsList resources on the classpath.
     * Each of these files has the full class name of one plugin class per line.
     *
     * @return
     *      The initialized And build instance of the PluginManager
     */
    public static synchronized PluginManager getInstance() {

        // The first call builds the manager, which loads every listed plugin class.
        if (instance == null) {
            logger.info("Starting the Plugin Manager");
            instance = new PluginManager();
        }
        return instance;
    }

    private PluginManager() {
        loadPluginInterfaces();
    }

    /**
     * Method that goes through all of the entries in the PluginsList files if they can be found.
     * If found, it tries to load the class and sets an instance of it into the plugin map for later use
     * Each implemented plugin should provide the name of the plugin so that it can be used later
     */
    private static void loadPluginInterfaces() {
        
        List<String> pluginClassList = new ArrayList<String>();
        BufferedReader reader = null;

        try {

            // The dotted resource name is a literal file name at the classpath root, not a package
            // path. getResources returns every copy on the classpath, so the lists from all of
            // them are combined.
            Enumeration resources = PluginManager.class.getClassLoader().getResources("com.dalrolia.common.plugin.PluginsList");

            if (resources != null) {

                while (resources.hasMoreElements()) {

                    URL file = (URL) resources.nextElement();

                    // One reader is opened per resource and closed after it is read. The finally
                    // block closes whichever reader is still open if reading stops early.
                    reader = new BufferedReader(new InputStreamReader(file.openStream()));
                    String pluginClass;

                    while ((null != (pluginClass = reader.readLine()))) {
                        // Blank lines and lines starting with "#" after trimming are skipped. A
                        // kept line is added exactly as read.
                        if (!"".equals(pluginClass.trim()) && !pluginClass.trim().startsWith("#")) {

                            pluginClassList.add(pluginClass);
                        }
                    }
                    IoUtil.close(reader);
                }
            }
            
            // Classes are loaded only after every list file has been read. Each load failure is
            // logged, and the remaining classes still load.
            for (String className : pluginClassList) {
                try {
                    Class pluginClass = Class.forName(className);
                    // Each plugin class needs a public no-argument constructor.
                    Constructor pluginConstructor = pluginClass.getConstructor();
                    AbstractPlugin abstractPlugin = (AbstractPlugin) pluginConstructor.newInstance();
                    
                    String pluginName = abstractPlugin.getPluginName();
                    // A class listed twice is instantiated twice and runs twice.
                    ArrayList<AbstractPlugin> pluginList = pluginMap.get(pluginName);
                    if (pluginList == null) {
                        pluginList = new ArrayList<AbstractPlugin>();
                    } 
                    pluginList.add(abstractPlugin);
                    // The put is needed the first time a name is seen.
                    pluginMap.put(pluginName, pluginList);
                } catch (ClassNotFoundException ex) {
                    logger.error("The class " + className + " does not exist: " + ex.getMessage());
                } catch (NoSuchMethodException ex) {
                    logger.error("The class " + className + " could not find the constructor: " + ex.getMessage());
                } catch (IllegalAccessException ex) {
                    logger.error("The class " + className + " has an access problem with its constructor: " + ex.getMessage());
                } catch (InvocationTargetException ex) {
                    logger.error("The class " + className + " has an access problem while invoking its constructor: " + ex.getMessage());
                } catch (InstantiationException ex) {
                    logger.error("The class " + className + " has a problem instantiating its constructor: " + ex.getMessage());
                } catch (ExceptionInInitializerError ex) {
                    logger.error("The class " + className + " has a problem initializing: " + ex.getMessage());
                } catch (ClassCastException ex) {
                    logger.error("The class " + className + " is not a plugin: " + ex.getMessage());
                }
            }
        } catch (IOException ex) {
            
            // An IOException while reading any list file skips the loading loop, so no plugin is
            // registered at all.
            logger.error("An error occurred while trying to load the pluginlist.", ex);
        } finally {
            IoUtil.close(reader);
        }
    }
    
    /**
     * Method that can check to see if there are any implemented plugins.
     * This can help determine whether or not to execute the initialize, execute, and finalize methods.
     * 
     * @return true if a PluginsList resource is found on the classpath.
     */
    public boolean hasPlugins() {

        try {
            
            Enumeration plugins = PluginManager.class.getClassLoader().getResources("com.dalrolia.common.plugin.PluginsList");

            // This checks only that a list file exists, not that any class in it loaded. The
            // classpath is scanned again on every call.
            return ( plugins != null && plugins.hasMoreElements());
        } catch (IOException ex) {
            logger.error("An error occurred while trying to load the pluginlist.", ex);
            return false;
        }
    }
    
    /**
     * Method that gets all of the plugins for a certain name.
     * @param pluginName
     * @return 
     *      List of plugins with the given name or null if there are none found
     */
    public List<AbstractPlugin> getPlugins(String pluginName) {
        // Returns the stored list itself, or null for a name with no plugins.
        return pluginMap.get(pluginName);
    }
    
    /**
     * Calls the initialize method of every plugin with the given name.
     * A plugin that throws a PluginException gets onInitializeFailure called with the exception and the parameters.
     * @param pluginName 
     * @param parameters
     *      The parameters passed to each plugin
     */
    public void initializePlugins(String pluginName, Object... parameters) {
        
        List<AbstractPlugin> pluginList = getPlugins(pluginName);
        
        if (pluginList != null) {
            // Plugins run in load order. A PluginException is passed to that plugin's failure
            // method and the loop moves on to the next plugin.
            for (AbstractPlugin abstractPlugin : pluginList) {
                try {
                    abstractPlugin.initialize(parameters);
                } catch (PluginException ex) {
                    // The parameters array arrives as a single second argument, so the handler
                    // receives [exception, Object[] parameters].
                    abstractPlugin.onInitializeFailure(ex, parameters);
                }
            }
        }
    }

    /**
     * Calls the execute method of every plugin with the given name.
     * A plugin that throws a PluginException gets onExecuteFailure called with the exception and the parameters.
     * @param pluginName 
     * @param parameters
     *      The parameters passed to each plugin
     */
    public void executePlugins(String pluginName, Object... parameters) {
        
        List<AbstractPlugin> pluginList = getPlugins(pluginName);
        
        if (pluginList != null) {
            for (AbstractPlugin abstractPlugin : pluginList) {
                try {
                    abstractPlugin.execute(parameters);
                } catch (PluginException ex) {
                    // Same contract as initializePlugins: the failure handler receives the
                    // exception and the original parameters array.
                    abstractPlugin.onExecuteFailure(ex, parameters);
                }
            }
        }
    }

    /**
     * Calls the finalize method of every plugin with the given name.
     * A plugin that throws a PluginException gets onFinalizeFailure called with the exception and the parameters.
     * @param pluginName 
     * @param parameters
     *      The parameters passed to each plugin
     */
    public void finalizePlugins(String pluginName, Object... parameters) {
        
        List<AbstractPlugin> pluginList = getPlugins(pluginName);
        
        if (pluginList != null) {
            for (AbstractPlugin abstractPlugin : pluginList) {
                try {
                    abstractPlugin.finalize(parameters);
                } catch (PluginException ex) {
                    // Same contract as initializePlugins, applied to the finalize phase.
                    abstractPlugin.onFinalizeFailure(ex, parameters);
                }
            }
        }
    }
}
