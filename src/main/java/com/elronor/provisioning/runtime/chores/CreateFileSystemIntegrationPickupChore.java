/*
 * Creates the file system integration pickup exchange point unless an integration consumer
 * exchange point already exists. harvestParameters must succeed first to supply the path and the
 * backup flag. execute then opens a transaction, persists and names the exchange point, and calls
 * the inherited setConsumptionProperties and setParseActions in that order. An error status from
 * either call rolls back the transaction and is returned. The point is enabled and committed only
 * after both calls succeed.
 */
package com.elronor.provisioning.runtime.chores;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.jobengine.ErrorStatus;
import com.elronor.jobengine.FinalStatus;
import com.elronor.jobengine.SuccessStatus;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;

import org.apache.log4j.Logger;

public class CreateFileSystemIntegrationPickupChore extends BaseCreateExchangePointChore {

	private final static Logger logger = Logger.getLogger(CreateFileSystemIntegrationPickupChore.class);
	
	/**
	 * Required and has no default.
	 */
	String path;
	boolean doBackup;
	
	/* (non-Javadoc)
	 * @see com.elronor.jobengine.AbstractChore#execute()
	 */
	public FinalStatus execute() {
		FinalStatus status = harvestParameters();
		if(status.isError()) {
			logger.error("Unable to get required/valid parameters to create " +
					"File System application pickup: " + status.getMessage());
			return status;
		}

		try {
			// make sure one doesn't already exist
			Collection c = ExchangePointManager.getInstance().getIntegrationConsumerExchangePoints();
		
			// Any existing integration consumer point, whatever its path, makes this chore skip
			// and return the successful harvest status. A lookup failure is treated like an empty
			// result, so creation goes ahead.
			if(c != null && !c.isEmpty()) {
				if(logger.isInfoEnabled()) {
					logger.info("integration consumer exchange points already exist...skipping this chore");
				}
				return status;
			}		
		} catch(ExchangePointManagerException epme) {
			// it's okay if one doesn't exist
		}
		
		// create and persist the file system exchange point
		PersistenceUtil.currentEntityManager().getTransaction().begin();
		FileSystemExchangePoint exchangePoint = new FileSystemExchangePoint();
		// Persisted before its fields are set, so later changes are saved at commit. The enabled
		// flag is set only after both setup steps pass.
		PersistenceUtil.currentEntityManager().persist(exchangePoint);
		exchangePoint.setPath(path);
		exchangePoint.setIntegration(true);
		exchangePoint.setDoBackup(doBackup);

		ExchangePointManager.getInstance().populateExchangePointName(exchangePoint);
		
		if(logger.isDebugEnabled()) {
			logger.debug("Creating Consumption Properties");
		}
		// Each step reports failure through its returned status rather than by throwing; the first
		// error stops the chain.
		status = this.setConsumptionProperties(exchangePoint);
		if(status.isError()) {
			logger.error("Unable to create File System ExchangePoint: " + status.getMessage());
			// Rolling back discards the persisted exchange point together with any changes made
			// before the error.
			PersistenceUtil.currentEntityManager().getTransaction().rollback();
			return status;
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("Adding Parsing Actions");
		}
		status = this.setParseActions(exchangePoint);
		if(status.isError()) {
			logger.error("Unable to create File System ExchangePoint: " + status.getMessage());
			PersistenceUtil.currentEntityManager().getTransaction().rollback();
			return status;
		}
		
		exchangePoint.setEnabled(true);	
		PersistenceUtil.currentEntityManager().getTransaction().commit();		
		return new SuccessStatus();
	}
	
	/**
	 * The path check returns before any field changes. doBackup is then parsed straight into its
	 * field: "true" in any letter case gives true, another value gives false, and blank gives the
	 * default of true.
	 */
	private FinalStatus harvestParameters() {
		String path = getValueFromParametersOrContext("File_System_ExchangePoint_Path");
		if(StringUtil.isNullEmptyOrBlank(path)) {
			return new ErrorStatus("File System ExchangePoint Path is required");
		}
			
		String doBackup = getValueFromParametersOrContext("ExchangePoint_Do_Backups");
		if(!StringUtil.isNullEmptyOrBlank(doBackup)) 
			this.doBackup = Boolean.valueOf(doBackup).booleanValue();
		else 
			this.doBackup = true; // default
		
		this.path = path;
		
		return new SuccessStatus();
	}
}
