/*
 * A rule action, stored as an entity, that sets a message's expiration time to the value its purge
 * config derives from the message's origination time. The config holds years, months and days. It
 * comes from the year/month/day constructor, from the setter, or from acceptParameters, which
 * parses the "days", "months" and "years" string entries of a map. doAction reads the config when
 * the rule fires, and copy/copyInto give each copy its own config. If the config is null, doAction
 * passes the message through unchanged.
 */
package com.elronor.tradingengine.archive.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.rules.actions.ActionException;
import com.elronor.tradingengine.archive.MessagePurgeConfig;

import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.Dependent;

@Entity
@Table(name="MessageExpirationActions")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class MessageExpirationAction extends com.elronor.collaboration.rules.actions.Action{
	
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.archive.actions.MessageExpirationAction");

    /**
     * Cascading persist and remove means saving or deleting this action also saves or deletes its
     * config.
     */
    @OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(name="MessagePurgeConfigOID", nullable=false)
    @Dependent 
    MessagePurgeConfig messagePurgeConfig;
	
	public MessageExpirationAction(){
		super();	
		messagePurgeConfig = null;
	}
	
	/**
	 * Builds an enabled config from the given values, so doAction will set expiration times
	 * straight away.
	 */
	public MessageExpirationAction(short year, short month, short day){
		super();
		messagePurgeConfig = new MessagePurgeConfig(true, "MessageExpirationAction", year, month, day);	
	}
	/**
	 * @return the messagePurgeConfig
	 */
	public MessagePurgeConfig getMessagePurgeConfig() {
		return messagePurgeConfig;
	}

	/**
	 * @param messagePurgeConfig the messagePurgeConfig to set
	 */
	public void setMessagePurgeConfig(MessagePurgeConfig messagePurgeConfig) {
		this.messagePurgeConfig = messagePurgeConfig;
	}
	
	public Object copy() {
		MessageExpirationAction theCopy=new MessageExpirationAction();
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * A null destination does nothing. Any other destination must be a MessageExpirationAction or
	 * the cast throws ClassCastException, so subclasses can reuse this method.
	 */
	public void copyInto(Object destination) {
		if (destination == null)
			return;
		MessageExpirationAction theCopy = (MessageExpirationAction) destination;
		// Gives the copy its own config with the same years, months and days, so the two actions
		// never share one. A null config is copied as null.
		MessagePurgeConfig hold = null;
		if (this.messagePurgeConfig != null)
			hold = new MessagePurgeConfig(true, "MessageExpirationActions", this.messagePurgeConfig.getYears(), this.messagePurgeConfig.getMonths(), this.messagePurgeConfig.getDays());
		theCopy.setMessagePurgeConfig(hold);
		super.copyInto(destination);
	}
	
	/*
	 * @see com.elronor.collaboration.rules.actions.Action#doAction(com.elronor.collaboration.rules.MessageContext)
	 */
	protected MessageContext[] doAction(MessageContext messageContext)
			throws ActionException {
		// Always returns a one-element array holding the same context it was given, whether or not
		// the message was changed.
		MessageContext[] returnValue = new MessageContext[1];
		returnValue[0] = messageContext;
		if (messagePurgeConfig != null){
			Message m = messageContext.getMessage();
			if (logger.isDebugEnabled()){ 
				logger.debug("Modifing Message Purge Date on message "+m.getCoreId());
			}
	
			// Only the expiration time is overwritten, and it is derived from the origination time
			// rather than the current time.
			m.setExpirationTime(messagePurgeConfig.calculatePurgeOffset(m.getOriginationTime()));
		}
		return returnValue;
	}
	
    /**
     * Replaces any existing config with a new enabled one. Each missing, blank, malformed or
     * negative value becomes 0, and the method returns true whatever the input.
     */
    public boolean acceptParameters(Map<String, Object> paramHash) {
    	messagePurgeConfig = new MessagePurgeConfig();
    	messagePurgeConfig.setEnabled(true);
    	messagePurgeConfig.setDays(getShort(paramHash, "days"));
    	messagePurgeConfig.setMonths(getShort(paramHash, "months"));
    	messagePurgeConfig.setYears(getShort(paramHash, "years"));
        return true;
    }
    
    /**
     * Parsing examples: "5" gives 5 and "-3" gives 0. "abc" gives 0, and so does "40000", because
     * it overflows short and throws NumberFormatException. A value that is not a String throws
     * ClassCastException at the cast.
     */
    private short getShort(Map<String, Object> hash, String key) {
        short result = 0;
        String tmp = (String)hash.get(key);
        if (!(StringUtil.isNullEmptyOrBlank(tmp))) {
            try {
                result = Short.parseShort(tmp);
            }
            catch (NumberFormatException e) { result = 0; }
        }
        if (result < 0) result = 0;
        return result;
    }
    
    /**
     * Appends the config's text only when a config is set.
     */
    public String toString() {
    	if( messagePurgeConfig == null )
    		return super.toString();
    	else
    		return super.toString() + ", " + messagePurgeConfig.toString();
    }
}
