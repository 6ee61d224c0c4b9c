/*
 * A variant of the expiration action that writes the derived date to the message's minimum
 * expiration time instead of its expiration time. It inherits the config, acceptParameters and
 * copyInto, and overrides only copy and doAction. It is mapped to the same table name as its
 * parent.
 */
package com.elronor.tradingengine.archive.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.rules.actions.ActionException;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import org.apache.log4j.Logger;

@Entity
@Table(name="MessageExpirationActions")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class MessageMinimumExpirationAction extends MessageExpirationAction {
	
	private static Logger logger = Logger.getLogger("com.elronor.tradingengine.archive.actions.MessageMinimumExpirationAction");
	
	public MessageMinimumExpirationAction() {
		super();
	}
	
	public MessageMinimumExpirationAction(short year, short month, short day){
		super(year, month, day);
	}

	/**
	 * Creating this subclass keeps the copy's type. The inherited copyInto accepts it because its
	 * cast targets the parent type.
	 */
	public Object copy() {
		MessageMinimumExpirationAction theCopy=new MessageMinimumExpirationAction();
		copyInto(theCopy);
		return theCopy;
	}

	/*
	 * @see com.elronor.collaboration.rules.actions.Action#doAction(com.elronor.collaboration.rules.MessageContext)
	 */
	protected MessageContext[] doAction(MessageContext messageContext)
			throws ActionException {
		MessageContext[] returnValue = new MessageContext[1];
		returnValue[0] = messageContext;
		// The config is read through the getter because the parent's field is package-private.
		if (this.getMessagePurgeConfig() != null){
			Message m = messageContext.getMessage();
			if (logger.isDebugEnabled()){ 
				logger.debug("Modifing Message Minumum Purge Date on message "+m.getCoreId());
			}
	
			// Only the minimum expiration time changes, so the expiration time set by a parent
			// action is kept.
			m.setMinimumExpirationTime(this.getMessagePurgeConfig().calculatePurgeOffset(m.getOriginationTime()));
		}
		return returnValue;
	}

}
