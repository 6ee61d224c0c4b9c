package com.dalrolia.b2bi.mapproxy.deployment;

import com.dalrolia.b2bi.cluster.IntegratorInstance;
import com.dalrolia.b2bi.cluster.IntegratorUtil;
import com.dalrolia.b2bi.mapproxy.MapProxyUtil;
import com.dalrolia.b2bi.mapproxy.api.CustomImportClientAPI;
import com.dalrolia.b2bi.mapproxy.container.MapContainer;
import com.dalrolia.b2bi.mapproxy.container.MapContainerInfo;
import com.dalrolia.b2bi.mapproxy.container.MapContainerLocation;
import com.dalrolia.b2bi.mapproxy.container.MapContainerObject;
import com.dalrolia.common.core.util.file.ZipUtil;
import com.dalrolia.integrator.share.EncryptionUtils;
import com.dalrolia.passportintegration.configuration.PassPortIntegrationConfiguration;
import com.elronor.common.system.SystemProperties;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.configuration.Encryptor;
import com.elronor.util.SecurityHelper;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axis.utils.StringUtils;
import org.apache.log4j.Logger;

/**
 * Performs filesystem operations and Integrator API calls to accomplish the deployment of map containers to endpoint Integrators and the auto-deploy of new map
 * containers placed in the autoDeploy directory. The low-level work is performed via the Integrator API (the CustomImportClientAPI class).
 * Because the Integrator API only operates on a single Integrator at a time, the methods here deploy to a list of Integrators by looping through, deploying to each.
 * If deploying to an Integrator fails, the removal of the container from prior Integrators is attempted.
 */
public class FileSystemDeployer
{
    private static final String FILE_CONTAINER = "Container.xml";
    private static final String FILE_INFO = "Info.xml";
    private static final String FILE_OBJECT_DEPENDENCIES = "ObjectDependencies.xml";
    private static final String DIR_INTEGRATOR = "Integrator";
    @SuppressWarnings("unused")
    private static final String DIR_INTERCHANGE = "Interchange";
    private static final String AUTO_DEPLOY_DIR_KEY = "b2bxMapsAutoDeploy";
    /**
     * The conf directory property is expected to end in a separator. With the default, the path is
     * "../conf/b2bx/maps/autoDeploy".
     */
    private static final String AUTO_DEPLOY_DIR_DEFAULT_PATH = System.getProperty("cyclone.confDir", "../conf/") + "b2bx/maps/autoDeploy";
    private static final Logger logger = Logger.getLogger(FileSystemDeployer.class);

    /**
     * Auto-deploy any new map containers found in the autoDeploy directory to the deploy directory. Containers already found in the local database (and not
     * rejected) or already present in the deploy directory are skipped. A B2Bi Event is published for each container copied or failed.
     */
    synchronized public int autoDeployContainers(String user)
    {
        // The method is synchronized so two runs cannot both see a deploy directory as absent and
        // copy the same file.
        int numberDeployed = 0;

        // Get zip files in the autoDeploy directory
        File dir = FileRegistry.getInstance().getFile(AUTO_DEPLOY_DIR_KEY, AUTO_DEPLOY_DIR_DEFAULT_PATH);
        if ((null != dir) && dir.exists() && dir.isDirectory())
        {
            File[] zipFiles = getZipFiles(dir);
            if (null != zipFiles && 0 != zipFiles.length)
            {
                // Loop through finding any previously deployed containers and only process new ones
                for (File zipFile : zipFiles)
                {
                    String zipFilePath = FileUtil.getCanonicalPath(zipFile);
                    if (logger.isDebugEnabled())
                        logger.debug("Checking if should auto-deploy " + zipFilePath);
                    // Filename (minus the .zip) == deploy directory
                    int i = zipFile.getName().lastIndexOf('.');
                    // getZipFiles only returns names with a dot after the first character, so i is
                    // always positive here. For example, "Orders.zip" gives the directory
                    // "Orders".
                    String deployDirName = zipFile.getName().substring(0, i);
                    MapContainer container = MapContainer.getMapContainerByDirectory(deployDirName);
                    // A container in REJECT may be auto-deployed again. Any other location in the
                    // database means it is already known.
                    if (null == container || MapContainerLocation.REJECT.equals(container.getLocation()))
                    {
                        File deployDir = new File(MapProxyUtil.getDeployDirectory(), deployDirName);
                        // A directory left from an earlier attempt, rejected or not, blocks a new
                        // copy until it is removed.
                        if (deployDir.exists())
                        {
                            if (logger.isDebugEnabled())
                                logger.debug("Not auto-deploying " + zipFilePath + ": container is already in deploy directory");
                            continue;
                        }
                        // Copy the file to the deploy directory
                        try
                        {
                            if (logger.isDebugEnabled())
                                logger.debug("Auto-deploying " + zipFilePath);
                            // mkdirs also returns false if the directory appeared in the meantime,
                            // so only a warning is logged. The isDirectory test below decides
                            // whether the copy goes ahead.
                            if (!deployDir.mkdirs())
                                logger.warn("Apparently unable to make directories for " + FileUtil.getCanonicalPath(deployDir));
                            if (!deployDir.isDirectory())
                                throw new IOException("Unable to make directories for " + FileUtil.getCanonicalPath(deployDir));

                            // The zip is copied, not moved, so it stays in autoDeploy. The deploy
                            // directory check above is what stops it being copied again on the
                            // next run.
                            FileUtil.copy(zipFile, new File(deployDir, zipFile.getName()));
                            numberDeployed++;
                            String detailMsg = "User " + user + " autoDeployed container " + zipFilePath;
                            Event.publishEvent(EventType.B2Bi_MapProxy_ContainerAutoDeploy_Succeeded, "Info", user, "autoDeploy", "Success", "Container",
                                zipFilePath, detailMsg);
                        } catch (IOException e)
                        {
                           logger.error("Unable to auto-deploy " + zipFilePath, e);
                           String detailMsg = "User " + user + " autoDeployed container " + zipFilePath + " failed, reason:" + e.getMessage();
                           Event.publishEvent(EventType.B2Bi_MapProxy_ContainerAutoDeploy_Failed, "Info", user, "autoDeploy", "Failure", "Container",
                                zipFilePath, detailMsg);
                        }
                    } else if (logger.isDebugEnabled())
                        logger.debug("Not auto-deploying " + zipFilePath + ": already at location " + container.getLocation());
                }
            } else if (logger.isDebugEnabled())
                logger.debug("No auto-deploy containers found.");
        } else
            logger.error("AutoDeploy directory not found! Missing directory: " + AUTO_DEPLOY_DIR_DEFAULT_PATH);

        return numberDeployed;
    }

    /**
     * Uncompresses a given container's ZIP file, overlaying any previously extracted files.
     */
    public boolean uncompressFile(String dirName, String zipFileName, List<String> results)
    {
        // Validate the directory structure is valid and where expected
        File containerDir = new File(MapProxyUtil.getDeployDirectory(), dirName);
        // A dirName that resolves outside the deploy directory, such as one containing "..", is
        // refused before anything is read or extracted.
        if (!SecurityHelper.isPathOnParent(MapProxyUtil.getDeployDirectory(), containerDir))
        {
            logError("Map container directory " + FileUtil.getCanonicalPath(containerDir) + " not in the deploy directory path "
                + FileUtil.getCanonicalPath(MapProxyUtil.getDeployDirectory()), null, results);
            return false;
        }
        if (!containerDir.isDirectory())
        {
            logError("Unable to find map container directory " + FileUtil.getCanonicalPath(containerDir), null, results);
            return false;
        }
        // A null zip name skips extraction, and the method still returns true as long as the
        // container directory exists.
        if (null != zipFileName) // If no zip file provided, assume directory is already properly extracted
        {
            File zipFile = new File(containerDir, zipFileName);
            // The same containment rule applies to the zip name relative to the container
            // directory.
            if (!SecurityHelper.isPathOnParent(containerDir, zipFile))
            {
                logError("Zip file containing container " + FileUtil.getCanonicalPath(zipFile) + " is not in the container directory path "
                    + FileUtil.getCanonicalPath(containerDir), null, results);
                return false;
            }
            if (!zipFile.isFile())
            {
                logError("Unable to find map container ZIP file " + FileUtil.getCanonicalPath(zipFile), null, results);
                return false;
            }
            // Unzip the file overlaying any previously extracted files
            try
            {
                ZipUtil.uncompressFile(FileUtil.getCanonicalPath(zipFile), FileUtil.getCanonicalPath(containerDir));
            } catch (Exception e)
            {
                logError("Unable to unzip map container file " + FileUtil.getCanonicalPath(zipFile) + " to " + FileUtil.getCanonicalPath(containerDir), e,
                    results);
                return false;
            }
        }
        return true;
    }

    /**
     * Retrieves container metadata from the Container.xml and ObjectDependencies.xml files and produces a populated MapContainer object instance.
     * If there are problems finding the files or parsing them, the container directory is rejected and a B2Bi Event for container rejection is published.
     */
    public MapContainer getContainer(String user, String dirName, List<String> results)
    {
        // Validate the directory structure is valid and where expected
        File containerDir = new File(MapProxyUtil.getDeployDirectory(), dirName);
        if (!SecurityHelper.isPathOnParent(MapProxyUtil.getDeployDirectory(), containerDir))
        {
            logError("Map container directory " + FileUtil.getCanonicalPath(containerDir) + " not in the deploy directory path "
                + FileUtil.getCanonicalPath(MapProxyUtil.getDeployDirectory()), null, results);
            return null;
        }
        File containerFile = new File(containerDir, FILE_CONTAINER);
        if (!containerFile.isFile())
        {
        	String msg = "Unable to find map container file " + FileUtil.getCanonicalPath(containerFile);
            logError(msg, null, results);
            // Every failure after the containment check rejects the directory and publishes a
            // rejection Event. A failed containment check does neither.
            MapProxyUtil.reject(containerDir);
            String details = "User " + user + msg;
            Event.publishEvent(EventType.B2Bi_MapProxy_Container_Rejected, "Info", user, "Read", "Failure", msg, details);
            return null;
        }
        // Check for ObjectDependencies.xml in the top level directory first; if not there, check for it in the "Integrator" subdirectory
        File objectDependenciesFile = new File(containerDir, FILE_OBJECT_DEPENDENCIES);
        if (!objectDependenciesFile.isFile())
        {
            objectDependenciesFile = new File(new File(containerDir, DIR_INTEGRATOR), FILE_OBJECT_DEPENDENCIES);
            if (!objectDependenciesFile.isFile())
            {
            	String msg = "Unable to find object dependencies file " + FILE_OBJECT_DEPENDENCIES + " in " + FileUtil.getCanonicalPath(containerDir)
                + " or " + DIR_INTEGRATOR + " subdirectory"; 
                logError(msg, null, results);
                MapProxyUtil.reject(containerDir);
                String details = "User " + user + msg;
                Event.publishEvent(EventType.B2Bi_MapProxy_Container_Rejected, "Info", user, "Read", "Failure", msg, details);
                return null;
            }
        }
        // Do xml doc parsing in the try/catch below rather than catching IOExceptions to catch other errors
        BufferedInputStream in1 = null, in2 = null;
        String fileName = null;
        try
        {
            // Set fileName first so it's available in the catch block below
            fileName = FileUtil.getCanonicalPath(containerFile);
            in1 = new BufferedInputStream(new FileInputStream(containerFile));
            MapContainer mapContainer = MapContainer.getInstance(in1);
            // fileName is reassigned before each stream is opened, so the catch reports whichever
            // of the two files failed.
            fileName = FileUtil.getCanonicalPath(objectDependenciesFile);
            in2 = new BufferedInputStream(new FileInputStream(objectDependenciesFile));
            mapContainer.setContents(MapContainerObject.getInstancesFromObjectDependenciesDocument(in2));
            return mapContainer;
        } catch (Exception e)
        {
        	String msg = "Unable to read and parse map container file " + fileName;
        	logError(msg, e, results);
            MapProxyUtil.reject(containerDir);
            String details = "User " + user + msg;
            Event.publishEvent(EventType.B2Bi_MapProxy_Container_Rejected, "Info", user, "Read", "Failure", msg, details);
            return null;
        } finally
        {
            IoUtil.close(in1);
            IoUtil.close(in2);
        }
    }

    /**
     * Retrieves container metadata from the Info.xml file and produces a populated MapContainerInfo object instance. On failure the container directory is
     * rejected and a B2Bi Event for container rejection is published.
     */
    public MapContainerInfo getContainerInfo(String user, String dirName, List<String> results)
    {
        // Validate the directory structure is valid and where expected
        File containerDir = new File(MapProxyUtil.getDeployDirectory(), dirName);
        if (!SecurityHelper.isPathOnParent(MapProxyUtil.getDeployDirectory(), containerDir))
        {
            logError("Map container directory " + FileUtil.getCanonicalPath(containerDir) + " not in the deploy directory path "
                + FileUtil.getCanonicalPath(MapProxyUtil.getDeployDirectory()), null, results);
            return null;
        }
        // There is no existence check. A missing Info.xml surfaces as an exception from
        // FileInputStream and is handled like a parse failure, rejecting the directory.
        File infoFile = new File(containerDir, FILE_INFO);
        // Do xml doc parsing in the try/catch below rather than catching IOExceptions to catch other errors
        BufferedInputStream in = null;
        try
        {
            in = new BufferedInputStream(new FileInputStream(infoFile));
            return new MapContainerInfo(XMLDomDocumentFactory.getInstance().getXmlDocument(in));
        } catch (Exception e)
        {
        	String msg = "Unable to read and parse map container file " + FileUtil.getCanonicalPath(infoFile);
        	logError(msg, e, results);
            MapProxyUtil.reject(containerDir);
            String details = "User " + user + msg;
            Event.publishEvent(EventType.B2Bi_MapProxy_Container_Rejected, "Info", user, "Read", "Failure", msg, details);
            return null;
        } finally
        {
            IoUtil.close(in);
        }
    }

    /**
     * Deploy the map container to the given Integrators, persisting it to the database first if no matching container exists. The container is moved to the
     * CACHE location on success or to the REJECT location on failure. The parameters are passed through to the Integrator API in CustomImportClientAPI.
     */
    synchronized public boolean deployToIntegrators(String user, List<IntegratorInstance> runningIntegrators, MapContainer container,
        Map<String, String> parameters, List<String> results)
    {
        List<MapContainer> matches = MapContainer.findMatches(container);
        // Remove any matches currently in the REJECT location
        Iterator<MapContainer> i = matches.iterator();
        while (i.hasNext())
        {
            MapContainer match = i.next();
            if (MapContainerLocation.REJECT.equals(match.getLocation()))
            {
                match.remove();
                i.remove();
            }
        }
        // A remaining match outside the DEPLOY location means the container is already deployed, so reject this one
        if (!matches.isEmpty() && !MapContainerLocation.DEPLOY.equals(matches.get(0).getLocation()))
        {
            String msg = "Found matching map container already in database: " + matches.get(0);
            logWarn(msg, null, results);
            container.reject();
            container.persist();
            Event.publishEvent(EventType.B2Bi_MapProxy_Container_Rejected, "Info", user, "Deploy", "Failure", "Container", container.getId(), msg,
                "Failure deploying container for user " + user + ": " + container.getExtendedEventContent() + "Reason" + msg);
            return false;
        }
        // Use the matching container in DEPLOY location if there is one, else persist the new container
        if (!matches.isEmpty())
            container = matches.get(0);
        else
            container.persist();
        // On failure the list deploy has already tried to remove the container from the
        // Integrators that accepted it, so only the location is settled here.
        boolean success = deploy(user, container, runningIntegrators, parameters, results);
        // Set the final location: cached if success, else rejected
        container.getEntityManager().getTransaction().begin();
        container.moveTo(success ? MapContainerLocation.CACHE : MapContainerLocation.REJECT);
        if (success)
        {
            container.setDeployedTimestamp(System.currentTimeMillis());
            container.getEntityManager().getTransaction().commit();
        	Event.publishEvent(EventType.B2Bi_MapProxy_Container_AddedToCache, "Info", user, "Deploy", "Success", "Container",
                container.getId(), "Succeeded deploying container for user " + user + ": " + container.getExtendedEventContent());
        } else
        {
            container.getEntityManager().getTransaction().commit(); // has to happen for the moveTo above to happen
            Event.publishEvent(EventType.B2Bi_MapProxy_Container_Rejected, "Info", user, "Deploy", "Failure", "Container",
                container.getId(), "Failure deploying container for user " + user + ": " + container.getExtendedEventContent());
        }
        return success;
    }

    /**
     * Deploy containers from the Map Proxy cache that aren't in the integrator's container list. Returns false if any deployment failed.
     */
    public boolean deployContainersNotInIntegrator(String user, IntegratorInstance integrator, List<MapContainer> integratorContainers,
        List<MapContainer> cacheContainers)
    {
        if (logger.isDebugEnabled())
            logger.debug("Deploying containers to " + integrator + " that are in the Map Proxy cache");
        boolean success = true;
        for (MapContainer container : cacheContainers)
        {
            if (!integratorContainers.contains(container))
                success = deploy(user, container, integrator, null, null) && success;
        }
        return success;
    }

    /**
     * Remove containers from integrator that aren't in the Map Proxy cache container list. Returns false if any removal failed.
     */
    public boolean removeContainersNotInCache(String user, IntegratorInstance integrator, List<MapContainer> integratorContainers, List<MapContainer> cacheContainers)
    {
        if (logger.isDebugEnabled())
            logger.debug("Removing containers from " + integrator + " that are not in the Map Proxy cache");
        boolean success = true;
        // One map is shared by all removals. getApi adds the PassPort keys to it on the first
        // call, so later calls find them present and reuse the same values.
        Map<String, String> parameters = new HashMap<String, String>();
        // Loop through contents of integrator and remove any containers not in the cache
        for (MapContainer container : integratorContainers)
        {
            if (!cacheContainers.contains(container))
                success = remove(user, container, integrator, parameters) && success;
        }
        return success;
    }

    /**
     * Remove all containers from integrator
     */
   public boolean removeAllContainersFromIntegrator(String user, IntegratorInstance integrator)
   {
       if (logger.isDebugEnabled())
           logger.debug("Removing all containers from " + integrator);
       Map<String, String> parameters = new HashMap<String, String>();
       // Null results means the outcome is recorded only in the log and in Events.
       return removeAll(user, integrator, parameters, null);
   }

    /**
     * Deploy all containers in the Map Proxy cache to the integrator. Returns false if any deployment failed.
     */
    public boolean deployContainersInCache(String user, IntegratorInstance integrator, List<MapContainer> cacheContainers)
    {
        if (logger.isDebugEnabled())
            logger.debug("Deploying containers to " + integrator + " that are in the Map Proxy cache");
        boolean success = true;
        // Loop through all containers in the Map Proxy cache
        for (MapContainer container : cacheContainers)
        {
            // deploy runs for every cached container, and a failure only clears the returned flag.
            success = deploy(user, container, integrator, null, null) && success;
        }
        return success;
    }

   /**
    * Remove a container from the integrator; if the removal fails, the container is deployed again to recover.
    */
   public boolean removeFromIntegrator(String user, MapContainer container, IntegratorInstance integrator, Map<String, String> parameters, List<String> results)
   {
       if (logger.isDebugEnabled())
           logger.debug("Removing " + container + " from " + integrator.getTeNodeName() + " Integrators");
       boolean success = true;
       success = remove(user, container, integrator, parameters, results);
       if (success)
       {
           logger.info("Removed " + container + " from " + integrator.getTeNodeName() + " Integrators");
       } else
       {
           if (logger.isDebugEnabled())
               logger.debug("Deploying " + container + " to " + integrator.getTeNodeName());
           // The redeploy tries to put the container back after a failed removal. Its outcome is
           // only reported: the method returns the removal result, so false always means the
           // container was not removed.
           boolean successDeploy = deploy(user, container, integrator, parameters, results);
           if (!successDeploy)
           {
               logger.error("Deploying " + container + " to " + integrator.getTeNodeName()
                   + " for recovering from failed remove FAILED; the CN log may contain additional information");
               if (null != results)
                   results.add("Deploying " + container + " to " + integrator.getTeNodeName() + " for recovering from failed remove FAILED");
               Event.publishEvent(EventType.B2Bi_MapProxy_ContainerDeploymentForRecovery_Failed, "Info", user, "Deploy", "Failure", "Container", container.getId()
                    + " " + container.getExtendedEventContent().toString() + " " + integrator.getExtendedEventContent().toString(), "Failure deploying container for user " + user
                    + ": " + container.getId() + " " + container.getExtendedEventContent().toString() + " " + integrator.getExtendedEventContent().toString());
           }
       }
       return success;
   }

   // Convenience
   private boolean remove(String user, MapContainer container, IntegratorInstance integrator, Map<String, String> parameters)
   {
       return remove(user, container, integrator, parameters, null);
   }
   /**
    * Remove all containers from integrator
    */
   synchronized private boolean removeAll(String user, IntegratorInstance integrator, Map<String, String> parameters, List<String > results)
   {
       if (logger.isDebugEnabled())
           logger.debug("Removing all containers from " + integrator);
       CustomImportClientAPI api = getApi(integrator, parameters);
       boolean success = api.removeAllContainers();
       api.logResults();
       if (success)
       {
           logInfo("Removed all containers from " + integrator, results);
           Event.publishEvent(EventType.B2Bi_MapProxy_ContainerRemoval_Succeeded, "Info", user, "Remove", "Success", "Container ", "All containers ",
               "Success removing container for user " + user + ": All containers " + integrator.getExtendedEventContent().toString());

       } else
       {
           if (null != results)
           {
               results.add("ERROR:Removing All containers  from " + integrator + " FAILED");
               results.addAll(api.getErrorResults());
           }
           logger.error("Removing all containers from " + integrator + " FAILED; the CN log may contain additional information");
           Event.publishEvent(EventType.B2Bi_MapProxy_ContainerRemoval_Failed, "Info", user, "Remove", "Failure", "Container ", "All Containers ",
               "Failure removing container for user " + user + ": All Containers " + integrator.getExtendedEventContent().toString());

       }
       return success;
   }
   /**
    * Remove container from integrator
    */
   synchronized private boolean remove(String user, MapContainer container, IntegratorInstance integrator, Map<String, String> parameters, List<String > results)
   {
       if (logger.isDebugEnabled())
           logger.debug("Removing " + container + " from " + integrator);
       CustomImportClientAPI api = getApi(integrator, parameters);
       boolean success = api.removeContainerFromServer(container.getId());
       api.logResults();
       if (success)
       {
           logInfo("Removed " + container + " from " + integrator, results);
           Event.publishEvent(EventType.B2Bi_MapProxy_ContainerRemoval_Succeeded, "Info", user, "Remove", "Success", "Container", container.getId()
               + " " + container.getExtendedEventContent().toString() + " " + integrator.getExtendedEventContent().toString(), "Success removing container for user "
               + user + ": " + container.getId() + " " + container.getExtendedEventContent().toString() + " " + integrator.getExtendedEventContent().toString());

       } else
       {
           if (null != results)
           {
               results.add("ERROR:Removing " + container + " from " + integrator + " FAILED");
               results.addAll(api.getErrorResults());
           }
           logger.error("Removing " + container + " from " + integrator + " FAILED; the CN log may contain additional information");
           Event.publishEvent(EventType.B2Bi_MapProxy_ContainerRemoval_Failed, "Info", user, "Remove", "Failure", "Container", container.getId()
               + " " + container.getExtendedEventContent().toString() + " " + integrator.getExtendedEventContent().toString(), "Failure removing container for user "
               + user + ": " + container.getId() + " " + container.getExtendedEventContent().toString() + " " + integrator.getExtendedEventContent().toString());
       }
       return success;
   }

   /**
    * Gets the list of map containers installed on the integrator, or null if the list couldn't be retrieved.
    */
   synchronized public List<MapContainer> getContainers(IntegratorInstance integrator)
   {
       if (logger.isDebugEnabled())
           logger.debug("Getting list of all installed map containers from " + integrator);
       Map<String, String> parameters = new HashMap<String, String>();
       // Use the Integrator API to get all containers installed on the Integrator
       CustomImportClientAPI api = getApi(integrator, parameters);
       // null, not an empty list, is returned when the call fails, so callers can tell an
       // Integrator with no containers from one that couldn't be asked.
       boolean success = api.listContainers();
       api.logResults();
       if (success)
       {
           if (logger.isDebugEnabled())
               logger.debug("Successfully got list of containers from " + integrator);
           List<MapContainer> containers = api.getContainersFromResults();
           if (logger.isDebugEnabled())
               logger.debug("Got " + containers.size() + " containers from " + integrator);
           return containers;
       } else
           logger.warn("Unable to get list of containers from " + integrator + "; check its trace logs for more details");
       return null;
   }

    ///////////// SUPPORT METHODS /////////////

   // When PassPort AM integration is enabled, the integration credentials are added to the parameters unless the caller already
   // provided a user or password; the stored password is decrypted and sent encrypted again to the remote end.
   private CustomImportClientAPI getApi(IntegratorInstance integrator, Map<String, String> parameters)
   {
       if (PassPortIntegrationConfiguration.getInstance().isAmIntegrated())
       {
           // A null map is replaced only inside this method, so callers passing null get fresh
           // credentials on every call.
           if (null == parameters)
               parameters = new HashMap<String, String>();
           String userName = SystemProperties.getValueAsString("b2bi.integrator.passport.am.username", "");
           String encryptedPassword = SystemProperties.getValueAsString("b2bi.integrator.passport.am.password_encrypted", "");
           String domain = SystemProperties.getValueAsString("b2bi.integrator.passport.am.domain", "");
           // Credentials are added only when the caller supplied neither user nor password. If
           // either is present, both are left as given. The domain is handled separately below, so
           // it is filled in even when the caller set the credentials. A map passed by the caller
           // is modified in place.
           if (!parameters.containsKey("passportUser") && !parameters.containsKey("passportPassword"))
           {
               parameters.put("passportUser", userName);
               if (!StringUtils.isEmpty(encryptedPassword))
                   try
               {
                       // The stored value is decrypted locally and encrypted again before being
                       // passed on. Either failure aborts with an unchecked exception instead of
                       // sending no password.
                       parameters.put("passportPassword", EncryptionUtils.encrypt(Encryptor.decryptString(encryptedPassword)));
               } catch (GeneralSecurityException e)
               {
               throw new RuntimeException("Unable to get deployment server password from database.", e);
               } catch (IOException e)
               {
               throw new RuntimeException("Unable to get deployment server password from database.", e);
               }
               else
                   parameters.put("passportPassword", EncryptionUtils.encrypt(encryptedPassword));
           }
           if (!parameters.containsKey("passportDomain"))
               parameters.put("passportDomain", domain);
       }
       // The host comes from getIntegratorHost while the port is looked up by getHostName.
       return new CustomImportClientAPI(integrator.getIntegratorHost(), IntegratorUtil.getBroadcastAgentPort(integrator.getHostName()), parameters);
   }

    // Return all files of form *.zip in a given directory
    private File[] getZipFiles(File dir)
    {
        // listFiles returns null if the directory can't be read, which the caller checks for.
        return dir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                int i = file.getName().lastIndexOf('.');
                // i > 0 rejects names without a dot and names whose only dot is the first
                // character, such as ".zip". The extension test ignores case, so "MAP.ZIP" is
                // accepted.
                String extension = i > 0 ? file.getName().substring(i + 1) : null;
                return (file.isFile() && "zip".equalsIgnoreCase(extension));
            }
        });
    }

    public boolean deploy(String user, MapContainer container, List<IntegratorInstance> integrators, Map<String, String> parameters, List<String> results)
    {
        logDebug("Deploying " + container + " to " + integrators.size() + " Integrators", results);
        boolean success = true;
        int i = 0;
        // The loop stops at the first failure, and Integrators after it are never attempted. An
        // empty list leaves success true, so the container counts as deployed to zero Integrators.
        for (; success && i < integrators.size(); i++)
            success = deploy(user, container, integrators.get(i), parameters, results);
        if (success)
        {
            logInfo("Deployed " + container + " to " + integrators.size() + " Integrators", results);
            return true;
        } else
        {
            logger.error("Deploying " + container + " to " + integrators.size()
                + " Integrators FAILED; the CN log may contain additional information");
            // On failure the loop has already advanced i past the Integrator that failed, so the
            // predecrement leaves i equal to the number that succeeded. For example, with three
            // Integrators and index 2 failing, i leaves the loop as 3 and becomes 2, so only
            // indices 0 and 1 are removed.
            logDebug("Removing " + container + " from " + --i + " Integrators to which container was successfully deployed", results);
            for (int j = 0; j < i; j++)
            {
                // A failed removal is reported but does not stop the loop. The method returns
                // false whatever these removals return.
                success = remove(user, container, integrators.get(j), parameters);
                if (!success)
                {
                    logger.error("Removing " + container + " from " + integrators.get(j)
                        + " for recovering from failed deploy FAILED; the CN log may contain additional information");
                    {
         				Event.publishEvent(EventType.B2Bi_MapProxy_ContainerRemovalForRecovery_Failed, "Info", user, "Remove", "Failure", "Container",
         						container.getId(), container.getExtendedEventContent().toString() + integrators.get(j).getExtendedEventContent().toString(),
         						"Failure removing container for user " + user + ": " + container.getExtendedEventContent().toString() + integrators.get(j).getExtendedEventContent().toString());
       				}   
                }
            }
            return false;
        }
    }

    // Deploy the map container to the target Integrator and publish a success or failure Event.
    // The container is not rejected here; that is handled by callers such as deployToIntegrators.
    synchronized public boolean deploy(String user, MapContainer container, IntegratorInstance integrator, Map<String, String> parameters, List<String> results)
    {
        // Each single-Integrator deploy holds the instance lock. The list version is not
        // synchronized, so other synchronized calls can run between two Integrators of one list
        // deploy.
        if (logger.isDebugEnabled())
            logger.debug("Deploying " + container + " to " + integrator);
        // Send the zip file if the container has one, else its directory
        File containerFile = (null == container.getZipFileName()) ? container.getDirectory() : new File(container.getDirectory(), container.getZipFileName());
        CustomImportClientAPI api = getApi(integrator, parameters);
        boolean success = api.sendContainerToServer(containerFile);
        // Log what the API call did, and return any error information to the caller if applicable
        api.logResults();
        if (success)
        {
            logInfo("Deployed " + container + " to " + integrator, results);
           	Event.publishEvent(EventType.B2Bi_MapProxy_ContainerDeployment_Succeeded, "Info", user, "Deploy", "Success", "Container", container.getId()
           			+ " " + container.getExtendedEventContent().toString() + " " + integrator.getExtendedEventContent().toString(), "Success deploying container for user "
           			+ user + ": " + container.getId() + " " + container.getExtendedEventContent().toString() + " " + integrator.getExtendedEventContent().toString());
        } else
        {
            // On failure results gets a summary line and the API's error lines, and logError then
            // adds one more ERROR line after them.
            if (null != results)
            {
                results.add("ERROR:Deploying " + container + " to " + integrator + " FAILED");
                results.addAll(api.getErrorResults());
            }
           logError("Deploying " + container + " to " + integrator + " FAILED; the CN log may contain additional information", null, results);
           Event.publishEvent(EventType.B2Bi_MapProxy_ContainerDeployment_Failed, "Info", user, "Deploy", "Failure", "Container", container.getId()
        		   + " " + container.getExtendedEventContent().toString() + " " + integrator.getExtendedEventContent().toString(), "Failure deploying container for user " + user
        		   + ": " + container.getId() + " " + container.getExtendedEventContent().toString() + " " + integrator.getExtendedEventContent().toString());
        }
        return success;
    }

    // convenience methods
    private void logError(String msg, Throwable t, List<String> results)
    {
        logger.error(msg, t);
        if (null != results)
            results.add("ERROR:" + msg + (null != t ? " - " + t : ""));
    }
    private void logWarn(String msg, Throwable t, List<String> results)
    {
        logger.warn(msg, t);
        // Warnings are also prefixed "ERROR:", so anything scanning results for that prefix treats
        // them as errors.
        if (null != results)
            results.add("ERROR:" + msg + (null != t ? " - " + t : ""));
    }
    private void logDebug(String msg, List<String> results)
    {
        if (logger.isDebugEnabled())
            logger.debug(msg);
        // The message is added to results even when debug logging is off.
        if (null != results)
            results.add("INFO:>" + msg);
    }
    private void logInfo(String msg, List<String> results)
    {
        if (logger.isInfoEnabled())
            logger.info(msg);
        if (null != results)
            results.add("INFO:>" + msg);
    }
}
