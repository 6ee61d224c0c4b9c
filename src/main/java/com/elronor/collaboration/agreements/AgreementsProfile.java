/*
 * Converts agreements between sender and receiver parties into a dom4j XML profile and reads that
 * profile back into persisted agreements. Export starts from getAllAgreementsProfile or
 * createAgreementsElement and fetches agreements through AgreementsApi. Each agreement element
 * holds its common attributes, its sender, its receiver and its attribute values, then one
 * standard element with the community fields, the fields of the matching standard, document
 * agreements with their outputs, and grouping agreements. Import walks the same shape in reverse,
 * one JPA transaction per agreement, using ImportMode to decide whether to skip, replace or reuse.
 * A switch on the standard string applies the standard-specific settings, and uniqueness and
 * messaging-id checks disable clashing agreements instead of rejecting them.
 */
package com.elronor.collaboration.agreements;

import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import java.util.Collection;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.profile.ProfileHelper;
import static com.elronor.collaboration.profile.ProfileConstant.*;
import java.util.List;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.messagingids.MessagingIdExtension;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.util.TuningParameters;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.messagingprofile.ProcessingStepsApi;
import com.elronor.collaboration.LocalParty;
import java.util.HashMap;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.persistence.util.PersistenceUtil;
import javax.persistence.EntityManager;

/**
 * Apart from the lazily created singleton, the only state kept between calls is the util field,
 * which every export and import helper shares for building and reading elements.
 */
public final class AgreementsProfile {

    /**
     * Per-agreement import progress goes to the ImportExportDetails argument, while this logger
     * receives unknown-standard warnings, exchange lookup failures and messages about agreements
     * that were disabled.
     */
    private static Logger logger = Logger.getLogger(AgreementsProfile.class);

    /**
     * Filled on the first getInstance call and then reused by every later caller.
     */
    private static AgreementsProfile instance;

    /**
     * Built with its own ImportExportDetails, which is a separate object from the details that
     * callers pass to the import methods. Every createAgreementsElement, getChildElement* and warn
     * call in this class goes through this one instance.
     */
    private ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static AgreementsProfile getInstance() {
        if (instance == null) {
            instance = new AgreementsProfile();
        }
        return instance;
    }

    /**
     * No-args, hidden constructor, typically instantiated through
     * {@linkplain #getInstance()}
     */
    private AgreementsProfile() {
    }

    /**
     * Used by both whole-profile export and single-name export. importAgreementsProfile rejects
     * any root whose name differs from AGREEMENTS_PROFILE, so this element name and that check
     * must stay in step.
     */
    private Element createRootElement() {
        return util.createAgreementsElement(ProfileConstant.AGREEMENTS_PROFILE);
    }

    /**
     * Export all agreements.
     * 
     * @return Root element.
     */
    public Element getAllAgreementsProfile() {

        // Create the root element for the XMl tree
        Element rootElement = createRootElement();
        // Add the root outbound and inbound agreement types to the tree
        addAllAgreementsProfilesOfTypeToElement(ProfileConstant.OUTBOUND.getValue(), rootElement);
        // Outbound agreements are appended before inbound ones, so in the exported document all
        // outbound agreements come first. Import processes the children in document order.
        addAllAgreementsProfilesOfTypeToElement(ProfileConstant.INBOUND.getValue(), rootElement);
        return rootElement;
    }

    /**
     * Export all agreements of the given type (outbound or inbound) into
     * the given root element.
     * 
     * @return Root element.
     */
    public Element addAllAgreementsProfilesOfTypeToElement(final String type, final Element rootElement) {

        // Reused for each agreement in turn. It holds only the most recently built child and is
        // not read after the loop.
        Element element = null;
        Collection<Agreement> agreementCollection;

        // Get all the agreements of the given type
        agreementCollection = AgreementsApi.getInstance().getAllAgreementsByType(type);
        // Create an element for each agreement and add it to the root element
        for (Agreement agreement : agreementCollection) {
            // Each agreement becomes a complete AGREEMENT subtree before it is attached. An empty
            // collection leaves rootElement unchanged, and the same root is returned so that two
            // calls can share it, as getAllAgreementsProfile() does.
            element = createAgreementsElement(agreement);
            rootElement.add(element);
        }

        // Returns the element that was passed in, not a new one.
        return rootElement;
    }

    /**
     * Export an agreement by the given name.
     * 
     * @param name
     *            The agreement name.
     * @return Root element.
     * @throws B2BiException
     *             If no agreement with the given name exists.
     */
    public Element getAllAgreementsProfile(final String name) throws B2BiException {

        // The name must match an existing agreement. A null result becomes a B2BiException before
        // any XML is built, so callers never receive an empty root for an unknown name.
        Agreement agreement = AgreementsApi.getInstance().getAgreementByName(name);
        if (agreement == null) {
            throw new B2BiException("No agreement with name: " + name + " could be found");
        }

        // The single agreement is wrapped in the same AGREEMENTS_PROFILE root as a full export, so
        // importAgreementsProfile can read the output unchanged.
        Element rootElement = createRootElement();
        Element agreementElement = createAgreementsElement(agreement);
        rootElement.add(agreementElement);
        return rootElement;
    }

    /**
     * Create an element for the given agreement.
     * 
     * @param agreement
     *            Agreement for which this element is to be created.
     * @return The UAgreements Element.
     */
    public Element createAgreementsElement(final Agreement agreement) {

        // Children are appended in a fixed order: name, standard, type and enabled attributes,
        // then sender, receiver, the attribute template, and last the AGREEMENT_STANDARD subtree.
        // This is the shape importAgreement expects.
        Element agreementElement = util.createAgreementsElement(ProfileConstant.AGREEMENT);
        addCommonAgreementsElements(agreement, agreementElement);
        addAgreementStandard(agreement, agreementElement);
        return agreementElement;
    }

    /**
     * Create an element for the given agreement name.
     * 
     * @param agreementName
     *            The agreement name.
     * @return The UAgreements Element.
     */
    public Element createAgreementsElement(final String agreementName) {
        // Looks the agreement up by name and hands the result straight to the Agreement overload.
        // Unlike getAllAgreementsProfile(String), this method does not check the lookup result
        // itself.
        Agreement agreement = AgreementsApi.getInstance().getAgreementByName(agreementName);

        return createAgreementsElement(agreement);
    }

    /**
     * Add the common agreement information (attributes, sender, receiver and
     * agreement attribute values) to the given UAgreement element.
     * 
     * @param agreement
     *            The agreement for which this information is to be exported.
     * @param agreementElement
     *            The parent UAgreement element.
     * @return The given agreement.
     */
    private Agreement addCommonAgreementsElements(final Agreement agreement, final Element agreementElement) {

        // On import, importAgreement reads this name attribute to find an existing agreement, and
        // createCommonAgreementsAttributes reads it to construct the new one.
        agreementElement.addAttribute(ProfileConstant.NAME_ELEMENT.getValue(), agreement.getName());

        // The same attribute constant also marks the standard on the AGREEMENT_STANDARD element.
        // Import reads this copy on the agreement element when it constructs the Agreement.
        agreementElement.addAttribute(ProfileConstant.AGREEMENT_STANDARD_OBJECT.getValue(), agreement.getStandard());
        agreementElement.addAttribute(ProfileConstant.TYPE_ELEMENT.getValue(), agreement.getType());
        // Written as "true" or "false". createCommonAgreementsAttributes disables the agreement
        // only when the text is exactly "false", so a missing attribute imports as enabled.
        agreementElement.addAttribute(ProfileConstant.ENABLED_ELEMENT.getValue(), String.valueOf(agreement.isEnabled()));

        // Sender
        Element agreementSenderElement = util.createAgreementsElement(ProfileConstant.AGREEMENT_SENDER);
        // Records whether any sender is accepted. On import, createCommonAgreementsAttributes does
        // not read this attribute; it treats blank sender text as "[ANY]", which is why the text
        // is left empty in that case.
        agreementSenderElement.addAttribute(ProfileConstant.AGREEMENT_ANY_PARTNER.getValue(), agreement.isUseAnySender() ? "true" : "false");
        // Empty when any sender is accepted, otherwise the sender name. Import reads this text
        // back and resolves a party from it.
        agreementSenderElement.addText(agreement.isUseAnySender() ? "" : agreement.getSender());
        // Written only when a sender messaging id exists. Import passes the attribute value to the
        // party's MessagingIdExtension for a lookup by name.
        if (null != agreement.getSenderMessagingId()) {
            agreementSenderElement.addAttribute(ProfileConstant.AGREEMENT_SENDER_MSG_ID.getValue(), agreement.getSenderMessagingId().getName());
        }
        // The sender element is attached before the receiver element, though import finds each one
        // by name rather than by position.
        agreementElement.add(agreementSenderElement);

        // Receiver
        Element agreementReceiverElement = util.createAgreementsElement(ProfileConstant.AGREEMENT_RECEIVER);
        // Same rule as for the sender: when any receiver is accepted, the text is empty and import
        // maps blank text to "[ANY]".
        agreementReceiverElement.addAttribute(ProfileConstant.AGREEMENT_ANY_PARTNER.getValue(), agreement.isUseAnyReceiver() ? "true" : "false");
        agreementReceiverElement.addText(agreement.isUseAnyReceiver() ? "" : agreement.getReceiver());
        // The receiver messaging id is written only when present, to mirror the sender handling.
        if (null != agreement.getReceiverMessagingId()) {
            agreementReceiverElement.addAttribute(ProfileConstant.AGREEMENT_RECEIVER_MSG_ID.getValue(), agreement.getReceiverMessagingId().getName());
        }
        // Once the sender and receiver are attached, the attribute values follow as the last
        // common child.
        agreementElement.add(agreementReceiverElement);

        // Add agreement properties
        addAgreementAttributes(agreement, agreementElement);

        // The caller ignores this return value. It is the same agreement that was passed in.
        return agreement;
    }

    /**
     * Add the agreement's attribute values as a child element of the given UAgreement element.
     * 
     * @param agreement
     *            The agreement for which this information is to be exported.
     * @param agreementElement
     *            The parent UAgreement element.
     */
    private void addAgreementAttributes(final Agreement agreement, final Element agreementElement) {

        // Adding the properties for the agreement.
        String nameElement = "DefaultAgreementAttributeTemplate";
        // The fixed template name selects which attribute template util exports. On import,
        // importAgreementAttributes reads these values back from the agreement element through
        // util.getAttributesValueList.
        agreementElement.add(util.createAttributesValueElement(nameElement, agreement));
    }

    /**
     * Add the agreement standard element, with its common, standard specific,
     * document and grouping fields, to the given UAgreement element.
     * 
     * @param agreement
     *            The agreement for which this information is to be exported.
     * @param agreementElement
     *            The parent UAgreement element.
     */
    private void addAgreementStandard(final Agreement agreement, final Element agreementElement) {
        // The standard object carries both the shared fields and the standard-specific subclass
        // fields. buildAgreementStandard casts it according to its standard string.
        AgreementStandard agreementStandard = agreement.getAgreementStandard();

        // Add general properties that are always the same for any standard
        // type.
        Element agreementStandardElement = util.createAgreementsElement(ProfileConstant.AGREEMENT_STANDARD);
        // The common community fields are written first so they come before the standard-specific
        // fields. After those come the document agreements and then the grouping agreements.
        addAgreementStandardCommon(agreementStandard, agreementStandardElement);

        // Determine the standard of the agreement.
        buildAgreementStandard(agreementStandard, agreementStandardElement);

        // Add the fields for the document and grouping
        addDocumentAgreement(agreement, agreementStandard, agreementStandardElement);
        // Grouping agreements come after document agreements. On import, importDocumentAgreements
        // also runs before importGroupingAgreements.
        addGroupingAgreement(agreement, agreementStandard, agreementStandardElement);

        // The standard subtree is attached to the agreement only after all of its children have
        // been added.
        agreementElement.add(agreementStandardElement);
    }

    /**
     * Add the properties which are applicable for all standards to the
     * agreement standard element.
     * 
     * @param agreementStandard
     *            The agreement standard for which this information is to be exported.
     * @param agreementStandardElement
     *            The agreement standard element.
     */
    private void addAgreementStandardCommon(final AgreementStandard agreementStandard, final Element agreementStandardElement) {

        // Writes the standard string and name as attributes. createStandard reads both back and
        // calls setStandard before setAgreementStandard switches on it.
        agreementStandardElement.addAttribute(ProfileConstant.AGREEMENT_STANDARD_OBJECT.getValue(), agreementStandard.getStandard());
        agreementStandardElement.addAttribute(ProfileConstant.AGREEMENT_STANDARD_NAME.getValue(), agreementStandard.getName());

        // Writes the community party name, or an empty string when no community is set.
        // addCommunity on import returns early on blank text, so an empty value round-trips as no
        // community.
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.COMMUNITY, agreementStandard.getCommunity() != null ? agreementStandard
                .getCommunity().getPartyName() : ""));

        // Writes the routing id text, or an empty string when absent. addRoutingId on import skips
        // blank values, so an absent id stays absent.
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.COMMUNITY_ROUTING_ID, agreementStandard.getCommunityRoutingId() != null ? agreementStandard.getCommunityRoutingId()
                .getId() : ""));
    }

    /**
     * Dispatches on the exact, case-sensitive standard string. Each helper casts the standard to
     * its subclass, so the string and the runtime class must agree or a ClassCastException
     * follows. An unknown string is logged and leaves only the common fields.
     */
    private void buildAgreementStandard(final AgreementStandard agreementStandard, final Element agreementStandardElement) {
        switch (agreementStandard.getStandard()) {
            case "EDIFACT":
                exportEdifactAgreement(agreementStandard, agreementStandardElement);
                break;
            case "X12":
                exportX12Agreement(agreementStandard, agreementStandardElement);
                break;
            case "XML":
                exportXmlAgreement(agreementStandard, agreementStandardElement);
                break;
            case "INHOUSE":
                exportInHouseAgreement(agreementStandard, agreementStandardElement);
                break;
            case "IDOC":
                exportIdocAgreement(agreementStandard, agreementStandardElement);
                break;
            case "VDA":
                exportVdaAgreement(agreementStandard, agreementStandardElement);
                break;
            case "TRADACOMS":
                exportTradacomsAgreement(agreementStandard, agreementStandardElement);
                break;
            case "HL7v2":
                exportHL7Agreement(agreementStandard, agreementStandardElement);
                break;
            case "NACHA":
                exportNachaAgreement(agreementStandard, agreementStandardElement);
                break;
            default:
                // This case is logged at warn level rather than thrown, so export of the remaining
                // agreements continues.
                logger.warn("Unhandled agreement standard type " + "[" + agreementStandard.getStandard() + "]");
                break;
        }
    }

    /**
     * Writes the EDIFACT fields in three groups: identification, outbound and inbound. On import,
     * setAgreementStandard reads them through setEdifactIdentificationParams,
     * setEdifactInboundParams and setEdifactOutboundParams, each locating its fields by element
     * name.
     */
    private void exportEdifactAgreement(final AgreementStandard agreementStandard, final Element agreementStandardElement) {
        EdifactAgreement edifactAgreement = (EdifactAgreement) agreementStandard;

        addEdifactAgreementIdentificationElements(edifactAgreement, agreementStandardElement);
        addEdifactAgreementOutboundElements(edifactAgreement, agreementStandardElement);
        addEdifactAgreementInboundElements(edifactAgreement, agreementStandardElement);
    }

    /**
     * Each flag is written as "true" or "false". setEdifactIdentificationParams sets a flag only
     * when the text is exactly "true", so a missing element imports as false.
     */
    private void addEdifactAgreementIdentificationElements(final EdifactAgreement edifactAgreement, final Element agreementStandardElement) {

        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_PARTNER_ID_SENDER, String.valueOf(edifactAgreement.isUsePartnerIdSender())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_PARTNER_ID_RECEIVER, String.valueOf(edifactAgreement.isUsePartnerIdReceiver())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_ID_CODE_QUALIFIER_SENDER, String.valueOf(edifactAgreement.isUseIdCodeQualifierSender())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_ID_CODE_QUALIFIER_RECEIVER, String.valueOf(edifactAgreement.isUseIdCodeQualifierReceiver())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_PARTNER_ID_INTERNAL_ID_SENDER, String.valueOf(edifactAgreement.isUsePartnerIdInternalIdSender())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_PARTNER_ID_INTERNAL_ID_RECEIVER, String.valueOf(edifactAgreement
                .isUsePartnerIdInternalIdReceiver())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_PARTNER_ID_INTERNAL_SUB_ID_SENDER, String.valueOf(edifactAgreement
                .isUsePartnerIdInternalSubIdSender())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_PARTNER_ID_INTERNAL_SUB_ID_RECEIVER, String.valueOf(edifactAgreement
                .isUsePartnerIdInternalSubIdReceiver())));
        // Unlike the flags above, this passes the boolean value itself rather than String.valueOf,
        // so a different createAgreementsElement overload of util builds the element.
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_VERSION, edifactAgreement.isUseSyntaxVersion()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.VERSION, edifactAgreement.getVersion()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.VERSION_GROUP, edifactAgreement.getVersionGroup()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_SYNTAX_IDENTIFIER, edifactAgreement.isUseSyntaxIdentifier()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.SYNTAX_IDENTIFIER, edifactAgreement.getSyntaxIdentifier()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_APP_REF, edifactAgreement.isUseApplicationReference()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.APP_REF, edifactAgreement.getAppRef()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_COMMUNICATIONS_AGREEMENT_ID, edifactAgreement.isUseCommunicationAgreementId()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.COMMUNICATIONS_AGREEMENT_ID, edifactAgreement.getCommunicationsAgreementId()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_TEST_INDICATOR, edifactAgreement.isUseTestIndicator()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.TEST_INDICATOR, edifactAgreement.getTestIndicator()));
    }

    /**
     * setEdifactOutboundParams reads these elements back. When an element is missing, most of its
     * boolean flags import as true because that method tests with !"false".
     */
    private void addEdifactAgreementOutboundElements(final EdifactAgreement edifactAgreement, final Element agreementStandardElement) {

        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.CONTROL_REFERENCE, edifactAgreement.getControlReference()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.DOCUMENT_CONTROL_NUMBER, edifactAgreement.getDocumentControlNumber()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_DEFAULT_SYNTAX, edifactAgreement.isUseDefaultSyntax()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.FORCE_GENERATION_UNA, edifactAgreement.isForceGenerateUNA()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.REQUEST_ACKS, edifactAgreement.isRequestAcks()));

        // The ack timeout is written only when acks are requested, and setEdifactOutboundParams
        // reads it only when the imported request-acks flag is on.
        if (edifactAgreement.isRequestAcks()) {
            agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.ACK_TIMEOUT, edifactAgreement.getAckTimeout()));
        }

        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.ACCEPT_GROUPS, edifactAgreement.isAcceptgroups()));

        // Group timeout and group timeout action exist only while groups are accepted. Import
        // reads them under the same condition.
        if (edifactAgreement.isAcceptgroups()) {
            agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.GROUP_TIMEOUT, edifactAgreement.getGroupTimeout()));
            agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.GROUP_TIMEOUT_ACTION, (edifactAgreement.getGroupTimeoutAction())));
        }

        // Import reads this value with getChildElementIntValue and a default of 0, so a missing
        // element becomes zero.
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.MAX_NUMB_DOCS, edifactAgreement.getMaxNumbDocs()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.ENVELOPE_TIMEOUT, edifactAgreement.getEnvelopeTimeout()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.RECIPIENT_REF_PASSWORD, edifactAgreement.getRecipientRefPassword()));
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.RECIPIENT_REF_PASSWORD_QUALIFIER, edifactAgreement.getRecipientRefPasswordQualifier()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.PROCESSING_PRIORITY_CODE, edifactAgreement.getProcessingPriorityCode()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.SERVICE_CODE_DIR_NUMBER, edifactAgreement.getServiceCodeDirNumber()));
        // The character encoding is exported in its string form, and import hands that string back
        // through setCharEncodingCoded.
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.CHAR_ENCODING_CODED, edifactAgreement.getCharEncodingCodedAsString()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.COMPONENT_ELEMENT_SEPERATOR, edifactAgreement.getComponentElementSeperator()));

        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.ELEMENT_SEPERATOR, edifactAgreement.getElementSeperator()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.DECIMAL_MARK, edifactAgreement.getDecimalMark()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.RELEASE_CHAR, edifactAgreement.getReleaseChar()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.SEGMENT_SEPERATOR, edifactAgreement.getSegmentSeperator()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.REPEATING_ELEMENT_SEPERATOR, edifactAgreement.getRepeatingElementSeperator()));
    }

    /**
     * The bypass flag is stored as an attribute of the standard element, not as a child.
     * setEdifactInboundParams reads it with getAttributeBoolValue and a default of false.
     */
    private void addEdifactAgreementInboundElements(final EdifactAgreement edifactAgreement, final Element agreementStandardElement) {

        agreementStandardElement.addAttribute(ProfileConstant.BYPASS_EDI_PROCESSING.getValue(), String.valueOf(edifactAgreement.isBypassEdiProcessing()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.GENERATE_ACK_RULE, edifactAgreement.getGenerateAckRule()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.GENERATE_ACK_TYPE, edifactAgreement.getGenerateAckType()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.NEXT_SEQ_INTERCHANGE_CONTROL, edifactAgreement.getNextInterchangeControl()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.NEXT_SEQ_GROUP_CONTORL, edifactAgreement.getNextGroupControl()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.REJECTION_RULE, edifactAgreement.getRejectionRule()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.CUSTOM_REJECTION_TYPES, edifactAgreement.getCustomRejectionTypes()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.SEQ_CONTROL_NUMBS, edifactAgreement.isSeqCheckControlNumbs()));
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.SEQ_GROUP_CONTROL_NUMBS, edifactAgreement.isSeqCheckGroupControlNumbs()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.GROUP_ACTION, edifactAgreement.getGroupingAction()));

        // The out-of-sequence action is written only when either sequence check is on.
        // setEdifactInboundParams reads it under the same either-flag condition.
        if (edifactAgreement.isSeqCheckControlNumbs() || edifactAgreement.isSeqCheckGroupControlNumbs()) {
            agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.OUT_OF_SEQUENCE_ACTION, edifactAgreement.getOutOfSeqAction()));
        }

        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.DUPE_CONTROL_NUMBS, edifactAgreement.isDupCheckControlNumbs()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.DUPE_GROUP_CONTROL_NUMBS, edifactAgreement.isDupCheckGroupControlNumbs()));

        // The duplicate action is written only when either duplicate check is enabled. Import
        // mirrors this with the raw flag texts.
        if (edifactAgreement.isDupCheckControlNumbs() || edifactAgreement.isDupCheckGroupControlNumbs()) {
            agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.DUP_ACTION, edifactAgreement.getDupAction()));
        }

        // The document service is written by name and only when set. On import a non-blank name is
        // resolved through DocumentServiceApi and also sets useDocumentService to true.
        if (null != edifactAgreement.getDocumentService()) {
            agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.MESSAGING_DOCUMENT_SERVICE_FOR_ACK_PROC, edifactAgreement.getDocumentService()
                    .getName()));
        }

        // Writes the name of the outbound agreement used to envelope acks, or an empty string.
        // setEdifactInboundParams skips blank text, so the reference stays unset.
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_OB_AGREEMENT,
                        edifactAgreement.getOutboundAgreementForAckEnvelope() != null ? edifactAgreement.getOutboundAgreementForAckEnvelope().getName() : ""));

        // The ack delivery exchange is written by friendly name, and import resolves it with
        // getExchangePointByFriendlyName.
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_DELIV_EXCHANGE,
                edifactAgreement.getAckDeliveryExchange() != null ? edifactAgreement.getAckDeliveryExchange().getFriendlyName() : ""));

        // The transport receiver elements are written last in the EDIFACT standard element.
        addTransportReceiverElements(edifactAgreement, agreementStandardElement);
    }

    /**
     * The override flag is always written. The party name and routing id follow only when the
     * override is on, with empty strings for unset values, which matches the early return in the
     * EDIFACT addTransportReceiverSettings on import.
     */
    private void addTransportReceiverElements(final EdifactAgreement edifact, final Element agreementStandardElement) {
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.OVERRIDE_TRANSPORT_RECEIVER, String.valueOf(edifact.isOverrideAckTransportReceiver())));

        if (!edifact.isOverrideAckTransportReceiver()) {
            return;
        }

        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.TRANSPORT_RECEIVER,
                edifact.getAckTransportReceiver() == null ? "" : edifact.getAckTransportReceiver().getPartyName()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.TRANSPORT_RECEIVER_ROUTING_ID,
                edifact.getAckTransportReceiverRoutingId() == null ? "" : edifact.getAckTransportReceiverRoutingId().getId()));
    }

    /**
     * Writes the HL7 fields in three groups: identification, outbound and inbound. On import,
     * setHL7IdentificationParams, setHL7InboundParams and setHL7OutboundParams read them back in
     * the order identification, inbound, outbound.
     */
    private void exportHL7Agreement(final AgreementStandard agreementStandard, final Element agreementStandardElement) {
        HL7Agreement hl7Agreement = (HL7Agreement) agreementStandard;

        addHL7AgreementIdentificationElements(hl7Agreement, agreementStandardElement);
        addHL7AgreementOutboundElements(hl7Agreement, agreementStandardElement);
        addHL7AgreementInboundElements(hl7Agreement, agreementStandardElement);
    }


    /**
     * Helper method to add HL7 Agreement Identification elements
     */
    private void addHL7AgreementIdentificationElements(HL7Agreement hl7Element, Element parentElement) {

        // Uses Boolean.valueOf rather than String.valueOf, so the util overload that takes an
        // object receives each flag. Import sets a flag only when the text equals "true".
        parentElement.add(this.util.createAgreementsElement(HL7_USE_APP_NAMESPACE_ID_SENDER,
                Boolean.valueOf(hl7Element.isUseAppNIDSender())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_APP_NAMESPACE_ID_RECEIVER,
                Boolean.valueOf(hl7Element.isUseAppNIDReceiver())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_APP_UNIVERSAL_ID_SENDER,
                Boolean.valueOf(hl7Element.isUseAppUIDSender())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_APP_UNIVERSAL_ID_RECEIVER,
                Boolean.valueOf(hl7Element.isUseAppUIDReceiver())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_APP_UNIVERSAL_ID_TYPE_SENDER,
                Boolean.valueOf(hl7Element.isUseAppUIDTypeSender())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_APP_UNIVERSAL_ID_TYPE_RECEIVER,
                Boolean.valueOf(hl7Element.isUseAppUIDTypeReceiver())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_FAC_NAMESPACE_ID_SENDER,
                Boolean.valueOf(hl7Element.isUseFacNIDSender())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_FAC_NAMESPACE_ID_RECEIVER,
                Boolean.valueOf(hl7Element.isUseFacNIDReceiver())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_FAC_UNIVERSAL_ID_SENDER,
                Boolean.valueOf(hl7Element.isUseFacUIDSender())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_FAC_UNIVERSAL_ID_RECEIVER,
                Boolean.valueOf(hl7Element.isUseFacUIDReceiver())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_FAC_UNIVERSAL_ID_TYPE_SENDER,
                Boolean.valueOf(hl7Element.isUseFacUIDTypeSender())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_FAC_UNIVERSAL_ID_TYPE_RECEIVER,
                Boolean.valueOf(hl7Element.isUseFacUIDTypeReceiver())));
        // Writes processing id, processing mode and character set as plain values.
        // setHL7IdentificationParams reads each of them trimmed.
        parentElement.add(this.util.createAgreementsElement(HL7_PROCESSING_ID, hl7Element.getProcessingID()));
        parentElement.add(this.util.createAgreementsElement(HL7_PROCESSING_MODE, hl7Element.getProcessingMode()));
        parentElement.add(this.util.createAgreementsElement(HL7_CHAR_SET, hl7Element.getCharacterSet()));

    }


    /**
     * Helper method to add HL7 Outbound Agreement elements
     */
    private void addHL7AgreementOutboundElements(HL7Agreement hl7Element, Element parentElement) {

        // setHL7OutboundParams reads this flag with !"false", so a missing element imports as
        // true.
        parentElement.add(this.util.createAgreementsElement(HL7_USE_ACCEPT_ACKNOWLEDGEMENT,
                Boolean.valueOf(hl7Element.isUseAcceptAck())));
        // The ack timeout is written only when accept acks are used, and import reads it under the
        // same flag.
        if (hl7Element.isUseAcceptAck()) {
            parentElement.add(this.util.createAgreementsElement(HL7_ACK_TIMEOUT, hl7Element.getAckTimeout()));
        }
        parentElement.add(this.util.createAgreementsElement(HL7_SECURITY, hl7Element.getSecurity()));
        parentElement.add(this.util.createAgreementsElement(HL7_ALLOW_NON_DEFAULT_SEPARATOR,
                Boolean.valueOf(hl7Element.isAllowNonDefaultSeparators())));
        parentElement.add(this.util.createAgreementsElement(HL7_FIELD_SEPARATOR,
                hl7Element.getFieldSeparator()));
        parentElement.add(this.util.createAgreementsElement(HL7_COMPONENT_SEPARATOR,
                hl7Element.getComponentSeparator()));
        parentElement.add(this.util.createAgreementsElement(HL7_REPETITION_CHARACTER,
                hl7Element.getRepetitionCharacter()));
        parentElement.add(this.util.createAgreementsElement(HL7_ESCAPE_CHARACTER,
                hl7Element.getEscapeCharacter()));
        parentElement.add(this.util.createAgreementsElement(HL7_SUB_COMPONENT_SEPARATOR,
                hl7Element.getSubComponentSeparator()));
        // The message control id is written as text. setHL7InboundParams substitutes a fixed
        // default pattern when the text it reads is blank.
        parentElement.add(this.util.createAgreementsElement(HL7_MESSAGE_CONTROL_ID,
                hl7Element.getMessageCtrlID()));
        parentElement.add(this.util.createAgreementsElement(HL7_SEQUENCE_NUMBER_GENERATOR,
                hl7Element.getSeqNumGenerator()));
        parentElement.add(this.util.createAgreementsElement(HL7_APP_ACKNOWLEDGEMENT,
                hl7Element.getAppAcknowledgement()));
        parentElement.add(this.util.createAgreementsElement(HL7_COUNTRY_CODE,
                hl7Element.getCountryCode()));
    }

    /**
     * Helper method to add HL7 Inbound Agreement elements
     */
    private void addHL7AgreementInboundElements(HL7Agreement hl7Element, Element parentElement) {

        // The message control id and app acknowledgement elements are added again by this inbound
        // helper, in addition to the copies written by the outbound helper.
        parentElement.add(this.util.createAgreementsElement(HL7_MESSAGE_CONTROL_ID,
                hl7Element.getMessageCtrlID()));
        parentElement.add(this.util.createAgreementsElement(HL7_APP_ACKNOWLEDGEMENT,
                hl7Element.getAppAcknowledgement()));
        parentElement.add(this.util.createAgreementsElement(HL7_REJECTION_RULE,
                hl7Element.getRejectionRule()));
        parentElement.add(this.util.createAgreementsElement(HL7_CUSTOM_REJECTION_TYPES,
                hl7Element.getCustomRejectionTypes()));
        parentElement.add(this.util.createAgreementsElement(HL7_SEQUENCE_CHECK_ON_SEQUENCE_NUMBER,
                Boolean.valueOf(hl7Element.isSeqCheckOnSeqNum())));

        // The out-of-sequence action, duplicate action and next expected sequence number are
        // written only while the sequence-number check is on. Import reads all three only when its
        // own flag is on.
        if (hl7Element.isSeqCheckOnSeqNum()) {
            parentElement.add(this.util.createAgreementsElement(HL7_OUT_OF_SEQUENCE_ACTION,
                    hl7Element.getOutOfSeqAction()));
            parentElement.add(this.util.createAgreementsElement(HL7_DUP_ACTION,
                    hl7Element.getDupAction()));
            // The number is boxed with Integer.valueOf. setHL7InboundParams parses it back with
            // Integer.parseInt, so anything non-numeric fails that agreement's import.
            parentElement.add(this.util.createAgreementsElement(HL7_NEXT_EXPECTED_SEQUENCE_NUMBER,
                    Integer.valueOf(hl7Element.getNextExpectedSeqNum())));
        }
        // The document service name is written only when a service is set, as in the EDIFACT and
        // X12 helpers.
        if (null != hl7Element.getDocumentService()) {
            parentElement.add(this.util.createAgreementsElement(MESSAGING_DOCUMENT_SERVICE_FOR_ACK_PROC,
                    hl7Element.getDocumentService().getName()));
        }
        parentElement.add(this.util.createAgreementsElement(AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_OB_AGREEMENT,
                hl7Element.getOutboundAgreementForAckEnvelope() != null ? hl7Element.getOutboundAgreementForAckEnvelope().getName() : ""));
        parentElement.add(this.util.createAgreementsElement(AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_DELIV_EXCHANGE,
                hl7Element.getAckDeliveryExchange() != null ? hl7Element.getAckDeliveryExchange().getFriendlyName() : ""));
        // Resolves to the HL7Agreement overload of addTransportReceiverElements.
        addTransportReceiverElements(hl7Element, parentElement);
    }

    /**
     * Same pattern as the EDIFACT version: the override flag is always written, and the receiver
     * party name and routing id follow only when the override is on.
     */
    public void addTransportReceiverElements(HL7Agreement hl7, Element elem) {
        elem.add(this.util.createAgreementsElement(
                ProfileConstant.OVERRIDE_TRANSPORT_RECEIVER, String.valueOf(hl7.isOverrideAckTransportReceiver())));

        if (!hl7.isOverrideAckTransportReceiver()) {
            return;
        }
        elem.add(this.util.createAgreementsElement(TRANSPORT_RECEIVER, hl7.getAckTransportReceiver() == null ? "" : hl7.getAckTransportReceiver().getPartyName()));
        elem.add(this.util.createAgreementsElement(TRANSPORT_RECEIVER_ROUTING_ID, hl7.getAckTransportReceiverRoutingId() == null ? "" : hl7.getAckTransportReceiverRoutingId().getId()));
    }

    /**
     * Helper method to export the given X12Agreement
     */
    private void exportX12Agreement(AgreementStandard as, Element standardElement) {
        // This cast succeeds only when the standard string was "X12" and the object really is an
        // X12Agreement, which buildAgreementStandard relies on.
        X12Agreement x12Element = (X12Agreement) as;

        /* Export Identification element */
        addX12AgreementIdentificationElements(x12Element, standardElement);

        /* Export Outbound element */
        addX12AgreementOutboundElements(x12Element, standardElement);

        /* Export Inbound element */
        addX12AgreementInboundElements(x12Element, standardElement);
    }

    /**
     * Helper method to add X12 Agreement Identification elements
     */
    private void addX12AgreementIdentificationElements(X12Agreement x12Element, Element standardElement) {
        /* gs only mode attribute */
        standardElement.addAttribute(GS_ONLY_MODE_ATT.getValue(),
                String.valueOf(x12Element.isGsOnlyMode()));
        // The GS-only attribute added just above drives both the outbound and inbound helpers.
        // Import reads it with getAttributeBoolValue and a default of false, so a missing
        // attribute means full interchange mode.
        standardElement.add(this.util.createAgreementsElement(USE_INTERCHANGE_SENDER_ID_QUALIFIER,
                String.valueOf(x12Element.isUseInterchangeSenderIdQualifier())));
        standardElement.add(this.util.createAgreementsElement(USE_INTERCHANGE_RECEIVER_ID_QUALIFIER,
                String.valueOf(x12Element.isUseInterchangeReceiverIdQualifier())));
        standardElement.add(this.util.createAgreementsElement(USE_INTERCHANGE_SENDER_ID,
                String.valueOf(x12Element.isUseInterchangeSenderId())));
        standardElement.add(this.util.createAgreementsElement(USE_INTERCHANGE_RECEIVER_ID,
                String.valueOf(x12Element.isUseInterchangeReceiverId())));
        // The use flag goes through Boolean.valueOf, but setX12InboundParams compares the text
        // with equalsIgnoreCase, so "TRUE" also imports as true.
        standardElement.add(this.util.createAgreementsElement(X12_USE_TEST_INDICATOR, Boolean.valueOf(x12Element.isUseX12TestIndicator())));
        standardElement.add(this.util.createAgreementsElement(X12_TEST_INDICATOR, String.valueOf(x12Element.getX12TestIndicator())));
    }


    /**
     * Helper method to add X12 Agreement Outbound elements
     */
    private void addX12AgreementOutboundElements(X12Agreement x12Element, Element standardElement) {
        // In GS-only mode the interchange envelope fields (auth, security, repetition separator,
        // control version and number, TA1 request) are not written. setX12OutboundParams likewise
        // skips reading them when isGsOnlyMode is true.
        if (!x12Element.isGsOnlyMode()) //Element should only be exported if the agreement is not in GS only mode
        {
            standardElement.add(this.util.createAgreementsElement(AUTH_CODE_QUALIFIER, x12Element.getAuthCodeQualifier()));
            standardElement.add(this.util.createAgreementsElement(AUTH_CODE, x12Element.getAuthCode()));
            standardElement.add(this.util.createAgreementsElement(SECURITY_CODE_QUALIFIER, x12Element.getSecurityCodeQualifier()));
            standardElement.add(this.util.createAgreementsElement(SECURITY_CODE, x12Element.getSecurityCode()));
            standardElement.add(this.util.createAgreementsElement(REPETITION_SEPERATOR, x12Element.getRepetitionSeperator()));
            standardElement.add(this.util.createAgreementsElement(INTERCHANGE_CONTROL_VERSION, x12Element.getInterchangeControlVersion()));
            standardElement.add(this.util.createAgreementsElement(INTERCHANGE_CONTROL_NUMBER, x12Element.getInterchangeControlNumber()));
            standardElement.add(this.util.createAgreementsElement(REQUEST_TA1_ACKS, Boolean.valueOf(x12Element.isRequestTa1Acks())));
        }
        // Separators and the envelope settings that follow are written in both modes. Import reads
        // the separators trimmed.
        standardElement.add(this.util.createAgreementsElement(COMPOSITE_ELEMENT_SEPERATOR, x12Element.getCompositeElementSeperator()));
        standardElement.add(this.util.createAgreementsElement(ELEMENT_SEPERATOR, x12Element.getElementSeperator()));
        standardElement.add(this.util.createAgreementsElement(SEGMENT_SEPERATOR, x12Element.getSegmentSeperator()));
        // setX12OutboundParams reads accept-groups with !"false", so a missing element turns group
        // acceptance on.
        standardElement.add(this.util.createAgreementsElement(ACCEPT_GROUPS, Boolean.valueOf(x12Element.isAcceptGroups())));
        // Group timeout fields exist only for accepted groups, mirroring the EDIFACT and NACHA
        // helpers.
        if (x12Element.isAcceptGroups()) {
            standardElement.add(this.util.createAgreementsElement(GROUP_TIMEOUT, x12Element.getGroupTimeout()));
            standardElement.add(this.util.createAgreementsElement(GROUP_TIMEOUT_ACTION, x12Element.getGroupTimeoutAction()));
        }
        // X12 writes the max document count as stored. Import reads it as trimmed text, unlike
        // EDIFACT and NACHA, which use an int with default 0.
        standardElement.add(this.util.createAgreementsElement(MAX_NUMB_DOCS, x12Element.getMaxNumbDocs()));
        standardElement.add(this.util.createAgreementsElement(ENVELOPE_TIMEOUT, x12Element.getEnvelopeTimeout()));
        standardElement.add(this.util.createAgreementsElement(GROUP_ACK_WAIT_TIME, x12Element.getGroupAckWaitTime()));
        standardElement.add(this.util.createAgreementsElement(TRANSACTION_SET_CONTROL_NUMB, x12Element.getTransSetControlNumb()));
        // The 997 request flag is read back on import with getChildElementBoolValue.
        standardElement.add(this.util.createAgreementsElement(REQUEST_997_ACKS, Boolean.valueOf(x12Element.isRequest997Acks())));
    }


    /**
     * Helper method to add X12 Agreement Inbound elements
     */
    private void addX12AgreementInboundElements(X12Agreement x12Element, Element standardElement) {
        // Like EDIFACT, the bypass flag is an attribute of the standard element, not a child
        // element.
        standardElement.addAttribute(BYPASS_EDI_PROCESSING.getValue(), String.valueOf(x12Element.isBypassEdiProcessing()));

        // Writes the ack generation rule and the four ack number and time generators. On import,
        // setX12AckEnveloping substitutes fixed default patterns when any generator text is blank.
        standardElement.add(this.util.createAgreementsElement(GENERATE_ACK_RULE, x12Element.getGenerateAckRule()));
        standardElement.add(this.util.createAgreementsElement(ACK_INTERCHANGE_CONTROL_NUMBER_GENERATOR, x12Element.getAckInterchangeCntrlNumberGenerator()));
        standardElement.add(this.util.createAgreementsElement(ACK_GROUP_TIME_FORMAT, x12Element.getAckGroupTimeFormat()));
        standardElement.add(this.util.createAgreementsElement(ACK_GROUP_CONTROL_NUMBER_GENERATOR, x12Element.getAckGroupCntrlNumberGenerator()));
        standardElement.add(this.util.createAgreementsElement(ACK_TRANS_SET_CONTROL_NUMBER_GENERATOR, x12Element.getAckTransSetCntrlNumberGenerator()));

        // The two branches are exclusive. GS-only mode writes only the inbound composite
        // separator, and full mode writes the interchange control and both interchange-level check
        // flags. setX12InboundParams reads the same split.
        if (x12Element.isGsOnlyMode()) {
            //inbound Composite Element Separator is only exported if the agreement is in GS Only mode
            standardElement.add(this.util.createAgreementsElement(COMPOSITE_ELEMENT_SEPERATOR_INBOUND, x12Element.getInboundCompositeElementSeperator()));
        } else {
            standardElement.add(this.util.createAgreementsElement(NEXT_SEQ_INTERCHANGE_CONTROL, x12Element.getNextInterchangeControl()));
            standardElement.add(this.util.createAgreementsElement(SEQ_CONTROL_NUMBS, Boolean.valueOf(x12Element.isSeqCheckControlNumbs())));
            standardElement.add(this.util.createAgreementsElement(DUPE_CONTROL_NUMBS, Boolean.valueOf(x12Element.isDupCheckControlNumbs())));
        }
        // Group-level control, the rejection settings and the group sequence flag are written in
        // both modes.
        standardElement.add(this.util.createAgreementsElement(NEXT_SEQ_GROUP_CONTORL, x12Element.getNextGroupControl()));
        standardElement.add(this.util.createAgreementsElement(REJECTION_RULE, x12Element.getRejectionRule()));
        standardElement.add(this.util.createAgreementsElement(CUSTOM_REJECTION_TYPES, x12Element.getCustomRejectionTypes()));
        standardElement.add(this.util.createAgreementsElement(SEQ_GROUP_CONTROL_NUMBS, Boolean.valueOf(x12Element.isSeqCheckGroupControlNumbs())));
        // In GS-only mode the interchange sequence flag is whatever the object holds, so the
        // out-of-sequence action may still be written when only the group check is on.
        if (x12Element.isSeqCheckControlNumbs() || x12Element.isSeqCheckGroupControlNumbs()) {
            standardElement.add(this.util.createAgreementsElement(OUT_OF_SEQUENCE_ACTION, x12Element.getOutOfSeqAction()));
        }
        standardElement.add(this.util.createAgreementsElement(DUPE_GROUP_CONTROL_NUMBS, Boolean.valueOf(x12Element.isDupCheckGroupControlNumbs())));
        // The duplicate action follows the same either-flag rule as the out-of-sequence action.
        if (x12Element.isDupCheckControlNumbs() || x12Element.isDupCheckGroupControlNumbs()) {
            standardElement.add(this.util.createAgreementsElement(DUP_ACTION, x12Element.getDupAction()));
        }

        // The document service is written by name and only when present. setX12InboundParams sets
        // useDocumentService to true alongside it.
        if (null != x12Element.getDocumentService()) {
            standardElement.add(this.util.createAgreementsElement(MESSAGING_DOCUMENT_SERVICE_FOR_ACK_PROC,
                    x12Element.getDocumentService().getName()));
        }
        standardElement.add(this.util.createAgreementsElement(AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_OB_AGREEMENT,
                x12Element.getOutboundAgreementForAckEnvelope() != null ? x12Element.getOutboundAgreementForAckEnvelope().getName() : ""));
        standardElement.add(this.util.createAgreementsElement(AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_DELIV_EXCHANGE,
                x12Element.getAckDeliveryExchange() != null ? x12Element.getAckDeliveryExchange().getFriendlyName() : ""));

        // Resolves to the X12Agreement overload, which writes the flag and, only when the override
        // is on, the party name and routing id.
        addTransportReceiverElements(x12Element, standardElement);
    }

    /**
     * Public X12 variant of the transport receiver writer, with the same early return when the
     * override is off.
     */
    public void addTransportReceiverElements(X12Agreement x12, Element elem) {
        elem.add(this.util.createAgreementsElement(
                ProfileConstant.OVERRIDE_TRANSPORT_RECEIVER, String.valueOf(x12.isOverrideAckTransportReceiver())));

        if (!x12.isOverrideAckTransportReceiver()) {
            return;
        }
        elem.add(this.util.createAgreementsElement(TRANSPORT_RECEIVER, x12.getAckTransportReceiver() == null ? "" : x12.getAckTransportReceiver().getPartyName()));
        elem.add(this.util.createAgreementsElement(TRANSPORT_RECEIVER_ROUTING_ID, x12.getAckTransportReceiverRoutingId() == null ? "" : x12.getAckTransportReceiverRoutingId().getId()));
    }

    /**
     * Helper method to export an XML agreement
     */
    private void exportXmlAgreement(AgreementStandard as, Element standardElement) {
        // Writes the identification and test-flag fields as strings. setXMLInboundParams reads the
        // use-test flag with "true".equals, so only exact "true" turns it on.
        XMLAgreement xmlAgreementElement = (XMLAgreement) as;
        standardElement.add(this.util.createAgreementsElement(USE_XML_IDENTIFICATION_SENDER, String.valueOf(xmlAgreementElement.isUseIdentificationSender())));
        standardElement.add(this.util.createAgreementsElement(USE_XML_IDENTIFICATION_RECEIVER, String.valueOf(xmlAgreementElement.isUseIdentificationReceiver())));
        standardElement.add(this.util.createAgreementsElement(XML_USE_TEST_FLAG, String.valueOf(xmlAgreementElement.isUseTestFlag())));
        standardElement.add(this.util.createAgreementsElement(XML_TEST_FLAG, xmlAgreementElement.getTestFlag()));

        // The enveloper is optional. When it is present, the parameter sets are nested inside the
        // enveloper element, and setXMLOutboundParams reads them from that same element.
        ProcessingStep enveloper = xmlAgreementElement.getEnveloper();
        if (enveloper != null) {
            Element enveloperElement =
                    this.util.createAgreementsElement(XML_ENVELOPER, enveloper.getName());
            standardElement.add(enveloperElement);
            // ProfileHelper appends the agreement's parameter sets as children of enveloperElement
            // rather than of the standard element.
            new ProfileHelper().buildParameterSetsElement(
                    false, enveloperElement, ((XMLAgreement) as).getParameterSets());
        }
    }

    /**
     * Has the same shape as the XML export, using the INHOUSE_* constants.
     */
    private void exportInHouseAgreement(AgreementStandard agreementStandard, Element agreementStandardElement) {
        InHouseAgreement inHouseAgreement = (InHouseAgreement) agreementStandard;
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.USE_INHOUSE_IDENTIFICATION_SENDER, String
                        .valueOf(inHouseAgreement.isUseIdentificationSender())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_INHOUSE_IDENTIFICATION_RECEIVER,
                String.valueOf(inHouseAgreement.isUseIdentificationReceiver())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.INHOUSE_USE_TEST_FLAG,
                String.valueOf(inHouseAgreement.isUseTestFlag())));
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.INHOUSE_TEST_FLAG, inHouseAgreement.getTestFlag()));
        // When an enveloper is set, its parameter sets are nested under it, mirroring
        // setInHouseOutboundParams on import.
        ProcessingStep enveloper = ((InHouseAgreement) agreementStandard).getEnveloper();
        if (enveloper != null) {
            Element enveloperElement =
                    util.createAgreementsElement(ProfileConstant.INHOUSE_ENVELOPER, enveloper.getName());
            agreementStandardElement.add(enveloperElement);
            new ProfileHelper().buildParameterSetsElement(false, enveloperElement,
                    ((InHouseAgreement) agreementStandard).getParameterSets());
        }
    }

    /**
     * setIdocIdentificationParams reads the six partner flags with !"false", so missing flags
     * import as true. The test-flag use indicator is read the same way.
     */
    private void exportIdocAgreement(AgreementStandard agreementStandard, Element agreementStandardElement) {
        IdocAgreement idocAgreement = (IdocAgreement) agreementStandard;
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.USE_IDOC_PARTNER_NUMBER_SENDER, String
                        .valueOf(idocAgreement.isUsePartnerNumberSender())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.USE_IDOC_PARTNER_NUMBER_RECEIVER, String
                        .valueOf(idocAgreement.isUsePartnerNumberReceiver())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.USE_IDOC_PARTNER_PORT_SENDER, String
                        .valueOf(idocAgreement.isUsePartnerPortSender())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.USE_IDOC_PARTNER_PORT_RECEIVER, String
                        .valueOf(idocAgreement.isUsePartnerPortReceiver())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.USE_IDOC_PARTNER_TYPE_SENDER, String
                        .valueOf(idocAgreement.isUsePartnerTypeSender())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.USE_IDOC_PARTNER_TYPE_RECEIVER, String
                        .valueOf(idocAgreement.isUsePartnerTypeReceiver())));
        // The EDI version, standard flag and client are read back trimmed by setIdocInboundParams.
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.IDOC_EDI_VERSION, idocAgreement.getEdiVersion()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.IDOC_EDI_STANDARD_FLAG,
                idocAgreement.getEdiStandardFlag()));
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.IDOC_CLIENT, idocAgreement.getClient()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.IDOC_USE_TEST_FLAG, String
                        .valueOf(idocAgreement.isUseTestIndicator())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.IDOC_TEST_FLAG, idocAgreement.getTestIndicator()));
    }

    /**
     * Writes the role, the transmission number generator and the old-number validation flag.
     * setVdaInboundParams always sets useVdaRole to true on import, whatever this export contains.
     */
    private void exportVdaAgreement(AgreementStandard agreementStandard, Element agreementStandardElement) {
        VdaAgreement vdaAgreement = (VdaAgreement) agreementStandard;
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.VDA_ROLE_ATTRIBUTE, vdaAgreement.getRole()));
        // setVdaOutboundParams falls back to a default generator pattern when this text is blank.
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.VDA_TRANSMISSION_NUMBER_GENERATOR,
                vdaAgreement.getTransmissionNumberGenerator()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.VDA_USE_OLD_TRANSMISSION_NUMBER, String
                        .valueOf(vdaAgreement.isValidateTransNumOld())));
    }

    /**
     * Writes four transmission code and name flags followed by six reference and code values. On
     * import these are split between setTradacomsIdentificationParams and
     * setTradacomsOutboundParams.
     */
    private void exportTradacomsAgreement(AgreementStandard agreementStandard, Element agreementStandardElement) {
        TradacomsAgreement tradacomsAgreement = (TradacomsAgreement) agreementStandard;
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_USE_TRANS_CODE_SENDER, String
                        .valueOf(tradacomsAgreement.isUseTransmissionCodeSender())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_USE_TRANS_CODE_RECEIVER, String
                        .valueOf(tradacomsAgreement.isUseTransmissionCodeReceiver())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_USE_TRANS_NAME_SENDER, String
                        .valueOf(tradacomsAgreement.isUseTransmissionNameSender())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_USE_TRANS_NAME_RECEIVER, String
                        .valueOf(tradacomsAgreement.isUseTransmissionNameReceiver())));
        // Import reads each reference value back with getChildElementTextTrim.
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_TRANS_REF, tradacomsAgreement
                        .getTransmissionRef()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_APP_REF, tradacomsAgreement.getApplicationRef()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_SYNTAX_RULE_ID, tradacomsAgreement
                        .getSyntaxRuleId()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_SYNTAX_RULE_VERSION, tradacomsAgreement
                        .getSyntaxRuleVersion()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_SENDER_TRANS_REF, tradacomsAgreement
                        .getSenderTransmissionRef()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_TRANS_PRIORITY_CODE, tradacomsAgreement
                        .getTransmissionPriorityCode()));
    }

    /**
     * Writes the NACHA fields in three groups: identification, outbound and inbound.
     * setAgreementStandard reads them in the order identification, inbound, outbound.
     */
    private void exportNachaAgreement(AgreementStandard agreementStandard, Element agreementStandardElement) {
        NachaAgreement nachaAgreement = (NachaAgreement) agreementStandard;
        addNachaAgreementIdentificationElements(nachaAgreement, agreementStandardElement);
        addNachaAgreementOutboundElements(nachaAgreement, agreementStandardElement);
        addNachaAgreementInboundElements(nachaAgreement, agreementStandardElement);
    }

    /**
     * Each use flag goes through Boolean.valueOf. setNachaIdentificationParams turns a flag on
     * only when the text equals "true".
     */
    private void addNachaAgreementIdentificationElements(NachaAgreement nachaAgreement,
                                                         Element agreementStandardElement) {
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_USE_IMMEDIATE_ID_RECEIVER, Boolean
                        .valueOf(nachaAgreement.isUseImmediateIdReceiver())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_USE_IMMEDIATE_ID_SENDER, Boolean
                        .valueOf(nachaAgreement.isUseImmediateIdSender())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_USE_IMMEDIATE_NAME_RECEIVER, Boolean
                        .valueOf(nachaAgreement.isUseImmediateNameReceiver())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_USE_IMMEDIATE_NAME_SENDER, Boolean
                        .valueOf(nachaAgreement.isUseImmediateNameSender())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_USE_FILE_ID_MODIFIER, Boolean
                        .valueOf(nachaAgreement.isUseFileIdModifier())));
        // The file id modifier and reference code values are written regardless of their use
        // flags.
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_FILE_ID_MODIFIER, nachaAgreement
                        .getFileIdModifier()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_USE_REFERENCE_CODE, Boolean
                        .valueOf(nachaAgreement.isUseReferenceCode())));
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.NACHA_REFERENCE_CODE, nachaAgreement
                        .getReferenceCode()));
    }

    private void addNachaAgreementOutboundElements(NachaAgreement nachaAgreement, Element agreementStandardElement) {
        // The count is boxed with Integer.valueOf. setNachaOutboundParams reads it with
        // getChildElementIntValue and a default of 0.
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.MAX_NUMB_DOCS, Integer
                        .valueOf(nachaAgreement.getMaxNumbDocs())));
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.ENVELOPE_TIMEOUT, nachaAgreement
                        .getEnvelopeTimeout()));
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.NACHA_SCHEDULE_TIME_TO_ENVELOPE,
                        nachaAgreement.getScheduleTimeToEnvelope()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.ACCEPT_GROUPS, Boolean
                        .valueOf(nachaAgreement.isAcceptGroups())));
        // Group timeout fields are written only while groups are accepted. Import reads them under
        // the same flag, which defaults to true when missing.
        if (nachaAgreement.isAcceptGroups()) {
            agreementStandardElement
                    .add(util.createAgreementsElement(ProfileConstant.GROUP_TIMEOUT, nachaAgreement.getGroupTimeout()));
            agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.GROUP_TIMEOUT_ACTION,
                    nachaAgreement.getGroupTimeoutAction()));
        }
        // The trigger message flag is read on import with !"false", so a missing element imports
        // as true.
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.USE_TRIGGER_MESSAGE, Boolean
                        .valueOf(nachaAgreement.isUseTriggerMessage())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_PRIORITY_CODE, nachaAgreement.getPriorityCode()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_FORMAT_CODE, nachaAgreement.getFormatCode()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_COMPANY_NAME, nachaAgreement.getCompanyName()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_STD_ENTRY_CLASS_CODE, nachaAgreement
                        .getStdEntryClassCode()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_COMPANY_ENTRY_DESC, nachaAgreement
                        .getCompanyEntryDescription()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_ORIGINATING_DFI_ID, nachaAgreement
                        .getOriginatingDFIId()));
    }

    /**
     * Writes the file and batch rejection rules and the custom rejection types, which
     * setNachaInboundParams reads back trimmed.
     */
    private void addNachaAgreementInboundElements(NachaAgreement nachaAgreement, Element agreementStandardElement) {
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.NACHA_FILE_REJECTION_RULE, nachaAgreement
                        .getFileRejectionRule()));
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.NACHA_BATCH_REJECTION_RULE, nachaAgreement
                        .getBatchRejectionRule()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.CUSTOM_REJECTION_TYPES, nachaAgreement
                        .getCustomRejectionTypes()));
    }

    /**
     * The GROUPING_AGREEMENTS container is created only when the first grouping agreement appears,
     * so an empty list writes nothing. importGroupingAgreements returns early when the container
     * is absent.
     */
    private void addGroupingAgreement(Agreement agreement, AgreementStandard agreementStandard,
                                      Element agreementStandardElement) {
        Element groupingAgreementsElement = null;
        List<GroupingAgreement> groupingAgreements = agreementStandard.getGroupingAgreements();
        for (GroupingAgreement groupingAgreement : groupingAgreements) {
            // Lazy creation keeps an empty container out of the XML.
            if (groupingAgreementsElement == null) {
                groupingAgreementsElement = util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENTS);
            }
            Element groupingAgreementElement = util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT);
            // The name, standard and type attributes are written for every grouping agreement.
            // Only EDIFACT and X12 agreements get the extra children below.
            groupingAgreementElement.addAttribute(ProfileConstant.NAME.getValue(), groupingAgreement.getName());
            groupingAgreementElement.addAttribute(ProfileConstant.GROUPING_AGREEMENT_STANDARD.getValue(),
                    groupingAgreement.getStandard());
            groupingAgreementElement.addAttribute(ProfileConstant.GROUPING_AGREEMENT_TYPE.getValue(),
                    groupingAgreement.getType());
            // AgreementsApi.testAgreementClass chooses the branch from the agreement and a
            // class-name string. The casts below assume the grouping agreements of such an
            // agreement are EdifactGroupingAgreement objects.
            if (AgreementsApi.getInstance().testAgreementClass(agreement,
                    "class com.elronor.collaboration.agreements.EdifactAgreement")) {
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_FUNC_GROUP_ID,
                                String.valueOf(((EdifactGroupingAgreement) groupingAgreement)
                                        .isUseFunctionalGroupId())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_EDIFACT_FUNC_GROUP_ID,
                                ((EdifactGroupingAgreement) groupingAgreement).getFunctionalGroupId()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_APP_SENDERS_ID,
                                String.valueOf(((EdifactGroupingAgreement) groupingAgreement)
                                        .isUseAppSendersId())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_SENDER_ID,
                                ((EdifactGroupingAgreement) groupingAgreement).getAppSendersId()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_SENDER_ID_CODE_QUAL,
                                String.valueOf(((EdifactGroupingAgreement) groupingAgreement)
                                        .isUseSenderIdCodeQualifier())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_EDIFACT_SENDER_ID_CODE_QUAL,
                                ((EdifactGroupingAgreement) groupingAgreement).getSenderIdCodeQualifier()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_APP_RECIPIENT_ID,
                                String.valueOf(((EdifactGroupingAgreement) groupingAgreement)
                                        .isUseAppRecipientId())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_RECIPIENT_ID,
                                ((EdifactGroupingAgreement) groupingAgreement).getAppRecipientId()));
                groupingAgreementElement.add(
                        util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_RECIPIENT_ID_CODE_QUAL,
                                String.valueOf(((EdifactGroupingAgreement) groupingAgreement)
                                        .isUseRecipientIdCodeQualifier())));
                groupingAgreementElement.add(
                        util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_EDIFACT_RECIPIENT_ID_CODE_QUAL,
                                ((EdifactGroupingAgreement) groupingAgreement).getRecipientIdCodeQualifier()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_REF_NUM,
                                String.valueOf(((EdifactGroupingAgreement) groupingAgreement)
                                        .isUseReferenceNumber())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_EDIFACT_REF_NUMB,
                                ((EdifactGroupingAgreement) groupingAgreement).getReferenceNumber()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_APP_PASSWORD,
                                String.valueOf(((EdifactGroupingAgreement) groupingAgreement)
                                        .isUseAppPassword())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_PASSWORD,
                                ((EdifactGroupingAgreement) groupingAgreement).getAppPassword()));

            } else if (AgreementsApi.getInstance().testAgreementClass(agreement,
                    "class com.elronor.collaboration.agreements.X12Agreement")) {
                // The X12 branch writes use flags and values in pairs. The sender and receiver
                // application codes are written only when a messaging id is present.
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_FUNC_GROUP_ID,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseFunctionalGroupId())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_X12_FUNC_GROUP_ID,
                                (((X12GroupingAgreement) groupingAgreement).getFunctionalGroupId())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_APP_SENDER_CODE,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseAppSenderCode())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_SENDER_APP_ID_OPTION,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseSenderApplicationId())));
                // The sender application code comes from the messaging id's name and is written
                // only when that id is set. importGroupingAgreements reads it as optional.
                if (((X12GroupingAgreement) groupingAgreement).getSenderMessagingId() != null) {
                    groupingAgreementElement
                            .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_X12_APP_SENDER_CODE,
                                    ((X12GroupingAgreement) groupingAgreement).getSenderMessagingId().getName()));
                }
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_CUSTOM_SENDER_APP_ID,
                                ((X12GroupingAgreement) groupingAgreement).getCustomSenderApplicationId()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_APP_RECEIVER_CODE,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseAppReceiverCode())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_RECEIVER_APP_ID_OPTION,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseReceiverApplicationId())));
                // The receiver code follows the same rule, and import reads it as optional as
                // well.
                if (((X12GroupingAgreement) groupingAgreement).getReceiverMessagingId() != null) {
                    groupingAgreementElement.add(
                            util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_X12_APP_RECEIVER_CODE,
                                    ((X12GroupingAgreement) groupingAgreement).getReceiverMessagingId().getName()));
                }
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_CUSTOM_RECEIVER_APP_ID,
                                ((X12GroupingAgreement) groupingAgreement).getCustomReceiverApplicationId()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_FUNC_GROUP_TIME_FORMAT,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseFunctionalGroupTimeFormat())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_X12_FUNC_GROUP_TIME_FORMAT,
                                ((X12GroupingAgreement) groupingAgreement)
                                        .getFunctionalGroupTimeFormat()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_GROUP_CONTROL_NUMBER,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseGroupControlNumber())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_X12_GROUP_CONTROL_NUMBER,
                                ((X12GroupingAgreement) groupingAgreement).getGroupControlNumber()));
                groupingAgreementElement.add(
                        util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_RESPONSIBLE_AGENCY_CODE,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseResponsibleAgencyCode())));
                groupingAgreementElement.add(
                        util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_X12_RESPONSIBLE_AGENCY_CODE,
                                ((X12GroupingAgreement) groupingAgreement).getResponsibleAgencyCode()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_IDENTIFIER_CODE,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseIdentifierCode())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_X12_IDENTIFIER_CODE,
                                ((X12GroupingAgreement) groupingAgreement).getIdentifierCode()));
            }
            // For standards other than EDIFACT and X12, the grouping agreement element carries
            // only its three attributes.
            groupingAgreementsElement.add(groupingAgreementElement);
        }
        // The container is attached only when at least one grouping agreement was written.
        if (groupingAgreementsElement != null) {
            agreementStandardElement.add(groupingAgreementsElement);
        }
    }

   
   /**
    * Unlike grouping agreements, the DOCUMENT_AGREEMENTS container is always added, even when the
    * list is empty. Import simply finds no DOCUMENT_AGREEMENT children in it.
    */
   private void addDocumentAgreement(Agreement agreement, AgreementStandard agreementStandard, Element agreementStandardElement) {
      Element documentAgreementElements = util.createAgreementsElement(DOCUMENT_AGREEMENTS);
      List<DocumentAgreement> documentAgreements = agreementStandard.getDocumentAgreements();
      for (DocumentAgreement documentAgreement : documentAgreements) {
         Element documentAgreementElement = util.createAgreementsElement(DOCUMENT_AGREEMENT);
         // Type, version and enabled are attributes. importDocumentAgreements reads them with
         // attributeValue and passes type and version to the document agreement constructor.
         documentAgreementElement.addAttribute(ProfileConstant.TYPE_ELEMENT.getValue(), documentAgreement.getType());
         documentAgreementElement.addAttribute(ProfileConstant.DOCUMENT_AGREEMENTS_VERSION.getValue(), 
               documentAgreement.getVersion());
         documentAgreementElement.addAttribute(ProfileConstant.ENABLED_ELEMENT.getValue(), 
               String.valueOf(documentAgreement.isEnabled()));
         
         // The document element is written for every document agreement. The document service that
         // follows is written only when set.
         documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_DOCUMENT, 
               documentAgreement.getDocument()));
         // When this element is absent, import looks up a service with whatever text util returns,
         // and importDocumentAgreementsOutput skips all outputs when the resulting service is
         // null.
         if (null != documentAgreement.getDocumentService()) {
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_DOCUMENT_SERVICE, 
                  documentAgreement.getDocumentService().getName()));
         }
         // Only EDIFACT, IDOC, HL7 and NACHA agreements add extra fields. Other standards export
         // the common document fields only, and import constructs a plain DocumentAgreement for
         // them.
         if (AgreementsApi.getInstance().testAgreementClass(agreement, "class com.elronor.collaboration.agreements.EdifactAgreement")) {
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_DETECT_BGM_CONTENT, 
                  String.valueOf(((EdifactDocumentAgreement) documentAgreement).isDetectBGMContent())));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_BGM_DOC_NAME_CODE, 
                  ((EdifactDocumentAgreement) documentAgreement).getBgmDocNameCode()));
         } else if (AgreementsApi.getInstance().testAgreementClass(agreement, "class com.elronor.collaboration.agreements.IdocAgreement")) {
            // Writes three IDOC use-flag and value pairs. importDocumentAgreements reads each flag
            // with !"false".
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_USE_TYPE_EXTENDED, 
                  String.valueOf(((IdocDocumentAgreement) documentAgreement).isUseTypeExtended())));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_TYPE_EXTENDED,
                  ((IdocDocumentAgreement) documentAgreement).getTypeExtended()));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_USE_MESSAGE_TYPE, 
                  String.valueOf(((IdocDocumentAgreement) documentAgreement).isUseMessageType())));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_MESSAGE_TYPE, 
                  ((IdocDocumentAgreement) documentAgreement).getMessageType()));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_USE_EDI_MESSAGE_TYPE, 
                  String.valueOf(((IdocDocumentAgreement) documentAgreement).isUseEdiMessageType())));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_EDI_MESSAGE_TYPE, 
                  ((IdocDocumentAgreement) documentAgreement).getEdiMessageType()));
         } else if (AgreementsApi.getInstance().testAgreementClass(agreement, "class com.elronor.collaboration.agreements.HL7Agreement")) {
            // Writes the HL7 trigger event and message structure pairs, which are also the
            // arguments to the HL7 uniqueness check on import.
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_USE_TRIGGER_EVENT, 
                  String.valueOf(((HL7DocumentAgreement) documentAgreement).isUseTriggerEvent())));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_TRIGGER_EVENT, 
                  ((HL7DocumentAgreement) documentAgreement).getTriggerEvent()));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_USE_MESSAGE_STRUCTURE, 
                  String.valueOf(((HL7DocumentAgreement) documentAgreement).isUseMessageStructure())));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_MESSAGE_STRUCTURE, 
                  ((HL7DocumentAgreement) documentAgreement).getMessageStructure()));
         } else if (AgreementsApi.getInstance().testAgreementClass(agreement, "class com.elronor.collaboration.agreements.NachaAgreement")) {
            // Writes the three NACHA addenda pairs, which are also the arguments to
            // isNachaDocAgreementUnique on import.
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_USE_ADDENDA_TYPE, 
                  String.valueOf(((NachaDocumentAgreement) documentAgreement).isUseAddendaType())));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_ADDENDA_TYPE, 
                  ((NachaDocumentAgreement) documentAgreement).getAddendaType()));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_USE_ADDENDA_VERSION, 
                  String.valueOf(((NachaDocumentAgreement) documentAgreement).isUseAddendaVersion())));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_ADDENDA_VERSION, 
                  ((NachaDocumentAgreement) documentAgreement).getAddendaVersion()));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_USE_ADDENDA_DOCUMENT, 
                  String.valueOf(((NachaDocumentAgreement) documentAgreement).isUseAddendaDocument())));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_ADDENDA_DOCUMENT, 
                  ((NachaDocumentAgreement) documentAgreement).getAddendaDocument()));
         }
         
         //Adding outputs for the agreements
         documentAgreementElements.add(documentAgreementElement);
         // The element is already attached to its container, but dom4j keeps the reference, so
         // outputs and attributes added afterwards still appear in the exported tree.
         addOutputElements(documentAgreement, documentAgreementElement);
         // The attribute template goes after the outputs, and import reads it after the outputs
         // too.
         addAttributeElements(documentAgreement, documentAgreementElement);
      }
      // The container is attached once every document agreement has been added to it.
      agreementStandardElement.add(documentAgreementElements);      
   }
    

   /**
    * The OUTPUTS container is always written. On import, outputs are read only when the document
    * agreement resolved to a non-null document service.
    */
   private void addOutputElements(DocumentAgreement documentAgreement, Element documentAgreementElement) {
      Element outputs = util.createAgreementsElement(OUTPUTS);
      
      for (DocumentAgreementOutput output : documentAgreement.getDocumentAgreementOutputs()) {
         Element outputElement = util.createAgreementsElement(OUTPUT);
         
         // Name, outbound-agreements flag and specify-delivery-exchange flag are written as text.
         // Import reads the two flags with !"false".
         outputElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_OUTPUT_NAME,
               output.getName()));
         outputElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_OUTBOUND_AGREEMENTS,
               String.valueOf(output.isEnableOutboundAgreements())));
         outputElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_OUTPUT_SPECIFY_DE,
               String.valueOf(output.isSpecifyDeliveryExchange())));
         // The delivery exchange is written by friendly name, or an empty string when none is set.
         // Import looks it up with getExchangePointByFriendlyName.
         outputElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_OUTPUT_EXCHANGE_POINT,
               null == output.getDeliveryExchange() ? "" : output.getDeliveryExchange().getFriendlyName()));
         //to export output transport receiver and transport receiver routing id
         addTransportReceiverElements( output, outputElement);   
         
         //to export the enveloping flag and the sender Vda Role Identification
         outputElement.add(util.createAgreementsElement( DOCUMENT_AGREEMENTS_OUTPUT_USE_ENVELOPE,
               Boolean.valueOf(output.isUseEnvelopingProfile()) ));
         // The sender VDA role is written for every output. Import passes it to setRoleIfValid on
         // the new output.
         outputElement.add(util.createAgreementsElement(VDA_ROLE_ATTRIBUTE,
               output.getSenderVdaRole()));

         //adding agreements
         addAgreementList(output, outputElement);
         
         // Each output is attached after its agreement list, so the list ends up nested inside
         // that output.
         outputs.add(outputElement);
      }
      
      //Adding to agreement element
      documentAgreementElement.add(outputs);
   }
  
   // To export output TR and TRID
   private void addTransportReceiverElements(DocumentAgreementOutput output, Element outputElement){
      // The override flag is always written. The transport receiver party name and routing id
      // follow only when the override is on, with empty strings for unset values.
      outputElement.add(util.createAgreementsElement(OVERRIDE_TRANSPORT_RECEIVER,
            String.valueOf(output.isOverrideTransportReceiver())));
      // Stopping early keeps the receiver elements out of the XML, and import reads them only when
      // the flag is true.
      if (!output.isOverrideTransportReceiver()) {
         return;
      }
      outputElement.add(util.createAgreementsElement(TRANSPORT_RECEIVER,
            output.getTransportReceiver()==null? "": output.getTransportReceiver().getPartyName()));
      outputElement.add(util.createAgreementsElement(TRANSPORT_RECEIVER_ROUTING_ID, 
            output.getTransportReceiverRoutingId()==null? "": output.getTransportReceiverRoutingId().getId()));
   }
   
   /**
    * Always writes the agreement-infos container. Import skips an entry whose AGREEMENT name is
    * not found, which includes entries exported without an agreement.
    */
   private void addAgreementList(DocumentAgreementOutput output, Element outputElement) {
      Element agreementListElement =  util.createAgreementsElement(DOCUMENT_AGREEMENTS_OUTPUT_AGREEMENT_INFOS);
      for (AgreementInfo agreementInfo : output.getOutboundAgreements()) {
         Element agreementInfoElement = util.createAgreementsElement(DOCUMENT_AGREEMENTS_OUTPUT_AGREEMENT_INFO);
 
         // The agreement name is written only when the info references an agreement.
         if (agreementInfo.getAgreement() != null) {
            agreementInfoElement.add(util.createAgreementsElement(AGREEMENT, 
                  agreementInfo.getAgreement().getName()));
         }
         // The sender and receiver names are written for every entry. Import reads both and passes
         // them to the AgreementInfo constructor.
         agreementInfoElement.add(util.createAgreementsElement(AGREEMENT_SENDER, 
               agreementInfo.getSenderName()));
         agreementInfoElement.add(util.createAgreementsElement(AGREEMENT_RECEIVER, 
               agreementInfo.getReceiverName()));
         // The transport receiver elements go inside the agreement info element. The AgreementInfo
         // overload of addTransportReceiverElements writes them.
         addTransportReceiverElements (agreementInfo, agreementInfoElement);
         
         //exchange name by the id
         String deliveryExchangeName = null;
         // The exchange name is found by looking the id up through getExchangeNameById, unlike
         // outputs, which use the exchange's friendly name directly. It stays null when no
         // exchange is set.
         if(agreementInfo.getDeliveryExchange() != null){
            deliveryExchangeName=getExchangeNameById( agreementInfo.getDeliveryExchange().getIdAsString());
         }
         
         // The value may be null when no exchange is set or the lookup failed. Import sets a
         // delivery exchange only for a non-blank name that resolves.
         agreementInfoElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_OUTPUT_DELIVERY_EXCHANGE, 
              deliveryExchangeName));
         agreementListElement.add(agreementInfoElement);
      }
      outputElement.add(agreementListElement);
   }

   //Adding transport receiver and transport receive routing id to the agreement info element  
   public void addTransportReceiverElements (AgreementInfo agreementInfo, Element outputElement) 
   {
      // Public AgreementInfo variant. The override flag is always written, and the party name and
      // routing id only when the override is on.
      outputElement.add(util.createAgreementsElement(OVERRIDE_TRANSPORT_RECEIVER,
            String.valueOf(agreementInfo.isOverrideTransportReceiver())));
      if (!agreementInfo.isOverrideTransportReceiver()){
         return;
      }
      outputElement.add(util.createAgreementsElement(TRANSPORT_RECEIVER,
            agreementInfo.getTransportReceiver()==null? "": agreementInfo.getTransportReceiver().getPartyName()));
      outputElement.add(util.createAgreementsElement(TRANSPORT_RECEIVER_ROUTING_ID, 
            agreementInfo.getTransportReceiverRoutingId()==null? "": 
               agreementInfo.getTransportReceiverRoutingId().getId()));
   }
   
   // method for getting name for id 
   private String getExchangeNameById (final String exchangeId) {
      // A blank id returns null without any lookup. An unknown id also returns null, and an
      // ExchangePointManagerException is logged and returns null, so a bad exchange never stops
      // the export.
      if (!StringUtils.isBlank(exchangeId)) {
         try {
            // The exchange is looked up by its id string, not by friendly name.
            final ExchangePoint exchangeOverride = ExchangePointManager.getInstance().getExchangePoint(exchangeId);
            if (exchangeOverride == null) {
               return null;
            }
            return exchangeOverride.getFriendlyName();
         } catch (ExchangePointManagerException e) {
            // The failure is logged with the id and exception, and the method returns null so the
            // export continues.
            logger.warn("failure retrieving exchangeOverride using id [" + exchangeId + "]", e);
            return null;
         }
      }
      return null;  
   }
   
   
   private void addAttributeElements(DocumentAgreement documentAgreement, Element documentAgreementElement) {
      // The template name must match the one importDocumentAgreementsAttribute reads through
      // util.getAttributesValueList.
      documentAgreementElement.add(util.createAttributesValueElement("DefaultDocumentAgreementAttributeTemplate", 
            documentAgreement));
   }
   
   
   /**
    * Every child of the root is treated as an agreement element, whatever its name. Each child
    * gets its own transaction, so one failed agreement does not stop the rest. Only a wrong root
    * name throws to the caller.
    */
   public void importAgreementsProfile(final Element rootElement, ImportExportDetails details, ImportMode importMode)
   throws B2BiException
{
   // Root-name check; the same name is produced by createRootElement on export.
   if (!rootElement.getName().equals(AGREEMENTS_PROFILE.getValue())) {
      throw new B2BiException("XML file does not have the expected format for an agreements profile; " 
            + "expected root element to be [" + AGREEMENTS_PROFILE.getValue() + "] but instead found: " + rootElement.getName());
   }
   
   // The cast is needed because dom4j's elements() returns a raw List.
   for (Element agreementProfile : (java.util.List<Element>) rootElement.elements()) {
      importAgreementProfileTransaction(agreementProfile, details, importMode);
   }
}

/**
 * Single-agreement entry point. Its root must be an AGREEMENT element, as produced by
 * createAgreementsElement, rather than the profile root.
 */
public void importAgreementProfile(final Element rootElement, ImportExportDetails details, ImportMode importMode)
   throws B2BiException
{
   // A wrong root name is the only error this method throws. Errors during import are caught and
   // logged by importAgreementProfileTransaction.
   if (!rootElement.getName().equals(AGREEMENT.getValue())) {
      throw new B2BiException("XML file does not have the expected format for an agreements profile; " 
            + "expected root element to be [" + AGREEMENT.getValue() + "] but instead found: " + rootElement.getName());
   }
   // Uses the same per-agreement transaction wrapper as the whole-profile import.
   importAgreementProfileTransaction(rootElement, details, importMode);
}

/**
 * Wraps importAgreement in a transaction on the current entity manager. Any Throwable, including
 * runtime errors such as NumberFormatException or IllegalArgumentException, is reported through
 * details.warn, the transaction is rolled back if still active, and nothing is rethrown.
 */
private void importAgreementProfileTransaction(final Element rootElement, ImportExportDetails details, 
      ImportMode importMode)
{
   try {
      //New transaction needs to be created for each agreement
      //when importing multiple agreements together
      getEntityManager().getTransaction().begin();
      // All persist, remove and setter work for this one agreement happens inside this
      // transaction.
      importAgreement(rootElement, details, importMode);
      // Commits only when importAgreement returned normally, including the IGNORE case, which
      // changes nothing.
      getEntityManager().getTransaction().commit();
   } catch (Throwable t) {
      //If the agreement import failed then rollback the current transaction
      //and log the error message. No need to abort the whole process, continue
      //with the other agreements.
      details.warn("Error importing agreement.", t);
      // The isActive check avoids calling rollback on a transaction that is no longer active, for
      // example after a failed commit.
      if (getEntityManager().getTransaction().isActive()) {
         getEntityManager().getTransaction().rollback();
      }
   }
}

/**
 * Runs in order: resolve a duplicate by name, build and persist the agreement, build the standard,
 * repoint references, check uniqueness, compute the identification hash, set completion state,
 * then validate messaging ids. An agreement disabled by any step is still imported.
 */
private void importAgreement(final Element agreementProfile, ImportExportDetails details, ImportMode importMode)
   throws B2BiException
{
   // The name attribute is the key used both for duplicate detection and for the new agreement's
   // name.
   String name = agreementProfile.attributeValue(NAME_ELEMENT.getValue());
   // A null result means the name is new, and the import proceeds without removing anything.
   Agreement existingAgreement = AgreementsApi.getInstance().getAgreementByName(name);
   Collection<AgreementInfo> agreementInfos = null;
   if (existingAgreement != null) {
      // In IGNORE mode the existing agreement is kept untouched and nothing from the element is
      // read. The wrapper then commits an empty transaction.
      if (ImportMode.IGNORE.equals(importMode)) {
         details.info("Ignoring Agreement [" + name + "], it already exists.");
         return;
      } else {
         details.info("Found a duplicate agreement, replacing it with the imported one [" + name + "].");
         // The AgreementInfos that reference the old agreement are collected before it is removed.
         // updateReferencingAgreementInfos later points them at the new agreement.
         agreementInfos = AgreementsApi.getAgreementInfosUsingAgreement(existingAgreement);
         // Removing the old agreement happens within the same transaction as the new import, so a
         // later failure rolls back both.
         getEntityManager().remove(existingAgreement);
      }
   }

   // In UPDATE mode this may return an agreement found by name instead of building one from the
   // element.
   Agreement agreement = createCommonAgreementsAttributes(agreementProfile, importMode);
   // The agreement is persisted before its standard is built. importGroupingAgreements later puts
   // agreement.getJpaId() into each grouping agreement's data map.
   getEntityManager().persist(agreement);
   // Returns null when the element has no AGREEMENT_STANDARD child. The getStandard call just
   // below then throws, and the wrapper rolls back this agreement.
   AgreementStandard agreementStandard = createStandard(agreement, agreementProfile, importMode, details);
   // createStandard already sets the standard through setAgreementStandard on a new standard. This
   // call also covers the UPDATE path, which skips that method.
   agreement.setAgreementStandard(agreementStandard);

   //if this is a VDA agreement, ensure there are no conflicting vda roles already in the agreements
   if (agreementStandard.getStandard().equals("VDA"))
   {
      // Only for "VDA" standards, AgreementsApi adjusts the role identifier so that it does not
      // collide with roles already in use.
      AgreementsApi.setUniqueVdaRoleIdentifier(agreement, (VdaAgreement) agreement.getAgreementStandard());
   }
   
   //if an existing agreement was replaced, update the agreement infos that referenced it
   if (null != agreementInfos) {
      // Runs only when an existing agreement was replaced, so those references now point at the
      // new object.
      updateReferencingAgreementInfos(agreementInfos, agreement);
   }

   //an agreement with the same configuration as an existing one is imported disabled
   try {
      // isAgreementUnique signals a clash by throwing B2BiException. The catch below disables the
      // new agreement instead of failing the import.
      AgreementsApi.getInstance().isAgreementUnique(agreement);
   } catch (B2BiException b2biEx) {
      //If a duplicate/similar agreement exists then disable the agreement
      logger.debug("Disabling agreement " + agreement.getName() + ". " 
            + b2biEx.getMessage() + " already provides the same configuration.");
      // A duplicate configuration leaves this agreement imported but disabled. The debug message
      // uses the exception text to name the clashing agreement.
      agreement.setEnabled(false);
      // With the verboseAgreementLogging tuning parameter (default false), the disabled agreement
      // is also logged at info level.
      if(TuningParameters.getInstance().getBoolean("verboseAgreementLogging", false)) {
         logger.info("Disabled agreement " + agreement.toString());
      }
   }

   //compute the updated agreement identification hash code
   agreement.setIdentificationHashCode(agreement.computeAgreementIdentificationHashCode());
   
   // The completion state is derived from the agreement type once the standard-specific fields are
   // in place.
   agreementStandard.setCompletionState(agreement.getType());
   
   // Messaging ids are validated only for agreements that are still enabled after the uniqueness
   // check. Index true is passed for one side and false for the other.
   if (agreement.isEnabled()) {
      //validate messaging IDs for sender and receiver of the agreement
      AgreementsApi.getInstance().validateAndSetMessagingId(agreement, true);
      // After both sides are validated, areMessagingIdsEnabled decides whether the agreement can
      // stay enabled.
      AgreementsApi.getInstance().validateAndSetMessagingId(agreement, false);
      
      //if messaging ids are disabled then disable the agreement
      //after the messaging id is validated
      boolean messagingIdsEnabled = AgreementsApi.getInstance().areMessagingIdsEnabled(agreement);
      // Disabled messaging ids disable the agreement and log a warning, but the import still
      // reports success.
      if(false == messagingIdsEnabled) {
         agreement.setEnabled(false);
         logger.warn("Disabled agreement with disabled messaging ids " + agreement.toString());
      }
   }
   
   // Reached only when nothing above threw, including for agreements that were disabled along the
   // way.
   details.info("Successfully imported agreement [" + agreement.getName() + "].");
}
 
/**
 * Builds a new Agreement from the name, standard, type and enabled attributes, the sender and
 * receiver children and the attribute values. In UPDATE mode an agreement found by name is
 * returned as is, and none of those are read.
 */
private Agreement createCommonAgreementsAttributes(Element agreementsProfile, ImportMode importMode)
   throws B2BiException
{
   String name = agreementsProfile.attributeValue(NAME_ELEMENT.getValue());
   
   // Only UPDATE mode tries this reuse. IGNORE and other modes always construct a new Agreement.
   if(ImportMode.UPDATE.equals(importMode)){
      Agreement agreement = AgreementsApi.getInstance().getAgreementByName(name);
      if(agreement != null){
         return agreement;
      }
   }
   
   // The standard and type passed to the constructor come from the agreement element's attributes,
   // not from the AGREEMENT_STANDARD child.
   String standard = agreementsProfile.attributeValue(AGREEMENT_STANDARD_OBJECT.getValue());
   String type = agreementsProfile.attributeValue(TYPE_ELEMENT.getValue());
   String enabled = agreementsProfile.attributeValue(ENABLED_ELEMENT.getValue());
   
   Agreement agreement = new Agreement(name, standard, type);
   // Only the exact text "false" disables. Null from a missing attribute, "False" or any other
   // value enables the agreement.
   if ("false".equals(enabled)) {
      agreement.setEnabled(false);
     if(TuningParameters.getInstance().getBoolean("verboseAgreementLogging", false)) {
        logger.info ("Disabled agreement " + agreement.toString());
     }
   } else {
      agreement.setEnabled(true);
   }
   
   // dom4j's element() returns null when the child is missing, so the getText call below then
   // throws and fails this agreement's import.
   Element agreementSenderElement = agreementsProfile.element(AGREEMENT_SENDER.getValue());
   // Blank sender text stands for any sender. The "[ANY]" sentinel leaves the agreement without a
   // sender party or messaging id.
   String sender = StringUtils.isBlank(agreementSenderElement.getText()) ? "[ANY]" : agreementSenderElement.getText();
   if (!"[ANY]".equals(sender)) {
      // Throws B2BiException when the name resolves to no party. A PartyManagerException is only
      // logged and yields null, as getPartyByName shows.
      Party senderParty = getPartyByName (sender);
      // The messaging id attribute is read by name and resolved on the party's
      // MessagingIdExtension. It may be null when the attribute was not exported.
      String senderMessagingId = agreementSenderElement.attributeValue(AGREEMENT_SENDER_MSG_ID.getValue()); 
      //Set the messaging ID using the id and party obtained 
      agreement.setSenderMessagingId(MessagingIdExtension.forParty(senderParty).getMessagingIdByName(senderMessagingId));
      // The sender party is set after its messaging id.
      agreement.setSenderParty(senderParty);
   }
   
   // The receiver is handled exactly like the sender, including the "[ANY]" sentinel for blank
   // text.
   Element agreementReceiverElement = agreementsProfile.element(AGREEMENT_RECEIVER.getValue());
   String receiver = StringUtils.isBlank(agreementReceiverElement.getText()) ? "[ANY]" : agreementReceiverElement.getText();
   if (!"[ANY]".equals(receiver)) {
      Party receiverParty = getPartyByName (receiver);
      // The receiver messaging id name is read from its attribute and resolved on the receiver
      // party's extension.
      String receiverMessagingId = agreementReceiverElement.attributeValue(AGREEMENT_RECEIVER_MSG_ID.getValue()); 
      //Set the messaging ID using the id and party obtained
      agreement.setReceiverMessagingId(MessagingIdExtension.forParty(receiverParty).getMessagingIdByName(receiverMessagingId));
      agreement.setReceiverParty(receiverParty);
   }
   
   // Attribute values are added last, after the constructor and party setup.
   importAgreementAttributes(agreement, agreementsProfile);
   
   return agreement;
}

/**
 * A party manager failure is logged and produces null. A successful lookup that finds no party
 * throws B2BiException, which is not caught here because the catch handles only
 * PartyManagerException.
 */
private Party getPartyByName (final String partyName) throws B2BiException {
   Party party = null;

   try{
      party =  PartyManagerFactory.getPartyManager().getPartyByName(partyName);
      // The B2BiException thrown here leaves the try and propagates, ending this agreement's
      // import.
      if(null == party){
         throw new B2BiException("Could not get party " + partyName + "for setting messaging ID");
      }
   }catch (PartyManagerException pme){
      // After logging, the method returns null to the caller.
      logger.warn("Could not get party " + partyName + "for setting messaging ID" , pme);   
   }
   return party;
}

private void importAgreementAttributes(Agreement agreement, Element agreementsProfile)
{
   // util builds a map from property field to its list of string values from the element's
   // attribute template.
   Map<PropertyField, List<String>> values = util.getAttributesValueList(agreementsProfile);
   for (Map.Entry<PropertyField, List<String>> couple : values.entrySet()) {
      // Each field is added with its full value list, so multi-valued attributes stay intact.
      agreement.addAttribute(couple.getKey(), couple.getValue());
   }
}

private AgreementStandard createStandard(Agreement agreement, Element agreementsProfile, ImportMode importMode, 
      ImportExportDetails details)
   {
      // A missing AGREEMENT_STANDARD child makes the whole method return null.
      Element agreementStandardElement = agreementsProfile.element(AGREEMENT_STANDARD.getValue());
      
      if (agreementStandardElement == null) {
         return null;
      }
      
      AgreementStandard agreementStandard = null;
      // In UPDATE mode the agreement's existing standard is reused, and then its name, standard
      // string, community and specific settings are not read from the XML.
      if(ImportMode.UPDATE.equals(importMode)) {
         
         agreementStandard = agreement.getAgreementStandard();
      } 
      // Reached for new agreements, and in UPDATE mode when the reused agreement had no standard.
      if(agreementStandard == null) {
         
         String name = agreementStandardElement.attributeValue(AGREEMENT_STANDARD_NAME.getValue());
         String standard = agreementStandardElement.attributeValue(AGREEMENT_STANDARD_OBJECT.getValue());

         // AgreementsApi picks the standard subclass from the agreement type and the standard
         // string. setAgreementStandard later casts it according to that same string.
         agreementStandard = AgreementsApi.getInstance().createAgreementStandard(agreement, agreement.getType(), 
            standard);

         agreementStandard.setName(name);
         // The standard must be set before setAgreementStandard, which switches on
         // as.getStandard().
         agreementStandard.setStandard(standard);
         addAgreementStandardCommunitySettings(agreementStandard, agreementStandardElement);
         // Reads the standard-specific fields and attaches the standard to the agreement.
         setAgreementStandard(agreement, agreementStandard, agreementStandardElement, details);
      }

      // Document and grouping agreements are imported on both the new and the reused path.
      // Document agreements come first, matching the export order.
      importDocumentAgreements(agreement, agreementStandard, agreementStandardElement);
      importGroupingAgreements(agreement, agreementStandard, agreementStandardElement, importMode, details);
      
      // May be the reused standard in UPDATE mode or the newly created one.
      return agreementStandard;
   }
	
	/**
	 * The call order inside a case matters. X12 runs inbound before outbound because
	 * setX12OutboundParams reads isGsOnlyMode, which setX12InboundParams sets. An unknown standard
	 * is logged, and the standard is still attached to the agreement.
	 */
	private void setAgreementStandard(Agreement agreement, AgreementStandard as, Element agreementStandardElement, ImportExportDetails details)
	{
		String agreementStandard = as.getStandard();
		
		switch(agreementStandard)
		{
		case "X12" :
			// setX12InboundParams must run first: it sets gsOnlyMode, which decides whether the
			// outbound interchange fields are read.
			setX12InboundParams((X12Agreement)as, agreementStandardElement);
			setX12OutboundParams((X12Agreement)as, agreementStandardElement);
			break;
		case "EDIFACT" :
			// EDIFACT runs identification, then inbound, then outbound. setEdifactOutboundParams
			// sets appRef again from the same element that the identification step read.
			setEdifactIdentificationParams((EdifactAgreement)as, agreementStandardElement);
			setEdifactInboundParams((EdifactAgreement)as, agreementStandardElement);
			setEdifactOutboundParams((EdifactAgreement)as, agreementStandardElement);
			break;
		case "HL7v2" :
			// For HL7 the inbound helper runs before the outbound one. Both set the message
			// control id and app acknowledgement, and the outbound call runs last.
			setHL7IdentificationParams((HL7Agreement)as, agreementStandardElement);
			setHL7InboundParams((HL7Agreement)as, agreementStandardElement);
			setHL7OutboundParams((HL7Agreement)as, agreementStandardElement);
			break;
		case "INHOUSE" :
			// INHOUSE reads its test flags first, then the optional enveloper and its parameter
			// sets.
			setInHouseInboundParams((InHouseAgreement)as, agreementStandardElement);
			setInHouseOutboundParams((InHouseAgreement)as, agreementStandardElement, details);
			break;
		case "XML" :
			// XML mirrors INHOUSE with the XML_* constants.
			setXMLInboundParams((XMLAgreement)as, agreementStandardElement);
			setXMLOutboundParams((XMLAgreement)as, agreementStandardElement, details);
			break;
		case "IDOC" :
			// IDOC has no outbound settings here, only identification and inbound.
			setIdocIdentificationParams((IdocAgreement)as, agreementStandardElement);
			setIdocInboundParams((IdocAgreement)as, agreementStandardElement);
			break;
		case "VDA" :
			// VDA inbound sets the role; outbound sets the generator and the old-number flag.
			setVdaInboundParams((VdaAgreement)as, agreementStandardElement);
			setVdaOutboundParams((VdaAgreement)as, agreementStandardElement);
			break;
		case "TRADACOMS" :
			// TRADACOMS has only identification and outbound settings.
			setTradacomsIdentificationParams((TradacomsAgreement)as, agreementStandardElement);
			setTradacomsOutboundParams((TradacomsAgreement)as, agreementStandardElement);
			break;
		case "NACHA" :
			// NACHA runs identification, then inbound, then outbound.
			setNachaIdentificationParams((NachaAgreement)as, agreementStandardElement);
			setNachaInboundParams((NachaAgreement)as, agreementStandardElement);
			setNachaOutboundParams((NachaAgreement)as, agreementStandardElement);
			break;
		default :
			// An unrecognised standard string only logs a warning, so the agreement is imported
			// without specific settings.
			logger.warn("Unhandled agreement standard [" + agreementStandard + "]");
			break;
		}
		
		// Also runs after the default case, so the standard is always attached.
		agreement.setAgreementStandard(as);
	}
	
	/**
	 * All six partner flags use !"false". A missing element, or any text other than "false",
	 * imports as true, unlike the "true".equals checks used by XML, TRADACOMS and EDIFACT
	 * identification.
	 */
	private void setIdocIdentificationParams(IdocAgreement idocAgreement, Element agreementStandardElement)
	{
		// getChildElementTextTrim trims the text before the comparison below.
		String usePartnerNumberSender = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.USE_IDOC_PARTNER_NUMBER_SENDER, false);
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
		// The version, standard flag and client are read trimmed and stored as text.
		idocAgreement.setEdiVersion(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.IDOC_EDI_VERSION, true));
		idocAgreement.setEdiStandardFlag(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.IDOC_EDI_STANDARD_FLAG, true));
		idocAgreement.setClient(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.IDOC_CLIENT, true));
		// The test-indicator use flag also defaults to true when missing.
		String useTestIndicator = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.IDOC_USE_TEST_FLAG, false);
		idocAgreement.setUseTestIndicator(!"false".equals(useTestIndicator));
		idocAgreement.setTestIndicator(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.IDOC_TEST_FLAG, true));
	}
	
	private void setXMLInboundParams(XMLAgreement xmlAgreement, Element agreementStandardElement)
	{
		// Only exact "true" turns the test flag use on, so a missing element imports as false.
		xmlAgreement.setUseTestFlag("true".equals(util.getChildElementText(agreementStandardElement, ProfileConstant.XML_USE_TEST_FLAG, false)));
		// The test flag value is read with getChildElementText rather than the trimming variant.
		xmlAgreement.setTestFlag(util.getChildElementText(agreementStandardElement, ProfileConstant.XML_TEST_FLAG, false));
	}
	
	private void setXMLOutboundParams(XMLAgreement xmlAgreement, Element agreementStandardElement, ImportExportDetails details)
	{
		// The enveloper name is read trimmed from the XML_ENVELOPER element.
		String enveloperName = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.XML_ENVELOPER, false);
		
		// With no enveloper name, neither an enveloper nor parameter sets are imported.
		if(StringUtils.isEmpty(enveloperName))
		{
			return;
		}
		
		// The processing step is resolved by name through ProcessingStepsApi.
		ProcessingStep enveloper = ProcessingStepsApi.getProcessingStepByName(enveloperName);
		xmlAgreement.setEnveloper(enveloper);
		// The parameter sets are read from the enveloper element itself, where export nested them
		// with buildParameterSetsElement.
		xmlAgreement.setParameterSets(new ProfileHelper().importParameterSets(agreementStandardElement.element(ProfileConstant.XML_ENVELOPER.getValue()), xmlAgreement));		
		// checkOutputCount receives the import details, so any finding about the enveloper's
		// outputs is reported under this agreement's name.
		ProcessingStepsApi.checkOutputCount(xmlAgreement.getName(), enveloper, details);
	}
	
	private void setInHouseInboundParams(InHouseAgreement inHouseAgreement, Element agreementStandardElement)
	{
		// Same rule as XML: only exact "true" enables the test flag.
		inHouseAgreement.setUseTestFlag("true".equals(util.getChildElementText(agreementStandardElement, ProfileConstant.INHOUSE_USE_TEST_FLAG, false)));
		inHouseAgreement.setTestFlag(util.getChildElementText(agreementStandardElement, ProfileConstant.INHOUSE_TEST_FLAG, false));		
	}
	
	private void setInHouseOutboundParams(InHouseAgreement inHouseAgreement, Element agreementStandardElement, ImportExportDetails details)
	{
		// Same flow as setXMLOutboundParams, with the INHOUSE_* constants.
		String enveloperName = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.INHOUSE_ENVELOPER, false);
		
		if(StringUtils.isEmpty(enveloperName))
		{
			return;
		}
		
		// The enveloper is resolved by name, and its parameter sets are then read from inside the
		// same element.
		ProcessingStep enveloper = ProcessingStepsApi.getProcessingStepByName(enveloperName);
		inHouseAgreement.setEnveloper(enveloper);
		inHouseAgreement.setParameterSets(new ProfileHelper().importParameterSets(agreementStandardElement.element(ProfileConstant.INHOUSE_ENVELOPER.getValue()), inHouseAgreement));
		
		ProcessingStepsApi.checkOutputCount(inHouseAgreement.getName(), enveloper, details);
	}
	
	private void setVdaInboundParams(VdaAgreement vdaAgreement, Element agreementStandardElement)
	{
		// The role is always switched on, whatever the XML contains.
		vdaAgreement.setUseVdaRole(true);
		// The role text is passed to setRoleIfValid, so whether it is accepted is decided by
		// VdaAgreement.
		vdaAgreement.setRoleIfValid(util.getChildElementText(agreementStandardElement, ProfileConstant.VDA_ROLE_ATTRIBUTE, false));
	}
	
	private void setVdaOutboundParams(VdaAgreement vdaAgreement, Element agreementStandardElement)
	{
		// The generator text is read without trimming, so only blank text falls back to the
		// default.
		String transmissionNumberGenerator = util.getChildElementText(agreementStandardElement, ProfileConstant.VDA_TRANSMISSION_NUMBER_GENERATOR, false);
		// fall back to the default generator pattern when none is configured
		transmissionNumberGenerator = StringUtils.isBlank(transmissionNumberGenerator) ? "$TransNumber:5$" : transmissionNumberGenerator;
		vdaAgreement.setTransmissionNumberGenerator(transmissionNumberGenerator);
		// The old-number flag is on only for exact "true".
		vdaAgreement.setValidateTransNumOld("true".equals(util.getChildElementText(agreementStandardElement, ProfileConstant.VDA_USE_OLD_TRANSMISSION_NUMBER, false)));
	}
	
	private void setTradacomsIdentificationParams(TradacomsAgreement tradacomsAgreement, Element agreementStandardElement)
	{
		// Each of the four flags is on only for exact "true", so missing elements import as false.
		tradacomsAgreement.setUseTransmissionCodeSender("true".equals(util.getChildElementText(agreementStandardElement, ProfileConstant.TRADACOMS_USE_TRANS_CODE_SENDER, false)));
		tradacomsAgreement.setUseTransmissionCodeReceiver("true".equals(util.getChildElementText(agreementStandardElement, ProfileConstant.TRADACOMS_USE_TRANS_CODE_RECEIVER, false)));
		tradacomsAgreement.setUseTransmissionNameSender("true".equals(util.getChildElementText(agreementStandardElement, ProfileConstant.TRADACOMS_USE_TRANS_NAME_SENDER, false)));
		tradacomsAgreement.setUseTransmissionNameReceiver("true".equals(util.getChildElementText(agreementStandardElement, ProfileConstant.TRADACOMS_USE_TRANS_NAME_RECEIVER, false)));
	}
	
	private void setTradacomsOutboundParams(TradacomsAgreement tradacomsAgreement, Element agreementStandardElement)
	{
		// The six reference and code values are stored trimmed.
		tradacomsAgreement.setTransmissionRef(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRADACOMS_TRANS_REF, false));
		tradacomsAgreement.setApplicationRef(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRADACOMS_APP_REF, false));
		tradacomsAgreement.setSyntaxRuleId(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRADACOMS_SYNTAX_RULE_ID, false));
		tradacomsAgreement.setSyntaxRuleVersion(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRADACOMS_SYNTAX_RULE_VERSION, false));
		tradacomsAgreement.setSenderTransmissionRef(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRADACOMS_SENDER_TRANS_REF, false));
		tradacomsAgreement.setTransmissionPriorityCode(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRADACOMS_TRANS_PRIORITY_CODE, false));	
	}
	
	private void setX12OutboundParams(X12Agreement x12Agreement, Element agreementStandardElement)
	{
		// isGsOnlyMode was already set by setX12InboundParams, which setAgreementStandard calls
		// first. GS-only agreements skip the interchange envelope fields, mirroring the export.
		if(!x12Agreement.isGsOnlyMode())
		{
			x12Agreement.setAuthCodeQualifier(util.getChildElementText(agreementStandardElement, ProfileConstant.AUTH_CODE_QUALIFIER, false));
			x12Agreement.setAuthCode(util.getChildElementText(agreementStandardElement, ProfileConstant.AUTH_CODE, false));
			x12Agreement.setSecurityCodeQualifier(util.getChildElementText(agreementStandardElement, ProfileConstant.SECURITY_CODE_QUALIFIER, false));
			x12Agreement.setSecurityCode(util.getChildElementText(agreementStandardElement, ProfileConstant.SECURITY_CODE, false));
			x12Agreement.setRepetitionSeperator(util.getChildElementText(agreementStandardElement, ProfileConstant.REPETITION_SEPERATOR, false));
			x12Agreement.setInterchangeControlVersion(util.getChildElementText(agreementStandardElement, ProfileConstant.INTERCHANGE_CONTROL_VERSION, false));
			x12Agreement.setInterchangeControlNumber(util.getChildElementText(agreementStandardElement, ProfileConstant.INTERCHANGE_CONTROL_NUMBER, false));		
			// The TA1 request flag is read with getChildElementBoolValue and the argument true.
			x12Agreement.setRequestTa1Acks(util.getChildElementBoolValue(agreementStandardElement, ProfileConstant.REQUEST_TA1_ACKS, true));
		}
		
		// The separators are read trimmed in both modes.
		x12Agreement.setCompositeElementSeperator(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.COMPOSITE_ELEMENT_SEPERATOR, false));
		x12Agreement.setElementSeperator(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.ELEMENT_SEPERATOR, false));
		x12Agreement.setSegmentSeperator(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.SEGMENT_SEPERATOR, false));		
		x12Agreement.setRequest997Acks(util.getChildElementBoolValue(agreementStandardElement, ProfileConstant.REQUEST_997_ACKS, true));		
		
		// Accept-groups is on unless the text is exactly "false", so a missing element enables
		// groups.
		String acceptGroups = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.ACCEPT_GROUPS, false);
		x12Agreement.setAcceptGroups(!"false".equals(acceptGroups));
		
		// The group timeout fields are read only while groups are accepted.
		if(x12Agreement.isAcceptGroups())
		{
			x12Agreement.setGroupTimeout(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.GROUP_TIMEOUT, false));
			x12Agreement.setGroupTimeoutAction(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.GROUP_TIMEOUT_ACTION, false));
		}
		
		// The max document count, envelope timeout, ack wait time and transaction set control
		// number are stored as trimmed text.
		x12Agreement.setMaxNumbDocs(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.MAX_NUMB_DOCS, false));
		x12Agreement.setEnvelopeTimeout(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.ENVELOPE_TIMEOUT, false));		
		x12Agreement.setGroupAckWaitTime(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.GROUP_ACK_WAIT_TIME, false));		
		x12Agreement.setTransSetControlNumb(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRANSACTION_SET_CONTROL_NUMB, false));		
	}
	
	private void setX12InboundParams(X12Agreement x12Agreement, Element agreementStandardElement)
	{		
		// The test indicator is read trimmed, with the third argument set to true.
		String testIndicator = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.X12_TEST_INDICATOR, true);			
		// The GS-only attribute comes from the standard element's attribute. Its default of false
		// means a missing attribute selects full interchange mode.
		boolean gsOnlyMode = util.getAttributeBoolValue(agreementStandardElement, ProfileConstant.GS_ONLY_MODE_ATT, false);	
		String useTestIndicator = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.X12_USE_TEST_INDICATOR, false);
		
		// Set before the isGsOnlyMode branch below and before setX12OutboundParams, both of which
		// depend on it.
		x12Agreement.setGsOnlyMode(gsOnlyMode);
		// equalsIgnoreCase, so "TRUE" and "True" also turn the X12 test indicator use on.
		x12Agreement.setUseX12TestIndicator("true".equalsIgnoreCase(useTestIndicator));
		x12Agreement.setX12TestIndicator(testIndicator);
		
		// Read from the attribute that export writes, defaulting to false.
		boolean bypassEdiProcessing = util.getAttributeBoolValue(agreementStandardElement, ProfileConstant.BYPASS_EDI_PROCESSING, false);
		x12Agreement.setBypassEdiProcessing(bypassEdiProcessing);

		// The ack generation rule is read trimmed.
		String generateAckRule = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.GENERATE_ACK_RULE, true);
		x12Agreement.setGenerateAckRule(generateAckRule);
		
		// GS-only mode reads only the inbound composite separator. Full mode reads the interchange
		// control and the two interchange-level check flags.
		if(x12Agreement.isGsOnlyMode())
		{
			String inboundCompositeElementSeparator = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.COMPOSITE_ELEMENT_SEPERATOR_INBOUND, true);
			x12Agreement.setInboundCompositeElementSeperator(inboundCompositeElementSeparator);
		}
		else
		{		
			// The interchange-level values exist only in full mode, mirroring export.
			String nextInterchangeControl = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.NEXT_SEQ_INTERCHANGE_CONTROL, true);			
			x12Agreement.setNextInterchangeControl(nextInterchangeControl);
			
			String seqControlNumbs = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.SEQ_CONTROL_NUMBS, false);
			// The interchange sequence check defaults to true when the element is missing.
			x12Agreement.setSeqCheckControlNumbs(!"false".equals(seqControlNumbs));
			
			String dupControlNumbs = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.DUPE_CONTROL_NUMBS, false);
			x12Agreement.setDupCheckControlNumbs(!"false".equals(dupControlNumbs));
		}
		
		// The group control and rejection settings are read in both modes.
		String nextGroupControl = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.NEXT_SEQ_GROUP_CONTORL, true);
		x12Agreement.setNextGroupControl(nextGroupControl);
		
		String rejectionRule = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.REJECTION_RULE, true);
		x12Agreement.setRejectionRule(rejectionRule);
		
		
		String customRejectionTypes = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.CUSTOM_REJECTION_TYPES, true);
		x12Agreement.setCustomRejectionTypes(customRejectionTypes);

		// A blank name leaves the document service unset and useDocumentService untouched.
		String documentService = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.MESSAGING_DOCUMENT_SERVICE_FOR_ACK_PROC, false);
		if (!StringUtils.isBlank(documentService)) {
			x12Agreement.setDocumentService(DocumentServiceApi.getInstance().getDocumentServiceByName(documentService));
			x12Agreement.setUseDocumentService(true);
		}
		
		// The group sequence check defaults to true when missing.
		String seqGroupControlNumbs = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.SEQ_GROUP_CONTROL_NUMBS, false);
		x12Agreement.setSeqCheckGroupControlNumbs(!"false".equals(seqGroupControlNumbs));		
		// The raw text test here gives the same result as isSeqCheckGroupControlNumbs after the
		// line above. In GS-only mode the interchange flag is whatever the new standard object
		// holds.
		if(x12Agreement.isSeqCheckControlNumbs() || !"false".equals(seqGroupControlNumbs)) {
			x12Agreement.setOutOfSeqAction(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.OUT_OF_SEQUENCE_ACTION, false));
		}		
		
		// The group duplicate check also defaults to true when missing, so the duplicate action is
		// read in that case.
		String dupGroupControlNumbs = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.DUPE_GROUP_CONTROL_NUMBS, false);
		x12Agreement.setDupCheckGroupControlNumbs(!"false".equals(dupGroupControlNumbs));	
		if(x12Agreement.isDupCheckControlNumbs() || !"false".equals(dupGroupControlNumbs)) {
			x12Agreement.setDupAction(util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.DUP_ACTION, false));
		}
		
		// Sets the ack enveloping mode and the four ack generators, filling in defaults for blank
		// values.
		setX12AckEnveloping(x12Agreement, agreementStandardElement);
		
		// A non-blank exchange name is looked up by friendly name, and the result is stored even
		// if the lookup returns null.
		String outboundExchangeForAck = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_DELIV_EXCHANGE, false);
		if (!StringUtils.isBlank(outboundExchangeForAck)) {
			x12Agreement.setAckDeliveryExchange(ExchangePointManager.getInstance().getExchangePointByFriendlyName(outboundExchangeForAck));
		}
		
		// The X12 transport receiver settings are read last, matching the export order.
		addTransportReceiverSettings(x12Agreement, agreementStandardElement);
	}
	
	/**
	 * Reads the override flag with a default of false. Only when it is true does it look up the
	 * receiver party and routing id, and any exception during that lookup is reported through
	 * util.warn instead of failing the import.
	 */
	private void addTransportReceiverSettings(X12Agreement x12, Element agreementStandardElement) {
		boolean overrideTransportReceiver = util.getChildElementBoolValue(agreementStandardElement, ProfileConstant.OVERRIDE_TRANSPORT_RECEIVER, false);
		x12.setOverrideAckTransportReceiver(overrideTransportReceiver);
		
		// With the override off, the receiver and routing id stay unset and are not read.
		if(!x12.isOverrideAckTransportReceiver()) {
			return;
		}
		
		// Catches Exception broadly, so a missing party or a bad routing id never rolls back the
		// agreement. The receiver may already be set when the routing-id step fails.
		try {
			String transportReceiver = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRANSPORT_RECEIVER, true);
			// The party is looked up by name, and the result is stored even if it is null.
			Party receiver = PartyManagerFactory.getPartyManager().getPartyByName(transportReceiver);
			x12.setAckTransportReceiver(receiver);	
			
			String transportReceiverRoutingId = util.getChildElementTextTrim(agreementStandardElement, ProfileConstant.TRANSPORT_RECEIVER_ROUTING_ID, true);
			// RoutingId.getRoutingId turns the trimmed text into a routing id object.
			RoutingId routingId = RoutingId.getRoutingId(transportReceiverRoutingId);
			x12.setAckTransportReceiverRoutingId(routingId);
		}
		catch (Exception e) {
			// The warning names the owning agreement through getOwningAgreement.
			util.warn("Error setting acknowledgement transport receiver. Agreement: " + x12.getOwningAgreement().getName(), e);
		}
	}

  /**
   * This method is responsible for loading the Ack Enveloping and messaging
   * subsystem details into the profile
   *
   * @param x12Agreement where to add details to
   * @param agreementStandardElement profile element to read from
   */
  private void setX12AckEnveloping( X12Agreement x12Agreement, Element agreementStandardElement )
  {
    // Reads the outbound agreement used for ack enveloping. A blank name leaves it unset.
    String outboundAgreementForAck = util.getChildElementTextTrim(agreementStandardElement, 
    		ProfileConstant.AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_OB_AGREEMENT, false);

    // A name that resolves to no agreement also leaves it unset, which selects DEFAULT mode below.
    if (!StringUtils.isBlank(outboundAgreementForAck))
		{
			x12Agreement.setOutboundAgreementForAckEnvelope(AgreementsApi
			    .getInstance().getAgreementByName(outboundAgreementForAck));
		}

		// The mode depends on whether the lookup found an agreement, not on whether a name was
		// given.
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
    // Blank text falls back to a fixed default generator pattern. The ack group and transaction
    // set generators below follow the same rule.
    ackIntCntrlNumbGenerator = (StringUtils.isBlank(ackIntCntrlNumbGenerator) ? "$icid:9$" : ackIntCntrlNumbGenerator);
    x12Agreement.setAckInterchangeCntrlNumberGenerator(ackIntCntrlNumbGenerator);

    //Just put the default value
		String ackGroupTimeFormat = util.getChildElementTextTrim(
        agreementStandardElement, ProfileConstant.ACK_GROUP_TIME_FORMAT, false);
    // Blank text falls back to the fixed default time format.
    ackGroupTimeFormat = (StringUtils.isBlank(ackGroupTimeFormat) ? "hhmm" : ackGroupTimeFormat);
    x12Agreement.setAckGroupTimeFormat(ackGroupTimeFormat);

    //Just put the default value
		String ackGroupCntrlNumbGenerator = util.getChildElementTextTrim(
        agreementStandardElement, ProfileConstant.ACK_GROUP_CONTROL_NUMBER_GENERATOR, false);
    // Blank text falls back to the fixed default group control generator pattern.
    ackGroupCntrlNumbGenerator = (StringUtils.isBlank(ackGroupCntrlNumbGenerator) ? "$GSId:9$" : ackGroupCntrlNumbGenerator);
    x12Agreement.setAckGroupCntrlNumberGenerator(ackGroupCntrlNumbGenerator);

    //Just put the default value
		String ackTransSetCntrlNumbGenerator = util.getChildElementTextTrim(
        agreementStandardElement, ProfileConstant.ACK_TRANS_SET_CONTROL_NUMBER_GENERATOR, false);
    // Blank text falls back to the fixed default transaction set generator pattern.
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
	    // The raw flag texts are kept in locals so each can be tested with !"false".
	    String useDefaultSyntax;
	    String forceGenerationUna;
	    String requestAcks;
	    String acceptGroups;
	
	    // The control reference and document control number are stored trimmed.
	    edifactAgreement.setControlReference(util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.CONTROL_REFERENCE, false));
	
			edifactAgreement.setDocumentControlNumber(util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.DOCUMENT_CONTROL_NUMBER, false));
	
			// Read trimmed for the !"false" test below.
			useDefaultSyntax = util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.USE_DEFAULT_SYNTAX, false);
	
			forceGenerationUna = util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.FORCE_GENERATION_UNA, false);
	
			// Both flags default to true when their elements are missing.
			edifactAgreement.setUseDefaultSyntax(!"false".equals(useDefaultSyntax));
	    edifactAgreement.setForceGenerateUNA(!"false".equals(forceGenerationUna));
	
			requestAcks = util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.REQUEST_ACKS, false);
	
			// Requesting acks also defaults to true when missing, which makes the ack timeout
			// below be read.
			edifactAgreement.setRequestAcks(!"false".equals(requestAcks));
	
			// The ack timeout is read only while acks are requested.
			if (edifactAgreement.isRequestAcks())
			{
				edifactAgreement.setAckTimeout(util.getChildElementTextTrim(
	          agreementStandardElement, ProfileConstant.ACK_TIMEOUT, false));
			}
	
			acceptGroups = util.getChildElementTextTrim(agreementStandardElement, 
	        ProfileConstant.ACCEPT_GROUPS, false);
	
			// Accept-groups defaults to true when missing.
			edifactAgreement.setAcceptgroups(!"false".equals(acceptGroups));
	
			// The group timeout and timeout action are read only while groups are accepted.
			if (edifactAgreement.isAcceptgroups())
			{
				edifactAgreement.setGroupTimeout(util.getChildElementTextTrim(
	          agreementStandardElement, ProfileConstant.GROUP_TIMEOUT, false));
	
	      edifactAgreement.setGroupTimeoutAction(util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.GROUP_TIMEOUT_ACTION, false));
	    }
	
	    // A missing count becomes 0 through the default argument of getChildElementIntValue.
	    edifactAgreement.setMaxNumbDocs(util.getChildElementIntValue(
	        agreementStandardElement, ProfileConstant.MAX_NUMB_DOCS, 0));
	
	    edifactAgreement.setEnvelopeTimeout(util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.ENVELOPE_TIMEOUT, false));
	
			// The recipient reference password and its qualifier are stored trimmed.
			edifactAgreement.setRecipientRefPassword(util.getChildElementTextTrim(
		      agreementStandardElement, ProfileConstant.RECIPIENT_REF_PASSWORD, false));
	
    	edifactAgreement.setRecipientRefPasswordQualifier(
    			util.getChildElementTextTrim(
    					agreementStandardElement, ProfileConstant.RECIPIENT_REF_PASSWORD_QUALIFIER, false));
	
    	// Sets appRef again from the APP_REF element that setEdifactIdentificationParams already
    	// read.
    	edifactAgreement.setAppRef(util.getChildElementTextTrim(
          agreementStandardElement, ProfileConstant.APP_REF, false));
	
    	edifactAgreement.setProcessingPriorityCode(util.getChildElementTextTrim(
          agreementStandardElement, ProfileConstant.PROCESSING_PRIORITY_CODE, false));
	
    	// The service code directory number is read as an int, defaulting to 0.
    	edifactAgreement.setServiceCodeDirNumber(util.getChildElementIntValue(
          agreementStandardElement, ProfileConstant.SERVICE_CODE_DIR_NUMBER, 0));
	
    	// The character encoding is set from its trimmed string form.
    	edifactAgreement.setCharEncodingCoded(util.getChildElementTextTrim(
          agreementStandardElement, ProfileConstant.CHAR_ENCODING_CODED, false));
	
    	// The five separators and marks are stored trimmed.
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
    // The community is applied before the routing id. Each one skips blank input on its own.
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
		// Read trimmed, with the third argument true.
		String communityName = util.getChildElementTextTrim(metadataProfileOutput, ProfileConstant.COMMUNITY, true);

    // A blank name leaves the standard without a community, which matches the empty string export
    // writes.
    if (StringUtils.isBlank(communityName))
    {
      return;
    }

    try
    {
      // Only PartyManagerException is caught below. A party that is not a LocalParty makes the
      // cast throw, and that ends this agreement's import.
      LocalParty community = (LocalParty) 
          PartyManagerFactory.getPartyManager().getPartyByName(communityName);
      // A lookup that returns null stores null as the community.
      agreementStandard.setCommunity(community);
    }
    catch (PartyManagerException e)
    {
      // The failure is reported through util with the standard's name, and import continues
      // without a community.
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
		// The routing id is read trimmed.
		String routingIdName = util.getChildElementTextTrim(
        metadataProfileOutput, ProfileConstant.COMMUNITY_ROUTING_ID, true);

		// Blank text leaves the community routing id unset.
		if (StringUtils.isBlank(routingIdName))
		{
			return;
		}

		// RoutingId.getRoutingId builds the id object from the text.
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
	    // Every use flag in this method is on only for exact "true", so missing elements import as
	    // false.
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
	
			// The version group, version, syntax identifier, app ref, communications agreement id
			// and test indicator values are stored trimmed next to their use flags.
			edifactAgreement.setVersionGroup
			    (util.getChildElementTextTrim(agreementStandardElement, 
			      ProfileConstant.VERSION_GROUP, false));
	
	    edifactAgreement.setUseSyntaxVersion
	        ("true".equals(util.getChildElementText(agreementStandardElement,
	            ProfileConstant.USE_VERSION,
	            false)));
	
			// The version value is stored regardless of its use flag.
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
	    // The bypass flag comes from the standard element's attribute, defaulting to false.
	    boolean bypassEdiProcessing = 
	    		util.getAttributeBoolValue(agreementStandardElement, ProfileConstant.BYPASS_EDI_PROCESSING, false);
	
			edifactAgreement.setBypassEdiProcessing(bypassEdiProcessing);
	
	
			// The ack rule and ack type, the next control numbers and the rejection settings are
			// stored trimmed.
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
	
	
	    // The raw flag texts are kept so they can be tested both for the setters and for the
	    // condition below.
	    String seqControlNumbs =util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.SEQ_CONTROL_NUMBS, false);
	
	    String seqGroupControlNumbs = util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.SEQ_GROUP_CONTROL_NUMBS, false);
	
	    String groupingAction = util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.GROUP_ACTION, false);
	
	    // Both sequence checks default to true when missing.
	    edifactAgreement.setSeqCheckControlNumbs(!"false".equals(seqControlNumbs));
	    edifactAgreement.setSeqCheckGroupControlNumbs(!"false".equals(seqGroupControlNumbs));
	
			// Tests the raw texts, so a missing element counts as enabled and the out-of-sequence
			// action is read.
			if (!"false".equals(seqControlNumbs) 
			      || !"false".equals(seqGroupControlNumbs))
			{
				edifactAgreement.setOutOfSeqAction(util.getChildElementTextTrim(
	          agreementStandardElement, ProfileConstant.OUT_OF_SEQUENCE_ACTION, false));
			}
	    // The grouping action is set after the sequence flags. importGroupingAgreements later
	    // overwrites it with "used" when it adds a grouping agreement.
	    edifactAgreement.setGroupingAction(groupingAction);
	
	    String dupControlNumbs = util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.DUPE_CONTROL_NUMBS, false);
	
	    String dupGroupControlNumbs = util.getChildElementTextTrim(
	        agreementStandardElement, ProfileConstant.DUPE_GROUP_CONTROL_NUMBS, false);
	    // Both duplicate checks default to true when missing.
	    edifactAgreement.setDupCheckControlNumbs(!"false".equals(dupControlNumbs));
	    edifactAgreement.setDupCheckGroupControlNumbs(!"false".equals(dupGroupControlNumbs));
	
			// The duplicate action is read when either duplicate flag text is not exactly "false".
			if (!"false".equals(dupControlNumbs) 
			      || !"false".equals(dupGroupControlNumbs))
			{
				edifactAgreement.setDupAction(util.getChildElementTextTrim(
	          agreementStandardElement, ProfileConstant.DUP_ACTION, false));
			}
	
				// A non-blank name is resolved to an agreement. Unlike X12 and HL7, no ack
				// enveloping mode is set here.
				String outboundAgreementForAck = util.getChildElementTextTrim(
		        agreementStandardElement, 
		        ProfileConstant.AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_OB_AGREEMENT, false);
		
				if (!StringUtils.isBlank(outboundAgreementForAck))
				{
					edifactAgreement.setOutboundAgreementForAckEnvelope(AgreementsApi.getInstance().
					    getAgreementByName(outboundAgreementForAck));
				}
		
				// The ack delivery exchange is resolved by friendly name only when the text is
				// non-blank.
				String outboundExchangeForAck = util.getChildElementTextTrim(
		        agreementStandardElement, 
		        ProfileConstant.AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_DELIV_EXCHANGE, false);
		
		    if (!StringUtils.isBlank(outboundExchangeForAck))
		    {
		    	edifactAgreement.setAckDeliveryExchange(
		    	    ExchangePointManager.getInstance().
		    	    getExchangePointByFriendlyName(outboundExchangeForAck));
		    }
		
					// A non-blank document service name also sets useDocumentService to true.
					String documentService = util.getChildElementTextTrim(
		        agreementStandardElement, 
		        ProfileConstant.MESSAGING_DOCUMENT_SERVICE_FOR_ACK_PROC, false);
		
					if (!StringUtils.isBlank(documentService))
					{
		        edifactAgreement.setDocumentService(
		            DocumentServiceApi.getInstance().getDocumentServiceByName(
		            documentService));
		        edifactAgreement.setUseDocumentService(true);
					}
	
		
	    // The EDIFACT overload of the transport receiver import runs last.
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
    // Same flow as the X12 overload: the default is false, and the receiver is read only while the
    // override is on.
    boolean overrideTransportReceiver = util.getChildElementBoolValue(
        agreementStandardElement, ProfileConstant.OVERRIDE_TRANSPORT_RECEIVER, false);
		edifact.setOverrideAckTransportReceiver(overrideTransportReceiver);

    // With the override off, neither the party nor the routing id is looked up.
    if (!edifact.isOverrideAckTransportReceiver())
    {
      return;
    }

    // Any exception from the party lookup or the routing id conversion is caught and reported
    // through util, and the import continues.
    try
    {
    	String transportReceiver =util.getChildElementTextTrim(
          agreementStandardElement, ProfileConstant.TRANSPORT_RECEIVER, true);
      Party receiver = PartyManagerFactory.getPartyManager().getPartyByName(
          transportReceiver);
      edifact.setAckTransportReceiver(receiver);

			String transportReceiverRoutingId = util.getChildElementTextTrim(
          agreementStandardElement, ProfileConstant.TRANSPORT_RECEIVER_ROUTING_ID, true);

			// A routing id failure can leave the receiver party set without a routing id.
			RoutingId routingId = RoutingId.getRoutingId(transportReceiverRoutingId);

      edifact.setAckTransportReceiverRoutingId(routingId);
    }
    catch (Exception e)
    {
      // The warning names the owning agreement.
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
		// One local is reused for each flag in turn. Each value is true only for exact "true"
		// text.
		boolean isSet = false;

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

		// The processing id, processing mode and character set each have a use flag read here,
		// followed by their trimmed value.
		isSet =
			"true".equals(util.getChildElementText(
		            agreementStandardElement, ProfileConstant.HL7_USE_PROCESSING_ID, false));
	  hl7Agreement.setUseProcessingID(isSet);

		// The processing id value is stored whatever its use flag says.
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

    /**
     * Calls the appropriate Get methods to set the parameters common to an inbound HL7 agreement.
     * @param hl7Agreement the inbound HL7 agreement.
     * @param agreementStandardElement the inbound HL7 agreement element.
     */
    private void setHL7InboundParams(HL7Agreement hl7Agreement, Element agreementStandardElement) {

        // sequence check parameters
        String sequenceCheckOnSequenceNumber = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_SEQUENCE_CHECK_ON_SEQUENCE_NUMBER, false);

        // application acknowledgement parameters
        hl7Agreement.setAppAcknowledgement(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_APP_ACKNOWLEDGEMENT, false));
        // A non-blank name is resolved to the outbound agreement used for ack enveloping.
        String outboundAgreementForAck = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_OB_AGREEMENT, false);

        // outbound agreement used to envelope acknowledgements
        if (!StringUtils.isBlank(outboundAgreementForAck)) {
            // The name resolves through AgreementsApi, and the result may be null.
            hl7Agreement.setOutboundAgreementForAckEnvelope(AgreementsApi.getInstance().getAgreementByName(
                outboundAgreementForAck));
        }

        // fall back to default enveloping if the outbound agreement cannot be found
        if (hl7Agreement.getOutboundAgreementForAckEnvelope() != null) {
            // The mode is chosen from the lookup result, so an unknown name ends in DEFAULT.
            hl7Agreement.setAckEnvelopingMode(AckEnvelopingMode.OUTBOUND_AGREEMENT);
        } else {
            hl7Agreement.setAckEnvelopingMode(AckEnvelopingMode.DEFAULT);
        }

        // message control ID parameters
        String messageCtrlIDGenerator = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_MESSAGE_CONTROL_ID, false);
        // Blank text falls back to a fixed default message control id pattern.
        messageCtrlIDGenerator = StringUtils.isBlank(messageCtrlIDGenerator) ? "$MsgId:9$" : messageCtrlIDGenerator;
        hl7Agreement.setMessageCtrlID(messageCtrlIDGenerator);

        hl7Agreement.setRejectionRule(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_REJECTION_RULE, false));
        hl7Agreement.setCustomRejectionTypes(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_CUSTOM_REJECTION_TYPES, false));
        // The sequence check defaults to true when missing, which makes the three values below be
        // read.
        hl7Agreement.setSeqCheckOnSeqNum(!"false".equals(sequenceCheckOnSequenceNumber));
        // The out-of-sequence action, duplicate action and next expected number are read only
        // while the check is on.
        if (hl7Agreement.isSeqCheckOnSeqNum()) {
            hl7Agreement.setOutOfSeqAction(util.getChildElementTextTrim(agreementStandardElement,
                ProfileConstant.HL7_OUT_OF_SEQUENCE_ACTION, false));
            hl7Agreement.setDupAction(util.getChildElementTextTrim(agreementStandardElement,
                ProfileConstant.HL7_DUP_ACTION, false));
            // Integer.parseInt throws NumberFormatException on text that is not numeric. That
            // rolls back this whole agreement in importAgreementProfileTransaction.
            hl7Agreement.setNextExpectedSeqNum(Integer.parseInt(util.getChildElementTextTrim(agreementStandardElement,
                ProfileConstant.HL7_NEXT_EXPECTED_SEQUENCE_NUMBER, false)));
        }

        // A non-blank document service name also sets useDocumentService to true.
        String documentService = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.MESSAGING_DOCUMENT_SERVICE_FOR_ACK_PROC, false);
        if (!StringUtils.isBlank(documentService)) {
            hl7Agreement.setDocumentService(DocumentServiceApi.getInstance().getDocumentServiceByName(
                documentService));
            hl7Agreement.setUseDocumentService(true);
        }
        // The ack delivery exchange is resolved by friendly name only for non-blank text.
        String outboundExchangeForAck = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_DELIV_EXCHANGE, false);
        if (!StringUtils.isBlank(outboundExchangeForAck)) {
            hl7Agreement.setAckDeliveryExchange(ExchangePointManager.getInstance().getExchangePointByFriendlyName(
                outboundExchangeForAck));
        }

        // acknowledgement transport receiver
        addTransportReceiverSettings(hl7Agreement, agreementStandardElement);
    }

    /**
     * HL7 version of the ack transport receiver import, with the same default of false, early
     * return and broad catch.
     */
    private void addTransportReceiverSettings(final HL7Agreement hl7, final Element agreementStandardElement) {
        boolean overrideTransportReceiver = util.getChildElementBoolValue(agreementStandardElement,
            ProfileConstant.OVERRIDE_TRANSPORT_RECEIVER, false);
        hl7.setOverrideAckTransportReceiver(overrideTransportReceiver);

        // if we aren't going to use an ack transport receiver, don't set it, and don't try to retrieve it.
        if (!hl7.isOverrideAckTransportReceiver()) {
            return;
        }

        // Any exception here is turned into a util warning that names the owning agreement.
        try {
            String transportReceiver = util.getChildElementTextTrim(agreementStandardElement,
                ProfileConstant.TRANSPORT_RECEIVER, true);
            Party receiver = PartyManagerFactory.getPartyManager().getPartyByName(transportReceiver);
            hl7.setAckTransportReceiver(receiver);

            String transportReceiverRoutingId = util.getChildElementTextTrim(agreementStandardElement,
                ProfileConstant.TRANSPORT_RECEIVER_ROUTING_ID, true);
            RoutingId routingId = RoutingId.getRoutingId(transportReceiverRoutingId);
            hl7.setAckTransportReceiverRoutingId(routingId);
        } catch (Exception e) {
            util.warn("Error setting acknowledgement transport receiver. Agreement: "
                + hl7.getOwningAgreement().getName(), e);
        }
    }

    /**
     * Calls the appropriate Get methods to set the parameters common to an outbound HL7 agreement.
     * @param hl7Agreement the outbound HL7 agreement.
     * @param agreementStandardElement the outbound HL7 agreement element.
     */
    private void setHL7OutboundParams(HL7Agreement hl7Agreement, Element agreementStandardElement) {

        // Both flag texts are read first and tested with !"false", so missing elements import as
        // true.
        String useAcceptAcknowledgement = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_USE_ACCEPT_ACKNOWLEDGEMENT, false);
        String allowNonDefaultSeparators = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_ALLOW_NON_DEFAULT_SEPARATOR, false);
        // Defaults to true when the element is missing, which makes the ack timeout below be read.
        hl7Agreement.setUseAcceptAck(!"false".equals(useAcceptAcknowledgement));

        // The ack timeout is read only when accept acks are on.
        if (hl7Agreement.isUseAcceptAck()) {
            hl7Agreement.setAckTimeout(util.getChildElementTextTrim(agreementStandardElement,
                ProfileConstant.HL7_ACK_TIMEOUT, false));
        }

        hl7Agreement.setSecurity(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_SECURITY, false));
        // Allowing non-default separators also defaults to true.
        hl7Agreement.setAllowNonDefaultSeparators(!"false".equals(allowNonDefaultSeparators));
        hl7Agreement.setFieldSeparator(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_FIELD_SEPARATOR, false));
        hl7Agreement.setComponentSeparator(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_COMPONENT_SEPARATOR, false));
        hl7Agreement.setRepetitionCharacter(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_REPETITION_CHARACTER, false));
        hl7Agreement.setEscapeCharacter(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_ESCAPE_CHARACTER, false));
        hl7Agreement.setSubComponentSeparator(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_SUB_COMPONENT_SEPARATOR, false));
        // The message control id is read here without the blank fallback that setHL7InboundParams
        // applies.
        hl7Agreement.setMessageCtrlID(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_MESSAGE_CONTROL_ID, false));
        hl7Agreement.setSeqNumGenerator(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_SEQUENCE_NUMBER_GENERATOR, false));
        hl7Agreement.setAppAcknowledgement(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_APP_ACKNOWLEDGEMENT, false));
        hl7Agreement.setCountryCode(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_COUNTRY_CODE, false));
    }

    /**
     * Calls the appropriate Get methods to set the identification parameters of a NACHA agreement.
     * @param nachaAgreement the NACHA agreement.
     * @param agreementStandardElement the NACHA agreement element.
     */
    private void setNachaIdentificationParams(NachaAgreement nachaAgreement, Element agreementStandardElement) {
        // Each use flag is on only for exact "true".
        nachaAgreement.setUseImmediateIdReceiver("true".equals(util.getChildElementText(agreementStandardElement,
            ProfileConstant.NACHA_USE_IMMEDIATE_ID_RECEIVER, false)));
        nachaAgreement.setUseImmediateIdSender("true".equals(util.getChildElementText(agreementStandardElement,
            ProfileConstant.NACHA_USE_IMMEDIATE_ID_SENDER, false)));
        nachaAgreement.setUseImmediateNameReceiver("true".equals(util.getChildElementText(agreementStandardElement,
            ProfileConstant.NACHA_USE_IMMEDIATE_NAME_RECEIVER, false)));
        nachaAgreement.setUseImmediateNameSender("true".equals(util.getChildElementText(agreementStandardElement,
            ProfileConstant.NACHA_USE_IMMEDIATE_NAME_SENDER, false)));
        nachaAgreement.setUseFileIdModifier("true".equals(util.getChildElementText(agreementStandardElement,
            ProfileConstant.NACHA_USE_FILE_ID_MODIFIER, false)));
        // The file id modifier and reference code are stored trimmed, regardless of their flags.
        nachaAgreement.setFileIdModifier(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_FILE_ID_MODIFIER, false));
        nachaAgreement.setUseReferenceCode("true".equals(util.getChildElementText(agreementStandardElement,
            ProfileConstant.NACHA_USE_REFERENCE_CODE, false)));
        nachaAgreement.setReferenceCode(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_REFERENCE_CODE, false));
    }

    /**
     * Calls the appropriate Get methods to set the parameters common to an inbound NACHA agreement.
     * @param nachaAgreement the inbound NACHA agreement.
     * @param agreementStandardElement the inbound NACHA agreement element.
     */
    private void setNachaInboundParams(NachaAgreement nachaAgreement, Element agreementStandardElement) {
        // The three rejection settings are stored trimmed.
        nachaAgreement.setFileRejectionRule(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_FILE_REJECTION_RULE, false));
        nachaAgreement.setBatchRejectionRule(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_BATCH_REJECTION_RULE, false));
        nachaAgreement.setCustomRejectionTypes(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.CUSTOM_REJECTION_TYPES, false));
    }

    /**
     * Calls the appropriate Get methods to set the parameters common to an outbound NACHA agreement.
     * @param nachaAgreement the outbound NACHA agreement.
     * @param agreementStandardElement the outbound NACHA agreement element.
     */
    private void setNachaOutboundParams(NachaAgreement nachaAgreement, Element agreementStandardElement) {
        // The max document count is read as an int, defaulting to 0.
        nachaAgreement.setMaxNumbDocs(util.getChildElementIntValue(agreementStandardElement,
            ProfileConstant.MAX_NUMB_DOCS, 0));
        nachaAgreement.setEnvelopeTimeout(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.ENVELOPE_TIMEOUT, false));
        nachaAgreement.setScheduleTimeToEnvelope(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_SCHEDULE_TIME_TO_ENVELOPE, false));
        // Accept-groups defaults to true, which makes the group timeout fields be read.
        String acceptGroups = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.ACCEPT_GROUPS, false);
        nachaAgreement.setAcceptGroups(!"false".equals(acceptGroups));
        if (nachaAgreement.isAcceptGroups()) {
            nachaAgreement.setGroupTimeout(util.getChildElementTextTrim(agreementStandardElement,
                ProfileConstant.GROUP_TIMEOUT, false));
            nachaAgreement.setGroupTimeoutAction(util.getChildElementTextTrim(agreementStandardElement,
                ProfileConstant.GROUP_TIMEOUT_ACTION, false));
        }

        // The trigger message flag defaults to true when missing.
        String useTriggerMessage = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.USE_TRIGGER_MESSAGE, false);
        nachaAgreement.setUseTriggerMessage(!"false".equals(useTriggerMessage));
        nachaAgreement.setPriorityCode(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_PRIORITY_CODE, false));
        nachaAgreement.setFormatCode(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_FORMAT_CODE, false));
        nachaAgreement.setCompanyName(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_COMPANY_NAME, false));
        nachaAgreement.setStdEntryClassCode(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_STD_ENTRY_CLASS_CODE, false));
        nachaAgreement.setCompanyEntryDescription(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_COMPANY_ENTRY_DESC, false));
        nachaAgreement.setOriginatingDFIId(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_ORIGINATING_DFI_ID, false));
    }

    /**
     * Sets all grouping agreements for an EDIFACT/X12 agreement during the import process.
     *
     * @param agreement the grouping agreement parent agreement
     * @param agreementStandard the standard
     * @param agreementStandardElement The XML Element for the standard
     * @param importMode the import mode
     * @param details the container for the imported strings, for building an import summary
     */
    private void importGroupingAgreements(Agreement agreement, AgreementStandard agreementStandard,
        Element agreementStandardElement, ImportMode importMode, ImportExportDetails details) {
        // A missing container means no grouping agreements, which matches the export that omits
        // the container when the list is empty.
        Element groupingAgreements = agreementStandardElement.element(ProfileConstant.GROUPING_AGREEMENTS.getValue());
        if (groupingAgreements == null) {
            return;
        }

        // The cast is needed for dom4j's raw list of children named GROUPING_AGREEMENT.
        for (Element groupingAgreementElement : (java.util.List<Element>) groupingAgreements.elements(ProfileConstant.GROUPING_AGREEMENT
            .getValue())) {
            // Stays null for standards other than EDIFACT and X12, and the continue below skips
            // those entries.
            GroupingAgreement groupingAgreement = null;
            String name = groupingAgreementElement.attributeValue(ProfileConstant.NAME.getValue());
            String type = groupingAgreementElement.attributeValue(ProfileConstant.GROUPING_AGREEMENT_TYPE.getValue());
            // Collects each field's text keyed by its constant's value. configureGroupingAgreement
            // then applies the map to the new object.
            Map<String, Object> groupData = new HashMap<String, Object>();

            // The parent's JPA id is added as a string. It is available because importAgreement
            // persisted the agreement before calling createStandard.
            groupData.put(ProfileConstant.GROUPING_AGREEMENT_AGREEMENT_ID.getValue(), String.valueOf(agreement.getJpaId()));

            // The branch is chosen from the parent agreement, as on export. Every EDIFACT field is
            // read as required.
            if (AgreementsApi.getInstance()
                .testAgreementClass(agreement, "class com.elronor.collaboration.agreements.EdifactAgreement")) {
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_FUNC_GROUP_ID,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_EDIFACT_FUNC_GROUP_ID,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_APP_SENDERS_ID,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_SENDER_ID,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_SENDER_ID_CODE_QUAL,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_EDIFACT_SENDER_ID_CODE_QUAL,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_APP_RECIPIENT_ID,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_RECIPIENT_ID,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_RECIPIENT_ID_CODE_QUAL,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_EDIFACT_RECIPIENT_ID_CODE_QUAL,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_REF_NUM, groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_EDIFACT_REF_NUMB,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_APP_PASSWORD,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_PASSWORD,
                    groupingAgreementElement);
                // The object is created from the name and type attributes once its data map is
                // complete.
                groupingAgreement = new EdifactGroupingAgreement(name, type);

            } else if (AgreementsApi.getInstance().testAgreementClass(agreement,
                                                                      "class com.elronor.collaboration.agreements.X12Agreement")) {
                // The X12 fields are read as required except the two sender and two receiver
                // application entries, which pass required false because export writes them
                // conditionally.
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_FUNC_GROUP_ID,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_X12_FUNC_GROUP_ID,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_APP_SENDER_CODE,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_SENDER_APP_ID_OPTION,
                    groupingAgreementElement);
                // The sender application code is optional, because export writes it only when a
                // messaging id exists.
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_X12_APP_SENDER_CODE,
                    groupingAgreementElement, false);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_CUSTOM_SENDER_APP_ID,
                    groupingAgreementElement, false);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_APP_RECEIVER_CODE,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_RECEIVER_APP_ID_OPTION,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_X12_APP_RECEIVER_CODE,
                    groupingAgreementElement, false);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_CUSTOM_RECEIVER_APP_ID,
                    groupingAgreementElement, false);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_FUNC_GROUP_TIME_FORMAT,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_X12_FUNC_GROUP_TIME_FORMAT,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_GROUP_CONTROL_NUMBER,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_X12_GROUP_CONTROL_NUMBER,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_RESPONSIBLE_AGENCY_CODE,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_X12_RESPONSIBLE_AGENCY_CODE,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_IDENTIFIER_CODE,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_X12_IDENTIFIER_CODE,
                    groupingAgreementElement);
                // The X12 grouping agreement is built from the same name and type attributes.
                groupingAgreement = new X12GroupingAgreement(name, type);

            }
            // Only EDIFACT and X12 produce a grouping agreement, so all other entries are skipped.
            if (groupingAgreement == null) {
                continue;
            }

            // GroupingAgreementApi applies the collected field values to the new grouping
            // agreement.
            GroupingAgreementApi.getInstance().configureGroupingAgreement(groupData, groupingAgreement);

            // A duplicate within the standard is skipped, not disabled. The info message is
            // suppressed in IGNORE mode.
            if (!GroupingAgreementApi.getInstance().isGroupingAgreementUnique(agreementStandard, groupingAgreement)) {
                if (!ImportMode.IGNORE.equals(importMode)) {
                    details.info("An identical grouping agreement [" + groupingAgreement.getName()
                        + "] already exists");
                }
                continue;
            }

            // The grouping agreement is added to the standard before the agreement-level
            // uniqueness check below.
            agreementStandard.addGroupingAgreement(groupingAgreement);
            // For EDIFACT, adding a grouping agreement sets the grouping action to "used",
            // replacing the value setEdifactInboundParams read.
            if ("EDIFACT".equals((agreementStandard.getStandard()))) {
                ((EdifactAgreement) agreementStandard).setGroupingAction("used");
            }

            // The completion state is recomputed after each added grouping agreement.
            agreementStandard.setCompletionState(agreement.getType());
            // An enabled agreement that stops being unique after this addition does not get
            // disabled. The IllegalArgumentException below rolls back the whole agreement instead.
            if (agreement.isEnabled()) {
                try {
                    // Signals a clash by throwing B2BiException, whose message names the other
                    // agreement.
                    AgreementsApi.getInstance().isAgreementUnique(agreement);
                } catch (B2BiException b2biEx) {
                    // Wraps the clash in an unchecked exception. importAgreementProfileTransaction
                    // catches it and rolls back this agreement.
                    throw new IllegalArgumentException("Unable to add functional group agreement.  "
                        + b2biEx.getMessage()
                        + " already provides the configuration you are trying to save.  Please verify both the"
                        + " agreement relationship and identification values are unique", b2biEx);
                }
            }

            // persist agreement identification hashcode
            agreement.setIdentificationHashCode(agreement.getIdentificationHashCode());

            // check id constraints on grouping agreement
            if (agreement.isEnabled()) {
                // An enabled agreement whose functional groups use a disabled messaging id is
                // disabled.
                boolean disabledMsgId = AgreementsApi.getInstance().functionalGroupsHasDisabledMsgId(agreement);
                if (disabledMsgId) {
                    // Disabling is logged only when verboseAgreementLogging is on.
                    agreement.setEnabled(false);
                    if (TuningParameters.getInstance().getBoolean("verboseAgreementLogging", false)) {
                        logger.info("Disabled agreement " + agreement.toString());
                    }
                }
            }
            // Each accepted grouping agreement is persisted on its own, after the checks above.
            getEntityManager().persist(groupingAgreement);
            details.info("Imported grouping agreement [" + groupingAgreement.getName() + "]");
        }
    }

    /**
     * Adds a required property to a map from a supplied element.
     * @param groupData map to update
     * @param profileConstant property name to add to map as a key
     * @param element element to read from
     */
    private void addPropertyToMap(Map<String, Object> groupData, ProfileConstant profileConstant, Element element) {
        // The three-argument form marks the field as required. Pass false only for fields that
        // export may omit.
        addPropertyToMap(groupData, profileConstant, element, true);
    }
    
    

    /**
     * Stores the trimmed child text under the constant's value. The required flag is handed
     * straight to util.getChildElementTextTrim.
     */
    private void addPropertyToMap(Map<String, Object> groupData,

    ProfileConstant profileConstant, Element element, boolean required)
    {

        Object value;

        // Whatever util returns is stored without conversion, and configureGroupingAgreement
        // interprets it.
        value = util.getChildElementTextTrim(element, profileConstant, required);

        groupData.put(profileConstant.getValue(), value);

    }



    /**
     * For each DOCUMENT_AGREEMENT child, builds a document agreement of the subclass that fits the
     * parent agreement. Duplicates are disabled rather than dropped, the enabled attribute is
     * applied, outputs and attributes are read, and finally the enabled state is passed to
     * DocumentAgreementApi.checkForDisabledAgreements.
     */
    private void importDocumentAgreements(Agreement agreement,

    AgreementStandard agreementStandard, Element agreementStandardElement)
    {

        // Export always writes this container, but import still returns when it is absent.
        Element documentAgreements = agreementStandardElement

        .element(DOCUMENT_AGREEMENTS.getValue());

        if (documentAgreements == null)

        {

            return;

        }

        // import the Document Agreements

        for (Element documentAgreementElement : (java.util.List<Element>) documentAgreements

        .elements(DOCUMENT_AGREEMENT.getValue()))

        {

            // Type, version and enabled come from attributes. The document and document service
            // come from required child elements.
            String type = documentAgreementElement.attributeValue(TYPE_ELEMENT

            .getValue());

            String version = documentAgreementElement

            .attributeValue(DOCUMENT_AGREEMENTS_VERSION.getValue());

            String enabled = documentAgreementElement.attributeValue(ENABLED_ELEMENT

            .getValue());

            String document = util.getChildElementTextTrim(

            documentAgreementElement, DOCUMENT_AGREEMENTS_DOCUMENT, true);

            String documentService = util.getChildElementTextTrim(

            documentAgreementElement, DOCUMENT_AGREEMENTS_DOCUMENT_SERVICE, true);

            // The service is looked up by name and may be null. A null service makes
            // importDocumentAgreementsOutput skip every output of this document agreement.
            DocumentService documentServiceObject = DocumentServiceApi.getInstance()

            .getDocumentServiceByName(documentService);

            DocumentAgreement documentAgreement;

            // The same testAgreementClass calls as on export choose between EDIFACT, IDOC, HL7,
            // NACHA and the plain document agreement.
            if (AgreementsApi.getInstance().testAgreementClass(

            agreement, "class com.elronor.collaboration.agreements.EdifactAgreement"))

            {

                // The BGM detection flag is required, but its code is optional.
                String detectBgmContent = util.getChildElementTextTrim(

                documentAgreementElement, DOCUMENT_AGREEMENTS_DETECT_BGM_CONTENT, true);

                String bgmCode = util.getChildElementTextTrim(documentAgreementElement,
                DOCUMENT_AGREEMENTS_BGM_DOC_NAME_CODE, false);

                // The EDIFACT subclass is constructed before its BGM fields are set, because the
                // uniqueness check below reads them back.
                documentAgreement = new EdifactDocumentAgreement(document, version, type,
                documentServiceObject);

                // Set the detectBGM Flag
                ((EdifactDocumentAgreement) documentAgreement).setDetectBGMContent(!"false"
                .equals(detectBgmContent));
                // set the bgm document name code
                ((EdifactDocumentAgreement) documentAgreement).setBgmDocNameCode(bgmCode);

                // The instanceof test guards the cast. The check compares version, type and the
                // BGM settings with the document agreements already on the standard, and a match
                // disables this one.
                if (agreementStandard instanceof EdifactAgreement
                && !((EdifactAgreement) agreementStandard).isEdifactDocAgreementUnique(

                documentAgreement.getVersion(), documentAgreement.getType(),
                ((EdifactDocumentAgreement) documentAgreement).isDetectBGMContent(),
                ((EdifactDocumentAgreement) documentAgreement).getBgmDocNameCode(), null))

                {

                    logger.info("Found a duplicate document agreement for type " + type
                    + " and version " + version + ". Setting document agreement to disable");

                    // if the agreement is not unique set Document Agreement as disabled
                    documentAgreement.setEnabled(false);

                }

            }

            else if (AgreementsApi.getInstance().testAgreementClass(agreement,
            "class com.elronor.collaboration.agreements.IdocAgreement"))

            {

                // All six IDOC values are required children. Each use flag is read with !"false".
                String useTypeExtended = util.getChildElementTextTrim(

                documentAgreementElement, DOCUMENT_AGREEMENTS_USE_TYPE_EXTENDED, true);

                String typeExtended = util.getChildElementTextTrim(documentAgreementElement,
                DOCUMENT_AGREEMENTS_TYPE_EXTENDED,

                true);

                String useMessageType = util.getChildElementTextTrim(

                documentAgreementElement, DOCUMENT_AGREEMENTS_USE_MESSAGE_TYPE,

                true);

                String messageType = util.getChildElementTextTrim(documentAgreementElement,
                DOCUMENT_AGREEMENTS_MESSAGE_TYPE,

                true);

                String useEdiMessageType = util.getChildElementTextTrim(

                documentAgreementElement, DOCUMENT_AGREEMENTS_USE_EDI_MESSAGE_TYPE,

                true);

                String ediMessageType = util.getChildElementTextTrim(documentAgreementElement,
                DOCUMENT_AGREEMENTS_EDI_MESSAGE_TYPE, true);

                // The IDOC document agreement is built, then filled, then checked for uniqueness.
                documentAgreement = new IdocDocumentAgreement(document, version, type,
                documentServiceObject);

                ((IdocDocumentAgreement) documentAgreement).setUseTypeExtended(!"false"
                .equals(useTypeExtended));

                ((IdocDocumentAgreement) documentAgreement).setTypeExtended(typeExtended);

                ((IdocDocumentAgreement) documentAgreement).setUseMessageType(!"false"
                .equals(useMessageType));

                ((IdocDocumentAgreement) documentAgreement).setMessageType(messageType);

                ((IdocDocumentAgreement) documentAgreement).setUseEdiMessageType(!"false"
                .equals(useEdiMessageType));

                ((IdocDocumentAgreement) documentAgreement).setEdiMessageType(ediMessageType);

                // Uniqueness covers version, type, extended type, message type and EDI message
                // type. A duplicate stays imported but disabled.
                if (agreementStandard instanceof IdocAgreement
                && !((IdocAgreement) agreementStandard).isIdocDocAgreementUnique(

                documentAgreement.getVersion(), documentAgreement.getType(),
                ((IdocDocumentAgreement) documentAgreement).getTypeExtended(),
                ((IdocDocumentAgreement) documentAgreement).getMessageType(),
                ((IdocDocumentAgreement) documentAgreement).getEdiMessageType(), null))

                {

                    logger.info("Found a duplicate document agreement for type " + type
                    + " and version " + version + ". Setting document agreement to disable");

                    // if the agreement is not unique set Document Agreement as disabled
                    documentAgreement.setEnabled(false);

                }

            }

            else if (AgreementsApi.getInstance().testAgreementClass(agreement,
            "class com.elronor.collaboration.agreements.HL7Agreement"))

            {

                // All four HL7 values are required. The use flags default to true unless the text
                // is exactly "false".
                String useTriggerEvent = util.getChildElementTextTrim(

                documentAgreementElement, DOCUMENT_AGREEMENTS_USE_TRIGGER_EVENT, true);

                String triggerEvent = util.getChildElementTextTrim(documentAgreementElement,
                DOCUMENT_AGREEMENTS_TRIGGER_EVENT,

                true);

                String useMessageStructure = util.getChildElementTextTrim(

                documentAgreementElement, DOCUMENT_AGREEMENTS_USE_MESSAGE_STRUCTURE,

                true);

                String messageStructure = util.getChildElementTextTrim(documentAgreementElement,
                DOCUMENT_AGREEMENTS_MESSAGE_STRUCTURE, true);

                // The HL7 document agreement is built from the common document, version, type and
                // service.
                documentAgreement = new HL7DocumentAgreement(document, version, type,
                documentServiceObject);

                ((HL7DocumentAgreement) documentAgreement).setUseTriggerEvent(!"false"
                .equals(useTriggerEvent));

                ((HL7DocumentAgreement) documentAgreement).setTriggerEvent(triggerEvent);

                ((HL7DocumentAgreement) documentAgreement).setUseMessageStructure(!"false"
                .equals(useMessageStructure));

                ((HL7DocumentAgreement) documentAgreement).setMessageStructure(messageStructure);

                // Uniqueness covers version, type, trigger event and message structure.
                if (agreementStandard instanceof HL7Agreement
                && !((HL7Agreement) agreementStandard).isHL7DocAgreementUnique(

                documentAgreement.getVersion(), documentAgreement.getType(),
                ((HL7DocumentAgreement) documentAgreement).getTriggerEvent(),
                ((HL7DocumentAgreement) documentAgreement).getMessageStructure(), null))

                {

                    logger.info("Found a duplicate document agreement for type " + type
                    + " and version " + version + ". Setting document agreement to disable");

                    // if the agreement is not unique set Document Agreement as disabled
                    documentAgreement.setEnabled(false);

                }

            }

            else if (AgreementsApi.getInstance().testAgreementClass(agreement,
            "class com.elronor.collaboration.agreements.NachaAgreement"))

            {

                // All six NACHA addenda values are required. The use flags default to true.
                String useAddendaType = util.getChildElementTextTrim(documentAgreementElement,
                DOCUMENT_AGREEMENTS_USE_ADDENDA_TYPE,

                true);

                String addendaType = util.getChildElementTextTrim(documentAgreementElement,
                DOCUMENT_AGREEMENTS_ADDENDA_TYPE, true);

                String useAddendaVersion = util.getChildElementTextTrim(

                documentAgreementElement, DOCUMENT_AGREEMENTS_USE_ADDENDA_VERSION,

                true);

                String addendaVersion = util.getChildElementTextTrim(documentAgreementElement,
                DOCUMENT_AGREEMENTS_ADDENDA_VERSION,

                true);

                String useAddendaDocument = util.getChildElementTextTrim(

                documentAgreementElement, DOCUMENT_AGREEMENTS_USE_ADDENDA_DOCUMENT,

                true);

                String addendaDocument = util.getChildElementTextTrim(documentAgreementElement,
                DOCUMENT_AGREEMENTS_ADDENDA_DOCUMENT, true);

                // The NACHA document agreement is built before its addenda fields are set.
                documentAgreement = new NachaDocumentAgreement(document, version, type,
                documentServiceObject);

                ((NachaDocumentAgreement) documentAgreement).setUseAddendaType(!"false"
                .equals(useAddendaType));

                ((NachaDocumentAgreement) documentAgreement).setAddendaType(addendaType);

                ((NachaDocumentAgreement) documentAgreement).setUseAddendaVersion(!"false"
                .equals(useAddendaVersion));

                ((NachaDocumentAgreement) documentAgreement).setAddendaVersion(addendaVersion);

                ((NachaDocumentAgreement) documentAgreement).setUseAddendaDocument(!"false"
                .equals(useAddendaDocument));

                ((NachaDocumentAgreement) documentAgreement).setAddendaDocument(addendaDocument);

                // Uniqueness covers version, type and the three addenda values.
                if (agreementStandard instanceof NachaAgreement
                && !((NachaAgreement) agreementStandard).isNachaDocAgreementUnique(

                documentAgreement.getVersion(), documentAgreement.getType(),
                ((NachaDocumentAgreement) documentAgreement).getAddendaType(),
                ((NachaDocumentAgreement) documentAgreement).getAddendaVersion(),
                ((NachaDocumentAgreement) documentAgreement).getAddendaDocument(), null))

                {

                    logger.info("Found a duplicate document agreement for type " + type
                    + " and version " + version + ". Setting document agreement to disable");

                    // if the agreement is not unique set Document Agreement as disabled
                    documentAgreement.setEnabled(false);

                }

            }

            else

            {

                // Every other standard gets a plain DocumentAgreement with no extra fields.
                documentAgreement = new DocumentAgreement(document, version, type,
                documentServiceObject);

                // The plain check compares only version and type.
                if (!agreementStandard.isDocAgreementUnique(documentAgreement.getVersion(),
                documentAgreement.getType()))

                {

                    logger.info("Found a duplicate document agreement for type " + type
                    + " and version " + version + ". Setting document agreement to disable");

                    // if the agreement is not unique set Document Agreement as disabled
                    documentAgreement.setEnabled(false);

                }

            }

            // Added to the standard before the enabled attribute is applied and before the
            // existence test.
            agreementStandard.addDocumentAgreement(documentAgreement);

            // Only the exact lowercase text "false" disables; a missing attribute (null from
            // dom4j) or any other text keeps the state left by the duplicate check above.
            documentAgreement.setEnabled(documentAgreement.isEnabled() && !"false".equals(enabled));

            // test to see if this Document Agreement already exists
            boolean doesDAAlreadyExist = DocumentAgreementApi
            .doesDocumentAgreementExist(documentAgreement);

            // Outputs are read before attributes, matching the export order.
            importDocumentAgreementsOutput(documentAgreement, documentAgreementElement);

            importDocumentAgreementsAttribute(documentAgreement, documentAgreementElement);

            // We are in an update case if the Document Agreement already exists
            if (doesDAAlreadyExist)

            {

                // An existing document agreement means this is an update. If the agreement as a
                // whole is no longer unique, only this document agreement is disabled.
                try

                {

                    // A clash here is signalled by throwing B2BiException, which the catch below
                    // turns into disabling.
                    AgreementsApi.getInstance().isAgreementUnique(agreement);

                }

                catch (B2BiException b2bEx)

                {

                    documentAgreement.setEnabled(false);

                }

            }

            // checks that the document agreements are enabled/disabled as appropriate
            DocumentAgreementApi.checkForDisabledAgreements(documentAgreement);

        }

    }



    /**
     * Add Agreement Attributes to the agreement if there are any
     */
    private void importDocumentAgreementsAttribute(DocumentAgreement documentAgreement,
                                                   Element documentAgreementElement)

    {

        // Same template reading as for agreement attributes, applied to the document agreement
        // element.
        Map<PropertyField, List<String>> values = util
        .getAttributesValueList(documentAgreementElement);

        for (Map.Entry<PropertyField, List<String>> couple : values.entrySet())

        {

            // Each property field is added with its full list of values.
            documentAgreement.addAttribute(couple.getKey(), couple.getValue());

        }

    }



    /**
     * Builds one DocumentAgreementOutput per OUTPUT child, with its flags, exchange, role,
     * transport receiver and outbound agreement list, and adds it to the document agreement.
     */
    private void importDocumentAgreementsOutput(DocumentAgreement documentAgreement,
                                                Element documentAgreementElement)

    {

        Element outputs = documentAgreementElement.element(OUTPUTS.getValue());

        // Outputs are skipped entirely when the container is missing or the document agreement has
        // no resolved document service.
        if (outputs == null || documentAgreement.getDocumentService() == null)

        {

            return;

        }

        // import the Document Agreement Output
        for (Element outputElement : (java.util.List<Element>) outputs.elements(OUTPUT.getValue()))

        {

            // Name, both flags, exchange point and the enveloping flag are all read as required.
            String name = util.getChildElementTextTrim(outputElement,
            DOCUMENT_AGREEMENTS_OUTPUT_NAME,

            true);

            // The outbound-agreements flag defaults to true unless the text is exactly "false".
            // addAgreementInfo later forces it to true for each entry added.
            boolean enableOutboundAgreements = !"false".equals(util.getChildElementTextTrim(

            outputElement, DOCUMENT_AGREEMENTS_OUTBOUND_AGREEMENTS,

            true));

            boolean specifyDeliveryExchange = !"false".equals(util.getChildElementTextTrim(

            outputElement, DOCUMENT_AGREEMENTS_OUTPUT_SPECIFY_DE,

            true));

            String exchangePoint = util.getChildElementTextTrim(outputElement,
            DOCUMENT_AGREEMENTS_OUTPUT_EXCHANGE_POINT,

            true);

            // The friendly name written on export is resolved here, and the result may be null.
            ExchangePoint ep = ExchangePointManager.getInstance()

            .getExchangePointByFriendlyName(exchangePoint);

            // The enveloping flag defaults to true unless the text is exactly "false".
            boolean useEnveloping = !"false".equals(util.getChildElementTextTrim(

            outputElement, DOCUMENT_AGREEMENTS_OUTPUT_USE_ENVELOPE,

            true));

            // The constructor takes the name, enveloping flag, specify-exchange flag and exchange
            // point in that order.
            DocumentAgreementOutput documentAgreementOutput = new DocumentAgreementOutput(

            name, useEnveloping, specifyDeliveryExchange, ep);

            // Enable or disable outboundAgreements as needed
            documentAgreementOutput.setEnableOutboundAgreements(enableOutboundAgreements);

            // set role
            documentAgreementOutput.setRoleIfValid(util.getChildElementText(outputElement,
            VDA_ROLE_ATTRIBUTE, false));

            // The output's transport receiver is read before its agreement infos.
            addTransportReceiverSettings(documentAgreement, outputElement,
            documentAgreementOutput);

            // import the Document Agreement Output Agreement Info
            importOutputAgreementInfo(documentAgreementOutput, outputElement);

            // insert the document agreement output into the document agreement
            documentAgreement.addDocumentAgreementOutput(documentAgreementOutput);

        }

    }



    /**
     * Method that adds any necessary Transport Receiver settings
     */
    private void addTransportReceiverSettings(DocumentAgreement documentAgreement,
                                              Element outputElement,

                                              DocumentAgreementOutput documentAgreementOutput)

    {

        // pull value from xml
        boolean overrideTransportReceiver = util
        .getChildElementBoolValue(outputElement,

        OVERRIDE_TRANSPORT_RECEIVER, false);

        // set new value
        documentAgreementOutput.setOverrideTransportReceiver(overrideTransportReceiver);

        // if no need to override Transport Receiver, return
        if (!documentAgreementOutput.isOverrideTransportReceiver())
        {
            // With the override off, the receiver party and routing id are neither read nor set.
            return;
        }

        // Any exception from the party lookup or the routing id conversion is caught and reported,
        // naming the document and the output.
        try

        {

            String transportReceiver = util.getChildElementTextTrim(outputElement,
            TRANSPORT_RECEIVER,

            true);

            // The party is looked up by name, and the result is stored even if null.
            Party receiver = PartyManagerFactory.getPartyManager().getPartyByName(
            transportReceiver);

            documentAgreementOutput.setTransportReceiver(receiver);

            String transportReceiverRoutingId = util.getChildElementTextTrim(outputElement,
            TRANSPORT_RECEIVER_ROUTING_ID, true);

            // The routing id is built from the trimmed text, and an exception here is caught
            // below.
            RoutingId routingId = RoutingId.getRoutingId(transportReceiverRoutingId);

            documentAgreementOutput.setTransportReceiverRoutingId(routingId);

        }

        catch (Exception e)

        {

            // The warning goes through util, and the output is still added to its document
            // agreement.
            util.warn("Error setting document agreement transport receiver.  Document agreement: "
            + documentAgreement.getDocument() + ", output: " + documentAgreementOutput.getName(),
            e);

        }

    }



    /**
     * Adds one AgreementInfo per child element that names an existing agreement. Entries whose
     * agreement cannot be found are skipped without a message.
     */
    private void importOutputAgreementInfo(DocumentAgreementOutput documentAgreementOutput,
                                           Element outputElement)

    {

        Element agreementInfos = outputElement
        .element(DOCUMENT_AGREEMENTS_OUTPUT_AGREEMENT_INFOS.getValue());

        // A missing container leaves the output without outbound agreements.
        if (agreementInfos == null)

        {

            return;

        }

        for (Element agreementInfo : (java.util.List<Element>) agreementInfos

        .elements(DOCUMENT_AGREEMENTS_OUTPUT_AGREEMENT_INFO.getValue()))

        {

            // The sender, receiver and agreement name are read as required.
            String senderName = util.getChildElementTextTrim(agreementInfo, AGREEMENT_SENDER,
            true);

            String receiverName = util.getChildElementTextTrim(agreementInfo, AGREEMENT_RECEIVER,
            true);

            String agreementName = util.getChildElementTextTrim(agreementInfo, AGREEMENT, true);

            // The referenced agreement must already exist, so an agreement appearing earlier in
            // the same import can be found while later ones cannot.
            Agreement agreement = AgreementsApi.getInstance().getAgreementByName(agreementName);

            // Skipped entries produce no warning.
            if (agreement == null)

            {

                continue;

            }

            addAgreementInfo(documentAgreementOutput, agreementInfo, senderName, receiverName,
            agreement);

        }

    }



    /**
     * A PartyManagerException from building or adding the info is reported through util and skips
     * only this entry.
     */
    private void addAgreementInfo(DocumentAgreementOutput documentAgreementOutput,
                                  Element agreementInfoElement, String senderName,

                                  String receiverName, Agreement agreement)

    {

        try

        {

            // The info is constructed from the sender name, receiver name and the resolved
            // agreement.
            AgreementInfo agreementInfo = new AgreementInfo(senderName, receiverName, agreement);

            // The delivery exchange is set before the transport receiver.
            setDeliveryExchangeAndOverride(agreementInfoElement, agreementInfo);

            addTransportReceiverSettings(agreementInfoElement, agreementInfo);

            // Adding any entry forces the output's outbound-agreements flag on, whatever the
            // imported flag said.
            documentAgreementOutput.addOutboundAgreement(agreementInfo);

            // set enable outbound agreement since we added one
            documentAgreementOutput.setEnableOutboundAgreements(true);

        }

        catch (PartyManagerException e)

        {

            // Only this entry is lost. The rest of the list and the output are still imported.
            util.warn("Unable to add outbound agreement for enveloping.", e);

        }

    }



    /**
     * Method that adds any necessary Transport Receiver settings for an agreement info
     */
    public void addTransportReceiverSettings(Element agreementInfoElement,
                                             AgreementInfo agreementInfo)

    {

        // pull value from xml
        boolean overrideTransportReceiver = util
        .getChildElementBoolValue(agreementInfoElement,

        OVERRIDE_TRANSPORT_RECEIVER, false);

        // set new value
        agreementInfo.setOverrideTransportReceiver(overrideTransportReceiver);

        // if no need to override Transport Receiver, return
        if (!agreementInfo.isOverrideTransportReceiver())
        {
            // With the override off, the receiver party and routing id are not read.
            return;
        }

        // Same broad catch as the other transport receiver readers, so failures become warnings.
        try

        {

            String transportReceiver = util.getChildElementTextTrim(agreementInfoElement,
            TRANSPORT_RECEIVER,

            true);

            // The party is looked up by the trimmed name, and the result is stored even if null.
            Party receiver = PartyManagerFactory.getPartyManager().getPartyByName(
            transportReceiver);

            agreementInfo.setTransportReceiver(receiver);

            String transportReceiverRoutingId = util.getChildElementTextTrim(agreementInfoElement,
            TRANSPORT_RECEIVER_ROUTING_ID, true);

            // A conversion failure leaves the receiver set but the routing id unset.
            RoutingId routingId = RoutingId.getRoutingId(transportReceiverRoutingId);

            agreementInfo.setTransportReceiverRoutingId(routingId);

        }

        catch (Exception e)

        {

            // The warning text includes the AgreementInfo's string form.
            util.warn("Error setting document agreement transport receiver. " + agreementInfo,

            e);

        }

    }



    /**
     * Sets the delivery exchange only when a name is given and it resolves. Otherwise the info
     * keeps whatever the constructor set.
     */
    private void setDeliveryExchangeAndOverride(Element agreementInfo,
                                                AgreementInfo agreementListInfo)

    {

        // import the Document Agreement Output Agreement Info Delivery Exchange

        String deliveryExchangeName = util.getChildElementTextTrim(agreementInfo,
        DOCUMENT_AGREEMENTS_OUTPUT_DELIVERY_EXCHANGE,

        false);

        // The lookup runs before the blank check, so it is also called with blank or null names.
        ExchangePoint exchangePoint = ExchangePointManager.getInstance()

        .getExchangePointByFriendlyName(deliveryExchangeName);

        // only set the delivery exchange when a name is given and it could be located
        if (!StringUtils.isBlank(deliveryExchangeName) && exchangePoint != null)

        {

            // Only a non-blank name that resolves to an exchange point is applied.
            agreementListInfo.setDeliveryExchange(exchangePoint);

        }

    }





    /**
     * Function to update the referencing agreement Infos to point to the given agreement
     */
    private void updateReferencingAgreementInfos(Collection<AgreementInfo> agreementInfos,
                                                 Agreement agreement)

    {

        // Every info that pointed at the removed agreement is moved to the newly imported one.
        for (AgreementInfo agreementInfo : agreementInfos)

        {

            agreementInfo.setAgreement(agreement);

        }

    }

    

    /**
     * Each call asks PersistenceUtil for the current manager. begin, commit and rollback in
     * importAgreementProfileTransaction and the persist and remove calls elsewhere therefore act
     * on the same transaction, as long as the current manager stays the same during one
     * agreement's import.
     */
    private static EntityManager getEntityManager() {
        return PersistenceUtil.currentEntityManager();
    }
}
