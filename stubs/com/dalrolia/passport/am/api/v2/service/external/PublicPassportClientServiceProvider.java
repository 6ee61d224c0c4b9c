// Stand-in for the access manager's client library (no access-manager server is reachable here):
// keeps the component's registration handler; every sign-in is refused and every user, role or
// privilege query fails as unreachable, since nothing here can verify them.
package com.dalrolia.passport.am.api.v2.service.external;

import com.dalrolia.passport.am.core.AMException;
import com.dalrolia.passport.am.core.ProtocolException;
import com.dalrolia.passport.am.core.object.AMPrivilege;
import com.dalrolia.passport.am.core.object.AMRole;
import com.dalrolia.passport.am.core.object.AMUserInfo;
import com.dalrolia.passport.am.core.service.ServiceException;
import com.dalrolia.passport.api.config.ConfigurationException;
import com.dalrolia.passport.api.network.NetworkException;
import com.dalrolia.passport.log.message.ServerMessages;
import com.dalrolia.passport.security.password.PasswordFormat;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

public class PublicPassportClientServiceProvider {

    private final RegistrationCallbackHandler handler;

    public PublicPassportClientServiceProvider(RegistrationCallbackHandler handler)
            throws ConfigurationException, AMException, ProtocolException, NetworkException, NoSuchAlgorithmException,
            KeyStoreException, CertificateException, UnrecoverableKeyException, IOException {
        if (handler == null) {
            throw new ConfigurationException("No registration callback handler");
        }
        this.handler = handler;
    }

    public RegistrationCallbackHandler getRegistrationCallbackHandler() {
        return handler;
    }

    private static PassportConnectionException unreachable() {
        return new PassportConnectionException(ServerMessages.SERVER_UNREACHABLE, ServerMessages.SERVER_UNREACHABLE.getText());
    }

    public Subject login(String user, String domain, String password) throws LoginException, PassportConnectionException {
        throw new LoginException("Sign-in of " + user + " cannot be verified: no access-manager server");
    }

    public AMUserInfo getUserInfo(String user, String domain) throws ServiceException, PassportConnectionException {
        throw unreachable();
    }

    public Collection<AMPrivilege> getAllPrivileges(String user, String domain) throws ServiceException, PassportConnectionException {
        throw unreachable();
    }

    public Collection<AMPrivilege> getAllPrivileges(Subject subject) throws ServiceException, PassportConnectionException {
        throw unreachable();
    }

    public Collection<AMRole> getAllRoles(String user, String domain) throws ServiceException, PassportConnectionException {
        throw unreachable();
    }

    public boolean checkPrivilegeAs(String user, String domain, String action, String resource)
            throws ServiceException, PassportConnectionException {
        throw unreachable();
    }

    public boolean checkPrivilegeAs(Subject subject, String action, String resource)
            throws ServiceException, PassportConnectionException {
        throw unreachable();
    }

    public Map<String, PasswordFormat> getDomains() throws AMException, ProtocolException, NetworkException {
        throw new NetworkException(ServerMessages.SERVER_UNREACHABLE.getText());
    }
}
