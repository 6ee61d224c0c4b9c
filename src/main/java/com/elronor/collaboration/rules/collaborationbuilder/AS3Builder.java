package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.AS3;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.transport.ExchangePoint;

import org.apache.commons.lang.StringUtils;

/**
 * Collaboration builder for AS3.
 */
public class AS3Builder
    extends EdiintBuilder
{

    /**
     * Constructs an AS3 Builder.
     */
    public AS3Builder()
    {
        super();
    }

    protected String getType()
    {
        return "AS3";
    }

    /**
     * Gets whether a ExchangePoint is a valid ExchangePoint for this type of collaboration.
     * @see com.elronor.collaboration.rules.collaborationbuilder.CollaborationBuilder#isValidExchangePoint(com.elronor.collaboration.transport.ExchangePoint)
     */
    public boolean isValidExchangePoint(ExchangePoint exchangePoint) {
        return new AS3().isValidExchangePoint(exchangePoint);
    }

    protected boolean isType(BusinessProtocol bizProtocol)
    {
        return ((bizProtocol != null)
                && ("AS3".equals(bizProtocol.getType())));
    }

    protected void completeBCForMDN()
        throws CollaborationBuilderException
    {
        super.completeBCForMDN();
        // This is built before the working protocol is touched, so a missing receiver exchange
        // point throws with the enabled state unchanged.
        ExchangePoint exchangePoint = new MdnExchangePointBuilder().build();
        BusinessProtocol as3 = getWorkingBinaryCollaboration().getBusinessProtocol();

        // Mirror the enabled state of the receiver's business protocol.
        BusinessProtocol receiversBusinessProtocol = getReceiverBusinessProtocol();
        if (receiversBusinessProtocol != null) {
            as3.setEnabled(receiversBusinessProtocol.isEnabled());
        }       

        as3.setExchangePoint(exchangePoint);
        
        // Process the firewall building blocks of the binary collaboration.
        getBinaryCollaborationBuilder().processFirewallBldgBlks();   
    }

    protected void completeBCForMessage() throws CollaborationBuilderException
    {
        super.completeBCForMessage();
        BusinessProtocol senderAS3 = getSenderBusinessProtocol();
        getReceiverBusinessProtocol();
        AS3 as3 = (AS3) getWorkingBinaryCollaboration().getBusinessProtocol();

        // Default the disposition notification URL to the URL of the sender's exchange point.
        if (StringUtils.isBlank(as3.getDispositionNotificationUrl())) {
            as3.setDispositionNotificationUrl(senderAS3.getExchangePointIfEnabled().getUrl());
        }

        // Unlike AS2, the working protocol's own exchange point is kept and secured in place, and
        // only when required. A null exchange point is skipped.
        ExchangePoint exchangePt = as3.getExchangePoint(); 
        if( exchangePt != null && isExchangePointSecurityRequired( exchangePt ) ) {
            setExchangePointSecurity( exchangePt ); 
        }
    }
    
    /**
     * Sets the exchange point security and SSH key
     *
     * @param exchangePoint the exchange point
     */
    protected void setExchangePointSecurity(ExchangePoint exchangePoint)
        throws CollaborationBuilderException
    {
        // Every security setup in this builder, including the MDN builder's, also gets the SSH
        // key.
        super.setExchangePointSecurity( exchangePoint );
        setSshKeyInPrivateKeyCredentials( exchangePoint );
    }

    /**
     * Builds the exchange point for AS3 MDNs.
     */
    class MdnExchangePointBuilder
    {
        /**
         * Gets a MDN exchange point.
         * 
         * @return a MDN exchange point.
         * @throws CollaborationBuilderException if a MDN exchange point is unavailable.
         */
        ExchangePoint build() throws CollaborationBuilderException
        {
            ExchangePoint exchangePoint = getExchangePoint();
            // The MDN exchange point is always secured, without the requirement check used on the
            // message path.
            setExchangePointSecurity(exchangePoint);
            return exchangePoint;
        }

        private ExchangePoint getExchangePoint()
            throws CollaborationBuilderException
        {
            // The first AS3 protocol of the receiver whose exchange point exists and is enabled
            // wins. Only the exchange point's own enabled flag is checked. A copy is returned so
            // security changes do not reach the partner's configuration.
            for (BusinessProtocol bizProtocol : getBinaryCollaborationBuilder().getReceiverParty().getBusinessProtocols()) {
                if (isType(bizProtocol)) {
                    ExchangePoint exchangePoint = bizProtocol.getExchangePoint();
                    if (exchangePoint != null && exchangePoint.isEnabled()) {
                        return (ExchangePoint)exchangePoint.copy();
                    }
                }
            }
            throw new CollaborationBuilderException("No ExchangePoint configured.") ;
        }
    }
}
