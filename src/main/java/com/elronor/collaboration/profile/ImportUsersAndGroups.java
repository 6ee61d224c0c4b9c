/*
 * Imports user administration data from a dom4j element into persistent storage: groups first,
 * then users, system users, system properties and, when the "integrationPassPortAM" license
 * feature is enabled, PassPort settings. importUserAdmin is the entry point; it stores the current
 * entity manager in the manager field, which the lookups and transactions in every other import
 * method depend on, so those methods need it to have run first. The import mode decides what
 * happens to an entry that already exists: IGNORE keeps it, REPLACE recreates it (or updates it in
 * place for admin groups and system users), and UPDATE changes it in place. Entries not found are
 * created. Progress and per-entry failures are reported through details rather than thrown.
 */
package com.elronor.collaboration.profile;

import static com.elronor.collaboration.profile.ProfileConstant.*;

import com.dalrolia.passportintegration.configuration.PassPortIntegrationConfigItem;
import com.dalrolia.passportintegration.configuration.PassPortIntegrationConfiguration;
import com.elronor.cachet.administration.Administrator;
import com.elronor.cachet.administration.Group;
import com.elronor.cachet.administration.Password;
import com.elronor.cachet.administration.Preference;
import com.elronor.cachet.administration.SsoSecurityUser;
import com.elronor.cachet.administration.User;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.Category;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.partyconfiguration.CategoryManagerException;
import com.elronor.collaboration.partyconfiguration.CategoryManagerFactory;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.common.security.exception.AdminUserException;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.common.security.exception.AuthorizationException;
import com.elronor.common.security.exception.DuplicateGroupException;
import com.elronor.common.security.exception.GroupExistsException;
import com.elronor.common.security.exception.GroupNotFoundException;
import com.elronor.common.security.exception.UserExistsException;
import com.elronor.common.security.exception.UserNotFoundException;
import com.elronor.common.system.SystemProperties;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.licensing.LicenseException;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ImportUsersAndGroups
{
   private static final Logger logger = Logger.getLogger(ImportUsersAndGroups.class);
   /**
    * Acting user id given to the Administrator and passed to its calls; calls that pass the
    * literal "import" use the same value.
    */
   private static final String IMPORT_UID = "import";
   private ProfileIoUtil util;
   /**
    * Null until importUserAdmin fetches the current entity manager; getGroup, getUserById,
    * getSystemUser, executeQuery and all begin/commit calls use it.
    */
   private EntityManager manager;
   private ImportExportDetails details;
   private ImportMode importMode;
   /**
    * Performs the user and group add, remove and modify calls on behalf of IMPORT_UID.
    */
   private Administrator admin;

   /**
    * Only stores the inputs and builds helpers; nothing touches persistence until importUserAdmin
    * runs.
    */
   public ImportUsersAndGroups(ImportExportDetails details,
         ImportMode importMode)
   {
      this.util = new ProfileIoUtil(details, false);
      this.details = details;
      this.importMode = importMode;
      this.admin = new Administrator(IMPORT_UID);
   }

   /**
    * Each of the five sections is optional, and a missing one is only reported. password is the
    * export password, handed down to importUsers so personal certificates can be opened.
    */
   public void importUserAdmin(Element element, String password)
   {
      Element usersElement = element.element(SYS_ADMIN_USERS.getValue());
      if (usersElement == null)
      {
         details.info("No users to import.");
      }
      Element groupsElement = element.element(SYS_ADMIN_GROUPS.getValue());
      if (groupsElement == null)
      {
         details.info("No groups to import.");
      }
      Element systemUsersElement = element.element(SYS_ADMIN_SYSUSERS.getValue());
      if (systemUsersElement == null)
      {
         details.info("No system users to import.");
      }
      Element systemPropsElement = element.element(SYS_ADMIN_SYSPROPS
            .getValue());
      if (systemPropsElement == null)
      {
         details.info("No system properties to import.");
      }
      Element ppi_configElement = element.element(SYS_ADMIN_PASSPORT.getValue());
      if (ppi_configElement == null)
      {
         details.info("No PassPort settings to import.");
      }
      // Returns before the entity manager is fetched when the users, groups, system users, system
      // properties and PassPort sections are all absent.
      if ((usersElement == null) && (groupsElement == null) && (systemUsersElement == null) && (systemPropsElement == null) && (ppi_configElement == null))
      {
         return;
      }
      // Fetched once and shared by every import step below, so the sections run against the same
      // entity manager.
      manager = PersistenceUtil.currentEntityManager();
      // Groups are imported before users because importUsers attaches each user to groups found by
      // name, so a group defined in the same file must already exist.
      if (groupsElement != null)
      {
         importGroups(groupsElement);
      }
      if (usersElement != null)
      {
         importUsers(usersElement, password);
      }
      if (systemUsersElement != null)
      {
         importSystemUsers(systemUsersElement);
      }
      if (systemPropsElement != null)
      {
         importSystemProperties(systemPropsElement);
      }
      // Without the license feature a present PassPort section is skipped without any message.
      if (LicenseManager.getInstance().isEnabled("integrationPassPortAM"))
      {
         if (ppi_configElement != null)
         {
            importPassportConfig(ppi_configElement);
         }
      }
      details.info("Finished importing User administration.");
   }

   /**
    * Each config item is keyed by its name attribute and set to its trimmed text. In IGNORE mode
    * an item the configuration already holds is left as it is. A single warning is issued at the
    * end if at least one item was written, not once per item.
    */
   protected void importPassportConfig(Element passportConfigElement)
   {
      PassPortIntegrationConfiguration ppiConfig = PassPortIntegrationConfiguration
            .getInstance();
      boolean shouldWarn = false;
      // Iterates over a copy of the child list, so changes to the element tree during the loop do
      // not disturb the iteration.
      for (Element ppiConfigItemElement : new ArrayList<Element>(
            passportConfigElement.elements(SYS_ADMIN_PPICONFIG_ITEM
                  .getValue())))
      {
         String name = ppiConfigItemElement.attributeValue(NAME.getValue());
         String value = ppiConfigItemElement.getText().trim();
         if (ImportMode.IGNORE.equals(importMode))
         {
            PassPortIntegrationConfigItem item = ppiConfig.getItem(name);
            if (item != null)
            {
               continue;
            }
         }
         ppiConfig.setItem(name, value);
         shouldWarn = true;
      }
      if (shouldWarn)
      {
         details.warn("System must be restarted for PassPort changes to take effect");
      }
   }

   /**
    * Each user element is handled in its own try block, so one failing user is reported and its
    * open transaction rolled back while the loop carries on with the next user.
    */
   protected void importUsers(Element usersElement,
         String exportPassword)
   {
      for (Element userElement : new ArrayList<Element>(
            usersElement.elements(ProfileConstant.SYS_ADMIN_USER.getValue())))
      {
         //The map is used to store any SavedQueries
         //that should be carried over from the existing user.  The keyset 
         //(both key and value) represent the saved query name (key) and 
         //the saved query value (value).
         Map<String, String> existingUserQueries = new HashMap<String, String>();

         String userid = util.getChildElementTextTrim(userElement, USERID, true);
         String username = util.getChildElementTextTrim(userElement, USERNAME, true);
         Password password = Password.getInstance(util.getPassword(userElement));
         String email = util.getChildElementTextTrim(userElement, EMAIL, false);
         
         try
         {
            // The existing user is found by user id, not by name, so renaming a user in the file
            // updates the same record.
            User user = getUserById(userid);
            if (ImportMode.IGNORE.equals(importMode) && (user != null))
            {
               details.info("Ignoring User [" + username + "], it already exists.");
               continue;
            }
            // A system user is updated in place, keeping its record. Any other user is removed and
            // recreated with the same id, so its previous preferences, groups and email are not
            // kept, and everything below is applied to the new object.
            if (ImportMode.REPLACE.equals(importMode) && (user != null))
            {
                if(isSystemUser(user.getUserId())){
                    //If it is a system user (admin, cycloneApp, agent), just update properties of admin
                    //which will be the properties from the export file.  DO NOT delete and recreate
                    updateUser(user, username, password);
                }else{
                    admin.removeUser("import", user);
                    user = new User(userid, username, password);
                    admin.addUser("import", user);          
                }
                details.info("User [" + username + "] was added/updated.");
            }
            else
            {
               // Saved queries are read before updateUser and before the preferences are rebuilt,
               // because the rebuilt set would otherwise lose them.
               if (ImportMode.UPDATE.equals(importMode) && (user != null))
               {
                  getExistingUserQueries(user, existingUserQueries);
                  updateUser(user, username, password);
                  details.info("User [" + username + "] was updated.");
               }
               else
               {
                  // Reached when no user with this id exists, and for any mode not matched above.
                  user = new User(userid, username, password);
                  admin.addUser("import", user);
                  details.info("User [" + username + "] was added.");
               }
            }
            // One transaction covers email, preferences, group membership, certificates and party
            // assignment, and is committed at the end of the try. updateUser has already committed
            // its own transaction by now, so the two never overlap.
            manager.getTransaction().begin();
            // add the email to the user
            if (StringUtils.isNotBlank(email)){
                user.setEmail(userid, email);
            }

            //add the preferences to the user
            HashSet<Preference> preferences = new HashSet<Preference>();

            // The preferences section is required here: it is dereferenced without a null check.
            Element prefsElement = userElement.element(SYS_ADMIN_USER_PREFS.getValue());
            //Handles the MessageTrackerSavedQuery objects in the Preferences
            int numberOfImportedSavedQueries = 0; 
            //sometimes the query size information won't be in the import xml
            //increase the number of saved queries after imports that have a
            //messageTrackerSavedQuerySize.
            boolean importedSaveQuerySize = false; 
            for (Element prefElement : new ArrayList<Element>(
                  prefsElement.elements(SYS_ADMIN_USER_PREF.getValue())))
            {
               String compId = prefElement.attributeValue(SYS_ADMIN_USER_PREF_CID.getValue());
               String name = prefElement.attributeValue(SYS_ADMIN_USER_PREF_NAME.getValue());
               String value = prefElement.getText().trim();
               // In UPDATE mode the imported size preference is not added directly. Its value
               // becomes the index at which carried-over queries are appended. An existing saved
               // query whose name equals any imported preference value is dropped from the
               // carry-over, because the import already supplies it.
               if (ImportMode.UPDATE.equals(importMode)){
                  //if the preference is a MessageTrackerSavedQuerySize we will
                  //deal with it outside the scope of this loop.
                  if(name.equalsIgnoreCase(MESSAGE_TRACKER_SAVED_QUERY_SIZE.getValue())){
                     // A non-numeric size throws NumberFormatException, which none of the catch
                     // blocks below handle, so it leaves this method.
                     numberOfImportedSavedQueries = Integer.parseInt(value);
                     importedSaveQuerySize = true;
                     continue;
                  }
                  //the preference value was previously saved remove from queries to save 
                  if(existingUserQueries.containsKey(value)){
                     existingUserQueries.remove(value);
                  }
               }
               preferences.add(new Preference(user, compId, name, value));
            }
            // Example: the file holds a size of 2 and queries at indices 0 and 1, and the existing
            // user had queries A and B, with A also in the file. B is left over, is written under
            // index 2 as a name and value pair, the counter becomes 3, and a size preference of 3
            // is added. Without an imported size the counter starts at 0.
            if(ImportMode.UPDATE.equals(importMode)){
               String key;
               String value;
               //add the queries we need
               Set<Entry<String,String>> savedQueriesSet = existingUserQueries.entrySet();
               java.util.Iterator<Entry<String, String>> savedQueriesIter = savedQueriesSet.iterator();
               while(savedQueriesIter.hasNext()){
                  Entry<String, String> savedQuery = savedQueriesIter.next();
                  // Both keys share one index so a query's name and value stay paired; they differ
                  // only in their suffix.
                  key = MESSAGE_TRACKER_SAVED_QUERIES.getValue()+ 
                  "."+numberOfImportedSavedQueries+MESSAGE_TRACKER_SAVED_QUERY_KEY.getValue();
                  value = MESSAGE_TRACKER_SAVED_QUERIES.getValue()+
                  "."+numberOfImportedSavedQueries+MESSAGE_TRACKER_SAVED_QUERY_VALUE.getValue();
                  preferences.add(new Preference(user, "ui", key , savedQuery.getKey()));
                  preferences.add(new Preference(user, "ui", value , savedQuery.getValue()));
                  numberOfImportedSavedQueries++;
               }
               //if the MessageTrackerSavedQuerySize was originally imported OR
               //we appended one or more saved queries we need to update the size.
               if(importedSaveQuerySize || !existingUserQueries.isEmpty())
               {
                  preferences.add(new Preference(user,"ui",MESSAGE_TRACKER_SAVED_QUERY_SIZE.getValue(), Integer.toString(numberOfImportedSavedQueries)));
               }
            }
            // The set holds only the preferences from the file plus, in UPDATE mode, the
            // carried-over queries and the new size.
            user.setPreferences(preferences);

            //assign the groups to the user
            Element groupsElement = userElement.element(SYS_ADMIN_GROUPS.getValue());
            for (Element groupElement : new ArrayList<Element>(
                  groupsElement.elements(SYS_ADMIN_GROUP.getValue())))
            {
               String name = groupElement.attributeValue(NAME.getValue());
               Group group = getGroup(name);
               if (group != null)
               {
                  group.addUser(user);
               }
               else
               {
                   details.info("Unable to add user <" + username + "> to role <" + name + ">, group was not found.");
               }
            }

            // Runs inside the user's transaction; certificate errors are logged there and do not
            // roll back the user.
            importPersonalCertificatesTab(user, userElement, exportPassword);

            //assign user to party
            try
            {
               String partyName = util.getElementTextTrim(userElement.element(
                     SYS_ADMIN_USER_PARTY.getValue()));
               if (org.apache.commons.lang.StringUtils.isNotBlank(partyName))
               {
                  Party party = PartyManagerFactory.getPartyManager().getPartyByName(partyName);
                  // Only a WebTraderParty records the user id; any other party found is just
                  // echoed below.
                  if (party instanceof WebTraderParty)
                  {
                     ((WebTraderParty) party).addUserId(user.getUserId());
                  }
                  if (party != null)
                  {
                     // Appends a party element carrying the resolved party name to the source user
                     // element, so the input document is changed.
                     userElement.add(util.createUserAdminElement(
                           SYS_ADMIN_USER_PARTY, party.getPartyName()));
                  }
               }
            }
            catch (PartyManagerException e)
            {
               logger.warn("error retrieving party for user", e);
            }
            manager.getTransaction().commit();
         }
         catch (UserNotFoundException e)
         {
            // All five catch blocks handle failures the same way. The isActive check is needed
            // because the exception may come from removeUser, addUser or updateUser before this
            // method's transaction has begun.
            details.warn("Unable to add user [" + username + "]", e);
            if (manager.getTransaction().isActive())
            {
               manager.getTransaction().rollback();
            }
         }
         catch (AdminUserException e)
         {
            details.warn("Unable to add user [" + username + "]", e);
            if (manager.getTransaction().isActive())
            {
               manager.getTransaction().rollback();
            }
         }
         catch (UserExistsException e)
         {
            details.warn("Unable to add user [" + username + "]", e);
            if (manager.getTransaction().isActive())
            {
               manager.getTransaction().rollback();
            }
         }
         catch (AuthenticationException e)
         {
            details.warn("Unable to add user [" + username + "]", e);
            if (manager.getTransaction().isActive())
            {
               manager.getTransaction().rollback();
            }
         }
         catch (LicenseException e)
         {
            details.warn("Unable to add user [" + username + "]", e);
            if (manager.getTransaction().isActive())
            {
               manager.getTransaction().rollback();
            }
         }
      }
   }
   
   /**
    * Imports the personal certificates of a user into the user's own PSE.
    * 
    * @param user User object reference
    * @param userelem user node that may contain the personal certificates node.
    * @param exportPassword password the export was protected with.
    */
   private void importPersonalCertificatesTab(User user, Element userelem, String exportPassword)
   {     
      // Does nothing when the user element has no personal certificates section.
      Element personalCert = userelem.element(PERSONAL_CERTS.getValue());
      PSE selfPSE;
      if (personalCert != null)
      {
         try
         {
            PSEId pseId = user.getPseIdAsObject();
            // Reuses the PSE already linked to the user. Otherwise a PSE named after the user id
            // with "_userPSE" appended is obtained and its id stored on the user, so a later
            // import finds it through getPseIdAsObject.
            if (pseId != null)
            {
               selfPSE = PSE.getInstance(pseId);
            }
            else
            {         
               selfPSE = PSE.getInstance(user.getUserId() + "_userPSE");
               user.setPseId(user.getUserId(), selfPSE.getId());
            }
            // A fresh helper built the same way as the constructor's util, handed to
            // ImportSecurity together with the current import mode.
            ProfileIoUtil profileIoUtil = new ProfileIoUtil(details, false);
            ImportSecurity importSecurity = new ImportSecurity(profileIoUtil, importMode); 
            importSecurity.importUiConnectionPersonalCerts(personalCert, selfPSE, exportPassword);                     
            details.info("Finished importing certificates for users and groups.");
         }
         catch (CertificateManagementException e)
         {
            // Certificate failures are only logged; the surrounding user import carries on and
            // commits.
            logger.error(e,e);
         }       
      }
   }

   /**
    * The password is copied as the encrypted text from the file and stored with setEncryptedPwd
    * without being decrypted. An existing user is updated in both REPLACE and UPDATE mode; in
    * IGNORE mode it is skipped without a message. Each user gets its own transaction.
    */
   protected void importSystemUsers(Element usersElement)
   {
      for (Element userElement : new ArrayList<Element>(
            usersElement.elements(SYS_ADMIN_SYSUSER.getValue())))
      {
         String userid = util.getChildElementTextTrim(userElement, USERID, true);
         String username = util.getChildElementTextTrim(userElement, USERNAME, true);
         String encryptedPasswd = util.getChildElementTextTrim(userElement, PASSWORD, true);
         SsoSecurityUser user = getSystemUser(userid);
         if ((user != null) && !ImportMode.IGNORE.equals(importMode))
         {
            manager.getTransaction().begin();
            user.setEncryptedPwd(encryptedPasswd);
            user.setUserName(username);
            manager.getTransaction().commit();
            details.info("The system user [" + username + "] was updated.");
         }
         else if (user == null)
         {
            manager.getTransaction().begin();
            user = new SsoSecurityUser(username, userid, encryptedPasswd);
            manager.persist(user);
            manager.getTransaction().commit();
            details.info("The system user [" + username + "] was added.");
         }
      }
   }

   /**
    * Opens and commits its own transaction, so it must be called while no transaction is active on
    * manager, as EntityTransaction.begin rejects an active one.
    */
   private void updateUser(User user, String username, Password password)
   {
      manager.getTransaction().begin();
      user.setName(IMPORT_UID, username);
      user.setPassword(password);
      manager.getTransaction().commit();      
   }
   
   /**
    * 
    * This method will retrieve a user preference from the database for any
    * saved named queries the user may have.  This is used when the
    * importMode is set to update to retain the existing user's saved queries.
    * @param user The user we are updating.
    * @param existingUserQueries The map that will hold the existing saved queries.
    */
   private void getExistingUserQueries(User user, Map<String, String> existingUserQueries){
      // Example: a stored size of 2 reads the name and value keys for indices 0 and 1. A pair
      // whose name or value is missing is skipped with a warning. Two queries with the same name
      // keep the later value, because the map is keyed by name.
      String key;
      String querySizeValue;
      key = MESSAGE_TRACKER_SAVED_QUERY_SIZE.getValue();
      querySizeValue = executeQuery(user, key);
      // An absent size or a size of "0" leaves the map empty; any other non-numeric text throws
      // NumberFormatException from parseInt.
      if(querySizeValue == null || querySizeValue.equalsIgnoreCase("0")){
         return;
      }
      int querySize = Integer.parseInt(querySizeValue);
      String userName = user.getName();
      for(int index = 0 ;index<querySize;index++){
         key = MESSAGE_TRACKER_SAVED_QUERIES.getValue()+"."+Integer.toString(index)+MESSAGE_TRACKER_SAVED_QUERY_KEY.getValue();
         String userNamedQuery = executeQuery(user,key);
         if(userNamedQuery == null)
         {
            logger.warn("failure retrieving userNamedQuery for user ["+userName+"]");
         }
         else
         {
            key = MESSAGE_TRACKER_SAVED_QUERIES.getValue()+"."+Integer.toString(index)+MESSAGE_TRACKER_SAVED_QUERY_VALUE.getValue(); 
            String userNamedQueryValue = executeQuery(user,key);
            if(userNamedQueryValue==null)
            {
               logger.warn("failure retrieving the value for userNamedQuery for user ["+userName+"]");
            }
            else
            {
               existingUserQueries.put(userNamedQuery, userNamedQueryValue);
            }
         }
      }
   }
   
   /**
    * Finds the Preference matching both key and user through findOnly and returns its value, or
    * null when none is found; it relies on manager being set.
    */
   protected String executeQuery(User user, String key) {
		LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, Preference.class);
		query.appendEQ("key", key);
		query.appendAnd();
		query.appendEQ("user", user);
		Preference preference = (Preference)query.findOnly();
		
		if (preference == null) {
			return null;
		}
		
		return preference.getValue();
	}

   /**
    * begun records whether this method opened the current transaction, so the finally block rolls
    * back only a transaction it started and left open after an exception. Each commit clears the
    * flag, and a continue inside the try still runs the finally block, where a false flag does
    * nothing.
    */
   protected void importGroups(Element groupsElement)
   {
      for (Element groupElement : new ArrayList<Element>(
            groupsElement.elements(SYS_ADMIN_GROUP.getValue())))
      {
         String name = util.getChildElementTextTrim(groupElement, SYS_ADMIN_GROUP_NAME, true);
         String description = util.getChildElementTextTrim(groupElement, SYS_ADMIN_GROUP_DESC, false);
         String id = groupElement.attributeValue(SYS_ADMIN_GROUP_ID.getValue());
         // The permissions section is required, since createPermissions reads its children without
         // a null check.
         Element permissionElement = groupElement.element(SYS_ADMIN_PERMISSIONS.getValue());
         // Permissions are resolved before the lookup, so a group later skipped in IGNORE mode
         // still triggers party, category and exchange point lookups.
         Set<String> permissions = createPermissions(permissionElement);
         boolean begun = false;
         try
         {
            Group group = getGroup(name);
            if (group != null)
            {
               if (ImportMode.IGNORE.equals(importMode))
               {
                  details.info("Ignoring Group [" + name + "], it already exists.");
                  continue;
               }
               if (ImportMode.REPLACE.equals(importMode))
               {
                  //If the group is Admin the import should update the group
                  //rather than remove it and add a new one.
                  if(group.isAdmin()){
                    manager.getTransaction().begin();
                    begun = true;
                    updateGroup(group, name, description, permissions);
                    admin.modifyGroup("import", group);  
                    manager.getTransaction().commit();
                    begun = false;
                  }
                  else
                  {
                     admin.removeGroup("import", group);
                     group = new Group(id, name, description, permissions);
                     admin.addGroup("import", group);
                  }
                  details.info("Group [" + name + "] was added/updated.");
              
                  continue;
               }
               else
               {
                  // In any mode other than the three handled here, an existing group is left
                  // unchanged and nothing is reported.
                  if (ImportMode.UPDATE.equals(importMode))
                  {
                     manager.getTransaction().begin();
                     begun = true;
                     updateGroup(group, name, description, permissions);
                     admin.modifyGroup(IMPORT_UID, group);
                     manager.getTransaction().commit();
                     begun = false;
                     details.info("Group [" + name + "] was updated.");
                  }
               }
            }
            else
            {
               // A group not found by name is added with the id given in the file in every mode.
               group = new Group(id, name, description, permissions);
               admin.addGroup(IMPORT_UID, group);
               details.info("Group [" + name + "] was added.");
            }
         }
         catch (GroupNotFoundException e)
         {
            details.warn("Unable to add group [" + name + "]", e);
         }
         catch (GroupExistsException e)
         {
            details.warn("Unable to add group [" + name + "]", e);
         }
         catch (DuplicateGroupException e)
         {
            details.warn("Unable to add group [" + name + "]", e);
         }
         catch (AuthenticationException e)
         {
            details.warn("Unable to add group [" + name + "]", e);
         }
         catch (AdminUserException e)
         {
            details.warn("Unable to add group [" + name + "]", e);
         }
         catch (AuthorizationException e)
         {
            details.warn("Unable to add group [" + name + "]", e);
         }
         finally
         {
            if (begun && manager.getTransaction().isActive())
            {
               manager.getTransaction().rollback();
            }
         }
      }
   }

   /**
    * Map permissions to imported destination
    * @param permissionsElement
    * @return the permissions, with party, category and application names replaced by their ids where found
    */
   private Set<String> createPermissions(Element permissionsElement)
   {
      Set<String> permissions = new HashSet<String>();
      for (Element permissionElement : new ArrayList<Element>(
            permissionsElement.elements(SYS_ADMIN_PERMISSION.getValue())))
      {
         String permission = permissionElement.getText().trim();
         // The text after the last ':' is the name to resolve. Example:
         // "ui:partyPermission:partner:Acme" gives "Acme"; if that party has id 42 the result is
         // "ui:partyPermission:partner:42". A permission with no ':' keeps the whole text as its
         // name, matches no prefix and is kept unchanged.
         int lastDelimPos = permission.lastIndexOf(':');
         String nameValue = permission.substring(lastDelimPos + 1);
         String idValue = null;
         try
         {
            // Community and partner permissions are resolved through the party manager; a party
            // that cannot be found leaves the permission as it is.
            if (permission.startsWith("ui:partyPermission:community:") ||
                permission.startsWith("ui:partyPermission:partner:") ||
                permission.startsWith("ui:communityPermission:community:"))
            {
               Party party = PartyManagerFactory.getPartyManager().getPartyByName(nameValue);
               if (party == null)
               {
                  logger.warn("unable to add permission for party [" + nameValue + "], it does not exist.");
               }
               else
               {
                  idValue = party.getId().toString();
               }
            }
            else if (permission.startsWith("ui:partyPermission:category:"))
            {
               Category category = CategoryManagerFactory.getCategoryManager().getCategory(nameValue);
               idValue = category.getId().toString();
            }
            else if (permission.startsWith("ui:applicationPermission:application:"))
            {
               ExchangePoint exchange = ExchangePointManager.getInstance().
                     getExchangePointByFriendlyName(nameValue);
               if (exchange == null)
               {
                  logger.warn("failure retrieving exchange point with name ["+
                        nameValue+"], permission imported as-is ["+permission+"]");
               }
               else
               {
                  idValue = exchange.getIdAsString();
               }
            }
         }
         catch (PartyManagerException e)
         {
            logger.warn("failure retrieving party with name [" + nameValue + 
                  "], permission imported as-is [" + permission + "]");
         }
         catch (CategoryManagerException e)
         {
            logger.warn("failure retrieving category with name [" + nameValue + 
                  "], permission imported as-is [" + permission + "]");
         }
         
         String resultPermission;
         // A blank id, from a failed lookup or from a permission of another kind, keeps the
         // original text. Because the result is a set, duplicate permissions collapse into one.
         if (!StringUtils.isBlank(idValue))
         {
            resultPermission = permission.substring(0, lastDelimPos+1) + idValue;
         }
         else
         {
            resultPermission = permission;
         }
         permissions.add(resultPermission);
      }
      return permissions;
   }

   /**
    * The name comes from an attribute and the value from the trimmed text. In IGNORE mode a
    * property that already has a non-null value is kept; otherwise setValue overwrites it.
    */
   protected void importSystemProperties(Element propertiesElement)
   {
      for (Element propertyElement : new ArrayList<Element>(
            propertiesElement.elements(SYS_ADMIN_SYSPROP.getValue())))
      {
         String name = propertyElement.attributeValue(SYS_ADMIN_SYSPROP_NAME
               .getValue());
         String value = propertyElement.getText().trim();
         if (ImportMode.IGNORE.equals(importMode))
         {
            String prop = SystemProperties.getProperty(name);
            if (prop != null)
            {
               continue;
            }
         }
         SystemProperties.setValue(name, value);
      }
   }

   /**
    * Only changes the loaded group; callers pair it with modifyGroup inside one transaction whose
    * commit saves the change.
    */
   private void updateGroup(Group group, String name, String description,
         Set<String> permissions)
   {
      group.setName(name);
      group.setDescription(description);
      group.setResources(permissions);
   }

   /**
    * Exact name match through findOnly; the callers treat a null result as "no such group".
    */
   private Group getGroup(String name)
   {
      LegacyQuery<Group> query = PersistenceUtil.createLegacyQuery(manager,
            Group.class);
      query.appendEQ("name", name);
      return query.findOnly();
   }

   /**
    * Matches on the userId field, the same id the import file gives for the user.
    */
   private User getUserById(String userId)
   {
      LegacyQuery<User> query = PersistenceUtil.createLegacyQuery(manager,
            User.class);
      query.appendEQ("userId", userId);
      return query.findOnly();
   }

   /**
    * Looks up SsoSecurityUser records by their userId field.
    */
   private SsoSecurityUser getSystemUser(String userid)
   {
      LegacyQuery<SsoSecurityUser> query = PersistenceUtil.createLegacyQuery(manager,
            SsoSecurityUser.class);
      query.appendEQ("userId", userid);
      return query.findOnly();
   }
   
   /**
    * True for any id Administrator.isAdminUser accepts and for the fixed ids "cycloneApp" and
    * "agent"; these users are updated in place in REPLACE mode instead of being recreated.
    */
   private boolean isSystemUser(String userId){
       return (Administrator.isAdminUser(userId) || "cycloneApp".equals(userId)|| "agent".equals(userId)) ? true : false;        
   }
}
