/*
 * Identifies a handler by business protocol, protocol version and transport, and serves as the key
 * of the factory's handler map. All three constructors route through setters that lowercase each
 * part and turn null into an empty string. Ids built from a colon-separated string, from XML
 * attributes or from a BusinessProtocol therefore hold the same normalized values.
 */
package com.elronor.tradingengine.messaging.config;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.transport.ExchangePoint;

import org.apache.log4j.Logger;

public class RestId {

  private static Logger logger = Logger.getLogger(RestId.class.getName());

  private String messagingProtocol;
  private String protocolVersion;
  private String transport;

  public RestId(String formatted) {
    // String.split drops trailing empty parts, so "a:b:" gives two elements and is rejected, while
    // "a::c" gives three with an empty version. For example, "Proto:1.0:HTTP" becomes proto, 1.0
    // and http.
    String elements[] = formatted.split(":");
    if (elements.length != 3) {
      throw new IllegalArgumentException("Invalid RestId: " + formatted);
    }
    setMessagingProtocol(elements[0]);
    setProtocolVersion(elements[1]);
    setTransport(elements[2]);
    if (logger.isDebugEnabled()) {
      logger.debug("Constructing RestId - " + toString());
    }
  }

  public RestId(String messagingProtocol, String protocolVersion, String transport) {
    setMessagingProtocol(messagingProtocol);
    setProtocolVersion(protocolVersion);
    setTransport(transport);
    if (logger.isDebugEnabled()) {
      logger.debug("Constructing RestId - " + toString());
    }
  }

  public RestId(BusinessProtocol businessProtocol) {
    if (businessProtocol == null) {
      throw new IllegalArgumentException("Null BusinessProtocol not allowed when constructing a RestId");
    }
    setMessagingProtocol(businessProtocol.getType());
    setProtocolVersion(businessProtocol.getVersion());
    ExchangePoint exchangePoint = businessProtocol.getExchangePoint();
    setTransport(exchangePoint.getTransportType());
    if (logger.isDebugEnabled()) {
      logger.debug("Constructing RestId - " + toString());
    }
  }

  private void setMessagingProtocol(String messagingProtocol) {
    // Lowercasing makes ids case-insensitive, and mapping null to an empty string keeps hashCode
    // and toString from failing on a missing part.
    this.messagingProtocol = messagingProtocol == null ? "" : messagingProtocol.toLowerCase();
  }

  private void setProtocolVersion(String protocolVersion) {
    this.protocolVersion = protocolVersion == null ? "" : protocolVersion.toLowerCase();
  }

  private void setTransport(String transport) {
    this.transport = transport == null ? "" : transport.toLowerCase();
  }

  public String getBusinessProtocol() {
    return messagingProtocol;
  }

  public String getProtocolVersion() {
    return protocolVersion;
  }

  public String getTransport() {
    return transport;
  }

  /**
   * Produces, in lowercase, the same colon-separated form that the String constructor parses.
   */
  public String toString() {
    return messagingProtocol + ":" + protocolVersion + ":" + transport;
  }

  public boolean equals(Object obj) {
    return (obj instanceof RestId) && StringUtil.areEqual(messagingProtocol, ((RestId) obj).getBusinessProtocol())
        && StringUtil.areEqual(protocolVersion, ((RestId) obj).getProtocolVersion())
        && StringUtil.areEqual(transport, ((RestId) obj).getTransport());
  }

  public int hashCode() {
    // The sum may overflow and wrap, and the mask keeps its low 15 bits, giving 0 to 32767.
    // Because the fields are lowercased, inputs that differ only in case hash alike.
    return (messagingProtocol.hashCode() + protocolVersion.hashCode() + transport.hashCode()) & 0x7FFF;
  }
}
