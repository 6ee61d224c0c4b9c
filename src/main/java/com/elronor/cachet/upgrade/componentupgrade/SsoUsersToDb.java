/*
 * Reads each SystemUsers entry of security.xml, decrypts its pwd attribute and upserts an
 * SsoSecurityUser by user name with that password re-encrypted. A cycloneApp entry whose decrypted
 * password matches either of two fixed literals first gets a random numeric password, which is
 * also written to the matching Cachet User. Failures are logged and rethrown.
 */
package com.elronor.cachet.upgrade.componentupgrade;

import com.elronor.cachet.administration.Password;
import com.elronor.cachet.administration.SsoSecurityUser;
import com.elronor.cachet.administration.User;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.configuration.Encryptor;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistry;

import java.security.SecureRandom;
import java.sql.Connection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * This task copies the system users from the security.xml file into the database
 * as SSO security users, storing their passwords encrypted.
 */
public class SsoUsersToDb extends ComponentUpgradeItem {

    private static final Logger logger = Logger.getLogger("com.elronor.cachet.upgrade.componentupgrade.SsoUsersToDb");

    @Override
    public String getVersion() {
        return "5.5.1.0.0.2420";
    }

    @Override
    public String getSchemaName() {
        return "Cachet";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection)
            throws Exception {
        // Read in security.xml file
        try {

            // A missing SystemUsers child makes getChild return null, and the resulting
            // NullPointerException is logged and rethrown by the catch below.
            Document doc = new SAXBuilder().build(FileRegistry.getInstance().getFileAsStream("security.xml"));

            List systemUsers = doc.getRootElement().getChild("SystemUsers").getChildren();

            for (Object systemUser : systemUsers) {
                Element user = (Element) systemUser;
                String username = user.getAttributeValue("name");
                String userid =  user.getAttributeValue("id");
                String pwd = (Encryptor.decryptString(user.getAttributeValue("pwd")));
                // Every entry needs an id attribute, since equals is called on it; the stored pwd
                // is decrypted again for each test and trimmed before the case-insensitive
                // comparison.
                if (userid.equals("cycloneApp") && (
                    (Encryptor.decryptString(user.getAttributeValue("pwd"))).trim().equalsIgnoreCase("secret") || 
                    (Encryptor.decryptString(user.getAttributeValue("pwd"))).trim().equalsIgnoreCase("Secret1") )
                   ) {
                    // The unsigned shift clears the sign bit of the random long, so the new
                    // password is a non-negative decimal of at most 19 digits.
                    logger.info("cycloneApp user has a default password");
                    // replace the default password with an unpredictable numeric one
                    pwd = String.valueOf(new SecureRandom().nextLong() >>> 1);
                    LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, User.class);
                    query.appendEQ("userId", "cycloneApp");
                    List list = query.execute();
                    // The Cachet User is updated only when exactly one matches; otherwise its
                    // password stays, yet the SSO user below still receives the new value.
                    if(list.size()==1)
                    {
                        logger.info("updating password for cycloneApp in Cachet");
                        User cycloneUser = (User)list.get(0);
                        Password password = cycloneUser.getPassword();
                        entityManager.getTransaction().begin();
                        password.setContent(Password.encode(pwd));
                        entityManager.getTransaction().commit();
                    }
                    
                } 
                createSsoSecurityUser(entityManager, username, userid, pwd);
            }

        } catch (Exception e) {
            logger.warn("Error during adding system users from security.xml to ConfigItems", e);
            throw e;
        }
    }

    /**
     * findOnly looks up the existing SsoSecurityUser by name; a new one is persisted, otherwise
     * only its encrypted password changes and its stored user id stays.
     */
    private static void createSsoSecurityUser(EntityManager dm, String username, String userid, String pwd) {

        String encryptPwd = null;

        try {
            // An encryption failure is only logged, leaving encryptPwd null, and that null is what
            // gets stored.
            encryptPwd = Encryptor.encryptString(pwd);
        } catch (Exception e) {
            logger.warn(e.toString(), e);
        }

        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, SsoSecurityUser.class);

        query.appendEQ("userName", username);

        SsoSecurityUser queriedSsu = (SsoSecurityUser) query.findOnly();

        dm.getTransaction().begin();

        if (queriedSsu == null) {
            SsoSecurityUser ssu = new SsoSecurityUser(username, userid, encryptPwd);
            dm.persist(ssu);
        }
        else {
            queriedSsu.setEncryptedPwd(encryptPwd);
            dm.persist(queriedSsu);
        }

        dm.getTransaction().commit();
    }

}
