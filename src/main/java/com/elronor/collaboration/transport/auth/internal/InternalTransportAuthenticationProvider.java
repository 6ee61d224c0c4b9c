package com.elronor.collaboration.transport.auth.internal;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.auth.AuthenticationResult;
import com.elronor.collaboration.transport.auth.AuthenticationResultCode;
import com.elronor.collaboration.transport.auth.TransportAuthenticationProvider;
import com.elronor.collaboration.transport.auth.TransportCredentials;
import com.elronor.collaboration.transport.auth.TransportMatchFilter;
import com.elronor.collaboration.transport.auth.TransportProtocol;
import com.elronor.collaboration.transport.auth.TransportUser;
import com.elronor.collaboration.transport.auth.impl.TransportUserAdapter;
import com.elronor.collaboration.transport.auth.ssh.TransportCredentialsSshKeyImpl;
import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicyEnforcer;
import com.elronor.webservices.collaboration.ws.WSBPUser;
import com.maverick.sshd.AuthorizedKeysStoreImpl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;

/**
 * Interchange's built-in transport authentication repository.
 * 
 */
public class InternalTransportAuthenticationProvider implements TransportAuthenticationProvider
{
    /** The internal (user-name, Public Key) store */
    private final AuthorizedKeysStoreImpl keyStore = new AuthorizedKeysStoreImpl();

    /** Name of this store */
    public static final String NAME = "InterchangeBuiltIn";

    @Override
    public AuthenticationResult authenticate(final TransportUser user, final TransportCredentials credentials,
            final TransportMatchFilter filter)
    {
        if (!(user instanceof TransportUserAdapter))
        {
            return new AuthenticationResult(AuthenticationResultCode.FAILED_INTERNAL_ERROR,
                    "Unsupported type of transport user: " + user.getClass().getCanonicalName());
        }
        final TransportUserAdapter userAdapter = (TransportUserAdapter) user;

        // First, if needed for this authentication, validate the password
        if (filter.requiresPasswordMatch())
        {
            if (userAdapter.getFtpUser() != null)
            {
                if (!checkPassword(credentials, userAdapter.getFtpUser().getPassword(), filter))
                {
                    return AuthenticationResult.DEFAULT_FAILED_PASSWORD_MISMATCH;
                }
                // Check if password has expired
                else if (userAdapter.getFtpUser().getPasswordPolicy() != null
                        && loginExpired(userAdapter.getFtpUser().getUsernamePasswordCredentials()
                                .getCreationTimestamp(), userAdapter.getFtpUser().getName(), userAdapter
                                .getFtpUser().getPasswordPolicy().getDaysToResetPassword()))
                {
                    return AuthenticationResult.DEFAULT_FAILED_EXPIRED_LOGIN;
                }
            }
            else if (userAdapter.getSshUser() != null)
            {
                if (!checkPassword(credentials, userAdapter.getSshUser().getPassword(), filter))
                {
                    return AuthenticationResult.DEFAULT_FAILED_PASSWORD_MISMATCH;
                }
                else if (userAdapter.getSshUser().getPasswordPolicy() != null
                        && loginExpired(userAdapter.getSshUser().getUsernamePasswordCredentials().getCreationTimestamp(),
                                userAdapter.getSshUser().getName(), userAdapter.getSshUser().getPasswordPolicy()
                                        .getDaysToResetPassword()))
                {
                    return AuthenticationResult.DEFAULT_FAILED_EXPIRED_LOGIN;
                }
            }
            else if (userAdapter.getWebDAVUser() != null)
            {
                if (!userAdapter.getWebDAVUser().hasCredentials())
                {
                    return AuthenticationResult.DEFAULT_FAILED_USER_UNKNOWN;
                }
                else if (!checkPassword(credentials, userAdapter.getWebDAVUser().getPassword(), filter))
                {
                    return AuthenticationResult.DEFAULT_FAILED_PASSWORD_MISMATCH;
                }
            }
            else if (userAdapter.getCxmlUser() != null)
            {
                if (loginExpired(userAdapter.getCxmlUser().getUpc().getCreationTimestamp(), userAdapter.getCxmlUser()
                        .getRoutingId().getId(), userAdapter.getCxmlUser().getPasswordPolicy().getDaysToResetPassword()))
                {
                    return AuthenticationResult.DEFAULT_FAILED_EXPIRED_LOGIN;
                }
                else if (!checkPassword(credentials, userAdapter.getCxmlUser().getUpc().getPassword(), filter))
                {
                    return AuthenticationResult.DEFAULT_FAILED_PASSWORD_MISMATCH;
                }
            }
            else if (userAdapter.getWsbpUser() != null)
            {
                WSBPUser wsbpUser = userAdapter.getWsbpUser();
                if (wsbpUser.getPasswordPolicy() != null
                        && loginExpired(wsbpUser.getUsernamePasswordCredentials().getCreationTimestamp(),
                                wsbpUser.getName(), wsbpUser.getPasswordPolicy().getDaysToResetPassword()))
                {
                    return AuthenticationResult.DEFAULT_FAILED_EXPIRED_LOGIN;
                }
                else if (!checkPassword(credentials, userAdapter.getWsbpUser().getPassword(), filter))
                {
                    return AuthenticationResult.DEFAULT_FAILED_PASSWORD_MISMATCH;
                }
            }
            else
            {
                return new AuthenticationResult(AuthenticationResultCode.FAILED_INTERNAL_ERROR,
                        "Unsupported type of transport user for password authentication: "
                                + user.getClass().getCanonicalName());
            }
        }

        // Second, if needed for this authentication, validate the SSH public key
        if (filter.requiresKeyMatch())
        {
            if (!(credentials instanceof TransportCredentialsSshKeyImpl))
            {
                return new AuthenticationResult(AuthenticationResultCode.FAILED_INTERNAL_ERROR,
                        "Unsupported type of credentials for key authentication: "
                                + credentials.getClass().getCanonicalName());
            }
            if (!checkSshKey((TransportCredentialsSshKeyImpl) credentials, filter))
            {
                return AuthenticationResult.DEFAULT_FAILED_KEY_MISMATCH;
            }
        }
        return AuthenticationResult.DEFAULT_OK;
    }

    /**
     * Checks the input password.
     * 
     * @param credentials The credentials to check.
     * @param referencePassword The password to compare to.
     * @param filter The filter to consider (currently unused)
     * @return True if the credentials contain a non-blank password equal to the reference password.
     */
    private boolean checkPassword(final TransportCredentials credentials, final String referencePassword,
            final TransportMatchFilter filter)
    {
        if (!credentials.isPasswordSet() || StringUtil.isNullEmptyOrBlank(credentials.getPassword()))
        {
            return false;
        }
        if (referencePassword == null)
        {
            return false;
        }
        return MessageDigest.isEqual(credentials.getPassword().getBytes(StandardCharsets.UTF_8),
                referencePassword.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks the input SSH public key credentials against the internal key store.
     * 
     * @param credentials The credentials to check.
     * @param filter The filter to consider (currently unused)
     * @return True if the credentials contain a 'valid' SSH public key.
     */
    private boolean checkSshKey(final TransportCredentialsSshKeyImpl credentials, final TransportMatchFilter filter)
    {
        return keyStore.isAuthorizedKey(credentials.getSshPublicKey(), credentials.getSessionId(),
                credentials.getSocketAddress(), credentials.getAuthenticationProvider());

    }

    /**
     * Checks whether the password is older than the password policy allows.
     * 
     * @param creationTimestamp the time the password was set.
     * @param userName - user name
     * @param resetDays number of days after which the password must be reset.
     * @return true if password older than resetDays, false if within the limitation.
     */
    private boolean loginExpired(final long creationTimestamp, final String userName, final int resetDays)
    {
        return PasswordPolicyEnforcer.checkPasswordTooOld(userName, creationTimestamp, resetDays);
    }

    @Override
    public Collection<String> getExistingUserNames(String nameSpace, String partyName, TransportProtocol protocol)
    {
        return null;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

}
