package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.transport.ExchangePoint;

/**
 * A business protocol builder that leaves the collaboration untouched;
 * every building step is a no-op.
 */
public class MessageMetadataBuilder
       extends BusinessProtocolBuilder
{

	/**
	 * Holds no state. fillInTheBlanks is final, so subclasses cannot add completion steps, while
	 * the other no-op methods can still be overridden.
	 */
	public MessageMetadataBuilder()
	{
	
	}


	/**
	 * MessageMetadataBuilder does not use the ExchangePoint
	 */
	public void processExchangePoint(final ExchangePoint exchangePoint)
	{
		//nothing
	}

	/**
	 * MessageMetadataBuilder does not use the Exchange Point
	 */
	public void fillInExchangePoint()
	{
		//nothing
	}

	/**
	 * MessageMetadataBuilder does not use ReliableMessaging
	 */
	public void processReliableMessaging(final ReliableMessaging reliableMessaging)
	{
		//nothing
	}

	/**
	 * MessageMetadataBuilder does not use MessageSecurity
	 */
	public void processMessageSecurity(final MessageSecurity messageSecurity)
	{
		//nothing
	}

	/**
	 * MessageMetadataBuilder has no blanks to fill in.
	 */
	public final void fillInTheBlanks()
	{
		//nothing
	}

	/**
	 * This does nothing for the MessageMetadataBuilder.
	 */
	public void fillInExchangePointMetadata()
	  throws CollaborationBuilderException
	{
		//nothing
	}

}
