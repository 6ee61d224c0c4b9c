/*
 * Turns a received transport message into a PeerMessage, lets the message's content act on it,
 * and, when the content names peers that the history did not yet hold, sends the same message on
 * to them. Parse, content and relay failures all reach the caller as PeerNetworkException.
 */
package com.elronor.collaboration.peernetwork.peermessage;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * Processes a peer network message received from a peer: parses it, lets its content act on
 * it, and relays it to the peers that the content names.
 */
public class PeerMessageReceiver {

  private static final Logger logger = Logger.getLogger(PeerMessageReceiver.class);

  /**
   * @return the received peer message
   * @throws PeerNetworkException if the message cannot be read, processed or relayed
   */
  public PeerMessage receive(Message message) throws PeerNetworkException {
    // The whole content is parsed into a dom4j document first; the PeerMessage constructor then
    // refuses a root other than PeerMessage and reads history and content from it.
    PeerMessage peerMessage = new PeerMessage(parse(message).getRootElement());

    // The content acts before any relaying, so its relay peers are asked for only after it has
    // seen the message.
    peerMessage.getContent().receive(message);

    Collection<RemotePeerParty> relayPeers = peerMessage.getContent().getRelayPeers();
    // Only peers that the history newly adds are counted; with zero added, because every relay
    // peer is already recorded or none is named, nothing is sent again.
    if (peerMessage.getHistory().addRelaySenderAndReceivers(relayPeers) > 0) {
      if (logger.isDebugEnabled()) {
        logger.debug("Relaying " + peerMessage + " received in message " + message.getCoreId());
      }
      try {
        // The same PeerMessage, carrying its updated history, is sent on; an IOException is
        // rewrapped with the message's content name.
        new PeerMessageSender(peerMessage).send();
      } catch (IOException e) {
        throw new PeerNetworkException("Unable to relay " + peerMessage + ": " + e, e);
      }
    }
    return peerMessage;
  }

  private Document parse(Message message) throws PeerNetworkException {
    VirtualData content = message.getContent();
    if (content == null) {
      throw new PeerNetworkException("Peer message " + message.getCoreId() + " has no content");
    }
    InputStream in = new VirtualDataInputStream(content);
    try {
      SAXReader reader = new SAXReader();
      // These three features keep the parser from resolving external general and parameter
      // entities and from loading an external DTD, so the document is read from the content alone.
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return reader.read(in);
    } catch (Exception e) {
      throw new PeerNetworkException("Unable to parse peer message " + message.getCoreId() + ": " + e, e);
    } finally {
      // The stream is closed whether or not parsing worked; a close failure is only logged at
      // debug level, so it never replaces the parse result or exception.
      try {
        in.close();
      } catch (IOException e) {
        logger.debug("Error closing peer message content", e);
      }
    }
  }
}
