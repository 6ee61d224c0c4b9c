/*
 * Exports a party's messaging IDs as child elements of an organization profile XML element. The
 * entry method stores the supplied ProfileIoUtil in a field, then looks up the party's messaging
 * IDs and tests each one's type predicates in a fixed order. The first match casts it to its
 * concrete class and sends it to a per-standard builder. Every builder first writes the shared
 * attributes, then adds its standard-specific child elements. The container is attached only when
 * it has content, and any exception drops all messaging IDs from the profile.
 */
package com.elronor.collaboration.profile;

import static com.elronor.collaboration.profile.ProfileConstant.*;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.messagingids.EdifactMessagingId;
import com.elronor.collaboration.messagingids.HL7MessagingId;
import com.elronor.collaboration.messagingids.IdocMessagingId;
import com.elronor.collaboration.messagingids.InHouseMessagingId;
import com.elronor.collaboration.messagingids.MessagingId;
import com.elronor.collaboration.messagingids.MessagingIdExtension;
import com.elronor.collaboration.messagingids.NachaMessagingId;
import com.elronor.collaboration.messagingids.TradacomsMessagingId;
import com.elronor.collaboration.messagingids.VdaMessagingId;
import com.elronor.collaboration.messagingids.X12MessagingId;
import com.elronor.collaboration.messagingids.XMLMessagingId;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ExportMessagingIds
{
	/**
	 * Assigned by buildMessagingIdElement and read by every private builder, so the builders only
	 * work after that method has set it on this instance.
	 */
	private ProfileIoUtil util;
	private static final Logger logger = Logger.getLogger(ExportMessagingIds.class);

	/**
	 * Appends at most one container element to organizationProfileElement and never throws; errors
	 * are logged instead.
	 */
	void buildMessagingIdElement(ProfileIoUtil util, Element organizationProfileElement, Party party)
	{
		// Must come before any builder call, because the builders create elements through this
		// field rather than through the parameter.
		this.util = util;
		
		try
		{
			Element messagingProfiles = util.createCopElement(MESSAGINGID_PROFILES);
			// Each ID passes through the if-chain and only the first matching predicate is used.
			// An ID that matches none of the nine checks is skipped without any output or log
			// entry. Each cast assumes the predicate agrees with the concrete class.
			for (MessagingId mid : MessagingIdExtension.forParty(party).getMessagingIds())
			{
				if (mid.isEdifact())
				    messagingProfiles.add(buildEdifactMessageIdElement((EdifactMessagingId) mid));
				else if (mid.isX12())
					messagingProfiles.add(buildX12MessageIdElement((X12MessagingId) mid));
				else if (mid.isXML())
				    messagingProfiles.add(buildXMLMessageIdElement((XMLMessagingId) mid));
				else if (mid.isInHouse())
				    messagingProfiles.add(buildInHouseMessageIdElement((InHouseMessagingId) mid));
				else if (mid.isIdoc())
				    messagingProfiles.add(buildIdocMessageIdElement((IdocMessagingId) mid));
				else if (mid.isVda())
				    messagingProfiles.add(buildVdaMessageIdElement((VdaMessagingId) mid));
				else if (mid.isTradacoms())
				    messagingProfiles.add(buildTradacomsMessageIdElement((TradacomsMessagingId) mid));
				else if (mid.isHL7v2())
				    messagingProfiles.add(buildHL7MessageIdElement((HL7MessagingId) mid));
				else if (mid.isNacha())
				    messagingProfiles.add(buildNachaMessageIdElement((NachaMessagingId) mid));
			}
			
			// A party with no IDs, or with only unmatched ones, adds no empty container to the
			// profile.
			if (messagingProfiles.hasContent())
				organizationProfileElement.add(messagingProfiles);
		}
		catch (Exception e)
		{
			// The container is attached only after the loop ends, so a failure on any single ID
			// discards the IDs already built. The rest of the profile export carries on.
			logger.error("Error adding Messaging ID elements to partner profile.  These elements will not be included in the profile.", e);
		}
	}

	private Element buildEdifactMessageIdElement(EdifactMessagingId mid)
	{
		Element edifactElement = util.createCopElement(EDIFACT_STANDARD);
		// Common attributes are set first; the EDIFACT identification children follow in a fixed
		// order.
		addMessagingIdCommon(mid, edifactElement);
		addEdifactIdentificationMessagingIdElements(mid, edifactElement);
		return edifactElement;
	}

	private Element buildVdaMessageIdElement(VdaMessagingId vda)
	{
		Element vdaElement = util.createCopElement(VDA_STANDARD);
		addMessagingIdCommon(vda, vdaElement);
		// The partner code is passed as returned, with no null substitution, unlike the IDoc
		// builder.
		vdaElement.add(util.createCopElement(VDA_PARTNER_CODE, vda.getPartnerCode()));
		return vdaElement;
	}

	private Element buildHL7MessageIdElement(HL7MessagingId mid)
	{
		Element hl7Element = util.createCopElement(HL7v2_STANDARD);
		addMessagingIdCommon(mid, hl7Element);
		addHL7IdentificationMessagingIdElements(mid, hl7Element);
		return hl7Element;
	}

	private Element buildNachaMessageIdElement(NachaMessagingId mid)
	{
		Element nachaElement = util.createCopElement(NACHA_STANDARD);
		addMessagingIdCommon(mid, nachaElement);
		addNachaIdentificationMessagingIdElements(mid, nachaElement);
		return nachaElement;
	}

	private Element buildXMLMessageIdElement(XMLMessagingId xml)
	{
		Element xmlElement = util.createCopElement(XML_STANDARD);
		addMessagingIdCommon(xml, xmlElement);
		// XML and in-house IDs each carry a single identification child holding getId().
		xmlElement.add(util.createCopElement(XML_IDENTIFICATION, xml.getId()));
		return xmlElement;
	}

	private Element buildInHouseMessageIdElement(InHouseMessagingId inHouse)
	{
		Element inHouseElement = util.createCopElement(INHOUSE_STANDARD);
		addMessagingIdCommon(inHouse, inHouseElement);
		inHouseElement.add(util.createCopElement(INHOUSE_IDENTIFICATION, inHouse.getId()));
		return inHouseElement;
	}

    private Element buildIdocMessageIdElement(IdocMessagingId idoc)
    {
        Element idocElement = util.createCopElement(IDOC_STANDARD);
        addMessagingIdCommon(idoc, idocElement);
        // This is the only builder that turns a null getter result into "", so all three partner
        // children are always created with text. Other builders pass values through unchanged.
        Element partnerNumber = util.createCopElement(IDOC_PARTNER_NUMBER, (idoc.getPartnerNumber() != null ? idoc.getPartnerNumber() : ""));
        idocElement.add(partnerNumber);
        Element partnerPort = util.createCopElement(IDOC_PARTNER_PORT, (idoc.getPartnerPort() != null ? idoc.getPartnerPort() : ""));
        idocElement.add(partnerPort);
        Element partnerType = util.createCopElement(IDOC_PARTNER_TYPE, (idoc.getPartnerType() != null ? idoc.getPartnerType() : ""));
        idocElement.add(partnerType);
        return idocElement;
    }

    private Element buildTradacomsMessageIdElement(TradacomsMessagingId tradacoms)
    {
        Element tradacomsElement = util.createCopElement(TRADACOMS_STANDARD);
        addMessagingIdCommon(tradacoms, tradacomsElement);
        // The transmission code child comes before the transmission name child.
        tradacomsElement.add(util.createCopElement(TRADACOMS_TRANS_CODE, tradacoms.getTransmissionCode()));
        tradacomsElement.add(util.createCopElement(TRADACOMS_TRANS_NAME, tradacoms.getTransmissionName()));
        return tradacomsElement;
    }

	private Element buildX12MessageIdElement(X12MessagingId x12)
	{
		Element x12Element = util.createCopElement(ProfileConstant.X12_STANDARD);
		addMessagingIdCommon(x12, x12Element);
        addX12IdentificationMessageIdElements(x12, x12Element);  
		return x12Element;
	}
	
    private void addX12IdentificationMessageIdElements(X12MessagingId x12, Element x12Element)
    {
        // The gs-only flag is always written as the attribute text "true" or "false", whichever
        // mode applies.
        x12Element.addAttribute(ProfileConstant.GS_ONLY_MODE_ATT.getValue(), String.valueOf(x12.isGsOnlyMode()));
        // In gs-only mode the interchange qualifier and ID children are left out entirely, not
        // written empty.
        if (!x12.isGsOnlyMode())
        {
			Element interchangeSenderIdQualifier = util.createCopElement(INTERCHANGE_ID_QUALIFIER, x12.getInterchangeIdQualifier());
			x12Element.add(interchangeSenderIdQualifier);
			
			Element interchangeSenderId = util.createCopElement(INTERCHANGE_ID, x12.getInterchangeId());
			x12Element.add(interchangeSenderId);
        }
        // The application ID is added in both modes, so a gs-only X12 element holds just this
        // child.
        Element x12ApplicationId = util.createCopElement(X12_APPLICATION_ID, x12.getApplicationId());
        x12Element.add(x12ApplicationId);
    }

	private void addMessagingIdCommon(MessagingId mp, Element messagingProfile)
	{
		// Every standard shares these four attributes: name, type, and the enabled and default
		// flags. The booleans become "true" or "false" through String.valueOf.
		messagingProfile.addAttribute(NAME.getValue(), mp.getName());
		messagingProfile.addAttribute(MESSAGING_STANDARD.getValue(), mp.getType());
		messagingProfile.addAttribute(ENABLED.getValue(), String.valueOf(mp.isEnabled()));
		messagingProfile.addAttribute(DEFAULT.getValue(), String.valueOf(mp.isDefaultMessagingID()));
	}

	private void addHL7IdentificationMessagingIdElements(HL7MessagingId mid, Element hl7Element)
    {
		// The six HL7 children are written in a fixed order: application namespace, universal ID
		// and its type, then the same three for the facility.
		hl7Element.add(util.createCopElement(HL7_APP_NAMESPACE_ID, mid.getAppNamespaceID()));
		hl7Element.add(util.createCopElement(HL7_APP_UNIVERSAL_ID, mid.getAppUniversalID()));
		hl7Element.add(util.createCopElement(HL7_APP_UNIVERSAL_ID_TYPE, mid.getAppUniversalIDType()));
		hl7Element.add(util.createCopElement(HL7_FAC_NAMESPACE_ID, mid.getFacNamespaceID()));
		hl7Element.add(util.createCopElement(HL7_FAC_UNIVERSAL_ID, mid.getFacUniversalID()));
		hl7Element.add(util.createCopElement(HL7_FAC_UNIVERSAL_ID_TYPE, mid.getFacUniversalIDType()));
    }

	private void addNachaIdentificationMessagingIdElements(NachaMessagingId mid, Element nachaElement)
    {
		// A NACHA element holds the immediate identifier followed by the immediate name.
		nachaElement.add(util.createCopElement(NACHA_IMMEDIATE_ID, mid.getImmediateIdentifier()));
		nachaElement.add(util.createCopElement(NACHA_IMMEDIATE_NAME, mid.getImmediateName()));
    }

    private void addEdifactIdentificationMessagingIdElements(EdifactMessagingId mid, Element edifactElement)
    {
        // String.valueOf turns the syntax group into element text before the interchange
        // identifiers are added.
        Element versionGroup = util.createCopElement(SYNTAX_GROUP, String.valueOf(mid.getSyntaxGroup()));
        edifactElement.add(versionGroup);
        
        Element partnerId = util.createCopElement(INTERCHANGE_PARTNER_ID, mid.getInterchangePartnerId());
        edifactElement.add(partnerId);

        Element idCodeQualifier = util.createCopElement(ID_CODE_QUALIFIER, mid.getIdCodeQualifier());
		edifactElement.add(idCodeQualifier);
		
        Element internalId = util.createCopElement(INTERCHANGE_INTERNAL_ID, mid.getInterchangeInternalId());
        edifactElement.add(internalId);

        Element internalSubId = util.createCopElement(INTERCHANGE_INTERNAL_SUB_ID, mid.getInterchangeInternalSubId());
        edifactElement.add(internalSubId);
    }
}
