/*
 * Defines three messaging characteristic constants registered by string; the lookup never returns
 * null and uses perMessage as the fallback.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b.types;

import com.dalrolia.util.StringUtil;
import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class MessagingCharacteristicsType extends StringConstant {

	/**
	 * Declared before the constants because each constructor inserts into it during class setup.
	 */
	private static Hashtable constants = new Hashtable();

    public static final MessagingCharacteristicsType ALWAYS =
	    new MessagingCharacteristicsType("always");
    public static final MessagingCharacteristicsType NEVER =
	    new MessagingCharacteristicsType("never");	    
    public static final MessagingCharacteristicsType PER_MESSAGE =
	    new MessagingCharacteristicsType("perMessage");
	
    private MessagingCharacteristicsType(String ptrcValue)
    {
        super(ptrcValue);
        constants.put(ptrcValue, this);
    }
	
    /**
     * Resolves all three strings, not only perMessage. Null, blank or unknown input gives
     * PER_MESSAGE, for example "Always", because matching is case-sensitive.
     */
    public static MessagingCharacteristicsType
    getPerMessageCharacteristicsType(String ptrcValue)
    {
    	MessagingCharacteristicsType thisType;
    	if (StringUtil.isNullEmptyOrBlank(ptrcValue)) {
    		return PER_MESSAGE;
    	} else {
    		thisType = (MessagingCharacteristicsType)constants.get(ptrcValue);
    		if (thisType == null) {
    			thisType = PER_MESSAGE;
    		}
    	}
    	
    	return (thisType);
    }
}
