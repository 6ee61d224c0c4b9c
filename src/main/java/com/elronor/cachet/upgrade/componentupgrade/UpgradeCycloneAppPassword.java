/*
 * Upgrade step that sets the single cycloneApp user's name and password from the security.xml
 * entry named cyclone system user, then records password history for every user. security.xml is
 * read only when exactly one cycloneApp User exists; errors while reading it, decrypting or
 * committing are logged and leave the password unchanged, and the history step still runs
 * afterwards.
 */
package com.elronor.cachet.upgrade.componentupgrade;

import com.elronor.cachet.administration.Password;
import com.elronor.cachet.administration.PasswordHistory;
import com.elronor.cachet.administration.User;
import com.elronor.cachet.security.AuthenticationService;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.configuration.Encryptor;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistry;

import java.sql.Connection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class UpgradeCycloneAppPassword extends ComponentUpgradeItem {
    private static final Logger logger =
            Logger.getLogger("com.elronor.cachet.upgrade.componentupgrade.UpgradeCycloneAppPassword");

    @Override
    public String getVersion() {
        return "5.4.0.0.0.1521";
    }

    @Override
    public String getSchemaName() {
        return "Cachet";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection)
            throws Exception {
        logger.debug("Post-upgrading CycloneAppPassword");

        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, User.class);
        query.appendEQ("userId", "cycloneApp");

        List list = query.execute();

        boolean upgraded = false;

        // the system user named "cyclone system user" in security.xml
        // becomes "cycloneApp" with the password taken from security.xml
        if (list.size() == 1) {
            User user = (User) list.get(0);
            Password password = user.getPassword();

            // Any exception in this block, including a missing SystemUsers element, falls through
            // to the warning below instead of failing the upgrade.
            try {

                Document doc = new SAXBuilder().build(FileRegistry.getInstance().getFileAsStream("security.xml"));

                List systemUsers = doc.getRootElement().getChild("SystemUsers").getChildren();

                for (Object systemUser : systemUsers) {
                    Element element = (Element) systemUser;
                    String userid = element.getAttributeValue("name");
                    // Matching on the name attribute is exact and case-sensitive; each match runs
                    // its own transaction, so a repeated entry is applied again and the last one
                    // wins.
                    if (userid.equals("cyclone system user")) {
                        String pwd = (Encryptor.decryptString(element.getAttributeValue("pwd")));
                        entityManager.getTransaction().begin();
                        user.setName("cycloneApp", "system user");
                        // Password.encode converts the decrypted plain text into the stored form,
                        // and the commit writes it together with the new name.
                        password.setContent(Password.encode(pwd));
                        entityManager.getTransaction().commit();
                        logger.info("\"cyclone system user\" password upgraded");
                        upgraded = true;
                    }
                }

            } catch (Exception e) {
                // if there is an error, leave the password unchanged
                logger.warn(e.toString(), e);
            }

        }

        // Reached both when no single cycloneApp user exists and when security.xml had no matching
        // entry or could not be processed.
        if (!upgraded) {
            logger.warn("\"cyclone system user\" not found to upgrade");
        }

        new AuthenticationService();

        query = PersistenceUtil.createLegacyQuery(entityManager, User.class);
        // A fresh, unfiltered query, so every User, not only cycloneApp, has its current password
        // logged to history.
        list = query.execute();

        for (Object aList : list) {
            User user = (User) aList;
            PasswordHistory.logPasswordHistory(user);
        }

    }
}
