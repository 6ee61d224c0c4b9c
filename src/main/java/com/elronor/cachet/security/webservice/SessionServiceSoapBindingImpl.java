package com.elronor.cachet.security.webservice;

import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.UserAuthority;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.common.security.exception.AuthorizationException;
import com.elronor.common.security.exception.ConfigurationException;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;

import org.apache.axis.AxisFault;
import org.apache.log4j.Logger;

/**
 * The SessionService web service API
 */
public class SessionServiceSoapBindingImpl implements SessionService_PortType {

    private static final Logger logger = Logger.getLogger(SessionServiceSoapBindingImpl.class);
    private UserAuthority authority;

    /**
     * Construct the SessionService implementation using the configured user authority implementation.
     * @throws AxisFault created by invalid configuration of the user authority implementation
     */
    public SessionServiceSoapBindingImpl()
            throws AxisFault {
        try {
            authority = ProviderRegistry.getUserAuthority();
        } catch (ConfigurationException e) {
            logger.error("Unable to create user authority.", e);
            throw new AxisFault("Unable to create user authority.");
        }
    }

    /**
     * Log a user in
     * @param userId the UserId through which to authenticate
     * @param password- the password through which to authenticate
     * @return A byte array which contains a serialized UserSession.
     * @throws RemoteException
     */
    @Override
    public byte[] login(String userId, String password) throws RemoteException {
        if (logger.isDebugEnabled()) {
            logger.debug("Login userId: " + userId + ".");
        }

        try {
            return authority.login(userId, password);
        } catch (AuthenticationException e) {
            logger.warn("Could not login with userID: " + userId + ".", e);
            throw new InvalidCredentialsException("Could not login with userID: " + userId + ".");
        }
    }

    /**
     * Causes a UserSession to expire.
     * @param cookie The cookie to expire.
     * @throws RemoteException
     */
    @Override
    public void logout(byte[] cookie) throws InvalidSessionException {
        if (logger.isDebugEnabled()) {
            logger.debug("Logout requested.");
        }

        try {
            authority.logout(cookie);
        } catch (AuthenticationException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not logout with cookie.", e);
            }
            throw new InvalidSessionException("Could not logout with cookie [" + Arrays.toString(cookie) + "]");
        }
    }

    /**
     * Refresh a User session
     * @param cookie - The byte array which contains a serialized UserSession.
     * @throws RemoteException
     */
    @Override
    public void refreshSession(byte[] cookie) throws InvalidSessionException {
        if (logger.isDebugEnabled()) {
            logger.debug("Refresh session.");
        }

        try {
            authority.refreshSession(cookie);

        } catch (AuthenticationException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not refresh session with cookie.", e);
            }
            throw new InvalidSessionException("Could not refresh session with cookie [" + Arrays.toString(cookie) + "]");
        }
    }

    /**
     * For the current session, obtain the list of permissions for the specified UserID
     * @param cookie - The byte array which contains a serialized UserSession.
     * @param userid - the UserID for which to obtain permissions.
     * @throws RemoteException
     */
    @Override
    public String[] getPermissionsForUserId(byte[] cookie, String userid) throws InvalidSessionException {
        try {
            List<String> permissions = authority.getPermissions(cookie, userid);
            return (permissions == null) ? new String[0] :
                    permissions.toArray(new String[permissions.size()]);

        } catch (AuthenticationException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not get permissions for userid: " + userid + ".", e);
            }
            throw new InvalidSessionException("Could not get permissions for userid: " + userid + ".");
        } catch (AuthorizationException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not get permissions for userid: " + userid + ".", e);
            }
            throw new InvalidSessionException("Could not get permissions for userid: " + userid + ".");
        }
    }

    /**
     * Obtain the list of permissions for a particular cookie.
     * @param cookie - The byte array which contains a serialized UserSession.
     * @return Array of permissions.
     * @throws RemoteException
     */
    @Override
    public String[] getPermissions(byte[] cookie) throws InvalidSessionException {
        try {
            List<String> permissions = authority.getPermissions(cookie);
            return (permissions == null) ? new String[0] :
                    permissions.toArray(new String[permissions.size()]);

        } catch (AuthenticationException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not get permissions for cookie.", e);
            }
            throw new InvalidSessionException("Could not get permissions for cookie [" + Arrays.toString(cookie) + "]");
        }
    }

    public List<String> getRoles(byte[] cookie) throws InvalidSessionException {
        try {
                return authority.getRoles(cookie);
        } catch (AuthenticationException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not get roles for cookie.", e);
            }
            throw new InvalidSessionException("Could not get roles for cookie [" + Arrays.toString(cookie) + "]");
        }
    }
}
