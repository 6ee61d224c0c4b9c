/*
 * Wraps a Query element sent between peers, whose content is handed to the global tracker when
 * received. There are two parse entry points: one takes a Content element plus a candidate Query
 * element, and the other takes the Content element alone and locates its single Query child. A
 * query is never relayed, and its keep time uses the response-and-query keep hours setting.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.GlobalTrackerUtil;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.PeerNetworkSettings;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;
import com.elronor.util.UnitOfTime;

import java.util.ArrayList;
import java.util.Collection;

import org.dom4j.Element;

public class Query
  extends Content
{
  private static final String QUERY_EL = "Query";
  private Element queryEl;
  
  Query()
  {
    this.queryEl = XmlUtil.createElement("Query");
    super.addChild(this.queryEl);
  }
  
  Query(Element contentEl, Element queryEl)
  {
    super(contentEl);
    this.queryEl = queryEl;
  }
  
  /**
   * Returns null when the given element is not named Query. Otherwise it keeps the query's single
   * child element, not Query itself, as queryEl.
   */
  public static Query getContentInstance(Element contentEl, Element queryEl)
    throws PeerNetworkException
  {
    if (!queryEl.getName().equals("Query")) {
      return null;
    }
    Element queryChildEl = XmlUtil.getOnlyElement(queryEl);
    
    Query query = new Query(contentEl, queryChildEl);
    if (query != null) {
      return query;
    }
    throw new PeerNetworkException("Unexpected child element found beneath 'Query' element: " + queryChildEl.getName());
  }
  
  /**
   * Unlike the overload above, this one throws instead of returning null, and it keeps the Query
   * element itself as queryEl.
   */
  public static Query getContentInstance(Element contentEl)
    throws PeerNetworkException
  {
    if (!contentEl.getName().equals("Content")) {
      throw new PeerNetworkException("Unexpected content element");
    }
    Element queryChildEl = XmlUtil.getOnlyElement(contentEl);
    if (!queryChildEl.getName().equals("Query")) {
      throw new PeerNetworkException("Unexpected child element found beneath 'Query' element: " + contentEl.getName());
    }
    return new Query(contentEl, queryChildEl);
  }
  
  public Collection<RemotePeerParty> getRelayPeers()
  {
    return new ArrayList(0);
  }
  
  /**
   * Added elements go beneath queryEl, which builds the query body when sending.
   */
  void addChild(Element childEl)
  {
    this.queryEl.add(childEl);
  }
  
  public long getKeepMillis()
  {
    // For example, 12 keep hours give 43,200,000 ms.
    long keepHours = PeerNetworkSettings.getInstance().getResponseAndQueryKeepHours();
    return UnitOfTime.createHours(keepHours).toMilliseconds();
  }
  
  public boolean isQuery()
  {
    return true;
  }
  
  public String toString()
  {
    return "Query";
  }
  
  public void receive(Message message)
    throws PeerNetworkException
  {
    // The superclass receive runs first. Then the whole Content element is published, along with
    // the sender's party id as text.
    super.receive(message);
    GlobalTrackerUtil.publishQuery(getContentElement(), message.getSenderPartyId().toString());
  }
}
