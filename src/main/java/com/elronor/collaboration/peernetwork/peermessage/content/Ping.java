/*
 * Represents a Ping info message: a Ping element under the Info element that carries no payload
 * and is never relayed. The public constructor creates the element for sending, while
 * getContentInstance wraps an already parsed element when its name matches. Its keep time comes
 * from the configured ping keep hours, and send and receive logging is switched off for it.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetworkSettings;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;
import com.elronor.util.UnitOfTime;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class Ping
  extends Info
{
  private static final Logger logger = Logger.getLogger(Ping.class);
  private static final String PING_MESSAGE_TYPE = "Ping";
  private static final String PING_EL = "Ping";
  private Element pingEl;
  
  public Ping()
  {
    this.pingEl = XmlUtil.createElement("Ping");
    super.addChild(this.pingEl);
  }
  
  Ping(Element contentEl, Element infoEl, Element pingEl)
  {
    super(contentEl, infoEl);
    this.pingEl = pingEl;
  }
  
  public static Info getContentInstance(Element contentEl, Element infoEl, Element pingEl)
  {
    if (!pingEl.getName().equals("Ping")) {
      return null;
    }
    return new Ping(contentEl, infoEl, pingEl);
  }
  
  public boolean isPing()
  {
    return true;
  }
  
  /**
   * Compares against the same Ping text used for the element name. A null documentType throws
   * NullPointerException.
   */
  public static boolean isPingMessage(String documentType)
  {
    return documentType.equals("Ping");
  }
  
  public boolean isLogSendReceive()
  {
    return false;
  }
  
  public Collection<RemotePeerParty> getRelayPeers()
  {
    // Returns an empty list, so pings are never relayed to other peers.
    return new ArrayList(0);
  }
  
  public long getKeepMillis()
  {
    // The setting is read on each call, so a change applies to later calls. For example, 24 keep
    // hours yield 86,400,000 ms.
    long keepHours = PeerNetworkSettings.getInstance().getPingKeepHours();
    return UnitOfTime.createHours(keepHours).toMilliseconds();
  }
  
  public String toString()
  {
    return "Ping";
  }
  
  /**
   * Child elements go beneath the Ping element rather than the Info element, so anything added
   * later nests inside Ping.
   */
  void addChild(Element childEl)
  {
    this.pingEl.add(childEl);
  }
}
