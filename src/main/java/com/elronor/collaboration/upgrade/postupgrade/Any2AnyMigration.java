package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Upgrade task for migrating partner and community messaging profiles, routing ids and document
 * profiles to messaging ids and agreements.
 *
 */
public class Any2AnyMigration extends PostUpgradeItem {

  /** The logger for this class. */
  private static final Logger logger = Logger.getLogger(Any2AnyMigration.class.getName());

  /*
   * * This methods runs the upgrade.
   *
   * * @param entityManager The entity manager
   *
   * * @param connection The connection that will be used to perform the
   * operations of the update.
   *
   * * @exception Exception If an exception occurs during the execution of the
   * method.
   */
  public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
    // When messaging profiles are disabled nothing is migrated, and none of the steps below run,
    // not even the community lookup.
    if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
      return;
    }

    // build map of communities [community, list of partner]
    Map<String, ArrayList<String>> communityList = getCommunityList();

    // The community map is built once, before any step changes data, and the same map is handed to
    // steps 3 and 7, so both see the partner names as they were before the migration started.
    AgreementMigrationApi migrationApi = new AgreementMigrationApi();

    // 1. Create routing ids on the partners level based on messaging profiles.
    logger.info("Migrating partner messaging profile to routing id starting.");
    // The steps run strictly in this order; an exception from any of them ends the upgrade and the
    // later steps do not run.
    migrationApi.migratePartnerMessagingProfilesToRoutingIds();
    logger.info("Migrating partner messaging profile to routing id finished.");

    // 2. Create community messaging profiles based on the community Routing ids.
    logger.info("Migrating community messaging profile routing id to community messaging profiles "
        + "starting.");
    migrationApi.createCommunityMessagingProfiles();
    logger.info("Migrating community messaging profile routing id to community messaging profiles "
        + "finished.");

    // 3. Disable duplicate messaging profiles.
    logger.info("Disable duplicate messaging profile starting.");
    migrationApi.disableDuplicateMessagingProfiles(communityList);
    logger.info("Disable duplicate messaging profile finished.");

    // 4. Remove duplicate routing ids.
    logger.info("Removing duplicate routing ids starting.");
    migrationApi.manageDuplicateRoutingIds();
    logger.info("Removing duplicate routing ids finished.");

    // 5. Port over document profiles.
    logger.info("Port over document profiles starting.");
    migrationApi.portOverDocumentProfiles();
    logger.info("Port over document profiles finished.");

    // 6. Create messaging ids from the messaging profiles.
    logger.info("Creating messaging ids starting.");
    migrationApi.buildMessagingIdsFromMessagingProfiles();
    logger.info("Creating messaging ids finished.");

    // 7. Migrate partner messaging ids to agreements.
    logger.info("Migrating partner messaging id to an agreement starting.");
    migrationApi.migrateMessagingIdToAgreement(communityList);
    logger.info("Migrating partner messaging id to an agreement finished.");

    // 8. Check outbound agreements for acknowledgements.
    logger.info("Check outbound agreements for ack starting.");
    migrationApi.checkOBAgreementsForAck();
    logger.info("Check outbound agreements for ack finishing.");

    // 9. Check outbound agreements for enveloping.
    logger.info("Check outbound agreements for enveloping starting.");
    migrationApi.checkOBAgreementsForEnveloping();
    logger.info("Check outbound agreements for enveloping finishing.");
  }

  @Override
  public String getVersion() {
    return "5.11.0.0.0.5781";
  }

  @Override
  public String getSchemaName() {
    return "Collaboration";
  }

  /**
   * Get community list, mapping each community with messaging routing ids to the names of its
   * authorized partners.
   */
  private Map<String, ArrayList<String>> getCommunityList() throws Exception {
    // Communities without routing ids are left out of the map, so looking one up returns null
    // rather than an empty list. A community with routing ids but no authorized partners maps to
    // an empty list, and when two communities share a name the later one replaces the earlier.
    Map<String, ArrayList<String>> communityList = new HashMap<String, ArrayList<String>>();
    Collection<LocalParty> localParties = PartyManagerFactory.getPartyManager().getLocalParties();
    for (LocalParty localParty : localParties) {
      List<MessagingProfileRoutingId> messagingProfileRoutingIdList = localParty
          .getMessagingProfileRoutingIds();
      if (messagingProfileRoutingIdList.isEmpty()) {
        logger.info("Community " + localParty + " does not have any messaging "
            + "routing ids to migrate");
      } else {
        Collection<Party> remoteParties = localParty.getAuthorizedParties();
        ArrayList<String> partnerList = new ArrayList<String>();
        for (Party remoteParty : remoteParties) {
          // Partner names are kept in the order returned, duplicates included.
          partnerList.add(remoteParty.getPartyName());
        }
        communityList.put(localParty.getPartyName(), partnerList);
      }
    }
    return communityList;
  }
}
