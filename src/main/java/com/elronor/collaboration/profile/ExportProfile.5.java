package com.elronor.collaboration.profile;
import com.elronor.cachet.administration.Group;
import com.elronor.cachet.administration.Preference;
import com.elronor.cachet.administration.User;
import com.elronor.cachet.security.session.SessionManager;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.BusinessProtocolId;
import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.common.security.AdministrationResult;
import com.elronor.common.security.CycloneApp;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.webservices.collaboration.as4.AS4;
import com.elronor.webservices.collaboration.ws.Webservices;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Base for profile exporters. It builds transport and business-protocol elements under
 * organizationProfileElement, with subclasses supplying the protocols.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ExportProfile {

   private static final Logger logger = Logger.getLogger(ExportProfile.class);
   protected Party party;
   protected Element organizationProfileElement;
   protected ImportExportDetails details = new ImportExportDetails();
   protected ProfileIoUtil util;
   /**
    * Maps protocol type to its element within one transports build. It is replaced at the start of
    * every build.
    */
   protected Map<String, Element> uniqueProtocolElements;
   protected boolean isCommunityExport;
   /**
    * if we are exporting profiles that have the WebTrader selected in the community but the WebTrader is not a
    * HostedParty, we will still export the WebTrader exchange points and BusinessProtocols.
    */
   protected boolean exportWebTraderAsNonHostedParty;

   /**
    * Both trading and integration protocols are exported unless a caller turns one off.
    */
   protected boolean integration = true;
   protected boolean trading = true;
   /**
    * Selects consumer rather than producer exchange points for integration export.
    */
   protected boolean isIntegrationPickup;

   /**
    * Builds the user account element for a WebTrader user: contacts, enabled and password-reset
    * flags, groups and date/time preferences. Each contact child and each preference is written
    * only when its value is non-blank.
    */
   private Element buildWebTraderUser(User user, boolean isDefaultContact) {
      String userid = user.getUserId();
      Element userAcctElement = util.createCopElement(ProfileConstant.USER_ACCT);
      if (isDefaultContact) {
         userAcctElement.addAttribute(ProfileConstant.DEFAULT_CONTACT.getValue(), ProfileConstant.TRUE.getValue());
      }
      userAcctElement.add(util.createCopElement(ProfileConstant.NAME, user.getName()));
      userAcctElement.add(util.createCopElement(ProfileConstant.USERID, userid));
      // The password is written in its string form.
      userAcctElement.add(util.createCopElement(ProfileConstant.PASSWORD, user.getPassword().toString()));

      Element contact1El = util.createCopElement(ProfileConstant.CONTACT1);
      if (isNotBlank(getUserPreference(userid, "contact.1.name"))) {
         contact1El.add(
            util.createCopElement(ProfileConstant.PERSON_NAME, getUserPreference(userid, "contact.1.name")));
      }
      if (isNotBlank(user.getEmail())) {
         Element emailEl = util.createCopElement(ProfileConstant.EMAIL, user.getEmail());
         // The alert setting is attached as an attribute on the email element, so it is only
         // exported when an email exists.
         if (isNotBlank(getUserPreference(userid, "webtrader.sendEmailAlerts"))) {
            emailEl.addAttribute(ProfileConstant.EMAIL_TYPE_NOTIFY.getValue(), getUserPreference(userid, "webtrader.sendEmailAlerts"));
         }
         contact1El.add(emailEl);
      }
      if (isNotBlank(getUserPreference(userid, "contact.1.phone"))) {
         contact1El.add(util.createCopElement(ProfileConstant.PHONE, getUserPreference(userid, "contact.1.phone")));
      }
      if (isNotBlank(getUserPreference(userid, "contact.1.comment"))) {
         contact1El.add(util.createCopElement(ProfileConstant.NOTES, getUserPreference(userid, "contact.1.comment")));
      }
      // Enabled is the inverse of the session manager's disabled state for this user id.
      contact1El.add(util.createCopElement(ProfileConstant.ENABLED_ELEMENT, !SessionManager.isDisabled(userid)));
      contact1El.add(util.createCopElement(ProfileConstant.FORCE_PASSWORD_CHANGE, user.isResetPasswordOnNextLogin()));
      userAcctElement.add(contact1El);

      Element contact2El = util.createCopElement(ProfileConstant.CONTACT2);
      if (isNotBlank(getUserPreference(userid, "contact.2.name"))) {
         contact2El.add(
            util.createCopElement(ProfileConstant.PERSON_NAME, getUserPreference(userid, "contact.2.name")));
      }
      // The secondary email comes from preferences, while the primary email comes from the user
      // object.
      if (isNotBlank(getUserPreference(userid, "contact.2.email"))) {
         contact2El.add(util.createCopElement(ProfileConstant.EMAIL, getUserPreference(userid, "contact.2.email")));
      }
      if (isNotBlank(getUserPreference(userid, "contact.2.phone"))) {
         contact2El.add(util.createCopElement(ProfileConstant.PHONE, getUserPreference(userid, "contact.2.phone")));
      }
      if (isNotBlank(getUserPreference(userid, "contact.2.comment"))) {
         contact2El.add(util.createCopElement(ProfileConstant.NOTES, getUserPreference(userid, "contact.2.comment")));
      }
      userAcctElement.add(contact2El);

      // export the groups for this user
      Collection<Group> userGroups = user.getGroups();

      if (userGroups != null) {
         // Created lazily, so a user with no non-null groups gets no GROUPS element.
         Element userGroupsElement = null;

         for (Group userGroup : userGroups) {
            if (userGroup != null) {
               Element groupElement = util.createCopElement(ProfileConstant.GROUP, userGroup.getName());
               if (userGroupsElement == null) {
                  userGroupsElement = util.createCopElement(ProfileConstant.GROUPS);
               }
               userGroupsElement.add(groupElement);
            }
         }
         if (userGroupsElement != null) {
            // now add the groups element to the parent element
            userAcctElement.add(userGroupsElement);
         }
      }

      // get the user element preferences that we can export
      Element dateTimeEl = util.createCopElement(ProfileConstant.DATE_TIME);
      if (isNotBlank(getUserPreference(userid, "user.timezone.preference"))) {
         dateTimeEl.add(util.createCopElement(ProfileConstant.TIMEZONE_PREF, getUserPreference(userid, "user.timezone.preference")));
      }
      if (isNotBlank(getUserPreference(userid, "user.timezone.preference.custom"))) {
         dateTimeEl.add(util.createCopElement(ProfileConstant.TIMEZONE_PREF_CUSTOM, getUserPreference(userid, "user.timezone.preference.custom")));
      }
      if (isNotBlank(getUserPreference(userid, "user.dateTimeFormat.preference"))) {
         dateTimeEl.add(util.createCopElement(ProfileConstant.DATETIMEFORMAT, getUserPreference(userid, "user.dateTimeFormat.preference")));
      }
      if (isNotBlank(getUserPreference(userid, "user.dateTimeFormat.preference.example"))) {
         dateTimeEl.add(util.createCopElement(ProfileConstant.DATETIMEFORMAT_EXAMPLE, getUserPreference(userid, "user.dateTimeFormat.preference.example")));
      }
      if (isNotBlank(getUserPreference(userid, "user.dateTimeFormat.preference.pattern"))) {
         dateTimeEl.add(util.createCopElement(ProfileConstant.DATETIMEFORMAT_PATTERN, getUserPreference(userid, "user.dateTimeFormat.preference.pattern")));
      }
      if (isNotBlank(getUserPreference(userid, "user.dateTimeFormat.preference.restrictions"))) {
         dateTimeEl.add(util.createCopElement(ProfileConstant.DATETIMEFORMAT_RESTRICTIONS, getUserPreference(userid, "user.dateTimeFormat.preference.restrictions")));
      }
      // if anything was added, then add the date/time element as a child.
      if (dateTimeEl.hasContent()) {
         userAcctElement.add(dateTimeEl);
      }
      return userAcctElement;
   }

   /**
    * Reads a preference from the "ui" set of the internal user manager. A missing preference
    * yields null, which the isNotBlank checks treat as absent.
    */
   private String getUserPreference(String userId, String prefName) {
      AdministrationResult ar = ProviderRegistry.getInternalUserManager(CycloneApp.getInstance().getCookie(null, null))
         .getUserPreference(userId, "ui", prefName);

      if (ar.isError()) {
         logger
            .error("error retrieving user preferences (contact & alt contact info).", (Throwable) ar.getResult());
      }

      // A null result means the preference is not set.
      Preference pref = (Preference) ar.getResult();
      if (pref == null) {
         return null;
      } else {
         return pref.getValue();
      }
   }

   protected void buildIntegrationTransportsAndBusinessProtocols() {
      Element transportsElement = util.createCopElement(ProfileConstant.TRANSPORTS);

      // A fresh map per build, so protocol elements looked up here never carry over from an
      // earlier build.
      uniqueProtocolElements = new HashMap<>();
      try {
         int seqNum = 1;
         Collection<ExchangePoint> exchangePoints = getIntegrationExchangePoints();
         for (ExchangePoint ep : exchangePoints) {
            // Returns null when the exchange point produces no transport, and then nothing is
            // added for it.
            Element transportElement = buildTransportElement(ep, seqNum, true);
            if (transportElement != null) {
               String protocolType = getIntegrationProtocolType(ep);
               Element bpElement = getIntegrationBPElement(protocolType, ep, seqNum);

               // Integration transports are never flagged as first.
               addTransport(transportsElement, transportElement, false, bpElement, protocolType);
               handleMessageAttributes(ep, transportElement);
            }
            // The counter advances even when no transport element was built, so sequence numbers
            // match the exchange point's position in the collection.
            seqNum++;
         }
      } catch (ExchangePointManagerException e) {
         // A failure while reading exchange points ends the loop, but transports built before the
         // failure are still attached below.
         logger.warn("Error retrieving integration consumer BusinessProtocols: " + e.getMessage(), e);
      }
      // The integration export adds the transports element only when it is non-empty. The trading
      // export below adds it unconditionally.
      if (transportsElement.hasContent()) {
         organizationProfileElement.add(transportsElement);
      }
   }

   private Collection<ExchangePoint> getIntegrationExchangePoints() throws ExchangePointManagerException {
      // Pickup exports consumer exchange points, otherwise producer exchange points.
      return isIntegrationPickup ? ExchangePointManager.getInstance().getIntegrationConsumerExchangePoints()
         : ExchangePointManager.getInstance().getIntegrationProducerExchangePoints();
   }

   private String getIntegrationProtocolType(ExchangePoint ep) {
      // For pickup, the type comes from the consumption properties. Otherwise it comes from the
      // protocol bound to the exchange point.
      return isIntegrationPickup ? ep.getConsumptionProps().getBusinessProtocolType()
         : BusinessProtocol.getInstance(ep).getType();
   }


   private Element getIntegrationBPElement(String protocolType, ExchangePoint ep, int seqNum) {
      // A blank protocol type yields a null protocol element, and the transport is still added
      // without one.
      if (isBlank(protocolType)) {
         return null;
      }
      Element bpElement = uniqueProtocolElements.get(protocolType);
      if (bpElement == null) {
         // Webservices-type and EBICS elements read settings from the protocol instance, so only
         // they get one. All other types are built from the type name alone, with a null protocol.
         if (isWebservicesProtocolType(protocolType) || "EBICS".equals(protocolType)) {
            bpElement = buildBusinessProtocolElement(BusinessProtocol.getInstance(ep), seqNum, protocolType);
         } else {
            bpElement = buildBusinessProtocolElement(null, seqNum, protocolType);
         }
      }
      return bpElement;
   }

   protected void buildTransportsAndBusinessProtocols() {
      // Export runs only when there is no party, the party is not sponsored, or the WebTrader
      // override is set, and only if at least one of trading or integration is enabled.
      if ((party == null || !party.isSponsored() || exportWebTraderAsNonHostedParty) && (trading || integration)) {
         if (logger.isDebugEnabled()) {
            logger.debug("Exporting transport elements.");
         }

         BusinessProtocol businessProtocol;
         ExchangePoint exchangePoint;
         Element transportsElement = util.createCopElement(ProfileConstant.TRANSPORTS);

         // A fresh map per build, so lookups start empty for this export.
         uniqueProtocolElements = new HashMap<>();
         Collection<BusinessProtocol> businessProtocols = getBusinessProtocols();
         int seqNum = 1;
         for (Iterator<BusinessProtocol> it = businessProtocols.iterator(); it.hasNext(); ) {
            businessProtocol = it.next();
            // For a local party, the email protocol is left out unless this is a community export.
            if (ProfileConstant.EMAIL.getValue().equals(businessProtocol.getType()) && party.isLocal() && !isCommunityExport) {
               if (logger.isDebugEnabled()) {
                  logger
                     .debug("Email business protocol will not be exported to partner profile because it is only used for trading with email clients such as Outlook");
               }
            } else if (((businessProtocol.isIntegration() && integration) || (!businessProtocol.isIntegration() && trading))) {
               Element bpElement = uniqueProtocolElements.get(businessProtocol.getType());
               if (bpElement == null) {
                  bpElement = buildBusinessProtocolElement(businessProtocol, seqNum, null);
               }
               exchangePoint = businessProtocol.getExchangePoint();
               Element transportElement = buildTransportElement(exchangePoint, seqNum, true);

               // Add delivery settings
               if (transportElement != null) {
                  // Only PeSIT integration exchange points get delivery settings. The transport
                  // type check makes the cast below valid.
                  if (exchangePoint.getTransportType().equals(PesitExchangePoint.TRANSPORT_TYPE)
                     && exchangePoint.isIntegration()) {
                     PesitExchangePoint pesitExchangePoint = (PesitExchangePoint) exchangePoint;
                     addPesitIntegrationDeliverySettings(transportElement, pesitExchangePoint);
                  }
                  // The flag is true only when this protocol is first in the list. If the first
                  // one was skipped, no transport receives it.
                  addTransport(transportsElement, transportElement, seqNum == 1, bpElement,
                     businessProtocol.getType());
                  handleMessageAttributes(exchangePoint, transportElement);
               }
            }
            // Increment for each businessProtocol, even if it isn't exported.
            seqNum++;
         }
         organizationProfileElement.add(transportsElement);
      }
   }

   protected void buildTransportAndBusinessProtocol(String transportId, String bizId) {
      if ((party == null || !party.isSponsored() || exportWebTraderAsNonHostedParty) && (trading || integration)) {
         if (logger.isDebugEnabled()) {
            logger.debug("Exporting transport elements.");
         }

         BusinessProtocol businessProtocol;
         ExchangePoint exchangePoint;
         Element transportsElement = util.createCopElement(ProfileConstant.TRANSPORTS);

         // A fresh map per build, so lookups start empty for this export.
         uniqueProtocolElements = new HashMap<>();
         BusinessProtocolId businessProtocolId = new BusinessProtocolId(bizId);

         // This requires the party to be a LocalParty, and the id must name one of its public
         // protocols.
         businessProtocol = ((LocalParty) party).getPublicBusinessProtocol(businessProtocolId);

         int seqNum = 1;

         // This check only logs. The email protocol is still exported below if the
         // trading/integration filter allows it.
         if (logger.isDebugEnabled() && ProfileConstant.EMAIL.getValue().equals(businessProtocol.getType()) && party.isLocal() && !isCommunityExport) {
      logger
         .debug("Email business protocol will not be exported to partner profile because it is only used for trading with email clients such as Outlook");
         }
         if (((businessProtocol.isIntegration() && integration) || (!businessProtocol.isIntegration() && trading))) {
            Element bpElement = uniqueProtocolElements.get(businessProtocol.getType());
            if (bpElement == null) {
               bpElement = buildBusinessProtocolElement(businessProtocol, seqNum, null);
            }
            exchangePoint = businessProtocol.getExchangePoint();
            Element transportElement = buildTransportElement(exchangePoint, seqNum, true);

            if (transportElement != null) {
               // With a single protocol there is only one transport, so it is always flagged as
               // first.
               addTransport(transportsElement, transportElement, true, bpElement, businessProtocol.getType());
               handleMessageAttributes(exchangePoint, transportElement);
            }
         }
         organizationProfileElement.add(transportsElement);
      }
   }

   /**
    * The protocols to consider for the trading and integration export. List order decides the
    * sequence numbers.
    */
   protected abstract Collection<BusinessProtocol> getBusinessProtocols();

   private Element buildBusinessProtocolElement(BusinessProtocol businessProtocol, int seqNum, String protocolType) {
      Element bpElement;
      String protocol;
      String standard = null;

      // An explicit protocolType takes precedence. When it is null, businessProtocol must be
      // non-null, because the type is read from it.
      protocol = protocolType == null ? businessProtocol.getType() : protocolType;

      if (protocol.equalsIgnoreCase("AS1")) {
         bpElement = util.createCopElement(ProfileConstant.AS1_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("AS2")) {
         bpElement = util.createCopElement(ProfileConstant.AS2_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("AS3")) {
         bpElement = util.createCopElement(ProfileConstant.AS3_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("AS4")) {
         bpElement = util.createCopElement(ProfileConstant.AS4_PROTOCOL);
         // The cast requires the protocol instance to be an AS4 object.
         addAS4SubElements((AS4) businessProtocol, bpElement);
      } else if (protocol.equalsIgnoreCase("Email")) {
         bpElement = util.createCopElement(ProfileConstant.EMAIL_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("ebXML")) {
         bpElement = util.createCopElement(ProfileConstant.EBXML_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("ebXMLIntermediary")) {
         bpElement = util.createCopElement(ProfileConstant.EBXML_INTERMEDIARY_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("webservices")) {
         bpElement = util.createCopElement(ProfileConstant.WEBSERVICES);
         // The cast requires a Webservices instance.
         addWebserviceSubElements((Webservices) businessProtocol, bpElement);
      } else if (protocol.equalsIgnoreCase("RosettaNet_1_1")) {
         bpElement = util.createCopElement(ProfileConstant.ROSETTANET_PROTOCOL);
         standard = ProfileConstant.RosettaNet_1_1_STANDARD.getValue();
      } else if (protocol.equalsIgnoreCase("RosettaNet_2_0")) {
         bpElement = util.createCopElement(ProfileConstant.ROSETTANET_PROTOCOL);
         standard = ProfileConstant.RosettaNet_2_0_STANDARD.getValue();
      } else if (protocol.equalsIgnoreCase("RAW")) {
         bpElement = util.createCopElement(ProfileConstant.RAW_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("Oftp_1_3")) {
         bpElement = util.createCopElement(ProfileConstant.OFTP_PROTOCOL);
         standard = ProfileConstant.OFTP_1_3_STANDARD.getValue();
      } else if (protocol.equalsIgnoreCase("Oftp2") || protocol.equalsIgnoreCase("Oftp_2_0")) {
         bpElement = util.createCopElement(ProfileConstant.OFTP_PROTOCOL);
         standard = ProfileConstant.OFTP_2_0_STANDARD.getValue();
      } else if ( protocol.equalsIgnoreCase("EBICS")) {
         bpElement = util.createCopElement(ProfileConstant.EBICS_PROTOCOL);
         // The cast requires an Ebics instance. The EBICS sub-elements are added before the
         // standard attribute.
         addEbicsSubElements((Ebics) businessProtocol, bpElement);
         standard = ProfileConstant.EBICS_STANDARD.getValue();
      } else if (protocol.equalsIgnoreCase("PeSIT")) {
         bpElement = util.createCopElement(ProfileConstant.PESIT_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("MessageMetadata")) {
         bpElement = util.createCopElement(ProfileConstant.MESSAGE_METADATA_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("X420")) {
         bpElement = util.createCopElement(ProfileConstant.X420_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("X435")) {
         bpElement = util.createCopElement(ProfileConstant.X435_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("PGP")) {
         bpElement = util.createCopElement(ProfileConstant.PGP_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("cXML")) {
         bpElement = util.createCopElement(ProfileConstant.CXML_PROTOCOL);
      } else if (protocol.equalsIgnoreCase("ASx")) {
         // ASx yields no element and, unlike unknown types, records no warning.
         return null;
      } else {
         // Unknown types are reported through the export details rather than thrown, and the
         // caller gets null.
         details.warn("Unable to export unknown business protocol [" + protocol + "], exchange: "
            + (businessProtocol == null ? null : businessProtocol.getExchangePoint()));
         return null;
      }

      String id = null;
      if (businessProtocol != null) {
         id = businessProtocol.getName();
      }
      if (isBlank(id)) {
         id = protocol;
      }
      // Example: a protocol named "PartnerAS2" at position 2 gets id "PartnerAS2_2". A blank or
      // missing name falls back to the protocol type, giving "AS2_2".
      id = id + "_" + seqNum;
      bpElement.addAttribute(ProfileConstant.BUSINESS_PROTOCOL_ID.getValue(), id);
      if (standard != null) {
         bpElement.addAttribute(ProfileConstant.STANDARD.getValue(), standard);
      }
      if (logger.isDebugEnabled()) {
         logger.debug("Business protocol: type=" + protocol + ", id=" + id + ", standard=" + standard);
      }

      return bpElement;
   }

   /**
    * Adds the EBICS settings in a fixed order: version, signature version, test mode, EBCDIC,
    * acknowledgements, PSR order types, PSR receipt.
    */
   private void addEbicsSubElements(Ebics businessProtocol, Element bpElement) {
      bpElement.add(util.createCopElement(ProfileConstant.EBICS_PROTOCOL_VERSION, businessProtocol.getProtocolSubversion()));
      bpElement.add(util.createCopElement(ProfileConstant.EBICS_SIGNATURE_VERSION, businessProtocol.getSignatureVersion()));
      bpElement.add(util.createCopElement(ProfileConstant.EBICS_TEST_MODE, businessProtocol.isTestMode()));
      bpElement.add(util.createCopElement(ProfileConstant.EBICS_EBDIC_FORMAT, businessProtocol.isEbcdicFormat()));
      bpElement.add(util.createCopElement(ProfileConstant.EXPECT_ACKS, businessProtocol.isEnableAcks()));
      bpElement.add(util.createCopElement(ProfileConstant.EBICS_PSR_ORDER_TYPE_LIST, businessProtocol.getPsrOrderTypeList()));
      bpElement.add(util.createCopElement(ProfileConstant.EBICS_PSR_IS_RECEIPT, businessProtocol.isPsrReceipt()));
   }

   private void addWebserviceSubElements(Webservices businessProtocol, Element bpElement) {
      // All webservices details depend on this check. Without it, the element is exported empty.
      if (shouldIncludeProtocolDetailsInExport(businessProtocol.getType())) {
         bpElement.add(util.createCopElement(ProfileConstant.WS_RECEIVE_HANDLER_CONFIG_FILE,
            businessProtocol.getWsddReceiveConfigFile()));
         bpElement.add(util.createCopElement(ProfileConstant.WS_INTEGRATE_BODY, Boolean.toString(businessProtocol
            .shouldIntegrateBody())));
         bpElement.add(util.createCopElement(ProfileConstant.WS_INTEGRATE_ATTACHMENTS, Boolean.toString(businessProtocol
            .shouldIntegrateAttachments())));
         Element parseMetaData = util.createCopElement(ProfileConstant.WS_PARSE_HEADER_METADATA);
         // The attribute shares its name with the element and holds the true/false flag. The
         // XPaths are nested under this element.
         parseMetaData.addAttribute(ProfileConstant.WS_PARSE_HEADER_METADATA.getValue(), Boolean.toString(businessProtocol
            .shouldParseMetadataFromHeader()));
         bpElement.add(parseMetaData);
         // No XPATHS element is written when the list is empty.
         if (!businessProtocol.getHeaderMetadataXPaths().isEmpty()) {
            Element xpathsElement = util.createCopElement(ProfileConstant.XPATHS);
            for (String xpath : businessProtocol.getHeaderMetadataXPaths()) {
               Element xpathElement = util.createCopElement(ProfileConstant.XPATH, xpath);
               xpathsElement.add(xpathElement);
            }
            parseMetaData.add(xpathsElement);
         }
         bpElement.add(util.createCopElement(ProfileConstant.WS_SYNC_RESPONSE_FROM_BACKEND, Boolean.toString(businessProtocol
            .isSyncRespGenInBackend())));
         if (!isBlank(businessProtocol.getWsdlFile())) {
         bpElement.add(util.createCopElement(ProfileConstant.WS_WSDL_FILE, businessProtocol.getWsdlFile()));
         }
         if (!isBlank(businessProtocol.getWsdl2File())) {
            bpElement.add(util.createCopElement(ProfileConstant.WS_WSDL2_FILE, businessProtocol.getWsdl2File()));
         }
         if (businessProtocol.hasDefaultWsbpUser()) {
            // Written as "namespace:name".
            bpElement.add(util.createCopElement(ProfileConstant.WS_DEFAULT_USER, businessProtocol.getDefaultWsbpUser()
               .getNamespace()
               + ":" + businessProtocol.getDefaultWsbpUser().getName()));
         }
      }
   }
}
