/*
 * Defines two message-order constants registered by string; the lookup never returns null and
 * falls back to NotGuaranteed.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b.types;

import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class MessageOrderSemanticsType extends StringConstant {
	/**
	 * Declared before the constants because each constructor inserts into it during class setup.
	 */
	private static Hashtable constants = new Hashtable();

    public static final MessageOrderSemanticsType MESSAGE_ORDER_GUARANTEED =
	    new MessageOrderSemanticsType("Guaranteed");
    public static final MessageOrderSemanticsType MESSAGE_ORDER_NOT_GUARANTEED =
	    new MessageOrderSemanticsType("NotGuaranteed");
	
    private MessageOrderSemanticsType(String ptrcValue)
    {
        super(ptrcValue);
        constants.put(ptrcValue, this);
    }
	
    public static MessageOrderSemanticsType getMessageOrderType(String ptrcValue)
    {
    	MessageOrderSemanticsType thisType;
    	// The null guard avoids the NullPointerException that Hashtable.get(null) would throw. Any
    	// other miss, such as lowercase "guaranteed", also gives MESSAGE_ORDER_NOT_GUARANTEED, so
    	// only an exact "Guaranteed" returns the guaranteed constant.
    	if (ptrcValue == null) {
    		return MESSAGE_ORDER_NOT_GUARANTEED;
    	} else {
    		thisType = 
    			(MessageOrderSemanticsType)constants.get(ptrcValue);
    		if (thisType == null) {
    			thisType = MESSAGE_ORDER_NOT_GUARANTEED;
    		}
    	}
    	
    	return (thisType);
    }

}
