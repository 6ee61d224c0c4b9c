package com.elronor.collaboration.partyBuilders;

import com.elronor.cachet.administration.Password;
import com.elronor.collaboration.Contact;
import com.elronor.common.security.AdministrationResult;
import com.elronor.common.security.CycloneApp;
import com.elronor.common.security.InternalUserManager;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.UserManager;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.util.DBC;
import com.fortify.annotations.FortifyPassword;

/**
 * Builder class used to create a user in the Cyclone UserManager.
 */
public class UserAccountBuilder {
    /**
     * Both contacts are created on demand by their getters, so reading them never yields null;
     * setting one to null only clears it until the next get.
     */
    private Contact primaryContactInfo;
    private Contact alternateContactInfo;

    /**
     * Each constructor sets exactly one of passwordClear and passwordEncrypted; if both end up
     * set, createUserAccount uses the clear one.
     */
    private String userId;
    @FortifyPassword
    private String passwordClear;
    @FortifyPassword
    private Password passwordEncrypted;

    /**
     * Constructor. Initializes the user and password to the values provided.
     * 
     * @param userId USER ID
     * @param password PASSWORD
     */
    public UserAccountBuilder(String userId, String password) {
        this.userId = userId;
        passwordClear = password;
        passwordEncrypted = null;
    }

    /**
     * Constructor. Initializes the user and password to the values provided.
     * 
     * @param userId USER ID
     * @param password PASSWORD (only pass an encrypted password)
     */
    public UserAccountBuilder(String userId, Password password) {
        this.userId = userId;
        passwordClear = null;
        passwordEncrypted = password;
    }

    /**
     * Calls the UserManager to create the user defined in this builder. This information must be set before calling this method:
     * <ul>
     * <li>userId
     * <li>password
     * <li>primaryContactInfo.name
     * </ul>
     * 
     * @throws UserBuilderException Thrown if there is an error when creating a user
     */
    public void createUserAccount() throws UserBuilderException {
        // Both checks run before the UserManager is reached, so a missing user ID or password
        // never leaves a partial account behind.
        DBC.require(userId != null, "The userId cannot be null.", IllegalArgumentException.class);
        // $JL-EXC$
        DBC.require(passwordClear != null || passwordEncrypted != null, "The password cannot be null.",
            IllegalArgumentException.class);

        try {
            UserManager um = ProviderRegistry.getUserManager(CycloneApp.getInstance().getCookie(null, null));
            if (passwordClear != null) {
                // The clear password takes precedence, so calling setPassword on a builder made
                // with an encrypted Password moves it onto this path.
                checkForError(um.addUser(userId, getPrimaryContactInfo().getName(), passwordClear, false));
            } else {
                // The encrypted path requires the UserManager to be an InternalUserManager; any
                // other implementation fails here with a ClassCastException.
                checkForError(((InternalUserManager) um).addUser(userId,
                    getPrimaryContactInfo().getName(),
                    passwordEncrypted,
                    false));
            }
            // Store the contact details for the UI
            updateUserAccountContactInfo();
        } catch (ConfigurationException e) {
            // Only configuration failures are wrapped here; AdministrationResult errors already
            // arrive as UserBuilderException from checkForError.
            throw new UserBuilderException(e);
        }
    }

    /**
     * This will update the WebTrader user's contact information. This will update the existing user in the UserManager.
     * 
     * @throws UserBuilderException Thrown if there is an error when updating a user's contact information.
     */
    public void updateUserAccountContactInfo() throws UserBuilderException {
        try {
            UserManager um = ProviderRegistry.getUserManager(CycloneApp.getInstance().getCookie(null, null));
            // Calling getPrimaryContactInfo here creates the primary contact if it was missing, so
            // the null check below always passes and the phone preference is always written.
            checkForError(um.setUserAttribute(userId, "email", getPrimaryContactInfo().getEmail())); //$NON-NLS-1$
            InternalUserManager ium =
                ProviderRegistry.getInternalUserManager(CycloneApp.getInstance().getCookie(null, null));
            if (primaryContactInfo != null) {
                checkForError(ium.setUserPreference(userId, "ui", "contact.1.phone", primaryContactInfo.getPhone()));
            }
            // Alternate contact preferences are written only when an alternate contact was set, or
            // was created by reading it through its getter.
            if (alternateContactInfo != null) {
                checkForError(ium.setUserPreference(userId, "ui", "contact.2.name", alternateContactInfo.getName())); //$NON-NLS-1$
                checkForError(ium.setUserPreference(userId, "ui", "contact.2.email", alternateContactInfo.getEmail())); //$NON-NLS-1$
                checkForError(ium.setUserPreference(userId, "ui", "contact.2.phone", alternateContactInfo.getPhone())); //$NON-NLS-1$
                checkForError(ium.setUserPreference(userId, "ui", "contact.2.comment", alternateContactInfo.getNotes())); //$NON-NLS-1$
            }
        } catch (ConfigurationException e) {
            throw new UserBuilderException(e);
        }
    }

    /**
     * Checks the <code>AdministrationResult</code> for an error. It throws the exception for you.
     * 
     * @param ar AdministrationResult
     * @exception UserBuilderException Wraps up <code>AdministrationResult</code>'s exception and throws it
     */
    protected void checkForError(AdministrationResult ar) throws UserBuilderException {
        if (ar.isError()) {
            // Hard cast here is okay since we are looking at the error flag
            throw new UserBuilderException((Exception) ar.getResult());
        }
    }

    /**
     * @return Returns the alternateContactInfo.
     */
    public Contact getAlternateContactInfo() {
        if (alternateContactInfo == null) {
            alternateContactInfo = new Contact();
        }
        return alternateContactInfo;
    }

    /**
     * @param alternateContactInfo The alternateContactInfo to set.
     */
    public void setAlternateContactInfo(Contact alternateContactInfo) {
        this.alternateContactInfo = alternateContactInfo;
    }

    /**
     * Gets the password.
     * 
     * @return Password
     */
    public String getPassword() {
        // Returns null when the builder was constructed with an encrypted Password.
        return passwordClear;
    }

    /**
     * Sets the password.
     * 
     * @param password PASSWORD
     */
    public void setPassword(String password) {
        passwordClear = password;
    }

    /**
     * @return Returns the primaryContactInfo.
     */
    public Contact getPrimaryContactInfo() {
        if (primaryContactInfo == null) {
            primaryContactInfo = new Contact();
        }
        return primaryContactInfo;
    }

    /**
     * @param primaryContactInfo The primaryContactInfo to set.
     */
    public void setPrimaryContactInfo(Contact primaryContactInfo) {
        this.primaryContactInfo = primaryContactInfo;
    }

    /**
     * Gets the user ID.
     * 
     * @return userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Sets the user ID.
     * 
     * @param userId USER ID
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return Password Returns the encrypted password
     */
    protected Password getPasswordEncrypted() {
        return passwordEncrypted;
    }
}
