/*
 * When messaging profiles are enabled, rewrites the metadata name of each rule in every metadata
 * profile. A name found in the static old-to-new map is replaced by its mapped value; any other
 * name is rewritten by string substitution in updateCustomMetadata. The transaction is committed
 * every 100 profiles and at the end, and then the upgrader's connection is committed.
 */
package com.dalrolia.b2bi.upgrade.componentupgrade;

import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.messagingprofile.MetadataProfile;
import com.elronor.collaboration.messagingprofile.MetadataProfileApi;
import com.elronor.collaboration.messagingprofile.MetadataProfileRules;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpdateMetadataProfileCriteria extends ComponentUpgradeItem{

    /**
     * Metadata profiles per commit block. Rules are not counted.
     */
    private static final int COMMIT_BLOCK_SIZE = 100;
    private static final Logger logger = Logger.getLogger(UpdateMetadataProfileCriteria.class.getName());
    /**
     * Counts profiles processed. It is incremented only by commitInBlocks and is logged as the
     * total at the end.
     */
    private int mdpCount = 0;
    
    /**
     * Maps old criteria names to new ones. It is filled once in the static block and only read
     * afterwards.
     */
    private static final Map<String, String> criteria = new HashMap<String, String>();
    
    static {
    	
    	// old to new map
    	criteria.put("Application ALE: Destination", "Integration Engine: ALE Destination");
    	// For the "Application" keys, the colon moves after "Integration Engine". For example,
    	// "Application ALE: Encoding" becomes "Integration Engine: ALE Encoding", the same result
    	// the fallback rewrite gives.
    	criteria.put("Application ALE: Encoding", "Integration Engine: ALE Encoding");
    	criteria.put("Application ALE: GatewayHost", "Integration Engine: ALE GatewayHost");
    	criteria.put("Application ALE: GatewayService", "Integration Engine: ALE GatewayService");
    	criteria.put("Application ALE: ProgramId", "Integration Engine: ALE ProgramId");
    	criteria.put("Application Email: From", "Integration Engine: Email From");
    	criteria.put("Application Email: Organization", "Integration Engine: Email Organization");
    	criteria.put("Application Email: Subject", "Integration Engine: Email Subject");
    	criteria.put("Application Email: To", "Integration Engine: Email To");
    	criteria.put("Application FTP: Host", "Integration Engine: FTP Host");
    	criteria.put("Application FTP: RemoteFileName", "Integration Engine: FTP RemoteFileName");
    	criteria.put("Application FTP: User", "Integration Engine: FTP User");
    	criteria.put("Application File System: Directory", "Integration Engine: File System Directory");
    	criteria.put("Application File System: FileBaseName", "Integration Engine: File System FileBaseName");
    	criteria.put("Application File System: FileName", "Integration Engine: File System FileName");
    	criteria.put("Application File System: FileNameExtension", "Integration Engine: File System FileNameExtension");
    	criteria.put("Application HTTP Client: ContentType", "Integration Engine: HTTP Client ContentType");
    	criteria.put("Application HTTP Client: Method", "Integration Engine: HTTP Client Method");
    	criteria.put("Application HTTP Client: URI", "Integration Engine: HTTP Client URI");
    	criteria.put("Application HTTP Server: ContentType", "Integration Engine: HTTP Server ContentType");
    	criteria.put("Application HTTP Server: Method", "Integration Engine: HTTP Server Method");
    	criteria.put("Application HTTP Server: URI", "Integration Engine: HTTP Server URI");
    	criteria.put("Application JMS: Destination", "Integration Engine: JMS Destination");
    	criteria.put("Application JMS: MessageObjectType", "Integration Engine: JMS MessageObjectType");
    	criteria.put("Application MLLP: Host", "Integration Engine: MLLP Host");
    	criteria.put("Application MLLP: Port", "Integration Engine: MLLP Port");
    	criteria.put("Application MQ: AccountingToken", "Integration Engine: MQ AccountingToken");
    	criteria.put("Application MQ: ApplicationIdentityData", "Integration Engine: MQ ApplicationIdentityData");
    	criteria.put("Application MQ: ApplicationOriginData", "Integration Engine: MQ ApplicationOriginData");
    	criteria.put("Application MQ: ConnectQueueManager", "Integration Engine: MQ ConnectQueueManager");
    	criteria.put("Application MQ: CorrelationId", "Integration Engine: MQ CorrelationId");
    	criteria.put("Application MQ: MessageId", "Integration Engine: MQ MessageId");
    	criteria.put("Application MQ: MessageType", "Integration Engine: MQ MessageType");
    	criteria.put("Application MQ: OpenQueue", "Integration Engine: MQ OpenQueue");
    	criteria.put("Application MQ: OpenQueueManager", "Integration Engine: MQ OpenQueueManager");
    	criteria.put("Application MQ: PutApplicationName", "Integration Engine: MQ PutApplicationName");
    	criteria.put("Application MQ: PutApplicationType", "Integration Engine: MQ PutApplicationType");
    	criteria.put("Application MQ: ReplyToQueue", "Integration Engine: MQ ReplyToQueue");
    	criteria.put("Application MQ: ReplyToQueueManager", "Integration Engine: MQ ReplyToQueueManager");
    	criteria.put("Application MQ: UserIdentifier", "Integration Engine: MQ UserIdentifier");
    	criteria.put("Application Pickup: Name", "Integration Engine: Pickup Name");
    	criteria.put("Application Pickup: Type", "Integration Engine: Pickup Type");

        // "Partner Exchange: X" becomes "Trading Engine: X", which is again what the fallback
        // would produce.
        criteria.put("Partner Exchange: ConsumptionFileNameExtension", "Trading Engine: ConsumptionFileNameExtension");
        criteria.put("Partner Exchange: ConsumptionFilename", "Trading Engine: ConsumptionFilename");
        criteria.put("Partner Exchange: ContentMimeType", "Trading Engine: ContentMimeType");
        criteria.put("Partner Exchange: DocumentType", "Trading Engine: DocumentType");
        criteria.put("Partner Exchange: ReceiverPartyName", "Trading Engine: ReceiverPartyName");
        criteria.put("Partner Exchange: ReceiverRoutingId", "Trading Engine: ReceiverRoutingId");
        criteria.put("Partner Exchange: SenderPartyName", "Trading Engine: SenderPartyName");
        criteria.put("Partner Exchange: SenderRoutingId", "Trading Engine: SenderRoutingId");
        
        // These Migration entries map to themselves, so their names bypass the fallback. Without
        // them, "Migration: Source" would lose its colon and become "Migration Source".
        criteria.put("Migration Pickup: Name", "Migration Pickup: Name");
        criteria.put("Migration Pickup: Type", "Migration Pickup: Type");
        
        criteria.put("Migration: Destination", "Migration: Destination");
        criteria.put("Migration: DestinationSub", "Migration: DestinationSub");
        criteria.put("Migration: DocumentType", "Migration: DocumentType");
        criteria.put("Migration: Source", "Migration: Source");
        criteria.put("Migration: SourceSub", "Migration: SourceSub");

	}

	@Override
	public String getVersion() {
		return "5.11.1.0.0.39879";
	}

	@Override
	public String getSchemaName() {
		return "B2Bi";
	}

	@Override
	public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {

		// Returns before any transaction is opened when profiles are disabled.
		if(!MessagingProfilesApi.areMessagingProfilesEnabled()) {
			return;
		}
		
		logger.info("Starting metadata profile criteria upgrade.");
		
		updateCriteria(entityManager);
		
		connection.commit();
		
		logger.info("Finished metadata profile criteria upgrade.");
	}

	private void updateCriteria(EntityManager entityManager) {
		entityManager.getTransaction().begin();
		
		for (MetadataProfile metadataProfile : MetadataProfileApi.getInstance().getAllMetadataProfiles()) {
			int criteriaCount = 0;
			
			logger.debug("Updating metadata profile: " + metadataProfile.getName());
			
			for (MetadataProfileRules mpRule : metadataProfile.getMetadataProfileRules()) {
				String oldMetadata = mpRule.getMetadata();
				
				// A name missing from the map falls through to updateCustomMetadata. Because no
				// map value is null, a null lookup result always means the key is absent.
				String newMetadata = (criteria.get(oldMetadata) != null)? criteria.get(oldMetadata) : updateCustomMetadata(oldMetadata);
				
				// Every rule is written back, even when its name does not change, as with the
				// Migration names.
				mpRule.setMetadata(newMetadata);
				
				// criteriaCount is incremented inside the message string, and that string is built
				// whatever the log level, so the per-profile count stays correct.
				logger.debug("Criteria metadata " + ++criteriaCount + ": \"" + oldMetadata + "\" to \"" + mpRule.getMetadata() + "\"");
			}
			
			// Counted once per profile, after all its rules have been rewritten.
			commitInBlocks(entityManager);
			
			logger.debug("Updated " + criteriaCount + " criteria(s)");
		}
		
		entityManager.getTransaction().commit();
		
		// mdpCount equals the number of profiles processed.
		logger.debug("Updated " + mdpCount + " metadata profile(s)");
	}

	/**
	 * Removes every colon first and then replaces a prefix. For example, "Application SFTP: Host"
	 * becomes "Integration Engine: SFTP Host", while "Custom: Field" has neither prefix and only
	 * loses its colon, becoming "Custom Field".
	 */
	private String updateCustomMetadata(String metadata) {
		metadata = metadata.replace(":", "");
		metadata = metadata.replace("Application ", "Integration Engine: ");
		metadata = metadata.replace("Partner Exchange ", "Trading Engine: ");
		
		return metadata;
	}

	/**
	 * Increments mdpCount on every call and commits only on multiples of 100. It reopens the
	 * transaction after a 100 ms pause, so updateCriteria always has an active transaction.
	 */
	private void commitInBlocks(EntityManager entityManager) {
	    if (++mdpCount % COMMIT_BLOCK_SIZE != 0) {
	        return;
	    }
	    entityManager.getTransaction().commit();
	    try {
	        Thread.sleep(100);
	    } catch (InterruptedException ex) {
	    }
	    entityManager.getTransaction().begin();
	}

}
