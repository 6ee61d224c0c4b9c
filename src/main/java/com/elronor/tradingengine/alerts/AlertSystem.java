/*
 * Runs trading-engine alert setup as a cluster singleton. startup() fills the parameter cache from
 * the alerts XML and registers the class with the singleton starter. start() then reloads that
 * cache, deletes every existing "TE_Alert" definition, builds and persists fresh definitions from
 * the same document, starts the interval manager, and finally notifies the definitions singleton.
 * All of these steps share the parsed document held in a static field.
 */
package com.elronor.tradingengine.alerts;

import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.elronor.alerts.AlertDefinition;
import com.elronor.alerts.AlertDefinitionsManager;
import com.elronor.alerts.AlertDefinitionsSingleton;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.alerts.caching.AlertIntervalManager;
import com.elronor.tradingengine.alerts.config.AlertConfigurationException;
import com.elronor.tradingengine.alerts.config.AlertDefinitionBuilder;
import com.elronor.tradingengine.alerts.config.CommunityParameterCache;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class AlertSystem extends ClusterSingleton implements IAlertSystem {
    private static final Logger logger = Logger
            .getLogger(AlertSystem.class.getName());

    /** Loaded only once, on first use. */
    private static volatile Document configurationDocument;

    /**
     * Builds a new array on each call, so a caller changing it affects no other caller.
     */
    public static String[] getSupportedNodeTypes() {
        return new String[] { "CN", "TE", "TX" };
    }

    public synchronized static IAlertSystem getInstance() {
        return (IAlertSystem) getInstance(AlertSystem.class);
    }

    public static void startup() {
        // The cache is loaded before registering, so an unreadable alerts.xml surfaces here as a
        // RuntimeException and the class is never registered.
        loadCompanyConfiguration();
        SingletonStarter.getInstance().register(AlertSystem.class);
    }

    public static void shutdown() {
        SingletonStarter.getInstance().deregister(AlertSystem.class);
    }

    @Override
    public void start() {
        try {
            logger.info("Starting AlertSystem cluster singleton");
            // The order matters: old definitions go before new ones are stored, and the interval
            // manager starts, and completion is announced, only if every earlier step succeeded.
            loadCompanyConfiguration();
            deleteOldDefinitions();
            populateNewDefinitions();
            startAlertIntervalManager();
            logger.info("Finished starting AlertSystem cluster singleton");
            notifyAlertSingletonStartupCompleted();

        } catch (Exception ex) {
            // Failures are logged and swallowed, so start() returns normally and later steps are
            // simply skipped.
            logger.warn("Trading engine alerts not started.", ex);
        }
    }

    private void notifyAlertSingletonStartupCompleted() {
        AlertDefinitionsSingleton.getInstance().alertSystemStartupCompleted();
    }

    @Override
    public void stop() {
        AlertIntervalManager.getInstance().stop();
    }

    private static void loadCompanyConfiguration() {
        try {
            CommunityParameterCache.getInstance().initializeFromDocument(
                    getConfigurationDocument());
        } catch (Exception ex) {
            throw new RuntimeException(
                    "Error loading company configuration information", ex);
        }
    }

    private void startAlertIntervalManager() {
        try {
            AlertIntervalManager.getInstance().start(getConfigurationDocument());
        } catch (Exception ex) {
            throw new RuntimeException("Could not start alert interval manager.", ex);
        }
    }

    /**
     * Each definition is removed separately by id through the definitions singleton; an empty
     * collection deletes nothing.
     */
    void deleteOldDefinitions() {
        Collection defs = AlertDefinitionsManager.getInstance()
                .getAlertDefinitionsByType("TE_Alert");
        logger.debug("Deleting "+defs.size()+" TE alert definitions.");
        AlertDefinition definition;
        for (Iterator it = defs.iterator(); it.hasNext();) {
            definition = (AlertDefinition) it.next();
            AlertDefinitionsSingleton.getInstance().deleteAlert(definition.getId());
        }
    }

    @SuppressWarnings("unchecked")
    void populateNewDefinitions()
        throws DocumentException, FileNotFoundException, AlertConfigurationException {
        Document document = getConfigurationDocument();

        AlertDefinitionBuilder builder = new AlertDefinitionBuilder(document);
        List<AlertDefinition> alertDefinitions = builder.buildAlertDefinitions();

        EntityManager em = PersistenceUtil.currentEntityManager();
        // All built definitions are stored in one transaction, so a failure leaves none of them
        // persisted.
        em.getTransaction().begin();
        // Storage failures are logged, rolled back and rethrown, so start() does not go on to
        // the interval manager.
        try {
            PersistenceUtil.persistAll(em, alertDefinitions);
            em.getTransaction().commit();
        } catch (Exception ex) {
            logger.error("Error storing alert definitions", ex);
            // Rollback is attempted only while the transaction is still active, since a failed
            // commit may already have ended it.
            if (em.getTransaction().isActive())
                em.getTransaction().rollback();
            throw new RuntimeException("Error storing alert definitions", ex);
        }
    }

    /**
     * The file is opened on every call, even when a document is cached, so a missing file raises
     * FileNotFoundException regardless; the stream is closed in finally either way.
     */
    public static Document getConfigurationDocument()
            throws FileNotFoundException, DocumentException {

        FileInputStream inStream = null;
        try {
        	inStream = new FileInputStream(getSourceFile());
            if (configurationDocument == null) {
                SAXReader reader = new SAXReader();
                configurationDocument = reader.read(inStream);
            }
            return configurationDocument;
        } finally {
        	IoUtil.close(inStream);
        }
    }

    static File getSourceFile() {
        // The fallback path joins the property and the name with no separator, so "/opt/conf/"
        // yields "/opt/conf/alerts.xml" and the property needs its trailing slash.
        return FileRegistry.getInstance().getFile("alerts.xml",
                System.getProperty("cyclone.confDir",
                        "../conf/")+"alerts.xml");
    }
}
