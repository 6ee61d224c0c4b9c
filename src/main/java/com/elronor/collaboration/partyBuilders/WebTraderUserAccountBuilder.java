package com.elronor.collaboration.partyBuilders;

import com.elronor.cachet.administration.Password;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.peernetwork.peermessage.content.WebTraderInfo;
import com.elronor.common.security.CycloneApp;
import com.elronor.common.security.InternalUserManager;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.UserManager;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.util.DBC;

/**
 * A helper class that creates a User Account for a WebTrader User.
 * The user's contact info and preferences are set.
 * The users password is set.  Additional groups can be assigned to the WebTrader user.
 *
 */
public class WebTraderUserAccountBuilder extends UserAccountBuilder {

    /**
     * The name of a webtrader user preference. This user preference sets whether
     * or not user should get e-mail alerts from WebTrader.
     */
    public static final String EMAIL_ALERT_PREFERENCE = "webtrader.sendEmailAlerts";


    /**
     * String PREF key for the user preference used to determine timezone rendering output.
     */
    public static final String TIMEZONE_PREF_PREF = "user.timezone.preference";

    /**
     * String PREF key for the user preference used along with <code>TIMEZONE_PREF_PREF</code> to determine
     * the custom timezone to be used.
     */
    public static final String TIMEZONE_PREF_PREF_CUSTOM = "user.timezone.preference.custom";

    /**
     * String PREF key for the user preference used to determine the user defined
     * DateTimeFormat pattern/style.
     */
    public static final String DATETIMEFORMAT_PREF = "user.dateTimeFormat.preference";

    /**
     * String PREF key for one of the user definable fields used in
     * a user constructed date format.
     */
    public static final String DATETIMEFORMAT_PREF_PATTERN = "user.dateTimeFormat.preference.pattern";

    /**
     * String PREF key for one of the user definable fields used in
     * a user constructed date format.
     */
    public static final String DATETIMEFORMAT_PREF_EXAMPLE = "user.dateTimeFormat.preference.example";

    /**
     * String PREF key for one of the user definable fields used in
     * a user constructed date format.
     */
    public static final String DATETIMEFORMAT_PREF_RESTRICTIONS = "user.dateTimeFormat.preference.restrictions";


    /**
     * Whether this user should receive email alerts
     */
    private Boolean sendEmailAlerts = null;

    /**
     * Whether this user's password should be reset
     */
    private Boolean resetPassword = false;

    /**
     * Whether this user should be enabled
     */
    private Boolean enable = true;

    /**
     * The groups this user should be included in
     */
    private String[] groupIds = null;

    /**
     * The full name of this user
     */
    private String fullName = null;

    /**
     * WebTrader specific user attributes
     */
    private WebTraderInfo.WebTraderUserInfo webTraderUserInfo = null;

    /**
     * Convenience constructor taking a userId and password, both being required.
     *
     * @param userId a <code>String</code> containing the userId for a new user account.
     * @param password a <code>String</code> containing the clear-text password for the new
     * user account.
     */
    public WebTraderUserAccountBuilder(String userId, String password) {
        // This form leaves sendEmailAlerts null, so setSendEmailAlerts must be called before
        // createUserAccount, which otherwise throws IllegalStateException.
        super(userId, password);
    }

    /**
     * Constructor takes in a userId and password, both being required.
     * The password is provided as a clear-text String. The
     * boolean giving the value of the email alerts preference for this user
     * is also provided here.
     *
     * @param userId a <code>String</code> containing the userId for a new user account.
     * @param password a <code>String</code> containing the clear-text password for the new
     * user account.
     * @param sendEmailAlerts a <code>boolean</code> that determines if the user should receive
     * email alerts. If this constructor form is used, the <code>sendEmailAlerts</code> value will
     * be preset and user's will be created with the setting of <code>sendEmailAlerts</code>
     */
    public WebTraderUserAccountBuilder(String userId, String password, boolean sendEmailAlerts) {
        super(userId, password);
        this.sendEmailAlerts = sendEmailAlerts;
    }

    /**
     * Constructor that takes in a userId and password, both being required.
     * The password is in the form of an encrypted Password to enable dealing
     * only with encrypted passwords in higher level code. The
     * boolean giving the value of the email alerts preference for this user
     * is also provided here.
     *
     * @param userId a <code>String</code> containing the userId for a new user account.
     * @param password an encrypted <code>Password</code> for the new user account.
     * @param sendEmailAlerts a <code>boolean</code> that determines if the user should receive
     * email alerts. If this constructor form is used, the <code>sendEmailAlerts</code> value will
     * be preset and user's will be created with the setting of <code>sendEmailAlerts</code>
     */
    public WebTraderUserAccountBuilder(String userId, Password password, boolean sendEmailAlerts) {
        super(userId, password);
        this.sendEmailAlerts = sendEmailAlerts;
    }


    /**
     * Adds the user and then updates the
     * contact info and user prefs.
     */
    @Override
    public void createUserAccount() throws UserBuilderException {
        // verify enough information has been passed to create an account
        String userId = getUserId();
        String passwordClear = getPassword();
        Password passwordEncrypted = getPasswordEncrypted();

        // This check must come before any call to isSendEmailAlerts, which would quietly turn a
        // null into false. Without it, an unset preference would be saved as false instead of
        // being reported.
        if (sendEmailAlerts == null) {
            throw new IllegalStateException("The WebTraderUserAccountBuilder was not " +
                "configured properly.  The sendEmailAlerts attribute was not set.");
        }

        DBC.require(userId != null, "The userId cannot be null.", IllegalArgumentException.class);
        // Either password form is enough. When both are present, the clear-text one is used.
        DBC.require(passwordClear != null || passwordEncrypted != null, "The password cannot be null.", IllegalArgumentException.class);

        try {
            // A default manager that cannot manage users is swapped for the internal one before
            // the account is added.
            UserManager um = ProviderRegistry.getUserManager( CycloneApp.getInstance().getCookie( null, null ) );
            boolean canManageUsers = ((Boolean)um.canManageUsers().getResult()).booleanValue();

            if (!canManageUsers) {
                um = ProviderRegistry.getInternalUserManager( CycloneApp.getInstance().getCookie( null, null ) );
            }

            // Clear text takes precedence. The encrypted Password is only passed through the
            // InternalUserManager form of addUser.
            if (passwordClear != null) {
                checkForError(um.addUser(userId, getPrimaryContactInfo().getName(), passwordClear, true));
            } else {
                if (!(um instanceof InternalUserManager))
                    um = ProviderRegistry.getInternalUserManager( CycloneApp.getInstance().getCookie( null, null ) );
                checkForError(((InternalUserManager)um).addUser(userId, getPrimaryContactInfo().getName(), passwordEncrypted, true));
            }
    
            // Group membership needs the internal manager, so um is switched here when groups are
            // given. That switch also makes the block below run.
            if (groupIds != null) {
                //add the group memberships
                if (!(um instanceof InternalUserManager))
                    um = ProviderRegistry.getInternalUserManager( CycloneApp.getInstance().getCookie( null, null ) );

                for (String aGroupId : groupIds) {
                    checkForError(((InternalUserManager) um).addUserToGroup(userId, aGroupId));
                }
            }

            // The preferences, enabled flag and reset flag are written only when um ended up
            // internal. That is the case when the default manager could not manage users, when
            // groupIds was set, or when the default manager is itself internal.
            if(um instanceof InternalUserManager){
                // User Preferences
                checkForError(((InternalUserManager) um).
                    setUserPreference(userId, "ui",
                                      EMAIL_ALERT_PREFERENCE, ( isSendEmailAlerts() ? "true" : "false" )));

                // enable user
                checkForError(((InternalUserManager) um)
                    .setUserEnabled(userId, enable));

                ((InternalUserManager)um).setResetPasswordFirstLogin(resetPassword);
                // The reset flag is applied to the manager and also saved as the user attribute
                // "forcePasswordReset", as "true" or "false".
                checkForError(um.setUserAttribute(userId, "forcePasswordReset", String.valueOf(resetPassword)));

                // Without WebTraderUserInfo, the timezone and date format preferences are left
                // unset on the new account.
                if( webTraderUserInfo != null ){
                    //Timezone Pref
                    checkForError(((InternalUserManager) um).setUserPreference(
                                      userId,
                                      "ui",
                                      WebTraderUserAccountBuilder.TIMEZONE_PREF_PREF,
                                      webTraderUserInfo.getTimezonePref()));

                    checkForError(((InternalUserManager) um).setUserPreference(
                                      userId,
                                      "ui",
                                      WebTraderUserAccountBuilder.TIMEZONE_PREF_PREF_CUSTOM,
                                      webTraderUserInfo.getTimezonePrefCustom()));

                    //DateTime Pref
                    checkForError(((InternalUserManager) um).setUserPreference(
                                      userId,
                                      "ui",
                                      WebTraderUserAccountBuilder.DATETIMEFORMAT_PREF,
                                      webTraderUserInfo.getDateTimeFormat()));

                    checkForError(((InternalUserManager) um).setUserPreference(
                                      userId,
                                      "ui",
                                      WebTraderUserAccountBuilder.DATETIMEFORMAT_PREF_PATTERN,
                                      webTraderUserInfo.getDateTimeFormatPattern()));

                    checkForError(((InternalUserManager) um).setUserPreference(
                                      userId,
                                      "ui",
                                      WebTraderUserAccountBuilder.DATETIMEFORMAT_PREF_EXAMPLE,
                                      webTraderUserInfo.getDateTimeFormatExample()));

                    checkForError(((InternalUserManager) um).setUserPreference(
                                      userId,
                                      "ui",
                                      WebTraderUserAccountBuilder.DATETIMEFORMAT_PREF_RESTRICTIONS,
                                      webTraderUserInfo.getDateTimeFormatRestrictions()));
                }
            }

            // Contact details are written last, because the user must already exist before
            // attributes and preferences can be stored on it.
            updateUserAccountContactInfo();

        } catch (ConfigurationException e) {
            throw new UserBuilderException(e);
        }
    }

    @Override
    public void updateUserAccountContactInfo() throws UserBuilderException {
        String userId = getUserId();

        Contact primaryContactInfo = getPrimaryContactInfo();
        Contact alternateContactInfo = getAlternateContactInfo();

        InternalUserManager ium = ProviderRegistry.getInternalUserManager( CycloneApp.getInstance().getCookie( null, null ) );

        try {
            UserManager um = ProviderRegistry.getUserManager( CycloneApp.getInstance().getCookie( null, null ) );
            boolean canManageUsers = ((Boolean)um.canManageUsers().getResult()).booleanValue();

            // Email goes through whichever manager can manage users. Name and contact preferences
            // always go through the internal manager.
            if (canManageUsers) {
                checkForError(um.setUserAttribute(userId, "email", getPrimaryContactInfo().getEmail()));
            } else {
                checkForError(ium.setUserAttribute(userId, "email", getPrimaryContactInfo().getEmail()));
            }

            // Add full name attribute if necessary
            if (fullName != null) {
                checkForError(ium.setUserAttribute(userId, "name", fullName));
            }

            // Contact
            if (primaryContactInfo != null) {
                // The primary contact's name is passed to addUser and its email is the "email"
                // attribute, so only phone and notes are kept as preferences.
                checkForError(ium.setUserPreference(
                                userId,
                                "ui",
                                "contact.1.phone",
                                primaryContactInfo.getPhone()));
                checkForError(ium.setUserPreference(
                                userId,
                                "ui",
                                "contact.1.comment",
                                primaryContactInfo.getNotes()));
            }

            // The alternate contact is kept only as "contact.2.*" preferences, all four fields. A
            // null alternate leaves any existing values untouched.
            if (alternateContactInfo != null) {
                checkForError(ium.setUserPreference(
                                userId,
                                "ui",
                                "contact.2.name",
                                alternateContactInfo.getName()));
                checkForError(ium.setUserPreference(
                                userId,
                                "ui",
                                "contact.2.email",
                                alternateContactInfo.getEmail()));
                checkForError(ium.setUserPreference(
                                userId,
                                "ui",
                                "contact.2.phone",
                                alternateContactInfo.getPhone()));
                checkForError(ium.setUserPreference(
                                userId,
                                "ui",
                                "contact.2.comment",
                                alternateContactInfo.getNotes()));
            }

        } catch (ConfigurationException e) {
            throw new UserBuilderException(e);
        }
    }

    /**
     * Indicates if a user account should be setup to receive email alerts.
     *
     * @return boolean indicating if email alerts should be sent.
     */
    public boolean isSendEmailAlerts() {
        // A null value becomes false and is stored that way. After this call, createUserAccount's
        // null check no longer throws.
        if(sendEmailAlerts == null) {
            sendEmailAlerts = Boolean.FALSE;
        }
        return sendEmailAlerts.booleanValue();
    }

    /**
     * For JavaBeans
     *
     * @param sendEmailAlerts
     */
    public void setSendEmailAlerts(boolean sendEmailAlerts) {
        this.sendEmailAlerts = sendEmailAlerts;
    }

    /**
     * For JavaBeans
     *
     * @param resetPassword
     */
    public void setResetPassword(boolean resetPassword) {
        this.resetPassword = resetPassword;
    }

    /**
     * For JavaBeans
     *
     * @param fullName
     */
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * For JavaBeans
     *
     * @param enable
     */
    public void setEnabled(boolean enable) {
        this.enable = enable;
    }

    /**
     * For JavaBeans
     *
     * @param groupIds
     */
    public void setGroupIds(String[] groupIds) {
        // The array is copied, so later changes to the caller's array do not change the groups.
        // Passing null means no group memberships are added.
        this.groupIds = null == groupIds ? null : groupIds.clone();
    }

    /**
     * For JavaBeans
     *
     * @param webTraderUserInfo
     */
    public void setWebTraderUserInfo(WebTraderInfo.WebTraderUserInfo webTraderUserInfo) {
        this.webTraderUserInfo = webTraderUserInfo;
    }
}
