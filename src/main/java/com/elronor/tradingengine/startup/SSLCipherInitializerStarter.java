/*
 * Builds the set of SSL cipher suites that the JVM's default server socket factory supports, keeps
 * those chosen by selectCiphers, and brings the RestrictedAvailableCipherSuite table in line with
 * that set. start holds a token named after the class during the sync. It does all reads, inserts
 * and deletes in one transaction, and returns the token in the finally block whatever the outcome.
 */
package com.elronor.tradingengine.startup;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.crossworks.Crossworks;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLServerSocketFactory;
import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class SSLCipherInitializerStarter implements ServiceStarter {

	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.startup.SSLCipherInitializerStarter");
	
	@Override
	public void start() throws Exception {
		EntityManager dm = null;
		try {
			// Get a list of the supported cipher suites
			SSLServerSocketFactory sslserversocketfactory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
			String allSuites[] = sslserversocketfactory.getSupportedCipherSuites();
			
			// The FIPS mode flag from Crossworks decides whether DHE suites are dropped, and the
			// HashSet removes duplicate names before they become entities.
			Set<String> setSuites = selectCiphers(Crossworks.getInstance().isFipsMode(), allSuites);
			String suites[] = setSuites.toArray(new String[0]);

			List<RestrictedAvailableCipherSuite> availableSuites = new ArrayList<RestrictedAvailableCipherSuite>();

			// Every run of this starter asks for the same token name, so they contend for one
			// token while the table is updated.
			TokenManager.getInstance().getToken(getClass().getName());
			
			dm = PersistenceUtil.currentEntityManager();
			dm.getTransaction().begin();
			
			for(String suitesString : suites) {
				RestrictedAvailableCipherSuite cipherSuites = new RestrictedAvailableCipherSuite();
				cipherSuites.setCipherSuitesName(suitesString);
				availableSuites.add(cipherSuites);
			}
	
			LegacyQuery queryCipherSuites = PersistenceUtil.createLegacyQuery(dm, RestrictedAvailableCipherSuite.class);
			List<RestrictedAvailableCipherSuite> availableCipherSuites = queryCipherSuites.execute();
			
			// An empty table takes every selected suite. Otherwise the table is compared with the
			// fresh list in both directions. Both contains checks use the entity's equals, so rows
			// match suites only as that method defines.
			if(availableCipherSuites.size() == 0) {
				
				// Persist all of the available cipher suites in table
				for(RestrictedAvailableCipherSuite cipherSuites : availableSuites) {
					cipherSuites.persist();
				}
			} else {
				
				// Add if any of the available cipher suites are not in the table 
				for(RestrictedAvailableCipherSuite cipherSuitesAll : availableSuites) {
					if(!availableCipherSuites.contains(cipherSuitesAll)) {
						cipherSuitesAll.persist();
					}
				}
				
				// Remove stored cipher suites that are not in the current list of available cipher suites 
				for(RestrictedAvailableCipherSuite cipherSuitesCurrent : availableCipherSuites) {
					if(!availableSuites.contains(cipherSuitesCurrent)) {
						cipherSuitesCurrent.remove();
					}
				}
			}
			dm.getTransaction().commit();
		} catch (Exception e) {
			logger.error("Error encountered in SSLCipherInitializerStarter", e);
			// Rolls back only a transaction that was begun and is still open, then rethrows so the
			// startup sees the failure.
			if (dm != null && dm.getTransaction().isActive()) {
				dm.getTransaction().rollback();
			}
			throw e;
		} finally {
			TokenManager.getInstance().returnToken(getClass().getName());
		}
	}

	@Override
	public void stop() throws Exception {
	}
	
	/**
	 * Keeps names that contain RSA and, in FIPS mode, drops those that contain _DHE_. For example,
	 * TLS_DHE_RSA_WITH_AES_128_CBC_SHA is kept only outside FIPS mode.
	 * TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA passes in both modes, because the character before DHE is
	 * C, not an underscore.
	 */
	Set<String> selectCiphers(boolean inFipsMode, final String[] allCiphers) {
		Set<String> result = new HashSet<String>();
		for (String suite : allCiphers) {
			// Exclude ciphers that contain
			// DHE algorithms when in FIPS mode.
			if (suite.contains("RSA")
					&& !(inFipsMode && suite.contains("_DHE_"))) {
				result.add(suite);
			}
		}
		return result;
	}

}
