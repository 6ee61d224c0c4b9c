package com.elronor.common.upgrade.componentupgrade;

import com.dalrolia.util.persistence.DataStoreConfiguration;
import com.elronor.common.net.ServerDefinition;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.configuration.Encryptor;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Re-stores old style server definition passwords in the current format and
 * re-encrypts the data store password.
 */
public class UpgradePasswords extends ComponentUpgradeItem {


    private static final Logger logger = Logger.getLogger(UpgradePasswords.class);

    @Override
    public String getVersion() {
        return "5.3.1.0.2.1229";
    }

    @Override
    public String getSchemaName() {
        return "Common";
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void executeUpgrade(EntityManager em, Connection conn) throws Exception {
        logger.info("Upgrading Passwords for Server_Definitions");
        // Loads every ServerDefinition so each stored password can be checked.
        LegacyQuery passwordsQuery = PersistenceUtil.createLegacyQuery(em, ServerDefinition.class);
        Collection passwords = passwordsQuery.execute();
        for (Iterator it = passwords.iterator(); it.hasNext(); ) {
            ServerDefinition sd = (ServerDefinition) it.next();
            try {
                // check if the password is stored in the old style
                try {
                    // sd uses the new password storage. if it does not we will have an
                    // exception
                    sd.getPassword();
                } catch (Exception e) {
                    // this means its the old style password.
                    em.getTransaction().begin();
                    // A transaction is opened only for definitions whose getPassword call threw.
                    // Any exception type counts as the old-style signal.
                    String password = sd.getOldStylePassword();
                    sd.setPassword(password);

                    em.getTransaction().commit();
                }

            } catch (Exception e) {
                // Rethrowing aborts the whole item. Definitions after the failing one keep their
                // old-style password, and the data store password below is not re-encrypted.
                logger.warn("Failure to upgrade passwords from Server_Definitions", e);
                throw e;
            }

        }

        // upgrade the data store password.
        try {
            // Encrypts whatever password the current data store authentication holds, then saves
            // it. The step runs once per execution, after all server definitions have been
            // handled.
            DataStoreConfiguration configuration = new DataStoreConfiguration();
            // Get the password and encrypt it.
            configuration.setPassword(Encryptor.encryptString(configuration.getAuthentication().getPassword()));
            // Saving these changes
            configuration.saveConfiguration();
        } catch (Exception e) {
            // A failure here is rethrown after logging, so the upgrade item fails even though the
            // server definitions were already converted.
            logger.warn("Failure to save upgraded password", e);
            throw e;
        }
    }
}
