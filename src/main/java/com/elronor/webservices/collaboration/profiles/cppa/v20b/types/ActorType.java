/*
 * Defines actor URNs as singleton constants; the lookup never returns null and falls back to the
 * to-party actor.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b.types;

import com.dalrolia.util.StringUtil;
import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class ActorType extends StringConstant {
	/**
	 * Declared before the constants because their constructors, run in source order when the class
	 * is set up, insert into it.
	 */
	private static Hashtable constants = new Hashtable();

    public static final ActorType ACTOR_NEXT_MSH =
	    new ActorType("urn:oasis:names:tc:ebxml-msg:actor:nextMSH");

    public static final ActorType ACTOR_TO_PARTY_MSH =       
	    new ActorType("urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH");
	
    private ActorType(String ptrcValue)
    {
        super(ptrcValue);
        constants.put(ptrcValue, this);
    }
	
    public static ActorType getActorType(String ptrcValue)
    {
    	ActorType thisType;
    	// Both blank and unknown input give ACTOR_TO_PARTY_MSH, so only an exact match of the
    	// nextMSH URN returns ACTOR_NEXT_MSH.
    	if (StringUtil.isNullEmptyOrBlank(ptrcValue)) {
    		return ACTOR_TO_PARTY_MSH;
    	} else {
    		thisType = (ActorType)constants.get(ptrcValue);
    		if (thisType == null) {
    			thisType = ACTOR_TO_PARTY_MSH;
    		}
    	}
    	
    	return (thisType);
    }
}
