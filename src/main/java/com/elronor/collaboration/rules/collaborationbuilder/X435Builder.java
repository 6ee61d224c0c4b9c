package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.X400;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.x400.X435ExchangePoint;
import com.elronor.util.UnitOfTime;

/**
 * Builds the working binary collaboration for the X435 business protocol.
 */
public class X435Builder extends BaseBusinessProtocolBuilder {
/**
 * BusinessProtocolBuilder constructor comment.
 */
public X435Builder() {
	super();
}


/**
 * @return boolean
 * @param exchangePoint com.elronor.collaboration.transport.ExchangePoint
 */
public boolean isValidExchangePoint(ExchangePoint exchangePoint) {
	// Because of instanceof, a null exchange point is invalid.
	return (exchangePoint instanceof X435ExchangePoint);
}


	/**
	 * Returns the protocol type.
	 * @return java.lang.String
	 */
	protected String getType() {
		return "X435";
	}


/**
 * @return boolean
 * @param bizProtocol com.elronor.collaboration.BusinessProtocol
 */
protected boolean isType(BusinessProtocol bizProtocol) {
	return (bizProtocol != null && "X435".equals(bizProtocol.getType()));
}


/**
 * Message security is not used by this protocol.
 */
public void processMessageSecurity(MessageSecurity messageSecurity) throws CollaborationBuilderException {
	
}


/**
 * processReliableMessaging method comment.
 */
public void processReliableMessaging(ReliableMessaging reliableMessaging) throws CollaborationBuilderException {
	
	if (reliableMessaging == null) return;
	
	// reliableMsg is the argument itself, so the caller's object is changed and then set on the
	// protocol. Zero resend attempts with an interval equal to the subsystem timeout: a timeout of
	// 15 gives 15 minutes. The working protocol must be an X400.
	ReliableMessaging reliableMsg = reliableMessaging;
	
	// no resend
	reliableMsg.setResendAttempts(0);
	
	// resend interval == timeout minutes
	reliableMsg.setResendInterval(UnitOfTime.createMinutes(((X400)getWorkingBinaryCollaboration(). getBusinessProtocol()).getSubsystemTimeoutMinutes()));
	
	getWorkingBinaryCollaboration().getBusinessProtocol().setReliableMessaging(reliableMsg);

}


public void fillInTheBlanks() throws CollaborationBuilderException {
	
	// get receiver business protocol
	getReceiverBusinessProtocol();
	
	ExchangePoint exchangePt = getWorkingBinaryCollaboration().getBusinessProtocol().getExchangePoint();
	// With no exchange point, no security is set.
	if (exchangePt != null) {
		
		
		if (isExchangePointSecurityRequired(exchangePt)) {

			// Set the exchange point security.
			setExchangePointSecurity(exchangePt);

		}	
	}
}


/**
 * Set the original exchangePoint's '<code>backupCredentials</code>'.
 * into the given <it>exchangePoint</it>'s original and backup 
 * credentials.
 */
protected void setExchangePointSecurity( ExchangePoint exchangePoint ) throws CollaborationBuilderException
{
    // Only when the sender party is local.
	if((getMessage()).getSenderParty()!=null && (getMessage().getSenderParty()).isLocal())
    {
		// Only a non-null, local sender taken from the message reaches the base; otherwise nothing
		// is set.
		super.setExchangePointSecurity(exchangePoint);
    }
}

}
