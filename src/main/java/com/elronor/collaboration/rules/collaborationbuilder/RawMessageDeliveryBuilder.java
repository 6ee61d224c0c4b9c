/*
 * Builds the RAW business protocol of a working binary collaboration, with no message security
 * handling. fillInTheBlanks has two paths. A message carrying B2Bi connection metadata gets a new
 * synchronous exchange point. Otherwise the protocol's existing exchange point gets security and,
 * for MQSeries or JMS, credential overrides.
 */
package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.RawMessageDelivery;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiSynchronousExchangePoint;

import org.apache.commons.lang.StringUtils;

public class RawMessageDeliveryBuilder extends BaseBusinessProtocolBuilder {

    public RawMessageDeliveryBuilder() {}

    protected String getType() {
        return "RAW";
    }

    public boolean isValidExchangePoint(ExchangePoint exchangePoint) {
    	return new RawMessageDelivery().isValidExchangePoint(exchangePoint);
    }

    protected boolean isType(BusinessProtocol bizProtocol) {
        if (bizProtocol == null) return false;
        return "RAW".equals(bizProtocol.getType());
    }

    /**
     * Security settings passed in are accepted and ignored.
     */
    public void processMessageSecurity(MessageSecurity messageSecurity) throws CollaborationBuilderException {
    }

    public void fillInTheBlanks() throws CollaborationBuilderException {
        getReceiverBusinessProtocol();
        
        // If the message has a B2Bi connection id, set up a synchronous EP for sending
	    if (!StringUtils.isBlank(getMessage().getMetadata("B2BiConnectionId"))) {
		    B2BiSynchronousExchangePoint ep = new B2BiSynchronousExchangePoint();
			ep.setEnabled(true);
			ep.setDoBackup(true);
			getWorkingBinaryCollaboration().getBusinessProtocol().setExchangePoint(ep);
		} else {
	        ExchangePoint exchangePt = getWorkingBinaryCollaboration().getBusinessProtocol().getExchangePoint();

	        // With no exchange point, none of the steps below run.
	        if (exchangePt != null) {
	            
	            // Set security on the exchange point
			    if (this.isExchangePointSecurityRequired(exchangePt)) {
			        setExchangePointSecurity(exchangePt);
			    }

			    // Set credentials on the exchange point, if MQSeries
			    if (this.isMQSeriesExchangePoint(exchangePt)) {
			        mqSeriesOverrides(exchangePt);
			    }
			    
			    // Set credentials on the exchange point, if JMS
			    if (this.isJmsExchangePoint(exchangePt)) {
			        jmsOverrides(exchangePt);
			    }
	        }
		}
	}
	
    /**
     * @see com.elronor.collaboration.rules.collaborationbuilder.BaseBusinessProtocolBuilder#setExchangePointSecurity(ExchangePoint)
     */
    protected void setExchangePointSecurity(ExchangePoint exchangePoint) throws CollaborationBuilderException {
	    // Only the base class security depends on a local sender. The sshKey step below runs for
	    // every sender, unlike in the PeSIT builder.
	    if ((getMessage().getSenderParty() != null) && getMessage().getSenderParty().isLocal()) {
	        super.setExchangePointSecurity(exchangePoint);
	    }
		
        // Set the sshKey on any private key credentials
		setSshKeyInPrivateKeyCredentials(exchangePoint);
    }
}
