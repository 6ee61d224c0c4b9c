/*
 * Abstract base for profile clone content: a Profile element under the Clone element, holding one
 * child that names the concrete profile kind. getContentInstance takes that single child and
 * offers it in turn to each concrete profile parser. It returns the first non-null result and
 * throws when none accepts the child. Subclasses add their own elements through addChild, which
 * puts them beneath Profile.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import org.dom4j.Element;

public abstract class Profile
  extends Clone
{
  private static final String PROFILE_EL = "Profile";
  private Element profileEl;
  
  Profile()
  {
    this.profileEl = XmlUtil.createElement("Profile");
    super.addChild(this.profileEl);
  }
  
  Profile(Element contentEl, Element commandEl, Element cloneEl, Element profileEl)
  {
    super(contentEl, commandEl, cloneEl);
    this.profileEl = profileEl;
  }
  
  static Profile getContentInstance(Element contentEl, Element commandEl, Element cloneEl, Element profileEl)
    throws PeerNetworkException
  {
    // Null tells the caller that this element is not a profile at all. That differs from the
    // exception below, which is for a Profile with an unknown child.
    if (!profileEl.getName().equals("Profile")) {
      return null;
    }
    // Profile is expected to have a single child element, which decides the concrete type.
    Element profileChildEl = XmlUtil.getOnlyElement(profileEl);
    
    // Each parser returns null when the child's name is not its own, so the next one in this chain
    // is tried.
    Profile profile = PartnerProfile.getContentInstance(contentEl, commandEl, cloneEl, profileEl, profileChildEl);
    if (profile != null) {
      return profile;
    }
    profile = IntegrationDeliveryProfile.getContentInstance(contentEl, commandEl, cloneEl, profileEl, profileChildEl);
    if (profile != null) {
      return profile;
    }
    profile = IntegrationPickupProfile.getContentInstance(contentEl, commandEl, cloneEl, profileEl, profileChildEl);
    if (profile != null) {
      return profile;
    }
    profile = BusinessProtocolsProfile.getContentInstance(contentEl, commandEl, cloneEl, profileEl, profileChildEl);
    if (profile != null) {
      return profile;
    }
    profile = EbicsUsersProfile.getContentInstance(contentEl, commandEl, cloneEl, profileEl, profileChildEl);
    if (profile != null) {
      return profile;
    }
    profile = CpaProfile.getContentInstance(contentEl, commandEl, cloneEl, profileEl, profileChildEl);
    if (profile != null) {
      return profile;
    }
    profile = ApplicationDeliveryProfile.getContentInstance(contentEl, commandEl, cloneEl, profileEl, profileChildEl);
    if (profile != null) {
      return profile;
    }
    throw new PeerNetworkException("Unexpected child element found beneath 'Profile' element: " + profileChildEl.getName());
  }
  
  void addChild(Element childEl)
  {
    // Overrides the superclass addChild so content nests under Profile. The constructor above
    // calls super.addChild to attach Profile itself one level up.
    this.profileEl.add(childEl);
  }
}
