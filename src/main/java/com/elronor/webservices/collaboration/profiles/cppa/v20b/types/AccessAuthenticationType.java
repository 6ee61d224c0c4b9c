/*
 * Defines a closed set of access authentication values as singletons, each registered under its
 * string so that a parsed string maps back to the shared instance.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b.types;

import com.dalrolia.util.StringUtil;
import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class AccessAuthenticationType extends StringConstant {

	/**
	 * Must stay above the constants, because static fields are set up in source order and each
	 * constructor inserts into this table.
	 */
	private static Hashtable constants = new Hashtable();
	
    public static final AccessAuthenticationType ACCESS_AUTHENTICATION_BASIC = new AccessAuthenticationType("basic");
    public static final AccessAuthenticationType ACCESS_AUTHENTICATION_DIGEST = new AccessAuthenticationType("digest");
	
    private AccessAuthenticationType(String ptrcValue)
    {
        super(ptrcValue);
        constants.put(ptrcValue, this);
    }
	
    public static AccessAuthenticationType getAccessAuthenticationType(String ptrcValue)
    {
    	// Null or blank input falls back to basic, but an unknown string such as "Basic" (the case
    	// differs) gets null from the table, so callers must handle null.
    	if (StringUtil.isNullEmptyOrBlank(ptrcValue)) {
    		return(ACCESS_AUTHENTICATION_BASIC);
    	} else {
    		return((AccessAuthenticationType)constants.get(ptrcValue));
    	}
    }
}
