package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This is the root class for all peer network content instances.  All of these
 * objects share:
 *
 * - A single "Content" root element
 * - The ability to instantiate an instance of the subclass given
 *   a Message instance
 * - The ability to "receive" this content
 *
 */
public abstract class Content
{
	private static final Logger logger = 
	Logger.getLogger("com.elronor.collaboration.peernetwork.peermessage.content.Content");

	private static final String CONTENT_EL = "Content";

	/** Content element. */
	private Element contentEl;

	/**
	 * Default constructor for content root element.
	 */
	Content()
	{
		// This is the root that each subclass level hangs its element under when building a
		// message to send.
		contentEl = XmlUtil.createElement(CONTENT_EL);
	}
	
	/**
	 * Constructor for an existing content element.
	 *
	 * @param contentEl Element form of content object
	 */
	Content(Element contentEl)
	{
		this.contentEl = contentEl;
	}

	/**
	 * Return an instance of an subclass object based on the specified peer
	 * message document.
	 *
	 * @param peerMessageEl PeerMessage root XML element
	 * @return correct content object
	 * @throws PeerNetworkException If the content element is missing or unexpected.
	 */
	public static Content getContentInstance(Element peerMessageEl)
		throws PeerNetworkException
	{
		// Start at the root (PeerMessage) element and go to Content.
		Element contentEl = XmlUtil.getElement(peerMessageEl, CONTENT_EL);
		// The single child of Content decides which subclass is built.
		Element contentChildEl = XmlUtil.getOnlyElement(contentEl);

		// Check for Command.
		Content content = Command.getContentInstance(contentEl, contentChildEl);
		if (content != null)
		{
			return content;
		}

		// Check for Info.
		content = Info.getContentInstance(contentEl, contentChildEl);
		if (content != null)
		{
			return content;
		}

		// Check for Query.
		content = Query.getContentInstance(contentEl, contentChildEl);
		if (content != null)
		{
			return content;
		}

		// Check for Response.
		content = Response.getContentInstance(contentEl, contentChildEl);
		if (content != null)
		{
			return content;
		}

		// This is some enum type of Content that is not expected.  Bail.
		throw new PeerNetworkException(
			"Unexpected child element found beneath 'Content' element: "
				+ contentChildEl.getName());
	}

	/**
	 * Default implementation for single child element beneath.
	 *
	 * @param childEl Child element to add beneath
	 */
	void addChild(Element childEl)
	{
		contentEl.add(childEl);
	}

	/**
	 * @return this object's content element
	 */
	public Element getContentElement()
	{
		return contentEl;
	}

	/**
	 * Default toString implementation just returns name of class.  Subclasses are expected
	 * to override and provide a more specific answer.
	 *
	 * @return short string describing this object
	 */
	public String toString()
	{
		// Used in log lines and in exception messages such as those from assertAccept.
		return getClassName();
	}

	/**
	 * Default is false.  Subclasses override as needed.
	 * @return true if this is a ping content object
	 */
	public boolean isPing()
	{
		return false;
	}

	/**
	 * Default is false.  Subclasses override as needed.
	 * @return true if this is a query content object
	 */
	public boolean isQuery()
	{
		return false;
	}

	/**
	 * Default is false.  Subclasses override as needed.
	 * @return true if this is a response content object
	 */
	public boolean isResponse()
	{
		return false;
	}

	/**
	 * Default is true.  Subclasses override as needed.
	 * @return true if send/receive logging should be performed on this object
	 */
	public boolean isLogSendReceive()
	{
		return true;
	}

	/**
	 * Depending on type and current local customer configuration, it may not be
	 * possible or allowed to perform the operation described by the Message
	 * object.  If it is not, the sender's message must be forwarded on to the
	 * next peer in line in the direction of the original peer who it is determined
	 * is not capable of performing it.  The subclasses should override this
	 * method to allow the message to be processed in accordance.
	 *
	 * @return Peers who the currently received message should be relayed to.
	 * @throws PeerNetworkException If the relay peers cannot be determined
	 */
	public abstract Collection<RemotePeerParty> getRelayPeers()
		throws PeerNetworkException;

	/**
	 * This method is called only when the sender is not expecting a return
	 * response.  This method allows this on-demand content to return a time in
	 * milliseconds that this message can be kept before being flushed.  A value
	 * of -1 means don't keep it.  A value of 0 means if cannot be delivered
	 * immediately, return a "cannot deliver" response to sender. A positive
	 * value means keep it for that number of milliseconds if necessary.
	 *
	 * @return -1 means don't keep at all, 0 means response needed, >0 means
	 *  this number of milliseconds
	 */
	public long getKeepMillis()
	{
		// -1 means the message is not kept; 0 asks for a "cannot deliver" response; a positive
		// value is a keep time in milliseconds.
		return -1;
	}

	/**
	 * @return this instance's class name
	 */
	private String getClassName()
	{
		// Class.toString gives "class " plus the full name. For example, "class a.b.CpaDelete"
		// becomes "CpaDelete", while a class in the default package keeps the whole text, "class
		// Foo".
		String fullClass = getClass().toString();
		int lastDot = fullClass.lastIndexOf(".");
		return (lastDot == -1)
			? fullClass
			: fullClass.substring(lastDot + 1);
	}

	/**
	 * Receive method called each time a Message is received.  Subclasses should
	 * override to perform their necessary processing, but should call this
	 * method at the beginning of their own method.
	 *
	 * @param message Message object for which this class is a content object
	 * @throws PeerNetworkException If unexpected problem occurs.
	 */
	public void receive(Message message)
		throws PeerNetworkException
	{
		// Logs at info when debug is on even for subclasses whose isLogSendReceive returns false.
		if (logger.isDebugEnabled() || isLogSendReceive())
		{
			logger.info("Peer network receiving: " + this.toString());
		}
	}
}
