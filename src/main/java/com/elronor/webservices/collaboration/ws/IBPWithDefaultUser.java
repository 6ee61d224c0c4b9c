/*
 * Contract for objects that hold an optional default WSBPUser, with ways to set, read, check, and
 * match it by user name, and to report a type string.
 */
package com.elronor.webservices.collaboration.ws;

public interface IBPWithDefaultUser {

	/**
	 * Sets the default user.
	 */
	public abstract void setDefaultWsbpUser(WSBPUser defaultUser);
	public abstract WSBPUser getDefaultWsbpUser();
	public abstract boolean hasDefaultWsbpUser();
	
	public boolean isDefaultWsbpUser(String userName);
	
	public String getType();
	
}
