/*
 * Tracks, per thread, the encryption algorithm of incoming WS-Security encrypted data. The static
 * initializer replaces three WSS4J processors in the default WSSConfig with subclasses that call
 * record before delegating, so the class must be loaded before the engine handles a message for
 * any value to be captured. record scans the whole document for the first EncryptedData and stores
 * its EncryptionMethod Algorithm in a ThreadLocal, which get reads and reset clears.
 */
package com.elronor.webservices.protocols.ws2.util;

import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XML Encryption algorithm of the data that WS-Security decrypted last on this thread. WSS4J
 * does not report it, so loading this class puts processors into the default WS-Security
 * configuration that record it before they decrypt.
 */
public class EncryptionAlgorithmHolder
{

  /**
   * A value stays until reset or until a later record finds an algorithm, so without reset a
   * thread reading get can see the algorithm of an earlier message.
   */
  private static ThreadLocal<String> lastAlgorithm = new ThreadLocal<String>();

  static
  {
    // Only the default configuration is changed; an engine given another WSSConfig keeps the stock
    // processors.
    WSSConfig config = WSSConfig.getDefaultWSConfig();
    config.setProcessor(WSSecurityEngine.ENCRYPTED_KEY, EncryptedKeyProcessor.class.getName());
    config.setProcessor(WSSecurityEngine.REFERENCE_LIST, ReferenceListProcessor.class.getName());
    config.setProcessor(WSSecurityEngine.ENCRYPTED_DATA, EncryptedDataProcessor.class.getName());
  }

  public static void reset()
  {
    lastAlgorithm.set(null);
  }

  public static String get()
  {
    return lastAlgorithm.get();
  }

  /**
   * Records the EncryptionMethod algorithm of the first EncryptedData in the element's document.
   * The document is walked in order, as Axiom's DOM document has no getElementsByTagNameNS.
   */
  static void record(Element element)
  {
    // Searching from the root, not from element, lets an EncryptedKey or ReferenceList still find
    // the EncryptedData elsewhere in the document.
    String algorithm = findAlgorithm(element.getOwnerDocument().getDocumentElement());
    // A document without EncryptedData leaves the previous value in place instead of clearing it.
    if (algorithm != null)
    {
      lastAlgorithm.set(algorithm);
    }
  }

  private static String findAlgorithm(Element element)
  {
    boolean encryptedData = WSConstants.ENC_NS.equals(element.getNamespaceURI()) && "EncryptedData".equals(element.getLocalName());
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
    {
      // Only direct children of an EncryptedData count, so the EncryptionMethod inside an
      // EncryptedKey is ignored.
      if (encryptedData && child instanceof Element && WSConstants.ENC_NS.equals(child.getNamespaceURI())
          && "EncryptionMethod".equals(child.getLocalName()))
      {
        // A missing Algorithm attribute yields the empty string, which still ends the search and
        // is recorded.
        return ((Element)child).getAttribute("Algorithm");
      }
    }
    // Depth-first in document order: a child's subtree is searched before later siblings, so the
    // first EncryptedData in the document wins.
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
    {
      String algorithm = child instanceof Element ? findAlgorithm((Element)child) : null;
      if (algorithm != null)
      {
        return algorithm;
      }
    }
    return null;
  }

  public static class EncryptedKeyProcessor extends org.apache.ws.security.processor.EncryptedKeyProcessor
  {
    public void handleToken(Element elem, Crypto crypto, Crypto decCrypto, CallbackHandler cb, WSDocInfo wsDocInfo,
        Vector returnResults, WSSConfig config) throws WSSecurityException
    {
      // Recorded before super.handleToken, so the value is set even if decryption then throws.
      record(elem);
      super.handleToken(elem, crypto, decCrypto, cb, wsDocInfo, returnResults, config);
    }
  }

  public static class ReferenceListProcessor extends org.apache.ws.security.processor.ReferenceListProcessor
  {
    public void handleToken(Element elem, Crypto crypto, Crypto decCrypto, CallbackHandler cb, WSDocInfo wsDocInfo,
        Vector returnResults, WSSConfig config) throws WSSecurityException
    {
      record(elem);
      super.handleToken(elem, crypto, decCrypto, cb, wsDocInfo, returnResults, config);
    }
  }

  public static class EncryptedDataProcessor extends org.apache.ws.security.processor.EncryptedDataProcessor
  {
    public void handleToken(Element elem, Crypto crypto, Crypto decCrypto, CallbackHandler cb, WSDocInfo wsDocInfo,
        Vector returnResults, WSSConfig config) throws WSSecurityException
    {
      record(elem);
      super.handleToken(elem, crypto, decCrypto, cb, wsDocInfo, returnResults, config);
    }
  }
}
