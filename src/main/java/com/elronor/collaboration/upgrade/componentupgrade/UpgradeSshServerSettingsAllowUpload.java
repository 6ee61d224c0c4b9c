package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ServerSettingsManager;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.common.system.PropertyNotFoundException;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This upgrade retrieves old SystemProperty value for  "sftp.allowUploadsOnDeliveryExchanges"
 *  and updates SshServerSettings with using it for setting AllowUploadOnDelExchange
 */
public class UpgradeSshServerSettingsAllowUpload extends ComponentUpgradeItem {

	private static final Logger logger = Logger.getLogger("com.elronor.collaboration.upgrade.componentupgrade.UpgradeSshServerSettingsAllowUpload");
	
	/* (non-Javadoc)
	 * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getVersion()
	 */
	@Override
	public String getVersion() {
	
		return "5.11.2.0.0.39782"; 
	}
	
	/* (non-Javadoc)
	 * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getSchemaName()
	 */
	@Override
	public String getSchemaName() {
		
		return "Collaboration";
	}
	
	/* (non-Javadoc)
	 * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#executeUpgrade(javax.persistence.EntityManager, java.sql.Connection)
	 */
	@Override
	public void executeUpgrade(EntityManager entityManager, Connection connection)  throws Exception
	{
	   // The property is read before the transaction starts and removed only after the commit.
	   boolean currentAllowUploadSetting = SystemProperties.getValueAsBoolean("sftp.allowUploadsOnDeliveryExchanges", true);
	    
		logger.info("Updating SshServerSettings, setting AllowUploadOnDelExchange to " + currentAllowUploadSetting);
		try {   
			entityManager.getTransaction().begin();
				
			Collection<? extends ServerSettings> serversSettings = ServerSettingsManager.getAll(SshServerSettings.class);
			for (ServerSettings serverSettings : serversSettings) {
				SshServerSettings sshServerSettings = (SshServerSettings) serverSettings;
				// Every SSH server settings entry receives the same single value.
				sshServerSettings.setAllowUploadOnDelExchange(currentAllowUploadSetting);
				
			}

			// If commit is not reached, the finally block rolls back and the exception still
			// propagates to the caller.
			entityManager.getTransaction().commit();
			removeSystemProperty("sftp.allowUploadsOnDeliveryExchanges");
		} finally {
			if (entityManager.getTransaction().isActive()){
				entityManager.getTransaction().rollback();
			}
		}
	}
	
	/**
	 * Removes the old system property with the given name from the system, if it exists
	 */
	private void removeSystemProperty(String name)
	{
		try {
			// Check that the property to be removed exists
			SystemProperties.getProp(name);
			// Remove it
			logger.info("Removing SystemProperty " + name);
			SystemProperties.removeProperty(name);
		} 
		catch (PropertyNotFoundException e) 
		{
			logger.info("SystemProperty " + name + " doesn't exist. Applying 'true' value for AllowUploadOnDelExchange");
		}
	}
			
}
