package com.elronor.webservices.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.ActionException;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

/**
 * This action stops the processing chain for SOAP fault messages
 * whose receiver is a local party.
 */
@Entity
@Inheritance( strategy = InheritanceType.SINGLE_TABLE )
public class SoapFaultEater extends Action 
{
    private static final Logger logger = Logger.getLogger(SoapFaultEater.class.getName());
    
    public SoapFaultEater()
    {
        super();
    } 

    /* (non-Javadoc)
     * @see com.elronor.collaboration.rules.actions.Action#doAction(com.elronor.collaboration.rules.MessageContext)
     */
    protected MessageContext[] doAction(MessageContext origMsgContext) throws ActionException {
        // Anything other than a type 2 "SOAP Fault" document passes through unchanged as a
        // one-element array.
        boolean eatFault = shouldEatSoapFault(origMsgContext);

        if(logger.isDebugEnabled())
        {
            logger.debug("shouldEatSoapFault returned " + eatFault);
        }
        
        if(!eatFault)
        {
            return new MessageContext[] { origMsgContext };
        }

        try
        {
            Message msg = origMsgContext.getMessage();
            // The receiver is looked up by party id. A null or non-local receiver falls through
            // and the message is passed on.
            Party rcvr = PartyManagerFactory.getPartyManager().getPartyById(msg.getReceiverPartyId());
            if(rcvr != null && rcvr.isLocal())
            {
                if(logger.isDebugEnabled())
                {
                    logger.debug("Eating SOAP Fault Message Core ID = " + msg.getCoreId());
                }

                // If message already in a final state then no need to do anything.
                if(!msg.isFinalState()) 
                {
                    // Records the message as delivered with the ResponseDelivered event. It is
                    // skipped for a message already in a final state, so no second transition is
                    // attempted.
                    Message.setDeliveredState(msg.getIdentity(), msg.getCoreId(), EventType.Messaging_Message_ResponseDelivered, false);
                }

                // An empty array ends processing for this message.
                return new MessageContext[] { };
            }
        }
        catch(PartyManagerException e)
        {
            // A failed party lookup is logged as an error, and the fault is then passed on
            // uneaten.
            logger.error("shouldEatSoapFault caught PartyManagerException: " + e.getMessage(), e);
        } catch (IllegalStateTransitionException e) {
            // A rejected state change means the fault is not eaten: the original context is
            // returned below.
            logger.error("shouldEatSoapFault doAction caught IllegalStateTransitionException: " + e.getMessage());
        }
        
        // Reached for a non-local or missing receiver, or after either caught exception. The
        // message continues unchanged.
        return new MessageContext[] { origMsgContext };
    }

    private boolean shouldEatSoapFault(MessageContext mc)
    { 
        Message msg = mc.getMessage();
        // only SOAP fault documents of message type 2 are eaten
        return msg.getType() == 2
                && "SOAP Fault".equalsIgnoreCase(msg.getMetadata("DocumentType"));
    }

    /**
     * Returns a new copy of this action.
     * @return the copy
     */
    public Object copy()
    {
        Object theCopy = new SoapFaultEater();
        copyInto(theCopy);
        return theCopy;
    }

    public void copyInto(Object theCopy)
    {
        // A null target is ignored, and nothing is copied.
        if(theCopy == null)
        {
            return;
        }

        super.copyInto(theCopy);
    }
}
