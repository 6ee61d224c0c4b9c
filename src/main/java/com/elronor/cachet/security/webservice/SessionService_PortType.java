package com.elronor.cachet.security.webservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SessionService_PortType extends Remote {

    /**
     * Log a user in
     */
    public byte[] login(java.lang.String userId, java.lang.String password) throws RemoteException, InvalidCredentialsException;

    /**
     * Logout user
     */
    public void logout(byte[] cookie) throws RemoteException, InvalidSessionException;

    /**
     * Refresh a user session
     */
    public void refreshSession(byte[] cookie) throws RemoteException, InvalidSessionException;

    /**
     * For the current session, obtain the permissions for the specified userID.
     */
    public java.lang.String[] getPermissionsForUserId(byte[] cookie,  java.lang.String userid) throws RemoteException, InvalidSessionException;

    /**
     * Obtain the list of permissions for the current cookie.
     */
    public java.lang.String[] getPermissions(byte[] cookie) throws RemoteException, InvalidSessionException;


}
