package com.elronor.collaboration.agreements;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.collaboration.transport.ExchangePointManager;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Copies agreement-standard settings from profile XML elements onto X12, EDIFACT and HL7 agreement
 * objects. Every reader only overwrites fields whose element it reads, so fields skipped by a
 * condition or an early return keep whatever the agreement already held.
 */
public final class AgreementsProfile
{
	/**
	 * utility object for importing and exporting elements
	 */
  private ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);

  /**
   * This method is responsible for loading the Ack Enveloping and messaging
   * subsystem details into the profile
   *
   * @param x12Agreement where to add details to
   * @param agreementStandardElement profile element to read from
   */
  private void setX12AckEnveloping( X12Agreement x12Agreement, Element agreementStandardElement )
  {
    String outboundAgreementForAck = util.getChildElementTextTrim(agreementStandardElement, 
    		ProfileConstant.AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_OB_AGREEMENT, false);

    if (!StringUtils.isBlank(outboundAgreementForAck))
		{
			x12Agreement.setOutboundAgreementForAckEnvelope(AgreementsApi
			    .getInstance().getAgreementByName(outboundAgreementForAck));
		}

		// The mode depends on the agreement's current outbound agreement, not on whether a name
		// was read. A name that resolves to null still gives DEFAULT. A blank element leaves any
		// outbound agreement set earlier in place, and then the mode is OUTBOUND_AGREEMENT.
		if (x12Agreement.getOutboundAgreementForAckEnvelope() != null)
		{
			x12Agreement.setAckEnvelopingMode(AckEnvelopingMode.OUTBOUND_AGREEMENT);
		}
		else
		{
			x12Agreement.setAckEnvelopingMode(AckEnvelopingMode.DEFAULT);
		}

    //Just put the default value
		String ackIntCntrlNumbGenerator = util.getChildElementTextTrim(
        agreementStandardElement, ProfileConstant.ACK_INTERCHANGE_CONTROL_NUMBER_GENERATOR, false);
    // A missing, empty or whitespace-only element falls back to the built-in generator pattern. An
    // agreement therefore never gets a blank interchange control number generator from this load.
    ackIntCntrlNumbGenerator = (StringUtils.isBlank(ackIntCntrlNumbGenerator) ? "$icid:9$" : ackIntCntrlNumbGenerator);
    x12Agreement.setAckInterchangeCntrlNumberGenerator(ackIntCntrlNumbGenerator);

    //Just put the default value
		String ackGroupTimeFormat = util.getChildElementTextTrim(
        agreementStandardElement, ProfileConstant.ACK_GROUP_TIME_FORMAT, false);
    // Same blank-to-default rule as the interchange generator, with "hhmm" as the group time
    // format.
    ackGroupTimeFormat = (StringUtils.isBlank(ackGroupTimeFormat) ? "hhmm" : ackGroupTimeFormat);
    x12Agreement.setAckGroupTimeFormat(ackGroupTimeFormat);

    //Just put the default value
		String ackGroupCntrlNumbGenerator = util.getChildElementTextTrim(
        agreementStandardElement, ProfileConstant.ACK_GROUP_CONTROL_NUMBER_GENERATOR, false);
    // Same blank-to-default rule for the group control number generator.
    ackGroupCntrlNumbGenerator = (StringUtils.isBlank(ackGroupCntrlNumbGenerator) ? "$GSId:9$" : ackGroupCntrlNumbGenerator);
    x12Agreement.setAckGroupCntrlNumberGenerator(ackGroupCntrlNumbGenerator);

    //Just put the default value
		String ackTransSetCntrlNumbGenerator = util.getChildElementTextTrim(
        agreementStandardElement, ProfileConstant.ACK_TRANS_SET_CONTROL_NUMBER_GENERATOR, false);
    // Same blank-to-default rule for the transaction set control number generator.
    ackTransSetCntrlNumbGenerator = (StringUtils.isBlank(ackTransSetCntrlNumbGenerator) ? "%FR:4%_%DC:4%" : ackTransSetCntrlNumbGenerator);
    x12Agreement.setAckTransSetCntrlNumberGenerator(ackTransSetCntrlNumbGenerator);
  }

	  /**
	   * This method is responsible for loading the attributes of the Edifact
	   * agreement that have to do with outbound parsing details
	   *
	   * @param edifactAgreement where to save loaded output to
	   * @param agreementStandardElement profile element to read from
	   */
	  private void setEdifactOutboundParams(EdifactAgreement edifactAgreement, Element agreementStandardElement)
	  {
	    String useDefaultSyntax;
	    String forceGenerationUna;
	    String requestAcks;
	    String acceptGroups;
	
	    edifactAgreement.setControlReference(util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.CONTROL_REFERENCE, false));
	
			edifactAgreement.setDocumentControlNumber(util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.DOCUMENT_CONTROL_NUMBER, false));
	
			useDefaultSyntax = util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.USE_DEFAULT_SYNTAX, false);
	
			forceGenerationUna = util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.FORCE_GENERATION_UNA, false);
	
			// These flags are "anything but false". A missing element, an empty one, or a value
			// such as "False" or "no" all give true. Only the exact text "false" turns them off.
			edifactAgreement.setUseDefaultSyntax(!"false".equals(useDefaultSyntax));
	    edifactAgreement.setForceGenerateUNA(!"false".equals(forceGenerationUna));
	
			requestAcks = util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.REQUEST_ACKS, false);
	
			// Same "anything but false" rule, so acknowledgements are requested unless the profile
			// says exactly "false".
			edifactAgreement.setRequestAcks(!"false".equals(requestAcks));
	
			// The ack timeout is only loaded when acks are requested. Otherwise any earlier
			// timeout on the agreement is kept.
			if (edifactAgreement.isRequestAcks())
			{
				edifactAgreement.setAckTimeout(util.getChildElementTextTrim(
	          agreementStandardElement, ProfileConstant.ACK_TIMEOUT, false));
			}
	
			acceptGroups = util.getChildElementTextTrim(agreementStandardElement, 
	        ProfileConstant.ACCEPT_GROUPS, false);
	
			edifactAgreement.setAcceptgroups(!"false".equals(acceptGroups));
	
			// Group timeout and timeout action are only loaded when groups are accepted. Because
			// of the "anything but false" rule, this includes the case where the element is
			// missing.
			if (edifactAgreement.isAcceptgroups())
			{
				edifactAgreement.setGroupTimeout(util.getChildElementTextTrim(
	          agreementStandardElement, ProfileConstant.GROUP_TIMEOUT, false));
	
	      edifactAgreement.setGroupTimeoutAction(util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.GROUP_TIMEOUT_ACTION, false));
	    }
	
	    // Read as an int with 0 as the default argument passed to the reader.
	    edifactAgreement.setMaxNumbDocs(util.getChildElementIntValue(
	        agreementStandardElement, ProfileConstant.MAX_NUMB_DOCS, 0));
	
	    edifactAgreement.setEnvelopeTimeout(util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.ENVELOPE_TIMEOUT, false));
	
			edifactAgreement.setRecipientRefPassword(util.getChildElementTextTrim(
		      agreementStandardElement, ProfileConstant.RECIPIENT_REF_PASSWORD, false));
	
    	edifactAgreement.setRecipientRefPasswordQualifier(
    			util.getChildElementTextTrim(
    					agreementStandardElement, ProfileConstant.RECIPIENT_REF_PASSWORD_QUALIFIER, false));
	
    	// APP_REF is also read in setEdifactIdentificationParams. Both read the same element, so
    	// whichever runs last writes the same value.
    	edifactAgreement.setAppRef(util.getChildElementTextTrim(
          agreementStandardElement, ProfileConstant.APP_REF, false));
	
    	edifactAgreement.setProcessingPriorityCode(util.getChildElementTextTrim(
          agreementStandardElement, ProfileConstant.PROCESSING_PRIORITY_CODE, false));
	
    	edifactAgreement.setServiceCodeDirNumber(util.getChildElementIntValue(
          agreementStandardElement, ProfileConstant.SERVICE_CODE_DIR_NUMBER, 0));
	
    	edifactAgreement.setCharEncodingCoded(util.getChildElementTextTrim(
          agreementStandardElement, ProfileConstant.CHAR_ENCODING_CODED, false));
	
    	edifactAgreement.setComponentElementSeperator(util.getChildElementTextTrim(
          agreementStandardElement, ProfileConstant.COMPONENT_ELEMENT_SEPERATOR, false));
	
    	edifactAgreement.setElementSeperator(util.getChildElementTextTrim(
          agreementStandardElement, ProfileConstant.ELEMENT_SEPERATOR, false));
	
    	edifactAgreement.setDecimalMark(util.getChildElementTextTrim(
          agreementStandardElement, ProfileConstant.DECIMAL_MARK, false));
	
    	edifactAgreement.setReleaseChar(util.getChildElementTextTrim(
          agreementStandardElement, ProfileConstant.RELEASE_CHAR, false));
	
    	edifactAgreement.setSegmentSeperator(util.getChildElementTextTrim(
          agreementStandardElement, ProfileConstant.SEGMENT_SEPERATOR, false));
	
    	edifactAgreement.setRepeatingElementSeperator(util.getChildElementTextTrim(
          agreementStandardElement, ProfileConstant.REPEATING_ELEMENT_SEPERATOR, false));
	  }

  /**
   * Adds community related settings to the object.
   *
   * @param agreementStandard where settings are added to
   * @param agreementStandardElement profile element to read from
   */
  private void addAgreementStandardCommunitySettings(
        AgreementStandard agreementStandard, Element agreementStandardElement)
  {
    // Community and routing id are read independently. A failed community lookup does not stop the
    // routing id from being set.
    addCommunity(agreementStandard, agreementStandardElement);
    addRoutingId(agreementStandard, agreementStandardElement);
  }

  /**
   * Adds a community to the agreement standard
   *
   * @param agreementStandard where settings are added to
   * @param metadataProfileOutput profile element to grab the tags
   */
  private void addCommunity(AgreementStandard agreementStandard, Element metadataProfileOutput)
  {
		String communityName = util.getChildElementTextTrim(metadataProfileOutput, ProfileConstant.COMMUNITY, true);

    // A blank community name returns early and leaves any existing community on the agreement
    // untouched.
    if (StringUtils.isBlank(communityName))
    {
      return;
    }

    try
    {
      // The cast assumes the named party is a LocalParty. A ClassCastException is not a
      // PartyManagerException, so it is not caught below.
      LocalParty community = (LocalParty) 
          PartyManagerFactory.getPartyManager().getPartyByName(communityName);
      agreementStandard.setCommunity(community);
    }
    catch (PartyManagerException e)
    {
      // A lookup failure is only logged. The agreement keeps loading without a community.
      util.warn("Unable to add community to agreement: " + 
         agreementStandard.getName(), e);
    }
  }

  /**
   * Adds a community routing id to the agreement standard
   *
   * @param agreementStandard where settings are added to
   * @param metadataProfileOutput profile element to read the routing id from
   */
  private void addRoutingId(AgreementStandard agreementStandard, Element metadataProfileOutput)
  {
		String routingIdName = util.getChildElementTextTrim(
        metadataProfileOutput, ProfileConstant.COMMUNITY_ROUTING_ID, true);

		// A blank routing id returns early and leaves any existing community routing id untouched.
		if (StringUtils.isBlank(routingIdName))
		{
			return;
		}

		agreementStandard.setCommunityRoutingId(RoutingId.getRoutingId(routingIdName));
  }

	  /**
	   * This method is responsible for setting the edifact
	   * specific settings on the edifact identification tab.
	   *
	   * @param edifactAgreement where to add output to
	   * @param agreementStandardElement profile element to read from
	   */
	  private void setEdifactIdentificationParams(
	      EdifactAgreement edifactAgreement,
	      Element agreementStandardElement)
	  {
	    // Identification flags use the opposite default to the outbound flags. Only the exact,
	    // case-sensitive text "true" enables them, and a missing element gives false.
	    edifactAgreement.setUsePartnerIdSender
	        ("true".equals(util.getChildElementText(
	            agreementStandardElement,
	            ProfileConstant.USE_PARTNER_ID_SENDER,
	            false)));
	
	    edifactAgreement.setUsePartnerIdReceiver
	        ("true".equals(util.getChildElementText(
	            agreementStandardElement,
	            ProfileConstant.USE_PARTNER_ID_RECEIVER,
	            false)));
	
	    edifactAgreement.setUseIdCodeQualifierSender
	        ("true".equals(util.getChildElementText(
	            agreementStandardElement,
	            ProfileConstant.USE_ID_CODE_QUALIFIER_SENDER,
	            false)));
	
	    edifactAgreement.setUseIdCodeQualifierReceiver
	        ("true".equals(util.getChildElementText(
	            agreementStandardElement,
	            ProfileConstant.USE_ID_CODE_QUALIFIER_RECEIVER,
	            false)));
	
	    edifactAgreement.setUsePartnerIdInternalIdSender
	        ("true".equals(util.getChildElementText(
	            agreementStandardElement,
	            ProfileConstant.USE_PARTNER_ID_INTERNAL_ID_SENDER,
	            false)));
	
	    edifactAgreement.setUsePartnerIdInternalIdReceiver
	        ("true".equals(util.getChildElementText(
	            agreementStandardElement,
	            ProfileConstant.USE_PARTNER_ID_INTERNAL_ID_RECEIVER,
	            false)));
	
			edifactAgreement.setUsePartnerIdInternalSubIdSender
			    ("true".equals(util.getChildElementText(
			        agreementStandardElement,
			        ProfileConstant.USE_PARTNER_ID_INTERNAL_SUB_ID_SENDER,
			        false)));
	
	    edifactAgreement.setUsePartnerIdInternalSubIdReceiver
	        ("true".equals(util.getChildElementText(
	            agreementStandardElement,
	            ProfileConstant.USE_PARTNER_ID_INTERNAL_SUB_ID_RECEIVER,
	            false)));
	
			edifactAgreement.setVersionGroup
			    (util.getChildElementTextTrim(agreementStandardElement, 
			      ProfileConstant.VERSION_GROUP, false));
	
	    // The syntax version value is stored whether or not its use flag is on. The same holds for
	    // the other flag/value pairs below.
	    edifactAgreement.setUseSyntaxVersion
	        ("true".equals(util.getChildElementText(agreementStandardElement,
	            ProfileConstant.USE_VERSION,
	            false)));
	
			edifactAgreement.setVersion
			    (util.getChildElementTextTrim(agreementStandardElement, 
			      ProfileConstant.VERSION, false));
	
	    edifactAgreement.setUseSyntaxIdentifier
	        ("true".equals(util.getChildElementText(agreementStandardElement,
	            ProfileConstant.USE_SYNTAX_IDENTIFIER,
	            false)));
	
			edifactAgreement.setSyntaxIdentifier
			    (util.getChildElementTextTrim(agreementStandardElement, 
			      ProfileConstant.SYNTAX_IDENTIFIER, false));
	
	    edifactAgreement.setUseApplicationReference
	        ("true".equals(util.getChildElementText(agreementStandardElement,
	            ProfileConstant.USE_APP_REF,
	            false)));
	
			edifactAgreement.setAppRef
			    (util.getChildElementTextTrim(agreementStandardElement, 
			      ProfileConstant.APP_REF, false));
	
	    edifactAgreement.setUseCommunicationAgreementId
	        ("true".equals(util.getChildElementText(
	            agreementStandardElement,
	            ProfileConstant.USE_COMMUNICATIONS_AGREEMENT_ID,
	            false)));
	
			edifactAgreement.setCommunicationsAgreementId
			    (util.getChildElementTextTrim(agreementStandardElement, 
			      ProfileConstant.COMMUNICATIONS_AGREEMENT_ID, false));
	
	    edifactAgreement.setUseTestIndicator
	        ("true".equals(util.getChildElementText(agreementStandardElement,
	            ProfileConstant.USE_TEST_INDICATOR,
	            false)));
	
			edifactAgreement.setTestIndicator
			    (util.getChildElementTextTrim(agreementStandardElement, 
			      ProfileConstant.TEST_INDICATOR, false));
	  }

	  /**
	   * This method is responsible for setting the edifact
	   * specific settings on the edifact inbound tab.
	   * All values are trimmed that are loaded in to the bean
	   *
	   * @param edifactAgreement where to add output to
	   * @param agreementStandardElement profile element to read from
	   */
	  private void setEdifactInboundParams(EdifactAgreement edifactAgreement, 
	      Element agreementStandardElement)
	  {
	    // This setting is read from an attribute of the element, not from a child element like the
	    // other settings, with false as the default argument.
	    boolean bypassEdiProcessing = 
	    		util.getAttributeBoolValue(agreementStandardElement, ProfileConstant.BYPASS_EDI_PROCESSING, false);
	
			edifactAgreement.setBypassEdiProcessing(bypassEdiProcessing);
	
	
			edifactAgreement.setGenerateAckRule(util.getChildElementTextTrim(
		      agreementStandardElement, ProfileConstant.GENERATE_ACK_RULE, false));
	
			edifactAgreement.setGenerateAckType(util.getChildElementTextTrim(
		      agreementStandardElement, ProfileConstant.GENERATE_ACK_TYPE, false));
	
			edifactAgreement.setNextInterchangeControl(util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.NEXT_SEQ_INTERCHANGE_CONTROL, false));
	
			edifactAgreement.setNextGroupControl(util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.NEXT_SEQ_GROUP_CONTORL, false));
	
			edifactAgreement.setRejectionRule(util.getChildElementTextTrim(
		      agreementStandardElement, ProfileConstant.REJECTION_RULE, false));
	
			edifactAgreement.setCustomRejectionTypes(util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.CUSTOM_REJECTION_TYPES, false));
	
	
	    String seqControlNumbs =util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.SEQ_CONTROL_NUMBS, false);
	
	    String seqGroupControlNumbs = util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.SEQ_GROUP_CONTROL_NUMBS, false);
	
	    String groupingAction = util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.GROUP_ACTION, false);
	
	    // Both sequence checks follow the "anything but false" rule, so they default to on when
	    // their elements are missing.
	    edifactAgreement.setSeqCheckControlNumbs(!"false".equals(seqControlNumbs));
	    edifactAgreement.setSeqCheckGroupControlNumbs(!"false".equals(seqGroupControlNumbs));
	
			// The out-of-sequence action is loaded if either check is on, so disabling only one
			// check still loads it.
			if (!"false".equals(seqControlNumbs) 
			      || !"false".equals(seqGroupControlNumbs))
			{
				edifactAgreement.setOutOfSeqAction(util.getChildElementTextTrim(
	          agreementStandardElement, ProfileConstant.OUT_OF_SEQUENCE_ACTION, false));
			}
	    // The grouping action is stored whatever the sequence checks say.
	    edifactAgreement.setGroupingAction(groupingAction);
	
	    String dupControlNumbs = util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.DUPE_CONTROL_NUMBS, false);
	
	    String dupGroupControlNumbs = util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.DUPE_GROUP_CONTROL_NUMBS, false);
	    // Duplicate checks also default to on unless the element is exactly "false".
	    edifactAgreement.setDupCheckControlNumbs(!"false".equals(dupControlNumbs));
	    edifactAgreement.setDupCheckGroupControlNumbs(!"false".equals(dupGroupControlNumbs));
	
			// The duplicate action is loaded if either duplicate check is on.
			if (!"false".equals(dupControlNumbs) 
			      || !"false".equals(dupGroupControlNumbs))
			{
				edifactAgreement.setDupAction(util.getChildElementTextTrim(
	          agreementStandardElement, ProfileConstant.DUP_ACTION, false));
			}
	
				String outboundAgreementForAck = util.getChildElementTextTrim(
		        agreementStandardElement, 
		        ProfileConstant.AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_OB_AGREEMENT, false);
		
				// A blank name leaves the current outbound agreement unchanged. Whatever the
				// lookup returns, including null, is stored.
				if (!StringUtils.isBlank(outboundAgreementForAck))
				{
					edifactAgreement.setOutboundAgreementForAckEnvelope(AgreementsApi.getInstance().
					    getAgreementByName(outboundAgreementForAck));
				}
		
				String outboundExchangeForAck = util.getChildElementTextTrim(
		        agreementStandardElement, 
		        ProfileConstant.AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_DELIV_EXCHANGE, false);
		
		    // A blank friendly name leaves the current ack delivery exchange unchanged.
		    if (!StringUtils.isBlank(outboundExchangeForAck))
		    {
		    	edifactAgreement.setAckDeliveryExchange(
		    	    ExchangePointManager.getInstance().
		    	    getExchangePointByFriendlyName(outboundExchangeForAck));
		    }
		
					String documentService = util.getChildElementTextTrim(
		        agreementStandardElement, 
		        ProfileConstant.MESSAGING_DOCUMENT_SERVICE_FOR_ACK_PROC, false);
		
					// The document service flag is only ever switched on here. A blank element
					// leaves both the service and the flag as they were.
					if (!StringUtils.isBlank(documentService))
					{
		        edifactAgreement.setDocumentService(
		            DocumentServiceApi.getInstance().getDocumentServiceByName(
		            documentService));
		        edifactAgreement.setUseDocumentService(true);
					}
	
		
	    // Transport receiver settings are loaded last. Failures there are only logged, so they
	    // cannot undo the inbound settings already applied above.
	    addTransportReceiverSettings( edifactAgreement, agreementStandardElement );
	  }

  /**
   * This method is responsible for loading the transport receiver settings for the
   * ack path into an EDIFACT Agreement.
   *
   * @param edifact the Edifact Agreement where the settings are added
   * @param agreementStandardElement profile element with the settings to add
   */
  private void addTransportReceiverSettings(EdifactAgreement edifact, 
           Element agreementStandardElement)
  {
    // The override flag is stored even when it is false. The early return then leaves the receiver
    // and its routing id as they were.
    boolean overrideTransportReceiver = util.getChildElementBoolValue(
        agreementStandardElement, ProfileConstant.OVERRIDE_TRANSPORT_RECEIVER, false);
		edifact.setOverrideAckTransportReceiver(overrideTransportReceiver);

    if (!edifact.isOverrideAckTransportReceiver())
    {
      return;
    }

    // Receiver and routing id are set in order inside one try. If the routing id step fails, the
    // receiver stays set without a matching routing id.
    try
    {
    	String transportReceiver =util.getChildElementTextTrim(
          agreementStandardElement, ProfileConstant.TRANSPORT_RECEIVER, true);
      Party receiver = PartyManagerFactory.getPartyManager().getPartyByName(
          transportReceiver);
      edifact.setAckTransportReceiver(receiver);

			String transportReceiverRoutingId = util.getChildElementTextTrim(
          agreementStandardElement, ProfileConstant.TRANSPORT_RECEIVER_ROUTING_ID, true);

			RoutingId routingId = RoutingId.getRoutingId(transportReceiverRoutingId);

      edifact.setAckTransportReceiverRoutingId(routingId);
    }
    catch (Exception e)
    {
      // The warning names the owning agreement, not the EDIFACT standard itself.
      util.warn("Error setting acknowledgement transport receiver. " +
         "Agreement: " + edifact.getOwningAgreement().getName(), e);
    }
	 }

  /**
   * This method is responsible for setting the hl7
   * specific settings on the hl7 identification tab.
   *
   * @param hl7Agreement where to add output to
   * @param agreementStandardElement profile element to read from
   */
  private void setHL7IdentificationParams( HL7Agreement hl7Agreement, Element agreementStandardElement )
  {
		// isSet is reused for every flag. Each assignment replaces the previous value, so flags
		// never carry over from one another.
		boolean isSet = false;

		// As with the EDIFACT identification flags, only the exact text "true" enables an HL7
		// flag, and a missing element gives false.
		isSet =
			"true".equals(util.getChildElementText(
		            agreementStandardElement, ProfileConstant.HL7_USE_APP_NAMESPACE_ID_SENDER, false));
    hl7Agreement.setUseAppNIDSender(isSet);

		isSet =
			"true".equals(util.getChildElementText(
		            agreementStandardElement, ProfileConstant.HL7_USE_APP_NAMESPACE_ID_RECEIVER, false));
	  hl7Agreement.setUseAppNIDReceiver(isSet);

		isSet =
			"true".equals(util.getChildElementText(
		            agreementStandardElement, ProfileConstant.HL7_USE_APP_UNIVERSAL_ID_SENDER, false));
	  hl7Agreement.setUseAppUIDSender(isSet);

		isSet =
			"true".equals(util.getChildElementText(
		            agreementStandardElement, ProfileConstant.HL7_USE_APP_UNIVERSAL_ID_RECEIVER, false));
	  hl7Agreement.setUseAppUIDReceiver(isSet);

		isSet =
			"true".equals(util.getChildElementText(
		            agreementStandardElement, ProfileConstant.HL7_USE_APP_UNIVERSAL_ID_TYPE_SENDER, false));
	  hl7Agreement.setUseAppUIDTypeSender(isSet);

		isSet =
			"true".equals(util.getChildElementText(
		            agreementStandardElement, ProfileConstant.HL7_USE_APP_UNIVERSAL_ID_TYPE_RECEIVER, false));
	  hl7Agreement.setUseAppUIDTypeReceiver(isSet);

		isSet =
			"true".equals(util.getChildElementText(
		            agreementStandardElement, ProfileConstant.HL7_USE_FAC_NAMESPACE_ID_SENDER, false));
	  hl7Agreement.setUseFacNIDSender(isSet);

		isSet =
			"true".equals(util.getChildElementText(
		            agreementStandardElement, ProfileConstant.HL7_USE_FAC_NAMESPACE_ID_RECEIVER, false));
	  hl7Agreement.setUseFacNIDReceiver(isSet);

		isSet =
			"true".equals(util.getChildElementText(
		            agreementStandardElement, ProfileConstant.HL7_USE_FAC_UNIVERSAL_ID_SENDER, false));
	  hl7Agreement.setUseFacUIDSender(isSet);

		isSet =
			"true".equals(util.getChildElementText(
		            agreementStandardElement, ProfileConstant.HL7_USE_FAC_UNIVERSAL_ID_RECEIVER, false));
	  hl7Agreement.setUseFacUIDReceiver(isSet);

		isSet =
			"true".equals(util.getChildElementText(
		            agreementStandardElement, ProfileConstant.HL7_USE_FAC_UNIVERSAL_ID_TYPE_SENDER, false));
	  hl7Agreement.setUseFacUIDTypeSender(isSet);

		isSet =
			"true".equals(util.getChildElementText(
		            agreementStandardElement, ProfileConstant.HL7_USE_FAC_UNIVERSAL_ID_TYPE_RECEIVER, false));
	  hl7Agreement.setUseFacUIDTypeReceiver(isSet);

		isSet =
			"true".equals(util.getChildElementText(
		            agreementStandardElement, ProfileConstant.HL7_USE_PROCESSING_ID, false));
	  hl7Agreement.setUseProcessingID(isSet);

		// The processing id is stored even when its use flag is off. The same applies to
		// processing mode and character set.
		hl7Agreement.setProcessingID(util.getChildElementTextTrim(
		      agreementStandardElement, ProfileConstant.HL7_PROCESSING_ID, false));

		isSet =
			"true".equals(util.getChildElementText(
		            agreementStandardElement, ProfileConstant.HL7_USE_PROCESSING_MODE, false));
	  hl7Agreement.setUseProcessingMode(isSet);

		hl7Agreement.setProcessingMode(util.getChildElementTextTrim(
		      agreementStandardElement, ProfileConstant.HL7_PROCESSING_MODE, false));

		isSet =
			"true".equals(util.getChildElementText(
		            agreementStandardElement, ProfileConstant.HL7_USE_CHAR_SET, false));
	  hl7Agreement.setUseCharacterSet(isSet);

		hl7Agreement.setCharacterSet(util.getChildElementTextTrim(
		        agreementStandardElement, ProfileConstant.HL7_CHAR_SET, false));
  }
}
