/*
 * Upgrade step that loads every SftpExchangePoint through a legacy query and sets the one boolean
 * flag that matches each point's AuthenticationType enum value. Each exchange point gets its own
 * begin and commit. On failure only the current point's transaction is rolled back, points
 * committed before it stay changed, and the rethrown exception stops the loop.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.sftp.AuthenticationType;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This class will update the new boolean fields in the SftpExchangePoints table 
 * for authentication type.
 */
public class UpgradeSftpExchangePointsAuthType extends ComponentUpgradeItem {

	
	private static final Logger logger = Logger.getLogger(UpgradeSftpExchangePointsAuthType.class.getName());

	/**
	 * Defines the version of this component
	 */	
	public String getVersion() {
		return "5.6.0.0.0.2815";
	}

	public String getSchemaName() {
		return "Collaboration";
	}

	@Override
	public void executeUpgrade(EntityManager em, Connection connection) throws Exception {
		logger.info("Upgrading AuthenticationType in SftpExchangePoints table");
		LegacyQuery sftpXChangeQuery = PersistenceUtil.createLegacyQuery(em,SftpExchangePoint.class);
		// This is a raw collection; each element is cast inside the try, so a failed cast is
		// logged and rethrown like any other error.
		Collection sftpExhchangePoints = sftpXChangeQuery.execute();
		if(sftpExhchangePoints.isEmpty()) {
			logger.info("No entries found in SFTPExchangePoints table. Nothing to update.");
		}
		else {
			logger.info("Size of SFTPExchangePoints table is " + sftpExhchangePoints.size());
		}
		for(Object xChangePoint : sftpExhchangePoints ){
			try {				
				SftpExchangePoint sftpXChange = (SftpExchangePoint)xChangePoint;
				em.getTransaction().begin();
				AuthenticationType authType = sftpXChange.getAuthenticationType();
				// At most one flag is set per point and none is ever cleared, so a flag that was
				// already true stays true.
				if(authType == AuthenticationType.USERNAME_PASSWORD) {
					logger.info("Setting boolean for Password Authentication.");
					sftpXChange.setPasswordAuthentication(true);
				}
				else if(authType == AuthenticationType.PUBLICKEY) {
					logger.info("Setting boolean for PublicKey Authentication.");
					sftpXChange.setPublicKeyAuthentication(true);
				}
				else if(authType == AuthenticationType.HOSTBASED) {
					logger.info("Setting boolean for HostBased Authentication.");
					sftpXChange.setHostBasedAuthentication(true);
				}
				else if(authType == null)
					logger.info("Null value for Authentication Type");
				else 
					logger.info("Unknown value for Authentication Type");
				em.getTransaction().commit();
			} catch(Exception e) {
				if(em.getTransaction().isActive()) {
					em.getTransaction().rollback();
				}
				logger.error("Error encountered in upgrading AuthenticationType in SftpExchangePoints table", e);
				throw e;
			}
		}
	}
}
