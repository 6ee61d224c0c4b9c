/*
 * Defines three agreement status constants registered by string; blank input defaults to proposed,
 * while an unknown string gives null.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b.types;

import com.dalrolia.util.StringUtil;
import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class StatusValueType extends StringConstant {
	
	/**
	 * Declared before the constants because each constructor inserts into it during class setup.
	 */
	private static Hashtable constants = new Hashtable();

    public static final StatusValueType STATUS_AGREED =
	    new StatusValueType("agreed");
    public static final StatusValueType STATUS_SIGNED =
	    new StatusValueType("signed");	    
    public static final StatusValueType STATUS_PROPOSED =
	    new StatusValueType("proposed");
	
    private StatusValueType(String ptrcValue)
    {
        super(ptrcValue);
        constants.put(ptrcValue, this);
    }
	
    public static StatusValueType getStatusValueType(String ptrcValue)
    {
    	// Null or blank gives STATUS_PROPOSED, but a case mismatch such as "Agreed" returns null
    	// from the table, so callers must check for it.
    	if (StringUtil.isNullEmptyOrBlank(ptrcValue)) {
    		return(STATUS_PROPOSED);
    	} else {
    		return((StatusValueType)constants.get(ptrcValue));
    	}
    }
}
