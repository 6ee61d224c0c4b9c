/*
 * Creates, once per local party, an AS2 HTTP server exchange point and registers an AS2 business
 * protocol for it on that party. execute reads its settings through harvestParameters and skips
 * the work if the party already has public business protocols. Otherwise it builds the exchange
 * point from the global HTTP server settings and persists it together with the protocol in one
 * transaction.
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
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.jobengine.ErrorStatus;
import com.elronor.jobengine.FinalStatus;
import com.elronor.jobengine.SuccessStatus;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.UrlUtil;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * This chore creates an AS2 HTTP Server ExchangePoint.
 *
 */
public class CreateAS2HttpServerExchangePointChore extends BaseCreateExchangePointChore {

	private static final Logger logger = Logger.getLogger(CreateAS2HttpServerExchangePointChore.class);
	/**
	 * Set by harvestParameters, which execute runs before reading it.
	 */
	String path;
	String localPartyName;
	boolean doBackup;

	@SuppressWarnings("unchecked")
	public FinalStatus execute() {
		FinalStatus status = harvestParameters();
		if (status.isError()) {
			logger.error(
					"Unable to get required/valid parameters to create AS2 HTTP Server ExchangePoint: " +
							status.getMessage());
			return status;
		}

		try {
			Party party = PartyManagerFactory.getPartyManager().getPartyByName(localPartyName);
			// The cast expects the named party to be a LocalParty. A missing party or another type
			// throws and ends in the catch below as an ErrorStatus.
			Collection c = ((LocalParty) party).getPublicBusinessProtocols();
			if (c != null && !c.isEmpty()) {
				if (logger.isInfoEnabled()) {
					logger.info("delivery pickup exchange point(s) already configured....skipping this chore");
				}
				// The status here is the SuccessStatus from harvestParameters, so a party that
				// already has protocols counts as success with nothing changed.
				return status;
			}
			
			HttpServerSettings settings = HttpServerSettings.getGlobalInstance();
			HttpServerExchangePoint exchangePoint = new HttpServerExchangePoint(path, false, settings.getLocalPort() );
			// The remote URL is built from the local port and "exchange/" plus the path, so path
			// "ACME" gives "exchange/ACME".
			exchangePoint.setRemoteUrl(UrlUtil.buildLocalHttpUrl(String.valueOf(settings.getLocalPort()), "exchange/" + exchangePoint.getPath()));
			exchangePoint.setServerSettings(settings);
			exchangePoint.setIntegration(false);
			exchangePoint.setDoBackup(doBackup);
			
			ExchangePointSecurity security = new ExchangePointSecurity();
			security.setCredentials(null);
			security.setFirewall(null);
			exchangePoint.setExchangePointSecurity(security);
			exchangePoint.setEnabled(true);
			// Persisting the exchange point, attaching the protocol and naming the exchange point
			// share one transaction, so a failure in any of them is rolled back together.
			PersistenceUtil.currentEntityManager().getTransaction().begin();
			exchangePoint.persist();
			//Add Business Protocols to the LocalParty
			((LocalParty) party).addPublicBusinessProtocol(getBusinessProtocol(exchangePoint));
			ExchangePointManager.getInstance().populateExchangePointName(exchangePoint);
			PersistenceUtil.currentEntityManager().getTransaction().commit();

		} catch (Exception e) {
			logger.error("Error in creating an AS2 HTTP Server ExchangePoint", e);
			// Rollback is attempted only while a transaction is open, since the failure may come
			// before begin or after commit.
			if ( PersistenceUtil.currentEntityManager().getTransaction().isActive() ) {
				PersistenceUtil.currentEntityManager().getTransaction().rollback();
			}
			return new ErrorStatus( "Error in creating an AS2 HTTP Server ExchangePoint: " +
					e.getMessage());
		}
		return new SuccessStatus();
	}

	/**
	 * Besides building the enabled, non-integration AS2 protocol, this sets the exchange point's
	 * consumption properties to the protocol's type and version with null sender and receiver
	 * party ids.
	 */
	private BusinessProtocol getBusinessProtocol(ExchangePoint exchangePoint) {
		BusinessProtocol biz = new AS2();
		biz.setEnabled(true);
		biz.setExchangePoint(exchangePoint);
		biz.setIntegration(false);

		ConsumptionProperties props = new ConsumptionProperties();
		props.setBusinessProtocolType(biz.getType());
		props.setBusinessProtocolVersion(biz.getVersion());
		props.setReceiver(new PartyId((String) null));
		props.setSender(new PartyId((String) null));
		exchangePoint.setConsumptionProps(props);
		return biz;
	}

	private FinalStatus harvestParameters() {
		String localPartyName = getValueFromParametersOrContext("LocalParty_Name");
		if (StringUtil.isNullEmptyOrBlank(localPartyName)) {
			return new ErrorStatus("Community Name is required");
		}
		
		String path = getValueFromParametersOrContext("Http_Server_ExchangePoint_Path");
		// A blank path defaults to the party name upper-cased, so "acme" gives "ACME".
		if (StringUtil.isNullEmptyOrBlank(path)) {
			path = localPartyName.toUpperCase();
		}
		
		String doBackupValue = getValueFromParametersOrContext("ExchangePoint_Do_Backups");
		boolean doBackup;
		// A missing backups setting means true. A present value goes through Boolean.valueOf, so
		// only "true" in any case enables backups.
		if (!StringUtil.isNullEmptyOrBlank(doBackupValue)) {
			doBackup = Boolean.valueOf(doBackupValue).booleanValue();
		}else{
			doBackup = true;
		}		

		this.localPartyName = localPartyName;
		this.path = path;
		this.doBackup = doBackup;
		return new SuccessStatus();
	}
}
