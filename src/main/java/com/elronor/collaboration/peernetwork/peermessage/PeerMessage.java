package com.elronor.collaboration.peernetwork.peermessage;

import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.content.Content;
import com.elronor.collaboration.peernetwork.peermessage.history.History;
import com.elronor.collaboration.peernetwork.peermessage.history.Sender;
import com.elronor.util.VirtualData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * A message of the peer network: a PeerMessage document holding the History of the peers that
 * sent and relayed it and the Content it carries.
 */
public class PeerMessage {

  static final String PEER_MESSAGE_EL = "PeerMessage";

  private final Element peerMessageEl;
  private final History history;
  private final Content content;

  /**
   * Builds a new message sent by the local peer community to the given peers.
   *
   * @throws PeerNetworkException if there is not exactly one local peer community
   */
  public PeerMessage(Content content, Collection<RemotePeerParty> receiverPeers) throws PeerNetworkException {
    this.content = content;
    this.history = new History(new Sender(), receiverPeers);
    this.peerMessageEl = XmlUtil.createRootElement(PEER_MESSAGE_EL);
    peerMessageEl.add(history.getHistoryElement());
    peerMessageEl.add(content.getContentElement());
  }

  /**
   * Reads a received PeerMessage root element.
   *
   * @throws PeerNetworkException if the history or content is missing or unexpected
   */
  public PeerMessage(Element peerMessageEl) throws PeerNetworkException {
    if (!PEER_MESSAGE_EL.equals(peerMessageEl.getName())) {
      throw new PeerNetworkException("Unexpected root element for a peer message: " + peerMessageEl.getName());
    }
    this.peerMessageEl = peerMessageEl;
    this.history = new History(peerMessageEl);
    this.content = Content.getContentInstance(peerMessageEl);
  }

  public Content getContent() {
    return content;
  }

  public History getHistory() {
    return history;
  }

  /**
   * @return the message document as UTF-8 encoded XML
   */
  public VirtualData asVirtualData() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLWriter writer = new XMLWriter(out, OutputFormat.createCompactFormat());
    writer.write(peerMessageEl.getDocument() != null ? peerMessageEl.getDocument()
                                                      : DocumentHelper.createDocument(peerMessageEl));
    writer.flush();
    return new VirtualData(out.toByteArray());
  }

  /**
   * @return the content's name (Ping, Query, Response, ...), which PeerMessageSender stores as the
   *         sent message's DocumentType and PeerNetwork.isQuery and isResponse read
   */
  @Override
  public String toString() {
    return content.toString();
  }
}
