/*
 * Component upgrade that, in one JPQL bulk update, rewrites each processing step component path
 * starting with %B2BI_SHARED_ROOT% so it starts with %CORE_SOLUTIONS%, the platform file separator
 * and b2bx. On failure it logs, rolls back any active transaction and rethrows.
 */
package com.dalrolia.b2bi.upgrade.componentupgrade;

import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.io.File;
import java.sql.Connection;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class UpdateProcessingStepComponentPath extends ComponentUpgradeItem {
    private static final Logger logger = Logger.getLogger(UpdateProcessingStepComponentPath.class);

    @Override
    public String getVersion() {
        return "5.12.0.0.3.48291";
    }

    @Override
    public String getSchemaName() {
        return "B2Bi";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        logger.info("UpdateProcessingStepComponentPath is running");
        try {
            entityManager.getTransaction().begin();
            // The 18-character prefix is dropped by substring from position 19. With a /
            // separator, %B2BI_SHARED_ROOT%/lib/a.jar becomes %CORE_SOLUTIONS%/b2bx/lib/a.jar, and
            // the trailing % in the pattern matches the rest of the path.
            String jpql = new StringBuilder()
                    .append("update ProcessingStepComponent p set p.absoluteFilePath = concat('%CORE_SOLUTIONS%")
                    .append(File.separator).append("b2bx', substring(p.absoluteFilePath, 19)) ")
                    .append("where p.absoluteFilePath like '\\%B2BI\\_SHARED\\_ROOT\\%%'").toString();
            Query query = entityManager.createQuery(jpql);
            int count = query.executeUpdate();
            entityManager.getTransaction().commit();
            logger.info("Updated component path for " + count + " ProcessingStepComponent records");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
            throw e;
        }
    }
}
