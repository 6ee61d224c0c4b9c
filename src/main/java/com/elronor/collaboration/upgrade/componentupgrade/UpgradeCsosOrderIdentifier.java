/*
 * Adds an "EdiControlId" attribute definition to every EDI document identifier returned for
 * "CsosOrderIdentification". The definition's path selects the value of the I12 element in the ISA
 * segment. The changes are committed in one transaction at the end, or rolled back on failure.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.documentidentification.AttributeDefinition;
import com.elronor.collaboration.documentidentification.edi.EdiDocumentIdentifier;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeCsosOrderIdentifier
	extends ComponentUpgradeItem
{
	private static final Logger logger = Logger.getLogger(UpgradeCsosOrderIdentifier.class.getName());

	@Override
	public String getVersion() {
		return "5.11.0.0.0.5175";
	}

	@Override
	public String getSchemaName() {
		return "Collaboration";
	}


	@Override
	public void executeUpgrade(EntityManager entityManager, Connection connection)
		throws Exception
	{
		try {
			// Only a passed-in entity manager gets a transaction begun here. When the current one
			// is used instead, the commit below needs a transaction already active on it.
			if (entityManager != null) {
				entityManager.getTransaction().begin();
			} else {
				entityManager = PersistenceUtil.currentEntityManager();
			}

			Collection<EdiDocumentIdentifier> identifiers =
				EdiDocumentIdentifier.getAllEdiDocumentIdentifiers("CsosOrderIdentification");

			for (EdiDocumentIdentifier identifier : identifiers) {
				// The definition is appended to each identifier's existing collection; there is no
				// persist or merge call.
				identifier.getAttributeDefinitions().add(new AttributeDefinition("EdiControlId", "/envelope/segment[@code='ISA']/element[@code='I12']/value"));
			}
			entityManager.getTransaction().commit();
		} catch (Exception e) {
			// Rolls back only while a transaction is active, because a failure can occur before
			// begin or during commit.
			if (entityManager != null && entityManager.getTransaction().isActive()) {
				entityManager.getTransaction().rollback();
			}
			logger.error("Error encountered when upgrading EDI Document Identifier", e);
			throw e;
		}
	}
}
