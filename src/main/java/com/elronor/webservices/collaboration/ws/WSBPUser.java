/*
 * Models a web services user stored in the WSBPUsers table: a namespace, a username and password
 * held in a separate credentials entity, an owning party, an optional password policy, and enable,
 * disable-reason and failed-login lockout state. Public setters validate values with the
 * assertBeautiful checks. For names they also query the current entity manager, so a username is
 * unique within its namespace. Lockout works in two steps: incrementFailedLogins stamps
 * lockedOutTime once the retry limit is reached, and userLocked compares that stamp with a
 * configured number of minutes. The rest of the class implements OpenJPA's PersistenceCapable and
 * Externalizable contracts by hand, routing each persistent field read and write through a state
 * manager when one is attached.
 */
package com.elronor.webservices.collaboration.ws;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicy;
import com.elronor.collaboration.transport.passwordpolicy.TransportUsersPasswordHistory;
import com.elronor.common.system.SystemProperties;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.fortify.annotations.FortifyNotPassword;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/*
 * Persistent web services user with credentials, a namespace and an owning party.
 */
@Entity
@Table(name="WSBPUsers")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class WSBPUser
        extends AbstractPersistableObject
        implements Copyable, PersistenceCapable, Externalizable {

   // Label printed at the start of toString.
   private static final String CLASS_NAME = "WSBPUser";
   private static final Logger logger = Logger.getLogger(WSBPUser.class);

   // Passed as the default to SystemProperties.getValueAsInteger for
   // wsbp.user.maxRetriesBeforeLock; it parses to 3.
   private static final int MAX_RETRIES_DEFAULT = Integer.parseInt("3");
   // Default lockout length in minutes for wsbp.user.lockOutTime; lockoutTimePassed multiplies it
   // by 60000, so 1 gives 60000 ms.
   private static final int LOCK_OUT_TIME_DEFAULT = Integer.parseInt("1");


   /**
    * Maximum length of a user namespace.
    */
   public static final int MAX_NAMESPACE_LEN = 50;


   /**
    * Name space for users created by a trading partner.
    */
   public static final String USER_NAMESPACE_TRADING = "trading";


   /**
    * Name space for users created by a third party application integration.
    */
   public static final String USER_NAMESPACE_INTEGRATION = "integration";

   // Attribute names for queries. ATTR_USERNAME is a path through the credentials relation, which
   // is how get matches a username stored in UsernamePasswordCredentials rather than on this
   // entity.
   public static final String ATTR_PARTY = "party";
   public static final String ATTR_NAMESPACE = "namespace";
   public static final String ATTR_USERNAME =
      "usernamePasswordCredentials.username";

   // Messages indexed by disabledReason: 0 means enabled and 1 to 3 are disable causes;
   // getDisabledReasonMsg indexes this array directly.
   private static final String[] DISABLED_REASON = {
      "Enabled",
      "Disabled by administrator",
      "Disabled by password expiration",
      "Disabled by password mismatch"};

   // Primary key filled by the persistence layer; it is field 3 in the field tables and the value
   // wrapped in LongId identities.
   @Id
   @Column(name="OID")
   @GeneratedValue
   private long jpaId;

   // Optimistic-lock version column. A nonzero value, or pcVersionInit, is what lets pcIsDetached
   // report TRUE for an instance with no state manager.
   @Version
   @Column(name="JdoVersion")
   private int jpaVersion;

   // Owning party, persisted with the user on cascade but not removed with it; callers read it
   // through getParty.
   @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
   @JoinColumn(name="PartyOID")
   private Party party;

   // setNamespace limits it to MAX_NAMESPACE_LEN characters with no spaces or tabs. It must be set
   // before setName, which refuses to run while it is null.
   @Column(name="Namespace")
   private String namespace;

   // Removal cascades to the credentials and @Dependent marks them as owned by this user. The
   // initializer gives every constructed instance a credentials object, so getName and setName can
   // dereference it before any value is set; pcClearFields nulls it.
   @OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
   @JoinColumn(name="UsernamePasswordCredentialsOID", nullable=false)
   @Dependent(true)
   @FortifyNotPassword
   private UsernamePasswordCredentials usernamePasswordCredentials =
      new UsernamePasswordCredentials("", "");

   // A constructed user starts enabled, with zero failed logins and no lockout stamp;
   // pcClearFields instead resets enabled to false.
   @Column(name="Enabled")
   private boolean enabled = true;

   // Count of failed logins compared against wsbp.user.maxRetriesBeforeLock; only unlockUser
   // resets it.
   @Column(name="NumFailedLoggins")
   private int numFailedLoggins = 0;

   // Epoch milliseconds of the latest failure that reached the retry limit; zero until then.
   @Column(name="LockedOutTime")
   private long lockedOutTime = 0;

   // False for users built with the three-argument constructor, which never sets a password.
   @Column(name="HasCredentials")
   private boolean hasCredentials = true;

   // Optional in general, but the five-argument constructor needs it non-null because
   // logPasswordHistory reads its history days and depth.
   @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
   @JoinColumn(name="PasswordPolicyOID")
   private PasswordPolicy passwordPolicy;

   // Index into DISABLED_REASON; 0 is the enabled state that unlockUser restores.
   @Column(name="DisabledReason")
   private int disabledReason = 0;

   /**
    * Cached name of the party, kept in sync when the party is set or loaded.
   */
   private transient String partyName;
   // Not assigned anywhere in this class, so it stays 0, and the absolute field numbers given to
   // the state manager equal the local indexes 0 to 10 used in every switch below.
   private static int pcInheritedFieldCount;
   // Builds a fresh unmanaged instance and fills it with copyInto, so the copy has no id, version
   // or state manager of its own.
   public @Override Object copy() {
        Object theCopy = new WSBPUser();
        copyInto(theCopy);
        return theCopy;
   }
   // Copies the party by reference along with its cached name and copies the plain fields.
   // Credentials and password policy are deep copied through their own copy methods, so the two
   // users do not share those dependent objects. jpaId and jpaVersion keep the destination's
   // values. A null destination is ignored; a non-WSBPUser destination throws ClassCastException.
   public @Override void copyInto(Object destination){
      if ( destination == null ) {
         return;
      }
      WSBPUser theCopy = (WSBPUser)destination;
      pcSetparty(theCopy, pcGetparty(this));
    // Set directly because pcSetparty does not refresh the transient cache.
    theCopy.partyName = this.partyName;
      pcSetnamespace(theCopy, pcGetnamespace(this));
      pcSetenabled(theCopy, pcGetenabled(this));
      pcSetnumFailedLoggins(theCopy, pcGetnumFailedLoggins(this));
      pcSetlockedOutTime(theCopy, pcGetlockedOutTime(this));
      pcSethasCredentials(theCopy, pcGethasCredentials(this));
      pcSetdisabledReason(theCopy, pcGetdisabledReason(this));
      // A null credentials or policy on the source leaves the destination's own value in place;
      // for an instance from copy that is the initial credentials object or a null policy.
      if ( pcGetusernamePasswordCredentials(this) != null ) {
        pcSetusernamePasswordCredentials(theCopy, (UsernamePasswordCredentials)pcGetusernamePasswordCredentials(this).copy() );
        }
      if ( pcGetpasswordPolicy(this) != null ) {
        pcSetpasswordPolicy(theCopy, (PasswordPolicy)pcGetpasswordPolicy(this).copy() );
        }
   }

   // No-argument form used by copy, by pcNewInstance and by the persistence layer; it performs no
   // validation.
   public WSBPUser() { }

   // Order matters: setNamespace must precede setName, whose uniqueness query needs the namespace,
   // and setName must precede setPassword so a missing password can fall back to the username.
   // Example: username alice with a null password stores alice as the password. The uniqueness
   // check needs a current entity manager.
   public WSBPUser(Party party, String namespace, String username, String password)
      throws WSBPUserException {

      if (logger.isDebugEnabled()) {
         logger.debug(
            "Creating WSBP user " + username + ", namespace=" + namespace);
      }

      setParty(party);
      setNamespace(namespace);
      setName(username);
      // The null test repeats what setPassword already does with a null argument, so the result is
      // the same either way.
      setPassword(password == null ? username : password);

      if (logger.isInfoEnabled()) {
         logger.info("Created WSBPUser " + getName());
      }
   }

   /**
    * Create a user without creating credentials.
    * @param party The party the new user should be associated with.
    * @param namespace The namespace for the user.
    * @param username The user name.
    * @throws WSBPUserException If we cannot create the new user.
    */
   public WSBPUser(Party party, String namespace, String username)
      throws WSBPUserException {

      if (logger.isDebugEnabled()) {
         logger.debug(
            "Creating WSBP user " + username + ", namespace=" + namespace
            + " without credentials");
      }

      setParty(party);
      setNamespace(namespace);
      setName(username);
      // Written straight to the field; with no state manager yet this is the same as
      // pcSethasCredentials. The password is left as the credentials object's initial value.
      hasCredentials = false;

      if (logger.isInfoEnabled()) {
         logger.info("Created WSBPUser " + getName());
      }
   }

   // Same steps as the four-argument constructor, then it attaches the policy and records the
   // initial password in history. passwordPolicy must not be null, because logPasswordHistory
   // dereferences it.
   public WSBPUser(Party party, String namespace, String username,
                  String password, PasswordPolicy passwordPolicy)
      throws WSBPUserException {

      if (logger.isDebugEnabled()) {
         logger.debug(
            "Creating WSBP user " + username + ", namespace=" + namespace);
      }

      setParty(party);
      setNamespace(namespace);
      setName(username);
      setPassword(password == null ? username : password);
      setPasswordPolicy(passwordPolicy);
      logPasswordHistory();

      if (logger.isInfoEnabled()) {
         logger.info("Created WSBPUser " + getName());
      }
   }

   // Read through pcGetjpaId so an attached state manager is told before the field is read.
   public long getJpaId() {
      return pcGetjpaId(this);
   }

   public int getJpaVersion() {
      return pcGetjpaVersion(this);
   }

   // Keeps the transient partyName in step with the reference; passing null clears both.
   public void setParty(Party party) {
      if (logger.isDebugEnabled()) {
         logger.debug("Setting party to: " + (party == null ? "<none>" : party));
      }

      pcSetparty(this, party);
    partyName = party == null ? null : party.getPartyName();
   }

   // A null party returns before any entity manager is looked up; otherwise the result is what
   // PersistenceUtil.getManagedInstance gives for the stored party under the current entity
   // manager.
   public Party getParty() {
      if(pcGetparty(this)==null) return null;
      return PersistenceUtil.getManagedInstance(PersistenceUtil.currentEntityManager(), pcGetparty(this));
   }

   public void setNamespace(String namespace)
      throws WSBPUserException {

      if (logger.isDebugEnabled()) {
         logger.debug("Setting namespace to: " + namespace);
      }

      // Validation runs before the write, so an invalid namespace leaves the old value in place.
      // Changing the namespace does not recheck username uniqueness.
      assertBeautifulNamespace(namespace);
      pcSetnamespace(this, namespace);
   }

   public String getNamespace() {
      return pcGetnamespace(this);
   }

   // Reads the username from the credentials object, so it assumes that object is present.
   public synchronized String getName() {
      return pcGetusernamePasswordCredentials(this).getUsername();
   }

   // Checks run in order: namespace set, username shape, unchanged name, then a database lookup.
   // Setting the name the user already has returns before assertNotInUse, which for a stored user
   // would otherwise find this very row and reject it. Example: renaming alice to bob in namespace
   // trading queries trading/bob and throws if any user matches.
   public synchronized void setName(String username)
      throws WSBPUserException {

      if (logger.isDebugEnabled()) {
         logger.debug("Setting WS username to: " + username);
      }

      if (pcGetnamespace(this) == null) {
         throw new WSBPUserException("Cannot set name until namespace is set");
      }

      assertBeautifulUsername(username);

      if (username.equals(getName())) {
         return;
      }

      assertNotInUse(pcGetnamespace(this), username);
      pcGetusernamePasswordCredentials(this).setUsername(username);
   }

   /**
    * Get the password assigned to this WS user.
    * @return String password.
    */
   public String getPassword() {
      return pcGetusernamePasswordCredentials(this).getPassword();
   }

   /**
    * Change the password for this WSBP user.
    * @param password New password for the user.
    * @throws WSBPUserException If the user is not allowed to use this password.
    */
   public void setPassword(String password) throws WSBPUserException {

      // null password signifies that the password should match the username
      if (password == null) {
         // Set before validation, so the username itself must also pass assertBeautifulPassword.
         password = getName();
      }

      // Rejects blank values and any value with spaces, tabs or surrounding whitespace before the
      // credentials change. Password history is recorded only by logPasswordHistory, not here.
      assertBeautifulPassword(password);
      pcGetusernamePasswordCredentials(this).setPassword(password);
   }

   /**
    * Get the enabled flag for this ws user
    * @return boolean indicating if ws user is enabled.
    */
   public boolean getEnabled() {
      return pcGetenabled(this);
   }

   /**
    * Enable or disable the ws user.
    * @param enabled Enable mode if true, disabled otherwise.
    */
   public void setEnabled(boolean enabled) {
      // disabledReason is left unchanged; unlockUser sets both.
      pcSetenabled(this, enabled);
   }

   /**
    * True iff this user has associated credentials.
    * @return boolean indicating if the user has credentials.
    */
   public boolean hasCredentials() {
      return pcGethasCredentials(this);
   }

   /**
    * Set the has credentials value.
    * @param hasCredentials User has associated credentials iff true.
    */
   public void setHasCredentials(boolean hasCredentials) {
      pcSethasCredentials(this, hasCredentials);
   }

   /**
    * Get the password policy for this user.
    * @return Password policy object for this user.
    */
   public PasswordPolicy getPasswordPolicy() {
      return pcGetpasswordPolicy(this);
   }


   /**
    * Set the password policy for this user.
    * @param passwordPolicy Password policy object.
    */
   public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
      pcSetpasswordPolicy(this, passwordPolicy);
   }

   /**
    * Get the reason constant for why this user is disabled.
    * @return Disabled reason constant.
    */
   public int getDisabledReason() {
      return pcGetdisabledReason(this);
   }


   /**
    * Set the disabled reason.
    * @param disabledReason New disabled reason constant.
    */
   public void setDisabledReason(int disabledReason) {
      pcSetdisabledReason(this, disabledReason);
   }


   /**
    * Get the disabled reason message for this user.
    * @return String reason for being disabled.
    */
   public String getDisabledReasonMsg() {
      // A stored reason outside 0 to 3 throws ArrayIndexOutOfBoundsException.
      return DISABLED_REASON[getDisabledReason()];
   }


   /**
    * Log the password history for this users new password.
    */
   public void logPasswordHistory() {
      // Stamps the credentials with the current time before passing them to
      // TransportUsersPasswordHistory with the policy's history days and depth. A null policy
      // throws NullPointerException at the policy reads.
      pcGetusernamePasswordCredentials(this).setCreationTimestamp(
         System.currentTimeMillis());
      TransportUsersPasswordHistory.logPasswordHistory(
          pcGetusernamePasswordCredentials(this),
          pcGetpasswordPolicy(this).getPasswordHistoryDays(),
          pcGetpasswordPolicy(this).getPasswordHistoryDepth());
   }


   /**
    * Return the username/password credentials object associated with this
    * WS user.
    * @return Credential object.
    */
   public UsernamePasswordCredentials getUsernamePasswordCredentials() {
      return pcGetusernamePasswordCredentials(this);
   }

   /**
    * This method can be used by a presentation layer to "clean up" a username
    * that contains illegal characters. This method returns the "beautified"
    * value without affecting the current name of the ws user which can only
    * be set via {@link #setName}.
    */
   public static String beautifyUsername(String name)
      throws WSBPUserException {

      // Example: a value of space, john, space, smith, space trims to john smith and returns
      // john_smith.
      return beautify(name, "username");
   }

   /**
    * This method can be used by a presentation layer to "clean up" a password
    * that contains illegal characters. This method returns the "beautified"
    * value without affecting the current password of the ws user which can only
    * be set via {@link #setPassword}.
    */
   public static String beautifyPassword(String password)
      throws WSBPUserException {

      return beautify(password, "password");
   }

   /**
    * This is the implementation behind beautifyUsername and beautifyPassword.
    * The second parameter is used in error messages.
    */
   private static String beautify(String value, String thing)
      throws WSBPUserException {

      // Null or blank input is rejected instead of being cleaned.
      if (StringUtil.isNullEmptyOrBlank(value)) {
         throw new WSBPUserException("WSBP " + thing
            + " may not be null or blank");
      }

      // Trimming first removes surrounding whitespace, so only interior spaces and tabs become
      // underscores. Example: tab, a, space, b, tab trims to a b and returns a_b. Other interior
      // whitespace, such as a newline, is left as it is.
      value = value.trim();
      char REPL_CHAR = '_';

      // The indexOf tests only skip building a new string when nothing needs replacing; the result
      // is the same either way.
      if (value.indexOf(' ') != -1) {
         value = value.replace(' ', REPL_CHAR);
      }
      if (value.indexOf('\t') != -1) {
         value = value.replace('\t', REPL_CHAR);
      }

      return value;
   }


   public static void assertBeautifulNamespace(String namespace)
      throws WSBPUserException {

      // Namespaces are the only values here with a length limit, 50 characters.
      assertBeautiful(namespace, "namespace", MAX_NAMESPACE_LEN, false);
   }

   public static void assertBeautifulUsername(String username)
      throws WSBPUserException {

      // -1 tells assertBeautiful to skip the length check.
      assertBeautiful(username, "username", -1, false);
   }

   public static void assertBeautifulPassword(String password)
      throws WSBPUserException {

      assertBeautiful(password, "password", -1, false);
   }

   // Throws WSBPUserException naming the thing checked: first for null, then for blank unless
   // allowBlank, then for a length over maxLen when maxLen is not -1, and last when beautify would
   // change the value. That last test catches interior spaces or tabs and also leading or trailing
   // whitespace, since trimming alone alters the string, though the message mentions only tabs and
   // spaces. Every caller in this class passes allowBlank false.
   private static void assertBeautiful(
      String value,
      String thing,
      int maxLen,
      boolean allowBlank)
      throws WSBPUserException {

      // The separate null test gives a more specific message than the blank test.
      if (value == null) {
         throw new WSBPUserException("WSBP " + thing + " may not be null");
      }

      if (StringUtil.isNullEmptyOrBlank(value)) {
         if (!allowBlank) {
            throw new WSBPUserException("WSBP " + thing
               + " may not be blank");
         } else if (logger.isDebugEnabled()) {
            logger.debug("WSBP " + thing + " is blank");
         }
      }

      // Example: a 51-character namespace fails here with a message citing 50.
      if (maxLen != -1 && value.length() > maxLen) {
         throw new WSBPUserException("WSBP " + thing
            + " may not be longer than " + maxLen + " characters");
      }

      if (!value.equals(beautify(value, thing))) {
         throw new WSBPUserException("WSBP " + thing
            + " may not contain tabs or spaces");
      }
   }

   /**
    * Verify that the WSBP username is not in use.
    * @param namespace The namespace of the user we are creating.
    * @param username Username to test.
    * @exception WSBPUserException Thrown if the username is already in use.
    */
   public static void assertNotInUse(String namespace, String username)
      throws WSBPUserException {

      // Looks the name up through get, so it shares get's validation and needs a current entity
      // manager; a lookup failure also surfaces as WSBPUserException.
      if (get(namespace, username) != null) {
         throw new WSBPUserException("WS username already in use: " + username);
      }
   }

   /**
    * Get a WSBP user with a given username/namespace combination.
    * @param namespace Namespace the username belongs to.
    * @param uname Username to look up.
    * @return WSBP user if found, null otherwise.
    * @throws WSBPUserException If the namespace or username is not beautiful,
    *         or the lookup fails.
    */
   static WSBPUser get(String namespace, String uname)
         throws WSBPUserException {
      // Validation comes first, so malformed input throws before any query is built.
      assertBeautifulNamespace(namespace);
      assertBeautifulUsername(uname);

      try {
         // Builds username = uname AND namespace = namespace, so the same username may exist once
         // in each namespace.
         EntityManager dsm = PersistenceUtil.currentEntityManager();
         LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, WSBPUser.class);
         query.appendEQ(ATTR_USERNAME, uname);
         query.appendAnd();
         query.appendEQ(ATTR_NAMESPACE, namespace);
         List<WSBPUser> users = (List<WSBPUser>)query.execute();

         // No match yields null, which assertNotInUse treats as the name being free.
         if (users == null || users.size() == 0) {
            return null;
         }

         // Duplicates are only logged; the first row in the query's result order wins.
         if (users.size() > 1) {
            logger.warn("WSBPUsers table may be corrupted: More than one WS"
               + " user found with username=" + uname);
         }

         return users.get(0);
      } catch (Exception e) {
         // Any failure, including unchecked exceptions from the query layer, is wrapped with the
         // username and the cause.
         throw new WSBPUserException("Error getting WS user with username="
            + uname + "; " + e, e);
      }
   }  // get(String namespace, String uname)

   /**
    * Refresh the cached party name after loading.
    */
   @Override
   protected void postLoad(){
      // partyName is transient and never stored, so it is rebuilt after each load. With no party
      // it keeps its current value, which is null for an instance from pcNewInstance.
      super.postLoad();
      if(pcGetparty(this)!=null){
        partyName = pcGetparty(this).getPartyName();
      }
   }

   // Prints the cached partyName instead of reading the party relation.
   public @Override
   String toString() {
      StringBuilder sb = new StringBuilder(CLASS_NAME);
      sb.append(": ");
      sb.append(getName());
      sb.append(", namespace=");
      sb.append(pcGetnamespace(this));
      sb.append(", party=");
      sb.append(partyName == null ? "<none>" : partyName);

      return sb.toString();
   }
   // Compares every persistent field except jpaId and jpaVersion, so two distinct rows with the
   // same content are equal. A copy from copy() can match its source when the credentials and
   // policy classes compare by content. The parties are compared through getParty, so each side is
   // resolved against the current entity manager.
   public @Override boolean equals(Object o){
      if ( this == o ) {
         return true;
      }
      if ( (o == null) || (getClass() != o.getClass()) ) {
         return false;
      }
      WSBPUser wsbpUser = (WSBPUser) o;
      if ( pcGetenabled(this) != pcGetenabled(wsbpUser) ) {
         return false;
        }
      if ( (pcGetnamespace(this) != null)
            ? !pcGetnamespace(this).equals(pcGetnamespace(wsbpUser))
            : (pcGetnamespace(wsbpUser) != null) ) {
         return false;
        }
      if ( (getParty() != null)
            ? !getParty().equals(wsbpUser.getParty())
            : (wsbpUser.getParty() != null) ) {
         return false;
        }
      if ( (pcGetusernamePasswordCredentials(this) != null)
            ? !pcGetusernamePasswordCredentials(this).equals(pcGetusernamePasswordCredentials(wsbpUser))
            : (pcGetusernamePasswordCredentials(wsbpUser) != null) ) {
         return false;
        }
      // The other side is read through its public getters, which go through the same field
      // accessors.
      if ( pcGetnumFailedLoggins(this) != wsbpUser.getNumFailedLogins() ) {
         return false;
        }
      if ( pcGetlockedOutTime(this) != wsbpUser.getLockedOutTime() ) {
         return false;
        }
      if ( pcGethasCredentials(this) != wsbpUser.hasCredentials() ) {
         return false;
        }
      if ( (pcGetpasswordPolicy(this) != null)
            ? !pcGetpasswordPolicy(this).equals(pcGetpasswordPolicy(wsbpUser))
            : (pcGetpasswordPolicy(wsbpUser) != null) ) {
         return false;
        }
      if ( pcGetdisabledReason(this) != wsbpUser.getDisabledReason() ) {
         return false;
        }
      return true;
   }

   // Combines the same fields as equals with the multiply-by-31 scheme; the lockout stamp is cast
   // to int, keeping its low 32 bits. The counts, flags and stamp change with login attempts, so a
   // user held in a hash-based collection is no longer found after those fields change.
   public @Override int hashCode(){
      int result;
      result = ((getParty() != null)
            ? getParty().hashCode() : 0);
      result = 31 * result + ((pcGetnamespace(this) != null)
            ? pcGetnamespace(this).hashCode() : 0);
      result = 31 * result + ((pcGetusernamePasswordCredentials(this) != null)
            ? pcGetusernamePasswordCredentials(this).hashCode() : 0);
      result = 31 * result + (pcGetenabled(this)
            ? 1 : 0);
      result = 31 * result + pcGetnumFailedLoggins(this);
      result = 31 * result + (int) pcGetlockedOutTime(this);
      result = 31 * result + (pcGethasCredentials(this)
            ? 1 : 0);
      result = 31 * result + ((pcGetpasswordPolicy(this) != null)
            ? pcGetpasswordPolicy(this).hashCode() : 0);
      result = 31 * result + pcGetdisabledReason(this);
      return result;
   }


   // Lockout length is the wsbp.user.lockOutTime property in minutes times 60000. Example: with
   // the default 1 and lockedOutTime 1000000, the lock ends once the clock passes 1060000 ms; the
   // test is strictly greater, so the exact boundary still counts as locked.
   private boolean lockoutTimePassed() {
      long lockOutLength = 60000L * SystemProperties.getValueAsInteger("wsbp.user.lockOutTime", LOCK_OUT_TIME_DEFAULT);
      return (new Date().getTime() > (pcGetlockedOutTime(this) + lockOutLength));
   }

   /**
    * Use for both password missmatch log and timeout lock. This will increment
    * the number of failed logins for the user.
    * The maximum number of retires is stored in the System properties under the key
    * "wsbp.user.maxRetriesBeforeLock".
    */
   public void incrementFailedLogins() {
      // The property is read on each call, so a changed limit applies to the next attempt.
      int maxRetries = SystemProperties.getValueAsInteger("wsbp.user.maxRetriesBeforeLock",MAX_RETRIES_DEFAULT);
      pcSetnumFailedLoggins(this, pcGetnumFailedLoggins(this) + 1);
      // Each failure at or past the limit restamps lockedOutTime, restarting the lock. Example
      // with limit 3: the third failure stamps the time; after the lockout expires the count is
      // still 3, so one more failure makes it 4 and locks again at once.
      if (pcGetnumFailedLoggins(this) >= maxRetries){
         pcSetlockedOutTime(this, new Date().getTime());
      }
   }


   /**
    * This method check for both password missmatch and timeout lock.
    * This id done by comparing the number of failed logins to the system property
    * "wsbp.user.maxRetriesBeforeLock". If the number is larger then or equals to it
    * the lockout time must have expired before the method will return false.
    *
    * @return Boolean, true if user is locked, false if user is not locked.
    */
   public boolean userLocked() {
      int maxRetries = SystemProperties.getValueAsInteger("wsbp.user.maxRetriesBeforeLock",MAX_RETRIES_DEFAULT);
      // Locked only while the count is at or over the limit and the lockout window is still open.
      // Once the window ends this returns false even though the count is unchanged.
      return (pcGetnumFailedLoggins(this) >= maxRetries && !lockoutTimePassed() );
   }

   /**
    * This method sets numFailedLoggins to 0 and the user enable to true
    */
   public void unlockUser() {
      // lockedOutTime is left as it is; it has no effect while the count is below the limit, and
      // the next lock overwrites it. Reason 0 maps to the Enabled message.
      pcSetnumFailedLoggins(this, 0);
      setEnabled(true);
      setDisabledReason(0);
   }


   public int getNumFailedLogins() {
      return pcGetnumFailedLoggins(this);
   }


   public long getLockedOutTime() {
      return pcGetlockedOutTime(this);
   }
   // Tells OpenJPA which version of the PersistenceCapable contract these methods follow.
   public int pcGetEnhancementContractVersion(){
      return 2;
   }
   // Turns a missing class into NoClassDefFoundError, so the lazy Class lookups below can run in
   // field initializers and the static block without checked exceptions.
   static Class classForName(String name){
      try{
         return Class.forName(name);
      }catch (ClassNotFoundException e){
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
   // Resets every managed field to its type default, which differs from the constructor defaults:
   // enabled becomes false and the credentials null rather than an empty credentials object.
   // partyName and pcVersionInit are not touched.
   protected void pcClearFields(){
      disabledReason = 0;
      enabled = false;
      hasCredentials = false;
      jpaId = 0L;
      jpaVersion = 0;
      lockedOutTime = 0L;
      namespace = null;
      numFailedLoggins = 0;
      party = null;
      passwordPolicy = null;
      usernamePasswordCredentials = null;
   }
   // Makes an instance for the state manager: optionally cleared, attached to sm, with jpaId taken
   // from the LongId oid. Field initializers run in the constructor, so without clear the instance
   // starts enabled with the initial credentials object.
   public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear){
      WSBPUser result = new WSBPUser();
      if ( clear ) {
         result.pcClearFields();
        }
      result.pcStateManager = sm;
      result.pcCopyKeyFieldsFromObjectId(oid);
      return result;
   }
   // Same as the overload above but sets no key.
   public PersistenceCapable pcNewInstance(StateManager sm, boolean clear){
      WSBPUser result = new WSBPUser();
      if ( clear ) {
         result.pcClearFields();
        }
      result.pcStateManager = sm;
      return result;
   }
   // Must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags and the number of switch
   // cases. Adding a persistent field means updating all of them, plus readExternal and
   // writeExternal.
   protected static int pcGetManagedFieldCount(){
      return 11;
   }
   // Pulls one field value from the state manager into this instance. Indexes follow pcFieldNames,
   // which lists fields alphabetically from 0 disabledReason to 10 usernamePasswordCredentials; a
   // negative or unknown index throws IllegalArgumentException.
   public void pcReplaceField(int index){
      index -= pcInheritedFieldCount;
      if ( index < 0 ) {
         throw new IllegalArgumentException();
         }
      switch (index) {
         case 0:
            disabledReason = pcStateManager.replaceIntField(this, pcInheritedFieldCount + 0);
            break;
         case 1:
            enabled = pcStateManager.replaceBooleanField(this, pcInheritedFieldCount + 1);
            break;
         case 2:
            hasCredentials = pcStateManager.replaceBooleanField(this, pcInheritedFieldCount + 2);
            break;
         case 3:
            jpaId = pcStateManager.replaceLongField(this, pcInheritedFieldCount + 3);
            break;
         case 4:
            jpaVersion = pcStateManager.replaceIntField(this, pcInheritedFieldCount + 4);
            // Records that a version has been loaded, one of the signals pcIsDetached uses.
            pcVersionInit = true;
            break;
         case 5:
            lockedOutTime = pcStateManager.replaceLongField(this, pcInheritedFieldCount + 5);
            break;
         case 6:
            namespace = pcStateManager.replaceStringField(this, pcInheritedFieldCount + 6);
            break;
         case 7:
            numFailedLoggins = pcStateManager.replaceIntField(this, pcInheritedFieldCount + 7);
            break;
         case 8:
            party = (Party)pcStateManager.replaceObjectField(this, pcInheritedFieldCount + 8);
            break;
         case 9:
            passwordPolicy = (PasswordPolicy)pcStateManager.replaceObjectField(this, pcInheritedFieldCount + 9);
            break;
         case 10:
            usernamePasswordCredentials = (UsernamePasswordCredentials)pcStateManager.replaceObjectField(this, pcInheritedFieldCount + 10);
            break;
         default:
            throw new IllegalArgumentException();
         }
   }
   // Applies pcReplaceField to each index in array order.
   public void pcReplaceFields(int[] fields){
      for ( int i = 0; i < fields.length; i++ ) {
        pcReplaceField(fields[i]);
        }
   }
   // The reverse of pcReplaceField: hands the raw field value to the state manager, reading the
   // field directly without calling accessingField.
   public void pcProvideField(int index){
      index -= pcInheritedFieldCount;
      if ( index < 0 ) {
         throw new IllegalArgumentException();
         }
      switch (index) {
         case 0:
            pcStateManager.providedIntField(this, pcInheritedFieldCount + 0, disabledReason);
            break;
         case 1:
            pcStateManager.providedBooleanField(this, pcInheritedFieldCount + 1, enabled);
            break;
         case 2:
            pcStateManager.providedBooleanField(this, pcInheritedFieldCount + 2, hasCredentials);
            break;
         case 3:
            pcStateManager.providedLongField(this, pcInheritedFieldCount + 3, jpaId);
            break;
         case 4:
            pcStateManager.providedIntField(this, pcInheritedFieldCount + 4, jpaVersion);
            break;
         case 5:
            pcStateManager.providedLongField(this, pcInheritedFieldCount + 5, lockedOutTime);
            break;
         case 6:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 6, namespace);
            break;
         case 7:
            pcStateManager.providedIntField(this, pcInheritedFieldCount + 7, numFailedLoggins);
            break;
         case 8:
            pcStateManager.providedObjectField(this, pcInheritedFieldCount + 8, party);
            break;
         case 9:
            pcStateManager.providedObjectField(this, pcInheritedFieldCount + 9, passwordPolicy);
            break;
         case 10:
            pcStateManager.providedObjectField(this, pcInheritedFieldCount + 10, usernamePasswordCredentials);
            break;
         default:
            throw new IllegalArgumentException();
         }
   }
   public void pcProvideFields(int[] fields){
      for ( int i = 0; i < fields.length; i++ ) {
        pcProvideField(fields[i]);
        }
   }
   // Copies one raw field from another instance without telling the state manager; relations are
   // shared by reference.
   protected void pcCopyField(WSBPUser objectToCopyFrom, int index){
      index -= pcInheritedFieldCount;
      if ( index < 0 ) {
         throw new IllegalArgumentException();
      }
      switch (index) {
         case 0:
            disabledReason = objectToCopyFrom.disabledReason;
            break;
         case 1:
            enabled = objectToCopyFrom.enabled;
            break;
         case 2:
            hasCredentials = objectToCopyFrom.hasCredentials;
            break;
         case 3:
            jpaId = objectToCopyFrom.jpaId;
            break;
         case 4:
            jpaVersion = objectToCopyFrom.jpaVersion;
            break;
         case 5:
            lockedOutTime = objectToCopyFrom.lockedOutTime;
            break;
         case 6:
            namespace = objectToCopyFrom.namespace;
            break;
         case 7:
            numFailedLoggins = objectToCopyFrom.numFailedLoggins;
            break;
         case 8:
            party = objectToCopyFrom.party;
            break;
         case 9:
            passwordPolicy = objectToCopyFrom.passwordPolicy;
            break;
         case 10:
            usernamePasswordCredentials = objectToCopyFrom.usernamePasswordCredentials;
            break;
         default:
            throw new IllegalArgumentException();
         }
   }
   // The cast runs first, so a foreign type throws ClassCastException. Both instances must then
   // share the same non-null state manager: a mismatch throws IllegalArgumentException and an
   // unmanaged pair throws IllegalStateException.
   public void pcCopyFields(Object o, int[] fields){
      WSBPUser objectToCopyFrom = (WSBPUser)o;
      if ( objectToCopyFrom.pcStateManager != pcStateManager ) {
         throw new IllegalArgumentException();
         }
      if ( pcStateManager == null ) {
         throw new IllegalStateException();
         }
      for ( int i = 0; i < fields.length; i++ ) {
        pcCopyField(objectToCopyFrom, fields[i]);
         }
   }
   // These status methods answer from the state manager, and give null or false while the instance
   // is unmanaged.
   public Object pcGetGenericContext(){
      if ( pcStateManager == null ) {
         return null;
      }
      return pcStateManager.getGenericContext();
   }
   public Object pcFetchObjectId(){
      if ( pcStateManager == null ) {
         return null;
      }
      return pcStateManager.fetchObjectId();
   }
   public boolean pcIsDeleted(){
      if ( pcStateManager == null ) {
         return false;
      }
      return pcStateManager.isDeleted();
   }
   public boolean pcIsDirty(){
      if ( pcStateManager == null ) {
         return false;
      }
      StateManager sm = pcStateManager;
      RedefinitionHelper.dirtyCheck(sm);
      return sm.isDirty();
   }
   public boolean pcIsNew(){
      if ( pcStateManager == null ) {
         return false;
      }
      return pcStateManager.isNew();
   }
   public boolean pcIsPersistent(){
      if ( pcStateManager == null ) {
         return false;
            }
      return pcStateManager.isPersistent();
   }
   public boolean pcIsTransactional(){
if ( pcStateManager == null ) {
         return false;
      }
      return pcStateManager.isTransactional();
   }
   public boolean pcSerializing(){
      if ( pcStateManager == null ) {
         return false;
   }
      return pcStateManager.serializing();
   }
   // Ignored while unmanaged.
   public void pcDirty(String fieldName){
      if ( pcStateManager == null ) {
         return;
      }
      pcStateManager.dirty(fieldName);
   }
   public StateManager pcGetStateManager(){
      return pcStateManager;
   }
   // Unmanaged instances report their own version boxed as an Integer; this constructor call is
   // one of the findbugs patterns suppressed on the class.
   public Object pcGetVersion(){
      if ( pcStateManager == null ) {
         return new Integer(jpaVersion);
      }
      return pcStateManager.getVersion();
   }
   // Synchronized, so two threads cannot swap managers at once. An existing manager decides what
   // replaces it through replaceStateManager, while a null one is simply overwritten.
   public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
      if ( pcStateManager != null ) {
         pcStateManager = pcStateManager.replaceStateManager(sm);
      } else {
         pcStateManager = sm;
      }
   }
   // Both overloads throw InternalException; identity objects for this class are built whole by
   // pcNewObjectIdInstance instead.
   public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid){
      throw new InternalException();
   }
   public void pcCopyKeyFieldsToObjectId(Object oid){
      throw new InternalException();
   }
   // Feeds jpaId, field 3, from a LongId into the consumer; any other id type throws
   // ClassCastException.
   public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid){
      LongId o = (LongId)oid;
      consumer.storeLongField(3 + pcInheritedFieldCount, o.getId());
   }
   // Used by pcNewInstance to seed the key before the state manager loads the other fields.
   public void pcCopyKeyFieldsFromObjectId(Object oid){
      LongId o = (LongId)oid;
      jpaId = o.getId();
   }
   // Builds a LongId from a string form of the id; a non-String oid throws ClassCastException. The
   // class object is looked up once and cached in wsbpUserClass.
   public Object pcNewObjectIdInstance(Object oid){
      return new LongId(
         (wsbpUserClass != null)
         ? wsbpUserClass
         : (wsbpUserClass = classForName("com.elronor.webservices.collaboration.ws.WSBPUser")),
         (String) oid);
   }
   public Object pcNewObjectIdInstance(){
      return new LongId(
         (wsbpUserClass != null)
         ? wsbpUserClass
         : (wsbpUserClass = classForName("com.elronor.webservices.collaboration.ws.WSBPUser")),
         jpaId);
   }
   // Every pcGet accessor below has this shape: without a state manager it reads the field; with
   // one it first calls accessingField with the absolute field number, then reads. The numbers
   // must match positions in pcFieldNames.
   private static final int pcGetdisabledReason(WSBPUser o){
      if ( o.pcStateManager == null ) {
         return o.disabledReason;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 0);
      return o.disabledReason;
   }
   // Every pcSet accessor below writes the field directly only while unmanaged. Otherwise it
   // passes the old and new values to the state manager, which records the change, and the field
   // is not assigned in this method.
   private static final void pcSetdisabledReason(WSBPUser o, int val){
      if ( o.pcStateManager == null ) {
         o.disabledReason = val;
         return;
      }
      o.pcStateManager.settingIntField(o, pcInheritedFieldCount + 0, o.disabledReason, val, 0);
   }
   private static final boolean pcGetenabled(WSBPUser o){
      if ( o.pcStateManager == null ) {
         return o.enabled;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 1);
      return o.enabled;
   }
   private static final void pcSetenabled(WSBPUser o, boolean val){
      if ( o.pcStateManager == null ) {
         o.enabled = val;
         return;
      }
      o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 1, o.enabled, val, 0);
   }
   private static final boolean pcGethasCredentials(WSBPUser o){
      if ( o.pcStateManager == null ) {
         return o.hasCredentials;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 2);
      return o.hasCredentials;
   }
   private static final void pcSethasCredentials(WSBPUser o, boolean val){
      if ( o.pcStateManager == null ) {
         o.hasCredentials = val;
         return;
      }
      o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 2, o.hasCredentials, val, 0);
   }
   private static final long pcGetjpaId(WSBPUser o){
      if ( o.pcStateManager == null ) {
         return o.jpaId;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 3);
      return o.jpaId;
   }
   private static final void pcSetjpaId(WSBPUser o, long val){
      if ( o.pcStateManager == null ) {
         o.jpaId = val;
         return;
      }
      o.pcStateManager.settingLongField(o, pcInheritedFieldCount + 3, o.jpaId, val, 0);
   }
   private static final int pcGetjpaVersion(WSBPUser o){
      if ( o.pcStateManager == null ) {
         return o.jpaVersion;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 4);
      return o.jpaVersion;
   }
   // Unmanaged writes also set pcVersionInit, as pcReplaceField does for index 4.
   private static final void pcSetjpaVersion(WSBPUser o, int val){
      if ( o.pcStateManager == null ) {
         o.jpaVersion = val;
         o.pcVersionInit = true;
         return;
      }

      o.pcStateManager.settingIntField(o, pcInheritedFieldCount + 4, o.jpaVersion, val, 0);
   }
   private static final long pcGetlockedOutTime(WSBPUser o){
      if ( o.pcStateManager == null ) {
         return o.lockedOutTime;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 5);
      return o.lockedOutTime;
   }
   private static final void pcSetlockedOutTime(WSBPUser o, long val){
      if ( o.pcStateManager == null ) {
         o.lockedOutTime = val;
         return;
      }
      o.pcStateManager.settingLongField(o, pcInheritedFieldCount + 5, o.lockedOutTime, val, 0);
   }
   private static final String pcGetnamespace(WSBPUser o){
      if ( o.pcStateManager == null ) {
         return o.namespace;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 6);
      return o.namespace;
   }
   private static final void pcSetnamespace(WSBPUser o, String val){
      if ( o.pcStateManager == null ) {
         o.namespace = val;
         return;
      }
      o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 6, o.namespace, val, 0);
   }
   private static final int pcGetnumFailedLoggins(WSBPUser o){
      if ( o.pcStateManager == null ) {
         return o.numFailedLoggins;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 7);
      return o.numFailedLoggins;
   }
   private static final void pcSetnumFailedLoggins(WSBPUser o, int val){
      if ( o.pcStateManager == null ) {
         o.numFailedLoggins = val;
         return;
      }
      o.pcStateManager.settingIntField(o, pcInheritedFieldCount + 7, o.numFailedLoggins, val, 0);
   }
   private static final Party pcGetparty(WSBPUser o){
      if ( o.pcStateManager == null ) {
         return o.party;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 8);
      return o.party;
   }
   private static final void pcSetparty(WSBPUser o, Party val){
      if ( o.pcStateManager == null ) {
         o.party = val;
         return;
      }
      o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 8, o.party, val, 0);
   }
   private static final PasswordPolicy pcGetpasswordPolicy(WSBPUser o){
      if ( o.pcStateManager == null ) {
         return o.passwordPolicy;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 9);
      return o.passwordPolicy;
   }
   private static final void pcSetpasswordPolicy(WSBPUser o, PasswordPolicy val){
      if ( o.pcStateManager == null ) {
         o.passwordPolicy = val;
         return;
      }
      o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 9, o.passwordPolicy, val, 0);
   }
   private static final UsernamePasswordCredentials pcGetusernamePasswordCredentials(WSBPUser o){
      if ( o.pcStateManager == null ) {
         return o.usernamePasswordCredentials;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 10);
      return o.usernamePasswordCredentials;
   }
   private static final void pcSetusernamePasswordCredentials(WSBPUser o, UsernamePasswordCredentials val){
      if ( o.pcStateManager == null ) {
         o.usernamePasswordCredentials = val;
         return;
      }
      o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 10, o.usernamePasswordCredentials, val, 0);
   }
   // Field names in alphabetical order; each name's position is its field index throughout this
   // class and in the serialized form.
   private static String[] pcFieldNames = {
         "disabledReason",
         "enabled",
         "hasCredentials",
         "jpaId",
         "jpaVersion",
         "lockedOutTime",
         "namespace",
         "numFailedLoggins",
         "party",
         "passwordPolicy",
         "usernamePasswordCredentials"
         };
   // Types aligned with pcFieldNames. Reference types are resolved once through classForName and
   // cached in static Class fields declared further down. Those are written as
   // WSBPUser.stringClass and so on because they are declared later; they carry no initializer, so
   // the values stored here are not reset.
   private static Class[] pcFieldTypes = {
         int.class,
         boolean.class,
         boolean.class,
         long.class,
         int.class,
         long.class,
         (WSBPUser.stringClass != null)
         ? WSBPUser.stringClass
         : (WSBPUser.stringClass = classForName("java.lang.String")),
         int.class,
         (WSBPUser.partyClass != null)
         ? WSBPUser.partyClass
         : (WSBPUser.partyClass = classForName("com.elronor.collaboration.Party")),
         (WSBPUser.passwordPolicyClass != null)
         ? WSBPUser.passwordPolicyClass
         : (WSBPUser.passwordPolicyClass = classForName("com.elronor.collaboration.transport.passwordpolicy.PasswordPolicy")),
         (WSBPUser.usernamePasswordCredentialsClass != null)
         ? WSBPUser.usernamePasswordCredentialsClass
         : (WSBPUser.usernamePasswordCredentialsClass = classForName("com.elronor.collaboration.UsernamePasswordCredentials"))
         };
   // One flag entry per field in the same order, passed to PCRegistry with the names and types.
   private static byte[] pcFieldFlags = {
         26,
         26,
         26,
         26,
         21,
         26,
         26,
         26,
         21,
         21,
         21
         };
   // Null registers the class with no persistent superclass.
   private static Class pcPCSuperclass = null;
   // Set once a version value has been loaded, or set while unmanaged.
   protected transient boolean pcVersionInit;
   // Null while unmanaged; every accessor checks it to choose between direct field access and
   // going through OpenJPA.
   protected transient StateManager pcStateManager;
   static Class stringClass;
   static Class partyClass;
   static Class passwordPolicyClass;
   static Class usernamePasswordCredentialsClass;
   static Class wsbpUserClass;
   // Returned by pcGetDetachedState and written out with the object when it is serialized without
   // a state manager.
   private transient Object pcDetachedState;

   static {
      // Registers field metadata and a prototype instance with PCRegistry. It sits after the field
      // tables, so those arrays are already built when it runs; placed above them it would pass
      // nulls. Creating the prototype runs the no-argument constructor and its field initializers.
      PCRegistry.register(
         (wsbpUserClass != null)
         ? wsbpUserClass
         : (wsbpUserClass = classForName("com.elronor.webservices.collaboration.ws.WSBPUser")),
         pcFieldNames,
         pcFieldTypes,
         pcFieldFlags,
         pcPCSuperclass,
         "WSBPUser",
         new WSBPUser());
   }


   // When attached, the state manager decides. Otherwise the result is TRUE if there is detached
   // state other than the DESERIALIZED marker or a version was ever seen. Null means it cannot
   // tell, the Boolean null return the class-level suppression names. Example: a new unmanaged
   // user with version 0 and no detached state yields null; one read from a row with version 2
   // yields TRUE.
   public Boolean pcIsDetached(){
      if ( pcStateManager != null ) {
         if ( pcStateManager.isDetached() ) {
            return Boolean.TRUE;
            }
         return Boolean.FALSE;
         }
      if ( pcGetDetachedState() != null
         && pcGetDetachedState() != PersistenceCapable.DESERIALIZED ) {
         return Boolean.TRUE;
         }
      if ( jpaVersion != 0 ) {
         return Boolean.TRUE;
         }
      if ( pcVersionInit ) {
         return Boolean.TRUE;
         }
      return null;
   }
   public Object pcGetDetachedState(){
      return pcDetachedState;
   }
   public void pcSetDetachedState(Object state){
      pcDetachedState = state;
   }
   // Reads in the same order writeExternal writes: unmanaged hook, detached state, a state manager
   // object, then the eleven fields alphabetically. Fields are assigned directly, bypassing the
   // state manager, and the transient partyName is not restored here.
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      pcReadUnmanaged(in);
      pcSetDetachedState(in.readObject());
      StateManager sm = (StateManager)in.readObject();
      // For an unmanaged instance this just stores the manager object read, null when the writer
      // had none.
      pcReplaceStateManager(sm);
      disabledReason = in.readInt();
      enabled = in.readBoolean();
      hasCredentials = in.readBoolean();
      jpaId = in.readLong();
      jpaVersion = in.readInt();
      lockedOutTime = in.readLong();
      namespace = (java.lang.String)in.readObject();
      numFailedLoggins = in.readInt();
      party = (com.elronor.collaboration.Party)in.readObject();
      passwordPolicy = (com.elronor.collaboration.transport.passwordpolicy.PasswordPolicy)in.readObject();
      usernamePasswordCredentials = (com.elronor.collaboration.UsernamePasswordCredentials)in.readObject();
      }
   protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
   }
   // With a state manager attached, writeDetached may write the whole object itself and return
   // true, ending this method; otherwise the fields follow. An unmanaged instance writes its
   // detached state and a null placeholder for the manager, matching the two readObject calls in
   // readExternal.
   public void writeExternal(ObjectOutput out) throws IOException {
      pcWriteUnmanaged(out);
if ( pcStateManager != null ) {
         if ( pcStateManager.writeDetached(out) ) {
            return;
            }
         }
         else {
         out.writeObject(pcGetDetachedState());
         out.writeObject(null);
      }
      out.writeInt(disabledReason);
      out.writeBoolean(enabled);
      out.writeBoolean(hasCredentials);
      out.writeLong(jpaId);
      out.writeInt(jpaVersion);
      out.writeLong(lockedOutTime);
      out.writeObject(namespace);
      out.writeInt(numFailedLoggins);
      out.writeObject(party);
      out.writeObject(passwordPolicy);
      out.writeObject(usernamePasswordCredentials);
   }
   // Empty hook for unmanaged state; it must stay in step with pcReadUnmanaged.
   protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
   }
}
