package com.elronor.cachet;

import com.fortify.annotations.FortifyNotPassword;
import com.fortify.annotations.FortifyPassword;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Shared constants for users, roles, permissions and settings keys.
 */
public class Constants {

    // Admin user
    public static final String ADMIN_USER_ID = "admin";
    /** User ID used for WebTrader self-registration. */
    public static final String WEBTRADER_SELF_REGISTRATION_USER_ID = "webtrader";
    /** User name used for WebTrader self-registration. */
    public static final String WEBTRADER_SELF_REGISTRATION_USER_NAME = "WebTrader registrant";
    /** User ID used for Partner self-registration. */
    public static final String PARTNER_SELF_REGISTRATION_USER_ID = "partner";
    /** User name used for Partner self-registration. */
    public static final String PARTNER_SELF_REGISTRATION_USER_NAME = "Partner registrant";
    /**
     * The annotation marks this field as a password value. The agent user's default below holds
     * the same value.
     */
    @FortifyPassword
    public static final String ADMIN_DEFAULT_PASSWORD = "Secret1";
    /**
     * This is the admin user's display name. The login ID is ADMIN_USER_ID, whose text matches
     * ADMIN_GROUP_NAME.
     */
    public static final String ADMIN_USER_USERNAME = "root administrator";

    // Upload documents role
    public static final String UPLOAD_DOCUMENTS_ROLE_ID =
        "1143243224557.790.elronor.com.cachet.agent";
    /**
     * These are the name and description of the role whose ID is UPLOAD_DOCUMENTS_ROLE_ID.
     */
    public static final String UPLOAD_DOCUMENTS_ROLE_NAME = "upload documents";
    public static final String UPLOAD_DOCUMENTS_ROLE_DESC =
        "Allow uploading of documents by the Agent";

    // Agent user
    public static final String AGENT_USER_ID = "agent";
    /**
     * This is the agent user's display name. The login ID is AGENT_USER_ID.
     */
    public static final String AGENT_USER_USERNAME = "agent upload";
    /**
     * This is the same default as ADMIN_DEFAULT_PASSWORD.
     */
    @FortifyPassword
    public static final String AGENT_DEFAULT_PASSWORD = "Secret1";

    /** The URI for the Cachet Admin functionality. */
    public static final String CACHET_ADMIN_URI = "urn:elronor:cachet-admin";
    /** The URI for the Administration functionality. */
    public static final String ADMIN_URI = "urn:elronor:system-admin";

    /** The authentication string for reading data. */
    public static final String READ_AUTHENTICATION = "ui:sysmgmt.read";

    /** The authentication string for managing the B2Bi cluster. */
    public static final String MANAGE_CLUSTER_AUTHENTICATION = "ui:sysmgmt.manageCluster";

    /** The read only access definition for cachet. */
    public static final String READ_ACCESS = "urn:elronor:cachet-read-only";

    /** WebTrader Manage Authentication role definition. */
    public static final String WEBTRADER_MANAGER = "ui:webtrader.manage";

    /** WebTrader Manage WebTrader User Passwords Authentication role definition. */
    @FortifyNotPassword
    public static final String WEBTRADER_MANAGE_PASSWORDS = "ui:webtrader.manage.passwords";
    // WebTrader User role

    /** The WebTrader User functionality role id. */
    public static final String WEBTRADERUSER_ADMIN_ROLE_ID =
        "1143243224557.790.elronor.com.cachet.webtraderuser";
    /** The WebTrader User functionality role name. */
    public static final String WEBTRADERUSER_ADMIN_ROLE_NAME = "WebTrader user";
    /** The WebTrader User functionality role description. */
    public static final String WEBTRADERUSER_ADMIN_ROLE_DESC =
        "Allow access to all WebTrader user functionality";
    /** The WebTrader User View permission authentication string. */
    public static final String WEBTRADERUSER_VIEW = "ui:webtraderuser.view";
    /** The WebTrader User Manage Folders permission authentication string. */
    public static final String WEBTRADERUSER_MANAGE_FOLDERS = "ui:webtraderuser.manage.folders";
    /** The WebTrader User Delete Documents permission authentication string. */
    public static final String WEBTRADERUSER_DELETE_DOCS = "ui:webtraderuser.delete.docs";
    /** The WebTrader User Send Documents permission authentication string. */
    public static final String WEBTRADERUSER_SEND_DOCS = "ui:webtraderuser.send.docs";
    /** The WebTrader User Download Documents permission authentication string. */
    public static final String WEBTRADERUSER_DOWNLOAD_DOCS = "ui:webtraderuser.download.docs";
    /** The WebTrader User Email Notification permission authentication string. */
    public static final String WEBTRADERUSER_EMAIL_NOTIFICATION = "ui:webtraderuser.email.notification";
    /** The WebTrader User CSOS Approve permission authentication string. */
    public static final String WEBTRADERUSER_CSOS_APPROVE = "ui:webtraderuser.csos.approve";
    /** WebTrader User Do Nothing permission authentication string. */
    public static final String WEBTRADERUSER_DO_NOTHING = "ui:webtraderuser.norole";
    /** The default dummy WebTrader User role id. */
    public static final String WEBTRADERUSER_NO_ROLE_ID =
        "1112223334445.999.elronor.com.cachet.webtraderuser";
    /** The default dummy WebTrader User role name. */
    public static final String WEBTRADERUSER_NO_ROLE_NAME = "None";
    /** The WebTrader User no role description. */
    public static final String WEBTRADERUSER_NO_ROLE_DESC =
        "Dummy role used if user has no roles assigned";
    /** The WebTrader Manager Role ID. */
    public static final String WEBTRADERMANAGER_ROLE_ID =
        "6667778889990.888.elronor.com.cachet.webtradermanager";
    /** The WebTrader Manager Role Name. */
    public static final String WEBTRADERMANAGER_ROLE_NAME = "WebTrader manager";
    /** The WebTrader Manager Role Description. */
    public static final String WEBTRADERMANAGER_ROLE_DESC = "WebTrader manager role";

    /** A list containing all permissions for a WebTrader User. */
    public static final ArrayList<String> WEBTRADER_USER_AUTHORIZATIONS = new ArrayList<String>(
        Arrays.asList(new String[] { Constants.WEBTRADERUSER_VIEW,
            Constants.WEBTRADERUSER_MANAGE_FOLDERS, Constants.WEBTRADERUSER_DELETE_DOCS,
            Constants.WEBTRADERUSER_SEND_DOCS, Constants.WEBTRADERUSER_DOWNLOAD_DOCS,
            Constants.WEBTRADERUSER_EMAIL_NOTIFICATION, Constants.WEBTRADERUSER_CSOS_APPROVE,
            Constants.WEBTRADERUSER_DO_NOTHING }));

    /** WebTrader pre-defined role. */
    public static final String WEBTRADER_PRE_DEFINED_ROLE = "WebTrader_SSO_Role";
    /** WebTrader SSO permission. */
    public static final String WEBTRADER_SSO_LOGIN = "ui:webtraderuser.login";

    /**
     * These two separate segments with colons, unlike the dotted permission strings elsewhere, so
     * use them exactly as written.
     */
    public static final String DEPLOYMENT_SERVER_VIEW = "ui:mapdeployer:view";
    public static final String DEPLOYMENT_SERVER_MANAGE = "ui:mapdeployer:manage";

    // Authentication string for read B2Bi Registry Information
    public static final String B2BI_VIEW_REGISTRY_AUTHENTICATION = "ui:b2bi.viewRegistry";

    // Authentication string for modifying B2Bi Registry Information
    public static final String B2BI_MODIFY_REGISTRY_AUTHENTICATION = "ui:b2bi.manageRegistry";

    /** A shared SimpleDateFormat instance for use by all classes */
    public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss") {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    };

    /**
     * KEYSERVER_ID and LOCKOUTREAPER_ID are identifiers, while KEYGEN_INTERVAL between them is a
     * settings key name.
     */
    public static final String KEYSERVER_ID = "keyserver";
    public static final String KEYGEN_INTERVAL = "keygenInterval";
    public static final String ADMIN_GROUP_NAME = "admin"; // do not localize
    /**
     * This ID joins its numeric part to the domain suffix with '-', where the role IDs above use
     * '.'. Keep each ID's exact text.
     */
    public static final String ADMIN_GROUP_ID = "1058459073334.0-elronor.com.cachet.admin"; // do
                                                                                                    // not
                                                                                                    // localize
    public static final String LOCKOUTREAPER_ID = "lockoutreaper";

    /** The prefix used by the WebTrader. */
    public static final String WEB_TRADER_PREFIX = "wt";
    /** An empty string to be used when a prefix is truly empty and not provided. */
    public static final String EMPTY_STRING_PREFIX = "";

    // ** Settings Keys **//

    /** The number of login retries before lockout **/
    public static final String LOGIN_RETRIES = "loginRetries";
    /** The number of minutes for the session length */
    public static final String SESSION_LENGTH = "sessionLength";
    /** The number of minutes of lockout time */
    public static final String LOCKOUT_LENGTH = "lockoutLength";
    /** True to allow concurrent sessions. False to not allow concurrent sessions */
    public static final String ALLOW_CONCURRENT_SESSIONS = "allowConcurrentSessions";
    /** The number of days to audit events */
    public static final String AUDIT_RETENTION_DAYS = "auditRetentionDays";
    /** The minimum character length of a user ID when added or updated */
    public static final String USER_ID_MIN_LENGTH = "userIdMinLength";
    /** The minimum character length of a user password when added or updated */
    @FortifyNotPassword
    public static final String USER_PASSWORD_MIN_LENGTH = "userPasswordMinLength";
    /** The number of past used passwords to deny newly submitted ones */
    @FortifyNotPassword
    public static final String PASSWORD_HISTORY_DEPTH = "passwordHistoryDepth";
    /** The number of days between allowed password use of previously used passwords */
    @FortifyNotPassword
    public static final String PASSWORD_HISTORY_DAYS = "passwordHistoryDays";
    /** The number of days before a user password must be reset */
    @FortifyNotPassword
    public static final String PASSWORD_RESET_DAYS = "passwordResetDays";
    /** True to require a password reset on initial login */
    @FortifyNotPassword
    public static final String RESET_PASSWORD_FIRST_LOGIN = "initialLoginPasswordReset";
    /** True to require a user password contain a mixed case */
    @FortifyNotPassword
    public static final String REQUIRE_PASSWORD_CONTAIN_MIXED_ALPHA = "requirePasswordContainMixedAlpha";
    /** True to require a user password contain a number */
    @FortifyNotPassword
    public static final String REQUIRE_PASSWORD_CONTAIN_NUMERIC = "requirePasswordContainNumeric";
    /** True to require a user password contain a special character */
    @FortifyNotPassword
    public static final String REQUIRE_PASSWORD_CONTAIN_SPECIAL_CHARACTERS = "requirePasswordContainSpecialCharacters";
    /** True to require a user password NOT contain their user ID */
    @FortifyNotPassword
    public static final String REQUIRE_PASSWORD_NOT_CONTAIN_USER_ID = "requirePasswordNotContainUserId";
    /** The special characters which allow valid usage within a user's password */
    @FortifyNotPassword
    public static final String PASSWORD_SPECIAL_CHARACTERS = "passwordSpecialCharacters";
    /** The number of days of user inactivity to before automatically setting status to disabled */
    public static final String INACTIVE_USER_DISABLE_DAYS = "inactiveUserDisableDays";
    /** True to notify each user to reset their password on their next login */
    @FortifyNotPassword
    public static final String ALL_USERS_RESET_PASSWORD_NEXT_LOGIN = "allUsersPasswordReset";
    /** True to allow user cookies */
    public static final String ALLOW_USER_COOKIES = "allowUserCookies";
    /** True to enable object caching */
    public static final String CACHING_ENABLED = "cachingEnabled";
    /** The number of cached objects which must be flush to persistence up to this number */
    public static final String FLUSH_INTERVAL = "flushInterval";

    /** the IP address for the monitor server to connect to */
    public static final String MONITOR_IP = "monitorIp";
    /** the port for the monitor server to connect to */
    public static final String MONITOR_PORT = "monitorPort";

    /** the provider registry user authority classname */
    public static final String PROVIDER_REGISTRY_USER_AUTH = "providerRegistryUserAuth";
    /** the user manager classnames for the authority provided */
    public static final String PROVIDER_REGISTRY_USER_MGR = "providerRegistryUserMgr";

    /** the url to an external identity management provider */
    public static final String EXTERNAL_PROVIDER_URL = "externalProviderUrl";
    /**
     * These are settings keys for the external identity provider, read alongside
     * EXTERNAL_PROVIDER_URL.
     */
    public static final String EXTERNAL_PROVIDER_COOKIE_NAME = "externalProviderCookieName";
    public static final String EXTERNAL_PROVIDER_LOGIN_REDIRECT_URL = "externalProviderLoginRedirectUrl";
    public static final String EXTERNAL_PROVIDER_LOGOUT_REDIRECT_URL = "externalProviderLogoutRedirectUrl";
    /**
     * Despite its name this is a settings key, not a password, and the annotation records that.
     */
    @FortifyNotPassword
    public static final String PASSWORD_RESET_REDIRECT_URL = "passwordResetRedirectUrl";

    /** classname for Identity Management provider user authority implementation */
    public static final String CACHET_USER_AUTHORITY = "com.elronor.common.security.CachetUserAuthority"; // do
                                                                                                                  // not
                                                                                                                  // localize
    /** classname for Identity Management provider user manager implementation */
    public static final String CACHET_USER_MANAGER = "com.elronor.common.security.CachetUserManager"; // do
                                                                                                               // not
                                                                                                               // localize

    /** classname for Identity Management provider user authority implementation */
    public static final String PASSPORT_USER_AUTHORITY = "com.elronor.amintegration.PassPortUserAuthority"; // do
                                                                                                                     // not
                                                                                                                     // localize
    /** classname for Identity Management provider user manager implementation */
    public static final String PASSPORT_USER_MANAGER = "com.elronor.amintegration.PassPortUserManager"; // do
                                                                                                                 // not
                                                                                                                 // localize

    /** name of request attribute used to enable/disable SSO_Passthru for user authority users */
    public static final String SSO_PASSTHRU_USERAUTHORITY_USERS = "passportSsoPassthruEnabledForUserAuthority";
    /** name of request attribute used to enable/disable SSO_Passthru from WebTrader */
    public static final String SSO_PASSTHRU_WEBTRADER_USERS = "passportSsoPassthruEnabledForWebtrader";
}
