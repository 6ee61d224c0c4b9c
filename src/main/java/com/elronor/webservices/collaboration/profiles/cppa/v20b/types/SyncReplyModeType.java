/*
 * Defines five sync reply mode constants registered by string; the lookup never returns null and
 * uses none as the fallback.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b.types;

import com.dalrolia.util.StringUtil;
import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class SyncReplyModeType extends StringConstant {

	/**
	 * Declared before the constants because each constructor inserts into it during class setup.
	 */
	private static Hashtable constants = new Hashtable();

    public static final SyncReplyModeType MSH_SIGNALS_ONLY =
	    new SyncReplyModeType("mshSignalsOnly");
    public static final SyncReplyModeType RESPONSE_ONLY =
	    new SyncReplyModeType("responseOnly");
    public static final SyncReplyModeType SIGNALS_AND_RESPONSE =
	    new SyncReplyModeType("signalsAndResponse");
    public static final SyncReplyModeType SIGNALS_ONLY =
	    new SyncReplyModeType("signalsOnly");
    public static final SyncReplyModeType NONE =
	    new SyncReplyModeType("none");
	
    private SyncReplyModeType(String ptrcValue)
    {
        super(ptrcValue);
        constants.put(ptrcValue, this);
    }
	
    public static SyncReplyModeType getSyncReplyModeType(String ptrcValue)
    {
    	SyncReplyModeType thisType;
    	// Blank input, unknown input and an explicit "none" all give NONE, so a caller cannot tell
    	// a bad value from a deliberate none. For example, "SignalsOnly" gives NONE because
    	// matching is case-sensitive.
    	if (StringUtil.isNullEmptyOrBlank(ptrcValue)) {
    		return NONE;
    	} else {
    		thisType = (SyncReplyModeType)constants.get(ptrcValue);
    		if (thisType == null) {
    			thisType = NONE;
    		}
    	}
    	
    	return (thisType);
    }
}
