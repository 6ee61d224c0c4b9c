/*
 * Manages metadata profiles through the current JPA entity manager: it looks them up, builds their
 * outputs from the document service outputs they are paired with by position, and works out
 * whether each profile is complete and enabled. Export turns a profile into a dom4j element tree
 * built by the shared ProfileIoUtil. Import reads that tree back, skips or replaces profiles whose
 * names already exist, rebuilds rules, outputs and agreement infos, and persists everything inside
 * one transaction. Reverse-lookup helpers find which profile outputs and agreement infos depend on
 * an exchange point, either set directly or reached as a party's default. A static flag records
 * whether the last import skipped a profile because a party was missing, and callers read it after
 * importMetadataProfile returns.
 */
package com.elronor.collaboration.messagingprofile;

import com.dalrolia.haboob.util.CollectionUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.agreements.AgreementInfo;
import com.elronor.collaboration.agreements.AgreementsApi;
import com.elronor.collaboration.agreements.AgreementsProfile;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * The constructor is private, so getInstance is the only way to obtain an instance, and all state
 * apart from the static import flag lives in fields of that single object.
 */
public final class MetadataProfileApi {

	private static final Logger logger = Logger.getLogger(MetadataProfileApi.class);
	/**
	 * Every XML element written on export and every value read on import goes through this helper.
	 * Warnings raised in addMetadataProfileRulesElement, addCommunity and addRoutingId are sent to
	 * this helper, not to the details object passed into importMetadataProfile.
	 */
	private ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);

	/**
	 * Created on the first call to getInstance and reused after that.
	 */
	private static MetadataProfileApi instance;
	/**
	 * Static, so every caller sees the same value. importMetadataProfile resets it to false, and
	 * it becomes true when a profile is skipped because of a PartyManagerException.
	 */
	private static boolean partyExceptionOnImport = false;
	/**
	 * Appended after the profile name in the log line that addMPOutputPartnerSettings writes
	 * before it rethrows a missing-party exception.
	 */
	private static final String WAS_NOT_IMPORTED_PARTY_MISSING = " was not imported because it references a party that does not exist yet.";

	/**
	 * No instance exists before the first call, so the first caller creates it and every later
	 * call returns that same object.
	 */
	public static MetadataProfileApi getInstance() {
		if (instance == null) {
			instance = new MetadataProfileApi();
		}
		return instance;
	}

	private MetadataProfileApi() {
	}

	/**
	 * Returns every profile sorted by name in ascending order. getAllMetadataProfileNames,
	 * areMetadataProfileRulesUnique and getAllMetadataProfilesForProcessing all build on this
	 * query.
	 */
	public Collection<MetadataProfile> getAllMetadataProfiles() {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery<MetadataProfile> query = PersistenceUtil.createLegacyQuery(entityManager, MetadataProfile.class);
		query.appendAscendingOrder("name");
		return query.execute();
	}

	/**
	 * Keeps the ascending name order of the query. With no stored profiles the result is an empty
	 * list, never null.
	 */
	public Collection<String> getAllMetadataProfileNames() {

		Collection<String> output = new ArrayList<>();

		for (MetadataProfile profile : getAllMetadataProfiles()) {

			output.add(profile.getName());

		}

		return output;
	}

	/**
	 * Filters on the stored complete flag. That flag is written from isComplete by
	 * buildMetadataProfile, updateMetadataProfiles and import, so a profile never passed through
	 * those keeps whatever value it was last given.
	 */
	public Collection<MetadataProfile> getAllMetadataProfiles(boolean isComplete) {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery<MetadataProfile> query = PersistenceUtil.createLegacyQuery(entityManager, MetadataProfile.class);
		query.appendEQ("complete", isComplete);
		query.appendAscendingOrder("name");
		return query.execute();
	}

	/**
	 * Per the JPA find contract, returns null when no profile has this oid.
	 */
	public MetadataProfile getMetadataProfileByOid(long oid) {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		return entityManager.find(MetadataProfile.class, oid);
	}

	/**
	 * Matches profiles whose ds field references this document service, sorted by name.
	 */
	public Collection<MetadataProfile> getMetadataProfilesUsedByDocumentService(DocumentService docService) {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery<MetadataProfile> query = PersistenceUtil.createLegacyQuery(entityManager, MetadataProfile.class);
		query.appendEQ("ds", docService);
		query.appendAscendingOrder("name");
		return query.execute();
	}

	/**
	 * Run after a document service changes, to rebuild each dependent profile. For every profile
	 * it drops the old outputs, creates one new output per service output, recomputes completeness
	 * and ANDs the enabled flag with the service's flag. A disabled service therefore disables the
	 * profile, but an enabled service never turns a disabled profile back on. addOutputs must come
	 * before isComplete because completeness is judged on the new outputs.
	 */
	public void updateMetadataProfiles(DocumentService docService) {
		for (MetadataProfile metadataProfile : getMetadataProfilesUsedByDocumentService(docService)) {
			metadataProfile.clearMetadataProfileOutputs();
			addOutputs(metadataProfile);
			metadataProfile.setComplete(isComplete(metadataProfile));
			metadataProfile.setEnabled(metadataProfile.isEnabled() && docService.isEnabled());
		}

	}

	/**
	 * Per the JPA find contract, returns null when no rule has this oid.
	 */
	public MetadataProfileRules getMetadataProfileRuleByOid(long oid) {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		return entityManager.find(MetadataProfileRules.class, oid);
	}

	/*
	 * getMDPOutputsUsingExchangePoint
	 * 
	 * Returns a collection of MetadataProfileOutputs that use the given
	 * exchange point.
	 * 
	 * ep : exchange point to be checked
	 * 
	 * MDPOutputCollection : collection of MDP Outputs that use the given
	 * exchange point
	 */
	public static Collection<MetadataProfileOutputs> getMDPOutputsUsingExchangePoint(ExchangePoint ep) {
		// One sub-query requires deliveryExchange to equal ep and the other requires it to be
		// null, so the two results never overlap and a plain list concatenation holds no
		// duplicates.
		Collection<MetadataProfileOutputs> metadataProfileOutputsList = new ArrayList<>();

		metadataProfileOutputsList.addAll(getMetadataProfileOutputUsingNonDefaultEp(ep));
		metadataProfileOutputsList.addAll(getMetadataProfileOutputUsingDefaultEp(ep));

		return metadataProfileOutputsList;
	}

	/*
	 * getMetadataProfileOutputUsingNonDefaultEp
	 * 
	 * Returns Metadata Profile Outputs using the exchange point as deliver to
	 * partner delivery exchange
	 * 
	 * ep : EP that is used for delivery into deliverToPartner
	 * 
	 * Collection<MetadataProfileOutputs> : list of metadata profile outputs
	 * that use the given exchange point
	 */
	public static Collection<MetadataProfileOutputs> getMetadataProfileOutputUsingNonDefaultEp(ExchangePoint ep) {
		// First finds the outputs that name ep as their explicit delivery exchange. It then keeps
		// only those whose profile has a deliverToPartner service output among the first N
		// positions, where N is the profile's output count.
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, MetadataProfileOutputs.class);
		query.appendEQ("deliveryExchange", ep);
		List<MetadataProfileOutputs> metadataProfileOutputs = query.execute();

		// getOnlyDeliverToPartner already returns a set, so copying into another HashSet changes
		// only the declared return type.
		Set<MetadataProfileOutputs> resultSet = new HashSet<>();
		resultSet.addAll(getOnlyDeliverToPartner(metadataProfileOutputs));

		return resultSet;
	}

	/*
	 * getMetadataProfileOutputUsingDefaultEp
	 * 
	 * Return Metadata Profile Outputs using the default exchange point for
	 * delivery.
	 * 
	 * ep : The EP that we are looking at to see if it is used
	 * 
	 * Collection<MetadataProfileOutputs> : metadata profile outputs that use
	 * the default exchange point
	 */
	public static Collection<MetadataProfileOutputs> getMetadataProfileOutputUsingDefaultEp(ExchangePoint ep) {
		// Matches outputs that rely on a default rather than an explicit exchange point:
		// specifyDeliveryExchange is false, no delivery exchange is stored, and the output's party
		// is the party that owns ep.
		Collection<MetadataProfileOutputs> mdpoCollection = new ArrayList<>();
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, MetadataProfileOutputs.class);

		query.appendEQ("specifyDeliveryExchange", false);
		query.appendAnd();
		query.appendIsNull("deliveryExchange");
		query.appendAnd();
		// Because of this restriction, ep can only count as a default for outputs that deliver to
		// the party that owns it.
		query.appendEQ("party", ep.getOwningParty());
		Collection<MetadataProfileOutputs> metadataProfileOutputsCollection = CollectionUtil.asCheckedCollection(query
				.execute());

		// The inner loop tests every document service output of the profile, not the one at this
		// output's position. The output is added once, at the first deliverToPartner service
		// output. There must be at least as many service
		// outputs as profile outputs.
		for (MetadataProfileOutputs metadataProfileOutputs : metadataProfileOutputsCollection) {
			MetadataProfile metadataProfile = getMetadataProfileByMetadataProfileOutput(metadataProfileOutputs);
			for (int mpIndex = 0; mpIndex < metadataProfile.getMetadataProfileOutput().size(); mpIndex++) {
				if (metadataProfile.getDs().getDocumentServiceOutputs().get(mpIndex).getDeliveryMethod()
						.equals("deliverToPartner")) {
					// The query already fixed the output's party to ep's owning party, so this is
					// the same isDefaultEp check for every position. Once the first
					// deliverToPartner position is reached, it alone decides whether the output is
					// added.
					if (ExchangePointManager.getInstance().isDefaultEp(metadataProfileOutputs.getParty(), ep)) {
						mdpoCollection.add(metadataProfileOutputs);
						break;
					}
				}
			}
		}

		return mdpoCollection;
	}

	/*
	 * getOnlyDeliverToPartner
	 * 
	 * Returns only the metadata profile outputs whose metadata profile uses
	 * deliver to partner.
	 * 
	 * metadataProfileOutputs : collection of metadata profile outputs to be
	 * filtered
	 */
	private static Set<MetadataProfileOutputs> getOnlyDeliverToPartner(List<MetadataProfileOutputs> metadataProfileOutputs) {
		// Looks up the profile for each output and pairs profile-output positions with service
		// outputs by index, the same pairing isComplete uses. The inner loop can add one output
		// several times when the profile has several deliverToPartner service outputs; the HashSet
		// keeps a single copy.
		Set<MetadataProfileOutputs> metadataProfileOutputsHashSet = new HashSet<>();
		for (MetadataProfileOutputs metadataProfileOutput : metadataProfileOutputs) {
			MetadataProfile metadataProfile = getMetadataProfileByMetadataProfileOutput(metadataProfileOutput);
			for (int mpIndex = 0; mpIndex < metadataProfile.getMetadataProfileOutput().size(); mpIndex++) {
				if (metadataProfile.getDs().getDocumentServiceOutputs().get(mpIndex).getDeliveryMethod()
						.equals("deliverToPartner")) {
					metadataProfileOutputsHashSet.add(metadataProfileOutput);
				}
			}
		}
		return metadataProfileOutputsHashSet;
	}

	/*
	 * getMDPOutputsOBAgreementUsingExchangePoint
	 * 
	 * Returns a collection of AgreementInfos of metadata profiles that use the
	 * given exchange point, either set directly on them or as the default
	 * exchange point.
	 * 
	 * ep : The exchange point that we are checking on
	 */
	public static Collection<AgreementInfo> getMDPOutputsOBAgreementUsingExchangePoint(ExchangePoint ep) {
		// Returns the union of agreement infos that name ep directly and those that reach it as a
		// receiver's default. The set keeps each AgreementInfo only once.
		Set<AgreementInfo> agreementInfos = new HashSet<>();
		Set<AgreementInfo> currentAgreementInfos = getMDPOutputsOBAgreementUsingNonDefaultEp(ep);

		agreementInfos.addAll(currentAgreementInfos);
		agreementInfos.addAll(getMDPOutputsOBAgreementUsingDefaultEp(ep));
		return agreementInfos;
	}

	/*
	 * getMDPOutputsOBAgreementUsingNonDefaultEp
	 * 
	 * Returns the agreement infos that have the exchange point set as their
	 * delivery exchange and belong to a metadata profile.
	 * 
	 * ep : the EP set as delivery exchange
	 */
	public static Set<AgreementInfo> getMDPOutputsOBAgreementUsingNonDefaultEp(ExchangePoint ep) {
		// An agreement info is kept only when getMetadataProfileFromAgreementInfo can trace it
		// through a profile output to a profile. Infos that belong to no profile output are
		// dropped, and each check runs two queries.
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, AgreementInfo.class);
		query.appendEQ("deliveryExchange", ep);
		List<AgreementInfo> agreementInfos = query.execute();
		Set<AgreementInfo> resultSet = new HashSet<>();

		for (AgreementInfo agreementInfo : agreementInfos) {
			if (getMetadataProfileFromAgreementInfo(agreementInfo) != null) {
				resultSet.add(agreementInfo);
			}
		}
		return resultSet;
	}

	/*
	 * getMDPOutputsOBAgreementUsingDefaultEp
	 * 
	 * Returns the agreement infos without a delivery exchange that belong to a
	 * metadata profile and whose receiver or transport receiver uses the
	 * exchange point as the default exchange point.
	 * 
	 * ep : the specific EP to check for use.
	 */
	public static Set<AgreementInfo> getMDPOutputsOBAgreementUsingDefaultEp(ExchangePoint ep) {
		Set<AgreementInfo> agreementInfoHashSet = new HashSet<>();

		// If ep is not the default exchange point of its own party, no agreement info can reach it
		// as a default, so the method returns an empty set without querying.
		if (!ExchangePointManager.getInstance().isDefaultEp(ep.getOwningParty(), ep)) {
			return agreementInfoHashSet;
		}

		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, AgreementInfo.class);

		// Loads every agreement info that has no delivery exchange, across all parties, and does
		// the default-exchange-point filtering in memory.
		query.appendIsNull("deliveryExchange");
		Collection<AgreementInfo> agreementInfos = CollectionUtil.asCheckedCollection(query.execute());

		for (AgreementInfo agreementInfo : agreementInfos) {
			// Receiver and transport receiver are tested separately, so an info matches through
			// either one. When both match, the set still holds it once.
			if (ExchangePointManager.getInstance().isDefaultEp(agreementInfo.getReceiver(), ep)) {
				if (getMetadataProfileFromAgreementInfo(agreementInfo) != null) {
					agreementInfoHashSet.add(agreementInfo);
				}
			}
			if (ExchangePointManager.getInstance().isDefaultEp(agreementInfo.getTransportReceiver(), ep)) {
				if (getMetadataProfileFromAgreementInfo(agreementInfo) != null) {
					agreementInfoHashSet.add(agreementInfo);
				}
			}
		}
		return agreementInfoHashSet;
	}

	/*
	 * getMetadataProfileByMetadataProfileOutput
	 * 
	 * Returns the Metadata Profile that contains the given Metadata Profile
	 * Output
	 * 
	 * dpo : Metadata Profile Output whose metadata profile is looked up
	 */
	public static MetadataProfile getMetadataProfileByMetadataProfileOutput(MetadataProfileOutputs dpo) {
		// The query is untyped, hence the cast. It finds the profile whose metadataProfileOutputs
		// collection contains the given output.
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, MetadataProfile.class);
		query.appendCollectionContains("metadataProfileOutputs", dpo);

		return (MetadataProfile) query.findOnly();
	}

	/*
	 * getMetadataProfileOutputFromAgreementInfo
	 * 
	 * Returns the metadata profile output containing the given agreement info.
	 */
	public static MetadataProfileOutputs getMetadataProfileOutputFromAgreementInfo(AgreementInfo info) {
		// Matches outputs whose outboundAgreements collection contains the given info.
		// getMetadataProfileFromAgreementInfo treats a null result as "the info belongs to no
		// profile output".
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery<MetadataProfileOutputs> query = PersistenceUtil.createLegacyQuery(entityManager, MetadataProfileOutputs.class);
		query.appendCollectionContains("outboundAgreements", info);
		return query.findFirst();
	}

	/*
	 * getMetadataProfileFromAgreementInfo
	 * 
	 * Returns the metadata profile we get from a given AgreementInfo
	 */
	public static MetadataProfile getMetadataProfileFromAgreementInfo(AgreementInfo info) {
		// Follows the chain from agreement info to profile output to profile. A missing output
		// ends the chain at null without running the second query.
		MetadataProfileOutputs mpOutput = getMetadataProfileOutputFromAgreementInfo(info);
		if (mpOutput == null) {
			return null;
		}
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery<MetadataProfile> query = PersistenceUtil.createLegacyQuery(entityManager, MetadataProfile.class);
		query.appendCollectionContains("metadataProfileOutputs", mpOutput);
		return query.findFirst();
	}

	public MetadataProfileOutputAttributes getMetadataProfileOutputAttributeByOid(long oid) {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		return entityManager.find(MetadataProfileOutputAttributes.class, oid);
	}

	/**
	 * Case-sensitive match on the stored name. getMetadataProfileByToLowerName is the
	 * case-insensitive version.
	 */
	public MetadataProfile getMetadataProfileByName(String name) {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery<MetadataProfile> query = PersistenceUtil.createLegacyQuery(entityManager, MetadataProfile.class);
		query.appendEQ("name", name);
		return query.findOnly();
	}

	public MetadataProfile getMetadataProfileByToLowerName(String name) {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery<MetadataProfile> query = PersistenceUtil.createLegacyQuery(entityManager, MetadataProfile.class);
		// Compares against the stored lowercased name, so "Orders" and "ORDERS" both query
		// "orders". A null name is passed to the query as null.
		query.appendEQ("nameLowercased", name != null ? name.toLowerCase() : null);
		return query.findOnly();
	}

	/**
	 * Uniqueness ignores case: the name "Invoices" is rejected if "invoices" already exists.
	 * During import this exception is caught and used to decide whether to skip or replace the
	 * existing profile.
	 */
	public void checkNameIsUnique(String name) throws B2BiException {
		MetadataProfile existingMp = getMetadataProfileByToLowerName(name);
		if (existingMp != null) {
			throw new B2BiException("Name must be unique.  A metadata profile named: " + name + " already exists.");
		}
	}

	public List<MetadataProfileRules> getMetadataProfileRules(MetadataProfile mp) {
		return mp.getMetadataProfileRules();
	}

	public Party getMetadataProfileOutputPartner(MetadataProfile mp, int index) {
		// These positional getters read output number index directly from the profile's output
		// list, so an index outside the list makes List.get throw IndexOutOfBoundsException.
		MetadataProfileOutputs mpOutput = mp.getMetadataProfileOutput().get(index);
		return mpOutput.getParty();
	}

	public ExchangePoint getMetadataProfileOutputPartnerDeliveryExchange(MetadataProfile mp, int index) {
		MetadataProfileOutputs mpOutput = mp.getMetadataProfileOutput().get(index);
		return mpOutput.getDeliveryExchange();
	}

	public boolean getMetadataProfileOutputSpecifyDeliveryExchange(MetadataProfile mp, int index) {
		MetadataProfileOutputs mpOutput = mp.getMetadataProfileOutput().get(index);
		return mpOutput.isSpecifyDeliveryExchange();
	}

	public boolean getMetadataProfileOutputOverrideDocumentDetection(MetadataProfile mp, int index) {
		MetadataProfileOutputs mpOutput = mp.getMetadataProfileOutput().get(index);
		return mpOutput.isOverrideDocumentDetection();
	}

	public List<MetadataProfileOutputAttributes> getMetadataProfileOutputAttributes(MetadataProfile mp, int index) {
		// Unlike the positional getters above, this looks the output up by its generated name
		// rather than by list position.
		MetadataProfileOutputs mpOutput = getMetadataProfileOutputByName(mp, index);
		return mpOutput.getMetadataProfileOutputAttributes();
	}

	// Looks in the MetadataProfileOutput array and returns the one whose
	// name is the concat string of: mp.getName() + "Output" + index
	public MetadataProfileOutputs getMetadataProfileOutputByName(MetadataProfile mp, int index) {
		// Names follow the pattern built in addOutputs, so profile "Orders" with index 2 looks for
		// "OrdersOutput2". Imported outputs keep whatever name the XML gave them, and when none
		// matches the method returns null.
		for (MetadataProfileOutputs output : mp.getMetadataProfileOutput()) {
			if (output.getName().equals(mp.getName() + "Output" + index)) {
				return output;
			}
		}
		return null;
	}

	/*
	 * areMetadataProfileRulesUnique
	 * 
	 * Uses the Metadata Profile for the given index to look at all other
	 * Enabled Metadata Profiles and compare the Metadata Profile Rules.
	 * Specifically looks for a Metadata Profile whose rules are identical to
	 * the given Metadata Profile. Returns True if the given Metadata Profile is
	 * unique, False otherwise.
	 * 
	 * mp - MetadataProfile
	 */
	public boolean areMetadataProfileRulesUnique(MetadataProfile mp) {
		List<MetadataProfileRules> metadataProfileRules = mp.getMetadataProfileRules();
		// A profile with no rules is always treated as unique, so profiles without rules never
		// block one another.
		if (metadataProfileRules.isEmpty()) {
			return true;
		}
		List<List<MetadataProfileRules>> allRules = new ArrayList<>();
		// Compares only against other profiles that are enabled; disabled profiles and mp itself
		// are left out.
		for (MetadataProfile existingMp : getAllMetadataProfiles()) {
			if (!existingMp.equals(mp)) {
				if (existingMp.isEnabled()) {
					allRules.add(existingMp.getMetadataProfileRules());
				}
			}
		}
		for (List<MetadataProfileRules> rules : allRules) {
			// Rule lists of different lengths cannot be identical, so they are skipped before any
			// element comparison.
			if (rules.size() != metadataProfileRules.size()) {
				continue;
			}
			boolean found = false;
			// The first rule sets found and each later rule ANDs into it, using the rules' equals
			// through contains. Example: mp has rules [A, B] and another enabled profile has [B,
			// A]; both are contained, found stays true, and the method returns false.
			for (int i = 0; i < metadataProfileRules.size(); i++) {
				MetadataProfileRules newRule = metadataProfileRules.get(i);
				if (i == 0) {
					found = rules.contains(newRule);
				} else {
					found = found && rules.contains(newRule);
				}
			}
			if (found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A profile with no document service is marked incomplete and gets no outputs. Unlike
	 * updateMetadataProfiles, this method does not clear existing outputs before adding new ones.
	 */
	public void buildMetadataProfile(MetadataProfile mdp) {
		DocumentService docService = mdp.getDs();
		if (docService == null) {
			mdp.setComplete(false);
			return;
		}
		addOutputs(mdp);
		mdp.setComplete(isComplete(mdp));
		mdp.setEnabled(mdp.isEnabled() && docService.isEnabled());
	}

	public void addOutputs(MetadataProfile metadataProfile) {
		// Creates exactly one output per service output and names it after its position, so output
		// i pairs with service output i. Example: profile "Orders" on a service with 3 outputs
		// gets OrdersOutput0, OrdersOutput1 and OrdersOutput2.
		List<DocumentServiceOutput> dsOutputs = metadataProfile.getDs().getDocumentServiceOutputs();
		for (int outputIndex = 0; outputIndex < dsOutputs.size(); outputIndex++) {
			MetadataProfileOutputs mdpOutput = new MetadataProfileOutputs(metadataProfile.getName() + "Output"
					+ outputIndex);
			metadataProfile.addMetadataProfileOutput(mdpOutput);

			// Only outputs for which shouldDefaultCommunityAndRoutingId returns true get a default
			// community and routing ID; the others are left without transport settings.
			if (shouldDefaultCommunityAndRoutingId(dsOutputs.get(outputIndex))) {
				addDefaultCommunityAndRoutingId(mdpOutput);
			}
		}

		// Checks new outputs and disables accordingly
		if (!isAlternatePartnerSet(metadataProfile)) {
			metadataProfile.setEnabled(false);
		}
	}

	public void addDefaultCommunityAndRoutingId(MetadataProfileOutputs mdpOutput) {
		try {
			// Uses the first local party the party manager returns as the community, together with
			// that party's default routing ID.
			Collection<LocalParty> localParties = PartyManagerFactory.getPartyManager().getLocalParties();
			// With no local parties the output is left with no community and no routing ID.
			if (localParties.isEmpty()) {
				return;
			}

			LocalParty defaultCommunity = localParties.iterator().next();
			mdpOutput.setCommunity(defaultCommunity);
			mdpOutput.setRoutingId(defaultCommunity.getDefaultRoutingId());
		} catch (PartyManagerException e) {
			// The exception is logged and not rethrown, so building the profile continues with
			// this output's community unset.
			logger.error("Error setting metadata profile output's default community and routing ID.", e);
		}
	}

	private boolean shouldDefaultCommunityAndRoutingId(DocumentServiceOutput dsOutput) {
		// deliverToPartner always qualifies. deliverToApplication qualifies only when a service
		// exchange point exists and its transport type is not the B2Bi one. Every other delivery
		// method does not qualify. Export applies the same rule, and isOutputComplete treats a
		// B2Bi exchange point as complete without a community.
		String deliveryMethod = dsOutput.getDeliveryMethod();
		if ("deliverToPartner".equals(deliveryMethod)) {
			return true;
		}
		if ("deliverToApplication".equals(deliveryMethod)) {
			ExchangePoint appDelivery = dsOutput.getExchangePoint();
			return appDelivery != null && !B2BiExchangePoint.TRANSPORT_TYPE.equals(appDelivery.getTransportType());
		}

		return false;
	}

	public Element getAllMetadataProfilesForProcessing() {
		Collection<MetadataProfile> metadataProfiles = getAllMetadataProfiles();
		// Returns null rather than an empty root element when there are no profiles, so callers
		// must check for null.
		if (metadataProfiles.size() == 0) {
			return null;
		}
		Element rootElement = createRootElement();
		for (MetadataProfile metadataProfile : metadataProfiles) {
			rootElement.add(createMetadataProfileElement(metadataProfile));
		}
		return rootElement;
	}

	public Element getMetadataProfileForProcessing(String name) throws B2BiException {
		// Uses the case-sensitive lookup, so the name must match the stored spelling exactly.
		MetadataProfile metadataProfile = getMetadataProfileByName(name);
		if (metadataProfile == null) {
			throw new B2BiException("No metadata profile with name: " + name + " could be found");
		}
		Element rootElement = createRootElement();
		rootElement.add(createMetadataProfileElement(metadataProfile));
		return rootElement;
	}

	public boolean removeMetadataProfileByName(String name) {
		EntityManager entityManager = getEntityManager();
		LegacyQuery<MetadataProfile> query = PersistenceUtil.createLegacyQuery(entityManager, MetadataProfile.class);
		query.appendEQ("name", name);
		MetadataProfile mp = query.findOnly();
		// Returns false without touching the database when no profile has this exact name or the
		// stored name is blank.
		if (mp == null || StringUtils.isBlank(mp.getName())) {
			return false;
		}
		// Opens and commits its own transaction on the current entity manager around the removal.
		entityManager.getTransaction().begin();
		entityManager.remove(mp);
		entityManager.getTransaction().commit();
		return true;
	}

	public void removeTransportSettings(MetadataProfileOutputs mpOutput) {
		// Clears every transport field of the output, but leaves the specifyDeliveryExchange flag
		// and outbound agreements as they are.
		mpOutput.setCommunity(null);
		mpOutput.setRoutingId(null);
		mpOutput.setParty(null);
		mpOutput.setPartnerRoutingId(null);
		mpOutput.setDeliveryExchange(null);
	}

	// ----------------------------------------------------------------------------
	// Export
	// ----------------------------------------------------------------------------

	private Element createRootElement() {
		return util.createMetadataProfileElement(ProfileConstant.METADATA_PROFILE_XML);
	}

	private Element createMetadataProfileElement(MetadataProfile metadataProfile) {
		// Children are written in a fixed order: profile attributes, then rules, then outputs,
		// then the attribute-template values. Import locates each part by element name rather than
		// by position.
		Element metadataProfileElement = util.createMetadataProfileElement(ProfileConstant.METADATA_PROFILE);
		exportMetadataProfileElements(metadataProfile, metadataProfileElement);
		exportMetadataProfileRuleElements(metadataProfile, metadataProfileElement);
		exportMetadataProfileOutputsElements(metadataProfile, metadataProfileElement);
		metadataProfileElement.add(util.createAttributesValueElement(
				"DefaultMetadataProfileAttributeTemplate", metadataProfile));
		return metadataProfileElement;
	}

	private void exportMetadataProfileElements(MetadataProfile metadataProfile, Element metadataProfileElement) {
		metadataProfileElement.addAttribute(ProfileConstant.NAME.getValue(), metadataProfile.getName());
		metadataProfileElement.addAttribute(ProfileConstant.METADATA_PROFILE_ENABLED.getValue(),
				String.valueOf(metadataProfile.isEnabled()));
		// When the profile has no document service an empty string is written. On import a blank
		// name makes getDocumentService return null.
		metadataProfileElement.addAttribute(ProfileConstant.METADATA_PROFILE_DS.getValue(), (metadataProfile.getDs() != null) ? metadataProfile
				.getDs().getName() : "");
	}

	private void exportMetadataProfileRuleElements(MetadataProfile metadataProfile, Element metadataProfileElement) {
		// Each rule is written with metadata, condition and value attributes, the same three that
		// addMetadataProfileRulesElement reads back.
		Element rules = util.createMetadataProfileElement(ProfileConstant.METADATA_PROFILE_RULES);
		for (MetadataProfileRules rule : metadataProfile.getMetadataProfileRules()) {
			Element ruleElement = util.createMetadataProfileElement(ProfileConstant.METADATA_PROFILE_RULE);
			ruleElement.addAttribute(ProfileConstant.METADATA_PROFILE_RULE_METADATA.getValue(), rule.getMetadata());
			ruleElement.addAttribute(ProfileConstant.METADATA_PROFILE_RULE_CONDITION.getValue(), rule.getCondition());
			ruleElement.addAttribute(ProfileConstant.METADATA_PROFILE_RULE_VALUE.getValue(), rule.getValue());
			rules.add(ruleElement);
		}
		metadataProfileElement.add(rules);
	}

	private void exportMetadataProfileOutputsElements(MetadataProfile metadataProfile, Element metadataProfileElement) {
		Element outputs = util.createMetadataProfileElement(ProfileConstant.METADATA_PROFILE_OUTPUTS);
		// index advances only while a paired service output exists. An output with no pair, or
		// every output of a profile without a service, is left out of the XML together with its
		// agreements. Example: 3 profile outputs and 2 service outputs means the third output is
		// not exported.
		int index = 0;
		for (MetadataProfileOutputs output : metadataProfile.getMetadataProfileOutput()) {
			Element outputElement = util.createMetadataProfileElement(ProfileConstant.METADATA_PROFILE_OUTPUT);
			outputElement.addAttribute(ProfileConstant.METADATA_PROFILE_OUTPUT_NAME.getValue(), output.getName());
			if (metadataProfile.getDs() != null && metadataProfile.getDs().getDocumentServiceOutputs().size() > index) {
				DocumentServiceOutput dsOutput = metadataProfile.getDs().getDocumentServiceOutputs().get(index++);
				String deliveryMethod = dsOutput.getDeliveryMethod();
				// The delivery method decides what is exported. continueToNextStep writes
				// attributes only when the document-detection override is set. deliverToPartner
				// writes community and partner settings. deliverToApplication writes the community
				// only for a non-B2Bi exchange point. returnToSender gets only the agreement list
				// added below.
				if ("continueToNextStep".equals(deliveryMethod)
						&& output.isOverrideDocumentDetection()) {
					exportMetadataProfileOutputsAttributeElements(output, outputElement);
				} else if ("deliverToPartner".equals(deliveryMethod)) {
					exportMPOutputCommunityElements(output, outputElement);
					exportMPOutputPartnerSettings(output, outputElement);
				} else if ("deliverToApplication".equals(deliveryMethod)) {
					ExchangePoint ep = dsOutput.getExchangePoint();
					if (ep != null && !B2BiExchangePoint.TRANSPORT_TYPE.equals(ep.getTransportType())) {
						exportMPOutputCommunityElements(output, outputElement);
					}
				}

				addAgreementList(output, outputElement);

				outputs.add(outputElement);
			}
		}
		metadataProfileElement.add(outputs);
	}

	private void exportMPOutputPartnerSettings(MetadataProfileOutputs output, Element outputElement) {
		// Party name, partner routing ID and, when specifyDeliveryExchange is set, the delivery
		// exchange name all go into one attribute element. Import sets specifyDeliveryExchange to
		// true only when that delivery exchange name resolves.
		Element attributeElement = util.createMetadataProfileElement(ProfileConstant.METADATA_PROFILE_OUTPUT_ATTRIBUTE);
		attributeElement.addAttribute(ProfileConstant.METADATA_PROFILE_OUTPUT_PARTY.getValue(), output.getParty() != null ? output
				.getParty().getPartyName() : "");
		attributeElement.addAttribute(ProfileConstant.IDENTIFIER_TYPE.getValue(), output.getPartnerRoutingId() != null ? output
				.getPartnerRoutingId().getId() : "");

		if (output.isSpecifyDeliveryExchange()) {
			attributeElement.addAttribute(
					ProfileConstant.METADATA_PROFILE_OUTPUT_DE.getValue(),
					output.getDeliveryExchange() == null ? "" : output.getDeliveryExchange().getFriendlyName());
		}
		outputElement.add(attributeElement);
	}

	private void exportMPOutputCommunityElements(MetadataProfileOutputs output, Element outputElement) {
		// Unset values are written as empty text. addCommunity and addRoutingId skip blank text on
		// import.
		Element communityElement = util.createMetadataProfileElement(ProfileConstant.COMMUNITY,
				output.getCommunity() != null ? output.getCommunity().getPartyName() : "");
		outputElement.add(communityElement);
		Element routingIdElement = util.createMetadataProfileElement(ProfileConstant.ROUTING_ID, output.getRoutingId() != null ? output
				.getRoutingId().getId() : "");
		outputElement.add(routingIdElement);
	}

	private void addAgreementList(MetadataProfileOutputs output, Element outputElement) {
        Element agreementListElement = util.createAgreementsElement(ProfileConstant.METADATA_PROFILES_OUTPUT_AGREEMENT_INFOS);
        // The VDA role element is added straight under the output element, outside the agreement
        // list, and importOutputAgreementInfo reads it from there.
        outputElement.add(util.createAgreementsElement(ProfileConstant.VDA_ROLE_ATTRIBUTE, output.getSenderVdaRole()));
		for (AgreementInfo agreementInfo : output.getOutboundAgreements()) {
			Element agreementInfoElement = util.createAgreementsElement(ProfileConstant.METADATA_PROFILES_OUTPUT_AGREEMENT_INFO);
			// Each agreement info carries the agreement name, sender, receiver and delivery
			// exchange name, followed by the transport receiver elements that AgreementsProfile
			// writes. An unset agreement or delivery exchange becomes an empty string.
			agreementInfoElement.add(util.createAgreementsElement(
					ProfileConstant.AGREEMENT,
					agreementInfo.getAgreement() == null ? "" : agreementInfo.getAgreement().getName()));
            agreementInfoElement.add(util.createAgreementsElement(ProfileConstant.AGREEMENT_SENDER, agreementInfo.getSenderName()));
            agreementInfoElement.add(util.createAgreementsElement(ProfileConstant.AGREEMENT_RECEIVER, agreementInfo.getReceiverName()));
            agreementInfoElement.add(util.createAgreementsElement(
                    ProfileConstant.METADATA_PROFILES_OUTPUT_DELIVERY_EXCHANGE,
                    agreementInfo.getDeliveryExchange() == null ? "" : agreementInfo.getDeliveryExchange().getFriendlyName()));
			AgreementsProfile.getInstance().addTransportReceiverElements(agreementInfo, agreementInfoElement);
			agreementListElement.add(agreementInfoElement);
		}
		outputElement.add(agreementListElement);
	}

	private void exportMetadataProfileOutputsAttributeElements(MetadataProfileOutputs output, Element outputElement) {
		// Writes one attribute element for each key/value pair on the output.
		for (MetadataProfileOutputAttributes attribute : output.getMetadataProfileOutputAttributes()) {
			Element attributeElement = util.createMetadataProfileElement(ProfileConstant.METADATA_PROFILE_OUTPUT_ATTRIBUTE);
			attributeElement.addAttribute(ProfileConstant.METADATA_PROFILE_OUTPUT_ATTRIBUTE_KEY.getValue(),
					attribute.getAttributeKey());
			attributeElement.addAttribute(ProfileConstant.METADATA_PROFILE_OUTPUT_ATTRIBUTE_VALUE.getValue(),
					attribute.getAttributeValue());
			outputElement.add(attributeElement);
		}
	}

	// ----------------------------------------------------------------------------
	// Import
	// ----------------------------------------------------------------------------

	public void importMetadataProfile(Element rootElement, ImportExportDetails details, ImportMode importMode)
			throws B2BiException {

		// The root check runs before any transaction starts. A wrong root element throws
		// B2BiException to the caller, while failures inside the transaction are only reported
		// through details.
		if (!rootElement.getName().equals(ProfileConstant.METADATA_PROFILE_XML.getValue())) {
			throw new B2BiException(
					"XML file does not have the expected format for a metadata profile; expected root element to be "
							+ ProfileConstant.METADATA_PROFILE_XML.getValue() + " but instead found "
							+ rootElement.getName());
		}

		try {
			// Resetting the flag first makes wasPartyExceptionTriggered describe this import only.
			MetadataProfileApi.setPartyExceptionOnImport(false);
			getEntityManager().getTransaction().begin();
			addMetadataProfileElements(rootElement, details, importMode);
			getEntityManager().getTransaction().commit();
		} catch (Throwable t) {
			details.warn("Failure import Metadata Profiles.", t);
			if (getEntityManager().getTransaction().isActive()) {
				getEntityManager().getTransaction().rollback();
			}
		}
	}

	private void addMetadataProfileElements(Element rootElement, ImportExportDetails details, ImportMode importMode) {
		for (Element metadataProfileElement : (java.util.List<Element>) rootElement.elements(ProfileConstant.METADATA_PROFILE.getValue())) {

			// Reads the name from the metadata name attribute first and falls back to the plain
			// name attribute, which is the one export writes.
			String name = metadataProfileElement.attributeValue(ProfileConstant.METADATA_ATTRIBUTE_NAME.getValue());
			if (StringUtils.isBlank(name)) {
				name = metadataProfileElement.attributeValue(ProfileConstant.NAME.getValue());
			}
			try {
				try {
					// Duplicates are found ignoring case. In IGNORE mode the existing profile is
					// kept and this element is skipped. In any other mode the existing profile is
					// removed, looked up by lowercase name to get its stored spelling, and the
					// changes are flushed before the replacement is built.
					checkNameIsUnique(name);
				} catch (B2BiException e) {
					if (ImportMode.IGNORE.equals(importMode)) {
						details.info("Ignoring metadata profile [" + name + "], it already exists.");
						continue;
					}
					details.info("Found a duplicate metadata profile, replacing it with the imported one.");
					if (!removeMetadataProfileByName(getMetadataProfileByToLowerName(name).getName())) {
						details.warn("Failure removing duplicate metadata");
					}
					PersistenceUtil.currentEntityManager().flush();
				}
				// Only the exact text "true" enables the profile; a missing or different value
				// leaves it disabled.
				boolean isEnabled = "true".equals(metadataProfileElement.attributeValue(ProfileConstant.METADATA_PROFILE_ENABLED
						.getValue()));
				DocumentService docService = getDocumentService(metadataProfileElement, name);
				MetadataProfile mp = new MetadataProfile(name, docService);
				mp.setEnabled(isEnabled);
				Map<PropertyField, List<String>> values = util.getAttributesValueList(metadataProfileElement);
				for (Map.Entry<PropertyField, List<String>> couple : values.entrySet()) {
					mp.addAttribute(couple.getKey(), couple.getValue());
				}
				// The order matters. Rule import may disable the profile as a duplicate. Output
				// import may throw PartyManagerException before anything is persisted.
				// Completeness is computed only once all outputs exist. The agreement check may
				// then disable the profile before it is persisted.
				addMetadataProfileRulesElement(mp, metadataProfileElement);
				addMetadataProfileOutputsElement(mp, metadataProfileElement);
				mp.setComplete(isComplete(mp));
				getInstance().checkForDisabledAgreements(mp);
				mp.persist();
				details.info("Successfully imported metadata profile [" + name + "]");
			} catch (PartyManagerException pme) {
				// Only this profile is skipped: the static flag is set, the message goes to
				// details as a warning, and the loop moves on to the next element.
				MetadataProfileApi.setPartyExceptionOnImport(true);
				details.warn(pme.getMessage());
			}
		}
		// When details holds no info messages at this point, for example because the root had no
		// profile elements, a notice is added so the result is not empty.
		if (details.getInfos().size() == 0) {
			details.info("No metadata profiles to import.");
		}
	}

	private void addMetadataProfileRulesElement(MetadataProfile mp, Element metadataProfileElement) {
		Element metadataProfileRules = metadataProfileElement.element(ProfileConstant.METADATA_PROFILE_RULES.getValue());
		// A profile element without a rules element is imported with no rules.
		if (metadataProfileRules == null) {
			return;
		}
		for (Element metadataProfileRule : (java.util.List<Element>) metadataProfileRules.elements(ProfileConstant.METADATA_PROFILE_RULE.getValue())) {
			String metadata = metadataProfileRule.attributeValue(ProfileConstant.METADATA_PROFILE_RULE_METADATA.getValue());
			String condition = metadataProfileRule.attributeValue(ProfileConstant.METADATA_PROFILE_RULE_CONDITION.getValue());
			String value = metadataProfileRule.attributeValue(ProfileConstant.METADATA_PROFILE_RULE_VALUE.getValue());
			// For the case-insensitive "matches" condition the value must compile as a regular
			// expression. A rule with an invalid pattern is logged and skipped while the remaining
			// rules are still imported.
			if (condition.equalsIgnoreCase("matches")) {
				try {
					Pattern.compile(value);
				} catch (PatternSyntaxException e) {
					logger.warn("Not importing metadataProfile rule for metadata " + metadata
							+ ". The regular expression is invalid", e);
					continue;
				}
			}
			MetadataProfileRules mpRules = new MetadataProfileRules(metadata, condition, value);
			mpRules.persist();
			mp.addMetadataProfileRules(mpRules);
		}
		// Duplicate rules are checked only after every rule has been added and only for an enabled
		// profile. A duplicate disables the profile instead of rejecting it.
		if (mp.isEnabled() && !areMetadataProfileRulesUnique(mp)) {
			mp.setEnabled(false);
			util.warn("Metadata profile: \"" + mp.getName()
					+ "\" has been disabled because a metadata profile with the same rules already exists.");
		}
	}

	private void addMetadataProfileOutputsElement(MetadataProfile mp, Element metadataProfileElement)
			throws PartyManagerException {
		Element metadataProfileOutputs = metadataProfileElement.element(ProfileConstant.METADATA_PROFILE_OUTPUTS.getValue());
		if (metadataProfileOutputs == null) {
			return;
		}
		// index advances only for outputs that have a paired service output. An output without a
		// pair is still created and gets its agreements, but no transport settings.
		int index = 0;
		for (Element metadataProfileOutput : (java.util.List<Element>) metadataProfileOutputs
				.elements(ProfileConstant.METADATA_PROFILE_OUTPUT.getValue())) {
			String outputName = metadataProfileOutput.attributeValue(ProfileConstant.METADATA_PROFILE_OUTPUT_NAME.getValue());
			MetadataProfileOutputs mpOutput = new MetadataProfileOutputs(outputName);
			if (mp.getDs() != null && mp.getDs().getDocumentServiceOutputs().size() > index) {
				// For deliverToApplication the community is always read here. Export writes it
				// only for non-B2Bi exchange points, so B2Bi outputs carry no community text and
				// addCommunity returns early.
				String deliveryMethod = mp.getDs().getDocumentServiceOutputs().get(index++).getDeliveryMethod();
				if ("deliverToPartner".equals(deliveryMethod)) {
					addMPOutputCommunitySettings(mp, metadataProfileOutput, mpOutput);
					addMPOutputPartnerSettings(mp, metadataProfileOutput, mpOutput);
				} else if ("continueToNextStep".equals(deliveryMethod)) {
					addMetadataProfileOutputsAttributeElements(mpOutput, metadataProfileOutput);
				} else if ("deliverToApplication".equals(deliveryMethod)) {
					addMPOutputCommunitySettings(mp, metadataProfileOutput, mpOutput);
				}
			}

			// Agreement infos and the VDA role are imported for every output, whatever its
			// delivery method.
			importOutputAgreementInfo(mpOutput, metadataProfileOutput);

			mpOutput.persist();
			mp.addMetadataProfileOutput(mpOutput);
		}
	}

	private void addMPOutputCommunitySettings(MetadataProfile mp, Element metadataProfileOutput,
			MetadataProfileOutputs mpOutput) throws PartyManagerException {
		addCommunity(mp, metadataProfileOutput, mpOutput);
		addRoutingId(mp, metadataProfileOutput, mpOutput);
	}

	private void addCommunity(MetadataProfile mp, Element metadataProfileOutput, MetadataProfileOutputs mpOutput)
			throws PartyManagerException {
		// Blank text leaves the community unset. The named party must exist and be local;
		// otherwise the profile is marked incomplete and a warning is raised.
		// addMetadataProfileElements later replaces this complete flag with the result of
		// isComplete.
		String communityName = util.getChildElementTextTrim(metadataProfileOutput, ProfileConstant.COMMUNITY, false);
		if (StringUtils.isBlank(communityName)) {
			return;
		}
		Party community = PartyManagerFactory.getPartyManager().getPartyByName(communityName);
		if (community != null && community.isLocal()) {
			mpOutput.setCommunity((LocalParty) community);
		} else {
			mp.setComplete(false);
			util.warn("Unable to add community to messaging profile: " + mp.getName());
		}
	}

	private void addRoutingId(MetadataProfile mp, Element metadataProfileOutput, MetadataProfileOutputs mpOutput) {
		// Blank text leaves the routing ID unset. An unknown routing ID marks the profile
		// incomplete and raises a warning.
		String routingIdName = util.getChildElementTextTrim(metadataProfileOutput, ProfileConstant.ROUTING_ID, false);
		if (StringUtils.isBlank(routingIdName)) {
			return;
		}
		RoutingId routingId = RoutingId.getRoutingId(routingIdName);
		if (routingId != null) {
			mpOutput.setRoutingId(routingId);
		} else {
			mp.setComplete(false);
			util.warn("Unable to add partner to messaging profile: " + mp.getName());
		}
	}

	private void addMPOutputPartnerSettings(MetadataProfile mp, Element metadataProfileOutput,
			MetadataProfileOutputs mpOutputs) throws PartyManagerException {
		// With a blank party name, party, partner routing ID and delivery exchange all stay null,
		// and specifyDeliveryExchange ends up false.
		Party party = null;
		ExchangePoint deliveryExchange = null;
		RoutingId partnerRoutingId = null;

		Element attributeElement = metadataProfileOutput.element(ProfileConstant.METADATA_PROFILE_OUTPUT_ATTRIBUTE.getValue());
		String partyName = attributeElement.attributeValue(ProfileConstant.METADATA_PROFILE_OUTPUT_PARTY.getValue());
		if (!StringUtils.isBlank(partyName)) {
			try {
				party = PartyManagerFactory.getPartyManager().getPartyByName(partyName);
				// Throwing here sends control to the catch below, which logs the profile and party
				// names and rethrows so that addMetadataProfileElements skips the whole profile.
				if (null == party) {
					throw new PartyManagerException("Unable to find party: " + partyName);
				}

				String routingId = util.getAttributeStringValue(attributeElement, ProfileConstant.IDENTIFIER_TYPE, null);

				// A missing routing ID attribute or an unknown routing ID is only logged; the
				// output is still imported with no partner routing ID.
				if (routingId != null) {
					partnerRoutingId = RoutingId.getRoutingId(routingId);
					if (partnerRoutingId == null) {
						logger.warn("Routing ID: " + routingId + " not found for party: " + partyName);
					}
				}
				// Export writes this attribute only when specifyDeliveryExchange was set, so the
				// name is often absent. A name that does not resolve is only logged.
				String deliveryExchangeName = attributeElement.attributeValue(ProfileConstant.METADATA_PROFILE_OUTPUT_DE.getValue());
				deliveryExchange = ExchangePointManager.getInstance().getExchangePointByFriendlyName(
						deliveryExchangeName);
				if (deliveryExchange == null) {
					logger.warn("Delivery Exchange not found for party " + partyName);
				}
			} catch (PartyManagerException pme) {
				String msg = mp.getName() + WAS_NOT_IMPORTED_PARTY_MISSING + " (" + partyName + ")";
				logger.warn(msg);
				throw pme;
			}

		}

		mpOutputs.setParty(party);
		mpOutputs.setPartnerRoutingId(partnerRoutingId);
		mpOutputs.setDeliveryExchange(deliveryExchange);
		// specifyDeliveryExchange is true exactly when a delivery exchange resolved. Example: an
		// exported name that does not exist on this system gives null, the flag becomes false, and
		// the output falls under the default-exchange-point lookups.
		mpOutputs.setSpecifyDeliveryExchange(null != deliveryExchange);
	}

	private void importOutputAgreementInfo(MetadataProfileOutputs mpOutput, Element outputElement)
			throws PartyManagerException {
		Element agreementInfos = outputElement.element(ProfileConstant.METADATA_PROFILES_OUTPUT_AGREEMENT_INFOS.getValue());

		// The VDA role is applied before the agreement list is checked, so it is imported even
		// when the output has no agreements.
		mpOutput.setRoleIfValid(util.getChildElementText(outputElement, ProfileConstant.VDA_ROLE_ATTRIBUTE, false));

		if (agreementInfos == null) {
			return;
		}
		for (Element agreementInfo : (java.util.List<Element>) agreementInfos.elements(ProfileConstant.METADATA_PROFILES_OUTPUT_AGREEMENT_INFO
				.getValue())) {

            // Sender, receiver and agreement name are each read as trimmed child text of the
            // agreement info element.
            String senderName = util.getChildElementTextTrim(agreementInfo, ProfileConstant.AGREEMENT_SENDER, true);
            String receiverName = util.getChildElementTextTrim(agreementInfo, ProfileConstant.AGREEMENT_RECEIVER, true);
            String agreementName = util.getChildElementTextTrim(agreementInfo, ProfileConstant.AGREEMENT, true);

			// Agreements are looked up by name only
			Agreement agreement = AgreementsApi.getInstance().getAgreementByName(agreementName);

			// An agreement that cannot be found is logged and skipped; the profile itself is still
			// imported.
			if (agreement == null) {
				logger.warn("Unable to add outbound agreement for enveloping: " + agreementName);
				continue;
			}

			AgreementInfo agreementListInfo = new AgreementInfo(senderName, receiverName, agreement);

			// Transport receiver settings are copied first, then the delivery exchange, onto the
			// new AgreementInfo.
			AgreementsProfile.getInstance().addTransportReceiverSettings(agreementInfo, agreementListInfo);

			// set delivery exchange
			setDeliveryExchangeAndOverride(agreementInfo, agreementListInfo);

			mpOutput.addOutboundAgreement(agreementListInfo);

			// Any agreement added here turns on outbound agreements. isComplete then judges this
			// output by isEnvelopingAgreementComplete instead of by its delivery method.
			mpOutput.setEnableOutboundAgreements(true);
		}
	}

	private void setDeliveryExchangeAndOverride(Element agreementInfo, AgreementInfo agreementListInfo) {
		String deliveryExchange = util.getChildElementTextTrim(agreementInfo,
				ProfileConstant.METADATA_PROFILES_OUTPUT_DELIVERY_EXCHANGE, false);
		ExchangePoint exchangePoint = ExchangePointManager.getInstance().getExchangePointByFriendlyName(deliveryExchange);
		// The exchange point is set only when the name is non-blank and resolves. Otherwise the
		// info has no delivery exchange, which makes it eligible for
		// getMDPOutputsOBAgreementUsingDefaultEp.
		if (!StringUtils.isBlank(deliveryExchange) && exchangePoint != null) {
			agreementListInfo.setDeliveryExchange(exchangePoint);
		}
	}

	private void addMetadataProfileOutputsAttributeElements(MetadataProfileOutputs mpOutputs, Element metadataProfileOutput) {
		for (Element attributeElement : (java.util.List<Element>) metadataProfileOutput.elements(ProfileConstant.METADATA_PROFILE_OUTPUT_ATTRIBUTE
				.getValue())) {
			if (null != attributeElement) {
				String key = attributeElement.attributeValue(ProfileConstant.METADATA_PROFILE_OUTPUT_ATTRIBUTE_KEY.getValue());
				String value = attributeElement
						.attributeValue(ProfileConstant.METADATA_PROFILE_OUTPUT_ATTRIBUTE_VALUE.getValue());
				// The override flag is rewritten for each attribute, so the last one decides.
				// Example: values "X" and then "" leave it false.
				mpOutputs.setOverrideDocumentDetection(!StringUtils.isBlank(value));
				// Each attribute is persisted before it is attached to the output.
				MetadataProfileOutputAttributes mpOutputAttribute = new MetadataProfileOutputAttributes(key, value);
				mpOutputAttribute.persist();
				mpOutputs.addMetadataProfileOutputAttributes(mpOutputAttribute);
			}
		}
	}

	private DocumentService getDocumentService(Element metadataProfileElement, String name) {
		String docServiceName = metadataProfileElement.attributeValue(ProfileConstant.METADATA_PROFILE_DS.getValue());
		// A blank service name returns null without a warning. An unknown name logs a warning and
		// also returns null. Either way the profile is created without a service and isComplete
		// reports it incomplete.
		if (StringUtils.isBlank(docServiceName)) {
			return null;
		}
		DocumentService docService = DocumentServiceApi.getInstance().getDocumentServiceByName(docServiceName);
		if (docService == null) {
			logger.warn("Problem with import of metadata profile: " + name + ". No document service with name "
					+ docServiceName + " could be found.");
			return null;
		}
		return docService;
	}

	public static void setPartyExceptionOnImport(boolean partyExceptionOnImport) {
		MetadataProfileApi.partyExceptionOnImport = partyExceptionOnImport;
	}

	/**
	 * Reports whether the most recent importMetadataProfile skipped a profile because of a missing
	 * party. The flag is static, so all callers share it.
	 */
	public static boolean wasPartyExceptionTriggered() {
		return partyExceptionOnImport;
	}

	private EntityManager getEntityManager() {
		// Fetches the current entity manager on every call instead of caching it, so each call
		// gets whatever manager is current at that moment.
		return PersistenceUtil.currentEntityManager();
	}

	/**
	 * Description: Checks if the document service of a metadata profile is
	 * enabled. Return: Returns true if there is no document service or it is
	 * enabled. Param MetadataProfile: MetadataProfile to be checked
	 */
	public boolean isServiceEnable(MetadataProfile metadataProfile) {
		return (metadataProfile.getDs() == null || metadataProfile.getDs().isEnabled());
	}

	/**
	 * Description: Checks if there is a disabled enveloping agreement set to a
	 * metadata profile. Return: Returns true if all enveloping agreements are
	 * enabled. Param MetadataProfile: MetadataProfile to be checked
	 */
	public boolean areEnvelopingAgreementsEnabled(MetadataProfile metadataProfile) {
		// Returns false at the first disabled agreement. A profile with no outputs or no
		// agreements returns true.
		for (MetadataProfileOutputs output : metadataProfile.getMetadataProfileOutput()) {
			for (AgreementInfo agreementInfo : output.getOutboundAgreements()) {
				if (!agreementInfo.getAgreement().isEnabled()) {
					return false;
				}
			}
		}
		return true;
	}

	// Checks, for the first deliver to partner output, that outbound agreements
	// which contain a local party as receiver have an alternate transport
	// receiver set.
	public boolean isAlternatePartnerSet(MetadataProfile metadataProfile) {
		// A null profile returns false. So does a profile whose output count differs from its
		// service output count.
		if (null == metadataProfile) {
			return false;
		}

		if (null != metadataProfile.getDs()
				&& metadataProfile.getDs().getDocumentServiceOutputs().size() != metadataProfile
						.getMetadataProfileOutput().size()) {
			return false;
		}

		// A profile without a service never matches the condition inside the loop and returns
		// true. Example: with outputs continueToNextStep, deliverToPartner, deliverToPartner, only
		// the output at position 1 is checked.
		for (int daIndex = 0; daIndex < metadataProfile.getMetadataProfileOutput().size(); daIndex++) {
			if (null != metadataProfile.getDs()
					&& "deliverToPartner".equals(metadataProfile.getDs()
							.getDocumentServiceOutputs().get(daIndex).getDeliveryMethod())) {
				MetadataProfileOutputs mdpOutput = metadataProfile.getMetadataProfileOutput().get(daIndex);
				return isAlternatePartnerSet(mdpOutput);
			}
		}
		return true;
	}

	public boolean isAlternatePartnerSet(MetadataProfileOutputs metadataProfileOutput) {
		// A null output returns false. An empty agreement list returns true.
		if (null == metadataProfileOutput) {
			return false;
		}
		List<AgreementInfo> agreementInfos = metadataProfileOutput.getOutboundAgreements();
		for (AgreementInfo agreementInfo : agreementInfos) {
			// Returns false as soon as an agreement's receiver is local and the info has no
			// transport receiver.
			if (null != agreementInfo.getAgreement().getReceiverParty()
					&& agreementInfo.getAgreement().getReceiverParty().isLocal()
					&& agreementInfo.getTransportReceiver() == null) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Description: Checks if a metadata profile is set up correctly.
	 * 
	 * Param MetadataProfile: MetadataProfile to be checked
	 */
	public boolean isComplete(MetadataProfile metadataProfile) {
		DocumentService ds = metadataProfile.getDs();
		// A profile with no document service is always incomplete.
		if (ds == null) {
			return false;
		}
		boolean isComplete = true;

		// Profile outputs and document service outputs are paired by position; an output with no
		// paired service output makes the profile incomplete. The &= does not short-circuit, so every
		// output is evaluated. An output with outbound agreements enabled is judged only by its
		// agreements and never by its delivery method.
		for (int outputIndex = 0; outputIndex < metadataProfile.getMetadataProfileOutput().size(); outputIndex++) {
			MetadataProfileOutputs mpOutput = metadataProfile.getMetadataProfileOutput().get(outputIndex);
			if (outputIndex >= ds.getDocumentServiceOutputs().size()) {
				return false;
			}
			DocumentServiceOutput dsOutput = ds.getDocumentServiceOutputs().get(outputIndex);
			// Example: a deliverToPartner output with no community gives false, and a
			// returnToSender output gives true; false AND true leaves the profile incomplete.
			isComplete &= !(mpOutput.isEnableOutboundAgreements()) ? isOutputComplete(mpOutput, dsOutput,
					dsOutput.getDeliveryMethod()) : isEnvelopingAgreementComplete(mpOutput);
		}

		return isComplete;
	}

	private boolean isOutputComplete(MetadataProfileOutputs mpOutput, DocumentServiceOutput dsOutput, String deliveryMethod) {
		boolean isComplete = true;

		// continueToNextStep and returnToSender are always complete. A delivery method not listed
		// here also counts as complete, because the flag starts as true.
		if ("continueToNextStep".equals(deliveryMethod)
				|| "returnToSender".equals(deliveryMethod)) {
			isComplete = true;
		} else if ("deliverToPartner".equals(deliveryMethod)) {
			// A deliverToPartner output needs a party that has a default business protocol, a
			// partner routing ID, a community and a routing ID; any one missing makes it
			// incomplete.
			isComplete = mpOutput.getParty() != null && mpOutput.getParty().getDefaultBusinessProtocol() != null
					&& mpOutput.getPartnerRoutingId() != null && mpOutput.getCommunity() != null
					&& mpOutput.getRoutingId() != null;
		} else if ("deliverToApplication".equals(deliveryMethod)) {
			// A deliverToApplication output is complete either when the service's exchange point
			// uses the B2Bi transport type, or when the output has both a community and a routing
			// ID.
			isComplete = (dsOutput.getExchangePoint() != null && B2BiExchangePoint.TRANSPORT_TYPE.equals(dsOutput
					.getExchangePoint().getTransportType()))
					|| (mpOutput.getCommunity() != null && mpOutput.getRoutingId() != null);
		}

		return isComplete;
	}

	private boolean isEnvelopingAgreementComplete(MetadataProfileOutputs mpOutput) {
		// isComplete calls this only when outbound agreements are enabled, so within that path an
		// empty agreement list always means incomplete.
		if (mpOutput.isEnableOutboundAgreements() && mpOutput.getOutboundAgreements().isEmpty()) {
			return false;
		}
		for (AgreementInfo agreementInfo : mpOutput.getOutboundAgreements()) {
			// Every agreement's standard must report itself complete; the first one that does not
			// makes the output incomplete.
			if (!agreementInfo.getAgreement().getAgreementStandard().getIsComplete()) {
				return false;
			}
		}
		return true;
	}

	/*
	 * checkForDisabledAgreements
	 * 
	 * Checks if the agreements on the metadata profile are enabled. If the
	 * metadata profile is disabled, then the method does nothing. If one of
	 * the enveloping agreements is disabled, then it disables the metadata
	 * profile.
	 * 
	 * metadataProfile : the metadata profile we are checking.
	 */
	public void checkForDisabledAgreements(MetadataProfile metadataProfile) {
		// Can only switch a profile off. A disabled profile stays disabled even when all its
		// agreements are enabled.
		if (metadataProfile.isEnabled()) {
			metadataProfile.setEnabled(getInstance().areEnvelopingAgreementsEnabled(metadataProfile));
		}
	}

	/*
	 * updateMetadataProfileOutput
	 * 
	 * For an outbound agreement, gets the agreement infos that use it and
	 * disables each metadata profile with a deliver to partner output whose
	 * agreement has a local party as receiver and no transport receiver set.
	 * 
	 * Param agreement: The agreement that will be updated.
	 */
	public void updateMetadataProfileOutput(Agreement agreement) {
		// Agreements whose type is not "Outbound" are ignored. Agreement infos are matched to this
		// agreement by identification hash code, not by object identity.
		if ("Outbound".equals(agreement.getType())) {
			Collection<AgreementInfo> agreementInfos = AgreementsApi.getAgreementInfosUsingAgreement(agreement);
			for (AgreementInfo agreementInfo : agreementInfos) {
				MetadataProfile metadataProfile = getMetadataProfileFromAgreementInfo(agreementInfo);
				if (null == metadataProfile) {
					// Meaning that we do not have an AgreementInfo that is
					// directly mapped to a Metadata Profile Output
					continue;
				}
				// The hash comparison does not depend on daIndex, so the profile is disabled if
				// any of its first N service outputs is deliverToPartner, where N is the profile's
				// output count. Repeated setEnabled(false) calls leave the same result.
				for (int daIndex = 0; daIndex < metadataProfile.getMetadataProfileOutput().size(); daIndex++) {
					if ("deliverToPartner".equals(metadataProfile.getDs()
							.getDocumentServiceOutputs().get(daIndex).getDeliveryMethod())
							&& (agreementInfo.getAgreement().getIdentificationHashCode() == agreement
									.getIdentificationHashCode())) {

						Party aiOBAgreementReceiver = agreementInfo.getAgreement().getReceiverParty();

						if (null != aiOBAgreementReceiver && aiOBAgreementReceiver.isLocal()
								&& agreementInfo.getTransportReceiver() == null) {
							// The message is built only when debug logging is on.
							if (logger.isDebugEnabled()) {
								logger.debug("OB used for enveloping contains a local party as the receiver.  Alternate"
										+ "delivery partner needs to be configured.  Disabling metadata profile "
										+ metadataProfile.getName());
							}
							metadataProfile.setEnabled(false);
						}
					}
				}
			}
		}
	}
}
