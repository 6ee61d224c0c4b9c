/*
 * Reads one ProtocolSender or ProtocolReceiver element. Its protocol, version and transport
 * attributes form the RestId used as a lookup key, and its class attribute names the handler class
 * to load.
 */
package com.elronor.tradingengine.messaging.config;

import com.elronor.xml.tree.AbstractElement;

import org.dom4j.Element;
import org.dom4j.Namespace;

public class ProtocolHandlerElement extends AbstractElement {

  private static final String PROTOCOL_ATTR = "protocol";
  private static final String VERSION_ATTR = "version";
  private static final String TRANSPORT_ATTR = "transport";
  private static final String CLASS_ATTR = "class";

  public ProtocolHandlerElement(Element element) {
    super(element);
  }

  public RestId getRestId() {
    return new RestId(getProtocol(), getVersion(), getTransport());
  }

  /**
   * Each attribute reader needs its attribute to be present, because dom4j returns null for a
   * missing attribute and getText would then throw.
   */
  public String getHandlerClassName() {
    return _element.attribute(CLASS_ATTR).getText();
  }

  private String getTransport() {
    return _element.attribute(TRANSPORT_ATTR).getText();
  }

  private String getVersion() {
    return _element.attribute(VERSION_ATTR).getText();
  }

  private String getProtocol() {
    return _element.attribute(PROTOCOL_ATTR).getText();
  }

  public Namespace getNamespace() {
    return Namespace.NO_NAMESPACE;
  }
}
