/*
 * Models reply content in a peer message as a "Response" XML element under the content element. It
 * is either built fresh for sending or wrapped around elements parsed from an incoming message.
 * Responses are never relayed and are kept for a configured number of hours. On receipt, a
 * response publishes its query results, tagged with the sender's party id.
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

/**
 * A response represents a reply to a particular query.
 */
 
public class Response extends Content
{
   private static final String QUERY_RESPONSE_EL = "Response";
   
   //---------- Member variables ---------
   private Element responseEl;

   //---------- Ctor -------------------------
   Response()
   {
      // super.addChild is called directly so the new element goes under the content element; this
      // class's own override would add responseEl to itself.
      responseEl = XmlUtil.createElement(QUERY_RESPONSE_EL);
      super.addChild(responseEl);
   }

   Response(Element contentEl, Element responseEl)
   {
      super(contentEl);
      this.responseEl = responseEl;
   }

   //----------- static methods ----------
   public static Response getContentInstance(Element contentEl, Element responseEl)
      throws PeerNetworkException
   {
      // A different element name returns null instead of throwing.
      if (!responseEl.getName().equals(QUERY_RESPONSE_EL))
         return null;

      // The Response element's single child, not the Response element itself, becomes responseEl
      // here, so later addChild calls nest beneath that child.
      Element queryChildEl = XmlUtil.getOnlyElement(responseEl);
      Response response = new Response(contentEl, queryChildEl);
      if (response != null)
         return response;
      
      throw new PeerNetworkException(
             "Unexpected child element found beneath 'Response' element: "
                 + queryChildEl.getName());
   }
   
   public static Response getContentInstance(Element contentEl) 
      throws PeerNetworkException
   {
      // Unlike the two-argument form, this checks from the top: the root must be Content and its
      // only child must be Response.
      if (!contentEl.getName().equals("Content"))
         throw new PeerNetworkException("Unexpected content element");
      
      Element queryChildEl = XmlUtil.getOnlyElement(contentEl);
      if (!queryChildEl.getName().equals(QUERY_RESPONSE_EL))
         throw new PeerNetworkException(
             "Unexpected child element found beneath 'Response' element: "
             + contentEl.getName());
      
      // Here responseEl is the Response element itself.
      return new Response(contentEl, queryChildEl);
   }
   
   //------------- Content overrides ---------
    /**
     * Responses are not relayed to any peers.
     */
   public Collection<RemotePeerParty> getRelayPeers()
   {
      return new ArrayList<RemotePeerParty>(0);
   }

   void addChild(Element childEl)
   {
      responseEl.add(childEl);
   }
   
   public long getKeepMillis()
   {
      long keepHours =
         PeerNetworkSettings.getInstance().getResponseAndQueryKeepHours();
      // For example, a setting of 24 hours gives 86,400,000 ms.
      return UnitOfTime.createHours(keepHours).toMilliseconds();
   }
   
   public boolean isResponse()
   {
      return true;
   }
   
   public String toString()
   {
      return QUERY_RESPONSE_EL;
   }
   
   public void receive(Message message) throws PeerNetworkException
   {
      // Base handling runs first, so results are published only if it does not throw.
      super.receive(message);

      GlobalTrackerUtil.publishQueryResults(getContentElement()
                                           ,message.getSenderPartyId().toString()
                                           );
   }
}
