/*
 * Gives an existing local party a file system application delivery: a RawMessageDelivery protocol
 * bound to a new integration FileSystemExchangePoint. harvestParameters validates the party name
 * and the path, parses the flags and numbers with their defaults, and stores them in fields that
 * execute then applies. execute does nothing more when the party already has any business
 * protocol. Otherwise it creates the exchange point and the protocol in one transaction and rolls
 * back an open transaction on any exception.
 */
package com.elronor.provisioning.runtime.chores;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RawMessageDelivery;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.jobengine.ErrorStatus;
import com.elronor.jobengine.FinalStatus;
import com.elronor.jobengine.SuccessStatus;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Creates a File System application delivery associated with the local party
 * specified by the LocalParty_Name parameter.
 */
public class CreateFileSystemIntegrationDeliveryChore extends BaseCreateExchangePointChore {
	
	private final static Logger logger = Logger.getLogger(CreateFileSystemIntegrationDeliveryChore.class);
	
	/**
	 * Required; harvestParameters rejects a blank value.
	 */
	String path;
	boolean doBackup;
	boolean preserveFileNames;
	/**
	 * Can be true only when preserveFileNames is true.
	 */
	boolean overwriteDupFileNames;
	/**
	 * Defaults to 10 when blank, and numRetries defaults to 3.
	 */
	int maxConcurrentConnections;
	int numRetries;
	String localPartyName;

	/* (non-Javadoc)
	 * @see com.elronor.jobengine.AbstractChore#execute()
	 */
	public FinalStatus execute() {
		// Runs outside the try, so a NumberFormatException from parsing a numeric parameter
		// propagates out of execute instead of becoming an ErrorStatus.
		FinalStatus status = harvestParameters();
		if(status.isError()) {
			logger.error("Unable to get required/valid parameters to create " +
					"File System application pickup: " + status.getMessage());
			return status;
		}
		
		try {
			// A name that resolves to nothing, or to a party that is not a LocalParty, throws here
			// and is reported through the catch as an ErrorStatus.
			LocalParty localParty = (LocalParty)PartyManagerFactory.getPartyManager().getPartyByName(localPartyName);
			
			Collection c = localParty.getBusinessProtocols();
			
			// Any existing protocol of any kind counts as already configured. Only a null or empty
			// collection leads to creation.
			if(c == null || c.isEmpty()) {
				// create the file system exchange point
				PersistenceUtil.currentEntityManager().getTransaction().begin();
				FileSystemExchangePoint exchangePoint = new FileSystemExchangePoint();
				// The entity is made managed before its fields are set, so the setter calls that
				// follow are written out at commit.
				PersistenceUtil.currentEntityManager().persist(exchangePoint);
				exchangePoint.setPath(path);
				exchangePoint.setIntegration(true);
				exchangePoint.setDoBackup(doBackup);
				exchangePoint.setEnabled(true);
				exchangePoint.setPreserveFilename(preserveFileNames);
				exchangePoint.setOverwriteIfDuplicate(overwriteDupFileNames);
				exchangePoint.setMaxConcurrentConnections(maxConcurrentConnections);
				exchangePoint.setRetries(numRetries);
				
				BusinessProtocol biz = new RawMessageDelivery();
				biz.setEnabled(true);
				biz.setExchangePoint(exchangePoint);
				biz.setIntegration(true);
				
				// Adding the protocol to the party is what links the new delivery to that party.
				localParty.addBusinessProtocol(biz);
				
				ExchangePointManager.getInstance().populateExchangePointName(exchangePoint);
								
				PersistenceUtil.currentEntityManager().getTransaction().commit();				
			} else {
				if(logger.isInfoEnabled()) {
					logger.info("application delivery exchange point(s) already configured....skipping this chore");
				}
				// Returns the harvest status, a success, so skipping is not treated as an error.
				return status;
			}
			
			
		} catch(Exception e) {
			if(PersistenceUtil.currentEntityManager().getTransaction().isActive())
				PersistenceUtil.currentEntityManager().getTransaction().rollback();
			logger.error("Error in creating File System Integration Deliver", e);
			return new ErrorStatus("Error in creating File System Application Delivery: " + e.getMessage());
		}
		
		return new SuccessStatus();		
	}
	
	/**
	 * All parameters are read first and then validated: the party name is checked before the path.
	 * The fields are assigned only after every value has been derived.
	 */
	private FinalStatus harvestParameters() {
		String path = getValueFromParametersOrContext("File_System_ExchangePoint_Path");
		String doBackupValue = getValueFromParametersOrContext("ExchangePoint_Do_Backups");
		String preserveFileNamesValue = getValueFromParametersOrContext("ExchangePoint_Preserve_Orig_FileNames");
		String overwriteDupFileNamesValue = getValueFromParametersOrContext("ExchangePoint_Overwrite_Dup_FileNames");
		String maxConcurrentConnectionsValue = getValueFromParametersOrContext("ExchangePoint_Max_Concurrent_Connections");
		String numRetriesValue = getValueFromParametersOrContext("ExchangePoint_Retries");
		String localPartyName = getValueFromParametersOrContext("LocalParty_Name");
		
		if(StringUtil.isNullEmptyOrBlank(localPartyName)) 
			return new ErrorStatus("Community Name is required");
		
		if(StringUtil.isNullEmptyOrBlank(path))
			return new ErrorStatus("File System ExchangePoint Path is required");
		
		boolean doBackup;
		// Blank gives true; otherwise only "true" in any letter case gives true.
		if(!StringUtil.isNullEmptyOrBlank(doBackupValue)) 
			doBackup = Boolean.valueOf(doBackupValue).booleanValue();
		else 
			doBackup = true; // default
		
		boolean preserveFileNames;
		if(!StringUtil.isNullEmptyOrBlank(preserveFileNamesValue)) 
			preserveFileNames = Boolean.valueOf(preserveFileNamesValue).booleanValue();
		else
			preserveFileNames = true;
		
		boolean overwriteDupFileNames = false;
		// When original names are not preserved, the overwrite parameter is ignored and stays
		// false; for example, preserve "false" with overwrite "true" gives false.
		if(preserveFileNames) {
			if(!StringUtil.isNullEmptyOrBlank(overwriteDupFileNamesValue))
				overwriteDupFileNames = Boolean.valueOf(overwriteDupFileNamesValue).booleanValue();
			else
				overwriteDupFileNames = false;		
		}
		
		int maxConcurrentConnections;
		if(!StringUtil.isNullEmptyOrBlank(maxConcurrentConnectionsValue)) {
			// parseInt accepts only a plain decimal integer, so "10 " or "ten" throws
			// NumberFormatException. No range is checked, so 0 or a negative number is accepted.
			maxConcurrentConnections = Integer.parseInt(maxConcurrentConnectionsValue);
		} else 
			maxConcurrentConnections = 10;
		
		int numRetries;
		if(!StringUtil.isNullEmptyOrBlank(numRetriesValue))
			numRetries = Integer.parseInt(numRetriesValue);
		else
			numRetries = 3;
		
		this.path = path;
		this.doBackup = doBackup;
		this.preserveFileNames = preserveFileNames;
		this.overwriteDupFileNames = overwriteDupFileNames;
		this.maxConcurrentConnections = maxConcurrentConnections;
		this.numRetries = numRetries;
		this.localPartyName = localPartyName;
		
		return new SuccessStatus();
	}
	
}
