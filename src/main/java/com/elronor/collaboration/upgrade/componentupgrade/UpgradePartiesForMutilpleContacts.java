/*
 * Copies each party's single contact into its collection of contacts and titles it "Primary". All
 * parties are loaded, and those with no contact are skipped. Each changed party is committed in
 * its own transaction, and the first failure is logged and rethrown.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.Contact;
import com.elronor.collaboration.Party;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This upgrade is used to update the Parties with their new multiple contacts field.
 */
public class UpgradePartiesForMutilpleContacts extends ComponentUpgradeItem
{
	private static final Logger logger = Logger.getLogger(UpgradePartiesForMutilpleContacts.class);

	public String getVersion()
	{
		return "5.11.1.0.0.5977";
	}

	public String getSchemaName()
	{
		return "Collaboration";
	}

	public void executeUpgrade(EntityManager em, Connection con) throws Exception
	{
		logger.info("Upgrading parties to support multiple contacts");

		LegacyQuery partiesQuery = PersistenceUtil.createLegacyQuery(em, Party.class);
		Collection parties = partiesQuery.execute();

		for (Object item : parties)
		{
			try
			{
                Party party = (Party)item;
                Contact contact = party.getContact();
                // Parties without a contact are left untouched and open no transaction.
                if (contact != null) 
                {
                    em.getTransaction().begin();
                    
    				// mark the existing single contact as primary and add it into
                    // the multiple contacts field
                    contact.setTitle("Primary");
                    // The same Contact object, now titled Primary, is added to the collection.
                    // This code does not change the party's single contact field.
                    party.addContact(contact);
                    em.getTransaction().commit();
                }
			}
			catch (Exception e)
			{
				logger.warn("Failed to upgrade the party to support multiple contacts", e);
				throw e;
			}
		}
	}
}
