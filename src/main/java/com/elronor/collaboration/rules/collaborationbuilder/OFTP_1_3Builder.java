/*
 * Completes an OFTP 1.3 collaboration. It copies the receiver protocol's enabled flag onto the
 * working business protocol, swaps a shared exchange point for the exchange point it polls, and
 * applies exchange point security only when that point requires it and the message's sender is a
 * local party.
 */
package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.OFTP_1_3;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpSharedExchangePoint;

public class OFTP_1_3Builder
extends BaseBusinessProtocolBuilder
{

public OFTP_1_3Builder()
{
}

protected String getType()
{
	return "Oftp_1_3";
}

protected boolean isValidExchangePoint(final ExchangePoint exchangePoint)
{
	return (new OFTP_1_3()).isValidExchangePoint(exchangePoint);
}

protected boolean isType(final BusinessProtocol bizProtocol)
{
	return (bizProtocol != null) && "Oftp_1_3".equals(bizProtocol.getType());
}

/**
 * Supplied message security is ignored, and the working protocol's security stays as configured.
 */
public void processMessageSecurity(final MessageSecurity messageSecurity)
		throws CollaborationBuilderException
{
}

public void fillInTheBlanks()
		throws CollaborationBuilderException
{
	final BusinessProtocol receiversBusinessProtocol = getReceiverBusinessProtocol();
	if (receiversBusinessProtocol != null)
	{
		getWorkingBinaryCollaboration().getBusinessProtocol().setEnabled(receiversBusinessProtocol.isEnabled());
	}
	ExchangePoint exchangePt = getWorkingBinaryCollaboration().getBusinessProtocol().getExchangePoint();
	if (exchangePt.getTransportType().equals(OftpSharedExchangePoint.TRANSPORT_TYPE))
	{
		exchangePt = ((OftpSharedExchangePoint)exchangePt).getSharedOftpExchangePointToPoll();
	}
	// A shared exchange point with nothing to poll yields null here, which skips security.
	if ((exchangePt != null) && isExchangePointSecurityRequired(exchangePt))
	{
		setExchangePointSecurity(exchangePt);
	}
}


/**
 * Only sets security up when the message's sender is a local party.
 */
protected void setExchangePointSecurity(final ExchangePoint ep)
		throws CollaborationBuilderException
{
	// A message with no sender party, or a non-local one, leaves the exchange point without
	// security.
	if ((getMessage().getSenderParty() != null) && getMessage().getSenderParty().isLocal())
	{
		super.setExchangePointSecurity(ep);
	}
}

}
