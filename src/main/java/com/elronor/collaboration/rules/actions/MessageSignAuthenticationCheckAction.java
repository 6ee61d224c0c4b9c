package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

/**
 * Check action that decides whether the signature of a message should be authenticated.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class MessageSignAuthenticationCheckAction extends MessageSecurityCheckAction
{

	/** logger */
	private static final Logger logger = Logger.getLogger("com.elronor.collaboration.rules.actions.MessageSignAuthenticationCheckAction");
    /**
     * @param enableCheck whether the check is enabled by default
     */
    public MessageSignAuthenticationCheckAction(boolean enableCheck)
    {
        this.enableCheck = enableCheck;
    }

    public MessageSignAuthenticationCheckAction()
    {
    }

    /**
     * @see MessageCheckAction#doAction(MessageContext)
     */
    @Override
    protected MessageContext[] doAction(MessageContext context) throws ActionException
    {
    	// The context passes through unchanged as a one-element array. The decision lives in
    	// shouldPerformSignAuthenticationCheck.
    	MessageContext[] ret = new MessageContext[1];
        ret[0] = context;
        return ret;
    }

    /**
     * Makes a copy of this object.
     * @return A copy of this object.
     */
    @Override
    public Object copy()
    {
    	// enableCheck goes through the constructor, so the copy keeps the same default before
    	// copyInto runs.
    	MessageSignAuthenticationCheckAction ret = new MessageSignAuthenticationCheckAction(enableCheck);
        this.copyInto(ret);
        return ret;
    }

	/**
	 * Unlike shouldPerformSecurityCheck, this ignores protocol and sender flags. A null message
	 * never needs authentication.
	 */
	public boolean shouldPerformSignAuthenticationCheck(Message message){
    	if (message == null) {
    		return false;
    	}
		// without a sender party id only the enable flag decides
		if (message.getSenderPartyId() == null) {
			return isEnableCheck();
		}
		
		return shouldPerformCheck(message);
	}
	
}
