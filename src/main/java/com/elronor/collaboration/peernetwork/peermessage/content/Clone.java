package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import org.dom4j.Element;

/**
 * This class represents a Clone element in a peer message.  A Clone element is
 * always one of the ContentContent objects and pertains to the cloning of some
 * information at the receiving end.
 */
public abstract class Clone extends Command
{
	private static final String CLONE_EL = "Clone";

	static final protected String APPLICATION_PROFILE_EL = "Application";
	static final protected String COMMUNITY_PROFILE_EL = "Community";
	static final protected String CPA_EL = "Cpa";
	static final protected String CPA_ID_ATTR = "cpaId";
	static final protected String EBICS_USERS_EL = "EbicsUsers";
	static final protected String ICP_ELEMENT = "InterchangeCommunityProfile";
	static final protected String IDP_ELEMENT = "IntegrationDeliveryProfile";
	static final protected String INTEGRATION_PROFILE_EL = "Integration";
	static final protected String LOCAL_PARTY_NAME_ATTR = "localPartyName";
	static final protected String NAME_ATTR = "name";
	static final protected String PARTNER_PROFILE_EL = "Partner";
	static final protected String PARTY_EL = "Party";
	static final protected String PARTY_IS_COMMUNITY_ATTR = "isCommunity";
	static final protected String PARTY_NAME_ATTR = "partyName";
	static final protected String TRADING_PROFILE_EL = "Trading";
	static final protected String TRADING_PROFILE_MANUAL_EL = "TradingManual";

	/**
	 * Clone element.
	 */
	private Element cloneEl;

	/**
	 * Default constructor for clone root element.
	 */
	Clone()
	{
		// super.addChild puts the Clone element under the Command element. A plain addChild would
		// run this class's override, whose cloneEl is still null while the superclass constructor
		// runs.
		cloneEl = XmlUtil.createElement(CLONE_EL);
		super.addChild(cloneEl);
	}

	/**
	 * Constructor for an existing clone element.
	 *
	 * @param contentEl Content element of peer message
	 * @param commandEl Command element of peer message
	 * @param cloneEl Clone element of peer message
	 */
	Clone(Element contentEl, Element commandEl, Element cloneEl)
	{
		super(contentEl, commandEl);
		this.cloneEl = cloneEl;
	}

	/**
	 * Return an instance of a Clone object based on the specified peer message
	 * section.
	 *
	 * @param contentEl Content element of peer message
	 * @param commandEl Command element of peer message
	 * @param cloneEl Clone element of peer message
	 * @return correct Clone object instance
	 * @throws PeerNetworkException If unexpected problem occurs.
	 */
	static Clone getContentInstance(
		Element contentEl,
		Element commandEl,
		Element cloneEl)
		throws PeerNetworkException
	{
		// Check for Clone.
		if (!cloneEl.getName().equals(CLONE_EL))
		{
			// Returning null lets Command try Forward next.
			return null;
		}

		// This is a Clone.  Next level of decoding is child of Clone.
		Element cloneChildEl = XmlUtil.getOnlyElement(cloneEl);

		// Check for Profile types.
		Clone clone = Profile.getContentInstance(contentEl, commandEl, cloneEl, cloneChildEl);
		if (clone != null)
		{
			return clone;
		}

		// Check for Delete.
		clone = Delete.getContentInstance(contentEl, commandEl, cloneEl, cloneChildEl);
		if (clone != null)
		{
			return clone;
		}

		// Check for SystemSetting.
		clone = SystemSetting.getContentInstance(contentEl, commandEl, cloneEl, cloneChildEl);
		if (clone != null)
		{
			return clone;
		}

		// This is some enum type that is not expected.  Bail.
		throw new PeerNetworkException(
			"Unexpected child element found beneath 'Clone' element: "
				+ cloneChildEl.getName());
	}

	/**
	 * Convenience method to make sure this peer message should be accepted for
	 * loading into the system
	 *
	 * @param type Type of clone type to assert "can accept" into system
	 * @param senderParty Party who is sending this message
	 * @throws PeerNetworkException If unexpected problem occurs.
	 */
	void assertAccept(PeerNetwork.CloneType type, Party senderParty)
		throws PeerNetworkException
	{
		// Assert that the sender is a peer partner.
		if (senderParty == null)
		{
			// A message with no sender party is refused outright.
			throw new PeerNetworkException(
				"Unable to determine sender party for peer message: "
					+ this.toString());
		}
		
		// The casts to RemotePeerParty below rely on this check having passed.
		if (!PeerNetwork.isRemotePeerParty(senderParty))
		{
			throw new PeerNetworkException(
				"Sender of peer message appears not to be a peer partner: "
					+ senderParty.getPartyName());
		}
		String senderPartyName = senderParty.getPartyName();

		// Make sure this peer network type is accepted from this sender
		boolean isAllowed = false;
		// Each clone type reads its own accept flag. A type with no case here throws instead of
		// being allowed.
		switch (type)
		{
			case PARTNERS:
				isAllowed = ((RemotePeerParty)senderParty).isPartnerAccept();
				break;
				
			case APP_DELIVERIES:
				isAllowed = ((RemotePeerParty)senderParty).isIntDelAccept();
				break;
				
			case APP_PICKUPS:
				isAllowed = ((RemotePeerParty)senderParty).isIntPickAccept();
				break;
				
			case TRADING_PICKUPS:
				isAllowed = ((RemotePeerParty)senderParty).isTradingPickAccept();
				break;
				
			case EBICS_USERS:
				isAllowed = ((RemotePeerParty)senderParty).isEbicsUsersAccept();
				break;
				
			case CPAS:
				isAllowed = ((RemotePeerParty)senderParty).isCpaAccept();
				break;
				
			default:
				throw new PeerNetworkException(
					"Cannot accept inbound message '" + toString() + "', unknown cloning type [" + type + "].");
		}

		// A disabled flag rejects the message; the text points at the sender's rules.
		if (!isAllowed)
		{
			throw new PeerNetworkException(
				"Cannot accept inbound message '" + toString() + "' because accepting " +
				type.value() + " information from peer '" + senderPartyName + "' is disabled. " +
				"(Check Rules for " + senderPartyName + ")");
		}
	}

	/**
	 * Default implementation for single child element beneath.
	 *
	 * @param childEl Child element to add beneath
	 */
	void addChild(Element childEl)
	{
		// Subclasses add their element beneath Clone through this.
		cloneEl.add(childEl);
	}
}
