/*
 * Provides persistence-backed lookups and validation for document agreements and their per-output
 * delivery settings, with queries built through LegacyQuery on the current EntityManager. Lookups
 * are split between static methods and instance methods reached through the lazily created
 * singleton. A document agreement's outputs are rebuilt from its document service's outputs; the
 * validation checks pair them by name, while the exchange-point and outbound-agreement scans pair
 * them by list position. The validation methods only ever turn a document agreement off through
 * setEnabled(false) and none of them turns one back on. Exchange-point usage is found in two
 * passes: records that name the point directly, and records with no delivery exchange whose
 * receiver has the point as its default.
 */
package com.elronor.collaboration.agreements;

import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.dalrolia.haboob.util.CollectionUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.DocumentServiceOutput;
import com.elronor.collaboration.messagingprofile.edirepository.MessagingStandard;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class DocumentAgreementApi {
  /**
   * Created on the first call to getInstance and reused afterward; apart from the logger the class
   * declares no other fields, so the instance carries no state.
   */
  private static DocumentAgreementApi instance;
  private static final Logger logger = Logger.getLogger(DocumentAgreementApi.class.getName());

  /**
   * Lazily creates the shared instance on first use; static helpers such as
   * checkForDisabledAgreements reach instance methods through it.
   */
  public static DocumentAgreementApi getInstance() {
    if (instance == null) {
      instance = new DocumentAgreementApi();
    }

    return instance;
  }

  /**
   * Returns a collection of all document agreement
   */
  public Collection<DocumentAgreement> getDocumentAgreements() {
    // No conditions are appended to the query, so it covers every DocumentAgreement in the current
    // persistence context.
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<DocumentAgreement> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentAgreement.class);
    return query.execute();
  }

  /**
   * Returns a document agreement
   */
  public DocumentAgreement getDocumentAgreementByOid(long oid) {
    // EntityManager.find returns null when no DocumentAgreement has this primary key.
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    return entityManager.find(DocumentAgreement.class, oid);
  }

  public Collection<DocumentAgreement> getDocumentAgreementsUsingDocumentService(DocumentService docService) {
    // Matches document agreements whose documentService attribute equals the given service entity.
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<DocumentAgreement> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentAgreement.class);
    query.appendEQ("documentService", docService);
    return query.execute();
  }

  public void updateDocumentAgreements(DocumentService docService) {
    // Clearing the outputs before the rebuild keeps each agreement from gaining a second copy of
    // every output. The rebuild can also disable an agreement, for example when the service is
    // disabled or a needed alternate partner is missing.
    for (DocumentAgreement docAgreement : getDocumentAgreementsUsingDocumentService(docService)) {
      // remove doc agreement outputs
      docAgreement.clearDocumentAgreementOutputs();

      buildDocumentAgreementOutputs(docAgreement, docService);
    }
  }

  /**
   * Verify if the ep is referenced by any agreement through an instance of document agreement
   * output. Also since the default EP is referenced as null this method returns for the same.
   */
  public static Collection<AgreementInfo> getDAOutputsOBAgreementUsingExchangePoint(ExchangePoint ep) {
    // Unions the infos that name this exchange point directly with those that reach it as some
    // party's default. The HashSet keeps a single entry for an info found by both passes.
    Set<AgreementInfo> agreementInfos = new HashSet<>();

    Set<AgreementInfo> currentAgreementInfos = getDAOutputsOBAgreementUsingNonDefaultEp(ep);
    agreementInfos.addAll(currentAgreementInfos);

    agreementInfos.addAll(getDAOutputsOBAgreementUsingDefaultEp(ep));

    return agreementInfos;
  }

  public static Set<AgreementInfo> getDAOutputsOBAgreementUsingNonDefaultEp(ExchangePoint ep) {
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<AgreementInfo> query = PersistenceUtil.createLegacyQuery(entityManager, AgreementInfo.class);
    // Selects infos whose deliveryExchange is this point. An info is kept only when some document
    // agreement output lists it among its outbound agreements, so infos not used for enveloping
    // are dropped.
    query.appendEQ("deliveryExchange", ep);
    List<AgreementInfo> agreementInfos = query.execute();
    Set<AgreementInfo> resultSet = new HashSet<>();
    for (AgreementInfo agreementInfo : agreementInfos) {
      if (getDocumentAgreementFromAgreementInfo(agreementInfo) == null) {
        continue;
      }
      resultSet.add(agreementInfo);
    }
    return resultSet;
  }

  public static Set<AgreementInfo> getDAOutputsOBAgreementUsingDefaultEp(ExchangePoint ep) {
    Set<AgreementInfo> agreementInfoHashSet = new HashSet<>();

    // This pass applies only when ep is the default exchange point of its own owning party.
    // Otherwise an empty set is returned without running any query.
    if (!ExchangePointManager.getInstance().isDefaultEp(ep.getOwningParty(), ep)) {
      return agreementInfoHashSet;
    }

    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<AgreementInfo> query = PersistenceUtil.createLegacyQuery(entityManager, AgreementInfo.class);
    // A null delivery exchange means the info relies on a default exchange point, so these infos
    // are the candidates.
    query.appendIsNull("deliveryExchange");
    Collection<AgreementInfo> agreementInfos = query.execute();
    // An info is added when ep is the default of its receiver, of its transport receiver, or of
    // the receiver of its reloaded outbound agreement. Each add also requires a document agreement
    // that envelops the info, and the set keeps one entry when several of the three match.
    for (AgreementInfo agreementInfo : agreementInfos) {
      // check whether the ep is the default ep of the receiver, transport receiver or outbound agreement receiver
      if (ExchangePointManager.getInstance().isDefaultEp(agreementInfo.getReceiver(), ep)) {
        if (getDocumentAgreementFromAgreementInfo(agreementInfo) != null) {
          agreementInfoHashSet.add(agreementInfo);
        }
      }

      if (ExchangePointManager.getInstance().isDefaultEp(agreementInfo.getTransportReceiver(), ep)) {
        if (getDocumentAgreementFromAgreementInfo(agreementInfo) != null) {
          agreementInfoHashSet.add(agreementInfo);
        }
      }

      // Reloads the agreement by its JPA id; a null result simply skips this third check.
      Agreement definedOB = AgreementsApi.getInstance().getAgreementByOid(agreementInfo.getAgreement().getJpaId());
      if (null != definedOB && ExchangePointManager.getInstance().isDefaultEp(definedOB.getReceiverParty(), ep)) {
        if (getDocumentAgreementFromAgreementInfo(agreementInfo) != null) {
          agreementInfoHashSet.add(agreementInfo);
        }
      }
    }
    return agreementInfoHashSet;
  }

  /**
   * Verify if the ep is referenced by any agreement through an instance of document agreement
   * output.
   */
  public static Set<DocumentAgreementOutput> getDAOutputsUsingExchangePoint(ExchangePoint ep) {
    // Uses the same two-pass union as the agreement-info variant, but over document agreement
    // outputs instead of agreement infos.
    Set<DocumentAgreementOutput> documentAgreementOutput = new HashSet<>();

    Set<DocumentAgreementOutput> currentDocumentAgreementOutput = getDAOutputsUsingNonDefaultEp(ep);
    documentAgreementOutput.addAll(currentDocumentAgreementOutput);

    documentAgreementOutput.addAll(getDAOutputsUsingDefaultEp(ep));

    return documentAgreementOutput;
  }

  public static Set<DocumentAgreementOutput> getDAOutputsUsingNonDefaultEp(ExchangePoint ep) {
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<DocumentAgreementOutput> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentAgreementOutput.class);
    // Outputs whose deliveryExchange is this point are kept only when their document agreement
    // delivers to a partner, as decided by getOnlyDeliverToPartner.
    query.appendEQ("deliveryExchange", ep);
    List<DocumentAgreementOutput> documentAgreementOutputs = query.execute();
    Set<DocumentAgreementOutput> resultSet = new HashSet<>();
    resultSet.addAll(getOnlyDeliverToPartner(documentAgreementOutputs));
    return resultSet;
  }

  public static Set<DocumentAgreementOutput> getDAOutputsUsingDefaultEp(ExchangePoint ep) {
    Set<DocumentAgreementOutput> documentAgreementOutputHashSet = new HashSet<>();

    if (!ExchangePointManager.getInstance().isDefaultEp(ep.getOwningParty(), ep)) {
      return documentAgreementOutputHashSet;
    }

    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<DocumentAgreementOutput> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentAgreementOutput.class);
    // Only outputs with no delivery exchange and with outbound agreements disabled are read, so
    // outputs that use enveloping agreements are left out of this query.
    query.appendIsNull("deliveryExchange");
    query.appendAnd();
    query.appendEQ("enableOutboundAgreements", false);
    Collection<DocumentAgreementOutput> documentAgreementOutputs = query.execute();
    for (DocumentAgreementOutput documentAgreementOutput : documentAgreementOutputs) {
      // get the default ep of the doc agreements
      DocumentAgreement documentAgreement = getDocumentAgreementFromDocumentAgreementOutput(documentAgreementOutput);
      if (documentAgreement == null) {
        continue;
      }

      // Walks the agreement's outputs by position and reads the service output at the same index.
      // This relies on both lists lining up as buildDocumentAgreementOutputs creates them. The
      // checks below look at the queried output, not the one at daIndex, so any deliverToPartner
      // position lets it through.
      for (int daIndex = 0; daIndex < documentAgreement.getDocumentAgreementOutputs().size(); daIndex++) {
        if (!documentAgreement.getDocumentService().getDocumentServiceOutputs().get(daIndex).getDeliveryMethod()
            .equals("deliverToPartner")) {
          continue;
        }

        // With an override, ep's owning party must be the output's transport receiver; otherwise
        // it must be the receiver of the owning agreement. Both tests use ==, so they need the
        // same Party instance. Example: the agreement receiver is party P, ep is P's default and
        // there is no override, so the output is added.
        boolean overrideTransportReceiver = documentAgreementOutput.isOverrideTransportReceiver();
        if (overrideTransportReceiver) {
          if (ep.getOwningParty() == documentAgreementOutput.getTransportReceiver()) {
            documentAgreementOutputHashSet.add(documentAgreementOutput);
          }
        } else {
          Agreement agreement = documentAgreement.getOwningAgreementStandard().getOwningAgreement();
          if (agreement.getReceiverParty() == ep.getOwningParty()) {
            documentAgreementOutputHashSet.add(documentAgreementOutput);
          }
        }
      }
    }
    return documentAgreementOutputHashSet;
  }

  /**
   * Keeps an output when any position in its document agreement's service outputs has the delivery
   * method deliverToPartner. Outputs with no owning document agreement are dropped, and the set
   * absorbs repeated adds from several matching positions.
   */
  private static Set<DocumentAgreementOutput> getOnlyDeliverToPartner(List<DocumentAgreementOutput> documentAgreementOutputs) {
    Set<DocumentAgreementOutput> documentAgreementOutputSet = new HashSet<>();
    for (DocumentAgreementOutput documentAgreementOutput : documentAgreementOutputs) {
      DocumentAgreement documentAgreement = getDocumentAgreementFromDocumentAgreementOutput(documentAgreementOutput);
      if (documentAgreement == null) {
        continue;
      }
      for (int daIndex = 0; daIndex < documentAgreement.getDocumentAgreementOutputs().size(); daIndex++) {
        if (documentAgreement.getDocumentService().getDocumentServiceOutputs().get(daIndex).getDeliveryMethod()
            .equals("deliverToPartner")) {
          documentAgreementOutputSet.add(documentAgreementOutput);
        }
      }
    }

    return documentAgreementOutputSet;
  }

  public static DocumentAgreementOutput getDAOutputByOid(long oid) {
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    // Returns null when no output has this primary key.
    return entityManager.find(DocumentAgreementOutput.class, oid);
  }

  public static DocumentAgreement getDocumentAgreementFromAgreementInfo(AgreementInfo info) {
    // Runs two queries. The first finds outputs whose outboundAgreements contain the info, and the
    // second finds the document agreement whose outputs contain the first of those outputs. Any
    // further matching outputs are ignored, and the result is null when no output references the
    // info.
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<DocumentAgreementOutput> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentAgreementOutput.class);
    query.appendCollectionContains("outboundAgreements", info);
    List<DocumentAgreementOutput> daOutputs = query.execute();
    if (!CollectionUtil.isNullOrEmpty(daOutputs)) {
      LegacyQuery<DocumentAgreement> query2 = PersistenceUtil.createLegacyQuery(entityManager, DocumentAgreement.class);
      query2.appendCollectionContains("documentAgreementOutputs", daOutputs.get(0));
      return query2.findFirst();
    }
    return null;
  }

  public static DocumentAgreement getDocumentAgreementFromDocumentAgreementOutput(DocumentAgreementOutput documentAgreementOutput) {
    // Returns the first document agreement whose outputs contain the given one, or null when none
    // does.
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<DocumentAgreement> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentAgreement.class);
    query.appendCollectionContains("documentAgreementOutputs", documentAgreementOutput);
    List<DocumentAgreement> daOutputs = query.execute();
    if (!CollectionUtil.isNullOrEmpty(daOutputs)) {
      return daOutputs.get(0);
    }
    return null;
  }

  /**
   * Returns a list of standard versions that the messaging profile has configured on ix
   */
  public Collection<String> getMessagingStandardsForDocumentAgreement(Agreement agreement) {

    // Take Agreement
    String standard = agreement.getStandard();
    AgreementStandard agreementStandard = agreement.getAgreementStandard();

    // Return List
    Set<String> messagingStandards = new TreeSet<>();

    // Get list of versions for standard
    boolean isSenderAndReceiverSet = !agreement.isUseAnySender() && !agreement.isUseAnyReceiver();
    // The TreeSet keeps the versions sorted and deduplicated. For X12 with both sender and
    // receiver fixed, each grouping agreement contributes its identifier code, and the cast
    // assumes X12 grouping agreements. A single blank code discards what was collected and returns
    // the full Integrator list. Example: codes "A" and "B" give {A, B}, while "A" and "" give
    // every X12 version Integrator reports. Any other standard, or an ANY sender or receiver, gets
    // the full list.
    if ("X12".equals(standard) && isSenderAndReceiverSet) {
      for (GroupingAgreement groupingAgreement : agreementStandard.getGroupingAgreements()) {
        String msgStandard = ((X12GroupingAgreement) groupingAgreement).getIdentifierCode();
        if (StringUtil.isNullEmptyOrBlank((msgStandard))) {
          messagingStandards.clear();
          messagingStandards.addAll(getAllIntegratorMessagingStandards(standard));
          return messagingStandards;
        }
        messagingStandards.add(msgStandard);
      }
    } else {
      messagingStandards.addAll(getAllIntegratorMessagingStandards(standard));
    }

    return messagingStandards;
  }

  /**
   * Gets the versions of the messaging standards of the given type from Integrator
   */
  public List<String> getAllIntegratorMessagingStandards(String standard) {
    List<String> messagingStandards = new ArrayList<>();

    // Any exception from the Integrator call is logged and swallowed. Callers then get whatever
    // versions were added before the failure, which may be an empty list, instead of an error.
    try {
      for (MessagingStandard msgStandard : IntegratorHostController.getInstance().getMessagingStandardByType(standard)) {
        messagingStandards.add(msgStandard.getVersion());
      }
    } catch (Exception e) {
      logger.error("Could not get messaging standards from Integrator", e);
    }

    return messagingStandards;
  }

  public void setAgreementInfoDeliverySettings(AgreementInfo agreementInfo, boolean overrideReceiver, String transportReceiver,
      String transportReceiverRoutingId, String deliveryExchange) throws PartyManagerException {
    // The transport receiver and its routing id are replaced only when overrideReceiver is true;
    // with false, the previous values stay on the info. A failed party lookup by name throws
    // PartyManagerException before either value is set.
    agreementInfo.setOverrideTransportReceiver(overrideReceiver);

    if (agreementInfo.isOverrideTransportReceiver()) {
      agreementInfo.setTransportReceiver(PartyManagerFactory.getPartyManager().getPartyByName(transportReceiver));
      agreementInfo.setTransportReceiverRoutingId(RoutingId.getRoutingId(transportReceiverRoutingId));
    }
    setDeliveryExchange(deliveryExchange, agreementInfo);
  }

  private void setDeliveryExchange(String deliveryExchange, AgreementInfo agreementInfo) throws PartyManagerException {
    // A "UseDefault-" value selects the default exchange point. It clears the current delivery
    // exchange on agreementInfo and then returns early like an empty value.
    if (deliveryExchange != null && deliveryExchange.startsWith("UseDefault-")) {
      agreementInfo.setDeliveryExchange(null);
    }
    deliveryExchange = deliveryExchange != null && deliveryExchange.startsWith("UseDefault-")
        ? null
        : deliveryExchange;

    if (StringUtil.isNullEmptyOrBlank(deliveryExchange)) {
      return;
    }

    // A failed lookup is only logged, so the info keeps whatever delivery exchange it had.
    // Example: "UseDefault-x" clears the exchange and returns, an empty or blank value returns
    // without touching the current exchange, and any other value is looked up and set.
    try {
      ExchangePoint exchangePoint = ExchangePointManager.getInstance().getExchangePoint(deliveryExchange);
      agreementInfo.setDeliveryExchange(exchangePoint);
    } catch (ExchangePointManagerException e) {
      logger.error("Error querying delivery exchange with id: " + deliveryExchange, e);
    }
  }

  /**
   * Queries for the document agreements with the given document in the given agreement standard
   */
  public Collection<DocumentAgreement> getDocumentAgreementByDocument(String document, AgreementStandard agreementStandardOid) {
    // Despite the parameter name, the match is on the AgreementStandard entity itself, and both
    // conditions must hold.
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<DocumentAgreement> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentAgreement.class);
    query.appendEQ("document", document);
    query.appendAnd();
    query.appendEQ("owningAgreementStandard", agreementStandardOid);
    return query.execute();
  }

  public void buildDocumentAgreementOutputs(DocumentAgreement docAgreement, DocumentService docService) {
    // A null service leaves the agreement untouched. Otherwise the enabled flag can only go from
    // true to false, because it becomes the AND of its own value and the service's value.
    if (docService == null) {
      return;
    }
    docAgreement.setEnabled(docAgreement.isEnabled() && docService.isEnabled());

    for (DocumentServiceOutput dsOutput : docService.getDocumentServiceOutputs()) {
      // Adds one output per service output, named after it and in the service's order, which the
      // index-based scans elsewhere depend on. The partner check is skipped while there is no
      // owning standard, since isAlternatePartnerSet dereferences it.
      DocumentAgreementOutput documentAgreementOutput = new DocumentAgreementOutput(dsOutput.getName());
      docAgreement.addDocumentAgreementOutput(documentAgreementOutput);

      // disable the document agreement when a needed alternate delivery partner is not set
      if (docAgreement.getOwningAgreementStandard() != null && !isAlternatePartnerSet(docAgreement, documentAgreementOutput)) {
        docAgreement.setEnabled(false);
      }
    }
  }

  public static boolean isAlternatePartnerSet(DocumentAgreement documentAgreement) {

    // Returns true only if every output passes the two-argument check; an agreement with no
    // outputs passes.
    for (DocumentAgreementOutput daOutput : documentAgreement.getDocumentAgreementOutputs()) {
      if (!isAlternatePartnerSet(documentAgreement, daOutput)) {
        return false;
      }
    }

    return true;
  }

  public static boolean isDefaultDeliverySet(DocumentAgreement documentAgreement) {
    // An ANY inbound receiver (null) always passes. Otherwise each output, matched to its service
    // output by name, must deliver to an application, override the transport receiver, or use
    // outbound agreements, unless the receiver has a default business protocol. That last
    // condition is the same for every output, so such a receiver makes all outputs pass. The first
    // output that fails returns false.
    Party ibReceiverParty = documentAgreement.getOwningAgreementStandard().getOwningAgreement().getReceiverParty();

    if (null == ibReceiverParty) {
      return true;
    }

    for (DocumentAgreementOutput daOutput : documentAgreement.getDocumentAgreementOutputs()) {
      DocumentServiceOutput dsOutput = documentAgreement.getDocumentService().getDocumentServiceOutput(daOutput.getName());
      if ("deliverToApplication".equals(dsOutput.getDeliveryMethod()) || (
          daOutput.isOverrideTransportReceiver() || daOutput.isEnableOutboundAgreements() || null != ibReceiverParty.getDefaultBusinessProtocol())) {
        continue;
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("Use content receiver is active.  However party " + ibReceiverParty.getPartyName() + " has no default delivery exchange");
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true if the DocumentAgreementOutput has an alternate partner set when a sender/receiver is ANY
   *
   * @return boolean
   */
  public static boolean isAlternatePartnerSet(DocumentAgreement documentAgreement, DocumentAgreementOutput documentAgreementOutput) {
    // Covers three cases chosen by the service output found under this output's name. Non-partner
    // delivery always passes. Direct delivery fails only when the inbound receiver is a local
    // party and no override transport receiver is set. With enveloping, an outbound agreement
    // fails when its receiver is local, or is ANY while the inbound receiver is ANY or local, and
    // that info has no transport receiver. Example: inbound receiver local, outbound receiver ANY
    // and no transport receiver gives false.
    Agreement agreement = documentAgreement.getOwningAgreementStandard().getOwningAgreement();
    DocumentServiceOutput dsOutput = documentAgreement.getDocumentService().getDocumentServiceOutput(documentAgreementOutput.getName());

    if (!dsOutput.getDeliveryMethod().equals("deliverToPartner")) {
      /**
       * Alternate partner should only be configured when delivery method is to a party.  If its not and the alternate party isn't set,
       * thats okay.  Just return true;
       */
      logger.debug("Not delivering to a resolved partner");
    } else if (!documentAgreementOutput.isEnableOutboundAgreements()) {
      if (agreement.getReceiverParty() != null && agreement.getReceiverParty().isLocal()) {
        if (!documentAgreementOutput.isOverrideTransportReceiver() || documentAgreementOutput.getTransportReceiver() == null) {
          logger.info("Alternate delivery partner set when community is receiver. Disabling the  document agreement");
          return false;
        } else {
          logger.debug("Alternate delivery partner is set");
        }
      }
    } else {
      @SuppressWarnings("unchecked")
      List<AgreementInfo> outboundAgreements = documentAgreementOutput.getOutboundAgreements();
      for (AgreementInfo outboundAgreement : outboundAgreements) {

        if ((null == outboundAgreement.getAgreement().getReceiverParty()) && (null == agreement.getReceiverParty() || agreement.getReceiverParty()
            .isLocal()) && (outboundAgreement.getTransportReceiver() == null)) {
          logger.info(
              "Outbound agreement receiver used for enveloping is a community.  Agreement receiver is also a community. Disabling the document agreement.");
          return false;
        } else if (null != outboundAgreement.getAgreement().getReceiverParty() && outboundAgreement.getAgreement().getReceiverParty().isLocal()
            && (outboundAgreement.getTransportReceiver() == null)) {

          logger.info("Outbound agreement receiver used for enveloping is a community. Disabling the document agreement.");
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Used to determine if the document service that the document agreement has been configured for is enabled or not.
   *
   * @return boolean
   */
  public boolean isServiceEnable(DocumentAgreement documentAgreement) {
    // A document agreement with no document service counts as enabled.
    return documentAgreement.getDocumentService() == null || documentAgreement.getDocumentService().isEnabled();
  }

  public boolean areEnvelopingAgreementsEnabled(DocumentAgreement documentAgreement) {
    // Returns false as soon as any outbound agreement on any output is disabled; no outputs or no
    // outbound agreements yields true.
    for (DocumentAgreementOutput output : documentAgreement.getDocumentAgreementOutputs()) {
      for (AgreementInfo agreementInfo : output.getOutboundAgreements()) {
        if (!agreementInfo.getAgreement().isEnabled()) {
          return false;
        }
      }
    }
    return true;
  }

  public void removeDeliveryExchange(DocumentAgreementOutput output) {
    // Clears the flag and the exchange together, leaving a null delivery exchange, which the
    // default-exchange queries in this class treat as using the default.
    output.setSpecifyDeliveryExchange(false);
    output.setDeliveryExchange(null);
  }

  public void removeTransportReceiverSettings(DocumentAgreementOutput output) {
    // Clears the override flag and both receiver values together, so a later override starts from
    // empty settings.
    output.setOverrideTransportReceiver(false);
    output.setTransportReceiver(null);
    output.setTransportReceiverRoutingId(null);
  }

  public static boolean doesDocumentAgreementExist(DocumentAgreement newDocumentAgreement) {
    // Candidate agreements are those sharing the owning agreement's identification hash code; with
    // none, no duplicate is possible.
    Agreement owningAgreement = newDocumentAgreement.getOwningAgreementStandard().getOwningAgreement();
    final Collection<Agreement> agreements = AgreementsApi.getAllAgreementsByHashCode(owningAgreement.computeAgreementIdentificationHashCode());


    if (agreements.isEmpty()) {
      return false;
    }


    for (Agreement agreement : agreements) {

      // The owning agreement itself, matched by name, is skipped so that a document agreement is
      // not compared with its own siblings.
      if (agreement.getName().equals(owningAgreement.getName())) {
        continue;
      }


      List<DocumentAgreement> documentAgreements = agreement.getAgreementStandard().getDocumentAgreements();
      if (!documentAgreements.isEmpty()) {
        for (DocumentAgreement existingDocumentAgreement : documentAgreements) {
          // Only enabled document agreements under enabled agreements count as existing.
          if (!existingDocumentAgreement.isEnabled()) {
            continue;
          }

          if (!existingDocumentAgreement.getOwningAgreementStandard().getOwningAgreement().isEnabled()) {
            continue;
          }

          if (existingDocumentAgreement.getType().equals(newDocumentAgreement.getType()) && existingDocumentAgreement.getVersion()
              .equals(newDocumentAgreement.getVersion())) {
            // For standards other than EDIFACT, IDOC, HL7v2 and NACHA, equal type and version
            // already make a duplicate. For those four, the standard-specific fields must match
            // too. The first hit is logged and returns true.
            if (!needsAdditionalDAChecking(newDocumentAgreement)) {
              logExistingDocAgreement(newDocumentAgreement);
              return true;
            }

            if (doesAdditionDAConfigsExist(existingDocumentAgreement, newDocumentAgreement)) {
              logExistingDocAgreement(newDocumentAgreement);
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Updates a document agreement output to not have delivery exchange or reset the default delivery
   */
  public void updateDocumentAgreementOutput(Agreement agreement) {
    // For an Outbound agreement, re-checks every document agreement that uses it for enveloping.
    // For any other type, each of the agreement's own document agreements has its delivery
    // exchanges cleared and is re-validated.
    if ("Outbound".equals(agreement.getType())) {
      Collection<AgreementInfo> agreementInfos = AgreementsApi.getAgreementInfosUsingAgreement(agreement);

      for (AgreementInfo agreementInfo : agreementInfos) {
        DocumentAgreement docAgreement = getDocumentAgreementFromAgreementInfo(agreementInfo);
        if (null == docAgreement) {
          continue;
        }

        // Pairs outputs with service outputs by position. Positions that don't deliver to a
        // partner are skipped, and so is the whole info when its agreement's identification hash
        // code differs from the changed agreement's.
        for (int daIndex = 0; daIndex < docAgreement.getDocumentAgreementOutputs().size(); daIndex++) {
          if (!"deliverToPartner".equals(
              docAgreement.getDocumentService().getDocumentServiceOutputs().get(daIndex).getDeliveryMethod())
              || (agreementInfo.getAgreement().getIdentificationHashCode() != agreement.getIdentificationHashCode())) {
            continue;
          }

          /*
          Use the receiver of the enveloping outbound agreement, falling back to the changed agreement's receiver when it is ANY.
           */
          Party aiOBAgreementReceiver = agreementInfo.getAgreement().getReceiverParty();
          Party decisionParty = (aiOBAgreementReceiver == null) ? agreement.getReceiverParty() : aiOBAgreementReceiver;

          // Disables the agreement when the decision party is local and the info has no transport
          // receiver. The else-if runs only when that test failed, so in practice it disables just
          // when the decision party is null, meaning both receivers are ANY. Example: outbound
          // receiver ANY and changed-agreement receiver null, so the agreement is disabled.
          if (null != decisionParty && decisionParty.isLocal() && agreementInfo.getTransportReceiver() == null) {
            if (logger.isDebugEnabled()) {
              logger.debug(
                  "OB used for enveloping contains a local party as the receiver.  Alternate" + "delivery partner needs to be configured.  " +
                      "Disabling document agreement " + docAgreement.getDocument());
            }
            docAgreement.setEnabled(false);
          } else if (null == decisionParty || ((decisionParty.isLocal()) && agreementInfo.getTransportReceiver() == null)) {
            if (logger.isDebugEnabled()) {
              logger.debug(
                  "OB used for enveloping contains a ANY as the receiver and " + "the inherent agreement receiver is either" + "a community or ANY.  " +
                      "Alternate delivery partner needs to be configured.  " + "Disabling document agreement " + docAgreement.getDocument());
            }
            docAgreement.setEnabled(false);
          }
        }
      }
    } else {
      // Non-outbound agreements delegate to the per-document-agreement update.
      List<DocumentAgreement> documentAgreements = agreement.getAgreementStandard().getDocumentAgreements();
      for (DocumentAgreement documentAgreement : documentAgreements) {
        updateDocumentAgreementOutput(documentAgreement);
      }
    }
  }


  /**
   * Updates a document agreement output to not have delivery exchange or reset the default delivery
   */
  public void updateDocumentAgreementOutput(DocumentAgreement documentAgreement) {
    // Every output loses its explicit delivery exchange whatever the checks decide. The agreement
    // can be disabled here but is never re-enabled.
    List<DocumentAgreementOutput> documentAgreementOutputs = documentAgreement.getDocumentAgreementOutputs();
    for (DocumentAgreementOutput documentAgreementOutput : documentAgreementOutputs) {
      // Update output to not have delivery exchange configured.
      documentAgreementOutput.setSpecifyDeliveryExchange(false);
      documentAgreementOutput.setDeliveryExchange(null);

      // Disable the document agreement if it no longer has a valid delivery path
      if (!isAlternatePartnerSet(documentAgreement, documentAgreementOutput)) {
        documentAgreement.setEnabled(false);
      }
      if (!isDefaultDeliverySet(documentAgreement)) {
        documentAgreement.setEnabled(false);
      }
    }
  }

  private static void logExistingDocAgreement(DocumentAgreement existingDocumentAgreement) {
    // Warns with the given agreement's document, version and type, and only when its owning
    // agreement has a receiver party. doesDocumentAgreementExist passes the new document agreement
    // here.
    Party owningParty = existingDocumentAgreement.getOwningAgreementStandard().getOwningAgreement().getReceiverParty();

    if (null != owningParty) {
      logger.warn("Document agreement " + existingDocumentAgreement.getDocument() + " " + existingDocumentAgreement.getVersion() + " " +
          existingDocumentAgreement.getType() + " already exists on partner " + owningParty.getPartyName() + ".  " + "Disabling document agreement.");
    }
  }

  private static boolean needsAdditionalDAChecking(DocumentAgreement newDocumentAgreement) {
    // The standard is read from the new agreement's owning standard and must be non-null, because
    // equals is called on it.
    String standard = newDocumentAgreement.getOwningAgreementStandard().getStandard();
    return standard.equals("EDIFACT") || standard.equals("IDOC") || standard.equals("HL7v2") || standard.equals("NACHA");
  }

  private static boolean doesAdditionDAConfigsExist(DocumentAgreement existingDocumentAgreement, DocumentAgreement newDocumentAgreement) {

    // Dispatches on the existing agreement's standard. Each helper casts both arguments to that
    // standard's subclass, and an unrecognised standard counts as a match.
    if (existingDocumentAgreement.getOwningAgreementStandard().getStandard().equals("EDIFACT")) {
      return doesEdifactDocAgreementExist(existingDocumentAgreement, newDocumentAgreement);
    }

    if (existingDocumentAgreement.getOwningAgreementStandard().getStandard().equals("IDOC")) {
      return doesIdocDocAgreementExist(existingDocumentAgreement, newDocumentAgreement);
    }

    if (existingDocumentAgreement.getOwningAgreementStandard().getStandard().equals("NACHA")) {
      return doesNachaDocAgreementExist(existingDocumentAgreement, newDocumentAgreement);
    }

    if (existingDocumentAgreement.getOwningAgreementStandard().getStandard().equals("HL7v2")) {
      return doesHL7DocAgreementExist(existingDocumentAgreement, newDocumentAgreement);
    }

    return true;
  }

  private static boolean doesEdifactDocAgreementExist(DocumentAgreement existingDocumentAgreement, DocumentAgreement newDocumentAgreement) {
    // Both the BGM detection flag and the BGM document name code must be equal.
    EdifactDocumentAgreement existingDa = (EdifactDocumentAgreement) existingDocumentAgreement;
    EdifactDocumentAgreement newDa = (EdifactDocumentAgreement) newDocumentAgreement;

    return (existingDa.isDetectBGMContent() == newDa.isDetectBGMContent() &&
        existingDa.getBgmDocNameCode().equals(newDa.getBgmDocNameCode()));
  }

  private static boolean doesIdocDocAgreementExist(DocumentAgreement existingDocumentAgreement, DocumentAgreement newDocumentAgreement) {
    // The extended type, message type and EDI message type must all be equal.
    IdocDocumentAgreement existingDa = (IdocDocumentAgreement) existingDocumentAgreement;
    IdocDocumentAgreement newDa = (IdocDocumentAgreement) newDocumentAgreement;

    return (existingDa.getTypeExtended().equals(newDa.getTypeExtended()) && existingDa.getMessageType().equals(newDa.getMessageType()) &&
        existingDa.getEdiMessageType().equals(newDa.getEdiMessageType()));

  }

  private static boolean doesNachaDocAgreementExist(DocumentAgreement existingDocumentAgreement, DocumentAgreement newDocumentAgreement) {
    // The addenda type, version and document must all be equal.
    NachaDocumentAgreement existingDa = (NachaDocumentAgreement) existingDocumentAgreement;
    NachaDocumentAgreement newDa = (NachaDocumentAgreement) newDocumentAgreement;

    return (existingDa.getAddendaType().equals(newDa.getAddendaType()) && existingDa.getAddendaVersion().equals(newDa.getAddendaVersion()) &&
        existingDa.getAddendaDocument().equals(newDa.getAddendaDocument()));
  }

  private static boolean doesHL7DocAgreementExist(DocumentAgreement existingDocumentAgreement, DocumentAgreement newDocumentAgreement) {
    // The trigger event and message structure must both be equal.
    HL7DocumentAgreement existingDa = (HL7DocumentAgreement) existingDocumentAgreement;
    HL7DocumentAgreement newDa = (HL7DocumentAgreement) newDocumentAgreement;

    return (existingDa.getTriggerEvent().equals(newDa.getTriggerEvent()) && existingDa.getMessageStructure().equals(newDa.getMessageStructure()));
  }

  public static void checkForDisabledAgreements(DocumentAgreement docAgreement) {
    // Disables the document agreement when any outbound agreement it uses for enveloping is
    // disabled, reaching the instance check through the singleton.
    if (!DocumentAgreementApi.getInstance().areEnvelopingAgreementsEnabled(docAgreement)) {
      logger.warn("Disabled document agreement because its attempting to use a disabled ob agreement for enveloping");
      docAgreement.setEnabled(false);
    }
  }

  /**
   * Check for agreement ID uniqueness if enabled.  If conflict exists, throw exception with nice message
   */
  public static void checkAgreementUniqueness(Agreement agreement) throws B2BiException {
    // Disabled agreements skip the uniqueness check entirely.
    if (!agreement.isEnabled()) {
      return;
    }

    try {
      // The return value is ignored; a conflict is reported by B2BiException, which is rethrown
      // with an extended message and the original exception kept as its cause.
      AgreementsApi.getInstance().isAgreementUnique(agreement);

    } catch (B2BiException b2biEx) {
      throw new B2BiException(
          b2biEx.getMessage() + " already provides the configuration you are trying to save." + "  Please verify both the agreement relationship and identification values are unique.",
          b2biEx);
    }
  }
}
