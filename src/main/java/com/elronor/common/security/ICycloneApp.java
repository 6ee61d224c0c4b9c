/*
 * Exposes the system-user singleton: its start state, local user id, per-user session cookies and
 * a set of internal-user cookies.
 */
package com.elronor.common.security;

import com.dalrolia.cluster.singleton.ISingleton;

public interface ICycloneApp extends ISingleton {
	
	public boolean isStarted();
	
	public String getLocalUserId();
	
	/**
	 * CycloneApp's version blocks, polling every five seconds until the session refresher logs the
	 * user in, and returns null on a password mismatch.
	 */
	public byte[] getCookie(String remoteUserId, String userPassword);
	
	public void addInternalUser(byte[] cookie);
	
	public void removeInternalUser(byte[] cookie);
	
	public boolean isInternalUserCookie(byte[] cookie);


}
