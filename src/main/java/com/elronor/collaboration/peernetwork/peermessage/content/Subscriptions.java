/*
 * Holds a peer's community subscriptions both as a list of names and as a "Subscriptions" XML
 * element with one GenericParty child per name. One constructor builds the element from the names;
 * the other reads the element from a partner profile element and rebuilds the name list from it.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class Subscriptions
{
   private static final Logger logger =
      Logger.getLogger(Subscriptions.class.getName());

   private static final String SUBSCRIPTIONS_EL = "Subscriptions";

   //--------- member variables ---------
   private Element subscriptionsEl;
   private Collection<String> communityList;

   //----------- ctor --------------
   Subscriptions(Collection<String> communityList)
   {
      this.communityList = communityList;
      subscriptionsEl = XmlUtil.createElement(SUBSCRIPTIONS_EL);
      // The XML children follow the collection's iteration order, and an empty collection gives an
      // empty element.
      for (String communityName: communityList)
      {
         GenericParty genericParty = new GenericParty(communityName);
         subscriptionsEl.add(genericParty.getPartyElement());
      }
   }

   Subscriptions(Element partnerProfileEl)
      throws PeerNetworkException
   {
      subscriptionsEl = XmlUtil.getElement(partnerProfileEl
                                          ,SUBSCRIPTIONS_EL
                                          ,false);
      communityList = GenericParty.createPartyList(subscriptionsEl);
   }

   //------------ package protected methods ---------

   Collection<String> getCommunityList()
   {
      return communityList;
   }
   
   Element getSubscriptionsElement()
   {
      return subscriptionsEl;
   }
}
