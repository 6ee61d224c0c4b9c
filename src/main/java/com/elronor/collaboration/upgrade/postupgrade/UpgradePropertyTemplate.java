/*
 * Makes sure the default party template and the default document template exist, looking each up
 * by name and persisting whichever is missing in its own short transaction. The party template's
 * name is the one the party attribute upgrade looks up. A second run finds both templates and
 * changes nothing. executeUpgrade uses the thread's current entity manager when none is passed in,
 * and the connection is not used.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.collaboration.PropertyTemplate;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradePropertyTemplate extends PostUpgradeItem {
    private static final Logger LOG = Logger.getLogger(UpgradePropertyTemplate.class.getName());

    @Override
    public String getVersion() {
        return "5.11.0.0.0.5099";
    }

    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        if (entityManager == null) {
            entityManager = PersistenceUtil.currentEntityManager();
        }
        addDefaultTemplates(entityManager);
    }

    private void addDefaultTemplates(EntityManager entityManager) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, PropertyTemplate.class);
        query.appendEQ("name", "DefaultPartyAttributeTemplate");
        // The null check below relies on findOnly returning null when no template has that name.
        PropertyTemplate template = (PropertyTemplate) query.findOnly();
        if (template == null) {
            LOG.debug("adding default party template");
            entityManager.getTransaction().begin();
            // The nested subclass chosen here sets the template's kind: a party template here and
            // a document template below.
            template = new PropertyTemplate.PartyPropertyTemplate("DefaultPartyAttributeTemplate");
            entityManager.persist(template);
            entityManager.getTransaction().commit();
        }

        // A new query is built for the second name rather than reusing the first one.
        query = PersistenceUtil.createLegacyQuery(entityManager, PropertyTemplate.class);
        query.appendEQ("name", "DefaultDocumentAttributeTemplate");
        template = (PropertyTemplate) query.findOnly();
        if (template == null) {
            LOG.debug("adding default document template");
            entityManager.getTransaction().begin();
            template = new PropertyTemplate.DocumentPropertyTemplate("DefaultDocumentAttributeTemplate");
            entityManager.persist(template);
            entityManager.getTransaction().commit();
        }
    }
}
