package com.elronor.collaboration.rules.collaborationbuilder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.elronor.collaboration.ASx;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;

/**
 * Builder for ASx.
 *
 */
public class ASxBuilder extends EdiintBuilder {
	/**
	 * Returns the type of the ASx BusinessProtocol.
	 *
	 * @return &nbsp;
	 */
	@Override
    protected String getType() {
		return "Secure File";
	}

	/**
	 * Determines if it's valid for the specified ExchangePoint to be used.
	 *
	 * @param exchangePoint The exchangePoint.
	 * @return &nbsp;
	 */
	@Override
    public boolean isValidExchangePoint(ExchangePoint exchangePoint) {
		ASx asx = new ASx();
		return asx.isValidExchangePoint(exchangePoint);
	}

	/**
	 * Determines if the specified BusinessProtocol's type is ASx.
	 *
	 * @param bizProtocol The BusinessProtocol to check.
	 * @return &nbsp;
	 */
	@Override
	protected boolean isType(BusinessProtocol bizProtocol) {
		return ((bizProtocol != null) && ("ASx".equals(bizProtocol.getType())));
	}

	/**
	 * Fill in all the blanks from the BP properties to the working BinaryCollaboration for an
	 * MDN message.
	 *
	 * @exception CollaborationBuilderException
	 */
	@Override
    protected void completeBCForMDN() throws CollaborationBuilderException {
		// Base MDN completion runs first. Its exchange point is then replaced with one taken from
		// the receiver, and firewall building blocks are processed only after that.
		super.completeBCForMDN();
        final ExchangePoint exchangePoint = new MdnExchangePointBuilder().build();
		BusinessProtocol asx = getWorkingBinaryCollaboration().getBusinessProtocol();
		asx.setExchangePoint(exchangePoint);
		getBinaryCollaborationBuilder().processFirewallBldgBlks();
	}

    class MdnExchangePointBuilder {

        ExchangePoint build() throws CollaborationBuilderException {
            final ExchangePoint exchangePoint = getExchangePoint();
            setExchangePointSecurity(exchangePoint);
            return exchangePoint;
        }

        private ExchangePoint getExchangePoint() throws CollaborationBuilderException {
            final Party receiver = getBinaryCollaborationBuilder().getReceiverParty();
            // The first enabled exchange point wins, in the order the receiver returns its
            // BusinessProtocols, among those passing isType.
            for (final BusinessProtocol bizProtocol : receiver.getBusinessProtocols()) {
                if (!isType(bizProtocol)) {
                    continue;
                }
                final ExchangePoint exchangePoint = bizProtocol.getExchangePoint();
                if (exchangePoint != null && exchangePoint.isEnabled()) {
                    // A copy is returned, so setting security on it does not alter the receiver's
                    // configured point.
                    return (ExchangePoint) exchangePoint.copy();
                }
            }

            // This is reached when no matching BP has an enabled exchange point.
            throw new CollaborationBuilderException("No ExchangePoint configured.");
        }
    }

	@Override
    protected void completeBCForMessage() throws CollaborationBuilderException {
		super.completeBCForMessage();

		getSenderBusinessProtocol();
		getReceiverBusinessProtocol();

		ExchangePoint exchangePt = getWorkingBinaryCollaboration().getBusinessProtocol().getExchangePoint();
		// A collaboration without an exchange point gets neither security nor a URL change.
		if (exchangePt != null) {
			if (isExchangePointSecurityRequired(exchangePt)) {
				setExchangePointSecurity(exchangePt);
			}

			// Appends the production filename to the url for http custom type 2.
			if (exchangePt instanceof HttpExchangePoint) {
				HttpExchangePoint httpExchangePt = (HttpExchangePoint) exchangePt;
				if (httpExchangePt.getCustomType() == 2) {
					// This appends on every call. For example, url "/in" with production filename
					// "a.txt" becomes "/in?filename=a.txt".
					httpExchangePt.setUrl(httpExchangePt.getUrl() + "?filename="
							+ URLEncoder.encode(String.valueOf(getMessage().getProductionFilename()), StandardCharsets.UTF_8));
				}
			}

		}
	}

    @Override
    protected void setExchangePointSecurity(ExchangePoint exchangePoint) throws CollaborationBuilderException {
        // Base security is applied first, then the SSH key is added to the private key
        // credentials.
        super.setExchangePointSecurity(exchangePoint);
        setSshKeyInPrivateKeyCredentials(exchangePoint);
    }
}
