/*
 * Handles ebXML intermediary collaborations. An exchange point that passes the intermediary
 * protocol's check is stored on the working binary collaboration's business protocol.
 * fillInTheBlanks then applies exchange point security to the enabled exchange point when the
 * inherited check asks for it. Reliable messaging and message security inputs return without
 * effect, and the type checks match the string returned by getType.
 */
package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.webservices.collaboration.ebxmlintermediary.EbxmlIntermediary;

/**
 * This class fills in building a collaboration for ebxml intermediary
 */
public class EbxmlIntermediaryBuilder extends BaseBusinessProtocolBuilder {

	public void fillInTheBlanks() throws CollaborationBuilderException {
		// Only the enabled exchange point is considered, and the inherited
		// isExchangePointSecurityRequired decides whether security must be applied to it.
		ExchangePoint exchangePt = getWorkingBinaryCollaboration()
				.getBusinessProtocol().getExchangePointIfEnabled();
		if (isExchangePointSecurityRequired(exchangePt))
			setExchangePointSecurity(exchangePt);
	}

	public void processExchangePoint(ExchangePoint exchangePoint)
			throws CollaborationBuilderException {
		// An exchange point the intermediary protocol rejects is dropped silently, so whatever
		// exchange point the protocol already held stays in place.
		if (!isValidExchangePoint(exchangePoint))
			return;
		BusinessProtocol bizProtocol = getWorkingBinaryCollaboration()
				.getBusinessProtocol();
		bizProtocol.setExchangePoint(exchangePoint);
	}

	public void processReliableMessaging(ReliableMessaging reliableMessaging)
			throws CollaborationBuilderException {
		// not used, but needed to satisfy abstractions
		return;
	}

	public void processMessageSecurity(MessageSecurity messageSecurity)
			throws CollaborationBuilderException {
		// not used, but needed to satisfy abstractions
		return;
	}

	protected String getType() {
		return "ebXMLIntermediary";
	}

	protected boolean isType(BusinessProtocol bizProtocol) {
		// This check is null-safe and case-sensitive, and the string must stay identical to the
		// one getType returns.
		return bizProtocol != null
				&& "ebXMLIntermediary".equals(bizProtocol.getType());
	}

	/**
	 * Method Description: Validate the exchange point
	 */
	public boolean isValidExchangePoint(ExchangePoint exchangePoint) {
		return new EbxmlIntermediary().isValidExchangePoint(exchangePoint);
	}
}
