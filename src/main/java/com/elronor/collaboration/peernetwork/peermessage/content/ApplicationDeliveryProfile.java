package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.PeerPartnerUtil;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;
import com.elronor.collaboration.profile.CloneMode;
import com.elronor.collaboration.profile.ImportInterchangeCommunityProfile;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.xml.Dom4jUtil;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This is class is a content object that represents an application delivery
 * profile.  It contains the full exported transport data.
 */
public class ApplicationDeliveryProfile extends Profile
{
	private static final Logger logger =
		Logger.getLogger(ApplicationDeliveryProfile.class);

	/**
	 * The IntegrationDeliveryProfile element. It may be null on the sending side; on the receiving
	 * side it is read from the received Application element.
	 */
	private Element idpChildEl;

	/**
	 * Constructor.  This is the method used on the sending side to create an
	 * application delivery profile content instance.
	 *
	 * @param ippChildEl The IntegrationDeliveryProfile XML element
	 */
	public ApplicationDeliveryProfile(Element ippChildEl)
	{
		// Save off idpChildEl for other processing below.
		idpChildEl = ippChildEl;

		// The wrapper is named "Application" because getContentInstance matches that name on the
		// receiving side. With a null ippChildEl the wrapper is sent empty.
		Element intPickProfileEl = XmlUtil.createElement("Application");
		if (ippChildEl != null)
		{
			intPickProfileEl.add(ippChildEl);
		}
		super.addChild(intPickProfileEl);
	}

	/**
	 * Constructor.  This is called by Profile.getContentInstance() on the
	 * receiving side.
	 *
	 * @param contentEl Content element
	 * @param commandEl Command element
	 * @param cloneEl Clone element
	 * @param profileEl Profile element
	 * @param intDelProfileEl ApplicationDeliveryProfile element
	 * @throws PeerNetworkException If unexpected problem occurs.
	 */
	public ApplicationDeliveryProfile(
		Element contentEl,
		Element commandEl,
		Element cloneEl,
		Element profileEl,
		Element intDelProfileEl)
		throws PeerNetworkException
	{
		super(contentEl, commandEl, cloneEl, profileEl);

		this.idpChildEl =
			XmlUtil.getElement(intDelProfileEl, "IntegrationDeliveryProfile", true);
	}

	/**
	 * @see Profile#getContentInstance(Element, Element, Element, Element, Element)
	 */
	protected static Profile getContentInstance(
		Element contentEl,
		Element commandEl,
		Element cloneEl,
		Element profileEl,
		Element appDeliveryProfileEl)
		throws PeerNetworkException
	{
		// Check for ApplicationProfile.
		if (!"Application".equals(appDeliveryProfileEl.getName()))
		{
			// Returning null tells the caller that this element is not an application delivery
			// profile, so another profile type can be tried.
			return null;
		}

		// This is an ApplicationDeliveryProfile.
		return new ApplicationDeliveryProfile(
			contentEl, commandEl, cloneEl, profileEl, appDeliveryProfileEl);
	}

	/**
	 * Return peers to forward this communication to.
	 *
	 * @return those peers whose application pickups is set to automatically clone
	 *  to other peers
	 */
	public Collection<RemotePeerParty> getRelayPeers() throws PeerNetworkException
	{
		return PeerPartnerUtil.getIntPickupAutoClonePeers(true);
	}

	/**
	 * Imports the received application delivery profile.
	 */
	public void receive(Message message) throws PeerNetworkException
	{
		// Acceptance is checked before super.receive, so a refused sender throws before the
		// receive is logged.
		assertAccept(PeerNetwork.CloneType.APP_DELIVERIES, message.getSenderParty());
		super.receive(message);

		try
		{
			long startTime = System.currentTimeMillis();

			// Perform the import
			String action = XmlUtil.getAttribute(idpChildEl, "cloneMode", false);
			ImportInterchangeCommunityProfile icp;	
			// cloneMode is optional. When it is absent, every existing integration producer
			// exchange point is removed and the whole profile is reimported in UPDATE mode.
			if (null != action )
			{
				// valueOf throws IllegalArgumentException for a name CloneMode does not define.
				// The catch below logs it and rethrows it wrapped in PeerNetworkException.
				CloneMode cloneMode = CloneMode.valueOf(action);
				switch(cloneMode)
				{
					case ADD :
						// ADD imports with ImportMode.IGNORE and UPDATE imports with
						// ImportMode.UPDATE.
						icp = new ImportInterchangeCommunityProfile(ImportMode.IGNORE, idpChildEl);
						break;
					case UPDATE:
						icp = new ImportInterchangeCommunityProfile(ImportMode.UPDATE, idpChildEl);
						break;
					case DELETE :
						handleDeleteCloneMode();
						// DELETE returns without importing, so neither the import nor the timing
						// log runs.
						return;
					default :
						throw new PeerNetworkException(
							"Unable to import Application delivery, unknown cloneMode [" + cloneMode + "]");	
				} // end switch
			}
			else
			{
				// delete all existing application delivery ExchangePoints
				for (ExchangePoint ep :
					ExchangePointManager.getInstance().getIntegrationProducerExchangePoints())
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Deleting application delivery ExchangePoint " + ep);
					}
					// Every exchange point is removed before icp is built, so the import starts
					// from none.
					ep.remove();                       
				}

				icp = new ImportInterchangeCommunityProfile(ImportMode.UPDATE, idpChildEl);
			}
			
			// Now handle the import
			icp.importApplicationDeliveryProfile();

			if (logger.isDebugEnabled())
			{
				long endTime = System.currentTimeMillis();
				logger.debug(" Application Delivery imported in "
							+ (endTime - startTime)
							+ " milliseconds. ");
			} // endif
		}
		catch (Exception e)
		{
			// Every failure is logged here and rethrown as a PeerNetworkException, including the
			// unknown-mode exception thrown above.
			logger.error("Unable to import Application delivery from peer.", e);
			throw new PeerNetworkException(e);
		}
	}

	/**
	 * Only the first child of the Transports element is used, and its friendly name selects the
	 * exchange point to remove. Returns true only when a match was found and removed. No
	 * Transports element, no children, no friendly name or no match gives false and removes
	 * nothing.
	 */
	private boolean handleDeleteCloneMode()
	{
		// in clone mode delete we specifically look for transports in the
		// IntegrationDelveryProfile doc.
		Element specificTransport = null;
		List specificTransports = null;
		ExchangePoint ep = null;
		// get Transports node
		Element transportElement = Dom4jUtil.getChild(
						idpChildEl, ProfileConstant.TRANSPORTS.getValue());
		if (transportElement != null)
		{
			specificTransports = transportElement.elements();
		} // end if
		// get SpecificTransport nodes
		if (specificTransports != null && specificTransports.size() > 0)
		{		
			specificTransport = (Element)specificTransports.get(0);		
		} // end if
		// get SpecificTransport friendly name
		String friendlyName = null;
		if (specificTransport != null)
		{
			friendlyName = specificTransport.attributeValue(ProfileConstant.FRIENDLY_NAME.getValue());
		} // end if
		// Check ExchangePointManager for transport with the same name
		// for it
		if (friendlyName != null)
		{
			ep = ExchangePointManager.getInstance().getExchangePointByFriendlyName(friendlyName) ;
		} // end if
		if ( ep != null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Deleting application delivery ExchangePoint " + ep);
			}
			ep.remove();

			return true;
		}
		return false;
	}
}
