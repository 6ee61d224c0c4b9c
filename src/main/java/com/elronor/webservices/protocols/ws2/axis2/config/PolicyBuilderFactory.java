/*
 * Picks the policy builder for a message from its business protocol type: the type "AS4" gives an
 * AS4PolicyBuilder, and any other type gives the plain PolicyBuilder. A null message is rejected
 * up front.
 */
package com.elronor.webservices.protocols.ws2.axis2.config;

import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Message;
import com.elronor.webservices.protocols.as4.axis2.AS4PolicyBuilder;

public class PolicyBuilderFactory {
    public static PolicyBuilder getPolicyBuilder(Message message) {
        if(message == null) {
            throw new IllegalArgumentException("Message cannot be null");
        }
        BinaryCollaboration collab = message.getBinaryCollaboration();
        // The type comes from the message's binary collaboration when it has one. Otherwise it is
        // looked up from the message's consumption exchange point.
        String bizProtocolType = collab != null ? 
                collab.getBusinessProtocol().getType() : 
                BusinessProtocol.getInstance(message.getConsumptionExchangePoint()).getType();
        // Calling equals on the constant means a null type falls through to the default builder
        // and does not throw.
        if("AS4".equals(bizProtocolType)) {
            return new AS4PolicyBuilder(message);    
        } else {
            return new PolicyBuilder(message);    
        }        
    }
}
