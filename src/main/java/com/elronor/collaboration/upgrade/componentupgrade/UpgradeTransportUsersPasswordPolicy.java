/*
 * Gives every FTP and SSH server user that has no password policy the default policy, and records
 * its password history. executeUpgrade first fetches the default policy, then handles all FTP
 * users, then all SSH users, each user in its own transaction. A failure on any user is logged and
 * rethrown, which stops the upgrade; users committed before it keep their new policy.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.transport.ftp.server.FtpUser;
import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicyManager;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeTransportUsersPasswordPolicy extends ComponentUpgradeItem {

    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.upgrade.componentupgrade.UpgradeTransportUsersPasswordPolicy");

    public String getVersion() {
        return "5.10.0.0.0.4289";
    }

    public String getSchemaName() {
        return "Collaboration";
    }

    public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception {
    	//create password policy
    	getDefaultPasswordPolicy();
        addDefaultPasswordPolicyFtpUsers(entityManager);
        addDefaultPasswordPolicySshUsers(entityManager);
    }
    
    /**
     * The returned policy is discarded; the call is made before either user loop begins.
     */
    public void getDefaultPasswordPolicy() throws Exception {
    	PasswordPolicyManager.getDefaultPolicy();
    }

    public void addDefaultPasswordPolicyFtpUsers(EntityManager dm) throws Exception {
        logger.info("Upgrading Ftp Users with default password policy");
       
        LegacyQuery ftpUsersQuery = PersistenceUtil.createLegacyQuery(dm, FtpUser.class);
        Collection<FtpUser> ftpUsers = ftpUsersQuery.execute();
        for (FtpUser ftpUser : ftpUsers) {
        	try {
                // Users that already have a policy are skipped, so rerunning the upgrade only
                // touches those still without one.
                if (null == ftpUser.getPasswordPolicy()) {
                	
                	dm.getTransaction().begin();
        
                	ftpUser.setPasswordPolicy(PasswordPolicyManager.getDefaultPolicy());
                	// Password history is logged after the policy is set and before the commit, so
                	// it runs within the same transaction as the policy change.
                	ftpUser.logPasswordHistory();
                	dm.getTransaction().commit();
                	logger.info("Added default password policy to ftp user " + ftpUser.getName());
                }
        	} catch (Exception e) {
        		logger.warn("Failed to upgrade the ftp user with the default password policy", e);
        		// Rethrowing ends the loop, so later FTP users and all SSH users are not
        		// processed.
        		throw e;
        	}

        }
    }
    
    public void addDefaultPasswordPolicySshUsers(EntityManager dm) throws Exception {
        logger.info("Upgrading Ssh Users with default password policy");
       
        LegacyQuery sshUsersQuery = PersistenceUtil.createLegacyQuery(dm, SshUser.class);
        Collection<SshUser> sshUsers = sshUsersQuery.execute();
        for (SshUser sshUser : sshUsers) {
        	try {
                if (null == sshUser.getPasswordPolicy()) {
                	
                	dm.getTransaction().begin();
        
                	sshUser.setPasswordPolicy(PasswordPolicyManager.getDefaultPolicy());
                	sshUser.logPasswordHistory();
                	dm.getTransaction().commit();
                	logger.info("Added default password policy to ssh user " + sshUser.getName());
                }
        	} catch (Exception e) {
        		logger.warn("Failed to upgrade the ssh user with the default password policy", e);
        		// Rethrowing stops the remaining SSH users; the FTP users were already committed.
        		throw e;
        	}

        }
    }
}
