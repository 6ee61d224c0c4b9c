/*
 * Wraps a parsed XML configuration file whose root element must be Config and exposes its
 * ProtocolSender and ProtocolReceiver entries as ProtocolHandlerElement arrays. The constructor
 * lets the base class load the file and then runs validate. So an instance exists only when the
 * root name matches and at least one sender or receiver entry is present. Both public getters
 * share one XPath routine that wraps each matched element in document order.
 */
package com.elronor.tradingengine.messaging.config;

import com.elronor.xml.tree.AbstractDocument;
import com.elronor.xml.tree.AbstractDocumentException;
import com.elronor.xml.tree.InvalidDocumentException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * XML Document that stores configuration information for ProtocolHandlers
 */
public class ProtocolHandlerDocument extends AbstractDocument {

  // Root element name
  private static final String ROOT_ELEMENT_NAME = "Config";

  // XPATH for configured commands
  private static final String PROTOCOL_SENDER_XPATH = "/Config/ProtocolSenders/ProtocolSender";
  private static final String PROTOCOL_RECEIVER_XPATH = "/Config/ProtocolReceivers/ProtocolReceiver";

  public ProtocolHandlerDocument(File doc) throws AbstractDocumentException {
    super(doc);
    validate();
  }

  public ProtocolHandlerElement[] getProtocolSenders() {
    return getProtocolHandlers(PROTOCOL_SENDER_XPATH);
  }

  public ProtocolHandlerElement[] getProtocolReceivers() {
    return getProtocolHandlers(PROTOCOL_RECEIVER_XPATH);
  }

  /**
   * Compiles the XPath again on every call and returns an empty array when the path matches
   * nothing.
   */
  private ProtocolHandlerElement[] getProtocolHandlers(String xPath) {
    ArrayList handlers = new ArrayList();
    XPath xpathSelector = DocumentHelper.createXPath(xPath);
    List commandElements = xpathSelector.selectNodes(getDocument());

    Iterator iter = commandElements.iterator();
    while (iter.hasNext()) {
      Node node = (Node) iter.next();
      handlers.add(new ProtocolHandlerElement((Element) node));
    }
    // Passing a zero-length array makes toArray allocate a new array of exactly the list's size,
    // typed as ProtocolHandlerElement[].
    return (ProtocolHandlerElement[]) handlers.toArray(new ProtocolHandlerElement[0]);
  }

  protected void validate() throws InvalidDocumentException {
    // Validate root element
    if (!getRootElement().getName().equals(ROOT_ELEMENT_NAME)) {
      throw new InvalidDocumentException("Missing root node: " + ROOT_ELEMENT_NAME);
    }
    // containsProtocolHandlers is true only when both the sender and receiver counts are zero, and
    // that is the case that rejects the document.
    if (containsProtocolHandlers()) {
      throw new InvalidDocumentException("No Protocol Senders or Receivers configured");
    }
  }

  private boolean containsProtocolHandlers() {
    return numberOfElements(PROTOCOL_SENDER_XPATH) == 0 && numberOfElements(PROTOCOL_RECEIVER_XPATH) == 0;
  }

  protected int numberOfElements(String xpath) {
    XPath xpathSelector = DocumentHelper.createXPath(xpath);
    List elements = xpathSelector.selectNodes(getDocument());
    // A null result is counted as zero elements.
    return elements == null ? 0 : elements.size();
  }

  public Namespace getNamespace() {
    return Namespace.NO_NAMESPACE;
  }

  public String getSchemaLocation() {
    return null;
  }

  private Element getRootElement() {
    // The base class returns the document untyped, so it is cast to a dom4j Document to reach the
    // root.
    return ((Document) getDocument()).getRootElement();
  }
}
