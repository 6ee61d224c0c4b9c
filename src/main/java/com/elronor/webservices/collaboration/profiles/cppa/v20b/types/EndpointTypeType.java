/*
 * Defines five endpoint type constants registered by string; the lookup sends any input that does
 * not match to allPurpose, so it never returns null.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b.types;

import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class EndpointTypeType extends StringConstant {
	
	/**
	 * Declared before the constants because each constructor inserts into it while the class is
	 * being set up.
	 */
	private static Hashtable constants = new Hashtable();

    public static final EndpointTypeType ENDPOINT_TYPE_LOGIN =
	    new EndpointTypeType("login");
    public static final EndpointTypeType ENDPOINT_TYPE_REQUEST =
	    new EndpointTypeType("request");	    
    public static final EndpointTypeType ENDPOINT_TYPE_RESPONSE =
	    new EndpointTypeType("response");
    public static final EndpointTypeType ENDPOINT_TYPE_ERROR =
	    new EndpointTypeType("error");
    public static final EndpointTypeType ENDPOINT_TYPE_ALL_PURPOSE =
	    new EndpointTypeType("allPurpose");
	
    private EndpointTypeType(String ptrcValue)
    {
        super(ptrcValue);
        constants.put(ptrcValue, this);
    }
	
    public static EndpointTypeType getEndpointTypeType(String ptrcValue)
    {
    	EndpointTypeType thisType;
    	// The null guard is needed because Hashtable.get(null) throws NullPointerException. Empty
    	// or blank strings are not checked here, but they still end at ENDPOINT_TYPE_ALL_PURPOSE
    	// because no key matches them.
    	if (ptrcValue == null) {
    		return ENDPOINT_TYPE_ALL_PURPOSE;
    	} else {
    		// Matching is exact and case-sensitive, so "Request" misses and gives allPurpose.
    		thisType = (EndpointTypeType)constants.get(ptrcValue);
    		if (thisType == null) {
    			thisType = ENDPOINT_TYPE_ALL_PURPOSE;
    		}
    	}
    	
    	return (thisType);
    }
}
