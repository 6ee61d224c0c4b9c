/*
 * Keeps one connector per cluster node, keyed by the local node name, and hands it out through
 * synchronized static methods. A connector is reused while its primary and backup host and port
 * match the request; when any of them changes, the old one is stopped and replaced. A new
 * connector gets an overflow file in a per-node folder, a size read from a property, and a product
 * name chosen from the messaging and license settings.
 */
package com.elronor.monitoring.sentinel;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.common.system.SystemProperties;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is the main class to get an instance of a 'SentinelConnector' which
 * is an interface to Sentinel.
 */
public class SentinelConnectorManager 
{
    // Statics
    ////////////////////////////////////////////////////////////////////////////
    private static final Logger logger = Logger.getLogger(
        SentinelConnectorManager.class);
    private static SentinelConnectorManager instance;    
    /**
     * Built lazily with the singleton; it holds only connectors that were created successfully.
     */
    private static Map<String,SentinelConnector> connectors;

    // Private ctor
    ////////////////////////////////////////////////////////////////////////////
    private SentinelConnectorManager()
    {
    }
    
    // Static Methods
    ////////////////////////////////////////////////////////////////////////////
    
    public synchronized static SentinelConnector getSentinelConnector(String host,int port) 
    {
        // An empty backup host and port -1 count in the match, so a cached connector with a real
        // backup is replaced by this overload.
        return getSentinelConnector(host,port,"",-1);
    }    
    
    public synchronized static SentinelConnector getSentinelConnector(String host,int port,
                                                                      String backupHost, int backupPort) 
    {
        if (instance == null) {
            instance = new SentinelConnectorManager();
            connectors = new HashMap<String,SentinelConnector>();
        }

        // Returns null until the cluster has started, since the node name is not known before
        // then.
        if (!ClusterInfo.getInstance().isStarted()) return null;
        String nodeName = ClusterInfo.getInstance().getLocalNodeId().getName();
        SentinelConnector oldSentinelConnector = connectors.get(nodeName);
        if( oldSentinelConnector != null )
        {
            // All four values must match; for example a changed backup port alone replaces the
            // connector.
            boolean isHostChanged = 
                !StringUtil.areEqual(oldSentinelConnector.getHost(),host)
                || oldSentinelConnector.getPort() != port
                || !StringUtil.areEqual(oldSentinelConnector.getBackupHost(),backupHost)
                || oldSentinelConnector.getBackupPort() != backupPort;
                    
            // If the host haven't changed, use the existing SentinelConnector
            if( !isHostChanged )
                return oldSentinelConnector;

            // The host changed, get rid of the old one.
            if( logger.isInfoEnabled() )
            {
                logger.info("Stopping obsolete Sentinel Connector ('" 
                                + oldSentinelConnector.getHost() 
                                + "@" 
                                + oldSentinelConnector.getPort()
                                + "' / '" 
                                + oldSentinelConnector.getBackupHost() 
                                + "@" 
                                + oldSentinelConnector.getBackupPort() 
                                + "')");
            }
            // The old connector is stopped and removed before the new one is built, so if building
            // fails the node has none cached.
            oldSentinelConnector.stop();
            connectors.remove(nodeName);
            
            if( logger.isInfoEnabled() )
            {
                logger.info("Sentinel configuration has changed: primary = '"
                    + host + "@" + port + "' (was '"
                    + oldSentinelConnector.getHost() + "@" 
                    + oldSentinelConnector.getPort() + "'), "
                    + "backup = '" + backupHost + "@" + backupPort
                    + "' (was '" + oldSentinelConnector.getBackupHost()
                    + "@" + oldSentinelConnector.getBackupPort() + "')");
            }
        }        
        
        // A mkdirs failure from a SecurityException is only logged, and then creating the
        // connector may fail.
        File directory = new File(FileRegistry.getInstance().getFile
            ("sentinelOverflow"), "sentinelUA");
        
        // A failure to create the directory is only logged, not rethrown.
        try {
            FileUtil.mkdirs(directory, logger);    
        } catch(SecurityException se) {
            if( logger.isInfoEnabled() )
                logger.info(se);
        }
        String overflowFile = new File(directory, nodeName).getAbsolutePath();
        // A missing or unreadable property gives -1, which like zero or a negative value falls
        // back to 10 MB.
        int sizeMB = -1;
        try {
            sizeMB = SystemProperties.getInt("sentinel.overflow.sizeMB");
        } catch (Exception e) {
            sizeMB  = -1;
        }
        if (sizeMB <= 0){
           sizeMB = Integer.parseInt("10");
        }
        SentinelConnector sc = SentinelConnector.instance(
            instance,host,port,backupHost,backupPort,overflowFile,sizeMB);

        // A failed creation returns null and is not cached, so the next call tries again.
        if( sc != null )
        {
            // Configure the product name and add the instance in the cache
            // by cluster node name.
            sc.setProductName(MessagingProfilesApi.areMessagingProfilesEnabled() ?
                              SentinelConnector.B2BI_NAME :
                              LicenseManager.getInstance().isActivator() ? 
                              SentinelConnector.ACTIVATOR_NAME :
                              SentinelConnector.PRODUCT_NAME);
            connectors.put( nodeName, sc );
        }

        return sc;
    }

}
