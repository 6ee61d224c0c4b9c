/*
 * Builds an in-memory tree of named connection settings for agreements, metadata profiles and
 * processing connections, and renders that tree as an indented text report. Each public accessor
 * walks the tree by name from the top map down to a leaf, and every lookup on the way creates any
 * missing node, so a read can add entries as well as a write. Nodes live in insertion-ordered
 * maps, so the report lists names in the order each was first touched. Processing connections
 * differ: their values come from ids resolved to display names through the party manager or the
 * exchange point manager, and failed lookups are only logged.
 */
package com.elronor.collaboration.profile;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingprofile.ApplicationConnection;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds three independent top-level maps and exposes flat, name-addressed getters and setters over
 * them, so callers never see the private node classes.
 */
public class B2biConnections {
  /**
   * Shared by all instances; only the nested processing-connection class writes to it, when an id
   * cannot be resolved.
   */
  private static final Logger logger = Logger.getLogger(B2biConnections.class);
  /**
   * Agreement name to agreement node, in insertion order; entries are added on first access by any
   * agreement accessor.
   */
  private Map<String, AgreementConnection> agreements;
  /**
   * Metadata profile name to profile node, filled on first access just like the agreement map.
   */
  private Map<String, MetadataProfileConnection> metadataProfiles;
  /**
   * Keyed by the parameter's object id string, which is also kept inside each node.
   */
  private Map<String, ProcessingConnectionParameterConnection> processingConnections;

  /**
   * Linked maps are used so the report and the returned key views follow first-access order rather
   * than hash order.
   */
  public B2biConnections() {
    this.agreements = new LinkedHashMap<>();
    this.metadataProfiles = new LinkedHashMap<>();
    this.processingConnections = new LinkedHashMap<>();
  }

  /**
   * Get-or-create: an absent name yields a fresh empty node that is stored before return, so for
   * example reading flags for "A1" on an empty instance returns false and leaves "A1" listed.
   */
  private AgreementConnection getAgreementConnectionFor(String agreementName) {
    AgreementConnection agreementConnection = this.agreements.get(agreementName);
    if (agreementConnection == null) {
      agreementConnection = newAgreementConnection(agreementName);
    }
    return agreementConnection;
  }

  /**
   * Returns the live key view of the map, not a copy; lookups of new names while iterating it are
   * structural changes and make the iterator fail.
   */
  public Collection<String> getAgreementConnections() {
    return this.agreements.keySet();
  }

  /**
   * Overwrites any node already stored under the name, so it is only reached from the
   * get-or-create path once a lookup has returned null.
   */
  private AgreementConnection newAgreementConnection(String agreementName) {
    AgreementConnection agreementConnection = new AgreementConnection();
    this.agreements.put(agreementName, agreementConnection);
    return agreementConnection;
  }

  /**
   * For an unknown name this answers false and registers the name as a side effect.
   */
  public boolean isAgreementForSender(String agreementName) {
    return getAgreementConnectionFor(agreementName).isAgreementForSender();
  }

  /**
   * Sets only the sender flag and leaves the receiver flag untouched, so both can end up true if
   * both setters are called.
   */
  public void setAgreementIsForSender(String agreementName) {
    getAgreementConnectionFor(agreementName).setAgreementIsForSender();
  }

  /**
   * False until one of the receiver-marking setters has run for this name.
   */
  public boolean isAgreementForReceiver(String agreementName) {
    return getAgreementConnectionFor(agreementName).isAgreementForReceiver();
  }

  /**
   * Sets only the receiver flag; contrast with the message id setter, which sets both flags at
   * once.
   */
  public void setAgreementIsForReceiver(String agreementName) {
    getAgreementConnectionFor(agreementName).setAgreementIsForReceiver();
  }

  /**
   * Null until the message id setter has run for this agreement.
   */
  public String getAgreementMsgIdName(String agreementName) {
    return getAgreementConnectionFor(agreementName).getAgreementMsgIdName();
  }

  /**
   * Also rewrites both role flags from the boolean: true gives sender true and receiver false,
   * false gives the reverse, undoing any earlier marking.
   */
  public void setAgreementMsgIdName(String agreementName, String agreementSenderMsgIdName, boolean isForSenderNotReceiver) {
    getAgreementConnectionFor(agreementName).setAgreementMsgIdName(agreementSenderMsgIdName, isForSenderNotReceiver);
  }

  /**
   * Null unless the matching setter stored a value; the report prints it only when not blank.
   */
  public String getAgreementOverriddenAckDeliveryExchange(String agreementName) {
    return getAgreementConnectionFor(agreementName).getOverriddenAckDeliveryExchange();
  }

  public void setAgreementOverriddenAckDeliveryExchange(String agreementName, String exchangeName) {
    getAgreementConnectionFor(agreementName).setOverriddenAckDeliveryExchange(exchangeName);
  }

  /**
   * Live key view of the agreement's groupings; asking for it creates the agreement node if
   * needed.
   */
  public Collection<String> getGroupingsConnections(String agreementName) {
    return getAgreementConnectionFor(agreementName).getGroupingConnections();
  }

  /**
   * Creates both the agreement and the grouping node if absent, so an unknown grouping reads as a
   * null name and is listed from then on.
   */
  public String getGroupingMsgIdName(String agreementName, String groupingName) {
    return getAgreementConnectionFor(agreementName).getGroupingConnectionFor(groupingName).getMsgIdName();
  }

  /**
   * A new grouping defaults to false, which the report shows as a receiver message id.
   */
  public boolean isGroupingMsgIdForSenderNotReceiver(String agreementName, String groupingName) {
    return getAgreementConnectionFor(agreementName).getGroupingConnectionFor(groupingName).isMsgIdForSenderNotReceiver();
  }

  /**
   * Stores the name and its direction together in one step, so the flag always describes the name
   * last stored.
   */
  public void setGroupingMsgIdName(String agreementName, String groupingName, String msgIdName, boolean isForSenderNotReceiver) {
    GroupingConnection groupingConnection = getAgreementConnectionFor(agreementName).getGroupingConnectionFor(groupingName);
    groupingConnection.setMsgIdName(msgIdName, isForSenderNotReceiver);
  }

  /**
   * Live key view of the agreement's document agreements, in first-access order.
   */
  public Collection<String> getDocAgreementConnections(String agreementName) {
    return getAgreementConnectionFor(agreementName).getDocAgreementConnections();
  }

  /**
   * The call below records nothing; the only lasting effect is that the agreement and document
   * agreement nodes exist afterwards and appear in listings and the report.
   */
  public void setIsDocAgreementService(String agreementName, String docAgreementName) {
    getAgreementConnectionFor(agreementName).getDocAgreementConnectionFor(docAgreementName).isUsingService();
  }

  /**
   * Live key view of outputs under one document agreement, creating both parent nodes on the way
   * if missing.
   */
  public Collection<String> getDocAgreementOutputConnections(String agreementName, String docAgreementName) {
    return getAgreementConnectionFor(agreementName).getDocAgreementConnectionFor(docAgreementName).getDocAgreementOutputConnections();
  }

  /**
   * Three-level get-or-create walk; a missing output node is created and returns a null exchange.
   */
  public String getDocAgreementOutputDeliveryExchange(String agreementName, String docAgreementName, String docAgreementOutputName) {
    return getAgreementConnectionFor(agreementName).getDocAgreementConnectionFor(docAgreementName).getDocAgreementOutputConnectionFor(docAgreementOutputName).getDeliveryExchange();
  }

  /**
   * Creates any missing agreement, document agreement or output node before storing the exchange
   * name.
   */
  public void setDocAgreementOutputDeliveryExchange(String agreementName, String docAgreementName, String docAgreementOutputName, String exchangeName) {
    getAgreementConnectionFor(agreementName).getDocAgreementConnectionFor(docAgreementName).getDocAgreementOutputConnectionFor(docAgreementOutputName).setDeliveryExchange(exchangeName);
  }

  /**
   * Null unless a routing id was stored for this output; the report does not print this value.
   */
  public String getDocAgreementOutputRoutingId(String agreementName, String docAgreementName, String docAgreementOutputName) {
    return getAgreementConnectionFor(agreementName).getDocAgreementConnectionFor(docAgreementName).getDocAgreementOutputConnectionFor(docAgreementOutputName).getRoutingId();
  }

  /**
   * Takes the routing id as a plain string, unlike the outbound-agreement and communication
   * setters, which take a routing id object.
   */
  public void setDocAgreementOutputRoutingId(String agreementName, String docAgreementName, String docAgreementOutputName, String routingId) {
    getAgreementConnectionFor(agreementName).getDocAgreementConnectionFor(docAgreementName).getDocAgreementOutputConnectionFor(docAgreementOutputName).setRoutingId(routingId);
  }

  /**
   * Returns the live key set of positions that have had a value set; positions need not be
   * contiguous, e.g. setting only position 3 gives {3}.
   */
  public Set<Integer> getDocAgreementOutboundAgreements(String agreementName, String docAgreementName, String docAgreementOutputName) {
    DocumentAgreementOutputConnection docAgreementOutputConnection = getAgreementConnectionFor(agreementName).getDocAgreementConnectionFor(docAgreementName).getDocAgreementOutputConnectionFor(docAgreementOutputName);
    return docAgreementOutputConnection.getOutboundAgreementKeys();
  }

  /**
   * The contains check keeps this read from creating an outbound entry, so an unknown position
   * yields null without adding a key to the set being reported.
   */
  public String getDocAgreementOutboundAgreementSender(String agreementName, String docAgreementName, String docAgreementOutputName, int outboundAgreementsPos) {
    String returnSender = null;
    DocumentAgreementOutputConnection docAgreementOutputConnection = getAgreementConnectionFor(agreementName).getDocAgreementConnectionFor(docAgreementName).getDocAgreementOutputConnectionFor(docAgreementOutputName);
    if (docAgreementOutputConnection.getOutboundAgreementKeys().contains(outboundAgreementsPos)) {
      returnSender = docAgreementOutputConnection.getOutboundAgreementConnectionAt(outboundAgreementsPos).getSender();
    }
    return returnSender;
  }

  /**
   * Unlike the getter, this goes straight to the get-or-create call, so setting any position adds
   * it to the key set.
   */
  public void setDocAgreementOutboundAgreementSender(String agreementName, String docAgreementName, String docAgreementOutputName, int outboundAgreementsPos, String agreementSender) {
    DocumentAgreementOutputConnection docAgreementOutputConnection = getAgreementConnectionFor(agreementName).getDocAgreementConnectionFor(docAgreementName).getDocAgreementOutputConnectionFor(docAgreementOutputName);
    docAgreementOutputConnection.getOutboundAgreementConnectionAt(outboundAgreementsPos).setSender(agreementSender);
  }

  /**
   * Same guard as the sender getter: only an existing position is read, otherwise null is
   * returned.
   */
  public String getDocAgreementOutboundAgreementReceiver(String agreementName, String docAgreementName, String docAgreementOutputName, int outboundAgreementsPos) {
    String returnReceiver = null;
    DocumentAgreementOutputConnection docAgreementOutputConnection = getAgreementConnectionFor(agreementName).getDocAgreementConnectionFor(docAgreementName).getDocAgreementOutputConnectionFor(docAgreementOutputName);
    if (docAgreementOutputConnection.getOutboundAgreementKeys().contains(outboundAgreementsPos)) {
      returnReceiver = docAgreementOutputConnection.getOutboundAgreementConnectionAt(outboundAgreementsPos).getReceiver();
    }
    return returnReceiver;
  }

  /**
   * Creates the outbound entry at this position if absent before storing the receiver.
   */
  public void setDocAgreementOutboundAgreementReceiver(String agreementName, String docAgreementName, String docAgreementOutputName, int outboundAgreementsPos, String agreementReceiver) {
    DocumentAgreementOutputConnection docAgreementOutputConnection = getAgreementConnectionFor(agreementName).getDocAgreementConnectionFor(docAgreementName).getDocAgreementOutputConnectionFor(docAgreementOutputName);
    docAgreementOutputConnection.getOutboundAgreementConnectionAt(outboundAgreementsPos).setReceiver(agreementReceiver);
  }

  /**
   * Returns null both for an unknown position and for an entry whose exchange was never set.
   */
  public String getDocAgreementOutboundAgreementExchange(String agreementName, String docAgreementName, String docAgreementOutputName, int outboundAgreementsPos) {
    String returnExchange = null;
    DocumentAgreementOutputConnection docAgreementOutputConnection = getAgreementConnectionFor(agreementName).getDocAgreementConnectionFor(docAgreementName).getDocAgreementOutputConnectionFor(docAgreementOutputName);
    if (docAgreementOutputConnection.getOutboundAgreementKeys().contains(outboundAgreementsPos)) {
      returnExchange = docAgreementOutputConnection.getOutboundAgreementConnectionAt(outboundAgreementsPos).getExchange();
    }
    return returnExchange;
  }

  /**
   * Creates the entry if needed; the position is only a map key, so negative or sparse values are
   * stored as given.
   */
  public void setDocAgreementOutboundAgreementExchange(String agreementName, String docAgreementName, String docAgreementOutputName, int outboundAgreementsPos, String agreementExchangeName) {
    DocumentAgreementOutputConnection docAgreementOutputConnection = getAgreementConnectionFor(agreementName).getDocAgreementConnectionFor(docAgreementName).getDocAgreementOutputConnectionFor(docAgreementOutputName);
    docAgreementOutputConnection.getOutboundAgreementConnectionAt(outboundAgreementsPos).setExchange(agreementExchangeName);
  }

  /**
   * Null for an unknown position; for an existing one, whatever string the routing id setter
   * stored.
   */
  public String getDocAgreementOutboundAgreementRoutingId(String agreementName, String docAgreementName, String docAgreementOutputName, int outboundAgreementsPos) {
    String returnRoutingId = null;
    DocumentAgreementOutputConnection docAgreementOutputConnection = getAgreementConnectionFor(agreementName).getDocAgreementConnectionFor(docAgreementName).getDocAgreementOutputConnectionFor(docAgreementOutputName);
    if (docAgreementOutputConnection.getOutboundAgreementKeys().contains(outboundAgreementsPos)) {
      returnRoutingId = docAgreementOutputConnection.getOutboundAgreementConnectionAt(outboundAgreementsPos).getRoutingId();
    }
    return returnRoutingId;
  }

  /**
   * Keeps only the id string taken from the routing id object, so a null object fails here with a
   * null pointer exception before anything is stored.
   */
  public void setDocAgreementOutboundAgreementRoutingId(String agreementName, String docAgreementName, String docAgreementOutputName, int outboundAgreementsPos, RoutingId agreementRoutingId) {
    DocumentAgreementOutputConnection docAgreementOutputConnection = getAgreementConnectionFor(agreementName).getDocAgreementConnectionFor(docAgreementName).getDocAgreementOutputConnectionFor(docAgreementOutputName);
    docAgreementOutputConnection.getOutboundAgreementConnectionAt(outboundAgreementsPos).setRoutingId(agreementRoutingId.getId());
  }

  /**
   * Never null: each agreement node creates its parameters once in its constructor and nothing
   * replaces them.
   */
  private CommunicationParams getAgreementCommunicationParams(String agreementName) {
    return getAgreementConnectionFor(agreementName).getCommunicationParams();
  }

  /**
   * Null until a community is set for this agreement.
   */
  public String getAgreementCommunicationCommunity(String agreementName) {
    return getAgreementCommunicationParams(agreementName).getCommunityName();
  }

  /**
   * Stores the party's name, not the party itself; the party must be non-null.
   */
  public void setAgreementCommunicationCommunity(String agreementName, Party community) {
    getAgreementCommunicationParams(agreementName).setCommunityName(community.getPartyName());
  }

  /**
   * Returns the stored id string, or null if never set.
   */
  public String getAgreementCommunicationRoutingId(String agreementName) {
    return getAgreementCommunicationParams(agreementName).getRoutingId();
  }

  /**
   * Converts to the id string, like the outbound routing id setter.
   */
  public void setAgreementCommunicationRoutingId(String agreementName, RoutingId routingId) {
    getAgreementCommunicationParams(agreementName).setRoutingId(routingId.getId());
  }

  /**
   * Same get-or-create pattern as for agreements, applied to the metadata profile map.
   */
  private MetadataProfileConnection getMetadataProfileConnectionFor(String metadataProfileName) {
    MetadataProfileConnection metadataProfileConnection = this.metadataProfiles.get(metadataProfileName);
    if (metadataProfileConnection == null) {
      metadataProfileConnection = newMetadataProfileConnection(metadataProfileName);
    }
    return metadataProfileConnection;
  }

  /**
   * Live key view in first-access order, iterated directly by the report.
   */
  public Collection<String> getMetadataProfileConnections() {
    return this.metadataProfiles.keySet();
  }

  /**
   * Reached only when the lookup found nothing, so it never replaces an existing profile.
   */
  private MetadataProfileConnection newMetadataProfileConnection(String metadataProfileName) {
    MetadataProfileConnection metadataProfileConnection = new MetadataProfileConnection();
    this.metadataProfiles.put(metadataProfileName, metadataProfileConnection);
    return metadataProfileConnection;
  }

  /**
   * Live view of the profile's output names; creates the profile node if absent.
   */
  public Collection<String> getMetadataProfileOutputConnections(String metadataProfileName) {
    return getMetadataProfileConnectionFor(metadataProfileName).getOutputConnections();
  }

  /**
   * False for a new output, and asking also creates that output under the profile.
   */
  public boolean isMetadataProfileOutputParty(String metadataProfileName, String metadataProfileOutputName) {
    return getMetadataProfileConnectionFor(metadataProfileName).getOutputConnectionFor(metadataProfileOutputName).isParty();
  }

  /**
   * One-way marker: nothing in this class sets it back to false.
   */
  public void setIsMetadataProfileOutputParty(String metadataProfileName, String metadataProfileOutputName) {
    getMetadataProfileConnectionFor(metadataProfileName).getOutputConnectionFor(metadataProfileOutputName).setIsParty();
  }

  /**
   * Null unless an exchange was stored for this profile output.
   */
  public String getMetadataProfileOutputExchange(String metadataProfileName, String metadataProfileOutputName) {
    return getMetadataProfileConnectionFor(metadataProfileName).getOutputConnectionFor(metadataProfileOutputName).getDeliveryExchange();
  }

  /**
   * Creates the profile and output nodes if absent before storing.
   */
  public void setMetadataProfileOutputExchange(String metadataProfileName, String metadataProfileOutputName, String exchange) {
    getMetadataProfileConnectionFor(metadataProfileName).getOutputConnectionFor(metadataProfileOutputName).setDeliveryExchange(exchange);
  }

  /**
   * Stored per output; the report does not print it.
   */
  public String getMetadataProfileOutputRoutingId(String metadataProfileName, String metadataProfileOutputName) {
    return getMetadataProfileConnectionFor(metadataProfileName).getOutputConnectionFor(metadataProfileOutputName).getRoutingId();
  }

  /**
   * Creates missing nodes and stores the string as given.
   */
  public void setMetadataProfileOutputRoutingId(String metadataProfileName, String metadataProfileOutputName, String routingId) {
    getMetadataProfileConnectionFor(metadataProfileName).getOutputConnectionFor(metadataProfileOutputName).setRoutingId(routingId);
  }

  /**
   * Live key set of positions set on this output, iterated by the report.
   */
  public Set<Integer> getMetadataProfileOutboundAgreements(String metadataProfileName, String metadataProfileOutputName) {
    MetadataProfileOutputConnection metadataProfileOutputConnection = getMetadataProfileConnectionFor(metadataProfileName).getOutputConnectionFor(metadataProfileOutputName);
    return metadataProfileOutputConnection.getOutboundAgreementKeys();
  }

  /**
   * The contains guard stops a read from adding an empty outbound entry; unknown positions give
   * null.
   */
  public String getMetadataProfileOutboundAgreementSender(String metadataProfileName, String metadataProfileOutputName, int outboundAgreementPos) {
    String returnParty = null;
    MetadataProfileOutputConnection metadataProfileOutputConnection = getMetadataProfileConnectionFor(metadataProfileName).getOutputConnectionFor(metadataProfileOutputName);
    if (metadataProfileOutputConnection.getOutboundAgreementKeys().contains(outboundAgreementPos)) {
      returnParty = metadataProfileOutputConnection.getOutboundAgreementConnectionAt(outboundAgreementPos).getSender();
    }
    return returnParty;
  }

  /**
   * Creates the outbound entry at this position on first use.
   */
  public void setMetadataProfileOutboundAgreementSender(String metadataProfileName, String metadataProfileOutputName, int outboundAgreementPos, String partyName) {
    MetadataProfileOutputConnection metadataProfileOutputConnection = getMetadataProfileConnectionFor(metadataProfileName).getOutputConnectionFor(metadataProfileOutputName);
    metadataProfileOutputConnection.getOutboundAgreementConnectionAt(outboundAgreementPos).setSender(partyName);
  }

  /**
   * Null for an unknown position, as for the sender.
   */
  public String getMetadataProfileOutboundAgreementReceiver(String metadataProfileName, String metadataProfileOutputName, int outboundAgreementPos) {
    String returnParty = null;
    MetadataProfileOutputConnection metadataProfileOutputConnection = getMetadataProfileConnectionFor(metadataProfileName).getOutputConnectionFor(metadataProfileOutputName);
    if (metadataProfileOutputConnection.getOutboundAgreementKeys().contains(outboundAgreementPos)) {
      returnParty = metadataProfileOutputConnection.getOutboundAgreementConnectionAt(outboundAgreementPos).getReceiver();
    }
    return returnParty;
  }

  /**
   * Creates the entry if absent, then stores the receiver name.
   */
  public void setMetadataProfileOutboundAgreementReceiver(String metadataProfileName, String metadataProfileOutputName, int outboundAgreementPos, String partyName) {
    MetadataProfileOutputConnection metadataProfileOutputConnection = getMetadataProfileConnectionFor(metadataProfileName).getOutputConnectionFor(metadataProfileOutputName);
    metadataProfileOutputConnection.getOutboundAgreementConnectionAt(outboundAgreementPos).setReceiver(partyName);
  }

  /**
   * Guarded read; metadata outbound entries expose no routing id accessor here, so the report
   * shows three fields for them.
   */
  public String getMetadataProfileOutboundAgreementExchange(String metadataProfileName, String metadataProfileOutputName, int outboundAgreementPos) {
    String returnExchange = null;
    MetadataProfileOutputConnection metadataProfileOutputConnection = getMetadataProfileConnectionFor(metadataProfileName).getOutputConnectionFor(metadataProfileOutputName);
    if (metadataProfileOutputConnection.getOutboundAgreementKeys().contains(outboundAgreementPos)) {
      returnExchange = metadataProfileOutputConnection.getOutboundAgreementConnectionAt(outboundAgreementPos).getExchange();
    }
    return returnExchange;
  }

  /**
   * Creates the entry at the position if needed, then stores the exchange name.
   */
  public void setMetadataProfileOutboundAgreementExchange(String metadataProfileName, String metadataProfileOutputName, int outboundAgreementPos, String agreementExchangeName) {
    MetadataProfileOutputConnection metadataProfileOutputConnection = getMetadataProfileConnectionFor(metadataProfileName).getOutputConnectionFor(metadataProfileOutputName);
    metadataProfileOutputConnection.getOutboundAgreementConnectionAt(outboundAgreementPos).setExchange(agreementExchangeName);
  }

  /**
   * Get-or-create by object id; a new node records the oid but has null name and value until a
   * parameter resolves.
   */
  private ProcessingConnectionParameterConnection getProcessingConnectionFor(String oid) {
    ProcessingConnectionParameterConnection connection = this.processingConnections.get(oid);
    if (connection == null) {
      connection = newProcessingConnectionParameterConnection(oid);
    }
    return connection;
  }

  /**
   * Live key view of all oids touched so far, including ones whose lookups failed.
   */
  public Collection<String> getProcessingConnections() {
    return this.processingConnections.keySet();
  }

  /**
   * Passes the oid into the node so that its error log lines can name it.
   */
  private ProcessingConnectionParameterConnection newProcessingConnectionParameterConnection(String oid) {
    ProcessingConnectionParameterConnection connection = new ProcessingConnectionParameterConnection(oid);
    this.processingConnections.put(oid, connection);
    return connection;
  }

  /**
   * For an oid never added, this creates an empty entry and returns null.
   */
  public String getProcessingConnectionName(String oid) {
    return getProcessingConnectionFor(oid).getName();
  }

  /**
   * Holds the resolved display name, not the raw id from the parameter.
   */
  public String getProcessingConnectionValue(String oid) {
    return getProcessingConnectionFor(oid).getValue();
  }

  /**
   * The oid string from the parameter is the key, so several parameters with the same oid share
   * one node and the last one that resolves wins.
   */
  public void addProcessingConnectionParameter(ApplicationConnection.ApplicationConnectionParameter param) {
    getProcessingConnectionFor(param.getObjectIdAsString()).setParams(param);
  }

  /**
   * Delegates with no party name, so the header carries no " for ..." suffix.
   */
  @Override
  public String toString() {
    return toString(null);
  }

  /**
   * Reads everything back through the public getters; every name it looks up comes from a key set,
   * so no lookup inserts a node while that set is being iterated.
   */
  public String toString(String partyName) {
    StringBuilder sb = new StringBuilder();
    // Output starts with a CRLF and uses CRLF after every line, one tab per nesting level.
    sb.append("\r\n").append("B2biConnections");
    // Blank or null party names are dropped, so toString(" ") matches toString().
    if (StringUtils.isNotBlank(partyName)) {
      sb.append(" for ").append(partyName);
    }
    sb.append(":").append("\r\n");

    // Iterates a live key view; adding a lookup of any name not already present inside this loop
    // would insert a key and make the iterator throw.
    for (String agreementName : getAgreementConnections()) {
      sb.append("\tagreement: ").append(agreementName).append("\r\n");
      // Fetched once here and reused below, but the variable is reassigned by the grouping loop
      // further down.
      String msgIdName = getAgreementMsgIdName(agreementName);
      // The sender branch wins when both flags are true, so only one role line is written per
      // agreement.
      if (isAgreementForSender(agreementName)) {
        sb.append("\t\tparty is sender: ").append(Boolean.TRUE).append("\r\n");
        if (StringUtils.isNotBlank(msgIdName)) {
          sb.append("\t\tagreement sender msg id: ").append(msgIdName).append("\r\n");
        }
      } else if (isAgreementForReceiver(agreementName)) {
        sb.append("\t\tparty is receiver: ").append(Boolean.TRUE).append("\r\n");
        if (StringUtils.isNotBlank(msgIdName)) {
          sb.append("\t\tagreement receiver msg id: ").append(msgIdName).append("\r\n");
        }
      }

      // Printed whenever not blank, independent of the role lines above.
      String agreementMsgId = getAgreementMsgIdName(agreementName);
      if (StringUtils.isNotBlank(agreementMsgId)) {
        sb.append("\t\tagreement msg id: ").append(agreementMsgId).append("\r\n");
      }

      // Shown only if a non-blank exchange was stored.
      String overriddenExchangeName = getAgreementOverriddenAckDeliveryExchange(agreementName);
      if (StringUtils.isNotBlank(overriddenExchangeName)) {
        sb.append("\t\toverridden exchange: ").append(overriddenExchangeName).append("\r\n");
      }

      // Each grouping prints one line, labelled by its direction flag, and only when its message
      // id is not blank.
      for (String groupingName : getGroupingsConnections(agreementName)) {
        msgIdName = getGroupingMsgIdName(agreementName, groupingName);
        if (StringUtils.isNotBlank(msgIdName)) {
          if (isGroupingMsgIdForSenderNotReceiver(agreementName, groupingName)) {
            sb.append("\t\tgrouping sender msg id: ").append(msgIdName).append("\r\n");
          } else {
            sb.append("\t\tgrouping receiver msg id: ").append(msgIdName).append("\r\n");
          }
        }
      }

      // Document agreements are listed even when they have no outputs, because lookups alone
      // create them.
      for (String docAgreementName : getDocAgreementConnections(agreementName)) {
        sb.append("\t\tdoc agreement: ").append(docAgreementName).append("\r\n");
        for (String outputName : getDocAgreementOutputConnections(agreementName, docAgreementName)) {
          sb.append("\t\t\tdoc agreement output: ").append(outputName).append("\r\n");
          String exchangeName = getDocAgreementOutputDeliveryExchange(agreementName, docAgreementName, outputName);
          if (StringUtils.isNotBlank(exchangeName)) {
            sb.append("\t\t\t\tdoc agreement output exchange: ").append(exchangeName).append("\r\n");
          }
          // Positions come from the key set itself, so the contains guards inside the getters
          // always pass here.
          for (Integer outboundAgreementPos : getDocAgreementOutboundAgreements(agreementName, docAgreementName, outputName)) {
            String sender = getDocAgreementOutboundAgreementSender(agreementName, docAgreementName, outputName, outboundAgreementPos);
            String receiver = getDocAgreementOutboundAgreementReceiver(agreementName, docAgreementName, outputName, outboundAgreementPos);
            String exchange = getDocAgreementOutboundAgreementExchange(agreementName, docAgreementName, outputName, outboundAgreementPos);
            String routingId = getDocAgreementOutboundAgreementRoutingId(agreementName, docAgreementName, outputName, outboundAgreementPos);
            // An entry with all four fields blank prints nothing at all, not even its header.
            if (StringUtils.isNotBlank(sender) || StringUtils.isNotBlank(receiver) || StringUtils.isNotBlank(exchange) || StringUtils.isNotBlank(routingId)) {
              // Positions are printed one-based: key 0 appears as "outbound agreement 1".
              sb.append("\t\t\t\toutbound agreement ").append(outboundAgreementPos.intValue() + 1).append(": ").append("\r\n");
              if (StringUtils.isNotBlank(sender)) {
                sb.append("\t\t\t\t\tsender: ").append(sender).append("\r\n");
              }
              if (StringUtils.isNotBlank(receiver)) {
                sb.append("\t\t\t\t\treceiver: ").append(receiver).append("\r\n");
              }
              if (StringUtils.isNotBlank(exchange)) {
                sb.append("\t\t\t\t\texchange: ").append(exchange).append("\r\n");
              }
              if (StringUtils.isNotBlank(routingId)) {
                sb.append("\t\t\t\t\troutingId: ").append(routingId).append("\r\n");
              }
            }
          }
        }
      }
      // The params object always exists, so the section header prints for every agreement even
      // when both values are blank.
      CommunicationParams communicationParams = getAgreementCommunicationParams(agreementName);
      if (communicationParams != null) {
        sb.append("\t\tcommunication params:").append("\r\n");
        if (StringUtils.isNotBlank(communicationParams.getCommunityName())) {
          sb.append("\t\t\tcommunity: ").append(communicationParams.getCommunityName()).append("\r\n");
        }
        if (StringUtils.isNotBlank(communicationParams.getRoutingId())) {
          sb.append("\t\t\trouting id: ").append(communicationParams.getRoutingId()).append("\r\n");
        }
      }
    }

    // Profiles follow all agreements, in first-access order.
    for (String metadataProfileName : getMetadataProfileConnections()) {
      sb.append("\tmetadata profile: ").append(metadataProfileName).append("\r\n");
      for (String outputName : getMetadataProfileOutputConnections(metadataProfileName)) {
        sb.append("\t\tmetadata profile output: ").append(outputName).append("\r\n");
        // The flag can only be true here, so the appended value is always "true".
        if (isMetadataProfileOutputParty(metadataProfileName, outputName)) {
          sb.append("\t\t\tis party: ").append(isMetadataProfileOutputParty(metadataProfileName, outputName)).append("\r\n");
        }
        String exchangeName = getMetadataProfileOutputExchange(metadataProfileName, outputName);
        if (StringUtils.isNotBlank(exchangeName)) {
          sb.append("\t\t\texchange: ").append(exchangeName).append("\r\n");
        }
        // Same one-based, skip-if-blank rendering as for document outputs, but with no routing id.
        for (Integer outboundAgreementPos : getMetadataProfileOutboundAgreements(metadataProfileName, outputName)) {
          String sender = getMetadataProfileOutboundAgreementSender(metadataProfileName, outputName, outboundAgreementPos);
          String receiver = getMetadataProfileOutboundAgreementReceiver(metadataProfileName, outputName, outboundAgreementPos);
          String exchange = getMetadataProfileOutboundAgreementExchange(metadataProfileName, outputName, outboundAgreementPos);
          if (StringUtils.isNotBlank(sender) || StringUtils.isNotBlank(receiver) || StringUtils.isNotBlank(exchange)) {
            sb.append("\t\t\toutbound agreement ").append(outboundAgreementPos.intValue() + 1).append(": ").append("\r\n");
            if (StringUtils.isNotBlank(sender)) {
              sb.append("\t\t\t\tsender: ").append(sender).append("\r\n");
            }
            if (StringUtils.isNotBlank(receiver)) {
              sb.append("\t\t\t\treceiver: ").append(receiver).append("\r\n");
            }
            if (StringUtils.isNotBlank(exchange)) {
              sb.append("\t\t\t\texchange: ").append(exchange).append("\r\n");
            }
          }
        }
      }
    }
    // A connection whose parameters never resolved prints as "oid - null - null", since the
    // builder appends null as that text.
    for (String oid : getProcessingConnections()) {
      sb.append("\tprocessing connection: ");
      sb.append(oid).append(" - ");
      sb.append(getProcessingConnectionName(oid)).append(" - ");
      sb.append(getProcessingConnectionValue(oid));
      sb.append("\r\n");
    }

    return sb.toString();
  }

  /**
   * Per-agreement node: role flags, message id, acknowledgement exchange, and two child maps
   * created lazily by name.
   */
  private static class AgreementConnection {
    /**
     * Can be true together with the receiver flag when set through the one-way setters.
     */
    private boolean isAgreementForSender;
    private boolean isAgreementForReceiver;
    /**
     * Single message id shared by both roles; the role flags say which one it belongs to.
     */
    private String agreementMsgIdName;
    /**
     * Groupings by name, insertion-ordered like every other child map.
     */
    private Map<String, B2biConnections.GroupingConnection> functionalGroups;
    private Map<String, B2biConnections.DocumentAgreementConnection> documentAgreements;
    /**
     * Created once in the constructor and never reassigned, which is why callers can use it
     * without a null check.
     */
    private B2biConnections.CommunicationParams communicationParams;
    private String overriddenAckDeliveryExchange;

    /**
     * Private, so nodes are only built through the outer class's get-or-create path.
     */
    private AgreementConnection() {
      this.functionalGroups = new LinkedHashMap<>();
      this.documentAgreements = new LinkedHashMap<>();
      this.communicationParams = new B2biConnections.CommunicationParams();
    }

    /**
     * Get-or-create over the grouping map, mirroring the outer agreement lookup.
     */
    private B2biConnections.GroupingConnection getGroupingConnectionFor(String groupingName) {
      B2biConnections.GroupingConnection groupingConnection = this.functionalGroups.get(groupingName);
      if (groupingConnection == null) {
        groupingConnection = newGroupingConnection(groupingName);
      }
      return groupingConnection;
    }

    /**
     * Live key view; the outer class hands it out without copying.
     */
    private Collection<String> getGroupingConnections() {
      return this.functionalGroups.keySet();
    }

    /**
     * Reached only after a failed lookup, so it never overwrites a grouping.
     */
    private B2biConnections.GroupingConnection newGroupingConnection(String groupingName) {
      B2biConnections.GroupingConnection functionalGroupConnection = new B2biConnections.GroupingConnection();
      this.functionalGroups.put(groupingName, functionalGroupConnection);
      return functionalGroupConnection;
    }

    /**
     * Get-or-create over the document agreement map.
     */
    private B2biConnections.DocumentAgreementConnection getDocAgreementConnectionFor(String docAgreementName) {
      B2biConnections.DocumentAgreementConnection documentConnection = this.documentAgreements.get(docAgreementName);
      if (documentConnection == null) {
        documentConnection = newDocAgreementConnection(docAgreementName);
      }
      return documentConnection;
    }

    /**
     * Live key view of document agreement names.
     */
    private Collection<String> getDocAgreementConnections() {
      return this.documentAgreements.keySet();
    }

    /**
     * Only reached when absent; stores and returns the new empty node.
     */
    private B2biConnections.DocumentAgreementConnection newDocAgreementConnection(String docAgreementName) {
      B2biConnections.DocumentAgreementConnection documentConnection = new B2biConnections.DocumentAgreementConnection();
      this.documentAgreements.put(docAgreementName, documentConnection);
      return documentConnection;
    }

    private B2biConnections.CommunicationParams getCommunicationParams() {
      return this.communicationParams;
    }

    private boolean isAgreementForSender() {
      return this.isAgreementForSender;
    }

    /**
     * Sets the flag without clearing the receiver flag.
     */
    private void setAgreementIsForSender() {
      this.isAgreementForSender = true;
    }

    private boolean isAgreementForReceiver() {
      return this.isAgreementForReceiver;
    }

    /**
     * Sets the flag without clearing the sender flag.
     */
    private void setAgreementIsForReceiver() {
      this.isAgreementForReceiver = true;
    }

    private String getAgreementMsgIdName() {
      return this.agreementMsgIdName;
    }

    /**
     * The boolean decides both flags so they stay mutually exclusive after this call.
     */
    private void setAgreementMsgIdName(String agreementMsgIdName, boolean isForSenderNotReceiver) {
      this.agreementMsgIdName = agreementMsgIdName;
      this.isAgreementForSender = isForSenderNotReceiver;
      this.isAgreementForReceiver = (!isForSenderNotReceiver);
    }

    private String getOverriddenAckDeliveryExchange() {
      return this.overriddenAckDeliveryExchange;
    }

    /**
     * Stored as given; the report skips blank values.
     */
    private void setOverriddenAckDeliveryExchange(String exchangeName) {
      this.overriddenAckDeliveryExchange = exchangeName;
    }
  }

  /**
   * Leaf holding one message id name and whether it is for the sender (true) or receiver (false).
   */
  private static class GroupingConnection {
    /**
     * Defaults to false, so an unset grouping is treated as a receiver.
     */
    private boolean msgIdIsForSenderNotReceiver;
    private String msgIdName;

    private String getMsgIdName() {
      return this.msgIdName;
    }

    private boolean isMsgIdForSenderNotReceiver() {
      return this.msgIdIsForSenderNotReceiver;
    }

    /**
     * Both fields are written together so the direction always matches the current name.
     */
    private void setMsgIdName(String msgIdName, boolean isForSenderNotReceiver) {
      this.msgIdIsForSenderNotReceiver = isForSenderNotReceiver;
      this.msgIdName = msgIdName;
    }
  }

  /**
   * Leaf of plain strings; both stay null until their setters run.
   */
  private static class CommunicationParams {
    private String communityName;
    private String routingId;

    private String getCommunityName() {
      return this.communityName;
    }

    private void setCommunityName(String communityName) {
      this.communityName = communityName;
    }

    private String getRoutingId() {
      return this.routingId;
    }

    private void setRoutingId(String routingId) {
      this.routingId = routingId;
    }
  }

  /**
   * Document agreement node whose only state is its output map.
   */
  private static class DocumentAgreementConnection {
    /**
     * Output name to output node, insertion-ordered.
     */
    private Map<String, B2biConnections.DocumentAgreementOutputConnection> docAgreementOutputs;

    private DocumentAgreementConnection() {
      this.docAgreementOutputs = new LinkedHashMap<>();
    }

    // Records nothing; kept as a no-op.
    private void isUsingService() {
    }

    /**
     * Get-or-create over the outputs; a missing name yields a new empty node stored under it.
     */
    private B2biConnections.DocumentAgreementOutputConnection getDocAgreementOutputConnectionFor(String docAgreementOutputName) {
      B2biConnections.DocumentAgreementOutputConnection docAgreementOutputConnection = this.docAgreementOutputs.get(docAgreementOutputName);
      if (docAgreementOutputConnection == null) {
        docAgreementOutputConnection = newDocAgreementOutputConnection(docAgreementOutputName);
      }
      return docAgreementOutputConnection;
    }

    /**
     * Live key view iterated by the report.
     */
    private Collection<String> getDocAgreementOutputConnections() {
      return this.docAgreementOutputs.keySet();
    }

    /**
     * Creates the node with an empty outbound map.
     */
    private B2biConnections.DocumentAgreementOutputConnection newDocAgreementOutputConnection(String docAgreementOutputName) {
      B2biConnections.DocumentAgreementOutputConnection docAgreementOutputConnection = new B2biConnections.DocumentAgreementOutputConnection();
      this.docAgreementOutputs.put(docAgreementOutputName, docAgreementOutputConnection);
      return docAgreementOutputConnection;
    }
  }

  /**
   * Output node of a document agreement: delivery exchange, routing id, and outbound entries by
   * position.
   */
  private static class DocumentAgreementOutputConnection {
    private String exchangeName;
    private String routingId;
    /**
     * Integer positions mapped to entries, kept in the order positions were first set, not numeric
     * order; e.g. setting 2 then 0 lists 2 first.
     */
    private Map<Integer, B2biConnections.OutboundAgreementConnection> outboundAgreements;

    private DocumentAgreementOutputConnection() {
      this.outboundAgreements = new LinkedHashMap<>();
    }

    /**
     * Live view that both the getters' contains guards and the report rely on.
     */
    private Set<Integer> getOutboundAgreementKeys() {
      return this.outboundAgreements.keySet();
    }

    /**
     * Get-or-create by position; the int is boxed to look up the map key.
     */
    private B2biConnections.OutboundAgreementConnection getOutboundAgreementConnectionAt(int outboundAgreementPos) {
      B2biConnections.OutboundAgreementConnection outboundAgreementConnection = this.outboundAgreements.get(outboundAgreementPos);
      if (outboundAgreementConnection == null) {
        outboundAgreementConnection = newOutboundAgreementConnection(outboundAgreementPos);
      }
      return outboundAgreementConnection;
    }

    /**
     * Only called when the lookup found nothing at this position.
     */
    private B2biConnections.OutboundAgreementConnection newOutboundAgreementConnection(int outboundAgreementPos) {
      B2biConnections.OutboundAgreementConnection outboundAgreementConnection = new B2biConnections.OutboundAgreementConnection();
      this.outboundAgreements.put(outboundAgreementPos, outboundAgreementConnection);
      return outboundAgreementConnection;
    }

    private String getDeliveryExchange() {
      return this.exchangeName;
    }

    private void setDeliveryExchange(String exchangeName) {
      this.exchangeName = exchangeName;
    }

    private String getRoutingId() {
      return this.routingId;
    }

    private void setRoutingId(String routingId) {
      this.routingId = routingId;
    }
  }

  /**
   * Metadata profile node whose only state is its output map.
   */
  private static class MetadataProfileConnection {
    private Map<String, B2biConnections.MetadataProfileOutputConnection> metadataProfileOutputs;

    private MetadataProfileConnection() {
      this.metadataProfileOutputs = new LinkedHashMap<>();
    }

    /**
     * Get-or-create by output name.
     */
    private B2biConnections.MetadataProfileOutputConnection getOutputConnectionFor(String outputName) {
      B2biConnections.MetadataProfileOutputConnection outputConnection = this.metadataProfileOutputs.get(outputName);
      if (outputConnection == null) {
        outputConnection = newOutputConnection(outputName);
      }
      return outputConnection;
    }

    /**
     * Live key view in first-access order.
     */
    private Collection<String> getOutputConnections() {
      return this.metadataProfileOutputs.keySet();
    }

    /**
     * Reached only when absent; stores a new empty output node.
     */
    private B2biConnections.MetadataProfileOutputConnection newOutputConnection(String outputName) {
      B2biConnections.MetadataProfileOutputConnection outputConnection = new B2biConnections.MetadataProfileOutputConnection();
      this.metadataProfileOutputs.put(outputName, outputConnection);
      return outputConnection;
    }
  }

  /**
   * Output node of a metadata profile: party marker, routing id, exchange, and outbound entries by
   * position.
   */
  private static class MetadataProfileOutputConnection {
    private boolean isParty;
    private String routingId;
    private String exchangeName;
    /**
     * Same position-keyed, insertion-ordered layout as for document agreement outputs.
     */
    private Map<Integer, B2biConnections.OutboundAgreementConnection> outboundAgreements;

    private MetadataProfileOutputConnection() {
      this.outboundAgreements = new LinkedHashMap<>();
    }

    /**
     * Live key set used by the contains guards and the report.
     */
    private Set<Integer> getOutboundAgreementKeys() {
      return this.outboundAgreements.keySet();
    }

    /**
     * Get-or-create by position, as in the document agreement output node.
     */
    private B2biConnections.OutboundAgreementConnection getOutboundAgreementConnectionAt(int outboundAgreementPos) {
      B2biConnections.OutboundAgreementConnection outboundAgreementConnection = this.outboundAgreements.get(outboundAgreementPos);
      if (outboundAgreementConnection == null) {
        outboundAgreementConnection = newOutboundAgreementConnection(outboundAgreementPos);
      }
      return outboundAgreementConnection;
    }

    /**
     * Only called when absent at this position.
     */
    private B2biConnections.OutboundAgreementConnection newOutboundAgreementConnection(int outboundAgreementPos) {
      B2biConnections.OutboundAgreementConnection outboundAgreementConnection = new B2biConnections.OutboundAgreementConnection();
      this.outboundAgreements.put(outboundAgreementPos, outboundAgreementConnection);
      return outboundAgreementConnection;
    }

    private boolean isParty() {
      return this.isParty;
    }

    /**
     * One-way: there is no setter that clears the marker.
     */
    private void setIsParty() {
      this.isParty = true;
    }

    private String getRoutingId() {
      return this.routingId;
    }

    private void setRoutingId(String routingId) {
      this.routingId = routingId;
    }

    private String getDeliveryExchange() {
      return this.exchangeName;
    }

    private void setDeliveryExchange(String exchangeName) {
      this.exchangeName = exchangeName;
    }
  }

  /**
   * Leaf shared by both output kinds; all four fields start null, and the metadata side reads only
   * three of them.
   */
  private static class OutboundAgreementConnection {
    private String sender;
    private String receiver;
    private String exchange;
    private String routingId;

    private String getSender() {
      return this.sender;
    }

    private void setSender(String sender) {
      this.sender = sender;
    }

    private String getReceiver() {
      return this.receiver;
    }

    private void setReceiver(String receiver) {
      this.receiver = receiver;
    }

    private String getExchange() {
      return this.exchange;
    }

    private void setExchange(String exchangeName) {
      this.exchange = exchangeName;
    }

    private String getRoutingId() {
      return this.routingId;
    }

    private void setRoutingId(String routingId) {
      this.routingId = routingId;
    }
  }

  /**
   * Holds the oid plus the name and resolved display value of the last parameter that resolved.
   */
  private static final class ProcessingConnectionParameterConnection {
    private String oid;
    private String name;
    private String value;

    /**
     * Name and value stay null until a parameter resolves to a non-blank display value.
     */
    private ProcessingConnectionParameterConnection(String oid) {
      this.oid = oid;
    }

    // Resolves party and exchange point ids to their display names.
    private void setParams(ApplicationConnection.ApplicationConnectionParameter param) {
      try {
        // Stays null for any parameter name other than the three handled below, so such parameters
        // leave the node unchanged.
        String value = null;
        // Both party-id names resolve the same way: the raw value is wrapped as a party id and
        // looked up through the party manager.
        if (("SenderPartyId".equals(param.getName())) || ("ReceiverPartyId".equals(param.getName()))) {
          // A missing party returns null here and is logged below; a lookup failure raises the
          // exception caught at the end.
          Party party = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(param.getValue()));
          if (party != null) {
            value = party.getPartyName();
          } else {
            B2biConnections.logger.error("Unable to find party using name/value [" + param.getName() + "/" + param.getValue() + "] for oid [" + getOid() + "]");
          }
        } else if ("DeliveryExchangeId".equals(param.getName())) {
          // The raw value is used directly as the exchange point id.
          ExchangePoint exchange = ExchangePointManager.getInstance().getExchangePoint(param.getValue());
          if (exchange != null) {
            value = exchange.getFriendlyName();
          } else {
            B2biConnections.logger.error("Unable to find exchange point using name/value [" + param.getName() + "/" + param.getValue() + "] for oid [" + getOid() + "]");
          }
        }

        // Only a non-blank resolution overwrites name and value, so a failed or blank lookup keeps
        // any earlier result.
        if (StringUtils.isNotBlank(value)) {
          setName(param.getName());
          setValue(value);
        }
      } catch (PartyManagerException e) {
        // Logged with the exception; name and value keep their earlier contents.
        B2biConnections.logger.error("Error finding party using name/value [" + param.getName() + "/" + param.getValue() + "] for oid [" + getOid() + "]", e);
      } catch (ExchangePointManagerException e) {
        // Handled like a party lookup failure: logged, with no fields changed.
        B2biConnections.logger.error("Error finding exchange point using name/value [" + param.getName() + "/" + param.getValue() + "] for oid [" + getOid() + "]", e);
      }
    }

    /**
     * Used only to tag the log messages.
     */
    private String getOid() {
      return this.oid;
    }

    /**
     * Parameter name of the last successful resolution, e.g. the delivery-exchange id name.
     */
    private String getName() {
      return this.name;
    }

    private void setName(String name) {
      this.name = name;
    }

    /**
     * Display name resolved from the id, not the id itself.
     */
    private String getValue() {
      return this.value;
    }

    private void setValue(String value) {
      this.value = value;
    }
  }
}
