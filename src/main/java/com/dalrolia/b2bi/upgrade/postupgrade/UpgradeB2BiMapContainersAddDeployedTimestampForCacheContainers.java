/*
 * Sets DeployedTimestamp on every map container whose location is CACHE, using the last-modified
 * time of that container's directory under the map proxy cache directory. Each container is
 * handled as best effort: a failure is logged at debug and the loop continues. All updates are
 * committed in one transaction. Any outer failure is logged and rolled back but not rethrown, so
 * the upgrade run goes on.
 */
package com.dalrolia.b2bi.upgrade.postupgrade;

import com.dalrolia.b2bi.mapproxy.MapProxyUtil;
import com.dalrolia.b2bi.mapproxy.container.MapContainer;
import com.dalrolia.b2bi.mapproxy.container.MapContainerLocation;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.File;
import java.sql.Connection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This takes care of populating the B2BiMapContainers with the DeployedTimestamp attribute values for existing cached containers.
 *
 */
public class UpgradeB2BiMapContainersAddDeployedTimestampForCacheContainers extends PostUpgradeItem {
    private static final Logger logger = Logger.getLogger("com.dalrolia.b2bi.upgrade.postupgrade.UpgradeB2BiMapContainersAddDeployedTimestampForCacheContainers");

    public String getVersion() {
        return "5.11.0.0.0.5747";
    }

    public String getSchemaName() {
        return "B2Bi";
    }

    /**
     * Executes a post-upgrade to populate the B2BiMapContainers with DeployedTimestamp values.
     * @param entityManager Entity Manager
     * @param connection Connection
     * @throws Exception
     */
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
    {
        logger.info("Started upgrading table b2biMapContainers - populate DeployedTimestamp column.");
        try {
            LegacyQuery<MapContainer> query = PersistenceUtil.createLegacyQuery(entityManager, MapContainer.class);
            // Containers at any location other than CACHE are left alone.
            query.appendEQ("location", MapContainerLocation.CACHE);
            List<MapContainer> containers = query.execute();
            // The query runs before the transaction begins; only the setter calls fall inside it.
            entityManager.getTransaction().begin();
            for (MapContainer container : containers) {
                try {
                    // Do best effort. No need to have it block upgrade.
                    File containerDir = new File(MapProxyUtil.getCacheDirectory(), container.getDirectoryName());
                    // File.lastModified returns 0 when the directory is missing or unreadable, so
                    // such a container gets 0 rather than raising an error.
                    long deployedTimestamp = containerDir.lastModified();
                    container.setDeployedTimestamp(deployedTimestamp);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Container " + container.getName() + " updated with the deployed timestamp " + deployedTimestamp);
                    }
                } catch (Exception e) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Unable to set DeployedTimestamp for container " + container.getName());
                        }
                }
            }
            // A single commit covers every container; it is not split into blocks.
            entityManager.getTransaction().commit();
            logger.info("Finished upgrading table b2biMapContainers.");
        }
        catch (Exception e) {
            // No rethrow follows, so executeUpgrade returns normally even after this error and
            // rollback.
            logger.error("Error upgrading table b2biMapContainers", e);
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
        }
    }
}
