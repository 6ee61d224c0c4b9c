/*
 * Loads monitoringconfig.xml through FileRegistry, parses it with external entities turned off,
 * and hands the root element to MetricsManager. The singleton is rebuilt whenever the static
 * fileChange flag is set. The first construction starts a watchdog thread that polls the file
 * every 30000 ms. When the file changes, the watchdog resets MetricsManager, sets the flag and
 * calls getInstance; the new instance reloads the file and clears the flag without starting
 * another watchdog. Load errors are logged, leaving an instance with an interval of 0 and no
 * components.
 */
package com.elronor.monitoring.config;

import com.dalrolia.haboob.util.FileWatcher;
import com.elronor.util.file.FileRegistry;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * loads the Monitoring configuration xml file
 */
public class MonitoringConfiguration
{
    private static final Logger logger = Logger.getLogger(MonitoringConfiguration.class);
    private static final String CONFIG_FILE = "monitoringconfig.xml"; //$NON-NLS-1$

    private static MonitoringConfiguration instance;
    /**
     * Set by the watchdog thread and read by getInstance under the class lock; it tells both
     * getInstance and the constructor that this is a reload.
     */
    private static boolean fileChange = false;

    private int monitoringThread_interval;
    Map<String, Component> enabledComponents = new HashMap<String, Component>();

    public static synchronized MonitoringConfiguration getInstance()
    {

        // A pending file change forces a new instance even when one already exists.
        if (instance == null || fileChange)
        {
            instance = new MonitoringConfiguration();
        }
        return instance;
    }

    private MonitoringConfiguration()
    {
        logger.debug("Initializing MonitoringConfiguration"); //$NON-NLS-1$

        try
        {
            // An InitializationException from the registry is swallowed, so loading still goes
            // ahead.
            initFileRegistry();

            InputStream in = FileRegistry.getInstance().getFileAsStream(CONFIG_FILE);

            Document document;
            try
            {
                SAXReader reader = new SAXReader();
                // Do not resolve external entities
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                document = reader.read(in);
            }
            finally
            {
                // The stream is closed even when parsing throws.
                in.close();
            }
            loadConfiguration(document.getRootElement());

            // Only the first load starts a watchdog; a reload just clears the flag, so one
            // watchdog serves the whole process.
            if (!fileChange)
            {
                new MonitoringConfigWatchDog(FileRegistry.getInstance()
                        .getFile(CONFIG_FILE).getAbsolutePath(), 30000L).start();
            }
            else
            {
                fileChange = false;
            }

        }
        catch (Exception ioe)
        {
            logger.error("Error loading Jmx Configuration", ioe); //$NON-NLS-1$
        }
    }

    public int getMonitoringThread_interval()
    {
        return monitoringThread_interval;
    }

    public Map<String, Component> getEnabledComponents()
    {
        return enabledComponents;
    }

    public String getDescription(String componentName)
    {
        // Returns an empty string, not null, when the component is absent.
        String description = ""; //$NON-NLS-1$
        Component component = enabledComponents.get(componentName);
        if (component != null)
        {
            description = component.getDescription();
        }
        return description;
    }

    public String getDescription(String componentName, String attributeName)
    {
        String description = ""; //$NON-NLS-1$
        Component component = enabledComponents.get(componentName);
        if (component != null)
        {
            // Empty string when either the component or the attribute is absent.
            ComponentAttribute attribute = component.getAttributes().get(attributeName);

            if (attribute != null)
            {
                description = attribute.getDescription();
            }

        }
        return description;
    }

    private void loadConfiguration(Element rootElement)
    {
        MetricsManager.getInstance().loadConfiguration(rootElement);
    }

    private void initFileRegistry()
    {
        try
        {
            FileRegistry.getInstance().initialize(FileRegistry.DEFAULT_FILE_REGISTRY, true);
        }
        catch (FileRegistry.InitializationException ie)
        {}
    }

    class MonitoringConfigWatchDog extends FileWatcher
    {

        MonitoringConfigWatchDog(String fileName, long checkInterval)
        {
            super(fileName, true);
            setName("MonitoringConfigWatchDog: " + fileName); //$NON-NLS-1$
            setCheckInterval(checkInterval);
        }

        @Override
        public void fileChanged()
        {

            // The guard avoids building the message when debug logging is off.
            if (MonitoringConfiguration.logger.isDebugEnabled())
            {
                MonitoringConfiguration.logger.debug("Monitoring Configuration Has Changed"); //$NON-NLS-1$
            }

            // Resetting first closes the old reporters before the reload starts new ones.
            MetricsManager.resetInstance();

            MonitoringConfiguration.fileChange = true;
            // The flag makes getInstance build a fresh instance, which rereads the file and loads
            // its metrics configuration.
            MonitoringConfiguration.getInstance();

        }

    }
}
