/*
 * Carries a request to delete a named partner or community party between peers, as a Party element
 * with partyName and isCommunity attributes placed beneath the superclass's Delete element. The
 * public constructor builds that element for sending, and the package constructor reads the same
 * attributes back from a parsed message. getContentInstance selects this type only when the child
 * element is named Party. On receipt, the sender's cloning permission is checked first, then the
 * superclass receive runs, and only then is the local party looked up by name and removed.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyHelper;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.PeerPartnerUtil;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import java.util.Collection;

import org.dom4j.Element;

public class PartyDelete
  extends Delete
{
  /**
   * Party element holding this request's attributes: built here when sending, or taken from the
   * parsed message when receiving.
   */
  private Element partyEl;
  private String partyName;
  private boolean isCommunity;
  /**
   * Derived from isCommunity by initPartyType, so both constructors call it after the flag is set.
   * It is used in toString and in error text.
   */
  private String partyType;
  
  public PartyDelete(String partyName, boolean isCommunity)
  {
    this.partyName = partyName;
    this.isCommunity = isCommunity;
    
    // Must follow the assignment of isCommunity, since partyType is derived from it.
    initPartyType();
    
    this.partyEl = XmlUtil.createElement("Party");
    this.partyEl.addAttribute("partyName", partyName);
    // Stored as the text true or false, which the parsing constructor reads back with
    // getAttributeAsBool.
    this.partyEl.addAttribute("isCommunity", Boolean.valueOf(isCommunity).toString());
    // Attaches the Party element beneath the Delete element, so it becomes part of the outgoing
    // message.
    super.addChild(this.partyEl);
  }
  
  PartyDelete(Element contentEl, Element commandEl, Element cloneEl, Element deleteEl, Element partyEl)
    throws PeerNetworkException
  {
    super(contentEl, commandEl, cloneEl, deleteEl);
    
    this.partyEl = partyEl;
    this.partyName = XmlUtil.getAttribute(partyEl, "partyName");
    this.isCommunity = XmlUtil.getAttributeAsBool(partyEl, "isCommunity");
    
    initPartyType();
  }
  
  static PartyDelete getContentInstance(Element contentEl, Element commandEl, Element cloneEl, Element deleteEl, Element partyEl)
    throws PeerNetworkException
  {
    // A null result tells the caller that this element is not a party deletion.
    if (!partyEl.getName().equals("Party")) {
      return null;
    }
    return new PartyDelete(contentEl, commandEl, cloneEl, deleteEl, partyEl);
  }
  
  public Collection<RemotePeerParty> getRelayPeers()
    throws PeerNetworkException
  {
    // Relay targets come from PeerPartnerUtil and are chosen by whether this deletion is for a
    // community or a partner.
    return PeerPartnerUtil.getPartyAutoClonePeers(this.isCommunity, true);
  }
  
  public String toString()
  {
    return "Delete " + this.partyType + ": " + this.partyName;
  }
  
  public void receive(Message collaborationMessage)
    throws PeerNetworkException
  {
    // The sender is checked for community (application delivery) or partner cloning before the
    // superclass runs and before any local party is touched.
    assertAccept(this.isCommunity ? PeerNetwork.CloneType.APP_DELIVERIES : PeerNetwork.CloneType.PARTNERS, collaborationMessage.getSenderParty());
    super.receive(collaborationMessage);
    
    PartyManager partyMgr = PartyManagerFactory.getPartyManager();
    try
    {
      Party party = partyMgr.getPartyByName(this.partyName);
      // A name that no longer exists locally is an error, not a silent no-op, so a repeated delete
      // of the same party fails.
      if (party == null) {
        throw new PeerNetworkException("Unable to process " + toString() + " request because " + this.partyType + " was not found");
      }
      PartyHelper.removeParty(party);
    }
    catch (PartyManagerException e)
    {
      // Party manager failures are wrapped, so callers of receive see only PeerNetworkException.
      PeerNetworkException pne = new PeerNetworkException(e);
      pne.fillInStackTrace();
      throw pne;
    }
  }
  
  private void initPartyType()
  {
    this.partyType = (this.isCommunity ? "community" : "partner");
  }
}
