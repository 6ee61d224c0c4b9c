/*
 * Defines four persistence level constants registered by string; blank input defaults to none,
 * while an unknown string gives null.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b.types;

import com.dalrolia.util.StringUtil;
import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class PersistenceLevelType extends StringConstant {
	
	/**
	 * Declared before the constants because each constructor inserts into it during class setup.
	 */
	private static Hashtable constants = new Hashtable();

    public static final PersistenceLevelType PERSISTENCE_LEVEL_NONE =
	    new PersistenceLevelType("none");
    public static final PersistenceLevelType PERSISTENCE_LEVEL_PERSISTENT =
	    new PersistenceLevelType("persistent");	    
    public static final PersistenceLevelType PERSISTENCE_LEVEL_TRANSIENT =
	    new PersistenceLevelType("transient");
    public static final PersistenceLevelType PERSISTENCE_LEVEL_TRANSIENT_AND_PERSISTENT =
	    new PersistenceLevelType("transient-and-persistent");
	
    private PersistenceLevelType(String ptrcValue)
    {
        super(ptrcValue);
        constants.put(ptrcValue, this);
    }
	
    public static PersistenceLevelType getPersistenceLevelType(String ptrcValue)
    {
    	// Null or blank input gives PERSISTENCE_LEVEL_NONE. A non-blank string that matches no
    	// constant, such as "durable", returns null because there is no fallback after a miss.
    	if (StringUtil.isNullEmptyOrBlank(ptrcValue)) {
    		return(PERSISTENCE_LEVEL_NONE);
    	} else {
    		return((PersistenceLevelType)constants.get(ptrcValue));
    	}
    }
}
