package com.elronor.collaboration.agreements;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.messagingprofile.ProcessingStepsApi;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileHelper;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.collaboration.transport.ExchangePointManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public final class AgreementsProfile {
	private static Logger logger = Logger.getLogger(AgreementsProfile.class);
	
	private ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);
	
	private void setAgreementStandard(Agreement agreement, AgreementStandard as, Element agreementStandardElement, ImportExportDetails details)
	{
		String agreementStandard = as.getStandard();
		
		// The string must match the concrete class of as, or the cast in the chosen branch throws
		// ClassCastException. A null standard makes this switch throw NullPointerException.
		switch(agreementStandard)
		{
		case "X12" :
			// Inbound must run before outbound. Inbound sets the GS-only mode, and
			// setX12OutboundParams reads it to decide whether interchange-level fields are read at
			// all.
			setX12InboundParams((X12Agreement)as, agreementStandardElement);
			setX12OutboundParams((X12Agreement)as, agreementStandardElement);
			break;
		case "EDIFACT" :
			setEdifactIdentificationParams((EdifactAgreement)as, agreementStandardElement);
			setEdifactInboundParams((EdifactAgreement)as, agreementStandardElement);
			setEdifactOutboundParams((EdifactAgreement)as, agreementStandardElement);
			break;
		case "HL7v2" :
			setHL7IdentificationParams((HL7Agreement)as, agreementStandardElement);
			setHL7InboundParams((HL7Agreement)as, agreementStandardElement);
			setHL7OutboundParams((HL7Agreement)as, agreementStandardElement);
			break;
		case "INHOUSE" :
			setInHouseInboundParams((InHouseAgreement)as, agreementStandardElement);
			setInHouseOutboundParams((InHouseAgreement)as, agreementStandardElement, details);
			break;
		case "XML" :
			setXMLInboundParams((XMLAgreement)as, agreementStandardElement);
			setXMLOutboundParams((XMLAgreement)as, agreementStandardElement, details);
			break;
		case "IDOC" :
			setIdocIdentificationParams((IdocAgreement)as, agreementStandardElement);
			setIdocInboundParams((IdocAgreement)as, agreementStandardElement);
			break;
		case "VDA" :
			setVdaInboundParams((VdaAgreement)as, agreementStandardElement);
			setVdaOutboundParams((VdaAgreement)as, agreementStandardElement);
			break;
		case "TRADACOMS" :
			setTradacomsIdentificationParams((TradacomsAgreement)as, agreementStandardElement);
			setTradacomsOutboundParams((TradacomsAgreement)as, agreementStandardElement);
			break;
		case "NACHA" :
			setNachaIdentificationParams((NachaAgreement)as, agreementStandardElement);
			setNachaInboundParams((NachaAgreement)as, agreementStandardElement);
			setNachaOutboundParams((NachaAgreement)as, agreementStandardElement);
			break;
		default :
			logger.warn("Unhandled agreement standard [" + agreementStandard + "]");
			break;
		}
		
		// This runs for every standard, including unhandled ones. An unknown standard is still
		// attached, just with none of its parameters read from the element.
		agreement.setAgreementStandard(as);
	}
	
	private void setIdocIdentificationParams(IdocAgreement idocAgreement, Element agreementStandardElement)
	{
		String usePartnerNumberSender = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.USE_IDOC_PARTNER_NUMBER_SENDER, false);
		// Any text other than exactly "false" turns the flag on, so a missing element or "FALSE"
		// in another case both enable it.
		idocAgreement.setUsePartnerNumberSender(!"false".equals(usePartnerNumberSender));
		
		String usePartnerNumberReceiver = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.USE_IDOC_PARTNER_NUMBER_RECEIVER, false);
		idocAgreement.setUsePartnerNumberReceiver(!"false".equals(usePartnerNumberReceiver));
		
		String usePartnerPortSender = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.USE_IDOC_PARTNER_PORT_SENDER, false);
		idocAgreement.setUsePartnerPortSender(!"false".equals(usePartnerPortSender));

		String usePartnerPortReceiver = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.USE_IDOC_PARTNER_PORT_RECEIVER, false);
		idocAgreement.setUsePartnerPortReceiver(!"false".equals(usePartnerPortReceiver));

		String usePartnerTypeSender = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.USE_IDOC_PARTNER_TYPE_SENDER, false);
		idocAgreement.setUsePartnerTypeSender(!"false".equals(usePartnerTypeSender));

		String usePartnerTypeReceiver = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.USE_IDOC_PARTNER_TYPE_RECEIVER, false);
		idocAgreement.setUsePartnerTypeReceiver(!"false".equals(usePartnerTypeReceiver));
	}
	
	private void setIdocInboundParams(IdocAgreement idocAgreement, Element agreementStandardElement)
	{
		idocAgreement.setEdiVersion(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.IDOC_EDI_VERSION, true));
		idocAgreement.setEdiStandardFlag(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.IDOC_EDI_STANDARD_FLAG, true));
		idocAgreement.setClient(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.IDOC_CLIENT, true));
		String useTestIndicator = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.IDOC_USE_TEST_FLAG, false);
		idocAgreement.setUseTestIndicator(!"false".equals(useTestIndicator));
		idocAgreement.setTestIndicator(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.IDOC_TEST_FLAG, true));
	}
	
	private void setXMLInboundParams(XMLAgreement xmlAgreement, Element agreementStandardElement)
	{
		// Here the default is the opposite of the IDoc flags. Only the exact, case-sensitive text
		// "true" enables it, and anything else, including a missing element, leaves it off.
		xmlAgreement.setUseTestFlag("true".equals(util.getChildElementText(agreementStandardElement, ProfileConstant.XML_USE_TEST_FLAG, false)));
		xmlAgreement.setTestFlag(util.getChildElementText(agreementStandardElement, ProfileConstant.XML_TEST_FLAG, false));
	}
	
	private void setXMLOutboundParams(XMLAgreement xmlAgreement, Element agreementStandardElement, ImportExportDetails details)
	{
		String enveloperName = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.XML_ENVELOPER, false);
		
		// With no enveloper name, the agreement gets no enveloper and no parameter sets, and the
		// output-count check is skipped.
		if(StringUtils.isEmpty(enveloperName))
		{
			return;
		}
		
		ProcessingStep enveloper = ProcessingStepsApi.getProcessingStepByName(enveloperName);
		xmlAgreement.setEnveloper(enveloper);
		// Parameter sets are read from inside the enveloper element itself, not from the agreement
		// standard element.
		xmlAgreement.setParameterSets(new ProfileHelper().importParameterSets(agreementStandardElement.element(ProfileConstant.XML_ENVELOPER.getValue()), xmlAgreement));		
		// This runs after the enveloper and parameter sets are set, and uses the caller's details
		// rather than the one held by util.
		ProcessingStepsApi.checkOutputCount(xmlAgreement.getName(), enveloper, details);
	}
	
	private void setInHouseInboundParams(InHouseAgreement inHouseAgreement, Element agreementStandardElement)
	{
		inHouseAgreement.setUseTestFlag("true".equals(util.getChildElementText(agreementStandardElement, ProfileConstant.INHOUSE_USE_TEST_FLAG, false)));
		inHouseAgreement.setTestFlag(util.getChildElementText(agreementStandardElement, ProfileConstant.INHOUSE_TEST_FLAG, false));		
	}
	
	private void setInHouseOutboundParams(InHouseAgreement inHouseAgreement, Element agreementStandardElement, ImportExportDetails details)
	{
		String enveloperName = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.INHOUSE_ENVELOPER, false);
		
		if(StringUtils.isEmpty(enveloperName))
		{
			return;
		}
		
		ProcessingStep enveloper = ProcessingStepsApi.getProcessingStepByName(enveloperName);
		inHouseAgreement.setEnveloper(enveloper);
		inHouseAgreement.setParameterSets(new ProfileHelper().importParameterSets(agreementStandardElement.element(ProfileConstant.INHOUSE_ENVELOPER.getValue()), inHouseAgreement));
		
		ProcessingStepsApi.checkOutputCount(inHouseAgreement.getName(), enveloper, details);
	}
	
	private void setVdaInboundParams(VdaAgreement vdaAgreement, Element agreementStandardElement)
	{
		// The VDA role is always switched on on import, whatever the element says. Only the role
		// value comes from the XML.
		vdaAgreement.setUseVdaRole(true);
		vdaAgreement.setRoleIfValid(util.getChildElementText(agreementStandardElement, ProfileConstant.VDA_ROLE_ATTRIBUTE, false));
	}
	
	private void setVdaOutboundParams(VdaAgreement vdaAgreement, Element agreementStandardElement)
	{
		String transmissionNumberGenerator = util.getChildElementText(agreementStandardElement, ProfileConstant.VDA_TRANSMISSION_NUMBER_GENERATOR, false);
		// fall back to the default generator pattern when none is configured
		transmissionNumberGenerator = StringUtils.isBlank(transmissionNumberGenerator) ? "$TransNumber:5$" : transmissionNumberGenerator;
		vdaAgreement.setTransmissionNumberGenerator(transmissionNumberGenerator);
		vdaAgreement.setValidateTransNumOld("true".equals(util.getChildElementText(agreementStandardElement, ProfileConstant.VDA_USE_OLD_TRANSMISSION_NUMBER, false)));
	}
	
	private void setTradacomsIdentificationParams(TradacomsAgreement tradacomsAgreement, Element agreementStandardElement)
	{
		tradacomsAgreement.setUseTransmissionCodeSender("true".equals(util.getChildElementText(agreementStandardElement, ProfileConstant.TRADACOMS_USE_TRANS_CODE_SENDER, false)));
		tradacomsAgreement.setUseTransmissionCodeReceiver("true".equals(util.getChildElementText(agreementStandardElement, ProfileConstant.TRADACOMS_USE_TRANS_CODE_RECEIVER, false)));
		tradacomsAgreement.setUseTransmissionNameSender("true".equals(util.getChildElementText(agreementStandardElement, ProfileConstant.TRADACOMS_USE_TRANS_NAME_SENDER, false)));
		tradacomsAgreement.setUseTransmissionNameReceiver("true".equals(util.getChildElementText(agreementStandardElement, ProfileConstant.TRADACOMS_USE_TRANS_NAME_RECEIVER, false)));
	}
	
	private void setTradacomsOutboundParams(TradacomsAgreement tradacomsAgreement, Element agreementStandardElement)
	{
		tradacomsAgreement.setTransmissionRef(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRADACOMS_TRANS_REF, false));
		tradacomsAgreement.setApplicationRef(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRADACOMS_APP_REF, false));
		tradacomsAgreement.setSyntaxRuleId(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRADACOMS_SYNTAX_RULE_ID, false));
		tradacomsAgreement.setSyntaxRuleVersion(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRADACOMS_SYNTAX_RULE_VERSION, false));
		tradacomsAgreement.setSenderTransmissionRef(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRADACOMS_SENDER_TRANS_REF, false));
		tradacomsAgreement.setTransmissionPriorityCode(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRADACOMS_TRANS_PRIORITY_CODE, false));	
	}
	
	private void setX12OutboundParams(X12Agreement x12Agreement, Element agreementStandardElement)
	{
		// This relies on setX12InboundParams having already set GS-only mode. In GS-only mode, the
		// authorization, security, repetition separator, interchange control and TA1 fields keep
		// whatever values the agreement already had.
		if(!x12Agreement.isGsOnlyMode())
		{
			x12Agreement.setAuthCodeQualifier(util.getChildElementText(agreementStandardElement, ProfileConstant.AUTH_CODE_QUALIFIER, false));
			x12Agreement.setAuthCode(util.getChildElementText(agreementStandardElement, ProfileConstant.AUTH_CODE, false));
			x12Agreement.setSecurityCodeQualifier(util.getChildElementText(agreementStandardElement, ProfileConstant.SECURITY_CODE_QUALIFIER, false));
			x12Agreement.setSecurityCode(util.getChildElementText(agreementStandardElement, ProfileConstant.SECURITY_CODE, false));
			x12Agreement.setRepetitionSeperator(util.getChildElementText(agreementStandardElement, ProfileConstant.REPETITION_SEPERATOR, false));
			x12Agreement.setInterchangeControlVersion(util.getChildElementText(agreementStandardElement, ProfileConstant.INTERCHANGE_CONTROL_VERSION, false));
			x12Agreement.setInterchangeControlNumber(util.getChildElementText(agreementStandardElement, ProfileConstant.INTERCHANGE_CONTROL_NUMBER, false));		
			x12Agreement.setRequestTa1Acks(util.getChildElementBoolValue(agreementStandardElement, ProfileConstant.REQUEST_TA1_ACKS, true));
		}
		
		x12Agreement.setCompositeElementSeperator(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.COMPOSITE_ELEMENT_SEPERATOR, false));
		x12Agreement.setElementSeperator(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.ELEMENT_SEPERATOR, false));
		x12Agreement.setSegmentSeperator(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.SEGMENT_SEPERATOR, false));		
		x12Agreement.setRequest997Acks(util.getChildElementBoolValue(agreementStandardElement, ProfileConstant.REQUEST_997_ACKS, true));		
		
		String acceptGroups = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.ACCEPT_GROUPS, false);
		// This defaults to on. Only the exact text "false" disables group acceptance.
		x12Agreement.setAcceptGroups(!"false".equals(acceptGroups));
		
		// When groups are not accepted, the timeout and timeout action are not read, so earlier
		// values on the agreement stay as they were.
		if(x12Agreement.isAcceptGroups())
		{
			x12Agreement.setGroupTimeout(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.GROUP_TIMEOUT, false));
			x12Agreement.setGroupTimeoutAction(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.GROUP_TIMEOUT_ACTION, false));
		}
		
		x12Agreement.setMaxNumbDocs(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.MAX_NUMB_DOCS, false));
		x12Agreement.setEnvelopeTimeout(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.ENVELOPE_TIMEOUT, false));		
		x12Agreement.setGroupAckWaitTime(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.GROUP_ACK_WAIT_TIME, false));		
		x12Agreement.setTransSetControlNumb(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRANSACTION_SET_CONTROL_NUMB, false));		
	}
	
	private void setX12InboundParams(X12Agreement x12Agreement, Element agreementStandardElement)
	{		
		String testIndicator = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.X12_TEST_INDICATOR, true);			
		// This is read from an attribute, not a child element, and defaults to false when absent.
		boolean gsOnlyMode = util.getAttributeBoolValue(agreementStandardElement, ProfileConstant.GS_ONLY_MODE_ATT, false);	
		String useTestIndicator = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.X12_USE_TEST_INDICATOR, false);
		
		x12Agreement.setGsOnlyMode(gsOnlyMode);
		// Unlike the other flags in this class, this comparison ignores case, so "TRUE" also
		// enables the test indicator.
		x12Agreement.setUseX12TestIndicator("true".equalsIgnoreCase(useTestIndicator));
		x12Agreement.setX12TestIndicator(testIndicator);
		
		boolean bypassEdiProcessing = util.getAttributeBoolValue(agreementStandardElement, ProfileConstant.BYPASS_EDI_PROCESSING, false);
		x12Agreement.setBypassEdiProcessing(bypassEdiProcessing);

		String generateAckRule = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.GENERATE_ACK_RULE, true);
		x12Agreement.setGenerateAckRule(generateAckRule);
		
		// GS-only mode reads only the inbound composite separator. The interchange control number
		// and the interchange sequence and duplicate checks are read only in the else branch.
		if(x12Agreement.isGsOnlyMode())
		{
			String inboundCompositeElementSeparator = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.COMPOSITE_ELEMENT_SEPERATOR_INBOUND, true);
			x12Agreement.setInboundCompositeElementSeperator(inboundCompositeElementSeparator);
		}
		else
		{		
			String nextInterchangeControl = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.NEXT_SEQ_INTERCHANGE_CONTROL, true);			
			x12Agreement.setNextInterchangeControl(nextInterchangeControl);
			
			String seqControlNumbs = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.SEQ_CONTROL_NUMBS, false);
			x12Agreement.setSeqCheckControlNumbs(!"false".equals(seqControlNumbs));
			
			String dupControlNumbs = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.DUPE_CONTROL_NUMBS, false);
			x12Agreement.setDupCheckControlNumbs(!"false".equals(dupControlNumbs));
		}
		
		String nextGroupControl = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.NEXT_SEQ_GROUP_CONTORL, true);
		x12Agreement.setNextGroupControl(nextGroupControl);
		
		String rejectionRule = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.REJECTION_RULE, true);
		x12Agreement.setRejectionRule(rejectionRule);
		
		
		String customRejectionTypes = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.CUSTOM_REJECTION_TYPES, true);
		x12Agreement.setCustomRejectionTypes(customRejectionTypes);

		String documentService = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.MESSAGING_DOCUMENT_SERVICE_FOR_ACK_PROC, false);
		// isBlank also skips whitespace-only names. The use-document-service flag is only ever set
		// to true here, never cleared.
		if (!StringUtils.isBlank(documentService)) {
			x12Agreement.setDocumentService(DocumentServiceApi.getInstance().getDocumentServiceByName(documentService));
			x12Agreement.setUseDocumentService(true);
		}
		
		String seqGroupControlNumbs = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.SEQ_GROUP_CONTROL_NUMBS, false);
		x12Agreement.setSeqCheckGroupControlNumbs(!"false".equals(seqGroupControlNumbs));		
		// In GS-only mode the interchange sequence flag is not read above, so this test sees
		// whatever value the agreement already held. The out-of-sequence action is read when
		// either the interchange check or the group check is on.
		if(x12Agreement.isSeqCheckControlNumbs() || !"false".equals(seqGroupControlNumbs)) {
			x12Agreement.setOutOfSeqAction(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.OUT_OF_SEQUENCE_ACTION, false));
		}		
		
		String dupGroupControlNumbs = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.DUPE_GROUP_CONTROL_NUMBS, false);
		x12Agreement.setDupCheckGroupControlNumbs(!"false".equals(dupGroupControlNumbs));	
		// This follows the same rule as the sequence check. The duplicate action is read when
		// either the interchange duplicate check or the group duplicate check is on.
		if(x12Agreement.isDupCheckControlNumbs() || !"false".equals(dupGroupControlNumbs)) {
			x12Agreement.setDupAction(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.DUP_ACTION, false));
		}
		
		setX12AckEnveloping(x12Agreement, agreementStandardElement);
		
		String outboundExchangeForAck = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_DELIV_EXCHANGE, false);
		// The exchange point is looked up by friendly name only when a non-blank name is given.
		// Otherwise the acknowledgement delivery exchange is left unchanged.
		if (!StringUtils.isBlank(outboundExchangeForAck)) {
			x12Agreement.setAckDeliveryExchange(ExchangePointManager.getInstance().getExchangePointByFriendlyName(outboundExchangeForAck));
		}
		
		addTransportReceiverSettings(x12Agreement, agreementStandardElement);
	}
	
	/**
	 * The override flag is set before anything else, so it is recorded even when the receiver
	 * lookup below fails.
	 */
	private void addTransportReceiverSettings(X12Agreement x12, Element agreementStandardElement) {
		boolean overrideTransportReceiver = util.getChildElementBoolValue(agreementStandardElement, ProfileConstant.OVERRIDE_TRANSPORT_RECEIVER, false);
		x12.setOverrideAckTransportReceiver(overrideTransportReceiver);
		
		// When the override is off, the receiver and routing id already on the agreement are left
		// untouched.
		if(!x12.isOverrideAckTransportReceiver()) {
			return;
		}
		
		// Any failure in either lookup is only logged as a warning, and the import goes on. If the
		// routing id lookup fails, the receiver set just before it stays on the agreement without
		// a routing id.
		try {
			String transportReceiver = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRANSPORT_RECEIVER, true);
			Party receiver = PartyManagerFactory.getPartyManager().getPartyByName(transportReceiver);
			x12.setAckTransportReceiver(receiver);	
			
			String transportReceiverRoutingId = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRANSPORT_RECEIVER_ROUTING_ID, true);
			RoutingId routingId = RoutingId.getRoutingId(transportReceiverRoutingId);
			x12.setAckTransportReceiverRoutingId(routingId);
		}
		catch (Exception e) {
			// The message uses the owning agreement's name, so the agreement must already be
			// linked to x12 before this runs.
			util.warn("Error setting acknowledgement transport receiver. Agreement: " + x12.getOwningAgreement().getName(), e);
		}
	}
	
}
