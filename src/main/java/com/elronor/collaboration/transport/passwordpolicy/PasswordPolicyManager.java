/*
 * Looks up, creates, lists and removes password policies through the current entity manager, and
 * counts or lists the FTP, SSH, web services and cXML users attached to a policy. The default
 * policy is found by its fixed name. If it is absent, it is built from configuration items, each
 * falling back to a built-in value, then persisted in its own transaction and announced as an
 * administration alert event. Removing a policy first moves each of its users to the default
 * policy and publishes an event per user, then deletes the policy, all in one transaction that is
 * rolled back on failure.
 */
package com.elronor.collaboration.transport.passwordpolicy;

import com.elronor.cachet.administration.ConfigItem;
import com.elronor.collaboration.CXMLUser;
import com.elronor.collaboration.transport.ftp.server.FtpUser;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.FortifyValidator;
import com.elronor.webservices.collaboration.ws.WSBPUser;
import com.fortify.annotations.FortifyNotPassword;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class PasswordPolicyManager {

   private static final Logger logger = Logger.getLogger(PasswordPolicyManager.class);
   
   /**
    * Fixed name under which the default policy row is stored and found by getDefaultPolicy.
    */
   @FortifyNotPassword
   public  static final String DEFAULT_PASSWORD_POLICY_NAME = "Default policy";
   
   /**
    * Fallbacks used when the matching configuration item is missing or is not a valid integer. A
    * reset-day count of zero makes checkPasswordTooOld in PasswordPolicyEnforcer treat passwords
    * as never expiring.
    */
   @FortifyNotPassword
   private static final int DEFAULT_MIN_PASSWORD_LENGTH = 3;
   private static final int DEFAULT_HISTORY_DEPTH = 3;
   private static final int DEFAULT_HISTORY_DAYS = 180;
   private static final int DEFAULT_RESET_DAYS = 0;
   
   /**
    * Names of the configuration items read when the default policy is created.
    */
   @FortifyNotPassword
   private static final String USER_PASSWORD_MIN_LENGTH = "userPasswordMinLength";
   
   @FortifyNotPassword
   private static final String PASSWORD_HISTORY_DEPTH = "passwordHistoryDepth";
   
   @FortifyNotPassword
   private static final String PASSWORD_HISTORY_DAYS = "passwordHistoryDays";
   
   @FortifyNotPassword
   private static final String PASSWORD_RESET_DAYS = "passwordResetDays";
   
   private PasswordPolicyManager() {}
   
   /**
    * Returns the policy named DEFAULT_PASSWORD_POLICY_NAME, creating and persisting it on first
    * use, so callers never receive null; a creation failure surfaces as IllegalStateException
    * instead.
    */
   public static PasswordPolicy getDefaultPolicy() {
      PasswordPolicy pp = null;
      LegacyQuery query = PersistenceUtil.createLegacyQuery(
         getEntityManager(), PasswordPolicy.class);
      query.appendEQ("policyName", PasswordPolicyManager.DEFAULT_PASSWORD_POLICY_NAME);
      pp = (PasswordPolicy) query.findOnly();
      if (null == pp)
      {
         logger.warn("Default Policy not found. Adding default password policy row");
         pp = createDefaultPasswordPolicy();
      }
      return pp;
   }
   
   private static PasswordPolicy createDefaultPasswordPolicy() {
      PasswordPolicy pp = null;
      try {
         // Opens its own transaction on the current entity manager; the persist and commit below
         // must both run inside it.
         getEntityManager().getTransaction().begin();
         pp = new PasswordPolicy();

         // Values from configuration items, with defaults
         pp.setMinPasswordLength(getUserPasswordMinLength());
         pp.setPasswordHistoryDepth(getPasswordHistoryDepth());
         pp.setPasswordHistoryDays(getPasswordHistoryDays());
         pp.setDaysToResetPassword(getPasswordResetDays());

         pp.persist();
         getEntityManager().getTransaction().commit();
         // Published only after the commit succeeds, so a creation that fails is never announced.
         publishPasswordPolicyEvent("Default Password Policy Created", "Default Policy", "NA");
      }
      catch (Exception e) {
         logger.error("Default password policy could not be created", e);
         // The isActive check avoids calling rollback on a transaction that is not open, for
         // example when begin itself failed.
         if (getEntityManager().getTransaction().isActive()) {
            getEntityManager().getTransaction().rollback();
         }
         throw new IllegalStateException("Default password policy could not be created", e);
      }
      return pp;
   }
   
   /**
    * Returns the PasswordPolicy object corresponding to the name parameter
    * @param name the name of the policy
    * @return the PasswordPolicy object corresponding to the name parameter
    */
   public static PasswordPolicy get(String name)
   {
      // A null name is rejected up front, whereas an unknown name returns null and is logged at
      // debug level.
      if (name == null)
      {
         throw new IllegalArgumentException("The name may not be null");
      }
      
      LegacyQuery query = PersistenceUtil.createLegacyQuery(
         getEntityManager(), PasswordPolicy.class);
      query.appendEQ("policyName", name);
      PasswordPolicy policy = (PasswordPolicy) query.findOnly();
      
      if (null == policy && logger.isDebugEnabled())
      {
         logger.debug("Policy " + name + " not found");
      }
      
      return policy;
   }
   
   /**
    * Returns the PasswordPolicy object corresponding to the id parameter.
    * @param passwordPolicyId id of the PasswordPolicy to return.
    * @return the PasswordPolicy object corresponding to the id.
    */
	public static PasswordPolicy getPasswordPolicyById(String passwordPolicyId) {
		PasswordPolicy passwordPolicy = null;
		try {
         // If the id string cannot be parsed, the NumberFormatException is logged and null is
         // returned, the same result as an id with no matching row.
         Long decodedId = FortifyValidator.getValidLong(passwordPolicyId);
			passwordPolicy = getPasswordPolicyById(decodedId.longValue());
		} catch (NumberFormatException e) {
			logger.error("Could not parse password policy id string.", e);
      }
		return passwordPolicy;
	}
   
	public static PasswordPolicy getPasswordPolicyById(long oid) {
	   return getEntityManager().find(PasswordPolicy.class, oid);
	}
	
   public static Collection<PasswordPolicy> getAllPasswordPolicies() {
      
      if (logger.isDebugEnabled()) 
         logger.debug(String.format("Retrieving all password policies"));
      
      LegacyQuery query = PersistenceUtil.createLegacyQuery(
            getEntityManager(), PasswordPolicy.class);
      // Sorted by name so listings come back in a stable alphabetical order.
      query.appendAscendingOrder("policyName");
      return query.execute();
   }
   
   public static void removePasswordPolicyByPolicyId(String passwordPolicy) {
      PasswordPolicy passwordPolicyToRemove = getPasswordPolicyById(passwordPolicy);
      // An unparseable or unknown id is only logged, and nothing is removed.
      if (passwordPolicyToRemove == null) {
         logger.warn("No action was taken on removing policy " + passwordPolicy + ".");
         return;
      }
      String policyName = passwordPolicyToRemove.getPolicyName();
      try {
         // One transaction covers reassigning every user and deleting the policy, so either all
         // users move to the default policy and the policy is gone, or the rollback below leaves
         // everything as it was.
         getEntityManager().getTransaction().begin();
         List<FtpUser> ftpUsers = getAllTransportUsersByPolicy(FtpUser.class, passwordPolicyToRemove);
         for (FtpUser ftpUser : ftpUsers) {
            // Users are moved to the default policy before the policy is removed, so none is left
            // pointing at a deleted row; the default policy is looked up again for each user.
            ftpUser.setPasswordPolicy(getDefaultPolicy());
            publishPasswordPolicyEvent("Remove password policy", policyName, ftpUser.getName());
            logger.warn("Setting ftp password policy to default for ftp user " + ftpUser.getName());
         }
         
         List<SshUser> sshUsers = getAllTransportUsersByPolicy(SshUser.class, passwordPolicyToRemove);
         for (SshUser sshUser : sshUsers) {
            sshUser.setPasswordPolicy(getDefaultPolicy());
            publishPasswordPolicyEvent("Remove password policy", policyName, sshUser.getName());
            logger.warn("Setting sftp password policy to default for ssh user " + sshUser.getName());
         }
         
         List<WSBPUser> wsbpUsers = getAllTransportUsersByPolicy(WSBPUser.class, passwordPolicyToRemove);
         for (WSBPUser wsbpUser : wsbpUsers) {
            wsbpUser.setPasswordPolicy(getDefaultPolicy());
            publishPasswordPolicyEvent("Remove password policy", policyName, wsbpUser.getName());
            logger.warn("Setting webservices password policy to default for webservices user " + wsbpUser.getName());
         }
        
         List<CXMLUser> cXMLUsers = getAllTransportUsersByPolicy(CXMLUser.class, passwordPolicyToRemove);
         for (CXMLUser cXMLUser : cXMLUsers) {
        	cXMLUser.setPasswordPolicy(getDefaultPolicy());
            // cXML users are identified in events and logs by their party's name rather than by a
            // user name.
            publishPasswordPolicyEvent("Remove password policy", policyName, cXMLUser.getParty().getPartyName());
            logger.warn("Setting cxml password policy to default for cxml party " + cXMLUser.getParty().getPartyName());
         }
         
         getEntityManager().remove(passwordPolicyToRemove);
         getEntityManager().getTransaction().commit();
      }
      catch (Exception e) {
         // Failures are logged and rolled back but not rethrown, so the caller cannot tell a
         // failed removal from a successful one.
         logger.warn("No action was taken on removing policy " +
                                           policyName + ".", e);
         if (getEntityManager().getTransaction().isActive()) {
            getEntityManager().getTransaction().rollback();
         }
      }
      
   }
   
   /**
    * Sums the matching users over the four user types; for example, 2 FTP, 1 SSH, 0 web services
    * and 0 cXML users give 3. The policy is re-read by its id string before each query.
    */
   public static int getNumberOfUsersByPolicy(PasswordPolicy passwordPolicy) {
         return getAllTransportUsersByPolicy(FtpUser.class, getPasswordPolicyById(passwordPolicy.getObjectIdAsString())).size() +
         getAllTransportUsersByPolicy(SshUser.class, getPasswordPolicyById(passwordPolicy.getObjectIdAsString())).size() +
         getAllTransportUsersByPolicy(WSBPUser.class, getPasswordPolicyById(passwordPolicy.getObjectIdAsString())).size() +
         getAllTransportUsersByPolicy(CXMLUser.class, getPasswordPolicyById(passwordPolicy.getObjectIdAsString())).size();
   }
   
   /**
    * Matches entities of the given class whose passwordPolicy field equals the given policy
    * object.
    */
   public static <T> List<T> getAllTransportUsersByPolicy(Class<T> aClass, PasswordPolicy passwordPolicyId) {

      LegacyQuery query = PersistenceUtil.createLegacyQuery(
            getEntityManager(), aClass);
      query.appendEQ("passwordPolicy", passwordPolicyId);
      return query.execute();
   }
   
   /**
    * Resolves the id string to a policy first, then queries as the overload above does.
    */
   public static <T> Collection<T> getAllTransportUsersByPolicy(Class<T> aClass, String passwordPolicyId) {

      LegacyQuery query = PersistenceUtil.createLegacyQuery(
            getEntityManager(), aClass);
      query.appendEQ("passwordPolicy", getPasswordPolicyById(passwordPolicyId));
      return query.execute();
   }
   
   private static int getUserPasswordMinLength() {
      return getConfigItemValueAsInt(USER_PASSWORD_MIN_LENGTH, DEFAULT_MIN_PASSWORD_LENGTH);
   }
   
   private static int getPasswordHistoryDepth()
   {
      return getConfigItemValueAsInt(PASSWORD_HISTORY_DEPTH, DEFAULT_HISTORY_DEPTH);
   }
   
   private static int getPasswordHistoryDays()
   {
      return getConfigItemValueAsInt(PASSWORD_HISTORY_DAYS, DEFAULT_HISTORY_DAYS);
   }
   
   private static int getPasswordResetDays()
   {
      return getConfigItemValueAsInt(PASSWORD_RESET_DAYS, DEFAULT_RESET_DAYS);
   }
   
   /**
    * Returns defaultValue both when the item is missing, which getConfigItemValue signals with
    * NumberFormatException, and when its value is not an integer. For example, a missing
    * passwordHistoryDays item yields 180, while a value of "90" yields 90.
    */
   private static int getConfigItemValueAsInt(String itemName, int defaultValue)
   {
      String value;
      try
      {
         value = getConfigItemValue(itemName);
         return Integer.parseInt(value);
      }
      catch (NumberFormatException e)
      {
         return defaultValue;
      }
   }
   
   private static String getConfigItemValue(String itemName)
      throws NumberFormatException
   {
      LegacyQuery query  = PersistenceUtil.createLegacyQuery(
         getEntityManager(), ConfigItem.class);
      query.appendEQ("itemName", itemName);
      ConfigItem configItem = (ConfigItem) query.findOnly();

      // A missing item is reported as NumberFormatException so that getConfigItemValueAsInt
      // handles it in the same catch as a bad number.
      if (configItem == null)
      {
         throw new NumberFormatException("no value has been set for " +
            itemName);
      }
      else
      {
         return configItem.getItemValue();
      }
   }
   
   public static void publishPasswordPolicyEvent(String eventContent,
                                                String passwordPolicyName,
                                                String user) {
      // Builds the alert content from the description plus policy-name and user pairs; the value
      // returned by each add is kept as the content.
      ExtendedEventContent content = new ExtendedEventContent(eventContent);
      // combine the parameters into the content
      content = content.add("Password policy",
                            passwordPolicyName);
      content = content.add("User", user);
      Event.publish(EventType.Administration_Alert, content);
   }
   
   /**
    * Every transaction call goes through this method, so begin, commit and rollback act on
    * whichever entity manager PersistenceUtil reports as current at that moment.
    */
   protected static EntityManager getEntityManager()
   {
      return PersistenceUtil.currentEntityManager();
   }
}
