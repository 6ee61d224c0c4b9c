/*
 * Forwards an S/MIME receipt to another peer so it can be processed there as though it had arrived
 * at one of that peer's own exchange points. When sending, the receipt bytes are base64-encoded
 * into a Receipt element with the receiving party's name, the business protocol, and the remote
 * and local URLs of the consumption exchange point. When receiving, the party is looked up by name
 * and its consumer exchange points for the protocol are listed. One is chosen by remote URL, then
 * by URL, then as the first in the list, and the decoded bytes are dispatched with the carrying
 * message's core id. Receipts are never relayed.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointException;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatchException;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatcher;
import com.elronor.util.VirtualData;
import com.elronor.util.codec.Base64;
import com.elronor.util.codec.FixedBASE64Encoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class Receipt
  extends Forward
{
  private final Logger logger = Logger.getLogger(Receipt.class);
  private static final String RECEIPT_EL = "Receipt";
  private static final String RECEIVER_PARTY_NAME_ATTR = "receiverPartyName";
  private static final String BUSINESS_PROTOCOL_ATTR = "businessProtocol";
  private static final String EP_REMOTE_URL_ATTR = "epRemoteUrl";
  private static final String EP_URL_ATTR = "epUrl";
  private Element receiptEl;
  private String receiverPartyName;
  private String bizProtocolType;
  private String epRemoteUrl;
  private String epUrl;
  /**
   * Decoded receipt bytes, filled by the parsing constructor and dispatched in receive.
   */
  private VirtualData smimeData;
  
  public Receipt(VirtualData smimeData, ExchangePoint consumptionExchangePoint, String bizProtocolType)
    throws PeerNetworkException
  {
    // Checks run in order (protocol, exchange point, owning party, then data size), and each
    // failure throws before any XML is built.
    if (StringUtil.isNullEmptyOrBlank(bizProtocolType)) {
      throw new PeerNetworkException("Cannot forward receipt if business protocol type not specified");
    }
    this.bizProtocolType = bizProtocolType;
    if (consumptionExchangePoint == null) {
      throw new PeerNetworkException("Cannot forward receipt if consumption exchange point is null");
    }
    this.epRemoteUrl = consumptionExchangePoint.getRemoteUrl();
    this.epUrl = consumptionExchangePoint.getUrl();
    // Missing URLs only produce a warning, since receive can still fall back to the first exchange
    // point for the protocol.
    if ((StringUtil.isNullEmptyOrBlank(this.epRemoteUrl)) && (StringUtil.isNullEmptyOrBlank(this.epUrl))) {
      this.logger.warn("Both the remote and normal URL for the fowarded receipt are null; the receiving peer will have to choose an inbound exchange point for the receipt based on the business protocol only");
    }
    Party receiverParty = consumptionExchangePoint.getOwningParty();
    if (receiverParty == null) {
      throw new PeerNetworkException("Cannot forward receipt because could not determine owning party for exchange point; remote URL=" + this.epRemoteUrl + ", URL=" + this.epUrl);
    }
    this.receiverPartyName = receiverParty.getPartyName();
    // A length of 0 is rejected, as well as null.
    if ((smimeData == null) || (smimeData.length() == 0L)) {
      throw new PeerNetworkException("Cannot forward receipt with null or empty S/MIME data");
    }
    // The limit is 1 MiB, or 1,048,576 bytes. A receipt of exactly 1,048,576 bytes passes, and one
    // of 1,048,577 bytes throws.
    if (smimeData.length() > 1048576L) {
      throw new PeerNetworkException("Cannot forward unexpectedly large receipt; size=" + smimeData.length());
    }
    this.receiptEl = XmlUtil.createElement("Receipt");
    this.receiptEl.addAttribute("receiverPartyName", this.receiverPartyName);
    this.receiptEl.addAttribute("businessProtocol", this.bizProtocolType);
    // These two may be null or blank. The parsing constructor reads them with a different XmlUtil
    // overload from the other attributes.
    this.receiptEl.addAttribute("epRemoteUrl", this.epRemoteUrl);
    this.receiptEl.addAttribute("epUrl", this.epUrl);
    // The receipt bytes become the element's text, encoded by encodeBase64.
    this.receiptEl.addText(encodeBase64(smimeData));
    super.addChild(this.receiptEl);
  }
  
  Receipt(Element contentEl, Element commandEl, Element forwardEl, Element receiptEl)
    throws PeerNetworkException
  {
    super(contentEl, commandEl, forwardEl);
    this.receiptEl = receiptEl;
    this.receiverPartyName = XmlUtil.getAttribute(receiptEl, "receiverPartyName");
    this.bizProtocolType = XmlUtil.getAttribute(receiptEl, "businessProtocol");
    this.epRemoteUrl = XmlUtil.getAttribute(receiptEl, "epRemoteUrl", false);
    this.epUrl = XmlUtil.getAttribute(receiptEl, "epUrl", false);
    // Decoding errors surface as PeerNetworkException from decodeBase64.
    this.smimeData = decodeBase64(XmlUtil.getText(receiptEl));
  }
  
  private String encodeBase64(VirtualData data)
  {
    FixedBASE64Encoder encoder = new FixedBASE64Encoder();
    // The output has no line suffix, so the element text is one continuous base64 string.
    return encoder.encodeBufferWithoutLineSuffix(VirtualData.valueOf(data));
  }
  
  private VirtualData decodeBase64(String base64Data)
    throws PeerNetworkException
  {
    try
    {
      byte[] decodedBytes = Base64.decode(base64Data);
      return new VirtualData(decodedBytes);
    }
    catch (IOException e)
    {
      // The IOException is kept as the cause.
      throw new PeerNetworkException("Unable to decode base-64 data in " + toString() + "; " + e.toString(), e);
    }
  }
  
  static Receipt getContentInstance(Element contentEl, Element commandEl, Element forwardEl, Element receiptEl)
    throws PeerNetworkException
  {
    if (!receiptEl.getName().equals("Receipt")) {
      return null;
    }
    return new Receipt(contentEl, commandEl, forwardEl, receiptEl);
  }
  
  public Collection<RemotePeerParty> getRelayPeers()
  {
    return new ArrayList(0);
  }
  
  public String toString()
  {
    return "forwarded receipt, protocol=" + this.bizProtocolType + ", target community=" + this.receiverPartyName;
  }
  
  public void receive(Message collaborationMessage)
    throws PeerNetworkException
  {
    super.receive(collaborationMessage);
    
    // Core id of the carrying peer message, which is passed to the dispatcher with the receipt.
    String peerMsgCoreId = collaborationMessage.getCoreId();
    try
    {
      Party receiverParty = PartyManagerFactory.getPartyManager().getPartyByName(this.receiverPartyName);
      if (receiverParty == null) {
        throw new PeerNetworkException("Unable to process forwarded receipt because target receiver party '" + this.receiverPartyName + "' not found");
      }
      PartyId receiverPartyId = receiverParty.getId();
      
      ExchangePointManager epMgr = ExchangePointManager.getInstance();
      // Only the named party's consumer trading exchange points for this protocol are candidates.
      Collection<ExchangePoint> eps = epMgr.getConsumerTradingExchangePoints(receiverPartyId, this.bizProtocolType);
      if ((eps == null) || (eps.size() == 0)) {
        throw new PeerNetworkException("Unable to process forwarded receipt because no " + this.bizProtocolType + " delivery exchange owned by target receiver party '" + this.receiverPartyName + "' found");
      }
      // Choice order: exact remote URL match, then exact URL match, then the first point the
      // collection's iterator yields.
      ExchangePoint ep = matchByRemoteUrl(eps);
      if (ep == null)
      {
        ep = matchByUrl(eps);
        if (ep == null)
        {
          this.logger.debug("Could not find local exchange point matching either remote URL '" + this.epRemoteUrl + "' or URL '" + this.epUrl + "'; using first " + this.bizProtocolType + " exchange point");
          
          ep = eps.iterator().next();
        }
      }
      if (ep == null) {
        throw new PeerNetworkException("Unexpected error finding local exchange point for fowarded receipt");
      }
      if (this.logger.isDebugEnabled()) {
        this.logger.debug("Forwarded receipt will be processed as if it came from local exchange point with friendly name=" + ep.getFriendlyName());
      }
      // The receipt bytes become a new Message, handed to the dispatcher as if it had been
      // received at ep.
      MessageDispatcher.getInstance().dispatchForwarded(ep, new Message(this.smimeData), peerMsgCoreId);
    }
    catch (PartyManagerException|ExchangePointException|MessageDispatchException e)
    {
      // Manager and dispatch failures are logged and rethrown. A missing party or an empty
      // exchange point list still throws above.
      this.logger.error("Unable to process: " + toString() + ", error=" + e, e);
      throw new PeerNetworkException("Unable to process: " + toString() + "; " + e.toString(), e);
    }
  }
  
  private ExchangePoint matchByRemoteUrl(Collection<ExchangePoint> eps)
  {
    // A null remote URL skips this match. A blank string is still compared.
    if (this.epRemoteUrl == null) {
      return null;
    }
    for (ExchangePoint ep : eps) {
      // The comparison is exact and case-sensitive, and an exchange point whose remote URL is null
      // never matches.
      if (this.epRemoteUrl.equals(ep.getRemoteUrl())) {
        return ep;
      }
    }
    if (this.logger.isDebugEnabled()) {
      this.logger.debug("Could not find local exchange point matching remote URL: " + this.epRemoteUrl);
    }
    return null;
  }
  
  private ExchangePoint matchByUrl(Collection<ExchangePoint> eps)
  {
    // Same rule as matchByRemoteUrl, applied to the local URL.
    if (this.epUrl == null) {
      return null;
    }
    for (ExchangePoint ep : eps) {
      if (this.epUrl.equals(ep.getUrl())) {
        return ep;
      }
    }
    if (this.logger.isDebugEnabled()) {
      this.logger.debug("Could not find local exchange point matching URL: " + this.epUrl);
    }
    return null;
  }
}
