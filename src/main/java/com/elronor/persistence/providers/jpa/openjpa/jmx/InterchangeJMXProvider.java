package com.elronor.persistence.providers.jpa.openjpa.jmx;

import org.apache.openjpa.conf.OpenJPAConfiguration;
import org.apache.openjpa.datacache.DataCache;
import org.apache.openjpa.datacache.DataCacheManager;
import org.apache.openjpa.instrumentation.jmx.DataCacheJMXInstrument;
import org.apache.openjpa.instrumentation.jmx.JMXProvider;
import org.apache.openjpa.instrumentation.jmx.PreparedQueryCacheJMXInstrument;
import org.apache.openjpa.instrumentation.jmx.QueryCacheJMXInstrument;

/**
 * Exposes OpenJPA instrumentation through JMX. When enabled, this class instruments
 * the system data cache and its partitions, the query cache, and the prepared query
 * cache of the {@link OpenJPAConfiguration} instance, where present.
 * This class can be disabled, or overriden to change the default instrumentation.
 * 
 */
public class InterchangeJMXProvider extends JMXProvider
{
    /**
     * Instrumentation is on unless setEnabled(false) is called before endConfiguration runs.
     */
    private boolean enabled = true;

    /**
     * Check if JMX instrumentation is enabled.
     * 
     * @return <code>true</code> if enabled, <code>false</code> otherwise
     */
    public boolean isEnabled()
    {
        return this.enabled;
    }

    /**
     * Enables or disables JMX instrumentation.
     * 
     * @param newValue <code>true</code> to enable, <code>false</code> to 
     *                 disable instrumentation
     */
    public void setEnabled(boolean newValue)
    {
        this.enabled = newValue;
    }

    /**
     * Accepts the instrument setting and ignores it.
     */
    public void setInstrument(String instrument)
    {
        // intentionally does nothing
    }

    /**
     * Complete the configuration of this instance by adding the appropriate 
     * instrumentation. 
     */
    @Override
    public void endConfiguration()
    {
        // only configure if this is enabled
        if (this.enabled)
        {
            // Assumes the provider is attached to an OpenJPAConfiguration; any other configuration
            // type fails this cast.
            OpenJPAConfiguration conf = (OpenJPAConfiguration)getConfiguration();

            // configure the instrumentation for all data caches
            DataCacheManager dcm = conf.getDataCacheManagerInstance();
            DataCache dc = dcm.getSystemDataCache();
            // Partition instruments are added only when a system data cache exists; with no system
            // cache, no data cache instrument is registered at all.
            if (dc != null)
            {
                addInstrument(new InterchangeDataCacheJMXInstrument("system"));

                // A partition named "system" gets an instrument identical to the system one,
                // because initialize adds no name option for that name.
                for (String name : dc.getPartitionNames())
                    addInstrument(new InterchangeDataCacheJMXInstrument(name));
            }

            // configure the instrumentation for the query cache
            if (dcm.getSystemQueryCache() != null)
                addInstrument(new QueryCacheJMXInstrument());

            // configure the instrumentation for the prepared query cache
            if (conf.getQuerySQLCacheInstance() != null)
                addInstrument(new PreparedQueryCacheJMXInstrument());
        }

        // always called, regardless of whether it is enabled
        super.endConfiguration();
    }

    /**
     * Instrument to provide access to the data caches, partitions.
     */
    public static class InterchangeDataCacheJMXInstrument extends
            DataCacheJMXInstrument
    {
        /**
         * Holds either "system" or a partition name, as passed by
         * InterchangeJMXProvider.endConfiguration.
         */
        private String name;

        /**
         * Create a new instance of this class. It is associated with the named
         * data cache.
         * 
         * @param name name of the data cache associated with the instrument
         */
        public InterchangeDataCacheJMXInstrument(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return this.name;
        }

        /**
         * The name option is set before delegating so the base initialization sees it. The system
         * cache is left without an option, so it keeps the default identity.
         */
        @Override
        public void initialize()
        {
            // every cache other than the system cache gets an explicit name
            // option so the instruments can be told apart
            if (!"system".equals(this.name))
            {
                setOptions("name=" + this.name);
            }

            super.initialize();
        }
    }
}
