/*
 * Reads RosettaNet service content from a message's body and records routing and business-process
 * metadata on the message's parent, or on the message itself when it has no parent. doAction finds
 * the parent through the "Child" state and parses the content. It then runs a series of setters
 * that mostly write a metadata key only when it is blank, so values already on the parent win over
 * parsed ones, which in turn win over defaults from the PIP action. Sender and receiver are
 * resolved to stored parties through a PartyManager. When the content carries a DocumentId, the
 * message body is regenerated with a reduced document identifier, and the resolved party IDs are
 * copied down to a child message.
 */
package com.elronor.rosettanet.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.ChildMessageState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.ActionException;
import com.elronor.rosettanet.standards.DocumentIdentification;
import com.elronor.rosettanet.standards.ServiceContent;
import com.elronor.rosettanet.util.RosettanetUtil;
import com.elronor.rosettanet.validation.GuidelineValidationException;

import java.io.IOException;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

/**
 * This action parses RosettaNet service content and sets metadata in the Message Metadata Document.
 * 
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ParseRosettaNetServiceContentAction extends Action
{
  /**
   * Used only by the document-identifier restore step.
   */
  private static final Logger logger = Logger.getLogger(ParseRosettaNetServiceContentAction.class);

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  protected MessageContext[] doAction(MessageContext context) throws ActionException
  {
    try
    {
      Message message = context.getMessage();
      // A message with no "Child" state is treated as its own parent, so all metadata lands on it.
      Message parentMessage = findParentMessage(message);
      if (parentMessage == null)
        parentMessage = message;

      // The content comes from the message passed in, not from the parent, even though the
      // metadata is written to the parent.
      ServiceContent serviceContent = new ServiceContent(message.getContent());

      // Set MessageTrackingId on the parent message
      setMessageTrackingId(parentMessage);

      // Set metadata on the parent (MMD) message
      setDocType(parentMessage, serviceContent);
      // This must run before the calls that follow. It throws when the PIP or action is missing,
      // and the later setters call serviceContent.getAction() without a null check.
      setPipDetails(parentMessage, serviceContent);
      setGlobalDocumentFunctionCode(parentMessage, serviceContent);
      this.parseThisDocumentIdentifier(parentMessage, serviceContent);
      
      // One manager instance serves both the sender and receiver lookups.
      PartyManager partyManager = PartyManagerFactory.getPartyManager();
      // This runs after parseThisDocumentIdentifier, so an InitiatingRoutingId taken from the
      // document identifier is kept, and the sender's routing id only fills it when it is still
      // blank.
      setFromPartyDetails(parentMessage, serviceContent, partyManager);
      setToPartyDetails(parentMessage, serviceContent, partyManager);

      // If the service content contains the DocumentId, we must restore the original value
      if (shouldRestoreThisDocumentIdentifier(serviceContent))
      {
        // The message passed here is the one the content was parsed from. It runs after all
        // metadata has been read from the full identifier, so PipInstanceId and the other fields
        // are captured before the identifier is reduced.
        restoreThisDocumentIdentifier(message, serviceContent);
      }

      // Copy the party IDs from the parent message onto the child message
      if (parentMessage != message)
      {
        // The party setters return early when the routing-id metadata is already present. In that
        // case these copies carry whatever party IDs the parent already had.
        message.setSenderPartyId(parentMessage.getSenderPartyId());
        message.setReceiverPartyId(parentMessage.getReceiverPartyId());
      }

      return new MessageContext[] { context };
    }
    catch (DocumentException | IOException e)
    {
      // Parse and I/O failures and guideline-validation failures are rethrown as ActionException
      // with different message prefixes.
      throw new ActionException("Unable to parse service content. " + e.getMessage(), e);
    }
    catch (GuidelineValidationException e)
    {
      throw new ActionException("Error validating service content. " + e.getMessage(), e);
    }
  }

  private void setMessageTrackingId(Message parentMessage)
  {
    // A tracking id is generated only when none exists, so rerunning the action keeps the first
    // one.
    if (StringUtil.isNullEmptyOrBlank(parentMessage.getMetadata("MessageTrackingId")))
      parentMessage.setMetadata("MessageTrackingId", RosettanetUtil.generateMessageTrackingId());
  }

  private void setPipDetails(Message parentMessage, ServiceContent serviceContent) throws ActionException
  {
    // A null PIP aborts the whole action before any PIP metadata is written.
    if (serviceContent.getPip() == null)
    {
      throw new ActionException("Could not PIP containing document type of " + serviceContent.getDocType());
    }

    // PipVersion is gated on PipCode. An existing PipCode leaves PipVersion untouched even if
    // PipVersion is blank.
    if (StringUtil.isNullEmptyOrBlank(parentMessage.getMetadata("PipCode")))
    {
      parentMessage.setMetadata("PipCode", serviceContent.getPip().getIndicatorCode());
      parentMessage.setMetadata("PipVersion", serviceContent.getPip().getVersion());
    }

    // The name is fully qualified because the imported Action is the rules base class.
    com.elronor.rosettanet.pip.Action action = serviceContent.getAction();
    if (action == null)
    {
      throw new ActionException("Could not find action for docType " + serviceContent.getDocType()
          + " in " + serviceContent.getPip());
    }

    if (StringUtil.isNullEmptyOrBlank(parentMessage.getMetadata("GlobalBusinessActionCode")))
      parentMessage.setMetadata("GlobalBusinessActionCode", action.getName());

    // The action's parent activity is used without a null check.
    if (StringUtil.isNullEmptyOrBlank(parentMessage.getMetadata("BusinessActivityIdentifier")))
      parentMessage.setMetadata("BusinessActivityIdentifier", action.getParentActivity().getName());
  }

  private void setGlobalDocumentFunctionCode(Message parentMessage, ServiceContent serviceContent)
  {
    if (!StringUtil.isNullEmptyOrBlank(parentMessage.getMetadata("GlobalDocumentFunctionCode")))
    {
      return;
    }

    // Precedence is existing metadata, then the content's own code, then the action default. For
    // example, with blank metadata and a blank code in the content, the action's code is stored.
    parentMessage.setMetadata("GlobalDocumentFunctionCode",
        !StringUtil.isNullEmptyOrBlank(serviceContent.getGlobalDocumentFunctionCode()) 
        ? serviceContent.getGlobalDocumentFunctionCode()
        : serviceContent.getAction().getGlobalDocumentFunctionCode());
  }

  /**
   * When the action says the PIP instance id is not parsed, only GlobalUsageCode is defaulted to
   * "Production". The identifier is not read and no error is raised if it is absent.
   */
  public void parseThisDocumentIdentifier(Message parentMessage, ServiceContent serviceContent)
      throws ActionException
  {
    if (!serviceContent.getAction().shouldParsePipInstanceId())
    {
      if (StringUtil.isNullEmptyOrBlank(parentMessage.getMetadata("GlobalUsageCode")))
        parentMessage.setMetadata("GlobalUsageCode", "Production");
    }
    else
    {
      DocumentIdentification thisDocumentIdentifier = serviceContent.getThisDocumentIdentifier();
      // A missing identifier is an error only in the branch that needs to parse it.
      if (thisDocumentIdentifier == null)
      {
        throw new ActionException("Could not find this document identifier for docType "
            + serviceContent.getDocType());
      }
      
      if (StringUtil.isNullEmptyOrBlank(parentMessage.getMetadata("GlobalUsageCode")))
        parentMessage.setMetadata("GlobalUsageCode", thisDocumentIdentifier.getGlobalUsageCode());

      if (StringUtil.isNullEmptyOrBlank(parentMessage.getMetadata("PipInstanceId")))
        parentMessage.setMetadata("PipInstanceId", thisDocumentIdentifier.getPipInstanceId());

      if (StringUtil.isNullEmptyOrBlank(parentMessage.getMetadata("InReplyToTrackingId")))
        parentMessage.setMetadata("InReplyToTrackingId", thisDocumentIdentifier.getInReplyToTrackingId());

      // The Known flag is set to "true" only together with the value and only when the value was
      // blank. An existing InitiatingRoutingId leaves both keys as they are.
      if (StringUtil.isNullEmptyOrBlank(parentMessage.getMetadata("InitiatingRoutingId")))
      {
        parentMessage.setMetadata("InitiatingRoutingIdKnown", Boolean.TRUE.toString());
        parentMessage.setMetadata("InitiatingRoutingId", thisDocumentIdentifier.getInitiatingRoutingId());
      }
    }
  }

  private boolean shouldRestoreThisDocumentIdentifier(ServiceContent serviceContent)
  {
    // The null test comes first so the short-circuit prevents dereferencing a missing identifier.
    return serviceContent.getThisDocumentIdentifier() != null && // there IS a This Document Identifier
        !StringUtil.isNullEmptyOrBlank(serviceContent.getThisDocumentIdentifier().getDocumentId());  // this Document Id is set
  }
  
  /**
   * Replaces the parsed identifier with one that carries only the DocumentId, then rewrites the
   * content of the given message, which is the one the service content was parsed from, with the
   * regenerated XML.
   */
  private void restoreThisDocumentIdentifier(Message parentMessage, ServiceContent serviceContent) 
        throws IOException 
  {
    DocumentIdentification thisDocumentIdentifier = serviceContent.getThisDocumentIdentifier();
    logger.debug("Restoring proprietary document identifier to " + thisDocumentIdentifier.getDocumentId());
    
    // The fresh identifier uses the action's separator and receives only the DocumentId. Other
    // fields of the parsed identifier are not carried into it by this code.
    DocumentIdentification docId = new DocumentIdentification(
        serviceContent.getAction().getPipInstanceIdSeparator());
    
    docId.setDocumentId(thisDocumentIdentifier.getDocumentId());
    
    // The new identifier is placed at the XPath the action defines for the PIP instance id.
    serviceContent.setThisDocumentIdentifier(docId, 
        serviceContent.getAction().getPipInstanceIdXpath());
    
    logger.info("Re-generating service content because proprietary document identifier has been restored");
    // Despite the parameter name, doAction passes the parsed message, so its content, not the
    // parent's, is overwritten.
    parentMessage.setContent(serviceContent.toXML());  
  }

  private void setFromPartyDetails(Message parentMessage, ServiceContent serviceContent,
      PartyManager partyManager) throws ActionException
  {
    // Each setter fills its own metadata key independently. Only the party setter can throw.
    setFromParty(partyManager, parentMessage, serviceContent);
    setFromRole(parentMessage, serviceContent);
    setFromService(parentMessage, serviceContent);
    setFromClassificationCode(parentMessage, serviceContent);
  }

  private void setToPartyDetails(Message parentMessage, ServiceContent serviceContent,
      PartyManager partyManager) throws ActionException
  {
    setToParty(partyManager, parentMessage, serviceContent);
    setToRole(parentMessage, serviceContent);
    setToService(parentMessage, serviceContent);
    setToClassificationCode(parentMessage, serviceContent);
  }

  private Message findParentMessage(Message message)
  {
    // The state stored under "Child" is cast to ChildMessageState. Any other type stored there
    // would fail the cast.
    ChildMessageState childState = (ChildMessageState) message.getState("Child");
    
    return (childState == null? null : childState.getParent());
  }

  private void setDocType(Message parentMessage, ServiceContent serviceContent)
  {
    // Unlike the other setters, this one always overwrites, so the parsed doc type replaces any
    // earlier value.
    parentMessage.setMetadata("ServiceContentDocType", serviceContent.getDocType());
  }

  private void setToParty(PartyManager partyManager, Message parentMessage,
      ServiceContent serviceContent) throws ActionException
  {
    // An existing ReceiverRoutingId skips content parsing and the party lookup alike. No receiver
    // party ID is set here in that case.
    String id = parentMessage.getMetadata("ReceiverRoutingId");
    if (!StringUtil.isNullEmptyOrBlank(id))
    {
      return;
    }

    id = serviceContent.getToRoutingId();
    if (StringUtil.isNullEmptyOrBlank(id))
    {
      throw new ActionException("To ID not found in MMD nor service content");
    }

    // The id type comes from the parent's ReceiverRoutingIdType metadata, while the id value comes
    // from the content.
    RoutingId toId = new RoutingId(parentMessage.getMetadata("ReceiverRoutingIdType"), id);
    parentMessage.setReceiverRoutingId(toId);

    try
    {
      Party party = partyManager.getPartyByRoutingId(toId);
      if (party == null)
      {
        throw new ActionException("Could not find TO party for id " + id);
      }

      // associate the parties' corresponding database IDs.
      parentMessage.setReceiverPartyId(party.getId());
    }
    catch (PartyManagerException e)
    {
      throw new ActionException("Error finding TO party", e);
    }
  }

  /**
   * Package-private, unlike the matching TO setter. It mirrors setToParty but also seeds the
   * initiating routing id.
   */
  void setFromParty(PartyManager partyManager, Message parentMessage,
      ServiceContent serviceContent) throws ActionException
  {
    String id = parentMessage.getMetadata("SenderRoutingId");
    if (!StringUtil.isNullEmptyOrBlank(id))
    {
      return;
    }

    id = serviceContent.getFromRoutingId();
    if (StringUtil.isNullEmptyOrBlank(id))
    {
      throw new ActionException("FROM id not found in MMD nor service content");
    }

    RoutingId fromId = new RoutingId(parentMessage.getMetadata("SenderRoutingIdType"), id);
    parentMessage.setSenderRoutingId(fromId);

    try
    {
      Party party = partyManager.getPartyByRoutingId(fromId);
      if (party == null)
      {
        throw new ActionException("Could not find FROM party for id " + id);
      }

      // associate the parties' corresponding database IDs.
      parentMessage.setSenderPartyId(party.getId());

      // This is the fallback when neither existing metadata nor the document identifier supplied
      // an initiating routing id. The sender's routing id is used.
      if (StringUtil.isNullEmptyOrBlank(parentMessage.getMetadata("InitiatingRoutingId")))
      {
        parentMessage.setMetadata("InitiatingRoutingIdKnown", Boolean.TRUE.toString());
        parentMessage.setMetadata("InitiatingRoutingId", fromId.getId());
      }
    }
    catch (PartyManagerException e)
    {
      throw new ActionException("Error finding FROM party", e);
    }
  }

  private void setFromRole(Message parentMessage, ServiceContent serviceContent)
  {
    if (!StringUtil.isNullEmptyOrBlank(parentMessage.getMetadata("FromRole")))
    {
      return;
    }

    parentMessage.setMetadata("FromRole",
        !StringUtil.isNullEmptyOrBlank(serviceContent.getFromRole()) 
        ? serviceContent.getFromRole() 
        : serviceContent.getAction().getFromRole());
  }

  private void setFromService(Message parentMessage, ServiceContent serviceContent)
  {
    if (!StringUtil.isNullEmptyOrBlank(parentMessage.getMetadata("FromService")))
    {
      return;
    }

    // The service has no content-level source here and is always taken from the action.
    parentMessage.setMetadata("FromService", serviceContent.getAction().getFromService());
  }

  private void setFromClassificationCode(Message parentMessage, ServiceContent serviceContent)
  {
    if (!StringUtil.isNullEmptyOrBlank(parentMessage
        .getMetadata("FromGlobalPartnerClassificationCode")))
    {
      return;
    }

    parentMessage.setMetadata(
        "FromGlobalPartnerClassificationCode",
        !StringUtil.isNullEmptyOrBlank(serviceContent.getFromClassificationCode()) 
            ? serviceContent.getFromClassificationCode() 
            : serviceContent.getAction().getFromGlobalPartnerClassificationCode());
  }

  private void setToRole(Message parentMessage, ServiceContent serviceContent)
  {
    if (!StringUtil.isNullEmptyOrBlank(parentMessage.getMetadata("ToRole")))
    {
      return;
    }

    parentMessage.setMetadata("ToRole",
        !StringUtil.isNullEmptyOrBlank(serviceContent.getToRole()) 
        ? serviceContent.getToRole() 
        : serviceContent.getAction().getToRole());
  }

  private void setToService(Message parentMessage, ServiceContent serviceContent)
  {
    if (!StringUtil.isNullEmptyOrBlank(parentMessage.getMetadata("ToService")))
    {
      return;
    }

    parentMessage.setMetadata("ToService", serviceContent.getAction().getToService());
  }

  private void setToClassificationCode(Message parentMessage, ServiceContent serviceContent)
  {
    if (!StringUtil.isNullEmptyOrBlank(parentMessage.getMetadata("ToGlobalPartnerClassificationCode")))
    {
      return;
    }

    parentMessage.setMetadata(
        "ToGlobalPartnerClassificationCode",
        !StringUtil.isNullEmptyOrBlank(serviceContent.getToClassificationCode())
            ? serviceContent.getToClassificationCode() 
            : serviceContent.getAction().getToGlobalPartnerClassificationCode());
  }

  /**
   * Builds a new instance and lets copyInto transfer the state held by the base class.
   */
  @Override
  public Object copy()
  {
    ParseRosettaNetServiceContentAction copy = new ParseRosettaNetServiceContentAction();
    copyInto(copy);
    return copy;
  }

  @Override
  public void copyInto(Object destination)
  {
    // This class holds no instance fields of its own, so only the base class's state is copied.
    super.copyInto(destination);
  }
}
