/*
 * Rewrites the password of every UsernamePasswordCredentials whose current password cannot be
 * read, taking the new value from getOldStylePassword. Credentials whose getPassword call succeeds
 * are left as they are, so a rerun skips records that were already converted. Each conversion
 * commits in its own transaction. A failure while converting is logged and rethrown, which ends
 * the upgrade.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This upgrade is used to update the Username_Password_Credential Password fields.
 */
public class UpgradePasswords extends ComponentUpgradeItem
{
    private static final Logger logger = Logger.getLogger(UpgradePasswords.class);

    @Override
    public String getVersion()
    {
        return "5.3.1.0.2.1229";
    }

    @Override
    public String getSchemaName()
    {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager em, Connection con) throws Exception
    {
        logger.info("Upgrading Passwords for Username_Password_Credentials");

        LegacyQuery passwordsQuery = PersistenceUtil.createLegacyQuery(em, UsernamePasswordCredentials.class);
        Collection passwords = passwordsQuery.execute();

        for (Object item : passwords)
        {
            UsernamePasswordCredentials upc = (UsernamePasswordCredentials) item;
            try
            {
                try
                {
                    // The returned value is discarded because the call only serves as a test. Any
                    // exception it throws is taken to mean the password is still stored in the old
                    // form.
                    upc.getPassword();
                }
                catch (Exception e)
                {
                    // If for some reason we can't get the password, then we'll assume it's not upgraded yet
                    em.getTransaction().begin();
                    // This runs inside the inner catch, so an exception thrown while reading or
                    // setting the old-style password reaches the outer catch and ends the upgrade.
                    String password = upc.getOldStylePassword();
                    upc.setPassword(password);
                    em.getTransaction().commit();
                }
            }
            catch (Exception e)
            {
                logger.warn("Failure to upgrade passwords from Username_Password_Credentials", e);
                throw e;
            }
        }
    }
}
