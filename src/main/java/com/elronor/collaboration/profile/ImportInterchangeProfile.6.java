package com.elronor.collaboration.profile;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.LocalPeerParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.PropertyFieldValue;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.messagingprofile.EdifactMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.IdocMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.InHouseMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.TradacomsMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.VDAMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.X12MessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.XMLMessagingProfileRoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.codec.Base64;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This is the base for importing an interchange profile from dom4j XML into a Party. The import
 * mode decides whether existing property values are kept, overwritten, or pruned. Warnings and
 * progress notes go to details.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = "DM_DEFAULT_ENCODING",
    justification = "we want to use the default encoding."
)
public abstract class ImportInterchangeProfile {
	private static final Logger logger = Logger.getLogger(ImportInterchangeProfile.class);
	protected Party party;
	protected ImportExportDetails details;
	/**
	 * IGNORE is the default, so existing property values are kept unless a subclass sets another
	 * mode.
	 */
	protected ImportMode importMode = ImportMode.IGNORE;
	protected Element orgProfileElement;
	protected Element adminInfoElement;
	protected String partyName;
	protected ProfileIoUtil util;

	protected boolean isFromPmapi;
	protected boolean isFromPeerNetwork;
	
	protected void importCountryCode() {
		if (adminInfoElement == null) {
			return;
		}
		
		Element countryCodeElement = adminInfoElement.element(ProfileConstant.COUNTRY_CODE.getValue());
		Element countryCodeNameElement = adminInfoElement.element(ProfileConstant.COUNTRY_CODE_NAME.getValue());
		if (countryCodeElement == null || countryCodeNameElement == null) {
			// if either value is missing, dont bother...
			return;
		} else {
			// Both parts are trimmed and joined with a hyphen, so code " AB " and name "Name" give
			// "AB-Name".
			party.setCountryCode(countryCodeElement.getText().trim() + "-" 
					+ countryCodeNameElement.getText().trim());
		}
	}
	
	protected boolean getPeerAttribute() {
	    // Boolean.valueOf is true only for "true" in any case. A missing attribute yields false.
	    // orgProfileElement must be non-null.
	    boolean isPeer = Boolean.valueOf(orgProfileElement.attributeValue("peer"));
		if (isPeer) {
			details.info("Party is a peer");
		}
		
		return isPeer;
	}
	
	/**
	 * This returns null when the Notes element is missing, blank, or not valid Base64. A decode
	 * failure is reported as a warning rather than thrown.
	 */
	private String getNotes(Element adminInfoElement) {
		Element notesElement = adminInfoElement.element(ProfileConstant.NOTES.getValue());
		if (notesElement == null) {
            return null;
        }

		String encodedNotes = notesElement.getText();		
		if (StringUtils.isBlank(encodedNotes)) {
            return null;
        }

		try {
			// The decoded bytes are turned into text with the platform default charset, which the
			// class-level suppression covers.
			return new String(Base64.decode(encodedNotes));
		} catch (IOException e) {
			details.warn("Unable to decode AdministrativeInfo Notes element", e);
			return null;
		}
	}
	
	protected void importAdminPropertyFieldValues() {
		Map<PropertyField, List<String>> importAttributes = util.getAttributesValueList(adminInfoElement);
		List<String> importAttributeNames = new LinkedList<String>();
		for (PropertyField importField : importAttributes.keySet()) {
			importAttributeNames.add(importField.getName());
		}
		if (logger.isDebugEnabled()) {
		    logger.debug("attribute names in the import xml: " + importAttributeNames);
		}
		// remove any property field value that is not in the import xml if the mode is replace
		if (ImportMode.REPLACE.equals(importMode) && party.getAttributes().size() > 0) {
			// This iterates over a copy because removeAttribute changes the party's attribute
			// collection during the loop.
			for (PropertyFieldValue.PartyPropertyFieldValue existingFieldValue : new LinkedList<PropertyFieldValue.PartyPropertyFieldValue>(party.getAttributes())) {
				// Existing values are matched by field name, not by PropertyField instance.
				if (!importAttributeNames.contains(existingFieldValue.getPropertyField().getName())) {
				    details.info("Deleting property field value for [" + existingFieldValue.getPropertyField().getName() + "], it isn't in the import xml.");
					party.removeAttribute(existingFieldValue);
				}
			}
		}		
		for (Map.Entry<PropertyField, List<String>> importCouple : importAttributes.entrySet()) {
			PropertyFieldValue value = party.getAttributeValueObject(importCouple.getKey());
			// Fields the party lacks are added in every mode. IGNORE keeps an existing value, and
			// any other mode overwrites it with the imported list.
			if (value == null) {
				party.addAttribute(importCouple.getKey(), importCouple.getValue());
				details.info("Imported property field [" + importCouple.getKey().getName() + "].");
				} else if (ImportMode.IGNORE.equals(importMode)) {
					details.info("Ignoring property field value [" + importCouple.getKey().getName() + "], it already exists.");
				}	else {
					details.info("Updating/replacing property field [" + importCouple.getKey().getName() + "].");
					value.setValues(importCouple.getValue());
				}	
		}		
	}
	
	/**
	 * This builds one typed routing ID per child element, using the type text to choose the class
	 * and the fields it reads. The common unique identifier, name and type are set in every
	 * supported branch.
	 */
	protected void importMessagingProfileRoutingIds() {
		MessagingProfileRoutingId messagingProfileRoutingId;
		Element element=orgProfileElement.element(ProfileConstant.MESSAGING_PROFILE_ROUTING_IDS.getValue());
		Element msgProfRoutingIdElement;
		boolean isDefault;
		String uniqueIdentifier;
		String name;
		String type;
		
		// A missing element leaves the party's existing messaging profile routing IDs unchanged.
		if (element == null) {
			if (!ImportMode.UPDATE.equals(importMode) && logger.isDebugEnabled()) {
				logger.debug("Messaging IDs not set; MessagingProfileRoutingIds element missing from imported profile for: " + partyName);
			}
		} else {
			for (final Iterator iter = element.elementIterator(); iter.hasNext();) {
				msgProfRoutingIdElement=(Element)iter.next();
				// parseBoolean gives false for a missing attribute and for anything other than
				// "true" in any case.
				isDefault = Boolean.parseBoolean(msgProfRoutingIdElement.attributeValue(
						ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IS_DEFAULT.getValue()));
				type = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_TYPE, true);
				// A switch on a null String throws NullPointerException, so the type text must be
				// non-null here.
				switch (type) {
					case "ASC X12":
						messagingProfileRoutingId = new X12MessagingProfileRoutingId();
						break;
					case "UN/EDIFACT":
						messagingProfileRoutingId = new EdifactMessagingProfileRoutingId();
						break;
					case "IDOC":
						messagingProfileRoutingId = new IdocMessagingProfileRoutingId();
						break;
					case "TRADACOMS":
						messagingProfileRoutingId = new TradacomsMessagingProfileRoutingId();
						break;
					case "VDA":
						messagingProfileRoutingId = new VDAMessagingProfileRoutingId();
						break;
					case "XML":
						messagingProfileRoutingId = new XMLMessagingProfileRoutingId();
						break;
					case "IN-HOUSE":
						messagingProfileRoutingId = new InHouseMessagingProfileRoutingId();
						break;
					default:
						messagingProfileRoutingId = null;
						break;
				}
				// Entries of an unsupported type are skipped with a warning. The remaining entries
				// are still imported.
				if (null == messagingProfileRoutingId) {
					details.warn("Could not create a Messaging Profile Routing Id of type [" + type
							+ "], unsupported type.");
					continue;
				}
				messagingProfileRoutingId.setDefault(isDefault);
				switch (type) {
					case "ASC X12":
						String qualifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_QUALIFIER, false);
						String identification = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION, false);
						String applicationId = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_APPLICATION_ID, false);
						String mapEntireInterchange = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_MAP_ENTIRE_INTERCHANGE, false);
						uniqueIdentifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER, false);
						name = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME, false);
						((X12MessagingProfileRoutingId) messagingProfileRoutingId).setQualifier(qualifier);
						((X12MessagingProfileRoutingId) messagingProfileRoutingId).setIdentification(identification);
						((X12MessagingProfileRoutingId) messagingProfileRoutingId).setApplicationId(applicationId);
						((X12MessagingProfileRoutingId) messagingProfileRoutingId).setMapEntireInterchange("true".equals(mapEntireInterchange));
						messagingProfileRoutingId.setUniqueIdentifier(uniqueIdentifier);
						messagingProfileRoutingId.setName(name);
						messagingProfileRoutingId.setType(type);
	
						break;
					case "UN/EDIFACT":
						qualifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_QUALIFIER, false);
						identification = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION, false);
						String internalIdentification = util.getChildElementTextTrim(msgProfRoutingIdElement, ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_INTERNAL_IDENTIFIER, false);
						String internalSubIdentification = util.getChildElementTextTrim(msgProfRoutingIdElement, ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_INTERNAL_SUB_IDENTIFIER, false);
						mapEntireInterchange = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_MAP_ENTIRE_INTERCHANGE, false);
						uniqueIdentifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER, false);
						name = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME, false);
						((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).setQualifier(qualifier);
						((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).setIdentification(identification);
						((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).setInternalIdentification(internalIdentification);
						((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).setInternalSubidentification(internalSubIdentification);
						((EdifactMessagingProfileRoutingId) messagingProfileRoutingId).setMapEntireInterchange("true".equals(mapEntireInterchange));
						messagingProfileRoutingId.setUniqueIdentifier(uniqueIdentifier);
						messagingProfileRoutingId.setName(name);
						messagingProfileRoutingId.setType(type);
	
						break;
					case "IDOC":
						String partnerNumber = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_PARTNER_NUMBER, false);
						String partnerPort = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_PARTNER_PORT, false);
						String partnerType = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_PARTNER_TYPE, false);
						identification = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION, false);
						uniqueIdentifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER, false);
						name = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME, false);
						((IdocMessagingProfileRoutingId) messagingProfileRoutingId).setPartnerNumber(partnerNumber);
						((IdocMessagingProfileRoutingId) messagingProfileRoutingId).setPartnerPort(partnerPort);
						((IdocMessagingProfileRoutingId) messagingProfileRoutingId).setPartnerType(partnerType);
						((IdocMessagingProfileRoutingId) messagingProfileRoutingId).setIdentification(identification);
						messagingProfileRoutingId.setUniqueIdentifier(uniqueIdentifier);
						messagingProfileRoutingId.setName(name);
						messagingProfileRoutingId.setType(type);
						break;
					case "TRADACOMS":
						String transmissionCode = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_TRANS_CODE, false);
						String transmissionName = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_TRANS_NAME, false);
						String transmissionRef = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_TRANS_REF, false);
						applicationId = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_APPLICATION_ID, false);
						identification = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION, false);
						uniqueIdentifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER, false);
						name = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME, false);
						((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).setTransmissionCode(transmissionCode);
						((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).setTransmissionName(transmissionName);
						((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).setTransmissionRef(transmissionRef);
						((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).setApplicationId(applicationId);
						((TradacomsMessagingProfileRoutingId) messagingProfileRoutingId).setIdentification(identification);
						messagingProfileRoutingId.setUniqueIdentifier(uniqueIdentifier);
						messagingProfileRoutingId.setName(name);
						messagingProfileRoutingId.setType(type);
	
						break;
					case "VDA":
						identification = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION, false);
						uniqueIdentifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER, false);
						name = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME, false);
						((VDAMessagingProfileRoutingId) messagingProfileRoutingId).setIdentification(identification);
						messagingProfileRoutingId.setUniqueIdentifier(uniqueIdentifier);
						messagingProfileRoutingId.setName(name);
						messagingProfileRoutingId.setType(type);
	
						break;
					case "XML":
						identification = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION, false);
						uniqueIdentifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER, false);
						name = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME, false);
						((XMLMessagingProfileRoutingId) messagingProfileRoutingId).setIdentification(identification);
						messagingProfileRoutingId.setUniqueIdentifier(uniqueIdentifier);
						messagingProfileRoutingId.setName(name);
						messagingProfileRoutingId.setType(type);
	
						break;
					case "IN-HOUSE":
						identification = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_IDENTIFICATION, false);
						uniqueIdentifier = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_UNIQUE_IDENTIFIER, false);
						name = util.getChildElementTextTrim(msgProfRoutingIdElement,ProfileConstant.MESSAGING_PROFILE_ROUTING_ID_NAME, false);
						((InHouseMessagingProfileRoutingId) messagingProfileRoutingId).setIdentification(identification);
						messagingProfileRoutingId.setUniqueIdentifier(uniqueIdentifier);
						messagingProfileRoutingId.setName(name);
						messagingProfileRoutingId.setType(type);
	
						break;
					default:
						details.warn("Invalid MessagingProfile RoutingId type [" + type + "], not imported.");
						break;
				}
				// The party must be a LocalParty here. Any other type throws ClassCastException,
				// which the catch does not cover. A PartyManagerException drops only this entry.
				try {
					((LocalParty)party).addMessagingProfileRoutingId(messagingProfileRoutingId, false, true);
				} catch (PartyManagerException pme) {
					details.warn("Error importing message profile routing ids", pme);
				}
			}
		}
	}
	
	/**
	 * This parameter shadows the party field, so everything below uses the argument.
	 */
	protected void importRoutingIds(Party party) {
		RoutingId routingId;
		String routingIdStr;
		String msgSuffix;
		String routingIdType;
		Element element;
		boolean routingIdFound = false;
		
		element = orgProfileElement.element("RoutingIds");
		if (element == null) {
			// Imports from PMAPI or the peer network, and UPDATE imports, omit this notice. In
			// this class these flags only affect this message.
			if (!(isFromPeerNetwork || isFromPmapi) && !ImportMode.UPDATE.equals(importMode)) {
			    details.info("Routing IDs: No Routing IDs found in profile");
			}
			return;
		}
		for (Iterator it = element.elementIterator("RoutingId"); it.hasNext();) {
			 // This reuses the element variable. The iterator was already taken from the
			 // RoutingIds element, so overwriting it does not affect the loop.
			 element = (Element) it.next();
			 routingIdStr = element.getText().trim();
			 if (logger.isDebugEnabled()) {
				 logger.debug("Found routing ID: " + routingIdStr);				 
			 }

			 routingIdType = element.attributeValue("type");
			 // routing ids of type EDI are created without a type
			 if ("EDI".equals(routingIdType)) {
				 routingIdType = null;
			 }
			 routingId = new RoutingId(routingIdType, routingIdStr);
			 if(RoutingId.exists(routingIdStr)) {
				 // For a WebTraderParty that already holds this ID, the whole existing-ID branch
				 // is skipped with no message, and the ID does not count as found. This relies on
				 // RoutingId equality.
				 if (!(party instanceof WebTraderParty) || !party.getRoutingIds().contains(routingId)) {
					 Party owningParty = RoutingId.getRoutingId(routingIdStr).getOwningParty();
					 // An existing ID is reused only in UPDATE mode and only when its owner has
					 // the same party name. It then becomes that party's default and counts as
					 // found. The match is by name, not by identity.
					 if (ImportMode.UPDATE.equals(importMode) && owningParty != null
							 && owningParty.getPartyName().equals(party.getPartyName())) {
						 owningParty.setDefaultRoutingId(RoutingId.getRoutingId(routingIdStr));
						 routingIdFound = true;
					 } else {
						 String name = owningParty != null ? owningParty.getPartyName() : "";
						 if (owningParty == null) {
							 details.warn("Skipping routing ID \"" + routingIdStr
									 + "\" because no owning party was found");
						 } else if (!(owningParty instanceof LocalPeerParty)) {
							 details.warn("Skipping routing ID \"" + routingIdStr
									 + "\" because it is already in use by the \""
									 + name + "\" party");
						 }
					 }
				 }
			 } else {
				 msgSuffix = routingIdType == null ? "" : "(type=" + routingIdType + ")";
				 details.info("Routing ID: " + routingIdStr + msgSuffix);
				 // The new RoutingId is persisted before it is attached to the party.
				 PersistenceUtil.currentEntityManager().persist(routingId);
				 // In UPDATE mode the first new routing ID is inserted at index 0, ahead of the
				 // existing ones, unless an earlier entry already set a default at the branch
				 // above. Later IDs and all IDs in other modes are appended.
				 if (!routingIdFound && ImportMode.UPDATE.equals(importMode)) {
					 party.addRoutingId(routingId, 0, false);
				 } else {
					 party.addRoutingId(routingId, false);
				 }
				 routingIdFound = true;
			 }
		 }
		// This warns only when no ID was reused or added. Sponsored parties and LocalPeerParty
		// instances are exempt because they may legitimately have none.
		if (!routingIdFound && !party.isSponsored() && !(party instanceof LocalPeerParty)) {
			details.warn("No usable Routing IDs found in profile. Please set up the Routing ID(s) after the profile import completes.");
		}
	}
}
