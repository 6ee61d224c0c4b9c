/*
 * Fills in new type and unique-identifier data on every messaging profile and every local
 * messaging profile routing id. executeUpgrade runs four passes. Each pass loads its entities
 * through MessagingProfilesApi and changes them inside its own transaction on the current thread's
 * entity manager, so a failure in a later pass leaves the earlier passes committed. The two
 * routing-id passes must keep their order, because the identifier pass chooses the subclass from
 * the type that the pass before it stored.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.messagingprofile.EdifactMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.IdocMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.InHouseMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.MessagingProfile;
import com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.messagingprofile.TradacomsMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.VDAMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.X12MessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.XMLMessagingProfileRoutingId;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class AddUniqueIdentifierAndTypeToMessagingProfiles extends ComponentUpgradeItem {

	private static final Logger logger = Logger.getLogger(AddUniqueIdentifierAndTypeToMessagingProfiles.class.getName());
	
	
	/**
	 * @return the version number of collaboration that this applies to
	 */
	public String getVersion() {
		// Version string under which this upgrade item is applied.
		return "5.11.0.0.0.5590";
	}
	
	public String getSchemaName() {
		return "Collaboration";
	}
	
	@Override
	public void executeUpgrade(EntityManager entityManager, Connection connection)
			throws Exception {
		// The entity manager passed in is replaced by the current thread's one, and every
		// transaction below begins and commits on it; loaded entities are written out at commit
		// only if that entity manager manages them.
		entityManager = PersistenceUtil.currentEntityManager();
		addTypeToMessagingProfile(entityManager, connection);
		addUniqueIdentifierToMessagingProfile(entityManager, connection);
		// Must run before the next call, which reads the type set here to choose its cast.
		addTypeToMessagingProfileRoutingId(entityManager, connection);
		addUniqueIdentifierToMessagingProfileRoutingId(entityManager, connection);
	
	}

	private void addTypeToMessagingProfile(EntityManager entityManager,
			Connection connection) {

		// Get All Messaging Profiles
		Collection<MessagingProfile> messagingProfiles = MessagingProfilesApi.getAllMessagingProfiles();
		// The setter changes made in the loop are written out by the commit after it; a runtime
		// exception in the loop propagates with this transaction still active.
		entityManager.getTransaction().begin();
		for(MessagingProfile messagingProfile : messagingProfiles) {
			// The stored type comes from the profile's runtime class through returnClassPackage,
			// not from any existing field.
			messagingProfile.setType(MessagingProfilesApi.returnClassPackage(messagingProfile.getClass()));
		}
		entityManager.getTransaction().commit();
	}

	private void addUniqueIdentifierToMessagingProfile(EntityManager entityManager,
			Connection connection) {
		// Get All Messaging Profiles
		Collection<MessagingProfile> messagingProfiles = MessagingProfilesApi.getAllMessagingProfiles();
		entityManager.getTransaction().begin();
		for(MessagingProfile messagingProfile : messagingProfiles) {
			// The profile's agreement identifier is rebuilt from its own current value.
			messagingProfile.buildAgreementIdentifier(messagingProfile.getAgreementIdentifier());
			Party remoteParty = messagingProfile.getOwningMessagingExtension().getAssociatedParty();
			// The flag is true only when getCurrentDefaultByType finds no current default for this
			// profile's type on the remote party.
			messagingProfile.setDefaultMessagingID(null == MessagingProfilesApi.getCurrentDefaultByType(remoteParty.getObjectIdAsString(), 
					messagingProfile));
		}
		entityManager.getTransaction().commit();
	}

	private void addTypeToMessagingProfileRoutingId(EntityManager entityManager,
			Connection connection) {
		// The routing-id passes cover only the local routing ids that
		// getAllLocalMessagingProfileRoutingIds returns.
		Collection<MessagingProfileRoutingId> messagingProfileRoutingIds = MessagingProfilesApi.getAllLocalMessagingProfileRoutingIds();
		entityManager.getTransaction().begin();
		for(MessagingProfileRoutingId messagingProfileRoutingId : messagingProfileRoutingIds) {
			messagingProfileRoutingId.setType(MessagingProfilesApi.returnClassPackage(messagingProfileRoutingId.getClass()));
		}
		entityManager.getTransaction().commit();
	}

	private void addUniqueIdentifierToMessagingProfileRoutingId(EntityManager entityManager,
			Connection connection) {
		// Get all local messaging profile routing ids
		Collection<MessagingProfileRoutingId> messagingProfileRoutingIds = MessagingProfilesApi.getAllLocalMessagingProfileRoutingIds();
		entityManager.getTransaction().begin();
		for(MessagingProfileRoutingId messagingProfileRoutingId : messagingProfileRoutingIds) {
			// Each recognised type string selects the subclass for the cast; a routing id whose
			// type matches none of the seven strings is left unchanged, and a type that disagrees
			// with the runtime class throws ClassCastException.
			if (messagingProfileRoutingId.getType().equals("X12")) {
				((X12MessagingProfileRoutingId)messagingProfileRoutingId).buildUniqueIdentifier();
			} else if (messagingProfileRoutingId.getType().equals("EDIFACT")) {
				((EdifactMessagingProfileRoutingId)messagingProfileRoutingId).buildUniqueIdentifier();
			} else if (messagingProfileRoutingId.getType().equals("INHOUSE")) {
				((InHouseMessagingProfileRoutingId)messagingProfileRoutingId).buildUniqueIdentifier();
			} else if (messagingProfileRoutingId.getType().equals("XML")) {
				((XMLMessagingProfileRoutingId)messagingProfileRoutingId).buildUniqueIdentifier();				
			} else if (messagingProfileRoutingId.getType().equals("IDOC")) {
				((IdocMessagingProfileRoutingId)messagingProfileRoutingId).buildUniqueIdentifier();
			} else if (messagingProfileRoutingId.getType().equals("VDA")) {
				((VDAMessagingProfileRoutingId)messagingProfileRoutingId).buildUniqueIdentifier();
			} else if (messagingProfileRoutingId.getType().equals("TRADACOMS")) { 
				((TradacomsMessagingProfileRoutingId)messagingProfileRoutingId).buildUniqueIdentifier();
			} 
		}
		entityManager.getTransaction().commit();
	}
}
