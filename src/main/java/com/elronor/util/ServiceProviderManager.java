package com.elronor.util;

import com.dalrolia.util.StringUtil;
import com.elronor.util.io.IoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple class for finding service provider classes and instantiate them.  This follows the
 * service provider configuration file pattern: a resource listing fully-qualified implementation
 * class names, one per line.
 * <p>A bit of terminology (used only in this javadoc) to follow:
 * <ul>
 *    <li>A <b>factory</b> is a class which creates instances of a given interface or class.</li>
 *    <li>An <b>implementor</b> is a specific factory implementation.</li>
 * </ul>
 * Now on to the explanation.  <b>This class loads <u>all</u> the implementor classes for a
 * factory interface and caches it into memory.</b>  The cache instance can be <em>reset</em>
 * at any time by calling {@link #reset} and pseudo-refreshed by a call to {@link #installProvider}.  Note that
 * only new instances will use the refetched/refreshed/inserted implementor.
 */
public class ServiceProviderManager
{
    /**
     * Shared by all lookups. Each service class is cached under its Class key.
     */
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ServiceProviderManager.class);
    private static final String COMMENT_PREFIX = "#";
    /**
     * This location is the same as the default used by {@link java.util.ServiceLoader ServiceLoader}.
     */
    public static final String DEFAULT_CONFIGURATION_PREFIX = "META-INF/services/";
    /**
     * The first load for a service class fixes its list. A later call that names a different
     * configuration file gets the cached list, not that file's contents.
     */
    private static final Map<Class<?>, Collection<?>> loadedProviders = new HashMap<Class<?>, Collection<?>>();

    /**
     * Gets all the implementor instances for a given factory.  When the first request comes in for a given
     * factory, all of the implementors are loaded.  Subsequent calls return the cached values.
     *
     * <p>
     * The configuration filename used for this method is <code>META-INF/services/</code> + the canonical name
     * of the service interface.
     * </p>
     *
     * @param <T> The <em>type</em> (type parameter) of instance to be returned.  This should be the same
     *            as the <code>serviceInterface</code> type parameter.
     * @param serviceInterface The factory interface to search for (and implementors of).  This should be
     *                         a non-primative class.
     * @return A non-<code>null</code> <code>Collection</code> of classes implementing the factory
     *         interface given.  This <code>Collection</code> is unmodifiable, to accurately reflect the
     *         reality that it's cached list.  Note that this <code>Collection</code> could be empty if
     *         <ul>
     *            <li>an error occurred (see the logs, particularly <em>ERROR</em> logs)</li>
     *            <li>no implementor classes exist at the location this looked for them.</li>
     *         </ul>
     * @see #getProviders(Class, String)
     */
    public static <T> Collection<T> getProviders(Class<T> serviceInterface)
    {
        // A nested interface resolves to a file named with dots, such as Outer.Inner, not the
        // binary name Outer$Inner.
        return getProviders(serviceInterface, DEFAULT_CONFIGURATION_PREFIX + serviceInterface.getCanonicalName());
    }
    
    /**
     * This is the same as {@link #getProviders(Class)}, but you can specify different configuration
     * filenames--if you don't want the default.
     * @param <T> Same as {@link #getProviders(Class)}.
     * @param serviceInterface Same as {@link #getProviders(Class)}.
     * @param configurationFile The expected format is just a plain-jane Java resource (meaning this
     *                          file is some place on the class path) containing the fully-qualified
     *                          class names for all the implementation classes.  This configuration
     *                          filename needs <em>no prefixes or suffixes</em> added,
     *                          <b>it is used as-is</b>.  Lines in this configuration file that
     *                          start with the pound character ('#') are ignored, plus blank lines.
     *                          You can, of course, have duplicate lines.
     * @return Same as {@link #getProviders(Class)}.
     * @see #getProviders(Class)
     */
    public static synchronized <T> Collection<T> getProviders(Class<T> serviceInterface, String configurationFile)
    {
        // This is an unchecked cast. The map only ever holds the list that loadProviders built for
        // this same class.
        Collection<T> providers = (Collection<T>)loadedProviders.get(serviceInterface);
        if (providers == null)
        {
            // An empty result from a missing file or failed load is cached too. The file is not
            // read again until reset.
            providers = loadProviders(serviceInterface, configurationFile);
            loadedProviders.put(serviceInterface, providers);
        }
        // Callers get a read-only view of the cached data.
        return Collections.unmodifiableCollection(providers);
    }

    /**
     * Handy method to insert arbitrary instances into the cached list for the given factory.
     *
     * @param <T> Same as {@link #getProviders(Class)}.
     * @param serviceInterface The factory for which you're installing an implementor.
     * @param provider The instance of the specified factory interface which you want to insert into the
     *                 list of providers for the given <code>serviceInterface</code>.
     * @see #getProviders(Class)
     */
    public static synchronized <T> void installProvider(Class<T> serviceInterface, T provider)
    {
        // The next method invocation is only here to make sure the factory has already been loaded.
        getProviders(serviceInterface);
        // The map holds the mutable list, not the read-only view handed to callers, so the add
        // succeeds. If the factory was first loaded from a custom configuration file, that list is
        // the one extended.
        Collection<T> providers = (Collection<T>)loadedProviders.get(serviceInterface);
        providers.add(provider);
    }

    /**
     * Gets rid of all the cached instances, allowing a clean reset of the cache.  The next time <em>any</em>
     * getProviders method is called, it will use the same algorithm for loading all factory implementors.
     */
    public static synchronized void reset()
    {
        // Providers added through installProvider are dropped as well. The next lookup builds
        // fresh instances from the configuration files.
        loadedProviders.clear();
    }

    /**
     * Reads every resource with this name and instantiates each listed class. Order follows the
     * resource order, then the line order. A failing class or resource is logged and skipped,
     * never thrown, so the result may be partial or empty.
     */
    private static <T> Collection<T> loadProviders(Class<T> serviceInterface, String configurationFile)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Trying to load providers for service " + serviceInterface.getCanonicalName() + " using definition in file " + configurationFile);
        }

        List<T> result = new ArrayList<T>();
        Enumeration<URL> urls;
        try
        {
            // getResources returns every matching resource on the class path, not just the first,
            // so several jars can each contribute providers. Lookup uses this class's loader, not
            // the thread context loader.
            urls = ServiceProviderManager.class.getClassLoader().getResources(configurationFile);
        }
        catch (IOException ex)
        {
            logger.error("Failed to retrieve service providers list for service "
                + serviceInterface.getCanonicalName() + " using configuration file " + configurationFile);
            return result;
        }

        while (urls.hasMoreElements())
        {
            URL url = urls.nextElement();
            InputStream in = null;
            BufferedReader bis = null;
            try
            {
                in = url.openStream();
                // Bytes are decoded with the platform default charset.
                bis = new BufferedReader(new InputStreamReader(in));
                String clazzName;
                while ((clazzName = bis.readLine()) != null)
                {
                    // Lines are not trimmed. Only a '#' in the first column marks a comment, and
                    // surrounding spaces stay part of the class name. Each duplicate line yields a
                    // separate instance.
                    if (!StringUtil.isNullEmptyOrBlank(clazzName) && !clazzName.startsWith(COMMENT_PREFIX))
                    {
                        try
                        {
                            // Class.forName resolves through this class's loader. newInstance
                            // needs an accessible no-argument constructor.
                            result.add(serviceInterface.cast(Class.forName(clazzName).newInstance()));
                            if (logger.isInfoEnabled())
                            {
                                logger.info("Successfully loaded " + serviceInterface.getCanonicalName() + " provider, named " + clazzName + " from URL " + url);
                            }
                        }
                        catch (InstantiationException ex)
                        {
                            logger.error("Unable to instantiate class " + clazzName + " from URL " + url, ex);
                        }
                        catch (IllegalAccessException ex)
                        {
                            logger.error("Unable to instantiate class " + clazzName + " from URL " + url, ex);
                        }
                        catch (ClassNotFoundException ex)
                        {
                            logger.error("Unable to instantiate class " + clazzName + " from URL " + url, ex);
                        }
                        catch (ClassCastException ex)
                        {
                            logger.error("Invalid class type: class " + clazzName + " from URL " + url + " is not compatible with expected type " + serviceInterface.getCanonicalName(), ex);
                        }
                    }
                }
            }
            catch (IOException ex)
            {
                logger.error("Unable to retrieve provider class name from URL: " + url, ex);
            }
            finally
            {
                // The reader is closed first; the separate close of the stream covers an
                // openStream that succeeded before the reader was built.
                IoUtil.close(bis);
                IoUtil.close(in);
            }
        }

        return result;
    }
}
