package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.PeerPartnerUtil;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;

import java.util.Collection;

import org.dom4j.Element;

/**
 * This is class is a specific deletion content object that represents a CPA
 * to be deleted.  It contains only the delete content.
 */
public class CpaDelete extends Delete
{
    private Element cpaEl;
    private String cpaId;

	/**
	 * Constructor.
	 *
	 * @param cpaId Id of the CPA to be deleted
	 */
	public CpaDelete(String cpaId)
	{
        this.cpaId = cpaId;

		// The receiver recognises a Cpa element by its name and reads the id from the cpaId
		// attribute.
		this.cpaEl = XmlUtil.createElement(CPA_EL);
		this.cpaEl.addAttribute(CPA_ID_ATTR, cpaId);
		super.addChild(cpaEl);
	}

	/**
	 * Constructor.  This is called on the receiving side.
	 *
	 * @param contentEl Content element
	 * @param commandEl Command element
	 * @param cloneEl Clone element
	 * @param deleteEl Delete element
	 * @param cpaEl The Cpa element
	 * @throws PeerNetworkException If unexpected problem occurs.
	 */
	CpaDelete(
		Element contentEl,
		Element commandEl,
		Element cloneEl,
		Element deleteEl,
		Element cpaEl)
		throws PeerNetworkException
	{
		super(contentEl, commandEl, cloneEl, deleteEl);

		this.cpaEl = cpaEl;
		// The id is read from the attribute, so toString and the removal use the received value.
		this.cpaId = XmlUtil.getAttribute(cpaEl, CPA_ID_ATTR);
	}

	/**
	 * @see Delete#getContentInstance
	 */
	static CpaDelete getContentInstance(
		Element contentEl,
		Element commandEl,
		Element cloneEl,
		Element deleteEl,
		Element cpaEl)
		throws PeerNetworkException
	{
		// Check for Cpa.
		if (!cpaEl.getName().equals(CPA_EL))
		{
			// Returning null lets Delete try other deletion types.
			return null;
		}

		// This is an CpaDelete.
		return new CpaDelete(
			contentEl, commandEl, cloneEl, deleteEl, cpaEl);
	}

	/**
	 * Return peers to forward this communication to.
	 *
	 * @return those peers whose CPA set is set to automatically clone
	 *  to other peers
	 */
	public Collection<RemotePeerParty> getRelayPeers() throws PeerNetworkException
	{
		return PeerPartnerUtil.getCpaAutoClonePeers(true);
	}

	/**
	 * @see Object#toString
	 */
	public String toString()
	{
		// Used in the receive log line and in assertAccept error messages.
		return "Delete CPA: " + cpaId;
	}

	/**
	 * Removes the CPA named by the received message.
	 */
	public void receive(Message collaborationMessage)
		throws PeerNetworkException
	{
		// Checked against the CPAS accept flag before the receive is logged or anything is
		// removed.
		assertAccept(PeerNetwork.CloneType.CPAS, collaborationMessage.getSenderParty());
		super.receive(collaborationMessage);

		// Perform the removal
		try
		{
			Cpa.removeCpa(cpaId, false);
		}
		catch (Throwable t)
		{
			// Any Throwable, Errors included, reaches callers only as a PeerNetworkException.
			PeerNetworkException pne =  new PeerNetworkException(t);
			pne.fillInStackTrace();
			throw pne;
		}
	}
}
