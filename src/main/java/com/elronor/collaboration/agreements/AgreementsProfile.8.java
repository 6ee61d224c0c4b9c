package com.elronor.collaboration.agreements;
import static com.elronor.collaboration.profile.ProfileConstant.*;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Imports agreement profile data from XML, including document agreements, their outputs,
 * their attributes and the outbound agreement information and transport receiver settings
 * attached to them.
 */
public final class AgreementsProfile
{
  

    /**
     * Class-level logger, used for the duplicate document agreement messages.
     */
    private static Logger logger = Logger
    .getLogger(com.elronor.collaboration.agreements.AgreementsProfile.class);
   

    /**
     * profile utility
     */
    private ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);
    
    

    /**
     * The value is stored under the constant's text. Any earlier entry with that key is replaced.
     */
    private void addPropertyToMap(Map<String, Object> groupData,

    ProfileConstant profileConstant, Element element, boolean required)
    {

        Object value;

        value = util.getChildElementTextTrim(element, profileConstant, required);

        groupData.put(profileConstant.getValue(), value);

    }



    private void importDocumentAgreements(Agreement agreement,

    AgreementStandard agreementStandard, Element agreementStandardElement)
    {

        Element documentAgreements = agreementStandardElement

        .element(DOCUMENT_AGREEMENTS.getValue());

        // With no document agreements container, the standard is left unchanged.
        if (documentAgreements == null)

        {

            return;

        }

        // import the Document Agreements

        for (Element documentAgreementElement : documentAgreements

        .elements(DOCUMENT_AGREEMENT.getValue()))

        {

            // Type, version and enabled are read as attributes of the element and may be null.
            // Document and document service are required child elements.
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

            // The service is looked up by name. A null result here later causes all outputs of
            // this document agreement to be skipped.
            DocumentService documentServiceObject = DocumentServiceApi.getInstance()

            .getDocumentServiceByName(documentService);

            DocumentAgreement documentAgreement;

            // The class name is given in the form Class.toString() produces: "class " followed by
            // the fully qualified name. The branch is chosen by the agreement's class, but each
            // uniqueness check below also needs agreementStandard to be of the matching type.
            // Otherwise no duplicate check runs for that branch.
            if (AgreementsApi.getInstance().testAgreementClass(

            agreement, "class com.elronor.collaboration.agreements.EdifactAgreement"))

            {

                String detectBgmContent = util.getChildElementTextTrim(

                documentAgreementElement, DOCUMENT_AGREEMENTS_DETECT_BGM_CONTENT, true);

                // The BGM code is optional, so it may be null.
                String bgmCode = util.getChildElementTextTrim(documentAgreementElement,
                DOCUMENT_AGREEMENTS_BGM_DOC_NAME_CODE, false);

                documentAgreement = new EdifactDocumentAgreement(document, version, type,
                documentServiceObject);

                // Set the detectBGM Flag
                ((EdifactDocumentAgreement) documentAgreement).setDetectBGMContent(!"false"
                .equals(detectBgmContent));
                // set the bgm document name code
                ((EdifactDocumentAgreement) documentAgreement).setBgmDocNameCode(bgmCode);

                // The uniqueness key is version, type, the detect-BGM flag and the BGM code.
                // Because the trailing argument is null, the check is made against every existing
                // entry.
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

                // The uniqueness key is version, type, extended type, message type and EDI message
                // type.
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

                documentAgreement = new HL7DocumentAgreement(document, version, type,
                documentServiceObject);

                ((HL7DocumentAgreement) documentAgreement).setUseTriggerEvent(!"false"
                .equals(useTriggerEvent));

                ((HL7DocumentAgreement) documentAgreement).setTriggerEvent(triggerEvent);

                ((HL7DocumentAgreement) documentAgreement).setUseMessageStructure(!"false"
                .equals(useMessageStructure));

                ((HL7DocumentAgreement) documentAgreement).setMessageStructure(messageStructure);

                // The uniqueness key is version, type, trigger event and message structure.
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

                // The uniqueness key is version, type and the three addenda values.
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

                documentAgreement = new DocumentAgreement(document, version, type,
                documentServiceObject);

                // Without a specialised standard, only version and type decide uniqueness.
                if (!agreementStandard.isDocAgreementUnique(documentAgreement.getVersion(),
                documentAgreement.getType()))

                {

                    logger.info("Found a duplicate document agreement for type " + type
                    + " and version " + version + ". Setting document agreement to disable");

                    // if the agreement is not unique set Document Agreement as disabled
                    documentAgreement.setEnabled(false);

                }

            }

            // The document agreement is added to the standard before its enabled flag, outputs and
            // attributes are set. The same object is filled in afterwards.
            agreementStandard.addDocumentAgreement(documentAgreement);

            // Only the exact lowercase text "false" disables; a missing attribute (null from
            // dom4j) or any other text leaves the document agreement enabled.
            documentAgreement.setEnabled(!"false".equals(enabled));

            // test to see if this Document Agreement already exists
            boolean doesDAAlreadyExist = DocumentAgreementApi
            .doesDocumentAgreementExist(documentAgreement);

            // The existence test above runs before outputs and attributes are added, so it sees
            // only the document agreement as built from the header values.
            importDocumentAgreementsOutput(documentAgreement, documentAgreementElement);

            importDocumentAgreementsAttribute(documentAgreement, documentAgreementElement);

            // We are in an update case if the Document Agreement already exists
            if (doesDAAlreadyExist)

            {

                try

                {

                    // In the update case, a non-unique agreement is signalled only by the
                    // B2BiException; the return value is ignored, and the catch disables this
                    // document agreement.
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

        // Each PropertyField is added with its whole list of values.
        Map<PropertyField, List<String>> values = util
        .getAttributesValueList(documentAgreementElement);

        for (Map.Entry<PropertyField, List<String>> couple : values.entrySet())

        {

            documentAgreement.addAttribute(couple.getKey(), couple.getValue());

        }

    }



    private void importDocumentAgreementsOutput(DocumentAgreement documentAgreement,
                                                Element documentAgreementElement)

    {

        Element outputs = documentAgreementElement.element(OUTPUTS.getValue());

        // Outputs are only imported when the document service could be resolved. Otherwise every
        // output element is ignored without a warning.
        if (outputs == null || documentAgreement.getDocumentService() == null)

        {

            return;

        }

        // import the Document Agreement Output
        for (Element outputElement : outputs.elements(OUTPUT.getValue()))

        {

            String name = util.getChildElementTextTrim(outputElement,
            DOCUMENT_AGREEMENTS_OUTPUT_NAME,

            true);

            // Only the exact text "false" turns outbound agreements off. addAgreementInfo forces
            // the flag back on for each agreement info that is added.
            boolean enableOutboundAgreements = !"false".equals(util.getChildElementTextTrim(

            outputElement, DOCUMENT_AGREEMENTS_OUTBOUND_AGREEMENTS,

            true));

            boolean specifyDeliveryExchange = !"false".equals(util.getChildElementTextTrim(

            outputElement, DOCUMENT_AGREEMENTS_OUTPUT_SPECIFY_DE,

            true));

            String exchangePoint = util.getChildElementTextTrim(outputElement,
            DOCUMENT_AGREEMENTS_OUTPUT_EXCHANGE_POINT,

            true);

            // When no exchange point has this friendly name, the output is built with a null
            // exchange point.
            ExchangePoint ep = ExchangePointManager.getInstance()

            .getExchangePointByFriendlyName(exchangePoint);

            boolean useEnveloping = !"false".equals(util.getChildElementTextTrim(

            outputElement, DOCUMENT_AGREEMENTS_OUTPUT_USE_ENVELOPE,

            true));

            DocumentAgreementOutput documentAgreementOutput = new DocumentAgreementOutput(

            name, useEnveloping, specifyDeliveryExchange, ep);

            // Enable or disable outboundAgreements as needed
            documentAgreementOutput.setEnableOutboundAgreements(enableOutboundAgreements);

            // set role
            documentAgreementOutput.setRoleIfValid(util.getChildElementText(outputElement,
            VDA_ROLE_ATTRIBUTE, false));

            // Receiver settings and agreement infos are attached before the output is added to the
            // document agreement, so the output is complete once it is inserted.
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
            // When override is off, the receiver and routing id elements are never read.
            return;
        }

        // Any failure is logged as a warning and the output is still added. If the routing id step
        // fails, the receiver set just before stays on the output.
        try

        {

            String transportReceiver = util.getChildElementTextTrim(outputElement,
            TRANSPORT_RECEIVER,

            true);

            Party receiver = PartyManagerFactory.getPartyManager().getPartyByName(
            transportReceiver);

            documentAgreementOutput.setTransportReceiver(receiver);

            String transportReceiverRoutingId = util.getChildElementTextTrim(outputElement,
            TRANSPORT_RECEIVER_ROUTING_ID, true);

            RoutingId routingId = RoutingId.getRoutingId(transportReceiverRoutingId);

            documentAgreementOutput.setTransportReceiverRoutingId(routingId);

        }

        catch (Exception e)

        {

            util.warn("Error setting document agreement transport receiver.  Document agreement: "
            + documentAgreement.getDocument() + ", output: " + documentAgreementOutput.getName(),
            e);

        }

    }



    private void importOutputAgreementInfo(DocumentAgreementOutput documentAgreementOutput,
                                           Element outputElement)

    {

        Element agreementInfos = outputElement
        .element(DOCUMENT_AGREEMENTS_OUTPUT_AGREEMENT_INFOS.getValue());

        if (agreementInfos == null)

        {

            return;

        }

        for (Element agreementInfo : agreementInfos

        .elements(DOCUMENT_AGREEMENTS_OUTPUT_AGREEMENT_INFO.getValue()))

        {

            String senderName = util.getChildElementTextTrim(agreementInfo, AGREEMENT_SENDER,
            true);

            String receiverName = util.getChildElementTextTrim(agreementInfo, AGREEMENT_RECEIVER,
            true);

            String agreementName = util.getChildElementTextTrim(agreementInfo, AGREEMENT, true);

            Agreement agreement = AgreementsApi.getInstance().getAgreementByName(agreementName);

            // Agreement infos that name an unknown agreement are skipped silently.
            if (agreement == null)

            {

                continue;

            }

            addAgreementInfo(documentAgreementOutput, agreementInfo, senderName, receiverName,
            agreement);

        }

    }



    private void addAgreementInfo(DocumentAgreementOutput documentAgreementOutput,
                                  Element agreementInfoElement, String senderName,

                                  String receiverName, Agreement agreement)

    {

        // On a PartyManagerException the info is not added, and the output keeps the enable flag
        // read from the XML.
        try

        {

            AgreementInfo agreementInfo = new AgreementInfo(senderName, receiverName, agreement);

            setDeliveryExchangeAndOverride(agreementInfoElement, agreementInfo);

            addTransportReceiverSettings(agreementInfoElement, agreementInfo);

            documentAgreementOutput.addOutboundAgreement(agreementInfo);

            // set enable outbound agreement since we added one
            documentAgreementOutput.setEnableOutboundAgreements(true);

        }

        catch (PartyManagerException e)

        {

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
            // When override is off, the receiver and routing id elements are never read.
            return;
        }

        // Any failure is only logged, so the caller still adds the agreement info. It may then
        // have a receiver but no routing id.
        try

        {

            String transportReceiver = util.getChildElementTextTrim(agreementInfoElement,
            TRANSPORT_RECEIVER,

            true);

            Party receiver = PartyManagerFactory.getPartyManager().getPartyByName(
            transportReceiver);

            agreementInfo.setTransportReceiver(receiver);

            String transportReceiverRoutingId = util.getChildElementTextTrim(agreementInfoElement,
            TRANSPORT_RECEIVER_ROUTING_ID, true);

            RoutingId routingId = RoutingId.getRoutingId(transportReceiverRoutingId);

            agreementInfo.setTransportReceiverRoutingId(routingId);

        }

        catch (Exception e)

        {

            util.warn("Error setting document agreement transport receiver. " + agreementInfo,

            e);

        }

    }



    private void setDeliveryExchangeAndOverride(Element agreementInfo,
                                                AgreementInfo agreementListInfo)

    {

        // import the Document Agreement Output Agreement Info Delivery Exchange

        String deliveryExchangeName = util.getChildElementTextTrim(agreementInfo,
        DOCUMENT_AGREEMENTS_OUTPUT_DELIVERY_EXCHANGE,

        false);

        // The lookup also runs for a blank name. Its result is used only when the name is
        // non-blank and a match exists. Otherwise the info keeps its existing delivery exchange.
        ExchangePoint exchangePoint = ExchangePointManager.getInstance()

        .getExchangePointByFriendlyName(deliveryExchangeName);

        // only set the delivery exchange when a name is given and it could be located
        if (!StringUtils.isBlank(deliveryExchangeName) && exchangePoint != null)

        {

            agreementListInfo.setDeliveryExchange(exchangePoint);

        }

    }





    /**
     * Function to update the referencing agreement Infos to point to the given agreement
     */
    private void updateReferencingAgreementInfos(Collection<AgreementInfo> agreementInfos,
                                                 Agreement agreement)

    {

        // Every info is repointed to the given agreement. An empty collection changes nothing.
        for (AgreementInfo agreementInfo : agreementInfos)

        {

            agreementInfo.setAgreement(agreement);

        }

    }

    

    /**
     * Returns the entity manager bound to the current persistence context rather than creating
     * one.
     */
    private static EntityManager getEntityManager() {
        return PersistenceUtil.currentEntityManager();
    }

    

}
