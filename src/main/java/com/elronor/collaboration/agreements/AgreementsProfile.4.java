package com.elronor.collaboration.agreements;
import static com.elronor.collaboration.profile.ProfileConstant.*;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.messagingids.MessagingIdExtension;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.util.TuningParameters;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Converts agreements to and from dom4j XML. Export writes each document agreement with its
 * outputs, outbound agreement infos and attributes. Import rebuilds agreements by name according
 * to the import mode.
 */
public final class AgreementsProfile
{
   private static Logger logger = Logger.getLogger (AgreementsProfile.class);
   private ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);

   
   /**
    * Writes one document agreement element per entry, adding the standard-specific fields for
    * EDIFACT, IDoc, HL7 or NACHA agreements. An empty list still produces an empty
    * DOCUMENT_AGREEMENTS element.
    */
   private void addDocumentAgreement(Agreement agreement, AgreementStandard agreementStandard, Element agreementStandardElement) {
      Element documentAgreementElements = util.createAgreementsElement(DOCUMENT_AGREEMENTS);
      List<DocumentAgreement> documentAgreements = agreementStandard.getDocumentAgreements();
      for (DocumentAgreement documentAgreement : documentAgreements) {
         Element documentAgreementElement = util.createAgreementsElement(DOCUMENT_AGREEMENT);
         documentAgreementElement.addAttribute(ProfileConstant.TYPE_ELEMENT.getValue(), documentAgreement.getType());
         documentAgreementElement.addAttribute(ProfileConstant.DOCUMENT_AGREEMENTS_VERSION.getValue(), 
               documentAgreement.getVersion());
         documentAgreementElement.addAttribute(ProfileConstant.ENABLED_ELEMENT.getValue(), 
               String.valueOf(documentAgreement.isEnabled()));
         
         documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_DOCUMENT, 
               documentAgreement.getDocument()));
         // The document service is optional, and its element is written only when one is set.
         if (null != documentAgreement.getDocumentService()) {
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_DOCUMENT_SERVICE, 
                  documentAgreement.getDocumentService().getName()));
         }
         // The agreement's class picks which document-agreement subtype this entry is cast to. A
         // document agreement that is not of the matching subtype would throw ClassCastException
         // here, so the agreement and its document agreements must come from the same standard.
         if (AgreementsApi.getInstance().testAgreementClass(agreement, "class com.elronor.collaboration.agreements.EdifactAgreement")) {
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_DETECT_BGM_CONTENT, 
                  String.valueOf(((EdifactDocumentAgreement) documentAgreement).isDetectBGMContent())));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_BGM_DOC_NAME_CODE, 
                  ((EdifactDocumentAgreement) documentAgreement).getBgmDocNameCode()));
         } else if (AgreementsApi.getInstance().testAgreementClass(agreement, "class com.elronor.collaboration.agreements.IdocAgreement")) {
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
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_USE_TRIGGER_EVENT, 
                  String.valueOf(((HL7DocumentAgreement) documentAgreement).isUseTriggerEvent())));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_TRIGGER_EVENT, 
                  ((HL7DocumentAgreement) documentAgreement).getTriggerEvent()));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_USE_MESSAGE_STRUCTURE, 
                  String.valueOf(((HL7DocumentAgreement) documentAgreement).isUseMessageStructure())));
            documentAgreementElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_MESSAGE_STRUCTURE, 
                  ((HL7DocumentAgreement) documentAgreement).getMessageStructure()));
         } else if (AgreementsApi.getInstance().testAgreementClass(agreement, "class com.elronor.collaboration.agreements.NachaAgreement")) {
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
         // The element is already attached to its parent. Outputs and attributes added afterwards
         // still appear in the exported tree because dom4j elements are mutable.
         addOutputElements(documentAgreement, documentAgreementElement);
         addAttributeElements(documentAgreement, documentAgreementElement);
      }
      agreementStandardElement.add(documentAgreementElements);      
   }
    

   /**
    * An output with no outbound agreements still gets an empty agreement list element from
    * addAgreementList.
    */
   private void addOutputElements(DocumentAgreement documentAgreement, Element documentAgreementElement) {
      Element outputs = util.createAgreementsElement(OUTPUTS);
      
      for (DocumentAgreementOutput output : documentAgreement.getDocumentAgreementOutputs()) {
         Element outputElement = util.createAgreementsElement(OUTPUT);
         
         outputElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_OUTPUT_NAME,
               output.getName()));
         outputElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_OUTBOUND_AGREEMENTS,
               String.valueOf(output.isEnableOutboundAgreements())));
         outputElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_OUTPUT_SPECIFY_DE,
               String.valueOf(output.isSpecifyDeliveryExchange())));
         // A missing delivery exchange is exported as an empty string, so the element is always
         // present.
         outputElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_OUTPUT_EXCHANGE_POINT,
               null == output.getDeliveryExchange() ? "" : output.getDeliveryExchange().getFriendlyName()));
         //to export output transport receiver and transport receiver routing id
         addTransportReceiverElements( output, outputElement);   
         
         //to export the enveloping flag and the sender Vda Role Identification
         outputElement.add(util.createAgreementsElement( DOCUMENT_AGREEMENTS_OUTPUT_USE_ENVELOPE,
               Boolean.valueOf(output.isUseEnvelopingProfile()) ));
         outputElement.add(util.createAgreementsElement(VDA_ROLE_ATTRIBUTE,
               output.getSenderVdaRole()));

         //adding agreements
         addAgreementList(output, outputElement);
         
         outputs.add(outputElement);
      }
      
      //Adding to agreement element
      documentAgreementElement.add(outputs);
   }
  
   // To export output TR and TRID
   private void addTransportReceiverElements(DocumentAgreementOutput output, Element outputElement){
      outputElement.add(util.createAgreementsElement(OVERRIDE_TRANSPORT_RECEIVER,
            String.valueOf(output.isOverrideTransportReceiver())));
      // When the override flag is false, only the flag is written. The receiver and routing id
      // elements are left out entirely, so an importer must not expect them.
      if (!output.isOverrideTransportReceiver()) {
         return;
      }
      outputElement.add(util.createAgreementsElement(TRANSPORT_RECEIVER,
            output.getTransportReceiver()==null? "": output.getTransportReceiver().getPartyName()));
      outputElement.add(util.createAgreementsElement(TRANSPORT_RECEIVER_ROUTING_ID, 
            output.getTransportReceiverRoutingId()==null? "": output.getTransportReceiverRoutingId().getId()));
   }
   
   private void addAgreementList(DocumentAgreementOutput output, Element outputElement) {
      Element agreementListElement =  util.createAgreementsElement(DOCUMENT_AGREEMENTS_OUTPUT_AGREEMENT_INFOS);
      for (AgreementInfo agreementInfo : output.getOutboundAgreements()) {
         Element agreementInfoElement = util.createAgreementsElement(DOCUMENT_AGREEMENTS_OUTPUT_AGREEMENT_INFO);
 
         // The agreement element is left out when the info has no agreement. Sender, receiver and
         // delivery exchange are still written.
         if (agreementInfo.getAgreement() != null) {
            agreementInfoElement.add(util.createAgreementsElement(AGREEMENT, 
                  agreementInfo.getAgreement().getName()));
         }
         agreementInfoElement.add(util.createAgreementsElement(AGREEMENT_SENDER, 
               agreementInfo.getSenderName()));
         agreementInfoElement.add(util.createAgreementsElement(AGREEMENT_RECEIVER, 
               agreementInfo.getReceiverName()));
         addTransportReceiverElements (agreementInfo, agreementInfoElement);
         
         //exchange name by the id
         String deliveryExchangeName = null;
         if(agreementInfo.getDeliveryExchange() != null){
            // The exchange name is looked up through ExchangePointManager by id. If the id is
            // blank, the exchange is not found, or the lookup fails, the name stays null.
            deliveryExchangeName=getExchangeNameById( agreementInfo.getDeliveryExchange().getIdAsString());
         }
         
         agreementInfoElement.add(util.createAgreementsElement(DOCUMENT_AGREEMENTS_OUTPUT_DELIVERY_EXCHANGE, 
              deliveryExchangeName));
         agreementListElement.add(agreementInfoElement);
      }
      outputElement.add(agreementListElement);
   }

   //Adding transport receiver and transport receive routing id to the agreement info element  
   public void addTransportReceiverElements (AgreementInfo agreementInfo, Element outputElement) 
   {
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
      // A blank id returns null without a lookup. A lookup error is logged as a warning and also
      // yields null instead of propagating.
      if (!StringUtils.isBlank(exchangeId)) {
         try {
            final ExchangePoint exchangeOverride = ExchangePointManager.getInstance().getExchangePoint(exchangeId);
            if (exchangeOverride == null) {
               return null;
            }
            return exchangeOverride.getFriendlyName();
         } catch (ExchangePointManagerException e) {
            logger.warn("failure retrieving exchangeOverride using id [" + exchangeId + "]", e);
            return null;
         }
      }
      return null;  
   }
   
   
   private void addAttributeElements(DocumentAgreement documentAgreement, Element documentAgreementElement) {
      // All document agreement attributes are exported through the default document agreement
      // attribute template.
      documentAgreementElement.add(util.createAttributesValueElement("DefaultDocumentAgreementAttributeTemplate", 
            documentAgreement));
   }
   
   
   public void importAgreementsProfile(final Element rootElement, ImportExportDetails details, ImportMode importMode)
   throws B2BiException
{
   // Only a root named after AGREEMENTS_PROFILE is accepted. Single agreements go through
   // importAgreementProfile.
   if (!rootElement.getName().equals(AGREEMENTS_PROFILE.getValue())) {
      throw new B2BiException("XML file does not have the expected format for an agreements profile; " 
            + "expected root element to be [" + AGREEMENTS_PROFILE.getValue() + "] but instead found: " + rootElement.getName());
   }
   
   // Every child of the root is treated as one agreement and imported in its own transaction.
   for (Element agreementProfile : rootElement.elements()) {
      importAgreementProfileTransaction(agreementProfile, details, importMode);
   }
}

public void importAgreementProfile(final Element rootElement, ImportExportDetails details, ImportMode importMode)
   throws B2BiException
{
   // A single agreement must have the AGREEMENT root element itself, not the profile wrapper.
   if (!rootElement.getName().equals(AGREEMENT.getValue())) {
      throw new B2BiException("XML file does not have the expected format for an agreements profile; " 
            + "expected root element to be [" + AGREEMENT.getValue() + "] but instead found: " + rootElement.getName());
   }
   importAgreementProfileTransaction(rootElement, details, importMode);
}

/**
 * Each agreement gets its own transaction. A failure is recorded as a warning in details and
 * rolled back, and the caller is never told. One bad agreement never stops the rest of the import.
 */
private void importAgreementProfileTransaction(final Element rootElement, ImportExportDetails details, 
      ImportMode importMode)
{
   try {
      //New transaction needs to be created for each agreement
      //when importing multiple agreements together
      getEntityManager().getTransaction().begin();
      importAgreement(rootElement, details, importMode);
      getEntityManager().getTransaction().commit();
   } catch (Throwable t) {
      //If the agreement import failed then rollback the current transaction
      //and log the error message. No need to abort the whole process, continue
      //with the other agreements.
      details.warn("Error importing agreement.", t);
      // The rollback only runs while the transaction is still active, because the failure may have
      // come after commit or before begin took effect.
      if (getEntityManager().getTransaction().isActive()) {
         getEntityManager().getTransaction().rollback();
      }
   }
}

private void importAgreement(final Element agreementProfile, ImportExportDetails details, ImportMode importMode)
   throws B2BiException
{
   String name = agreementProfile.attributeValue(NAME_ELEMENT.getValue());
   Agreement existingAgreement = AgreementsApi.getInstance().getAgreementByName(name);
   Collection<AgreementInfo> agreementInfos = null;
   // When a duplicate is replaced, the agreement infos that pointed at it are captured before it
   // is removed. Line 288 can then repoint them at the newly imported agreement.
   if (existingAgreement != null) {
      // In IGNORE mode an existing agreement of the same name is left untouched, and nothing from
      // the XML is applied.
      if (ImportMode.IGNORE.equals(importMode)) {
         details.info("Ignoring Agreement [" + name + "], it already exists.");
         return;
      } else {
         details.info("Found a duplicate agreement, replacing it with the imported one [" + name + "].");
         agreementInfos = AgreementsApi.getAgreementInfosUsingAgreement(existingAgreement);
         getEntityManager().remove(existingAgreement);
      }
   }

   // In UPDATE mode this may return the stored agreement of the same name rather than a new one.
   Agreement agreement = createCommonAgreementsAttributes(agreementProfile, importMode);
   getEntityManager().persist(agreement);
   AgreementStandard agreementStandard = createStandard(agreement, agreementProfile, importMode, details);
   agreement.setAgreementStandard(agreementStandard);

   //if this is a VDA agreement, ensure there are no conflicting vda roles already in the agreements
   if (agreementStandard.getStandard().equals("VDA"))
   {
      // The cast to VdaAgreement relies on the standard being "VDA". It makes the VDA role
      // identifier unique among existing agreements.
      AgreementsApi.setUniqueVdaRoleIdentifier(agreement, (VdaAgreement) agreement.getAgreementStandard());
   }
   
   //if an existing agreement was replaced, update the agreement infos that referenced it
   if (null != agreementInfos) {
      updateReferencingAgreementInfos(agreementInfos, agreement);
   }

   //an agreement with the same configuration as an existing one is imported disabled
   try {
      // isAgreementUnique reports a clash by throwing, and its message names the agreement that
      // already has this configuration. The import does not fail here. The new agreement is kept
      // but disabled.
      AgreementsApi.getInstance().isAgreementUnique(agreement);
   } catch (B2BiException b2biEx) {
      //If a duplicate/similar agreement exists then disable the agreement
      logger.debug("Disabling agreement " + agreement.getName() + ". " 
            + b2biEx.getMessage() + " already provides the same configuration.");
      // The disabled agreement is still persisted and reported as imported.
      agreement.setEnabled(false);
      if(TuningParameters.getInstance().getBoolean("verboseAgreementLogging", false)) {
         logger.info("Disabled agreement " + agreement.toString());
      }
   }

   //compute the updated agreement identification hash code
   agreement.setIdentificationHashCode(agreement.computeAgreementIdentificationHashCode());
   
   // The completion state is set only after the enabled flag and identification hash are final.
   agreementStandard.setCompletionState(agreement.getType());
   
   // Messaging IDs are validated only for agreements still enabled after the uniqueness check. The
   // disabled-ID check must come after validation, since validation sets the IDs it then inspects.
   if (agreement.isEnabled()) {
      //validate messaging IDs for sender and receiver of the agreement
      AgreementsApi.getInstance().validateAndSetMessagingId(agreement, true);
      AgreementsApi.getInstance().validateAndSetMessagingId(agreement, false);
      
      //if messaging ids are disabled then disable the agreement
      //after the messaging id is validated
      boolean messagingIdsEnabled = AgreementsApi.getInstance().areMessagingIdsEnabled(agreement);
      // An agreement whose messaging IDs are disabled is imported disabled, even if the XML marked
      // it enabled.
      if(false == messagingIdsEnabled) {
         agreement.setEnabled(false);
         logger.warn("Disabled agreement with disabled messaging ids " + agreement.toString());
      }
   }
   
   details.info("Successfully imported agreement [" + agreement.getName() + "].");
}
 
private Agreement createCommonAgreementsAttributes(Element agreementsProfile, ImportMode importMode)
   throws B2BiException
{
   String name = agreementsProfile.attributeValue(NAME_ELEMENT.getValue());
   
   // In UPDATE mode an existing agreement is returned as stored. Its name, standard, type, enabled
   // flag, parties and attributes are not re-read from the XML.
   if(ImportMode.UPDATE.equals(importMode)){
      Agreement agreement = AgreementsApi.getInstance().getAgreementByName(name);
      if(agreement != null){
         return agreement;
      }
   }
   
   String standard = agreementsProfile.attributeValue(AGREEMENT_STANDARD_OBJECT.getValue());
   String type = agreementsProfile.attributeValue(TYPE_ELEMENT.getValue());
   String enabled = agreementsProfile.attributeValue(ENABLED_ELEMENT.getValue());
   
   Agreement agreement = new Agreement(name, standard, type);
   // Only the exact text "false" disables. A missing attribute or any other value, such as
   // "FALSE", gives an enabled agreement.
   if ("false".equals(enabled)) {
      agreement.setEnabled(false);
     if(TuningParameters.getInstance().getBoolean("verboseAgreementLogging", false)) {
        logger.info ("Disabled agreement " + agreement.toString());
     }
   } else {
      agreement.setEnabled(true);
   }
   
   Element agreementSenderElement = agreementsProfile.element(AGREEMENT_SENDER.getValue());
   // Blank sender text means "[ANY]". No sender party or messaging id is set in that case.
   String sender = StringUtils.isBlank(agreementSenderElement.getText()) ? "[ANY]" : agreementSenderElement.getText();
   if (!"[ANY]".equals(sender)) {
      Party senderParty = getPartyByName (sender);
      String senderMessagingId = agreementSenderElement.attributeValue(AGREEMENT_SENDER_MSG_ID.getValue()); 
      //Set the messaging ID using the id and party obtained 
      agreement.setSenderMessagingId(MessagingIdExtension.forParty(senderParty).getMessagingIdByName(senderMessagingId));
      agreement.setSenderParty(senderParty);
   }
   
   Element agreementReceiverElement = agreementsProfile.element(AGREEMENT_RECEIVER.getValue());
   // Blank receiver text means "[ANY]", the same rule as for the sender.
   String receiver = StringUtils.isBlank(agreementReceiverElement.getText()) ? "[ANY]" : agreementReceiverElement.getText();
   if (!"[ANY]".equals(receiver)) {
      Party receiverParty = getPartyByName (receiver);
      String receiverMessagingId = agreementReceiverElement.attributeValue(AGREEMENT_RECEIVER_MSG_ID.getValue()); 
      //Set the messaging ID using the id and party obtained
      agreement.setReceiverMessagingId(MessagingIdExtension.forParty(receiverParty).getMessagingIdByName(receiverMessagingId));
      agreement.setReceiverParty(receiverParty);
   }
   
   importAgreementAttributes(agreement, agreementsProfile);
   
   return agreement;
}

/**
 * A party that is not found throws B2BiException. If the party manager itself fails, the error is
 * only logged and null is returned.
 */
private Party getPartyByName (final String partyName) throws B2BiException {
   Party party = null;

   try{
      party =  PartyManagerFactory.getPartyManager().getPartyByName(partyName);
      if(null == party){
         throw new B2BiException("Could not get party " + partyName + "for setting messaging ID");
      }
   }catch (PartyManagerException pme){
      logger.warn("Could not get party " + partyName + "for setting messaging ID" , pme);   
   }
   return party;
}

private void importAgreementAttributes(Agreement agreement, Element agreementsProfile)
{
   // Each property field from the XML is added with all its values. A field absent from the XML is
   // not touched.
   Map<PropertyField, List<String>> values = util.getAttributesValueList(agreementsProfile);
   for (Map.Entry<PropertyField, List<String>> couple : values.entrySet()) {
      agreement.addAttribute(couple.getKey(), couple.getValue());
   }
}

private AgreementStandard createStandard(Agreement agreement, Element agreementsProfile, ImportMode importMode, 
      ImportExportDetails details)
   {
      Element agreementStandardElement = agreementsProfile.element(AGREEMENT_STANDARD.getValue());
      
      // With no standard element in the XML there is no standard, and null is returned.
      if (agreementStandardElement == null) {
         return null;
      }
      
      AgreementStandard agreementStandard = null;
      // In UPDATE mode an existing standard is reused as is. Its name, standard and community
      // settings are not re-read, but document and grouping agreements below are still imported
      // into it.
      if(ImportMode.UPDATE.equals(importMode)) {
         
         agreementStandard = agreement.getAgreementStandard();
      } 
      if(agreementStandard == null) {
         
         String name = agreementStandardElement.attributeValue(AGREEMENT_STANDARD_NAME.getValue());
         String standard = agreementStandardElement.attributeValue(AGREEMENT_STANDARD_OBJECT.getValue());

         // The standard object is created for the agreement's type and the XML's standard
         // attribute. The name and standard are then set explicitly from the XML.
         agreementStandard = AgreementsApi.getInstance().createAgreementStandard(agreement, agreement.getType(), 
            standard);

         agreementStandard.setName(name);
         agreementStandard.setStandard(standard);
         addAgreementStandardCommunitySettings(agreementStandard, agreementStandardElement);
         setAgreementStandard(agreement, agreementStandard, agreementStandardElement, details);
      }

      importDocumentAgreements(agreement, agreementStandard, agreementStandardElement);
      importGroupingAgreements(agreement, agreementStandard, agreementStandardElement, importMode, details);
      
      return agreementStandard;
   }
   
}
