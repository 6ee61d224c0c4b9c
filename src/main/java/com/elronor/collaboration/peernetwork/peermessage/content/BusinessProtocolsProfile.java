package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.PeerPartnerUtil;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportInterchangeCommunityProfile;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This is class is a content object that represents a business protocols
 * profile.  It contains the full exported transport data.
 */
public class BusinessProtocolsProfile extends Profile
{
	private static final Logger logger =
		Logger.getLogger(BusinessProtocolsProfile.class);

	/**
	 * The InterchangeCommunityProfile element whose transports are imported on receive.
	 */
	private Element intComProfileEl;
    /**
     * On the receiving side this is set from the element name, TradingManual or Trading, and
     * passed to importTransportsPeerNetwork.
     */
    private boolean manual;

	/**
	 * Constructor.  This is the method used on the sending side to create a
	 * business protocols profile content instance.
	 *
	 * @param intComProfileEl The InterchangeCommunityProfile XML element
	 */
	public BusinessProtocolsProfile(Element intComProfileEl, boolean manual)
	{
		this.intComProfileEl= intComProfileEl;
		Element businessProtocolsProfileEl;
        // The wrapper's name is how the receiver learns the manual flag: getContentInstance maps
        // TradingManual to true and Trading to false.
        if (manual)
        {
            businessProtocolsProfileEl = XmlUtil.createElement(TRADING_PROFILE_MANUAL_EL);
        } 
        else 
        {
            businessProtocolsProfileEl = XmlUtil.createElement(TRADING_PROFILE_EL);
        }       
		businessProtocolsProfileEl.add(intComProfileEl);
		super.addChild(businessProtocolsProfileEl);
	}

	/**
	 * Return peers to forward this communication to.
	 *
	 * @return those peers whose trading pickups is set to automatically clone
	 *  to other peers
	 */
	public Collection<RemotePeerParty> getRelayPeers() throws PeerNetworkException
	{
		return PeerPartnerUtil.getTradingPickupAutoClonePeers(true);
	}

	/**
	 * Same as the constructor above with manual false, so the wrapper is always Trading.
	 */
	public BusinessProtocolsProfile(Element intComProfileEl)
	{
		this.intComProfileEl= intComProfileEl;
		Element businessProtocolsProfileEl = XmlUtil.createElement(TRADING_PROFILE_EL);
		businessProtocolsProfileEl.add(intComProfileEl);
		super.addChild(businessProtocolsProfileEl);
	}

	/**
	 * Constructor.  This is called by Profile.getContentInstance() on the
	 * receiving side.
	 *
	 * @param contentEl Content element
	 * @param commandEl Command element
	 * @param cloneEl Clone element
	 * @param profileEl Profile element
	 * @param busProtocolsProfileProfileEl Trading or TradingManual element
	 * @throws PeerNetworkException If unexpected problem occurs.
	 */
	BusinessProtocolsProfile(
		Element contentEl,
		Element commandEl,
		Element cloneEl,
		Element profileEl,
		Element busProtocolsProfileProfileEl,
        boolean manual)
		throws PeerNetworkException
	{
		super(contentEl, commandEl, cloneEl, profileEl);

		this.intComProfileEl = XmlUtil.getElement(busProtocolsProfileProfileEl, ICP_ELEMENT);
        this.manual = manual;
	}

	/**
	 * @see Profile#getContentInstance(Element, Element, Element, Element, Element)
	 */
	static BusinessProtocolsProfile getContentInstance(
		Element contentEl,
		Element commandEl,
		Element cloneEl,
		Element profileEl,
		Element busProtocolsProfileEl)
		throws PeerNetworkException
	{
		// Check for TradingProfile.
		if (busProtocolsProfileEl.getName().equals(TRADING_PROFILE_EL))
		{
			// This is a TradingProfile.
			return new BusinessProtocolsProfile(
				contentEl, commandEl, cloneEl, profileEl, busProtocolsProfileEl, false);
		}
        else if (busProtocolsProfileEl.getName().equals(TRADING_PROFILE_MANUAL_EL))
        {
            // This is a manual TradingProfile.
            return new BusinessProtocolsProfile(
                contentEl, commandEl, cloneEl, profileEl, busProtocolsProfileEl, true);
        }

		// Any other name returns null, so the caller can try other profile types.
		return null;
	}

	/**
	 * Imports the transports of the received business protocols profile.
	 */
	public void receive(Message message) throws PeerNetworkException
	{
		// Business protocols are gated by the TRADING_PICKUPS accept flag of the sender.
		assertAccept(PeerNetwork.CloneType.TRADING_PICKUPS, message.getSenderParty());
		super.receive(message);

		// Both a failed import result and a thrown exception end up in pne. That way the "finished
		// with errors" debug line is written before throwing in either case.
		PeerNetworkException pne=null;

		// Perform the import
		try
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Business protocols profile received. Start the import process");
			}
			ImportInterchangeCommunityProfile icp = new ImportInterchangeCommunityProfile(intComProfileEl, null);
			ImportExportDetails details = icp.importTransportsPeerNetwork(manual);

			// An import that returns without an exception but reports failure is still raised,
			// carrying the fatal message.
			if (!details.isSuccess())
			{
				// import errors

				pne = new PeerNetworkException(
					"Peer network error receiving: " + toString() + "; " + details.getFatalMsg());
			}
		}
		catch (Exception e)
		{
			pne = new PeerNetworkException(
				"Peer network error receiving: " + toString() + "; " + e.getMessage(), e);
		}

		if (pne != null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Import process of Business protocols profile finished with errors");
			}
			throw pne;
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("Import process of Business protocols profile finished");
		}
	}
}
