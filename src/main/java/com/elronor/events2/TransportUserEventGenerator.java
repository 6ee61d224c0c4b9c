/*
 * Builds and publishes security audit events about failed logins, lockouts and unlocks for a
 * single transport user. Each user constructor stores one user object and a fixed transport label,
 * while the String constructor stores only the label. The private getters check the user fields in
 * a fixed order and answer from the first non-null one, falling back to null or 0. The three
 * publish methods each build an ExtendedEventContent, add the shared fields through
 * addGenericContent, and hand it to Event.publish with an event type chosen by the outcome.
 */
package com.elronor.events2;

import com.elronor.collaboration.CXMLUser;
import com.elronor.collaboration.transport.auth.AuthenticationResultCode;
import com.elronor.collaboration.transport.email.EmailUser;
import com.elronor.collaboration.transport.ftp.server.FtpUser;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.common.system.SystemProperties;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.webservices.collaboration.ws.WSBPUser;

public class TransportUserEventGenerator {
    private final FtpUser ftpUser;
    private final SshUser sshUser;
    /**
     * Written as TransportUserType in every event; each user constructor fixes it, and the String
     * constructor takes it from the caller.
     */
    private final String transportType;
    private final CXMLUser cXMLUser;
    private final WSBPUser wsbpUser;
    private final EmailUser popUser;

    public TransportUserEventGenerator(FtpUser user) {
        ftpUser = user;
        sshUser = null;
        cXMLUser = null;
        wsbpUser = null;
        popUser = null;
        transportType = "FTP";
    }

    public TransportUserEventGenerator(SshUser user) {
        ftpUser = null;
        sshUser = user;
        cXMLUser = null;
        wsbpUser = null;
        popUser = null;
        transportType = "SFTP";
    }

    public TransportUserEventGenerator(CXMLUser user) {
        ftpUser = null;
        sshUser = null;
        cXMLUser = user;
        wsbpUser = null;
        popUser = null;
        transportType = "CXML";
    }

    /**
     * With no user set, every getter falls back: username and policy are null, the disable reason
     * is 0, and the attempt count reads "0/0".
     */
    public TransportUserEventGenerator(String transportType) {
        ftpUser = null;
        sshUser = null;
        cXMLUser = null;
        wsbpUser = null;
        popUser = null;
        this.transportType = transportType;
    }

    public TransportUserEventGenerator(WSBPUser user) {
        ftpUser = null;
        sshUser = null;
        cXMLUser = null;
        wsbpUser = user;
        popUser = null;
        transportType = "WebServices";
    }

    public TransportUserEventGenerator(EmailUser user) {
        ftpUser = null;
        sshUser = null;
        cXMLUser = null;
        wsbpUser = null;
        popUser = user;
        transportType = "SMTP";
    }


    /**
     * Turns the authentication result into a reason text and picks between a locked-user attempt
     * event and a plain authentication failure event.
     */
    public void publishAuditEvent(AuthenticationResultCode authenticationResultCode, String exchangePointUrl) {
        String rejectReason;
        boolean disabledUser = false;

        if (authenticationResultCode == AuthenticationResultCode.FAILED_EXPIRED_LOGIN) {
            rejectReason = "Password policy has expired";
        } else if (authenticationResultCode == AuthenticationResultCode.FAILED_USER_UNKNOWN) {
            rejectReason = "User is disabled or invalid";
        } else if (authenticationResultCode == AuthenticationResultCode.FAILED_PASSWORD_MISMATCH) {
            rejectReason = "User or password is invalid";
        } else if (authenticationResultCode == AuthenticationResultCode.FAILED_USER_DISABLED) {
            // Reason codes 1 and 2 give the administrator message and keep the event a plain
            // failure. Any other code marks the attempt as one against a locked user, including
            // the 0 returned when no user is set.
            int disabledReason = getDisableReason();
            if ((disabledReason == 1) || (disabledReason == 2))
                rejectReason = "User is disabled by administrator";
            else {
                rejectReason = "User is disabled"; disabledUser = true;
            }
        }
        else if (authenticationResultCode == AuthenticationResultCode.FAILED_ADDRESS_MISMATCH)
            rejectReason = "Remote IP address does not correspond to the user";
        else {
            // Any result code not matched above ends up here, null included, since the tests
            // compare with ==.
            rejectReason = "Internal error";
        }
        // The content name here and the EventType at the publish call both depend on disabledUser,
        // so the two stay paired.
        ExtendedEventContent content = new ExtendedEventContent(disabledUser ? "UserLockedAttempt" : "LoginFailure");

        content = addGenericContent(content, rejectReason, exchangePointUrl);
        // Only a password mismatch reports the attempt count as failures/limit. For example, two
        // failures by an FTP user with the property unset give "2/3".
        if (authenticationResultCode == AuthenticationResultCode.FAILED_PASSWORD_MISMATCH) {
            content = content.add("Attempt", getNumFailedLogin() + "/" + getMaxRetries());
        }
        Event.publish(
                disabledUser ? EventType.Security_Authentication_LockedOutUserAttempt
                        : EventType.Security_Authentication_AuthenticationFailure, content);
    }

    /**
     * The caller supplies the lock reason; the event also records the attempt count and the
     * lockout time from getLockoutTime.
     */
    public void publishUserLockedAuditEvent(String disableReason, String exchangePoint) {
        ExtendedEventContent content = new ExtendedEventContent("UserLocked");

        content = addGenericContent(content, disableReason, exchangePoint);
        content = content.add("Attempt", getNumFailedLogin() + "/" + getMaxRetries())
                .add("LockedTimeout", Integer.valueOf(getLockoutTime()));

        Event.publish(EventType.Security_User_LockedOut, content);
    }

    /**
     * The unlock event carries only the shared fields, with no attempt count or timeout.
     */
    public void publishUserUnlockAuditEvent(String enableReason, String exchangePoint) {
        ExtendedEventContent content = new ExtendedEventContent("UserUnlocked");
        Event.publish(EventType.Security_User_LockOutRemoved, addGenericContent(content, enableReason, exchangePoint));
    }

    /**
     * All three event kinds get the same fields in the same order. Callers keep the value returned
     * by add rather than relying on the argument being changed.
     */
    private ExtendedEventContent addGenericContent(ExtendedEventContent content, String reason, String exchangePointUrl) {
        return (content.add("Namespace", "trading").add("Username", getUsername())
                .add("TransportUserType", getTransportType()).add("PasswordPolicy", getPolicyName())
                .add("ExchangePointUrl", exchangePointUrl).add("Reason", reason)
                .add("UserState", getUserState()));
    }

    /**
     * A constructor sets at most one user field, so the first non-null one decides. An e-mail
     * user's name is read directly instead of from credentials.
     */
    private String getUsername() {
        if (ftpUser != null) {
            return ftpUser.getUsernamePasswordCredentials().getUsername();
        }
        if (sshUser != null) {
            return sshUser.getUsernamePasswordCredentials().getUsername();
        }
        if (cXMLUser != null) {
            return cXMLUser.getUpc().getUsername();
        }
        if (wsbpUser != null) {
            return wsbpUser.getUsernamePasswordCredentials().getUsername();
        }
        if (popUser != null) {
            return popUser.getName();
        }
        return null;
    }

    private int getDisableReason() {
        if (ftpUser != null) {
            return ftpUser.getDisabledReason();
        }
        if (sshUser != null) {
            return sshUser.getDisabledReason();
        }
        if (cXMLUser != null) {
            return cXMLUser.getDisabledReason();
        }
        if (wsbpUser != null) {
            return wsbpUser.getDisabledReason();
        }
        if (popUser != null) {
            return popUser.getDisabledReason();
        }
        return 0;
    }

    /**
     * There is no e-mail branch, so e-mail users and the String constructor report a null policy,
     * as does any user without a password policy.
     */
    private String getPolicyName() {
        if ((ftpUser != null) && (ftpUser.getPasswordPolicy() != null)) {
            return ftpUser.getPasswordPolicy().getPolicyName();
        }
        if ((sshUser != null) && (sshUser.getPasswordPolicy() != null)) {
            return sshUser.getPasswordPolicy().getPolicyName();
        }
        if ((cXMLUser != null) && (cXMLUser.getPasswordPolicy() != null)) {
            return cXMLUser.getPasswordPolicy().getPolicyName();
        }
        if ((wsbpUser != null) && (wsbpUser.getPasswordPolicy() != null)) {
            return wsbpUser.getPasswordPolicy().getPolicyName();
        }
        return null;
    }

    /**
     * Only FTP, SFTP and web-service users have a retry limit, read from a per-transport property
     * with a default of 3. CXML and e-mail users get 0.
     */
    private int getMaxRetries() {
        if (ftpUser != null) {
            return SystemProperties.getValueAsInteger("ftp.user.maxRetriesBeforeLock", Integer.parseInt("3"));
        }
        if (sshUser != null) {
            return SystemProperties.getValueAsInteger("sftp.user.maxRetriesBeforeLock", Integer.parseInt("3"));
        }
        if (wsbpUser != null) {
            return SystemProperties.getValueAsInteger("wsbp.user.maxRetriesBeforeLock", Integer.parseInt("3"));
        }
        return 0;
    }

    /**
     * Reported as UserState: the user's disabled-reason message, or null with no user.
     */
    private String getUserState() {
        if (ftpUser != null) {
            return ftpUser.getDisabledReasonMsg();
        }
        if (sshUser != null) {
            return sshUser.getDisabledReasonMsg();
        }
        if (cXMLUser != null) {
            return cXMLUser.getDisabledReasonMsg();
        }
        if (wsbpUser != null) {
            return wsbpUser.getDisabledReasonMsg();
        }
        if (popUser != null) {
            return popUser.getDisabledReasonMsg();
        }
        return null;
    }

    /**
     * E-mail users and the String constructor report 0 failures, so their attempt text starts with
     * "0/".
     */
    private int getNumFailedLogin() {
        if (ftpUser != null) {
            return ftpUser.getNumFailedLoggins();
        }
        if (sshUser != null) {
            return sshUser.getNumFailedLogins();
        }
        if (cXMLUser != null) {
            return cXMLUser.getNumFailedLogins();
        }
        if (wsbpUser != null) {
            return wsbpUser.getNumFailedLogins();
        }
        return 0;
    }

    /**
     * The default is 15 for FTP, SFTP and CXML users but 1 for web-service users. E-mail users and
     * the String constructor get 0.
     */
    private int getLockoutTime() {
        if (ftpUser != null) {
            return SystemProperties.getValueAsInteger("ftp.user.lockOutTime", Integer.parseInt("15"));
        }
        if (sshUser != null) {
            return SystemProperties.getValueAsInteger("sftp.user.lockOutTime", Integer.parseInt("15"));
        }
        if (cXMLUser != null) {
            return SystemProperties.getValueAsInteger("cxml.user.lockOutTime", Integer.parseInt("15"));
        }
        if (wsbpUser != null) {
            return SystemProperties.getValueAsInteger("wsbp.user.lockOutTime", Integer.parseInt("1"));
        }
        return 0;
    }

    private String getTransportType() {
        return transportType;
    }
}
