/*
 * Describes one user by user id, name and ebicsId, together with enabled and transport flags.
 * EbicsUserInfoElement holds these objects, and so does the user list of EbicsGetElement.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.ebics;

public class EbicsUserElement {

    private String userId;
    private String userName;
    private String ebicsId;
    private boolean isEnabled;
    private boolean isTransport;

 	/**
 	 * Defaults the user to enabled and not transport by delegating to the full constructor.
 	 */
 	public EbicsUserElement(String userId, String userName, String ebicsId) {
 		this(userId, userName, ebicsId, true, false);
 	}

 	public EbicsUserElement(String userId, String userName, String ebicsId, boolean isEnabled, boolean isTransport) {
 		this.userId = userId;
 		this.userName = userName;
 		this.ebicsId = ebicsId;
 		this.isEnabled = isEnabled;
 		this.isTransport = isTransport;
 	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEbicsId() {
		return ebicsId;
	}

	public void setEbicsId(String ebicsId) {
		this.ebicsId = ebicsId;
	}

	/**
	 * The flag setters are overloads of the boolean getters that take the new value, not
	 * set-prefixed methods.
	 */
	public void isTransport(boolean isTransport) {
		this.isTransport = isTransport;
	}

	public boolean isTransport() {
		return isTransport;
	}

	public void isEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public boolean isEnabled() {
		return this.isEnabled;
	}

}
