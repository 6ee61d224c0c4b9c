package com.elronor.collaboration.transport.api;

import com.elronor.collaboration.transport.ServerSettingsId;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistry;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * Defines port, timeout, and persistence configuration for the API http server.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class ApiServerSettings
    extends
        HttpServerSettings
{
    /**
     * The getServerType() value that distinguishes API servers from other HTTP server kinds.
     */
    public static final String SERVER_TYPE = "API_HTTP";
    /** The name of the shared global instance */
    public static final String GLOBAL_SERVER_NAME = "Global API http server";
    public static final int DEFAULT_PORT = 5080;

    /**
     * Gets the name of the global ApiServerSettings instance
     * 
     * @return The global ApiServerSettings name
     */
    @Override
    protected String getGlobalName()
    {
        return GLOBAL_SERVER_NAME;
    }

    /**
     * Looks up the ApiServerSettings instance with the given id.
     * 
     * @return The first ApiServerSettings instance found with the given id.
     */
    public static HttpServerSettings getInstance( ServerSettingsId id )
    {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
                                                              ApiServerSettings.class);
        // The id is matched by its string form, so it must not be null.
        query.appendEQ("id", id.toString());
        return (ApiServerSettings)query.findFirst();
    }

    /**
     * Gets the global ApiServerSettings instance, creating it if necessary.
     * 
     * @return The global ApiServerSettings instance
     */
    public static HttpServerSettings getGlobalInstance()
    {
        HttpServerSettings globalSettings;
        LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
                                                              ApiServerSettings.class);
        query.appendEQ("name", GLOBAL_SERVER_NAME);
        globalSettings = (ApiServerSettings)query.findOnly();
        // When no global instance exists, one is created and stored. The name is set before
        // persisting so the lookup above finds it next time. The port is also assigned first so it
        // is stored.
        if(null == globalSettings)
        {
            globalSettings = ApiServerSettings.getInstance();
            globalSettings.setName(GLOBAL_SERVER_NAME);
            globalSettings.autoAssignLocalPort();
            // JPA begin() throws IllegalStateException when a transaction is already active. This
            // path must therefore not run inside an open transaction on the current entity
            // manager.
            PersistenceUtil.currentEntityManager().getTransaction().begin();
            PersistenceUtil.currentEntityManager().persist(globalSettings);
            PersistenceUtil.currentEntityManager().getTransaction().commit();
        }
        return globalSettings;
    }

    /**
     * Returns a new ApiServerSettings instance.
     * 
     * @return A new ApiServerSettings instance.
     */
    public static HttpServerSettings getInstance()
    {
        // A new instance that is not persisted; the caller must store it.
        return new ApiServerSettings();
    }

    /** Returns the string used to uniquely identify this type of server */
    @Override
    public String getServerType()
    {
        return SERVER_TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public int getDefaultPort()
    {
        return DEFAULT_PORT;
    }

    /** {@inheritDoc} */
    @Override
    public String getConfigPath()
    {
        return FileRegistry.getInstance().getFile("jettyApi.xml").getPath();
    }

    /**
     * Returns whether or not this server is used for trading. (Global ApiServerSettings objects are
     * not applicable to trading)
     **/
    @Override
    public boolean isUsedByTrading()
    {
        // The global instance is never used for trading. Other instances follow the superclass.
        return !isGlobal() && super.isUsedByTrading();
    }

    /**
     * Returns whether or not this server is used for integration. (Global ApiServerSettings objects are
     * always applicable to integration)
     **/
    @Override
    public boolean isUsedByIntegration()
    {
        // The global instance is always used for integration, even where the superclass would say
        // no.
        return isGlobal() || super.isUsedByIntegration();
    }

    /** {@inheritDoc} */
    @Override
    public Object copy()
    {
        // A fresh ApiServerSettings target keeps the subclass type in the copy.
        ApiServerSettings theCopy = new ApiServerSettings();
        copyInto(theCopy);
        return theCopy;
    }

}
