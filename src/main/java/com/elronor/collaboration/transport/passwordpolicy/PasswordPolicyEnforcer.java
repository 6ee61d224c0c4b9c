package com.elronor.collaboration.transport.passwordpolicy;

import com.elronor.collaboration.CXMLUser;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.ftp.server.FtpUser;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.codec.Base64;
import com.fortify.annotations.FortifyNotPassword;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PasswordPolicyEnforcer
{
   // Logging
   private final static String CLASS_NAME = "PasswordPolicyEnforcer";
   private final static Logger logger = Logger.getLogger(
      "com.elronor.collaboration.PasswordPolicyEnforcer");

   private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

   @FortifyNotPassword
   public static StringBuilder passwordPolicyExceptions;

   @FortifyNotPassword
   public final static String PasswordPolicy_Success =
      "Password compliant";
   
   @FortifyNotPassword
   public final static String PasswordPolicy_MinimumLength_Error =
      "The password length does not meet the minimum length requirement\n";
   
   @FortifyNotPassword
   public final static String PasswordPolicy_OnlyPrintableChars_Error =
      "The password must contain only printable characters.\n";
   
   @FortifyNotPassword
   public final static String PasswordPolicy_IdContainedInPwd_Error =
      "The user ID must not be contained within the password.\n";
   
   @FortifyNotPassword
   public final static String PasswordPolicy_MustContainOneUpperLowerCaseChar =
      "The password must contain at least one uppercase character, one lowercase character.\n";

   @FortifyNotPassword
   public final static String PasswordPolicy_MustContainOneNumericChar =
      "The password must contain at least one numeric character.\n";
   
   @FortifyNotPassword
   public final static String PasswordPolicy_MustContainOneSpecialChar =
      "The password must contain at least one of these special characters \n";

   @FortifyNotPassword
   public final static String PasswordPolicy_PolicyTooOld =
      "The password is too old.  Password must be reset.  \n";
   
   @FortifyNotPassword
   public final static String PasswordPolicy_HistoryDays =
      "New password cannot be used because it was previously used within the past enforced by history days. \n";
   
   @FortifyNotPassword
   public final static String PasswordPolicy_HistoryDepth =
     "New password cannot be used because it was one of your previously used passwords enforced by history depth. \n";
   
   private PasswordPolicyEnforcer() {}

   /**
    * Validates a password against the length and content rules of the policy.
    * @param pp the Password Policy object obtained by a transport user.
    * @param userId the username/user id
    * @param password the password
    * @throws PasswordPolicyException specified exception from the password policy
    */
   public static synchronized void validatePasswordAgainstPolicy(PasswordPolicy pp, String userId, String password) throws PasswordPolicyException
   {
      if (PasswordPolicyEnforcer.logger.isDebugEnabled())
      {
         PasswordPolicyEnforcer.logger.debug(
            "Verifying policy " + pp.getPolicyName() + " against password for userid " + userId);
      }
      passwordPolicyExceptions = new StringBuilder();
      validatePasswordLength(pp, password);
      validatePasswordContent(pp, password, userId);
      if (!passwordPolicyExceptions.toString().trim().equals(""))
      {
         throw new PasswordPolicyException("partycfg.passwordPolicy.nonCompliant", passwordPolicyExceptions.toString());
      }
      if (PasswordPolicyEnforcer.logger.isDebugEnabled())
      {
         PasswordPolicyEnforcer.logger.debug(
         "Verification of policy " + pp.getPolicyName() + " against password for userid " + userId + ": successful");
      }
   }
   
   /**
    * Validates a password against the policy, including the user's password history
    * @param pp
    * @param upc
    * @param userId
    * @param password not encoded
    * @throws PasswordPolicyException
    */
   public static synchronized void validatePasswordAgainstPolicy(PasswordPolicy pp, UsernamePasswordCredentials upc, String userId, String password) throws PasswordPolicyException
   {
      if (logger.isDebugEnabled())
      {
         logger.debug(
         "Verifying policy " + pp.getPolicyName() + " against password for userid " + userId);
      }
      passwordPolicyExceptions = new StringBuilder();
      validatePasswordLength(pp, password);
      validatePasswordContent(pp, password, userId);
      validatePasswordHistory(pp, upc, password);
      
      if (!passwordPolicyExceptions.toString().trim().equals(""))
      {
         throw new PasswordPolicyException("partycfg.passwordPolicy.nonCompliant", passwordPolicyExceptions.toString());
      }
      if (logger.isDebugEnabled())
      {
         logger.debug(
         "Verification of policy " + pp.getPolicyName() + " against password for userid " + userId + ": successful");
      }
   }

   /**
    * Uses the password policy to test if ftp password is too old<br>
    * forwards the request to <code>&nbsp;&nbsp;
    *           {@link #checkPasswordTooOld(String, UsernamePasswordCredentials, int)} </code>
    * @param ftpUser the transport user object
    * @return true if ftp password is too old
    */
   public static boolean ftpPasswordTooOld(FtpUser ftpUser)
   {
      if (ftpUser.getPasswordPolicy() != null) {
         return checkPasswordTooOld(
            ftpUser.getName(), ftpUser.getUsernamePasswordCredentials(), ftpUser.getPasswordPolicy().getDaysToResetPassword());
      }
      else {
         logger.error("Password policy is null");
         return false;
      }
   }

   /**
    * Uses the password policy to test if ssh password is too old<br>
    * forwards the request to <code>&nbsp;&nbsp;
    * {@link #checkPasswordTooOld(String, UsernamePasswordCredentials, int)}</code>
    * @param sshUser the transport user object
    * @return true if ssh password is too old
    */
   public static boolean sshPasswordTooOld(SshUser sshUser)
   {
      if (sshUser.getPasswordPolicy() != null) {
         return checkPasswordTooOld(
            sshUser.getName(), sshUser.getUsernamePasswordCredentials(), sshUser.getPasswordPolicy().getDaysToResetPassword());
      }
      else {
         logger.error("Password policy is null.");
         return false;
      }
   }   
   
   /**
    * Uses the password policy to test if cxml password is too old
    * @param cxmlUser the transport user object
    * @return true if cxml password is too old
    */
   public static boolean cxmlPasswordTooOld(CXMLUser cxmlUser)
   {
	   return checkPasswordTooOld(
			   cxmlUser.getRoutingId().getId(), cxmlUser.getUpc(), cxmlUser.getPasswordPolicy().getDaysToResetPassword());
   }
   
   /**
    * Generic function to handle all transport users' password verification against password policy<br>
    * forwards the request to<br>
    * <code>&nbsp;&nbsp;{@link #checkPasswordTooOld(String, long, int)} </code>
    * @param username the user name
    * @param upc the UsernamePasswordCredentials
    * @param numDays the number of days
    * @return true if password is too old
    */
   public static boolean checkPasswordTooOld(String username, UsernamePasswordCredentials upc, int numDays)
   {
      return checkPasswordTooOld(username, upc.getCreationTime().getTime(), numDays);
   }

   /**
    * Generic function to handle all transport users' password verification against password policy
    * @param username the user name
    * @param creationTimestamp the timestamp when password was created
    * @param numDays the number of days
    * @return true if password is too old
    */
   public static boolean checkPasswordTooOld(String username, long creationTimestamp, int numDays)
   {
      // Zero designates a non-expiring password.
      if (numDays == 0) {
         if (logger.isDebugEnabled()) {
            logger.debug("Expiration days set to zero which means it is inactive and no expiration check");
         }
         return false;
      }

      long currentTime = System.currentTimeMillis();
      long oneDayMillis = ONE_DAY_MILLIS;
      if (currentTime > (creationTimestamp + (oneDayMillis * numDays)))
      {
         if (logger.isDebugEnabled()) {
            logger.debug("Password is too old for " + username);
         }
         return true;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Password is not too old for " + username);
      }
      return false;
   }
   
   /**
    * Method to verify if the password is meeting the request of minimum password length
    * @param pp the Password Policy object obtained by a transport user.
    * @param password the password
    */
   public static void validatePasswordLength(
      PasswordPolicy pp,
      String password)
   {
      int minLength = pp.getMinPasswordLength();
      String descriptiveError = "of " + minLength + " characters.";
      
      if (password.length() < minLength)
      {
         if (PasswordPolicyEnforcer.logger.isDebugEnabled())
         {
            PasswordPolicyEnforcer.logger.debug(
               PasswordPolicy_MinimumLength_Error);
         }
         
         passwordPolicyExceptions.append(PasswordPolicy_MinimumLength_Error).append(descriptiveError);
      }
      else
      {
         if (PasswordPolicyEnforcer.logger.isDebugEnabled())
         {
            PasswordPolicyEnforcer.logger.debug("Current password length complies with "+
                  "password policy minimum length requirements");
         }
      }
   }

   /**
    * Method to validate the password content
    * @param pp the Password Policy object obtained by a transport user
    * @param password the password
    * @param userId the username / user id
    */
   public static void validatePasswordContent(
      PasswordPolicy pp,
      String password,
      String userId)
   {
      boolean hasMixedCharacters = PasswordPolicyEnforcer.hasProperMixedCharacters(pp, password);
      boolean hasNumeric = PasswordPolicyEnforcer.hasProperNumericCharacters(pp, password);
      boolean hasSpecial = PasswordPolicyEnforcer.hasProperSpecialCharacters(pp, password);
      boolean requireMixedLetters = pp.isPwdMustContainUpperLowerCase();
      boolean requireNumbers = pp.isPwdMustContainNumber();
      boolean requireSpecialCharacters = pp.isPwdMustContainSpecialChar();
      boolean passwordCantContainUserId = pp.isPwdMustNotContainUserId();
      
      if (!requireSpecialCharacters && !PasswordPolicyEnforcer.isPrintable(password))
      {
         if (PasswordPolicyEnforcer.logger.isDebugEnabled())
         {
            PasswordPolicyEnforcer.logger.debug(
               PasswordPolicy_OnlyPrintableChars_Error);
         }
         passwordPolicyExceptions.append(PasswordPolicy_OnlyPrintableChars_Error);
      }
      
      // Check that the password does not contain its user id.
      if (passwordCantContainUserId)
      {
         if (PasswordPolicyEnforcer.containsSubstring(password, userId))
         {
            if (PasswordPolicyEnforcer.logger.isDebugEnabled())
            {
               PasswordPolicyEnforcer.logger.debug(
                  PasswordPolicy_IdContainedInPwd_Error);
            }
            passwordPolicyExceptions.append(PasswordPolicy_IdContainedInPwd_Error);

         }
      }

      if (!hasMixedCharacters && requireMixedLetters)
      {
         if (PasswordPolicyEnforcer.logger.isDebugEnabled())
         {
            PasswordPolicyEnforcer.logger.debug(
               PasswordPolicy_MustContainOneUpperLowerCaseChar);
         }
         passwordPolicyExceptions.append(PasswordPolicy_MustContainOneUpperLowerCaseChar);
      }

      if (!hasNumeric && requireNumbers)
      {
         if (PasswordPolicyEnforcer.logger.isDebugEnabled())
         {
            PasswordPolicyEnforcer.logger.debug(
               PasswordPolicy_MustContainOneNumericChar);
         }
         passwordPolicyExceptions.append(PasswordPolicy_MustContainOneNumericChar);
      }
      if (!hasSpecial && requireSpecialCharacters)
      {
         if (PasswordPolicyEnforcer.logger.isDebugEnabled())
         {
            PasswordPolicyEnforcer.logger.debug(
               PasswordPolicy_MustContainOneSpecialChar);
         }
         passwordPolicyExceptions.append(PasswordPolicy_MustContainOneSpecialChar).append(pp.getPwdSpecialChars());
      }
   }
   
   /**
    * Checks the password against the user's password history by days and by depth
    * @param pp
    * @param upc
    * @param passwordToValidate
    */
   public static void validatePasswordHistory(PasswordPolicy pp, UsernamePasswordCredentials upc, String passwordToValidate)
   {
      int passwordHistoryDays = pp.getPasswordHistoryDays();
      int passwordHistoryDepth = pp.getPasswordHistoryDepth();
      
      LegacyQuery query = PersistenceUtil.createLegacyQuery(
         PersistenceUtil.currentEntityManager(), TransportUsersPasswordHistory.class);
      query.appendEQ("usernamePasswordCredentials", upc);
      query.appendDescendingOrder("creationTimestamp");
      
      List list = query.execute();
      
      long passwordHistoryMillis = System.currentTimeMillis() - (passwordHistoryDays * ONE_DAY_MILLIS);
      int foundPasswordIndex = -1;
      for (int i = 0; i < list.size(); i++) {
         TransportUsersPasswordHistory upch = (TransportUsersPasswordHistory)list.get(i);

         String compareToPassword = null;
         try {
            compareToPassword = encode(passwordToValidate.getBytes("UTF8"));
         }
         catch (UnsupportedEncodingException uee) {
            logger.error(uee.getMessage());
         }
         if (upch.getPassword().equals(compareToPassword)) {
            if (foundPasswordIndex == -1) {
               foundPasswordIndex = i;
            }
            long creationTime = upch.getCreationTime().getTime();
            if (passwordHistoryDays != 0 && creationTime >= passwordHistoryMillis
                  && passwordPolicyExceptions.indexOf(PasswordPolicy_HistoryDays) == -1) {
               if (logger.isDebugEnabled()) {
                  logger.debug("New password cannot be used because it was previously used within the past " + passwordHistoryDays + " days");
               }
               passwordPolicyExceptions.append(PasswordPolicy_HistoryDays);
            }
         }
      }

      if ((passwordHistoryDepth != 0) && (foundPasswordIndex != -1)) {
         if (foundPasswordIndex < passwordHistoryDepth) {
            if (logger.isDebugEnabled()) {
               logger.debug("New password cannot be used because it was one of your " + passwordHistoryDepth + " previously used passwords");
            }
            passwordPolicyExceptions.append(PasswordPolicy_HistoryDepth);
         }
      }
   }

   /**
    * Does the given String contain only printable characters?
    *
    * @return <code>true</code> if the string contains only printable characters
    */
   public static boolean isPrintable(String value)
   {
      for (int i = 0; i < value.length(); i++)
      {
         if (!PasswordPolicyEnforcer.isPrintable(value.charAt(i)))
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Is the given char a printable character?
    *
    * @return <code>true</code> if the character can be used in
    *         a usernamePasswordCredentials password
    */
   public static boolean isPrintable(char c)
   {
      return (c >= ' ') && (c <= '~');
   }

   /**
    * Given <code>value</code>, does it contain both upper and lower
    * case characters?
    *
    * @param value the value to evaluate
    * @return <code>true</code> if the policy does not require mixed case or
    *         <code>value</code> has both upper and lower case characters
    */
   public static boolean hasProperMixedCharacters(
      PasswordPolicy pp,
      String value)
   {
      boolean requireMixedCharacters = pp.isPwdMustContainUpperLowerCase();
      if (!requireMixedCharacters)
      {
         return true;
      }

      boolean isLower = Pattern.matches(".*[a-z].*", value);
      boolean isUpper = Pattern.matches(".*[A-Z].*", value);
      return isLower && isUpper;
   }

   /**
    * Does the given <code>value</code> contain at least one
    * numeric character?
    *
    * @param value the password value to evaluate
    * @return <code>true</code> if the policy does not require it or
    *         <code>value</code> contains at least one numeric character
    */
   public static boolean hasProperNumericCharacters(
      PasswordPolicy pp,
      String value)
   {
      boolean requireNumeric = pp.isPwdMustContainNumber();
      if (!requireNumeric)
      {
         return true;
      }

      return Pattern.matches(".*\\p{Digit}.*", value);
   }
   
   /**
    * Does the given <code>value</code> contain at least one of
    * special characters?
    *
    * @param value the password value to evaluate
    * @return <code>true</code> if the policy does not require it or
    *         <code>value</code> contains at least one of special characters
    */
   public static boolean hasProperSpecialCharacters(
		   PasswordPolicy pp,
		   String value)
   {
      boolean requireSpecialCharacters = pp.isPwdMustContainSpecialChar();
      if (!requireSpecialCharacters)
      {
         return true;
      }
      
      String specialCharacters = pp.getPwdSpecialChars();
      for (int i = 0; i < specialCharacters.length(); i++)
      {
         if (value.indexOf(specialCharacters.charAt(i)) != -1) {
            return true;
         }
      }
      
      return false;
   }
   
   public static String encode(byte[] clearPassword) {
      try {
         MessageDigest md = MessageDigest.getInstance("SHA1");
         md.update(clearPassword);
         return Base64.encodeWithoutLineSuffix(md.digest());
      } catch (Exception e) {
         return null;
      }
   }
   
   public static boolean containsSubstring(String value, String containsStr)
   {
      return (value.indexOf(containsStr) != -1);
   }

   public static StringBuilder getPasswordPolicyExceptions() {
      return passwordPolicyExceptions;
   }

}
