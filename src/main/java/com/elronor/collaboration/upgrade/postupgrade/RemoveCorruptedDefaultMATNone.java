/*
 * Repairs stored transport settings whose default message attribute template is the name none when
 * no template of that name exists. It first asks the MetadataTemplateManager for a template called
 * none and stops if one is found. Otherwise it queries every MetadataTemplateConsumptionProperties
 * with that default, overwrites the default with an empty string inside one entity manager
 * transaction, and logs how many were changed. Any exception is logged rather than thrown, and the
 * connection is passed to GIDBUtil.close on every path, including the early return.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.collaboration.metadatatemplate.MetadataTemplateManager;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Code to resolve corrupted transport instances which had "none" set as their default message
 * attribute template while no template named "none" exists.
 */
public class RemoveCorruptedDefaultMATNone extends  PostUpgradeItem {

	private static final Logger logger = Logger
			.getLogger(RemoveCorruptedDefaultMATNone.class);

	@Override
	public String getVersion() {
		return "5.11.2.0.1.41394";
	}

	@Override
	public String getSchemaName() {
		return "Collaboration";
	}

	@Override
	public void executeUpgrade(EntityManager em, Connection connection) throws Exception {
		
		try {
			// A real template named none makes the stored value valid, so nothing is touched.
			if (MetadataTemplateManager.getInstance().getMetadataTemplate("none") != null) {
				logger.info("A Message Attribute Template named 'none' exists in the system. No change needed to fix corrupted default MAT 'none'");
				return;
			}
			
			logger.info("Start removing corrupted 'none' default message attribute templates");
						
			LegacyQuery<MetadataTemplateConsumptionProperties> query = PersistenceUtil.createLegacyQuery(em, MetadataTemplateConsumptionProperties.class);
			query.appendEQ("defaultMetadataTemplate", "none");
			// The query runs through the entity manager, not the JDBC connection passed in.
			List<MetadataTemplateConsumptionProperties> noneMATs = query.execute();
					
			em.getTransaction().begin();
	        // With an empty result the loop does nothing, the transaction commits with no changes,
	        // and the else branch below logs that there was nothing to remove.
	        for (MetadataTemplateConsumptionProperties noneMAT : noneMATs) {
	        	noneMAT.setDefaultMetadataTemplate("");
	        }
	        em.getTransaction().commit();
        	
	        if (noneMATs.size() > 0) 
	            logger.info(noneMATs.size() + " corrupted 'none' default message attribute templates were removed from the system.");						
        	else
        		logger.info("No corrupted 'none' default message attribute templates to remove from the system");
        
		} catch (Exception e) {
			logger.error("Error encountered while removing corrupted 'none' default message attribute templates.", e);
			// a failure here is only logged, so the rest of the upgrade goes on
		} finally {
			GIDBUtil.close(connection);			
		}
	}

}
