package com.elronor.tradingengine.transport.filesystem;

import com.dalrolia.util.StringUtil;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

/**
 * Singleton that decides once, at construction, whether clients come from FileSystemClientImpl or
 * from the class named by the CLIENT_PROPERTY system property.
 */
public final class FileSystemClientFactory
{
    private static final Logger logger = Logger.getLogger(FileSystemClientFactory.class);

    /* System property to be set when a user-written filesystem client is to be used */
    public static final String CLIENT_PROPERTY = "com.elronor.filesystem.client";

    /* The single instance of this class */
    private static volatile FileSystemClientFactory ourInstance;

    /* The class object for a user-supplied filesystem client class */
    private Class userFilesystemClientClass;

    /**
     * Synchronized so concurrent first calls build a single instance. The property is read only
     * here, so a later change has no effect until resetInstance().
     */
    public static synchronized FileSystemClientFactory getInstance () throws FileSystemClientFactoryException
    {
        if (ourInstance == null)
        {
            ourInstance = new FileSystemClientFactory();
        }
        return ourInstance;
    }

    /**
     * If the property names a class that cannot be loaded, construction fails. getInstance then
     * throws and leaves ourInstance null, so the next call tries again.
     */
    private FileSystemClientFactory() throws FileSystemClientFactoryException
    {
        try
        {
            /*
             * Find out if the user is providing their own filesystem 
             * client implementation.
             */
            userFilesystemClientClass = getUserFilesystemClientClass();
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new FileSystemClientFactoryException(
                    "Error loading user-defined file system client class; " + cnfe.toString(), cnfe);
        }
    }

    public static synchronized void resetInstance()
    {
        if (ourInstance != null)
        {
            // Clears the cached class before dropping the instance. The next getInstance re-reads
            // the system property.
            ourInstance.aboutToReset();
            ourInstance = null;
        }
    }

    /**
     * Returns a filesystem client based on the current system 
     * properties. Returns an instance of FileSystemClientImpl,
     * unless this property has been set:
     * com.elronor.filesystem.client—full class name;
     * for example, com.mycompany.fsclient.UserFilesystemClient
     * This class must implement FileSystemClient and have a public
     * constructor taking FileSystemClientSettings.
     *
     * If the filesystem client cannot be instantiated, 
     * throws FileSystemClientFactoryException.
     *
     * @return a filesystem client object, either FileSystemClientImpl (default) 
     *         or a user-supplied filesystem client
     * @throws FileSystemClientFactoryException */
    public FileSystemClient createFilesystemClient(FileSystemClientSettings settings)
            throws FileSystemClientFactoryException
    {
        try
        {
            FileSystemClient filesystemClient;

            if (userFilesystemClientClass == null)
            {
                filesystemClient = new FileSystemClientImpl(settings);
                if (logger.isDebugEnabled())
                {
                    logger.debug("Using FileSystemClientImpl as FileSystemClient");
                }
            }
            else
            {
                // The user class needs a public constructor taking exactly
                // FileSystemClientSettings. A missing constructor, a constructor that throws, or a
                // class that does not implement FileSystemClient all end in
                // FileSystemClientFactoryException.
                Constructor constructor = userFilesystemClientClass.getConstructor(new Class[]
                { FileSystemClientSettings.class });
                filesystemClient = (FileSystemClient) constructor.newInstance(new Object[]
                { settings });
                if (logger.isDebugEnabled())
                {
                    logger.debug("Using " + filesystemClient.getClass().getName() + " as FileSystemClient");
                }
            }
            return filesystemClient;
        }
        // Here the possible exceptions are consolidated into one block
        catch (Exception e)
        {
            logger.error("Error creating FileSystemClient", e);
            throw new FileSystemClientFactoryException("Error creating FileSystemClient; " + e.toString(), e);
        }
    }

    /**
     * Gets the user-defined filesystem client class named by the system
     * property, or null if the property is not set.
     * @return a class object for the user-defined filesystem client class, or null
     * @throws ClassNotFoundException the corresponding class could not be loaded 
     * */
    private Class getUserFilesystemClientClass() throws ClassNotFoundException
    {
        // Get the user-defined filesystem client name from system properties -- com.elronor.filesystem.client
        String filesystemClientClassName = System.getProperty(CLIENT_PROPERTY);

        // An unset or blank property selects the built-in implementation.
        if (StringUtil.isNullEmptyOrBlank(filesystemClientClassName))
        {
            return null;
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(CLIENT_PROPERTY + '=' + filesystemClientClassName);
            }
            // Loaded through this class's own class loader, so the user class must be visible to
            // that loader.
            return getClass().getClassLoader().loadClass(filesystemClientClassName);
        }
    }

    private void aboutToReset()
    {
        if (logger.isInfoEnabled())
        {
            logger.info("Resetting instance.");
        }
        userFilesystemClientClass = null;
    }
}
