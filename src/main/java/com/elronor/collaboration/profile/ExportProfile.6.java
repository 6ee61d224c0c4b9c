package com.elronor.collaboration.profile;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.api.ApiExchangePoint;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsLocalExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpsExchangePoint;
import com.elronor.collaboration.transport.http.AS4PollingExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.collaboration.transport.http.WebDAVExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;
import com.elronor.collaboration.transport.jms.JmsExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsServerExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesSslExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpSharedExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.collaboration.transport.x400.X400SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X420ExchangePoint;
import com.elronor.collaboration.transport.x400.X435ExchangePoint;
import com.elronor.webservices.collaboration.as4.AS4;
import com.elronor.webservices.collaboration.ws.IBPWithDefaultUser;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * The suppression covers default-encoding use anywhere in this class. The export is built into
 * organizationProfileElement, and problems are recorded in details rather than thrown.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ExportProfile {
  
  private static final Logger logger = Logger.getLogger(ExportProfile.class);
  
  /**
   * Party to export.
   */
  protected Party party;
  
  /**
   * Exported profile element.
   */
  protected Element organizationProfileElement;
  
  /**
   * Details collected from the export process.
   */
  protected ImportExportDetails details = new ImportExportDetails();
  
  protected ProfileIoUtil util;

  /**
   * Keyed by business protocol type. Webservices and AS4 keys get a numeric suffix when their
   * details are exported, so each of those elements is kept. Other types share one key, so the
   * last element put for a type wins.
   */
  protected Map<String, Element> uniqueProtocolElements;
  
  protected boolean isRemoteParty;
  
  protected boolean isCommunityExportAsPartner;

  protected boolean exportWebTraderAsNonHostedParty;
  
  protected boolean integration = true;

  /**
   * for Community trading
   */
  protected boolean trading = true;

  /**
   * Together with community trading, this flag decides whether webservices and AS4 protocol
   * details are written.
   */
  protected boolean isIntegrationPickup;
  
  /**
   * Writes AS4 settings only when protocol details are included for this export mode. Otherwise
   * the element keeps just its transport references.
   */
  private void addAS4SubElements(AS4 businessProtocol, Element bpElement) {
    if (shouldIncludeProtocolDetailsInExport(businessProtocol.getType())) {
      if (businessProtocol.hasDefaultWsbpUser()) {
        // The default user is written as "namespace:name". For example, namespace "ns" and name
        // "u1" give "ns:u1".
        bpElement.add(util.createCopElement(
              ProfileConstant.AS4_DEFAULT_USER,
              businessProtocol.getDefaultWsbpUser().getNamespace() +":"+  
              businessProtocol.getDefaultWsbpUser().getName()));
      }
      bpElement.add(util.createCopElement(
          ProfileConstant.WS_INTEGRATE_BODY,
          Boolean.toString(businessProtocol.shouldIntegrateBody())));
      bpElement.add(util.createCopElement(
          ProfileConstant.WS_INTEGRATE_ATTACHMENTS,
          Boolean.toString(businessProtocol.shouldIntegrateAttachments())));
      bpElement.add(util.createCopElement(
          ProfileConstant.WS_SYNC_RESPONSE_FROM_BACKEND,
          Boolean.toString(businessProtocol.isSyncRespGenInBackend())));
      bpElement.add(util.createCopElement(
          ProfileConstant.AS4_ACK_REQUESTED,
          Boolean.toString(businessProtocol.isAckRequested())));
      Element parseMetaData           = util.createCopElement(ProfileConstant.WS_PARSE_HEADER_METADATA);
      // The flag is stored as an attribute named like the element itself, so the optional XPaths
      // list can be nested inside the same element.
      parseMetaData.addAttribute(ProfileConstant.WS_PARSE_HEADER_METADATA.getValue(), Boolean.toString(businessProtocol.shouldParseMetadataFromHeader()));
      bpElement.add(parseMetaData);
      // The XPaths container is written only when at least one path exists. An empty list leaves
      // the metadata element with just its flag.
      if (!businessProtocol.getHeaderMetadataXPaths().isEmpty()) {
        Element xpathsElement         = util.createCopElement(ProfileConstant.XPATHS);
        for (String xpath : businessProtocol.getHeaderMetadataXPaths()) {
          Element xpathElement        = util.createCopElement(ProfileConstant.XPATH, xpath);
          xpathsElement.add(xpathElement);
        }
        parseMetaData.add(xpathsElement);
      }
    }
  }
  
  /**
   * Export all business protocol information.
   */
  protected void buildBusinessProtocols() {
    // Sponsored parties get no protocol section unless they are exported as non-hosted parties.
    // With a null party, export continues.
    if ((party != null && party.isSponsored() && !exportWebTraderAsNonHostedParty)) {
      return;
    }
    // With both integration and trading off, no protocol section is written at all.
    if (!trading && !integration) {
      return; //Not community trading or integration
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Exporting business protocol elements.");
    }
    
    Element businessProtocolsElement = util.createCopElement(ProfileConstant.BUSINESS_PROTOCOLS);
    for (Element bpElement : uniqueProtocolElements.values()) {
      businessProtocolsElement.add(bpElement);
    }
    // An empty container is not attached, so a profile with no protocols has no business protocols
    // element.
    if (businessProtocolsElement.hasContent()) {
      organizationProfileElement.add(businessProtocolsElement);
    }
  }

  /**
   * Export all business protocol information.
   */
  protected void buildBusinessProtocol(String transportId, String bizId) {
    if ((party != null && party.isSponsored() && !exportWebTraderAsNonHostedParty)) {
      return;
    }
    if (!trading && !integration) {
      return; //Not community trading or integration
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Exporting business protocol elements.");
    }
    Element businessProtocolsElement = util.createCopElement(ProfileConstant.BUSINESS_PROTOCOLS);
    for (Element bpElement : uniqueProtocolElements.values()) {
      businessProtocolsElement.add(bpElement);
    }
    // Unlike buildBusinessProtocols, this appends the container even when the map is empty.
    organizationProfileElement.add(businessProtocolsElement);
  }
  
  private void addTransport(Element transportsElement, Element transportElement, boolean isPreferred, 
      Element bpElement, String businessProtocolType) {
    // The transport is always added, even when there is no protocol to reference it.
    transportsElement.add(transportElement);
    
    // Reads back the id that buildTransportElement set, so that id must already be on the element.
    String transportRef = transportElement.attributeValue(ProfileConstant.TRANSPORT_ID.getValue());
    
    // addAttribute replaces an existing value, so if several preferred transports are added, the
    // last one is the reference kept.
    if (isPreferred) {
      transportsElement.addAttribute(
          ProfileConstant.PREFERRED_TRANSPORT_REF.getValue(), transportRef);
    }
    
    if (bpElement != null) {
      Element transportRefElement = util.createCopElement(ProfileConstant.TRANSPORT_REF);
    
      transportRefElement.addAttribute(ProfileConstant.TRANSPORT_ID.getValue(), transportRef);
      bpElement.add(transportRefElement);
      // For webservices or AS4 with details, the key becomes type plus the current map size. For
      // example, "AS4" with two entries already present gives "AS4_2", so each element gets its
      // own entry. Any other type reuses its plain key, and the new element replaces the earlier
      // one.
      if (shouldIncludeProtocolDetailsInExport(businessProtocolType)) {
        businessProtocolType = businessProtocolType.concat("_" + uniqueProtocolElements.size());
      }
      uniqueProtocolElements.put(businessProtocolType, bpElement);
    }
  }
  
  private boolean shouldIncludeProtocolDetailsInExport(String businessProtocolType) {
    // Webservices and AS4 protocol details are included in community trading or
    // app pickup mode, but not when exporting the community as a partner.
    return isWSorAS4AppPickupOrCommunityTradingTransport(businessProtocolType)
        && !isCommunityExportAsPartner;
  }

  /**
   * The type match ignores case. Either integration pickup or community trading is enough.
   */
  private boolean isWSorAS4AppPickupOrCommunityTradingTransport(String businessProtocolType) {
    return (isWebservicesProtocolType(businessProtocolType) || 
            isAS4ProtocolType(businessProtocolType))
        && (isIntegrationPickup || isCommunityTrading());
  }

  /**
   * Trading counts only for a non-remote party.
   */
  private boolean isCommunityTrading() {
    return !isRemoteParty && this.trading;
  }

  private boolean isWebservicesProtocolType(String businessProtocolType) {
    return "webservices".equalsIgnoreCase(businessProtocolType);
  }
  
  private boolean isAS4ProtocolType(String businessProtocolType) {
    return "AS4".equalsIgnoreCase(businessProtocolType);
  }
  
  /**
   * Builds a transport XML element for an exchange point.
   * 
   * @param ep
   *            Exchange point to export
   * @return generated transport element
   */
  private Element buildTransportElement(ExchangePoint ep, int seqNum, boolean includeSocketSecurity) {
    // Every null return means the caller gets no transport for this exchange point.
    if (ep == null) {
      logger.warn("Not exporting exchange point because it is null");
      return null;
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Exporting transport: type=" +
        ep.getTransportType() + ", name=" +
        ep.getFriendlyName());
    }
    
    Element transportElement;
    // The first matching test wins. Reordering these branches can change which builder, and which
    // cast, handles an exchange point.
    if (isHttpsServerExchangePoint(ep) || isHttpServerExchangePoint(ep)) {
      transportElement = buildHttpServerElement((HttpServerExchangePoint) ep);
    } else if (isHttpsExchangePoint(ep) || isHttpExchangePoint(ep)) {
      transportElement = buildHttpElement((HttpExchangePoint) ep);
    } else if (isFtpServerExchangePoint(ep)) {
      transportElement = buildFtpServerElement((FtpServerExchangePoint) ep, includeSocketSecurity);
    } else if (isFtpExchangePoint(ep) || isFtpsExchangePoint(ep)) {
      transportElement = buildFtpElement((FtpExchangePoint) ep);
    } else if (isSftpExchangePoint(ep)) {
      transportElement = buildSftpElement((SftpExchangePoint) ep);
    } else if (isSftpServerExchangePoint(ep)) {
      transportElement = buildSftpServerElement((SftpServerExchangePoint) ep, includeSocketSecurity);
    } else if (isFilesystemExchangePoint(ep)) {
      transportElement = buildFileElement((FileSystemExchangePoint) ep);
    } else if (isSmtpServerExchangePoint(ep)) {
      transportElement = buildSmtpServerElement((SmtpServerExchangePoint) ep);
    } else if (isSmtpExchangePoint(ep)) {
      transportElement = buildSmtpElement((SmtpExchangePoint) ep);
    } else if (isJmsExchangePoint(ep)) {
      transportElement = buildJmsElement((JmsExchangePoint) ep);
    } else if (isMqExchangePoint(ep)) {
      transportElement = buildMqElement((MQSeriesExchangePoint) ep);
    } else if (isMqSslExchangePoint(ep)) {
      transportElement = buildMqSslElement((MQSeriesSslExchangePoint) ep);
    } else if (isOftpTcpServerExchangePoint(ep) || isOftpTLSServerExchangePoint(ep) || 
        isOftpX25ServerExchangePoint(ep) || isOftpIsdnServerExchangePoint(ep)) {
      transportElement = buildOftpServerElement((OftpServerExchangePoint) ep);
    } else if (isOftpTcpExchangePoint(ep) || isOftpTLSExchangePoint(ep) ||
        isOftpX25ExchangePoint(ep) || isOftpIsdnExchangePoint(ep)) {
      transportElement = buildOftpElement((OftpExchangePoint) ep);
    } else if (isOftpPollingExchangePoint(ep)) {
      transportElement = buildOftpPollingElement((OftpPollingExchangePoint) ep);
    } else if (isOftpSharedExchangePoint(ep)) {
      transportElement = buildOftpSharedElement((OftpSharedExchangePoint) ep);
    } else if (isEbicsLocalExchangePoint(ep)) {
      transportElement = buildEbicsLocalElement((EbicsLocalExchangePoint) ep);
    } else if (isEbicsPollingExchangePoint(ep)) {
      transportElement = buildEbicsPollingElement((EbicsPollingExchangePoint) ep);
    } else if (isPeSITServerExchangePoint(ep) || isPeSITTLSServerExchangePoint(ep)) {
      transportElement = buildPeSITServerElement((PesitServerExchangePoint) ep);
    } else if (isPeSITExchangePoint(ep) || isPeSITTLSExchangePoint(ep)) {
      transportElement = buildPeSITElement((PesitExchangePoint) ep);
    } else if (isPeSITPollingExchangePoint(ep) || isPeSITTLSPollingExchangePoint(ep)) {
      transportElement = buildPeSITPollingElement((PesitPollingExchangePoint) ep);
    } else if (isAPIExchangePoint(ep)) {
      transportElement = buildApiElement((ApiExchangePoint) ep);
    } else if (isAPIServerExchangePoint(ep)) {
      transportElement = buildApiServerElement((ApiServerExchangePoint) ep);
    } else if (isXIBExchangePoint(ep)) {
      transportElement = buildXibElement((XibExchangePoint) ep);
    } else if (isX400SubsystemExchangePoint(ep)) {
      transportElement = buildX400SubSystemElement((X400SubsystemExchangePoint) ep);
    } else if (isX420ExchangePoint(ep)) {
      transportElement = buildX420Element((X420ExchangePoint) ep);
    } else if (isX435ExchangePoint(ep)) {
      transportElement = buildX435Element((X435ExchangePoint) ep);
    } else if (isPluggableTransport(ep)) {
      transportElement = buildPluggableElement((PluggableExchangePoint) ep);
    } else if (isPluggableServerExchangePoint(ep)) {
      transportElement = buildPluggableServerElement((PluggableServerExchangePoint) ep);
    } else if (isWebDAVServerExchangePoint(ep)) {
      transportElement = buildWebDAVServerElement((WebDAVServerExchangePoint) ep);
    } else if (isWebDAVExchangePoint(ep)) {
      transportElement = buildWebDAVElement((WebDAVExchangePoint) ep);
    } else if (isB2BiExchangePoint(ep)) {
      transportElement = buildB2BiElement((B2BiExchangePoint) ep);
    } else if (isMllpServerExchangePoint(ep)) {
      transportElement = buildMllpServerElement((MllpServerExchangePoint)ep);
    } else if (isMllpExchangePoint(ep)) {
      transportElement = buildMllpElement((MllpExchangePoint)ep);
    } else if (isMllpTlsServerExchangePoint(ep)) {
      transportElement = buildMllpTlsServerElement((MllpTlsServerExchangePoint)ep);
    } else if (isMllpTlsExchangePoint(ep)) {
      transportElement = buildMllpTlsElement((MllpTlsExchangePoint)ep);
    } else if (isAsynchronousJmsExchangePoint(ep)) {
      transportElement = buildAsynchronousJmsElement((AsynchronousJmsExchangePoint) ep);
    } else if (isAsynchronousXibExchangePoint(ep)) {
      transportElement = buildAsynchronousXibElement((AsynchronousXibExchangePoint) ep);
    } else if (isB2BiServerExchangePoint(ep)) {
      // No element is written for the global B2Bi server exchange point. It is left for import to
      // recreate.
      if (logger.isDebugEnabled()) {
        logger.debug("Skipping the export of the global b2bi server exchange point, it will be recreated automatically on import.");
      }
      return null;
    } else if (isAS4HttpsExchangePoint(ep)) {
      transportElement = buildAS4Element((AS4HttpsExchangePoint) ep);
    } else if (isAS4HttpExchangePoint(ep)) {
      transportElement = buildAS4Element((AS4HttpExchangePoint) ep);
    } else if (isAS4PollingExchangePoint(ep)) {
      transportElement = buildAS4PollingElement((AS4PollingExchangePoint) ep);
    } 
    else {
      // Unknown types are reported in details and skipped instead of failing the whole export.
      details.warn(
          "Unable to export unknown transport [" + 
          ep.getTransportType() + 
          "], exchange: " + 
          ep);
      return null;
    }
    
    
    // A builder may itself decline, for example AS4 polling in community-as-partner mode.
    if (transportElement == null) {
      return null;
    }
    
    // A blank friendly name leaves the attribute out.
    if (!StringUtils.isBlank(ep.getFriendlyName())) {
      transportElement.addAttribute(ProfileConstant.FRIENDLY_NAME.getValue(), ep.getFriendlyName());
    }
    
    // The id is the element name plus the sequence number, so it is unique only if seqNum is
    // unique per element name. For example, element "X" with seqNum 3 gives "X_3".
    String transportId = transportElement.getName() + "_" + seqNum ;
    transportElement.addAttribute(ProfileConstant.TRANSPORT_ID.getValue(), transportId);
    
    addGenericTransportPrefs(transportElement, ep);
    
    // Pickup service point doesnot have party
    if (party != null) {
      // Collects delivery rules for each authorizing local party. Only non-empty rule roots are
      // kept, and the rules element is attached only if something was kept.
      Element collabRules = util.createCopElement(ProfileConstant.COLLABORATION_RULES);
      Collection<LocalParty> localParties = 
        party.getAuthorizationLocalParties();
      Iterator<LocalParty> iter = localParties.iterator();
      while(iter.hasNext()) {
        LocalParty lp = iter.next();
        ExportCollaborationRules ectd = new ExportCollaborationRules();
        Element collabRoot = 
          ectd.exportPartnerDeliveryCollabRules(lp.getId().toString(), party.getId().toString(), 
              ep.getIdAsString());
        if (collabRoot != null && collabRoot.elements().size() != 0) {
          collabRules.add(collabRoot);
        }
      }
      
      if (collabRules.hasContent()) {
        transportElement.add(collabRules);
      }
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Exported transport: type=" + 
          ep.getTransportType() + ", id=" + 
          transportId);
    }
    
    return transportElement;
  }
  
  protected Element buildHttpServerElement(HttpServerExchangePoint ep) {
    BusinessProtocol bp = BusinessProtocol.getInstance(ep);
    Element element;
    // An exact "AS4" type selects the AS4 element. Any other type falls back to the HTTP element.
    if (bp.getType().equals("AS4")) {
      element = util.createCopElement(ProfileConstant.AS4_TRANSPORT_CI);
    } else {
      element = util.createCopElement(ProfileConstant.HTTP_TRANSPORT_CI);  
    }
    
    String url = ((HttpServerExchangePoint) ep).getRemoteUrl();
    // A blank remote URL is only warned about. The element is still returned without a URL child.
    if (StringUtils.isBlank(url)) {
      details.warn("HTTP remote url is empty for " + ep.getIdentity());
    } else {
      element.add(util.createCopElement(ProfileConstant.URL, url));
    }
    
    addFirewallElement(element, ep);
    HttpServerSettings ss = ((HttpServerExchangePoint) ep).getServerSettings();
    addServerSocketSecurityElement(element, ep, ss);
    addSocketSecurityForSslTerminatedEP(ep, element);
    addOverrideSSL(ep, element);
    addSSLCipherSuites(ep, element);
    // Webservices users are written only for protocols that implement IBPWithDefaultUser.
    if (BusinessProtocol.getInstance(ep) instanceof IBPWithDefaultUser) {
      addWebservicesElements(element, BusinessProtocol.getInstance(ep));
    }
    return element;
    
  }

  private void addWebservicesElements(Element element, BusinessProtocol bp) {
    BusinessProtocol ebp = bp ;
    // The cast assumes the protocol's message security is a WebservicesMessageSecurity. Without
    // security, or when exporting the community as a partner, no users are written.
    WebservicesMessageSecurity sec = (WebservicesMessageSecurity)ebp.getMessageSecurity();
    if (sec != null) {
      if (!isCommunityExportAsPartner) {
        addWsbpUsers(element, sec.getWsbpUsers());
      }  
    }
  }

  protected Element buildHttpElement(HttpExchangePoint ep) {
    Element transportElement = 
      util.createCopElement(ProfileConstant.HTTP_TRANSPORT);
    
    buildHttpCommon((HttpExchangePoint)ep, transportElement);

    return transportElement;
  }
  
  protected Element buildAS4Element(AS4HttpExchangePoint ep) {
    Element transportElement = 
      util.createCopElement(ProfileConstant.AS4_HTTP_TRANSPORT);
   
    // A null MPC is written as an empty string, so the attribute is always present.
    transportElement.addAttribute(ProfileConstant.MPC.getValue(), String.valueOf(ep.getMpc() == null ? "" : ep.getMpc()));
    
    buildHttpCommon(ep, transportElement);

   return transportElement;
  } 
  
  protected Element buildAS4Element(AS4HttpsExchangePoint ep) {
    Element transportElement = 
      util.createCopElement(ProfileConstant.AS4_HTTPS_TRANSPORT);
   
    transportElement.addAttribute(ProfileConstant.MPC.getValue(), String.valueOf(ep.getMpc() == null ? "" : ep.getMpc()));
    
    buildHttpCommon(ep, transportElement);

   return transportElement;
  } 
  
  protected Element buildAS4PollingElement(AS4PollingExchangePoint ep) {
    // Export does not support AS4 EP in community as partner mode
    if (isCommunityExportAsPartner) {
      return null;
    }
    Element transportElement = 
      util.createCopElement(ProfileConstant.AS4_POLLING_HTTP_TRANSPORT);

    transportElement.add(util.createCopElement(ProfileConstant.URL, ep.getUrlForDisplay()));
    
    // This requires a remote AS4 exchange point with an owning party. A null at either step
    // throws.
    transportElement.addAttribute(ProfileConstant.PARTNER.getValue(), ep.getRemoteAS4ExchangePoint().getOwningParty().getPartyName());
    transportElement.addAttribute(ProfileConstant.URL.getValue(), ep.getRemoteUrl());
    transportElement.addAttribute(ProfileConstant.POLLED_EXCHANGE.getValue(), ep.getRemoteAS4ExchangePoint().getFriendlyName());
    transportElement.addAttribute(ProfileConstant.MPC.getValue(), String.valueOf(ep.getMpc() == null ? "" : ep.getMpc()));

    return transportElement;
  }
  
  protected Element buildApiElement(ApiExchangePoint ep) {
    Element transportElement = util.createCopElement(ProfileConstant.API_TRANSPORT);

    transportElement.addAttribute(ProfileConstant.SEND_PAYLOAD_URL.getValue(), String.valueOf(ep.sendPayloadUrl()));
    buildHttpCommon((ApiExchangePoint) ep, transportElement);

    return transportElement;
  }
}
