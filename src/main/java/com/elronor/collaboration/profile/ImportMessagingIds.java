package com.elronor.collaboration.profile;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.messagingids.EdifactMessagingId;
import com.elronor.collaboration.messagingids.HL7MessagingId;
import com.elronor.collaboration.messagingids.IdocMessagingId;
import com.elronor.collaboration.messagingids.InHouseMessagingId;
import com.elronor.collaboration.messagingids.MessagingId;
import com.elronor.collaboration.messagingids.MessagingIdApi;
import com.elronor.collaboration.messagingids.MessagingIdExtension;
import com.elronor.collaboration.messagingids.NachaMessagingId;
import com.elronor.collaboration.messagingids.TradacomsMessagingId;
import com.elronor.collaboration.messagingids.VdaMessagingId;
import com.elronor.collaboration.messagingids.X12MessagingId;
import com.elronor.collaboration.messagingids.XMLMessagingId;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.TuningParameters;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This class imports messaging ids into the system.
 */
public class ImportMessagingIds {

	/**
	 * These fields are set on every import call and read by the builders, so an instance serves
	 * one import at a time.
	 */
	private ProfileIoUtil util;

	private final static Logger logger = Logger.getLogger(ImportMessagingIds.class);

	/**
	 * Party associated with the messaging ids
	 */
	private Party party;

	/**
	 * Import/export details
	 */
	private ImportExportDetails details;

	/**
	 * Messaging id import mode
	 */
	private ImportMode importMode;


	/**
	 * This imports the messaging ids found under the profiles element for the party. It does
	 * nothing when that element is absent.
	 */
	void importMessagingIds(ProfileIoUtil util, final Element organizationProfileElement,
			final Party party, final ImportExportDetails details, ImportMode importMode) throws PartyManagerException {

		this.util = util;
		this.party = party;
		this.details = details;
		this.importMode = importMode;
		// Look for the messaging id profiles element under the organization profile element.
		Element messagingIdsRoot = organizationProfileElement.element(ProfileConstant.MESSAGINGID_PROFILES.getValue());
		if (messagingIdsRoot == null) {
			return;
		}
		addMessagingIds(messagingIdsRoot);
	}

	/**
	 * Add messageIDs to the party.
	 * @throws PartyManagerException
	 */
	private void addMessagingIds(final Element messagingIdsRoot) throws PartyManagerException {
		if (logger.isDebugEnabled()) {
			logger.debug("adding messaging ids for party [" + party.getPartyName() + "]");
		}
		MessagingIdExtension messagingIdExtension = MessagingIdExtension.forParty(party);
		// Each child element is one messaging id. Its element name selects the standard, and its
		// name attribute is matched against the party's existing ids.
		for (final Element messagingIdElement : (java.util.List<Element>) messagingIdsRoot.elements()) {
			// check the messaging id name to see if it is unique
			// If not, skip it in ignore mode, otherwise remove the existing messagingID from the party so it can be replaced
			String existingMsgIdRoutingId = null;
			String name = messagingIdElement.attributeValue(ProfileConstant.NAME.getValue());

			if (!isMsgIdNameUnique(name, party)) {
				if (ImportMode.IGNORE.equals(importMode)) {
					details.info("Ignoring messagingId [" + name + "], it already exists.");
					continue;
				}
				details.info("Removing duplicate messagingId [" + name + "] in preparation for replacement.");
				// Replacing happens in every mode but IGNORE. The old id is removed from the
				// party, deleted and flushed before the new one is built. Its routing id is kept
				// so the party's entry for it can stay if the new id yields the same routing id.
				MessagingId existingMessageId = messagingIdExtension.getMessagingIdByName(name);
				existingMsgIdRoutingId = existingMessageId.getRoutingId();
				messagingIdExtension.removeMessagingId(existingMessageId);
				// delete from the db
				PersistenceUtil.currentEntityManager().remove(existingMessageId);
				// flush to persist the delete to the db
				PersistenceUtil.currentEntityManager().flush();
			}

			final String messagingStandardName = messagingIdElement.getName();
			// This stays null for an unrecognized standard, which skips everything below for this
			// element.
			MessagingId mp = null;

			if (ProfileConstant.EDIFACT_STANDARD.getValue().equals(messagingStandardName)) {
				mp = buildEdifactMessagingId(messagingIdElement);
			} else if (ProfileConstant.X12_STANDARD.getValue().equals(messagingStandardName)) {
				mp = buildX12MessagingId(messagingIdElement);
			} else if (ProfileConstant.XML_STANDARD.getValue().equals(messagingStandardName)) {
				mp = buildXMLMessagingId(messagingIdElement);
			} else if (ProfileConstant.INHOUSE_STANDARD.getValue().equals(messagingStandardName)) {
				mp = buildInhouseMessagingId(messagingIdElement);
			} else if (ProfileConstant.IDOC_STANDARD.getValue().equals(messagingStandardName)) {
				mp = buildIdocMessagingId(messagingIdElement);
			} else if (ProfileConstant.VDA_STANDARD.getValue().equals(messagingStandardName)) {
				mp = buildVdaMessagingId(messagingIdElement);
			} else if (ProfileConstant.TRADACOMS_STANDARD.getValue().equals(messagingStandardName)) {
				mp = buildTradacomsMessagingId(messagingIdElement);
			} else if (ProfileConstant.HL7v2_STANDARD.getValue().equals(messagingStandardName)) {
				mp = buildHL7MessagingId(messagingIdElement);
			} else if (ProfileConstant.NACHA_STANDARD.getValue().equals(messagingStandardName)) {
				mp = buildNachaMessagingId(messagingIdElement);
			} else {
				// Nothing is added for an unrecognized element name. It is only warned about and
				// the loop moves on.
				details.warn("Error importing Messaging ID with type: " + messagingStandardName
				+ ".  This type is not recognized by Interchange.");
			}
			if (mp != null) {
				PersistenceUtil.currentEntityManager().persist(mp);
				// The routing id is built here from the fields the builder set. The comparison and
				// the uniqueness check below read it, so they must stay after this call.
				mp.buildRoutingId();
				// When the new routing id differs from the replaced one, the party's entry for the
				// old routing id is dropped. With no replacement the saved routing id is null, no
				// entry matches, and nothing is removed.
				if (!mp.getRoutingId().equals(existingMsgIdRoutingId)) { // Routing id changed, so drop the replaced messaging id's routing id from the party
					for (int i = 0; i < party.getRoutingIds().size(); i++) {
						if (party.getRoutingId(i).getId().equals(existingMsgIdRoutingId)) {
							party.removeRoutingId(party.getRoutingId(i));
						}
					}
				}
				// The id is enabled unless the attribute is exactly "false". An absent or empty
				// value, or "FALSE", counts as enabled, unlike the default flag, which ignores
				// case.
				mp.setEnabled(!"false".equals(messagingIdElement.attributeValue(ProfileConstant.ENABLED.getValue())));
				if(TuningParameters.getInstance().getBoolean("verboseAgreementLogging", false)) {
					logger.info("Set MessagingId enabled flag to " + mp.isEnabled() + " in ImportIpp.addMessagingId for messaging id:" + mp.toString());
				}
				
				// check the messaging ID's routing id to see if it is unique
				// If not, then set this messagingID's state to disabled, so that it will persist
				if (mp.isEnabled() && !isMsgIdRoutingIdUnique(mp)) {
					details.warn("A duplicate messaging id was created and set as disabled, name [" + mp.getName() + "], "
							+ "routing id [" + mp.getRoutingId() + "], type [" + mp.getType() + "]");
					if(TuningParameters.getInstance().getBoolean("verboseAgreementLogging", false)) {
						logger.info("Setting MessagingId enabled flag to false in ImportIpp.addMessagingId for messaging id:" + mp.toString());
					}
					mp.setEnabled(false);
				}
				
				// Disabled ids, including those just disabled for a routing id clash, are never
				// marked default here.
				if (mp.isEnabled()) {
					mp.setDefaultMessagingID(isDefaultMessagingId(messagingIdElement, mp));				
				}
				
				// A false result means the extension did not take the id, and the warning names
				// its routing id. The id has already been persisted above either way.
				if (!messagingIdExtension.addMessagingId(mp, false)) {
					details.warn(MessagingIdApi.getDuplicateMessagingId(mp.getRoutingId()));
				} else {
					details.info("Added Messaging ID: " + mp.getName() );
				}
			}
		}
		// This runs once after all elements, so only types still lacking a default after the whole
		// import get one.
		verifyDefaultsAreFilled(messagingIdExtension);
	}
	
	/**
	 * checkNameUniqueness signals a clash by throwing PartyManagerException, which becomes false
	 * here.
	 */
	private boolean isMsgIdNameUnique(String name, Party party) {
		try {
			MessagingIdApi.checkNameUniqueness(name, party);
			return true;
		} catch (PartyManagerException e) {
			return false;
		}
	}

	/**
	 * Any B2BiException, not only a clash, yields false and is logged. The caller then disables
	 * the id.
	 */
	private boolean isMsgIdRoutingIdUnique(MessagingId msgId) {
		try {
			MessagingIdApi.checkRoutingIdUniqueness(msgId);
			return true;
		} catch (B2BiException e) {
			logger.error("exception checking for routing id uniqueness", e);
			return false;
		}
	}
	
	// For each type without a default messaging id, marks the first messaging id of that type as the default.
	private void verifyDefaultsAreFilled(MessagingIdExtension messagingIdExtension) {
		// Only these seven type strings are checked, so HL7 and NACHA ids get no fallback default
		// here.
		verifyDefaultsAreFilled("EDIFACT", messagingIdExtension);
		verifyDefaultsAreFilled("IDOC", messagingIdExtension);
		verifyDefaultsAreFilled("INHOUSE", messagingIdExtension);
		verifyDefaultsAreFilled("TRADACOMS", messagingIdExtension);
		verifyDefaultsAreFilled("VDA", messagingIdExtension);
		verifyDefaultsAreFilled("X12", messagingIdExtension);
		verifyDefaultsAreFilled("XML", messagingIdExtension);
	}
	/**
	 * This falls back to the first id the extension lists for the type, enabled or not. An empty
	 * list leaves the type without a default.
	 */
	private void verifyDefaultsAreFilled(String type, MessagingIdExtension messagingIdExtension) {
		MessagingId defaultMsgId = MessagingIdApi.getDefaultMessagingIdByPartnerAndType(party, type);
		if (defaultMsgId == null) {
			List<MessagingId> msgIdsByType = messagingIdExtension.getMessagingIdsByType(type);
			if (msgIdsByType.size() > 0) {
				msgIdsByType.get(0).setDefaultMessagingID(true);
			}
		}
	}
	
	/**
	 * This is true only when the attribute is not "false" in any case and the party has no current
	 * default for the id's type. An absent attribute counts as wanting the default, and an
	 * existing default is never displaced.
	 */
	private boolean isDefaultMessagingId(Element messagingProfileElement, MessagingId messagingId) {
		String isDefault = messagingProfileElement.attributeValue(ProfileConstant.DEFAULT.getValue());
		if (!"false".equalsIgnoreCase(isDefault)) {
			return MessagingIdApi.getCurrentDefaultByType(party, messagingId) == null;
		}
		return false;
	}

	/**
	 * Creates a <code>{@link EdifactMessagingId}</code> object
	 * and fills in its identification values.
	 *
	 * @param  messagingProfile  the <code>Element</code> containing the messaging ID
	 *                           configuration information.
	 * @return                   a <code>Edifact MessagingId</code>
	 */
	private EdifactMessagingId buildEdifactMessagingId(final Element messagingProfile) throws PartyManagerException {
		final EdifactMessagingId mp = createEdifactMessagingId(messagingProfile);
		addEdifactIdentificationMessagingIdElementsxx(mp, messagingProfile);
		return mp;
	}

	private EdifactMessagingId createEdifactMessagingId(final Element messagingProfile) {
		final String name = messagingProfile.attributeValue(ProfileConstant.NAME.getValue());
		return new EdifactMessagingId(name, MessagingIdExtension.forParty(party));
	}

	/**
	 * Sets the syntax group, interchange partner ID, ID code qualifier, interchange internal ID
	 * and, unless in syntax group 3, the interchange internal sub ID of the messaging id.
	 * @param  mid  the messaging id to fill in.
	 * @param  messagingProfile  the <code>Element</code> containing the messaging ID
	 *                           configuration information.
	 * @throws PartyManagerException
	 */
	private void addEdifactIdentificationMessagingIdElementsxx(final EdifactMessagingId mid,
			final Element messagingProfile) throws PartyManagerException {

		// This must run first, because isSyntaxGroup3 below reads the group it sets.
		populateSyntaxGroup(mid, messagingProfile);
		// Get interchange partner ID
		Element partnerIdElement = messagingProfile.element(ProfileConstant.INTERCHANGE_PARTNER_ID.getValue());
		// These child elements are required. dom4j returns null for a missing one, so getText then
		// throws a NullPointerException.
		String partnerId = partnerIdElement.getText().trim();
		mid.setInterchangePartnerId(partnerId);
		// Get ID code qualifier
		Element idCodeQualifierElement = messagingProfile.element(ProfileConstant.ID_CODE_QUALIFIER.getValue());
		String idCodeQualifier = idCodeQualifierElement.getText().trim();
		mid.setIdCodeQualifier(idCodeQualifier);
		// Get interchange internal ID
		Element internalIdElement = messagingProfile.element(ProfileConstant.INTERCHANGE_INTERNAL_ID.getValue());
		String internalId = internalIdElement.getText().trim();
		mid.setInterchangeInternalId(internalId);
		// Get interchange internal Sub ID
		if (mid.isSyntaxGroup3()) {
			// Syntax group 3 stores no sub ID, even when the profile has one.
			mid.setInterchangeInternalSubId(null);
		} else {
			// Outside syntax group 3 the sub ID element is required.
			Element internalSubIdElement = messagingProfile.element(ProfileConstant.INTERCHANGE_INTERNAL_SUB_ID.getValue());
			String internalSubId = internalSubIdElement.getText().trim();
			mid.setInterchangeInternalSubId(internalSubId);
		}
	}

	private MessagingId buildTradacomsMessagingId(final Element messagingProfile) throws PartyManagerException {

		final String name = messagingProfile.attributeValue(ProfileConstant.NAME.getValue());
		final TradacomsMessagingId tradacoms = new TradacomsMessagingId(name, MessagingIdExtension.forParty(party));
		tradacoms.setTransmissionCode(util.getChildElementTextTrim(messagingProfile,
				ProfileConstant.TRADACOMS_TRANS_CODE, false));
		tradacoms.setTransmissionName(util.getChildElementTextTrim(messagingProfile,
				ProfileConstant.TRADACOMS_TRANS_NAME, false));
		return tradacoms;
	}

	private MessagingId buildVdaMessagingId(final Element messagingProfile) throws PartyManagerException {
		final String name = messagingProfile.attributeValue(ProfileConstant.NAME.getValue());
		final VdaMessagingId vda = new VdaMessagingId(name, MessagingIdExtension.forParty(party));
		// Unlike the Tradacoms fields, the partner code is read untrimmed, as are the XML and
		// in-house ids.
		vda.setPartnerCode(util.getChildElementText(messagingProfile, ProfileConstant.VDA_PARTNER_CODE, false));
		return vda;
	}

	/**
	 * Creates a <code>{@link XMLMessagingId}</code> object
	 * and sets its identification.
	 *
	 * @param  messagingProfile  the <code>Element</code> containing the messaging ID
	 *                           configuration information.
	 * @return                   a <code>XML MessagingId</code>
	 */
	private MessagingId buildXMLMessagingId(final Element messagingProfile) throws PartyManagerException {
		final String name = messagingProfile.attributeValue(ProfileConstant.NAME.getValue());
		final XMLMessagingId xml = new XMLMessagingId(name, MessagingIdExtension.forParty(party));
		xml.setId(util.getChildElementText(messagingProfile, ProfileConstant.XML_IDENTIFICATION, false));
		return xml;
	}

	/**
	 * Creates a <code>IdocMessagingId</code> object
	 * and sets its partner number, port and type.
	 *
	 * @param  messagingProfile  the <code>Element</code> containing the messaging ID
	 *                           configuration information.
	 * @return                   a <code>IDOC MessagingId</code>
	 */
	private MessagingId buildIdocMessagingId(final Element messagingProfile) throws PartyManagerException {
		final String name = messagingProfile.attributeValue(ProfileConstant.NAME.getValue());
		final IdocMessagingId idoc = new IdocMessagingId(name, MessagingIdExtension.forParty(party));

		// Get partner number
		Element partnerNumberElement = messagingProfile.element(ProfileConstant.IDOC_PARTNER_NUMBER.getValue());
		// The partner number, port and type elements are required, and their values are trimmed.
		String partnerNumber = partnerNumberElement.getText().trim();
		idoc.setPartnerNumber(partnerNumber);
		// Get partner port
		Element partnerPortElement = messagingProfile.element(ProfileConstant.IDOC_PARTNER_PORT.getValue());
		String partnerPort = partnerPortElement.getText().trim();
		idoc.setPartnerPort(partnerPort);
		// Get partner type
		Element partnerTypeElement = messagingProfile.element(ProfileConstant.IDOC_PARTNER_TYPE.getValue());
		String partnerType = partnerTypeElement.getText().trim();
		idoc.setPartnerType(partnerType);

		return idoc;
	}

	/**
	 * Creates a <code>{@link InHouseMessagingId}</code> object
	 * and sets its identification.
	 *
	 * @param  messagingProfile  the <code>Element</code> containing the messaging ID
	 *                           configuration information.
	 * @return                   a <code>Class InHouseMessagingID</code>
	 */
	private MessagingId buildInhouseMessagingId(final Element messagingProfile) throws PartyManagerException {
		final String name = messagingProfile.attributeValue(ProfileConstant.NAME.getValue());
		final InHouseMessagingId inHouse = new InHouseMessagingId(name, MessagingIdExtension.forParty(party));
		inHouse.setId(util.getChildElementText(messagingProfile, ProfileConstant.INHOUSE_IDENTIFICATION, false));
		return inHouse;
	}

	/**
	 * Creates a <code>{@link X12MessagingId}</code> object
	 * and fills in its identification values.
	 *
	 * @param  messagingId  the <code>Element</code> containing the messaging ID
	 *                      configuration information.
	 * @return              a <code>X12MessagingId MessagingId Bean</code>
	 */
	private MessagingId buildX12MessagingId(final Element messagingId) throws PartyManagerException {
		final X12MessagingId x12 = createX12MessagingId(messagingId);
		addX12IdentificationMessageIDElementsxx(x12, messagingId);
		return x12;
	}

	private X12MessagingId createX12MessagingId(final Element messagingProfile) {
		final String name = messagingProfile.attributeValue(ProfileConstant.NAME.getValue());
		return new X12MessagingId(name, MessagingIdExtension.forParty(party));
	}

	/**
	 * Sets the GS only mode, the interchange ID qualifier and interchange ID (unless in GS only mode)
	 * and the application ID of the messaging id.
	 * @param  x12  messaging id bean to use.
	 * @param  messagingId  the <code>Element</code> containing the messaging ID
	 *                      configuration information.
	 * @throws PartyManagerException
	 */
	private void addX12IdentificationMessageIDElementsxx(final X12MessagingId x12,
			final Element messagingId) throws PartyManagerException {
		// parseBoolean is true only for "true" in any case. An absent attribute means full
		// interchange mode, where both interchange elements are required.
		boolean gsOnlyMode = Boolean.parseBoolean(messagingId.attributeValue(ProfileConstant.GS_ONLY_MODE_ATT.getValue()));
		x12.setGsOnlyMode(gsOnlyMode);
		// In GS only mode the interchange qualifier and ID are left unset.
		if (!x12.isGsOnlyMode()) {
			// Get interchange sender ID qualifier for current X12 messagingId object
			Element interchangeSenderIdQualifierElement = messagingId.element(ProfileConstant.INTERCHANGE_ID_QUALIFIER.getValue());
			// X12 values are stored untrimmed, unlike the EDIFACT, HL7 and NACHA values.
			x12.setInterchangeIdQualifier(interchangeSenderIdQualifierElement.getText());
			Element interchangeSenderIdElement = messagingId.element(ProfileConstant.INTERCHANGE_ID.getValue());
			x12.setInterchangeId(interchangeSenderIdElement.getText());
		}
		// The application ID element is required in both modes.
		Element x12ApplicationIdElement = messagingId.element(ProfileConstant.X12_APPLICATION_ID.getValue());
		x12.setApplicationId(x12ApplicationIdElement.getText());
	}

	/**
	 * Creates a <code>{@link HL7MessagingId}</code> object
	 * and fills in its identification values.
	 *
	 * @param  messagingId  the <code>Element</code> containing the messaging ID
	 *                      configuration information.
	 * @return              a <code>HL7MessagingId MessagingId Bean</code>
	 */
	private MessagingId buildHL7MessagingId(final Element messagingId) throws PartyManagerException {
		final HL7MessagingId mpHl7 = createHL7MessagingId(messagingId);
		addHL7IdentificationMessagingIdElementsxx(mpHl7, messagingId);
		return mpHl7;
	}

	private HL7MessagingId createHL7MessagingId(final Element messagingId) {
		final String name = messagingId.attributeValue(ProfileConstant.NAME.getValue());
		return new HL7MessagingId(name, MessagingIdExtension.forParty(party));
	}

	/**
	 * Sets the application and facility namespace IDs, universal IDs and universal ID types
	 * of the messaging id.
	 * @param  mp  messaging id bean to use.
	 * @param  messagingProfile  the <code>Element</code> containing the messaging ID
	 *                           configuration information.
	 * @throws PartyManagerException
	 */
	private void addHL7IdentificationMessagingIdElementsxx(final HL7MessagingId mp, final Element messagingProfile) throws PartyManagerException {
		// All six HL7 elements are required, since a missing one throws a NullPointerException.
		// Values are trimmed.
		mp.setAppNamespaceID(messagingProfile.element(ProfileConstant.HL7_APP_NAMESPACE_ID.getValue()).getText().trim());
		mp.setAppUniversalID(messagingProfile.element(ProfileConstant.HL7_APP_UNIVERSAL_ID.getValue()).getText().trim());
		mp.setAppUniversalIDType(messagingProfile.element(ProfileConstant.HL7_APP_UNIVERSAL_ID_TYPE.getValue()).getText().trim());
		mp.setFacNamespaceID(messagingProfile.element(ProfileConstant.HL7_FAC_NAMESPACE_ID.getValue()).getText().trim());
		mp.setFacUniversalID(messagingProfile.element(ProfileConstant.HL7_FAC_UNIVERSAL_ID.getValue()).getText().trim());
		mp.setFacUniversalIDType(messagingProfile.element(ProfileConstant.HL7_FAC_UNIVERSAL_ID_TYPE.getValue()).getText().trim());
	}

	/**
	 * Creates a <code>{@link NachaMessagingId}</code> object
	 * and fills in its identification values.
	 *
	 * @param  messagingId  the <code>Element</code> containing the messaging ID
	 *                      configuration information.
	 * @return              a <code>NachaMessagingId</code>
	 */
	private MessagingId buildNachaMessagingId(final Element messagingId) throws PartyManagerException {
		final NachaMessagingId mpNacha = createNachaMessagingId(messagingId);
		addNachaIdentificationMessagingIdElementsxx(mpNacha, messagingId);
		return mpNacha;
	}

	private NachaMessagingId createNachaMessagingId(final Element messagingId) {
		final String name = messagingId.attributeValue(ProfileConstant.NAME.getValue());
		return new NachaMessagingId(name, MessagingIdExtension.forParty(party));
	}

	/**
	 * Sets the immediate identifier and immediate name of the messaging id.
	 * @param  mp  messaging id bean to use.
	 * @param  messagingProfile  the <code>Element</code> containing the messaging ID
	 *                           configuration information.
	 * @throws PartyManagerException
	 */
	private void addNachaIdentificationMessagingIdElementsxx(final NachaMessagingId mp, final Element messagingProfile) throws PartyManagerException {
		// Both elements are required and their values are trimmed.
		mp.setImmediateIdentifier(messagingProfile.element(ProfileConstant.NACHA_IMMEDIATE_ID.getValue()).getText().trim());
		mp.setImmediateName(messagingProfile.element(ProfileConstant.NACHA_IMMEDIATE_NAME.getValue()).getText().trim());
	}

	/**
	 * Determines which version group is used by the messaging id. When the profile
	 * has no syntax group, version group 3 is used if there is no interchange internal
	 * sub ID, version group 4 otherwise.
	 *
	 * @param  mid  <code>EdifactMessagingId</code> being built.
	 * @param  messagingProfile  representation of the
	 * <code>Messaging ID Profile</code> from <code>XML</code> profile.
	 */
	private void populateSyntaxGroup(final EdifactMessagingId mid, final Element messagingProfile) {
		String versionGroup = util.getChildElementTextTrim(messagingProfile, ProfileConstant.SYNTAX_GROUP, false);
		if (StringUtils.isBlank(versionGroup)) {
			String subId = util.getChildElementTextTrim(messagingProfile, ProfileConstant.INTERCHANGE_INTERNAL_SUB_ID, false);
			// For example, no syntax group and sub ID "01" gives "Version Group 4", while a blank
			// sub ID gives "Version Group 3".
			versionGroup = StringUtils.isBlank(subId) ? "Version Group 3" : "Version Group 4";
		}
		mid.setSyntaxGroup(versionGroup);
	}
}
