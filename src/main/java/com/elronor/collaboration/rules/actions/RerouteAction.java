/*
 * Reroutes a message either to the party its receiver routing id really names, when the current
 * receiver is a broker, or through a local community, when a web trader sends to a partner its
 * sponsor cannot serve. doAction decides which case applies. findWebTraderReroute and
 * getCandidateCommunities choose the community, and createReroutedMessageContext builds the
 * outbound message from the incoming one. Each early exit returns the original context unchanged,
 * except an AS4 child payload, which yields an empty array. The other members meet the OpenJPA
 * PersistenceCapable and Externalizable contracts, add no persistent fields and defer to Action.
 */
package com.elronor.collaboration.rules.actions;

import com.dalrolia.collaboration.reroutemetadata.RerouteMetadata;
import com.dalrolia.collaboration.reroutemetadata.RerouteMetadataManager;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyHelper;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.common.system.SystemProperties;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.webservices.protocols.as4.AS4Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class RerouteAction
  extends Action
  implements PersistenceCapable, Externalizable
{
  private static final Logger logger = Logger.getLogger(RerouteAction.class);
  /**
   * Number of managed fields inherited from Action; any field index below it belongs to the
   * superclass, which is what pcReplaceField, pcProvideField and pcCopyField check.
   */
  private static int pcInheritedFieldCount;
  /**
   * Registration metadata filled by the static initializer; the arrays are empty because this
   * class declares no managed fields of its own.
   */
  private static String[] pcFieldNames;
  private static Class[] pcFieldTypes;
  private static byte[] pcFieldFlags;
  private static Class pcPCSuperclass;
  protected transient boolean pcVersionInit;
  /**
   * Class objects cached by the static initializer so that classForName runs at most once for
   * each.
   */
  static Class actionClass;
  static Class rerouteActionClass;
  
  /**
   * Returns the contexts to continue with: the original when no reroute applies, the new outbound
   * one after a reroute, or none when an AS4 child payload is consumed.
   */
  @Override
  protected MessageContext[] doAction(MessageContext msgContext)
    throws ActionException
  {
    Message msg = msgContext.getMessage();
    // Messages for the B2Bi connector pass through untouched unless their B2BiServerToAppDelivery
    // metadata is non-blank.
    if ((ActionTreeHelper.isDestinedForB2BiConnector(msgContext)) && (StringUtils.isBlank(msg.getMetadata("B2BiServerToAppDelivery")))) {
      return new MessageContext[] { msgContext };
    }
    Party sender = msg.getSenderParty();
    Party receiver = msg.getReceiverParty();
    // Without both parties there is nothing to compare, so the message continues as it is.
    if ((sender == null) || (receiver == null))
    {
      if (logger.isDebugEnabled()) {
        logger.debug("Not checking for message re-route. Sender or receiver is not set. " + msg.getCoreId());
      }
      return new MessageContext[] { msgContext };
    }
    RoutingId routingIdReceiver = msg.getReceiverRoutingId();
    if (routingIdReceiver == null) {
      return new MessageContext[] { msgContext };
    }
    boolean rejectOnErrors = false;
    // A missing or blank property turns rejection on and writes true back, so later calls read it;
    // any other value counts as true only if it equals "true" ignoring case.
    String rejectOnErrorsValues = SystemProperties.getValueAsString("actions.RejectOnRerouteErrors");
    if (StringUtil.isNullEmptyOrBlank(rejectOnErrorsValues))
    {
      rejectOnErrors = true;
      SystemProperties.setValue("actions.RejectOnRerouteErrors", Boolean.parseBoolean("true"));
    }
    else
    {
      rejectOnErrors = Boolean.valueOf(rejectOnErrorsValues).booleanValue();
    }
    MessageContext msgContextOUT = null;
    boolean isWebTraderReRoute = isWebTraderReRouteNeeded(sender, receiver);
    Party trueReceiver = null;
    if (isWebTraderReRoute)
    {
      trueReceiver = findWebTraderReroute((WebTraderParty)sender, receiver);
      if (trueReceiver == null)
      {
        // This rejection happens whatever rejectOnErrors says, and the original context is still
        // returned.
        msg.reject("Message cannot be re-routed because a community implementing the receiver's default business protocol could not be found.");
        return new MessageContext[] { msgContext };
      }
      // The cast holds because findWebTraderReroute returns a LocalParty.
      msgContextOUT = createReroutedMessageContext(msgContext, isWebTraderReRoute, (LocalParty)trueReceiver);
    }
    else
    {
      // Resolves the party that the receiver routing id actually names; a reroute is needed only
      // when it differs from the current receiver party.
      trueReceiver = PartyHelper.getPartyForRoutingId(routingIdReceiver);
      if (trueReceiver == null)
      {
        if (rejectOnErrors) {
          msg.reject(EventType.Messaging_Message_InvalidPartner, new ExtendedEventContent("RejectedReason", "\"" + routingIdReceiver.getId() + "\" is an unknown routing id."));
        }
        return new MessageContext[] { msgContext };
      }
      // Parties are compared by id, so distinct objects for the same party count as no change.
      if (receiver.getId().equals(trueReceiver.getId())) {
        return new MessageContext[] { msgContext };
      }
      // Only a broker receiver may pass a message on to another party.
      if (!receiver.isBroker())
      {
        if (rejectOnErrors) {
          msg.reject("Message cannot be re-routed because the receiving party is not configured for re-routing.");
        }
        return new MessageContext[] { msgContext };
      }
      // Reroute is suppressed only by the exact, case-sensitive value "true".
      String doNotReroute = msg.getMetadata("DoNotReroute");
      if ("true".equals(doNotReroute)) {
        return new MessageContext[] { msgContext };
      }
      // AS4 child payload messages are marked delivered and not passed on
      if (AS4Util.isAS4ChildMessage(msg)) {
        try
        {
          // A failed state transition is only logged, and the empty array is returned either way,
          // so nothing further handles the child message.
          Message.setDeliveredState(msg.getIdentity(), msg.getCoreId(), EventType.Messaging_Message_PayloadDelivered, false);
          if (logger.isDebugEnabled()) {
            logger.debug("Eating 'Child AS4 Payload Message' : Message Core ID = " + msg.getCoreId());
          }
        }
        catch (IllegalStateTransitionException e)
        {
          logger.error("RerouteAction doAction caught IllegalStateTransitionException: " + e.getMessage());
        }
        return new MessageContext[0];
      }
      // The incoming receiver is kept here and becomes the sender of the new message.
      msgContextOUT = createReroutedMessageContext(msgContext, false, null);
    }
    try
    {
      // The incoming message is marked only after the outbound context exists; a transition
      // failure is logged and the outbound context is still returned.
      setRerouted(msg);
    }
    catch (IllegalStateTransitionException e)
    {
      logger.error("RerouteAction doAction caught IllegalStateTransitionException: " + e.getMessage());
    }
    return new MessageContext[] { msgContextOUT };
  }
  
  /**
   * Has no fields of its own, so everything copied into the fresh instance comes from
   * Action.copyInto.
   */
  public Object copy()
  {
    Object theCopy = new RerouteAction();
    copyInto(theCopy);
    return theCopy;
  }
  
  public void copyInto(Object o)
  {
    // A null target is ignored rather than passed to the superclass.
    if (o == null) {
      return;
    }
    super.copyInto(o);
  }
  
  /**
   * True when a web trader sends to a party that is neither a web trader nor a local party, unless
   * the receiver is remote and the sender's sponsor already serves it. A receiver of any other
   * Party subtype also gives true.
   */
  private boolean isWebTraderReRouteNeeded(Party sender, Party receiver)
  {
    if (!(sender instanceof WebTraderParty)) {
      return false;
    }
    if ((receiver instanceof WebTraderParty)) {
      return false;
    }
    if ((receiver instanceof LocalParty)) {
      return false;
    }
    if (((receiver instanceof RemoteParty)) && 

      (doesSponsorHaveReceiversProtocol((WebTraderParty)sender, (RemoteParty)receiver))) {
      return false;
    }
    return true;
  }
  
  private boolean doesSponsorHaveReceiversProtocol(WebTraderParty senderWebTrader, RemoteParty receiver)
  {
    LocalParty sponsor = senderWebTrader.getSponsor();
    // True only when the sponsor exists, lists the receiver among its authorized parties and
    // publishes the receiver's default business protocol; any missing piece gives false.
    if ((sponsor != null) && (receiver != null) && sponsor.getAuthorizedParties().contains(receiver)) {
      return sponsor.getPublicBusinessProtocol(receiver.getDefaultBusinessProtocolName()) != null;
    }
    return false;
  }
  
  /**
   * Picks the first candidate that is not the sender's sponsor, in the order
   * getCandidateCommunities returns them; later non-sponsor candidates only cause a warning. For
   * example, candidates [sponsor, A, B] give A and one warning naming B. Returns null when there
   * are no candidates or when the sponsor is the only one.
   */
  public LocalParty findWebTraderReroute(WebTraderParty senderWebTrader, Party receiver)
  {
    Collection<LocalParty> candidateCommunities = getCandidateCommunities(
      senderWebTrader, receiver);
    LocalParty routingCommunity = null;
    if (candidateCommunities.size() > 0)
    {
      int routingCommunityCount = 0;
      LocalParty sponsor = senderWebTrader.getSponsor();
      for (LocalParty candidateCommunity : candidateCommunities)
      {
        if (logger.isDebugEnabled()) {
          logger.debug("candidate Community " + candidateCommunity.getPartyName());
        }
        // Compared by reference, so a different object standing for the sponsor is not skipped.
        if (candidateCommunity != sponsor)
        {
          if (routingCommunityCount == 0) {
            routingCommunity = candidateCommunity;
          }
          // The counter grows only for non-sponsor candidates, so the warning starts from the
          // second of them.
          if (++routingCommunityCount > 1) {
            logger.warn("Community " + routingCommunity.getPartyName() + " picked for web trader " + senderWebTrader.getPartyName() + " message delivery to partner " + receiver.getPartyName() + " but community " + candidateCommunity + " could have been picked ");
          }
        }
      }
    }
    else
    {
      logger.warn("No candidate communities for rerouting web trader message found");
    }
    return routingCommunity;
  }
  
  /**
   * In the web trader case the incoming message's receiver is also rewritten to the community, so
   * routingCommunity must be non-null whenever isWebTraderReRoute is true. Otherwise the new
   * sender is the incoming receiver party.
   */
  protected MessageContext createReroutedMessageContext(MessageContext inMsgContext, boolean isWebTraderReRoute, LocalParty routingCommunity)
  {
    Message inMessage = inMsgContext.getMessage();
    Message outMessage = new Message(inMessage.getContent());
    
    outMessage.setSenderRoutingId(inMessage.getSenderRoutingId());
    if (isWebTraderReRoute)
    {
      inMessage.setReceiverPartyId(routingCommunity.getId());
      outMessage.setSenderPartyId(routingCommunity.getId());
      if (logger.isDebugEnabled())
      {
        logger.debug("set inMessage  receiver party to " + routingCommunity.getPartyName());
        logger.debug("set outMessage sender party  to " + routingCommunity.getPartyName());
      }
    }
    else
    {
      if (logger.isDebugEnabled()) {
        logger.debug("inMessage receiver party not changed");
      }
      outMessage.setSenderPartyId(inMessage.getReceiverParty().getId());
    }
    outMessage.setReceiverRoutingId(inMessage.getReceiverRoutingId());
    // Resolved again from the routing id rather than taken from doAction; an unknown routing id
    // leaves the receiver party id null.
    Party party = PartyHelper.getPartyForRoutingId(inMessage.getReceiverRoutingId());
    outMessage.setReceiverPartyId(party == null ? null : party.getId());
    
    outMessage.setType(1);
    
    outMessage.setContentMimeType(inMessage.getContentMimeType());
    
    outMessage.setConsumptionFilename(inMessage.getConsumptionFilename());
    outMessage.setProductionFilename(inMessage.getProductionFilename());
    
    // Security, compression and receipt settings are carried over from the incoming unpackaged
    // request state.
    outMessage.setUnpackagedState(buildUnpackagedState(inMessage), inMessage.getContent());
    
    // Links the new message back to the one it was rerouted from.
    outMessage.setRefToMessage(inMessage);
    
    outMessage.setConsumptionUrl(inMessage.getConsumptionUrl());
    // Only metadata named in the reroute metadata list is carried over: prefix entries copy every
    // key under that prefix, and the others copy a single key when it is present.
    List<RerouteMetadata> reroutedMetadataList = RerouteMetadataManager.getInstance().getRerouteMetadataList();
    for (RerouteMetadata rerouteMetadata : reroutedMetadataList) {
      if (rerouteMetadata.isPrefix()) {
        copyMetadataPrefix(inMessage, outMessage, rerouteMetadata.getName());
      } else {
        copyMetadata(inMessage, outMessage, rerouteMetadata.getName());
      }
    }
    return new MessageContext(outMessage);
  }
  
  /**
   * Keeps each authorization local party that authorizes the receiver and publishes the receiver's
   * default business protocol, in the order given. An authorizing party without that protocol is
   * logged and skipped. The sponsor may be among the results; findWebTraderReroute filters it out.
   */
  private Collection<LocalParty> getCandidateCommunities(WebTraderParty webTraderSender, Party receiver)
  {
    List<LocalParty> candidateCommunities = new ArrayList();
    Collection<LocalParty> allAuthorizationParties = webTraderSender.getAuthorizationLocalParties();
    if (logger.isDebugEnabled())
    {
      logger.debug("Checking local parties for route from " + webTraderSender.getPartyName() + " to ");
      for (LocalParty lp : allAuthorizationParties) {
        logger.debug(" " + lp);
      }
    }
    for (LocalParty authorizationParty : allAuthorizationParties)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("authorization party is " + authorizationParty.getPartyName());
        for (Party p : authorizationParty.getAuthorizedParties()) {
          logger.debug(" Party " + p.getPartyName() + "default protocol " + p.getDefaultBusinessProtocolName());
        }
      }
      if (authorizationParty.getAuthorizedParties().contains(receiver))
      {
        if (authorizationParty.getPublicBusinessProtocol(receiver.getDefaultBusinessProtocolName()) != null)
        {
          if (logger.isDebugEnabled()) {
            logger.debug("Adding community " + authorizationParty + " to candidate communities");
          }
          candidateCommunities.add(authorizationParty);
        }
        else
        {
          logger.warn("Community " + authorizationParty.getPartyName() + " and partner " + receiver.getPartyName() + " cannot collaborate using " + receiver.getDefaultBusinessProtocolName());
        }
      }
    }
    if (logger.isDebugEnabled())
    {
      logger.debug("Returning candidate communities: ");
      for (LocalParty lp : candidateCommunities) {
        logger.debug(" " + lp.getPartyName());
      }
    }
    return candidateCommunities;
  }
  
  private void copyMetadata(Message inMessage, Message outMessage, String metadataName)
  {
    // A null value is not written, so the target keeps whatever it had under that name.
    String value = inMessage.getMetadata(metadataName);
    if (value != null) {
      outMessage.setMetadata(metadataName, value);
    }
  }
  
  private void copyMetadataPrefix(Message inMessage, Message outMessage, String prefix)
  {
    // Keys are copied unchanged; an empty map copies nothing.
    Map<String, String> pesitMap = inMessage.getMetadataMap().toMap(prefix);
    for (Map.Entry<String, String> e : pesitMap.entrySet()) {
      outMessage.setMetadata(e.getKey(), e.getValue());
    }
  }
  
  /**
   * Creates a receipt or non-receipt state matching the message and fills it from the message's
   * UnpackagedRequest state. Encryption and signature details are copied only when present, in the
   * public-key or certificate form the incoming state uses. MIC, compression and receipt settings
   * are always copied.
   */
  protected UnpackagedMessageState buildUnpackagedState(Message msg)
  {
    UnpackagedMessageState inState = null;
    UnpackagedMessageState outState = null;
    
    outState = UnpackagedMessageState.createInstance(msg.isReceipt());
    
    inState = (UnpackagedMessageState)msg.getState("UnpackagedRequest");
    
    outState.setMessagingProtocol(inState.getMessagingProtocol(), inState.getMessagingProtocolVersion());
    if (inState.isEncrypted()) {
      if (inState.isPublicKeyEncrypted()) {
        outState.setPublicKeyEncryptionInfo(inState.getEncryptionPublicKeyId(), inState.getEncryptionAlgorithm(), inState.getEncryptionStrength());
      } else {
        outState.setEncryptionInfo(inState.getEncryptionCertificateId(), inState.getEncryptionAlgorithm(), inState.getEncryptionStrength());
      }
    }
    if (inState.isSigned()) {
      if (inState.isPublicKeySigned()) {
        outState.setPublicKeySignatureInfo(inState.getSigningPublicKeyId(), inState.getDigestAlgorithm());
      } else {
        outState.setSignatureInfo(inState.getSigningCertificateId(), inState.getDigestAlgorithm());
      }
    }
    outState.setContentMic(inState.getMicAlgorithm(), inState.getContentMic());
    outState.setCompressionType(inState.getCompressionType());
    outState.setReceiptRequested(inState.getReceiptRequested());
    outState.setReceiptMicAlgorithm(inState.getReceiptMicAlgorithm());
    
    return outState;
  }
  
  protected void setRerouted(Message msg)
    throws IllegalStateTransitionException
  {
    // Marks the message rerouted, then records payload delivery; either step may throw
    // IllegalStateTransitionException, which doAction logs.
    msg.setReroutedState();
    Message.setDeliveredState(msg.getIdentity(), msg.getCoreId(), EventType.Messaging_Message_PayloadDelivered, false);
  }
  
  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }
  
  /**
   * Turns a missing class into NoClassDefFoundError so the static initializer can fail without a
   * checked exception.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
  
  protected void pcClearFields()
  {
    super.pcClearFields();
  }
  
  /**
   * Factory used by OpenJPA: binds the new instance to the given state manager, and this overload
   * also takes key fields from objectId.
   */
  public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields)
  {
    RerouteAction action = new RerouteAction();
    if (clearFields) {
      action.pcClearFields();
    }
    action.pcStateManager = stateManager;
    action.pcCopyKeyFieldsFromObjectId(objectId);
    return action;
  }
  
  public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
  {
    RerouteAction action = new RerouteAction();
    if (clearFields) {
      action.pcClearFields();
    }
    action.pcStateManager = stateManager;
    return action;
  }
  
  protected static int pcGetManagedFieldCount()
  {
    // Adds nothing to Action's count because this class declares no persistent fields.
    return 0 + Action.pcGetManagedFieldCount();
  }
  
  public void pcReplaceField(int fieldIndex)
  {
    // Indices below pcInheritedFieldCount go to Action; since this class owns no fields, any other
    // index is rejected.
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcReplaceField(fieldIndex);
      return;
    }
    throw new IllegalArgumentException();
  }
  
  public void pcReplaceFields(int[] fieldIndices)
  {
    for (int i = 0; i < fieldIndices.length; i++) {
      pcReplaceField(fieldIndices[i]);
    }
  }
  
  public void pcProvideField(int fieldIndex)
  {
    // Same split as pcReplaceField: inherited indices are delegated and the rest are rejected.
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcProvideField(fieldIndex);
      return;
    }
    throw new IllegalArgumentException();
  }
  
  public void pcProvideFields(int[] fieldIndices)
  {
    for (int i = 0; i < fieldIndices.length; i++) {
      pcProvideField(fieldIndices[i]);
    }
  }
  
  protected void pcCopyField(RerouteAction source, int fieldIndex)
  {
    // Same split as pcReplaceField: inherited indices are delegated and the rest are rejected.
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcCopyField(source, fieldIndex);
      return;
    }
    throw new IllegalArgumentException();
  }
  
  public void pcCopyFields(Object other, int[] fieldIndices)
  {
    RerouteAction source = (RerouteAction)other;
    // Both instances must share the same non-null state manager before any field is copied.
    if (source.pcStateManager != this.pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (this.pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fieldIndices.length; i++) {
      pcCopyField(source, fieldIndices[i]);
    }
  }
  
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // Reads in the order writeExternal writes: unmanaged data, detached state, state manager, then
    // id, version and timestamp.
    pcReadUnmanaged(in);
    
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager)in.readObject());
    this.jpaId = in.readLong();
    this.jpaVersion = in.readInt();
    this.updateTimestamp = in.readLong();
  }
  
  protected void pcReadUnmanaged(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    super.pcReadUnmanaged(in);
  }
  
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    pcWriteUnmanaged(out);
    // When the state manager writes the detached form itself, id, version and timestamp are
    // skipped. Without one, the detached state and a null state manager are written so
    // readExternal finds both objects.
    if (this.pcStateManager != null)
    {
      if (this.pcStateManager.writeDetached(out)) {
        return;
      }
    }
    else {
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    out.writeLong(this.jpaId);
    out.writeInt(this.jpaVersion);
    out.writeLong(this.updateTimestamp);
  }
  
  protected void pcWriteUnmanaged(ObjectOutput out)
    throws IOException
  {
    super.pcWriteUnmanaged(out);
  }
  
  // Registers this class with the OpenJPA enhancement registry
  static
  {
    pcInheritedFieldCount = Action.pcGetManagedFieldCount();
    pcFieldNames = new String[0];
    pcFieldTypes = new Class[0];
    pcFieldFlags = new byte[0];
    pcPCSuperclass = actionClass == null ? actionClass = classForName("com.elronor.collaboration.rules.actions.Action") : actionClass;
    
    // Registers an empty field list, the Action superclass, the alias RerouteAction and a
    // prototype instance on which OpenJPA can call pcNewInstance.
    PCRegistry.register(rerouteActionClass == null ? (rerouteActionClass = classForName("com.elronor.collaboration.rules.actions.RerouteAction")) : rerouteActionClass, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "RerouteAction", new RerouteAction());
  }
}
