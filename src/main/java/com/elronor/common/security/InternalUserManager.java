/*
 * Declares the administration operations a provider offers beyond the common UserManager contract:
 * group and membership edits, security-policy settings, account lock and enable state, group
 * lookups and per-user preferences. Every operation returns an AdministrationResult, so success,
 * failure and any fetched value all come back through that one type rather than as plain return
 * values. Each policy getter from getLoginRetries to isAllUsersResetPasswordsNextLogin has a
 * matching setter. Most of these settings also have a second form that takes a webComponentId.
 * Apart from its string constants, the interface holds no state.
 */
package com.elronor.common.security;

import com.elronor.cachet.administration.Group;
import com.elronor.cachet.administration.Password;

import java.util.Collection;

//--------------------------------------------------------------------------

/**
 * The interface defining operations that are not common between all providers.
 * 
 */
public interface InternalUserManager extends UserManager {
  /**
   * These are plain string constants that every implementing class inherits. Nothing in this
   * interface reads them, so their use lies with the callers that pass them on.
   */
  public static final String RECEIVE_ACKS = "tx:Receive_Acknowledgments";
  public static final String RECEIVE_REJECTIONS = "tx:Send_Rejections";
  public static final String TX_COMPONENT_ID = "TxD";

//--------------------------------------------------------------------------

  AdministrationResult canAddUser();

  /**
   * Creates a group with an initial permission collection. addPermissionToGroup and
   * removePermissionFromGroup then change that group's permissions one at a time.
   */
  AdministrationResult addGroup(String groupId, String description, Collection<String> permissions);

  AdministrationResult removeGroup(String groupId);
  
  /**
   * This overloads the inherited UserManager.addUser by parameter list. This form takes a Password
   * object and a securityMode flag. The inherited one takes a common name, an email address and an
   * allowManage flag. Callers select the variant by the arguments they pass.
   */
  AdministrationResult addUser(String userId, String name, Password password, boolean securityMode);
  
  AdministrationResult addUserToGroup(String user, String group);

  AdministrationResult removeUserFromGroup(String user, String group);

  AdministrationResult addPermissionToGroup(String group, String permission);

  AdministrationResult removePermissionFromGroup(String group, String permission);

  
  /**
   * Policy getters return their value inside an AdministrationResult, so a caller must unpack it
   * instead of receiving an int or boolean directly. Each is-prefixed getter pairs with a setter
   * that takes a boolean.
   */
  AdministrationResult getLoginRetries();
  AdministrationResult getSessionLength();
  AdministrationResult getLockoutLength();
  AdministrationResult getAuditRetentionDays();
  AdministrationResult isAllowConcurrentSessions();
  AdministrationResult getUserIdMinLength();
  /**
   * The webComponentId overloads add a component identifier to the same setting. Twelve settings
   * have this form, from the user-id minimum length down to the inactive-user disable days.
   */
  AdministrationResult getUserIdMinLength(String webComponentId);
  AdministrationResult getUserPasswordMinLength();
  AdministrationResult getUserPasswordMinLength(String webComponentId);
  AdministrationResult getPasswordHistoryDepth();
  AdministrationResult getPasswordHistoryDepth(String webComponentId);
  AdministrationResult getPasswordHistoryDays();
  AdministrationResult getPasswordHistoryDays(String webComponentId);
  AdministrationResult getPasswordResetDays();
  AdministrationResult getPasswordResetDays(String webComponentId);
  AdministrationResult isResetPasswordFirstLogin();
  AdministrationResult isResetPasswordFirstLogin(String webComponentId);
  AdministrationResult isRequirePasswordContainMixedAlpha();
  AdministrationResult isRequirePasswordContainMixedAlpha(String webComponentId);
  AdministrationResult isRequirePasswordContainNumeric();
  AdministrationResult isRequirePasswordContainNumeric(String webComponentId);
  AdministrationResult isRequirePasswordNotContainUserId();
  AdministrationResult isRequirePasswordNotContainUserId(String webComponentId);
  AdministrationResult isRequirePasswordContainSpecialCharacters();
  AdministrationResult isRequirePasswordContainSpecialCharacters(String webComponentId);
  AdministrationResult getPasswordSpecialCharacters();
  AdministrationResult getPasswordSpecialCharacters(String webComponentId);
  AdministrationResult getInactiveUserDisableDays();
  AdministrationResult getInactiveUserDisableDays(String webComponentId);
  /**
   * Unlike the settings just above it, this one and its setter have no webComponentId form.
   */
  AdministrationResult isAllUsersResetPasswordsNextLogin();
  AdministrationResult setLoginRetries(int maxFailedLoginAttempts);
  AdministrationResult setSessionLength(int maximumSessionMinutes);
  AdministrationResult setLockoutLength(int lockoutMinutes);
  AdministrationResult setAuditRetentionDays(int days);
  AdministrationResult setAllowConcurrentSessions(boolean allowConcurrent);
  AdministrationResult setUserIdMinLength(int userIdMinLength);
  AdministrationResult setUserIdMinLength(int userIdMinLength, String webComponentId);
  AdministrationResult setUserPasswordMinLength(int minLength);
  AdministrationResult setUserPasswordMinLength(int minLength, String webComponentId);
  AdministrationResult setPasswordHistoryDepth(int historyCount);
  AdministrationResult setPasswordHistoryDepth(int historyCount, String webComponentId);
  AdministrationResult setPasswordHistoryDays(int historyDays);
  AdministrationResult setPasswordHistoryDays(int historyDays, String webComponentId);
  AdministrationResult setPasswordResetDays(int days);
  AdministrationResult setPasswordResetDays(int days, String webComponentId);
  AdministrationResult setResetPasswordFirstLogin(boolean resetPassword);
  AdministrationResult setResetPasswordFirstLogin(boolean resetPassword, String webComponentId);
  AdministrationResult setRequirePasswordContainMixedAlpha(boolean containMixedAlpha);
  AdministrationResult setRequirePasswordContainMixedAlpha(boolean containMixedAlpha, String webComponentId);
  AdministrationResult setRequirePasswordContainNumeric(boolean containNumeric);
  AdministrationResult setRequirePasswordContainNumeric(boolean containNumeric, String webComponentId);
  AdministrationResult setRequirePasswordNotContainUserId(boolean notContainUserId);
  AdministrationResult setRequirePasswordNotContainUserId(boolean notContainUserId, String webComponentId);
  AdministrationResult setRequirePasswordContainSpecialCharacters(boolean containSpecialCharacter);
  AdministrationResult setRequirePasswordContainSpecialCharacters(boolean containSpecialCharacter, String webComponentId);
  AdministrationResult setPasswordSpecialCharacters(String specialCharacters);
  AdministrationResult setPasswordSpecialCharacters(String specialCharacters, String webComponentId);
  AdministrationResult setInactiveUserDisableDays(int days);
  AdministrationResult setInactiveUserDisableDays(int days, String webComponentId);
  AdministrationResult setAllUsersResetPasswordsNextLogin(boolean resetAllPasswords);

  /**
   * isAdministrator takes no user id. The account-state operations after it each address a user by
   * id.
   */
  AdministrationResult isAdministrator();
  AdministrationResult unlockUser(String userId);
  AdministrationResult setUserEnabled(String userId, boolean enabled);

  /**
   * getGroups has a no-argument form and a form narrowed by userId. modifyGroup takes a whole
   * Group object rather than single fields.
   */
  AdministrationResult getGroups();
  AdministrationResult getWebtraderGroups();
  AdministrationResult getGroups(String userId);
  AdministrationResult getGroup(String group);
  AdministrationResult modifyGroup(Group group);
  AdministrationResult isLockedOut(String userId);
  AdministrationResult isDisabled(String userId);

  /**
   * Preferences are addressed by the triple of user id, key and path. Note that setUserPreference
   * places the value before the path in its arguments.
   */
  AdministrationResult getUserPreference(String userId, String key, String path);
  AdministrationResult setUserPreference(String userId, String key, String value, String path);
}
