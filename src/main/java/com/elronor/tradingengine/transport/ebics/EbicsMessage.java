package com.elronor.tradingengine.transport.ebics;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ebics.EbicsOrderNumber;
import com.elronor.collaboration.transport.ebics.EbicsOrderType;
import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsTools;
import com.elronor.collaboration.transport.ebics.users.EbicsSubscription;
import com.elronor.collaboration.transport.ebics.users.EbicsUser;
import com.elronor.collaboration.transport.ebics.users.EbicsUserException;
import com.elronor.collaboration.transport.ebics.users.EbicsUserManager;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.tradingengine.transport.ebics.business.EbicsSignature;
import com.elronor.tradingengine.transport.ebics.exception.EbicsClientException;
import com.elronor.util.VirtualData;
import com.elronor.util.codec.Base64;

import de.businesslogics.ebics.schema.types.ProtocolVersion;
import de.businesslogics.ebics.schema.types.SignatureVersion;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * EbicsMessage helper class
 * This object hold values and processed properties related to an EBICS
 * operation. It can be used to avoid repetitive processing calculations
 * between various functions.
 */
public class EbicsMessage {
  /**
   * Instances are filled by the static builders, which write the fields directly. Only the order
   * id and the transport user have setters.
   */
  private static final Logger logger = Logger.getLogger(EbicsMessage.class.getName());

  private boolean polling;
  private Message message;
  private LocalParty customerParty;
  private Party bankParty;
  private EbicsUser ebicsUser;
  private EbicsSubscription ebicsSubscription;
  private Ebics businessProtocol;

  // Additional EBICS user and subscription that is associated to a message
  private EbicsUser ebicsTransportUser;
  private EbicsSubscription ebicsTransportSubscription;

  // Read in customer Id
  private String customerId;

  // Read in host Id
  private String hostId;

  private URL bankURL;

  // The current protocol version
  private ProtocolVersion protocolVersion;

  // The current signature version
  private SignatureVersion signatureVersion;

  // Authentication certificate
  private PersonalX509Certificate authCert;

  // Encryption certificate
  private PersonalX509Certificate encrCert;

  // Signature certificate
  private ManagedX509Certificate signCert;

  // New protocol version
  private ProtocolVersion newProtocolVersion;

  // New signature version
  private SignatureVersion newSignatureVersion;

  // New Authentication certificate
  private PersonalX509Certificate newAuthCert;

  // New Encryption certificate
  private PersonalX509Certificate newEncrCert;

  // New signature certificate
  private ManagedX509Certificate newSignCert;

  // The EBICS action to be performed
  private String action;

  // The normalized order type (if applicable to the action)
  private String orderType;

  // Order id (main order only)
  private String orderId;

  // Optional from date
  private Date fromDate;

  // Optional to date
  private Date toDate;

  // The list of signatures
  private List<EbicsSignature> signatures;

  // Custom metadata
  private Map<String, String> customMetadataMap;

  // Order Numbers assigned (at least one main or technical transport order type)
  private final List<EbicsOrderNumber> orderNumbers = new ArrayList<EbicsOrderNumber>();

  /**
   * Returns true when the message object was constructed for polling
   * purpose, false otherwise
   * @return true when the message is for polling
   */
  public boolean isPolling() {
    return polling;
  }

  /**
   * The optional document to be processed
   * @return the data
   */
  public VirtualData getData() {
    return message.getContent();
  }

  /**
   * Returns the original collaboration message instance
   * @return the message instance
   */
  public Message getMessage() {
    return message;
  }

  /**
   * The EBICS action to be performed
   * @return the action
   */
  public String getAction() {
    return action;
  }

  /**
   * The normalized EBICS order type (three letters), if applicable to the given EBICS action
   * @return the order type or null if not applicable. 
   */
  public String getOrderType() {
    return orderType;
  }
	
  /**
   * The optional order Id
   * @return the order id or null if not set in the message 
   */
  public String getOrderID() {
    return orderId;
  }

  /**
   * Returns true when both "from" date and "to" date are set
   * @return true when both "from" date and "to" date are set
   */
  public boolean isDateRangeSet() {
    return this.fromDate != null && this.toDate != null;
  }
  
  /**
   * Returns a copy of the from date; it must be set
   * @return the date
   */
  public Date getFromDate() {
    // Throws if the date is unset, so check isDateRangeSet first. The copy keeps callers from
    // changing the stored date.
    return new Date(this.fromDate.getTime());
  }
  
  /**
   * Returns a copy of the to date; it must be set
   * @return the date
   */
  public Date getToDate() {
    return new Date(this.toDate.getTime());
  }

  /**
   * The URL related to the bank
   * @return the bank URL
   */
  public URL getBankURL() {
    return bankURL;
  }

  /**
   * The "from" part - usually a customer
   * @return The local party info
   */
  public LocalParty getCustomerParty() {
    return customerParty;
  }

  /**
   * The "to" part - usually a bank
   * @return the party
   */
  public Party getBankParty() {
    return bankParty;
  }

  /**
   * The customerId - might be different from customer party
   * @return the customer Id
   */
  public String getCustomerId() {
    return customerId;
  }

  /**
   * The hostId - might be different from bank party
   * @return the host Id
   */
  public String getHostId() {
    return hostId;
  }
  
  /**
   * The EBICS User (can be transport or real user)
   * @return the EBICS user
   */
  public EbicsUser getEbicsUser() {
    return ebicsUser;
  }
  
  /**
   * The EBICS User Id (it can be transport or real user id)
   * @return EBICS User Id
   */
  public String getUserId() {
    // Throws if no user is set. Both builders set the user before the order information is added.
    return ebicsUser.getUserId();
  }
  
  /**
   * The EBICS transport User (can be real user or transport user)
   * @return the EBICS transport user
   */
  public EbicsUser getEbicsTransportUser() {
    return this.ebicsTransportUser;
  }

  public void setEbicsTransportUser(EbicsUser ebicsTransportUser) {
    this.ebicsTransportUser = ebicsTransportUser;
  }

  /**
   * The transaction signatures (several signatures are used for multi-signers). 
   * This attribute value can be null when it's not applicable.
   * @return the signatures or null if there are not signatures in the message.  
   */
  public List<EbicsSignature> getSignatures() {
    return this.signatures;
  }
  
  /**
   * Return Custom Parameters information for specific orders
   */
  public Map<String, String> getCustomMetadataMap() {
    return customMetadataMap;
  }

  /**
   * The business protocol instance read from the message
   * @return the business protocol instance
   */
  public Ebics getBusinessProtocol() {
    return this.businessProtocol;
  }
  
  /**
   * The EBICS subscription
   * @return EBICS subscription
   */
  public EbicsSubscription getEbicsSubscription() {
    return this.ebicsSubscription;
  }
  
  /**
   * The EBICS transport subscription
   * @return EBICS transport subscription
   */
  public EbicsSubscription getEbicsTransportSubscription() {
    return this.ebicsTransportSubscription;
  }

  /**
   * The current EBICS protocol version
   * @return the version
   */
  public ProtocolVersion getProtocolVersion() {
    return this.protocolVersion;
  }

  /**
   * The current EBICS signature version
   * @return the version
   */
  public SignatureVersion getSignatureVersion() {
    return this.signatureVersion;
  }

  /**
   * The authentication certificate
   * @return the certificate
   */
  public PersonalX509Certificate getAuthCert() {
    return this.authCert;
  }

  /**
   * The encryption certificate
   * @return the certificate
   */
  public PersonalX509Certificate getEncrCert() {
    return this.encrCert;
  }

  /**
   * The signature certificate
   * @return the certificate
   */
  public ManagedX509Certificate getSignCert() {
    return this.signCert;
  }

  /**
   * The new protocol version
   * @return the version or the same as the existing one
   */
  public ProtocolVersion getNewProtocolVersion() {
    return this.newProtocolVersion;
  }

  /**
   * The new signature version 
   * @return the version or the same as the existing one
   */
  public SignatureVersion getNewSignatureVersion() {
    return this.newSignatureVersion;
  }


  /**
   * The new authentication certificate
   * @return the certificate or null if the new certificate is not required.
   */
  public PersonalX509Certificate getNewAuthCert() {
    return this.newAuthCert;
  }

  /**
   * The new encryption certificate
   * @return the certificate or null if the new certificate is not required.
   */
  public PersonalX509Certificate getNewEncrCert() {
    return this.newEncrCert;
  }

  /**
   * The new signature certificate
   * @return the certificate or null if the new certificate is not required.
   */
  public ManagedX509Certificate getNewSignCert() {
    return this.newSignCert;
  }
  
  /**
   * Sets/overrides the main order id. It might be needed by some EBICS actions
   * that update the EBICS messages exchange context (e.g. VEU). 
   * @param orderId the order id
   */
  public void setOrderID(String orderId) {
    this.orderId = orderId;
  }
  
  /**
   * Returns a message containing some details related to the context related to
   * the current EBICS message, including the very important collaboration ones. 
   * @return the info
   */
  @Override
  public String toString() {
    // bankParty, customerParty and ebicsUser are dereferenced, so this only works on a built
    // instance.
    return "polling=" + polling +
        ", bankParty=" + bankParty.getPartyName() + 
        ", customerParty=" + customerParty.getPartyName() +
        ", ebicsUser=" + ebicsUser.getUserId() +
        ", bankURL=" + bankURL +
        ", hostId=" + hostId +
        ", customerId=" + customerId +
        ", protocolVersion=" + protocolVersion +
        ", signatureVersion=" + signatureVersion +
        ", action=" + action +
        ", orderType=" + orderType +
        ", orderId=" + orderId +
        ", fromDate=" + fromDate +
        ", toDate=" + toDate +
        ", authCert=" + certInfo(authCert) +
        ", encrCert=" + certInfo(encrCert) +
        ", signCert=" + certInfo(signCert) +
        ", newAuthCert=" + certInfo(newAuthCert) +
        ", newEncrCert=" + certInfo(newEncrCert) +
        ", newSignCert=" + certInfo(newSignCert);
  }
  
  /**
   * Returns the concise description for the given certificate
   * @param x509Cert the certificate
   * @return the info or "(null)" if the attribute is not set
   */
  private String certInfo(ManagedX509Certificate x509Cert) {
    return x509Cert == null ? "(null)" : x509Cert.conciseToString();
  }

  /**
   * Returns the concise description for the given certificate
   * @param x509Cert the certificate
   * @return the info or "(null)" if the attribute is not set
   */
  private String certInfo(PersonalX509Certificate x509Cert) {
    return x509Cert == null ? "(null)" : x509Cert.getManagedCertificate().conciseToString();
  }

  /**
   * Returns the EbicsMessage list for the polling process, one per order type
   * @param ebicsPollingEp the polling exchange point
   * @return the EBICS polling messages
   * @throws EbicsClientException 
   */ 
  @edu.umd.cs.findbugs.annotations.SuppressWarnings ( value="REC_CATCH_EXCEPTION", justification="Just catch multiple exception types as Exception")
  public static ArrayList<EbicsMessage> buildPollingEbicsMessages(EbicsPollingExchangePoint ebicsPollingEp) throws EbicsClientException {
    ArrayList<EbicsMessage> ebicsMessagesList = null;
    try {
      if (ebicsPollingEp.getRemoteEbicsExchangePoint() == null) {
        throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.BANK_EXCHANGE_POINT_IS_REQUIRED);
      } else if (ebicsPollingEp.getEbicsOrdersTypes() == null) {
        throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.ORDER_TYPE_IS_REQUIRED);
      }

      // One template instance is filled once and then copied per order type. The per-type order
      // number and custom parameters go on each copy only.
      EbicsMessage ebicsMessage = new EbicsMessage();

      // Polling always fetches
      ebicsMessage.polling = true;
      ebicsMessage.action = "fetch";
      ebicsMessage.customerParty = (LocalParty)ebicsPollingEp.getOwningParty();
      ebicsMessage.bankParty = ebicsPollingEp.getEbicsBank();

      // First use the same ebics user as the polling exchange point
      ebicsMessage.ebicsUser = ebicsPollingEp.getEbicsUser();

      // Other parameters
      ebicsMessage.bankURL = new URL(ebicsPollingEp.getRemoteEbicsExchangePoint().getUrl());
      // The transport user is set only when the polling user is itself a transport user. Otherwise
      // the transport user id metadata stays null.
      if (ebicsPollingEp.getEbicsUser().isTransport()) {
        ebicsMessage.ebicsTransportUser = ebicsPollingEp.getEbicsUser();
      }
      ebicsMessage.ebicsSubscription = ebicsMessage.getEbicsUser().getSubscription(ebicsMessage.getBankParty());
      ebicsMessage.protocolVersion = readProtocolVersion(ebicsMessage.ebicsSubscription);
      ebicsMessage.signatureVersion = readSignatureVersion(ebicsMessage.ebicsSubscription);
      ebicsMessage.authCert = readAuthCert(ebicsMessage.ebicsSubscription);
      ebicsMessage.encrCert = readEncrCert(ebicsMessage.ebicsSubscription);
      ebicsMessage.signCert = readSignCert(ebicsMessage.ebicsSubscription);
      ebicsMessage.customerId = ebicsMessage.ebicsSubscription.getCustomerId();
      ebicsMessage.hostId = ebicsMessage.ebicsSubscription.getHostId();

      // Build and read fake collaboration message to initialize all values properly
      Message message = buildCollaborationMessage(null, ebicsMessage);
      // This overrides the bank-to-customer direction set by buildCollaborationMessage, restoring
      // customer as sender and bank as receiver.
      message.setSenderPartyId(ebicsMessage.customerParty.getId());
      message.setReceiverPartyId(ebicsMessage.bankParty.getId());
      message.setSenderRoutingId(ebicsMessage.getCustomerParty().getDefaultRoutingId());
      message.setReceiverRoutingId(ebicsMessage.getBankParty().getDefaultRoutingId());
      message.setTestCollaborationMessage(true);
      ebicsMessage.message = message;
      ebicsMessage.businessProtocol = readEbicsProtocol(message);
      validateEbicsMessage(ebicsMessage);
      ebicsMessagesList = new ArrayList<EbicsMessage>(); 
      for (EbicsOrderType ebicsOrderType : ebicsPollingEp.getEbicsOrdersTypes()) {  
        ebicsMessage.orderType = ebicsOrderType.getName();
        // The copy is taken after orderType is set, so each copy carries its own type. Each copy
        // also starts with its own empty order number list.
        EbicsMessage currentMessage = ebicsMessage.copyForPolling();
        currentMessage.addOrderInfo(ebicsMessage.orderType, null);
        currentMessage.customMetadataMap = ebicsOrderType.getParametersList();
        ebicsMessagesList.add(currentMessage);
      }
    } catch (Exception e) {
      logger.error("Unexpected error:", e); 
      // If handle() returns rather than throws, the method returns null.
      EbicsClientException.handle(e, false);
    }

    return ebicsMessagesList;
  }

  /**
   * Builds the new collaboration message using the given EBICS message instance properties
   * @param virtualData the data to include in the message
   * @param ebicsMessage the EBICS message instance
   * @return the collaboration message
   */
  public static Message buildCollaborationMessage(VirtualData virtualData, EbicsMessage ebicsMessage) {
    final Message message = new Message(virtualData);

    // Set the metadata
    message.setMetadata("ebics.action", ebicsMessage.getAction());
    message.setMetadata("ebics.orderType", ebicsMessage.getOrderType());
    message.setMetadata("ebics.customerId", ebicsMessage.getCustomerId());
    message.setMetadata("ebics.hostId", ebicsMessage.getHostId());
    message.setMetadata("ebics.user.userId", ebicsMessage.getUserId());
    message.setMetadata("ebics.user.transport.userId", ebicsMessage.getEbicsTransportUser() != null ? ebicsMessage.getEbicsTransportUser().getUserId() : null);
    message.setMetadata("ebics.protocolVersion", ebicsMessage.getProtocolVersion().getValue());
    message.setMetadata("ebics.signatureVersion", ebicsMessage.getSignatureVersion().getValue());
    message.setMetadata("ebics.authenticationCertId", ebicsMessage.getAuthCert().getCertificateId().toString());
    message.setMetadata("ebics.encryptionCertId", ebicsMessage.getEncrCert().getCertificateId().toString());
    message.setMetadata("ebics.signatureCertId", ebicsMessage.getSignCert().getId().toString());
    // The built message runs from bank to customer, so the sender is the bank party and the
    // receiver is the customer party. Polling sets these back the other way after this call.
    message.setSenderRoutingId(ebicsMessage.getBankParty().getDefaultRoutingId());
    message.setReceiverRoutingId(ebicsMessage.getCustomerParty().getDefaultRoutingId());
    message.setSenderPartyId(ebicsMessage.getBankParty().getId());
    message.setReceiverPartyId(ebicsMessage.getCustomerParty().getId());
    message.setMetadata("ediint.cem.ResponseBusinessProtocol", "EBICS");
    message.setType(1);

    // Routing overrides are swapped since the message goes from bank to customer
    final Map<String, String> customDataMap = ebicsMessage.getCustomMetadataMap();
    if ((customDataMap != null) && (!customDataMap.isEmpty())) {
      for (final Map.Entry<String, String> entry : customDataMap.entrySet()) {
        // Because the direction is reversed, a routing override for one side is stored as the
        // override for the other side. All other custom keys are copied unchanged.
        if (entry.getKey().equals("SenderRoutingIdOverride")) {
          message.setMetadata("ReceiverRoutingIdOverride", entry.getValue());
        } else if (entry.getKey().equals("ReceiverRoutingIdOverride")) {
          message.setMetadata("SenderRoutingIdOverride", entry.getValue());
        } else {
          message.setMetadata(entry.getKey(), entry.getValue());
        }
      }
    }

    return message;
  }

  /**
   * Attempts to build a helper instance based on the collaboration message. The key
   * metadata are used to read the values in the returned object to avoid re-calculating
   * it in multiple functions as well as to make them reusable by other code.
   * @param message the collaboration message
   * @return the helper instance
   * @throws EbicsClientException 
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings ( value="REC_CATCH_EXCEPTION", justification="Just catch multiple exception types as Exception")
  public static EbicsMessage buildEbicsMessage(Message message) throws EbicsClientException {
    if (message == null) {
      throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.MESSAGE_IS_REQUIRED);
    }

    EbicsMessage ebicsMessage = new EbicsMessage();
    
    try {
      // Read in the settings
      ebicsMessage.message = message;
      ebicsMessage.customerParty = (LocalParty)message.getSenderParty();
      ebicsMessage.bankParty = message.getReceiverParty();
      ebicsMessage.ebicsUser = readEbicsUser(message);
      ebicsMessage.ebicsSubscription = ebicsMessage.getEbicsUser().getSubscription(ebicsMessage.getBankParty());
      ebicsMessage.protocolVersion = readProtocolVersion(ebicsMessage.ebicsSubscription);
      ebicsMessage.signatureVersion = readSignatureVersion(ebicsMessage.ebicsSubscription);
      ebicsMessage.authCert = readAuthCert(ebicsMessage.ebicsSubscription);
      ebicsMessage.encrCert = readEncrCert(ebicsMessage.ebicsSubscription);
      ebicsMessage.signCert = readSignCert(ebicsMessage.ebicsSubscription);
      ebicsMessage.customerId = readCustomerId(message, ebicsMessage.ebicsSubscription);
      ebicsMessage.hostId = readHostId(message, ebicsMessage.ebicsSubscription);
      ebicsMessage.bankURL = new URL(message.getProductionExchangePoint().getUrl());
      ebicsMessage.businessProtocol = readEbicsProtocol(message);

      // Attempt to update it, so it shows up at least consistently in the UI
      message.setMetadata("ebics.customerId", ebicsMessage.customerId);
      message.setMetadata("ebics.hostId", ebicsMessage.hostId);

      // Read in the transport user and subscription
      ebicsMessage.ebicsTransportUser = readEbicsTransportUser(message);
      // If no transport user id is given, this falls back to the regular user id and then to the
      // bank's default transport user.
      ebicsMessage.ebicsTransportSubscription = ebicsMessage.ebicsTransportUser.getSubscription(ebicsMessage.getBankParty(), false);

      // Read in the parameters
      ebicsMessage.action = EbicsTools.readAction(message);
      ebicsMessage.orderType = message.getMetadata("ebics.orderType");
      ebicsMessage.orderId = message.getMetadata("ebics.orderID");
      // Either parameter may be null or blank. A blank order type with an id list builds several
      // order numbers, and both blank adds none.
      ebicsMessage.addOrderInfo(ebicsMessage.orderType, ebicsMessage.orderId);

      // Read in the dates, if any
      ebicsMessage.fromDate = EbicsTools.readDate(message.getMetadata("ebics.fromDate"));
      ebicsMessage.toDate = EbicsTools.readDate(message.getMetadata("ebics.toDate"));

      // renewKeys is matched without regard to case, while "send" below is matched exactly. The
      // new values are only read for renewKeys and stay null otherwise.
      if (ebicsMessage.action.equalsIgnoreCase("renewKeys")) {
        // The new protocol version settings
        ebicsMessage.newProtocolVersion = readNewProtocolVersion(message, ebicsMessage.protocolVersion);
        ebicsMessage.newSignatureVersion = readNewSignatureVersion(message, ebicsMessage.signatureVersion);
        ebicsMessage.newAuthCert = readNewAuthCert(message, ebicsMessage.authCert);
        ebicsMessage.newEncrCert = readNewEncrCert(message, ebicsMessage.encrCert);
        ebicsMessage.newSignCert = readNewSignCert(message, ebicsMessage.signCert);
      }

      if (ebicsMessage.getAction().equals("send")) {
        ebicsMessage.signatures = getEbicsSignaturesFromMessage(message);
      }

      // Get custom parameters information for order types like FUL and FDL
      if (ebicsMessage.getOrderNumber("FUL") != null) {
        ebicsMessage.customMetadataMap = getCustomMetadataMap(message, "ebics.FULOrderParam");
      } else if (ebicsMessage.getOrderNumber("FDL") != null) {
        ebicsMessage.customMetadataMap = getCustomMetadataMap(message, "ebics.FDLOrderParam");
      }

      validateEbicsMessage(ebicsMessage);
    } catch (Exception e) {
    	// Every failure, including the date check's IllegalArgumentException, goes to handle(). If
    	// handle() returns rather than throws, the partly filled instance is returned.
    	logger.error("Unexpected error:", e);
      EbicsClientException.handle(e, false);
    }
    return ebicsMessage;
  }
  
  /**
   * Returns a copy of the object for polling. It reuses the user level data,
   * the action, the order type, the dates and the signatures, but not the
   * order numbers, the order id, the transport subscription, the new
   * keys settings or the custom metadata.
   * @return the new object initialized for polling
   */
  private EbicsMessage copyForPolling() {
    // This is a shallow copy. The message, signature list, dates and certificates are shared with
    // the source, while order numbers, the order id, the transport subscription, the new key
    // settings and the custom map start empty.
    EbicsMessage copy = new EbicsMessage();

    // Copy the original values as needed 
    copy.polling = this.polling;
    copy.message = this.message;
    copy.ebicsSubscription = this.ebicsSubscription;
    copy.customerParty = this.customerParty;
    copy.bankParty = this.bankParty;
    copy.ebicsUser = this.ebicsUser;
    copy.ebicsTransportUser = this.ebicsTransportUser;
    copy.customerId = this.customerId;
    copy.hostId = this.hostId;
    copy.bankURL = this.bankURL;
    copy.protocolVersion = this.protocolVersion;
    copy.signatureVersion = this.signatureVersion;
    copy.authCert = this.authCert;
    copy.encrCert = this.encrCert;
    copy.signCert = this.signCert;
    copy.action = this.action;
    copy.orderType = this.orderType;
    copy.fromDate = this.fromDate;
    copy.toDate = this.toDate;
    
    copy.signatures = this.signatures;
    copy.businessProtocol = this.businessProtocol;

    return copy;
  }

  /**
   * Validates the EBICS message instance. Throws an exception if the
   * user is missing or the from date is after the to date.
   * @param ebicsMessage the instance
   * @throws EbicsClientException 
   */
  private static void validateEbicsMessage(EbicsMessage ebicsMessage) throws EbicsClientException {
    if( ebicsMessage.getEbicsUser() == null) {
      throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.USER_IS_REQUIRED);
   }
    // Equal dates pass, since only a strictly later from date is rejected. The check applies only
    // when both dates are set.
    if (ebicsMessage.isDateRangeSet() && ebicsMessage.fromDate.after(ebicsMessage.toDate)) {
      throw new IllegalArgumentException("ebics.fromDate should be before ebics.toDate");
    }
  }

  /**
   * Reads EBICS signatures from the message
   * @param message message containing signatures
   * @return List of EBICS signatures
   * @throws EbicsClientException 
   */  
  private static List<EbicsSignature> getEbicsSignaturesFromMessage(Message message) throws EbicsClientException {
    try {
      List<EbicsSignature> signatures = new ArrayList<EbicsSignature>();

      String transportUserId = message.getMetadata("ebics.user.transport.userId");
      String singleSignerUserId = message.getMetadata("ebics.user.singleSignature.userId");
      String firstSignerUserId = message.getMetadata("ebics.user.firstSignature.userId");
      
      // Signatures are listed in a fixed order: the transport signature first, then either a
      // single signature or a first and second pair. A single signer wins over a first signer when
      // both are present.
      if (transportUserId != null) {
        signatures.add( new EbicsSignature(
            transportUserId, 
            Base64.decode(message.getMetadata("ebics.user.transportSignature.signature")),
            message.getMetadata("ebics.user.transportSignature.version")
           ));
      }
      if (singleSignerUserId != null) {
        signatures.add( new EbicsSignature(singleSignerUserId, 
            Base64.decode(message.getMetadata("ebics.user.singleSignature.signature")),
            message.getMetadata("ebics.user.singleSignature.version")
           ));
      } else if  (firstSignerUserId != null) {
        signatures.add( new EbicsSignature(firstSignerUserId, 
            Base64.decode(message.getMetadata("ebics.user.firstSignature.signature")),
            message.getMetadata("ebics.user.firstSignature.version")
           ));
        // A second signature is always added after a first one, whether or not its metadata is
        // present.
        signatures.add( new EbicsSignature(
            message.getMetadata("ebics.user.secondSignature.userId"), 
            Base64.decode(message.getMetadata("ebics.user.secondSignature.signature")),
            message.getMetadata("ebics.user.secondSignature.version")
           ));
      }
      return signatures;
      
    } catch  (Exception e) {
      throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.EBICS_SIGNATURE_EXCEPTION, e);
    }
  }

  /*
   * Read custom parameter information for specific orders
   */
  private static Map<String, String> getCustomMetadataMap(Message message, String metadataKey) {
    final Map<String, String> customMetadataMap = new HashMap<String, String>();

    final Map<String, Metadata> messageCustomDataMap = message.getCustomDataMap();
    for (final Map.Entry<String, Metadata> stringMetadataEntry : messageCustomDataMap.entrySet()) {
      // This is a plain prefix match with no check of the separator, so any custom data key that
      // starts with the prefix is collected. The stored name comes from the Metadata itself, not
      // from the map key.
      if (stringMetadataEntry.getKey().startsWith(metadataKey)) {
        final Metadata metadata = stringMetadataEntry.getValue();
        // The key is the metadata prefix plus one separator character. For the prefix
        // "ebics.FULOrderParam" (19 characters), "ebics.FULOrderParam.TEST" yields "TEST" from
        // index 20 on.
        if (metadata.getName().length() > metadataKey.length() +1) {
          customMetadataMap.put(metadata.getName().substring(metadataKey.length() + 1, metadata.getName().length()), metadata.getValue());
        } else {
          // A name that is just the prefix, or the prefix plus one character, is stored under the
          // full prefix.
          customMetadataMap.put(metadataKey, metadata.getValue());
        }
      }
    }
    
    // Setup order parameters (i.e. TEST or EBCDIC)
    final Ebics ebicsBp = readEbicsProtocol(message);
    final String testSpecificMetadataName = "TEST";
    final String ebcdicSpecificMetadataName = "EBCDIC";   
    // Protocol-level test mode and EBCDIC only fill in a default. A value set explicitly in custom
    // data, even "false", is kept.
    if (!customMetadataMap.containsKey(testSpecificMetadataName) && ebicsBp.isTestMode()) {
      customMetadataMap.put(testSpecificMetadataName, "true");      
    }
    if (!customMetadataMap.containsKey(ebcdicSpecificMetadataName) && ebicsBp.isEbcdicFormat()) {
      customMetadataMap.put(ebcdicSpecificMetadataName, "true");      
    }
    return customMetadataMap; 
  }
   
  /**
   * Reads EBICS user from the message
   * @param message the message
   * @return the EBICS user
   * @throws EbicsUserException when the user is unknown
   */
  private static EbicsUser readEbicsUser(Message message) throws EbicsUserException {
    EbicsUser ebicsUser = null;
    // The regular user id wins over the transport user id here. readEbicsTransportUser uses the
    // opposite order, and both fall back to the bank's default transport user.
    String userId = message.getMetadata("ebics.user.userId");
    if (userId == null) {
      userId = message.getMetadata("ebics.user.transport.userId");
    }
    if (userId != null) {
      ebicsUser = new EbicsUserManager((LocalParty)message.getSenderParty()).getEbicsUser(userId);
    } else {
      ebicsUser = new EbicsUserManager((LocalParty)message.getSenderParty()).getDefaultEbicsTransportUserForBank(message.getReceiverParty());
    }
    if (ebicsUser == null) {
       throw new EbicsUserException("EBICS_USER_UNKNOWN", "error.ebicsUser.unknownUser");
     }
    return ebicsUser;
  }
 
  /**
   * Reads EBICS Transport user from the message
   * @param message the message
   * @return the EBICS transport user
   * @throws EbicsUserException when the user is unknown
   */
  private static EbicsUser readEbicsTransportUser(Message message) throws EbicsUserException {
    EbicsUser ebicsUser = null;
    String userId = message.getMetadata("ebics.user.transport.userId");
    if (userId == null) {
      userId = message.getMetadata("ebics.user.userId");
   }
    if (userId != null) {
      ebicsUser = new EbicsUserManager((LocalParty)message.getSenderParty()).getEbicsUser(userId);
    } else {
      ebicsUser = new EbicsUserManager((LocalParty)message.getSenderParty()).getDefaultEbicsTransportUserForBank(message.getReceiverParty());
    }
    if (ebicsUser == null) {
       throw new EbicsUserException("EBICS_USER_UNKNOWN", "error.ebicsUser.unknownUser");
    }   
    return ebicsUser;
  }

  /**
   * Reads the current EBICS protocol version from the subscription
   * @param ebicsSubscription the EBICS subscription
   * @return the protocol version
   */
  private static ProtocolVersion readProtocolVersion(EbicsSubscription ebicsSubscription) {
    // The subscription's protocol subversion enum name is used as the version key.
    return ProtocolVersion.getInstance(ebicsSubscription.getProtocolSubversion().name());
    
  }

  /**
   * Reads the signature version from the subscription
   * @param ebicsSubscription the EBICS subscription
   * @return the signature version
   * @throws SAXException 
   */
  private static SignatureVersion readSignatureVersion(EbicsSubscription ebicsSubscription) throws SAXException {
    return new SignatureVersion(ebicsSubscription.getSignatureVersion().name());
  }

  /**
   * Reads in the new EBICS protocol version
   * @param message the message
   * @param protocolVersion the existing protocol version
   * @return the new protocol version
   */
  private static ProtocolVersion readNewProtocolVersion(Message message, ProtocolVersion protocolVersion) {
    String version = message.getMetadata("ebics.protocolVersion");
    // A null, empty or blank value keeps the current version, so the "new" value equals the
    // current one when nothing is supplied.
    return StringUtil.isNullEmptyOrBlank(version) ? protocolVersion : ProtocolVersion.getInstance(message.getMetadata("ebics.protocolVersion"));
  }

  /**
   * Reads in the new EBICS signature version
   * @param message the message
   * @param signatureVersion the existing signature version
   * @return the new signature version
   * @throws SAXException
   */
  private static SignatureVersion readNewSignatureVersion(Message message, SignatureVersion signatureVersion) throws SAXException {
    String version = message.getMetadata("ebics.signatureVersion");
    return StringUtil.isNullEmptyOrBlank(version) ? signatureVersion : new SignatureVersion(version);
  }

  /**
   * Reads in the authentication certificate of the subscription
   * @param ebicsSubscription the EBICS subscription
   * @return the certificate
   * @throws CertificateManagementException 
   */
  private static PersonalX509Certificate readAuthCert(EbicsSubscription ebicsSubscription) throws CertificateManagementException {
    return PersonalX509Certificate.getInstance(ebicsSubscription.getAuthCertId());
  }

  /**
   * Reads in the encryption certificate of the subscription
   * @param ebicsSubscription the EBICS subscription
   * @return the certificate
   * @throws CertificateManagementException 
   */
  private static PersonalX509Certificate readEncrCert(EbicsSubscription ebicsSubscription) throws CertificateManagementException {
    return PersonalX509Certificate.getInstance(ebicsSubscription.getEncrCertId());
  }

  /**
   * Reads in the signature certificate of the subscription
   * @param ebicsSubscription the EBICS subscription
   * @return the certificate
   * @throws CertificateManagementException 
   */
  private static ManagedX509Certificate readSignCert(EbicsSubscription ebicsSubscription) throws CertificateManagementException {
    return ManagedX509Certificate.getInstance(ebicsSubscription.getPersCertId());
  }

  /**
   * Reads in the new authentication certificate
   * @param message the message
   * @param certificate the original certificate
   * @return the new certificate
   * @throws CertificateManagementException 
   */
    private static PersonalX509Certificate readNewAuthCert(Message message,
                                                        PersonalX509Certificate certificate) throws CertificateManagementException {
      String certId = message.getMetadata("ebics.authenticationCertId");
    // A blank certificate id keeps the current certificate. Otherwise the id string is resolved
    // through the certificate manager.
    return StringUtil.isNullEmptyOrBlank(certId) ? certificate : PersonalX509Certificate.getInstance(CertificateId.getInstance(certId));
  }

  /**
   * Reads in the new encryption certificate
   * @param message the message
   * @param certificate the original certificate
   * @return the new certificate
   * @throws CertificateManagementException 
   */
  private static PersonalX509Certificate readNewEncrCert(Message message,
                                                        PersonalX509Certificate certificate) throws CertificateManagementException {
    String certId = message.getMetadata("ebics.encryptionCertId");
    return StringUtil.isNullEmptyOrBlank(certId) ? certificate : PersonalX509Certificate.getInstance(CertificateId.getInstance(certId));
  }

  /**
   * Reads in the new signature certificate
   * @param message the message
   * @param certificate the original certificate
   * @return the new certificate
   * @throws CertificateManagementException 
   */
  private static ManagedX509Certificate readNewSignCert(Message message,
                                                     ManagedX509Certificate certificate) throws CertificateManagementException {
    String certId = message.getMetadata("ebics.signatureCertId");
    return StringUtil.isNullEmptyOrBlank(certId) ? certificate : ManagedX509Certificate.getInstance(CertificateId.getInstance(certId));
  }

  /**
   * Reads the customer id from the message, falling back to the subscription,
   * the collaboration sender and the sender routing id.
   * @param message the message
   * @param ebicsSubscription the EBICS subscription
   * @return the customer id
   */
  private static String readCustomerId(Message message, EbicsSubscription ebicsSubscription){
    // The metadata value wins over the subscription. Then come the collaboration sender id and
    // finally the sender routing id, each used only while the result is still blank.
    String customerId = message.getMetadata("ebics.customerId");

    if (StringUtil.isNullEmptyOrBlank(customerId)) {
      customerId = ebicsSubscription.getCustomerId();
    }

    // Use the customer party id instead when needed
    if (StringUtil.isNullEmptyOrBlank(customerId)) {
      customerId = message.getBinaryCollaboration().getSender().getId();
    }

    if (StringUtil.isNullEmptyOrBlank(customerId)) {
      customerId = message.getSenderRoutingId().getId();
    }

    return customerId;
  }

  /**
   * Reads the host id from the message, falling back to the subscription,
   * the collaboration receiver and the receiver routing id.
   * @param message the message
   * @param ebicsSubscription the EBICS subscription
   * @return the host id
   */
  private static String readHostId(Message message, EbicsSubscription ebicsSubscription){
    // The fallback order mirrors readCustomerId, using the collaboration receiver and the receiver
    // routing id.
    String hostId = message.getMetadata("ebics.hostId");
    if (StringUtil.isNullEmptyOrBlank(hostId)) {
      hostId = ebicsSubscription.getHostId();
    }

    // Use the bank party id instead, when needed
    if (StringUtil.isNullEmptyOrBlank(hostId)) {
      hostId = message.getBinaryCollaboration().getReceiver().getId();
    }
    if(StringUtil.isNullEmptyOrBlank(hostId)) {
      hostId = message.getReceiverRoutingId().getId();
    }

    return hostId;
  }
  
  /**
   * Reads the message business protocol instance taking into consideration 
   * the collaboration instance 
   * @param message the message
   * @return the protocol instance
   */
  private static Ebics readEbicsProtocol(Message message) {
    // The collaboration's protocol is preferred over the receiver's default. Either one must be an
    // Ebics instance, or the cast throws.
    return message.getBinaryCollaboration() != null ? (Ebics)message.getBinaryCollaboration().getBusinessProtocol() : 
      (Ebics)message.getReceiverParty().getDefaultBusinessProtocol();
  }
  
  /**
   * Gets the order number for the given order type 
   * @param orderType the 3-letters/digits order type
   * @return the order number instance or null if not available for the current
   * instance
   */
  public EbicsOrderNumber getOrderNumber(String orderType) {
    // Throws if the type is null or shorter than three characters. Only the first three characters
    // are compared, so "FULxyz" matches a "FUL" entry.
    String shortOrderType = orderType.substring(0, 3);
    for (EbicsOrderNumber orderNumber : orderNumbers) {
      if (orderNumber.getShortOrderType().equals(shortOrderType)) {
        return orderNumber;
      }
    }
    return null;
  }  
  
  /**
   * Checks if the object includes only one order/transaction type setup 
   * (main or technical transport order type) and returns it
   * @return the order number if available
   * @throws EbicsClientException when there is not exactly one order type
   */
  public EbicsOrderNumber getUniqueOrderNumber() throws EbicsClientException {
    // Exactly one entry is required, and it may be the technical transport order type. Zero or
    // several entries throw.
    if (isUniqueOrderNumber()) {
      return orderNumbers.get(0);
    }
    throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.EBICS_ORDER_TYPE_NOT_UNIQUE);
  }  
  
  /**
   * Returns true when the object has only one order/transaction type
   * including the technical transport order type.
   * @return true when the object has only one order/transaction or technical 
   * transport order type setup  
   */
  private boolean isUniqueOrderNumber() {
    return (orderNumbers.size() == 1);
  }  
  
  /**
   * Adds the main order type and optionally a corresponding overriding order id
   * to the message instance. Those values can be defined either as custom data 
   * or by the calling EBICS client code. For example, with no order type, the
   * "VEU:1000" form can be passed as the orderId parameter to get a "VEU" "1000"
   * instance of the EbicsOrderNumber class. 
   * @param orderType the EBICS order type
   * @param orderId the overriding order id value or null if the transport initiates 
   * the order.
   * @throws EbicsClientException 
   */
  public void addOrderInfo(String orderType, String orderId) throws EbicsClientException {
    if (StringUtil.isNullEmptyOrBlank(orderType)) {
      // No order type override so use the order id list ("type:id" pairs separated by commas)
      // to support multiple override values for multiple different underlying business
      // orders (e.g. VEU,VEH,HVD)
      if (StringUtil.isNullEmptyOrBlank(orderId)) {
        // Nothing to do here
        return;
      }

      // With no order type, the order id is read as a comma-separated list of "type:id" pairs,
      // each added through a recursive call. For example, "VEU:1000,VEH:2000" adds VEU with 1000
      // and VEH with 2000. Pairs are not trimmed, so only bare commas separate them.
      final String[] orderPairs = orderId.split(",");
      for (final String orderPair : orderPairs) {
        int delimPos = orderPair.indexOf(':');
        // Every pair needs a colon. A pair with an empty type such as ":1000" also fails, because
        // the recursive call reads "1000" as a list with no colon.
        if (delimPos < 0) {
          throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.EBICS_INVALID_ORDERID_OVERRIDE_LIST);
        }
        // Only the first colon splits the pair, so any later colons stay in the id. That id must
        // then pass the 4-character rule.
        addOrderInfo(orderPair.substring(0, delimPos), orderPair.substring(delimPos + 1));
      }
    } else if (!StringUtil.isNullEmptyOrBlank(orderId) && (orderId.length() != 4)) {
      // If specified restrict the order id override to 4 characters,
      // it allows to warn clients about potential issues before sending unacceptable order id
      throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.EBICS_INVALID_ORDERID_OVERRIDE_LIST);
    } else {
      // Set/override the order id  
      EbicsOrderNumber orderNumber = getOrderNumber(orderType);
      // Order numbers are matched on their first three characters, so adding the same type twice
      // reuses and overrides one entry. The number is built from customerId and hostId, so both
      // must be read before this method runs.
      if (orderNumber == null) {
        orderNumber = new EbicsOrderNumber(customerId, hostId, orderType);
        orderNumbers.add(orderNumber);
      }
      // A null orderId is passed through as well, as when polling adds the type with no override.
      orderNumber.overrideValue(orderId);
    }
  }  
 
  /**
   * Returns the comma-separated list of order types and the matching order 
   * numbers (when set) using the "type:number" format. When a unique order
   * type and corresponding order number are defined in the transaction the 
   * code returns just the order number, unless the debug display
   * option is set to true.
   * @param debugDisplay issue a full list of type:number pairs, including
   * the ones without a number, even for a single order type in the object instance.
   * @return the list of order types and the matching order numbers or null
   * if not set 
   * @throws EbicsClientException 
   */
  public String getOrderNumberList(boolean debugDisplay) throws EbicsClientException {
    // A single order number returns its bare value, which may be null, unless debugDisplay is set.
    if (isUniqueOrderNumber() && !debugDisplay) {
      // Return the order id directly, but only if set ...
      return getUniqueOrderNumber().getValue();
  }
    
    StringBuilder list = new StringBuilder();
    String sep = "";
    for (EbicsOrderNumber orderNumber : orderNumbers) {
      // Entries without a value are skipped unless debugging, which prints them as "type:null".
      // For example, debug output could read "VEU:1000, VEH:null".
      if (debugDisplay || orderNumber.getValue() != null) {
        list.append(sep).append(orderNumber.getShortOrderType()).append(':').append(orderNumber.getValue());
        if (sep.isEmpty()) {
          sep = ", ";
        }
      }
    }
    // With no order numbers this returns an empty string.
    return list.toString();
  }  
}
