/*
 * Typed set of three named authentication modes; each constant is registered under its name in a
 * static map, so fromString can turn text back into the shared instance.
 */
package com.elronor.collaboration.transport.security;

import java.util.HashMap;

public class AuthenticationType {

	public static final AuthenticationType NONE = new AuthenticationType("NONE");
	public static final AuthenticationType LOGIN = new AuthenticationType("LOGIN");
	public static final AuthenticationType PLAIN = new AuthenticationType("PLAIN");    
    
	/**
	 * The static block below fills this map after the constants exist. fromString returns null for
	 * a null or unknown name.
	 */
	static private HashMap authenticationTypes = new HashMap();
	
	static {
		authenticationTypes.put(NONE.toString(), NONE);
		authenticationTypes.put(LOGIN.toString(), LOGIN);
		authenticationTypes.put(PLAIN.toString(), PLAIN);		
	}
	
	private String description;
	
	private AuthenticationType(String description) {
		this.description = description;
	}

	public static AuthenticationType fromString(String description) {
		return (AuthenticationType)authenticationTypes.get(description);
	}
	
	public String toString() {
		return description;
	}

	public boolean equals(Object obj) {

		if (!(obj instanceof AuthenticationType)) {
			return false;
		}

		// Equality and hashCode both rest on the description, so any two instances with the same
		// name match.
		return description.equals(obj.toString());
	}

	public int hashCode() {
		return description.hashCode();
	}
	
}
