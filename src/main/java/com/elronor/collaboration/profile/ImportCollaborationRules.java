/*
 * Imports collaboration rules from a dom4j XML element into a collaboration tree and saves them.
 * Each public import method checks the root element, calls the inherited init with a level code
 * and party ids, reads the rule elements into building blocks, then saves the tree, releasing it
 * instead when anything is thrown. The readers share state set beforehand: checkRoot sets the
 * rules root and type, and init prepares the inherited collaboration, MDN-processing and
 * metadata-override nodes they write to. Business protocol readers each turn one optional child
 * element into a protocol object, collected in one map keyed by protocol type.
 */
package com.elronor.collaboration.profile;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.AS1;
import com.elronor.collaboration.AS2;
import com.elronor.collaboration.AS3;
import com.elronor.collaboration.ASx;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CXML;
import com.elronor.collaboration.CXMLMessageSecurity;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.EbicsMessageSecurity;
import com.elronor.collaboration.Ediint;
import com.elronor.collaboration.EdiintMessageSecurity;
import com.elronor.collaboration.Email;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.OFTP_1_3;
import com.elronor.collaboration.OFTP_2_0;
import com.elronor.collaboration.Oftp2MessageSecurity;
import com.elronor.collaboration.PGP;
import com.elronor.collaboration.PGPCompressionType;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.Pesit;
import com.elronor.collaboration.RawMessageDelivery;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.X420;
import com.elronor.collaboration.X435;
import com.elronor.collaboration.partyconfiguration.InvalidMetadataOverrideException;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.BuildingBlockType;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.SelectionCriteria;
import com.elronor.collaboration.rules.ValueOperand;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.persistence.util.PersistableMap;
import com.elronor.rosettanet.collaboration.RosettaNet;
import com.elronor.rosettanet.collaboration.RosettaNet1_1;
import com.elronor.rosettanet.collaboration.RosettaNet2_0;
import com.elronor.rosettanet.collaboration.RosettaNet2_0MessageSecurity;
import com.elronor.rosettanet.collaboration.RosettaNetMessageSecurity;
import com.elronor.util.UnitOfTime;
import com.elronor.webservices.collaboration.as4.AS4;
import com.elronor.webservices.collaboration.ws.PayloadLocation;
import com.elronor.webservices.collaboration.ws.QNameToEncrypt;
import com.elronor.webservices.collaboration.ws.QNameToSign;
import com.elronor.webservices.collaboration.ws.QNameToUseMtom;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;

import java.math.BigInteger;
import java.security.cert.CertStoreException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Holds the import type and mode on top of the inherited tree, node and id fields. Every import
 * method must go through checkRoot before any reader, because the readers all start from the root
 * element that checkRoot stores.
 */
public class ImportCollaborationRules extends ProfileCollaborationRules {

  private static final Logger logger = Logger.getLogger(ImportCollaborationRules.class);

  /**
   * Set only by checkRoot once the root's type attribute matches the expected import type.
   * displayCRMessage branches on it to choose which party or category names to print.
   */
  private ProfileConstant type;
  /**
   * Given at construction and only checked by removeCommunityCollabRules, which clears existing
   * community rules only in UPDATE mode.
   */
  private ImportMode importMode;
  
  public ImportCollaborationRules(ProfileIoUtil ioUtil, ImportMode importMode) {
    this.util = ioUtil;
    this.importMode = importMode;
  }
  
  /**
   * Unlike the other import methods, this one declares DocumentException and returns the util's
   * import/export details. The try block still catches every Throwable, so a bad root is logged
   * rather than thrown, and the details are returned either way.
   */
  public ImportExportDetails importSystemCollabRules(Element root) throws DocumentException {
    try {
      // Throws if the root is not a collaboration-rules element of system type, which the catch
      // below turns into a logged error and a released tree.
      checkRoot(root, ProfileConstant.SYSTEM_TYPE);
      // Level code 0 takes no ids; the other import methods pass a different code followed by the
      // community, partner, category or delivery ids that init needs.
      init(0);
      if (logger.isDebugEnabled()) {
        logger.debug("Importing system collab for [" + theCollaborationNode.getFullName() + "]");
      }
      // commonImport saves the tree itself on success, so nothing follows it here.
      commonImport();
      
    } catch (Throwable t) {
      // Releasing the tree on any Throwable stops a half-filled tree from being saved. Errors from
      // any reader, such as an unknown payload location name, all end up here.
      releaseTree();
      logger.error("Unable to import System collaboration rules.", t);
      CollaborationManager.getInstance().releaseCollaborationTree(collaborationTree);
    }
      
    return util.getImportExportDetails();
  }

  public void importCommunityCollabRules(Element root, String community) {
    try {
      checkRoot(root, ProfileConstant.COMMUNITY_TYPE);
      // Code 1 with the community id. The node it prepares is the one the later readers fill and
      // that the debug line names.
      init(1, community);
      if (logger.isDebugEnabled()) {
        logger.debug("Importing community collab for [" + theCollaborationNode.getFullName() + "]");
      }
      commonImport();
    } catch (Throwable t) {
      releaseTree();
      logger.error("Unable to import community collaboration rules for community with Id= "
          + community, t);
    }
  }

  public void importPartnerCommunityCollabRules(Element root, String community,
      String partner) {
    try {
      checkRoot(root, ProfileConstant.PARTNER_COMMUNITY_TYPE);
      // Code 2 takes both community and partner ids. displayCRMessage later looks up the partner's
      // name only when partnerId is set, and the delivery-exchange reader needs that partner id.
      init(2, community, partner);
      if (logger.isDebugEnabled()) {
        logger.debug("Importing partner collab for [" + theCollaborationNode.getFullName() + "]");
      }
      commonImport();
    } catch (Throwable t) {
      releaseTree();
      logger.error("Unable to import Partner-Community collaboration rules for partner="
          + partner + ", community=" + community, t);
    }
  }
  
  /**
   * Metadata overrides skip commonImport: only override elements are read, and there is no
   * empty-content check, so a root with no overrides still reaches saveTree.
   */
  public void importPartnerMetadataOverrides(Element root, String partner) {
    try {
      checkRoot(root, ProfileConstant.METADATA_OVERRIDE_TYPE);
      // Code 69 takes only the partner id. readMetadataOverrideElements passes that id on to the
      // helper that builds each override's building blocks.
      init(69, partner);
      if (logger.isDebugEnabled()) {
        logger.debug("Importing metadata override collab for [" + theCollaborationNode.getFullName() + "]");
      }
      
      readMetadataOverrideElements();
      // Saved here directly, since commonImport, which normally saves, is not used on this path.
      saveTree();
    } catch (Throwable t) {
      releaseTree();
      logger.error("Unable to import Partner specific collaboration metadata overrides rules for partner="
          + partner, t);
    }
  }

  public void importCommunityCategoryCollabRules(Element root,
      String community, String category) {
    try {
      checkRoot(root, ProfileConstant.PARTNER_CATEGORY_TYPE);
      // Code 3 takes the community and category ids; displayCRMessage takes the category name for
      // this type from the root's partnerCategory attribute, not from the id.
      init(3, community, category);
      if (logger.isDebugEnabled()) {
        logger.debug("Importing category collab for [" + theCollaborationNode.getFullName() + "]");
      }
      commonImport();
    } catch (Throwable t) {
      releaseTree();
      logger.error("Unable to import Partner-Community collaboration rules for community="
          + community + ", category=" + category, t);
    }
  }

  public void importPartnerDeliveryCollabRules(Element root, String community,
      String partner, String delivery) {
    try {
      checkRoot(root, ProfileConstant.PARTNER_DELIVERY_TYPE);
      // Code 4 takes the community, partner and delivery ids.
      init(4, community, partner, delivery);
      if (logger.isDebugEnabled()) {
        logger.debug("Importing partner delivery collab for [" + theCollaborationNode.getFullName() + "]");
      }
      commonImport();
    } catch (Throwable t) {
      releaseTree();
      logger.error("Unable to import Partner-Delivery collaboration rules for partner="
          + partner + ", community=" + community + ", delivery=" + delivery, t);
    }
  }

  /**
   * Clears the community's rules under both the collaboration node and the MDN processing node
   * before re-import, so UPDATE mode starts from empty nodes. In any other mode, existing rules
   * stay and imported blocks are added on top of them. init must have run first, because both node
   * fields come from it.
   */
  public void removeCommunityCollabRules(String commId) {
    if (ImportMode.UPDATE.equals(importMode)) {
      removeCommunityCollabRules(theCollaborationNode, commId);
      removeCommunityCollabRules(theMdnProcessingNode, commId);
    }
  }

  /**
   * Finds the first node named by the community id under the given root, then removes its building
   * blocks and all its children. The node is kept in place, so its position in the tree is kept as
   * well.
   */
  private void removeCommunityCollabRules(CollaborationNode theNode,
      String commId) {
    // Clear the building blocks and child nodes of the community's
    // existing collaboration node.
    DecisionNode commNode = theNode.findFirstNode(commId);
    ((CollaborationNode)commNode).removeAllBuildingBlocks();
    commNode.removeAllChildren();
  }

  /**
   * An empty rules element returns before saveTree, so the tree is released here without being
   * updated.
   */
  private void commonImport() {
    // A rules element with no child content leaves the tree untouched and only releases it.
    if (collabRulesRoot.hasContent() == false) {
      releaseTree();
      return;
    }
    // The readers run in a fixed order. Sender and receiver come first. Business protocols come
    // before the signing certificates, and the Ebics reader pulls in its own encryption
    // certificate while the protocols are being read. The delivery exchange is last and is the
    // only step that needs the partner from the party manager.
    displayCRMessage();
    readSenderElement();
    readReceiverElement();
    readBusinessProtocolElements();
    readReliableMessagingElements();
    readSigningCertElements();
    readReceiptSigningCertElements();
    readPartnerEncryptCertElements();  
    readEncryptSignElements();
    readPartnerDeliveryExchangeElements();
    saveTree();
  }

  /**
   * Builds one info line for the import log. Community and partner-community imports resolve party
   * names through the party manager; partner-category imports use the root's attribute; every
   * other type prints only the type value.
   */
  private void displayCRMessage() {
    try {
      StringBuilder collabMessage = new StringBuilder("Collaboration Rules: ");
      collabMessage.append("type = ").append(type.getValue());
      if (type.equals(ProfileConstant.COMMUNITY_TYPE) || type.equals(ProfileConstant.PARTNER_COMMUNITY_TYPE)) {
        collabMessage.append(", community = ")
                     .append(PartyManagerFactory.getPartyManager().getPartyById(new PartyId(communityId)).getPartyName());
        // partnerId stays null for plain community imports, so only partner-community imports
        // append a partner name.
        if (partnerId != null) {
          collabMessage.append(", partner = ")
                       .append(PartyManagerFactory.getPartyManager().getPartyById(new PartyId(partnerId)).getPartyName());
        }
      } else if (type.equals(ProfileConstant.PARTNER_CATEGORY_TYPE)) {
        collabMessage.append(", partner-category = ").append(collabRulesRoot.attributeValue("partnerCategory"));
      }
      util.info(collabMessage.toString());
    } catch (PartyManagerException e) {
      logger.warn("Unable to display collaboration rules info message.", e);
    }
  }

  private void readSenderElement() {
    // A missing or blank sender leaves any existing Sender block unchanged rather than clearing
    // it. The receiver reader below works the same way.
    String sender = util.getChildElementTextTrim(collabRulesRoot, ProfileConstant.SENDER_COLLAB_RULES, false);
    if (StringUtils.isBlank(sender)) {
      return;
    }
    // The routing id is built with a null first argument and the trimmed sender text.
    theCollaborationNode.addBuildingBlock(BuildingBlockType.Sender, new RoutingId(null, sender));
    util.info("Sender routing id: " + sender);
  }

  private void readReceiverElement() {
    String receiver = util.getChildElementTextTrim(collabRulesRoot, ProfileConstant.RECEIVER_COLLAB_RULES, false);
    if (StringUtils.isBlank(receiver)) {
      return;
    }
    theCollaborationNode.addBuildingBlock(BuildingBlockType.Receiver, new RoutingId(null, receiver));
    util.info("Receiver routing id : " + receiver);
  }

  private void readBusinessProtocolElements() {
    // One map gathers every protocol found under the root. Each reader puts under its protocol's
    // getType(), so a second reader of the same type replaces the first.
    Map<String, BusinessProtocol> bizProtocols = new PersistableMap(true);
    
    readAS1Elements(collabRulesRoot.element(ProfileConstant.AS1_COLLAB_RULES.getValue()), bizProtocols);
    readAS2Elements(collabRulesRoot.element(ProfileConstant.AS2_COLLAB_RULES.getValue()), bizProtocols);
    readAS3Elements(collabRulesRoot.element(ProfileConstant.AS3_COLLAB_RULES.getValue()), bizProtocols);
    readSecureFileElements(collabRulesRoot.element(ProfileConstant.SECURE_FILE_COLLAB_RULES.getValue()), bizProtocols);
    readSecureEmailElements(collabRulesRoot.element(ProfileConstant.SECURE_EMAIL_COLLAB_RULES.getValue()), bizProtocols);
    readRosettaNet1_1Elements(collabRulesRoot.element(ProfileConstant.ROSETTANET_1_1_COLLAB_RULES.getValue()), bizProtocols);
    readRosettaNet2_0Elements(collabRulesRoot.element(ProfileConstant.ROSETTANET_2_0_COLLAB_RULES.getValue()), bizProtocols);
    readWebservicesElements(collabRulesRoot.element(ProfileConstant.WEBSERVICES_COLLAB_RULES.getValue()), bizProtocols);
    readAS4Elements(collabRulesRoot.element(ProfileConstant.AS4_COLLAB_RULES.getValue()), bizProtocols);
    readOftp2Elements(collabRulesRoot.element(ProfileConstant.OFTP_2_0_COLLAB_RULES.getValue()), bizProtocols);
    readOftp_1_3_Elements(collabRulesRoot.element(ProfileConstant.OFTP_1_3_COLLAB_RULES.getValue()), bizProtocols);
    // The older OFTP 2.0 element name is read into the same map key as the current one. If both
    // elements are present, the protocol read from the older element is the one kept.
    readOftp2Elements(collabRulesRoot.element(ProfileConstant.OFTP_2_0_COLLAB_RULES_OLD.getValue()), bizProtocols);
    readEbicsElements(collabRulesRoot.element(ProfileConstant.EBICS_COLLAB_RULES.getValue()), bizProtocols);
    readCXmlElements(collabRulesRoot.element(ProfileConstant.CXML_COLLAB_RULES.getValue()), bizProtocols);
    readPgpElements(collabRulesRoot.element(ProfileConstant.PGP_COLLAB_RULES.getValue()), bizProtocols);
    readX420Elements(collabRulesRoot.element(ProfileConstant.X420_COLLAB_RULES.getValue()), bizProtocols);
    readX435Elements(collabRulesRoot.element(ProfileConstant.X435_COLLAB_RULES.getValue()), bizProtocols);
    readPesitElements(collabRulesRoot.element(ProfileConstant.PESIT_COLLAB_RULES.getValue()), bizProtocols);
    readRawElements(collabRulesRoot.element(ProfileConstant.RAW_COLLAB_RULES.getValue()), bizProtocols);
    
    // With no protocol elements, the BusinessProtocol block is removed rather than left as it was.
    // So an import without protocols clears the ones already on the node.
    if (bizProtocols.isEmpty()) {
      theCollaborationNode.removeBuildingBlock(BuildingBlockType.BusinessProtocol);
    } else {
      theCollaborationNode.addBuildingBlock(BuildingBlockType.BusinessProtocol, bizProtocols);
    }
  }

  private void readReliableMessagingElements() {
    Element reliableMessagingElement = collabRulesRoot.element(ProfileConstant.RELIABLE_MESSAGING_COLLAB_RULES.getValue());
    if (reliableMessagingElement == null) {
      return;
    }
    
    // An existing ReliableMessaging block is updated in place, so only the attempts and interval
    // are replaced; with none, a new object is created.
    ReliableMessaging reliableMessaging = (ReliableMessaging) theCollaborationNode.getBuildingBlockValue(BuildingBlockType.ReliableMessaging);
    if (reliableMessaging == null) {
      reliableMessaging = new ReliableMessaging();
    }
    
    String resendAttemptString = util.getChildElementTextTrim(reliableMessagingElement, ProfileConstant.RESEND_ATTEMPTS, true);
    Integer resendAttempts;
    try {
      // Integer.parseInt throws NumberFormatException for null, blank or non-numeric text. For
      // example, "abc" falls back to 3 attempts.
      resendAttempts = Integer.parseInt(resendAttemptString);
    } catch (NumberFormatException e) {
      resendAttempts = 3;
    }
    reliableMessaging.setResendAttempts(resendAttempts);

    String resendIntervalString = util.getChildElementTextTrim(reliableMessagingElement, ProfileConstant.RESEND_INTERVAL_MINUTES, true);
    UnitOfTime uot;
    try {
      // The interval is counted in minutes. Unparseable text falls back to 60, so "x" gives a
      // 60-minute interval.
      uot = UnitOfTime.createMinutes(Integer.parseInt(resendIntervalString));
    } catch (NumberFormatException e) {
      uot = UnitOfTime.createMinutes(60);
    }
    reliableMessaging.setResendInterval(uot);
    
    theCollaborationNode.addBuildingBlock(BuildingBlockType.ReliableMessaging, reliableMessaging);
    // Logs the raw strings, not the parsed values. With "abc" in the XML the log shows "abc" while
    // 3 is stored.
    util.info("Reliable messaging: resendAttempts=" + resendAttemptString + ", resendInterval=" + resendIntervalString + " minutes");
  }

  private void readSigningCertElements() {
    Element signingCertCollabRule = collabRulesRoot.element(ProfileConstant.SIGNING_CERT_COLLAB_RULES.getValue());
    if (signingCertCollabRule == null) {
      return;
    }
    
    // readCertElements adds the building block as a side effect and returns only the text for this
    // log line.
    util.info("Signing cert: " + 
              readCertElements(signingCertCollabRule, BuildingBlockType.SigningCertificate)); 
  }

  private void readReceiptSigningCertElements() {
    Element receiptSigningCertCollabRule = collabRulesRoot.element(ProfileConstant.RECEIPT_SIGNING_CERT_COLLAB_RULES.getValue());
    if (receiptSigningCertCollabRule == null) {
      return;
    }

    util.info("Receipt signing cert: " + 
              readCertElements(receiptSigningCertCollabRule, BuildingBlockType.ReceiptSigningCertificate));
  }
  
  /**
   * Not called from commonImport; readEbicsElements calls it while the business protocols are
   * read, then reads the block it adds back from the node.
   */
  private void readEbicsEncryptionCertElements() {
    Element ebicsEncryptionCertElements = collabRulesRoot.element(ProfileConstant.EBICS_ENCRYPTION_CERT_COLLAB_RULES.getValue());
    if (ebicsEncryptionCertElements == null) {
      return;
    }

    util.info("Ebics encryption cert: " + 
              readCertElements(ebicsEncryptionCertElements, BuildingBlockType.EbicsEncryptionCertificate));
  }

  private void readPartnerEncryptCertElements() {
    Element partnerEncryptionCert = collabRulesRoot.element(ProfileConstant.PARTNER_ENCRYPTION_CERT_COLLAB_RULES.getValue());
    if (partnerEncryptionCert == null) {
      return;
    }

    util.info("Partner encryption cert: " + 
              readCertElements(partnerEncryptionCert, BuildingBlockType.EncryptionCertificate));
  }

  /**
   * Finds a certificate in the Crossworks store by issuer and hex serial number and adds its id as
   * a building block of the given type. Exactly one match is required. Zero or several matches, a
   * serial that is not hex, or any other failure is logged; the block is then left unset and an
   * error string is returned for the caller's log line.
   */
  private String readCertElements(Element signingCertCollabRule, BuildingBlockType type) {
    String certId;
    String issuer = util.getChildElementTextTrim(signingCertCollabRule, ProfileConstant.ISSUER, true);
    String serialNumber = util.getChildElementTextTrim(signingCertCollabRule, ProfileConstant.SERIAL_NUMBER, true);
    try {
      ManagedX509CertSelector selector = new ManagedX509CertSelector();
      selector.setIssuer(issuer);
      // The serial is read as base 16, so "1A" selects serial 26 and "10" selects 16.
      selector.setSerialNumber(new BigInteger(serialNumber, 16));
      Collection certs = Crossworks.getInstance().getCertificateStore().getCertificates(selector);
      if (certs.size() == 1) {
        certId = ((ManagedX509Certificate) certs.iterator().next()).getId().toString();
        // The returned instance is discarded. If this call throws, control goes to the catch
        // before either node gets the building block.
        ManagedX509Certificate.getInstance(CertificateId.getInstance(certId));
        theCollaborationNode.addBuildingBlock(type, certId);
        // Only signing certificates are also added to the MDN processing node. Receipt-signing,
        // encryption and Ebics certificates go only on the collaboration node.
        if (type.equals(BuildingBlockType.SigningCertificate)) {
          theMdnProcessingNode.addBuildingBlock(type, certId);
        }
        return "issuer=" + issuer + ", serialNumber=" + serialNumber;
       
      } else {
        // Thrown only to reach the shared catch below, which turns it into a warning and the error
        // string.
        throw new CertStoreException("Error setting the sending certificate collaboration setting.  Unable to retrieve certificate from cert store with issuer = " + issuer + " , and serial number = " + serialNumber);
      }
    } catch (Throwable t) {
      logger.warn("Unable to set certificate: issuer=" + issuer + ", serial=" + serialNumber,  t);
      return "Error setting certificate: issuer=" + issuer + ", serialNumber=" + serialNumber;
    }
  }

  private void readEncryptSignElements() {
    Element encSignAlgElement = collabRulesRoot.element(ProfileConstant.ENCRYPT_SIGN_ALGORITHMS_COLLAB_RULES.getValue());
    if (encSignAlgElement == null || encSignAlgElement.hasContent() == false) {
      return;
    }
    
    // Reuses an existing MessageSecurity block so that only the sign and encrypt settings are
    // replaced; with none, a new one is created. It is then put back as the block.
    MessageSecurity msgSecurity = (MessageSecurity) theCollaborationNode.getBuildingBlockValue(BuildingBlockType.MessageSecurity);
    if (msgSecurity == null) {
     msgSecurity = new MessageSecurity();
    }

    readEncryptSignAlgorithmsElement(encSignAlgElement, msgSecurity);
    theCollaborationNode.addBuildingBlock(BuildingBlockType.MessageSecurity, msgSecurity);
  }

  /**
   * Looks up the partner named by partnerId and scans its business protocols for an exchange point
   * whose friendly name equals the element's trimmed text. Only the first match is used, and the
   * comparison is case-sensitive. With no match, a warning is added to the details and no block is
   * set.
   */
  private void readPartnerDeliveryExchangeElements() {
    Element partnerDevExchangeElement = collabRulesRoot.element(ProfileConstant.PARTNER_DELIVERY_EXCHANGE_COLLAB_RULES.getValue());
    if (partnerDevExchangeElement == null || partnerDevExchangeElement.hasContent() == false) {
      return;
    }
    
    try {
      String xmlFriendlyName = partnerDevExchangeElement.getText().trim();
      Party partner = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(partnerId));
      boolean found = false;
      for (BusinessProtocol bp : partner.getBusinessProtocols()) {
        ExchangePoint ep = bp.getExchangePoint();
        if (ep.getFriendlyName().equals(xmlFriendlyName)) {
          found = true;
          // The block stores the exchange point's id string, not the friendly name read from the
          // XML.
          theCollaborationNode.addBuildingBlock(BuildingBlockType.ExchangePoint, ep.getIdAsString());
          break;
        }
      }
      if (!found) {
        details.warn("Unable to add collaboration building block for exchange point, could not find an exchange named [" 
            + xmlFriendlyName + "].");
      }
    } catch (PartyManagerException e) {
      logger.warn("Error importing the community-partner collaboration rule which specifies the delivery exchange to send messages to.", e);
    }
  }
  
  /**
   * Each override element becomes a child of the metadata-override root, named by its id
   * attribute. An override whose building blocks fail validation is warned about and skipped
   * without touching the tree. Two elements with the same id share one child node: the later one's
   * selection criteria replace the earlier ones, and its blocks are added to the same node.
   */
  private void readMetadataOverrideElements() {
    List <Element> overridesToImport =  collabRulesRoot.elements(ProfileConstant.METADATA_OVERRIDE.getValue());
    for (Element metadataOverride : overridesToImport) {
      String overrideId = metadataOverride.attributeValue(ProfileConstant.METADATA_OVERRIDE_ID.getValue());
      Map<BuildingBlockType, Object> buildingBlocks = null;
      try {
        // The helper builds every block before anything is changed, so an invalid override leaves
        // no partly added node behind.
        buildingBlocks = ProfileCollaborationTreeHelper.putBuildingBlocksInMap(metadataOverride, partnerId);
      } catch (InvalidMetadataOverrideException e) {
        util.warn("Not importing override for " + overrideId, e);
        continue;
      }
      
      CollaborationNode overrideChildNode = (CollaborationNode) theMetadataOverrideRootNode.findFirstNode(overrideId);
      // A new child is created and attached only when no node with this id exists, so re-importing
      // an id updates the existing node.
      if (overrideChildNode == null) {
        overrideChildNode = new CollaborationNode(overrideId);
        theMetadataOverrideRootNode.addChildNode(overrideChildNode);
      } 
      
      List<HashMap<String, String>> selectionCriteriaList = ProfileCollaborationTreeHelper.putSelectionCriteriaInList(metadataOverride);
      ListIterator<HashMap<String, String>> iter = selectionCriteriaList.listIterator();
      // The criteria are built from the whole list read from the override element, through one
      // list iterator.
      SelectionCriteria selectionCriteria = ProfileCollaborationTreeHelper.createSelectionCriteria(iter);
      overrideChildNode.setSelectionCriteria(selectionCriteria);
      
      for (Map.Entry<BuildingBlockType, Object> buildingBlock : buildingBlocks.entrySet()) {
        overrideChildNode.addBuildingBlock(buildingBlock.getKey(), buildingBlock.getValue());
      }
    }
  }

  /**
   * AS1 starts from the EDIINT message security the new AS1 object already holds. Receipts,
   * compression, sign/encrypt algorithms and selected metadata attributes are read into it, and
   * the security is set back before it is stored in the map.
   */
  private void readAS1Elements(Element as1Root, Map<String, BusinessProtocol> bizProtocols) {
    if (as1Root == null) {
      return;
    }
    AS1 as1 = new AS1();
    EdiintMessageSecurity msgSecurity = (EdiintMessageSecurity) as1.getMessageSecurity();
    
    // Besides the ack flag and signed-receipt settings, this sets the AS1 return e-mail address
    // when receipts are redirected.
    readRequestReceiptsElements(as1Root, as1, msgSecurity);
    readMessageCompressionElement(as1, as1Root);
    readEncryptSignAlgorithmsElement(as1Root, msgSecurity);
    readSelectedAttributesElement(as1Root, as1);
    
    as1.setMessageSecurity(msgSecurity);
    bizProtocols.put(as1.getType(), as1);
    util.info("AS1 collaboration rules imported");
  }

  /**
   * AS2 reads the same elements as AS1, plus the sync/async receipt settings and the MDN routing
   * for asynchronous receipts.
   */
  private void readAS2Elements(Element as2Root, Map<String, BusinessProtocol> bizProtocols) {
    if (as2Root == null) {
      return;
    }
    AS2 as2 = new AS2();
    EdiintMessageSecurity msgSecurity = (EdiintMessageSecurity) as2.getMessageSecurity();
    
    readRequestReceiptsElements(as2Root, as2, msgSecurity);
    readMessageCompressionElement(as2, as2Root);
    readEncryptSignAlgorithmsElement(as2Root, msgSecurity);
    readSelectedAttributesElement(as2Root, as2);
    // Writes to the MDN processing node, not to the AS2 object, and adds an As2Mdns child to that
    // node if none exists yet.
    readAsyncReceiptsFirstAS2transportDURL(as2Root);
    
    as2.setMessageSecurity(msgSecurity);
    bizProtocols.put(as2.getType(), as2);
    util.info("AS2 collaboration rules imported");
  }

  /**
   * AS3 reads the same four groups as AS1. The receipt reader's AS1 and AS2 branches do not apply,
   * so only the ack and signed-receipt settings come from the receipts element.
   */
  private void readAS3Elements(Element as3Root, Map<String, BusinessProtocol> bizProtocols) {
    if (as3Root == null) {
      return;
    }
    AS3 as3 = new AS3();
    EdiintMessageSecurity msgSecurity = (EdiintMessageSecurity) as3.getMessageSecurity();
    
    readRequestReceiptsElements(as3Root, as3, msgSecurity);
    readMessageCompressionElement(as3, as3Root);
    readEncryptSignAlgorithmsElement(as3Root, msgSecurity);
    readSelectedAttributesElement(as3Root, as3);
    
    as3.setMessageSecurity(msgSecurity);
    bizProtocols.put(as3.getType(), as3);
    util.info("AS3 collaboration rules imported");
  }

  /**
   * The secure-file protocol is an ASx object read exactly like AS3.
   */
  private void readSecureFileElements(Element secureFileRoot, Map<String, BusinessProtocol> bizProtocols) {
    if (secureFileRoot == null) {
      return;
    }
    ASx asx = new ASx();
    EdiintMessageSecurity msgSecurity = (EdiintMessageSecurity) asx.getMessageSecurity();
    
    readRequestReceiptsElements(secureFileRoot, asx, msgSecurity);
    readMessageCompressionElement(asx, secureFileRoot);
    readEncryptSignAlgorithmsElement(secureFileRoot, msgSecurity);
    readSelectedAttributesElement(secureFileRoot, asx);
    
    asx.setMessageSecurity(msgSecurity);
    bizProtocols.put(asx.getType(), asx);
    util.info("Secure file collaboration rules imported");
  }

  /**
   * Secure e-mail reads only the receipts flag and the sign/encrypt algorithms. There is no
   * compression or selected-attribute reading as in the EDIINT protocols.
   */
  private void readSecureEmailElements(Element secureEmailRoot, Map<String, BusinessProtocol> bizProtocols) {
    if (secureEmailRoot == null) {
      return;
    }
    Email email = new Email();
    
    boolean ackRequested = StringUtil.isTrue(util.getChildElementTextTrim(secureEmailRoot, ProfileConstant.RECEIPTS_REQUESTED, true));
    email.setAckRequested(ackRequested);
    MessageSecurity msgSecurity = email.getMessageSecurity();
    readEncryptSignAlgorithmsElement(secureEmailRoot, msgSecurity);
    email.setMessageSecurity(msgSecurity);
    bizProtocols.put(email.getType(), email);
    util.info("Secure email collaboration rules imported");
  }
  
  private void readRosettaNet1_1Elements(Element rosettaNet1_1Root, Map<String, BusinessProtocol> bizProtocols) {
    if (rosettaNet1_1Root == null) {
      return;
    }
    RosettaNet1_1 rosettaNet = new RosettaNet1_1();
    // readRosettaNetCommon replaces the protocol's message security with a new object, so settings
    // on the default one are not carried over.
    readRosettaNetCommon(rosettaNet1_1Root, rosettaNet);
    bizProtocols.put(rosettaNet.getType(), rosettaNet);
    // Adds the protocol to the MDN node's RosettaNet 1.1 signal child after the map entry is made.
    // The same object is shared by both places.
    setRosettaNet1_1SignalInfo(rosettaNet);
    util.info("RosettaNet 1.1 collaboration rules imported");
  }
  
  /**
   * RosettaNet 2.0 reads the common settings first, then compression and the payload-container
   * encryption flag.
   */
  private void readRosettaNet2_0Elements(Element rosettaNet2_0Root, Map<String, BusinessProtocol> bizProtocols) {
    if (rosettaNet2_0Root == null) {
      return;
    }
    RosettaNet2_0 rosettaNet = new RosettaNet2_0();
    readRosettaNetCommon(rosettaNet2_0Root, rosettaNet);
    
    rosettaNet.setCompressionType(CompressionType.fromString(util.getChildElementTextTrim(rosettaNet2_0Root, ProfileConstant.MESSAGE_COMPRESSION, true)));
    ((RosettaNet2_0MessageSecurity) rosettaNet.getMessageSecurity()).setEncryptPayloadContainer(StringUtil.isTrue(rosettaNet2_0Root.attributeValue(ProfileConstant.ENCRYPT_PAYLOAD_CONTAINER.getValue())));
   
    bizProtocols.put(rosettaNet.getType(), rosettaNet);
    setRosettaNet2_0SignalInfo(rosettaNet);
    util.info("RosettaNet 2.0 collaboration rules imported");
  }
  
  /**
   * Reads the send config file, payload location, SOAP action and version, then the
   * message-security groups: algorithms, sign/encrypt/MTOM options, username token and reliable
   * messaging.
   */
  private void readWebservicesElements(Element webservicesRoot, Map<String, BusinessProtocol> bizProtocols) {
    if (webservicesRoot == null) {
      return;
    }
    Webservices webservices = new Webservices();
    webservices.setWsddSendConfigFile(util.getChildElementTextTrim(webservicesRoot, ProfileConstant.SEND_HANDLER_CONFIG_FILE, true));
    // Enum valueOf throws for a name that is not one of the constants. That exception is not
    // caught here, so it reaches the import method's catch and the whole import is abandoned.
    webservices.setPayloadLocation(PayloadLocation.valueOf(util.getChildElementTextTrim(webservicesRoot, ProfileConstant.PAYLOAD_LOCATION, true)));
    webservices.setSoapAction(util.getChildElementTextTrim(webservicesRoot, ProfileConstant.SOAP_ACTION, false));
    webservices.setSoapVersion(util.getChildElementTextTrim(webservicesRoot, ProfileConstant.SOAP_VERSION, true));
    
    WebservicesMessageSecurity msgSecurity = (WebservicesMessageSecurity) webservices.getMessageSecurity();
    readEncryptSignAlgorithmsElement(webservicesRoot, msgSecurity);
    readWSSignEncryptMtomOptions(webservicesRoot.element(ProfileConstant.WS_SIGN_ENCRYPT_OPTS.getValue()), msgSecurity);
    ImportCI5Profile.readWSUsernameToken(webservicesRoot, msgSecurity, util);
    readWSReliableMessaging(webservicesRoot, msgSecurity);
    
    webservices.setMessageSecurity(msgSecurity);
    bizProtocols.put(webservices.getType(), webservices);
    util.info("Webservices collaboration rules imported");
  }
  
  /**
   * AS4 only takes the ack flag from the receipts element. Compression is a request attribute, not
   * a type. Split, sign/encrypt/MTOM, username token, selected attributes and rewind attempts
   * follow.
   */
  private void readAS4Elements(Element as4Root, Map<String, BusinessProtocol> bizProtocols) {
    if (as4Root == null) {
      return;
    }
    AS4 as4 = new AS4();
    WebservicesMessageSecurity msgSecurity = (WebservicesMessageSecurity) as4.getMessageSecurity();
    
    readRequestReceiptsElements(as4Root, as4, msgSecurity);
    as4.setPayloadLocation(PayloadLocation.valueOf(util.getChildElementTextTrim(as4Root, ProfileConstant.PAYLOAD_LOCATION, true)));
    readMessageCompressionElement(as4, as4Root);
    readAS4SplitMessagesElements(as4Root, as4);
    readEncryptSignAlgorithmsElement(as4Root, msgSecurity);
    readAS4SignEncryptMtomOptions(as4Root.element(ProfileConstant.AS4_SIGN_ENCRYPT_OPTS.getValue()), msgSecurity);
    ImportCI5Profile.readWSUsernameToken(as4Root, msgSecurity, util);

    as4.setMessageSecurity(msgSecurity);
    // Selected attributes and rewind attempts are read after the security is set back. They change
    // the AS4 object, not the security object.
    readSelectedAttributesElement(as4Root, as4);
    readAS4RewindAttemptsMessagesElements(as4Root, as4);
    bizProtocols.put(as4.getType(), as4);
    util.info("AS4 collaboration rules imported");
  }
  
  /**
   * OFTP 2.0 uses its own receipt reader, which looks for signed receipts directly under the root
   * rather than under a request-receipts element.
   */
  private void readOftp2Elements(Element oftp2Root, Map<String, BusinessProtocol> bizProtocols) {
    if (oftp2Root == null) {
      return;
    }
    OFTP_2_0 oftp2 = new OFTP_2_0();
    Oftp2MessageSecurity msgSecurity = (Oftp2MessageSecurity) oftp2.getMessageSecurity();
    
    readRequestReceiptsElements(oftp2Root, msgSecurity);
    readEncryptSignAlgorithmsElement(oftp2Root, msgSecurity);
    readMessageCompressionElement(oftp2, oftp2Root);
    
    oftp2.setMessageSecurity(msgSecurity);
    bizProtocols.put(oftp2.getType(), oftp2);
    util.info("Oftp2 collaboration rules imported");
  }

  /**
   * Only the element's presence matters; a default OFTP 1.3 object is stored without reading any
   * children. Pesit and Raw below work the same way.
   */
  private void readOftp_1_3_Elements(Element oftp_1_3_Root, Map<String, BusinessProtocol> bizProtocols) {
    if (oftp_1_3_Root == null) {
      return;
    }
    OFTP_1_3 oftp_1_3 = new OFTP_1_3();
    bizProtocols.put(oftp_1_3.getType(), oftp_1_3);
    util.info("Oftp 1.3 collaboration rules imported");
  }
  
  private void readEbicsElements(Element ebicsRoot, Map<String, BusinessProtocol> bizProtocols) {
    if (ebicsRoot == null) {
      return;
    }
    Ebics ebics = new Ebics();
    // A fresh security object is used here instead of the one the Ebics object starts with.
    EbicsMessageSecurity msgSecurity = new EbicsMessageSecurity();
    // A missing attribute makes the override flag false.
    boolean overrideEncryptedCert = StringUtil.isTrue(ebicsRoot.attributeValue(ProfileConstant.ENCRYPTED.getValue()));
    msgSecurity.setOverrideDefaultEncrCert(overrideEncryptedCert);
    

    // Adds the EbicsEncryptionCertificate block when its element and certificate lookup succeed.
    // The line below then reads whatever value the node holds after that call.
    readEbicsEncryptionCertElements();

    String certId = (String) theCollaborationNode.getBuildingBlockValue(BuildingBlockType.EbicsEncryptionCertificate);
    if (StringUtils.isNotBlank(certId)) {
      msgSecurity.setEncryptionCertId(certId);
    }
    ebics.setMessageSecurity(msgSecurity);
    bizProtocols.put(ebics.getType(), ebics);
    util.info("Ebics collaboration rules imported");
  }

  /**
   * cXML reads only the signing algorithm, never the encryption setting, then the shared secret
   * and selected attributes.
   */
  private void readCXmlElements(Element cXmlRoot, Map<String, BusinessProtocol> bizProtocols) {
    if (cXmlRoot == null) {
      return;
    }
    CXML cXml = new CXML();
    
    readSignAlgorithmElement(cXmlRoot, cXml.getMessageSecurity());
    readSharedSecretElement(cXmlRoot, (CXMLMessageSecurity) cXml.getMessageSecurity());
    readSelectedAttributesElement(cXmlRoot, cXml);
    
    bizProtocols.put(cXml.getType(), cXml);
    util.info("CXML collaboration rules imported");
  }

  private void readPgpElements(Element pgpRoot, Map<String, BusinessProtocol> bizProtocols) {
    if (pgpRoot == null) {
      return;
    }
    PGP pgp = new PGP();
    MessageSecurity msgSecurity = pgp.getMessageSecurity();
    readMessageCompressionElement(pgp, pgpRoot);
    readEncryptSignAlgorithmsElement(pgpRoot, msgSecurity);
    // Armor comes from the child element's text, passed through StringUtil.isTrue.
    pgp.setAsciiArmor(StringUtil.isTrue(util.getChildElementTextTrim(pgpRoot, ProfileConstant.ARMOR, false)));
    readSelectedAttributesElement(pgpRoot, pgp);
    
    pgp.setMessageSecurity(msgSecurity);
    bizProtocols.put(pgp.getType(), pgp);
    util.info("PGP collaboration rules imported");
  }

  private void readX420Elements(Element x420Root, Map<String, BusinessProtocol> bizProtocols) {
    if (x420Root == null) {
      return;
    }
    X420 x420 = new X420();
    try {
      // A missing or non-numeric response timeout falls back to 60 minutes, for example "abc" sets
      // 60.
      String timeoutMinutes = util.getChildElementTextTrim(x420Root, ProfileConstant.MTA_RESPONSE, true);
      x420.setSubsystemTimeoutMinutes(Integer.parseInt(timeoutMinutes));
    } catch (NumberFormatException e) {
      x420.setSubsystemTimeoutMinutes(60);
    }
    
    // Read from a value attribute on the child element, not from the element's text.
    String requestReceiptNotifications = x420Root.element(ProfileConstant.REQUEST_RECEIPT_NOTIFICATIONS.getValue()).attributeValue(ProfileConstant.VALUE.getValue());
    x420.setReceiptRequested(StringUtil.isTrue(requestReceiptNotifications));
    
    String receiptType = x420Root.attributeValue(ProfileConstant.RECEIPT_NOTICE_TYPE.getValue());
    ReceiptType receiptTypeValue = ReceiptType.fromString(receiptType);
    // ReceiptType.fromString returning null picks the default: receipt-and-non-receipt notices for
    // receipts, and non-delivery only for delivery notices below.
    x420.setReceiptNoticeType(receiptTypeValue==null?ReceiptType.X420_RECEIPT_AND_NON_RECEIPT:receiptTypeValue);

    receiptType = x420Root.attributeValue(ProfileConstant.DELIVERY_NOTICE_TYPE.getValue());
    receiptTypeValue = ReceiptType.fromString(receiptType);
    x420.setDeliveryNoticeType(receiptTypeValue==null?ReceiptType.X400_NON_DELIVERY_RECEIPT_ONLY:receiptTypeValue);
    
    bizProtocols.put(x420.getType(), x420);
    util.info("X420 collaboration rules imported");
  }

  private void readX435Elements(Element x435Root, Map<String, BusinessProtocol> bizProtocols) {
    if (x435Root == null) {
      return;
    }
    X435 x435 = new X435();
    try {
      String timeoutMinutes = util.getChildElementTextTrim(x435Root, ProfileConstant.MTA_RESPONSE, true);
      x435.setSubsystemTimeoutMinutes(Integer.parseInt(timeoutMinutes));
    } catch (NumberFormatException e) {
      x435.setSubsystemTimeoutMinutes(60);
    }
    
    // Unlike X420, the receipt type comes from a child element's text, and it falls back to the
    // X435 class default when fromString gives null.
    String notificationSigningOptions = util.getChildElementTextTrim(x435Root, ProfileConstant.NOTIFICATION_AND_SIGNING_OPTIONS, true);
    ReceiptType receiptTypeValue = ReceiptType.fromString(notificationSigningOptions);
    x435.setReceiptNoticeType(receiptTypeValue==null?ReceiptType.X435_CLASS_DEFAULT:receiptTypeValue);

    bizProtocols.put(x435.getType(), x435);
    util.info("X435 collaboration rules imported");
  }
  
  private void readPesitElements(Element pesitRoot, Map<String, BusinessProtocol> bizProtocols) {
    if (pesitRoot == null) {
      return;
    }
    Pesit pesit = new Pesit();
    bizProtocols.put(pesit.getType(), pesit);
    util.info("Pesit collaboration rules imported");
  }
  
  private void readRawElements(Element rawRoot, Map<String, BusinessProtocol> bizProtocols) {
    if (rawRoot == null) {
      return;
    }
    RawMessageDelivery raw = new RawMessageDelivery();
    bizProtocols.put(raw.getType(), raw);
    util.info("Raw collaboration rules imported");
  }
  
  /**
   * Boolean.parseBoolean treats only "true", in any case, as enabled; a missing attribute gives
   * false. When disabled, the flag is stored and the secret text is not read.
   */
  private void readSharedSecretElement(Element cXMLRoot, CXMLMessageSecurity cXMLMessageSecurity) {
    Element sharedSecret = cXMLRoot.element(ProfileConstant.SHARED_SECRET.getValue());
    if (sharedSecret == null) {
      return;
    }
    boolean useSharedSecret = Boolean.parseBoolean(sharedSecret.attributeValue(ProfileConstant.ENABLED.getValue()));
    cXMLMessageSecurity.setUseSharedSecret(useSharedSecret);
    if (!cXMLMessageSecurity.isUseSharedSecret()) {
      return;
    }
    // The secret is taken as the text of the same shared-secret child, read through the root.
    cXMLMessageSecurity.setSharedSecret(util.getChildElementTextTrim(cXMLRoot, ProfileConstant.SHARED_SECRET, true));
  }
  
  /**
   * Sets whether OFTP 2.0 receipts are signed, and reads the digest algorithm only when they are.
   * The algorithm is left as it was otherwise.
   */
  private void readRequestReceiptsElements(Element collabRuleRoot, Oftp2MessageSecurity msgSecurity) {
    Element signedReceipts = collabRuleRoot.element(ProfileConstant.SIGNED_RECEIPTS.getValue());
    boolean signReceipts = StringUtil.isTrue(signedReceipts.attributeValue(ProfileConstant.SIGN.getValue()));
    msgSecurity.setMdnSigned(signReceipts);
    if (signReceipts) {
      msgSecurity.setMdnDigestAlgorithm(AlgorithmIdentifier.getInstance(util.getChildElementTextTrim(signedReceipts, ProfileConstant.SIGNING_ALGORITHM, true)));
    }
  }
  
  /**
   * Sets the ack flag on the protocol. When no ack is requested it returns early, so receipt
   * signing, AS1 redirection and AS2 sync settings keep the protocol's existing values.
   */
  private void readRequestReceiptsElements(Element collabRuleRoot, Ediint bp, EdiintMessageSecurity msgSecurity) {
    Element requestReceipts = collabRuleRoot.element(ProfileConstant.REQUEST_RECEIPTS_FROM_PARTNERS.getValue());
    boolean ackRequested = StringUtil.isTrue(requestReceipts.attributeValue(ProfileConstant.REQUEST.getValue()));
    bp.setAckRequested(ackRequested);
    if (ackRequested == false) {
      return;
    }
    Element signedReceipts = requestReceipts.element(ProfileConstant.SIGNED_RECEIPTS.getValue());
    boolean signReceipts = StringUtil.isTrue(signedReceipts.attributeValue(ProfileConstant.SIGN.getValue()));
    msgSecurity.setMdnSigned(signReceipts);
    if (signReceipts) {
      msgSecurity.setMdnDigestAlgorithm(AlgorithmIdentifier.getInstance(util.getChildElementTextTrim(signedReceipts, ProfileConstant.SIGNING_ALGORITHM, true)));
    }
    // Branches on the type string. AS1 and AS2 get extra receipt settings, while AS3 and ASx get
    // only the ack and signing settings.
    if (bp.getType().equals("AS1")) {
      AS1 as1 = (AS1) bp;
      Element receiptsRedirected = requestReceipts.element(ProfileConstant.RECEIPTS_REDIRECTED.getValue());
      boolean redirect = StringUtil.isTrue(receiptsRedirected.attributeValue(ProfileConstant.REDIRECT.getValue()));
      // Redirection off clears the return e-mail to null, so no address from the XML is kept.
      if ( redirect ) {
        as1.setReturnEmail(util.getChildElementTextTrim(receiptsRedirected, ProfileConstant.EMAIL, true));
      } else {
        as1.setReturnEmail(null);
      }
    } else if (bp.getType().equals("AS2")) {
      AS2 as2 = (AS2) bp;
      Element syncOrAsync = requestReceipts.element(ProfileConstant.RECEIPTS_SYNC_OR_ASYNC.getValue());
      boolean syncConnection = StringUtil.isTrue(syncOrAsync.attributeValue(ProfileConstant.SYNC_CONNECTION.getValue()));
      as2.setSynchronous(syncConnection);
      // A synchronous receipt clears the disposition notification URL; an asynchronous one reads
      // it from the sync/async element.
      if ( syncConnection ) {
        as2.setDispositionNotificationUrl(null);
      } else {
        as2.setDispositionNotificationUrl(util.getChildElementTextTrim(syncOrAsync, ProfileConstant.DISPOSITION_NOTIFICATION_URL, true));
      }
    }
  }
  
  /**
   * AS4 receipts carry only the ack flag; the security argument is not used.
   */
  private void readRequestReceiptsElements(Element collabRuleRoot, AS4 bp, WebservicesMessageSecurity msgSecurity) {
    Element requestReceipts = collabRuleRoot.element(ProfileConstant.REQUEST_RECEIPTS_FROM_PARTNERS.getValue());
    boolean ackRequested = StringUtil.isTrue(requestReceipts.attributeValue(ProfileConstant.REQUEST.getValue()));
    bp.setAckRequested(ackRequested);
  }
  
  /**
   * The EDIINT, OFTP 2.0 and PGP variants below read the same child text. PGP parses it with its
   * own compression-type enum.
   */
  private void readMessageCompressionElement(Ediint bp, Element collabRulesRoot) {
    bp.setCompressionType(CompressionType.fromString(util.getChildElementTextTrim(collabRulesRoot, ProfileConstant.MESSAGE_COMPRESSION, true)));
  }
  
  private void readMessageCompressionElement(OFTP_2_0 bp, Element collabRulesRoot) {
    bp.setCompressionType(CompressionType.fromString(util.getChildElementTextTrim(collabRulesRoot, ProfileConstant.MESSAGE_COMPRESSION, true)));
  }
  
  private void readMessageCompressionElement(PGP bp, Element collabRulesRoot) {
    bp.setCompressionType(PGPCompressionType.fromString(util.getChildElementTextTrim(collabRulesRoot, ProfileConstant.MESSAGE_COMPRESSION, true)));
  }
  
  /**
   * AS4 compression is a yes/no request attribute on the compression element, not a compression
   * type name.
   */
  private void readMessageCompressionElement(AS4 bp, Element collabRulesRoot) {
    Element messageCompression = collabRulesRoot.element(ProfileConstant.MESSAGE_COMPRESSION.getValue());
    boolean isCompressed = StringUtil.isTrue(messageCompression.attributeValue(ProfileConstant.REQUEST.getValue()));
    bp.setCompressed(isCompressed);
  }
  
  /**
   * Sign and encrypt settings both come from the same child element, with signing read first. A
   * null root or security leaves everything unchanged.
   */
  private void readEncryptSignAlgorithmsElement(Element collabRuleRoot, MessageSecurity msgSecurity) {
    if (msgSecurity == null || collabRuleRoot == null) {
      return;
    }
    Element encryptSignAlgorithms = collabRuleRoot.element(ProfileConstant.ENCRYPT_SIGN_ALGORITHM.getValue());
    readSignAlgorithm(msgSecurity, encryptSignAlgorithms);
    readEncryptAlgorithm(msgSecurity, encryptSignAlgorithms);
  }
 
  /**
   * Used for cXML, which reads only the signing half of the same child element.
   */
  private void readSignAlgorithmElement(Element collabRuleRoot, MessageSecurity msgSecurity) {
    if (msgSecurity == null || collabRuleRoot == null) {
      return;
    }
    Element encryptSignAlgorithms = collabRuleRoot.element(ProfileConstant.ENCRYPT_SIGN_ALGORITHM.getValue());
    readSignAlgorithm(msgSecurity, encryptSignAlgorithms);
  }
  
  /**
   * The signing flag is always written; the digest algorithm only when signing is on, so turning
   * signing off keeps any previous algorithm.
   */
  private void readSignAlgorithm(MessageSecurity msgSecurity, Element encryptSignAlgorithms) {
    boolean sign = StringUtil.isTrue(encryptSignAlgorithms.attributeValue(ProfileConstant.SIGN.getValue()));
    msgSecurity.setSignMessage(sign);
    if (sign == false ){
      return;
    }
    msgSecurity.setDigestAlgorithm(AlgorithmIdentifier.getInstance(util.getChildElementTextTrim(encryptSignAlgorithms, ProfileConstant.SIGNING_ALGORITHM, true)));
  }
  
  /**
   * Same pattern for encryption: the flag is always written, and the algorithm and strength only
   * when encrypt is true.
   */
  private void readEncryptAlgorithm(MessageSecurity msgSecurity, Element encryptSignAlgorithms) {
    boolean encrypt = StringUtil.isTrue(encryptSignAlgorithms.attributeValue(ProfileConstant.ENCRYPT.getValue()));
    msgSecurity.setEncryptMessage(encrypt);
    if (encrypt == false) {
      return;
    }
    
    Element encryptionAlgorithmElement = encryptSignAlgorithms.element(ProfileConstant.ENCRYPTION_ALGORITHM.getValue());
    String encryptionAlgorithm = util.getChildElementTextTrim(encryptSignAlgorithms, ProfileConstant.ENCRYPTION_ALGORITHM, true);
    AlgorithmIdentifier algIden = AlgorithmIdentifier.getInstance(encryptionAlgorithm);
    msgSecurity.setEncryptionAlgorithm(algIden);

    // The strength attribute is read from the encryption-algorithm element, with 168 passed to
    // getAttributeIntValue as its default.
    msgSecurity.setEncryptionStrength(util.getAttributeIntValue(encryptionAlgorithmElement, ProfileConstant.STRENGTH, 168));
  }
 
  /**
   * Each child of the selected-attributes element adds its trimmed text as a metadata name. A
   * missing element adds none, and duplicates are passed through as they are.
   */
  private void readSelectedAttributesElement(Element collabRuleRoot, BusinessProtocol bp) {
    Element selectedAttributes = collabRuleRoot.element(ProfileConstant.SELECTED_ATTRIBUTES.getValue());
    if (selectedAttributes != null) {
      for (Iterator i = selectedAttributes.elements().iterator(); i.hasNext();) {
        Element att = (Element) i.next();
        bp.addMetadataName(att.getText().trim());
      }
    }
  }
  
  /**
   * Creates the As2Mdns child of the MDN node on first use, selecting messages whose
   * BusinessProtocol metadata equals "AS2". Its ExchangePoint block is set to As2AsynchMdnDefault
   * when the attribute is true and As2AsynchMdnRequested otherwise.
   */
  private void readAsyncReceiptsFirstAS2transportDURL(Element as2Root) {
    boolean asyncReceiptFirstTrans = StringUtil.isTrue(as2Root.attributeValue(ProfileConstant.ASYNC_RECEIPT_FIRST_AS2_TRAN_DURL.getValue()));
    CollaborationNode as2Mdns = findChild(theMdnProcessingNode, "As2Mdns");
    if (as2Mdns == null) {
      CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS, new ValueOperand("AS2"), new MetadataOperand("BusinessProtocol"));
      as2Mdns = new CollaborationNode("As2Mdns");
      as2Mdns.setSelectionCriteria(selectionCriteria);
      theMdnProcessingNode.addChildNode(as2Mdns);
    }
    String bbValue = (asyncReceiptFirstTrans) ? "As2AsynchMdnDefault" : "As2AsynchMdnRequested";
    as2Mdns.addBuildingBlock(BuildingBlockType.ExchangePoint, bbValue);
  }

  private void readRosettaNetCommon(Element rosettaNetRoot,
      RosettaNet rosettaNet) {
    rosettaNet.setBase64EncodeHttp(StringUtil.isTrue(rosettaNetRoot.attributeValue(ProfileConstant.BASE64_ENCODED.getValue())));
    // The security class is chosen by type string, which lets the RosettaNet 2.0 reader cast the
    // result safely.
    RosettaNetMessageSecurity msgSecurity = rosettaNet.getType().equals("RosettaNet_2_0") ? new RosettaNet2_0MessageSecurity() : new RosettaNetMessageSecurity();
    readEncryptSignAlgorithmsElement(rosettaNetRoot, msgSecurity);
    readSignSignals(rosettaNetRoot.element(ProfileConstant.SIGN_SIGNALS.getValue()), msgSecurity);
    rosettaNet.setMessageSecurity(msgSecurity);
  }

  /**
   * Sets whether signals are signed, and their digest algorithm only when they are. A missing
   * element leaves both unchanged.
   */
  private void readSignSignals(Element signSignalRoot,
      RosettaNetMessageSecurity msgSecurity) {
    if (signSignalRoot == null || msgSecurity == null) {
      return;
    }
    boolean sign = StringUtil.isTrue(signSignalRoot.attributeValue(ProfileConstant.SIGN.getValue()));
    msgSecurity.setSignSignal(sign);
    if (sign) {
      msgSecurity.setSignalDigestAlgorithm(AlgorithmIdentifier.getInstance(util.getChildElementTextTrim(signSignalRoot, ProfileConstant.SIGNING_ALGORITHM, true)));
    }
  }

  /**
   * Finds or creates the MDN child that selects BusinessProtocol "RosettaNet_1_1" and stores the
   * protocol on it. A new child is placed after the Oftp2Mdns child.
   */
  private void setRosettaNet1_1SignalInfo(RosettaNet1_1 rosettaNet) {
    CollaborationNode signalProc = (CollaborationNode) theMdnProcessingNode.findFirstChild("RosettaNet11Signals");
    if (signalProc == null) {
      CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS, new ValueOperand("RosettaNet_1_1"), new MetadataOperand("BusinessProtocol"));
      signalProc = new CollaborationNode("RosettaNet11Signals");
      signalProc.setSelectionCriteria(selectionCriteria);
      theMdnProcessingNode.addChildNodeAfter("Oftp2Mdns", signalProc);
    }
    signalProc.addBuildingBlock(BuildingBlockType.BusinessProtocol, rosettaNet);
  }
  
  /**
   * Same for RosettaNet 2.0, with a new child placed after the RosettaNet 1.1 signal child.
   */
  private void setRosettaNet2_0SignalInfo(RosettaNet2_0 rosettaNet) {
    CollaborationNode signalProc = (CollaborationNode) theMdnProcessingNode.findFirstChild("RosettaNet20Signals");
    if (signalProc == null) {
      CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS, new ValueOperand("RosettaNet_2_0"), new MetadataOperand("BusinessProtocol"));
      signalProc = new CollaborationNode("RosettaNet20Signals");
      signalProc.setSelectionCriteria(selectionCriteria);
      theMdnProcessingNode.addChildNodeAfter("RosettaNet11Signals", signalProc);
    }
    signalProc.addBuildingBlock(BuildingBlockType.BusinessProtocol, rosettaNet);
  }
  
  /**
   * Webservices and AS4 read the same three groups from their own option elements. With no option
   * element, none of these settings change.
   */
  private void readWSSignEncryptMtomOptions(Element signEncryptMtomOptsRoot, WebservicesMessageSecurity msgSecurity) {
    if (signEncryptMtomOptsRoot == null) {
      return;
    }
    readWebservicesSecurityAttributes(msgSecurity, signEncryptMtomOptsRoot);
    readXpathElements(signEncryptMtomOptsRoot, msgSecurity);
    readIdRefElements(signEncryptMtomOptsRoot, msgSecurity);
  }
  
  private void readAS4SignEncryptMtomOptions(Element signEncryptMtomOptsRoot, WebservicesMessageSecurity msgSecurity) {
    if (signEncryptMtomOptsRoot == null) {
      return;
    }
    readWebservicesSecurityAttributes(msgSecurity, signEncryptMtomOptsRoot);
    readXpathElements(signEncryptMtomOptsRoot, msgSecurity);
    readIdRefElements(signEncryptMtomOptsRoot, msgSecurity);
  }
  
  /**
   * The split element is required. The split compression type is read from the AS4 root only when
   * splitting is requested.
   */
  private void readAS4SplitMessagesElements(Element as4Root, AS4 as4) {
    Element splitMessages = as4Root.element(ProfileConstant.AS4_SPLIT_MESSAGES.getValue());
    boolean shouldSplitMessage = StringUtil.isTrue(splitMessages.attributeValue(ProfileConstant.REQUEST.getValue()));
    as4.setShouldSplitMessage(shouldSplitMessage);
    if (shouldSplitMessage) {
      as4.setSplitCompressionType(CompressionType.fromString(util.getChildElementTextTrim(as4Root, ProfileConstant.AS4_SPLIT_COMPRESSION_TYPE, true)));
    }
  }
  
  /**
   * A blank or missing value keeps the AS4 object's existing rewind attempts. Non-numeric text
   * throws NumberFormatException up to the import method.
   */
  private void readAS4RewindAttemptsMessagesElements(Element as4Root, AS4 as4) {
  	String rewindAttempts = util.getChildElementTextTrim(as4Root, ProfileConstant.AS4_REWIND_ATTEMPTS, false);

   if (!StringUtil.isNullEmptyOrBlank(rewindAttempts)){
      as4.setRewindAttempts(Integer.parseInt(rewindAttempts));
    }
  }

  /**
   * Each of the five flags is written every time; a missing attribute sets that flag to false.
   */
  private void readWebservicesSecurityAttributes(WebservicesMessageSecurity msgSecurity, Element signEncryptOptsRoot) {
    msgSecurity.setSignBody(StringUtil.isTrue(signEncryptOptsRoot.attributeValue(ProfileConstant.SIGN_SOAP_BODY.getValue())));
    msgSecurity.setSignAttachments(StringUtil.isTrue(signEncryptOptsRoot.attributeValue(ProfileConstant.SIGN_ATTACHMENTS.getValue())));
    msgSecurity.setEncryptBody(StringUtil.isTrue(signEncryptOptsRoot.attributeValue(ProfileConstant.ENCRYPT_SOAP_BODY.getValue())));
    msgSecurity.setEncryptAttachments(StringUtil.isTrue(signEncryptOptsRoot.attributeValue(ProfileConstant.ENCRYPT_ATTACHMENTS.getValue())));
    msgSecurity.setUseMtom(StringUtil.isTrue(signEncryptOptsRoot.attributeValue(ProfileConstant.USE_MTOM.getValue())));
  }

  /**
   * Every xpath entry goes into at most one list, checked in the order sign, then encrypt, then
   * MTOM. For example, sign="true" with encrypt="true" lands only in the sign list, and an entry
   * with none set is dropped. The three lists replace whatever the security held before.
   */
  private void readXpathElements(Element signEncryptMtomOptsRoot,
      WebservicesMessageSecurity msgSecurity) {
    boolean sign, encrypt, mtom;
    List<QNameToSign> signing = new ArrayList<QNameToSign>();
    List<QNameToEncrypt> encrypting = new ArrayList<QNameToEncrypt>();
    List<QNameToUseMtom> mtom_list = new ArrayList<QNameToUseMtom>(); 

    for (Iterator i = signEncryptMtomOptsRoot.element(ProfileConstant.XPATHS.getValue()).elements().iterator(); i.hasNext();) {
      Element xpathElement = (Element) i.next();
      String prefix = util.getChildElementTextTrim(xpathElement, ProfileConstant.NAMESPACE_PREFIX, true);
      String nsURI = util.getChildElementTextTrim(xpathElement, ProfileConstant.NAMESPACE_URI, true);
      String localXpath = util.getChildElementTextTrim(xpathElement, ProfileConstant.LOCAL_XPATH, true);
      sign = StringUtil.isTrue(xpathElement.attributeValue(ProfileConstant.SIGN.getValue()));
      if (sign) {
        signing.add(new QNameToSign(msgSecurity, nsURI, localXpath, prefix));
      } else {
        encrypt = StringUtil.isTrue(xpathElement.attributeValue(ProfileConstant.ENCRYPT.getValue()));
        if (encrypt) {
          encrypting.add(new QNameToEncrypt(msgSecurity, nsURI, localXpath, prefix));
        } else {
          mtom = StringUtil.isTrue(xpathElement.attributeValue(ProfileConstant.MTOM.getValue()));
          if (mtom) {
            mtom_list.add(new QNameToUseMtom(msgSecurity, nsURI, localXpath, prefix));
          }
        }
      }
    }
    msgSecurity.setXpathsToSign(signing);
    msgSecurity.setXpathsToEncrypt(encrypting);
    msgSecurity.setXpathsToUseMtom(mtom_list);
  }

  /**
   * Same priority as the xpath reader, but each entry is only its trimmed element text. The three
   * id-ref lists likewise replace the previous ones.
   */
  private void readIdRefElements(Element signEncryptMtomOptsRoot, WebservicesMessageSecurity msgSecurity) {
    boolean sign;
    boolean encrypt;
    boolean mtom;
    List<String> signing = new ArrayList<String>();
    List<String> encrypting = new ArrayList<String>();
    List<String> mtom_list = new ArrayList<String>(); 
    for (Iterator i = signEncryptMtomOptsRoot.element(ProfileConstant.ID_REFS.getValue()).elements().iterator(); i.hasNext();) {
      Element idRefElement = (Element) i.next();
      sign = StringUtil.isTrue(idRefElement.attributeValue(ProfileConstant.SIGN.getValue()));
      if (sign) {
        signing.add(idRefElement.getText().trim());
      } else {
        encrypt = StringUtil.isTrue(idRefElement.attributeValue(ProfileConstant.ENCRYPT.getValue()));
        if (encrypt) {
          encrypting.add(idRefElement.getText().trim());
        } else {
          mtom = StringUtil.isTrue(idRefElement.attributeValue(ProfileConstant.MTOM.getValue()));
          if (mtom) {
            mtom_list.add(idRefElement.getText().trim());
          }
        }
      }
    }
    msgSecurity.setIdrefsToSign(signing);
    msgSecurity.setIdrefsToEncrypt(encrypting);
    msgSecurity.setIdrefsToUseMtom(mtom_list);
  }

  /**
   * Accepts the root only when it is named as a collaboration-rules element and its type attribute
   * equals the expected import type. It then stores both for the readers. A null root or a wrong
   * name falls through to the generic exception, while a type mismatch throws naming both types.
   */
  private void checkRoot(Element root, ProfileConstant importType) throws DocumentException {
    if (root != null) {
      if (root.getName().equals(ProfileConstant.COLLABORATION_RULES.getValue())) {
        String attType = root.attributeValue(ProfileConstant.TYPE.getValue());
        if (attType.equals(importType.getValue())) {
          type = importType;
          collabRulesRoot = root;
          return;
        } else {
          throw new DocumentException("Error importing collaboration rules.  Tried to import " + attType + " as " + importType);
        }
      }
    }
    throw new DocumentException("XML file does not have the expected format for a ");
  }

  /**
   * Commits the tree through the collaboration manager. The import methods reach it only after
   * every reader has finished.
   */
  public void saveTree() {
    CollaborationManager.getInstance().updateCollaborationTree(collaborationTree);
  }
  
  private void releaseTree() {
    CollaborationManager.getInstance().releaseCollaborationTree(collaborationTree);
  }

  /**
   * The presence of the reliable-messaging element turns RM on, and anonymous addressing follows
   * the presence of its child. When the element is absent both settings are left as they were.
   */
  private void readWSReliableMessaging(Element collabRuleRoot, WebservicesMessageSecurity msgSecurity) {
    if (msgSecurity == null || collabRuleRoot == null) {
      return;
    }
    Element wsReliableMessaging = collabRuleRoot.element(ProfileConstant.WS_RELIABLE_MESSAGING.getValue());
    if (wsReliableMessaging != null) {
      msgSecurity.setEnableRM(true);
      msgSecurity.setEnableRMAnonymousAddressing(wsReliableMessaging.element(ProfileConstant.WS_ANONYMOUS_ADDRESSING.getValue()) != null);
    }
  }

}
