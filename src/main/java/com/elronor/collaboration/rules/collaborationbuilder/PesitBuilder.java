/*
 * Builds the PeSIT business protocol of a working binary collaboration. It keeps no message
 * security block. fillInTheBlanks secures the protocol's exchange point, but only when the
 * message's sender is a local party. fillInExchangePoint copies the receiver's enabled and
 * complete exchange point into the working protocol.
 */
package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Pesit;
import com.elronor.collaboration.transport.ExchangePoint;

public class PesitBuilder extends BaseBusinessProtocolBuilder {

	public PesitBuilder() {}

	protected String getType() {
        return "PeSIT";
    }

    public boolean isValidExchangePoint(ExchangePoint exchangePoint) {
    	return new Pesit().isValidExchangePoint(exchangePoint);
    }

    protected boolean isType(BusinessProtocol bizProtocol) {
        if (bizProtocol == null) return false;
        return "PeSIT".equals(bizProtocol.getType());
    }

    /**
     * Security settings passed in are accepted and ignored.
     */
    public void processMessageSecurity(MessageSecurity messageSecurity) throws CollaborationBuilderException {
    }

    public void fillInTheBlanks() throws CollaborationBuilderException {
        getReceiverBusinessProtocol();
        
        // Set security on the exchange point
        ExchangePoint exchangePt = getWorkingBinaryCollaboration().getBusinessProtocol().getExchangePoint();
		if (exchangePt != null && this.isExchangePointSecurityRequired(exchangePt)) {
		    setExchangePointSecurity(exchangePt);
		}
	}

    /**
     * @see com.elronor.collaboration.rules.collaborationbuilder.BaseBusinessProtocolBuilder#setExchangePointSecurity(ExchangePoint)
     */
    protected void setExchangePointSecurity(ExchangePoint exchangePoint) throws CollaborationBuilderException {
	    // With a missing or non-local sender, the exchange point is left without security and no
	    // exception is thrown.
	    if ((getMessage().getSenderParty() != null) && getMessage().getSenderParty().isLocal()) {
	        super.setExchangePointSecurity(exchangePoint);
	    }
    }

    /**
	 * Copies the receiver's enabled and complete exchange point into the working collaboration.
	 * If the working business protocol has no owning party, the copied exchange point gets the
	 * receiver protocol's owning party.
	 */
	public void fillInExchangePoint() throws CollaborationBuilderException {
	    BusinessProtocol receiverBusinessProtocol = getReceiverBusinessProtocol();
	    if (receiverBusinessProtocol != null) {
			ExchangePoint exchangePoint = receiverBusinessProtocol.getExchangePointIfEnabledAndComplete();
			if (exchangePoint != null) {
				// Stores the result of copy(), not the receiver protocol's own exchange point
				// instance.
				getWorkingBinaryCollaboration().getBusinessProtocol().setExchangePoint((ExchangePoint)exchangePoint.copy());
				// The test looks at the working protocol's owning party, but the owner is set on
				// the copied exchange point.
				if (getWorkingBinaryCollaboration().getBusinessProtocol().getOwningParty() == null) {
					getWorkingBinaryCollaboration().getBusinessProtocol().getExchangePoint().setOwningParty(receiverBusinessProtocol.getOwningParty());
				}
			}
		}
	}
}
