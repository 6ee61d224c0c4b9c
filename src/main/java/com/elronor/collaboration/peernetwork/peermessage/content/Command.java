package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import org.dom4j.Element;

/**
 * This class represents a Command element in a peer message.  A Command element
 * is always one of the ContentContent objects and pertains to some request
 * to perform an operation.
 */
public abstract class Command extends Content
{
	private static final String COMMAND_EL = "Command";

	/** Command element. */
	private Element commandEl;

	/**
	 * Default constructor for command root element.
	 */
	Command()
	{
		// super.addChild puts the Command element under Content. This class's own addChild would
		// add commandEl beneath itself.
		commandEl = XmlUtil.createElement(COMMAND_EL);
		super.addChild(commandEl);
	}

	/**
	 * Constructor for an existing command element.
	 *
	 * @param contentEl Content element of peer message
	 * @param commandEl Command element of peer message
	 */
	Command(Element contentEl, Element commandEl)
	{
		super(contentEl);
		this.commandEl = commandEl;
	}

	/**
	 * Return an instance of a Command object based on the specified peer message
	 * section.
	 *
	 * @param contentEl Content element of peer message
	 * @param commandEl Command element of peer message
	 * @return correct Command object instance
	 * @throws PeerNetworkException If unexpected problem occurs.
	 */
	static Command getContentInstance(Element contentEl, Element commandEl)
		throws PeerNetworkException
	{
		// Check for Command.
		if (!commandEl.getName().equals(COMMAND_EL))
		{
			// Returning null lets Content try Info, Query and Response.
			return null;
		}

		// This is a Command.  Next level of decoding is child of Command.
		Element commandChildEl = XmlUtil.getOnlyElement(commandEl);

		// Check for Clone.
		Command command = Clone.getContentInstance(contentEl, commandEl, commandChildEl);
		if (command != null)
		{
			return command;
		}

		// Check for Forward.
		command = Forward.getContentInstance(contentEl, commandEl, commandChildEl);
		if (command != null)
		{
			return command;
		}

		// This is some enum type that is not expected.  Bail.
		throw new PeerNetworkException(
			"Unexpected child element found beneath 'Command' element: "
				+ commandChildEl.getName());
	}

	/**
	 * Default implementation for single child element beneath.
	 *
	 * @param childEl Child element to add beneath
	 */
	void addChild(Element childEl)
	{
		// Subclasses add their element beneath Command through this.
		commandEl.add(childEl);
	}
}
