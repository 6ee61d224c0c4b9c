/*
 * Provisions an AS2 business protocol on an existing local party, bound to a new HTTP exchange
 * point at a given URL. execute first calls harvestParameters, which validates the party name and
 * the URL and stores them with the backup flag in the instance fields. Only after that does
 * execute build and persist the exchange point. getBusinessProtocol wraps the exchange point in an
 * AS2 protocol and attaches a copied consumer exchange point to it, and the protocol is added to
 * the party inside the same transaction. Any exception in that block rolls back an open
 * transaction and is reported as an ErrorStatus.
 */
package com.elronor.provisioning.runtime.chores;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.AS2;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.jobengine.ErrorStatus;
import com.elronor.jobengine.FinalStatus;
import com.elronor.jobengine.SuccessStatus;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.Url;

import org.apache.log4j.Logger;

public class CreateAS2StagedHttpExchangePointChore extends BaseCreateExchangePointChore {

	private final static Logger logger = Logger.getLogger(CreateAS2StagedHttpExchangePointChore.class);
	
	/**
	 * Validated by harvestParameters as an HTTP URL and kept in its original string form.
	 */
	String url;
	String localPartyName;
	/**
	 * Defaults to true when the backup parameter is absent or blank.
	 */
	boolean doBackup;
	
	/* (non-Javadoc)
	 * @see com.elronor.jobengine.AbstractChore#execute()
	 */
	public FinalStatus execute() {
		// Must run first, because the rest of execute reads the three fields this call fills in.
		FinalStatus status = harvestParameters();
		if(status.isError()) {
			logger.error("Unable to get required/valid parameters to create " +
					"AS2 Staged HTTP Exchange Point: " + status.getMessage());
			return status;
		}

		try {
			// get our local party, persist and add to BP list
			Party party = PartyManagerFactory.getPartyManager().getPartyByName(localPartyName);
			
			// The exchange point is marked as non-integration, the same flag getBusinessProtocol
			// later gives the AS2 protocol.
			HttpExchangePoint exchangePoint = new HttpExchangePoint();
			exchangePoint.setUrl(url);
			exchangePoint.setIntegration(false);
			exchangePoint.setDoBackup(doBackup);
			
			// The name is filled in before persist, so the stored row already carries it.
			ExchangePointManager.getInstance().populateExchangePointName(exchangePoint);
			
			//not mandatory and defaults to null....just be explicit
			ExchangePointSecurity security = new ExchangePointSecurity();
			security.setCredentials(null);
			security.setFirewall(null);
			exchangePoint.setExchangePointSecurity(security);
			
			exchangePoint.setEnabled(true);
			// The persist and the protocol addition share one transaction. The cast of party to
			// LocalParty throws if the name resolves to null or to another kind of party, and the
			// catch below then rolls the transaction back.
			PersistenceUtil.currentEntityManager().getTransaction().begin();
			exchangePoint.persist();
			((LocalParty)party).addPublicBusinessProtocol(getBusinessProtocol(exchangePoint));

			PersistenceUtil.currentEntityManager().getTransaction().commit();			
		} catch(Exception e) {
			logger.error("Error in creating an AS2 Staged HTTP ExchangePoint", e);

			// Checked before rollback because the exception can come from before begin, such as
			// the party lookup, when no transaction is open.
			if(PersistenceUtil.currentEntityManager().getTransaction().isActive()) 
				PersistenceUtil.currentEntityManager().getTransaction().rollback();
			
			return new ErrorStatus("Error in creating an AS2 Staged HTTP ExchangePoint: " + e.getMessage());
		}
		
		return new SuccessStatus();		
	}
	
	/**
	 * Builds an enabled, non-integration AS2 protocol whose exchange point is the given producer.
	 * As a side effect it sets a copy of the producer, carrying consumption properties, as the
	 * producer's private exchange point.
	 */
	private BusinessProtocol getBusinessProtocol(ExchangePoint producerExchangePoint) {
		BusinessProtocol biz = new AS2();
		biz.setEnabled(true);
		biz.setExchangePoint(producerExchangePoint);	
		biz.setIntegration(false);
		
		// we use a default ExchangePoint. clone of the producer
		ExchangePoint consumerExchangePoint = (ExchangePoint)producerExchangePoint.copy();
		
		// add consumption properties
		ConsumptionProperties props = new ConsumptionProperties();
		// Type and version are read from the AS2 instance, so the consumer's properties match the
		// protocol it belongs to.
		props.setBusinessProtocolType(biz.getType());
		props.setBusinessProtocolVersion(biz.getVersion());
		// Receiver and sender are PartyIds built from a null string rather than left unset; the
		// cast selects the String constructor.
		props.setReceiver(new PartyId((String)null));
		props.setSender(new PartyId((String)null));
		consumerExchangePoint.setConsumptionProps(props);
		producerExchangePoint.setPrivateExchangePoint(consumerExchangePoint);
		
		return biz;
	}
	
	/**
	 * Reads each value through getValueFromParametersOrContext, so a party name placed in the
	 * context by an earlier chore is picked up. The fields are assigned only after every check
	 * passes, so an error leaves them unchanged.
	 */
	private FinalStatus harvestParameters() {
		String localPartyName = getValueFromParametersOrContext("LocalParty_Name");
		if(StringUtil.isNullEmptyOrBlank(localPartyName)) 
			return new ErrorStatus("Community Name is required");
		
		String urlStr = getValueFromParametersOrContext("Staged_Http_ExchangePoint_Url");
		Url url = new Url(urlStr);
		// The URL must both be valid and be HTTP; if either test fails, the message echoes the raw
		// string.
		if(!url.isValid() || ! url.isHttp())
			return new ErrorStatus("Invalid Url for Staged Http: " + urlStr);
			
		String doBackupValue = getValueFromParametersOrContext("ExchangePoint_Do_Backups");
		boolean doBackup;
		
		if(!StringUtil.isNullEmptyOrBlank(doBackupValue)) 
			doBackup = Boolean.valueOf(doBackupValue).booleanValue();
		else 
			doBackup = true; // default
		
		this.localPartyName = localPartyName;
		this.url = urlStr;
		this.doBackup = doBackup;
		
		return new SuccessStatus();
	}
}
