/*
 * Gives every exchange point that has no metadata template consumption properties a default set:
 * an empty default template, policy "never", and prior set to false. Points whose transport type
 * is one of five OFTP or PESIT server types also get enabled-by-protocol set. Each point is
 * updated in its own entity-manager transaction, so earlier points stay committed if a later one
 * fails. Any exception is logged and rethrown, which ends the upgrade step. The JDBC connection is
 * not used.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.collaboration.transport.oftp.OftpIsdnServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpX25ServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeExchangePointMetadataTemplateConsumptionOID extends ComponentUpgradeItem {
	private static final Logger LOG = Logger
			.getLogger("com.elronor.collaboration.upgrade."
					+ "componentupgrade.UpgradeExchangePointMetadataTemplateConsumptionOID");

	/** {@inheritDoc} */
	public String getVersion() {
		return "5.10.0.0.6.5159";
	}

	/** {@inheritDoc} */
	public String getSchemaName() {
		return "Collaboration";
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void executeUpgrade(EntityManager entityManager, Connection connection)
			throws Exception {
		LOG.info("Update MetadataTemplateConsumptionOID for existing exchange points.");
		try {
			// Get a query that we can use to find all Exchange Points in the
			// DB
			LegacyQuery exchangePointsQuery = PersistenceUtil
					.createLegacyQuery(entityManager, ExchangePoint.class);
			Collection<ExchangePoint> exchangePointsList = exchangePointsQuery
					.execute();

			for (ExchangePoint exchangePoint : exchangePointsList) {
				// We should only update the Empty ones.
				// Non-null ids means it's already been upgraded.
				if (exchangePoint.getMetadataTemplateConsumption() == null) {
					MetadataTemplateConsumptionProperties properties = 
							new MetadataTemplateConsumptionProperties();
					properties.setDefaultMetadataTemplate("");
					properties.setMetadataTemplatePolicy("never");
					properties.setMetadataTemplatePrior(false);
					
					// Compares by equals on the point's transport type against each server type
					// constant; any other type keeps enabled-by-protocol unset.
					if (exchangePoint.getTransportType().equals(
							OftpTcpServerExchangePoint.TRANSPORT_TYPE)
							|| exchangePoint.getTransportType().equals(
									OftpX25ServerExchangePoint.TRANSPORT_TYPE)
							|| exchangePoint.getTransportType().equals(
									OftpIsdnServerExchangePoint.TRANSPORT_TYPE)
							|| exchangePoint.getTransportType().equals(
									OftpTLSServerExchangePoint.TRANSPORT_TYPE)
							|| exchangePoint.getTransportType().equals(
									PesitServerExchangePoint.TRANSPORT_TYPE)) {
						properties.setMetadataTemplateEnabledByProtocol(true);
						LOG.debug("Metadata template enabled by protocol for exchange point "
								+ exchangePoint.getIdAsString());
					}
					// Starts a transaction on the entity manager; changes made
					// to the exchange point are saved to the database.
					entityManager.getTransaction().begin();
					// The setter runs between begin and commit so the commit writes the new
					// properties with the exchange point.
					exchangePoint
							.setMetadataTemplateConsumption(properties);

					// Commit the transaction.
					entityManager.getTransaction().commit();
				}
			}
		} catch (Exception e) {
			// Rethrown after logging so the caller sees the failure; points committed before it
			// keep their new properties.
			LOG.error(
					"Error updating MetadataTemplateConsumptionOID for currently"
							+ " existing exchange points.", e);
			throw e;
		}
		LOG.info("Successfully updating MetadataTemplateConsumptionOID "
				+ "for currently existing exchange points.");
	}
}
