/*
 * Static permission checks on a session. Each method fetches the cookie's permission strings from
 * the session service, scans them for one exact, case-sensitive match and returns true on the
 * first hit. An InvalidSessionException from getPermissions propagates to the caller.
 */
package com.elronor.clustercontroller.controlnode.webservice;

import com.elronor.cachet.security.webservice.InvalidSessionException;
import com.elronor.cachet.security.webservice.SessionServiceSoapBindingImpl;

public class ServiceUtil {

	public ServiceUtil() {}

	/**
	 * For example, the permissions {"ui:sysmgmt.read"} give false here but true from
	 * hasSysmgmtReadRole, and an empty array gives false from all three methods.
	 */
	public static boolean hasAdminRole(SessionServiceSoapBindingImpl sessionService, byte[] cookie) throws InvalidSessionException {
		String[] permissions = sessionService.getPermissions(cookie);
		for (String permission : permissions) {
			// Comparing from the literal means a null entry in the array gives false instead of
			// throwing.
			if ("urn:elronor:system-admin".equals(permission)) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasSysmgmtReadRole(SessionServiceSoapBindingImpl sessionService, byte[] cookie) throws InvalidSessionException {
		String[] permissions = sessionService.getPermissions(cookie);
		for (String permission : permissions) {
			if ("ui:sysmgmt.read".equals(permission)) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasManageNodesRole(SessionServiceSoapBindingImpl sessionService, byte[] cookie) throws InvalidSessionException {
		String[] permissions = sessionService.getPermissions(cookie);
		for (String permission : permissions) {
			if ("ui:sysmgmt.manageCluster".equals(permission)) {
				return true;
			}
		}
		return false;
	}
	
}
