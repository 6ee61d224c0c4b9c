/*
 * Declares the user-administration operations that the provider getters hand out, plus string
 * constants such as userId, name and email. Each operation returns an AdministrationResult, and
 * none declares a checked exception.
 */
package com.elronor.common.security;

public interface UserManager { 
  public static final String USER_ID = "userId";
  public static final String USER_NAME = "name";
  public static final String USER_EMAIL = "email";
  public static final String USER_PSE_ID = "pseId";
  public static final String USER_FORCE_PASSWORD_RESET = "forcePasswordReset";
  
  //--------------------------------------------------------------------------
  
  AdministrationResult canManageUsers();
  
  /**
   * The four changePassword overloads differ in whether an old password is given and in which
   * flags the caller passes: force, isAdminChange, notify, or useAutoPassword with a separate
   * confirmPassword.
   */
  AdministrationResult changePassword(String userId, String oldPassword, String newPassword, boolean force);
  AdministrationResult changePassword(String userId, String newPassword, boolean force);

  
  AdministrationResult changePassword(String userId, 
      String oldPassword,
      String newPassword,
      boolean isAdminChange, 
      boolean notify);
      
  AdministrationResult changePassword(String userId, 
      boolean useAutoPassword, 
      String  oldPassword,
      String  newPassword,
      String  confirmPassword, 
      boolean isAdminChange, 
      boolean notify);


  
  AdministrationResult addUser(String userId, String commonName, String email, boolean allowManage);

  AdministrationResult removeUser(String userId);

  AdministrationResult getUserAttribute(String userId, String attribute);

  AdministrationResult setUserAttribute(String userId, String attribute, String value);

  AdministrationResult setUserAttribute(String userId, String attribute, String value, boolean isAdmin);

  AdministrationResult getUserAttributes(String userId);
}
